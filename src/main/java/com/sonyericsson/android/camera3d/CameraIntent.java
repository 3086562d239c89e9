package com.sonyericsson.android.camera3d;

import java.util.HashMap;
import java.util.Map;

/**
 * The Intent For Camera.
 */
public class CameraIntent {

    private static final String TAG = "CameraIntent";

    /**
     * Extra Name : The Intent launched by another Camera.
     */
    public static final String EXTRA_LAUNCHED_BY_ANOTHER_CAMERA =
            "com.sonyericsson.android.camera3d.extra.launchedByAnotherCamera";

    /**
     * Extra Name : The Mode that has a set of function to browse captured picturess.
     */
    public static final String EXTRA_BROWSING_MODE = "com.sonyericsson.android.camera3d.extra.browsingMode";

    /**
     * Extra Name : The camera facing.
     */
    public static final String EXTRA_FACING = "facing";

    /**
     * Extra Name : The capturing mode type.
     */
    public static final String EXTRA_CAPTURING_MODE = "com.sonyericsson.camera.intent.extra.CAPTURING_MODE";

    /**
     * Extra Value : The mode type is normal.
     */
    public static final String EXTRA_MODE_NORMAL = "manual";

    /**
     * Keys are capturing-mode names and values are the strings carried in intents. Lookups are
     * exact and case-sensitive.
     */
    private static Map<String, String> sIntentMap = new HashMap<String, String>();
    private static Map<String, String> sCapturingModeMap = null;
    static {
        sIntentMap.put("NORMAL", "manual");
        sIntentMap.put("SCENE_RECOGNITION", "scene_recognition");
        sIntentMap.put("SMILE_DETECTION", "smile_detection");
        sIntentMap.put("PANORAMA_3D", "3D_panorama");
        sIntentMap.put("MULTI_ANGLE", "multi_angle");
        sIntentMap.put("PANORAMA_2D", "sweep_panorama");

        // Keyed by intent string, giving back a mode name. This map is filled separately from
        // sIntentMap, so converting a name and back returns it only when both maps hold the pair,
        // e.g. "SMILE_DETECTION" to "smile_detection" and back.
        sCapturingModeMap = new HashMap<String, String>();
        sCapturingModeMap.put("auto", "NORMAL");
        sCapturingModeMap.put("manual", "NORMAL");
        sCapturingModeMap.put("scene_recognition", "SCENE_RECOGNITION");
        sCapturingModeMap.put("smile_detection", "SMILE_DETECTION");
        sCapturingModeMap.put("3D_panorama", "PANORAMA_3D");
        sCapturingModeMap.put("multi_angle", "MULTI_ANGLE");
        sCapturingModeMap.put("sweep_panorama", "PANORAMA_2D");
    }

    /**
     * @param intentName The capturing mode name to be convert
     * @param def        The default value
     * @return Convert the name of capturing mode to intent
     */
    public static String convertCapturingModeToIntent(String intentName, String def) {
        // An unknown or null name yields def, which may itself be null.
        String ret = sIntentMap.get(intentName);

        if (ret == null) {
            ret = def;
        }

        return ret;
    }

    /**
     * @param modeName The intent name to be convert
     * @param def        The default value
     * @return Convert the name of intent to capturing mode
     */
    public static String convertIntentToCapturingMode(String modeName, String def) {
        // An unknown or null mode string yields def unchanged.
        String ret = sCapturingModeMap.get(modeName);

        if (ret == null) {
            ret = def;
        }

        return ret;
    }
}
