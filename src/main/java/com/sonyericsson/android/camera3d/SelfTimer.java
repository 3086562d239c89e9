package com.sonyericsson.android.camera3d;

import android.os.Handler;
import android.os.SystemClock;

/**
 * Count down timer that reports to a handler: every tick sends message 0 with the remaining time
 * in ms as arg1, and the expiry sends message 1. It runs on the handler's thread.
 */
public class SelfTimer {

    /** Message sent on each tick; arg1 is the remaining time in ms. */
    private static final int MSG_TICK = 0;
    /** Message sent when the time is up. */
    private static final int MSG_TIMEOUT = 1;

    private final long mDuration;
    private final long mTickInterval;
    private final Handler mTarget;
    private final Handler mTimerHandler;
    private long mEndTime;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            long remaining = mEndTime - SystemClock.uptimeMillis();
            if (remaining > 0) {
                mTarget.obtainMessage(MSG_TICK, (int) remaining, 0).sendToTarget();
                mTimerHandler.postDelayed(this, Math.min(mTickInterval, remaining));
            } else {
                mTarget.obtainMessage(MSG_TIMEOUT, 0, 0).sendToTarget();
            }
        }
    };

    /**
     * @param duration time in ms until expiry
     * @param tickInterval time in ms between ticks
     * @param target handler the messages are sent to
     * @param name name of the timer (not used by the timer itself)
     */
    public SelfTimer(long duration, long tickInterval, Handler target, String name) {
        mDuration = duration;
        mTickInterval = tickInterval;
        mTarget = target;
        mTimerHandler = new Handler(target.getLooper());
    }

    /** Starts counting down. */
    public synchronized void start() {
        mEndTime = SystemClock.uptimeMillis() + mDuration;
        mTimerHandler.removeCallbacks(mTick);
        mTimerHandler.postDelayed(mTick, Math.min(mTickInterval, mDuration));
    }

    /** Stops the timer; no further message is sent. */
    public synchronized void cancel() {
        mTimerHandler.removeCallbacks(mTick);
    }
}
