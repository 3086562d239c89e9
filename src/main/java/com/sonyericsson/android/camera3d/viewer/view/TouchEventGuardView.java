package com.sonyericsson.android.camera3d.viewer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * The root of the viewer's views. While its guard rejects touch events (during 3D output), they
 * are consumed here and reach none of the child views.
 */
public class TouchEventGuardView extends FrameLayout {

    /**
     * Switches the rejection of touch events.
     */
    public interface TouchEventGuard {
        /**
         * @param reject {@code true} to drop touch events.
         */
        void rejectTouchEvent(boolean reject);
    }

    private boolean mRejectTouchEvent = false;

    private final TouchEventGuard mClient = new TouchEventGuard() {
        @Override
        public void rejectTouchEvent(boolean reject) {
            mRejectTouchEvent = reject;
        }
    };

    public TouchEventGuardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @return the guard of this view.
     */
    public TouchEventGuard getClient() {
        return mClient;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return mRejectTouchEvent || super.dispatchTouchEvent(event);
    }
}
