package com.sonyericsson.android.camera3d.viewer.service;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.sonyericsson.android.camera3d.util.CameraLogger;
import com.sonyericsson.android.camera3d.util.PagingCursor;
import com.sonyericsson.android.camera3d.viewer.Constants;
import com.sonyericsson.android.camera3d.viewer.model.MpoInfo;
import com.sonyericsson.android.camera3d.viewer.model.MpoInfoRetriever;
import com.sonyericsson.android.media.panorama3d.provider.Panorama3dMediaStore;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * This is a gateway class for the Mpo3dPictureProvider. <br><br>
 */
public class ProviderAccessGateway {

    /**
     * The context is held weakly so this gateway never keeps it alive. Every public method checks
     * it and returns null, 0, false or -1 once it has been collected.
     */
    private static final String TAG = "ProviderAccessGateway";
    /**
     * The paging size for query.
     * @value 100
     */
    private static final int QUERY_PAGINGSIZE = 100;
    /**
     * Reference to the context.
     */
    private final WeakReference<Context> mContextReference;

    /**
     * Columns read for every 3D picture row. "type" is a provider column that is also used in the
     * selections below. This shared array is cloned before it is handed to a PagingCursor.
     */
    private static final String[] MPO_QUERY_PROTECTION = new String[] {
        MediaStore.Images.Media._ID,
        MediaStore.Images.Media.DATA,
        MediaStore.Images.Media.DATE_TAKEN,
        MediaStore.Images.Media.ORIENTATION,
        MediaStore.Images.Media.MIME_TYPE,
        "type",
        MediaStore.Images.ImageColumns.MINI_THUMB_MAGIC,
    };

    /**
     * Constructor.
     * @param context to keep reference.
     */
    public ProviderAccessGateway(Context context) {
        mContextReference = new WeakReference<Context>(context);
    }

    /**
     * A wrapper for ContentResolver.query.
     *
     * @param uri the chosen URI to be use.
     * @param projection the list of columns to show.
     *
     * @return Cursor  Returns the cursor.
     */
    public Cursor query(Uri uri, String[] projection) {
        // Returns null when the context is gone or the query throws; the exception is swallowed.
        Cursor cursor = null;
        try {
            Context context = mContextReference.get();
            if (context != null) {
                final ContentResolver resolver = context.getContentResolver();
                cursor = resolver.query(uri, projection, null, null, null);
            }
        } catch (Exception e) {
            //Do nothing.
        }
        return cursor;
    }

