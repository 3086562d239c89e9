/*
 * Drives the panorama viewer's screen through a set of state objects. The outer class receives
 * touch, key, gesture, icon-action and output-mode callbacks and forwards most of them to
 * mCurrentState. changeTo replaces that state by shutting the old one down and starting the new
 * one. ReviewState is the 2D view with icons, and MenuState, ZoomingState, AutoScrollingState and
 * ManualScrollingState build on it. Output3dState and ScrollingOnOutput3dState run under a 3D
 * output mode, and AnimatingState waits for an animation before its listener picks the next state.
 * Each state holds a StateData of four content flags and passes it on, and create must run before
 * startup because the constructor leaves mCurrentState null.
 */
package com.sonyericsson.android.camera3d.viewer.layer;

import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;

import com.sonyericsson.android.camera3d.R;
import com.sonyericsson.android.camera3d.util.CameraLogger;
import com.sonyericsson.android.camera3d.viewer.Constants;
import com.sonyericsson.android.camera3d.viewer.SlideDirection;
import com.sonyericsson.android.camera3d.viewer.view.Panorama3dView;
import com.sonyericsson.android.camera3d.viewer.view.ReviewGestureDetector;
import com.sonyericsson.android.camera3d.viewer.view.ReviewGestureDetectorWithPinchZoom;
import com.sonyericsson.android.camera3d.viewer.view.ReviewIconView;
import com.sonyericsson.android.camera3d.viewer.view.ScrollableImageView;

/**
 * A state machine for Panorama 3D view.
 */
