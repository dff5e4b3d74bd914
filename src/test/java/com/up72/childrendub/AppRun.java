/*
 * Sets up a whole-app run: a BackendServer on the backend.port system property (0 when unset), the
 * app's Constants pointed at it, and the package's launcher activity. launch can be called again
 * to restart that activity, web returns the shadow of its WebView, and waitFor pumps the main
 * looper while background requests finish. close must be called at the end.
 */
package com.up72.childrendub;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.up72.childrendub.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.BooleanSupplier;

import stub.backend.BackendServer;

/** Starts the backend stand-in, points the app at it as DebugActivity does and launches the manifest's launcher. */
public class AppRun {
    public final BackendServer server = BackendServer.start(Integer.getInteger("backend.port", 0));
    public ActivityController<?> main;

    public AppRun() {
        Constants.baseHostUrl = server.baseUrl();
        // Images are fetched from the same server as the API.
        Constants.baseImageUrl = Constants.baseHostUrl;
    }

    public MainActivity launch() throws Exception {
        // A relaunch first takes the previous activity through pause, stop and destroy.
        if (main != null) main.pause().stop().destroy();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ComponentName component = launcher.getComponent();
        // The class comes from the manifest's launcher intent; the cast below requires it to be
        // MainActivity.
        main = Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(android.app.Activity.class), launcher).setup();
        return (MainActivity) main.get();
    }

    public ShadowWebView web() {
        return shadowOf((WebView) main.get().findViewById(R.id.webView));
    }

    /** Runs the main looper until the condition holds (requests run on io threads). */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 250 rounds 20 ms apart, about 5 s of real time; false means the condition never
        // held.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    public void close() {
        if (main != null) main.pause().stop().destroy();
        server.stop();
    }
}
