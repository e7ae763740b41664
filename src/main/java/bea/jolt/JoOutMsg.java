/*
 * Starts an outgoing message with a header holding the session ID and then the opcode, each
 * written as 16 bits; the cast keeps only the low 16 bits of sessionID, so 40000 goes out as
 * -25536.
 */
package bea.jolt;

import java.io.IOException;

class JoOutMsg extends SOutputBuffer {

    //--------------------------------------------------------------------------
    // JoOutMsg constructor
    //--------------------------------------------------------------------------

    public JoOutMsg (int sessionID, short opcode)
    {
        RaDataOutputStream stream = getDataStream ();
        try {
            stream.writeShort ((short) sessionID);
            stream.writeShort ( opcode);
        } catch (IOException e) {
        }
    }
}
