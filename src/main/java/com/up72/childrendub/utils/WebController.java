/*
 * Sets up a WebView to show the app's web pages and connects them to native features. The
 * constructor applies the settings, installs a client that routes every navigation, and registers
 * a JavaScript object named "app". Page scripts send Base64-encoded JSON commands to its up72
 * method. Links to the host of Constants.baseHostUrl load in place and are pushed onto historyUrl,
 * which goBack pops. Links to other hosts open in an external viewer, and other schemes are parsed
 * as "action:{json}" strings. Commands open a share sheet, start recording through Callback,
 * request permissions, reply to a named JavaScript function held in callBack, or store a
 * third-party login, while upload results go out as EventBus events.
 */
package com.up72.childrendub.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.jiguang.share.qqmodel.QQ;
import cn.jiguang.share.wechat.Wechat;
import cn.jiguang.share.wechat.WechatMoments;
import cn.jiguang.share.weibo.SinaWeibo;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.up72.childrendub.Constants;
import com.up72.childrendub.R;
import com.up72.childrendub.UP72Application;
import com.up72.childrendub.event.ClickEvent;
import com.up72.childrendub.manager.UserManager;
import com.up72.childrendub.model.BaseParamModel;
import com.up72.childrendub.model.MatchModel;
import com.up72.childrendub.model.RecordModel;
import com.up72.childrendub.model.ShareModel;
import com.up72.childrendub.model.UpModel;
import com.up72.childrendub.model.UserModel;
import com.up72.childrendub.task.Task;
import com.up72.childrendub.ui.UploadService;
import com.up72.childrendub.ui.login.LoginContract;
import com.up72.library.picture.Picture;
import com.up72.library.utils.Log;
import com.up72.library.utils.SystemUtils;
import com.up72.library.utils.security.BASE64Decoder;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * webview设置器
 */

public class WebController {
    /**
     * Local asset page that onReceivedError loads in place of any page that fails.
     */
    private static final String NOT_NETWORK_URL = "file:///android_asset/web/index.html";

    private Context mContext;
    private WebView webView;
    private Callback mCallback;
    /**
     * Stack of visited same-host pages, pushed in shouldOverrideUrlLoading and popped in goBack.
     * An empty string marks a noHistory page, and no two markers are ever stacked on top of each
     * other.
     */
    private List<String> historyUrl = new ArrayList<>();
    /**
     * Kept in a field so the click listeners built in showShareDialog can dismiss it. Each call to
     * showShareDialog replaces it.
     */
    private Dialog shareDialog;
    //回调
    private String callBack = "";

    /**
     * Built by casting the context, so the constructor needs an Activity; any other Context fails
     * the cast.
     */
    private RxPermissions rxPermissions;

    private Log log = new Log(getClass());
    /**
     * One Gson instance shared by the upload observers and the JavaScript bridge.
     */
    private Gson gson = new Gson();

