/*
 * A full-screen overlay that shows a column of setting-value buttons and reports the chosen value
 * to a DialogListener. The buttons are collected once when the layout is inflated. Callers then
 * fill them by calling setButton once per value and finish with commit, which shows the filled
 * buttons, hides the rest and resets the shared fill index mIndex. open and setOrientation resize
 * the dummy viewfinder and the background panel for the current orientation. A release on a button
 * sends that button's tag to the listener, and a release on the viewfinder outside the panel sends
 * null.
 */
package com.sonyericsson.android.camera3d.view.settings;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonyericsson.android.camera3d.CameraActivity;
import com.sonyericsson.android.camera3d.R;
import com.sonyericsson.android.camera3d.view.settings.SettingsController.DialogListener;
import com.sonyericsson.android.camera3d.view.settings.SettingsController.SettingsDialogInterface;

import java.util.ArrayList;

/**
 * Settings Dialog in CameraMode
 *
 */
public class SettingsDialog extends RelativeLayout implements SettingsDialogInterface {

    public static final String TAG = "SettingsDialog";

    /**
     * commit turns mScrollOn on only when more than 7 values were filled; exactly 7 leaves it off.
     */
    public static final int MAX_NUMBER_OF_BUTTONS = 7;

    protected LinearLayout mValuesLandscape;
    /**
     * Filled in onFinishInflate in on-screen order, so a position in this list is the slot that
     * the n-th setButton call fills.
     */
    protected ArrayList<SettingsButton> mButtonListLandscape = new ArrayList<SettingsButton>();

    protected TextView mTitle;

    /**
     * Written only by commit, from the number of buttons filled in that round.
     */
    protected boolean mScrollOn = false;

    protected DialogListener mListener;
    /**
     * Next slot to fill. setButton advances it only when the slot holds a button, and commit
     * returns it and resets it to 0.
     */
    protected int mIndex;

    /**
     * Shared by every button; each button's ACTION_UP is routed through it to mListener.
     */
    private VisualFeedbackListener mButtonListener = new ButtonListener();
    private OnTouchListener mViewFinderListener = new ViewFinderListener();

    protected int mOrientation = Configuration.ORIENTATION_LANDSCAPE;

    public SettingsDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // setup views
        mTitle = (TextView)findViewById(R.id.title);
        mValuesLandscape = (LinearLayout)findViewById(R.id.values_landscape);

        // Walks two levels: every child of values_landscape is cast to RelativeLayout, and each of
        // its children is cast to SettingsButton. Any other view type throws a ClassCastException.
        int index = 0;
        for (int i = 0; i < mValuesLandscape.getChildCount(); i++) {
            RelativeLayout rl = (RelativeLayout)mValuesLandscape.getChildAt(i);
            for (int j = 0; j < rl.getChildCount(); j++) {
                SettingsButton button = (SettingsButton)rl.getChildAt(j);
                if (button != null) {
                    // Every collected button gets the same text margin and width, taken from
                    // dialog-specific dimension resources.
                    button.setTextMargin(getResources().getDimensionPixelSize(R.dimen.settings_button_dialog_text_margin));
                    button.setTextWidth(getResources().getDimensionPixelSize(R.dimen.settings_button_dialog_text_width));
                    mButtonListLandscape.add(index, button);
                    index++;
                }
            }

        }

