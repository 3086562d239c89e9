/*
 * Shows the balloon menu with delete, gallery and share icons beside the selected thumbnail of the
 * photo stack. setThumbnail places the menu by padding from the thumbnail index, and dispatchDraw
 * paints the balloon behind the icons for the current orientation. Touch listeners shared by each
 * landscape/portrait icon pair track the press. A release inside the icon opens the delete
 * confirmation, asks the listener to view, or starts the two-step share flow (performShare, then
 * completePreparationForDialogShowing). Every dialog ends in hidePhotoStackDialog, which restores
 * the icons and notifies the PhotoStackMenuListener. onFinishInflate must run before setThumbnail,
 * setSensorOrientation or drawing, because it finds the views and computes the layout values.
 */
package com.sonyericsson.android.camera.photostack;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sonyericsson.android.camera3d.ExtendedActivity;
import com.sonyericsson.android.camera3d.R;
import com.sonyericsson.android.camera3d.util.CameraLogger;
import com.sonyericsson.android.camera3d.util.ShareIconTextAdapter;
import com.sonyericsson.android.camera3d.view.RotatableDialog;
import com.sonyericsson.android.camera3d.view.RotatableImageView;

import java.util.List;

/**
 * A class containing the configurations for controlling the
 * Photo Stack menu items.
 */
public class PhotoStackMenu extends RelativeLayout {

    private static final String TAG = "PhotoStackMenu";

    /**
     * Number of thumbnail slots. setupFunctionValues uses it as the step divisor (mCount - 1), and
     * dispatchDraw uses mCount - 1 as the last index.
     */
    private int mCount;
    /**
     * Landscape balloon pointer offset from the menu's left edge: centered by default. The Left
     * and Right variants are used for the first and last thumbnail index.
     */
    private int mBalloonPosition;
    private int mBalloonPositionLeft;
    private int mBalloonPositionRight;
    /**
     * Added to the index-based padding so the menu centers over the thumbnail frame; one value for
     * landscape, one for portrait.
     */
    private int mMarginOffsetLand;
    private int mMarginOffsetPort;
    /**
     * Pixel step between adjacent thumbnail positions. It stays 0 when there is at most one slot.
     */
    private int mMenuPositionUnit;
    /**
     * Clamp range for the landscape right padding, so the menu stays inside the photo stack width.
     */
    private int mMenuMarginBaseMin;
    private int mMenuMarginBaseMax;
    /**
     * Index of the current thumbnail. It picks the padding and, in dispatchDraw, the edge pointer
     * positions.
     */
    private int mIndex;

    /**
     * Value 1 is treated as portrait; any other value draws and shows the landscape balloon.
     */
    private int mOrientation;
    private LinearLayout mBalloonLand = null;
    private LinearLayout mBalloonPort = null;
    private PhotoStackMenuListener mListener;
    private RotatableDialog mConfirmationDialog = null;
    private Dialog mShareConfirmationDialog = null;
    private ThumbnailView mThumbnail = null;
    private Drawable mBalloonIcon = null;
    private Drawable mBalloonBaseLeft = null;
    private Drawable mBalloonBaseRight = null;
    private Drawable mBalloonIconPort = null;
    private ImageView mDeleteIcon = null;
    private ImageView mShareIcon = null;
    private ImageView mGalleryIcon = null;
    private RotatableImageView mDeleteIconPort = null;
    private RotatableImageView mShareIconPort = null;
    private RotatableImageView mGalleryIconPort = null;
    private Intent mShareIntent;
    /**
     * Share targets for the selection dialog. While null, performShare logs and stops, and
     * getShareSelectedItem returns null.
     */
    List<ResolveInfo> mShareResolveInfo;
    /**
     * Item index from the last share dialog click, resolved by getShareSelectedItem.
     */
    private int mShareSelectedItem;
    /**
     * Set by performShare when a share dialog is wanted, and consumed once by
     * completePreparationForDialogShowing.
     */
    private boolean mIsPreparingShareDialogShowing;

    public PhotoStackMenu(final Context context) {
        super(context);
        mIsPreparingShareDialogShowing = false;
    }

