/*
 * Shows a photo stack thumbnail's bitmap, center-cropped, and blinks it while the caller says its
 * shot is being stored. setThumbnail remembers the shown bitmap so it re-sets the image only when
 * the bitmap changes.
 */
package com.sonyericsson.android.camera.photostack;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.sonyericsson.android.camera.photostack.ThumbnailCache.Thumbnail;

/**
 * One thumbnail of the photo stack tray. While its shot is being stored it can blink (the storing
 * animation).
 */
public class ThumbnailView extends ImageView {
    /**
     * Half a blink in ms: alpha falls from 1.0 to 0.3, then reverses, repeating endlessly.
     */
    private static final int STORING_BLINK_DURATION = 500;

    private Thumbnail mThumbnail = null;
    private Bitmap mShownImage = null;

    public ThumbnailView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
    }

    /**
     * Shows thumbnail (null for none): its image, and the storing animation if storing.
     */
    public void setThumbnail(Thumbnail thumbnail, boolean storing) {
        mThumbnail = thumbnail;
        Bitmap image = (thumbnail == null) ? null : thumbnail.getImage();
        // A recycled bitmap can't be drawn, so it is shown as none.
        if (image != null && image.isRecycled()) {
            image = null;
        }
        if (image != mShownImage) {
            mShownImage = image;
            setImageBitmap(image);
        }
        if (storing) {
            // A running blink is kept, not restarted, so repeated calls don't reset its phase.
            if (getAnimation() == null) {
                Animation blink = new AlphaAnimation(1.0f, 0.3f);
                blink.setDuration(STORING_BLINK_DURATION);
                blink.setRepeatMode(Animation.REVERSE);
                blink.setRepeatCount(Animation.INFINITE);
                startAnimation(blink);
            }
        } else {
            cancelStoringAnimation();
        }
    }

    public Thumbnail getThumbnail() {
        return mThumbnail;
    }

    public void cancelStoringAnimation() {
        // Clears any animation of the view, not only the blink.
        clearAnimation();
    }
}
