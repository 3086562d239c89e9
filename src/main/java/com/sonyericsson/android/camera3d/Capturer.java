/*
 * Runs a camera engine as a state machine: the Capturer interface lists the engine's commands and
 * numeric event ids, CapturerContext turns those ids into calls on whichever CapturerState is
 * current, and CapturerState gives every handler a do-nothing default. Events sent through
 * sendEvent are queued and then drained on the activity's main looper. Each queued event may name
 * the one state class it needs, and it waits in the queue until that exact state is current.
 * sendRapidEvent and sendEmergencyEvent skip the queue and dispatch on the caller's thread, and
 * the emergency form first drops everything queued. Handlers receive the context, so they can call
 * setState and send further events.
 */
package com.sonyericsson.android.camera3d;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.sonyericsson.android.camera3d.util.CameraLogger;
import com.sonyericsson.android.camera3d.util.MeasurePerformance2;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The engine of camera.
 */
public interface Capturer {
    /**
     * Log tag. CapturerState's default handleKeyBack logs under this tag, because that nested
     * class sees this interface field and not CapturerContext's own TAG.
     */
    public static final String TAG = "Capturer";

    /**
     * Event ids passed as "what" to the CapturerContext send methods; dispatchEvent maps each one
     * to a single CapturerState handler and silently drops any id it does not list. Every id must
     * differ from all the others, because dispatchEvent switches on them and duplicate case values
     * do not compile.
     */
    static final int EV_SURFACE_DESTORY = 0x10;
    static final int EV_SURFACE_CHANGED = 0x11;

    static final int EV_ZOOM_PROGRESS = 0x20;

    static final int EV_FOCUS_POSITION_CHANGED = 0x42;
    static final int EV_TOUCH_CHANGE_FOCUS_FACE = 0x41;

    static final int EV_KEY_CAPTURE = 0x30;
    static final int EV_KEY_AUTOFOCUS = 0x31;
    static final int EV_KEY_AUTOFOCUS_CANCEL = 0x32;
    static final int EV_KEY_ZOOM_IN = 0x33;
    static final int EV_KEY_ZOOM_OUT = 0x34;
    static final int EV_KEY_ZOOM_STOP = 0x35;
    static final int EV_KEY_CAPTURE_TOUCH = 0x3A;
    static final int EV_KEY_RESUME_GEOTAG_DIALOG = 0x72;

    static final int EV_EXTERNAL_MEMORY_ERROR = 0x81;

    static final int EV_CAPTURE_DONE = 0x3B;
    static final int EV_CAPTURE_FAILED = 0x3C;
    static final int EV_CAPTURE_PROGRESS = 0x3D;

    static final int EV_FACE_DETECT = 0xd2;
    static final int EV_FACE_DETECT_ERROR = 0xd3;
    static final int EV_FACE_DETECT_TIMEOUT = 0xd4;
    static final int EV_FACE_DETECT_TIMER_START = 0xd5;

    static final int EV_VIDEO_PROGRESS = 0x60;
    static final int EV_VIDEO_INFO = 0x61;
    static final int EV_STORE_PROGRESS = 0x51;

    static final int EV_SELF_TIMER_START = 0xe0;
    static final int EV_SELF_TIMER_STEP = 0xe1;
    static final int EV_SELF_TIMER_TIMEOUT = 0xe2;
    static final int EV_SELF_TIMER_CAPTURE = 0xe3;
    /**
     * Dispatched to handleKeyBack, not to a self-timer handler, so a state cancels the timer by
     * overriding handleKeyBack.
     */
    static final int EV_SELF_TIMER_CANCEL = 0xe4;

    static final int EV_CAMERA_ERROR = 0x80;
    static final int EV_MEMORY_MOUNTED = 0x82;
    static final int EV_VIDEO_ERROR = 0x84;
    static final int EV_CAMERA_READY = 0x85;
    static final int EV_AF_DONE = 0xB0;
    static final int EV_PICTURE_GET_RAW_DATA = 0xc0;
    static final int EV_PICTURE_GET_COMPRESSED_DATA = 0xc1;

    static final int EV_SCENE_CHANGE = 0x90;

    static final int EV_CHANGE_ORIENTATION = 0xa0;
    static final int EV_EXTMEM_STORE_DONE = 0x50;

    static final int EV_PAUSE_CONTROLLER = 0x70;
    static final int EV_RESUME_CONTROLLER = 0x71;
    static final int EV_SETUP_CONTROLLER = 0x73;