public class Panorama3dStateMachine implements GestureDetector.OnGestureListener,
        ReviewGestureDetector.ReviewGestureListener, ReviewGestureDetector.ReviewGestureDetectTarget,
        ReviewIconView.ReviewIconActionListener, View.OnTouchListener {

    /**
     * Log tag for the CameraLogger.d calls made by the scroll-start animation listeners.
     */
    private static final String TAG = "Panorama3dStateMachine";

    /**
     * Guide text chosen in the constructor: this one when isBindedDevice is true, the _NO_HDMI
     * variant below otherwise.
     */
    private static final int GUIDE_MESSAGE_ID = R.string.cam_3d_strings_album_3d_panorama_view_guide_txt;
    private static final int GUIDE_MESSAGE_ID_NO_HDMI = R.string.cam_3d_strings_album_3d_panorama_view_guide_no_hdmi_txt;

    /**
     * Parent layer, which supplies the root view and context and receives the output-mode,
     * image-display, slide, dialog and navigation calls.
     */
    private final Panorama3dLayer mLayer;
    /**
     * The single state that receives forwarded events. It is null from construction until create
     * assigns it, and briefly inside changeTo between shutdown and assignment.
     */
    private State mCurrentState;

    /** The output image view. */
    private final Panorama3dView mPanoramaImage;
    /** The auto scroll view. */
    private final ScrollableImageView mAutoScrollView;
    /** The icon view. */
    private final ReviewIconView mReviewIcon;

    /**
     * Built with this object as both listener and detect target. Only ReviewState and ZoomingState
     * (and MenuState through inheritance) feed it touch events.
     */
    private final ReviewGestureDetectorWithPinchZoom mGestureDetector;
    /**
     * Platform detector fed only by the two scrolling states in 2D. Its onScroll callback arrives
     * in onScroll below, which turns drag distances into onMove calls on the current state.
     */
    private final GestureDetector mDragDetector;

    /**
     * Looks up the three views in the layer's root view. This object becomes the touch listener of
     * both image views, so touches on either reach the current state through onTouch(View,
     * MotionEvent). It also becomes the icon view's action listener, and the guide message is
     * fixed once here from the connection flag.
     */
    private Panorama3dStateMachine(Panorama3dLayer layer, boolean isBindedDevice) {
        mLayer = layer;

        View rootView = mLayer.getRootView();
        mPanoramaImage = (Panorama3dView)rootView.findViewById(R.id.output3d);
        mPanoramaImage.setOnTouchListener(this);
        mAutoScrollView = (ScrollableImageView)rootView.findViewById(R.id.autoscroll);
        mAutoScrollView.setOnTouchListener(this);
        mReviewIcon = (ReviewIconView)rootView.findViewById(R.id.reviewicon);
        mReviewIcon.setActionListener(this);
        if (isBindedDevice) {
            mReviewIcon.setMessage(GUIDE_MESSAGE_ID);
        } else {
            mReviewIcon.setMessage(GUIDE_MESSAGE_ID_NO_HDMI);
        }

        mGestureDetector = new ReviewGestureDetectorWithPinchZoom(this, this);
        mDragDetector = new GestureDetector(mLayer.getContext(), this);
    }

    /**
     * Create a state machine.
     *
     * @param layer the parent layer.
     * @param isBindedDevice <code>true</code> if the device is connected otherwise
     *            <code>false</code>.
     * @return a state machine.
     */
    public static Panorama3dStateMachine create(Panorama3dLayer layer, boolean isBindedDevice) {
        // The initial state is assigned after construction because ReviewState is an inner class
        // and needs the outer instance. It starts with a fresh StateData whose flags are all false
        // and with icons shown. Its startup is not run here; the caller must call startup.
        Panorama3dStateMachine stateMachine = new Panorama3dStateMachine(
                layer, isBindedDevice);
        StateData data = new StateData();
        stateMachine.mCurrentState = stateMachine.new ReviewState(data, true);
        return stateMachine;
    }

    /**
     * Starts up the state machine.
     */
    public void startup() {
        // Runs only the current state's startup. It does not pass through changeTo, so no shutdown
        // happens first.
        mCurrentState.startup();
    }

    /**
     * Shuts down the state machine.
     */
    public void shutdown() {
        mCurrentState.shutdown();
    }

    /**
     * Updates the image.
     *
     * @param availableLeft <code>true</code> if the panorama descriptor for L image is available,
     *            otherwise <code>false</code>.
     * @param availableRight <code>true</code> if the panorama descriptor for R image is available,
     *            otherwise <code>false</code>.
     * @param scrollable <code>true</code> if the image is scrollable otherwise <code>false</code>.
     * @param broken <code>true</code> if the image is corrupted otherwise <code>false</code>.
     */
    public void onUpdateContent(boolean availableLeft, boolean availableRight, boolean scrollable,
            boolean broken) {
        // Uses SlideDirection.NONE, which selects each state's no-slide branch. For example,
        // ReviewState re-enters a new ReviewState without an icon reveal.
        onUpdateContent(SlideDirection.NONE, availableLeft, availableRight, scrollable, broken);
    }

    /**
     * Updates the image.
     *
     * @param direction the slide direction. See {@link SlideDirection}.
     * @param availableLeft <code>true</code> if the panorama descriptor for L image is available,
     *            otherwise <code>false</code>.
     * @param availableRight <code>true</code> if the panorama descriptor for R image is available,
     *            otherwise <code>false</code>.
     * @param scrollable <code>true</code> if the image is scrollable otherwise <code>false</code>.
     * @param broken <code>true</code> if the image is corrupted otherwise <code>false</code>.
     */
    public void onUpdateContent(SlideDirection direction, boolean availableLeft,
            boolean availableRight, boolean scrollable, boolean broken) {
        // A new StateData is built for every update, so the object held by the current state (and
        // by any AnimatingState's listener) is replaced rather than changed in place.
        StateData data = new StateData();
        data.mAvalableLeft = availableLeft;
        data.mAvalableRight = availableRight;
        data.mIsScrollable = scrollable;
        data.mIsBroken = broken;
        // What happens next depends on the state. It may slide to the new content, re-enter
        // itself, only swap the data, or keep scrolling with the new data.
        mCurrentState.onUpdateContent(direction, data);
    }

    /**
     * Closes the dialog.
     */
    public void onCloseDialog() {
        mCurrentState.onCloseDialog();
    }

    /**
     * Touch path from both image views. The boolean tells the platform whether the current state
     * consumed the event.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return mCurrentState.onTouch(event);
    }

    /**
     * An event of touch.
     *
     * @param event touch event.
     * @return <code>true</code> if the event was handled otherwise <code>false</code>.
     */
    public boolean onTouch(MotionEvent event) {
        // This overload does not reach the current state. It only resets the icon view's fading
        // and always reports the event as unhandled.
        mReviewIcon.resetFading();
        return false;
    }

    /**
     * An event of key.
     *
     * @param event key event.
     * @return <code>true</code> if the event was handled otherwise <code>false</code>.
     */
    public boolean onKey(KeyEvent event) {
        // The icon fade is reset for every key, before and regardless of whether the current state
        // handles it.
        mReviewIcon.resetFading();
        return mCurrentState.onKey(event);
    }

    /**
     * Zoom-mode start and end are forwarded unchanged. Only ReviewState and its subclasses act on
     * them.
     */
    @Override
    public void onStartZoomMode() {
        mCurrentState.onStartZoomMode();
    }

    @Override
    public void onEndZoomMode() {
        mCurrentState.onEndZoomMode();
    }

    /**
     * A HDMI state has changed.
     *
     * @param hdmiState the new output mode.
     */
    public void onChangeHdmiState(Constants.OutputMode hdmiState) {
        mCurrentState.onChangeHdmiState(hdmiState);
    }

    /**
     * The base State returns 0. Only ZoomingState returns the panorama view's actual scale.
     */
    @Override
    public float getZoomRatio() {
        return mCurrentState.getZoomRatio();
    }

    /**
     * This viewer always reports itself as a photo review, never as a video review.
     */
    @Override
    public boolean isPhotoReview() {
        return true;
    }

    @Override
    public boolean isVideoReview() {
        return false;
    }

    /**
     * Both zoom forms do something only in ZoomingState; every other state ignores them.
     */
    @Override
    public void onZoom(float scaleFactor, int focusX, int focusY) {
        mCurrentState.onZoom(scaleFactor, focusX, focusY);
    }

    @Override
    public void onZoom(float zoomRatio) {
        mCurrentState.onZoom(zoomRatio);
    }

    /**
     * Moves from the pinch-zoom detector and drags from onScroll both land here. ZoomingState pans
     * the image, and ManualScrollingState scrolls the auto-scroll view.
     */
    @Override
    public void onMove(int dx, int dy) {
        mCurrentState.onMove(dx, dy);
    }

    /**
     * Next and previous gestures map to performNext and performPrevious. These reach the layer
     * only from ReviewState and its subclasses.
     */
    @Override
    public void onNext() {
        mCurrentState.performNext();
    }

    @Override
    public void onPrevious() {
        mCurrentState.performPrevious();
    }

    /**
     * The context comes from the layer. The constructor also uses it to build the drag detector.
     */
    @Override
    public Context getContext() {
        return mLayer.getContext();
    }

    /**
     * The no-argument tap from the review detector and the MotionEvent tap from the drag detector
     * (below) both reach the same state method.
     */
    @Override
    public boolean onSingleTapUp() {
        return mCurrentState.onSingleTapUp();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // no handling.
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // no handling.
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // no handling.
    }

    /**
     * Drag distances are truncated to int before forwarding, so a distance of 3.7 becomes 3 and
     * -0.9 becomes 0. The call always returns false.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        mCurrentState.onMove((int)distanceX, (int)distanceY);
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        // no handling.
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return mCurrentState.onSingleTapUp();
    }

    /**
     * Icon actions map onto the state's delete, scroll and share operations. The play icon starts
     * a scroll.
     */
    @Override
    public void onDelete(ReviewIconView sender) {
        mCurrentState.performDelete();
    }

    @Override
    public void onPlay(ReviewIconView sender) {
        mCurrentState.performScroll();
    }

    @Override
    public void onShare(ReviewIconView sender) {
        mCurrentState.performShare();
    }

    /**
     * Order matters: the old state shuts down before the new one starts, and mCurrentState already
     * points at the new state while its startup runs. Any code a state method runs after calling
     * changeTo executes after the new state's startup.
     */
    private void changeTo(State newState) {
        if (mCurrentState != null) {
            mCurrentState.shutdown();
            mCurrentState = null;
        }
        mCurrentState = newState;
        if (mCurrentState != null) {
            mCurrentState.startup();
        }
    }

    /**
     * Base of every state. Each event does nothing and returns false or 0 unless a subclass
     * overrides it. Each state owns a StateData that it passes to whichever state replaces it.
     */
    private class State {

        private StateData mData;

        State(StateData data) {
            mData = data;
        }

        /**
         * Returns the same StateData object, not a copy. The state built from it shares those
         * flags with the current one.
         */
        public StateData getSessionData() {
            return mData;
        }

        /**
         * Swaps in new content flags without restarting the state. Several states use it to absorb
         * an update in place.
         */
        public void setSessionData(StateData data) {
            mData = data;
        }

        /**
         * Reports whether the left image's panorama descriptor is available. It reads the flag of
         * the current session data.
         */
        boolean avalableLeft() {
            return mData.mAvalableLeft;
        }

        /**
         * Reports whether the right image's panorama descriptor is available. The 3D states need
         * this flag and the left flag together.
         */
        boolean avalableRight() {
            return mData.mAvalableRight;
        }

        /**
         * Reports whether the image can scroll. It gates the play icon and every performScroll.
         */
        boolean isScrollable() {
            return mData.mIsScrollable;
        }

        /**
         * Reports whether the image is corrupted. A broken image skips zoom mode and leaves
         * in-place updates.
         */
        boolean isBroken() {
            return mData.mIsBroken;
        }

        public void startup() {
            // no handling.
        }

        public void shutdown() {
            // no handling.
        }

        public void performNext() {
            // no handling.
        }

        public void performPrevious() {
            // no handling.
        }

        public void performScroll() {
            // no handling.
        }

        public void performDelete() {
            // no handling.
        }

        public void performShare() {
            // no handling.
        }

        public void onUpdateContent(SlideDirection direction, StateData data) {
            // no handling.
        }

        public void onCloseDialog() {
            // no handling.
        }

        public void onStartZoomMode() {
            // no handling.
        }

        public void onEndZoomMode() {
            // no handling.
        }

        public void onChangeHdmiState(Constants.OutputMode hdmiState) {
            // no handling.
        }

        public boolean onTouch(MotionEvent event) {
            // no handling.
            return false;
        }

        public boolean onKey(KeyEvent event) {
            // no handling.
            return false;
        }

        public float getZoomRatio() {
            return 0;
        }

        public void onZoom(float scaleFactor, int focusX, int focusY) {
            // no handling.
        }

        public void onZoom(float zoomRatio) {
            // no handling.
        }

        public void onMove(int dx, int dy) {
            // no handling.
        }

        public boolean onSingleTapUp() {
            // no handling.
            return false;
        }

        /**
         * The body is empty, so every trace call in the states has no effect.
         */
        public void trace(String eventName) {
        }

        /**
         * Used in the animation listeners' debug logs. For example: [state:AnimatingState,
         * imageL:true, imageR:false, scroll:true, broken:false].
         */
        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("[");
            sb.append("state:" + this.getClass().getSimpleName());
            sb.append(", imageL:" + mData.mAvalableLeft);
            sb.append(", imageR:" + mData.mAvalableRight);
            sb.append(", scroll:" + mData.mIsScrollable);
            sb.append(", broken:" + mData.mIsBroken);
            sb.append(']');

            return sb.toString();
        }
    }

    /**
     * Content flags for the current image. All four default to false, and onUpdateContent builds a
     * new instance for each update.
     */
    private static class StateData {
        boolean mAvalableLeft;
        boolean mAvalableRight;
        boolean mIsScrollable;
        boolean mIsBroken;
    }

    /**
     * Callbacks for an AnimatingState. onStart comes from its startup, and onEnd from
     * onAnimationEnd unless a switch to 3D cut the animation short.
     */
    interface AnimatingStateListener {
        public void onStart(State state);
        public void onEnd(State state);
    }

    /**
     * Short-lived state that lasts while a slide or scroll-start animation runs. The instance is
     * handed to mLayer.startSlideAnimation or mPanoramaImage.commit, and its onAnimationEnd
     * triggers the listener's onEnd, which chooses the next state. User actions during the
     * animation are ignored.
     */
    class AnimatingState extends State implements Animation.AnimationListener {

        /**
         * Set when a 3D output mode arrives mid-animation. The next onAnimationEnd then skips
         * onEnd, which would otherwise replace the Output3dState already in place, and clears the
         * flag.
         */
        private boolean mChangeTo3DInterrupted = false;

        AnimatingState(StateData data) {
            super(data);
        }

        /**
         * Stays null until setListener is called. With no listener, both startup and
         * onAnimationEnd do nothing beyond trace.
         */
        private AnimatingStateListener mListener = null;

        void setListener(AnimatingStateListener listener) {
            mListener = listener;
        }

        @Override
        public void startup() {
            trace("startup");
            // Runs inside changeTo after this state has become current, so the listener starts its
            // animation with this state already receiving events.
            if (mListener != null) {
                mListener.onStart(this);
            }
        }

        @Override
        public void shutdown() {
            trace("shutdown");
        }

        @Override
        public void onAnimationStart(Animation animation) {
            trace("animationStart");
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            trace("animationEnd");
            if (mListener != null) {
                // The flag is only checked and cleared when a listener is set.
                if (mChangeTo3DInterrupted) {
                    mChangeTo3DInterrupted = false;
                } else {
                    mListener.onEnd(this);
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // no handling.
        }

        /**
         * Navigation, scroll, delete, share, touches and keys are all ignored until the animation
         * finishes.
         */
        @Override
        public void performNext() {
            trace("next");
        }

        @Override
        public void performPrevious() {
            trace("previous");
        }

        @Override
        public void performScroll() {
            trace("scroll");
        }

        @Override
        public void performDelete() {
            trace("delete");
        }

        @Override
        public void performShare() {
            trace("share");
        }

        @Override
        public boolean onTouch(MotionEvent event) {
            trace("touch");
            return false;
        }

        @Override
        public boolean onKey(KeyEvent event) {
            trace("key");
            return false;
        }

        @Override
        public void onUpdateContent(SlideDirection direction, StateData data) {
            trace("updateContent");
            // Newer content replaces the data. The listener's onEnd reads state.getSessionData(),
            // so the state that follows receives the latest flags.
            setSessionData(data);
        }

        @Override
        public void onChangeHdmiState(Constants.OutputMode hdmiState) {
            trace("changeHdmiState");
            // If get possibility to enable 3D, change state to 3D output.
            if (hdmiState.is3D()) {
                // The flag is set before changeTo because this animation may still end and call
                // onAnimationEnd after the switch.
                mChangeTo3DInterrupted = true;
                changeTo(new Output3dState(getSessionData(), hdmiState, true));
            }
        }
    }

    class ReviewState extends State {

        /**
         * Controls whether startup reveals icons and the guide message. Re-entries after slides or
         * content updates pass false, so the current icon visibility is kept.
         */
        final boolean mShowIcon;

        ReviewState(StateData data, boolean showIcon) {
            super(data);
            mShowIcon = showIcon;
        }

        @Override
        public void startup() {
            trace("startup");
            if (mShowIcon) {
                mReviewIcon.showIcons(true);
                mReviewIcon.showMessage(true);
            }
            // Every ReviewState entry forces 2D output, including returns from 3D, zoom and
            // scrolling.
            mLayer.setOutputMode(Constants.OutputMode.OUTPUT_2D);
            mReviewIcon.setFunctionIconEnable(true);
            // The play icon is usable only when the content is scrollable.
            mReviewIcon.setPlayIconEnable(isScrollable());
            mReviewIcon.setMessageEnable(true);
            mReviewIcon.setProgressEnable(false);
            mReviewIcon.setIconFocusable(false);

            // Restores the panorama view over the auto-scroll view. This matters when returning
            // from a scrolling state, whose own shutdown leaves the visibility unchanged.
            mPanoramaImage.setVisibility(View.VISIBLE);
            mAutoScrollView.setVisibility(View.INVISIBLE);

            updateImage();
        }

        /**
         * A broken image takes priority. Otherwise the left descriptor alone is enough for the
         * panorama image, and without it the plain review image is shown. Output3dState needs both
         * descriptors instead.
         */
        void updateImage() {
            if (isBroken()) {
                mLayer.showCorruptedImage();
            } else if (avalableLeft()) {
                mLayer.showPanoramaImage();
            } else {
                mLayer.showReviewImage();
            }
        }

        @Override
        public void shutdown() {
            trace("shoutdown");
        }

        @Override
        public void performNext() {
            trace("next");
            mLayer.performNext();
        }

        @Override
        public void performPrevious() {
            trace("previous");
            mLayer.performPrevious();
        }

        /**
         * Does nothing unless the image is scrollable. Otherwise it enters an AnimatingState whose
         * start fits and centres the image, and whose end starts auto-scrolling.
         */
        @Override
        public void performScroll() {
            trace("scroll");
            if (isScrollable()) {
                AnimatingState animationState = new AnimatingState(getSessionData());
                animationState.setListener(new AnimatingStateListener() {
                    @Override
                    public void onStart(State state) {
                        CameraLogger.d(TAG, "onStart:", state.toString());
                        mReviewIcon.hide();

                        // Scales the image to the frame height and then centres it horizontally.
                        // The margin is the scaled width minus the frame width: a 3000-pixel-wide
                        // image in an 800-pixel frame gives a margin of 2200, so moveXto(1100).
                        mPanoramaImage.fitVertical();
                        RectF rect = mPanoramaImage.getScaledImageRect();
                        float margin = (rect.width() - mPanoramaImage.getFrameRect().width());

                        float centerPosition = margin * 0.5f;
                        mPanoramaImage.moveXto((int)centerPosition);
                        // The animation state is passed as the commit listener, so this movement's
                        // end drives onEnd.
                        mPanoramaImage.commit(animationState);
                    }

                    @Override
                    public void onEnd(State state) {
                        CameraLogger.d(TAG, "onEnd:", state.toString());
                        // state here is the AnimatingState, so any content update received during
                        // the animation carries into auto-scrolling.
                        changeTo(new AutoScrollingState(state.getSessionData()));
                    }
                });
                changeTo(animationState);
            }
        }

        @Override
        public void performDelete() {
            trace("delete");
            // Icons are hidden before the layer handles the delete, and the state does not change
            // here.
            mReviewIcon.hide();
            mLayer.performDelete();
        }

        @Override
        public void performShare() {
            trace("share");
            mReviewIcon.hide();
            mLayer.performShare();
        }

        @Override
        public void onUpdateContent(SlideDirection direction, StateData data) {
            trace("updateContent");
            // LEFT slides with false and RIGHT with true, and both return to a ReviewState without
            // the icon reveal when the slide ends. Any other direction, including NONE, re-enters
            // ReviewState at once, which reruns startup and updateImage with the new data.
            switch (direction) {
                case LEFT: {
                    AnimatingState left = new AnimatingState(data);
                    left.setListener(new AnimatingStateListener() {

                        @Override
                        public void onStart(State state) {
                            mLayer.startSlideAnimation(false, left);
                        }

                        @Override
                        public void onEnd(State state) {
                            changeTo(new ReviewState(state.getSessionData(), false));
                        }
                    });
                    changeTo(left);
                    break;
                }
                case RIGHT: {
                    AnimatingState right = new AnimatingState(data);
                    right.setListener(new AnimatingStateListener() {

                        @Override
                        public void onStart(State state) {
                            mLayer.startSlideAnimation(true, right);
                        }

                        @Override
                        public void onEnd(State state) {
                            changeTo(new ReviewState(state.getSessionData(), false));
                        }
                    });
                    changeTo(right);
                    break;
                }
                default:
                    changeTo(new ReviewState(data, false));
                    break;
            }
        }

        @Override
        public void onCloseDialog() {
            trace("closeDialog");
            // Re-enters review with icons shown, which also resets output mode and icon enables.
            changeTo(new ReviewState(getSessionData(), true));
        }

        @Override
        public void onStartZoomMode() {
            trace("startZoomMode");
            // A broken image never enters zoom mode. The matching end-of-zoom event below is
            // likewise ignored while broken.
            if (!isBroken()) {
                changeTo(new ZoomingState(getSessionData()));
            }
        }

        @Override
        public void onEndZoomMode() {
            trace("endZoomMode");
            if (!isBroken()) {
                changeTo(new ReviewState(getSessionData(), true));
            }
        }

        @Override
        public boolean onSingleTapUp() {
            trace("singleTapUp");
            // toggle icons visibility.
            if (mReviewIcon.getIconsVisibility()) {
                mReviewIcon.hide();
            } else {
                mReviewIcon.showIcons(true);
                mReviewIcon.showMessage(true);
            }
            return true;
        }

        @Override
        public void onChangeHdmiState(Constants.OutputMode hdmiState) {
            trace("changeHdmiState");
            if (hdmiState.is3D()) {
                // The detector is reset before leaving because Output3dState does not feed it any
                // touches.
                mGestureDetector.reset();
                changeTo(new Output3dState(getSessionData(), hdmiState, true));
            }
        }

        @Override
        public boolean onTouch(MotionEvent event) {
            trace("touch");
            return mGestureDetector.onTouchEvent(event);
        }

        @Override
        public boolean onKey(KeyEvent event) {
            trace("key");
            // Only key-up acts. The key-down of a handled key still returns true, so both halves
            // of the press are consumed: DPAD_LEFT down does nothing, and DPAD_LEFT up calls
            // performPrevious.
            boolean released = event.getAction() == KeyEvent.ACTION_UP;
            if ((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
                    || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                if (released) {
                    performScroll();
                }
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                if (released) {
                    // Up and down behave the same. The first press reveals hidden icons, and a
                    // press while they are visible enters MenuState.
                    if (mReviewIcon.getIconsVisibility()) {
                        changeTo(new MenuState(getSessionData()));
                    } else {
                        mReviewIcon.showIcons(true);
                        mReviewIcon.showMessage(true);
                    }
                }
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (released) {
                    if (mReviewIcon.getIconsVisibility()) {
                        changeTo(new MenuState(getSessionData()));
                    } else {
                        mReviewIcon.showIcons(true);
                        mReviewIcon.showMessage(true);
                    }
                }
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (released) {
                    performPrevious();
                }
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (released) {
                    performNext();
                }
            } else {
                return false;
            }
            return true;
        }
    }

    /**
     * Review variant for key navigation of the icons. The icons become focusable, play and message
     * are disabled, and MenuState returns to ReviewState after 5 seconds with no key press. Touch,
     * zoom and next/previous behaviour is inherited from ReviewState.
     */
    class MenuState extends ReviewState {

        private static final int TIMER_MESSAGE = 1;
        /**
         * The delay is in milliseconds: 5000 ms, so 5 seconds.
         */
        private static final int TIMER_INTERVAL = 5000;

        /**
         * Any message delivered to this handler triggers onTimeout, whatever its code.
         */
        final Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                onTimeout();
            }
        };

        MenuState(StateData data) {
            super(data, true);
        }

        private void restartTimer() {
            // The pending message is removed before sending, so at most one timeout is queued.
            mHandler.removeMessages(TIMER_MESSAGE);
            mHandler.sendEmptyMessageDelayed(TIMER_MESSAGE, TIMER_INTERVAL);

        }

        private void clearTimer() {
            mHandler.removeMessages(TIMER_MESSAGE);
        }

        @Override
        public void startup() {
            trace("startup");
            mLayer.setOutputMode(Constants.OutputMode.OUTPUT_2D);
            mReviewIcon.showIcons(false);
            mReviewIcon.showMessage(false);
            mReviewIcon.setOutputMode(Constants.OutputMode.OUTPUT_2D);
            mReviewIcon.setIconFocusable(true);
            mReviewIcon.setFunctionIconEnable(true);
            // Icons are shown without the reveal flag and made focusable. Play is disabled while
            // the menu is open.
            mReviewIcon.setPlayIconEnable(false);
            mReviewIcon.setMessageEnable(false);
            mReviewIcon.setProgressEnable(false);
            updateImage();
            // The timer starts on entry, restarts on every key and is cleared in shutdown, so a
            // timeout cannot fire after this state is left.
            restartTimer();
        }

        @Override
        public void shutdown() {
            trace("shutdown");
            mReviewIcon.setIconFocusable(false);
            clearTimer();
        }

        @Override
        public void performDelete() {
            trace("performDelete");
            mReviewIcon.hide();
            mLayer.performDelete();
            // After delete or share the menu closes back to review without the icon reveal.
            changeTo(new ReviewState(getSessionData(), false));
        }

        @Override
        public void performScroll() {
            trace("scroll");
            if (isScrollable()) {
                // The ReviewState started here is immediately replaced by the AnimatingState that
                // the inherited performScroll switches to.
                changeTo(new ReviewState(getSessionData(), true));
                super.performScroll();

            }
        }

        @Override
        public void performShare() {
            trace("share");
            mReviewIcon.hide();
            mLayer.performShare();
            changeTo(new ReviewState(getSessionData(), false));
        }

        @Override
        public void onUpdateContent(SlideDirection direction, StateData data) {
            trace("updateContent");
            // A same-image update that is not broken keeps the menu open and only swaps the data,
            // without redrawing. Slides and broken content take ReviewState's path, which leaves
            // the menu.
            if (direction == SlideDirection.NONE && !data.mIsBroken) {
                setSessionData(data);
            } else {
                super.onUpdateContent(direction, data);
            }
        }

        @Override
        public boolean onSingleTapUp() {
            trace("singleTapUp");
            // Any tap closes the menu and shows the review icons.
            changeTo(new ReviewState(getSessionData(), true));
            return true;
        }

        @Override
        public boolean onKey(KeyEvent event) {
            trace("key");
            // The timeout restarts for every key, including keys this state does not handle.
            restartTimer();
            boolean released = event.getAction() == KeyEvent.ACTION_UP;
            // Only up and down are handled here, and both close the menu. Left, right, center and
            // other keys return false.
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                if (released) {
                    changeTo(new ReviewState(getSessionData(), true));
                }
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (released) {
                    changeTo(new ReviewState(getSessionData(), true));
                }
            } else {
                return false;
            }
            return true;
        }

        /**
         * Called from the handler after 5 seconds without keys, and returns to review with icons
         * shown.
         */
        void onTimeout() {
            trace("timeout");
            changeTo(new ReviewState(getSessionData(), true));
        }
    }

    /**
     * Review variant used while pinch-zooming. Icons are hidden, zoom and move gestures change the
     * panorama view, and shutdown resets the view and brings the icons back. Its startup ignores
     * the inherited mShowIcon.
     */
    class ZoomingState extends ReviewState {

        ZoomingState(StateData data) {
            super(data, true);
        }

        @Override
        public void startup() {
            trace("startup");
            mLayer.setOutputMode(Constants.OutputMode.OUTPUT_2D);
            mReviewIcon.hide();
        }

        @Override
        public void shutdown() {
            trace("shutdown");
            // Undoes any zoom and pan before the next state takes over.
            mPanoramaImage.reset();
            mPanoramaImage.commit(true);
            mReviewIcon.showIcons(true);
            mReviewIcon.showMessage(true);
        }

        @Override
        public float getZoomRatio() {
            // The zoom ratio reported to the gesture detector while zooming is the view's current
            // scale.
            return mPanoramaImage.getScale();
        }

        @Override
        public void onUpdateContent(SlideDirection direction, StateData data) {
            trace("updateContent");
            // A same-image, non-broken update keeps the current zoom and redraws. Slides and
            // broken content fall through to ReviewState, which ends zoom mode.
            if (direction == SlideDirection.NONE && !data.mIsBroken) {
                setSessionData(data);
                updateImage();
            } else {
                super.onUpdateContent(direction, data);
            }
        }

        @Override
        public void onZoom(float scaleFactor, int focusX, int focusY) {
            trace("zoom");
            mPanoramaImage.zoom(scaleFactor, focusX, focusY);
            // Zoom changes commit with true, while pans below commit with false.
            mPanoramaImage.commit(true);
        }

        @Override
        public void onZoom(float zoomRatio) {
            trace("zoom");
            mPanoramaImage.zoom(zoomRatio);
            mPanoramaImage.commit(true);
        }

        @Override
        public void onMove(int dx, int dy) {
            trace("move");
            mPanoramaImage.move(dx, dy);
            mPanoramaImage.commit(false);
        }

        @Override
        public boolean onSingleTapUp() {
            // Taps and keys are ignored while zooming, and neither is consumed.
            trace("singleTapUp");
            // do nothing.
            return false;
        }

        @Override
        public boolean onKey(KeyEvent event) {
            trace("key");
            // do nothing.
            return false;
        }

        @Override
        public boolean onTouch(MotionEvent event) {
            trace("touch");
            // The pinch detector keeps receiving touches so it can report further zooms, moves and
            // the end of zoom mode.
            return mGestureDetector.onTouchEvent(event);
        }

        @Override
        public void onEndZoomMode() {
            trace("endZoomMode");
            // The icon calls run after the new ReviewState has started, so icons are shown even
            // though shutdown and the new startup have already shown them.
            changeTo(new ReviewState(getSessionData(), true));
            mReviewIcon.showIcons(true);
            mReviewIcon.showMessage(true);
        }
    }

    /**
     * Review variant that auto-scrolls the panorama in 2D. It hides the panorama view, shows the
     * auto-scroll view, keeps the screen on and listens for the scroll's end. A touch or center
     * key hands over to ManualScrollingState, and back or scroll end returns to review.
     */
    class AutoScrollingState extends ReviewState implements ScrollableImageView.AutoScrollListener {

        AutoScrollingState(StateData data) {
            super(data, false);
        }

        @Override
        public void startup() {
            trace("startup");
            mLayer.setOutputMode(Constants.OutputMode.OUTPUT_2D);
            mReviewIcon.hide();

            // Swapping visibility here is undone only by the next ReviewState.startup.
            // ManualScrollingState keeps the auto-scroll view visible.
            mPanoramaImage.setVisibility(View.INVISIBLE);
            mAutoScrollView.setVisibility(View.VISIBLE);

            updateImage();
            resumeScrolling();
            // The listener is registered after scrolling starts and removed in shutdown, so
            // onScrollEnd reaches only the current scrolling state.
            mAutoScrollView.setListsner(this);
            mAutoScrollView.setKeepScreenOn(true);
        }

        @Override
        public void shutdown() {
            trace("shutdown");
            // Visibility is not restored here. It stays with the auto-scroll view until a
            // ReviewState starts.
            mAutoScrollView.setListsner(null);
            mAutoScrollView.setKeepScreenOn(false);
        }

        @Override
        public void onUpdateContent(SlideDirection direction, StateData data) {
            trace("updateContent");
            // A non-broken update keeps auto-scrolling with the new data, whatever the slide
            // direction. A broken one takes ReviewState's path and leaves scrolling.
            if (!data.mIsBroken) {
                setSessionData(data);
                updateImage();
                resumeScrolling();
            } else {
                super.onUpdateContent(direction, data);
            }
        }

        @Override
        public boolean onKey(KeyEvent event) {
            trace("key");
            boolean released = event.getAction() == KeyEvent.ACTION_UP;
            if ((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
                    || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                if (released) {
                    // Center or enter pauses the automatic scroll by switching to manual
                    // scrolling.
                    changeTo(new ManualScrollingState(getSessionData()));
                }
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (released) {
                    endScrolling();
                }
            } else {
                return false;
            }
            return true;
        }

        @Override
        public boolean onTouch(MotionEvent event) {
            trace("touch");
            // The drag detector sees the event before the state changes. Every later event of the
            // gesture then goes to the ManualScrollingState.
            boolean consumed = mDragDetector.onTouchEvent(event);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                changeTo(new ManualScrollingState(getSessionData()));
            }
            return consumed;
        }

        @Override
        public boolean onSingleTapUp() {
            trace("singleTapUp");
            return false;
        }

        protected void resumeScrolling() {
            // Scrolling starts only when the left descriptor is available. Otherwise the view
            // stays still until an update provides it.
            if (avalableLeft()) {
                mAutoScrollView.startAutoScroll();
            }
        }

        protected void pauseScrolling() {
            mAutoScrollView.pauseAutoScroll();
        }

        /**
         * Maps the scroll progress back to a panorama offset, then resets the view and returns to
         * review. With a margin of 2200, a progress of 0.25 gives 0.25 * 2200 - 1100 = -550, so
         * moveXto(550); a progress of 0.5 gives offset 0.
         */
        protected void endScrolling() {
            float position = mAutoScrollView.getScrollProgress();
            mAutoScrollView.clear();
            RectF rect = mPanoramaImage.getScaledImageRect();
            float margin = (rect.width() - mPanoramaImage.getFrameRect().width());
            float centerPosition = (position * margin - margin * 0.5f);
            mPanoramaImage.moveXto(-(int)centerPosition);
            mPanoramaImage.commit(false);
            mPanoramaImage.reset();
            mPanoramaImage.commit(true);
            mReviewIcon.showIcons(true);
            mReviewIcon.showMessage(true);
            // The new ReviewState's startup makes the panorama view visible again and hides the
            // auto-scroll view.
            changeTo(new ReviewState(getSessionData(), true));
        }

        @Override
        public void onScrollEnd(ScrollableImageView sender) {
            trace("animationEnd");
            // A naturally finished scroll ends the same way as the back key.
            endScrolling();
        }
    }

    /**
     * Paused auto-scroll that the user drags. Horizontal drag distances scroll the auto-scroll
     * view, and touch-up or the center key decide when to resume automatic scrolling. Back ends
     * scrolling through the inherited endScrolling.
     */
    class ManualScrollingState extends AutoScrollingState {

        /** <code>true</code> first onTouch in this state. */
        private boolean mFirst;
        /** <code>true</code> the image is moved by user in this state. */
        private boolean mMoved;

        ManualScrollingState(StateData data) {
            super(data);
        }

        @Override
        public void startup() {
            trace("startup");
            mFirst = true;
            mMoved = false;
            // Does not call the parent startup, so visibility is kept. Keep-screen-on was cleared
            // by the previous state's shutdown and is not set again here.
            pauseScrolling();
            mAutoScrollView.setListsner(this);
        }

        @Override
        public void shutdown() {
            trace("shutdown");
            mAutoScrollView.setListsner(null);
        }

        @Override
        public void onUpdateContent(SlideDirection direction, StateData data) {
            trace("updateContent");
            // A non-broken update redraws with the new data but stays paused, unlike the parent,
            // which resumes.
            if (!data.mIsBroken) {
                setSessionData(data);
                updateImage();
            } else {
                super.onUpdateContent(direction, data);
            }
        }

        @Override
        public boolean onKey(KeyEvent event) {
            trace("key");
            boolean released = event.getAction() == KeyEvent.ACTION_UP;
            if ((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
                    || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                if (released) {
                    // Center or enter switches back to automatic scrolling.
                    changeTo(new AutoScrollingState(getSessionData()));
                }
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (released) {
                    endScrolling();
                }
            } else {
                return false;
            }
            return true;
        }

        @Override
        public boolean onTouch(MotionEvent event) {
            trace("touch");
            boolean consumed = mDragDetector.onTouchEvent(event);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mMoved = false;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // On the first lift, the one ending the touch that opened this state, auto-scroll
                // resumes only if the user dragged. On later lifts it resumes only after a tap
                // without a drag. So touch-and-drag from auto resumes on release, a plain touch
                // stays paused, and a following tap resumes.
                if ((mFirst && mMoved) || (!mFirst && !mMoved)) {
                    changeTo(new AutoScrollingState(getSessionData()));
                }
                mFirst = false;
            }
            return consumed;
        }

        @Override
        public void onMove(int dx, int dy) {
            trace("move");
            // Only the horizontal distance is used; dy is dropped.
            mAutoScrollView.scroll(dx);
            mMoved = true;
        }
    }

    /**
     * Shows the content under the given 3D output mode. Function icons are disabled, touches are
     * not consumed, and keys drive scrolling and next/previous. An output-mode change that is not
     * 3D returns to ReviewState.
     */
    class Output3dState extends State {

        final Constants.OutputMode mMode;
        /**
         * When true, startup resets the panorama view before showing it. Mode changes and NONE
         * updates pass true, while slide ends and scroll ends pass false.
         */
        final boolean mCancelAnime;

        Output3dState(StateData data, Constants.OutputMode mode, boolean cancelAnime) {
            super(data);
            mMode = mode;
            mCancelAnime = cancelAnime;
        }

        @Override
        public void startup() {
            trace("startup");
            mLayer.setOutputMode(mMode);
            if (mCancelAnime) {
                mPanoramaImage.reset();
                mPanoramaImage.commit(false);
            }
            mReviewIcon.setIconFocusable(false);
            mReviewIcon.setFunctionIconEnable(false);
            mReviewIcon.setPlayIconEnable(isScrollable());
            mReviewIcon.setMessageEnable(false);
            mReviewIcon.setProgressEnable(false);
            mReviewIcon.showIcons(true);
            mReviewIcon.showMessage(true);
            mPanoramaImage.setVisibility(View.VISIBLE);
            mAutoScrollView.setVisibility(View.INVISIBLE);
            // Any open layer dialogs are closed on each entry to 3D output.
            mLayer.closeDialogs();
            updateImage();
        }

        /**
         * The panorama image is shown only when both the left and right descriptors are available.
         * Otherwise the review image is shown unless the image is broken.
         */
        void updateImage() {
            if (isBroken()) {
                mLayer.showCorruptedImage();
            } else if (avalableLeft() && avalableRight()) {
                mLayer.showPanoramaImage();
            } else {
                mLayer.showReviewImage();
            }
        }

        @Override
        public void shutdown() {
            trace("shutdown");
        }

        @Override
        public void performScroll() {
            trace("scroll");
            // Uses the same fit-and-centre start as ReviewState.performScroll: a 3000-pixel image
            // in an 800-pixel frame moves to 1100. When the animation ends, scrolling continues
            // under the same 3D mode.
            if (isScrollable()) {
                AnimatingState animationState = new AnimatingState(getSessionData());
                animationState.setListener(new AnimatingStateListener() {
                    @Override
                    public void onStart(State state) {
                        CameraLogger.d(TAG, "onStart:", state.toString());
                        mReviewIcon.hide();

                        mPanoramaImage.fitVertical();
                        RectF rect = mPanoramaImage.getScaledImageRect();
                        float margin = (rect.width() - mPanoramaImage.getFrameRect().width());
                        mPanoramaImage.moveXto((int)(margin * 0.5f));
                        mPanoramaImage.commit(animationState);
                    }

                    @Override
                    public void onEnd(State state) {
                        CameraLogger.d(TAG, "onEnd:", state.toString());
                        changeTo(new ScrollingOnOutput3dState(state.getSessionData(), mMode));
                    }
                });
                changeTo(animationState);
            }
        }

        @Override
        public void onUpdateContent(SlideDirection direction, StateData data) {
            trace("updateContent");
            // Slides return to Output3dState without resetting the view. Any other direction
            // re-enters at once with the reset.
            switch (direction) {
                case LEFT: {
                    AnimatingState left = new AnimatingState(data);
                    left.setListener(new AnimatingStateListener() {

                        @Override
                        public void onStart(State state) {
                            mLayer.startSlideAnimation(false, left);
                        }

                        @Override
                        public void onEnd(State state) {
                            changeTo(new Output3dState(state.getSessionData(), mMode, false));
                        }
                    });
                    changeTo(left);
                    break;
                }
                case RIGHT: {
                    AnimatingState right = new AnimatingState(data);
                    right.setListener(new AnimatingStateListener() {

                        @Override
                        public void onStart(State state) {
                            mLayer.startSlideAnimation(true, right);
                        }

                        @Override
                        public void onEnd(State state) {
                            changeTo(new Output3dState(state.getSessionData(), mMode, false));
                        }
                    });
                    changeTo(right);
                    break;
                }
                default:
                    changeTo(new Output3dState(data, mMode, true));
                    break;
            }
        }

        @Override
        public void onChangeHdmiState(Constants.OutputMode hdmiState) {
            trace("changeHdmiState");
            if (hdmiState.is3D()) {
                // Restart the 3D output with the new mode.
                changeTo(new Output3dState(getSessionData(), hdmiState, true));
            } else {
                // The view is reset before returning to 2D, and ReviewState then restores 2D
                // output and icons.
                mPanoramaImage.reset();
                mPanoramaImage.commit(false);
                changeTo(new ReviewState(getSessionData(), true));
            }
        }

        @Override
        public boolean onTouch(MotionEvent event) {
            trace("touch");
            // Touches are never consumed in 3D output, and the gesture detectors are not fed.
            return false;
        }

        @Override
        public boolean onKey(KeyEvent event) {
            trace("key");
            boolean released = event.getAction() == KeyEvent.ACTION_UP;
            if ((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
                    || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                if (released) {
                    performScroll();
                }
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (released) {
                    // The layer is called directly because this state's performNext and
                    // performPrevious are the base no-ops.
                    mLayer.performPrevious();
                }
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (released) {
                    mLayer.performNext();
                }
            } else {
                return false;
            }
            return true;
        }
    }

    /**
     * Auto-scroll under a 3D output mode. Center or enter toggles a pause, and back or the
     * scroll's end returns to Output3dState with the position mapped back.
     */
    class ScrollingOnOutput3dState extends Output3dState implements ScrollableImageView.AutoScrollListener {

        /**
         * When true, resumeScrolling does nothing, so content updates do not restart a paused
         * scroll.
         */
        private boolean mPause;

        ScrollingOnOutput3dState(StateData data, Constants.OutputMode mode) {
            super(data, mode, false);
        }

        @Override
        public void startup() {
            trace("startup");
            // Does not call Output3dState.startup, so the icon setup and view reset there are
            // skipped.
            mLayer.setOutputMode(mMode);
            mReviewIcon.hide();
            mPause = false;
            mPanoramaImage.setVisibility(View.INVISIBLE);
            mAutoScrollView.setVisibility(View.VISIBLE);
            updateImage();
            resumeScrolling();
            mAutoScrollView.setListsner(this);
            mAutoScrollView.setKeepScreenOn(true);
        }

        @Override
        public void shutdown() {
            trace("shutdown");
            mAutoScrollView.clear();
            mAutoScrollView.setListsner(null);
            mAutoScrollView.setKeepScreenOn(false);
        }

        @Override
        public void onUpdateContent(SlideDirection direction, StateData data) {
            trace("updateContent");
            // A non-broken update keeps scrolling with the new data, subject to the pause flag. A
            // broken one goes through Output3dState's slide or re-entry handling.
            if (!data.mIsBroken) {
                setSessionData(data);
                updateImage();
                resumeScrolling();
            } else {
                super.onUpdateContent(direction, data);
            }
        }

        @Override
        public boolean onKey(KeyEvent event) {
            trace("key");
            boolean released = event.getAction() == KeyEvent.ACTION_UP;
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (released) {
                    endScrolling();
                }
            } else if ((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
                    || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                if (released) {
                    // Toggles the pause flag: false becomes true and pauses the scroll, true
                    // becomes false and resumes it.
                    mPause = !mPause ? true : false;
                    if (mPause) {
                        pauseScrolling();
                    } else {
                        resumeScrolling();
                    }
                }
            } else {
                return false;
            }
            return true;
        }

        protected void resumeScrolling() {
            // Scrolls only when not paused and both descriptors are available.
            if (!mPause && avalableLeft() && avalableRight()) {
                mAutoScrollView.startAutoScroll();
            }
        }

        protected void pauseScrolling() {
            mAutoScrollView.pauseAutoScroll();
        }

        /**
         * Uses the same progress-to-offset mapping as AutoScrollingState.endScrolling; with a
         * margin of 2200, a progress of 1.0 gives 1100, so moveXto(-1100). It returns to
         * Output3dState without a further reset.
         */
        protected void endScrolling() {
            trace("endScrolling");

            float position = mAutoScrollView.getScrollProgress();
            mAutoScrollView.clear();
            RectF rect = mPanoramaImage.getScaledImageRect();
            float margin = (rect.width() - mPanoramaImage.getFrameRect().width());
            float centerPosition = (position * margin - margin * 0.5f);
            mPanoramaImage.moveXto(-(int)centerPosition);
            mPanoramaImage.commit(false);
            mPanoramaImage.reset();
            mPanoramaImage.commit(true);
            mReviewIcon.showIcons(true);
            mReviewIcon.showMessage(true);
            changeTo(new Output3dState(getSessionData(), mMode, false));
        }

        @Override
        public void onScrollEnd(ScrollableImageView sender) {
            trace("onScrollEnd");
            // A scroll that runs to its end leaves the same way as the back key.
            endScrolling();
        }
    }
}
