/*
 * Maps camera setting categories and setting values to Android resource ids of four kinds: text,
 * icon, highlighted icon and viewfinder icon. A static initializer fills two tables once, when the
 * class loads, and no method here changes them afterwards. Every lookup goes through
 * getResourceId, which picks one field of the matching entry by kind and returns -1 when the key
 * or the kind is unknown. Value lookups first rewrite some platform value strings into internal
 * keys, depending on the category; other values are looked up unchanged. The public wrappers only
 * fix the kind argument.
 */
package com.sonyericsson.android.camera3d.view.settings;

import com.sonyericsson.android.camera3d.CameraConfigManager;
import com.sonyericsson.android.camera3d.R;

import java.util.HashMap;

/**
 * This class provides utility functions to convert Setting Keys to Resources.
 *
 */
public class SettingsResources {

    /** Text id = 0. */
    public static final int KIND_TEXT_ID = 0;
    /** Icon id = 1. */
    public static final int KIND_ICON_ID = 1;
    /** Highlighted Icon id = 2. */
    public static final int KIND_ICON_HIGH_ID = 2;
    /** View Finder Icon id = 3. */
    public static final int KIND_ICON_VF_ID = 3;
    /** No Resource = -1. */
    public static final int NO_RESOURCE_ID = -1;


    /**
     * Button text and dialog title text share the same size of 14.
     */
    public static final float TEXTSIZE_BUTTON = 14;
    public static final float TEXTSIZE_DIALOG_TITLE = 14;

    /**
     * Square and rectangular variants of the pressed and highlighted item backgrounds, kept as
     * public constants for other classes to use.
     */
    public static final int RESOURCE_PRESSED_SQUARE =
            R.drawable.cam_dialog_item_pressed_square_icn;
    public static final int RESOURCE_HIGHLIGHTED_SQUARE =
            R.drawable.cam_dialog_item_highlighted_square_icn;
    public static final int RESOURCE_PRESSED =
            R.drawable.cam_dialog_item_pressed_rect_icn;
    public static final int RESOURCE_HIGHLIGHTED =
            R.drawable.cam_dialog_item_highlighted_rect_icn;

