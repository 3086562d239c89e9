package com.sonyericsson.android.camera3d.viewer.model;

import com.sonyericsson.android.camera3d.util.IncrementalId;

import java.util.ArrayList;
import java.util.List;

/**
 * Thumbnail cache manager.
 */
public class ThumbnailCache {
    private static final String TAG = "ThumbnailCache";

    /**
     * Empty object of Thumbnail-Bounds.
     */
    public final ThumbnailIndexBounds THUMBNAILINDEXBOUNDS_EMPTY = new ThumbnailIndexBounds(0, 0);

    /**
     * Empty object of Cache-List-Bounds.
     */
    public final ListIndexBounds LISTINDEXBOUNDS_EMPTY = new ListIndexBounds(0, 0);

    private final String mLabel;
    private final ThumbnailIndexBounds mBounds;
    /**
     * Holds entries for absolute indexes [mBounds.mHead, mHead + mCount). List position = index -
     * mHead.
     */
    private final ArrayList<Thumbnail> mThumbnails;
    private final IncrementalId mReqIdGenerator;

    /**
     * Constructor.
     *
     * @param label       Debug label
     * @param idGenerator Id generator
     */
    public ThumbnailCache(String label, IncrementalId idGenerator) {
        mLabel = label;
        mBounds = new ThumbnailIndexBounds(0, 0);
        mThumbnails = new ArrayList<Thumbnail>();
        mReqIdGenerator = idGenerator;
    }

    /**
     * Returns the leftmost index of the cached thumbnails.
     *
     * @return leftmost index of the cached thumbnails
     */
    public int getReservedIndex() {
        return mBounds.mHead;
    }

    /**
     * Returns the number of the cached thumbnails.
     *
     * @return the number of the cached thumbnails
     */
    public int getReservedCount() {
        return mBounds.mCount;
    }

    /**
     * Clear all the cache.
     */
    public void reset() {
        reserve(0, 0);
    }

    /**
     * Reserve the bounds of the cache, and return the bounds to be loaded (if any).
     *
     * @param headIndex New head-index
     * @param count     New count-size
     * @return Bounds to be loaded
     */
    public ThumbnailIndexBounds reserve(int headIndex, int count) {
        // An unchanged window needs no list changes and nothing to load.
        if ((mBounds.mHead == headIndex) && (mBounds.mCount == count)) {
            return THUMBNAILINDEXBOUNDS_EMPTY;
        }

        ThumbnailIndexBounds nextBounds = new ThumbnailIndexBounds(headIndex, count);
        int nextHead = nextBounds.mHead;
        int nextTail = nextHead + nextBounds.mCount;
        int nextCount = nextBounds.mCount;

        int oldHead = mBounds.mHead;
        int oldTail = oldHead + mBounds.mCount;
        int oldCount = mBounds.mCount;

        ListIndexBounds updateListBounds = LISTINDEXBOUNDS_EMPTY;
        // A resize that keeps the head or the tail fixed adds or trims at the other end only. Any
        // other resize discards every entry and recreates the window, so all of it is reloaded.
        // Shrinking never yields anything to load.
        if (nextCount > oldCount) {
            // expand
            if (nextHead == oldHead) {
                // expand to the tail-direction
                updateListBounds = expandListRight(nextCount - oldCount);
            } else if (nextTail == oldTail) {
                // expand to the head-direction
                updateListBounds = expandListLeft(nextCount - oldCount);
            } else {
                // crossing: reset cache
                updateListBounds = resetCache(nextCount);
            }
        } else if (nextCount < oldCount) {
            // shrink
            if (nextHead == oldHead) {
                // shrink from the tail-direction
                concatListRight(oldCount - nextCount);
            } else if (nextTail == oldTail) {
                // shrink from the head-direction
                concatListLeft(oldCount - nextCount);
            } else {
                // crossing: reset cache
                updateListBounds = resetCache(nextCount);
            }
        } else {
            // same size
            if (nextBounds.mHead > mBounds.mHead) {
                // remove from the head-direction
                updateListBounds = removeCache(0, nextBounds.mHead - mBounds.mHead);
            } else if (nextBounds.mHead < mBounds.mHead) {
                // insert at the head
                updateListBounds = insertCache(0, mBounds.mHead - nextBounds.mHead);
            }
        }
        mBounds.mHead = nextBounds.mHead;
        mBounds.mCount = nextBounds.mCount;

        if (updateListBounds == LISTINDEXBOUNDS_EMPTY) {
            return THUMBNAILINDEXBOUNDS_EMPTY;
        }
        return updateListBounds.toThumbnailIndexBounds();
    }

