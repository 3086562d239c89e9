/*
 * Supplies thumbnails to an Android list widget. The item count comes from the current loader's
 * media count. A ThumbnailCache holds entries only for a window of positions around the visible
 * range. Each change to the visible range recomputes that window, widening it by the preload count
 * toward the scroll direction. Only the entries the cache newly creates are marked as loading and
 * sent to the loader in one batch. Loader results reach the registered listener through a wrapper
 * set in reload.
 */
package com.sonyericsson.android.camera3d.viewer.model;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sonyericsson.android.camera3d.util.CameraLogger;
import com.sonyericsson.android.camera3d.util.IncrementalId;

import java.util.ArrayList;
import java.util.List;

/**
 * A thumbnail adapter class.
 */
public class ThumbnailAdapter extends BaseAdapter {
    private static final String TAG = "ThumbnailAdapter";

    /**
     * Smallest window the cache is given; shorter windows are widened around their middle.
     */
    private final int mReserveCount;
    /**
     * Extra positions past the visible range: all on the side being scrolled toward, or half on
     * each side when not moving.
     */
    private final int mPreloadCount;
    private final ThumbnailCache mThumbnailCache;
    private int mThumbnailCount = 0;
    /**
     * Source of request IDs for new cache entries; getItemId returns these IDs.
     */
    private final IncrementalId mIdGenerator;
    private final VisibleBounds mVisibleBounds = new VisibleBounds();
    private ThumbnailLoader mThumbnailLoader = null;
    private LoadThumbnailListener mListener;
    private ThumbnailViewFactory mThumbnailViewFactory;

    /**
     * Constructor.
     *
     * @param reserveCount Reserve count of arbitrary number
     * @param preloadCount Preload count of arbitrary number
     */
    public ThumbnailAdapter(int reserveCount, int preloadCount) {
        mReserveCount = reserveCount;
        mPreloadCount = preloadCount;
        mIdGenerator = new IncrementalId();
        mThumbnailCache = new ThumbnailCache("PAST_THUMBNAILS", mIdGenerator);
        // Both calls match the zero state of the new cache and bounds, so nothing is reserved or
        // loaded until reload.
        mThumbnailCache.reserve(0, 0);
        updateVisibleBounds(0, 0);
    }

    /**
     * Set the listener to receive load-events.
     *
     * @param listener Listener
     */
    public void addListener(LoadThumbnailListener listener) {
        // Holds one listener; a later call replaces the earlier one.
        mListener = listener;
    }

    /**
     * Unset the listener to receive load-events.
     *
     * @param listener Listener
     */
    public void removeListener(LoadThumbnailListener listener) {
        if (mListener == listener) {
            mListener = null;
        }
    }

    /**
     * Set a factory for the View for thumbnails.
     *
     * @param factory View factory
     */
    public void setViewFactory(ThumbnailViewFactory factory) {
        mThumbnailViewFactory = factory;
    }

    /**
     * Unset the factory.
     */
    public void resetViewFactory() {
        mThumbnailViewFactory = null;
    }

    @Override
    public int getCount() {
        return mThumbnailCount;
    }

    @Override
    public Object getItem(int position) {
        // Null for positions outside the cache window.
        Thumbnail thumb = mThumbnailCache.getAt(position);
        if (thumb == null) {
            CameraLogger.e(TAG, "thumbnail can not be found");
            thumb = null;
        }
        return thumb;
    }

    @Override
    public long getItemId(int position) {
        Thumbnail thumb = mThumbnailCache.getAt(position);
        long ret;
        if (thumb == null) {
            CameraLogger.e(TAG, "thumbnail can not be found");
            ret = 0;
        } else {
            ret = thumb.getRequestID();
        }
        return ret;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (mThumbnailViewFactory != null) {
            View view = convertView;
            if (view == null) {
                view = mThumbnailViewFactory.create();
            }
            Thumbnail thumb = (Thumbnail) getItem(position);
            // The view is passed to destroy but is still returned to the caller.
            if (thumb == null) {
                mThumbnailViewFactory.destroy(view);
            } else {
                mThumbnailViewFactory.update(view, thumb);
            }
            return view;
        }
        // Without a factory, the recycled view is returned unchanged, even if it is null.
        return convertView;
    }

    /**
     * Reset This adapter.
     */
    public void reset() {
        // The loader stays set; only the count, the visible range and the cached thumbnails are
        // cleared.
        mThumbnailCount = 0;
        mVisibleBounds.reset();
        mThumbnailCache.reset();
    }

