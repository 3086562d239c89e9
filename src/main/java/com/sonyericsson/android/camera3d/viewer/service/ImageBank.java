package com.sonyericsson.android.camera3d.viewer.service;

import android.graphics.Bitmap;

/**
 * Hold image data in native code and provide access operations to it
 */
public class ImageBank {

    /**
     * Provide API to access data on ImageBank
     */
    public static class ImageBankClient {
        private final ImageBank mServer;

        private boolean mIsDettached;

        private ImageBankClient(ImageBank server) {
            mServer = server;
            mIsDettached = false;
        }

        /**
         * Dettach from ImageBank. All access to ImageBank will be invalid after
         * dettaching.
         */
        public void dettach() {
            // Locks the bank itself, the same lock getBytes uses, so client calls and the byte
            // count never run at once.
            synchronized (mServer) {
                if (!mIsDettached) {
                    mIsDettached = true;
                    // Detaching clears every stored image, and it happens at most once per client.
                    mServer.clear();
                }
            }
        }

        /**
         * Store image to ImageBank.
         *
         * @param bitmap Image to store
         * @return ID number, if the function failed, return -1
         */
        public int store(Bitmap bitmap) {
            synchronized (mServer) {
                // Returns -1 after detach, the same value as a failed store.
                if (mIsDettached) {
                    return -1;
                }
                return mServer.store(bitmap);
            }
        }

        /**
         * Restore the image by id to the given bitmap.
         *
         * @param id Image ID
         * @param bitmap Place to store image
         * @return false if the operation failed.
         */
        public boolean restore(int id, Bitmap bitmap) {
            synchronized (mServer) {
                if (mIsDettached) {
                    return false;
                }
                return mServer.restore(id, bitmap);
            }
        }

        /**
         * Delete image from ImageBank.
         *
         * @param id Target ID
         */
        public void delete(int id) {
            synchronized (mServer) {
                if (!mIsDettached) {
                    mServer.delete(id);
                }
            }
        }
    }

    /**
     * A single bank is created eagerly and shared by all callers.
     */
    private static ImageBank mInstance = new ImageBank();

    private ImageBankClient mClient = null;

    /**
     * Get the instance reference of singleton.
     *
     * @return ImageBank instances.
     */
    public static ImageBank getInstance() {
        return mInstance;
    }

    private ImageBank() {
        // do nothing.
    }

    /**
     * Request to obtain a new client. The previous client is dettached.
     *
     * @return New client. This client is only one, previously
     *         issued client be invalidated.
     */
    public ImageBankClient newClient() {
        // Only one client is live at a time. The old one is detached, which clears the bank, and
        // clear runs again so the bank also starts empty when there was no previous client.
        if (null != mClient) {
            mClient.dettach();
        }
        clear();
        mClient = new ImageBankClient(this);
        return mClient;
    }
    /**
     * @return Get allocate bytes.
     */
    public int getBytes() {
        synchronized (this) {
            return getTotalBytes();
        }
    }

    /**
     * Release ImageBank.
     */
    public void release() {
        // Clears stored data but leaves the current client attached, so it can still store.
        synchronized (this) {
            clear();
        }
    }
    private native int getTotalBytes();

    private native int store(Bitmap bitmap);

    private native boolean restore(int id, Bitmap bitmap);

    private native void delete(int id);

    public native void clear();

}