    /**
     * Keyed by category constants from CameraConfigManager; every entry added below holds only a
     * text id, so any icon kind returns -1.
     */
    private static final HashMap<Object, Resources> sCategoryResources;
    /**
     * Keyed by value strings, either raw setting values or the internal keys produced in
     * getValueResourceId.
     */
    private static final HashMap<Object, Resources> sValueResources;
    static {
        sCategoryResources = new HashMap<Object, Resources>();
        sValueResources = new HashMap<Object, Resources>();
        // Constructor order is text, icon, highlighted icon, viewfinder icon; the panorama and
        // direction values fill only text and normal icon.
        sValueResources.put("PANORAMA_3D_STANDARD",
                new Resources(R.string.cam_3d_strings_setting_image_size_std_txt,
                R.drawable.cam_3d_panorama_size_standard_icn, NO_RESOURCE_ID, NO_RESOURCE_ID));
        sValueResources.put("PANORAMA_3D_16_BY_9",
                new Resources(R.string.cam_3d_strings_setting_image_size_16_9_txt,
                R.drawable.cam_3d_panorama_size_16_9_icn, NO_RESOURCE_ID, NO_RESOURCE_ID));
        // The photo light values reuse the generic on and off strings, which VIEW_FINDER and OFF
        // below also use.
        sValueResources.put("PHOTOLIGHT_ON",
                new Resources(R.string.cam_strings_settings_on_txt,
                R.drawable.cam_photo_light_on_icn, NO_RESOURCE_ID, NO_RESOURCE_ID));
        sValueResources.put("PHOTOLIGHT_OFF",
                new Resources(R.string.cam_strings_settings_off_txt,
                R.drawable.cam_photo_light_off_icn, NO_RESOURCE_ID, NO_RESOURCE_ID));
        sValueResources.put("LEFT_2_RIGHT",
                new Resources(R.string.cam_3d_strings_setting_shooting_direction_right_txt,
                R.drawable.cam_3d_shooting_direction_right_icn, NO_RESOURCE_ID, NO_RESOURCE_ID));
        sValueResources.put("RIGHT_2_LEFT",
                new Resources(R.string.cam_3d_strings_setting_shooting_direction_left_txt,
                R.drawable.cam_3d_shooting_direction_left_icn, NO_RESOURCE_ID, NO_RESOURCE_ID));
        sValueResources.put("BOTTOM_2_TOP",
                new Resources(R.string.cam_3d_strings_setting_shooting_direction_up_txt,
                R.drawable.cam_3d_shooting_direction_up_icn, NO_RESOURCE_ID, NO_RESOURCE_ID));
        sValueResources.put("TOP_2_BOTTOM",
                new Resources(R.string.cam_3d_strings_setting_shooting_direction_down_txt,
                R.drawable.cam_3d_shooting_direction_down_icn, NO_RESOURCE_ID, NO_RESOURCE_ID));
        // The only value entry with a viewfinder icon; it has no normal icon, so asking it for
        // KIND_ICON_ID gives -1.
        sValueResources.put("VIEW_FINDER",
                new Resources(R.string.cam_strings_settings_on_txt,
                NO_RESOURCE_ID, NO_RESOURCE_ID, R.drawable.cam_vf_touch_cap_on_icn));
        // Holds text only, so every icon kind for this value returns -1.
        sValueResources.put("OFF",
                new Resources(R.string.cam_strings_settings_off_txt,
                NO_RESOURCE_ID, NO_RESOURCE_ID, NO_RESOURCE_ID));

        // Several photo and video categories below reuse the same title string, so a category
        // shows the same title in both modes.
        sCategoryResources.put(CameraConfigManager.CameraSettings.RESOLUTION,
                new Resources(R.string.cam_3d_strings_setting_image_size_title_txt,
                NO_RESOURCE_ID, NO_RESOURCE_ID, NO_RESOURCE_ID));
        sCategoryResources.put(CameraConfigManager.CameraSettings.SCENE,
                new Resources(R.string.cam_strings_scenes_title_txt,
                NO_RESOURCE_ID, NO_RESOURCE_ID, NO_RESOURCE_ID));
        sCategoryResources.put(CameraConfigManager.CameraSettings.FOCUS_MODE,
                new Resources(R.string.cam_strings_focus_mode_title_txt,
                NO_RESOURCE_ID, NO_RESOURCE_ID, NO_RESOURCE_ID));
        sCategoryResources.put(CameraConfigManager.CameraSettings.PHOTO_LIGHT,
                new Resources(R.string.cam_strings_light_title_txt,
                NO_RESOURCE_ID, NO_RESOURCE_ID, NO_RESOURCE_ID));
        sCategoryResources.put(CameraConfigManager.CameraSettings.SELF_TIMER,
                new Resources(R.string.cam_strings_self_timer_title_txt,
                NO_RESOURCE_ID, NO_RESOURCE_ID, NO_RESOURCE_ID));
        sCategoryResources.put(CameraConfigManager.CameraSettings.PHOTOMETRY,
                new Resources(R.string.cam_strings_photometry_title_txt,
                NO_RESOURCE_ID, NO_RESOURCE_ID, NO_RESOURCE_ID));
        sCategoryResources.put(CameraConfigManager.CameraSettings.IMAGE_STABILIZER,
                new Resources(R.string.cam_strings_image_stabilizer_title_txt,
                NO_RESOURCE_ID, NO_RESOURCE_ID, NO_RESOURCE_ID));
        sCategoryResources.put(CameraConfigManager.CameraSettings.SMILE_LEVEL,
                new Resources(R.string.cam_strings_smile_capture_title_txt,
                NO_RESOURCE_ID, NO_RESOURCE_ID, NO_RESOURCE_ID));
         sCategoryResources.put(CameraConfigManager.CameraSettings.GEO_TAG,
                new Resources(R.string.cam_strings_geotagging_title_txt,
                NO_RESOURCE_ID, NO_RESOURCE_ID, NO_RESOURCE_ID));
        sCategoryResources.put(CameraConfigManager.CameraSettings.SHUTTER_SOUND,
                new Resources(R.string.cam_strings_shutter_sound_title_txt,
                NO_RESOURCE_ID, NO_RESOURCE_ID, NO_RESOURCE_ID));
        sCategoryResources.put(CameraConfigManager.CameraSettings.WHITE_BALANCE,
                new Resources(R.string.cam_strings_white_balance_title_txt,
                NO_RESOURCE_ID, NO_RESOURCE_ID, NO_RESOURCE_ID));
        sCategoryResources.put(CameraConfigManager.CameraSettings.TOUCH_CAPTURE,
                new Resources(R.string.cam_strings_capturing_method_title_txt,
                NO_RESOURCE_ID, NO_RESOURCE_ID, NO_RESOURCE_ID));
        sCategoryResources.put(CameraConfigManager.CameraSettings.SWEEP_DIRECTION,
                new Resources(R.string.cam_3d_strings_setting_shooting_direction_title_txt,
                NO_RESOURCE_ID, NO_RESOURCE_ID, NO_RESOURCE_ID));

        // //////// VIDEO Settings /////////////
        sCategoryResources.put(CameraConfigManager.VideoSettings.VIDEO_SIZE,
                new Resources(R.string.cam_strings_video_size_title_txt,
                NO_RESOURCE_ID, NO_RESOURCE_ID, NO_RESOURCE_ID));
        sCategoryResources.put(CameraConfigManager.VideoSettings.SCENE,
                new Resources(R.string.cam_strings_scenes_title_txt,
                NO_RESOURCE_ID, NO_RESOURCE_ID, NO_RESOURCE_ID));
        sCategoryResources.put(CameraConfigManager.VideoSettings.FOCUS_MODE,
                new Resources(R.string.cam_strings_focus_mode_title_txt,
                NO_RESOURCE_ID, NO_RESOURCE_ID, NO_RESOURCE_ID));
        sCategoryResources.put(CameraConfigManager.VideoSettings.PHOTO_LIGHT,
                new Resources(R.string.cam_strings_light_title_txt,
                NO_RESOURCE_ID, NO_RESOURCE_ID, NO_RESOURCE_ID));
        sCategoryResources.put(CameraConfigManager.VideoSettings.SELF_TIMER,
                new Resources(R.string.cam_strings_self_timer_title_txt,
                NO_RESOURCE_ID, NO_RESOURCE_ID, NO_RESOURCE_ID));
        sCategoryResources.put(CameraConfigManager.VideoSettings.PHOTOMETRY,
                new Resources(R.string.cam_strings_photometry_title_txt,
                NO_RESOURCE_ID, NO_RESOURCE_ID, NO_RESOURCE_ID));
        sCategoryResources.put(CameraConfigManager.VideoSettings.IMAGE_STABILIZER,
                new Resources(R.string.cam_strings_image_stabilizer_title_txt,
                NO_RESOURCE_ID, NO_RESOURCE_ID, NO_RESOURCE_ID));
        sCategoryResources.put(CameraConfigManager.VideoSettings.SHUTTER_SOUND,
                new Resources(R.string.cam_strings_shutter_sound_title_txt,
                NO_RESOURCE_ID, NO_RESOURCE_ID, NO_RESOURCE_ID));
        sCategoryResources.put(CameraConfigManager.VideoSettings.MICROPHONE,
                new Resources(R.string.cam_strings_microphone_title_txt,
                NO_RESOURCE_ID, NO_RESOURCE_ID, NO_RESOURCE_ID));
        sCategoryResources.put(CameraConfigManager.VideoSettings.WHITE_BALANCE,
                new Resources(R.string.cam_strings_white_balance_title_txt,
                NO_RESOURCE_ID, NO_RESOURCE_ID, NO_RESOURCE_ID));
        sCategoryResources.put(CameraConfigManager.VideoSettings.TOUCH_CAPTURE,
                new Resources(R.string.cam_strings_capturing_method_title_txt,
                NO_RESOURCE_ID, NO_RESOURCE_ID, NO_RESOURCE_ID));
    }

