/*
 * Moves the switch's grip by scrolling this container's content vertically between a photo and a
 * video scroll position, and decides the mode from the gesture its parent forwards. DOWN stores
 * the start point and clears the moved flag. MOVE scrolls the grip to follow the finger between
 * the two positions and sets the flag once the finger leaves the touch slop. UP toggles the mode
 * for a tap, or snaps to the nearer position after a drag. Each mode change asks the listener, and
 * a false answer puts the grip and mode back.
 */
package com.sonyericsson.android.camera3d.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sonyericsson.android.camera3d.R;

public class PhotoVideoSwitchSliderContainer extends RelativeLayout {
    /**
     * this defines the current Mode.
     * PHOTO(Still Capture mode) or VIDEO(Movie recoding mode).
     *
     */
    public enum Mode {
        /** PHOTO Mode. */
        PHOTO,
        /** VIDEO Mode. */
        VIDEO
    }

    private static final String TAG = "PhotoVideoSwitchSliderContainer";

    public static final int SLIDER_GRIP_ICN = R.drawable.cam_photo_video_switch_ball_icn;
    public static final int SLIDER_GRIP_HIGHLIGHTED_ICN
    = R.drawable.cam_photo_video_switch_ball_pressed_icn;

    public static final int SLIDER_GRIP_VIEW = R.id.slider_grip;

    public static final int RES_VIDEO_POSITION_Y
        = R.dimen.photo_video_switch_grip_video_position_y;
    public static final int RES_PHOTO_POSITION_Y
        = R.dimen.photo_video_switch_grip_photo_position_y;
    public static final int RES_SCROLL_OFFSET_X
        = R.dimen.photo_video_switch_grip_position_x;

    // for touch coordinates.
    private float mLastDownX = 0;
    private float mLastDownY = 0;

    // to tell a tap from a drag.
    private boolean mIsFingerMoved = false;

    /**
     * Slop distance in pixels, read in onFinishInflate; until then it is 0.
     */
    private int mTouchSlop = 0;

    /**
     * The mode the grip rests in; drags are measured from that mode's position.
     */
    private Mode mCurrentMode = Mode.PHOTO;

    private ImageView mSliderGrip;

    private final int PHOTO_POSITION_Y;
    private final int VIDEO_POSITION_Y;

    private final int SCROLL_OFFSET_X;

    private PhotoVideoSwitch.PhotoVideoSwitchStateListener mListener;

    /**
     * the constructor.
     *
     * @param context Context
     * @param attrs AttributeSet
     */
    public PhotoVideoSwitchSliderContainer(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        PHOTO_POSITION_Y = context.getResources().getDimensionPixelSize(RES_PHOTO_POSITION_Y);
        // Negated, so getCurrentSliderGripPositionY treats VIDEO_POSITION_Y as the lower scroll
        // limit and PHOTO_POSITION_Y as the upper one.
        VIDEO_POSITION_Y = context.getResources().getDimensionPixelSize(RES_VIDEO_POSITION_Y) * -1;
        SCROLL_OFFSET_X = context.getResources().getDimensionPixelSize(RES_SCROLL_OFFSET_X);
    }
    /**
     * Sets the PhotoVideoSwitchStateListener.
     *
     * @param lisener PhotoVideoSwitchStateListener
     */
    public void setStateListener(final PhotoVideoSwitch.PhotoVideoSwitchStateListener lisener) {
        mListener = lisener;
    }


    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        mSliderGrip = (ImageView) findViewById(SLIDER_GRIP_VIEW);
        mSliderGrip.setImageResource(SLIDER_GRIP_ICN);

