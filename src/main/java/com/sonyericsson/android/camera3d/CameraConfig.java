package com.sonyericsson.android.camera3d;

import android.content.pm.ResolveInfo;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fixed configuration of the camera: picture and preview sizes per resolution, timer and sound
 * constants, and the ids used by the performance measurement.
 */
public class CameraConfig {

    /**
     * Layout orientation of the screen.
     */
    public enum LayoutOrientation {
        Portrait, ReverseLandscape, ReversePortrait, Landscape, Unknown
    }

    /**
     * Ids of the points measured by MeasurePerformance2.
     */
    public enum PerformanceIds {
        STARTUP_TIME,
        ON_CREATE,
        INFLATE_VIEWS,
        ON_START,
        ON_RESUME,
        OPEN_CAMERA,
        ON_STOP,
        ON_PAUSE,
        ON_RESTART,
        ON_DESTROY,
        PRESS_SHUTTER_KEY_START,
        HANDLE_EVENT,
        START_PREVIEW,
        AUTOFOCUS,
        SHUTTER_TRANSITION,
        TAKE_PICTURE_START,
        SAVING_TIME_PHOTO_EACH_SIZE,
        RAW_DATA_CALLBACK_START,
        RAW_DATA_CALLBACK_END,
        SCENE_RECOGNITION,
        VIEWFINDER_CONSTRUCTOR,
        HANDLE_STORE_DONE_START,
        FACE_DETECTION_SEARCH,
        JPEG_DATA_CALLBACK_START,
        DISPATCH_DRAW,
        GET_LOCATION_INFORMATION,
        GPS_ACQUIRING_TIME,
        LAUNCH_MEDIASCAPE_PLAYBACK_START,
        LAUNCH_MEDIASCAPE_PLAYBACK_END,
        MSG_ON_STORE_CALLBACK_START,
        MSG_ON_STORE_CALLBACK_END,
        NOTIFY_STORE_COMPLETE,
        STORE_DATA_INTO_SD_CARD
    }

    /** Resolution value: standard 3D sweep panorama. */
    public static final String RESOLUTION_STANDARD = "PANORAMA_3D_STANDARD";
    /** Resolution value: 16:9 3D sweep panorama. */
    public static final String RESOLUTION_16_BY_9 = "PANORAMA_3D_16_BY_9";

    /**
     * Picture sizes (sweep length x breadth) and preview sizes per resolution. The breadth must
     * not exceed the preview height, and preview height x sweep length x 1.5 must fit the
     * 9,431,040-byte stitching buffers (YuvOutBuffer).
     */
    private static final Map<String, int[]> sSizes = new HashMap<String, int[]>();
    static {
        sSizes.put(RESOLUTION_STANDARD, new int[] {4912, 1080, 1600, 1200});
        sSizes.put(RESOLUTION_16_BY_9, new int[] {1920, 1080, 1600, 1200});
    }

    /** Average size in KB of the files stored for one shot, per resolution. */
    public static final Map<String, Long> sPictureSizesMap = new HashMap<String, Long>();
    /** Largest size in KB of the files stored for one shot, per resolution. */
    public static final Map<String, Long> sPictureMaxSizesMap = new HashMap<String, Long>();
    static {
        sPictureSizesMap.put(RESOLUTION_STANDARD, 4500L);
        sPictureSizesMap.put(RESOLUTION_16_BY_9, 2000L);
        sPictureMaxSizesMap.put(RESOLUTION_STANDARD, 7000L);
        sPictureMaxSizesMap.put(RESOLUTION_16_BY_9, 3000L);
    }

    /** Average time in ms the auto focus takes before a self-timer shot. */
    public static final int AF_DELAY_AVERAGE_TIME = 500;

    /** Upper bounds in ms of the remaining time of each self-timer blinking level. */
    public static final int[] SELF_TIMER_LEVELS = {3000, 10000};
    /** Blinking interval in ms of each self-timer level (level 0 blinks on every tick). */
    public static final int[] SELF_TIMER_INTERVALS = {250, 1000};

    /** Directories of the sound sets; the last one holds the AF and self-timer sounds. */
    public static final String[] SOUND_PATHS = {
        "/system/media/audio/camera/sound1/",
        "/system/media/audio/camera/sound0/"
    };
    /** Sound file names, indexed by ShutterToneGenerator.SOUND_*. */
    public static final String[] SOUND_NAMES = {
        "af_success.m4a",
        "selftimer_2sec.m4a",
        "selftimer_10sec.m4a",
        "shutter.m4a",
        "video.m4a"
    };
    /** Sounds played through SoundPool (slot 0 is the error sound). */
    public static final int[] SOUND_RESOURCES = {
        R.raw.fx_tribeep_02
    };

    /** NV21 luma of the gray filler. */
    public static final byte[] IMAGE_FILLER_Y = {(byte) 0x80, (byte) 0x80};
    /** NV21 luma of the dark gray filler. */
    public static final byte[] IMAGE_FILLER_Y_DARK = {(byte) 0x40, (byte) 0x40};
    /** NV21 chroma (V, U) of both fillers: no colour. */
    public static final byte[] IMAGE_FILLER_UV = {(byte) 0x80, (byte) 0x80};

    /** Packages that cannot take a shared MPO file. */
    private static final String[] SHARE_EXCLUDES = {
        "com.android.mms"
    };

    private CameraConfig() {
    }

    /** Returns the picture width (sweep length) of the resolution. */
    public static int getPictureWidth(String resolution) {
        return getSizes(resolution)[0];
    }

    /** Returns the picture height (breadth) of the resolution. */
    public static int getPictureHeight(String resolution) {
        return getSizes(resolution)[1];
    }

    /** Returns the preview width of the resolution. */
    public static int getPreviewWidth(String resolution) {
        return getSizes(resolution)[2];
    }

    /** Returns the preview height of the resolution. */
    public static int getPreviewHeight(String resolution) {
        return getSizes(resolution)[3];
    }

    private static int[] getSizes(String resolution) {
        int[] sizes = sSizes.get(resolution);
        return sizes != null ? sizes : sSizes.get(RESOLUTION_STANDARD);
    }

    /**
     * Returns a new rectangle with the size of the touch AF area for the preview size.
     */
    public static Rect getAfPos(int previewWidth, int previewHeight) {
        int side = Math.min(previewWidth, previewHeight) / 5;
        return new Rect(0, 0, side, side);
    }

    /** Returns the packages to leave out of the share targets of an MPO file. */
    public static String[] getShareExcludes() {
        return SHARE_EXCLUDES.clone();
    }

    /** Returns the share targets whose package is not one of excludes. */
    public static List<ResolveInfo> removeShareExcludes(List<ResolveInfo> list,
            String[] excludes) {
        List<ResolveInfo> result = new ArrayList<ResolveInfo>();
        List<String> excluded = Arrays.asList(excludes);
        for (ResolveInfo info : list) {
            if (info.activityInfo == null
                    || !excluded.contains(info.activityInfo.packageName)) {
                result.add(info);
            }
        }
        return result;
    }
}
