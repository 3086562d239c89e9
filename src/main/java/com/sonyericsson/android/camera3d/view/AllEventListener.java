package com.sonyericsson.android.camera3d.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Layer over the viewfinder. While touch events are disabled it takes every touch, so nothing
 * beneath it reacts; while enabled it lets them through.
 */
public class AllEventListener extends FrameLayout {
    private boolean mIsTouchEventEnabled = true;

    public AllEventListener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void enableTouchEvent() {
        mIsTouchEventEnabled = true;
    }

    public void disableTouchEvent() {
        mIsTouchEventEnabled = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return !mIsTouchEventEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !mIsTouchEventEnabled;
    }
}
