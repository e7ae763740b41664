/*
 * Carries out operations on a component-interface object by exchanging named sub-streams with the
 * server through the inherited request machinery. Each public operation stores its command code
 * and inputs in fields, then calls joaRequestService, which in turn calls serializeRequest and
 * deserializeReply here. serializeRequest writes the component state, global and object streams,
 * and a request stream whose body depends on the command. deserializeReply reads these back into
 * the owning CI: a collection for Find, a result value, a row tree of scrolls, or property info.
 * Because all inputs and outputs live in instance fields, one operation must finish before the
 * next one starts.
 */
package psft.pt8.joa;

import java.util.Iterator;

import psft.pt8.net.ReadStream;
import psft.pt8.net.WriteStream;

class CISvc extends JOAService
{
    // METHODS
    public CISvc(Session session, CI ciThis) throws java.io.IOException
    {
        // The fixed service name routes every request from this instance to the same server-side
        // handler.
        super(session, CI_SERVICE);
        m_ciThis = ciThis;
    }
    
    /**
     * On any exception the pending warning and error flags are cleared and the session reconnects,
     * so the caller sees only false. A later request does not inherit the failed one's flags.
     */
    public boolean get() throws JOAException
    {
        try
        {
            m_msgCmd = OP_Get;
            joaRequestService();
        }
        catch(Exception e)
        {
            // reset state of session
            m_ciThis.getSession().m_bWarningPending = false;
            m_ciThis.getSession().m_bErrorPending = false;
            // reconnect to flush session
            m_ciThis.getSession().connect();
            return false;
        }
        return true;
    }

    /**
     * Unlike get, a failure here propagates to the caller. On success m_oResult holds the
     * CICollection built by deserializeReplyFind.
     */
    public Object find() throws JOAException
    {
        m_msgCmd = OP_Find;
        joaRequestService();
        return m_oResult;
    }

	/**
	 * Handles failure the same way as get: flags are reset, the session reconnects and false is
	 * returned.
	 */
	public boolean create() throws JOAException
	{
	    try
	    {
	        m_msgCmd = OP_Create;
	        joaRequestService();
	    }
	    catch(Exception e)
	    {
	        // reset state of session
	        m_ciThis.getSession().m_bWarningPending = false;
	        m_ciThis.getSession().m_bErrorPending = false;
	        // reconnect to flush session
	        m_ciThis.getSession().connect();
	        return false;
	    }
	    return true;
	}

	/**
	 * Save sends the stored state blobs and the CI's properties, then reloads the row tree and new
	 * blobs from the reply.
	 */
	public boolean save() throws JOAException
	{
	    try
	    {
	        m_msgCmd = OP_Save;
	        joaRequestService();
	    }
	    catch(Exception e)
	    {
	        // reset state of session
	        m_ciThis.getSession().m_bWarningPending = false;
	        m_ciThis.getSession().m_bErrorPending = false;
	        // reconnect to flush session
	        m_ciThis.getSession().connect();
	        return false;
	    }
	    return true;
	}

    /**
     * Writes the CI's two state blobs as separate named streams so the server can resume the
     * component where the previous reply left it. serializeRequest skips this for Find, Get,
     * Create and PropertyInfo.
     */
    void serializeRequestPprState() throws java.io.IOException
    {
        WriteStream streamPprState = createWriteStream(CI_PPRSTATE, 0);
        streamPprState.appendFragment(m_ciThis.m_blobPprState, false);
        streamPprState.commitToParent();
        
        WriteStream streamPprData = createWriteStream(CI_PPRDATA, 0);
        streamPprData.appendFragment(m_ciThis.m_blobPprData, false);
        streamPprData.commitToParent();
    }
    
    /**
     * Recovers like get, but rethrows the failure as a JOAException carrying the original message
     * instead of returning a flag.
     */
    public void setProperties() throws JOAException
    {
        try
        {
            m_msgCmd = OP_SetProperty;
            joaRequestService();
        }
        catch(Exception e)
        {
            // reset state of session
            m_ciThis.getSession().m_bWarningPending = false;
            m_ciThis.getSession().m_bErrorPending = false;
            // reconnect to flush session
            m_ciThis.getSession().connect();
            
            throw new JOAException(e);
        }
    }

