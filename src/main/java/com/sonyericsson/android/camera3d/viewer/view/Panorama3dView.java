/*
 * Holds a left and a right ScalableImageView for stereo viewing and keeps them in step. Zoom, move
 * and fit calls go to both views, while scale and rectangle queries read only the left one, which
 * updateLayout makes visible in every mode. The output mode decides the frame layout in
 * updateLayout, which reruns on a mode change, after inflation and on each size change. The two
 * image views are looked up in onFinishInflate, so methods that use them need inflation to have
 * finished first.
 */
package com.sonyericsson.android.camera3d.viewer.view;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.sonyericsson.android.camera3d.R;
import com.sonyericsson.android.camera3d.viewer.Constants;

public class Panorama3dView extends RelativeLayout {
    
    private ScalableImageView mLeftImageView;
    private ScalableImageView mRightImageView;

    
    /**
     * Starts as 2D, so a freshly inflated view shows only the left image.
     */
    private Constants.OutputMode mMode = Constants.OutputMode.OUTPUT_2D;

    public Panorama3dView(Context context) {
        super(context);
    }

    public Panorama3dView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Panorama3dView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOutputMode(Constants.OutputMode mode) {
        mMode = mode;
        updateLayout();
        
    }
    
    public Constants.OutputMode getOutputMode() {
        return mMode;
    }
    
    public ScalableImageView forLeftEye() {
        return mLeftImageView;
    }
    
    public ScalableImageView forRightEye() {
        return mRightImageView;
    }

    @Override
    protected void onFinishInflate() {
        // These must be found before updateLayout runs, since it sets visibility and stretch on
        // both.
        mLeftImageView = (ScalableImageView) findViewById(R.id.sidebyside_left);
        mRightImageView = (ScalableImageView) findViewById(R.id.sidebyside_right);
        super.onFinishInflate();
        // The measured size is still zero at this point, so the 3D modes give frames of size 0;
        // onSizeChanged reruns the layout with real sizes.
        updateLayout();
    }
    
    
    public void reset() {
        mLeftImageView.reset();
        mRightImageView.reset();
    }
    
    @Override
    public void clearAnimation() {
        mLeftImageView.clearAnimation();
        mRightImageView.clearAnimation();
    }
    
    @Override
    public void startAnimation(Animation animation) {
        // Only the left image view runs the animation; the right one is not animated.
        mLeftImageView.startAnimation(animation);
    }
    
    public void commit(boolean withAnimation) {
        if (mLeftImageView.getVisibility() == VISIBLE) {
            mLeftImageView.commit(withAnimation);
        }
        
        if (mRightImageView.getVisibility() == VISIBLE) {
            mRightImageView.commit(withAnimation);
        }
    }
    
    /**
     * The listener goes only to the first visible view and is then set to null, so it is attached
     * once; if the left view is hidden, the right one gets it.
     */
    public void commit(Animation.AnimationListener listener) {
        if (mLeftImageView.getVisibility() == VISIBLE) {
            mLeftImageView.commitWithAnimation(listener);
            listener = null;
        }
        
        if (mRightImageView.getVisibility() == VISIBLE) {
            mRightImageView.commitWithAnimation(listener);
        }
        
    }
    
    /**
     * Both views receive the same zoom and move calls, so the left view's scale stands for both.
     */
    public float getScale() {
        return mLeftImageView.getScale();
    }
    
    public void zoom(float ratio, int focusX, int focusY) {
        mLeftImageView.zoom(ratio, focusX, focusY);
        mRightImageView.zoom(ratio, focusX, focusY);
    }
    
    public void zoom(float ratio) {
        mLeftImageView.zoom(ratio);
        mRightImageView.zoom(ratio);
    }

    public void move(int distanceX, int distanceY) {
        mLeftImageView.move(distanceX, distanceY);
        mRightImageView.move(distanceX, distanceY);
    }
    
