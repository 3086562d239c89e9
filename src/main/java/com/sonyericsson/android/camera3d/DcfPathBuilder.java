/*
 * Assigns DCF-style storage paths of the form DCIM/NNNANDRO/PREFIX_NNNN under a settable root.
 * startScan runs search on a background thread. The scan makes the DCIM directory if needed, picks
 * the highest-numbered valid NNNANDRO directory (creating 100ANDRO when none exists) and records
 * the highest file number in it, with the two filters carrying the running maximum while File.list
 * walks the entries. assignImageFilePath then hands out the next number from that shared state,
 * rolling over to a new directory after 9999, and returnUnusedFile gives a number back. Paths can
 * be assigned only once a scan has finished.
 */
package com.sonyericsson.android.camera3d;

import android.os.Environment;

import com.sonyericsson.android.camera3d.util.CameraLogger;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Locale;

/**
 * DcfPathBuilder class
 */
public class DcfPathBuilder {
    private static final String TAG = "DcfPathBuilder"; // Debug

    // Assign data for saving operation.
    public static final int LENGTH_OF_DIR_NAME = 8;
    /**
     * Directory numbers are the first three characters of an eight-character name such as
     * 100ANDRO, so valid numbers run from 100 to 999.
     */
    public static final int MIN_DIR_NAME = 100;
    public static final int MAX_DIR_NAME = 999;
    /**
     * File numbers sit at characters 4 to 7 of a twelve-character name, for example 0042 in
     * DSC_0042.JPG, within 1 to 9999.
     */
    public static final int MIN_FILE_NAME = 1;
    public static final int MAX_FILE_NAME = 9999;
    public static final int LENGTH_OF_FILE_NAME = 12;
    public static final int TYPE_PICTURE = 0;
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_MPO = 2;
    public static final String DCF_FILE_NAME_FREE_WORD_PICTURE = "DSC_";
    public static final String DCF_FILE_NAME_FREE_WORD_MOVIE = "MOV_";
    public static final String DCF_FILE_NAME_FREE_WORD_MPO = "MPO_";
    public static final String DCF_DIR_NAME_FREE_WORD = "ANDRO";

    /**
     * Created when the class loads, so the root defaults to the external storage path read at that
     * time.
     */
    private static DcfPathBuilder sInstance = new DcfPathBuilder();
    private String mRootDirectory;
    
    /**
     * Both stay null until a scan sets them, and a null value makes assignImageFilePath return
     * null instead of a path. mDirNo is the directory in use and mFileNo is the last number handed
     * out in it.
     */
    private Integer mDirNo;
    private Integer mFileNo;
    
    private Thread mPathScanner;
    /**
     * mIsScanned tells assignImageFilePath whether it may run, and mIsScanning keeps startScan
     * from starting a second scanner.
     */
    boolean mIsScanned;
    boolean mIsScanning;
    
    private DcfImageDirNameFilter mDirNameFilter;
    private DcfImageFileNameFilter mFileNameFilter;
    
    private DcfPathBuilder() {
        mRootDirectory = Environment.getExternalStorageDirectory().getPath();
        mDirNo = null;
        mFileNo = null;
        mPathScanner = null;
        mIsScanned = false;
        mIsScanning = false;
        mDirNameFilter = new DcfImageDirNameFilter();
        mFileNameFilter = new DcfImageFileNameFilter();
    }
    
    /**
     * Gets the singleton reference.
     * 
     * @return DcfPathBuilder
     */
    public static DcfPathBuilder getInstance() {
        return sInstance;
    }

    /**
     * Start to scan dir&file.
     */
    public final void startScan() {
        // A scan that is already running is left alone. Otherwise mIsScanned is cleared first, so
        // path requests throw until the new scan completes.
        if (!mIsScanning) {
            mIsScanned = false;
            mPathScanner = new Thread(new Runnable() {
                @Override
                public void run() {
                    mIsScanning = true;
                    search();
                    // Set even when search returned null, so a finished scan can still leave the
                    // numbers null.
                    mIsScanned = true;
                    mIsScanning = false;
                }
            }, "DCF Path Builder");
            mPathScanner.start();
        }
    }

    /**
     * Cancel scan of dir&file.
     */
    public final void cancel() {
        if (mIsScanning) {
            mIsScanned = false;
            mIsScanning = false;
            mPathScanner.interrupt();
            try {
                // join blocks until the scanner thread ends, so mPathScanner is cleared only after
                // that thread has stopped.
                mPathScanner.join();
            } catch (InterruptedException e) {
                CameraLogger.e(TAG, "cancel: ", e);
            } finally {
                mPathScanner = null;
            }
        }
    }
    
