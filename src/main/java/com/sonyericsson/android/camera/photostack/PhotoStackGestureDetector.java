package com.sonyericsson.android.camera.photostack;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A class that detects events for gesture operation to push/swipe ahead etc. in PhotoStack.
 */
public class PhotoStackGestureDetector {

    private static final String TAG = "PhotoStackGestureDetector";

    /**
     * IS_TOUCHING and IS_CONSUMPTION are bit flags that the listener's onDown may OR together. 0
     * means neither and 3 means both, so test each bit with a mask rather than by equality.
     */
    public static final int IS_NOT_TOUCHING_AND_NOT_CONSUMPTION = 0;
    public static final int IS_TOUCHING = 1;
    public static final int IS_CONSUMPTION = 2;

    private final PhotoStackGestureListener mListener;
    private final GestureDetector mGestureDetector;

    /**
     * Set once onMove has been sent for the current gesture. onTouchEvent sends onRelease on
     * ACTION_UP or ACTION_CANCEL only while this is set, and a fling clears it.
     */
    private boolean mIsScrolling = false;

    // Whether the listener reported the current gesture as touching an item.
    private boolean mIsTouching = false;

    /**
     * Creates a class instance initialized with the specified context object.
     * @param context The context used to create the gesture detector.
     * @param listener The callback for touched event on the PhotoStack.
     * @see GestureDetector
     */
    public PhotoStackGestureDetector(final Context context,
            final PhotoStackGestureListener listener) {
        mListener = listener;
        // mOnGestureListener is a field initializer, so it has already run and is non-null here
        // even though it is declared further down.
        mGestureDetector = new GestureDetector(context, mOnGestureListener);
    }

    /**
     * Getter of the given listener.
     * @return the listener.
     */
    public PhotoStackGestureListener getListener() {
        return mListener;
    }