    /**
     * Takes a WebView, host callback and Activity context and configures the view once. Nothing is
     * applied when getSettings returns null.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public WebController(WebView webView, Callback callback, Context context) {
        this.webView = webView;
        mCallback = callback;
        mContext = context;
        rxPermissions = new RxPermissions((Activity)context);
        WebSettings settings = webView.getSettings();
        if (settings != null) {

                // From KitKat on, images load at once. On older versions image loading starts off
                // and onPageFinished turns it on, so text can render first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    settings.setLoadsImagesAutomatically(true);
                } else {
                    settings.setLoadsImagesAutomatically(false);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Lollipop and newer restrict http resources inside https pages by default;
                    // this setting lets them load.
                    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                }
                settings.setCacheMode(WebSettings.LOAD_DEFAULT);//正常模式
                settings.setDomStorageEnabled(true);//开启本地存储
                settings.setJavaScriptEnabled(true);//开启JavaScript（启用js功能）
                settings.setDefaultTextEncodingName("UTF-8");
                settings.setJavaScriptCanOpenWindowsAutomatically(true);
                webView.setWebViewClient(new MyWebViewClient());
                // Exposes the bridge to page scripts as window.app, so a page calls
                // app.up72(encodedJson).
                webView.addJavascriptInterface(new AndroidToJs(), "app");

        }
    }

    /**
     * Url 加载
     *
     * @param url 可传全路径或者相对路径
     */
    public void loadUrl(String url) {
        // A null or empty URL is ignored without turning on the loading indicator.
        if (webView != null && (url != null && url.length() > 0)) {
            if (mCallback != null) {
                mCallback.loading(true);
            }
            // The scheme is checked case-insensitively. A relative path is prefixed with the base
            // string exactly as given, with no slash added. For example, "user/info" becomes
            // Constants.baseHostUrl + "user/info".
            String tmp = url.toLowerCase();
            if (!tmp.startsWith("http://") && !tmp.startsWith("https://")) {
                url = Constants.baseHostUrl + url;
            }
            //通过请求头传递登录信息
            HashMap<String, String> headers = new HashMap<>();
            // These headers go only with this request. Later navigations in
            // shouldOverrideUrlLoading call view.loadUrl(url) without them.
            headers.put("appType", "1");
            if (UserManager.getInstance().isLogin()) {
                // The token header is added only for a logged-in user.
                headers.put("JEECMS-Auth-Token", UserManager.getInstance().getUserModel().getToken());
            }
            webView.loadUrl(url, headers);
        }
    }

    /**
     * 参数解析
     */
    private Map<String, String> parseParams(@NonNull String url) {
        int index = url.indexOf("?") + 1;
        if (index > 0 && index < url.length()) {
            url = url.substring(index);
        } else {
            return null;
        }
        String[] parStr = url.split("&");
        Map<String, String> params = new HashMap<>();
        String[] tempStr;
        for (String str : parStr) {
            tempStr = str.split("=");
            // Pairs that do not split into exactly two pieces, such as "k", "k=" or "k=a=b", are
            // dropped.
            if (tempStr.length == 2) {
                params.put(tempStr[0], tempStr[1]);
            }
        }
        return params;
    }

