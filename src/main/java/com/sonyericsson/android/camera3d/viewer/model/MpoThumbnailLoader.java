/*
 * Fills Thumbnail slots for a ThumbnailAdapter in two stages on two executors. request hands a
 * batch to the load executor, which finds each slot's MpoInfo through the current
 * MpoInfoRetriever. Slots whose media row has a stored thumbnail are decoded there from the
 * provider. The rest are queued on the decode executor, which builds a thumbnail from the MPO file
 * itself. Each finished or failed slot is reported through notifyLoaded. Until setMpoInfoRetriever
 * supplies a retriever, slots without cached info find none and are cancelled.
 */
package com.sonyericsson.android.camera3d.viewer.model;

import android.graphics.Bitmap;
import android.media.MiniThumbFile;

import com.sonyericsson.android.camera3d.util.CameraLogger;
import com.sonyericsson.android.camera3d.viewer.service.ProviderAccessGateway;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

public final class MpoThumbnailLoader extends ThumbnailAdapter.ThumbnailLoader {

    private static final String TAG = MpoThumbnailLoader.class.getSimpleName();

    /**
     * Guards the retriever swap and the submission of load tasks.
     */
    private final Object mCriticalSection;

    private final ProviderAccessGateway mProvider;

    /**
     * Checked only in request. Batches already submitted still run after release.
     */
    private boolean mReleased;

    private ExecutorService mLoadExecutor;

    private ExecutorService mDecodeExecutor;

    private MpoInfoRetriever mMpoInfoRetriever;

    class ThumbnailDecodeTask implements Runnable {

        public final int mIndex;

        public final Thumbnail mThumbnail;

        public ThumbnailDecodeTask(ThumbnailAdapter.ThumbnailLoadRequest request) {
            mIndex = request.mIndex;
            mThumbnail = request.mThumbnail;
        }

        @Override
        public void run() {
            MpoThumbnailLoader.this.decodeThumbnail(mIndex, mThumbnail);
        }
    }

    class ThumbnailLoadTask implements Runnable {

        private final List<ThumbnailAdapter.ThumbnailLoadRequest> mRequest;

        ThumbnailLoadTask(List<ThumbnailAdapter.ThumbnailLoadRequest> request) {
            mRequest = request;
        }

        @Override
        public void run() {
            loadThumbnails(mRequest);
        }

    }

    public MpoThumbnailLoader(ProviderAccessGateway provider, ExecutorService loadExecutor,
            ExecutorService decodeExecutor) {
        mCriticalSection = new Object();
        mProvider = provider;
        mReleased = false;
        mLoadExecutor = loadExecutor;
        mDecodeExecutor = decodeExecutor;

        mMpoInfoRetriever = null;
    }

    /**
     * Only stops new batches. It does not shut down the executors or release the retriever.
     */
    public void release() {
        mReleased = true;
    }

    @Override
    public void request(List<ThumbnailAdapter.ThumbnailLoadRequest> requests) {
        if (mReleased) {
            return;
        }
        synchronized (mCriticalSection) {
            try {
                ThumbnailLoadTask task = new ThumbnailLoadTask(requests);
                // A rejected batch is dropped silently, and its slots stay in their loading state.
                mLoadExecutor.execute(task);
            } catch (RejectedExecutionException e) {
            }
        }
    }

    public void setMpoInfoRetriever(MpoInfoRetriever mpoInfoRetriever) {
        synchronized (mCriticalSection) {
            mMpoInfoRetriever = mpoInfoRetriever;
        }
    }

    private void requestDecoding(ThumbnailAdapter.ThumbnailLoadRequest request) {
        try {
            ThumbnailDecodeTask task = new ThumbnailDecodeTask(request);
            mDecodeExecutor.execute(task);
        } catch (RejectedExecutionException e) {
        }
    }

    /**
     * Runs on the load executor. Slots no longer loading are skipped. Info is looked up once and
     * cached on the thumbnail, and a slot with no row is cancelled.
     */
    private void loadThumbnails(List<ThumbnailAdapter.ThumbnailLoadRequest> requests) {
        for (ThumbnailAdapter.ThumbnailLoadRequest request : requests) {
            int index = request.mIndex;
            Thumbnail requestThumbnail = request.mThumbnail;
            if (requestThumbnail.isLoading()) {
                MpoInfo info = requestThumbnail.getInfo();
                if (info == null) {
                    info = getThumbnailInfo(index);
                    if (info == null) {
                        requestThumbnail.cancelLoading();
                        continue;
                    }
                    requestThumbnail.setInfo(info);
                }
                if (requestThumbnail.getInfo().mHasThumbnail) {
                    decodeThumbnail(request.mIndex, request.mThumbnail);
                } else {
                    requestDecoding(request);
                }
            }
        }
        MiniThumbFile.reset();
    }

    /**
     * Checks isLoading again, because the slot may have been cancelled while queued. A stored
     * thumbnail comes from the provider by media id; otherwise the thumbnail is built from the
     * file at mData. A null bitmap cancels the slot, and listeners are notified either way.
     */
    private void decodeThumbnail(int index, Thumbnail thumbnail) {
        Bitmap thumbBitmap = null;
        if (thumbnail.isLoading()) {
            MpoInfo info = thumbnail.getInfo();
            if (info != null) {
                if (info.mHasThumbnail) {
                    thumbBitmap = mProvider.getMicroThumbnail(info.mId);
                } else {
                    File mpo = new File(info.mData);
                    thumbBitmap = MpoThumbnailFactory.getMicroThumbnail(mpo);
                }
            }
            if (thumbBitmap != null) {
                thumbnail.completeLoading(thumbBitmap);
            } else {
                thumbnail.cancelLoading();
            }
            notifyLoaded(index, thumbnail);
        }
    }

    /**
     * Returns null, and logs an error, while no retriever is set.
     */
    public MpoInfo getThumbnailInfo(int index) {
        MpoInfo info = null;
        if (mMpoInfoRetriever != null) {
            info = mMpoInfoRetriever.get(index);
        } else {
            CameraLogger.e(TAG, "MpoInfoRetriever is not setted.");
        }
        return info;
    }

    @Override
    public int getMediaCount() {
        // The count follows the retriever, including any virtual first entry. It is 0 before a
        // retriever is set.
        return (mMpoInfoRetriever != null) ? mMpoInfoRetriever.getCount() : 0;
    }

}
