/*
 * Shows an image and its shadow swinging along an arc to indicate a sweep direction, with a
 * message beneath. setup builds, once, a per-direction table of drawables, arc Parameters for the
 * image and the shadow, and the sweep duration, all from resources and the display size. showGuide
 * picks an entry, reconfigures both GuideAnimations only when the direction changes, sets the
 * message and starts both animations. When both have ended, the images are hidden and a restart is
 * posted after the repeat interval, so the guide loops until hideGuide clears the animations and
 * drops the pending restart. setup must run before showGuide, because showGuide reads the table.
 */
package com.sonyericsson.android.camera3d.view.sweeper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonyericsson.android.camera3d.CameraConfigManager;
import com.sonyericsson.android.camera3d.R;
import com.sonyericsson.android.camera3d.util.CameraLogger;
import com.sonyericsson.android.camera3d.view.sweeper.MatrixCalculator.Parameters;

import java.util.HashMap;

public class SweepGuide extends RelativeLayout implements AnimationListener {

    /** The tag for logger. */
    public static final String TAG = "SweepGuide";

    private ImageView mSweepGuideRealImage;
    private ImageView mSweepGuideShadowImage;
    /**
     * Created on the constructing thread, so restarts posted through it run on that thread.
     */
    private Handler mAnimationHandler = new Handler();
    private RestartAnimationTask mRestartAnimationTask = new RestartAnimationTask();
    private GuideAnimation mGuideAnimationForReal;
    private GuideAnimation mGuideAnimationForShadow;
    public HashMap<String, Data> sDataMap;
    private TextView mMessage;
    /**
     * Starts as null, so the first showGuide always configures the images and animations. After
     * that, they are set only when the direction changes.
     */
    private String mLastDirection;
    private boolean mPanorama2d;
    private long mWaitingDurationInStart;
    private long mWaitingDurationInEnd;
    private long mAnimationRepeatInterval;
    private int mGuideMessageId;
    private RelativeLayout mMessageFrame;

