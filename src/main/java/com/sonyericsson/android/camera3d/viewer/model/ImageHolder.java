package com.sonyericsson.android.camera3d.viewer.model;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An image hold class for different kind of type of images.
 */
public abstract class ImageHolder {

    /**
     * Listeners are held weakly, so a caller must keep its own strong reference or the listener
     * silently stops receiving events. This list is also the lock that guards the sizes and the
     * store/restore state.
     */
    private final List<WeakReference<UpdateListener>> mUpdateListener = new ArrayList<WeakReference<UpdateListener>>();
    private final List<WeakReference<DestroyListener>> mDestroyListener = new ArrayList<WeakReference<DestroyListener>>();
    private int mWidth = 0;
    private int mHeight = 0;
    private int mOriginalWidth = 0;
    private int mOriginalHeight = 0;
    private volatile boolean mStored = false;
    private volatile boolean mCompleted = false;

    /**
     * Release the held image.
     */
    public void release() {
        // Listeners are not removed here, so calling release() a second time notifies them again.
        synchronized (mDestroyListener) {
            notifyDestroy();
        }
    }

    /**
     * Check to see whether the image is stored.
     * @return {@code true} means the image is stored to the bank.
     * @see {@link #restore(Bitmap)}
     */
    public boolean isStored() {
        // The result was flagged after calling the store() method.
        return mStored;
    }

    /**
     * Check to see whether the store completed.
     * @return {@code true} means the store() finished it's job.
     * @see {@link #store(Bitmap)}
     * @see {@link #isBroken()}
     */
    public boolean isCompleted() {
        return mCompleted;
    }

    /**
     * Check to see whether the store result broken.
     * @return {@code true} means the store() has been finished but it isn't working.
     * @see {@link #store(Bitmap)}
     */
    public boolean isBroken() {
        // This stays false until store() has finished. After that it is true only when onStore()
        // failed.
        return mCompleted && !mStored;
    }

    /**
     * Get the original width of this image.
     * @return The width of the original image.
     */
    public int getOriginalWidth() {
        // Read under the same lock that store() writes under.
        synchronized (mUpdateListener) {
            return mOriginalWidth;
        }
    }

    /**
     * Get the original height of this image.
     * @return The height of the original image.
     */
    public int getOriginalHeight() {
        synchronized (mUpdateListener) {
            return mOriginalHeight;
        }
    }

    /**
     * Get the current width of this image.
     * @return The width of this image.
     */
    public int getWidth() {
        synchronized (mUpdateListener) {
            return mWidth;
        }
    }

    /**
     * Get the current height of this image.
     * @return The height of this image.
     */
    public int getHeight() {
        synchronized (mUpdateListener) {
            return mHeight;
        }
    }

    /**
     * Add an image event listener.
     * @param listener the listener to be really added
     */
    public void addListener(UpdateListener listener) {
        synchronized (mUpdateListener) {
            // Duplicates are not checked, so a listener added twice is notified twice.
            mUpdateListener.add(new WeakReference<UpdateListener>(listener));
        }
    }

    /**
     * Add a destroying event listener.
     * @param listener the listener to be really added
     */
    public void addListener(DestroyListener listener) {
        synchronized (mDestroyListener) {
            mDestroyListener.add(new WeakReference<DestroyListener>(listener));
        }
    }

