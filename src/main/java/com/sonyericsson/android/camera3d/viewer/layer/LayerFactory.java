package com.sonyericsson.android.camera3d.viewer.layer;

import com.sonyericsson.android.camera3d.viewer.AppLayer;
import com.sonyericsson.android.camera3d.viewer.Constants;

/**
 * The factory making layers.
 */
public interface LayerFactory {

    /**
     * Creates browser layer.
     * @return The browser layer.
     */
    AppLayer createBrowserLayer();

    /**
     * Creates player layer.
     * @param type type of mpo file.
     * @return The player layer.
     */
    AppLayer createPlayerLayer(Constants.Camera3DMpoType type);
}
