package com.drarirex.pt.ppm.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads what the agent and the monitor send each other: only this package's performance classes,
 * java classes and arrays are built.
 */
public class PPMObjectInputStream extends ObjectInputStream
{
	public PPMObjectInputStream(InputStream in) throws IOException
	{
		super(in);
	}

	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
	{
		String name = desc.getName();
		if (!name.startsWith("com.drarirex.pt.ppm.") && !name.startsWith("java.") && !name.startsWith("["))
			throw new InvalidClassException(name, "class not permitted");
		return super.resolveClass(desc);
	}
}
