/*
 * Checks that a LoginInfo's user ID and password, including a non-ASCII character, read back
 * unchanged from the original, from a copy made with the constructor taking a String and another
 * LoginInfo, and after a Java serialization round trip.
 */
package psft.pt8.net;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class LoginInfoTest {

	@Test
	public void encodedCredentialsReadBackThroughCopiesAndSerialization() throws Exception {
		LoginInfo li = new LoginInfo("VP1", "s\u00e9cret!");
		assertEquals("VP1", li.getOprId());
		assertEquals("s\u00e9cret!", li.getOprPwd());

		LoginInfo copy = new LoginInfo("//host:9000", li);
		assertEquals("s\u00e9cret!", copy.getOprPwd());

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(li);
		LoginInfo back = (LoginInfo) new ObjectInputStream(
			new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("VP1", back.getOprId());
		assertEquals("s\u00e9cret!", back.getOprPwd());
	}
}
