package psft.pt8.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import org.junit.Test;
import psft.pt8.util.PIAContext;

/**
 * The cache tools' mains, whose cache folder is the servlet context's /psftcache. Each runs
 * in a JVM of its own through main here, which first gives PIAContext a servlet context rooted at a
 * folder, as psc's init does with the web program's.
 */
public class CacheMainsTest {

	/** args: the servlet context's folder, the tool's class, the tool's arguments. */
	public static void main(String[] args) throws Exception {
		File root = new File(args[0]).getAbsoluteFile();
		// Only getRealPath answers: /psftcache becomes <root>/psftcache.
		ServletContext context = (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(),
			new Class[] { ServletContext.class },
			(proxy, method, a) -> method.getName().equals("getRealPath") ? new File(root, (String) a[0]).getPath() : null);
		PIAContext.getPIAContext().init0((ServletConfig) Proxy.newProxyInstance(ServletConfig.class.getClassLoader(),
			new Class[] { ServletConfig.class }, (proxy, method, a) -> method.getName().equals("getServletContext") ? context : null));
		// Arguments after the first two go to the tool, and exactly two gives it an empty array.
		String[] rest = new String[args.length - 2];
		System.arraycopy(args, 2, rest, 0, rest.length);
		// The cast passes rest as the single String[] argument instead of spreading it as varargs.
		Class.forName(args[1]).getMethod("main", String[].class).invoke(null, (Object) rest);
	}

	private static String run(Path dir, String tool) throws Exception {
		// A JVM of its own, with this JVM's java and class path, so the PIAContext set by main
		// stays out of other tests.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
			System.getProperty("java.class.path"), CacheMainsTest.class.getName(), dir.toString(), tool)
			.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	@Test
	public void hierPersistentHashTableFindsAndCascades() throws Exception {
		String s = run(Files.createTempDirectory("pia"), "psft.pt8.cache.HierPersistentHashTable");
		assertTrue(s, s.contains("Got: 1.1.2ENTRYKM----PASSED"));
		// removing /ROOT/FLDR1 took the values beneath it: only /ROOT's stays
		String entries = s.substring(s.indexOf("<CACHEENTRIES>"), s.indexOf("</CACHEENTRIES>"));
		assertTrue(entries, entries.contains("FIRST") && !entries.contains("FLDR1"));
	}

	@Test
	public void memoryMappedFileManagerStoresAndGets() throws Exception {
		Path dir = Files.createTempDirectory("pia");
		String s = run(dir, "psft.pt8.cache.memory.MemoryMappedFileManager");
		assertTrue(s, s.contains("Time Taken=") && !s.contains("FAILED"));
		assertTrue(Files.isDirectory(dir.resolve("psftcache")));
	}
}
