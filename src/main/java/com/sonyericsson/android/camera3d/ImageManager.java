package com.sonyericsson.android.camera3d;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.format.DateFormat;

import com.sonyericsson.android.camera3d.exif.ExifFactory;
import com.sonyericsson.android.camera3d.exif.ExifOption;
import com.sonyericsson.android.camera3d.jfif.DqtDhtIntegrator;
import com.sonyericsson.android.camera3d.jfif.IntegrationMakerException;
import com.sonyericsson.android.camera3d.mpo.MpoWriter;
import com.sonyericsson.android.camera3d.util.CameraEnvironment;
import com.sonyericsson.android.camera3d.util.CameraLogger;
import com.sonyericsson.android.camera3d.util.CrDeleteParameter;
import com.sonyericsson.android.camera3d.util.CrInsertParameter;
import com.sonyericsson.android.camera3d.util.CrQueryParameter;
import com.sonyericsson.android.camera3d.util.CrUpdateParameter;
import com.sonyericsson.android.camera3d.util.MeasurePerformance2;
import com.sonyericsson.android.camera3d.util.ThreadSafeOutputStream;
import com.sonyericsson.android.camera3d.util.Yuv420Conventer;
import com.sonyericsson.android.camera3d.view.CameraWindow;
import com.sonyericsson.android.media.panorama3d.provider.Panorama3dMediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * This class manage the images.
 */
public final class ImageManager implements ExtendedActivity.ExternalStorageListener {

    /**
     * Size of the Exif thumbnail box. Pictures are letterboxed into it.
     */
    private static final int PREVIEW_IMAGE_WIDTH = 160;
    private static final int PREVIEW_IMAGE_HEIGHT = 120;

    private static final String TAG = "ImageManager";
    static final int JPEG_QUALITY_PANORAMA3D = 70;
    static final int JPEG_QUALITY_MULTI_ANGLE = 70;
    static final int JPEG_QUALITY_PANORAMA = 70;

    /** JPEG app0 marker size of two byte. */
    public static final int SIZE_OF_APP0_MARKER = 2;
    /** JPEG SOI and APP0 markers. */
    private static final byte[] sSoiMarker = {
            (byte) 0xFF, (byte) 0xD8
    };
    private static final byte[] sApp0Marker = {
            (byte) 0xFF, (byte) 0xE0
    };

    /**
     * Extra room for the tables added by DqtDhtIntegrator, since its output can be larger than its
     * input.
     */
    private static final int HEADER_MARGIN = 1024;

    private static final Uri PHOTO_STORAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final Uri PHOTO_THUMB_URI = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
    private static final Uri VIDEO_STORAGE_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    private static final Uri VIDEO_THUMB_URI = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;

    private static final int MSG_STORE_COMPLETE = 1;
    private static final int MSG_STORE_PROGRESS = 2;

    private static final String EXT_MPO = ".MPO";
    private static final String EXT_JPEG = ".JPG";

    /** Status that storage is unavailable. */
    public static final int STATUS_STORAGE_UNAVAILABLE = 0;
    /** Status that GPS is unavailable. */
    public static final int STATUS_GPS_UNAVAILABLE = 1 << 0;
    /** Status that memory error is occurred. */
    public static final int STATUS_MEM_ERROR = 33;

    /** Status that storage and GPS is prepared. */
    public static final int STATUS_PREPARED = 17;
    /** Size of one byte. */
    public static final int SIZE_OF_ONE_BYTE = 8;

    /**
     * <code>onStoreComplete</code> of <code>StoreDataCallback</code> give an
     * argument a result of store. This value is a result of success.
     */
    public static final int STORE_SUCCESS = 0;
    /**
     * <code>onStoreComplete</code> of <code>StoreDataCallback</code> give an
     * argument a result of store. This value is a result of
     * failure(something).
     */
    public static final int STORE_FAIL = -1;
    /**
     * <code>onStoreComplete</code> of <code>StoreDataCallback</code> give an
     * argument a result of store. This value is a result of failure(full of
     * memory).
     */
    public static final int STORE_FAIL_MEMORY_FULL = -2;

    /**
     * external memory status. This memory is not inserted.
     * 
     * @see #getExternalStorageState(String)
     */
    public static final int MEMORY_ERR_NO_MEMORY_CARD = -1;
    /**
     * external memory status. This memory is readOnly.
     * 
     * @see #getExternalStorageState(String)
     */
    public static final int MEMORY_ERR_READ_ONLY = -2;
    /**
     * external memory status. This memory is cannot access.
     * 
     * @see #getExternalStorageState(String)
     */
    public static final int MEMORY_ERR_ACCESS = -3;
    /**
     * external memory status. This memory is not formated.
     * 
     * @see #getExternalStorageState(String)
     */
    public static final int MEMORY_ERR_FORMAT = -4;
    /**
     * external memory status. This memory is full of files.
     * 
     * @see #getExternalStorageState(String)
     */
    public static final int MEMORY_ERR_FULL = -5;
    /**
     * external memory status. This memory is shared or unmounted and cannot
     * be used.
     * 
     * @see #getExternalStorageState(String)
     */
    public static final int MEMORY_ERR_SHARED = -6;
    /**
     * external memory status. This memory can use.
     * 
     * @see #getExternalStorageState(String)
     */
    public static final int MEMORY_ERR_NONE = 0;

    /**
     * This interface is a callback one of storing JPEG file.
     */
    public interface StoreDataCallback {
        /**
         * Call back when captured jpeg storing is completed. when noting error,
         * store is 0.
         * 
         * @param status the taken status.
         * @param result result of store.
         * @param path path of stored file. (only when successful)
         * @param uri Uri of store row.
         * @see #STORE_SUCCESS
         * @see #STORE_FAIL_MEMORY_FULL
         * @see #STORE_FAIL
         */
        void onStoreComplete(TakenStatus status, int result, String path, Uri uri);

        /**
         * Call back storing progress.
         * 
         * @param current current number of storing.
         * @param max max number of storing.
         */
        void onStoreProgress(int current, int max);
    }

    /**
     * This interface is a callback one of location acquisition.
     */
    public interface GpsAcquiredListener {
        /**
         * Callback listener for GpsAcquiredListener.
         * 
         * @param gps gps
         * @param network network status
         */
        void onAcquired(boolean gps, boolean network);

        /**
         * This is fire when GPS is lost
         */
        void onLost();
    }

    private String mLastCalledRemainRes = "0";

    /**
     * This interface is a callback one of updating remains.
     */
    public interface CaptureRemainListener {
        /**
         * Called when remains count is updated by
         * {@link ImageManager#updateRemain(String)}.
         * 
         * @param captureRemain remaining count of capturing.
         */
        void onCaptureStatusUpdate(long captureRemain);
    }

    /**
     * This interface is a callback one of external memory error status.
     */
    public interface ExternalMemoryListener {
        /**
         * This event type is external memory error status.
         * 
         * @param status status of external memory.
         * @see #MEMORY_ERR_NO_MEMORY_CARD
         * @see #MEMORY_ERR_READ_ONLY
         * @see #MEMORY_ERR_ACCESS
         * @see #MEMORY_ERR_FORMAT
         * @see #MEMORY_ERR_FULL
         * @see #MEMORY_ERR_SHARED
         * @see #MEMORY_ERR_NONE
         */
        void onExternalMemoryStatusChanged(int status);
    }

    /**
     * Geo tag mode.
     */
    public enum GeoMode {
        /** Set the GEO mode is on. */
        GEO_ON,
        /** Set the GEO mode is off. */
        GEO_OFF,
        /** Re-set the GEO mode. */
        GEO_RESHOW
    }

    private CaptureRemainListener mCaptureRemainListener;

    private Thread mStoreVideoThread = null;
    private Runnable mStoreSweepPictureTask = null;

    private volatile LocationManager mLocationManager = null;
    private LocationListener mLocationListenerGps;
    private ExternalMemoryListener mExternalMemoryListener;
    private LocationListener mLocationListenerNetwork;
    private GpsAcquiredListener mGpsAcquiredListener;
    private StoreDataHandler mStoreDataHandler = null;
    private ArrayList<StoreDataCallback> mStoreDataCallbackList = new ArrayList<StoreDataCallback>();
    private boolean mAcquiring = false;
    private Context mContext;
    private Dialog mDialog;
    private int mLastExternalMemoryError = MEMORY_ERR_NONE;
    private long mRemainBytes;
    private long mRemainNumTimes;
    private ExecutorService mStoreSweepPictureExecutor;
    private boolean mIsGeoTag;

    /**
     * Current camera mode.
     */
    public int mMode = 0;
    /**
     * Latest shot thumbnail image.
     * 
     */
    public Bitmap mLatestShotBitmap;

    /** The Image path builder. */
    protected final DcfPathBuilder mPathBuilder;

    private final int mLatestShotImageWidth;

    /**
     * Runs one sweep store on the single-thread executor. The type selects the layout: 0 is 3D
     * panorama from all frames, 1 is 2D panorama from the first frame only, and 2 is multi-angle.
     */
    private class StoreSweepPictureTask implements Runnable {
        private int mType;
        private YuvOutBuffer.YuvOutData[] mData;
        private TakenStatus mTakenStatus;
        private StoreDataCallback mCallback;
        private boolean mConvertNv12ToNv21;
        private boolean mIsReleaseRequested = false;

        public StoreSweepPictureTask(int type, YuvOutBuffer.YuvOutData[] data, boolean convertNv12ToNv21,
                TakenStatus status, StoreDataCallback callback) {
            setParams(type, data, convertNv12ToNv21, status, callback);
        }

        public void setParams(int type, YuvOutBuffer.YuvOutData[] data, boolean convertNv12ToNv21,
                TakenStatus status, StoreDataCallback callback) {
            mType = type;
            mData = data;
            mConvertNv12ToNv21 = convertNv12ToNv21;
            mTakenStatus = status;
            mCallback = callback;
        }

        public void requestRelease(boolean request) {
            mIsReleaseRequested = request;
        }

        @Override
        public void run() {
            // A release requested before the task starts skips storing entirely, including the
            // colour conversion.
            if (!mIsReleaseRequested) {
                if (mConvertNv12ToNv21) {
                    // The current color conversion process reuses input data
                    // and
                    // rewrites it, so this process cannot be canceled.
                    Yuv420Conventer.convertNv12ToNv21(mData);
                }
                // The type values must match those passed to storeSweepPictures.
                switch (mType) {
                    case 0:
                        storeSweepPanorama3d(mData, mTakenStatus, mCallback);
                        break;
                    case 1:
                        storeSweepPanorama(mData[0], mTakenStatus, mCallback);
                        break;
                    case 2:
                        storeSweepMultiAngle(mData, mTakenStatus, mCallback);
                        break;
                    default:
                        CameraLogger.e(TAG, "Unexpected type: " + mType);
                        break;
                }
            } else {
                notifyStoreComplete(mTakenStatus, STORE_FAIL, null, Uri.EMPTY);
            }

            // A release requested while storing ran is carried out only after the store
            // finishes, so the buffers are never freed under the writer.
            if (mIsReleaseRequested) {
                YuvOutBuffer.getInstance().releaseOutBuffers();
                mIsReleaseRequested = false;
            }

            // The references are dropped and mStoreSweepPictureTask is cleared, so isStoring()
            // turns false only after the store and any buffer release are done.
            setParams(-1, null, false, null, null);
            mStoreSweepPictureTask = null;
        }
    }

    /**
     * Location Listener.
     */
    class LocationListener implements android.location.LocationListener {
        private Location mLastLocation;
        private boolean mValid = false;
        private String mProvider;

        public LocationListener(String provider) {
            mProvider = provider;
            mLastLocation = new Location(mProvider);
        }

        public void onLocationChanged(Location newLocation) {
            // A fix at exactly 0.0, 0.0 is dropped and the previous state is kept.
            if (newLocation.getLatitude() == 0.0
                    && newLocation.getLongitude() == 0.0) {
                // Hack to filter out 0.0,0.0 locations
                return;
            }
            // data received.
            mLastLocation.set(newLocation);
            mValid = true;
            changeLcsStatus();
            MeasurePerformance2.measureTime(CameraConfig.PerformanceIds.GPS_ACQUIRING_TIME,
                    false);
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
            // data cannot be received.
            mValid = false;
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            // changed status of provider.
            if (status == LocationProvider.OUT_OF_SERVICE && !mValid) {
                // Reached only when no valid fix is held. It just tells the listener again that
                // nothing is available.
                mValid = false;
                changeLcsStatus();
            }
        }

        /**
         * Returns the listener's own Location object, which later fixes overwrite in place.
         */
        public Location current() {
            return mValid ? mLastLocation : null;
        }
    }

    /**
     * Create a image adapter.
     * 
     * @param context context of activity
     */
    public ImageManager(Context context) {

        mContext = context;
        mPathBuilder = DcfPathBuilder.getInstance();

        ((CameraActivity) mContext).addExternalMediaChangeListener(this);

        mLatestShotImageWidth = context.getResources().getDimensionPixelSize(
                R.dimen.recent_shot_thumbnail_image_size);
    }