    public PhotoStackMenu(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mIsPreparingShareDialogShowing = false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Read before setupFunctionValues, which divides by mCount - 1.
        mCount = getResources().getInteger(R.attr.photostack_thumbnail_num);

        // Icons and drawables come first because setupFunctionValues reads the balloon icon's
        // intrinsic width.
        setupFunctionIcons();
        setupFunctionValues();
    }

    /**
     * This method sets the sensor orientation.
     *
     * @param orientation Orientation of the Sensor.
     *
     */
    public void setSensorOrientation(final int orientation) {
        // Needs the balloon layouts found in onFinishInflate; dispatchDraw also reads this value
        // to choose which balloon to paint.
        mOrientation = orientation;
        // 1 is the portrait (upright) orientation.
        if (mOrientation != 1) {
            mBalloonPort.setVisibility(INVISIBLE);
            mBalloonLand.setVisibility(VISIBLE);
        } else {
            mBalloonLand.setVisibility(INVISIBLE);
            mBalloonPort.setVisibility(VISIBLE);
        }
    }

    private void setupFunctionIcons() {
        mBalloonLand = (LinearLayout) findViewById(R.id.photostack_menu_land);
        mBalloonPort = (LinearLayout) findViewById(R.id.photostack_menu_port);
        // delete
        mDeleteIcon = (ImageView) findViewById(R.id.delete_land);
        mDeleteIconPort = (RotatableImageView) findViewById(R.id.delete_port);
        // One listener instance serves both orientations of an icon, so its press state and
        // pressed image apply to both views at once.
        IconTouchListener listener = new DeleteIconListener(mDeleteIcon, mDeleteIconPort);
        mDeleteIconPort.fixRotation(1);
        mDeleteIcon.setOnTouchListener(listener);
        mDeleteIconPort.setOnTouchListener(listener);
        // gallery
        mGalleryIcon = (ImageView) findViewById(R.id.gallery_land);
        mGalleryIconPort = (RotatableImageView) findViewById(R.id.gallery_port);
        mGalleryIconPort.fixRotation(1);
        listener = new LaunchViewIconListener(mGalleryIcon, mGalleryIconPort);
        mGalleryIcon.setOnTouchListener(listener);
        mGalleryIconPort.setOnTouchListener(listener);
        // share
        mShareIcon = (ImageView) findViewById(R.id.share_land);
        mShareIconPort = (RotatableImageView) findViewById(R.id.share_port);
        mShareIconPort.fixRotation(1);
        listener = new ShareIconListener(mShareIcon, mShareIconPort);
        mShareIcon.setOnTouchListener(listener);
        mShareIconPort.setOnTouchListener(listener);
        // images
        mBalloonIcon = getResources().getDrawable(R.drawable.cam_photo_stack_balloon);
        mBalloonBaseLeft = getResources().getDrawable(R.drawable.cam_photo_stack_balloon_left);
        mBalloonBaseRight = getResources().getDrawable(R.drawable.cam_photo_stack_balloon_right);
        mBalloonIconPort = getResources().getDrawable(R.drawable.cam_photo_stack_balloon_port_icn);
    }

