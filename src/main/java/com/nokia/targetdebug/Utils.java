/*
 * The safeClose overloads close a stream or connection while ignoring null and any Throwable, so
 * shutdown paths can close each resource in turn even after one close fails. The property readers
 * return a MIDlet application property or the given default.
 */
package com.nokia.targetdebug;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.midlet.MIDlet;

public class Utils {

    public static final void safeClose(InputStream is) {
        try {
            if (is != null) {
                is.close();
            }
        } catch (Throwable t) {
            // Swallow exception
        }
    }

    public static final void safeClose(OutputStream os) {
        try {
            if (os != null) {
                os.close();
            }
        } catch (Throwable t) {
            // Swallow exception
        }
    }

    public static final void safeClose(ServerSocketConnection socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Throwable t) {
            // Swallow exception
        }
    }

    public static final void safeClose(StreamConnection sc) {
        try {
            if (sc != null) {
                sc.close();
            }
        } catch (Throwable t) {
            //Swallow exception
        }

    }

    /**
     * Falls back to the default when the property is absent or not a decimal integer, because
     * parseInt throws on null and on bad text; for example, verbose-level=abc gives Logger the
     * level 1.
     */
    public static final int readIntProperty(MIDlet midlet, String name, int defaultValue) {
        if (name != null) {
            try {
                return Integer.parseInt(midlet.getAppProperty(name));
            } catch (Throwable t) {
                //ignore
            }
        }
        return defaultValue;
    }

    public static final String readStringProperty(MIDlet midlet, String name, String defaultValue) {
        if (name != null) {
            String val = midlet.getAppProperty(name);
            // Unlike readIntProperty, an empty value is returned as it is, not replaced by the
            // default.
            if (val != null) {
                return val;
            }
        }
        return defaultValue;
    }
}
