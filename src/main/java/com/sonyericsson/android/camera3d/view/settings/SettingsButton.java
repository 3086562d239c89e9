package com.sonyericsson.android.camera3d.view.settings;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonyericsson.android.camera3d.R;

/**
 * A horizontal row of an icon and a text label built in code. Touches go to a listener and are
 * cancelled once the finger strays too far from where it went down.
 */
public class SettingsButton extends LinearLayout {

    public static final String TAG = "SettingsButton";
    private View.OnTouchListener mListener;
    private View.OnTouchListener mCategoryModificationListener;
    private LinearLayout.LayoutParams mIconLayoutParams;
    private LinearLayout.LayoutParams mTextLayoutParams;
    private ImageView mIcon;
    private TextView mText;
    private int mPadding;
    private Rect mDownPosition;
    private boolean mCanceled;

    /**
     * @param context
     *            The context
     */
    public SettingsButton(Context context) {
        super(context);
    }

    /**
     * @param context
     *            The context
     * @param attrs
     *            The attributeSet
     */
    public SettingsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // This is read before setup so that setBackgroundResource has the padding; until then it
        // is 0.
        mPadding = getResources().getDimensionPixelSize(R.dimen.settings_button_padding);
        setup();
    }

    /**
     * The initial setup of the button
     */
    public void setup() {
        super.setOrientation(LinearLayout.HORIZONTAL);
        // The null checks keep the views from being added twice if setup runs again. After
        // release, setup builds fresh ones.
        if (mIcon == null) {
            mIcon = new ImageView(getContext());
            mIconLayoutParams = new LinearLayout.LayoutParams(getResources()
                    .getDimensionPixelSize(R.dimen.settings_button_icon_size), getResources()
                    .getDimensionPixelSize(R.dimen.settings_button_icon_size));
            mIconLayoutParams.gravity = Gravity.CENTER_VERTICAL;
            mIcon.setLayoutParams(mIconLayoutParams);
            addView(mIcon);
        }

        if (mText == null) {
            int paddingRight = getResources().getDimensionPixelSize(
                    R.dimen.settings_menu_dialog_panel_item_txt_padding_right);

            mText = new TextView(getContext());
            mTextLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            mTextLayoutParams.gravity = Gravity.CENTER_VERTICAL;
            mText.setLayoutParams(mTextLayoutParams);
            mText.setTextSize(14);
            mText.setTextColor(Color.WHITE);
            mText.setPadding(0, 0, paddingRight, 0);
            addView(mText);
        }
    }

    /**
     * After this the text, icon and layout setters fail until setup runs again, because they use
     * the nulled views and params.
     */
    public void release() {
        setListener((View.OnTouchListener) null);
        mTextLayoutParams = null;
        mIconLayoutParams = null;
        mText = null;
        mIcon = null;
        removeAllViews();
    }

    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
        // Only the highlighted and pressed rect backgrounds get padding on all sides; any other
        // resource removes it.
        switch (resid) {
        case R.drawable.cam_dialog_item_highlighted_rect_icn:
        case R.drawable.cam_dialog_item_pressed_rect_icn:
            setPadding(mPadding, mPadding, mPadding, mPadding);
            break;
        default:
            setPadding(0, 0, 0, 0);
        }
        invalidate();
    }

    /**
     * Sets the listener for the category modification. It receives a copy of
     * every touch event on the button.
     *
     * @param listener
     *            A listener to know if something can be modified.
     */
    public void setCategoryModificationListener(
            View.OnTouchListener listener) {
        mCategoryModificationListener = listener;
    }

    /**
     * Sets the listener for each button.
     *
     * @param listener
     *            The listener managing what the button will be doing.
     */
    public void setListener(View.OnTouchListener listener) {
        mListener = listener;
    }

    /**
     * Sets the button text
     *
     * @param txt
     *            Resource id of the string.
     */
    public void setText(int txt) {
        // An id of 0 or less clears the text.
        if (txt > 0) {
            mText.setText(txt);
        } else {
            mText.setText(null);
        }
        mText.invalidate();
    }

    /**
     * Sets the text color
     *
     * @param color
     *            The color to change to.
     */
    public void setTextColor(int color) {
        mText.setTextColor(color);
        mText.invalidate();
    }

    /**
     * Sets the text width
     *
     * @param width
     *            The new width in pixels.
     */
    public void setTextWidth(int width) {
        mTextLayoutParams.width = width;
        mText.setLayoutParams(mTextLayoutParams);
        mText.requestLayout();
    }

    /**
     * Sets the text margin
     *
     * @param margin
     *            The new margin in pixels.
     */
    public void setTextMargin(int margin) {
        mTextLayoutParams.leftMargin = margin;
        mText.setLayoutParams(mTextLayoutParams);
        mText.requestLayout();
    }

    /**
     * Sets the margin of the whole button.
     *
     * @param left
     *            The left margin in pixels
     * @param top
     *            The top margin in pixels
     * @param right
     *            The right margin in pixels
     * @param bottom
     *            The bottom margin in pixels
     */
    public void setMargin(int left, int top, int right, int bottom) {
        // The parent must be a RelativeLayout. The margins are changed in place, with no layout
        // request here.
        RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) getLayoutParams();
        layout.setMargins(left, top, right, bottom);
    }

    /**
     * Sets the button icon
     *
     * @param icon
     *            Resource id of the drawable.
     */
    public void setIconResource(int icon) {
        // An id of 0 or less removes the icon drawable.
        if (icon > 0) {
            mIcon.setBackgroundResource(icon);
        } else {
            mIcon.setBackgroundDrawable(null);
        }
        mIcon.invalidate();
    }

    /**
     * Sets the icon visibility
     *
     * @param visibility
     *            Visibility on / off
     */
    public void setIconVisibility(int visibility) {
        mIcon.setVisibility(visibility);
        mIcon.invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // The copy is taken before the action may be rewritten to cancel below, so the category
        // listener always sees the unchanged action.
        MotionEvent categoryMotionEvent = MotionEvent.obtain(event);
        boolean contains = true;
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // A new gesture clears any earlier cancel.
            mCanceled = false;
            setDownPosition((int) event.getRawX(), (int) event.getRawY());
            break;
        case MotionEvent.ACTION_MOVE:
            /* FALLTHROUGH */
        case MotionEvent.ACTION_UP:
            /* FALLTHROUGH */
        case MotionEvent.ACTION_CANCEL:
            contains = contains((int) event.getRawX(), (int) event.getRawY());
            break;
        default:
            break;
        }
        // After one cancel is sent, the rest of the gesture is withheld from the listener until
        // the next down.
        if (!mCanceled) {
            if (mListener != null) {
                if (contains) {
                    mCanceled = false;
                    mListener.onTouch(this, event);
                } else {
                    mCanceled = true;
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    mListener.onTouch(this, event);
                }
            }
        }
        if (mCategoryModificationListener != null) {
            mCategoryModificationListener.onTouch(this, categoryMotionEvent);
        }
        // Always consumed, so the button keeps receiving the whole gesture.
        return true;
    }

    /**
     * The area is the button's size centred on the down point, not its on-screen bounds, so the
     * finger may drift half the width or height in any direction. For example, a 100 x 60 button
     * pressed at (300, 200) gives (250, 170)-(350, 230), with the right and bottom edges excluded.
     */
    protected void setDownPosition(int x, int y) {
        int width = getWidth() / 2;
        int height = getHeight() / 2;
        mDownPosition = new Rect(x - width, y - height, x + width, y + height);
    }

    /**
     * Needs setDownPosition to have run first, so a move, up or cancel before any down fails.
     */
    protected boolean contains(int x, int y) {
        boolean contains = mDownPosition.contains(x, y);
        return contains;
    }

    /**
     * Updates the layout of the button. Used to set the text visibility
     *
     * @param visibility
     *            If the layout text will be visible or not.
     */
    public void updateLayout(boolean visibility) {
        if (visibility) {
            mText.setVisibility(View.VISIBLE);
        } else {
            // GONE also drops the text's space from the layout.
            mText.setVisibility(View.GONE);
        }
        requestLayout();
        invalidate();
    }
}