    /**
     * Re-load thumbnails.
     *
     * @param requestFactory Request factory
     */
    public void reload(ThumbnailLoader requestFactory) {
        mVisibleBounds.reset();
        mThumbnailLoader = requestFactory;
        if (mThumbnailLoader == null) {
            mThumbnailCount = 0;
        } else {
            // The wrapper reads mListener at each callback, so later addListener or removeListener
            // calls affect a loader already set.
            mThumbnailLoader.setListener(new LoadThumbnailListener() {
                @Override
                public void onLoaded(ThumbnailLoader sender, int index, Thumbnail thumb) {
                    if (mListener != null) {
                        mListener.onLoaded(sender, index, thumb);
                    }
                }
            });
            // Set before requestLoading, which clips requests to this count; without a loader, the
            // count 0 means nothing is requested.
            mThumbnailCount = mThumbnailLoader.getMediaCount();
        }
        mThumbnailCache.reset();
        // After reset the window is empty at 0, so this takes the cache's expand-right path and
        // returns all of [0, reserveCount) for loading.
        ThumbnailCache.ThumbnailIndexBounds bounds = mThumbnailCache.reserve(0, mReserveCount);
        requestLoading(bounds);
    }

    /**
     * Update the bounds of visible thumbnails.
     *
     * @param headPosition Index of the first thumbnail
     * @param tailPosition Index of the after-last thumbnail
     * @return true if the visible bounds changed
     */
    public boolean updateVisibleBounds(int headPosition, int tailPosition) {
        if (mVisibleBounds.update(headPosition, tailPosition)) {
            updateReservedBounds();
            return true;
        }
        return false;
    }

    /**
     * Bring visible bounds back to the default size and position.
     */
    public void resetVisibleBounds() {
        // Moves the range to start at 0 with the same width, then clears the direction flags so
        // the reserve is split evenly.
        if (mVisibleBounds.update(0, mVisibleBounds.mTail - mVisibleBounds.mHead)) {
            mVisibleBounds.mNowMovingLeft = false;
            mVisibleBounds.mNowMovingRight = false;
            updateReservedBounds();
        }
    }

    /**
     * Example with preload 10 and reserve 30, visible [20,28) moving right: the range [20,38)
     * holds 18 positions. That is below 30, so the head becomes (20+38-30)/2 = 14 and the cache
     * holds [14,44).
     */
    private void updateReservedBounds() {
        int nextIndex;
        int nextTail;
        if (mVisibleBounds.nowMovingLeft()) {
            nextIndex = mVisibleBounds.mHead - mPreloadCount;
            nextTail = mVisibleBounds.mTail;
        } else if (mVisibleBounds.nowMovingRight()) {
            nextIndex = mVisibleBounds.mHead;
            nextTail = mVisibleBounds.mTail + mPreloadCount;
        } else {
            nextIndex = mVisibleBounds.mHead - (mPreloadCount / 2);
            nextTail = mVisibleBounds.mTail + (mPreloadCount / 2);
        }
        nextIndex = Math.max(0, nextIndex);
        // Keeps the count non-negative after the head was raised to 0.
        nextTail = Math.max(nextIndex, nextTail);
        int nextCount = nextTail - nextIndex;
        if (nextCount < mReserveCount) {
            // Centres a reserveCount-wide window on the same midpoint; near 0 the head clamp
            // pushes it right.
            nextIndex = Math.max(0, (nextIndex + nextTail - mReserveCount) / 2);
            nextCount = mReserveCount;
        }
        ThumbnailCache.ThumbnailIndexBounds loadbounds;
        // reserve returns only the newly created entries, so thumbnails already cached are not
        // requested again.
        loadbounds = mThumbnailCache.reserve(nextIndex, nextCount);
        requestLoading(loadbounds);
    }

    /**
     * Request loading thumbnails again for thumbnails that is restored from pause.
     */
    public void resumeLoading() {
        // Re-sends entries still flagged as loading without calling startLoading, which would
        // refuse them because the flag is already set.
        int index = mThumbnailCache.getReservedIndex();
        int tail = Math.min(index + mThumbnailCache.getReservedCount(), getCount());
        ArrayList<ThumbnailLoadRequest> requests = new ArrayList<ThumbnailLoadRequest>();
        for (int i = index; i < tail; ++i) {
            Thumbnail thumb = mThumbnailCache.getAt(i);
            if ((thumb != null) && thumb.isLoading()) {
                requests.add(new ThumbnailLoadRequest(i, thumb));
            }
        }
        if (requests.size() > 0) {
            if (mThumbnailLoader != null) {
                mThumbnailLoader.request(requests);
            }
        }
    }

