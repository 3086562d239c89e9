/*
 * Draws a sweep-guide progress indicator for one of four sweep directions: a frame image moved by
 * a per-child matrix, a background image and a guide message. setup must run once before
 * showProgress, which selects a direction's images, position and text and resets progress to 0.
 * updateProgress changes the progress, and hideProgress only hides the view. Each change repaints
 * only the background's rectangle, and the frame's matrix is recomputed from the progress and the
 * direction's parameters whenever the layout asks for the child transformation.
 */
package com.sonyericsson.android.camera3d.view.sweeper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonyericsson.android.camera3d.R;

import java.util.HashMap;

public class SweepProgress extends RelativeLayout {
    public static final String TAG = "SweepProgress";

    /**
     * Maps a direction key to its Data; setup fills it with LEFT_2_RIGHT, RIGHT_2_LEFT,
     * BOTTOM_2_TOP and TOP_2_BOTTOM.
     */
    public HashMap<String, Data> sDataMap;

    private ImageView mSweepProgressFrame;
    private ImageView mSweepProgressBackground;
    private TextView mMessage;

    private Rect mInvalidateRect = new Rect();

    float mProgress;
    private MatrixCalculator.Parameters mCurrentParams;
    /**
     * Direction last applied to the child views, so a repeated showProgress with the same
     * direction skips reloading images, padding and text.
     */
    private String mLastDirection;

    public SweepProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds the map only on the first call, so later calls keep data computed from the first w
     * and h. Each horizontal entry shares one frame and background drawable with its opposite, as
     * do the vertical ones. The first Parameters flag is true for the horizontal pair, and the
     * second tells the two directions of a pair apart.
     */
    public void setup(int w, int h) {
        if (sDataMap == null) {
            sDataMap = new HashMap<String, Data>();

            Resources res = getResources();
            Drawable frameImage = res.getDrawable(R.drawable.cam_3d_shooting_progress_icon_h_icn);
            Drawable backgroundImage = res
                    .getDrawable(R.drawable.cam_3d_shooting_progress_background_h_icn);
            MatrixCalculator.Parameters param = new MatrixCalculator.Parameters(
                    res, w, h, frameImage, true, false);
            int textId = R.string.cam_3d_strings_shooting_guide_left_to_right_txt;
            Data data = new Data(frameImage, backgroundImage, param, textId);
            sDataMap.put("LEFT_2_RIGHT", data);

            param = new MatrixCalculator.Parameters(res, w, h, frameImage, true, true);
            textId = R.string.cam_3d_strings_shooting_guide_right_to_left_txt;
            data = new Data(frameImage, backgroundImage, param, textId);
            sDataMap.put("RIGHT_2_LEFT", data);

            frameImage = res.getDrawable(R.drawable.cam_3d_shooting_progress_icon_v_icn);
            backgroundImage = res.getDrawable(R.drawable.cam_3d_shooting_progress_background_v_icn);
            param = new MatrixCalculator.Parameters(res, w, h, frameImage, false, false);
            textId = R.string.cam_3d_strings_shooting_guide_down_to_up_txt;
            data = new Data(frameImage, backgroundImage, param, textId);
            sDataMap.put("BOTTOM_2_TOP", data);

            param = new MatrixCalculator.Parameters(res, w, h, frameImage, false, true);
            textId = R.string.cam_3d_strings_shooting_guide_up_to_down_txt;
            data = new Data(frameImage, backgroundImage, param, textId);
            sDataMap.put("TOP_2_BOTTOM", data);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mSweepProgressFrame = (ImageView) findViewById(R.id.sweep_progress_frame);
        mSweepProgressBackground = (ImageView) findViewById(R.id.sweep_progress_background);
        mMessage = (TextView) findViewById(R.id.sweep_progress_message);

        // Without this the layout never calls getChildStaticTransformation, so the frame would not
        // follow the progress.
        setStaticTransformationsEnabled(true);
    }

    /**
     * The direction must be a key that setup put into sDataMap; any other string yields no Data to
     * apply.
     */
    public void showProgress(String direction) {
        setVisibility(View.VISIBLE);

        mProgress = 0.0f;
        if (!direction.equals(mLastDirection)) {
            mLastDirection = direction;

            Data data = sDataMap.get(direction);
            mCurrentParams = data.mParameters;
            mSweepProgressFrame.setImageDrawable(data.mFrameImage);
            mSweepProgressBackground.setImageDrawable(data.mBackgroundImage);

            int w  = data.mBackgroundImage.getIntrinsicWidth();
            int h = data.mBackgroundImage.getIntrinsicHeight();
            // Padding centres the background on the parameter position: a 100x60 background with
            // position (240, 160) gets padding (190, 130) and an invalidate rectangle of (190,
            // 130, 290, 190).
            int posX = (int) mCurrentParams.positionX - w / 2;
            int posY = (int) mCurrentParams.positionY - h / 2;
            mSweepProgressBackground.setPadding(posX, posY, 0, 0);
            mInvalidateRect.set(posX, posY, posX + w, posY + h);
            mMessage.setText(data.mTextId);
        }
        invalidate(mInvalidateRect);
    }

    public void updateProgress(float progress) {
        mProgress = progress;
        invalidate(mInvalidateRect);
    }

    public void hideProgress() {
        setVisibility(View.INVISIBLE);
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        super.getChildStaticTransformation(child, t);

        boolean more = false;
        // Only the frame child gets a custom matrix, written in place into the transformation's
        // matrix; returning true makes the layout apply it, while other children draw
        // untransformed.
        if (child == mSweepProgressFrame) {
            Matrix matrix = t.getMatrix();
            MatrixCalculator.calculate(mProgress, mCurrentParams, matrix);
            more = true;
        }
        return more;
    }

    private static class Data {
        public final Drawable mFrameImage;
        public final Drawable mBackgroundImage;
        public final MatrixCalculator.Parameters mParameters;
        public final int mTextId;

        Data(Drawable frameImage, Drawable backgroundImage, MatrixCalculator.Parameters parameters,
                int textId) {
            mFrameImage = frameImage;
            mBackgroundImage = backgroundImage;
            mParameters = parameters;
            mTextId = textId;
        }
    }
}
