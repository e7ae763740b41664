package psft.pt8.joa;

import java.io.IOException;
import java.util.Iterator;

import psft.pt8.net.ReadStream;

/**
 * Per-component metadata read from one reply stream: cache control strings plus the tree of CIItem
 * nodes.
 */
class CISharedState
{
    String m_sComponentName;
    String m_sBcName;
    String m_sBcDisplayName;
    String m_sBcDescr;
    String m_sBcPanelGroup;
    String m_sBcMarket;
    String m_sBcSearchRec;
    String m_sBcAddSearchRec;
    String m_sLanguageCd;

    CIItem m_itemPropertiesNode; // Wrapper object for instance properties
    CIItem m_itemRootNode;
    CIItem m_itemCreateKeysNode;
    CIItem m_itemGetKeysNode;
    CIItem m_itemFindKeysNode;

    CISharedState( ReadStream stream, Session session, String sComponentName )
        throws IOException,
               JOAException
    {
        m_sComponentName = CIItem.modernizeName( sComponentName, true );

        // Read the component cache control info
        m_sBcName = stream.getString();
        m_sBcDisplayName = stream.getString();
        m_sBcDescr = stream.getString();
        m_sBcPanelGroup = stream.getString();
        m_sBcMarket = stream.getString();
        m_sBcSearchRec = stream.getString();
        m_sBcAddSearchRec = stream.getString();
        m_sLanguageCd = stream.getString();

        // Create the list of items that will represent this component
        // The root level item \ collection
        ListMap listmapItems = new ListMap();
        // An empty component name labels the root UNTITLED; otherwise the display name is used.
        m_itemRootNode = new CIRootNodeItem( m_sBcName.length() == 0
                                             ? "UNTITLED"
                                             : m_sBcDisplayName );
        listmapItems.add( m_itemRootNode.m_sLabelName, m_itemRootNode );

        // The item that will be used as the container for instance level items.
        m_itemPropertiesNode = new CIPropertiesNodeItem( m_itemRootNode.m_sLabelName );
        listmapItems.add( m_itemPropertiesNode.m_sLabelName, m_itemPropertiesNode );

        // The item that will be used as the container for GetKeys level items.
        m_itemGetKeysNode = new CISearchKeysNodeItem( m_itemRootNode.m_sLabelName );
        listmapItems.add( m_itemGetKeysNode.m_sLabelName, m_itemGetKeysNode );

        // The item that will be used as the container for CreateKeys level items.
        m_itemCreateKeysNode = new CIAddSearchKeysNodeItem( m_itemRootNode.m_sLabelName );
        listmapItems.add( m_itemCreateKeysNode.m_sLabelName, m_itemCreateKeysNode );

        // The item that will be used as the container for FindKeys level items.
        m_itemFindKeysNode = new CIAltSearchKeysNodeItem( m_itemRootNode.m_sLabelName );
        listmapItems.add( m_itemFindKeysNode.m_sLabelName, m_itemFindKeysNode );

        // The five fixed nodes are registered first so that items read below can name them as
        // parents.
        int nItems = stream.getInt();

        for ( int i = 0; i < nItems; i++ )
        {
            CIBasicItem item = new CIBasicItem();

            //  Item type
            item.m_eType = stream.getInt();

            //  Parent collection name
            item.m_sParentCollection = stream.getString();
            //  Business component item (field, collection, etc.) name
            item.m_sBcItemName = stream.getString();
            item.m_sLabelName = item.m_sBcItemName;
            //  Seq attribute
            item.m_nSeq = stream.getInt();
            //  Auth/shape info
            item.m_eAccess = stream.getInt();

            // scroll level
            item.m_nScrollLevel = stream.getInt();
            //  scroll number
            item.m_nScrollNumber = stream.getInt();
            //  scroll name (where applicable)
            item.m_sScrollName = stream.getString();
            //  PSRecdefn$Name
            item.m_sRecName = stream.getString();
            //  PSRecfielddb$SubRecord
            item.m_sSubRecName = stream.getString();
            //  PSRecfielddb$FieldName
            item.m_sFieldName = stream.getString();
            //  Item/field type
            item.m_eOAType = stream.getInt();

            // This remapping happens before the switch, so type 4 fields listed directly under
            // PS_ROOT land in the PROPERTIES node.
            if ( item.m_sParentCollection.compareToIgnoreCase( "PS_ROOT" ) == 0 )
            {
                // NOTE: If a field lists itself as a child of the PS_ROOT item then
                //       it is actually a PROPERTIES item.
                item.m_sParentCollection = "PROPERTIES";
            } // if

            // Classify the item by its type
            switch ( item.m_eType )
            {
                // Types 1, 2 and 5 go only into their key node. They are never in listmapItems, so
                // the linking pass below does not set their m_itemParent. Types outside 1 to 5 are
                // dropped.
                case 1:
                    // Add the item to the GetKeys collection
                    item.m_sParentCollection = "GETKEYS";
                    m_itemGetKeysNode.m_listmapItems.add( item.m_sLabelName, item );
                    break;
                case 2:
                    // Add the item to the CreateKeys collection
                    item.m_sParentCollection = "CREATEKEYS";
                    m_itemCreateKeysNode.m_listmapItems.add( item.m_sLabelName, item );
                    break;
                case 5:
                    // Add the item to the FindKeys collection
                    item.m_sParentCollection = "FINDKEYS";
                    m_itemFindKeysNode.m_listmapItems.add( item.m_sLabelName, item );
                    break;
                case 3:
                    item.m_listmapItems = new ListMap();
                    // Collections themselves are read-only.
                    item.m_eAccess = 1;
                    listmapItems.add( item.m_sLabelName, item );
                    break;
                case 4:
                    // The parent must already be in listmapItems, meaning a fixed node or a type 3
                    // collection read earlier in the stream.
                    CIItem itemParent = (CIItem) listmapItems.get( item.m_sParentCollection );
                    itemParent.m_listmapItems.add( item.m_sLabelName, item );
                    item.m_itemParent = itemParent;
                    break;
            } // switch ; m_eType

        } // for i

        //  Now, go through all items and link them to their parents
        Iterator i = listmapItems.iterator();
        while ( i.hasNext() )
        {
            CIItem item = (CIItem) i.next();

            //  Root item has no parent
            if ( item.m_sParentCollection == null )
            {
                continue; // next iteration
            } // if

            CIItem itemParent = (CIItem) listmapItems.get( item.m_sParentCollection );
            itemParent.m_listmapItems.add( item.m_sLabelName, item );
            // Ensure the parent is directly linked from the child item
            item.m_itemParent = itemParent;
        } // while items.next()

        //  Done updating items
        m_itemPropertiesNode.initWrapperClassName( session, m_sBcName );

        return;
    } //  CISharedState.CISharedState(ReadStream, Session, String)
} //  CISharedState
