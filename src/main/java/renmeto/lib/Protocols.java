package renmeto.lib;

/**
 * Protocols
 * Holds the ids of the protocols multiplexed over the connection.
 */
public interface Protocols {
    static final byte JAM = 0;
    static final byte KDWP = 1;
    static final byte STREAM = 2;
    static final byte EMULATOR_CONNECTION_MANAGER = 3;
    static final byte PING = 4;
    /**
     * Ids from here up are free for extra channels, as TargetProtocol uses.
     */
    static final byte FIRST_AVAILABLE_PROTOCOL_ID = 5;
}
