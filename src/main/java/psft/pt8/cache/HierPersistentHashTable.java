/*
 * Keeps cache entries addressed by a path plus an id, mirroring the hierarchy as a DOM tree while
 * the values live in the inherited flat map under each key's canonical id. Puts walk the path,
 * create missing elements, tag the leaf with its raw id, canonical id and constraints, optionally
 * hand persistent values to the memory manager, then store the Cache in the superclass. Gets walk
 * the same path read-only and refuse elements not marked active. Removals mark elements deleted,
 * drop the mapped caches and can cascade through descendants; an id index finds every place one
 * raw id was stored.
 */
package psft.pt8.cache;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import psft.pt8.cache.id.CacheId;
import psft.pt8.cache.id.CacheKeyConstraint;
import psft.pt8.cache.id.HierCacheKey;
import psft.pt8.cache.id.StringCacheId;
import psft.pt8.cache.memory.MemoryManager;
import psft.pt8.cache.memory.MemoryMappedFileManager;
import psft.pt8.logger.Logger;
import psft.pt8.logger.PSLevel;
import psft.pt8.util.NameSpace;
import psft.pt8.util.Path;

public class HierPersistentHashTable extends PersistentHashMap
{
    /**
     * DOM mirror of the hierarchy; it holds only structure and attributes (status, id, canId,
     * state, constraints, hits), never the cached values.
     */
    Document                      doc;
    Element                       root;        
    /**
     * Maps a raw id, wrapped in a StringCacheId, to a list holding the HierCacheKey of each leaf
     * stored under that id and the Element of each path node created for it.
     */
    KeyToMultipleValuesHashMap    idToPathMap;  //The CanonicalId might not be unique, so Id points to many
    /**
     * Scopes every store, get and delete made through memMgr; nested stores get a namespace built
     * from their CacheId.
     */
    NameSpace                     ns=new NameSpace();
    MemoryManager                 memMgr;
    /**
     * When true, each successful getHierCache copies the Cache's hit count into the element's
     * "hits" attribute so it shows in debug output.
     */
    boolean                       gatherViewableStatistics=true;
    /**
     * Only stored here and copied into nested stores created by getCacheStore.
     */
    boolean                       pessimisticDelete=true;
    boolean                       inited=false;
    private Logger                logger = Logger.getLogger();


    public HierPersistentHashTable     ( int initialCapacity, float loadFactor,
                                         int ceiling, boolean writeToDisk, 
                                         String dirPath, short persistScheme) throws ParserConfigurationException
    {
        // The superclass owns the actual key-to-Cache storage; everything below only builds the
        // index structures around it.
        super( initialCapacity, loadFactor, ceiling, writeToDisk, dirPath, persistScheme );
 
        //Initialize XML representation of the cache
        doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();        
        // The single document element; every path created by findElement hangs below it, so an
        // empty Path addresses this node.
        Element elem = doc.createElement( "HierPersistentHashTable" );
        doc.appendChild( elem );
        root = doc.getDocumentElement();    
        idToPathMap  = new KeyToMultipleValuesHashMap(); 

        //Initializing memory manager
        memMgr = new MemoryMappedFileManager();         
    }

    /**
     * The shorter constructors each fill one default and chain down: load factor 0.75, capacity
     * 10, persist scheme 4, empty directory, no disk writes, ceiling 300.
     */
    public HierPersistentHashTable( int initialCapacity, int ceiling, boolean writeToDisk, String dirPath, short persistScheme) throws ParserConfigurationException { this(initialCapacity, 0.75f, ceiling, writeToDisk, dirPath, persistScheme);}
    public HierPersistentHashTable( int ceiling, boolean writeToDisk, String dirPath, short persistScheme) throws ParserConfigurationException {this(10, ceiling, writeToDisk, dirPath, persistScheme);}
    public HierPersistentHashTable( int ceiling, boolean writeToDisk, String dirPath) throws ParserConfigurationException { this(ceiling, writeToDisk, dirPath, (short) 4);}
    public HierPersistentHashTable( int ceiling, boolean writeToDisk) throws ParserConfigurationException { this(ceiling, writeToDisk, "");}
    public HierPersistentHashTable( int ceiling) throws ParserConfigurationException { this(ceiling, false);}
    public HierPersistentHashTable( ) throws ParserConfigurationException { this(300); }

