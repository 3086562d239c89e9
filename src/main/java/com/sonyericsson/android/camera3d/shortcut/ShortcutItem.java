/*
 * Holds one shortcut entry: the icon, label and action are fixed at construction, while the target
 * component and a single extra pair are set later and read directly as public fields.
 */
package com.sonyericsson.android.camera3d.shortcut;

/**
 * Model class to hold setting values for a short cut item.
 *
 */
public final class ShortcutItem {
    public final int mIconResourceId;
    public final int mTextResourceId;
    public final String mAction;

    public String mPackageName;
    public String mClassName;
    public String mExtraKey;
    public String mExtraValue;

    public ShortcutItem(int iconResourceId, int titleResourceId, String action) {
        mIconResourceId = iconResourceId;
        mTextResourceId = titleResourceId;
        mAction = action;
    }

    public void setClassName(String packageName, String className) {
        mPackageName = packageName;
        mClassName = className;
    }

    /**
     * Only one extra pair is kept; a second call replaces the first.
     */
    public void setExtras(String key, String value) {
        mExtraKey = key;
        mExtraValue = value;
    }

}
