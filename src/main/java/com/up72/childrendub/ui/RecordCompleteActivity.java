/*
 * Shows a finished dubbing or match recording beside its source video, lets the user preview the
 * two together, then merges, uploads and saves the result. initData reads the intent extras,
 * rejects missing or unreadable inputs, and sets up the preview: the source video always plays
 * muted on source_video, and the recorded track plays either as a second MediaPlayer on self_video
 * (recordType 1) or through PlayUtils as audio. A save or submit button hands an Operate to
 * startMutex, which merges on the executor thread with AudioPadExecute or VideoLayout. doCall then
 * uploads the merged file, and doSaveDBU or doSaveMatch registers it with the server and posts a
 * RedirectEvent. Recorded and merged files are removed through deleteCache once a save succeeds or
 * the user leaves.
 */
package com.up72.childrendub.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lansosdk.box.AudioPad;
import com.lansosdk.box.OnAudioPadExecuteCompletedListener;
import com.lansosdk.box.onAudioPadThreadProgressListener;
import com.lansosdk.videoeditor.AudioPadExecute;
import com.lansosdk.videoeditor.MediaInfo;
import com.lansosdk.videoeditor.TextureRenderView;
import com.lansosdk.videoeditor.VideoEditor;
import com.lansosdk.videoeditor.VideoLayout;
import com.lansosdk.videoeditor.VideoLayoutParam;
import com.lansosdk.videoeditor.onVideoEditorProgressListener;
import com.up72.childrendub.R;
import com.up72.childrendub.base.BaseActivity;
import com.up72.childrendub.event.ReRecordEvent;
import com.up72.childrendub.event.RedirectEvent;
import com.up72.childrendub.manager.UserManager;
import com.up72.childrendub.model.CanRecordModel;
import com.up72.childrendub.model.MatchModel;
import com.up72.childrendub.model.RecordModel;
import com.up72.childrendub.model.SaveOrUpdateModel;
import com.up72.childrendub.model.UploadModel;
import com.up72.childrendub.task.Task;
import com.up72.childrendub.utils.DensityUtil;
import com.up72.childrendub.utils.DialogManager;
import com.up72.childrendub.utils.PlayUtils;
import com.up72.childrendub.utils.ProgressRequestBody;
import com.up72.childrendub.utils.ProgressResponseBody;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;

/**
 * State is shared between the UI thread and the executor worker: the merge reads videoPath,
 * mediaInfo, recordself's size and the recorded paths, and reports back to the views only through
 * runOnUiThread.
 */
public class RecordCompleteActivity extends BaseActivity {
    /**
     * Values of the VIDEO_MODE extra: MODE_DBU shows the back arrow, draft and publish buttons and
     * the performance count, while MODE_MATCH shows rerecord, save and, for some stages, submit.
     */
    public static final int MODE_DBU = 0;
    public static final int MODE_MATCH = 1;
    /**
     * Intent extra keys. VIDEO_MODE is read twice in initData, into both mode and recordMode, so
     * those two fields hold the same value.
     */
    public static final String VIDEO_MODE = "video_MODE";
    public static final String VIDEO_PATH = "video_path";
    public static final String VIDEO_TITLE = "video_title";
    public static final String RECORD_VIDEO_PATH = "record_video_path";
    public static final String RECORD_AUDIO_PATH = "record_audio_path";
    private static final String TAG = "RecordCompleteActivity";
    /**
     * Selects which button set initData shows; recordMode, read from the same extra, selects the
     * save call after upload.
     */
    private int mode = MODE_DBU;

