/*
 * Stand-in for the phone's LCDUI extension (com.nokia.mid.ui.lcdui), a device API:
 * the display state callbacks that DebuggerMIDlet implements.
 */
package com.nokia.mid.ui.lcdui;

import javax.microedition.lcdui.Display;

public interface DisplayStateListener {

    public void displayActive(Display display);

    public void displayInactive(Display display);
}