    private final LinkedList<PhotoSavingTask> mPhotoSavingTaskQueue = new LinkedList<PhotoSavingTask>();

    /**
     * The counters go up here and down in popPhotoSavingTask, which runs from onPostExecute, or in
     * cancelPhotoSavingTask for a task that is cancelled.
     * getRemainBytes() relies on them to count data still being saved.
     */
    private void pushPhotoSavingTask(byte[] image, TakenStatus status) {
        mCountOfSavingDataStack++;
        mSizeOfSavingDataStack += image.length;

        PhotoSavingRequest request = new PhotoSavingRequest();
        request.mImage = image;
        request.mStatus = status;

        PhotoSavingTask task = new PhotoSavingTask(request);
        mPhotoSavingTaskQueue.add(task);

        task.execute();
    }

    /**
     * Pop one photo saving task from the FIFO queue.
     * 
     * @param task The task on the queue.
     */
    public void popPhotoSavingTask(PhotoSavingTask task) {
        // Runs on the UI thread from onPostExecute. A cancelled task gets onCancelled instead and
        // never reaches this.
        mCountOfSavingDataStack--;
        mSizeOfSavingDataStack -= task.mRequest.mImage.length;

        mPhotoSavingTaskQueue.remove(task);
    }

    /**
     * Cancel all photo saving task.
     * 
     * @param result result of store.
     */
    public void cancelPhotoSavingTask(int result) {
        // cancel(false) does not stop a doInBackground that is already running, so such a task
        // still writes its file and posts its result.
        for (PhotoSavingTask task : mPhotoSavingTaskQueue) {
            if (task.cancel(false)) {
                mCountOfSavingDataStack--;
                mSizeOfSavingDataStack -= task.mRequest.mImage.length;
            }
        }
        mPhotoSavingTaskQueue.clear();
    }