    public void setPessimisticDelete(boolean b)
    {         
        pessimisticDelete = b;
    }   
    
    public boolean isPessimisticDelete()
    {         
        return pessimisticDelete;
    }   

    /**
     * A null namespace is replaced by an empty one so later memMgr calls always get a non-null
     * namespace, and a new memory manager is created for it.
     */
    public void setNameSpace(NameSpace _ns)    
    {
        ns = _ns;
        if (ns == null) ns = new NameSpace();
        //initializing memory manager
        memMgr = new MemoryMappedFileManager();
    }   

    
    /**
     * Only HierCacheKey ids go through the tree; any other id is stored directly in the flat map
     * with no DOM element or index entry.
     */
    public synchronized Object putCache( Object Id, Cache obj )
    {
        if (Id instanceof HierCacheKey)
        {
          return putHierCache( (HierCacheKey) Id, obj);
        } else
        {
            return super.putCache(Id, obj);
        }
    }
    
    /**
     * canId can be point to more than one copy of the objects;
     * the ids are kept as a comma-separated list.
     */
    private void setCanonicalId(Element elem, String canId)
    {
        // The canIds attribute is matched by substring search, so an id that occurs inside an
        // existing entry is not appended again.
        String canIds= elem.getAttribute("canId");
        if (canIds == null) canIds = "";
                
        if( canIds != null && canIds.indexOf(canId) == -1) 
            canIds = new StringBuffer(canIds).append(",").append(canId).toString();
        else if (canIds == null)    canIds = canId;
        
        elem.setAttribute("canId", canIds);
    }    
    
    /**
    * Insert the @param value into the cache where @param Id points to 
    */
    protected Object putHierCache( HierCacheKey key, Cache o)
    {

        // Walking with create=true builds every missing path element, so the parent is non-null
        // unless the path cannot be created.
        Path path = key.getPath();
        
        Iterator it = path.iterator();        
        Element parent = findElement( it, root, true );            
        if( parent == null )    throw new IllegalStateException( "Couldn't create the given path="+path.toString());
                                            
        String id = key.getId();

        // With constraints, only a same-named child whose attributes equal every non-null
        // constraint value is reused; otherwise a new sibling with the same tag is added.
        Element elem = findElement( parent, id, key.getConstraints());
        if (elem == null)//no element found...create new 
        {
            elem = doc.createElement( Escaper.escape(id) );
            parent.appendChild(elem);         
        } 
        //overwrite canonical Id info
        String canId = key.getCanonicalId();
        // The canonical id replaces any earlier list rather than being appended, so a reused
        // element points only to the latest canonical id.
        elem.setAttribute("canId", canId);

        //reset the constraints 
        setConstraints(elem, key.getConstraints() );
        
        //initialize the cache id with the data
        initElement(elem, id );
        // The raw id, not the escaped tag name, is the index key; passing true keeps the same key
        // from being listed twice.
        idToPathMap.put(new StringCacheId(id),
            key, true );            //key = id and value = CacheKey

        //Put into disk
        if( o.isPersistent() )    
        {
            // The memory manager is initialised with this table's namespace before the first
            // store.
            if (!inited) memMgr.init(ns);

            boolean success = memMgr.store(key, ns, o);            
            if (success)         
            {
                // After a successful store the in-memory object is dropped, and getCache later
                // refetches it from memMgr; on failure the value stays in the Cache and no state
                // attribute is written.
                o.putObject(null);     //remove the reference from Cache
                elem.setAttribute("state", "persisted");
            }
        }
         
        //finally assign the value
        return super.putCache(new StringCacheId(canId), o);
    }

    
    private void setConstraints(Element elem, CacheKeyConstraint[] cons)
    {
        // Constraint names become attribute names, so findElement can later compare them directly
        // against candidate attributes.
        if (cons == null) return;
        for(int i=0;i<cons.length; i++)
        {
            if(cons[i] == null) continue;;
            elem.setAttribute(cons[i].getName(), cons[i].getValue());            
        }        
    }

