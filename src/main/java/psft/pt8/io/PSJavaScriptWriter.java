package psft.pt8.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * Writes JavaScript files: characters outside ASCII go out as \\uXXXX escapes, so the script reads
 * the same whatever charset the browser loads it with.
 */
public class PSJavaScriptWriter extends Writer
{
	private Writer out;

	public PSJavaScriptWriter(OutputStream os, String enc) throws UnsupportedEncodingException
	{
		out = new OutputStreamWriter(os, enc);
	}

	public void write(char[] cbuf, int off, int len) throws IOException
	{
		for (int i = off; i < off + len; i++) {
			char c = cbuf[i];
			// Only characters below 0x80 go out as they are, so every byte written is ASCII
			// whatever enc is.
			if (c < 0x80)
				out.write(c);
			else
				out.write("\\u" + Integer.toHexString(0x10000 | c).substring(1));
		}
	}

	public void flush() throws IOException
	{
		out.flush();
	}

	public void close() throws IOException
	{
		out.close();
	}
}
