/*
 * Shows a touch guide overlay on a RelativeLayout for a panorama direction: the frame's children
 * are resized for vertical or horizontal sweeps, the overlay fades in, its indicator fades out and
 * back in once, and the overlay then fades out and is hidden. Control moves through animation
 * listeners: the end of the fade-in starts the indicator chain, and the end of the fade-out calls
 * finish, which hides the view, drops the touch listener and reports the end to the caller's
 * listener. A touch down on the overlay cancels the run through the same finish path. After
 * release, no method that uses mBaseView may be called.
 */
package com.sonyericsson.android.camera3d.view;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sonyericsson.android.camera3d.R;
import com.sonyericsson.android.camera3d.view.sweeper.PanoramaSweeper;

import java.util.ArrayList;

/**
 * 3D :TouchGuide Animation.
 */
public class TouchGuideAnimation {

    private static final String TAG = TouchGuideAnimation.class.getSimpleName();

    private static final long FADE_IN_DELAY = 0L;
    private static final long FADE_IN_DURATION = 300L;
    /**
     * The offset counts from the start of the set, not from the end of the fade-in, so the guide
     * stays fully shown for about 1700 ms (2000 minus the 300 ms fade-in).
     */
    private static final long FADE_OUT_DELAY = 2000L;
    private static final long FADE_OUT_DURATION = 300L;
    private static final long GUIDE_DISPLAYED_DURATION = 500L;
    /**
     * Used for both halves of the indicator blink: each half lasts 300 ms and starts after a 300
     * ms offset.
     */
    private static final long INDICATOR_DISPLAYED_DURATION = 300L;
    private static final long INDICATOR_INTERVAL = 300L;

    private RelativeLayout mBaseView;
    /**
     * Holds both fades and is replayed on the base view on every start.
     */
    private AnimationSet mAnimation;
    /**
     * The caller's listener, held only from start until finish.
     */
    private Animation.AnimationListener mListener;
    private ArrayList<View> mAnimationViewList = new ArrayList<View>();

    private Animation mFadeInAnimation;
    private Animation mFadeOutAnimation;

    /**
     * One shared instance, attached in start and removed in finish.
     */
    private View.OnTouchListener mCancelListener = new CancelListener();

    /**
     * Constructor.
     *
     * @param view RelativeLayout to display TouchGuide.
     */
    public TouchGuideAnimation(RelativeLayout view) {
        mBaseView = view;
        mFadeInAnimation = createAlphaAnimation(0.0f, 1.0f,
                FADE_IN_DURATION, FADE_IN_DELAY, new FadeInAnimationListener());
        mFadeOutAnimation = createAlphaAnimation(1.0f, 0.0f,
                FADE_OUT_DURATION, FADE_OUT_DELAY, new FadeOutAnimationListener());
        // false lets each fade keep its own interpolator.
        mAnimation = new AnimationSet(false);
        mAnimation.addAnimation(mFadeInAnimation);
        mAnimation.addAnimation(mFadeOutAnimation);
        // Both views are tracked so that clearAnimation can stop the set on the base view and the
        // indicator's own chain.
        mAnimationViewList.add(mBaseView);
        mAnimationViewList.add(mBaseView.findViewById(R.id.indicator));
    }

    /**
     * Start Launch Animation.
     *
     * @param key Key of panorama direction.
     * @param listener Listener of animation.
     */
    public void startLaunchAnimation(String key, Animation.AnimationListener listener) {
        start(key, 0L, listener);
    }

    /**
     * Start Animation.
     *
     * @param key Key of panorama direction.
     * @param listener Listener of animation.
     */
    public void startAnimation(String key, Animation.AnimationListener listener) {
        start(key, 0L, listener);
    }

    /**
     * Start Animation.
     *
     * @param key Key of panorama direction.
     * @param delay A delay until a start of fade-in animation.
     * @param listener Listener of animation.
     */
    private void start(String key, long delay, Animation.AnimationListener listener) {
        // The key must map to a direction in the sweeper's map; a non-horizontal direction selects
        // the taller vertical frame height.
        updateLayout(!PanoramaSweeper.sDirectionMap.get(key).isHorizontal());
        mListener = listener;
        mFadeInAnimation.setStartOffset(delay);
        // The offsets are reset on every run; with delay d the fade-in runs from d to d+300 ms and
        // the fade-out from 2000+d to 2300+d ms.
        mFadeOutAnimation.setStartOffset(FADE_OUT_DELAY + delay);
        mBaseView.setOnTouchListener(mCancelListener);
        // INVISIBLE rather than GONE, so the view keeps its place in the layout while the set
        // animates it.
        mBaseView.setVisibility(View.INVISIBLE);
        mBaseView.startAnimation(mAnimation);
        if (mListener != null) {
            // Called directly, once, with the fade-in animation, before any frame of the set has
            // run.
            mListener.onAnimationStart(mFadeInAnimation);
        }
    }

