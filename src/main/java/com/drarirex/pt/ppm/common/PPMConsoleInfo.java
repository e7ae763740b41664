package com.drarirex.pt.ppm.common;

import psft.pt8.pshttp.PSCipher;

public class PPMConsoleInfo
{
    private String m_sPassword = null;
    private int m_nEnableConsole = 0;
    
    //-----------------------------------------------------------------------------------------------
	/**
     * getConsoleFlag()
     * <p>
     * This method returns the value of the Console Flag in effect for this monitor agent.
     * 
     * @return    int indicating the status of the Console operations switch
     */
	public int getConsoleFlag() {
		return m_nEnableConsole;
	}
	public void setConsoleFlag(int nFlag) {
		m_nEnableConsole = nFlag;
	}
    private String getPassword()
    {
        try {
            // Any failure to decode the stored value yields null instead of an exception, so
            // callers can tell a failed decode from an empty password.
            return PSCipher.decodePassword(m_sPassword);
        } catch (Exception e) {return null;}
    }
    public void setPassword(String passwd)
    {
        try {
            // Only the encoded form is kept in the field; a failed encode leaves an empty string
            // stored.
            m_sPassword = PSCipher.encodePassword(passwd);
        } catch (Exception e) {m_sPassword = "";}
        // Clearing the parameter only affects this local copy; the caller's reference still holds
        // the plain text.
        passwd = "";
    }
    //-----------------------------------------------------------------------------------------------
	/**
     * comparePassword()
     * <p>
     * This method decrypts the stored password and compares the decrypted result with the password
     * handed in as an argument of the method. The comparison is made case-sensitively.
     * 
     * @param input    Password entered to be compared
     * @return         boolean value. If true, the passwords match. If false, the passwords differ
     *                 or the stored password could not be decoded.
     */
    public boolean comparePassword(String input)
    {
        String adminpwd;
        boolean bRet = false;

        try
        {
            adminpwd = getPassword();
            // Calling equals on the decoded value keeps a null input from throwing; a null input
            // simply yields false.
            bRet = adminpwd.equals(input);
        }
        catch (Exception e) {}

        // Locals are blanked before returning so the decoded text is not left in this frame's
        // variables.
        adminpwd = "";
        input = "";
        return bRet;
    }  
  
}
