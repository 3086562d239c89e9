/*
 * Builds a fixed row of ThumbnailViews that all share one layout slot at the bottom right and
 * spreads them out only through an X translation worked out from a single tray offset. Touches go
 * to the gesture detector, which calls back the drag, release, fling, tap and long-press methods
 * here; those methods move the offset directly or start the animation manager, whose frames and
 * end also come back here. Every offset change goes through applyTrayOffset(), and every state
 * change through setState(), which tells the state listener. Menu actions are forwarded to the
 * select listener, and storing animations are tracked by request id until release().
 */
package com.sonyericsson.android.camera.photostack;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.sonyericsson.android.camera.photostack.PhotoStack.PhotoStackStateListener;
import com.sonyericsson.android.camera.photostack.PhotoStack.State;
import com.sonyericsson.android.camera.photostack.ThumbnailCache.StoringState;
import com.sonyericsson.android.camera.photostack.ThumbnailCache.Thumbnail;
import com.sonyericsson.android.camera3d.R;

import java.util.HashSet;

/**
 * The photo stack on the camera screen: the newest shots stacked at the right, newest on top. A
 * drag or fling to the left opens them into a tray (oldest at the left), a tap opens a shot and
 * a long press shows the PhotoStackMenu over it.
 */
public class PhotoStackView extends RelativeLayout implements
        PhotoStackGestureDetector.PhotoStackGestureListener,
        PhotoStackAnimationManager.PhotoStackAnimationListener,
        PhotoStackMenu.PhotoStackMenuListener {

    private final int mCount;
    /** Tray offset of the open tray; 0 is the closed stack. */
    private final int mOpenOffset;
    /** Index 0 shows the newest thumbnail and is drawn on top. */
    private final ThumbnailView[] mThumbnailViews;
    private final PhotoStackMenu mMenu;
    private final PhotoStackGestureDetector mGestureDetector;
    private final PhotoStackAnimationManager mAnimationManager;

    private PhotoStackTarget mTarget = null;
    private OnThumbnailSelectListener mSelectListener = null;
    private PhotoStackStateListener mStateListener = null;
    private State mState = State.CLOSE;
    private int mTrayOffset = 0;
    private int mTargetOffset = 0;
    private int mDragStartOffset = 0;
    private int mTouchedIndex = -1;
    /** Request ids of the thumbnails whose storing animation was cancelled. */
    private final HashSet<Integer> mCancelledStoring = new HashSet<Integer>();

    public PhotoStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCount = getResources().getInteger(R.attr.photostack_thumbnail_num);
        int frame = getResources().getDimensionPixelSize(R.dimen.photostack_thumbnail_frame_size);
        // Padding that centres the real thumbnail inside its frame: a frame of 100 and a thumbnail
        // of 90 give a border of 5 on each side.
        int border = (frame - getResources().getDimensionPixelSize(
                R.dimen.photostack_thumbnail_size_real)) / 2;
        // The farthest the last view shifts left; a stack width of 500 and a frame of 100 give
        // 400, which puts the oldest view's left edge at the stack's left edge.
        mOpenOffset = getResources().getDimensionPixelSize(R.dimen.photostack_width) - frame;

        mThumbnailViews = new ThumbnailView[mCount];
        // The loop runs downwards so index 0 is added last, which makes it the view drawn on top.
        for (int i = mCount - 1; i >= 0; i--) {
            ThumbnailView view = new ThumbnailView(context);
            // Each view gets an id so the menu can be laid out ABOVE the top view.
            view.setId(View.generateViewId());
            view.setBackgroundColor(Color.DKGRAY);
            view.setPadding(border, border, border, border);
            // Views stay hidden until updateLayout() gives them a thumbnail.
            view.setVisibility(INVISIBLE);
            LayoutParams params = new LayoutParams(frame, frame);
            params.addRule(ALIGN_PARENT_RIGHT);
            params.addRule(ALIGN_PARENT_BOTTOM);
            addView(view, params);
            mThumbnailViews[i] = view;
        }

        mMenu = (PhotoStackMenu) LayoutInflater.from(context).inflate(
                R.layout.photostack_menu, this, false);
        LayoutParams params = (LayoutParams) mMenu.getLayoutParams();
        params.addRule(ALIGN_PARENT_RIGHT);
        params.addRule(ABOVE, mThumbnailViews[0].getId());
        mMenu.setVisibility(INVISIBLE);
        mMenu.setListener(this);
        addView(mMenu, params);

        mGestureDetector = new PhotoStackGestureDetector(context, this);
        mAnimationManager = new PhotoStackAnimationManager(context, this);
    }

    public void setTarget(PhotoStackTarget target) {
        mTarget = target;
    }

    public void setThumbnailSelectListener(OnThumbnailSelectListener listener) {
        mSelectListener = listener;
    }

    public void setPhotoStackStateListener(PhotoStackStateListener listener) {
        mStateListener = listener;
    }

    public void setSensorOrientation(int orientation) {
        mMenu.setSensorOrientation(orientation);
    }

    public State getState() {
        return mState;
    }

    /**
     * Shows the target's visible thumbnails.
     */
    public void updateLayout() {
        // A null target counts as no visible thumbnails, so every view is cleared and hidden.
        int visible = (mTarget == null) ? 0 : mTarget.getVisibleThumbnailCount();
        for (int i = 0; i < mCount; i++) {
            Thumbnail thb = (i < visible) ? mTarget.getThumbnailAt(i) : null;
            showThumbnail(i, thb);
            mThumbnailViews[i].setVisibility(thb == null ? INVISIBLE : VISIBLE);
        }
        // Re-applies the current offset, so a relayout keeps a tray that is open or partly
        // dragged.
        applyTrayOffset();
        mMenu.updateLayout();
    }

    public void updateThumbnail(Thumbnail thb) {
        for (int i = 0; i < mCount; i++) {
            // Matches by identity and refreshes every view that holds this thumbnail.
            if (mThumbnailViews[i].getThumbnail() == thb) {
                showThumbnail(i, thb);
            }
        }
    }

    public void updateThumbnail(int index, Thumbnail thb) {
        // Skips the update once the target no longer has this thumbnail at the index, so a late
        // load for a shifted slot does not overwrite a newer thumbnail.
        if (index < mCount && mTarget != null && mTarget.getThumbnailAt(index) == thb) {
            showThumbnail(index, thb);
        }
    }

    private void showThumbnail(int index, Thumbnail thb) {
        // A storing thumbnail shows its animation only if its request id was not cancelled, so a
        // cancel lasts through later refreshes until release() clears the set.
        boolean storing = (thb != null) && thb.getStoringState() == StoringState.Storing
                && !mCancelledStoring.contains(thb.getRequestID());
        mThumbnailViews[index].setThumbnail(thb, storing);
    }

    public void cancelStoringAnimation() {
        for (ThumbnailView view : mThumbnailViews) {
            Thumbnail thb = view.getThumbnail();
            if (thb != null && thb.getStoringState() == StoringState.Storing) {
                cancelStoringAnimationAt(thb.getRequestID());
            }
        }
    }

    public void cancelStoringAnimationAt(int requestId) {
        // The id is recorded before the views are touched, so a view that gets this thumbnail
        // later also starts without the animation.
        mCancelledStoring.add(requestId);
        for (ThumbnailView view : mThumbnailViews) {
            Thumbnail thb = view.getThumbnail();
            if (thb != null && thb.getRequestID() == requestId) {
                view.cancelStoringAnimation();
            }
        }
    }

    public void openTray() {
        animateTray(mOpenOffset, 0);
    }

    public void closeTray() {
        animateTray(0, 0);
    }

    public void hideMenu() {
        if (mMenu.getVisibility() == VISIBLE) {
            mMenu.setVisibility(INVISIBLE);
            if (mStateListener != null) {
                mStateListener.onClosePhotoStackMenu();
            }
        }
    }

    /**
     * Ends the tray animation at once and prepares the menu's pending share dialog.
     */
    public void completePreparationForDialogShowing() {
        mAnimationManager.cancelAnimation(true);
        mMenu.completePreparationForDialogShowing();
    }

    /**
     * Clears the thumbnails and closes the stack; targets and listeners stay, so the view is used
     * again after the next updateLayout().
     */
    public void release() {
        // Stops the tray animation first, so no callback from it can move the offset after the
        // reset below.
        mAnimationManager.cancelAnimation(false);
        hideMenu();
        mCancelledStoring.clear();
        for (ThumbnailView view : mThumbnailViews) {
            view.setThumbnail(null, false);
            view.setVisibility(INVISIBLE);
        }
        mTrayOffset = 0;
        mTargetOffset = 0;
        applyTrayOffset();
        setState(State.CLOSE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    private void animateTray(int offset, float velocity) {
        mTargetOffset = offset;
        // State changes only when the target differs from the current offset; with an equal target
        // the animation still runs, and onAnimationEnd() then settles on CLOSE or OPEN.
        if (offset > mTrayOffset) {
            setState(State.OPENING);
        } else if (offset < mTrayOffset) {
            setState(State.CLOSING);
        }
        mAnimationManager.startAnimation(new Point(mTrayOffset, 0), new Point(offset, 0),
                velocity);
    }

    private void applyTrayOffset() {
        // View 0 never moves, and view i moves left by offset * i / (mCount - 1): with mCount 5
        // and offset 200, view 2 moves 100 and view 4 moves 200. With a single view the loop does
        // not run, so there is no division by zero.
        for (int i = 1; i < mCount; i++) {
            mThumbnailViews[i].setTranslationX(-(float) mTrayOffset * i / (mCount - 1));
        }
    }

    private void setState(State state) {
        // Only real changes reach the listener.
        if (mState != state) {
            mState = state;
            if (mStateListener != null) {
                mStateListener.onChangedPhotoStackState(state);
            }
        }
    }

    /**
     * @return The index of the shown thumbnail under the event, the top one first, or -1.
     */
    private int findThumbnail(MotionEvent event) {
        // Searching from index 0 means the topmost view wins where views overlap.
        for (int i = 0; i < mCount; i++) {
            ThumbnailView view = mThumbnailViews[i];
            // getLeft() and getRight() ignore translation, so the shift is taken off the touch x
            // before the bounds test.
            float x = event.getX() - view.getTranslationX();
            if (view.getVisibility() == VISIBLE && view.getThumbnail() != null
                    && x >= view.getLeft() && x < view.getRight()
                    && event.getY() >= view.getTop() && event.getY() < view.getBottom()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int onDown(MotionEvent event) {
        // Cleared first, so a tap or long press after a down that closed the menu or hit nothing
        // finds no thumbnail.
        mTouchedIndex = -1;
        // While the menu is shown, a down only hides it and is consumed.
        if (mMenu.getVisibility() == VISIBLE) {
            hideMenu();
            return PhotoStackGestureDetector.IS_CONSUMPTION;
        }
        mTouchedIndex = findThumbnail(event);
        if (mTouchedIndex < 0) {
            return PhotoStackGestureDetector.IS_NOT_TOUCHING_AND_NOT_CONSUMPTION;
        }
        // Stops a running animation so the drag continues from the offset shown on screen.
        mAnimationManager.cancelAnimation(false);
        mDragStartOffset = mTrayOffset;
        return PhotoStackGestureDetector.IS_TOUCHING | PhotoStackGestureDetector.IS_CONSUMPTION;
    }

    @Override
    public void onMove(int xOffset, int yOffset) {
        // Leftward movement grows the offset from the drag's start and the result is clamped to
        // 0..mOpenOffset: from a closed stack, xOffset -150 gives 150, and +50 gives 0.
        int offset = Math.max(0, Math.min(mOpenOffset, mDragStartOffset - xOffset));
        if (offset != mTrayOffset) {
            setState(offset > mTrayOffset ? State.OPENING : State.CLOSING);
            mTrayOffset = offset;
            applyTrayOffset();
        }
    }

    @Override
    public void onRelease(MotionEvent event) {
        // The tray snaps to the nearer end: with mOpenOffset 400, an offset of 200 opens it and
        // 199 closes it.
        animateTray((mTrayOffset * 2 >= mOpenOffset) ? mOpenOffset : 0, 0);
    }

    @Override
    public void onFlingTray(MotionEvent event, boolean backFling, float velocityX) {
        // A fling to the left opens the tray; the tray offset grows as x falls.
        animateTray(backFling ? mOpenOffset : 0, -velocityX);
    }

    @Override
    public boolean onSelectThumbnail(MotionEvent event) {
        // Returns false when the down hit no thumbnail or no one listens; otherwise the tap counts
        // as handled even if nothing is opened.
        if (mTouchedIndex < 0 || mSelectListener == null) {
            return false;
        }
        Thumbnail thb = mThumbnailViews[mTouchedIndex].getThumbnail();
        // A thumbnail whose shot is not known yet can't be opened.
        if (thb.getMediaInfo() != null) {
            mSelectListener.onThumbnailSelect(thb);
        }
        return true;
    }

    @Override
    public boolean onShowMenu(MotionEvent event) {
        if (mTouchedIndex < 0) {
            return false;
        }
        ThumbnailView view = mThumbnailViews[mTouchedIndex];
        Thumbnail thb = view.getThumbnail();
        // The menu is offered only for a thumbnail that is idle and whose shot is known.
        if (thb == null || thb.getStoringState() != StoringState.Idle
                || thb.getMediaInfo() == null) {
            return false;
        }
        // The menu index counts tray places from the left; a closed stack sits at the right.
        int place = mCount - 1;
        // The guard avoids dividing by zero. With mCount 5 the place starts at 4; index 2 gives 4
        // with the tray closed, round(2 * 200 / 400) = 1 and so 3 at half open, and 2 fully open.
        if (mOpenOffset > 0) {
            place -= Math.round((float) mTouchedIndex * mTrayOffset / mOpenOffset);
        }
        mMenu.setThumbnail(view, place);
        mMenu.setVisibility(VISIBLE);
        if (mStateListener != null) {
            mStateListener.onOpenPhotoStackMenu();
        }
        return true;
    }

    @Override
    public void onAnimation(Point point) {
        // Animation frames move the views without changing state; the state changes only when the
        // animation ends.
        mTrayOffset = point.x;
        applyTrayOffset();
    }

    @Override
    public void onAnimationEnd() {
        // The offset snaps to the target, so the final position does not depend on the last frame.
        mTrayOffset = mTargetOffset;
        applyTrayOffset();
        setState(mTrayOffset == 0 ? State.CLOSE : State.OPEN);
    }

    @Override
    public void onPerformDelete(ThumbnailView thumbnail) {
        // The menu is hidden before forwarding, so the state listener hears
        // onClosePhotoStackMenu() before the select listener acts.
        hideMenu();
        if (mSelectListener != null) {
            mSelectListener.onThumbnailDelete(thumbnail.getThumbnail());
        }
    }

    @Override
    public void onPerformShare(ThumbnailView thumbnail) {
        hideMenu();
        if (mSelectListener != null) {
            mSelectListener.onThumbnailShare(mMenu, thumbnail.getThumbnail());
        }
    }

    @Override
    public void onPerformView(ThumbnailView thumbnail) {
        hideMenu();
        if (mSelectListener != null) {
            mSelectListener.onThumbnailSelect(thumbnail.getThumbnail());
        }
    }

    @Override
    public void onSelectShareStart(ThumbnailView thumbnail) {
        // The menu stays visible here, since its share dialog is still being prepared.
        if (mSelectListener != null) {
            mSelectListener.onThumbnailShareStart(mMenu, thumbnail.getThumbnail());
        }
    }

    @Override
    public void onShowPhotoStackDialog() {
        // Forwarded so the state listener can react while the menu's dialog is up.
        if (mStateListener != null) {
            mStateListener.onShowPhotoStackDialog();
        }
    }

    @Override
    public void onHidePhotoStackDialog() {
        if (mStateListener != null) {
            mStateListener.onHidePhotoStackDialog();
        }
    }

    /**
     * Receives what is done with a thumbnail.
     */
    public interface OnThumbnailSelectListener {
        /** The thumbnail was tapped, or opened from the menu. */
        void onThumbnailSelect(Thumbnail thb);

        /** The share target chosen in the menu's dialog is to receive the thumbnail's shot. */
        void onThumbnailShare(PhotoStackMenu menu, Thumbnail thb);

        /** The menu is about to list the share targets: set its intent and list. */
        void onThumbnailShareStart(PhotoStackMenu menu, Thumbnail thb);

        /** Deleting the thumbnail's shot was confirmed. */
        void onThumbnailDelete(Thumbnail thb);
    }

    /**
     * The thumbnails the view shows.
     */
    public interface PhotoStackTarget {
        /** @return The thumbnail at index, 0 the newest, or null. */
        Thumbnail getThumbnailAt(int index);

        /** @return How many thumbnails are shown. */
        int getVisibleThumbnailCount();
    }
}
