/*
 * Describes one piece of cached content and maps it to a file on disk. The file name is built from
 * the content name, language, form name, image keys, version and format. The constructor picks a
 * directory from the object type and content type, creates it, and records in bAdd whether a
 * matching file is already there. It checks both with and without the form name. writeEntry later
 * writes raw bytes or UTF-8 text under that name, optionally an unversioned copy, and for
 * JavaScript a rewritten _NS.js variant. Setters and useFormName change the name that later writes
 * and deletes use.
 */
package psft.pt8.jb;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import psft.pt8.io.PSJavaScriptWriter;
import psft.pt8.logger.Logger;

public class ContentEntry implements JBConstants
{
	String szContName;
	String szLanguageCd;
	String szFormName;
	int nVersionNum;
	int nObjType;
	String szContFmt;
	String szContType;
	int m_eContentType;
	String szImageKeys;
	byte[] imageData;
	boolean bAdd = true;
	String error="";
	String authTokenDomain;
	boolean runningInPortal;
	boolean useFormName;
	boolean jsContentChanged;
  private Logger logger = Logger.getLogger();	

	public ContentEntry(String szContName, String szLanguageCd, String szFormName, int nVersionNum, String szContFmt, int nObjType, String imageDir, String cssDir, String jsDir, String chartDir, int nContentType, String szImageKeys, byte[] imageData, String authTokenDomain, boolean runningInPortal) throws IOException
	{
		this.szContName = szContName;
		this.szLanguageCd = szLanguageCd;
		this.nVersionNum = nVersionNum;
		this.nObjType = nObjType;
		this.szContFmt = szContFmt;
		this.m_eContentType = nContentType;
		this.szFormName = szFormName;
		this.szImageKeys = szImageKeys;
		this.imageData = imageData;
		this.authTokenDomain = authTokenDomain;
		this.runningInPortal = runningInPortal;
		useFormName = true;
		String contentDir;


    // Directory choice: MGR_CRM graphics go to imageDir and other CRM content to jsDir; MGR_NULL
    // charts go to chartDir and other MGR_NULL content to imageDir; every other object type goes
    // to cssDir.
    if (nObjType == MGR_CRM)
    {
      if (nContentType == eCRM_CONTTYPE_GRAPHICS)
        contentDir = imageDir;
      else
        contentDir = jsDir;
    }
    else if (nObjType == MGR_NULL)
    {
      if (nContentType == eCRM_CONTTYPE_CHART)
        contentDir = chartDir;
      else
        contentDir = imageDir;
    }
    else
      contentDir = cssDir;

		File outFile;
        try
        {

            // mkdir creates only the last level of contentDir, so its parent must already exist.
            outFile = new File(contentDir);
            if (!outFile.exists())
                outFile.mkdir();

            // dynamic images and images with attached data are always added
            if (nObjType == MGR_NULL && (nVersionNum == 2000000000 || imageData.length != 0))
                bAdd = true;
            else
            {
            // Example: name PT_X, language FRA, form F1, no image keys, version 3, format js and
            // empty image data give PT_X_FRA_F1_3.js.
            String fileName = getFileName();
            outFile = new File(contentDir, fileName);
            bAdd = true;
            if (outFile.exists())
                bAdd = false;
            else if (szFormName.length() > 0)  // also look for the file without the form name
            {
                // If the file exists without the form name, useFormName stays false, so later
                // getFileName calls point at that existing file; otherwise it is set back to true.
                useFormName = false;
                fileName = getFileName();
                outFile = new File(contentDir, fileName);
                if (outFile.exists())
                    bAdd = false;
                else
                    useFormName = true;
            }
            }
        }catch(Exception e)
		{
		    // Any exception, for example a null imageData or szFormName, is logged and
		    // construction finishes. bAdd keeps its last value, which is true unless an existing
		    // file was found.
		    logger.error(e.getMessage(), 1);
		}
	}

