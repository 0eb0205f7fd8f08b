/*
 * Outbound counterpart of InputStreamHandler. It builds one OutputStreamMultiplexer per built-in
 * protocol id on the shared output stream and hands them out by protocol. Streams for ids from
 * FIRST_AVAILABLE_PROTOCOL_ID up are created on first request and kept in a table. closeStream
 * closes every stream the handler holds.
 */
package renmeto.lib;

import com.nokia.targetdebug.OutputStreamMultiplexer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * OutputStreamHandler.java
 */
public class OutputStreamHandler implements Protocols {

    DataOutputStream os;
    Object lock = new Object();

    OutputStreamMultiplexer jamStream;
    OutputStreamMultiplexer kdwpStream;
    OutputStreamMultiplexer streamsStream;
    OutputStreamMultiplexer emulatorConnStream;
    OutputStreamMultiplexer pingStream;
    /**
     * Multiplexers for extra protocol ids, keyed by Integer id.
     */
    Hashtable extraStreams = new Hashtable();

    public OutputStreamHandler(OutputStream os) {
    	Logger.log("OutputStreamHandler created");
        this.os = new DataOutputStream(os);
        jamStream = new OutputStreamMultiplexer(JAM, os);
        kdwpStream = new OutputStreamMultiplexer(KDWP, os);
        streamsStream = new OutputStreamMultiplexer(STREAM, os);
        emulatorConnStream = new OutputStreamMultiplexer(EMULATOR_CONNECTION_MANAGER, os);
        pingStream = new OutputStreamMultiplexer(PING, os);
    }

    public OutputStream getJAMOutputStream() {
        return jamStream;
    }

    public OutputStream getKDWPOutputStream() {
        return kdwpStream;
    }

    public OutputStream getStreamsOutputStream() {
        return streamsStream;
    }

    public OutputStream getEmulatorConnOutputStream() {
        return emulatorConnStream;
    }

    public OutputStream getPingOutputStream() {
        return pingStream;
    }

    /**
     * Returns null below FIRST_AVAILABLE_PROTOCOL_ID; repeat calls for one id return the same
     * stream. It is synchronized with closeStream, so no stream is added while the table is being
     * closed and cleared.
     */
    public synchronized OutputStream getProtocolOutputStream(byte id) {
        if (id < FIRST_AVAILABLE_PROTOCOL_ID) {
            return null;
        }
        Integer key = new Integer(id);
        OutputStream s = (OutputStream) extraStreams.get(key);
        if (s == null) {
            s = new OutputStreamMultiplexer(id, os);
            extraStreams.put(key, s);
        }
        return s;
    }

    public synchronized void closeStream() {
        try {
            // An IOException from any close stops the sequence at that point and is dropped.
            jamStream.close();
            kdwpStream.close();
            streamsStream.close();
            emulatorConnStream.close();
            pingStream.close();
            for (Enumeration e = extraStreams.elements(); e.hasMoreElements(); ) {
                OutputStream emux = (OutputStream) e.nextElement();
                emux.close();
            }
            // Clearing lets a later request for an id build a new stream instead of returning a
            // closed one.
            extraStreams.clear();
        } catch (java.io.IOException ioe) {
        } 
    }
}
