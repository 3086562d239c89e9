/*
 * Exercises the Browser activity end to end on a landscape 854 x 480 screen. Each test writes MPO
 * files and provider rows through store, starts Browser with an album or view intent, then drives
 * it with keys, touches, sensor events and broadcasts, and reads back its views and mDataStore.
 * Timing runs on the paused main looper through idle, while waitFor also sleeps in real time so
 * background loading can finish. In these tests a 2-view shot lands in the panorama album and a
 * 15-view shot in the multi-angle album, ordered by dateTaken.
 */
package com.sonyericsson.android.camera3d.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.sonyericsson.android.camera3d.BackgroundWork;
import com.sonyericsson.android.camera3d.CameraIntent;
import com.sonyericsson.android.camera3d.R;
import com.sonyericsson.android.camera3d.mpo.MpoReaderTest;
import com.sonyericsson.android.camera3d.mpo.MpoWriter;
import com.sonyericsson.android.camera3d.viewer.model.MpoInfo;
import com.sonyericsson.android.camera3d.viewer.model.Thumbnail;
import com.sonyericsson.android.camera3d.viewer.view.Panorama3dView;
import com.sonyericsson.android.camera3d.viewer.view.ReviewIconView;
import com.sonyericsson.android.camera3d.viewer.view.ThumbnailView;
import com.sonyericsson.android.media.panorama3d.provider.Panorama3dMediaStore.Mpo3dPictures;

import standin.HdmiServiceStandIn;
import standin.MediaStoreStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The 3D viewer from its start: album, panorama player, multi-angle player, share, delete, HDMI.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
public class BrowserTest {

