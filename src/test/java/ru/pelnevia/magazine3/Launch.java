package ru.pelnevia.magazine3;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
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

    /**
     * Has the backend serve a copy of stubs/data with these files (name to content) replaced, until
     * the backend.data property is cleared.
     */
    public static void serve(Map<String, String> files) throws IOException {
        Path dir = Files.createTempDirectory("backend");
        for (File file : new File("stubs/data").listFiles()) {
            if (file.isFile()) {
                Files.copy(file.toPath(), dir.resolve(file.getName()));
            }
        }
        Files.createDirectories(dir.resolve("pages"));
        for (File page : new File("stubs/data/pages").listFiles()) {
            Files.copy(page.toPath(), dir.resolve("pages").resolve(page.getName()));
        }
        for (Map.Entry<String, String> file : files.entrySet()) {
            Files.write(dir.resolve(file.getKey()), file.getValue().getBytes(StandardCharsets.UTF_8));
        }
        System.setProperty("backend.data", dir.toString());
    }

    /**
     * Runs the main looper, its clock going with the real one, until the condition holds; fails
     * after ten seconds.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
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
