package com.sonyericsson.android.camera3d.viewer.service;

import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.sonyericsson.android.camera3d.viewer.AppEventReceiver;
import com.sonyericsson.android.camera3d.viewer.DataStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Hook timeout expired.
 *
 */
public class ScreenTimeout extends AppEventReceiver {
    private static final String TAG = "ScreenTimeout";
    private static final boolean DEBUG = false;

    /**
     * Interface definition for Timeout.
     */
    public interface ScreenTimeoutListener {
        /**
         * Called when timeout expired.
         *
         * @param sender Instance of sender.
         */
        public void onTimeout(final ScreenTimeout sender);
    }

    private Window mWindow;
    /**
     * Not synchronized. Duplicates are allowed, and remove drops one occurrence.
     */
    private final List<ScreenTimeoutListener> mListeners;

    /**
     * Create application resource.
     *
     * @param window The instance of window.
     */
    public ScreenTimeout(final Window window) {
        mWindow = window;
        mListeners = new ArrayList<ScreenTimeoutListener>();
    }

    /**
     * Register listener.
     *
     * @param listener The instance of listener.
     */
    public void addListener(final ScreenTimeoutListener listener) {
        mListeners.add(listener);
    }

    /**
     * Unregister listener.
     *
     * @param listener The instance of listener.
     */
    public void removeListener(final ScreenTimeoutListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Sets whether the screen is kept on.
     *
     * @param isKeepScreenOn the flag for canceling timeout.
     */
    public void setKeepScreenOn(final boolean isKeepScreenOn) {
        // FLAG_KEEP_SCREEN_ON has effect only while this window is visible. Clearing it hands the
        // timeout back to the system setting.
        if (isKeepScreenOn) {
            mWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            mWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /** @see com.sonyericsson.android.camera3d.viewer.AppEventReceiver#onResume(com.sonyericsson.android.camera3d.viewer.DataStore)
     */
    @Override
    protected void onResume(final DataStore data) {
    }

    /** @see com.sonyericsson.android.camera3d.viewer.AppEventReceiver#onPause(com.sonyericsson.android.camera3d.viewer.DataStore)
     */
    @Override
    protected void onPause(final DataStore data) {
    }

    /**
     * The flag is set now and cleared by a message posted to the calling thread's looper. It
     * therefore stays set only until the current message finishes. The calling thread must have a
     * Looper for the Handler.
     */
    @Override
    protected void onTilting(TiltDetector sender, int type) {
        setKeepScreenOn(true);
        Handler handler;
        handler = new Handler();
    	handler.post(new Runnable(){
    		@Override
    		public void run() {
                setKeepScreenOn(false);
			}
    	});
    }
}
