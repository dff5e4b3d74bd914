/*
 * Debug screen that switches which server the app talks to at runtime. Each public handler
 * rewrites the shared static host URL in Constants to either the debug or the online value, and
 * points the image base URL at that same host. The layout hooks do nothing beyond naming the
 * layout.
 */
package com.up72.childrendub.ui;

import android.view.View;

import com.up72.childrendub.Constants;
import com.up72.childrendub.R;
import com.up72.childrendub.base.BaseActivity;

public class DebugActivity extends BaseActivity {
    @Override
    protected int getContentView() {
        return R.layout.activity_debug;
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initData() {

    }

    public void modifyPortDebug(View v) {
        Constants.baseHostUrl = Constants.baseUrlOfDebug;
        Constants.baseImageUrl = Constants.baseHostUrl;
    }

    public void modifyPortOnline(View v) {
        Constants.baseHostUrl = Constants.baseUrlOfOnline;
        Constants.baseImageUrl = Constants.baseHostUrl;
    }
}
