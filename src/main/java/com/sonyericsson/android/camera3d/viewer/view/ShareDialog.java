/*
 * Offers a list of apps that can receive the target MPO file, and starts the one the user picks.
 * The constructor builds an ACTION_SEND intent carrying the file's URI with type image/mpo,
 * queries the activities that can handle it, and drops those that CameraConfig excludes. It
 * prepares a dialog builder only if any remain. show() displays the dialog; picking a row launches
 * a copy of the intent aimed at that activity. Cancel and dismiss both report to the
 * CloseListener.
 */
package com.sonyericsson.android.camera3d.viewer.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;

import com.sonyericsson.android.camera3d.CameraConfig;
import com.sonyericsson.android.camera3d.R;
import com.sonyericsson.android.camera3d.util.ApplicationLauncher;
import com.sonyericsson.android.camera3d.viewer.model.MpoInfo;
import com.sonyericsson.android.camera3d.viewer.model.ShareAdapter;

import java.util.List;

/**
 * ShareDialog.
 *
 */
public class ShareDialog implements DialogInterface.OnClickListener,
DialogInterface.OnCancelListener, DialogInterface.OnDismissListener, DialogInterface.OnKeyListener {

    /**
     * Callback in action is closed.
     *
     */
    public interface CloseListener {
        /**
         * Callback method called when the dialog is closed.
         * @param dialog the dialog
         */
        void onClose(ShareDialog dialog);
    }

    private final Context mContext;
    private final Intent mIntent;
    /**
     * onClick uses the clicked position as an index into this list, so it relies on the adapter
     * listing entries in this same order.
     */
    private final List<ResolveInfo> mResolveInfo;

    private final AlertDialog.Builder mBuilder;
    private final CloseListener mCloseListener;
    /**
     * Set by show() and cleared by close(); onClick ignores clicks while it is null.
     */
    private Dialog mDialog;

    /**
     * The constructor.
     * @param context the context.
     * @param closeListener Listener of this dialog closed.
     * @param mpoInfo Info of the MPO file.
     */
    public ShareDialog(Context context, CloseListener closeListener, MpoInfo mpoInfo) {

        mCloseListener = closeListener;
        mContext = context;
        mIntent = new Intent();
        mIntent.setAction(Intent.ACTION_SEND);
        mIntent.putExtra(Intent.EXTRA_STREAM, mpoInfo.getUri(MpoInfo.MpoFileType.TARGET_MPO_FILE));
        mIntent.setType("image/mpo");
        // The grant flag lets the receiving app read the content URI, and each launch intent built
        // in onClick copies it.
        mIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that an implicit start with this intent could
        // reach.
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(
                mIntent, PackageManager.GET_RESOLVED_FILTER
                | PackageManager.MATCH_DEFAULT_ONLY);

        String[] excludes = CameraConfig.getShareExcludes();
        mResolveInfo = CameraConfig.removeShareExcludes(resolveInfoList, excludes);

        ShareAdapter adapter = new ShareAdapter(context, mResolveInfo);
        // With no handler left, mBuilder stays null, so show() returns false instead of opening an
        // empty dialog.
        if (adapter.getCount() > 0) {
            mBuilder = new AlertDialog.Builder(context);
            mBuilder.setTitle(R.string.cam_strings_file_share_title_txt);
            mBuilder.setCancelable(true);
            mBuilder.setAdapter(adapter, this);
            mBuilder.setOnCancelListener(this);
            mBuilder.setOnKeyListener(this);
        } else {
            mBuilder = null;
        }
    }

    /**
     * Shows the dialog.
     * @return true if the dialog has been shown
     *         false if the dialog hasn't been shown
     */
    public boolean show() {
        if (mBuilder == null) {
            return false;
        } else {
            mDialog = mBuilder.show();
            // A dismiss, whether from close() or after a row is picked, reaches onDismiss and so
            // notifies the close listener.
            mDialog.setOnDismissListener(this);
            mDialog.setOnKeyListener(this);
            return true;
        }
    }

    /**
     * Closes the dialog.
     */
    public void close() {
        if (mDialog != null) {
            mDialog.dismiss();
            // Clearing the field makes a repeated close() do nothing and makes onClick ignore late
            // clicks.
            mDialog = null;
        }
    }

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(
     *      android.content.DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (mDialog != null && mResolveInfo != null && mIntent != null
                && 0 <= which && which < mResolveInfo.size()) {
            ResolveInfo info = mResolveInfo.get(which);
            // Works on a copy so that the template intent never gets a component and can serve any
            // later choice.
            Intent intent = new Intent(mIntent);
            intent.setComponent(new ComponentName(info.activityInfo.applicationInfo.packageName,
                    info.activityInfo.name));
            // Needs the constructor's context to be an Activity, or this cast throws
            // ClassCastException.
            ApplicationLauncher.launch((Activity) mContext, intent);
        }
    }
    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        mCloseListener.onClose(this);
    }

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnDismissListener#onDismiss(android.content.DialogInterface)
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        mCloseListener.onClose(this);
    }

    /**
     * Returns true only for the menu key, so other keys, including back, keep their default
     * handling and back still cancels.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // eat the menu key event and do nothing.
        return KeyEvent.KEYCODE_MENU == keyCode;
    }
}
