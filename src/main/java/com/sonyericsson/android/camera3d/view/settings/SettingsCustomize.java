/*
 * Fixed tables that give the default order of the camera and video setting items, one array per
 * case: normal, scene and smile layouts, front camera, and devices without a front camera. Each of
 * the seven camera arrays lists the same 16 CameraSettings, and each of the three video arrays
 * lists the same 14 VideoSettings, in a different order. RESET_SETTINGS is the last entry in every
 * array. The two count constants are read from one array each, so every array of the same kind has
 * to keep that length.
 */
package com.sonyericsson.android.camera3d.view.settings;

import com.sonyericsson.android.camera3d.CameraConfigManager.CameraSettings;
import com.sonyericsson.android.camera3d.CameraConfigManager.VideoSettings;

/**
 * All objects relating to settings customization
 *
 */
public class SettingsCustomize {

    /**
     * Duration of the vibration
     */
    public static final int VIBRATION_DURATION = 35;

    /**
     * Normal camera order: capturing mode, resolution and camera mode come first, then scene,
     * flash and the remaining items, with reset last; 16 entries.
     */
    static final CameraSettings[] sCameraDefaultOrderNormal = {
        CameraSettings.CAPTURING_MODE, CameraSettings.RESOLUTION,
        CameraSettings.CAMERA_MODE,
        CameraSettings.SCENE,
        CameraSettings.FLASH,
        CameraSettings.SELF_TIMER, CameraSettings.FOCUS_MODE,
        CameraSettings.EXPOSURE_SETTING,
        CameraSettings.WHITE_BALANCE, CameraSettings.PHOTOMETRY, CameraSettings.TOUCH_CAPTURE,
        CameraSettings.IMAGE_STABILIZER, CameraSettings.GEO_TAG,
        CameraSettings.SHUTTER_SOUND, CameraSettings.SMILE_LEVEL,
        CameraSettings.RESET_SETTINGS
    };

    /**
     * Scene variant of the normal order: self timer, flash, touch capture, geo tag and shutter
     * sound move ahead, and SCENE drops to the ninth slot (index 8). All 16 items are still
     * present.
     */
    static final CameraSettings[] sCameraDefaultOrderScene = new CameraSettings[] {
        CameraSettings.CAPTURING_MODE, CameraSettings.RESOLUTION,
        CameraSettings.CAMERA_MODE,
        CameraSettings.SELF_TIMER, CameraSettings.FLASH,
        CameraSettings.TOUCH_CAPTURE,
        CameraSettings.GEO_TAG, CameraSettings.SHUTTER_SOUND,
        CameraSettings.SCENE,
        CameraSettings.FOCUS_MODE, CameraSettings.EXPOSURE_SETTING,
        CameraSettings.WHITE_BALANCE,
        CameraSettings.PHOTOMETRY, CameraSettings.IMAGE_STABILIZER,
        CameraSettings.SMILE_LEVEL,
        CameraSettings.RESET_SETTINGS
    };

    /**
     * Smile variant: SMILE_LEVEL moves up to the fourth slot (index 3), right after camera mode,
     * and SELF_TIMER moves down behind SCENE. The set of 16 items is unchanged.
     */
    static final CameraSettings[] sCameraDefaultOrderSmile = new CameraSettings[] {
        CameraSettings.CAPTURING_MODE, CameraSettings.RESOLUTION,
        CameraSettings.CAMERA_MODE,
        CameraSettings.SMILE_LEVEL, CameraSettings.FLASH,
        CameraSettings.TOUCH_CAPTURE,
        CameraSettings.GEO_TAG, CameraSettings.SHUTTER_SOUND,
        CameraSettings.SCENE,
        CameraSettings.SELF_TIMER, CameraSettings.FOCUS_MODE,
        CameraSettings.EXPOSURE_SETTING,
        CameraSettings.WHITE_BALANCE,
        CameraSettings.PHOTOMETRY, CameraSettings.IMAGE_STABILIZER,
        CameraSettings.RESET_SETTINGS
    };

    /**
     * Front camera order: touch capture, image stabilizer, camera mode, self timer, geo tag and
     * shutter sound lead. Capturing mode and resolution come only after them, at index 6 and 7.
     */
    static final CameraSettings[] sCameraDefaultOrderFront = new CameraSettings[] {
        CameraSettings.TOUCH_CAPTURE,
        CameraSettings.IMAGE_STABILIZER, CameraSettings.CAMERA_MODE,
        CameraSettings.SELF_TIMER,
        CameraSettings.GEO_TAG, CameraSettings.SHUTTER_SOUND,
        CameraSettings.CAPTURING_MODE,
        CameraSettings.RESOLUTION,
        CameraSettings.SCENE,
        CameraSettings.FLASH, CameraSettings.FOCUS_MODE, CameraSettings.EXPOSURE_SETTING,
        CameraSettings.WHITE_BALANCE,
        CameraSettings.PHOTOMETRY, CameraSettings.SMILE_LEVEL,
        CameraSettings.RESET_SETTINGS
    };

    /**
     * Normal order for devices without a front camera: TOUCH_CAPTURE takes the third slot, and
     * CAMERA_MODE moves down to just before SMILE_LEVEL and reset.
     */
    static final CameraSettings[] sNoFrontCameraDefaultOrderNormal = new CameraSettings[] {
        CameraSettings.CAPTURING_MODE, CameraSettings.RESOLUTION,
        CameraSettings.TOUCH_CAPTURE,
        CameraSettings.SCENE,
        CameraSettings.FLASH, CameraSettings.SELF_TIMER, CameraSettings.FOCUS_MODE,
        CameraSettings.EXPOSURE_SETTING,
        CameraSettings.WHITE_BALANCE,
        CameraSettings.PHOTOMETRY, CameraSettings.IMAGE_STABILIZER,
        CameraSettings.GEO_TAG, CameraSettings.SHUTTER_SOUND,
        CameraSettings.CAMERA_MODE, CameraSettings.SMILE_LEVEL,
        CameraSettings.RESET_SETTINGS
    };

