package bea.jolt;

/*
 * This is a container class holding a Message.
 */
public class JoltReply
{
   /*
    * An internal handle to the message.
    */
    Message j_msg;
   /**
    * Construct a JoltReply object with an internal Message.
    */
    JoltReply(Message message)
    {
	// The message is stored as given, and getMessage returns that same reference.
	j_msg = message;
    }

   /**
    * Get the contained Message object.
    */
    public
    Message
    getMessage()
    {
	return j_msg;
    }
}
