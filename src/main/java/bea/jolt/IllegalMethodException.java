package bea.jolt;

//-----------------------------------------------------------------------------
// Class IllegalMethodException
//
// This class is package private. It is used to report internal errors
// about illegal methods calls and the parameters passed to those methods.
//-----------------------------------------------------------------------------

class IllegalMethodException extends RuntimeException 
{
    /**
     * This exception is unchecked, so callers need no throws clause. The text is passed straight
     * to RuntimeException.
     */
    IllegalMethodException(String s)
    {
        super(s);
    }
}
