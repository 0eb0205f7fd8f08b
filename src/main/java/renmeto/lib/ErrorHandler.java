/*
 * Callback that receives a connection failure and whether the VM should exit.
 */
package renmeto.lib;

public interface ErrorHandler {
    public void errorOccurred(Exception e, boolean exitVM);
}
