/*
 * Holds one mutable name/value pair; the constructor and set assign both fields together, and
 * either may be null.
 */
package psft.pt8.util;

/**
 * A name/value pair.
 */
public class EntryImpl implements Entry {
	protected String name;
	protected String value;

	public EntryImpl(String name, String value) {
		set(name, value);
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void set(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