    private TextureRenderView source_video;
    private TextView title;
    private Button rerecord, save, submit;
    private ImageView play;
    private Button save2draft, publishSave;
    private ImageView placeholder;
    private TextureRenderView self_video;
    private ImageView self_placeholder;
    private FrameLayout recordself;
    /**
     * Runs thumbnail extraction and the merge off the main thread, one Runnable per job.
     */
    private ExecutorService executorService = Executors.newCachedThreadPool();
    private ImageView iv_back;
    private FrameLayout video;
    private RecordModel recordModel;
    private Dialog successDialog = null;
    private String videoPath;
    private String recordVideoPath, recordAudioPath;
    /**
     * vPlayer always plays the source video; recordPlayer is only created for recordType 1, to
     * play the recorded video.
     */
    private MediaPlayer recordPlayer, vPlayer;
    /**
     * Built from each TextureView's SurfaceTexture once it becomes available; the play button
     * requires at least one of them to be non-null.
     */
    private Surface surface, recordSurface;
    /**
     * mediaInfo's width and height drive the preview height, the thumbnail size and the merge
     * canvas; recordMediaInfo is only used to check that the recorded video can be parsed.
     */
    private MediaInfo mediaInfo;
    private MediaInfo recordMediaInfo;
    /**
     * Kept in a field so the progress callback can read its total duration when turning the
     * current time into a percent.
     */
    private AudioPadExecute execute;
    private PlayUtils playUtils;
    private ProgressDialog progressDialog;
    /**
     * Each flag is set to true by its player's prepared callback and is never reset.
     */
    private boolean sourceVideoPrepared, recordAudioPrepared, recordVideoPrepared;
    /**
     * 0 means a recorded audio track, handled by PlayUtils and AudioPadExecute; 1 means a recorded
     * video, handled by recordPlayer and VideoLayout. -1 means the extra was absent, which
     * initData rejects.
     */
    private int recordType;
    private int recordMode;
    private TextView recordNum;

    /**
     * Looks up every view this screen uses; all fields are filled here before the listeners and
     * data setup read them.
     */
    @Override
    protected void initView() {
        source_video = (TextureRenderView) findViewById(R.id.source_video);
        title = (TextView) findViewById(R.id.title);
        rerecord = (Button) findViewById(R.id.rerecord);
        save = (Button) findViewById(R.id.save);
        submit = (Button) findViewById(R.id.submit);
        play = (ImageView) findViewById(R.id.play);
        save2draft = (Button) findViewById(R.id.save2draft);
        publishSave = (Button) findViewById(R.id.publishSave);
        placeholder = (ImageView) findViewById(R.id.placeholder);
        self_video = (TextureRenderView) findViewById(R.id.self_video);
        self_placeholder = (ImageView) findViewById(R.id.self_placeholder);
        recordself = (FrameLayout) findViewById(R.id.recordself);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        video = (FrameLayout) findViewById(R.id.video);
        recordNum = (TextView) findViewById(R.id.recordNum);
    }

