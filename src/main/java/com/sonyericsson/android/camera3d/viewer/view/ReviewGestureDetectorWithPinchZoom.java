package com.sonyericsson.android.camera3d.viewer.view;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Manage the various gesture events on the review. This class can analyze
 * pinch gestures as well as ReviewGestureDetector.
 *
 * @see com.sonyericsson.android.camera3d.viewer.view.ReviewGestureDetector
 */
public class ReviewGestureDetectorWithPinchZoom extends ReviewGestureDetector {

    /** Tag for the ReviewGestureDetector class. */
    private static final String TAG = "ReviewGestureDetector";

    /** The ScaleGestureDetector instance. */
    private final ScaleGestureDetector mScaleGestureDetector;
    private final ScaleGestureDetector.OnScaleGestureListener mOnScaleGestureListener =
            new ScaleGestureDetector.OnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            return onImageScale(detector);
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return onImageScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            onImageScaleEnd(detector);
        }
    };

    /**
     * Constructor.
     * @param target the view to be detected.
     * @param listener the listener to notify detected events.
     */
    public ReviewGestureDetectorWithPinchZoom(ReviewGestureDetectTarget target,
            ReviewGestureListener listener) {
        super(target, listener);
        // getTarget() is usable here only because super() has already stored the target. The scale
        // detector needs its Context.
        mScaleGestureDetector = new ScaleGestureDetector(getTarget().getContext(), mOnScaleGestureListener);
    }

    @Override
    public boolean nowZoomProgress() {
        return mScaleGestureDetector.isInProgress();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean ret = false;
        // Every event goes to both detectors, and |= keeps super.onTouchEvent from being skipped
        // when the scale detector consumes the event. The scale detector runs first, so
        // isInProgress() already reflects this event when the base class handles it.
        ret |= mScaleGestureDetector.onTouchEvent(ev);
        ret |= super.onTouchEvent(ev);
        return ret;
    }

    /**
     * Process scaling an image.
     *
     * @param detector The ScaleGestureDetector that was detected, with the
     *            current values for the detected events.
     * @return {@code true} if the event are consumed. {@code false} if the
     *         event are not consumed.
     * @see ScaleGestureDetector.OnScaleGestureListener#onScale(ScaleGestureDetector)
     */
    private boolean onImageScale(ScaleGestureDetector detector) {
        // Scale steps are applied only to photos and only while a pinch is in progress.
        if (getTarget().isPhotoReview() && nowZoomProgress()) {
            mNowZooming = true;
            /*
             * NOTE. The scale factor is actually "calculated from the
             * previous scale factor".
             */
            float currentRatio = getTarget().getZoomRatio();
            // getScaleFactor() is relative to the previous scale event, so it compounds onto the
            // current ratio and is then clamped to 1..16. E.g. 2.0 x 1.05 = 2.1, while 15.5 x 1.1
            // = 17.05 is clamped to 16.
            float newRatio = currentRatio * detector.getScaleFactor();
            getListener().onZoom(Math.max(1f, Math.min(16f, newRatio)),
                    (int) detector.getFocusX(),
                    (int) detector.getFocusY());
            return true;
        }
        return false;
    }

    /**
     * Process starting to scale an image.
     *
     * @param detector The ScaleGestureDetector that was detected, with the
     *            current values for the detected events.
     * @return {@code true} if the event are consumed. {@code false} if the
     *         event are not consumed.
     * @see ScaleGestureDetector.OnScaleGestureListener#onScaleBegin(ScaleGestureDetector)
     */
    private boolean onImageScaleBegin(ScaleGestureDetector detector) {
        // The detector is not yet in progress when onScaleBegin runs. Returning true here is what
        // lets the pinch gesture start.
        if (getTarget().isPhotoReview() && !nowZoomProgress()) {
            // A new pinch while still zoomed from an earlier one keeps zoom mode rather than
            // entering it again.
            if (!nowZooming()) {
                getListener().onStartZoomMode();
            }
            mNowZooming = true;
            return true;
        }
        return false;
    }

    /**
     * Process ending scaling an image.
     *
     * @param detector The ScaleGestureDetector that was detected, with the
     *            current values for the detected events.
     * @return {@code true} if the event are consumed. {@code false} if the
     *         event are not consumed.
     * @see ScaleGestureDetector.OnScaleGestureListener#onScaleEnd(ScaleGestureDetector)
     */
    private boolean onImageScaleEnd(ScaleGestureDetector detector) {
        if (getTarget().isPhotoReview() && nowZoomProgress()) {
            // Zoom mode ends only if the pinch left the ratio below 1.1. Otherwise mNowZooming
            // stays true after the fingers lift. The return value is dropped by the void
            // onScaleEnd wrapper.
            if (getTarget().getZoomRatio() < 1.1f) {
                mNowZooming = false;
                getListener().onEndZoomMode();
            }
            return true;
        }
        return false;
    }
}
