/*
 * Shows one MPO content full screen and hands key, touch, content-update and dialog-close
 * decisions to a MultiAngleStateMachine, which calls back into the package-level show, perform and
 * animation methods. setMpo copies the content's broken and loaded flags, its info and its image
 * holders, and registers this layer as a listener on each holder. Holder updates are posted to a
 * handler, which recomputes the loaded flag and passes it to the state machine. Tilt callbacks
 * store an index into the holder list, and showTiltingImage draws that holder through an
 * off-screen bitmap cache. onShow, onForeground and onResume each create and start a fresh state
 * machine, while onClose, onBackground and onPause shut it down, so key and touch events need one
 * of the first three to have run.
 */
package com.sonyericsson.android.camera3d.viewer.layer;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.sonyericsson.android.camera3d.R;
import com.sonyericsson.android.camera3d.viewer.AppLayer;
import com.sonyericsson.android.camera3d.viewer.Constants;
import com.sonyericsson.android.camera3d.viewer.DataStore;
import com.sonyericsson.android.camera3d.viewer.Mediator;
import com.sonyericsson.android.camera3d.viewer.SlideDirection;
import com.sonyericsson.android.camera3d.viewer.model.ImageHolder;
import com.sonyericsson.android.camera3d.viewer.model.MpoContent;
import com.sonyericsson.android.camera3d.viewer.model.MpoInfo;
import com.sonyericsson.android.camera3d.viewer.service.StorageEventReceiver;
import com.sonyericsson.android.camera3d.viewer.service.TiltDetector;
import com.sonyericsson.android.camera3d.viewer.view.DeleteComfirmDialog;
import com.sonyericsson.android.camera3d.viewer.view.OffScreenBitmapCache;
import com.sonyericsson.android.camera3d.viewer.view.ShareDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Layer to view a full-screen of single content.
 *
 * This overlay layer has the following functions:
 * <ul>
 * <li>Full-screen image rendering.</li>
 * <li>Switch contents.</li>
 * <li>Tilt image according to tilting.</li>
 * </ul>
 *
 */
public class MultiAngleLayer extends AppLayer implements ImageHolder.UpdateListener {
    private static final String TAG = MultiAngleLayer.class.getSimpleName();

    // update message id
    private static final int MSG_UPDATE = 1;

    // reference views
    private final ImageView mImageView;
    /**
     * Holds the two image views used to slide between review images; both children are cast to
     * ImageView, so the layout must supply ImageView children.
     */
    private final ViewSwitcher mSwitcher;
    /**
     * Shown with a fade for broken content; every show method hides it first and stops its
     * animation.
     */
    private final ImageView mCorruptedIcon;

    // state machine
    private MultiAngleStateMachine mStateMachine;

    // tilting variables
    private final OffScreenBitmapCache mOffScreenCache;
    /**
     * Index into mImages chosen by tilting; setMpo resets it to the middle, e.g. 5 holders give 2
     * and no holders give 0.
     */
    private int mCurrentPosition;
    /**
     * Holders of the current content, each with this layer registered as a listener; setMpo
     * unregisters the old ones before clearing the list.
     */
    private List<ImageHolder> mImages = new ArrayList<ImageHolder>();

    // content information variables
    private WeakReference<Bitmap> mReviewImage;
    /**
     * Both flags are copied from the content in setMpo; afterwards the handler can only move
     * mIsLoaded from false to true.
     */
    private boolean mIsBroken;
    private boolean mIsLoaded;
    /**
     * Passed to the share and delete dialogs; while it is null both perform methods do nothing.
     */
    private MpoInfo mMpoInfo;

    // dialogs
    private ShareDialog mShareDialog;
    /**
     * Null means no dialog of that kind is open; each perform method calls closeDialogs first, so
     * at most one dialog is open at a time.
     */
    private DeleteComfirmDialog mDeleteComfirmDialog;

