package com.sonyericsson.android.camera.capturingmodeselector;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.android.camera3d.R;

import java.util.List;

/**
 * Controls the capturing mode selector: the button showing the current mode and the list dialog
 * of the modes in CapturingModeGroup. A tap on the button opens or closes the list; picking a mode
 * is reported to the state listener, then the list closes.
 */
public class CapturingModeSelectorController implements CapturingModeGroup.OnModeGroupDataChangeListner {
    /**
     * Capturing modes of the main camera (SEMCCAMERA) and of this application (THREEDCAMERA).
     */
    public enum CapturingModeId {
        SEMCCAMERA_CAMERA_FASTCAPTURING,
        SEMCCAMERA_CAMERA_SCENERECOGNITION,
        SEMCCAMERA_CAMERA_NORMAL,
        SEMCCAMERA_CAMERA_FRONT,
        THREEDCAMERA_3DPANPRAMA,
        THREEDCAMERA_SWEEPMULTI,
        THREEDCAMERA_SWEEPPANPRAMA,
    }

    /**
     * Listener of the selector: a picked mode, and the list dialog opening or closing.
     */
    public interface OnCapturingModeSelecterStateListener {
        /**
         * Called when a mode is picked in the list, before the list closes.
         */
        void onModeSelect(CapturingModeSelectorController controller,
                CapturingModeId currentSelectedModeId);

        /**
         * Called when the list dialog opens (true) or closes (false).
         */
        void onDialogStateChanged(CapturingModeSelectorController controller, boolean isOpen);
    }

    private final Context mContext;
    private final CapturingModeGroup mModeGroup;
    private CapturingModeSelectorButtonView mButton;
    private ViewGroup mDialogParent;
    /** The list dialog; inflated into the parent view when first opened. */
    private View mDialog;
    private boolean mIsDialogOpen = false;
    private OnCapturingModeSelecterStateListener mListener;

    /**
     * @param context Context.
     * @param isFrontSupported Whether the front camera mode is offered.
     * @param unsupportedModes Modes left out of the list.
     */
    public CapturingModeSelectorController(Context context, boolean isFrontSupported,
            List<CapturingModeId> unsupportedModes) {
        mContext = context;
        mModeGroup = new CapturingModeGroup(context, isFrontSupported, unsupportedModes);
        mModeGroup.setDataChangeListener(this);
    }

    public void setSelectorButton(CapturingModeSelectorButtonView button) {
        mButton = button;
        mButton.setOnTouchListener(new ButtonTouchListener());
        mButton.setModeAttributes(mModeGroup.getCurrentModeAttributes());
    }

    public void setDialogParentView(ViewGroup parent) {
        mDialogParent = parent;
    }

    public void setStateListener(OnCapturingModeSelecterStateListener listener) {
        mListener = listener;
    }

    /**
     * Sets the current mode. A mode the group does not hold clears the button.
     */
    public void setCurrentMode(CapturingModeId modeId) {
        mModeGroup.setCurrentModeAttributes(mModeGroup.getCapturingMode(modeId));
        if (mButton != null) {
            mButton.setModeAttributes(mModeGroup.getCurrentModeAttributes());
        }
    }

    public void setSelectorButtonVisibility(int visibility) {
        if (mButton != null) {
            mButton.setVisibility(visibility);
        }
    }

    public void onPause() {
        closeDialog();
    }

    /**
     * Shows the list of the current group's modes, the current one highlighted.
     */
    private void openDialog() {
        if (mIsDialogOpen || mDialogParent == null) {
            return;
        }
        if (mDialog == null) {
            mDialog = LayoutInflater.from(mContext).inflate(
                    R.layout.capturing_mode_selector_dialog, mDialogParent, false);
            mDialogParent.addView(mDialog);
            // The list holds the focus while open, so BACK closes it and not the activity.
            mDialog.setFocusableInTouchMode(true);
            mDialog.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode != KeyEvent.KEYCODE_BACK) {
                        return false;
                    }
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        closeDialog();
                    }
                    return true;
                }
            });
        }
        updateDialog();
        mDialog.setVisibility(View.VISIBLE);
        mDialog.requestFocus();
        mIsDialogOpen = true;
        if (mListener != null) {
            mListener.onDialogStateChanged(this, true);
        }
    }

    /**
     * Hides the list; does nothing while it is closed.
     */
    public void closeDialog() {
        if (!mIsDialogOpen) {
            return;
        }
        mDialog.setVisibility(View.GONE);
        mIsDialogOpen = false;
        if (mListener != null) {
            mListener.onDialogStateChanged(this, false);
        }
    }

    private void updateDialog() {
        ViewGroup list = (ViewGroup) mDialog.findViewById(R.id.capturing_mode_selector_list);
        list.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(mContext);
        int current = mModeGroup.getCurrentModePosition(false);
        for (int i = 0; i < mModeGroup.getCount(false); i++) {
            final CapturingModeAttributes attrs = mModeGroup.getModeAttributes(i, false);
            View item = inflater.inflate(R.layout.capturing_mode_selector_item, list, false);
            ((ImageView) item.findViewById(R.id.capturing_mode_selector_item_icon))
                    .setImageResource(attrs.getLargeIconId());
            ((TextView) item.findViewById(R.id.capturing_mode_selector_item_text))
                    .setText(attrs.getTextId());
            if (i == current) {
                item.setBackgroundResource(
                        R.drawable.capturing_mode_selector_button_item_backgroundimage);
            }
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectMode(attrs.getModeId());
                }
            });
            list.addView(item);
        }
    }

    /**
     * The listener hears the pick before the close, so a mode that finishes the activity is
     * known to have done so when the close is reported.
     */
    private void selectMode(CapturingModeId modeId) {
        if (mListener != null) {
            mListener.onModeSelect(this, modeId);
        }
        closeDialog();
    }

    @Override
    public void onModeGroupDataChanged() {
        if (mIsDialogOpen) {
            updateDialog();
        }
    }

    @Override
    public void onModeGroupDataUpdated() {
        onModeGroupDataChanged();
    }

    /**
     * A release while the button is still pressed (the touch has not left it) toggles the list.
     * The event is left to the button for its pressed look.
     */
    private class ButtonTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP && v.isPressed()) {
                v.setPressed(false);
                if (mIsDialogOpen) {
                    closeDialog();
                } else {
                    openDialog();
                }
            }
            return false;
        }
    }
}
