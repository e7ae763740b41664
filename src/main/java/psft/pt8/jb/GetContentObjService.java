/*
 * Fetches content objects for a list of entries from the server and stores what comes back on
 * local disk. serializeRequest writes the number of non-null entries, three false flags, and then
 * each entry's type, name and type-specific fields. deserializeReply walks the same list in the
 * same order, reading each entry's reply block and passing the result to that entry's writeEntry
 * with a directory picked by type. The reply carries no entry keys, so the list must hold the same
 * entries in the same order for both calls. The static lastSize is shared by all instances and
 * sizes each request buffer from the previous request.
 */
package psft.pt8.jb;

import com.drarirex.pt.ppm.api.IPSPerf;

import java.io.IOException;

import psft.pt8.net.NetReqRepSvc;
import psft.pt8.net.NetSession;
import psft.pt8.net.ReadStream;
import psft.pt8.net.WriteStream;
import psft.pt8.util.PIAPerfEnv;

public class GetContentObjService extends NetReqRepSvc implements JBConstants
{
	private NetSession session;	
	/**
	 * Entries to fetch. Their order fixes the order of both request and reply, and MGR_NULL
	 * entries are left out of both.
	 */
	private ContentList				contlist;
	private String imageURL;
	/**
	 * Output directories: graphics CRM entries go to imageDir, other CRM entries to jsDir, and SSM
	 * entries to cssDir.
	 */
	private String imageDir;
	private String cssDir;
	private String jsDir;
	/**
	 * Size of the last request, shared by every instance. The next request buffer starts at twice
	 * this, so the first one is 256 bytes.
	 */
	static int                     lastSize = 128;
	/**
	 * Passed through unchanged to every writeEntry call.
	 */
	private boolean                bMakeACopy = false;
    /**
     * Stores its arguments; the base class gets the session, the service name "JavaMgrGetObj" and
     * the perf objects.
     */
    public GetContentObjService(NetSession sess, String imageURL,
                                String imageDir, String cssDir, String jsDir,
        ContentList cl, boolean bMakeACopy, IPSPerf perf, PIAPerfEnv perfenv)
        throws IOException
    {
        super(sess, "JavaMgrGetObj", perf, perfenv);

		this.imageURL = imageURL;
        this.imageDir = imageDir;
		this.cssDir   = cssDir;
		this.jsDir    = jsDir;
		contlist = cl;
		this.bMakeACopy = bMakeACopy;
    }

    /*
    ** serialize request
    */
    public void serializeRequest() throws IOException 
    {
		try
		{
			// Runs the base class's request serialization before the "MgrReq" stream is created
			// and filled.
			super.serializeRequest() ;
			// Starting size only: 128 doubled gives 256 on the first call.
			WriteStream stream = createWriteStream("MgrReq", (lastSize * 2)) ;

			ContentEntry c;
			int count = 0;

			// The count must be written before any entry, so a first pass counts the entries that
			// are not MGR_NULL; the second pass writes exactly that many.
			for (int i = 0; i < contlist.size(); i++)
			{
				c = (ContentEntry)contlist.elementAt(i);

				if(c.nObjType != MGR_NULL)
					count++;
			}
			stream.putInt(count) ;
			// Three flags, always false here; their place right after the count is part of the
			// request layout.
			stream.putBoolean(false);
			stream.putBoolean(false);
			stream.putBoolean(false);
			
			for (int i = 0; i < contlist.size(); i++)
			{
				c = (ContentEntry)contlist.elementAt(i);
				if(c.nObjType != MGR_NULL)
				{
					stream.putInt(c.nObjType);
					stream.putString(c.szContName);
					// SSM entries add an empty string and the image URL as bytes in the platform
					// default charset. CRM entries add content type, form name, language code and
					// a null binary. Any other type writes only its type and name.
					if (c.nObjType == MGR_SSM)
					{
						stream.putString("");
						stream.putBin(imageURL.getBytes());
					}
					else if (c.nObjType == MGR_CRM)
					{
						stream.putInt(c.getContentType());
						stream.putString(c.szFormName);
						stream.putString(c.szLanguageCd);
						stream.putBin(null);
					}
				}
			}
			// Remembers this request's size for the next one, floored at 64: a 40-byte request
			// makes the next buffer 128 bytes, and a 300-byte one makes it 600.
			lastSize = stream.getSize() ;
			if(lastSize < 64)
				lastSize = 64;
			stream.commitToParent() ;
		} catch (IOException e) {
			(new Throwable()).printStackTrace();
			// The stack trace printed just before comes from a new Throwable, so it shows this
			// call site rather than where the IOException arose; the original exception is
			// rethrown.
			throw e ;
		}
    }