    /**
     * Search photo directory in the root directory.
     * 
     * @return The directory path.
     */
    public final String search() {
        // Returns the chosen directory's absolute path, or null when DCIM or a new image directory
        // cannot be created.
        final File externalRootDir = new File(getDcimDirectory());
        boolean status = true;
        if (!externalRootDir.isDirectory()) {
            if (!externalRootDir.mkdirs()) {
                status = false;
            }
        }
        String dirName = null;
        if (status) {
            dirName = searchImageDir(getDcimDirectory());
        }
        return dirName;
    }

    /**
     * Search photo directory from dir filter.
     * 
     * @param rootDirectoryName
     *            The root directory.
     * @return The image directory path.
     */
    private String searchImageDir(String rootDirectoryName) {
        String destinationDirectoryName = null;
        final File rootDirectory = new File(rootDirectoryName);

        // The filter keeps its maximum between calls, so it is reset to the lowest valid number
        // before each listing. Entries below the running maximum are rejected, which leaves mDirNo
        // at the highest valid directory whatever the listing order.
        mDirNameFilter.mDirNo = MIN_DIR_NAME;
        String[] paths = rootDirectory.list(mDirNameFilter);
        if ((null == paths) || (paths.length == 0)) {
            // No directory yet, the first one created is MIN_DIR_NAME.
            mDirNo = MIN_DIR_NAME - 1;
            return createImageDir();
        } else {
            // OK, Directory exists.
            mDirNo = mDirNameFilter.mDirNo;
            // mDirName is read only when this listing accepted at least one entry, so a value left
            // over from an earlier scan is never used.
            destinationDirectoryName = mDirNameFilter.mDirName;
            // The file number is then scanned inside the chosen directory, for example
            // DCIM/103ANDRO when both 101ANDRO and 103ANDRO exist.
            searchImageNo(rootDirectoryName + "/"
                    + new File(destinationDirectoryName).getName());
            return destinationDirectoryName;
        }
    }

    /**
     * Search file no. in the directory.
     * 
     * @param destinationDirectoryName
     *            The directory to search.
     */
    private void searchImageNo(String destinationDirectoryName) {
        final File destinationDirectory = new File(destinationDirectoryName);
        // Reset in the same way as the directory filter, so the filter ends holding the highest
        // number among matching names.
        mFileNameFilter.mFileNo = MIN_FILE_NAME;
        String[] paths = destinationDirectory.list(mFileNameFilter);
        if ((null == paths) || (paths.length == 0)) {
            // With no numbered files, the next assigned number will be 1.
            mFileNo = 0;
        } else {
            mFileNo = mFileNameFilter.mFileNo;
        }
    }

    /**
     * Requests to create photo directory.
     * 
     * @return The directory path.
     */
    private String createImageDir() {
        String imagePath = null;
        // mDirNo advances before the range check: 99 becomes 100 and yields 100ANDRO. Past 999, no
        // directory is made and null is returned.
        mDirNo++;
        if (mDirNo <= MAX_DIR_NAME) {
            File dir = new File(getDcimDirectory(),
                    String.format(Locale.US, "%03d", mDirNo) + DCF_DIR_NAME_FREE_WORD);
            // Only a successful mkdirs restarts file numbering at 0 in the new directory.
            if (dir.mkdirs()) {
                mFileNo = 0;
                imagePath = dir.getAbsolutePath();
            }
        }
        return imagePath;
    }

    /**
     * Requests to decrement of the file number.
     */
    public void returnUnusedFile() {
        // Takes back the increment made by assignImageFilePath when that number went unused, never
        // going below 0.
        mFileNo--;
        if (mFileNo < 0) {
            mFileNo = 0;
        }
    }

    /**
     * Requests to assign the image file path to save the picture.
     * 
     * @param type
     *            The type of shooting (photo, video, MPO)
     * @return The file path
     * @throws IOException
     *             The exception by fail directory creation.
     */
    public String assignImageFilePath(int type) throws IOException {
        String filePath = null;
        // The numbers are null when the scan could not create a needed directory, and in that case
        // null is returned without throwing.
        if ((mIsScanned) && (mFileNo != null) && (mDirNo != null)) {
            mFileNo++;
            // On rollover, the request after 9999 makes the next directory, which resets mFileNo
            // to 0, and the increment below makes it 1. So 101ANDRO/DSC_9999 is followed by
            // 102ANDRO/DSC_0001.
            if (mFileNo > MAX_FILE_NAME) {
                if (createImageDir() != null) {
                    mFileNo++;
                } else {
                    // Fail permittion for adding file.
                    return null;
                }
            }
            filePath = getDcimDirectory();
            filePath += "/" + String.format(Locale.US, "%03d", mDirNo) + DCF_DIR_NAME_FREE_WORD
                    + "/";
            switch (type) {
                case TYPE_PICTURE:
                    filePath += DCF_FILE_NAME_FREE_WORD_PICTURE;
                    break;
                case TYPE_VIDEO:
                    filePath += DCF_FILE_NAME_FREE_WORD_MOVIE;
                    break;
                case TYPE_MPO:
                    filePath += DCF_FILE_NAME_FREE_WORD_MPO;
                    break;
                // Any other type returns null after the file number has already been advanced.
                default:
                    return null;
            }
            // No extension is added. With mDirNo 101 and mFileNo 42, a picture path ends in
            // /DCIM/101ANDRO/DSC_0042.
            filePath += String.format(Locale.US, "%04d", mFileNo);
        } else if (mIsScanned == false) {
            // Reached only before a scan has completed. A scanned builder with null numbers falls
            // through and returns null.
            throw new IOException("Not yet scanned.");
        } 
        return filePath;
    }
    
