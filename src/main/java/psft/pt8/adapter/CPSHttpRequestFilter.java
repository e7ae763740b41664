package psft.pt8.adapter;

import java.util.Enumeration;
import java.util.Vector;

import psft.pt8.wl.FileAttach;

/**
 * The request that resumes a page after a file upload: its parameters are the fields of the
 * multipart form and of the query string, plus the upload's return code and the directory the
 * files went to.
 */
public class CPSHttpRequestFilter extends CPSHttpRequest
{
	public static final String RETURNCODE = "ICAttachReturnCode";

	public static final String ATTACHDIR = "ICAttachDir";

	private FileAttach fileAttach;

	private String returnCode = null;

	private String attachDir = null;

	public CPSHttpRequestFilter(PSHttpServletRequest request, FileAttach fileAttach, boolean jrun, String[] customHeaders)
	{
		super(request, jrun, customHeaders);
		this.fileAttach = fileAttach;
	}

	public void setReturnCode(String returnCode)
	{
		this.returnCode = returnCode;
	}

	public void setAttachDir(String attachDir)
	{
		this.attachDir = attachDir;
	}

	/** The form was read by FileAttach, so there is no body left to pass on. */
	public int getPostDataLen() { return -1; }

	public byte[] getPostDataBin() { return null; }

	public Enumeration getParameterNames()
	{
		Vector names = new Vector();
		// Form fields come first. Query parameters follow only when the name is not yet listed.
		for (Enumeration e = fileAttach.getParameterNames(); e.hasMoreElements();)
			names.addElement(e.nextElement());
		for (Enumeration e = super.getParameterNames(); e.hasMoreElements();) {
			Object name = e.nextElement();
			if (!names.contains(name))
				names.addElement(name);
		}
		// Listed only when set. getParameterValues answers these names before any request field of
		// the same name.
		if (returnCode != null)
			names.addElement(RETURNCODE);
		if (attachDir != null)
			names.addElement(ATTACHDIR);
		return names.elements();
	}

	public String[] getParameterValues(String name)
	{
		if (RETURNCODE.equals(name))
			return (returnCode == null) ? null : new String[] { returnCode };
		if (ATTACHDIR.equals(name))
			return (attachDir == null) ? null : new String[] { attachDir };
		// A form field gives one value. Only when it is absent are the request's own values used,
		// possibly several.
		String value = fileAttach.getParameter(name);
		return (value == null) ? super.getParameterValues(name) : new String[] { value };
	}
}
