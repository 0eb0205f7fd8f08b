/*
 * Stand-in for com.sun.awt.AWTUtilities, gone from the JDK since 9:
 * hands on to the JDK's Window.setShape.
 */
package com.sun.awt;

import java.awt.Shape;
import java.awt.Window;

public class AWTUtilities {

    public static void setWindowShape(Window window, Shape shape) {
        window.setShape(shape);
    }
}
