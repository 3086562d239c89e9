/*
 * Runs whole capture flows on CameraActivity. A shutter key or touch starts a sweep,
 * CameraDeviceStandIn.sweep feeds frames across a generated scene, and the tests check what
 * ImageManager reports through StoreRecorder and which files appear under DCIM/nnnANDRO. mismatch
 * compares stored pictures with the scene by searching for the best-aligned scene line. The tests
 * cover 3D, 2D and multi-angle modes, failed and interrupted sweeps, the image-capture result, and
 * the finish broadcast and auto-off. Every started activity gets mStore registered, and
 * mMaxProgress and mStopAt feed each sweep's stop condition.
 */
package com.sonyericsson.android.camera3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.sonyericsson.android.camera.capturingmodeselector.CapturingModeSelectorController.CapturingModeId;
import com.sonyericsson.android.camera3d.mpo.MpoReader;
import com.sonyericsson.android.camera3d.mpo.MpoType;
import com.sonyericsson.android.camera3d.view.CameraWindow;
import com.sonyericsson.android.media.panorama3d.provider.Panorama3dMediaStore.Mpo3dPictures;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.CameraDeviceStandIn;
import standin.MediaStoreStandIn;

/**
 * Sweep capture from CameraActivity's start: focus and shutter keys, preview frames of a sweep
 * across a scene, stitching, and the stored files.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SweepCaptureTest {

    /** What ImageManager reports about a store. */
    private static class StoreRecorder implements ImageManager.StoreDataCallback {
        /**
         * Every progress value reported, in order; the multi-angle test reads the last one.
         */
        final List<Integer> mProgress = new ArrayList<Integer>();
        /**
         * Set when a store completes; a test clears it before shooting again in the same activity.
         */
        boolean mDone;
        int mResult;
        /**
         * The reported path without an extension; the image-capture test appends ".MPO" to it.
         */
        String mPath;

        @Override
        public void onStoreProgress(int progress, int total) {
            mProgress.add(progress);
        }

        @Override
        public void onStoreComplete(TakenStatus status, int result, String path, Uri uri) {
            mDone = true;
            mResult = result;
            mPath = path;
        }
    }

    private final File mDcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
    private final StoreRecorder mStore = new StoreRecorder();
    /**
     * The highest value read from the sweep_progress view's private mProgress field while it is
     * shown. It is never reset within a test.
     */
    private float mMaxProgress;
    /** The sweep stops early once the progress shown passes this. */
    private float mStopAt = 2;

    @Before
    public void setUp() {
        CameraDeviceStandIn.install();
        MediaStoreStandIn.install();
    }

    @After
    public void tearDown() throws InterruptedException {
        BackgroundWork.awaitQuiet();
    }

    private CameraActivity start(Intent intent) {
        // The explicit class name lets buildActivity start CameraActivity with this intent's
        // action and extras.
        intent.setClassName(RuntimeEnvironment.getApplication(), CameraActivity.class.getName());
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup()
                .get();
        shadowOf(Looper.getMainLooper()).idle();
        // Registered after start, so only stores that begin afterwards are recorded.
        activity.getImageManager().addStoreDataCallback(mStore);
        return activity;
    }

    private static Intent mode(String capturingMode) {
        return new Intent(Intent.ACTION_MAIN).putExtra(CameraIntent.EXTRA_CAPTURING_MODE,
                capturingMode);
    }

    /** Half-presses, then presses the shutter key. */
    private static void pressShutter(CameraActivity activity) {
        // A half press first; the looper runs so focus is handled before the camera key arrives.
        activity.onKeyDown(KeyEvent.KEYCODE_FOCUS,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FOCUS));
        shadowOf(Looper.getMainLooper()).idle();
        activity.onKeyDown(KeyEvent.KEYCODE_CAMERA,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
    }

    /** Presses the shutter key, then sweeps; see sweep. */
    private void shoot(CameraActivity activity, BufferedImage scene, int direction, int step,
            int maxFrames) throws InterruptedException {
        pressShutter(activity);
        sweep(activity, scene, direction, step, maxFrames);
    }

    /**
     * Sweeps the camera step pixels a frame in the direction across the scene until the store
     * completes or a failure message shows.
     */
    private void sweep(CameraActivity activity, BufferedImage scene, int direction, int step,
            int maxFrames) throws InterruptedException {
        final View progress = activity.findViewById(R.id.sweep_progress);
        // The callback is checked as frames are fed, and the sweep ends when it returns true or
        // maxFrames runs out.
        CameraDeviceStandIn.sweep(activity, scene, direction, step, 40, maxFrames, () -> {
            if (progress.isShown()) {
                mMaxProgress = Math.max(mMaxProgress,
                        (Float) ReflectionHelpers.getField(progress, "mProgress"));
            }
            // Stops on a completed store, a showing failure dialog, or progress above mStopAt.
            // With the default of 2 the progress check only ends the sweep if progress passes 2.
            return mStore.mDone || failureMessage() != null || mMaxProgress > mStopAt;
        });
        // The store may end after the failure message of a sweep past half way.
        waitForStore(activity);
    }

    private void waitForStore(CameraActivity activity) throws InterruptedException {
        // Only a store still running is waited for, by calling sweep with no scene and zero steps
        // until mStore reports done.
        if (activity.getImageManager().isStoring()) {
            CameraDeviceStandIn.sweep(activity, null, 0, 0, 0, 0, () -> mStore.mDone);
        }
    }

    private static CharSequence failureMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Progress dialogs are skipped, so only a showing alert's message counts as a failure.
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)
                ? shadowOf(dialog).getMessage() : null;
    }

    private List<File> stored() {
        List<File> files = new ArrayList<File>();
        // Only directories named by three digits plus ANDRO count; listFiles gives null when DCIM
        // does not exist.
        File[] dirs = mDcim.listFiles((dir, name) -> name.matches("\\d{3}ANDRO"));
        for (File dir : dirs == null ? new File[0] : dirs) {
            for (File f : dir.listFiles()) {
                files.add(f);
            }
        }
        // Sorted by path, so DSC_0001.JPG comes before DSC_0001.MPO and each JPEG precedes its
        // MPO.
        files.sort(null);
        return files;
    }

    /**
     * The mean luma difference between a stretch of the stored picture's middle line along the
     * sweep (a row, or a column for a picture taller than wide) and the scene line it shows, at
     * the best offset: small only when the picture was made of the scene.
     */
    private static double mismatch(Bitmap picture, BufferedImage scene) {
        // A picture taller than wide is compared along its middle column, otherwise along its
        // middle row.
        boolean columns = picture.getHeight() > picture.getWidth();
        int mid = (columns ? picture.getWidth() : picture.getHeight()) / 2;
        int n = Math.min(1000, (columns ? picture.getHeight() : picture.getWidth()) - 200);
        int[] line = new int[n];
        if (columns) {
            // With width 1, height n and stride 1, this reads column mid starting at row 100.
            picture.getPixels(line, 0, 1, mid, 100, 1, n);
        } else {
            picture.getPixels(line, 0, n, 100, mid, n, 1);
        }
        double best = Double.MAX_VALUE;
        // Tries all 301 scene lines within 150 of the picture's middle, taking the smallest result
        // over all lines and offsets.
        for (int across = mid - 150; across <= mid + 150; across++) {
            int[] sceneLine = columns
                    ? scene.getRGB(across, 0, 1, scene.getHeight(), null, 0, 1)
                    : scene.getRGB(0, across, scene.getWidth(), 1, null, 0, scene.getWidth());
            double[] sceneLuma = new double[sceneLine.length];
            for (int i = 0; i < sceneLine.length; i++) {
                sceneLuma[i] = luma(sceneLine[i]);
            }
            // Slides the picture line along every offset that keeps it inside the scene line.
            for (int along = 0; along + n <= sceneLine.length; along++) {
                double sum = 0;
                // Samples every 4th pixel, so sum * 4 / n is the mean over the samples. For n =
                // 1000 there are 250 samples, and the result is sum / 250.
                for (int i = 0; i < n; i += 4) {
                    sum += Math.abs(luma(line[i]) - sceneLuma[along + i]);
                }
                best = Math.min(best, sum * 4 / n);
            }
        }
        return best;
    }

    private static double luma(int rgb) {
        // Weights red, green and blue by 0.299, 0.587 and 0.114.
        return 0.299 * ((rgb >> 16) & 0xff) + 0.587 * ((rgb >> 8) & 0xff) + 0.114 * (rgb & 0xff);
    }

    private static Bitmap image(MpoReader mpo, int index) {
        // Copies the index-th JPEG out of the MPO and decodes it.
        byte[] jpeg = new byte[mpo.getJpegDataLength(index)];
        mpo.getJpegData(index, jpeg);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    private static int count(Uri uri, String where, String... args) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null,
                where, args, null)) {
            // A null cursor counts as no rows.
            return c == null ? 0 : c.getCount();
        }
    }

    @Test
    public void panorama3dStoresJpegAndStereoMpo() throws Exception {
        CameraActivity activity = start(mode("3D_panorama"));
        // A wide 9200 x 1200 scene for a horizontal sweep.
        BufferedImage scene = CameraDeviceStandIn.testPattern(9200, 1200);
        // Direction 0, 50 pixels per frame, at most 200 frames.
        shoot(activity, scene, 0, 50, 200);

        assertTrue(mMaxProgress > 0.5f);
        assertEquals(ImageManager.STORE_SUCCESS, mStore.mResult);
        List<File> files = stored();
        assertEquals(2, files.size());
        assertTrue(files.get(0).getPath().matches(".*/DCIM/\\d{3}ANDRO/DSC_\\d{4}\\.JPG"));
        // The MPO has the JPEG's name with the other extension; sorting puts the JPEG first.
        assertEquals(files.get(0).getPath().replace(".JPG", ".MPO"), files.get(1).getPath());
        MpoReader mpo = MpoReader.openMpoFile(files.get(1).getPath());
        assertEquals(MpoType.STEREO, mpo.getMpoType());
        assertEquals(2, mpo.getExtractJpegNum());
        Bitmap left = image(mpo, 0);
        Bitmap right = image(mpo, 1);
        // Each view of the pair must show the scene, within a mean luma difference below 12.
        assertTrue(mismatch(left, scene) < 12);
        assertTrue(mismatch(right, scene) < 12);
        mpo.closeMpoFile();
        // The MPO is in the 3D provider with type 3D, and the JPEG is in the media store.
        assertEquals(1, count(Mpo3dPictures.CONTENT_URI, "type=? AND _data=?", "3D",
                files.get(1).getPath()));
        assertEquals(1, count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?",
                files.get(0).getPath()));
        // The latest alert is the processing dialog, which is no longer showing after the store.
        AlertDialog saving = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.cam_3d_strings_dialog_processing_txt),
                shadowOf(saving).getMessage().toString());
        assertFalse(saving.isShowing());
        assertTrue(activity.canOpenWindow());

        // A 16:9 shot, taken with the on-screen shutter button (the default touch capture).
        activity.getCameraConfigManager().set(CameraConfigManager.CameraSettings.RESOLUTION,
                CameraConfig.RESOLUTION_16_BY_9);
        // Cleared so the next sweep does not stop at once on the first store's completion.
        mStore.mDone = false;
        touch(activity.findViewById(R.id.capture_icon));
        sweep(activity, scene, 0, 50, 200);
        assertEquals(ImageManager.STORE_SUCCESS, mStore.mResult);
        files = stored();
        // A second JPEG and MPO pair; index 3 is the second MPO.
        assertEquals(4, files.size());
        MpoReader wide = MpoReader.openMpoFile(files.get(3).getPath());
        assertEquals(2, wide.getExtractJpegNum());
        wide.closeMpoFile();
        assertTrue(activity.canOpenWindow());
        // The declared MPO type gets a path of its own in the shots' directory.
        File mpoPath = new File(
                DcfPathBuilder.getInstance().assignImageFilePath(DcfPathBuilder.TYPE_MPO));
        assertEquals(files.get(3).getParent(), mpoPath.getParent());
        assertTrue(mpoPath.getName().matches("MPO_\\d{4}"));
    }

    /** A finger down and up on the middle of the view. */
    private static void touch(View view) {
        Rect rect = new Rect();
        // Uses the centre of the view's visible rectangle for both down and up, running the looper
        // after each event.
        view.getGlobalVisibleRect(rect);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            view.dispatchTouchEvent(
                    MotionEvent.obtain(0, 0, action, rect.centerX(), rect.centerY(), 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void panorama2dStoresOneJpegWithExif() throws Exception {
        // A default start is in 3D panorama; the mode selector and the quick settings change to a
        // 2D panorama swept from top to bottom. Geotagging is on and a GPS fix arrives.
        RuntimeEnvironment.getApplication().getSharedPreferences(
                CameraConfigManager.SHARED_PREFERENCES_NAME, 0).edit()
                .putString("CameraSettings.GEO_TAG", "ON").commit();
        // GPS is enabled before start; the fix below arrives after the activity is running.
        LocationManager locations = RuntimeEnvironment.getApplication()
                .getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        CameraActivity activity = start(new Intent(Intent.ACTION_MAIN));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.3293);
        fix.setLongitude(-18.0686);
        shadowOf(locations).simulateLocation(fix);
        ((CameraWindow) activity.findViewById(R.id.camera_window)).onModeSelect(null,
                CapturingModeId.THREEDCAMERA_SWEEPPANPRAMA);
        activity.getCameraConfigManager().set(CameraConfigManager.CameraSettings.SWEEP_DIRECTION,
                "TOP_2_BOTTOM");
        // A tall 1280 x 9000 scene for a top-to-bottom sweep.
        BufferedImage scene = CameraDeviceStandIn.testPattern(1280, 9000);
        shoot(activity, scene, StitchEngineWrapper.SWEEP_DIRECTION_TOP_TO_BOTTOM, 50, 200);

        assertEquals(ImageManager.STORE_SUCCESS, mStore.mResult);
        List<File> files = stored();
        assertEquals(1, files.size());
        assertTrue(files.get(0).getName().matches("DSC_\\d{4}\\.JPG"));
        Bitmap picture = BitmapFactory.decodeFile(files.get(0).getPath());
        // The stitched picture is more than four times as tall as it is wide.
        assertTrue(picture.getHeight() > 4 * picture.getWidth());
        assertTrue(mismatch(picture, scene) < 12);
        ExifInterface exif = new ExifInterface(files.get(0).getPath());
        assertEquals(picture.getWidth(),
                exif.getAttributeInt(ExifInterface.TAG_PIXEL_X_DIMENSION, 0));
        assertEquals(picture.getHeight(),
                exif.getAttributeInt(ExifInterface.TAG_PIXEL_Y_DIMENSION, 0));
        float[] latLong = new float[2];
        assertTrue(exif.getLatLong(latLong));
        // The stored coordinates must match the fix within 1e-4 degrees.
        assertEquals(59.3293, latLong[0], 1e-4);
        assertEquals(-18.0686, latLong[1], 1e-4);
    }

    @Test
    public void multiAngleStoresStereoPairAndFifteenViews() throws Exception {
        // Touch capture, kept from an earlier run: a touch on the view finder focuses, lifting
        // the finger shoots.
        RuntimeEnvironment.getApplication().getSharedPreferences(
                CameraConfigManager.SHARED_PREFERENCES_NAME, 0).edit()
                .putString("CameraSettings.TOUCH_CAPTURE", "VIEW_FINDER").commit();
        CameraActivity activity = start(mode("multi_angle"));
        BufferedImage scene = CameraDeviceStandIn.testPattern(9200, 1200);
        // With touch capture on the view finder, this down and up both focuses and shoots.
        touch(activity.findViewById(R.id.touch_area));
        sweep(activity, scene, 0, 50, 200);

        assertEquals(ImageManager.STORE_SUCCESS, mStore.mResult);
        assertEquals(17, (int) mStore.mProgress.get(mStore.mProgress.size() - 1));
        List<File> files = stored();
        // Two JPEG and MPO pairs; after sorting, indexes 1 and 3 are the MPOs.
        assertEquals(4, files.size());
        MpoReader pair = MpoReader.openMpoFile(files.get(1).getPath());
        assertEquals(MpoType.STEREO, pair.getMpoType());
        pair.closeMpoFile();
        MpoReader views = MpoReader.openMpoFile(files.get(3).getPath());
        assertEquals(MpoType.MULTIANGLE, views.getMpoType());
        assertEquals(15, views.getExtractJpegNum());
        // View 7 is the middle one of the fifteen.
        assertTrue(mismatch(image(views, 7), scene) < 12);
        views.closeMpoFile();
        assertEquals(1, count(Mpo3dPictures.CONTENT_URI, "type=?", "MA"));
    }

    @Test
    public void failedSweepsShowTheirMessageAndStoreNothing() throws Exception {
        CameraActivity activity = start(mode("3D_panorama"));
        // A camera that stays still, one moved the wrong way, one moved too fast.
        int[][] sweeps = {{0, 0}, {1, 40}, {0, 300}};
        int[] messages = {R.string.cam_3d_strings_error_too_slow_txt,
                R.string.cam_3d_strings_error_direction_txt,
                R.string.cam_3d_strings_error_too_quick_txt};
        for (int i = 0; i < sweeps.length; i++) {
            shoot(activity, null, sweeps[i][0], sweeps[i][1], 300);
            assertEquals(activity.getString(messages[i]), failureMessage().toString());
            // The message is dismissed before the next sweep in the same activity.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
                    .performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.canOpenWindow());
        }
        assertTrue(stored().isEmpty());
    }

    @Test
    public void sweepInterruptedPastHalfIsStored() throws Exception {
        CameraActivity activity = start(mode("3D_panorama"));
        // Ends the sweep once progress passes 0.6, past half way.
        mStopAt = 0.6f;
        shoot(activity, null, 0, 50, 200);
        // A call comes in.
        shadowOf(activity.getSystemService(TelephonyManager.class))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        shadowOf(Looper.getMainLooper()).idle();
        waitForStore(activity);

        assertTrue(mStore.mDone);
        assertEquals(ImageManager.STORE_SUCCESS, mStore.mResult);
        assertEquals(2, stored().size());
    }

    @Test
    public void imageCaptureReturnsThePicture() throws Exception {
        // The caller's output file, in the app's cache directory.
        File output = new File(RuntimeEnvironment.getApplication().getCacheDir(), "out.jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
        CameraActivity activity = start(intent);
        shoot(activity, null, 0, 50, 200);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Uri.fromFile(output), shadowOf(activity).getResultIntent().getData());
        assertNotNull(shadowOf(activity).getResultIntent().getParcelableExtra("data"));
        assertTrue(output.length() > 0);
        // The returned file has the same length as the stored MPO.
        assertEquals(new File(mStore.mPath + ".MPO").length(), output.length());

        // A second activity started without an output extra and backed out of.
        CameraActivity cancelled = start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        cancelled.onBackPressed();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }

    @Test
    public void finishBroadcastAndAutoOffEndTheActivity() throws Exception {
        CameraActivity activity = start(mode("3D_panorama"));
        // The app's finish action, delivered to the running activity.
        activity.sendBroadcast(new Intent(
                "com.sonyericsson.android.camera3d.intent.action.FINISH_CAMERAACTIVITY"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        CameraActivity idle = start(mode("3D_panorama"));
        // Three minutes of looper time with no input triggers the auto-off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertTrue(idle.isFinishing());
    }
}
