/*
 * Downloads a URL into the app's external movies directory and reuses a file already saved under
 * the same name. A non-empty existing file is reported at once. Otherwise the request runs on the
 * io scheduler. The body is written in onNext on the main thread, and success is reported from
 * onComplete.
 */
package com.up72.childrendub.utils;

import android.os.Environment;
import android.util.Log;

import com.up72.childrendub.UP72Application;
import com.up72.childrendub.task.Task;
import com.up72.childrendub.ui.UploadService;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

public class DownloadUtil {
    private static final String TAG = "DownloadUtil";

    /**
     * The name is everything from the last slash on, slash included, so a query string stays part
     * of it. For example, "a/b.mp4" gives "/b.mp4", which resolves to b.mp4 under the movies
     * directory. A URL with no slash yields null.
     */
    public static File getDownloadPath(String url) {
        int index = url.lastIndexOf("/");
        if (index == -1) {
            return null;
        }
        String fileName = url.substring(index);
        File rootFile = UP72Application.application.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        return new File(rootFile, fileName);
    }

    public static interface DownloadCallback {
        void onSuccess(String local);

        void onError(String msg);
    }

    public static void download(String url, final DownloadCallback downloadCallback) {
        final File file = getDownloadPath(url);
        if (file == null) {
            downloadCallback.onError("创建文件失败");
            return;
        }
        // An empty file is not treated as cached, so a zero-length leftover is downloaded again.
        if (file.exists() && file.length() > 0) {
            downloadCallback.onSuccess(file.getAbsolutePath());
            return;
        }
        UploadService uploadService = Task.create(UploadService.class);
        Observable<ResponseBody> downloadObservable = uploadService.download(url);
        downloadObservable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<ResponseBody>() {
            public void onSubscribe(Disposable d) {

            }

            public void onNext(ResponseBody value) {
                writeFile(file, value, downloadCallback);
            }

            // The throwable's message is passed on as is and may be null.
            public void onError(Throwable e) {
                downloadCallback.onError(e.getMessage());
            }

            public void onComplete() {
                // a failed write has deleted the file and already reported onError
                if (file.exists()) {
                    downloadCallback.onSuccess(file.getAbsolutePath());
                }
            }
        });
    }

    /**
     * Copies the body to path in 4 KB chunks and logs running progress. It reports only failures;
     * success is reported by the caller's onComplete.
     */
    public static void writeFile(File path, ResponseBody responseBody, DownloadCallback downloadCallback) {
        InputStream inputStream = responseBody.byteStream();
        // contentLength is -1 when the server sends no length, so the logged total can be -1.
        long contentLength = responseBody.contentLength();
        if (inputStream == null) {
            downloadCallback.onError("文件流为空");
            return;
        }
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(path);
            int len;
            byte[] b = new byte[1024 * 4];
            int current = 0;
            // read returns -1 at end of stream, which ends the loop. A return of 0 would also end
            // it.
            while ((len = inputStream.read(b)) > 0) {
                outputStream.write(b, 0, len);
                current += len;
                Log.e(TAG, "writeFile: " + current + "  total = " + contentLength);
            }

        } catch (IOException e) {
            // a partial file would be taken as downloaded next time
            path.delete();
            downloadCallback.onError("写入文件失败" + e.getMessage());
        } finally {
            try {
                inputStream.close();
                if (outputStream != null)
                    outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


}
