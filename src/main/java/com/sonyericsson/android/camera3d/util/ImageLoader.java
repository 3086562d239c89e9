package com.sonyericsson.android.camera3d.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the image of a content Uri as a Bitmap, rotated by the given degrees.
 */
public class ImageLoader {
    private static final String TAG = "ImageLoader";

    private final Context mContext;
    private final Uri mUri;
    private final int mDegrees;

    /**
     * @param context context whose content resolver opens the Uri.
     * @param uri Uri of the image.
     * @param degrees clockwise rotation applied to the decoded image.
     */
    public ImageLoader(Context context, Uri uri, int degrees) {
        mContext = context;
        mUri = uri;
        mDegrees = degrees;
    }

    /**
     * Decodes and rotates the image.
     *
     * @return the bitmap, or null when the Uri cannot be opened or decoded.
     */
    public Bitmap load() {
        Bitmap bitmap = null;
        InputStream is = null;
        try {
            is = mContext.getContentResolver().openInputStream(mUri);
            bitmap = BitmapFactory.decodeStream(is);
        } catch (IOException | SecurityException | OutOfMemoryError e) {
            CameraLogger.e(TAG, "Load failed: " + mUri, e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // NOP
                }
            }
        }
        if (bitmap != null && mDegrees % 360 != 0) {
            Matrix m = new Matrix();
            m.setRotate(mDegrees);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), m, true);
            if (rotated != bitmap) {
                bitmap.recycle();
            }
            bitmap = rotated;
        }
        return bitmap;
    }
}
