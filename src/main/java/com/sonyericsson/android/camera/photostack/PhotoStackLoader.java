package com.sonyericsson.android.camera.photostack;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import com.sonyericsson.android.camera.photostack.PhotoStack.ContentMode;
import com.sonyericsson.android.camera.photostack.PhotoStack.SecurityLevel;
import com.sonyericsson.android.camera.photostack.ThumbnailCache.MediaInfo;
import com.sonyericsson.android.camera.photostack.ThumbnailCache.Thumbnail;
import com.sonyericsson.android.camera3d.ExtendedActivity;
import com.sonyericsson.android.camera3d.ImageManager;
import com.sonyericsson.android.camera3d.R;
import com.sonyericsson.android.camera3d.util.CameraLogger;
import com.sonyericsson.android.camera3d.viewer.service.ProviderAccessGateway;
import com.sonyericsson.android.media.panorama3d.provider.Panorama3dMediaStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Queries the shots of the current content mode under the save path, newest first, and loads
 * their thumbnails on a background thread.
 *
 * Query results, onResume() and the RequeryListener callbacks arrive on the constructing thread;
 * onLoaded() arrives on the loading thread.
 */
public class PhotoStackLoader {
    private static final String TAG = "PhotoStackLoader";

    private static final String[] PROJECTION = new String[] {
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.ORIENTATION,
            MediaStore.Images.ImageColumns.MIME_TYPE
    };

    private final ContentResolver mResolver;
    private final ProviderAccessGateway mProvider;
    private final PhotoStackLoaderListener mListener;
    private final Handler mHandler = new Handler();
    /** The loading thread, one for every loader. */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();
    private final int mThumbnailSize;

    private SecurityLevel mSecurityLevel;
    private ContentMode mContentMode = ContentMode.PHOTO_VIDEO;
    private String mPath;

    /** The shots of the last query, newest first; replaced only on the constructing thread. */
    private List<MediaInfo> mMediaList = new ArrayList<MediaInfo>();
    /** The shots added in this session (see SecurityLevel.NEWLY_ADDED_CONTENT_ONLY). */
    private final List<MediaInfo> mLocalCache = new ArrayList<MediaInfo>();
    private final List<RequeryListener> mRequeries = new ArrayList<RequeryListener>();
    private int mLockCount = 0;
    private boolean mPaused = true;
    /**
     * Bumped by pause() and reload(): loads of an older list stop, an older reload ends quietly.
     */
    private volatile int mGeneration = 0;

    /**
     * Constructor.
     *
     * @param context The activity.
     * @param listener Receives loaded thumbnails and the end of a reload.
     * @param level Which shots may be shown.
     * @param destPath The save path whose shots are shown.
     */
    public PhotoStackLoader(ExtendedActivity context, PhotoStackLoaderListener listener,
            SecurityLevel level, String destPath) {
        mResolver = context.getContentResolver();
        mProvider = new ProviderAccessGateway(context);
        mListener = listener;
        mSecurityLevel = level;
        mPath = destPath;
        mThumbnailSize = context.getResources().getDimensionPixelSize(
                R.dimen.photostack_thumbnail_size_real);
    }

    /**
     * Holds back loading while a shot is being stored: its slot shifts the cache indices until
     * the requery puts the shot in the list.
     */
    public synchronized void lock() {
        mLockCount++;
    }

    /**
     * @return true when no lock is left, so held-back loading can be requested again.
     */
    public synchronized boolean unlock() {
        if (mLockCount > 0) {
            mLockCount--;
        }
        return mLockCount == 0;
    }

    /**
     * Queries again and tells the listener once the new list is in place.
     */
    public void requery(final RequeryListener listener) {
        mRequeries.add(listener);
        query(new Runnable() {
            @Override
            public void run() {
                // A listener dropped by resetRequeryTask() has had its onCancel().
                if (mRequeries.remove(listener)) {
                    listener.onRequeryComplete();
                }
            }
        });
    }

    /**
     * Cancels the pending requeries and drops the locks, whose slots the reset cache no longer
     * holds.
     */
    public void resetRequeryTask() {
        List<RequeryListener> pending = new ArrayList<RequeryListener>(mRequeries);
        mRequeries.clear();
        synchronized (this) {
            mLockCount = 0;
        }
        for (RequeryListener listener : pending) {
            listener.onCancel();
        }
    }

    /**
     * Stops loading until reload().
     */
    public void pause() {
        mPaused = true;
        mGeneration++;
    }

    /**
     * Queries the list again, then resumes loading and calls onResume().
     */
    public void reload() {
        final int generation = ++mGeneration;
        query(new Runnable() {
            @Override
            public void run() {
                // A pause() since then keeps loading paused.
                if (generation == mGeneration) {
                    mPaused = false;
                    mListener.onResume(PhotoStackLoader.this);
                }
            }
        });
    }

    public void setupQueryParam(String path) {
        mPath = path;
    }

    public ContentMode getContentMode() {
        return mContentMode;
    }

    public void setContentMode(ContentMode mode) {
        mContentMode = mode;
    }

    public void updateSecurityLevel(SecurityLevel level) {
        mSecurityLevel = level;
    }

    public int getMediaCount() {
        return mMediaList.size();
    }

    /**
     * @return A new MediaInfo of the shot at index of the list, newest first, or null.
     */
    public MediaInfo getThumbnailInfo(int index) {
        List<MediaInfo> list = mMediaList;
        if (index < 0 || index >= list.size()) {
            return null;
        }
        MediaInfo row = list.get(index);
        MediaInfo info = new MediaInfo();
        info.mId = row.mId;
        info.mOrientation = row.mOrientation;
        info.mOriginalUri = row.mOriginalUri;
        info.mOriginalPath = row.mOriginalPath;
        info.mType = row.mType;
        info.mMimeType = row.mMimeType;
        info.mExistThumbnail = row.mExistThumbnail;
        return info;
    }

