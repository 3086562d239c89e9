package com.sonyericsson.android.camera3d.viewer.model;

import java.util.Locale;

/**
 * This class provides a convenient way to derive the MPO filename and JPEG filename.
 */
public class FileNamingConvention {

    private static final String EXTENSION_MPO = "MPO";
    private static final String EXTENSION_JPG = "JPG";
    public final String mBasename;

    /**
     * Initialize a new instance.
     *
     * @param filename
     *            The MPO filename
     */
    public FileNamingConvention(String filename) {
        if(filename == null) throw new IllegalArgumentException("filename is null.");
        // The dot is escaped because split() takes a regular expression. String.split drops
        // trailing empty segments.
        String[] keyvalue = filename.split("\\.");
        if(keyvalue.length < 2) throw new IllegalArgumentException("Can't retrieve extension from the specified filename.");
        String extension = keyvalue[keyvalue.length - 1];
        // The extension is compared case-insensitively, so "a.mpo" and "a.MPO" are both accepted.
        if(!extension.toUpperCase(Locale.getDefault()).equals(EXTENSION_MPO)) throw new IllegalArgumentException("The specified filename isn't Mpo file.");

        StringBuffer basenameBuf = new StringBuffer();
        // Every segment but the last is rejoined, so "a.b.MPO" gives the basename "a.b" and ".MPO"
        // gives an empty basename.
        basenameBuf.append(keyvalue[0]);
        for(int i = 1; i < keyvalue.length - 1; i++) {
            basenameBuf.append('.');
            basenameBuf.append(keyvalue[i]);
        }
        mBasename = basenameBuf.toString();
    }

    /**
     * Get MPO filename.
     * 
     * @return MPO filename
     */
    public String getMpoFilename() {
        // The extension is always written in upper case, whatever case the input used.
        return mBasename + '.' + EXTENSION_MPO;
    }

    /**
     * Get the filename of the representative JPEG.
     * 
     * @return JPEG filename
     */
    public String getRepresentativeJpegFilename() {
        return mBasename + '.' + EXTENSION_JPG;
    }

}
