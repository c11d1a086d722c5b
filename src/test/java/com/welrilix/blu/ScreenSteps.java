package com.welrilix.blu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** The steps the screen tests share: run the main looper, wait for background work, use a dialog. */
public class ScreenSteps {
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done says so, for at most 30 seconds of the machine's time. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        boolean finished;
        while (!(finished = done.getAsBoolean()) && System.currentTimeMillis() < deadline) {
            // The sleep gives background threads time to post. idle then delivers their results on
            // the main looper.
            Thread.sleep(10);
            idle();
        }
        // The check result is kept from the loop, so a condition met just at the deadline still
        // passes.
        assertTrue(finished);
    }

    /** The latest dialog, once the main looper has run. */
    public static MaterialDialog dialog() {
        idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    public static void click(DialogAction action) {
        dialog().getActionButton(action).performClick();
        idle();
    }
}
