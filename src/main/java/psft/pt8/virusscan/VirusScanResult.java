/*
 * Carries one scan outcome and, optionally, the violation text a provider reported. The manager
 * builds these to summarize several providers, while INFECTED results come straight from the
 * provider.
 */
package psft.pt8.virusscan;

public class VirusScanResult 
{

	private Result result;
	private String violations;
	
	public enum Result 
	{		
		CONNECTED, 
		CLEAN, 
		INFECTED, 
		SCANERROR, 
		DISABLED,
		CONNECTERROR,
		CONFIGERROR;
		
		/**
		 * Maps each outcome to a message; CLEAN has no test of its own and takes the final else
		 * branch.
		 */
		public String toDetailedString() {
			if(equals(INFECTED))
				return "Input has violations";
			if(equals(SCANERROR))
				return "Error while scanning the file";
			if(equals(CONNECTERROR))
				return "Unable to connect to Scan Engine";
			if(equals(CONFIGERROR))
				return "Incorrect Scan Engine Configuration. Please see VirusScan.xml";
			if(equals(CONNECTED))
				return "Connected to ScanEngine";
			if(equals(DISABLED))
				return "Virus Scanning is disabled";
			
			else
			  return "Input is CLEAN from any Violations";
		}

	}	

	public VirusScanResult(Result result) 
	{
        this.result = result;
	}

	/**
	 * Violations stay null when the one-argument constructor is used.
	 */
	public VirusScanResult(Result result, String violations) 
	{
		this.result = result;
		this.violations = violations;
	}

	public boolean isInfected() 
	{
		return result.equals(Result.INFECTED);
	}
    		
	public boolean isClean() {
			return result.equals(Result.CLEAN);
	}
			
	public String getViolations() {
			return violations;
	}
			
	public Result getResult() {
		return result;
	}
		
}
