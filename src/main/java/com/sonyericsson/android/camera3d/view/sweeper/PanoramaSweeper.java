/*
 * A FrameLayout container for two children found by id after inflation: a sweep guide and a sweep
 * progress view. Showing one hides the other first, and the container's own visibility follows
 * whichever is shown or hidden. It remembers whether the guide text should be visible and
 * reapplies that each time the guide is shown. A flag, cleared and set by the touch-guide start
 * and end callbacks, suppresses showGuide while that other animation runs. setup must run before
 * the children are shown, because it sizes them from the parent.
 */
package com.sonyericsson.android.camera3d.view.sweeper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.sonyericsson.android.camera3d.R;

import java.util.HashMap;

public class PanoramaSweeper extends FrameLayout {
    /** The tag for logger. */
    public static final String TAG = "PanoramaSweeper";

    private enum GuideTextState {
        SHOWN,
        HIDDEN
    }

    private SweepGuide mSweepGuide;
    private SweepProgress mSweepProgress;
    /**
     * True after inflation and after onTouchGuideAnimationEnd. False after
     * onTouchGuideAnimationStart, during which showGuide does nothing.
     */
    private boolean mIsAnimationAvailable;
    /**
     * Kept here because showGuide reapplies the remembered text state to the child every time.
     */
    private GuideTextState mGuideTextState;

    /**
     * The keys match the direction strings passed to showGuide and showProgress, and those used by
     * SweepGuide's data map. Horizontal is true for the left and right directions. Reverse is true
     * for RIGHT_2_LEFT and TOP_2_BOTTOM.
     */
    public static final HashMap<String, Direction> sDirectionMap = new HashMap<String, Direction>();
    static {
        sDirectionMap.put("LEFT_2_RIGHT", new Direction(true, false));
        sDirectionMap.put("RIGHT_2_LEFT", new Direction(true, true));
        sDirectionMap.put("BOTTOM_2_TOP", new Direction(false, false));
        sDirectionMap.put("TOP_2_BOTTOM", new Direction(false, true));
    }

    public PanoramaSweeper(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGuideTextState = GuideTextState.HIDDEN;
    }

    public PanoramaSweeper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mGuideTextState = GuideTextState.HIDDEN;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mSweepGuide = (SweepGuide)findViewById(R.id.sweep_guide);
        mSweepProgress = (SweepProgress)findViewById(R.id.sweep_progress);
        mIsAnimationAvailable = true;
    }

    public void onTouchGuideAnimationStart() {
        mIsAnimationAvailable = false;
    }

    public void onTouchGuideAnimationEnd() {
        mIsAnimationAvailable = true;
    }

    /**
     * Uses the parent's measured size minus its padding, so it only gives real sizes after the
     * parent has been measured. Example: a 1024-wide parent with 12 px padding on each side gives
     * 1000.
     */
    public void setup() {
        ViewGroup parent = (ViewGroup) getParent();
        int displayWidth = parent.getMeasuredWidth() - parent.getPaddingLeft()
                - parent.getPaddingRight();
        int displayHeight = parent.getMeasuredHeight() - parent.getPaddingTop()
                - parent.getPaddingBottom();
        mSweepGuide.setup(displayWidth, displayHeight);
        mSweepProgress.setup(displayWidth, displayHeight);
    }

    /**
     * hideProgress makes this container invisible, so it is made visible again before the guide
     * starts.
     */
    public void showGuide(String direction, boolean panorama2d) {
        if (mIsAnimationAvailable) {
            hideProgress();
            setVisibility(View.VISIBLE);
            mSweepGuide.showGuide(direction, panorama2d);
            if (GuideTextState.SHOWN == mGuideTextState) {
                mSweepGuide.showGuideText();
            } else {
                mSweepGuide.hideGuideText();
            }
        }
    }

    public void hideGuide() {
        mSweepGuide.hideGuide();
        setVisibility(View.INVISIBLE);
    }

    /**
     * hideGuide also hides this container, so visibility is restored before the progress view is
     * shown.
     */
    public void showProgress(String direction) {
        hideGuide();
        setVisibility(View.VISIBLE);
        mSweepProgress.showProgress(direction);
    }

    /**
     * Clamps to 0..100 and then scales to 0..1. For example, 150 becomes 1.0, -5 becomes 0, and 37
     * becomes 0.37.
     */
    public void updateProgress(int progress) {
        if (progress < 0) {
            progress = 0;
        } else if (progress > 100) {
            progress = 100;
        }
        float result = (float)progress / 100; // Normalize
        mSweepProgress.updateProgress(result);
    }

    public void hideProgress() {
        mSweepProgress.hideProgress();
        setVisibility(View.INVISIBLE);
    }

    public void hideGuideText() {
        mSweepGuide.hideGuideText();
        mGuideTextState = GuideTextState.HIDDEN;
    }

    public void showGuideText() {
        mSweepGuide.showGuideText();
        mGuideTextState = GuideTextState.SHOWN;
    }

    /**
     * Holds two flags per sweep direction. Instances are created only inside this class, through
     * the package-private constructor.
     */
    public static class Direction {
        boolean mHorizontal;
        boolean mReverse;

        Direction(boolean horizontal, boolean reverse) {
            mHorizontal = horizontal;
            mReverse = reverse;
        }

        public boolean isHorizontal() {
            return mHorizontal;
        }

        public boolean isReverse() {
            return mReverse;
        }
    }
}
