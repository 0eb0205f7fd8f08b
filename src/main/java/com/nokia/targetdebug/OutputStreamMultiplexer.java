/*
 * Buffers the writes for one channel and sends them on each flush as a frame to the shared
 * underlying stream. A frame is a four-byte length counting the type byte plus payload, then the
 * type byte, then the payload. The static sharedLock keeps frames from all instances apart, while
 * each instance lock guards only its own buffer.
 */
package com.nokia.targetdebug;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import renmeto.lib.StreamClosedException;

public class OutputStreamMultiplexer extends OutputStream {

    static Object sharedLock = new Object();

    Object lock = new Object();
    boolean closed = false;
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    DataOutputStream out;
    byte type;

    /** Creates a new instance of OutputStreamMultiplexer */
    public OutputStreamMultiplexer(byte type, OutputStream os) {
        renmeto.lib.Logger.log("create OutputStreamMultiplexer for protool " + type);
        this.type = type;
        this.out = new DataOutputStream(os);
    }

    public void write(int i) throws IOException {
        if (closed) {
            throw new StreamClosedException("Stream is closed");
        }

        synchronized (lock) {
            os.write(i);
        }
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        if (closed) {
            throw new StreamClosedException("Stream is closed");
        }
        synchronized (lock) {
            os.write(b, off, len);
        }
    }

    public void flush() throws IOException {
        if (closed) {
            throw new StreamClosedException("Stream is closed");
        }
        synchronized (lock) {
            byte[] result = os.toByteArray();
            synchronized (sharedLock) {
                // For example, 5 buffered bytes of type 1 send length 6, the byte 1, then the 5
                // bytes. An empty buffer still sends length 1 and the type byte.
                out.writeInt(result.length + 1);
                out.write(type);
                out.write(result);
                out.flush();
            }
            os.reset();
        }
    }

    /**
     * Only marks the stream closed, so later writes and flushes throw. The underlying stream stays
     * open.
     */
    public void close() throws IOException {
        synchronized (lock) {
            closed = true;
        }
    }
}
