/*
 * Command byte codes for the emulator connection-manager stream.
 */
package renmeto.lib;

/**
 * The EmulatorConnectionManagerProtocol.
 */
public interface EmulatorConnManagerProtocol{
    static final byte DEBUG_ON = 0;
    static final byte DEBUG_OFF = 1;
    static final byte MIDLET_NAME = 2;

}
