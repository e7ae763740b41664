package psft.pt8.joa;

import bea.jolt.ApplicationException;
import bea.jolt.ServiceException;

import java.io.IOException;

import psft.pt8.net.NetReqRepSvc;

/**
  * Base class for the JOA service implementations.  It extends the NetReqRepSvc class and registers
  * the session as the message handler.  joaRequestService() performs the request and throws a
  * JOAException when the session has a pending error, so callers do not have to check for a valid
  * result afterwards.
  *
  * @see NetReqRepSvc
  */
abstract class JOAService extends NetReqRepSvc
{
  public JOAService(Session session, String sName) throws IOException
  {
    // The network layer is given the underlying session, while this wrapper keeps the JOA Session.
    super(session.getSession(), sName);
    m_session = session;
    // The JOA session receives the application messages produced by requests.
    setMessageHandler(session);
  }

  /**
    * This method simply throws an unsupported exception; joaRequestService() must be used instead so that
    * application messages are always processed.
    */
  public void requestService() throws IOException, ServiceException
  {
    throw new UnsupportedOperationException("requestService() has been replaced w/ joaRequestService()");
  }

  public void joaRequestService() throws JOAException
  {
    try
    {
      super.requestService();
      // Even a request that returns normally fails if the session has flagged an error; the text
      // comes from the first message.
      if (m_session.m_bErrorPending)
        throw new JOAException(m_session.getPSMessages().item(0).getText());
    }
    catch (ApplicationException ae)
    {
      // Messages are processed before the exception leaves so that they are available to the
      // caller.
      handleMessages();
      // This is rethrown unchanged, so it must be unchecked; only JOAException is declared.
      throw ae;
    }
    catch (IOException ioe)
    {
      handleMessages();
      throw new JOAException(ioe);
    }
    catch (ServiceException se)
    {
      // No message handling is done for service failures.
      throw new JOAException(se);
    }
  }

  protected Session getJOASession() { return m_session; }

  private Session m_session;
}
