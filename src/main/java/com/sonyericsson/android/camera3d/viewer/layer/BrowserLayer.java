/*
 * Shows the data store's thumbnails in a grid inside the 3D output view; the constructor sizes the
 * grid to fill the display below the header with equal side padding. onShow attaches the store's
 * ThumbnailAdapter and registers this layer for its load, scroll, recycle, click, selection and
 * focus callbacks, and onClose detaches it again. Finished thumbnail loads are posted to a handler
 * and applied to the matching visible child. The grid selector is then switched to match whether
 * the selected cell is loaded. A click hands the position to the mediator's play, the header
 * button opens the gallery, and storage, scan and HDMI changes refresh the empty-data message or
 * the output mode.
 */
package com.sonyericsson.android.camera3d.viewer.layer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.android.camera3d.R;
import com.sonyericsson.android.camera3d.util.ApplicationLauncher;
import com.sonyericsson.android.camera3d.util.CameraLogger;
import com.sonyericsson.android.camera3d.viewer.AppLayer;
import com.sonyericsson.android.camera3d.viewer.Constants;
import com.sonyericsson.android.camera3d.viewer.DataStore;
import com.sonyericsson.android.camera3d.viewer.Mediator;
import com.sonyericsson.android.camera3d.viewer.model.MpoInfoRetriever;
import com.sonyericsson.android.camera3d.viewer.model.Thumbnail;
import com.sonyericsson.android.camera3d.viewer.model.ThumbnailAdapter;
import com.sonyericsson.android.camera3d.viewer.service.HdmiConnectionFor3dOutput;
import com.sonyericsson.android.camera3d.viewer.service.StorageEventReceiver;
import com.sonyericsson.android.camera3d.viewer.view.Output3dView;
import com.sonyericsson.android.camera3d.viewer.view.ThumbnailView;
import com.sonyericsson.theme.RuntimeThemeConfiguration;
import com.sonyericsson.theme.RuntimeThemeInfo;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Responsible for a browser of photo stack thumbnail images.
 */
