package psft.pt8.auth;

import java.util.HashMap;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Contract for finding the configuration of the running site and storing it in a properties object
 * under the ps.discovery.* keys.
 */
public interface WebProfileDiscovery
{

	/**
	 * Identifier used for discovery.
	 */
	public static final String PS_DISCOVERY = "PS_DISCOVERY";

	/**
	 * This method attempts to ascertain (retrieve) the configuration for
	 * the site currently being used.
	 * @param req - If this API is being used within the context of a request,
	 *		 pass in the request to make it possible to extract information
	 *		 about the current location.
	 * @param context - Pass in the context to make it possible to extract
	 *		 information about the current installation.
	 * @param pstoolsprops - The properties object in which the results of the
	 *		 discovery will be placed.
	 * @param initParams - initialization parameters (of a servlet, for example)
	 *		 that may hold important configuration information.
	 */			   	
	public boolean getServerProperties
	   (HttpServletRequest req, ServletContext context, Properties pstoolsprops,
	   	HashMap initParams);
}
