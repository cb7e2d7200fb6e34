package ru.pelnevia.magazine3;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import ru.pelnevia.magazine3.ui.FragmentsActivity;
import stub.backend.Backend;

/**
 * Starts the app as its host, Robolectric, does (MyApplication, then FragmentsActivity) against
 * the backend stand-in, and runs the main looper while its background tasks work.
 */
public final class Launch {

    public static ActivityController<FragmentsActivity> start() throws IOException {
        Backend.start();
        return Robolectric.buildActivity(FragmentsActivity.class).setup();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for the app");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
