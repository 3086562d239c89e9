/*
 * Holds one shared set of native NV21 picture buffers for sweep panorama and multi-angle capture,
 * and turns any one of them into a JPEG. createOutBuffers allocates a left and a right panorama
 * buffer and fifteen multi-angle buffers on first use, and on every call stamps them with
 * orientation, sweep direction, sizes and preview dimensions. The getters hand out these shared
 * YuvOutData objects, grouped by the stored or requested type, and releaseOutBuffers frees their
 * native memory. At compress time a buffer is copied into a locked work array, its stitched area
 * is moved to the centre, the border is filled with gray and a strip is cropped and encoded.
 */
package com.sonyericsson.android.camera3d;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;

import com.sonyericsson.android.camera3d.engine.panorama.NativeStitchedYuvImage;
import com.sonyericsson.android.camera3d.nativememory.NativeByteArray;

import java.io.ByteArrayOutputStream;

/**
 * Eager singleton; every method that reads or replaces the buffer references locks on the one
 * instance.
 */
public class YuvOutBuffer {
    private static final String TAG = YuvOutBuffer.class.getSimpleName();

    /**
     * Number of multi-angle buffers, and the length of the array that getOutBuffer returns for
     * SWEEP_MULTIANGLE.
     */
    public static final int OUTBUFFER_NUM_MULTIANGLE = 15;
    /**
     * Slots 0 and 1 of the SWEEP_MULTIANGLE array from getAllOutBuffers hold the panorama buffers,
     * and the multi-angle buffers follow from INDEX_MULTIANGLE_START.
     */
    public static final int INDEX_PANORAMA_LEFT = 0;
    public static final int INDEX_PANORAMA_RIGHT = 1;

    public static final int INDEX_MULTIANGLE_START = 2;

    private static YuvOutBuffer sInstance = new YuvOutBuffer();

    /**
     * Written by createOutBuffers, and picks what getAllOutBuffers returns; it stays null until
     * the first createOutBuffers call.
     */
    private OutBufferType mType;
    private YuvOutData mOutImageBufferLeft;
    private YuvOutData mOutImageBufferRight;
    private YuvOutData[] mOutImageBuffersMA;

    /**
     * One native NV21 image (a full luma plane, then interleaved chroma at half height) plus the
     * attributes compress needs to size, centre, pad and crop it.
     */
    public static class YuvOutData {
        /**
         * compress reads the stitched region from this object's area.
         */
        public final NativeStitchedYuvImage mYuvData = new NativeStitchedYuvImage();
        public final NativeByteArray mBuffer;
        /**
         * Always even after setPictureAttributes; compress and fillRect take the luma plane as
         * mImageByteLength / 1.5 bytes.
         */
        public int mImageByteLength;
        public boolean mImageAlignLeft;

        private int mOrientation;
        private int mDirection;
        private int mPreviewWidth;
        private int mPreviewHeight;
        /**
         * mPictureSweepLength and mBreadth give the length and thickness of the strip that
         * compress encodes.
         */
        private int mPictureSweepLength;
        private int mBreadth;

        /**
         * Only the outer class creates these, with a native array of the given byte size.
         */
        private YuvOutData(final int size) {
            mBuffer = NativeByteArray.newInstance(size);
        }

        /**
         * Must run before compress, since the dimensions, crop size and byte length all come from
         * these values; previewSize must not be null.
         */
        public void setPictureAttributes(final int orientation,
                                        final int direction,
                                        final int pictureSize,
                                        final int pictureSweepLength,
                                        final int breadth,
                                        final Camera.Size previewSize,
                                        final boolean imageAlignLeft) {
            mOrientation = orientation;
            mDirection = direction;
            mPreviewWidth = previewSize.width;
            mPreviewHeight = previewSize.height;
            mPictureSweepLength = pictureSweepLength;
            mBreadth = breadth;
            mImageByteLength = roundBufferSizeToImageSize(pictureSize);
            mImageAlignLeft = imageAlignLeft;
        }

        /**
         * Clears the lowest bit, so 1001 becomes 1000, keeping the length even.
         */
        private int roundBufferSizeToImageSize(final int size) {
            return size & ~0x01;
        }

