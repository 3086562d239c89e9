package com.sonyericsson.android.camera3d.viewer.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sonyericsson.android.camera3d.R;

/**
 * View holding the operation icons and the guidance message of the review.
 */
public class ReviewIconView extends Output3dView {

    /** Tag for the ReviewIconView class. */
    private static final String TAG = "ReviewIconView";

    /**
     * Listener for ReviewIconActionListener.
     */
    public interface ReviewIconActionListener {
        /**
         * Called when share button is clicked.
         */
        void onShare(ReviewIconView v);

        /**
         * Called when Delete button is clicked.
         */
        void onDelete(ReviewIconView v);

        /**
         * Called when Play button is clicked.
         */
        void onPlay(ReviewIconView v);
    }

    private static final int MSG_SHOW_ICONS = 2;
    private static final int MSG_START_ICONS_FADING = 3;
    private static final int MSG_SHOW_GUIDE = 4;
    private static final int MSG_START_GUIDE_FADING = 5;

    /**
     * The handler drives the fade cycle. MSG_SHOW_* starts a 200 ms fade-in, and the end of that
     * fade-in posts MSG_START_*_FADING after 5000 ms. The end of the 1000 ms fade-out then makes
     * the view INVISIBLE.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_ICONS:
                    mIconsFading.startAnimation(mFadeInAnimationForIcons);
                    // The view becomes VISIBLE in the same step, so getIconsVisibility() already
                    // reports true while the icons fade in.
                    mIconsFading.setVisibility(View.VISIBLE);
                    ReviewIconView.this.postInvalidate();
                    break;

                case MSG_START_ICONS_FADING:
                    // Visibility stays VISIBLE until the fade-out ends. A showIcons call during
                    // the fade-out therefore clears the fade-out first.
                    mIconsFading.startAnimation(mFadeOutAnimationForIcons);
                    ReviewIconView.this.postInvalidate();
                    break;

                case MSG_SHOW_GUIDE:
                    mGuideFading.startAnimation(mFadeInAnimationForGuide);
                    mGuideFading.setVisibility(View.VISIBLE);
                    ReviewIconView.this.postInvalidate();
                    break;

                case MSG_START_GUIDE_FADING:
                    mGuideFading.startAnimation(mFadeOutAnimationForGuide);
                    ReviewIconView.this.postInvalidate();
                    break;

                default:
                    break;
            }
        }
    };

    private View mGuideFading;
    private View mIconsFading;

    private View mProgress;
    private View mGuide;
    private View mGuideIcon;
    private TextView mGuideMessage;

    private ImageButton mShareIcon;
    private ImageButton mDeleteIcon;
    private ImageButton mPlayIcon;

    private ReviewIconActionListener mActionListener;

    private AlphaAnimation mFadeInAnimationForIcons;
    private AlphaAnimation mFadeOutAnimationForIcons;
    private AlphaAnimation mFadeInAnimationForGuide;
    private AlphaAnimation mFadeOutAnimationForGuide;

    /**
     * Constructor.
     * @param context The Context the view is running in.
     */
    public ReviewIconView(Context context) {
        super(context);
    }

