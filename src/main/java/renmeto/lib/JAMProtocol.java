/*
 * Byte constants naming JAM protocol messages, with requests paired with their responses, plus OK
 * and ERROR result codes.
 */
package renmeto.lib;

public interface JAMProtocol {

    static final byte JAM_JAD = 0;
    static final byte JAM_JAR = 1;
    static final byte JAM_INSTALL = 2;
    static final byte JAM_INSTALL_RESPONSE = 3;
    static final byte JAM_START = 4;
    static final byte JAM_START_DEBUG = 5;
    static final byte JAM_START_RESPONSE = 6;
    static final byte JAM_DELETE = 7;
    static final byte JAM_DELETE_RESPONSE = 8;

    static final byte ERROR = 1;
    static final byte OK = 0;
}
