/*
 * Controls one debug session. run builds a KDWPServer from the midlet-id, app-name and debug-port
 * properties, starts it on its own thread, then waits on waitLock until the server reports its
 * exit or shutdown is called. After waking, it stops the server and destroys the MIDlet, so the
 * program ends with the session.
 */
package com.nokia.targetdebug;

import javax.microedition.midlet.MIDletStateChangeException;

public class KDWPStateManager implements Runnable {

    private final static Logger LOG = Logger.getLogger(DebuggerMIDlet.debuggerMIDlet, KDWPStateManager.class);

    private Object waitLock = new Object();

    private volatile boolean stop;
    private final int midletID = Utils.readIntProperty(DebuggerMIDlet.debuggerMIDlet, "midlet-id", -1);
    private final String appName = Utils.readStringProperty(DebuggerMIDlet.debuggerMIDlet, "app-name", "");
    /**
     * Port 1976 is used when debug-port is missing or not a number.
     */
    private final int port = Utils.readIntProperty(DebuggerMIDlet.debuggerMIDlet, "debug-port", 1976);

    private KDWPServer server;
    private Thread kdwpServerThread;

    public void shutdown() {
        if (stop) {
            return;
        }

        synchronized (waitLock) {
            stop = true;
            waitLock.notify();
        }
    }

    public void run() {
        LOG.info("Running");
        // The server thread starts while waitLock is held. A notifyServerExited from a server that
        // fails at once therefore blocks until wait releases the lock, and the notify is not lost.
        synchronized (waitLock) {
            try {
                this.server = new KDWPServer(this, midletID, appName, port);
                this.kdwpServerThread = new Thread(server, "KDWPServer");
                kdwpServerThread.start();

                if (!stop) {
                    LOG.info("Waiting for debug session to finish.");
                    waitLock.wait();
                }
            } catch (Throwable t) {
                LOG.error("Caught " + t);
            }
        }

        LOG.info("Debug session finished, shutting down");
        // Signal the shutdown to all threads
        stop = true;

        // server stays null when the server socket could not be opened
        if (server != null) {
            server.shutdown();
        }

        try {
            DebuggerMIDlet.debuggerMIDlet.destroyApp(true);
        } catch (MIDletStateChangeException mscex) {
            LOG.error("Error during shutdown: " + mscex);
        }
        LOG.info("Exiting");
    }

    // Called by the server thread when it exits.
    public void notifyServerExited() {
        // Once stop is set, run has already been woken or will skip its wait.
        if (stop) {
            return;
        }
        synchronized (waitLock) {
            LOG.info("Unblocked");
            waitLock.notify();
        }
    }
}
