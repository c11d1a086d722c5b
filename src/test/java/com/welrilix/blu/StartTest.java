/*
 * Launches the activity named by the system property "start" (LoginActivity by default) under
 * Robolectric with native graphics while a VendorServer runs. It then draws the window's decor
 * view into a bitmap and writes it as a PNG to target/start.png. The vendor server is stopped in a
 * finally block, so a failed launch or assertion does not leave it running.
 */
package com.welrilix.blu;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import vendor.VendorServer;

/**
 * The README's start command: starts the hub's LoginActivity (or the activity named by the
 * setting "start") with the stand-ins and writes a screenshot of its screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void start() throws Exception {
        // asSubclass makes a class name that is not an Activity fail here with a
        // ClassCastException rather than inside buildActivity.
        Class<? extends Activity> start = Class.forName(System.getProperty("start", LoginActivity.class.getName()))
                .asSubclass(Activity.class);
        VendorServer vendor = VendorServer.start();
        try {
            Activity activity = Robolectric.buildActivity(start).setup().visible().get();
            // Runs the tasks posted to the main looper during setup, so the drawing reflects them.
            ShadowLooper.idleMainLooper();
            View root = activity.getWindow().getDecorView();
            // createBitmap refuses a zero width or height, so a window that was never laid out
            // fails at this assertion instead.
            assertTrue(root.getWidth() > 0 && root.getHeight() > 0);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The result of mkdirs is ignored because it is false when the directory already
            // exists; opening the stream below fails if the directory could not be made.
            new File("target").mkdirs();
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
            }
        } finally {
            vendor.stop();
        }
    }
}