        // Runs only after the list is complete, so the listeners set up here see every button;
        // subclasses override it to install their own listeners.
        setup();
    }

    /**
     * Called from onFinishInflate
     */
    protected void setup() {
        findViewById(R.id.dummy_viewfinder).setOnTouchListener(mViewFinderListener);

        // Gives the feedback listener the full button list.
        mButtonListener.setList(mButtonListLandscape, null);
    }

    @Override
    public void release() {
        // The listener is cleared first, so any touch that arrives during teardown reports
        // nothing.
        setDialogListener(null);
        findViewById(R.id.dummy_viewfinder).setOnTouchListener(null);

        SettingsController.clearButtonList(mButtonListLandscape);
    }

    @Override
    public void setDialogListener(DialogListener listener) {
        mListener = listener;
    }

    @Override
    public boolean open(boolean isQuick) {
        // isQuick is ignored. The layout is updated before the dialog is made visible, so it never
        // appears with a width meant for the other orientation, and the method always returns
        // true.
        updateLayout();
        setVisibility(View.VISIBLE);

        return true;
    }

    @Override
    public void close() {
        // INVISIBLE hides the dialog but keeps its space in the layout; open makes it visible
        // again.
        setVisibility(View.INVISIBLE);
    }

    /**
     * Start closing Animation.
     * @param animation Animation
     */
    @Override
    public void startCloseAnimation(Animation animation) {
        startAnimation(animation);
    }

    @Override
    public void cancelAnimation() {
        // Detaches any animation set on this view; an animation started by startCloseAnimation
        // would otherwise stay attached.
        setAnimation(null);
    }

    @Override
    public void setOrientation(int orientation) {
        // The new orientation is stored before the relayout, because updateLayout reads
        // mOrientation.
        mOrientation = orientation;

        updateLayout();
    }

    /**
     * Update Layout of ViewFinder underneath the dialog (need to detect touch)
     * @param vfRootView RelativeLayout View finder root
     * @param orientation int orientation
     * @param res {@link Resources}
     * @param context {@link Context}
     */
    public static void updateViewFinderLayout(RelativeLayout vfRootView,
            int orientation, Resources res, Context context) {
        // The cast assumes the viewfinder's parent is a RelativeLayout. The width is the display
        // width minus settings_category_quick_width, pinned to the top right; for example, a 1280
        // px display and a 300 px dimension give 980 px.
        RelativeLayout.LayoutParams rp
        = (RelativeLayout.LayoutParams)vfRootView.getLayoutParams();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        Point outSize = new Point();
        disp.getSize(outSize);

        rp.width = outSize.x - res.getDimensionPixelSize(R.dimen.settings_category_quick_width);
        rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        vfRootView.setLayoutParams(rp);
    }

    protected void updateLayout() {
        updateViewFinderLayout((RelativeLayout)findViewById(R.id.dummy_viewfinder),
                mOrientation, getResources(), getContext());

        RelativeLayout background = (RelativeLayout)findViewById(R.id.background);
        RelativeLayout.LayoutParams bp
        = (RelativeLayout.LayoutParams)background.getLayoutParams();
        // Only ORIENTATION_LANDSCAPE shows the value list. Any other value uses the portrait width
        // and removes the list with GONE, so it takes no space.
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            bp.width = getResources().getDimensionPixelSize(R.dimen.settings_dialog_width);
            mValuesLandscape.setVisibility(View.VISIBLE);
        } else {
            bp.width = getResources().getDimensionPixelSize(R.dimen.settings_dialog_width_portrait);
            mValuesLandscape.setVisibility(View.GONE);
        }

        background.setLayoutParams(bp);

        // requestLayout applies the changed layout params, and invalidate redraws the dialog.
        requestLayout();
        invalidate();
    }

    @Override
    public int commit() {
        // Buttons at positions below mIndex are shown and all others are set to GONE. For example,
        // 5 setButton calls show slots 0 to 4, return 5 and leave scrolling off, while 8 calls
        // would turn mScrollOn on.
        int returnIndex = mIndex;
        int max = mButtonListLandscape.size();
        for (int i = 0; i < max; i++) {
            SettingsButton sb = mButtonListLandscape.get(i);
            if (sb != null) {
                if (i < mIndex) {
                    sb.setVisibility(View.VISIBLE);
                } else {
                    sb.setVisibility(View.GONE);
                }
            }
        }

        if (mIndex > MAX_NUMBER_OF_BUTTONS) {
            mScrollOn = true;
        } else {
            mScrollOn = false;
        }

        // Reset so the next round of setButton calls starts again at slot 0.
        mIndex = 0;

        return returnIndex;
    }

    @Override
    public void setButton(Object value, int iconId, int textId, boolean isSelected) {
        // Throws IndexOutOfBoundsException if more values are set than buttons were inflated.
        SettingsButton sb = mButtonListLandscape.get(mIndex);
        if (setButton(sb, value, iconId, textId, isSelected)) {
            mIndex++;
        }
    }

    protected boolean setButton(SettingsButton sb,
            Object value, int iconId, int textId, boolean isSelected) {
        // The value is stored as the view tag, and ButtonListener sends that tag back on
        // ACTION_UP. A null button fills nothing, so mIndex stays where it was.
        if (sb != null) {
            sb.setTag(value);
            sb.setIconResource(iconId);
            sb.setText(textId);
            sb.setListener(mButtonListener);
            // The selection state follows isSelected, and both branches pass false as the third
            // argument.
            if (isSelected) {
                SettingsController.setButtonSelected(sb, true, false);
            } else {
                SettingsController.setButtonSelected(sb, false, false);
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public void setTitle(int resId, float fontSize) {
        mTitle.setText(resId);
        mTitle.setTextSize(fontSize);
    }

    private class ButtonListener extends VisualFeedbackListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // super runs the visual feedback first. Returning true consumes every event, so the
            // button keeps receiving the rest of the gesture after ACTION_DOWN.
            super.onTouch(view, event);

            switch(event.getAction()) {
            // Only the release reports a value. There is no check that the finger is still over
            // the button.
            case MotionEvent.ACTION_UP:
                if(mListener != null)
                    mListener.onValueChanged(view.getTag());
                break;
            }

            return true;
        }

    }

    private class ViewFinderListener implements OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch(event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a release or cancel outside the background panel dismisses the dialog.
                // getHitRect is in the parent's coordinates while getRawX and getRawY are screen
                // coordinates, so the test relies on the parent starting at the screen origin.
                if (!contains(SettingsDialog.this.findViewById(R.id.background),
                        (int)event.getRawX(), (int)event.getRawY())) {
                    // null, rather than a button tag, is the signal that no value was picked.
                    if(mListener != null) mListener.onValueChanged(null);
                }
                break;
            }

            return true;
        }

    }

    /**
     * View is contains or not
     * @param view Target view
     * @param x X point
     * @param y Y point
     * @return True if view is contains the coordinates
     */
    public static boolean contains(View view, int x, int y) {
        // Rect.contains includes the left and top edges but excludes the right and bottom ones.
        // For a hit rect of (0,0,100,50), the point (99,49) is inside and (100,10) is not.
        Rect hitRect = new Rect();
        view.getHitRect(hitRect);
        boolean result = hitRect.contains(x, y);

        return result;
    }

    /**
     * Assumes the context is a CameraActivity; any other context throws a ClassCastException. Ends
     * the activity with RESULT_OK.
     */
    public void finish() {
        ((CameraActivity)getContext()).finish(Activity.RESULT_OK);
    }

    @Override
    protected void onAttachedToWindow() {
        // Keeps the background's top and bottom padding but forces the left and right padding to
        // zero each time the dialog is attached.
        final RelativeLayout rl = (RelativeLayout) findViewById(R.id.background);
        super.onAttachedToWindow();
        int top = rl.getPaddingTop();
        int bottom = rl.getPaddingBottom();
        rl.setPadding(0, top, 0, bottom);
    }
}
