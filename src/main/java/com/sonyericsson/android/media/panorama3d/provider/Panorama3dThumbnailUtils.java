package com.sonyericsson.android.media.panorama3d.provider;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

/**
 * Thumbnail generation for 3D media, handed on to {@link ThumbnailUtils}.
 */
public final class Panorama3dThumbnailUtils {

    private Panorama3dThumbnailUtils() {
    }

    /**
     * Creates a thumbnail of a JPEG file.
     *
     * @param filePath path of the JPEG file.
     * @param kind {@link Panorama3dMediaStore.Mpo3dPictureThumb#MINI_KIND} or
     *            {@link Panorama3dMediaStore.Mpo3dPictureThumb#MICRO_KIND}.
     * @return the thumbnail, or null when the file cannot be decoded.
     */
    public static Bitmap createImageThumbnail(String filePath, int kind) {
        return ThumbnailUtils.createImageThumbnail(filePath, kind);
    }

    /**
     * Creates a centred bitmap of the given size from source.
     *
     * @param source the bitmap, may be null.
     * @param width target width.
     * @param height target height.
     * @param options 2 (OPTIONS_RECYCLE_INPUT) recycles source.
     * @return the thumbnail, or null when source is null.
     */
    public static Bitmap extractThumbnail(Bitmap source, int width, int height, int options) {
        return ThumbnailUtils.extractThumbnail(source, width, height, options);
    }
}