    private static class Escaper
    {
        /**
         * Each of these characters is replaced by '_' so ids can be used as XML tag names; the
         * mapping is lossy, e.g. "a b" and "a/b" both give "a_b", and the raw id survives only in
         * the "id" attribute.
         */
        static final char[]     chars  = new String(" ;/?:@&=+$,<>\"#%{}|\\^~[]`()'!").toCharArray();
        public static final String escape(String str)
        {
            //Prefix a leading digit, hyphen or dot with "_", then replace special characters with "_"
            if (str == null) return null;
            
            String escaped = str;
            try {
               // A leading digit, hyphen or dot triggers the prefix, e.g. "1.1.1ENTRY" becomes
               // "_1.1.1ENTRY" and then "_1.1.1ENTRY" after the character scan.
               Integer.parseInt(str.substring(0,1));                  
               escaped = "_"+str;
            } catch (NumberFormatException nfe) {}
            // A leading '-' or '.' gets the same "_" prefix as a digit, e.g. "-x" becomes "_-x".
            if (str.startsWith("-") || str.startsWith(".")) escaped = "_"+str;

            char[] bytes = escaped.toCharArray();
            // Every character of the escaped string is checked against every special character;
            // e.g. "my id?" becomes "my_id_".
            for (int i=0;i<chars.length ;i++)
               for(int j=0;j< bytes.length; j++)
                  if (chars[i] == bytes[j]) bytes[j] = '_';
                  
            return new String(bytes);
        }
    }    
    
    protected Element findElement(Element parent, String rawTagName, CacheKeyConstraint[] cons)
    {
        // Children are cast to Element, so the tree must contain element nodes only; text nodes
        // are never added by this class.
        if(!parent.hasChildNodes()) return null;
            
        String tagName = Escaper.escape(rawTagName);
        NodeList children = parent.getChildNodes();        
        int n = children.getLength();        
        Element elem = null;        
        for (int i=0; i<n; i++)
        {                        
            Element candidate = (Element) children.item(i);
            if (tagName.equals(candidate.getTagName()))
            { 
                // Without constraints the first child with the matching tag wins.
                if (cons == null) 
                {
                    elem = candidate;    
                    break;                
                }
                                    
                boolean match = true;
                // Null constraints are skipped; with constraints the loop keeps scanning, so when
                // several siblings match, the last one is returned.
                for(int j=0; j<cons.length; j++)
                {
                    if( cons[j] == null ) continue;                    
                    if( !cons[j].getValue().equals(candidate.getAttribute(cons[j].getName()))) 
                    {
                        match = false;
                        break;
                    }            
                }                
                if (match)                
                    elem = candidate;
                
            }//tags match
        }//nodes iteration                
        return  elem;            
    }    
    
    /**
     * Descends and/or creates a elem node as the given "path" specifies
     */
    protected Element findElement( Iterator it, Element node, boolean create )
    {
        // Consumes one path entry per recursion level; when the iterator is exhausted the current
        // node is the target parent, and a null entry also ends the descent there.
        if( !it.hasNext() ){
            return node;
        }

        String rawPathEntry = (String)it.next();
        if (rawPathEntry == null )  return node;

        String pathEntry = Escaper.escape(rawPathEntry);            
        
        // In fetch mode a node without children cannot hold the next path entry, so the lookup
        // fails immediately.
        if( !create && !node.hasChildNodes() )    return null;
        
        NodeList children = node.getChildNodes();        
        int n = children.getLength();        
        for (int i=0; i<n; i++)
        {                        
            Element child = (Element) children.item(i);                        
            // Tags are compared in escaped form, so raw entries that escape alike lead into the
            // same element.
            if (child != null && pathEntry.equals(child.getTagName()))                  
                return findElement( it, child, create);            
        }
                
        //Bail out if called just to fetch 
        if( !create ) return null;            
        
        //Create elem node if not already existing                      
        Element created = doc.createElement( pathEntry );
        // Path nodes are indexed with their Element, e.g. walking ROOT/FLDR1 on an empty tree
        // creates and records ROOT, then FLDR1 under it.
        initAndRecordElement( created, rawPathEntry );        
        node.appendChild( created );
        
        return findElement( it, created, create);
    }
    