    /**
     * The name and arguments are only stored here and are written later by serializeRequest. The
     * returned value is the tagged object read first from the reply.
     */
    public Object invokeMethod(String sName, Object[] args) throws JOAException
    {
        m_msgCmd = OP_InvokeMethod;
        m_sMethodName = sName;
        m_arrMethodArgs = args;
        joaRequestService();
        return m_oResult;
    }
    
    /**
     * Writes the argument count, then each argument with a type tag. getItemNumByKeys also stores
     * its keys in m_arrMethodArgs, so keys use this same layout.
     */
    void serializeRequestMethodArgs(WriteStream stream) throws java.io.IOException
    {
        stream.putInt(m_arrMethodArgs.length);
        for(int i = 0; i < m_arrMethodArgs.length; i++)
        {
            serializeObject(stream, m_arrMethodArgs[i]);
        }
    }

    /**
     * The context is serialized into the request, and the server's integer answer is read into
     * m_nResult.
     */
    public int getCurrentItemNum(CIContext context) throws JOAException
    {
        m_msgCmd = OP_CurrentEffItemNum;
        m_context = context;
        joaRequestService();
        return m_nResult;
    }

    public int getEffectiveItemNum(CIContext context, String sInputEffDate, int nSeqNum) throws JOAException
    {
        m_msgCmd = OP_EffItemNum;
        m_context = context;
        m_sInputEffDate = sInputEffDate;
        m_nSeqNum = nSeqNum;
        joaRequestService();
        return m_nResult;
    }
    
    /**
     * Keys go through m_arrMethodArgs and serializeRequestMethodArgs, so each key must be a
     * String, Boolean, Long or Float.
     */
    public int getItemNumByKeys(CIContext context, Object[] keys) throws JOAException
    {
        m_msgCmd = OP_ItemByKeys;
        m_context = context;
        m_arrMethodArgs = keys;
        joaRequestService();
        return m_nResult;
    }
    
    /**
     * The caller's propInfo is filled in place by deserializeFieldInfo when the reply arrives.
     */
    public int getPropertyInfo(CIPropertyInfo propInfo, String sRecordName, String sFieldName) throws JOAException
    {
        m_msgCmd = OP_PropertyInfo;
        m_sRecordName = sRecordName;
        m_sFieldName = sFieldName;
        m_propInfo = propInfo;
        joaRequestService();
        return m_nResult;
    }
    
    /**
     * Tags are 4 String, 1 Boolean, 2 Long and 3 Float. Any other type, Integer and null included,
     * raises an IOException.
     */
    static void serializeObject(WriteStream stream, Object obj) throws java.io.IOException
    {
        // writes a type tag followed by the value (String, Boolean, Long or Float)
        if (obj instanceof String)
        {
            stream.putInt(4);
            stream.putString((String)obj);
        }
        else if (obj instanceof Boolean)
        {
            stream.putInt(1);
            stream.putInt((((Boolean)obj).booleanValue()) ? 1 : 0);
        }
        else if (obj instanceof Long)
        {
            stream.putInt(2);
            // Only the low 32 bits are sent, so a Long of 4294967301 (2^32 + 5) arrives as 5.
            stream.putInt(((Long)obj).intValue());
        }
        else if (obj instanceof Float)
        {
            stream.putInt(3); 
            // The float is widened to a double for the wire.
            stream.putDouble(((Float)obj).floatValue());
        }
        else
        {
            throw new java.io.IOException("Unknown data type encountered in CISvc.serializeObject()");
        }
    }

    /**
     * Reads the tag written by serializeObject and rebuilds the value. Only tags 1, 2 and 4 are
     * handled, so a tag of 3 reaches the default branch and throws.
     */
    static Object deserializeObject(ReadStream stream) throws java.io.IOException
    {
        Object o;
        int eType = stream.getInt();
        switch(eType)
        {
        case 1: // boolean
            int nTempBool = stream.getInt();
            o = new Boolean(nTempBool != 0);
            break;

        case 2: // numeric
            o = new Long(stream.getInt());
            break;

        case 4: // string
            o = stream.getString();
            break;
            
        default:
            throw new java.io.IOException("Unknown data type encountered in CISvc.deserializeObject()");
        }
        
        return o;
    }
    
