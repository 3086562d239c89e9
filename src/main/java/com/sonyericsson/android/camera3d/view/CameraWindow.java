/*
 * A FrameLayout that hosts the still-camera viewfinder UI. It owns the preview SurfaceView, the
 * autofocus rectangles, the settings and capturing-mode controllers, the photo stack, the panorama
 * sweeper guide and the store-progress view, and it listens to orientation, GPS, storage, settings
 * and photo-stack events. Calls must come in order: the constructors create the handler and
 * surface view, onFinishInflate measures the display and places the surface view, setup() fetches
 * the managers from the CameraActivity context, and prepare() builds every sub-view before
 * registering listeners. Most outside requests become messages to DrawHandler, which runs the
 * matching private method on the thread that created the window. release() drops pending messages,
 * children and callbacks.
 */
package com.sonyericsson.android.camera3d.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonyericsson.android.camera.capturingmodeselector.CapturingModeSelectorButtonView;
import com.sonyericsson.android.camera.capturingmodeselector.CapturingModeSelectorController;
import com.sonyericsson.android.camera.capturingmodeselector.CapturingModeSelectorController.CapturingModeId;
import com.sonyericsson.android.camera.capturingmodeselector.CapturingModeSelectorController.OnCapturingModeSelecterStateListener;
import com.sonyericsson.android.camera.photostack.PhotoStack;
import com.sonyericsson.android.camera.photostack.PhotoStack.ContentMode;
import com.sonyericsson.android.camera.photostack.PhotoStack.PhotoStackStateListener;
import com.sonyericsson.android.camera.photostack.PhotoStack.SecurityLevel;
import com.sonyericsson.android.camera.photostack.PhotoStack.State;
import com.sonyericsson.android.camera.photostack.PhotoStackView;
import com.sonyericsson.android.camera3d.BaseController;
import com.sonyericsson.android.camera3d.CameraActivity;
import com.sonyericsson.android.camera3d.CameraConfig;
import com.sonyericsson.android.camera3d.CameraConfigManager;
import com.sonyericsson.android.camera3d.CameraConfigManager.CameraSettings;
import com.sonyericsson.android.camera3d.CameraConfigManager.SettingsListener;
import com.sonyericsson.android.camera3d.ControllerManager;
import com.sonyericsson.android.camera3d.DcfPathBuilder;
import com.sonyericsson.android.camera3d.ExtendedActivity;
import com.sonyericsson.android.camera3d.ExtendedActivity.ExternalStorageListener;
import com.sonyericsson.android.camera3d.ExtendedActivity.OrientationListener;
import com.sonyericsson.android.camera3d.ImageManager;
import com.sonyericsson.android.camera3d.ImageManager.CaptureRemainListener;
import com.sonyericsson.android.camera3d.ImageManager.GpsAcquiredListener;
import com.sonyericsson.android.camera3d.R;
import com.sonyericsson.android.camera3d.TakenStatus;
import com.sonyericsson.android.camera3d.util.ApplicationLauncher;
import com.sonyericsson.android.camera3d.util.CameraLogger;
import com.sonyericsson.android.camera3d.util.ImageLoader;
import com.sonyericsson.android.camera3d.util.MeasurePerformance2;
import com.sonyericsson.android.camera3d.view.settings.SettingsController;
import com.sonyericsson.android.camera3d.view.settings.SettingsController.OnSettingsStateListener;
import com.sonyericsson.android.camera3d.view.sweeper.PanoramaSweeper;
import com.sonyericsson.cameraextension.CameraExtension.AutoFocusResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The context is treated as a CameraActivity throughout; every cast of getContext() to
 * CameraActivity or Activity throws ClassCastException if the window is inflated under any other
 * context.
 */
