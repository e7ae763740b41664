/*
 * Gathers the text and catalog messages that the network layer passes to its handler into the
 * errors vector as ErrorItem objects. The constructor builds a MagMessageHandler with no parent
 * and no session and hands it to the static NetSession.setCertHandler. Because the handler is an
 * inner class, each message it records goes into the errors of the JBAPI that created it.
 */
package psft.pt8.jb;

import java.awt.Component;
import java.io.IOException;
import java.io.Serializable;
import java.util.Vector;

import psft.pt8.net.NetService;
import psft.pt8.net.NetSession;
import psft.pt8.net.ReadFrame;
import psft.pt8.net.ReadStream;
import psft.pt8.net.ServiceMessageHandler;

public class JBAPI implements Serializable
{
    protected String serverURL = "";
    protected int retCode = 0;

    /**
     * Filled only by MagMessageHandler, in the order messages arrive.
     */
    protected Vector errors = new Vector();

    public JBAPI()
    {
        NetSession.setCertHandler(createMagMessageHandler(null));
    }

    /**
     * The session argument is passed on, and the parent component is always null.
     */
    public ServiceMessageHandler createMagMessageHandler(NetSession session)
    {
        return new MagMessageHandler(null, session);
    }

    public class MagMessageHandler implements ServiceMessageHandler
    {
        private Component parent;
        private NetSession sess;

        public MagMessageHandler(Component parent, NetSession sess)
        {
            this.parent = parent;
            this.sess = sess;
        }

        public Component getParent()
        {
            return parent;
        }

        /**
         * Returns true for the two types it records and false for any other, leaving that message
         * unhandled here. Type names are compared case-sensitively.
         */
        public boolean messageReceived(
            String type, ReadFrame frame, NetService service)
            throws IOException
        {
            if (type.equals("Text")) {
                reportTextMessage(frame, service);
                return true;
            }
            if (type.equals("Catalog")) {
                reportCatalogMessage(frame, service);
                return true;
            }
    
            return false;
        }

        public void reportTextMessage(ReadFrame frame, NetService service)
            throws IOException
        {
            ErrorItem eitem = new ErrorItem();
        
            // Fields are read in a fixed order: style bits, text, title.
            ReadStream stream = frame.getFirstStream(null);
            eitem.setStyleBits(stream.getInt());
            eitem.setText(stream.getString());
            eitem.setTitle(stream.getString());

            errors.addElement(eitem);
        }

        public void reportCatalogMessage(ReadFrame frame, NetService service)
            throws IOException
        {
            ErrorItem eitem = new ErrorItem();
        
            // Catalog messages carry the message set and number between the style bits and the
            // text.
            ReadStream stream = frame.getFirstStream(null);
            eitem.setStyleBits(stream.getInt());
            eitem.setMsgSet(stream.getInt());
            eitem.setMsgNum(stream.getInt());
            eitem.setText(stream.getString());
            eitem.setTitle(stream.getString());

            errors.addElement(eitem);
        }
    }
}