    /**
     * The base request is written first. After that come the state blobs when the command needs
     * them, the object and global streams, and finally the command-specific request stream.
     */
    public void serializeRequest() throws java.io.IOException
    {
        super.serializeRequest();
        
        if(m_msgCmd != OP_Find && 
           m_msgCmd != OP_Get && 
           m_msgCmd != OP_Create &&
           m_msgCmd != OP_PropertyInfo)
        {
            serializeRequestPprState();
        }
        
        WriteStream streamPCObjects = createWriteStream(CI_PCOBJECTS, 0);
        m_ciThis.serializePeopleCodeObjects(streamPCObjects);
        streamPCObjects.commitToParent();

        WriteStream streamPCGlobals = createWriteStream(CI_PCGLOBALS, 0);
        m_ciThis.serializePeopleCodeGlobals(streamPCGlobals);
        streamPCGlobals.commitToParent();
        
        // Starts the request buffer at 256 bytes unless an earlier request for the same command on
        // this CI left a size hint in m_ciThis.sizes.
        int streamSize = 256;
        Integer key = new Integer(m_msgCmd);
        Integer overrideSize = (Integer) m_ciThis.sizes.get(key);
        if(overrideSize != null)
            streamSize = (int) overrideSize;
        
        WriteStream stream = createWriteStream(CI_REQUEST, streamSize);
        // Every request begins with the command code, the component name and three flags written
        // as 1 or 0. The command-specific fields follow.
        stream.putInt(m_msgCmd);
        stream.putString(m_ciThis.m_sharedState.m_sBcName);
        stream.putInt(getJOASession().getSuspendFormatting() ? 1 : 0);
        stream.putInt(m_ciThis.m_bGetDummyRows ? 1 : 0); 
        stream.putInt(m_ciThis.m_bStopOnFirstError ? 1 : 0);
        
        switch(m_msgCmd)
        {
            case OP_Find:
                m_ciThis.serializeRequestKeys(stream);
                
                // Stores twice the bytes actually written, with a floor of 256, as the next
                // starting size. For example, 180 bytes gives 360, while 100 bytes gives 200,
                // which is raised to 256.
                streamSize = stream.getSize();
                streamSize *= 2;
                if(streamSize < 256)
                    streamSize = 256;
                m_ciThis.sizes.put(key, new Integer(streamSize));
                break;
            // Get and Create send the two history flags ahead of the keys. Find sends the keys
            // alone.
            case OP_Get: case OP_Create:
                stream.putInt(m_ciThis.m_bGetHistoryItems ? 1 : 0);
                stream.putInt(m_ciThis.m_bEditHistoryItems ? 1 : 0);
                m_ciThis.serializeRequestKeys(stream);

                streamSize = stream.getSize();
                streamSize *= 2;
                if(streamSize < 256)
                    streamSize = 256;
                m_ciThis.sizes.put(key, new Integer(streamSize));
                break;
            case OP_Save: case OP_SetProperty:
                m_ciThis.serializeRequestProperties(stream);

                streamSize = stream.getSize();
                streamSize *= 2;
                if(streamSize < 256)
                    streamSize = 256;
                m_ciThis.sizes.put(key, new Integer(streamSize));
                break;
            case OP_InvokeMethod:
                // The current properties travel with the call so the server runs the method
                // against the caller's latest values.
                m_ciThis.serializeRequestProperties(stream);
                stream.putString(m_sMethodName);
                serializeRequestMethodArgs(stream);

                streamSize = stream.getSize();
                streamSize *= 2;
                if(streamSize < 256)
                    streamSize = 256;
                m_ciThis.sizes.put(key, new Integer(streamSize));
                break;
            case OP_CurrentEffItemNum:
                m_context.serialize(stream);

                streamSize = stream.getSize();
                streamSize *= 2;
                if(streamSize < 256)
                    streamSize = 256;
                m_ciThis.sizes.put(key, new Integer(streamSize));
                break;
            case OP_EffItemNum:
                m_context.serialize(stream);
                stream.putString(m_sInputEffDate);
                stream.putInt(m_nSeqNum);

                streamSize = stream.getSize();
                streamSize *= 2;
                if(streamSize < 256)
                    streamSize = 256;
                m_ciThis.sizes.put(key, new Integer(streamSize));
                break;
            case OP_ItemByKeys:
                m_context.serialize(stream);
                serializeRequestMethodArgs(stream);

                streamSize = stream.getSize();
                streamSize *= 2;
                if(streamSize < 256)
                    streamSize = 256;
                m_ciThis.sizes.put(key, new Integer(streamSize));
                break;
            case OP_PropertyInfo:
                stream.putString(m_sRecordName);
                stream.putString(m_sFieldName);

                streamSize = stream.getSize();
                streamSize *= 2;
                if(streamSize < 256)
                    streamSize = 256;
                m_ciThis.sizes.put(key, new Integer(streamSize));
                break;
        }
        
        stream.commitToParent();
    }