        /**
         * Gets Resource ID.
         *
         * @param resList Resource table
         * @param key Search Key
         * @param kind Resource kind
         * @return resource id
         */
        protected static int getResourceId(HashMap<Object, Resources> resList, Object key, int kind) {
            // Starts at -1, the same as NO_RESOURCE_ID, so a missing key, an unknown kind and an
            // empty slot all give the same result.
            int res_id = -1;
            // A key that is absent, or null, returns -1 without throwing; resList itself must not
            // be null.
            if (resList.get(key) != null) {
                // Example: table sValueResources, key "PHOTOLIGHT_ON", KIND_ICON_ID gives
                // R.drawable.cam_photo_light_on_icn, while KIND_ICON_HIGH_ID gives the stored -1.
                switch(kind) {
                case KIND_TEXT_ID:
                    res_id = resList.get(key).mTextId;
                    break;
                case KIND_ICON_ID:
                    res_id = resList.get(key).mIconId;
                    break;
                case KIND_ICON_HIGH_ID:
                    res_id = resList.get(key).mIconHighId;
                    break;
                case KIND_ICON_VF_ID:
                    res_id = resList.get(key).mIconVfId;
                    break;
                // Any kind outside 0 to 3 leaves res_id at -1.
                default:
                    break;
            }
        }
        return res_id;
    }

        /**
         * Gets Category Resource ID from key.
         *
         * @param key Category key
         * @param kind Resource kind
         * @return Resource ID
         */
    public static int getCategoryResourceId(Object key, int kind) {
        // Uses the key as given, with no translation step, unlike value lookups.
        return getResourceId(sCategoryResources, key, kind);
    }

