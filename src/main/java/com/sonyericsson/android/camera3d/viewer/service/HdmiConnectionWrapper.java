package com.sonyericsson.android.camera3d.viewer.service;

/**
 * Define the intent string and extra to use HDMI state.
 */
public class HdmiConnectionWrapper {

    /**
     * Action name of HDMI event
     */
    public static final String ACTION_HDMI_EVENT = "com.sonyericsson.intent.action.HDMI_EVENT";

    /**
     * Extra name of HDMI state
     */
    public static final String EXTRA_HDMI_STATE = "com.sonyericsson.intent.extra.HDMI_STATE";

    /**
     * Extra string when HDMI is in used
     */
    public static final String EXTRA_HDMI_STATE_IN_USE = "HDMI_IN_USE";

    /**
     * Extra string when HDMI is off
     */
    public static final String EXTRA_HDMI_STATE_OFF = "HDMI_OFF";

}
