package com.sonyericsson.android.camera3d.viewer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.sonyericsson.android.camera3d.viewer.Constants;

/**
 * This is the scrollable ImageView.
 * <br>
 * Call plural methods in following order,<br>
 * <li>#setOutputMode</li>
 * <li>#setImageBitmap</li>
 * <li>#scroll</li>
 * and then the left-eye image is drawn to the left-eye area and the right-eye image to the right-eye area
 *
 */
public class ScrollableImageView extends View {

    private static final String TAG = "ScrollableImageView";
    private static final int ANIMATION_FPS = 10;
    private static final int MILLISECOND_UNIT = 1000;

    private Bitmap mLeftImageBitmap;
    private Bitmap mRightImageBitmap;

    private Distance mImageClipSize;
    private Distance mImageMove;
    private Constants.OutputMode mMode;

    /**
     * Fraction of the movable range per millisecond. At 50 per million, a full run from 0 to the
     * limit takes 20 seconds.
     */
    private float mAnimationSpeed = 50.0f / MILLISECOND_UNIT / MILLISECOND_UNIT;

    private long mAnimationUptime;
    private Distance mAnimationOffset;
    private boolean mIsAnimationRunning;
    private AutoScrollListener mListener;
    private Distance mImageMovableLimit;

    /**
     * Listener notified when the auto scrolling reaches the end.
     */
    public interface AutoScrollListener {
        /**
         * Called when the auto scrolling is complete.
         * @param comp the view that scrolled.
         */
        void onScrollEnd(ScrollableImageView comp);
    }

    /**
     * Contains distance on UI canvas.
     *
     */
    static class Distance {
        float x;
        float y;

        {
            x = 0;
            y = 0;
        }
    }

    /**
     * Enumeration of the view position left or right.
     */
    private enum Eye {
        /** Left Eye. */
        Left,
        /** Right Eye. */
        Right
    }

    /**
     * The constructor.
     * @param context The Context the view is running in
     */
    public ScrollableImageView(Context context) {
        super(context);
    }