    /**
     * Passes a touch event to the gesture detector.
     * @param event The motion event.
     * @return true if the event was consumed, false if not.
     */
    public boolean onTouchEvent(MotionEvent event) {
        // The detector runs first because on ACTION_UP it may call onFling, which clears
        // mIsScrolling. The check below then skips onRelease for a flung gesture, since
        // onImageFling already reported it.
        final boolean rtn = mGestureDetector.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsScrolling && mListener != null) {
                    mListener.onRelease(event);
                }
                // Cleared on every up or cancel, so the next gesture starts without a pending
                // release.
                mIsScrolling = false;
                break;
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            default:
                break;
        }
        return rtn;
    }

    /**
     * Callback on single tap event on the image.
     * @param event The motion event on the image, passed by android.view.GestureDetector.
     * @return true if the event was consumed, false if not.
     * @see android.view.GestureDetector#onSingleTapUp android.view.GestureDetector.onSingleTapUp
     */
    protected boolean onImageSingleTapUp(MotionEvent event) {
        return mListener == null ? false : mListener.onSelectThumbnail(event);
    }

    /**
     * Callback onScroll event on the image.
     * @param downEvent The motion event of the first down event.
     * @param nowEvent The motion event of now moving.
     * @param distanceX The x distance scrolled since the last onScroll.
     * @param distanceY The y distance scrolled since the last onScroll.
     * @return true if the event was consumed, false if not.
     * @see android.view.GestureDetector#onScroll
     * android.view.GestureDetector.onScroll
     */
    protected boolean onImageScroll(MotionEvent downEvent, MotionEvent nowEvent,
            float distanceX, float distanceY) {
        boolean rtn = true;
        if (mListener == null) {
            rtn = false;
        } else {
            // These are total offsets from the down point, not the per-call distanceX/Y. For
            // example, down at x=100 and now at x=160.7 gives xOffset 60, because the cast
            // truncates toward zero.
            mListener.onMove(
                (int) (nowEvent.getX() - downEvent.getX()),
                (int) (nowEvent.getY() - downEvent.getY()));
            mIsScrolling = true;
        }
        return rtn;
    }

    /**
     * Callback on long press event.
     * @param event The motion event on the image, passed by android.view.GestureDetector.
     * @see android.view.GestureDetector#onLongPress android.view.GestureDetector.onLongPress
     */
    protected void onImageLongPress(MotionEvent event) {
        if (mListener != null) {
            mListener.onShowMenu(event);
        }
    }

    /**
     * Callback on down event.
     * @param event The motion event.
     * @return Bit flags: IS_TOUCHING if it is touching, IS_CONSUMPTION if the down event
     * is consumed.
     * @see android.view.GestureDetector#onDown android.view.GestureDetector.onDown
     */
    protected int onImageDown(MotionEvent event) {
        // With no listener the result is 0: not touching and not consumed, so the rest of the
        // gesture is ignored.
        return mListener == null ? 0 : mListener.onDown(event);
    }

    /**
     * Callback on fling event.
     * @param downEvent The first down motion event that started the fling.
     * @param upEvent The move motion event that triggered the fling.
     * @param velocityX The velocity's movement in the x-axis.
     * @param velocityY The velocity's movement in the y-axis.
     * @return true if the event was consumed, false if not.
     * @see android.view.GestureDetector#onFling android.view.GestureDetector.onFling
     */
    protected boolean onImageFling(MotionEvent downEvent,
            MotionEvent upEvent, float velocityX, float velocityY) {
        // Cleared before the listener is called, so the ACTION_UP that carried this fling does not
        // also send onRelease.
        mIsScrolling = false;
        boolean rtn = false;
        if (mListener != null) {
            boolean flingBackward = false;
            // Positive velocityX is a forward fling and negative is a backward one. Exactly zero,
            // such as a purely vertical fling, is reported as a plain release and still returns
            // true.
            if (0 < velocityX) {
                flingBackward = false;
                rtn = true;
            } else if (velocityX < 0) {
                flingBackward = true;
                rtn = true;
            } else {
                mListener.onRelease(upEvent);
                return true;
            }
            mListener.onFlingTray(upEvent, flingBackward, velocityX);
        }
        return rtn;
    }

    private final GestureDetector.OnGestureListener mOnGestureListener =
            new GestureDetector.OnGestureListener() {

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // Tap, scroll, long press and fling are forwarded only when onDown reported
            // IS_TOUCHING for this gesture.
            return mIsTouching == false ? false
                    : onImageSingleTapUp(event);
        }

        @Override
        public void onShowPress(MotionEvent event) {
            // Do nothing.
        }

        @Override
        public boolean onScroll(MotionEvent downEvent,
                MotionEvent nowEvent, float distanceX, float distanceY) {
            return mIsTouching == false ? false
                    : onImageScroll(downEvent, nowEvent, distanceX, distanceY);
        }

        @Override
        public void onLongPress(MotionEvent event) {
            if (mIsTouching) {
                onImageLongPress(event);
            }
        }

        @Override
        public boolean onFling(MotionEvent downEvent,
                MotionEvent upEvent, float velocityX, float velocityY) {
            return mIsTouching == false ? false
                    : onImageFling(downEvent, upEvent, velocityX, velocityY);
        }

        @Override
        public boolean onDown(MotionEvent event) {
            // Recomputed on every down, so the touching state of the previous gesture never
            // carries over.
            int rtn = onImageDown(event);
            if ((rtn & IS_TOUCHING) == IS_TOUCHING) {
                mIsTouching = true;
            } else {
                mIsTouching = false;
            }

            // This becomes the return value of onTouchEvent for the down event.
            return (rtn & IS_CONSUMPTION) == IS_CONSUMPTION;
        }
    };

    /**
     * Callback interface on the PhotoStack.
     */
    public interface PhotoStackGestureListener {
        /**
         * Callback onDown event.
         * @param event The motion event.
         * @return Bit flags: IS_TOUCHING if it is touching, IS_CONSUMPTION if the down event
         * is consumed.
         * @see android.view.GestureDetector#onDown android.view.GestureDetector.onDown
         */
        int onDown(MotionEvent event);

        /**
         * Callback on release event.
         * @param event The motion event on the image.
         */
        void onRelease(MotionEvent event);

        /**
         * Callback on fling event.
         * @param event The motion event that triggered the fling.
         * @param backFling true when flung toward negative x, false toward positive x.
         * @param velocityX The velocity's movement in the x-axis.
         */
        void onFlingTray(MotionEvent event, boolean backFling, float velocityX);

        /**
         * Callback on scroll event.
         * @param xOffset The move offset in the x-axis.
         * @param yOffset The move offset in the y-axis.
         */
        void onMove(int xOffset, int yOffset);

        /**
         * Callback on long press event.
         * @param event The motion event on the image, passed by android.view.GestureDetector.
         */
        boolean onShowMenu(MotionEvent event);

        /**
         * Callback on single tap event.
         * @param event The motion event on the image, passed by android.view.GestureDetector.
         * @return true if the event was consumed, false if not.
         * @see android.view.GestureDetector#onSingleTapUp android.view.GestureDetector.onSingleTapUp
         */
        boolean onSelectThumbnail(MotionEvent event);
    }
}
