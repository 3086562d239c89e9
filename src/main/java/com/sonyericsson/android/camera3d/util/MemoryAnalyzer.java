package com.sonyericsson.android.camera3d.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import java.util.List;

/**
 * MemoryAnalyzer gathers memory information of the camera process.
 */
public class MemoryAnalyzer {
    private static final String TAG = "MemoryAnalyzer";

    /**
     * Gather memory information of the system and the camera process.
     * @param context The current context
     * @param callFrom Tag that indicate from whom this method was called (unused).
     * @param extraInfo Additional information (unused).
     */
    public static synchronized void logMemoryInfo(final Context context,
            final String callFrom, final String extraInfo) {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);

        List<ActivityManager.RunningAppProcessInfo> procList = activityManager
                .getRunningAppProcesses();
        // Look for the camera process
        int i = 0;
        // Case-insensitive linear search by process name. When nothing matches, i ends equal to
        // size and the method returns early.
        while (i < procList.size()) {
            ActivityManager.RunningAppProcessInfo proc = procList.get(i);
            if (proc.processName.equalsIgnoreCase("com.sonyericsson.android.camera")) {
                break;
            }
            i++;
        }
        if (i == procList.size()) {
            return;
        }

        // Get memory info proc
        Debug.MemoryInfo memoryInfoProc = new Debug.MemoryInfo();
        // Debug.getMemoryInfo fills in figures for the calling process, not for the entry found
        // above.
        Debug.getMemoryInfo(memoryInfoProc);
    }
}
