/*
 * Detects a silent connection with a repeating timer task that counts ticks, under a lock shared
 * with the threads that call reset. Incoming frames and ping answers call reset. Ten quiet ticks
 * make the task send a ping. Reaching twenty-five ticks while that ping is unanswered and no
 * payload is pending reports a connection timeout with exitVM true.
 */
package renmeto.lib;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectionMonitor extends Timer {
	/**
	 * Time of the last reset or ping, used only in the tick log message.
	 */
	private long lastReset = 0;
	private TimerTask timerTask = null;
	private boolean inPing = false;
	private int count = 0;
	private final int count_to_send_ping = 10;
	private final int count_timeout = 25;
	private final Object lock = new Object();
	private ErrorHandler errHandler = null;
	private PingHandler pingHandler = null;
	private InputStreamHandler inputStreamHandler = null;

	private static class MyTask extends TimerTask {
		private final ConnectionMonitor monitor;

		private MyTask(ConnectionMonitor connMonitor) {
			monitor = connMonitor;
		}

		public void run() {
			synchronized (monitor.lock) {

				long now = System.currentTimeMillis();
				Logger.log("connMonitor tick: "
						+ (now - monitor.lastReset));

				monitor.count++;
				if ((monitor.count >= monitor.count_to_send_ping)
						&& !monitor.inPing) {
					// A payload still being consumed counts as activity, so the ping is skipped
					// and counting restarts.
					if (monitor.inputStreamHandler != null && monitor.inputStreamHandler.wait) {
						Logger.log("ping timer task, but ignore as data is waiting!");
						monitor.count = 0;
						return;
					}
					// Now we send a ping...
					if (monitor.pingHandler != null) {
						monitor.pingHandler.sendPing();
						monitor.inPing = true;
						monitor.lastReset = System.currentTimeMillis();
					}
				} else if (monitor.count >= monitor.count_timeout) {
					// Only reachable while a ping is outstanding, since ten or more ticks without
					// one take the branch above; with no ping handler set, no ping is ever sent
					// and no timeout is reported. Example: with one-second ticks the ping goes out
					// after 10 s of silence and the timeout comes at 25 s.
					Logger.log("ping check!! " + monitor.inputStreamHandler);
					
					if (monitor.inputStreamHandler != null) {
						Logger.log("wait = "+monitor.inputStreamHandler.wait);
						monitor.count = 0;
					}
					// A pending payload again counts as activity; otherwise the task cancels
					// itself (TimerTask.cancel, which leaves the Timer running) and reports the
					// timeout.
					if (monitor.inputStreamHandler != null
							&& monitor.inputStreamHandler.wait) {
						return;
					}
					// Timeout!
					cancel();
					Logger.log("ping timed out");
					if (monitor.errHandler != null) {
						monitor.errHandler.errorOccurred(new IOException(
								"Connection timeout"), true);
					}

				}
			}
		}
	}


	public ConnectionMonitor(long interval) {
		this.timerTask = new MyTask(this);
		Logger.log("Setting Connection Monitor with interval " + interval);

		this.schedule(timerTask, interval, interval);
		reset();
	}

	public void reset() {
		synchronized (lock) {
			lastReset = System.currentTimeMillis();
			inPing = false;
			count = 0;
		}
	}

	public void setPingHandler(PingHandler ph) {
		pingHandler = ph;
	}

	public void setErrorHandler(ErrorHandler eh) {
		errHandler = eh;
	}

	public void setInputStreamHandler(InputStreamHandler ish) {
		this.inputStreamHandler = ish;
	}

	public void clearPingReq() {
		Logger.log("clear Ping req");
		reset();
	}
}
