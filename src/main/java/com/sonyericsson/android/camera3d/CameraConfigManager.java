package com.sonyericsson.android.camera3d;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.sonyericsson.android.camera3d.util.CameraEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the camera settings. They are read from and written to the shared preferences, every
 * change is told to the registered listeners, and the settings are applied to the controller.
 */
public class CameraConfigManager {

    /** Preferences file of the application; MasterResetReceiver clears it. */
    public static final String SHARED_PREFERENCES_NAME =
            "com.sonyericsson.android.camera3d.shared_preferences";

    private static final String ORDER_KEY_CAMERA = "CameraOrder.";
    private static final String ORDER_KEY_VIDEO = "VideoOrder.";

    /** A setting: its default value and the values it can take. */
    private interface Setting {
        String name();

        String getDefault();

        String[] getValues();
    }

    /**
     * Settings of the still camera.
     */
    public enum CameraSettings implements Setting {
        CAMERA_MODE("MAIN", "MAIN", "FRONT"),
        CAPTURING_MODE("PANORAMA_3D", "PANORAMA_3D", "MULTI_ANGLE", "PANORAMA_2D"),
        RESOLUTION(CameraConfig.RESOLUTION_STANDARD,
                CameraConfig.RESOLUTION_STANDARD, CameraConfig.RESOLUTION_16_BY_9),
        SWEEP_DIRECTION("LEFT_2_RIGHT",
                "LEFT_2_RIGHT", "RIGHT_2_LEFT", "TOP_2_BOTTOM", "BOTTOM_2_TOP"),
        PHOTO_LIGHT("PHOTOLIGHT_OFF", "PHOTOLIGHT_ON", "PHOTOLIGHT_OFF"),
        TOUCH_CAPTURE("SCREEN_BUTTON", "SCREEN_BUTTON", "VIEW_FINDER", "OFF"),
        GEO_TAG("OFF", "ON", "OFF"),
        SHUTTER_SOUND("SOUND1", "SOUND1", "OFF"),
        SELF_TIMER("SELFTIMER_OFF", "SELFTIMER_OFF", "SELFTIMER_2SECONDS", "SELFTIMER_ON"),
        FOCUS_MODE("SINGLE", "SINGLE", "INFINITY"),
        FLASH("off"),
        SCENE("auto"),
        EXPOSURE_SETTING("0"),
        WHITE_BALANCE("auto"),
        PHOTOMETRY("center"),
        IMAGE_STABILIZER("OFF"),
        SMILE_LEVEL("OFF"),
        ZOOM_STEP("0"),
        DESTINATION_TO_SAVE(CameraEnvironment.EXTERNAL_STORAGE_TYPE_EMMC),
        RESET_SETTINGS("RESET");

        private final String mDefault;
        private final String[] mValues;

        private CameraSettings(String def, String... values) {
            mDefault = def;
            mValues = values.length == 0 ? new String[] {def} : values;
        }

        @Override
        public String getDefault() {
            return mDefault;
        }

        @Override
        public String[] getValues() {
            return mValues;
        }
    }

    /**
     * Settings of the video camera.
     */
    public enum VideoSettings implements Setting {
        CAMERA_MODE("MAIN"),
        CAPTURING_MODE("NORMAL"),
        VIDEO_SIZE("1280x720"),
        SCENE("auto"),
        FOCUS_MODE("SINGLE"),
        PHOTO_LIGHT("PHOTOLIGHT_OFF"),
        SELF_TIMER("SELFTIMER_OFF"),
        EXPOSURE_SETTING("0"),
        WHITE_BALANCE("auto"),
        PHOTOMETRY("center"),
        IMAGE_STABILIZER("OFF"),
        MICROPHONE("ON"),
        SHUTTER_SOUND("SOUND1"),
        TOUCH_CAPTURE("OFF"),
        ZOOM_STEP("0"),
        RESET_SETTINGS("RESET");

        private final String mDefault;

        private VideoSettings(String def) {
            mDefault = def;
        }

        @Override
        public String getDefault() {
            return mDefault;
        }

        @Override
        public String[] getValues() {
            return new String[] {mDefault};
        }
    }

    /**
     * Listener told of every change of a setting.
     */
    public interface SettingsListener {
        /**
         * Called when a setting changes.
         *
         * @param key the CameraSettings or VideoSettings constant
         * @param value the new value
         * @param changed true if the value differs from the previous one
         */
        void onSettingsChanged(Object key, String value, boolean changed);
    }

