/*
 * Sends a password-change request through a request/reply network service and records whether it
 * succeeded. The constructor names the service and holds the new password. serializeRequest adds,
 * after the base request, a stream named "StmChPswd" carrying the upper-cased password.
 * deserializeReply clears valid on return code 23, and isValid stays true unless that code
 * arrives.
 */
package psft.pt8.signon;

import java.io.IOException;

import psft.pt8.gen.Constants;
import psft.pt8.logger.Logger;
import psft.pt8.logger.PSLevel;
import psft.pt8.net.NetReqRepSvc;
import psft.pt8.net.NetSession;
import psft.pt8.net.WriteStream;

public class ChangePasswordService extends NetReqRepSvc implements Constants
{
    protected       boolean valid = true;
    
    private static  Logger  logger=Logger.getLogger();
    protected       String  new_password;
    
    public ChangePasswordService(NetSession sess, String service_name,
                                    String new_password) throws IOException
    {
        // A null service name falls back to a fixed default; a null password is refused below.
        super(sess, service_name ==  null? "StmChgPswd":service_name);
        if (new_password == null)
            throw new IllegalArgumentException("new_password must not be null");
        else
            this.new_password=new_password;
    }

    /**
     * Shared by every instance as a sizing hint: each stream starts with twice the last stream's
     * size, floored at 64 before doubling. For example, 40 bytes last time gives 64, so the next
     * capacity is 128.
     */
    static int lastSize = 128;

    protected void serializeRequest() throws IOException
    {
        if (Logger.isLoggable(PSLevel.FINER)) {
             logger.finer("ChangePasswordService.serializeRequest() is called. "
                                                         ,1);
        }
        super.serializeRequest();
        
        WriteStream strm = createWriteStream("StmChPswd",lastSize*2);
        strm.putString(new_password.toUpperCase());
        lastSize = strm.getSize();
        if (lastSize < 64)  lastSize = 64;
        strm.commitToParent();
    }
    
    protected void deserializeReply() throws IOException
    {
        // Return code 23 makes isValid false and skips the logging below; any other code leaves
        // valid true.
        if (getReturnCode() == 23) {
            valid = false;
            return;
        }
        if (Logger.isLoggable(PSLevel.FINER)) {
                logger.finer("ChangePasswordService.deserializeReply() is called "
                                                            , 1);
        }
    }

    public  boolean isValid()   {  return valid;  }
    
}
