/*
 * Runs the login screen: account/password login, phone number plus SMS code login, and third-party
 * login through JShare for the QQ, Weibo and WeChat platforms. initView binds the views,
 * initListener routes every tap to the single onClick switch, and initData creates the presenter
 * and starts two server requests: one decides which third-party buttons to show, the other loads
 * the phone area codes. Password login goes through the presenter, which reports back through the
 * LoginContract.View methods. Code login and third-party login call LoginService directly and
 * store the returned user in UserManager. Each success path closes the activity.
 */
package com.up72.childrendub.ui.login;

import android.Manifest;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jiguang.share.android.api.AuthListener;
import cn.jiguang.share.android.api.JShareInterface;
import cn.jiguang.share.android.api.Platform;
import cn.jiguang.share.android.model.AccessTokenInfo;
import cn.jiguang.share.android.model.BaseResponseInfo;
import cn.jiguang.share.android.model.UserInfo;
import cn.jiguang.share.android.utils.Logger;
import cn.jiguang.share.qqmodel.QQ;
import cn.jiguang.share.wechat.Wechat;
import cn.jiguang.share.weibo.SinaWeibo;
import cn.jiguang.verifysdk.api.JVerificationInterface;

import com.google.gson.Gson;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.up72.childrendub.Constants;
import com.up72.childrendub.R;
import com.up72.childrendub.base.BaseActivity;
import com.up72.childrendub.manager.RouteManager;
import com.up72.childrendub.manager.UserManager;
import com.up72.childrendub.model.DataModel;
import com.up72.childrendub.model.ThirdLoginModel;
import com.up72.childrendub.model.UserModel;
import com.up72.childrendub.task.Task;
import com.up72.childrendub.utils.StatusBarUtil;
import com.up72.library.widget.CountdownTextView;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * 登录界面
 */

public class LoginActivity extends BaseActivity implements View.OnClickListener, LoginContract.View {
    private static final String TAG = "LoginActivity";
    private TextView tv_login_accout;
    private TextView tv_login_phone;
    private TextView tv_forgetPassword;
    private TextView tv_register, tvRegister;
    private TextView protocol;

    private RelativeLayout reRegister;
    private LinearLayout linYk;

    private ImageView logo;
    private LinearLayout lin_login_account;
    private LinearLayout lin_login_phone;
    private LinearLayout lin_login_bg;
    private LinearLayout quickLogin;

    private CountdownTextView ctvCode;
    private ImageView ivBack, qqlogin, sinalogin, wechatlogin;
    private EditText et_login_account;
    private EditText login_password;
    private EditText et_login_phone;
    private EditText et_Verification_code;
    private TextView tvLogin, tv_login_register, tv_login_visitor, btnLoginPhone, area_code;
    /**
     * Created in initData with this activity as its view, then used by the tvLogin click.
     */
    private LoginContract.Presenter presenter;
    /**
     * Area codes from the server, shown as labels in the picker dialog. The list stays empty until
     * the phoneAreaNumber request succeeds, and while it is empty the area code button does
     * nothing.
     */
    private List<String> areaNumber = new ArrayList<>();
    /**
     * Built on the first open and reused afterwards, so its picker keeps the range and labels the
     * list had at that moment.
     */
    Dialog chooseAreaCodeDialog;

    @Override
    protected int getContentView() {
        return R.layout.login_act;
    }

