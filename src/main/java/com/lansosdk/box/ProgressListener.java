package com.lansosdk.box;

/**
 * reportProgress passes the return value back unchanged.
 */
public interface ProgressListener {
    /**
     * 进度百分比回调
     * @param percentage	0-100的进度
     */
    boolean onProgress(int percentage);
}
