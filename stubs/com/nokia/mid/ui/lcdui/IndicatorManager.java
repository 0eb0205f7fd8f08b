/*
 * Stand-in for the phone's LCDUI extension (com.nokia.mid.ui.lcdui), a device API:
 * the one manager of the indicator area, holding the indicators in memory.
 */
package com.nokia.mid.ui.lcdui;

import java.util.Vector;

public class IndicatorManager {

    private static IndicatorManager manager;

    private final Vector indicators = new Vector();

    public static synchronized IndicatorManager getIndicatorManager() {
        if (manager == null) {
            manager = new IndicatorManager();
        }
        return manager;
    }

    public void shutdownIndicatorManager() {
        synchronized (IndicatorManager.class) {
            indicators.removeAllElements();
            if (manager == this) {
                manager = null;
            }
        }
    }

    public void appendIndicator(Indicator indicator, boolean active) {
        indicators.addElement(indicator);
    }
}
