package psft.pt8.util;

import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * List of RPS and Ports settings.
 */
public class RPSSettings 
{
    /**
     * Class constructor
     *
     * @param strRPSList String indicating RPS to port numbers delimited by :
     * and with each setting delimited by ,. So, rpshost:7000:7001,&hellip;
     */
    public RPSSettings(String strRPSList)
    {
        if (strRPSList == null || "".equals(strRPSList))
            return;

        StringTokenizer tok = new StringTokenizer(strRPSList, ",");
        
        String strRPS = null;
        String strProtocolSep = "://";
        
        while (tok.hasMoreTokens())
        {
            strRPS = tok.nextToken().trim();
            if (strRPS != null)
            {
                int	n0 = strRPS.indexOf(strProtocolSep); 
                int n1 = -1; 
                
                // When a scheme is present, the search for the port colon starts after "://", so
                // the colon in the scheme is not taken as a port separator.
                if(n0 != -1)
                {
                    n1 = strRPS.indexOf(":", n0 +1); 
                }
                else
                    n1 = strRPS.indexOf(":");

                int	n2 = -1;
                              
                if(n1!=-1)
                {
                    n2 = strRPS.indexOf(":", n1 + 1); 
                }
                // Defaults for parts that are missing. For example, "rps" gives http port 80 and
                // https port 443, and "rps:7000" gives 7000 and 443.
                String strScheme    = "http";
                String	strServerName = "";
                String	strHttpPort = "80";
                String	strHttpsPort = "443";
                              
                if(n1==-1)
                    n1 = strRPS.length();
                if(n2==-1)
                    n2 = strRPS.length();       
                if(n0 != -1){
                    strScheme = strRPS.substring(0, n0);
                    n0 += strProtocolSep.length(); 
                }
                else
                    n0 = 0;
                              
                strServerName = strRPS.substring(n0, n1);
                 
                if(n1<n2)
                {
                     strHttpPort = strRPS.substring(n1+1, n2);
                }

                if (n2 < strRPS.length())
                {
                    strHttpsPort = strRPS.substring(n2+1);
                }
                
                RPSInfo info = new RPSInfo(strServerName, strHttpPort, 
                                            strHttpsPort);
         
                // Keys are interned, and lookups intern too, so both use the same canonical
                // string.
                m_hashInfo.put(strServerName.intern(), info);
            }
        }
    }

    /**
     * Get the RPSInfo object for a given server name.
     *
     * @param strServerName String
     * @return RPSInfo associated RPSInfo object. 
     */
    public RPSInfo getRPSInfo(String strServerName)
    {
        // Returns null for an unknown host. A null name throws NullPointerException.
        return (RPSInfo)m_hashInfo.get(strServerName.intern());
    }

    /**
     * Information about and RPS that contains its name, https port number and
     * http port number.
     */
    public class RPSInfo
    {
        /**
         * Class constructor.
         *
         * @param name String indicating name of the RPS server.
         * @param httpPort String indicating the http port for this server.
         * @param httpsPort String indicating the https port for this server.
         */
        public RPSInfo(String name, String httpPort, String httpsPort)
        {
            m_strServerName	= name;
            m_strHttpPort  	= httpPort;
            m_strHttpsPort  = httpsPort;
        }

        /**
         * Get the name of the RPS server.
         *
         * @return String indicating name of the RPS server.
         */
        public String getServerName()
        {
            return m_strServerName;
        }

        /**
         * Get the http port number.
         *
         * @return String indicating http port number.
         */
        public String getServerHttpPort() 
        { 
            return m_strHttpPort; 
        }
        
        /**
         * Get the https port number.
         *
         * @return String indicating https port number.
         */
        public String getServerHttpsPort() 
        { 
            return m_strHttpsPort; 
        }

        private String	m_strServerName = null;
        private String	m_strHttpPort = null;
        private String	m_strHttpsPort = null;
    }

    private Hashtable	m_hashInfo = new Hashtable();
}