    private static final String[] EV_VALUES = {"-2", "-1", "0", "+1", "+2"};

    private Context mContext;
    private CameraController mController;
    private final Map<Setting, String> mValues = new HashMap<Setting, String>();
    private final Map<Object, Integer> mZoomSteps = new HashMap<Object, Integer>();
    private final Map<String, String> mOrders = new HashMap<String, String>();
    private final List<SettingsListener> mListeners = new ArrayList<SettingsListener>();
    private boolean mVerticalSweepDisabled = false;
    private boolean mGpsProviderAvailable = false;
    private boolean mNetworkProviderAvailable = false;

    /**
     * @param context the CameraActivity
     */
    public CameraConfigManager(Context context) {
        mContext = context;
    }

    /**
     * Reads the settings and orders from the shared preferences; missing ones get their defaults.
     */
    public void readSharedPreferences() {
        SharedPreferences pref = getPreferences();
        for (Setting key : allSettings()) {
            mValues.put(key, pref.getString(prefKey(key), key.getDefault()));
        }
        mOrders.clear();
        for (Map.Entry<String, ?> entry : pref.getAll().entrySet()) {
            if (entry.getKey().startsWith(ORDER_KEY_CAMERA)
                    || entry.getKey().startsWith(ORDER_KEY_VIDEO)) {
                mOrders.put(entry.getKey(), (String) entry.getValue());
            }
        }
        checkSweepDirection();
    }