	/**
	 * True when no existing file was found, meaning the content still has to be written.
	 */
	public boolean checkAdd()
	{
		return bAdd;
	}

	public boolean equals(Object obj)
	{
		// Entries are equal when content name, language, form name, image keys and version all
		// match; format, object type and content type are ignored.
		if (szContName.equals(((ContentEntry) obj).szContName))
			if (szLanguageCd.equals(((ContentEntry) obj).szLanguageCd))
				if (szFormName.equals(((ContentEntry) obj).szFormName))
					if (szImageKeys.equals(((ContentEntry) obj).szImageKeys))
						if (nVersionNum == ((ContentEntry) obj).nVersionNum)
							return true;
		return false;
	}

	public int hashCode()
	{
		// ORs the hashes of the same fields equals compares, so equal entries always hash alike.
		return szContName.hashCode() | szLanguageCd.hashCode() | szFormName.hashCode() | szImageKeys.hashCode() | nVersionNum;
	}


	/**
	 * Rewrites the first argument of every submitAction call. Example: submitAction(document.win0,
	 * 'x') becomes submitAction(document,'win0', 'x'). An argument starting with this.f becomes
	 * this.form.name, one containing "form" gets .name appended, and others are quoted. Text after
	 * the last handled comma is copied unchanged.
	 */
	public String parseHTMLNetscape(String text)
	{
		int index=0;
		int last=0;
		String v;
		String result = new String();
		while (index < text.length() && (index=text.indexOf("submitAction", index))!=-1)
		{
			// Set on any match, even if the output ends up identical; writeEntry reads it to
			// decide whether to write the _NS.js file.
			jsContentChanged = true;
			index = text.indexOf("(", index);
			result += text.substring(last, ++index);
			last = text.indexOf(",", index);
			v = text.substring(index,last);
			if (v.startsWith("this.f"))
			{
			result += "document, this.form.name";
			}
			else if (v.indexOf("form")!=-1)
			{
			result += "document," + text.substring(index,last) + ".name";
			}
			else if (v.startsWith("document."))
			{
			result += "document,'" + text.substring(index+9,last) + "'";
			}
			else
			{
			result += "document,'" + text.substring(index,last) + "'";
			}
		}
		result += text.substring(last, text.length());
		return result ;
	}

