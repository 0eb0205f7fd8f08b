/*
 * Shows the splash screen on its own thread, finds its dialog among the visible windows and checks
 * it against the splash image: undecorated, the image's size and given a shape. Synthetic mouse
 * events then check that the dialog stays on top only while pressed, and the test waits for it to
 * close after the 2000 ms display time.
 */
package renmeto.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class SplashScreenTest {

    private static JDialog visibleDialog() {
        // Takes the first visible JDialog, so any other visible dialog could be found instead of
        // the splash screen.
        for (Window window : Window.getWindows()) {
            if (window instanceof JDialog && window.isVisible()) {
                return (JDialog) window;
            }
        }
        return null;
    }

    private static void mouse(final Component panel, final int id) throws Exception {
        // Dispatches on the event thread and waits, so the asserts that follow see the event's
        // effect; the event is a single click at (10, 10).
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                panel.dispatchEvent(new MouseEvent(panel, id, System.currentTimeMillis(), 0, 10, 10, 1, false));
            }
        });
    }

    @Test
    public void showsTheImageUndecoratedAndRoundedForTheTime() throws Exception {
        // the toolkit's thread and the event thread deadlock when both load MouseEvent first
        Class.forName(MouseEvent.class.getName());
        // showSplashScreen is run on its own thread because the test must inspect the dialog while
        // it is shown.
        Thread shown = new Thread() {
            public void run() {
                SplashScreen.showSplashScreen(2000);
            }
        };
        shown.start();
        JDialog dialog = null;
        // Polls up to 100 times at 20 ms, about 2 s, for the dialog to appear.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(20);
            dialog = visibleDialog();
        }
        assertNotNull("splash screen shown", dialog);
        assertTrue(dialog.isUndecorated());
        ImageIcon image = new ImageIcon(SplashScreen.class.getResource("/renmeto/res/splash_screen.gif"));
        assertEquals(image.getIconWidth(), dialog.getWidth());
        assertEquals(image.getIconHeight(), dialog.getHeight());
        assertNotNull("rounded shape", dialog.getShape());

        Component panel = dialog.getContentPane().getComponent(0);
        // A release before any press must leave the dialog not on top.
        mouse(panel, MouseEvent.MOUSE_RELEASED);
        assertFalse(dialog.isAlwaysOnTop());
        mouse(panel, MouseEvent.MOUSE_PRESSED);
        assertTrue("on top while pressed", dialog.isAlwaysOnTop());
        mouse(panel, MouseEvent.MOUSE_RELEASED);
        assertFalse(dialog.isAlwaysOnTop());

        // Waits up to 5 s, longer than the 2000 ms display time, before checking the dialog was
        // disposed.
        shown.join(5000);
        assertFalse("closed after the time", dialog.isDisplayable());
    }
}
