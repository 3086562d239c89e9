/*
 * Drives a native sweep-panorama engine in either a 3D mode, which fills a left and right output
 * image pair, or a 2D mode, which fills one image, on top of StitchCommon. `start` settles
 * orientation, sweep direction and resolution, then hands the engine buffers taken from the
 * YuvOutBuffer singleton. `putImageYUV` then feeds preview frames to the engine. `stop` ends the
 * engine and crops each stitched rectangle to `mMaxOutBreadth`. `initialize` creates those output
 * buffers, sized from the preview size and the current orientation, direction and output length,
 * so all steps share that state.
 */
package com.sonyericsson.android.camera3d;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;

import com.sonyericsson.android.camera3d.engine.common.StitchException;
import com.sonyericsson.android.camera3d.engine.panorama.NativeStitchedYuvImage;
import com.sonyericsson.android.camera3d.engine.panorama.PanoramaEngine;
import com.sonyericsson.android.camera3d.nativememory.NativeByteArray;
import com.sonyericsson.android.camera3d.util.CameraLogger;

public class StitchPanorama extends StitchCommon {

    private static final String TAG = "StitchPanorama"; //$NON-NLS-1$
    private static final String INF_BUFFER_FULL = "INF_BUFFER_FULL"; //$NON-NLS-1$
    private static final String ERR_TIMEOUT = "ERR_TIMEOUT"; //$NON-NLS-1$
    private static final String ERR_COUNTER_MOVING = "ERR_COUNTER_MOVING"; //$NON-NLS-1$
    private static final String ERR_TOO_NARROW = "ERR_TOO_NARROW"; //$NON-NLS-1$
    private static final String ERR_TOO_SHORT = "ERR_TOO_SHORT"; //$NON-NLS-1$
    private static final String ERR_ILLEGAL_GMV = "ERR_ILLEGAL_GMV"; //$NON-NLS-1$

    /**
     * Both offsets are passed only to `startPanorama3d`; the 2D start call does not receive them.
     */
    private static final int mTrimmingOffset = 160;
    private static final int mClippingOffset = 160;

    /**
     * Panorama engine type
     * by PanoramaEngine.
     */
    public enum PanoramaEngineType {
        /** Sweep Panorama 3D */
        SWEEP_PANORAMA_3D,
        /** Sweep Panorama 2D */
        SWEEP_PANORAMA_2D
    }

    /**
     * These are defaults. `setResolution` overwrites `mOutLength` and `mMaxOutBreadth`, while
     * `mMinOutBreadth` is never reassigned here and is sent to the engine as its minimum breadth.
     */
    private int mOutLength = 4912;
    private int mMinOutBreadth = 724;
    private int mMaxOutBreadth = 1080;
    private PanoramaEngineType mMode = PanoramaEngineType.SWEEP_PANORAMA_3D;

    /**
     * Creates a instance of StitchPanorama.
     *
     * @param context a context of activity.
     * @param type a type of panorama engine.
     */
    public StitchPanorama(Context context, PanoramaEngineType type) {
        super(context);
        mMode = type;
    }

    @Override
    public YuvOutBuffer.YuvOutData[] popResultBuffers() {
        return YuvOutBuffer.getInstance().getAllOutBuffers();
    }

    @Override
    public float getStitchedPercentage() {
        double ret = PanoramaEngine.getStitchedPercentage();
        return (float)ret;
    }

    @Override
    public boolean initialize(int breadth, int dummy) {
        // Output buffers are created only when the camera reports a preview size; otherwise none
        // are created, and the result of `super.initialize` is still returned unchanged.
        boolean ret = super.initialize(breadth, dummy);

        Camera.Size previewSize = ((CameraActivity) mContext).getCameraDevice().getPreviewSize();

        if (previewSize != null) {
            int dataSize = computeImageDataSize(previewSize.width, previewSize.height);
            if (mMode == PanoramaEngineType.SWEEP_PANORAMA_3D) {
                YuvOutBuffer.getInstance().createOutBuffers(dataSize, mPixelDepth, breadth,
                        mMaxOutBreadth, mOrientation, mDirection, previewSize,
                        YuvOutBuffer.OutBufferType.SWEEP_PANORAMA_3D);
            } else {
                YuvOutBuffer.getInstance().createOutBuffers(dataSize, mPixelDepth, breadth,
                        mMaxOutBreadth, mOrientation, mDirection, previewSize,
                        YuvOutBuffer.OutBufferType.SWEEP_PANORAMA_2D);
            }
        }
        return ret;
    }