    /**
     * Scene order for devices without a front camera: the same as sCameraDefaultOrderScene, except
     * that TOUCH_CAPTURE is third and CAMERA_MODE sits after SHUTTER_SOUND.
     */
    static final CameraSettings[] sNoFrontCameraDefaultOrderScene = new CameraSettings[] {
        CameraSettings.CAPTURING_MODE, CameraSettings.RESOLUTION,
        CameraSettings.TOUCH_CAPTURE,
        CameraSettings.SELF_TIMER, CameraSettings.FLASH,
        CameraSettings.GEO_TAG,
        CameraSettings.SHUTTER_SOUND, CameraSettings.CAMERA_MODE,
        CameraSettings.SCENE,
        CameraSettings.FOCUS_MODE, CameraSettings.EXPOSURE_SETTING,
        CameraSettings.WHITE_BALANCE,
        CameraSettings.PHOTOMETRY, CameraSettings.IMAGE_STABILIZER,
        CameraSettings.SMILE_LEVEL,
        CameraSettings.RESET_SETTINGS
    };

    /**
     * Smile order for devices without a front camera: TOUCH_CAPTURE is third, SMILE_LEVEL is
     * fourth, and CAMERA_MODE follows SHUTTER_SOUND.
     */
    static final CameraSettings[] sNoFrontCameraDefaultOrderSmile = new CameraSettings[] {
        CameraSettings.CAPTURING_MODE, CameraSettings.RESOLUTION,
        CameraSettings.TOUCH_CAPTURE,
        CameraSettings.SMILE_LEVEL, CameraSettings.FLASH,
        CameraSettings.GEO_TAG,
        CameraSettings.SHUTTER_SOUND, CameraSettings.CAMERA_MODE,
        CameraSettings.SCENE,
        CameraSettings.SELF_TIMER, CameraSettings.FOCUS_MODE,
        CameraSettings.EXPOSURE_SETTING,
        CameraSettings.WHITE_BALANCE,
        CameraSettings.PHOTOMETRY, CameraSettings.IMAGE_STABILIZER,
        CameraSettings.RESET_SETTINGS
    };

    /**
     * Default video order with 14 entries. Scene, video size and camera mode lead, and microphone
     * and shutter sound come just before reset.
     */
    static final VideoSettings[] sVideoDefaultOrder = {
        VideoSettings.SCENE,
        VideoSettings.VIDEO_SIZE, VideoSettings.CAMERA_MODE,
        VideoSettings.FOCUS_MODE,
        VideoSettings.PHOTO_LIGHT, VideoSettings.EXPOSURE_SETTING,
        VideoSettings.WHITE_BALANCE,
        VideoSettings.PHOTOMETRY, VideoSettings.TOUCH_CAPTURE, VideoSettings.SELF_TIMER,
        VideoSettings.IMAGE_STABILIZER, VideoSettings.MICROPHONE,
        VideoSettings.SHUTTER_SOUND,
        VideoSettings.RESET_SETTINGS
    };

    /**
     * Video order for devices without a front camera: EXPOSURE_SETTING moves up to the third slot,
     * and CAMERA_MODE drops to just before reset. There are still 14 entries.
     */
    static final VideoSettings[] sNoFrontVideoDefaultOrder = new VideoSettings[] {
        VideoSettings.SCENE,
        VideoSettings.VIDEO_SIZE, VideoSettings.EXPOSURE_SETTING,
        VideoSettings.FOCUS_MODE,
        VideoSettings.PHOTO_LIGHT, VideoSettings.WHITE_BALANCE,
        VideoSettings.PHOTOMETRY,
        VideoSettings.TOUCH_CAPTURE, VideoSettings.SELF_TIMER, VideoSettings.IMAGE_STABILIZER,
        VideoSettings.MICROPHONE, VideoSettings.SHUTTER_SOUND,
        VideoSettings.CAMERA_MODE,
        VideoSettings.RESET_SETTINGS
    };

    /**
     * Front camera video order: touch capture, video size, camera mode, self timer, microphone and
     * shutter sound lead, and scene follows them.
     */
    static final VideoSettings[] sVideoDefaultOrderFront = new VideoSettings[] {
        VideoSettings.TOUCH_CAPTURE,
        VideoSettings.VIDEO_SIZE, VideoSettings.CAMERA_MODE,
        VideoSettings.SELF_TIMER,
        VideoSettings.MICROPHONE, VideoSettings.SHUTTER_SOUND,
        VideoSettings.SCENE,
        VideoSettings.FOCUS_MODE, VideoSettings.PHOTO_LIGHT, VideoSettings.EXPOSURE_SETTING,
        VideoSettings.WHITE_BALANCE, VideoSettings.PHOTOMETRY,
        VideoSettings.IMAGE_STABILIZER,
        VideoSettings.RESET_SETTINGS
    };

    /**
     * Static finals are initialized in textual order, so this line must stay below the arrays it
     * reads; above them the array would still be null and class initialization would fail. The
     * value is 16, and the other camera arrays match it only while they keep 16 entries.
     */
    public static final int NUMBER_OF_CAMERA_SETTINGS_ARRAY = sCameraDefaultOrderNormal.length;
    /**
     * Read from sVideoDefaultOrder only, giving 14; the other two video arrays also hold 14
     * entries.
     */
    public static final int NUMBER_OF_VIDEO_SETTINGS_ARRAY = sVideoDefaultOrder.length;

}
