package cn.jiguang.share.android.utils;

/**
 * Stand-in: the share service's debug log.
 */
public class Logger {
    public static void dd(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }
}
