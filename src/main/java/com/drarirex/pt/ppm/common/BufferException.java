package com.drarirex.pt.ppm.common;

/** raised when the buffer encounters a problem */
public class BufferException
	extends RuntimeException
{
	/**
	 * Unchecked, so buffer callers are not forced to catch it.
	 */
	public BufferException()
	{
	}
	public BufferException(String s)
	{
		super(s);
	}
}
