package container.runtime;

import java.util.HashMap;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.JMException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Stand-in for the servlet container's runtime MBeans: the RuntimeService, which names the domain
 * and server configuration MBeans, the server's listen settings and its SSL settings. Each bean
 * holds its attributes in a map that setAttribute changes. The server listens on localhost/127.0.0.1,
 * port 8080, and SSL (off) on 8443.
 */
public class RuntimeBean implements DynamicMBean
{
	public static final String RUNTIME_SERVICE =
		"com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean";
	public static final String DOMAIN = "com.bea:Name=mydomain,Type=Domain";
	public static final String SERVER = "com.bea:Name=myserver,Type=Server";
	public static final String SSL = "com.bea:Name=myserver,Type=SSL";

	private final Map<String, Object> attributes = new HashMap<String, Object>();

	private RuntimeBean(Object... values)
	{
		for (int i = 0; i < values.length; i += 2)
			attributes.put((String)values[i], values[i + 1]);
	}

	/** Registers the runtime MBeans once; answers the server (stubs/jetty/jetty-env.xml binds it). */
	public static synchronized MBeanServer register(MBeanServer server)
	{
		try
		{
			if (server.isRegistered(new ObjectName(RUNTIME_SERVICE)))
				return server;
			server.registerMBean(new RuntimeBean("Name", "mydomain"), new ObjectName(DOMAIN));
			server.registerMBean(new RuntimeBean("Name", "myserver", "ListenPortEnabled", Boolean.TRUE, "ListenPort", 8080,
				"ListenAddress", "localhost/127.0.0.1", "SSL", new ObjectName(SSL)), new ObjectName(SERVER));
			server.registerMBean(new RuntimeBean("Enabled", Boolean.FALSE, "ListenPort", 8443), new ObjectName(SSL));
			server.registerMBean(new RuntimeBean("DomainConfiguration", new ObjectName(DOMAIN),
				"ServerConfiguration", new ObjectName(SERVER)), new ObjectName(RUNTIME_SERVICE));
			return server;
		}
		catch (JMException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public synchronized Object getAttribute(String name) throws AttributeNotFoundException
	{
		if (!attributes.containsKey(name))
			throw new AttributeNotFoundException(name);
		return attributes.get(name);
	}

	public synchronized void setAttribute(Attribute attribute)
	{
		attributes.put(attribute.getName(), attribute.getValue());
	}

	public AttributeList getAttributes(String[] names)
	{
		AttributeList list = new AttributeList();
		for (String name : names)
			if (attributes.containsKey(name))
				list.add(new Attribute(name, attributes.get(name)));
		return list;
	}

	public AttributeList setAttributes(AttributeList list)
	{
		for (Object a : list)
			setAttribute((Attribute)a);
		return list;
	}

	public Object invoke(String operation, Object[] params, String[] signature)
	{
		// Every operation throws UnsupportedOperationException in this stub, unlike the
		// container's runtime MBeans, which expose operations as well as attributes.
		throw new UnsupportedOperationException(operation);
	}

	public MBeanInfo getMBeanInfo()
	{
		// The info lists no attributes or operations, unlike the container's MBeans, whose info
		// describes them.
		return new MBeanInfo(getClass().getName(), "container runtime MBean", null, null, null, null);
	}
}
