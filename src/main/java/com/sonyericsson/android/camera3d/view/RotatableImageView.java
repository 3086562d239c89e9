package com.sonyericsson.android.camera3d.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose image is drawn turned by -90 degrees about its center while the sensor
 * orientation is portrait, so it stays upright on the landscape-locked screen.
 */
public class RotatableImageView extends ImageView {
    private static final float ROTATE_DEGREE = -90;
    private int mOrientation = Configuration.ORIENTATION_LANDSCAPE;
    /** Set by fixRotation; sensor changes are then ignored. */
    private boolean mIsFixed = false;

    public RotatableImageView(Context context) {
        super(context);
    }

    public RotatableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RotatableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @param orientation Configuration.ORIENTATION_PORTRAIT turns the image; any other value
     *            draws it as is.
     */
    public void setSensorOrientation(int orientation) {
        if (!mIsFixed) {
            mOrientation = orientation;
            invalidate();
        }
    }

    /**
     * Keeps the image in the given orientation whatever the sensor reports later.
     */
    public void fixRotation(int orientation) {
        mOrientation = orientation;
        mIsFixed = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            canvas.rotate(ROTATE_DEGREE, getWidth() / 2f, getHeight() / 2f);
        }
        super.onDraw(canvas);
    }
}
