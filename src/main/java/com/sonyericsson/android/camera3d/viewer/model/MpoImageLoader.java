/*
 * Decodes single JPEG frames of an MPO container into bitmaps on a background executor and hands
 * them to an ImageHolder. startLoading wraps the work in a FutureTask, registers a destroy
 * listener on the holder that cancels that task, and submits it. The task calls loadImage, stores
 * the result in the holder and then recycles its own bitmap. The volatile released flag is shared
 * between the caller and the worker threads: once release is called, new loads are refused, and
 * queued tasks that have not yet begun decoding return false.
 */
package com.sonyericsson.android.camera3d.viewer.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sonyericsson.android.camera3d.viewer.Constants;
import com.sonyericsson.android.camera3d.viewer.service.MpoFileAccessGateway;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

public class MpoImageLoader {

    private static final String TAG = MpoImageLoader.class.getSimpleName();

    /**
     * Runs the decode tasks. It is supplied by the caller, and this class never shuts it down.
     */
    private final ExecutorService mExecutor;

    private final ComputeDecodingSampleStrategy mComputeSampleStrategy;

    /**
     * Volatile so that a release on one thread is seen by decode tasks already queued on the
     * executor.
     */
    private volatile boolean mIsReleased;

    private final MpoFileAccessGateway.MpoFile mMpo;

    public MpoImageLoader(MpoFileAccessGateway.MpoFile mpo, ExecutorService executor) {
        mExecutor = executor;
        mIsReleased = false;
        mComputeSampleStrategy = new ComputeDecodingSampleStrategy();
        mMpo = mpo;
    }

    public Constants.Camera3DMpoType getType() {
        return mMpo.getMpoType();
    }

    /**
     * Returns 0 both when there is no MPO and after release, so a caller looping from 0 to the
     * count does nothing once released.
     */
    public int getImageCount() {
        if (mMpo == null || isReleased()) {
            return 0;
        }
        return mMpo.getCount();
    }

    public int getRepresentativeIndex() {
        return mMpo.getRepresentativeIndex();
    }

    /**
     * One-way switch that cannot be cleared again. It only changes the flag and does not free the
     * MPO.
     */
    public void release() {
        if (!mIsReleased) {
            mIsReleased = true;
        }
    }

    public boolean isReleased() {
        return mIsReleased;
    }

    /**
     * Returns true when a task was queued, not when decoding succeeded. The decode outcome exists
     * only as the FutureTask's Boolean, which this method does not expose. Returns false at once
     * if already released.
     */
    public boolean startLoading(final ImageHolder holder, final int index) {
        boolean result = true;
        if (!mIsReleased) {
            Callable<Boolean> command = new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    boolean result = true;
                    // Checked again on the worker, because release may happen between queueing and
                    // running.
                    if (mIsReleased) {
                        result = false;
                    } else {
                        Bitmap bitmap = loadImage(holder, index);
                        if (bitmap == null) {
                            result = false;
                        } else {
                            // The holder's store result becomes the task result. The bitmap is
                            // recycled right after, so store must not keep a reference to it.
                            result = holder.store(bitmap);
                            bitmap.recycle();
                        }
                    }
                    return result;
                }

            };
            final FutureTask<Boolean> task = new FutureTask<Boolean>(command);
            // Destroying the holder cancels the task with interruption. If the task has not
            // started yet, it never runs.
            holder.addListener(new ImageHolder.DestroyListener() {
                @Override
                public void onDestroy(ImageHolder sender) {
                    task.cancel(true);
                }
            });
            mExecutor.execute(task);
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Decodes in two passes: first the bounds only, then a real decode at a sample size chosen
     * from the byte length and the dimensions. Returns null when the frame is missing, the bounds
     * can't be read, the sample size is not positive, or memory runs out.
     */
    protected Bitmap loadImage(final ImageHolder holder, final Integer index) {
        Bitmap dest = null;
        final byte[] jpeg = mMpo.get(index);

        if (jpeg == null) {
            return dest;
        }

        BitmapFactory.Options optionsForSize = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the decoder only fills outWidth and outHeight and normally
        // returns null. The recycle in finally matters only if a bitmap comes back anyway.
        optionsForSize.inJustDecodeBounds = true;
        optionsForSize.inPreferredConfig = Constants.BITMAP_PIXELFORMAT;
        try {
            dest = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, optionsForSize);
        } catch (OutOfMemoryError e) {
            return null;
        } finally {
            if (dest != null) {
                dest.recycle();
            }
        }

        // BitmapFactory leaves outWidth and outHeight at -1 when the data cannot be decoded as an
        // image.
        if ((optionsForSize.outWidth == -1) || (optionsForSize.outHeight == -1)) {
            return null;
        }
        int baseWidth = optionsForSize.outWidth;
        int baseHeight = optionsForSize.outHeight;

        optionsForSize.inJustDecodeBounds = false;
        optionsForSize.inDither = false;
        optionsForSize.inPreferredConfig = Constants.BITMAP_PIXELFORMAT;
        int jpegLength = jpeg.length;

        // A sample size of 2, for example, decodes a 4000x3000 frame to 2000x1500. A value of zero
        // or below from the strategy is treated as a refusal just below.
        optionsForSize.inSampleSize = mComputeSampleStrategy.computeSample(
                jpegLength, baseWidth, baseHeight);

        if (optionsForSize.inSampleSize <= 0) {
            return null;
        }

        dest = null;
        // An OutOfMemoryError here is swallowed and null is returned, so the calling task reports
        // false.
        try {
            dest = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, optionsForSize);
        } catch (OutOfMemoryError e) {
        }
        return dest;
    }
}
