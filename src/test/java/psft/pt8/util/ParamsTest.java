/*
 * Parses one query string with Params.parseParams and checks decoding and repeats. Percent-encoded
 * UTF-8 and '+' become text, a repeated name keeps its values in order, and getParam returns the
 * first value. A name without '=' gets an empty value and the trailing '&' adds nothing. size
 * counts distinct names: ICAction, name, row and flag make four.
 */
package psft.pt8.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ParamsTest {

	@Test
	public void queryStringParsesIntoRepeatedDecodedParams() {
		Params p = Params.parseParams("?ICAction=Save&name=J%C3%BCrgen+Smith&row=1&row=2&flag&");
		assertArrayEquals(new String[] { "1", "2" }, p.getParamameterValues("row"));
		assertEquals("1", p.getParam("row").getValue());
		assertEquals("J\u00fcrgen Smith", p.getParam("name").getValue());
		assertEquals("", p.getParam("flag").getValue());
		assertEquals(4, p.size());
		assertEquals(2, ((String[]) p.getParamameterMap().get("row")).length);
	}
}
