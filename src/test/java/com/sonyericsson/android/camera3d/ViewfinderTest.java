/*
 * Drives CameraActivity under Robolectric in a landscape window and checks what the camera screen
 * shows and does after it starts. Each test calls start, which builds and resumes the activity
 * from an intent and then drains the main looper. Helpers then send touch events through the
 * window (tap), read or pick quick settings by their tag order (quickSettings, choose) and pick a
 * capturing mode by its shown name (selectMode). Every helper ends by idling the main looper, so
 * assertions see the results of posted work. Tests that check persistence destroy the activity
 * through mActivityController, start a new one and read the stored values back from
 * CameraConfigManager.
 */
package com.sonyericsson.android.camera3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sonyericsson.android.camera.capturingmodeselector.CapturingModeSelectorButtonView;
import com.sonyericsson.android.camera.capturingmodeselector.CapturingModeSelectorController.CapturingModeId;
import com.sonyericsson.android.camera3d.CameraConfigManager.CameraSettings;
import com.sonyericsson.android.camera3d.view.settings.SettingsCategory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.CameraDeviceStandIn;

/**
 * The camera screen from CameraActivity's start: viewfinder, quick settings, capturing-mode
 * selector, status icons and messages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
public class ViewfinderTest {

    /**
     * Application context from Robolectric; sensors, preferences, location and the package manager
     * are set up on it before start, so the activity finds them when it is created.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Controller of the activity built by the latest start; tests pause, stop and destroy it
     * before starting another, and each start overwrites it.
     */
    private ActivityController<CameraActivity> mActivityController;

    @Before
    public void setUp() {
        // Runs before each test, so it is in place before start builds the activity that opens the
        // camera device.
        CameraDeviceStandIn.install();
    }

    @After
    public void tearDown() throws InterruptedException {
        // Blocks until BackgroundWork.awaitQuiet returns (and may throw InterruptedException), so
        // work left running by one test's activity ends before the next test starts.
        BackgroundWork.awaitQuiet();
    }

    private CameraActivity start(String capturingMode) {
        // A MAIN intent aimed at CameraActivity by class name; with a null capturingMode no extra
        // is set and the activity picks its default mode, which the first test shows is 3D sweep
        // panorama.
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .setClassName(mContext, CameraActivity.class.getName());
        if (capturingMode != null) {
            intent.putExtra(CameraIntent.EXTRA_CAPTURING_MODE, capturingMode);
        }
        // setup takes the activity through create, start, resume and visible; the idle after it
        // runs what those steps posted to the main looper.
        mActivityController = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        idle();
        return mActivityController.get();
    }

    private static void idle() {
        // Runs the tasks now due on the main looper; without this, handlers posted by the activity
        // would not have run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger down and up on the middle of the view, sent through the window. */
    private static void tap(View view) {
        // The view's top-left corner in window coordinates, so the centre computed below is the
        // point where the root's hit test finds this view.
        int[] loc = new int[2];
        view.getLocationInWindow(loc);
        float x = loc[0] + view.getWidth() / 2f;
        float y = loc[1] + view.getHeight() / 2f;
        // Events go to the root view rather than the view itself, so the parents' touch handling
        // and hit testing take part in the tap.
        View root = view.getRootView();
        // The DOWN event comes at time t and the UP event 80 ms later, both with down time t, so
        // they form one gesture.
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the click and any work it posts run before the caller checks the screen.
        idle();
    }

    /** Tags (order indexes: 0 resolution, 1 sweep direction, 2 photo light) of the shown buttons. */
    private static String quickSettings(CameraActivity activity) {
        // Buttons are read by index until getButton returns null, and only visible ones count, in
        // index order; for 2D sweep panorama the result is "12".
        SettingsCategory category = (SettingsCategory) activity.findViewById(R.id.settings_category);
        StringBuilder tags = new StringBuilder();
        for (int i = 0; category.getButton(i) != null; i++) {
            View button = category.getButton(i);
            if (button.getVisibility() == View.VISIBLE) {
                // The tag is an Integer order index appended as decimal text, so tags 0 and 2 give
                // "02".
                tags.append(button.getTag());
            }
        }
        return tags.toString();
    }

    /** Opens the dialog of a quick setting and taps the button of a value in it. */
    private static void choose(CameraActivity activity, int order, String value) {
        SettingsCategory category = (SettingsCategory) activity.findViewById(R.id.settings_category);
        View button = null;
        // There is no break, so every button is checked and the last one whose tag equals order is
        // used; order must match some tag, otherwise button stays null.
        for (int i = 0; category.getButton(i) != null; i++) {
            // The comparison is equals against the boxed tag, so a tag of any other type never
            // matches.
            if (Integer.valueOf(order).equals(category.getButton(i).getTag())) {
                button = category.getButton(i);
            }
        }
        tap(button);
        // The dialog is the first child of the settings container and must be visible once the
        // button has been tapped.
        View dialog = ((ViewGroup) activity.findViewById(R.id.settings)).getChildAt(0);
        assertEquals(View.VISIBLE, dialog.getVisibility());
        // Value buttons in the dialog are found by tags equal to the setting's value strings, such
        // as "BOTTOM_2_TOP"; choosing one must hide the dialog.
        tap(dialog.findViewWithTag(value));
        assertTrue(dialog.getVisibility() != View.VISIBLE);
    }

    /** Opens the capturing mode list and taps the mode with the given name. */
    private static void selectMode(CameraActivity activity, int nameId) {
        // Tapping the selector button opens the list; each row's text is then compared with the
        // string nameId, and the last match is tapped.
        tap(activity.findViewById(R.id.capturing_mode_selector_button));
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.capturing_mode_selector_list);
        assertTrue(list.isShown());
        View item = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i)
                    .findViewById(R.id.capturing_mode_selector_item_text);
            if (text.getText().toString().equals(activity.getString(nameId))) {
                item = list.getChildAt(i);
            }
        }
        tap(item);
    }

    @Test
    public void startShowsTheViewfinderWithTheQuickSettingsOfTheMode() {
        CameraActivity activity = start(null);

        // start has already idled the looper, so the camera from getCameraDevice must be
        // previewing by now.
        assertTrue(shadowOf(activity.getCameraDevice().getCamera()).isPreviewing());
        assertTrue(activity.canOpenWindow());
        assertTrue(activity.findViewById(R.id.softkey_base).isShown());
        // 3D sweep panorama: resolution and photo light; it sweeps left to right only.
        assertEquals("02", quickSettings(activity));
        // The selector button shows the default 3D sweep panorama even though no mode was passed.
        assertEquals(CapturingModeId.THREEDCAMERA_3DPANPRAMA,
                ((CapturingModeSelectorButtonView) activity
                        .findViewById(R.id.capturing_mode_selector_button))
                        .getModeAttributes().getModeId());

        // Sweep modes have no zoom.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // The key handling queues the toast, so the looper runs before the latest toast text is
        // read.
        idle();
        assertEquals(activity.getString(R.string.cam_strings_zoom_not_supported_txt),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void holdingThePhoneUprightTurnsTheCameraToPortrait() {
        SensorManager sensors = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before start, so it exists when the activity registers for
        // sensor events.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        CameraActivity activity = start(null);
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, activity.getOrientation());

        // Gravity of 9.8 along y, with x and z at zero, is the reading of a phone held upright; it
        // turns the camera from landscape to portrait with an orientation value of 90.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {0f, 9.8f, 0f}).build());
        idle();
        assertEquals(Configuration.ORIENTATION_PORTRAIT, activity.getOrientation());
        assertEquals(90, activity.getOrientationValue());
    }

    @Test
    public void quickSettingsChangeTheControllerAndAreKept() {
        CameraActivity activity = start(null);
        // Choosing 16:9 resolution must reach camera controller 0, whose picture width becomes
        // 1920.
        choose(activity, 0, CameraConfig.RESOLUTION_16_BY_9);
        assertEquals(1920,
                activity.getControllerManager().getCameraController(0).mPictureWidth);

        // Destroying this activity and starting a new one shows that the setting was stored and
        // not only held by the first instance.
        mActivityController.pause().stop().destroy();
        activity = start("sweep_panorama");
        assertEquals(CameraConfig.RESOLUTION_16_BY_9,
                activity.getCameraConfigManager().get(CameraSettings.RESOLUTION));
        // 2D sweep panorama: sweep direction (four) and photo light.
        assertEquals("12", quickSettings(activity));
        // Sweep direction has order 1 and appears only in the 2D mode; choosing bottom-to-top
        // changes the preview to a height of 720.
        choose(activity, 1, "BOTTOM_2_TOP");
        assertEquals(720, activity.getCameraDevice().getPreviewSize().height);
        // Turning photo light on sets the camera's flash mode to torch straight away, before any
        // shot is taken.
        choose(activity, 2, "PHOTOLIGHT_ON");
        assertEquals("torch",
                activity.getCameraDevice().getCamera().getParameters().getFlashMode());

        // A second restart checks that both the sweep direction and the photo light value are
        // kept.
        mActivityController.pause().stop().destroy();
        activity = start("sweep_panorama");
        assertEquals("BOTTOM_2_TOP",
                activity.getCameraConfigManager().get(CameraSettings.SWEEP_DIRECTION));
        assertEquals("PHOTOLIGHT_ON",
                activity.getCameraConfigManager().get(CameraSettings.PHOTO_LIGHT));
    }

    @Test
    public void modeSelectorSwitchesSweepModesAndHandsOtherModesToTheMainCamera() {
        // A package with the main camera's package name is installed, so the hand-off at the end
        // of this test has a target.
        PackageInfo mainCamera = new PackageInfo();
        mainCamera.packageName = "com.sonyericsson.android.camera";
        shadowOf(mContext.getPackageManager()).installPackage(mainCamera);
        CameraActivity activity = start(null);

        // A sweep mode picked from the list stays in this activity: it sets CAPTURING_MODE, closes
        // the list and starts no other activity.
        selectMode(activity, R.string.cam_3d_strings_sweep_panorama_short_txt);
        assertEquals("PANORAMA_2D",
                activity.getCameraConfigManager().get(CameraSettings.CAPTURING_MODE));
        assertEquals("12", quickSettings(activity));
        assertFalse(activity.findViewById(R.id.capturing_mode_selector_list).isShown());
        assertTrue(activity.canOpenWindow());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A mode of the main camera instead starts that package with mode "manual", the
        // launched-by-another-camera flag and facing 0, which is CAMERA_FACING_BACK in
        // Camera.CameraInfo; this activity then finishes.
        selectMode(activity, R.string.cam_strings_capturing_mode_normal_short_txt);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.sonyericsson.android.camera", intent.getComponent().getPackageName());
        assertEquals("manual", intent.getStringExtra(CameraIntent.EXTRA_CAPTURING_MODE));
        assertTrue(intent.getBooleanExtra(
                "com.sonyericsson.android.camera3d.extra.launchedByAnotherCamera", false));
        assertEquals(0, intent.getIntExtra("facing", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backClosesTheOpenDialogOrModeListAndKeepsTheCamera() {
        CameraActivity activity = start("sweep_panorama");
        // Button 0 opens its settings dialog, and Back must close it without finishing the
        // activity.
        tap(((SettingsCategory) activity.findViewById(R.id.settings_category)).getButton(0));
        View dialog = ((ViewGroup) activity.findViewById(R.id.settings)).getChildAt(0);
        assertEquals(View.VISIBLE, dialog.getVisibility());
        pressBack(activity);
        assertTrue(dialog.getVisibility() != View.VISIBLE);
        assertFalse(activity.isFinishing());

        // The mode list follows the same rule: Back closes it, the activity stays, and windows may
        // open again.
        tap(activity.findViewById(R.id.capturing_mode_selector_button));
        assertTrue(activity.findViewById(R.id.capturing_mode_selector_list).isShown());
        pressBack(activity);
        assertFalse(activity.findViewById(R.id.capturing_mode_selector_list).isShown());
        assertFalse(activity.isFinishing());
        assertTrue(activity.canOpenWindow());
    }

    private static void pressBack(CameraActivity activity) {
        // A full DOWN-then-UP pair goes through dispatchKeyEvent, so the activity's own key
        // routing decides what Back closes.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void modesTheListLacksStartInASweepModeTheSelectorLeaves() {
        // Multi-angle, reached by intent only, shows on the button and is left from the list.
        CameraActivity activity = start("multi_angle");
        // The button shows multi-angle while the list has no row for it; choosing 3D sweep
        // panorama switches away from it.
        CapturingModeSelectorButtonView button = (CapturingModeSelectorButtonView) activity
                .findViewById(R.id.capturing_mode_selector_button);
        assertTrue(button.isShown());
        assertEquals(CapturingModeId.THREEDCAMERA_SWEEPMULTI,
                button.getModeAttributes().getModeId());
        selectMode(activity, R.string.cam_3d_strings_3d_sweep_panorama_short_txt);
        assertEquals("PANORAMA_3D",
                activity.getCameraConfigManager().get(CameraSettings.CAPTURING_MODE));

        // The main camera's modes start the default sweep mode.
        for (String mode : new String[] {"auto", "scene_recognition"}) {
            // Each mode gets a fresh activity; auto and scene recognition belong to the main
            // camera, and both must start here in PANORAMA_3D with windows allowed.
            mActivityController.pause().stop().destroy();
            activity = start(mode);
            assertTrue(activity.canOpenWindow());
            assertEquals("PANORAMA_3D",
                    activity.getCameraConfigManager().get(CameraSettings.CAPTURING_MODE));
        }
    }

    @Test
    public void statusIconsShowRemainingShotsAndGpsState() {
        // 59,000 KB free: 10 standard shots of 4,500 KB after the 14,000 KB reserve.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 14750,
                14750);
        // GEO_TAG is stored as ON before start, so the activity sets up location from its first
        // screen.
        mContext.getSharedPreferences(CameraConfigManager.SHARED_PREFERENCES_NAME, 0).edit()
                .putString("CameraSettings.GEO_TAG", "ON").commit();
        LocationManager locationManager =
                (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled before start, so the icon shows and its searching animation runs until a
        // fix arrives.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        CameraActivity activity = start(null);

        // ShadowStatFs counts blocks of 4,096 bytes, so the 14,750 available blocks registered
        // above are 59,000 KB.
        View remain = activity.findViewById(R.id.remain_photo_text);
        assertEquals(View.VISIBLE, remain.getVisibility());
        // The count is read from the view's mNumber field by reflection.
        assertEquals(10, (int) ReflectionHelpers.getField(remain, "mNumber"));
        View gps = activity.findViewById(R.id.gps);
        assertEquals(View.VISIBLE, gps.getVisibility());
        assertTrue(((AnimationDrawable) gps.getBackground()).isRunning());

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(59.3);
        location.setLongitude(18.0);
        // A simulated fix, delivered to the location manager's listeners, replaces the running
        // animation with a still background.
        shadowOf(locationManager).simulateLocation(location);
        idle();
        assertFalse(gps.getBackground() instanceof AnimationDrawable);
    }

    @Test
    public void missingStorageShowsTheMemoryError() {
        // Removed external storage is set before start, so the no-memory error dialog appears
        // while the activity starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        start(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mContext.getString(R.string.cam_strings_error_no_memory_ims_txt),
                shadowOf(dialog).getMessage().toString());
    }
}
