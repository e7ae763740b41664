package psft.pt8.joa;

class CISearchKeysNodeItem
    extends CIItem
{
    /**
     * Fixed GETKEYS node. CISharedState places type 1 items under it by this same label.
     */
    public CISearchKeysNodeItem( String sRootLabelName )
    {
        m_eType = 3;
        m_sLabelName = "GETKEYS";
        m_eAccess = 1;
        m_sScrollID = "AA-AA-00-00";

        m_listmapItems = new ListMap();
        m_nSeq = 1;
        m_nScrollNumber = -1;   //  Doesn't have a subscroll
        m_nScrollLevel = -1;

        // The parent collection is the root node rather than PROPERTIES
        m_sParentCollection = sRootLabelName;
    }
}
