/*
 * Base for handler threads. It wraps the given streams in data streams and keeps the cont flag
 * that subclass loops test. It also holds a log prefix that shows direction and an optional
 * ErrorHandler that failures are forwarded to.
 */
package renmeto.lib;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * StreamConnector
 * Base thread holding a pair of data streams
 * and an optional error handler.
 */

public class StreamConnector extends Thread {
    protected DataInputStream is;
    protected DataOutputStream os;
    protected boolean cont = true;
    protected ErrorHandler errorHandler;
    protected boolean commToTarget =false;
    protected String prefix = "";
    public StreamConnector(InputStream is, OutputStream os) {
        // A null argument leaves the matching field null.
        if(is!=null)
        	this.is = new DataInputStream(is);
        if(os != null)
        	this.os = new DataOutputStream(os);
    }
    public StreamConnector(InputStream is, OutputStream os, String name) {
        super(name);
        if(is!=null)
        	this.is = new DataInputStream(is);
        if(os != null)
        	this.os = new DataOutputStream(os);
    }
    public void setErrorHandler(ErrorHandler er){
        this.errorHandler=er;
    }
    public void setDirection(boolean commtoTarget){
        this.commToTarget=commtoTarget;
        if(commToTarget){
            prefix ="--> ";
        } else {
            prefix ="<-- ";
        }
    }
    /**
     * Without an error handler the failure is only logged.
     */
    public void exceptionOccurred(Exception e, boolean shouldExitVM){
        Logger.log("StreamConnector.exceptionOccurred");
        if(errorHandler !=null){
            errorHandler.errorOccurred(e,shouldExitVM);
        }
    }

    /**
     * Clearing cont first lets run() treat the next I/O error as shutdown; the interrupt wakes a
     * thread blocked in a wait.
     */
    public synchronized void stopHandler() {
        cont = false;
        interrupt();
    }
}