    /**
     * Cancel Animation.
     */
    public void cancel() {
        // Stops the animations first, then takes the same path as a normal end, so the caller's
        // onAnimationEnd receives null instead of an Animation.
        clearAnimation();
        finish(null);
    }

    /**
     * On animation ends.
     *
     * @param animation Animation.
     */
    private void finish(Animation animation) {
        mBaseView.setOnTouchListener(null);
        // The view is GONE after both a normal end and a cancel.
        mBaseView.setVisibility(View.GONE);
        if (mListener != null) {
            mListener.onAnimationEnd(animation);
        }
        // Cleared so that a later finish, such as a cancel after a normal end, does not report the
        // end a second time.
        mListener = null;
    }

    /**
     * Clear Animation of views making animation.
     */
    private void clearAnimation() {
        for (View view : mAnimationViewList) {
            view.setAnimation(null);
        }
    }

    /**
     * Release resources.
     */
    public void release() {
        // The guard makes a repeated release skip the view work; the parent is cast to ViewGroup
        // so the overlay can be removed from it.
        if (mBaseView != null) {
            clearAnimation();
            ((ViewGroup) mBaseView.getParent()).removeView(mBaseView);
        }
        mBaseView = null;
        mFadeInAnimation = null;
        mAnimationViewList.clear();
    }

    /**
     * Set orientation of screen.
     * @param orientation Orientation of screen.
     */
    public void setOrientation(int orientation) {
        // do nothing
    }

    /**
     * Create AlphaAnimation.
     *
     * @param fromAlpha fromAlpha
     * @param toAlpha toAlpha
     * @param durationMillis durationMillis
     * @param startOffset startOffset
     * @param listener listener
     * @return AlphaAnimation
     */
    private AlphaAnimation createAlphaAnimation(float fromAlpha, float toAlpha,
            long durationMillis, long startOffset, Animation.AnimationListener listener) {
        AlphaAnimation anim = new AlphaAnimation(fromAlpha, toAlpha);
        anim.setDuration(durationMillis);
        anim.setStartOffset(startOffset);
        anim.setAnimationListener(listener);
        return anim;
    }

    /**
     * Animation Listener for fade-in Animation.
     */
    private class FadeInAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationEnd(Animation animation) {
            // Starts the indicator blink about 300 ms after the fade-in ends, at roughly 600 ms
            // into the run, fading it out over 300 ms.
            AlphaAnimation anim = createAlphaAnimation(1.0f, 0.0f,
                    INDICATOR_DISPLAYED_DURATION, INDICATOR_INTERVAL,
                    new IndicatorAnimationListener());
            // This animation runs on the indicator apart from mAnimation, so only clearAnimation
            // stops it.
            mBaseView.findViewById(R.id.indicator).startAnimation(anim);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // do nothing
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // do nothing
        }
    }

    /**
     * Animation Listener for fade-out Animation.
     */
    private class FadeOutAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationEnd(Animation animation) {
            finish(animation);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // do nothing
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // do nothing
        }
    }

    /**
     * Animation Listener for indicator Animation.
     */
    private class IndicatorAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationEnd(Animation animation) {
            // With a null listener the chain stops here, so the indicator fades back in only once
            // per run.
            AlphaAnimation anim = createAlphaAnimation(0.0f, 1.0f, INDICATOR_DISPLAYED_DURATION,
                    INDICATOR_INTERVAL, null);
            mBaseView.findViewById(R.id.indicator).startAnimation(anim);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // do nothing
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // do nothing
        }
    }


    /**
     * OnTouchListener for cancel.
     */
    private class CancelListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Any touch down cancels the guide at once, whatever stage the animation has
                // reached.
                cancel();
                break;
            default:
                break;
            }
            // Returns false so the event is not consumed and the view's own touch handling still
            // runs.
            return false;
        }
    }


    /**
     * Update Layout.
     *
     * @param isVertical True : vertical, False : horizontal
     */
    private void updateLayout(boolean isVertical) {
        int height = 0;
        if (isVertical) {
            height = mBaseView.getContext().getResources()
                    .getDimensionPixelSize(R.dimen.touch_guide_frame_height_vertical);
        } else {
            height = mBaseView.getContext().getResources()
                    .getDimensionPixelSize(R.dimen.touch_guide_frame_height);
        }

        LinearLayout layout = (LinearLayout) mBaseView.findViewById(R.id.frame);
        // Every child of the frame gets the same height. Its params are cast to
        // LinearLayout.LayoutParams because the children sit in a LinearLayout.
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
            params.height = height;
            child.setLayoutParams(params);
            // Requests a new layout so the new height takes effect before the set starts in start.
            child.requestLayout();
        }
    }
}
