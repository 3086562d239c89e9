package com.sonyericsson.android.camera3d.exif;

import android.location.Location;
import android.media.ExifInterface;

/**
 * Additional information written to Exif.
 *
 */
public class ExifOption {
    /** Camera information. */
    public String mModel;

    /** The date and time when the original image data was generated. */
    public String mDateTime;

    /** The pixel X dimension of main image. */
    public long mPixelXDimension;

    /** The pixel Y dimension of main image. */
    public long mPixelYDimension;

    /** Location information when GPS_info is recorded */
    public Location mGPSOption;

    /** Thumbnail data in JPEG format. */
    public byte[] mThumbnailData;

    /** Data length of Thumbnail data in JPEG format. Use mThumbnailData. */
    public long mThumbnailDataLength;

    /** The orientation of the camera relative to the scene */
    public int mOrientation = ExifInterface.ORIENTATION_NORMAL;

}
