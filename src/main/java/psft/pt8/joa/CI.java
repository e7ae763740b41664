/*
 * Client-side handle for one named component interface, talking to the server through CISvc and
 * CISessionSvc. The shape of each component (authorized method names plus a shared item tree) is
 * read once per component name by deserializeShape and cached in a static map that every instance
 * for that name shares. Before instantiation only key values can be set, kept in a map; once a
 * property scroll exists, property sets are queued and sent together by flush, either right away
 * in interactive mode or before a property read. The serialize and deserialize methods move keys,
 * queued operations and stored blobs to and from request streams. Java serialization writes the
 * component name in place of the shared state and rebuilds it on read.
 */
package psft.pt8.joa;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import psft.pt8.io.PSByteArrayInputStream;
import psft.pt8.net.ReadStream;
import psft.pt8.net.WriteStream;

class CI implements IObject, Serializable {
	public static final String NAMESPACE = "CompIntfc";

	/**
	 * Asks a component service for the named interface; an I/O failure becomes a JOAException
	 * carrying the component name, and the result is passed through the session's decorator.
	 */
	public static Object getComponent(Session session, String sComponentName) throws JOAException {
		CI result = null;
		try {
			CISessionSvc service = new CISessionSvc(session);
			result = service.getComponent(sComponentName);
		} catch (IOException e) {
			String argsException[] = { sComponentName };
			throw new JOAException(session, CIConstants.MSG_SETCOMPONENTAPI, CIConstants.MSG_BCCANNOTFINDCOMP,
			        "Unknown component interface " + sComponentName, argsException);
		}
		return session.decorate(result);
	}

	/**
	 * Shared state is looked up by component name, so deserializeShape must already have cached it
	 * for this name; otherwise m_sharedState stays null and any call that reads it throws.
	 */
	public CI(Session session, String sComponentName, Set setAuthorizedMethods) {
		m_session = session;
		m_sharedState = (CISharedState) m_mapSharedState.get(sComponentName);
		m_setAuthorizedMethods = setAuthorizedMethods;
	}

	/**
	 * The copy shares the session, shared state and method set by reference, while its keys,
	 * queued operations, blobs and scroll start empty.
	 */
	public CI(CI ciToClone) {
		m_session = ciToClone.m_session;
		m_sharedState = ciToClone.m_sharedState;
		m_setAuthorizedMethods = ciToClone.m_setAuthorizedMethods;
	}

	public String getClassName() {
		return m_sharedState.m_sComponentName;
	}

	// Gives access to the BC name from the CI without instantiating it
	public String getExternalClassName() {
		return m_sharedState.m_sBcName;
	}

	public String getNamespaceName() {
		return NAMESPACE;
	}

	/**
	 * Names match case-insensitively, and the fixed names (component name, market, the mode flags
	 * and the four info collections) are answered locally without a server call.
	 */
	public Object getProperty(String sName) throws JOAException {
		if (sName.compareToIgnoreCase("ComponentName") == 0 || sName.compareToIgnoreCase("CompIntfcName") == 0) {
			return m_session.decorate(m_sharedState.m_sBcName);
		}
		if (sName.compareToIgnoreCase("Market") == 0) {
			return m_session.decorate(m_sharedState.m_sBcMarket);
		}
		if (sName.compareToIgnoreCase("interactiveMode") == 0) {
			return m_session.decorate(m_bInteractiveMode);
		}
		if (sName.compareToIgnoreCase("getHistoryItems") == 0) {
			return m_session.decorate(m_bGetHistoryItems);
		}
		if (sName.compareToIgnoreCase("editHistoryItems") == 0) {
			return m_session.decorate(m_bEditHistoryItems);
		}
		if (sName.compareToIgnoreCase("GetDummyRows") == 0) {
			return m_session.decorate(m_bGetDummyRows);
		}
		if (sName.compareToIgnoreCase("StopOnFirstError") == 0) {
			return m_session.decorate(m_bStopOnFirstError);
		}
		if (sName.compareToIgnoreCase("PropertyInfoCollection") == 0) {
			return m_session.decorate(new CIPropertyInfoCollection(m_session, this, m_sharedState.m_itemPropertiesNode));
		}
		if (sName.compareToIgnoreCase("CreateKeyInfoCollection") == 0) {
			return m_session.decorate(new CIPropertyInfoCollection(m_session, this, m_sharedState.m_itemCreateKeysNode));
		}
		if (sName.compareToIgnoreCase("GetKeyInfoCollection") == 0) {
			return m_session.decorate(new CIPropertyInfoCollection(m_session, this, m_sharedState.m_itemGetKeysNode));
		}
		if (sName.compareToIgnoreCase("FindKeyInfoCollection") == 0) {
			return m_session.decorate(new CIPropertyInfoCollection(m_session, this, m_sharedState.m_itemFindKeysNode));
		}
		// After instantiation, queued sets are flushed first so the row read reflects them; a name
		// that is not a property falls back to the key map and may give null.
		if (isInstantiated()) {
			// pending operations must be sent before reading
			flush();
			CIItem item = m_sharedState.m_itemPropertiesNode.findChildItem(sName);
			if (item != null) {
				// Property values are held on row 0 of the instance's scroll.
				CIRow row = m_scrollThis.getRow(0);
				return row.getProperty(sName);
			} else
				return m_mapKeys.get(sName.toUpperCase());
		} else {
			// Before instantiation only keys can be read, and they are stored upper-cased, so
			// "abc" and "ABC" reach the same entry; a missing key is an error.
			Object value = m_mapKeys.get(sName.toUpperCase());
			if (value != null) {
				return value;
			} else {
				String argsException[] = { sName };
				throw new JOAException(getSession(), CIConstants.MSG_BCAPI, CIConstants.MSG_BCUNKNOWNKEY,
				        "Unknown key of unistantiated object " + sName, argsException);
			}
		}
	}