    /**
     * Each reply stream is fetched by name, so the global and object streams are restored onto the
     * CI before the command-specific reply is read.
     */
    public void deserializeReply() throws java.io.IOException
    {
        ReadStream streamPCGlobals = getFirstStream(CI_PCGLOBALS);
        m_ciThis.deserializePeopleCodeGlobals(streamPCGlobals);

        ReadStream streamPCObjects = getFirstStream(CI_PCOBJECTS);
        m_ciThis.deserializePeopleCodeObjects(streamPCObjects);

        ReadStream stream = getFirstStream(CI_REPLY);
        // The reply's leading integer is read and discarded so that the command-specific fields
        // start at the right position.
        stream.getInt();
        
        switch(m_msgCmd)
        {
            case OP_Find:
                deserializeReplyFind(stream);
                break;
            // These commands return the full row tree and fresh state blobs. Find and PropertyInfo
            // leave the stored blobs unchanged.
            case OP_Get: case OP_Create: case OP_Save: case OP_SetProperty:
                deserializeReplyBuf(stream);
                deserializeReplyPprState();
                break;
            case OP_InvokeMethod:
                m_oResult = deserializeObject(stream);
                deserializeReplyBuf(stream);
                deserializeReplyPprState();
                break;
            case OP_CurrentEffItemNum: case OP_EffItemNum: case OP_ItemByKeys:
                m_nResult = stream.getInt();
                deserializeReplyBuf(stream);
                deserializeReplyPprState();
                break;
            case OP_PropertyInfo:
                m_propInfo.deserializeFieldInfo(stream);
                break;                
        }
    }
    
    /**
     * The reply holds a row count and a key count. Each row then gives name and tagged-value
     * pairs, which are set on a new CI derived from this one. A JOAException from setProperty is
     * rethrown as an IOException with the same message.
     */
    void deserializeReplyFind(ReadStream stream) throws java.io.IOException
    {
        CICollection collection = new CICollection(m_ciThis.getSession(), m_ciThis.getClassName());
        
        int nCount = stream.getInt();
        int nKeys = stream.getInt();
        
        for(int n = 0; n < nCount; n++)
        {
            CI ci = new CI(m_ciThis);
            collection.add(ci);
            
            for(int nKey = 0; nKey < nKeys; nKey++)
            {
                String sName = stream.getString();
                Object value = deserializeObject(stream);
                try {
                    // set the keys returned by the server on the new CI
                    ci.setProperty(sName, value);
                } catch (JOAException e) {
                    throw new java.io.IOException(e.getMessage());
                }
            }
        } 
            
        m_oResult = collection;
    }
    
    /**
     * The top-level scroll is created on first use at level 0 and is reused by later replies,
     * which update it in place.
     */
    void deserializeReplyBuf(ReadStream stream) throws java.io.IOException
    {
        if(m_ciThis.m_scrollThis == null)
        {
            m_ciThis.m_scrollThis = 
                new CIScroll(m_ciThis, m_ciThis.m_sharedState.m_itemPropertiesNode, null, 0);
        }
        
        try
        {
            deserializeReplyLevel(stream, m_ciThis.m_scrollThis);
        } catch (JOAException e)
        {
            throw new java.io.IOException(e.getMessage());
        }
    }