        // Orientation 1 is portrait; directions 2 and 3 are the top/bottom sweeps.
        private OrientationDirection getPictureOrientationDirection() {
            if (mOrientation == 1) {
                return (mDirection == 2 || mDirection == 3) ?
                            OrientationDirection.POTRAIT_TOP_BOTTOM_SWEEP :
                            OrientationDirection.POTRAIT_LEFT_RIGHT_SWEEP;
            } else {
                return (mDirection == 2 || mDirection == 3) ?
                            OrientationDirection.LANDSCAPE_TOP_BOTTOM_SWEEP :
                            OrientationDirection.LANDSCAPE_LEFT_RIGHT_SWEEP;
            }
        }

        /**
         * compress and fillBuffer treat POTRAIT_TOP_BOTTOM_SWEEP with LANDSCAPE_LEFT_RIGHT_SWEEP
         * as one case and the other two values as the second.
         */
        private static enum OrientationDirection {
            POTRAIT_TOP_BOTTOM_SWEEP,
            POTRAIT_LEFT_RIGHT_SWEEP,
            LANDSCAPE_TOP_BOTTOM_SWEEP,
            LANDSCAPE_LEFT_RIGHT_SWEEP
        }
        /**
         * Returns false when no work array is available, and otherwise returns the result of
         * compressToJpeg. The native buffer itself is never modified, because centring and padding
         * happen in the work array copy.
         */
        public boolean compress(final int quality, final ByteArrayOutputStream stream) {
            System.gc();
            // Stitched area, rounded inward to even coordinates.
            final Rect region = new Rect(
                    mYuvData.area.left + mYuvData.area.left % 2,
                    mYuvData.area.top + mYuvData.area.top % 2,
                    mYuvData.area.right - mYuvData.area.right % 2,
                    mYuvData.area.bottom - mYuvData.area.bottom % 2);
            // Becomes the crop rectangle passed to compressToJpeg.
            final Rect areaToBeCoppied = new Rect();
            final Rect imageRect = new Rect();

            // The shared WorkArea array is held from here until the unlock in the finally block. A
            // null means nothing is encoded and nothing is unlocked.
            final byte[] bufferForCompress = WorkArea.getInstance().lock(mImageByteLength);
            if (bufferForCompress == null) {
                return false;
            }
            // The copy holds mImageByteLength bytes, which may be less than the native buffer's
            // full length.
            mBuffer.readFrom(bufferForCompress, mImageByteLength);

            int width;
            int height;
            final OrientationDirection orientationDirection = getPictureOrientationDirection();
            // Derives the image shape from the byte count at 1.5 bytes per pixel. For example,
            // 2,304,000 bytes with a preview height of 480 give a width of 2,304,000 / 1.5 / 480 =
            // 3200 and a height of 480.
            switch (orientationDirection) {
                case POTRAIT_TOP_BOTTOM_SWEEP:
                case LANDSCAPE_LEFT_RIGHT_SWEEP:
                    width = (int) (mImageByteLength / 1.5F / mPreviewHeight);
                    height = mPreviewHeight;
                    break;
                default:
                    width = mPreviewWidth;
                    height = (int) (mImageByteLength / 1.5F / mPreviewWidth);
                    break;
            }

            imageRect.set(0, 0, width, height);

            // Centring has to come first: fillBuffer pads around the rectangle returned here, not
            // around the original region.
            final Rect stitchedRect = movePictureAreaToCenter(
                    bufferForCompress, imageRect, region, width);
            fillBuffer(bufferForCompress, imageRect, stitchedRect, width);

            // The first case takes a vertical strip mBreadth wide, centred on the moved area's
            // centre column and running from row 0 to mPictureSweepLength. The default case takes
            // a horizontal strip of the same thickness and length. An odd mBreadth loses one
            // pixel, so 1081 gives 2 × 540 = 1080.
            switch (orientationDirection) {
                case POTRAIT_LEFT_RIGHT_SWEEP:
                case LANDSCAPE_TOP_BOTTOM_SWEEP:
                    areaToBeCoppied.set(
                            stitchedRect.centerX() - mBreadth / 2,
                            0,
                            stitchedRect.centerX() + mBreadth / 2,
                            mPictureSweepLength);
                    break;
                default:
                    areaToBeCoppied.set(
                            0,
                            stitchedRect.centerY() - mBreadth / 2,
                            mPictureSweepLength,
                            stitchedRect.centerY() + mBreadth / 2);
                    break;
            }
            // Wraps the work array directly, with no strides, so the NV21 layout is assumed to be
            // tightly packed at the computed width.
            final YuvImage yuvImageForJpeg =
                    new YuvImage(bufferForCompress, ImageFormat.NV21, width, height, null);

            // Puts the strip's left edge at the stitched left edge and treats the old right value
            // as the distance from there. In the default case the width therefore stays
            // mPictureSweepLength. createOutBuffers always passes false for this flag.
            if (mImageAlignLeft) {
                areaToBeCoppied.set(stitchedRect.left,
                        areaToBeCoppied.top,
                        stitchedRect.left + areaToBeCoppied.right,
                        areaToBeCoppied.bottom);
            }

            // The work array is unlocked even when encoding throws.
            try {
                return yuvImageForJpeg.compressToJpeg(areaToBeCoppied, quality, stream);
            } finally {
                WorkArea.getInstance().unlock();
            }
        }

