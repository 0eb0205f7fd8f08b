/*
 * Pluggable log sink behind Logger, with debug and log-file settings.
 */
package renmeto.lib;

public interface RealLogger {
	public void setDebug(boolean debug);
	public void setLogFile(String logFile);
	public void log(String msg);
}
