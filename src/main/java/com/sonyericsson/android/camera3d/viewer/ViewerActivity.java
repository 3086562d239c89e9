/*
 * Hosts the 3D viewer screen. onCreate loads the native imagebank library, builds a full-screen
 * landscape window, and wires the data store, HDMI connection, screen timeout, tilt detector and
 * storage receiver into one AppController. Lifecycle, key, touch, Back and focus callbacks are
 * then forwarded to that controller. The activity also serves as the controller's layer factory,
 * building the thumbnail browser layer or a multi-angle or 3D-panorama player layer from views
 * found in onCreate. Subclasses supply setupConfig, which runs at creation and on each new intent,
 * and can keep the last viewed mode in private shared preferences through the store and restore
 * helpers.
 */
package com.sonyericsson.android.camera3d.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sonyericsson.android.camera3d.R;
import com.sonyericsson.android.camera3d.viewer.layer.BrowserLayer;
import com.sonyericsson.android.camera3d.viewer.layer.LayerFactory;
import com.sonyericsson.android.camera3d.viewer.layer.MultiAngleLayer;
import com.sonyericsson.android.camera3d.viewer.layer.Panorama3dLayer;
import com.sonyericsson.android.camera3d.viewer.model.DefaultTiltingStrategy;
import com.sonyericsson.android.camera3d.viewer.model.MpoInfoQuery;
import com.sonyericsson.android.camera3d.viewer.model.SmoothTiltingStrategy;
import com.sonyericsson.android.camera3d.viewer.service.HdmiConnectionFor3dOutput;
import com.sonyericsson.android.camera3d.viewer.service.ImageBank;
import com.sonyericsson.android.camera3d.viewer.service.MpoFileAccessGateway;
import com.sonyericsson.android.camera3d.viewer.service.ProviderAccessGateway;
import com.sonyericsson.android.camera3d.viewer.service.ScreenTimeout;
import com.sonyericsson.android.camera3d.viewer.service.StorageEventReceiver;
import com.sonyericsson.android.camera3d.viewer.service.TiltDetector;
import com.sonyericsson.android.camera3d.viewer.view.Output3dView;
import com.sonyericsson.android.camera3d.viewer.view.ThumbnailView;
import com.sonyericsson.android.camera3d.viewer.view.TouchEventGuardView;

