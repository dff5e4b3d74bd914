/*
 * Base activity: onCreate sets the subclass's layout, registers with the default EventBus, then
 * calls initView, initListener and initData in that order. onDestroy unregisters and dismisses
 * either dialog. It also keeps two lazily made, non-cancelable dialogs: a spinner for loading and
 * a 0–100 progress bar.
 */
package com.up72.childrendub.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.Toast;

import com.up72.childrendub.event.ClickEvent;
import com.up72.childrendub.event.LoginEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseActivity extends Activity {
    private ProgressDialog loadingDialog;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentView());
        // Registration comes before the init hooks, so events they post are received; onDestroy
        // undoes it before the activity ends.
        EventBus.getDefault().register(this);
        initView();
        initListener();
        initData();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        cancelLoading();
        cancelProgress();
        super.onDestroy();
    }

    protected abstract int getContentView();

    protected abstract void initView();

    protected void initListener() {
    }

    protected abstract void initData();

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginEvent(LoginEvent event) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClickEvent(ClickEvent event) {
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();
    }

    public void cancelLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void showProgress(String msg) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(msg);
        // Reset to 0 on every show, so a reused dialog does not open at the last job's value.
        progressDialog.setProgress(0);
        progressDialog.show();
    }

    public void updateProgress(String msg, int progress) {
        // Does nothing until showProgress has created the dialog.
        if (progressDialog != null) {
            progressDialog.setMessage(msg);
            progressDialog.setProgress(progress);
        }
    }

    public void cancelProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
