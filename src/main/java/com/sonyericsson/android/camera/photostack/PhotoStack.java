package com.sonyericsson.android.camera.photostack;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;

import com.sonyericsson.android.camera.photostack.PhotoStackLoader.RequeryListener;
import com.sonyericsson.android.camera.photostack.PhotoStackLoader.ThumbnailLoadRequest;
import com.sonyericsson.android.camera.photostack.ThumbnailCache.MediaInfo;
import com.sonyericsson.android.camera.photostack.ThumbnailCache.StoringState;
import com.sonyericsson.android.camera.photostack.ThumbnailCache.Thumbnail;
import com.sonyericsson.android.camera.photostack.ThumbnailCache.ThumbnailIndexBounds;
import com.sonyericsson.android.camera3d.CameraConfig;
import com.sonyericsson.android.camera3d.ExtendedActivity;
import com.sonyericsson.android.camera3d.R;
import com.sonyericsson.android.camera3d.util.ApplicationLauncher;
import com.sonyericsson.android.camera3d.util.CameraLogger;
import com.sonyericsson.android.camera3d.util.IncrementalId;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * PhotoStack is the management unit of the PhotoStackView.
 *
 * This holds the PhotoStackView provides the interface to be easily used from
 * the applications.
 */
public class PhotoStack implements
        PhotoStackLoader.PhotoStackLoaderListener,
        PhotoStackView.OnThumbnailSelectListener,
        PhotoStackView.PhotoStackTarget {

    /* package */ static final String TAG = "PhotoStack";
    private PhotoStackLoader mPhotoStackLoader;
    private PhotoStackView mPhotoStackView = null;
    private IncrementalId mIdGenerator;

    private ThumbnailCache mRecentThumbnailCache;
    private int mThumbnailCount = 0;
    private final int mRecentThumbnailCount;

    private final Handler mHandler;
    private Context mContext = null;

    private PhotoStackStateListener mListener = null;
    /**
     * Holds each RequeryCallback from addComplete() until it completes or is cancelled, so a
     * pending callback stays referenced here while the loader runs the requery.
     */
    private final LinkedList<RequeryCallback> mRequeryCallbackQueue = new LinkedList<RequeryCallback>();

    /**
     * The list of SecurityLevel.
     */
    public enum SecurityLevel {
        NORMAL,
        NEWLY_ADDED_CONTENT_ONLY
    }

    /**
     * The content mode of the PhotoStack.
     */
    public enum ContentMode {
        PHOTO_VIDEO(true),
        PANORAMA_3D(false),
        MULTI_ANGLE(false);

        /**
         * Constructor
         *
         * @param separated The flag to separated.
         */
        private ContentMode(boolean separated) {
            mIsSeparated = separated;
        }

        /**
         * Whether the mode is separated.
         *
         * @return true if the mode is separated.
         */
        public boolean isSeparated() {
            return mIsSeparated;
        }

        private final boolean mIsSeparated;
    }

    /**
     * The state of the PhotoStack.
     */
    public enum State {
        IDLE,
        CLOSE,
        OPEN,
        CLOSING,
        OPENING
    }

    /***
     * Construct PhotoStack instance.
     *
     * @param context Application context
     * @param level SecurityLevel
     * @param destinationToSave destination path
     */
    public PhotoStack(ExtendedActivity context, SecurityLevel level,
            String destinationToSave) {
        mPhotoStackLoader = new PhotoStackLoader(context, this, level,
                destinationToSave);
        mContext = context;
        mIdGenerator = new IncrementalId();
        mRecentThumbnailCache = new ThumbnailCache("RECENT_THUMBNAILS",
                mIdGenerator);
        // Upper bound on thumbnails reserved in the recent cache and on the visible count; read
        // once here.
        mRecentThumbnailCount = context.getResources().getInteger(
                R.attr.photostack_thumbnail_num);
        // Handler() binds to the looper of the constructing thread, and onLoaded() posts its view
        // updates through it.
        mHandler = new Handler();
    }

    /**
     * Initialize with PhotoStackView
     *
     * @param view PhotoStackView instance.
     */
    public void init(PhotoStackView view) {
        if (view == null) {
            CameraLogger.e(TAG, "init: view is null");
            return;
        }

        mPhotoStackView = view;
        mPhotoStackView.setTarget(this);
        mPhotoStackView.setThumbnailSelectListener(this);
        mPhotoStackView.updateLayout();
    }

    /**
     * Tell the PhotoStackView what is the device orientation.
     *
     * @param orientation
     */
    public void setSensorOrientation(int orientation) {
        if (mPhotoStackView != null) {
            mPhotoStackView.setSensorOrientation(orientation);
        }
    }

    /**
     * Release PhotoStackView.
     *
     * This also clear all thumbnails.
     */
    public void release() {
        resetThumbnails();
        mPhotoStackLoader.pause();
        // Requires init() to have stored a view.
        mPhotoStackView.release();
    }

    /**
     * Reset thumbnails.
     */
    public void resetThumbnails() {
        // Only the count, cache and requery task are reset; pausing the loader is left to
        // pauseLoading() and release().
        mThumbnailCount = 0;
        mRecentThumbnailCache.reset();
        mPhotoStackLoader.resetRequeryTask();

        if (mPhotoStackView != null) {
            mPhotoStackView.hideMenu();
            mPhotoStackView.updateLayout();
        }
    }

    /*
     * Primary functions: Add, AddComplete Add and AddComplete must be used as a
     * pair method. Add: called when the save request start. AddComplete: called
     * when the content-media is scanned.
     */
    /**
     * Lock Photo stack loader, etc...
     *
     */
    public int add() {
        // reserve instance in queue;
        mPhotoStackLoader.lock();

        // 0 is returned when no thumbnail was inserted; the lock above is still taken and must
        // still be balanced by addComplete().
        int requestId = 0;
        Thumbnail insertedThumbnail = insertThumbnail();
        if (insertedThumbnail != null) {
            requestId = insertedThumbnail.getRequestID();
            // onThumbnailSelect() acts only on thumbnails whose storing state is Idle, so this
            // slot can't be opened while storing.
            insertedThumbnail.startStoring();
        }

        if (mPhotoStackView != null) {
            mPhotoStackView.updateLayout();
        }

        return requestId;
    }

    /**
     * This functions must be called from the callback when the scan is
     * completed.
     *
     * @param requestId
     *            Request ID.
     * @param id
     *            Target Id data.
     * @param orientation
     *            Orientation.
     * @param type
     *            Type.
     * @param uri
     *            Uri of the data.
     * @param mimeType
     *            Mime type.
     * @param success
     *            whether the request is completed successfully.
     */
    public void addComplete(int requestId, int id, int orientation, int type,
            Uri uri, String mimeType, boolean success) {
        // The list is about to change under the menu, so the menu is hidden before the requery
        // starts.
        if (mPhotoStackView != null) {
            mPhotoStackView.hideMenu();
        }

        RequeryCallback callback = new RequeryCallback(requestId, id,
                orientation, type, uri, mimeType, success);
        // Queued before requery() so the callback is already referenced if the loader calls back
        // at once; the callback removes itself on completion or cancel.
        mRequeryCallbackQueue.add(callback);

        mPhotoStackLoader.requery(callback);
    }

    private void removeRequeryCallback(RequeryCallback callback) {
        mRequeryCallbackQueue.remove(callback);
    }

    /**
     * Applies a finished scan to the slot reserved by add(), found by requestId rather than
     * position because later adds shift the cache.
     */
    private void onPostAddComplete(int requestId, int id, int orientation,
            int type, Uri uri, String mimeType, boolean success) {
        // Update MediaInfo using requestId.
        int index = indexOfRecentThumbnail(requestId);
        Thumbnail thb = getRecentThumbnailAt(index);
        if (thb != null) {
            if (success) {
                MediaInfo mi = mPhotoStackLoader.getThumbnailInfo(index);
                // The loader has no info for this slot yet, so it is built from the scan result.
                if (mi == null) {
                    mi = new MediaInfo();
                    mi.mId = id;
                    mi.mOrientation = orientation;
                    mi.mOriginalUri = uri;
                    mi.mOriginalPath = null;
                    mi.mType = type;
                    mi.mMimeType = mimeType;
                    mi.mExistThumbnail = false;
                    thb.setMediaInfo(mi);
                } else if (mi.mId != id) {
                    mi.mId = id;
                    mi.mOrientation = orientation;
                    mi.mOriginalUri = uri;
                    mi.mOriginalPath = null;
                    mi.mType = type;
                    mi.mMimeType = mimeType;
                    mi.mExistThumbnail = false;
                    thb.setMediaInfo(mi);

                    if (mPhotoStackView != null) {
                        mPhotoStackView.updateLayout();
                    }
                }
                // Runs for both branches above, so the slot's info is registered before storing is
                // marked complete.
                mPhotoStackLoader.addLocalCache(mi);
                thb.completeStoring();

                if (mPhotoStackView != null) {
                    mPhotoStackView.updateThumbnail(thb);
                }
            } else {
                // A failed save drops the placeholder add() inserted, which also shrinks the
                // reserved window.
                removeThumbnailByRequestId(requestId);
                if (mPhotoStackView != null) {
                    mPhotoStackView.updateLayout();
                }
            }
        }

        // Runs whether or not the slot was found or the save succeeded, pairing the lock() in
        // add(); loading resumes only when unlock() returns true.
        if (mPhotoStackLoader.unlock()) {
            resumeLoading();
        }
    }

    /*
     * Functions related to Recent Thumbnails
     */

    /**
     * Returns the index of thumbnail at reserved queue by requestId.
     *
     * If the queue doesn't has thumbnail which has same requestId, this return
     * -1.
     *
     * @param requestId
     *            Request ID.
     */
    public int indexOfRecentThumbnail(int requestId) {
        return mRecentThumbnailCache.indexOfByRequestId(requestId);
    }

    /**
     * Gets thumbnail at (index) of list. If no item exist, returns null.
     *
     * @param index
     *
     */
    @Override
    public Thumbnail getThumbnailAt(int index) {
        // Only indices inside the reserved window [head, head + count) are returned; e.g. head 0
        // and count 5 give 0..4, and index 5 gives null.
        int head = mRecentThumbnailCache.getReservedIndex();
        int tail = head + mRecentThumbnailCache.getReservedCount();

        return (index >= head && index < tail) ? mRecentThumbnailCache
                .getAt(index) : null;
    }

    /**
     * Gets thumbnail at (index) of list. If no item exist, returns null.
     *
     * @param index
     *            Index.
     */
    public Thumbnail getRecentThumbnailAt(int index) {
        return mRecentThumbnailCache.getAt(index);
    }

    /**
     * Deletes thumbnail in queue by requestId.
     *
     * @param requestId
     *            Request ID.
     */
    public void removeThumbnailByRequestId(int requestId) {
        // Synchronized with the cache rebuild in onPostThumbnailDelete().
        synchronized (this) {
            int index = mRecentThumbnailCache.indexOfByRequestId(requestId);
            if (index >= 0) {
                ThumbnailIndexBounds bounds = mRecentThumbnailCache
                        .deleteAt(index);

                // Shrinks the reserved window by the deleted count and keeps its head; e.g. index
                // 0, count 5, one deleted leaves index 0, count 4.
                if (bounds.mCount > 0) {
                    // Modify range of reserved recent thumbnail cache.
                    mRecentThumbnailCache.reserve(mRecentThumbnailCache
                            .getReservedIndex(), mRecentThumbnailCache
                            .getReservedCount()
                            - bounds.mCount);
                }
            }
        }
    }

    /*
     * Functions related to Thumbnail management.
     */
    /**
     * Gets count of contents in PhotoStackLoader list.
     */
    public int getThumbnailCount() {
        return mThumbnailCount;
    }

    /**
     * Gets count of visible thumbnails. If thumbnail list in PhotoStackLoader
     * is empty, returns 0. The return is minimum value of mRecentThumbnailCount
     * and mThumbnailCount.
     *
     * @return the visible thumbnail count.
     */
    @Override
    public int getVisibleThumbnailCount() {
        // E.g. 12 media with a limit of 5 shows 5; 3 media shows 3.
        return Math.min(mThumbnailCount, mRecentThumbnailCount);
    }

    /**
     * Inserts thumbnail in queue to store data.
     *
     * This function shifts the queue to insert the space to display thumbnail
     * item to the top of the queue and requests loading of the reserved items.
     *
     * @return The Thumbnail instance at the top of the queue, or null if there
     *         is none.
     */
    public Thumbnail insertThumbnail() {
        // Counted before notifying and loading, so the listener and the tail clamp in
        // requestLoading() already include the new item.
        mThumbnailCount++;

        if (null != mListener) {
            mListener.onLoadThumbnail(getVisibleThumbnailCount());
        }

        mRecentThumbnailCache.shift();
        // Read after shift(), so the tail reflects the shifted window.
        int reservedCount = mRecentThumbnailCache.getReservedCount();
        int reservedHead = mRecentThumbnailCache.getReservedIndex();
        int reservedTail = reservedHead + reservedCount;

        // Calculate the difference between reserved and need.
        ThumbnailIndexBounds bounds = mRecentThumbnailCache.reserve(0,
                Math.min(mRecentThumbnailCount, reservedTail));

        // The window reserved above runs from 0 to min(limit, tail): tail 4 with limit 5 gives
        // 0..3, tail 9 gives 0..4. Only the returned bounds are requested to load.
        Thumbnail thb = mRecentThumbnailCache.getAt(0);
        requestLoading(mRecentThumbnailCache, bounds);

        return thb;
    }

    /**
     * Reload all of the thumbnails. e.g. when user deletes contents, this
     * method will be called.
     *
     * @param notify
     *            If true, the listener is notified of the visible thumbnail
     *            count.
     */
    public void reloadThumbnails(boolean notify) {
        // The loader's media count replaces the running count kept by add().
        mThumbnailCount = mPhotoStackLoader.getMediaCount();

        mRecentThumbnailCache.reset();
        mPhotoStackLoader.resetRequeryTask();

        if (notify && null != mListener) {
            mListener.onLoadThumbnail(getVisibleThumbnailCount());
        }

        // Reserves the full window from 0; requestLoading() trims it to the media count.
        requestLoading(mRecentThumbnailCache, mRecentThumbnailCache.reserve(0,
                mRecentThumbnailCount));
    }

    /**
     * Pauses to load thumbnail.
     *
     * This method clears all thumbnails with resetting thumbnail loading
     * requests in the PhotoStackLoader.
     */
    public void pauseLoading() {
        if (null != mListener) {
            // The listener sees 0 before the cache is cleared.
            mListener.onLoadThumbnail(0);
        }

        resetThumbnails();
        mPhotoStackLoader.pause();

        if (mPhotoStackView != null) {
            mPhotoStackView.hideMenu();
            mPhotoStackView.updateLayout();
        }
    }

    /**
     * Whether the current content mode is separated.
     *
     * @return true if the content mode is separated.
     */
    public boolean isSeparated() {
        return mPhotoStackLoader.getContentMode().isSeparated();
    }

    /**
     * Set the path that the photo stack loader will scan and resume loading.
     *
     * @param path The path including directory and file name.
     */
    public void reload(String path) {
        pauseLoading();
        // Set while loading is paused; resume() then reloads with the new path.
        mPhotoStackLoader.setupQueryParam(path);
        resume();
    }

    /**
     * Use this method after call pauseLoading().
     * Resume the suspended the queue requery.
     */
    public void resume() {
        mPhotoStackLoader.reload();
    }

    // Private function
    private void requestLoading(ThumbnailCache list, ThumbnailIndexBounds bounds) {
        int head = bounds.mHead;
        // Tail is clamped to the media count: bounds 0..4 with 3 media request indices 2, 1, 0,
        // listed from the highest index down.
        int tail = Math.min(bounds.mHead + bounds.mCount, getThumbnailCount());
        ArrayList<ThumbnailLoadRequest> al = new ArrayList<ThumbnailLoadRequest>();

        Thumbnail thb;
        for (int i = tail - 1; i >= head; i--) {
            thb = list.getAt(i);

            // Only thumbnails for which startLoading() returns true are requested.
            if ((thb != null) && thb.startLoading()) {
                al.add(new ThumbnailLoadRequest(i, thb));
            }
        }

        if (al.size() > 0) {
            mPhotoStackLoader.request(al);
        }
    }

    /**
     * Called once the loader reports it is unlocked; re-sends every thumbnail in the reserved
     * window still in loading state, including those requested while it was locked.
     */
    private void resumeLoading() {
        resumeLoading(mRecentThumbnailCache);
    }

    private void resumeLoading(ThumbnailCache list) {
        int head = list.getReservedIndex();
        int tail = Math.min(list.getReservedCount() + head, getThumbnailCount());
        ArrayList<ThumbnailLoadRequest> al = new ArrayList<ThumbnailLoadRequest>();

        Thumbnail thb;
        for (int i = tail - 1; i >= head; i--) {
            thb = list.getAt(i);

            if (thb != null && thb.isLoading()) {
                al.add(new ThumbnailLoadRequest(i, thb));
            }
        }

        if (al.size() > 0) {
            mPhotoStackLoader.request(al);
        }
    }

    @Override
    public void onLoaded(PhotoStackLoader who, final int index, final Thumbnail thb) {
        // A null result is dropped without touching the view.
        if (thb == null) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPhotoStackView != null) {
                    // A negative index updates by thumbnail; otherwise by position.
                    if (index < 0) {
                        mPhotoStackView.updateThumbnail(thb);
                    } else {
                        mPhotoStackView.updateThumbnail(index, thb);
                    }

                    mPhotoStackView.invalidate();
                }
            }
        });
    }

    @Override
    public void onResume(PhotoStackLoader who) {
        reloadThumbnails(true);

        if (mPhotoStackView != null) {
            mPhotoStackView.updateLayout();
        }
    }

    @Override
    public void onThumbnailSelect(Thumbnail thb) {
        // Thumbnails still being stored are not opened.
        if ((thb != null) && thb.getStoringState() == StoringState.Idle) {
            Activity act = (Activity) mContext;
            MediaInfo info = thb.getMediaInfo();
            boolean isPhoto = info.mType == 1;

            // Without a MIME type nothing is launched and the listener is not told.
            if ((info.mMimeType != null)) {
                // image/mpo opens in the 3D player; everything else in the regular viewer.
                if (info.mMimeType.equals("image/mpo")) {
                    ApplicationLauncher.launch3dPlayer(act, info.mOriginalUri);
                } else {
                    ApplicationLauncher.launchView(act, isPhoto, info.mOriginalUri);
                }

                if (null != mListener) {
                    mListener.onLaunchApplication();
                }
            }
        }
    }

    @Override
    public void onThumbnailShare(PhotoStackMenu menu, Thumbnail thb) {
        ResolveInfo info = menu.getShareSelectedItem();

        if (info != null) {
            startResolvedActivity(menu.getShareIntent(), info);
        }
    }

    private void startResolvedActivity(Intent shareIntent, ResolveInfo info) {
        // Copied so setting the component doesn't alter the intent the menu holds.
        Intent intent = new Intent(shareIntent);

        ActivityInfo activity = info.activityInfo;
        // The explicit component sends the share straight to the chosen activity.
        intent.setComponent(new ComponentName(activity.applicationInfo.packageName, activity.name));
        mContext.startActivity(intent);

        // Call callback
        if (null != mListener) {
            mListener.onLaunchApplication();
        }
    }

    @Override
    public void onThumbnailShareStart(PhotoStackMenu menu, Thumbnail thb) {
        if ((menu == null) || (thb == null)) {
            return;
        }

        MediaInfo mi = thb.getMediaInfo();
        Uri uri = mi.mOriginalUri;

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType(mi.mMimeType);
        // Lets the receiving app read the content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        menu.setShareIntent(shareIntent);

        // MATCH_DEFAULT_ONLY limits results to activities accepting CATEGORY_DEFAULT, as
        // startActivity() requires for implicit intents.
        List<ResolveInfo> list = mContext
                .getPackageManager().queryIntentActivities(shareIntent,
                        PackageManager.MATCH_DEFAULT_ONLY
                                | PackageManager.GET_RESOLVED_FILTER);

        // Filter Panorama3d
        if ("image/mpo".equals(mi.mMimeType)) {
            // For image/mpo, packages listed by CameraConfig are removed from the share targets.
            String[] excludePackages = CameraConfig.getShareExcludes();
            list = CameraConfig.removeShareExcludes(list, excludePackages);
        }

        menu.setShareResolveInfo(list);
    }

    @Override
    /*
     * call at UI thread.
     */
    public void onThumbnailDelete(Thumbnail thb) {
        if (thb != null) {
            // Deletion runs off the UI thread; the result returns to the UI thread through
            // onPostExecute().
            new AsyncDeleteTask(thb).execute();
        }
    }

    private class AsyncDeleteTask extends AsyncTask<Void, Void, Boolean> {
        private final Thumbnail mThumbnail;

        /**
         * Construct the instance.
         *
         * @param thumbnail
         *            Thumbnail instance to delete item.
         */
        public AsyncDeleteTask(Thumbnail thumbnail) {
            mThumbnail = thumbnail;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Uri uri = mThumbnail.getMediaInfo().mOriginalUri;

            return PhotoStackQueryHelper.deleteImage(mContext
                    .getContentResolver(), uri);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onPostThumbnailDelete(mThumbnail, result);
        }
    }

    private void onPostThumbnailDelete(Thumbnail thb, boolean result) {
        // On failure nothing changes.
        if (result) {
            // Clear queue.
            release();

            // After release() cleared the cache and paused the loader, the deleted item's info is
            // dropped from the local cache, loading resumes and the thumbnails are rebuilt; false
            // keeps the listener from being notified.
            synchronized (this) {
                mPhotoStackLoader.removeLocalCache(thb.getMediaInfo());

                /*
                 * Reload because the content has been deleted.
                 */
                resume();
                reloadThumbnails(false);

                if (mPhotoStackView != null) {
                    mPhotoStackView.updateLayout();
                }
            }
        }
    }

    /**
     * Sets visibility of PhotoStackView.
     *
     * The menu is hidden unless the view becomes visible.
     *
     * @param visibility
     * @see android.view.View#setVisibility
     */
    public void setVisibility(int visibility) {
        if (mPhotoStackView != null) {

            // The menu is hidden for INVISIBLE and GONE alike.
            if (visibility != View.VISIBLE) {
                mPhotoStackView.hideMenu();
            }
            mPhotoStackView.setVisibility(visibility);
        }
    }

    /**
     * Sets the listener for the  whole state of PhotoStack.
     *
     * @param listener The listener for whole state of PhotoStack.
     */
    public void setPhotoStackStateListener(PhotoStackStateListener listener) {
        // Reaches the view only if init() has already run; call it after init() for view state
        // changes to be reported.
        if (mPhotoStackView != null) {
            mPhotoStackView.setPhotoStackStateListener(listener);
        }

        mListener = listener;
    }

    /**
     * Completes the animation state before the dialog is shown
     * without the animation.
     *
     * It needs is called for just preparation of showing dialog.
     * It doesn't really sets the dialog visibility to "visible".
     */
    public void completePreparationForDialogShowing() {
        // Requires init() with a non-null view.
        mPhotoStackView.completePreparationForDialogShowing();
    }

    /**
     * Change the SecurityLevel and restart loading.
     *
     * @param securityLevel The SecurityLevel will be set.
     */
    public void updateSecurityLevel(SecurityLevel securityLevel) {
        // The level is set before the pause and resume so the reload uses it.
        mPhotoStackLoader.updateSecurityLevel(securityLevel);
        pauseLoading();
        resume();
    }

    /**
     * Clear the mediaInfo of thumbnails.
     */
    public void clearLocalCache() {
        mPhotoStackLoader.clearLocalCache();
    }

    /**
     * Set the content mode of the PhotoStack.
     *
     * @param contentMode The ContentMode.
     */
    public void setContentMode(ContentMode contentMode) {
        mPhotoStackLoader.setContentMode(contentMode);
    }

    /**
     * Gets photo stack state.
     *
     * @return The state of photo stack, IDLE if there is no view.
     */
    public State getState() {
        return (mPhotoStackView == null) ? State.IDLE : mPhotoStackView.getState();
    }

    /**
     * Opens Thumbnail tray.
     */
    public void open() {
        if (mPhotoStackView != null) {
            mPhotoStackView.openTray();
        }
    }

    /**
     * Closes Thumbnail tray.
     */
    public void close() {
        if (mPhotoStackView != null) {
            mPhotoStackView.closeTray();
        }
    }

    /**
     * Cancels animation which is showing.
     */
    public void cancelStoringAnimation() {
        if (mPhotoStackView != null) {
            mPhotoStackView.cancelStoringAnimation();
        }
    }

    /**
     * Cancels storing animation which matched with request id.
     *
     * The request id is returned by add().
     * @param requestId
     */
    public void cancelStoringAnimationAt(int requestId) {
        if (mPhotoStackView != null) {
            mPhotoStackView.cancelStoringAnimationAt(requestId);
        }
    }

    /**
     * PhotoStackLoader.RequeryListener implementation.
     */
    private class RequeryCallback implements RequeryListener {
        private final int mRequestId;
        private final int mMediaId;
        private final int mOrientation;
        private final int mType;
        private final Uri mUri;
        private final String mMime;
        private final boolean mSuccess;

        /**
         * Constructor.
         *
         * @param requestId
         *            Request ID.
         * @param id
         *            Target Id data.
         * @param orientation
         *            Orientation.
         * @param type
         *            Type.
         * @param uri
         *            Uri of the data.
         * @param mimeType
         *            Mime type.
         * @param success
         *            whether the request is completed successfully.
         */
        public RequeryCallback(int requestId, int id, int orientation, int type,
                Uri uri, String mimeType, boolean success) {
            mRequestId = requestId;
            mMediaId = id;
            mOrientation = orientation;
            mType = type;
            mUri = uri;
            mMime = mimeType;
            mSuccess = success;
        }

        /**
         * Applies the scan result, then leaves the queue.
         */
        public void onRequeryComplete() {
            onPostAddComplete(mRequestId, mMediaId, mOrientation, mType, mUri,
                    mMime, mSuccess);
            removeRequeryCallback(this);
        }

        /**
         * Leaves the queue without applying the result.
         */
        public void onCancel() {
            removeRequeryCallback(this);
        }
    }

    /**
     * Interface definition for a callback to be invoked of the state of PhotoStack.
     */
    public interface PhotoStackStateListener {
    /**
     * Called when state of PhotoStack has been changed.
     *
     * @param state The state of PhotoStack.
     */
        void onChangedPhotoStackState(State state);

        /**
         * Called when the PhotoStack menu is opened.
         */
        void onOpenPhotoStackMenu();

        /**
         * Called when the PhotoStack menu is closed.
         */
        void onClosePhotoStackMenu();

        /**
         * Called when change the thumbnail.
         *
         * @param num The thumbnail number.
         */
        void onLoadThumbnail(int num);

        /**
         * Called when launch the Application.
         */
        void onLaunchApplication();

        /**
         * Called when showing the delete and share dialog.
         */
        void onShowPhotoStackDialog();

        /**
         * Called When hiding the dialog.
         */
        void onHidePhotoStackDialog();
    }
}