	public void writeEntry(String contentDir, boolean bMakeACopy, int iversion, byte[] data, String text) throws IOException
  {
    // Both names are built before nVersionNum is replaced below, so this write uses the version
    // the entry held before the call.
    String fileNameNV = getFileNameNV();
    String fileName = getFileName();
    // Any name containing "js", not only the extension, turns off the unversioned copy.
    if (fileName.indexOf("js")!=-1)
      bMakeACopy = false;
    nVersionNum = iversion;

    if ((iversion == nVersionNum) || (nVersionNum == -1))
    {
      if (data != null)
      {
        if (m_eContentType == eCRM_CONTTYPE_HTML)
        // character data: zero bytes are dropped
        {
          try
          {
            File outFile;
            outFile = new File(contentDir);
            if (!outFile.exists())
              outFile.mkdir();
            outFile = new File(contentDir, fileName);
            FileOutputStream outFileOutput = new FileOutputStream(outFile);
            File outFile2 = null;
            FileOutputStream outFileOutput2 = null;

            // The copy stream is opened only when requested, and every later use of it is guarded
            // by the same flag.
            if (bMakeACopy)
            {
              outFile2 = new File(contentDir, fileNameNV);
              outFileOutput2 = new FileOutputStream(outFile2);
            }
            int c;
            for (int i = 0 ; i < data.length ; i++)
            {
              c = data[i];
              if (c != 0)
              {
                outFileOutput.write((char) c);
                if (bMakeACopy)
                  outFileOutput2.write((char) c);
              }
            }
            outFileOutput.flush();
            outFileOutput.close();
            if (bMakeACopy)
            {
              outFileOutput2.flush();
              outFileOutput2.close();
            }
          }
          catch (Exception e)
          {
		        logger.error(e.getMessage(), 1);
          }
        }
        else
        {
          try
          {
            File outFile;
            outFile = new File(contentDir);
            if (!outFile.exists())
              outFile.mkdir();
            outFile = new File(contentDir, fileName);
            // Non-HTML data is written whole, first to the versioned file and then, if requested,
            // to the unversioned copy.
            FileOutputStream outFileOutput = new FileOutputStream(outFile);
            outFileOutput.write(data);
            outFileOutput.flush();
            outFileOutput.close();
            if (bMakeACopy)
            {
              File outFile2 = new File(contentDir, fileNameNV);
              FileOutputStream outFileOutput2 = new FileOutputStream(outFile2);
              {
                outFileOutput2.write(data);
                outFileOutput2.flush();
                outFileOutput2.close();
              }
            }
          }
          catch (Exception e)
          {

          }
        }
      }
      else if (text == null)
          return;
      else
      {
        // Text is written as UTF-8; names containing .js go through PSJavaScriptWriter, all others
        // through a plain OutputStreamWriter.
        OutputStream fs;
        Writer fis = null;
        try
        {
          File outFile;
          outFile = new File(contentDir);
          if (!outFile.exists())
            outFile.mkdir();
          fs = new FileOutputStream(contentDir + "/" + fileName);
          int jsref = fileName.indexOf(".js");
          if (fileName.indexOf(".js") != -1)
          {
            fis = new PSJavaScriptWriter(fs, "UTF-8");
          }
          else
          {
            fis = new OutputStreamWriter(fs, "UTF-8");
          }
          BufferedWriter bis = new BufferedWriter(fis);
          // The three calendar pages get their document.domain line rewritten before being
          // written.
          if (szContName.equalsIgnoreCase("PT_CALENDARPAGE") ||
          		szContName.equalsIgnoreCase("PT_CALENDARPAGE_HIJRI") || szContName.equalsIgnoreCase("PT_CALENDARPAGE_THAI"))
            text = fixupDocDomain(text);
          bis.write(text);
          bis.flush();
          bis.close();

          if (bMakeACopy)
          {
            fs = new FileOutputStream(contentDir + "/" + fileNameNV);



            if (fileName.indexOf(".js") != -1)
            {
              fis = new PSJavaScriptWriter(fs, "UTF-8");
            }
            else
            {
              fis = new OutputStreamWriter(fs, "UTF-8");
            }

            BufferedWriter bis2 = new BufferedWriter(fis);
           if (szContName.equalsIgnoreCase("PT_CALENDARPAGE") ||
          		szContName.equalsIgnoreCase("PT_CALENDARPAGE_HIJRI") || szContName.equalsIgnoreCase("PT_CALENDARPAGE_THAI"))
              text = fixupDocDomain(text);

            bis2.write(text);
            bis2.flush();
            bis2.close();
          }
          // Only JavaScript text is scanned for submitAction. If any call was rewritten, it is
          // saved next to the original with its last three characters replaced, so PT_X_3.js gives
          // PT_X_3_NS.js.
          if (jsref != -1)
          {
            text = parseHTMLNetscape(text);

            if (jsContentChanged)
            {
              String newfilename = fileName.substring(0, fileName.length() - 3) + "_NS.js";
              fs = new FileOutputStream(contentDir + "/" + newfilename);
              fis = new PSJavaScriptWriter(fs, "UTF-8");
              BufferedWriter bis2 = new BufferedWriter(fis);

              if (szContName.equalsIgnoreCase("PT_CALENDARPAGE") ||
          		szContName.equalsIgnoreCase("PT_CALENDARPAGE_HIJRI") || szContName.equalsIgnoreCase("PT_CALENDARPAGE_THAI"))
                text = fixupDocDomain(text);
              bis2.write(text);
              bis2.flush();
              bis2.close();
              // Reset so the next writeEntry on this entry starts without a pending _NS file.
              jsContentChanged = false;
            }
          }
        }
        catch (Exception e)
        {
          // Exceptions in the text path are printed and not rethrown, so the caller sees no
          // failure.
          e.printStackTrace();
        }
      }
    }
  }



