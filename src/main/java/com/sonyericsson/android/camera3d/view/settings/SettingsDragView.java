package com.sonyericsson.android.camera3d.view.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/**
 * Floating copy of a settings button that follows the finger while the button is dragged to a
 * new place in the category. It is a window of its own above the camera window.
 */
public class SettingsDragView extends View {
    private final WindowManager mWindowManager;
    private final Bitmap mBitmap;
    /** Touch point inside the copy, kept under the finger. */
    private final int mRegistrationX;
    private final int mRegistrationY;
    private WindowManager.LayoutParams mLayoutParams;

    /**
     * The bitmap is copied, so the caller may recycle it after show.
     *
     * @param bitmap Picture of the button, or null for a blank copy.
     * @param registrationX Touch x inside the button.
     * @param registrationY Touch y inside the button.
     * @param left Left of the part of the bitmap to show.
     * @param top Top of the part of the bitmap to show.
     * @param width Width of the copy.
     * @param height Height of the copy.
     */
    public SettingsDragView(Context context, Bitmap bitmap, int registrationX, int registrationY,
            int left, int top, int width, int height) {
        super(context);
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (bitmap != null) {
            new Canvas(mBitmap).drawBitmap(bitmap, -left, -top, null);
        }
        mRegistrationX = registrationX;
        mRegistrationY = registrationY;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(mBitmap.getWidth(), mBitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(mBitmap, 0, 0, null);
    }

    /**
     * Shows the copy with its touch point at the given screen position.
     */
    public void show(IBinder windowToken, int touchX, int touchY) {
        mLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                touchX - mRegistrationX, touchY - mRegistrationY,
                WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        mLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        mLayoutParams.token = windowToken;
        mWindowManager.addView(this, mLayoutParams);
    }

    /**
     * Moves the copy so its touch point is at the given screen position.
     */
    public void move(int touchX, int touchY) {
        mLayoutParams.x = touchX - mRegistrationX;
        mLayoutParams.y = touchY - mRegistrationY;
        mWindowManager.updateViewLayout(this, mLayoutParams);
    }

    public void remove() {
        mWindowManager.removeView(this);
        mBitmap.recycle();
    }
}
