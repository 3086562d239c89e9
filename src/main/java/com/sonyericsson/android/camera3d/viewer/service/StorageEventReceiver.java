package com.sonyericsson.android.camera3d.viewer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.sonyericsson.android.camera3d.util.CameraEnvironment;
import com.sonyericsson.android.camera3d.viewer.AppEventReceiver;
import com.sonyericsson.android.camera3d.viewer.DataStore;

/**
 * Receives storage events for the 2D/3D Viewer application.
 *
 */
public class StorageEventReceiver extends AppEventReceiver {
    private static final String TAG = "StorageEventReceiver";
    /**
     * Held strongly; needed both to register in onResume and to unregister in onPause.
     */
    private final Context mContext;

    private StorageEventListener mListener;

    /**
     * Notifies the listener of storage events. Assume to receive from a file by file:// scheme.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context content, final Intent intent) {
            if (mListener != null) {
                final String action = intent.getAction();
                final Uri uri = intent.getData();
                if (uri.getScheme().equals("file")) {
                    final String path = uri.getPath();
                    String sdq = CameraEnvironment.getExternalStorageType(path);
                    // Only paths of type "Emmc" or "SdCard" are forwarded; other storage is
                    // ignored.
                    if ("Emmc".equals(sdq) || "SdCard".equals(sdq)){
                        if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                            mListener.onMounted(StorageEventReceiver.this, path);
                        } else if (action.equals(Intent.ACTION_MEDIA_SHARED)) {
                            mListener.onUnmounted(StorageEventReceiver.this, path);
                        } else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                            mListener.onUnmounted(StorageEventReceiver.this, path);
                        } else if (action.equals("com.sonyericsson.android.media.panorama3d.provider.SCAN_FINISHED")) {
                            mListener.onFinishScanning(StorageEventReceiver.this);
                        }
                    }
                }
            }
        }
    };

    /**
     * Called when Storage Event happend.
     *
     */
    public interface StorageEventListener {
        /**
         * This method will be called when storage event mounted.
         *
         * @param path The external storage path.
         * @param sender Event source.
         */
        void onMounted(StorageEventReceiver sender, String path);

        /**
         * This method will be called when storage event unmounted.
         *
         * @param path The external storage path.
         * @param sender Event source.
         */
        void onUnmounted(StorageEventReceiver sender, String path);

        /**
         * This method will be called when storage event finish scanning.
         * @param sender Event source.
         */
        void onFinishScanning(StorageEventReceiver sender);
    }

    /**
     * Create application resource.
     * @param context Host activity context.
     */
    public StorageEventReceiver(final Context context) {
        this.mContext = context;
    }

    /**
     * Set the listener of Storage event.
     *
     * @param listener the listener.
     */
    public void setListener(StorageEventListener listener) {
        this.mListener = listener;
    }

    @Override
    protected void onPause(final DataStore data) {
        // Must follow onResume, because unregistering a receiver that is not registered throws.
        // One call removes all four filters.
        this.mContext.unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected void onResume(final DataStore data) {
        // The same receiver object is registered once per action, each filter with the file
        // scheme.
        this.registerBroadcastReceiver(Intent.ACTION_MEDIA_MOUNTED, "file");
        this.registerBroadcastReceiver(Intent.ACTION_MEDIA_SHARED, "file");
        this.registerBroadcastReceiver(Intent.ACTION_MEDIA_EJECT, "file");
        this.registerBroadcastReceiver(
                "com.sonyericsson.android.media.panorama3d.provider.SCAN_FINISHED", "file");
    }

    /**
     * Create a IntentFilter and set to receive the specified Action with Scheme.
     * @param action Intent Action to receive.
     * @param scheme Supporting scheme.
     */
    private void registerBroadcastReceiver(final String action, final String scheme) {
        final IntentFilter filter = new IntentFilter(action);
        filter.addDataScheme(scheme);
        mContext.registerReceiver(mBroadcastReceiver, filter);
    }
}
