package com.sonyericsson.android.camera3d.engine.panorama;

import android.graphics.Rect;

/**
 * The class that is used as a data structure to get information from C++
 *
 */
public class NativeStitchedYuvImage {

    /** The handle of the NativeByteArray */
    public long memoryHandle;

    /** The rectangle of the output*/
    public Rect area;

    /**
     * The constructor of NativeStitchedYuvImage
     */
    public NativeStitchedYuvImage() {
        memoryHandle = 0;
        // Allocated here so set() and native code always find a Rect, never null.
        area = new Rect();
    }

    /**
     * The method to set the bounds of the output area
     * @param left :Coordinates of the left edge
     * @param top :Coordinates of the top edge
     * @param stitchWidth :Right edge of the area you want to stitching
     * @param height :Bottom edge of the area you want to stitching
     */
    public void set(final int left, final int top, final int stitchWidth, final int height) {
        // Rect.set takes right and bottom edges, so set(10, 0, 100, 50) gives an area 90 wide.
        area.set(left, top, stitchWidth, height);
    }
}