    /**
     * Application context used by store, rows and the sensor service lookup.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    private File mDir;

    @Before
    public void setUp() {
        // Every store call writes into this folder; it is created before each test so the
        // FileOutputStream in store can open its files.
        mDir = new File(Environment.getExternalStorageDirectory(), "DCIM/100ANDRO");
        mDir.mkdirs();
    }

    @After
    public void tearDown() throws InterruptedException {
        // Waits for BackgroundWork to go quiet so work started by one test's activity does not run
        // on into the next test.
        BackgroundWork.awaitQuiet();
    }

    @Test
    public void albumListsTheModeNewestFirstWithThumbnails() {
        // Started before any row exists: the empty-album message shows and the grid has no items.
        Browser empty = start(album("PANORAMA_3D"));
        assertEquals(View.VISIBLE, empty.findViewById(R.id.no_data_message).getVisibility());
        assertEquals(0, grid(empty).getCount());

        store("DSC_0001", 1000, 2, 160, 90);
        store("DSC_0002", 2000, 2, 160, 90);
        // DSC_0003's 15 views keep it out of the panorama album; of the two panoramas, DSC_0002's
        // later dateTaken (2000 vs 1000) puts it first.
        store("DSC_0003", 2000, 15, 32, 24);

        Browser panorama = start(album("PANORAMA_3D"));
        GridView grid = grid(panorama);
        assertEquals(2, grid.getCount());
        assertEquals(View.INVISIBLE, panorama.findViewById(R.id.no_data_message).getVisibility());
        assertEquals(panorama.getString(R.string.cam_3d_strings_album_3d_panorama_txt), title(panorama));
        // Thumbnails load off the main thread, so this polls until both grid cells report loaded
        // before their items are read.
        waitFor(() -> ((ThumbnailView)grid.getChildAt(0)).isLoaded()
                && ((ThumbnailView)grid.getChildAt(1)).isLoaded());
        assertTrue(((Thumbnail)grid.getItemAtPosition(0)).getInfo().mData.endsWith("DSC_0002.MPO"));
        assertTrue(((Thumbnail)grid.getItemAtPosition(1)).getInfo().mData.endsWith("DSC_0001.MPO"));

        Browser multiAngle = start(album("MULTI_ANGLE"));
        assertEquals(1, grid(multiAngle).getCount());
        // Without the extra the previous mode is browsed.
        Browser previous = start(album(null));
        // The previous start used MULTI_ANGLE, so the title and the single item are those of the
        // multi-angle album.
        assertEquals(previous.getString(R.string.cam_3d_strings_album_multi_angle_txt), title(previous));
        assertEquals(1, grid(previous).getCount());
    }

    @Test
    public void panoramaPlayerSlidesZoomsAndScrolls() {
        store("DSC_0001", 1000, 2, 160, 90);
        // The 400 x 100 views make DSC_0002 the wide panorama, and its later date puts it at grid
        // position 0, the item clicked below.
        store("DSC_0002", 2000, 2, 400, 100);
        Browser browser = start(album("PANORAMA_3D"));
        GridView grid = grid(browser);
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        View player = browser.findViewById(R.id.panorama3d);
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals(0, browser.mDataStore.getCurrentContent().getIndex());
        waitFor(() -> browser.mDataStore.getCurrentContent().isLoaded());

        // The wide panorama scrolls by itself until BACK.
        key(browser, KeyEvent.KEYCODE_DPAD_CENTER);
        // One second of looper time lets the delayed UI changes after the key run before the
        // autoscroll view is checked.
        idle(Duration.ofSeconds(1));
        View autoScroll = player.findViewById(R.id.autoscroll);
        assertEquals(View.VISIBLE, autoScroll.getVisibility());
        key(browser, KeyEvent.KEYCODE_BACK);
        idle(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, autoScroll.getVisibility());
        // BACK during autoscroll only stops the scrolling; the activity stays open.
        assertFalse(browser.isFinishing());

        // DPAD_RIGHT moves from index 0 to index 1.
        key(browser, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(1, browser.mDataStore.getCurrentContent().getIndex());
        // Each change of item starts a ViewSwitcher slide, which endSlide completes before the
        // next gesture is sent.
        endSlide(player);
        View image = player.findViewById(R.id.output3d);
        // Direction +1 drags to the right, which here moves back to the previous item, index 0.
        fling(browser, image, +1);
        assertEquals(0, browser.mDataStore.getCurrentContent().getIndex());
        endSlide(player);
        // The pinch spreads the fingers from 100 px apart to 400 px apart, so the scale must grow
        // past 1.1.
        pinch(browser, image);
        assertTrue(((Panorama3dView)image).getScale() > 1.1f);

        // Back in the album.
        browser.onBackPressed();
        assertEquals(View.INVISIBLE, player.getVisibility());
        assertFalse(browser.isFinishing());
    }

    @Test
    public void viewIntentPlaysThePictureThenSharesAndDeletesIt() throws Exception {
        // Installed before any insert into MediaStore.Images below.
        MediaStoreStandIn.install();
        store("DSC_0001", 1000, 2, 160, 90);
        // The returned URI is both the data of the view intent and the expected EXTRA_STREAM of
        // the share.
        Uri panorama = store("DSC_0002", 2000, 2, 160, 90);
        // The JPEG of the 3D shot in the media store, as ImageManager puts it.
        ContentValues jpeg = new ContentValues();
        jpeg.put(MediaStore.Images.Media.DATA, new File(mDir, "DSC_0002.JPG").getPath());
        mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, jpeg);
        // DSC_0003 shares DSC_0002's dateTaken of 2000 and is deleted along with it below.
        store("DSC_0003", 2000, 15, 32, 24);
        // One activity accepting ACTION_SEND of image/mpo in the DEFAULT category, so the share
        // dialog lists exactly one target.
        ComponentName target = new ComponentName("com.example.share", "com.example.share.Send");
        shadowOf(mContext.getPackageManager()).addActivityIfNotPresent(target);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/mpo");
        shadowOf(mContext.getPackageManager()).addIntentFilterForActivity(target, filter);

        Browser player = start(view(panorama));
        View root = player.findViewById(R.id.panorama3d);
        assertEquals(View.VISIBLE, root.getVisibility());
        MpoInfo info = player.mDataStore.getCurrentContent().getInfo();
        assertEquals(panorama, info.getUri(MpoInfo.MpoFileType.TARGET_MPO_FILE));
        // The multi-angle shot taken with it is found as its related file.
        waitFor(() -> info.mRelatedMpoFileId > 0);

        root.findViewById(R.id.share).performClick();
        AlertDialog share = (AlertDialog)ShadowDialog.getLatestDialog();
        assertEquals(1, share.getListView().getAdapter().getCount());
        // Picking the only entry must start the send intent aimed at that target with the picture
        // as its stream.
        shadowOf(share).clickOnItem(0);
        Intent sent = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(target, sent.getComponent());
        assertEquals(panorama, sent.getParcelableExtra(Intent.EXTRA_STREAM));

        // Cancel keeps the files; deleting with the related file removes both and moves on.
        root.findViewById(R.id.delete).performClick();
        AlertDialog delete = (AlertDialog)ShadowDialog.getLatestDialog();
        // The neutral button shows while the picture has a related file; later, with none, it is
        // not visible.
        assertEquals(View.VISIBLE, delete.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        // NEGATIVE cancels, so the MPO must still be on disk.
        delete.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(new File(mDir, "DSC_0002.MPO").exists());
        root.findViewById(R.id.delete).performClick();
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // One second of looper time lets the deletion and the move to the next picture happen.
        idle(Duration.ofSeconds(1));
        assertFalse(new File(mDir, "DSC_0002.MPO").exists());
        assertFalse(new File(mDir, "DSC_0002.JPG").exists());
        assertFalse(new File(mDir, "DSC_0003.MPO").exists());
        // Only DSC_0001's row is left, and the player now shows it.
        assertEquals(1, rows());
        assertTrue(player.mDataStore.getCurrentContent().getInfo().mData.endsWith("DSC_0001.MPO"));

        // The last picture has no related file; deleting it closes the player.
        root.findViewById(R.id.delete).performClick();
        delete = (AlertDialog)ShadowDialog.getLatestDialog();
        // assertNotEquals allows the button to be either hidden or gone.
        assertNotEquals(View.VISIBLE, delete.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(Duration.ofSeconds(1));
        assertEquals(0, rows());
        assertTrue(player.isFinishing());
    }

    @Test
    public void multiAngleTiltShowsOtherAnglesAndTouchesShowIconsAndSlide() {
        // An accelerometer is registered with the shadow SensorManager so the multi-angle player
        // finds one and tilt can feed it events.
        SensorManager sensors = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        store("DSC_0003", 2000, 15, 32, 24);
        store("DSC_0004", 3000, 15, 32, 24);

        Browser player = start(album("MULTI_ANGLE"));
        GridView grid = grid(player);
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        View multiAngle = player.findViewById(R.id.multiangle);
        assertEquals(View.VISIBLE, multiAngle.getVisibility());
        waitFor(() -> player.mDataStore.getCurrentContent().isLoaded());
        ImageView image = (ImageView)multiAngle.findViewById(R.id.imageview);
        // Opposite tilts must show different angles, seen as different centre pixels of the drawn
        // bitmap.
        int left = tilt(sensors, accelerometer, image, 3f);
        int right = tilt(sensors, accelerometer, image, -3f);
        assertNotEquals(left, right);

        // Once the icons have faded, a tap brings them back and a swipe slides to the next one.
        ReviewIconView icons = (ReviewIconView)multiAngle.findViewById(R.id.reviewicon);
        // Ten seconds of looper time lets the icons fade out.
        idle(Duration.ofSeconds(10));
        assertFalse(icons.getIconsVisibility());
        // Direction 0 makes fling a tap in place.
        fling(player, image, 0);
        assertTrue(icons.getIconsVisibility());
        // With the icons faded, the first UP only shows them and the second opens the menu.
        View share = icons.findViewById(R.id.share);
        idle(Duration.ofSeconds(10));
        key(player, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(icons.getIconsVisibility());
        assertFalse(share.isFocusable());
        key(player, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(share.isFocusable());
        // Direction -1 drags to the left, moving on to index 1.
        fling(player, image, -1);
        assertEquals(1, player.mDataStore.getCurrentContent().getIndex());
    }

    @Test
    public void hdmiTvGetsThePanoramaIn3dAndUnmountClosesThePlayer() {
        // A TV plugged in before the start: the 3D notice shows for 2 s, then side by side.
        HdmiServiceStandIn hdmi = HdmiServiceStandIn.install();
        // The TV is connected before Browser starts, so the 3D output applies from launch.
        hdmi.connectTv(HdmiServiceStandIn.FORMAT_3D_SIDE_BY_SIDE);
        Browser player = start(view(store("DSC_0002", 2000, 2, 160, 90)));
        waitFor(() -> player.mDataStore.getCurrentContent().isLoaded());
        Panorama3dView panorama = (Panorama3dView)player.findViewById(R.id.output3d);
        View right = panorama.findViewById(R.id.sidebyside_right);
        // Three seconds covers the 2 s notice before the side-by-side output is checked.
        idle(Duration.ofSeconds(3));
        // Exactly one output parameter has been sent so far.
        assertEquals(Arrays.asList("HDMI_3D_Format=2"), hdmi.getAvOutputParams());
        assertEquals(Constants.OutputMode.OUTPUT_3D_SIDE_BY_SIDE, panorama.getOutputMode());
        assertEquals(View.VISIBLE, right.getVisibility());
        // The right-eye frame takes half the panorama's width.
        assertEquals(panorama.getWidth() / 2,
                panorama.findViewById(R.id.sidebyside_right_frame).getLayoutParams().width);

        // The switch back to 2D is checked with no idle, so it has to happen at once on
        // disconnect.
        hdmi.disconnectTv();
        assertEquals(Constants.OutputMode.OUTPUT_2D, panorama.getOutputMode());
        assertEquals(View.INVISIBLE, right.getVisibility());

        hdmi.connectTv(HdmiServiceStandIn.FORMAT_3D_TOP_AND_BOTTOM);
        idle(Duration.ofSeconds(1));
        // Index 1 is the entry added by this second connection; the first stays from the earlier
        // one.
        assertEquals("HDMI_3D_Format=3", hdmi.getAvOutputParams().get(1));
        assertEquals(Constants.OutputMode.OUTPUT_3D_TOP_AND_BOTTOM, panorama.getOutputMode());

        // Ejecting external storage, where the pictures live, must close the player.
        player.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT,
                Uri.fromFile(Environment.getExternalStorageDirectory())));
        idle(Duration.ofSeconds(1));
        assertTrue(player.isFinishing());
    }

    /** Holds the phone tilted sideways by the given acceleration; returns the shown colour. */
    private static int tilt(SensorManager sensors, Sensor accelerometer, ImageView image, float y) {
        // The same reading is sent 30 times with rising timestamps, then 100 ms of looper time
        // lets the player react before the pixel is read.
        for (int i = 0; i < 30; i++) {
            SensorEvent event = SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] {0f, y, 9.8f}).setTimestamp(i).build();
            shadowOf(sensors).sendSensorEventToListeners(event);
        }
        idle(Duration.ofMillis(100));
        Bitmap shown = ((BitmapDrawable)image.getDrawable()).getBitmap();
        // The centre pixel of the bitmap now drawn tells the shown view apart.
        return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
    }

    /**
     * Counts every provider row, with no selection.
     */
    private int rows() {
        try (Cursor cursor = mContext.getContentResolver().query(Mpo3dPictures.CONTENT_URI,
                null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /**
     * A null mode leaves the browsing-mode extra out, so Browser falls back to the mode browsed
     * before.
     */
    private static Intent album(String mode) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName("com.sonyericsson.android.camera3d",
                "com.sonyericsson.android.camera3d.viewer.Browser");
        if (mode != null) {
            intent.putExtra(CameraIntent.EXTRA_BROWSING_MODE, mode);
        }
        return intent;
    }

    private static Intent view(Uri picture) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClassName("com.sonyericsson.android.camera3d",
                "com.sonyericsson.android.camera3d.viewer.Browser");
        // setDataAndType sets both at once; setData alone would clear the type and setType alone
        // would clear the data.
        intent.setDataAndType(picture, "image/mpo");
        return intent;
    }

    private static Browser start(Intent intent) {
        // setup runs the activity through create, start and resume; idle with zero duration then
        // runs already-posted tasks without moving the clock.
        Browser browser = Robolectric.buildActivity(Browser.class, intent).setup().get();
        idle(Duration.ZERO);
        return browser;
    }

    private static GridView grid(Browser browser) {
        return (GridView)browser.findViewById(R.id.gridview);
    }

    private static String title(Browser browser) {
        return ((TextView)browser.findViewById(R.id.browser_title)).getText().toString();
    }

    private static void key(Browser browser, int code) {
        // Both DOWN and UP are sent so handlers acting on either see a whole press.
        browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(Duration.ZERO);
    }

    /** A quick horizontal drag across the view: +1 to the right, -1 to the left, 0 a tap. */
    private static void fling(Browser browser, View view, int direction) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float y = at[1] + view.getHeight() / 2f;
        // For a 400 px wide view at x = 0 and direction +1, from = 200 - 100 = 100 and to = 300;
        // direction 0 gives from = to = 200, a tap.
        float from = at[0] + view.getWidth() / 2f - direction * view.getWidth() / 4f;
        float to = at[0] + view.getWidth() / 2f + direction * view.getWidth() / 4f;
        long down = SystemClock.uptimeMillis();
        browser.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        // Four moves 10 ms apart and UP at 50 ms cover half the width in 50 ms, fast enough to
        // read as a fling.
        for (int i = 1; i <= 4; i++) {
            browser.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i,
                    MotionEvent.ACTION_MOVE, from + (to - from) * i / 4, y, 0));
        }
        browser.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, to, y, 0));
        idle(Duration.ofSeconds(1));
    }

    /** Two fingers spreading apart over the view. */
    private static void pinch(Browser browser, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Pointer index 1 shifted into the action bits marks the second finger for POINTER_DOWN
        // and POINTER_UP.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        browser.dispatchTouchEvent(touches(down, 0, MotionEvent.ACTION_DOWN, x, y, 50));
        browser.dispatchTouchEvent(touches(down, 10, MotionEvent.ACTION_POINTER_DOWN | second, x, y, 50));
        for (int i = 1; i <= 5; i++) {
            // The half span grows 80, 110, 140, 170, 200 px, and POINTER_UP lifts at 200.
            browser.dispatchTouchEvent(touches(down, 10 + 20 * i, MotionEvent.ACTION_MOVE, x, y, 50 + 30 * i));
        }
        browser.dispatchTouchEvent(touches(down, 130, MotionEvent.ACTION_POINTER_UP | second, x, y, 200));
        idle(Duration.ofSeconds(1));
    }

    /** One finger (ACTION_DOWN) or two fingers half a span left and right of (x, y). */
    private static MotionEvent touches(long down, long after, int action, float x, float y,
            float halfSpan) {
        // ACTION_DOWN carries one pointer; every later event carries both.
        int count = (action == MotionEvent.ACTION_DOWN) ? 1 : 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer 0 sits left of the centre and pointer 1 right of it.
            coords[i].x = (i == 0) ? x - halfSpan : x + halfSpan;
            coords[i].y = y;
            coords[i].pressure = 1f;
            coords[i].size = 1f;
        }
        // The trailing arguments are metaState 0, buttonState 0, x and y precision 1, deviceId 0,
        // edgeFlags 0, source 0 and flags 0.
        return MotionEvent.obtain(down, down + after, action, count, properties, coords, 0, 0,
                1f, 1f, 0, 0, 0, 0);
    }

    private static void idle(Duration duration) {
        // Advances the paused main looper's clock by the duration and runs every task that comes
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Ends the ViewSwitcher's slide, as its last frame does on the device (Robolectric leaves
     * that animation unstarted).
     */
    private static void endSlide(View player) {
        ViewSwitcher switcher = (ViewSwitcher)player.findViewById(R.id.switcher);
        // dispatchAnimationEnd is not public, so it is called by reflection on the switcher's
        // in-animation.
        ReflectionHelpers.callInstanceMethod(switcher.getInAnimation(), "dispatchAnimationEnd");
        idle(Duration.ZERO);
    }

    private static void waitFor(BooleanSupplier condition) {
        // Up to 3000 rounds of 20 ms real sleep plus 20 ms of looper time, about a minute in all:
        // the sleep lets background threads work and the idle runs what they post.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle(Duration.ofMillis(20));
        }
        // If the condition still fails after the last round, the test fails with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Stores an MPO the way ImageManager does: the first view as a JPEG file, the MPO built from
     * that file and the other views, then the MPO's provider row.
     */
    private Uri store(String name, long dateTaken, int views, int width, int height) {
        try {
            File jpg = new File(mDir, name + ".JPG");
            try (FileOutputStream out = new FileOutputStream(jpg)) {
                // The first view is written as its own JPEG file, which becomes the first image of
                // the MPO.
                out.write(MpoReaderTest.jpeg(width, height, 0));
            }
            String mpo = new File(mDir, name + ".MPO").getPath();
            // MpoWriter is fed in order: start with the view count, add the file, add views 1 to
            // views-1 as data, then end; with views = 2 one data block is added.
            MpoWriter.startCombineJpegToMpo(mpo, views);
            MpoWriter.addCombineJpegFile(jpg.getPath());
            for (int i = 1; i < views; i++) {
                byte[] data = MpoReaderTest.jpeg(width, height, i);
                MpoWriter.addCombineJpegData(data, data.length);
            }
            MpoWriter.endCombineJpegToMpo();
            // The row carries only DATA, DATE_TAKEN and MIME_TYPE; the inserted row's URI is
            // returned.
            ContentValues values = new ContentValues();
            values.put(Mpo3dPictures.DATA, mpo);
            values.put(Mpo3dPictures.DATE_TAKEN, dateTaken);
            values.put(Mpo3dPictures.MIME_TYPE, "image/mpo");
            return mContext.getContentResolver().insert(Mpo3dPictures.CONTENT_URI, values);
        } catch (Exception e) {
            // Checked exceptions are wrapped so callers need no throws clause.
            throw new AssertionError(e);
        }
    }
}
