/*
 * Drives CreateShortcutActivity the way a launcher would, by starting it with
 * ACTION_CREATE_SHORTCUT, then checks both the album list it shows and the result it returns.
 * Clicking the second row must finish the activity with RESULT_OK. The result must be an
 * INSTALL_SHORTCUT intent whose nested ACTION_MAIN intent opens the viewer's Browser in
 * MULTI_ANGLE browsing mode, named after the row's label and carrying that album's icon resource.
 */
package com.sonyericsson.android.camera3d.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.android.camera3d.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreateShortcutActivityTest {

    @Test
    public void listsTwoAlbumsAndReturnsTheShortcutOfTheClickedOne() {
        Intent start = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        CreateShortcutActivity activity = Robolectric.buildActivity(CreateShortcutActivity.class, start)
                .setup().get();
        ListView list = activity.getListView();
        // The list is measured and laid out by hand at 480 x 800 so that it has child row views;
        // without a layout pass getChildAt(1) has no row to return.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getAdapter().getCount());
        TextView second = list.getChildAt(1).findViewById(R.id.create_shortcut_text);
        assertEquals(activity.getString(R.string.cam_3d_strings_shortcut_album_sweep_multi_angle_txt),
                second.getText().toString());

        shadowOf(list).performItemClick(1);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", result.getAction());
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(Intent.ACTION_MAIN, shortcut.getAction());
        assertEquals("com.sonyericsson.android.camera3d.viewer.Browser",
                shortcut.getComponent().getClassName());
        assertEquals("MULTI_ANGLE",
                shortcut.getStringExtra("com.sonyericsson.android.camera3d.extra.browsingMode"));
        // The name is compared with the text shown in the row rather than a literal, so both come
        // from the same string resource.
        assertEquals(second.getText().toString(), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon =
                result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        // icon.resourceName holds a full resource name, so the expected value is built with
        // getResourceName from the drawable id.
        assertEquals(activity.getResources().getResourceName(
                R.drawable.cam_app_shortcut_sweep_multi_ang_album_icn), icon.resourceName);
    }
}
