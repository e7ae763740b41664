package com.ibm.websphere.management.configservice;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.configservice.ConfigRepository.Obj;
import com.ibm.websphere.management.exception.ConfigServiceException;
import com.ibm.websphere.management.exception.ConnectorException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.ObjectName;
import javax.management.QueryExp;

/**
 * Stand-in for the container's config service, reached through an admin client or made in this
 * JVM by ConfigServiceFactory. It works on the in-memory ConfigRepository; setAttributes keeps the
 * changes under the session, save writes them to the repository and discard drops them.
 */
public class ConfigServiceProxy implements ConfigService
{
	private static final Map<Session, Map<Obj, Map<String, Object>>> pending = new HashMap<Session, Map<Obj, Map<String, Object>>>();

	/**
	 * The admin client is ignored, and every call works on this JVM's in-memory configuration,
	 * unlike the real proxy, which forwards each call through the admin client to the server's
	 * config service.
	 */
	public ConfigServiceProxy(AdminClient adminClient) throws InstanceNotFoundException, ConnectorException
	{
	}

	ConfigServiceProxy()
	{
	}

	/** A path such as "Server=", "Deployment=PORTAL" or "Node=n:Server=s"; an empty name matches any. */
	public ObjectName[] resolve(Session session, String containmentPath)
	{
		List<Obj> found = null;
		for (String step : containmentPath.split(":"))
		{
			String[] typeName = step.split("=", 2);
			String name = typeName.length < 2 || typeName[1].length() == 0 ? null : typeName[1];
			if (found == null)
				found = ConfigRepository.find(null, typeName[0], name);
			else
			{
				List<Obj> scopes = found;
				found = ConfigRepository.find(null, typeName[0], name);
				found.removeIf(o -> scopes.stream().noneMatch(o::within));
			}
		}
		return names(found);
	}

	public ObjectName[] queryConfigObjects(Session session, ObjectName scope, ObjectName pattern, QueryExp query)
		throws ConfigServiceException
	{
		// The QueryExp argument is ignored here, so only the pattern's type and display name
		// filter the objects, whereas the real config service also applies the query.
		return names(ConfigRepository.find(scope == null ? null : obj(scope), pattern.getKeyProperty(ConfigServiceHelper.TYPE),
			pattern.getKeyProperty(ConfigServiceHelper.NAME)));
	}

	public AttributeList getAttributes(Session session, ObjectName name, String[] attributes, boolean all)
		throws ConfigServiceException
	{
		Obj o = obj(name);
		Map<String, Object> values = new LinkedHashMap<String, Object>(o.attrs);
		synchronized (pending)
		{
			Map<Obj, Map<String, Object>> changes = pending.get(session);
			if (changes != null && changes.containsKey(o))
				values.putAll(changes.get(o));
		}
		AttributeList list = new AttributeList();
		for (Map.Entry<String, Object> e : values.entrySet())
			if (attributes == null || Arrays.asList(attributes).contains(e.getKey()))
				list.add(new Attribute(e.getKey(), e.getValue() instanceof Obj ? name((Obj)e.getValue()) : e.getValue()));
		return list;
	}

	public Object getAttribute(Session session, ObjectName name, String attribute) throws ConfigServiceException
	{
		AttributeList list = getAttributes(session, name, new String[] {attribute}, false);
		return list.isEmpty() ? null : ((Attribute)list.get(0)).getValue();
	}

	public void setAttributes(Session session, ObjectName name, AttributeList attributes) throws ConfigServiceException
	{
		Obj o = obj(name);
		synchronized (pending)
		{
			Map<String, Object> changes = pending.computeIfAbsent(session, s -> new LinkedHashMap<Obj, Map<String, Object>>())
				.computeIfAbsent(o, x -> new LinkedHashMap<String, Object>());
			for (Object a : attributes)
				changes.put(((Attribute)a).getName(), ((Attribute)a).getValue());
		}
	}

	public void save(Session session, boolean overwrite)
	{
		Map<Obj, Map<String, Object>> changes;
		synchronized (pending)
		{
			changes = pending.remove(session);
		}
		if (changes != null)
			synchronized (ConfigRepository.class)
			{
				changes.forEach((o, values) -> o.attrs.putAll(values));
			}
	}

	public void discard(Session session)
	{
		synchronized (pending)
		{
			pending.remove(session);
		}
	}

	private static Obj obj(ObjectName name) throws ConfigServiceException
	{
		Obj o = ConfigRepository.get(ConfigServiceHelper.getConfigDataId(name));
		if (o == null)
			throw new ConfigServiceException("No configuration object " + name);
		return o;
	}

	private static ObjectName name(Obj o)
	{
		return ConfigServiceHelper.createObjectName(o.id, o.type, o.name());
	}

	private static ObjectName[] names(List<Obj> objs)
	{
		ObjectName[] names = new ObjectName[objs.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = name(objs.get(i));
		return names;
	}
}
