package com.sonyericsson.android.camera3d;

/**
 * WorkArea is a singleton class which provides work area for Camera App.
 *
 * getInstance method provide WorkArea instance.
 * The WorkArea instance allocates work area with the alloc method.
 * It becomes possible to reference the allocated work area with the lock method.
 * access of work area is released by the unlock method.
 * Allocation of work area is released by the release method.
 * Nested access from the lock_unlock pair and the lock method are illegal.
 *
 */
public class WorkArea {

    public static final int OUTBUFFER_MAX_SIZE = 9431041;

    private static final WorkArea sInstance = new WorkArea();

    /* for debug */
    private String TAG = "WorkArea"; //$NON-NLS-1$

    private byte[] mWorkArea;
    private boolean mIsBufferLocked = false;
    /**
     * Counts alloc calls not yet matched by release; the array is kept until the count reaches
     * zero.
     */
    private int mReferenceCount = 0;

    private WorkArea() {

    }

    /**
     * get instance of WorkArea class.
     *
     * @return WorkArea instance.
     */
    public static WorkArea getInstance() {
        return sInstance;
    }

    /**
     * alloc the work area for indicated size.
     * note that allocating memory again to different size works as re-allocation.
     *
     * @param size Allocation size for work area.
     */
    public void alloc(int size) {
        // The same size keeps the existing array and its contents. Any other size replaces it, but
        // a holder of the old array keeps the old one. The count rises either way, so each alloc
        // needs its own release.
        if ((mWorkArea != null) && mWorkArea.length == size) {

        } else {
            mWorkArea = null;
            mWorkArea = new byte[size];
        }

        mReferenceCount++;
    }

    /**
     * lock work area and provide the memory for the size of the argument.
     *
     * @param size lock size for work area.
     * @return the work area, or null if it is not allocated.
     */
    public byte[] lock(int size) {
        byte[] bufferReturn = null;
        if (mWorkArea == null) {

            return null;
        }
        // The whole array is returned, so it may be longer than size. Only one lock is allowed at
        // a time; a second throws until unlock. When nothing is allocated, null is returned
        // without locking.
        if (mWorkArea.length < size) {
            throw new IllegalArgumentException(
                    "Size of request is longer than allocated memory size\n"); //$NON-NLS-1$
        }

        if (!mIsBufferLocked) {

            mIsBufferLocked = true;
            bufferReturn = mWorkArea;
        } else {
            throw new IllegalStateException("Work area has already been used."); //$NON-NLS-1$
        }

        return bufferReturn;
    }

    /**
     * unlock work area.
     */
    public void unlock() {
        if (mIsBufferLocked) {

            mIsBufferLocked = false;
        }
    }

    /**
     * release work area.
     */
    public void release() {

        mReferenceCount--;
        // Extra release calls keep the count at zero. Dropping the array also clears the lock.
        if (mReferenceCount <= 0) {
            mReferenceCount = 0;
            mIsBufferLocked = false;
            mWorkArea = null;

        }
    }
}
