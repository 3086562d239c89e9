package com.sonyericsson.android.camera3d.view;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.sonyericsson.android.camera3d.R;

import java.util.ArrayList;
import java.util.List;

/**
 * CaptureButton.<br />
 * This class has logic about shutter button which is on the preview screen.
 */
public class CaptureButton extends ImageView {
    private static final String TAG = "CaptureButton";

    // Touch capture setting(off or shutter on viewfinder)
    private String mCurrentTouchCaptureSetting = "OFF";
    private List<String> mApplicableTouchCaptureSettingList = new ArrayList<String>();

    // Button state
    private int mCurrentOrientation = 2;
    private boolean mIsTouched = false;
    private boolean mIsFingerMoved = false;
    private boolean mIsTouchFocus = false;
    private float mLastTouchDownPosX = 0;
    private float mLastTouchDownPosY = 0;
    private int mTouchSlop = 0;

    // Button UI resources
    public static final int PHOTO_CAPTURE_BUTTON_LANDSCAPE = R.drawable.cam_shutter_button_photo_icn;
    public static final int PHOTO_CAPTURE_BUTTON_LANDSCAPE_PRESSED =
            R.drawable.cam_shutter_button_photo_pressed_icn;
    public static final int PHOTO_CAPTURE_BUTTON_PORTRAIT =
            R.drawable.cam_shutter_button_photo_port_icn;
    public static final int PHOTO_CAPTURE_BUTTON_PORTRAIT_PRESSED =
            R.drawable.cam_shutter_button_photo_port_pressed_icn;

    private int mBgLandscape;
    private int mBgLandscapePressed;
    private int mBgPortrait;
    private int mBgPortraitPressed;

    private CaptureAreaStateListener mListener;
    private View.OnTouchListener mTouchListenerForClient;
    /**
     * One instance, attached and detached by applyTouchCaptureSetting.
     */
    private CaptureAreaTouchEventListener mTouchListener = new CaptureAreaTouchEventListener();

    /**
     * Interface used to notify the state of capture area.
     */
    public interface CaptureAreaStateListener {

        /**
         * To be called when the capture area is touched.<br />
         *
         * @param touchPoint The touch point on the screen. If the touch focus is enabled,
         *                   the coordinate is sent to the listener. Otherwise, null is sent.
         */
        public void onCaptureAreaTouched(Point touchPoint);

        /**
         * To be called when finger touch moves.<br />
         *
         * @param touchPoint The touch point on the screen. If the touch focus is enabled,
         *                   the coordinate is sent to the listener. Otherwise, null is sent.
         */
        public void onCaptureAreaMoved(Point touchPoint);

        /**
         * To be called when the fingers touching the capture area are lifted<br />
         * without moving position.
         *
         * @param touchPoint The touch point on the screen. If the touch focus is enabled,
         *                   the coordinate is sent to the listener. Otherwise, null is sent.
         */
        public void onCaptureAreaReleased(Point touchPoint);

        /**
         * To be called when the fingers touching the capture area are<br />
         * lifted after moving position.
         *
         * @param touchPoint The touch point on the screen. If the touch focus is enabled,
         *                   the coordinate is sent to the listener. Otherwise, null is sent.
         */
        public void onCaptureAreaReleasedAfterMove(Point touchPoint);

        /**
         * To be called when the fingers touching the capture area are<br />
         * lifted out of the capture area.
         */
        public void onCaptureAreaCanceled();
    }

