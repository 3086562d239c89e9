/*
 * A column of SettingsButton children is filled and laid out for each refresh of a settings menu.
 * setup() collects every child button into mButtonList. Callers then fill buttons in order with
 * setButton or setBlankButton, each of which advances mIndex. commit() shows as many leading
 * buttons as there were setButton calls, hides the rest, spaces them vertically and resets the
 * fill state for the next round. Button touches pass through ButtonListener and then reach the
 * category listener. Touches on the category itself go straight to that listener.
 */
package com.sonyericsson.android.camera3d.view.settings;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.sonyericsson.android.camera3d.R;

import java.util.ArrayList;

public class SettingsCategory extends RelativeLayout {

    public static final String TAG = "SettingsCategory";
    /**
     * Every child SettingsButton in child order, filled by setup(). This same list is handed to
     * mButtonListener in onFinishInflate.
     */
    private ArrayList<SettingsButton> mButtonList = new ArrayList<SettingsButton>();
    /**
     * Buttons filled by setButton since the last commit; commit() clears this list after using its
     * size.
     */
    private ArrayList<SettingsButton> mSelectableButtons = new ArrayList<SettingsButton>();
    private ArrayList<SettingsButton> mBlankButtons = new ArrayList<SettingsButton>();
    private VisualFeedbackListener mButtonListener;
    private View.OnTouchListener mListener;
    /**
     * Position in mButtonList that the next setButton or setBlankButton fills. Calling these more
     * times than there are buttons makes get() throw IndexOutOfBoundsException.
     */
    private int mIndex;

    private int mOrientation = Configuration.ORIENTATION_LANDSCAPE;

