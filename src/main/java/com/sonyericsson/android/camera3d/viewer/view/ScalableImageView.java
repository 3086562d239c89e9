package com.sonyericsson.android.camera3d.viewer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

/**
 * This is the ImageView with zoomable option.<br>
 * After configuring, calling {@link #commitWithAnimation(Animation.AnimationListener)}<br>
 * The view will show the configuration on UI.
 */
public class ScalableImageView extends ImageView {
    private static final String TAG = "ScalableImageView";

    /**
     * Bounds in milliseconds for animated commits; computeAnimatingDuration maps a change into
     * this range or to 0.
     */
    private static final int ANIMATING_DURATION_MAX = 400;
    private static final int ANIMATING_DURATION_MIN = 100;


    /**
     * mPivotFrame is a point in the view, in units of half the view size from its centre.
     * mPivotImage is a point on the fitted, scaled image, in units of half that image's size from
     * its centre. A commit moves the image point onto the view point.
     */
    private PointF mPivotFrame;
    private PointF mPivotImage;
    private Matrix mZoomMatrix;
    private RectF mAjustRect;

    private int mOrientation;

    private int mImageWidth;
    private int mImageHeight;

    private float mStretchAspectRateYperX;

    /**
     * Current values are committed and drawn. New values wait for commit or commitWithAnimation.
     */
    private float mCurrentScaleX;
    private float mCurrentTranslateX;
    private float mCurrentTranslateY;


    private float mNewScaleX;
    private float mNewTranslateX;
    private float mNewTranslateY;

    /**
     * The constructor.<br>
     * This constructor must be called inside the UI thread.<br>
     * @param context The context.
     */
    public ScalableImageView(Context context) {
        super(context);
        init();
        // Applies the initial identity zoom without animation, so mZoomMatrix matches the current
        // values from the start.
        commit(false);
    }