    private void initElement    ( Element elem, String id )
    {        
      // A new element starts active; removals only flip this to "deleted" and leave the node in
      // the tree.
      elem.setAttribute("status",      "active");
      elem.setAttribute("id",      id); //this is the place holder. 
              //   if the id has "space" in it or other invalid chars, then the canonocalId will be different
    }
    
    private void initAndRecordElement(Element elem, String id)
    {                
        initElement(elem, id);
        // Recording is unique per element, so revisiting a path never duplicates the Element in
        // the id's list.
        idToPathMap.put(new StringCacheId(id), elem, true );
    }    
    
    /**
     * Retrieve the object whose key matches the given "Id" && "path"
     */
    protected Cache getHierCache( HierCacheKey key )
    {
        // The tree walk never creates nodes; a missing path, missing leaf or non-active status
        // returns null before the flat map is consulted.
        Path path = key.getPath();        
        Iterator it = path.iterator();
        Element parent = findElement( it, root, false );   
        if( parent == null )  return null;
        
        Element elem = findElement( parent, key.getId(), key.getConstraints());
        if( elem == null )  return null;

        String status = elem.getAttribute("status");      
        if( !"active".equals(status) ) return null;
        
        // Only the canonical id reaches the flat map; the tree lookup serves as an existence and
        // status check.
        Cache cache = super.getCache(new StringCacheId(key.getCanonicalId())); // delegate
                
        if( cache == null )  return null;        
                
        if (gatherViewableStatistics)
            elem.setAttribute("hits", String.valueOf(cache.hitCount));
        
        return cache;
    }
    

    public synchronized Cache getCache(Object key)
    {
        Cache cache = null;    
        if ( key instanceof HierCacheKey )
            cache = super.getCache( new StringCacheId(((HierCacheKey)key).getCanonicalId()));            
        else 
            cache =  super.getCache( key );             
            
        if ( cache != null  && cache.isPersistent() && !cache.isStale() &&
             key instanceof HierCacheKey)
        {                                     
           // For persisted entries the stored Cache holds no object, so the value is fetched from
           // the memory manager using the full key and this namespace.
           Object obj = memMgr.get( (HierCacheKey) key, ns);                        
           cache.incrementHitCount(1);           
           
           if ( obj != null )
           {
               // A clone receives the loaded value so the cached entry keeps its null reference
               // and the value is not held in memory between gets.
               Cache c = (Cache) cache.clone();
               c.putObject(obj);               
               return c;               
           }
        }
        return cache;        
    }
    
    public synchronized ArrayList getAll(CacheId Id)
    {
        // Only HierCacheKey entries yield results; Element entries from path nodes and lookups
        // returning null are skipped.
        ArrayList list = (ArrayList) idToPathMap.get(Id);
        if (list == null) return null;
                
        int n = list.size(); 
        ArrayList out = new ArrayList(n);
        for(int i=0;i<n;i++)
        {   
          Object obj = list.get(i);  
          if (obj instanceof HierCacheKey)
          {
            Object o = getMemoryCache((HierCacheKey)obj);
            if (o != null) out.add(o);
          }
        }
        return out;    
    }   
    
    protected Cache removeHierCache(HierCacheKey key)    {return removeHierCache(key, true);}
    
    public synchronized Cache removeCache(Object key)
    {        
        if (key instanceof HierCacheKey )    
            removeHierCache((HierCacheKey)key);   
        else if (key instanceof CacheId)
            removeAllCache((CacheId)key);

        // The original key is also removed from the flat map, covering entries stored through the
        // non-hierarchical branch of putCache.
        return super.removeCache(key);
    }
   
    protected Cache removeAllCache(CacheId key)
    {
        // Each key and path element recorded for the id is removed with cascading; the returned
        // Cache is the one from the last entry processed.
        ArrayList list = (ArrayList) idToPathMap.get(key);
        if (list == null) return null;
        
        int sz = list.size();
        Cache o = null;
        for(int i=0;i<sz;i++)
        {
           Object obj = list.get(i); 
           if (obj instanceof HierCacheKey)  
               o = removeHierCache((HierCacheKey)obj, true);   //Note:: this deletes down the hierarchy as well
           else if (obj instanceof Element)                             
               o = removeHierCache((Element)obj, true);   //Note:: this deletes down the hierarchy as well
        }
        return o; 
    }

