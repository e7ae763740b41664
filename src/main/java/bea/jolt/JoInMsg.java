/*
 * Parses an incoming message whose first four bytes are a session ID and an operation code, each a
 * big-endian 16-bit value, and exposes both through getters. It can be built from received bytes
 * or directly from an outgoing JoOutMsg, which writes the same header.
 */
package bea.jolt;

import java.io.DataInputStream;
import java.io.IOException;

class JoInMsg extends SInputBuffer {

    private int j_sessionID;
    private int j_opcode;
    
    //--------------------------------------------------------------------------
    // Constructs an incoming message.
    //--------------------------------------------------------------------------
    
    public JoInMsg (byte bytes[]) throws IOException
    {
        // The two readShort calls below consume four bytes, the same count passed to the
        // superclass.
        super (4, bytes);
        DataInputStream stream = getDataStream ();
        // readShort sign-extends, so a session ID that JoOutMsg truncated from 40000 to the short
        // -25536 reads back here as -25536, not 40000.
        j_sessionID = stream.readShort ();
        j_opcode = stream.readShort ();		
    }

    //--------------------------------------------------------------------------
    // Constructs an incoming message from an outgoing one.
    //--------------------------------------------------------------------------

    public JoInMsg (JoOutMsg msg)
    {
        super (4, msg);
        DataInputStream stream = getDataStream ();
        // If either read fails, the exception is dropped and any field not yet read keeps its
        // default of 0.
        try {
            j_sessionID = stream.readShort ();
            j_opcode = stream.readShort ();
        } catch (IOException e) {
        }	
    }
    
    //--------------------------------------------------------------------------
    // Returns the session identifier.
    //--------------------------------------------------------------------------
    
    public int getSessionID ()
    {
        return j_sessionID;
    }
    
    //--------------------------------------------------------------------------
    // Returns the operation code.
    //--------------------------------------------------------------------------
    
    public int getOpCode ()
    {
        return j_opcode;
    }
}
