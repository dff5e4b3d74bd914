/*
 * Prefixes the image base URL to non-empty paths not starting with "http" in any case; null
 * returns empty.
 */
package com.up72.childrendub.utils;

import android.support.annotation.NonNull;

import com.up72.childrendub.Constants;

public class UrlUtils {
    @NonNull
    public static String getFullUrl(String url) {
        return url==null?"":(url.length()>0&&!url.toLowerCase().startsWith("http"))?Constants.baseImageUrl+url:url;
    }
}
