package com.sonyericsson.android.camera3d;

import java.util.Map;

/**
 * The app's background threads (queries, loaders, stores) outlive a test's last step. One still
 * running when Robolectric resets the environment reaches the next test's content resolver and
 * registers a provider there with the old, or no, application context; the tests wait for them.
 */
public final class BackgroundWork {

    private BackgroundWork() {
    }

    /** Waits up to 30 s until no thread other than this one is running the app's code. */
    public static void awaitQuiet() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            quiet = busy() ? 0 : quiet + 1;
            Thread.sleep(20);
        }
    }

    /** True when a thread runs, or waits for a lock, in the app's code. */
    private static boolean busy() {
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread.State state = entry.getKey().getState();
            if (entry.getKey() == Thread.currentThread()
                    || (state != Thread.State.RUNNABLE && state != Thread.State.BLOCKED)) {
                continue;
            }
            for (StackTraceElement frame : entry.getValue()) {
                if (frame.getClassName().startsWith("com.sonyericsson.")) {
                    return true;
                }
            }
        }
        return false;
    }
}
