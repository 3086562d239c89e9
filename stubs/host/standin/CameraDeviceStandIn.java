/*
 * Stands in for the phone's camera hardware, memory card and media files under Robolectric (which
 * has ShadowCamera, ShadowSurfaceView, ShadowMediaPlayer, ShadowEnvironment and ShadowStatFs, but
 * no device behind them): the back camera's info, the preview sizes, formats, modes and vendor
 * "semc-*" parameters the app checks, a mounted memory card with free space, the shutter/focus
 * sound files ShutterToneGenerator plays, the preview surface the window system
 * announces (landscape, sized as the app laid out its SurfaceView), and preview frames: a sweep of
 * the camera across a scene (an image, or a generated test pattern), a window sliding across it one
 * frame at a time, delivered into the app's callback buffers as the camera driver does.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.sonyericsson.android.camera3d.CameraActivity;
import com.sonyericsson.android.camera3d.CameraConfig;
import com.sonyericsson.android.camera3d.StitchEngineWrapper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

public final class CameraDeviceStandIn {

    /**
     * A sweep gives up when no frame could be delivered and nothing happened for this long; a
     * store on a loaded machine may take a good part of it.
     */
    private static final long SETTLE_MS = 60000;

    /** Per camera: how many entries of its callback-buffer list have been taken. */
    private static final Map<Camera, int[]> sTakenBuffers = new WeakHashMap<Camera, int[]>();

    private static Application sWatchedApplication;
    private static long sLastIdle;

    private CameraDeviceStandIn() {
    }

    /**
     * Sets up the device before CameraActivity starts: the back camera (id 0) with its parameters,
     * the sound files, the memory card, and the surface announcement after each resume of a
     * CameraActivity.
     */
    public static void install() {
        // ShadowCamera's camera table outlives a test; each test starts with a fresh device.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The sensor is mounted landscape: CameraDevice.setDisplayOrientation turns this into 0.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);

        // ShadowCamera keeps the parameters made at a camera id's first open and hands the same
        // object to every later open, so the device's values are written into it here.
        Camera camera = Camera.open(0);
        Camera.Parameters params = camera.getParameters();
        params.set("preview-size-values", "1600x1200,1280x720,640x480");
        params.setPreviewFormat(ImageFormat.NV21);
        params.set("preview-fps-range-values",
                "(10000,20000),(20000,20000),(10000,30000),(30000,30000)");
        params.setPreviewFpsRange(10000, 30000);
        params.set("focus-mode-values", "continuous-video,fixed,macro,auto");
        params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        params.set("flash-mode-values", "off,torch");
        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        params.set("min-exposure-compensation", -6);
        params.set("max-exposure-compensation", 6);
        params.set("exposure-compensation-step", "0.333333");
        params.set("picture-size-values", "3264x2448,2592x1944,2048x1536,1280x720,640x480");
        params.set("semc-extension-version", "1.0");
        // Five focus areas (top, left, centre, right, bottom) in percent of the largest picture.
        params.set("semc-multi-focus-rects",
                "(45,18,10,14),(18,43,10,14),(45,43,10,14),(72,43,10,14),(45,68,10,14)");
        params.set("semc-max-multi-focus-num", 5);
        params.set("semc-720p-preview-callback-unavailable", "false");
        params.set("semc-scene-detect-supported", "true");
        params.set("semc-max-zoom", 16);
        camera.release();

        for (String path : CameraConfig.SOUND_PATHS) {
            for (String name : CameraConfig.SOUND_NAMES) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path + name),
                        new ShadowMediaPlayer.MediaInfo(500, 0));
            }
        }

        // The memory card: mounted, 8 GB with 4 GB free (StatFs blocks of 4 KB).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2 << 20, 1 << 20,
                1 << 20);

        Application app = RuntimeEnvironment.getApplication();
        if (sWatchedApplication != app) {
            sWatchedApplication = app;
            app.registerActivityLifecycleCallbacks(new SurfaceAnnouncer());
        }
    }

    /**
     * Announces the preview surface of the activity's SurfaceView, as the window system does once
     * the window is shown: surfaceCreated, then surfaceChanged in landscape with the size the app
     * gave the view (or the display's, when that is not a landscape size).
     */
    private static void emitSurface(Activity activity) {
        SurfaceView view = findSurfaceView(activity.getWindow().getDecorView());
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        int width = lp == null ? 0 : lp.width;
        int height = lp == null ? 0 : lp.height;
        if (height <= 0 || width <= height) {
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            width = Math.max(dm.widthPixels, dm.heightPixels);
            height = Math.min(dm.widthPixels, dm.heightPixels);
        }
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGB_565, width, height);
    }

    /**
     * Moves the camera across a scene: frame i shows the preview-sized window of the scene moved
     * i * step pixels in the sweep direction from where that direction starts (a window reaching
     * the scene's end stays there). Frames come at the preview frame rate the app set (or every
     * intervalMs), only while a preview callback is set, each into the callback buffer the app
     * handed back last (one frame in flight). Between frames the main looper runs, its clock
     * following real time.
     *
     * @param activity the started CameraActivity
     * @param scene the scene, scaled so its side across the sweep fits the preview; null for
     *        testPattern of a fitting size
     * @param direction StitchEngineWrapper.SWEEP_DIRECTION_*: where the camera moves
     * @param step pixels moved per frame: 0 for a camera that does not move, large for a jump
     * @param intervalMs time between frames; 0 for the frame rate of the preview fps range
     * @param maxFrames frames delivered at most
     * @param until checked after each looper run; the sweep ends when it is true
     * @return true when until became true, false when nothing happened for 60 s after the last
     *         frame
     */
    public static boolean sweep(CameraActivity activity, BufferedImage scene, int direction,
            int step, long intervalMs, int maxFrames, BooleanSupplier until)
            throws InterruptedException {
        Camera camera = activity.getCameraDevice().getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        boolean horizontal = direction == StitchEngineWrapper.SWEEP_DIRECTION_LEFT_TO_RIGHT
                || direction == StitchEngineWrapper.SWEEP_DIRECTION_RIGHT_TO_LEFT;
        if (scene == null) {
            scene = horizontal
                    ? testPattern(2 * size.width + 6000, size.height)
                    : testPattern(size.width, 2 * size.height + 6000);
        }
        Nv21Scene picture = new Nv21Scene(scene, horizontal, size.width, size.height);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        if (intervalMs <= 0) {
            int[] fps = new int[2];
            camera.getParameters().getPreviewFpsRange(fps);
            intervalMs = 1000000 / fps[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
        }
        int fed = 0;
        long last = System.currentTimeMillis();
        long due = last;
        sLastIdle = last;
        while (true) {
            idleMainLooper();
            if (until.getAsBoolean()) {
                return true;
            }
            long now = System.currentTimeMillis();
            byte[] buffer = fed < maxFrames && now >= due ? takeCallbackBuffer(camera) : null;
            if (buffer != null) {
                picture.frame(direction, fed * step, size.width, size.height, frame);
                System.arraycopy(frame, 0, buffer, 0, Math.min(frame.length, buffer.length));
                shadowOf(camera).invokePreviewCallback(buffer);
                fed++;
                last = now;
                due = now + intervalMs;
            } else if (System.currentTimeMillis() - last > SETTLE_MS) {
                return false;
            } else {
                Thread.sleep(2);
            }
        }
    }

    /**
     * A scene of the given size with detail everywhere and nothing repeating: a colour gradient
     * under randomly placed and coloured boxes (the same every time).
     */
    public static BufferedImage testPattern(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        for (int x = 0; x < width; x += 8) {
            g.setColor(new Color(Color.HSBtoRGB((float) x / width, 0.5f, 0.8f)));
            g.fillRect(x, 0, 8, height);
        }
        Random random = new Random(3);
        int boxes = width * height / 4000;
        for (int i = 0; i < boxes; i++) {
            g.setColor(new Color(random.nextInt(0x1000000)));
            g.fillRect(random.nextInt(width), random.nextInt(height),
                    8 + random.nextInt(120), 8 + random.nextInt(120));
        }
        g.dispose();
        return image;
    }

    /**
     * The newest callback buffer the app has handed the camera since the last frame, or null when
     * there is none or no preview callback is set.
     */
    private static byte[] takeCallbackBuffer(Camera camera) {
        ShadowCamera shadow = shadowOf(camera);
        if (ReflectionHelpers.getField(shadow, "previewCallback") == null) {
            return null;
        }
        List<byte[]> buffers = shadow.getAddedCallbackBuffers();
        int[] taken = sTakenBuffers.computeIfAbsent(camera, c -> new int[1]);
        int count = buffers.size();
        if (count <= taken[0]) {
            return null;
        }
        taken[0] = count;
        return buffers.get(count - 1);
    }

    /** Runs the main looper, moving its clock on by the real time since the last run. */
    private static void idleMainLooper() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - sLastIdle));
        sLastIdle = now;
    }

    private static SurfaceView findSurfaceView(View view) {
        if (view instanceof SurfaceView) {
            return (SurfaceView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                SurfaceView found = findSurfaceView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Announces the surface once a CameraActivity has resumed. */
    private static final class SurfaceAnnouncer implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityPostResumed(final Activity activity) {
            if (activity instanceof CameraActivity) {
                new Handler(Looper.getMainLooper()).post(() -> emitSurface(activity));
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    /** The scene as one NV21 picture whose side across the sweep equals the preview's. */
    private static final class Nv21Scene {
        private final int mWidth;
        private final int mHeight;
        private final byte[] mData;

        Nv21Scene(BufferedImage scene, boolean horizontal, int previewWidth, int previewHeight) {
            double scale = horizontal
                    ? (double) previewHeight / scene.getHeight()
                    : (double) previewWidth / scene.getWidth();
            int width = Math.max(previewWidth, (int) Math.round(scene.getWidth() * scale)) & ~1;
            int height = Math.max(previewHeight, (int) Math.round(scene.getHeight() * scale)) & ~1;
            if (width != scene.getWidth() || height != scene.getHeight()) {
                BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = scaled.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(scene, 0, 0, width, height, null);
                g.dispose();
                scene = scaled;
            }
            mWidth = width;
            mHeight = height;
            mData = new byte[width * height * 3 / 2];
            int[] row = new int[width];
            for (int y = 0; y < height; y++) {
                scene.getRGB(0, y, width, 1, row, 0, width);
                for (int x = 0; x < width; x++) {
                    int r = (row[x] >> 16) & 0xff;
                    int g = (row[x] >> 8) & 0xff;
                    int b = row[x] & 0xff;
                    // Full-range BT.601 (JFIF), chroma from the top-left pixel of each 2x2 block.
                    mData[y * width + x] = (byte) (0.299f * r + 0.587f * g + 0.114f * b);
                    if ((y & 1) == 0 && (x & 1) == 0) {
                        int vu = width * height + (y / 2) * width + x;
                        mData[vu] = (byte) (0.5f * r - 0.418688f * g - 0.081312f * b + 128);
                        mData[vu + 1] = (byte) (-0.168736f * r - 0.331264f * g + 0.5f * b + 128);
                    }
                }
            }
        }

        /** Writes the NV21 preview window moved distance pixels along the sweep into frame. */
        void frame(int direction, int distance, int width, int height, byte[] frame) {
            int maxX = mWidth - width;
            int maxY = mHeight - height;
            int x = maxX / 2;
            int y = maxY / 2;
            switch (direction) {
                case StitchEngineWrapper.SWEEP_DIRECTION_LEFT_TO_RIGHT:
                    x = Math.min(distance, maxX);
                    break;
                case StitchEngineWrapper.SWEEP_DIRECTION_RIGHT_TO_LEFT:
                    x = Math.max(maxX - distance, 0);
                    break;
                case StitchEngineWrapper.SWEEP_DIRECTION_TOP_TO_BOTTOM:
                    y = Math.min(distance, maxY);
                    break;
                default:
                    y = Math.max(maxY - distance, 0);
                    break;
            }
            for (int r = 0; r < height; r++) {
                System.arraycopy(mData, (y + r) * mWidth + x, frame, r * width, width);
            }
            int chroma = mWidth * mHeight + (y / 2) * mWidth + (x & ~1);
            for (int r = 0; r < height / 2; r++) {
                System.arraycopy(mData, chroma + r * mWidth, frame, width * height + r * width,
                        width);
            }
        }
    }
}
