package psft.pt8.joa;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One collection level of a component interface: an ordered list of CIRow objects in which a row's
 * list position is its row number. It has a parent row (null at the top) and belongs to one CI.
 */
class CIScroll
    extends JOAObject
    implements ICIScroll, Serializable
{
    /**
     * Transient, so a deserialized scroll has no item until setItem is called, and getErrorPath
     * and getClassName both dereference it.
     */
    transient CIItem m_itemThis;
    boolean          m_bEffDated;

    // Construction
    public CIScroll( CI ciThis, CIItem itemThis, CIRow rowParent, int nScrollNumber )
    {
        super( ciThis.getSession().getDecorateObjects(),
               "CompIntfc", "", ICIScroll.class );

        m_ciThis = ciThis;
        m_itemThis = itemThis;
        m_rowParent = rowParent;
        m_nScrollNumber = nScrollNumber;

        return;
    }

    //*********************************************
    //  Worker Methods
    //*********************************************

    //  Scroll Access
    public CIRow getRow( int nRow )
        throws JOAException
    {
        return (CIRow) m_listRows.get( nRow );
    } //  CIScroll.getRow()

    /**
     * Pads with placeholder rows so the list position equals the row number. For example, with 2
     * rows and nRow 5, rows 2, 3 and 4 are added, then row 5, for 6 in all. Positions only match
     * when nRow is at least the current row count.
     */
    public CIRow addRow( int nRow, CIItem item )
    {
        //  Fill any gap up to the requested row number
        for ( int n = m_listRows.size(); n < nRow; n++ )
        {
            m_listRows.add( new CIRow( this, n ) );
        } // for n

        CIRow row = new CIRow( this, nRow );
        m_listRows.add( row );

        return row;
    } //  CIScroll.addRow()

    public void deleteRow( int nRow )
    {
        // Later rows move down one list position.
        m_listRows.remove( nRow );

        return;
    } //  CIScroll.deleteRow()

    public int getRowCount()
    {
        return m_listRows.size();
    } //  CIScroll.getRowCount()

    public boolean isEffDated()
    {
        return m_bEffDated;
    } //  CIScroll.isEffDated()

    public void setEffDated( boolean bEffDated )
    {
        m_bEffDated = bEffDated;

        return;
    } //  CIScroll.setEffDated()

    //************************************
    //  Information
    //************************************

    public Object getValue( CIItem item, CIContext context, int nPropNumber )
        throws JOAException
    {
        // Every walk starts at row 0 of this scroll, then follows one scroll number and one row
        // number per context level. With m_nLevel 0 the value comes from row 0 itself.
        CIScroll scroll = this;
        CIRow row = scroll.getRow( 0 );

        for ( int i = 0; i < context.m_nLevel; i++ )
        {
            //  Walk the context down to the row holding the value.
            scroll = row.getChildScroll( context.m_nScrollNumber[i] );
            row = scroll.getRow( context.m_nRowNumber[i] );
        } // for i

        return row.getPropertyValue( nPropNumber );
    } //  CIScroll.getValue()

    //************************************
    //  Information
    //************************************

    public CIItem getItem()
    {
        return m_itemThis;
    } //  CIScroll.getItem()

    public void setItem( CIItem itemThis )
    {
        m_itemThis = itemThis;

        //  Set the item in the child rows, as well.
        for ( int n = 0; n < m_listRows.size(); n++ )
        {
            ( (CIRow) m_listRows.get( n ) ).setItem( itemThis );
        } // for n

        return;
    } // CIScroll.setItem(CIItem)

    //************************************
    //  ICIScroll Implementation
    //************************************

    public long getCount()
        throws JOAException
    {
        return getRowCount();
    } //  CIScroll.getCount()

    public IObject item( long index )
        throws JOAException
    {
        // Converts the caller's item number to a list position. currentItemNum subtracts the same
        // offset, so item(currentItemNum()) names the same row.
        index += m_ciThis.getSession().getIndexOffset();

        try
        {
            // An out-of-range number yields null instead of an exception.
            checkBounds( index, getErrorPath() + ".Item" );
        }
        catch ( JOAException je )
        {
            return null;
        } // try

        return index < getRowCount() ? getRow( (int) index ) : null;
    } //  CIScroll.item()(long)

    public IObject insertItem( long index )
        throws JOAException
    {
        //  NOTE: The row number passed to this routine is assumed to be that
        //  of the row, itself, and not a row number which is to be adjusted
        //  for a header row.
        index += m_ciThis.getSession().getIndexOffset();

        try
        {
            checkBounds( index, getErrorPath() + ".InsertItem" );
        }
        catch ( JOAException je )
        {
            // Note: A row number outside the current rows is only accepted
            //       if a queued insert already references the adjacent row.
            CIContext contextPreviousRow = new CIContext( getContext() );
            // The adjacent row is index + 1 at this scroll's own level. Only when a queued op code
            // 1 already references it may the insert go past the current rows.
            contextPreviousRow.m_nRowNumber[ contextPreviousRow.m_nLevel ] = (int) index + 1;

            if ( !m_ciThis.findQueuedOpRowReference( 1, contextPreviousRow ) )
            {
                return null;
            } // if ; rows referencing previous row are found
        } // try(checkBounds)

        //  Before inserting the row into the local collection, queue the
        //  insert operation for later execution.
        CIContext contextNewRow = new CIContext( getContext() );
        contextNewRow.m_nRowNumber[ contextNewRow.m_nLevel ] = (int) index;
        // Op code 1 queues an insert (deleteItem uses 2). The context is a copy of this scroll's
        // with only the row number at its level changed.
        m_ciThis.addQueuedOp( 1,                      // op code
                              contextNewRow,          // CIContext
                              null,                   // CIUpdateBC.fmlUpdateBCFields
                              null,                   // Contents for fmlUpdateBCFields
                              null,                   // CIUpdateBC.fmlUpdateBCRowInfo
                              null );                 // Contents for fmlUpdateBCRowInfo
        // Note: the newly inserted row's old values will not be specified.

        //  At the completion of this method, the current row should reference
        //  a valid child row (the new row). The easiest way to handle this case
        //  is to increment the row number, even though this will only work to
        //  set currency on the new row on non-effective-dated records.
        if ( !m_bEffDated )
        {
            index++;
        } // if

        // An existing row at the adjusted position is returned as is. Otherwise a row is appended,
        // any gap is padded, and its nested collections are built.
        if ( index < getRowCount() )
        {
            return (IObject) getRow( (int) index );
        }
        else
        {
            CIRow row = addRow( (int) index, m_itemThis );

            // Walk through any child collections to determine if
            // there are any nested collections and initialize them, as well.
            Iterator childItemIterator = m_itemThis.getChildItemIterator( false );
            initChildScrolls( row, m_itemThis, childItemIterator );

            return (IObject) row;
        } // if
    } //  CIScroll.insertItem()

    /**
     * Adds a child scroll to row for every collection among the item's children. With
     * m_bGetDummyRows set, each child scroll also gets row 0 and the method recurses, building the
     * nested tree down to items with no child collections.
     */
    private void initChildScrolls( CIRow row, CIItem itemThis, Iterator childItemIterator )
    {
        // The loop runs child-item-count times over one shared iterator, advancing it once per
        // pass. Nulls and items that are not collections get no scroll.
        for ( int i = 0; i < m_itemThis.getChildItemCount(); i++ )
        {
            CIItem item = m_itemThis.getNextChildItem( childItemIterator );
            if ( item == null || !item.isCollection() )
            {
                continue;
            } // if

            CIScroll scroll = row.addChildScroll( item.m_nScrollNumber, item );
            if ( m_ciThis.m_bGetDummyRows )
            {
                CIRow nextChildRow = scroll.addRow( 0, scroll.m_itemThis );
                Iterator nextChildItemIterator = scroll.m_itemThis.getChildItemIterator( false );
                scroll.initChildScrolls( nextChildRow, m_itemThis, nextChildItemIterator );
            } // if
        } // for i ;

        return;
    } //  CIScroll.initChildScrolls()(CIRow,CIItem)

    public boolean deleteItem( long index )
        throws JOAException
    {
        //  NOTE: The row number passed to this routine is assumed to be that
        //  of the row, itself, and not a row number which is to be adjusted
        //  for a header row.
        index += m_ciThis.getSession().getIndexOffset();

        try
        {
            checkBounds( index, getErrorPath() + ".DeleteItem" );
        }
        catch ( JOAException je )
        {
            // Out-of-range numbers return false and nothing is queued.
            return false;
        } // try

        if ( index >= getRowCount() )
        {
            return false;
        } // if

        //  Queue the row for deletion
        m_ciThis.addQueuedOp( 2,                      // op code
                              (getRow( (int) index )).getContext(), // CIContext
                              null,                   // CIUpdateBC.fmlUpdateBCFields
                              null,                   // Contents for fmlUpdateBCFields
                              null,                   // CIUpdateBC.fmlUpdateBCRowInfo
                              null );                 // Contents for fmlUpdateBCRowInfo

        return true;
    } //  CIScroll.deleteItem()

    public IObject currentItem()
        throws JOAException
    {
        return item( currentItemNum() );
    } //  CIScroll.currentItem()

    public long currentItemNum()
        throws JOAException
    {
        try
        {
            CISvc service = new CISvc( m_ciThis.getSession(), m_ciThis );
            // Subtracting the offset undoes the addition item() makes, so currentItem reaches the
            // service's current row.
            return service.getCurrentItemNum( getContext() ) - m_ciThis.getSession().getIndexOffset();
        } // try
        catch ( IOException ioe )
        {
            throw new JOAException( "Exception in getCurrentItemNum: " + ioe.getMessage() );
        } // catch
    } //  CIScroll.currentItemNum()

    public IObject getEffectiveItem( String Date, long SeqNum )
        throws JOAException
    {
        return item( getEffectiveItemNum( Date, SeqNum ) );
    } //  CIScroll.getEffectiveItem()

    public long getEffectiveItemNum( String Date, long SeqNum )
        throws JOAException
    {
        try
        {
            CISvc service = new CISvc( m_ciThis.getSession(), m_ciThis );
            // SeqNum is narrowed to int, so values beyond int range wrap.
            // As in currentItemNum, the offset is subtracted so that item() names the same row.
            return service.getEffectiveItemNum( getContext(), Date, (int) SeqNum ) - m_ciThis.getSession().getIndexOffset();
        } // try
        catch ( IOException ioe )
        {
            throw new JOAException( "Exception in getEffectiveItemNum: " + ioe.getMessage() );
        } // catch
    } //  CIScroll.getEffectiveItemNum()

    /**
     * Built as the component class name, then the modernized upper-cased item name, then
     * "Collection".
     */
    public String getClassName()
    {
        //  Component name + collection item name + collection reference
        return m_ciThis.getClassName() + CIItem.modernizeName( m_itemThis.getClassName().toUpperCase(), true )
               + "Collection";
    } //  CIScroll.getClassName()

    public Object invokeMethod( String sName, Object[] varrArgs )
        throws JOAException
    {
        if ( sName.compareToIgnoreCase( "itemByKeys" ) == 0 )
        {
            try
            {
                CISvc service = new CISvc( m_ciThis.getSession(), m_ciThis );
                // The returned number is used directly as the list position, with no session index
                // offset applied.
                int nItem = service.getItemNumByKeys( getContext(), varrArgs );

                // Return the decorated item
                return getSession().decorate( m_listRows.get( nItem ) );
            } // try
            catch ( IOException ioe )
            {
                throw new JOAException( "Exception in itemByKeys:\n"
                                        + ioe.getMessage() );
            } // catch
        } // if ; itemByKeys

        return super.invokeMethod( sName, varrArgs );
    } //  CIScroll.invokeMethod()

    //************************************
    //  Worker Methods
    //************************************
    public CI getCI()
    {
        return m_ciThis;
    } // CIScroll.getCI()

    public CIRow getParent()
    {
        return m_rowParent;
    } // CIScroll.getParent()

    public Session getSession()
    {
        return getCI().getSession();
    } // CIScroll.getSession()

    public CIContext getContext()
    {
        return new CIContext( this );
    } // CIScroll.getContext()

    /**
     * Dot-separated labels from the top scroll down; for example, parent path "A.B" and label "C"
     * give "A.B.C". A properties collection returns an empty string, which drops the parent path
     * as well.
     */
    public String getErrorPath()
    {
        String sPath = "";
        String sReturn = "";

        if ( m_rowParent != null )
        {
            sPath = m_rowParent.getErrorPath();
        } // if

        //  Properties collections are left out of the path
        if ( ( m_itemThis.m_sLabelName.compareToIgnoreCase( "properties" ) ) != 0 )
        {
            // Only add a separator when there is a parent path
            if ( sPath.compareTo( "" ) != 0 )
            {
                sReturn = sPath + ".";
            } // if
            sReturn += m_itemThis.m_sLabelName;
        } // if

        return sReturn;
    } // CIScroll.getErrorPath()

    //*********************************************
    //  Private Methods
    //*********************************************
    //  Verify that the row number provided to the collection routines
    //  doesn't exceed the maximum number of rows in the collection.
    private void checkBounds( long index, String arg )
        throws JOAException
    {
        // Accepts 0 through getRowCount() inclusive. The bound one past the last row is what lets
        // insertItem append.
        if ( index >= 0 && index <= getRowCount() )
        {
            // Do nothing
        }
        else
        {
            String[] args = new String[1];
            args[0] = arg;
            throw new JOAException( getSession(), 91, 54, "Invalid item number " + index, args );
        } // if

        return;
    } // CIScroll.checkBounds(long,String)

    //*********************************************
    //  Local data members
    //*********************************************
    List m_listRows = new ArrayList();
    CI m_ciThis;
    CIRow m_rowParent;
    int m_nScrollNumber;

    //  The default constructor is private to prevent instantiation of this
    //  class from outside.
    private CIScroll()
    {
        super( false, null, null, null );

        return;
    } //  CIScroll.CIScroll()
} //  CIScroll
