/*
 * Launcher (host stand-in): starts one of the program's activities under Robolectric the way the
 * home screen or another app would, as
 *   mvn -q test -Dtest=Launch -Dlaunch=<activity class>
 *   [-Daction=.. -Ddata=.. -Dtype=.. -Dextras=k=v,..]
 *   [-Dtv=<HdmiServiceStandIn.FORMAT_* flags of a TV plugged in before the start; the 3D
 *   notice's 2 s are let pass>]
 *   [-Dsweep=<scene image or 'pattern'>: CameraActivity takes a sweep shot across that scene]
 * The camera device and the HDMI control service are the stand-ins CameraDeviceStandIn and
 * HdmiServiceStandIn.
 * It takes the activity through create, start, resume and visible, idles the main looper, saves a
 * screenshot of its window to target/screens/<ActivityName>.png and prints the texts on screen,
 * those of a showing dialog too.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sonyericsson.android.camera3d.CameraActivity;
import com.sonyericsson.android.camera3d.CameraConfigManager;
import com.sonyericsson.android.camera3d.CameraConfigManager.CameraSettings;
import com.sonyericsson.android.camera3d.ImageManager;
import com.sonyericsson.android.camera3d.TakenStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        String name = System.getProperty("launch");
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("give -Dlaunch=<activity class>");
        }
        RuntimeEnvironment.setQualifiers(
                System.getProperty("qualifiers", "w854dp-h480dp-land-mdpi"));
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        Intent intent = buildIntent(cls);
        if (CameraActivity.class.isAssignableFrom(cls)) {
            CameraDeviceStandIn.install();
            if (System.getProperty("sweep") != null) {
                MediaStoreStandIn.install();
            }
        }
        HdmiServiceStandIn hdmi = HdmiServiceStandIn.install();
        if (System.getProperty("tv") != null) {
            hdmi.connectTv(Integer.decode(System.getProperty("tv")));
        }

        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // With a TV the player shows its 3D notice for 2 s, then the 3D output.
        for (int i = System.getProperty("tv") != null ? 60 : 0; i > 0; i--) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        if (System.getProperty("sweep") != null) {
            sweep((CameraActivity) activity, System.getProperty("sweep"));
        }

        File png = screenshot(activity, cls.getSimpleName());
        System.out.println("screenshot: " + png.getPath());
        StringBuilder texts = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        System.out.print("texts on screen:\n" + texts);
        System.out.println("finishing: " + activity.isFinishing());
    }

    /**
     * The user's part of a sweep shot: half-presses and presses the camera key, then the device
     * stand-in moves the camera across the scene (in the set sweep direction for 2D panorama, left
     * to right otherwise) until the store completes, or a message shows while no store runs;
     * prints the stored files.
     */
    static void sweep(CameraActivity activity, String scenePath) throws Exception {
        BufferedImage scene = scenePath.equals("pattern") ? null
                : ImageIO.read(new File(scenePath));
        final boolean[] stored = new boolean[1];
        activity.getImageManager().addStoreDataCallback(new ImageManager.StoreDataCallback() {
            @Override
            public void onStoreProgress(int progress, int total) {
            }

            @Override
            public void onStoreComplete(TakenStatus status, int result, String path, Uri uri) {
                stored[0] = true;
                System.out.println("store result " + result + ": " + path + " " + uri);
            }
        });
        CameraConfigManager config = activity.getCameraConfigManager();
        int direction = "PANORAMA_2D".equals(config.get(CameraSettings.CAPTURING_MODE))
                ? Arrays.asList("LEFT_2_RIGHT", "RIGHT_2_LEFT", "TOP_2_BOTTOM", "BOTTOM_2_TOP")
                        .indexOf(config.get(CameraSettings.SWEEP_DIRECTION)) : 0;
        for (int key : new int[] {KeyEvent.KEYCODE_FOCUS, KeyEvent.KEYCODE_CAMERA}) {
            activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
            shadowOf(Looper.getMainLooper()).idle();
        }
        CameraDeviceStandIn.sweep(activity, scene, Math.max(direction, 0), 50, 40, 400, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return stored[0] || dialog != null && dialog.isShowing()
                    && !(dialog instanceof ProgressDialog)
                    && !activity.getImageManager().isStoring();
        });
        // The photo stack loads the new shot's thumbnail in the background.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        File[] dirs = dcim.listFiles((dir, name) -> name.matches("\\d{3}ANDRO"));
        // Robolectric's storage goes with the run: the files are kept beside the screenshot.
        File keep = new File(System.getProperty("screens", "target/screens"));
        keep.mkdirs();
        for (File dir : dirs == null ? new File[0] : dirs) {
            File[] files = dir.listFiles();
            Arrays.sort(files);
            for (File file : files) {
                File copy = new File(keep, file.getName());
                Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                System.out.println("stored file: " + dir.getName() + "/" + file.getName() + " ("
                        + file.length() + " bytes), kept as " + copy.getPath());
            }
        }
    }

    /** The intent the home screen or another app sends, from the -D arguments. */
    static Intent buildIntent(Class<? extends Activity> cls) {
        Intent intent = new Intent(System.getProperty("action", Intent.ACTION_MAIN));
        intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), cls));
        String data = System.getProperty("data");
        String type = System.getProperty("type");
        if (data != null && type != null) {
            intent.setDataAndType(Uri.parse(data), type);
        } else if (data != null) {
            intent.setData(Uri.parse(data));
        } else if (type != null) {
            intent.setType(type);
        }
        String extras = System.getProperty("extras");
        if (extras != null && !extras.isEmpty()) {
            for (String pair : extras.split(",")) {
                int eq = pair.indexOf('=');
                String key = pair.substring(0, eq);
                String value = pair.substring(eq + 1);
                if (value.equals("true") || value.equals("false")) {
                    intent.putExtra(key, Boolean.parseBoolean(value));
                } else {
                    intent.putExtra(key, value);
                }
            }
        }
        return intent;
    }

    /** Draws the activity's window into a PNG under target/screens. */
    static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = root.getWidth();
        int h = root.getHeight();
        if (w == 0 || h == 0) {
            w = activity.getResources().getDisplayMetrics().widthPixels;
            h = activity.getResources().getDisplayMetrics().heightPixels;
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("screens", "target/screens"));
        dir.mkdirs();
        File png = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    /** Texts of the visible TextViews, one a line. */
    static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.append("  ").append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }
}
