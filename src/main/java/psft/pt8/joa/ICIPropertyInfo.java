package psft.pt8.joa;

/**
 * Property interface (component buffer field)
 */
interface ICIPropertyInfo 
{
    /**
     * Return parent Property Info Collection for this Property Info object
     * 
     * @return  ICIPropertyInfoCollection object
     */
    public IObject getPropertyInfoCollection();
    
    /**
     * Returns unique (per BusComp) Property Name
     * 
     * @return  Property Name for this Property Info object
     */
    public String  getName();
    
    /**
     * Returns the record name class portion associated with this Property
     * 
     * @return  record name class portion associated with this Property
     */
    public String  getRecordName();

    /**
     * Returns the field portion associated with this Property
     * 
     * @return  the field portion associated with this Property
     */
    public String  getFieldName();
    
    /**
     * Returns the Long/Edit label text (if any) associated with this Property
     * 
     * @return  long label associated with this Property
     */
    public String  getLabelLong();
    
    /**
     * Returns the Short label text (if any) associated with this Property
     * 
     * @return  short label associated with this Property
     */
    public String  getLabelShort();
    
    /**
     * Returns true if this Property represents a collection 
     * (such as a scroll or scroll buffer)
     * 
     * @return  true/false indicating if this property is a collection
     */
    public boolean getIsCollection();
    
    /**
     * Returns the data element type for this Property Info object 
     * 
     * @return  data element type for this Property
     */
    public long    getType();
    
    /**
     * Returns the data Format for this Property Info object 
     * 
     * @return  data element format for this Property
     */
    public long    getFormat();
    
    /**
     * Returns true/false indicating if this Property is a Key field
     * 
     * @return  true if the Property is a Key field
     */
    public boolean getKey();
    
    /**
     * Returns true/false indicating if this Property is a Required field
     * 
     * @return  true if the Property is a Required field
     */
    public boolean getRequired();
    
    /**
     * Returns true/false indicating if this Property will return XLAT data 
     * 
     * @return  true if the Property will return Xlat data
     */
    public boolean getXlat();
    
    /**
     * Returns true/false indicating if this Property is a YES/NO field
     * 
     * @return  true if this Property is a YES/NO field
     */
    public boolean getYesno();
    
    /**
     * Returns true/false if this Property is has a Prompt Table
     * 
     * @return  true if this Property is associated with a Prompt Table
     */
    public boolean getPrompt();
    
    /**
     * Returns the Length of the Property
     * 
     * @return  Property's length as defined within Application Designer
     */
    public long    getLength();
    
    /**
     * Returns the Decimal Position of the Property
     * 
     * @return  Property's decimal postion as defined in Application Designer
     */
    public long    getDecimalPosition();    
    
    /**
     * Returns the ReadOnly Status of the Property
     * 
     * @return  Returns true/false indicating whether the Property is editable or read-only
     */
    public boolean getIsReadOnly();
    
}
