package com.sonyericsson.android.camera.capturingmodeselector.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Utilities shared by the capturing mode selector.
 */
public class CommonUtility {

    private CommonUtility() {
    }

    /**
     * Checks whether a package is installed.
     *
     * @param packageName Name of the package.
     * @param context Context whose package manager is asked.
     * @return true if the package is installed.
     */
    public static boolean isPackageExist(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
