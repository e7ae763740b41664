/*
 * Records the path to a row or scroll as one scroll number and one row number per level, from
 * level 0 up to m_nLevel, found by walking parent links from a CIRow through its CIScroll upward.
 * serialize writes the path and equals compares it over levels 1 to m_nLevel only, so level 0 is
 * filled in but never written or compared.
 */
package psft.pt8.joa;

import java.io.IOException;
import java.io.Serializable;

import psft.pt8.net.WriteStream;

class CIContext implements Serializable
{
    final int	    NUMLEVELS = 3;
    
    public int	    m_nLevel = 0;
    /**
     * Indexed by level, so levels 0 to 3 fit; a deeper level throws
     * ArrayIndexOutOfBoundsException.
     */
    public int	    m_nScrollNumber[] = new int[NUMLEVELS+1];
    public int	    m_nRowNumber[] = new int[NUMLEVELS+1];

    public CIContext()
    {
    }
    
    public CIContext(CIContext context)
    {
	m_nLevel = context.m_nLevel;
	
	for (int n = 0; n <= m_nLevel; n++)
	{
	    m_nScrollNumber[n] = context.m_nScrollNumber[n];
	    m_nRowNumber[n] = context.m_nRowNumber[n];
        }
    }
    
    public CIContext(CIRow row)
    {
	init(row);
    }

    public CIContext(CIScroll scroll)
    {
	CIRow row = scroll.getParent();
	
	if (null != row)
	    init(row);
	// The scroll's own level replaces the parent row's level; the row number slot at this level is
	// not set here.
	m_nLevel = scroll.getItem().m_nScrollLevel;
	m_nScrollNumber[m_nLevel] = scroll.m_nScrollNumber;
    }
    
    public void serialize(WriteStream writestream) throws IOException
    {
	writestream.putInt(m_nLevel);
	
	for (int n = 1; n <= m_nLevel; n++)
	{
	    writestream.putInt(m_nScrollNumber[n]);
	    writestream.putInt(m_nRowNumber[n]);
        }
    }

    public boolean equals(CIContext contextRHS)
    {
	if (m_nLevel != contextRHS.m_nLevel)
	    return false;
	
	for (int n = 1; n <= m_nLevel; n++)
	{
	    if (m_nScrollNumber[n] != contextRHS.m_nScrollNumber[n])
		return false;
	    if (m_nRowNumber[n] != contextRHS.m_nRowNumber[n])
		return false;
        }
	return true;
    }
    
    private void init(CIRow row)
    {
	m_nLevel = row.getItem().m_nScrollLevel;
	// Example: a row at level 2 fills indices 2, 1 and 0, stepping from each row to its scroll and
	// then to that scroll's parent row.
	for (int nLevel = m_nLevel; nLevel >= 0; nLevel--)
	{
	    CIScroll scroll = row.getParent();

	    m_nScrollNumber[nLevel] = scroll.m_nScrollNumber;
	    m_nRowNumber[nLevel] = row.m_nRowNum;
	    row = scroll.getParent();
        }
    }
}
