/*
 * Runs CameraActivity under Robolectric and checks the photo stack's thumbnails. MPO shots are
 * inserted into the 3D provider before or during a run, and CameraWindow's store callbacks move
 * the front thumbnail between the Storing and Idle states. Taps and the long-press menu start the
 * viewer, share and delete flows. Each test inserts its shots, then calls start, which builds the
 * activity and looks up the window and stack; because loading and deleting run off the main
 * thread, results are polled with waitFor. Slots are read through thumbnailView and uriAt, where
 * index 0 is the newest thumbnail.
 */
package com.sonyericsson.android.camera.photostack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.sonyericsson.android.camera.photostack.ThumbnailCache.StoringState;
import com.sonyericsson.android.camera.photostack.ThumbnailCache.Thumbnail;
import com.sonyericsson.android.camera3d.BackgroundWork;
import com.sonyericsson.android.camera3d.CameraActivity;
import com.sonyericsson.android.camera3d.CameraConfigManager.CameraSettings;
import com.sonyericsson.android.camera3d.R;
import com.sonyericsson.android.media.panorama3d.provider.Panorama3dMediaProviderTest;
import com.sonyericsson.android.camera3d.view.CameraWindow;
import com.sonyericsson.android.camera3d.view.RotatableDialog;
import com.sonyericsson.android.media.panorama3d.provider.Panorama3dMediaStore.Mpo3dPictures;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.CameraDeviceStandIn;
import standin.MediaStoreStandIn;

