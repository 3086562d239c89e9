/*
 * Runs the camera's on-screen settings buttons and the settings dialog that opens from them. A
 * touch on a button reaches onCategoryTapped, which reads the button's Integer tag as an index
 * into the order array and takes the settings key stored there. The matching dialog is then filled
 * with values from CameraConfigManager, and a chosen value goes back through DialogListener and
 * setValue before the dialog closes. A long press starts a drag: screen coordinates are mapped to
 * slots through fixed pixel tables, entries in the order array are swapped, and orders for each
 * mode are saved as "_"-separated index strings. The touch, drag and dialog paths share
 * mIsDialogOpen, mDialogCategory, mDownView and mDownMotion.
 */
package com.sonyericsson.android.camera3d.view.settings;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.IBinder;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.sonyericsson.android.camera3d.CameraActivity;
import com.sonyericsson.android.camera3d.CameraConfigManager;
import com.sonyericsson.android.camera3d.CameraConfigManager.CameraSettings;
import com.sonyericsson.android.camera3d.CameraConfigManager.VideoSettings;
import com.sonyericsson.android.camera3d.R;
import com.sonyericsson.android.camera3d.ShutterToneGenerator;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The class for settings drawer controller.
 */
public class SettingsController
        implements CameraConfigManager.SettingsListener {

    /**
     * The constant to use for debug.
     */
    public static final String TAG = "SettingsController";
    /**
     * The flag of whether this version has settings customization.
     */
    public static final boolean sIsSettingsCustomizationIn = false;

    /**
     * The indexes of the reset settings item in the camera and video order arrays.
     */
    private static final int INDEX_OF_RESET_SETTINGS_CAMERA = SettingsCustomize.
            NUMBER_OF_CAMERA_SETTINGS_ARRAY - 1;
    private static final int INDEX_OF_RESET_SETTINGS_VIDEO = SettingsCustomize.
            NUMBER_OF_VIDEO_SETTINGS_ARRAY - 1;

    /**
     * The constants to use for settings drawer position.
     */
    private static final int sDropPositionLandX[] = { 0, 266, 523, 768 };
    /**
     * Pixel boundaries that getPosition searches, keeping band i when a[i] <= v <= a[i+1]. The 4 X
     * entries give landscape columns 0-2 and the 6 Y entries give rows 0-4. For example, raw x 300
     * lies between 266 and 523, so it is column 1.
     */
    private static final int sDropPositionLandY[] = { 0, 96, 192, 288, 384, 480 };
    /**
     * Portrait X boundaries run in descending order and are read with isReversed, so band i holds
     * a[i] >= v >= a[i+1]; raw x 400 lies between 480 and 384 and gives column 0.
     */
    private static final int sDropPositionPortX[] = { 480, 384, 288, 192, 96, 0 };
    /**
     * Four portrait Y boundaries give rows 0-2. Row 2 is the one that getOrderPortrait shifts for
     * a partly filled last row.
     */
    private static final int sDropPositionPortY[] = { 0, 107, 205, 286 };

    /**
     * The constants to use for identifying the type of settings dialog.
     */
    private static final int DIALOG_TYPE_NORMAL = 0;
    /**
     * Each dialog type is also the position in mDialogList that getDialog reads with get(type). A
     * dialog for a type must therefore be inserted by addDialog at exactly that index.
     */
    private static final int DIALOG_TYPE_CAPTURING_MODE = 1;
    private static final int DIALOG_TYPE_GEOTAG = 2;
    private static final int DIALOG_TYPE_EV = 3;
    private static final int DIALOG_TYPE_WHITE_BALANCE = 4;
    private static final int DIALOG_TYPE_RESET = 5;
    private static final int DIALOG_TYPE_CAMERA_MODE = 6;

    /**
     * The number of advanced buttons.
     */
    public static final int NUMBER_OF_ADVANCED = 0;
    /**
     * The number of quick buttons.
     */
    public static final int NUMBER_OF_QUICK = 2;

    /**
     * Layout that holds the dialogs. setupBaseView gives it touch, key and focus listeners;
     * releaseBaseView strips those again and removes all of its children.
     */
    private RelativeLayout mBaseView;
    private SettingsCategory mCategory;
    private ArrayList<SettingsDialogInterface> mDialogList;
    /**
     * Dialog last chosen by getDialog for mDialogCategory. It is null until the first
     * openDialogImpl, which is why isDialogDisplaying tests it for null.
     */
    private SettingsDialogInterface mDialog;
    /**
     * Starts at 1 and is passed to getOrderArray on every lookup of the order array.
     */
    private int mMode;
    private int mOrientation;
    /**
     * True from a successful open in openDialogImpl until closeDialog. The key listener, the
     * drawer touch routing and createDummyEvent all branch on it.
     */
    private boolean mIsDialogOpen;
    /**
     * Set by setValue only when a new value is written; cleared on each successful open.
     */
    private boolean mValueChanged;
    /**
     * Settings key (a CameraSettings or VideoSettings constant) of the dialog being shown, copied
     * out of the order array by openDialog.
     */
    private Object mDialogCategory;
    private String mDialogValue;

    private CameraConfigManager mConfigManager;
    private Context mContext;
    private boolean mHasLongPressed = false;
    /**
     * Copy of the ACTION_DOWN that hit a quick button. createDummyEvent replays it at most once,
     * as UP or CANCEL, and then nulls it.
     */
    private MotionEvent mDownMotion;
    /**
     * Button under the finger at ACTION_DOWN. It is null when the touch started outside the quick
     * slots, and it is cleared after a tap and on drop.
     */
    private SettingsButton mDownView;
    /**
     * Receives every event that onTouchEventFromSettingsDrawer passes on, including replayed dummy
     * events.
     */
    private SettingsButton mTargetButton;
    /**
     * Raw screen position of the long press, cut to whole pixels. startDragging uses it to place
     * the drag image relative to the button.
     */
    private float mLongPressedX;
    private float mLongPressedY;
    /**
     * Floating copy of a button being dragged. A non-null value means a drag is in progress, and
     * dropButton clears it.
     */
    private SettingsDragView mDragView;
    private GestureDetector mGestureDetector;
    private CategoryModificationListener mCategoryModificationListener;
    /**
     * Holds ADVANCED_FULL only until the first updateCategory, which sets it from the number of
     * selectable settings.
     */
    private DisplayedCategory mDisplayedCategory = DisplayedCategory.ADVANCED_FULL;

    private OnSettingsStateListener mStateListener;

    /**
     * The enum definition of the types representing displayed advanced
     * category.
     */
    public enum DisplayedCategory {
        /**
         * The type that quick settings are only displayed.
         */
        QUICK_ONLY,
        /**
         * The type that quick settings and two advanced settings are only
         * displayed.
         */
        ADVANCED_HALF,
        /**
         * The type that quick settings and four advanced settings are only
         * displayed.
         */
        ADVANCED_FULL,
    }

    /**
     * This listener is used when some onscreen button is clicked.
     */
    private View.OnTouchListener mCategoryListener;
    /**
     * One instance shared by every dialog registered through addDialog.
     */
    private DialogListener mDialogListener;
    /**
     * Camera orders keyed by capturing sub-mode ("NORMAL", "SCENE_RECOGNITION", "SMILE_DETECTION")
     * for the main camera and by "FRONT" for the front camera, matching the lookup in
     * getCameraOrder. Built lazily by updateOrderMap.
     */
    private HashMap<String, CameraSettings[]> mCameraOrderMap;
    /**
     * Video orders keyed by "CHANGE_MODE_IN_VIDEO" for the main camera and "FRONT" for the front
     * camera, as updateOrderMap stores them.
     */
    private HashMap<String, VideoSettings[]> mVideoOrderMap;

    /**
     * The default table of order. It shouldn't have changed value.
     */
    private CameraSettings[] mOrder = {
            CameraSettings.RESOLUTION, CameraSettings.SWEEP_DIRECTION,
            CameraSettings.PHOTO_LIGHT
    };

    /**
     * Sized from SettingsCustomize and replaced by switchOrderTable. onCategoryTapped and
     * isSelectable compare button tags against its length.
     */
    private CameraSettings[] mCameraOrder = new CameraSettings[SettingsCustomize.
                                                        NUMBER_OF_CAMERA_SETTINGS_ARRAY];
    private VideoSettings[] mVideoOrder = new VideoSettings[SettingsCustomize.
                                                        NUMBER_OF_VIDEO_SETTINGS_ARRAY];

    /**
     * The interface for callback when the settings dialog is opened
     * or closed.<br>
     * @see #openDialog(int)
     * @see #closeDialog(boolean, int)
     */
    public interface OnSettingsStateListener {
        /**
         * Callback when the dialog is opened.
         */
        public void onOpenSettingsDialog();

        /**
         * Callback when the dialog is closed.
         */
        public void onCloseSettingsDialog();
    }

    /**
     * The constructor.
     *
     * @param base
     *          the RelativeLayout the settings dialogs are added to.
     * @param category
     *          onscreen button's view.
     */
    public SettingsController(RelativeLayout base, View category) {
        // The base view's context must be a CameraActivity, because it is cast to one here and in
        // many methods below.
        mContext = base.getContext();
        mMode = 1;
        mOrientation = Configuration.ORIENTATION_LANDSCAPE;
        mBaseView = base;
        // Listeners go on the base view before any child is added. createDialog then adds the
        // dialog through addView, so mBaseView must already be set.
        setupBaseView(mBaseView);
        mCategoryListener = new CategoryListener();
        // Only the first argument is read by setCategory. The category gets mCategoryListener, so
        // taps on it reach onCategoryTapped.
        setCategory(category, null, null);
        createDialog();
        mConfigManager = ((CameraActivity) mContext).getCameraConfigManager();
        // Registering as listener makes onSettingsChanged redraw the buttons when the capturing
        // mode or the geotag value changes.
        mConfigManager.setListener(this);
    }

    /**
     * Shows settings category.
     */
    public void showSettingsCategory() {
        mCategory.setVisibility(View.VISIBLE);
    }

    /**
     * Hides settings category.
     */
    public void hideSettingsCategory() {
        mCategory.setVisibility(View.INVISIBLE);
    }

    /**
     * Releases its resources.
     */
    public void release() {
        // releaseBaseView removes every child view, including the inflated dialog. removeCategory
        // then releases the category and nulls mCategory, and removeDialog releases each dialog
        // and empties mDialogList.
        mContext = null;
        if (mBaseView != null) {
            releaseBaseView(mBaseView);
            mBaseView = null;
        }
        removeCategory();
        removeDialog();
        mConfigManager = null;
    }

    /**
     * Called from onResume().
     */
    public void onResume() {
    }

    /**
     * Called from onPause().
     */
    public void onPause() {
        // Closes any open dialog without counting it as an explicit choice. Nothing happens if no
        // dialog is open.
        closeDialog(false, KeyEvent.KEYCODE_UNKNOWN);
    }

    /**
     * Sets current opened capturing mode.
     *
     * @param mode
     *            the current capturing mode.
     */
    public synchronized void setMode(int mode) {
        mMode = mode;
    }

    /**
     * Sets orientation of device.
     *
     * @param displayMode
     *            displayMode the device orientation set.
     */
    public void setOrientation(int displayMode) {
        // Stored for convertPositionToDisplayedOrder: ORIENTATION_LANDSCAPE selects the landscape
        // tables and any other value selects the portrait ones. It is then pushed to the category
        // and to each non-null dialog.
        mOrientation = displayMode;
        mCategory.updateOrientation(mOrientation);
        for (SettingsDialogInterface dialog : mDialogList) {
            if (dialog != null) {
                dialog.setOrientation(mOrientation);
            }
        }
    }

    /**
     * Writes the value for the open dialog's key only when it differs from the stored one, so
     * choosing the current value again leaves mValueChanged as it was. The preview restart depends
     * on restartPreview.
     */
    public void setValue(String value) {
        if (!alreadySet(mConfigManager, mDialogCategory, value)) {
            mDialogValue = value;
            mConfigManager.set(mDialogCategory, mDialogValue);
            mValueChanged = true;
            if (restartPreview(mDialogCategory)) {
                mConfigManager.restartPreview(mDialogCategory);
            }
        }
    }

    public String[] getValues(Object category) {
        // The order of the manager's value list becomes the order of the dialog buttons in
        // updateDialog.
        return mConfigManager.getValueList(category).toArray(new String[0]);
    }

    /**
     * Returns false when manager is null. value must be non-null because equals is called on it,
     * while a null current value just gives false.
     */
    public static boolean alreadySet(CameraConfigManager manager, Object category, String value) {
        boolean ret = false;
        if (manager != null) {
            String current = manager.get(category);
            if (value.equals(current)) {
                ret = true;
            } else {
                ret = false;
            }
        }
        return ret;
    }

    public boolean restartPreview(Object category) {
        // Returns false for every category, so setValue never asks the config manager to restart
        // the preview.
        return false;
    }

    public static boolean isOpenOnSelected(Object category) {
        boolean ret;
        // True only for the exposure and white-balance keys of either camera or video. category
        // must be non-null.
        if (category.equals(CameraSettings.EXPOSURE_SETTING)
                || category.equals(VideoSettings.EXPOSURE_SETTING)) {
            ret = true;
        } else if (category.equals(CameraSettings.WHITE_BALANCE)
                || category.equals(VideoSettings.WHITE_BALANCE)) {
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * True for a view whose Integer tag is not above both order lengths. With lengths 10 and 8,
     * for example, tag 9 passes and tag 11 fails. A null view, or a tag that is not an Integer,
     * gives false.
     */
    public boolean isSelectable(View view) {
        boolean ret = false;
        if (view == null) {
            ret = false;
        } else {
            Object order = view.getTag();
            if (order instanceof Integer) {
                int order_int = (Integer)order;
                if ((order_int > mCameraOrder.length && order_int > mVideoOrder.length)) {
                    ret = false;
                } else {
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Gets if settings drawer is open or closed.
     *
     * @return settings opened, return true; settings closed, return false.
     */
    public boolean isDialogOpen() {
        return mIsDialogOpen;
    }

    /**
     * Gets if settings drawer is displayed or hidden.
     *
     * @return settings displayed returns true; settings hidden returns false.
     */
    public boolean isDialogDisplaying() {
        // Before any dialog has been opened, mDialog is null and the result is false.
        return mDialog == null ? false : mDialog.getVisibility() == View.VISIBLE;
    }

    /**
     * Plays the test sound for shutter tone.
     *
     * @param value the specified settings value to play the sound
     * @param type the type of capturing mode
     */
    public void testSound(String value, int type) {
        int soundNo;
        // "SOUND1" maps to sound 0 and "OFF" to sound 3. Any other value returns without playing,
        // and a null value throws on equals.
        if (value.equals("SOUND1")) {
            soundNo = 0;
        } else if (value.equals("OFF")) {
            soundNo = 3;
        } else {
            return;
        }
        ShutterToneGenerator.test(type, soundNo);
    }

    /**
     * Notify the status (opened or closed) of settings dialog for controller.
     *
     * @param isOpen
     *            dialog status.
     */
    private void notifyController(boolean isOpen) {
        // Opening a dialog pauses the activity's controller (with false) and closing resumes it;
        // both casts need a live CameraActivity context.
        if (isOpen) {
            ((CameraActivity) mContext).notifyControllerPause(false);
        } else {
            ((CameraActivity) mContext).notifyControllerResume();
        }
    }

    /**
     * The class for base view's listeners.
     */
    private static class BaseViewOnFocusChangeListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
        }

    }

    private static class BaseViewOnTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false leaves every touch on the base view unconsumed, so it passes on to
            // other handlers.
            return false;
        }

    }

    /**
     * The interface implemented by settings dialogs.
     */
    public interface SettingsDialogInterface {

        /**
         * Interface for get visibility of this layout.
         *
         * @return visibility.
         */
        public int getVisibility();

        /**
         * Interface for open settings dialog.
         *
         * @param refreshLayout
         *            whether to refresh the layout.
         * @return true if the dialog is opened.
         */
        public boolean open(boolean refreshLayout);

        /**
         * Interface for close settings dialog.
         *
         */
        public void close();

        /**
         * Interface for set device orientation.
         *
         * @param orientation
         *            the specified orientation set.
         */
        public void setOrientation(int orientation);

        /**
         * Interface for set dialog title.
         *
         * @param drawableId
         *            the resource id of the title.
         * @param textSize
         *            the text size of the title.
         */
        public void setTitle(int drawableId, float textSize);

        /**
         * Interface for set dialog button.
         *
         * @param category
         *            the value the button stands for.
         * @param resourceId
         *            the icon resource id of the button.
         * @param stringId
         *            the text resource id of the button.
         * @param isSelected
         *            whether the button is selected.
         */
        public void setButton(Object category, int resourceId, int stringId, boolean isSelected);

        /**
         * Interface for set commit button.
         *
         * @return the number of buttons displayed on this dialog.
         */
        public int commit();

        /**
         * Interface for cancel dialog animation.
         */
        public void cancelAnimation();

        /**
         * Interface for setting closing animation.
         *
         */
        public void startCloseAnimation(Animation animation);

        /**
         * Interface for set listener to record if item selected is changed.
         *
         */
        public void setDialogListener(DialogListener listener);

        /**
         * Interface for release this class.
         */
        public void release();

    }


    /**
     * Callback from a dialog when an item is picked; it is registered on every dialog by
     * addDialog.
     */
    public class DialogListener {

        public void onValueChanged(Object object) {
            // A non-null choice is applied only while the activity reports settings as available,
            // and only String values reach setValue. Every branch closes the dialog explicitly.
            if (object != null && ((CameraActivity)mContext).isSettingsAvailable()) {
                if (object instanceof String) {
                    setValue((String) object);
                }

                closeDialog(true, KeyEvent.KEYCODE_UNKNOWN);
            } else if (mDialogCategory.equals(CameraSettings.RESET_SETTINGS)) {
                resetCameraOrder();
                closeDialog(true, KeyEvent.KEYCODE_UNKNOWN);
            } else {
                closeDialog(true, KeyEvent.KEYCODE_UNKNOWN);
            }
        }

    }

    /**
     * An OnTouchListener for a settings button.
     */
    private class CategoryListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean isConsumed = true;
            // The container itself (id settings_category) returns false, so its touches are not
            // consumed. Buttons consume all their events, and only ACTION_UP counts as a tap.
            if (view.getId() == R.id.settings_category) {
                return false;
            }

            switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                onCategoryTapped(view);
                break;

            default:
                break;
            }
            return isConsumed;
        }

    }

    private void setupBaseView(ViewGroup view) {
        view.setOnTouchListener(new BaseViewOnTouchListener());
        view.setOnKeyListener(new BaseViewOnKeyListener());
        view.setOnFocusChangeListener(new BaseViewOnFocusChangeListener());
    }

    /**
     * removeAllViews also detaches the dialogs that addDialog put into this layout.
     */
    private void releaseBaseView(ViewGroup view) {
        view.setOnTouchListener(null);
        view.setOnKeyListener(null);
        view.setOnFocusChangeListener(null);
        view.removeAllViews();
    }

    public void setVisibility(int visibility) {
        mBaseView.setVisibility(visibility);
    }

    private void addView(View child) {
        mBaseView.addView(child);
    }

    private void requestFocus() {
        // Focus is what lets BaseViewOnKeyListener receive keys while a dialog is open;
        // closeDialog clears it again.
        mBaseView.requestFocus();
    }

    private void clearFocus() {
        mBaseView.clearFocus();
    }

    private IBinder getWindowToken() {
        return mBaseView.getWindowToken();
    }

    /**
     * An OnKeyListener for BaseView.
     */
    private class BaseViewOnKeyListener implements View.OnKeyListener {

        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            // Keys are handled only while a dialog is open; otherwise they pass through
            // unconsumed.
            if (!mIsDialogOpen) {
                return false;
            }
            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_CAMERA:
                closeDialog(false, keyCode);
                return true;
            case KeyEvent.KEYCODE_FOCUS:
                // Only the first event of a held focus key closes the dialog. Repeats are still
                // consumed, so they do not reach other handlers.
                if (event.getRepeatCount() == 0) {
                    closeDialog(false, keyCode);
                }
                return true;
            default:
                return false;
            }
        }
    }

    /**
     * Touch event is coming from settings drawer.
     *
     * @param event
     *            The motion event.
     * @return True if the listener has consumed the event, false
     *         otherwise.
     */
    public boolean onTouchEventFromSettingsDrawer(MotionEvent event) {
        // Events are handled when no dialog is open or when the open dialog is visible. An open
        // but hidden dialog swallows them, and the method always reports the event as consumed.
        if (!mIsDialogOpen || isDialogDisplaying()) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mHasLongPressed = false;
                mDownMotion = null;
                // For example, in landscape raw (100, 50) is column 0, row 0, giving slot 0 and
                // button 0. Raw (300, 150) is column 1, row 1, giving 1 + 1*2 = 3, which is
                // outside the two quick slots, so no button is found.
                int order_new = convertPositionToDisplayedOrder(event);
                if (order_new < 0 || order_new >= NUMBER_OF_QUICK) {
                    mDownView = null;
                } else {
                    mDownView = mCategory.getButton(order_new);
                }
                mTargetButton = mDownView;
                if (mDownView != null) {
                    // A copy of the down event is kept only when a button was hit, for
                    // createDummyEvent to replay later.
                    mDownMotion = MotionEvent.obtain(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                // After a long press with no down view, the stored down is replayed in place of
                // this event; if none is stored, the event is swallowed.
                if (mHasLongPressed) {
                    if (mDownView == null) {
                        event = createDummyEvent();
                        if (event == null) {
                            return true;
                        }
                    }
                } else {
                    // On a plain tap on a tagged button the dialog opens. If it did not open, the
                    // button gets CANCEL instead of UP.
                    if (mDownView != null && mDownView.getTag() != null) {
                        onCategoryTapped(mDownView);
                        if (!mIsDialogOpen) {
                            event.setAction(MotionEvent.ACTION_CANCEL);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                // During a drag that has dropped its down view, each move or cancel is replaced by
                // the one replay of the stored down event.
                if (mHasLongPressed && mDownView == null) {
                    event = createDummyEvent();
                    if (event == null) {
                        return true;
                    }
                }
                break;
            default:
                break;
            }
            // The possibly replaced event goes to the button touched at ACTION_DOWN, so it can
            // show its pressed and released looks.
            if (mTargetButton != null) {
                mTargetButton.onTouchEvent(event);
            }
        }
        return true;
    }

    @Override
    public void onSettingsChanged(Object object, String value, boolean isChanged) {
        // A change of capturing mode redraws the buttons only while the camera mode is "MAIN"; a
        // geotag change always redraws them. The enum constants are compared by identity.
        if (object == CameraSettings.CAPTURING_MODE
                && mConfigManager.get(CameraSettings.CAMERA_MODE).equals("MAIN")) {
            updateCategory(getOrderArray(mMode, false));
        }
        if (object == CameraSettings.GEO_TAG) {
            updateCategory(getOrderArray(mMode, false));
        }
    }

    private void createDialog() {
        mDialogList = new ArrayList<SettingsDialogInterface>();
        mDialogListener = new DialogListener();
        // The root of settings_dialog must implement SettingsDialogInterface, or the cast in
        // addDialog throws ClassCastException.
        View settingsDialog = ((CameraActivity) mContext).getLayoutInflater().inflate(
                R.layout.settings_dialog,
                null);
        addDialog(DIALOG_TYPE_NORMAL, settingsDialog);
    }

    private void addDialog(int index, View view) {
        // The list position is the dialog type, so index may not exceed the current list size.
        mDialogList.add(index, (SettingsDialogInterface)view);
        if (view != null) {
            ((SettingsDialogInterface)view).setDialogListener(mDialogListener);
            view.setVisibility(View.INVISIBLE);
        }
        addView(view);
    }

    private SettingsDialogInterface getDialog(Object key) {
        SettingsDialogInterface dialog;
        // Camera and video variants of a key share a dialog type; any key not listed here uses the
        // normal dialog.
        if (key.equals(CameraSettings.CAPTURING_MODE) || key.equals(VideoSettings.CAPTURING_MODE)) {
            dialog = mDialogList.get(DIALOG_TYPE_CAPTURING_MODE);
        } else if (key.equals(CameraSettings.EXPOSURE_SETTING)
                || key.equals(VideoSettings.EXPOSURE_SETTING)) {
            dialog = mDialogList.get(DIALOG_TYPE_EV);
        } else if (key.equals(CameraSettings.GEO_TAG)) {
            dialog = mDialogList.get(DIALOG_TYPE_GEOTAG);
        } else if (key.equals(CameraSettings.WHITE_BALANCE)
                || key.equals(VideoSettings.WHITE_BALANCE)) {
            dialog = mDialogList.get(DIALOG_TYPE_WHITE_BALANCE);
        } else if (key.equals(CameraSettings.RESET_SETTINGS)
                || key.equals(VideoSettings.RESET_SETTINGS)) {
            dialog = mDialogList.get(DIALOG_TYPE_RESET);
        } else if (key.equals(CameraSettings.CAMERA_MODE)
                || key.equals(VideoSettings.CAMERA_MODE)) {
            dialog = mDialogList.get(DIALOG_TYPE_CAMERA_MODE);
        } else {
            dialog = mDialogList.get(DIALOG_TYPE_NORMAL);
        }
        return dialog;
    }

    /**
     * Releases each non-null dialog and then empties the list, so getDialog cannot be used until
     * createDialog runs again.
     */
    public void removeDialog() {
        for (SettingsDialogInterface dialog : mDialogList) {
            if (dialog != null) {
                dialog.release();
            }
        }
        mDialogList.clear();
    }

    public void openResetSettingsDialog() {
    }

    public void openGeotagSettingsDialog() {
        // Opens the geotag dialog only when GEO_TAG is in the current order array; getIndex
        // returns -1 when it is not.
        int index = getIndex(CameraSettings.GEO_TAG);
        if (index >= 0) {
            openDialog(index);
        }
    }

    /**
     * Open the settings dialog for indicate button.
     *
     * @param order
     *            The index of the category in the order array.
     */
    public void openDialog(int order) {
        // When the activity refuses a new window, the buttons are only redrawn. Tapping the
        // category whose dialog is already open closes it. order must be below the length of the
        // order array, which has the three entries of mOrder.
        if (!((CameraActivity)mContext).canOpenWindow()) {
            cancelOpenDialog();
        } else {
            Object[] orderArray = getOrderArray(mMode, false);
            if (mIsDialogOpen && orderArray[order].equals(mDialogCategory)) {
                closeDialog(true, KeyEvent.KEYCODE_UNKNOWN);
            } else {
                mDialogCategory = orderArray[order];
                openDialogImpl();
            }
        }
    }

    private void openDialogImpl() {
        // Opening over an open dialog first cancels its animation. The old dialog is closed only
        // when it is a different object, so one dialog is refilled in place.
        if (mIsDialogOpen) {
            mDialog.cancelAnimation();
            if (!mDialog.equals(getDialog(mDialogCategory))) {
                mDialog.close();
            }
        }
        mDialog = getDialog(mDialogCategory);
        mDialogValue = mConfigManager.get(mDialogCategory);
        int number = updateDialog(mDialogCategory, mDialogValue);
        // A dialog whose commit reports exactly one item is not opened, since there is nothing to
        // choose, and this is handled like a failed open.
        if (number == 1) {
            mIsDialogOpen = false;
        } else {
            mIsDialogOpen = mDialog.open(true);
        }
        if (mIsDialogOpen) {
            mValueChanged = false;
            // When the dialog was opened from code rather than a touch, the selected button is
            // found by its displayed slot; otherwise the touched button is highlighted.
            if (mDownView == null) {
                mCategory.setSelected(getDisplayedOrder(mDialogCategory));
            } else {
                mCategory.setSelected(mDownView);
            }
            requestFocus();
        } else {
            cancelOpenDialog();
        }
        // These run whether or not the open succeeded, so a failed open still shows the category
        // and resumes the controller.
        setCategoryVisibility();
        notifyController(mIsDialogOpen);
    }

    private void cancelOpenDialog() {
        // Redraws the buttons from the current order array while holding the lock that
        // updateCategory also takes.
        synchronized (this) {
            Object[] orderArray = getOrderArray(mMode, false);
            updateCategory(orderArray);
        }
    }

    /**
     * Close settings dialog.
     *
     * @param isExplicit
     *            explicit or not.
     */
    public void closeDialog(boolean isExplicit, int keyCode) {
        // Does nothing when no dialog is open. Otherwise the buttons are redrawn, the dialog is
        // closed, focus is cleared so keys stop reaching the key listener, the category is shown
        // again, the controller resumes and the state listener is told.
        if (mIsDialogOpen) {
            synchronized (this) {
                Object[] orderArray = getOrderArray(mMode, false);
                updateCategory(orderArray);
            }
            mIsDialogOpen = false;
            mDialog.close();
            clearFocus();
            setCategoryVisibility();
            notifyController(mIsDialogOpen);
            if (mStateListener != null) {
                mStateListener.onCloseSettingsDialog();
            }
        }
    }

    /**
     * Update Dialog items during open/until close.
     *
     * @param category
     *            The key of category in CameraConfigManager
     * @param value
     *            Currebt category value in CameraConfigManager
     * @return Numbers of Items in this Dialog.
     */
    public int updateDialog(Object category, String value) {
        // The title uses the category's resource at index 0 with a text size of 14. One button is
        // added for each allowed value, and only the value equal to the current one is marked
        // selected.
        int titleId = SettingsResources.getCategoryResourceId(category, 0);
        mDialog.setTitle(titleId, 14.0f);
        String[] valueList = getValues(category);
        for (String mValueList : valueList) {
            int drawableId = SettingsResources.getDrawableResourceId(category, mValueList);
            int valueTextId = SettingsResources.getValueTextResourceId(category, mValueList);
            boolean isSelected = false;
            if (mValueList.equals(value)) {
                isSelected = true;
            }
            mDialog.setButton(mValueList, drawableId, valueTextId, isSelected);
        }
        // The count returned here is what openDialogImpl compares with 1.
        return mDialog.commit();
    }

    /**
     * Sets category view.
     *
     * @param category
     *            the view to set as category view.
     * @param tmp_category1
     *            useless parameter.
     * @param tmp_category2
     *            useless parameter.
     */
    public void setCategory(View category, View tmp_category1, View tmp_category2) {
        if (category == null) {
            mCategory = null;
        } else if (category instanceof SettingsCategory) {
            mCategory = (SettingsCategory)category;
        }
        if (mCategory != null) {
            mCategory.setup();
            mCategory.setListener(mCategoryListener);
        }
    }

    /**
     * Remove settings category object.
     */
    public void removeCategory() {
        if (mCategory != null) {
            mCategory.release();
        }
        // Passing null clears mCategory, so every later use of the category needs setCategory to
        // be called again.
        setCategory(null, null, null);
    }

    /**
     * Gets quick settings category.
     *
     * @return quick settings category set successfully return
     *         SettingsCategory.
     */
    public SettingsCategory getQuickCategory() {
        return mCategory;
    }

    /**
     * Gets displayed advanced category type.
     *
     * @return quick and advcanced category types.
     */
    public synchronized DisplayedCategory getDisplayedCategory() {
        return mDisplayedCategory;
    }

    private void setCategoryVisibility() {
        if (mIsDialogOpen) {
            // While a dialog is open, the category is hidden only when the activity's display size
            // equals 1. Once closed, it is shown again if INVISIBLE; GONE is left alone.
            if (((CameraActivity) mContext).getDisplaySize() == 1) {
                mCategory.setVisibility(View.INVISIBLE);
            }
        } else if (mCategory.getVisibility() == View.INVISIBLE) {
                mCategory.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Update category displayed depending on orientation and dialog for quick
     * and advanced settings.
     *
     * @param order
     *            the type of settings order table.
     */
    public synchronized void updateCategory(Object[] order) {
        int count = 0;
        int resourceId;
        int textId;
        boolean isSelectalbe;
        // The walk stops at the first reset entry. Each selectable setting raises count, and while
        // count is at most NUMBER_OF_QUICK it gets a button at its order index i. For example,
        // three selectable entries fill two buttons and leave count 3, giving ADVANCED_HALF.
        for (int i = 0; i < order.length; i++) {
            isSelectalbe = false;
            if (order[i] == CameraSettings.RESET_SETTINGS
                    || order[i] == VideoSettings.RESET_SETTINGS) {
                break;
            }
            String value = mConfigManager.get(order[i]);
            resourceId = SettingsResources.getDrawableResourceId(order[i], value);
            textId = SettingsResources.getCategoryResourceId(order[i], 0);
            if (mConfigManager.isSelectable(order[i])) {
                count++;
                isSelectalbe = true;
            } else {
                isSelectalbe = false;
            }
            if (count <= NUMBER_OF_QUICK && isSelectalbe) {
                    mCategory.setButton(i, resourceId, textId, mCategoryModificationListener);
                }
            }
        // Empty quick slots get blank buttons: one selectable setting, for example, yields one
        // real and one blank button, and count 1 gives QUICK_ONLY.
        if (count < NUMBER_OF_QUICK) {
            for (int i = count; i < NUMBER_OF_QUICK; i++) {
                if (i < NUMBER_OF_QUICK) {
                    mCategory.setBlankButton(null, mCategoryModificationListener);
                }
            }
        }
        // Counts up to NUMBER_OF_QUICK give QUICK_ONLY, counts up to 4 give ADVANCED_HALF, and any
        // larger count gives ADVANCED_FULL.
        if (count <= NUMBER_OF_QUICK) {
            mDisplayedCategory = DisplayedCategory.QUICK_ONLY;
        } else if (count <= 4) {
            mDisplayedCategory = DisplayedCategory.ADVANCED_HALF;
        } else {
            mDisplayedCategory = DisplayedCategory.ADVANCED_FULL;
        }
        mCategory.commit();
        mCategory.setVisibility(View.VISIBLE);
    }

    public void updateCategory() {
        synchronized (this) {
            Object[] orderArray = getOrderArray(mMode, false);
            updateCategory(orderArray);
        }
    }

    /**
     * On Category Tapped.
     *
     * @param view
     *            Category to be tapped.
     */
    protected void onCategoryTapped(android.view.View view) {
        if (view != null) {
            if (view.getId() != R.id.settings_category) {
                Object order = view.getTag();
                if (order instanceof Integer) {
                    // A tag above both order lengths shows a popup message with the tag as its id.
                    // Any other Integer tag opens the dialog at that order index, and the listener
                    // is told only if the dialog really opened.
                    int order_int = (Integer)order;
                    if (order_int > mCameraOrder.length
                            && order_int > mVideoOrder.length) {
                        ((CameraActivity) mContext).getMessagePopup()
                            .showMessage(order_int, 0);
                    } else {
                            openDialog(order_int);
                            if (mIsDialogOpen && mStateListener != null) {
                                mStateListener.onOpenSettingsDialog();
                            }
                    }
                }
            }
            // Cleared only after openDialog, because openDialogImpl reads mDownView to choose the
            // button to highlight.
            mDownView = null;
        }
    }

    public static void setButtonSelected(View view, boolean isSelected, boolean isSquare) {
        if (isSelected) {
            view.setSelected(true);
        } else {
            view.setSelected(false);
        }
        // A selected view gets the square or rectangular highlight; an unselected view has its
        // background removed.
        if (view.isSelected()) {
            if (isSquare) {
                setButtonBackground(view, R.drawable.cam_dialog_item_highlighted_square_icn);
            } else {
                setButtonBackground(view, R.drawable.cam_dialog_item_highlighted_rect_icn);
            }
        } else {
            setButtonBackground(view, -1);
        }
    }

    public static void setButtonPressed(View view, boolean isSquare) {
        if (isSquare) {
            setButtonBackground(view, R.drawable.cam_dialog_item_pressed_square_icn);
        } else {
            setButtonBackground(view, R.drawable.cam_dialog_item_pressed_rect_icn);
        }
    }

    public static void clearButtonPressed(View view) {
        setButtonBackground(view, -1);
    }

    private static void setButtonBackground(View view, int resourceId) {
        // Any id of 0 or less (callers pass -1) removes the background instead of loading a
        // resource.
        if (resourceId > 0) {
            view.setBackgroundResource(resourceId);
        } else {
            view.setBackgroundDrawable(null);
        }
    }

    public static void clearButtonList(ArrayList<SettingsButton> list) {
        // Releases each non-null button and then empties the list the caller passed in.
        for (SettingsButton button : list) {
            if (button != null) {
                button.release();
            }
        }
        list.clear();
    }

    private void prepareCustomize(Context context) {
        // Until this runs, both fields are null. updateCategory passes
        // mCategoryModificationListener to the buttons as it stands.
        mGestureDetector = new GestureDetector(context, new GestureListener());
        mCategoryModificationListener = new CategoryModificationListener();
    }

    private void suspendCustomize() {
        // Any drag in progress is finished with the replayed down event. The touch state is then
        // cleared, and setOrder saves every order through the config manager.
        MotionEvent event = createDummyEvent();
        if (event != null) {
            mCategoryModificationListener.finish(event);
        }

        mHasLongPressed = false;
        mDownView = null;
        mTargetButton = null;
        setOrder();
    }

    private void clearOrderMap() {
        if (mCameraOrderMap != null) {
            mCameraOrderMap.clear();
        }
        if (mVideoOrderMap != null) {
            mVideoOrderMap.clear();
        }
    }

    private void updateOrderMap() {
        if (mCameraOrderMap == null) {
            mCameraOrderMap = new HashMap<String, CameraSettings[]>();
        }
        if (mVideoOrderMap == null) {
            mVideoOrderMap = new HashMap<String, VideoSettings[]>();
        }

        // Each stored order string is parsed against the default for its mode. Main camera orders
        // are keyed by sub-mode and the front camera's by "FRONT", as getCameraOrder looks them
        // up.
        CameraSettings[] order0 = readCameraOrder("MAIN", "NORMAL");
        CameraSettings[] order1 = readCameraOrder("MAIN", "SCENE_RECOGNITION");
        CameraSettings[] order2 = readCameraOrder("MAIN", "SMILE_DETECTION");
        CameraSettings[] order4 = readCameraOrder("FRONT", "NORMAL");
        mCameraOrderMap.put("NORMAL", order0);
        mCameraOrderMap.put("SCENE_RECOGNITION", order1);
        mCameraOrderMap.put("SMILE_DETECTION", order2);
        mCameraOrderMap.put("FRONT", order4);

        VideoSettings[] order5 = readVideoOrder("MAIN");
        VideoSettings[] order6 = readVideoOrder("FRONT");
        mVideoOrderMap.put("CHANGE_MODE_IN_VIDEO", order5);
        mVideoOrderMap.put("FRONT", order6);

    }

    private void resetCameraOrder() {
        // Each entry gets a clone of the default, so later edits to the map's arrays leave the
        // shared SettingsCustomize arrays untouched. mCameraOrderMap must already exist.
        mCameraOrderMap.put("NORMAL", getCameraDefaultOrder("MAIN",
                "NORMAL").clone());
        mCameraOrderMap.put("SCENE_RECOGNITION", getCameraDefaultOrder(
                "MAIN",
                "SCENE_RECOGNITION").clone());
        mCameraOrderMap.put("SMILE_DETECTION", getCameraDefaultOrder("MAIN",
                "SMILE_DETECTION").clone());
        mCameraOrderMap.put("FRONT", getCameraDefaultOrder("FRONT", "" ).clone());

        resetOrderArray(1);
    }

    /**
     * Turns the stored down into UP while a dialog is open and into CANCEL otherwise, then returns
     * a new copy. mDownMotion is nulled, so each down is replayed at most once; null is returned
     * when none is stored.
     */
    private MotionEvent createDummyEvent() {
        MotionEvent event = null;
        if (mDownMotion != null) {
            if (mIsDialogOpen) {
                mDownMotion.setAction(MotionEvent.ACTION_UP);
            } else {
                mDownMotion.setAction(MotionEvent.ACTION_CANCEL);
            }
            event = MotionEvent.obtain(mDownMotion);
        }
        mDownMotion = null;
        return event;
    }

    /**
     * Long press listener which can change order.
     *
     */
    private class GestureListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A single tap opens the dialog for the touched button. If a long press already
            // happened and a stored down is left, the target button also gets the replayed event
            // so it ends its pressed state.
            onCategoryTapped(mDownView);
            if (mHasLongPressed && mDownMotion != null && mTargetButton != null) {
                MotionEvent event = createDummyEvent();
                if (event != null) {
                    mTargetButton.onTouchEvent(event);
                }
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (mCategory == null) {
                return;
            }
            boolean isOneShot = ((CameraActivity) mContext).
                                                    isLaunchAsOneShotCapturingMode();
            // The long press is ignored in one-shot launch mode, when the category is in its half
            // state, or when the touched button is not selectable. Otherwise it marks the press,
            // vibrates for 35 ms and starts dragging that button.
            if (!isOneShot && !mCategory.isStateHalf() && isSelectable(mDownView)) {
                mHasLongPressed = true;
                mCategory.clearPressed();
                mLongPressedX = (int)e.getRawX();
                mLongPressedY = (int)e.getRawY();
                Vibrator vibrator = (Vibrator)
                        mContext.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(35);
                startDragging(mDownView);
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

    }

    /**
     * Touch Listener to detect modifying order of category.
     *
     */
    private class CategoryModificationListener implements View.OnTouchListener {

        /**
         * mOriginalOrder is the dragged button's tag at ACTION_DOWN. mPreviousOrder is the order
         * index it occupied after the last accepted swap.
         */
        int mOriginalOrder;
        int mPreviousOrder;

        @Override
        public synchronized boolean onTouch(View view, MotionEvent event) {
            // Events count only while a down view exists. Every event, handled or not, is also fed
            // to the gesture detector, and all are consumed.
            if (mDownView != null) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Object tag = mDownView.getTag();
                    if (tag instanceof Integer) {
                        mOriginalOrder = (Integer) tag;
                        mPreviousOrder = mOriginalOrder;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mDragView != null) {
                        dragButton(event);
                        // The pointer position is mapped to a slot, and the slot to an order index
                        // through that button's tag. A swap happens only when this index differs
                        // from the last one.
                        int positionOder = convertPositionToDisplayedOrder(event);
                        int itemOder = convertDisplayedOrderToIndex(positionOder);
                        if (mPreviousOrder != itemOder) {
                            if (changeOrder(mOriginalOrder, mPreviousOrder, itemOder)) {
                                updateCategory(getOrderArray(mMode, true));
                                hideButton(positionOder);
                                mPreviousOrder = itemOder;
                            } else {
                                // When the swap is refused, for example because the pointer left
                                // the slots and the index is -1, the real order is copied back
                                // into the drag order and the original slot is hidden again.
                                copyOrderArray(getOrderArray(mMode, true), getOrderArray(mMode,
                                        false));
                                mPreviousOrder = mOriginalOrder;
                                updateCategory(getOrderArray(mMode, true));
                                positionOder = convertIndexToDisplayedOrder(mOriginalOrder);
                                hideButton(positionOder);
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    finish(event);
                    break;
                }
                mGestureDetector.onTouchEvent(event);
            }
            return true;
        }

        public synchronized void finish(MotionEvent event) {
            // With no drag in progress, nothing happens. Otherwise a last swap is applied at the
            // release point, the button is dropped, and the buttons are redrawn from the real
            // order.
            if (mDragView != null) {
                int positionOder = convertPositionToDisplayedOrder(event);
                int itemOder = convertDisplayedOrderToIndex(positionOder);
                changeOrder(mOriginalOrder, mPreviousOrder, itemOder);
                dropButton(event);
                updateCategory(getOrderArray(mMode, false));
            }
        }

    }

    public int getIndex(Object catgory) {
        // Linear search in the current order array that returns the first match, or -1. catgory
        // must be non-null.
        Object[] order = getOrderArray(mMode, false);
        for (int i = 0; i < order.length; i++) {
            if (catgory.equals(order[i])) {
                return i;
            }
        }
        return -1;
    }

    public int getDisplayedOrder(Object category) {
        // Counts only selectable entries, so the result is the button slot. For example, with
        // order [A not selectable, B, C], C gives 1, and an absent or unselectable key gives -1.
        Object[] order = getOrderArray(mMode, false);
        int displayedOrder = 0;
        for (int i = 0; i < order.length; i++) {
            if (mConfigManager.isSelectable(order[i])) {
                if (category.equals(order[i])) {
                    return displayedOrder;
                }
                displayedOrder++;
            }
        }
        return -1;
    }

    public synchronized Object[] getOrderArray(int mode,
            boolean isDragging) {
        // Each call builds a new CameraSettings array copied from mOrder, whatever mode and
        // isDragging are. Callers always get the three mOrder entries in a fresh array.
        Object[] order = new CameraSettings[mOrder.length];
        System.arraycopy(mOrder, 0, order, 0, order.length);
        return order;
    }

    private void copyOrderArray(Object[] distOrder, Object[] srcOrder) {
        // Copies distOrder.length entries, so srcOrder must be at least that long.
        for (int i = 0; i < distOrder.length; i++) {
            distOrder[i] = srcOrder[i];
        }
    }

    public void resetOrderArray(int mode) {
        // The MAIN / SCENE_RECOGNITION default order is copied into the order array, and the drag
        // order is then copied from the real one.
        Object[] defaultOrder = getCameraDefaultOrder("MAIN", "SCENE_RECOGNITION");
        copyOrderArray(getOrderArray(mode, false), defaultOrder);
        copyOrderArray(getOrderArray(mode, true), getOrderArray(mode, false));
    }

    private void applyOrder(int mode, Object[] order1, Object[] order2) {
        copyOrderArray(order1, order2);
        synchronized (this) {
            updateCategory(getOrderArray(mode, false));
        }
    }

    public void switchOrderTable(int mode, String curMode, String subMode) {
        // The maps are built on first use. A "FRONT" mode selects the "FRONT" entry and any other
        // mode selects its sub-mode entry, which is null when no such key is stored.
        if (mCameraOrderMap == null) {
            updateOrderMap();
        }
        mCameraOrder = getCameraOrder(curMode, subMode);
    }

    /**
     * @param previous_order
     *            previous dragged order
     * @param new_order
     *            dragged order
     * @param original_order
     *            Original order of the button
     * @return true if order is changed
     */
    private synchronized boolean changeOrder(int original_order, int previous_order, int new_order) {
        boolean ret = false;
        // Equal or negative indexes are rejected with false.
        if (previous_order == new_order || original_order < 0 || previous_order < 0
                || new_order < 0) {
            return ret;
        }
        Object[] dragOrder = getOrderArray(mMode, true);
        // The entry at previous_order moves to new_order, and the entry at new_order moves to
        // original_order. Example with real [A,B,C], original 0, previous 0, new 2: the result is
        // [C,B,A]. A later move to 1 (previous 2) gives [B,A,C].
        Object newTag = dragOrder[previous_order];
        Object previousTag = dragOrder[new_order];
        dragOrder[new_order] = newTag;
        dragOrder[original_order] = previousTag;

        Object[] realOrder = getOrderArray(mMode, false);
        // All other positions are restored from the real order, so the drag order is always the
        // real order with at most one swap of the original and the new position.
        for (int i = 0; i < realOrder.length; i++) {
            if (i != new_order && i != original_order) {
                dragOrder[i] = realOrder[i];
            } else if (new_order == original_order) {
                dragOrder[i] = realOrder[i];
            }

        }
        ret = true;
        return ret;
    }

    private int convertPositionToDisplayedOrder(MotionEvent event) {
        int order_new;
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            order_new = getOrderLandscape((int)event.getRawX(), (int)event.getRawY());
        } else {
            order_new = getOrderPortrait((int)event.getRawX(), (int)event.getRawY());
        }
        // Collapses every negative result, for example the -2 of a point left of column 0 in row
        // 0, to -1.
        if (order_new < 0) {
            order_new = -1;
        }
        return order_new;
    }

    private int getOrderLandscape(int x, int y) {
        x = getPosition(sDropPositionLandX, x, false);
        y = getPosition(sDropPositionLandY, y, false);
        // The index counts down each column first: column 0 holds slots 0-1 and column 1 holds
        // 2-3. Any index above INDEX_OF_RESET_SETTINGS_CAMERA - 1 becomes -1.
        int index = y + x * NUMBER_OF_QUICK;
        if (index > (INDEX_OF_RESET_SETTINGS_CAMERA - 1)) {
            index = -1;
        }
        return index;
    }

    private int getOrderPortrait(int x, int y) {
        x = getPosition(sDropPositionPortX, x, true);
        y = getPosition(sDropPositionPortY, y, false);
        // The index counts across each row first: row 0 holds slots 0-1 and row 1 holds 2-3.
        int index = x + y * NUMBER_OF_QUICK;

        // The last row may be only partly filled; shift the index back by the missing cells.
        if (y == sDropPositionPortY.length - 2) {
            // With R as INDEX_OF_RESET_SETTINGS_CAMERA, indexes on row 2 are reduced by
            // NUMBER_OF_QUICK - (R - 4), and any result below 4 becomes -1.
            int d = INDEX_OF_RESET_SETTINGS_CAMERA - y * NUMBER_OF_QUICK;
            d = NUMBER_OF_QUICK - d;
            index -= d;
            if (index < y * NUMBER_OF_QUICK) {
                index = -1;
            }
        }
        return index;
    }

    /**
     * Bounds are inclusive and the first band found wins, so a value on an inner boundary such as
     * 266 goes to the lower band, 0. A value outside the table gives -1.
     */
    private int getPosition(int position[], int x, boolean isReversed) {
        if (isReversed) {
            for (int i = 0; i < position.length - 1; i++) {
                if (position[i] >= x && x >= position[i + 1]) {
                    return i;
                }
            }
        } else {
            for (int i = 0; i < position.length - 1; i++) {
                if (position[i] <= x && x <= position[i + 1]) {
                    return i;
                }
            }
        }
        return -1;
    }

    private int convertDisplayedOrderToIndex(int order) {
        Object tag;
        // Slots outside the quick buttons give -1; inside them, the button's tag is the order
        // index.
        if (order < 0 || order >= NUMBER_OF_QUICK) {
            tag = null;
        } else {
            tag = mCategory.getButton(order).getTag();
        }
        return convertTagToIndex(tag);
    }

    private int convertIndexToDisplayedOrder(int itemOder) {
        // Searches the quick buttons for one tagged with itemOder and returns its slot, or -1.
        for (int i = 0; i < NUMBER_OF_QUICK; i++) {
            View view = mCategory.getButton(i);
            int cmpOrder = convertTagToIndex(view.getTag());
            if (itemOder == cmpOrder) {
                return i;
            }
        }
        return -1;
    }

    private int convertTagToIndex(Object tag) {
        int order = -1;
        // A null tag, or one that is not an Integer, gives -1.
        if (tag instanceof Integer) {
            order = (Integer) tag;
        }
        return order;
    }

    public CameraSettings[] getCameraOrder(String curMode, String subMode) {
        // "FRONT" is looked up under its own key, and any other camera mode under its sub-mode.
        // The map must exist and curMode must be non-null.
        return  curMode.equals("FRONT") ? mCameraOrderMap.get(curMode)
                : mCameraOrderMap.get(subMode);
    }

    public VideoSettings[] getVideoOrder(String curMode, String subMode) {
        // For the main camera the caller must pass "CHANGE_MODE_IN_VIDEO" as subMode, as setOrder
        // does, because that is the key updateOrderMap stores.
        return  curMode.equals("FRONT") ? mVideoOrderMap.get(curMode)
                : mVideoOrderMap.get(subMode);
    }

    private CameraSettings[] readCameraOrder(String curMode, String modeType) {
        String key = mConfigManager.getCameraOrder(curMode, modeType);
        CameraSettings[] defaultOrder = getCameraDefaultOrder(curMode, modeType);
        Object[] pref = parseOrder(key, defaultOrder);
        CameraSettings[] order;
        // An unparsable stored string falls back to a clone of the default. Otherwise the parsed
        // entries are copied into a new typed array, so the map never holds the default array
        // itself.
        if (pref == null) {
            order = defaultOrder.clone();
        } else {
            order = new CameraSettings[pref.length];
            for (int i = 0; i < pref.length; i++) {
                order[i] = (CameraSettings)pref[i];
            }
        }
        return order;
    }

    private VideoSettings[] readVideoOrder(String curMode) {
        String key = mConfigManager.getVideoOrder(curMode);
        VideoSettings[] defaultOrder = getVideoDefaultOrder(curMode);
        Object[] pref = parseOrder(key, defaultOrder);
        VideoSettings[] order;
        if (pref == null) {
            order = defaultOrder.clone();
        } else {
            order = new VideoSettings[pref.length];
            for (int i = 0; i < pref.length; i++) {
                order[i] = (VideoSettings) pref[i];
            }
        }
        return order;
    }

    /**
     * Parses an order string of "_"-separated indexes; returns null if it
     * does not fit the default order.
     */
    private Object[] parseOrder(String stringOrder, Object[] defaultOrder) {
        if (stringOrder == null) {
            // A missing string returns the default array object itself, which the callers then
            // copy.
            return defaultOrder;
        }
        // The string needs one number per default entry, and its last number must be length-1, so
        // the final default entry stays last. The i-th number is the position that default[i]
        // takes. For example, "1_0_2" over [A,B,C] gives [B,A,C].
        String[] order = stringOrder.split("_");
        Object[] ret = null;
        if (order.length == defaultOrder.length) {
            int index = Integer.valueOf(order[order.length - 1]);
            if (index == defaultOrder.length - 1) {
                ret = new Object[defaultOrder.length];
                for (int i = 0; i < order.length; i++) {
                    index = Integer.valueOf(order[i]);
                    // An index out of range or used twice makes the whole result null. A part that
                    // is not a number makes Integer.valueOf throw NumberFormatException.
                    if (index >= defaultOrder.length || index < 0 || ret[index] != null) {
                        ret = null;
                        break;
                    }
                    ret[index] = defaultOrder[i];
                }
            }
        }
        return ret;
    }

    private void setOrder() {
        // Saves four camera orders and two video orders. "FRONT" resolves to the "FRONT" map key
        // for both; the main video order resolves to "CHANGE_MODE_IN_VIDEO".
        setCameraOrder("MAIN", "NORMAL");
        setCameraOrder("MAIN", "SCENE_RECOGNITION");
        setCameraOrder("MAIN", "SMILE_DETECTION");
        setCameraOrder("FRONT", "NORMAL");
        setVideoOrder("MAIN", "CHANGE_MODE_IN_VIDEO");
        setVideoOrder("FRONT", "CHANGE_MODE_IN_VIDEO");
    }

    private void setCameraOrder(String curMode, String subMode) {
        String key;
        Object[] order = getCameraOrder(curMode, subMode);
        Object[] defaultOrder = getCameraDefaultOrder(curMode, subMode);
        key = getOrderString(order, defaultOrder);
        mConfigManager.setCameraOrder(key, curMode, subMode);
    }

    private void setVideoOrder(String curMode, String subMode) {
        String key;
        Object[] order = getVideoOrder(curMode, subMode);
        Object[] defaultOrder = getVideoDefaultOrder(curMode);
        key = getOrderString(order, defaultOrder);
        mConfigManager.setVideoOrder(key, curMode);
    }


    private String getOrderString(Object[] theOrder, Object[] defaultOrder) {
        String key;
        StringBuffer keyBuffer = new StringBuffer();
        // For each default entry j, writes its position in theOrder followed by "_", then drops
        // the last "_". For example, default [A,B,C] with order [B,A,C] gives "1_0_2", which
        // parseOrder turns back into [B,A,C]. If nothing matches at all, substring(0, -1) throws.
        for (int j = 0; j < defaultOrder.length; j++) {
            for (int i = 0; i < theOrder.length; i++) {
                if (theOrder[i].equals(defaultOrder[j])) {
                    keyBuffer.append(String.valueOf(i) + "_");
                    break;
                }
            }
        }
        key = keyBuffer.substring(0, keyBuffer.length() - 1);
        return key;
    }

    private void startDragging(View view) {
        Bitmap bitmap = null;
        int left = 0;
        int top = 0;
        int width = 0;
        int height = 0;
        // getViewBitmap can still throw OutOfMemoryError from its own fallback bitmap. In that
        // case the bitmap stays null and the view's size is used instead.
        try {
            bitmap = getViewBitmap(view);
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        } catch (OutOfMemoryError oom) {
            // Don't crash!
            width = view.getWidth();
            height = view.getHeight();
        }
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        // The bitmap is recycled after being handed to the drag view, and the real button is then
        // hidden so only the floating copy shows.
        startDragging(bitmap, loc[0], loc[1], left, top, width, height);
        if (bitmap != null) {
            bitmap.recycle();
        }
        view.setVisibility(View.INVISIBLE);
    }

    private synchronized void startDragging(Bitmap bitmap, int originX,
                                         int originY, int touchOffsetX, int touchOffsetY, int width,
                                         int height) {
        // The offset is the long-press point minus the view's screen origin. For example, a press
        // at (150, 220) on a view at (100, 200) gives (50, 20). The caller passes 0 for both touch
        // offsets.
        int originalOffsetX = (int) mLongPressedX - originX;
        int originalOffsetY = (int) mLongPressedY - originY;
        mDragView = new SettingsDragView(mContext, bitmap, originalOffsetX,
                originalOffsetY, touchOffsetX, touchOffsetY, width, height);
        mDragView.show(getWindowToken(), (int) mLongPressedX,
                (int) mLongPressedY);
    }

    private Bitmap getViewBitmap(View v) {
        // Focus and the pressed state are cleared first so the snapshot shows the button at rest.
        // Caching is turned on just for this capture.
        v.clearFocus();
        v.setPressed(false);
        boolean willNotCache = v.willNotCacheDrawing();
        v.setWillNotCacheDrawing(false);
        int color = v.getDrawingCacheBackgroundColor();
        // When a cache background color is set, the old cache is destroyed so that
        // buildDrawingCache makes a fresh one.
        if (color != 0) {
            v.destroyDrawingCache();
        }
        v.buildDrawingCache();
        Bitmap cacheBitmap = null;
        try {
            cacheBitmap = v.getDrawingCache();
        } catch (OutOfMemoryError e) {
            // Don't Crash!
        }
        int width;
        int height;
        float scale;
        if (cacheBitmap == null || cacheBitmap.isRecycled()) {
            width = v.getWidth();
            height = v.getHeight();
        } else {
            width = cacheBitmap.getWidth();
            height = cacheBitmap.getHeight();
        }
        Matrix matrix = new Matrix();
        scale = v.getWidth();
        // The scale widens the copy by 24 pixels. For example, a width of 96 gives 120/96 = 1.25,
        // so the copy is 120 pixels wide.
        scale = (24.0f + scale) / scale;
        matrix.setScale(scale, scale);

        if (cacheBitmap != null && !cacheBitmap.isRecycled()) {
            try {
                cacheBitmap = Bitmap.createBitmap(cacheBitmap, 0, 0, width, height, matrix, true);
            } catch (OutOfMemoryError e) {
                cacheBitmap = null;
            }
        }
        // If there is no cache or the scaled copy failed, an unscaled ARGB_4444 bitmap filled with
        // the platform's dark background is used instead.
        if (cacheBitmap == null || cacheBitmap.isRecycled()) {
            cacheBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(cacheBitmap);
            canvas.drawColor(v.getResources().getColor(android.R.color.background_dark));
        }

        // The view's earlier caching flag and background color are restored before returning.
        v.destroyDrawingCache();
        v.setWillNotCacheDrawing(willNotCache);
        v.setDrawingCacheBackgroundColor(color);
        return cacheBitmap;
    }

    private void hideButton(int order) {
        // Slot numbers of NUMBER_OF_QUICK or more are ignored.
        if (order < NUMBER_OF_QUICK) {
            mCategory.hideButton(order);
        }
    }

    private synchronized void dragButton(MotionEvent event) {
        mDragView.move((int) event.getRawX(), (int) event.getRawY());
    }

    private synchronized void dropButton(MotionEvent event) {
        // The floating view is removed and the drag and down state is cleared. The drag order is
        // copied into the real order and stored as a clone under "FRONT" or under the current
        // capturing mode. mHasLongPressed is cleared last.
        mDragView.remove();
        mDragView = null;
        mDownView = null;
        Object[] dragOrder = getOrderArray(mMode, true);
        Object[] originalOrder = getOrderArray(mMode, false);
        copyOrderArray(originalOrder, dragOrder);
        String subMode = mConfigManager.get(CameraSettings.CAPTURING_MODE);
        if (mConfigManager.get(CameraSettings.CAMERA_MODE).equals("FRONT")) {
            mCameraOrderMap.put("FRONT", (CameraSettings[])originalOrder
                    .clone());
        } else {
            mCameraOrderMap.put(subMode, (CameraSettings[])originalOrder.clone());
        }
        mHasLongPressed = false;
    }

    public static CameraSettings[] getCameraDefaultOrder(String curMode, String subMode) {
        CameraSettings[] defaultOrder;
        // "FRONT" wins whatever subMode is, which is why resetCameraOrder can pass an empty
        // sub-mode. Sub-modes not named here get the normal order.
        if (curMode.equals("FRONT")) {
            defaultOrder = SettingsCustomize.sCameraDefaultOrderFront;
        } else if (subMode.equals("SCENE_RECOGNITION")) {
            defaultOrder = SettingsCustomize.sNoFrontCameraDefaultOrderScene;
        } else if (subMode.equals("SMILE_DETECTION")) {
            defaultOrder = SettingsCustomize.sNoFrontCameraDefaultOrderSmile;
        } else {
            defaultOrder = SettingsCustomize.sNoFrontCameraDefaultOrderNormal;
        }
        return defaultOrder;
    }

    public static VideoSettings[] getVideoDefaultOrder(String curMode) {
        VideoSettings[] defaultOrder;
        // Every camera mode other than "FRONT" uses the same main-camera default.
        if (curMode.equals("FRONT")) {
            defaultOrder = SettingsCustomize.sVideoDefaultOrderFront;
        } else {
            defaultOrder = SettingsCustomize.sNoFrontVideoDefaultOrder;
        }
        return defaultOrder;
    }

    public void setStateListener(OnSettingsStateListener listener) {
        // Null is accepted; openDialog and closeDialog skip the callbacks while it is null.
        mStateListener = listener;
    }
}
