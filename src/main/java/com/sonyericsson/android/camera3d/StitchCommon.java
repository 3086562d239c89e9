/*
 * Moves camera preview frames into a stitching engine that subclasses supply, and reports progress
 * to the main thread. Each preview frame goes into a one-slot queue. A copy thread moves it into a
 * pooled native buffer and gives the camera buffer back. A stitching thread pops filled native
 * buffers and feeds them to putImageYUV, and the engine's completion callback recycles each buffer
 * into the pool. After every frame, progress and stalled time decide whether capture ends, and
 * results are posted through CaptureCallback. Call setCamera, then initialize, then start, and end
 * with stop or release; both worker loops poll mIsRunning.
 */
package com.sonyericsson.android.camera3d;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Handler;

import com.sonyericsson.android.camera3d.engine.multiangle.PutImageCallback;
import com.sonyericsson.android.camera3d.nativememory.NativeByteArray;
import com.sonyericsson.android.camera3d.util.MeasurePerformance2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Base class for concrete stitch classes.
 */
public abstract class StitchCommon {
    private static final String TAG = "StitchCommon";
    /**
     * Limit on mRestTime, the time accumulated without any change in progress. Once it is
     * exceeded, the stitching loop ends and reports status 1, the value of
     * StitchEngineWrapper.CAPTURE_STATE_ERR_TIMEOUT.
     */
    public static final int CAPTURE_TIME_OUT_MILLISECS = 10000; // 10 sec
    /**
     * Progress percent at or above which onCaptureDone reports success and a forced stop sends a
     * second info notification.
     */
    public static final float STORE_THRESHOLD = 50.0f;

    /**
     * Number of native buffers in the pool shared by the copy and stitching threads.
     */
    private static final int NATIVE_BUFFER_NUMBER = 6;

    protected Camera mCamera;
    public int mPreviewBufferSize;
    protected float mPixelDepth;
    protected Context mContext;

    public CaptureCallback mCaptureCallback;

    protected boolean mIsForceSave = false;
    protected int mOrientation = 0;
    protected int mDirection = 0;
    protected boolean mConvertNv12ToNv21 = false;

    private Runnable mCopyTask;
    private Runnable mStitchTask;
    private ExecutorService mCopyTaskExecutor;
    private ExecutorService mStitchingTaskExecutor;
    /**
     * Volatile because start and stop write it on the caller's thread while both worker loops read
     * it.
     */
    private volatile boolean mIsRunning;

    private Camera.PreviewCallback mPreviewCallback = new PreviewCallBack();
    protected PutImageCallback mPutImageCallback = new PutImageCallbackImpl();
    public float mStitchedPercentage = 0;
    /**
     * mStitchedPercentage is the last progress seen, mRestTime is the milliseconds accumulated
     * while progress stayed the same, and mBasePointInTime is the time of the last check;
     * StitchEngineWrapper.start resets all three.
     */
    public long mRestTime = 0;
    public long mBasePointInTime;
    public int ERROR_CAPTURE_ENGINE = 10;
    public boolean mIsInitialized = false;
    protected boolean mContainsGrayArea = false;

    /**
     * Holds at most one pending preview frame; offerLast returns false instead of blocking when
     * the slot is full.
     */
    private LinkedBlockingDeque<byte[]> mPreviewBufferQueue = new LinkedBlockingDeque<byte[]>(1);
    private final ImageBuffer mReadyBuffers;

    private final Handler mMainHandler = new Handler();

    public StitchCommon(Context context) {
        mContext = context;
        mReadyBuffers = new ImageBuffer(NATIVE_BUFFER_NUMBER);
    }

    /**
     * Sets camera object.
     *
     * @param camera Camera object
     */
    public void setCamera(Camera camera) {
        mCamera = camera;
    }

