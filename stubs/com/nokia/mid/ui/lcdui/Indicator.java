/*
 * Stand-in for the phone's LCDUI extension (com.nokia.mid.ui.lcdui), a device API:
 * an icon for the phone's indicator area.
 */
package com.nokia.mid.ui.lcdui;

import javax.microedition.lcdui.Image;

public class Indicator {

    private final int priority;
    private final Image image;

    public Indicator(int priority, Image image) {
        this.priority = priority;
        this.image = image;
    }
}
