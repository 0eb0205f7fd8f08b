/*
 * Runs a one-byte ping exchange over a stream pair on its own thread. ConnectionMonitor's timer
 * task calls sendPing, which writes a request. run() answers each incoming request with a
 * response. For each incoming response it tells the monitor, so the timeout count starts over.
 */
package renmeto.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * PingHandler.java
 * This class handles the PING protocol.
 */

public class PingHandler extends StreamConnector {

    final int PING_REQ = 0xDD;
    final int PING_RESP = 0xBB;
    ConnectionMonitor monitor = null;

    public PingHandler(InputStream is, OutputStream os) {
        super(is, os, "PingHandler");
    }

    public void sendPing(){
        try {
            Logger.log(prefix + "send ping");
            os.write(PING_REQ);
            os.flush();
        } catch (IOException e) {
            exceptionOccurred(e, true);
        }
    }
    public void run() {
        try {
            while (cont) {
                // Bytes other than the two codes are ignored.
                int ping = is.readUnsignedByte();
                if (ping == PING_REQ) {
                    Logger.log(prefix + "ping received, answering");
                    os.write(PING_RESP);
                    os.flush();
                } else if (ping == PING_RESP) {
                    Logger.log(prefix + "ping answered");
                    if (monitor != null) {
                        monitor.clearPingReq();
                    }
                }
            }
        } catch (IOException e) {
            // A failure after stopHandler cleared cont is treated as shutdown and not reported.
            if (cont) {
                exceptionOccurred(e, true);
            }
        }
    }
    public void setConnectionMonitor(ConnectionMonitor monitor){
    	Logger.log("Set ConnectionMonitor " + monitor);
        this.monitor = monitor;
    }

}
