/*
 * Stand-in for the phone VM's KDWP debugger (com.arm.ott.debugger), a device:
 * answers the JDWP handshake and replies NOT_IMPLEMENTED to every command packet.
 */
package com.arm.ott.debugger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Debugger {

    private static final String HANDSHAKE = "JDWP-Handshake";
    private static final int HEADER_LENGTH = 11;
    private static final int REPLY_FLAG = 0x80;
    private static final int NOT_IMPLEMENTED = 99;

    /** The stand-in serves any application alike. */
    public Debugger(int appID) {
    }

    /** Serves the IDE until the end of its stream; the output sends only on flush. */
    public void run(InputStream is, OutputStream os) throws IOException {
        DataInputStream in = new DataInputStream(is);
        DataOutputStream out = new DataOutputStream(os);

        byte[] handshake = new byte[HANDSHAKE.length()];
        in.readFully(handshake);
        if (!HANDSHAKE.equals(new String(handshake))) {
            throw new IOException("Bad handshake");
        }
        out.write(handshake);
        out.flush();

        while (true) {
            int length;
            try {
                length = in.readInt();
            } catch (EOFException e) {
                return;
            }
            int id = in.readInt();
            // flags, command set, command and data
            in.readFully(new byte[length - 8]);

            out.writeInt(HEADER_LENGTH);
            out.writeInt(id);
            out.writeByte(REPLY_FLAG);
            out.writeShort(NOT_IMPLEMENTED);
            out.flush();
        }
    }
}
