package psft.pt8.util;

import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * Utility class that parses a servlet path into its sub-elements:
 * PS home, portal, node, content type and content ID.
 *
 **/
public class PSPathUtil implements Serializable
{
    ///////////////////////////////////////////////////////
    //
    // public definitions
    //
    ///////////////////////////////////////////////////////

    /** Flag that indicates none yet unknown. */
    public static int NONE = -1;

    /** Indicatse Portal Component System Content */
    public static int COMPONENT = 0;

    /** Indicates Portal Script System Content */
    public static int SCRIPT    = 1;

    /** Indicates Portal WorkList System Content */
    public static int WORKLIST  = 2;

    /** Indicates Portal File System Content */
    public static int FILE      = 3;

    /** Indicates Pcode System Template */
    public static int TEMPLATE  = 4;

    /** Indicates Portal Homepage System Content */
    public static int HOMEPAGE  = 5;

    /** Indicates Portal External System Content */
    public static int EXTERNAL  = 6;

    /** Indicates Portal LifeEvent System Content */
    public static int LIFEEVENT = 7;

    /** Indicates Portal Portal Query System Content */
    public static int QUERY = 8;

    public static int JSR168 = 9;

    /** Indicates Portal Component System Node */
    public static int PSC = 100;

    /** Indicates Portal Portal System Node */
    public static int PSP = 101;

    /** Indicates Portal Portal JSR System Node */
    public static int JSR = 102;

    ///////////////////////////////////////////////////////
    //
    // private data members
    //
    ///////////////////////////////////////////////////////

    private String  m_strPSHome = null;
    private String  m_strPortal = null;
    private String  m_strNode = null;
    private String  m_strContentType = null;
    private String  m_strContentID = null;

    /**
     * Both type codes stay NONE until a recognised content type letter is found.
     */
    int m_eNodeType = PSPathUtil.NONE;
    int m_eContentType = PSPathUtil.NONE;

    ///////////////////////////////////////////////////////
    //
    // public methods
    //
    ///////////////////////////////////////////////////////

    /** Constructs a path instance and extracts the path's
        * subcomponents: PS home, portal, node, content type and content ID.
        *
        * @param strPath a servlet path like /&lt;pshome&gt;/&lt;portal&gt;/&lt;node&gt;/&lt;contentType&gt;/&lt;contentId&gt;
        */
    public PSPathUtil(String strPath)
    {
        // A null or empty path leaves every string null and both type codes NONE.
        if (strPath == null || strPath.length() == 0)
            return;

        // StringTokenizer skips empty tokens, so leading, trailing and doubled slashes are
        // ignored. For example, "/home//portal/node/c/id" yields home, portal, node, "c" and "id".
        // Tokens after the fifth are ignored.
        StringTokenizer tokenizer = new StringTokenizer(strPath, "/", false);

        int nToken = 0;

        // PSHome
        if (tokenizer.hasMoreTokens())
            m_strPSHome = tokenizer.nextToken();

        // Portal
        if (tokenizer.hasMoreTokens())
            m_strPortal = tokenizer.nextToken();

        // Node
        if (tokenizer.hasMoreTokens())
            m_strNode = tokenizer.nextToken();

        // ContentType ID
        if (tokenizer.hasMoreTokens())
            m_strContentType = tokenizer.nextToken();

        // ContentID
        if (tokenizer.hasMoreTokens())
            m_strContentID = tokenizer.nextToken();

        // Determine which content it is
        if (m_strContentType != null) {
            // The letter is matched case-insensitively and must be the whole segment. An
            // unrecognised segment leaves both codes NONE. Letters t, h and e map to the PSP node,
            // j to JSR, and all others to PSC.
            if ("c".equalsIgnoreCase(m_strContentType)) {
                m_eContentType = PSPathUtil.COMPONENT;
                m_eNodeType = PSPathUtil.PSC;

            } else if (m_strContentType.equalsIgnoreCase("s")) {
                m_eContentType = PSPathUtil.SCRIPT;
                m_eNodeType = PSPathUtil.PSC;

            } else if (m_strContentType.equalsIgnoreCase("w")) {
                m_eContentType = PSPathUtil.WORKLIST;
                m_eNodeType = PSPathUtil.PSC;

            } else if (m_strContentType.equalsIgnoreCase("l")) {
                m_eContentType = PSPathUtil.LIFEEVENT;
                m_eNodeType = PSPathUtil.PSC;

            } else if (m_strContentType.equalsIgnoreCase("f")) {
                m_eContentType = PSPathUtil.FILE;
                m_eNodeType = PSPathUtil.PSC;

            } else if (m_strContentType.equalsIgnoreCase("t")) {
                m_eContentType = PSPathUtil.TEMPLATE;
                m_eNodeType = PSPathUtil.PSP;

            } else if (m_strContentType.equalsIgnoreCase("h")) {
                m_eContentType = PSPathUtil.HOMEPAGE;
                m_eNodeType = PSPathUtil.PSP;

            } else if (m_strContentType.equalsIgnoreCase("e")) {
                m_eContentType = PSPathUtil.EXTERNAL;
                m_eNodeType = PSPathUtil.PSP;

            } else if (m_strContentType.equalsIgnoreCase("q")) {
                m_eContentType = PSPathUtil.QUERY;
                m_eNodeType = PSPathUtil.PSC;

            } else if (m_strContentType.equalsIgnoreCase("j")) {
                m_eContentType = PSPathUtil.JSR168;
                m_eNodeType = PSPathUtil.JSR;
            }
        }
    }

