/*
 * Acts as a dialog without being a Dialog: this RelativeLayout adds itself straight to the window
 * manager as a translucent application window, and in portrait sensor mode it draws its children
 * and maps touches rotated by -90 degrees. Callers inflate it, set a title, message or custom
 * view, an icon and buttons, then call show or showWhenLocked. Those methods add the window, size
 * the panel and buttons from dimension resources, and pick joined background drawables from the
 * sections that are visible. A handler loop then reapplies the window layout every 100 ms while
 * the view is visible and its height differs from the display height. Button clicks and the back
 * key dismiss the window and notify the listeners; visibility doubles as the "is shown" flag.
 */
package com.sonyericsson.android.camera3d.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonyericsson.android.camera3d.R;

/**
 * RotatableDialog
 */
public class RotatableDialog extends RelativeLayout implements DialogInterface {
    private static final String TAG = "RotatableDialog";

    private LinearLayout mBackground = null;
    private LinearLayout mValue = null;
    private LinearLayout mTitleLayout = null;
    private LinearLayout mMessageLayout = null;
    private TextView mMessage = null;
    private TextView mTitle = null;
    private ImageView mIcon = null;
    private Button mPositiveButton = null;
    private Button mNegativeButton = null;
    /**
     * Custom content set by setView. When non-null, setButtonParam stretches the panel to a
     * display dimension and resizes only the positive button.
     */
    private View mOriginalView = null;
    /**
     * Any value other than ORIENTATION_PORTRAIT is laid out as landscape. Only
     * ORIENTATION_PORTRAIT turns on the rotated drawing and touch mapping.
     */
    private int mSensorOrientation = Configuration.ORIENTATION_LANDSCAPE;
    private boolean mIsCancelable = false;

    private DialogInterface.OnKeyListener mOnKeyListener = null;
    private DialogInterface.OnCancelListener mOnCancelListener = null;
    private DialogInterface.OnDismissListener mOnDismissListener = null;
    /**
     * Holds whether the last first key-down was consumed, either by the key listener or because it
     * was BACK. onKeyUp reads it to decide whether releasing BACK cancels the dialog.
     */
    private boolean mIsUse = false;
    private static final int CHILD_LEFT_INDEX = 0;
    private static final int CHILD_TOP_INDEX = 1;

    private static final int ROTATE_DEGREE = -90;

    /**
     * Shared by every fade-out redraw chain. It is reset to 0 when a chain reaches the limit or
     * finds the view hidden.
     */
    private int mUpdateCount = 0;
    private static final long UPDATE_LAYOUT_DELAY_TIME = 100;
    private static final int UPDATE_LAYOUT_DELAY_TIME_FOR_BUTTON_ANIM = 50;
    private static final int UPDATE_MAX_COUNT = 10;

    /**
     * Field initializers run after the super constructor, so getContext() is already usable here.
     * All widths are pixel sizes read once.
     */
    private final int mDialogWidthLandscape = getContext().getResources()
            .getDimensionPixelSize(R.dimen.rotatable_dialog_width_landscape);
    private final int mDialogWidthPortrait = getContext().getResources()
            .getDimensionPixelSize(R.dimen.rotatable_dialog_width_portrait);
    private final int mTwoButtonWidthLandscape = getContext().getResources()
            .getDimensionPixelSize(R.dimen.rotatable_dialog_button_width_2_landscape);
    private final int mOneButtonWidthLandscape = getContext().getResources()
            .getDimensionPixelSize(R.dimen.rotatable_dialog_button_width_1_landscape);
    private final int mOneFullButtonWidthLandscape = getContext().getResources()
            .getDimensionPixelSize(R.dimen.rotatable_dialog_full_button_width_1_landscape);
    private final int mTwoButtonWidthPortrait = getContext().getResources()
            .getDimensionPixelSize(R.dimen.rotatable_dialog_button_width_2_portrait);
    private final int mOneButtonWidthPortrait = getContext().getResources()
            .getDimensionPixelSize(R.dimen.rotatable_dialog_button_width_1_portrait);
    private final int mOneFullButtonWidthPortrait = getContext().getResources()
            .getDimensionPixelSize(R.dimen.rotatable_dialog_full_button_width_1_portrait);

