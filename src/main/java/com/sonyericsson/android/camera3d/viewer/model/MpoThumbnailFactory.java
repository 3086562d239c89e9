/*
 * Builds a small thumbnail bitmap straight from an MPO file. It reads the representative JPEG
 * frame out of the container with MpoReader and decodes it at the largest power-of-two sample size
 * that still covers the target size. Panorama3dThumbnailUtils then fits the result to the exact
 * size. Read errors, format errors and out-of-memory end in a null result instead of an exception.
 */
package com.sonyericsson.android.camera3d.viewer.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sonyericsson.android.camera3d.mpo.MpoReader;
import com.sonyericsson.android.camera3d.util.CameraLogger;
import com.sonyericsson.android.camera3d.viewer.Constants;
import com.sonyericsson.android.media.panorama3d.provider.Panorama3dThumbnailUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public class MpoThumbnailFactory {

    private static final String TAG = MpoThumbnailFactory.class.getSimpleName();

    private static final int VALID_LENGTH_MIN = 1;

    /**
     * Frames longer than 9,000,000 bytes are rejected before any buffer is allocated.
     */
    private static final int VALID_LENGTH_MAX = 9 * 1000 * 1000;

    /**
     * Returns null if the frame cannot be read. Running out of memory is only logged and also
     * gives null.
     */
    public static Bitmap getMicroThumbnail(File mpo) {
        Bitmap result = null;
        try {
            byte[] imageData = getRepresentativeImageStream(mpo);
            if (imageData != null) {
                int width = 192;
                int height = 108;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Constants.BITMAP_PIXELFORMAT;
                // Sampling first keeps the full decode near the thumbnail size instead of the
                // whole frame size.
                options.inSampleSize = computeSampleSize(imageData, width, height);
                Bitmap rawdata = BitmapFactory.decodeByteArray(
                    imageData, 0, imageData.length, options);
                result = Panorama3dThumbnailUtils.extractThumbnail(rawdata,
                        width, height, 2);
            }
        } catch (OutOfMemoryError e) {
            CameraLogger.e(TAG, "Out of memory error occurs when"
                    + " 3D album creates a micro-thumbnail for the specified data;"
                    + mpo.getPath()
                    + ".This error is not critical, because it may be tempolary situation.");
        }
        return result;
    }

    /**
     * Keeps doubling the sample while the reduced image would still be at least width by height.
     * Example: a 1920x1080 frame for 192x108 passes at 2 (960x540), 4 (480x270) and 8 (240x135),
     * fails at 16 (120x67), and returns 8. If the bounds cannot be read, outWidth is -1, the first
     * check fails and 1 is returned.
     */
    private static int computeSampleSize(byte[] imageData, int width, int height) {
        int sample;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap data = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
        if (data != null) {
            data.recycle();
        }
        int sw = options.outWidth;
        int sh = options.outHeight;
        for (sample = 1; validateSampleSize(sw, sh, width, height, sample * 2); sample *= 2) {
        }
        return sample;
    }

    /**
     * Integer division rounds down, so an odd source size loses a pixel at each step.
     */
    private static boolean validateSampleSize(int sw, int sh, int dw, int dh, int sample) {
        int ow = sw / sample;
        int oh = sh / sample;
        return ow >= dw && oh >= dh;
    }

    /**
     * Returns null when the container holds no JPEG, the length is out of range, or any of the
     * listed exceptions occurs. Once opened, the reader is closed on every path.
     */
    private static byte[] getRepresentativeImageStream(File mpo) {
        MpoReader mpoReader = null;
        try {
            mpoReader = MpoReader.openMpoFile(mpo.getPath());
            if (mpoReader.getExtractJpegNum() <= 0) {
                return null;
            }
            int index = mpoReader.getRepresentativeImageIndex();
            int imageDataLength = mpoReader.getJpegDataLength(index);
            if (validateImageDataLength(imageDataLength)) {
                byte[] imageData = new byte[imageDataLength];
                mpoReader.getJpegData(index, imageData);
                return imageData;
            }
        } catch (OutOfMemoryError | IOException | MpoReader.MpoFormatException
                | InterruptedException | ExecutionException | TimeoutException e) {
        } finally {
            closeSilent(mpoReader);
        }
        return null;
    }

    private static boolean validateImageDataLength(int length) {
        return (length >= VALID_LENGTH_MIN) && (length <= VALID_LENGTH_MAX);
    }

    /**
     * An IllegalStateException on close is logged, not thrown, so it cannot replace the result of
     * the read.
     */
    private static void closeSilent(MpoReader mpoReader) {
        if (mpoReader != null) {
            try {
                mpoReader.closeMpoFile();
            } catch (IllegalStateException e) {
                CameraLogger.e(TAG,
                        "Could not close the specified object, because exception:"
                        + e.getMessage());
            }
        }
    }
}
