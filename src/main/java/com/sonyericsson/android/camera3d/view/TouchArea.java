/*
 * Hosts an ImageView with id touch_area and forwards touches on it to the controller, but only
 * while the touch capture setting is "VIEW_FINDER". An ACTION_UP that lands outside the image is
 * rewritten as ACTION_CANCEL before it is forwarded. Touches on the surrounding layout are
 * consumed while a controller is set, but they are never forwarded. setController and
 * setTouchCaptureSetting together decide whether anything reaches the controller.
 */
package com.sonyericsson.android.camera3d.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sonyericsson.android.camera3d.BaseController;
import com.sonyericsson.android.camera3d.R;

public class TouchArea extends RelativeLayout {
    /** The tag for logging. */
    private static final String TAG = "TouchArea";
    private ImageView mTouchArea;
    private OnTouchListener mController;
    private String mCurrentTouchCaptureSetting;

    public TouchArea(Context context) {
        this(context, null);
    }

    public TouchArea(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchArea(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // If the inflated layout has no child with this id, findViewById returns null and the next
        // line throws.
        mTouchArea = (ImageView) findViewById(R.id.touch_area);
        mTouchArea.setOnTouchListener(new TouchAreaListener());
        // Background touches get their own listener so that they are handled separately from
        // touches on the image.
        setOnTouchListener(new BackgroundListener());
    }

    public void setController(BaseController controller) {
        mController = controller;
    }

    public boolean doTouch(View v, MotionEvent event) {
        boolean res = false;
        if (mController != null) {
            res = mController.onTouch(v, event);
        }
        return res;
    }

    public void setOrientation(int orientation) {
    }

    private class TouchAreaListener implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A null setting also returns false here, because equals is called on the literal.
            if (!"VIEW_FINDER".equals(mCurrentTouchCaptureSetting)) {
                return false;
            }

            switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                if (!contains(event)) {
                    // The event is changed in place, so the controller sees a cancel instead of a
                    // release when the finger lifts outside the image.
                    event.setAction(MotionEvent.ACTION_CANCEL);
                }
                break;
            }
            return doTouch(v, event);
        }

        private boolean contains(MotionEvent event) {
            int rawX = (int) event.getRawX();
            int rawY = (int) event.getRawY();
            Rect globalRect = new Rect();
            // Raw coordinates are compared with the image's visible rectangle in global
            // coordinates rather than with view-local coordinates.
            mTouchArea.getGlobalVisibleRect(globalRect);
            return globalRect.contains(rawX, rawY);
        }
    }

    private class BackgroundListener implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true consumes the gesture whenever a controller exists, even though
            // nothing is passed on.
            return mController != null;
        }
    }

    public void setTouchCaptureSetting(String touchCaptureSetting) {
        mCurrentTouchCaptureSetting = touchCaptureSetting;
    }
}