	/**
	 * Uses the current versioned name, so the unversioned copy and any _NS.js file are left in
	 * place.
	 */
	public void deleteEntry(String contentDir) throws IOException
	{
		File da = new File(contentDir, getFileName());
		if (da.exists())
			da.delete();
	}

	public void clearImageData()
	{
		// Non-empty data is swapped for a one-byte array rather than emptied. Its length stays
		// nonzero, so getFileName2 still picks the png extension.
		if (imageData.length != 0)
		{
			imageData = new byte[1];
		}
	}

	/**
	 * Only the first occurrence of the line is handled. With a token domain, the domain's first
	 * character is dropped (".a.b" becomes "a.b") and the assignment is wrapped in try/catch;
	 * without one, the line is commented out with a "//" prefix.
	 */
	private String fixupDocDomain(String text)
	{
		String ret = text;
		int startsAt = text.indexOf("document.domain = parent.document.domain;");
		int lineLen = "document.domain = parent.document.domain;".length();
      	if (startsAt != -1)
      	{
      		if ((this.authTokenDomain!= null) && (this.authTokenDomain.length() > 0))
      			ret = text.substring(0,startsAt) + "try {\n" + "     document.domain = " + '"' + this.authTokenDomain.substring(1) + '"' + ";\n}\ncatch(err) {;}" + text.substring(startsAt+lineLen, text.length());
      		else
      			ret = text.substring(0,startsAt) + "//" + text.substring(startsAt, text.length());
      	}
        
      	return ret;
	}
	
	public String getFileName()
	{
		return getFileName2(true);
	}

	public String getFileNameNV()
	{
		return getFileName2(false);
	}
	
	/**
	 * Parts are appended in a fixed order: _P for calendar pages in a portal with a token domain,
	 * the language unless empty or ENG, the form name when used, the image keys, then _version.
	 * Any image data forces the png extension over szContFmt.
	 */
	private String getFileName2(boolean withVerNo)
	{
		String strFileName = szContName;

    	if (runningInPortal && (this.authTokenDomain != null) && (this.authTokenDomain.length()>0) &&
			(szContName.equalsIgnoreCase("PT_CALENDARPAGE") ||  szContName.equalsIgnoreCase("PT_CALENDARPAGE_HIJRI") || szContName.equalsIgnoreCase("PT_CALENDARPAGE_THAI")))
   		{
     		strFileName +=  ("_P");
   		}
		if ((szLanguageCd.length() > 0) && !(szLanguageCd.equalsIgnoreCase("ENG")))
			strFileName += ("_" + szLanguageCd);
		if ((szFormName.length() > 0) && useFormName)
			strFileName += ("_" + szFormName);
		if (szImageKeys.length() > 0)
			strFileName += ("_" + szImageKeys);
		if (withVerNo)
			strFileName += ("_" + nVersionNum + ".");
		else
			strFileName += (".");
		if (imageData.length != 0)
			strFileName += ("png");
		else strFileName += (szContFmt);

		return strFileName;
	}

	public void setContentType(int eType)
	{
		m_eContentType = eType;
		
	}

	public int getContentType()
	{
		return m_eContentType;
	}
	
	public int getVersion()
	{
		return nVersionNum;
	}

	/**
	 * Changes the name that later getFileName, writeEntry and deleteEntry calls use.
	 */
	public void setVersion(int i)
	{
		this.nVersionNum = i;
		
	}
	
	public void setUseFormName(boolean bSet)
	{
		// Overrides the choice the constructor made from existing files, so later names include or
		// omit the form name.
		useFormName = bSet;
		
	}

	public void setLanguage(String szLanguageCd)
	{
		this.szLanguageCd = szLanguageCd;
		
	}
}
