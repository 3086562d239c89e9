package com.sonyericsson.android.camera3d.viewer;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;

import com.sonyericsson.android.camera3d.CameraIntent;
import com.sonyericsson.android.camera3d.viewer.model.MpoInfo;
import com.sonyericsson.android.camera3d.viewer.model.MpoInfoQuery;
import com.sonyericsson.android.camera3d.viewer.model.MpoInfoRetriever;
import com.sonyericsson.android.camera3d.viewer.service.MpoFileAccessGateway;

/**
 * The 3D viewer. Started with a picture (VIEW, image/mpo, a provider or file Uri) it plays that
 * picture among the others of its type; otherwise it browses the album of the mode named by the
 * browsing-mode extra (PANORAMA_3D or MULTI_ANGLE), else of the previous mode.
 */
public class Browser extends ViewerActivity {

    private static final String BROWSING_MODE_PANORAMA_3D = "PANORAMA_3D";
    private static final String BROWSING_MODE_MULTI_ANGLE = "MULTI_ANGLE";

    @Override
    protected void setupConfig(DataStore config, Intent intent, int thumbnailNum) {
        Uri picture = intent.getData();
        if (picture != null) {
            config.setMpoInfoQuery(MpoInfoQuery.create(config.getProvider(),
                    getMpoType(config, picture), picture, thumbnailNum));
            return;
        }
        String mode = intent.getStringExtra(CameraIntent.EXTRA_BROWSING_MODE);
        Constants.Camera3DMpoType type = null;
        if (BROWSING_MODE_PANORAMA_3D.equals(mode)) {
            type = Constants.Camera3DMpoType.PANORAMA3D;
        } else if (BROWSING_MODE_MULTI_ANGLE.equals(mode)) {
            type = Constants.Camera3DMpoType.MULTIANGLE;
        }
        if (type == null) {
            restorePreviousMode(config);
        } else {
            storePreviousMode(type);
            config.setMpoInfoQuery(MpoInfoQuery.create(config.getProvider(), type, thumbnailNum));
        }
    }

    /**
     * Opens the first layer: the player on the given picture, else the album. With nothing to
     * show the viewer finishes.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppController controller = getController();
        if (!controller.hasLayer()) {
            if (getIntent().getData() != null) {
                MpoInfoRetriever retriever = mDataStore.getMpoInfoRetriever();
                // -1: the picture is not among the newest ones and was put first in the list.
                int selected = (retriever == null) ? 0 : Math.max(0, retriever.getSelectedIndex());
                controller.play(selected);
            } else {
                controller.browse();
            }
            if (!controller.hasLayer()) {
                finish();
            }
        }
    }

    /**
     * The type of the picture: from its provider row, or from the file itself.
     */
    private Constants.Camera3DMpoType getMpoType(DataStore config, Uri picture) {
        if ("file".equals(picture.getScheme())) {
            MpoFileAccessGateway.MpoFile file = new MpoFileAccessGateway().open(picture.getPath());
            return (file == null) ? Constants.Camera3DMpoType.UNKNOWN : file.getMpoType();
        }
        MpoInfo info = null;
        try {
            MpoInfoRetriever retriever = config.getProvider().select(ContentUris.parseId(picture));
            if (retriever != null) {
                info = retriever.get(0);
                retriever.release();
            }
        } catch (NumberFormatException | UnsupportedOperationException e) {
            // not a row of the provider
        }
        return (info == null) ? Constants.Camera3DMpoType.UNKNOWN : info.mMpoType;
    }
}
