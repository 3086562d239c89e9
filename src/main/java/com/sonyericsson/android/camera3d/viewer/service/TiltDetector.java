package com.sonyericsson.android.camera3d.viewer.service;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.sonyericsson.android.camera3d.util.CameraLogger;
import com.sonyericsson.android.camera3d.viewer.AppEventReceiver;
import com.sonyericsson.android.camera3d.viewer.DataStore;

/**
 * Device tilted judgement.
 */
public class TiltDetector extends AppEventReceiver implements SensorEventListener {
    private static final String TAG = "TiltDetector";

    /**
     * Tilted callback hook.
     */
    public interface TiltListener {
        /**
         * Called when tilted.
         * @param sender Instance of sender.
         * @param current The index of the item selected by the tilted.
         */
        void onUpdated(final TiltDetector sender, int current);
    }

    /**
     * Tilted strategy.
     */
    public static interface TiltingStrategy {
        /**
         * Called when Initialized.
         * @param current The index of current items.
         * @param count The count of items.
         */
        void init(int current, int count);
        
        /**
         * Called when the tilted angle changed.
         * @param event The sensor event.
         * @return the index of the item selected by the tilted.
         */
    	int computeIndex(SensorEvent event);
    	
    	/**
         * Called when reset.
         */
    	void reset();

        /**
         * Called when released.
         */
        void release();
    }

    private final SensorManager mSensorManager;
    /**
     * Accelerometer readings are fed to the strategy on every sample.
     */
    private final Sensor mAccerometer;
    private TiltListener mListener;
    private boolean mRunning;
	/**
	 * The last index reported to the listener. It starts at 0 and is not reset by start or stop.
	 */
	private int mCurrent = 0;
	private final TiltingStrategy mTiltingStrategy;
    
    /**
     * Create application resource.
     *
     * @param sensorManager Instance of SensorManager.
     * @param tiltingStrategy Instance of tilting Strategy.
     */
    public TiltDetector(final SensorManager sensorManager, TiltingStrategy tiltingStrategy) {
        mSensorManager = sensorManager;
        mAccerometer = mSensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mListener = null;
        mRunning = false;
        mTiltingStrategy = tiltingStrategy;
    }

    /** @see com.sonyericsson.android.camera3d.viewer.AppEventReceiver#onPause(com.sonyericsson.android.camera3d.viewer.DataStore)
     */
    @Override
    protected void onPause(final DataStore data) {
        mRunning = false;
        changeState();
    }

    /** @see com.sonyericsson.android.camera3d.viewer.AppEventReceiver#onResume(com.sonyericsson.android.camera3d.viewer.DataStore)
     */
    @Override
    protected void onResume(final DataStore data) {
        mRunning = true;
        changeState();
    }

    /**
     * Stops sensor updates whether or not a listener is set. A later onResume re-registers if a
     * listener is still present.
     */
    public void release(){
        mRunning = false;
        changeState();
    }

    /**
     * Start.
     *
     * @param current Current priority.
     * @param count Priority count.
     * @param listener Instance of TiltListener.
     */
    public void start(final int current, final int count, final TiltListener listener) {
        // The listener is set before changeState, which registers only when one is present. The
        // strategy is initialised before the first sample can arrive.
        mListener = listener;
        mTiltingStrategy.init(current, count);
        changeState();
    }

    /**
     * Stop.
     */
    public void stop() {
        // Clearing the listener first makes changeState unregister the sensor.
        mListener = null;
        mTiltingStrategy.reset();
        changeState();
    }

    private void changeState() {
        CameraLogger.d(TAG, "changeState(running:", Boolean.valueOf(mRunning), ")");
        // The sensor is registered only while resumed and a listener is set; otherwise it is
        // unregistered.
        if (mRunning && mListener != null) {
            mSensorManager.registerListener(this, mAccerometer,
                    SensorManager.SENSOR_DELAY_FASTEST);
        } else {
            mSensorManager.unregisterListener(this);
        }
    }

    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
    }

    /**
     * The listener is notified only when the computed index differs from the last one reported.
     * For example, start(3, ...) with the first result 3 still notifies, because mCurrent begins
     * at 0.
     */
    public void onSensorChanged(final SensorEvent event) {
    	int original = mCurrent;
    	int result = mTiltingStrategy.computeIndex(event);
    	
    	if (original != result) {
    		mCurrent = result;
            if (mListener != null) {
                mListener.onUpdated(this, mCurrent);
            }
    	}
    }

}
