/*
 * Runs the agent MIDlet in a child JVM under MicroEmulator's headless host, with a JAD generated
 * in a temporary folder, and checks its behaviour from outside: it connects to the agent's debug
 * port over loopback as an IDE would and reads the log file the agent writes. startAgent sets the
 * shared agent, log and port fields, so it must run before attach, log, awaitLog or
 * assertAgentEnds. stop kills the child JVM after each test. One test instead drives this
 * package's BufferedOutputStream from two threads.
 */
package com.nokia.targetdebug;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the agent in MicroEmulator's headless host, in a child JVM, and attaches to it as an IDE would.
 */
public class DebuggerMIDletTest {

    /**
     * Sent first by the IDE side; the debugger must echo exactly these bytes before any JDWP
     * packet flows.
     */
    private static final byte[] HANDSHAKE = "JDWP-Handshake".getBytes();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by startAgent and read by the helpers below; null until a test starts the agent.
     */
    private Process agent;
    private File log;
    private int port;

    @After
    public void stop() {
        if (agent != null) {
            // Kills the child JVM even when a test failed before the agent ended, so no agent is
            // left holding the debug port.
            agent.destroyForcibly();
        }
    }

    private static int freePort() throws IOException {
        // Binding port 0 makes the OS pick an unused port; the socket is released so the agent can
        // bind it, and getLocalPort still reports the number after close.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    private void write(String name, String text) throws IOException {
        Files.write(new File(tmp.getRoot(), name).toPath(), text.getBytes());
    }

    /** Starts the agent with a JAD holding the given properties, as the README's start command does. */
    private void startAgent(int debugPort, String properties) throws IOException {
        // Stored first because the JAD text below embeds it as debug-port.
        port = debugPort;
        File home = tmp.getRoot();
        // The caller's properties are appended as further JAD lines, so each must end with a
        // newline.
        write("agent.jad", "MIDlet-1: TargetDebug, , com.nokia.targetdebug.DebuggerMIDlet\n"
                + "MIDlet-Name: TargetDebug\nMIDlet-Vendor: Nokia\nMIDlet-Version: 0.1\n"
                + "log-file: agent.log\ndebug-port: " + port + "\n" + properties);
        // user.home is set to the temporary folder below, so the test expects the agent's log-file
        // (agent.log) under MicroEmulator's c: root there.
        log = new File(home, ".microemulator/filesystem/c/agent.log");
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The child uses this JVM's java binary and class path; stdout and stderr are merged into
        // agent.out so the child never blocks on a full, unread pipe.
        agent = new ProcessBuilder(java, "-Duser.home=" + home, "-Dfileconn.dir.photos=file:///c/",
                "-cp", System.getProperty("java.class.path"), "org.microemu.app.Headless", "--quit",
                "--impl", "org.microemu.cldc.file.FileSystem", "--propertiesjad", "agent.jad",
                DebuggerMIDlet.class.getName())
                .directory(home).redirectErrorStream(true).redirectOutput(new File(home, "agent.out")).start();
    }

