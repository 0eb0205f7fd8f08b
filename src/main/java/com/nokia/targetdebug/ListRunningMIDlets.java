/*
 * When list-midlets is zero or more, logs each running MIDlet, sleeps that many milliseconds and
 * repeats until interrupted. When the property is missing or negative, it logs and returns at
 * once.
 */
package com.nokia.targetdebug;

import com.nokia.mid.impl.isa.jam.debug.Application;
import com.nokia.mid.impl.isa.jam.debug.JamDebug;

public class ListRunningMIDlets implements Runnable {

    private final static Logger LOG = Logger.getLogger(DebuggerMIDlet.debuggerMIDlet, ListRunningMIDlets.class);

    private final int period = Utils.readIntProperty(DebuggerMIDlet.debuggerMIDlet, "list-midlets", -1);

    public void run() {
        // negative period means to exit
        if (period >= 0) {
            Application[] allApps;
            while (true) {
                allApps = JamDebug.getRunningMIDlets();
                for (int i = 0; i < allApps.length; i++) {
                    // Example line: Game|3|7 for name Game, application ID 3 and MIDlet ID 7.
                    LOG.info(allApps[i].name + "|" + allApps[i].appID + "|" + allApps[i].midletID);
                }
                try {
                    Thread.sleep(period);
                } catch (InterruptedException ie) {
                    break;
                }
            }
        } else {
            LOG.error("Exiting because period < 0");
        }
        LOG.info("Exiting");
    }
}