    private void setupFunctionValues() {
        // Worked example: width 400, frame 100, 4 slots gives a step of (400 - 100) / 3 = 100
        // pixels.
        int PhotoStackWidth = getResources().getDimensionPixelSize(R.dimen.photostack_width);
        int thumbnailOffset = getResources().getDimensionPixelSize(
                R.dimen.photostack_thumbnail_frame_size);
        int menuWidthForLand = getResources().getDimensionPixelSize(
                R.dimen.photostack_menu_width_land);
        int menuWidthForPort = getResources().getDimensionPixelSize(
                R.dimen.photostack_menu_width_port);
        int menuMarginForLandBalloonLimit = getResources().getDimensionPixelSize(
                R.dimen.photostack_menu_margin_land_balloon_limit);
        mMenuPositionUnit = 0;
        // Skips the division when there is one slot or none, which would otherwise divide by zero
        // or give a meaningless step.
        if ((mCount - 1) > 0) {
            mMenuPositionUnit = (PhotoStackWidth - thumbnailOffset) / (mCount - 1);
        }
        // menu margin base setting
        mMenuMarginBaseMin = 0;
        // With width 400 and landscape menu width 200, the right padding may be at most 200, so
        // the menu never extends past the stack's left edge.
        mMenuMarginBaseMax = mMenuMarginBaseMin + PhotoStackWidth - menuWidthForLand;
        // Frame 100 and menu 200 give 50 - 100 = -50, shifting the menu so its center lines up
        // with the thumbnail center.
        mMarginOffsetLand = mMenuMarginBaseMin
                + (thumbnailOffset / 2 - menuWidthForLand / 2);
        // Same centering for the portrait menu: -(menuWidthPort - frame) / 2.
        mMarginOffsetPort = mMenuMarginBaseMin
                - (menuWidthForPort - thumbnailOffset) / 2;
        // Menu 200 and pointer icon 30 give 100 - 15 = 85, centering the pointer under the menu.
        mBalloonPosition = menuWidthForLand / 2 - mBalloonIcon.getIntrinsicWidth() / 2;
        mBalloonPositionLeft = menuMarginForLandBalloonLimit;
        // Mirror of the left limit: the pointer's right edge stays menuMarginForLandBalloonLimit
        // pixels from the menu's right edge.
        mBalloonPositionRight = menuWidthForLand - mBalloonIcon.getIntrinsicWidth()
                - menuMarginForLandBalloonLimit;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the listener so no callbacks reach it after the view leaves the window.
        setListener(null);
    }

    /**
     * Close the photoStack-menu-related dialog defined in this class.
     */
    public void closeDialog() {
        // Fields are nulled after dismissal, so repeated calls do nothing and the show methods
        // start from an empty slot.
        if (mConfirmationDialog != null) {
            mConfirmationDialog.dismiss();
            mConfirmationDialog = null;
        }
        if (mShareConfirmationDialog != null) {
            mShareConfirmationDialog.dismiss();
            mShareConfirmationDialog = null;
        }
    }

    /**
     * Set a listener to handle PhotoStack-related events.
     * @param listener PhotoStackMenuListener object to be set.
     */
    public void setListener(final PhotoStackMenuListener listener) {
        mListener = listener;
    }

    /**
     * This method is for setting the thumbnail.
     *
     * @param thumbnail Thumbnail items to be set.
     * @param index Indexes of respective thumbnail items.
     *
     */
    public void setThumbnail(final ThumbnailView thumbnail, final int index) {

        // Right padding shrinks as the index grows, moving the menu to the right. With 4 slots,
        // step 100, offset -50 and max 200: index 0 gives 250, clamped to 200. Index 1 gives 150.
        // Index 3 gives -50, clamped to 0.
        mThumbnail = thumbnail;
        mIndex = index;

        int offset = (mCount - 1 - index) * mMenuPositionUnit + mMarginOffsetLand;
        if (offset < mMenuMarginBaseMin) {
            offset = mMenuMarginBaseMin;
        } else if (mMenuMarginBaseMax < offset) {
            offset = mMenuMarginBaseMax;
        }
        findViewById(R.id.photostack_menu_land_padding).setPadding(0, 0, offset, 0);
        // The portrait padding is not clamped, so it can be negative.
        offset = (mCount - 1 - index) * mMenuPositionUnit + mMarginOffsetPort;
        findViewById(R.id.photostack_menu_port_padding).setPadding(0, 0, offset, 0);

        // requestLayout applies the new padding; invalidate makes dispatchDraw repaint the pointer
        // for the new index.
        requestLayout();
        invalidate();
    }

    public void updateLayout() {
        requestLayout();
        invalidate();
    }


    /**
     * Returns the thumbnail set by setThumbnail.
     * @return the thumbnail view.
     */
    public ThumbnailView getThumbnail() {
        return mThumbnail;
    }

