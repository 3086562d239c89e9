package com.sonyericsson.android.camera3d.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.sonyericsson.android.camera3d.R;

/**
 * TaggedRectangle
 */
public class TaggedRectangle extends RelativeLayout implements Rectangle.RectangleOnClickListener {
    private static final String TAG = "TaggedRectangle";
    private Rectangle mRectangle;
    private Rectangle.RectangleOnClickListener mRectangleOnClickListener;
    private int mFaceId;

    /** The type of Smile detection picture processing at the time of photographing. */
    public static final int SMILE_DETECTION_CAPTURE = 0;
    /** The type of face detection blur processing at the time of photographing. */
    public static final int FACEDETECT_CAPTURE = 1;
    /** The type of face recognition blur processing at the time of Review.*/
    public static final int FACERECOGNITION_REVIEW = 2;

    /**
     * constrator
     *
     * @param context context
     */
    public TaggedRectangle(Context context) {
        super(context);
    }

    /**
     * constrator
     *
     * @param context context
     * @param attrs attrs
     */
    public TaggedRectangle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * constrator
     *
     * @param context context
     * @param attrs attrs
     * @param defStyle defStyle
     */
    public TaggedRectangle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * prepare
     */
    public void prepare() {
        LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        // Passing 0 clears the CENTER_IN_PARENT rule. This view must already have RelativeLayout
        // params, meaning it sits in a RelativeLayout.
        params.addRule(CENTER_IN_PARENT, 0);
        setLayoutParams(params);

        // Must run before any method that uses mRectangle. The rectangle's children get the square
        // afrectangle_size.
        mRectangle = (Rectangle) findViewById(R.id.rect);
        int size = getResources().getDimensionPixelSize(R.dimen.afrectangle_size);
        mRectangle.setChildSize(size, size);
    }

    /**
     * prepare
     *
     * @param type type
     */
    public void prepare(int type) {
        prepare();
        switch (type) {
        // With SMILE_DETECTION_CAPTURE, rectangle clicks are forwarded. FACERECOGNITION_REVIEW
        // hides the rectangle and makes it non-clickable. Other types set neither.
        case SMILE_DETECTION_CAPTURE:
            mRectangle.setRectangleOnClickListener(this);
            break;
        case FACERECOGNITION_REVIEW:
            mRectangle.setVisibility(View.INVISIBLE);
            mRectangle.setClickable(false);
            break;
        default:
            break;
        }
    }

    /**
     * prepare
     *
     * @param type type
     * @param defName defName
     */
    public void prepare(int type, String defName) {
        prepare();
        prepare(type);
    }

    /**
     * prepare
     *
     * @param type type
     * @param defName defName
     * @param rect rect
     */
    public void prepare(int type, String defName, Rect rect) {
        prepare(type, defName);
        setRawPosition(rect);
    }

    /**
     * setRawPosition
     *
     * @param rect rect
     */
    public void setRawPosition(Rect rect) {
        // The rectangle is positioned by scrolling this view, not through layout params.
        setRectSize(rect.width(), rect.height());
        setRectTopLeft(rect.left, rect.top);
    }

    /**
     * setRectSize
     *
     * @param width  width
     * @param height height
     */
    public void setRectSize(int width, int height) {
        // Does nothing until the rectangle has layout params.
        ViewGroup.LayoutParams params = mRectangle.getLayoutParams();
        if (params != null) {
            params.height = height;
            params.width = width;
            mRectangle.setLayoutParams(params);
            requestLayout();
        }
    }

    /**
     * setSize
     *
     * @param width  width
     * @param height height
     */
    public void setSize(int width, int height) {
        // Writes the rules array directly. A value of 1 turns the rule on, which centers this view
        // in its parent.
        LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        int[] rules = params.getRules();
        rules[CENTER_HORIZONTAL] = 1;
        rules[CENTER_VERTICAL] = 1;
        params.height = height;
        params.width = width;
        setLayoutParams(params);
    }

    /**
     * setRectTopLeft
     *
     * @param x x
     * @param y y
     */
    public void setRectTopLeft(int x, int y) {
        // The scroll is negated to move the content. Example: left 50, top 30 gives scrollTo(-50,
        // -30), which shows the rectangle 50 px right of and 30 px below its laid-out spot.
        int xx = 0;
        int yy = 0;
        scrollTo(xx - x, yy - y);
    }

    /**
     * moveRectTopLeft
     *
     * @param x x
     * @param y y
     */
    public void moveRectTopLeft(int x, int y) {
        // A relative move using the same sign rule: moveRectTopLeft(10, 0) shifts the rectangle 10
        // px right.
        scrollBy(-x, -y);
    }

    /**
     * changeRectangleIcon
     *
     * @param pictId pictId
     */
    public final void changeRectangleIcon(int pictId) {
        mRectangle.changeChildrenBackgroundResource(pictId);
    }

    /**
     * changeRectangleColor
     *
     * @param colorId colorId
     */
    public final void changeRectangleColor(int colorId) {
        mRectangle.changeRectangleColor(colorId);
    }

    /** TaggedRectangleTarget */
    public interface TaggedRectangleTarget {
        /**
         * getDisplayImageRect.
         *
         * @return return the display image rectangle.
         */
        Rect getDisplayImageRect();
    }

    /**
     * setRectangleOnClickListener
     *
     * @param listener listener
     */
    public void setRectangleOnClickListener(Rectangle.RectangleOnClickListener listener) {
        mRectangleOnClickListener = listener;
    }

    /**
     * onDetachedFromWindow
     */
    @Override
    protected void onDetachedFromWindow() {
        // Drops the listener references in both directions on detach.
        mRectangleOnClickListener = null;
        mRectangle.setRectangleOnClickListener(null);
        super.onDetachedFromWindow();
    }

    /**
     * onRectClick
     *
     * @param view view
     */
    @Override
    public void onRectClick(View view) {
        if (mRectangleOnClickListener != null) {
            // Passes this view rather than the inner rectangle, so receivers can read the face id.
            mRectangleOnClickListener.onRectClick(this);
        }
    }

    /**
     * getRectangleLeft
     * @return rect left
     */
    public int getRectangleLeft() {
        // Returns the layout position inside this view. The scroll offset from setRectTopLeft is
        // not included.
        return mRectangle.getLeft();
    }

    /**
     * getRectangleTop
     *
     * @return rect top
     */
    public int getRectangleTop() {
        return mRectangle.getTop();
    }

    /**
     * getRectangleWidth
     *
     * @return rect width
     */
    public int getRectangleWidth() {
        return mRectangle.getWidth();
    }

    /**
     * getRectangleHeight
     *
     * @return rect height
     */
    public int getRectangleHeight() {
        return mRectangle.getHeight();
    }

    /**
     * getFaceRect
     *
     * @return Rect
     */
    public Rect getFaceRect() {
        Rect rect = new Rect();
        // The rectangle's visible part in window-root coordinates, so the scroll offset is
        // reflected.
        mRectangle.getGlobalVisibleRect(rect);
        return rect;
    }

    /**
     * getFaceId
     *
     * @return Face Id
     */
    public int getFaceId() {
        return mFaceId;
    }

    /**
     * setFaceId
     *
     * @param id Face Id
     */
    public void setFaceId(int id) {
        mFaceId = id;
    }
}
