package com.sonyericsson.android.camera3d.viewer.model;

import android.graphics.Bitmap;

import com.sonyericsson.android.camera3d.viewer.Constants;
import com.sonyericsson.android.camera3d.viewer.service.ImageBank;

import java.util.ArrayList;
import java.util.List;

/**
 * The MpoImageCache class allows the images of an MPO file to be retrieved by
 * loading the file.
 */
public class MpoImageCache {

    private static final String TAG = "MpoImageCache";

    private final MpoImageLoader mLoader;
    private final ImageBank.ImageBankClient mImageBank;
    private final List<ImageHolder> mImageHolders;

    /**
     * Create MpoImageCache object.
     *
     * @param loader
     *            MpoImageLoader object
     * @param client
     *            ImageBankClient object
     */
    public MpoImageCache(MpoImageLoader loader, ImageBank.ImageBankClient client) {
        mLoader = loader;
        mImageBank = client;
        mImageHolders = new ArrayList<ImageHolder>();
        // One holder is created per image the loader reports.
        for (int i = 0; i < mLoader.getImageCount(); i++) {
            mImageHolders.add(new MpoImageHolder());
        }
    }

    /**
     * Create MpoImageCache object.
     */
    public MpoImageCache() {
        // This empty cache is never enabled: its count is 0, its type is UNKNOWN, and it has no
        // representative image.
        mLoader = null;
        mImageBank = null;
        mImageHolders = new ArrayList<ImageHolder>();
    }

    /**
     * If this object has the any images(mLoader.getType() != Camera3DMpoType.UNKNOWN), return true.
     *
     * @return enable or not.
     */
    public boolean isEnable() {
        return mLoader != null && mLoader.getType() != Constants.Camera3DMpoType.UNKNOWN;
    }

    /**
     * Return the type of MPO.
     *
     * @return MPO type
     * @see Constants.Camera3DMpoType
     */
    public Constants.Camera3DMpoType getMpoType() {
        return isEnable() ? mLoader.getType() : Constants.Camera3DMpoType.UNKNOWN;
    }

    /**
     * Return the number of cache images.
     *
     * @return the number of cache images
     */
    public int getCount() {
        // A disabled cache reports 0 even when holders exist.
        return isEnable() ? mImageHolders.size() : 0;
    }

    /**
     * Return the index of a representative image.
     *
     * @return the index of a representative image
     * @see MpoImageLoader#getRepresentativeIndex()
     */
    public int getRepresentativeIndex() {
        return isEnable() ? mLoader.getRepresentativeIndex() : 0;
    }

    /**
     * Return a representative image, or the first image if the representative index is out of range.
     *
     * @return a representative image
     */
    public ImageHolder getRepresentativeImage() {
        if (isEnable()) {
            int index = mLoader.getRepresentativeIndex();
            if (0 <= index && index < getCount()) {
                return get(index);
            }
            if (getCount() > 0) {
                return get(0);
            }
        }
        return null;
    }

    /**
     * Return a cache image.
     *
     * @param index
     *      the index
     * @return a cache image, if it could not, return {@code null}.
     */
    public ImageHolder get(int index) {
        // Only the upper bound is checked, so the index must not be negative.
        return index < getCount() ? mImageHolders.get(index) : null;
    }

    /**
     * Request loading of a particular image.
     *
     * @param index
     *            an index of an image to request
     */
    public void requestLoading(int index) {
        if (isEnable()) {
            // There is no bounds check here, so index must be below the number of holders.
            mLoader.startLoading(mImageHolders.get(index), index);
        }
    }

    /**
     * Release images.
     */
    public void release() {
        // Each holder notifies its destroy listeners before the list is cleared. Afterwards the
        // list is empty, so getCount() returns 0.
        for (ImageHolder holder : mImageHolders) {
            holder.release();
        }
        mImageHolders.clear();
        if (mLoader != null) {
            mLoader.release();
        }
        if (mImageBank != null) {
            mImageBank.dettach();
        }
    }

    /**
     * Dump debug information. Does nothing.
     */
    public void dump() {
    }

    private class MpoImageHolder extends ImageHolder {

        /**
         * -1 means nothing is stored in the bank.
         */
        private int mIndex = -1;

        @Override
        public boolean onRestore(Bitmap dest) {
            return mIndex < 0 ? false : mImageBank.restore(mIndex, dest);
        }

        @Override
        public boolean onStore(Bitmap dest) {
            // A negative bank index means the store failed, and onRestore() then refuses to
            // restore.
            mIndex = mImageBank.store(dest);
            return mIndex >= 0;
        }

    }
}
