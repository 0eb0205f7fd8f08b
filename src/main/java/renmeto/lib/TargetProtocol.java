/*
 * Message type codes for the target-control protocol, plus OK and ERROR result codes.
 */
package renmeto.lib;

/**
 * This is the target protocol for controlling the emulator.
 */
public interface TargetProtocol {
    /**
     * As the first extra id, it is the lowest id accepted by getProtocolInputStream and
     * getProtocolOutputStream.
     */
    static final byte PROTOCOL_ID = Protocols.FIRST_AVAILABLE_PROTOCOL_ID;
    static final byte PROPERTIES = 0;
    static final byte MIDLETS = 1;
    static final byte DEBUG_MIDLET = 2;
    static final byte DEBUG_MIDLET_RESULT = 3;
    static final byte GET_STREAMS = 4;
    static final byte GET_STREAMS_RESULT = 5;
    static final byte DETACH_MIDLET = 6;
    
    static final byte OK = 0;
    static final byte ERROR = 1;
}