    public SweepGuide(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(int displayWidth, int displayHeight) {
        // Returns early once the table exists, so later calls with a different display size keep
        // the first layout.
        if (sDataMap != null) {
            CameraLogger.d(TAG, "setupDataMap: sDataMap has already been set up.");
            return;
        }
        sDataMap = new HashMap<String, Data>();
        Resources res = getResources();
        Parameters params;
        Parameters shadowParams;
        Data data;
        // The shadow offsets are read once and applied to every direction.
        float sdx = res.getDimensionPixelSize(R.dimen.sweep_guide_shadow_dx);
        float sdy = res.getDimensionPixelSize(R.dimen.sweep_guide_shadow_dy);
        float sdz = res.getDimensionPixelSize(R.dimen.sweep_guide_shadow_dz);
        float sdr = res.getDimensionPixelSize(R.dimen.sweep_guide_shadow_dr);
        // The horizontal duration is used for the first two entries and is then replaced by the
        // vertical duration for the last two.
        int duration = res.getInteger(R.attr.sweep_guide_animating_duration_horizontal);

        Drawable realImage = res.getDrawable(R.drawable.cam_3d_shooting_guide_rightward_icn);
        Drawable shadowImage = res
                .getDrawable(R.drawable.cam_3d_shooting_guide_rightward_shadow_icn);
        params = new Parameters(res, displayWidth, displayHeight, realImage, true, false);
        shadowParams = createShadowParameters(params, sdx, sdy, sdz, sdr);
        data = new Data(realImage, shadowImage, params, shadowParams, duration);
        sDataMap.put("LEFT_2_RIGHT", data);

        realImage = res.getDrawable(R.drawable.cam_3d_shooting_guide_leftward_icn);
        shadowImage = res.getDrawable(R.drawable.cam_3d_shooting_guide_leftward_shadow_icn);
        params = new Parameters(res, displayWidth, displayHeight, realImage, true, true);
        shadowParams = createShadowParameters(params, sdx, sdy, sdz, sdr);
        data = new Data(realImage, shadowImage, params, shadowParams, duration);
        sDataMap.put("RIGHT_2_LEFT", data);

        duration = res.getInteger(R.attr.sweep_guide_animating_duration_vertical);
        realImage = res.getDrawable(R.drawable.cam_3d_shooting_guide_upward_icn);
        shadowImage = res.getDrawable(R.drawable.cam_3d_shooting_guide_upward_shadow_icn);
        params = new Parameters(res, displayWidth, displayHeight, realImage, false, false);
        shadowParams = createShadowParameters(params, sdx, sdy, sdz, sdr);
        data = new Data(realImage, shadowImage, params, shadowParams, duration);
        sDataMap.put("BOTTOM_2_TOP", data);

        realImage = res.getDrawable(R.drawable.cam_3d_shooting_guide_downward_icn);
        shadowImage = res.getDrawable(R.drawable.cam_3d_shooting_guide_downward_shadow_icn);
        params = new Parameters(res, displayWidth, displayHeight, realImage, false, true);
        shadowParams = createShadowParameters(params, sdx, sdy, sdz, sdr);
        data = new Data(realImage, shadowImage, params, shadowParams, duration);
        sDataMap.put("TOP_2_BOTTOM", data);

    }

    /**
     * The clone leaves the real image's positional values untouched while the offsets are added.
     * Example: positionX 640 with sdx 6 gives the shadow 646.
     */
    private Parameters createShadowParameters(Parameters realParams, float sdx, float sdy,
            float sdz, float sdr) {
        Parameters shadowParams = realParams.clone();
        shadowParams.positionX += sdx;
        shadowParams.positionY += sdy;
        shadowParams.positionZ += sdz;
        shadowParams.rotationRadius += sdr;
        return shadowParams;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mSweepGuideRealImage = (ImageView)findViewById(R.id.sweep_guide_real);
        mSweepGuideShadowImage = (ImageView)findViewById(R.id.sweep_guide_shadow);
        mMessage = (TextView)findViewById(R.id.sweep_guide_message);
        mMessageFrame = (RelativeLayout)findViewById(R.id.sweep_guide_message_frame);
        Resources res = getResources();
        // These waits are read once and passed to every setDuration call in showGuide.
        mWaitingDurationInStart =
                res.getInteger(R.attr.sweep_guide_waiting_duration_in_start);
        mWaitingDurationInEnd =
                res.getInteger(R.attr.sweep_guide_waiting_duration_in_end);
        mAnimationRepeatInterval =
                res.getInteger(R.attr.sweep_guide_repeat_interval);
        mGuideAnimationForReal = new GuideAnimation();
        // A linear interpolator keeps interpolatedTime proportional to elapsed time, which
        // GuideAnimation relies on when it converts back to milliseconds for its wait and sweep
        // window.
        mGuideAnimationForReal.setInterpolator(new LinearInterpolator());
        mGuideAnimationForReal.setAnimationListener(this);
        mGuideAnimationForShadow = new GuideAnimation();
        mGuideAnimationForShadow.setInterpolator(new LinearInterpolator());
        mGuideAnimationForShadow.setAnimationListener(this);
    }

    public void showGuide(String direction, boolean panorama2d) {
        mPanorama2d = panorama2d;
        // direction must be non-null and a key in the table; an unknown key gives null data, and
        // the next line then dereferences it.
        if (!direction.equals(mLastDirection)) {
            mLastDirection = direction;
            Data data = sDataMap.get(direction);
            mSweepGuideRealImage.setImageDrawable(data.mRealImage);
            mSweepGuideShadowImage.setImageDrawable(data.mShadowImage);
            mGuideAnimationForReal.setParameters(data.mRealParameters);
            mGuideAnimationForShadow.setParameters(data.mShadowParameters);
            mGuideAnimationForReal.setDuration(data.mAnimatingDuration, mWaitingDurationInStart,
                    mWaitingDurationInEnd);
            mGuideAnimationForShadow.setDuration(data.mAnimatingDuration, mWaitingDurationInStart,
                    mWaitingDurationInEnd);
        }
        // The message depends on whether the device has a hardware shutter key.
        if (CameraConfigManager.hasShutterKey()) {
            mGuideMessageId = R.string.cam_3d_strings_shooting_guide_press_key_txt;
        } else {
            mGuideMessageId = R.string.cam_3d_strings_shooting_guide_touch_cap_txt;
        }
        mMessage.setText(mGuideMessageId);
        setVisibility(View.VISIBLE);
        startAnimation();
    }

    public void hideGuide() {
        setVisibility(View.INVISIBLE);
        mSweepGuideRealImage.clearAnimation();
        mSweepGuideShadowImage.clearAnimation();
        // Removing the pending restart stops the loop. Clearing only the animations would still
        // let a posted restart start them again.
        mAnimationHandler.removeCallbacks(mRestartAnimationTask);
    }

    private void startAnimation() {
        mSweepGuideRealImage.setVisibility(View.VISIBLE);
        mSweepGuideShadowImage.setVisibility(View.VISIBLE);
        mSweepGuideRealImage.startAnimation(mGuideAnimationForReal);
        mSweepGuideShadowImage.startAnimation(mGuideAnimationForShadow);
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * Both animations report here. The check acts only once both have ended, so one restart is
     * posted per cycle. For example, if the image ends first, nothing happens; when the shadow
     * then ends, the restart is posted.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        if (mGuideAnimationForReal.hasEnded() && mGuideAnimationForShadow.hasEnded()) {
            mSweepGuideRealImage.setVisibility(View.INVISIBLE);
            mSweepGuideShadowImage.setVisibility(View.INVISIBLE);
            mAnimationHandler.postDelayed(mRestartAnimationTask, mAnimationRepeatInterval);
        }
    }

    private static class Data {

        public final Drawable mRealImage;
        public final Drawable mShadowImage;
        public final Parameters mRealParameters;
        public final Parameters mShadowParameters;
        public final int mAnimatingDuration;

        Data(Drawable realImage, Drawable shadowImage, Parameters realParameters,
                Parameters shadowParameters, int animatingDuration) {
            mRealImage = realImage;
            mShadowImage = shadowImage;
            mRealParameters = realParameters;
            mShadowParameters = shadowParameters;
            mAnimatingDuration = animatingDuration;
        }
    }

    /**
     * In 2D mode each cycle toggles the message between the direction text and the press-key or
     * touch text. Otherwise the current message is kept.
     */
    private class RestartAnimationTask implements Runnable {
        @Override
        public void run() {
            if (mPanorama2d) {
                if (mGuideMessageId ==
                        R. string.cam_3d_strings_shooting_direction_guide_txt) {
                    if (CameraConfigManager.hasShutterKey()) {
                        mGuideMessageId = R.string.cam_3d_strings_shooting_guide_press_key_txt;
                    } else {
                        mGuideMessageId = R.string.cam_3d_strings_shooting_guide_touch_cap_txt;
                    }
                } else {
                    mGuideMessageId = R.string.cam_3d_strings_shooting_direction_guide_txt;
                }
            }
            mMessage.setText(mGuideMessageId);
            startAnimation();
        }
    }

    /**
     * Changes only the message frame's visibility. The remembered text state is kept by the
     * caller, PanoramaSweeper.
     */
    public void hideGuideText() {
        mMessageFrame.setVisibility(View.INVISIBLE);
    }

    public void showGuideText() {
        mMessageFrame.setVisibility(View.VISIBLE);
    }
}