    /** Gets the value of the first subcomponent in the path, PSHOME.
        */
    public String getPSHome()
    {
        return this.m_strPSHome;
    }

    /** Strips a trailing numeric "_n" suffix from the psHome value.
     * The new psHome is returned.
     * @param strPsHome value of psHome.
     */
    public static String cleanupPsHome(String strPsHome)
    {
      // The suffix is dropped only when the last "_" part parses as an int. For example, "ps_2"
      // gives "ps", "a_b_3" gives "a_b", and "ps_x" is returned unchanged.
      if (strPsHome == null)
        return null;
      // getArray collapses runs of "_", so "a__b_3" is rebuilt as "a_b" and "_ps_1" as "ps".
      String [] arr = getArray(strPsHome,"_");
      // No underscore, or only underscores, leaves the value unchanged.
      if (arr == null || arr.length <= 1)
        return strPsHome;
      String rtnStr = "";
      String delim = "_";
      try {
  		  Integer.parseInt(arr[arr.length-1]); // make sure last element is numeric
	      // Parts are rejoined with "_". No delimiter follows the last kept part, so no trailing
	      // underscore appears.
	      for (int i = 0; i < arr.length - 1; i++) {
          if (i == arr.length-2)
            delim = "";
		      rtnStr += arr[i] + delim;
        }
	      return rtnStr;
	    } catch (NumberFormatException nfe) {
	      return strPsHome;
	    }
    }

    /**
     * Splits str on any character of delim, dropping empty tokens. A null or empty str returns
     * null, and a string made only of delimiters returns an empty array.
     */
    public static final String [] getArray( String str, String delim ) {
        if ( str == null || "".equals(str) ) return null;
        StringTokenizer st = new StringTokenizer( str, delim );
        String [] arr = new String [st.countTokens() ];
        for ( int i = 0; i < arr.length; i++ ) {
            arr[i] = st.nextToken();
        }
        return arr;
    }

    /** Gets the value of the second subcomponent in the path, portal name.
        */
    public String getPortal()
    {
        return this.m_strPortal;
    }

    /** Gets the value of the third subcomponent in the path, node name.
        */
    public String getNode()
    {
        return this.m_strNode;
    }

    /** Gets the value of the fourth subcomponent in the path, content type.
        */
    public String getContentTypeString()
    {
        return this.m_strContentType;
    }

    /** Gets the value of the fifth subcomponent in the path, content ID.
        */
    public String getContentID()
    {
        return this.m_strContentID;
    }

    /** Gets the ContentType inferred from the content type string.
        * @see #getContentTypeString
        */
    public int getContentType()
    {
        return this.m_eContentType;
    }

    /** Gets the NodeType inferred from the content type string.
        * @see #getContentTypeString
        */
    public int getNodeType()
    {
        return this.m_eNodeType;
    }
}