    static final int EV_PHONE_RINGING = 0xf1;
    static final int EV_PHONE_OFFHOOK = 0xf2;
    static final int EV_LOW_BATTERY = 0xf3;

    static final int EV_ABORT = 0xf0;

    static final int EV_HDMI_CONNECTED = 0x100;
    static final int EV_HDMI_DISCONNECTED = 0x101;

    /**
     * Start capturing.
     */
    public void capture();

    /**
     * Start auto-focus.
     *
     * @param focusAreas the area(s) to be auto-focused.
     */
    public void autofocus(Rect focusAreas);

    /**
     * cancel auto-focus.
     */
    public void cancelAutoFocus();

    /**
     * Start zoom-in.
     */
    public void startZoomIn();

    /**
     * Start zoom-out.
     */
    public void startZoomOut();

    /**
     * Stop zoom.
     */
    public void stopZoom();

    /**
     * Start self-timer.
     */
    public void startSelftimer();

    /**
     * Cancel self-timer.
     */
    public void cancelSelftimer();

    /**
     * Update status when surface changed.
     *
     * @param holder surface holder
     * @param format surface format
     * @param w      surface width
     * @param h      surface height
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h);

    /**
     * Do something before the surface is destroyed.
     *
     * @param holder     surface holder.
     * @param keepPreview keep preview line.
     */
    public void surfaceDestroyed(SurfaceHolder holder, boolean keepPreview);

    /**
     * Release the resource.
     */
    public void release();

    /**
     * The context of Capturer.
     */
    public static class CapturerContext implements Runnable {
        private static final String TAG = "CapturerContext";
        /**
         * Bound to the activity's main looper, so queued events are always drained on the main
         * thread, whichever thread sent them.
         */
        private Handler mHandler;

        /**
         * One queued event: its id, the two handler arguments, and an optional gate on the current
         * state.
         */
        private static class EventData {
            public int mEventId;

            public int mArg1;

            public Object mArg2;

            /**
             * Null lets the event run in any state. Otherwise the event runs only when the current
             * state's runtime class is exactly this class; a subclass does not match because
             * isRunnable compares with ==.
             */
            public Class<? extends CapturerState> mExpectedState;

            /**
             * Used as the label for the performance measurement around each dispatch. For example,
             * EV_KEY_CAPTURE with arg1 0 and no arg2 or state gate prints "Event Data[Event=48;
             * Arg1=0]".
             */
            @Override
            public String toString() {
                StringBuffer buf = new StringBuffer("Event Data[");

                buf.append("Event=");
                // Integer.toString prints the id in decimal, so the hex id 0x3B shows up as 59.
                buf.append(Integer.toString(mEventId));

                buf.append("; Arg1=");
                buf.append(Integer.toString(mArg1));

                if (mArg2 != null) {
                    buf.append("; Arg2=");
                    buf.append(mArg2.toString());
                }

                if (mExpectedState != null) {
                    buf.append("; mExpectedState=");
                    buf.append(mExpectedState.getCanonicalName());
                }

                buf.append("]");

                return buf.toString();
            }

            public boolean isRunnable(Class<? extends CapturerState> currentState) {
                return (mExpectedState == null || mExpectedState == currentState);
            }
        }

        /**
         * Volatile, and also read under the context's lock, so a state set from one thread is seen
         * by the main-thread dispatch.
         */
        private volatile CapturerState mCurrentState;
        /**
         * A concurrent queue, so any thread can offer to it. Its iterators are weakly consistent
         * and support remove, which run and cancel depend on.
         */
        private Queue<EventData> mEventQueue;

        /**
         * Constructor of CapturerContext.
         *
         * @param activity     current activity
         * @param initialState initial state
         */
        public CapturerContext(Activity activity, CapturerState initialState) {
            mHandler = new Handler(activity.getMainLooper());
            mEventQueue = new ConcurrentLinkedQueue<EventData>();

            // run and dispatchEvent call methods on the current state without checking it, so
            // initialState must not be null before any event is dispatched.
            setState(initialState);
        }

        /**
         * @return The current state.
         */
        public synchronized CapturerState getState() {
            return mCurrentState;
        }

        /**
         * @param state The state will be set as current state.
         */
        public synchronized void setState(CapturerState state) {
            if (mCurrentState != null) {
            }

            // Only swaps the reference and posts nothing. Events waiting for the new state run on
            // the next pass of run, which happens when run reposts itself or when a later
            // sendEvent posts it.
            mCurrentState = state;
        }

