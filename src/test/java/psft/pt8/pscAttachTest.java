package psft.pt8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import appserver.AppServer;
import psft.pt8.virusscan.VirusScanProviderManagerTest;

/**
 * The attachment commands of psc: uploads scanned by the ICAP server of stubs/icap and
 * kept by the application-server stand-in on 127.0.0.1:9000, then viewed and downloaded.
 */
public class pscAttachTest {
	private static AppServer appServer;
	private static WebTestServer web;

	@BeforeClass
	public static void start() throws Exception {
		// The scanner has to be listening before any upload. The cookie handler has to be in place
		// before the sign-on so the session cookie is kept for every test.
		VirusScanProviderManagerTest.startIcap();
		appServer = WebTestServer.startAppServer();
		web = WebTestServer.startWebLogic();
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
		// Signs on with query parameters; the answer must already be the start page.
		assertTrue(send("?cmd=login&userid=VP1&pwd=VP1", null, null)[2].contains("signed in as VP1"));
	}

	@AfterClass
	public static void stop() throws Exception {
		web.stopWebLogic(appServer);
		// what the uploads and views left under the site's folder
		try (java.util.stream.Stream<Path> files = Files.walk(Paths.get("src/main/webapp/ps/psft"))) {
			// Reverse order visits children before their folders, because File.delete cannot
			// remove a folder that still has contents.
			files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
	}

	private static String[] send(String pathAndQuery, String contentType, byte[] body) throws Exception {
		return WebTestServer.send(pathAndQuery.startsWith("http") ? pathAndQuery : web.url("/psc/ps/" + pathAndQuery),
			contentType, body);
	}

	/** Posts the upload form with one file, as the attach page does; returns the page after it. */
	private static String upload(String fileName, byte[] content) throws Exception {
		// nanoTime makes the boundary differ between calls; it must not occur inside the file
		// content.
		String b = "----pt" + System.nanoTime();
		ByteArrayOutputStream form = new ByteArrayOutputStream();
		// Three parts: prompts=1, ICAction=#ICOK, and the file part, each opened by "--" plus the
		// boundary and separated by CRLF.
		form.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"prompts\"\r\n\r\n1\r\n--" + b
			+ "\r\nContent-Disposition: form-data; name=\"ICAction\"\r\n\r\n#ICOK\r\n--" + b
			+ "\r\nContent-Disposition: form-data; name=\"#ICOrigFileName\"; filename=\"" + fileName
			+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		form.write(content);
		// The closing boundary ends with "--", which ends the form.
		form.write(("\r\n--" + b + "--\r\n").getBytes("UTF-8"));
		String[] page = send("?cmd=attach", "multipart/form-data; boundary=" + b, form.toByteArray());
		assertEquals(page[2], "200", page[0]);
		return page[2];
	}

	/** Uploads a file and returns the directory the application server keeps it in. */
	private static String stored(String fileName, byte[] content) throws Exception {
		String page = upload(fileName, content);
		assertTrue(page, page.contains("<p>ICAttachReturnCode=0</p>"));
		// The directory name is expected to consist of word characters only.
		Matcher dir = Pattern.compile("<p>ICAttachDir=(\\w+)</p>").matcher(page);
		assertTrue(page, dir.find());
		return dir.group(1);
	}

	@Test
	public void cleanUploadIsStoredAndInfectedOneRefused() throws Exception {
		stored("notes.txt", "a clean upload\n".getBytes("UTF-8"));
		// The scanner refuses the infected text, and the page reports return code 1 instead of 0.
		String page = upload("bad.txt", VirusScanProviderManagerTest.INFECTED_TEXT.getBytes("UTF-8"));
		assertTrue(page, page.contains("<p>ICAttachReturnCode=1</p>"));
	}

	/** A .vazip_ file is unpacked under the site's folder, and the browser is sent to its page. */
	@Test
	public void viewUnpacksAndRedirects() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(zip)) {
			z.putNextEntry(new ZipEntry("report.html"));
			z.write("<html>quarterly report</html>".getBytes("UTF-8"));
		}
		String dir = stored("report.zip", zip.toByteArray());
		// The ".vazip_html" user file name is what makes the stored zip get unpacked and lead to
		// its html page.
		String[] view = send("?cmd=viewattach&sdirname=" + dir + "&userfile=report.vazip_html", null, null);
		assertEquals(view[2], "302", view[0]);
		// The Location points at report.html inside a V_ folder named with hex digits and dashes,
		// under psft/tmp.
		assertTrue(view[1], view[1].matches(".*/psft/tmp/V_[-0-9a-f]+/report\\.html"));
		assertEquals("<html>quarterly report</html>", send(view[1], null, null)[2]);
		// A directory that was never stored gives the error page, not a redirect.
		String[] missing = send("?cmd=viewattach&sdirname=NONE&userfile=a.txt", null, null);
		assertTrue(missing[2], missing[2].contains("Error Page"));
	}

	@Test
	public void detachDownloadsTheFile() throws Exception {
		String dir = stored("notes.txt", "line one\nline two\n".getBytes("UTF-8"));
		String[] file = send("?cmd=detachattach&sdirname=" + dir + "&userfile=notes.txt", null, null);
		assertEquals(file[2], "200", file[0]);
		// Element 3 of the answer is the Content-Disposition header, which names the file as an
		// attachment.
		assertEquals("attachment; filename=notes.txt", file[3]);
		assertEquals("line one\nline two\n", file[2]);
	}
}
