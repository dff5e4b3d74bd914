/*
 * Writes error-level messages to the Android log, tagged with the given class's simple name; a
 * null message is logged as "null".
 */
package com.up72.library.utils;

/**
 * 以类名为标签的日志
 */
public class Log {
    private final String tag;

    public Log(Class<?> cls) {
        tag = cls.getSimpleName();
    }

    public void e(String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }
}