    /**
     * Initializes stitch library.
     */
    public boolean initialize(int pictureWidth, int pictureHeight) {
        // Fails without changing any state if setCamera has not supplied a camera.
        if (mCamera == null) {
            return false;
        }
        ((CameraActivity)mContext).getImageManager().setBufferReleaseRequest(false);
        PixelFormat format = new PixelFormat();
        int previewFormat = ((CameraActivity)mContext).getCameraDevice().getPreviewFormat();
        PixelFormat.getPixelFormatInfo(previewFormat, format);
        // Bytes per pixel. A 12 bits-per-pixel format gives 1.5, so the next line sizes each
        // buffer at 1920000 × 1.5 = 2,880,000 bytes.
        mPixelDepth = (float)format.bitsPerPixel / 8;
        mPreviewBufferSize = (int)(1920000.0f * mPixelDepth);
        // Every pooled native buffer gets one full preview buffer's size.
        mReadyBuffers.assignBuffers(mPreviewBufferSize, NATIVE_BUFFER_NUMBER);
        mContainsGrayArea = false;
        mIsInitialized = true;
        // Leaves mIsRunning false so that stop() does nothing until start runs.
        mIsRunning = false;
        return true;
    }

    /**
     * Sets variables according to user input.
     *
     * @param length Preview length
     * @param breadth Preview breadth
     * @param orientation Picture orientation
     * @param direction Sweep direction
     */
    public void start(int length, int breadth, int orientation, int direction) {
        MeasurePerformance2.resetMeasuredResults();
        mIsRunning = true;
        mIsForceSave = false;
        mIsInitialized = false;

        // Single-thread executors give each task its own named thread; the stitching thread runs
        // just below maximum priority.
        mStitchingTaskExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            ThreadFactory mThreadFactory = Executors.defaultThreadFactory();
            @Override
            public Thread newThread(final Runnable r) {
                Thread thread = mThreadFactory.newThread(r);
                thread.setName("StitchingTask");
                thread.setPriority(Thread.MAX_PRIORITY - 1);
                return thread;
            }
        });
        mCopyTaskExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            ThreadFactory mThreadFactory = Executors.defaultThreadFactory();
            @Override
            public Thread newThread(final Runnable r) {
                Thread thread = mThreadFactory.newThread(r);
                thread.setName("CopyTask");
                thread.setPriority(Thread.NORM_PRIORITY);
                return thread;
            }
        });

        mStitchTask = new StitchingTask();
        mStitchingTaskExecutor.execute(mStitchTask);
        mCopyTask = new CopyTask();
        mCopyTaskExecutor.execute(mCopyTask);

        // The callback is registered only after both workers are running. Only one callback buffer
        // is added, so one frame is in flight at a time, and CopyTask re-adds it after each copy,
        // which paces preview delivery to the copy speed.
        mCamera.setPreviewCallbackWithBuffer(mPreviewCallback);
        mCamera.addCallbackBuffer(new byte[mPreviewBufferSize]);
    }

    /**
     * Stops capturing and terminates the worker threads.
     *
     * @return true if capturing was running
     */
    public boolean stop() {
        // Returns false when not running, so a repeated stop, or release after stop, skips
        // teardown.
        if (mIsRunning) {
            // terminate threads
            if (mCamera != null) {
                // Detaching the callback first stops new frames from entering the queue.
                mCamera.setPreviewCallbackWithBuffer(null);
            }
            mIsRunning = false;
            // The flag is cleared before shutdownNow interrupts the threads; an interrupted
            // takeFirst makes CopyTask return.
            mCopyTaskExecutor.shutdownNow();
            mStitchingTaskExecutor.shutdownNow();
            try {
                // Each executor gets up to 20 seconds to finish before teardown continues.
                mCopyTaskExecutor.awaitTermination(20000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                mStitchingTaskExecutor.awaitTermination(20000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Runs only after the workers have ended: drops any pending frame and hands the native
            // buffers back through recycleBuffers.
            mPreviewBufferQueue.clear();
            mReadyBuffers.recycleBuffers();
            return true;
        }
        return false;
    }

    public void setConvertNv12ToNv21(boolean convert) {
        mConvertNv12ToNv21 = convert;
    }

    /**
     * Release
     */
    public void release() {
        stop();
        mReadyBuffers.releaseBuffers();
        if (mContext != null) {
            // If the image manager is still storing, the output buffers are not freed here; a
            // release request is set instead, which initialize later clears.
            if (!((CameraActivity)mContext).getImageManager().isStoring()) {
                YuvOutBuffer.getInstance().releaseOutBuffers();
            } else {
                ((CameraActivity)mContext).getImageManager().setBufferReleaseRequest(true);
            }
        }
        mContext = null;
    }

    protected void setResolution(int length, int breadth) {
        // The base version only marks the engine uninitialized; subclasses also record the values.
        mIsInitialized = false;
    }

    protected void setSweepDirection(int direction) {
        mIsInitialized = false;
    }

    /**
     * @return progress
     */
    public float getProgress() {
        return mStitchedPercentage;
    }

    /**
     *  Definition of StitchingTask.
     */
    protected class StitchingTask implements Runnable {
        private static final int PUTIMAGE_SUCCESS = 0;
        /**
         * Entry point of the thread.
         */
        @Override
        public void run() {
            int result = 0;
            float percentage;
            boolean forceClear;
            while (mIsRunning) {
                MeasurePerformance2.measureStartFrom(2);
                // A null pop ends the loop, but onCaptureDone is still posted below.
                final NativeByteArray buffer = mReadyBuffers.pop();
                if (buffer == null) {
                    break;
                }
                try {
                    putImageYUV(buffer);
                    result = PUTIMAGE_SUCCESS;
                } catch (Exception e) {
                    // The subclass maps the exception message to a status code; 0 means capturing
                    // continues.
                    result = getCapturingStatus(e.getMessage());
                }
                percentage = getStitchedPercentage();
                forceClear = checkCondition(result, percentage);
                // A timeout overrides any other result with status 1.
                if (mRestTime > CAPTURE_TIME_OUT_MILLISECS) {
                    result = 1;
                }
                final int notificationResult = result;
                final float notificationProgress = percentage;
                // Callbacks run on the thread whose looper backs mMainHandler, not on this worker.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCaptureCallback != null) {
                            mCaptureCallback.onCaptureInfo(notificationResult,
                                    notificationProgress);
                        }
                    }
                });
                if (forceClear) {
                    // stop() runs on the main thread because it waits for this executor to
                    // terminate, which would block if called from this thread.
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            stop();
                            // The second notification goes out only at or above the threshold,
                            // after stop, where a subclass may have set mContainsGrayArea.
                            if (notificationProgress >= STORE_THRESHOLD) {
                                if (mCaptureCallback != null) {
                                    int updatedResult = updateNotificationResult(notificationResult);
                                    mCaptureCallback.onCaptureInfo(updatedResult, notificationProgress);
                                }
                            }
                        }
                    });
                    break;
                }
            }
            // Success is read after the loop ends, whether it ended by break, by a null buffer or
            // because mIsRunning was cleared.
            final boolean success = mStitchedPercentage >= StitchCommon.STORE_THRESHOLD;
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCaptureCallback != null) {
                        mCaptureCallback.onCaptureDone(success);
                    }
                }
            });
        }
    }

    /**
     * When progress changes, the base time resets. When it stays the same, the time since the last
     * check is added to mRestTime. mRestTime is never reset here, so stalls add up: 6 s stalled,
     * then a change, then 5 s more gives 11000 > 10000, and capture ends. Returns true at 100
     * percent, on any positive result or on timeout.
     */
    private boolean checkCondition(int result, float percentage) {
        if (mStitchedPercentage != percentage) {
            mStitchedPercentage = percentage;
            mBasePointInTime = System.currentTimeMillis();
        } else {
            long time = System.currentTimeMillis();
            mRestTime += time - mBasePointInTime;
            mBasePointInTime += time - mBasePointInTime;
        }
        return mStitchedPercentage >= 100.0f
                || result > 0
                || mRestTime > CAPTURE_TIME_OUT_MILLISECS;
    }

    /**
     * Copy task.
     * Copies preview frames into native buffers.
     */
    protected class CopyTask implements Runnable {
        /**
         * Entry point of the thread.
         */
        @Override
        public void run() {
            MeasurePerformance2.measureStartFrom(1);
            WorkArea.getInstance().unlock();
            while (mIsRunning) {
                byte[] previewBuffer;
                try {
                    // Blocks until a frame arrives; the interrupt from shutdownNow ends the task.
                    previewBuffer = mPreviewBufferQueue.takeFirst();
                } catch (InterruptedException e) {
                    return;
                }
                final NativeByteArray dstBuffer = mReadyBuffers.obtain();
                // With no free native buffer, the frame goes back to the front of the queue and
                // the loop retries at once until the stitching side recycles one.
                if (dstBuffer == null) {
                    mPreviewBufferQueue.offerFirst(previewBuffer);
                    continue;
                }
                dstBuffer.writeTo(previewBuffer);
                mReadyBuffers.put(dstBuffer);
                // Returning the camera buffer lets the camera deliver the next preview frame.
                mCamera.addCallbackBuffer(previewBuffer);
            }
        }
    }

    /**
     * Definition of preview callback.
     */
    public class PreviewCallBack implements Camera.PreviewCallback {
         /**
          * From PreviewCallback interface.
          */
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            MeasurePerformance2.measure(0);
            // Called on the camera's callback thread; the frame is not queued if the slot is
            // taken.
            mPreviewBufferQueue.offerLast(data);
        }
    }

    private class PutImageCallbackImpl implements PutImageCallback {
        @Override
        public void onProcessFinished(long user) {
            MeasurePerformance2.measureEndTo(2);
            // The engine's user value identifies the native buffer to return to the pool.
            mReadyBuffers.recycle(user);
        }
    }

    public void setIsInitialized(boolean succeeded) {
        mIsInitialized = succeeded;
    }

    /**
     * Drops the callback and executor references without shutting the executors down.
     */
    public void finalizeStitchingEngine() {
        mCaptureCallback = null;
        mCopyTaskExecutor = null;
        mStitchingTaskExecutor = null;
    }

    /**
     * Reports CAPTURE_STATE_NORMAL_CONTAINS_GRAY when a subclass flagged a gray area; otherwise
     * the result passes through unchanged.
     */
    protected int updateNotificationResult(int notificationResult) {
        if (mContainsGrayArea) {
            return StitchEngineWrapper.CAPTURE_STATE_NORMAL_CONTAINS_GRAY;
        }
        return notificationResult;
    }

    /**
     *  Callback.
     */
    public interface CaptureCallback {
        /**
         * @param status Image capture status notification
         * @param percentage Progress percent notification
         */
        public void onCaptureInfo(int status, float percentage);

        /**
         * @param succeeded Capturing status.
         *                  true = successfully captured.
         *                  false = capturing was not succeeded.
         */
        public void onCaptureDone(boolean succeeded);
    }

    /**
     * @return progress
     */
    protected abstract float getStitchedPercentage();

    /**
     * @return out buffers
     */
    public abstract YuvOutBuffer.YuvOutData[] popResultBuffers();

    /**
     * @param buffer Reference to input data buffer
     * @throws Exception
     */
    protected abstract void putImageYUV(NativeByteArray buffer) throws Exception;

    /**
     * @param orientation Capturing orientation
     */
    protected abstract void setOrientation(int orientation);

    /**
     * @param errMessgae Reference to error message string
     * @return Processing status code
     */
    protected abstract int getCapturingStatus(String errMessgae);

    /**
     * StitchEngineWrapper.setupStitchingEngine calls this after finalizing any engine that is
     * already initialized.
     */
    public abstract void setupStitchingEngine();
}
