/*
 * Stand-in for the vendor runtime theme API (com.sonyericsson.theme), which exists only in the
 * phone's firmware. A stock Configuration carries no theme, so no theme component is found.
 */
package com.sonyericsson.theme;

import android.content.ComponentName;
import android.content.res.Configuration;

/**
 * Reads the theme selected in a Configuration.
 */
public class RuntimeThemeConfiguration {

    private RuntimeThemeConfiguration() {
    }

    /**
     * Returns the theme service named by the configuration, or null when no theme is installed,
     * as on a device without vendor themes.
     */
    public static ComponentName getThemeComponentFromConfiguration(Configuration config) {
        return null;
    }
}