    @Override
    protected void dispatchDraw(final Canvas canvas) {
        // Landscape paints three pieces across the balloon's hit rect: the left base up to the
        // pointer, the pointer at its intrinsic width, and the right base to the end. With left
        // 10, position 85 and icon 30, the pieces span 10–95, 95–125 and 125–right.
        if (mOrientation != 1) {
            Rect bounds = new Rect();
            mBalloonLand.getHitRect(bounds);
            int balloonPosition = mBalloonPosition;
            // The first and last thumbnails use the edge positions, so the pointer sits near the
            // menu end closest to that thumbnail.
            if (mIndex == 0) {
                // for Edge.
                balloonPosition = mBalloonPositionLeft;
            } else if (mIndex == mCount -1) {
                // for Edge.
                balloonPosition = mBalloonPositionRight;
            }
            mBalloonBaseLeft.setBounds(bounds.left, bounds.top,
                    bounds.left + balloonPosition, bounds.bottom);
            mBalloonBaseLeft.draw(canvas);
            mBalloonIcon.setBounds(bounds.left + balloonPosition, bounds.top,
                    bounds.left + balloonPosition + mBalloonIcon.getIntrinsicWidth(),
                    bounds.bottom);
            mBalloonIcon.draw(canvas);
            mBalloonBaseRight.setBounds(bounds.left + balloonPosition
                    + mBalloonIcon.getIntrinsicWidth(), bounds.top,
                    bounds.right, bounds.bottom);
            mBalloonBaseRight.draw(canvas);

        } else {
            // Portrait uses one drawable stretched over the whole portrait balloon rect.
            Rect bounds = new Rect();
            mBalloonPort.getHitRect(bounds);
            mBalloonIconPort.setBounds(bounds.left, bounds.top,
                    bounds.right, bounds.bottom);
            mBalloonIconPort.draw(canvas);
        }
        // Called last so the icons are drawn on top of the balloon background.
        super.dispatchDraw(canvas);
    }

    protected void showConfirmationDelete() {
        // Any open confirmation is dismissed first, so at most one is tracked. The context must be
        // an ExtendedActivity for the cast below.
        if (mConfirmationDialog != null) {
            mConfirmationDialog.dismiss();
            mConfirmationDialog = null;
        }
        // Each of the three listeners ends in hidePhotoStackDialog; only DeleteListener also
        // deletes.
        mConfirmationDialog = ((ExtendedActivity) getContext()).getMessagePopup()
            .showOkCancelReopenable(
                    R.string.cam_strings_file_delete_confirm_txt,
                    R.string.cam_strings_file_delete_confirm_title_txt, true,
                    R.string.cam_strings_ok_txt, R.string.cam_strings_cancel_txt,
                    new DeleteListener(), new DeleteRefuseListener(),
                    new DeleteCancelListener());
    }

    protected void performShare() {
        // Replaces any earlier share dialog before starting a new one.
        if (mShareConfirmationDialog != null) {
            mShareConfirmationDialog.dismiss();
            mShareConfirmationDialog = null;
        }
        // The listener hears onSelectShareStart even when there are no share targets and the
        // method returns below.
        if (mListener != null) {
            mListener.onSelectShareStart(mThumbnail);
        }

        if (null == mShareResolveInfo) {
            CameraLogger.e(TAG, "mShareResolveInfo =" + mShareResolveInfo
                    + "; mShareIntent =" + mShareIntent);
            return;
        }

        ShareIconTextAdapter iconTextdapter = new ShareIconTextAdapter(
            getContext(), mShareResolveInfo);

        // No dialog is requested here. The flag is set and the listener is asked to show its
        // dialog; the selection dialog is built only when completePreparationForDialogShowing is
        // called. An empty target list leaves the flag false.
        if (iconTextdapter.getCount() >= 1) {
            mIsPreparingShareDialogShowing = true;
            onShowPhotoStackDialog();
        }
    }

    protected void performView() {
        if (mListener != null) {
            mListener.onPerformView(mThumbnail);
        }
    }

    protected void performDelete() {
        if (mListener != null) {
            mListener.onPerformDelete(mThumbnail);
        }
    }

    protected void performLaunchShareApp() {
        if (mListener != null) {
            mListener.onPerformShare(mThumbnail);
        }
    }

    protected void onShowPhotoStackDialog() {
        if (mListener != null) {
            mListener.onShowPhotoStackDialog();
        }
    }

