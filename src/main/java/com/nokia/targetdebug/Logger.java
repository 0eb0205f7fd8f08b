/*
 * Appends each message as a line to a file in the directory named by the fileconn.dir.photos
 * system property. getLogger returns an anonymous subclass whose level methods compare the
 * configured level with a fixed rank and call logFile. logFile opens, appends to and closes the
 * file on every call, under one lock shared by all loggers. The file name and level come from the
 * log-file and verbose-level application properties.
 */
package com.nokia.targetdebug;

import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.midlet.MIDlet;

public abstract class Logger {

    /**
     * Timestamps count milliseconds from when this class loaded, not from
     * DebuggerMIDlet.START_TIME.
     */
    private static final long START_TIME = System.currentTimeMillis();
    private static final Object fileLock = new Object();

    /**
     * Lower numbers are more severe. A message is written when the configured level is at or above
     * its rank, so level 3 writes FATAL, ERROR and WARN.
     */
    private static final int FATAL = 1;
    private static final int ERROR = 2;
    private static final int WARN = 3;
    private static final int INFO = 4;
    private static final int TRACE = 5;

    protected final String className;
    protected final String logFile;
    protected final int level;

    public static final Logger getLogger(final MIDlet midlet, Class clazz) {
        return new Logger(midlet, clazz) {

            public void error(Object message) {
                if (level >= ERROR) {
                    logFile("ERROR", message);
                }
            }

            public void fatal(Object message) {
                if (level >= FATAL) {
                    logFile("FATAL", message);
                }
            }

            public void info(Object message) {
                if (level >= INFO) {
                    logFile("INFO", message);
                }
            }

            public void trace(Object message) {
                if (level >= TRACE) {
                    logFile("TRACE", message);
                }
            }

            public void warn(Object message) {
                if (level >= WARN) {
                    logFile("WARN", message);
                }
            }

            private void logFile(String prefix, Object message) {
                try {
                    // The lock spans the whole open-to-close sequence, so lines from different
                    // threads are not interleaved.
                    synchronized (fileLock) {
                        FileConnection fc = (FileConnection) Connector.open(System.getProperty(
                                "fileconn.dir.photos") + this.logFile, Connector.READ_WRITE);
                        if (!fc.exists()) {
                            fc.create();
                        }
                        // Opening the output at the current file size appends rather than
                        // overwrites.
                        PrintStream os = new PrintStream(fc.openOutputStream(fc.fileSize()));
                        if (os != null) {
                            // Example line: [1520][INFO][KDWPServer] Running, giving elapsed
                            // milliseconds, level and thread name.
                            long currentTime = System.currentTimeMillis();
                            os.print('[');
                            os.print(Long.toString(currentTime - START_TIME));
                            os.print(']');
                            
                            os.print('[');
                            os.print(prefix);
                            os.print(']');

                            os.print('[');
                            os.print(Thread.currentThread().getName());
                            os.print(']');

                            os.println(message);
                            os.flush();
                            os.close();
                            fc.close();
                        }
                    }
                } catch (IOException ioe) {
                    // nothing to do
                }
            }
        };
    }

    private Logger(MIDlet midlet, Class clazz) {
        this.className = clazz.getName();
        this.logFile = Utils.readStringProperty(midlet, "log-file", "logfile.txt");
        this.level = Utils.readIntProperty(midlet, "verbose-level", 1); // only fatal messages by default
    }

    public abstract void info(Object message);

    public abstract void warn(Object message);

    public abstract void error(Object message);

    public abstract void trace(Object message);

    public abstract void fatal(Object message);
}
