package com.sonyericsson.android.camera3d;

import android.location.Location;

/**
 * this class has data which will be passed to JpegStillTakenCallback.
 * this is for not to hold activity context in callback.
 *
 */
public class TakenStatus {

    /**
     * it contains date when process was started, date will be passed callback thread.
     */
    public final long mDate;
    /**
     * it contains scene when process was started, scene will be passed callback thread.
     */
    public final int mScene;
    /**
     * it contains orientationMode when process was started, orientationMode will be passed callback
     * thread.
     */
    public final int mOrientationMode;
    /**
     * it contains rotation when process was started, rotation will be passed callback thread.
     */
    public final int mRotation;
    /**
     * it contains location when process was started, location will be passed callback thread.
     */
    public final Location mLocation;
    /**
     * it contains orientation when process was started, orientation will be passed callback thread.
     */
    public int mOrientation;
    /**
     * Unlike the final fields, these can change after construction, as can mOrientation and
     * mRequestId.
     */
    public int mPictureWidth;
    public int mPictureHeight;

    /**
     * it contains request id when process was started, request id will be passed callback thread.
     */
    public int mRequestId = 0;

    /**
     * Creates a instance of TakenStatus.
     *
     * @param date the date when process was started, the date will be passed callback thread.
     * @param scene the scene when process was started, the scene will be passed callback thread.
     * @param orientationMode the orientationMode when process was started, the orientationMode will
     *            be passed callback thread.
     * @param orientation the orientation when process was started, the orientation will be passed
     *            callback thread.
     * @param rotation the rotation when process was started, the rotation will be passed callback
     *            thread.
     * @param location the location when process was started, the location will be passed callback
     *            thread.
     * @param pictureWidth the pictureWidth when process was started, the pictureWidth will be
     *            passed callback thread.
     * @param pictureHeight the pictureHeight when process was started, the pictureHeight will be
     *            passed callback thread.
     */
    public TakenStatus(long date, int scene, int orientationMode, int orientation, int rotation,
            Location location, int pictureWidth, int pictureHeight) {
        mDate = date;
        mScene = scene;
        mOrientation = orientation;
        mOrientationMode = orientationMode;
        mRotation = rotation;
        mLocation = location;
        mPictureWidth = pictureWidth;
        mPictureHeight = pictureHeight;
    }

    /**
     * Builds a copy that shares no mutable object with this one. The Location is duplicated
     * through its copy constructor, and a null Location stays null.
     */
    protected TakenStatus deepCopy() {
        Location location = null;
        if (mLocation != null) {
            location = new Location(mLocation);
        }
        TakenStatus copiedTakenStatus = new TakenStatus(mDate, mScene, mOrientationMode,
                mOrientation, mRotation, location, mPictureWidth, mPictureHeight);
        // mRequestId is not a constructor argument, so it must be copied here; without this line
        // the copy would have 0.
        copiedTakenStatus.mRequestId = this.mRequestId;
        return copiedTakenStatus;
    }

}
