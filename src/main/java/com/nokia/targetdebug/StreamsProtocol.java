/*
 * Two groups of byte constants, each numbered from zero, so codes overlap across the groups.
 */
package com.nokia.targetdebug;

public interface StreamsProtocol {

    public static final byte STREAM_ERR = 0;
    public static final byte STREAM_OUT = 1;
    
    public final static byte STRING = 0;
    public final static byte BYTE = 1;
    public final static byte BYTE_ARRAY = 2;

}
