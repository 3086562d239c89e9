package com.sonyericsson.android.camera3d.view;

import android.content.Context;
import android.view.SurfaceView;

/**
 * The surface the camera preview is drawn on. CameraWindow creates it and sizes it from the
 * preview size; ControllerManager takes its holder.
 */
public class CameraSurfaceView extends SurfaceView {

    public CameraSurfaceView(Context context) {
        super(context);
    }
}
