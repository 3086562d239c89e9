/*
 * Draws a number from 0 to 99 as an image built from two digit bitmaps placed side by side. Each
 * digit is looked up in a resource table named by the view's first styled attribute, which is read
 * once at construction. setNumber stores the value, and updateBitmap composes a new bitmap and
 * sets it as the image. If no table was found, updateBitmap does nothing.
 */
package com.sonyericsson.android.camera3d.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.sonyericsson.android.camera3d.R;
import com.sonyericsson.android.camera3d.util.CameraLogger;

public class NumberImageView extends RotatableImageView {
    private static final String TAG = "NumberImageView";
    private static final int NON_FIGURE = 10;
    private int mNumber = 0;
    private Bitmap mBitmap = null;
    private TypedArray mNumberImageIdTable = null;

    public NumberImageView(Context context) {
        super(context);
        createNumberImageTable(context, null);
    }
    
    public NumberImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        createNumberImageTable(context, attrs);
    }
    
    public NumberImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createNumberImageTable(context, attrs);
    }
    
    /**
     * Reads index 0 of the NumberImageView attributes as a table resource id; when that id is 0
     * the error is logged and mNumberImageIdTable stays null.
     */
    protected void createNumberImageTable(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs,
                   R.styleable.NumberImageView);
        int tableId = array.getResourceId(0, 0);
        if (tableId == 0) {
            CameraLogger.e(TAG, "Can not get drawableTable.");
        } else {
            mNumberImageIdTable = getResources().obtainTypedArray(tableId);
        }
        array.recycle();
    }

    /**
     * Builds the bitmap for the current number if none exists yet, then passes the orientation to
     * the superclass.
     */
    public void setOrientationSensor(int orientation) {
        if (mBitmap == null) {
            updateBitmap();
        }
        super.setSensorOrientation(orientation);
    }
    
    public void setNumber(int num) {
        if (num > 99) {
            throw new IllegalArgumentException("num is over 99.");
        }        
        mNumber = num;
        updateBitmap();
    }

    private void createBitmap() {
        int num = mNumber;
        // Example: 42 reads table entries 4 and 2; 7 has a tens digit of 0, so entry NON_FIGURE
        // stands in for the leading zero, followed by entry 7.
        int onesDigit = num % 10;
        int tenthsDigit = num / 10;
        if (tenthsDigit == 0) {
            tenthsDigit = NON_FIGURE;
        }
        Bitmap tenthsDigitImage = BitmapFactory.decodeResource(
                getResources(), mNumberImageIdTable.getResourceId(tenthsDigit,
                        NON_FIGURE));
        Bitmap onesDigitImage = BitmapFactory.decodeResource(getResources(),
                mNumberImageIdTable.getResourceId(onesDigit, 0));

        // The height comes from the tens image only, so the digit images are expected to share one
        // height.
        int width = tenthsDigitImage.getWidth() + onesDigitImage.getWidth();
        int height = tenthsDigitImage.getHeight();
        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(mBitmap);
        Paint p = new Paint();
        c.drawBitmap(tenthsDigitImage, 0f, 0f, p);
        c.drawBitmap(onesDigitImage, tenthsDigitImage.getWidth(), 0f, p);
    }

    public void updateBitmap() {
        if (mNumberImageIdTable == null) {
            return;
        }
        createBitmap();
        setImageBitmap(mBitmap);
        requestLayout();
    }
}