    public synchronized void addLocalCache(MediaInfo info) {
        mLocalCache.add(info);
    }

    public synchronized void removeLocalCache(MediaInfo info) {
        for (int i = mLocalCache.size() - 1; i >= 0; i--) {
            if (isSameMedia(mLocalCache.get(i), info)) {
                mLocalCache.remove(i);
            }
        }
    }

    public synchronized void clearLocalCache() {
        mLocalCache.clear();
    }

    /**
     * Loads the thumbnails of the requests in order. Requests made while locked or paused are
     * dropped; their thumbnails stay loading, to be requested again.
     */
    public void request(ArrayList<ThumbnailLoadRequest> requests) {
        synchronized (this) {
            if (mLockCount > 0 || mPaused) {
                return;
            }
        }
        final List<ThumbnailLoadRequest> list = new ArrayList<ThumbnailLoadRequest>(requests);
        final int generation = mGeneration;
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (ThumbnailLoadRequest request : list) {
                    if (generation != mGeneration) {
                        return;
                    }
                    load(request.mIndex, (Thumbnail) request.mThumbnail);
                }
            }
        });
    }

    private void load(int index, Thumbnail thumbnail) {
        if (!thumbnail.isLoading()) {
            return;
        }
        MediaInfo info = thumbnail.getMediaInfo();
        if (info == null) {
            info = getThumbnailInfo(index);
            if (info == null) {
                thumbnail.cancelLoading();
                return;
            }
            thumbnail.setMediaInfo(info);
        }
        Bitmap bitmap = null;
        try {
            if (Panorama3dMediaStore.Mpo3dPictures.MPO_MIME_TYPE.equals(info.mMimeType)) {
                bitmap = mProvider.getMicroThumbnail(info.mId);
            } else if (info.mOriginalPath != null) {
                bitmap = ImageManager.createOptmizedBmp(
                        ImageManager.decodeImage(info.mOriginalPath, null),
                        mThumbnailSize, mThumbnailSize);
            }
        } catch (RuntimeException e) {
            CameraLogger.e(TAG, "load: " + e);
        }
        if (bitmap != null) {
            thumbnail.completeLoading(bitmap);
        } else {
            thumbnail.cancelLoading();
        }
        mListener.onLoaded(this, index, thumbnail);
    }

    /**
     * Runs the query of the current mode on the loading thread, then, on this thread, puts the
     * result in place and runs done. Queries end in the order they were made.
     */
    private void query(final Runnable done) {
        final ContentMode mode = mContentMode;
        final String path = mPath;
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final List<MediaInfo> result = queryMedia(mode, path);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mMediaList = result;
                        done.run();
                    }
                });
            }
        });
    }

    private List<MediaInfo> queryMedia(ContentMode mode, String path) {
        List<MediaInfo> list = new ArrayList<MediaInfo>();
        Uri uri;
        String where = MediaStore.Images.ImageColumns.DATA + " LIKE ?";
        String[] args;
        if (mode == ContentMode.PHOTO_VIDEO) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            args = new String[] {path + "/%"};
        } else {
            uri = Panorama3dMediaStore.Mpo3dPictures.CONTENT_URI;
            where += " AND " + Panorama3dMediaStore.Mpo3dPictures.TYPE + "=?";
            args = new String[] {path + "/%", mode == ContentMode.MULTI_ANGLE
                    ? Panorama3dMediaStore.Mpo3dPictures.TYPE_MA
                    : Panorama3dMediaStore.Mpo3dPictures.TYPE_3D};
        }
        Cursor c = null;
        try {
            c = mResolver.query(uri, PROJECTION, where, args,
                    MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
            while (c != null && c.moveToNext()) {
                MediaInfo info = new MediaInfo();
                info.mId = c.getInt(0);
                info.mOriginalPath = c.getString(1);
                info.mOrientation = c.getInt(2);
                info.mMimeType = c.getString(3);
                info.mOriginalUri = ContentUris.withAppendedId(uri, info.mId);
                info.mType = 1;
                info.mExistThumbnail = false;
                if (isAllowed(info)) {
                    list.add(info);
                }
            }
        } catch (RuntimeException e) {
            CameraLogger.e(TAG, "query: " + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    private synchronized boolean isAllowed(MediaInfo info) {
        if (mSecurityLevel != SecurityLevel.NEWLY_ADDED_CONTENT_ONLY) {
            return true;
        }
        for (MediaInfo added : mLocalCache) {
            if (isSameMedia(added, info)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSameMedia(MediaInfo a, MediaInfo b) {
        return a.mId == b.mId && a.mOriginalUri != null && a.mOriginalUri.equals(b.mOriginalUri);
    }

    /**
     * Called by requery() on the constructing thread.
     */
    public interface RequeryListener {
        /** The new list is in place. */
        void onRequeryComplete();

        /** The requery was dropped by resetRequeryTask(). */
        void onCancel();
    }

    /**
     * One thumbnail to load, with its index in the list.
     */
    public static class ThumbnailLoadRequest
            extends com.sonyericsson.android.camera3d.viewer.model.ThumbnailAdapter
            .ThumbnailLoadRequest {
        public ThumbnailLoadRequest(int index, Thumbnail thumbnail) {
            super(index, thumbnail);
        }
    }

    /**
     * Receives the loader's results.
     */
    public interface PhotoStackLoaderListener {
        /**
         * A thumbnail was loaded, or failed to load (its image is then null); called on the
         * loading thread.
         */
        void onLoaded(PhotoStackLoader who, int index, Thumbnail thb);

        /** reload() has put the new list in place. */
        void onResume(PhotoStackLoader who);
    }
}
