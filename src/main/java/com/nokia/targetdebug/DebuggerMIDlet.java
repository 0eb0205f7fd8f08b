/*
 * Runs as a background MIDlet that starts the debugging threads. On start it adds a status
 * indicator, sets a null current screen and spawns one thread for KDWPStateManager and one for
 * ListRunningMIDlets. The constructor stores the instance in the static debuggerMIDlet field, and
 * the other classes read that field to build loggers and read application properties, so
 * construction must come first. The static helpers forward to JamDebug.
 */
package com.nokia.targetdebug;

import com.nokia.mid.impl.isa.jam.debug.JamDebug;
import com.nokia.mid.ui.lcdui.DisplayStateListener;
import com.nokia.mid.ui.lcdui.Indicator;
import com.nokia.mid.ui.lcdui.IndicatorManager;
import com.nokia.mid.ui.lcdui.LCDUIUtils;
import com.nokia.mid.ui.lcdui.VisibilityListener;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class DebuggerMIDlet extends MIDlet implements DisplayStateListener, VisibilityListener {

    /**
     * Set by the constructor. KDWPServer, KDWPStateManager and ListRunningMIDlets read it in their
     * initializers.
     */
    public static DebuggerMIDlet debuggerMIDlet;
    
    public static final long START_TIME = System.currentTimeMillis();
    
    private final Logger LOG = Logger.getLogger(this, DebuggerMIDlet.class);
    int major=0;
    int minor=1;
    /**
     * Indicator used to signal the status of this MIDlet
     */
    private IndicatorManager currentIndMgr = null;
    private Indicator currentIndicator = null;

    public DebuggerMIDlet() {
        debuggerMIDlet = this;
    }

    /**
     * Adds an indicator icon.
     */
    private void addIndicatorIcon() {
        // Any exception is only logged, so startApp continues without the indicator.
        try {
            Image indicatorIcon = getIndicatorImage("/pics/tdstatusicon.png");

            currentIndicator = new Indicator(0, indicatorIcon);

            // Adding indicator to the device.
            currentIndMgr = getNewIndicatorManager();
            currentIndMgr.appendIndicator(currentIndicator, true);
        } catch (Exception ex) {
            LOG.error("Failed to load indicator icon [" + ex + "]");
        }
    }

    /**
     * Loads a PNG resource and draws it onto an image sized for the indicator area.
     *
     * @param name Resource name of the PNG to use
     * @return Image - The indicator image
     */
    private Image getIndicatorImage(String name) throws Exception {
        InputStream ist = getClass().getResourceAsStream(name);
        Image sourceImg = Image.createImage(ist);
        // The target size comes from LCDUIUtils for the argument 4. The source PNG is drawn
        // unscaled at the top-left corner, so any part beyond that size is cut off.
        Image img = Image.createImage(
		LCDUIUtils.getBestImageWidth(4), 
		LCDUIUtils.getBestImageHeight(4));
        Graphics g = img.getGraphics();
        g.drawImage(sourceImg, 0, 0, Graphics.TOP | Graphics.LEFT);

        return img;
    }

    /**
     * Shuts down the current indicator manager and returns a fresh instance.
     */
    private IndicatorManager getNewIndicatorManager() {
        IndicatorManager indMgr = IndicatorManager.getIndicatorManager();

        // The first instance is shut down before it is fetched a second time. The second instance
        // is returned and used for appendIndicator.
        indMgr.shutdownIndicatorManager();

        indMgr = IndicatorManager.getIndicatorManager();

        return indMgr;

    }

    public void displayActive(Display dsply) {
        
    }

    public void displayInactive(Display dsply) {
        
    }

    public void showNotify(Display dsply, Displayable dsplbl) {
        
    }

    public void hideNotify(Display dsply, Displayable dsplbl) {
        
    }

    protected void startApp() throws MIDletStateChangeException {
        LOG.trace("Add indicator");
        addIndicatorIcon();
        LOG.trace("Go to background");
        LCDUIUtils.setCurrent(Display.getDisplay(this), null, null);
        LOG.trace("Start manager");
        // Both threads start and startApp returns at once. KDWPStateManager calls destroyApp
        // itself when its run ends.
        new Thread(new KDWPStateManager(), "KDWPStateManager").start();
        LOG.trace("Start list");
        new Thread(new ListRunningMIDlets(), "ListRunningMIDlets").start();
    }

    protected void pauseApp() {
        
    }

    /**
     * Also called directly by KDWPStateManager. The indicator manager is shut down only when one
     * is returned, then JamDebug is detached and notifyDestroyed is reported.
     */
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        IndicatorManager indMgr = IndicatorManager.getIndicatorManager();
        if (indMgr != null) {
            indMgr.shutdownIndicatorManager();
        }
        JamDebug.detach();
        LOG.info("Exiting...");
        notifyDestroyed();
    }

    public static void cancelWaitForDebuggedMIDletToExit(int midletID) {
        JamDebug.cancelWaitForDebuggedMIDletToExit(midletID);
    }

    public static void waitForDebuggedMIDletToExit(int midletID) {
        JamDebug.waitForDebuggedMIDletToExit(midletID);
    }
    
    /**
     * KDWPServer treats a result of zero or below as a failed launch.
     */
    public static int launchAppl(int midletID, boolean debug) {
        return JamDebug.launchAppl(midletID, null, debug, false);
    }
}