	/**
	 * The five mode flags expect Boolean values; any other value fails the cast.
	 */
	public void setProperty(String sName, Object newValue) throws JOAException {
		if (sName.compareToIgnoreCase("interactiveMode") == 0) {
			m_bInteractiveMode = ((Boolean) newValue).booleanValue();
			return;
		}
		if (sName.compareToIgnoreCase("getHistoryItems") == 0) {
			m_bGetHistoryItems = ((Boolean) newValue).booleanValue();
			return;
		}
		if (sName.compareToIgnoreCase("editHistoryItems") == 0) {
			m_bEditHistoryItems = ((Boolean) newValue).booleanValue();
			return;
		}
		if (sName.compareToIgnoreCase("GetDummyRows") == 0) {
			m_bGetDummyRows = ((Boolean) newValue).booleanValue();
			return;
		}
		if (sName.compareToIgnoreCase("StopOnFirstError") == 0) {
			m_bStopOnFirstError = ((Boolean) newValue).booleanValue();
			return;
		}

		// After instantiation a property name queues a set operation, while a key name is rejected
		// because keys cannot change once the instance exists.
		if (isInstantiated()) {
			CIItem item = m_sharedState.m_itemPropertiesNode.findChildItem(sName);
			if (item == null) {
				if (findKey(sName) != null) {
					String argsException[] = { sName };
					throw new JOAException(getSession(), CIConstants.MSG_BCAPI, CIConstants.MSG_BCCANNOTSETKEY,
					        "Can't set keys after instantiation " + sName, argsException);
				}
			} else {
				/**
				 * the change is queued and sent to the server on flush
				 */
				addQueuedOp(CIConstants.EQUEUED_SETPROPERTY, new CIContext(), item.m_sLabelName, item.m_sRecName,
				        item.m_sFieldName, newValue);

			}
		} else {
			// Before instantiation only names found among the get, create or find keys are
			// accepted, stored under the upper-cased name that serializeRequestKeys later writes.
			CIItem itemKey = findKey(sName);
			if (itemKey != null) {
				m_mapKeys.put(sName.toUpperCase(), newValue);
			} else {
				String argsException[] = { sName };
				throw new JOAException(getSession(), CIConstants.MSG_BCAPI, CIConstants.MSG_BCINSTANCEMUSTEXIST,
				        "Instance must exist to set property " + sName, argsException);
			}
		}
	}

