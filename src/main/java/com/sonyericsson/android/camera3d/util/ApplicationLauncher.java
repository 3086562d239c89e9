package com.sonyericsson.android.camera3d.util;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;

import com.sonyericsson.android.camera3d.CameraConfig;

/**
  * This class provides methods to launch some applications.
  *
 */
public final class ApplicationLauncher {

    private static final String TAG = "ApplicationLauncher";

    /**
     * Used as request codes for startActivityForResult, so onActivityResult can tell which
     * launched activity replied.
     */
    public static final int APP_COOPERATE_NON = 0;
    public static final int APP_COOPERATE_CROP_4CONTACTS = 1;
    public static final int APP_COOPERATE_CROP_4WALLPAPER = 2;
    public static final int APP_COOPERATE_SET_CONTACTS = 4;
    public static final int APP_COOPERATE_RECOG_EDIT = 5;
    public static final int APP_COOPERATE_LOCATION_SOURCE_SETTINGS = 6;
    public static final int APP_COOPERATE_CROP_IMAGE_CAPTURE = 7;

    private static final String PACKAGE_NAME_GALLERY = "com.sonyericsson.gallery";
    private static final String CLASS_NAME_GALLERY = "com.sonyericsson.gallery.Gallery";
    private static final String CLASS_NAME_MAIN_CAMERA = "com.sonyericsson.android.camera.CameraActivity";
    private static final String PACKAGE_NAME_3DPLAYER = "com.sonyericsson.android.camera3d";
    private static final String MIME_TYPE_STRING = "mime_type";

    /**
      * Constructor of this class.
      */
    private ApplicationLauncher() {
    }

    /**
     * Launch sharing method chooser.
     *
     * @param activity The activity object created ApplicationLauncher object.
     * @param photoUri Uri for start activity.
     */
    public static void launchShareMethodChooser(Activity activity, Uri photoUri) {
        // Null, or the shared Uri.EMPTY instance, returns without launching anything.
        if (photoUri == null || photoUri == Uri.EMPTY) {
            return;
        }
        // Get type from the uri.
        String type = "";
        // The media type comes from a substring match. A URI containing the external images
        // content URI counts as an image, such as ".../external/images/media/42"; any other URI is
        // sent as video.
        if (photoUri.toString().contains(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
            type = "image/*";
        } else {
            type =  "video/*";
        }
        Intent intent = new Intent("com.sonyericsson.android.semcSigCommon.Action.Share");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setDataAndType(photoUri, type);
        intent.putExtra(MIME_TYPE_STRING, type);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CameraLogger.e(TAG, "Failed to launch sharing method chooser", e);
        }
    }

    /**
     * Launch mediascape playing back the selected image.
     *
     * @param activity The activity object created ApplicationLauncher object.
     * @param photoUri Uri for start activity.
     */
    public static void launchMediaScapePlayBack(Activity activity, Uri photoUri) {
        // The start and end marks bracket the launch, and the end mark is recorded even when the
        // launch fails.
        MeasurePerformance2.measureTime(
                CameraConfig.PerformanceIds.LAUNCH_MEDIASCAPE_PLAYBACK_START, true);
        String type = "";
        if (photoUri.toString().contains(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
            type = "image/jpeg";
        } else {
            type =  "video/mp4";
        }
        Intent intent = new Intent("com.sonyericsson.android.semcSigCommon.Action.View");
        // Built from the last path segment, so ".../media/42" gives "_ID=42". photoUri must be
        // non-null here because this method has no null guard.
        intent.putExtra("EXTRA_WHERE", "_ID=" + photoUri.getLastPathSegment());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setDataAndType(photoUri, type);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CameraLogger.e(TAG, "Failed to launch MS to playback movie on Recent Shot", e);
        }
        MeasurePerformance2.measureTime(
                CameraConfig.PerformanceIds.LAUNCH_MEDIASCAPE_PLAYBACK_END, true);
    }

    /**
     * Launch mediascape to show camera roll folder.
     *
     * @param activity The activity object created ApplicationLauncher object.
     * @param isPhoto Media type.
     * @param photoUri Uri for start activity.
     */
    public static void launchCameraRoll(Activity activity,
            boolean isPhoto, Uri photoUri) {
        Intent intent = new Intent("com.sonyericsson.android.mediascape.Action.View");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addCategory("com.sonyericsson.android.mediascape.category.SubCategory");
        // Only a MIME type is set; photoUri is not put on this intent.
        if (isPhoto) {
            intent.setType("image/jpeg");
        } else {
            intent.setType("video/mp4");
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CameraLogger.e(TAG, "Launch Camera Roll failed.", e);
        }
    }

