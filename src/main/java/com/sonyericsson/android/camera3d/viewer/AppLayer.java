package com.sonyericsson.android.camera3d.viewer;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.sonyericsson.android.camera3d.R;

import java.text.Bidi;

/**
 * {@link AppLayer} is pseudo layer.<br>
 * The {@link AppLayer} controls application window.
 */
public abstract class AppLayer extends AppEventReceiver {

    private static final String TAG = "AppLayer";

    /**
     * Meaningful only while opened; isActive() requires both flags.
     */
    private boolean mIsActive; // if active, receives key and touch events.
    private boolean mIsOpend; // typical window state.

    private final Mediator mMediator;
    private final RelativeLayout mRootView;

    /**
     * Represents active state.
     *
     * @return {@code true} if active and opened. Otherwise {@code false}.
     */
    public boolean isActive() {
        return mIsOpend && mIsActive;
    }

    /**
     * Represents open state.
     *
     * @return {@code true} if open. Otherwise {@code false}.
     */
    public boolean isOpend() {
        return mIsOpend;
    }

    /**
     * Gets instance of {@link RelativeLayout}.
     *
     * @return instance.
     */
    public RelativeLayout getRootView() {
        return mRootView;
    }

    /**
     * Gets {@link Context} instance.
     *
     * @return instance.
     */
    public Context getContext() {
        return mRootView.getContext();
    }

    /**
     * Gets mediator instance.
     *
     * @return instance.
     */
    public Mediator getMediator() {
        return mMediator;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * Shows layer.<br>
     * After call {@link #isOpend()} returns {@code true}.
     *
     * @param dataStore represents application data.
     * @param outputMode to handle.
     */
    void open(DataStore dataStore, Constants.OutputMode outputMode) {
        // Repeated calls do nothing. The flags are set after onShow, so inside onShow isOpend() is
        // false and update() is a no-op.
        if (!isOpend()) {
            onShow(dataStore, outputMode);
            mIsOpend = true;
            mIsActive = true;
        }
    }

    /**
     * Updates layer.
     *
     * @param dataStore represents application data.
     */
    public void update(DataStore dataStore) {
        if (isOpend()) {
            onUpdate(dataStore);
        }
    }

    /**
     * Closes layer.<br>
     * After call {@link #isOpend()} returns {@code false}.
     */
    void close() {
        // onClose runs while the layer still reports open; both flags are cleared afterwards.
        if (isOpend()) {
            onClose();
            mIsOpend = false;
            mIsActive = false;
        }
    }

    /**
     * Brings layer to the front.<br>
     * After call {@link #isActive()} returns {@code true}.
     *
     * @param dataStore represents application data.
     */
    void foreground(DataStore dataStore) {
        // isActive() is also false for a closed layer. Calling this on a closed layer still runs
        // onForeground and sets mIsActive, yet isActive() stays false.
        if (!isActive()) {
            onForeground(dataStore);
            mIsActive = true;
        }
    }

    /**
     * Brings layer to the background.<br>
     * After call {@link #isActive()} returns {@code false}.
     */
    void background() {
        if (isActive()) {
            onBackground();
            mIsActive = false;
        }
    }

    /**
     * Sends key event to self.
     *
     * @param event user received.
     * @return {@code true} if consumed. Otherwise {@code false}.
     */
    boolean sendKeyEvent(KeyEvent event) {
        // Inactive or closed layers never see events and report them as not consumed.
        return (isActive() ? onKeyEvent(event) : false);
    }

    /**
     * Sends touch event to self.
     *
     * @param event user received.
     * @return {@code true} if consumed. Otherwise {@code false}.
     */
    boolean sendTouchEvent(MotionEvent event) {
        return (isActive() ? onTouchEvent(event) : false);
    }

    /**
     * Create new layer.<br>
     *
     * @param mediator represents instance.
     * @param rootView represents layer.
     */
    protected AppLayer(Mediator mediator, RelativeLayout rootView) {
        mMediator = mediator;
        mRootView = rootView;
        // mIsOpend also starts false, so a new layer is closed until open() is called.
        mIsActive = false;
    }

    /**
     * Performs processes of shows.
     *
     * @param dataStore represents application data.
     * @param outputMode to handle.
     */
    protected abstract void onShow(DataStore dataStore, Constants.OutputMode outputMode);

    /**
     * Performs processes of updates.
     *
     * @param dataStore represents application data.
     */
    protected abstract void onUpdate(DataStore dataStore);

    /**
     * Performs processes of closes.
     */
    protected abstract void onClose();

    /**
     * Performs processes of bringing to the front.
     *
     * @param dataStore represents application data.
     */
    protected abstract void onForeground(DataStore dataStore);

    /**
     * Performs processes of backgrounds.
     */
    protected abstract void onBackground();

    /**
     * Performs processes of key events.
     *
     * @param keyEvent user received.
     * @return {@code true} if consumed. Otherwise {@code false}.
     */
    protected abstract boolean onKeyEvent(KeyEvent keyEvent);

    /**
     * Performs processes of touch events.
     *
     * @param motionEvent user received.
     * @return {@code true} if consumed. Otherwise {@code false}.
     */
    protected abstract boolean onTouchEvent(MotionEvent motionEvent);

    /**
     * Returns whether layer should mirror.
     *
     * @return {@code true} if layer display mirrored, otherwise {@code false}
     */
    protected boolean shouldMirror() {
        // The direction of the application name string decides mirroring. With no strong
        // directional character the base defaults to left-to-right. isRightToLeft() is true only
        // when the whole text resolves right-to-left.
        final String default_string = mRootView
                .getResources().getString(R.string.cam_strings_application_name_txt);
        final Bidi checkBase = new Bidi(default_string, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
        return checkBase.isRightToLeft();
    }
}
