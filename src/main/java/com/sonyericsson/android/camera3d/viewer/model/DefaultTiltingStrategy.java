/*
 * Maps the sensor's second value, the left-right tilt, linearly onto an index from the head and
 * tail given to init(), which must run before computeIndex(); release() and reset() keep no state.
 */
package com.sonyericsson.android.camera3d.viewer.model;

import android.hardware.SensorEvent;

import com.sonyericsson.android.camera3d.viewer.service.TiltDetector;

/**
 * The Default Tilt Detector Strategy class.
 * @see TiltDetector
 */
public class DefaultTiltingStrategy implements TiltDetector.TiltingStrategy {
    private int mIndexHead;
    private int mIndexTail;

    @Override
    public void init(int indexHead, int indexTail) {
        this.mIndexHead = indexHead;
        this.mIndexTail = indexTail;
    }

    @Override
    public void release() {
        // Nothing to do
    }

    @Override
    public int computeIndex(SensorEvent event) {
        float leftRightTilt = event.values[1];
        // Tilt from -3 to +3 spans the range; with head 0 and tail 10, tilt 0 gives 10*3/6 = 5.
        int index = (int)((mIndexTail - mIndexHead) * (leftRightTilt + 3.0f) / 6.0f);
        index = mIndexTail - index;
        // Clamped to 0..tail-1, so tilt -3 yields 9, not 10, and tilt +3 yields 0.
        index = Math.max(0, Math.min(mIndexTail - 1, index));
        return index;
    }

    @Override
    public void reset() {
        // Nothing to do
    }

}
