/*
 * Runs a dubbing screen that plays a source video muted in a TextureView while a camera drawpad
 * records the user into an mp4, after a 3-2-1 countdown. initData checks the intent extras, loads
 * a thumbnail off the main thread, ties the player to the texture surface and sets up the drawpad.
 * The player's onPrepared and the drawpad's viewAvailable each set a readiness flag, and whichever
 * arrives second starts the countdown. Recording ends when the source finishes (COMPLETE, then a
 * server count call through UploadService) or when start_record is tapped (STOP, output deleted);
 * reRecord restarts from the countdown. The countdown and the progress display share the single
 * timer field.
 */
package com.up72.childrendub.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lansosdk.box.DrawPad;
import com.lansosdk.box.onDrawPadErrorListener;
import com.lansosdk.box.onDrawPadProgressListener;
import com.lansosdk.box.onDrawPadThreadProgressListener;
import com.lansosdk.videoeditor.DrawPadCameraView;
import com.lansosdk.videoeditor.MediaInfo;
import com.lansosdk.videoeditor.TextureRenderView;
import com.lansosdk.videoeditor.VideoEditor;
import com.up72.childrendub.R;
import com.up72.childrendub.base.BaseActivity;
import com.up72.childrendub.event.ReRecordEvent;
import com.up72.childrendub.manager.UserManager;
import com.up72.childrendub.model.RecordModel;
import com.up72.childrendub.task.Task;
import com.up72.childrendub.utils.DensityUtil;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RecordVideoActivity extends BaseActivity {

    /**
     * 录制type
     */
    public static final String RECORD_TYPE = "record_type";

    private static final String TAG = "VideoRecordActivity";

    /**
     * 录音模式
     */
    public final static int TYPE_RECORD_AUDIO = 0;

    /**
     * 录像模式
     */
    public final static int TYPE_RECORD_VIDEO = 1;

    public static final int SELF_WINDOW_WIDTH = 100;

    /**
     * 预览视频名称
     */
    public static final String VideoTitle = "video_title";
    /**
     * 视频地址
     */
    public static final String VideoPath = "video_path";
    /**
     * 视频字幕
     */
    public static final String VideoLyric = "video_lyric";

    /**
     * 视频宽度
     */
    public static final String RECORD_WIDTH = "record_width";

    /**
     * 视频高度
     */
    public static final String RECORD_HEIGHT = "record_height";

    private TextureRenderView source_video;//原声视频
    private DrawPadCameraView drawPadCamera;
    private WebView lyric;//字幕滚动
    private TextView title;


    private ImageView placeholder;//视频占位图
    private View recordself;

    /**
     * 播放器
     */
    private MediaPlayer vplayer = null;
    /**
     * 视频地址
     */
    private String videoPath = null;
    /**
     * 计时器
     */
    private Timer timer;
    /**
     * 倒数
     */
    private int counter = 3;

    /**
     * 可以开始画图
     */
    private boolean videoPrepared = false;
    /**
     * Set true only in startDrawPad after setupDrawPad succeeds, and never cleared in this class;
     * paired with videoPrepared so the countdown starts only once both the player and the drawpad
     * are ready.
     */
    private boolean drawPadPrepared;
    /**
     * 原声时间
     */
    private int duration = 0;
    /**
     * 录音状态
     */
    private StateRecord currentState = StateRecord.NO_RECORD;
    /**
     * Cached pool used only by setVideoPlaceHolder, so thumbnail decoding stays off the main
     * thread.
     */
    private ExecutorService executorService = Executors.newCachedThreadPool();

    private onDrawPadProgressListener drawPadProgressListener = new onDrawPadProgressListener() {
        @Override
        public void onProgress(DrawPad v, long currentTimeUs) {
        }
    };
    private RecordModel recordModel;
    private int recordType;

    //录制的文件
    private File mediaFile = null;

    /**
     * Its height is capped in onPrepared to fit the source video.
     */
    private View videoContainer;
    /**
     * 原声视频信息
     */
    private MediaInfo mediaInfo;
    /**
     * 录制视频的模式
     */
    private int recordMode;

    /**
     * Wraps the TextureView's SurfaceTexture and is handed to the player as its output in
     * startPrepare.
     */
    private Surface surface;

    /**
     * 录制时长
     */
    private TextView time;
    /**
     * 完成按钮
     */
    private TextView complete;
    /**
     * 视频名称
     */
    private TextView video_title;
    /**
     * 返回按钮
     */
    private ImageView iv_back;
    /**
     * 用户头像
     */
    private ImageView self_placeholder;
    /**
     * 开始录制（切换）视频按钮
     */
    private ImageView start_record;
    /**
     * 倒计时
     */
    private TextView countdown;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only stores the new intent; reRecord does not read extras, so fields loaded in initData
        // keep their earlier values.
        setIntent(intent);
        reRecord();
    }

    /**
     * ThreadMode.MAIN delivers the event on the main thread, which reRecord needs because it
     * touches views and the drawpad.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClickEvent(ReRecordEvent event) {
        reRecord();
    }

    @Override
    protected void initView() {
        // initListener and initData dereference these fields, so they depend on this method having
        // run first.
        time = findViewById(R.id.timer);
        complete = findViewById(R.id.complete);
        video_title = findViewById(R.id.video_title);
        iv_back = findViewById(R.id.iv_back);
        self_placeholder = findViewById(R.id.self_placeholder);
        start_record = findViewById(R.id.start_record);
        source_video = findViewById(R.id.source_video);
        countdown = findViewById(R.id.countdown);
        recordself = findViewById(R.id.recordself);
        drawPadCamera = findViewById(R.id.drawPadCamera);
        placeholder = findViewById(R.id.placeholder);
        videoContainer = findViewById(R.id.videoContainer);
        lyric = findViewById(R.id.lyric);
        title = findViewById(R.id.title);
    }

    @Override
    protected void initListener() {
        complete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toCompleteRecordAct(videoPath);
            }
        });

        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        start_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RECORDING is set only by startRecord after vplayer.start(), so vplayer and
                // mediaFile are non-null in this branch.
                if (currentState == StateRecord.RECORDING) {
                    vplayer.pause();
                    // Rewinding to 0 lets the next attempt play the source from the start without
                    // preparing the player again.
                    vplayer.seekTo(0);
                    drawPadCamera.stopDrawPad();
                    updateState(StateRecord.STOP);
                    //删除数据
                    mediaFile.delete();
                    showToast("录制中断");
                } else if (currentState == StateRecord.STOP) {
                    reRecord();
                }
            }
        });
    }

    /**
     * File.delete returns false rather than throwing when nothing exists at path.
     */
    private void deleteCache(String path) {
        File file = new File(path);
        file.delete();
    }


    private void toCompleteRecordAct(String data) {
        Intent intent = new Intent(RecordVideoActivity.this, RecordCompleteActivity.class);
        //录制video或者audio
        intent.putExtra("video_MODE", recordMode);
        intent.putExtra("record_model", recordModel);
        intent.putExtra(RECORD_TYPE, recordType);

        // The extra's key depends on recordType: TYPE_RECORD_VIDEO gives "record_video_path", and
        // any other value gives "record_audio_path". Both keys carry the same mp4 path.
        intent.putExtra(recordType == TYPE_RECORD_VIDEO ? "record_video_path" : "record_audio_path", mediaFile.getAbsolutePath());
        // Measured pixel size of the camera view at the moment of the click, passed on alongside
        // the recording.
        intent.putExtra(RECORD_WIDTH, drawPadCamera.getMeasuredWidth());
        intent.putExtra(RECORD_HEIGHT, drawPadCamera.getMeasuredHeight());
        RecordVideoActivity.this.startActivity(intent);
    }

    /**
     * 准备开始录制
     *
     * @param surface
     */
    private void startPrepare(Surface surface) {
        // Cleared first so that a drawpad becoming ready while the player is re-preparing cannot
        // start the countdown early.
        videoPrepared = false;
        //播放器
        if (vplayer == null) {
            vplayer = new MediaPlayer();
        }
        try {
            // reset returns a reused player to its idle state, which setDataSource requires.
            // Exceptions here are only printed, so prepareAsync below can still fail on a bad
            // path.
            vplayer.reset();
            vplayer.setDataSource(videoPath);
            vplayer.setSurface(surface);
        } catch (Exception e) {
            e.printStackTrace();
        }
        vplayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.e(TAG, "onPrepared: onPrepared thread = " + Thread.currentThread().getName());
                //仅仅是高度大于250时缩放
                videoContainer.getLayoutParams().height = Math.min(DensityUtil.dip2px(RecordVideoActivity.this, 250), mp.getVideoHeight());
                source_video.setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
                videoContainer.requestLayout();
                vplayer.setLooping(false);

                videoPrepared = true;
                // Whichever of the two callbacks finishes second starts the countdown;
                // startDrawPad holds the mirror check.
                if (drawPadPrepared) {
                    startCountDown();
                }
            }
        });
        vplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.e(TAG, "onCompletion: thread = " + Thread.currentThread().getName());
                Toast.makeText(RecordVideoActivity.this, "视频播放完成", Toast.LENGTH_SHORT).show();
                // Natural end of the source is the only path to COMPLETE.
                recordComplete();
            }
        });
        vplayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                //隐藏占位图
                placeholder.setVisibility(View.GONE);
                return false;
            }
        });
        vplayer.prepareAsync();
        // The source plays silently during recording.
        vplayer.setVolume(0, 0);
    }

    private void startCountDown() {
        //倒数3,2,1
        countdown.setVisibility(View.VISIBLE);
        counter = 3;
        countdown.setText(String.valueOf(counter));

        // Cancels a leftover countdown or progress timer before the field is replaced, so two
        // countdowns never tick at once.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // The first tick comes after 1 s, then once a second. Trace: "3" is shown at once, "2" at
        // 1 s, "1" at 2 s, and at 3 s counter reaches 0 and startRecord is posted.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                counter--;
                // counter is decremented on the timer thread, while the posted runnable reads it
                // later on the UI thread.
                if (counter <= 0) {
                    //开始录制时取消timer
                    timer.cancel();
                    // Cleared before startRecord is posted, so the timer startRecord puts here stays.
                    timer = null;
                    // 开始录制
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startRecord();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            countdown.setText(String.valueOf(counter));
                            Log.e(TAG, "run: countdown = " + counter);
                        }
                    });
                }
            }
        }, 1000, 1000);
    }

    /**
     * 开始录制，播放视频
     */
    private void startRecord() {
        // Setting RECORDING first enables start_record so the user can interrupt, and hides the
        // countdown.
        updateState(StateRecord.RECORDING);
        //开始播放视频,就开始绘制视频，绘制的时间需要视频时间来决定
        vplayer.start();
        drawPadCamera.startRecord();

        // Read after start; the value is in milliseconds and is also used for the final display in
        // recordComplete.
        duration = vplayer.getDuration();
        final String totalTime = formatTime(duration);

        //timer显示时长
        timer = new Timer();
        // Ticks every 500 ms from time 0. Exceptions from reading the player position are logged,
        // and the tick is skipped without stopping the timer.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    int currentPosition = vplayer.getCurrentPosition();
                    final String costTime = formatTime(currentPosition);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Total comes first and elapsed second, e.g. "01:30/00:12".
                            String strTime = String.format("%s/%s", totalTime, costTime);
                            time.setText(strTime);
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "run: " + e.getMessage());
                }

            }
        }, 0, 500);
    }

    /**
     * Converts milliseconds to mm:ss with whole seconds truncated. For 125000 ms: 125 s, 2 min, 5
     * s, giving "02:05". Minutes do not wrap at 60, so 3725000 ms gives "62:05".
     */
    private String formatTime(int time) {
        int second = time / 1000;
        int minute = second / 60;
        second = second % 60;
        String strTime = String.format(Locale.getDefault(), "%02d:%02d", minute, second);
        return strTime;
    }

    private void recordComplete() {
        // At this point the field holds the progress timer created by startRecord.
        if (timer != null) {
            timer.cancel();
        }
        updateState(StateRecord.COMPLETE);

        // Shows the full duration on both sides, e.g. "01:30/01:30", rather than the last polled
        // position.
        time.setText(String.format("%s/%s", formatTime(duration), formatTime(duration)));
        drawPadCamera.stopDrawPad();
        // Reached only from the player's completion callback, so an interrupted recording never
        // raises the count.
        addRecordCount();
    }

    /**
     * 加记录分数
     */
    private void addRecordCount() {
        // The loading indicator is removed in both onError and onComplete; onNext only stores the
        // new total returned by the server.
        showLoading();
        Task.create(UploadService.class)
                .raiseRecordCount(
                        UserManager.getInstance().getUserModel().getToken(),
                        recordModel.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Integer integer) {
                        recordModel.setTotalNum(integer);
                    }

                    @Override
                    public void onError(Throwable e) {
                        cancelLoading();
                        Log.e(TAG, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        cancelLoading();
                    }
                });
    }

    @Override
    protected void initData() {
        // Starts with start_record disabled; it becomes enabled only once recording begins.
        updateState(StateRecord.NO_RECORD);

        recordModel = (RecordModel) getIntent().getSerializableExtra("record_model");
        // Missing extras default to -1. A missing record type finishes the activity below, while a
        // missing mode falls through to the chorus branch.
        recordType = getIntent().getIntExtra(RECORD_TYPE, -1);//录像 或者录音  video  audio
        recordMode = getIntent().getIntExtra("video_MODE", -1);//mulit or  single
        // Unlike the later checks, this one returns without finishing, so no player, drawpad or
        // output file is set up.
        if (recordModel == null) {
            showToast("数据为空");
            return;
        }
        videoPath = recordModel.getLocalPath();
        // The dialogue is loaded as inline HTML with no base URL.
        lyric.loadDataWithBaseURL(null, recordModel.getDialogue(), "text/html", "utf-8", null);
        String title = recordModel.getTitle();
        video_title.setText(title);
        recordself.setVisibility(View.VISIBLE);
        if (recordType == -1) {
            showToast("录制类型错误");
            finish();
            return;
        }
        if (TextUtils.isEmpty(videoPath)) {
            showToast("播放地址为空");
            finish();
            return;
        }

        Log.e(TAG, "initData: " + videoPath);
        mediaInfo = new MediaInfo(videoPath);
        // If MediaInfo cannot read the source, the activity closes before any player or camera
        // work starts.
        boolean prepare = mediaInfo.prepare();
        if (!prepare) {
            showToast("不支持当前格式");
            finish();
            return;

        }

        // Only 0 selects the single-recording layout with back and start buttons; any other value,
        // including -1, hides both and shows the title.
        if (recordMode == 0) {
            //单独录制
            iv_back.setVisibility(View.VISIBLE);
            this.title.setVisibility(View.GONE);
            start_record.setVisibility(View.VISIBLE);
        } else {
            //合唱录制
            iv_back.setVisibility(View.GONE);
            this.title.setVisibility(View.VISIBLE);
            start_record.setVisibility(View.GONE);
        }
        Log.e(TAG, "media size : width = " + mediaInfo.getWidth() + "  height = " + mediaInfo.getHeight());
        setVideoPlaceHolder();
        //录制后生成的文件
        mediaFile = new File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), "record_" + SystemClock.currentThreadTimeMillis() + ".mp4");

        // The player is prepared only after the TextureView reports its surface, so preparation
        // starts asynchronously after initData returns.
        initPlayerListener();

        // initDrawPad reads mediaFile's path, so the file must be assigned first.
        initDrawPad();

        time.setText("00:00/00:00");
        Log.e(TAG, "initData: recordTYpe = " + recordType + "  filePath = " + mediaFile.getAbsolutePath());
    }

    /**
     * 初始化播放器监听
     */
    private void initPlayerListener() {
        source_video.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The Surface is kept in the field; destroyed returns false, which leaves
                // releasing the SurfaceTexture to this code.
                RecordVideoActivity.this.surface = new Surface(surface);
                //准备播放
                startPrepare(RecordVideoActivity.this.surface);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_record_video;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is released before the timer is cancelled, so a progress tick may still run;
        // its position read is guarded by the catch in startRecord.
        if (vplayer != null) {
            vplayer.release();
        }
        if (timer != null) {
            timer.cancel();
        }
        stopDrawPad();
    }


    /**
     * 初始化drawpad和摄像头
     */
    private void initDrawPad() {
        //前置摄像头窗口宽高
        getResources().getDisplayMetrics();
        // The camera window keeps a 9:16 portrait ratio. For example, if dip2px gives 240, the
        // height is (int) 426.67 = 426.
        int areaWidth = DensityUtil.dip2px(this, 80);
        int areaHeight = (int) (areaWidth * 16.0 / 9);

        // The layout params are changed in place without requestLayout here.
        ViewGroup.LayoutParams layoutParams = recordself.getLayoutParams();
        layoutParams.width = areaWidth;
        layoutParams.height = areaHeight;


        drawPadCamera.post(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "initDrawPad: " + drawPadCamera.getWidth() + " padWidth =  " + drawPadCamera.getHeight());
            }
        });
        /**
         * 设置即时编码,关键的一步，在初始化时，就设置好录制信息。
         */
        drawPadCamera.setRealEncodeEnable(areaWidth, areaHeight, 3072000, 25, mediaFile.getAbsolutePath());

        drawPadCamera.setOnDrawPadProgressListener(drawPadProgressListener);

        drawPadCamera.setOnDrawPadThreadProgressListener(new onDrawPadThreadProgressListener() {
            @Override
            public void onThreadProgress(DrawPad v, long currentTimeNs) {
            }
        });

        drawPadCamera.setCameraParam(true, null);

        drawPadCamera.setCameraFocusListener(new DrawPadCameraView.doFousEventListener() {
            @Override
            public void onFocus(int x, int y) {

            }
        });
        drawPadCamera.setRecordMic(true);

        // The drawpad starts only when the view reports it is available; startDrawPad then sets
        // drawPadPrepared.
        drawPadCamera.setOnViewAvailable(new DrawPadCameraView.onViewAvailable() {
            @Override
            public void viewAvailable(DrawPadCameraView v) {
                //开始drawpad的工作。
                startDrawPad();
            }
        });
        drawPadCamera.setOnDrawPadErrorListener(new onDrawPadErrorListener() {
            @Override
            public void onError(DrawPad v, int what) {
                Log.e(TAG, "DrawPad容器线程运行出错!!!" + what);
            }
        });
    }

    /**
     * Rounds up to the next multiple of 16, e.g. 250 becomes 256 and 256 stays 256. Negative
     * inputs also converge, since Java's remainder reaches 0 when counting up.
     */
    private int caculateHeight(int origin) {
        int result = origin;
        while (result % 16 != 0) {
            result++;
        }
        return result;
    }

    /**
     * 启动DrawPad的工作
     */
    private void startDrawPad() {
        // On failure the activity finishes, since no camera preview can be recorded.
        if (drawPadCamera.setupDrawPad()) {
            drawPadCamera.getCameraLayer();

            drawPadCamera.startPreview();

            drawPadPrepared = true;
            // Mirrors the check in onPrepared: the countdown starts here only if the player was
            // already prepared.
            if (videoPrepared) {
                startCountDown();
            }
        } else {
            /**
             * 建立Drawpad线程不成功，则退出.
             */
            Log.i(TAG, "建立drawpad线程失败.");
            showToast("开启预览失败");
            RecordVideoActivity.this.finish();
        }
    }

    private void setVideoPlaceHolder() {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap videoThumbnail = VideoEditor.createVideoThumbnail(videoPath,
                        mediaInfo.getWidth(),
                        mediaInfo.getHeight());
                // On failure the placeholder keeps whatever image it had; the bitmap is set on the
                // UI thread because views may not be touched from the pool thread.
                if (videoThumbnail == null) {
                    Log.e(TAG, "run: 获取预览图失败");
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        placeholder.setImageBitmap(videoThumbnail);
                    }
                });
            }
        });
    }

    /**
     * start_record is enabled only in RECORDING (tap interrupts) and STOP (tap re-records). The
     * placeholder is shown in NO_RECORD, hidden in STOP, and left unchanged in RECORDING and
     * COMPLETE.
     */
    private void updateState(StateRecord recordState) {
        this.currentState = recordState;
        switch (recordState) {
            case NO_RECORD:
                complete.setVisibility(View.GONE);
                countdown.setVisibility(View.VISIBLE);
                placeholder.setVisibility(View.VISIBLE);
                self_placeholder.setVisibility(View.GONE);
                start_record.setImageResource(R.mipmap.record_complete);
                start_record.setEnabled(false);
                break;
            case RECORDING:
                complete.setVisibility(View.GONE);
                countdown.setVisibility(View.GONE);
                self_placeholder.setVisibility(View.GONE);
                start_record.setImageResource(R.mipmap.record_complete);
                start_record.setEnabled(true);
                break;
            case COMPLETE:
                complete.setVisibility(View.VISIBLE);
                countdown.setVisibility(View.GONE);
                self_placeholder.setVisibility(View.GONE);
                start_record.setImageResource(R.mipmap.record_complete);
                start_record.setEnabled(false);
                break;
            case STOP:
                complete.setVisibility(View.GONE);
                countdown.setVisibility(View.GONE);
                placeholder.setVisibility(View.GONE);
                self_placeholder.setVisibility(View.GONE);
                start_record.setImageResource(R.mipmap.record_no_start);
                start_record.setEnabled(true);
                break;
        }
    }

    /**
     * Normal order is NO_RECORD, then RECORDING when the countdown ends, then COMPLETE when
     * playback ends or STOP on a tap; STOP leads back to RECORDING through reRecord.
     */
    enum StateRecord {
        NO_RECORD,//准备录制
        RECORDING,//录制中
        COMPLETE,//录制完成
        STOP//中断
    }

    @Override
    protected void onResume() {
        super.onResume();
        //防止工作时屏幕锁屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void stopDrawPad() {
        // Null-checked because onDestroy can run even if initView did not find the view.
        if (drawPadCamera != null) {
            drawPadCamera.stopDrawPad();
        }
    }

    /**
     * 重新录制
     */
    private void reRecord() {
        // Re-registers the drawpad listeners and encoder with the same mediaFile path, then starts
        // the countdown at once. It does not wait for the readiness flags and does not re-prepare
        // the player, which stop left at position 0.
        initDrawPad();
        startCountDown();
    }

    /**
     * Leaves out super, so the system back action does nothing; the screen closes only through
     * iv_back, which is hidden when recordMode is not 0.
     */
    @Override
    public void onBackPressed() {
    }
}
