/*
 * Builds the capturing modes available on the device, tracks which one is current, and tells
 * registered listeners when the visible list changes. The constructor calls init, which fills the
 * camera list from two installed packages. It skips ids in the unable list, and skips the front
 * mode when front is unsupported; the video list stays empty. Setting the current mode switches
 * the active list only when the mode's Type changes, which sends onModeGroupDataChanged; otherwise
 * listeners get onModeGroupDataUpdated. getCount, getModeAttributes and getModePosition walk the
 * active list with one filter, so callers must pass the same notShowUnableMode value to all three
 * for positions to agree.
 */
package com.sonyericsson.android.camera.capturingmodeselector;

import android.content.Context;

import com.sonyericsson.android.camera.capturingmodeselector.util.CommonUtility;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("javadoc")
public class CapturingModeGroup {
    private static final String TAG = "CapturingModeSelectorListDataController";

    private static final String SEMCCAMERA_PACKAGE_NAME = "com.sonyericsson.android.camera";
    private static final String THREEDCAMERA_PACKAGE_NAME = "com.sonyericsson.android.camera3d";

    /**
     * Camera list at index 0, video list at index 1; getCapturingMode searches them in that order.
     */
    private ArrayList<ArrayList<CapturingModeAttributes>> mModeAttrsListList;
    private CapturingModeAttributes mCurrentModeAttrs;
    /**
     * Stays null until a non-null current mode is set, so the position queries return 0, null or
     * -1 before then.
     */
    private ArrayList<CapturingModeAttributes> mCurrentModeAttrsList;
    private ArrayList<CapturingModeAttributes> mCameraModeAttrsList = new ArrayList<CapturingModeAttributes>();
    private ArrayList<CapturingModeAttributes> mVideoModeAttrsList = new ArrayList<CapturingModeAttributes>();
    private boolean mIsFrontSupprt = true;
    /**
     * Null means every mode id is treated as enabled.
     */
    private List<CapturingModeSelectorController.CapturingModeId> mUnableModeList = null;
    private ArrayList<OnModeGroupDataChangeListner> mListners = new ArrayList<OnModeGroupDataChangeListner>();
    /**
     * Defaults to 0, under which isEnable is true for every entry because no bits are required.
     */
    private int mCurrentVisibleFlag;
    private Context mContext;

    public CapturingModeGroup(final Context context, final boolean isFrontSupprt, final List<CapturingModeSelectorController.CapturingModeId> unableModeList) {
        mContext = context;
        mIsFrontSupprt = isFrontSupprt;
        mUnableModeList = unableModeList;
        init();
    }

    private Context getContext() {
        return mContext;
    }