    /**
     * The constructor.<br>
     * This constructor must be called inside the UI thread.<br>
     * @param context The context.
     * @param attrs The attributes.
     */
    public ScalableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        commit(false);
    }

    /**
     * The constructor.<br>
     * This constructor must be called inside the UI thread.<br>
     * @param context The context.
     * @param attrs The attributes.
     * @param defStyle The default style.
     */
    public ScalableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
        commit(false);
    }

    private void init() {

        mPivotFrame = new PointF(0, 0);

        mPivotImage = new PointF(0, 0);

        mZoomMatrix = new Matrix();

        mOrientation = 0;

        mImageWidth = 0;

        mImageHeight = 0;

        mStretchAspectRateYperX = 1.0f;

        mCurrentScaleX = 1.0f;
        mCurrentTranslateX = 0.0f;
        mCurrentTranslateY = 0.0f;

        mNewScaleX = 1.0f;
        mNewTranslateX = 0.0f;
        mNewTranslateY = 0.0f;

        mAjustRect = null;

        // Drawing relies on the image matrix built in setupAjustMatrix, so MATRIX is the only
        // scale type allowed.
        setScaleType(ImageView.ScaleType.MATRIX);

    }

    @Override
    public void setScaleType(ScaleType type) {
        // Any other type throws, including one given by a scaleType layout attribute that the
        // ImageView constructor applies.
        if (type != ScaleType.MATRIX) {
            throw new UnsupportedOperationException();
        }
        super.setScaleType(type);
    }

    /**
     * Sets the stretch aspect rate(Y/X) of the image.<br>
     * While displaying, the image will be stretched for desired aspect rate.<br>
     * <br>
     * The default stretch aspect rate is "x=1,y=1".<br>
     * <br>
     * @param x The stretch aspect rate of X
     * @param y The stretch aspect rate of Y
     */
    public void setStretchAspectRate(float x, float y) {
        // For example, x=1 and y=2 gives 2, which stretches Y twice as much as X.
        mStretchAspectRateYperX = y / x;
    }

    /**
     * Resets the configuration.
     */
    public void reset() {
        // A fill-after animation would otherwise keep drawing the old transform instead of
        // mZoomMatrix.
        clearAnimation();
        // Only the pending scale is reset. The committed scale and translation change at the next
        // commit.
        mNewScaleX = 1.0f;

        mPivotFrame.set(0, 0);
        mPivotImage.set(0, 0);
        mZoomMatrix.reset();

        Matrix m = this.getImageMatrix();
        if (m != null) {
            m.reset();
        }

        setupAjustMatrix();
    }

    /**
     * Checks zooming status.<br>
     * @return true if zooming is set. false otherwise.
     */
    public boolean nowZooming() {
            // Reads the committed scale, so a zoom that is not yet committed does not count.
            return mCurrentScaleX != 1.0f;
    }

    /**
     * Sets the orientation.<br>
     * This method only set to be processed for displaying.<br>
     * You must call then call {@link #commit(boolean)} or {@link #commitWithAnimation(Animation.AnimationListener)}<br>
     * to display the result.<br>
     * <br>
     * The orientation is set by degree of {0,90,180,270}.
     *
     * @param orientation The orientation.
     */
    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    /**
     * Sets zoom and offset of the image.<br>
     * <br>
     * Calling this method request zoom set.<br>
     * You must call {@link #commit(boolean)} or {@link #commitWithAnimation(Animation.AnimationListener)}
     * to validate.<br>
     * <br>
     * This method will be processed like zoom gesture.(Zoom focus is designated by specified coordinate)<br>
     *
     * @param scale Scale factor.
     * @param x The X-coordinate.
     * @param y The Y-coordinate.
     */
    public void zoom(float scale, int x, int y) {
        // Keeps the image point under (x, y) fixed while the scale changes, like a pinch centred
        // there.
        float prevScalex = mNewScaleX;
        RectF r = getImageRect();
        RectF r2 = getAdjustImageRect(r, prevScalex);

        PointF prevPivotTo = new PointF(mPivotFrame.x * getMeasuredWidth() / 2, mPivotFrame.y
                * getMeasuredHeight() / 2);
        PointF prevPivotFrom = new PointF(mPivotImage.x * r2.width() / 2, mPivotImage.y * r2.height()
                / 2);

        mNewScaleX = scale;
        // Maps view coordinates to -1..1 from the centre. For example, width 480 and x 360 give
        // 0.5.
        mPivotFrame.set(x / (getMeasuredWidth() * 0.5f) - 1.0f, (float) y / (getMeasuredHeight() * 0.5f) - 1.0f);

        if (mZoomMatrix != null) {
            // Position of (x, y) relative to the image centre at the previous translation.
            float ajusteX = x - (prevPivotTo.x - prevPivotFrom.x) - getMeasuredWidth() / 2.0f;
            float ajusteY = y - (prevPivotTo.y - prevPivotFrom.y) - getMeasuredHeight() / 2.0f;

            // Normalised by the previous scaled size, so computeTranslate finds the same image
            // point again at the new scale.
            mPivotImage.set(ajusteX / (r2.width() * 0.5f), ajusteY / (r2.height() * 0.5f));
        } else {
            mPivotImage.set(0, 0);
        }
    }

    /**
     * Sets zoom scale.<br>
     * <br>
     * Calling this method request zoom set.<br>
     * You must call {@link #commit(boolean)} or {@link #commitWithAnimation(Animation.AnimationListener)}
     * to validate.<br>
     * <br>
     * This method will not be processed like zoom gesture.(Zoom focus doesn't set)<br>
     *
     * @param scale The scale factor.
     */
    public void zoom(float scale) {
        mNewScaleX = scale;
    }

    /**
     * Fit to vertical position.<br>
     * <br>
     * Calling this method request zoom set.<br>
     * You must call {@link #commit(boolean)} or {@link #commitWithAnimation(Animation.AnimationListener)}
     * to validate.<br>
     */
    public void fitVertival() {
        RectF r = getImageRect();
        RectF r2 = getAdjustImageRect(r, 1.0f);
        // For example, a fitted height of 240 in an 800-pixel view gives a scale of about 3.33.
        mNewScaleX = getMeasuredHeight() / r2.height();
    }

    /**
     * Sets move offset(Position) of the image.<br>
     *
     * @param dx distance of X coordinate.
     * @param dy distance of Y coordinate.
     */
    public void move(int dx, int dy) {
        mPivotFrame.set(mPivotFrame.x + dx / (getMeasuredWidth() * 0.5f), mPivotFrame.y + dy
                / (getMeasuredHeight() * 0.5f));

    }

    /**
     * Moves to fixed position.<br>
     * The offset which is used for commit is X and Y, and re-calculate used by the internal data.
     *
     * @param x X coordinate.
     * @param y Y coordinate.
     */
    public void moveTo(int x, int y) {
        // x and y are pixel offsets from the view centre, not view coordinates as in zoom(float,
        // int, int).
        mPivotFrame.set(x / (getMeasuredWidth() * 0.5f), y / (getMeasuredHeight() * 0.5f));
    }

    /**
     * Moves to fixed X position.<br>
     * The offset which is used for commit is X and Y, and re-calculate used by the internal data.
     *
     * @param x X coordinate.
     */
    public void moveXto(int x) {
        mPivotFrame.set(x / (getMeasuredWidth() * 0.5f), mPivotFrame.y);
    }

    /**
     * Moves to fixed Y position.<br>
     * The offset which is used for commit is X and Y, and re-calculate used by the internal data.
     *
     * @param y Y coordinate.
     */
    public void moveYto(int y) {
        mPivotFrame.set(mPivotFrame.x, y / (getMeasuredHeight() * 0.5f));
    }

    /**
     * Validation of the configuration.<br>
     * The display is not transformed by the configuration until calling this method.<br>
     * This method will be immediately, if you don't set animation.<br>
     * @param useAnimation animation displaying if you use.
     * @see #commitWithAnimation(Animation.AnimationListener)
     */
    public void commit(boolean useAnimation) {

        this.clearAnimation();

        computeTranslate();

        Point pivotOffset = new Point(getMeasuredWidth() / 2, getMeasuredHeight() / 2);

        // A zero duration, including a change too small for computeAnimatingDuration, applies the
        // change without animation.
        int duration = 0;
        if (useAnimation) {
            duration = computeAnimatingDuration(Math.abs(mNewScaleX - mCurrentScaleX), Math.abs(mNewTranslateX
                    - mCurrentTranslateX), Math.abs(mNewTranslateY - mCurrentTranslateY));
        }

        if (duration > 0) {

            // Must run before the current values are overwritten, because the animation starts
            // from them.
            setupAnimation(mNewScaleX, mNewScaleX, pivotOffset.x, pivotOffset.y, mNewTranslateX, mNewTranslateY,
                    duration, null);
            Animation a = this.getAnimation();
            a.start();
        }

        mCurrentScaleX = mNewScaleX;
        mCurrentTranslateX = mNewTranslateX;
        mCurrentTranslateY = mNewTranslateY;

        // Scales about the view centre, then translates. onDraw uses this matrix only when no
        // animation is attached.
        mZoomMatrix.reset();

        mZoomMatrix.postScale(mCurrentScaleX, mCurrentScaleX, pivotOffset.x, pivotOffset.y);
        mZoomMatrix.postTranslate(mCurrentTranslateX, mCurrentTranslateY);

        this.invalidate();
    }

    /**
     * Validation of the configuration with animation displaying.<br>
     * The display is not transformed by the configuration until calling this method or<br>
     * {@link #commit(boolean) commit(true)}<br>
     * After the animation end, the alternative state is also transformed like original image.<br>
     * @param listener AnimationListener for monitor the its state and change.
     */
    public void commitWithAnimation(Animation.AnimationListener listener) {

        this.clearAnimation();

        computeTranslate();

        Point pivotOffset = new Point(getMeasuredWidth() / 2, getMeasuredHeight() / 2);

        int duration = computeAnimatingDuration(Math.abs(mNewScaleX - mCurrentScaleX), Math.abs(mNewTranslateX
                - mCurrentTranslateX), Math.abs(mNewTranslateY - mCurrentTranslateY));

        // Unlike commit, this always attaches an animation, even one with zero duration.
        setupAnimation(mNewScaleX, mNewScaleX, pivotOffset.x, pivotOffset.y, mNewTranslateX, mNewTranslateY,
                duration, listener);
        Animation a = this.getAnimation();
        a.start();

        mCurrentScaleX = mNewScaleX;
        mCurrentTranslateX = mNewTranslateX;
        mCurrentTranslateY = mNewTranslateY;

        mZoomMatrix.reset();

        mZoomMatrix.postScale(mCurrentScaleX, mCurrentScaleX, pivotOffset.x, pivotOffset.y);
        mZoomMatrix.postTranslate(mCurrentTranslateX, mCurrentTranslateY);

        this.invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {

        // A first image, with no previous size, is committed at once. Replacing an image keeps the
        // current zoom and pivots until the next commit.
        boolean normalCase = (mImageWidth == 0 && mImageHeight == 0) ? true : false;

        if (bm != null) {
            mImageWidth = bm.getWidth();
            mImageHeight = bm.getHeight();
        } else {
            mImageWidth = 0;
            mImageHeight = 0;
        }

        super.setImageBitmap(bm);

        // Runs after the size fields change, so the fit matrix matches the new bitmap.
        setupAjustMatrix();

        if (normalCase) {

            this.commit(false);
        }
    }

    /**
     * Gets the source bitmap of the ImageView.<br>
     * @return The source image of the ImageView.
     */
    public Bitmap getImageBitmap() {

        BitmapDrawable d = (BitmapDrawable)getDrawable();
        return d != null ? d.getBitmap() : null;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        Drawable d = getDrawable();
        if (d != null && d instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
            // Drawing a recycled bitmap throws, so nothing is drawn while the bitmap is recycled.
            if(bitmap != null && bitmap.isRecycled()) {
                return;
            }
        }
        if(getScaleType() == ScaleType.MATRIX) {
            canvas.save();

            Animation p = this.getAnimation();
            // While an animation is attached, its transform already carries the scale and
            // translation. Fill-after keeps it attached after it ends. Concatenating mZoomMatrix
            // as well would apply them twice.
            if (p == null) {
                canvas.concat(mZoomMatrix);
            }
            super.onDraw(canvas);

            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The fit rectangle and the clamping depend on the measured size, so both are recomputed
        // and applied without animation.
        setupAjustMatrix();
        commit(false);
    }

    /**
     * Gets an instance of the original coordinates when drawing.<br>
     * Use the return value to convert the display coordinates into coordinates of the original image.
     * <br>
	 * <br>
	 * [Original Image]<br>
	 *        _________<br>
	 *       /       / |<br>
	 *       +---+----+ |<br>
	 *       |   |    | |<br>
	 *       +---+    | /<br>
	 *       +--------+<br>
	 * <br>
	 * [On screen]<br>
	 * _________________<br>
	 * |                |<br>
	 * |                |<br>
	 * |  +--------+ <--+  Return instance : "this area" correspondence original coordinate<br>
	 * |  |        | |  |  conditions of screen display is the content of the transformation such as zoom and rotation.<br>
	 * |  |        | |  |<br>
	 * |  +--------+ |  |<br>
	 * |                |<br>
	 * |                |<br>
	 * ^^^^^^^^^^^^^^^^^<br>
     * @return the original coordinates of the rects instance.
     */
    public RectF getScaledImageRect() {

        // Uses the pending scale. mAjustRect stays null until setupAjustMatrix has run after an
        // image, reset or size change.
        RectF r = new RectF(mAjustRect.left * mNewScaleX, mAjustRect.top * mNewScaleX, mAjustRect.right
                * mNewScaleX, mAjustRect.bottom * mNewScaleX);
        return r;
    }

    private RectF getImageRect() {

        RectF r = new RectF(0, 0, mImageWidth, mImageHeight);
        return r;
    }

    /**
     * Fits the image to the view, applies the stretch and zoom, and centres the result. For
     * example, a 1000x500 image in a 480x800 view with no stretch and zoom 1 gets scale min(0.48,
     * 1.6) = 0.48, giving 480x240 at left 0, top 280.
     */
    private RectF getAdjustImageRect(RectF org, float zoom) {

        float stretchX = 1.0f;
        float stretchY = 1.0f;

        // Only one axis is stretched. Ratios below 1 stretch X by the inverse.
        if (mStretchAspectRateYperX > 1.0f) {

            stretchY = mStretchAspectRateYperX;
        } else {

            stretchX = (1.0f / mStretchAspectRateYperX);
        }

        float scale = Math.min(getMeasuredWidth() / (org.width() * stretchX),
                        getMeasuredHeight() / (org.height() * stretchY));

        float destWidth = org.width() * scale * zoom * stretchX;
        float destHeight = org.height() * scale * zoom * stretchY;

        float left = (getMeasuredWidth() - destWidth) / 2;
        float top = (getMeasuredHeight() - destHeight) / 2;

        RectF r = new RectF(left, top, left + destWidth, top + destHeight);
        return r;
    }

    private String toString(RectF o) {

        String str = "[" + o.left + "," + o.top + "," + o.right + "," + o.bottom + "]";

        return str;
    }

    /**
     * Returns the zoom rate.<br>
     *
     * @return the zoom rate is specified by float
     */
    public float getScale() {
        return mCurrentScaleX;
    }

    /**
     * Turns the pivots into the pending translation, clamped to plus or minus half the size
     * difference between fitted image and view. For example, a fitted width of 960 in a 480-pixel
     * view keeps translation x within ±240.
     */
    private void computeTranslate() {

        RectF r = getImageRect();
        RectF r2 = getAdjustImageRect(r, mNewScaleX);

        PointF pivotTo = new PointF(mPivotFrame.x * getMeasuredWidth() / 2, mPivotFrame.y
                * getMeasuredHeight() / 2);
        PointF pivotFrom = new PointF(mPivotImage.x * r2.width() / 2, mPivotImage.y * r2.height()
                / 2);

        float rx = Math.abs(r2.width() - getMeasuredWidth()) / 2.0f;
        if (pivotTo.x - pivotFrom.x < -rx) {

            pivotTo.x = pivotFrom.x - rx;
            // The clamped position is written back, so later moves start from where the image
            // actually is.
            mPivotFrame.x = pivotTo.x * 2.0f / getMeasuredWidth();

        } else if (pivotTo.x - pivotFrom.x > rx) {

            pivotTo.x = pivotFrom.x + rx;
            mPivotFrame.x = pivotTo.x * 2.0f / getMeasuredWidth();
        }

        float ry = Math.abs(r2.height() - getMeasuredHeight()) / 2.0f;
        if (pivotTo.y - pivotFrom.y < -ry) {

            pivotTo.y = pivotFrom.y - ry;
            mPivotFrame.y = pivotTo.y * 2.0f / getMeasuredHeight();

        } else if (pivotTo.y - pivotFrom.y > ry) {

            pivotTo.y = pivotFrom.y + ry;
            mPivotFrame.y = pivotTo.y * 2.0f / getMeasuredHeight();
        }

        mNewTranslateX = pivotTo.x - pivotFrom.x;
        mNewTranslateY = pivotTo.y - pivotFrom.y;

    }

    /**
     * Base transform: rotate by mOrientation about the origin, scale to the fitted size, then
     * centre. The zoom is drawn on top through mZoomMatrix.
     */
    private void setupAjustMatrix() {

        RectF r = getImageRect();

        mAjustRect = getAdjustImageRect(r, 1.0f);

        float scalex = mAjustRect.width() / r.width();
        float scaley = mAjustRect.height() / r.height();

        float transX = (getMeasuredWidth() - r.width() * scalex) / 2;
        float transY = (getMeasuredHeight() - r.height() * scaley) / 2;

        Matrix ajustMatrix = new Matrix();

        ajustMatrix.postRotate(mOrientation);
        ajustMatrix.postScale(scalex, scaley);
        ajustMatrix.postTranslate(transX, transY);

        this.setImageMatrix(ajustMatrix);

    }

    private void setupAnimation(float scalex, float scaley, float pivotX, float pivotY, float translatex,
            float translatey, int duration, Animation.AnimationListener listener) {

        // The Y scale uses the X values, so the animated scale is always uniform.
        AnimationSet a = new AnimationSet(true);
        ScaleAnimation sa = new ScaleAnimation(mCurrentScaleX, scalex, mCurrentScaleX, scaley, pivotX,
                pivotY);
        TranslateAnimation ta = new TranslateAnimation(mCurrentTranslateX, translatex, mCurrentTranslateY,
                translatey);

        a.addAnimation(sa);
        a.addAnimation(ta);
        a.setDuration(duration);

        a.setFillAfter(true);
        a.setAnimationListener(listener);

        this.setAnimation(a);
    }

    private int computeAnimatingDuration(float zoomDelta, float translateDeltaX, float translateDeltaY) {

        // Takes the larger of the scale change and the translation as a fraction of the view size,
        // with X and Y summed.
        float delta = Math.max(zoomDelta, (translateDeltaX / getMeasuredWidth() + translateDeltaY
                / getMeasuredHeight()));

        // The value is truncated before the factor 10. Delta 0.05 gives 200 ms. Delta 0.02 gives
        // 80, which becomes 0. Delta 0.1 or more is capped at 400.
        int duration = (int) (ANIMATING_DURATION_MAX * delta) * 10;
        if (duration > ANIMATING_DURATION_MAX) {
            duration = ANIMATING_DURATION_MAX;
        } else if (duration < ANIMATING_DURATION_MIN) {

            duration = 0;
        }

        return duration;
    }
}
