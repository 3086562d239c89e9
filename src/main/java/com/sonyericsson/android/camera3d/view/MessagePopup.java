package com.sonyericsson.android.camera3d.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.sonyericsson.android.camera3d.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the dialogs and transient messages of the camera. The dialogs it opened are closed by
 * release().
 */
public class MessagePopup {

    private Context mContext;
    private final List<DialogInterface> mDialogs = new ArrayList<DialogInterface>();
    private Dialog mErrorExitDialog;
    private Toast mToast;

    /**
     * @param context the activity the popups belong to
     */
    public MessagePopup(Context context) {
        mContext = context;
    }

    /**
     * Shows an error; OK or BACK finishes the activity. While one is showing, it is returned
     * instead of a second one.
     */
    public Dialog showErrorExit(int messageId, int titleId, boolean showIcon) {
        if (mErrorExitDialog != null && mErrorExitDialog.isShowing()) {
            return mErrorExitDialog;
        }
        DialogInterface.OnClickListener exit = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishActivity();
            }
        };
        AlertDialog.Builder builder = createBuilder(messageId, titleId, showIcon)
                .setPositiveButton(R.string.cam_strings_ok_txt, exit)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finishActivity();
                    }
                });
        mErrorExitDialog = show(builder);
        return mErrorExitDialog;
    }

    /** Keeps the given dialog as the error-exit one; null forgets it. */
    public void setErrorExit(Dialog dialog) {
        mErrorExitDialog = dialog;
    }

    /** Shows an error that neither BACK nor a button closes; its owner dismisses it. */
    public Dialog showErrorUncancelable(int messageId, int titleId, boolean showIcon) {
        return show(createBuilder(messageId, titleId, showIcon).setCancelable(false));
    }

    /** Shows an error with an OK button. */
    public Dialog showErrorOk(int messageId, int titleId, boolean showIcon) {
        return show(createBuilder(messageId, titleId, showIcon)
                .setPositiveButton(R.string.cam_strings_ok_txt, null));
    }

    /** Shows a message with one button. */
    public Dialog showOk(int messageId, int titleId, boolean showIcon, int okTextId,
            DialogInterface.OnClickListener okListener,
            DialogInterface.OnDismissListener dismissListener) {
        return show(createBuilder(messageId, titleId, showIcon)
                .setPositiveButton(okTextId, okListener)
                .setOnDismissListener(dismissListener));
    }

    /**
     * Shows a confirmation with two buttons in a RotatableDialog, which BACK cancels.
     */
    public RotatableDialog showOkCancelReopenable(int messageId, int titleId, boolean showIcon,
            int okTextId, int cancelTextId, DialogInterface.OnClickListener okListener,
            DialogInterface.OnClickListener cancelListener,
            DialogInterface.OnCancelListener onCancelListener) {
        RotatableDialog dialog = (RotatableDialog) ((Activity) mContext).getLayoutInflater()
                .inflate(R.layout.rotatable_dialog_popup, null);
        dialog.setMessage(messageId);
        if (titleId > 0) {
            dialog.setTitle(titleId);
        }
        if (showIcon) {
            dialog.showIcon();
        }
        dialog.setPositiveButton(okTextId, okListener);
        dialog.setNegativeButton(cancelTextId, cancelListener);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(onCancelListener);
        dialog.show();
        mDialogs.add(dialog);
        return dialog;
    }

    /** Shows the list of share targets; picking one calls listener with its position. */
    public Dialog showShareSelectionReopenable(DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener, ListAdapter adapter) {
        return show(new AlertDialog.Builder(mContext)
                .setTitle(R.string.cam_strings_file_share_title_txt)
                .setAdapter(adapter, listener)
                .setOnCancelListener(cancelListener));
    }

    /**
     * Shows the saving progress: the given view, or the message with a spinner. A title id of -1
     * means no title.
     */
    public Dialog showStoreProgressDialog(int messageId, int titleId, boolean showIcon,
            View optionalView) {
        AlertDialog dialog;
        if (optionalView != null) {
            dialog = createBuilder(0, titleId, showIcon).setView(optionalView).create();
        } else {
            ProgressDialog progress = new ProgressDialog(mContext);
            progress.setIndeterminate(true);
            progress.setMessage(mContext.getText(messageId));
            if (titleId > 0) {
                progress.setTitle(titleId);
            }
            dialog = progress;
        }
        dialog.setCancelable(false);
        dialog.show();
        mDialogs.add(dialog);
        return dialog;
    }

    /** Shows a transient message; gravity Gravity.NO_GRAVITY (0) keeps the default place. */
    public void showMessage(int messageId, int gravity) {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(mContext, messageId, Toast.LENGTH_SHORT);
        if (gravity != Gravity.NO_GRAVITY) {
            mToast.setGravity(gravity, 0, 0);
        }
        mToast.show();
    }

    /** showMessage from any thread. */
    public void showMessageOnUiThread(final int messageId, final int gravity) {
        Context context = mContext;
        if (context == null) {
            return;
        }
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mContext != null) {
                    showMessage(messageId, gravity);
                }
            }
        });
    }

    /** Shows a transient zoom message. */
    public void showZoomMessage(int messageId, int gravity) {
        showMessage(messageId, gravity);
    }

    /** Closes every dialog and message this popup opened. */
    public void release() {
        for (DialogInterface dialog : mDialogs) {
            dialog.dismiss();
        }
        mDialogs.clear();
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
    }

    /** Drops the context; no popup can be shown afterwards. */
    public void releaseContext() {
        mContext = null;
    }

    private AlertDialog.Builder createBuilder(int messageId, int titleId, boolean showIcon) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        if (messageId > 0) {
            builder.setMessage(messageId);
        }
        if (titleId > 0) {
            builder.setTitle(titleId);
        }
        if (showIcon) {
            builder.setIcon(android.R.drawable.ic_dialog_alert);
        }
        return builder;
    }

    private Dialog show(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.show();
        mDialogs.add(dialog);
        return dialog;
    }

    private void finishActivity() {
        if (mContext != null) {
            ((Activity) mContext).finish();
        }
    }
}