    /**
     * Constructor.
     * @param context The Context the view is running in.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public ReviewIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor.
     * @param context The Context the view is running in.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyle An attribute in the current theme that contains a reference to a style
     * resource that supplies default values for the view. Can be 0 to not look for defaults.
     */
    public ReviewIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Child views and animations exist only after inflation, and every other method here relies on
     * this having run.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mGuideFading = findViewById(R.id.guide_fading);
        mIconsFading = findViewById(R.id.icons_fading);
        mProgress = findViewById(R.id.progress);
        mGuide = findViewById(R.id.guide);
        mGuideIcon = findViewById(R.id.guide_icon);
        mGuideMessage = (TextView) findViewById(R.id.guide_text);
        mPlayIcon = (ImageButton) findViewById(R.id.play);
        mShareIcon = (ImageButton) findViewById(R.id.share);
        mDeleteIcon = (ImageButton) findViewById(R.id.delete);
        setupAnimation();
    }

    /**
     * Set action listener.
     */
    public void setActionListener(ReviewIconActionListener listener) {
        // Must be called after inflation. The click handlers read mActionListener without a null
        // check, so it must stay non-null while the buttons can be clicked.
        mActionListener = listener;
        mShareIcon.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                mActionListener.onShare(ReviewIconView.this);
            }
        });
        mDeleteIcon.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                mActionListener.onDelete(ReviewIconView.this);
            }
        });
        mPlayIcon.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                mActionListener.onPlay(ReviewIconView.this);
            }
        });
    }

    /**
     * Enable or disable share/delete buttons.
     */
    public void setFunctionIconEnable(boolean enabled) {
        // INVISIBLE rather than GONE keeps the buttons' space in the layout.
        mShareIcon.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        mDeleteIcon.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Enable or disable play button.
     */
    public void setPlayIconEnable(boolean enabled) {
        mPlayIcon.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Enable or disable message.
     */
    public void setMessageEnable(boolean enabled) {
        mGuide.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Change message to the specified string.
     */
    public void setMessage(int resId) {
        mGuideMessage.setText(resId);
    }

    /**
     * Enable or disable progress indicator.
     */
    public void setProgressEnable(boolean enabled) {
        // The progress indicator and the guide icon swap places, so exactly one of the two is
        // visible.
        if (enabled) {
            mProgress.setVisibility(View.VISIBLE);
            mGuideIcon.setVisibility(View.INVISIBLE);
        } else {
            mProgress.setVisibility(View.INVISIBLE);
            mGuideIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets whether the share/delete buttons are focusable and requests
     * focus for the share button.
     */
    public void setIconFocusable(boolean focusable) {
        mShareIcon.setFocusable(focusable);
        mDeleteIcon.setFocusable(focusable);
        // Focus is requested on the share button even when focusable is false. A view that is not
        // focusable does not take the focus.
        View view = findViewById(R.id.share);
        if (view != null) {
            view.requestFocus();
        }
    }

    /**
     * Show Operation Icons (Share/Delete/Play).
     * @param withAnimation Fade-in/out effect is required.
     */
    public void showIcons(boolean withAnimation) {
        if (mIconsFading.getAnimation() == mFadeOutAnimationForIcons) {
            mIconsFading.clearAnimation();
        }
        // Removing both pending messages first keeps at most one icon step queued.
        mHandler.removeMessages(MSG_SHOW_ICONS);
        mHandler.removeMessages(MSG_START_ICONS_FADING);
        if (withAnimation) {
            // If the icons are already shown, there is no second fade-in. Only the 5000 ms
            // countdown to the fade-out is restarted.
            if (mIconsFading.getVisibility() != View.VISIBLE) {
                mHandler.sendEmptyMessage(MSG_SHOW_ICONS);
            } else {
                mHandler.sendEmptyMessageDelayed(MSG_START_ICONS_FADING, 5000);
            }
        } else {
            // Without animation the icons show at once. No fade-out is scheduled, so they stay
            // until hide() or a later animated call.
            mIconsFading.clearAnimation();
            mIconsFading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Return true if the icon buttons are shown.
     */
    public boolean getIconsVisibility() {
        return mIconsFading.getVisibility() == View.VISIBLE;
    }

    /**
     * Return true if moving guidance message is shown.
     */
    public boolean getMessageVisibility() {
        return mGuideFading.getVisibility() == View.VISIBLE;
    }

    /**
     * Show Guidance Message(prev/next).
     * @param withAnimation Fade-in/out effect is required.
     */
    public void showMessage(boolean withAnimation) {
        mHandler.removeMessages(MSG_SHOW_GUIDE);
        mHandler.removeMessages(MSG_START_GUIDE_FADING);
        // Any running guide animation is cleared before the visibility check, unlike in showIcons.
        mGuideFading.clearAnimation();
        if (withAnimation) {
            if (mGuideFading.getVisibility() != View.VISIBLE) {
                mHandler.sendEmptyMessage(MSG_SHOW_GUIDE);
            } else {
                mHandler.sendEmptyMessageDelayed(MSG_START_GUIDE_FADING, 5000);
            }
        } else {
            mGuideFading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reset the timing for fading.
     */
    public void resetFading() {
        // Only timers that are already pending are restarted. While a fade-in is still running, or
        // once a fade-out has begun, nothing changes.
        if (mHandler.hasMessages(MSG_START_ICONS_FADING)) {
            mHandler.removeMessages(MSG_START_ICONS_FADING);
            mHandler.sendEmptyMessageDelayed(MSG_START_ICONS_FADING, 5000);
        }
        if (mHandler.hasMessages(MSG_START_GUIDE_FADING)) {
            mHandler.removeMessages(MSG_START_GUIDE_FADING);
            mHandler.sendEmptyMessageDelayed(MSG_START_GUIDE_FADING, 5000);
        }
    }

    /**
     * Hide all elements.
     */
    public void hide() {
        // Pending messages are removed before hiding, so a queued show or fade cannot bring the
        // views back or animate them afterwards.
        mHandler.removeMessages(MSG_SHOW_ICONS);
        mHandler.removeMessages(MSG_START_ICONS_FADING);
        mIconsFading.clearAnimation();
        mIconsFading.setVisibility(View.INVISIBLE);
        mHandler.removeMessages(MSG_SHOW_GUIDE);
        mHandler.removeMessages(MSG_START_GUIDE_FADING);
        mGuideFading.clearAnimation();
        mGuideFading.setVisibility(View.INVISIBLE);
    }

    private void setupAnimation() {
        // Fade-ins stop at alpha 0.8, and setFillAfter keeps them there until the fade-out starts.
        // The fade-outs need no fill because their end hides the view.
        mFadeInAnimationForIcons = new AlphaAnimation(0.0f, 0.8f);
        mFadeInAnimationForIcons.setDuration(200);
        mFadeInAnimationForIcons.setFillAfter(true);
        mFadeInAnimationForIcons.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                // The 5000 ms display period starts only after the fade-in has finished. The icons
                // therefore begin to fade about 5.2 s after the show message is handled.
                mHandler.sendEmptyMessageDelayed(MSG_START_ICONS_FADING, 5000);
            }
        });

        mFadeOutAnimationForIcons = new AlphaAnimation(0.8f, 0.0f);
        mFadeOutAnimationForIcons.setDuration(1000);
        mFadeOutAnimationForIcons.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                // The view is hidden once fully faded. From here on getIconsVisibility() reports
                // false.
                mIconsFading.setVisibility(View.INVISIBLE);
            }
        });

        mFadeInAnimationForGuide = new AlphaAnimation(0.0f, 0.8f);
        mFadeInAnimationForGuide.setDuration(200);
        mFadeInAnimationForGuide.setFillAfter(true);
        mFadeInAnimationForGuide.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                mHandler.sendEmptyMessageDelayed(MSG_START_GUIDE_FADING, 5000);
            }
        });

        mFadeOutAnimationForGuide = new AlphaAnimation(0.8f, 0.0f);
        mFadeOutAnimationForGuide.setDuration(1000);
        mFadeOutAnimationForGuide.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                mGuideFading.setVisibility(View.INVISIBLE);
            }
        });
    }
}
