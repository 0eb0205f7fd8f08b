/*
 * Presents one protocol's share of a shared input stream as its own InputStream. The
 * InputStreamHandler calls readBytes with each frame's payload length. Reads then take bytes
 * straight from the shared stream until that count is used up, and owner.done() then lets the
 * handler read the next header. Readers with nothing owed block on the lock until readBytes or
 * close wakes them.
 */
package renmeto.lib;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStreamDemultiplexer.java
 */

public class InputStreamDemultiplexer extends InputStream {

    InputStream is;
    InputStreamOwner owner;
    /**
     * Payload bytes handed to this stream and not yet read; zero means there is nothing to
     * deliver.
     */
    int toBeRead = 0;
    Object lock = new Object();
    boolean closed = false;

    public InputStreamDemultiplexer(InputStream is, InputStreamOwner owner) {
        this.is = is;
        this.owner = owner;
    }
    
    public int available() throws IOException {
    	if (closed) throw new StreamClosedException("Stream is closed");
        synchronized (lock) {
            if (toBeRead == 0) return 0;
            // Capped at toBeRead, so bytes of the following frame are never reported as readable
            // here.
            return Math.min(toBeRead, is.available());
        }
    }

    public void close() throws IOException {
        synchronized (lock) {
            closed = true;
            lock.notifyAll();
        }
    }

    public void mark(int x) {
    }

    public boolean markSupported() {
        return false;
    }

    public int read() throws IOException {
    	if (closed) throw new StreamClosedException("Stream is closed");
        synchronized (lock) {
            if (toBeRead > 0) {
                toBeRead--;
                int res = is.read();
                // The last owed byte releases the handler, which stays blocked until this frame is
                // consumed.
                if (toBeRead == 0) owner.done();
                return res;
            } else {
                try {
                    lock.wait();
                    // Retrying through read() re-checks closed, so a close() during the wait ends
                    // in StreamClosedException.
                    return read();
                } catch (InterruptedException ie) {
                	throw new StreamClosedException("IO problem occured");
                }
            }
        }
    }

    public int read(byte[] buf) throws IOException {
        return read(buf, 0, buf.length);
    }

    public int read(byte[] buf, int offset, int length) throws IOException {
    	if (closed) throw new StreamClosedException("Stream is closed");
    	if (buf.length == 0) return 0;
    	if (length == 0) return 0;
        int n; 
        synchronized (lock) {
            n = available();
            if (n > length) {
                for (int i=0; i<length; i++) {
                    buf[offset + i] = (byte) read();
                }
                return length;
            }
            int off = 0;
            // When nothing is available, block for one byte, then take whatever has arrived.
            // Example: length 8 with 3 more bytes available afterwards gives rlen = min(3+1, 8) =
            // 4.
            if (n == 0) {
                buf[offset] = (byte) read();
                off = 1;
                n = available();
            }
        
            int rlen = Math.min(n+off, length); 

            for (int i=off; i<rlen; i++) {
                buf[offset + i] = (byte) read();
            }
        
            return rlen;
        }
    }

    public void reset() throws IOException {
        throw new IOException("Mark is not supported");
    }

    /**
     * Always skips nothing, so data must be read to be consumed; unread bytes keep the handler
     * waiting.
     */
    public long skip(long n) throws IOException {
    	if (closed) throw new StreamClosedException("Stream is closed");
        // THINK: is there justification to implement this?
        return 0;
    }

    void readBytes(int nbytes) {
        synchronized (lock) {
            toBeRead += nbytes;
            lock.notify();
        }
    }
}
