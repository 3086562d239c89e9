/*
 * Lays out children like a RelativeLayout and, in a 3D output mode, draws them twice into two
 * parts of itself, one per eye. Children are first drawn into one offscreen bitmap shared by every
 * instance, and a static attach counter lets the last detached instance recycle it. The output
 * mode set from outside selects the split through ViewPortTransformation.
 */
package com.sonyericsson.android.camera3d.viewer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.sonyericsson.android.camera3d.viewer.Constants;

public class Output3dView extends RelativeLayout {
	@SuppressWarnings("unused")
	private static final String TAG = "Output3dView";
	/**
	 * Counts attached instances rather than constructed ones, so the shared bitmap lives while any
	 * instance is on screen.
	 */
	private static int sNumOfInstance = 0;
	private static Bitmap sOffscreenBitmapCache = null;
	private Constants.OutputMode mOutputMode = Constants.OutputMode.OUTPUT_2D;
	
	public Output3dView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public Output3dView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Output3dView(Context context) {
		super(context);
	}

	@Override
	public ViewParent invalidateChildInParent(final int[] location, final Rect dirty) {
		// Invalidates this whole view, because in 3D mode a child's dirty area shows up scaled in
		// two places.
		postInvalidate();
		return super.invalidateChildInParent(location, dirty);
	}
	
	public void setOutputMode(Constants.OutputMode mode) {
		mOutputMode = mode;
		postInvalidate();
	}

	@Override
	protected void onAttachedToWindow() {
		sNumOfInstance++;
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		sNumOfInstance--;
		if (sNumOfInstance <= 0) {
			if (sOffscreenBitmapCache != null) {
				sOffscreenBitmapCache.recycle();
				sOffscreenBitmapCache = null;
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}
	

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (mOutputMode.is3D()) {
			final Rect canvasRect= new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
			Bitmap bitmap = expandOffscreenBitmap(canvasRect.width(), canvasRect.height());
			Canvas c = new Canvas(bitmap);
			// The shared bitmap still holds the previous frame and may be larger than this canvas,
			// so it is cleared before the children draw.
			c.drawColor(0, PorterDuff.Mode.CLEAR);
			super.dispatchDraw(c);
			
            ViewPortTransformation vptf = new ViewPortTransformation(
                    canvasRect.width(), canvasRect.height(),
                    mOutputMode);
            Paint p = new Paint();
            // The same full-canvas image is drawn twice, scaled into each eye's rectangle; for
            // example, a 1280x720 canvas in side-by-side mode maps to 0,0,640,720 and
            // 640,0,1280,720.
            canvas.drawBitmap(bitmap, vptf.source(), vptf.destLeftEye(), p);
            canvas.drawBitmap(bitmap, vptf.source(), vptf.destRightEye(), p);
		} else {
			super.dispatchDraw(canvas);
		}
		
	}
	
	private static Bitmap expandOffscreenBitmap(int width, int height) {
		if (sOffscreenBitmapCache == null) {
			sOffscreenBitmapCache = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		} else {
			// The bitmap only grows: an 800x480 bitmap asked for 480x800 becomes 800x800, and a
			// smaller request reuses it with only its top-left part drawn.
			int maxWidth = Math.max(sOffscreenBitmapCache.getWidth(), width);
			int maxHeight = Math.max(sOffscreenBitmapCache.getHeight(), height);
			if (maxWidth != sOffscreenBitmapCache.getWidth() || 
					maxHeight != sOffscreenBitmapCache.getHeight()) {
				sOffscreenBitmapCache.recycle();
				sOffscreenBitmapCache = null;
				sOffscreenBitmapCache = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
			}
		}
		return sOffscreenBitmapCache;
		
	}
	
	private static class ViewPortTransformation {
		private final Rect mSource;
		private final Constants.OutputMode mMode;
		
		ViewPortTransformation(int width, int height , Constants.OutputMode mode) {
			mSource = new Rect(0, 0, width, height);
			mMode = mode;
		}
		
		Rect source() {
			return mSource;
		}
		
		Rect destLeftEye() {
		    Rect r;
		    
		    switch (mMode) {
		        case OUTPUT_3D_SIDE_BY_SIDE:
		            r = new Rect(0, 0, mSource.right / 2, mSource.bottom);
		            break;
		        case OUTPUT_3D_TOP_AND_BOTTOM:
		            r = new Rect(0, 0, mSource.right, mSource.bottom/2);
		            break;
		        // Any other mode gives the whole area to both eyes, so the two draws overlap.
		        default:
		            r = new Rect(mSource.left, mSource.top, mSource.right, mSource.bottom);
		            break;
		    }
            return r;
		}
		
		Rect destRightEye() {
            Rect r;
            
            switch (mMode) {
                case OUTPUT_3D_SIDE_BY_SIDE:
                    r = new Rect(mSource.right / 2, 0, mSource.right, mSource.bottom);
                    break;
                case OUTPUT_3D_TOP_AND_BOTTOM:
                    r = new Rect(0, mSource.bottom / 2, mSource.right, mSource.bottom);
                    break;
                default:
                    r = new Rect(mSource.left, mSource.top, mSource.right, mSource.bottom);
                    break;
            }
            return r;
        }
	}
}