    protected void hidePhotoStackDialog() {
        closeDialog();
        // The delete and share listeners leave their icons in the pressed image after a release,
        // so all six icons are restored here once a dialog closes.
        mDeleteIcon.setImageResource(R.drawable.cam_photo_stack_delete_icn);
        mDeleteIconPort.setImageResource(R.drawable.cam_photo_stack_delete_icn);
        mShareIcon.setImageResource(R.drawable.cam_photo_stack_share_icn);
        mShareIconPort.setImageResource(R.drawable.cam_photo_stack_share_icn);
        mGalleryIcon.setImageResource(R.drawable.cam_photo_stack_gallery_icn);
        mGalleryIconPort.setImageResource(R.drawable.cam_photo_stack_gallery_icn);
        if (mListener != null) {
            mListener.onHidePhotoStackDialog();
        }

    }

    /**
     * Restores the gallery images on release and views the thumbnail only if the finger stayed on
     * the icon.
     */
    private class LaunchViewIconListener extends IconTouchListener {
        public LaunchViewIconListener(final ImageView imageLand,
                final RotatableImageView imagePort) {
            super(imageLand, imagePort, R.drawable.cam_photo_stack_gallery_icn,
                    R.drawable.cam_photo_stack_gallery_pressed_icn);
        }

        @Override
        public boolean onTouch(final View view, final MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    mGalleryIcon.setImageResource(R.drawable.cam_photo_stack_gallery_icn);
                    mGalleryIconPort.setImageResource(R.drawable.cam_photo_stack_gallery_icn);
                    // Checked before super.onTouch, whose ACTION_UP handling clears mIsContains;
                    // reversing the order would prevent the action from ever running.
                    if (mIsContains) {
                        performView();
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                default:
                    break;
            }
            return super.onTouch(view, event);
        }
    }

    private class ShareIconListener extends IconTouchListener {
        public ShareIconListener(final ImageView imageLand, final RotatableImageView imagePort) {
            super(imageLand, imagePort, R.drawable.cam_photo_stack_share_icn,
                    R.drawable.cam_photo_stack_share_pressed_icn);
        }

        @Override
        public boolean onTouch(final View view, final MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    // Same ordering as the gallery listener: mIsContains is read before the base
                    // class clears it on ACTION_UP. The icon stays pressed until
                    // hidePhotoStackDialog.
                    if (mIsContains) {
                        performShare();
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                default:
                    break;
            }
            return super.onTouch(view, event);
        }
    }

    private class DeleteIconListener extends IconTouchListener {
        public DeleteIconListener(final ImageView imageLand, final RotatableImageView imagePort) {
            super(imageLand, imagePort, R.drawable.cam_photo_stack_delete_icn,
                    R.drawable.cam_photo_stack_delete_pressed_icn);
        }

        @Override
        public boolean onTouch(final View view, final MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    // A release on the icon opens the confirmation rather than deleting right
                    // away.
                    if (mIsContains) {
                        showConfirmationDelete();
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                default:
                    break;
            }
            return super.onTouch(view, event);
        }
    }

    /**
     * Press tracking shared by the three icon listeners. DOWN arms the press and shows the pressed
     * image on both views. MOVE outside the bounds disarms it and restores the normal image. UP
     * disarms it without changing the image, leaving that to the subclass or hidePhotoStackDialog.
     */
    private class IconTouchListener implements OnTouchListener {
        protected boolean mIsContains = false;
        private ImageView mIconLand;
        private RotatableImageView mIconPort;
        private int mIconId;
        private int mPressedIconId;

        public IconTouchListener(final ImageView iconLand, final RotatableImageView iconPort,
                final int iconId, final int pressedIconId) {
            mIconLand = iconLand;
            mIconPort = iconPort;
            mIconId = iconId;
            mPressedIconId = pressedIconId;
        }
        @Override
        public boolean onTouch(final View view, final MotionEvent event) {
            // Event coordinates are relative to the view, and the edges count as inside. For width
            // 100, x = 100 is inside while x = -1 or 100.5 is outside.
            boolean isChild = false;
            if (0 <= event.getX() && event.getX() <= view.getWidth()
                    && 0 <= event.getY() && event.getY() <= view.getHeight()) {
                isChild = true;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN :
                    mIsContains = true;
                    mIconLand.setImageResource(mPressedIconId);
                    mIconPort.setImageResource(mPressedIconId);
                    break;
                case MotionEvent.ACTION_UP :
                    mIsContains = false;
                    break;
                case MotionEvent.ACTION_CANCEL :
                    mIconLand.setImageResource(mIconId);
                    mIconPort.setImageResource(mIconId);
                    break;
                case MotionEvent.ACTION_MOVE :
                    // Once disarmed, the press stays off for the rest of the gesture, even if the
                    // finger moves back onto the icon.
                    if (mIsContains && isChild) { // MOVE IN
                        break;
                    } else { // MOVE OUT
                        mIconLand.setImageResource(mIconId);
                        mIconPort.setImageResource(mIconId);
                        mIsContains = false;
                    }
                    break;
                default:
                    break;
            }
            // Always consumes the event so the view keeps receiving the MOVE and UP events of the
            // gesture.
            return true;
        }
    }

