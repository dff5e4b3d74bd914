/*
 * Runs one dubbing take: a source clip plays silently while the user's voice goes to a WAV file or
 * the front camera and microphone go to an MP4, then the result is handed to
 * RecordCompleteActivity. initData checks the intent extras, picks the output file and sets up the
 * recorder, and the player is prepared once the TextureView surface exists. When the player, and
 * for video the camera DrawPad, are both ready, a three-second countdown starts recording.
 * Playback completion ends the take and reports it to the server. The fields currentState and
 * timer and the two readiness flags are shared by these callbacks.
 */
package com.up72.childrendub.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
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
import com.maple.recorder.recording.AudioChunk;
import com.maple.recorder.recording.AudioRecordConfig;
import com.maple.recorder.recording.MsRecorder;
import com.maple.recorder.recording.PullTransport;
import com.maple.recorder.recording.Recorder;
import com.up72.childrendub.R;
import com.up72.childrendub.base.BaseActivity;
import com.up72.childrendub.event.ReRecordEvent;
import com.up72.childrendub.manager.UserManager;
import com.up72.childrendub.model.RecordModel;
import com.up72.childrendub.task.Task;
import com.up72.childrendub.utils.DensityUtil;
import com.up72.library.utils.FileUtils;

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

/**
 * 视频录制
 */
@Deprecated
public class VideoRecordActivity extends BaseActivity {

    private static final String TAG = "VideoRecordActivity";

    /**
     * Extra keys under which the DrawPad's width and height are passed to RecordCompleteActivity.
     */
    public static final String RECORD_WIDTH = "record_width";
    public static final String RECORD_HEIGHT = "record_height";

    /**
     * Values of the RECORD_TYPE extra; initData reads -1 when the extra is missing and closes the
     * screen for it.
     */
    public static final int TYPE_RECORD_AUDIO = 0;
    public static final int TYPE_RECORD_VIDEO = 1;

    public static final String VideoPath = "video_path";//视频地址
    public static final String VideoTitle = "video_title";
    public static final String VideoLyric = "video_lyric";
    public static final String RECORD_TYPE = "record_type";
    private RecordModel recordModel;

    private MediaPlayer vplayer = null;
    private String videoPath = null;
    private MediaInfo mediaInfo;
    /**
     * Seconds left in the countdown; the Timer thread decrements it and the UI thread reads it
     * through a posted runnable.
     */
    private int counter = 3;
    /**
     * Readiness flags: set by the player's prepared callback and by the DrawPad's view-available
     * callback, and checked by each other.
     */
    private boolean videoPrepared = false;
    /**
     * Clip length in milliseconds, read from the player when recording starts and used for the
     * "total" half of the time label.
     */
    private int duration = 0;
    private TextView time;
    private TextView complete;
    private TextView video_title;
    private ImageView iv_back;
    private ImageView self_placeholder;
    private ImageView start_record;
    private TextureRenderView source_video;
    private TextView countdown;
    private View recordself;
    /**
     * A single Timer field is shared by the countdown and by the progress ticker that replaces it,
     * so cancelling it stops whichever of the two is running.
     */
    private Timer timer;
    private DrawPadCameraView drawPadCamera;
    /**
     * Runs the thumbnail extraction off the UI thread.
     */
    private ExecutorService executorService = Executors.newCachedThreadPool();
    private Surface surface;
    private ImageView placeholder;
    private View videoContainer;
    private boolean drawPadPrepared;
    private TextView lyric;
    private TextView title;
    private int recordMode;
    /**
     * Decides what a tap on start_record does; it changes only through updateState.
     */
    private StateRecord currentState = StateRecord.NO_RECORD;
    private Recorder recorder;

    private onDrawPadProgressListener drawPadProgressListener = new onDrawPadProgressListener() {

        @Override
        public void onProgress(DrawPad v, long currentTimeUs) {

        }
    };

    /**
     * Overwritten in initData from the RECORD_TYPE extra before any recording starts.
     */
    private int recordType = TYPE_RECORD_AUDIO;
    //    录制出的文件的保存路径
    private File mediaFile = null;

    @Override
    protected int getContentView() {
        return R.layout.activity_video_record;
    }

