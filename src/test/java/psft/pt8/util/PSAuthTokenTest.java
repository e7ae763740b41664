/*
 * Builds a token by hand and checks that PSAuthToken.init decodes it. The plain part is a 20-byte
 * header followed by four UCS-2 strings: user, language, issuer and issue time. It is compressed
 * with Deflater and placed in a SendBuf as a header stream and a data stream. The whole buffer is
 * then MIME Base64 encoded, which is the form init takes. The assertions read each string back and
 * split the timestamp into a Date and its microseconds.
 */
package psft.pt8.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Date;
import java.util.zip.Deflater;

import org.junit.Test;

import psft.pt8.io.PSDataOutputStream;
import psft.pt8.net.SendBuf;
import psft.pt8.net.WriteStream;

public class PSAuthTokenTest {

	@Test
	public void initDecodesTheToken() throws Exception {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		PSDataOutputStream out = new PSDataOutputStream(raw);
		out.write(new byte[20]); // header skipped by the reader
		out.writeUCS2("VP1");
		out.writeUCS2("ENG");
		out.writeUCS2("PSFT_HR");
		out.writeUCS2("2026-12-12-10.30.45.123456");
		byte[] plain = raw.toByteArray();
		Deflater d = new Deflater();
		d.setInput(plain);
		d.finish();
		// One deflate call after finish must produce the whole stream into these 512 bytes; clen
		// then trims the array to the compressed length.
		byte[] comp = new byte[512];
		int clen = d.deflate(comp);
		byte[] exact = new byte[clen];
		System.arraycopy(comp, 0, exact, 0, clen);

		SendBuf buf = new SendBuf(1024);
		// a stream committed later goes in front: data is committed first so hdr leads
		WriteStream data = new WriteStream(buf, "data", 512);
		data.putBin(exact);
		data.commitToParent();
		WriteStream hdr = new WriteStream(buf, "hdr", 64);
		hdr.putString("token");
		// The header records plain's uncompressed length between the name and an empty string.
		hdr.putInt(plain.length);
		hdr.putString("");
		hdr.commitToParent();
		buf.commit();

		PSAuthToken token = new PSAuthToken();
		token.init(Base64.getMimeEncoder().encodeToString(buf.getBuf()));
		assertEquals("VP1", token.getPstokenOprId());
		assertEquals("ENG", token.getOprLang());
		assertEquals("PSFT_HR", token.getIssuedBy());
		// Date.UTC takes years since 1900 and a zero-based month. This makes it match the
		// timestamp's fields, while the six fractional digits come back separately from
		// getIssueSubsec.
		assertEquals(new Date(Date.UTC(126, 11, 12, 10, 30, 45)), token.getIssueDate());
		assertEquals(123456, token.getIssueSubsec());
	}
}