    /**
     * Remove a changing image event listener.
     * @param listener the listener to be really removed
     */
    public void removeListener(UpdateListener listener) {
        synchronized (mUpdateListener) {
            Iterator<WeakReference<UpdateListener>> iterator = mUpdateListener.iterator();
            while (iterator.hasNext()) {
                WeakReference<UpdateListener> ref = iterator.next();
                UpdateListener l = ref.get();
                // Cleared references are pruned as well, and every entry for the given listener is
                // removed.
                if (l == null || l == listener) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Remove a destroying image event listener.
     * @param listener the listener to be really removed
     */
    public void removeListener(DestroyListener listener) {
        synchronized (mDestroyListener) {
            Iterator<WeakReference<DestroyListener>> iterator = mDestroyListener.iterator();
            while (iterator.hasNext()) {
                WeakReference<DestroyListener> ref = iterator.next();
                DestroyListener l = ref.get();
                if (l == null || l == listener) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Store the specified image. The store flag is updated
     * based on the returned value of onStore(). Also the
     * given bitmap still owned by the caller, NOT the image.
     * @param bitmap the bitmap to be stored into this image
     * @return {@code true} means the image has been stored.
     * @see {@link #onStore(Bitmap)}
     */
    public boolean store(Bitmap bitmap) {
        synchronized (mUpdateListener) {
            // The original size is recorded even when storing fails. The current size is updated
            // only on success, so after a failed first store it stays 0.
            mOriginalWidth = bitmap.getWidth();
            mOriginalHeight = bitmap.getHeight();
            mStored = onStore(bitmap);
            if (mStored) {
                mWidth = bitmap.getWidth();
                mHeight = bitmap.getHeight();
            }
            // Set on failure too, which is what turns isBroken() true.
            mCompleted = true;
            // Listeners run while the lock is held. An onUpdate() may add or remove update
            // listeners on this holder; notification iterates over a copy of the list.
            notifyUpdate();
            return mStored;
        }
    }

    /**
     * Restore the stored image into the specified bitmap.
     * @param bitmap the bitmap to be result of restoring
     * @return {@code true} means the image has been restored.
     * @see {@link #onRestore(Bitmap)}
     */
    public boolean restore(Bitmap bitmap) {
        synchronized (mUpdateListener) {
            // Nothing can be restored before a successful store().
            if (mStored) {
                return onRestore(bitmap);
            } else {
                return false;
            }
        }
    }

    /**
     * Implement the logic for storing the image.
     * @param bitmap the bitmap to be stored
     * @return {@code true} means the success or false otherwise.
     * @see {@link #restore(Bitmap)}
     */
    protected abstract boolean onStore(Bitmap bitmap);

    /**
     * Implement the logic for restoring the stored image.
     * @param bitmap the bitmap to be result of restoring
     * @return {@code true} means the image has been restored or false otherwise.
     */
    protected abstract boolean onRestore(Bitmap bitmap);

    /**
     * The caller must hold the mUpdateListener lock; store() does.
     */
    private void notifyUpdate() {
        for (WeakReference<UpdateListener> ref : new ArrayList<WeakReference<UpdateListener>>(mUpdateListener)) {
            UpdateListener listener = ref.get();
            if (listener != null) {
                listener.onUpdate(this);
            }
        }
    }

    /**
     * The caller must hold the mDestroyListener lock; release() does.
     */
    private void notifyDestroy() {
        for (WeakReference<DestroyListener> ref : new ArrayList<WeakReference<DestroyListener>>(mDestroyListener)) {
            DestroyListener listener = ref.get();
            if (listener != null) {
                listener.onDestroy(this);
            }
        }
    }

    /**
     * The listener interface for receiving update events.
     * The class that is interested in processing a image
     * event implements this interface, and the object created
     * with that class is registered with a component using the component's addListener
     * method. When the image event occurs, that object's appropriate method is invoked.
     */
    public interface UpdateListener {
        /**
         * Called by this object when it updated the image.
         * @param image the updated image object
         */
        void onUpdate(ImageHolder image);
    }

    /**
     * The listener interface for receiving destroy events.
     * The class that is interested in processing a destroy
     * events implements this interface, and the object created
     * with that class is registered with a component using the component's addListener
     * method. When the destroy event occurs, that object's appropriate method is invoked.
     */
    public interface DestroyListener {
        /**
         * Called by this object when it destroyed its object.
         * @param image the destroyed this image
         */
        void onDestroy(ImageHolder image);
    }

}
