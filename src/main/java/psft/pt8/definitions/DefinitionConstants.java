/*
 * Integer codes for date field order and for century handling, plus fixed field lengths, all
 * shared through interface inheritance.
 */
package psft.pt8.definitions;

import psft.pt8.gen.Constants;

public interface DefinitionConstants extends Constants
{
	public static final int GEN_DATEFMTMDY = 0;
	public static final int GEN_DATEFMTDMY = 1;
	public static final int GEN_DATEFMTYMD = 2;
	public static final int GEN_DATEFMTDFT = 3;
	
	public static final int GEN_CENTURYPROHIBIT = 0;
	public static final int GEN_CENTURYALLOW = 1;
	/**
	 * Evaluates to 2, one past GEN_CENTURYALLOW.
	 */
	public static final int GEN_CENTURYDFLT = (GEN_CENTURYALLOW+1);
  
  
    public static final int    SAM_DATELEN        = 10;
    public static final int    SAM_TIMELEN        = 15;
    public static final int    SAM_DATETIMELEN    = 26;
    public static final int    SSN_LENGTH     	= 9;
   
 }
