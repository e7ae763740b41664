/*
 * Writes a fixed-column defaults report into a temporary folder and runs LoadDefaults over it. The
 * tests check three things: the Java source it generates, the SQL update script it generates with
 * -db, and its row-count check. The report helper ends every report with a "row(s) affected" line
 * whose count the caller picks, so a count other than the two data rows makes the mismatch message
 * appear on System.err.
 */
package psft.pt8.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoadDefaultsTest {
	/**
	 * JUnit creates a fresh folder before each test and deletes it afterwards, so every test can
	 * reuse the same file name.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A report as the defaults query writes it: fixed columns at 0, 31, 286 and 307. */
	private File report(int rowCount) throws Exception {
		// The widths 31, 255 and 21 add up to the documented offsets: 0+31=31, 31+255=286 and
		// 286+21=307.
		String row = "%-31s%-255s%-21s%s\n";
		String text = String.format(row, "PROPERTYNAME", "PT_PROPVALUE", "STRATEGY", "PIANAME")
				+ "------------------------------- -------------------------------- -------------- -------------\n"
				+ String.format(row, "ps.server.maxAppDomains", "3", "stdInt", "-1")
				+ String.format(row, "compressResponse", "Y", "stdBoolYN", "compress")
				+ "\n(" + rowCount + " row(s) affected)\n";
		File f = tmp.newFile("pswebprofdef.rpt");
		Files.writeString(f.toPath(), text);
		return f;
	}

	@Test
	public void reportBecomesJavaSource() throws Exception {
		File out = new File(tmp.getRoot(), "WebProfileDefaults.java");
		// Each option and its path are passed as one argument string, such as "-i <path>", not as
		// two array elements.
		LoadDefaults.main(new String[] { "-i " + report(2), "-o " + out });
		String java = Files.readString(out.toPath());
		assertTrue(java.contains("public interface WebProfileDefaults extends WebProfileConstants"));
		// Each generated entry gives the name, then the PIANAME, then the value, then the
		// strategy. The stdBoolYN value "Y" comes out as "true", and every entry after the first
		// starts with a comma.
		assertTrue(java.contains("new Transformer(\"ps.server.maxAppDomains\",    \"-1\",     \"3\",  stdInt)"));
		assertTrue(java.contains(",new Transformer(\"compressResponse\",    \"compress\",     \"true\",  stdBoolYN)"));
	}

	@Test
	public void reportBecomesSqlWithDb() throws Exception {
		File out = new File(tmp.getRoot(), "defaults.sql");
		LoadDefaults.main(new String[] { "-i " + report(2), "-o " + out, "-db" });
		assertEquals("update PSWEBPROFDEF set STRATEGY='stdInt' where PROPERTYNAME='ps.server.maxAppDomains';\n"
				+ "update PSWEBPROFDEF set STRATEGY='stdBoolYN' where PROPERTYNAME='compressResponse';\n",
				Files.readString(out.toPath()));
	}

	@Test
	public void rowCountMismatchIsReported() throws Exception {
		File out = new File(tmp.getRoot(), "x.java");
		java.io.PrintStream saved = System.err;
		java.io.ByteArrayOutputStream err = new java.io.ByteArrayOutputStream();
		// Autoflush makes the message reach the buffer at once. The finally block puts the real
		// stream back even if convert throws.
		System.setErr(new java.io.PrintStream(err, true));
		try {
			// The footer says five rows but only two data rows are written, so the message
			// compares 2 with 5.
			new LoadDefaults().convert(report(5).getPath(), out.getPath(), true);
		} finally {
			System.setErr(saved);
		}
		assertTrue(err.toString().contains("Mismatch on row count: 2 != 5"));
	}
}
