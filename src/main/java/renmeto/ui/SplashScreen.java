/*
 * Shows a classpath image in an undecorated, centred, always-on-top dialog sized to the image,
 * with rounded corners when AWTUtilities can be loaded. The constructor loads the image twice: as
 * an Image for painting and as an ImageIcon for its width and height. The instance
 * showSplashScreen creates the dialog, so it must run before exitSplashScreen or any mouse
 * handler. The static showSplashScreen(int) shows the dialog, blocks the calling thread for the
 * given milliseconds, then hides and disposes it. Pressing the mouse keeps the dialog on top;
 * releasing or leaving it drops that.
 */
package renmeto.ui;

import com.sun.awt.AWTUtilities;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.RoundRectangle2D;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class SplashScreen extends JPanel implements MouseListener {

    private JDialog dialog = null;
    private static final long serialVersionUID = 1L;
    /**
     * Static, so each new instance replaces the image shared by all instances.
     */
    private static Image nokiaSplashImage;
    private static ImageIcon imageIcon;
    private static final String FILENAME = "/renmeto/res/splash_screen.gif";

    public SplashScreen() {

        // paint passes this panel as the image observer, so the panel repaints as the image loads.
        nokiaSplashImage = Toolkit.getDefaultToolkit().createImage(getClass().getResource(FILENAME));
        imageIcon = new ImageIcon(getClass().getResource(FILENAME));
        setDoubleBuffered(true);
        addMouseListener(this);
    }

    /**
     * Returns true only if the named class can be loaded.
     */
    public static boolean exists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException exception) {
            return false;
        }
    }

    public void callRepaint() {
        repaint();
    }

    public void paint(Graphics g) {
        // Drawn at the origin without scaling; the dialog is sized to the icon, so the image fills
        // it.
        g.drawImage(nokiaSplashImage, 0, 0, this);
        g.setColor(Color.WHITE);
    }

    public void mouseClicked(MouseEvent e) {
        // not implemented
    }

    public void mouseExited(MouseEvent e) {
        // Dereferences dialog, which is set only in showSplashScreen.
        dialog.setAlwaysOnTop(false);
    }

    public void mouseEntered(MouseEvent e) {
        // not implemented
    }

    public void mousePressed(MouseEvent event) {
        dialog.setAlwaysOnTop(true);
    }

    public void mouseReleased(MouseEvent event) {
        dialog.setAlwaysOnTop(false);
    }

    public void exitSplashScreen() {
        dialog.setVisible(false);
        dialog.dispose();
    }

    public void showSplashScreen() {
        dialog = new JDialog();
        dialog.getContentPane().add(this);
        dialog.setUndecorated(true);
        dialog.setAlwaysOnTop(true);
        dialog.setSize(imageIcon.getIconWidth(), imageIcon.getIconHeight());
        dialog.setLocationRelativeTo(null);
          // The shape call runs only when the class is found; corners use arcs 29 pixels wide and
          // high.
          if (exists("com.sun.awt.AWTUtilities")) {
        // set round rectangle window
        AWTUtilities.setWindowShape(dialog, new RoundRectangle2D.Double(0,
                                                                      0, imageIcon.getIconWidth(),
                                                                      imageIcon.getIconHeight(), 29,
                                                                      29));
          }
        
        // A default JDialog is not modal, so this call returns at once.
        dialog.setVisible(true);
    }

    public static void showSplashScreen(int time) {
        SplashScreen splashScreen = new SplashScreen();
        splashScreen.showSplashScreen();
        try {
            // If interrupted, the wait ends early and is logged, and the dialog is still closed.
            Thread.sleep(time);
        } catch (InterruptedException ex) {
            Logger.getLogger(SplashScreen.class.getName()).log(Level.SEVERE,
                    null, ex);
        }
        splashScreen.exitSplashScreen();
    }

    public static void main(String[] args) {
        // Shows the dialog without closing it.
        new SplashScreen().showSplashScreen();
    }
}
