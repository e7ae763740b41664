package container.runtime;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.management.MBeanServer;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

/**
 * Stand-in for the servlet container's JNDI context, set with
 * -Djava.naming.factory.initial=container.runtime.RuntimeContextFactory. Its one entry,
 * "java:comp/env/jmx/runtime", is the platform MBeanServer holding the container's runtime MBeans
 * (see RuntimeBean).
 */
public class RuntimeContextFactory implements InitialContextFactory
{
	public static final String RUNTIME = "java:comp/env/jmx/runtime";

	public Context getInitialContext(Hashtable env)
	{
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		RuntimeBean.register(server);
		return (Context)Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[] {Context.class}, (proxy, method, args) -> {
			if (method.getName().equals("lookup") && RUNTIME.equals(String.valueOf(args[0])))
				return server;
			if (method.getName().equals("lookup"))
				throw new NameNotFoundException(String.valueOf(args[0]));
			if (method.getName().equals("close"))
				return null;
			// Every call except lookup and close throws here; a real JNDI context supports the
			// others.
			throw new UnsupportedOperationException(method.getName());
		});
	}
}