    /**
     * Query Media Content Provider and return Cursor instance.
     * @param uri The URI of MediaStore
     * @param projection The projection of query.
     * @param selection The selection of query
     * @param sortOrder The sortOrder of query
     * @param limitCount The limited count of query
     * @param limitOffset The limited offset of query
     * @return Cursor instance.
     */
     public Cursor query(Uri uri, String[] projection,
             String selection, String sortOrder, int limitCount, int limitOffset) {
        // The query runs on its own thread so the caller blocks for at most 3 seconds. Returns
        // null when the context is gone, when the query throws, or when it has not finished in
        // time.
        try {
            Context context = mContextReference.get();
            if (context != null) {
                final ContentResolver resolver 
                    = context.getContentResolver();

                // The sort order is only passed on together with a limit.
                String sort = null;
                // The limit clause rides on the sort string, e.g. "datetaken DESC limit 100 offset
                // 200". With no sort order, or a limitCount of 0 or less, neither sorting nor a
                // limit is applied.
                if (sortOrder != null && limitCount > 0) {
                    sort = String.format(Locale.US, "%s limit %d offset %d",
                             sortOrder, limitCount, limitOffset);
                }
                    StringBuffer projectionbuff = new StringBuffer();
                    for (String item : projection) {
                        projectionbuff.append(item + ",");
                    }
                QueryTask queryTask =
                    new QueryTask(resolver, uri, projection, selection, sort);
                Thread queryThread = new Thread(queryTask);
                queryThread.setPriority(Thread.MAX_PRIORITY);
                queryThread.start();
                try {
                    // Once the worker has finished, join makes the cursor it wrote visible to this
                    // thread. After a timeout the task may still hold null.
                    queryThread.join(3000L);
                } catch (InterruptedException e) {
                    CameraLogger.e(TAG,
                            "reloadReviewImage thread: Interrupted.");
                }
                return queryTask.getCursor();
            }
        } catch (Exception e) {
            //Do nothing.
        }
        return null;
    }
    /**
     * Get The count(items) in the MPO3d Media Provider. <br>
     *
     * @return int  The count(items) in the MPO3d Media Provider.
     */
    public int getCount(Constants.Camera3DMpoType type){
        // Counts rows whose type equals the enum's toString(), e.g. "type='X'". Returns 0 if the
        // cursor cannot be built.
        Cursor cursor = null;
        try {
            final String selection =
                    String.format(Locale.US, "%s='%s'",
                            "type", type.toString());
            cursor = new PagingCursor(this, Panorama3dMediaStore.Mpo3dPictures.CONTENT_URI,
                    new String[0], selection, null, 0);
        } catch (Exception e) {
            //Do nothing.
        }
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * <p>Select 3d content in Mpo3dPictureProvider by _ID.</p>
     *
     * @param mediaId The target ID of 3D Photo in DB
     * @return Target 3d content for Viewer.
     */
    public MpoInfoRetriever select(long mediaId) {
        // Looks up one row by id, e.g. "_id=42", with no sort and no limit. The retriever may be
        // empty. Null means only that the query failed or timed out.
        final String select = String.format(Locale.US, "%s=%d",
                MediaStore.Images.Media._ID, mediaId);
        Cursor cursor = this.query(Panorama3dMediaStore.Mpo3dPictures.CONTENT_URI,
                MPO_QUERY_PROTECTION, select, null, 0, 0);
        if (cursor != null) {
            return MpoInfoRetriever.create(cursor);
        } else {
            return null;
        }
    }
    /**
     * <p>Selects 3d content in Mpo3dPictureProvider by Type.</p>
     * <p><B>NOTE: </B> This implementation use the PagingCursor class.
     *
     * @param type The target type of Media
     * @return Target 3d content for Viewer.
     */
    public MpoInfoRetriever select(Constants.Camera3DMpoType type) {
        Cursor cursor = null;
        try {
            final String selection = String.format(Locale.US, "%s='%s'",
                    "type", type.toString());
            final String sortOrder = String.format(Locale.US, "%s DESC",
                    MediaStore.Images.Media.DATE_TAKEN);
            // Newest first, fetched in pages of QUERY_PAGINGSIZE rows.
            cursor = new PagingCursor(this, Panorama3dMediaStore.Mpo3dPictures.CONTENT_URI,
                    MPO_QUERY_PROTECTION.clone(), selection, sortOrder, QUERY_PAGINGSIZE);
        } catch (Exception e) {
            //Do nothing.
        }
        if (cursor != null) {
            return MpoInfoRetriever.create(cursor);
        } else {
            return null;
        }
    }

    /**
     * <p>Selects 3d content in Mpo3dPictureProvider by Type.</p>
     * <p><B>NOTE: </B> This implementation use the PagingCursor class.
     *
     * @param type The target type of Media
     * @param currentUri the current URI to be displayed.
     * @param count the photo stacking count.
     * @return Target 3d content for Viewer.
     *
     * @retval null if fails to create a retriever.
     */
    public MpoInfoRetriever selectWithCurrentContent(Constants.Camera3DMpoType type,
            Uri currentUri, int count) {
        // Only IllegalArgumentException is caught here, so other exceptions from building the
        // cursor reach the caller.
        Cursor cursor = null;
        try {
            final String selection =
                    String.format(Locale.US, "%s='%s'",
                            "type", type.toString());
            final String sortOrder =
                    String.format(Locale.US, "%s DESC",
                            MediaStore.Images.Media.DATE_TAKEN);
            cursor = new PagingCursor(this, Panorama3dMediaStore.Mpo3dPictures.CONTENT_URI,
                                MPO_QUERY_PROTECTION.clone(), selection,
                                sortOrder, QUERY_PAGINGSIZE);
        } catch (IllegalArgumentException e) {
            //does nothing.
        }
        MpoInfoRetriever ret = null;
        if (cursor != null) {
            // currentUri must be non-null and carry a scheme.
            String scheme = currentUri.getScheme();
            // For a file URI, the current entry is located in the list by its path.
            if (scheme.equals("file")) {
                final String fileDat = currentUri.getPath();
                ret = MpoInfoRetriever.createWithCurrentFile(cursor, new File(fileDat));
            } else if (scheme.equals("content")) {
                // For a content URI, the trailing id is looked up and its row is used to position
                // the list with count. If no row is found, the plain list is returned.
                try {
                    long contentId;
                    contentId = ContentUris.parseId(currentUri);
                    MpoInfoRetriever retriever = select(contentId);
                    MpoInfo currentContent = null;
                    if (retriever != null) {
                        currentContent = retriever.get(0);
                    }
                    if (currentContent != null) {
                        ret = MpoInfoRetriever.createWithCurrentMpoInfo(
                                                cursor, currentContent, count);
                    } else {
                        ret = MpoInfoRetriever.create(cursor);
                    }
                } catch (UnsupportedOperationException e) {
                    CameraLogger.e(TAG, "filed to find the content specified by id. :" + e.getMessage());
                    ret = MpoInfoRetriever.create(cursor);
                } catch (NumberFormatException e) {
                    CameraLogger.e(TAG, "filed to find the content specified by id. :" + e.getMessage());
                    ret = MpoInfoRetriever.create(cursor);
                }
            } else {
                // Any other scheme gives the unpositioned list.
                ret = MpoInfoRetriever.create(cursor);
            }
        } else {
            CameraLogger.e(TAG, "filed the query to find the contents.");
            //null is what to be returned.
            ret = null;
        }
        return ret;
    }

    /**
     * Get file path of Mini thumbnail from Mpo3dPictureThumb.<br>
     *
     * @param photoId  the ID of image as key.
     *
     * @return String  Returns the file path of thumbnail or null.
     */
    public String getMiniThumbnailData(int photoId) {
        // Returns the DATA path of the first matching thumbnail row, or null when there is none. A
        // created cursor is always closed.
        Cursor cursor = null;
        try {
            String selection = String.format(Locale.US, "%s=%d",
                    MediaStore.Images.Thumbnails.IMAGE_ID, photoId);
            cursor = new PagingCursor(this, Panorama3dMediaStore.Mpo3dPictureThumb.CONTENT_URI,
                    new String[] {MediaStore.Images.Thumbnails.DATA},
                    selection, null, 0);
        } catch (Exception e) {
            //Do nothing.
        }
        if (cursor != null) {
            try {
                if (cursor.moveToPosition(0)) {
					return cursor.getString(0);
				}
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * Get the pair 3DTV Media.
     *
     * @param mInfo The source media for the relative 3D content
     *
     * @return the media taken at the same time. Returns null if the query fails.
     */
    public MpoInfoRetriever getRelativeMedia(MpoInfo mInfo){
        // Pairs are matched on an identical DATE_TAKEN value, e.g. "datetaken=1300000000000". The
        // source entry itself can be among the results.
        final String selection = String.format(Locale.US, "%s=%d",
                MediaStore.Images.Media.DATE_TAKEN, mInfo.mDataTaken);
        Cursor cursor = this.query(Panorama3dMediaStore.Mpo3dPictures.CONTENT_URI,
                MPO_QUERY_PROTECTION, selection, null, 0, 0);
        if (cursor != null) {
            return MpoInfoRetriever.create(cursor);
        } else {
            return null;
        }
    }

    /**
     * Deletes the 3d content in Mpo3dPictureProvider. <br>
     *
     * @param contentUri the URI of the 3d content.
     * @return boolean  Returns true if the attempt to delete was successful.
     */
    public boolean delete(Uri contentUri) {
        // The selection repeats the id taken from the URI. The result is true only when exactly
        // one row was removed. An id that cannot be parsed throws to the caller.
        boolean deleted = false;
        final Context context = mContextReference.get();
        if (context != null) {
            final ContentResolver resolver = context.getContentResolver();
            if (resolver != null && contentUri != null) {
                final String id = Long.valueOf(
                        ContentUris.parseId(contentUri)).toString();
                final String selection = "_id=" + id;
                final int number = resolver.delete(contentUri, selection, null);
                if (number == 1) {
                    deleted = true;
                }
            }
        }
        return deleted;
    }

    /**
     * Get a microthumbnail.
     *
     * @param imageId The image id. If the image id is unknown its value is -1
     * @return Bitmap microthumbnail bitmap instance.
     */
    public Bitmap getMicroThumbnail(int imageId) {
        // Returns null when the context is gone or the thumbnail lookup throws.
        Bitmap microthumb = null;
        final Context context = mContextReference.get();
        if (context != null) {
            final ContentResolver resolver = context.getContentResolver();
            final BitmapFactory.Options options =
                    new BitmapFactory.Options();
            options.inPreferredConfig = Constants.BITMAP_PIXELFORMAT;
            try {
                microthumb = Panorama3dMediaStore.Mpo3dPictureThumb.getThumbnail(
                        resolver, imageId,
                        MediaStore.Images.Thumbnails.MICRO_KIND,
                        options);
            } catch (IllegalStateException e) {
                CameraLogger.e(TAG, "Can't create Mini thumbnail." + e);
            } catch (Exception e) {
                CameraLogger.e(TAG, "Exception occurs when getMicroThumbnail().", e);
            }
        }
        return microthumb;
    }

    /**
     * Get a miniThumbnail.
     *
     * @param imageId The image id. If the image id is unknown its value is -1
     * @return Bitmap minithumbnail bitmap instance.
     */
    public Bitmap getMiniThumbnail(int imageId) {
        // Unlike the micro variant, only IllegalStateException is caught here.
        Bitmap minithumb = null;
        final Context context = mContextReference.get();
        if (context != null) {
            final ContentResolver resolver = context.getContentResolver();
            final BitmapFactory.Options options =
                    new BitmapFactory.Options();
            options.inPreferredConfig = Constants.BITMAP_PIXELFORMAT;
            try {
                minithumb = Panorama3dMediaStore.Mpo3dPictureThumb.getThumbnail(
                        resolver, imageId,
                        MediaStore.Images.Thumbnails.MINI_KIND,
                        options);
            } catch (IllegalStateException e) {
            	CameraLogger.e(TAG, "Can't create Mini thumbnail." + e.getMessage());
            }
        }
        return minithumb;
    }

    /**
     * Deletes the MediaStore image entries stored at the given path.<br>
     *
     * @param filePath the path of stored JPG file.
     * @return ret the number of deleted entries, or -1 if nothing was attempted.
     */
    public int delJPGFileid(String filePath) {
        // -1 means no delete was attempted; 0 means nothing matched the path. A null path is
        // matched as the text "null".
        int ret = -1;
        Context context = mContextReference.get();
        if (context != null){
            ContentResolver resolver = context.getContentResolver();
            if (resolver != null) {
                String selection = "_data=?";
                ret = resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection,
                        new String[] {String.valueOf(filePath)});
            }
        }
        return ret;
    }

    /**
     * Start MediaScanner.
     */
    public void startScan(){
        // The broadcast only requests a scan. Completion arrives as SCAN_FINISHED, which
        // StorageEventReceiver forwards to its listener.
        Context context = mContextReference.get();
        if (context != null ){
            Intent intent = new Intent("com.sonyericsson.android.media.panorama3d.provider.SCAN_MEDIA");
            try {
                context.sendBroadcast(intent);
				CameraLogger.e(TAG,"start media scanning...success");
            } catch (ActivityNotFoundException  e) {
            	CameraLogger.e(TAG,"start media scanning...failed",e);
            }
        }
    }

    /**
     * Holds the single result of one query. mProtection is the projection.
     */
    private static class QueryTask implements Runnable {
        private final ContentResolver mContentResolver;
        private final Uri mUri;
        private final String[] mProtection;
        private final String mSelection;
        private final String mSortOrder;

        private Cursor mCursor;
        private boolean mAbandoned;

        public QueryTask(ContentResolver contentResolver, Uri uri,
                String[] protection, String selection, String sortOrder) {
            mContentResolver = contentResolver;
            mUri = uri;
            mProtection = protection;
            mSelection = selection;
            mSortOrder = sortOrder;
        }

        @Override
        public void run() {
            // If the query throws, mCursor stays null.
            Cursor cursor = null;
            try {
                cursor = mContentResolver.query(mUri, mProtection, mSelection, null,
                        mSortOrder);
            } catch (RuntimeException e) {
                CameraLogger.e(TAG, "query failed.", e);
            }
            synchronized (this) {
                if (mAbandoned) {
                    if (cursor != null) {
                        cursor.close();
                    }
                } else {
                    mCursor = cursor;
                }
            }
        }

        public synchronized Cursor getCursor() {
            if (mCursor == null) {
                mAbandoned = true;
            }
            return mCursor;
        }
    }
}