    @Override
    public boolean stop() {
        boolean ret = false;
        // Returns true only when `super.stop` succeeds and the needed output buffers exist. Engine
        // exceptions are swallowed, so cropping still runs on whatever area the image holds.
        if (super.stop()) {
            if (mMode == PanoramaEngineType.SWEEP_PANORAMA_3D) {
                YuvOutBuffer.YuvOutData[] outData = YuvOutBuffer.getInstance()
                        .getOutBuffer(YuvOutBuffer.OutBufferType.SWEEP_PANORAMA_3D);
                // The 3D mode needs both the left and right buffers; if either is missing, nothing
                // is stopped or cropped.
                if (outData[0] == null || outData[1] == null) {
                    return ret;
                }
                NativeStitchedYuvImage outImageL = outData[0].mYuvData;
                NativeStitchedYuvImage outImageR = outData[1].mYuvData;
                try {
                    PanoramaEngine.stopPanorama3d(outImageL, outImageR);
                } catch (StitchException e) {
                } catch (IllegalStateException e) {
                }

                // crop stitched area
                cropStitchedImage(outImageL.area);
                cropStitchedImage(outImageR.area);
            } else {
                YuvOutBuffer.YuvOutData[] outData = YuvOutBuffer.getInstance()
                        .getOutBuffer(YuvOutBuffer.OutBufferType.SWEEP_PANORAMA_2D);
                if (outData[0] == null) {
                    return ret;
                }
                NativeStitchedYuvImage outImage = outData[0].mYuvData;
                try {
                    PanoramaEngine.stopPanorama2d(outImage);
                } catch (StitchException e) {
                } catch (IllegalStateException e) {
                }
                cropStitchedImage(outImage.area);
            }
            ret = true;
        }
        return ret;
    }

    private void cropStitchedImage(final Rect area) {
        Camera.Size previewSize = ((CameraActivity) mContext).getCameraDevice().getPreviewSize();
        if (previewSize == null) {
            // something wrong
            CameraLogger.e(TAG, "preview size == null"); //$NON-NLS-1$
            return;
        }
        // Picks the axis to trim from orientation and direction. In portrait (1), directions 0/1
        // trim width and 2/3 trim height; otherwise the choice is reversed. For example,
        // orientation 0 with direction 0 trims height through `cropShortSide`.
        if (mOrientation == 1) {
            if (mDirection != 2 && mDirection != 3) {
                cropLongSide(area, previewSize);
            } else {
                cropShortSide(area, previewSize);
            }
        } else if (mDirection != 2 && mDirection != 3) {
            cropShortSide(area, previewSize);
        } else {
            cropLongSide(area, previewSize);
        }

    }

    private void cropShortSide(final Rect area, final Camera.Size size) {
        // Centres a window of `mMaxOutBreadth` rows on the preview, then slides it inside `area`.
        // With preview height 1200, breadth 1080 and area 100..1190: top=60 and bottom=1140, so
        // top moves to 100 and bottom becomes 1180. Because the area is at least as tall as the
        // window, one shift is enough. A shorter area is left untouched and marked as containing
        // gray.
        if (area.height() >= mMaxOutBreadth) {
            int top = (size.height - mMaxOutBreadth) / 2;
            int bottom = top + mMaxOutBreadth;
            if (top < area.top) {
                top = area.top;
            } else if (bottom > area.bottom) {
                top = area.bottom - mMaxOutBreadth;
            }
            area.top = top;
            area.bottom = area.top + mMaxOutBreadth;
        } else {
            mContainsGrayArea = true;
        }
    }

    private void cropLongSide(final Rect area, final Camera.Size size) {
        // The same windowing as `cropShortSide`, applied to columns and the preview width instead
        // of rows and height.
        if (area.width() >= mMaxOutBreadth) {
            int left = (size.width - mMaxOutBreadth) / 2;
            int right = left + mMaxOutBreadth;
            if (left < area.left) {
                left = area.left;
            } else if (right > area.right) {
                left = area.right - mMaxOutBreadth;
            }
            area.left = left;
            area.right = area.left + mMaxOutBreadth;
        } else {
            mContainsGrayArea = true;
        }
    }

    @Override
    protected void putImageYUV(NativeByteArray data) throws Exception {
        // The callback runs only after the engine call returns; if `putImageYuv420Sp` throws, the
        // frame handle is never reported.
        PanoramaEngine.putImageYuv420Sp(data);
        mPutImageCallback.onProcessFinished(data.getMemoryHandle());
    }

    @Override
    public void setupStitchingEngine() {
        // Passes the current output length as the breadth argument and `mMinOutBreadth` as the
        // second argument.
        initialize(mOutLength, mMinOutBreadth);
    }

    @Override
    public void finalizeStitchingEngine() {
        super.finalizeStitchingEngine();
    }

    @Override
    protected void setResolution(int outerLength, int outerBreadth) {
        // `mMaxOutBreadth` takes the outer breadth, which later sets the crop window width in
        // `cropShortSide`/`cropLongSide`.
        super.setResolution(outerLength, outerBreadth);
        mOutLength = outerLength;
        mMaxOutBreadth = outerBreadth;
    }

    @Override
    protected void setOrientation(int orientation) {
        // Only value 1 in 2D mode yields portrait; every other input, and every input in 3D mode,
        // yields orientation 0.
        switch (orientation) {
            case 1:
                // only the 2D engine supports the portrait orientation
                if (mMode == PanoramaEngineType.SWEEP_PANORAMA_2D) {
                    mOrientation = 1;
                } else {
                    mOrientation = 0;
                }
                break;
            case 2:
                mOrientation = 0;
                break;
            default:
                mOrientation = 0;
                break;
        }
    }

