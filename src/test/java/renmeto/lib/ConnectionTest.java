/*
 * Tests the renmeto.lib connection layer, both over real loopback sockets and over in-memory
 * streams. OutputStreamHandler packs its JAM, KDWP, protocol and ping streams into frames, and
 * InputStreamHandler splits incoming frames back onto matching input streams. Judging by the test
 * data, a frame is a 4-byte big-endian length counting the id byte plus payload, then a protocol
 * id byte, then the payload. ConnectionMonitor with PingHandler checks that the peer still
 * answers. Every handler reports to one recording ErrorHandler, whose two lists the tests inspect.
 * Sockets and monitors are kept in fields so close can release them after each test.
 */
package renmeto.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class ConnectionTest {

    /**
     * Payloads per stream per direction, so each end receives 3 × 3000 non-empty frames.
     */
    private static final int FRAMES = 3000;

    /**
     * Parallel lists: fatal.get(i) is the exitVM flag reported with errors.get(i).
     */
    private final List<Exception> errors = new ArrayList<Exception>();
    private final List<Boolean> fatal = new ArrayList<Boolean>();
    private final ErrorHandler recorder = new ErrorHandler() {
        // Synchronized because handler threads and sender threads may report at the same time.
        public synchronized void errorOccurred(Exception e, boolean exitVM) {
            errors.add(e);
            fatal.add(exitVM);
        }
    };
    /**
     * Registered so close releases them even when a test fails midway.
     */
    private final List<Socket> sockets = new ArrayList<Socket>();
    private final List<ConnectionMonitor> monitors = new ArrayList<ConnectionMonitor>();

    @After
    public void close() throws Exception {
        for (ConnectionMonitor monitor : monitors) {
            monitor.cancel();
        }
        for (Socket socket : sockets) {
            socket.close();
        }
        // Undoes the logger installed by logLinesReachTheCallersLogger so it does not reach later
        // tests.
        Logger.setLogger(null);
    }

    /** Both ends of one loopback connection. */
    private Socket[] connect() throws Exception {
        // Loopback only with a backlog of 1; the listener is closed once the single connection is
        // accepted, which leaves the accepted socket open.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Socket host = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
        Socket target = server.accept();
        server.close();
        sockets.add(host);
        sockets.add(target);
        return new Socket[] {host, target};
    }

    /** Writes FRAMES numbered payloads on each stream in turn, one flush each. */
    private Thread send(final OutputStreamHandler out) {
        Thread sender = new Thread() {
            public void run() {
                try {
                    // Same stream order as receivers, so index s names the same stream at both
                    // ends.
                    DataOutputStream[] streams = {new DataOutputStream(out.getJAMOutputStream()),
                            new DataOutputStream(out.getKDWPOutputStream()),
                            new DataOutputStream(out.getProtocolOutputStream(TargetProtocol.PROTOCOL_ID))};
                    for (int i = 0; i < FRAMES; i++) {
                        for (int s = 0; s < streams.length; s++) {
                            // The "s:i" label lets the reader check that each stream's payloads
                            // arrive in order; writeUTF adds a two-byte length, so "0:5" takes 5
                            // bytes.
                            streams[s].writeUTF(s + ":" + i);
                            streams[s].flush();
                            streams[s].flush(); // a frame with no payload
                        }
                    }
                } catch (Exception e) {
                    // Reported as not fatal so the errors check in the test fails on any sender
                    // exception.
                    recorder.errorOccurred(e, false);
                }
            }
        };
        sender.start();
        return sender;
    }

    private DataInputStream[] receivers(InputStreamHandler in) {
        return new DataInputStream[] {new DataInputStream(in.getJAMInputStream()),
                new DataInputStream(in.getKDWPInputStream()),
                new DataInputStream(in.getProtocolInputStream(TargetProtocol.PROTOCOL_ID))};
    }

    /**
     * The timeout turns a deadlock between the two ends into a failure.
     */
    @Test(timeout = 15000)
    public void streamsOfBothEndsArriveWholeAndInOrder() throws Exception {
        Socket[] ends = connect();
        OutputStreamHandler hostOut = new OutputStreamHandler(ends[0].getOutputStream());
        OutputStreamHandler targetOut = new OutputStreamHandler(ends[1].getOutputStream());
        InputStreamHandler hostIn = new InputStreamHandler(ends[0].getInputStream());
        InputStreamHandler targetIn = new InputStreamHandler(ends[1].getInputStream());
        hostIn.setErrorHandler(recorder);
        targetIn.setErrorHandler(recorder);
        DataInputStream[] atHost = receivers(hostIn);
        DataInputStream[] atTarget = receivers(targetIn);
        hostIn.start();
        targetIn.start();

        // both ends send at once, so each handler reads its headers while the other does
        Thread fromHost = send(hostOut);
        Thread fromTarget = send(targetOut);
        // Reads alternate between ends and streams in the order the payloads were written,
        // checking each of the 9000 payloads per end.
        for (int i = 0; i < FRAMES; i++) {
            for (int s = 0; s < atHost.length; s++) {
                assertEquals(s + ":" + i, atTarget[s].readUTF());
                assertEquals(s + ":" + i, atHost[s].readUTF());
            }
        }
        fromHost.join();
        fromTarget.join();
        // Compared with an empty list so a failure prints the recorded exceptions.
        assertEquals(new ArrayList<Exception>(), errors);

        // After these calls a read must throw StreamClosedException rather than return -1, and a
        // write must throw it too.
        targetIn.closeStream();
        hostOut.closeStream();
        try {
            atTarget[0].read();
            fail("input stream still open");
        } catch (StreamClosedException expected) {
        }
        try {
            hostOut.getKDWPOutputStream().write(1);
            fail("output stream still open");
        } catch (StreamClosedException expected) {
        }
    }

    @Test
    public void badFramesAreReportedAsNotFatal() throws Exception {
        byte[][] frames = {
            {0, 0, 0, 2, TargetProtocol.PROTOCOL_ID + 1, 42}, // a protocol nobody asked for
            {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, Protocols.JAM}, // negative length
        };
        for (byte[] frame : frames) {
            InputStreamHandler in = new InputStreamHandler(new ByteArrayInputStream(frame));
            in.setErrorHandler(recorder);
            // run on the test thread returns after the bad frame or the end of the input, so both
            // errors are recorded before the asserts.
            in.run();
        }
        assertEquals(2, errors.size());
        assertTrue(errors.get(0).getMessage(), errors.get(0).getMessage().startsWith("Unknown packet"));
        assertTrue(errors.get(1).getMessage(), errors.get(1).getMessage().startsWith("-ve length"));
        assertEquals(Arrays.asList(false, false), fatal);
    }

    /** An end whose monitor ticks every 20 ms and pings after 10 quiet ticks. */
    private void monitor(Socket socket) throws Exception {
        // Wires one end: the ping handler reads pings and replies through the multiplexed streams,
        // and the monitor is linked both ways with the handlers.
        OutputStreamHandler out = new OutputStreamHandler(socket.getOutputStream());
        InputStreamHandler in = new InputStreamHandler(socket.getInputStream());
        PingHandler ping = new PingHandler(in.getPingInputStream(), out.getPingOutputStream());
        ConnectionMonitor monitor = new ConnectionMonitor(20);
        monitors.add(monitor);
        monitor.setPingHandler(ping);
        monitor.setInputStreamHandler(in);
        monitor.setErrorHandler(recorder);
        in.setConnectionMonitor(monitor);
        ping.setConnectionMonitor(monitor);
        in.start();
        ping.start();
    }

    @Test
    public void answeredPingsKeepTheConnectionAlive() throws Exception {
        Socket[] ends = connect();
        monitor(ends[0]);
        monitor(ends[1]);
        // unanswered, a ping would time out after 25 ticks (500 ms)
        Thread.sleep(1500);
        assertEquals(new ArrayList<Exception>(), errors);
    }

    @Test
    public void unansweredPingTimesOutAsFatal() throws Exception {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        OutputStreamHandler out = new OutputStreamHandler(sent);
        // An empty ping input means no reply ever arrives, and without an InputStreamHandler no
        // other traffic resets the monitor.
        PingHandler ping = new PingHandler(new ByteArrayInputStream(new byte[0]), out.getPingOutputStream());
        ConnectionMonitor monitor = new ConnectionMonitor(20);
        monitors.add(monitor);
        monitor.setPingHandler(ping);
        monitor.setErrorHandler(recorder);
        // 10 quiet ticks (200 ms) until the ping plus 25 ticks (500 ms) of timeout is 700 ms,
        // within this second.
        Thread.sleep(1000);

        // Exactly one ping went out: length 2, the PING id and payload byte 0xDD; compared as text
        // so a failure shows the bytes.
        assertEquals("ping frame", Arrays.toString(new byte[] {0, 0, 0, 2, Protocols.PING, (byte) 0xDD}),
                Arrays.toString(sent.toByteArray()));
        assertEquals(1, errors.size());
        assertEquals("Connection timeout", errors.get(0).getMessage());
        assertEquals(Arrays.asList(true), fatal);
    }

    @Test
    public void resyncSkipsToThePeersPattern() throws Exception {
        ByteArrayOutputStream peer = new ByteArrayOutputStream();
        // peer gathers these bytes plus whatever the first resync call below writes to it; all of
        // it becomes the second call's input.
        peer.write(new byte[] {7, 0, 1, 2, 3, 0, 0, 0, 1});
        // An input that ends before any pattern makes resync return false.
        assertFalse("end of stream", Utility.resync(new ByteArrayInputStream(new byte[0]), peer));
        peer.write(42);

        InputStream in = new ByteArrayInputStream(peer.toByteArray());
        // The second call consumes input up to the end of the pattern, leaving 42 as the next
        // byte.
        assertTrue(Utility.resync(in, new ByteArrayOutputStream()));
        assertEquals("first byte after the pattern", 42, in.read());
    }

    @Test
    public void logLinesReachTheCallersLogger() {
        final List<String> lines = new ArrayList<String>();
        // Replaces the global logger with one that only collects lines; setDebug and setLogFile
        // are ignored.
        Logger.setLogger(new RealLogger() {
            public void setDebug(boolean debug) {
            }

            public void setLogFile(String logFile) {
            }

            public void log(String msg) {
                lines.add(msg);
            }
        });
        // Constructing a handler is enough to log a line; it must arrive first at the caller's
        // logger.
        new OutputStreamHandler(new ByteArrayOutputStream());
        assertEquals("OutputStreamHandler created", lines.get(0));
    }
}
