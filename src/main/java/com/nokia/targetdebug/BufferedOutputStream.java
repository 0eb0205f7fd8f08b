/*
 * Collects every written byte in an in-memory buffer and passes the whole batch to the wrapped
 * stream only on flush, so the wrapped stream sees one write per flush rather than one per byte.
 */
package com.nokia.targetdebug;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BufferedOutputStream extends OutputStream {

    private final OutputStream os;
    private ByteArrayOutputStream baos = new ByteArrayOutputStream();

    public BufferedOutputStream(OutputStream os) {
        this.os = os;
    }

    public void write(int b) throws IOException {
        synchronized (this) {
            baos.write(b);
        }
    }

    public void close() throws IOException {
        os.close();
    }

    public void flush() throws IOException {
        synchronized (this) {
            byte[] raw = baos.toByteArray();
            // A buffer over 128 bytes is replaced with a new one, because reset would keep its
            // grown internal array.
            if (baos.size() > 128) {
                // Really free memory in case of large writes
                baos = null;
                baos = new ByteArrayOutputStream();
            } else {
                // Just reset count
                baos.reset();
            }

            os.write(raw);
            os.flush();
        }
    }
}
