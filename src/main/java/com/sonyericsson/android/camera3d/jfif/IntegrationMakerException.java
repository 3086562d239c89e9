package com.sonyericsson.android.camera3d.jfif;

/**
 * Exception for JfifIntegrationMaker.
 */
public class IntegrationMakerException extends Exception {

    /**
     * Keep this value fixed; a different serialVersionUID makes previously serialized instances
     * fail to deserialize.
     */
    private static final long serialVersionUID = 3334050228142894054L;

    /**
     * Creates a new IntegrationMakerException
     *
     * @param detailMessage The detail message. The detail message can be retrieved later by calling
     *    the Throwable.getMessage()
     */
    public IntegrationMakerException(final String detailMessage) {
        super(detailMessage);
    }
}
