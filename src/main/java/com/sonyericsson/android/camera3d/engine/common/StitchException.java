package com.sonyericsson.android.camera3d.engine.common;

/**
 * Exception for stitching.
 */
public class StitchException extends Exception {

    /**
     * The fixed serialVersionUID keeps saved instances readable after the class changes; changing
     * it breaks deserialization.
     */
    private static final long serialVersionUID = -2259621368495470772L;

    /**
     * Creates a new StitchException
     *
     * @param detailMessage The detail message. The detail message can be retrieved later by calling
     *    the Throwable.getMessage()
     */
    public StitchException(final String detailMessage) {
        super(detailMessage);
    }
}