    /**
     * @param context
     *            The context
     * @param attrs
     *            The attribute set
     */
    public SettingsCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Created here so that onFinishInflate can configure it.
        mButtonListener = new ButtonListener();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mButtonListener.setList(mButtonList, null);
        mButtonListener.setSquare(true);
    }

    public void release() {
        setListener(null);
        // Clears the buttons through the controller after detaching the category listener.
        SettingsController.clearButtonList(mButtonList);
    }

    /**
     * Sets the button listener on the category level
     *
     * @param listener
     *            The listener
     */
    public void setListener(View.OnTouchListener listener) {
        mListener = listener;
    }

    /**
     * Initial setup
     */
    public void setup() {
        View category = findViewById(R.id.settings_category);
        ViewGroup.LayoutParams layoutParams = category.getLayoutParams();
        int ratio = getResources().getInteger(R.integer.viewfinder_leftside_component_width_ratio);
        // Sizes the category as a fraction of screen width. For example, 1280 px with a ratio of 4
        // gives 320 px.
        layoutParams.width = getResources().getDisplayMetrics().widthPixels / ratio;
        category.setLayoutParams(layoutParams);

        for (int i = 0; i < getChildCount(); i++) {
            // The cast requires every child to be a SettingsButton. Calling setup twice appends
            // the same buttons to the list again.
            SettingsButton button = (SettingsButton) getChildAt(i);
            if (button != null) {
                button.setPadding(0, 0, 0, 0);
                mButtonList.add(button);
            }
        }
    }

    /**
     * @return Always true
     */
    public boolean isStateHalf() {
        return true;
    }

    /**
     * @param selectables
     *            Number of selectable buttons
     */
    protected void updateLayout(int selectables) {
        int buttonHeight = getResources().getDimensionPixelSize(R.dimen.settings_button_icon_size);

        int topMargin = getResources().getDimensionPixelSize(R.dimen.settings_category_margin_top);
        int bottomMargin = getResources().getDimensionPixelSize(
                R.dimen.settings_category_margin_bottom);

        int landMeasure = getResources().getDisplayMetrics().heightPixels;
        int portMeasure = getResources().getDisplayMetrics().widthPixels;
        int minMeasure = Math.min(landMeasure, portMeasure);
        // The slot height is the shorter screen side minus both margins, divided by one more than
        // the selectable count. For example, min(1080, 1920) = 1080, minus 40 + 40 gives 1000, and
        // with 3 buttons 1000 / 4 = 250.
        int maxHeight = (minMeasure - (topMargin + bottomMargin))
                / (mSelectableButtons.size() + 1);
        // With a 100 px icon, leftover is 150. Non-last buttons get 75 px above and below, and the
        // last one gets 150 px above. Many buttons can make this negative.
        int leftover = maxHeight - buttonHeight;

        for (int i = 0; i < mSelectableButtons.size(); i++) {
            SettingsButton button = mSelectableButtons.get(i);
            button.setPadding(0, 0, 0, 0);

            button.getLayoutParams().height = buttonHeight;
            if (i == mSelectableButtons.size() - 1) {
                // setMargin casts the button's layout params to RelativeLayout.LayoutParams.
                button.setMargin(0, leftover, 0, 0);
            } else {
                button.setMargin(0, leftover / 2, 0, leftover / 2);
            }
        }
        // Since this is always false, every button's text is set to GONE.
        boolean isLandscape = false;

        for (SettingsButton btn : mButtonList) {
            btn.updateLayout(isLandscape);
            // Reapplies the pressed or selected background now that the layout has changed.
            setButtonBackground(btn);
        }

        requestLayout();
        invalidate();
    }

    public void updateOrientation(int orientation) {
        mOrientation = orientation;
    }

    /**
     * Aligns the settings for the category
     */
    public void commit() {
        for (int i = 0; i < mButtonList.size(); i++) {
            // Only the count of selectable buttons decides visibility, not which indices they
            // occupied.
            if (i < mSelectableButtons.size()) {
                mButtonList.get(i).setVisibility(View.VISIBLE);
            } else {
                mButtonList.get(i).setVisibility(View.GONE);
            }
        }
        // This must run before the lists are cleared, because updateLayout reads
        // mSelectableButtons.
        updateLayout(mSelectableButtons.size());
        // Resets the fill position so that the next round starts again at the first button.
        mIndex = 0;
        mSelectableButtons.clear();
        mBlankButtons.clear();
    }

    /**
     * Fetch a specific button
     *
     * @param index
     *            The index of the button
     * @return The button, or null if the index is out of range
     */
    public SettingsButton getButton(int index) {
        if (index >= 0 && index < mButtonList.size()) {
            return mButtonList.get(index);
        }
        return null;
    }

    /**
     * Sets up a settings button to be used
     *
     * @param order
     *            The order of the button
     * @param icon
     *            The id of the icon
     * @param text
     *            The resource id of the text describing the button
     * @param listener
     *            The listener for the button
     */
    public void setButton(Object order, int icon, int text,
            View.OnTouchListener listener) {
        SettingsButton btn = mButtonList.get(mIndex);
        // get() throws before this check for an out-of-range index, so the check only catches null
        // entries.
        if (btn != null) {
            btn.setTag(order);
            btn.setIconResource(icon);
            // Every filled button shares mButtonListener, which is how button touches reach the
            // category listener.
            btn.setListener(mButtonListener);
            SettingsController.setButtonSelected(btn, false, false);
            mIndex++;
            mSelectableButtons.add(btn);
        }
    }

    /**
     * Sets up a blank button without icon or listener.
     *
     * @param order
     *            The order of the button
     * @param listener
     *            The listener for the button
     */
    public void setBlankButton(Object order, View.OnTouchListener listener) {
        SettingsButton btn = mButtonList.get(mIndex);
        if (btn != null) {
            // A null tag makes ButtonListener skip its selectable decision on ACTION_DOWN. A null
            // listener means the button forwards no touches at all.
            btn.setTag(null);
            btn.setIconResource(0);
            btn.setListener(null);
            SettingsController.setButtonSelected(btn, false, false);
            mIndex++;
            mBlankButtons.add(btn);
        }
    }

    /**
     * Hides the view to make it invisible.
     *
     * @param position
     *            The position to hide.
     */
    public void hideButton(int position) {
        // INVISIBLE keeps the button's space in the layout, and a later commit() overwrites this
        // visibility.
        mButtonList.get(position).setVisibility(View.INVISIBLE);
    }

    protected void setButtonBackground(View button) {
        Drawable backround = button.getBackground();
        // The pressed background is detected by comparing constant states with a freshly loaded
        // pressed drawable. A pressed button stays pressed, and any other button has its selected
        // state reapplied.
        if (backround != null
                && backround.getConstantState() == getResources().getDrawable(
                        R.drawable.cam_dialog_item_pressed_square_icn).getConstantState()) {
            SettingsController.setButtonPressed(button, true);
        } else {
            SettingsController.setButtonSelected(button, button.isSelected(), true);
        }
    }

    public void clearPressed() {
        VisualFeedbackListener.clearPressed(null, mButtonList, true);
    }

    public void setSelected(View selectView) {
        VisualFeedbackListener.setSelected(selectView, mButtonList, true);
    }

    public void setSelected(int selectIndex) {
        // An out-of-range index passes null as the view to select.
        View selectView = getButton(selectIndex);
        VisualFeedbackListener.setSelected(selectView, mButtonList, true);
    }


    /**
     * Marks buttons whose order lies beyond both settings arrays as not
     * selectable and forwards the touch to the category listener.
     */
    private class ButtonListener extends VisualFeedbackListener {
        @Override
        public boolean onTouch(View button, MotionEvent event) {
            // Base visual feedback runs first, before the selectable flag is updated for this
            // press.
            super.onTouch(button, event);
            int action = event.getAction();
            boolean processed = true;
            switch (action) {
            case MotionEvent.ACTION_DOWN:
                Object tag = button.getTag();
                if (tag instanceof Integer) {
                    Integer order = (Integer) tag;
                    // A button is unselectable only when its order exceeds both array sizes. For
                    // example, with sizes 10 and 12, order 13 is unselectable and order 11 is
                    // selectable. Tags that are not Integer leave the previous setting in place.
                    if (order > SettingsCustomize.NUMBER_OF_CAMERA_SETTINGS_ARRAY &&
                            order > SettingsCustomize.NUMBER_OF_VIDEO_SETTINGS_ARRAY) {
                        setSelectable(false);
                    } else {
                        setSelectable(true);
                    }
                }
                break;
            default:
                break;
            }
            // With no category listener set, the touch still counts as processed.
            if (SettingsCategory.this.mListener != null) {
                processed = SettingsCategory.this.mListener.onTouch(button, event);
            }
            return processed;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        boolean processed = true;
        if (mListener != null) {
            // Touches on the category background are forwarded with the category itself as the
            // view.
            processed = mListener.onTouch(this, event);
        }
        return processed;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        View category = (View) getParent();
        // Parent padding is zeroed once the view is attached; this requires the parent to be a
        // View.
        category.setPadding(0, 0, 0, 0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }
}