    /**
     * Shift the head index.
     */
    public void shift() {
        // Moves the window without touching the list, so every entry now maps to the next absolute
        // index.
        mBounds.mHead++;
    }

    /**
     * Delete a thumbnail and return the bounds to be loaded (if any).
     *
     * @param index Index of the thumbnail to be deleted
     * @return Bounds to be loaded, or Empty-bounds if there are no thumbnails to be loaded
     */
    public ThumbnailIndexBounds deleteAt(int index) {
        ThumbnailIndexBounds updateBounds = THUMBNAILINDEXBOUNDS_EMPTY;
        // Deleting below the window moves the head down, so the entries keep matching their items
        // after later items move down by one.
        if (mBounds.lower(index)) {
            // do nothing except shifting reserved area
            mBounds.mHead--;
        } else if (mBounds.inner(index)) {
            ListIndexBounds bounds = removeCache(index - mBounds.mHead, 1);
            updateBounds = bounds.toThumbnailIndexBounds();
        }
        return updateBounds;
    }

    /**
     * Get nth thumbnail.
     *
     * @param index Zero-based index of the thumbnail to get
     * @return The thumbnail, or null if the thumbnail is out bounds
     */
    public Thumbnail getAt(int index) {
        return mBounds.inner(index) ? mThumbnails.get(index - mBounds.mHead) : null;
    }

    private ListIndexBounds expandListRight(int size) {
        // The old size is the list position of the first appended entry.
        int cachedCount = mThumbnails.size(); // Current count is zero-based next index
        List<Thumbnail> newlyLoads = createThumbnails(size);
        mThumbnails.addAll(newlyLoads);
        return new ListIndexBounds(cachedCount, size);
    }

    private ListIndexBounds expandListLeft(int size) {
        List<Thumbnail> newlyLoads = createThumbnails(size);
        mThumbnails.addAll(0, newlyLoads);
        return new ListIndexBounds(0, size);
    }

    private void concatListRight(int size) {
        // Clearing a subList view removes those entries from mThumbnails. Each is cancelled before
        // being destroyed, so a late completeLoading recycles its image.
        List<Thumbnail> delete = mThumbnails.subList(mThumbnails.size() - size, mThumbnails.size());
        for (Thumbnail item : delete) {
            item.cancelLoading();
            item.destroy();
        }
        delete.clear();
    }

    private void concatListLeft(int size) {
        List<Thumbnail> delete = mThumbnails.subList(0, size);
        for (Thumbnail item : delete) {
            item.cancelLoading();
            item.destroy();
        }
        delete.clear();
    }

    private ListIndexBounds resetCache(int size) {
        for (Thumbnail item : mThumbnails) {
            item.cancelLoading();
            item.destroy();
        }
        mThumbnails.clear();
        mThumbnails.addAll(createThumbnails(size));
        return new ListIndexBounds(0, size);
    }