    // handlers
    private final Handler mImageUpdateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_UPDATE) {
                // Once loaded, the flag stays true; otherwise it is the AND of every holder's
                // isCompleted, so one unfinished holder keeps it false, and an empty list yields
                // true.
                if (!mIsLoaded) {
                    mIsLoaded = true;
                    for (ImageHolder i : mImages) {
                        mIsLoaded &= i.isCompleted();
                    }
                }
                // Called on every update message, even when neither flag changed.
                mStateMachine.onUpdateContent(mIsLoaded, mIsBroken);
            }
        }
    };

    // listeners
    private DeleteComfirmDialog.ComfirmListener mComfirmListener = new DeleteComfirmDialog.ComfirmListener() {

        @Override
        public void onCancel(DeleteComfirmDialog sender) {
            // Callbacks that arrive after the layer is no longer active are ignored.
            if (isActive()) {
                closeDialogs();
                mStateMachine.onCloseDialog();
            }
        }

        @Override
        public void onDismiss(DeleteComfirmDialog sender) {
            if (isActive()) {
                closeDialogs();
                mStateMachine.onCloseDialog();
            }
        }

        @Override
        public void onDelAll(DeleteComfirmDialog sender) {
            if (isActive()) {
                // The all-files choice passes true and the this-file choice passes false; the
                // state machine is told the dialog closed in both cases.
                getMediator().delete(true);
                mStateMachine.onCloseDialog();
            }
        }

        @Override
        public void onDelThisFile(DeleteComfirmDialog sender) {
            if (isActive()) {
                getMediator().delete(false);
                mStateMachine.onCloseDialog();
            }
        }
    };
    private ShareDialog.CloseListener mShareDialogCloseListener = new ShareDialog.CloseListener() {
        @Override
        public void onClose(ShareDialog sender) {
            if (isActive()) {
                mStateMachine.onCloseDialog();
            }
        }
    };

    /**
     * Constructor.
     *
     * @param mediator The mediator to control other layers.
     * @param view The view corresponding to this layer.
     * @param tiltDetector The tilting detector.
     */
    public MultiAngleLayer(Mediator mediator, RelativeLayout view, TiltDetector tiltDetector) {
        // The layer's view must contain the imageview, switcher and corruptedicon ids, or these
        // fields are null.
        super(mediator, view);
        mImageView = (ImageView) view.findViewById(R.id.imageview);
        mSwitcher = (ViewSwitcher) view.findViewById(R.id.switcher);
        mCorruptedIcon = (ImageView) view.findViewById(R.id.corruptedicon);
        mOffScreenCache = new OffScreenBitmapCache();
    }

    @Override
    protected void onShow(DataStore dataStore, Constants.OutputMode outputMode) {
        MpoContent content = dataStore.getCurrentContent();
        if (content == null) {
            // With no content the layer stays hidden and no new state machine is created.
            return;
        }

        getRootView().setVisibility(View.VISIBLE);

        mStateMachine = MultiAngleStateMachine.create(this);
        mStateMachine.startup();

        // Order matters: the holders from setMpo must be in place before the state machine reacts
        // to the content's loaded and broken flags.
        clearSwitchImages();
        setCurrentSwitchImage(content);
        setMpo(content);
        mStateMachine.onUpdateContent(content.isLoaded(), content.isBroken());
    }

    @Override
    protected void onClose() {
        // Dialogs are closed and switch and tilt bitmaps are released after the state machine
        // stops, so the hidden layer keeps no drawn images.
        mStateMachine.shutdown();

        getRootView().setVisibility(View.INVISIBLE);

        closeDialogs();
        clearSwitchImages();
        clearTiltingImages();
    }

    @Override
    protected void onUpdate(DataStore dataStore) {
        MpoContent prevContent = dataStore.getPreviousContent();
        MpoContent content = dataStore.getCurrentContent();
        closeDialogs();
        clearTiltingImages();
        clearSwitchImages();
        // The new content goes into the next view and the previous content into the current one,
        // so showNext slides from the old image to the new one.
        setNextSwitchImage(content);
        setCurrentSwitchImage(prevContent);

        // Without current content the old holders stay registered and the state machine is not
        // notified.
        if (content != null) {
            setMpo(content);
            mStateMachine.onUpdateContent(
                    SlideDirection.detectSlideDirection(prevContent, content, shouldMirror()),
                    content.isLoaded(),
                    content.isBroken());
        }
    }

    @Override
    protected void onBackground() {
        getRootView().setVisibility(View.INVISIBLE);

        mStateMachine.shutdown();
        closeDialogs();
        // setMpo with null drops the review image and pending updates but returns before touching
        // mImages, so holders stay registered.
        setMpo(null);
    }

    @Override
    public void onForeground(DataStore dataStore) {
        MpoContent content = dataStore.getCurrentContent();
        if (content == null) {
            return;
        }

        // Holders are restored before the new state machine starts, and tilting is requested only
        // after the view is visible.
        setMpo(dataStore.getCurrentContent());
        mStateMachine = MultiAngleStateMachine.create(this);
        mStateMachine.startup();
        getRootView().setVisibility(View.VISIBLE);

        Mediator mediator = getMediator();
        mediator.startTilting(0, 15);

    }

    @Override
    public void onUpdate(ImageHolder sender) {
        // Holder callbacks are moved onto the handler's thread, which is the thread that created
        // this layer; setMpo removes any pending messages.
        mImageUpdateHandler.sendEmptyMessage(MSG_UPDATE);
    }

    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        return mStateMachine.onKey(event);
    }

    @Override
    protected boolean onTouchEvent(MotionEvent event) {
        return mStateMachine.onTouch(event);
    }

    @Override
    protected void onChangeStorageState(StorageEventReceiver sender, boolean enable) {
        // Any change of storage state, enabled or not, closes this layer through the mediator.
        getMediator().close(this, true);
    }

    @Override
    protected void onFinishScanning(StorageEventReceiver sender) {
        // do nothing
    }

    @Override
    protected void onResume(DataStore dataStore) {
        // Only the state machine is rebuilt here; content is not set again, so the images that
        // onPause cleared stay cleared.
        mStateMachine = MultiAngleStateMachine.create(this);
        mStateMachine.startup();
    }

    @Override
    protected void onPause(DataStore dataStore) {
        mStateMachine.shutdown();

        closeDialogs();
        clearSwitchImages();
        clearTiltingImages();
        setMpo(null);
    }

    @Override
    protected void onTilting(TiltDetector sender, int current) {
        // The tilt value is used directly as an index; showTiltingImage range-checks it.
        if (isActive()) {
            mCurrentPosition = current;
            showTiltingImage();
        }
    }

    /* package */ int getImageCount() {
        return mImages.size();
    }

    private void clearTiltingImages() {
        // The view's cached bitmap is released before the cache is cleared.
        mOffScreenCache.release(mImageView);
        mOffScreenCache.clear();
    }

    /**
     * Both switcher children lose their bitmaps, so a slide never shows an image left over from
     * earlier content.
     */
    private void clearSwitchImages() {
        ((ImageView) mSwitcher.getCurrentView()).setImageBitmap(null);
        ((ImageView) mSwitcher.getNextView()).setImageBitmap(null);
    }

    private void setCurrentSwitchImage(MpoContent content) {
        if (content == null) {
            return;
        }

        // A null review image leaves the view as it was; callers clear the switcher first, so it
        // stays empty.
        Bitmap bitmap = content.getReviewImage();
        if (bitmap != null) {
            ((ImageView) mSwitcher.getCurrentView()).setImageBitmap(bitmap);
        }
    }

    private void setNextSwitchImage(MpoContent content) {
        if (content == null) {
            return;
        }

        Bitmap bitmap = content.getReviewImage();
        if (bitmap != null) {
            ((ImageView) mSwitcher.getNextView()).setImageBitmap(bitmap);
        }
    }

    private boolean setMpo(MpoContent content) {
        // Reset first so that null content leaves no review image and no queued update from old
        // holders.
        mReviewImage = null;
        mImageUpdateHandler.removeMessages(MSG_UPDATE);

        if (content == null) {
            return false;
        }

        mIsBroken = content.isBroken();
        mIsLoaded = content.isLoaded();
        mMpoInfo = content.getInfo();

        for (ImageHolder i : mImages) {
            i.removeListener(this);
        }
        mImages.clear();
        // Broken content keeps mImages empty and mReviewImage null, so showTiltingImage returns
        // early and showReviewImage does nothing.
        if (!mIsBroken) {
            // The weak reference does not keep the bitmap alive; get may later return null, which
            // updateImage ignores.
            mReviewImage = new WeakReference<Bitmap>(content.getReviewImage());
            for (int i = 0; i < content.getImageCache().getCount(); i++) {
                ImageHolder image = content.getImageCache().get(i);
                image.addListener(this);
                mImages.add(image);
            }
        }
        mCurrentPosition = mImages.size() / 2;

        // True when the content is usable; the callers here ignore the result.
        return !mIsBroken;
    }

    /**
     * Returns false only when a stored holder fails to restore into the cache bitmap, and then the
     * view keeps its previous bitmap; a null or unstored holder releases the view's cache bitmap
     * and returns true.
     */
    private boolean updateImage(ImageView view, ImageHolder image) {
        boolean result = true;
        if (image != null && image.isStored()) {
            // Takes a bitmap from the cache for this view at the holder's width and height, which
            // restore then fills.
            Bitmap bitmap = mOffScreenCache.reset(view, image.getWidth(), image.getHeight());
            if (image.restore(bitmap)) {
                view.setImageBitmap(bitmap);
            } else {
                result = false;
            }
        } else {
            mOffScreenCache.release(view);
        }
        return result;
    }

    private void updateImage(ImageView view, Bitmap image) {
        if (image != null) {
            // The cache bitmap is released before a bitmap from outside the cache is shown; a null
            // image leaves the view unchanged.
            mOffScreenCache.release(view);
            view.setImageBitmap(image);
        }
    }

    /* package */ void performShare() {
        if (isActive()) {
            if (mMpoInfo != null) {
                closeDialogs();

                mShareDialog = new ShareDialog(getContext(), mShareDialogCloseListener, mMpoInfo);
                // When the dialog does not open, the field is cleared so closeDialogs will not
                // close a dialog that never appeared.
                if (!mShareDialog.show()) {
                    mShareDialog = null;
                }
            }
        }
    }

    /* package */ void performDelete() {
        if (isActive()) {
            closeDialogs();
            // Unlike performShare, open dialogs are closed even when there is no info to delete.
            if (mMpoInfo != null) {
                mDeleteComfirmDialog = new DeleteComfirmDialog(getContext(), mComfirmListener,
                        mMpoInfo);
                if (!mDeleteComfirmDialog.show()) {
                    mDeleteComfirmDialog = null;
                }
            }
        }
    }
    public void performNext() {
        if (isActive()) {
            // When mirrored, next maps to the mediator's previous so the move matches the
            // on-screen direction; performPrevious mirrors it the same way.
            if (shouldMirror()) {
                getMediator().previous();
            } else {
                getMediator().next();
            }
        }
    }

    public void performPrevious() {
        if (isActive()) {
            if (shouldMirror()) {
                getMediator().next();
            } else {
                getMediator().previous();
            }
        }
    }

    /* package */ void closeDialogs() {
        if (mShareDialog != null) {
            mShareDialog.close();
            mShareDialog = null;
        }
        if (mDeleteComfirmDialog != null) {
            mDeleteComfirmDialog.close();
            mDeleteComfirmDialog = null;
        }
    }

    /* package */ void showTiltingImage() {

        mCorruptedIcon.clearAnimation();
        mCorruptedIcon.setVisibility(View.INVISIBLE);

        // An out-of-range index, including any index when the list is empty, leaves the view as it
        // was but still hides the icon.
        if (mCurrentPosition < 0 || mCurrentPosition >= mImages.size()) {
            return;
        }

        ImageHolder active = mImages.get(mCurrentPosition);
        if (active == null || !active.isStored()) {
            // search toward the center for a stored image
            int c = mImages.size() / 2;
            // Positions below the centre step up and all others step down, e.g. 5 images at
            // position 4 check 4, 3 and 2, and 4 images at position 3 check 3 and 2.
            int dir = (mCurrentPosition < c) ? 1 : -1;
            // The scan runs up to and including the centre.
            // With 5 images the centre is 2, and from position 0 it checks 0, 1 and 2. When the
            // position is already the centre only the centre is checked. If nothing stored is found,
            // the unstored holder is passed on and updateImage releases the view.
            for (int i = mCurrentPosition; i != c + dir; i += dir) {
                if (mImages.get(i).isStored()) {
                    active = mImages.get(i);
                    break;
                }
            }
        }

        updateImage(mImageView, active);
    }

    /* package */ void showReviewImage() {

        mCorruptedIcon.clearAnimation();
        mCorruptedIcon.setVisibility(View.INVISIBLE);

        if (mReviewImage != null) {
            updateImage(mImageView, mReviewImage.get());
        }
    }

    /* package */ void showCorruptedImage() {

        mCorruptedIcon.clearAnimation();
        mCorruptedIcon.setVisibility(View.INVISIBLE);

        // One fade of the icon from 0.2 to 0.8 alpha over 300 ms; it is stopped and hidden by the
        // next show method.
        Animation anime = new AlphaAnimation(0.2f, 0.8f);
        anime.setDuration(300);

        mCorruptedIcon.setVisibility(View.VISIBLE);
        mCorruptedIcon.startAnimation(anime);
    }

    /* package */ void startSlideAnimation(boolean toRight, Animation.AnimationListener listener) {
        // construct animations
        Animation inAnimation = AnimationUtils.makeInAnimation(getContext(), toRight);
        // The same toRight flag goes to both animations, so the incoming and outgoing views move
        // the same way.
        Animation outAnimation = AnimationUtils.makeOutAnimation(getContext(), toRight);

        // set offset
        inAnimation.setStartOffset(0);
        outAnimation.setStartOffset(-100);

        // show
        mSwitcher.clearAnimation();
        // The switcher is visible only during a slide; the in-animation's end hides it again.
        mSwitcher.setVisibility(View.VISIBLE);

        // Set animation
        mSwitcher.setInAnimation(inAnimation);
        // The listener is attached only to the in-animation, and showNext then swaps the current
        // and next views and runs both animations.
        mSwitcher.setOutAnimation(outAnimation);

        // Set listeners
        mSwitcher.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                listener.onAnimationStart(animation);
            }

            public void onAnimationEnd(Animation animation) {
                // The switcher is hidden before the caller's listener runs, so that listener
                // already sees it hidden.
                mSwitcher.setVisibility(View.INVISIBLE);
                listener.onAnimationEnd(animation);
            }

            public void onAnimationRepeat(Animation animation) {
                listener.onAnimationRepeat(animation);
            }
        });

        // start
        mSwitcher.showNext();
    }
}
