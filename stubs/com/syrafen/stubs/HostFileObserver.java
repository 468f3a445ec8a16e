package com.syrafen.stubs;

import android.os.FileObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

/**
 * Stand-in for the phone kernel's file watches behind FileObserver. Robolectric's own opens a
 * watch of the machine's for every observer made and frees it only when the observer is
 * collected, so a long test run uses up the few the machine allows; this one holds a watch from
 * startWatching to stopWatching only, and calls onEvent on its own thread as Android does.
 */
@Implements(FileObserver.class)
public class HostFileObserver {
    @RealObject
    private FileObserver realObserver;
    private String path;
    private int mask;
    private WatchService watch;

    @Implementation
    protected void __constructor__(String path, int mask) {
        this.path = path;
        this.mask = mask;
    }

    @Implementation
    protected synchronized void startWatching() {
        if (watch != null) {
            return;
        }
        try {
            watch = FileSystems.getDefault().newWatchService();
            Paths.get(path).register(watch, StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY);
        } catch (IOException e) {
            // As on the phone, a path that can't be watched gives no events.
            stopWatching();
            return;
        }
        final WatchService service = watch;
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    WatchKey key = service.take();
                    for (WatchEvent<?> event : key.pollEvents()) {
                        int type = event.kind() == StandardWatchEventKinds.ENTRY_CREATE
                                ? FileObserver.CREATE
                                : event.kind() == StandardWatchEventKinds.ENTRY_DELETE
                                ? FileObserver.DELETE : FileObserver.MODIFY;
                        if ((type & mask) != 0 && event.context() != null) {
                            realObserver.onEvent(type, event.context().toString());
                        }
                        // Java reports no closing of a written file: a write here is made in one
                        // go, so its modify stands for the write's close.
                        if (type == FileObserver.MODIFY && (mask & FileObserver.CLOSE_WRITE) != 0
                                && event.context() != null) {
                            realObserver.onEvent(FileObserver.CLOSE_WRITE, event.context().toString());
                        }
                    }
                    key.reset();
                }
            } catch (InterruptedException | ClosedWatchServiceException e) {
                // stopWatching closed the watch.
            }
        }, "FileObserver");
        thread.setDaemon(true);
        thread.start();
    }

    @Implementation
    protected synchronized void stopWatching() {
        if (watch != null) {
            try {
                watch.close();
            } catch (IOException e) {
                // Closed already.
            }
            watch = null;
        }
    }
}
