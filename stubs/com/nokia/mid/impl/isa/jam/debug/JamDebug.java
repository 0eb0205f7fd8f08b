/*
 * Stand-in for the phone's application manager (com.nokia.mid.impl.isa.jam.debug), a device API:
 * installs, launches and tracks MIDlets in memory. A positive MIDlet id that was not installed
 * here stands for a suite already on the phone, named "midlet-<id>".
 */
package com.nokia.mid.impl.isa.jam.debug;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class JamDebug {

    private static final Object lock = new Object();

    /** Installed suites: MIDlet id to MIDlet-Name. */
    private static final Hashtable installed = new Hashtable();
    private static final Vector running = new Vector();
    /** MIDlet ids whose wait was cancelled. */
    private static final Vector released = new Vector();

    private static int lastMidletID = 0;
    private static int lastAppID = 0;

    public static int installFromFiles(String jadPath, String jarPath) {
        try {
            String name = null;
            BufferedReader jad = new BufferedReader(new FileReader(jadPath));
            try {
                for (String line = jad.readLine(); line != null; line = jad.readLine()) {
                    if (line.startsWith("MIDlet-Name:")) {
                        name = line.substring("MIDlet-Name:".length()).trim();
                    }
                }
            } finally {
                jad.close();
            }
            // the suite itself is not looked into, only required
            new FileInputStream(jarPath).close();
            if (name == null) {
                return -1;
            }
            synchronized (lock) {
                Integer midletID = new Integer(++lastMidletID);
                installed.put(midletID, name);
                return midletID.intValue();
            }
        } catch (IOException e) {
            return -1;
        }
    }

    public static int launchAppl(int midletID, String args, boolean debug, boolean reserved) {
        if (midletID <= 0) {
            return -1;
        }
        synchronized (lock) {
            String name = (String) installed.get(new Integer(midletID));
            if (name == null) {
                name = "midlet-" + midletID;
            }
            Application app = new Application(name, ++lastAppID, midletID);
            running.addElement(app);
            return app.appID;
        }
    }

    public static Application[] getRunningMIDlets() {
        synchronized (lock) {
            Application[] apps = new Application[running.size()];
            running.copyInto(apps);
            return apps;
        }
    }

    public static void waitForDebuggedMIDletToExit(int midletID) {
        Integer id = new Integer(midletID);
        synchronized (lock) {
            try {
                while (isRunning(midletID) && !released.contains(id)) {
                    lock.wait();
                }
            } catch (InterruptedException e) {
                // stop waiting
            }
            released.removeElement(id);
        }
    }

    public static void cancelWaitForDebuggedMIDletToExit(int midletID) {
        synchronized (lock) {
            released.addElement(new Integer(midletID));
            lock.notifyAll();
        }
    }

    /** Releases every wait. */
    public static void detach() {
        synchronized (lock) {
            for (int i = 0; i < running.size(); i++) {
                released.addElement(new Integer(((Application) running.elementAt(i)).midletID));
            }
            lock.notifyAll();
        }
    }

    /** Ends an application (called by the AppInfo stand-in) and wakes whoever waits for it. */
    public static void applicationExited(int appID) {
        synchronized (lock) {
            for (int i = running.size() - 1; i >= 0; i--) {
                if (((Application) running.elementAt(i)).appID == appID) {
                    running.removeElementAt(i);
                }
            }
            lock.notifyAll();
        }
    }

    private static boolean isRunning(int midletID) {
        for (int i = 0; i < running.size(); i++) {
            if (((Application) running.elementAt(i)).midletID == midletID) {
                return true;
            }
        }
        return false;
    }
}
