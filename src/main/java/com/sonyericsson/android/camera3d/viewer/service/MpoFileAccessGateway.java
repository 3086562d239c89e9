package com.sonyericsson.android.camera3d.viewer.service;

import com.sonyericsson.android.camera3d.mpo.MpoReader;
import com.sonyericsson.android.camera3d.viewer.Constants;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Provide access to MPO file
 */
public class MpoFileAccessGateway {

    /**
     * Handle the MPO file. The constructor opens the MPO file, reads the file
     * structure and closes it. Image data is read on request by {@link #get},
     * which opens the file again for each request, so at most one file is
     * open at the same time across all instances.
     */
    public static class MpoFile {
        private final int mCount;

        private final String mFilename;

        private final int mRepresentativeIndex;

        private final Constants.Camera3DMpoType mMpoType;

        /**
         * @param filename The local pathname of an MPO file.
         * @throws IOException Some problems happened in I/O operation
         * @throws OutOfMemoryError Runs out of heap
         * @throws InterruptedException see java.lang.Thread
         * @throws ExecutionException see java.util.concurrent.Future
         * @throws TimeoutException see java.util.concurrent.Future
         */
        public MpoFile(String filename) throws OutOfMemoryError, IOException,
                MpoReader.MpoFormatException, InterruptedException, ExecutionException,
                TimeoutException {
            mFilename = filename;
            // The reader is closed in finally even if a getter throws. Because the fields are
            // final, a failure throws out of the constructor instead of leaving a partly filled
            // object.
            MpoReader mpoReader = MpoReader.openMpoFile(mFilename);
            try {
                mCount = mpoReader.getExtractJpegNum();
                mRepresentativeIndex = mpoReader.getRepresentativeImageIndex();
                // STEREO maps to PANORAMA3D and MULTIANGLE to MULTIANGLE. Any other type becomes
                // UNKNOWN, so the type is never null.
                switch (mpoReader.getMpoType()) {
                    case STEREO:
                        mMpoType = Constants.Camera3DMpoType.PANORAMA3D;
                        break;
                    case MULTIANGLE:
                        mMpoType = Constants.Camera3DMpoType.MULTIANGLE;
                        break;
                    default:
                        mMpoType = Constants.Camera3DMpoType.UNKNOWN;
                        break;
                }
            } finally {
                mpoReader.closeMpoFile();
            }
        }

        /**
         * Get data at the specified index.
         *
         * @param index Target index of the MPO file that you want to get as a bytes array.
         *
         * @return if the operation failed, the function will return null.
         */
        public byte[] get(int index) {
            // The lock is static and shared by all instances, so only one reader is open at a time
            // across every MpoFile.
            synchronized (mCriticalSection) {
                MpoReader mpoReader;
                try {
                    // The file is reopened on every call. Only open failures, including
                    // OutOfMemoryError, return null. Failures after opening are not caught here,
                    // though finally still closes the reader.
                    mpoReader = MpoReader.openMpoFile(mFilename);
                } catch (Exception e) {
                    // return null
                    return null;
                } catch (OutOfMemoryError e) {
                    // return null
                    return null;
                }
                try {
                    byte[] compressedData;
                    int length = mpoReader.getJpegDataLength(index);
                    compressedData = new byte[length];
                    mpoReader.getJpegData(index, compressedData);
                    return compressedData;
                } finally {
                    mpoReader.closeMpoFile();
                }
            }
        }

        /**
         * @return the number of JPEG images in this MPO file, possibly zero.
         */
        public int getCount() {
           return mCount;
        }

        /**
         * @return the filename as a string.
         */
        public String getFilename() {
            return mFilename;
        }

        /**
         * @return index of the representative image on this MPO file, possibly zero.
         */
        public int getRepresentativeIndex() {
            return mRepresentativeIndex;
        }

        /**
         * @return mpo type of this MPO file (e.g. multi-angle). This will not be null.
         */
        public Constants.Camera3DMpoType getMpoType() {
            return mMpoType;
        }
    }

    private static final String TAG = "MpoFileAccessGateway";

    /**
     * Guards every file open in get, across all MpoFile instances.
     */
    private static final Object mCriticalSection = new Object();

    /**
     * @param filename the filename
     * @return the MpoFile object, or null if the file could not be read.
     */
    public MpoFile open(String filename) {
        // Only Exception is caught, so an OutOfMemoryError from the constructor still propagates
        // out of open.
        MpoFile file = null;
        try {
            file = new MpoFile(filename);
        } catch (Exception e) {
            // Any failure while reading the file yields null.
        }
        return file;
    }
}
