package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.cache.impl.TransactionOwner;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.util.CheLocale;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.Ecn4XmlFactory;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtCommand;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtCommandFactory;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;

import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.jetbrains.annotations.NotNull;

/**
 * Processes XML RDT request messages and builds the responses.
 */
public final class XmlRdtRequestProcessor {

  private final boolean _validateOutput;
  @NotNull private final IEcn4Context _context;

  public XmlRdtRequestProcessor( boolean inValidateOutput, @NotNull IEcn4Context inContext ) {
    _validateOutput = inValidateOutput;
    _context = inContext;
  }

  /**
   * Processes XML RDT message and providing response.
   *
   *
   * @param inRequestEnvelope XML RDT message envelope to be processed
   * @return  the envelope holding the response message, not null
   * @throws IOException     thrown if the response message cannot be set on the envelope
   */
  @NotNull
  public XmlRdtEnvelope process( @NotNull XmlRdtEnvelope inRequestEnvelope ) throws IOException {
      // The MDC key tags every log line written while this request is handled and is removed in
      // finally, so pooled threads do not carry it on to the next request.
      MDC.put("ThreadNameDetail", XmlRdtRequestProcessor.class.getSimpleName() );
      try {
          //work on request data
          String requestMessage = inRequestEnvelope.getMessage();
          String socketInfo = inRequestEnvelope.getSocketInfo();
          if (LOGGER.isInfoEnabled()) {
              LOGGER.info(String.format("Processing xmlrdt request from %s : '%s'...", socketInfo, maskPasswords(requestMessage)));
          }

          // processMessage turns parse, command and validation failures into error trees, so a
          // response envelope is returned even for bad input.
          XmlTree responseXmlTree = processMessage(requestMessage);

          String responseMessage = responseXmlTree.getTreeString();
          Ecn4Util.logTruncatedMessage(LOGGER, responseMessage, null, "...providing xmlrdt response '%s'");

          //wrap response XML tree into the envelope
          XmlRdtEnvelope xmlRdtEnvelope = new XmlRdtEnvelope();
          xmlRdtEnvelope.setMessage(responseMessage);
          return xmlRdtEnvelope;
      } finally {
          MDC.remove("ThreadNameDetail");
      }
  }


  /**
   * Provides information about supplied RDT message.
   *
   * @param inRequestMessage    XML RDT message tree, as a String, with request which server to proceed
   * @return                    the XmlTree of the response that can be used for further processing, not null
   */
  @NotNull
  public XmlTree handleMessage( @NotNull String inRequestMessage ) {
    //work on supplied XML
    if ( LOGGER.isInfoEnabled() ) {
      LOGGER.info( String.format( "Processing xmlrdt request '%s'...", maskPasswords( inRequestMessage ) ) );
    }

    XmlTree responseXmlTree = processMessage( inRequestMessage );

    String responseMessage = responseXmlTree.getTreeString();
    Ecn4Util.logTruncatedMessage( LOGGER, responseMessage, null, "...providing xmlrdt response '%s'" );

    return responseXmlTree;

  }

  private XmlTree processMessage(String inRequestMessage) {
      IXmlRdtManager xmlRdtManager = _context.getXmlRdtManager();
      IXmlRdtCommandFactory commandFactory = xmlRdtManager.getCommandFactory();

      //check if provided message can be parsed
      XmlRdtMessage xmlRdtMessage;
      // A request that cannot be parsed gets an INVALID_XML_REQUEST response carrying the raw
      // text, because there is no parsed message to refer to.
      try {
          xmlRdtMessage = XmlRdtMessage.create(inRequestMessage);
          XmlRdtChe xmlRdtChe = xmlRdtMessage.getChe();
          if (xmlRdtChe != null) {
              // The CHE MDC key set here is only removed in the finally block after execute, so it
              // stays on the thread if command creation fails.
              MDC.put("CHE", xmlRdtChe.getCheId());
          }
      } catch (Throwable t) {
          LOGGER.error(t.getMessage(), t);
          return XmlRdtHelper.createErrorMessage(XmlRdtErrorCode.INVALID_XML_REQUEST, t, inRequestMessage, _context);
      }

      //create command for the message received
      IXmlRdtCommand command;
      try {
          command = commandFactory.createCommand(xmlRdtMessage, _context);
      } catch (Throwable t) {
          LOGGER.error(t.getMessage(), t);
          return XmlRdtHelper.createErrorMessage(XmlRdtErrorCode.CANNOT_CREATE_COMMAND, t, xmlRdtMessage, _context);
      }
      //associate thread with corresponding CheLocale
      XmlRdtChe che = xmlRdtMessage.getChe();
      if (che != null) {
          // CheLocale is set on the thread and never cleared in this method, so a request without
          // a CHE runs under whatever locale the thread last had.
          CheLocale.set(che.getLocale());
      }
      //start new Transaction specific to be executed for specific CHE (null is ok here)
      CheNaturalKey cheNaturalKey = che == null ? null : che.getCheId();
      // A transaction owner must be in place before execute; the key may be null when the message
      // names no CHE.
      TransactionOwner.set(cheNaturalKey, _context);
      XmlTree responseXmlTree;
      try {
          //execute command in order to build up response XML tree
          responseXmlTree = command.execute();
      } finally {
          //reset cache level transaction so then the next session could start its own transaction
          TransactionOwner.remove();
          MDC.remove("CHE");
      }


      //check if constructed XML conforms to the response schema
        if( _validateOutput) {
            try {
                // Validating against the response schema is optional because it parses the whole
                // response a second time; a response that fails is replaced by an
                // INVALID_XML_RESPONSE error rather than being sent.
                Ecn4XmlFactory.buildDocument( new StringReader( responseXmlTree.getTreeString() ), "classpath:/xmlRdtResponse.xsd" );
            }catch ( Throwable t ){
                LOGGER.error(responseXmlTree.getTreeString() + ": " + t.getMessage(), t );
                XmlTree errorResponseXmlTree = XmlRdtHelper.createErrorMessage(XmlRdtErrorCode.INVALID_XML_RESPONSE, t, xmlRdtMessage, _context);
                return errorResponseXmlTree;
            }
        }
        return responseXmlTree;
  }

  @NotNull
  public IEcn4Context getContext() {
    return _context;
  }

  /**
   * The request with the value of every PASS attribute masked, so it can be logged without the
   * user's password.
   */
  @NotNull
  private static String maskPasswords( @NotNull String inRequestMessage ) {
    return PASSWORD.matcher( inRequestMessage ).replaceAll( XmlRdtUser.ATTRIBUTE_PASS + "='****'" );
  }

  private static final Pattern PASSWORD = Pattern.compile( "\\b" + XmlRdtUser.ATTRIBUTE_PASS + "\\s*=\\s*('[^']*'|\"[^\"]*\")" );
  private static final Logger LOGGER = Logger.getLogger( XmlRdtRequestProcessor.class );

}
