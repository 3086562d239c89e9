/*
 * Shows two home-screen shortcuts that open the same viewer activity with a different
 * browsing-mode extra, and returns the chosen one to the caller as a launcher install-shortcut
 * result. onCreate builds the item list, keeps it in mItemList and passes it to the adapter.
 * onListItemClick looks up the tapped row by position in that same list, so the list order must
 * match the rows shown.
 */
package com.sonyericsson.android.camera3d.shortcut;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.sonyericsson.android.camera3d.R;

import java.util.ArrayList;
import java.util.List;

/**
  * Implementation of home shortcut.
  *
 */
public class CreateShortcutActivity extends ListActivity {

    /**
     * These values serve as indices for List.add(index, item), so each item must be added in
     * ascending index order.
     */
    private static final int POSITION_3D_SWEEP_PANORAMA = 0;
    private static final int POSITION_SWEEP_MULTI_ANGLE = 1;

    private static final String PACKAGE_NAME = "com.sonyericsson.android.camera3d";
    private static final String CLASS_NAME = "com.sonyericsson.android.camera3d.viewer.Browser";

    private List<ShortcutItem> mItemList;

    /**
      * Builds the list of shortcut items.
      */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // create 3D panorama shortcut into Album.
        ShortcutItem item;

        final List<ShortcutItem> itemList = new ArrayList<ShortcutItem>();

        // 3D Sweep Panorama.
        item = new ShortcutItem(R.drawable.cam_app_shortcut_3d_panorama_album_icn,
                R.string.cam_3d_strings_shortcut_album_3d_sweep_panorama_txt,
                Intent.ACTION_MAIN);
        item.setClassName(PACKAGE_NAME, CLASS_NAME);
        item.setExtras("com.sonyericsson.android.camera3d.extra.browsingMode", "PANORAMA_3D");
        // Adding at index 0 works because the list is still empty; adding at index 1 first would
        // throw IndexOutOfBoundsException.
        itemList.add(POSITION_3D_SWEEP_PANORAMA, item);

        // Sweep-Multi Angle.
        item = new ShortcutItem(R.drawable.cam_app_shortcut_sweep_multi_ang_album_icn,
                R.string.cam_3d_strings_shortcut_album_sweep_multi_angle_txt,
                Intent.ACTION_MAIN);
        item.setClassName(PACKAGE_NAME, CLASS_NAME);
        item.setExtras("com.sonyericsson.android.camera3d.extra.browsingMode", "MULTI_ANGLE");
        itemList.add(POSITION_SWEEP_MULTI_ANGLE, item);

        // Kept so that onListItemClick resolves the same item the adapter drew at the clicked
        // position.
        mItemList = itemList;

        final ShortcutItemAdapter adapter =
                new ShortcutItemAdapter(this, R.layout.create_shortcut, itemList);

        setListAdapter(adapter);

    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        final Intent shortcutIntent = new Intent();

        String name = null;

        Intent.ShortcutIconResource iconRes = null;

        // The position comes from the adapter over this same list, so it is within range.
        ShortcutItem item = mItemList.get(position);

        if (item != null) {
            shortcutIntent.setAction(item.mAction);
            shortcutIntent.setClassName(item.mPackageName, item.mClassName);
            // Each item carries exactly one extra; here it is the browsing-mode value the viewer
            // receives.
            shortcutIntent.putExtra(item.mExtraKey, item.mExtraValue);
            iconRes = Intent.ShortcutIconResource.fromContext(this, item.mIconResourceId);
            name = getString(item.mTextResourceId);
        }

        // include final shortcut information and set result code.
        if (iconRes != null && name != null) {
            // Reached only when both the icon and the name were set above; otherwise no result is
            // set and the activity stays open.
            Intent intent = new Intent();

            // Intent for launcher
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);

            // Caller's action
            intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            // setResult followed by finish delivers RESULT_OK with this intent back to the
            // activity that started this one.
            setResult(RESULT_OK, intent);

            finish();
        }
    }

}