    @Override
    protected void initView() {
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
        // The complete button is visible only in COMPLETE state, so mediaFile then holds a
        // finished take.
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
        // The one button has two roles: while RECORDING a tap cancels the take, and in STOP a tap
        // starts a new countdown; other states disable it.
        start_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentState == StateRecord.RECORDING) {
                    // Rewinding to 0 lets the next attempt play the clip from the start again.
                    vplayer.pause();
                    vplayer.seekTo(0);
                    stopRecord();
                    updateState(StateRecord.STOP);
                    // The cancelled take is removed from disk, so only a take that ran to the end
                    // of the clip can be passed on.
                    mediaFile.delete();
                    showToast("\u5f55\u5236\u4e2d\u65ad");
                } else if (currentState == StateRecord.STOP) {
                    reRecord();
                }
            }
        });
    }

    /**
     * The back key is ignored; only iv_back, shown when recordMode is 0, closes the screen.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * 删除指定文件
     *
     * @param filePath 文件路径
     */
    private void deleteCache(String filePath) {
        File file = new File(filePath);
        file.delete();
    }

    /**
     * 进入录制完成
     */
    private void toCompleteRecordAct(String video) {
        // Forwards the mode, the model (with any updated total count) and the type, plus the
        // output path under a key that depends on the type.
        Intent intent = new Intent(this, RecordCompleteActivity.class);
        intent.putExtra("video_MODE", recordMode);
        intent.putExtra("record_model", recordModel);
        intent.putExtra(RECORD_TYPE, recordType);
        if (recordType == TYPE_RECORD_VIDEO) {
            intent.putExtra("record_video_path", mediaFile.getAbsolutePath());
        } else
            intent.putExtra("record_audio_path", mediaFile.getAbsolutePath());
        // The DrawPad size is sent for both types, including audio takes where the DrawPad was
        // never set up.
        intent.putExtra(RECORD_WIDTH, drawPadCamera.getDrawPadWidth());
        intent.putExtra(RECORD_HEIGHT, drawPadCamera.getDrawPadHeight());
        startActivity(intent);
        // Finishing removes this screen, so going back from the next screen does not return here.
        finish();
    }

    /**
     * 准备进行播放，开始监听播放器准备完成的开关，同时设置播放完成后调用的方法
     *
     * @param previewSurface surface as Surfacetexture
     */
    private void startPrepare(Surface previewSurface) {
        // Cleared first so the countdown cannot start until this player reports prepared again.
        videoPrepared = false;
        // An existing player is reused instead of creating a second one.
        if (vplayer == null)
            vplayer = new MediaPlayer();
        try {
            vplayer.setDataSource(videoPath);
            vplayer.setSurface(previewSurface);
        } catch (Exception e) {
            // Without a source the player can't be prepared.
            e.printStackTrace();
            return;
        }
        vplayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.e(TAG, "onPrepared: onPrepared thread = " + Thread.currentThread().getName());
                // Caps the container at 250dp converted to pixels: if that comes to 750px, a
                // 1080px-tall clip gets 750px and a 480px-tall clip keeps 480px.
                videoContainer.getLayoutParams().height = Math.min(DensityUtil.dip2px(VideoRecordActivity.this, 250), mp.getVideoHeight());
                source_video.setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
                videoContainer.requestLayout();
                vplayer.setLooping(false);
                videoPrepared = true;
                // Countdown starts from whichever of the two readiness callbacks fires second:
                // here for the player, or in viewAvailable for the camera DrawPad. Each callback
                // sets its own flag before checking the other one. An audio take has no DrawPad.
                if (drawPadPrepared || recordType == TYPE_RECORD_AUDIO) {
                    startCountDown();
                }
            }
        });
        vplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.e(TAG, "onCompletion: thread = " + Thread.currentThread().getName());
                // Reaching the end of the clip is what ends a normal take; recordComplete stops
                // the recorder.
                Toast.makeText(VideoRecordActivity.this, "\u89c6\u9891\u64ad\u653e\u5b8c\u6210", Toast.LENGTH_SHORT).show();
                recordComplete();
            }
        });
        vplayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Any info event from the player hides the thumbnail placeholder so the playing
                // video shows through.
                placeholder.setVisibility(View.GONE);
                return false;
            }
        });
        // Preparation is asynchronous; the prepared listener set above continues the flow.
        vplayer.prepareAsync();
        // Volume 0 on both channels: the clip plays silently.
        vplayer.setVolume(0, 0);
    }

    /**
     * 定时录制方法
     * 整个录制分为两部分
     * 01、定时3秒钟，每一秒更新一次UI显示的倒计时显示
     * 02、3秒结束后调用startRecord()开始录制
     * 视频播放完成后回调recordComplete()切换到录制完成状态
     */
    private void startCountDown() {
        countdown.setVisibility(View.VISIBLE);
        // Trace: 3 is shown, after 1s the text becomes 2, after 2s it becomes 1, and at 3s counter
        // reaches 0 and recording starts.
        counter = 3;
        countdown.setText(String.valueOf(counter));
        // A countdown or progress timer left from a previous take is stopped before a new one is
        // made.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // First tick after one second, then one per second, on the Timer's own thread; UI changes
        // are posted to the UI thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                counter--;
                if (counter <= 0) {
                    timer.cancel();
                    // Nulled before startRecord runs, which puts the progress ticker into the same
                    // field.
                    timer = null;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startRecord();
                        }
                    });
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        countdown.setText(String.valueOf(counter));
                        Log.e(TAG, "run: countdown = " + counter);
                    }
                });
            }
        }, 1000, 1000);
    }

    /**
     * 开始录制(播放控件播放+计时器计时+开启音频/视频录制)
     * 分为以上三部分
     * 01、播放视频
     * 02、开启录制
     * 03、计时
     */
    private void startRecord() {
        // Order: the state goes to RECORDING first (enabling the cancel tap), then playback and
        // the recorder start together so the voice lines up with the clip.
        updateState(StateRecord.RECORDING);
        vplayer.start();
        startRecorder();
        // Read after start() on the prepared player; it stays fixed for the whole take.
        duration = vplayer.getDuration();
        final String totalTime = formatTime(duration);
        timer = new Timer();
        // Updates the label immediately and then every 500ms while recording.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                final int currentPosition = vplayer.getCurrentPosition();
                final String costTime = formatTime(currentPosition);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Total comes first: for a 90000ms clip at position 30500ms the label
                        // reads "01:30/00:30".
                        final String text = String.format("%s/%s", totalTime, costTime);
                        time.setText(text);
                    }
                });
            }
        }, 0, 500);
    }

    /**
     * 毫秒转为分秒
     */
    private String formatTime(int time) {
        // Example: 125300ms gives 125 seconds, so minute 2 and second 5, formatted as "02:05";
        // values above 99 minutes get three-digit minutes.
        int second = time / 1000;//秒
        int minute = second / 60;//分钟
        second = second % 60;
        return String.format(Locale.getDefault(), "%02d:%02d", minute, second);
    }

    private void startRecorder() {
        // Audio goes to the WAV recorder built in initMedia, video to the DrawPad camera view set
        // up in initDrawPad.
        if (recordType == TYPE_RECORD_AUDIO) {
            //调用开启录制
            recorder.startRecording();
        } else if (recordType == TYPE_RECORD_VIDEO) {
            drawPadCamera.startRecord();
        } else Log.e(TAG, "startRecorder: record type -1");
    }

    private void endRecord() {
        if (recordType == TYPE_RECORD_AUDIO) {
            recorder.stopRecording();
            FileUtils.getInstance().deleteCache(mediaFile.getAbsolutePath());
        } else if (recordType == TYPE_RECORD_VIDEO) {
            String recordFilePath = drawPadCamera.segmentStop();
            FileUtils.getInstance().deleteCache(recordFilePath);
        } else Log.e(TAG, "stopRecord: record type -1");
    }

    private void stopRecord() {
        // For video the whole DrawPad is stopped, which ends its encoding to mediaFile.
        if (recordType == TYPE_RECORD_AUDIO) {
            recorder.stopRecording();
        } else if (recordType == TYPE_RECORD_VIDEO) {
            drawPadCamera.stopDrawPad();
        } else Log.e(TAG, "stopRecord: record type -1");
    }

    /**
     * 切换到录制完成状态
     * 01、终止计时器，终止音频/视频录制，切换控件状态为录制完成状态
     */
    private void recordComplete() {
        // Stops the progress ticker so it cannot overwrite the final label set below.
        if (timer != null) {
            timer.cancel();
        }
        updateState(StateRecord.COMPLETE);
        // Shows the full length on both sides, for example "01:30/01:30", since the ticker may
        // have last fired up to 500ms before the end.
        time.setText(String.format("%s/%s", formatTime(duration), formatTime(duration)));
        // 停止录制
        stopRecord();
        // The server is told about the finished take before the complete button can be used.
        addRecordCount();
    }

    private void addRecordCount() {
        showLoading();
        // Sends the user's token and the record id on the io scheduler and delivers the result on
        // the main thread.
        Task.create(UploadService.class)
                .raiseRecordCount(UserManager.getInstance().getUserModel().getToken(), recordModel.getId())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Integer recordCount) {
                        // The returned count goes into recordModel, which toCompleteRecordAct
                        // passes on.
                        recordModel.setTotalNum(recordCount);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The loading indicator is cleared on both error and completion; an error
                        // leaves the old total in the model.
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
        updateState(StateRecord.NO_RECORD);
        // The type and mode fall back to -1 when their extras are absent.
        recordModel = (RecordModel) getIntent().getSerializableExtra("record_model");
        recordType = getIntent().getIntExtra(RECORD_TYPE, -1);
        recordMode = getIntent().getIntExtra("video_MODE", -1);
        // A missing model only shows a toast; the screen stays open with nothing set up.
        if (recordModel == null) {
            showToast("\u6570\u636e\u4e3a\u7a7a");
            return;
        }
        videoPath = recordModel.getLocalPath();
        lyric.setText(Html.fromHtml(recordModel.getDialogue()));
        String title = recordModel.getTitle();
        video_title.setText(title);
        // The self-view area is shown only for video takes.
        recordself.setVisibility(recordType == TYPE_RECORD_VIDEO ? View.VISIBLE : View.GONE);
        if (recordType == -1) {
            showToast("\u5f55\u5236\u7c7b\u578b\u9519\u8bef");
            finish();
            return;
        }
        if (TextUtils.isEmpty(videoPath)) {
            showToast("\u64ad\u653e\u5730\u5740\u4e3a\u7a7a");
            finish();
            return;
        }
        Log.e(TAG, "initData: " + videoPath);
        // The clip must be readable by MediaInfo; if prepare() fails the screen closes before any
        // recorder or player is set up.
        mediaInfo = new MediaInfo(videoPath);
        if (!mediaInfo.prepare()) {
            showToast("\u4e0d\u652f\u6301\u5f53\u524d\u683c\u5f0f");
            finish();
            return;
        }
        // Mode 0 shows the back and start buttons and hides the title; any other value, including
        // -1, does the reverse.
        if (recordMode == 0) {
            iv_back.setVisibility(View.VISIBLE);
            this.title.setVisibility(View.GONE);
            start_record.setVisibility(View.VISIBLE);
        } else {
            iv_back.setVisibility(View.GONE);
            this.title.setVisibility(View.VISIBLE);
            start_record.setVisibility(View.GONE);
        }
        Log.e(TAG, "media size : width = " + mediaInfo.getWidth() + "  height = " + mediaInfo.getHeight());
        // The thumbnail fills the placeholder while the player is still preparing.
        setVideoPlaceHolder();
        // Saved in the app's external Movies folder with a .wav or .mp4 extension by type; the
        // number in the name is the current thread's CPU time in milliseconds.
        mediaFile = new File(getExternalFilesDir(Environment.DIRECTORY_MOVIES),
                "record_" + SystemClock.currentThreadTimeMillis() + (recordType == TYPE_RECORD_AUDIO ? ".wav" : ".mp4"));
        // mediaFile must exist before initMedia, because both the WAV recorder and the DrawPad
        // encoder write to its path.
        initPlayerListener();
        initMedia();
        time.setText("00:00/00:00");
        Log.e(TAG, "initData: recordTYpe = " + recordType + "  filePath = " + mediaFile.getAbsolutePath());
    }


    private void initPlayerListener() {
        source_video.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                return false;
            }

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The Surface is kept in a field and handed to the player, so preparation starts
                // only once the view can display frames.
                VideoRecordActivity.this.surface = new Surface(surface);
                startPrepare(VideoRecordActivity.this.surface);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancels the active timer, releases the player, stops the audio recorder and stops the
        // DrawPad if it is running.
        super.onDestroy();
        if (timer != null)
            timer.cancel();
        if (vplayer != null) {
            vplayer.release();
        }
        if (null != recorder)
            recorder.stopRecording();
        stopDrawPad();
    }

    /**
     * 初始化音频/视频的录制
     */
    private void initMedia() {
        // Called again by reRecord, so an audio take gets a new recorder and a video take a new
        // DrawPad setup for the same mediaFile.
        if (recordType == TYPE_RECORD_AUDIO) {//如果要进行音频录制
            recorder = MsRecorder.wav(
                    mediaFile, new AudioRecordConfig.Default(), new PullTransport.Default()
                            .setOnAudioChunkPulledListener(new PullTransport.OnAudioChunkPulledListener() {
                                @Override
                                public void onAudioChunkPulled(AudioChunk audio) {
                                    //这里可以设置音频数据的监听
                                }
                            }));
        } else if (recordType == TYPE_RECORD_VIDEO) {
            initDrawPad();
        }
    }

    private void initDrawPad() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The recording is 80dp wide and scaled to the screen's aspect ratio: 240px wide on a
        // 1080x1920 screen gives 240 * 1.777 = 426px high after truncation.
        int width = DensityUtil.dip2px(VideoRecordActivity.this, 80),
                height = (int) (width * (dm.heightPixels * 1.0f / dm.widthPixels));
        // 3072000 bits per second, passed to the encoder together with the output path.
        int bitrate = 3072000;//录制的码率，可以修改。
        drawPadCamera.setRealEncodeEnable(width, height, bitrate, 25,
                mediaFile.getAbsolutePath());
        drawPadCamera.setOnDrawPadProgressListener(drawPadProgressListener);
        drawPadCamera.setOnDrawPadThreadProgressListener(new onDrawPadThreadProgressListener() {
            @Override
            public void onThreadProgress(DrawPad v, long currentTimeUs) {
            }
        });
        drawPadCamera.setCameraParam(true, null);
        //设置聚集方式(可选)
        drawPadCamera.setCameraFocusListener(new DrawPadCameraView.doFousEventListener() {
            @Override
            public void onFocus(int x, int y) {
            }
        });

        //是否需要录制麦克风
        drawPadCamera.setRecordMic(true);

        // When the camera view is ready the DrawPad and preview start, then the countdown begins
        // if the player is already prepared.
        drawPadCamera.setOnViewAvailable(new DrawPadCameraView.onViewAvailable() {
            @Override
            public void viewAvailable(DrawPadCameraView v) {
                startDrawPad();
                drawPadPrepared = true;
                if (videoPrepared)
                    startCountDown();
            }
        });
        drawPadCamera.setOnDrawPadErrorListener(new onDrawPadErrorListener() {
            @Override
            public void onError(DrawPad d, int what) {
                Log.e(TAG, "DrawPad\u5bb9\u5668\u7ebf\u7a0b\u8fd0\u884c\u51fa\u9519!!!" + what);
            }
        });
    }

    /**
     * 开启图层控制器，绘制录制图层
     */
    private void startDrawPad() {
        // Preview starts only if the DrawPad was set up; on failure only a log line is written,
        // and a later startRecord still goes to the DrawPad.
        if (drawPadCamera.setupDrawPad()) {
            drawPadCamera.getCameraLayer();
            drawPadCamera.startPreview();
        } else {
            Log.i(TAG, "\u5efa\u7acbdrawpad\u7ebf\u7a0b\u5931\u8d25.");
        }
    }

    /**
     * 根据视频地址获取视频预览图作为占位图
     */
    private void setVideoPlaceHolder() {
        // If the thumbnail cannot be made the default placeholder image stays.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap videoThumbnail = VideoEditor.createVideoThumbnail(videoPath, mediaInfo.getWidth(), mediaInfo.getHeight());
                if (null == videoThumbnail) {
                    Log.e(TAG, "run: \u83b7\u53d6\u9884\u89c8\u56fe\u5931\u8d25");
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
     * 状态切换，准备录制-开始录制-完成-中断
     * 01、分别对应的控件状态不同
     */
    private void updateState(StateRecord currentState) {
        // Every state sets the shared views; NO_RECORD and COMPLETE disable start_record,
        // RECORDING and STOP enable it.
        this.currentState = currentState;
        switch (currentState) {
            case NO_RECORD:
                complete.setVisibility(View.GONE);
                countdown.setVisibility(View.VISIBLE);
                // Only NO_RECORD shows the placeholder again; STOP hides it and the other states
                // leave it as it was.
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
                // The STOP icon differs from the others and marks the button as a re-record
                // action.
                start_record.setImageResource(R.mipmap.record_no_start);
                start_record.setEnabled(true);
                break;
        }
    }

    /**
     * NO_RECORD until the countdown ends, RECORDING during the take, then COMPLETE when the clip
     * ends or STOP when the user cancels.
     */
    enum StateRecord {
        NO_RECORD,//没有开始录制
        RECORDING,//录制中
        COMPLETE,//录制完成
        STOP//录制中断

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the display on while this screen is in front, so it does not go dark during a
        // take.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void stopDrawPad() {
        // Checks null and isRunning, so it can run in onDestroy even for audio takes or when setup
        // failed.
        if (null != drawPadCamera && drawPadCamera.isRunning()) {
            drawPadCamera.stopDrawPad();
        }
    }

    /**
     * Re-runs the recorder setup and then the countdown without preparing the player again; it
     * reuses the current player, type and output file.
     */
    private void reRecord() {
        initMedia();
        startCountDown();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls read the new extras; reRecord itself
        // does not read them.
        setIntent(intent);
        reRecord();
    }

    /**
     * A ReRecordEvent posted on the EventBus also starts a new take, delivered on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClickEvent(ReRecordEvent event) {
        reRecord();
    }
}