        mTouchSlop = ViewConfiguration.get(this.getContext()).getScaledTouchSlop();
        requestLayout();
        invalidate();
    }


    /**
     * Call if the parent view is highlighted.
     */
    public void enableHighlighted() {
        mSliderGrip.setImageResource(SLIDER_GRIP_HIGHLIGHTED_ICN);
    }

    /**
     * Call if the parent view is UnHighlighted.
     */
    public void disableHighlighted() {
        mSliderGrip.setImageResource(SLIDER_GRIP_ICN);
    }

    /**
     * Called from the parent view.
     *
     * @param motion MotionEvent
     *
     * @return true if this event was consumed by this view.
     */
    public boolean onLocalTouchEvent(final MotionEvent motion) {
        switch (motion.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                storeDownPosition(motion);
                // The moved flag is reset only here, so once set it holds until the next DOWN.
                mIsFingerMoved = false;

                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // A tap toggles the mode. A CANCEL before the finger moved only puts the grip back.
                if (mIsFingerMoved == false
                        && motion.getAction() == MotionEvent.ACTION_CANCEL) {
                    setPosition(mCurrentMode);
                } else if (mIsFingerMoved == false) {
                    changeMode();
                } else { // Finger moved, snap to the nearer position.
                    // determine whether the released position is nearer Photo or Video.
                    final int currentPosition = getCurrentSliderGripPositionY(
                                 motion, (int) mLastDownY);
                    // Example with PHOTO_POSITION_Y 30 and VIDEO_POSITION_Y -30: a release at -10
                    // gives diffPhoto -40 and diffVideo -20, so video is chosen, and a tie at 0
                    // also goes to video. A CANCEL after a move takes this path too.
                    final int diffPhoto = currentPosition - PHOTO_POSITION_Y;
                    final int diffVideo = VIDEO_POSITION_Y - currentPosition;
                    if (diffPhoto <= diffVideo) {
                        changeToVideoMode();
                    } else { // change to photo mode.
                        changeToPhotoMode();
                    }
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                final int newPosition = getCurrentSliderGripPositionY(motion,
                                                                (int) mLastDownY);
                // The grip follows the finger even inside the slop; only the flag waits until the
                // slop is passed.
                if (isPointerLocationSameAsTouch(motion) == false) {
                    mIsFingerMoved = true;
                }
                scrollTo(SCROLL_OFFSET_X, newPosition);
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Moving the finger down by diff pixels lowers the scroll y by diff from the current mode's
     * position, clamped to the two limits. Example: mode PHOTO at 30, VIDEO at -30, down at y 100;
     * y 140 gives -10, and y 200 gives -70, which is clamped to -30.
     */
    private int getCurrentSliderGripPositionY(final MotionEvent motion,
                                                final int lastDownY) {
        final int lastPos = (int) motion.getY();
        final int diff = lastPos - lastDownY;
        int newPos;
        if (mCurrentMode == Mode.PHOTO) {
            newPos = PHOTO_POSITION_Y - diff;
        } else { // VIDEO
            newPos = VIDEO_POSITION_Y - diff;
        }

        if (PHOTO_POSITION_Y < newPos) {
            newPos = PHOTO_POSITION_Y;
        } else if (newPos < VIDEO_POSITION_Y) {
            newPos = VIDEO_POSITION_Y;
        }
        return newPos;
    }
    private boolean storeDownPosition(final MotionEvent motion) {
        mLastDownX = motion.getX();
        mLastDownY = motion.getY();
        return true;
    }

    /**
     * Compares squared distances, so no square root is needed; example with slop 8: a move of 5 by
     * 6 gives 61, under 64, so it still counts as the same spot.
     */
    private boolean isPointerLocationSameAsTouch(final MotionEvent motion) {
        final int relX = (int) motion.getX();
        final int relY = (int) motion.getY();

        final int diff = (relX - (int) mLastDownX) * (relX - (int) mLastDownX)
                         + (relY - (int) mLastDownY) * (relY - (int) mLastDownY);

        if (diff < (mTouchSlop * mTouchSlop)) {
            return true;
        }

        return false;
    }

    /**
     * The x scroll is always SCROLL_OFFSET_X, so only y changes with the mode.
     */
    private void setPosition(final Mode currentMode) {
        switch (currentMode) {
            case PHOTO: {
                scrollTo(SCROLL_OFFSET_X, PHOTO_POSITION_Y);
                break;
            }
            case VIDEO: {
                scrollTo(SCROLL_OFFSET_X, VIDEO_POSITION_Y);
                break;
            }
            default:
                break;
        }
    }

    /**
     * The grip is moved first; if the mode was already PHOTO the listener is not called, and a
     * null listener accepts the change.
     */
    private void changeToPhotoMode() {
        setPosition(Mode.PHOTO);
        if (mCurrentMode != Mode.PHOTO) {
            mCurrentMode = Mode.PHOTO;
            // A false answer rolls both the grip and the mode back to VIDEO.
            if (mListener != null && mListener.onChangedToPhotoMode() == false) {
                setPosition(Mode.VIDEO);
                mCurrentMode = Mode.VIDEO;
            }
        }
    }

    private void changeToVideoMode() {
        setPosition(Mode.VIDEO);
        if (mCurrentMode != Mode.VIDEO) {
            mCurrentMode = Mode.VIDEO;
            // Same rollback as in changeToPhotoMode, here back to PHOTO.
            if (mListener != null && mListener.onChangedToVideoMode() == false) {
                setPosition(Mode.PHOTO);
                mCurrentMode = Mode.PHOTO;
            }
        }
    }

    /**
     * Used for taps: switches to the other mode through the same listener check a drag uses.
     */
    private void changeMode() {
        switch (mCurrentMode) {
            case PHOTO: {
                changeToVideoMode();
                break;
            }
            case VIDEO: {
                changeToPhotoMode();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Change the drawable position from call-side.
     *
     * @param newMode Mode
     */
    public void resetMode(final Mode newMode) {
        // Sets the mode and grip without calling the listener, so no change is reported and none
        // can be refused.
        switch (newMode) {
            case PHOTO: {
                mCurrentMode = Mode.PHOTO;
                setPosition(Mode.PHOTO);
                break;
            }
            case VIDEO: {
                mCurrentMode = Mode.VIDEO;
                setPosition(Mode.VIDEO);
                break;
            }
            default:
                break;
        }
    }

}
