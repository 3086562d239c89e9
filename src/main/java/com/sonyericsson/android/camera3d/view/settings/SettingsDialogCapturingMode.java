/*
 * The capturing-mode variant of SettingsDialog, which picks each button's touch listener from its
 * String tag. PANORAMA_3D, MULTI_ANGLE and PANORAMA_2D report the tag through the dialog listener,
 * as the base does. NORMAL, SCENE_RECOGNITION and SMILE_DETECTION instead start the main camera
 * with that mode and end this activity. setup replaces the base wiring and is called from the base
 * onFinishInflate. The close animation is disabled here, and commit never changes mScrollOn.
 */
package com.sonyericsson.android.camera3d.view.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;

import com.sonyericsson.android.camera3d.CameraActivity;
import com.sonyericsson.android.camera3d.CameraIntent;
import com.sonyericsson.android.camera3d.R;
import com.sonyericsson.android.camera3d.util.ApplicationLauncher;

import java.util.HashMap;

/**
 * Setting for capturing mode menu
 *
 */
public class SettingsDialogCapturingMode extends SettingsDialog {

    public static final String TAG = "SettingsDialogCapturingMode";

    /**
     * Maps capturing-mode tags to listeners; it is built in setup and read by setButton. A tag
     * with no entry gets null from get, and that null is passed to setListener.
     */
    private HashMap<String, OnTouchListener> mListenerMap;
    private OnTouchListener mViewFinderListener;

    private VisualFeedbackListener mButtonListener;
    private MainCameraLauncher mMainCameraLauncher;

    public SettingsDialogCapturingMode(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /* (non-Javadoc)
     * @see com.sonyericsson.android.camera3d.view.settings.SettingsDialog#setup()
     */
    @Override
    public void setup() {
        // Overrides the base setup completely, so the base class's own button and viewfinder
        // listeners are never attached to the views.
        mViewFinderListener = new ViewFinderListener();
        findViewById(R.id.dummy_viewfinder).setOnTouchListener(mViewFinderListener);

        mButtonListener = new ButtonListener();
        mButtonListener.setList(mButtonListLandscape, null);

        mMainCameraLauncher = new MainCameraLauncher();
        mMainCameraLauncher.setList(mButtonListLandscape, null);

        // setButton depends on this map, so setup must run before any button is filled;
        // onFinishInflate makes sure it does.
        mListenerMap = new HashMap<String, OnTouchListener>();
        mListenerMap.put("PANORAMA_3D", mButtonListener);
        mListenerMap.put("MULTI_ANGLE", mButtonListener);
        mListenerMap.put("PANORAMA_2D", mButtonListener);
        mListenerMap.put("NORMAL", mMainCameraLauncher);
        mListenerMap.put("SCENE_RECOGNITION", mMainCameraLauncher);
        mListenerMap.put("SMILE_DETECTION", mMainCameraLauncher);
    }

    /* (non-Javadoc)
     * @see com.sonyericsson.android.camera3d.view.settings.SettingsDialog#startCloseAnimation(android.view.animation.Animation)
     */
    @Override
    public void startCloseAnimation(Animation animation) {
        //do nothing.
    }

    /* (non-Javadoc)
     * @see com.sonyericsson.android.camera3d.view.settings.SettingsDialog#cancelAnimation()
     */
    @Override
    public void cancelAnimation() {
        // do nothing
    }

    /* (non-Javadoc)
     * @see com.sonyericsson.android.camera3d.view.settings.SettingsDialog#commit()
     */
    @Override
    public int commit() {
        // Shows and hides buttons the same way the base commit does, but leaves mScrollOn
        // unchanged, so this dialog never switches scrolling on.
        int returnIndex = mIndex;

        int max = mButtonListLandscape.size();
        for(int i = 0; i < max; i++) {
            SettingsButton sb = mButtonListLandscape.get(i);
            if(sb != null) {
                if(i < mIndex) sb.setVisibility(View.VISIBLE);
                else sb.setVisibility(View.GONE);
            }
        }

        mIndex = 0;

        return returnIndex;
    }

    @Override
    public boolean setButton(SettingsButton sb, Object value, int iconId, int textId, boolean isSelected) {
        if (sb != null) {
            sb.setTag(value);
            sb.setIconResource(iconId);
            sb.setText(textId);
            // A value that is not a String leaves whatever listener the button already had.
            if(value instanceof String) {
                sb.setListener(mListenerMap.get(value));
            }
            if (isSelected) {
                SettingsController.setButtonSelected(sb, true, false);
            } else {
                SettingsController.setButtonSelected(sb, false, false);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Dismisses the dialog without a choice by sending null.
     */
    private void back(){
        if(mListener != null) mListener.onValueChanged(null);
    }

    /**
     * Process setting value
     * @param v Clicked view
     */
    private void setValue(View v) {
        // Sends the clicked view's tag, and does nothing when either the listener or the view is
        // null.
        if(mListener != null && v != null) mListener.onValueChanged(v.getTag());
    }

    private class ViewFinderListener implements OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch(event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The same outside-the-panel test as the base: raw screen coordinates are compared
                // against the background hit rect.
                if(!contains(findViewById(R.id.background), (int)event.getRawX(), (int)event.getRawY())) back();
                break;
            }

            return true;
        }

    }

    /**
     * Used for the mode values that stay in this app; the chosen tag goes to mListener through
     * setValue.
     */
    private class ButtonListener extends VisualFeedbackListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            super.onTouch(view, event);

            switch(event.getAction()) {
            case MotionEvent.ACTION_UP:
                setValue(view);
                break;
            }

            return true;
        }

    }

    /**
     * On release, converts the String tag with CameraIntent, launches the main camera with it
     * under the capturing-mode extra, and then finishes the activity with RESULT_OK. mListener is
     * never told, and a tag that is not a String does nothing.
     */
    private class MainCameraLauncher extends VisualFeedbackListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            super.onTouch(view, event);

            switch(event.getAction()) {
            case MotionEvent.ACTION_UP:
                Object tag = view.getTag();
                if(tag instanceof String) {
                    ApplicationLauncher.launchMainCamera(
                            (CameraActivity)getContext(), "com.sonyericsson.camera.intent.extra.CAPTURING_MODE",
                            CameraIntent.convertCapturingModeToIntent((String)tag, null));
                    finish();
                }
                break;
            }

            return true;
        }

    }

}