    @Override
    protected void initView() {
        StatusBarUtil.setColor(this, 0xFFD033);
        tv_login_accout = (TextView) findViewById(R.id.tv_login_accout);
        tv_login_phone = (TextView) findViewById(R.id.tv_login_phone);
        protocol = (TextView) findViewById(R.id.protocol);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        qqlogin = (ImageView) findViewById(R.id.qqlogin);
        sinalogin = (ImageView) findViewById(R.id.sinalogin);
        tv_forgetPassword = (TextView) findViewById(R.id.tv_forgetPassword);
        tvRegister = (TextView) findViewById(R.id.tvRegister);
        reRegister = (RelativeLayout) findViewById(R.id.reRegister);
        linYk = (LinearLayout) findViewById(R.id.linYk);

        et_login_account = (EditText) findViewById(R.id.et_login_account);
        login_password = (EditText) findViewById(R.id.login_password);

        et_login_phone = (EditText) findViewById(R.id.et_login_phone);
        et_Verification_code = (EditText) findViewById(R.id.et_Verification_code);

        tvLogin = (TextView) findViewById(R.id.tvLogin);
        btnLoginPhone = (TextView) findViewById(R.id.btnLoginPhone);
        lin_login_bg = (LinearLayout) findViewById(R.id.lin_login_bg);
        lin_login_account = (LinearLayout) findViewById(R.id.lin_login_account);
        lin_login_phone = (LinearLayout) findViewById(R.id.lin_login_phone);
        tv_register = (TextView) findViewById(R.id.tv_register);
        tv_register.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);//下划线
        tv_register.getPaint().setAntiAlias(true);//抗锯齿

