/*
 * Checks that the viewer's Camera3DMpoType values print as the provider's TYPE_3D, TYPE_MA and
 * TYPE_UNKNOWN strings and come back through fromString, and that BACK is in both enabled keycode
 * sets.
 */
package com.sonyericsson.android.camera3d.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.sonyericsson.android.media.panorama3d.provider.Panorama3dMediaStore.Mpo3dPictures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The viewer's MPO types must be the strings the provider stores and the SQL compares.
 */
@RunWith(RobolectricTestRunner.class)
public class ConstantsTest {

    @Test
    public void mpoTypesMatchTheProviderStrings() {
        assertEquals(Mpo3dPictures.TYPE_3D, Constants.Camera3DMpoType.PANORAMA3D.toString());
        assertEquals(Mpo3dPictures.TYPE_MA, Constants.Camera3DMpoType.MULTIANGLE.toString());
        assertEquals(Mpo3dPictures.TYPE_UNKNOWN, Constants.Camera3DMpoType.UNKNOWN.toString());
        for (Constants.Camera3DMpoType type : Constants.Camera3DMpoType.values()) {
            // Every enum value must come back from its own string.
            assertEquals(type, Constants.Camera3DMpoType.fromString(type.toString()));
        }
        // Rows of another type are dropped by MpoInfoRetriever, which needs null here.
        assertNull(Constants.Camera3DMpoType.fromString("PANORAMA3D"));
    }

    @Test
    public void backReachesTheViewerInBothOutputModes() {
        // BACK must pass in 2D and 3D output alike.
        assertTrue(Constants.ENABLE_KEYCODE_IN2D.contains(KeyEvent.KEYCODE_BACK));
        assertTrue(Constants.ENABLE_KEYCODE_IN3D.contains(KeyEvent.KEYCODE_BACK));
    }
}
