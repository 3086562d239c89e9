/*
 * Converts rectangles and points between coordinate spaces: proportional scaling between two
 * sizes, rotating landscape device coordinates into portrait view coordinates and back, checking
 * whether a rectangle fits a screen, and converting between dip and pixels. Face detection results
 * pass through scale and then convertDevToView. All methods are static and keep no mutable state.
 */
package com.sonyericsson.android.camera3d.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.sonyericsson.cameraextension.CameraExtension;

public final class CoordinateUtil {

    private static final String TAG = "CoordinateUtil";

    private static final float ROUNDING = 0.5f;

    /**
     * Maps each edge from the base size to the disp size in integer math, so results truncate;
     * e.g. left 100 with base width 640 and disp width 854 gives 100*854/640 = 133. Only the sizes
     * of base and disp are used, not their offsets, and a zero base dimension throws
     * ArithmeticException.
     */
    public static Rect scale(Rect original, Rect base, Rect disp) {
        int origHeight = base.height();
        int origWidth = base.width();
        int dispHeight = disp.height();
        int dispWidth = disp.width();

        int dispTop = original.top * dispHeight / origHeight;
        int dispLeft = original.left * dispWidth / origWidth;
        int dispBottom = original.bottom * dispHeight / origHeight;
        int dispRight = original.right * dispWidth / origWidth;

        return new Rect(dispLeft, dispTop, dispRight, dispBottom);
    }

    /**
     * Works in the opposite direction to scale, using double ratios of picture size over disp size
     * and truncating each edge toward zero when cast. A zero disp dimension gives an infinite or
     * NaN ratio instead of throwing.
     */
    public static Rect scaleToDev(Rect src, Rect picture, Rect disp) {
        int origHeight = picture.height();
        int origWidth = picture.width();
        int dispHeight = disp.height();
        int dispWidth = disp.width();

        double ratio_w = (double) origWidth / (double) dispWidth;
        double ratio_h = (double) origHeight / (double) dispHeight;

        double devTop = src.top * ratio_h;
        double devLeft = src.left * ratio_w;
        double devBottom = src.bottom * ratio_h;
        double devRight = src.right * ratio_w;

        return new Rect((int) devLeft, (int) devTop, (int) devRight, (int) devBottom);
    }

    /**
     * Tests against a fixed 854x480 screen whose axes swap with orientation; any other orientation
     * value returns false.
     */
    public static boolean isInScreen(Rect check, int orient) {
        Rect rect = null;
        boolean result = false;

        switch (orient) {
            case Configuration.ORIENTATION_LANDSCAPE:
                rect = new Rect(0, 0, 854, 480);
                break;

            case Configuration.ORIENTATION_PORTRAIT:
                rect = new Rect(0, 0, 480, 854);
                break;

            default:
                break;
        }

        if (rect != null) {
            result = isInScreen(check, rect);
        }

        return result;
    }

    public static boolean isInScreen(Rect obj, View root) {
        Rect screen = new Rect();
        root.getDrawingRect(screen);
        return isInScreen(obj, screen);
    }

    /**
     * Inverted rectangles on either side return false before Rect.contains is consulted.
     */
    public static boolean isInScreen(Rect obj, Rect screen) {
        if (obj.top > obj.bottom || obj.left > obj.right
                || screen.top > screen.bottom
                || screen.left > screen.right) {
            return false;
        }

        return screen.contains(obj);
    }

    /**
     * In portrait, swaps the axes and mirrors against the window height; e.g. window height 480
     * and src (10,20,110,220) give (260,10,460,110). Any other orientation returns an unchanged
     * copy.
     */
    public static Rect convertDevToView(Rect srcArea, Rect windowArea,
        int orient) {
        Rect dstRect = new Rect(srcArea);
        if (orient == Configuration.ORIENTATION_PORTRAIT) {
            dstRect.left = windowArea.height() - srcArea.bottom;
            dstRect.top = srcArea.left;
            dstRect.right = windowArea.height() - srcArea.top;
            dstRect.bottom = srcArea.right;
        }
        return dstRect;
    }

    /**
     * Undoes convertDevToView: with window height 480, (260,10,460,110) becomes (10,20,110,220)
     * again.
     */
    public static Rect convertViewToDev(Rect srcArea, Rect windowArea, int orient) {
        Rect dstRect = new Rect(srcArea);
        if (orient == Configuration.ORIENTATION_PORTRAIT) {
            dstRect.left = srcArea.top;
            dstRect.top = windowArea.height() - srcArea.right;
            dstRect.right = srcArea.bottom;
            dstRect.bottom = windowArea.height() - srcArea.left;
        }
        return dstRect;
    }

    public static Rect convertFacePositionForFaceDetect(
        CameraExtension.FaceDetectionResult.FaceData face,
        Rect size,
        Rect previewArea,
        int orientation) {

        // The face is given as origin plus size, so width and height are added to get right and
        // bottom edges.
        Rect rectFace = new Rect(face.position.x, face.position.y, face.position.x
            + face.position.width, face.position.y + face.position.height);
        Rect convertedFaceRect = CoordinateUtil.scale(rectFace, size, previewArea);
        // The preview area's height drives the portrait mirroring.
        return CoordinateUtil.convertDevToView(convertedFaceRect, previewArea, orientation);
    }

    /**
     * Gives a truncated percentage, e.g. 333 of 1000 yields 33; a zero length throws
     * ArithmeticException.
     */
    public static int convertAbsolutePositionToRelative(int position, int length) {
        int relative = position * 100 / length;
        return relative;
    }

    /**
     * Adding ROUNDING before the cast rounds non-negative results to the nearest pixel; e.g. 10
     * dip at density 1.5 gives 15.
     */
    public static int convertDipToPx(Context context, int dip) {
        float density = context.getResources().getDisplayMetrics().density;
        int px = (int) ((dip * density) + ROUNDING);
        return px;
    }

    /**
     * Applies the same rounding to each coordinate independently.
     */
    public static Point convertDipToPx(Context context, Point dip) {
        float density = context.getResources().getDisplayMetrics().density;
        Point px = new Point(
                (int) ((dip.x * density) + ROUNDING),
                (int) ((dip.y * density) + ROUNDING)
        );
        return px;
    }

    public static Rect convertDipToPx(Context context, Rect dip) {
        float density = context.getResources().getDisplayMetrics().density;
        Rect px = new Rect(
                (int) ((dip.left * density) + ROUNDING),
                (int) ((dip.top * density) + ROUNDING),
                (int) ((dip.right * density) + ROUNDING),
                (int) ((dip.bottom * density) + ROUNDING)
        );
        return px;
    }

    /**
     * Inverse of convertDipToPx with the same rounding; e.g. 16 px at density 1.5 is 10.67, plus
     * 0.5, giving 11.
     */
    public static int convertPxToDip(Context context, int px) {
        float density = context.getResources().getDisplayMetrics().density;
        int dip = (int) ((px / density) + ROUNDING);
        return dip;
    }

    public static Point convertPxToDip(Context context, Point px) {
        float density = context.getResources().getDisplayMetrics().density;
        Point dip = new Point(
                (int) ((px.x / density) + ROUNDING),
                (int) ((px.y / density) + ROUNDING)
        );
        return dip;
    }

    public static Rect convertPxToDip(Context context, Rect px) {
        float density = context.getResources().getDisplayMetrics().density;
        Rect dip = new Rect(
                (int) ((px.left / density) + ROUNDING),
                (int) ((px.top / density) + ROUNDING),
                (int) ((px.right / density) + ROUNDING),
                (int) ((px.bottom / density) + ROUNDING)
        );
        return dip;
    }

}
