/*
 * Plays a reference video muted on a texture view while recording the microphone into a WAV file,
 * so the user can dub the lines shown beside it. initData reads the RecordModel from the intent,
 * checks it, picks the target file and builds the recorder. Once the texture surface exists,
 * startPrepare prepares the player, and its prepared callback runs a three-second countdown that
 * starts playback and recording together. When playback ends, recording stops, a record count is
 * sent to the server and the complete button appears, which passes the WAV path to
 * RecordCompleteActivity; currentState, applied through updateState, decides which controls are
 * shown.
 */
package com.up72.childrendub.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
 * Expects a serializable RecordModel under "record_model", a RECORD_TYPE int and a "video_MODE"
 * int in its launching intent; mode 0 shows the back, record and switch-to-video controls, and any
 * other mode hides them.
 */
public class RecordAudioActivity extends BaseActivity {
    private static final String TAG = "VideoRecordActivity";
    private MediaPlayer vplayer = null;
    private String videoPath = null;
    /**
     * Seconds left in the countdown; reset to 3 by startCountDown and decremented on the Timer
     * thread once per second.
     */
    private int counter = 3;
    /**
     * Holds either the countdown timer or the playback progress timer; startCountDown cancels
     * whichever one is still running before it creates a new one.
     */
    private Timer timer;
    /**
     * Video length in milliseconds, read in startRecord and reused by recordComplete to show the
     * full time on both sides of the label.
     */
    private int duration = 0;
    private StateRecord currentState = StateRecord.NO_RECORD;
    private Surface surface;
    enum StateRecord {
        NO_RECORD, RECORDING, COMPLETE, STOP
    }

    private TextureRenderView source_video;
    private ImageView iv_back;
    private TextView video_title;
    private TextView complete;
    private TextView time;
    private TextView countdown;
    private WebView lyric;
    private ImageView placeholder;
    private ImageView start_record;
    private MediaInfo mediaInfo;
    private View videoContainer;
    /**
     * Used only to build the video thumbnail off the UI thread.
     */
    private ExecutorService executorService = Executors.newCachedThreadPool();
    private Recorder recorder;
    private Handler tipHandler = new Handler();
    private TextView title;
    private View tipContainer;
    /**
     * 0 is the mode with back, record and switch controls; -1 means the intent carried no
     * "video_MODE" extra.
     */
    private int recordMode;

    public static final int TYPE_RECORD_AUDIO = 0;
    public static final int TYPE_RECORD_VIDEO = 1;
    public static final int SELF_WINDOW_WIDTH = 100;
    public static final String RECORD_TYPE = "record_type";
    public static final String VideoPath = "video_path";
    public static final String VideoTitle = "video_title";
    public static final String VideoLyric = "video_lyric";
    private int recordType = TYPE_RECORD_AUDIO;
    private View record_video;
    private RecordModel recordModel;
    /**
     * WAV target for the take; every retake records into this same file through a new recorder.
     */
    private File mediaFile = null;

    @Override
    protected int getContentView() {
        return R.layout.activity_record_audio;
    }

    @Override
    protected void initView() {
        time = findViewById(R.id.timer);
        complete = findViewById(R.id.complete);
        video_title = findViewById(R.id.video_title);
        iv_back = findViewById(R.id.iv_back);
        start_record = findViewById(R.id.start_record);
        source_video = findViewById(R.id.source_video);
        countdown = findViewById(R.id.countdown);
        placeholder = findViewById(R.id.placeholder);
        videoContainer = findViewById(R.id.videoContainer);
        lyric = findViewById(R.id.lyric);
        title = findViewById(R.id.title);
        tipContainer = findViewById(R.id.tipContainer);
        record_video = findViewById(R.id.record_video);
    }

