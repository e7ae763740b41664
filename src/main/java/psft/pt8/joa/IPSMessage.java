package psft.pt8.joa;

/**
 * PSMessage interface (Session-level and Component-level messages) 
 */
public interface IPSMessage
{
    /**
     * Returns message type
     * 
     * @return  message type
     */
    public long    getType();        

    /**
     * Returns message code
     * 
     * @return  message code
     */
    public long    getCode();    

    /**
     * Returns message text
     * 
     * @return  Text description of the message
     */
    public String  getText(); 

    /**
     * Returns detailed message text if available
     * 
     * @return  Detailed text description of the message
     */
    public String  getExplainText(); 

    /**
     * Returns the Object that emitted the message
     * 
     * @return  The Object that emitted the message
     */
    public String  getSource();

    /**
     * Returns the Message Catalog set number
     * 
     * @return  Catalog set number for the message
     */
    public long    getMessageSetNumber();

    /**      
     * Returns the Message Catalog number
     * 
     * @return  the Message Catalog number
     */
    public long    getMessageNumber();

    /**      
     * Returns the type of message
     * 
     * @return  The type of message
     */
    public long    getMessageType();
}
