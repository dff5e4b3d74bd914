/*
 * Drives the CellularNetworkManager singleton through one success and one timeout against
 * ShadowConnectivityManager. Each requestNetwork registers one network callback. The test fires
 * onAvailable by hand, advances the main looper by 10 s and checks the callback's (success,
 * network) pair. release must leave no callback registered, so the second request starts clean.
 */
package com.unicom.xiaowo.login.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The cellular network request for one-tap login. */
@RunWith(RobolectricTestRunner.class)
public class CellularNetworkManagerTest {

    @Test
    public void successWhenNetworkComesFailureAtTimeoutReleaseUnregisters() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        CellularNetworkManager manager = CellularNetworkManager.getInstance();
        List<Object> results = new ArrayList<>();
        ResultCallback callback = (success, network) -> results.addAll(Arrays.asList(success, network));
        Network cellular = ShadowNetwork.newInstance(7);

        manager.requestNetwork(app, "http://127.0.0.1", callback);
        assertEquals(1, connectivity.getNetworkCallbacks().size());
        // Hands the network to every registered callback, as the system does when cellular comes
        // up.
        for (ConnectivityManager.NetworkCallback c : connectivity.getNetworkCallbacks()) c.onAvailable(cellular);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Arrays.asList(true, cellular), results);
        manager.release();
        assertTrue(connectivity.getNetworkCallbacks().isEmpty());

        results.clear();
        manager.requestNetwork(app, "http://127.0.0.1", callback);
        // No network is delivered this time, so within 10 s of looper time the callback must
        // report false with a null network.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Arrays.asList(false, null), results);
        manager.release();
        assertTrue(connectivity.getNetworkCallbacks().isEmpty());
    }
}