        /**
         * Send a event, it is handled only in the expected state if one is given.
         *
         * @param what event what
         * @param arg1 integer args
         * @param arg2 object args
         * @param expectedState the state expected
         */
        public synchronized void sendEvent(int what, int arg1, Object arg2,
                Class<? extends CapturerState> expectedState) {
            EventData ed = new EventData();

            ed.mEventId = what;
            ed.mArg1 = arg1;
            ed.mArg2 = arg2;
            ed.mExpectedState = expectedState;

            // Queued before run is posted, so the posted pass will find this event.
            mEventQueue.offer(ed);

            // Posts one pass per event. A single pass drains every event that is runnable, so
            // later passes may find nothing to do.
            mHandler.post(this);
        }

        /**
         * Send a event, this will clear all other events, and
         * send current event imediatly.
         *
         * @param what event what
         * @param arg1 integer args
         * @param arg2 object args
         */
        public synchronized void sendEmergencyEvent(int what, int arg1, Object arg2) {
            // Drops every queued event, including those waiting for a state, then dispatches on
            // the calling thread without the state gate. Passes already posted to the Handler find
            // the queue empty.
            clear();
            dispatchEvent(what, arg1, arg2);
        }

        /**
         * Send a event, this will send current event imediatly.
         *
         * @param what event what
         * @param arg1 integer args
         * @param arg2 object args
         */
        public synchronized void sendRapidEvent(int what, int arg1, Object arg2) {
            // Bypasses the queue and the state gate and runs synchronously on the caller's thread.
            // Events already queued stay there, so this one can overtake them.
            dispatchEvent(what, arg1, arg2);
        }

        /**
         * Send a event, the target state is not special.
         *
         * @param what event what
         * @param arg1 integer args
         * @param arg2 object args
         */
        public void sendEvent(int what, int arg1, Object arg2) {
            // A null expected state lets the event run in whatever state is current.
            sendEvent(what, arg1, arg2, null);
        }

        @Override
        public synchronized void run() {
            int badCaseEvent = 0;
            int goodCaseEvent = 0;

            EventData ed = null;

            // The iterator is weakly consistent. An event sent from inside a handler during this
            // loop may or may not be reached; if it is not, the pass posted for it picks it up.
            Iterator<EventData> it = mEventQueue.iterator();

            while (it.hasNext()) {
                ed = it.next();

                // Skips events that a handler removed during this pass. Handlers run on this
                // thread under the same reentrant lock, so they may call clear or cancel, and a
                // weakly consistent iterator can still return an element that has already left the
                // queue.
                if (mEventQueue.contains(ed)) {
                    // The current state is read again for every event, so a handler that calls
                    // setState changes which later events run in the same pass. For example, with
                    // a queue holding A (needs S1) and B (needs S2) while S1 is current, A runs
                    // and switches to S2, and then B runs in the same pass.
                    if (ed.isRunnable(mCurrentState.getClass())) {
                        goodCaseEvent++;

                        MeasurePerformance2.measureTime(CameraConfig.PerformanceIds.HANDLE_EVENT, true,
                                ed.toString());

                        dispatchEvent(ed.mEventId, ed.mArg1, ed.mArg2);

                        MeasurePerformance2.measureTime(CameraConfig.PerformanceIds.HANDLE_EVENT, false);

                        // Removed only after dispatch. If a handler throws, the exception leaves
                        // run, this event stays queued, and the rest of the queue is not processed
                        // in this pass.
                        it.remove();
                    } else {
                        // Left in place, so events that are waiting keep their original order.
                        badCaseEvent++;
                    }
                }
            }

            // Events still waiting for their state are retried after a state change.
            if (badCaseEvent > 0 && goodCaseEvent > 0) {
                // Reposts only when both counts are positive. For example, 2 run and 1 waits, so
                // the pass repeats, and a state change made by those 2 can release the third. With
                // 0 run and 1 waiting, nothing is posted and the event waits for the next
                // sendEvent. A repeat pass in which nothing runs stops, so this does not loop.
                mHandler.post(this);
            }
        }

        /**
         * Clear the event queue.
         */
        public synchronized void clear() {
            // Also drops events waiting for a state; it does not touch passes already posted.
            mEventQueue.clear();
        }

        /**
         * Cancel the event.
         *
         * @param what event what
         */
        public synchronized void cancel(int what) {
            // Removes every queued event with this id, whatever state it expects. Events already
            // dispatched, and those sent through sendRapidEvent or sendEmergencyEvent, are not
            // affected.
            Iterator<EventData> it = mEventQueue.iterator();

            while (it.hasNext()) {
                EventData ed = it.next();

                if (ed.mEventId == what) {
                    it.remove();
                }
            }
        }