        /**
         * Gets value Resource ID from key.
         *
         * @param key Category key
         * @param value_org Value key
         * @param kind Resource kind
         * @return Resource ID
         */
    public static int getValueResourceId(Object key, String value_org, int kind) {
        // Stays null while no translation rule has matched, which tells the fallback below to use
        // value_org unchanged.
        String value = null;

        // key must not be null because equals is called on it; value_org is dereferenced only when
        // key matches white balance, flash or video scene.
        if ( (key.equals(CameraConfigManager.CameraSettings.WHITE_BALANCE)
                || key.equals(CameraConfigManager.VideoSettings.WHITE_BALANCE))
                            && value_org.equals("auto")) {
            // The platform string "auto" maps to a white balance key here and to a flash key
            // below, so one string can resolve differently per category.
            value = DummyStrings.WHITE_BALANCE_AUTO;
        }
        // Flash values outside the four listed, such as "torch", leave value null and are looked
        // up as the raw string.
        if (key.equals(CameraConfigManager.CameraSettings.FLASH)) {
            if (value_org.equals("auto")) {
                value = DummyStrings.FLASH_MODE_AUTO;
            } else if (value_org.equals("on")) {
                value = DummyStrings.FLASH_MODE_ON;
            } else if (value_org.equals("off")) {
                value = DummyStrings.FLASH_MODE_OFF;
            } else if (value_org.equals("red-eye")) {
                value = DummyStrings.FLASH_MODE_RED_EYE;
            }
        }
        // Only the video scene category rewrites "night"; the photo SCENE category looks up
        // "night" unchanged.
        if (key.equals(CameraConfigManager.VideoSettings.SCENE)
                && value_org.equals("night")) {
            value = DummyStrings.SCENE_NIGHT_MODE;
        }
        // Example: key SWEEP_DIRECTION with value "LEFT_2_RIGHT" matches no rule, so the raw
        // string is looked up and gives the right-direction text or icon.
        if (value == null) {
            value = value_org;
        }
        return getResourceId(sValueResources, value, kind);
    }

        /**
         * Gets value Text Resource ID from key.
         *
         * @param key Category key
         * @param value Value key
         * @return Resource ID
         */
    public static int getValueTextResourceId(Object key, String value) {
        // Example: PHOTOLIGHT_OFF and OFF both give R.string.cam_strings_settings_off_txt.
        return getValueResourceId(key, value, KIND_TEXT_ID);
    }

        /**
         * Gets value View Finder Icon Resource ID from key.
         *
         * @param key Category key
         * @param value Value key
         * @return Resource ID
         */
    public static int getVfResourceId(Object key, String value) {
        // Among the entries filled above, only VIEW_FINDER holds a viewfinder icon; any other
        // value gives -1.
        return getValueResourceId(key, value, KIND_ICON_VF_ID);
    }

        /**
         * Gets value Drawable Resource ID from key.
         *
         * @param key Category key
         * @param value Value key
         * @return Resource ID
         */
    public static int getDrawableResourceId(Object key, String value) {
        // Example: PHOTOLIGHT_OFF gives R.drawable.cam_photo_light_off_icn, while VIEW_FINDER and
        // OFF give -1.
        return getValueResourceId(key, value, KIND_ICON_ID);
    }

        /**
         * Gets value Highligted Icon Resource ID from key.
         *
         * @param key Category key
         * @param value Value key
         * @return Resource ID
         */
    public static int getHighlightedResourceId(Object key, String value) {
        // Reads mIconHighId, the third constructor argument of the matching value entry.
        return getValueResourceId(key, value, KIND_ICON_HIGH_ID);
    }

        /**
         * Dummy Strings.
         *
         */
    private static final class DummyStrings {

        /**
         * Internal value keys that getValueResourceId produces from platform strings; each string
         * equals its constant name.
         */
        static final String FLASH_MODE_AUTO = "FLASH_MODE_AUTO";
        static final String FLASH_MODE_ON = "FLASH_MODE_ON";
        static final String FLASH_MODE_OFF = "FLASH_MODE_OFF";
        static final String FLASH_MODE_RED_EYE = "FLASH_MODE_RED_EYE";
        static final String WHITE_BALANCE_AUTO = "WHITE_BALANCE_AUTO";
        static final String SCENE_NIGHT_MODE = "SCENE_NIGHT_MODE";
    }

        /**
         * Resources Container class.
         *
         */
    public static class Resources {
        public int mTextId;
        public int mIconId;
        public int mIconHighId;
        public int mIconVfId;

        /**
         * Pass NO_RESOURCE_ID for any slot with no resource, so lookups of that kind return -1.
         */
        public Resources(int text, int icon, int iconHigh, int iconVf) {
            mTextId = text;
            mIconId = icon;
            mIconHighId = iconHigh;
            mIconVfId = iconVf;
        }
    }
}
