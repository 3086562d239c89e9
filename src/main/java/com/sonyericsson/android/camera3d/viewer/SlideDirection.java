package com.sonyericsson.android.camera3d.viewer;

import com.sonyericsson.android.camera3d.viewer.model.MpoContent;

/**
 * The direction a new content slides in: LEFT when it follows the previous one (it enters from
 * the right), RIGHT when it precedes it, NONE when there is nothing to slide from.
 */
public enum SlideDirection {
    LEFT,
    RIGHT,
    NONE;

    /**
     * Detects the slide direction from the indexes of the two contents.
     *
     * @param previous the content shown before, may be null.
     * @param current the content shown now, may be null.
     * @param mirror whether the layout is mirrored; swaps LEFT and RIGHT.
     * @return the direction.
     */
    public static SlideDirection detectSlideDirection(MpoContent previous, MpoContent current,
            boolean mirror) {
        if (previous == null || current == null || previous.getIndex() == current.getIndex()) {
            return NONE;
        }
        boolean forward = current.getIndex() > previous.getIndex();
        return (forward != mirror) ? LEFT : RIGHT;
    }
}
