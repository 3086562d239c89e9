package com.sonyericsson.android.camera3d.viewer.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gesture detector.
 *
 */
public class ReviewGestureDetector {

    /** Tag. */
    private static final String TAG = "ReviewGestureDetector";

    /** The interval time for receiving gesture detection. */
    private static final int GESTUREDETECT_INTERVAL = 500;
    
    /** ZOOM RATIO MINIMUM. */
    protected static final float ZOOM_RAITIO_MINIMUM = 1.1f;
    
    /** ZOOM RATIO MAXIMUM. */
    protected static final float ZOOM_RAITIO_MAXIMUM = 16.0f;
    
    /** ZOOM RATIO for DoubleTap. */
    protected static final float ZOOM_RAITIO_DOUBLETAP = 3.0f;

    /** Touch listener. */
    private final ReviewGestureListener mListener;

    /** Gesture detector. */
    private final GestureDetector mGestureDetector;
    
    /**
     * Single tap up goes to the listener, which may be null here; scroll, long press and fling go
     * to the overridable onImage methods.
     */
    private final GestureDetector.OnGestureListener mOnGestureListener = 
                    new GestureDetector.OnGestureListener() {
        
        @Override
        public boolean onSingleTapUp(final MotionEvent e) {

            return (mListener != null) ? mListener.onSingleTapUp() : false;
        }
        
        @Override
        public void onShowPress(final MotionEvent e) {
            
        }
        
        @Override
        public boolean onScroll(final MotionEvent e1, final MotionEvent e2,
                final float distanceX, final float distanceY) {
            
            return onImageScroll(e1, e2, distanceX, distanceY);
        }
        
        @Override
        public void onLongPress(final MotionEvent e) {

            onImageLongPress(e);
        }
        
        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2,
                final float velocityX, final float velocityY) {

            return onImageFling(e1, e2, velocityX, velocityY);
        }
        
