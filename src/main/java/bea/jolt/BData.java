package bea.jolt;

/**
 * The BData class takes a byte array and its length and converts it to a 
 * printable hex string.
 */
class BData 
{
    int len;
    byte[] val;
     
    BData( byte[] val, int len )
    {
        this.val = val;
        this.len = len;
    }
    
    BData( byte[] val )
    {
        this.val = val;
        this.len = val.length;
    }
    
    /** 
     * Takes the byte array and its length and returns a 
     * printable String.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        int i;
        
        if( val == null || len == 0 )
		{
            return "";
        }
        
		for( i = 0; i < len; i++ )
		{
			// Masking turns a negative byte into 0..255, so -1 prints as "ff".
			int v = val[i] &0xff;
            // Pads values below 16 so every byte prints as exactly two hex digits, e.g. 0x0a as
            // "0a".
            if( v < 0x10 )
	        {
                sb.append("0");
            }
            sb.append( Integer.toHexString(v) );
        }
        return sb.toString();
    }
}
