/*
 * Tests small utilities directly: UrlUtils.getFullUrl, TypeFaceUtil, LyricAdapter inside a
 * measured RecyclerView, DownloadUtil, and ThirdLoginShareUtil's network check. The download test
 * depends on its order: a first fetch, a reuse with the server stopped, a failure for a file never
 * served, and a body cut short by a raw socket.
 */
package com.up72.childrendub.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.up72.childrendub.AppRun;
import com.up72.childrendub.Constants;
import com.up72.childrendub.R;
import com.up72.childrendub.utils.DownloadUtil;
import com.up72.childrendub.utils.ThirdLoginShareUtil;
import com.up72.childrendub.utils.TypeFaceUtil;
import com.up72.childrendub.utils.UrlUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

/** The helpers nothing else calls yet. */
@RunWith(RobolectricTestRunner.class)
public class AppHelpersTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void fullUrlPrefixesRelativePathsOnly() {
        Constants.baseImageUrl = "http://img.test";
        assertEquals("http://img.test/a.png", UrlUtils.getFullUrl("/a.png"));
        // The scheme check ignores case, so an upper-case absolute URL comes back unchanged.
        assertEquals("HTTPS://x/a.png", UrlUtils.getFullUrl("HTTPS://x/a.png"));
        // null gives an empty string, not the base URL.
        assertEquals("", UrlUtils.getFullUrl(null));
    }

    @Test
    public void typefaceLoadsFontAsset() {
        assertNotNull(TypeFaceUtil.newInstance().getTypeface());
    }

    @Test
    public void lyricAdapterListsLines() {
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        list.setAdapter(new LyricAdapter(Arrays.asList("one", "two")));
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // Measured and laid out at 480x800, which is room for both rows to be bound as children.
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getChildCount());
        assertEquals("two", ((TextView) list.getChildAt(1).findViewById(R.id.lyric)).getText().toString());
    }

    @Test
    public void downloadFetchesOnceAndReportsFailure() throws Exception {
        AppRun run = new AppRun();
        String[] result = new String[2];
        DownloadUtil.DownloadCallback callback = new DownloadUtil.DownloadCallback() {
            public void onSuccess(String local) { result[0] = local; }
            public void onError(String msg) { result[1] = msg; }
        };
        byte[] bytes = {1, 2, 3, 4};
        // putMaterial returns the path the bytes are served at, and the download is stored under
        // the URL's file name in the app's movies folder.
        DownloadUtil.download(run.server.baseUrl() + run.server.putMaterial("m.mp4", bytes), callback);
        AppRun.waitFor(() -> result[0] != null);
        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "m.mp4");
        assertEquals(file.getAbsolutePath(), result[0]);
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));

        // With the server stopped, the same URL succeeds synchronously, without waiting, because
        // the file from the first fetch is reused.
        run.close();
        result[0] = null;
        DownloadUtil.download(run.server.baseUrl() + "/res/material/m.mp4", callback);
        assertEquals(file.getAbsolutePath(), result[0]);

        // There is no local file and no server, so only the error callback can fire.
        DownloadUtil.download(run.server.baseUrl() + "/res/material/none.mp4", callback);
        AppRun.waitFor(() -> result[1] != null);
        assertNotNull(result[1]);

        // A one-connection loopback socket that answers like an HTTP server.
        try (ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = cut.accept(); BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()))) {
                    while (!request.readLine().isEmpty()) ;
                    // Promises 100 bytes, sends 4 and closes, so the body is cut short.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\nabcd".getBytes());
                } catch (IOException ignored) {
                }
            }).start();
            result[0] = result[1] = null;
            DownloadUtil.download("http://127.0.0.1:" + cut.getLocalPort() + "/cut.mp4", callback);
            assertTrue(AppRun.waitFor(() -> result[1] != null));
            // One more idle, so that a success posted after the error would still be seen.
            shadowOf(Looper.getMainLooper()).idle();
            assertNull("a body cut short is no success", result[0]);
            assertFalse("and leaves no file to reuse", new File(file.getParentFile(), "cut.mp4").exists());
        }
    }

    @Test
    public void thirdLoginRefusedOffCellular() {
        ThirdLoginShareUtil.login(app);
        // Under the default network state, login raises no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Once the active network is Wi-Fi, login is refused with a toast.
        ThirdLoginShareUtil.login(app);
        assertEquals("当前网络环境不支持认证", ShadowToast.getTextOfLatestToast());
    }
}