        tv_login_register = (TextView) findViewById(R.id.tv_login_register);
        tv_login_register.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);//下划线
        tv_login_register.getPaint().setAntiAlias(true);//抗锯齿

        tv_login_visitor = (TextView) findViewById(R.id.tv_login_visitor);
        tv_login_visitor.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);//下划线
        tv_login_visitor.getPaint().setAntiAlias(true);//抗锯齿
        ctvCode = (CountdownTextView) findViewById(R.id.ctvCode);
        wechatlogin = (ImageView) findViewById(R.id.wechatlogin);
        quickLogin = (LinearLayout) findViewById(R.id.quickLogin);
        area_code = (TextView) findViewById(R.id.area_code);
        logo = (ImageView) findViewById(R.id.logo);
    }

    @Override
    protected void initListener() {
        tv_login_accout.setOnClickListener(this);
        tv_login_phone.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        tv_forgetPassword.setOnClickListener(this);
        tv_register.setOnClickListener(this);
        tvRegister.setOnClickListener(this);
        reRegister.setOnClickListener(this);
        linYk.setOnClickListener(this);
        ctvCode.setOnClickListener(this);
        tvLogin.setOnClickListener(this);
        btnLoginPhone.setOnClickListener(this);
        qqlogin.setOnClickListener(this);
        sinalogin.setOnClickListener(this);
        protocol.setOnClickListener(this);
        wechatlogin.setOnClickListener(this);
        area_code.setOnClickListener(this);
        logo.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        presenter = new LoginPresenter(this);
        // There is no observeOn, so callbacks arrive on the io scheduler chosen by the first
        // subscribeOn. That is why the view changes below are posted with runOnUiThread.
        Task.create(LoginService.class)
                .globalInfo()
                .subscribeOn(Schedulers.io())
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ThirdLoginModel>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(final ThirdLoginModel thirdLoginModel) {
                        Log.e(TAG, "onNext: " + thirdLoginModel);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Each platform button is shown only when its server flag is true.
                                // GONE also removes the button from the layout, so the remaining
                                // icons close up.
                                qqlogin.setVisibility(thirdLoginModel.getQqOpen() ? View.VISIBLE : View.GONE);
                                sinalogin.setVisibility(thirdLoginModel.getWeiboOpen() ? View.VISIBLE : View.GONE);
                                wechatlogin.setVisibility(thirdLoginModel.getWechatOpen() ? View.VISIBLE : View.GONE);
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the error is only logged, and the buttons keep the visibility
                        // set in the layout.
                        Log.e(TAG, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });

        // Same threading as the request above. The result only fills areaNumber, which the area
        // code click reads later.
        Task.create(LoginService.class)
                .phoneAreaNumber()
                .subscribeOn(Schedulers.io())
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(List<String> strings) {
                        // Replaces the contents in place instead of reassigning the field, so
                        // showChooseAreaCodeDialog and its OK handler always read the same list
                        // object.
                        areaNumber.clear();
                        areaNumber.addAll(strings);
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
    public void onClick(View v) {
        // Single dispatcher for every view registered in initListener. Ids not listed here are
        // ignored.
        switch (v.getId()) {
            case R.id.area_code:
                // The picker's max value is size - 1, so an empty list would give -1. Opening is
                // skipped until the codes have loaded.
                if (!areaNumber.isEmpty()) {
                    showChooseAreaCodeDialog();
                }
                break;
            case R.id.qqlogin: {
                //判断是否获取权限
                new RxPermissions(this)
                        .request(Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_PHONE_STATE)
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean aBoolean) {
                                if (aBoolean) {
                                    // If JShare already holds an authorization for this platform,
                                    // the code goes straight to fetching user info. Otherwise it
                                    // authorizes first, and mAuthListener asks for user info once
                                    // authorization completes.
                                    if (JShareInterface.isAuthorize(QQ.Name)) {
                                        JShareInterface.getUserInfo(QQ.Name, mAuthListener);
                                    } else {
                                        JShareInterface.authorize(QQ.Name, mAuthListener);
                                    }
                                } else {
                                    showToast("您拒绝了权限");
                                }
                            }
                        });
                break;
            }
            case R.id.sinalogin: {
                //判断是否获取权限
                new RxPermissions(this)
                        .request(Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_PHONE_STATE)
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean aBoolean) {
                                if (aBoolean) {
                                    if (JShareInterface.isAuthorize(SinaWeibo.Name)) {
                                        JShareInterface.getUserInfo(SinaWeibo.Name, mAuthListener);
                                    } else {
                                        JShareInterface.authorize(SinaWeibo.Name, mAuthListener);
                                    }
                                } else {
                                    showToast("您拒绝了权限");
                                }
                            }
                        });
                break;
            }
            case R.id.wechatlogin: {
                //判断是否获取权限
                new RxPermissions(this)
                        .request(Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_PHONE_STATE)
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean aBoolean) {
                                if (aBoolean) {
                                    if (JShareInterface.isAuthorize(Wechat.Name)) {
                                        JShareInterface.getUserInfo(Wechat.Name, mAuthListener);
                                    } else {
                                        JShareInterface.authorize(Wechat.Name, mAuthListener);
                                    }
                                } else {
                                    showToast("您拒绝了权限");
                                }
                            }
                        });
                break;
            }
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_forgetPassword:
                //跳转到忘记密码
                RouteManager.getInstance().toWebView(this, Constants.baseHostUrl + "/h5center/index.html#/pages/login/findpswd");
                break;
            // Three views lead to the register page: the first two cases have no break and fall
            // through to the third.
            case R.id.tv_register:
                //跳转到注册
            case R.id.tvRegister:
            case R.id.reRegister:
                RouteManager.getInstance().toWebView(this, Constants.baseHostUrl + "/h5center/index.html#/pages/register/register");
                break;
            case R.id.tvLogin:
                // Both fields are trimmed before they reach the presenter, so leading or trailing
                // spaces in the password are dropped as well.
                presenter.login(et_login_account.getText().toString().trim(), login_password.getText().toString().trim());
                break;
            // Switches to the phone form just as the tv_login_phone tab does, but leaves the
            // quickLogin visibility unchanged.
            case R.id.linYk: {
                lin_login_account.setVisibility(View.GONE);
                lin_login_phone.setVisibility(View.VISIBLE);
                lin_login_bg.setBackgroundResource(R.drawable.ic_login_edit);
                tv_login_accout.setTextColor(Color.parseColor("#ffffff"));
                tv_login_phone.setTextColor(Color.parseColor("#fd8033"));
                linYk.setVisibility(View.GONE);
                break;
            }
            case R.id.ctvCode: {
                // Only the length of the trimmed number is checked. "13800138000" has 11
                // characters and gets a code. "138 0013 8000" keeps its inner spaces, has 13
                // characters and is rejected.
                if (et_login_phone.getText().toString().trim().length() == 11) {
                    getErCode(et_login_phone.getText().toString().trim());
                } else {
                    showToast("请输入正确的手机号");
                }
                break;
            }
            // Account tab: shows the account form and quickLogin, highlights this tab's text and
            // restores the account background.
            case R.id.tv_login_accout: {
                lin_login_account.setVisibility(View.VISIBLE);
                lin_login_phone.setVisibility(View.GONE);
                lin_login_bg.setBackgroundResource(R.drawable.ic_login_bg);
                tv_login_accout.setTextColor(Color.parseColor("#fd8033"));
                tv_login_phone.setTextColor(Color.parseColor("#ffffff"));
                linYk.setVisibility(View.GONE);
                quickLogin.setVisibility(View.VISIBLE);
                break;
            }
            // Phone tab: mirrors the account tab and also hides quickLogin.
            case R.id.tv_login_phone: {
                lin_login_account.setVisibility(View.GONE);
                lin_login_phone.setVisibility(View.VISIBLE);
                lin_login_bg.setBackgroundResource(R.drawable.ic_login_edit);
                tv_login_accout.setTextColor(Color.parseColor("#ffffff"));
                tv_login_phone.setTextColor(Color.parseColor("#fd8033"));
                linYk.setVisibility(View.GONE);
                quickLogin.setVisibility(View.GONE);
                break;
            }
            case R.id.btnLoginPhone: {
                // Code login needs both the 11-character phone check and a non-empty code before
                // the request is sent. The area code is read inside getErCodeLogin.
                if (et_login_phone.getText().toString().trim().length() == 11) {
                    if (et_Verification_code.getText().toString().trim().length() > 0 ){
                        getErCodeLogin(et_login_phone.getText().toString().trim(), et_Verification_code.getText().toString().trim());
                    }else {
                        showToast("验证码不能为空");
                    }
                } else {
                    showToast("请输入正确的手机号");
                }
                break;
            }

        }
    }

    /**
     * On the first call, builds a bottom-anchored dialog holding a NumberPicker over areaNumber,
     * then shows it. The picker value is an index into the list, and OK copies the entry at that
     * index into area_code.
     */
    private void showChooseAreaCodeDialog() {
        if (chooseAreaCodeDialog == null) {
            chooseAreaCodeDialog = new Dialog(this, R.style.ShareDialog);
            View content = LayoutInflater.from(this).inflate(R.layout.dialog_choose_area_code, null);
            content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            final NumberPicker numberPicker = (NumberPicker) content.findViewById(R.id.picker);
            // 设置选择线高度
            callSetDividerHeightIfHas(numberPicker);
            // 选择器是否可循环滚动
            numberPicker.setWrapSelectorWheel(false);
            // 选择器最小值
            numberPicker.setMinValue(0);
            // 设置选择器最大值（整个列表的长度 - 1）
            numberPicker.setMaxValue(areaNumber.size() - 1);
            // The picker's inner text field cannot take focus, so a value can only be chosen by
            // scrolling the wheel.
            numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            String[] data = new String[areaNumber.size()];
            // The displayed labels replace the numbers 0..n-1, so value i shows areaNumber.get(i).
            numberPicker.setDisplayedValues(areaNumber.toArray(data));
            // Reflection-based adjustments to the divider look. Each leaves the picker unchanged
            // if the field name is not found.
            setNumberPickerDividerColor(numberPicker);
            setNumberPickerDividerHeight(numberPicker);
            content.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseAreaCodeDialog.dismiss();
                }
            });
            content.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = numberPicker.getValue();// 值范围对应整个列表的长度
                    area_code.setText(areaNumber.get(index));
                    chooseAreaCodeDialog.dismiss();
                }
            });
            // These window attributes anchor the dialog to the bottom at full width. The
            // transparent window background lets the layout's own background show.
            WindowManager.LayoutParams lp = chooseAreaCodeDialog.getWindow().getAttributes();
            lp.gravity = Gravity.BOTTOM;
            lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
            chooseAreaCodeDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            chooseAreaCodeDialog.getWindow().setAttributes(lp);
            chooseAreaCodeDialog.setContentView(content);
            chooseAreaCodeDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if (chooseAreaCodeDialog != null) {
            chooseAreaCodeDialog.show();
        }
    }

    /**
     * 设置选择线高度（系统支持时）
     */
    private void callSetDividerHeightIfHas(NumberPicker picker) {
        try {
            // Scans the declared methods by name, so the direct call is reached only when this
            // platform's NumberPicker declares setSelectionDividerHeight. Otherwise the loop ends
            // without calling it. The height passed is 1 pixel.
            Method[] pickerMethods = NumberPicker.class.getDeclaredMethods();
            for (Method pm : pickerMethods) {
                if (pm.getName().equals("setSelectionDividerHeight")) {
                    picker.setSelectionDividerHeight(1);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置中间选择线颜色
     */
    private void setNumberPickerDividerColor(NumberPicker numberPicker) {
        // Finds the private field by name and replaces its drawable with a light grey
        // ColorDrawable. Only the first match is changed before the loop breaks. If no field has
        // that name, nothing happens.
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            // 找到mSelectionDivider 设置背景色
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    pf.set(numberPicker, new ColorDrawable(Color.parseColor("#cccccc")));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * 设置中间分隔线高度
     */
    private void setNumberPickerDividerHeight(NumberPicker numberPicker) {
        // Same reflective approach for the divider thickness, which is set to 1. Any failure is
        // printed and otherwise ignored.
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDividerHeight")) {
                pf.setAccessible(true);
                try {
                    pf.set(numberPicker, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }


    /**
     * Errors reported by the presenter are shown as short toasts.
     */
    @Override
    public void onUserError(@NonNull String error) {
        showToast(error);
    }

    @Override
    public void onPasswordError(@NonNull String error) {
        showToast(error);
    }

    /**
     * true shows the loading indicator and false cancels it.
     */
    @Override
    public void loading(boolean pullToRefresh) {
        if (pullToRefresh) {
            showLoading();
        } else {
            cancelLoading();
        }
    }

    /**
     * Shared by the presenter path and the third-party path. Closing the activity returns to the
     * screen beneath it.
     */
    @Override
    public void onLoginSuccess() {
        Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * The screen stays open after a failure, so the user can try again.
     */
    @Override
    public void onLoginFailure(@NonNull String error) {
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show();

    }

    /**
     * Posts a JSON body holding only targetNumber to sendPhoneMsg. observeOn moves the callbacks
     * to the main thread, so views are updated directly.
     */
    private void getErCode(String targetNumber) {
        showLoading();

        Map<String, String> map = new HashMap<>();
        map.put("targetNumber", targetNumber);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                new Gson().toJson(map));
        Task.java(LoginService.class)
                .sendPhoneMsg(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataModel>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(DataModel dataModel) {
                        Log.d("dataModel--", dataModel.toString());

                        cancelLoading();
                        // The countdown starts only after the server answers, not on tap. The
                        // returned type then sets the button text: 0 shows 一键登录, any other value
                        // shows 登录. Both branches apply the same color and background.
                        ctvCode.start();
                        if (dataModel.getType() == 0) {
                            btnLoginPhone.setText("一键登录");
                            btnLoginPhone.setTextColor(Color.parseColor("#ffffff"));
                            btnLoginPhone.setBackgroundResource(R.drawable.bg_btn_yellow);
                        } else {
                            btnLoginPhone.setText("登录");
                            btnLoginPhone.setTextColor(Color.parseColor("#ffffff"));
                            btnLoginPhone.setBackgroundResource(R.drawable.bg_btn_yellow);
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        // On error the message is shown and the countdown is not started, so the
                        // code button can be tapped again at once.
                        e.printStackTrace();
                        showToast(e.getMessage());
                        cancelLoading();
                    }

                    @Override
                    public void onComplete() {
                        // cancelLoading runs in onNext and again here. onComplete also covers a
                        // stream that ends without emitting an item.
                        cancelLoading();
                    }
                });
    }

    /**
     * Posts mobile, code and the area code text currently on the button as JSON to loginByCode. On
     * success it stores the user through UserManager and closes the screen itself, without going
     * through onLoginSuccess.
     */
    private void getErCodeLogin(String targetNumber, String code) {
        showLoading();

        Map<String, String> map = new HashMap<>();
        map.put("mobile", targetNumber);
        map.put("code", code);
        map.put("targetNumberArea", area_code.getText().toString().trim());

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                new Gson().toJson(map));
        Task.java(LoginService.class)
                .loginByCode(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<UserModel>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(UserModel userModel) {

                        cancelLoading();
                        showToast("登录成功");
                        UserManager.getInstance().save(userModel);
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        showToast(e.getMessage());
                        cancelLoading();
                    }

                    @Override
                    public void onComplete() {
                        cancelLoading();
                    }
                });
    }

    /**
     * Handles JShare callbacks for all three platforms. When authorization succeeds, it requests
     * user info with this same listener. When user info arrives, it posts the third-party identity
     * to thirdLogin.
     */
    private AuthListener mAuthListener = new AuthListener() {
        @Override
        public void onComplete(Platform platform, int action, BaseResponseInfo data) {
            switch (action) {
                case Platform.ACTION_AUTHORIZING: {
                    //授权完成
                    if (data instanceof AccessTokenInfo) {
                        // Dismisses the JVerification login auth page and logs the token details.
                        // It then requests user info for the same platform, which re-enters
                        // onComplete with ACTION_USER_INFO.
                        JVerificationInterface.dismissLoginAuthActivity();
                        AccessTokenInfo accessTokenInfo = (AccessTokenInfo) data;
                        long expiration = accessTokenInfo.getExpiresIn();
                        String openid = accessTokenInfo.getOpenid();
                        String originData = data.getOriginData();
                        Logger.dd(TAG, "openid:" + openid + ",expiration:" + expiration);
                        Logger.dd(TAG, "originData:" + originData);
                        JShareInterface.getUserInfo(platform.getName(), mAuthListener);
                    }
                    break;
                }
                case Platform.ACTION_USER_INFO: {
                    //获取用户信息完成
                    if (data instanceof UserInfo) {
                        UserInfo userInfo = (UserInfo) data;
                        String openid = userInfo.getOpenid();
                        String nickName = userInfo.getName();
                        String iconUrl = userInfo.getImageUrl();
                        int gender = userInfo.getGender();
                        String originData = data.getOriginData();
                        Logger.dd(TAG, "openid:" + openid + ",name:" + nickName + ",gender:"
                                + gender + ",imageUrl:" + iconUrl);
                        Logger.dd(TAG, "originData:" + originData);
                        // In the request body, thirdId is the platform openid, nickname is the
                        // platform display name, and username is an empty string.
                        Map<String, String> map = new HashMap<>();
                        map.put("loginType", "WECHAT");
                        map.put("thirdId", openid);
                        map.put("nickname", nickName);
                        map.put("username", "");


                        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                                new Gson().toJson(map));
                        // No observeOn here either, so onNext runs on the io thread. The save and
                        // onLoginSuccess are therefore posted to the UI thread.
                        Task.create(LoginService.class)
                                .thirdLogin(body)
                                .subscribeOn(Schedulers.io())
                                .subscribeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Observer<UserModel>() {
                                    @Override
                                    public void onSubscribe(Disposable d) {

                                    }

                                    @Override
                                    public void onNext(final UserModel userModel) {

                                        LoginActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                UserManager.getInstance().save(userModel);
                                                onLoginSuccess();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        Log.e(TAG, "onError: " + e.getMessage());
                                    }

                                    @Override
                                    public void onComplete() {

                                    }
                                });
                    }
                    break;
                }
            }
        }

        @Override
        public void onError(Platform platform, int action, int errorCode, Throwable error) {
            // Only authorization failures reach the user; failures of other actions are only
            // logged. Error code 40009 gets its own message. Any other code shows the error text
            // and the code, joined by ---.
            Logger.dd(TAG, "onError:" + platform + ",action:" + action + ",error:" + error);
            // 授权失败
            if (action == Platform.ACTION_AUTHORIZING) {
                JVerificationInterface.dismissLoginAuthActivity();
                Log.e(TAG, "onResult: loginError:" + errorCode);
                if (errorCode == 40009) {
                    showToast("应用未安装");
                } else {
                    showToast("授权失败" + (error != null ? error.getMessage() : "") + "---" + errorCode);
                }

            }
        }

        @Override
        public void onCancel(Platform platform, int action) {
            // Only a cancelled authorization shows a toast. Other cancelled actions are only
            // logged.
            Logger.dd(TAG, "onCancel:" + platform + ",action:" + action);
            // 取消授权
            if (action == Platform.ACTION_AUTHORIZING) {
                showToast("取消授权");
            }
        }
    };

}