    /**
     * Sets the destination to save the picture.
     * 
     * @param destination
     *            The destination
     */
    public void setDestinationToSave(String destination) {
        // Changing the root does not trigger a rescan, so the numbers from the last scan stay in
        // use until startScan runs again.
        mRootDirectory = destination;
    }

    /**
     * Gets the destination to save the picture.
     * 
     * @return The saving destination.
     */
    public String getDestinationToSave() {
        return mRootDirectory;
    }

    /**
     * Get DCIM directory
     * 
     * @return DCIM directory
     */
    public String getDcimDirectory() {
        // Every scanned and assigned path is built from this, so all of them follow the current
        // root.
        return mRootDirectory + "/" + Environment.DIRECTORY_DCIM;
    }
    
    /**
     * Get thumbnail directory
     * 
     * @return Thumbnail directory
     */
    public String getThumbnailDirectory() {
        return getDcimDirectory() + "/.3d_thumbnails";
    }
    
    public String getTempThumbnailDirectory() {
        return getThumbnailDirectory() + "/" + "temp";
    }
    
    public boolean isCurrentStorage(String path) {
        // Uses exact string comparison, so a trailing slash or any other spelling of the same path
        // gives false.
        return (getDestinationToSave().equals(path));
    }

    /**
     * Filters filenames from the photo directory list.
     */
    protected static class DcfImageFileNameFilter implements FilenameFilter {
        public int mFileNo;
        @Override
        public boolean accept(File dir, String filename) {
            boolean ret = false;
            try {
                // Only the length and the four digits are checked, not the prefix or extension, so
                // IMG_0007.JPG also counts as number 7.
                if (filename.length() != LENGTH_OF_FILE_NAME) {
                    ret = false;
                } else {
                    int no = Integer.parseInt((String) filename.subSequence(4, 8));
                    // Accepting only numbers at or above the running maximum keeps mFileNo at the
                    // largest value, whatever order File.list uses.
                    if ((mFileNo <= no) && (MIN_FILE_NAME <= no) && (no <= MAX_FILE_NAME)) {
                        mFileNo = no;
                        ret = true;
                    } else {
                        ret = false;
                    }
                }
            } catch (NumberFormatException ex) {
                ret = false;
            }
            return ret;
        }
    }

    /**
     * Filters directory names from the photo folder.
     */
    protected static class DcfImageDirNameFilter implements FilenameFilter {
        public int mDirNo;
        public String mDirName;

        @Override
        public boolean accept(File dir, String filename) {
            // Only directories count. Plain files with matching names are rejected.
            File file = new File(dir, filename);
            boolean ret = false;
            if (file.isDirectory()) {
                if (filename.length() != LENGTH_OF_DIR_NAME) {
                    ret = false;
                } else {
                    try {
                        // Takes the leading three characters as the number, for example 101 from
                        // 101ANDRO. Non-digits throw NumberFormatException, which rejects the
                        // entry.
                        int no = Integer.parseInt((String) filename.subSequence(0, 3));
                        if ((MIN_DIR_NAME <= no) && (no <= MAX_DIR_NAME)) {
                            String nowFormat = String.format(Locale.US, "%03d", no)
                                    + DCF_DIR_NAME_FREE_WORD;
                            // The name is rebuilt from the number and compared ignoring case, so
                            // 101andro is accepted but 101ABCDE is not.
                            if (nowFormat.equalsIgnoreCase(filename)) {
                                if (mDirNo <= no) {
                                    mDirNo = no;
                                    mDirName = file.getAbsolutePath();
                                    ret = true;
                                } else {
                                    ret = false;
                                }
                            } else {
                                ret = false;
                            }
                        } else {
                            ret = false;
                        }
                    } catch (NumberFormatException e) {
                        ret = false;
                    }
                }
            } else {
                ret = false;
            }
            return ret;
        }
    }
}
