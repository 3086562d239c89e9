/*
 * Keeps a pool of native byte buffers keyed by memory handle, plus a bounded deque of filled
 * "ready" buffers. A producer calls obtain for a free buffer, fills it and calls put. A consumer
 * calls pop for the newest ready buffer, and the older ones are marked free. recycle marks a
 * handle free again after use. assignBuffers fills the pool. mBuffers and the Entry flags are
 * guarded by synchronizing on mBuffers, while the deque does its own locking.
 */
package com.sonyericsson.android.camera3d;

import com.sonyericsson.android.camera3d.nativememory.NativeByteArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

public class ImageBuffer {

    private String TAG = ImageBuffer.class.getSimpleName();

    /**
     * mIsUsed marks a buffer as handed out. It is read and changed only inside
     * synchronized(mBuffers) blocks.
     */
    private static class Entry {
        final NativeByteArray mBuffer;
        private boolean mIsUsed;

        boolean isUsed() {
            return mIsUsed;
        }

        void retain() {
            mIsUsed = true;
        }

        void release() {
            mIsUsed = false;
        }

        Entry(NativeByteArray buffer) {
            mBuffer = buffer;
            mIsUsed = false;
        }
    }

    private final HashMap<Long, Entry> mBuffers;
    private final LinkedBlockingDeque<NativeByteArray> mReadyBufferQueue;

    /**
     * bufferLimit caps only the ready deque, not the pool size. A non-positive limit makes
     * LinkedBlockingDeque throw IllegalArgumentException.
     */
    public ImageBuffer(int bufferLimit){
        mBuffers = new HashMap<Long, Entry>();
        mReadyBufferQueue = new LinkedBlockingDeque<NativeByteArray>(bufferLimit);
    }

    public void assignBuffers(int bufferSize, int bufferCount){
        // Frees the previous set first, so old handles are no longer found by recycle and are
        // silently ignored there.
        releaseBuffers();
        synchronized(mBuffers) {
            for (int i = 0; i < bufferCount; i++) {
                NativeByteArray buffer = NativeByteArray.newInstance(bufferSize);
                mBuffers.put(Long.valueOf(buffer.getMemoryHandle()), new Entry(buffer));
            }
        }
    }

    public void releaseBuffers() {
        Collection<Entry> values;
        synchronized(mBuffers) {
            values = mBuffers.values();
            for (Entry e : values) {
                e.mBuffer.release();
            }
            mBuffers.clear();
        }
        mReadyBufferQueue.clear();
    }

    /**
     * Marks every entry free without freeing native memory, and drops all ready references.
     */
    public void recycleBuffers() {
        synchronized(mBuffers) {
            Collection<Entry> values = mBuffers.values();
            for (Entry e : values) {
                e.release();
            }
        }
        mReadyBufferQueue.clear();
    }

    public void recycle(final long memoryHandle) {
        Entry entry = null;
        synchronized(mBuffers) {
            entry = mBuffers.get(Long.valueOf(memoryHandle));
            if (entry != null) {
                entry.release();
            }
        }
    }

    /**
     * Hands out the first free entry in HashMap iteration order, which is unspecified. If none is
     * free, it blocks until a ready buffer arrives and takes the oldest one. That buffer stays
     * marked used. Returns null if interrupted.
     */
    public NativeByteArray obtain() {
        synchronized(mBuffers) {
            // See if there is one we can get
            for (Entry e : mBuffers.values()) {
                if (!e.isUsed()) {
                    e.retain();
                    return e.mBuffer;
                }
            }
        }

        // There were none to give out.
        // Wait for one if there are no buffers in the ready queue
        NativeByteArray buffer = null;
        try {
            buffer = mReadyBufferQueue.takeFirst();
        } catch (InterruptedException e) {
        }
        return buffer;
    }

    /**
     * Retries until the offer succeeds, evicting and freeing the oldest ready buffer on each
     * failure. Example with limit 2 holding A,B: put C drops A, then the queue is B,C.
     */
    public void put(NativeByteArray buffer) {
        boolean soughtSuccess = false;
        do {
            soughtSuccess = mReadyBufferQueue.offerLast(buffer);
            if (!soughtSuccess) {
                // Release oldest buffer
                NativeByteArray old = mReadyBufferQueue.pollFirst();
                if(old != null) {
                    recycle(old.getMemoryHandle());
                }
            }
        } while (!soughtSuccess);
    }

    /**
     * drainTo removes the ready buffers oldest first, so the last element is the newest. With
     * A,B,C queued, it returns C and marks A and B free. An empty deque blocks, and the method
     * returns null if interrupted.
     */
    public NativeByteArray pop() {
        List<NativeByteArray> list = new ArrayList<NativeByteArray>();
        NativeByteArray buffer = null;
        int qsize = mReadyBufferQueue.drainTo(list);
        if (qsize > 0) {
            buffer = list.remove(qsize - 1);
            // Release other ready buffers
            for (NativeByteArray a : list) {
                recycle(a.getMemoryHandle());
            }
        } else {
            try {
                buffer = mReadyBufferQueue.takeFirst();
            } catch (InterruptedException e) {}
        }
        return buffer;
    }
}
