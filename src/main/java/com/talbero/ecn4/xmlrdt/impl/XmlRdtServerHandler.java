package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtPushMessageSender;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.GuardedBy;

import org.apache.log4j.Logger;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles all server socket events for the XmlRdt integration layer.
 * <p/>
 * Messages received from the client will be delegated to the {@link XmlRdtRequestProcessor}.
 */
public final class XmlRdtServerHandler extends IoHandlerAdapter implements IXmlRdtPushMessageSender
{

  //~ Constructors -------------------------------------------------------------

  public XmlRdtServerHandler(@NotNull XmlRdtRequestProcessor inXmlRdtRequestProcessor)
  {
    _xmlRdtRequestProcessor = inXmlRdtRequestProcessor;
  }

  //~ Methods ------------------------------------------------------------------

  /**
   * Handle events send from the client (RDT).
   *
   * @param inSession current session
   * @param inMessage xmlRdt request message
   */
  public void messageReceived(@NotNull IoSession inSession, @NotNull Object inMessage)
      throws IOException
  {
    // The client address is read before processing, so pushes made during this request can
    // recognise the sender.
    SocketAddress remoteSocketAddress = inSession.getRemoteAddress();
    // Remember the requesting client's address for this thread, so pushes triggered by the request skip that client.
    THREAD_INSTANCE.set(remoteSocketAddress);
    try
    {
      // The decoder is expected to deliver a List of envelopes; any other type fails here with a
      // ClassCastException.
      final List<XmlRdtEnvelope> requestEnvelopes = (List<XmlRdtEnvelope>) inMessage;
      for (XmlRdtEnvelope requestEnvelope : requestEnvelopes)
      {
        XmlRdtEnvelope responseEnvelope = _xmlRdtRequestProcessor.process(requestEnvelope);
        // One response is written per request envelope, in the order the envelopes arrived.
        inSession.write(responseEnvelope);
      }
    }
    finally
    {
      // Clearing in finally keeps a pooled thread from carrying this address into the next request
      // it handles.
      THREAD_INSTANCE.remove();
    }
  }

  /* (non-Javadoc)
   * @see org.apache.mina.core.service.IoHandlerAdapter#exceptionCaught(org.apache.mina.core.session.IoSession, java.lang.Throwable)
   */
  @Override
  public void exceptionCaught(IoSession inSession, Throwable inCause) throws IOException
  {
    LOGGER.error(Ecn4Util.buildErrorMessage("Uncaught exception", inCause), inCause);
    IEcn4Context context = _xmlRdtRequestProcessor.getContext();
    String unknownMessage = "";
    // The original message is unknown at this point, so an empty string is passed to the error
    // message.
    XmlTree xmlTree = XmlRdtHelper.createErrorMessage(XmlRdtErrorCode.COMMUNICATION_ERROR, inCause, unknownMessage, context);
    String responseMessage = xmlTree.getTreeString();
    XmlRdtEnvelope responseEnvelope = new XmlRdtEnvelope();
    responseEnvelope.setMessage(responseMessage);
    inSession.write(responseEnvelope);
  }

  @Override
  public void sessionOpened(IoSession inSession)
  {
    // Sessions without a remote address are never registered, because pushMessage compares each
    // session's address.
    if (inSession == null || inSession.getRemoteAddress() == null)
    {
      LOGGER.error(String.format("Invalid attempt to create session with a null IP address %s", inSession));
      return;
    }

    synchronized (LOCK_CLIENT_SESSIONS)
    {
      _clientSessions.add(inSession);
    }
    Logger logger = LOGGER;
    boolean isDebugEnabled = logger.isDebugEnabled();
    if (isDebugEnabled) logger.debug("Opened session " + inSession.getRemoteAddress());
  }

  @Override
  public void sessionClosed(IoSession inSession)
  {
    synchronized (LOCK_CLIENT_SESSIONS)
    {
      _clientSessions.remove(inSession);
    }
    Logger logger = LOGGER;
    boolean isDebugEnabled = logger.isDebugEnabled();
    if (isDebugEnabled)
    {
      logger.debug("Closed session " + inSession.getRemoteAddress());
    }
  }

  @Override
  public void pushMessage(@Nullable CheNaturalKey inCheNaturalKey, @NotNull XmlRdtEnvelope inMessage)
  {
    IoSession[] sessions;
    synchronized (LOCK_CLIENT_SESSIONS)
    {
      // A snapshot is taken so writes happen outside the lock and a concurrent open or close
      // cannot disturb the iteration.
      sessions = _clientSessions.toArray(new IoSession[_clientSessions.size()]);
    }
    /* Skip the client that initiated the current request.
    *
    * PRE Condition: The `Session.write` method is non-blocking as described in the Apache MINA specification for IoSession:
    * "This method is non-blocking, i.e. the message is queued not actually written."
    */
    SocketAddress threadLocalRemoteSocketAddress = THREAD_INSTANCE.get();
    for (IoSession session : sessions)
    {
      SocketAddress sessionRemoteSocketAddress = session.getRemoteAddress();

      // The thread-local holds null outside messageReceived, so a push made there goes to every
      // registered session.
      if (sessionRemoteSocketAddress.equals(threadLocalRemoteSocketAddress))
      {
        if (LOGGER.isDebugEnabled())
        {
          LOGGER.debug(String.format("Aborting push of message for Che %s to requesting client %s", inCheNaturalKey, sessionRemoteSocketAddress));
        }
      }
      else
      {
        if (LOGGER.isDebugEnabled())
        {
          LOGGER.debug(String.format("Pushing message for Che %s to client %s", inCheNaturalKey, sessionRemoteSocketAddress));
        }
        session.write(inMessage);
      }
    }
  }

  /**
   * Returns an unmodifiable list of the client sessions
   *
   * @return the client sessions
   */
  @NotNull
  List<IoSession> getClientSessions()
  {
    synchronized (LOCK_CLIENT_SESSIONS)
    {
      // The view wraps the live list, so it reflects later adds and removes, and reading it is not
      // guarded by the lock.
      return Collections.unmodifiableList(_clientSessions);
    }
  }

  @SuppressWarnings({"MismatchedQueryAndUpdateOfCollection"})
  @GuardedBy("LOCK_CLIENT_SESSIONS")
  @NotNull
  private final List<IoSession> _clientSessions = new ArrayList<IoSession>();

  private final Object LOCK_CLIENT_SESSIONS = new Object();
  /**
   * Remote address of the client whose request is being processed on the current thread, or null outside of
   * {@link XmlRdtServerHandler#messageReceived(org.apache.mina.core.session.IoSession, Object)}.
   */
  @NotNull
  private static final ThreadLocal<SocketAddress> THREAD_INSTANCE = new ThreadLocal<SocketAddress>()
  {
    @Override
    @Nullable
    protected SocketAddress initialValue()
    {
      return null;
    }
  };
  /**
   * The processor that is the heart of the XmlRdt integration layer.
   */
  @NotNull
  private final XmlRdtRequestProcessor _xmlRdtRequestProcessor;
  /**
   * Log4j logger.
   */
  private static final Logger LOGGER = Logger.getLogger(XmlRdtServerHandler.class);
}
