package com.sonyericsson.android.media.panorama3d.provider;

import android.content.ContentValues;

import com.sonyericsson.android.camera3d.mpo.MpoReader;
import com.sonyericsson.android.camera3d.mpo.MpoType;
import com.sonyericsson.android.camera3d.util.CameraEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Operation for MPO file.
 */
public class MpoFileUtils {
    private static String TAG = "MpoFileUtils";

    // Temporary file name prefix and suffix
    private static final String PREFIX_TEMP_FILE = "temp-";
    private static final String SUFFIX_TEMP_FILE = "-mpo";

    /** Temporary file directory */
    public static final String TEMP_FILE_DIRECTORY = getTempFileDir();

    /**
     * Constructor prohibited, not instantiated.
     */
    MpoFileUtils() {
    }

    /**
     * Picks a directory under the first storage whose type is "Emmc"; with no match the last
     * listed storage path is used as is, and with an empty list the result is null. This runs
     * once, when the class loads.
     */
    private static String getTempFileDir() {
        String tempPath = null;
        File[] extStoragePaths = CameraEnvironment.getExternalStorages();
        for (File file : extStoragePaths) {
            String path = file.getPath();
            String type = CameraEnvironment.getExternalStorageType(path);
            if ("Emmc".equals(type)) {
                String tmpPath = ".3d_thumbnails/temp";
                tempPath = path + "/DCIM/" + tmpPath;
                break;
            }
            // This is only a fallback, overwritten on every pass, so the last storage without a
            // match wins.
            tempPath = path;
        }
        return tempPath;
    }

    /**
     * Returns the JPEG data path of representative image.<br>
     * The data is the JPEG data which extract from a MPO file.<br>
     * <br>
     * If the operation ends abnormally, the data path will be null.
     *
     * @param values {@link ContentValues} to which put data
     * @param mpoFile Path of the MPO file which scan
     * @return JPEG data path of representative image in the MPO file.<br>
     *         Null if the operation ends abnormally
     */
    public static String getJpegImageAndTypeFromMpoPicture(
            final ContentValues values, String mpoFile) {
        MpoReader mpoReader = null;
        String jpegPath = null;
        try {
            // open MPO file
            mpoReader = MpoReader.openMpoFile(mpoFile);

            // analyze mpo type.
            if (mpoReader.getExtractJpegNum() > 0) {
                // get representative image data
                int pictureIndex = mpoReader.getRepresentativeImageIndex();
                int length = mpoReader.getJpegDataLength(pictureIndex);
                // Caps the buffer at 9 * 1000 * 1000 = 9,000,000 bytes before allocating it. A
                // length of zero or less skips extraction, but the type below is still written.
                if (length > 0 && length <= 9 * 1000 * 1000) {
                    byte[] jpegData = new byte[length];
                    mpoReader.getJpegData(pictureIndex, jpegData);
                    File file = outputJpegFile(jpegData);
                    if (file != null) {
                        if (file.exists()) {
                            jpegPath = file.getPath();
                        }
                    }
                }
                // put mpoType
                if (values != null) {
                    // A "type" already in values is kept. An MpoType other than the three handled
                    // leaves mpoType null, so null is stored.
                    if (values.getAsInteger("type") == null) {
                        String mpoType = null;
                        MpoType type = mpoReader.getMpoType();
                        if (type == MpoType.UNKNOWN) {
                            mpoType = "unknown";
                        } else if (type == MpoType.STEREO) {
                            mpoType = "3D";
                        } else if (type == MpoType.MULTIANGLE) {
                            mpoType = "MA";
                        }
                        values.put("type", mpoType);
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            // jpegPath keeps whatever value it already has
            // do nothing
        } catch (IOException e) {
            // do nothing
        } catch (MpoReader.MpoFormatException e) {
            // do nothing
        } catch (InterruptedException e) {
            // do nothing
        } catch (ExecutionException e) {
            // do nothing
        } catch (TimeoutException e) {
            // do nothing
        } finally {
            // The reader is closed on every path, including after caught errors. An
            // IllegalStateException on close is ignored, so the return value is not replaced by
            // it.
            if (mpoReader != null) {
                try {
                    mpoReader.closeMpoFile();
                } catch (IllegalStateException e) {
                    // don't care
                }
            }
        }

        // Null when there is no extractable JPEG, the length is out of range, the temp file could
        // not be written, or any caught error occurred.
        return jpegPath;
    }

    /**
     * Output jpeg file.
     *
     * @param jpegDate The JPEG data for output.
     * @return File when success. null when failed.
     */
    private static File outputJpegFile(final byte[] jpegDate) {
        FileOutputStream stream = null;
        File file = null;
        try {
            file = createTempFile();
            if (file != null) {
                stream = new FileOutputStream(file);
                stream.write(jpegDate);
                return file;
            }
        } catch (IOException e) {
            // Remove the incomplete file.
            if (file != null && file.exists()) {
                // If the delete fails, the partial file is left for removal when the VM exits.
                boolean ret = file.delete();
                if (!ret) {
                    file.deleteOnExit();
                }
            }
            file = null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception pass) {
                    // let it go.
                }
            }
        }
        return file;
    }

    /**
     * Creates "temp-" + generated part + "-mpo" in TEMP_FILE_DIRECTORY, making the directory first
     * if it is missing. Returns null when mkdirs fails.
     */
    private static File createTempFile() throws IOException {
        File file = null;
        File fileFolder = new File(TEMP_FILE_DIRECTORY);
        if (fileFolder.exists()) {
            file = File.createTempFile(PREFIX_TEMP_FILE, SUFFIX_TEMP_FILE, fileFolder);
        } else {
            boolean ret = fileFolder.mkdirs();
            if (ret) {
                file = File.createTempFile(PREFIX_TEMP_FILE, SUFFIX_TEMP_FILE, fileFolder);
            }
        }
        return file;
    }
}
