/*
 * Server base addresses; baseImageUrl copies baseHostUrl only once, at class initialization, so
 * later changes to baseHostUrl do not carry over.
 */
package com.up72.childrendub;

public class Constants {
    public static String baseHostUrl = "http://h5.dubbing.example:9999";
    public static final String baseUrlOfDebug = "http://h5.dubbing.example:9998";
    public static final String baseUrlOfOnline = "http://h5.dubbing.example:9999";
    public static String baseImageUrl = baseHostUrl;
}