        /**
         * Chooses the gray layout with the same case split that movePictureAreaToCenter uses for
         * vertical centring.
         */
        private void fillBuffer(final byte[] buffer, final Rect imageRect, final Rect stitchedRect,
                final int width) {
            final OrientationDirection orientationDirection = getPictureOrientationDirection();

            switch (orientationDirection) {
                case POTRAIT_TOP_BOTTOM_SWEEP:
                case LANDSCAPE_LEFT_RIGHT_SWEEP:
                    fillGrayColorForLandscapePicture(buffer, imageRect, stitchedRect, width);
                    break;
                default:
                    fillGrayColorForPortraitPicture(buffer, imageRect, stitchedRect, width);
                    break;
            }
        }

        /**
         * Moves the stitched pixels in place to the image centre along one axis and returns the
         * new bounds. POTRAIT_LEFT_RIGHT_SWEEP and LANDSCAPE_TOP_BOTTOM_SWEEP shift along x, and
         * the other two values shift along y. Only one of the two distances can be non-zero, so
         * exactly one copy loop runs, or none when the area is already centred.
         */
        private Rect movePictureAreaToCenter(final byte[] buffer, final Rect imageRect,
                final Rect stitchedRect, final int width) {
            final OrientationDirection orientationDirection = getPictureOrientationDirection();

            int mostRight = 0;
            int mostLeft = 0;
            int mostTop = 0;
            int mostBottom = 0;
            int distanceToMove = 0; // +: right ; -: left
            int distanceToMoveVertical = 0; // +: down; -: up
            Rect toBeMovedRect = null;

            switch (orientationDirection) {
                case POTRAIT_LEFT_RIGHT_SWEEP:
                case LANDSCAPE_TOP_BOTTOM_SWEEP:
                    // New edges are centred and forced even, the right one rounded down and the
                    // left one rounded up. With an image 640 wide and a stitched span of 100 to
                    // 400, mostRight is 470 and mostLeft is 170, so the move is +70.
                    mostRight = (imageRect.right + stitchedRect.width()) / 2;
                    mostRight -= mostRight % 2;
                    mostLeft = (imageRect.right - stitchedRect.width()) / 2;
                    mostLeft += mostLeft % 2;
                    distanceToMove = mostLeft - stitchedRect.left;
                    toBeMovedRect = new Rect(mostLeft, stitchedRect.top, mostRight,
                            stitchedRect.bottom);
                    break;
                default:
                    // Same centring along y. The region's top is already even and mostTop is made
                    // even, so the shift is even and luma row pairs stay matched to their chroma
                    // rows.
                    mostBottom = (imageRect.bottom + stitchedRect.height()) / 2;
                    mostBottom -= mostBottom % 2;
                    mostTop = (imageRect.bottom - stitchedRect.height()) / 2;
                    mostTop += mostTop % 2;
                    distanceToMoveVertical = mostTop - stitchedRect.top;
                    toBeMovedRect = new Rect(stitchedRect.left, mostTop, stitchedRect.right,
                            mostBottom);
                    break;
            }

            // Moving down walks rows from the bottom up, so rows that overlap are read before they
            // are overwritten.
            if (distanceToMoveVertical > 0) {
                for (int h = mostBottom - 1; h >= mostTop; --h) {
                    // Image plane
                    for (int w = toBeMovedRect.left; w < toBeMovedRect.right; ++w) {
                        buffer[h * width + w] = buffer[(h - distanceToMoveVertical) * width + w];
                        // Chroma rows start at row imageRect.bottom (the image height) and cover
                        // two luma rows each, so each one is copied only on even luma rows.
                        if (h % 2 == 0) {
                            buffer[(imageRect.bottom + h / 2) * width + w] =
                                    buffer[(imageRect.bottom + (h - distanceToMoveVertical) / 2)
                                            * width + w];
                        }
                    }
                }
            } else if (distanceToMoveVertical < 0) {
                // Moving up walks rows from the top down for the same overlap reason.
                for (int h = mostTop; h < mostBottom; ++h) {
                    for (int w = toBeMovedRect.left; w < toBeMovedRect.right; ++w) {
                        buffer[h * width + w] = buffer[(h - distanceToMoveVertical) * width + w];
                        if (h % 2 == 0) {
                            buffer[(imageRect.bottom + h / 2) * width + w] =
                                    buffer[(imageRect.bottom + (h - distanceToMoveVertical) / 2)
                                            * width + w];
                        }
                    }
                }
            } else if (distanceToMove > 0) {
                // Moving right walks columns from right to left. The shift is even, so interleaved
                // V/U byte pairs in the chroma row stay aligned.
                for (int h = toBeMovedRect.top; h < toBeMovedRect.bottom; ++h) {
                    // Image plane
                    for (int w = mostRight - 1; w >= mostLeft; --w) {
                        buffer[h * width + w] = buffer[h * width + w - distanceToMove];
                        if (h % 2 == 0) {
                            buffer[(imageRect.bottom + h / 2) * width + w] =
                                    buffer[(imageRect.bottom + h / 2) * width + w - distanceToMove];
                        }
                    }
                }
            } else if (distanceToMove < 0) {
                // Moving left walks columns from left to right.
                for (int h = toBeMovedRect.top; h < toBeMovedRect.bottom; ++h) {
                    for (int w = mostLeft; w < mostRight; ++w) {
                        buffer[h * width + w] = buffer[h * width + w - distanceToMove];
                        if (h % 2 == 0) {
                            buffer[(imageRect.bottom + h / 2) * width + w] =
                                buffer[(imageRect.bottom + h / 2) * width + w - distanceToMove];
                        }
                    }
                }
            }
            // Gives the moved bounds, which compress uses for padding and as the centre of the
            // crop.
            return toBeMovedRect;
        }