    @Override
    protected void initListener() {
        complete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toCompleteRecordAct(videoPath);
            }
        });
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        start_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //先让视频暂停
                if (currentState == StateRecord.RECORDING) {
                    // Rewinding to 0 means the next take replays the video from its start; the
                    // partial WAV is then deleted so no interrupted take reaches the complete
                    // screen.
                    vplayer.pause();
                    vplayer.seekTo(0);
                    recorder.stopRecording();
                    updateState(StateRecord.STOP);
                    mediaFile.delete();
                    showToast("录制中断");
                } else if (currentState == StateRecord.STOP) {
                    reRecord();
                }
            }
        });
        record_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cloning keeps "record_model" and "video_MODE" for the video screen; only
                // RECORD_TYPE is overwritten.
                Intent intent = (Intent) getIntent().clone();
                intent.putExtra(RECORD_TYPE, TYPE_RECORD_VIDEO);
                intent.setClass(RecordAudioActivity.this, RecordVideoActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
            }
        });
    }

    /**
     * 删除缓存视频
     */
    private void deleteCache(String videoPath) {
        File file = new File(videoPath);
        file.delete();
    }

    /**
     * 跳转录制完成
     */
    private void toCompleteRecordAct(String videoPath) {
        Intent intent = new Intent(this, RecordCompleteActivity.class);
        intent.putExtra("video_MODE", recordMode);
        intent.putExtra("record_model", recordModel);
        intent.putExtra(RECORD_TYPE, recordType);
        // The key follows recordType, e.g. TYPE_RECORD_AUDIO (0) gives "record_audio_path"; the
        // value is always the WAV file's absolute path.
        String key = recordType == TYPE_RECORD_VIDEO?"record_video_path":"record_audio_path";
        intent.putExtra(key, mediaFile.getAbsolutePath());
        startActivity(intent);


    }

    /**
     * Resets the player and points it at the video and the given surface; a failure while setting
     * the source is only printed, and prepareAsync is still called.
     */
    private void startPrepare(final Surface surface) {
        if (vplayer == null) {
            vplayer = new MediaPlayer();
        }
        try {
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
                // Caps the container height at 250dp in pixels: if 250dp is 750 px, a 720 px tall
                // video keeps 720 and a 1080 px one gets 750.
                videoContainer.getLayoutParams().height = Math.min(DensityUtil.dip2px(RecordAudioActivity.this, 250), mp.getVideoHeight());
                source_video.setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
                videoContainer.requestLayout();
                vplayer.setLooping(false);
                // The countdown starts only after preparation, so the player is already prepared
                // when startRecord calls start.
                startCountDown();
            }
        });
        vplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.e(TAG, "onCompletion: thread = " + Thread.currentThread().getName());
                Toast.makeText(RecordAudioActivity.this, "视频播放完成", Toast.LENGTH_SHORT).show();
                // The end of the video is the normal end of a take.
                recordComplete();
            }
        });

        vplayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Any info event, such as the first video frame being rendered, hides the
                // thumbnail placeholder.
                placeholder.setVisibility(View.GONE);
                return false;
            }
        });
        // prepareAsync returns at once and onPrepared fires later; zero volume keeps the video
        // silent so it does not play over the voice being recorded.
        vplayer.prepareAsync();
        vplayer.setVolume(0.0f, 0.0f);
    }

    /**
     * Shows "3" at once; the timer fires after one second and then every second, showing 2 and 1,
     * and on the third tick it cancels itself and starts recording on the UI thread, about three
     * seconds after this call.
     */
    private void startCountDown() {
        countdown.setVisibility(View.VISIBLE);
        counter = 3;
        countdown.setText(String.valueOf(counter));
        // After an interrupted take this is the progress timer still running from startRecord, so
        // cancelling it stops stale label updates.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                counter--;
                if (counter <= 0) {
                    // Cancelling from inside its own task stops further runs; the field is cleared
                    // so startRecord can install the progress timer.
                    timer.cancel();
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
     * 开始录制
     */
    private void startRecord() {
        // Video playback and the recorder start back to back so the recorded voice lines up with
        // the video.
        updateState(StateRecord.RECORDING);
        vplayer.start();
        recorder.startRecording();


        duration =  vplayer.getDuration();
        final String totalTime = formatTime(duration);
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Polled every 500 ms on the Timer thread; e.g. 95000 ms total and 30500 ms played
                // shows "01:35/00:30".
                int currentPosition = vplayer.getCurrentPosition();
                final String costTime = formatTime(currentPosition);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        time.setText(String.format("%s/%s", totalTime, costTime));
                    }
                });
            }
        }, 0, 500);
    }

    /**
     * Truncates to whole seconds, e.g. 61999 ms gives 61 s and "01:01"; minutes are not wrapped at
     * 60.
     */
    private String formatTime(int milliSeconds) {
        int seconds = milliSeconds / 1000;
        int min = seconds / 60;
        int sec = seconds % 60;
        return String.format(Locale.getDefault(), "%02d:%02d", min, sec);
    }

    /**
     * Runs from the player's completion callback: stops the progress timer, shows the full
     * duration on both sides of the label, then stops the recorder before reporting the count.
     */
    private void recordComplete() {
        if (timer != null) {
            timer.cancel();
        }
        updateState(StateRecord.COMPLETE);
        time.setText(String.format("%s/%s", formatTime(duration), formatTime(duration)));
        recorder.stopRecording();
        addRecordCount();
    }

    /**
     * Sends the user's token and the record id to the server; the returned count is stored into
     * recordModel, which toCompleteRecordAct later passes on, and the loading view is hidden on
     * either success or error.
     */
    private void addRecordCount() {
        showLoading();
        Task.create(UploadService.class).raiseRecordCount(UserManager.getInstance().getUserModel().getToken(), recordModel.getId())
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
        // Starting in NO_RECORD disables the record button until the countdown ends.
        updateState(StateRecord.NO_RECORD);
        recordModel = (RecordModel) getIntent().getSerializableExtra("record_model");
        // Both mode extras default to -1 so a missing value can be detected.
        recordType = getIntent().getIntExtra(RECORD_TYPE, -1);
        recordMode = getIntent().getIntExtra("video_MODE", -1);


        // Returns before any player, recorder or target file is set up.
        if (recordModel == null) {
            showToast("数据为空");
            return;
        }

        videoPath = recordModel.getLocalPath();
        // The dialogue is shown as HTML in the WebView.
        lyric.loadDataWithBaseURL(null, recordModel.getDialogue(), "text/html", "utf-8", null);//台词
        String title = recordModel.getTitle();
        video_title.setText(title);
        if(recordType == -1){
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
        // MediaInfo must parse the file; its width and height are later used for the thumbnail.
        if (mediaInfo.prepare()) {
        } else {
            showToast("不支持当前格式");
            finish();
            return;
        }
        if (recordMode == 0) {
            iv_back.setVisibility(View.VISIBLE);
            this.title.setVisibility(View.GONE);
            start_record.setVisibility(View.VISIBLE);
            record_video.setVisibility(View.VISIBLE);
            complete.setVisibility(View.GONE);
        } else {
            iv_back.setVisibility(View.GONE);
            this.title.setVisibility(View.VISIBLE);
            start_record.setVisibility(View.GONE);
            record_video.setVisibility(View.GONE);
            complete.setVisibility(View.GONE);
        }
        Log.e(TAG, "media size : width = " + mediaInfo.getWidth() + "  height = " + mediaInfo.getHeight());
        setVideoPlaceHolder();
        // The number in the file name is the current thread's CPU time in milliseconds, not
        // wall-clock time.
        mediaFile = new File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), "record_"+SystemClock.currentThreadTimeMillis()+".wav");
        initPlayerListener();
        initMedia();
        time.setText("00:00/00:00");
        Log.e(TAG, "initData: recordTYpe = "+ recordType+ "  filePath = " + mediaFile.getAbsolutePath());
        // The tip container is hidden 15 seconds after setup.
        startTipTimer();
    }

    private void startTipTimer() {
        tipHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tipContainer.setVisibility(View.GONE);
            }
        },15000);
    }

    /**
     * Each time a surface texture becomes available, a new Surface is wrapped around it and the
     * player is prepared again, which also restarts the countdown.
     */
    private void initPlayerListener() {
        source_video.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                surface = new Surface(surfaceTexture);
                startPrepare(surface);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // Returning false tells the TextureView not to release the SurfaceTexture itself.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //内存清除工作
        tipHandler.removeCallbacksAndMessages(null);
        if (timer != null) {
            timer.cancel();
        }
        if (vplayer != null) {
            vplayer.release();
        }
        if(recorder != null){
            recorder.stopRecording();
        }
    }

    private void initMedia() {
        // Builds a WAV recorder on mediaFile with default audio settings; the chunk listener does
        // nothing. reRecord calls this again so each take gets a new recorder.
        recorder = MsRecorder.wav(
                mediaFile,
                new AudioRecordConfig.Default(),
                new PullTransport.Default()
                        .setOnAudioChunkPulledListener(new PullTransport.OnAudioChunkPulledListener() {
                            @Override
                            public void onAudioChunkPulled(AudioChunk audioChunk) {
                            }
                        })
        );
    }

    /**
     * Extracts the thumbnail on the executor thread and posts it to the UI only when extraction
     * succeeded.
     */
    private void setVideoPlaceHolder() {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap videoThumbnail = VideoEditor.createVideoThumbnail(videoPath, mediaInfo.getWidth(), mediaInfo.getHeight());
                if (videoThumbnail != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            placeholder.setImageBitmap(videoThumbnail);
                        }
                    });
                } else {
                    Log.e(TAG, "run: 获取预览图失败");
                }

            }
        });
    }

    /**
     * start_record is enabled only in RECORDING and STOP, complete is visible only in COMPLETE,
     * and record_video shows only when recordMode is 0 and the state is not COMPLETE.
     */
    private void updateState(StateRecord state) {
        currentState = state;
        switch (state) {
            case NO_RECORD:
                complete.setVisibility(View.GONE);
                countdown.setVisibility(View.VISIBLE);
                placeholder.setVisibility(View.VISIBLE);
                start_record.setImageResource(R.mipmap.record_complete);
                start_record.setEnabled(false);
                record_video.setVisibility(recordMode==0? View.VISIBLE:View.GONE);
                break;
            case RECORDING:
                complete.setVisibility(View.GONE);
                countdown.setVisibility(View.GONE);
                start_record.setImageResource(R.mipmap.record_complete);
                start_record.setEnabled(true);
                record_video.setVisibility(recordMode==0? View.VISIBLE:View.GONE);
                break;
            case COMPLETE:
                complete.setVisibility(View.VISIBLE);
                countdown.setVisibility(View.GONE);
                start_record.setImageResource(R.mipmap.record_complete);
                start_record.setEnabled(false);
                record_video.setVisibility(View.GONE);
                break;
            case STOP:
                complete.setVisibility(View.GONE);
                countdown.setVisibility(View.GONE);
                placeholder.setVisibility(View.GONE);
                start_record.setImageResource(R.mipmap.record_no_start);
                start_record.setEnabled(true);
                record_video.setVisibility(recordMode==0? View.VISIBLE:View.GONE);
                break;

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the screen on while the activity is in the foreground so it does not sleep during
        // a take.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Replaces the recorder and runs the countdown again; the player is not prepared again, and
     * startRecord restarts it from its current position, which is 0 after an interruption.
     */
    private void reRecord() {
        initMedia();
        startCountDown();
    }


    /**
     * Delivered on the main thread, so the countdown and view updates in reRecord run on the UI
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClickEvent(ReRecordEvent event) {
        reRecord();
    }

    /**
     * Back is ignored; the screen is left through iv_back or the mode-switch button.
     */
    @Override
    public void onBackPressed() {
        //do nothing
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent makes later getIntent calls, such as the clone for the video
        // screen, see its extras; recordModel and the modes are read only in initData, so they are
        // not refreshed here.
        setIntent(intent);
        reRecord();
    }
}
