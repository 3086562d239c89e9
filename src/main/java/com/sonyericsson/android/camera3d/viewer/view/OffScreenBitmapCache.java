/*
 * Owns the bitmaps it hands to ImageViews, reusing one while its size still matches and recycling
 * it otherwise. Only bitmaps created here are ever recycled; a bitmap the view got elsewhere is
 * just detached. Any ImageView passed in must hold a BitmapDrawable or nothing, because of the
 * cast.
 */
package com.sonyericsson.android.camera3d.viewer.view;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.sonyericsson.android.camera3d.viewer.Constants;

import java.util.ArrayList;
import java.util.List;

public class OffScreenBitmapCache {
    @SuppressWarnings("unused")
    private static final String TAG = "OffScreenBitmapCache";
    private final List<Bitmap> mBitmaps = new ArrayList<Bitmap>();

    public void clear() {
        for(Bitmap b: mBitmaps) {
            b.recycle();
        }
        mBitmaps.clear();
    }
    
    public Bitmap reset(ImageView imageView, int width, int height) {
        Bitmap bitmap = null;
        BitmapDrawable prevDrawable = (BitmapDrawable) imageView.getDrawable();
        imageView.setImageDrawable(null);
        Bitmap prevBitmap = (prevDrawable != null) ? prevDrawable.getBitmap() : null;
        
        if (mBitmaps.contains(prevBitmap)
                && prevBitmap != null) {
            // Example: an owned 320x240 bitmap is reused for a 320x240 request, but a 640x480
            // request recycles it and creates a new one. The view is left empty either way, so the
            // caller must set the returned bitmap on it.
            if (height != prevBitmap.getHeight() || 
                    width != prevBitmap.getWidth()) {
                mBitmaps.remove(prevBitmap);
                prevBitmap.recycle();
            } else {
                bitmap = prevBitmap;
            }
        }

        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(width, height, Constants.BITMAP_PIXELFORMAT);
            mBitmaps.add(bitmap);
        }
        
        return bitmap;
    }
    
    public void release(ImageView imageView) {
        Bitmap prevBitmap = null;
        BitmapDrawable prevDrawable = (BitmapDrawable) imageView.getDrawable();
        imageView.setImageDrawable(null);
        prevBitmap = (prevDrawable != null) ? prevDrawable.getBitmap() : null;
        // A bitmap not created by this cache, or no bitmap at all, is left alone.
        if (mBitmaps.contains(prevBitmap)) {
            mBitmaps.remove(prevBitmap);
        } else {
            return;
        }
        
        if (prevBitmap != null) {
            prevBitmap.recycle();
        }
    }
}
