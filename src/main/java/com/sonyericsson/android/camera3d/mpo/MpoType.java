package com.sonyericsson.android.camera3d.mpo;

/**
 * The type of MPO
 */
public enum MpoType {

    /**
     * Unknown format type
     */
    UNKNOWN,

    /**
     * The format for Stereo 3D
     */
    STEREO,

    /**
     * The format for Multi-Angle
     */
    MULTIANGLE
}