    private void requestLoading(ThumbnailCache.ThumbnailIndexBounds bounds) {
        int index = bounds.mHead;
        // Entries cached beyond getCount are never requested.
        int tail = Math.min(bounds.mHead + bounds.mCount, getCount());
        ArrayList<ThumbnailLoadRequest> requests = new ArrayList<ThumbnailLoadRequest>();
        // Requests are listed in the scroll direction: highest index first when moving left.
        if (mVisibleBounds.nowMovingLeft()) {
            for (int i = tail - 1; i >= index; --i) {
                Thumbnail thumb = mThumbnailCache.getAt(i);
                // startLoading returns false for an entry already loading, which keeps duplicate
                // requests out.
                if ((thumb != null) && thumb.startLoading()) {
                    requests.add(new ThumbnailLoadRequest(i, thumb));
                }
            }
        } else {
            for (int i = index; i < tail; ++i) {
                Thumbnail thumb = mThumbnailCache.getAt(i);
                if ((thumb != null) && thumb.startLoading()) {
                    requests.add(new ThumbnailLoadRequest(i, thumb));
                }
            }
        }
        if (requests.size() > 0) {
            if (mThumbnailLoader != null) {
                mThumbnailLoader.request(requests);
            }
        }
    }

    /**
     * Visible range [mHead, mTail) plus the last scroll direction, which chooses where the preload
     * goes.
     */
    private static class VisibleBounds {
        public int mHead = 0;
        public int mTail = 0;

        private boolean mNowMovingLeft = false;
        private boolean mNowMovingRight = false;

        public VisibleBounds() {
        }

        public boolean update(int headPosition, int tailPosition) {
            boolean changed = (mHead != headPosition) || (mTail != tailPosition);
            // Only a smaller head or a larger tail sets a direction; otherwise the previous
            // direction stays.
            if (headPosition < mHead) {
                mNowMovingLeft = true;
                mNowMovingRight = false;
            } else if (tailPosition > mTail) {
                mNowMovingLeft = false;
                mNowMovingRight = true;
            }
            mHead = headPosition;
            mTail = tailPosition;
            return changed;
        }

        public void reset() {
            mHead = 0;
            mTail = 0;
            mNowMovingLeft = false;
            mNowMovingRight = false;
        }

        public boolean nowMovingLeft() {
            return mNowMovingLeft;
        }

        public boolean nowMovingRight() {
            return mNowMovingRight;
        }

    }

    /**
     * Thumbnail loading request class.
     */
    public static class ThumbnailLoadRequest {
        /**
         * Thumbnail index.
         */
        public int mIndex;

        /**
         * Thumbnail.
         */
        public Thumbnail mThumbnail;

        /**
         * Constructor.
         *
         * @param index     Index.
         * @param thumbnail Thumbnail.
         */
        public ThumbnailLoadRequest(int index, Thumbnail thumbnail) {
            mIndex = index;
            mThumbnail = thumbnail;
        }
    }

    /**
     * Defines thumbnail loader.
     */
    public static abstract class ThumbnailLoader {
        private LoadThumbnailListener mListener;

        /**
         * The adapter installs its wrapper here in reload, replacing any earlier listener.
         */
        protected void setListener(LoadThumbnailListener listener) {
            mListener = listener;
        }

        /**
         * Loader subclasses call this to report a result; it reaches the adapter's listener
         * through the wrapper.
         */
        protected void notifyLoaded(int index, Thumbnail thumb) {
            if (mListener != null) {
                mListener.onLoaded(this, index, thumb);
            }
        }

        /**
         * Request loading thumbnails.
         *
         * @param requests Requests
         */
        public abstract void request(List<ThumbnailLoadRequest> requests);

        /**
         * Get media count.
         *
         * @return Media count
         */
        public abstract int getMediaCount();

    }

    /**
     * Loading thumbnail result listener.
     */
    public static interface LoadThumbnailListener {
        /**
         * Loaded thumbnail or thumbnail-load-error.
         *
         * @param sender Sender of this event
         * @param index  Index if the requested thumbnail
         * @param thumb  Loaded thumbnail
         */
        public abstract void onLoaded(ThumbnailLoader sender, int index, Thumbnail thumb);
    }

    /**
     * View factory for thumbnails.
     */
    public static interface ThumbnailViewFactory {
        /**
         * Create a new view.
         *
         * @return New View
         */
        public abstract View create();

        /**
         * Update a view to show the given thumbnail.
         *
         * @param view  View to be updated
         * @param thumb Thumbnail to show
         */
        public abstract void update(View view, Thumbnail thumb);

        /**
         * Delete a view when it becomes unused.
         *
         * @param view View to be deleted
         */
        public abstract void destroy(View view);
    }
}