        /**
         * Fills the four sides and four corners outside stitchedRect. Left and right get GRAY, and
         * top, bottom and corners get DARK_GRAY.
         */
        private void fillGrayColorForLandscapePicture(final byte[] buffer, final Rect imageRect,
                final Rect stitchedRect, final int width) {
            Rect grayRect;

            // left rect
            grayRect = new Rect(imageRect.left, stitchedRect.top,
                    stitchedRect.left, stitchedRect.bottom);
            fillGrayRect(buffer, grayRect, width, FillingColor.GRAY);

            // top rect
            grayRect = new Rect(stitchedRect.left, imageRect.top,
                    stitchedRect.right, stitchedRect.top);
            fillGrayRect(buffer, grayRect, width, FillingColor.DARK_GRAY);

            // bottom rect
            grayRect = new Rect(stitchedRect.left, stitchedRect.bottom,
                    stitchedRect.right, imageRect.bottom);
            fillGrayRect(buffer, grayRect, width, FillingColor.DARK_GRAY);

            // right rect
            grayRect = new Rect(stitchedRect.right, stitchedRect.top,
                    imageRect.right, stitchedRect.bottom);
            fillGrayRect(buffer, grayRect, width, FillingColor.GRAY);

            // the rest of rects
            fillGrayColorForCornerRects(buffer, imageRect, stitchedRect, width);
        }

