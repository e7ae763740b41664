/*
 * Holds the portal registry name and host node of a portal request, together with pagelet flags
 * and the portal servlet URI, and defines string keys for portal parameters. Identity rests on the
 * name and host node alone: equals, hashCode and serialize use just those two fields, while the
 * pagelet and URI fields are mutable state outside identity. Because the class is Serializable,
 * Java serialization writes all of its non-transient fields, not only the two that serialize puts
 * into a WriteStream.
 */
package psft.pt8.util;

import java.io.IOException;
import java.io.Serializable;
import java.util.Objects;

import psft.pt8.net.WriteStream;

/** 
  * An instance of this class contains general portal info for a portal request. 
  */ 
 
public class PortalInfo implements Serializable
{ 
    //Property key
    public static final String PORTALPARAM = "PORTALPARAM_";

    //Portal parameters 
    public static final String PORTALSERVLETURI = "PortalServletURI"; 
    public static final String PORTALURI = "PortalURI"; 
    public static final String PORTALACTUALURL = "PortalActualURL";
    public static final String PORTALCONTENTURL = "PortalContentURL";
    public static final String PORTALCONTENTPROVIDER = "PortalContentProvider";
    public static final String PORTALREGISTRYNAME = "PortalRegistryName";
    public static final String PORTALHOSTNODENAME = "PortalHostNode";
	public static final String PORTALTARGETFRAME="PortalTargetFrame";
	public static final String PORTALISPAGELET="PortalIsPagelet";
    public static final String PORTALUSERELATIVEURL="UsesPortalRelativeURL";
    public static final String PORTALHOMEPAGETABNAME="PortalHomepageTabname";
    public static final String PORTALCREFLABEL="PortalCRefLabel";
	public static final String PORTALISHPPAGELET="PortalIsHPPagelet";
	public static final String PORTALCREFNAME="PortalCrefName";
	public static final String PGLTNAME="pageletname";
    public static final String PORTALSTATEBLOBCACHEID = "ICStateBlobCacheID";
    public static final String PORTALCACHECONTENT="PortalCacheContent";
    public static final String PORTALISPERSONALIZED = "PortalIsPersonalized";
    public static final String PORTALSENDORIGINALREQUEST = "sendOriginalRequest";
	public static final String PORTALSENDPGLTREQUEST = "sendPgltReq";

    public static final String CMDTOCREATEBLOB = "CreateBlob";
	public static final String IFRAMETEMPLATE = "IFRM";
	public static final String PORTALAPPLIEDTEMPLATETYPE="PortalAppliedTemplateType";
	public static final String PORTALAPPLIEDTEMPLATENAME="PortalAppliedTemplateName";
	public static final int CACHED_STATE_NUM = 9000000;


    /**
     * Registry name; isEmpty treats null and empty the same way.
     */
    private String m_strName=null;
	private String m_strHostNode=null;
    // portal servlet name
    private String portalServletURI = null;
	/**
	 * The pagelet name and flags are set after construction and take no part in equality, hashing
	 * or the serialize output.
	 */
	private String m_strPgltName = null;
	private boolean	m_bHPPagelet=false;
	private boolean	m_bCachedPglt=false;
	/** 
	  *	Class constructor.
	  * @param name The portal registry name of this portal.
	  */
	public PortalInfo(String name, String hostnode)
	{
		m_strName=name;
		m_strHostNode=hostnode;
	}

	/**
	 * Leaves the name and host node null, and no setter changes them, so isEmpty returns true for
	 * this object.
	 */
	public PortalInfo()
	{
	}
	/**
	  * Serialize to file stream.
	  * @param stream The file stream to write the object to.
	  */

	public void serialize(WriteStream stream) throws IOException
	{
		// Null fields are written as empty strings, so a reader cannot tell null from empty; the
		// name is written before the host node.
		stream.putString((m_strName!=null)?m_strName:"");
		stream.putString((m_strHostNode!=null)?m_strHostNode:"");
	}

	public boolean isEmpty()
	{
		// Only the name decides emptiness; a host node on its own does not make the object
		// non-empty.
		if (m_strName==null || m_strName.equals(""))
			return true;
		else
			return false;
	}

	public boolean equals(Object o)
	{
		if (o == null) return false;

		if ( !(o instanceof PortalInfo) )
			return false;

		PortalInfo pi = (PortalInfo)o;

		// A null name or host node matches only a null one.
		if ( Objects.equals(pi.m_strName, m_strName)&&
			 Objects.equals(pi.m_strHostNode, m_strHostNode) )
			return true;
		else
			return false;
	}

	public int hashCode()
	{
		// Built from the same two fields that equals compares, so equal objects hash alike and
		// work as map keys.
		return Objects.hash(m_strName, m_strHostNode);
	}

	public String getPortalName()
	{
		return m_strName;
	}

	public String getPortalHostNode()
	{
		return m_strHostNode;
	}
	
	public void setHPPagelet(boolean f)
	{
		m_bHPPagelet=f;
	}
	
	public void setPgltName(String s)
	{
		m_strPgltName = s;
	}
	public void setCachedPglt(boolean b)
	{
		m_bCachedPglt=b;
	}
	public boolean isCachedPglt()
	{
		return m_bCachedPglt;
	}
    public boolean isHPPagelet()
	{
		return m_bHPPagelet;
	}
    public String getPgltName()
	{
		return m_strPgltName;
	}

    public void setPortalServletURI(String portalServletURI)
    {
        this.portalServletURI = portalServletURI;
    }

    public String getPortalServletURI()
    {
        return portalServletURI;
    }
}
