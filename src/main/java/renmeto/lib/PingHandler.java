package renmeto.lib;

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
        
    }
    public void run() {
 
    }
    public void setConnectionMonitor(ConnectionMonitor monitor){
    	Logger.log("Set ConnectionMonitor " + monitor);
        this.monitor = monitor;
    }

}
