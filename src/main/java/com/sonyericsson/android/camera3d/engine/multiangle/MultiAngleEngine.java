package com.sonyericsson.android.camera3d.engine.multiangle;

import android.graphics.Rect;

import com.sonyericsson.android.camera3d.engine.common.StitchException;
import com.sonyericsson.android.camera3d.nativememory.NativeByteArray;

/**
 *  This class provides the native methods of the Multi-Angle stitching engine.
 */
public class MultiAngleEngine {

    /**
     * Creates a new MultiAngleEngine.
     * This method should be called before any other method when using Multi-Angle feature.
     * @param imageWidth the width of input image
     * @param imageHeight the height of input image
     * @param numFrame the number of frame for stitching
     * @param resizeRatio the ratio to resize input frame
     * @param inBuff input buffer for stitching
     * @param outBuff output buffer for stitching
     * @param workBuff work buffer for stitching
     */
    public static native void init(
            final int imageWidth, final int imageHeight, final int numFrame, final int resizeRatio,
            final NativeByteArray[] inBuff, final NativeByteArray outBuff,
            final NativeByteArray workBuff);

    /**
     * Free memories and deletes Multi-Angle stitching Engine.
     * This method should be called at last of Multi-Angle shooting.
     */
    public static native void free();

    /**
     * Starts Multi-Angle stitching.
     */
    public static native void start();

    /**
     * Finishes Multi-Angle stitching.
     * @throws StitchException when stop is failed
     */
    public static native void stop() throws StitchException;

    /**
     * The method to set the callback function to receive notification when Stitching is
     * finished.
     * @param callback the callback
     */
    public static native void setCallback(final PutImageCallback callback);

    /**
     * Puts Y UV bytes into the Multi-Angle stitching algorithm
     * @param yuv Y UV bytes
     * @param callback the callback
     * @throws StitchException when stitching is failed
     */
    public static native void putImageYuv420Sp(
            final NativeByteArray yuv, final PutImageCallback callback)
            throws StitchException;

    /**
     * getState
     * @return the thread status
     */
    public static native int getState();

    /**
     * Gets the error code.
     * @return The error code.
     */
    public static native int getErrorID();

    /**
     * Gets the percentage of stitched view
     * @return The percentage of stitched view.
     */
    public static native double getStitchedPercentage();

    /**
     * Gets the rectangle of stitched view
     * @param side the side of the stitched view
     * @param rect rect of the stitched output
     */
    public static native void getStitchedRect(final int side, final Rect rect);

    /**
     * Sets the minimum output size.
     * @param width the width of the output image
     * @param height the height of the output image
     */
    public static native void setMinimumOutSize(final int width, final int height);

    /**
     * getLimitNumDiscardFrames
     * @return number of frames that droped before stitching start.
     */
    public static native int getLimitNumDiscardFrames();

    /**
     * Sets the limit of number of frames that droped before stitching start.
     * @param limitNum the limit of number of frames
     */
    public static native void setLimitNumDiscardFrames(final int limitNum);

    /**
     * getThresholdCounterMoving
     * @return the threshold to judge whether sweeping is too slow image
     */
    public static native int getThresholdCounterMoving();

    /**
     * setThresholdCounterMoving
     * @param num the threshold to judge whether sweeping is too slow image
     */
    public static native void setThresholdCounterMoving(final int num);

    /**
     * Sets limit of GMV for checking moving direction.
     * @param min the low limit number of pixels
     * @param max the high limit number of pixels
     */
    public static native void setLimitGmvMoving(final int min, final int max);

    /**
     * getDisparityOffset
     * Disparity into number of blocks to be discarded from the beginning of
     * and of the space between the width of a view value.
     * @return disparity value offset (in blocks not pixels).
     */
    public static native int getDisparityOffset();
    /**
     * setDisparityOffset
     * Disparity into number of blocks to be discarded from the beginning of
     * and of the space between the width of a view value.
     * @param offset disparity value offset (in blocks not pixels).
     */
    public static native void setDisparityOffset(final int offset);

    /**
     * getViewPointOffset
     * It is offset disparity. This value is used by viewpoint.
     * This method uses pixels.
     * @return disparity value offset in pixels.
     */
    public static native int getViewPointOffset();

    /**
     * setViewPointOffset
     * It is offset disparity. This value is used by viewpoint.
     * This method uses pixels.
     * @param offset disparity value offset (in pixels).
     */
    public static native void setViewPointOffset(final int offset);
}
