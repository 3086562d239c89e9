/*
 * Shows the latest capture as a small thumbnail button on the camera layout and opens it in a
 * viewer when tapped. loadThumbnail runs a worker thread that finds the newest image for the
 * current capturing mode, waits up to five seconds for it, scales the result to a square and
 * stores it with its Uri. startInsertAnimation takes a ready bitmap instead, hides the views and
 * posts a message that plays a scale-and-fade animation, whose end calls showThumbnail. The Uri
 * kept as the frame's tag is shared state: it decides both visibility and the click target.
 * mCapturingMode must be set before loading, resuming or clicking, since it is dereferenced
 * directly.
 */
package com.sonyericsson.android.camera3d.recentshot;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MiniThumbFile;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sonyericsson.android.camera3d.CameraActivity;
import com.sonyericsson.android.camera3d.CameraConfigManager;
import com.sonyericsson.android.camera3d.ImageManager;
import com.sonyericsson.android.camera3d.R;
import com.sonyericsson.android.camera3d.util.ApplicationLauncher;
import com.sonyericsson.android.camera3d.util.CameraLogger;
import com.sonyericsson.android.camera3d.util.ImageLoader;
import com.sonyericsson.android.camera3d.viewer.Constants;
import com.sonyericsson.android.media.panorama3d.provider.Panorama3dMediaStore;
import com.sonyericsson.android.media.panorama3d.provider.Panorama3dMiniThumbFile;

/**
 * The class displays recently shot images as a thumbnail.
 */
public class RecentShotController implements CameraConfigManager.SettingsListener {

    /**
     * Decode options filled in by the constructor: full size, no dithering, RGB_565 pixels.
     */
    BitmapFactory.Options mOptions;

    /** The log tag for this class. */
    public static final String TAG = "RecentShotController";

    private RelativeLayout mBaseView;
    private Context mContext;

    private RelativeLayout mThumbnailFrame;
    private Button mThumbnailButton;
    private ImageView mThumbnail;
    /**
     * Pixel size from resources; serves as the animation's width and height and as the square
     * target size when scaling loaded bitmaps.
     */
    private int mThumbnailSize;

    private AnimationHandler mHandler;
    private InsertAnimation mInsertAnimation;
    private AnimationListener mAnimationListener;
    /**
     * Mode string compared against "MULTI_ANGLE", "PANORAMA_3D" and "PANORAMA_2D"; it stays null
     * until setCapturingMode or a capturing-mode settings change assigns it.
     */
    private String mCapturingMode;

