package com.sonyericsson.android.camera3d.util;

/**
 * Debug hook that injects events into the camera; the activity only holds a reference to it,
 * which stays null in this build.
 */
public class DebugEventIntruder {
}
