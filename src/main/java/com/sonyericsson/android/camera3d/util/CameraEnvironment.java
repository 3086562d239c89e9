package com.sonyericsson.android.camera3d.util;

import android.os.Environment;

import java.io.File;

/**
  * Environment class in application level. It is Camera Environment class
  * for Camera framework's Android Environment class.<br>
  *
 */
public class CameraEnvironment {

    public static final String EXTERNAL_STORAGE_TYPE_EMMC = "Emmc";
    public static final String EXTERNAL_STORAGE_TYPE_SDCARD = "SdCard";
    public static final String EXTERNAL_STORAGE_TYPE_USBOTG = "UsbOtg";

    /**
      * Return the getExternalStorages file array in phone.
      *
      * @return the internal storages
      * @see <a href="http://developer.android.com/reference/android/os/Environment.html">
      * Android API : Environment</a>
      */
    public static File[] getExternalStorages() {
        // Always a one-element array holding the primary external storage directory.
        return new File[] {Environment.getExternalStorageDirectory()};
    }

    /**
      * It always returns EXTERNAL_STORAGE_TYPE_EMMC.<br>
      * Other type does not considered.<br>
      *
      * @return EXTERNAL_STORAGE_TYPE_EMMC string
      */
    public static String getExternalStorageType(String filepath) {
        // filepath is ignored, so every path reports the eMMC type.
        return EXTERNAL_STORAGE_TYPE_EMMC;
    }

    /**
      * Return current storage status.<br>
      * This method does not suitable for re-target storage.<br>
      *
      * @return the status
      * @see <a href="http://developer.android.com/reference/android/os/Environment.html">
      * Android API : Environment</a>
      */
    public static String getExternalStorageState(String path) {
        // path is ignored; this reports only the state of the primary external storage.
        return Environment.getExternalStorageState();
    }
}
