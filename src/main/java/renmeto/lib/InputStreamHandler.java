/*
 * Reads framed data from one input stream on its own thread and hands each frame's payload to the
 * demultiplexer for its protocol id. A frame starts with a 5-byte header: a big-endian int length
 * that counts the id byte plus the payload, then the id. The handler passes length minus one to
 * the matching stream, then waits on its lock until that stream's reader calls done(), so header
 * reads and payload reads never interleave. Any IOException ends the loop and is reported to the
 * ErrorHandler.
 */
package renmeto.lib;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * InputStreamHandler.java
 */

public class InputStreamHandler extends Thread implements InputStreamOwner, Protocols {

    DataInputStream is;
    Object lock = new Object();
    /**
     * True while a delivered payload is still unread; ConnectionMonitor also reads it to skip
     * pinging.
     */
    boolean wait = false;
    boolean cont = true;

    InputStreamDemultiplexer jamStream;
    InputStreamDemultiplexer kdwpStream;
    InputStreamDemultiplexer streamsStream;
    InputStreamDemultiplexer emulatorConnStream;
    InputStreamDemultiplexer pingStream;
    ErrorHandler errorHandler;
    ConnectionMonitor connectionMonitor = null;
    /**
     * Demultiplexers for ids from FIRST_AVAILABLE_PROTOCOL_ID up, keyed by Integer id and created
     * on request.
     */
    Hashtable extraStreams = new Hashtable();
    /**
     * Passed as exitVM on I/O errors; run() forces it false for bad headers and then restores it.
     */
    boolean fatal = true;
    
    /**
     * Holds one frame header: four length bytes and one protocol id byte.
     */
    private byte[] buf = new byte[5];
    
    public InputStreamHandler(InputStream is) {
    	super("InputStreamHandler");
        this.is = new DataInputStream(is);
        jamStream = new InputStreamDemultiplexer(is, this);
        kdwpStream = new InputStreamDemultiplexer(is, this);
        streamsStream = new InputStreamDemultiplexer(is, this);
        emulatorConnStream = new InputStreamDemultiplexer(is, this);
        pingStream = new InputStreamDemultiplexer(is, this);
    }
    public void setType(boolean fatal) {
        this.fatal = fatal;
    }
    public InputStream getJAMInputStream() {
        return jamStream;
    }

    public InputStream getKDWPInputStream() {
        return kdwpStream;
    }

    public InputStream getStreamsInputStream() {
        return streamsStream;
    }

    public InputStream getEmulatorConnInputStream() {
        return emulatorConnStream;
    }

    public InputStream getPingInputStream() {
        return pingStream;
    }

    /**
     * Lower ids return null. Each id gets one stream, created on the first call and reused after
     * that. A stream must exist before its first frame arrives, or run() rejects the frame as
     * unknown.
     */
    public synchronized InputStream getProtocolInputStream(byte id) {
        if (id < FIRST_AVAILABLE_PROTOCOL_ID) {
            return null;
        }
        Integer key = new Integer(id);
        InputStream s = (InputStream) extraStreams.get(key);
        if (s == null) {
            s = new InputStreamDemultiplexer(is, this);
            extraStreams.put(key, s);
        }
        return s;
    }

    public void setErrorHandler(ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }
    public void setConnectionMonitor(ConnectionMonitor connectionMonitor) {
        this.connectionMonitor = connectionMonitor;
    }

    public void run() {
    	Logger.log("InputStreamHandler running.");
    	boolean oldFatal = fatal;
        while (cont) {
            try {
                int len = 0;
                // Loops because a single read may return fewer than the five header bytes.
                while (len != buf.length) {
	                int l1 = this.is.read(buf, len, buf.length - len);
	                if (l1 == -1) {
	                	throw new IOException("EOF on stream [InputStreamHandler]");
	                }
	                len += l1;
                }
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf));
                // Example: header bytes 00 00 00 06 01 give length 6 and id 1 (KDWP), so five
                // payload bytes follow.
                len = dis.readInt();
                Logger.log("is length = " + len);
                byte id = (byte) dis.read();
				Logger.log("is protocol = " + id);
                if (connectionMonitor != null) {
                    // this is only to reset the timer
                    connectionMonitor.reset();
                }
                // Drops the id byte; a header length of zero leaves -1, which is reported as
                // non-fatal.
                len--;
                if (len < 0) {
                	fatal = false;
                	throw new StreamClosedException("-ve length for protocol " + id + " (resync?)");
                }
                synchronized (lock) {
                    // Set before the bytes are handed over, so a done() from a fast reader cannot
                    // be overwritten by a later true.
                    wait = len > 0;
                }
                Logger.log("is processing...");
                switch (id) {
                    case JAM:
                        jamStream.readBytes(len);
                        break;
                    case KDWP:
                        kdwpStream.readBytes(len);
                        break;
                    case STREAM:
                        streamsStream.readBytes(len);
                        break;
                    case EMULATOR_CONNECTION_MANAGER:
                        emulatorConnStream.readBytes(len);
                        break;
                    case PING:
                        pingStream.readBytes(len);
                        break;
                    default:
                        Logger.log("Protocol not directly known, check extra streams");
                        Integer i = new Integer(id);
                        InputStreamDemultiplexer s = (InputStreamDemultiplexer) extraStreams.get(i);
                        if (s != null) {
                            Logger.log("Found handler in extra streams for protocol " + id);
                            s.readBytes(len);
                        } else {
                            Logger.log("Unknown packet["+id+"] throwing exception");
                            fatal = false;
                            throw new StreamClosedException("Unknown packet [" + id + "]");
                        }
                }
                synchronized (lock) {
                    try {
                        // Checking wait under the lock covers a done() that already ran: it
                        // cleared the flag, so no wait happens. An empty payload never sets the
                        // flag.
                        if (wait) {
                            lock.wait();
                        }
                    } catch (InterruptedException ie) {
                        // ignore
                    }
                }
            } catch (InterruptedIOException ie) {
            	// Interrupted reads end the loop and are always reported as non-fatal.
            	cont = false;                
            	Logger.log("InputStreamHandler exception:"+ie);
                if (errorHandler != null) {
                    errorHandler.errorOccurred(ie, false);
                }
            } catch (IOException ex) {
            	// cont is cleared on every error, so the thread ends after one report.
            	cont = false;
            	Logger.log("InputStreamHandler exception:"+ex);
                if (errorHandler != null) {
                    errorHandler.errorOccurred(ex,fatal);
                }
                // Restores the caller's setting after a bad-header error forced it to false.
                fatal = oldFatal;
            }
        }
    }

    /**
     * Closing each demultiplexer wakes its blocked readers with StreamClosedException. The
     * interrupt then frees run() if it is waiting for done(), and the cleared cont ends its loop.
     */
    public synchronized void closeStream() {
        cont=false;
        try {
            jamStream.close();
            kdwpStream.close();
            streamsStream.close();
            emulatorConnStream.close();
            pingStream.close();
            for (Enumeration e = extraStreams.elements(); e.hasMoreElements(); ) {
                InputStream emux = (InputStream) e.nextElement();
                emux.close();
            }
            extraStreams.clear();
        } catch (java.io.IOException ioe) {
        }
        this.interrupt();
    }

    /**
     * Called by a demultiplexer when its owed bytes reach zero; clears wait so run() goes on to
     * the next header.
     */
    public void done() {
        synchronized (lock) {
            Logger.log("done()");
            lock.notify();
            wait = false;
        }
    }
}
