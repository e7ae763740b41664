package psft.pt8.cache.id;

import java.io.Serializable;

/**
 * A name=value condition that tells apart entries with the same id at the same path.
 */
public class CacheKeyConstraint implements Serializable
{
	private String name;
	private String value;

	public CacheKeyConstraint(String name, String value)
	{
		// Either part may be null; it then appears as "null" in the canonical id.
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}
}