    /**
     * The constructor.
     * @param context The Context the view is running in
     * @param attrs The attributes of the XML tag
     */
    public ScrollableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The constructor.
     * @param context The Context the view is running in
     * @param attrs The attributes of the XML tag
     * @param defStyle The default style to apply to this view
     */
    public ScrollableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Fields are initialised here, not in the constructors. A view built in code needs clear()
        // and setOutputMode() before images are set.
        mMode = Constants.OutputMode.OUTPUT_2D;
        clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Advances the auto scroll first, so this frame shows the new position.
        processAutoScroll();
        if (mLeftImageBitmap == null) {
            // With no image, the animation loop stops at the next frame.
            mIsAnimationRunning = false;
        } else {
            Paint paint = new Paint();
            canvas.save();
            if (mLeftImageBitmap != null) {
                // Both eyes take the same source area, so the pair stays aligned while scrolling.
                Rect fromRect = getImageClipRect(Eye.Left);
                Rect toRect = getViewClipRect(Eye.Left);
                canvas.drawBitmap(mLeftImageBitmap, fromRect, toRect, paint);
            }
            if (mRightImageBitmap != null && mMode.is3D()) {
                Rect fromRect = getImageClipRect(Eye.Right);
                Rect toRect = getViewClipRect(Eye.Right);
                canvas.drawBitmap(mRightImageBitmap, fromRect, toRect, paint);
            }
            canvas.restore();
        }
    }

    /**
     * Set the output mode to play 3D image.
     * @param mode 2D and 3D mode
     */
    public void setOutputMode(Constants.OutputMode mode) {
        mMode = mode;
        postInvalidate();
    }

    /**
     * Set the listener of {@link AutoScrollListener} to this ScrollableImageView.
     * @param listener the class object inherited {@link AutoScrollListener}
     */
    public void setListsner(AutoScrollListener listener) {
        mListener = listener;
    }

    /**
     * Method to set the image bitmaps of both eyes to this ScrollableImageView.
     * @param leftImage the bitmap of left eye
     * @param rightImage the bitmap of right eye
     */
    public void setImageBitmap(Bitmap leftImage, Bitmap rightImage) {
        mLeftImageBitmap = leftImage;
        mRightImageBitmap = rightImage;
        initImageParameters();
        postInvalidate();
    }

    /**
     * Clear resource of image to initialize the ScrollableImageView.
     */
    public void clear() {
        pauseAutoScroll();
        mAnimationOffset = new Distance();
        mImageMove = new Distance();
        mLeftImageBitmap = null;
        mRightImageBitmap = null;
        postInvalidate();
    }

    /**
     * Scroll the image on the UI.
     * @param x the scroll distance in view pixels
     */
    public void scroll(int x) {
        // Converts to image pixels, then clamps to 0..limit.
        mImageMove.x += convertToImageDistance(x);
        if (mImageMove.x < 0) {
            mImageMove.x = 0;
        } else if (mImageMove.x > mImageMovableLimit.x) {
            mImageMove.x = mImageMovableLimit.x;
        }
        postInvalidate();
    }

    /**
     * Get the current scrolling position of the image by the unit of currentPosition/whole size
     * @return the ratio of scrolled position to whole
     */
    public float getScrollProgress() {
        return mImageMove.x / mImageMovableLimit.x;
    }

    /**
     * Method to start the auto scrolling.
     * If an {@link AutoScrollListener} is set, it is notified when the auto scrolling ends.
     */
    public void startAutoScroll() {
        if (!mIsAnimationRunning) {
            mIsAnimationRunning = true;
            // A zero uptime makes the first frame record the start time. The offset anchors the
            // run at the current position, so a paused scroll resumes where it stopped.
            mAnimationUptime = 0;
            mAnimationOffset = new Distance();
            mAnimationOffset.x = mImageMove.x;
            mAnimationOffset.y = mImageMove.y;
            postInvalidate();
        }
    }

    /**
     * Method to pause the auto scrolling.
     */
    public void pauseAutoScroll() {
        if (mIsAnimationRunning == true) {
            mIsAnimationRunning = false;
            mAnimationUptime = 0;
        }
    }

    private void processAutoScroll() {
        if (mIsAnimationRunning == true) {
            // Schedules the next frame in 100 ms (10 fps) while running.
            postInvalidateDelayed(MILLISECOND_UNIT/ANIMATION_FPS);
            long nowTime = SystemClock.uptimeMillis();
            if (mAnimationUptime == 0) {
                mAnimationUptime = nowTime;
            }
            float scroll = mImageMovableLimit.x * mAnimationSpeed;
            mImageMove.x = mAnimationOffset.x + (nowTime - mAnimationUptime) * scroll;
            if (mImageMove.x > mImageMovableLimit.x) {
                mImageMove.x = mImageMovableLimit.x;
                // Posted rather than called inside onDraw. The run stops here, so the listener
                // is notified once.
                pauseAutoScroll();
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            mListener.onScrollEnd(ScrollableImageView.this);
                        }
                    }
                });
            }
        }
    }

    private float convertToImageDistance(float x) {
        // For example, 100 view pixels with a 1000-pixel-high image in a 480-pixel-high view gives
        // about 208.
        return  mLeftImageBitmap == null ? 0 : (mLeftImageBitmap.getHeight() * x) / getMeasuredHeight();
    }

    private Rect getImageClipRect(Eye eye) {
        int left = (int) mImageMove.x;
        int top = (int) mImageMove.y;
        int width = (int) mImageClipSize.x;
        int height = (int) mImageClipSize.y;
        return new Rect(left, top, left + width, top + height);
    }

    private Rect getViewClipRect(Eye eye) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        Rect clip;
        switch (mMode) {
        // Side-by-side splits the width and top-and-bottom splits the height. With an odd size,
        // both halves meet at the same integer line.
        case OUTPUT_3D_SIDE_BY_SIDE:
            if (eye == Eye.Left) {
                clip = new Rect(0, 0, width / 2, height);
            } else {
                clip = new Rect(width / 2, 0, width, height);
            }
            break;
        case OUTPUT_3D_TOP_AND_BOTTOM:
            if (eye == Eye.Left) {
                clip = new Rect(0, 0, width, height / 2);
            } else {
                clip = new Rect(0, height / 2, width, height);
            }
            break;
        default :
            clip = new Rect(0, 0, width, height);
        }
        return clip;
    }

    private void initImageParameters() {
        if (mLeftImageBitmap != null) {
            mImageClipSize = new Distance();
            // The clip has the view's aspect ratio and the full image height. For example, a
            // 1000-pixel-high image in an 800x480 view gives a clip about 1667 wide. Measured
            // sizes are read here, so the view must be laid out first.
            mImageClipSize.x = (float) (mLeftImageBitmap.getHeight() * getMeasuredWidth()) / getMeasuredHeight();
            mImageClipSize.y = mLeftImageBitmap.getHeight();
            mImageMovableLimit = new Distance();
            // For a 3000-pixel-wide image, this leaves about 1333 pixels of scroll.
            mImageMovableLimit.x = mLeftImageBitmap.getWidth() - mImageClipSize.x;
            mImageMovableLimit.y = mLeftImageBitmap.getHeight() - mImageClipSize.y;
        }
    }



}