        /**
         * Routes the id to the matching handler of the current state and passes this context, so
         * the handler can change state or send more events. It runs holding the context lock, so a
         * sendEvent from another thread blocks until the handler returns.
         */
        private synchronized void dispatchEvent(int what, int arg1, Object arg2) {
            switch (what) {
            case EV_SURFACE_DESTORY:
                mCurrentState.handleSurfaceDestroyed(this, arg1, arg2);
                break;
            case EV_SURFACE_CHANGED:
                mCurrentState.handleSurfaceChanged(this, arg1, arg2);
                break;
            case EV_ZOOM_PROGRESS:
                mCurrentState.handleZoomProgress(this, arg1, arg2);
                break;
            case EV_FACE_DETECT:
                mCurrentState.handleFaceDetect(this, arg1, arg2);
                break;
            case EV_FACE_DETECT_ERROR:
                mCurrentState.handleFaceDetectError(this, arg1, arg2);
                break;
            case EV_FACE_DETECT_TIMEOUT:
                mCurrentState.handleFaceDetectTimeout(this, arg1, arg2);
                break;
            case EV_FACE_DETECT_TIMER_START:
                mCurrentState.handleFaceDetectTimerStart(this, arg1, arg2);
                break;
            case EV_KEY_ZOOM_IN:
                mCurrentState.handleKeyZoomIn(this, arg1, arg2);
                break;
            case EV_KEY_ZOOM_OUT:
                mCurrentState.handleKeyZoomOut(this, arg1, arg2);
                break;
            case EV_KEY_ZOOM_STOP:
                // The stop key goes to handleKeyZoom; there is no separate stop handler.
                mCurrentState.handleKeyZoom(this, arg1, arg2);
                break;
            case EV_KEY_AUTOFOCUS:
                mCurrentState.handleKeyAutoFocus(this, arg1, arg2);
                break;
            case EV_KEY_AUTOFOCUS_CANCEL:
                mCurrentState.handleKeyAutoFocusCancel(this, arg1, arg2);
                break;
            case EV_KEY_CAPTURE:
                mCurrentState.handleKeyCapture(this, arg1, arg2);
                break;
            case EV_KEY_CAPTURE_TOUCH:
                mCurrentState.handleKeyCaptureTouch(this, arg1, arg2);
                break;
            case EV_TOUCH_CHANGE_FOCUS_FACE:
                mCurrentState.handleFocusedFaceChange(this, arg1, arg2);
                break;
            case EV_FOCUS_POSITION_CHANGED:
                mCurrentState.handleFocusPositionChanged(this, arg1, arg2);
                break;
            case EV_EXTERNAL_MEMORY_ERROR:
                mCurrentState.handleExternalMemoryError(this, arg1, arg2);
                break;
            case EV_MEMORY_MOUNTED:
                mCurrentState.handleExternalMemoryInsert(this, arg1, arg2);
                break;
            case EV_CAPTURE_DONE:
                mCurrentState.handleCaptureDone(this, arg1, arg2);
                break;
            case EV_CAPTURE_FAILED:
                mCurrentState.handleCaptureFailed(this, arg1, arg2);
                break;
            case EV_CAPTURE_PROGRESS:
                mCurrentState.handleCaptureProgress(this, arg1, arg2);
                break;
            case EV_VIDEO_PROGRESS:
                mCurrentState.handleVideoProgress(this, arg1, arg2);
                break;
            case EV_VIDEO_INFO:
                mCurrentState.handleVideoInfo(this, arg1, arg2);
                break;
            case EV_SCENE_CHANGE:
                mCurrentState.handleSceneChange(this, arg1, arg2);
                break;
            case EV_PAUSE_CONTROLLER:
                mCurrentState.handlePauseController(this, arg1, arg2);
                break;
            case EV_RESUME_CONTROLLER:
                mCurrentState.handleResumeController(this, arg1, arg2);
                break;
            case EV_SELF_TIMER_START:
                mCurrentState.handleSelfTimerStart(this, arg1, arg2);
                break;
            case EV_SELF_TIMER_STEP:
                mCurrentState.handleSelfTimerCountDown(this, arg1, arg2);
                break;
            case EV_SELF_TIMER_TIMEOUT:
                mCurrentState.handleSelfTimerTimeOut(this, arg1, arg2);
                break;
            case EV_SELF_TIMER_CAPTURE:
                mCurrentState.handleSelfTimerCapture(this, arg1, arg2);
                break;
            case EV_SELF_TIMER_CANCEL:
                mCurrentState.handleKeyBack(this, arg1, arg2);
                break;
            case EV_CHANGE_ORIENTATION:
                mCurrentState.handleChangeOrientation(this, arg1, arg2);
                break;
            case EV_EXTMEM_STORE_DONE:
                mCurrentState.handleStoreDone(this, arg1, arg2);
                break;
            case EV_STORE_PROGRESS:
                mCurrentState.handleStoreProgress(this, arg1, arg2);
                break;
            case EV_SETUP_CONTROLLER:
                mCurrentState.handleSetupController(this, arg1, arg2);
                break;
            case EV_CAMERA_ERROR:
                mCurrentState.handleCameraError(this, arg1, arg2);
                break;
            case EV_VIDEO_ERROR:
                mCurrentState.handleVideoError(this, arg1, arg2);
                break;
            case EV_CAMERA_READY:
                mCurrentState.handleCameraReady(this, arg1, arg2);
                break;
            // Sent as an emergency, this abort reaches the state with the queue already emptied.
            case EV_ABORT:
                mCurrentState.handleAborting(this, arg1, arg2);
                break;
            case EV_AF_DONE:
                mCurrentState.handleAutoFocusDone(this, arg1, arg2);
                break;
            case EV_PHONE_RINGING:
                mCurrentState.handlePhoneRinging(this, arg1, arg2);
                break;
            case EV_PHONE_OFFHOOK:
                mCurrentState.handlePhoneOffHook(this, arg1, arg2);
                break;
            case EV_LOW_BATTERY:
                mCurrentState.handleLowBattery(this, arg1, arg2);
                break;
            case EV_PICTURE_GET_RAW_DATA:
                mCurrentState.handleGetRawData(this, arg1, arg2);
                break;
            case EV_PICTURE_GET_COMPRESSED_DATA:
                mCurrentState.handleGetCompressedData(this, arg1, arg2);
                break;
            case EV_KEY_RESUME_GEOTAG_DIALOG:
                mCurrentState.handleResumeGeoTagDialog(this, arg1, arg2);
                break;
            case EV_HDMI_CONNECTED:
                mCurrentState.handleHdmiConnected(this, arg1, arg2);
                break;
            case EV_HDMI_DISCONNECTED:
                mCurrentState.handleHdmiDisconnected(this, arg1, arg2);
                break;
            default:
                // Unknown ids are ignored. In run, such an event still counts as handled and is
                // removed from the queue.
                break;
            }
        }
    }