    /*
    ** deserialize reply
    */
    public void deserializeReply() throws IOException 
    {        
    	// szDir carries over between entries. An SSM entry with a nonzero status never sets it, so
    	// that entry is written with the previous entry's directory, or "" if it comes first.
    	String szDir = "";
    	String contentStr = null;
    	int iversion = 0;

        try
        {
            ReadStream stream = getFirstStream("MGR");

            // Read to move past the leading return code; nothing below consults it.
            int returncode = stream.getInt();

    		byte []contentData = null;

			// Reply blocks arrive in the same order as the request entries; MGR_NULL entries have
			// no block and consume nothing.
			for (int i = 0; i < contlist.size(); i++)
			{
				ContentEntry c = (ContentEntry)contlist.elementAt(i);
				// An entry whose status is nonzero keeps its own version.
				iversion = c.getVersion();
				if(c.nObjType != MGR_NULL)
				{
					if (c.nObjType == MGR_CRM)
					{
						contentData = null;
						contentStr = null;
						if (c.getContentType()== eCRM_CONTTYPE_GRAPHICS)
							szDir = imageDir;
						else
							szDir = jsDir;
								
							// A nonzero per-entry status means no further fields follow for this
							// entry. With null content, nothing is written for it below.
							if(stream.getInt() == 0)
							{
								// Every field is read whether it is used or not, because the
								// stream has no per-field framing. Reading one with the wrong
								// width, or skipping one, misaligns every later read; most of
								// these values are discarded.
								String sContID = stream.getString();
								String szDesc = stream.getString();
								iversion = stream.getInt();
								int nSize = stream.getInt();
								long lEffDt = stream.getLong();
								String szImageNodes = stream.getString();
								int nContType = stream.getInt();
								int nOrient = stream.getInt();
								String sLanguage = stream.getString();
								String szEncoding = stream.getString();
								String szFileBaseName = stream.getString();
								int nImgType = stream.getInt();
								String szSkinId = stream.getString();
								String szJsDesc = stream.getString();
								short brandOrder = stream.getShort();
								int nBrated = stream.getInt();

								//content contains language overrides
								int ncount = stream.getShort();
								// After the override count come the base content lengths and flag,
								// then the alternate content fields, and only then the ncount
								// override blocks. A content field is present only when its length
								// is nonzero.
								int lcontlen = stream.getInt();
								int lstrcontlen = stream.getInt();
								boolean bUseFormName = stream.getBoolean();
								
								String sAltContId = stream.getString();
								int nAltContVer = stream.getInt();
								short brandOrder2 = stream.getShort();
								int lAltContLen = stream.getInt();

								for (int j = 0; j < ncount; j++)
								{
									c.setLanguage(stream.getString());//Language Cd
									szEncoding = stream.getString();
									szDesc = stream.getString();
									brandOrder2 = stream.getShort();
									int lContLen2 = stream.getInt();
									int lStrContLen2 = stream.getInt();
									c.setUseFormName(stream.getBoolean());
									sAltContId = stream.getString();
									brandOrder2 = stream.getShort();
									int lAltContLen2 = stream.getInt();
									if(lContLen2 != 0)
										contentData = stream.getBin();
									if(lStrContLen2 != 0)
										contentStr = stream.getString();
									if(lAltContLen2 != 0)
										stream.getBin();
									// Only graphics entries are written once per override, with
									// that override's language set on the entry just before.
									if (c.getContentType()== eCRM_CONTTYPE_GRAPHICS)
										c.writeEntry(szDir, bMakeACopy, iversion, contentData, contentStr);
								}
								// The base content follows all overrides. A zero length sets the
								// field to null rather than keeping an override's value.
								if(lcontlen != 0)
									contentData = stream.getBin();
								else
									contentData = null;
								if(lstrcontlen != 0)
									contentStr = stream.getString();
								else
									contentStr = null;
								if(lAltContLen != 0)
									stream.getBin();
								// Restores the base form-name flag and language that the override
								// loop may have replaced, before the final writeEntry below.
								c.setUseFormName(bUseFormName);
								c.setLanguage(sLanguage);
							}
					}
								
					if (c.nObjType == MGR_SSM)
					{
						contentData = null;
						contentStr = null;
						// SSM blocks have their own fixed layout, so the field order here must
						// match the SSM layout, not the CRM one above.
						if(stream.getInt() == 0)
						{
							String sContID = stream.getString();
							String szDesc = stream.getString();
							iversion = stream.getInt();
							int nSize = stream.getInt();
							long lEffDt = stream.getLong();
							String szImageNodes = stream.getString();
							String szSkinId = stream.getString();
							String szJsDesc = stream.getString();
							int nImgType = stream.getInt();
							String szLoginGUI = stream.getString();

							//content contains language overrides
							int ncount = stream.getShort();
							// The per-language style sheet count read just above, the expanded
							// style sheet count and the definition language count each drive a
							// loop below, in that order.
							int lcontlen = stream.getInt();
							int 	nNumExpandedStyleClass = stream.getShort();
							int 	nDefnLangCnt = stream.getShort();
							int nLangExtStyleSheetStr = 0;

							for (int j = 0; j < ncount; j++)
							{
								// readStreamCSS returns the sheet's class count ncount2. A short
								// language count comes next, then the ncount2 class entries, then
								// that many language blocks.
								int ncount2 = readStreamCSS(stream);

								int nStyleClassLangCnt = stream.getShort();
								for (int k = 0; k < ncount2; k++)
								{
									int nClassNo = stream.getShort();
									String szClass = stream.getString();							
								}
								
								for (int nClassLangIdx = 0; nClassLangIdx < nStyleClassLangCnt; ++nClassLangIdx)
								{
									String sLang = stream.getString();
									String sEmail = stream.getString();
									
									int numfont = stream.getShort();
									int nPageAttrib = stream.getInt();
									int nPageAlign = stream.getInt();
									int nBasicAttrib = stream.getInt();
									int nFontColor = stream.getInt();
									int nFontFamily = stream.getInt();
									int nFontSize = stream.getInt();
									int nExtAttrib = stream.getInt();
									int nExtendedAlign = stream.getInt();
									int nBottomColor = stream.getInt();
									int nTopColor = stream.getInt();
									int nPageLang = stream.getInt();
							
									// Each language block ends with numfont pairs of a short and a
									// string.
									for (int nFontLangIdx = 0; nFontLangIdx < numfont; ++nFontLangIdx)
									{
										int nLangId = stream.getShort();
										String szLangCd = stream.getString();
									}
								}
							}
							// When lcontlen is zero, contentStr stays null for this entry.
							if(lcontlen != 0)
								contentStr = stream.getString();							

							// Expanded style sheets repeat the record-plus-classes shape, without
							// language blocks.
							for (int k = 0; k < nNumExpandedStyleClass; ++k)
							{
								int ncount2= readStreamCSS(stream);

								for (int k2 = 0; k2 < ncount2; k2++)
								{

									int nClassNo = stream.getShort();
									String szClass = stream.getString();									
								}
							}
							
							// Each definition language whose last int is positive adds one string
							// read after this loop; values 3, 0 and 5 mean two strings follow.
							for (int nDefnLangIdx = 0; nDefnLangIdx < nDefnLangCnt; ++nDefnLangIdx)
							{
								String sLang = stream.getString();
								String sEmail = stream.getString();
								int temp = stream.getInt();
								if (temp >0) 
									nLangExtStyleSheetStr++;
							}
							for (int nIdx = 0; nIdx < nLangExtStyleSheetStr; ++nIdx)
							{	
								String langExtStyleSheetStr = stream.getString();
							}
							// Directory and format are set only when the status was zero.
							szDir = cssDir;
							c.szContFmt = "css";
						}			
					}
					// The reply version fills in only an unset version of -1. The writeEntry below
					// is not inside the if, so it runs for every non-null entry.
					if (c.getVersion() == -1)
						c.setVersion(iversion);
						c.writeEntry(szDir, bMakeACopy, iversion, contentData, contentStr);
				}
        	}
		}catch (IOException e) {
			(new Throwable()).printStackTrace();
			throw e ;
		}
	}

	/**
	 * Reads one style sheet record of fixed layout and returns only its class count. After the
	 * language string come 20 ints, a short, 65 ints, a string, 2 ints, 6 strings and 5 ints, all
	 * read just to move past them, so adding or removing a read shifts everything that follows.
	 */
	private int readStreamCSS(ReadStream stream)
		throws IOException
	{
		String szFileName = stream.getString();
		int iversion = stream.getInt();
		int ncount2 = stream.getShort();
		int 	nPageAttrib = stream.getInt();
		int 	nPageAlign = stream.getInt();
		int	nBasicAttrib = stream.getInt();
		int	nFontColor = stream.getInt();
		int	nFontFamily = stream.getInt();
		int	nFontSize = stream.getInt();
		int	nExtAttrib = stream.getInt();
		int	nExtendedAlign = stream.getInt();
		int	nBottomColor =stream.getInt();
		int	nTopColor = stream.getInt();
		String sLanguage = stream.getString();

		//remaining style attributes are read and skipped
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getShort();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getString();
		stream.getInt();
		stream.getInt();
		stream.getString();
		stream.getString();
		stream.getString();
		stream.getString();
		stream.getString();
		stream.getString();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();
		stream.getInt();

		return ncount2;
	}
}