public class CameraWindow extends FrameLayout implements OrientationListener, GpsAcquiredListener,
        CaptureRemainListener, ExternalStorageListener, SettingsListener, OnCapturingModeSelecterStateListener,
        OnSettingsStateListener, PhotoStackStateListener {

    public static final String TAG = "CameraWindow";

    /**
     * Geotag setting values.
     */
    public static final int GEOTAG_OFF = 0;
    public static final int GEOTAG_ON = 1;
    /**
     * GPS status codes passed through setNotificationGps to the landscape notification's
     * onGpsStatusChanged. onAcquired picks 3, 4 or 5, and onLost picks 2.
     */
    public static final int GPS_ACQUIRED_GPS = 3;
    public static final int GPS_ACQUIRED_GPS_AND_NETWORK = 5;
    public static final int GPS_ACQUIRED_NETWORK = 4;
    public static final int GPS_ACQUIRING = 2;
    /**
     * Size classes derived from screen density in getDisplaySize. DISPLAY_SIZE_SMALL selects the
     * alternative sizing branches in convertPreviewToSurface and the two-argument convertSurface
     * methods.
     */
    public static final int DISPLAY_SIZE_LARGE = 0;
    public static final int DISPLAY_SIZE_SMALL = 1;

    /**
     * Message arg2 values that carry the showOtherFaceRectangles flag, because Message args are
     * ints and cannot hold a boolean directly.
     */
    private static final int DISABLE_OTHER_FACERECTANGLES = 0;
    private static final int ENABLE_OTHER_FACERECTANGLES = 1;

    /**
     * The "what" codes handled by DrawHandler. release() removes every code from 0 up to
     * MSG_VALUE_MAX - 1, so any new code must stay below MSG_VALUE_MAX to be cancelled there.
     */
    private static final int MSG_SETUP_WINDOW_CAMERA = 0;
    private static final int MSG_SETUP_WINDOW_VIDEO = 1;
    private static final int MSG_SHOW_DEFAULT_VIEW_CAMERA = 2;
    private static final int MSG_SHOW_DEFAULT_VIEW_VIDEO = 3;
    private static final int MSG_HIDE_DEFAULT_VIEW_CAMERA = 4;
    private static final int MSG_HIDE_DEFAULT_VIEW_VIDEO = 5;
    private static final int MSG_SHOW_AF_INDICATOR = 6;
    private static final int MSG_SHOW_FACE_RECTANGLES = 7;
    private static final int MSG_HIDE_AF_INDICATOR = 8;
    private static final int MSG_HIDE_FACE_RECTANGLES = 9;
    private static final int MSG_SET_INDICATOR_COLOR = 10;
    private static final int MSG_SHOW_ZOOMBAR = 11;
    private static final int MSG_HIDE_ZOOMBAR = 12;
    private static final int MSG_SET_FOCUS_MODE = 13;
    private static final int MSG_SET_NOTIFICATION_GPS = 14;
    private static final int MSG_SET_NOTIFICATION_SCENE = 15;
    private static final int MSG_SHOW_NOTIFICATION_MACRO = 16;
    private static final int MSG_HIDE_NOTIFICATION_MACRO = 17;
    private static final int MSG_SHOW_AUTO_FOCUS = 18;
    private static final int MSG_SHOW_SELFTIMER = 19;
    private static final int MSG_HIDE_AUTO_FOCUS = 20;
    private static final int MSG_SHOW_RECORDING = 21;
    private static final int MSG_HIDE_RECORDING = 22;
    private static final int MSG_HIDE_RECORDING_MAX_DURATION = 23;
    private static final int MSG_SHOW_IDLE_VIEW = 24;
    private static final int MSG_SET_ORIENTATION = 25;
    private static final int MSG_UPDATE_DEBUG_INFO = 27;
    private static final int MSG_VALUE_MAX = 32;

    /**
     * Created in initialize, so it binds to the looper of the thread that constructs the view.
     * Every posted UI update runs there, in the order it was sent.
     */
    private DrawHandler mHandler;

    /**
     * Widths of the left and right icon columns. They are computed by updateBasicIconArea and are
     * reused as the horizontal padding of the landscape notification, so prepare must call
     * updateBasicIconArea before setupPhotoLandscapeLayout.
     */
    int mLeftIconWidth;
    int mRightIconWidth;
    Rect mBasicIconPadding;

    private AfRectangles mAfRectangles;
    private TouchArea mTouchArea;
    private CaptureButton mCaptureButton;
    private NotTakenArea mNotTakenArea;
    private SurfaceView mSurfaceView;
    private PhotoVideoSwitch mVideoSwitch;
    private SettingsController mSettingsController;
    private CapturingModeSelectorController mCapturingModeSelectorController;

    private PhotoStack mPhotoStack;
    /**
     * Created with the field. setup() registers it with the image manager, and release()
     * unregisters it and nulls it.
     */
    private ImageManager.StoreDataCallback mStoreCallback = new StoreCallback();

    private PanoramaSweeper mPanoramaSweeper;
    private StoreProgress mStoreProgress;
    private TextView mDebugTextView;

    private CameraConfigManager mConfigManager;

    private ImageManager mImageManager;

    /**
     * Stays UNDEFINED until prepare reads the activity's orientation. While it is UNDEFINED,
     * onChangedLandscape and onChangedPortrait post nothing.
     */
    private int mOrientation = Configuration.ORIENTATION_UNDEFINED;

    private View mWindowCover;

    /**
     * 0 means not yet prepared for changeModeToCamera, setOneShotMode and setNormalMode, which all
     * do nothing while it is 0. prepare sets it to 1 before calling them.
     */
    private int mMode = 0;

    private boolean mPrepared = false;

    private boolean mReleased = false;

    /**
     * Set once in onFinishInflate. getDisplayRect swaps the display's width and height at
     * rotations 0 and 180, so the rect is expressed in the 90/270 frame whatever the current
     * rotation.
     */
    public Rect mDisplayRect;

    public int mDisplaySize;

    /**
     * Fan-out lists filled during prepare: the landscape notification joins both lists, and
     * NotTakenArea joins the settings list. The capture-remain and settings callbacks this window
     * receives are forwarded to each entry.
     */
    private List<CaptureRemainListener> mCaptureRemainListeners;
    private List<SettingsListener> mSettingsListeners;

    /** Surface size */
    private int mSurfaceWidth;
    /** Surface size */
    private int mSurfaceHeight;

    /** Constructor for Java code. */
    public CameraWindow(Context context) {
        super(context);
        initialize(context);
    }

    /** Constructor for XML layout. */
    public CameraWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    /** Constructor for XML layout. */
    public CameraWindow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    /**
     * Shared by all three constructors. The surface view is created here but is only attached to
     * the layout in onFinishInflate.
     */
    private void initialize(Context context) {
        mPrepared = false;
        mHandler = new DrawHandler();
        mSurfaceView = new CameraSurfaceView(context);
        mCaptureRemainListeners = new ArrayList<CaptureRemainListener>();
        mSettingsListeners = new ArrayList<SettingsListener>();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Reads display metrics through the Activity's WindowManager, so the view must be inflated
        // under an Activity context.
        mDisplaySize = getDisplaySize();
        mDisplayRect = getDisplayRect();
        RelativeLayout surface_view = (RelativeLayout)findViewById(R.id.surface_view);
        // addView gives the child default RelativeLayout.LayoutParams, which is why the cast on
        // the next statement succeeds.
        surface_view.addView(mSurfaceView);
        RelativeLayout.LayoutParams params
                = (RelativeLayout.LayoutParams) mSurfaceView.getLayoutParams();
        // -1 is RelativeLayout.TRUE, so the surface view is centred in its parent.
        params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        mSurfaceView.setLayoutParams(params);
        // The softkey area stays hidden until startFadeinAnimation makes it visible.
        findViewById(R.id.softkey_base).setVisibility(INVISIBLE);
        MeasurePerformance2.measureResource("End inflate camera window");
    }

    /**
     * Maps density to a size class: ldpi and mdpi give SMALL, while hdpi and every unlisted
     * density (for example xhdpi) fall to LARGE.
     */
    private int getDisplaySize() {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int size;
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_HIGH: // drawable-hdpi
                size = DISPLAY_SIZE_LARGE;
                break;
            case DisplayMetrics.DENSITY_LOW: // drawable-ldpi
                size = DISPLAY_SIZE_SMALL;
                break;
            case DisplayMetrics.DENSITY_MEDIUM: // drawable-mdpi
                size = DISPLAY_SIZE_SMALL;
                break;
            default:
                size = DISPLAY_SIZE_LARGE;
        }
        return size;
    }

    /**
     * Example: a 480x854 display at ROTATION_0 yields a rect of width 854 and height 480. At
     * ROTATION_90 the display already reports 854x480, so the rect is unchanged.
     */
    private Rect getDisplayRect() {
        Rect rect;
        Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
        switch (display.getRotation()) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                rect = new Rect(
                        0, 0, display.getHeight(), display.getWidth());
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                rect = new Rect(
                        0, 0, display.getWidth(), display.getHeight());
                break;
            default:
                rect = new Rect(
                        0, 0, display.getWidth(), display.getHeight());
        }
        return rect;
    }

    /**
     * Obtains the config and image managers and registers the store callback.
     */
    public void setup() {
        mConfigManager = ((CameraActivity)getContext()).getCameraConfigManager();
        mImageManager = ((CameraActivity)getContext()).getImageManager();
        mImageManager.addStoreDataCallback(mStoreCallback);
    }

    /**
     * Order matters: the touch area, settings and mode selector must exist before the icon layout
     * is sized, and the icon widths must exist before the landscape notification is padded. Also,
     * changeModeToCamera posts a message that uses mAfRectangles, so setupRectangles must have run
     * before that message is handled.
     */
    public void prepare() {
        setupTouchArea();
        setupSettings();
        setupModeSelector();

        updateBasicIconArea();
        setupPhotoLandscapeLayout();

        setupPanoramaGuide();
        setupPhotoStack();
        setupStoreProgress();
        setupNotTakenArea();
        setupDebugInformation();
        setupVideoSwitch();
        setupCaptureButton();

        // changeModeToCamera ignores calls while mMode is 0, so the mode is set first. Because
        // mPrepared is still false at this point, its hideSurfaceView call leaves the surface
        // visible.
        mMode = 1;
        changeModeToCamera();
        if (((CameraActivity) getContext()).isLaunchAsOneShotCapturingMode()) {
            setOneShotMode();
        } else {
            setNormalMode();
        }
        // Once mOrientation holds a defined value, the orientation callbacks below will post
        // MSG_SET_ORIENTATION. An UNDEFINED result posts nothing.
        mOrientation = ((CameraActivity)getContext()).getOrientation();
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            onChangedLandscape();
        } else if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            onChangedPortrait();
        }

        // Listeners are registered last and mPrepared is set only at the end, so storage events
        // arriving earlier are ignored by onExternalStorageStateChanged.
        updatePhotoStack();
        ((CameraActivity)getContext()).addExternalMediaChangeListener(this);
        ((CameraActivity)getContext()).addOrienationListener(this);
        mConfigManager.setListener(this);
        mImageManager.setGpsAcquiredListener(this);
        mImageManager.setCaptureRemainListener(this);
        mPrepared = true;
    }

    public boolean prepared() {
        return mPrepared;
    }

    public boolean released() {
        return mReleased;
    }

    /**
     * Lays out the icon columns around a 16:9 viewfinder that spans the full width. Example with
     * an 854x480 rect: viewFinderHeight = 854/16*9 = 477, dummyHeight = 1, barWidth = 640,
     * dummyWidth = 107, layoutHeight = 478.
     */
    private void updateBasicIconArea() {
        int viewWidth = mDisplayRect.width();
        int viewHeight = mDisplayRect.height();

        // Integer division truncates before multiplying, for example 854/16 gives 53 and then 53 *
        // 9 gives 477.
        int viewFinderHeight = viewWidth / 16 * 9;
        int dummyHeight = (viewHeight - viewFinderHeight) / 2;
        int barWidth = viewHeight / 3 * 4;
        int dummyWidth = (viewWidth - barWidth) / 2;
        int layoutHeight = viewHeight - (dummyHeight * 2);
        int maxIconSize = getResources().getDimensionPixelSize(
                R.dimen.viewfinder_general_icon_size);

        int iconsPaddingLeft;
        int iconsPaddingRight;
        // If the icons fit in the side strips (for example maxIconSize 80 < 107), the columns take
        // the strip width with no padding. Otherwise (for example maxIconSize 120), the strips
        // become padding and each column is ((478 - 480) / 4) + 120 = 120, since -2/4 truncates to
        // 0.
        if (maxIconSize < dummyWidth) {
            iconsPaddingLeft = 0;
            iconsPaddingRight = 0;
            mLeftIconWidth = dummyWidth;
            mRightIconWidth = dummyWidth;
        } else {
            iconsPaddingLeft = dummyWidth;
            iconsPaddingRight = dummyWidth;
            mLeftIconWidth = ((layoutHeight - (maxIconSize * 4)) / 4) + maxIconSize;
            mRightIconWidth = mLeftIconWidth;
        }
        // The bottom padding equals what remains below the layout band. In the example this is 480
        // - (1 + 478) = 1.
        mBasicIconPadding = new Rect(iconsPaddingLeft, dummyHeight,
                iconsPaddingRight, (viewHeight - (dummyHeight + layoutHeight)));

        // apply them to layout
        findViewById(R.id.padded_basic_icons).setPadding(mBasicIconPadding.left,
                mBasicIconPadding.top, mBasicIconPadding.right, mBasicIconPadding.bottom);

        findViewById(R.id.settings_category).getLayoutParams().width = mLeftIconWidth;
        findViewById(R.id.capturing_mode_button).getLayoutParams().width = mLeftIconWidth;
        findViewById(R.id.right_icons).getLayoutParams().width = mRightIconWidth;

        // update thumbnail position
        ViewGroup photoStack = (ViewGroup) findViewById(R.id.photostack_container);
        int thumbSize = getResources().getDimensionPixelSize(
                R.dimen.photostack_thumbnail_size_real);
        // Centres the thumbnail horizontally in the right column and vertically in the lowest
        // quarter of the layout band.
        photoStack.setPadding(0, 0,
                mBasicIconPadding.right + ((mRightIconWidth - thumbSize) / 2),
                mBasicIconPadding.bottom + (((layoutHeight / 4) - thumbSize) / 2));
    }

    private void setupSettings() {
        RelativeLayout settingsDialogContainer = (RelativeLayout) findViewById(R.id.settings);
        RelativeLayout settingsCategory = (RelativeLayout) findViewById(R.id.settings_category);

        mSettingsController = new SettingsController(settingsDialogContainer,
                settingsCategory);
        mSettingsController.setStateListener(this);

        setupSettingsShortcutBackground();
    }

    /**
     * The strip behind the settings shortcuts is sized from the current display width divided by a
     * resource ratio, not from mDisplayRect. Its listener closes open dialogs when a touch ends.
     */
    private void setupSettingsShortcutBackground() {
        final View settingsShortcutBackground = findViewById(R.id.settings_shortcut_back_ground);
        settingsShortcutBackground.setOnTouchListener(new ShortcutBackGroundListener());

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        ViewGroup.LayoutParams params = settingsShortcutBackground.getLayoutParams();
        final int widthRatio = getResources().getInteger(
                R.integer.viewfinder_leftside_component_width_ratio);
        params.width = disp.getWidth() / widthRatio;
        settingsShortcutBackground.setLayoutParams(params);
    }

    /**
     * The controller is told whether a front camera exists and which modes to exclude. It then
     * shows the mode currently stored in the config.
     */
    private void setupModeSelector() {
        CapturingModeSelectorButtonView button = (CapturingModeSelectorButtonView)
                findViewById(R.id.capturing_mode_selector_button);
        mCapturingModeSelectorController =
                new CapturingModeSelectorController(getContext(),
                        CameraConfigManager.isFrontCameraSupported(), generateUnsupportedMode());
        mCapturingModeSelectorController.setSelectorButton(button);
        mCapturingModeSelectorController.setDialogParentView(this);
        mCapturingModeSelectorController.setStateListener(this);

        updateCurrentCapturingMode();
    }

    /**
     * Generate list of unsupported mode.
     *
     * @return List of unsupported mode.
     */
    private List<CapturingModeSelectorController.CapturingModeId> generateUnsupportedMode() {
        List<CapturingModeSelectorController.CapturingModeId> unsupportedMode =
                new ArrayList<CapturingModeSelectorController.CapturingModeId>();
        CameraActivity cameraActivity = (CameraActivity) getContext();
        if (!cameraActivity.isSceneSupported()) {
            unsupportedMode.add(
                    CapturingModeSelectorController.CapturingModeId.SEMCCAMERA_CAMERA_SCENERECOGNITION);
        }
        return unsupportedMode;
    }

    /**
     * Update current capturing mode.
     */
    private void updateCurrentCapturingMode() {
        String capturingMode = mConfigManager.get(CameraSettings.CAPTURING_MODE);
        if ("PANORAMA_3D".equals(capturingMode)) {
            mCapturingModeSelectorController.setCurrentMode(
                    CapturingModeSelectorController.CapturingModeId.THREEDCAMERA_3DPANPRAMA);
        } else if ("PANORAMA_2D".equals(capturingMode)) {
            mCapturingModeSelectorController.setCurrentMode(
                    CapturingModeSelectorController.CapturingModeId.THREEDCAMERA_SWEEPPANPRAMA);
        } else if ("MULTI_ANGLE".equals(capturingMode)) {
            mCapturingModeSelectorController.setCurrentMode(
                    CapturingModeSelectorController.CapturingModeId.THREEDCAMERA_SWEEPMULTI);
        }
    }

    /**
     * Inside prepare this runs before mOrientation is read from the activity, so the stack first
     * receives the field's initial value. setOrientation passes later changes on. The stack is
     * created closed.
     */
    private void setupPhotoStack() {
        PhotoStackView photoStackView = (PhotoStackView)findViewById(R.id.photostack_base);
        mPhotoStack = new PhotoStack((ExtendedActivity)getContext(), SecurityLevel.NORMAL,
                DcfPathBuilder.getInstance().getDestinationToSave());
        mPhotoStack.init(photoStackView);

        String capturingMode = mConfigManager.get(CameraSettings.CAPTURING_MODE);
        ContentMode mode = convertCapturingModeToPhotostackMode(capturingMode);
        mPhotoStack.setContentMode(mode);

        // Receives the field's value at this point; during prepare that is still the initial
        // UNDEFINED.
        mPhotoStack.setSensorOrientation(mOrientation);

        mPhotoStack.setPhotoStackStateListener(this);
        mPhotoStack.close();
    }

    /**
     * A ViewStub leaves the hierarchy once inflated, so findViewById returns null on any later
     * call and the block is skipped. The inflated notification joins both listener lists.
     */
    private void setupPhotoLandscapeLayout() {
        ViewStub stub = (ViewStub) findViewById(R.id.photo_landscape_stub);
        if (stub != null) {
            View viewInflated = stub.inflate();
            Notification finderDialog = (Notification) viewInflated
                    .findViewById(R.id.photo_notification_landscape);
            finderDialog.setup();
            finderDialog.setPadding(mLeftIconWidth, 0, mRightIconWidth, 0);
            mCaptureRemainListeners.add(finderDialog);
            mSettingsListeners.add(finderDialog);
        }
    }

    /**
     * Same stub pattern; the inflated NotTakenArea is registered for settings changes.
     */
    private void setupNotTakenArea() {
        ViewStub stub = (ViewStub) findViewById(R.id.not_taken_area_stub);
        if (stub != null) {
            mNotTakenArea = (NotTakenArea) stub.inflate();
            mSettingsListeners.add(mNotTakenArea);
        }
    }

    /**
     * If the stub is absent, mTouchArea stays null.
     */
    private void setupTouchArea() {
        TouchArea touchArea;
        ViewStub stub = (ViewStub) findViewById(R.id.touch_area_stub);
        if (stub != null) {
            touchArea = (TouchArea) stub.inflate();
            mTouchArea = touchArea;
            mTouchArea.setTouchCaptureSetting(mConfigManager.get(CameraSettings.TOUCH_CAPTURE));
        }
    }

    /**
     * The rectangles are inflated and added to the viewfinder only on the first call. Every call,
     * including repeated ones, leaves them hidden.
     */
    public void setupRectangles() {
        RelativeLayout view_finder = (RelativeLayout) findViewById(R.id.view_finder);
        LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
        if (mAfRectangles == null) {
            TaggedRectangle rects[] = new TaggedRectangle[AfRectangles.NUM_OF_POSITION];
            for(int i = 0; i < AfRectangles.NUM_OF_POSITION; i++)
            {
                rects[i] = (TaggedRectangle) inflater.inflate(R.layout.af_rectangle, null);
                view_finder.addView(rects[i]);
                rects[i].prepare(1);
            }
            mAfRectangles = new AfRectangles(rects, ((CameraActivity)getContext()).getOrientation());
        }
        mAfRectangles.setVisibility(INVISIBLE);
    }

    private void setupPanoramaGuide() {
        ViewStub stub = (ViewStub) findViewById(R.id.panorama_sweeper_stub);
        if (stub != null) {
            mPanoramaSweeper = (PanoramaSweeper) stub.inflate();
            mPanoramaSweeper.setup();
        }
    }

    private void setupDebugInformation() {
        ViewStub stub = (ViewStub) findViewById(R.id.debug_information_stub);
        if (stub != null) {
            stub.inflate();
            mDebugTextView = (TextView) findViewById(R.id.debug_message);
        }
    }

    private void setupStoreProgress() {
        mStoreProgress = new StoreProgress(getContext());
    }

    /**
     * Set up photo video switch view.
     */
    private void setupVideoSwitch() {
        mVideoSwitch = (PhotoVideoSwitch) findViewById(R.id.photo_video_switch);
        mVideoSwitch.setStateListener(new PhotoVideoSwitch.PhotoVideoSwitchStateListener() {

            @Override
            public boolean onChangedToVideoMode() {
                ApplicationLauncher.launchVideoCamera(getContext());
                ((Activity)getContext()).finish();
                return true;
            }

            @Override
            public boolean onChangedToPhotoMode() {
                // Do nothing here.
                return true;
            }
        });
        mVideoSwitch.setPhotoMode();
    }

    /**
     * Only the SCREEN_BUTTON and VIEW_FINDER touch-capture settings are registered as applicable.
     * The button starts hidden; updateCaptureButton shows it only for SCREEN_BUTTON.
     */
    private void setupCaptureButton() {
        mCaptureButton = ((CaptureButton) findViewById(R.id.capture_icon));

        mCaptureButton.addApplicableTouchCaptureSetting("SCREEN_BUTTON");
        mCaptureButton.addApplicableTouchCaptureSetting("VIEW_FINDER");
        mCaptureButton.setTouchCaptureSetting(mConfigManager.get(CameraSettings.TOUCH_CAPTURE));
        mCaptureButton.setTouchFocusMode(false);
        mCaptureButton.setLandscapeBackgroundResource(
                R.drawable.cam_shutter_button_photo_icn,
                R.drawable.cam_shutter_button_photo_pressed_icn);
        mCaptureButton.setPortraitBackgroundResource(
                R.drawable.cam_shutter_button_photo_port_icn,
                R.drawable.cam_shutter_button_photo_port_pressed_icn);
        mCaptureButton.setSensorOrientation(Configuration.ORIENTATION_LANDSCAPE);
        hideCaptureButton();
    }

    public void startFadeinAnimation() {
        findViewById(R.id.softkey_base).setVisibility(VISIBLE);
    }

    public SurfaceView getSurfaceView() {
        return mSurfaceView;
    }

    public final int getCameraMode() {
        return mMode;
    }

    public final int getOrientation() {
        return mOrientation;
    }

    /**
     * Detaching from the window triggers the full release.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        release();
    }

    /**
     * Release resources and remove callbacks.
     */
    public void release() {
        // Drops every pending DrawHandler message, including the self-rescheduling debug update,
        // so no posted work touches views that have been released.
        for (int i = 0; i < MSG_VALUE_MAX; i++) {
            mHandler.removeMessages(i);
        }
        View v = findViewById(R.id.view_finder);
        if (v != null) {
            ((ViewGroup)v).removeAllViews();
        }
        if (mSettingsController != null) {
            mSettingsController.release();
            mSettingsController = null;
        }
        if (mStoreProgress != null) {
            mStoreProgress.release();
            mStoreProgress = null;
        }
        ((CameraActivity)getContext()).removeExternalMediaChangeListener(this);
        if (mCaptureRemainListeners != null) {
            mCaptureRemainListeners.clear();
        }
        if (mSettingsListeners != null) {
            mSettingsListeners.clear();
        }
        mSurfaceView = null;
        mConfigManager = null;
        if (mImageManager != null) {
            mImageManager.removeStoreDataCallback(mStoreCallback);
        }
        mStoreCallback = null;
        mImageManager = null;
        mReleased = true;
    }

    /**
     * Resume the setting task.
     */
    public void resumeSettings() {
        if (mSettingsController != null) {
            mSettingsController.onResume();
        }

        View opened = findViewById(R.id.photo_notification_landscape);
        if (opened != null) {
            Notification notification = (Notification) opened;
            notification.setup();
        }
    }

    public void pauseSettings() {
        if (mSettingsController != null) {
            mSettingsController.onPause();
        }
    }

    /**
     * Open reset setting dialog.
     */
    public void openResetSettingsDialog() {
        if (mSettingsController != null) {
            mSettingsController.openResetSettingsDialog();
        }
    }

    /**
     * Open geo-tag setting dialog.
     */
    public void openGeotagSettingsDialog() {
        if (mSettingsController != null) {
            mSettingsController.openGeotagSettingsDialog();
        }
    }

    public void hideDialog() {
        if (mSettingsController != null) {
            mSettingsController.closeDialog(false, 0);
        }
    }

    /**
     * Paired with updatePhotoStack: this releases the stack's resources, and updatePhotoStack
     * resumes them.
     */
    public void pausePhotoStack() {
        if (mPhotoStack != null) {
            mPhotoStack.release();
        }
    }

    public void updatePhotoStack() {
        if (mPhotoStack != null) {
            mPhotoStack.resume();
        }
    }

    private void pauseCapturingModeSelector() {
        if (mCapturingModeSelectorController != null) {
            mCapturingModeSelectorController.onPause();
        }
    }

    /**
     * Hide the capture button and pause the photo stack, the settings and the
     * capturing mode selector during onPause handling.
     */
    public void hideOnScreenIconsForPause() {
        hideCaptureButton();
        pausePhotoStack();
        pauseSettings();
        pauseCapturingModeSelector();
    }

    private void hideCaptureButton() {
        if (mCaptureButton != null) {
            mCaptureButton.setVisibility(INVISIBLE);
        }
    }

    /**
     * The button is shown only for "SCREEN_BUTTON"; for example, "VIEW_FINDER" keeps it hidden
     * while still passing the setting to the button.
     */
    private void updateCaptureButton(final String captureMode) {
        mCaptureButton.setTouchCaptureSetting(captureMode);
        if (captureMode.equals("SCREEN_BUTTON")) {
            mCaptureButton.setVisibility(VISIBLE);
        } else {
            mCaptureButton.setVisibility(INVISIBLE);
        }
    }

    /**
     * Add a new entry to the photo stack.
     *
     * @return Request id of the added entry.
     */
    public int doGetCompressedData() {
        int requestId = mPhotoStack.add();
        return requestId;
    }

    /**
     * Load the captured image.
     *
     * @param uri Uri of the captured image.
     * @param orientDeg Orientation in degrees.
     * @return Loaded bitmap.
     */
    private Bitmap getCapturedImage(Uri uri, int orientDeg) {
        ImageLoader loader = new ImageLoader(getContext(), uri, orientDeg);
        return loader.load();
    }

    /**
     * No-op overload. Store results are handled by the five-argument overload, which StoreCallback
     * calls.
     */
    public void onStoreComplete(TakenStatus takenStatus, boolean success, String filePath,
            Uri uri) {
    }

    /**
     * Finish a one-shot capture, or add the stored image to the photo stack.
     *
     * @param requestId Request id of the stored data.
     * @param success Result of store.
     * @param originalUri Uri of the stored data.
     * @param mime Mime type of the stored data.
     * @param thumbnailOrientation Orientation of the thumbnail.
     */
    public void onStoreComplete(final int requestId, boolean success, final Uri originalUri, final String mime, int thumbnailOrientation) {
        CameraActivity act = (CameraActivity) getContext();
        CameraConfigManager configMng = act.getCameraConfigManager();

        int orientDeg = 0;
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            orientDeg = 90;
        }

        // One-shot capture: on success with a crop value, the cropper is launched and this
        // activity finishes only if the launch fails. Otherwise the image is decoded only on
        // success, the result is returned and the activity finishes.
        if (act.isOneShotPhoto()) {
            String crop = configMng.getCropValue();
            if (success && crop != null) {
                boolean ret = ApplicationLauncher.launchOneShotCropper(act, originalUri,
                        configMng.getExtraOutput(), crop);
                if (!ret) {
                    act.setResult(false, originalUri, mime, null);
                    act.finish();
                }
            } else {
                Bitmap bmpCapture = null;
                if (success) {
                    bmpCapture = getCapturedImage(originalUri, orientDeg);
                }
                act.setResult(success, originalUri, mime, bmpCapture);
                act.finish();
            }
        } else {
            // The media id is parsed from the URI's last segment, for example ".../media/42" gives
            // 42. A non-numeric segment or a null URI is caught, leaves -1, and turns the result
            // into a failure.
            int mediaId = -1;
            try {
                mediaId = Integer.valueOf(originalUri.getLastPathSegment());
            } catch (Exception e) {
                //do nothing
            }

            final int fixMediaId = mediaId;
            final boolean success2 = fixMediaId < 0 ? false : success;
            // Posted so that the photo stack is updated on the handler's thread, after any UI
            // messages already queued.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mPhotoStack.addComplete(requestId, fixMediaId, thumbnailOrientation, 1, originalUri, mime,
                            success2);

                }
            });
        }
    }

    /**
     * Cancels the storing animation of the entry reserved under this request id.
     */
    public void onStoreFailed(int requestId) {
        if(mPhotoStack!=null){
            mPhotoStack.cancelStoringAnimationAt(requestId);
        }
    }

    @Override
    public void onCaptureStatusUpdate(long captureRemains) {
        for (CaptureRemainListener listener : mCaptureRemainListeners) {
            listener.onCaptureStatusUpdate(captureRemains);
        }
    }

    /**
     * Acts only after prepare, and only when the stack is not separated or the event's path is the
     * current save destination. Status 1 reloads, 2 cancels the storing animation and 3 pauses
     * loading; other values are ignored.
     */
    @Override
    public void onExternalStorageStateChanged(int status, String path) {
        if (mPrepared
                && (mPhotoStack.isSeparated() == false || DcfPathBuilder.getInstance()
                        .getDestinationToSave().equals(path))) {
            switch (status) {
                case 1:
                    mPhotoStack.reload(path);
                    break;
                case 2:
                    mPhotoStack.cancelStoringAnimation();
                    break;
                case 3:
                    mPhotoStack.pauseLoading();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A capturing-mode change updates the selector and the stack's content mode, then pauses and
     * resumes the stack so its content is loaded again for the new mode. Every setting, including
     * this one, is then forwarded to each registered listener.
     */
    @Override
    public void onSettingsChanged(Object key, String value, boolean userIneraction) {
        if (CameraConfigManager.CameraSettings.CAPTURING_MODE.equals(key)) {
            updateCurrentCapturingMode();
            PhotoStack.ContentMode mode = convertCapturingModeToPhotostackMode(value);
            mPhotoStack.setContentMode(mode);
            mPhotoStack.pauseLoading();
            mPanoramaSweeper.hideGuideText();
            mPhotoStack.resume();
        }
        for (SettingsListener listener : mSettingsListeners) {
            listener.onSettingsChanged(key, value, userIneraction);
        }
    }

    // Gps Acquired
    @Override
    public void onAcquired(boolean isGpsAvailable, boolean isNetworkAvailable) {
        if (isGpsAvailable && isNetworkAvailable) {
            setNotificationGps(GPS_ACQUIRED_GPS_AND_NETWORK);
        } else if (isGpsAvailable) {
            setNotificationGps(GPS_ACQUIRED_GPS);
        } else {
            setNotificationGps(GPS_ACQUIRED_NETWORK);
        }
    }

    @Override
    public void onLost() {
        setNotificationGps(GPS_ACQUIRING);
    }

    /**
     * Change surface size based on preview size.
     *
     * @param previewWidth Preview width.
     * @param previewHeight Preview height.
     */
    public void changeSurfaceSize(int previewWidth, int previewHeight) {
        Rect surfaceRect = convertPreviewToSurface(previewWidth, previewHeight, mDisplayRect, mDisplaySize);

        mSurfaceWidth = surfaceRect.width();
        mSurfaceHeight = surfaceRect.height();
        RelativeLayout.LayoutParams params
            = (RelativeLayout.LayoutParams) mSurfaceView.getLayoutParams();
        params.width = mSurfaceWidth;
        params.height = mSurfaceHeight;
        mSurfaceView.setLayoutParams(params);

        mAfRectangles.setSize(mSurfaceWidth, mSurfaceHeight);
        requestLayout();
    }

    /**
     * Resizes the view only; mSurfaceWidth, mSurfaceHeight and the AF rectangles keep their
     * previous values.
     */
    public void resizeSurfaceView(int width, int height) {
        RelativeLayout.LayoutParams params
                = (RelativeLayout.LayoutParams) mSurfaceView.getLayoutParams();
        params.height = height;
        params.width = width;
        mSurfaceView.setLayoutParams(params);
    }

    /**
     * Convert preview size to surface size.
     *
     * @param previewWidth Preview width.
     * @param previewHeight Preview height.
     * @param displayRect Display rect.
     * @param displaySize Display size.
     * @return Surface rect.
     */
    public static Rect convertPreviewToSurface(int previewWidth, int previewHeight, Rect displayRect, int displaySize) {
        int surfaceWidth = displayRect.width();
        int surfaceHeight = displayRect.height();

        if (displaySize == DISPLAY_SIZE_SMALL
                && previewWidth == 1280) {
            double ratio = ((double) displayRect.width()) / previewWidth;
            surfaceHeight = (int) Math.ceil(previewHeight * ratio);
        } else {
            double ratio = ((double) displayRect.height()) / previewHeight;
            surfaceWidth = (int) Math.ceil(previewWidth * ratio);
        }

        Rect surfaceRect = new Rect(0, 0, surfaceWidth, surfaceHeight);
        return surfaceRect;
    }

    /**
     * Get center autofocus position.
     *
     * @param surfaceWidth Surface width.
     * @param surfaceHeight Surface height.
     * @param displayRect Display rect.
     * @return Center autofocus rect.
     */
    public Rect getCenterAfPosition(int surfaceWidth, int surfaceHeight, Rect displayRect) {
        int positionWidth = getResources().getDimensionPixelSize(
                R.dimen.af_rectangle_width_4_by_3);
        int positionHeight = getResources().getDimensionPixelSize(
                R.dimen.af_rectangle_height_4_by_3);
        if (surfaceWidth == displayRect.width()
                && surfaceHeight == displayRect.height()) {
            positionWidth = getResources().getDimensionPixelSize(
                    R.dimen.af_rectangle_width_16_by_9);
            positionHeight = getResources().getDimensionPixelSize(
                    R.dimen.af_rectangle_height_16_by_9);
        }

        // Example: a 640x480 surface with a 100x80 AF size gives (270, 200, 370, 280).
        Rect rect = new Rect(surfaceWidth / 2 - positionWidth / 2,
                surfaceHeight / 2 - positionHeight / 2,
                surfaceWidth / 2 + positionWidth / 2,
                surfaceHeight / 2 + positionHeight / 2);
        return rect;
    }

    /**
     * Convert width.
     *
     * @param w Width.
     * @param displaySize Display size.
     * @return Converted width.
     */
    public static int convertSurfaceWidth(int w, int displaySize) {
        int width;
        if (w == 1600) {
            if (displaySize == DISPLAY_SIZE_SMALL) {
                width = 480;
            } else {
                width = 640;
            }
        } else {
            width = convertSurfaceWidth(w);
        }
        return width;
    }

    /**
     * Convert height.
     *
     * @param h Height.
     * @param displaySize Display size.
     * @return Converted height.
     */
    public static int convertSurfaceHeight(int h, int displaySize) {
        int height;
        if (h == 1200) {
            if (displaySize == DISPLAY_SIZE_SMALL) {
                height = 320;
            } else {
                height = 480;
            }
        } else {
            height = convertSurfaceHeight(h);
        }
        return height;
    }

    /**
     * Convert width.
     *
     * @param w Width.
     * @return Converted width.
     */
    public static int convertSurfaceWidth(int w) {
        int width = w;
        if (w == 1280) {
            width = (int) (768 * 1.1119791666666667);
        } else if (w < 640) {
            width = 640;
        }
        return width;
    }

    /**
     * Convert height.
     *
     * @param h Height.
     * @return Converted height.
     */
    public static int convertSurfaceHeight(int h) {
        int height = h;
        if (h == 720) {
            height = (int) (432 * 1.1111111111111112);
        } else if (h < 480) {
            height = 480;
        }
        return height;
    }

    /**
     * The same controller receives touches from both the touch area and the on-screen capture
     * button. Either view is skipped if it has not been created.
     */
    public void setTouchAreaListener(BaseController listener) {
        if (mTouchArea != null) {
            mTouchArea.setController(listener);
        }
        if (mCaptureButton != null) {
            mCaptureButton.setController(listener);
        }
    }

    /**
     * Does nothing while mMode is 0. Otherwise the surface is hidden (once prepared) and the
     * camera layout is applied later through the handler.
     */
    public void changeModeToCamera() {
        if (mMode != 0) {
            mMode = 1;
            hideSurfaceView();
            mSettingsController.setMode(mMode);
            mHandler.sendEmptyMessage(MSG_SETUP_WINDOW_CAMERA);
        }
    }

    /**
     * The landscape notification is shown for every orientation except portrait, including
     * UNDEFINED. The AF rectangles are put in non-video mode and any settings dialog is closed.
     */
    private void setupCameraWindow() {
        boolean isPhotoLandscapeVisibile = false;
        if (mOrientation != Configuration.ORIENTATION_PORTRAIT) {
            isPhotoLandscapeVisibile = true;
        }
        if(isPhotoLandscapeVisibile){
            findViewById(R.id.photo_landscape).setVisibility(VISIBLE);
        }else{
            findViewById(R.id.photo_landscape).setVisibility(INVISIBLE);
        }

        mAfRectangles.setMode(false, INVISIBLE);
        mSettingsController.closeDialog(true, 0);
    }

    /**
     * The video counterpart of setupCameraWindow: the landscape notification is hidden and the AF
     * rectangles are set to video mode and GONE.
     */
    private void setupVideoWindow() {
        findViewById(R.id.photo_landscape).setVisibility(INVISIBLE);
        mAfRectangles.setMode(true, View.GONE);
        mSettingsController.closeDialog(true, 0);
    }

    /**
     * Posts the camera variant of the default view.
     */
    public void showDefaultView(int mode) {
        mHandler.sendEmptyMessage(MSG_SHOW_DEFAULT_VIEW_CAMERA);
    }

    /**
     * Restores the idle viewfinder UI. The capture button follows the touch-capture setting, the
     * sweep progress is replaced by the guide, and the switch is reset to photo. An UNDEFINED
     * orientation leaves the landscape notification's visibility as it was.
     */
    private void showDefaultViewCamera() {
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById(R.id.photo_landscape).setVisibility(VISIBLE);
        } else if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById(R.id.photo_landscape).setVisibility(INVISIBLE);
        }
        Notification land = (Notification)findViewById(R.id.photo_notification_landscape);
        land.setVisible(true);
        mSettingsController.showSettingsCategory();
        mPhotoStack.setVisibility(VISIBLE);
        mCapturingModeSelectorController.setSelectorButtonVisibility(VISIBLE);

        final String captureMode = mConfigManager.get(CameraSettings.TOUCH_CAPTURE);
        mTouchArea.setTouchCaptureSetting(captureMode);
        updateCaptureButton(captureMode);

        hideCaptureProgress();
        showCaptureGuide();

        mNotTakenArea.setVisibility(VISIBLE);
        mVideoSwitch.setPhotoMode();
        mVideoSwitch.setVisibility(VISIBLE);
        CameraActivity cameraActivity = (CameraActivity) getContext();
        // When the activity is returning from the location source settings, the settings dialog is
        // left open; otherwise it is closed.
        if (!cameraActivity.getBackFromLocationSourceSettings()) {
            mSettingsController.showSettingsCategory();
            mSettingsController.closeDialog(true, 0);
        }
    }

    private void showDefaultViewVideo() {
        mSettingsController.showSettingsCategory();
        mSettingsController.closeDialog(true, 0);
    }

    /**
     * Runs on the handler and is ignored after release. The rectangles' visibility is saved before
     * updateOrientation and restored afterwards, so rotating does not show or hide the AF
     * indicator.
     */
    private void setOrientation(int orientation) {
        if (released()) {
            CameraLogger.e(TAG, "setOrientation() : already released.");
            return;
        }

        mOrientation = orientation;
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById(R.id.photo_landscape).setVisibility(VISIBLE);
        } else {
            findViewById(R.id.photo_landscape).setVisibility(INVISIBLE);
        }
        measure(mSurfaceWidth, mSurfaceHeight);
        mPhotoStack.setSensorOrientation(mOrientation);
        mSettingsController.setOrientation(mOrientation);
        mTouchArea.setOrientation(mOrientation);

        int visibility = mAfRectangles.getVisibility();

        mAfRectangles.updateOrientation(mOrientation);
        mAfRectangles.setVisibility(visibility);
        updateRecognitionRect();
    }

    /**
     * Before prepare completes this does nothing, so the changeModeToCamera call inside prepare
     * leaves the surface visible.
     */
    public void hideSurfaceView() {
        if (prepared()) {
            mSurfaceView.setVisibility(View.GONE);
        }
    }

    /**
     * The surface is handed to the controller manager only when it is not already visible, so
     * repeated calls register it once.
     */
    public void showSurfaceView() {
        CameraActivity act = (CameraActivity) getContext();
        if (act != null) {
            ControllerManager controllerMng = act.getControllerManager();
            if (controllerMng != null) {
                if (mSurfaceView.getVisibility() != View.VISIBLE) {
                    controllerMng.setSurfaceView(mSurfaceView);
                    mSurfaceView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    // -------------------
    // OrientationListener
    // -------------------
    @Override
    public final void onChangedLandscape() {
        if (mOrientation != Configuration.ORIENTATION_UNDEFINED) {
            Message msg = Message.obtain();
            msg.what = MSG_SET_ORIENTATION;
            msg.arg1 = Configuration.ORIENTATION_LANDSCAPE;
            mHandler.sendMessage(msg);
        }
    }

    @Override
    public final void onChangedPortrait() {
        if (mOrientation != Configuration.ORIENTATION_UNDEFINED) {
            Message msg = Message.obtain();
            msg.what = MSG_SET_ORIENTATION;
            msg.arg1 = Configuration.ORIENTATION_PORTRAIT;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Does nothing before prepare sets mMode; otherwise it switches the landscape notification to
     * one-shot mode.
     */
    public void setOneShotMode() {
        if(mMode != 0){
            ((Notification)findViewById(R.id.photo_notification_landscape)).setOneShotMode(true);
        }
    }

    public void setNormalMode() {
        if(mMode != 0){
            ((Notification)findViewById(R.id.photo_notification_landscape)).setOneShotMode(false);
        }
    }

    // -------------------
    // Show Idle View
    // -------------------
    public void showIdleView(int mode) {
        Message msg = Message.obtain();
        msg.what = MSG_SHOW_IDLE_VIEW;
        msg.arg1 = mode;
        mHandler.sendMessage(msg);
    }

    /**
     * The AF indicator is hidden in every case; the capture guide is hidden only once prepare has
     * completed.
     */
    private void showIdleViewImpl(int mode) {
        mAfRectangles.setVisibility(INVISIBLE);
        if (prepared()) {
            hideCaptureGuide();
        }
    }

    // -------------------
    // Hide Default View
    // -------------------

    public void hideDefaultView(int mode) {
        mHandler.sendEmptyMessage(MSG_HIDE_DEFAULT_VIEW_CAMERA);
    }

    /**
     * Hides the overlays shown by showDefaultViewCamera except the settings category, photo stack
     * and mode selector button.
     */
    private void hideDefaultViewCamera() {
        mAfRectangles.setVisibility(INVISIBLE);
        ((Notification)findViewById(R.id.photo_notification_landscape)).setVisible(false);
        hideCaptureGuide();

        mNotTakenArea.setVisibility(INVISIBLE);
        mVideoSwitch.setVisibility(INVISIBLE);

        mCaptureButton.setVisibility(INVISIBLE);
    }

    private void hideDefaultViewVideo() {
        mAfRectangles.setVisibility(INVISIBLE);
    }

    // Set FocusMode
    public void setAfMode(int afMode, int width, int height, Rect af) {
        Message msg = Message.obtain();
        msg.what = MSG_SET_FOCUS_MODE;
        if (af == null) {
            msg.obj = new int[] {
                    afMode, mSurfaceWidth, mSurfaceHeight, 0, 0, 0, 0
            };
        } else {
            msg.obj = new int[] {
                    afMode, mSurfaceWidth, mSurfaceHeight, af.left, af.top, af.width(), af.height()
            };
        }
        mHandler.sendMessage(msg);
    }

    public void showAfIndicator() {
        mHandler.sendEmptyMessage(MSG_SHOW_AF_INDICATOR);
    }

    public void hideAfIndicator() {
        mHandler.sendEmptyMessage(MSG_HIDE_AF_INDICATOR);
    }

    /**
     * The flag is encoded in arg2 and the result object in obj; DrawHandler unpacks them in the
     * same order.
     */
    public void setAfIndicatorColor(int area, AutoFocusResult afResult,
            boolean showOtherFaceRectangles) {
        Message msg = Message.obtain();
        msg.what = MSG_SET_INDICATOR_COLOR;
        msg.arg1 = area;
        msg.arg2 = showOtherFaceRectangles ? ENABLE_OTHER_FACERECTANGLES
                : DISABLE_OTHER_FACERECTANGLES;
        msg.obj = afResult;
        mHandler.sendMessage(msg);
    }

    /**
     * Skipped once release has nulled the config manager, so a late message does not recolour
     * rectangles after release.
     */
    private void setAfIndicatorColorImpl(int area, AutoFocusResult afResult,
            boolean showOtherFaceRectangles) {
        if (mConfigManager != null) {
            mAfRectangles.updateAfIndicatorColor(area, afResult);
        }
    }

    public void setNotificationMacro(boolean isVisible) {
        if (isVisible) {
            mHandler.sendEmptyMessage(MSG_SHOW_NOTIFICATION_MACRO);
        } else {
            mHandler.sendEmptyMessage(MSG_HIDE_NOTIFICATION_MACRO);
        }
    }

    public void setNotificationScene(int sceneMode) {
        Message msg = Message.obtain();
        msg.what = MSG_SET_NOTIFICATION_SCENE;
        msg.arg1 = sceneMode;
        mHandler.sendMessage(msg);
    }

    public void setNotificationGps(int gpsMode) {
        Message msg = Message.obtain();
        msg.what = MSG_SET_NOTIFICATION_GPS;
        msg.arg1 = gpsMode;
        mHandler.sendMessage(msg);
    }

    // -------------------
    // AutoFocus
    // -------------------
    public void showAutoFocusView() {
        mHandler.sendEmptyMessage(MSG_SHOW_AUTO_FOCUS);
    }

    /**
     * Hides the surrounding UI while focusing. The capture button stays visible if it is currently
     * being touched, so a held shutter is not hidden under the finger.
     */
    private void showAutoFocusViewImpl() {
        mAfRectangles.onStartAf();
        ((Notification)findViewById(R.id.photo_notification_landscape)).setVisible(false);
        mSettingsController.hideSettingsCategory();
        mPhotoStack.setVisibility(INVISIBLE);
        mVideoSwitch.setVisibility(INVISIBLE);
        mCapturingModeSelectorController.setSelectorButtonVisibility(INVISIBLE);

        if(!mCaptureButton.isTouched()) {
            mCaptureButton.setVisibility(INVISIBLE);
        }

        hideCaptureGuide();
    }

    public void hideAutoFocusView() {
        mHandler.sendEmptyMessage(MSG_HIDE_AUTO_FOCUS);
    }

    /**
     * Restores only the landscape notification, and only in landscape. The other views hidden by
     * showAutoFocusViewImpl stay hidden until another call shows them.
     */
    private void hideAutoFocusViewImpl() {
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            ((Notification)findViewById(R.id.photo_notification_landscape)).setVisible(true);
        }
    }

    // --------------------
    // Capture
    // --------------------
    public void startCapture() {
        hideAfIndicator();
        mCaptureButton.setVisibility(INVISIBLE);

        mNotTakenArea.setVisibility(INVISIBLE);

        showCaptureProgress();
    }

    // -------------------
    // Recording
    // -------------------
    public void prepareRecording(int processMax) {

    }

    public void showRecordingView() {
        mHandler.sendEmptyMessage(MSG_SHOW_RECORDING);
    }

    private void showRecordingViewImpl() {

    }

    /**
     * Holder for the hour, minute and second split produced by getTime.
     */
    private static class TimeParamSet {
        public int sec;
        public int min;
        public int hour;
    }

    /**
     * Example: 3725000 ms gives 3725 s, so sec = 5, then 62 min gives min = 2, and hour = 1.
     * Sub-second parts are dropped, and hours are not wrapped.
     */
    public static TimeParamSet getTime(int timeMsec) {
        TimeParamSet param = new TimeParamSet();
        int timeSec = timeMsec / 1000;
        param.sec = timeSec % 60;
        timeSec = (timeSec - param.sec) / 60;
        param.min = timeSec % 60;
        timeSec = (timeSec - param.min) / 60;
        param.hour = timeSec;

        return param;
    }

    /**
     * A stop caused by the maximum duration posts a different message from a normal stop.
     */
    public void hideRecordingView(boolean causeMaxDuration) {
        if (causeMaxDuration) {
            mHandler.sendEmptyMessage(MSG_HIDE_RECORDING_MAX_DURATION);
        } else {
            mHandler.sendEmptyMessage(MSG_HIDE_RECORDING);
        }
    }

    private void hideRecordingViewImpl() {

    }

    private void hideRecordingViewImplMaxDuration() {

    }

    public void updateProgressbar(int timeMsec) {

    }

    public void updateRecordingTime(int timeMsec) {

    }

    // -------------------
    // SelfTimer
    // -------------------
    public void showSelftimerView() {
        mHandler.sendEmptyMessage(MSG_SHOW_SELFTIMER);
    }

    private void showSelftimerViewImpl() {

    }

    // -------------------
    // Zoombar
    // -------------------
    public void setMaxZoom(int nMaxZoomStep) {

    }

    /**
     * The flag is boxed into obj; DrawHandler unboxes it before calling the matching method.
     */
    public void showZoombar(boolean isRecording) {
        Message msg = Message.obtain();
        msg.what = MSG_SHOW_ZOOMBAR;
        msg.obj = Boolean.valueOf(isRecording);
        mHandler.sendMessage(msg);
    }

    public void hideZoombar(boolean isRecording) {
        Message msg = Message.obtain();
        msg.what = MSG_HIDE_ZOOMBAR;
        msg.obj = Boolean.valueOf(isRecording);
        mHandler.sendMessage(msg);
    }

    /**
     * The landscape notification is hidden while zooming, but only when not recording;
     * hideZoombarImpl restores it under the same condition.
     */
    private void showZoombarImpl(boolean isRecording) {
        if (!isRecording) {
            ((Notification)findViewById(R.id.photo_notification_landscape)).setVisible(false);
        }
    }

    private void hideZoombarImpl(boolean isRecording) {
        if (!isRecording) {
            ((Notification)findViewById(R.id.photo_notification_landscape)).setVisible(true);
        }
    }

    public void updateZoombar(int currentValue, int maxValue) {

    }

    public void updateRecognitionName() {

    }

    public void updateAllRecognitionName() {

    }

    public void updateRecognitionRect() {

    }

    /**
     * Both this and disbleTouchEvent cast the all_event_listener view, so that view must be an
     * AllEventListener.
     */
    public void enableTouchEvent(){
        ((AllEventListener)findViewById(R.id.all_event_listener)).enableTouchEvent();
    }

    public void disbleTouchEvent(){
        ((AllEventListener)findViewById(R.id.all_event_listener)).disableTouchEvent();
    }

    public void rotateSwitchedCameraDeviceView() {
        // do nothing.
    }

    /**
     * Measure the time spent drawing the child views.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        MeasurePerformance2.measureTime(CameraConfig.PerformanceIds.DISPATCH_DRAW, true);
        super.dispatchDraw(canvas);
        MeasurePerformance2.measureTime(CameraConfig.PerformanceIds.DISPATCH_DRAW, false);
    }

    /**
     * Needs the config manager, so it cannot run after release. The 2D flag is true only for
     * "PANORAMA_2D", and the guide follows the configured sweep direction.
     */
    public void showCaptureGuide() {
        boolean is2dPanorama = mConfigManager.get(CameraSettings.CAPTURING_MODE).equals(
                "PANORAMA_2D") ? true : false;
        mPanoramaSweeper.showGuide(
                mConfigManager.get(CameraSettings.SWEEP_DIRECTION), is2dPanorama);
    }

    public void hideCaptureGuide() {
        mPanoramaSweeper.hideGuide();
    }

    public void showCaptureProgress() {
        mPanoramaSweeper.showProgress(
                mConfigManager.get(CameraSettings.SWEEP_DIRECTION));
    }

    public void hideCaptureProgress() {
        mPanoramaSweeper.hideProgress();
    }

    public void updateCaptureProgress(int progress) {
        mPanoramaSweeper.updateProgress(progress);
    }

    /**
     * Returns true only when a dialog is found and capture is not storing: a modal OK dialog is
     * shown with the given dismiss listener. While storing, a non-modal message is shown and false
     * is returned. An unknown error type shows nothing and returns false. For example, error 2
     * while not storing gives the direction dialog and returns true.
     */
    public boolean onCaptureFailed(int errorType,
            boolean isStoring, DialogInterface.OnDismissListener onDismissListener) {
        boolean notAllowedContinue = true;

        DialogTextInfo dialogInfo = getCaptureFailedTextId(errorType, isStoring);
        if (dialogInfo.mMessageId > 0) {
            if (isStoring) {
                ((CameraActivity) getContext()).getMessagePopup()
                        .showMessage(dialogInfo.mMessageId, 0);
                notAllowedContinue = false;
            } else {
                ((CameraActivity) getContext()).getMessagePopup()
                        .showOk(dialogInfo.mMessageId, dialogInfo.mTitleId,
                                true, R.string.cam_strings_ok_txt,
                                       null, onDismissListener);
            }
        } else {
            notAllowedContinue = false;
        }

        return notAllowedContinue;
    }

    /**
     * Resource ids for a failure message; -1 means no text, and the title stays -1 in the storing
     * case.
     */
    private static class DialogTextInfo {
        public final int mMessageId;
        public final int mTitleId;

        public DialogTextInfo(int messageId, int titleId) {
            mMessageId = messageId;
            mTitleId = titleId;
        }
    }

    /**
     * Types 2 and 3 share the same text in both branches. Types outside 1 to 4 leave both ids at
     * -1.
     */
    private DialogTextInfo getCaptureFailedTextId(int errorType, boolean isStoring) {
        int messageId = -1;
        int titleId = -1;
        if (isStoring) {
            switch (errorType) {
                case 1:
                    messageId = R.string.cam_3d_strings_creating_but_too_slow_txt;
                    break;
                case 2:
                    messageId = R.string.cam_3d_strings_creating_but_incorrect_direction_txt;
                    break;
                case 3:
                    messageId = R.string.cam_3d_strings_creating_but_incorrect_direction_txt;
                    break;
                case 4:
                    messageId = R.string.cam_3d_strings_creating_but_too_quick_txt;
                    break;
                default:
                    break;
            }
        } else {
            switch (errorType) {
                case 1:
                    messageId = R.string.cam_3d_strings_error_too_slow_txt;
                    titleId = R.string.cam_3d_strings_shooting_failure_title_txt;
                    break;
                case 2:
                    messageId = R.string.cam_3d_strings_error_direction_txt;
                    titleId = R.string.cam_3d_strings_shooting_failure_title_txt;
                    break;
                case 3:
                    messageId = R.string.cam_3d_strings_error_direction_txt;
                    titleId = R.string.cam_3d_strings_shooting_failure_title_txt;
                    break;
                case 4:
                    messageId = R.string.cam_3d_strings_error_too_quick_txt;
                    titleId = R.string.cam_3d_strings_shooting_failure_title_txt;
                    break;
                default:
                    break;
            }
        }
        return new DialogTextInfo(messageId, titleId);
    }

    /**
     * Multi-angle mode uses its own progress presentation; every other capturing mode uses the
     * general one.
     */
    public void showStoreProgress(int mode, String thumbnailPath) {
        if (mConfigManager.get(CameraSettings.CAPTURING_MODE).equals(
                "MULTI_ANGLE")) {
            mStoreProgress.showMultiAngle(mode);
        } else {
            mStoreProgress.show(mode);
        }
    }

    public void hideStoreProgress() {
        mStoreProgress.hide();
    }

    public void updateStoreProgress(int current, int total) {
        mStoreProgress.update(current, total);
    }

    /**
     * Builds three lines from performance slots 0 to 2 using the given format strings. It does
     * nothing when the debug stub was absent.
     */
    public void updateDebugMessage() {
        if (mDebugTextView != null) {
            String msg = "";
            msg += MeasurePerformance2.getResult(0,
                    "PREVIEW_CB: %2.2f(%2.2f - %2.2f)\n");
            msg += MeasurePerformance2.getResult(1,
                    "COPY      : %2.2f(%2.2f - %2.2f)\n");
            msg += MeasurePerformance2.getResult(2,
                    "PUT       : %2.2f(%2.2f - %2.2f)\n");
            mDebugTextView.setText(msg);
        }
    }

    /**
     * The three main-camera modes launch the other camera application with a capturing-mode extra
     * and finish this activity. The 3D modes store the new mode in the config and refresh the
     * settings category.
     */
    @Override
    public void onModeSelect(CapturingModeSelectorController controller,
            CapturingModeId currentSelectedModeId) {
        switch (currentSelectedModeId) {
            case SEMCCAMERA_CAMERA_SCENERECOGNITION:
                ApplicationLauncher.launchMainCamera((Activity) getContext(),
                        "com.sonyericsson.camera.intent.extra.CAPTURING_MODE",
                        "scene_recognition");
                ((Activity) getContext()).finish();
                break;
            case SEMCCAMERA_CAMERA_NORMAL:
                ApplicationLauncher.launchMainCamera((Activity) getContext(),
                        "com.sonyericsson.camera.intent.extra.CAPTURING_MODE",
                        "manual");
                ((Activity) getContext()).finish();
                break;
            case SEMCCAMERA_CAMERA_FRONT:
                ApplicationLauncher.launchMainCamera((Activity) getContext(),
                        "com.sonyericsson.camera.intent.extra.CAPTURING_MODE",
                        "auto",
                        1);
                ((Activity) getContext()).finish();
                break;
            case THREEDCAMERA_3DPANPRAMA:
                mConfigManager.set(CameraSettings.CAPTURING_MODE,
                        "PANORAMA_3D");
                mSettingsController.updateCategory();
                break;
            case THREEDCAMERA_SWEEPMULTI:
                mConfigManager.set(CameraSettings.CAPTURING_MODE,
                        "MULTI_ANGLE");
                mSettingsController.updateCategory();
                break;
            case THREEDCAMERA_SWEEPPANPRAMA:
                mConfigManager.set(CameraSettings.CAPTURING_MODE,
                        "PANORAMA_2D");
                mSettingsController.updateCategory();
                break;
            default:
                break;
        }
    }

    /**
     * On open, the settings dialog is closed, the stack is hidden, the selector and tray are
     * hidden if a resource flag says so, and the controller is paused. On close, the controller
     * resumes only if no settings dialog is open and the activity is not finishing, for example
     * after a mode choice that finished it.
     */
    @Override
    public void onDialogStateChanged(CapturingModeSelectorController controller, boolean isOpen) {
        CameraActivity cameraActivity = (CameraActivity) getContext();
        if (isOpen) {
            mSettingsController.closeDialog(true, 0);
            if (mPhotoStack != null) {
                mPhotoStack.setVisibility(INVISIBLE);
            }
            boolean isVisibleCapturingModeSelectorAndShortCutTrayWithOpeningDialog =
                    getContext().getResources().getBoolean(
                    R.bool.isVisibleCapturingModeSelectorAndShortCutTrayWithOpeningDialog);
            if (!isVisibleCapturingModeSelectorAndShortCutTrayWithOpeningDialog) {
                mCapturingModeSelectorController.setSelectorButtonVisibility(INVISIBLE);
                mSettingsController.hideSettingsCategory();
            }
            cameraActivity.notifyControllerPause(false);
        } else {
            if (!mSettingsController.isDialogOpen()) {
                if (!cameraActivity.isFinishing()) {
                    cameraActivity.notifyControllerResume();
                }
            }
        }
    }

    /**
     * The mirror of the mode-selector open case: the mode selector's dialog is closed so only one
     * dialog is open at a time. The controller is not paused here.
     */
    @Override
    public void onOpenSettingsDialog() {
        if (mPhotoStack != null) {
            mPhotoStack.setVisibility(INVISIBLE);
        }
        mCapturingModeSelectorController.closeDialog();
        boolean isVisibleCapturingModeSelectorAndShortCutTrayWithOpeningDialog =
                getContext().getResources().getBoolean(
                R.bool.isVisibleCapturingModeSelectorAndShortCutTrayWithOpeningDialog);
        if (!isVisibleCapturingModeSelectorAndShortCutTrayWithOpeningDialog) {
            mCapturingModeSelectorController.setSelectorButtonVisibility(INVISIBLE);
            mSettingsController.hideSettingsCategory();
        }
    }

    @Override
    public void onCloseSettingsDialog() {
        // do nothing
    }

    /**
     * "PANORAMA_3D" and "MULTI_ANGLE" map to their own content modes; "PANORAMA_2D" and every
     * other value map to PHOTO_VIDEO.
     */
    private ContentMode convertCapturingModeToPhotostackMode(String capturingMode) {
        return capturingMode.equals("PANORAMA_3D") ? ContentMode.PANORAMA_3D
                : capturingMode.equals("MULTI_ANGLE") ? ContentMode.MULTI_ANGLE
                        : ContentMode.PHOTO_VIDEO;
    }

    /**
     * Pauses the controller and hides the capture UI while the stack's menu is open.
     * onClosePhotoStackMenu undoes each step, with the capture button following the touch-capture
     * setting again.
     */
    @Override
    public void onOpenPhotoStackMenu() {
        ((CameraActivity)getContext()).notifyControllerPause(false);
        hideCaptureGuide();
        mCapturingModeSelectorController.setSelectorButtonVisibility(INVISIBLE);
        mSettingsController.hideSettingsCategory();
        mVideoSwitch.setVisibility(INVISIBLE);

        mCaptureButton.setVisibility(INVISIBLE);

        ((Notification)findViewById(R.id.photo_notification_landscape)).setVisible(false);
    }

    @Override
    public void onClosePhotoStackMenu() {
        ((CameraActivity)getContext()).notifyControllerResume();
        showCaptureGuide();
        mCapturingModeSelectorController.setSelectorButtonVisibility(VISIBLE);
        mSettingsController.showSettingsCategory();
        mVideoSwitch.setVisibility(VISIBLE);

        updateCaptureButton(mConfigManager.get(CameraSettings.TOUCH_CAPTURE));

        ((Notification)findViewById(R.id.photo_notification_landscape)).setVisible(true);
    }

    /**
     * Prepare the photo stack for showing its dialog and cover the window.
     */
    @Override
    public void onShowPhotoStackDialog() {
        mPhotoStack.setSensorOrientation(Configuration.ORIENTATION_UNDEFINED);
        mPhotoStack.completePreparationForDialogShowing();

        showBlankScreen();
    }

    /**
     * The cover is inflated once and added as the last child, so it draws above the other
     * children. If no inflater is available, nothing is shown.
     */
    public void showBlankScreen() {
        if (mWindowCover == null) {
            Activity activity = (Activity) getContext();
            LayoutInflater inflater = activity.getLayoutInflater();
            if (inflater == null) {
                return;
            }
            mWindowCover = inflater.inflate(R.layout.camera_window_cover, null);
            addView(mWindowCover);
        }
        mWindowCover.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHidePhotoStackDialog() {
        hideBlankScreen();
    }

    /**
     * The cover is made invisible but stays attached, so showBlankScreen can reuse it.
     */
    public void hideBlankScreen() {
        if (mWindowCover != null) {
            mWindowCover.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onLaunchApplication() {
    }

    /**
     * Runs each UI request on the looper it was created on. Unknown codes are ignored.
     */
    private class DrawHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SETUP_WINDOW_CAMERA:
                    setupCameraWindow();
                    break;
                case MSG_SETUP_WINDOW_VIDEO:
                    setupVideoWindow();
                    break;
                case MSG_SHOW_DEFAULT_VIEW_CAMERA:
                    showDefaultViewCamera();
                    break;
                case MSG_SHOW_DEFAULT_VIEW_VIDEO:
                    showDefaultViewVideo();
                    break;
                case MSG_HIDE_DEFAULT_VIEW_CAMERA:
                    hideDefaultViewCamera();
                    break;
                case MSG_HIDE_DEFAULT_VIEW_VIDEO:
                    hideDefaultViewVideo();
                    break;
                case MSG_SHOW_AF_INDICATOR:
                    mAfRectangles.setVisibility(VISIBLE);
                    break;
                case MSG_HIDE_AF_INDICATOR:
                    mAfRectangles.setVisibility(INVISIBLE);
                    break;
                case MSG_SET_INDICATOR_COLOR:
                    int indicatorArea = msg.arg1;
                    boolean showOtherFaceRectangles =
                            (msg.arg2 == ENABLE_OTHER_FACERECTANGLES);
                    AutoFocusResult afResult = (AutoFocusResult) msg.obj;
                    setAfIndicatorColorImpl(indicatorArea, afResult,
                            showOtherFaceRectangles);
                    break;
                case MSG_SHOW_ZOOMBAR:
                    showZoombarImpl((Boolean) msg.obj);
                    break;
                case MSG_HIDE_ZOOMBAR:
                    hideZoombarImpl((Boolean) msg.obj);
                    break;
                // The array layout is the one built by setAfMode: {mode, width, height, left, top,
                // width, height}.
                case MSG_SET_FOCUS_MODE:
                    int[] append = (int[]) msg.obj;
                    mAfRectangles.setFocusIndicator(append[0], append[1], append[2], append[3],
                            append[4], append[5], append[6]);
                    break;
                case MSG_SET_NOTIFICATION_GPS:
                    View opened = findViewById(R.id.photo_notification_landscape);
                    Notification notification = (Notification) opened;
                    notification.onGpsStatusChanged(msg.arg1);
                    break;
                case MSG_SHOW_AUTO_FOCUS:
                    showAutoFocusViewImpl();
                    break;
                case MSG_SHOW_SELFTIMER:
                    showSelftimerViewImpl();
                    break;
                case MSG_HIDE_AUTO_FOCUS:
                    hideAutoFocusViewImpl();
                    break;
                case MSG_SHOW_RECORDING:
                    showRecordingViewImpl();
                    break;
                case MSG_HIDE_RECORDING:
                    hideRecordingViewImpl();
                    break;
                case MSG_HIDE_RECORDING_MAX_DURATION:
                    hideRecordingViewImplMaxDuration();
                    break;
                case MSG_SHOW_IDLE_VIEW:
                    showIdleViewImpl(msg.arg1);
                    break;
                case MSG_SET_ORIENTATION:
                    setOrientation(msg.arg1);
                    break;
                // Refreshes the debug text and reschedules itself every 1000 ms until release
                // removes the pending message.
                case MSG_UPDATE_DEBUG_INFO:
                    updateDebugMessage();
                    sendEmptyMessageDelayed(MSG_UPDATE_DEBUG_INFO, 1000);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Hides the viewfinder while a touch-guide animation plays and restores it at the end,
     * notifying the landscape notification and the sweeper at both points. The capture guide is
     * shown again once the animation ends.
     */
    private class TouchGuideAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationEnd(Animation animation) {
            findViewById(R.id.view_finder).setVisibility(View.VISIBLE);
            ((Notification)findViewById(R.id.photo_notification_landscape)).onTouchGuideAnimationEnd();
            mPanoramaSweeper.onTouchGuideAnimationEnd();

            showCaptureGuide();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // do nothing.
        }

        @Override
        public void onAnimationStart(Animation animation) {
            findViewById(R.id.view_finder).setVisibility(View.INVISIBLE);
            ((Notification)findViewById(R.id.photo_notification_landscape)).onTouchGuideAnimationStart();
            mPanoramaSweeper.onTouchGuideAnimationStart();
        }

    }

    public interface TransitionCallback {
        public void onTransitionFinished();
    }

    /**
     * Registered in setup(). A store counts as successful only when errorType is 0; the MIME type
     * is fixed to "image/mpo" and progress updates are ignored.
     */
    private class StoreCallback implements ImageManager.StoreDataCallback {
        @Override
        public void onStoreProgress(int progress, int total) {
            // do nothing.
        }

        @Override
        public void onStoreComplete(TakenStatus takenStatus, int errorType, String filePath, Uri uri) {
            // The store progress is hidden before the result is handled, so it does not remain
            // visible after a one-shot capture finishes the activity.
            hideStoreProgress();
            boolean isSuccess = errorType == 0;
            CameraWindow.this.onStoreComplete(takenStatus.mRequestId, isSuccess, uri, "image/mpo", takenStatus.mOrientation);
        }
    }

    /**
     * Consumes every touch, so events do not reach the views beneath. When a touch ends or is
     * cancelled, both the settings and the mode-selector dialogs are closed.
     */
    private class ShortcutBackGroundListener implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    CameraWindow.this.mSettingsController.closeDialog(true, 0);
                    CameraWindow.this.mCapturingModeSelectorController.closeDialog();
                    break;
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * The sweep guide text is hidden only when the stack is open with more than one thumbnail; for
     * example, open with a single thumbnail still shows it.
     */
    @Override
    public void onLoadThumbnail(int thumbnailTotalCount) {
        if (mPhotoStack.getState() == PhotoStack.State.OPEN && thumbnailTotalCount > 1) {
            mPanoramaSweeper.hideGuideText();
        } else {
            mPanoramaSweeper.showGuideText();
        }
    }

    /**
     * While the stack opens, the guide text is hidden only if more than one thumbnail is visible;
     * closing always shows it again.
     */
    @Override
    public void onChangedPhotoStackState(State state) {
        switch (state) {
            case OPENING:
                if (mPhotoStack.getVisibleThumbnailCount() > 1) {
                    mPanoramaSweeper.hideGuideText();
                }
                break;
            case CLOSE:
                mPanoramaSweeper.showGuideText();
                break;
            default:
                // do nothing.
                break;
        }
    }
}