    protected Cache removeHierCache(Element elem, boolean cascadeDown)    
    {
      if(elem == null) return null;
      // Removal from an Element alone passes no key, so persisted copies cannot be deleted from
      // memMgr on this path.
      return removeHierCache(elem, (HierCacheKey)null, cascadeDown);
    }
    
    protected Cache removeHierCache(HierCacheKey key, boolean cascadeDown)
    {                 
        Path path = key.getPath();
        Iterator it = path.iterator();        
        Element parent = findElement( it, root, false );   
        if( parent == null ) return null;
              
        //Children are not deleted (including canonical ids)
        if (!cascadeDown) 
        {            
            // Non-cascading removal honours constraints and touches only the single matching
            // element.
            Element elem = findElement( parent, key.getId(), key.getConstraints());            
            if (elem == null)    return null;
            
            return removeHierCache(elem, key, cascadeDown);            
        }
          
        // Cascading removal ignores constraints and takes every sibling whose tag equals the
        // escaped id.
        ArrayList al = getChildrenByTagName(Escaper.escape(key.getId()), parent);          
        if (al == null)    return null;    

        int size = al.size();
        Cache c = null;
        for (int i=0; i<size; i++)
        {
            Element elem = (Element) al.get(i);
            if(elem != null)
                c = removeHierCache(elem, new HierCacheKey((Path)path.clone(), key.getId()), cascadeDown);
        }
        return c;                         
     }
     
    private ArrayList getChildrenByTagName(String tagName, Element parent)
    {
      if(!parent.hasChildNodes()) return null;
               
      NodeList children = parent.getChildNodes();        
      int n = children.getLength();   
      ArrayList al = new ArrayList();      
      for (int i=0; i<n; i++)
      {                       
        Element child = (Element) children.item(i); 
              
        // Children must all be elements because of the cast; no constraint filtering is done here.
        if (tagName.equals(child.getTagName()))    
        {        
            al.add(child);                   
        }        
      }
      return al;            
    }
    
    /**
    * Removes the "value" object pointed by the "id" under the given "parentPath" 
    * from cache structure and persistent storage
    */
    private Cache removeHierCache(Element elem, HierCacheKey key, boolean cascadeDown)
    {                                                       
        // Only elements whose state is "in-memory" or "persisted" are marked deleted, and a
        // persisted one also loses its stored copy when a key is known.
        String state = elem.getAttribute("state"); 
        if( "in-memory".equals(state))
            elem.setAttribute("status", "deleted");
        else if ("persisted".equals(state))
        {        
            if (key!= null) memMgr.delete( key, ns );    //Some delete happen without the "Key"  
            elem.setAttribute("status", "deleted");                        
        }

        String strCanIds = elem.getAttribute("canId");
        Cache cache = null;

        if (strCanIds == null)
        {
            if (key != null) {
                cache = super.removeCache(new StringCacheId(key.getCanonicalId())); //delegate
                if(cache != null) cache.putObject(null);
            }
        } else        
        {   
            // Each comma-separated canonical id is removed from the flat map and its object
            // reference cleared; the result is the last one removed.
            StringTokenizer st = new StringTokenizer(strCanIds, ",");
            while(st.hasMoreTokens())
            {                
                 cache = super.removeCache(new StringCacheId(st.nextToken())); //delegate                 
                 if(cache != null) cache.putObject(null);
            }
        }
             
        if( cascadeDown && elem.hasChildNodes() )
        {
            // The parent's raw id extends the path for children, e.g. removing FLDR1 under ROOT
            // builds child keys with path ROOT/FLDR1 and the child's own id.
            String parentId = elem.getAttribute("id");
            if( parentId == null ) return null;
                         
            NodeList children = elem.getChildNodes();            
            int size = children.getLength();
            
            // Children are visited through the live NodeList; nothing is detached, so its length
            // is stable during the loop.
            for( int i=0; i<size; i++)
            {
                Element child = (Element) children.item(i);                        
                String id = child.getAttribute("id");
                if( id != null) 
                {
                    if (key != null) 
                    {
                        Path p = (Path) key.getPath().clone();
                        p.addToPath(parentId);
                        removeHierCache(child, new HierCacheKey(p, id), cascadeDown);
                    }
                    else //on delete on target, it doesn't give the path 
                        removeHierCache(child, (HierCacheKey)null, cascadeDown);
                }
            }
        }
             
        return cache;   
     }    
    
