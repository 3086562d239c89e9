/*
 * Shows status icons over the camera preview: a touch-capture icon driven by camera settings, a
 * GPS icon driven by numeric GPS states, and a remaining-shots counter shown only when 50 or fewer
 * shots remain. onFinishInflate looks up the child views and, for the landscape photo layout id,
 * picks the settings keys. setup then replays the current value of each key through
 * onSettingsChanged so the icons match the stored settings. The visibility of the whole layout is
 * held in mIsVisible and applied by updateLayout, which both setVisible and onCaptureStatusUpdate
 * call.
 */
package com.sonyericsson.android.camera3d.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sonyericsson.android.camera3d.CameraActivity;
import com.sonyericsson.android.camera3d.CameraConfigManager;
import com.sonyericsson.android.camera3d.ImageManager;
import com.sonyericsson.android.camera3d.R;
import com.sonyericsson.android.camera3d.view.settings.SettingsResources;

/**
 * The notification icons view.
 *
 */
public class Notification extends RelativeLayout
    implements ImageManager.CaptureRemainListener, CameraConfigManager.SettingsListener {
    /** LOG TAG. */
    public static final String TAG = "Notification";
    /** Text size. */
    public static final float TEXTSIZE = 14F;

    /**
     * Settings keys whose current values setup replays; only TOUCH_CAPTURE changes an icon, since
     * onSettingsChanged ignores other keys.
     */
    private static final Object[] KEYS_CAMERA = {
            CameraConfigManager.CameraSettings.TOUCH_CAPTURE,
            CameraConfigManager.CameraSettings.IMAGE_STABILIZER,
    };

    private ImageView mTouchCapture;

    /**
     * Layout visibility requested through setVisible; it is false until then, so an earlier
     * updateLayout hides the view.
     */
    private boolean mIsVisible;
    private int mMode = 1;
    private int mOrientation = Configuration.ORIENTATION_LANDSCAPE;

    /**
     * Stays null unless the view's id is photo_notification_landscape, and setup iterates it, so
     * setup needs that id.
     */
    private Object[] mKeys;

    private ImageView mGps;

    private NumberImageView mRemainText;
    /**
     * @param context
     *            context
     * @param attrs
     *            attrs
     */
    public Notification(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mTouchCapture = (ImageView) findViewById(R.id.touch_capture);
        mGps = (ImageView) findViewById(R.id.gps);
        mRemainText = (NumberImageView) findViewById(R.id.remain_photo_text);
        switch (getId()) {
            case R.id.photo_notification_landscape:
                mMode = 1;
                mOrientation = Configuration.ORIENTATION_LANDSCAPE;
                mKeys = KEYS_CAMERA;
                break;
            default:
                break;
        }
    }

    /**
     * Setup the view.
     */
    public void setup() {
        // getContext must be a CameraActivity; each key's stored value is passed with byUser set
        // to true.
        for (Object key: mKeys) {
            onSettingsChanged(key, ((CameraActivity) getContext()).getCameraConfigManager().get(key),
                    true);
        }
    }



    /**
     * Set only while the acquiring animation runs, so stopGpsAcquiringAnim can stop it before any
     * other GPS state is shown.
     */
    private AnimationDrawable mGpsIconAnim = null;

    private void startGpsAcquiringAnim() {
        mGps.setVisibility(View.VISIBLE);
        // The animation is taken from the background drawable, so it must be set as the background
        // before it is read back and cast.
        mGps.setBackgroundResource(R.drawable.cam_acquiring_gps_anim);
        mGpsIconAnim = (AnimationDrawable) mGps.getBackground();
        mGpsIconAnim.start();
    }

    private void stopGpsAcquiringAnim() {
        if (mGpsIconAnim != null) {
            mGpsIconAnim.stop();
            mGpsIconAnim = null;
        }
    }

    /**
     * on Gps State Changed.
     *
     * @param state state.
     */
    public void onGpsStatusChanged(final int state) {
        // Any running acquiring animation is stopped first; states 3 to 5 replace the background
        // but leave visibility as it was, and unlisted states change nothing beyond the stop.
        stopGpsAcquiringAnim();
        switch (state) {
            case 0: {
                mGps.setVisibility(View.GONE);
                break;
            }
            case 1: {
                mGps.setVisibility(View.VISIBLE);
                break;
            }
            case 2: {
                startGpsAcquiringAnim();
                break;
            }
            case 3:
            case 4:
            case 5: {
                mGps.setBackgroundResource(R.drawable.cam_acquired_gps_icn);
                break;
            }
            default:
                break;
        }
        mGps.invalidate();
    }

    /**
     * onSettingsChanged.
     *
     * @param key
     *            Key
     * @param value
     *            Value
     * @param byUser
     *            ByUser
     */
    @Override
    public void onSettingsChanged(final Object key, final String value, final boolean byUser) {
        // Keys are compared by reference, and value must be non-null since equals is called on it.
        if (key == CameraConfigManager.CameraSettings.TOUCH_CAPTURE
                || key == CameraConfigManager.VideoSettings.TOUCH_CAPTURE) {
            if (value.equals("VIEW_FINDER")) {
                onTouchCaptureSettingsChanged(key, true);
            } else {
                onTouchCaptureSettingsChanged(key, false);
            }
        }
    }

    private void onTouchCaptureSettingsChanged(final Object key, final boolean visible) {

        if (visible) {
            // The icon resource is chosen for the key that changed, so the photo and video keys
            // each get their own lookup.
            int resId = SettingsResources.getVfResourceId(key, "VIEW_FINDER");
            mTouchCapture.setBackgroundResource(resId);
            mTouchCapture.setVisibility(View.VISIBLE);
        } else {
            mTouchCapture.setVisibility(View.GONE);
        }

        mTouchCapture.invalidate();
    }

    @Override
    public void onCaptureStatusUpdate(long remain) {
        boolean bRemainStatus;
        // Example: remain 12 shows 12, while remain 51 hides the counter; keeping the shown value
        // at or under 50 also keeps it within setNumber's limit of 99.
        if (remain <= 50) {
            bRemainStatus = true;
        } else {
            bRemainStatus = false;
        }
        if (bRemainStatus) {
            mRemainText.setVisibility(View.VISIBLE);
            mRemainText.setNumber((int) remain);
        } else {
            mRemainText.setVisibility(View.GONE);
        }
        updateLayout();
    }

    public void onTouchGuideAnimationStart() {
    }

    public void onTouchGuideAnimationEnd() {
    }

    /**
     * set visible or not.
     *
     * @param visible
     *            true: visible.
     */
    public void setVisible(final boolean visible) {
        mIsVisible = visible;
        updateLayout();
    }

    public void setOneShotMode(boolean oneShot) {

    }

    /**
     * INVISIBLE, not GONE, keeps the layout's space reserved while it is hidden.
     */
    protected void updateLayout() {
        if (mIsVisible) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.INVISIBLE);
        }
        requestLayout();
        invalidate();
    }
}
