/*
 * Stand-in for the phone's LCDUI extension (com.nokia.mid.ui.lcdui), a device API:
 * the visibility callbacks that DebuggerMIDlet implements.
 */
package com.nokia.mid.ui.lcdui;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public interface VisibilityListener {

    public void showNotify(Display display, Displayable displayable);

    public void hideNotify(Display display, Displayable displayable);
}
