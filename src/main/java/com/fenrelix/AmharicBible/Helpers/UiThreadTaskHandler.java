package com.fenrelix.AmharicBible.Helpers;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the main (UI) thread. Safe to call from any thread, including AsyncTask bodies.
 */
public final class UiThreadTaskHandler {

    private UiThreadTaskHandler() {
    }

    /**
     * Always posts, even for a delay of 0, so the task never runs inside the caller's own call.
     * A negative delay counts as 0.
     */
    public static void runUiTask(Runnable task, long delayMs) {
        if (task == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(task, Math.max(0, delayMs));
    }
}
