/*
 * Stand-in for the phone's LCDUI extension (com.nokia.mid.ui.lcdui), a device API:
 * the indicator area's image size and the display switch.
 */
package com.nokia.mid.ui.lcdui;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class LCDUIUtils {

    /** Size in pixels of an image in the indicator area. */
    private static final int INDICATOR_SIZE = 16;

    public static int getBestImageWidth(int imageType) {
        return INDICATOR_SIZE;
    }

    public static int getBestImageHeight(int imageType) {
        return INDICATOR_SIZE;
    }

    /**
     * Makes the first displayable current; null sends the MIDlet to the background, as in MIDP.
     */
    public static void setCurrent(Display display, Displayable displayable, Displayable next) {
        display.setCurrent(displayable);
    }
}
