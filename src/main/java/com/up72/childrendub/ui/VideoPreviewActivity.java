/*
 * Previews a source clip and leads the user into audio or video recording of it. A MediaPlayer
 * renders the clip onto a TextureView surface, playing from a verified local file when one exists
 * and from the remote URL otherwise. In mode 0 a paged server list of earlier recordings is shown.
 * In mode 1 a server check must allow recording first. Before either recording screen opens, the
 * clip is downloaded once and its local path is stored on the shared RecordModel. The player, the
 * surface, videoPath and videoPrepared are shared between the setup code, the surface callback and
 * the player listeners.
 */
package com.up72.childrendub.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.lansosdk.videoeditor.MediaInfo;
import com.lansosdk.videoeditor.TextureRenderView;
import com.lansosdk.videoeditor.VideoEditor;
import com.up72.childrendub.R;
import com.up72.childrendub.base.BaseActivity;
import com.up72.childrendub.event.RedirectEvent;
import com.up72.childrendub.manager.UserManager;
import com.up72.childrendub.model.CanRecordModel;
import com.up72.childrendub.model.MatchModel;
import com.up72.childrendub.model.RecordModel;
import com.up72.childrendub.model.RecordedListModel;
import com.up72.childrendub.task.Task;
import com.up72.childrendub.utils.DensityUtil;
import com.up72.childrendub.utils.DialogManager;
import com.up72.childrendub.utils.DividerItemDecoration;
import com.up72.childrendub.utils.DownloadUtil;
import com.up72.childrendub.utils.ProgressResponseBody;
import com.up72.childrendub.widget.LoadMoreRecyclerView;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class VideoPreviewActivity extends BaseActivity {
    private static final String TAG = "VideoPreviewActivity";
    public static final String VideoTitle = "video_title";
    public static final String VideoPath = "video_path";
    public static final String Record_Msg_Tip = "Record_Msg_Tip";
    /**
     * Intent extra key under which initData expects the Serializable RecordModel; toRecord passes
     * the model on under the same literal key.
     */
    public static final String RECORD_MODEL = "record_model";

    /**
     * Created in initView and released in onDestroy; every listener in the class assumes it is
     * non-null.
     */
    private MediaPlayer vplayer = null;
    /**
     * Gates the play button: startPrepare clears it before reset and only onPrepared sets it
     * again.
     */
    private boolean videoPrepared = false;

    private TextView video_title;
    private TextView record_title;
    private ImageView iv_back;
    private ImageView play_bt;
    private ImageView audio_record;
    private TextureRenderView source_video;
    /**
     * Wraps the TextureView's SurfaceTexture each time it becomes available, and is handed to the
     * player in startPrepare.
     */
    private Surface surface;
    private ImageView placeholder;
    private RecordModel recordModel;
    /**
     * Chosen in initData: the local path if MediaInfo can parse that file, otherwise the remote
     * URL.
     */
    private String videoPath;
    private ImageView self_record;
    private FrameLayout videoContainer;
    private LinearLayout matchTip;
    private LoadMoreRecyclerView recordedList;
    /**
     * Zero-based page index, advanced only when a page arrives; after two pages it is 2, so the
     * next request asks for page 2 with PAGE_SIZE items.
     */
    private int currentPage = 0;
    private static final int PAGE_SIZE = 10;
    /**
     * Bound to the main looper, so the delayed tip-hiding runnable may touch views.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private List<RecordedListModel.ContentBeanX> data = new ArrayList<>();
    /**
     * The adapter holds this same list, so loadData appends to data and then only needs to notify.
     */
    private RecordListAdapter adapter = new RecordListAdapter(data);
    private TextView recordNum;
    private View tip_container;
    /**
     * Read from the "video_MODE" extra: 0 shows the recordings list and self-record button, 1
     * routes recording through the server check, and -1 (extra missing) closes the screen.
     */
    private int recodeMode = 0;
    /**
     * Runs thumbnail extraction off the main thread.
     */
    private ExecutorService executorService = Executors.newCachedThreadPool();

    @Override
    protected void initView() {
        vplayer = new MediaPlayer();
        record_title = (TextView) findViewById(R.id.record_title);
        self_record = (ImageView) findViewById(R.id.self_record);
        video_title = (TextView) findViewById(R.id.video_title);
        record_title = (TextView) findViewById(R.id.record_title);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        play_bt = (ImageView) findViewById(R.id.play_bt);
        audio_record = (ImageView) findViewById(R.id.audio_record);
        source_video = (TextureRenderView) findViewById(R.id.source_video);
        placeholder = (ImageView) findViewById(R.id.placeholder);
        videoContainer = (FrameLayout) findViewById(R.id.videoContainer);
        matchTip = (LinearLayout) findViewById(R.id.matchTip);
        recordedList = (LoadMoreRecyclerView) findViewById(R.id.recordedList);

        recordNum = (TextView) findViewById(R.id.recordNum);
        tip_container = findViewById(R.id.tip_container);
        recordedList.setLayoutManager(new LinearLayoutManager(this));
        recordedList.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL).setDrawable(getResources().getDrawable(R.drawable.shape_divider)));
        recordedList.setAdapter(adapter);
    }

    @Override
    protected void initListener() {
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        self_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes straight to video recording (type 1) with no server check; the button is
                // only visible in mode 0.
                toRecordActivity(1);
            }
        });
        play_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // MediaPlayer.start is illegal before preparation finishes, so taps are refused
                // until onPrepared has run.
                if (!videoPrepared) {
                    showToast("视频尚未准备好");
                    return;
                }
                play_bt.setVisibility(View.GONE);
                vplayer.start();
            }
        });
        audio_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In mode 1 recording waits on the server check, which leads to video recording;
                // any other mode opens audio recording.
                if (recodeMode == 1) {
                    doRequestRecordPermission();
                } else {
                    toRecordActivity(0);
                }
            }
        });
        source_video.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                // The player is set up again from scratch each time the texture becomes available,
                // since the old Surface cannot be reused.
                surface = new Surface(surfaceTexture);
                startPrepare();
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
        recordedList.setOnLoadMoreListener(new LoadMoreRecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadData();
            }
        });
        videoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap only pauses; tapping while paused does nothing, and play_bt is the way to
                // resume.
                if (vplayer.isPlaying()) {
                    vplayer.pause();
                    play_bt.setVisibility(View.VISIBLE);
                }
            }
        });

        adapter.setOnItemClickListener(new RecordListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(String url) {
                EventBus.getDefault().post(new RedirectEvent(url));
            }
        });
    }

    /**
     * Asks the server with flag 0 whether the user may record this match phase, then shows its
     * message in a dialog; only when the answer allows it does the dialog button go on to
     * doAddRecordCount. Non-match models return here without showing loading.
     */
    private void doRequestRecordPermission() {
        if (!(recordModel instanceof MatchModel)) {
            return;
        }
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
                        // onNext runs before onComplete, so the dialog appears while loading is
                        // still shown and the spinner is dismissed right after.
                        DialogManager.showHasChanceTip(VideoPreviewActivity.this, canRecordModel.getMessage(), canRecordModel.getButtonTxt(), new Runnable() {
                            @Override
                            public void run() {
                                if (canRecordModel.isCan()) {
                                    doAddRecordCount();
                                }
                            }
                        }).show();
                    }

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
     * Repeats the request with flag 1 and ignores the body; recording opens only on onComplete, so
     * an error leaves the user on this screen. The MatchModel cast is reached only through
     * doRequestRecordPermission, which already checked the type.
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
                        toRecordActivity(1);
                    }
                });
    }

    /**
     * Ensures the clip exists locally before opening a recording screen: a stored local path skips
     * the download. Otherwise the file goes to the path DownloadUtil derives from the URL, with
     * progress shown meanwhile.
     */
    private void toRecordActivity(final int recordType) {
        if (!TextUtils.isEmpty(recordModel.getLocalPath())) {
            toRecord(recordType);
            return;
        }
        showProgress("素材正在下载");
        final File downloadPath = DownloadUtil.getDownloadPath(recordModel.getUrl());
        if (downloadPath == null) {
            cancelProgress();
            showToast("获取文件路径失败");
            return;
        }
        Task.downloadFile(recordModel.getUrl(), new ProgressResponseBody.ProgressListener() {
            @Override
            public void onProgress(final int progress) {
                // OkHttp reports progress on its own threads, so each update is posted to the UI
                // thread before touching the dialog.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateProgress("素材正在下载", progress);
                    }
                });
            }
        }, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast("下载文件失败");
                        cancelProgress();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // An error status, an empty body or a failed copy counts as a failed download, so
                // the local path stays unset and the next tap downloads again.
                try (Response r = response) {
                    if (!r.isSuccessful() || r.body() == null) {
                        throw new IOException("HTTP " + r.code());
                    }
                    // Copies the body in 2048-byte chunks; try-with-resources closes both streams
                    // even when a read or write throws.
                    try (InputStream is = r.body().byteStream(); FileOutputStream fileOutputStream = new FileOutputStream(downloadPath)) {
                        byte[] buff = new byte[2048];
                        int len;
                        while (-1 != (len = is.read(buff))) {
                            fileOutputStream.write(buff, 0, len);
                        }
                        fileOutputStream.flush();
                    }
                    // A zero-length file counts as a failure, so no empty file is ever recorded as
                    // the local copy.
                    if (downloadPath.length() == 0) {
                        throw new IOException("empty body");
                    }
                } catch (IOException e) {
                    // All failures go through onFailure so the toast and the progress dismissal
                    // happen on the UI thread in one place.
                    onFailure(call, e);
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgress();
                        // The path is stored only after a full copy, so later taps skip the
                        // download; videoPath is not changed, so the running preview keeps its URL
                        // source.
                        recordModel.setLocalPath(downloadPath.getAbsolutePath());
                        toRecord(recordType);
                    }
                });
            }
        });
    }

    // recordType 1 records video, anything else records audio
    private void toRecord(int recordType) {
        Intent intent = null;
        if (recordType == 1) {
            intent = new Intent(this, RecordVideoActivity.class);
        } else {
            intent = new Intent(this, RecordAudioActivity.class);
        }
        // recodeMode is passed on under the same "video_MODE" key that initData read it from.
        intent.putExtra("record_model", recordModel);
        intent.putExtra("video_MODE", recodeMode);
        intent.putExtra("record_type", recordType);
        startActivity(intent);
    }

    /**
     * Extracts a thumbnail from the local file at the video's own width and height; if none can be
     * made the error is logged and the placeholder stays empty.
     */
    private void setVideoPlaceHolder(final MediaInfo mediaInfo) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = VideoEditor.createVideoThumbnail(recordModel.getLocalPath(), mediaInfo.getWidth(), mediaInfo.getHeight());
                if (bitmap == null) {
                    Log.e(TAG, "run: 获取预览图失败");
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Set on the UI thread because the bitmap was produced on the executor
                        // thread.
                        placeholder.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    /**
     * Installs the player listeners and prepares asynchronously from videoPath; it runs once per
     * surface availability, so the listeners are simply replaced each time.
     */
    private void startPrepare() {
        vplayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                Log.e(TAG, "onPrepared: width = " + mediaPlayer.getVideoWidth() + "  height = " + mediaPlayer.getVideoHeight());
                // The container height must be set before requestLayout below so the new size is
                // applied in one layout pass.
                resizeVideo(mediaPlayer);
                source_video.setVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
                source_video.requestLayout();
                videoPrepared = true;
                // Ends the loading that initData showed while the clip was being prepared.
                cancelLoading();
            }
        });
        vplayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                // Any info event, such as the first rendered frame, hides the placeholder;
                // returning false leaves the event unhandled.
                placeholder.setVisibility(View.GONE);
                return false;
            }
        });

        vplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                Toast.makeText(VideoPreviewActivity.this, "视频播放完成", Toast.LENGTH_SHORT).show();
                // Looping is off, so playback stops at the end and the play button is shown again
                // to restart.
                play_bt.setVisibility(View.VISIBLE);
            }
        });
        vplayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "onError: what = " + what + "  extra = " + extra);
                showToast("该素材不可用");
                cancelLoading();
                // An unplayable clip closes the screen. Returning false also makes MediaPlayer
                // call the completion listener.
                finish();
                return false;
            }
        });
        try {
            // reset returns the player to its idle state, which setDataSource requires when a
            // surface is recreated; it is not prepared again until onPrepared.
            videoPrepared = false;
            vplayer.reset();
            vplayer.setDataSource(videoPath);
            vplayer.setSurface(surface);
            vplayer.setLooping(false);
            vplayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Caps the container height at 250dp in pixels; on a density of 2 that is 500px, so a
     * 720px-tall video gets 500 and a 360px one keeps 360. The width is untouched.
     */
    private void resizeVideo(MediaPlayer vplayer) {

        videoContainer.getLayoutParams().height = Math.min(DensityUtil.dip2px(this, 250f), vplayer.getVideoHeight());
    }

    /**
     * Validates the extras in order (model, mode, then some playable address) and closes the
     * screen with a toast on the first failure.
     */
    @Override
    protected void initData() {
        showLoading();
        // Loading starts before validation, and onPrepared is what dismisses it on the normal
        // path.
        recordModel = (RecordModel) getIntent().getSerializableExtra(RECORD_MODEL);
        recodeMode = getIntent().getIntExtra("video_MODE", -1);
        if (recordModel == null) {
            showToast("数据为空");
            finish();
            return;
        }
        if (recodeMode == -1) {
            showToast("错误的录制场景");
            finish();
            return;
        }
        if (TextUtils.isEmpty(recordModel.getUrl()) && TextUtils.isEmpty(recordModel.getLocalPath())) {
            showToast("播放地址为空");
            finish();
            return;
        }
        video_title.setText(recordModel.getTitle());
        if (!TextUtils.isEmpty(recordModel.getLocalPath())) {
            MediaInfo mediaInfo = new MediaInfo(recordModel.getLocalPath());
            // A local file MediaInfo cannot parse is dropped: playback falls back to the URL and
            // the path is cleared so recording downloads a fresh copy.
            if (!mediaInfo.prepare()) {
                videoPath = recordModel.getUrl();
                recordModel.setLocalPath(null);
            } else {
                videoPath = recordModel.getLocalPath();
                setVideoPlaceHolder(mediaInfo);
            }
        } else {
            videoPath = recordModel.getUrl();
            // Without a local file no thumbnail can be extracted, so the model's image URL serves
            // as the placeholder.
            Glide.with(this)
                    .load(recordModel.getImgUrl())
                    .into(placeholder);
        }
        if (recodeMode == 0) {
            loadData();
            self_record.setVisibility(View.VISIBLE);
            matchTip.setVisibility(View.GONE);
            recordedList.setVisibility(View.VISIBLE);
            recordNum.setVisibility(View.VISIBLE);

            // Formats the recording count with the default locale's digits.
            recordNum.setText(String.format(Locale.getDefault(), "演绎次数：%d", recordModel.getRecrodingCount()));
        } else {
            self_record.setVisibility(View.GONE);
            matchTip.setVisibility(View.VISIBLE);
            recordedList.setVisibility(View.GONE);
            recordNum.setVisibility(View.GONE);
        }

        // Hides the tip area 20000 ms (20 s) after setup.
        startTimer();
    }

    /**
     * Kept so onStop can cancel the pending hide.
     */
    private Runnable timerRunnable;

    private void startTimer() {
        handler.postDelayed(timerRunnable = new Runnable() {
            @Override
            public void run() {
                tip_container.setVisibility(View.GONE);
            }
        }, 20000);
    }

    /**
     * Requests the next page of recordings for this clip and appends it; onComplete(false) is set
     * before each request, and onNext sets it to true once the server marks the page as the last.
     * Errors change nothing, so currentPage stays and the next load-more asks for the same page.
     */
    private void loadData() {
        recordedList.onComplete(false);
        Task.create(UploadService.class)
                .getRecordedList(UserManager.getInstance().getUserModel().getToken(), recordModel.getId(), currentPage, PAGE_SIZE)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<RecordedListModel>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {

                    }

                    @Override
                    public void onNext(RecordedListModel recordedListModel) {
                        // Advanced before appending, so it counts pages already received.
                        currentPage++;
                        data.addAll(recordedListModel.getContent());
                        adapter.notifyDataSetChanged();
                        if (recordedListModel.isLast()) {
                            recordedList.onComplete(true);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_video_preview;
    }

    @Override
    protected void onStop() {
        // Pausing on stop keeps audio from running in the background, and the play button is shown
        // so the user can resume.
        if (vplayer.isPlaying()) {
            vplayer.pause();
            play_bt.setVisibility(View.VISIBLE);
        }
        // Removes the pending tip-hiding runnable so it does not fire after the screen stops.
        handler.removeCallbacks(timerRunnable);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player after the base class teardown; the player must not be used after
        // this.
        vplayer.release();
    }
}
