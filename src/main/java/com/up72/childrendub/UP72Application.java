/*
 * Stores itself in a static field during onCreate and offers post to run code on the main thread,
 * which Task uses for its callbacks.
 */
package com.up72.childrendub;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

public class UP72Application extends Application {
    public static UP72Application application;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }
}