    private final WindowManager mWindowManager =
            (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    private final WindowManager.LayoutParams mWindowParams =
            new WindowManager.LayoutParams();
    /**
     * Captured once at construction and never refreshed. They serve as the full-panel widths and
     * as the target height of the layout polling loop.
     */
    private final int mDisplayWidth;
    private final int mDisplayHeight;

    /**
     * Constructor
     *
     * @param context  context
     * @param attrs    attrs
     */
    public RotatableDialog(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Requires the context to be an Activity; any other Context throws ClassCastException
        // here. The activity window's attributes are copied, then type and format are overridden.
        mWindowParams.copyFrom(((Activity) getContext()).getWindow().getAttributes());
        mWindowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        mWindowParams.format = PixelFormat.TRANSLUCENT;

        Display disp = mWindowManager.getDefaultDisplay();
        mDisplayWidth = disp.getWidth();
        mDisplayHeight = disp.getHeight();
    }

    /**
     * onFinishInflate
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Views missing from the inflated layout stay null. Only the two buttons are null-checked
        // later (in setButtonParam); the other setters dereference these fields directly.
        mBackground = (LinearLayout) findViewById(R.id.background);
        mMessage = (TextView) findViewById(R.id.message);
        mMessageLayout = (LinearLayout) findViewById(R.id.message_layout);

        mPositiveButton = (Button) findViewById(R.id.positive_button);
        mNegativeButton = (Button) findViewById(R.id.negative_button);

        mValue = (LinearLayout) findViewById(R.id.values);
        mTitle = (TextView) findViewById(R.id.title);
        mTitleLayout = (LinearLayout) findViewById(R.id.title_layout);

        mIcon = (ImageView) findViewById(R.id.icon);
    }

    /**
     * show
     */
    public void show() {
        // Uses the attributes copied from the activity. The view must not already have a parent,
        // since the window manager becomes its parent.
        mWindowManager.addView(this, mWindowParams);

        // Widths and backgrounds are computed before the view is made visible and focused.
        updateLayout();

        setVisibility(VISIBLE);
        invalidate();
        requestFocus();

        // Starts the polling loop that keeps calling updateViewLayout until the window height
        // matches mDisplayHeight.
        delayUpdateLayout();
    }

    /**
     * showWhenLocked
     */
    public void showWhenLocked() {
        // Builds fresh parameters instead of copying the activity's. FLAG_SHOW_WHEN_LOCKED lets
        // the window appear above the lock screen, and the orientation is forced to landscape.
        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();

        windowParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        windowParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        windowParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
        windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        windowParams.format = PixelFormat.TRANSLUCENT;

        mWindowManager.addView(this, windowParams);

        updateLayout();

        setVisibility(VISIBLE);
        invalidate();
        requestFocus();

        delayUpdateLayout();
    }

    /**
     * Each run creates a Handler on the calling thread, so this must be called from a thread with
     * a Looper. The runnable re-posts itself every 100 ms while visible and the height is not the
     * display height. Example: on a display 480 pixels high, a window still 400 high keeps the
     * loop going; once it reaches 480, or dismiss hides it, the loop ends.
     */
    private void delayUpdateLayout() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (getVisibility() == VISIBLE && getHeight() != mDisplayHeight) {
                    updateViewLayout();
                    delayUpdateLayout();
                }
            }
        }, UPDATE_LAYOUT_DELAY_TIME);
    }

    /**
     * Repeatedly invalidates while the button background fades out.
     *
     */
    private void delayUpdateLayoutForButtonBgFadeOut() {
        // Redraws every 50 ms so the button's pressed background can be seen fading. The view's
        // rotated drawing depends on explicit invalidation.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (getVisibility() != View.VISIBLE) {
                    mUpdateCount = 0;
                    return;
                }
                // Starting from 0, this invalidates at counts 0 through 9, which is 10 redraws
                // over about 500 ms, then resets the count.
                if (mUpdateCount < UPDATE_MAX_COUNT) {
                    invalidate();
                    delayUpdateLayoutForButtonBgFadeOut();
                    mUpdateCount++;
                } else {
                    mUpdateCount = 0;
                }
            }
        }, UPDATE_LAYOUT_DELAY_TIME_FOR_BUTTON_ANIM);
    }

    private void updateViewLayout() {
        // dismiss sets INVISIBLE before removeView. This check therefore keeps a queued polling
        // callback from updating a window that was already removed.
        if ((mWindowManager != null)  && (mWindowParams != null) && (getVisibility() == VISIBLE)) {
            mWindowManager.updateViewLayout(this, mWindowParams);
        }
    }

    /**
     * dismiss
     */
    public void dismiss() {
        // A second dismiss, or one before show, does nothing. The dismiss listener fires at most
        // once per show.
        if (getVisibility() == VISIBLE) {
            // Hidden before removal so that pending delayed runnables see a non-VISIBLE view and
            // stop.
            setVisibility(INVISIBLE);
            mWindowManager.removeView(this);

            if (mOnDismissListener != null) {
                mOnDismissListener.onDismiss(this);
            }
        }
    }

    /**
     * cancel
     */
    public void cancel() {
        // Does nothing unless setCancelable(true) was called. The cancel listener runs first, then
        // dismiss fires the dismiss listener.
        if (mIsCancelable) {
            if (mOnCancelListener != null) {
                mOnCancelListener.onCancel(this);
            }
            dismiss();
        }
    }

    /**
     * setOnKeyListener
     *
     * @param listener listener
     */
    public void setOnKeyListener(DialogInterface.OnKeyListener listener) {
        mOnKeyListener = listener;
    }

    /**
     * setOnCancelListener
     *
     * @param listener listener
     */
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        mOnCancelListener = listener;
    }

    /**
     * setOnDismissListener
     *
     * @param listener listener
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    /**
     * onKeyDown
     *
     * @param keyCode keyCode
     * @param event   event
     * @return mIsUse
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first down event of a press is evaluated. Auto-repeat events return the value
        // stored by that first event.
        if (event.getRepeatCount() == 0) {
            mIsUse = false;

            if (mOnKeyListener != null) {
                // The listener gets the first chance. If it returns false, BACK is still consumed
                // below, so a BACK press always arms onKeyUp.
                mIsUse = mOnKeyListener.onKey(this, keyCode, event);
            }

            if (mIsUse == false) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        mIsUse = true;
                        break;
                    default:
                        break;
                }
            }
        }

        return mIsUse;
    }

    /**
     * onKeyUp
     * @param keyCode keyCode
     * @param event   event
     * @return boolean
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // BACK cancels and dismisses only if its down event was consumed. Unlike cancel(),
                // this path does not check mIsCancelable. Example: the listener returns false for
                // BACK, onKeyDown sets mIsUse to true, and onKeyUp then calls onCancel and
                // dismiss.
                if (mIsUse) {
                    ret = true;
                    if (mOnCancelListener != null) {
                        mOnCancelListener.onCancel(this);
                    }
                    dismiss();
                }
                break;
            default:
                // Other keys report the same consumed state as the last key-down.
                ret = mIsUse;
                break;
        }
        return ret;
    }

    /**
     * Called by show, showWhenLocked and setSensorOrientation. It recomputes the widths and
     * backgrounds, then requests a new layout and redraw.
     */
    protected void updateLayout() {
        setButtonParam();
        setBackground();

        requestLayout();
        invalidate();
    }

    /**
     * Only buttons that are currently VISIBLE get resized; hidden ones keep their earlier widths.
     */
    private void setButtonParam() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mBackground.getLayoutParams();
        LinearLayout.LayoutParams positiveButtomParam = null;
        LinearLayout.LayoutParams negativeButtomParam = null;

        if (mPositiveButton != null && mPositiveButton.getVisibility() == VISIBLE) {
            positiveButtomParam = (LinearLayout.LayoutParams) mPositiveButton.getLayoutParams();
        }

        if (mNegativeButton != null && mNegativeButton.getVisibility() == VISIBLE) {
            negativeButtomParam = (LinearLayout.LayoutParams) mNegativeButton.getLayoutParams();
        }

        // Without a custom view, the panel width follows the orientation. Two visible buttons
        // share the two-button width; a single one gets the one-button width, and the positive
        // button is checked first.
        if (mOriginalView == null) {

            if (mSensorOrientation != Configuration.ORIENTATION_PORTRAIT) {
                params.width = mDialogWidthLandscape;

                if (negativeButtomParam != null && positiveButtomParam != null) {
                    negativeButtomParam.width = mTwoButtonWidthLandscape;
                    positiveButtomParam.width = mTwoButtonWidthLandscape;
                } else {
                    if (positiveButtomParam != null) {
                        positiveButtomParam.width = mOneButtonWidthLandscape;
                    } else {
                        if (negativeButtomParam != null) {
                            negativeButtomParam.width = mOneButtonWidthLandscape;
                        }
                    }
                }
            } else {
                params.width = mDialogWidthPortrait;

                if (negativeButtomParam != null && positiveButtomParam != null) {
                    negativeButtomParam.width = mTwoButtonWidthPortrait;
                    positiveButtomParam.width = mTwoButtonWidthPortrait;
                } else {
                    if (positiveButtomParam != null) {
                        positiveButtomParam.width = mOneButtonWidthPortrait;
                    } else {
                        if (negativeButtomParam != null) {
                            negativeButtomParam.width = mOneButtonWidthPortrait;
                        }
                    }
                }
            }
        } else {
            // With a custom view, the panel spans the whole display. In portrait the content is
            // drawn rotated by -90 degrees, so the panel's width lies along the screen's height
            // and mDisplayHeight is used. The negative button's width is left unchanged here.
            if (mSensorOrientation != Configuration.ORIENTATION_PORTRAIT) {
                params.width = mDisplayWidth;

                if (positiveButtomParam != null) {
                    positiveButtomParam.width = mOneFullButtonWidthLandscape;
                }
            } else {
                params.width = mDisplayHeight;

                if (positiveButtomParam != null) {
                    positiveButtomParam.width = mOneFullButtonWidthPortrait;
                }
            }
        }

        // Writing the params back makes each view pick up the new widths on the next layout pass.
        if (positiveButtomParam != null) {
            mPositiveButton.setLayoutParams(positiveButtomParam);
        }

        if (negativeButtomParam != null) {
            mNegativeButton.setLayoutParams(negativeButtomParam);
        }

        mBackground.setLayoutParams(params);
    }

    /**
     * Picks top, middle, bottom or full drawables so that the visible sections join into one
     * panel. mValue is the button row that the button setters make visible.
     */
    private void setBackground() {
        int titleBackgroundResouceId = R.drawable.dialog_top_holo_dark;
        int messageBackgroundResouceId = R.drawable.dialog_middle_holo_dark;
        int buttonBackgroundResouceId = R.drawable.dialog_bottom_holo_dark;

        // Title and buttons visible gives top, middle and bottom. Without a title, the message
        // becomes top over bottom buttons, or full when there are no buttons. With a title but no
        // message, the title is full. With title and message but no buttons, they are top and
        // bottom.
        if (mValue.getVisibility() == VISIBLE && mTitleLayout.getVisibility() == VISIBLE) {
            titleBackgroundResouceId = R.drawable.dialog_top_holo_dark;
            messageBackgroundResouceId = R.drawable.dialog_middle_holo_dark;
            buttonBackgroundResouceId = R.drawable.dialog_bottom_holo_dark;
        } else {
            if (mTitleLayout.getVisibility() != VISIBLE) {
                if (mValue.getVisibility() == VISIBLE) {
                    messageBackgroundResouceId = R.drawable.dialog_top_holo_dark;
                    buttonBackgroundResouceId = R.drawable.dialog_bottom_holo_dark;
                } else {
                    messageBackgroundResouceId = R.drawable.dialog_full_holo_dark;
                }
            } else {
                if (mMessageLayout.getVisibility() != VISIBLE) {
                    titleBackgroundResouceId = R.drawable.dialog_full_holo_dark;
                } else {
                    if (mValue.getVisibility() != VISIBLE) {
                        titleBackgroundResouceId = R.drawable.dialog_top_holo_dark;
                        messageBackgroundResouceId = R.drawable.dialog_bottom_holo_dark;
                    }
                }
            }
        }

        mValue.setBackgroundResource(buttonBackgroundResouceId);
        mMessageLayout.setBackgroundResource(messageBackgroundResouceId);
        mTitleLayout.setBackgroundResource(titleBackgroundResouceId);
    }

    /**
     * setPositiveButton
     * @param resourceId resourceId
     * @param listener listener
     */
    public void setPositiveButton(int resourceId, DialogInterface.OnClickListener listener) {
        // The click wrapper calls the listener with BUTTON_POSITIVE and then always dismisses. The
        // touch wrapper drives the redraws of the button's pressed state.
        mValue.setVisibility(VISIBLE);
        mPositiveButton.setText(resourceId);
        mPositiveButton.setVisibility(VISIBLE);
        mPositiveButton.setOnClickListener(new OnClickWrapListener(this, listener,
                DialogInterface.BUTTON_POSITIVE));
        mPositiveButton.setOnTouchListener(new OnTouchWrapListener());
    }

    /**
     * setNegativeButton
     *
     * @param resourceId resourceId
     * @param listener   listener
     */
    public void setNegativeButton(int resourceId, DialogInterface.OnClickListener listener) {
        mValue.setVisibility(VISIBLE);
        mNegativeButton.setText(resourceId);
        mNegativeButton.setVisibility(VISIBLE);
        mNegativeButton.setOnClickListener(new OnClickWrapListener(this, listener,
                DialogInterface.BUTTON_NEGATIVE));
        mNegativeButton.setOnTouchListener(new OnTouchWrapListener());

    }

    /**
     * setMessage
     *
     * @param resourceId resourceId
     */
    public void setMessage(int resourceId) {
        mMessage.setText(resourceId);
        // Marks the message section visible, which setBackground uses to choose drawables.
        mMessageLayout.setVisibility(VISIBLE);
    }

    /**
     * setTitle
     *
     * @param resourceId resourceId
     */
    public void setTitle(int resourceId) {
        mTitle.setText(resourceId);
        mTitleLayout.setVisibility(VISIBLE);
    }

    /**
     * setCancelable
     *
     * @param isCancelable isCancelable
     */
    public void setCancelable(boolean isCancelable) {
        mIsCancelable = isCancelable;
    }

    /**
     * setView
     *
     * @param view view
     */
    public void setView(View view) {
        // With null, only the reference is cleared; children already added to the message section
        // stay where they are.
        mOriginalView = view;

        if (mOriginalView != null) {
            mMessageLayout.setVisibility(VISIBLE);
            mMessage.setVisibility(GONE);
            // The message TextView is swapped out for the custom view inside the message section,
            // so that section now shows the custom content.
            mMessageLayout.removeView(mMessage);
            mMessageLayout.addView(mOriginalView);
        }
    }

    /**
     * setIcon
     *
     * @param rscId rscId
     */
    public void setIcon(int rscId) {
        mIcon.setImageResource(rscId);
        showIcon();
    }

    /**
     * showIcon
     */
    public void showIcon() {
        mIcon.setVisibility(VISIBLE);
    }

    /**
     * setSensorOrientation
     *
     * @param orient orient
     */
    public void setSensorOrientation(int orient) {
        // dispatchDraw and dispatchTouchEvent read the new value on the next frame and the next
        // event; updateLayout reapplies the widths for it.
        mSensorOrientation = orient;
        updateLayout();
    }

    /**
     * dispatchTouchEvent
     *
     * @param evt  evt
     * @return super.dispatchTouchEvent
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent evt) {
        // The event is changed in place, mapping screen coordinates back into the unrotated layout
        // drawn by dispatchDraw, so children get hits where they appear.
        if (mSensorOrientation == Configuration.ORIENTATION_PORTRAIT) {
            changePointForPortrait(mSensorOrientation, evt, ROTATE_DEGREE
                    , getWidth() / 2, getHeight() / 2, mBackground);
        }
        return super.dispatchTouchEvent(evt);
    }

    /**
     * Moves to y-up coordinates centred on (centerX, centerY), rotates by alphaDeg, then converts
     * back. With -90 degrees this gives x2 = cx + cy - evtY and y2 = cy + evtX - cx. Example: an
     * 800x480 view has centre (400,240); a touch at (400,100) maps to (540,240), the point the
     * rotated canvas draws at (400,100).
     */
    private void changePointForPortrait(int nowdirection, MotionEvent evt, double alphaDeg,
            int centerX, int centerY, View view) {

        if (nowdirection == Configuration.ORIENTATION_PORTRAIT) {
            double alphaRad = Math.toRadians(alphaDeg);
            double x = evt.getX() - centerX;
            double y = centerY - evt.getY();

            double x2 = centerX + (Math.cos(alphaRad) * x - Math.sin(alphaRad) * y);
            double y2 = centerY - (Math.sin(alphaRad) * x + Math.cos(alphaRad) * y);

            evt.setLocation((float) x2, (float) y2);
        }
    }
    /**
     * dispatchDraw
     *
     * @param canvas canvas
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Only the children are rotated, about the view centre; this view's own background is
        // drawn unrotated.
        if (mSensorOrientation == Configuration.ORIENTATION_PORTRAIT) {
            float x = getWidth() / 2.0f;
            float y = getHeight() / 2.0f;
            canvas.rotate(ROTATE_DEGREE, x, y);
        }
        super.dispatchDraw(canvas);
    }

    /**
     * invalidateChildInParent
     *
     * @param location location
     * @param dirty    dirty
     * @return getParent
     */
    @Override
    public ViewParent invalidateChildInParent(final int[] location,
            final Rect dirty) {

        // Any child invalidation is widened to this whole view. A child's unrotated dirty
        // rectangle would not cover the place it is actually drawn after rotation.
        location[CHILD_LEFT_INDEX] = getLeft();
        location[CHILD_TOP_INDEX] = getTop();
        dirty.set(0, 0, getWidth(), getHeight());

        return getParent();
    }

    /**
     * Redraws on down and move so the pressed state appears, and starts the fade redraw loop on
     * up. Returning false lets the button still handle the click itself.
     */
    private class OnTouchWrapListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    delayUpdateLayoutForButtonBgFadeOut();
                    break;
                default:
                    break;
            }

            return false;
        }
    }

    private class OnClickWrapListener implements View.OnClickListener {
        private DialogInterface.OnClickListener mOnClickListener = null;
        private DialogInterface mDialog = null;
        int mWhich = 0;

        public OnClickWrapListener(DialogInterface dialog,
                DialogInterface.OnClickListener listener, int which) {
            mOnClickListener = listener;
            mDialog = dialog;
            mWhich = which;
        }

        @Override
        public void onClick(View v) {
            if (mOnClickListener != null) {
                mOnClickListener.onClick(mDialog, mWhich);
            }

            // Dismisses even when no listener was given, so every button press closes the dialog.
            mDialog.dismiss();
        }
    }
}
