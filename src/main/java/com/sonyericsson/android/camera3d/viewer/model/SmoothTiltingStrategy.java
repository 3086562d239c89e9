/*
 * Turns the y-axis acceleration of each sensor event into an index in [head, tail), as set by
 * init. Each reading goes into a ring buffer of up to 24 samples, newest first. The smoothed value
 * is taken as the sine of the tilt and turned into an angle. A span of a quarter of pi radians
 * around zero (about ±22.5 degrees) is scaled onto the whole index range. reset and release clear
 * the history; init also sets the range.
 */
package com.sonyericsson.android.camera3d.viewer.model;

import android.hardware.SensorEvent;

import com.sonyericsson.android.camera3d.viewer.service.TiltDetector;

/**
 * A smooth strategy for tilting.
 */
public class SmoothTiltingStrategy implements TiltDetector.TiltingStrategy {
    private static final String TAG = "TiltingSmallStrategy";
    private static final int RECENTCOUNT_SLOW = 24;
    /**
     * Sample count at which a steady one-way trend stops the averaging early.
     */
    private static final int RECENTCOUNT_QUICK = 6;
    private static final double GRAVITY = 9.81f;
    private static final double ANGLE_BOUNDS = 0.25d;

    private final float[] mRecentValues = new float[RECENTCOUNT_SLOW];
    /**
     * Buffer slot of the newest sample; mRecentLength counts the samples still used, going back
     * from it.
     */
    private int mRecentHead = 0;
    private int mRecentLength = 0;
    private int mIndexHead;
    private int mIndexTail;

    @Override
    public void init(int head, int tail) {
        mIndexHead = head;
        mIndexTail = tail;
        mRecentHead = 0;
        mRecentLength = 0;
    }

    @Override
    public void release() {
        mRecentHead = 0;
        mRecentLength = 0;
    }

    @Override
    public int computeIndex(SensorEvent event) {
        float ay = event.values[1];
        pushLatestAcceleration(ay);
        double acc = computeAverageRecentAcceleration();
        double cos = acc / GRAVITY;
        // Keeps asin defined when a reading exceeds gravity.
        cos = Math.max(-1.0d, Math.min(1.0d, cos));
        double angle = Math.asin(cos);
        double length = mIndexTail - mIndexHead;
        // Maps angle/pi so that -0.125 gives 0 and +0.125 gives 1. Example with head 0, tail 10
        // and ay 0: angle 0 gives 0.5, diff 5, then 10-5, so the index is 5. Positive ay moves
        // toward head.
        angle = (angle / Math.PI + ANGLE_BOUNDS / 2) / ANGLE_BOUNDS;
        double diff = angle * length;
        diff = mIndexTail - diff;
        // The lower clamp is mIndexHead, and the upper clamp keeps the result below tail.
        int result = Math.max(mIndexHead, Math.min(mIndexTail - 1, (int) diff));
        return result;
    }

    @Override
    public void reset() {
        mRecentHead = 0;
        mRecentLength = 0;
    }

    /**
     * Wraps at most once each way, so offsets from -1 to the buffer length minus one are valid.
     */
    private int convertToRecentPosition(int i) {
        int index = i + mRecentHead;
        if (index < 0) {
            index += mRecentValues.length;
        } else if (index >= mRecentValues.length) {
            index -= mRecentValues.length;
        }
        return index;
    }

    private float getRecent(int i) {
        int pos = convertToRecentPosition(i);
        return mRecentValues[pos];
    }

    private void pushLatestAcceleration(float ay) {
        // Steps the head back one slot (0 wraps to 23) and overwrites the oldest sample once the
        // buffer is full.
        mRecentHead = convertToRecentPosition(-1);
        mRecentValues[mRecentHead] = ay;
        if (mRecentLength < mRecentValues.length) {
            mRecentLength += 1;
        } else {
            mRecentLength = mRecentValues.length;
        }
    }

    /**
     * Walks from newest to oldest. If the first samples keep rising or keep falling, it stops at
     * 6. After a turn, or if the first two samples are equal, it uses all of them.
     */
    private float computeAverageRecentAcceleration() {
        float result = 0.0f;
        if (mRecentLength <= 0) {
            result = 0.0f;
        } else if (mRecentLength == 1) {
            result = getRecent(0);
        } else {
            // find local minima/maxima if there is more than one entry
            float last = getRecent(0);
            float cur = getRecent(1);
            int count = 2;
            result = last + cur;
            boolean ascending = (cur > last); // started ascending?
            boolean descending = (cur < last); // started descending?
            last = cur;
            for (int i = 2; i < mRecentLength; ++i) {
                cur = getRecent(i);
                count += 1;
                result += cur;
                if (ascending) {
                    if (cur <= last) {
                        ascending = false;
                    } else if (count >= RECENTCOUNT_QUICK) {
                        break;
                    }
                } else if (descending) {
                    if (cur >= last) {
                        descending = false;
                    } else if (count >= RECENTCOUNT_QUICK) {
                        break;
                    }
                }
                last = cur;
            }
            // Drops the unused older samples, so after an early stop the next call averages at
            // most 7.
            mRecentLength = count;
            result /= (float) count;
        }
        return result;
    }

}
