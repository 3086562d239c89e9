package com.sonyericsson.android.camera3d.mpo;

import java.io.IOException;

/**
 * Make MPO from a Jpeg and a JPS.
 *
 */
public class MpoWriter {
    static {
        // Loaded once on first use of the class. If the library is missing, class initialization
        // fails and none of the native methods below can be called.
        System.loadLibrary("mpo");
    }

    /**
     * Starts converting JPEG and JPS into MPO.
     *
     * @param target the destination file name which it makes a new file.
     * @param factor a size factor of 2nd JPEG against 1st JPEG.
     */
    public static native void startCombineJpegToMpo(String target, int factor) throws IOException;

    /**
     * Adds the parts name of JPS into MPO to make full name.
     *
     * @param name the name of parts.
     */
    public static native void addCombineJpegFile(String name) throws IOException;

    /**
     * Adds a part of JPEG data into MPO.
     *
     * @param part a parts of JPS
     * @param length valid length of part
     */
    public static native void addCombineJpegData(byte[] part, int length) throws IOException;

    /**
     * Ends converting JPEG and JPS into MPO.
     */
    public static native void endCombineJpegToMpo();
}
