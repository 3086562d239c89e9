/*
 * Shows one MPO content as a side-by-side 3D panorama, drawing left-eye and right-eye images from
 * the content's image cache into a Panorama3dView and a ScrollableImageView. Layer lifecycle
 * callbacks bind the content's two ImageHolders as listeners and pass their state (stored,
 * scrollable, broken) to a Panorama3dStateMachine. Holder updates are routed through a Handler
 * before the state machine re-evaluates them. onShow and onResume create and start a fresh state
 * machine, onPause shuts it down, and every other event handler assumes one exists. The
 * package-private show, dialog, navigation and slide methods act on the views and dialogs held
 * here.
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
import com.sonyericsson.android.camera3d.viewer.service.HdmiConnectionFor3dOutput;
import com.sonyericsson.android.camera3d.viewer.service.StorageEventReceiver;
import com.sonyericsson.android.camera3d.viewer.view.DeleteComfirmDialog;
import com.sonyericsson.android.camera3d.viewer.view.OffScreenBitmapCache;
import com.sonyericsson.android.camera3d.viewer.view.Output3dView;
import com.sonyericsson.android.camera3d.viewer.view.Panorama3dView;
import com.sonyericsson.android.camera3d.viewer.view.ReviewIconView;
import com.sonyericsson.android.camera3d.viewer.view.ScalableImageView;
import com.sonyericsson.android.camera3d.viewer.view.ScrollableImageView;
import com.sonyericsson.android.camera3d.viewer.view.ShareDialog;

import java.lang.ref.WeakReference;

/**
 * A Panorama Image review application layer.
 */
