package com.sonyericsson.android.camera3d.view;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.sonyericsson.android.camera3d.CameraActivity;
import com.sonyericsson.android.camera3d.CameraDevice;
import com.sonyericsson.android.camera3d.FocusedPosition;
import com.sonyericsson.android.camera3d.R;
import com.sonyericsson.cameraextension.CameraExtension;

import java.util.List;

/**
 * Manages the AF indicator rectangles shown on the viewfinder.
 */
public class AfRectangles {
    /**
     * AF indicator visible state.
     */
    public static final int AF_IND_NONE = 0;
    /**
     * AF indicator visible state.
     */
    public static final int AF_IND_NORMAL = 1;
    /**
     * AF indicator visible state.
     */
    public static final int AF_IND_SUCCESS = 2;
    /**
     * AF indicator visible state.
     */
    public static final int AF_IND_FAIL = 3;
    /**
     * Area focus mode.
     */
    public static final int AF_MODE_AREA = 3;
    /**
     * Multi focus mode.
     */
    public static final int AF_MODE_MULTI = 2;
    /**
     * Single focus mode.
     */
    public static final int AF_MODE_SINGLE = 1;
    /**
     * No focus mode.
     */
    public static final int AF_MODE_NONE = 0;
    /**
     * Number of position in multi focus.
     */
    public static int NUM_OF_POSITION;
    private static final String TAG = "AfRectangles";

    private int mColorMode;
    private TaggedRectangle[] mRectangles;
    private boolean mIsVideoMode;
    private CameraExtension.AutoFocusResult mMultiResult;
    private int mVisibility;
    private int mMode;
    private int mPreviewWidth;
    private int mPreviewHeight;
    /**
     * -1 until onStartAf picks the white icon. updateAfIndicatorColor resets it, and -1 is then
     * passed as-is to changeRectangleIcon as the neutral icon.
     */
    private int mNeutralColor = -1;

    /**
     * Constructor.
     *
     * @param rects The rectangle list.
     * @param orientation The value of the orientation.
     */
    public AfRectangles(TaggedRectangle[] rects, int orientation) {
        // The array is copied, so replacing elements in the caller's array later does not affect
        // this object. The rectangle objects themselves are shared.
        mRectangles = rects.clone();
    }

    /**
     * Update the orientation.
     *
     * @param orientation The value of the orientation.
     */
    public void updateOrientation(int orientation) {
        // Recomputes bounds, icons and visibility from the current device state and settings.
        update();
    }

    /**
     * Update the AF indicator color.
     * @param state The AF indicator color mode.
     * @param result The CameraExtension.AutoFocusResult of the multi focus.
     */
    public void updateAfIndicatorColor(int state, CameraExtension.AutoFocusResult result) {
        mColorMode = state;
        mMultiResult = result;
        // Any color update drops the white neutral icon until the next onStartAf call.
        mNeutralColor = -1;
        update();
    }

    /**
     * Called when AF starts; the neutral indicator becomes white.
     */
    public void onStartAf() {
        mNeutralColor = R.drawable.cam_focus_indicator_white_icn;
        update();
    }

