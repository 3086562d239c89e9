/*
 * Runs a timed animation in three phases: it holds still for a leading wait, sweeps a progress
 * value from 0 to 1 over the animating span, then holds at 1 for a trailing wait. On each frame it
 * turns the interpolated time back into elapsed milliseconds, maps that to progress, and has
 * MatrixCalculator write the transformation matrix from the stored parameters. setParameters and
 * the three-argument setDuration must both be called before the animation starts.
 */
package com.sonyericsson.android.camera3d.view.sweeper;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class GuideAnimation extends Animation {

    /** The tag for logger. */
    public static final String TAG = "GuideAnimation";

    private MatrixCalculator.Parameters mParams;
    private long mTotalDuration;
    private long mAnimationStartTime;
    private long mAnimationEndTime;

    /**
     * Example: (1000, 500, 300) gives a total of 1800 ms, with the sweep window running from 500
     * to 1500. The inherited single-argument setDuration is handed the whole total, so the
     * framework runs through both waits.
     */
    public void setDuration(long animatingDuration, long waitingDurationInStart,
            long waitingDurationInEnd) {
        mTotalDuration = animatingDuration + waitingDurationInStart + waitingDurationInEnd;
        mAnimationStartTime = waitingDurationInStart;
        mAnimationEndTime = mAnimationStartTime + animatingDuration;
        setDuration(mTotalDuration);
    }

    public void setParameters(MatrixCalculator.Parameters params) {
        mParams = params;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        long currentTime = (long) (mTotalDuration * interpolatedTime);
        float progress = getProgress(currentTime);
        Matrix matrix = t.getMatrix();
        MatrixCalculator.calculate(progress, mParams, matrix);
    }

    /**
     * Times before the window clamp to 0 and times after it clamp to 1. Example with a 500 to 1500
     * window: 900 ms gives (900 - 500) / 1000 = 0.4.
     */
    private float getProgress(long currentTime) {
        float progress;
        if (currentTime < mAnimationStartTime) {
            progress = 0.0f;
        } else if (currentTime > mAnimationEndTime) {
            progress = 1.0f;
        } else {
            float duration = mAnimationEndTime - mAnimationStartTime;
            float current = currentTime - mAnimationStartTime;
            progress = current / duration;
        }
        return progress;
    }
}