        /**
         * Same tiling as the landscape variant with the side colours swapped: left and right get
         * DARK_GRAY, and top and bottom get GRAY.
         */
        private void fillGrayColorForPortraitPicture(final byte[] buffer, final Rect imageRect,
                final Rect stitchedRect, final int width) {
            Rect grayRect;

            // left rect
            grayRect = new Rect(imageRect.left, stitchedRect.top,
                    stitchedRect.left, stitchedRect.bottom);
            fillGrayRect(buffer, grayRect, width, FillingColor.DARK_GRAY);

            // top rect
            grayRect = new Rect(stitchedRect.left, imageRect.top,
                    stitchedRect.right, stitchedRect.top);
            fillGrayRect(buffer, grayRect, width, FillingColor.GRAY);

            // bottom rect
            grayRect = new Rect(stitchedRect.left, stitchedRect.bottom,
                    stitchedRect.right, imageRect.bottom);
            fillGrayRect(buffer, grayRect, width, FillingColor.GRAY);

            // right rect
            grayRect = new Rect(stitchedRect.right, stitchedRect.top,
                    imageRect.right, stitchedRect.bottom);
            fillGrayRect(buffer, grayRect, width, FillingColor.DARK_GRAY);

            // the rest of rects
            fillGrayColorForCornerRects(buffer, imageRect, stitchedRect, width);
        }

        /**
         * The four rectangles diagonal to stitchedRect, each DARK_GRAY. A stitched area touching
         * an image edge makes some of them empty, and fillRect skips empty ones.
         */
        private void fillGrayColorForCornerRects(final byte[] buffer, final Rect imageRect,
                final Rect stitchedRect, final int width) {
            Rect grayRect;

            grayRect = new Rect(imageRect.left, imageRect.top,
                    stitchedRect.left, stitchedRect.top);
            fillGrayRect(buffer, grayRect, width, FillingColor.DARK_GRAY);

            grayRect = new Rect(imageRect.left, stitchedRect.bottom,
                    stitchedRect.left, imageRect.bottom);
            fillGrayRect(buffer, grayRect, width, FillingColor.DARK_GRAY);

            grayRect = new Rect(stitchedRect.right, imageRect.top,
                    imageRect.right, stitchedRect.top);
            fillGrayRect(buffer, grayRect, width, FillingColor.DARK_GRAY);

            grayRect = new Rect(stitchedRect.right, stitchedRect.bottom,
                    imageRect.right, imageRect.bottom);
            fillGrayRect(buffer, grayRect, width, FillingColor.DARK_GRAY);
        }

        private enum FillingColor {
            GRAY, DARK_GRAY
        }

        /**
         * Maps the colour to the CameraConfig fill patterns for luma and chroma. The chroma
         * pattern is the same for both colours.
         */
        private void fillGrayRect(final byte[] buffer, final Rect rect, final int lineWidth,
                final FillingColor color) {
            switch (color) {
                case DARK_GRAY:
                    fillRect(buffer, rect, lineWidth, CameraConfig.IMAGE_FILLER_Y_DARK,
                            CameraConfig.IMAGE_FILLER_UV);
                    break;
                case GRAY:
                default:
                    fillRect(buffer, rect, lineWidth, CameraConfig.IMAGE_FILLER_Y,
                            CameraConfig.IMAGE_FILLER_UV);
                    break;
            }
        }

        /**
         * Works in 2×2 blocks so that luma and chroma stay consistent. Every edge is rounded down
         * to even, and an empty rect returns at once.
         */
        private void fillRect(final byte[] buffer, final Rect rect, final int lineWidth,
                final byte[] YPixels, final byte[] UPixels) {
            if (rect.width() == 0 || rect.height() == 0) {
                return;
            }
            // Y
            int topPosition = rect.top;
            if (topPosition % 2 != 0) {
                topPosition -= 1;
            }
            int bottomPosition = rect.bottom;
            if (bottomPosition % 2 != 0) {
                bottomPosition -= 1;
            }
            // Counts row pairs. For example, top 3 and bottom 10 become 2 and 10, giving four
            // pairs that cover rows 2 to 9.
            int rectHeight = (bottomPosition - topPosition) / 2;

            int leftPosition = rect.left;
            if (leftPosition % 2 != 0) {
                leftPosition -= 1;
            }
            int rightPosition = rect.right;
            if (rightPosition % 2 != 0) {
                rightPosition -= 1;
            }
            int rectWidth = rightPosition - leftPosition;

            // U, V
            int uvOffset = (int) (mImageByteLength / 1.5F);
            // An NV21 chroma row has as many bytes as a luma row, so the same byte width covers
            // the same columns.
            int uvWidth = rectWidth;

            // Each iteration fills two luma rows and the one chroma row they share.
            for (int i = 0; i < rectHeight; ++i) {
                fillLine(buffer, topPosition, lineWidth, leftPosition, rightPosition, uvOffset,
                        uvWidth, YPixels, UPixels);
                topPosition += 2;
            }
        }

