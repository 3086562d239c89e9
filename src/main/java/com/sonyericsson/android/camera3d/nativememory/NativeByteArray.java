package com.sonyericsson.android.camera3d.nativememory;

/**
 * Java object for native byte memory. this is fine-grained locking.
 */
public class NativeByteArray {

    static {
        // Loads the library that backs the native write, read, alloc and free methods, once,
        // before any instance can exist.
        System.loadLibrary("nativebytearray");
    }

    /**
     * Set only by release(); every accessor checks it, so the handle is never passed to native
     * code after it has been freed.
     */
    private boolean mReleased;
    private final long mMemoryHandle;
    private final int mLength;

    private NativeByteArray(long handle, int length) {
        mMemoryHandle = handle;
        mLength = length;
    }

    /**
     * Create a new instance. the size of array is fixed after.
     * @param length size of array.
     * @return the instance.
     */
    public static synchronized NativeByteArray newInstance(int length) {
        // Zero and negative sizes are rejected before anything is allocated natively.
        if (length <= 0) {
            throw new IllegalArgumentException("length should be the positive value.\n");
        }
        long handle = alloc(length);
        assert handle != 0;
        NativeByteArray array = new NativeByteArray(handle, length);
        return array;
    }

    /**
     * Return size of array.
     * @return length of array.
     */
    public synchronized int getLength() {
        if (mReleased) {
            throw new IllegalStateException("This object is already released.\n");
        }
        return mLength;
    }

    /**
     * Return the handle of the native memory.
     * @return the memory handle.
     */
    public synchronized long getMemoryHandle() {
        if (mReleased) {
            throw new IllegalStateException("This object is already released.\n");
        }
        return mMemoryHandle;
    }

    /**
     * Write byte array to array. This same to @writeTo(0, src, src.length).
     * @param src source array.
     */
    public synchronized void writeTo(byte[] src) {
        // A null src throws NullPointerException here; an empty src fails the length check below.
        writeTo(0, src, src.length);
    }

    /**
     * Write byte array to array. This same to @writeTo(pos, src, src.length).
     * @param src source array.
     */
    public synchronized void writeTo(int pos, byte[] src) {
        writeTo(pos, src, src.length);
    }

    /**
     * Write byte array to array.
     * @param pos position of array to write.
     * @param src source array.
     * @param length length to write.
     */
    public synchronized void writeTo(int pos, byte[] src, int length) {
        if (mReleased) {
            throw new IllegalStateException("This object is already released.\n");
        }
        if (pos < 0) {
            throw new IllegalArgumentException("pos is less than 0.\n");
        }
        if (length < 1) {
            throw new IllegalArgumentException("length is less than 1.\n");
        }
        if (length > src.length) {
            throw new IllegalArgumentException("length is larger than length of src.\n");
        }
        // The range written starts at pos and runs for length bytes, and it must end within
        // mLength. With mLength 10 and pos 8, length 2 passes and length 3 throws.
        if (pos + length > mLength) {
            throw new IllegalArgumentException("pos + length is larger than mLength.\n");
        }

        write(mMemoryHandle, pos, src, length);
    }

    /**
     * Read to dst byte array. the byte array size must not be shorter than mLength.
     * @param dst destination array.
     */
    public synchronized void readFrom(byte[] dst) {
        if (mReleased) {
            throw new IllegalStateException("This object is already released.\n");
        }
        // Copies exactly mLength bytes, so dst may be longer than that but never shorter.
        if (dst.length < mLength) {
            throw new IllegalArgumentException("Length of dst is shorter than mLength\n");
        }
        read(mMemoryHandle, dst, mLength);
    }

    /**
     * Read to dst byte array.
     * @param dst destination array.
     * @param length read length.
     */
    public synchronized void readFrom(byte[] dst, int length) {
        if (mReleased) {
            throw new IllegalStateException("This object is already released.\n");
        }
        if (length < 1) {
            throw new IllegalArgumentException("length is less than 1.\n");
        }
        if (dst.length < length) {
            throw new IllegalArgumentException("Length of dst is shorter than length\n");
        }
        if (length > mLength) {
            throw new IllegalArgumentException("length is larger than mLength.\n");
        }
        // Always reads from offset 0; there is no position argument.
        read(mMemoryHandle, dst, length);
    }

    /**
     * A second call does nothing. The flag is set before free(), so the object counts as released
     * even if free() throws IllegalArgumentException, which is swallowed here.
     */
    public synchronized void release() {
        if (!mReleased) {
            mReleased = true;
            try {
                free(mMemoryHandle);
            } catch (IllegalArgumentException e) {
                assert false;
            }
        }
    }

    private static native void write(long handle, int pos, byte[] src, int srcLength);

    private static native void read(long handle, byte[] dst, int dstLength);

    private static native long alloc(int length);

    private static native void free(long handle);

}
