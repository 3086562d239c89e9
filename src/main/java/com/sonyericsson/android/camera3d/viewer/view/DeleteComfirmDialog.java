/*
 * Builds and shows a delete-confirmation alert for one MPO file and reports the user's choice to a
 * ComfirmListener. The constructor picks the text and buttons from the file's related-file id and
 * MPO type. Each button is an inner Button subclass that forwards its click to the listener, and a
 * back-key cancel is also routed to onCancel. show() must run before close() has any effect,
 * because the Dialog only exists once show() creates it from the builder; while it is shown, this
 * object is also the dialog's key listener.
 */
package com.sonyericsson.android.camera3d.viewer.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.sonyericsson.android.camera3d.R;
import com.sonyericsson.android.camera3d.viewer.Constants;
import com.sonyericsson.android.camera3d.viewer.model.MpoInfo;

/**
 * Delete comfirm dialog
 * 
 */
public class DeleteComfirmDialog implements DialogInterface.OnKeyListener {

    /** Tag. */
	private static final String TAG = "ShareDialog";
    
    /**
     * Comfirm dialog interface.
     */
    public interface ComfirmListener {
        /**
         * On dismisss dialog.
         * @param dlg Dialog.
         */
        void onDismiss(DeleteComfirmDialog dlg);
        
        /**
         * On cancel dialog.
         * @param dlg Dialog.
         */
        void onCancel(DeleteComfirmDialog dlg);
        
        /**
         * On delete this file.
         * @param dlg Dialog.
         */
        void onDelThisFile(DeleteComfirmDialog dlg);
        
        /**
         * On delete all file.
         * @param dlg Dialog.
         */
        void onDelAll(DeleteComfirmDialog dlg);
    }
    
    /** Button base. */
    private abstract class Button implements DialogInterface.OnClickListener {
        
        /** Text ID. */
        public final int mTextId;
        
        /**
         * Constructor.
         * @param textId Text ID.
         */
        Button(int textId) {
            
            // String resource for the button label; the constructor reads it when adding the
            // button to the builder, so each label travels with its click handler.
            mTextId = textId;
        }
    }
    
    /** Delete current button. */
    private class DeleteCurrentButton extends Button {
        
        /**
         * Constructor.
         * @param textId Text ID.
         */
        DeleteCurrentButton(int textId) {
            super(textId);
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            
            // Passes the outer dialog object rather than the DialogInterface, so the caller can
            // match it against the instance it created.
            mListener.onDelThisFile(DeleteComfirmDialog.this);
        }
    }
    
    /** Delete all button. */
    private class DeleteAllButton extends Button {
        
        /**
         * Constructor.
         * @param textId Text ID.
         */
        DeleteAllButton(int textId) {
            super(textId);
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            
            mListener.onDelAll(DeleteComfirmDialog.this);
        }
    }
    
    /** Cancel button. */
    private class CancelButton extends Button {
        
        /**
         * Constructor.
         * @param textId Text ID.
         */
        CancelButton(int textId) {
            super(textId);
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            
            // The negative button and a back-key cancel both end in onCancel, so the listener sees
            // a single path for backing out.
            mListener.onCancel(DeleteComfirmDialog.this);
        }
    }
    
    /**
     * Configured once in the constructor; each show() call builds a fresh Dialog from it.
     */
    private final AlertDialog.Builder mBuilder;
    /**
     * Null until show() runs; close() checks it, so calling close() before show() does nothing.
     */
    private Dialog mDialog;
    private final ComfirmListener mListener;

    /**
     * Constructor.
     * @param context Context.
     * @param listener ComfirmListener.
     * @param fileInfo File information.
     */
    public DeleteComfirmDialog(final Context context,
            final ComfirmListener listener, final MpoInfo fileInfo) {

        mListener = listener;
        mBuilder = new AlertDialog.Builder(context);
        mBuilder.setCancelable(true);
        Button delAll = null;
        Button delCurrent = null;
        Button cancel = null;
        // A related-file id of zero or less means there is no companion file. For example, id 0
        // gives the single-file dialog, while id 7 with a known type gives the three-button
        // dialog.
        boolean notExistRelatedFile = (fileInfo.mRelatedMpoFileId <= 0);
        boolean isUnknownFileFormat = 
            (fileInfo.mMpoType == Constants.Camera3DMpoType.UNKNOWN);
        
        if ((notExistRelatedFile) || (isUnknownFileFormat)) {
            // Only this file can be deleted; the positive button deletes it.
            delAll = new DeleteCurrentButton(R.string.cam_strings_ok_txt);
            mBuilder.setMessage(R.string.cam_3d_strings_dialog_delete_txt);
            mBuilder.setTitle(R.string.cam_3d_strings_dialog_delete_title_txt);
            mBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        } else {
            // With a related file, the positive button deletes both files and the neutral button
            // deletes only this one. The positive label and the message depend on whether this
            // file is MULTIANGLE or another known type.
            int minText = R.string.cam_3d_strings_dialog_delete_include_ma_txt;
            int mpoText = R.string.cam_3d_strings_dialog_delete_include_3d_txt;
            int delText = minText;
            if (fileInfo.mMpoType == Constants.Camera3DMpoType.MULTIANGLE) {
                delText = mpoText;
            }
            delAll = new DeleteAllButton(delText);
            delCurrent = new DeleteCurrentButton(R.string.cam_3d_strings_dialog_delete_one_category_file_txt);
            if (fileInfo.mMpoType == Constants.Camera3DMpoType.MULTIANGLE) {
                mBuilder.setMessage(R.string.cam_3d_strings_dialog_delete_ma_with_3d_txt);
            } else {
                mBuilder.setMessage(R.string.cam_3d_strings_dialog_delete_3d_with_ma_txt);
            }
            mBuilder.setTitle(R.string.cam_3d_strings_dialog_delete_title_txt);
            mBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        }
        
        cancel = new CancelButton(R.string.cam_strings_cancel_txt);
        
        // Only the two-file branch creates delCurrent, so the neutral button appears only when a
        // related file exists.
        if (delAll != null) {
            mBuilder.setPositiveButton(delAll.mTextId, delAll);
        }
        if (delCurrent != null) {
            mBuilder.setNeutralButton(delCurrent.mTextId, delCurrent);
        }
        if (cancel != null) {
            mBuilder.setNegativeButton(cancel.mTextId, cancel);
        }
        
        // Because setCancelable(true) allows back-key cancelling, this callback makes such a
        // cancel reach the listener instead of closing silently.
        mBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                
                mListener.onCancel(DeleteComfirmDialog.this);
            }
        });
        
        mDialog = null;
    }

    /**
     * Show comfirm dialog.
     * @return Result.
     */
    public boolean show() {
        
        // Builder.show() creates and displays a new Dialog; the key listener can only be attached
        // after this, since the Dialog does not exist before.
        mDialog = mBuilder.show();
        
        mDialog.setOnKeyListener(this);

        return true;
    }
    
    /**
     * Close comfirm dialog.
     */
    public void close() {

        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
    
    @Override
    public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
        
        // Returning true consumes the Menu key so it does nothing while the dialog is up; every
        // other key returns false and gets default handling, so Back still cancels.
        return keyCode == KeyEvent.KEYCODE_MENU;
    }
}
