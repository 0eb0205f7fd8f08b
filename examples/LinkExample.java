/*
 * Connects two loopback sockets, resyncs both ends at once, then wraps each socket in an End that
 * multiplexes several streams over it. The host sends text on three streams: JAM, KDWP and the
 * TargetProtocol id. The target reads each one and answers on KDWP. The program then idles so the
 * connection monitors can ping, prints a boot classpath and exits. The installed logger prints
 * only ping and resync messages.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import renmeto.lib.ConnectionMonitor;
import renmeto.lib.ErrorHandler;
import renmeto.lib.InputStreamHandler;
import renmeto.lib.Logger;
import renmeto.lib.OutputStreamHandler;
import renmeto.lib.PingHandler;
import renmeto.lib.RealLogger;
import renmeto.lib.TargetProtocol;
import renmeto.lib.Utility;
import renmeto.util.EmulatorUtil;

/**
 * Joins two ends of one loopback connection with the renmeto.lib multiplexer,
 * sends data on three protocols and lets the connection monitors ping.
 * Run with the built jar under <sdk>/bin/, as EmulatorUtil needs (see README):
 * java -cp target/sdk/bin/targetdebug-0.1.jar examples/LinkExample.java
 */
public class LinkExample {

    /** One end of the connection: its multiplexer, demultiplexer and ping handling. */
    static class End implements ErrorHandler {
        final String name;
        final OutputStreamHandler out;
        final InputStreamHandler in;
        final PingHandler ping;
        final ConnectionMonitor monitor = new ConnectionMonitor(100);

        /**
         * The ping handler reads from the input handler's ping stream and writes to the output
         * handler's ping stream. The monitor, input handler and ping handler all share one monitor
         * and use this End as their error handler, and all of this is set before the two threads
         * start.
         */
        End(String name, Socket socket) throws Exception {
            this.name = name;
            out = new OutputStreamHandler(socket.getOutputStream());
            in = new InputStreamHandler(socket.getInputStream());
            ping = new PingHandler(in.getPingInputStream(), out.getPingOutputStream());
            monitor.setPingHandler(ping);
            monitor.setInputStreamHandler(in);
            monitor.setErrorHandler(this);
            in.setConnectionMonitor(monitor);
            in.setErrorHandler(this);
            ping.setConnectionMonitor(monitor);
            ping.setErrorHandler(this);
            in.start();
            ping.start();
        }

        /**
         * Only prints the error; exitVM changes the message but nothing here ends the VM.
         */
        public void errorOccurred(Exception e, boolean exitVM) {
            System.out.println(name + " error: " + e + (exitVM ? " (fatal)" : ""));
        }

        void send(OutputStream os, String text) throws Exception {
            os.write(text.getBytes("UTF-8"));
            os.flush();
        }

        /**
         * One read of at most 256 bytes, so the result is whatever has arrived so far. A read
         * returning -1 at end of stream makes the String constructor throw.
         */
        String receive(InputStream is) throws Exception {
            byte[] buf = new byte[256];
            return name + " got: " + new String(buf, 0, is.read(buf), "UTF-8");
        }
    }

    public static void main(String[] args) throws Exception {
        Logger.setLogger(new RealLogger() {
            public void setDebug(boolean debug) {
            }

            public void setLogFile(String logFile) {
            }

            // Messages without "ping" or "resync" are dropped; setDebug and setLogFile are
            // ignored.
            public void log(String msg) {
                if (msg.indexOf("ping") >= 0 || msg.indexOf("resync") >= 0) {
                    System.out.println("log: " + msg);
                }
            }
        });

        // Port 0 asks for any free port. The client can connect before accept runs because the
        // backlog of 1 holds the pending connection.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final Socket hostSocket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
        Socket targetSocket = server.accept();

        // The host's resync runs on its own thread so both resync calls proceed at the same time;
        // join waits for it before the handlers take over the streams.
        Thread hostSync = new Thread() {
            public void run() {
                try {
                    Utility.resync(hostSocket.getInputStream(), hostSocket.getOutputStream());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        hostSync.start();
        Utility.resync(targetSocket.getInputStream(), targetSocket.getOutputStream());
        hostSync.join();

        End host = new End("host", hostSocket);
        End target = new End("target", targetSocket);
        // Fetched before the host sends anything on that protocol id.
        InputStream targetProtocol = target.in.getProtocolInputStream(TargetProtocol.PROTOCOL_ID);

        host.send(host.out.getJAMOutputStream(), "install HelloMIDlet.jad");
        host.send(host.out.getKDWPOutputStream(), "JDWP-Handshake");
        host.send(host.out.getProtocolOutputStream(TargetProtocol.PROTOCOL_ID), "list midlets");
        // Each read uses the stream for its own channel, so the three texts are read apart even
        // though they shared one socket.
        System.out.println(target.receive(target.in.getJAMInputStream()));
        System.out.println(target.receive(target.in.getKDWPInputStream()));
        System.out.println(target.receive(targetProtocol));
        target.send(target.out.getKDWPOutputStream(), "JDWP-Handshake");
        System.out.println(host.receive(host.in.getKDWPInputStream()));

        // 10 quiet ticks of 100 ms, then each monitor pings and the other end answers
        Thread.sleep(1500);

        System.out.println("boot classpath: " + EmulatorUtil.getBootclasspath("lib/cldc_1.1.jar,lib/midp_2.0.jar"));
        // Ends the VM while the input and ping threads started by each End are still running.
        System.exit(0);
    }
}