    /**
     * Returns false only when the unable list exists and contains modeId.
     */
    private boolean isEnableMode(final CapturingModeSelectorController.CapturingModeId modeId) {
        boolean result = true;
        if (mUnableModeList != null) {
            if (!mUnableModeList.contains(modeId)) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    private void init() {
        mModeAttrsListList = new ArrayList<ArrayList<CapturingModeAttributes>>();
        // The list objects are registered before they are filled, and the fill methods clear and
        // add in place, so these references stay valid.
        mModeAttrsListList.add(mCameraModeAttrsList);
        mModeAttrsListList.add(mVideoModeAttrsList);
        createDefaultCameraModeAttrsList();
        createDefaultVideoModeAttrsList();
    }

    private void createDefaultCameraModeAttrsList() {
        // Cleared first so that a repeated build does not duplicate entries.
        mCameraModeAttrsList.clear();
        createDefaultSemcCameraModeAttrsList();
        createDefault3DCameraModeAttrsList();
    }

    private void createDefaultSemcCameraModeAttrsList() {
        // Semc Camera
        final boolean isSemcCameraExist = CommonUtility.isPackageExist(SEMCCAMERA_PACKAGE_NAME, getContext());
        if (isSemcCameraExist) {
            if (isEnableMode(CapturingModeSelectorController.CapturingModeId.SEMCCAMERA_CAMERA_FASTCAPTURING)) {
                // No large icon or text (-1), and alwaysInvisible is true. It is therefore never
                // counted in positions, but getCapturingMode can still find it. Flag -1 enables it
                // under any visible flag.
                final CapturingModeAttributes fast = new CapturingModeAttributes(
                        CapturingModeSelectorController.CapturingModeId.SEMCCAMERA_CAMERA_FASTCAPTURING,
                        CapturingModeAttributes.Type.Camera,
                        com.sonyericsson.android.camera3d.R.drawable.cam_cap_mode_scene_recognition_icn,
                        -1, -1, -1, true);
                mCameraModeAttrsList.add(fast);
            }

            if (isEnableMode(CapturingModeSelectorController.CapturingModeId.SEMCCAMERA_CAMERA_SCENERECOGNITION)) {
                final CapturingModeAttributes sceneRecognition = new CapturingModeAttributes(
                        CapturingModeSelectorController.CapturingModeId.SEMCCAMERA_CAMERA_SCENERECOGNITION,
                        CapturingModeAttributes.Type.Camera,
                        com.sonyericsson.android.camera3d.R.drawable.cam_cap_mode_scene_recognition_icn,
                        com.sonyericsson.android.camera3d.R.drawable.cam_cap_mode_scene_recognition_large_icn,
                        com.sonyericsson.android.camera3d.R.string.cam_strings_capturing_mode_scene_recognition_short_txt,
                        -1, false);
                mCameraModeAttrsList.add(sceneRecognition);
            }

            if (isEnableMode(CapturingModeSelectorController.CapturingModeId.SEMCCAMERA_CAMERA_NORMAL)) {
                final CapturingModeAttributes normal = new CapturingModeAttributes(
                        CapturingModeSelectorController.CapturingModeId.SEMCCAMERA_CAMERA_NORMAL,
                        CapturingModeAttributes.Type.Camera,
                        com.sonyericsson.android.camera3d.R.drawable.cam_cap_mode_normal_icn,
                        com.sonyericsson.android.camera3d.R.drawable.cam_cap_mode_normal_large_icn,
                        com.sonyericsson.android.camera3d.R.string.cam_strings_capturing_mode_normal_short_txt,
                        -1, false);
                mCameraModeAttrsList.add(normal);
            }

            if (mIsFrontSupprt) {
                if (isEnableMode(CapturingModeSelectorController.CapturingModeId.SEMCCAMERA_CAMERA_FRONT)) {
                    final CapturingModeAttributes front = new CapturingModeAttributes(
                            CapturingModeSelectorController.CapturingModeId.SEMCCAMERA_CAMERA_FRONT,
                            CapturingModeAttributes.Type.Camera,
                            com.sonyericsson.android.camera3d.R.drawable.cam_cap_mode_front_camera_icn,
                            com.sonyericsson.android.camera3d.R.drawable.cam_cap_mode_front_camera_large_icn,
                            com.sonyericsson.android.camera3d.R.string.cam_strings_capturing_mode_front_camera_short_txt,
                            -1, false);
                    mCameraModeAttrsList.add(front);
                }
            }
        }
    }

    private void createDefault3DCameraModeAttrsList() {
        // 3D Camera
        final boolean is3DCameraExist = CommonUtility.isPackageExist(THREEDCAMERA_PACKAGE_NAME, getContext());
        if (is3DCameraExist) {
            if (isEnableMode(CapturingModeSelectorController.CapturingModeId.THREEDCAMERA_3DPANPRAMA)) {
                // Enable flag 1 means that, with notShowUnableMode set, it is shown only while the
                // visible flag is 0 or 1. Flag 2 gives 1&2=0, so it is hidden.
                final CapturingModeAttributes panorama3D = new CapturingModeAttributes(
                        CapturingModeSelectorController.CapturingModeId.THREEDCAMERA_3DPANPRAMA,
                        CapturingModeAttributes.Type.Camera,
                        com.sonyericsson.android.camera3d.R.drawable.cam_cap_mode_3d_panorama_icn,
                        com.sonyericsson.android.camera3d.R.drawable.cam_cap_mode_3d_panorama_large_icn,
                        com.sonyericsson.android.camera3d.R.string.cam_3d_strings_3d_sweep_panorama_short_txt,
                        1, false);
                mCameraModeAttrsList.add(panorama3D);
            }

            if (isEnableMode(CapturingModeSelectorController.CapturingModeId.THREEDCAMERA_SWEEPMULTI)) {
                // Multi-angle is reached by intent only: like fast capturing it is always
                // invisible in the list, but the button shows it and opens the camera list.
                final CapturingModeAttributes sweepMulti = new CapturingModeAttributes(
                        CapturingModeSelectorController.CapturingModeId.THREEDCAMERA_SWEEPMULTI,
                        CapturingModeAttributes.Type.Camera,
                        com.sonyericsson.android.camera3d.R.drawable.cam_3d_player_multi_angle_icn,
                        -1, -1, -1, true);
                mCameraModeAttrsList.add(sweepMulti);
            }

            if (isEnableMode(CapturingModeSelectorController.CapturingModeId.THREEDCAMERA_SWEEPPANPRAMA)) {
                final CapturingModeAttributes sweepPanorama = new CapturingModeAttributes(
                        CapturingModeSelectorController.CapturingModeId.THREEDCAMERA_SWEEPPANPRAMA,
                        CapturingModeAttributes.Type.Camera,
                        com.sonyericsson.android.camera3d.R.drawable.cam_cap_mode_sweep_panorama_icn,
                        com.sonyericsson.android.camera3d.R.drawable.cam_cap_mode_sweep_panorama_large_icn,
                        com.sonyericsson.android.camera3d.R.string.cam_3d_strings_sweep_panorama_short_txt,
                        1, false);
                mCameraModeAttrsList.add(sweepPanorama);
            }
        }
    }

    private void createDefaultVideoModeAttrsList() {
        // Left empty, so a Video current mode gives a count of 0.
        mVideoModeAttrsList.clear();
    }

    public void setCurrentModeAttributes(final CapturingModeAttributes modeAttr) {
        // A change is detected when exactly one of the old and new modes is null, or when their
        // types differ. A different mode of the same type only sends listDataUpdated. Going from a
        // mode to null marks a change but sends nothing and keeps the previous active list.
        boolean changelist = false;
        if (modeAttr == null || mCurrentModeAttrs == null) {
            if (modeAttr != mCurrentModeAttrs) {
                changelist = true;

            }

        } else {
            if (modeAttr.getType() != mCurrentModeAttrs.getType()) {
                changelist = true;

            }

        }
        // Assigned before the listeners are notified, so callbacks read the new current mode.
        mCurrentModeAttrs = modeAttr;
        if (changelist) {
            // ** Mode changed
            if (mCurrentModeAttrs != null) {
                setModeList(mCurrentModeAttrs);
                listDataChanged();
            }

        } else {
            listDataUpdated();

        }

    }

    public CapturingModeAttributes getCurrentModeAttributes() {
        return mCurrentModeAttrs;
    }

    private void setModeList(final CapturingModeAttributes modeAttr) {
        ArrayList<CapturingModeAttributes> list = null;
        // Type.Non takes the default branch and leaves the active list null.
        switch (modeAttr.getType()) {
        case Camera:
            list = mCameraModeAttrsList;
            break;
        case Video:
            list = mVideoModeAttrsList;
            break;
        default:
            break;
        }
        mCurrentModeAttrsList = list;
    }

    /**
     * Returns the first match across both lists, including always-invisible and disabled modes;
     * returns null when modeId is null or no entry matches.
     */
    public CapturingModeAttributes getCapturingMode(final CapturingModeSelectorController.CapturingModeId modeId) {
        CapturingModeAttributes result = null;
        for (final ArrayList<CapturingModeAttributes> modeList : mModeAttrsListList) {
            result = getCapturingMode(modeId, modeList);
            if (result != null) {
                break;
            }

        }

        return result;
    }

    private CapturingModeAttributes getCapturingMode(final CapturingModeSelectorController.CapturingModeId modeId,
            final ArrayList<CapturingModeAttributes> list) {
        CapturingModeAttributes result = null;
        if (modeId != null) {
            for (final CapturingModeAttributes modeAttr : list) {
                if (modeAttr != null) {
                    // equals is called on the non-null modeId, so entries with a null id simply do
                    // not match.
                    if (modeId.equals(modeAttr.getModeId())) {
                        result = modeAttr;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * The new listener is notified at once so it can build from the current state. Duplicates are
     * not checked, so adding one listener twice doubles its callbacks.
     */
    public void setDataChangeListener(final OnModeGroupDataChangeListner listener) {
        if (listener != null) {
            mListners.add(listener);
            listDataChanged(listener);
        }
    }

    /**
     * With notShowUnableMode false, only null and always-invisible entries are skipped. With it
     * true, entries not enabled for mCurrentVisibleFlag are skipped as well.
     */
    public int getCount(final boolean notShowUnableMode) {
        int count = 0;
        if (mCurrentModeAttrsList != null) {
            for (final CapturingModeAttributes modeAttr : mCurrentModeAttrsList) {
                if (modeAttr != null) {
                    if (!modeAttr.isAlwaysInvisible()) {
                        if (!notShowUnableMode || modeAttr.isEnable(mCurrentVisibleFlag)) {
                            count++;
                        }
                    }
                }
            }
        }

        return count;
    }

    /**
     * position indexes the filtered entries. For the list [fast, scene, normal, front], fast is
     * always invisible, so position 0 is scene and 2 is front. A position of 3 or more returns
     * null.
     */
    public CapturingModeAttributes getModeAttributes(final int position, final boolean notShowUnableMode) {
        CapturingModeAttributes modeAttr = null;
        if (mCurrentModeAttrsList != null) {
            int count = 0;
            for (final CapturingModeAttributes temp : mCurrentModeAttrsList) {
                if (temp != null) {
                    if (!temp.isAlwaysInvisible()) {
                        if (!notShowUnableMode || temp.isEnable(mCurrentVisibleFlag)) {
                            if (count == position) {
                                modeAttr = temp;
                                break;
                            } else {
                                count++;
                            }
                        }
                    }
                }
            }
        }

        return modeAttr;
    }
    
    /**
     * Ids are compared with == and the loop does not break, so the last match wins. The result is
     * -1 when the mode is filtered out, such as fast capturing.
     */
    public int getModePosition(final CapturingModeAttributes modeAttr, final boolean notShowUnableMode) {
        int result = -1;
        if (modeAttr != null && mCurrentModeAttrsList != null) {
            int tempresult = 0;
            for (final CapturingModeAttributes temp : mCurrentModeAttrsList) {
                if (temp != null) {
                    if (!temp.isAlwaysInvisible()) {
                        if (!notShowUnableMode || temp.isEnable(mCurrentVisibleFlag)) {
                            if (modeAttr.getModeId() == temp.getModeId()) {
                                result = tempresult;
                            }
                            tempresult++;
                        }
                    }
                }
            }
        }
        
        return result;
    }

    public int getCurrentModePosition(final boolean notShowUnableMode) {
        return getModePosition(mCurrentModeAttrs, notShowUnableMode);
    }
    
    /**
     * A new flag can change which entries pass the filter, so a full change is sent rather than an
     * update.
     */
    public void setCurrentVisibleFlag(final int flag) {
        mCurrentVisibleFlag = flag;
        listDataChanged();
    }
    
    public int getCurrentVisibleFlag() {
        return mCurrentVisibleFlag;
    }

    public void listDataChanged() {
        for (final OnModeGroupDataChangeListner listener : mListners) {
            listDataChanged(listener);
        }
    }

    public void listDataChanged(final OnModeGroupDataChangeListner listener) {
        if (listener != null) {
            listener.onModeGroupDataChanged();

        }
    }

    /**
     * Sent when the active list stays the same and only the selection within it moved.
     */
    public void listDataUpdated() {
        for (final OnModeGroupDataChangeListner listener : mListners) {
            if (listener != null) {
                listener.onModeGroupDataUpdated();

            }

        }

    }

    interface OnModeGroupDataChangeListner {
        void onModeGroupDataChanged();

        void onModeGroupDataUpdated();
    }
}
