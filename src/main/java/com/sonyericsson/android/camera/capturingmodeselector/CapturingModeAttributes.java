/*
 * Immutable description of one capturing mode. It holds the mode id, its camera or video type, the
 * icon, large icon and text resource ids, a bitmask of visible flags that enable it, and whether
 * it is always kept out of lists.
 */
package com.sonyericsson.android.camera.capturingmodeselector;

@SuppressWarnings("javadoc")
public class CapturingModeAttributes {
    private static final String TAG = "CapturingMode";

    private final CapturingModeSelectorController.CapturingModeId mModeId;
    private final Type mType;
    private final int mIconId;
    private final int mLargeIconId;
    private final int mTextId;
    /**
     * A value of -1 has every bit set, so isEnable returns true for any flag.
     */
    private final int mEnableVisibleFlag;
    private final boolean mAlwaysInvisible;

    CapturingModeAttributes(final CapturingModeSelectorController.CapturingModeId modeId,
            final Type type, final int iconId, final int largeIconId, final int textId,
            final int enableVisibleFlag, final boolean alwaysInvisible) {
        mModeId = modeId;
        mType = type;
        mIconId = iconId;
        mLargeIconId = largeIconId;
        mTextId = textId;
        mEnableVisibleFlag = enableVisibleFlag;
        mAlwaysInvisible = alwaysInvisible;
    }

    public Type getType() {
        return mType;
    }

    public CapturingModeSelectorController.CapturingModeId getModeId() {
        return mModeId;
    }

    public int getIconId() {
        return mIconId;
    }

    public int getLargeIconId() {
        return mLargeIconId;
    }

    public int getTextId() {
        return mTextId;
    }
    
    public int getEnableVisibleFlag() {
        return mEnableVisibleFlag;
    }

    /**
     * This method ignores the value of mAlwaysInvisible.
     */
    public boolean isEnable(int visibleFlag) {
        // Every bit of the requested flag must be present. For example, with mEnableVisibleFlag 1,
        // flag 1 gives true and flag 2 gives 1&2=0, so false. Flag 0 always gives true.
        return ((mEnableVisibleFlag & visibleFlag) == visibleFlag);
    }

    public boolean isAlwaysInvisible() {
        return mAlwaysInvisible;
    }

    enum Type {
        Camera, Video, Non,
    }
}
