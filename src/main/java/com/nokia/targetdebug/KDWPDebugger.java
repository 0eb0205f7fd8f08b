/*
 * Runs one debug session: a Debugger built for the application ID reads the connection input and
 * writes to buffered output. When the session ends or fails, shutdown closes both streams and
 * passes the ID to AppInfo.killApp.
 */
package com.nokia.targetdebug;

import com.arm.jrf.data.AppInfo;
import com.arm.ott.debugger.Debugger;

import java.io.InputStream;
import java.io.OutputStream;

public class KDWPDebugger implements Runnable {

    private final InputStream is;
    private final OutputStream os;
    private final int appID;

    private volatile boolean stop;

    public KDWPDebugger(int appID, InputStream is, OutputStream os) {
        this.is = is;
        // Wrapped so that output reaches the connection only when it is flushed.
        this.os = new BufferedOutputStream(os);
        this.appID = appID;
    }

    public void shutdown() {
        if (stop) {
            return;
        }
        stop = true;
        
        Utils.safeClose(is);
        Utils.safeClose(os);

        AppInfo.killApp(appID);
    }

    public void run() {
        try {
            Debugger debugger = new Debugger(appID);
            debugger.run(is, os);
        } catch (Throwable e) {
            // Swallow exception
        }
        shutdown();
    }

}
