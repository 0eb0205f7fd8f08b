/*
 * Accepts one IDE connection on a server socket, launches the target MIDlet in debug mode and
 * gives the connection streams to a KDWPDebugger on its own thread. The run thread then waits for
 * the MIDlet to exit and notifies KDWPStateManager. shutdown, called from the state manager
 * thread, closes resources under the same lock that run holds while assigning them, so teardown
 * cannot interleave with that setup.
 */
package com.nokia.targetdebug;

import com.arm.jrf.data.AppInfo;
import com.nokia.mid.impl.isa.jam.debug.JamDebug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.StreamConnection;

public class KDWPServer implements Runnable {

    private static final Logger LOG = Logger.getLogger(DebuggerMIDlet.debuggerMIDlet, KDWPServer.class);

    private ServerSocketConnection serverSocket;
    private InputStream is;
    private OutputStream os;
    private StreamConnection conn;
    /**
     * Not final because run replaces it with the ID returned when the application is installed by
     * name.
     */
    private int midletID;

    private final String appName;

    private final int port;

    private KDWPDebugger kdwpDebugger;
    /**
     * Set by run to the launch result, or to -1 when there is neither a MIDlet ID nor an
     * application name.
     */
    private int appID;

    private volatile boolean stop;

    private Thread kdwpDebuggerThread;
    private final KDWPStateManager stateManager;

    public KDWPServer(KDWPStateManager stateManager, int midletID, String appName, int port) throws IOException {
        this.midletID = midletID;
        this.stateManager = stateManager;
        this.appName = appName;
        this.port = port;

        // Opening the listener here means a failure reaches KDWPStateManager as an IOException
        // before any server thread exists.
        synchronized (this) {
            LOG.trace("Opening connection using uri [socket://:" + port + "]");
            serverSocket = (ServerSocketConnection)Connector.open("socket://:" + port);
        }
    }

    public void shutdown() {
        if (stop) {
            return;
        }

        // Set before taking the lock, so a run whose accept fails when the socket closes sees stop
        // and skips the error log.
        stop = true;

        synchronized (this) {
            LOG.info("Closing connections and streams");
            Utils.safeClose(serverSocket);
            Utils.safeClose(is);
            Utils.safeClose(os);
            Utils.safeClose(conn);

            if (kdwpDebugger != null) {
                LOG.info("Kill debugger");
                kdwpDebugger.shutdown();
                kdwpDebugger = null;
            }

            if (kdwpDebuggerThread != null) {
                LOG.info("Interrupt debugger thread");
                kdwpDebuggerThread.interrupt();
                kdwpDebuggerThread = null;
            }

            if (appID >= 0) {
                LOG.info("Kill app " + appID);
                AppInfo.killApp(appID);
            }
        }
    }

    public void run() {
        LOG.info("Running");
        try {
            LOG.trace("Waiting for debugger to attach to port " + port);
            // Blocks outside the lock, so shutdown can take the lock and close serverSocket to end
            // the wait.
            StreamConnection conn = serverSocket.acceptAndOpen();
            synchronized (this) {
                LOG.trace("IDE attached");
                serverSocket.close();
                serverSocket = null;
                this.conn = conn;
                this.is = conn.openInputStream();
                this.os = conn.openOutputStream();

                // An explicit MIDlet ID wins. Otherwise appName.jad and appName.jar are installed
                // and the returned ID is launched; for example, app-name demo installs demo.jad
                // and demo.jar.
                if (midletID > 0) {
                    LOG.trace("Launching application with MIDlet ID " + midletID);
                    appID = DebuggerMIDlet.launchAppl(midletID, true);
                } else if (appName.length() > 0) {
                    LOG.trace("Installing application " + appName);
                    midletID = JamDebug.installFromFiles(appName + ".jad", appName + ".jar");
                    appID = DebuggerMIDlet.launchAppl(midletID, true);
                } else {
                    LOG.trace("Cannot launch: no midlet id or valid application name");
                    appID = -1;
                }

                // The exception is caught below, which skips the wait and goes straight to
                // notifying the state manager.
                if (appID <= 0) {
                    throw new IllegalStateException("Failed to launch midlet with id " + midletID);
                }

                this.kdwpDebugger = new KDWPDebugger(appID, is, os);

                this.kdwpDebuggerThread = new Thread(kdwpDebugger, "KDWPDebuggerThread");
                kdwpDebuggerThread.start();
            }

            LOG.info("Waiting for application to exit");
            DebuggerMIDlet.waitForDebuggedMIDletToExit(midletID);
        } catch (Throwable t) {
            if (stop) {
                // Ignored
            } else {
                LOG.error("Error: " + t);
            }
        }

        // Reached after success and after caught errors, so the state manager is woken to end the
        // session.
        LOG.trace("Notify state manager we're exiting");
        stateManager.notifyServerExited();
        LOG.info("Exiting");
    }
}