    /**
     * Assign (alloc) resources to work. YOU MUST CALL THIS METHOD at the top of
     * life of this instance. if not necessarily, CANNOT work correctly.
     */
    public void assignResource() {
        mLocationListenerGps = new LocationListener(LocationManager.GPS_PROVIDER);
        mLocationListenerNetwork = new LocationListener(LocationManager.NETWORK_PROVIDER);
        // Handler() binds to the Looper of the calling thread, so this must be called on a thread
        // that has one. All store callbacks are then delivered on that thread.
        mStoreDataHandler = new StoreDataHandler();
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) mContext.getSystemService(
                    Context.LOCATION_SERVICE);
        }

        CameraConfigManager config = ((CameraActivity) mContext).getCameraConfigManager();
        String type = CameraConfigManager.getExternalStorageType(
                config.get(CameraConfigManager.CameraSettings.DESTINATION_TO_SAVE));
        mPathBuilder.setDestinationToSave(getMountPoint(type));
    }

    /**
     * Returns the first storage whose type matches, or null when none does.
     */
    private String getMountPoint(String storageType) {
        File[] storages = CameraEnvironment.getExternalStorages();
        for (File storage : storages) {
            String path = storage.getPath();
            String type = CameraEnvironment.getExternalStorageType(path);
            if (type.equals(storageType)) {
                return path;
            }
        }
        return null;
    }

    /**
     * Releases the resource of obtained assignResource().
     */
    public synchronized void releaseResource() {
        stopReceivingLocationUpdates();
        if (mLocationManager != null) {
            mLocationManager = null;
        }
    }

    /**
     * This method release the resource. This object will cannot be use after
     * this method call.
     */
    public void release() {
        mGpsAcquiredListener = null;
        mLocationListenerGps = null;
        mLocationListenerNetwork = null;

        mCaptureRemainListener = null;

        mStoreDataHandler = null;
        mStoreDataCallbackList.clear();
        // The context is kept while a video store thread exists, because that thread still needs
        // the content resolver. The thread drops the context itself when it finishes.
        if (mStoreVideoThread == null)
            mContext = null;

        // After shutdown the next storeSweepPictures creates a new executor, so release() does not
        // stop later sweep stores.
        synchronized (this) {
            if (mStoreSweepPictureExecutor != null) {
                mStoreSweepPictureExecutor.shutdown();
            }
        }
    }

    /**
     * Queries the content resolver.
     */
    public synchronized Cursor crQuery(Uri uri, CrQueryParameter params) {
        Cursor result = null;
        try {
            String statement = params.sortOrder;
            // The query method has no limit argument, so limit and offset are appended to the sort
            // order. Example: "date_taken DESC limit 1 offset 0". Any exception returns null.
            if (params.limit > 0) {
                statement = String.format(Locale.US, "%s limit %d offset %d",
                        params.sortOrder,
                        (int) params.limit,
                        (int) params.offset);
            }

            result = mContext.getContentResolver().query(uri,
                    params.projection,
                    params.where,
                    params.selectionArgs,
                    statement);
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Deletes rows through the content resolver.
     */
    public synchronized int crDelete(Uri uri, CrDeleteParameter params) {
        int result = 0;
        try {
            result = mContext.getContentResolver().delete(uri, params.where, params.selectionArgs);
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Inserts a row through the content resolver.
     */
    public synchronized Uri crInsert(Uri uri, CrInsertParameter params) {
        Uri result = null;
        try {
            result = mContext.getContentResolver().insert(uri, params.values);
        } catch (SQLiteFullException ex) {
            // Rethrown so store paths can report STORE_FAIL_MEMORY_FULL. All other failures return
            // null.
            throw ex;
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Updates rows through the content resolver.
     */
    public synchronized int crUpdate(Uri uri, CrUpdateParameter params) {
        int result = 0;
        try {
            result = mContext.getContentResolver().update(uri, params.values, params.where,
                    params.selectionArgs);
        } catch (SQLiteFullException ex) {
            throw ex;
        } catch (Exception e) {

        }

        return result;
    }

    /**
     * This method getting {@link OutputStream} list of Uris you want .
     * 
     * @param uri Uri of content.
     * @return OutputStream.
     */
    public synchronized OutputStream crOpenOutputStream(Uri uri) {
        OutputStream result = null;
        try {
            result = mContext.getContentResolver().openOutputStream(uri);
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * This method getting {@link InputStream} list of Uris you want .
     * 
     * @param imageUri Uri of content.
     * @return InputStream.
     */
    public synchronized InputStream crOpenInputStream(Uri imageUri) {
        InputStream result = null;
        try {
            result = mContext.getContentResolver().openInputStream(imageUri);
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * This method getting media is exist or not.
     * 
     * @param mediaUri
     * @return if exist is true, otherwise is false.
     */
    public synchronized boolean isExist(Uri mediaUri) {
        // True only if the content can be opened for reading. The stream is closed at once.
        boolean result = true;
        InputStream is = null;
        try {
            is = mContext.getContentResolver().openInputStream(mediaUri);
        } catch (Exception e) {
            result = false;
        }

        if (is != null) {
            try {
                is.close();
            } catch (Exception e) {
                // NOP
            }
        }
        return result;
    }

    /**
     * External storage status. This status is defined environment.
     * 
     * @return is return value. This value are follows:<br>
     *         {@link #MEMORY_ERR_NO_MEMORY_CARD}, <br>
     *         {@link #MEMORY_ERR_READ_ONLY}, <br>
     *         {@link #MEMORY_ERR_ACCESS}, <br>
     *         {@link #MEMORY_ERR_FORMAT}, <br>
     *         {@link #MEMORY_ERR_SHARED} and <br>
     *         {@link #MEMORY_ERR_NONE} which can be usable.
     * @see #MEMORY_ERR_NO_MEMORY_CARD
     * @see #MEMORY_ERR_READ_ONLY
     * @see #MEMORY_ERR_ACCESS
     * @see #MEMORY_ERR_FORMAT
     * @see #MEMORY_ERR_SHARED
     * @see #MEMORY_ERR_NONE
     */
    public int getExternalStorageState(String storage) {
        int result;
        String status = CameraEnvironment.getExternalStorageState(storage);
        if (Environment.MEDIA_BAD_REMOVAL.equals(status)
                || Environment.MEDIA_REMOVED.equals(status)) {
            result = MEMORY_ERR_NO_MEMORY_CARD;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(status)) {
            result = MEMORY_ERR_READ_ONLY;
        } else if (Environment.MEDIA_SHARED.equals(status)) {
            result = MEMORY_ERR_SHARED;
        } else if (Environment.MEDIA_UNMOUNTABLE.equals(status)) {
            result = MEMORY_ERR_FORMAT;
        } else if (Environment.MEDIA_UNMOUNTED.equals(status)) {
            // An unmounted card is reported the same way as a shared one.
            result = MEMORY_ERR_SHARED;
        } else if (Environment.MEDIA_MOUNTED.equals(status)) {
            // Also creates the DCIM directory if it is missing, so this check can change the
            // storage.
            result = checkFsWritable() ? MEMORY_ERR_NONE : MEMORY_ERR_READ_ONLY;
        } else if (Environment.MEDIA_CHECKING.equals(status)) {
            result = MEMORY_ERR_ACCESS;
        } else {
            // Assumed "cannot use" state
            result = MEMORY_ERR_ACCESS;
        }
        return result;
    }

    /**
     * Set the external memory listener.
     * 
     * @param listener Listener of external memory.
     */
    public void setExternalMemoryListener(ExternalMemoryListener listener) {
        mExternalMemoryListener = listener;
    }

    /**
     * Notify external memory listener.
     * 
     * @param error External Memory error code.
     */
    private void notifyExternalMemoryListener(int error) {
        mLastExternalMemoryError = error;

        // onExternalMemoryStatusChanged external memory change event.
        if (mExternalMemoryListener != null) {
            mExternalMemoryListener.onExternalMemoryStatusChanged(error);
        }
    }

    @Override
    public void onExternalStorageStateChanged(int state, String storagePath) {
        // Events for any storage other than the save destination are ignored.
        if (mPathBuilder.getDestinationToSave().equals(storagePath) == false) {
            return;
        }

        switch (state) {
            case 2:
                cancelStoringSweepPictures();
                break;
            case 3:
                mPathBuilder.cancel();
                break;
            default:
                break;
        }

        // The state is evaluated again after any change, and NONE also restarts the path builder
        // scan.
        int error = getExternalStorageState(storagePath);
        notifyExternalMemoryListener(error);

        switch (error) {
            case MEMORY_ERR_NONE:
                mPathBuilder.startScan();
                showOrClearExternalStrogeErrorPopup(error);
                break;
            default:
                showOrClearExternalStrogeErrorPopup(error);
                break;
        }
    }

    private boolean checkFsWritable() {
        // Creates the DCIM directory if needed and checks that it is writable.
        String directoryName = mPathBuilder.getDcimDirectory();
        File directory = new File(directoryName);
        if (!directory.isDirectory()) {
            if (!directory.mkdirs()) {
                return false;
            }
        }
        return directory.canWrite();
    }

    /**
     * This instance register GPS acquired.<br/>
     * register <code>null</code> to param, release the reference to this
     * instance.
     * 
     * @param listener register a listener to this instance.
     */
    public void setGpsAcquiredListener(GpsAcquiredListener listener) {
        mGpsAcquiredListener = listener;
    }

    /**
     * Checks whether the storage has been scanned.
     * 
     * @return true if the storage is ready.
     */
    public boolean checkStorage() {
        return mPathBuilder.mIsScanned;
    }

    /**
     * Get the external storage available size.
     * 
     * @return The available size (Byte)
     */
    public long getExternalStorageAvailableSize() {
        long size = 0;
        // Reports a size only when the last status is NONE or FULL, otherwise 0. The result is in
        // bytes.
        if ((getLastExternalMemoryError() == ImageManager.MEMORY_ERR_NONE)
                || (getLastExternalMemoryError() == ImageManager.MEMORY_ERR_FULL)) {
            try {
                StatFs statfs = new StatFs(mPathBuilder.getDestinationToSave());
                long blocknum = statfs.getAvailableBlocks();
                long blocksize = statfs.getBlockSize();
                size = blocknum * blocksize;
            } catch (IllegalArgumentException e) {
                CameraLogger.e(TAG, "Cannot get external storage available size: " + e);
                size = 0;
            }
        }
        return size;
    }

    /**
     * Get the external storage allocated size.
     * 
     * @return The all total size (Byte)
     */
    public long getExternalStorageAllSize() {
        long size = 0;
        if ((getLastExternalMemoryError() == ImageManager.MEMORY_ERR_SHARED)
                || (getLastExternalMemoryError() == 2)) {
            return size;
        }
        try {
            StatFs statfs = new StatFs(mPathBuilder.getDestinationToSave());
            long blockcnt = statfs.getBlockCount();
            long blocksize = statfs.getBlockSize();
            size = blockcnt * blocksize;
        } catch (IllegalArgumentException e) {
            CameraLogger.e(TAG, "Cannot get external storage all size: " + e);
            size = 0;
        }
        return size;
    }

    /**
     * Register the capture status update callback.<br/>
     * register <code>null</code> to param, release the reference to this
     * instance.
     * 
     * @param cb callback for capture status updated.
     */
    public void setCaptureRemainListener(CaptureRemainListener cb) {
        mCaptureRemainListener = cb;
    }

    /** Update remain afte delete. */
    private void updateRemainAfterDelete() {
        // Uses the resolution from the last updateRemain call, so the count after a delete matches
        // the current setting.
        updateRemain(mLastCalledRemainRes);
    }

    /**
     * This instance indicates number of times it can take picture.
     * 
     * @param resolution a resolution when take picture.
     * @see #setCaptureRemainListener(CaptureRemainListener)
     * @see CaptureRemainListener#onCaptureStatusUpdate(long)
     */
    public void updateRemain(String resolution) {
        mLastCalledRemainRes = resolution;
        // The resolution must be a key of both maps. A missing key throws NullPointerException
        // when the Long is unboxed.
        long size = CameraConfig.sPictureSizesMap.get(resolution);
        // The reserve is twice the largest size for this resolution.
        long margin = CameraConfig.sPictureMaxSizesMap.get(resolution) * 2;
        long remain = computeRemain(size, margin);

        if (mCaptureRemainListener != null) {
            mCaptureRemainListener.onCaptureStatusUpdate(remain);
        }
    }

    /**
     * availableSize and allSize are in units of 1024 bytes, and margin and averageSizeByte are
     * used in that same unit. Example: 2,000,000 available, margin 6000 and average 2500 give
     * floor(1,994,000 / 2500) = 797. A result below zero is clamped to 0.
     */
    private long computeRemain(long averageSizeByte, long margin) {
        long remain = 0;
        long allSize = 0;
        long availableSize = 0;
        boolean externalStorageAccessable = true;

        StatFs statFs = null;
        statFs = getStatFs();
        if (statFs != null) {
            long allBlocks = statFs.getBlockCount();
            long availableBlocks = statFs.getAvailableBlocks();
            long blockSize = statFs.getBlockSize();
            allSize = ((allBlocks * blockSize) / 1024);
            availableSize = ((availableBlocks * blockSize) / 1024);
            remain = (long) Math.floor((double) (availableSize - margin) / averageSizeByte);
            remain = Math.max(0, remain);
        } else {
            CameraLogger.e(TAG, "computeRemain: Cannot get external storage available size.");
            externalStorageAccessable = false;
        }

        // The decision uses the status from before this call, because the notify calls below
        // overwrite mLastExternalMemoryError.
        int memoryStatus = getLastExternalMemoryError();

        boolean statFsErr = allSize <= 0 || memoryStatus == MEMORY_ERR_SHARED
                || memoryStatus == 2;
        boolean availableMemory = (memoryStatus == MEMORY_ERR_NONE
                || memoryStatus == MEMORY_ERR_FULL);
        if (externalStorageAccessable == false || statFsErr == true) {
            availableMemory = false;
        }
        // Checks go in this order: StatFs not available gives ACCESS, no usable size gives
        // NO_MEMORY_CARD, a usable state gives NONE or FULL depending on remain, and any other
        // state is sent again unchanged. In this class only onExternalStorageStateChanged can move
        // a status other than NONE or FULL back to NONE.
        if (externalStorageAccessable == false) {
            notifyExternalMemoryListener(MEMORY_ERR_ACCESS);
            showOrClearExternalStrogeErrorPopup(MEMORY_ERR_ACCESS);
        } else if (statFsErr) {
            notifyExternalMemoryListener(MEMORY_ERR_NO_MEMORY_CARD);
            showOrClearExternalStrogeErrorPopup(MEMORY_ERR_NO_MEMORY_CARD);
        } else if (availableMemory) {
            if (remain > 0) {
                notifyExternalMemoryListener(MEMORY_ERR_NONE);
            } else {
                notifyExternalMemoryListener(MEMORY_ERR_FULL);
                showOrClearExternalStrogeErrorPopup(MEMORY_ERR_FULL);
            }
        } else {
            notifyExternalMemoryListener(memoryStatus);
            showOrClearExternalStrogeErrorPopup(memoryStatus);
        }

        // Outside a usable state both stored values are forced to 0, so getRemainTimes() and
        // getRemainBytes() never report space on storage that cannot be written.
        if (!availableMemory) {
            availableSize = 0L;
            remain = 0L;
        }

        // Store computed result.
        mRemainNumTimes = remain;
        mRemainBytes = availableSize;

        return remain;
    }

    /**
     * Reads StatFs on an AsyncTask and waits at most 3 seconds. A timeout, interruption or failure
     * returns null, which computeRemain treats as storage that cannot be accessed.
     */
    private StatFs getStatFs() {
        StatFs statFs = null;
        GetStatFsTask task = new GetStatFsTask();
        // execute() uses the shared AsyncTask executor, so a PhotoSavingTask still running there
        // can hold this task past the 3-second limit.
        task.execute();
        try {
            statFs = task.get(3000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            CameraLogger.e(TAG, "GetStatFsTask has been interrupted.", e);
        } catch (ExecutionException e) {
            CameraLogger.e(TAG, "GetStatFsTask failed.", e);
        } catch (TimeoutException e) {
            CameraLogger.e(TAG, "GetStatFsTask failed.", e);
        }
        // Cancel runs on every path. After the task has completed it has no effect.
        task.cancel(true);
        return statFs;
    }

    private void showOrClearExternalStrogeErrorPopup(int error) {

        int textID = -1;
        int titleID = -1;

        switch (error) {
            case MEMORY_ERR_NONE:
                // Only NONE clears the popup.
                if (mDialog != null) {
                    mDialog.cancel();
                }
                mDialog = null;
                break;
            case MEMORY_ERR_NO_MEMORY_CARD:
                textID = R.string.cam_strings_error_no_memory_ims_txt;
                titleID = R.string.cam_strings_error_memory_title_txt;
                break;
            case MEMORY_ERR_FULL:
                textID = R.string.cam_strings_error_memory_ims_full_txt;
                titleID = R.string.cam_strings_error_memory_title_txt;
                break;
            case MEMORY_ERR_ACCESS:
                textID = R.string.cam_strings_error_memory_ims_access_error_txt;
                titleID = R.string.cam_strings_error_memory_title_txt;
                break;
            case MEMORY_ERR_FORMAT:
                textID = R.string.cam_strings_error_memory_ims_no_format_txt;
                titleID = R.string.cam_strings_error_memory_title_txt;
                break;
            case MEMORY_ERR_SHARED:
                textID = R.string.cam_strings_error_memory_ims_unavailable_txt;
                titleID = R.string.cam_strings_error_memory_title_txt;
                break;
            case MEMORY_ERR_READ_ONLY:
                textID = R.string.cam_strings_error_memory_ims_read_only_txt;
                titleID = R.string.cam_strings_error_memory_title_txt;
                break;
            default:
                break;
        }

        // A new error popup replaces the reference without cancelling the one shown before. Codes
        // with no text show nothing.
        if (textID > 0) {
            mDialog = ((ExtendedActivity) mContext).getMessagePopup().showErrorOk(
                    textID, titleID, true);
        }
    }

    /**
     * Get the remaining size (byte) that user can capture, including the data
     * which is being saved.
     * 
     * @return remaining size
     */
    public long getRemainBytes() {
        // mRemainBytes is zeroed when storage is not usable, but data still being saved is always
        // added.
        return mRemainBytes + mSizeOfSavingDataStack;
    }

    /**
     * This instance indicates number of times it can take picture.
     * 
     * @return accessible of times.
     * @see #updateRemain(String)
     */
    public long getRemainTimes() {
        return mRemainNumTimes;
    }

    /**
     * return bucketId. bucetId is lowerCase string of absolute path.
     * 
     * @param path absolute path.
     * @return bucketId hash string of real path.
     */
    public static String getBucketId(String path) {
        // The path is lower-cased with the default locale before hashing, so paths that differ
        // only in case give the same id.
        return String.valueOf(path.toLowerCase(Locale.getDefault()).hashCode());
    }

    /**
     * get file path for taken video.
     * 
     * @return path of image file; if cannot assign path, return "/dev/null".
     */
    public String getVideoPath() {
        String path = null;
        try {
            int error = getLastExternalMemoryError();
            if (error == ImageManager.MEMORY_ERR_NONE) {
                path = mPathBuilder.assignImageFilePath(1);
            } else {
                showOrClearExternalStrogeErrorPopup(error);
            }
        } catch (IOException e) {
            // An IOException gives "/dev/null", while a storage error gives null after the popup.
            return "/dev/null";
        }

        return path;
    }

    /**
     * discard unused file path for image or video.
     */
    public void returnUnusedFile() {
        mPathBuilder.returnUnusedFile();
    }

    private void notifyStoreComplete(TakenStatus status, int result, String path, Uri uri) {
        MeasurePerformance2.measureTime(
                CameraConfig.PerformanceIds.NOTIFY_STORE_COMPLETE, true);
        Message msg = Message.obtain();
        msg.what = MSG_STORE_COMPLETE;
        msg.obj = new Object[] {
                result,
                path,
                uri,
                status
        };

        // After release() the handler is null and results are dropped without error. Safe to call
        // from worker threads.
        if (mStoreDataHandler != null) {
            mStoreDataHandler.sendMessage(msg);
        }
    }

    private void notifyStoreProgress(int current, int max) {
        Message msg = Message.obtain();
        msg.what = MSG_STORE_PROGRESS;
        msg.arg1 = current;
        msg.arg2 = max;

        if (mStoreDataHandler != null) {
            mStoreDataHandler.sendMessage(msg);
        }
    }

    /**
     * Cut the extension of file name.
     * 
     * @param filename input file name.
     * @return file name that it cut extension.
     */
    public static String removeFileExtension(String filename) {
        String retVal;
        int lastDotPos = filename.lastIndexOf('.');
        // A leading dot is not treated as an extension. Example: "DSC_0001.JPG" gives "DSC_0001",
        // ".nomedia" is unchanged, and "a.b.c" gives "a.b".
        if (lastDotPos != -1 && lastDotPos != 0) {
            retVal = filename.substring(0, lastDotPos);
        } else {
            retVal = filename;
        }
        return retVal;
    }

    /**
     * insert the picture data to the content provider.
     * 
     * @param path file path of picture.
     * @param description of picture.
     * @param loc location lat/lng.
     * @param orientation angle of orientation.
     * @param dateTaken taken date time.
     * @return the Uri of content-row.
     */
    public Uri insertPictureContentProvider(String path, String description,
            Location loc, int orientation,
            long dateTaken) {

        CrInsertParameter params = new CrInsertParameter();
        ContentValues values = new ContentValues(15);
        File photo = new File(path);
        values.put(MediaStore.Images.Media.TITLE, removeFileExtension(photo.getName()));
        values.put(MediaStore.Images.Media.DISPLAY_NAME, photo.getName());
        // description must not be null. An empty one leaves the column out.
        if (description.length() > 0) {
            values.put(MediaStore.Images.Media.DESCRIPTION, description);
        }
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation);
        values.put(MediaStore.Images.Media.SIZE, Long.valueOf(photo.length()).toString());
        // File time is in milliseconds and the column takes seconds.
        values.put(MediaStore.Images.Media.DATE_MODIFIED, photo.lastModified() / 1000);

        if (loc != null) {
            values.put(MediaStore.Images.ImageColumns.LATITUDE, loc.getLatitude());
            values.put(MediaStore.Images.ImageColumns.LONGITUDE, loc.getLongitude());
        }
        values.put(MediaStore.Images.Media.DATA, path);

        params.values = values;

        Uri result = crInsert(PHOTO_STORAGE_URI, params);

        return result;
    }

    /**
     * insert the video data to the content provider.
     * 
     * @param description description of video.
     * @param path file path of video.
     * @param loc location lat/lng.
     * @param dateTaken taken date time.
     * @param settings video settings.
     * @param duration length of video.
     * @param ext extension of video file.
     * @param mime mime-type of video.
     * @return the Uri of content-row.
     */
    public Uri insertVideoContentProvider(String description,
            String path,
            Location loc,
            long dateTaken,
            EnumMap<CameraConfigManager.VideoSettings, String> settings,
            long duration, String ext, String mime) {
        CrInsertParameter par = new CrInsertParameter();
        ContentValues values = new ContentValues(17);
        File video = new File(path);
        values.put(MediaStore.Video.VideoColumns.TITLE, removeFileExtension(video.getName()));
        values.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, video.getName());
        if (description.length() > 0) {
            values.put(MediaStore.Video.VideoColumns.DESCRIPTION, description);
        }
        values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Video.VideoColumns.DATE_MODIFIED, video.lastModified() / 1000);

        values.put(MediaStore.Video.VideoColumns.ARTIST, "<unknown>");
        values.put(MediaStore.Video.VideoColumns.ALBUM, "<unknown>");
        values.put(MediaStore.Video.VideoColumns.MIME_TYPE, mime);

        values.put(MediaStore.Video.VideoColumns.DURATION, Long.valueOf(duration).toString());
        values.put(MediaStore.Video.VideoColumns.SIZE, Long.valueOf(video.length()).toString());

        // Built as width "x" height from the VIDEO_SIZE setting. Example: 1280 and 720 give
        // "1280x720".
        values.put(MediaStore.Video.VideoColumns.RESOLUTION,
                Integer.valueOf(CameraConfig.getPictureWidth(
                        settings.get(CameraConfigManager.VideoSettings.VIDEO_SIZE))).toString()
                        + "x"
                        + Integer.valueOf(CameraConfig.getPictureHeight(
                                settings.get(CameraConfigManager.VideoSettings.VIDEO_SIZE))).toString());

        values.put(MediaStore.Video.VideoColumns.DATA, path);
        par.values = values;

        return crInsert(VIDEO_STORAGE_URI, par);
    }

    /**
     * Start of storing image data to imm storage.
     * 
     * @param data of storing image.
     * @param status TakenStatus of taken status.
     */
    public synchronized void storePicture(byte[] data, TakenStatus status) {
        if (data != null) {
            pushPhotoSavingTask(data, status);
        } else {
            CameraLogger.e(TAG, "### can't store a specified image file.");
            CameraLogger.e(TAG, "### so, notify a failure of storing the specified image file.");

            // These callbacks run directly on the calling thread, not through the handler as
            // normal results do.
            for (StoreDataCallback cb : mStoreDataCallbackList) {
                cb.onStoreComplete(status, STORE_FAIL, null, Uri.EMPTY);
            }

            cancelPhotoSavingTask(STORE_FAIL);
            notifyExternalMemoryListener(ImageManager.MEMORY_ERR_ACCESS);
            ((CameraActivity) mContext).getMessagePopup().showErrorOk(
                    R.string.cam_strings_error_memory_ims_access_error_txt,
                    R.string.cam_strings_error_memory_title_txt, true);
        }
    }

    /**
     * Cancel storing to the external storage.
     */
    public void stopStoringPicture() {
        // Do nothing
    }

    /**
     * This class is imaging of store into to file style.
     */
    class ImageToFile {
        private byte[] mJpegData;
        private String mPath;
        ThreadSafeOutputStream mOutputStream = null;

        /**
         * constructor is only arguments setting.
         * 
         * @param jpegData jpeg byte array.
         * @param path destination file path.
         */
        public ImageToFile(byte[] jpegData, String path) {
            this.mJpegData = jpegData;
            this.mPath = path;
        }

        /**
         * Writes the JPEG data to the file.
         * 
         * @param dummyException If this param isn't null, this exception is
         *            thrown instead of writing the data. for Test only.
         * @return true is store success
         * @see ImageManager#storePicture(byte[], TakenStatus)
         */
        public boolean storeData(Exception dummyException) {
            boolean success = true;

            try {
                // Failures are reported to the UI thread and return false. The stream is flushed
                // and closed, and the image data dropped, on every path.
                FileOutputStream delegate = new FileOutputStream(this.mPath);
                synchronized (this) {
                    this.mOutputStream = new ThreadSafeOutputStream(delegate);
                }

                // A non-null dummyException makes the store fail after the file has been created
                // and before anything is written.
                if (dummyException != null) {
                    throw dummyException;
                }

                MeasurePerformance2.measureTime(
                        CameraConfig.PerformanceIds.STORE_DATA_INTO_SD_CARD,
                        true, this.mJpegData.length + " bytes");
                this.mOutputStream.write(this.mJpegData, 0, this.mJpegData.length);
                MeasurePerformance2.measureTime(
                        CameraConfig.PerformanceIds.STORE_DATA_INTO_SD_CARD, false);

            } catch (FileNotFoundException e) {
                CameraLogger.e(TAG, "Store fail file not found:" + this.mPath);
                ((Activity) mContext).runOnUiThread(
                        new Runnable() {
                            public void run() {
                                notifyExternalMemoryListener(ImageManager.MEMORY_ERR_ACCESS);
                                ((CameraActivity) mContext).getMessagePopup().showErrorOk(
                                        R.string.cam_strings_error_memory_ims_access_error_txt,
                                        R.string.cam_strings_error_memory_title_txt, true);
                            }
                        });
                return false;
            } catch (IOException e) {
                CameraLogger.e(TAG, "Store fail I/O Exception:" + this.mPath);
                ((Activity) mContext).runOnUiThread(
                        new Runnable() {
                            public void run() {
                                notifyExternalMemoryListener(ImageManager.MEMORY_ERR_ACCESS);
                                ((CameraActivity) mContext).getMessagePopup().showErrorOk(
                                        R.string.cam_strings_error_memory_ims_access_error_txt,
                                        R.string.cam_strings_error_memory_title_txt, true);
                            }
                        });
                return false;
            } catch (Exception ex) {
                CameraLogger.e(TAG, "Occurred other exception:" + ex.toString());
                ((Activity) mContext).runOnUiThread(
                        new Runnable() {
                            public void run() {
                                notifyExternalMemoryListener(ImageManager.MEMORY_ERR_ACCESS);
                                ((CameraActivity) mContext).getMessagePopup().showErrorOk(
                                        R.string.cam_strings_error_memory_ims_access_error_txt,
                                        R.string.cam_strings_error_memory_title_txt, true);
                            }
                        });
                return false;
            } finally {
                if (this.mOutputStream != null) {
                    try {
                        this.mOutputStream.flush();
                        this.mOutputStream.close();
                    } catch (IOException e) {
                        CameraLogger.e(TAG, "IOException occured when closing.");
                        this.mOutputStream = null;
                    }
                }
                this.mJpegData = null;
            }

            return success;
        }

        /**
         * Stores the data without a dummy exception.
         * 
         * @return true is success
         * @see #storeData(Exception)
         */
        public boolean get() {
            return storeData(null);
        }
    }

    /**
     * This class is a task saving one photo.
     */
    class PhotoSavingTask extends AsyncTask<Void, Void, Boolean> {

        private static final long POLLING_WAIT = 50L;
        final PhotoSavingRequest mRequest;

        /**
         * @param request storing photo data.
         */
        public PhotoSavingTask(PhotoSavingRequest request) {
            mRequest = request;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            popPhotoSavingTask(this);
        }

        /**
         * There is a necessary time when data is stored into external memory
         * (immediately after video strage), set waiting for active.
         * 
         * @return if available in external memory return is true.
         */
        public boolean waitForStorage() {
            // Polls every 50 ms with no time limit. cancel(false) does not interrupt this thread,
            // so a cancelled task keeps waiting.
            boolean success = true;
            while (checkStorage() == false) {
                try {
                    Thread.sleep(POLLING_WAIT);
                } catch (InterruptedException e) {
                    success = false;
                    break;
                }
            }
            return success;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return save(mRequest);
        }

        /**
         * Save the Image data to the external storage.
         * 
         * @param request Photo save request data (Image and Taken Status).
         * @return Success or not.
         */
        private boolean save(PhotoSavingRequest request) {
            int result = STORE_FAIL;
            String storePath = null;
            Uri uri = null;

            int orientation = request.mStatus.mOrientation;
            long dateTaken = request.mStatus.mDate;
            Location loc = request.mStatus.mLocation;

            // Blocks until the path builder has finished scanning. Only an interruption ends the
            // wait without a path.
            if (waitForStorage()) {
                try {
                    storePath = mPathBuilder.assignImageFilePath(0);
                } catch (IOException e) {
                    // do nothing at this time.
                }

                if (storePath != null) {
                    storePath = storePath + EXT_JPEG;
                    ImageToFile storer = createStorer(request.mImage, storePath);
                    IOException dummyException = null;
                    if (storer.storeData(dummyException)) {
                        // From here the file is on storage, so any failure is a database failure.
                        // SQLiteFullException is reported as memory full and a null Uri as plain
                        // failure.
                        result = STORE_FAIL_MEMORY_FULL;
                        try {
                            uri = insertPictureContentProvider(storePath, "", loc, orientation,
                                    dateTaken);
                            if (uri != null) {
                                result = STORE_SUCCESS;
                            } else {
                                result = STORE_FAIL;
                            }
                        } catch (SQLiteFullException e) {
                            result = STORE_FAIL_MEMORY_FULL;
                        }
                    }
                }
            }

            boolean success = true;
            // On failure the callback gets a null path and Uri.EMPTY, never the partial file path.
            if (result != STORE_SUCCESS) {
                success = false;
                notifyStoreComplete(request.mStatus, result, null, Uri.EMPTY);
            } else {
                notifyStoreComplete(request.mStatus, result, storePath, uri);
            }

            return success;
        }

    }

    /**
     * factory of ImageToFile.
     * 
     * @param jpegData jpeg byte buffer.
     * @param path file path of destination.
     * @return new ImageToFile instance.
     * @see ImageToFile
     */
    public ImageToFile createStorer(byte[] jpegData, String path) {
        return new ImageToFile(jpegData, path);
    }

    /**
     * Get the latitude or longitude in string-format which will be written in
     * Exif.
     * 
     * @param coord Latitude or Longitude.
     * <p>
     * format ","-separated values representing degrees, minutes and seconds of
     * lattitude/longitude. Degrees and minutes are epxressed as integers and
     * seconds is expresed as a whole number. seconds are also multiplied by
     * 1000
     * <p>
     * Example : "1/1,20/1,651834/1000" that represent "lat= 1deg 20min
     * 651.834sec"
     * @return latitude or longitude string.
     */
    public static String makeLatLongString(double coord) {
        String retVal;
        // The sign is dropped, and seconds are kept as thousandths and truncated. Example:
        // 10.515625 gives "10/1,30/1,56250/1000".
        coord = Math.abs(coord);
        int degrees = (int) coord;
        coord = (coord - degrees) * 60;
        int minutes = (int) coord;
        coord = (coord - minutes) * 60 * 1000;
        int seconds = (int) coord;

        retVal = degrees + "/1," + minutes + "/1," + seconds + "/1000";
        return retVal;
    }

    /**
     * Get the altitude in string-format which will be written in Exif.
     * 
     * @param altitude
     * <p>
     * format "height times 100 / 100"
     * <p>
     * Example:"65700/100" that represent "alt = 657m"
     * @return string representation of altitude in meters
     */
    public static String makeAltitudeString(double altitude) {
        String retVal;
        // The sign is dropped and the value is truncated to centimetres. Example: 657.129 gives
        // "65712/100" and -12.5 gives "1250/100".
        int alt100 = (int) (100 * Math.abs(altitude));
        retVal = alt100 + "/100";
        return retVal;
    }

    /**
     * Inserts a thumbnail row for an image.
     * 
     * @param origId type (not used).
     * @param id image id.
     * @param width image width.
     * @param height image height.
     * @param kind kind.
     * @return Uri of the inserted row; it can be <code>null</code>.
     * @see android.provider.MediaStore.Images.Thumbnails
     */
    public Uri getThumbnailUri(int origId, long id, int width, int height, int kind) {
        Uri uri = null;
        CrInsertParameter insertPar = new CrInsertParameter();

        ContentValues values = new ContentValues(4);
        values.put(MediaStore.Images.Thumbnails.KIND, kind);
        values.put(MediaStore.Images.Thumbnails.IMAGE_ID, id);
        values.put(MediaStore.Images.Thumbnails.HEIGHT, height);
        values.put(MediaStore.Images.Thumbnails.WIDTH, width);
        insertPar.values = values;

        uri = crInsert(PHOTO_THUMB_URI, insertPar);

        return uri;
    }

    /**
     * this is updater of records for video files.
     * 
     * @param filePath path of file for video.
     * @param duration length of video.
     * @param cameraWindow top activity window instance.
     * @param ext extension of video file.
     * @param mime mime-type of video.
     * @param takenStatus TakenStatus of taken state.
     * @throws IOException should be return codes for each error conditions.
     */
    public void storeVideo(final String filePath,
            final long duration,
            final CameraWindow cameraWindow,
            final String ext,
            final String mime,
            final TakenStatus takenStatus) throws IOException {

        // While a previous store thread is still referenced, the call waits up to 3 seconds. If it
        // is still running then, the error is shown and the call returns without storing.
        if (mStoreVideoThread != null) {
            boolean interrupted = false;
            boolean timedOut = false;
            Thread previous = mStoreVideoThread;
            try {
                previous.join(3000);
                timedOut = previous.isAlive();
                if (timedOut) {
                    CameraLogger.e(TAG, "storeVideo: mStoreVideoThread timeout.");
                    ((CameraActivity) mContext).getMessagePopup().showErrorExit(
                            R.string.cam_strings_error_device_not_available_txt,
                            R.string.cam_strings_error_dialog_title_txt, true);
                }
            } catch (InterruptedException e) {
                // Storing goes on when the wait is interrupted.
                interrupted = true;
            } finally {
                mStoreVideoThread = null;
            }
            if (!interrupted && timedOut) {
                return;
            }
        }

        final EnumMap<CameraConfigManager.VideoSettings, String> settings =
                ((CameraActivity) mContext).getCameraConfigManager().getVideoSettings();

        // Location is always null for video rows, and errorCode stays STORE_FAIL unless the
        // database is full.
        mStoreVideoThread = new Thread(new Runnable() {

            @Override
            public void run() {
                int errorCode = -1;
                Uri uri = null;
                final TakenStatus status = takenStatus;
                try {
                    uri = insertVideoContentProvider("", filePath, null, takenStatus.mDate,
                            settings,
                            duration, ext, mime);
                } catch (SQLiteFullException e) {
                    errorCode = STORE_FAIL_MEMORY_FULL;
                }

                if (uri != null) {
                    errorCode = 0;
                    notifyStoreComplete(status, errorCode, filePath, uri);

                    // If release() ran while this thread was working, the handler is gone and the
                    // context is dropped here instead, because release() keeps it for this thread.
                    if (mStoreDataHandler == null) {
                        if (mContext != null) {
                            mContext = null;
                        }
                    }
                } else {
                    notifyStoreComplete(status, errorCode, null, Uri.EMPTY);
                }

                mStoreVideoThread = null;
            }
        });
        mStoreVideoThread.setPriority(Thread.MIN_PRIORITY);
        mStoreVideoThread.start();
    }

    private Uri insertMPOPictureContentProvider(String path, String description, Location loc,
            int orientation, long dateTaken) {
        CrInsertParameter params = new CrInsertParameter();
        ContentValues values = new ContentValues();

        values.put(MediaStore.Images.Media.DATA, path);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/mpo");

        params.values = values;

        Uri result = crInsert(Panorama3dMediaStore.Mpo3dPictures.CONTENT_URI, params);

        return result;
    }

    /**
     * Interrupts the video storing thread and waits for it to finish.
     */
    protected void cancelStoringVideo() {
        if (mStoreVideoThread != null) {
            mStoreVideoThread.interrupt();
            try {
                mStoreVideoThread.join();
            } catch (InterruptedException ex) {
                CameraLogger.e(TAG, "cancelStoringVideo", ex);
            } finally {
                mStoreVideoThread = null;
            }
        }
    }

    /**
     * notify request of location update.
     * 
     * @param gps true to request updates from the GPS provider.
     * @param network true to request updates from the network provider.
     * @throws SecurityException when gps is locked.
     */
    public synchronized void startLocationUpdates(boolean gps, boolean network) throws SecurityException {
        MeasurePerformance2.measureTime(CameraConfig.PerformanceIds.GPS_ACQUIRING_TIME,
                true);
        try {
            if (gps) {
                // Updates at most once a minute, with no minimum distance. mLocationManager must
                // be set by assignResource() first.
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        1000 * 60 * 1, 0, mLocationListenerGps);
                // A fix from before this request is not used until the provider sends a new one.
                mLocationListenerGps.mValid = false;
            }
            if (network) {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        1000 * 60 * 1, 0, mLocationListenerNetwork);
                mLocationListenerNetwork.mValid = false;
            }

            mAcquiring = true;
        } catch (SecurityException ex) {
            CameraLogger.e(TAG, "GPS provider can't access.");
            mAcquiring = false;
            throw ex;
        } catch (IllegalArgumentException e) {
            // A provider missing on the device is not an error. Acquisition simply stays off.
            mAcquiring = false;
        }
    }

    /**
     * Cancel location information acquisition request.
     */
    public synchronized void stopReceivingLocationUpdates() {
        if (mAcquiring) {
            if (mLocationManager != null) {
                mLocationManager.removeUpdates(mLocationListenerGps);
                mLocationManager.removeUpdates(mLocationListenerNetwork);
            }
            mAcquiring = false;
        }
    }

    /**
     * get latest location information.
     * 
     * @return current location
     */
    public Location getCurrentLocation() {
        Location location = null;
        Location locGps = null;
        Location locNetwork = null;
        if (mContext != null) {
            CameraConfigManager config = ((CameraActivity) mContext).getCameraConfigManager();
            if (mIsGeoTag && config.canUseAnyLocationProvider()) {
                locNetwork = mLocationListenerNetwork.current();
                locGps = mLocationListenerGps.current();
                MeasurePerformance2.measureTime(
                        CameraConfig.PerformanceIds.GET_LOCATION_INFORMATION, false);

                // A GPS fix is preferred over a network fix. The result is null when geotagging is
                // off or after release().
                if (locGps != null) {
                    location = locGps;
                } else if (locNetwork != null) {
                    location = locNetwork;
                } else {
                    location = null;
                }
            }
        }

        return location;
    }

    /**
     * set location on or off.
     * 
     * @param request when true, is request setting GEOTAG; otherwise false
     */
    public void setGeoTag(boolean request, boolean gps, boolean network) {
        mIsGeoTag = request;
        if (mLocationManager != null) {
            if (mIsGeoTag) {
                // Reports lost first so the listener shows no position until the first new fix.
                if (mGpsAcquiredListener != null) {
                    mGpsAcquiredListener.onLost();
                }
                startLocationUpdates(gps, network);
            } else {
                stopReceivingLocationUpdates();
            }
        }
    }

    /**
     * check GPS signal to use camera temporary.
     * 
     * @return if acquired signal is true; otherwise false.
     */
    public boolean checkLcsAvailable() {
        boolean isAcquired = false;
        if (mLocationListenerGps == null || mLocationListenerNetwork == null) {
            isAcquired = false;
        } else {
            if (mLocationListenerGps.current() != null) {
                isAcquired |= true;
            }
            if (mLocationListenerNetwork.current() != null) {
                isAcquired |= true;
            }
        }
        return isAcquired;
    }

    /**
     * Notifies the GPS acquired listener of the current location status.
     */
    private void changeLcsStatus() {
        boolean available = checkLcsAvailableGps();
        boolean onlyNetwork = checkLcsAvailableNetwork();
        if ((available == false && onlyNetwork == false)) {
            if (mGpsAcquiredListener != null) {
                mGpsAcquiredListener.onLost();
            }
        } else {
            if (mGpsAcquiredListener != null) {
                mGpsAcquiredListener.onAcquired(available, onlyNetwork);
            }
        }
    }

    /**
     * check GPS signal to use camera temporary.
     * 
     * @return if acquired GPS signal is true; otherwise false.
     */
    public boolean checkLcsAvailableGps() {
        boolean isAcquired = false;
        if (mLocationListenerGps == null) {
            isAcquired = false;
        } else {
            if (mLocationListenerGps.current() != null) {
                isAcquired |= true;
            }
        }
        return isAcquired;
    }

    /**
     * @return true if a network location is acquired.
     */
    public boolean checkLcsAvailableNetwork() {
        boolean isAcquired = false;
        if (mLocationListenerNetwork == null) {
            isAcquired = false;
        } else {
            if (mLocationListenerNetwork.current() != null) {
                isAcquired |= true;
            }
        }
        return isAcquired;
    }

    /**
     * This is deleter of records for files. use for only register db except
     * file, because this is delete call for ContentResolver.
     * 
     * @param imageUri Uri of the record would like to delete.
     * @return if it cannot be deleted, return value is false.
     */
    public boolean deleteImage(Uri imageUri) {
        boolean deleted = false;
        int failCount = 0;
        if (imageUri != null) {
            CrQueryParameter params = new CrQueryParameter();
            params.projection = new String[] {
                    MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.DATA
            };

            params.where = null;
            params.selectionArgs = null;
            params.sortOrder = null;
            params.limit = 0;
            params.offset = 0;

            Cursor c = crQuery(imageUri, params);
            if (c != null) {
                try {
                    // Every row is deleted by the id parsed from the Uri, and any delete count
                    // other than one counts as a failure.
                    for (int i = 0; i < c.getCount(); i++) {
                        c.moveToPosition(i);
                        c.getString(1);

                        CrDeleteParameter deparams = new CrDeleteParameter();
                        deparams.where = MediaStore.Images.ImageColumns._ID + "="
                                + Long.valueOf(ContentUris.parseId(imageUri)).toString();
                        deparams.selectionArgs = null;
                        int number = crDelete(imageUri, deparams);
                        if (number != 1) {
                            failCount++;
                        }
                    }
                    // Update the remain
                    updateRemainAfterDelete();

                } finally {
                    c.close();
                }
            }
            deleted = (failCount == 0);
        }

        return deleted;
    }

    /**
     * get last external memory error.
     * 
     * @return if record cannot manage, it occurs error value that listed define
     *         value.
     * @see #getExternalStorageState(String)
     */
    public int getLastExternalMemoryError() {
        return mLastExternalMemoryError;
    }

    /**
     * This method rotate image.
     * 
     * @param srcBitmap source bitmap.
     * @param degree of rotate.
     * @return rotated bitmap in RGB565, or srcBitmap when degree is 0 or
     *         rotation failed.
     */
    static Bitmap rotateWithoutRecycle(Bitmap srcBitmap, int degree) {

        // The source bitmap is never recycled here. The result is an RGB565 copy when one can be
        // made, otherwise the rotated bitmap. On OutOfMemoryError the source is returned.
        Bitmap rotated = srcBitmap;
        if (degree != 0 && srcBitmap != null) {
            Matrix m = new Matrix();
            m.setRotate(degree, ((float) srcBitmap.getWidth() / 2), ((float) srcBitmap.getHeight() / 2));
            Bitmap temp = null;
            try {
                temp = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(),
                        srcBitmap.getHeight(), m, true);
                rotated = temp.copy(Bitmap.Config.RGB_565, false);
                if (rotated == null) {
                    rotated = temp;
                }
            } catch (OutOfMemoryError err) {
                // If the memory is full, return the input bitmap.
                return rotated;
            } finally {
                // The intermediate bitmap is recycled only when it is not the one being returned.
                if (temp != null && temp != rotated && !temp.isRecycled()) {
                    temp.recycle();
                }
            }
        }
        return rotated;
    }

    /**
     * Sets the current camera mode.
     * 
     * @param mode Current camera mode
     */
    public void setCameraMode(int mode) {
        mMode = mode;
    }

    /**
     * Adds the callback to receive store status.
     * 
     * @param callback Callback to receive store status.
     */
    public void addStoreDataCallback(StoreDataCallback callback) {
        // The list is read on the handler thread, so changes should be made on that same thread.
        if (!mStoreDataCallbackList.contains(callback)) {
            mStoreDataCallbackList.add(callback);
        }
    }

    /**
     * Removes the callback to receive store status.
     * 
     * @param callback Callback to receive store status.
     */
    public void removeStoreDataCallback(StoreDataCallback callback) {
        if (mStoreDataCallbackList.contains(callback)) {
            mStoreDataCallbackList.remove(callback);
        }
    }

    /**
     * This instance returns the storing sweep picture task.
     *
     * @return true if the storing sweep picture task is running.
     */
    public boolean isStoring() {
        return mStoreSweepPictureTask != null;
    }

    /**
     * Saves the captured sweep pictures while sweep capture.
     *
     * @param type Store type.
     * @param data Array of YUV data of sweep captured picture.
     * @param convertNv12ToNv21 Need to convert NV12 to NV21 format.
     * @param status TakenStatus when picture is taken.
     * @param callback Callback to receive store status.
     */
    public synchronized void storeSweepPictures(int type, YuvOutBuffer.YuvOutData[] data,
            boolean convertNv12ToNv21, TakenStatus status, StoreDataCallback callback) {
        // The callback stays registered after this store. Registering the same one again is
        // ignored.
        addStoreDataCallback(callback);
        // Stores only when the last storage status is NONE. Otherwise the failure is reported
        // through the handler like any other result.
        if (mLastExternalMemoryError == MEMORY_ERR_NONE) {
            mStoreSweepPictureTask = new StoreSweepPictureTask(type,
                    data, convertNv12ToNv21, status, callback);
            // cancelStoringSweepPictures shuts the executor down, so a new one is created for the
            // next store.
            if (mStoreSweepPictureExecutor == null) {
                createStoreSweepPictureExecutor();
            } else if (mStoreSweepPictureExecutor.isShutdown()) {
                createStoreSweepPictureExecutor();
            }
            if (mStoreSweepPictureExecutor != null) {
                mStoreSweepPictureExecutor.execute(mStoreSweepPictureTask);
            }
        } else {
            notifyStoreComplete(status, STORE_FAIL, null, Uri.EMPTY);
        }
    }

    /**
     * One thread at minimum priority, so sweep stores run one at a time in submission order.
     */
    private synchronized void createStoreSweepPictureExecutor() {
        mStoreSweepPictureExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread thread = Executors.defaultThreadFactory().newThread(r);
                thread.setName("StoreSweepPictureTask");
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            }
        });
    }

    /**
     * This instance returns whether storing sweep pictures canceling.
     *
     * @return true if storing sweep pictures is canceling.
     */
    public synchronized boolean isStoringSweepPicturesCanceling() {
        // The executor must already exist. The callers of this method run inside a task that this
        // executor runs.
        return mStoreSweepPictureExecutor.isShutdown();
    }

    /**
     * Cancels storing sweep pictures.
     */
    public void cancelStoringSweepPictures() {
        // shutdown() does not interrupt the running task. The IM* steps start to return false
        // instead, so the MPO is not finished and no content rows are inserted.
        synchronized (this) {
            if (isStoring()) {
                mStoreSweepPictureExecutor.shutdown();
            }
        }
    }

    /**
     * Encodes one YUV frame as JPEG and writes it to os as SOI, Exif, then the image data after
     * the encoder's APP0. Returns false if encoding, table integration, the Exif header or memory
     * fails.
     */
    private boolean outputYUVData(OutputStream os, YuvOutBuffer.YuvOutData srcData,
            TakenStatus takenStatus, int jpegQuality, byte[] exifThumbnailData) {
        ByteArrayOutputStream osJfif = new ByteArrayOutputStream();
        byte[] jfifByte = null;
        int jfifByteLength = 0;

        boolean isSucceeded = false;

        try {
            isSucceeded = srcData.compress(jpegQuality, osJfif);
        } catch (IllegalArgumentException e) {
        }

        // An empty encoder output counts as a failure even when compress reported success.
        jfifByte = osJfif.toByteArray();
        if (jfifByte.length == 0) {
            isSucceeded = false;
        }
        jfifByteLength = jfifByte.length;

        if (isSucceeded) {
            try {
                // The work buffer is locked at the size of the raw JPEG, and integration writes
                // into it. A null buffer fails the whole frame.
                jfifByte = WorkArea.getInstance().lock(jfifByte.length);
                if (jfifByte != null) {
                    // Complement the Quantization Tables and Huffman Tables.
                    jfifByteLength = DqtDhtIntegrator.integrate(
                            osJfif.toByteArray(), jfifByte);
                } else {
                    isSucceeded = false;
                }
            } catch (IntegrationMakerException e) {
                // If integration fails, the raw encoder output is used as it is, so the frame is
                // still stored.
                jfifByte = osJfif.toByteArray();
                jfifByteLength = jfifByte.length;
            } finally {
                try {
                    osJfif.close();
                } catch (IOException e) {
                    CameraLogger.e(TAG, "Close failed.", e);
                    isSucceeded = false;
                }
            }
        }

        // Image data is written only after a positive Exif length, so a failed header never leaves
        // image data without its header in os.
        if (isSucceeded) {
            try {
                int exifLength = addExifHeader(os, takenStatus, exifThumbnailData);
                if (exifLength > 0) {
                    isSucceeded = appendOnlyImageFromJfifData(os, jfifByte, jfifByteLength);
                } else {
                    CameraLogger.e(TAG, "addExifHeader failed.");
                    isSucceeded = false;
                }
            } catch (OutOfMemoryError e) {
                CameraLogger.w(TAG, "Out of memory occurs in storing", e);
                isSucceeded = false;
            }
        }

        // Unlock runs on every path, including the paths where lock was never reached.
        WorkArea.getInstance().unlock();

        return isSucceeded;
    }

    /**
     * Builds the Exif thumbnail as a 160x120 JPEG with the picture letterboxed on black, APP0
     * removed and SOI put back. Returns an empty array when the picture cannot be decoded. When
     * isHiq is true it also replaces mLatestShotBitmap.
     */
    private byte[] getExifThumbnailByteArray(YuvOutBuffer.YuvOutData data, TakenStatus takenStatus,
            boolean isHiq) {
        int pictureWidth = takenStatus.mPictureWidth;
        int pictureHeight = takenStatus.mPictureHeight;
        // The larger of the two ratios is used as the decode sample size. Example: 4000x3000 gives
        // 25 and 25, so 25. A picture smaller than 160x120 gives 0, and the decoder treats that
        // like 1.
        int sampleSizeWidth = pictureWidth / PREVIEW_IMAGE_WIDTH;
        int sampleSizeHight = pictureHeight / PREVIEW_IMAGE_HEIGHT;
        int sampleSize = (sampleSizeWidth > sampleSizeHight) ? sampleSizeWidth : sampleSizeHight;

        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = false;
        option.inDither = false;
        option.inPreferredConfig = Bitmap.Config.RGB_565;
        option.inSampleSize = sampleSize;

        ByteArrayOutputStream originImgOs = new ByteArrayOutputStream();
        // The frame is encoded once at quality 50 only to be decoded again at reduced size.
        // Passing null gives this copy the one-byte thumbnail.
        outputYUVData(originImgOs, data, takenStatus, 50, null);

        byte[] originImgByteArray = originImgOs.toByteArray();
        Bitmap srcBitmap = BitmapFactory.decodeByteArray(originImgByteArray, 0,
                originImgByteArray.length, option);

        try {
            originImgOs.flush();
            originImgOs.close();
        } catch (IOException e) {
            CameraLogger.e(TAG, "close failed.", e);
        }

        byte[] dstImage = new byte[0];
        ByteArrayOutputStream tempThumbnailOs = new ByteArrayOutputStream();
        if (srcBitmap != null) {
            int width;
            int height;
            int srcHeight = srcBitmap.getHeight();
            int srcWidth = srcBitmap.getWidth();
            // The axis with the larger ratio is fitted to the box and the other keeps its aspect.
            // Example: 200x100 gives ratios 0.83 and 1.25, so it is scaled to 160x80 and placed
            // with padding 0 and 20.
            float heightRate = (float) srcHeight / PREVIEW_IMAGE_HEIGHT;
            float widhtRate = (float) srcWidth / PREVIEW_IMAGE_WIDTH;
            if (heightRate > widhtRate) {
                height = PREVIEW_IMAGE_HEIGHT;
                width = (int) (srcWidth / heightRate);
            } else {
                width = PREVIEW_IMAGE_WIDTH;
                height = (int) (srcHeight / widhtRate);
            }

            // The black fill shows in the padding bands that the scaled picture does not cover.
            Bitmap thumbnailBitmap = Bitmap.createBitmap(
                    PREVIEW_IMAGE_WIDTH, PREVIEW_IMAGE_HEIGHT, Bitmap.Config.RGB_565);
            thumbnailBitmap.eraseColor(Color.BLACK);
            Canvas c = new Canvas(thumbnailBitmap);
            int paddingWidth = (PREVIEW_IMAGE_WIDTH - width) / 2;
            int paddingHeight = (PREVIEW_IMAGE_HEIGHT - height) / 2;

            Bitmap scaledThumbnailBitmap = Bitmap.createScaledBitmap(srcBitmap, width, height,
                    false);
            c.drawBitmap(scaledThumbnailBitmap, paddingWidth, paddingHeight, new Paint());
            // At the thumbnail's own size (a 16:9 picture) the scaled bitmap is srcBitmap itself.
            if (scaledThumbnailBitmap != srcBitmap && !scaledThumbnailBitmap.isRecycled()) {
                scaledThumbnailBitmap.recycle();
            }
            thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 100, tempThumbnailOs);
            if (!thumbnailBitmap.isRecycled()) {
                thumbnailBitmap.recycle();
            }

            // For the latest-shot bitmap, srcBitmap is cut to a centred square whose side is the
            // shorter edge. Example: 640x480 gives x = 80 and side 480.
            if (isHiq && srcBitmap != null) {
                srcHeight = srcBitmap.getHeight();
                srcWidth = srcBitmap.getWidth();

                heightRate = ((float) srcHeight) / mLatestShotImageWidth;
                widhtRate = ((float) srcWidth) / mLatestShotImageWidth;
                int bitmapWidth = 0;
                int bitmapPixelX = 0;
                int bitmapPixelY = 0;
                float scaleRate = 0;
                float orientation = 0;
                float photoOrientation = takenStatus.mOrientation;
                // The latest-shot bitmap only needs up to a quarter turn. Example: 270 becomes 90
                // and 180 becomes 0.
                if (photoOrientation > 90) {
                    orientation = photoOrientation - 180; // rotate back by
                                                                    // 180 degrees
                                                                    // when over
                                                                    // 90
                } else {
                    orientation = photoOrientation;
                }

                Matrix matrix = new Matrix();
                // The previous latest-shot bitmap is recycled before it is replaced, so any holder
                // of the old reference must stop drawing it.
                if (mLatestShotBitmap != null && !mLatestShotBitmap.isRecycled()) {
                    mLatestShotBitmap.recycle();
                }
                if (srcHeight > srcWidth) {
                    scaleRate = widhtRate;
                    bitmapPixelY = (srcHeight - srcWidth) / 2;
                    bitmapWidth = srcWidth;
                } else {
                    scaleRate = heightRate; // could be select either
                    bitmapPixelX = (srcWidth - srcHeight) / 2;
                    bitmapWidth = srcHeight;
                }

                matrix.setScale(scaleRate, scaleRate);
                matrix.postRotate(orientation);
                mLatestShotBitmap = Bitmap.createBitmap(srcBitmap, bitmapPixelX, bitmapPixelY,
                        bitmapWidth, bitmapWidth, matrix, false);
            }
            if (!srcBitmap.isRecycled()) {
                srcBitmap.recycle();
            }

            byte[] tmpImage = tempThumbnailOs.toByteArray();
            // Integration adds tables to the JPEG, so the destination gets HEADER_MARGIN more
            // bytes than the input.
            dstImage = new byte[tmpImage.length + HEADER_MARGIN];
            int dstImageSize = tmpImage.length;
            try {
                dstImageSize = DqtDhtIntegrator.integrate(tmpImage, dstImage);
            } catch (IntegrationMakerException e) {
                dstImage = tmpImage;
            }

            int byteCnt = skipApp0Marker(dstImage);
            // The result keeps everything after APP0 and puts back the two SOI bytes. Example:
            // 5000 integrated bytes with APP0 ending at 20 give 5000 - 20 + 2 = 4982 bytes.
            int copiedSize = dstImageSize - byteCnt + sSoiMarker.length;
            byte[] copiedImage = new byte[copiedSize];
            copiedImage[0] = sSoiMarker[0];
            copiedImage[1] = sSoiMarker[1];
            System.arraycopy(dstImage, byteCnt, copiedImage, sSoiMarker.length,
                    copiedImage.length - sSoiMarker.length);
            dstImage = copiedImage;

            try {
                tempThumbnailOs.close();
            } catch (IOException e) {
                // do nothing this time.
            }
        }

        return dstImage;
    }

    private int storeSweepPictureJPEG(String filePath,
            YuvOutBuffer.YuvOutData jpegYuvData,
            TakenStatus takenStatus) {
        String path;
        int result = STORE_SUCCESS;
        path = filePath + EXT_JPEG;
        FileOutputStream os = null;

        try {
            os = new FileOutputStream(path);
        } catch (FileNotFoundException | SecurityException e) {
            result = STORE_FAIL;
        }

        // The thumbnail is built even when the file could not be opened. The result then stays
        // STORE_FAIL.
        byte[] exifThumbnailData = getExifThumbnailByteArray(jpegYuvData, takenStatus, true);

        if (result == STORE_SUCCESS) {
            if (outputYUVData(os, jpegYuvData, takenStatus, ImageManager.JPEG_QUALITY_PANORAMA3D,
                    exifThumbnailData)) {
                result = STORE_SUCCESS;
            } else {
                result = STORE_FAIL;
            }
            try {
                if (os != null) {
                    os.flush();
                }
            } catch (IOException e) {
                CameraLogger.e(TAG, "Flush failed.", e);
                result = STORE_FAIL;
            }
        }

        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
                CameraLogger.e(TAG, "Close failed.", e);
                result = STORE_FAIL;
            }
        }

        return result;
    }

    /**
     * Writes the first view as a stand-alone JPEG, then builds a two-image MPO from that file and
     * the second view in memory. Rows are inserted for the MPO and then the JPEG. Returns null if
     * any step fails.
     */
    private Contents3dUris storeSweep3dMPO(
            String filePath,
            YuvOutBuffer.YuvOutData[] jpegYuvData,
            int firstJpegTargetPosition,
            int endJpegTargetPosition,
            TakenStatus takenStatus) {
        String path;

        int result = storeSweepPictureJPEG(filePath, jpegYuvData[0],
                takenStatus);
        path = filePath + EXT_MPO;
        if (result == STORE_SUCCESS) {
            // The MPO is opened only after the JPEG file exists, because the file is added back
            // into it as the first image.
            if (!IMstartCombineJpegToMpo(path, 2)) {
                result = STORE_FAIL;
            }
        }

        path = filePath + EXT_JPEG;
        if (result == STORE_SUCCESS) {
            if (!IMaddCombineJpegFile(path)) {
                result = STORE_FAIL;
            }
        }

        byte[] exifThumbnailData = getExifThumbnailByteArray(jpegYuvData[1], takenStatus, false);

        if (result == STORE_SUCCESS) {
            ByteArrayOutputStream osJfif = new ByteArrayOutputStream();
            if (outputYUVData(osJfif, jpegYuvData[1], takenStatus,
                    ImageManager.JPEG_QUALITY_PANORAMA3D, exifThumbnailData)) {
                if (!IMaddCombineJpegData(osJfif.toByteArray(), osJfif.size())) {
                    result = STORE_FAIL;
                }
            } else {
                result = STORE_FAIL;
            }

            if (osJfif != null) {
                try {
                    osJfif.close();
                } catch (IOException e) {
                    CameraLogger.e(TAG, "Close failed.", e);
                    result = STORE_FAIL;
                }
            }
        }

        // Called whatever the result, to close the MPO that was started.
        if (!IMendCombineJpegToMpo()) {
            result = STORE_FAIL;
        }

        // Rows are inserted only after the MPO is closed, so the media store never points to a
        // file still being written.
        Uri mpoUri = null;
        if (result == STORE_SUCCESS) {
            mpoUri = insertMPOPictureContentProvider(filePath + EXT_MPO, "",
                    takenStatus.mLocation, takenStatus.mOrientation,
                    takenStatus.mDate);
            if (mpoUri != null) {
                result = STORE_SUCCESS;
            } else {
                result = STORE_FAIL;
            }
        }

        Uri jpgUri = null;
        if (result == STORE_SUCCESS) {
            jpgUri = insertPictureContentProvider(filePath + EXT_JPEG, "",
                    takenStatus.mLocation, takenStatus.mOrientation,
                    takenStatus.mDate);
            if (jpgUri != null) {
                result = STORE_SUCCESS;
            } else {
                result = STORE_FAIL;
            }
        }

        return result == STORE_SUCCESS ? new Contents3dUris(mpoUri, jpgUri) : null;
    }

    /**
     * Writes the middle frame as the stand-alone JPEG and uses it for the thumbnail. Then frames
     * first to first+count-1 go into one MPO of count images.
     */
    private Contents3dUris storeSweepMultAngleMPO(
            String filePath,
            YuvOutBuffer.YuvOutData[] jpegYuvData,
            int firstJpegTargetPosition,
            int endJpegTargetPosition,
            TakenStatus takenStatus) {
        int result = storeSweepPictureJPEG(filePath,
                jpegYuvData[jpegYuvData.length / 2],
                takenStatus);

        String path = filePath + EXT_MPO;
        if (result == STORE_SUCCESS) {
            if (!IMstartCombineJpegToMpo(path, endJpegTargetPosition)) {
                result = STORE_FAIL;
            } else {
                notifyStoreProgress(2, jpegYuvData.length);
            }
        }

        byte[] exifThumbnailData = getExifThumbnailByteArray(
                jpegYuvData[jpegYuvData.length / 2], takenStatus, false);

        // With first 2 and count 15, frames 2 to 16 are added, so data needs at least 17 entries.
        for (int i = firstJpegTargetPosition; i < firstJpegTargetPosition
                + endJpegTargetPosition; i++) {
            if (result == STORE_SUCCESS) {
                ByteArrayOutputStream osJfif = new ByteArrayOutputStream();
                if (outputYUVData(osJfif, jpegYuvData[i],
                        takenStatus,
                        ImageManager.JPEG_QUALITY_MULTI_ANGLE,
                        exifThumbnailData)) {
                    if (!IMaddCombineJpegData(osJfif.toByteArray(), osJfif.size())) {
                        result = STORE_FAIL;
                    } else {
                        // Progress is reported as the frame index plus one. Example: frame 2
                        // reports 3 out of data.length, and the start step reports 2.
                        notifyStoreProgress(i + 1, jpegYuvData.length);
                    }
                } else {
                    result = STORE_FAIL;
                }
                if (osJfif != null) {
                    try {
                        osJfif.close();
                    } catch (IOException e) {
                        CameraLogger.e(TAG, "Close failed.", e);
                        result = STORE_FAIL;
                    }
                }
            }
        }

        if (!IMendCombineJpegToMpo()) {
            result = STORE_FAIL;
        }

        Uri mpoUri = null;
        Uri jpgUri = null;

        if (result == STORE_SUCCESS) {
            mpoUri = insertMPOPictureContentProvider(filePath + EXT_MPO, "",
                    takenStatus.mLocation, takenStatus.mOrientation,
                    takenStatus.mDate);
            if (mpoUri != null) {
                result = STORE_SUCCESS;
            } else {
                result = STORE_FAIL;
            }
        }
        if (result == STORE_SUCCESS) {
            jpgUri = insertPictureContentProvider(filePath + EXT_JPEG, "",
                    takenStatus.mLocation, takenStatus.mOrientation,
                    takenStatus.mDate);
            if (jpgUri != null) {
                result = STORE_SUCCESS;
            } else {
                result = STORE_FAIL;
            }
        }

        return result == STORE_SUCCESS ? new Contents3dUris(mpoUri, jpgUri) : null;
    }

    /**
     * Stores one frame as a plain JPEG and inserts it into the media store. Completion is always
     * reported through the handler.
     */
    private void storeSweepPanorama(YuvOutBuffer.YuvOutData jpegYuvData,
            TakenStatus status, StoreDataCallback callback) {

        // Works on a copy so the orientation change below does not reach the caller's status.
        TakenStatus takenStatus = status.deepCopy();
        // Portrait-like values become 90 and the others 0. Example: 270 becomes 90 and 180 becomes
        // 0.
        takenStatus.mOrientation = (takenStatus.mOrientation % 180) != 0 ? 90 : 0;

        String filePath = null;
        int result = STORE_SUCCESS;
        try {
            filePath = mPathBuilder.assignImageFilePath(0);
            if (filePath == null) {
                result = STORE_FAIL;
            }
        } catch (IOException e) {
            result = STORE_FAIL;
        }

        Uri uri = null;
        if (result == STORE_SUCCESS) {
            result = storeSweepPictureJPEG(filePath, jpegYuvData,
                    takenStatus);
            if (result == STORE_SUCCESS) {
                try {
                    uri = insertPictureContentProvider(filePath + EXT_JPEG,
                            "", takenStatus.mLocation, takenStatus.mOrientation,
                            takenStatus.mDate);
                    if (uri == null) {
                        result = STORE_FAIL;
                    } else {
                        sendBroadcastNewContent(uri);
                    }
                } catch (SQLiteFullException e) {
                    result = STORE_FAIL_MEMORY_FULL;
                }
            } else {
                result = STORE_FAIL;
            }
        }

        notifyStoreComplete(takenStatus, result, filePath, uri);
    }

    private void storeSweepPanorama3d(YuvOutBuffer.YuvOutData[] jpegYuvData,
            TakenStatus status, StoreDataCallback callback) {

        // The caller's status is changed here, and the same object is then used for the Exif data
        // and the completion callback.
        status.mOrientation = 0;

        int result = STORE_SUCCESS;
        String filePath = null;
        try {
            filePath = mPathBuilder.assignImageFilePath(0);
            if (filePath == null) {
                result = STORE_FAIL;
            }
        } catch (IOException e) {
            result = STORE_FAIL;
        }

        Contents3dUris uri = null;
        if (result == STORE_SUCCESS) {
            try {
                uri = storeSweep3dMPO(filePath, jpegYuvData, 0, 2, status);
            } catch (SQLiteFullException e) {
                result = STORE_FAIL_MEMORY_FULL;
            }
            if (uri == null) {
                result = (result == STORE_FAIL_MEMORY_FULL) ? result : STORE_FAIL;
            } else {
                sendBroadcastNewContent(uri.mJpgUri);
            }
        }

        // Completion carries the MPO Uri, while the broadcast above carries the JPEG Uri.
        notifyStoreComplete(status, result, filePath, uri == null ? null : uri.mMpoUri);
    }

    /**
     * Makes two files from one sweep: a 3D MPO from frames 0 and 1 at one path, then a multi-angle
     * MPO at a second path. Completion reports only the second path and its MPO Uri.
     */
    private void storeSweepMultiAngle(YuvOutBuffer.YuvOutData[] jpegYuvData,
            TakenStatus takenStatus, StoreDataCallback callback) {

        takenStatus.mOrientation = 0;

        int result = STORE_SUCCESS;
        String path = null;

        try {
            path = mPathBuilder.assignImageFilePath(0);
            if (path == null) {
                result = STORE_FAIL;
            }
        } catch (IOException e) {
            result = STORE_FAIL;
        }

        Contents3dUris uri = null;
        if (result == STORE_SUCCESS) {
            try {
                uri = storeSweep3dMPO(path, jpegYuvData, 0, 2, takenStatus);
            } catch (SQLiteFullException e) {
                result = STORE_FAIL_MEMORY_FULL;
            }
            if (uri == null) {
                result = (result == STORE_FAIL_MEMORY_FULL) ? result : STORE_FAIL;
            } else {
                notifyStoreProgress(1, jpegYuvData.length);
            }
        }

        if (result == STORE_SUCCESS) {
            try {
                // A new path is assigned so the multi-angle files do not overwrite the 3D pair.
                path = mPathBuilder.assignImageFilePath(0);

                if (path == null) {
                    result = STORE_FAIL;
                }
            } catch (IOException e) {
                result = STORE_FAIL;
            }
        }

        if (result == STORE_SUCCESS) {
            try {
                uri = storeSweepMultAngleMPO(path, jpegYuvData,
                        2, 15, takenStatus);
            } catch (SQLiteFullException e) {
                result = STORE_FAIL_MEMORY_FULL;
            }
            if (uri == null) {
                result = (result == STORE_FAIL_MEMORY_FULL) ? result : STORE_FAIL;
            } else {
                sendBroadcastNewContent(uri.mJpgUri);
            }
        }

        notifyStoreComplete(takenStatus, result, path, uri == null ? null : uri.mMpoUri);
    }

    /**
     * Broadcasts that a new picture has been stored.
     * 
     * @param newRestouse Uri of the new content.
     */
    public void sendBroadcastNewContent(Uri newRestouse) {
        if (mContext != null) {
            mContext.sendBroadcast(new Intent("android.hardware.action.NEW_PICTURE",
                    newRestouse));
            mContext.sendBroadcast(new Intent(
                    "com.android.camera.NEW_PICTURE", newRestouse));
        }
    }

    /**
     * Starts combining jpeg to create MPO. Should be used in pair with
     * IMendCombineJpegToMpo().
     * 
     * @param filePath save path of new MPO file
     * @param dataNum number of jpeg images recorded to MPO
     * @return true: success, false: failure
     */
    public boolean IMstartCombineJpegToMpo(String filePath, int dataNum) {
        boolean result = false;
        // Checked before each start or add, so a cancel also stops a store partway through.
        if (!isStoringSweepPicturesCanceling()) {
            try {
                MpoWriter.startCombineJpegToMpo(filePath, dataNum);
                result = true;
            } catch (Exception e) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Ends combining jpeg to MPO. Should be used in pair with
     * IMstartCombineJpegToMpo().
     * 
     * @return true: success, false: failure
     */
    public boolean IMendCombineJpegToMpo() {
        // Not gated by cancel, so every start is closed with an end even after cancelling.
        boolean result = false;
        try {
            MpoWriter.endCombineJpegToMpo();
            result = true;
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Adds a jpeg combination by using jpeg file path. Indicate the order by
     * the sequence.
     * 
     * @param filePath of the jpeg file
     * @return true: success, false: failure
     */
    public boolean IMaddCombineJpegFile(String filePath) {
        boolean result = false;
        if (!isStoringSweepPicturesCanceling()) {
            try {
                MpoWriter.addCombineJpegFile(filePath);
                result = true;
            } catch (Exception e) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Adds a jpeg combination by using byte[] data.
     * 
     * @param jpgByte component to make MPO image
     * @param dataSize size of 'jpgByte'
     * @return true: success, false: failure
     */
    public boolean IMaddCombineJpegData(byte[] jpgByte, int dataSize) {
        boolean result = false;
        if (!isStoringSweepPicturesCanceling()) {
            try {
                MpoWriter.addCombineJpegData(jpgByte, dataSize);
                result = true;
            } catch (Exception e) {
                result = false;
            }
        }
        return result;
    }

    private String createLatestShot(byte[] yuv, int format, int width, int height, Rect rect, int q) {
        YuvImage yuvImage = new YuvImage(yuv, format, width, height, null);

        // create dummy temp file
        File file;
        String path = mPathBuilder.getThumbnailDirectory();
        try {
            File directory = new File(path);
            if (!directory.isDirectory()) {
                if (!directory.mkdirs()) {
                    return null;
                }
            }
            // A new temp file is created on each call and the absolute path is returned. Any
            // directory or write failure gives null.
            file = File.createTempFile("temp", ".JPG", new File(path));
        } catch (IOException e) {
            return null;
        }
        FileOutputStream os = null;

        ByteArrayOutputStream osTemp = new ByteArrayOutputStream();
        yuvImage.compressToJpeg(rect, q, osTemp);

        byte[] tempJfif = osTemp.toByteArray();
        byte[] normalizedJfifData = new byte[tempJfif.length + HEADER_MARGIN];
        int jfifLength;
        try {
            jfifLength = DqtDhtIntegrator.integrate(tempJfif, normalizedJfifData);
        } catch (IntegrationMakerException e) {
            normalizedJfifData = osTemp.toByteArray();
            jfifLength = normalizedJfifData.length;
        }

        try {
            os = new FileOutputStream(file);
            os.write(normalizedJfifData, 0, jfifLength);
            os.flush();
            path = file.getAbsolutePath();
        } catch (FileNotFoundException e) {
            path = null;
        } catch (IOException e) {
            path = null;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    // NOP
                }
            }
        }

        if (osTemp != null) {
            try {
                osTemp.close();
            } catch (IOException e) {
                // NOP
            }
        }

        return path;
    }

    /**
     * Get the latest 3D image ID of MPO image for a specific image mode.
     * 
     * @param modeType Type of the media (MA / 3D).
     * @return id of the latest shot media
     */
    public int getLatest3DImageId(String modeType) {
        int id = 0;
        if ((modeType.equals("MA"))
                || (modeType.equals("3D"))) {
            id = getLatestMpoUri(modeType);
        } else {
            CameraLogger.e(TAG, "wrong mode type = ", modeType);
        }

        return id;
    }

    /**
     * This class have information about a latest shot Uri of 2D panorama media.
     */
    public static class LatestShot2dInfo {

        /** id of MediaStore about last shot panorama. */
        public final int mId;
        /** orientation of last shot panorama. */
        public final int mOrientation;

        /**
         * constructor of LatestShot2dInfo.
         * 
         * @param id id
         * @param orientation orientation
         */
        public LatestShot2dInfo(int id, int orientation) {
            mId = id;
            mOrientation = orientation;
        }
    }

    /**
     * Get the latest 2D panorama.
     * 
     * @return information of the latest shot panorama or null if there is no
     *         latest panorama media.
     */
    public LatestShot2dInfo getLatest2DPanoramaMedia() {
        LatestShot2dInfo info = null;
        Cursor c;
        CrQueryParameter params = new CrQueryParameter();
        params.projection = new String[] {
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.ORIENTATION
        };
        params.sortOrder = MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC";
        // In LIKE, each "_" matches exactly one character, so this matches only names of that
        // fixed length under the destination's DCIM. The "_" in "DSC_" is a wildcard too.
        params.where = String.format(Locale.US,
                "%s like '%s/DCIM/___%s/%s____%s'",
                MediaStore.Images.Media.DATA,
                mPathBuilder.getDestinationToSave(),
                "ANDRO",
                "DSC_",
                EXT_JPEG);

        c = crQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, params);
        if (c != null) {
            try {
                if (c.moveToPosition(0)) {
                    final int indexaId = c.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                    int id = -1;
                    if (indexaId < 0) {
                        CameraLogger.e(TAG, "can not find the id column.");
                    } else {
                        id = c.getInt(indexaId);
                        final int orientationId = c
                                .getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
                        if (orientationId < 0) {
                            CameraLogger.e(TAG, "can not find the orientation column.");
                        } else {
                            int orientation = c.getInt(orientationId);
                            info = new LatestShot2dInfo(id, orientation);
                        }
                    }
                }
            } finally {
                c.close();
            }
        }
        return info;
    }

    /**
     * Optimize Bitmap.
     * 
     * @param src source of bitmap.
     * @return trimed bitmap.
     */
    public static Bitmap createOptmizedBmp(Bitmap src, int width, int height) {
        Bitmap sqre = null;

        if (src != null) {
            // Cuts a centred square with the shorter edge as its side, then scales it to width by
            // height. Example: 640x480 gives a 480x480 square starting at x = 80.
            if (src.getHeight() < src.getWidth()) {
                int x = (src.getWidth() - src.getHeight()) / 2;
                sqre = Bitmap.createBitmap(src, x, 0, src.getHeight(), src.getHeight());
            } else {
                int y = (src.getHeight() - src.getWidth()) / 2;
                sqre = Bitmap.createBitmap(src, 0, y, src.getWidth(), src.getWidth());
            }
            sqre = Bitmap.createScaledBitmap(sqre, width, height, false);
        }

        return sqre;
    }

    /**
     * This method decode image file.
     * 
     * @param path of file of source image.
     * @param option can be null.
     * @return bitmap or null when decode failed.
     */
    public static final Bitmap decodeImage(String path, BitmapFactory.Options option) {
        Bitmap bitmap = null;

        try {
            bitmap = BitmapFactory.decodeFile(path, option);
        } catch (Exception e) { // not just IOException!!
            CameraLogger.e(TAG, "Decode failed.", e);
        } catch (OutOfMemoryError e) {
            CameraLogger.e(TAG, "Out of memory.", e);
        }
        return bitmap;
    }

    private int getLatestMpoUri(String mpoType) {
        Cursor c;
        CrQueryParameter params = new CrQueryParameter();
        params.projection = new String[] {
                MediaStore.Images.ImageColumns._ID
        };
        params.where = "type='" + mpoType + "'";
        params.sortOrder = MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC";
        // Only the newest row is needed. The result is -1 when nothing matches, and
        // getLatest3DImageId returns 0 for a mode other than "MA" or "3D".
        params.limit = 1;

        c = crQuery(Panorama3dMediaStore.Mpo3dPictures.CONTENT_URI, params);
        if (c != null) {
            try {
                if (c.moveToPosition(0)) {
                    final int indexaId = c.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                    int id = -1;
                    if (indexaId >= 0) {
                        id = c.getInt(indexaId);
                    }
                    return id;
                }
            } finally {
                c.close();
            }
        }
        return -1;
    }

    /**
     * Writes the JFIF data after its APP0 segment.
     * 
     * @param os output stream.
     * @param jfifByte jfif byte array.
     * @param jfifByteLength valid length of jfifByte.
     * @return false if nothing could be written.
     */
    private boolean appendOnlyImageFromJfifData(OutputStream os, byte[] jfifByte, int jfifByteLength) {
        // Callers write SOI and the Exif segment first, so this skips the source SOI and APP0 and
        // appends only what follows. On a -1 offset nothing is written and false is returned.
        int byteCnt = skipApp0Marker(jfifByte);
        int length = 0;
        if (byteCnt < 0) {
            CameraLogger.e(TAG,
                    "invalid input byte array, return of skipApp0Marker() is" + byteCnt);
            return false;
        }

        // jfifByteLength can be shorter than jfifByte.length when the array comes from a work
        // buffer, so the valid length is used and not the array length.
        length = jfifByteLength - byteCnt;
        try {
            os.write(jfifByte, byteCnt, length);
            os.flush();
        } catch (IOException e) {
            CameraLogger.e(TAG, "Exception occurs in writting", e);
            return false;
        }
        return true;
    }

    /**
     * skip APP0 information of jfif byte.
     * 
     * @param inputByte byte array.
     * @return skipped byte pos.
     */
    private int skipApp0Marker(byte[] inputByte) {
        // Returns the offset just past the APP0 segment, or -1 when the data does not start with
        // SOI or no APP0 segment comes before a byte that is not 0xFF. The result is used to keep
        // only what follows APP0. Example: with APP0 at offset 2 and length 16, the result is 2 +
        // 2 + 16 = 20.
        int byteCnt = 0;

        // check SOI.
        if ((inputByte.length < 2)
                || (inputByte[0] != sSoiMarker[0]
                || inputByte[1] != sSoiMarker[1])) {
            return -1;
        }

        // read APP0.
        byteCnt = byteCnt + SIZE_OF_APP0_MARKER;
        // The loop needs three bytes after byteCnt because it reads the marker byte and the two
        // length bytes of the segment.
        while (byteCnt < (inputByte.length - 3)
                && (inputByte[byteCnt] == sApp0Marker[0])) {
            // size of this segment
            int siftSize = ((inputByte[byteCnt + 2]) << SIZE_OF_ONE_BYTE)
                    + (inputByte[byteCnt + 3] & 0xFF);
            if (inputByte[byteCnt + 1] != sApp0Marker[1]) {
                byteCnt = byteCnt + siftSize;
                continue;
            }
            // The segment length counts its own two length bytes but not the marker, so the two
            // marker bytes are added here.
            byteCnt = byteCnt + sApp0Marker.length + siftSize;
            return byteCnt;
        }
        return -1;
    }

    /**
     * Writes SOI followed by the generated Exif segment. Returns the bytes written including SOI,
     * or a value of 0 or less when nothing usable was written, and the caller then stops before
     * the image data.
     */
    private int addExifHeader(OutputStream os, TakenStatus takenStatus,
            byte[] exifThumbnailData) {

        ExifOption exifOption = new ExifOption();
        exifOption.mModel = Build.MODEL;
        exifOption.mOrientation = getExifRotation(takenStatus.mOrientation);
        exifOption.mDateTime = getExifDateTime(takenStatus.mDate);
        exifOption.mPixelXDimension = takenStatus.mPictureWidth;
        exifOption.mPixelYDimension = takenStatus.mPictureHeight;
        exifOption.mGPSOption = takenStatus.mLocation;
        // With no thumbnail, a one-byte array is passed so the generator and the buffer size
        // always have a thumbnail to account for.
        if (exifThumbnailData == null) {
            exifOption.mThumbnailData = new byte[1];
            exifOption.mThumbnailDataLength = 1;
        } else {
            exifOption.mThumbnailData = exifThumbnailData;
            exifOption.mThumbnailDataLength = exifOption.mThumbnailData.length;
        }

        // The buffer is allocated again on every call and sized from the generator's fixed length
        // plus the thumbnail. Each call replaces the previous mExifBuffer.
        mExifBuffer = new byte[(int) (ExifFactory.getLength() + exifOption.mThumbnailDataLength)];
        int size = ExifFactory.generate(mExifBuffer, exifOption);

        if (size > 0) {
            try {
                // The order is SOI, then Exif, and the image data comes later from
                // appendOnlyImageFromJfifData.
                os.write(sSoiMarker);
                os.write(mExifBuffer, 0, size);
                os.flush();
                size = size + sSoiMarker.length;
            } catch (IOException e) {
                CameraLogger.e(TAG, "Write failed.", e);
                size = -1;
            }
        }
        return size;
    }

    private String getExifDateTime(long dateTaken) {
        String dateTime;
        dateTime = DateFormat.format("yyyy:MM:dd kk:mm:ss", dateTaken).toString();
        return dateTime;
    }

    private short getExifRotation(int degrees) {
        short orientation = ExifInterface.ORIENTATION_UNDEFINED;
        // Only one full turn is added to negative values, so -90 becomes 270. Any other value,
        // such as 360 or 45, falls back to NORMAL.
        degrees = (degrees < 0)
                ? degrees + 360 : degrees;
        switch (degrees) {
            case 0:
                orientation = ExifInterface.ORIENTATION_NORMAL;
                break;
            case 90:
                orientation = ExifInterface.ORIENTATION_ROTATE_90;
                break;
            case 180:
                orientation = ExifInterface.ORIENTATION_ROTATE_180;
                break;
            case 270:
                orientation = ExifInterface.ORIENTATION_ROTATE_270;
                break;
            default:
                orientation = ExifInterface.ORIENTATION_NORMAL;
                break;
        }
        return orientation;
    }

    /**
     * Delivers store results and progress on the thread that called assignResource().
     */
    private class StoreDataHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            MeasurePerformance2.measureTime(
                    CameraConfig.PerformanceIds.NOTIFY_STORE_COMPLETE, false);
            switch (msg.what) {
                case MSG_STORE_COMPLETE:
                    MeasurePerformance2.measureTime(
                            CameraConfig.PerformanceIds.MSG_ON_STORE_CALLBACK_START, true);
                    // The array layout must match notifyStoreComplete: result, path, Uri, status.
                    Object[] result = (Object[]) msg.obj;
                    int res = (Integer) result[0];
                    String fileName = (String) result[1];
                    Uri uri = (Uri) result[2];
                    TakenStatus status = (TakenStatus) result[3];

                    for (StoreDataCallback cb : mStoreDataCallbackList) {
                        cb.onStoreComplete(status, res, fileName, uri);
                    }
                    MeasurePerformance2.measureTime(
                            CameraConfig.PerformanceIds.MSG_ON_STORE_CALLBACK_END, true);
                    break;
                case MSG_STORE_PROGRESS:
                    for (StoreDataCallback cb : mStoreDataCallbackList) {
                        cb.onStoreProgress(msg.arg1, msg.arg2);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets the boolean value to request storing action is finishes or not.
     *
     * @param request true if all buffers is requested to release after storing
     *            action is done, false otherwise.
     */
    public void setBufferReleaseRequest(boolean request) {
        // Reaches only the task that is current at this moment. With no task nothing happens.
        StoreSweepPictureTask task = (StoreSweepPictureTask) mStoreSweepPictureTask;
        if (task != null) {
            task.requestRelease(request);
        }
    }

    private int mSizeOfSavingDataStack;
    private int mCountOfSavingDataStack;
    private byte[] mExifBuffer;

    private static class PhotoSavingRequest {
        public byte[] mImage;
        public TakenStatus mStatus;
    }

    private static class Contents3dUris {

        public final Uri mMpoUri;
        public final Uri mJpgUri;

        Contents3dUris(Uri mpoUri, Uri jpgUri) {
            mMpoUri = mpoUri;
            mJpgUri = jpgUri;
        }
    }

    private static class GetStatFsTask extends AsyncTask<Void, Void, StatFs> {
        @Override
        protected StatFs doInBackground(Void... params) {
            StatFs statFs = null;
            try {
                // A static class with no outer reference, so it reads the destination from the
                // path builder singleton.
                statFs = new StatFs(DcfPathBuilder.getInstance().getDestinationToSave());
            } catch (IllegalArgumentException e) {
                CameraLogger.e(TAG, "Create StatFs failed.", e);
            }
            return statFs;
        }
    }

    /**
     * Listener of storage and GPS availability.
     */
    public interface GpsAcquiredAndStorageAvailableListener {

        /**
         * Direct Notify to have Manual Capture capable.
         */
        void onAvailable();

        /**
         * Direct Notify to not have Manual Capture capable.
         */
        void onUnavailable();

        /**
         * Update the strorage or GpsStatus.
         *
         * @param statuss Storage Status and GpsStatus
         */
        void updateStorageOrGpsStatus(int statuss);
    }
}
