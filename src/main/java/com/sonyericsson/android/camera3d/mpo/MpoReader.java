package com.sonyericsson.android.camera3d.mpo;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Reads an MPO file (CIPA DC-007): the MP Index IFD in the APP2 "MPF\0" segment of the first
 * image lists every image with its attribute, size and offset (relative to the MP endian field;
 * 0 for the first image).
 */
public class MpoReader {

    /**
     * The file is not an MPO file, or its MP index does not match the file.
     */
    public static class MpoFormatException extends Exception {
        private static final long serialVersionUID = 1L;

        public MpoFormatException(String detailMessage) {
            super(detailMessage);
        }
    }

    /** Time allowed for reading the MP index. */
    private static final long OPEN_TIMEOUT_MS = 5000;

    private static final int TAG_NUMBER_OF_IMAGES = 0xB001;
    private static final int TAG_MP_ENTRY = 0xB002;
    private static final int MP_ENTRY_SIZE = 16;
    private static final int FLAG_REPRESENTATIVE = 1 << 29;
    private static final int TYPE_MASK = 0xFFFFFF;
    private static final int TYPE_DISPARITY = 0x020002;
    private static final int TYPE_MULTI_ANGLE = 0x020003;

    private RandomAccessFile mFile;
    private int[] mAttributes;
    private int[] mSizes;
    /** Absolute file offsets of the images. */
    private long[] mOffsets;

    private MpoReader(RandomAccessFile file) {
        mFile = file;
    }

    /**
     * Opens an MPO file and reads its MP index.
     *
     * @param path path of the MPO file.
     * @return the reader; close it with {@link #closeMpoFile()}.
     * @throws IOException the file cannot be read.
     * @throws MpoFormatException the file is no MPO file or is truncated.
     * @throws InterruptedException interrupted while waiting for the index.
     * @throws ExecutionException reading the index failed otherwise.
     * @throws TimeoutException reading the index took longer than 5 seconds.
     */
    public static MpoReader openMpoFile(String path) throws IOException, MpoFormatException,
            InterruptedException, ExecutionException, TimeoutException {
        final MpoReader reader = new MpoReader(new RandomAccessFile(path, "r"));
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
            public Void call() throws IOException, MpoFormatException {
                reader.readIndex();
                return null;
            }
        });
        Thread thread = new Thread(task, "MpoReader");
        thread.start();
        boolean opened = false;
        try {
            task.get(OPEN_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            opened = true;
        } catch (ExecutionException e) {
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            } else if (e.getCause() instanceof MpoFormatException) {
                throw (MpoFormatException) e.getCause();
            }
            throw e;
        } finally {
            if (!opened) {
                task.cancel(true);
                reader.mFile.close();
            }
        }
        return reader;
    }

    private void readIndex() throws IOException, MpoFormatException {
        long fileLength = mFile.length();
        if (mFile.readUnsignedShort() != 0xFFD8) {
            throw new MpoFormatException("No SOI");
        }
        // Walk the first image's segments up to SOS, looking for APP2 "MPF\0".
        while (true) {
            int marker = mFile.readUnsignedShort();
            if ((marker & 0xFF00) != 0xFF00 || marker == 0xFFDA || marker == 0xFFD9) {
                throw new MpoFormatException("No MP index");
            }
            int length = mFile.readUnsignedShort();
            long next = mFile.getFilePointer() + length - 2;
            if (marker == 0xFFE2 && length >= 16) {
                byte[] id = new byte[4];
                mFile.readFully(id);
                if (id[0] == 'M' && id[1] == 'P' && id[2] == 'F' && id[3] == 0) {
                    long base = mFile.getFilePointer();
                    byte[] mpf = new byte[length - 6];
                    mFile.readFully(mpf);
                    readMpIndex(ByteBuffer.wrap(mpf), base, fileLength);
                    return;
                }
            }
            mFile.seek(next);
        }
    }

    private void readMpIndex(ByteBuffer bb, long base, long fileLength)
            throws MpoFormatException {
        try {
            int endian = bb.getInt(0);
            if (endian == 0x49492A00) {
                bb.order(ByteOrder.LITTLE_ENDIAN);
            } else if (endian != 0x4D4D002A) {
                throw new MpoFormatException("Bad MP endian");
            }
            int ifd = bb.getInt(4);
            int count = bb.getShort(ifd) & 0xFFFF;
            int numberOfImages = -1;
            int entryOffset = -1;
            for (int i = 0; i < count; i++) {
                int entry = ifd + 2 + i * 12;
                int tag = bb.getShort(entry) & 0xFFFF;
                if (tag == TAG_NUMBER_OF_IMAGES) {
                    numberOfImages = bb.getInt(entry + 8);
                } else if (tag == TAG_MP_ENTRY) {
                    entryOffset = bb.getInt(entry + 8);
                }
            }
            if (numberOfImages <= 0 || entryOffset < 0) {
                throw new MpoFormatException("No MP entries");
            }
            mAttributes = new int[numberOfImages];
            mSizes = new int[numberOfImages];
            mOffsets = new long[numberOfImages];
            for (int i = 0; i < numberOfImages; i++) {
                int entry = entryOffset + i * MP_ENTRY_SIZE;
                mAttributes[i] = bb.getInt(entry);
                mSizes[i] = bb.getInt(entry + 4);
                int offset = bb.getInt(entry + 8);
                mOffsets[i] = offset == 0 ? 0 : base + (offset & 0xFFFFFFFFL);
                if (mSizes[i] <= 0 || mOffsets[i] + mSizes[i] > fileLength) {
                    throw new MpoFormatException("Image " + i + " is out of the file");
                }
            }
        } catch (IndexOutOfBoundsException e) {
            throw new MpoFormatException("Broken MP index");
        }
    }

    /**
     * @return the number of images in the file.
     */
    public int getExtractJpegNum() {
        return mSizes.length;
    }

    /**
     * @return the index of the image flagged representative, 0 when none is.
     */
    public int getRepresentativeImageIndex() {
        for (int i = 0; i < mAttributes.length; i++) {
            if ((mAttributes[i] & FLAG_REPRESENTATIVE) != 0) {
                return i;
            }
        }
        return 0;
    }

    /**
     * @return STEREO for disparity images, MULTIANGLE for multi-angle images, else UNKNOWN.
     */
    public MpoType getMpoType() {
        for (int attribute : mAttributes) {
            if ((attribute & TYPE_MASK) == TYPE_DISPARITY) {
                return MpoType.STEREO;
            } else if ((attribute & TYPE_MASK) == TYPE_MULTI_ANGLE) {
                return MpoType.MULTIANGLE;
            }
        }
        return MpoType.UNKNOWN;
    }

    /**
     * @param index image index.
     * @return the length of that image's JPEG data.
     */
    public int getJpegDataLength(int index) {
        return mSizes[index];
    }

    /**
     * Reads one image's JPEG data.
     *
     * @param index image index.
     * @param data destination of at least {@link #getJpegDataLength(int)} bytes.
     * @return the number of bytes read.
     * @throws IllegalStateException when the file is closed or cannot be read.
     */
    public int getJpegData(int index, byte[] data) {
        if (mFile == null) {
            throw new IllegalStateException("Closed");
        }
        try {
            mFile.seek(mOffsets[index]);
            mFile.readFully(data, 0, mSizes[index]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return mSizes[index];
    }

    /**
     * Closes the file.
     *
     * @throws IllegalStateException when already closed or closing fails.
     */
    public void closeMpoFile() {
        if (mFile == null) {
            throw new IllegalStateException("Already closed");
        }
        try {
            mFile.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            mFile = null;
        }
    }
}