    /**
     * mRectangles must be non-empty, and its first element's context must be a CameraActivity, or
     * the cast fails. With no camera device nothing changes, visibility included.
     */
    private void update() {
        CameraActivity ca = (CameraActivity) mRectangles[0].getContext();
        CameraDevice d = ca.getCameraDevice();
        if (d != null) {
            List<RectF> relativeRects = d.getFocusRectangles();
            // NUM_OF_POSITION must not exceed mRectangles.length. Positions past the end of the
            // device list keep their previous bounds.
            for (int pos = 0; pos < NUM_OF_POSITION; pos++) {
                if (pos < relativeRects.size()) {
                    RectF relativeRect = relativeRects.get(pos);
                    // Device rectangles are fractions of the preview, scaled to pixels and
                    // truncated. For example, left 0.25 on a 640 wide preview gives 160.
                    Rect rect = new Rect(
                            (int) (relativeRect.left * mPreviewWidth),
                            (int) (relativeRect.top * mPreviewHeight),
                            (int) (relativeRect.right * mPreviewWidth),
                            (int) (relativeRect.bottom * mPreviewHeight));
                    mRectangles[pos].setRectTopLeft(rect.left, rect.top);
                    mRectangles[pos].setRectSize(rect.width(), rect.height());
                }
            }

            int colorGreen = R.drawable.cam_focus_indicator_green_icn;
            int colorRed = R.drawable.cam_focus_indicator_red_icn;
            int colorNeutral = mNeutralColor;

            // AF_IND_NONE leaves the icons as they are.
            if (mColorMode == AfRectangles.AF_IND_NORMAL) {
                for (int pos = 0; pos < NUM_OF_POSITION; pos++) {
                    mRectangles[pos].changeRectangleIcon(colorNeutral);
                }
            } else if (mColorMode == AfRectangles.AF_IND_FAIL) {
                for (int pos = 0; pos < NUM_OF_POSITION; pos++) {
                    mRectangles[pos].changeRectangleIcon(colorRed);
                }
            } else if (mColorMode == AfRectangles.AF_IND_SUCCESS) {
                // Success outside multi mode leaves the icons as they are.
                if (mMode == AfRectangles.AF_MODE_MULTI) {
                    for (int pos = 0; pos < NUM_OF_POSITION; pos++) {
                        // mMultiResult must be non-null whenever success is shown in multi mode.
                        boolean focused = FocusedPosition.isFocused(mMultiResult.multiFocusState, pos);
                        mRectangles[pos].changeRectangleIcon(focused ? colorGreen : colorNeutral);
                    }
                }
            }

            // Visibility is re-applied on every update, so AF_MODE_NONE always hides the
            // rectangles here.
            if (mMode == AfRectangles.AF_MODE_NONE) {
                setVisibility(View.INVISIBLE);
            } else {
                setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Set the AF mode and the preview size of the focus indicator.
     *
     * @param mode AF mode
     * @param w preview width
     * @param h preview height
     * @param result0 unused
     * @param result1 unused
     * @param result2 unused
     * @param result3 unused
     */
    public void setFocusIndicator(int mode, int w, int h,
            int result0, int result1, int result2, int result3) {
        // The result arguments are ignored. Only mode and preview size affect the layout.
        mMode = mode;
        mPreviewWidth = w;
        mPreviewHeight = h;
        update();
    }

    /**
     * Set the visibility of the multi focus view.
     *
     * @param visibility The requested visibility.
     */
    public void setVisibility(int visibility) {
        // Video mode overrides any request, and getVisibility then reports GONE.
        if (mIsVideoMode) {
            for (TaggedRectangle tangle : mRectangles) {
                tangle.setVisibility(View.GONE);
            }
            mVisibility = View.GONE;
            return;
        }

        // The requested value is recorded even when single or area mode leaves the rectangles
        // untouched.
        mVisibility = visibility;
        if (visibility == View.VISIBLE) {
            // Single and area modes leave the rectangles untouched.
            if (mMode == AF_MODE_MULTI) {
                for (TaggedRectangle tangle : mRectangles) {
                    tangle.setVisibility(View.VISIBLE);
                }
            } else if (mMode == AF_MODE_NONE) {
                for (TaggedRectangle tangle : mRectangles) {
                    tangle.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            for (TaggedRectangle tangle : mRectangles) {
                tangle.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Get the visibility of the multi focus view.
     *
     * @return visibility
     */
    public int getVisibility() {
        // Returns the last recorded value, which can differ from the rectangles' own state.
        return mVisibility;
    }

    /**
     * Set the size of all rectangles.
     *
     * @param width view's width
     * @param height view's height
     */
    public void setSize(int width, int height) {
        for (TaggedRectangle rect : mRectangles) {
            rect.setSize(width, height);
        }
    }

    /**
     * Set video mode and visibility.
     *
     * @param videoMode true if used in video mode
     * @param mode The visibility.
     */
    public void setMode(boolean videoMode, int mode) {
        // The flag must be set before setVisibility, which reads it.
        mIsVideoMode = videoMode;
        setVisibility(mode);
    }

}