        /**
         * top must be even. Fills luma rows top and top + 1, then chroma row top / 2 over the same
         * columns.
         */
        private void fillLine(final byte[] buffer, final int top, final int width,
                final int leftY, final int rightY, final int uvOffset, final int uvWidth,
                final byte[] fillPixelsY, final byte[] fillPixelsUV) {
            // Y
            int startIndex = width * top + leftY;
            int endIndex = width * top + rightY;
            fillLineBlock(buffer, startIndex, endIndex, fillPixelsY);

            startIndex += width;
            endIndex += width;
            fillLineBlock(buffer, startIndex, endIndex, fillPixelsY);

            // U,V
            startIndex = uvOffset + width * top / 2 + leftY;
            endIndex = startIndex + uvWidth;
            fillLineBlock(buffer, startIndex, endIndex, fillPixelsUV);
        }

        /**
         * Tiles the pattern over [start, end) and writes nothing when end ≤ start. An empty
         * pattern makes the division throw ArithmeticException.
         */
        private void fillLineBlock(final byte[] buffer, final int start, final int end,
                final byte[] blockPixels) {
            int blockLength = end - start;
            if (blockLength <= 0) {
                return;
            }
            // Whole copies, then a partial copy. For example, 10 bytes with a 4-byte pattern give
            // two copies followed by 2 bytes.
            int count = blockLength / blockPixels.length;
            int remain = blockLength % blockPixels.length;
            int i = 0;
            for (i = 0; i < count; ++i) {
                System.arraycopy(blockPixels, 0, buffer, start + i * blockPixels.length,
                        blockPixels.length);
            }
            if (remain > 0) {
                System.arraycopy(blockPixels, 0, buffer, start + i * blockPixels.length, remain);
            }
        }
    }

    public static YuvOutBuffer getInstance() {
        return sInstance;
    }

    private YuvOutBuffer() {
    }

    /**
     * Selects which buffers the getters return: 2D uses the left buffer, 3D uses left and right,
     * and multi-angle uses all of them.
     */
    public static enum OutBufferType {
        SWEEP_PANORAMA_3D,
        SWEEP_PANORAMA_2D,
        SWEEP_MULTIANGLE
    }

    /**
     * Creates the out buffers if they do not exist yet, and sets their picture attributes.
     *
     * @param pictureSubSampledLength image size of the panorama buffers.
     * @param ratio buffer ratio
     * @param breadth Size of the smallest side in output image.
     * @param previewSize preview size
     * @param type Out Buffer Type
     * @see OutBufferType
     */
    public void createOutBuffers(final int pictureSubSampledLength,
                                 final float ratio,
                                 final int pictureSweepLength,
                                 final int breadth,
                                 final int orientation,
                                 final int direction,
                                 final Camera.Size previewSize,
                                 final OutBufferType type) {
        // Setting the type and creating the buffers happen in separate locked blocks, so another
        // thread can see the new type before the buffers exist.
        synchronized (this) {
            mType = type;
        }
        synchronized (this) {
            // Each group is allocated only while it is null. A later call with a different ratio
            // keeps the old sizes until releaseOutBuffers clears the references. For example, a
            // ratio of 0.5 gives 1,152,000 bytes for each multi-angle buffer.
            if (mOutImageBuffersMA == null) {
                int bufferSize = (int) (2.304E06F * ratio);
                mOutImageBuffersMA = new YuvOutData[OUTBUFFER_NUM_MULTIANGLE];
                for (int i = 0; i < OUTBUFFER_NUM_MULTIANGLE; ++i) {
                    mOutImageBuffersMA[i] = new YuvOutData(bufferSize);
                }
            }

            if (mOutImageBufferRight == null) {
                int bufferSize = (int) (6.28736E06F * ratio);
                mOutImageBufferRight = new YuvOutData(bufferSize);
            }

            if (mOutImageBufferLeft == null) {
                int bufferSize = (int) (6.28736E06F * ratio);
                mOutImageBufferLeft = new YuvOutData(bufferSize);
            }

            // Multi-angle buffers take their own native length as the picture size, rounded to
            // even, with a fixed sweep length of 1920. They ignore pictureSweepLength and
            // pictureSubSampledLength.
            for (int i = 0; i < OUTBUFFER_NUM_MULTIANGLE; ++i) {
                mOutImageBuffersMA[i].setPictureAttributes(
                        orientation, direction, mOutImageBuffersMA[i].mBuffer.getLength(),
                        1920, breadth,
                        previewSize, false);
            }
            // Both panorama buffers get identical attributes, including pictureSubSampledLength as
            // their byte length.
            mOutImageBufferRight.setPictureAttributes(
                    orientation, direction, pictureSubSampledLength, pictureSweepLength, breadth,
                    previewSize, false);
            mOutImageBufferLeft.setPictureAttributes(
                    orientation, direction, pictureSubSampledLength, pictureSweepLength, breadth,
                    previewSize, false);
        }
    }