public class BrowserLayer extends AppLayer implements
        ThumbnailAdapter.LoadThumbnailListener,
        AbsListView.OnScrollListener,
        AbsListView.RecyclerListener,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener,
        View.OnFocusChangeListener {

    private static final String PACKAGE_NAME = "com.sonyericsson.android.camera3d";
    private static final String CLASS_NAME = "com.sonyericsson.android.camera3d.viewer.Browser";
    private static final String TAG = BrowserLayer.class.getSimpleName();
    private final GridView mGridView;
    private final Output3dView mOutput3dView;
    /**
     * Shown only while the grid has no items.
     */
    private final View mNoDataMessage;
    private final ThumbnailAdapter.ThumbnailViewFactory mThumbnailViewFactory;
    private final ImageView mToGallery;
    private final TextView mTitle;
    private final ImageView mBackground;
    /**
     * Bound to the looper of the thread that constructs the layer; thumbnail loads are posted
     * through it.
     */
    private final Handler mHandler;

    /**
     * Creates a new instance.
     * @param mediator The mediator.
     * @param thumbnailViewFactory The thumbnail view factory.
     * @param output3dView The 3d output view.
     */
    public BrowserLayer(Mediator mediator,
                        ThumbnailAdapter.ThumbnailViewFactory thumbnailViewFactory,
                        Output3dView output3dView) {
        super(mediator, output3dView);
        Resources resource = output3dView.getContext().getResources();
        final int column = resource.getInteger(R.attr.album_thumbnail_column);
        mHandler = new Handler();
        // The header widgets come from the layer's root view, while the grid and the message come
        // from the 3D output view passed in.
        mToGallery = (ImageView)getRootView().findViewById(R.id.browser_to_gallery);
        mTitle = (TextView)getRootView().findViewById(R.id.browser_title);
        mGridView = (GridView)output3dView.findViewById(R.id.gridview);
        mNoDataMessage = output3dView.findViewById(R.id.no_data_message);
        mGridView.setNumColumns(column);
        mGridView.setFastScrollEnabled(false);
        mToGallery.setOnFocusChangeListener(this);

        // The display size is read only here, at construction; the grid is not resized afterwards.
        WindowManager wm = (WindowManager)output3dView.getContext().getSystemService(Context.WINDOW_SERVICE);
        int displayHeight = wm.getDefaultDisplay().getHeight();
        int displayWidth = wm.getDefaultDisplay().getWidth();

        // For rotations 0 and 180 the reported width and height are exchanged before sizing.
        if (isPortrait(wm)) {
            int value = displayHeight;
            displayHeight = displayWidth;
            displayWidth = value;
        }

        // The grid fills the display height minus the header; for example, 720 - 80 gives a
        // 640-pixel grid.
        mGridView.getLayoutParams().height = displayHeight
                - resource.getDimensionPixelSize(R.dimen.album_view_header_height);

        int frameWidth = output3dView.getContext().getResources()
                .getDimensionPixelSize(R.dimen.album_thumbnail_frame_width);
        int horizontalSpace = output3dView.getContext().getResources()
                .getDimensionPixelSize(R.dimen.album_gridview_thumbnail_horizontalSpacing);
        // The leftover width after the columns and the gaps between them is halved so it pads both
        // sides evenly: display 1280, frame 200, 5 columns and spacing 20 give (1280 - (1000 +
        // 80)) / 2 = 100.
        int amari = (displayWidth - ((frameWidth * column) + ((column - 1) * horizontalSpace))) / 2;

        mGridView.setPadding(amari, 0, amari, 0);

        mOutput3dView = output3dView;
        mThumbnailViewFactory = thumbnailViewFactory;
        mBackground = (ImageView)getRootView().findViewById(R.id.output3dview_background);
    }

    @Override
    protected void onShow(DataStore config, Constants.OutputMode outputMode) {
        // The title is set from the store's mode before the layer becomes visible.
        setupIcons(config.getMode());
        getRootView().setVisibility(View.VISIBLE);
        ThumbnailAdapter thumbnailAdapter = config.getThumbnailAdapter();

        // The adapter comes from the data store, so its view factory and listener are set each
        // time the layer is shown and undone in onClose.
        thumbnailAdapter.setViewFactory(mThumbnailViewFactory);
        thumbnailAdapter.addListener(this);
        mGridView.setAdapter(thumbnailAdapter);
        mGridView.setRecyclerListener(this);
        mGridView.setOnScrollListener(this);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnItemSelectedListener(this);
        mGridView.setOnFocusChangeListener(this);
        // Starts deselected, so no selector highlight shows on entry.
        mGridView.setSelected(false);

        // Checked after setAdapter, so the grid count reflects the new adapter.
        updateNoDataMessageVisiblity();
    }

    @Override
    protected void onClose() {
        // Reads the adapter from the grid rather than the store, so nothing is undone if onShow
        // never set one.
        ThumbnailAdapter adapter = (ThumbnailAdapter)mGridView.getAdapter();
        if (adapter != null) {
            adapter.removeListener(this);
            adapter.resetViewFactory();
        }
        getRootView().setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onUpdate(DataStore config) {
        MpoInfoRetriever query = config.getMpoInfoRetriever();
        // Icons are refreshed only when the store has a retriever; the empty message and focus are
        // reset either way.
        if (null != query) {
            setupIcons(config.getMode());
        }

        updateNoDataMessageVisiblity();
        mGridView.clearFocus();
    }

    @Override
    protected void onBackground() {
        getRootView().setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onForeground(DataStore config) {
        getRootView().setVisibility(View.VISIBLE);
        updateNoDataMessageVisiblity();
    }

    @Override
    protected void onFinishScanning(StorageEventReceiver sender) {
        updateNoDataMessageVisiblity();
    }

    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        return false;
    }

    @Override
    protected boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    protected void onResume(DataStore config) {
    }

    @Override
    protected void onPause(DataStore config) {
    }

    @Override
    protected void onChangeHdmiState(HdmiConnectionFor3dOutput sender, Constants.OutputMode mode) {

        // Both branches switch the output view's mode and deselect the grid; only 3D output loads
        // the theme background into mBackground, while 2D clears the grid's own background.
        if (mode.is3D()) {
            fetchSemcThemeBackground();
            mOutput3dView.setOutputMode(mode);
            mGridView.setSelected(false);
        } else {
            mGridView.setBackgroundDrawable(null);
            mOutput3dView.setOutputMode(mode);
            mGridView.setSelected(false);
        }
    }

    @Override
    protected void onChangeStorageState(StorageEventReceiver sender, boolean mounted) {
        updateNoDataMessageVisiblity();
        mGridView.clearFocus();
    }

    /**
     * Finds the theme component from the current configuration, reads its service metadata and
     * loads its application background into mBackground. IO, XML and missing-package errors are
     * logged and leave the existing background in place, as does a null theme component.
     */
    private void fetchSemcThemeBackground() {
        Drawable semcThemeBackground = null;
        Context context = getRootView().getContext();
        if (null == context) {
            CameraLogger.e(TAG, "context == null");
        } else {
            try {
                Configuration conf = context.getResources().getConfiguration();
                ComponentName themeComponent =
                        RuntimeThemeConfiguration.getThemeComponentFromConfiguration(conf);
                if (null != themeComponent) {
                    PackageManager packageManager = context.getPackageManager();
                    ServiceInfo serviceInfo = packageManager.getServiceInfo(themeComponent, PackageManager.GET_META_DATA);
                    RuntimeThemeInfo currentThemeInfo = new RuntimeThemeInfo(context, serviceInfo);
                    semcThemeBackground = currentThemeInfo.loadApplicationBackground(packageManager);
                }
            } catch (IOException e) {
                CameraLogger.e(TAG, "fetchSemcThemeBackground :" + e);
            } catch (XmlPullParserException e) {
                CameraLogger.e(TAG, "fetchSemcThemeBackground :" + e);
            } catch (PackageManager.NameNotFoundException e) {
                CameraLogger.e(TAG, "fetchSemcThemeBackground :" + e);
            }
            if (semcThemeBackground != null) {
                mBackground.setBackgroundDrawable(semcThemeBackground);
            }
        }
    }

    // RecyclerListener impl part START
    @Override
    public void onMovedToScrapHeap(View view) {
        // Views leaving the screen are handed back to the factory that created them.
        mThumbnailViewFactory.destroy(view);
    }
    // RecyclerListener impl part END

    // OnScrollListener impl part START
    @Override
    public void onScroll(AbsListView view,
                         int firstVisibleItem,
                         int visibleItemCount,
                         int totalItemCount) {
        ThumbnailAdapter adapter = (ThumbnailAdapter)mGridView.getAdapter();
        if (adapter != null) {
            // Tail is one past the last visible item: with first 6 and 10 visible, the adapter is
            // given 6 and 16.
            int head = firstVisibleItem;
            int tail = firstVisibleItem + visibleItemCount;
            adapter.updateVisibleBounds(head, tail);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Do nothing.
    }
    // OnScrollListener impl part END

    // OnItemClickListener impl part START
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked grid position goes straight to the mediator as the item to play.
        getMediator().play(position);
    }
    // OnItemClickListener impl part END

    private void updateNoDataMessageVisiblity() {
        int thumbnailCount = mGridView.getCount();
        if (thumbnailCount > 0) {
            // INVISIBLE rather than GONE keeps the message's layout space.
            mNoDataMessage.setVisibility(View.INVISIBLE);
        } else {
            mNoDataMessage.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPortrait(WindowManager wm) {
        boolean invert;
        // Rotations 0 and 180 return true; 90 and 270 return false.
        switch (wm.getDefaultDisplay().getRotation()) {
        case Surface.ROTATION_0:
        case Surface.ROTATION_180:
            invert = true;
            break;
        default:
            invert = false;
            break;
        }
        return invert;
    }

    private void setupIcons(Constants.Camera3DMpoType type) {
        if (type == Constants.Camera3DMpoType.MULTIANGLE) {
            mTitle.setText(R.string.cam_3d_strings_album_multi_angle_txt);
        } else if (type == Constants.Camera3DMpoType.PANORAMA3D) {
            mTitle.setText(R.string.cam_3d_strings_album_3d_panorama_txt);
        } else {
            // Any other mode clears the title.
            mTitle.setText("");
        }

        // A new click listener replaces the previous one on every call; the cast requires the root
        // view's context to be an Activity.
        mToGallery.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ApplicationLauncher.launchGallery((Activity)getRootView().getContext());
            }
        });
    }

    // LoadThumbnailListener impl part START
    @Override
    public void onLoaded(ThumbnailAdapter.ThumbnailLoader sender, final int index, final Thumbnail value) {
        // A null thumbnail is ignored.
        if (value != null) {
            final int requestIndex = index;
            final Thumbnail requestThumb = value;
            Runnable loadThumbnail = new Runnable() {

                @Override
                public void run() {
                    // The adapter index becomes a child slot relative to the first visible
                    // position: index 12 with position 8 first maps to child 4. It is applied only
                    // if that child exists, since the item may have scrolled off before the
                    // runnable runs.
                    int position = requestIndex - mGridView.getFirstVisiblePosition();

                    if (position >= 0 && position < mGridView.getChildCount()) {

                        ThumbnailView thumbnailView = (ThumbnailView)mGridView.getChildAt(position);
                        if (thumbnailView != null) {
                            thumbnailView.setThumbnail(requestThumb);
                            // Refreshed because the newly loaded cell may be the selected one.
                            updateListSelector();
                        }
                    }
                }
            };
            // Posting defers the view update to the handler's thread, whatever thread reported the
            // load.
            mHandler.post(loadThumbnail);
        }
    }
    // LoadThumbnailListener impl part END

    // OnItemSelectedListener impl part START
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        updateListSelector();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        updateListSelector();
    }
    // OnItemSelectedListener impl part END

    private void updateListSelector() {
        boolean isThumbnailLoaded = false;
        View selectedView = mGridView.getSelectedView();
        // Only a selected ThumbnailView that reports itself loaded gets the full selector; no
        // selection or an unloaded cell gets the empty one.
        if (selectedView instanceof ThumbnailView && ((ThumbnailView)selectedView).isLoaded()) {
            isThumbnailLoaded = true;
        }

        if (isThumbnailLoaded) {
            mGridView.setSelector(R.drawable.album_thumbnail_background);
        } else {
            mGridView.setSelector(R.drawable.album_thumbnail_background_empty);
        }

        // postInvalidate can be called from any thread and schedules a redraw with the new
        // selector.
        mGridView.postInvalidate();
    }

    // OnFocusChangeListener impl part START
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        CameraLogger.d(TAG, "onFocusChange(hasFocus", hasFocus, ")");
        // Focus changes on the gallery button or the grid redraw the whole root, so focus visuals
        // update together.
        getRootView().postInvalidate();
    }
    // OnFocusChangeListener impl part END
}
