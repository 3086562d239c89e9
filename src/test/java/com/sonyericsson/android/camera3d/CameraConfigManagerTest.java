/*
 * Checks CameraConfigManager against the shared preferences and a controller that records its
 * calls. It covers the master reset clearing stored settings, the order of setters when all
 * settings are applied, and how capturing mode, sweep direction and resolution fix the preview
 * size. Each manager is built on the application context, reads the preferences, and is linked by
 * setController before settings are changed. From then on the manager calls the controller's
 * setters, which RecordingController logs as strings along with every resolution.
 */
package com.sonyericsson.android.camera3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.sonyericsson.android.camera3d.CameraConfigManager.CameraSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Settings kept in the preferences, told to listeners and applied to the controller.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraConfigManagerTest {

    /** A controller that records the setters the manager calls. */
    private static class RecordingController extends CameraController {
        /**
         * One entry per recorded call in call order, such as "mode PANORAMA_3D", "resolution" or
         * "restartPreview".
         */
        final List<String> mCalls = new ArrayList<String>();
        /**
         * Each entry holds picture width, picture height, preview width and preview height.
         */
        final List<int[]> mResolutions = new ArrayList<int[]>();

        RecordingController(Context context) {
            // Passes null for the last two constructor arguments.
            super(context, null, null);
        }

        @Override
        public void setCapturingMode(String value) {
            mCalls.add("mode " + value);
        }

        @Override
        public void setSweepDirection(String value) {
            mCalls.add("direction " + value);
        }

        @Override
        public void setResolution(int pictureWidth, int pictureHeight, int previewWidth,
                int previewHeight) {
            mCalls.add("resolution");
            mResolutions.add(new int[] {pictureWidth, pictureHeight, previewWidth, previewHeight});
        }

        @Override
        public void setFocusMode(String value) {
            mCalls.add("focus " + value);
        }

        @Override
        public void setPhotoLight(boolean enabled) {
            mCalls.add("light " + enabled);
        }

        /**
         * These setters are overridden as no-ops and are not recorded.
         */
        @Override
        public void setTouchCapturingMode(boolean enabled) {
        }

        @Override
        public void setGeoTag(boolean enabled) {
        }

        @Override
        public void setPlayMode(int mode) {
        }

        @Override
        public void setSelfTimer(boolean enabled) {
        }

        @Override
        public void restartPreview() {
            mCalls.add("restartPreview");
        }
    }

    private final Context mContext = RuntimeEnvironment.getApplication();

    private SharedPreferences preferences() {
        return mContext.getSharedPreferences(CameraConfigManager.SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
    }

    @Test
    public void masterResetClearsThePreferences() throws Exception {
        // Reads, sets and writes so that the preferences file holds at least one entry before the
        // reset.
        CameraConfigManager manager = new CameraConfigManager(mContext);
        manager.readSharedPreferences();
        manager.set(CameraSettings.PHOTO_LIGHT, "PHOTOLIGHT_ON");
        manager.writeSharedPreferences();
        assertFalse(preferences().getAll().isEmpty());

        // Robolectric does not deliver broadcasts to manifest receivers: the one the manifest
        // declares for the action is found and given the broadcast.
        Intent reset = new Intent("com.sonyericsson.settings.MASTER_RESET");
        // Finds the receiver the manifest declares for the reset action.
        List<ResolveInfo> receivers = mContext.getPackageManager()
                .queryBroadcastReceivers(reset, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name)
                .getDeclaredConstructor().newInstance()).onReceive(mContext, reset);

        assertTrue(preferences().getAll().isEmpty());
        CameraConfigManager next = new CameraConfigManager(mContext);
        next.readSharedPreferences();
        // After the reset, a fresh manager reads the default, PHOTOLIGHT_OFF.
        assertEquals("PHOTOLIGHT_OFF", next.get(CameraSettings.PHOTO_LIGHT));
    }

    @Test
    public void controllerGetsModeThenDirectionThenResolution() {
        // Built without running its lifecycle, only so the controller has a context.
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).get();
        RecordingController controller = new RecordingController(activity);
        CameraConfigManager manager = new CameraConfigManager(mContext);
        manager.readSharedPreferences();
        // setController reports true when controller 0 is linked.
        assertTrue(manager.setController(0, controller));

        manager.setAllCameraSettings();
        // Only the first three calls are fixed in order; others may follow.
        assertEquals(Arrays.asList("mode PANORAMA_3D", "direction LEFT_2_RIGHT", "resolution"),
                controller.mCalls.subList(0, 3));
        // The default PHOTOLIGHT_OFF reaches the controller as setPhotoLight(false).
        assertTrue(controller.mCalls.contains("light false"));
    }

    @Test
    public void verticalSweepIsTwoDimensionalOnlyAndFitsTheStitchBuffers() {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).get();
        RecordingController controller = new RecordingController(activity);
        CameraConfigManager manager = new CameraConfigManager(mContext);
        manager.readSharedPreferences();
        manager.setController(0, controller);
        // In the default 3D mode, left to right is the only sweep direction offered.
        assertEquals(Arrays.asList("LEFT_2_RIGHT"),
                manager.getValueList(CameraSettings.SWEEP_DIRECTION));

        manager.set(CameraSettings.CAPTURING_MODE, "PANORAMA_2D");
        // Top to bottom is allowed in 2D; changing to it resizes the preview and restarts it.
        manager.set(CameraSettings.SWEEP_DIRECTION, "TOP_2_BOTTOM");
        assertTrue(controller.mCalls.contains("restartPreview"));
        int[] vertical = controller.mResolutions.get(controller.mResolutions.size() - 1);
        // The vertical sweep's preview is 1280 wide and 720 high.
        assertEquals(1280, vertical[2]);
        assertEquals(720, vertical[3]);

        // Back in 3D the direction falls back to a horizontal one, with its preview size.
        controller.mCalls.clear();
        manager.set(CameraSettings.CAPTURING_MODE, "PANORAMA_3D");
        assertEquals("LEFT_2_RIGHT", manager.get(CameraSettings.SWEEP_DIRECTION));
        // The mode change alone reapplies the direction and the resolution, then restarts the
        // preview, in this exact order.
        assertEquals(Arrays.asList("mode PANORAMA_3D", "direction LEFT_2_RIGHT", "resolution",
                "restartPreview"), controller.mCalls);

        manager.set(CameraSettings.RESOLUTION, "PANORAMA_3D_16_BY_9");
        // Every size applied fits the 9,431,040-byte stitching buffers, and the picture breadth
        // fits the preview across the sweep.
        for (int[] size : controller.mResolutions) {
            // A preview width of 1280 marks the vertical sizes in this test.
            boolean isVertical = size[2] == 1280;
            // Across the sweep: the preview width for a vertical sweep, the preview height for a
            // horizontal one.
            int across = isVertical ? size[2] : size[3];
            assertTrue(size[1] <= across);
            // The long cast keeps the product from overflowing int. For across = 1280 the bound is
            // width * 1920 <= 9431040, so the width may be at most 4912.
            assertTrue((long) across * size[0] * 3 / 2 <= 9431040L);
        }
    }
}