    public synchronized PersistentHashMap putCacheStore( CacheId id, PersistentHashMap obj)
    {
        // Stores a nested table as the value under its id; the previous value is returned only
        // when it was also a PersistentHashMap.
        Object _obj = put(id, obj, true);
        if (_obj instanceof PersistentHashMap ) 
            return (PersistentHashMap)_obj;
        else
            return null;
    }
    
    /*
    * Returns HashMap assigned to the keyName and if the key doesn't exists
    * and create is set, create one and hands it back
    */
    public synchronized    PersistentHashMap getCacheStore( CacheId id, boolean create )
    {        
        // A stored value that is not a PersistentHashMap yields null even when create is true, so
        // an existing entry is never replaced.
        Cache cache = getCache(id);
        if ( cache != null && cache.getObject() != null )
        {
           Object obj = cache.getObject();
           if ( obj instanceof PersistentHashMap )                 
             return (PersistentHashMap)obj;
           else 
             return null;
        } else if (!create)        return null;
        else {
           //HashMap doesn't exists --> create one               
           try {
             HierPersistentHashTable m = new HierPersistentHashTable();
             // The child's namespace is a path with the store id as its only entry, keeping its
             // memMgr data apart from the parent's.
             NameSpace ns = new NameSpace();
             //Assign the namespace to the NameSpace
             ns.addToPath(id);
             m.setNameSpace(ns);   
             m.setPessimisticDelete(pessimisticDelete);
             putCacheStore(id, m);             
             return m;
           } catch(ParserConfigurationException e) { 
             throw new RuntimeException("Error occured while creating HierPersistentHashTable", e);
           }    
        }        
     }     
    
    public boolean containsCacheStore(CacheId id)
    {
       // Looks up without creating, so checking never adds a store.
       PersistentHashMap store = getCacheStore(id, false);
       if (store == null ) return false;
       else return true;                
    }

    public synchronized void debug( Writer w ) throws IOException 
    { 
        debug(w, null);
    }
    
    public synchronized void debug( Writer w , OutputFormat format) throws IOException 
    { 
        XMLSerializer out = new XMLSerializer( w, format ); 
        out.serialize( doc );
    }   

    
    public synchronized StringBuffer describe(int depth)
    {
        StringBuffer result = new StringBuffer();
        // The ObjectId is the identity hash, which tells nested stores apart in the output.
        result.append("<HierPersistentHashTable NameSpace=\"").append(ns.getPathAsString()).
        append("\" ObjectId=\"").append(hashCode()).
        append("\" >\n");
           
        // Flat-map entries come first, then the DOM tree, then the memory manager's own XML, all
        // wrapped in one HierPersistentHashTable element.
        StringBuffer entries = super.describe(depth);

        result.append("<CACHEENTRIES>").
        append(entries).
        append("</CACHEENTRIES>").append("<CACHETREE>");
    
        try {                
            StringWriter sw = new StringWriter();
            // Indenting on, document type and XML declaration omitted, so the tree can be embedded
            // inside the surrounding markup.
            OutputFormat format = new OutputFormat();
            format.setIndenting(true);
            format.setOmitDocumentType(true);
            format.setOmitXMLDeclaration(true);
            debug(sw, format);
            result.append(sw.getBuffer());
        } catch (Exception e) {
            // A serialization failure is reported inline and the rest of the description is still
            // built.
            result.append("<ERROR description=\"Error occurred while describing.\" />\n ");
            if (Logger.isLoggable(PSLevel.FINE))         
                logger.fine("Error occurred while describing."+e.getMessage(), 
                    16);              
        }
        result.append("</CACHETREE>");
        result.append(memMgr.debugXML());        
        
        result.append("</HierPersistentHashTable>\n");                
        return result;
    }
       
