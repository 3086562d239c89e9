package com.sonyericsson.android.camera3d.viewer;

import com.sonyericsson.android.camera3d.viewer.model.MpoContent;
import com.sonyericsson.android.camera3d.viewer.model.MpoInfo;
import com.sonyericsson.android.camera3d.viewer.model.MpoInfoQuery;
import com.sonyericsson.android.camera3d.viewer.model.MpoInfoRetriever;
import com.sonyericsson.android.camera3d.viewer.model.MpoThumbnailLoader;
import com.sonyericsson.android.camera3d.viewer.model.ThumbnailAdapter;
import com.sonyericsson.android.camera3d.viewer.service.ImageBank;
import com.sonyericsson.android.camera3d.viewer.service.MpoFileAccessGateway;
import com.sonyericsson.android.camera3d.viewer.service.ProviderAccessGateway;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * {@link DataStore} holds the application data: the query of the browsed mode, its result list,
 * the thumbnails of the list, and the current and previous contents.<br>
 * Contents are built on the UI thread, since each one binds a Handler to it.
 */
public class DataStore extends AppEventReceiver {

    /**
     * Thumbnails kept around the visible cells, and the extra ones loaded ahead of a scroll.
     */
    private static final int THUMBNAIL_RESERVE_COUNT = 32;
    private static final int THUMBNAIL_PRELOAD_COUNT = 16;

    private final MpoFileAccessGateway mFileAccess;
    private final ProviderAccessGateway mProvider;
    private final ImageBank mImageBank;
    private final long mIntervalOfLoadingContent;

    private final ScheduledExecutorService mTaskScheduler;
    private final ExecutorService mLoadReviewImageExecutor;
    private final ExecutorService mDecodeImageExecutor;
    private final ExecutorService mLoadThumbnailExecutor;
    private final ExecutorService mDecodeThumbnailExecutor;

    private final ThumbnailAdapter mThumbnailAdapter;
    private final MpoThumbnailLoader mThumbnailLoader;

    private MpoInfoQuery mMpoInfoQuery;
    private MpoInfoRetriever mMpoInfoRetriever;
    private MpoContent mCurrentContent;
    private MpoContent mPreviousContent;

    /**
     * Constructor.
     *
     * @param fileAccess access to MPO files.
     * @param provider access to the 3D picture provider.
     * @param imageBank store of decoded images.
     * @param intervalOfLoadingContent delay before the images of a new content are loaded, in ms.
     */
    public DataStore(MpoFileAccessGateway fileAccess, ProviderAccessGateway provider,
            ImageBank imageBank, long intervalOfLoadingContent) {
        mFileAccess = fileAccess;
        mProvider = provider;
        mImageBank = imageBank;
        mIntervalOfLoadingContent = intervalOfLoadingContent;

        mTaskScheduler = Executors.newSingleThreadScheduledExecutor();
        mLoadReviewImageExecutor = Executors.newSingleThreadExecutor();
        mDecodeImageExecutor = Executors.newSingleThreadExecutor();
        mLoadThumbnailExecutor = Executors.newSingleThreadExecutor();
        mDecodeThumbnailExecutor = Executors.newSingleThreadExecutor();

        mThumbnailAdapter = new ThumbnailAdapter(THUMBNAIL_RESERVE_COUNT, THUMBNAIL_PRELOAD_COUNT);
        mThumbnailLoader = new MpoThumbnailLoader(mProvider, mLoadThumbnailExecutor,
                mDecodeThumbnailExecutor);
    }

    public ProviderAccessGateway getProvider() {
        return mProvider;
    }

    /**
     * Sets the query of the browsed mode and runs it.
     *
     * @param query the query.
     */
    public void setMpoInfoQuery(MpoInfoQuery query) {
        mMpoInfoQuery = query;
        resetMpoInfoRetriever();
    }

    /**
     * @return the type the query browses, or null without a query.
     */
    public Constants.Camera3DMpoType getMode() {
        return (mMpoInfoQuery == null) ? null : mMpoInfoQuery.getMpoType();
    }

    /**
     * Runs the query again and reloads the thumbnails from its result.
     */
    public void resetMpoInfoRetriever() {
        MpoInfoRetriever old = mMpoInfoRetriever;
        mMpoInfoRetriever = (mMpoInfoQuery == null) ? null : mMpoInfoQuery.execute();
        mThumbnailLoader.setMpoInfoRetriever(mMpoInfoRetriever);
        mThumbnailAdapter.reload(mThumbnailLoader);
        mThumbnailAdapter.notifyDataSetChanged();
        if (old != null) {
            old.release();
        }
    }

    public MpoInfoRetriever getMpoInfoRetriever() {
        return mMpoInfoRetriever;
    }

    public int getContentCount() {
        return (mMpoInfoRetriever == null) ? 0 : mMpoInfoRetriever.getCount();
    }

    public ThumbnailAdapter getThumbnailAdapter() {
        return mThumbnailAdapter;
    }

    /**
     * Makes the item at the index current; the current one becomes the previous one.
     *
     * @param index position in the list.
     * @return {@code false} if there is no item at the index.
     */
    public boolean setCurrentContent(int index) {
        MpoInfo info = (index < 0 || index >= getContentCount()) ? null
                : mMpoInfoRetriever.get(index);
        if (info == null) {
            return false;
        }
        clearPreviousContent();
        mPreviousContent = mCurrentContent;
        mCurrentContent = new MpoContent(index, info, mFileAccess, mProvider, mImageBank,
                mTaskScheduler, mLoadReviewImageExecutor, mDecodeImageExecutor,
                mIntervalOfLoadingContent);
        return true;
    }

    public MpoContent getCurrentContent() {
        return mCurrentContent;
    }

    public MpoContent getPreviousContent() {
        return mPreviousContent;
    }

    public void clearPreviousContent() {
        if (mPreviousContent != null) {
            mPreviousContent.release();
            mPreviousContent = null;
        }
    }

    /**
     * Releases every content, the list and the loading threads.
     */
    public void release() {
        clearPreviousContent();
        if (mCurrentContent != null) {
            mCurrentContent.release();
            mCurrentContent = null;
        }
        mThumbnailLoader.release();
        mThumbnailAdapter.reset();
        if (mMpoInfoRetriever != null) {
            mMpoInfoRetriever.release();
            mMpoInfoRetriever = null;
        }
        mTaskScheduler.shutdownNow();
        mLoadReviewImageExecutor.shutdownNow();
        mDecodeImageExecutor.shutdownNow();
        mLoadThumbnailExecutor.shutdownNow();
        mDecodeThumbnailExecutor.shutdownNow();
    }

    @Override
    protected void onResume(DataStore dataStore) {
        // Back from a pause the current content is shown again without sliding from the previous
        // one; thumbnails left loading are requested again.
        clearPreviousContent();
        mThumbnailAdapter.resumeLoading();
    }
}
