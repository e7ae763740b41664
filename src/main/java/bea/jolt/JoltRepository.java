package bea.jolt;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Interface to the Oracle Jolt repository.
 */
public class JoltRepository
{
    /**
     * Maps keys to JoltDefinition objects. After shareCache it may be shared with another
     * repository. It is also the lock for every access.
     */
    private Hashtable r_hash;

    private Session r_session;

    private boolean r_shared;
    private boolean r_admin;
    private boolean r_cache;

    // constructor

    JoltRepository(Session session,
        boolean admin,
	boolean usecache)
    {
        r_session = session;
        r_hash = new Hashtable(20);
        r_admin = admin;
        r_cache = usecache;
        r_shared = false;
    }

    void
    done()
    {
        r_session = null;

        // A shared table is left intact because another repository still uses it.
        if (!r_shared)
            r_hash.clear();

        r_hash = null;
    }

    // public methods

    public
    void
    setCache(Enumeration en) // enumerator for String objects
    {
        if (!r_cache)
            return;

        while (en.hasMoreElements()) {
            String sdef = (String) en.nextElement();

            // skip definitions marked "ex=0:" if not "admin" mode:
            if (!r_admin) {
                // Outside admin mode, definitions containing "ex=0:" are skipped here and are also
                // never returned by getDefinition.
                if (sdef.indexOf("ex=0:") >= 0)
                    continue;
            }

            synchronized (r_hash) {
                // The key is the text before the first ':'. Text without ':' makes indexOf return
                // -1, and substring then throws StringIndexOutOfBoundsException.
                String name = sdef.substring(0, sdef.indexOf(":"));

                r_hash.put(name, new JoltDefinition(sdef));
            }
        }
    }

    /**
     * Share cache with specified repository.
     *
     * <p>
     * This method causes this repository object to share its cache with that
     * of the specified repository.  Any subsequent
     * definition that is added to one repository's cache will be visible
     * in the other repository's cache.  This method does not actually copy
     * any definitions.
     *
     * @param repository	The repository object to share with
     */
    public
    void
    shareCache(JoltRepository repository)
    {
        // setup cache sharing:
        synchronized (repository.r_hash) {
            // Afterwards both repositories refer to one table and synchronize on it, so their
            // locks agree.
            r_hash = repository.r_hash;
        }

        // mark both as shared objects:
        repository.r_shared = true;
        r_shared = true;
    }

    /**
     * Get a JoltDefinition using type and service name.
     *
     * @param type		Type of object
     * @param name		Name of the object
     * @return JoltDefinition	JoltDefinition object for the requested item
     * @exception DefinitionException 	when a definition error occurs
     */
    public
    JoltDefinition
    getDefinition(String type, String name)
	throws DefinitionException
    {
        String key = type + "/" + name;
        // The lock is held across the remote send and receive, so all lookups on this table are
        // serialized, cache misses included.
        synchronized (r_hash) {
            JoltDefinition def = (JoltDefinition) r_hash.get(key);

            if (def != null)
                return def;

            JoOutMsg jomsg = encodeGETDEF(key);

            // send GETDEF
            int jseq = r_session.send(jomsg.getBuf(), jomsg.getLength());
            // wait for REPVALUE
            byte[] abuf = r_session.recv(jseq);
            String sdef;
            try {
                JoInMsg injomsg = new JoInMsg(abuf);
                // A reply with a non-zero error number yields null, not an exception.
                if ((sdef = decodeGETDEF(injomsg)) == null)
                    return null;
            } catch (Exception e) {
                throw new DefinitionException(Jolt.getString("JoltRepository_throw_new_DefinitionException") + name);
            }

            if (!r_admin) {
                if (sdef.indexOf("ex=0:") >= 0)
                    return null;
            }

            JoltDefinition newDef = new JoltDefinition(sdef);

            // Without caching, every lookup goes to the server.
            if (r_cache) {
                r_hash.put(key, newDef);
            }

            return newDef;
        }
    }

    /**
     * Remove the definition of the object from the cache.
     *
     * @param type		Type of object
     * @param name		Name of the object
     * @return boolean		Returns false if a definition was removed, true otherwise
     */
    public
    boolean
    flushDefinition(String type, String name)
    {
        String key = type + "/" + name;
        synchronized (r_hash) {
            // Returns false when an entry was removed and true when none existed.
            if (r_hash.remove(key) != null)
                return false;
            else
                return true;
        }
    }

    private JoOutMsg encodeGETDEF(String key)
    {
        // Admin repositories use opcode 502; all others use 500.
        JoOutMsg jomsg = new JoOutMsg(r_session.getSessionID(),
                (r_admin ? (short)502: (short)500));

        if (SBuffer.jolti18nFlag)
	    jomsg.add(JMsgParm.PARM_REPNAME, key);
        else
	    jomsg.add(JMsgParm.PARM_REPNAME, key, 0);

	return jomsg;
    }

    private String decodeGETDEF(JoInMsg injomsg) throws IOException
    {
        int errno;

        if ((errno = injomsg.getInt(JMsgParm.PARM_ERRNO, 0)) != 0)
            return null;
        else
            return injomsg.getString(JMsgParm.PARM_REPVALUE, null);
    }
}
