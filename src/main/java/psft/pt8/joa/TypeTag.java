package psft.pt8.joa;

/**
 * Tag structure to hold the data type and optional class name
 * of an unknown data type
 *
 */
class TypeTag {
	/**
	 * This is the type of the parameter
	 */
	public final int m_nType;
	
	
	
	/**
	 * This is only filled in if there is an object being returned in the tagged type
	 */
	public final String m_sClass;
	
	/**
	 * Constructor
	 */
	public TypeTag(int nType, String sClass) {
		// Both fields are final, so a tag never changes after construction.
		m_nType = nType;
		m_sClass = sClass;
	}
	
}