    /**
     * Frees native memory and clears the references so the next createOutBuffers allocates again.
     * mType is left unchanged.
     */
    public void releaseOutBuffers() {
        synchronized (this) {
            if (mOutImageBufferLeft != null) {
                mOutImageBufferLeft.mBuffer.release();
                mOutImageBufferLeft = null;
            }

            if (mOutImageBufferRight != null) {
                mOutImageBufferRight.mBuffer.release();
                mOutImageBufferRight = null;
            }

            if (mOutImageBuffersMA != null) {
                for (int i = OUTBUFFER_NUM_MULTIANGLE - 1; i >= 0; i--) {
                    mOutImageBuffersMA[i].mBuffer.release();
                }
                mOutImageBuffersMA = null;
            }
        }
    }

    /**
     * Returns a new array that holds the shared YuvOutData objects, not copies of them. Before the
     * first createOutBuffers call, mType is null and the switch throws NullPointerException. After
     * a release, the entries are null, and SWEEP_MULTIANGLE throws at the arraycopy.
     */
    public YuvOutData[] getAllOutBuffers() {
        YuvOutData[] buffers = null;

        synchronized (this) {
            switch (mType) {
                case SWEEP_MULTIANGLE:
                    buffers = new YuvOutData[OUTBUFFER_NUM_MULTIANGLE + 2];
                    buffers[INDEX_PANORAMA_LEFT] = mOutImageBufferLeft;
                    buffers[INDEX_PANORAMA_RIGHT] = mOutImageBufferRight;
                    System.arraycopy(
                            mOutImageBuffersMA, 0, buffers, INDEX_MULTIANGLE_START,
                            mOutImageBuffersMA.length);
                    break;
                case SWEEP_PANORAMA_3D:
                    buffers = new YuvOutData[] {
                        mOutImageBufferLeft, mOutImageBufferRight
                    };
                    break;
                case SWEEP_PANORAMA_2D:
                    buffers = new YuvOutData[] {
                        mOutImageBufferLeft
                    };
                    break;
                default:
                    break;
            }
        }

        return buffers;
    }

    /**
     * Like getAllOutBuffers, but the caller chooses the type, and SWEEP_MULTIANGLE returns only
     * the fifteen multi-angle buffers without the panorama pair.
     */
    public YuvOutData[] getOutBuffer(final OutBufferType type) {
        YuvOutData[] buffers = null;

        synchronized (this) {
            switch (type) {
                case SWEEP_MULTIANGLE:
                    buffers = new YuvOutData[OUTBUFFER_NUM_MULTIANGLE];
                    for (int i = 0; i < OUTBUFFER_NUM_MULTIANGLE; ++i) {
                        buffers[i] = mOutImageBuffersMA[i];
                    }
                    break;

                case SWEEP_PANORAMA_3D:
                    buffers = new YuvOutData[] {
                        mOutImageBufferLeft, mOutImageBufferRight
                    };
                    break;

                case SWEEP_PANORAMA_2D:
                    buffers = new YuvOutData[] {
                        mOutImageBufferLeft
                    };
                    break;

                default:
                    break;
            }
        }

        return buffers;
    }

    /**
     * Fills dst from src for the source's full length and returns the same dst, so dst needs room
     * for src.getLength() bytes.
     */
    public static byte[] convertNativeByteArrayToByteArray(final NativeByteArray src,
            final byte[] dst) {
        src.readFrom(dst, src.getLength());
        return dst;
    }
}
