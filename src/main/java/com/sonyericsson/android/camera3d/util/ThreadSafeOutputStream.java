package com.sonyericsson.android.camera3d.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream wrapper whose operations are serialized on the wrapper, so one thread can
 * close the stream while another is writing to it.
 */
public class ThreadSafeOutputStream extends OutputStream {

    private final OutputStream mDelegate;

    /**
     * @param delegate the stream that receives the data.
     */
    public ThreadSafeOutputStream(OutputStream delegate) {
        mDelegate = delegate;
    }

    @Override
    public synchronized void write(int b) throws IOException {
        mDelegate.write(b);
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
        mDelegate.write(b, off, len);
    }

    @Override
    public synchronized void flush() throws IOException {
        mDelegate.flush();
    }

    @Override
    public synchronized void close() throws IOException {
        mDelegate.close();
    }
}
