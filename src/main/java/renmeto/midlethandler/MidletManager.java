/*
 * Connects over TCP to a device's remoting port, runs a remoting dispatch loop on a background
 * thread, and uses it to ask the device's "AppManager" service to execute a MIDlet suite given by
 * a JAD URL. installAndDebug first calls startDispatchingLoop, then looks up the remote object
 * through the returned handler, which the caller and the dispatch thread share. The stub class is
 * registered under "AppManager", and the lookup must use that same name. Remoting and setup
 * failures are rewrapped as IOException carrying only their text.
 */
package renmeto.midlethandler;

import com.sun.jme.remoting.CommException;
import com.sun.jme.remoting.DefaultNamedObjectRegistry;
import com.sun.jme.remoting.RemotingHandler;
import com.sun.jme.services.appmanager.AppManagerService;
import com.sun.jme.services.appmanager.AppManagerServiceException;
import com.sun.jme.services.appmanager.InstallServiceException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * <p>Midlet manager</p>
 *
 */
public class MidletManager {

    /**
     * Fixed port the socket connects to on the device; nothing lets a caller change it.
     */
    private static final int REMOTING_PORT = 55123;

    /**
     * Debug Flag
     */
    private static final int DEBUG_FLAG = 1;
    /**
     * <p>Suspend debug flag</p>
     */
    private static final int SUSPEND_DEBUG_FLAG = 2;

    /**
     * Installs and runs the MIDlet suite described by the JAD file on the target
     *
     * @param jadUrl The URL of the JAD file that describes the MIDLET
     * @param deviceIP The IP address of the target
     * @throws IOException IO Exception
     * @throws InstallServiceException Install Service Exception
     * @throws AppManagerServiceException AppManagerService Exception
     */
    public static void installAndDebug(String jadUrl, String deviceIP)
            throws IOException, InstallServiceException, AppManagerServiceException {

        // Opens the socket and starts the dispatch thread; this method never closes them, and the
        // socket is closed only when that thread's loop ends.
        RemotingHandler originalRemotingHandler = MidletManager.startDispatchingLoop(
                deviceIP);

        AppManagerService myService;
        try {
            // The name must match the one registered in startDispatchingLoop; the object returned
            // is cast to AppManagerService.
            myService = AppManagerService.class.cast(
                    originalRemotingHandler.getRemoteObject("AppManager"));
        } catch (CommException e) {
            // Only the exception's text is kept; it is not chained as a cause.
            throw new IOException("Couldn't get remote object: " + e);
        }

        try {
            // A CommException is rewrapped as IOException, while InstallServiceException and
            // AppManagerServiceException propagate as declared.
            myService.executeMIDletSuite(jadUrl, true, "operator", 0);
        } catch (CommException e) {
            throw new IOException("Couldn't install:" + e);
        }
    }

    /**
     * Resolves the host, connects, wraps the socket streams in a handler, starts the dispatch
     * thread and registers the stub; any exception, such as an unknown host or a refused
     * connection, becomes an IOException.
     */
    private static RemotingHandler startDispatchingLoop(String deviceIP)
            throws IOException {

        try {
            DefaultNamedObjectRegistry namedObjectRegistry =
                    new DefaultNamedObjectRegistry();

            InetAddress host = InetAddress.getByName(deviceIP);
            final Socket commSocket = new Socket(host,
                    REMOTING_PORT);

            // The registry is handed to the handler, so a stub registered after this point can
            // still be found by name.
            final RemotingHandler remotingHandler = RemotingHandler.createInstance(namedObjectRegistry,
                    new BufferedInputStream(commSocket.getInputStream()),
                    new BufferedOutputStream(commSocket.getOutputStream()));

            // Runs the remoting dispatch loop and closes the socket when it ends
            Thread thread = new Thread("Remoting service") {

                @Override
                public void run() {
                    try {
                        // Blocks this thread until the loop ends or throws.
                        remotingHandler.executeDispatchingLoop();
                    } catch (Exception e) {
                        System.out.println("Exception in remoting handler thread: " + e);
                    } finally {
                        if (commSocket != null) {
                            try {
                                // Runs in finally, so the socket is closed whether the loop ends
                                // normally or with an exception.
                                commSocket.close();
                            } catch (IOException ioe) {
                                System.out.println("Exception when socket closing: " + ioe);
                            }
                        }
                    }

                }
            };

            // The thread is started before the registration below, and the handler is returned
            // only after both are done.
            thread.start();
            //Register AppManager service
            namedObjectRegistry.registerObjectStubClass("AppManager", AppManagerService.class);
            return remotingHandler;
        } catch (Exception e) {
            // If the caught exception has no message, the text ends in "null".
            throw new IOException("Couldn't start dispatching loop: " + e.getMessage());
        }

    }
}