    /**
     * Callback interface on the PhotoStackMenu.
     */
    public interface PhotoStackMenuListener {
        /**
         * Callback on onPerformDelete event.
         * @param thumbnail The thumbnail.
         */
        void onPerformDelete(ThumbnailView thumbnail);
        /**
         * Callback on onPerformShare event.
         * @param thumbnail The thumbnail.
         */
        void onPerformShare(ThumbnailView thumbnail);
        /**
         * Callback onPerformView event.
         * @param thumbnail The thumbnail.
         */
        void onPerformView(ThumbnailView thumbnail);
        /**
         * Callback on onShowPhotoStackDialog event.
         */
        void onShowPhotoStackDialog();
        /**
         * Callback on onHidePhotoStackDialog event.
         */
        void onHidePhotoStackDialog();
        /**
         * Callback on onSelectShareStart event.
         * @param thumbnail The thumbnail.
         */
        void onSelectShareStart(ThumbnailView thumbnail);
    }


    private class DeleteListener implements DialogInterface.OnClickListener {
        /**
         * Guards performDelete to run at most once per listener. Each showConfirmationDelete
         * creates a new listener, so the limit is once per dialog; the dialog is still hidden on
         * every click.
         */
        private boolean mClickFlag = false;
        @Override
        public void onClick(final DialogInterface di, final int which) {
            if (mClickFlag == false) {
                mClickFlag = true;
                performDelete();
            }
            hidePhotoStackDialog();
        }
    }

    private class DeleteRefuseListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(final DialogInterface di, final int which) {
            hidePhotoStackDialog();
        }
    }

    private class DeleteCancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(final DialogInterface dialog) {
            hidePhotoStackDialog();
        }
    }

    private class ShareListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(final DialogInterface dialog, final int item) {
            // Stored before notifying, so the listener can resolve the chosen target through
            // getShareSelectedItem during onPerformShare.
            mShareSelectedItem = item;
            performLaunchShareApp();
            hidePhotoStackDialog();
        }
    }

    private class ShareCancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(final DialogInterface dialog) {
            hidePhotoStackDialog();
        }
    }

    public ResolveInfo getShareSelectedItem() {
        // Returns null with no target list or an index past its end; for example, with 3 targets,
        // item 3 returns null.
        return (mShareResolveInfo == null)
                ? null : (mShareResolveInfo.size() > mShareSelectedItem)
                        ? mShareResolveInfo.get(mShareSelectedItem) : null;
    }

    public Intent getShareIntent() {
        return mShareIntent;
    }

    public void setShareIntent(final Intent shareIntent) {
        this.mShareIntent = shareIntent;
    }

    public void setShareResolveInfo(final List<ResolveInfo> shareResolveInfo) {
        this.mShareResolveInfo = shareResolveInfo;
    }

    public int getThumbnailIndex() {
        return mIndex;
    }

    public void completePreparationForDialogShowing() {
        // Acts only after performShare set the flag, and only once. Repeated or early calls do
        // nothing.
        if (mIsPreparingShareDialogShowing == true) {
            mIsPreparingShareDialogShowing = false;

            // The adapter is rebuilt from the current target list, so a list replaced after
            // performShare is the one shown.
            ShareIconTextAdapter iconTextdapter = new ShareIconTextAdapter(
                    getContext(), mShareResolveInfo);

            mShareConfirmationDialog = ((ExtendedActivity) getContext())
            .getMessagePopup().showShareSelectionReopenable(new ShareListener(),
                    new ShareCancelListener(), iconTextdapter);

        }
    }

}
