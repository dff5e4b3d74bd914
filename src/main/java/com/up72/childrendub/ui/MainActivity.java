/*
 * Hosts the app's web UI in a WebView driven by WebController and carries out native work the page
 * asks for. On start it loads the base host URL, tries a silent login with the stored phone and
 * password, and checks the server for a newer app version, which brings up an update dialog. Event
 * callbacks reload the page on login changes, hand upload results back to the page's JavaScript
 * callback, or open the gallery to pick a video. The picked video is compressed into Downloads and
 * uploaded through the controller. Recording first needs five permissions, and back presses walk
 * web history before a double-press exit.
 */
package com.up72.childrendub.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.iceteck.silicompressorr.VideoCompress;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.up72.childrendub.Constants;
import com.up72.childrendub.R;
import com.up72.childrendub.base.BaseActivity;
import com.up72.childrendub.event.ClickEvent;
import com.up72.childrendub.event.LoginEvent;
import com.up72.childrendub.event.RedirectEvent;
import com.up72.childrendub.manager.RouteManager;
import com.up72.childrendub.manager.UserManager;
import com.up72.childrendub.model.RecordModel;
import com.up72.childrendub.model.UserModel;
import com.up72.childrendub.model.VersionModel;
import com.up72.childrendub.task.Task;
import com.up72.childrendub.ui.login.LoginContract;
import com.up72.childrendub.ui.login.LoginPresenter;
import com.up72.childrendub.ui.login.LoginService;
import com.up72.childrendub.utils.DownloadUtil;
import com.up72.childrendub.utils.WebController;
import com.up72.library.picture.Picture;
import com.up72.library.utils.SystemUtils;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends BaseActivity implements WebController.Callback
        , EasyPermissions.PermissionCallbacks, LoginContract.View {

    public static final int RECORD_SYSTEM_VIDEO = 1123;
    private WebController controller;
    private static final String TAG = "MainActivity";

    private WebView webView;
    /**
     * Time of the last back press that showed the exit toast; it starts at zero, so the first
     * press always toasts.
     */
    private long lastChickTime;
    private LoginPresenter loginPresenter;

    /**
     * Public Downloads directory, resolved once when the activity is constructed; compressed
     * videos are written here.
     */
    private String outputDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    /**
     * Request code handed to EasyPermissions when the recording permissions are requested.
     */
    public static final int CODE_REQUEST_PERMISSION = 10000;
    boolean hasPermission = false;

    /**
     * toRecordAct checks for and requests this same array, so all five must be granted before the
     * preview opens.
     */
    private String[] requestPermissions = {
            Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,};

    @Override
    protected void initView() {
        webView = findViewById(R.id.webView);
        controller = new WebController(webView, this, this);
    }

    @Override
    protected int getContentView() {
        return R.layout.main_act;
    }

    @Override
    protected void initData() {
        loginPresenter = new LoginPresenter(this);
        // The null check keeps the first page load from failing if initView did not create the
        // controller.
        if (controller != null)
            controller.loadUrl(Constants.baseHostUrl);

        UserModel model = UserManager.getInstance().getUserModel();
        // A silent login runs only when a stored user has both a non-empty phone and a non-empty
        // password.
        if (model != null && !TextUtils.isEmpty(model.getTelephone()) && !TextUtils.isEmpty(model.getPwd())) {
            autoLogin();
        }
        // The update check runs whether or not a login was attempted.
        checkUpdate();
    }

    /**
     * Posts the stored phone and password as a JSON body to the login service on the IO scheduler
     * and handles the reply on the main thread. The returned user replaces the stored one. Errors
     * are swallowed, so a failed silent login leaves the page loaded by initData as it is.
     */
    private void autoLogin() {
        UserModel model = UserManager.getInstance().getUserModel();
        // The server receives the keys telephone and psw; the password is sent as it was stored.
        Map map = new HashMap<>();
        map.put("telephone", model.getTelephone());
        map.put("psw", model.getPwd());
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new Gson().toJson(map));
        Task.create(LoginService.class)
                .loginByPwd(requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<UserModel>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(UserModel model) {
                        UserManager.getInstance().save(model);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {
                        // The reload is tied to completion rather than to onNext, so it also runs
                        // if the call completes without emitting a user.
                        onLoginSuccess();
                    }
                });
    }

    /**
     * to check update
     */
    @SuppressLint("CheckResult")
    private void checkUpdate() {
        // Sends the platform name and the installed version code; the result is handled on the
        // main thread.
        Task.create(UploadService.class)
                .isUpdate("android", SystemUtils.getVersionCode(this))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<VersionModel>() {
                    @Override
                    public void accept(VersionModel model) throws Exception {
                        // A null model or a versionNo of -1 means no update. Otherwise the dialog
                        // appears only when the server number is higher, e.g. server 12 against
                        // installed 11, and isMustUpdate 1 makes it forced.
                        if (model == null || model.getVersionNo() == -1) {
                            return;
                        }
                        if (model.getVersionNo() > SystemUtils.getVersionCode(MainActivity.this)) {
                            showUpdateDialog(model, model.getIsMustUpdate() == 1);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                    }
                });
    }

    /**
     * Built on the first show and reused afterwards; later calls only show it again, so the model
     * and force flag from the first call stay bound to its buttons.
     */
    private Dialog updateDialog;

    private void showUpdateDialog(final VersionModel versionModel, boolean force) {
        //提示框
        if (updateDialog == null) {
            updateDialog = new Dialog(this, R.style.ShareDialog);
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_update, null);

            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            final View closeView = view.findViewById(R.id.close);
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only reachable when not forced, since the close view is hidden in forced
                    // mode.
                    updateDialog.dismiss();
                }
            });
            view.findViewById(R.id.imlUpdate).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // An empty app URL just closes the dialog, even when forced. Otherwise the
                    // link is opened by whatever app handles ACTION_VIEW, and the dialog stays up.
                    if (TextUtils.isEmpty(versionModel.getAppUrl())) {
                        updateDialog.dismiss();
                        return;
                    }

                    Uri uri = Uri.parse(versionModel.getAppUrl());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });


            // In forced mode the close view is hidden and cancelling is disabled below, which
            // leaves the update button as the only control.
            closeView.setVisibility(force ? View.GONE : View.VISIBLE);
            TextView desView = (TextView) view.findViewById(R.id.des);
            if (TextUtils.isEmpty(versionModel.getUpdateMemo())) {
                desView.setVisibility(View.GONE);
            } else {
                // The update memo is rendered as HTML; an empty memo hides the description view
                // instead.
                desView.setText(Html.fromHtml(versionModel.getUpdateMemo()));
                desView.setVisibility(View.VISIBLE);
            }
            // The window is pinned to the top, full width and wrap height, with a transparent
            // background; the size is applied again after the content view is set.
            WindowManager.LayoutParams lp = updateDialog.getWindow().getAttributes();
            lp.gravity = Gravity.TOP;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            updateDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            updateDialog.getWindow().setAttributes(lp);
            updateDialog.setContentView(view);
            // Back presses and taps outside cannot dismiss it; only the close view or an update
            // with an empty URL does.
            updateDialog.setCanceledOnTouchOutside(false);
            updateDialog.setCancelable(false);
            updateDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        }
        updateDialog.show();
    }

    /**
     * Both branches clear the WebView history and reload the base URL; on logout the login screen
     * is opened first.
     */
    @Override
    public void onLoginEvent(LoginEvent event) {
        if (event.isLogin) {
            webView.clearHistory();
            controller.loadUrl(Constants.baseHostUrl);
        } else {
            RouteManager.getInstance().toLogin(this);
            webView.clearHistory();
            controller.loadUrl(Constants.baseHostUrl);
        }
        super.onLoginEvent(event);
    }

    /**
     * 上传文件后回调网页，或打开视频选择
     *
     * @param event
     */
    @Override
    public void onClickEvent(ClickEvent event) {
        // UP_FILE calls the JavaScript function name the controller stored, with the data as one
        // single-quoted argument. For example, callback onUp and data a.jpg give
        // javascript:onUp('a.jpg'). The name is then cleared so a later result does not go to the
        // same callback.
        if (event.type == ClickEvent.Type.UP_FILE) {
            webView.loadUrl("javascript:" + controller.getCallBack() + "('" + event.data + "')");
            Log.d("javascript", "javascript:" + controller.getCallBack() + "('" + event.data + "')");
            controller.setCallBack("");

        } else if (event.type == ClickEvent.Type.RECORD_VIDEO) {

            // The picker's result comes back through the CHOOSE_REQUEST branch of
            // onActivityResult.
            reconverIntent();
        }

        super.onClickEvent(event);
    }

    /**
     * Loads the redirect URL in this WebView, then starts this same activity class again; whether
     * that reuses the instance depends on its launch mode.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClickEvent(RedirectEvent event) {
        Log.e(TAG, "onClickEvent: " + event.getUrl());
        controller.loadUrl(event.getUrl());
        startActivity(new Intent(this, this.getClass()));

    }

    @Override
    public void onUserError(@NonNull String errorMsg) {
        showToast(errorMsg);
    }

    @Override
    public void onPasswordError(@NonNull String errorMsg) {
        showToast(errorMsg);
    }

    @Override
    public void loading(boolean show) {
        // Showing the loader also schedules its removal 1100 ms later, so it hides after that time
        // even if loading(false) never arrives.
        if (show) {
            showLoading();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    cancelLoading();
                }
            }, 1100);

        } else {
            cancelLoading();
        }
    }

    @Override
    public void onLoginSuccess() {
        controller.loadUrl(Constants.baseHostUrl);
    }

    @Override
    public void onLoginFailure(@NonNull String errorMsg) {
        showToast(errorMsg);
    }

    @Override
    public void onBackPressed() {
        // Web history is used up first. With none left, a press toasts and starts a 1500 ms
        // window: a second press 800 ms later exits, while one 2000 ms later toasts again and
        // restarts the window.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            if (System.currentTimeMillis() - lastChickTime > 1500) {
                showToast("再次将退出应用");
                lastChickTime = System.currentTimeMillis();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * 跳转到预览界面
     *
     * @param model 一些视频信息，配音歌词等
     * @param mode
     */
    @Override
    public void toRecordAct(RecordModel model, int mode) {
        // If any permission is missing it requests them all and returns. The preview does not open
        // after a grant, because onPermissionsGranted is empty, so the page has to call again.
        if (!EasyPermissions.hasPermissions(this, requestPermissions)) {
            EasyPermissions.requestPermissions(this, "需要这些权限才能够配音", CODE_REQUEST_PERMISSION, requestPermissions);
            return;
        }
        // A non-empty downloaded copy of the video sets localPath to that file; otherwise
        // localPath keeps whatever value the model already had.
        File file = DownloadUtil.getDownloadPath(model.getUrl());
        if (file != null && file.exists() && file.length() > 0) {
            model.setLocalPath(file.getAbsolutePath());
        }
        Log.e(TAG, "toRecordAct: model  = " + model);
        Intent intent = new Intent(MainActivity.this, VideoPreviewActivity.class);
        intent.putExtra("record_model", model);
        intent.putExtra("video_MODE", mode);
        startActivity(intent);
    }

    /**
     * 处理图片及视频选择结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are dropped before either branch runs.
        if (resultCode != RESULT_OK) return;
        switch (requestCode) {
            //处理图片
            case Picture.REQUEST_CODE:
                // An image result is uploaded only when a non-empty path comes back.
                String path = Picture.getImagePath(requestCode, resultCode, data);
                if (path != null && path.length() > 0) {
                    controller.upLoadImg(new File(path));
                }
                break;
            case PictureConfig.CHOOSE_REQUEST:
                try {
                    List<LocalMedia> result = PictureSelector.obtainMultipleResult(data);
                    // An empty selection shows a toast and stops; only the first item is used,
                    // because the picker is in single mode.
                    if (result.size() == 0) {
                        showToast("视频有误，请重新选择");
                        return;
                    }
                    String url = result.get(0).getPath();
                    Log.d("url---", url);
                    // The output name is a second-precision timestamp in the pattern
                    // yyyyMMdd_HHmmss, formatted with the device locale from getLocale.
                    final String destPath = outputDir + File.separator + "VID_"
                            + new SimpleDateFormat("yyyyMMdd_HHmmss", getLocale())
                            .format(new Date()) + ".mp4";
                    // Compression runs asynchronously. The loader is shown on start, the
                    // compressed file is handed to the controller for upload on success, and the
                    // loader is hidden on failure. Progress is ignored.
                    VideoCompress.compressVideoLow(url, destPath, new VideoCompress.CompressListener() {
                        @Override
                        public void onStart() {
                            showLoading();
                        }

                        @Override
                        public void onSuccess() {
                            Log.d("压缩后大小---", getFileSize(destPath));
                            controller.uploadAudioVideo(new File(destPath));
                        }

                        @Override
                        public void onFail() {
                            cancelLoading();
                        }

                        @Override
                        public void onProgress(float percent) {
                        }
                    });
                } catch (Exception e) {
                    // Failures while reading the selection or starting compression are only
                    // printed.
                    e.printStackTrace();
                }

                break;
        }

    }

    /**
     * 获取压缩后大小
     *
     * @param url
     * @return
     */
    private String getFileSize(String url) {
        // Gives the size in megabytes as a float, e.g. 3,145,728 bytes gives 3.0MB; a missing file
        // reports 0 MB.
        File file = new File(url);
        if (!file.exists()) {
            return "0 MB";
        } else
            return (float) file.length() / 1024 / 1024 + "MB";
    }

    /**
     * 打开相册选择视频
     */
    public void reconverIntent() {
        // Opens a single-video gallery picker without a camera button; the CHOOSE_REQUEST branch
        // of onActivityResult handles the pick.
        PictureSelector.create(MainActivity.this)
                .openGallery(PictureMimeType.ofVideo())
                .imageSpanCount(4)// 每行显示个数
                .selectionMode(PictureConfig.SINGLE)// 多选 or 单选
                .previewVideo(true)// 是否可预览视频
                .enablePreviewAudio(true) // 是否可播放音频
                .isCamera(false)// 是否显示拍照按钮
                .openClickSound(false)// 是否开启点击声音
                .videoQuality(1)// 视频录制质量 0 or 1
                .videoMaxSecond(600)// 显示多少秒以内的视频or音频
                .videoMinSecond(1)// 显示至少多少秒的视频or音频
                .recordVideoSecond(60)//视频秒数录制
                .forResult(PictureConfig.CHOOSE_REQUEST);//结果回调onActivityResult code

    }

    /**
     * Builds a timestamped .mp4 path in a MyCameraApp folder under public DCIM and creates the
     * folder if needed; the file itself is not created. Without mounted external storage it shows
     * a toast and returns null.
     */
    private File getOutputMediaFile() {
        // Check that the SDCard is mounted before doing this.

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(MainActivity.this, "请检查SDCard！", Toast.LENGTH_SHORT).show();//检查SD卡是否存在
            return null;
        }
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "MyCameraApp");
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }
        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                "VID_" + timeStamp + ".mp4");
        return mediaFile;
    }

    /**
     * Before Android N the configuration holds a single locale field.
     */
    public static Locale getSystemLocaleLegacy(Configuration config) {
        return config.locale;
    }

    /**
     * From Android N on, the configuration holds a locale list whose first entry is the primary
     * one.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static Locale getSystemLocale(Configuration config) {
        return config.getLocales().get(0);
    }

    // 语言
    private Locale getLocale() {
        Locale locale;
        Configuration config = getResources().getConfiguration();
        // The choice follows the runtime SDK level, so getLocales is called only on API 24 and
        // above, where it exists.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            locale = getSystemLocale(config);
        } else {
            locale = getSystemLocaleLegacy(config);
        }
        return locale;
    }

    private void setTime(Long msecond, String format) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date date = new Date(msecond);

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the results to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Any denial shows a toast, and the recording request that asked for the permissions is
        // dropped.
        showToast("获取权限失败");
    }

    @Override
    public void onFinish() {

    }
}
