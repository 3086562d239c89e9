/*
 * Shows a progress popup while images are being stored, through the activity's message popup, with
 * at most one popup kept: every show first dismisses the previous one. The plain variant shows
 * only a message. The multi-angle variant inflates a layout with a message and a progress bar
 * once, reuses it afterwards, resets it to 0 of 17, and passes it as the popup's custom view;
 * update then moves that bar.
 */
package com.sonyericsson.android.camera3d.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonyericsson.android.camera3d.CameraActivity;
import com.sonyericsson.android.camera3d.R;

/**
 * StoreProgress
 */
public class StoreProgress {
    public static final String TAG = "StoreProgress";
    /**
     * Default maximum set each time the multi-angle view is reset; later update calls may replace
     * it.
     */
    private static final int MAX_NUMBER_OF_PICTURES = 17;

    /** Multi angle progress view */
    private RelativeLayout mMultiAngleProgress;

    private Context mContext;
    private Dialog mProgressDialog;

    /**
     * constractor
     *
     * @param context context
     */
    public StoreProgress(Context context) {
        mContext = context;
    }

    /**
     * release
     *
     */
    public void release() {
        // dismiss does not use the context, so it still works here. The show methods must not be
        // called after release, because they dereference the context.
        mContext = null;

        dismiss();
    }

    /**
     * show
     *
     * @param state takePictureCallback3D state
     */
    public void show(final int state) {
        int id;
        int titleTxt = -1;
        // State 0 selects the plain text; any other state selects the text variant mentioning a
        // black area.
        if (state == 0) {
            id = R.string.cam_3d_strings_dialog_processing_txt;
        } else {
            id = R.string.cam_3d_strings_dialog_processing_include_black_area_txt;
        }
        showProgressDialog(id, titleTxt, false, null);
    }

    /**
     * show
     *
     * @param state takePictureCallback3D state
     */
    public void showMultiAngle(final int state) {
        int id;
        int title;
        if (state == 0) {
            id = R.string.cam_3d_strings_dialog_multi_angle_processing_txt;
        } else {
            id = R.string.cam_3d_strings_dialog_multi_angle_processing_include_black_area_txt;
        }
        title = R.string.cam_3d_strings_dialog_processing_saving_image_title_txt;

        mMultiAngleProgress = getMultiAngleProgressView(id);
        showProgressDialog(id, title, false, mMultiAngleProgress);
    }

    private RelativeLayout getMultiAngleProgressView(int id) {
        // Inflated with no parent and cached. Later calls reuse the same view, resetting its text
        // and bar each time.
        if (mMultiAngleProgress == null) {
            mMultiAngleProgress = (RelativeLayout) ((Activity) mContext)
                                .getLayoutInflater().inflate(R.layout.store_progress, null);
        }
        TextView text = (TextView) mMultiAngleProgress.findViewById(R.id.message);
        text.setText(id);

        // Resets the bar to 0 of 17 before it is shown.
        update(0, MAX_NUMBER_OF_PICTURES);
        return mMultiAngleProgress;
    }

    private void showProgressDialog(final int msgId, final int titleId,
            final boolean showIcon, View optionalView) {
        // Closes any earlier popup so a new one never stacks on top of it.
        dismiss();
        mProgressDialog = ((CameraActivity) mContext).getMessagePopup().showStoreProgressDialog(msgId,
                titleId, showIcon, optionalView);
    }

    /**
     * hide
     */
    public void hide() {
        dismiss();
    }

    private void dismiss() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * update
     *
     * @param progressValue progressValue
     * @param maxValue      maxValue
     */
    public void update(int progressValue, int maxValue) {
        // Does nothing before the first showMultiAngle. After that it keeps updating the cached
        // bar, even while the popup is hidden.
        if (mMultiAngleProgress != null) {
            ProgressBar bar = (ProgressBar) mMultiAngleProgress.findViewById(R.id.progress);
            bar.setMax(maxValue);
            bar.setProgress(progressValue);
        }
    }
}
