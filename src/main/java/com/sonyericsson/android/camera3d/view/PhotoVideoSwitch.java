/*
 * Combines a background image and a slider grip container into the photo/video mode switch. Each
 * touch updates a highlight flag and is forwarded to the slider container, which moves the grip
 * and reports mode changes to the listener; the switch is then redrawn. updateView picks the
 * background from the current orientation and the highlight flag, and tells the grip to match the
 * highlight. The child views are found in onFinishInflate, so setStateListener, setPhotoMode and
 * setVideoMode need inflation to have finished.
 */
package com.sonyericsson.android.camera3d.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sonyericsson.android.camera3d.R;

public class PhotoVideoSwitch extends RelativeLayout {
    private static final String TAG = "PhotoVideoSwitch";

    /**
     * The interface to notify the CameraMode change.
     *
     */
    public interface PhotoVideoSwitchStateListener {
        /**
         * Called when the mode was changed to photo.
         * @return true if the mode change is successful.
         */
        boolean onChangedToPhotoMode();
        /**
         * Called when the mode was changed to video.
         * @return true if the mode change is successful.
         */
        boolean onChangedToVideoMode();
    }
  

    public static final int BASE_LANDSCAPE_ICN
    = R.drawable.cam_photo_video_switch_icn;
    public static final int BASE_LANDSCAPE_HIGHLIGHTED_ICN
    = R.drawable.cam_photo_video_switch_pressed_icn;
    public static final int BASE_PORTRAIT_ICN
    = R.drawable.cam_photo_video_switch_port_icn;
    public static final int BASE_PORTRAIT_HIGHLIGHTED_ICN
    = R.drawable.cam_photo_video_switch_port_pressed_icn;

    public static final int BACK_GROUND_VIEW = R.id.back_ground;
    public static final int SLIDER_GRIP_CONTAINER_VIEW = R.id.slider_grip_container;

    /**
     * Expected to hold a Configuration orientation constant; any other value leaves the background
     * image unchanged.
     */
    private int mCurrentOrientation = Configuration.ORIENTATION_LANDSCAPE;
    private boolean mIsHighlighted = false;

    private ImageView mBackGround;
    private PhotoVideoSwitchSliderContainer mSliderGripContainer;

    /**
     * Kept only to be handed to the slider container; a false return from either listener method
     * makes the slider restore the previous mode.
     */
    private PhotoVideoSwitchStateListener mListener;

    /**
     * the constructor.
     *
     * @param context Context
     * @param attrs AttributeSet
     */
    public PhotoVideoSwitch(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        mBackGround = (ImageView) findViewById(BACK_GROUND_VIEW);
        mSliderGripContainer
            = (PhotoVideoSwitchSliderContainer) findViewById(SLIDER_GRIP_CONTAINER_VIEW);

        updateView();
    }

    /**
     * Sets the sensor orientation.
     *
     * @param orientation orientation.
     */
    public void setSensorOrientation(final int orientation) {
        mCurrentOrientation = orientation;
        updateView();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent motion) {
        // The superclass result is ignored; returning true below keeps the rest of the gesture
        // coming to this view.
        super.onTouchEvent(motion);

        switch (motion.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                mIsHighlighted = true;
                break;
            }
            // CANCEL clears the highlight just as UP does, so an interrupted gesture does not
            // leave the switch drawn as pressed.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                mIsHighlighted = false;
                break;
            }
            default:
                break;
        }

        // The slider sees every event, including DOWN, so it can record the start point that later
        // drags are measured from.
        mSliderGripContainer.onLocalTouchEvent(motion);

        updateView();
        return true;
    }

    private void updateView() {
        switch (mCurrentOrientation) {
            case Configuration.ORIENTATION_LANDSCAPE: {
                if (mIsHighlighted) {
                    mBackGround.setImageResource(BASE_LANDSCAPE_HIGHLIGHTED_ICN);
                } else {
                    mBackGround.setImageResource(BASE_LANDSCAPE_ICN);
                }
                break;
            }
            case Configuration.ORIENTATION_PORTRAIT: {
                if (mIsHighlighted) {
                    mBackGround.setImageResource(BASE_PORTRAIT_HIGHLIGHTED_ICN);
                } else {
                    mBackGround.setImageResource(BASE_PORTRAIT_ICN);
                }
                break;
            }
            default:
                break;
        }
        // Runs for every orientation, so the grip image follows the highlight even when the
        // background is left alone.
        if (mIsHighlighted) {
            mSliderGripContainer.enableHighlighted();
        } else {
            mSliderGripContainer.disableHighlighted();
        }
        requestLayout();
        invalidate();
    }

    /**
     * Sets the PhotoVideoSwitchStateListener.
     *
     * @param lisener PhotoVideoSwitchStateListener
     */
    public void setStateListener(final PhotoVideoSwitchStateListener lisener) {
        mListener = lisener;
        // Passed straight to the slider container, which is the one that calls the listener.
        mSliderGripContainer.setStateListener(mListener);
    }

    /**
     * Set this GRIP to photo position without animation.
     */
    public void setPhotoMode() {
        // resetMode moves the grip and sets the mode without calling the listener.
        mSliderGripContainer.resetMode(PhotoVideoSwitchSliderContainer.Mode.PHOTO);
    }

    /**
     * Set this GRIP to video position without animation.
     */
    public void setVideoMode() {
        mSliderGripContainer.resetMode(PhotoVideoSwitchSliderContainer.Mode.VIDEO);
    }
}