    /**
     * The abstract of states of Capturer.
     */
    abstract class CapturerState {

        /**
         * @return true: Setting menu can be enabled(show).
         *         false: Setting menu can't be enabled(show).
         */
        public boolean isMenuAvailable() {
            // The four availability checks all default to false, so a state denies the menu,
            // settings, sub windows and mode changes unless it overrides them.
            return false;
        }

        /**
         * @return true: Setting can be enabled.
         *         false: Setting can't be enabled.
         */
        public boolean isSettingsAvailable() {
            return false;
        }

        /**
         * @return true: Sub window can be opened(setting menu, mode selection).
         *         false: Sub window can't be opened.
         */
        public boolean canOpenWindow() {
            return false;
        }

        /**
         * @return true: Mode changing can be enabled.
         *         false: Mode changing can't be enabled.
         */
        public boolean canChangeMode() {
            return false;
        }

        /**
         * Handlers default to doing nothing. An event the current state does not override is still
         * consumed: run removes it after this empty call and does not keep it for a later state.
         */
        public void handleSurfaceChanged(CapturerContext context, int arg1, Object arg2) {
        }

        public void handleSurfaceDestroyed(CapturerContext context, int arg1, Object arg2) {
        }

        public void handleFaceDetect(CapturerContext context, int arg1, Object arg2) {
        }

        public void handleFaceDetectTimeout(CapturerContext context, int arg1, Object arg2) {
        }

        public void handleFaceDetectTimerStart(CapturerContext context, int arg1, Object arg2) {
        }

        public void handleFaceDetectError(CapturerContext context, int arg1, Object arg2) {
        }

        public void handleKeyAutoFocus(CapturerContext context, int arg1, Object arg2) {
        }

        public void handleKeyAutoFocusCancel(CapturerContext context, int arg1, Object arg2) {
        }

