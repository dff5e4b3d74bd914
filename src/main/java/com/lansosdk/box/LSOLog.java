/*
 * Static logging that writes to Android Log under one tag. After init() has created a handler, it
 * also posts each message as a handler Message. Debug output can be switched off, but the other
 * levels always print.
 */
package com.lansosdk.box;

import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class LSOLog {
    public static final int DEBUG = 3;
    public static final int ERROR = 6;
    public static final int INFO = 4;
    public static final int VERBOSE = 2;
    public static final int WARN = 5;
    /**
     * Null until init() finds a looper; while null, messages go only to Android Log.
     */
    private static LogHandler handler;
    private static boolean debugEnabled = true;
    private static String tag = "LanSongSDK";
    static OnLanSongLogOutListener listener = null;

    private static void sendToListener(int code, String logMsg) {
        if (handler != null) {
            // arg1 carries the level constant and obj the text, for the handler to pass on.
            Message message = handler.obtainMessage(604);
            message.arg1 = code;
            message.obj = logMsg;
            handler.sendMessage(message);
        }
    }

    public static void d(String msg) {
        // Only d() checks debugEnabled; e, i, w and exception always log.
        if (debugEnabled) {
            Log.d(tag, msg);
            if (handler != null) {
                sendToListener(DEBUG, msg);
            }
        }
    }

    public static void e(String msg) {
        Log.e(tag, msg);
        if (handler != null) {
            sendToListener(ERROR, msg);
        }
    }

    public static void e(String msg, Throwable th) {
        Log.e(tag, msg, th);
        if (handler != null) {
            // The listener copy gets the message followed by the formatted stack trace.
            sendToListener(ERROR, msg + "\n" + Log.getStackTraceString(th));
        }
    }

    public static void exception(String msg) {
        Log.e(tag, msg);
        if (handler != null) {
            sendToListener(ERROR, msg);
        }
    }

    public static void i(String msg) {
        Log.i(tag, msg);
        if (handler != null) {
            sendToListener(INFO, msg);
        }
    }

    /**
     * The handler is bound to the calling thread's looper if it has one, otherwise to the main
     * looper, and that thread receives the posted messages.
     */
    public static void init() {

        Looper looper = Looper.myLooper();
        if (looper != null) {
            handler = new LogHandler(looper);
            return;
        }

        Looper mainLooper = Looper.getMainLooper();
        if (mainLooper != null) {
            handler = new LogHandler(mainLooper);
            return;
        }

        e("Unable to obtain the thread Looper, may not be able to send listener;");
        handler = null;
    }

    public static void printGifCacheInfo() {
        Log.e(tag, "gifFrame use new Cache...");
    }

    public static void setLogOutListener(OnLanSongLogOutListener onlog) {
        listener = onlog;
    }

    public static void setSDKLogOutDebugEnable(boolean enable) {
        debugEnabled = enable;
    }

    public static void w(String msg) {
        Log.w(tag, msg);
        if (handler != null) {
            sendToListener(WARN, msg);
        }
    }

    public static void warningCopyFile() {
        w("video codec parse error.pixel format is null. preProcess to usedCopyFile");
    }

}