    /**
     * Launch playback on Recent Shot.
     *
     * @param activity The activity object created ApplicationLauncher object.
     * @param photoUri Uri for start activity.
     */
    public static void launchPlayBack(Activity activity, Uri photoUri) {
        String type = "";
        boolean pback = photoUri.toString().contains(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString());
        if (pback) {
            type = "image/jpeg";
        } else {
            type =  "video/mp4";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Asks the viewer not to finish when playback completes.
        intent.putExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION,
                false);
        intent.setDataAndType(photoUri, type);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CameraLogger.e(TAG, "Failed to launch View to playback movie on Recent Shot", e);
        }
    }

    /**
     * Launch review.
     *
     * @param activity The activity object created ApplicationLauncher object.
     * @param isPhoto Media type.
     * @param photoUri Uri for start activity.
     */
    public static void launchView(Activity activity,
            boolean isPhoto, Uri photoUri) {
        String type = "";
        if (isPhoto) {
            type =  "image/jpeg";
        } else {
            type =  "video/mp4";
        }
        Intent intent = new Intent("com.android.camera.action.REVIEW");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setDataAndType(photoUri, type);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CameraLogger.e(TAG, "Failed to launch View to playback movie on Recent Shot", e);
        }
    }

    /**
     * Launch 3D photo on 3D player.
     *
     * @param activity The activity object created ApplicationLauncher object.
     * @param photoUri Uri for start activity.
     */
    public static void launch3dPlayer(Activity activity, Uri photoUri) {
        String type = "image/mpo";

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Limits resolution to this package, so only its own viewer can receive the MPO image.
        intent.setPackage(PACKAGE_NAME_3DPLAYER);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setDataAndType(photoUri, type);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CameraLogger.e(TAG, "Failed to launch View to playback movie on Recent Shot", e);
        }
    }

    /**
     * Launch Gallery to show image.
     *
     * @param activity The activity object created ApplicationLauncher object.
     * @param photoUri Uri for start activity.
     */
    public static void launchGallery(Activity activity, Uri photoUri) {
        String type = "image/jpg";

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setDataAndType(photoUri, type);
        ApplicationLauncher.launch(activity, intent);
    }

    /**
     * Launch Gallery to show gallery list.
     *
     * @param activity The activity object created ApplicationLauncher object.
     */
    public static void launchGallery(Activity activity) {
        Intent intent = new Intent();
        // An explicit component; if it is not installed, launch() logs the
        // ActivityNotFoundException.
        intent.setComponent(new ComponentName(PACKAGE_NAME_GALLERY, CLASS_NAME_GALLERY));
        ApplicationLauncher.launch(activity, intent);
    }

    /**
     * Launch specified activity.
     *
     * @param activity The current activity.
     * @param intent The intent which will be used to launch activity.
     */
    public static void launch(Activity activity, Intent intent) {
        // Only ActivityNotFoundException is caught, so other exceptions from startActivity
        // propagate to the caller.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CameraLogger.e(TAG, "Failed to launch", e);
        }
    }

    /**
     * Launch Video Editor.
     *
     * @param activity The current activity.
     * @param videoUri Video Uri for start activity.
     */
    public static void launchVideoEditor(Activity activity, Uri videoUri) {
        // Image URIs return here as well as null and empty ones, so only non-image URIs reach the
        // editor.
        if (videoUri == null || videoUri == Uri.EMPTY
                || videoUri.toString().contains(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
            return;
        }
        Intent intent = new Intent("com.sonyericsson.videoedit.EDIT");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setDataAndType(videoUri, "video/*");
        // The job id is the current time in milliseconds, so launches in different milliseconds
        // carry different ids.
        intent.putExtra("com.sonyericsson.videoedit.VIDEO_EDIT_JOB_ID", String.valueOf(System.currentTimeMillis()));
        try {
            // Request code 0 is shared with no APP_COOPERATE_ constant.
            activity.startActivityForResult(intent, 0);
        } catch (ActivityNotFoundException e) {
            CameraLogger.e(TAG, "Failed to launch sharing method chooser", e);
        }
    }

    /**
     * Launch settings UI for location source settings.
     *
     * @param activity The activity object that can receive requested action.
     */
    public static void launchSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            activity.startActivityForResult(intent,
                    APP_COOPERATE_LOCATION_SOURCE_SETTINGS);
        } catch (ActivityNotFoundException e) {
            CameraLogger.e(TAG, "launchSettings: failed.", e);
        }
    }

    /**
     * Launch Main camera.
     *
     * @param activity The activity object created ApplicationLauncher object.
     * @param extraKey Extra value key.
     * @param extraValue Extra value.
     */
    public static void launchMainCamera(Activity activity, String extraKey, String extraValue) {
        // Uses camera type 0 for "facing".
        launchMainCamera(activity, extraKey, extraValue, 0);
    }

    /**
     * Launch Main camera.
     *
     * @param activity The activity object created ApplicationLauncher object.
     * @param extraKey Extra value key.
     * @param extraValue Extra value.
     * @param cameraType Specify camera type to activate.
     */
    public static void launchMainCamera(Activity activity,
            String extraKey, String extraValue, int cameraType) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName("com.sonyericsson.android.camera", CLASS_NAME_MAIN_CAMERA);
        intent.putExtra(extraKey, extraValue);
        // Marks the main camera launch as coming from this app; cameraType travels in the "facing"
        // extra.
        intent.putExtra("com.sonyericsson.android.camera3d.extra.launchedByAnotherCamera", true);
        intent.putExtra("facing",
                cameraType);

        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CameraLogger.e(TAG, "launchMainCamera failed.", e);
        }
    }

    /**
     * Launch video camera.
     *
     * @param context The context instance.
     */
    public static void launchVideoCamera(Context context) {
        Intent intent = new Intent(MediaStore.INTENT_ACTION_VIDEO_CAMERA);
        intent.setClassName("com.sonyericsson.android.camera", CLASS_NAME_MAIN_CAMERA);
        intent.putExtra("com.sonyericsson.android.camera3d.extra.launchedByAnotherCamera", true);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CameraLogger.e(TAG, "launchVideoCamera failed.", e);
        }
    }

    /**
     * Launch crop image of the activity by sending intent like
     * [com.android.camera.action.CROP].
     *
     * @param activity The activity object created ApplicationLauncher object.
     * @param inData Input Uri for crop activity.
     * @param outData Output Uri for crop activity.
     * @param cropValue Crop Type.
     * @return Success status.
     */
    public static boolean launchOneShotCropper(Activity activity, Uri inData,
            Uri outData, String cropValue) {
        boolean ret = true;
        Bundle extras = new Bundle();
        final String com_rtm_CROP = "com.android.camera.action.CROP";
        // Circle Crop : Undocument Intent
        if (cropValue.equals("circle")) {
            extras.putString("circleCrop", "true");
        }
        // With no output URI, the crop activity is asked to return the image data in its result
        // instead.
        if (outData != null) {
            extras.putParcelable(MediaStore.EXTRA_OUTPUT, outData);
        } else {
            extras.putBoolean("return-data", true);
        }

        Intent intent = new Intent(com_rtm_CROP);
        intent.setData(inData);
        intent.putExtras(extras);
        try {
            activity.startActivityForResult(intent, APP_COOPERATE_CROP_IMAGE_CAPTURE);
        } catch (ActivityNotFoundException e) {
            CameraLogger.e(TAG, "Setting to the contact failed.", e);
            ret = false;
        }
        // false only when no activity handles the crop action.
        return ret;
    }

    /**
     * Set contact photo.
     *
     * @param activity The activity object that can receive requested action.
     * @param bitmap The image data.
     */
    public static void setContactPhoto(Activity activity, Bitmap bitmap) {

        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType("vnd.android.cursor.item/contact");

        Bundle extras = new Bundle();
        // The bitmap is carried as a parcelable extra, so its size counts against the intent's
        // transaction limit.
        extras.putParcelable("photo_bitmap", bitmap);
        intent.putExtras(extras);
        try {
            activity.startActivityForResult(intent,
                    APP_COOPERATE_SET_CONTACTS);
        } catch (ActivityNotFoundException e) {
            CameraLogger.e(TAG, "Setting to the contact failed.", e);
        }
    }

    /**
     * Launch crop activity to set wallpaper.
     *
     * @param activity The activity object that can receive requested action.
     * @param uri Image Uri.
     * @param cropType output type.
     */
    public static void launchSetWallPaper(Activity activity, Uri uri, int cropType) {
        String com_rtm_CROP = "com.android.camera.action.CROP";
        Intent intent = new Intent(com_rtm_CROP);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(uri);
        // setDataAndType replaces the data set on the line above and adds the JPEG type.
        intent.setDataAndType(uri, "image/jpeg");
        int desiredWallpaperWidth = WallpaperManager.getInstance(activity).getDesiredMinimumWidth();
        int desiredWallpaperHeight = WallpaperManager.getInstance(activity).getDesiredMinimumHeight();
        // The aspect ratio follows the wallpaper's desired minimum size; 960 by 800, for example,
        // asks for a 960:800 crop.
        intent.putExtra("aspectX", desiredWallpaperWidth);
        intent.putExtra("aspectY", desiredWallpaperHeight);
        intent.putExtra("scale", true);
        intent.putExtra("noFaceDetection", true);
        try {
            // cropType serves only as the request code.
            activity.startActivityForResult(intent, cropType);
        } catch (ActivityNotFoundException e) {
            CameraLogger.e(TAG, "Launch ACTION_SET_WALLPAPER failed.", e);
        }
    }
}
