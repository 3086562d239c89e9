/*
 * Maps the camera's multi-focus areas onto preview pixel coordinates and gives a fixed focus
 * layout. getFocusAreasOnPreview reads the "semc-multi-focus-rects" parameter and parses each "(x,
 * y, w, h)" tuple as percentages. It converts each tuple with convertToRectOnPreview, using the
 * largest supported picture size as the reference frame, so a rectangle lands where a
 * center-cropped picture appears on the preview. getFixedMultiFocusRects returns five normalized
 * rectangles in a cross layout, and isFocused tests per-position bits of a result flag. Every
 * method is static and no state is shared.
 */
package com.sonyericsson.android.camera3d;

import android.graphics.RectF;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;

import com.sonyericsson.android.camera3d.util.CameraLogger;
import com.sonyericsson.cameraextension.CameraExtension.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FocusedPosition {

    private static final String TAG = "FocusedPosition";
    /**
     * Matches four unsigned integers inside parentheses, separated by commas with optional spaces.
     * find() scans past any text between tuples, so a tuple with signs or decimals is skipped
     * rather than failing.
     */
    private static final Pattern FOCUS_RECTS_PATTERN = Pattern.compile(
            "\\( *([0-9]+) *, *([0-9]+) *, *([0-9]+) *, *([0-9]+) *\\)");

    private static final float FIXED_MULTIFOCUS_RECT_WIDTH = 0.11f;
    private static final float FIXED_MULTIFOCUS_RECT_HEIGHT = 0.14f;
    private static final float FIXED_MULTIFOCUS_RECT_OFFSET_X = 0.22f;
    private static final float FIXED_MULTIFOCUS_RECT_OFFSET_Y = 0.14f;

    /**
     * Positions 0 to 4 test bits 0x02, 0x08, 0x10, 0x20 and 0x80, and any other pos returns false.
     * For example, flag 0x12 gives true for pos 0 and pos 2 only.
     */
    public static boolean isFocused(int flag, int pos) {
        // Each focus position has its own bit in the multi focus result flag
        switch(pos) {
        case 0:
            if ((flag & 0x02) == 0x02) {
                return true;
            }
            break;
        case 1:
            if ((flag & 0x08) == 0x08) {
                return true;
            }
            break;
        case 2:
            if ((flag & 0x10) == 0x10) {
                return true;
            }
            break;
        case 3:
            if ((flag & 0x20) == 0x20) {
                return true;
            }
            break;
        case 4:
            if ((flag & 0x80) == 0x80) {
                return true;
            }
            break;
        default:
            break;
        }
        return false;
    }

    /**
     * Mutates the Rect it is given instead of creating a new one, so callers pass a freshly built
     * Rect.
     */
    private static void setData(Rect list, int x, int y, int width, int height) {
        list.x = x;
        list.y = y;
        list.width = width;
        list.height = height;
    }

    /**
     * Never returns null. If there is no picture size or the parameter is missing, the error is
     * logged and the list is empty. Otherwise it holds one converted Rect per matched tuple, in
     * string order.
     */
    public static List<Rect> getFocusAreasOnPreview(Parameters param, Size previewSize) {
        List<Rect> list = new ArrayList<Rect>();
        Size picSize = getMaxPictureSize(param);
        if (picSize == null) {
            CameraLogger.e(TAG, "failed to get max-picture-size");
        } else {
            String rectsStr = param.get("semc-multi-focus-rects");
            if (rectsStr == null) {
                CameraLogger.e(TAG, "failed to get semc-multi-focus-rects.");
            } else {
                Matcher ma = FOCUS_RECTS_PATTERN.matcher(rectsStr);
                while (ma.find()) {
                    Rect rect = new Rect();
                    setData(rect, Integer.parseInt(ma.group(1)), Integer.parseInt(ma.group(2)), Integer.parseInt(ma.group(3)), Integer.parseInt(ma.group(4)));
                    list.add(convertToRectOnPreview(rect, previewSize, picSize));
                }
            }
        }
        return list;
    }

    /**
     * Returns fractions of the preview (0..1), ordered top, left, center, right, bottom. Only
     * vertical sizes are rescaled by aspect. For a 1280x720 preview the reciprocal is 0.5625, so
     * height becomes 0.14/0.5625*0.75 ≈ 0.187, and offsetY also ≈ 0.187. At 4:3 both stay 0.14.
     */
    public static RectF[] getFixedMultiFocusRects(Size previewSize) {
        // Vertical extents are defined for a 4:3 preview and scaled to the current aspect
        final float baseAspectReciprocal = 0.75f;
        final float currentAspectReciprocal = (float) previewSize.height / previewSize.width;
        final float focusWidth = FIXED_MULTIFOCUS_RECT_WIDTH;
        final float focusHeight = FIXED_MULTIFOCUS_RECT_HEIGHT / currentAspectReciprocal * baseAspectReciprocal;
        final float offsetX = FIXED_MULTIFOCUS_RECT_OFFSET_X;
        final float offsetY = FIXED_MULTIFOCUS_RECT_OFFSET_Y / currentAspectReciprocal * baseAspectReciprocal;
        // Edges are centered on 0.5. The neighbors are shifted by offsetX horizontally or offsetY
        // vertically from these center edges.
        final float left = 0.5f - focusWidth / 2;
        final float top = 0.5f - focusHeight / 2;
        final float right = focusWidth / 2 + 0.5f;
        final float bottom = focusHeight / 2 + 0.5f;
        final RectF fixedMultiFocusRects[] = {
                new RectF(left, top - offsetY, right, bottom - offsetY),
                new RectF(left - offsetX, top, right - offsetX, bottom),
                new RectF(left, top, right, bottom),
                new RectF(left + offsetX, top, right + offsetX, bottom),
                new RectF(left, top + offsetY, right, bottom + offsetY)
        };
        return fixedMultiFocusRects;
    }

    /**
     * Picks the supported size with the largest width*height. Returns null when param or its list
     * is null. An empty list makes Collections.max throw NoSuchElementException.
     */
    private static Size getMaxPictureSize(Parameters param) {
        Comparator<Size> sizeComparator = new Comparator<Size>() {

            @Override
            public int compare(Size object1, Size object2) {
                return object1.width * object1.height - object2.width * object2.height;
            }
        };
        if (param != null) {
            List<Size> sizes = param.getSupportedPictureSizes();
            if (sizes != null) {
                return Collections.max(sizes, sizeComparator);
            }
        }
        return null;
    }

    /**
     * Treats rect values as percentages (0..100) of the picture frame. It scales the picture to
     * fill the preview along one axis and subtracts half the overflow on the other, which is a
     * center crop. Example: picture 4000x3000, preview 1280x720. The scale is 0.32 and the scaled
     * height is 960, so the top trim is 120. Tuple (50,50,10,10) gives x=640, y=480-120=360,
     * w=128, h=96. The (int) casts truncate, and areas in the cropped band come out negative or
     * beyond the preview.
     */
    private static Rect convertToRectOnPreview(Rect rect, Size currentPreviewSize, Size maxPictureSize) {
        float picAspect = (float) maxPictureSize.width / (float) maxPictureSize.height;
        float previewAspect = (float) currentPreviewSize.width / (float) currentPreviewSize.height;
        float normX = (float) rect.x / 100;
        float normY = (float) rect.y / 100;
        float normW = (float) rect.width / 100;
        float normH = (float) rect.height / 100;

        float previewWidth = currentPreviewSize.width;
        float previewHeight = currentPreviewSize.height;

        Rect result = new Rect();
        // Equal aspects take the else branch, where widthLeftSide is 0, so nothing is cropped.
        if (previewAspect > picAspect) {
            // if the previewAspet is wider than picAspect,
            // the position on preview must consider the displacement on global coordination of original size.
            //to convert : 1. scale to match picture size, 2.cut out with a thickness of 'firstCoodinateRect'
            float firstCoodinateScale = previewWidth / (float) (maxPictureSize.width);
            float firstCoodinateRectH = (float) (maxPictureSize.height) * firstCoodinateScale;
            float heightTopSide = (firstCoodinateRectH - previewHeight) / 2;
            setData(result, (int) (normX * (float) (maxPictureSize.width) * firstCoodinateScale),
                    (int) (normY * (float) (maxPictureSize.height) * firstCoodinateScale - heightTopSide),
                    (int) (normW * (float) (maxPictureSize.width) * firstCoodinateScale),
                    (int) (normH * (float) (maxPictureSize.height) * firstCoodinateScale));
        } else {
            // if the previewAspet is narrower than picAspect,
            // the position on preview must consider the displacement on global coordination of original size.
            //to convert : 1. scale to match picture size, 2.cut out with a thickness of 'firstCoodinateRect'
            float firstCoodinateScale = previewHeight / (float) (maxPictureSize.height);
            float firstCoodinateRectW = (float) (maxPictureSize.width) * firstCoodinateScale;
            // Here the scaled picture is wider than the preview, so half the extra width is
            // removed from x only.
            float widthLeftSide = (firstCoodinateRectW - previewWidth) / 2;
            setData(result, (int) (normX * (float) (maxPictureSize.width) * firstCoodinateScale - widthLeftSide),
                    (int) (normY * (float) (maxPictureSize.height) * firstCoodinateScale),
                    (int) (normW * (float) (maxPictureSize.width) * firstCoodinateScale),
                    (int) (normH * (float) (maxPictureSize.height) * firstCoodinateScale));
        }
        return result;
    }

}