public abstract class ViewerActivity extends Activity implements LayerFactory, ScreenTimeout.ScreenTimeoutListener,
        AppController.OnFinishListener {
    private static final String TAG = ViewerActivity.class.getSimpleName();
    /**
     * Name of the private preferences file shared by storePreviousMode, restorePreviousMode and
     * getPreviousMode.
     */
    private static final String PREF_NAME = "com.sonyericsson.android.camera3d.shared_preferences";
    private static final String PREVIOUS_MODE = "PREVIOUS_MODE";
    /**
     * Values stored under PREVIOUS_MODE; restorePreviousMode maps them back to PANORAMA3D and
     * MULTIANGLE.
     */
    private static final String PREF_NAME_PANORAMA_3D = "PANORAMA_3D";
    private static final String PREF_NAME_MULTI_ANGLE = "MULTI_ANGLE";
    private Output3dView mBrowser;
    private RelativeLayout mMultiAngle;
    private RelativeLayout mPanorama3d;
    protected DataStore mDataStore;
    private ScreenTimeout mScreenTimeout;
    private HdmiConnectionFor3dOutput mHdmiConnection;
    private TiltDetector mTiltDetector;
    private AppController mAppController;

    @Override
    public AppLayer createBrowserLayer() {
        // Reads mAppController and mBrowser, so it only yields a wired layer once onCreate has
        // assigned them.
        return new BrowserLayer(mAppController, ThumbnailView.createFactory(this), mBrowser);
    }

    @Override
    public AppLayer createPlayerLayer(Constants.Camera3DMpoType type) {
        AppLayer layer;
        // Multi-angle is the only type given the tilt detector; every other type falls through to
        // a panorama layer.
        if (type == Constants.Camera3DMpoType.MULTIANGLE) {
            layer = new MultiAngleLayer(mAppController, mMultiAngle, mTiltDetector);
        } else {
            // The third Panorama3dLayer argument is false only when the HDMI service reports
            // SERVICE_NOT_SUPPORT_HDMI, and true for any other state.
            if (mHdmiConnection.getServiceState()
                    == HdmiConnectionFor3dOutput.ServiceState.SERVICE_NOT_SUPPORT_HDMI) {
                layer = new Panorama3dLayer(mAppController, mPanorama3d, false);
            } else {
                layer = new Panorama3dLayer(mAppController, mPanorama3d, true);
            }
        }
        return layer;
    }

    @Override
    public final void onCreate(Bundle icicle) {
        // The native library is loaded first, ahead of the ImageBank and the other service objects
        // created below.
        System.loadLibrary("imagebank");
        super.onCreate(icicle);

        // setupWindow sets the content view, so it must run before the findViewById calls; before
        // that they would find nothing.
        setupWindow();
        mBrowser = (Output3dView)findViewById(R.id.browser);
        mMultiAngle = (RelativeLayout)findViewById(R.id.multiangle);
        // Both player layouts use the same guide_icon id, so each lookup is scoped to its own
        // container to reach the right icon.
        ImageView guideIconMa = (ImageView)mMultiAngle.findViewById(R.id.guide_icon);
        guideIconMa.setBackgroundResource(R.drawable.cam_3d_player_multi_angle_icn);
        mPanorama3d = (RelativeLayout)findViewById(R.id.panorama3d);
        ImageView guideIcon3d = (ImageView)mPanorama3d.findViewById(R.id.guide_icon);
        guideIcon3d.setBackgroundResource(R.drawable.cam_3d_player_3d_panorama_icn);
        TouchEventGuardView touchEventGuardView = (TouchEventGuardView)findViewById(R.id.album);
        TouchEventGuardView.TouchEventGuard touchEventGuard = touchEventGuardView.getClient();

        ProviderAccessGateway providerAccess = new ProviderAccessGateway(this);
        MpoFileAccessGateway mpoFileAccess = new MpoFileAccessGateway();
        ImageBank imageBank = ImageBank.getInstance();
        // The delay between content loads is the slide animation duration plus the load interval;
        // for example, 300 and 200 give 500.
        long intervalOfLoadingContent = getResources().getInteger(R.attr.player_slide_animation_duration)
                + getResources().getInteger(R.attr.player_load_image_interval);
        mDataStore = new DataStore(mpoFileAccess, providerAccess, imageBank, intervalOfLoadingContent);

        // The subclass fills the data store from the launching intent before the controller is
        // built around it.
        setupConfig(mDataStore, getIntent(), getResources().getInteger(R.attr.photostack_thumbnail_num));

        mHdmiConnection = new HdmiConnectionFor3dOutput(this);

        Window window = getWindow();
        // The screen timeout reports back to onTimeout, which finishes the activity.
        mScreenTimeout = new ScreenTimeout(window);
        mScreenTimeout.addListener(this);

        SensorManager sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        TiltDetector.TiltingStrategy tiltingStrategy;
        Resources resource = getResources();
        final String uiType = resource.getString(R.attr.tilting_Starategy);
        // Any string other than SMALL_UI selects the default tilting strategy.
        if (uiType.equals("SMALL_UI")) {
            tiltingStrategy = new SmoothTiltingStrategy();
        } else {
            tiltingStrategy = new DefaultTiltingStrategy();
        }
        mTiltDetector = new TiltDetector(sensorManager, tiltingStrategy);
        StorageEventReceiver deviceEventReceiver = new StorageEventReceiver(this);

        // Built last because it takes every collaborator created above; the activity itself is
        // passed twice.
        mAppController = new AppController(this, this, mHdmiConnection,
                                           mTiltDetector, mScreenTimeout, touchEventGuard,
                                           deviceEventReceiver, mDataStore);
    }

    @Override
    public void onFinish(AppController sender) {
        // Invoked through AppController.OnFinishListener when the controller asks to close the
        // viewer.
        finish();
    }

    @Override
    public void onResume() {
        // The controller resumes after the framework's onResume and pauses before the framework's
        // onPause, so it is active only while the activity is resumed.
        super.onResume();
        mAppController.onResume();
    }

    @Override
    protected void onPause() {
        mAppController.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The data store and HDMI connection are released explicitly; the null checks allow for
        // them never having been created.
        mAppController = null;
        mPanorama3d = null;
        mMultiAngle = null;
        mBrowser = null;
        if (null != mDataStore) {
            mDataStore.release();
            mDataStore = null;
        }
        if (null != mHdmiConnection) {
            mHdmiConnection.release();
            mHdmiConnection = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        // The controller gets the first chance at Back; the default handling, which finishes the
        // activity, runs only when the controller returns false.
        if (!mAppController.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A key reaches normal dispatch only when the controller enables it and does not consume
        // it; disabled keys are reported as handled (true), so they are swallowed.
        return (mAppController.isEnableKey(event)) && !mAppController.onKey(event)
                ? super.dispatchKeyEvent(event) : true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The controller sees every touch but cannot stop it; the return value always comes from
        // normal dispatch.
        mAppController.onTouch(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * A dialog cancelled with this activity as its listener closes the viewer.
     */
    public void onCancel(DialogInterface dialog) {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public boolean isMenuAvailable() {
        return false;
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls return the new intent; the existing data store is
        // reconfigured rather than rebuilt.
        setIntent(intent);
        setupConfig(mDataStore, intent, getResources().getInteger(R.attr.photostack_thumbnail_num));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        mAppController.onWindowFocusChanged(hasFocus);
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onTimeout(ScreenTimeout sender) {
        // An expired screen timeout ends the activity.
        finish();
    }

    private void setupWindow() {
        // requestWindowFeature has to come before setContentView, which is why the content view is
        // set last here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Locks landscape orientation; BrowserLayer still checks the display rotation when sizing
        // its grid.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.album);
    }

    /**
     * Set up configuration for the start activity.
     * @param config Configuration passed to the start activity.
     * @param intent Intent passed to the start activity.
     * @param thumbnailNum The number of photo stack thumbnails.
     */
    protected abstract void setupConfig(DataStore config, Intent intent, int thumbnailNum);

    /**
     * Restores the previous mode from SharedPreferences and sets the matching query.
     * @param config Configuration passed to the start activity.
     */
    protected void restorePreviousMode(DataStore config) {
        // The mode falls back to PANORAMA3D when nothing is stored, and also when the preferences
        // or the stored string are null.
        Constants.Camera3DMpoType mode = null;
        ProviderAccessGateway providerAccess = config.getProvider();
        SharedPreferences pref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (null != pref) {
            String prevMode = pref.getString(PREVIOUS_MODE, PREF_NAME_PANORAMA_3D);
            if (null != prevMode) {
                if (prevMode.equals(PREF_NAME_PANORAMA_3D)) {
                    mode = Constants.Camera3DMpoType.PANORAMA3D;
                } else if (prevMode.equals(PREF_NAME_MULTI_ANGLE)) {
                    mode = Constants.Camera3DMpoType.MULTIANGLE;
                }
            } else {
                mode = Constants.Camera3DMpoType.PANORAMA3D;
            }
        } else {
            mode = Constants.Camera3DMpoType.PANORAMA3D;
        }
        // The query uses the restored mode with the same thumbnail count resource that is passed
        // to setupConfig.
        MpoInfoQuery query = MpoInfoQuery.create(providerAccess,
                mode,
                getResources().getInteger(R.attr.photostack_thumbnail_num));
        config.setMpoInfoQuery(query);
    }

    /**
     * Store mode to SharedPreferences.
     * @param mode The mode to store.
     */
    protected void storePreviousMode(Constants.Camera3DMpoType mode) {
        SharedPreferences pref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String prevMode = null;
        if (null != pref) {
            // Only the two known modes are written; any other mode leaves the stored value
            // unchanged.
            if (mode == Constants.Camera3DMpoType.MULTIANGLE) {
                prevMode = PREF_NAME_MULTI_ANGLE;
            } else if (mode == Constants.Camera3DMpoType.PANORAMA3D) {
                prevMode = PREF_NAME_PANORAMA_3D;
            }
            if (null != prevMode) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putString(PREVIOUS_MODE, prevMode);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so a following restore in this process already sees the new value.
                editor.apply();
            }
        }
    }

    /**
     * Get previous mode.
     * <Caution> This method returns static final values (PREF_NAME_PANORAMA_3D or PREF_NAME_MULTI_ANGLE).
     * @return "PANORAMA_3D", "MULTI_ANGLE", empty string.
     */
    protected String getPreviousMode() {
        SharedPreferences pref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Unlike restorePreviousMode, this returns an empty string rather than defaulting to
        // panorama when nothing is stored.
        return pref.getString(PREVIOUS_MODE, "");
    }

    /**
     * Get app controller.
     * @return appcontroller
     */
    protected AppController getController() {
        return mAppController;
    }
}
