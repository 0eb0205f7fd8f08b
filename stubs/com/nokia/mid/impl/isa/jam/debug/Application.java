/*
 * Stand-in for the phone's application manager (com.nokia.mid.impl.isa.jam.debug), a device API:
 * a running MIDlet.
 */
package com.nokia.mid.impl.isa.jam.debug;

public class Application {

    public final String name;
    public final int appID;
    public final int midletID;

    Application(String name, int appID, int midletID) {
        this.name = name;
        this.appID = appID;
        this.midletID = midletID;
    }
}