    private ListIndexBounds removeCache(int head, int count) {
        // cancel loading
        int tail = Math.min(mThumbnails.size(), head + count);
        for (int i = head; i < tail; ++i) {
            Thumbnail deleated = mThumbnails.get(i);
            deleated.cancelLoading();
            deleated.destroy();
        }
        mThumbnails.subList(head, tail).clear();
        // fill the shortage with new thumbnails
        int cashedCount = mThumbnails.size();
        // Uses the current mBounds.mCount. In reserve it equals the new count, and in deleteAt it
        // is unchanged, so the list is refilled to full size.
        int shortageCount = mBounds.mCount - cashedCount;
        mThumbnails.addAll(createThumbnails(shortageCount));
        return new ListIndexBounds(cashedCount, shortageCount);
    }

    private ListIndexBounds insertCache(int head, int count) {
        // create new thumbnails
        mThumbnails.addAll(head, createThumbnails(count));
        // remove last thumbnails
        for (int i = mBounds.mCount; i < mThumbnails.size(); ++i) {
            Thumbnail deleated = mThumbnails.get(i);
            deleated.cancelLoading();
            deleated.destroy();
        }
        mThumbnails.subList(mBounds.mCount, mThumbnails.size()).clear();
        return new ListIndexBounds(head, Math.min(count, mBounds.mCount - head));
    }

    /**
     * Returns the index of the thumbnail which has the given thumbnail-id.
     *
     * @param thumbId Thumbnail id
     * @return Index of the given item, or -1 if not found
     */
    public int indexOfByThumbId(int thumbId) {
        int index = 0;
        int res = -1;
        // Scans at most mCount entries and returns the absolute index, not the list position.
        for (Thumbnail item : mThumbnails) {
            MpoInfo info = item.getInfo();
            if (info.mId == thumbId) {
                res = mBounds.mHead + index;
                break;
            }
            if (++index >= mBounds.mCount) {
                break;
            }
        }
        return res;
    }

    /**
     * Returns the index of the thumbnail which has the given request-id.
     *
     * @param requestId Request id
     * @return Index of the given item, or -1 if not found
     */
    public int indexOfByRequestId(int requestId) {
        int index = 0;
        int res = -1;
        for (Thumbnail item : mThumbnails) {
            if (item.mRequestID == requestId) {
                res = mBounds.mHead + index;
                break;
            }
            if (++index >= mBounds.mCount) {
                break;
            }
        }
        return res;
    }

    private List<Thumbnail> createThumbnails(int count) {
        List<Thumbnail> list = new ArrayList<Thumbnail>(count);
        for (int i = 0; i < count; ++i) {
            // Each new Thumbnail takes the next ID from the shared generator, giving it a fresh
            // request ID.
            int reqid = mReqIdGenerator.getNext();
            Thumbnail newThumb = newThumbnail(reqid);
            list.add(newThumb);
        }
        return list;
    }

    /**
     * Creates one entry; a cache of a Thumbnail subclass overrides this.
     */
    protected Thumbnail newThumbnail(int reqId) {
        return new Thumbnail(reqId);
    }

    @Override
    public String toString() {
        return mLabel;
    }

    private static class Bounds {
        public int mHead;
        public int mCount;

        public Bounds(int headIndex, int count) {
            mHead = headIndex;
            mCount = count;
        }

        public boolean inner(int index) {
            return (index >= mHead) && (index < mHead + mCount);
        }

        public boolean lower(int index) {
            return index < mHead;
        }
    }

    /**
     * Thumbnail index bounds.
     */
    public static class ThumbnailIndexBounds extends Bounds {
        /**
         * Constructor.
         *
         * @param headIndex Head index
         * @param count     Count
         */
        public ThumbnailIndexBounds(int headIndex, int count) {
            super(headIndex, count);
        }
    }

    /**
     * Inner, not static, because conversion reads the enclosing mBounds.mHead. Convert only after
     * mBounds has been updated.
     */
    private class ListIndexBounds extends Bounds {
        public ListIndexBounds(int headIndex, int count) {
            super(headIndex, count);
        }

        public ThumbnailIndexBounds toThumbnailIndexBounds() {
            return new ThumbnailIndexBounds(mBounds.mHead + mHead, mCount);
        }
    }

}