        public void handleAutoFocusDone(CapturerContext context, int arg1, Object arg2) {
        }

        public void handleKeyCapture(CapturerContext context, int arg1, Object arg2) {
        }

        public void handleKeyCaptureTouch(CapturerContext context, int arg1, Object arg2) {
        }

        public void handleCaptureDone(CapturerContext context, int arg1, Object arg2) {
        }

        public void handleCaptureFailed(CapturerContext context, int arg1, Object arg2) {
        }

        public void handleCaptureProgress(CapturerContext context, int arg1, Object arg2) {
        }

        public void handleKeyZoomIn(CapturerContext context, int arg1, Object arg2) {
        }

        public void handleKeyZoomOut(CapturerContext context, int arg1, Object arg2) {
        }

        public void handleKeyZoom(CapturerContext context, int arg1, Object arg2) {
        }

        public void handleZoomProgress(CapturerContext context, int arg1, Object arg2) {
        }

        public void handleKeyBack(CapturerContext context, int arg1, Object arg2) {
            // The default only logs, so a self-timer cancel does nothing in states that do not
            // override this.
            CameraLogger.d(TAG, "invoked handleKeyBack()");
        }

        public void handleExternalMemoryInsert(CapturerContext context, int arg1, Object arg2) {
        }

        public void handleExternalMemoryError(CapturerContext context, int arg1, Object arg2) {
        }

        public void handlePauseController(CapturerContext context, int arg1, Object arg2) {
        }

        public void handleResumeController(CapturerContext context, int arg1, Object arg2) {
        }

        public void handleVideoProgress(CapturerContext context, int arg1, Object arg2) {
        }

        public void handleSelfTimerStart(CapturerContext context, int arg1, Object arg2) {
        }

        public void handleSelfTimerCountDown(CapturerContext context, int arg1, Object arg2) {
        }

        public void handleSelfTimerTimeOut(CapturerContext context, int arg1, Object arg2) {
        }

        public void handleSelfTimerCapture(CapturerContext context, int arg1, Object arg2) {
        }

        /**
         * dispatchEvent has no event id that routes here, so this handler runs only when code
         * calls it directly.
         */
        public void handleShutterClose(CapturerContext context, int arg1, Object arg2) {
        }

        public void handleStoreDone(CapturerContext context, int arg1, Object arg2) {
        }

        public void handleStoreProgress(CapturerContext context, int arg1, Object arg2) {
        }

        public void handleChangeOrientation(CapturerContext context, int arg1, Object arg2) {
        }

        public void handleSetupController(CapturerContext context, int arg1, Object arg2) {
        }

        public void handleCameraError(CapturerContext context, int arg1, Object arg2) {
        }

        public void handleVideoError(CapturerContext context, int arg1, Object arg2) {
            // Video errors fall back to camera error handling, so a state that overrides only
            // handleCameraError covers both.
            handleCameraError(context, arg1, arg2);
        }

        public void handleCameraReady(CapturerContext context, int arg1, Object arg2) {
        }

        public void handleVideoInfo(CapturerContext context, int arg1, Object arg2) {
        }

        public void handleSceneChange(CapturerContext context, int arg1, Object arg2) {
        }

        public void handleAborting(CapturerContext context, int arg1, Object arg2) {
        }

        public void handleFocusPositionChanged(CapturerContext context, int arg1, Object arg2) {
        }

        public void handleFocusedFaceChange(CapturerContext context, int arg1, Object arg2) {
        }

        public void handlePhoneRinging(CapturerContext context, int arg1, Object arg2) {
        }

        public void handlePhoneOffHook(CapturerContext context, int arg1, Object arg2) {
        }

        public void handleLowBattery(CapturerContext context, int arg1, Object arg2) {
        }

        /**
         * Receives the raw picture callback event; arg1 and arg2 carry whatever the sender passed,
         * and this class does not interpret them.
         */
        public void handleGetRawData(CapturerContext context, int arg1, Object arg2) {
        }

        public void handleGetCompressedData(CapturerContext context, int arg1, Object arg2) {
        }

        public void handleResumeGeoTagDialog(CapturerContext context, int arg1, Object arg2) {
        }

        public void handleHdmiConnected(CapturerContext context, int arg1, Object arg2) {
        }

        /**
         * Like every other handler, this is a no-op until a concrete state overrides it.
         */
        public void handleHdmiDisconnected(CapturerContext context, int arg1, Object arg2) {
        }
    }
}