    private Socket attach() throws Exception {
        // Retries while the agent is still starting: up to 101 attempts 100 ms apart (about 10 s);
        // the ConnectException is rethrown when i reaches 100, and any other IOException ends the
        // loop at once.
        for (int i = 0;; i++) {
            try {
                return new Socket(InetAddress.getLoopbackAddress(), port);
            } catch (ConnectException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    private String log() throws IOException {
        // Returns an empty string until the agent has created the log, so callers can poll.
        return log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
    }

    private void awaitLog(String text) throws Exception {
        // Polls up to 100 times at 100 ms, then asserts once more so a failure message carries the
        // whole log.
        for (int i = 0; i < 100 && !log().contains(text); i++) {
            Thread.sleep(100);
        }
        assertTrue("log shows " + text + ":\n" + log(), log().contains(text));
    }

    private void assertAgentEnds() throws Exception {
        // waitFor returns false after 15 s; "Exiting..." then shows the agent shut down by itself
        // rather than being killed by stop.
        assertTrue("agent ended", agent.waitFor(15, TimeUnit.SECONDS));
        assertTrue(log(), log().contains("Exiting..."));
    }

    @Test
    public void debugSessionBridgesTheIdeToTheVmUntilTheSocketCloses() throws Exception {
        // midlet-id names the suite to launch; verbose-level 5 makes the log detailed enough for
        // the lines awaited below.
        startAgent(freePort(), "midlet-id: 7\nlist-midlets: 100\nverbose-level: 5\n");
        Socket ide = attach();
        DataOutputStream out = new DataOutputStream(ide.getOutputStream());
        DataInputStream in = new DataInputStream(ide.getInputStream());
        out.write(HANDSHAKE);
        byte[] handshake = new byte[HANDSHAKE.length];
        in.readFully(handshake);
        assertArrayEquals(HANDSHAKE, handshake);

        // VirtualMachine.Version: length, id, flags, command set, command
        out.writeInt(11);
        // Packet id, which the reply must echo.
        out.writeInt(42);
        // Flags 0, command set 1, command 1; the header is 4 + 4 + 3 = 11 bytes with no data,
        // matching the length written above.
        out.write(new byte[] {0, 1, 1});
        // The reply is a bare 11-byte header echoing id 42; its last three bytes are the reply
        // flag and a two-byte error code.
        assertEquals(11, in.readInt());
        assertEquals(42, in.readInt());
        in.readFully(new byte[3]); // flags, error code

        // A listed MIDlet as name|appID|midletID: the suite with id 7 runs as the first
        // application launched, app 1.
        awaitLog("]midlet-7|1|7\n");
        // Closing the IDE's socket ends the session; the agent must then kill application 1 and
        // exit.
        ide.close();
        assertAgentEnds();
        assertTrue(log(), log().contains("Kill app 1"));
        assertFalse(log(), log().contains("Failed to load indicator icon"));
    }

    @Test
    public void bytesWrittenWhileTheDebuggerFlushesAreKept() throws Exception {
        // Each round expects 1000 packets of 200 bytes, 200000 bytes in all; BufferedOutputStream
        // here is this package's class, as java.io's is not imported.
        final byte[] packet = new byte[200];
        final int packets = 1000;
        // Thirty rounds give the writer's and flusher's interleavings more chances to collide.
        for (int round = 0; round < 30; round++) {
            ByteArrayOutputStream sent = new ByteArrayOutputStream();
            final BufferedOutputStream out = new BufferedOutputStream(sent);
            Thread writer = new Thread() {
                public void run() {
                    try {
                        for (int i = 0; i < packets; i++) {
                            out.write(packet);
                        }
                    } catch (IOException e) {
                    }
                }
            };
            writer.start();
            // Flushes concurrently with the writer for as long as it runs.
            while (writer.isAlive()) {
                out.flush();
            }
            // A last flush after the writer ended sends whatever it wrote after the loop's final
            // flush.
            out.flush();
            assertEquals("bytes sent in round " + round, packets * packet.length, sent.size());
        }
    }

    @Test
    public void debugSessionInstallsTheNamedApplicationFirst() throws Exception {
        // Written in the agent's working directory, where app-name: Demo leads the agent to
        // install Demo.jad with its Demo.jar.
        write("Demo.jad", "MIDlet-Name: Demo\nMIDlet-Jar-URL: Demo.jar\n");
        write("Demo.jar", "suite");
        startAgent(freePort(), "app-name: Demo\nlist-midlets: 100\nverbose-level: 5\n");
        Socket ide = attach();
        awaitLog("Installing application Demo");
        // The newly installed suite gets MIDlet id 1 and runs as app 1.
        awaitLog("]Demo|1|1\n");
        ide.close();
        assertAgentEnds();
    }

    @Test
    public void agentWithNothingToLaunchEnds() throws Exception {
        // Without midlet-id or app-name there is nothing to launch, so after one connection is
        // made and dropped the agent must log "Cannot launch" and end.
        startAgent(freePort(), "verbose-level: 5\n");
        attach().close();
        assertAgentEnds();
        assertTrue(log(), log().contains("Cannot launch"));
    }

    @Test
    public void agentEndsWhenThePortIsTakenAndLogsOnlyErrors() throws Exception {
        // Held open until the agent ended, so the agent's bind of the debug port fails.
        ServerSocket taken = new ServerSocket(0);
        // verbose-level 2 limits the log to errors; list-midlets -1 makes the lister stop at once.
        startAgent(taken.getLocalPort(), "midlet-id: 7\nlist-midlets: -1\nverbose-level: 2\n");
        assertTrue("agent ended", agent.waitFor(15, TimeUnit.SECONDS));
        taken.close();
        String log = log();
        // Every line must look like "[123][ERROR][MIDletThread-1]..." followed by a newline, so
        // any non-error line fails the match.
        assertTrue(log, log.matches("(\\[\\d+\\]\\[ERROR\\]\\[MIDletThread-\\w+\\][^\n]*\n)+"));
        assertTrue(log, log.contains("]Caught java.net.BindException"));
        assertTrue("lister ended", log.contains("]Exiting because period < 0"));
    }
}