public class Panorama3dLayer extends AppLayer implements ImageHolder.UpdateListener {
    /// Logging tag for this class.
    private static final String TAG = "Panorama3dLayer";
    /// Message for requesting to update image.
    private static final int MSG_UPDATE = 1;
    /// Image cache index
    private static final int IMAGE_FOR_LEFTEYE_INDEX = 0;
    /// Image cache index
    private static final int IMAGE_FOR_RIGHTEYE_INDEX = 1;
    // The views for switching image between the current image and the next image.
    private final ViewSwitcher mSwitcher;
    // The view for panorama image.
    private final Panorama3dView mPanoramaImage;
    // The view for scrollable panorama image.
    private final ScrollableImageView mAutoScrollView;
    // The view for corrupted icon.
    private final Output3dView mCorruptedIcon;
    // The view for review icon.
    private final ReviewIconView mReviewIcon;
    // The view for 3d switcher frame.
    private final Output3dView mSwitcherFrame;
    // The current mpo information.
    private MpoInfo mMpoInfo;
    // The weak reference of review image which is for the current mpo content.
    private WeakReference<Bitmap> mReviewImage;
    // The image holder for the left eye view.
    private ImageHolder mImageHolderForLeftEye;
    // The image holder for the right eye view.
    private ImageHolder mImageHolderForRightEye;
    // The Share dialog.
    private ShareDialog mShareDialog;
    // The Delete dialog.
    private DeleteComfirmDialog mDeleteComfirmDialog;
    // The current state in Pamorama 3D mode.
    private Panorama3dStateMachine mStateMachine;
    // The flag for determine if HDMI is connected or not.
    private boolean mHdmiBinded;
    // The cached released bitmap.
    private final OffScreenBitmapCache mOffScreenCache;
    /**
     * Holder updates are not applied directly: onUpdate(ImageHolder) posts MSG_UPDATE, and setMpo
     * removes any pending one so an update queued for a holder that was just unbound is dropped.
     */
    private final Handler mImageUpdateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_UPDATE:
                ImageHolder left = mImageHolderForLeftEye;
                ImageHolder right = mImageHolderForRightEye;
                // Both holders are read once into locals. If either is missing, the state machine
                // is told that nothing is stored, nothing is scrollable and the content is broken.
                if ((left != null) && (right != null)) {
                    mStateMachine.onUpdateContent(
                            left.isStored(),
                            right.isStored(),
                            checkScrollable(),
                            (left.isBroken() || right.isBroken()));
                } else {
                    mStateMachine.onUpdateContent(
                            false,
                            false,
                            false,
                            true);
                }
                break;
            default:
                break;
            }
        }
    };
    /**
     * Only cancel and dismiss close the dialogs here. The two delete actions ask the mediator to
     * delete, true for all and false for this file only, and then notify the state machine. Every
     * callback is ignored while the layer is inactive.
     */
    private DeleteComfirmDialog.ComfirmListener mComfirmListener =
            new DeleteComfirmDialog.ComfirmListener() {

        @Override
        public void onCancel(DeleteComfirmDialog sender) {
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
    /**
     * Notifies the state machine that the share dialog closed, but only while the layer is active.
     */
    private ShareDialog.CloseListener mShareDialogCloseListener =
            new ShareDialog.CloseListener() {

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
     * @param mediator the mediator in the application.
     * @param root the root view in the layer.
     * @param isHdmiBinded the flag for determine if HDMI is connected or not.
     * @see AppLayer
     */
    public Panorama3dLayer(Mediator mediator, RelativeLayout root, boolean isHdmiBinded) {
        // The state machine stays null until onShow or onResume creates it, so key, touch and HDMI
        // events must not arrive before then.
        super(mediator, root);
        mPanoramaImage = (Panorama3dView) root.findViewById(R.id.output3d);
        mSwitcherFrame = (Output3dView) root.findViewById(R.id.switcherframe);
        mSwitcher = (ViewSwitcher) root.findViewById(R.id.switcher);
        mReviewIcon = (ReviewIconView) root.findViewById(R.id.reviewicon);
        mCorruptedIcon = (Output3dView) root.findViewById(R.id.corruptedicon);
        mAutoScrollView = (ScrollableImageView) root.findViewById(R.id.autoscroll);
        mShareDialog = null;
        mDeleteComfirmDialog = null;
        mStateMachine = null;
        mHdmiBinded = isHdmiBinded;
        mOffScreenCache = new OffScreenBitmapCache();
    }

    @Override
    protected void onShow(DataStore mpo, Constants.OutputMode mode) {
        MpoContent content = mpo.getCurrentContent();

        if (content != null) {
            getRootView().setVisibility(View.VISIBLE);
            mPanoramaImage.setVisibility(View.VISIBLE);

            // The panorama view is reset before the new state machine starts. The current switcher
            // view gets the review image so that a later slide starts from this content.
            mPanoramaImage.reset();
            mPanoramaImage.commit(false);
            mStateMachine = Panorama3dStateMachine.create(this, mHdmiBinded);
            mStateMachine.startup();

            setCurrentSwitchImage(content);
            setMpo(content);
            // Broken is reported both for damaged files and for content that is not a 3D panorama.
            // The second case matches setMpo leaving the holders unbound.
            mStateMachine.onUpdateContent(
                    ((mImageHolderForLeftEye != null) && mImageHolderForLeftEye.isStored()),
                    ((mImageHolderForRightEye != null) && mImageHolderForRightEye.isStored()),
                    content.isScrollable(),
                    (content.isBroken() || !content.isPanorana3d()));
            mStateMachine.onChangeHdmiState(mode);
        }
    }

    @Override
    protected void onClose() {
        // Teardown order: dialogs are closed, the switcher and eye bitmaps are released, and the
        // holders are unbound before the panorama view is reset.
        getRootView().setVisibility(View.INVISIBLE);
        mPanoramaImage.setVisibility(View.INVISIBLE);
        closeDialogs();
        clearSwitchImages();
        clearPanoramaImage();
        setMpo(null);

        mPanoramaImage.reset();
        mPanoramaImage.commit(false);
    }

    @Override
    protected void onUpdate(DataStore mpo) {
        MpoContent previous = mpo.getPreviousContent();
        MpoContent content = mpo.getCurrentContent();

        // The next switcher view gets the new content's review image and the current view gets the
        // previous one, so showNext slides from the old image to the new one.
        mPanoramaImage.reset();
        mPanoramaImage.commit(false);
        closeDialogs();
        clearSwitchImages();
        setNextSwitchImage(content);
        setCurrentSwitchImage(previous);

        // When there is no new content, setMpo is not called, so the previous holders and info
        // stay bound.
        if (content != null) {
            setMpo(content);
            // The slide direction comes from the previous and current content and takes
            // shouldMirror into account.
            mStateMachine.onUpdateContent(
                    SlideDirection.detectSlideDirection(previous, content, shouldMirror()),
                    ((mImageHolderForLeftEye != null) && mImageHolderForLeftEye.isStored()),
                    ((mImageHolderForRightEye != null) && mImageHolderForRightEye.isStored()),
                    content.isScrollable(),
                    (content.isBroken() || !content.isPanorana3d()));
        }
    }

    @Override
    protected void onBackground() {
        // Hides the layer and unbinds the holders but keeps the eye bitmaps, so onForeground only
        // rebinds and re-reports the state.
        getRootView().setVisibility(View.INVISIBLE);
        closeDialogs();
        setMpo(null);
    }

    @Override
    public void onForeground(DataStore mpo) {
        MpoContent content = mpo.getCurrentContent();

        if (content != null) {
            mPanoramaImage.reset();
            mPanoramaImage.commit(false);
            setMpo(content);
            getRootView().setVisibility(View.VISIBLE);
            mPanoramaImage.setVisibility(View.VISIBLE);

            // Reuses the state machine created in onShow or onResume rather than creating a new
            // one.
            mStateMachine.onUpdateContent(
                    ((mImageHolderForLeftEye != null) && mImageHolderForLeftEye.isStored()),
                    ((mImageHolderForRightEye != null) && mImageHolderForRightEye.isStored()),
                    content.isScrollable(),
                    (content.isBroken() || !content.isPanorana3d()));
        }
    }

    @Override
    public void onUpdate(ImageHolder sender) {
        // Only posts a message; the state is read later on the handler's thread.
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
    protected void onChangeHdmiState(HdmiConnectionFor3dOutput sender, Constants.OutputMode mode) {
        mStateMachine.onChangeHdmiState(mode);
    }

    @Override
    protected void onChangeStorageState(StorageEventReceiver sender, boolean validity) {
        // Closes the layer whatever the reported storage validity is.
        getMediator().close(this, true);
    }

    @Override
    protected void onResume(DataStore data) {
        mPanoramaImage.reset();
        mPanoramaImage.commit(false);
        // A new state machine is created on each resume. The previous one was shut down in
        // onPause.
        mStateMachine = Panorama3dStateMachine.create(this, mHdmiBinded);
        mStateMachine.startup();
    }

    @Override
    protected void onPause(DataStore data) {
        // The state machine is stopped before the images are released and the holders unbound.
        mStateMachine.shutdown();
        closeDialogs();
        clearSwitchImages();
        clearPanoramaImage();
        setMpo(null);
    }

    private void clearPanoramaImage() {
        // Returns both eye views' bitmaps to the off-screen cache, empties the cache, and then
        // clears the auto-scroll view.
        mOffScreenCache.release(mPanoramaImage.forLeftEye());
        mOffScreenCache.release(mPanoramaImage.forRightEye());
        mOffScreenCache.clear();
        mAutoScrollView.clear();
    }

    private void clearSwitchImages() {
        ((ImageView) mSwitcher.getCurrentView()).setImageBitmap(null);
        ((ImageView) mSwitcher.getNextView()).setImageBitmap(null);
    }

    private void setCurrentSwitchImage(MpoContent content) {
        if (content != null) {
            Bitmap reviewImage = content.getReviewImage();
            if (reviewImage != null) {
                ((ImageView) mSwitcher.getCurrentView()).setImageBitmap(reviewImage);
            }
        }
    }

    private void setNextSwitchImage(MpoContent content) {
        if (content != null) {
            Bitmap reviewImage = content.getReviewImage();
            if (reviewImage != null) {
                ((ImageView) mSwitcher.getNextView()).setImageBitmap(reviewImage);
            }
        }
    }

    /**
     * Returns true only for an intact 3D panorama. The info is still kept for broken or
     * non-panorama content, so share and delete stay available for it. The review image is held
     * weakly and can later read as null.
     */
    private boolean setMpo(MpoContent content) {
        boolean rc = false;

        mImageUpdateHandler.removeMessages(MSG_UPDATE);
        mReviewImage = null;
        if (content != null) {
            mMpoInfo = content.getInfo();
            if (content.isPanorana3d() && !content.isBroken()) {
                mReviewImage = new WeakReference<Bitmap>(content.getReviewImage());
                // Index 0 of the content's image cache is the left eye and index 1 is the right
                // eye.
                setImageHolder(content.getImageCache().get(IMAGE_FOR_LEFTEYE_INDEX),
                        content.getImageCache().get(IMAGE_FOR_RIGHTEYE_INDEX));
                rc = true;
            } else {
                setImageHolder(null, null);
            }
        } else {
            mMpoInfo = null;

            setImageHolder(null, null);
        }

        return rc;
    }

    private void setImageHolder(ImageHolder left, ImageHolder right) {
        // Unregisters from the old holder before replacing it, so this layer never listens to a
        // holder it no longer shows. Passing the same holder removes and then re-adds the
        // listener.
        if (mImageHolderForLeftEye != null) {
            mImageHolderForLeftEye.removeListener(this);
        }
        mImageHolderForLeftEye = left;
        if (mImageHolderForLeftEye != null) {
            mImageHolderForLeftEye.addListener(this);
        }

        if (mImageHolderForRightEye != null) {
            mImageHolderForRightEye.removeListener(this);
        }
        mImageHolderForRightEye = right;
        if (mImageHolderForRightEye != null) {
            mImageHolderForRightEye.addListener(this);
        }
    }

    /**
     * Decides from the left holder's original aspect ratio. For example, 3840x1080 gives about
     * 3.56, which is above 1.8777778, so the result is true; 1920x1080 gives about 1.78, so the
     * result is false. A zero height with a positive width divides to Infinity and returns true;
     * zero by zero gives NaN and returns false.
     */
    private boolean checkScrollable() {
        ImageHolder holder = mImageHolderForLeftEye;
        if ((holder != null)
                && ((float) holder.getOriginalWidth() / holder.getOriginalHeight()) > 1.8777778f) {
            return true;
        }
        return false;
    }

    private boolean updateImage(ImageView output, ImageHolder holder) {
        boolean rc = true;

        if ((holder != null) && holder.isStored()) {
            // Takes a bitmap from the cache sized to the holder and tied to this view, and lets
            // the holder fill it. The view receives the bitmap only if restore succeeds; otherwise
            // false is returned.
            Bitmap bmp = mOffScreenCache.reset(output, holder.getWidth(), holder.getHeight());
            if (holder.restore(bmp)) {
                output.setImageBitmap(bmp);
            } else {
                rc = false;
            }
        } else {
            // When the holder is missing or not yet stored, this view's cached bitmap is handed
            // back to the cache.
            mOffScreenCache.release(output);
        }

        return rc;
    }

    private void updateImage(ImageView output, Bitmap bmp) {
        // Releases the view's cache-owned bitmap first. An external bitmap, such as the review
        // image, is then set only when it is non-null.
        mOffScreenCache.release(output);
        if (bmp != null) {
            output.setImageBitmap(bmp);
        }
    }

    void performShare() {
        // Does nothing while inactive or without MPO info. Any open dialog is closed first so that
        // at most one dialog is held.
        if (isActive() && (mMpoInfo != null)) {
            closeDialogs();
            mShareDialog = new ShareDialog(getContext(), mShareDialogCloseListener, mMpoInfo);
            // If the dialog fails to show, the reference is dropped so closeDialogs will not close
            // it.
            if (!mShareDialog.show()) {
                mShareDialog = null;
            }
        }
    }

    void performDelete() {
        if (isActive() && (mMpoInfo != null)) {
            closeDialogs();
            mDeleteComfirmDialog = new DeleteComfirmDialog(getContext(), mComfirmListener, mMpoInfo);
            // Same pattern as share: if show fails, the reference is cleared.
            if (!mDeleteComfirmDialog.show()) {
                mDeleteComfirmDialog = null;
            }
        }
    }

    void performNext() {
        if (isActive()) {
            // When mirrored, next and previous are swapped at the mediator.
            if (shouldMirror()) {
                getMediator().previous();
            } else {
                getMediator().next();
            }
        }
    }

    void performPrevious() {
        if (isActive()) {
            if (shouldMirror()) {
                getMediator().next();
            } else {
                getMediator().previous();
            }
        }
    }

    /**
     * Closes whichever dialogs are open and clears their references, so calling this repeatedly is
     * harmless.
     */
    void closeDialogs() {
        if (mShareDialog != null) {
            mShareDialog.close();
            mShareDialog = null;
        }
        if (mDeleteComfirmDialog != null) {
            mDeleteComfirmDialog.close();
            mDeleteComfirmDialog = null;
        }
    }

    void setOutputMode(Constants.OutputMode mode) {
        // Every 3D-capable view in the layer is switched to the same output mode.
        mPanoramaImage.setOutputMode(mode);
        mAutoScrollView.setOutputMode(mode);
        mCorruptedIcon.setOutputMode(mode);
        mSwitcherFrame.setOutputMode(mode);
        mReviewIcon.setOutputMode(mode);
    }

    void showPanoramaImage() {
        ImageHolder left = mImageHolderForLeftEye;
        ImageHolder right = mImageHolderForRightEye;

        // Stops any running fade and hides the corrupted icon before the real images are drawn.
        mCorruptedIcon.clearAnimation();
        mCorruptedIcon.setVisibility(View.INVISIBLE);

        ScalableImageView leftEyeImage = mPanoramaImage.forLeftEye();
        ScalableImageView rightEyeImage = mPanoramaImage.forRightEye();
        // An eye that is not stored yet keeps whatever bitmap its view already had.
        if ((left != null) && left.isStored()) {
            updateImage(leftEyeImage, left);
        }
        if ((right != null) && right.isStored()) {
            updateImage(rightEyeImage, right);
        }
        // The auto-scroll view gets whatever bitmaps the two eye views now show, which may be the
        // earlier ones for an eye that was not stored.
        mAutoScrollView.setImageBitmap(leftEyeImage.getImageBitmap(), rightEyeImage.getImageBitmap());
    }

    void showReviewImage() {
        mCorruptedIcon.clearAnimation();
        mCorruptedIcon.setVisibility(View.INVISIBLE);

        // The same review bitmap is used for both eyes. Each get() may return null if the weak
        // reference has been cleared.
        if (mReviewImage != null) {
            updateImage(mPanoramaImage.forLeftEye(), mReviewImage.get());
            updateImage(mPanoramaImage.forRightEye(), mReviewImage.get());
            mAutoScrollView.setImageBitmap(mReviewImage.get(), mReviewImage.get());
        } else {
            // Without a review image, both eye views release their cached bitmaps and the
            // auto-scroll view is emptied.
            updateImage(mPanoramaImage.forLeftEye(), (ImageHolder) null);
            updateImage(mPanoramaImage.forRightEye(), (ImageHolder) null);
            mAutoScrollView.setImageBitmap(null, null);
        }
    }

    void showCorruptedImage() {
        // Eye bitmaps are released before the icon is shown.
        clearPanoramaImage();
        // The fade starts only when the icon is not already visible, so repeated calls do not
        // restart it.
        if (mCorruptedIcon.getVisibility() != View.VISIBLE) {
            Animation animation = new AlphaAnimation(0.2f, 0.8f);
            animation.setDuration(300); // 300ms
            mCorruptedIcon.setVisibility(View.VISIBLE);
            mCorruptedIcon.startAnimation(animation);
        }
    }

    void startSlideAnimation(boolean leftToRight, final Animation.AnimationListener listener) {
        // The in and out animations are built for the same direction. The outgoing one has a start
        // offset of -100 ms, so it runs 100 ms ahead of the incoming one.
        Animation in = AnimationUtils.makeInAnimation(getContext(), leftToRight);
        Animation out = AnimationUtils.makeOutAnimation(getContext(), leftToRight);

        in.setStartOffset(0);
        out.setStartOffset(-100);

        mSwitcher.clearAnimation();
        mSwitcher.setVisibility(View.VISIBLE);
        mSwitcher.setInAnimation(in);
        mSwitcher.setOutAnimation(out);
        // Only the in-animation carries the listener. On its end the switcher is hidden again
        // before the caller's listener is told.
        mSwitcher.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                listener.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mSwitcher.setVisibility(View.INVISIBLE);
                listener.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                listener.onAnimationRepeat(animation);
            }
        });
        // Swaps the switcher from the previous image to the next image, which starts both
        // animations.
        mSwitcher.showNext();
    }
}
