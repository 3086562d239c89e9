/*
 * Connects the base frame pipeline to the static MultiAngleEngine. initialize configures the
 * engine and hands it output buffers: entries 0 and 1 as the left and right results, and entries 2
 * to 16 as fifteen more buffers. start begins the engine after the base threads are running. stop
 * reads the stitched rectangles into those buffers, clamps their heights, flags a gray area and
 * frees the engine. Engine errors arrive as exceptions whose messages map to status codes.
 * Orientation and sweep direction are fixed to landscape and left-to-right.
 */
package com.sonyericsson.android.camera3d;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;

import com.sonyericsson.android.camera3d.engine.common.StitchException;
import com.sonyericsson.android.camera3d.engine.multiangle.MultiAngleEngine;
import com.sonyericsson.android.camera3d.nativememory.NativeByteArray;

public class StitchMultiAngle extends StitchCommon {

    /**
     * setResolution overwrites mOutLength and mMaxOutBreadth; setupStitchingEngine uses
     * mMinOutBreadth as the picture height.
     */
    private int mOutLength = 1920;
    private int mMinOutBreadth = 724;
    private int mMaxOutBreadth = 1080;

    public StitchMultiAngle(Context context){
        super(context);
    }

    @Override
    public YuvOutBuffer.YuvOutData[] popResultBuffers() {
        return YuvOutBuffer.getInstance().getAllOutBuffers();
    }

    @Override
    public float getStitchedPercentage() {
        return (float)MultiAngleEngine.getStitchedPercentage();
    }

    @Override
    public boolean initialize(int pictureWidth, int pictureHeight) {
        super.initialize(pictureWidth, pictureHeight);
        MultiAngleEngine.setCallback(mPutImageCallback);
        YuvOutBuffer outBuffer = YuvOutBuffer.getInstance();
        Camera.Size previewSize = ((CameraActivity) mContext).getCameraDevice().getPreviewSize();
        // Engine parameters, the output buffers and init are set up only when a preview size is
        // known.
        if (previewSize != null){
            // For example, a preview height of 1080, mOutLength 1920 and depth 1.5 give 1080 ×
            // 1920 × 1.5 + 1 = 3,110,401 bytes.
            int length = computeImageDataBufferSize(previewSize.height);
            MultiAngleEngine.setDisparityOffset(80);
            MultiAngleEngine.setLimitGmvMoving(160, 144);
            MultiAngleEngine.setLimitNumDiscardFrames(100);
            MultiAngleEngine.setMinimumOutSize(pictureWidth, pictureHeight);
            MultiAngleEngine.setThresholdCounterMoving(150);
            MultiAngleEngine.setViewPointOffset(40);
            outBuffer.createOutBuffers(length, mPixelDepth, pictureWidth, mMaxOutBreadth,
                                            0, 0, previewSize, YuvOutBuffer.OutBufferType.SWEEP_MULTIANGLE);
        }
        YuvOutBuffer.YuvOutData[] outData = outBuffer.getAllOutBuffers();
        final YuvOutBuffer.YuvOutData resultDataLeft = outData[0];
        final YuvOutBuffer.YuvOutData resultDataRight = outData[1];
        final NativeByteArray[] lengthBuffers = new NativeByteArray[15];
        for (int i = 0; i < lengthBuffers.length; i++) {
            lengthBuffers[i] = outData[i + 2].mBuffer;
        }
        if (previewSize != null) {
            MultiAngleEngine.init(previewSize.width, previewSize.height, pictureWidth,
                            previewSize.height, lengthBuffers,
                            resultDataLeft.mBuffer, resultDataRight.mBuffer);
        }
        return true;
    }

    @Override
    public boolean stop() {
        // Tears down the engine only when the base stop actually ended a running capture.
        if (super.stop()) {
            Rect rect = new Rect();
            try {
                // A StitchException from the engine is ignored, so rectangle reading and free
                // still happen.
                MultiAngleEngine.stop();
            } catch (StitchException e) {
            }
            YuvOutBuffer.YuvOutData[] data = YuvOutBuffer.getInstance().getAllOutBuffers();
            // Strictly greater than the threshold here, while the base class uses at least, so at
            // exactly 50 the rectangles are not read.
            if (getProgress() > STORE_THRESHOLD) {
                // Rectangle 15 goes to data[0], 16 to data[1] and i-2 to data[i]. Each height is
                // clamped to mMaxOutBreadth: with top 100, bottom 1300 and a maximum of 1080,
                // bottom becomes 1180.
                MultiAngleEngine.getStitchedRect(15, rect);
                if ((rect.bottom - rect.top) > mMaxOutBreadth) {
                    rect.bottom = rect.top + mMaxOutBreadth;
                }
                data[0].mYuvData.set(rect.left, rect.top, rect.right, rect.bottom);

                MultiAngleEngine.getStitchedRect(16, rect);
                if ((rect.bottom - rect.top) > mMaxOutBreadth) {
                    rect.bottom = rect.top + mMaxOutBreadth;
                }
                data[1].mYuvData.set(rect.left, rect.top, rect.right, rect.bottom);

                for (int i = 2; i < 2 + 15; i++) {
                    MultiAngleEngine.getStitchedRect(i - 2, rect);
                    if ((rect.bottom - rect.top) > mMaxOutBreadth) {
                        rect.bottom = rect.top + mMaxOutBreadth;
                    }
                    data[i].mYuvData.set(rect.left, rect.top, rect.right, rect.bottom);
                }
                // updateNotificationResult reads this flag; it keeps its value otherwise and
                // initialize resets it.
                mContainsGrayArea = isContainsGrayArea(data);
            }
            // Freed whether or not the threshold was reached.
            MultiAngleEngine.free();
            return true;
        }
        return false;
    }

