package renmeto.lib;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectionMonitor extends Timer {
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
		private final ConnectionMonitor this$0;

		private MyTask(ConnectionMonitor connMonitor) {
			this$0 = connMonitor;
		}

		public void run() {
			synchronized (this$0.lock) {

				long now = System.currentTimeMillis();
				Logger.log("connMonitor tick: "
						+ (now - this$0.lastReset));

				this$0.count++;
				if ((this$0.count >= this$0.count_to_send_ping)// 10
						&& !this$0.inPing) {
					if (this$0.inputStreamHandler != null && this$0.inputStreamHandler.wait) {
						Logger.log("ping timer task, but ignore as data is waiting!");
						this$0.count = 0;
						return;
					}
					// Now we send a ping...
					if (this$0.pingHandler != null) {
						this$0.pingHandler.sendPing();
						this$0.inPing = true;
						this$0.lastReset = System.currentTimeMillis();
					}
				} else if (this$0.count >= this$0.count_timeout) {// 25
					Logger.log("ping check!! " + this$0.inputStreamHandler);
					
					if (this$0.inputStreamHandler != null) {
						Logger.log("wait = "+this$0.inputStreamHandler.wait);
						this$0.count = 0;
					}
					if (this$0.inputStreamHandler != null
							&& this$0.inputStreamHandler.wait) {
						return;
					}
					// Timeout!
					cancel();
					Logger.log("ping timed out");
					if (this$0.errHandler != null) {
						this$0.errHandler.errorOccurred(new IOException(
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