	/**
	 * Four names are handled locally; every other name must be in the authorized set read with the
	 * shape, and it then runs on the server through CISvc.
	 */
	public Object invokeMethod(String sName, Object args[]) throws JOAException {
		Object result = null;
		if (sName.compareToIgnoreCase("getPropertyByName") == 0) {
			return getProperty((String) args[0]);
		} else if (sName.compareToIgnoreCase("setPropertyByName") == 0) {
			setProperty((String) args[0], args[1]);
			return m_session.decorate(0L);
		} else if (sName.compareToIgnoreCase("getPropertyInfoByName") == 0) {
			CIItem item = m_sharedState.m_itemPropertiesNode.findChildItem((String) args[0]);
			if (item != null)
				return m_session.decorate(new CIPropertyInfo(m_session, this, item));
			else
				return null;
		} else if (sName.compareToIgnoreCase("cancel") == 0) {
			// Clearing the scroll makes isInstantiated false, and with blobs, queued sets and keys
			// discarded the object is back in the key-entry state.
			m_blobPCGlobals = null;
			m_blobPCObjects = null;
			m_blobPprState = null;
			m_blobPprData = null;
			m_scrollThis = null;
			m_listQueuedOps.clear();
			m_mapKeys.clear();
			return m_session.decorate(true);
		}

		// call server
		// first, check whether this method is authorized to call
		if (!isAuthorizedMethod(sName)) {
			String argsException[] = { sName };
			throw new JOAException(getSession(), CIConstants.MSG_BCAPI, CIConstants.MSG_BCINSTANCEMUSTEXIST,
			        "Access violation caused by attempt to call method " + sName, argsException);
		} else {
			try {
				CISvc service = new CISvc(m_session, this);
				// get, create and save are boxed into Booleans here, while find and any other
				// method return whatever the service returns.
				if (sName.compareToIgnoreCase("get") == 0) {
					result = new Boolean(service.get());
				} else if (sName.compareToIgnoreCase("find") == 0) {
					result = service.find();
				} else if (sName.compareToIgnoreCase("create") == 0) {
					result = new Boolean(service.create());
				} else if (sName.compareToIgnoreCase("save") == 0) {
					result = new Boolean(service.save());
				} else {
					result = service.invokeMethod(sName, args);
				}
				// Queued sets are cleared only after the call succeeds; on an I/O failure they
				// stay queued.
				m_listQueuedOps.clear();
			} catch (IOException e) {
				throw new JOAException("Failed to invoke method " + sName);
			}
		}
		return m_session.decorate(result);
	}

	// any other functions ///////////////////////////////////////////////////
	public Session getSession() {
		return m_session;
	}

	/**
	 * Case-insensitive linear search; a null set, as before any shape is read, authorizes nothing.
	 */
	private boolean isAuthorizedMethod(String sName) {
		if (m_setAuthorizedMethods == null)
			return false;
		for (Iterator i = m_setAuthorizedMethods.iterator(); i.hasNext();) {
			if (sName.equalsIgnoreCase((String) i.next()))
				return true;
		}
		return false;
	}

	/**
	 * Searches get keys, then create keys, then find keys, and returns the first match or null, so
	 * a name present in several lists resolves to its get-key item.
	 */
	CIItem findKey(String sName) {
		CIItem itemKey = m_sharedState.m_itemGetKeysNode.findChildItem(sName);
		if (itemKey == null) {
			itemKey = m_sharedState.m_itemCreateKeysNode.findChildItem(sName);
			if (itemKey == null) {
				itemKey = m_sharedState.m_itemFindKeysNode.findChildItem(sName);
			}
		}
		return itemKey;
	}

	/**
	 * Reads a count and that many method names, then builds the component's shared state from the
	 * rest of the stream only when none is cached yet; when one is, the stream is not read further
	 * here.
	 */
	static public Set deserializeShape(ReadStream stream, Session session, String sComponentName) throws IOException,
	        JOAException {
		int nMethods = stream.getInt();
		Set setAuthorizedMethods = new HashSet();
		for (int i = 0; i < nMethods; i++) {
			setAuthorizedMethods.add(stream.getString());
		}
		// now, check if the CISharedState already exists
		synchronized (m_mapSharedState) {
			CISharedState state = (CISharedState) m_mapSharedState.get(sComponentName);
			if (state == null) {
				synchronized (m_mapSharedState) {
					if (m_mapSharedState.get(sComponentName) == null) {
						state = new CISharedState(stream, session, sComponentName);
						m_mapSharedState.put(sComponentName, state);
					}
				}
			}
		}
		return setAuthorizedMethods;
	}

	// Serialization ---------------------------------------------------------
	void serializePeopleCodeGlobals(WriteStream stream) throws IOException {
		// With no stored globals blob, two empty strings are written in its place.
		if (m_blobPCGlobals != null && m_blobPCGlobals.copyToSize() > 0)
			stream.appendFragment(m_blobPCGlobals, false);
		else {
			stream.putString("");
			stream.putString("");
		}
	}

	void serializePeopleCodeObjects(WriteStream stream) throws IOException {
		// Unlike the globals, nothing at all is written when the objects blob is absent or empty.
		if (m_blobPCObjects != null && m_blobPCObjects.copyToSize() > 0)
			stream.appendFragment(m_blobPCObjects, false);
	}

	void deserializePeopleCodeGlobals(ReadStream stream) throws IOException {
		m_blobPCGlobals = stream.getStream();
	}

	void deserializePeopleCodeObjects(ReadStream stream) throws IOException {
		m_blobPCObjects = stream.getStream();
	}

	/**
	 * Writes the key count, then each name and value; the HashMap gives no fixed order for the
	 * keys in the stream.
	 */
	void serializeRequestKeys(WriteStream stream) throws IOException {
		Set setKeys = m_mapKeys.entrySet();
		stream.putInt(setKeys.size());
		for (Iterator i = setKeys.iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			stream.putString((String) entry.getKey());
			CISvc.serializeObject(stream, entry.getValue());
		}
	}

