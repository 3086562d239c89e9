/*
 * A button face laid out as a RelativeLayout that shows a background image and a centered icon for
 * the assigned capturing mode, and hides both when no mode is set. Every change of mode, enabled
 * state, orientation, background or touch goes through updateLayout, which refreshes visibility
 * and invalidates the view. Orientation 1 draws the children rotated by -90 degrees around the
 * center.
 */
package com.sonyericsson.android.camera.capturingmodeselector;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sonyericsson.android.camera3d.R;

public class CapturingModeSelectorButtonView extends RelativeLayout {

    protected int mIconWidth = LayoutParams.WRAP_CONTENT;
    protected int mIconHeight = LayoutParams.WRAP_CONTENT;

    private ImageView mBackgroundView;
    private ImageView mIconView;
    private static final float ROTATE_DEGREE = -90;
    private int mSensorOrientation = 0;
    private CapturingModeAttributes mModeAttr;

    public CapturingModeSelectorButtonView(final Context context) {
        super(context);

        init();
    }

    public CapturingModeSelectorButtonView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    /**
     * Order matters. initValue must set the icon size before setupIcon builds its layout params,
     * and the background is added first so the icon draws on top of it.
     */
    protected void init() {
        initValue();
        initthis();
        initBackground();
        initIcon();
    }

    protected void initValue() {
        mIconWidth = getContext().getResources().getDimensionPixelSize(R.dimen.capturing_mode_selector_button_icon_width);
        mIconHeight = getContext().getResources().getDimensionPixelSize(R.dimen.capturing_mode_selector_button_icon_height);
    }

    protected void initthis() {
        setVisibility(View.VISIBLE);
        setClickable(false);
        setFocusable(false);
        setFocusableInTouchMode(false);
    }

    protected void initBackground() {
        setupBackground();
        // This calls updateLayout while mIconView is still null, so only the background is
        // updated; it becomes invisible because no mode is set yet.
        setBackgroundImageDrawable(R.drawable.capturing_mode_selector_button_item_backgroundimage);
    }

    protected void setupBackground() {
        mBackgroundView = new ImageView(getContext());
        mBackgroundView.setClickable(false);
        mBackgroundView.setFocusable(false);
        mBackgroundView.setFocusableInTouchMode(false);

        final LayoutParams params
                = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        mBackgroundView.setLayoutParams(params);

        addView(mBackgroundView);
    }

    public void setBackgroundImageDrawable(final Drawable drawable) {
        if (mBackgroundView != null) {
            mBackgroundView.setImageDrawable(drawable);
        }
        updateLayout();
    }

    public void setBackgroundImageDrawable(final int id) {
        final Drawable drawable = getContext().getResources().getDrawable(id);
        setBackgroundImageDrawable(drawable);
    }

    protected void updateBackground() {
        int visible = View.VISIBLE;
        if (mModeAttr == null) {
            visible = View.INVISIBLE;
        }
        if (mBackgroundView != null) {
            mBackgroundView.setVisibility(visible);
        }
    }

    protected void initIcon() {
        setupIcon();
    }

    protected void setupIcon() {
        mIconView = new ImageView(getContext());
        mIconView.setClickable(false);
        mIconView.setFocusable(false);
        mIconView.setFocusableInTouchMode(false);

        final LayoutParams params
                = new RelativeLayout.LayoutParams(mIconWidth, mIconHeight);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mIconView.setLayoutParams(params);

        addView(mIconView);
    }

    protected ImageView getIconView() {
        return mIconView;
    }

    protected void updateIcon() {
        if (mIconView != null) {
            if (mModeAttr == null) {
                mIconView.setVisibility(View.INVISIBLE);
            } else {
                final int icon = getIconBitmapId();
                // -1 means the mode has no icon, so the view is hidden instead of loading a
                // resource.
                if (icon == -1) {
                    mIconView.setVisibility(View.INVISIBLE);
                } else {
                    mIconView.setImageResource(icon);
                    mIconView.setVisibility(VISIBLE);
                }
            }
        }
    }

    protected int getIconBitmapId() {
        int result = -1;
        if (mModeAttr != null) {
            result = mModeAttr.getIconId();
        }

        return result;
    }

    public void setModeAttributes(final CapturingModeAttributes modeAttr) {
        mModeAttr = modeAttr;
        updateLayout();
    }

    public CapturingModeAttributes getModeAttributes() {
        return mModeAttr;
    }

    public void clearMode() {
        setModeAttributes(null);
    }

    public void updateLayout() {
        updateBackground();
        updateIcon();
        invalidate();
    }
    
    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        if (mBackgroundView != null) {
            mBackgroundView.setEnabled(enabled);
        }
        updateLayout();
    }
    
    public void setSensorOrientation(final int orientation) {
        mSensorOrientation = orientation;
        updateLayout();
    }

    @Override
    protected void dispatchDraw(final Canvas canvas) {
        // Orientation value 1 draws the content rotated around the view center
        if (mSensorOrientation == 1) {
            // The pivot is the view center; a 200x100 view rotates about (100, 50).
            final float width = this.getWidth() / 2f;
            final float height = this.getHeight() / 2f;
            canvas.rotate(ROTATE_DEGREE, width, height);
        }
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // The result from super is replaced with true for down, up and cancel, and for moves that
        // leave the bounds, so the gesture keeps reaching this view.
        boolean result = super.onTouchEvent(event);
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            setPressed(true);
            result = true;
            break;
        // Pressed state is not cleared here, only on cancel or on a move outside the bounds.
        case MotionEvent.ACTION_UP:
            result = true;
            break;
        case MotionEvent.ACTION_MOVE:
            // Raw pointer coordinates are tested against this view's global visible rect; leaving
            // it drops the pressed state.
            if (!contains((int) event.getRawX(), (int) event.getRawY())) {
                setPressed(false);
                result = true;
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            setPressed(false);
            result = true;
            break;
        default:
            break;
        }
        // Runs after every touch event so the pressed look is redrawn.
        updateLayout();
        return result;
    }

    private boolean contains(final int x, final int y) {
        // A new Rect is allocated on each call, that is, on every move event.
        final Rect rect = new Rect();
        this.getGlobalVisibleRect(rect);
        return rect.contains(x, y);
    }

}
