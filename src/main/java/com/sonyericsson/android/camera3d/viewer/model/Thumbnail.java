package com.sonyericsson.android.camera3d.viewer.model;

import android.graphics.Bitmap;

/**
 * MPO thumbnail.
 */
public class Thumbnail {
    private static final String TAG = "Thumbnail";

    /**
     * Request ID.
     */
    public final int mRequestID;

    /**
     * An object for exclusive control.
     */
    public final Object mCriticalSection = new Object();

    /**
     * Thumbnail Info.
     */
    public MpoInfo mInfo = null;

    /**
     * Thumbnail Image.
     */
    public Bitmap mImage = null;

    /**
     * Loading flag.
     */
    public boolean mIsLoading = false;

    /**
     * Constructor.
     *
     * @param reqId Request ID
     */
    public Thumbnail(int reqId) {
        mRequestID = reqId;
        mInfo = null;
        mImage = null;
        mIsLoading = false;
    }

    /**
     * @return Request ID.
     */
    public int getRequestID() {
        return mRequestID;
    }

    /**
     * Get MPO information.
     *
     * @return More information about the MPO.
     */
    public MpoInfo getInfo() {
        // Every accessor locks mCriticalSection. The fields are also public, so code that reads
        // them directly gets no such guard.
        synchronized (mCriticalSection) {
            return mInfo;
        }
    }

    /**
     * @return A thumbnail image.
     */
    public Bitmap getImage() {
        synchronized (this.mCriticalSection) {
            return mImage;
        }
    }

    /**
     * Return whether the thumbnail is now loading.
     *
     * @return true if thumbnail-loading is in progress
     */
    public boolean isLoading() {
        synchronized (mCriticalSection) {
            return mIsLoading;
        }
    }

    /**
     * Start loading.
     *
     * @return true if started, false if already started
     */
    public boolean startLoading() {
        // Test-and-set under the lock, so only the first caller gets true and queues a load.
        synchronized (mCriticalSection) {
            if (mIsLoading) {
                return false;
            } else {
                mIsLoading = true;
                return true;
            }
        }
    }

    /**
     * Set the MPO information
     *
     * @param info MPO information.
     */
    public void setInfo(MpoInfo info) {
        synchronized (mCriticalSection) {
            mInfo = info;
        }
    }

    /**
     * Set thumbnail image and finish loading
     *
     * @param image loaded thumbnail image
     */
    public void completeLoading(Bitmap image) {
        synchronized (mCriticalSection) {
            // A cancelled or never-started load must not publish its bitmap. It is recycled here,
            // so the caller must not use it after this call.
            if (!mIsLoading) {
                // loading is no longer expected, discard the image
                if (image != null) {
                    image.recycle();
                }
                return;
            }
            // The previous bitmap is recycled before being replaced, so a reload does not keep two
            // bitmaps alive.
            if ((mImage != null) && !mImage.isRecycled()) {
                mImage.recycle();
            }
            mIsLoading = false;
            mImage = image;
        }
    }

    /**
     * Cancel loading.
     */
    public void cancelLoading() {
        synchronized (mCriticalSection) {
            mIsLoading = false;
        }
    }

    /**
     * This thumbnail will be destroyed.
     */
    public void destroy() {
        // Leaves mIsLoading untouched. The cache calls cancelLoading first, so a late
        // completeLoading recycles its image instead of storing it.
        synchronized (mCriticalSection) {
            if (mImage != null) {
                mImage.recycle();
                mImage = null;
            }
        }
    }
}
