package com.sonyericsson.android.camera3d.viewer.model;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;

import com.sonyericsson.android.camera3d.util.CameraLogger;
import com.sonyericsson.android.camera3d.viewer.Constants;
import com.sonyericsson.android.camera3d.viewer.service.ImageBank;
import com.sonyericsson.android.camera3d.viewer.service.MpoFileAccessGateway;
import com.sonyericsson.android.camera3d.viewer.service.ProviderAccessGateway;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The MpoContent class handles the review image, the image cache and the
 * deletion of an MPO.
 */
public class MpoContent {
    /**
     * In milliseconds. This value is the wait for the review thumbnail and also the join timeout
     * for each delete thread.
     */
    private static final long LOAD_THUMBNAIL_TIMEOUT = 3000;
    private static final String TAG = "MpoContent";

    private final int mIndex;
    private final MpoInfo mInfo;
    private final ExecutorService mLoadReviewImageExecutor;
    private final ExecutorService mLoadMpoImageExecutor;
    private final ScheduledExecutorService mTaskScheduler;
    private final ProviderAccessGateway mProviderAccess;
    private final Handler mHandler;
    private Bitmap mReviewImage;
    private boolean mScrollable;
    private MpoImageCache mImageCache;
    private final long mDelayOfLoading;
    private FutureTask<Boolean> mSearchRelativeMediaTask;
    private FutureTask<Boolean> mReloadMpoImageTask;

    /**
     * Create a MpoContent object.
     *
     * @param info
     *            MpoInfo object
     * @param fileAccess
     *            MpoFileAccessGateway object
     * @param providerAccess
     *            ProviderAccessGateway object
     * @param imageBank
     *            ImageBank object
     * @param taskScheduler
     *            executor to invoke the scheduled task at the fixed delay from the start
     * @param loadReviewImageExecutor
     *            for reviewImage
     * @param loadMpoImageExecutor
     *            for mpoImage
     * @param delayOfLoading
     *            delay of loading
     */
    public MpoContent(MpoInfo info,
            MpoFileAccessGateway fileAccess, ProviderAccessGateway providerAccess,
            ImageBank imageBank, final ScheduledExecutorService taskScheduler,
            ExecutorService loadReviewImageExecutor, ExecutorService loadMpoImageExecutor,
            final long delayOfLoading) {
        mTaskScheduler = taskScheduler;
        mLoadReviewImageExecutor = loadReviewImageExecutor;
        mLoadMpoImageExecutor = loadMpoImageExecutor;
        // Binds to the Looper of the constructing thread. Relative-media results are posted back
        // to that thread, so it must have a Looper.
        mHandler = new Handler();
        // Content built with this constructor has no position and reports -1.
        mIndex = -1;
        mInfo = info;
        mReviewImage = null;
        mProviderAccess = providerAccess;
        mScrollable = false;
        mDelayOfLoading = delayOfLoading;

        // The review image is loaded synchronously and blocks for up to 3 seconds. MPO loading and
        // the relative search are only scheduled, after mDelayOfLoading ms.
        reloadReviewImage();
        reloadMpoImages(fileAccess, imageBank);
        startSearchRelativeMedia();
    }

    /**
     * Create a MpoContent object.
     *
     * @param index
     *            index of this content
     * @param info
     *            MpoInfo object
     * @param provider
     *            MpoFileAccessGateway object
     * @param providerAccess
     *            ProviderAccessGateway object
     * @param imageBank
     *            ImageBank object
     * @param taskScheduler
     *            executor to invoke the scheduled task at the fixed delay from the start
     * @param loadReviewExecutor
     *            for reviewImage
     * @param decodeExecutor
     *            for mpoImage
     * @param delayOfLoading
     *            delay of loading
     */
    public MpoContent(final int index, final MpoInfo info,
            MpoFileAccessGateway provider, ProviderAccessGateway providerAccess,
            ImageBank imageBank, final ScheduledExecutorService taskScheduler,
            ExecutorService loadReviewExecutor, ExecutorService decodeExecutor,
            final long delayOfLoading) {
        mTaskScheduler = taskScheduler;
        mLoadReviewImageExecutor = loadReviewExecutor;
        mLoadMpoImageExecutor = decodeExecutor;
        mHandler = new Handler();
        mIndex = index;
        mInfo = info;
        mProviderAccess = providerAccess;
        mScrollable = false;
        mDelayOfLoading = delayOfLoading;

        reloadReviewImage();
        reloadMpoImages(provider, imageBank);
        startSearchRelativeMedia();
    }

