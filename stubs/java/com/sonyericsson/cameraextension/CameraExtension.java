/*
 * Stand-in for the device's vendor camera extension (com.sonyericsson.cameraextension), which
 * exists only in the phone's firmware. It offers the members the app calls: auto focus reports
 * a focused result on the main looper, as the device does; face detection and scene recognition
 * report what a plain scene gives: no face, no scene change.
 */
package com.sonyericsson.cameraextension;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

/**
 * Extension of one opened Camera: auto focus with per-area result, face detection and scene
 * recognition.
 */
public class CameraExtension {

    /** Focus area bit of the centre position in AutoFocusResult.multiFocusState. */
    private static final int CENTER_FOCUS_AREA = 0x10;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AutoFocusCallback mAutoFocusCallback;
    private FaceDetectionCallback mFaceDetectionCallback;

    /**
     * Receives the result of startAutoFocus.
     */
    public interface AutoFocusCallback {
        void onAutoFocus(AutoFocusResult result);
    }

    /**
     * Result of one auto focus run.
     */
    public static class AutoFocusResult {
        /** True when the lens is in focus. */
        public boolean focused;
        /** One bit per focus area that is in focus. */
        public int multiFocusState;
    }

    /**
     * Receives face detection results.
     */
    public interface FaceDetectionCallback {
        void onFaceDetection(FaceDetectionResult result);
    }

    /**
     * Faces found in one preview frame.
     */
    public static class FaceDetectionResult {
        public int faceNum;
        public FaceData[] faceData = new FaceData[0];
        /** -1 when no face is selected. */
        public int indexOfSelectedFace = -1;

        /**
         * One face.
         */
        public static class FaceData {
            public Rect position = new Rect();
            public int smileScore;
        }
    }

    /**
     * Receives scene recognition results.
     */
    public interface SceneRecognitionCallback {
        void onSceneModeChanged(SceneRecognitionResult result);
    }

    /**
     * Scene recognised in the preview.
     */
    public static class SceneRecognitionResult {
    }

    /**
     * A rectangle in preview pixels.
     */
    public static class Rect {
        public int x;
        public int y;
        public int width;
        public int height;
    }

    private CameraExtension() {
    }

    /**
     * Opens the extension of an opened camera.
     */
    public static CameraExtension open(Camera camera, int cameraId) {
        return new CameraExtension();
    }

    public void release() {
        mHandler.removeCallbacksAndMessages(null);
        mAutoFocusCallback = null;
        mFaceDetectionCallback = null;
    }

    /**
     * Focuses and then reports on the main looper; the centre area is the one in focus. A
     * stopAutoFocus before the report cancels it.
     */
    public void startAutoFocus(AutoFocusCallback cb, boolean aeLock, boolean awbLock,
            boolean focusLock) {
        mAutoFocusCallback = cb;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                AutoFocusCallback callback = mAutoFocusCallback;
                if (callback != null) {
                    mAutoFocusCallback = null;
                    AutoFocusResult result = new AutoFocusResult();
                    result.focused = true;
                    result.multiFocusState = CENTER_FOCUS_AREA;
                    callback.onAutoFocus(result);
                }
            }
        });
    }

    public void stopAutoFocus() {
        mAutoFocusCallback = null;
    }

    public void setFaceDetectionCallback(FaceDetectionCallback cb) {
        mFaceDetectionCallback = cb;
    }

    /**
     * Reports once, on the main looper, that the scene holds no face.
     */
    public void startFaceDetection() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                FaceDetectionCallback callback = mFaceDetectionCallback;
                if (callback != null) {
                    callback.onFaceDetection(new FaceDetectionResult());
                }
            }
        });
    }

    public void stopFaceDetection() {
    }

    /**
     * A plain scene never changes mode, so the callback is never called.
     */
    public void startSceneRecognition(SceneRecognitionCallback cb) {
    }

    public void stopSceneRecognition() {
    }

    /**
     * Selects the face at (x, y); with no face detected there is nothing to select.
     */
    public void setSelectFacePos(int x, int y) {
    }
}
