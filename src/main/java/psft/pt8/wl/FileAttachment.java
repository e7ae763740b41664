/*
 * Holds one uploaded file's identity and the status recorded about it afterwards. The
 * package-private constructor fixes the directory, original name, system name and content type.
 * The check number, detail return code, the too-big, too-small and no-file flags and the virus
 * scan result start at defaults and change only through their setters.
 */
package psft.pt8.wl;

import psft.pt8.jb.JBConstants;
import psft.pt8.virusscan.VirusScanResult;

class FileAttachment implements JBConstants
{
    private String dir;
    private String origfilename;
    private String sysfilename;
    private String type;
    /**
     * Stays null until setCheckNum is called, so readers must allow a null check number.
     */
    private String checkNum = null;
    /**
     * Starts as the string "0", which is what getDetailReturnCode yields if its setter has not
     * run.
     */
    private String detailReturnCode = new String("0");
    private boolean bFileTooBig = false;
    private boolean bFileTooSmall = false;
    private boolean bNoFile = false;
    /**
     * Defaults to a result built with DISABLED, so getVirusScanResult returns a non-null value
     * unless null is passed to setVirusScanResult.
     */
    private VirusScanResult scanResult = new VirusScanResult(VirusScanResult.Result.DISABLED);

    FileAttachment(String dir, String origfilename, String sysfilename, String type)
    {
        this.dir = dir;
        this.origfilename = origfilename;            
        this.sysfilename = sysfilename;
        this.type = type;
    }
    
    public String getOrigFileName()
    {
        return origfilename;
    }

    public String getSysFileName()
    {
        return sysfilename;
    }
    
    public String getContentType()
    {
        return type;
    }
    
    public String getCheckNum()
    {
        return checkNum;
    }
    
    public void setCheckNum(String value)
    {
        this.checkNum = value;
    }

    public String getDetailReturnCode()
    {
        return this.detailReturnCode;
    }
    
    public void setDetailReturnCode(String value)
    {
        this.detailReturnCode = value;
    }

    public boolean isFileTooBig()
    {
        return this.bFileTooBig;
    }
    
    public void setFileTooBig(boolean value)
    {
        this.bFileTooBig = value;
    }

    public boolean isFileTooSmall()
    {
        return this.bFileTooSmall;
    }
    
    public void setFileTooSmall(boolean value)
    {
        this.bFileTooSmall = value;
    }
    
    public boolean isNoFile()
    {
        return this.bNoFile;
    }
 
    public void setNoFile(boolean value)
    {
        this.bNoFile = value;
    }   
        
    public void setVirusScanResult(VirusScanResult scanResult) {
        this.scanResult = scanResult;
    }
    
    public VirusScanResult getVirusScanResult() {
        return this.scanResult;
    }
}