    public static void main(String argv[]) throws ParserConfigurationException, IOException
    {  
        HierPersistentHashTable map = new HierPersistentHashTable(); 
        
        // An empty path places ROOT directly under the document element.
        map.putCache( new HierCacheKey(new Path(), "ROOT"), new Cache("FIRST"));
        map.debug( new PrintWriter( System.out ));
        
        Path p = new Path().
            addToPath("ROOT").
            addToPath("FLDR1").addToPath("FLDR1.1").addToPath("FLDR1.1.1");

        map.putCache( new HierCacheKey(p, "1.1.1ENTRY"),      new Cache("hello"));
        map.putCache( new HierCacheKey(p.addToPath("1.1.1.1"), "1.1.1.1ENTRY"), new Cache("hello"));
                    
        p =  new Path().
            addToPath("ROOT").
            addToPath("FLDR1").addToPath("FLDR1.1").addToPath("FLDR1.1.2");

        HierCacheKey k1 = new HierCacheKey(p, "1.1.2ENTRY");    
        
        map.putCache( k1, new Cache("1.1.2ENTRYKM"));

        System.out.println("TESTING:: 1->1.1->1.1.2->1.1.2ENTRY");
        Cache c =  map.getCache(k1);
        if (c == null)
            System.out.println("Get "+k1.getCanonicalId()+" FAILED!!!");
        else
            System.out.println("Got: "+c.getObject().toString()+"----PASSED");
         
        System.out.println("TESTING CASCADING DELETE:");
        
        p =  new Path().
            addToPath("ROOT").
            addToPath("FLDR1").addToPath("FLDR1.1");            
        k1 = new HierCacheKey(p, "FAKER");    
        
        
        System.out.println("AFTER REMOVING NON_EXISTANT ID UNDER PATH="+p.toString());
        // FAKER is created as a leaf under ROOT/FLDR1/FLDR1.1 before the cascading delete, so it
        // is removed along with the rest.
        map.putCache(k1, new Cache(k1.getPath()+k1.getId()));


         p =  new Path().
            addToPath("ROOT").
            addToPath("FLDR1").addToPath("FLDR1.1").addToPath("FLDR1.1.1").
            addToPath("FLDR1.1.1.1").addToPath("FLDR1.1.1.1.1");            
        k1 = new HierCacheKey(p, "ENTRY");            
        map.putCache(k1, new Cache(k1.getPath()+k1.getId()));
        
        p =  new Path().
            addToPath("ROOT").
            addToPath("FLDR1").addToPath("FLDR1.1").addToPath("FLDR1.1.1").
            addToPath("FLDR1.1.1.2").addToPath("FLDR1.1.1.2.1");
        k1 = new HierCacheKey(p, "ENTRY");  
        map.putCache(k1, new Cache(k1.getPath()+k1.getId()));        
        
        p =  new Path().
            addToPath("ROOT").
            addToPath("FLDR1").addToPath("FLDR1.1").addToPath("FLDR1.1.1").
            addToPath("FLDR1.1.1.2").addToPath("FLDR1.1.1.2.2");
        k1 = new HierCacheKey(p, "ENTRY");          
        map.putCache(k1, new Cache(k1.getPath()+k1.getId()));        

        p =  new Path().
            addToPath("ROOT").
            addToPath("FLDR1").addToPath("FLDR1.1");            
        k1 = new HierCacheKey(p, "FLDR1.1.1");                    
        
        p =  new Path().
            addToPath("ROOT");            
        k1 = new HierCacheKey(p, "FLDR1");                    
        
        
        // Cascades from every FLDR1 under ROOT, marking the whole FLDR1 subtree deleted and
        // dropping each mapped canonical id from the flat map.
        map.removeHierCache(k1, true);
        
        System.out.println("AFTER REMOVING ACTUAL ID=FAKER UNDER PATH="+p.toString());
        System.out.println(map.describe(1));
     }
     
}