	/**
	 * Writes the queued-operation count followed by each operation in the order it was queued.
	 */
	void serializeRequestProperties(WriteStream stream) throws IOException {
		int nItems = m_listQueuedOps.size();
		stream.putInt(nItems);
		for (Iterator i = m_listQueuedOps.iterator(); i.hasNext();) {
			CIQueuedOpInfo qopi = (CIQueuedOpInfo) i.next();
			qopi.serialize(stream);
		}
	}

	// misc private stuff ----------------------------------------------------
	public void flush() throws JOAException {
		// Sends all queued operations in one setProperties call and clears the queue only on
		// success; an I/O failure is wrapped in a JOAException and the queue stays intact.
		if (operationsPending()) {
			try {
				CISvc service = new CISvc(m_session, this);
				service.setProperties();
			} catch (IOException e) {
				throw new JOAException(e);
			}
			m_listQueuedOps.clear();
		}
	}

	boolean operationsPending() {
		return m_listQueuedOps.size() > 0;
	}

	void addQueuedOp(int eType, CIContext context, String sPropertyName, String sRecName, String sFieldName,
	        Object value) throws JOAException {
		// Operations accumulate until flush, except in interactive mode, where each add triggers
		// an immediate flush.
		m_listQueuedOps.add(new CIQueuedOpInfo(eType, context, sPropertyName, sRecName, sFieldName, value));
		// in interactive mode, properties are sent right away
		if (m_bInteractiveMode)
			flush();
	}

	/**
	 * Reports whether an operation of the given type already targets an equal context, as judged
	 * by CIContext.equals.
	 */
	boolean findQueuedOpRowReference(int nType, CIContext context) {
		for (Iterator i = m_listQueuedOps.iterator(); i.hasNext();) {
			CIQueuedOpInfo op = (CIQueuedOpInfo) i.next();
			if (op.m_eType == nType && op.m_context.equals(context))
				return true;
		}
		return false;
	}

	public boolean isInstantiated() {
		return m_scrollThis != null;
	}

	// Persisting object --------------------------------
	private void writeObject(ObjectOutputStream out) throws IOException {
		// The shared state is transient, so the component name is written after the default fields
		// so that readObject can find the cached state again.
		out.defaultWriteObject();
		out.writeObject(m_sharedState.m_sComponentName);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		String sComponentName = (String) in.readObject();
		m_sharedState = (CISharedState) m_mapSharedState.get(sComponentName);
		// If no state is cached for the name in this process, getComponent is called to load it;
		// its result and any error are discarded, and the map is checked again.
		if (m_sharedState == null) {
			// the shared state is not serialized; fetching the component rebuilds it
			try {
				getComponent(m_session, sComponentName);
			} catch (JOAException e) {
				// do nothing.
			}
			m_sharedState = (CISharedState) m_mapSharedState.get(sComponentName);
		}
		// The restored scroll is pointed at the properties item of the current shared state.
		if (m_scrollThis != null)
			m_scrollThis.setItem(m_sharedState.m_itemPropertiesNode);
	}

	transient Hashtable sizes = new Hashtable(15);

	// instance variables ----------------------------------------------------
	private Session m_session;

	/**
	 * Non-null exactly when the instance exists; isInstantiated and the property read and write
	 * paths depend on it.
	 */
	CIScroll m_scrollThis; // Contains the property info scroll

	PSByteArrayInputStream m_blobPCGlobals; // CI persisted PeopleCode global
											// state
	PSByteArrayInputStream m_blobPprState;
	PSByteArrayInputStream m_blobPCObjects;
	PSByteArrayInputStream m_blobPprData; // CI persisted DrariRex object data

	Set m_setAuthorizedMethods;
	/**
	 * Key values entered before instantiation, keyed by upper-cased name.
	 */
	Map m_mapKeys = new HashMap();
	/**
	 * CIQueuedOpInfo entries awaiting flush, in the order they were added.
	 */
	List m_listQueuedOps = new ArrayList();

	// enables properties to be set interactively
	boolean m_bInteractiveMode = false;

	boolean m_bGetHistoryItems = false;
	boolean m_bEditHistoryItems = false;
	/**
	 * Dummy rows default on, while the other mode flags default off.
	 */
	boolean m_bGetDummyRows = true;
	boolean m_bStopOnFirstError = false;
	/**
	 * Rebuilt from m_mapSharedState on deserialization rather than written out.
	 */
	transient CISharedState m_sharedState;
	/**
	 * Maps from String component name to CI shared state
	 */
	private static Map m_mapSharedState = new HashMap();
}