    /**
     * Handles non-http navigations of the form "action:{json}". The text before the first '{'
     * becomes the lower-cased action, so "Refresh:{}" gives "refresh:". Only that action does
     * something: it reloads the top history entry. A URL without '{' leaves the action empty and
     * does nothing.
     */
    private void parse(@NonNull String url) {
        try {
            // Decoding runs first so a percent-encoded brace such as %7B can be found by indexOf.
            url = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String action = "";
        int index = url.indexOf("{");
        if (index > -1 && index < url.length()) {
            action = url.substring(0, index).toLowerCase();
            // 校验参数格式
            try {
                // The parsed object is not kept. A malformed body is only printed and does not
                // stop the action below.
                new JSONObject(url.substring(index));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (action.equals("refresh:") && webView != null && historyUrl != null && historyUrl.size() > 0) {
            webView.loadUrl(historyUrl.get(historyUrl.size() - 1));
        }
    }

    /**
     * 返回上页并销毁当前页
     */
    public void goBack() {
        // Clears the WebView's own back stack, so going back depends only on historyUrl.
        if (webView != null) {
            webView.clearHistory();
        }
        // With two or more entries, the current one is popped and the new top is loaded, so [A, B]
        // becomes [A] and A loads. With one entry or none, onFinish lets the host close.
        // WebView.loadUrl here does not pass through shouldOverrideUrlLoading, so the page is not
        // pushed again.
        if (historyUrl != null && historyUrl.size() > 1) {
            historyUrl.remove(historyUrl.size() - 1);
            if (webView != null) {
                webView.loadUrl(historyUrl.get(historyUrl.size() - 1));
            }
        } else if (mCallback != null) {
            mCallback.onFinish();
        }
    }


    /**
     * 是否本站(Constants.baseHostUrl)的页面, 只有本站页面能调用 app 接口
     */
    private static boolean isOwnHost(String url) {
        Uri own = Uri.parse(Constants.baseHostUrl), page = Uri.parse(url);
        return own.getHost() != null && own.getHost().equalsIgnoreCase(page.getHost()) && own.getPort() == page.getPort();
    }

    /**
     * Builds a bottom-anchored share sheet. Each platform button calls ThirdLoginShareUtil.share
     * with that platform's name and 3, then dismisses the sheet.
     */
    private void showShareDialog(ShareModel shareModel) {
        shareDialog = new Dialog(mContext, R.style.ShareDialog);
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_share, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.findViewById(R.id.qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThirdLoginShareUtil.share(shareModel, QQ.Name, 3);
                shareDialog.dismiss();
            }
        });
        view.findViewById(R.id.sina).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThirdLoginShareUtil.share(shareModel, SinaWeibo.Name, 3);
                shareDialog.dismiss();
            }
        });
        view.findViewById(R.id.wechat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThirdLoginShareUtil.share(shareModel, Wechat.Name, 3);
                shareDialog.dismiss();
            }
        });
        view.findViewById(R.id.wechatfriend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThirdLoginShareUtil.share(shareModel, WechatMoments.Name, 3);
                shareDialog.dismiss();
            }
        });
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDialog.dismiss();
            }
        });
        final View topic = view.findViewById(R.id.topic);
        // The topic button is visible only when getHtShow() is 1. Its listener is attached either
        // way.
        if (shareModel.getHtShow() == 1) {
            // 显示参与话题按钮
            topic.setVisibility(View.VISIBLE);
        } else {
            topic.setVisibility(View.GONE);
        }
        topic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // htInterface was filled in up72 from the command's top-level "interface" field.
                // If it is empty, a toast is shown and the sheet stays open.
                String url = shareModel.getHtInterface();
                if (TextUtils.isEmpty(url)) {
                    showToast("非法的分享地址");
                    return;
                }
                // Calls the topic URL. On success it shows a toast, closes the sheet and shares by
                // the model's share type. On error it shows the code and closes the sheet without
                // sharing.
                Task.rawGet(url, new Task.OnRequestCallback() {
                    @Override
                    public void onSuccess() {
                        showToast("分享成功");
                        shareDialog.dismiss();
                        ThirdLoginShareUtil.share(shareModel.getShareType());
                    }

                    @Override
                    public void onError(int code) {
                        showToast("分享失败:" + code);
                        shareDialog.dismiss();
                    }
                });
            }
        });
        // The window is pinned to the bottom at full width with a transparent background.
        // setLayout runs again after setContentView so the sheet keeps full width and wrapped
        // height.
        WindowManager.LayoutParams lp = shareDialog.getWindow().getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;//设置高度
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;//设置宽度
        shareDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        shareDialog.getWindow().setAttributes(lp);
        shareDialog.setContentView(view);
        shareDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        shareDialog.show();
    }


    /**
     * 上传图片
     *
     * @param imgFile 需要上传的图片
     */
    public void upLoadImg(File imgFile) {
        // Needs a non-null mCallback and a logged-in user, since both are used without checks. The
        // file goes up as a multipart form with the user's token, and the result is posted as an
        // UP_FILE ClickEvent holding the UpModel as JSON.
        mCallback.loading(true);
        android.util.Log.d("file---", imgFile.getAbsolutePath());
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        String fileName = null;
        try {
            // URLEncoder turns "my pic.jpg" into "my+pic.jpg" for the fileName field. The file
            // part itself keeps the raw name.
            fileName = URLEncoder.encode(imgFile.getName(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        builder.addFormDataPart("fileName", fileName);
        RequestBody fileBody = RequestBody.create(MediaType.parse("application/otcet-stream"), imgFile);
        builder.addFormDataPart("uploadFile", imgFile.getName(), fileBody);
        builder.addFormDataPart("typeStr", "Image");
        builder.addFormDataPart("addToRes", "true");
        builder.addFormDataPart("Redirect-Header", "false");
        builder.addFormDataPart("Content-Type", "application/json");
        MultipartBody requestBody = builder.build();
        // The request runs on the io scheduler and its results arrive on the Android main thread,
        // so toasts and loading(false) run there.
        Task.create(UploadService.class).upImage(UserManager.getInstance().getUserModel().getToken(), requestBody)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<UpModel>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(UpModel upModel) {
                        EventBus.getDefault().post(new ClickEvent(ClickEvent.Type.UP_FILE, gson.toJson(upModel), ""));
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        showToast(e.getMessage());
                        // loading(false) runs from onError or onComplete, so the indicator clears
                        // whether the upload succeeds or fails.
                        mCallback.loading(false);
                    }

                    @Override
                    public void onComplete() {
                        mCallback.loading(false);
                    }
                });
    }

    /**
     * 上传媒体
     *
     * @param file 需要上传的音频和视频
     */
    public void uploadAudioVideo(File file) {
        // Follows the same flow as upLoadImg but sends typeStr "Media", empty mark and spaceId
        // fields, and no redirect or content-type fields, to the upVideo endpoint. Results arrive
        // as the same UP_FILE event.
        mCallback.loading(true);
        android.util.Log.d("file---", file.getAbsolutePath());
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        String fileName = null;
        try {
            fileName = URLEncoder.encode(file.getName(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        builder.addFormDataPart("fileName", fileName);
        RequestBody fileBody = RequestBody.create(MediaType.parse("application/otcet-stream"), file);
        builder.addFormDataPart("uploadFile", file.getName(), fileBody);
        builder.addFormDataPart("typeStr", "Media");
        builder.addFormDataPart("mark", "");
        builder.addFormDataPart("spaceId", "");
        builder.addFormDataPart("addToRes", "true");
        MultipartBody requestBody = builder.build();
        Task.create(UploadService.class).upVideo(UserManager.getInstance().getUserModel().getToken(), requestBody)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<UpModel>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(UpModel upModel) {
                        EventBus.getDefault().post(new ClickEvent(ClickEvent.Type.UP_FILE, gson.toJson(upModel), ""));
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        showToast(e.getMessage());
                        mCallback.loading(false);
                    }

                    @Override
                    public void onComplete() {
                        mCallback.loading(false);
                    }
                });
    }

    /**
     * Returns null for null input or for any decoding failure. up72 then fails to parse the JSON
     * and drops the command.
     */
    private String getFromBASE64(String s) {
        if (s == null) {
            return null;
        }
        BASE64Decoder decoder = new BASE64Decoder();
        try {
            byte[] b = decoder.decodeBuffer(s);
            return new String(b, Charset.forName("UTF-8").displayName());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * webview的回调
     */
    public interface Callback {
        //加载状态
        void loading(boolean loading);

        //完成
        void onFinish();

        //录制
        void toRecordAct(RecordModel params, int type);
    }

    /**
     * Intercepts every navigation, returning true each time, and decides itself what to load.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            log.e(url);
            String tmp = url.toLowerCase();
            // Any URL containing "login" anywhere, matched case-sensitively against the original
            // text, logs the user out and is not loaded.
            if (url.contains("login")) {
                UserManager.getInstance().logout();
            } else if (tmp.startsWith("http://") || tmp.startsWith("https://")) {
                // Pages on other hosts are handed to an Intent.ACTION_VIEW activity and never
                // enter historyUrl.
                if (!isOwnHost(url)) {
                    // 站外页面不在带 app 接口的 WebView 里打开, 交给浏览器
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                Map<String, String> params = parseParams(url);
                // noHistory=true pushes an empty marker unless one is already on top. For example,
                // [A], then noHistory B gives [A, ""], then noHistory C still gives [A, ""], then
                // D gives [A, D]. goBack from D then loads A, skipping B and C.
                if (params != null && params.containsKey("noHistory") && params.get("noHistory").equals("true")) {
                    if (historyUrl.size() <= 0 || !historyUrl.get(historyUrl.size() - 1).equals("")) {
                        historyUrl.add("");
                    }
                } else {
                    // A normal page replaces a marker on top before being pushed, so the marker
                    // never stays under a real entry.
                    if (historyUrl.size() > 0 && historyUrl.get(historyUrl.size() - 1).equals("")) {
                        historyUrl.remove(historyUrl.size() - 1);
                    }
                    historyUrl.add(url);
                }
                // Loaded without the appType or token headers that loadUrl adds.
                view.loadUrl(url);
            } else {
                // Any other scheme, such as "refresh:{...}", is handled by parse and is never
                // loaded.
                parse(url);
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Hides the loading indicator and, on devices where images started off, turns image
            // loading on for the rest of the view's life.
            super.onPageFinished(view, url);
            if (mCallback != null) {
                mCallback.loading(false);
            }
            if (!webView.getSettings().getLoadsImagesAutomatically()) {
                webView.getSettings().setLoadsImagesAutomatically(true);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // historyUrl is left unchanged, so goBack still returns to the previous entry.
            view.loadUrl(NOT_NETWORK_URL);
        }
    }

    public class AndroidToJs {
        @JavascriptInterface
        public void up72(String jsonStr) {
            // Expects Base64 of a JSON object with "type", an optional "callback" and "params".
            // Input that fails to decode or parse is dropped without any reply.
            android.util.Log.d("jsonStr----", jsonStr);
            jsonStr = getFromBASE64(jsonStr);
            JSONObject obj = null;
            try {
                obj = new JSONObject(jsonStr);
            } catch (JSONException e) {
            }
            if (obj == null) {
                return;
            }
            String type = "";
            // A missing or JSON-null type becomes "", which matches no case.
            if (!obj.isNull("type")) {
                type = obj.optString("type", "");
            }
            // callBack is reset on every command, so a command without "callback" clears the name
            // left by the previous one.
            callBack = "";
            if (!obj.isNull("callback")) {
                callBack = obj.optString("callback");
            }
            // The whole command is captured for the thirdLogin runnable, which reads its "params"
            // later.
            final JSONObject finalJsonParams = obj;
            String url = "";
            switch (type) {
                case "share":
                    // The top-level "interface" field is copied into the ShareModel, where the
                    // topic button in showShareDialog reads it.
                    url = obj.optString("interface", "");
                    BaseParamModel<ShareModel> shareBaseParamModel = gson.fromJson(jsonStr, new TypeToken<BaseParamModel<ShareModel>>() {
                    }.getType());
                    final ShareModel shareModel = shareBaseParamModel.getParams();
                    shareModel.setHtInterface(url);
                    UP72Application.application.post(new Runnable() {
                        @Override
                        public void run() {
                            showShareDialog(shareModel);
                        }
                    });
                    break;
                case "backToMain":
                    callBack = "";
                    mCallback.onFinish();
                    break;
                // logOut and login behave the same: clear the session, then ask the host to
                // finish.
                case "logOut":
                    UserManager.getInstance().logout();
                    mCallback.onFinish();
                    break;
                case "login":
                    UserManager.getInstance().logout();
                    mCallback.onFinish();
                    break;
                // Accepted but does nothing.
                case "versionUpdate":
                    break;
                case "uploadMedia":
                    // RxPermissions emits a single Boolean that is true only when all three
                    // permissions are granted. Only then is a RECORD_VIDEO event posted.
                    rxPermissions.request(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                            .subscribe(new Consumer<Boolean>() {
                                @Override
                                public void accept(Boolean aBoolean) {
                                    if (aBoolean) {
                                        EventBus.getDefault().post(new ClickEvent(ClickEvent.Type.RECORD_VIDEO, null, ""));
                                    } else {
                                        showToast("您拒绝了权限存储和读取权限");
                                    }
                                }
                            });
                    break;
                case "uploadImage":
                    rxPermissions.request(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .subscribe(new Consumer<Boolean>() {
                                @Override
                                public void accept(Boolean aBoolean) {
                                    if (aBoolean) {
                                        // Opens the cropping picker with request code 0.
                                        Picture.of(mContext).crop().start(0);
                                    } else {
                                        // Oups permission denied
                                        showToast("您拒绝了权限");
                                    }
                                }
                            });
                    break;
                case "voiceRecording":
                    final BaseParamModel<RecordModel> baseParamModel = new Gson().fromJson(jsonStr, new TypeToken<BaseParamModel<RecordModel>>() {
                    }.getType());
                    // The model's own callback replaces the field value and is copied into the
                    // RecordModel handed to the host as type 0.
                    callBack = baseParamModel.getCallback();
                    UP72Application.application.post(new Runnable() {
                        @Override
                        public void run() {
                            RecordModel recordModel = baseParamModel.getParams();
                            recordModel.setCallback(callBack);
                            mCallback.toRecordAct(recordModel, 0);
                        }
                    });
                    break;
                // The three match stages share one path. The type string becomes the MatchModel's
                // stage, and the host receives it as type 1.
                case "preliminaries":
                case "finals_1":
                case "finals_2":
                    BaseParamModel<MatchModel> paramModel = new Gson().fromJson(jsonStr, new TypeToken<BaseParamModel<MatchModel>>() {
                    }.getType());
                    callBack = paramModel.getCallback();
                    final String stage = type;
                    UP72Application.application.post(new Runnable() {
                        @Override
                        public void run() {
                            MatchModel matchModel = paramModel.getParams();
                            matchModel.setCallback(callBack);
                            matchModel.setStage(stage);
                            mCallback.toRecordAct(matchModel, 1);
                        }
                    });
                    break;
                case "getViewVersion":
                    // Replies by calling the page function named in callBack. For example, a
                    // callback of "cb" loads
                    // javascript:cb('{"code":200,"message":"操作成功","data":"v"+version}'), with the
                    // JSON passed as one single-quoted string.
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("code", 200);
                    map.put("message", "操作成功");
                    map.put("data", "v" + SystemUtils.getVersionName(mContext));
                    final String json = gson.toJson(map);
                    UP72Application.application.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:" + callBack + "('" + json + "')");
                        }
                    });
                    break;
                case "thirdLogin":
                    // 第三方登陆后 保存userModel
                    UP72Application.application.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // params.data holds the user as a JSON string, which is saved
                                // through UserManager. onLoginSuccess runs when the context
                                // implements LoginContract.View, even if reading the JSON failed.
                                JSONObject params = finalJsonParams.getJSONObject("params");
                                String data = params.getString("data");
                                UserModel userModel = gson.fromJson(data, UserModel.class);
                                UserManager.getInstance().save(userModel);
                                if (mContext instanceof LoginContract.View) {
                                    ((LoginContract.View) mContext).onLoginSuccess();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (mContext instanceof LoginContract.View) {
                                    ((LoginContract.View) mContext).onLoginSuccess();
                                }
                            }
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Shows a short toast through mContext. The upload observers call it on the main thread.
     */
    private void showToast(String msg) {
        Toast toast = Toast.makeText(mContext, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Returns the page function name from the last command that set one, or "" after a command
     * without one.
     */
    public String getCallBack() {
        return callBack;
    }

    /**
     * Lets the host replace the stored page function name, for example after a record screen
     * returns.
     */
    public void setCallBack(String callBack) {
        this.callBack = callBack;
    }
}
