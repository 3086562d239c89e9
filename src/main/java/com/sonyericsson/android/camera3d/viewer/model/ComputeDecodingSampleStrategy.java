package com.sonyericsson.android.camera3d.viewer.model;

import com.sonyericsson.android.camera3d.viewer.Constants;

/**
 * Computes the sampling size used for decoding a bitmap.
 */
public class ComputeDecodingSampleStrategy {
    /**
     * The two limits are 1 MiB and 8 MiB. With a 2 MiB file the decoding limit is (8 MiB - 2 MiB)
     * / 2 = 3 MiB per bitmap.
     */
    private static final int DECODING_BITMAP_MINIMUM = 1048576;
    private static final int DECODING_MEMORY_LIMIT = 8388608;
    private static final String TAG = "ComputeDecodingSampleStrategy";

    /**
     * Bytes per pixel of Constants.BITMAP_PIXELFORMAT, looked up once in the constructor.
     */
    private final int mByteRaye;

    /**
     * Create ComputeDecodingSampleStrategy object.
     */
    public ComputeDecodingSampleStrategy() {
        Integer bytes = Constants.PIXELFORMAT_TO_BYTES.get(Constants.BITMAP_PIXELFORMAT);
        if (bytes == null) {
            throw new IllegalArgumentException("The specified format is unknown.");
        }

        mByteRaye = bytes.intValue();
    }

    /**
     * Compute sample size.
     *
     * @param filesize
     *            decoding file size
     * @param baseWidth
     *            image width in pixels
     * @param baseHeight
     *            image height in pixels
     * @return sample size, or 0 if there is not enough memory for decoding.
     */
    public int computeSample(int filesize, int baseWidth, int baseHeight) {
        // The memory left after the file itself is shared by two decoded bitmaps.
        int decodingLimit = (DECODING_MEMORY_LIMIT - filesize) / 2;
        // Files larger than 6 MiB leave less than 1 MiB per bitmap, so 0 is returned and nothing
        // is decoded.
        if (decodingLimit < DECODING_BITMAP_MINIMUM) {
            return 0;
        }

        // Double the sample size until the decoded bitmap fits into the limit.
        int sample = 1;
        // For example, 4000x3000 at 4 bytes per pixel with a 3145728-byte limit needs sample 4,
        // because 1000 * 750 * 4 = 3000000 bytes.
        while (getBytes(baseWidth, baseHeight, sample) > decodingLimit) {
            sample *= 2;
        }
        return sample;
    }

    private int getBytes(int width, int height, int sample) {
        // Width is divided before multiplying by height, so each division truncates on its own.
        int w = width / sample;
        w = w * height / sample;
        return w * mByteRaye;
    }

}
