package com.sonyericsson.android.camera3d.engine.panorama;

import com.sonyericsson.android.camera3d.engine.common.StitchException;
import com.sonyericsson.android.camera3d.nativememory.NativeByteArray;

/**
 * This class provides the native methods of the Panorama stitching engine.
 *
 */
public class PanoramaEngine {

    /**
     * The method to start Panorama of the 3D
     * @param in Pointer to the input buffer
     * @param out Pointer to output buffer
     * @param concatDirection Where do you enter a direction
     * @param imageWidth Width of the input image
     * @param imageHeight Height of the input image
     * @param totalFrames Number of frames to be injected
     * @param imageScale Scale of the input picture
     * @param leftNum Number of frames to discard at the beginning of the stitching
     * @param rightNum Number of frames to discard at the end of the stitching
     * @param bufSize size of yuvbuffer plane
     */
    public static native void startPanorama3d(
            final NativeByteArray in, final NativeByteArray out,
            final int concatDirection, final int imageWidth, final int imageHeight,
            final int totalFrames, final int imageScale,
            final int leftNum, final int rightNum, final int bufSize);

    /**
     * The method to cancel panorama(3D and 2D both)
     */
    public static native void cancelPanorama();

    /**
     * The method to put the image into the Panorama algorithm
     * @param yuv :yuv buffer
     * @throws StitchException when stitching is failed
     */
    public static native void putImageYuv420Sp(final NativeByteArray yuv) throws StitchException;

    /**
     * Get_stitched percentage
     * @return Percentage stitching also changes successively
     */
    public static native double getStitchedPercentage();

    /**
     * The method to finish the Panorama algorithm.
     * Finish stitching of 3D and obtain an image of width and height, respectively.
     * @param lhsBuff NativeStitchdYuvImage buffer of L image
     * @param rhsBuff NativeStitchdYuvImage buffer of R image
     * @throws StitchException when stitching is failed
     */
    public static native void stopPanorama3d(final NativeStitchedYuvImage lhsBuff,
            final NativeStitchedYuvImage rhsBuff) throws StitchException;

    /**
     * The method to start the Panorama of 2D
     * @param buff1 :buffer
     * @param imgWidth :Width of the input image
     * @param imgHeight  :Height of the input image
     * @param imgScale :Scale of the input picture
     * @param maxFrame :Number of frames to injected
     * @param concatDirection :Where do you enter a direction
     * @param bufSize :size of yuvbuffer plane
     */
    public static native void startPanorama2d(
            final NativeByteArray buff1, final int imgWidth,
            final int imgHeight, final int imgScale, final int maxFrame,
            final int concatDirection, final int bufSize);

    /**
     * Get the size after stitching and put in stitchedSize obtained on the spot.
     * Obtain the position and size of the point at which start the buffer also by frame.
     *
     * @param buff: Image buffer with NativeStitchedYuvImage
     * @throws StitchException when stitching is failed
     */
    public static native void stopPanorama2d(final NativeStitchedYuvImage buff)
            throws StitchException;

    /**
     * Get_stitched of the length of the image
     * @return Length of the width and height of the image
     */
    public static native int getStitchedSize();

    /**
     * Get the length of the output buffer
     * @return Length of the output buffer
     */
    public static native int getOutbufferLength();

    /**
     * Set_limit of the number frame to be discarded while imaging.
     * @param limitNum :Setting number of frames to discard
     */
    public static native void setLimitNumDiscardFrames(final int limitNum);

    /**
     * The method that returns a value without Judgement in moving area
     * @param num :Threshold value to ignore the area is moving
     */
    public static native void setThresholdCounterMoving(final int num);
}