/**
 * The photo stack on the camera screen, from CameraActivity's start, with 3D shots in the 3D
 * provider under the save path.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoStackTest {

    /**
     * Kept so a test can pause, stop and destroy the activity and then call start again; each
     * start replaces it.
     */
    private ActivityController<CameraActivity> mController;
    private CameraActivity mActivity;
    private CameraWindow mWindow;
    private PhotoStackView mStack;
    /**
     * Counts storeMpo(long) calls so each shot gets its own directory: the first goes to 100ANDRO,
     * the second to 101ANDRO. JUnit builds a new instance per test, so the count restarts at 0 for
     * every test.
     */
    private int mShots = 0;

    @Before
    public void setUp() {
        // Installed before any activity is built, because start creates CameraActivity, which
        // opens the camera.
        CameraDeviceStandIn.install();
    }

    @After
    public void tearDown() throws InterruptedException {
        // Lets the app's background threads finish before Robolectric resets the environment for
        // the next test.
        BackgroundWork.awaitQuiet();
    }

    @Test
    public void storedShotIsNewestInTheStackAndStaysAfterRestart() throws Exception {
        // Stored before start, so the stack has to load it from the provider rather than from a
        // store callback.
        Uri earlier = storeMpo(1000);
        start();
        waitFor(() -> uriAt(0) != null);
        assertEquals(earlier, uriAt(0));
        // Waits for the bitmap so that the later storing state applies to a loaded thumbnail.
        waitFor(() -> thumbnailView(0).getDrawable() != null);

        // CameraWindow's store callbacks, as the sweep controller and ImageManager call them.
        int requestId = mWindow.doGetCompressedData();
        // doGetCompressedData puts the front thumbnail into Storing before any URI exists, and
        // returns the id that onStoreComplete must echo.
        assertEquals(StoringState.Storing, thumbnailView(0).getThumbnail().getStoringState());
        // The row is written before success is reported, as the store does. Its date 2000 is later
        // than 1000, so it sorts as the newest.
        Uri stored = storeMpo(2000);
        // On success the front slot takes the stored URI and the earlier shot moves to index 1.
        mWindow.onStoreComplete(requestId, true, stored, "image/mpo", 0);
        waitFor(() -> stored.equals(uriAt(0)) && earlier.equals(uriAt(1)));
        assertEquals(StoringState.Idle, thumbnailView(0).getThumbnail().getStoringState());
        // No storing animation may remain on the thumbnail once the store has completed.
        assertNull(thumbnailView(0).getAnimation());
        waitFor(() -> thumbnailView(0).getDrawable() != null);

        // A full teardown and rebuild shows that the order comes from the provider and not from
        // the old stack's memory.
        mController.pause().stop().destroy();
        start();
        waitFor(() -> stored.equals(uriAt(0)) && earlier.equals(uriAt(1)));
        // Only two shots exist, so the third slot stays hidden.
        assertEquals(View.INVISIBLE, thumbnailView(2).getVisibility());
    }

    @Test
    public void tapOpensAnMpoInThe3dPlayerAndAJpegInReview() throws Exception {
        Uri mpo = storeMpo(1000);
        start();
        waitFor(() -> mpo.equals(uriAt(0)));

        tap(thumbnailView(0));
        // getNextStartedActivity consumes the intent, so the later call returns the review intent
        // and not this one.
        Intent player = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals("image/mpo", player.getType());
        assertEquals(mpo, player.getData());

        // A JPEG reported by the store callback (as CameraController reports its photos).
        Uri jpeg = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
        // This URI is never inserted anywhere; the stack learns of it only through the callback,
        // with the mime type passed alongside.
        int requestId = mWindow.doGetCompressedData();
        mWindow.onStoreComplete(requestId, true, jpeg, "image/jpeg", 0);
        waitFor(() -> jpeg.equals(uriAt(0)));
        tap(thumbnailView(0));
        Intent review = shadowOf(mActivity).getNextStartedActivity();
        // A JPEG opens with the review action, whereas the MPO above opened with ACTION_VIEW and
        // its own mime type.
        assertEquals("com.android.camera.action.REVIEW", review.getAction());
        assertEquals(jpeg, review.getData());
        assertEquals("image/jpeg", review.getType());
    }

    @Test
    public void aCancelledDragSettlesTheTray() throws Exception {
        Uri mpo = storeMpo(1000);
        start();
        waitFor(() -> mpo.equals(uriAt(0)));
        View view = thumbnailView(0);
        long now = SystemClock.uptimeMillis();
        float x = view.getLeft() + view.getWidth() / 2f;
        float y = view.getTop() + view.getHeight() / 2f;
        // Left and top are in the stack's coordinates because the thumbnail is a child of mStack;
        // unlike tap, translationX is not added here.
        mStack.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A 40 px move to the left starts dragging the tray, which puts it in OPENING.
        mStack.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE,
                x - 40, y, 0));
        assertEquals(PhotoStack.State.OPENING, mStack.getState());
        // A parent takes the touch stream mid-drag.
        mStack.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_CANCEL,
                x - 40, y, 0));
        // Advances the looper clock 2 s so the settle animation can run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(PhotoStack.State.CLOSE, mStack.getState());
    }

    @Test
    public void menuSharesToTheChosenTargetAndDeletesAfterConfirmation() throws Exception {
        MediaStoreStandIn.install();
        Uri mpo = storeMpo(1000);
        // path reads the _data column from the provider, giving the MPO file whose directory also
        // holds the companion JPEG.
        File file = new File(path(mpo));
        // The 3D shot's JPEG beside its MPO, in the media store as ImageManager puts it.
        File jpeg = new File(file.getParent(), "DSC_0001.JPG");
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, jpeg.getPath());
        app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // Two targets resolve for sending an image/mpo.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/mpo");
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(send,
                target("com.android.mms"));
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(send,
                target("org.example.share"));
        start();
        waitFor(() -> mpo.equals(uriAt(0)));

        longPress(thumbnailView(0));
        touchIcon(R.id.share_land);
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        // Only one item is listed although two targets resolve; item 0 is org.example.share, so
        // com.android.mms is left out.
        assertEquals(1, list.getListView().getAdapter().getCount());
        shadowOf(list).clickOnItem(0);
        Intent shared = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("org.example.share", shared.getComponent().getPackageName());
        assertEquals(mpo, shared.getParcelableExtra(Intent.EXTRA_STREAM));

        // A new long press reopens the menu, which the share closed.
        longPress(thumbnailView(0));
        touchIcon(R.id.delete_land);
        // Cancelling leaves both the file and the thumbnail in place.
        confirm(R.id.negative_button);
        assertTrue(file.exists());
        assertEquals(mpo, uriAt(0));

        // The menu stays open.
        touchIcon(R.id.delete_land);
        // The second delete reuses the menu that is still open and confirms it.
        confirm(R.id.positive_button);
        // The delete runs in the background, so the test polls until the slot empties and the file
        // is gone.
        waitFor(() -> uriAt(0) == null && !file.exists());
        // The MPO row and all Images rows are queried. Only one Images row was inserted, so a
        // count of 0 shows the companion JPEG's row went as well.
        for (Uri uri : new Uri[] {mpo, MediaStore.Images.Media.EXTERNAL_CONTENT_URI}) {
            try (Cursor c = mActivity.getContentResolver().query(uri, null, null, null, null)) {
                assertEquals(0, c.getCount());
            }
        }
        assertFalse(jpeg.exists());
        assertEquals(View.INVISIBLE, thumbnailView(0).getVisibility());
    }

    @Test
    public void storageUnmountCancelsTheStoringAnimation() throws Exception {
        start();
        // Storing with no earlier shots, so the front slot holds only the pending thumbnail.
        mWindow.doGetCompressedData();
        idle();
        assertNotNull(thumbnailView(0).getAnimation());

        Uri root = Uri.fromFile(Environment.getExternalStorageDirectory());
        // Reports the external storage root as shared, which takes it away from the app.
        mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SHARED, root));
        idle();
        assertNull(thumbnailView(0).getAnimation());
        // The animation stops but the storing state stays, because no completion has arrived.
        assertEquals(StoringState.Storing, thumbnailView(0).getThumbnail().getStoringState());
    }

    @Test
    public void showsTheCurrentModesShotsUnderTheSavePathAndDropsAFailedStore() throws Exception {
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        // The last argument gives the number of pictures in the MPO: 2 is a stereo pair and 15 is
        // multi-angle.
        Uri stereo = storeMpo(new File(dcim, "100ANDRO"), 1000, 2);
        Uri multi = storeMpo(new File(dcim, "101ANDRO"), 2000, 15);
        // This shot is the newest at 3000, but it lies under the app's files directory instead of
        // the external save path, so the stack must never show it.
        storeMpo(new File(app().getFilesDir(), "DCIM/100ANDRO"), 3000, 2);
        start();
        waitFor(() -> stereo.equals(uriAt(0)));
        // In the default 3D mode only the stereo shot shows; the multi-angle one is filtered out.
        assertEquals(View.INVISIBLE, thumbnailView(1).getVisibility());

        // Changing the capturing mode reloads the stack with only that mode's shots.
        mActivity.getCameraConfigManager().set(CameraSettings.CAPTURING_MODE, "MULTI_ANGLE");
        waitFor(() -> multi.equals(uriAt(0)));
        assertEquals(View.INVISIBLE, thumbnailView(1).getVisibility());

        int requestId = mWindow.doGetCompressedData();
        // While storing, the front slot has no media info yet, so uriAt reads null.
        assertNull(uriAt(0));
        // A failed store with a null URI drops the pending thumbnail, and the multi-angle shot
        // returns to the front.
        mWindow.onStoreComplete(requestId, false, null, "image/mpo", 0);
        waitFor(() -> multi.equals(uriAt(0)));
    }

    // --- helpers ---

    private void start() {
        // setup runs create, start, resume and makes the activity visible.
        mController = Robolectric.buildActivity(CameraActivity.class).setup();
        mActivity = mController.get();
        // Runs the posted work so layout and the first load have started before the views are
        // looked up.
        idle();
        mWindow = mActivity.findViewById(R.id.camera_window);
        mStack = mActivity.findViewById(R.id.photostack_base);
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Writes a 3D MPO under the save path and inserts it as ImageManager does. */
    private Uri storeMpo(long dateTaken) throws Exception {
        // With mShots at 0 this writes to DCIM/100ANDRO; the next call writes to 101ANDRO.
        return storeMpo(new File(Environment.getExternalStorageDirectory(), "DCIM/"
                + (100 + mShots++) + "ANDRO"), dateTaken, 2);
    }

    /** Writes an MPO of images pictures (2: a 3D pair, 15: multi-angle) and inserts it. */
    private static Uri storeMpo(File dir, long dateTaken, int images) throws Exception {
        // Delegates the file write and row insert to Panorama3dMediaProviderTest.insertMpo.
        return Panorama3dMediaProviderTest.insertMpo(app().getContentResolver(), dir, dateTaken,
                images, 64, 48);
    }

    private String path(Uri uri) {
        // Only the DATA column is selected, so column 0 is the file path.
        Cursor c = app().getContentResolver().query(uri,
                new String[] {Mpo3dPictures.DATA}, null, null, null);
        try {
            c.moveToFirst();
            return c.getString(0);
        } finally {
            c.close();
        }
    }

    /**
     * Builds a ResolveInfo with package P, activity P.Send, and P as its label.
     */
    private static ResolveInfo target(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Send";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        // loadLabel uses nonLocalizedLabel first, so the entry has a label without a resource.
        info.nonLocalizedLabel = packageName;
        return info;
    }

    /** The view of thumbnail index; they are the stack's first children, the newest last. */
    private ThumbnailView thumbnailView(int index) {
        // The last child is the menu. With 4 children there are 3 thumbnails, so index 0 maps to
        // child 2 and index 2 maps to child 0.
        int views = mStack.getChildCount() - 1; // and the menu
        return (ThumbnailView) mStack.getChildAt(views - 1 - index);
    }

    private Uri uriAt(int index) {
        ThumbnailView view = thumbnailView(index);
        Thumbnail thb = view.getThumbnail();
        // Yields null when the slot is hidden, has no thumbnail, or has no media info, so a
        // waitFor can test for an empty slot.
        return (view.getVisibility() == View.VISIBLE && thb != null && thb.getMediaInfo() != null)
                ? thb.getMediaInfo().mOriginalUri : null;
    }

    private void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Adds translationX because the tray can shift thumbnails sideways from their layout
        // position.
        float x = view.getLeft() + view.getTranslationX() + view.getWidth() / 2f;
        float y = view.getTop() + view.getHeight() / 2f;
        mStack.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        mStack.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y,
                0));
        idle();
    }

    private void longPress(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getLeft() + view.getTranslationX() + view.getWidth() / 2f;
        float y = view.getTop() + view.getHeight() / 2f;
        mStack.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holds the finger down for 2 s of looper time so the long-press timeout fires before the
        // up event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        mStack.dispatchTouchEvent(MotionEvent.obtain(now, now + 2000, MotionEvent.ACTION_UP, x, y,
                0));
        idle();
    }

    /** Presses and releases a menu icon, as a finger does. */
    private void touchIcon(int id) {
        View icon = mStack.findViewById(id);
        // Fails at once if the menu is not showing, rather than touching a hidden icon.
        assertTrue(icon.isShown());
        long now = SystemClock.uptimeMillis();
        // The event goes straight to the icon, so (1, 1) is in the icon's own coordinates.
        icon.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    /** Clicks a button of the confirmation, a RotatableDialog in its own window. */
    private void confirm(int buttonId) {
        // The confirmation is added to the window manager as a view of its own, so the most
        // recently added view is the last in the list.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(
                mActivity.getWindowManager())).getViews();
        View dialog = windows.get(windows.size() - 1);
        assertTrue(dialog instanceof RotatableDialog);
        dialog.findViewById(buttonId).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until condition holds; loading and deleting run in the background. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 60 s. Each pass runs the looper, tests the condition, then sleeps 10 ms
        // so background threads can progress.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
