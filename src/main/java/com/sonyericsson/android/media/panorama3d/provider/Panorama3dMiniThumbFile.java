package com.sonyericsson.android.media.panorama3d.provider;

import android.net.Uri;

import com.sonyericsson.android.camera3d.util.CameraEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

/**
 * The micro thumbnail cache of one thumbnail table: one file with a record of
 * {@link #BYTES_PER_MINI_THUMB} bytes per original id, at offset id * BYTES_PER_MINI_THUMB. A
 * record holds a used flag (1 byte), the magic (8 bytes), the JPEG length (4 bytes) and the JPEG.
 */
public class Panorama3dMiniThumbFile {
    /** Record size; a record's JPEG must fit into the 10000-byte buffer of the readers. */
    public static final int BYTES_PER_MINI_THUMB = 10000;

    private static final int HEADER_SIZE = 1 + 8 + 4;

    private static final HashMap<String, Panorama3dMiniThumbFile> sThumbFiles =
            new HashMap<String, Panorama3dMiniThumbFile>();

    private final File mFile;
    private RandomAccessFile mAccess;

    private Panorama3dMiniThumbFile(File file) {
        mFile = file;
    }

    /**
     * @param uri the thumbnail table's content Uri.
     * @return the cache file of that table.
     */
    public static synchronized Panorama3dMiniThumbFile instance(Uri uri) {
        String name = uri.getLastPathSegment();
        Panorama3dMiniThumbFile file = sThumbFiles.get(name);
        if (file == null) {
            File dir = new File(CameraEnvironment.getExternalStorages()[0], "DCIM/.3d_thumbnails");
            file = new Panorama3dMiniThumbFile(new File(dir, ".thumbdata-" + name));
            sThumbFiles.put(name, file);
        }
        return file;
    }

    /**
     * Closes every cache file; the next {@link #instance(Uri)} opens it again.
     */
    public static synchronized void reset() {
        for (Panorama3dMiniThumbFile file : sThumbFiles.values()) {
            file.close();
        }
        sThumbFiles.clear();
    }

    private RandomAccessFile access(boolean write) throws IOException {
        if (mAccess == null) {
            if (!mFile.exists()) {
                if (!write) {
                    return null;
                }
                mFile.getParentFile().mkdirs();
            }
            mAccess = new RandomAccessFile(mFile, "rw");
        }
        return mAccess;
    }

    private synchronized void close() {
        if (mAccess != null) {
            try {
                mAccess.close();
            } catch (IOException e) {
                // NOP
            }
            mAccess = null;
        }
    }

    /**
     * @param id the original id.
     * @return the magic stored for id, 0 when there is none.
     */
    public synchronized long getMagic(long id) {
        try {
            RandomAccessFile r = access(false);
            long pos = id * BYTES_PER_MINI_THUMB;
            if (r != null && pos + HEADER_SIZE <= r.length()) {
                r.seek(pos);
                if (r.readByte() == 1) {
                    return r.readLong();
                }
            }
        } catch (IOException e) {
            // no magic
        }
        return 0;
    }

    /**
     * Reads the micro thumbnail of id into data, from its start.
     *
     * @param id the original id.
     * @param data destination.
     * @return data, or null when there is no thumbnail for id or it does not fit.
     */
    public synchronized byte[] getMiniThumbFromFile(long id, byte[] data) {
        try {
            RandomAccessFile r = access(false);
            long pos = id * BYTES_PER_MINI_THUMB;
            if (r != null && pos + HEADER_SIZE <= r.length()) {
                r.seek(pos);
                if (r.readByte() == 1) {
                    r.readLong();
                    int length = r.readInt();
                    if (length > 0 && length <= data.length) {
                        r.readFully(data, 0, length);
                        return data;
                    }
                }
            }
        } catch (IOException e) {
            // no thumbnail
        }
        return null;
    }

    /**
     * Stores the micro thumbnail of id; a null data or a magic of 0 clears the record.
     *
     * @param data the JPEG, at most BYTES_PER_MINI_THUMB - 13 bytes.
     * @param id the original id.
     * @param magic nonzero value that marks the thumbnail.
     * @throws IOException when the file cannot be written.
     */
    public synchronized void saveMiniThumbToFile(byte[] data, long id, long magic)
            throws IOException {
        if (data != null && data.length > BYTES_PER_MINI_THUMB - HEADER_SIZE) {
            throw new IOException("Thumbnail too large: " + data.length);
        }
        RandomAccessFile r = access(true);
        r.seek(id * BYTES_PER_MINI_THUMB);
        boolean used = data != null && magic != 0;
        r.writeByte(used ? 1 : 0);
        r.writeLong(used ? magic : 0);
        r.writeInt(used ? data.length : 0);
        if (used) {
            r.write(data);
        }
    }
}