        @Override
        public boolean onDown(final MotionEvent e) {

            return false;
        }
    };

    private final GestureDetector.OnDoubleTapListener mOnDoubleTapListener = 
                    new GestureDetector.OnDoubleTapListener() {
        
        @Override
        public boolean onSingleTapConfirmed(final MotionEvent e) {
            
            return false;
        }
        
        // This fires for every event of the second tap (down, moves, up). They share one down
        // time, so the interval check lets only the first through.
        @Override
        public boolean onDoubleTapEvent(final MotionEvent e) {
            
            return onImageDoubleTap(e);
        }
        
        @Override
        public boolean onDoubleTap(final MotionEvent e) {
            
            // Zoom toggling happens in onDoubleTapEvent instead, so this returns false.
            return false;
        }
    };
    
    /** Indicate whether now zooming or not. */
    protected boolean mNowZooming;

    /** Gesture detector time. */
    private long mLastDoubleTapTime;

    private final ReviewGestureDetectTarget mTarget;
    
    /**
     * Touch listener.
     *
     */
    public interface ReviewGestureListener {
        
        /**
         * Single tap up event.
         * 
         * @return Whether the UI operation is processing.
         */
        boolean onSingleTapUp();

        /** Start zoom mode. */
        void onStartZoomMode();

        /** End zoom mode. */
        void onEndZoomMode();
        
        /**
         * Zooming.
         * 
         * @param factor
         *            Zoom rate.
         * @param xpos
         *            X position of zoom center.
         * @param ypos
         *            Y position of zoom center.
         */
        void onZoom(final float factor, final int xpos, final int ypos);
        
        /**
         * Zooming
         * @param factor Factor.
         */
        void onZoom(final float factor);
        
        /**
         * Image movement.
         * 
         * @param dx
         *            The amount of horizontal move.
         * @param dy
         *            The amount of vertical move.
         */
        void onMove(final int dx, final int dy);

        /** Fling to the Previous image. */
        void onPrevious();

        /** Fling to the Next image. */
        void onNext();
    }

    /**
     * Review Gesture detector target.
     *
     */
    public interface ReviewGestureDetectTarget {
        float getZoomRatio();
        boolean isPhotoReview();
        boolean isVideoReview();
        Context getContext();
    }
    /**
     * Constructor.
     * 
     * @param target
     *            Gesture detector target.
     * @param listener
     *            Touch listener.
     */
    public ReviewGestureDetector(final ReviewGestureDetectTarget target, final ReviewGestureListener listener) {

        mTarget = target;
        mListener = listener;

        mGestureDetector = new GestureDetector(mTarget.getContext(), mOnGestureListener);
        mGestureDetector.setOnDoubleTapListener(mOnDoubleTapListener);
        
        // With 0, any down time of 500 ms or more passes the first interval check.
        mLastDoubleTapTime = 0;
        mNowZooming = false;
    }

    /**
     * Get Listener.
     * @return Listener.
     */
    public ReviewGestureListener getListener() {
        return mListener;
    }
    
    /**
     * Get Target.
     * @return Target.
     */
    public ReviewGestureDetectTarget getTarget() {
        return mTarget;
    }
    
    /**
     * Now zooming.
     * @return Result.
     */
    public boolean nowZoomProgress() {
        // Always reports false; zoom state is read through nowZooming.
        return false;
    }
    
    /**
     * Now zooming...
     * @return Now zooming or not.
     */
    public boolean nowZooming() {
        return mNowZooming;
    }
    
    /**
     * Reset.
     */
    public void reset() {
        mNowZooming = false;
        
    }
    
    /**
     * Release.
     */
    public void release() {
        
    }
    
    /**
     * Touch event.
     * @param event Touch event.
     * @return Result.
     */
    public boolean onTouchEvent(final MotionEvent event) {                

        // Every touch event must be passed here for taps, double taps, drags and flings to be
        // detected.
        return mGestureDetector.onTouchEvent(event);
    }


    /**
     * Check for the interval time for the gesture detector.
     * @param e MotionEvent.
     * @return Result.
     */
    protected boolean checkGestureDetectorInterval(final MotionEvent e) {
        
        boolean ignore = false;
        
        // Every call stores the new down time, ignored or not. Example: downs at 1000, 1400 and
        // 1800 ms: the first passes; the second and third are ignored, each being within 500 ms of
        // the one before.
        if (e.getDownTime() < mLastDoubleTapTime + GESTUREDETECT_INTERVAL) {
            ignore = true;
            mLastDoubleTapTime = e.getDownTime();
        } else {
            ignore = false;
            mLastDoubleTapTime = e.getDownTime();
        }

        return ignore;
    }
    
    /**
     * Image scroll.
     * The scroll event, which is converted from a single finger drag, is handled here.
     *    
     * @param e1
     *            e1.
     * @param e2
     *            e2.
     * @param distanceX
     *            Distance X.
     * @param distanceY
     *            Distance Y.
     * @return Result.
     */
    protected boolean onImageScroll(final MotionEvent e1, final MotionEvent e2,
            final float distanceX, final float distanceY) {
        
        boolean result = false;
        
        // Drags move the image only while zoomed in a photo review; otherwise they are not
        // consumed.
        if (mTarget.isPhotoReview() && nowZooming()) {
            // GestureDetector reports distance as previous minus current position, so it is
            // negated to move the image with the finger; the int cast drops fractions below one
            // pixel.
            mListener.onMove((int) -distanceX, (int) -distanceY);
            result = true;
        }

        return result;
    }
    
    /**
     * Image double tap.
     * @param e MotionEvent.
     * @return Result.
     */
    protected boolean onImageDoubleTap(final MotionEvent e) {
        
        boolean result = false;
        
        if (!checkGestureDetectorInterval(e)) {
            if (mTarget.isPhotoReview()) {
                // A double tap toggles: when zoomed it ends zoom mode, otherwise it starts it and
                // zooms by ZOOM_RAITIO_DOUBLETAP around the tap point.
                if (nowZooming()) {
                    mNowZooming = false;
                    mListener.onEndZoomMode();
                } else {
                    mNowZooming = true;
                    mListener.onStartZoomMode();
                    mListener.onZoom(ZOOM_RAITIO_DOUBLETAP, (int) e.getX(), (int) e.getY());
                }
                result = true;
            }
        }

        return result;
    }
    
    /**
     * Image long press.
     * @param e MotionEvent.
     */
    protected void onImageLongPress(final MotionEvent e) {
        
    }
    
    /**
     * Image fling.
     * @param e1
     *            e1.
     * @param e2
     *            e2.
     * @param velocityX
     *            Velocity X.
     * @param velocityY
     *            Velocity Y.
     * @return Result.
     */
    protected boolean onImageFling(final MotionEvent e1, final MotionEvent e2,
            final float velocityX, final float velocityY) {
        
        boolean result = false;        
        
        // Only horizontal-dominant flings while not zoomed change the image. velocityX cannot then
        // be 0, so one branch always runs; positive (finger moving right) goes to the previous
        // image.
        if (!nowZooming() && Math.abs(velocityX) > Math.abs(velocityY)) {
            if (velocityX > 0) {
                mListener.onPrevious();
            } else if (velocityX < 0) {
                mListener.onNext();
            }
            result = true;
        }
        
        return result;
    }
}
