/*
 * Callback a demultiplexer calls once its owed bytes are all read.
 */
package renmeto.lib;

/**
 * InputStreamOwner.java
 */
public interface InputStreamOwner {
    public void done();
}
