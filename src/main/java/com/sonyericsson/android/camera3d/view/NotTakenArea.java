/*
 * Sizes a child image that marks the part of a capture not yet taken, based on the capturing mode.
 * On inflation it builds a map from mode names to rectangles, scaled from a 1600-unit reference
 * width to the display width, and it looks up the image view. When the capturing-mode setting
 * changes, it applies that mode's width and height to the image, so settings changes must arrive
 * only after inflation finishes.
 */
package com.sonyericsson.android.camera3d.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sonyericsson.android.camera3d.CameraActivity;
import com.sonyericsson.android.camera3d.CameraConfigManager;
import com.sonyericsson.android.camera3d.R;

import java.util.HashMap;

/**
 * Area that has not been taken yet, sized according to the capturing mode.
 */
public class NotTakenArea extends RelativeLayout implements CameraConfigManager.SettingsListener {

    /**
     * Widths in the 1600-unit reference space, which onFinishInflate scales to the display.
     */
    private static final int AREA_3D_PANORAMA = 792;
    private static final int AREA_MULTI_ANGLE = 1302;

    public static final String TAG = "NotTakenArea";
    private HashMap<String, Rect> mSizeMap;
    private ImageView mImageView;

    /**
     * Constructor.
     * @param context as Context.
     * @param attrs
     *            as AttributeSet
     * @param defStyle
     *            as int
     */
    public NotTakenArea(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Constructor.
     * @param context
     *            as Context
     * @param attrs
     *            as attrs
     */
    public NotTakenArea(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor.
     * @param context
     *            as Context
     */
    public NotTakenArea(Context context) {
        super(context);
    }

    // Visibility changes are intentionally ignored.
    @Override
    public void setVisibility(int visibility) {
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mSizeMap = new HashMap<String, Rect>();
        // The display width used for scaling is 480 when the activity reports display size 1,
        // otherwise 640, and the context must be a CameraActivity or the cast fails.
        double displayStatus =
                ((CameraActivity) (getContext())).getDisplaySize() == 1 ? 480
                        : 640;
        // For example, 480 / 1600 gives 0.3, so the 3D panorama width is (int)(792 * 0.3) = 237
        // and the multi-angle width is (int)(1302 * 0.3) = 390. With 640 they become 316 and 520.
        double resolutionScale = displayStatus
                / 1600.0;
        // A bottom of MATCH_PARENT gives a height of MATCH_PARENT.
        mSizeMap
                .put("PANORAMA_3D", new Rect(0,
                        0,
                        (int)(AREA_3D_PANORAMA * resolutionScale),
                        ViewGroup.LayoutParams.MATCH_PARENT));
        mSizeMap.put("MULTI_ANGLE", new Rect(0, 0,
                (int)(AREA_MULTI_ANGLE * resolutionScale),
                ViewGroup.LayoutParams.MATCH_PARENT));
        // An all-zero rectangle gives a width and height of 0, so the image takes no space in 2D
        // panorama mode.
        mSizeMap
                .put("PANORAMA_2D", new Rect(0, 0, 0, 0));

        mImageView = (ImageView)findViewById(R.id.not_taken_area);
    }

    @Override
    public void onSettingsChanged(Object id, String value, boolean isPreview) {
        // Compares the key by reference, so only the CAPTURING_MODE constant itself triggers a
        // resize.
        if (id == CameraConfigManager.CameraSettings.CAPTURING_MODE) {
            updateLayout(value);
        }
    }

    /**
     * overlayType must be one of the three keys stored in onFinishInflate, or get returns null.
     * The width comes from right minus left, so it is the scaled value because left is 0.
     */
    private void updateLayout(String overlayType) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mImageView.getLayoutParams();
        params.width = mSizeMap.get(overlayType).width();
        params.height = mSizeMap.get(overlayType).height();
        mImageView.setLayoutParams(params);
        mImageView.requestLayout();
    }
}
