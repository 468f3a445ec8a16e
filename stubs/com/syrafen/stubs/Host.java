package com.syrafen.stubs;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone around the app, which Robolectric does not give: the user who allows
 * the app's permissions, the phone's media store and the music on its storage. Services run
 * through {@link HostContextImpl}.
 */
public final class Host {
    /** The phone's media store, once set up; refresh() is the phone's media scanner. */
    public static MediaStoreProvider mediaStore;

    private Host() {
    }

    /**
     * Grants what the app asks for, as a user tapping Allow, registers the media store and copies
     * the music folder, when one is given, into the emulated storage's Music.
     */
    public static Application setUp(File music) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (music != null) {
            Path from = music.toPath();
            Path to = new File(Environment.getExternalStorageDirectory(), "Music").toPath();
            try (Stream<Path> files = Files.walk(from)) {
                for (Path f : (Iterable<Path>) files::iterator) {
                    Path target = to.resolve(from.relativize(f).toString());
                    if (Files.isDirectory(f)) {
                        Files.createDirectories(target);
                    } else {
                        Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        mediaStore = MediaStoreProvider.register(app);
        return app;
    }

    /** Lets the main looper run until the condition holds or the time is up; says which. */
    public static boolean idleUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            idle(10);
        }
        return true;
    }

    /**
     * Lets the main looper run for the given time while the app's own threads work. Android's
     * clock, which Robolectric holds still, moves on with the real one meanwhile, so the app's
     * delayed tasks come due on every looper.
     */
    public static void idle(long millis) {
        long last = System.currentTimeMillis();
        long end = last + millis;
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (now >= end) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
