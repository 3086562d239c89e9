/*
 * Drives the multi-angle image viewer's screen with a small state machine. Touch, fling, hard-key
 * and review-icon callbacks arrive at the outer class and are passed to the current State object.
 * That state updates the review icon overlay, starts or stops tilting through the layer's
 * mediator, or moves to another state. changeTo always shuts down the old state before starting
 * the new one, so each state's startup builds its screen and its shutdown undoes tilting or
 * timers. Instances come only from create, and startup must then be called to set up the first
 * state.
 */
package com.sonyericsson.android.camera3d.viewer.layer;

import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.sonyericsson.android.camera3d.R;
import com.sonyericsson.android.camera3d.viewer.SlideDirection;
import com.sonyericsson.android.camera3d.viewer.view.ReviewIconView;

/**
 * MultiAngle State machine
 */
public class MultiAngleStateMachine implements GestureDetector.OnGestureListener, View.OnTouchListener,
        ReviewIconView.ReviewIconActionListener {
    private static final String TAG = "MultiAngleStateMachine";
    private static final int GUIDE_MESSAGE_ID = R.string.cam_3d_strings_album_multi_angle_view_guide_txt;
    private static final int LOADING_MESSAGE_ID = R.string.cam_3d_strings_dialog_loading_txt;
    private final GestureDetector mGestureDetector;
    private final ImageView mImageView;
    /**
     * The one state that receives forwarded calls. create assigns it directly; after that it
     * changes only through changeTo.
     */
    private State mCurrentState;
    private final MultiAngleLayer mLayer;
    private final ReviewIconView mReviewIcon;

    /**
     * Finds the image view and review icon in the layer's root view and registers this object as
     * the icon action listener and the image view's touch listener. It also builds the gesture
     * detector, whose callbacks come back here. mCurrentState stays null until create sets it.
     */
    private MultiAngleStateMachine(final MultiAngleLayer layer) {
        mLayer = layer;
        View view = mLayer.getRootView();
        mImageView = (ImageView)view.findViewById(R.id.imageview);
        mReviewIcon = (ReviewIconView)view.findViewById(R.id.reviewicon);
        mReviewIcon.setActionListener(this);
        mGestureDetector = new GestureDetector(mLayer.getContext(), this);
        mImageView.setOnTouchListener(this);
    }

    /**
     * Factory method.
     *
     * @param layer {@link MultiAngleLayer}
     * @return instance
     */
    public static MultiAngleStateMachine create(final MultiAngleLayer layer) {
        MultiAngleStateMachine machine = new MultiAngleStateMachine(layer);
        // Not loaded, not broken, icons and message visible. Tracing ReviewState.startup with
        // these flags reaches the last branch: loading message, progress shown, review image
        // displayed, tilting stopped.
        machine.mCurrentState = machine.new ReviewState(false, false, true, true);
        return machine;
    }

    /**
     * Startup machine.
     */
    public void startup() {
        // Needed once after create, because create assigned the first state without going through
        // changeTo, so its startup has not run yet.
        mCurrentState.startup();
    }

    /**
     * Shutdown machine.
     */
    public void shutdown() {
        mCurrentState.shutdown();
    }

    /**
     * Update content.
     *
     * @param loaded {@code true}=image loaded
     * @param broken {@code true}=broken image
     */
    public void onUpdateContent(final boolean loaded, final boolean broken) {
        // A no-slide update. ReviewState rebuilds itself with icons not forced visible and the
        // message shown only when loading completed.
        mCurrentState.onUpdateContent(SlideDirection.NONE, loaded, broken);
    }

    /**
     * Update content with slide direction.
     *
     * @param direction {@link SlideDirection}
     * @param loaded {@code true}=image loaded
     * @param broken {@code true}=broken image
     */
    public void onUpdateContent(final SlideDirection direction, final boolean loaded,
            final boolean broken) {
        mCurrentState.onUpdateContent(direction, loaded, broken);
    }

    /**
     * Close dialog.
     */
    public void onCloseDialog() {
        mCurrentState.onCloseDialog();
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        // The state decides whether touches reach the gesture detector. The base State feeds it,
        // but SlidingState returns false, so no fling or tap is detected while a slide animation
        // runs.
        return this.mCurrentState.onTouch(event);
    }

    /**
     * On touched.
     *
     * @param event {@link MotionEvent}
     * @return {@code true}=consumed
     */
    public boolean onTouch(final MotionEvent event) {
        // This overload only restarts the overlay fade and reports the event as not consumed. It
        // does not reach the state or the gesture detector.
        mReviewIcon.resetFading();
        return false;
    }

    /**
     * On key hard keyboard.
     *
     * @param event {@link KeyEvent}
     * @return {@code true}=consumed
     */
    public boolean onKey(final KeyEvent event) {
        // The fade restarts on every key, before the state handles it, even in SlidingState, which
        // ignores keys.
        mReviewIcon.resetFading();
        return mCurrentState.onKey(event);
    }

    @Override
    public boolean onDown(final MotionEvent event) {
        return false;
    }

    @Override
    public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX,
            final float velocityY) {
        // Only mostly horizontal flings count. Example: velocityX -1200 and velocityY 300 give mx
        // 1200 > my 300, and the negative X calls performNext. A fling to the right calls
        // performPrevious. A vertical or equal-magnitude fling returns false.
        final float mx = Math.abs(velocityX);
        final float my = Math.abs(velocityY);
        boolean consumed = false;
        if (mx > my) {
            if (velocityX > 0.0f) {
                this.mCurrentState.performPrevious();
            } else if (velocityX < 0.0f) {
                this.mCurrentState.performNext();
            }
            consumed = true;
        }
        return consumed;
    }

    @Override
    public void onLongPress(final MotionEvent event) {
    }

    @Override
    public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX,
            final float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(final MotionEvent event) {
    }

    @Override
    public boolean onSingleTapUp(final MotionEvent e) {
        // What a tap does depends on the state: ReviewState toggles the overlay, MenuState closes
        // the menu, and SlidingState never gets here.
        return this.mCurrentState.onSingleTapUp(e);
    }

    @Override
    public void onPlay(final ReviewIconView sender) {
    }

    @Override
    public void onDelete(final ReviewIconView sender) {
        this.mCurrentState.performDelete();
    }

    @Override
    public void onShare(final ReviewIconView sender) {
        this.mCurrentState.performShare();
    }

    /**
     * Change to the state.
     *
     * @param newState {@link State}
     */
    public void changeTo(final State newState) {
        // The order matters: the old state cleans up first (MenuState clears its timer,
        // ReviewState stops tilting), then the new state's startup can start tilting again.
        // Passing null leaves no current state and starts nothing.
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
     * Base state.
     */
    private class State {
        /**
         * Startup state.
         */
        public void startup() {
        }

        /**
         * Shutdown state.
         */
        public void shutdown() {
        }

        /**
         * Execute to next image.
         */
        public void performNext() {
        }

        /**
         * Execute to previous image.
         */
        public void performPrevious() {
        }

        /**
         * Execute delete message to the receiver.
         */
        public void performDelete() {
        }

        /**
         * Execute share message to the receiver.
         */
        public void performShare() {
        }

        /**
         * Execute back action.
         */
        public void performBack() {
        }

        /**
         * Update content.
         *
         * @param direction {@link SlideDirection}
         * @param loaded {@code true}=image loaded
         * @param broken {@code true}=broken image
         */
        public void onUpdateContent(final SlideDirection direction, final boolean loaded,
                final boolean broken) {
        }

        /**
         * Close dialog.
         */
        public void onCloseDialog() {
        }

        /**
         * On touched.
         *
         * @param event {@link MotionEvent}
         * @return {@code true}=consumed
         */
        public boolean onTouch(final MotionEvent event) {
            // The only default behaviour in the base state. Every other hook is a no-op, so a
            // subclass reacts only to what it overrides.
            return mGestureDetector.onTouchEvent(event);
        }

        /**
         * On hard key input.
         *
         * @param event {@link KeyEvent}
         * @return {@code true}=consumed
         */
        public boolean onKey(final KeyEvent event) {
            return false;
        }

        /**
         * On touched event up.
         *
         * @param event {@link MotionEvent}
         * @return {@code true}=consumed
         */
        public boolean onSingleTapUp(final MotionEvent event) {
            return false;
        }
    }

    /**
     * Review State.
     */
    class ReviewState extends State {
        /**
         * The loaded and broken flags can change because MenuState and SlidingState record content
         * updates in them. The two visibility flags are fixed per instance and read only in
         * startup.
         */
        boolean mIsLoaded;
        boolean mIsBroken;
        final boolean mVisibleIcons;
        final boolean mVisibleMessage;

        ReviewState(final boolean loaded, final boolean broken,
                final boolean visibleIcons, final boolean visibleMessage) {
            mIsLoaded = loaded;
            mIsBroken = broken;
            mVisibleIcons = visibleIcons;
            mVisibleMessage = visibleMessage;
        }

        /**
         * Enter review state.
         */
        public void startup() {
            this.trace("startup");
            // When a flag is false, visibility is left as it already was rather than hidden.
            if (mVisibleIcons) {
                mReviewIcon.showIcons(true);
            }
            if (mVisibleMessage) {
                mReviewIcon.showMessage(true);
            }
            mReviewIcon.resetFading();
            // Icons can take focus only in MenuState, which is entered from here with the up or
            // down key.
            mReviewIcon.setIconFocusable(false);
            // Broken wins over loaded. Broken shows the corrupted image with no message. Loaded
            // starts tilting over images 0 to getImageCount and shows the guide text. Otherwise
            // the loading text and progress are shown.
            if (mIsBroken) {
                mLayer.getMediator().stopTilting();
                mReviewIcon.setFunctionIconEnable(true);
                mReviewIcon.setPlayIconEnable(false);
                mReviewIcon.setMessageEnable(false);
                mReviewIcon.setProgressEnable(false);
                mLayer.showCorruptedImage();
            } else if (mIsLoaded) {
                mLayer.getMediator().startTilting(0, mLayer.getImageCount());
                mReviewIcon.setFunctionIconEnable(true);
                mReviewIcon.setPlayIconEnable(false);
                mReviewIcon.setMessage(GUIDE_MESSAGE_ID);
                mReviewIcon.setMessageEnable(true);
                mReviewIcon.setProgressEnable(false);
                mLayer.showTiltingImage();
            } else {
                mLayer.getMediator().stopTilting();
                mReviewIcon.setFunctionIconEnable(true);
                mReviewIcon.setPlayIconEnable(false);
                mReviewIcon.setMessage(LOADING_MESSAGE_ID);
                mReviewIcon.setMessageEnable(true);
                mReviewIcon.setProgressEnable(true);
                mLayer.showReviewImage();
            }
        }

        /**
         * Leave review state.
         */
        public void shutdown() {
            this.trace("shutdown");
            // Leaving any review-based state stops tilting. The next state's startup turns it back
            // on if the image is loaded.
            mLayer.getMediator().stopTilting();
        }

        /**
         * Update content.
         *
         * @param direction {@link SlideDirection}
         * @param completed {@code true}=image loaded
         * @param broken {@code true}=broken image
         */
        public void onUpdateContent(final SlideDirection direction,
                final boolean completed, final boolean broken) {
            this.trace("updateContent");
            // NONE, and any value not listed, rebuilds ReviewState. LEFT and RIGHT start a slide,
            // with mToRight false for LEFT and true for RIGHT. Example: (RIGHT, false, false)
            // gives SlidingState(true, false, false).
            switch (direction) {
                default:
                case NONE:
                    changeTo(new ReviewState(completed, broken, false, completed));
                    break;

                case LEFT:
                    changeTo(new SlidingState(false, completed, broken));
                    break;

                case RIGHT:
                    changeTo(new SlidingState(true, completed, broken));
                    break;
            }
        }

        /**
         * Close dialog.
         */
        public void onCloseDialog() {
            this.trace("closeDialog");
            // Rebuilds with the current flags and forces icons and message visible again.
            changeTo(new ReviewState(mIsLoaded, mIsBroken, true, true));
        }

        /**
         * Execute to next image.
         */
        public void performNext() {
            this.trace("next");
            mLayer.performNext();
        }

        /**
         * Execute to previous image.
         */
        public void performPrevious() {
            this.trace("previous");
            mLayer.performPrevious();
        }

        /**
         * Execute delete message to the receiver.
         */
        public void performDelete() {
            this.trace("delete");
            // The overlay is hidden before the layer handles the delete; share below does the
            // same.
            mReviewIcon.hide();
            mLayer.performDelete();
        }

        /**
         * Execute share message to the receiver.
         */
        public void performShare() {
            this.trace("share");
            mReviewIcon.hide();
            mLayer.performShare();
        }

        /**
         * On hard key input.
         *
         * @param event {@link KeyEvent}
         * @return {@code true}=consumed
         */
        public boolean onKey(final KeyEvent event) {
            this.trace("key");
            // Actions fire only on ACTION_UP. Up and down open the menu if the icons are visible,
            // or else reveal them. Left's press is not consumed, while up, down and right consume
            // both press and release. Every other key is left unconsumed.
            final boolean releaseAction = event.getAction() == KeyEvent.ACTION_UP;
            boolean consumed = true;

            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                if (releaseAction) {
                    if (mReviewIcon.getIconsVisibility()) {
                        changeTo(new MenuState(mIsLoaded, mIsBroken));
                    } else {
                        mReviewIcon.showIcons(true);
                        mReviewIcon.showMessage(true);
                    }
                }
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (releaseAction) {
                    if (mReviewIcon.getIconsVisibility()) {
                        changeTo(new MenuState(mIsLoaded, mIsBroken));
                    } else {
                        mReviewIcon.showIcons(true);
                        mReviewIcon.showMessage(true);
                    }
                }
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (releaseAction) {
                    mLayer.performPrevious();
                } else {
                    consumed = false;
                }
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (releaseAction) {
                    mLayer.performNext();
                }
            } else {
                consumed = false;
            }

            return consumed;
        }

        /**
         * On touched event up.
         *
         * @param event {@link MotionEvent}
         * @return {@code true}=consumed
         */
        public boolean onSingleTapUp(final MotionEvent event) {
            this.trace("singleTapUp");
            // A tap toggles the overlay and is always consumed.
            if (mReviewIcon.getIconsVisibility()) {
                mReviewIcon.hide();
            } else {
                mReviewIcon.showIcons(true);
                mReviewIcon.showMessage(true);
            }
            return true;
        }

        /**
         * Tracing method.
         *
         * @param event event name
         */
        public void trace(final String event) {
        }

        @Override
        public String toString() {
            // Uses the runtime class name, so subclasses report themselves, e.g.
            // "[state:MenuState, loaded:true, broken:false]".
            final StringBuffer text = new StringBuffer();
            text.append('[');
            text.append("state:" + this.getClass().getSimpleName());
            text.append(", loaded:" + mIsLoaded);
            text.append(", broken:" + mIsBroken);
            text.append(']');
            return text.toString();
        }
    }

    /**
     * Menu State.
     */
    class MenuState extends ReviewState {
        /**
         * After 5000 ms with no key press, the pending message calls onTimeout, which returns to
         * review.
         */
        private static final int TIMER_MESSAGE = 1;
        private static final int TIMER_INTERVAL = 5000;

        /**
         * The Handler binds to the Looper of the thread that builds this state, and onTimeout runs
         * on that thread. Each MenuState has its own handler.
         */
        final Handler mHandler = new Handler() {
            @Override
            public void handleMessage(final Message message) {
                onTimeout();
            }
        };

        MenuState(final boolean loaded, final boolean broken) {
            // The visibility flags passed here are never read, because startup below is overridden
            // without calling the ReviewState version.
            super(loaded, broken, true, true);
        }

        /**
         * Restart timer.
         */
        private void restartTimer() {
            // Removing before sending keeps at most one timeout pending, so each call restarts the
            // full 5000 ms window.
            mHandler.removeMessages(TIMER_MESSAGE);
            mHandler.sendEmptyMessageDelayed(TIMER_MESSAGE, TIMER_INTERVAL);
        }

        /**
         * Clear timer.
         */
        private void clearTimer() {
            mHandler.removeMessages(TIMER_MESSAGE);
        }

        @Override
        public void startup() {
            // Follows the same broken, loaded and loading order as ReviewState.startup. Here the
            // message is disabled in every branch, the icons become focusable for key navigation,
            // and the timer starts last.
            mReviewIcon.showIcons(false);
            mReviewIcon.showMessage(false);
            mReviewIcon.setIconFocusable(true);
            if (mIsBroken) {
                mLayer.getMediator().stopTilting();
                mReviewIcon.setFunctionIconEnable(true);
                mReviewIcon.setPlayIconEnable(false);
                mReviewIcon.setMessage(GUIDE_MESSAGE_ID);
                mReviewIcon.setMessageEnable(false);
                mReviewIcon.setProgressEnable(false);
                mLayer.showCorruptedImage();
            } else if (mIsLoaded) {
                mLayer.getMediator().startTilting(0, mLayer.getImageCount());
                mReviewIcon.setFunctionIconEnable(true);
                mReviewIcon.setPlayIconEnable(false);
                mReviewIcon.setMessage(GUIDE_MESSAGE_ID);
                mReviewIcon.setMessageEnable(false);
                mReviewIcon.setProgressEnable(false);
                mLayer.showTiltingImage();
            } else {
                mLayer.getMediator().stopTilting();
                mReviewIcon.setFunctionIconEnable(true);
                mReviewIcon.setPlayIconEnable(false);
                mReviewIcon.setMessage(LOADING_MESSAGE_ID);
                mReviewIcon.setMessageEnable(false);
                mReviewIcon.setProgressEnable(true);
                mLayer.showReviewImage();
            }

            this.restartTimer();
        }

        public void shutdown() {
            // Clearing first means this instance's timeout cannot later replace whatever state
            // follows. super then stops tilting.
            this.clearTimer();
            super.shutdown();
        }

        @Override
        public void onUpdateContent(final SlideDirection direction,
                final boolean completed, final boolean broken) {
            // While the menu is open, a plain load update only records the flags, so the menu
            // stays as shown. A broken update or a slide leaves the menu through ReviewState
            // handling, and that call passes the new loaded flag.
            if (direction == SlideDirection.NONE && !broken) {
                // While the menu is open, a plain load update only records the flags. A broken
                // update or a slide goes through ReviewState handling instead.
                mIsLoaded = completed;
                mIsBroken = broken;
            } else {
                super.onUpdateContent(direction, completed, broken);
            }
        }

        @Override
        public void performDelete() {
            // After the layer acts, the machine returns to review with icons and message not
            // forced visible; share below works the same way.
            mLayer.performDelete();
            mReviewIcon.hide();
            changeTo(new ReviewState(mIsLoaded, mIsBroken, false, false));
        }

        @Override
        public void performShare() {
            mLayer.performShare();
            mReviewIcon.hide();
            changeTo(new ReviewState(mIsLoaded, mIsBroken, false, false));
        }

        @Override
        public boolean onKey(final KeyEvent event) {
            // Every key restarts the timer, even one that is not consumed. Left and right return
            // false here and do not change images.
            this.restartTimer();

            final boolean releaseAction = event.getAction() == KeyEvent.ACTION_UP;
            boolean consumed = true;

            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                if (releaseAction) {
                    changeTo(new ReviewState(mIsLoaded, mIsBroken, true, true));
                }
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (releaseAction) {
                    changeTo(new ReviewState(mIsLoaded, mIsBroken, true, true));
                }
            } else {
                consumed = false;
            }

            return consumed;
        }

        @Override
        public boolean onSingleTapUp(final MotionEvent event) {
            // A tap only closes the menu, rebuilding review with the overlay shown.
            changeTo(new ReviewState(mIsLoaded, mIsBroken, true, true));
            return true;
        }

        /**
         * (Internal) Timer task.
         */
        void onTimeout() {
            changeTo(new ReviewState(mIsLoaded, mIsBroken, true, true));
        }
    }

    /**
     * Sliding State.
     */
    class SlidingState extends ReviewState implements Animation.AnimationListener {
        /**
         * Passed to the layer's slide animation; LEFT updates give false and RIGHT updates give
         * true.
         */
        final boolean mToRight;

        SlidingState(final boolean right, final boolean loaded, final boolean broken) {
            // False visibility flags are passed for both icons and message.
            super(loaded, broken, false, false);
            mToRight = right;
        }

        @Override
        public void startup() {
            this.trace("startup");
            // Registers this state as the animation listener, so the slide ends only through
            // onAnimationEnd. The overlay and tilting are left alone; the previous ReviewState's
            // shutdown already stopped tilting.
            mLayer.startSlideAnimation(mToRight, this);
        }

        @Override
        public void shutdown() {
            // Does not call super, so leaving the slide does not stop tilting again.
            this.trace("shutdown");
        }

        @Override
        public void performNext() {
            // Navigation, delete and share do nothing while the slide runs.
            this.trace("next");
        }

        @Override
        public void performPrevious() {
            this.trace("previous");
        }

        @Override
        public void performDelete() {
            this.trace("delete");
        }

        @Override
        public void performShare() {
            this.trace("share");
        }

        @Override
        public boolean onTouch(final MotionEvent event) {
            this.trace("touch");
            // Touches bypass the gesture detector, so flings and taps are not recognised
            // mid-slide.
            return false;
        }

        @Override
        public boolean onKey(final KeyEvent event) {
            this.trace("key");
            return false;
        }

        @Override
        public void onUpdateContent(final SlideDirection direction,
                final boolean loaded, final boolean broken) {
            this.trace("updateContent");
            // Updates during the slide only record flags for the end of the slide. Example: a
            // slide starts with loaded false and an update brings loaded true, so the ReviewState
            // built at the end starts tilting.
            mIsLoaded = loaded;
            mIsBroken = broken;
        }

        @Override
        public void onAnimationStart(final Animation animation) {
            this.trace("animationStart");
        }

        @Override
        public void onAnimationEnd(final Animation animation) {
            this.trace("animationEnd");
            // Returns to review with icons and message not forced visible, using the latest
            // recorded flags.
            changeTo(new ReviewState(mIsLoaded, mIsBroken, false, false));
        }

        @Override
        public void onAnimationRepeat(final Animation animation) {
            this.trace("animationRepeat");
        }
    }
}
