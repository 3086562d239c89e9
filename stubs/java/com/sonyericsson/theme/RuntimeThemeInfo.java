/*
 * Stand-in for the vendor runtime theme API (com.sonyericsson.theme), which exists only in the
 * phone's firmware. A theme service names its application background as a drawable resource in
 * its meta-data.
 */
package com.sonyericsson.theme;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Drawable;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * One installed theme, described by its service.
 */
public class RuntimeThemeInfo {

    /** Meta-data key of the background drawable in the theme service. */
    private static final String APPLICATION_BACKGROUND = "application_background";

    private final ServiceInfo mServiceInfo;

    public RuntimeThemeInfo(Context context, ServiceInfo serviceInfo) {
        mServiceInfo = serviceInfo;
    }

    /**
     * Loads the theme's application background from the theme package, or returns null when the
     * theme has none.
     */
    public Drawable loadApplicationBackground(PackageManager pm)
            throws IOException, XmlPullParserException {
        int resId = mServiceInfo.metaData == null ? 0
                : mServiceInfo.metaData.getInt(APPLICATION_BACKGROUND);
        if (resId == 0) {
            return null;
        }
        return pm.getDrawable(mServiceInfo.packageName, resId, mServiceInfo.applicationInfo);
    }
}