    /**
     * Listener class for the touch down event to the capture area.
     */
    class CaptureAreaTouchEventListener implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // getAction() carries pointer index bits for secondary pointers, so those actions fall
            // to default.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Stored before the hit test, so move distance is measured from the down point
                    // even when it lies outside the button.
                    storeLastTouchPosition(event);
                    // Only a down inside the button shows the pressed image. The listener and
                    // client are told about every down.
                    if (hitTest(CaptureButton.this, event)) {
                        mIsTouched = true;
                    }
                    if (mListener != null) {
                        mListener.onCaptureAreaTouched(getTouchPoint(event));
                    }
                    if (mTouchListenerForClient != null) {
                        mTouchListenerForClient.onTouch(v, event);
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - mLastTouchDownPosX;
                    float dy = event.getRawY() - mLastTouchDownPosY;
                    // Compares squared distance to avoid a square root. Moves are ignored until
                    // the distance exceeds slop times sqrt 2; a slop of 8 px gives 128, about 11.3
                    // px.
                    if (!mIsFingerMoved && (dx * dx + dy * dy) < (2 * mTouchSlop * mTouchSlop)) {
                        break;
                    }
                    // Once the finger has moved beyond the slop, every further move is reported.
                    mIsFingerMoved = true;
                    if (mListener != null) {
                        mListener.onCaptureAreaMoved(getTouchPoint(event));
                    }
                    if (mTouchListenerForClient != null) {
                        mTouchListenerForClient.onTouch(v, event);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A cancel is judged by its coordinates like an up, so it can still report a
                    // release.
                    if (hitTest(CaptureButton.this, event)) {
                        if (mListener != null) {
                            if (mIsFingerMoved) {
                                mListener.onCaptureAreaReleasedAfterMove(getTouchPoint(event));
                            } else {
                                mListener.onCaptureAreaReleased(getTouchPoint(event));
                            }
                        }
                    } else {
                        if (mListener != null) {
                            mListener.onCaptureAreaCanceled();
                        }
                        // A release outside the button is passed to the client as a cancel.
                        event.setAction(MotionEvent.ACTION_CANCEL);
                    }
                    if (mTouchListenerForClient != null) {
                        mTouchListenerForClient.onTouch(v, event);
                    }

                    // Reset after the client is notified, so the next gesture starts from a clean
                    // state.
                    resetLastTouchPosition();
                    mIsTouched = false;
                    mIsFingerMoved = false;
                    break;

                default:
                    break;
            }
            // Returning true consumes every event, which keeps the move and up events of the
            // gesture coming here.
            updateView();
            return true;
        }
    }

    /**
     * Constructor.
     *
     * @param context The Context that to associate this view.
     * @param attrs The attributes that were specified in the XML tag.
     */
    public CaptureButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The scaled slop depends on screen density.
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    /**
     * Set the touch capture settings which is supported by the current camera.<br />
     * If the current touch capture setting is not supported, the listener will be removed.
     */
    public void addApplicableTouchCaptureSetting(String setting) {
        // Duplicates are stored. Only membership matters.
        mApplicableTouchCaptureSettingList.add(setting);
        applyTouchCaptureSetting();
    }

    /**
     * Change the touch capture setting.<br />
     */
    public void setTouchCaptureSetting(String setting) {
        mCurrentTouchCaptureSetting = setting;
        applyTouchCaptureSetting();
    }

    /**
     * Register or remove the touch listener according to the current setting.<br />
     */
    private void applyTouchCaptureSetting() {
        // Without the listener no touch events are handled and no state changes.
        if (mApplicableTouchCaptureSettingList.contains(mCurrentTouchCaptureSetting)) {
            setOnTouchListener(mTouchListener);
        } else {
            setOnTouchListener(null);
        }
    }

    /**
     * Enable or disable the touch focus mode.<br />
     * If it's enabled, the touch point will be passed to the listener when onCaptureAreaTouched
     * or onCaptureAreaReleased is called.<br />
     * By default, this mode is disabled.
     */
    public void setTouchFocusMode(boolean enabled) {
        mIsTouchFocus = enabled;
    }

    /**
     * Set the background resources for landscape.
     */
    public void setLandscapeBackgroundResource(int normalResId, int pressedResId) {
        mBgLandscape = normalResId;
        mBgLandscapePressed = pressedResId;
    }

    /**
     * Set the background resources for portrait.
     */
    public void setPortraitBackgroundResource(int normalResId, int pressedResId) {
        mBgPortrait = normalResId;
        mBgPortraitPressed = pressedResId;
    }

    /**
     * @return true when the capture button is touched, otherwise false.
     */
    public boolean isTouched() {
        return mIsTouched;
    }

    @Override
    public void setVisibility(int visibility) {
        // Changing the setting does not re-run this check. Visibility is corrected only on the
        // next call.
        if (mApplicableTouchCaptureSettingList.contains(mCurrentTouchCaptureSetting)) {
            super.setVisibility(visibility);
        } else {
            // Button should be invisible if the touch capture is disabled.
            super.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Set sensor orientation.
     * @param orientation The orientation (1: portrait, 2: landscape).
     */
    public void setSensorOrientation(int orientation) {
        mCurrentOrientation = orientation;
        updateView();
    }

    /**
     * To create the touch point to call back listeners.<br />
     * If touch focus on the viewfinder is disabled, the function returns null.
     * @param event The MotionEvent that indicates the touch point on the screen.
     */
    private Point getTouchPoint(MotionEvent event) {
        Point touchPoint = null;
        // Raw screen coordinates, and only with touch focus on and the VIEW_FINDER setting.
        if (mIsTouchFocus && "VIEW_FINDER".equals(
                mCurrentTouchCaptureSetting)) {
            touchPoint = new Point((int)event.getRawX(), (int)event.getRawY());
        }
        return touchPoint;
    }

    /**
     * To keep the last touch down position coordinates.<br />
     * This information is used to detect start of touch move.<br />
     * @param event The MotionEvent that indicates touch-down event.
     */
    private void storeLastTouchPosition(MotionEvent event) {
        mLastTouchDownPosX = event.getRawX();
        mLastTouchDownPosY = event.getRawY();
    }

    /**
     * To reset the last touch down position coordinates.<br />
     * This information is used to detect start of touch move.<br />
     * Just reset the value.
     */
    private void resetLastTouchPosition() {
        mLastTouchDownPosX = 0;
        mLastTouchDownPosY = 0;
    }

    /**
     * To check the touch point is in the button or not.<br />
     * @param view The view which is tested.
     * @param event The MotionEvent that indicates touch down event.
     */
    private boolean hitTest(View view, MotionEvent event) {
        // get position information
        int[] locArray = new int[2];
        // Screen coordinates, to match getRawX and getRawY. Rect.contains excludes the right and
        // bottom edges.
        view.getLocationOnScreen(locArray);

        // create rectangle
        Rect targetArea = new Rect(locArray[0], locArray[1],
                locArray[0] + view.getWidth(), locArray[1] + view.getHeight());

        // hit test
        boolean isIntersect = targetArea.contains((int)event.getRawX(), (int)event.getRawY());

        return isIntersect;
    }

    /**
     * To update the icon of the capture shutter button.
     */
    private void updateView() {

        // update icon
        if (mBgLandscape != 0 || mBgLandscapePressed != 0 || mBgPortrait != 0
                || mBgPortraitPressed != 0) {
            // Other orientation values leave the image unchanged, though layout is still
            // requested.
            switch (mCurrentOrientation) {
                case 2:
                    if (mIsTouched) {
                        setImageResource(mBgLandscapePressed);
                    } else {
                        setImageResource(mBgLandscape);
                    }
                    break;
                case 1:
                    if (mIsTouched) {
                        setImageResource(mBgPortraitPressed);
                    } else {
                        setImageResource(mBgPortrait);
                    }
                    break;
                default:
                    break;
            }

            // The new drawable may have a different size, so layout as well as redraw is
            // requested.
            requestLayout();
            invalidate();
        }
    }

    /**
     * To register the listener to receive the events of capture area touch.<br />
     *
     * @param listener CaptureAreaStateListener to notify touch events.
     */
    public void setCaptureAreaStateListener(CaptureAreaStateListener listener) {
        mListener = listener;
    }

    /**
     * To set OnTouchListener to this class.<br />
     * Instance of specific purpose can listen to the touch event thorough this class.<br />
     *
     * @param listener set listener.
     */
    public void setController(OnTouchListener listener) {
        mTouchListenerForClient = listener;
    }
}
