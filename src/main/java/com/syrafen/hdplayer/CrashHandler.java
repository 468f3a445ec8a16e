package com.syrafen.hdplayer;

import android.content.Context;
import android.util.Log;

/**
 * Default handler for uncaught exceptions: logs the stack trace, then hands the exception on to
 * the handler that was in place before, which ends the process as usual.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    private static final CrashHandler instance = new CrashHandler();
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    /**
     * Installs this handler once; a second call keeps the handler saved by the first.
     */
    public void init(Context context) {
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG, "Uncaught exception in thread " + thread.getName() + "\n"
                + Log.getStackTraceString(ex));
        if (mDefaultHandler != null)
            mDefaultHandler.uncaughtException(thread, ex);
    }
}
