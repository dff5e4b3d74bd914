/*
 * A text view that, on start, disables itself and shows a 60-second countdown, then restores its
 * earlier text and enables itself again. Each start cancels a running timer first. Detaching from
 * the window cancels the timer, so no tick touches a detached view.
 */
package com.up72.library.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 获取验证码的倒计时按钮：计时中显示剩余秒数且不可点击，结束后恢复原文字
 */
public class CountdownTextView extends TextView {
    private static final int SECONDS = 60;
    private CountDownTimer timer;
    private CharSequence text;

    public CountdownTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
        if (timer != null) timer.cancel();
        text = getText();
        setEnabled(false);
        timer = new CountDownTimer(SECONDS * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Adding 999 rounds up: with 59,500 ms left it shows 60s, and with 1 ms left it
                // shows 1s.
                setText((millisUntilFinished + 999) / 1000 + "s");
            }

            @Override
            public void onFinish() {
                setText(text);
                setEnabled(true);
            }
        }.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (timer != null) timer.cancel();
        super.onDetachedFromWindow();
    }
}