    /**
     * Reads one scroll level. The level holds a row count and an effective-dated flag, then values
     * ordered item by item and, within each item, row by row. A collection item holds a nested
     * level for each row in that same position. For example, with 2 rows and items A (field), B
     * (collection) and C (field), the order is A0, A1, B0-level, B1-level, C0, C1.
     */
    void deserializeReplyLevel(ReadStream stream, CIScroll scroll) throws java.io.IOException, JOAException
    {
        CIItem item;
        CIItem itemNode = scroll.getItem();
        
        int nRowCount = stream.getInt();
        scroll.setEffDated(stream.getInt() != 0); 

        // delete any extra rows left over from a previous Get/Save/etc
        int i;
        // Trims rows from the end. If the scroll holds 5 rows and the reply has 3, rows 4 and 3
        // are deleted.
        for(i = scroll.getRowCount() - 1; i >= nRowCount; i--)
            scroll.deleteRow(i); 

        // nProperty counts only non-collection items, so in the example above A maps to property 0
        // and C to property 1.
        int nProperty = 0; 
        Iterator itemIterator = itemNode.getChildItemIterator(false); 
        
        for(item = itemNode.getNextChildItem(itemIterator); item != null; 
            item = itemNode.getNextChildItem(itemIterator))
        {
            for(i = 0; i < nRowCount; i++)
            {
                CIRow row;
                // Rows missing from the scroll are appended on first use, so the first item
                // creates them and later items reuse them.
                if(scroll.getRowCount() <= i)
                    row = scroll.addRow(i, itemNode);
                else
                    row = scroll.getRow(i);
                
                if(item.isCollection())
                {
                    CIScroll scrollChild = row.addChildScroll(item.m_nScrollNumber, item);
                    deserializeReplyLevel(stream, scrollChild);
                }
                else
                {
                    // Field values are expected as string-tagged objects and are converted by the
                    // item's type below.
                    String sValue = (String) deserializeObject(stream); 
                    Object oValue = null;

                    int nType = item.getOAType();
                    switch(nType)
                    {
                        case 1:
                            // Type 1 becomes Boolean true for any text other than "0". Types 2, 3,
                            // 4 and 9 stay as text, and every other type stores null.
                            oValue = new Boolean(!"0".equals(sValue)); 
                            break;
                        case 2: case 3: case 4: case 9:
                            oValue = sValue;
                            break;
                        default:
                            break;
                    }
                    
                    // The row's property list grows on the first reply and is overwritten in place
                    // after that.
                    if (row.getPropertyCount() <= nProperty)
                        row.addProperty(nProperty, oValue);
                    else
                        row.setProperty(nProperty, oValue); 
                }
            }
            
            if(!item.isCollection())
                nProperty++;
        }
    }
    
    /**
     * Replaces both stored blobs with the server's copies so that the next state-carrying request
     * sends them back.
     */
    void deserializeReplyPprState() throws java.io.IOException
    {
        ReadStream streamPprState = getFirstStream(CI_PPRSTATE);
        m_ciThis.m_blobPprState = streamPprState.getStream();
        
        ReadStream streamPprData = getFirstStream(CI_PPRDATA);
        m_ciThis.m_blobPprData = streamPprData.getStream();
    }
    
    // DATA MEMBERS
    private int m_msgCmd;
    private CI m_ciThis;
    
    private String m_sRecordName;
    private String m_sFieldName;
    private CIPropertyInfo m_propInfo;
    
    /**
     * These request inputs are used only by the item-number commands.
     */
    private CIContext m_context;
    private String m_sInputEffDate;
    private int m_nSeqNum;
    
    private String m_sMethodName;
    private Object[] m_arrMethodArgs;

    private CI m_ciResult;
    /**
     * Results are left here by deserializeReply for the public method to return after
     * joaRequestService completes.
     */
    private Object m_oResult;
    private int m_nResult;

    // CONSTANTS
    final static String CI_SERVICE = "PSBusComp";
    final static String CI_REQUEST = "BCReq";
    final static String CI_REPLY = "BCReply";
    final static String CI_PPRSTATE = "BCPprState";
    final static String CI_PPRDATA = "BCPprData";
    final static String CI_PCGLOBALS = "PcmGlobals";
    final static String CI_PCOBJECTS = "PcmObjects";
    
    /**
     * Command codes written as the first integer of the request stream. They also serve as keys
     * for the size hints in m_ciThis.sizes.
     */
    final static int OP_Find = 0;
    final static int OP_Get = 1;
    final static int OP_Create = 2;
    final static int OP_Save = 3;
    final static int OP_SetProperty = 4;
    final static int OP_InvokeMethod = 5;
    final static int OP_CurrentEffItemNum = 6;
    final static int OP_EffItemNum = 7;
    final static int OP_ItemByKeys = 8;
    final static int OP_PropertyInfo = 9;
}