    /**
     * Writes the settings and orders to the shared preferences. Other entries of the file stay.
     */
    public void writeSharedPreferences() {
        SharedPreferences.Editor editor = getPreferences().edit();
        for (Map.Entry<Setting, String> entry : mValues.entrySet()) {
            editor.putString(prefKey(entry.getKey()), entry.getValue());
        }
        for (Map.Entry<String, String> entry : mOrders.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.commit();
    }

    /**
     * Sets the controller the settings are applied to.
     *
     * @return false if there is no controller for the camera
     */
    public boolean setController(int cameraId, CameraController controller) {
        mController = controller;
        return controller != null;
    }

    /** Forgets the controller. */
    public void releaseController() {
        mController = null;
    }

    /** Releases the listeners, the controller and the context. */
    public void release() {
        mListeners.clear();
        mController = null;
        mContext = null;
    }

    /** Registers a listener told of every change. */
    public void setListener(SettingsListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * When update is true (launch from the launcher), tells the listeners of every current
     * setting so that they show the values read from the preferences.
     */
    public void updateSettings(boolean update) {
        if (update) {
            for (CameraSettings key : CameraSettings.values()) {
                notifyListeners(key, get(key), false);
            }
        }
    }

    /**
     * Returns the value of a CameraSettings or VideoSettings key.
     */
    public String get(Object key) {
        String value = mValues.get(key);
        if (value == null && key instanceof Setting) {
            value = ((Setting) key).getDefault();
        }
        return value;
    }

    /**
     * Sets a value, applies it to the controller and tells the listeners when it changed.
     */
    public void set(Object key, String value) {
        Setting setting = (Setting) key;
        String old = get(setting);
        String oldDirection = get(CameraSettings.SWEEP_DIRECTION);
        mValues.put(setting, value);
        if (setting == CameraSettings.CAPTURING_MODE) {
            checkSweepDirection();
        }
        String direction = get(CameraSettings.SWEEP_DIRECTION);
        if (mController != null) {
            apply(setting);
            // Horizontal and vertical sweeps use different preview sizes.
            if (isVertical(oldDirection) != isVertical(direction)) {
                restartPreview(CameraSettings.SWEEP_DIRECTION);
            }
        }
        if (!value.equals(old)) {
            notifyListeners(key, value, true);
        }
        if (setting != CameraSettings.SWEEP_DIRECTION && !direction.equals(oldDirection)) {
            notifyListeners(CameraSettings.SWEEP_DIRECTION, direction, true);
        }
    }

    /**
     * Restarts the preview with the size of the current sweep direction.
     */
    public void restartPreview(Object category) {
        if (mController != null && (category == CameraSettings.SWEEP_DIRECTION
                || category == CameraSettings.CAPTURING_MODE)) {
            mController.restartPreview();
        }
    }

    /**
     * Applies every setting to the controller: capturing mode, sweep direction and resolution
     * first, since the stitching engine takes the direction and resolution only once selected.
     */
    public void setAllCameraSettings() {
        if (mController == null) {
            return;
        }
        apply(CameraSettings.CAPTURING_MODE);
        apply(CameraSettings.FOCUS_MODE);
        apply(CameraSettings.PHOTO_LIGHT);
        apply(CameraSettings.TOUCH_CAPTURE);
        apply(CameraSettings.GEO_TAG);
        apply(CameraSettings.SHUTTER_SOUND);
        apply(CameraSettings.SELF_TIMER);
        // The views (quick settings, mode button, status icons) show what they are told of.
        updateSettings(true);
    }

    private void apply(Setting key) {
        String value = get(key);
        if (key == CameraSettings.CAPTURING_MODE) {
            mController.setCapturingMode(value);
            apply(CameraSettings.SWEEP_DIRECTION);
        } else if (key == CameraSettings.SWEEP_DIRECTION) {
            mController.setSweepDirection(value);
            apply(CameraSettings.RESOLUTION);
        } else if (key == CameraSettings.RESOLUTION) {
            // Vertical sweeps use the 1280x720 preview (SweepCameraController.restartPreview).
            boolean vertical = isVertical(get(CameraSettings.SWEEP_DIRECTION));
            mController.setResolution(CameraConfig.getPictureWidth(value),
                    CameraConfig.getPictureHeight(value),
                    vertical ? 1280 : CameraConfig.getPreviewWidth(value),
                    vertical ? 720 : CameraConfig.getPreviewHeight(value));
        } else if (key == CameraSettings.FOCUS_MODE) {
            mController.setFocusMode(value);
        } else if (key == CameraSettings.PHOTO_LIGHT) {
            mController.setPhotoLight("PHOTOLIGHT_ON".equals(value));
        } else if (key == CameraSettings.TOUCH_CAPTURE) {
            // The capture button (SCREEN_BUTTON) and the view finder (VIEW_FINDER) take the
            // controller; each of them acts only under its own setting.
            mController.setTouchCapturingMode(!"OFF".equals(value));
        } else if (key == CameraSettings.GEO_TAG) {
            mController.setGeoTag("ON".equals(value));
        } else if (key == CameraSettings.SHUTTER_SOUND) {
            // Play mode is the index into CameraConfig.SOUND_PATHS; OFF takes the last one.
            mController.setPlayMode("OFF".equals(value) ? CameraConfig.SOUND_PATHS.length - 1 : 0);
        } else if (key == CameraSettings.SELF_TIMER) {
            mController.setSelfTimer(!"SELFTIMER_OFF".equals(value));
        }
    }

    /**
     * Returns the values a setting can take now.
     */
    public List<String> getValueList(Object key) {
        String mode = get(CameraSettings.CAPTURING_MODE);
        List<String> list = new ArrayList<String>(Arrays.asList(((Setting) key).getValues()));
        if (key == CameraSettings.RESOLUTION && !"PANORAMA_3D".equals(mode)) {
            // The resolutions are those of the 3D panorama.
            list.retainAll(Arrays.asList(get(key)));
        } else if (key == CameraSettings.SWEEP_DIRECTION) {
            if (!"PANORAMA_2D".equals(mode)) {
                // 3D panorama and multi-angle sweep left to right only (the engine's direction 0).
                list.retainAll(Arrays.asList("LEFT_2_RIGHT"));
            } else if (mVerticalSweepDisabled) {
                // Vertical sweeps need the 720p preview callback.
                list.remove("TOP_2_BOTTOM");
                list.remove("BOTTOM_2_TOP");
            }
        }
        return list;
    }

    /** Returns true if the user can choose among more than one value. */
    public boolean isSelectable(Object key) {
        return getValueList(key).size() > 1;
    }

    /** Removes the vertical sweep directions (no 720p preview callback on the device). */
    public void disableVerticalSweepDirectionList() {
        mVerticalSweepDisabled = true;
    }

    /**
     * Leaves the 2D sweep panorama on a default launch: it is entered from the mode selector only.
     */
    public void cancelPanorama2D() {
        if ("PANORAMA_2D".equals(get(CameraSettings.CAPTURING_MODE))) {
            set(CameraSettings.CAPTURING_MODE, "PANORAMA_3D");
        }
    }

    /** Returns the zoom step of a ZOOM_STEP key. */
    public int getZoomStep(Object key) {
        Integer step = mZoomSteps.get(key);
        return step == null ? 0 : step;
    }

    /** Sets the zoom step of a ZOOM_STEP key. */
    public void setZoomStep(Object key, int step) {
        mZoomSteps.put(key, step);
    }

    /** Returns the EV labels, centred on "0". */
    public static String[] getEV() {
        return EV_VALUES.clone();
    }

    /** Returns the stored order of the settings buttons, or null. */
    public String getCameraOrder(String curMode, String subMode) {
        return mOrders.get(ORDER_KEY_CAMERA + curMode + "." + subMode);
    }

    /** Stores the order of the settings buttons. */
    public void setCameraOrder(String order, String curMode, String subMode) {
        mOrders.put(ORDER_KEY_CAMERA + curMode + "." + subMode, order);
    }

    /** Returns the stored order of the video settings buttons, or null. */
    public String getVideoOrder(String curMode) {
        return mOrders.get(ORDER_KEY_VIDEO + curMode);
    }

    /** Stores the order of the video settings buttons. */
    public void setVideoOrder(String order, String curMode) {
        mOrders.put(ORDER_KEY_VIDEO + curMode, order);
    }

    /** Returns all video settings. */
    public EnumMap<VideoSettings, String> getVideoSettings() {
        EnumMap<VideoSettings, String> map = new EnumMap<VideoSettings, String>(VideoSettings.class);
        for (VideoSettings key : VideoSettings.values()) {
            map.put(key, get(key));
        }
        return map;
    }

    /** Returns the EXTRA_OUTPUT uri of an IMAGE_CAPTURE request, or null. */
    public Uri getExtraOutput() {
        Intent intent = getCaptureIntent();
        return intent == null ? null : (Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }

    /** Returns the "crop" extra of an IMAGE_CAPTURE request, or null. */
    public String getCropValue() {
        Intent intent = getCaptureIntent();
        return intent == null ? null : intent.getStringExtra("crop");
    }

    /** Returns true if the IMAGE_CAPTURE request's output uri is a MediaStore one. */
    public boolean isRequestedToSaveToMediaStoreUri() {
        Uri uri = getExtraOutput();
        return uri != null && MediaStore.AUTHORITY.equals(uri.getAuthority());
    }

    /** Returns true if the shutter sound cannot be muted; this build lets it be. */
    public boolean isForceSound() {
        return false;
    }

    /** Reads which location providers are enabled. */
    public void updateLocationServiceAvailable() {
        LocationManager manager =
                (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        mGpsProviderAvailable = manager != null
                && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        mNetworkProviderAvailable = manager != null
                && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public boolean canUseGpsProvider() {
        return mGpsProviderAvailable;
    }

    public boolean canUseNetworkProvider() {
        return mNetworkProviderAvailable;
    }

    public boolean canUseAnyLocationProvider() {
        return mGpsProviderAvailable || mNetworkProviderAvailable;
    }

    /** Returns true if the device has a front camera. */
    public static boolean isFrontCameraSupported() {
        return CameraDevice.getNumberOfCameras() > 1;
    }

    /** Returns true if the device has a camera key. */
    public static boolean hasShutterKey() {
        return KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_CAMERA);
    }

    /**
     * Returns the storage type of the DESTINATION_TO_SAVE setting, which holds the type itself.
     */
    public static String getExternalStorageType(String destination) {
        return destination;
    }

    private Intent getCaptureIntent() {
        Intent intent = ((Activity) mContext).getIntent();
        return intent != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())
                ? intent : null;
    }

    private void notifyListeners(Object key, String value, boolean changed) {
        for (SettingsListener listener : new ArrayList<SettingsListener>(mListeners)) {
            listener.onSettingsChanged(key, value, changed);
        }
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static List<Setting> allSettings() {
        List<Setting> list = new ArrayList<Setting>();
        list.addAll(Arrays.asList(CameraSettings.values()));
        list.addAll(Arrays.asList(VideoSettings.values()));
        return list;
    }

    private static String prefKey(Setting key) {
        return key.getClass().getSimpleName() + "." + key.name();
    }

    /** The sweep direction must be one the capturing mode can take. */
    private void checkSweepDirection() {
        if (!getValueList(CameraSettings.SWEEP_DIRECTION)
                .contains(get(CameraSettings.SWEEP_DIRECTION))) {
            mValues.put(CameraSettings.SWEEP_DIRECTION, "LEFT_2_RIGHT");
        }
    }

    private static boolean isVertical(String direction) {
        return "TOP_2_BOTTOM".equals(direction) || "BOTTOM_2_TOP".equals(direction);
    }
}
