/*
 * Stand-in for the phone VM's application info (com.arm.jrf.data), a device API:
 * ends an application in the JamDebug stand-in.
 */
package com.arm.jrf.data;

import com.nokia.mid.impl.isa.jam.debug.JamDebug;

public class AppInfo {

    public static void killApp(int appID) {
        JamDebug.applicationExited(appID);
    }
}
