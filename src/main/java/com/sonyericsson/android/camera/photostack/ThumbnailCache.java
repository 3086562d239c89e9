package com.sonyericsson.android.camera.photostack;

import android.net.Uri;

import com.sonyericsson.android.camera3d.util.IncrementalId;

/**
 * Thumbnail cache of the photo stack: the viewer's cache, holding photo stack thumbnails.
 */
public class ThumbnailCache extends com.sonyericsson.android.camera3d.viewer.model.ThumbnailCache {

    /**
     * Constructor.
     *
     * @param label       Debug label
     * @param idGenerator Id generator
     */
    public ThumbnailCache(String label, IncrementalId idGenerator) {
        super(label, idGenerator);
    }

    @Override
    protected Thumbnail newThumbnail(int reqId) {
        return new Thumbnail(reqId);
    }

    @Override
    public Thumbnail getAt(int index) {
        return (Thumbnail) super.getAt(index);
    }

    @Override
    public ThumbnailIndexBounds reserve(int headIndex, int count) {
        return new ThumbnailIndexBounds(super.reserve(headIndex, count));
    }

    @Override
    public ThumbnailIndexBounds deleteAt(int index) {
        return new ThumbnailIndexBounds(super.deleteAt(index));
    }

    /**
     * Thumbnail index bounds.
     */
    public static class ThumbnailIndexBounds
            extends com.sonyericsson.android.camera3d.viewer.model.ThumbnailCache
            .ThumbnailIndexBounds {
        ThumbnailIndexBounds(
                com.sonyericsson.android.camera3d.viewer.model.ThumbnailCache
                .ThumbnailIndexBounds bounds) {
            super(bounds.mHead, bounds.mCount);
        }
    }

    /**
     * Whether a thumbnail's shot is still being stored.
     */
    public enum StoringState {
        Idle,
        Storing
    }

    /**
     * The media a thumbnail shows.
     */
    public static class MediaInfo {
        /** Row id in its store. */
        public int mId;
        /** Orientation in degrees. */
        public int mOrientation;
        /** Content Uri of the shot. */
        public Uri mOriginalUri;
        /** File path of the shot, or null when unknown. */
        public String mOriginalPath;
        /** 1 for a photo. */
        public int mType;
        /** MIME type of the shot. */
        public String mMimeType;
        /** Whether the store holds a thumbnail of the shot. */
        public boolean mExistThumbnail;
    }

    /**
     * A photo stack thumbnail: the viewer thumbnail with the shot's MediaInfo and storing state.
     */
    public static class Thumbnail extends com.sonyericsson.android.camera3d.viewer.model.Thumbnail {
        private MediaInfo mMediaInfo = null;
        private StoringState mStoringState = StoringState.Idle;

        /**
         * Constructor.
         *
         * @param reqId Request ID
         */
        public Thumbnail(int reqId) {
            super(reqId);
        }

        public MediaInfo getMediaInfo() {
            synchronized (mCriticalSection) {
                return mMediaInfo;
            }
        }

        public void setMediaInfo(MediaInfo info) {
            synchronized (mCriticalSection) {
                mMediaInfo = info;
            }
        }

        public StoringState getStoringState() {
            return mStoringState;
        }

        /**
         * The shot is being stored; it can't be opened until completeStoring().
         */
        public void startStoring() {
            mStoringState = StoringState.Storing;
        }

        public void completeStoring() {
            mStoringState = StoringState.Idle;
        }
    }
}