    /**
     * True as soon as any output buffer's area is shorter than mMaxOutBreadth.
     */
    private boolean isContainsGrayArea(YuvOutBuffer.YuvOutData[] buffers) {
        boolean ret = false;
        for (YuvOutBuffer.YuvOutData buf : buffers) {
            if (buf.mYuvData.area.height() < mMaxOutBreadth) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    @Override
    protected void putImageYUV(NativeByteArray buffer) throws Exception {
        // Passing mPutImageCallback makes onProcessFinished return the native buffer to the pool.
        MultiAngleEngine.putImageYuv420Sp(buffer, mPutImageCallback);
    }

    @Override
    public void setResolution(int length, int breadth) {
        super.setResolution(length, breadth);
        // These become the output length for buffer sizing and the clamp height used in stop.
        mOutLength = length;
        mMaxOutBreadth = breadth;
    }

    @Override
    public void start(int length, int breadth, int orientation, int direction) {
        // setResolution clears mIsInitialized; the engine starts only after the worker threads and
        // the preview callback are active.
        setOrientation(orientation);
        setSweepDirection(direction);
        setResolution(length, breadth);
        super.start(length, breadth, orientation, direction);
        MultiAngleEngine.start();
    }

    @Override
    protected void setOrientation(int orientation) {
        // Ignores the argument and always uses landscape.
        mOrientation = StitchEngineWrapper.CAPTURING_ORIENTATION_LANDSCAPE;
    }

    @Override
    protected void setSweepDirection(int direction) {
        super.setSweepDirection(direction);
        mDirection = StitchEngineWrapper.SWEEP_DIRECTION_LEFT_TO_RIGHT;
    }

    private int computeImageDataBufferSize(int previewHeight) {
        int ret = (int)((float)previewHeight * mOutLength * mPixelDepth) + 1;
        return ret;
    }

    /**
     * Exception messages are compared exactly against these strings.
     */
    private static final String ERR_TIMEOUT = "MA_Err_TimeOut";
    private static final String INF_BUFFER_FULL = "MA_Err_Buffer_Fill";
    private static final String ERR_COUNTER_MOVING = "MA_Err_Counter_Moving";
    private static final String ERR_TOO_NARROW = "MA_Err_Too_Narrow";
    private static final String ERR_TOO_SHORT = "MA_Err_Too_Short";
    private static final String ERR_GMV_BIG = "MA_Err_GMV_Big";

    @Override
    protected int getCapturingStatus(String message) {
        int ret;
        // A full buffer maps to normal capturing, so the loop keeps going; any unlisted message
        // maps to the generic error.
        if (message.equals(INF_BUFFER_FULL)) {
            ret = StitchEngineWrapper.CAPTURE_STATE_NORMAL_CAPTURING;
        } else if (message.equals(ERR_TIMEOUT)) {
            ret = StitchEngineWrapper.CAPTURE_STATE_ERR_TIMEOUT;
        } else if (message.equals(ERR_COUNTER_MOVING)) {
            ret = StitchEngineWrapper.CAPTURE_STATE_ERR_INVALID_DIRECTION;
        } else if (message.equals(ERR_TOO_NARROW)) {
            ret = StitchEngineWrapper.CAPTURE_STATE_ERR_INVALID_LENGTH;
        } else if (message.equals(ERR_TOO_SHORT)) {
            ret = StitchEngineWrapper.CAPTURE_STATE_ERR_INVALID_LENGTH;
        } else if (message.equals(ERR_GMV_BIG)) {
            ret = StitchEngineWrapper.CAPTURE_STATE_ERR_TOO_QUICK;
        } else {
            ret = StitchEngineWrapper.CAPTURE_STATE_ERR;
        }
        return ret;
    }

    @Override
    public void setupStitchingEngine() {
        // Uses the output length and minimum breadth as the picture size, 1920 × 724 by default.
        initialize(mOutLength, mMinOutBreadth);
    }

    @Override
    public void finalizeStitchingEngine() {
        // Also frees the native engine state as well as the base references.
        super.finalizeStitchingEngine();
        MultiAngleEngine.free();
    }
}
