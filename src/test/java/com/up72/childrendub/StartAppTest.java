/*
 * Launches the app against the local backend, lets it settle, and prints the main WebView's last
 * URL and headers. It then draws the window's decor view into a bitmap and saves it as a PNG.
 * Native graphics mode makes that bitmap hold real drawn pixels.
 */
package com.up72.childrendub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The start command: mvn -B test -Dtest=StartAppTest (prints what the main screen loaded, writes target/start.png). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {
    @Test
    public void start() throws Exception {
        AppRun run = new AppRun();
        try {
            View decor = run.launch().getWindow().getDecorView();
            // The condition never holds, so this always waits all 250 rounds for the io-thread
            // requests to land.
            AppRun.waitFor(() -> false);
            System.out.println("Backend stand-in: " + run.server.baseUrl());
            System.out.println("Main screen loaded: " + run.web().getLastLoadedUrl());
            System.out.println("Headers: " + run.web().getLastAdditionalHttpHeaders());
            // A bitmap needs sides of at least 1, so an unlaid-out decor view still gives a 1x1
            // image.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + png.getAbsolutePath());
        } finally {
            // Closing in finally stops the server even when a step above throws.
            run.close();
        }
    }
}