    /**
     * If the review image is isScrollable, return true.
     *
     * @return If this is scrollable image set true
     */
    public boolean isScrollable() {
        // A broken content is never scrollable
        if (isBroken()) {
            return false;
        }
        return mScrollable;
    }

    /**
     * Check to know whether this is broken image. If the bitmap was not
     * completed loading, returns false. If the bitmap already finished decoding
     * and could not be rendered, return true.
     *
     * @return If this is broken image set true.
     */
    public boolean isBroken() {
        // No cache, or a cache whose file could not be opened or typed, counts as broken.
        if (mImageCache == null || !mImageCache.isEnable()) {
            return true;
        }
        for (int i = 0; i < mImageCache.getCount(); i++) {
            ImageHolder holder = mImageCache.get(i);
            if (holder.isBroken()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check to see if all the decoding has been completed.
     *
     * @return If loaded all images set true.
     */
    public boolean isLoaded() {
        // A disabled cache reports a count of 0, so this loop finds nothing and the method returns
        // true.
        if (mImageCache != null) {
            for (int i = 0; i < mImageCache.getCount(); i++) {
                ImageHolder image = mImageCache.get(i);
                if (!image.isCompleted()) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * If Panorama3D, return true.
     *
     * @return If this image is panorama3D set true
     */
    public boolean isPanorana3d() {
        return mImageCache != null && Constants.Camera3DMpoType.PANORAMA3D == mImageCache.getMpoType();
    }

    /**
     * If multi-angle, return true.
     *
     * @return If this image is MultiAngle set true
     */
    public boolean isMultiAngle() {
        return mImageCache != null && Constants.Camera3DMpoType.MULTIANGLE == mImageCache.getMpoType();
    }

    /**
     * Return the MPO type.
     *
     * @return This MPO type
     */
    public Constants.Camera3DMpoType getMpoType() {
        return mImageCache == null ? Constants.Camera3DMpoType.UNKNOWN : mImageCache.getMpoType();
    }

    /**
     * Return the MPO index.
     *
     * @return This index
     */
    public int getIndex() {
        return mIndex;
    }

    /**
     * Return the MpoInfo object.
     *
     * @return This MpoInfo object
     */
    public MpoInfo getInfo() {
        return mInfo;
    }

    /**
     * Get a review image.
     *
     * @return a review image
     */
    public Bitmap getReviewImage() {
        return mReviewImage;
    }

    /**
     * Get an image cache.
     *
     * @return an image cache object
     * @see MpoImageCache
     */
    public MpoImageCache getImageCache() {
        return mImageCache;
    }

    /**
     * release all the resources.
     */
    public void release() {
        if (mSearchRelativeMediaTask != null) {
            // cancel(false) does not interrupt a search that is already running. Such a search can
            // still post its result to the handler.
            mSearchRelativeMediaTask.cancel(false);
            mSearchRelativeMediaTask = null;
        }
        releaseReviewImage();
        releaseMpoImages();
    }

    /**
     * release ReviewImage.
     */
    public void releaseReviewImage() {
        if (mReviewImage != null) {
            // After recycling, any bitmap previously returned by getReviewImage() is unusable, so
            // callers must not keep it past release.
            mReviewImage.recycle();
            mReviewImage = null;
        }
    }

    /**
     * release mpo images.
     */
    public void releaseMpoImages() {
        if (mReloadMpoImageTask != null) {
            mReloadMpoImageTask.cancel(false);
            mReloadMpoImageTask = null;
        }
        if (mImageCache != null) {
            mImageCache.release();
            mImageCache = null;
        }
    }

    /**
     * reload Review Image.
     */
    public void reloadReviewImage() {
        if (mReviewImage != null) {
            mReviewImage.recycle();
            mReviewImage = null;
            mScrollable = false;
        }

        final LoadReviewImageTask task = new LoadReviewImageTask(mInfo.mId, mProviderAccess);
        // This blocks the caller for up to 3 seconds.
        final Future<Bitmap> future = mLoadReviewImageExecutor.submit(task);
        try {
            mReviewImage = future.get(LOAD_THUMBNAIL_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException e) {
            // Nothing to do
        } catch (TimeoutException e) {
            // A timed-out task may still finish later. The task.cancel() below makes it recycle
            // its late bitmap instead of leaking it.
            future.cancel(false);
        }

        if (mReviewImage == null) {
            // cancel() recycles the task's result, so it is called only when that bitmap was not
            // taken as mReviewImage.
            task.cancel();
        } else {
            // A review image wider than this aspect ratio is scrollable
            if (((float)mReviewImage.getWidth() / (float)mReviewImage.getHeight()) > 1.8777778f) {
                mScrollable = true;
            }
        }
    }

    /**
     * reload MPO images.
     *
     * @param fileAccess
     *            MpoFileAccessGateway object
     * @param imageBank
     *            ImageBank object
     */
    public void reloadMpoImages(MpoFileAccessGateway fileAccess, ImageBank imageBank) {
        // The old cache is released and any pending load task is cancelled before a new cache
        // replaces them.
        if (mImageCache != null) {
            mImageCache.release();
            mImageCache = null;
        }
        if (mReloadMpoImageTask != null) {
            mReloadMpoImageTask.cancel(false);
            mReloadMpoImageTask = null;
        }
        // A file that cannot be opened gets an empty cache, which makes this content report
        // broken.
        MpoFileAccessGateway.MpoFile mpoFile = fileAccess.open(mInfo.mData);
        if (mpoFile != null) {
            final MpoImageLoader loader = new MpoImageLoader(mpoFile, mLoadMpoImageExecutor);
            mImageCache = new MpoImageCache(loader, imageBank.newClient());
            final int center = loader.getRepresentativeIndex();
            // For example, with 5 images and center 2, count is 3: index 2 loads first, then
            // indexes 1 and 3, then 0 and 4.
            final int count = Math.max(center + 1, mImageCache.getCount() - center);
            final MpoImageCache cache = mImageCache;
            mReloadMpoImageTask = new FutureTask<Boolean>(new Callable<Boolean>() {

                @Override
                public Boolean call() {
                    // Load images outward from the representative one
                    for (int i = 0; i < count; i++) {
                        int index0 = center - i;
                        int index1 = center + i;
                        if (0 <= index0 && index0 < cache.getCount()) {
                            cache.requestLoading(index0);
                        }
                        if (0 <= index1 && index1 < cache.getCount()
                                && index0 != index1) {
                            cache.requestLoading(index1);
                        }
                    }
                    return true;
                }
            });
            // This task only requests loading. The loader was given mLoadMpoImageExecutor for the
            // loads themselves.
            mTaskScheduler.schedule(mReloadMpoImageTask, mDelayOfLoading, TimeUnit.MILLISECONDS);
        } else {
            mImageCache = new MpoImageCache();
        }
    }

    /**
     * delete MPO files.
     *
     * @param database
     *            ProviderAccessGateway object
     * @param delFlag
     *            also delete the related MPO file
     * @return true if success
     */
    public boolean delete(ProviderAccessGateway database, boolean delFlag) {
        final boolean retTarget;
        if (delFlag) {
            // The related file's result is ignored. Only the target's result is returned.
            deleteTargetMpoFileAndRelatedFile(database, MpoInfo.MpoFileType.RELATED_MPO_FILE);
            retTarget = deleteTargetMpoFileAndRelatedFile(database,
                    MpoInfo.MpoFileType.TARGET_MPO_FILE);
        } else {
            retTarget = deleteTargetMpoFileAndRelatedFile(database,
                    MpoInfo.MpoFileType.TARGET_MPO_FILE);
        }

        return retTarget;
    }

    /**
     * Dump debug information. Does nothing.
     */
    public void dump() {
    }

    /**
     * Steps run in order: the JPEG record and file, then the MPO record, then the MPO file. Only a
     * negative JPEG record result or a failed MPO file delete returns false.
     */
    private boolean deleteTargetMpoFileAndRelatedFile(ProviderAccessGateway database,
            MpoInfo.MpoFileType fileType) {
        {
            // delete JPG file if it exists.
            final String reviewFileName = mInfo.getRepresentativeJpegFilename(fileType);
            if (reviewFileName != null) {
                final DeleteJpgRecordTask jpgTask =
                        new DeleteJpgRecordTask(database, reviewFileName);
                Thread jpgThread = new Thread(jpgTask);
                jpgThread.setPriority(Thread.MAX_PRIORITY);
                jpgThread.start();
                int jpgRet = 0;
                try {
                    // If the join times out, getResult() returns the current field value, which is
                    // 0 until run() has stored one.
                    jpgThread.join(LOAD_THUMBNAIL_TIMEOUT);
                    jpgRet = jpgTask.getResult();
                } catch (InterruptedException e) {
                    // Nothing to do
                }

                // A negative result stops before the MPO is touched. 0 leads to deleting the JPEG
                // file, and any positive value leaves the file in place.
                if (jpgRet < 0) {
                    // Could not delete file in the database.
                    return false;
                } else if (jpgRet == 0) {
                    File reviewFile = new File(reviewFileName);
                    if (reviewFile.exists()) {
                        final boolean ret = reviewFile.delete();
                        if (!ret) {
                            // Could not delete file on sdcard.
                        }
                    }
                }
            }
        }
        {
            // delete MPO record on the database.
            if (mInfo.mId != -1) {
                // The record is deleted only when mId is not -1, and its failure does not change
                // the result.
                final DeleteMpoRecordTask mpoTask =
                        new DeleteMpoRecordTask(database, mInfo.getUri(fileType));
                Thread mpoThread = new Thread(mpoTask);
                mpoThread.setPriority(Thread.MAX_PRIORITY);
                mpoThread.start();

                boolean delMpo = false;
                try {
                    mpoThread.join(LOAD_THUMBNAIL_TIMEOUT);
                    delMpo = mpoTask.getResult();
                } catch (InterruptedException e) {
                    // Nothing to do
                }
                if (!delMpo) {
                    // Failure to delete record for MPO file in the database.
                }
            }
        }
        {
            // Delete MPO file on sdcard.
            final String path = mInfo.getMpoFilename(fileType);
            if (path != null) {
                File mpoFile = new File(path);
                if (mpoFile.exists()) {
                    final boolean ret = mpoFile.delete();
                    if (!ret) {
                        // Could not delete MPO file.
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Search relative MPO media in the database.
     */
    private void startSearchRelativeMedia() {
        // Any earlier search is cancelled first, so only one search is pending at a time.
        if (mSearchRelativeMediaTask != null) {
            mSearchRelativeMediaTask.cancel(false);
            mSearchRelativeMediaTask = null;
        }
        mSearchRelativeMediaTask = new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Runs on the scheduler thread. The result reaches mInfo only through the handler.
                MpoInfoRetriever relative = mProviderAccess.getRelativeMedia(mInfo);
                if (relative == null) {
                    return false;
                } else {
                    onCompleteSearchRelativeMedia(mInfo, relative);
                    return true;
                }
            }
        });
        mTaskScheduler.schedule(mSearchRelativeMediaTask, mDelayOfLoading, TimeUnit.MILLISECONDS);
    }

    /**
     * At the time of completing Searching, this will be called asynchronously on the UI Thread context.
     */
    private void onCompleteSearchRelativeMedia(final MpoInfo current,
            final MpoInfoRetriever relative) {
        // Posted so that mInfo's related-file fields are changed on the Handler's thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < relative.getCount(); i++) {
                    MpoInfo info = relative.get(i);
                    // The first entry whose id differs from the current one is taken.
                    if (info != null && current.mId != info.mId) {
                        current.mRelatedMpoFileId = info.mId;
                        current.mRelatedMpoFileIdData = info.mData;
                        break;
                    }
                }
                // Released whether or not a match was found.
                relative.release();
            }
        });
    }

    /**
     * Static and holding the gateway only weakly, so a queued task keeps neither this content nor
     * the gateway alive. The bitmap is null if the gateway has been collected.
     */
    private static class LoadReviewImageTask implements Callable<Bitmap> {

        boolean mCanceled;
        Bitmap mResult;

        final int mId;
        final WeakReference<ProviderAccessGateway> mProviderAccessRef;

        LoadReviewImageTask(int id, ProviderAccessGateway provider) {
            mId = id;
            mProviderAccessRef = new WeakReference<ProviderAccessGateway>(provider);
            mCanceled = false;
            mResult = null;
        }

        @Override
        public Bitmap call() throws Exception {
            try {
                // Checking before the load skips the thumbnail work when the task was cancelled
                // while queued.
                synchronized (this) {
                    if (mCanceled) {
                        return null;
                    }
                }
                Bitmap bitmap = null;
                ProviderAccessGateway provider = mProviderAccessRef.get();
                if (provider != null) {
                    try {
                        bitmap = provider.getMiniThumbnail(mId);
                    } catch (OutOfMemoryError e){
                        // On OutOfMemoryError the bitmap stays null and the task returns null.
                        CameraLogger.e(TAG, "Can't create a thumbnail. Bacause OutOfMemoryError occurred.");
                    }
                }
                // Checked again after the load. A cancel that arrived in the meantime gets the new
                // bitmap recycled here, and otherwise the bitmap is published so a later cancel()
                // can recycle it.
                synchronized (this) {
                    if (mCanceled) {
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                    } else {
                        mResult = bitmap;
                    }
                }
            } catch (OutOfMemoryError e){
                CameraLogger.e(TAG, "Could not create the bitmap for Review.");
            }
            return mResult;
        }

        /**
         * Recycles the published result. This must not be called while that bitmap is in use.
         */
        public void cancel() {
            synchronized (this) {
                mCanceled = true;
                if (mResult != null) {
                    mResult.recycle();
                    mResult = null;
                }
            }
        }
    }

    private static class DeleteMpoRecordTask implements Runnable {
        private boolean mResult;
        private final Uri mUri;
        private final ProviderAccessGateway mGateWay;

        /**
         * Constructor.
         *
         * @param gateWay
         *            ProviderAccessGateway object
         * @param uri
         *            The URI of the record for the MPO file on the database.
         */
        public DeleteMpoRecordTask(ProviderAccessGateway gateWay, Uri uri) {
            mUri = uri;
            mGateWay = gateWay;
        }

        @Override
        public void run() {
            mResult = mGateWay.delete(mUri);
        }

        /**
         * Return result of delete task.
         *
         * @return the result of the delete task.
         */
        public boolean getResult() {
            return mResult;
        }
    }

    private static class DeleteJpgRecordTask implements Runnable {
        private int mResult;
        private final String mFileName;
        private final ProviderAccessGateway mGateWay;

        /**
         * Constructor.
         *
         * @param gateWay
         *            ProviderAccessGateway object
         * @param fileName
         *            the JPG filename
         */
        public DeleteJpgRecordTask(ProviderAccessGateway gateWay, String fileName) {
            mFileName = fileName;
            mGateWay = gateWay;
        }

        @Override
        public void run() {
            mResult = mGateWay.delJPGFileid(mFileName);
        }

        /**
         * Return result of delete task.
         *
         * @return the result of the delete task.
         */
        public int getResult() {
            return mResult;
        }
    }
}
