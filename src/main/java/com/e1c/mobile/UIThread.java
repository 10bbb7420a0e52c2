package com.e1c.mobile;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;

import java.util.concurrent.Executor;

/**
 * Runs tasks on the UI thread for the engine. App creates the executor on the UI thread right
 * before NativeAppInit and shuts it down at exit after NativeAppTerm; tasks still queued then are
 * dropped, and later ones are ignored.
 */
public final class UIThread {

    public static Handler handler;

    @Keep
    public static final Executor executor = new Executor() {
        @Override
        public void execute(Runnable task) {
            Handler h = handler;
            if (h != null) {
                h.post(task);
            }
        }
    };

    public static void createExecutor() {
        handler = new Handler(Looper.myLooper());
    }

    public static void shutdownExecutor() {
        Handler h = handler;
        handler = null;
        if (h != null) {
            h.removeCallbacksAndMessages(null);
        }
    }
}
