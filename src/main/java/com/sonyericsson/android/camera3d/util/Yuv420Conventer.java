package com.sonyericsson.android.camera3d.util;

import com.sonyericsson.android.camera3d.WorkArea;
import com.sonyericsson.android.camera3d.YuvOutBuffer;

/**
 * Yuv420 conventer class
 */
public class Yuv420Conventer {
    /** Log tag */
    private static String TAG = "Yuv420";

    /**
     * Convert the frame data in YUV format. (NV12 -> NV21)
     * @param yuvOutBufferArray YuvOutBuffer array
     * @return YuvOutBuffer array
     */
    public static YuvOutBuffer.YuvOutData[] convertNv12ToNv21(final YuvOutBuffer.YuvOutData[] yuvOutBufferArray) {

        final long startTime = System.currentTimeMillis();

        // One work buffer, sized from the first entry, is reused for every entry. The array must
        // therefore not be empty, and no later entry may need more bytes than the first. The lock
        // is released only after the loop.
        final byte[] yuvBuffer = WorkArea.getInstance().lock(yuvOutBufferArray[0].mBuffer.getLength());

        for (int i = 0; i < yuvOutBufferArray.length; i++) {
            final long startTime2 = System.currentTimeMillis();

            YuvOutBuffer.convertNativeByteArrayToByteArray(yuvOutBufferArray[i].mBuffer, yuvBuffer);

            // The swap happens in the work buffer, and only mImageByteLength bytes are written
            // back.
            convertNv12ToNv21(yuvBuffer, yuvOutBufferArray[i].mImageByteLength);

            yuvOutBufferArray[i].mBuffer.writeTo(0, yuvBuffer, yuvOutBufferArray[i].mImageByteLength);
        }

        WorkArea.getInstance().unlock();

        return yuvOutBufferArray;
    }

    /**
     * Convert the frame data in YUV format. (NV12 -> NV21)
     * @param yuv YUV frame data, converted in place
     * @param length Byte length
     * @return the converted frame data
     */
    public static byte[] convertNv12ToNv21(final byte[] yuv, final int length) {
        if (yuv != null) {
            // NV12 and NV21 hold a Y plane followed by interleaved chroma at half the Y size, so
            // length is 1.5 times the Y size. Example: 640x480 gives a length of 460800, a Y size
            // of 307200 and 76800 chroma pairs.
            final int size = (int) (length / 1.5f);
            final int UVSize = size / 4;

            // Swapping each two-byte pair turns the U,V order into V,U. A null array is returned
            // as null.
            for (int i = 0; i < UVSize; i++) {
                final int uIndex = i * 2 + size;
                final int vIndex = uIndex + 1;
                final byte temp = yuv[uIndex];

                yuv[uIndex] = yuv[vIndex];
                yuv[vIndex] = temp;
            }
        }
        return yuv;
    }
}