    public void moveTo(int x, int y) {
        mLeftImageView.moveTo(x, y);
        mRightImageView.moveTo(x, y);
    }
    
    public void moveXto(int x) {
        mLeftImageView.moveXto(x);
        mRightImageView.moveXto(x);
    }
    
    public void moveYto(int y) {
        mLeftImageView.moveYto(y);
        mRightImageView.moveYto(y);
    }

    public void fitVertical() {
        mLeftImageView.fitVertival();
        mRightImageView.fitVertival();
    }


    public RectF getScaledImageRect() {
        
        RectF left = mLeftImageView.getScaledImageRect();
        
        return left;
    }
    
    public RectF getFrameRect() {
        RectF left = new RectF(0, 0, mLeftImageView.getMeasuredWidth(), mLeftImageView.getMeasuredHeight());
        return left;
    }
    
    private void updateLayout() {
        
        View left = findViewById(R.id.sidebyside_left_frame);
        View right = findViewById(R.id.sidebyside_right_frame);
        
        // Example: a 1280x720 layout gives each frame 1280x360 in top-and-bottom mode and 640x720
        // in side-by-side mode.
        final int leftCanvasHeight = getMeasuredHeight();
        final int leftCanvasWidth = getMeasuredWidth();
        
        if (mMode == Constants.OutputMode.OUTPUT_3D_TOP_AND_BOTTOM) {
            LayoutParams lyprm = (LayoutParams) left.getLayoutParams();
            lyprm.height = leftCanvasHeight / 2;
            lyprm.width = leftCanvasWidth;
            lyprm.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            left.setLayoutParams(lyprm);
            
            lyprm = (LayoutParams) right.getLayoutParams();
            lyprm.height = leftCanvasHeight / 2;
            lyprm.width = leftCanvasWidth;
            lyprm.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            right.setLayoutParams(lyprm);
            
            mLeftImageView.setVisibility(View.VISIBLE);
            mRightImageView.setVisibility(View.VISIBLE);
            // The stretch rates follow the split: a halved height gets 2.0, 1.0, and a halved
            // width gets 1.0, 2.0.
            mLeftImageView.setStretchAspectRate(2.0f, 1.0f);
            mRightImageView.setStretchAspectRate(2.0f, 1.0f);
        } else if (mMode == Constants.OutputMode.OUTPUT_3D_SIDE_BY_SIDE) {
            
            LayoutParams lyprm = (LayoutParams) left.getLayoutParams();
            lyprm.height = leftCanvasHeight;
            lyprm.width = leftCanvasWidth / 2;
            lyprm.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            left.setLayoutParams(lyprm);
            
            lyprm = (LayoutParams) right.getLayoutParams();
            lyprm.height = leftCanvasHeight;
            lyprm.width = leftCanvasWidth / 2;
            lyprm.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            right.setLayoutParams(lyprm);
            
            mLeftImageView.setVisibility(View.VISIBLE);
            mRightImageView.setVisibility(View.VISIBLE);
            mLeftImageView.setStretchAspectRate(1.0f, 2.0f);
            mRightImageView.setStretchAspectRate(1.0f, 2.0f);
        } else {

            // In 2D only the left frame is resized to fill the parent; the right frame keeps its
            // earlier size and its image is made invisible.
            RelativeLayout.LayoutParams lyprm = (LayoutParams) left.getLayoutParams();
            lyprm.height = LayoutParams.MATCH_PARENT;
            lyprm.width = LayoutParams.MATCH_PARENT;
            lyprm.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            left.setLayoutParams(lyprm);
            mLeftImageView.setVisibility(View.VISIBLE);
            mRightImageView.setVisibility(View.INVISIBLE);
            mLeftImageView.setStretchAspectRate(1.0f, 1.0f);
            mRightImageView.setStretchAspectRate(1.0f, 1.0f);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Frame sizes come from the measured size, so they are recomputed whenever the layout's
        // size changes.
        updateLayout();
    }


}