    @Override
    protected void setSweepDirection(int direction) {
        // `mOrientation` must already be set, since the remapping depends on it. In 3D mode the
        // direction is forced to 0, whatever `super` stored.
        super.setSweepDirection(direction);

        if (mMode == PanoramaEngineType.SWEEP_PANORAMA_2D) {
            if (mOrientation == 1) {
                // rotate the sweep direction for the portrait orientation
                switch (direction) {
                    case 0:
                        mDirection = 2;
                        break;
                    case 1:
                        mDirection = 3;
                        break;
                    case 2:
                        mDirection = 1;
                        break;
                    case 3:
                        mDirection = 0;
                        break;
                    default:
                        break;
                }
            } else {
                mDirection = direction;
            }
        } else {
            mDirection = 0;
        }
    }

    private int computeImageDataSize(int previewLength, int previewBreadth) {
        // The image length defaults to the preview height. In 2D mode, landscape with direction
        // 2/3 or portrait with direction 0/1 uses the preview width instead. For example, with a
        // 1920x1080 preview in landscape direction 2, the length is 1920.
        int imageLength = previewBreadth;
        int imageBreadth = mOutLength;

        // 2d; the 3d engine always uses the preview height
        if (mMode == PanoramaEngineType.SWEEP_PANORAMA_2D) {
            if (mOrientation == 0) {
                if (mDirection == 2 || mDirection == 3) {
                    imageLength = previewLength;
                }
            } else if (mOrientation == 1) {
                if (mDirection == 0 || mDirection == 1) {
                    imageLength = previewLength;
                }
            }
        }
        return computeSize(imageLength, imageBreadth, mPixelDepth);
    }

    private int computeSize(int length, int breadth, float pixelDepth) {
        // The product is truncated to int before the extra byte is added. With length 1080,
        // breadth 4912 and a pixel depth of 1.5, this gives 7957440 + 1 = 7957441.
        return (int)(length * breadth * pixelDepth) + 1;
    }

    @Override
    public void start(int length, int breadth, int panoramaMode, final int sweepDirection) {
        // The setters run in this order because `setSweepDirection` reads the orientation chosen
        // by `setOrientation`. `setResolution` must also precede the engine start, which reads
        // `mOutLength`.
        super.start(length, breadth, panoramaMode, sweepDirection);
        setOrientation(panoramaMode);
        setSweepDirection(sweepDirection);
        setResolution(length, breadth);

        Camera.Size previewSize = ((CameraActivity) mContext).getCameraDevice().getPreviewSize();
        if (previewSize != null) {
            if (mMode == PanoramaEngineType.SWEEP_PANORAMA_3D) {
                YuvOutBuffer.YuvOutData[] outDatas = YuvOutBuffer.getInstance().getOutBuffer(
                        YuvOutBuffer.OutBufferType.SWEEP_PANORAMA_3D);
                YuvOutBuffer.YuvOutData outDataL = outDatas[0];
                YuvOutBuffer.YuvOutData outDataR = outDatas[1];
                // If `initialize` did not create the buffers, the engine is silently left
                // unstarted.
                if (outDataL != null && outDataR != null) {
                    PanoramaEngine.startPanorama3d(outDataL.mBuffer, outDataR.mBuffer,
                            previewSize.width, previewSize.height,
                            mOutLength, mMinOutBreadth, mOrientation, mDirection,
                            mClippingOffset, mTrimmingOffset);
                }
            } else {
                YuvOutBuffer.YuvOutData[] outDatas = YuvOutBuffer.getInstance().getOutBuffer(
                        YuvOutBuffer.OutBufferType.SWEEP_PANORAMA_2D);
                YuvOutBuffer.YuvOutData outData = outDatas[0];
                if (outData != null) {
                    PanoramaEngine.startPanorama2d(outData.mBuffer, previewSize.width,
                            previewSize.height, mOutLength, mMinOutBreadth,
                            mOrientation, mDirection);
                }
            }
        }
    }

    @Override
    protected int getCapturingStatus(String errorString) {
        // Maps engine messages to status codes. `ERR_TOO_NARROW` and `ERR_TOO_SHORT` share 3, and
        // any unrecognised string gives 5. A null `errorString` throws `NullPointerException`.
        int status;
        if (errorString.equals(INF_BUFFER_FULL)) {
            status = 0;
        } else if (errorString.equals(ERR_TIMEOUT)) {
            status = 1;
        } else if (errorString.equals(ERR_COUNTER_MOVING)) {
            status = 2;
        } else if (errorString.equals(ERR_TOO_NARROW)) {
            status = 3;
        } else if (errorString.equals(ERR_TOO_SHORT)) {
            status = 3;
        } else if (errorString.equals(ERR_ILLEGAL_GMV)) {
            status = 4;
        } else {
            status = 5;
        }
        return status;
    }
}
