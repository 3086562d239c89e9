package com.sonyericsson.android.camera.photostack;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.sonyericsson.android.camera3d.R;

/**
 * Calculate the positions and the time of the animation for PhotoStackAnimation.
 *
 */
public class PhotoStackAnimationManager {
    private static final String TAG = "PhotoStackAnimationManager";

    private static final float ANIMATION_BASE_TIME = 1000.0f;//1000msec/sec
    private static final int ANIMATION_FRAME_DURATION = 16;// 60fps
    private static final int MSG_ANIMATE = 1000;

    /* default to need animation */
    private static final boolean NEED_ANIMATION = true;

    /**
     * Listener to handle animation event.
     */
    public interface PhotoStackAnimationListener {
        /**
         * This will be called when the process of animation is needed.
         *
         * @param point The referred coordinates of the animation.
         */
        void onAnimation(Point point);

        /**
         * This method will be called when the process of animation is end.
         */
        void onAnimationEnd();
    }

    private PhotoStackAnimationListener mListener;
    private boolean mIsAnimation;
    private Point mStartPosition;
    private Point mEndPosition;
    private Point mAnimeCurrentPosition = new Point();
    private long mStartTime;
    private long mCurrentAnimationTime;
    private float mVelocity = 0.0f;
    private float mAcceleration;

    /**
     * Constructor.
     *
     * @param context Context.
     * @param listener Listener.
     */
    public PhotoStackAnimationManager(Context context, PhotoStackAnimationListener listener) {
        // Read as a positive magnitude; getAcceleration() gives it a sign per direction.
        mAcceleration = context.getResources().getInteger(R.attr.photostack_acceleration);
        mListener = listener;
    }

    /**
     * Start animation.
     *
     * The animation moves along the x axis from the start point to the end
     * point, using the initial velocity and the configured acceleration.
     * If the start and end x coordinates are equal, only the end of the
     * animation is notified.
     *
     * @param point     The start point.
     * @param endPoint  The end point.
     * @param velocity  The initial velocity of animation.
     */
    public void startAnimation(Point point, Point endPoint, float velocity) {
        // NEED_ANIMATION is true, so this animates only when the x coordinates differ; equal x
        // reports just the end and leaves mIsAnimation unchanged.
        if (!NEED_ANIMATION || point.x != endPoint.x) {
            // Drops frames left from a previous run before restarting.
            mAnimationHandler.removeMessages(MSG_ANIMATE);

            mIsAnimation = true;
            // Copies, so later changes to the caller's points don't move the animation.
            mStartPosition = new Point(point);
            mEndPosition = new Point(endPoint);
            mAnimeCurrentPosition = mStartPosition;
            mVelocity = velocity;

            // Frames are scheduled from this start time in fixed steps.
            mStartTime = SystemClock.uptimeMillis();
            mCurrentAnimationTime = mStartTime;
            doAnimation();
        } else {
            if (mListener != null) {
                mListener.onAnimationEnd();
            }
        }
    }

    /**
     * Cancel the animation.
     *
     * @param notReachedToEndPosition If true, the listener is moved to the end
     * point and notified of the end of the animation.
     */
    public void cancelAnimation(boolean notReachedToEndPosition) {
        if (mIsAnimation) {
            mAnimationHandler.removeMessages(MSG_ANIMATE);
            // true jumps the listener to the end point and reports the end; false stops silently.
            if (notReachedToEndPosition && mListener != null) {
                mListener.onAnimation(mEndPosition);
                mListener.onAnimationEnd();
            }

            mIsAnimation = false;
        }
    }

    /**
     * Return boolean whether the instance is animating or not.
     *
     * @return True if instance is animating.
     */
    public boolean isAnimation() {
        return mIsAnimation;
    }

    private void doAnimation() {
        int offset = getScrollOffset();
        int x = mStartPosition.x + offset;

        // Clamped at the end x in the direction of travel, which also ends the animation.
        if (mStartPosition.x < mEndPosition.x) {//from left to right.
            if (x >= mEndPosition.x) {
                mIsAnimation = false;
                x = mEndPosition.x;
            }
        } else {//from right to left
            if (x <= mEndPosition.x) {
                mIsAnimation = false;
                x = mEndPosition.x;
            }
        }

        // y stays at the start y throughout.
        mAnimeCurrentPosition = new Point(x, mAnimeCurrentPosition.y);
        if (mListener != null) {
            mListener.onAnimation(mAnimeCurrentPosition);
        }

        if (mIsAnimation) {
            // The next frame is 16 ms after the previous scheduled one, not after now, on the
            // uptime clock sendMessageAtTime() uses, so a late frame doesn't push the schedule
            // back.
            mCurrentAnimationTime += ANIMATION_FRAME_DURATION;
            mAnimationHandler.sendMessageAtTime(
                    mAnimationHandler.obtainMessage(MSG_ANIMATE), mCurrentAnimationTime);
        } else {
            mAnimationHandler.removeMessages(MSG_ANIMATE);
            mStartPosition = null;
            mEndPosition = null;
            if (mListener != null) {
                mListener.onAnimationEnd();
            }
        }
    }

    /**
     * E.g. v = 1000, a = 2000 and 500 ms elapsed give 1000*0.5 + 0.5*2000*0.25 = 750, truncated
     * toward zero.
     */
    private int getScrollOffset() {
        /*
         * currentVelocity = vo + a * t
         * currentPosition = vo * t + 0.5 * a * t^2
         */
        float time = (float) timePassed() / ANIMATION_BASE_TIME;
        int currentPosition = (int) ((mVelocity * time) + (0.5f * getAcceleration() * time * time));
        return currentPosition;
    }

    private int timePassed() {
        return (int) (SystemClock.uptimeMillis() - mStartTime);
    }

    private float getAcceleration() {
        // Negative when moving left or with equal x; mVelocity's sign is used as given.
        return (mStartPosition.x >= mEndPosition.x) ? -mAcceleration : mAcceleration;
    }

    private class AnimationHandler extends Handler {
        @Override
        public synchronized void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ANIMATE:
                    doAnimation();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handler() binds to the constructing thread's looper, so frames run on that thread.
     */
    private final Handler mAnimationHandler = new AnimationHandler();

}