    /**
     * Wires the buttons: rerecord goes through a server check first, the four save and submit
     * buttons each map to one Operate and start the merge, and the back arrow discards the
     * recording.
     */
    @Override
    protected void initListener() {
        rerecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showReRecordTipDialog();
            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitRecord(Operate.SAVE);
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitRecord(Operate.SUBMIT);
            }
        });
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Play is allowed as soon as any surface exists and any of the three prepared
                // flags is set; otherwise only a toast is shown.
                if ((surface != null || recordSurface != null) && (sourceVideoPrepared || recordAudioPrepared || recordVideoPrepared)) {
                    startFakePlay();
                } else {
                    showToast("播放器尚未准备好，稍后再试");
                }
            }
        });
        save2draft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitRecord(Operate.SAVE2DRAFT);
            }
        });
        publishSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitRecord(Operate.SAVE_SUBMIT);
            }
        });
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing null removes only the recorded audio and video files, because no merged
                // file exists yet.
                deleteCache(null);
                finish();
            }
        });
        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the video pauses the source and both possible recorded tracks and brings
                // back the play button; it does nothing unless the source player is playing, since
                // the recorded track is started and stopped with it.
                if (vPlayer.isPlaying()) {
                    vPlayer.pause();
                    if (recordPlayer != null) {
                        recordPlayer.pause();
                    }
                    if (playUtils != null) {
                        playUtils.pausePlay();
                    }
                    play.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Asks the server whether another take is allowed, sending a final argument of 0. The
     * MatchModel cast matches the rerecord button being visible only in MODE_MATCH.
     */
    private void showReRecordTipDialog() {
        showLoading();
        Task.create(UploadService.class)
                .isAllowRecroding(UserManager.getInstance().getUserModel().getToken(), recordModel.getId(), ((MatchModel) recordModel).getCurrentPhases(), 0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<CanRecordModel>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(final CanRecordModel canRecordModel) {
                        // The dialog text and button label come from the server, and confirming
                        // only continues to doAddRecordCount when isCan() is true.
                        DialogManager.showHasChanceTip(RecordCompleteActivity.this, canRecordModel.getMessage(), canRecordModel.getButtonTxt(), new Runnable() {
                            @Override
                            public void run() {
                                if (canRecordModel.isCan())
                                    doAddRecordCount();
                            }
                        }).show();
                    }

                    // The loading indicator is hidden on error or on completion, not in onNext, so
                    // it stays up while the dialog is built.
                    @Override
                    public void onError(Throwable e) {
                        cancelLoading();
                    }

                    @Override
                    public void onComplete() {
                        cancelLoading();
                    }
                });
    }

    /**
     * Repeats the server call with a final argument of 1. The response body is ignored; all
     * follow-up happens in onComplete, while an error only hides the loading indicator and keeps
     * the screen open.
     */
    private void doAddRecordCount() {
        showLoading();
        Task.create(UploadService.class)
                .isAllowRecroding(UserManager.getInstance().getUserModel().getToken(), recordModel.getId(), ((MatchModel) recordModel).getCurrentPhases(), 1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<CanRecordModel>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(CanRecordModel canRecordModel) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        cancelLoading();
                    }

                    @Override
                    public void onComplete() {
                        cancelLoading();
                        // The recorded files are discarded, ReRecordEvent is posted for its
                        // subscribers, and this screen closes with the activity_in/activity_out
                        // animation.
                        deleteCache(null);
                        EventBus.getDefault().post(new ReRecordEvent());
                        finish();
                        overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
                    }
                });
    }

    /**
     * The progress dialog opened here stays up through the merge; it is closed by a merge failure,
     * an upload error or the upload's onNext.
     */
    private void submitRecord(Operate operate) {
        showProgress("作品正在合成");
        startMutex(operate);
    }

    /**
     * Removes the recorded audio and video files, whichever paths are set, and the optional merged
     * file at path. The return value of delete is ignored, so a missing file does not stop the
     * others.
     */
    private void deleteCache(String path) {
        if (!TextUtils.isEmpty(recordAudioPath)) {
            new File(recordAudioPath).delete();
        }
        if (!TextUtils.isEmpty(recordVideoPath)) {
            new File(recordVideoPath).delete();
        }
        if (!TextUtils.isEmpty(path)) {
            new File(path).delete();
        }
    }

    /**
     * Previews the result without merging by starting the muted source video and, in step with it,
     * the recorded track that matches recordType.
     */
    private void startFakePlay() {
        play.setVisibility(View.GONE);
        vPlayer.start();
        if (recordType == 1 && recordPlayer != null) {
            recordPlayer.start();
        } else if (recordType == 0 && playUtils != null)
            playUtils.start();
    }

    /**
     * Validates the extras in turn: model, VIDEO_MODE twice, record type, source file, recorded
     * file, then media format. Each failure shows a toast, finishes and returns before any view or
     * player is touched.
     */
    @Override
    protected void initData() {
        Intent intent = getIntent();
        recordModel = (RecordModel) intent.getSerializableExtra("record_model");
        // recordMode and mode are both read from VIDEO_MODE, so they carry the same value.
        recordMode = getIntent().getIntExtra(RecordCompleteActivity.VIDEO_MODE, -1);
        recordType = getIntent().getIntExtra("record_type", -1);
        recordVideoPath = intent.getStringExtra(RECORD_VIDEO_PATH);
        recordAudioPath = intent.getStringExtra(RECORD_AUDIO_PATH);
        mode = intent.getIntExtra(VIDEO_MODE, -1);
        final int recordWidth = intent.getIntExtra("record_width", -1);
        final int recordHeight = intent.getIntExtra("record_height", -1);
        if (recordModel == null) {
            showToast("获取数据异常");
            finish();
            return;
        }
        if (recordMode == -1) {
            showToast("错误的录制场景");
            finish();
            return;
        }
        if (mode == -1) {
            showToast("不属于赛事或者配音");
            finish();
            return;
        }
        if (recordType == -1) {
            showToast("错误的录制类型");
            finish();
            return;
        }
        title.setText(recordModel.getTitle());
        videoPath = recordModel.getLocalPath();
        // The source video must already be stored locally; its path comes from the model, not from
        // an extra.
        if (TextUtils.isEmpty(videoPath) || !new File(videoPath).exists()) {
            showToast("原视频不存在");
            finish();
            return;
        }
        // Only the file that matches recordType is required. A recordType other than 0 or 1 passes
        // here with no file check.
        if (recordType == 0) {
            if (TextUtils.isEmpty(recordAudioPath) || !new File(recordAudioPath).exists()) {
                showToast("录制的音频不存在");
                finish();
                return;
            }
        } else if (recordType == 1) {
            if (TextUtils.isEmpty(recordVideoPath) || !new File(recordVideoPath).exists()) {
                showToast("录制的视频不存在");
                finish();
                return;
            }
        }
        // prepare() parses the file; a false result from the source, or from the recorded video
        // when recordType is 1, rejects the input as an unsupported format.
        mediaInfo = new MediaInfo(videoPath);
        if (recordType == 1)
            recordMediaInfo = new MediaInfo(recordVideoPath);
        if (!mediaInfo.prepare() || (recordMediaInfo != null && !recordMediaInfo.prepare())) {
            showToast("不支持当前格式");
            finish();
            return;
        }
        // Both dimensions must be given. The change is posted so it runs after recordself is
        // attached, and the size set here later becomes the overlay size in initMutexVideo.
        if (recordWidth != -1 && recordHeight != -1) {
            recordself.post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams layoutParams = recordself.getLayoutParams();
                    layoutParams.width = recordWidth;
                    layoutParams.height = recordHeight;
                }
            });
        }

        // Thumbnails load on the executor while the players prepare, so placeholders cover the
        // views until the first frames appear.
        setVideoPlaceHolder();
        if (mode == MODE_DBU) {
            iv_back.setVisibility(View.VISIBLE);
            save2draft.setVisibility(View.VISIBLE);
            publishSave.setVisibility(View.VISIBLE);
            rerecord.setVisibility(View.GONE);
            save.setVisibility(View.GONE);
            submit.setVisibility(View.GONE);
            recordNum.setVisibility(View.VISIBLE);
        } else if (mode == MODE_MATCH) {
            iv_back.setVisibility(View.GONE);
            save2draft.setVisibility(View.GONE);
            publishSave.setVisibility(View.GONE);
            rerecord.setVisibility(View.VISIBLE);
            save.setVisibility(View.VISIBLE);
            recordNum.setVisibility(View.GONE);
            // Submit is shown only for the stages "preliminaries" and "finals_2"; if the model is
            // not a MatchModel, submit keeps its layout visibility.
            if (recordModel instanceof MatchModel) {
                String stage = ((MatchModel) recordModel).getStage();
                if ("preliminaries".equals(stage) || "finals_2".equals(stage)) {
                    submit.setVisibility(View.VISIBLE);
                } else {
                    submit.setVisibility(View.GONE);
                }
            }
        }
        // The self-view frame is only needed when a video was recorded.
        recordself.setVisibility(recordType == 0 ? View.GONE : View.VISIBLE);
        recordNum.setText(String.format(Locale.getDefault(), "演绎次数：%d", recordModel.getTotalNum()));
        // Players are not created here; they are prepared from the surface callbacks or, for
        // audio, right away.
        initPlayerListener();
    }

    /**
     * Each MediaPlayer is prepared only after its TextureView reports an available SurfaceTexture,
     * because playback needs a Surface to draw on.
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
                // Returning false means the TextureView does not release the SurfaceTexture itself
                // when it is destroyed.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });
        // Only recorded video needs a second texture; the audio branch below needs no surface at
        // all.
        if (recordType == 1) {
            self_video.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                    recordSurface = new Surface(surfaceTexture);
                    startPrepareRecordVideo(recordSurface);
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                    return false;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

                }
            });
        } else {
            // Recorded audio is prepared immediately with PlayUtils, and its onPrepared callback
            // sets recordAudioPrepared.
            playUtils = new PlayUtils();
            playUtils.preparePlay(recordAudioPath);
            playUtils.setPlayStateChangeListener(new PlayUtils.PlayStateChangeListener() {
                @Override
                public void onPrepared() {
                    recordAudioPrepared = true;
                }

                @Override
                public void onPlayStateChange(boolean isPlaying) {

                }
            });
        }
    }

    /**
     * Reuses recordPlayer if it exists. reset() returns it to the idle state so setDataSource is
     * legal when a surface becomes available again. A failure in setDataSource is only printed,
     * and prepareAsync is still called.
     */
    private void startPrepareRecordVideo(Surface surface) {
        if (recordPlayer == null) {
            recordPlayer = new MediaPlayer();
        }
        try {
            recordPlayer.reset();
            recordPlayer.setDataSource(recordVideoPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        recordPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                Log.e(TAG, "onPrepared:recordPlayer onPrepared thread = " + Thread.currentThread().getName() + "   height = " + mediaPlayer.getVideoHeight());
                recordVideoPrepared = true;
            }
        });
        recordPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                Log.e(TAG, "onCompletion:recordPlayer thread = " + Thread.currentThread().getName());
            }

        });
        // The self placeholder is hidden on the first info callback, whatever its what code.
        recordPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                self_placeholder.setVisibility(View.GONE);
                return false;
            }
        });
        recordPlayer.setSurface(surface);
        recordPlayer.setLooping(false);
        // prepareAsync returns at once; recordVideoPrepared turns true later in onPrepared.
        recordPlayer.prepareAsync();
    }

    /**
     * Same setup as startPrepareRecordVideo, but for the source video, with extra layout work once
     * it is prepared and with the completion handling for both tracks.
     */
    private void startPrepare(Surface surface) {
        if (vPlayer == null) {
            vPlayer = new MediaPlayer();
        }
        try {
            vPlayer.reset();
            vPlayer.setDataSource(videoPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        vPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                ViewGroup.LayoutParams layoutParams = video.getLayoutParams();
                // The frame height is capped at 250dp. For example, if dip2px gives 750 and the
                // source is 720 pixels tall, the height becomes 720.
                layoutParams.height = Math.min(DensityUtil.dip2px(RecordCompleteActivity.this, 250), mediaInfo.getHeight());
                Log.e(TAG, "onPrepared: onPrepared thread = " + Thread.currentThread().getName());
                // Gives the render view the source dimensions, then requestLayout re-measures it
                // with the new frame height.
                source_video.setVideoSize(mediaInfo.getWidth(), mediaInfo.getHeight());
                source_video.requestLayout();
                sourceVideoPrepared = true;
            }
        });
        // The end of the source video ends the preview: recorded video is paused and rewound to 0,
        // recorded audio is stopped, and the play button returns.
        vPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                Log.e(TAG, "onCompletion: thread = " + Thread.currentThread().getName());
                Toast.makeText(RecordCompleteActivity.this, "视频播放完成", Toast.LENGTH_SHORT).show();
                if (recordPlayer != null && recordPlayer.isPlaying()) {
                    recordPlayer.pause();
                    recordPlayer.seekTo(0);
                }
                if (playUtils != null && playUtils.isPlaying()) {
                    playUtils.stopPlaying();
                }
                play.setVisibility(View.VISIBLE);
            }
        });
        // The source placeholder is hidden on the first info callback, whatever its code.
        vPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                placeholder.setVisibility(View.GONE);
                return false;
            }
        });
        vPlayer.setSurface(surface);
        vPlayer.setLooping(false);
        vPlayer.prepareAsync();
        // the source video plays muted alongside the recorded track
        vPlayer.setVolume(0, 0);
    }

    /**
     * Extracts thumbnails on the executor and posts each non-null bitmap to the UI thread, because
     * views may only be touched there.
     */
    private void setVideoPlaceHolder() {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap videoThumbnail = VideoEditor.createVideoThumbnail(videoPath, mediaInfo.getWidth(), mediaInfo.getHeight());
                if (recordType == 1) {
                    // The recorded video's thumbnail is requested at the source video's width and
                    // height.
                    final Bitmap recordVideoThumbnail = VideoEditor.createVideoThumbnail(recordVideoPath, mediaInfo.getWidth(), mediaInfo.getHeight());
                    if (recordVideoThumbnail == null)
                        Log.e(TAG, "run: 获取录制视频预览图失败");
                    else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                self_placeholder.setImageBitmap(recordVideoThumbnail);
                            }
                        });
                    }
                }
                // A null source thumbnail stops the job only after the recorded thumbnail has
                // already been handled.
                if (videoThumbnail == null) {
                    Log.e(TAG, "run: 获取原视频预览图失败");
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
     * Releases whichever players were created; those that stayed null are skipped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (vPlayer != null)
            vPlayer.release();
        if (recordPlayer != null) {
            recordPlayer.release();
        }
        if (playUtils != null) {
            playUtils.release();
        }
    }

    /**
     * Picks the merge by recordType: 0 merges audio, and any other value merges video, both on a
     * worker thread.
     */
    private void startMutex(final Operate operate) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                if (recordType == 0)
                    initMutexAudio(operate);
                else
                    initMutexVideo(operate);
            }
        });
    }

    /**
     * Builds a picture-in-picture video: the source fills a canvas of its own size, and the
     * recorded video is scaled to recordself's on-screen size and placed in the bottom-right
     * corner.
     */
    private void initMutexVideo(final Operate operate) {
        VideoLayout videoLayout = new VideoLayout();
        // videoPath is replaced by the path that executeGetVideoTrack returns, so every later use
        // of videoPath points at that file.
        videoPath = videoLayout.executeGetVideoTrack(videoPath);
        VideoLayoutParam videoLayoutParam = new VideoLayoutParam();
        videoLayoutParam.video = videoPath;
        videoLayoutParam.x = 0;
        videoLayoutParam.y = 0;
        videoLayoutParam.scaleW = mediaInfo.getWidth();
        videoLayoutParam.scaleH = mediaInfo.getHeight();
        VideoLayoutParam recordVLP = new VideoLayoutParam();
        recordVLP.video = recordVideoPath;
        // The overlay size is the self-view's size in pixels, read on this worker thread, and it
        // lives in the same pixel space as the source dimensions.
        recordVLP.scaleW = recordself.getWidth();
        recordVLP.scaleH = recordself.getHeight();
        int margin = DensityUtil.dip2px(this, 10);
        // Bottom-right placement with a 10dp margin. For example, a 1280x720 source, a 320x240
        // self view and a 30px margin give x = 1280 - 320 - 30 = 930 and y = 720 - 240 - 30 = 450.
        recordVLP.x = mediaInfo.getWidth() - recordVLP.scaleW - margin;
        recordVLP.y = mediaInfo.getHeight() - recordVLP.scaleH - margin;
        // Progress arrives on the editor's thread and is forwarded to the progress dialog on the
        // UI thread.
        videoLayout.setOnProgressListener(new onVideoEditorProgressListener() {
            @Override
            public void onProgress(VideoEditor videoEditor, final int percent) {
                Log.e(TAG, "onProgress: " + percent);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateProgress("作品正在合成", percent);
                    }
                });
            }
        });
        // 1 * 1024 * 1024 = 1,048,576 is passed as the encode bit rate.
        videoLayout.setEncodeBitRate(1 * 1024 * 1024);
        // This call blocks the worker until the merge finishes and returns the output path.
        final String path = videoLayout.executeLayoutScale2Video(mediaInfo.getWidth(), mediaInfo.getHeight(), videoLayoutParam, recordVLP);
        // An empty path or a missing file counts as failure: a toast is shown and the progress
        // dialog closes, with no upload.
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            Log.e(TAG, "initMutexVideo: result = " + MediaInfo.checkFile(path));
            Log.e(TAG, "initMutexVideo: path = " + path);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast("合成成功");
                    doCall(operate, path);
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast("合成返回结果为空异常");
                    cancelProgress();
                }
            });
        }
    }

    /**
     * Uploads the merged file as a multipart form. Progress is reported through
     * ProgressRequestBody, and on success the result goes to the DBU or match save call chosen by
     * recordMode.
     */
    private void doCall(final Operate operate, final String dstPath) {
        showProgress("正在上传作品");
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("addToRes", "false");
        builder.addFormDataPart("typeStr", "Media");
        builder.addFormDataPart("mark", "");
        builder.addFormDataPart("spaceId", "");
        // The file part keeps the merged file's own name.
        builder.addFormDataPart("uploadFile", new File(dstPath).getName(), RequestBody.create(MediaType.parse("application/otcet-stream"), new File(dstPath)));
        MultipartBody build = builder.build();
        // Wrapping the multipart body lets the upload report progress while it is written.
        ProgressRequestBody progressRequestBody = new ProgressRequestBody(build, new ProgressResponseBody.ProgressListener() {
            @Override
            public void onProgress(final int progress) {
                Log.e(TAG, "onProgress: " + progress);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateProgress("正在上传作品", progress);
                    }
                });
            }
        });
        Task.createService(UploadService.class).uploadVideo(UserManager.getInstance().getUserModel().getToken(), progressRequestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<UploadModel>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    // The upload progress dialog gives way to the plain loading indicator, which
                    // the save call closes.
                    @Override
                    public void onNext(UploadModel uploadModel) {
                        cancelProgress();
                        showLoading();
                        if (recordMode == MODE_DBU)
                            doSaveDBU(uploadModel, operate, dstPath);
                        else
                            doSaveMatch(uploadModel, operate, dstPath);
                    }

                    // Runs on the main thread because of observeOn; the progress dialog closes and
                    // the error message is shown. The merged file is kept.
                    @Override
                    public void onError(final Throwable e) {
                        Log.e(TAG, "onError: " + e.getMessage());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cancelProgress();
                                showToast("操作失败：" + e.getMessage());
                            }
                        });
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Registers the uploaded resource as a match entry. It returns at once if the model is not a
     * MatchModel.
     */
    private void doSaveMatch(UploadModel uploadModel, final Operate operate, final String dstPath) {
        if (!(recordModel instanceof MatchModel))
            return;
        MatchModel matchModel = (MatchModel) recordModel;
        Map<String, Object> map = new HashMap<>();
        map.put("resourceId", uploadModel.getResourceId());
        map.put("materialId", matchModel.getMateriralId());
        map.put("ssId", matchModel.getSsId());
        map.put("procedureId", matchModel.getId());
        // Only Operate.SAVE sends status "1"; SUBMIT, the other match-mode button, sends "2".
        map.put("status", operate == Operate.SAVE ? "1" : "2");
        map.put("phase", matchModel.getCurrentPhases());
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new Gson().toJson(map));
        Task.createService(UploadService.class).saveOrUpdate(body, UserManager.getInstance().getUserModel().getToken())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SaveOrUpdateModel>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(SaveOrUpdateModel saveOrUpdateModel) {
                        // On success the recorded files and the merged file at dstPath are all
                        // deleted.
                        deleteCache(dstPath);
                        cancelLoading();
                        // The callback URL's "_replaceId_" token is replaced by the procedure id
                        // the server returned.
                        final String url = recordModel.getCallback().replace("_replaceId_", String.valueOf(saveOrUpdateModel.getProcedureId()));
                        // A submit shows the success dialog, which posts the redirect when its
                        // button is tapped; a save redirects at once.
                        if (operate == Operate.SUBMIT) {
                            showSuccessDialog(url);
                        } else {
                            EventBus.getDefault().post(new RedirectEvent(url));
                        }
                    }

                    // On failure the loading indicator closes and the files are kept.
                    @Override
                    public void onError(Throwable e) {
                        cancelLoading();
                        showToast("保存出错，重新登录重试");
                        Log.e(TAG, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Registers the uploaded resource as a dubbing work. The response body is ignored, and the
     * redirect happens in onComplete.
     */
    private void doSaveDBU(final UploadModel uploadModel, Operate operate, final String dstPath) {
        // SAVE2DRAFT and SAVE send type "0"; SAVE_SUBMIT, the other DBU-mode button, sends "1".
        final String type = (operate == Operate.SAVE2DRAFT || operate == Operate.SAVE) ? "0" : "1";
        Map<String, Object> map = new HashMap<>();
        map.put("resId", uploadModel.getResourceId());
        map.put("type", type);
        map.put("materialId", recordModel.getId());
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new Gson().toJson(map));
        Task.createService(UploadService.class).save(body, UserManager.getInstance().getUserModel().getToken())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Object o) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        cancelLoading();
                        cancelProgress();
                        showToast("保存出错，重新登录重试");
                        Log.e(TAG, "onError: " + e.getMessage());
                    }

                    // For example, a callback of "...?id=_replaceId_" with resource id 42 and type
                    // "1" becomes "...?id=42&type=1". After posting the redirect, MainActivity is
                    // started.
                    @Override
                    public void onComplete() {
                        cancelLoading();
                        deleteCache(dstPath);
                        String url = recordModel.getCallback().replace("_replaceId_", String.valueOf(uploadModel.getResourceId())).concat(String.format("&type=%s", type));
                        EventBus.getDefault().post(new RedirectEvent(url));
                        startActivity(new Intent(RecordCompleteActivity.this, MainActivity.class));
                    }
                });
    }

    /**
     * Builds the dialog once and reuses it afterwards.
     */
    private void showSuccessDialog(final String url) {
        if (successDialog == null) {
            successDialog = new Dialog(this, R.style.ShareDialog);
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_success, null);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // This listener captures url from the first call, so later calls show the same dialog
            // and post that first url.
            view.findViewById(R.id.toHome).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    successDialog.dismiss();
                    EventBus.getDefault().post(new RedirectEvent(url));
                }
            });

            // The dialog sits at the top of the window at full width with a transparent
            // background, and it cannot be cancelled, so the toHome button is the only way to
            // close it.
            WindowManager.LayoutParams lp = successDialog.getWindow().getAttributes();
            lp.gravity = Gravity.TOP;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            successDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            successDialog.getWindow().setAttributes(lp);
            successDialog.setContentView(view);
            successDialog.setCanceledOnTouchOutside(false);
            successDialog.setCancelable(false);
            successDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        successDialog.show();
    }

    /**
     * SAVE and SUBMIT come from the match-mode buttons; SAVE2DRAFT and SAVE_SUBMIT come from the
     * DBU-mode buttons.
     */
    enum Operate {
        SAVE, SUBMIT, SAVE2DRAFT, SAVE_SUBMIT
    }

    /**
     * Merges the recorded audio onto the source video with AudioPadExecute, sending progress and
     * completion to the UI thread, where completion continues into doCall.
     */
    private void initMutexAudio(final Operate operate) {
        try {
            execute = new AudioPadExecute(getApplicationContext(), videoPath, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If construction fails there is nothing to run, so the progress dialog is closed, on the
        // main thread as this runs on the worker.
        if (execute == null) {
            Log.e(TAG, "initMutexAudio: 初始化合成器失败");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast("初始化合成器失败");
                    cancelProgress();
                }
            });
            return;
        }
        // The recorded audio is added as a layer over the source video.
        execute.addAudioLayer(recordAudioPath);
        execute.setOnAudioPadThreadProgressListener(new onAudioPadThreadProgressListener() {
            @Override
            public void onProgress(AudioPad audioPad, final long currentTimeUs) {
                Log.e(TAG, "onProgress: " + currentTimeUs);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The 1f forces float division; with integer division the percent would
                        // stay 0 until the very end. Example: currentTimeUs = 1,500,000 and getDurationUs() =
                        // 6,000,000 give 0.25 * 100 = 25.
                        int percent = (int) (1f * currentTimeUs / execute.getDurationUs() * 100);
                        updateProgress("作品正在合成", percent);
                    }
                });
            }
        });
        // On completion the merged file's path is passed to doCall on the UI thread, which starts
        // the upload.
        execute.setOnAudioPadCompletedListener(new OnAudioPadExecuteCompletedListener() {
            @Override
            public void onCompleted(final String saveFileName) {
                MediaInfo.checkFile(saveFileName);
                Log.e(TAG, "onCompleted: path = " + saveFileName);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast("合并成功");
                        doCall(operate, saveFileName);
                    }
                });
            }
        });
        // Starts the merge; from here the two listeners above carry the flow on to doCall.
        execute.start();
    }

    /**
     * Layout that supplies every view looked up in initView.
     */
    @Override
    protected int getContentView() {
        return R.layout.activity_record_complete;
    }

    /**
     * Not calling super means the Back key does nothing on this screen; it can only be left
     * through its own buttons and flows.
     */
    @Override
    public void onBackPressed() {

    }
}
