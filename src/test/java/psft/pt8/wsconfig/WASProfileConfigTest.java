/*
 * Runs WASProfileConfig against ConfigRepository, first through its main and then as an Ant task
 * for it and each subclass, and reads back what was saved. configuration() collects the JVM
 * generic arguments, the port of each end point named WC_..., and each host alias port, in the
 * order find returns them, into one string. The repository is reset before each test. A missing
 * profile or connector must raise BuildException with a fixed message and leave the configuration
 * as it was.
 */
package psft.pt8.wsconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.websphere.management.configservice.ConfigRepository;
import com.ibm.websphere.management.configservice.ConfigRepository.Obj;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Before;
import org.junit.Test;

/** The profile configuration tool, run through its main and as an Ant task, against the stand-in's configuration. */
public class WASProfileConfigTest {

	@Before
	public void freshConfiguration() {
		// Without the reset, ports saved by one test would show up in the next test's
		// configuration string.
		ConfigRepository.reset();
	}

	/** The saved configuration: JVM arguments, the two web container ports, the host alias ports. */
	static String configuration() {
		List<Object> values = new ArrayList<Object>();
		values.add(ConfigRepository.find(null, "JavaVirtualMachine", null).get(0).attrs.get("genericJvmArguments"));
		for (Obj endPoint : ConfigRepository.find(null, "NamedEndPoint", null))
			if (endPoint.attrs.get("endPointName").toString().startsWith("WC_"))
				values.add(ConfigRepository.find(endPoint, "EndPoint", null).get(0).attrs.get("port"));
		for (Obj alias : ConfigRepository.find(null, "HostAlias", null))
			values.add(alias.attrs.get("port"));
		return values.toString();
	}

	@Test
	public void mainSetsProfileNamePortsAndAliases() {
		PrintStream saved = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			WASProfileConfig.main(new String[] {"stubs/was", "AppSrv01", "8080", "8443"});
		} finally {
			System.setOut(saved);
		}
		String out = buf.toString();
		assertTrue(out, out.contains("AppSrv01" + File.separator + "properties" + File.separator + "wsadmin.properties"));
		assertTrue(out, out.contains("SOAP Port : 8880") && out.contains("SOAP User Name : admin"));
		// The order follows configuration(): the JVM argument, the two WC_ ports, then the alias
		// ports, so 8080 and 8443 each appear twice.
		assertEquals("[-Dprofile.name=AppSrv01, 8080, 8443, 8080, 80, 8443]", configuration());
	}

	@Test
	public void antTaskAndItsSubclasses() throws Exception {
		File build = File.createTempFile("wsconfig", ".xml");
		// deleteOnExit removes the build file when the JVM ends; the loop rewrites it for each
		// task.
		build.deleteOnExit();
		Class<?>[] tasks = {WASProfileConfig.class, PIAProfileConfig.class, PSEMHUBProfileConfig.class,
				PSOLProfileConfig.class, DrariRexProfileConfig.class};
		for (int i = 0; i < tasks.length; i++) {
			// Task i gets ports 8080+i and 8443+i; the third class, for example, gets 8082 and
			// 8445, so a leftover result from an earlier task can't match.
			Files.writeString(build.toPath(), "<project default='t'><taskdef name='cfg' classname='" + tasks[i].getName()
					+ "'/><target name='t'><cfg wasHome='stubs/was' profileName='AppSrv01' httpPort='" + (8080 + i)
					+ "' httpsPort='" + (8443 + i) + "'/></target></project>");
			Project project = new Project();
			project.init();
			// configureProject parses the build file and defines cfg from the taskdef;
			// executeTarget then runs target t as the ant command would.
			ProjectHelper.configureProject(project, build);
			project.executeTarget("t");
			assertEquals(tasks[i].getName(), "[-Dprofile.name=AppSrv01, " + (8080 + i) + ", " + (8443 + i) + ", "
					+ (8080 + i) + ", 80, " + (8443 + i) + "]", configuration());
			// A reset is needed here because @Before runs once for the whole loop, not once per
			// task.
			ConfigRepository.reset();
		}
	}

	@Test
	public void missingProfileOrConnectorChangesNothing() {
		String before = configuration();
		// Each pair holds a profile name and the exact message its BuildException must carry.
		for (String[] args : new String[][] {{"nosuch", "Unable to retrieve soap properties"},
				{"AppSrv02", "Unable to get ConfigService"}}) {
			try {
				WASProfileConfig.main(new String[] {"stubs/was", args[0], "8080", "8443"});
				// This is reached only if main returns normally, which fails the test with the
				// profile name.
				fail(args[0]);
			} catch (BuildException e) {
				assertEquals(args[1], e.getMessage());
			}
		}
		// Comparing with the snapshot taken before the runs shows that neither failed run saved a
		// partial change.
		assertEquals(before, configuration());
	}
}