    /**
     * Constructor for RecentShotController class.
     * @param view the layout which RecentShotController disposes thumbnail.
     */
    public RecentShotController(RelativeLayout view) {
        mBaseView = view;
        mContext = view.getContext();
        mThumbnailFrame = (RelativeLayout) mBaseView.findViewById(
                R.id.thumbnail_relative_layout);
        mThumbnailButton = (Button) mBaseView.findViewById(R.id.recent_shot_frame_button);
        mThumbnailButton.setOnClickListener(new ThumbnailListener());
        mThumbnail = (ImageView) mBaseView.findViewById(R.id.thumbnail_image);
        mThumbnailSize = mContext.getResources().getDimensionPixelSize(
                R.dimen.recent_shot_thumbnail_image_size);
        // The handler binds to the constructing thread's looper, so queued animation starts and
        // cancels run on that thread.
        mHandler = new AnimationHandler();

        mInsertAnimation = new InsertAnimation(mThumbnailSize, mThumbnailSize);
        // Reveals the thumbnail only once the insert animation has finished, so the views stay
        // hidden while it plays.
        mAnimationListener = new AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
                /* do nothing */
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
                /* do nothing */
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                showThumbnail();
            }
        };

        mOptions = new BitmapFactory.Options();
        mOptions.inJustDecodeBounds = false;
        mOptions.inDither = false;
        mOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        mOptions.inSampleSize = 1;
    }

    /**
     * Call this function if this class is no longer used.
     */
    public void release() {
        mThumbnail = null;

        if (mThumbnailButton != null) {
            mThumbnailButton.setOnClickListener(null);
            mThumbnailButton = null;
        }

        mBaseView = null;

        // Releasing the animation first cancels it on its target view before the references are
        // dropped.
        if (mInsertAnimation != null) {
            mInsertAnimation.release();
            mInsertAnimation = null;
        }

        // Pending START_INSERT or CANCEL_INSERT messages are removed so none runs after the fields
        // below are cleared.
        if (mHandler != null) {
            mHandler.removeMessages();
            mHandler = null;
        }

        mAnimationListener = null;
        mContext = null;
    }

    public void setOrientation(int orientation) {
        /* DO NOTHING */
    }

    /**
     * Starts animation to set insertion animation to a thumbnail view.
     * @param uri the uri of a file which is used to get intent with touch event.
     * @param thumbnailBitmap the bitmap of the thumbnail
     */
    public void startInsertAnimation(Uri uri, Bitmap thumbnailBitmap) {

        // The Uri must be tagged before the animation ends, because showThumbnail reads it then; a
        // null or Uri.EMPTY uri leaves the views hidden after the animation.
        setThumbnail(uri, thumbnailBitmap);

        // Clears the thumbnail view temporarily.
        mThumbnailFrame.setVisibility(View.VISIBLE);
        // The button and image are hidden while the frame stays visible, so the animation can fade
        // the image in from nothing.
        mThumbnailButton.setVisibility(View.INVISIBLE);
        mThumbnail.setVisibility(View.INVISIBLE);
        // Posted rather than called directly, so the animation starts on the handler's thread once
        // the current work there is done.
        mHandler.sendEmptyMessage(AnimationHandler.START_INSERT);
    }

    /**
     * Cancels playing insertion animation.
     */
    public void cancelInsertAnimation() {
        mHandler.sendEmptyMessage(AnimationHandler.CANCEL_INSERT);
    }

    /**
     * Always returns request id 0.
     */
    public int add() {
        // No request tracking is done; addComplete ignores whatever id it is given.
        int requestId = 0;

        return requestId;
    }

    private void startInsertAnimationImpl() {
        mInsertAnimation.startAnimation(mThumbnail, mAnimationListener);
    }

    private void cancelInsertAnimationImpl() {
        mInsertAnimation.cancelAnimation();
    }

    public void addComplete(int requestId, int mediaId, int orientation, int type, Uri uri, String mime,
            boolean success) {
        // Do Nothing
    }

    /**
     * Sets a background bitmap to this view
     * @param filePath image file path
     */
    public void setBackgroundImage(String filePath) {
        // The file path is ignored; the only effect is hiding the thumbnail frame.
        hideThumbnail();
    }

    /**
     * Clears the background bitmap of the view
     */
    public void clearBackgroundImage() {
        // Do Nothing
    }

    /**
     * Shows thumbnail frame.
     */
    public void showThumbnail() {
        Uri uri = (Uri) mThumbnailFrame.getTag();
        // Example: a frame tagged with a content Uri gets VISIBLE for all three views, while a
        // null tag or Uri.EMPTY hides all three.
        int visibility = (uri != null && uri != Uri.EMPTY) ? View.VISIBLE : View.INVISIBLE;
        mThumbnail.setVisibility(visibility);
        mThumbnailButton.setVisibility(visibility);
        mThumbnailFrame.setVisibility(visibility);

        clearBackgroundImage();
    }

    /**
     * Hides thumbnail frame.
     */
    public void hideThumbnail() {
        mThumbnail.setVisibility(View.INVISIBLE);
        mThumbnailButton.setVisibility(View.INVISIBLE);
        mThumbnailFrame.setVisibility(View.INVISIBLE);
    }

    /**
     * Loads thumbnail image
     */
    public void loadThumbnail(String mode) {
        ImageManager imageManager = ((CameraActivity) mContext).getImageManager();
        // While a save is in progress the method returns early, leaving the current thumbnail and
        // its Uri untouched.
        if (imageManager.isStoring()) {
            // Skip loading while image saving is in progress.
            return;
        }

        // Attempt to find last media file.
        ContentResolver resolver = mContext.getContentResolver();
        Uri uri = null;
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();

        // 3D modes decode in the viewer's pixel format; every other mode decodes at full size as
        // RGB_565 without dithering.
        if (mCapturingMode.equals("MULTI_ANGLE")
                || mCapturingMode.equals("PANORAMA_3D")) {
            options.inPreferredConfig = Constants.BITMAP_PIXELFORMAT;
        } else {
            //Setting recent shot Thumbnail
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inSampleSize = 1;
        }

        final LoadThumbnailRunnable loadThumbnailRunnable = new LoadThumbnailRunnable(resolver, options);
        final Thread imageLoaderThread = new Thread(loadThumbnailRunnable);
        imageLoaderThread.setPriority(Thread.MAX_PRIORITY);
        imageLoaderThread.start();

        // The join waits at most 5000 ms; if the thread is still running, bitmap and uri stay null
        // and the thumbnail is cleared, while the thread's later results are discarded. An
        // interrupt has the same effect.
        try {
            // Wait for the loader thread to finish
            imageLoaderThread.join(5000L);

            // Results are read only from a finished thread; join gives the worker's writes
            // visibility here.
            if (!imageLoaderThread.isAlive()) {
                bitmap = loadThumbnailRunnable.getBitmap();
                uri = loadThumbnailRunnable.getUri();
            }
        } catch (InterruptedException e) {
            // do nothing
        }

        Bitmap optimizedBitmap = null;
        // When no bitmap came back, the mini thumbnail file matching the mode is reset.
        if (bitmap == null) {
            // Since we got nothing, reset the mini thumb file here.
            if (mCapturingMode.equals("MULTI_ANGLE")
                || mCapturingMode.equals("PANORAMA_3D")) {
                Panorama3dMiniThumbFile.reset();
            } else {
                MiniThumbFile.reset();
            }
        } else {
            // Create thumbnail bitmap.
            optimizedBitmap = ImageManager.createOptmizedBmp(bitmap,
                    mThumbnailSize, mThumbnailSize);
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }

        // Both values come from the same finished run, or are null after a timeout, so the tag and
        // image stay in step.
        setThumbnail(uri, optimizedBitmap);
        showThumbnail();
        // The 3D mini thumbnail file is reset after every load that gets this far, whatever the
        // mode.
        Panorama3dMiniThumbFile.reset();
    }

    private void setThumbnail(Uri uri, Bitmap bitmap) {
        mThumbnail.setImageBitmap(bitmap);
        mThumbnailFrame.setTag(uri);
    }

    /**
     * Moves animation starts and cancels onto the handler's looper thread through two message
     * codes.
     */
    private class AnimationHandler extends Handler {
        public static final int START_INSERT = 1;
        public static final int CANCEL_INSERT = 2;

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
            case START_INSERT:
                startInsertAnimationImpl();
                break;

            case CANCEL_INSERT:
                cancelInsertAnimationImpl();
                break;

            default:
                break;
            }
        }

        /**
         * Clears both message kinds at once, so neither a queued start nor a queued cancel
         * survives release.
         */
        public void removeMessages() {
            removeMessages(START_INSERT);
            removeMessages(CANCEL_INSERT);
        }
    }

    /**
     * Controls animation to set insertion animation to a thumbnail view.
     */
    private class InsertAnimation {
        /**
         * The set runs for 300 ms, growing from 70% to full size while fading from transparent to
         * opaque.
         */
        private static final float FADE_START = 0.0f;
        private static final float FADE_END = 1.0f;
        private static final int DURATION = 300;
        private static final float SCALE_START = 0.7f;
        private static final float SCALE_END = 1.0f;

        private AnimationSet mAnimationSet;
        private View mTargetView;
        private AnimationListener mListener;

        public InsertAnimation(int width, int height) {
            mAnimationSet = new AnimationSet(true);
            // The pivot is the view's centre; for a 100-pixel thumbnail it is (50, 50), so the
            // image grows outward evenly.
            Animation scaleAnime = new ScaleAnimation(SCALE_START, SCALE_END,
                    SCALE_START, SCALE_END, width / 2.0f, height / 2.0f);
            mAnimationSet.addAnimation(scaleAnime);
            Animation fadeAnime = new AlphaAnimation(FADE_START, FADE_END);
            mAnimationSet.addAnimation(fadeAnime);
            mAnimationSet.setInterpolator(new DecelerateInterpolator());
            mAnimationSet.setDuration(DURATION);
            // Forwards the set's callbacks to the listener last passed to startAnimation; the null
            // checks make callbacks before any start, or after release, do nothing.
            mAnimationSet.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (mListener != null) {
                        mListener.onAnimationStart(animation);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    if (mListener != null) {
                        mListener.onAnimationRepeat(animation);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (mListener != null) {
                        mListener.onAnimationEnd(animation);
                    }
                }
            });
        }

        /**
         * Starts animation
         * @param targetView view to receive animation
         * @param listener AnimationListener
         */
        public void startAnimation(View targetView, AnimationListener listener) {
            // The target is remembered so cancelAnimation knows which view to detach the set from.
            mTargetView = targetView;
            mListener = listener;
            mTargetView.startAnimation(mAnimationSet);
        }

        /**
         * Cancels animation
         */
        public void cancelAnimation() {
            // Cancelling before any start finds no target and does nothing.
            if (mTargetView != null) {
                mTargetView.setAnimation(null);
            }
        }

        /**
         * Releases any objects held.
         */
        public void release() {
            cancelAnimation();
            mAnimationSet = null;
            mTargetView = null;
            mListener = null;
        }
    }

    /**
     * Opens the tagged Uri when the button is tapped; a null or non-Uri tag is ignored.
     * PANORAMA_2D opens the gallery, and every other mode opens the 3D player.
     */
    private class ThumbnailListener implements Button.OnClickListener {

        @Override
        public void onClick(View v) {
            Object tag = mThumbnailFrame.getTag();
            if (tag instanceof Uri) {
                Uri uri = (Uri) tag;
                if (mCapturingMode.equals("PANORAMA_2D")) {
                    ApplicationLauncher.launchGallery((CameraActivity) mContext, uri);
                } else {
                    ApplicationLauncher.launch3dPlayer((CameraActivity) mContext, uri);
                }
            }
        }
    }

    public void onPause() {
    }

    /**
     * The thumbnail is reloaded for the current mode before the base layout is made visible again.
     */
    public void onResume() {
        loadThumbnail(mCapturingMode);
        mBaseView.setVisibility(View.VISIBLE);
    }

    /**
     * Finds the newest media item for the current mode on a worker thread. The bitmap and Uri it
     * writes are read by loadThumbnail only after the thread has ended.
     */
    private class LoadThumbnailRunnable implements Runnable {
        private final ContentResolver mResolver;
        private final BitmapFactory.Options mOption;
        private Bitmap mBitmap;
        private Uri mUri;

        public LoadThumbnailRunnable(ContentResolver resolver, BitmapFactory.Options option) {
            mResolver = resolver;
            mOption = option;
        }

        public Bitmap getBitmap() {
            return mBitmap;
        }

        public Uri getUri() {
            return mUri;
        }

        @Override
        public void run() {
            ImageManager imageManager = ((CameraActivity) mContext)
                    .getImageManager();

            try {
                // The two 3D modes differ only in the tag passed to getLatest3DImageId ("MA" or
                // "3D"); both build the Uri on Mpo3dPictures and fetch a MINI_KIND thumbnail.
                if (mCapturingMode.equals("MULTI_ANGLE")) {
                    int thumbnailID = imageManager.getLatest3DImageId("MA");

                    CameraLogger.d(TAG, "recentshot thumbnail id = " + thumbnailID);

                    // Ids of zero or less are taken as "nothing found", leaving both results null.
                    if (thumbnailID > 0) {
                        mUri = ContentUris.withAppendedId(
                                Panorama3dMediaStore.Mpo3dPictures.CONTENT_URI,
                                thumbnailID);
                        mBitmap = Panorama3dMediaStore.Mpo3dPictureThumb.getThumbnail(
                                mResolver, thumbnailID,
                                MediaStore.Images.Thumbnails.MINI_KIND, mOption);
                    }
                } else if (mCapturingMode.equals("PANORAMA_3D")) {
                    int thumbnailID = imageManager.getLatest3DImageId("3D");

                    CameraLogger.d(TAG, "recentshot thumbnail id = " + thumbnailID);

                    if (thumbnailID > 0) {
                        mUri = ContentUris.withAppendedId(
                                Panorama3dMediaStore.Mpo3dPictures.CONTENT_URI,
                                thumbnailID);
                        mBitmap = Panorama3dMediaStore.Mpo3dPictureThumb.getThumbnail(
                                mResolver, thumbnailID,
                                MediaStore.Images.Thumbnails.MINI_KIND, mOption);
                    }
                } else {
                    // Other modes look up the latest 2D item in external images and load it
                    // through ImageLoader with its stored orientation.
                    ImageManager.LatestShot2dInfo latestInfo = imageManager
                            .getLatest2DPanoramaMedia();

                    if (latestInfo != null && latestInfo.mId > 0) {
                        mUri = ContentUris.withAppendedId(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                latestInfo.mId);
                        ImageLoader imageLoader = new ImageLoader(mContext,
                                mUri, latestInfo.mOrientation);
                        mBitmap = imageLoader.load();
                    }
                }
            } catch (IllegalStateException e) {
                // An IllegalStateException is logged and swallowed; any result already set before
                // it was thrown is kept.
                CameraLogger.e(TAG,
                        "Can't create Mini thumbnail." + e.getMessage());
            }
        }
    }

    @Override
    public void onSettingsChanged(Object key, String value, boolean restartPreview) {
        // Keys are compared by reference, so only the CAPTURING_MODE constant itself triggers an
        // update; the mode is stored before loading because loadThumbnail reads the field.
        if (key == CameraConfigManager.CameraSettings.CAPTURING_MODE) {
            mCapturingMode = value;
            loadThumbnail(mCapturingMode);
        }
    }
    
    /**
     * Stores the mode without reloading; the next loadThumbnail or onResume picks it up.
     */
    public void setCapturingMode(String mode){
        mCapturingMode = mode;
    }
}
