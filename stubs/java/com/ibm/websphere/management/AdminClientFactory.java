package com.ibm.websphere.management;

import com.ibm.websphere.channel.framework.ChannelData;
import com.ibm.websphere.management.configservice.ConfigRepository;
import com.ibm.websphere.management.configservice.ConfigRepository.Obj;
import com.ibm.websphere.management.exception.ConnectorException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;

/**
 * Stand-in for the container's admin client factory. The SOAP connection is made in this JVM: it
 * succeeds when the "port" property is the port of a SOAP_CONNECTOR_ADDRESS end point in the
 * in-memory ConfigRepository. The client's runtime MBeans are one Server and one
 * TransportChannelService per configured server, whose channels are the server's named end points.
 */
public class AdminClientFactory
{
	public static AdminClient createAdminClient(Properties props) throws ConnectorException
	{
		// Only the "port" property is compared, against the ports of the configured SOAP connector
		// end points, and the host and all other connection properties are ignored, whereas the
		// real factory opens a connection to the given host and port.
		for (Obj endPoint : ConfigRepository.find(null, "NamedEndPoint", null))
			if ("SOAP_CONNECTOR_ADDRESS".equals(endPoint.attrs.get("endPointName"))
				&& String.valueOf(port(endPoint)).equals(props.getProperty("port")))
				return new Client();
		throw new ConnectorException("No SOAP connector at " + props.getProperty("host") + ":" + props.getProperty("port"));
	}

	private static Object port(Obj namedEndPoint)
	{
		return ConfigRepository.find(namedEndPoint, "EndPoint", null).get(0).attrs.get("port");
	}

	private static class Client implements AdminClient
	{
		/**
		 * The QueryExp argument is ignored here, while a real admin client applies it to the names
		 * matching the pattern, as MBeanServer.queryNames does.
		 */
		public Set queryNames(ObjectName query, QueryExp exp) throws ConnectorException
		{
			Set names = new LinkedHashSet();
			try
			{
				for (Obj server : ConfigRepository.find(null, "Server", null))
				{
					String keys = ",process=" + server.name() + ",node=" + server.parent.name() + ",cell=" + server.parent.parent.name();
					for (ObjectName name : new ObjectName[] {
						new ObjectName("WebSphere:name=" + server.name() + ",type=Server,j2eeType=J2EEServer" + keys),
						new ObjectName("WebSphere:name=TransportChannelService,type=TransportChannelService" + keys)})
						if (query == null || query.apply(name))
							names.add(name);
				}
			}
			catch (MalformedObjectNameException e)
			{
				throw new ConnectorException(e.getMessage());
			}
			return names;
		}

		public Object getAttribute(ObjectName name, String attribute) throws AttributeNotFoundException
		{
			if ("Server".equals(name.getKeyProperty("type")))
			{
				if (attribute.equals("name"))
					return name.getKeyProperty("process");
				if (attribute.equals("nodeName"))
					return name.getKeyProperty("node");
				if (attribute.equals("cellName"))
					return name.getKeyProperty("cell");
				if (attribute.equals("pid"))
					return String.valueOf(ProcessHandle.current().pid());
			}
			throw new AttributeNotFoundException(attribute + " of " + name);
		}

		public Object invoke(ObjectName name, String operation, Object[] params, String[] signature)
			throws InstanceNotFoundException, ReflectionException
		{
			if (!"TransportChannelService".equals(name.getKeyProperty("type")) || !"getAllChannels".equals(operation))
				throw new ReflectionException(new NoSuchMethodException(operation + " of " + name));
			List<ChannelData> channels = new ArrayList<ChannelData>();
			for (Obj node : ConfigRepository.find(null, "Node", name.getKeyProperty("node")))
				for (Obj entry : ConfigRepository.find(node, "ServerEntry", null))
					if (name.getKeyProperty("process").equals(entry.attrs.get("serverName")))
						for (Obj endPoint : ConfigRepository.find(entry, "NamedEndPoint", null))
						{
							Map bag = new HashMap();
							bag.put("endPointName", endPoint.attrs.get("endPointName"));
							bag.put("port", port(endPoint));
							channels.add(() -> bag);
						}
			return channels.toArray(new ChannelData[0]);
		}
	}
}
