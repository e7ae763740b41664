package com.ibm.websphere.management.configservice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;

/**
 * Stand-in for the container's configuration repository: one in-memory configuration, shared by
 * the config service (local or through an admin client) and the admin client's runtime MBeans.
 * reset() loads a single-server cell: node DefaultNode01 with server1 (SOAP connector 8880,
 * WC_defaulthost 9080, WC_defaulthost_secure 9443), virtual host aliases *:9080, *:80, *:9443,
 * and the PORTAL application with its web module's session cookie.
 */
public class ConfigRepository
{
	/** A configuration object: its type, id, parent and attributes. */
	public static class Obj
	{
		public final String type, id, path;
		public final Obj parent;
		public final Map<String, Object> attrs = new LinkedHashMap<String, Object>();

		Obj(Obj parent, String type, String path, int n)
		{
			this.parent = parent;
			this.type = type;
			this.path = path != null ? path : parent.path;
			this.id = this.path + "|" + type.toLowerCase() + ".xml#" + type + "_" + n;
		}

		public String name()
		{
			return (String)attrs.get("name");
		}

		boolean within(Obj scope)
		{
			for (Obj o = parent; o != null; o = o.parent)
				if (o == scope)
					return true;
			return false;
		}
	}

	static final List<Obj> objects = new ArrayList<Obj>();

	static
	{
		reset();
	}

	/** Loads the default configuration, dropping all saved changes. */
	public static synchronized void reset()
	{
		objects.clear();
		Obj cell = add(null, "Cell", "cells/DefaultCell01", "name", "DefaultCell01");
		Obj node = add(cell, "Node", cell.path + "/nodes/DefaultNode01", "name", "DefaultNode01");
		Obj entry = add(node, "ServerEntry", null, "serverName", "server1");
		add(add(entry, "NamedEndPoint", null, "endPointName", "SOAP_CONNECTOR_ADDRESS"), "EndPoint", null, "host", "localhost", "port", 8880);
		add(add(entry, "NamedEndPoint", null, "endPointName", "WC_defaulthost"), "EndPoint", null, "host", "*", "port", 9080);
		add(add(entry, "NamedEndPoint", null, "endPointName", "WC_defaulthost_secure"), "EndPoint", null, "host", "*", "port", 9443);
		Obj server = add(node, "Server", node.path + "/servers/server1", "name", "server1");
		add(server, "JavaVirtualMachine", null, "genericJvmArguments", "");
		add(server, "SessionManager", null, "tuningParams", list("invalidationTimeout", 30));
		Obj host = add(cell, "VirtualHost", null, "name", "default_host");
		for (String port : new String[] {"9080", "80", "9443"})
			add(host, "HostAlias", null, "hostname", "*", "port", port);
		Obj deployment = add(cell, "Deployment", cell.path + "/applications/PORTAL.ear/deployments/PORTAL", "name", "PORTAL");
		Obj app = add(deployment, "ApplicationDeployment", null);
		deployment.attrs.put("deployedObject", app);
		Obj module = add(app, "WebModuleDeployment", null, "uri", "PORTAL.war");
		add(module, "SessionManager", null, "defaultCookieSettings", list("domain", "", "name", "JSESSIONID"));
	}

	static Obj add(Obj parent, String type, String path, Object... attrs)
	{
		Obj o = new Obj(parent, type, path, objects.size() + 1);
		for (int i = 0; i < attrs.length; i += 2)
			o.attrs.put((String)attrs[i], attrs[i + 1]);
		objects.add(o);
		return o;
	}

	static AttributeList list(Object... attrs)
	{
		AttributeList list = new AttributeList();
		for (int i = 0; i < attrs.length; i += 2)
			list.add(new Attribute((String)attrs[i], attrs[i + 1]));
		return list;
	}

	/** The objects of a type (and name, when given) inside scope, or anywhere when scope is null. */
	public static synchronized List<Obj> find(Obj scope, String type, String name)
	{
		List<Obj> found = new ArrayList<Obj>();
		for (Obj o : objects)
			if (o.type.equals(type) && (name == null || name.equals(o.name())) && (scope == null || o.within(scope)))
				found.add(o);
		return found;
	}

	static synchronized Obj get(String id)
	{
		for (Obj o : objects)
			if (o.id.equals(id))
				return o;
		return null;
	}
}
