package com.talbero.ecn4.xmlrdt.impl;

import com.google.common.base.Joiner;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.extensions.ResourceBundleLoader;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.StorageIndex;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.TbdUnitHandler;
import com.talbero.ecn4.model.impl.TbdUnitNaturalKey;
import com.talbero.ecn4.model.impl.UnitAndPosition;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.util.AbstractTask;
import com.talbero.ecn4.util.CheLocale;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IKeyGenerator;
import com.talbero.ecn4.util.ITaskScheduler;
import com.talbero.ecn4.util.QuadrupleValue;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.ecn4.xmlrdt.api.filters.IJobListFilter;
import com.talbero.ecn4.xmlrdt.forms.IXmlRdtForm;
import com.talbero.ecn4.xmlrdt.forms.IXmlRdtFormHandler;
import com.talbero.ecn4.xmlrdt.forms.IXmlRdtFormManager;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachine;
import com.talbero.framework.util.DateUtil;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.talbero.ecn4.xmlrdt.impl.StateAttributeKey.CHE_MESSAGE;
import static com.talbero.ecn4.xmlrdt.impl.StateAttributeKey.CONTAINER_MESSAGE;
import static com.talbero.ecn4.xmlrdt.impl.StateAttributeKey.JOB_LIST_FILTER_TYPE_NAME;
import static com.talbero.ecn4.xmlrdt.impl.StateAttributeKey.JOB_LIST_FILTER_TYPE_PARAMETER;
import static com.talbero.ecn4.xmlrdt.impl.StateAttributeKey.LAST_JOB_LIST_FILTER_TYPE_NAME;
import static com.talbero.ecn4.xmlrdt.impl.StateAttributeKey.LAST_JOB_LIST_FILTER_TYPE_PARAMETER;
import static com.talbero.ecn4.xmlrdt.impl.StateAttributeKey.LAST_REQUEST_TIME;
import static com.talbero.ecn4.xmlrdt.impl.StateAttributeKey.LAST_RESPONSE;
import static com.talbero.ecn4.xmlrdt.impl.StateAttributeKey.LAST_RESPONSE_TIME;
import static com.talbero.ecn4.xmlrdt.impl.StateAttributeKey.LOCALE;
import static com.talbero.ecn4.xmlrdt.impl.StateAttributeKey.REHANDLED_CONTAINER_IDS;
import static com.talbero.ecn4.xmlrdt.impl.XmlRdtResponseMessageType.TYPE_1599;
import static com.talbero.ecn4.xmlrdt.impl.XmlRdtResponseMessageType.TYPE_1699;

/**
 * Common functions for XmlRdt processing.
 * 
 */
public final class XmlRdtHelper
{
  /**
   * Disable construction.
   */
  private XmlRdtHelper()
  {
  }

  /**
   * Sends {@code inInputMessage} to the State Machine to push message to a Che(s).
   * 
   * @param inInputMessage input xml message
   * @param inEcn4Context the ECN4 context
   */
  public static void broadcastMessage(@NotNull final  String inInputMessage, @NotNull final IEcn4Context inEcn4Context)
  {
    ITaskScheduler taskScheduler = inEcn4Context.getTaskScheduler();
    String uniqueString = Ecn4Util.getUniqueString();
    String taskId = Ecn4Util.getUniqueTaskId(uniqueString, BROADCAST_MESSAGE_GROUP);
    // The push runs later as a scheduled task in the broadcast group, so the caller does not wait
    // for the state machine to process the message.
    taskScheduler.addTask(new AbstractTask(taskId, BROADCAST_MESSAGE_GROUP, "push message")
    {
      @Override
      public void execute()
      {
        pushMessage(inInputMessage, inEcn4Context);
      }
    });
  }

  /**
   * Sends {@code inInputMessage} to the State Machine to push message to a Che(s).
   * @param inInputMessage input xml string
   * @param inContext the ECN4 context
   */
  public static void pushMessage(@NotNull final String inInputMessage, @NotNull final IEcn4Context inContext)
  {
    XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(inInputMessage);
    XmlRdtStateMachineBridge xmlRdtStateMachineBridge = new XmlRdtStateMachineBridge(inContext);
    xmlRdtStateMachineBridge.feedMessageForStateTransition(xmlRdtMessage, true);
  }

  /**
   * Broadcasts current use case workflow message to the pushed Che.
   *
   * @param inCheNaturalKey the Che pushed message broadcast target
   * @param inContext the ECN4 context
   */
  public static void broadcastCurrentCheState(@NotNull final CheNaturalKey inCheNaturalKey, @NotNull final IEcn4Context inContext)
  {
    String uniqueString = Ecn4Util.getUniqueString();
    String taskId = Ecn4Util.getUniqueTaskId(uniqueString, BROADCAST_MESSAGE_GROUP);
    ITaskScheduler taskScheduler = inContext.getTaskScheduler();
    taskScheduler.addTask(new AbstractTask(taskId, BROADCAST_MESSAGE_GROUP, String.format("push Che >%s< state message", inCheNaturalKey))
    {
      @Override
      public void execute()
      {
        try
        {
          // An Ecn4Exception is logged rather than thrown, because nothing is left to receive it
          // once the task runs on the scheduler.
          pushCurrentState(inCheNaturalKey, inContext);
        }
        catch (Ecn4Exception e)
        {
          String errorMessage = String.format("Error pushing the current state for Che >%s< ", inCheNaturalKey);
          LOGGER.error(Ecn4Util.buildErrorMessage(errorMessage, e), e);
        }
      }
    });
  }
  /**
   * Pushes out the current state for the identified Che.
   * @throws Ecn4Exception if the response message could not be pushed out
   */
  public static void pushCurrentState(@NotNull final CheNaturalKey inCheNaturalKey, @NotNull final IEcn4Context inContext) throws Ecn4Exception
  {
    XmlTree responseXmlTree = getCurrentState(inCheNaturalKey, inContext);
    pushXmlMessage(inCheNaturalKey, responseXmlTree, inContext);
  }

  /**
   * Returns the current state for the Che identified by the naturalKey.
   *
   * @param inCheNaturalKey key of the Che that needs current state
   * @param inContext the ECN4 context
   *
   * @return the current XmlTree
   */
  public static XmlTree getCurrentState(@NotNull CheNaturalKey inCheNaturalKey, @NotNull IEcn4Context inContext)
  {
    // Note locale does not depend on the message
    CheLocale.set(XmlRdtHelper.<Locale>getStateAttribute(inCheNaturalKey, LOCALE, inContext));
    // Feed state machine with ping message to get the current state
    XmlRdtMessage xmlRdtMessage = createPingMessage(inCheNaturalKey, inContext);
    XmlRdtStateMachineBridge xmlRdtStateMachineBridge = new XmlRdtStateMachineBridge(inContext);
    // The ping gets the response for the Che's current state without the Che having sent a request
    // itself.
    XmlTree responseXmlTree = xmlRdtStateMachineBridge.feedMessageForCurrentResponse(xmlRdtMessage, true);
    return responseXmlTree;
  }

  /**
   *  Returns the current state for the Che identified by the naturalKey.
   *
   * @param inCheNaturalKey key of the Che that needs current state
   * @param inContext the ECN4 context
   * @param inXmlRdtMessage XmlRdt Message received from RDT
   * @return the current state for the Che identified by the naturalKey.
   */
  public static XmlTree getCurrentStateSynch(@NotNull CheNaturalKey inCheNaturalKey, @NotNull IEcn4Context inContext,
                                             final @NotNull XmlRdtMessage inXmlRdtMessage)
  {
    CheLocale.set(XmlRdtHelper.<Locale>getStateAttribute(inCheNaturalKey, LOCALE, inContext));
    XmlRdtStateMachineBridge xmlRdtStateMachineBridge = new XmlRdtStateMachineBridge(inContext);
    XmlTree responseXmlTree = xmlRdtStateMachineBridge.feedMessageForCurrentResponse(inXmlRdtMessage, false);
    return responseXmlTree;
  }

  /**
   * Creates Ping message requesting current state
   *
   * @param inCheNaturalKey Newly pushed Che naturalKey
   * @param inContext the ECN4 context
   *
   * @return Ping message for current state request
   */
  @NotNull
  static XmlRdtMessage createPingMessage(@NotNull CheNaturalKey inCheNaturalKey, @NotNull IEcn4Context inContext)
  {
    // Create synthetic Ping message
    IXmlRdtManager xmlRdtManager = inContext.getXmlRdtManager();
    IKeyGenerator keyGenerator = xmlRdtManager.getKeyGenerator();
    // Message type 2630 is used as a ping. The MSID comes from the manager's key generator, so
    // each ping has a fresh id.
    String messageType = "2630";
    String messageId = String.valueOf(keyGenerator.nextKey());
    String inputMsg = new StringBuilder()
        .append("<message")
        .append(" type=\'").append(messageType).append("\'")
        .append(" MSID=\'").append(messageId).append("\'>\n")
        .append("  <che CHID=\'").append(inCheNaturalKey).append("\'/>\n")
        .append("</message>").toString();
    XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(inputMsg);
    return xmlRdtMessage;
  }

  /**
   * Broadcasts {@code inResponseXmlTree} to the Che with natural key {@code inCheNaturalKey}.
   *
   * @param inCheNaturalKey the Che pushed message broadcast target
   * @param inResponseXmlTree XML message to be pushed out
   * @param inContext the ECN4 context
   */
  public static void broadcastXmlMessage(@NotNull final CheNaturalKey inCheNaturalKey,
                                         @NotNull final XmlTree inResponseXmlTree,
                                         @NotNull final IEcn4Context inContext)
  {
    String uniqueString = Ecn4Util.getUniqueString();
    String taskId = Ecn4Util.getUniqueTaskId(uniqueString, BROADCAST_MESSAGE_GROUP);
    ITaskScheduler taskScheduler = inContext.getTaskScheduler();
    taskScheduler.addTask(new AbstractTask(taskId, BROADCAST_MESSAGE_GROUP, String.format("push Che >%s< message", inCheNaturalKey))
    {
      @Override
      public void execute()
      {
        try
        {
          pushXmlMessage(inCheNaturalKey, inResponseXmlTree, inContext);
        }
        catch (Ecn4Exception e)
        {
          String errorMessage = String.format("Error pushing XML message for Che >%s< ", inCheNaturalKey);
          LOGGER.error(Ecn4Util.buildErrorMessage(errorMessage, e), e);
        }
      }
    });
  }

  /**
   * Pushes {@code inResponseXmlTree} onto the Che with natural key {@code inCheNaturalKey}.
   * <p/>
   * The push is skipped if the message equals the last response sent to the Che.
   *
   * @param inCheNaturalKey the Che pushed message broadcast target
   * @param inResponseXmlTree XML message to be pushed out
   * @param inContext the ECN4 context
   *
   * @throws Ecn4Exception If failed while generating a response XML tree 
   */
  static void pushXmlMessage(@NotNull final CheNaturalKey inCheNaturalKey,
                             @NotNull final XmlTree inResponseXmlTree,
                             @NotNull final IEcn4Context inContext) throws Ecn4Exception
  {
    // If no changes in XmlTree state and pushed message are redundant
    String comparableResponseMessage = inResponseXmlTree.getComparableTreeString();
    String responseMessage = inResponseXmlTree.getTreeString();
    String lastResponseMessage = getStateAttribute(inCheNaturalKey, LAST_RESPONSE, "", inContext);
    // The comparison uses the comparable form of the tree, because setLastResponse stores that
    // form and not the full tree string, so the two sides are always built the same way.
    if (comparableResponseMessage.equals(lastResponseMessage))
    {
      String logMessage = "..Abort redundant push to Che >%s< of XmlRdt message '%s'";
      Ecn4Util.logTruncatedMessage(LOGGER, responseMessage, inCheNaturalKey, logMessage);
      // A skipped push still refreshes the last response time, so the stored time shows when the
      // Che's state was last confirmed, even when nothing new was sent.
      setLastResponseTime(inCheNaturalKey, inContext);
      return;
    }

    String pushLogMessage = "..Pushing out to Che >%s< XmlRdt message '%s'";
    Ecn4Util.logTruncatedMessage(LOGGER, responseMessage, inCheNaturalKey, pushLogMessage);
    XmlRdtEnvelope xmlRdtEnvelope = new XmlRdtEnvelope();
    try
    {
      xmlRdtEnvelope.setMessage(responseMessage);
    }
    catch (IOException ioe)
    {
      throw new Ecn4Exception("Form update has failed: Unable to create XmlRdt response message to push out", ioe);
    }

    IXmlRdtManager xmlRdtManager = inContext.getXmlRdtManager();
    xmlRdtManager.pushMessage(inCheNaturalKey, xmlRdtEnvelope);

    // The last response is stored only after the manager has accepted the message. If building the
    // envelope throws, the old value stays, and the next attempt is not treated as a redundant
    // push.
    setLastResponse(inCheNaturalKey, inResponseXmlTree, inContext);
  }

  /**
   * Creates an error message from a given {@code inErrorCode}.
   *
   * @param inErrorCode the error code
   * @param inThrowable originating exception
   * @param inInputXmlRdtMessage the input message that originated this error.
   * @param inContext the ECN4 context
   *
   * @return error message
   */
  @NotNull
  public static XmlTree createErrorMessage(@NotNull XmlRdtErrorCode inErrorCode, @NotNull Throwable inThrowable,
                                           @NotNull final XmlRdtMessage inInputXmlRdtMessage, @NotNull IEcn4Context inContext)
  {
    XmlRdtMessageWrapper xmlRdtMessageWrapper = new XmlRdtMessageWrapper(inInputXmlRdtMessage);
    String messageId = xmlRdtMessageWrapper.getMessage().getMessageId();
    XmlRdtChe xmlRdtChe= xmlRdtMessageWrapper.getChe();
    CheNaturalKey cheId = xmlRdtChe != null ? xmlRdtChe.getCheId() : null;
    XmlRdtError error = XmlRdtError.create(inErrorCode, inThrowable, messageId, inThrowable.getMessage());
    XmlTree errorMessage = createErrorMessage(error, messageId, cheId, false, inContext);
    return errorMessage;
  }

  /**
   * Pattern to extract the message id from the input message.
   */
  private static final Pattern MESSAGE_ID_PATTERN = Pattern.compile(".*MSID=.(\\d+).*");

  /**
   * Creates an error message without a che, based on a given {@code inErrorCode} and {@code inInputMessage}.
   *
   * @param inErrorCode the error code
   * @param inThrowable originating exception
   * @param inInputMessage the input message that originated this error.
   * @param inContext the ECN4 context
   *
   * @return error message
   */
  @NotNull
  public static XmlTree createErrorMessage(@NotNull XmlRdtErrorCode inErrorCode, @NotNull Throwable inThrowable,
                                           @NotNull String inInputMessage, @NotNull IEcn4Context inContext)
  {
    String messageId = null;
    // matches() needs the pattern to cover the whole string, and "." does not match a line break,
    // so input that spans several lines yields no id. In that case the error message gets the "-0"
    // MSID default.
    Matcher matcher = MESSAGE_ID_PATTERN.matcher(inInputMessage);
    if (matcher.matches())
    {
      messageId = matcher.group(1);
    }
    XmlRdtError error = XmlRdtError.create(inErrorCode, inThrowable, messageId, inThrowable.getMessage());
    XmlTree errorMessage = createErrorMessage(error, messageId, null, false, inContext);
    return errorMessage;
  }

  /**
   * Creates an error message from the {@code inError}.
   *
   * @param inError the error
   * @param inMessageId id of input message that caused this error
   * @param inCheId che id
   * @param inIsPushMessage true if and only if the error message is targeted to broadcast.
   * @param inContext the ECN4 context
   *
   * @return error message
   */
  @NotNull
  private static XmlTree createErrorMessage(@NotNull XmlRdtError inError, @Nullable String inMessageId,
                                            @Nullable CheNaturalKey inCheId, boolean inIsPushMessage,
                                            @NotNull IEcn4Context inContext)
  {
    Element responseMessage = new Element("message");
    // Type 1699 is used when a Che is known and type 1599 when it is not. Only the 1699 form has a
    // che element and a formId, and the errmsg element is nested under the che element instead of
    // the message element.
    XmlRdtResponseMessageType responseMessageType = inCheId != null ? TYPE_1699 : TYPE_1599;
    responseMessage.setAttribute("type", responseMessageType.getXmlRdtString());
    responseMessage.setAttribute("ack", inIsPushMessage ? "N" : "Y");
    // If message id is null, then for now use '-0'; which is invalid, so good as a default.
    responseMessage.setAttribute("MSID", inMessageId != null ? inMessageId : "-0");
    Element errorParentElement = responseMessage;
    if (inCheId != null)
    {
      Element cheElement = new Element("che");
      cheElement.setAttribute("CHID", inCheId.value());
      cheElement.setAttribute("locale", CheLocale.get().toString());
      responseMessage.addContent(cheElement);
      errorParentElement = cheElement;
      // The formId comes from the Che's current state, so this looks up the state machine for the
      // given Che id.
      StateMachine stateMachine = inContext.getXmlRdtManager().getStateMachine(inCheId);
      StateId state = stateMachine.getCurrentState();
      responseMessage.setAttribute("formId", state.getName());
    }
    Element errorElement = new Element("errmsg");
    errorElement.setAttribute("msgID", String.valueOf(inError.getId()));
    errorElement.setText(inError.getDescription());
    errorParentElement.addContent(errorElement);
    Document errorMessage = new Document(responseMessage);
    XmlTree errorXmlTree = new XmlTree(errorMessage);
    return errorXmlTree;
  }

  /**
   * Creates an XMLTree which is the response message representation for the form of the current state.
   * <p/>
   * It is an XML message which complies to the RDT spec.
   * @param inCheId the che id
   * @param inXmlRdtMessage XML message received from RDT
   * @param inIsPushMessage true if and only if the output message is targeted to broadcast.
   * @param inContext the ECN4 context
   * 
   * @return the current state form as a XMLTree
   */
  @NotNull
  public static XmlTree createResponseForCurrentState(@NotNull CheNaturalKey inCheId,
                                                      @NotNull XmlRdtMessage inXmlRdtMessage,
                                                      boolean inIsPushMessage,
                                                      @NotNull IEcn4Context inContext)
  {
    IXmlRdtManager xmlRdtManager = inContext.getXmlRdtManager();
    IXmlRdtFormManager formManager = xmlRdtManager.getFormManager();
    StateMachine stateMachine = xmlRdtManager.getStateMachine(inCheId);
    StateId currentState = stateMachine.getCurrentState();
    String currentStateName = currentState.getName();
    // INITIAL has no form of its own, so FORM_LOGIN is served in its place. The check compares
    // names without regard to case.
    if (StateId.INITIAL.toString().equalsIgnoreCase(currentState.toString()))
    {
      String warnBadPushState = String
          .format("Creating %s response for CHE >%s< passing %s instead", StateId.INITIAL.toString(), inCheId, "FORM_LOGIN");
      LOGGER.warn(warnBadPushState);
    }

    // For INITIAL state return Form Login by default
    IXmlRdtForm currentForm = StateId.INITIAL.toString().equalsIgnoreCase(currentState.toString()) ? formManager.getForm("FORM_LOGIN") :
        formManager.getForm(currentStateName);

    if (currentForm == null)
    {
      // This is reached when no form is registered under the current state's name.
      throw new IllegalArgumentException(String.format("Form >%s< does not exist: %s", currentStateName, inXmlRdtMessage.getMessageId()));
    }
    try
    {
      IXmlRdtFormHandler formHandler = currentForm.getHandler();
      XmlTree xmlTree = formHandler.createResponse(inCheId, inXmlRdtMessage.getMessageId(), inIsPushMessage, currentForm, inContext);
      return xmlTree;
    }
    catch (Throwable t)
    {
      String errorMessage = String.format("Creating current state form %s for CHE >%s< in state [%s] has failed",
                                          currentForm.getId(), inCheId, currentStateName);
      Ecn4Util.logException(t, errorMessage, LOGGER);
      XmlRdtChe che = inXmlRdtMessage.getChe();
      CheNaturalKey cheId = che != null ? che.getCheId() : null;
      XmlRdtError error = createFormCreationError(inXmlRdtMessage.getMessageId(),
                                                  currentForm.getId(),
                                                  currentStateName, t);
      XmlTree errorXmlTree = createErrorMessage(error, inXmlRdtMessage.getMessageId(), cheId, inIsPushMessage, inContext);
      return errorXmlTree;
    }
  }

  /**
   *
   * @param inMessageId message id of the message being processed
   * @param inFormId form id of new form
   * @param inCurrentStateName current state being processed
   * @param inThrowable the cause (should be {@link XmlRdtException}). 
   *
   * @return an xml rdt error from a given exception.
   */
  @NotNull
  private static XmlRdtError createFormCreationError(@Nullable String inMessageId, @NotNull String inFormId, @NotNull String inCurrentStateName,
                 @NotNull Throwable inThrowable)
  {
    XmlRdtError error;
    // The XmlRdtException is looked for only on the throwable itself and on its direct cause. A
    // deeper cause falls through to the generic form creation error.
    if (inThrowable instanceof XmlRdtException)
    {
      XmlRdtException xmlRdtException = (XmlRdtException) inThrowable;
      error = xmlRdtException.getError();
    }
    else if (inThrowable.getCause() instanceof XmlRdtException)
    {
      XmlRdtException xmlRdtException = (XmlRdtException) inThrowable.getCause();
      error = xmlRdtException.getError();
    }
    else
    {
      // Cannot distinguish the cause, just put together a generic error
      error = XmlRdtError.create(XmlRdtErrorCode.STATE_TRANSITION_CURRENT_FORM_CREATION_FAILURE, inThrowable,
                                                    inCurrentStateName, inFormId, inMessageId);
    }
    return error;
  }


  /**
   * Returns the error for a particular {@code CheNaturalKey}.
   * <p/>
   *
   * @param inCheNaturalKey che
   * @param inContext the ECN4 context
   *
   * @return error message
   */
  @Nullable
  public static XmlRdtError getErrorState(@NotNull CheNaturalKey inCheNaturalKey, @NotNull IEcn4Context inContext)
  {
    IStateContext stateContext = getStateContext(inCheNaturalKey, inContext);
    return stateContext.getRequestAttribute(StateRequestAttributeKey.ERROR);
  }

  /**
   * Sets the error state for a given {@code inCheID}.
   * <p/>
   * Error State could be overwritten
   *
   * @param inCheID the che id
   * @param inError error state of xml rdt
   * @param inContext the ECN4 context
   */
  public static void setErrorState(@NotNull CheNaturalKey inCheID, @NotNull XmlRdtError inError, @NotNull IEcn4Context inContext)
  {
    IStateContext stateContext = getStateContext(inCheID, inContext);
    stateContext.setRequestAttribute(StateRequestAttributeKey.ERROR, inError);
  }

  /**
   * Clears the error state of a Che.
   *
   * @param inCheId che id
   * @param inContext the ECN4 context
   */
  public static void clearErrorState(@NotNull CheNaturalKey inCheId, @NotNull IEcn4Context inContext)
  {
    IStateContext stateContext = getStateContext(inCheId, inContext);
    stateContext.clearRequestAttribute(StateRequestAttributeKey.ERROR);
  }

  /**
   * Returns the RDT user alert message that will be displayed at the screen.
   *
   * @param inCheNaturalKey che
   * @param inContext the ECN4 context
   *
   * @return user message for che
   */
  @Nullable
  public static XmlRdtError getUserMessage(@NotNull CheNaturalKey inCheNaturalKey, @NotNull IEcn4Context inContext)
  {
    IStateContext stateContext = getStateContext(inCheNaturalKey, inContext);
    return stateContext.getRequestAttribute(StateRequestAttributeKey.USER_MESSAGE);
  }

  /**
   * Sets user message for a {@code inCheId}.
   * <p/>
   * User alerts update on the screen of RDT. Alert could be overwritten
   * @param inCheID the che id
   * @param inError user alert of Xml Rdt
   * @param inContext the ECN4 context
   */
  public static void setUserMessage(@NotNull CheNaturalKey inCheID, @NotNull XmlRdtError inError, @NotNull IEcn4Context inContext)
  {
    IStateContext stateContext = getStateContext(inCheID, inContext);
    stateContext.setRequestAttribute(StateRequestAttributeKey.USER_MESSAGE, inError);
  }

  /**
   * Clears the request user message of a {@link StateMachine} context.
   *
   * @param inCheId che
   * @param inContext the ECN4 context
   */
  public static void clearReqUserMessage(@NotNull CheNaturalKey inCheId, @NotNull IEcn4Context inContext)
  {
    IStateContext stateContext = getStateContext(inCheId, inContext);
    stateContext.clearRequestAttribute(StateRequestAttributeKey.USER_MESSAGE);
  }

  /**
   * Clears the user message state of a {@link StateMachine} context.
   *
   * @param inNaturalKey of the che
   * @param inContext the ECN4 context
   */
  public static void clearUserMessage(CheNaturalKey inNaturalKey, IEcn4Context inContext)
  {
    getStateContext(inNaturalKey, inContext).clearAttribute(StateAttributeKey.STATE_USER_MESSAGE);
  }

  /**
   * Retrieves a {@link StateAttributeKey} attribute from a {@link StateMachine} context.
   *
   * @param inCheNaturalKey key of target Che
   * @param inKey the key of the attribute to retrieve
   * @param inContext the ECN4 context
   *
   * @return the requested attribute value or null
   */
  @Nullable
  public static <T> T getStateAttribute(@NotNull CheNaturalKey inCheNaturalKey, @NotNull StateAttributeKey inKey,
                                    @NotNull IEcn4Context inContext)
  {
    IStateContext stateContext = getStateContext(inCheNaturalKey, inContext);
    // This is an unchecked cast, so a caller that asks for the wrong type gets a
    // ClassCastException where the value is used, not here.
    return (T)stateContext.getAttribute(inKey);
  }

  /**
   * Retrieves a {@link StateAttributeKey} attribute from a {@link StateMachine} context.
   *
   * @param inCheNaturalKey key of target Che
   * @param inKey the key of the attribute to retrieve
   * @param inDefault value  to return if nothing is found for the key
   * @param inContext the ECN4 context
   *
   * @return the requested attribute value or default value
   */
  @NotNull
  public static <T> T getStateAttribute(@NotNull CheNaturalKey inCheNaturalKey, @NotNull StateAttributeKey inKey,
                                    @NotNull T inDefault, @NotNull IEcn4Context inContext)
  {
    IStateContext stateContext = getStateContext(inCheNaturalKey, inContext);
    return stateContext.getAttribute(inKey, inDefault);
  }

  /**
   * Clears a {@link StateAttributeKey} attribute from a {@link StateMachine} context.
   *
   * @param inCheNaturalKey key of target Che
   * @param inKey the key of the attribute to clear
   * @param inContext the ECN4 context
   *
   * @return if it was set, the inKey attribute value or null
   */
  @Nullable
  public static <T> T clearStateAttribute(@NotNull CheNaturalKey inCheNaturalKey, @NotNull StateAttributeKey inKey,
                                    @NotNull IEcn4Context inContext)
  {
    IStateContext stateContext = getStateContext(inCheNaturalKey, inContext);
    return (T) stateContext.clearAttribute(inKey);
  }

  /**
   * Sets an {@link StateAttributeKey} attribute to a {@link StateMachine} context.
   *
   * @param inCheNaturalKey key of target Che
   * @param inKey the key of the attribute to set
   * @param inValue the value of the attribute to set
   * @param inContext the ECN4 context
   */
  public static void setStateAttribute(@NotNull CheNaturalKey inCheNaturalKey, @NotNull StateAttributeKey inKey,
                                    @Nullable Object inValue, @NotNull IEcn4Context inContext)
  {
    IStateContext stateContext = getStateContext(inCheNaturalKey, inContext);
    stateContext.setAttribute(inKey, inValue);
  }

  /**
   * Retrieves a {@link StateRequestAttributeKey} attribute from a {@link StateMachine} context.
   *
   * @param inCheNaturalKey key of target Che
   * @param inKey the key of the attribute to retrieve
   * @param inContext the ECN4 context
   *
   * @return the requested attribute value or null
   */
  @Nullable
  public static <T> T getStateRequestAttribute(@NotNull CheNaturalKey inCheNaturalKey, @NotNull StateRequestAttributeKey inKey,
                                 @NotNull IEcn4Context inContext)
  {
    IStateContext stateContext = getStateContext(inCheNaturalKey, inContext);
    return (T) stateContext.getRequestAttribute(inKey);
  }

  /**
   * Sets an {@link StateRequestAttributeKey} attribute to a {@link StateMachine} context.
   *
   * @param inCheNaturalKey key of target Che
   * @param inKey the key of the attribute to set
   * @param inValue the value of the attribute to set
   * @param inContext the ECN4 context
   */
  public static void setStateRequestAttribute(@NotNull CheNaturalKey inCheNaturalKey, @NotNull StateRequestAttributeKey inKey,
                                 @NotNull Object inValue, @NotNull IEcn4Context inContext)
  {
    IStateContext stateContext = getStateContext(inCheNaturalKey, inContext);
    stateContext.setRequestAttribute(inKey, inValue);
  }

  /**
   * Retrieves all {@link StateRequestAttributeKey} attributes of a {@link StateMachine} context.
   *
   * @param inCheNaturalKey key of target Che
   * @param inContext the ECN4 context
   *
   * @return the {@code Map} of all attributes
   */
  @NotNull
  public static Map<StateRequestAttributeKey, Object> getStateRequestAttributes(@NotNull CheNaturalKey inCheNaturalKey,
                                                                                @NotNull IEcn4Context inContext)
  {
    IStateContext stateContext = getStateContext(inCheNaturalKey, inContext);
    return stateContext.getRequestAttributes();
  }

  /**
   * Sets all {@link StateRequestAttributeKey} attributes of a {@link StateMachine} context.
   *
   * @param inCheId key of target Che
   * @param inRequestAttributes attributes to set in the context
   * @param inContext the ECN4 context
   */
  public static void setStateRequestAttributes(@NotNull CheNaturalKey inCheId,
                                               @NotNull Map<StateRequestAttributeKey, Object> inRequestAttributes,
                                               @NotNull IEcn4Context inContext)
  {
    IStateContext stateContext = getStateContext(inCheId, inContext);
    stateContext.setRequestAttributes(inRequestAttributes);
  }

  /**
   * Clears all {@link StateRequestAttributeKey} attributes of a {@link StateMachine} context.
   *
   * @param inCheId key of target Che
   * @param inContext the ECN4 context
   *
   * @return the attributes cleared from the context
   */
  public static Map<StateRequestAttributeKey, Object> clearStateRequestAttributes(@NotNull CheNaturalKey inCheId,
                                                                                  @NotNull IEcn4Context inContext)
  {
    IStateContext stateContext = getStateContext(inCheId, inContext);
    return stateContext.clearRequestAttributes();
  }

  /**
   * Returns the current state context for the state machine identified by the naturalKey.
   *
   * @param inCheNaturalKey key of the Che that needs context
   * @param inContext the ECN4 context
   *
   * @return the state context for the Che identified by the naturalKey
   *
   */
  @NotNull
  public static IStateContext getStateContext(@NotNull CheNaturalKey inCheNaturalKey, @NotNull IEcn4Context inContext)
  {
    IXmlRdtManager xmlRdtManager = inContext.getXmlRdtManager();

    // Obtain State Machine
    StateMachine stateMachine = xmlRdtManager.getStateMachine(inCheNaturalKey);

    IStateContext stateContext = stateMachine.getStateContext();
    return stateContext;
  }

  /**
   * Updates Che operator message.
   * <p/>
   * Only manual (non automated) <code>Che</code>s are accepted.
   *
   * @param inCheNaturalKey the che natural key whose message needs updating
   * @param inMessage the new Che operator message to push to device;
   *        a <code>null</code> or blank string will clear the existing message.
   * @param inContext the ECN4 context
   */
  public static void setCheMessage(@NotNull final CheNaturalKey inCheNaturalKey, @NotNull String inMessage,
                                   @NotNull final IEcn4Context inContext)
  {
    AbstractAction<Che> action = new AbstractReadAction<Che>(inContext)
    {
      @Override
      protected void run(ActionResult<Che> inResult)
      {
        CheHandler cheHandler = new CheHandler(inContext);
        Che che = cheHandler.getCheByNaturalKey(inCheNaturalKey);
        if (che == null)
        {
          throw new IllegalArgumentException(String.format("No che found with natural key >%s<", inCheNaturalKey));
        }
        if (CheKind.isAutomatedEquipment(che.getCheKind()))
        {
          throw new IllegalArgumentException(String.format("The che >%s< is automated equipment", inCheNaturalKey));
        }
        // A replica of the Che is returned so it can be read outside the read action. If the Che
        // is missing or automated, an IllegalArgumentException is stored in the action result and
        // thrown again by throwExceptionIfExists.
        inResult.setResultValue((Che) che.replicate(0));
      }
    };
    ActionResult<Che> actionResult = action.execute();
    actionResult.throwExceptionIfExists();
    Che che = actionResult.getResultValue();
    // These asserts restate what the read action already guarantees when it returns without an
    // exception.
    assert che != null;
    assert !CheKind.isAutomatedEquipment(che.getCheKind());

    IStateContext stateContext = getStateContext(inCheNaturalKey, inContext);
    // The state context stays blocked while the Che message attribute is changed and the current
    // state is pushed. The finally block unblocks it even if the push throws, and an Ecn4Exception
    // from the push is logged here rather than passed on.
    stateContext.block();
    if (StringUtils.isBlank(inMessage))
    {
      XmlRdtHelper.clearStateAttribute(inCheNaturalKey, CHE_MESSAGE, inContext);
    }
    else
    {
      XmlRdtHelper.setStateAttribute(inCheNaturalKey, CHE_MESSAGE, inMessage, inContext);
    }
    try
    {
      XmlRdtHelper.pushCurrentState(inCheNaturalKey, inContext);
    }
    catch (Ecn4Exception e)
    {
      String errorMessage = String.format("Error pushing the current state for CHE >%s< ", inCheNaturalKey);
      LOGGER.error(Ecn4Util.buildErrorMessage(errorMessage, e), e);
    }
    finally
    {
      stateContext.unblock();
    }

  }

  /**
   * Returns "Y" if {@code XmlRdtBooleanValue} is true, otherwise return "N".
   *
   * @param inBooleanValue boolean value
   *
   * @return "Y" or "N" string representation
   */
  public static String getXmlRdtBooleanValue(boolean inBooleanValue)
  {
    String booleanString = inBooleanValue ? "Y" : "N";
    return booleanString;
  }

  /**
   * Returns the string value of the given Long value, if {@code AttributeValue} is null
   * then return the given {@code DefaultValue}
   *
   * @param inLongAttributeValue the value to check if null
   * @param inDefaultValue the default value
   *
   * @return string representation of the attribute value
   */
  public static String getAttributeValueString(@Nullable Long inLongAttributeValue, @NotNull String inDefaultValue)
  {
    if (inLongAttributeValue == null)
    {
      return inDefaultValue;
    }
    String stringAttribute = String.valueOf(inLongAttributeValue);
    return stringAttribute;
  }

  /**
   * Returns the action type of the message held in the state context
   *
   * @param inCheNaturalKey Che natural key
   * @param inContext  the ECN4 context
   * @return the action type, or null if there is no message
   */
  @Nullable
  public static XmlRdtActionType getActionType(@NotNull CheNaturalKey inCheNaturalKey, @NotNull IEcn4Context inContext)
  {
    IStateContext stateContext = getStateContext(inCheNaturalKey, inContext);

    XmlRdtMessageWrapper message = (XmlRdtMessageWrapper)stateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
    if (message == null)
    {
      if (LOGGER.isDebugEnabled())
      {
        LOGGER.debug(String.format("Couldn't find valid Message attribute from the state context for the current Che %s", inCheNaturalKey.toString()));
      }
      return null;
    }
    return message.getActionEnum();
  }

  /**
   * Returns the yard block type of the bin which contains the given {@code slot} name. Returns 0 if the
   * yard block type could not be determined from the slot
   *
   * @param inSlot slot name
   * @param inContext    the ECN4 context
   * @return yard block type
   */
  public static int getYardBlockTypeForSlot(@NotNull final String inSlot, @NotNull final IEcn4Context inContext)
  {
    AbstractReadAction<Integer> readAction = new AbstractReadAction<Integer>(inContext)
    {
      @Override
      protected void run(ActionResult<Integer> inResult)
      {
        String binName = StorageIndex.getBinNameForSlot(inSlot);
        IXpsYardBin yardBin = Ecn4Util.getBin(binName, inContext);
        // A slot whose bin cannot be found gives block type 0, as the javadoc states, instead of
        // an error.
        if (yardBin == null)
        {
          inResult.setResultValue(0);
          return;
        }
        IXpsYardBlock yardBlock = yardBin.getBlock();
        int yardBlockType = yardBlock.getBlockType();
        inResult.setResultValue(yardBlockType);
      }
    };

    ActionResult<Integer> result = readAction.execute();
    result.throwExceptionIfExists();
    Integer blockType = result.getResultValue();
    // The read action always sets a value when it succeeds, either 0 or the block type, so null is
    // not expected here.
    assert blockType != null : "Unexpected error trying to convert Integer block type, should not be 'null'";
    return blockType;
  }

  /**
   * Get the objects referenced by the message payload.
   *
   * @return {@link Che}, {@link TbdUnit}, list of {@link Container}, list of {@link WorkInstruction}
   */
  @Nullable
  public static QuadrupleValue<Che, TbdUnit, List<Container>, List<WorkInstruction>> getPayload(@NotNull final XmlRdtMessageWrapper inMessageWrapper, IEcn4Context inContext)
  {
    final CheNaturalKey cheName = inMessageWrapper.getCheName();
    final List<XmlRdtContainer> xmlRdtContainers = inMessageWrapper.getContainers();
    final TbdUnitNaturalKey tbdUnitID = inMessageWrapper.getTbdUnitId();
    final List<XmlRdtWorkInstruction> xmlRdtWorkInstructions = inMessageWrapper.getWorkInstructions();

    AbstractAction<QuadrupleValue<Che, TbdUnit, List<Container>, List<WorkInstruction>>> readAction = new AbstractReadAction<QuadrupleValue<Che, TbdUnit, List<Container>, List<WorkInstruction>>>(inContext)
    {
      @Override
      protected void run(ActionResult<QuadrupleValue<Che, TbdUnit, List<Container>, List<WorkInstruction>>> inResult)
      {

        CheHandler cheHandler = new CheHandler(inContext);
        Che che = cheHandler.getCheByNaturalKey(cheName);
        if (che == null)
        {
          // An unknown Che is stored as an exception in the action result, and
          // throwExceptionIfExists rethrows it below, so this method never returns a payload
          // without a Che.
          inResult.setException(new XmlRdtException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, cheName)));
          return;
        }

        ContainerHandler containerHandler = new ContainerHandler(inContext);
        List<Container> payloadContainers = new ArrayList<>();

        for (XmlRdtContainer xmlContainer : xmlRdtContainers)
        {
          ContainerNaturalKey containerNaturalKey = ContainerNaturalKey.get(xmlContainer.getEquipmentId());
          // A partial natural key can match several containers, and every match is added, so the
          // container list can be longer than the list of XML containers.
          List<Container> containers = containerHandler.getContainersByPartialNaturalKey(containerNaturalKey);
          for (Container container : containers)
          {
            payloadContainers.add(DomainObjectHandler.replicate(container, 0));
          }
        }

        TbdUnitHandler tbdUnitHandler = new TbdUnitHandler(inContext);
        // The TbdUnit is passed through as returned by the handler, without being replicated, and
        // may be null.
        TbdUnit tbdUnit = tbdUnitHandler.getTbdUnitByNaturalKey(tbdUnitID);
        WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);
        List<WorkInstruction> payloadWorkInstructions = new ArrayList<>();
        for (XmlRdtWorkInstruction xmlRdtWorkInstruction : xmlRdtWorkInstructions)
        {
          IKeyHolder<WorkInstruction> workInstructionKeyHolder = WorkInstructionKeyHolder.get(xmlRdtWorkInstruction.getWorkInstructionId());
          WorkInstruction workInstruction = workInstructionHandler.get(workInstructionKeyHolder);
          // Duplicate work instruction ids in the payload are added only once. The contains check
          // compares the handler's objects, while the list holds replicas, so it depends on how
          // WorkInstruction defines equality.
          if (workInstruction != null && !payloadWorkInstructions.contains(workInstruction))
          {
            payloadWorkInstructions.add(DomainObjectHandler.replicate(workInstruction, 0));
          }
        }
        QuadrupleValue<Che, TbdUnit, List<Container>, List<WorkInstruction>> result = new QuadrupleValue<>((Che) che.replicate(0),
                                                                                                            tbdUnit, payloadContainers, payloadWorkInstructions);
        inResult.setResultValue(result);
      }
    };
    ActionResult<QuadrupleValue<Che, TbdUnit, List<Container>, List<WorkInstruction>>> actionResult = readAction.execute();
    actionResult.throwExceptionIfExists();
    return actionResult.getResultValue();
  }

  /**
   * Check the input action type contains colon
   * Ex: LOAD:LOAD_CTRL
   * @param inActionType Action type
   * @return true if action type contains a colon
   */
  public static boolean actionTypeContainsColon(@NotNull String inActionType)
  {
    return inActionType.contains(":");
  }

  /**
   * Sets notification message for Lifted rehandle containers
   * 
   * @param inCheNaturalKey che ref
   * @param inStateContext
   *          that needs notification message
   * @param inContext the ECN4 context
   */
  public static void setLiftedRehandleMessage(@NotNull CheNaturalKey inCheNaturalKey, @NotNull IStateContext inStateContext,
                                              @NotNull IEcn4Context inContext)
  {
    if (!Ecn4Util.isPDSMessageEnabled(inContext))
    {
      if (LOGGER.isTraceEnabled())
      {
        LOGGER.trace(String.format("Pds user message is disabled for lift"));
      }
      return;
    }
    Collection<ContainerNaturalKey> rehandledContainerIds = XmlRdtHelper.getStateAttribute(
        inCheNaturalKey, REHANDLED_CONTAINER_IDS, inContext);
    // Nothing is set when no rehandled container ids are stored. Any existing user message is
    // appended as the reason, so it must be read before setUserMessage overwrites it.
    if (rehandledContainerIds != null && !rehandledContainerIds.isEmpty())
    {
      StringBuilder sb = new StringBuilder();
      XmlRdtError oldError = getUserMessage(inCheNaturalKey, inContext);
      Joiner joiner = Joiner.on(", ");
      sb.append(String.format(" rehandle(s) %s", joiner.join(rehandledContainerIds)));
      if (oldError != null)
      {
        sb.append(String.format(" because %s", oldError.getDescription()));
      }
      XmlRdtError xmlRdtUserMessage = XmlRdtError.create(XmlRdtErrorCode.CONTAINER_LIFTED, null, sb.toString());
      XmlRdtHelper.setUserMessage(inCheNaturalKey, xmlRdtUserMessage, inContext);
      inStateContext.setAttribute(CONTAINER_MESSAGE, xmlRdtUserMessage);
    }
  }

  /**
   * Sets user notification message for dropped rehandle containers
   * 
   * @param inUnitAndPositions
   *          with the new set of containers available to add/remove
   * @param inCheNaturalKey che ref
   * @param inContext the ECN4 context
   * @param inIsDropSuccess true if the drop succeeded, which adds the drop location to the message
   */
  public static void setDropRehandleMessage(List<UnitAndPosition> inUnitAndPositions,
                                            @NotNull CheNaturalKey inCheNaturalKey, @NotNull IEcn4Context inContext,
                                            Boolean inIsDropSuccess)
  {
    if (!Ecn4Util.isPDSMessageEnabled(inContext))
    {
      if (LOGGER.isTraceEnabled())
      {
        LOGGER.trace(String.format("Pds user message is disabled for drop"));
      }
      return;
    }
    final List<String> containerNaturalKeys = new ArrayList<>();
    final List<String> locationSlots = new ArrayList<>();
    Joiner joiner = Joiner.on(", ");

    // A null or empty list sets no message at all.
    if (inUnitAndPositions != null && !inUnitAndPositions.isEmpty())
    {
      for (UnitAndPosition inContainer : inUnitAndPositions)
      {
        final IUnit unit = inContainer.getUnit();
        // Entries without a unit are skipped, so the container and location lists stay the same
        // length and in the same order.
        if (unit != null)
        {
          containerNaturalKeys.add(unit.getEquipmentId());
          ActionResult<String> action = new AbstractReadAction<String>(inContext)
          {
            @Override
            protected void run(ActionResult<String> inResult)
            {
              // The slot is read inside a read action so the unit's location is looked up within
              // the action's scope.
              inResult.setResultValue(unit.getLocSlot(inContext));
            }
          }.execute();
          action.throwExceptionIfExists();
          locationSlots.add(action.getResultValue());
        }
      }

      // The drop location is added only when inIsDropSuccess is true; because the parameter is a
      // boxed Boolean, passing null throws a NullPointerException here when it is unboxed.
      String location = inIsDropSuccess ? ( " to " + String.format(joiner.join(locationSlots)) ) : "";
      // Set the notification message to Che
      XmlRdtError xmlRdtUserMessage = XmlRdtError.create(XmlRdtErrorCode.REHANDLE_CONTAINER_POSITION, null,
                                                         String.format(joiner.join(containerNaturalKeys)), location);
      XmlRdtHelper.setUserMessage(inCheNaturalKey, xmlRdtUserMessage, inContext);
      if (LOGGER.isDebugEnabled())
      {
        LOGGER.debug(String.format("container > %s < placed in > %s <", String.format(joiner.join(containerNaturalKeys)),
                                   String.format(joiner.join(locationSlots))));
      }
    }
  }

  /**
   * Parses {@code inLocaleString} to a valid java locale.
   * <p/>
   *
   * @param inLocaleString locale string value; either simple ("en") or explicit ("en_US" or "en-US")
   *
   * @return locale
   */
  @Nullable
  public static Locale parseLocale(@Nullable String inLocaleString)
  {
    if (StringUtils.isEmpty(inLocaleString))
    {
      return null;
    }

    // Both "_" and "-" act as separators, so "en_US" and "en-US" each split into two fields and
    // give the same Locale.
    String[] localeArgs = inLocaleString.split("[_-]");

    final int localeFieldCount = localeArgs.length;
    Locale locale;
    if (localeFieldCount == 1)
    {
      // A single field passes the whole original string to the Locale constructor, so "en" gives
      // the language-only locale "en".
      locale = new Locale(inLocaleString);
    }
    else if (localeFieldCount == 2)
    {
      locale = new Locale(localeArgs[0], localeArgs[1]);
    }
    else
    {
      // Three or more fields use only the first three, so "en_US_POSIX_X" becomes language "en",
      // country "US", variant "POSIX", and the fourth field is dropped.
      locale = new Locale(localeArgs[0], localeArgs[1], localeArgs[2]);
    }

    return locale;
  }

  /**
   * Switches the Locale for the current session.
   * <p/>
   *  It uses the language passed from XMLRDT message for the UI labels
   * @param inNaturalKey Name of the CHE
   * @param inXmlChe XMLRDT message attributes
   * @param inContext the ECN4 context
   *
   */
  public static void setLocaleLanguage(@NotNull CheNaturalKey inNaturalKey, @Nullable XmlRdtChe inXmlChe,
                                       @NotNull IEcn4Context inContext)
  {
    // When the XML Che or its locale is missing, the default locale is stored, so the LOCALE
    // attribute is always set after this call.
    Locale currentLocale = (inXmlChe == null) ? null : inXmlChe.getLocale();
    Locale locale;
    if (currentLocale != null)
    {
      locale = currentLocale;
    }
    else
    {
      locale = ResourceBundleLoader.DEFAULT_LOCALE;
    }

    // Save the Locale as per current language for Che
    setStateAttribute(inNaturalKey, LOCALE, locale, inContext);

    // Also save in the yard context
    CheLocale.set(locale);
  }

  /**
   * Sets the last response state to a given {@code inXmlMessage}, and attempts to
   * remove any push out tasks that have been queued up in the task scheduler.
   * @param inCheNaturalKey the CHE ID
   * @param inXmlMessage new last response state
   * @param inContext    the ECN4 context
  */
  static void setLastResponseAndClearFuturePushTasks(@NotNull CheNaturalKey inCheNaturalKey, @NotNull XmlTree inXmlMessage,
                                                     @NotNull IEcn4Context inContext)
  {
    // The last response is recorded first, so a push of the same content that starts later is
    // skipped as redundant by pushXmlMessage.
    setLastResponse(inCheNaturalKey, inXmlMessage, inContext);

    ITaskScheduler taskScheduler = inContext.getTaskScheduler();
    // The task id is built from the Che key and the "XmlRdtPush_DomainModel" group, so it can only
    // match a pending push task that was queued with the same id for this Che.
    String taskId = Ecn4Util.getUniqueTaskId(inCheNaturalKey.value(), "XmlRdtPush_DomainModel");
    if (taskScheduler.containsTaskId(taskId))
    {
      taskScheduler.removeTaskById(taskId);
    }
  }

  /**
   * Sets the last response state to a given {@code inXmlMessage}, and updates push time.
   *
   * @param inCheNaturalKey the CHE ID
   * @param inXmlMessage new last response state
   * @param inContext    the ECN4 context
   */
  static void setLastResponse(@NotNull CheNaturalKey inCheNaturalKey, @NotNull XmlTree inXmlMessage,
                              @NotNull IEcn4Context inContext)
  {
    setStateAttribute(inCheNaturalKey, LAST_RESPONSE, inXmlMessage.getComparableTreeString(), inContext);
    setLastResponseTime(inCheNaturalKey, inContext);
  }

  /**
   * Sets the time of the last push to <code>now</code>.
   *
   * @param inCheNaturalKey the CHE ID
   * @param inContext    the ECN4 context
   */
  static void setLastResponseTime(@NotNull CheNaturalKey inCheNaturalKey, @NotNull IEcn4Context inContext)
  {
    setStateAttribute(inCheNaturalKey, LAST_RESPONSE_TIME, System.currentTimeMillis(), inContext);
  }

  /**
   * Sets the <code>now</code> time that the CHE is requesting an update.
   *
   * @param inCheNaturalKey the CHE ID
   * @param inContext    the ECN4 context
   */
  static void setLastRequestTime(@NotNull CheNaturalKey inCheNaturalKey, @NotNull IEcn4Context inContext)
  {
    long nowInMS = System.currentTimeMillis();
    setStateAttribute(inCheNaturalKey, LAST_REQUEST_TIME, nowInMS, inContext);

    if (LOGGER.isTraceEnabled())
    {
      LOGGER.trace(String.format("Last requested time is >%s< for CheNaturalKey %s",
                                 DateUtil.getMillisecondFormattedDate(new Date(nowInMS)), inCheNaturalKey));
    }
  }

  /**
   * Gets when the CHE was last requested for an update.
   *
   * @param inCheNaturalKey the CHE ID
   * @param inContext    the ECN4 context
   * @return the last request time in milliseconds, or the current time if none was recorded
   */
  public static long getLastRequestTime(@NotNull CheNaturalKey inCheNaturalKey, @NotNull IEcn4Context inContext)
  {
    // When no request time is stored, the current time is returned, so a Che that has never sent a
    // request looks as if it just did.
    return getStateAttribute(inCheNaturalKey, LAST_REQUEST_TIME, System.currentTimeMillis(), inContext);
  }

  /**
   * Saves the joblist filter used by the user, unless it is the truck search filter.
   *
   * @param inCheNaturalKey   Name of the CHE
   * @param inContext         the ECN4 context
   */
  public static void setLastJobListFilter(@NotNull CheNaturalKey inCheNaturalKey, @NotNull IEcn4Context inContext)
  {
    CheHandler cheHandler = new CheHandler(inContext);
    IJobListFilter jobListFilter = cheHandler.getJobListFilter(inCheNaturalKey);
    if (jobListFilter == null)
    {
      LOGGER.warn(String.format("Skipped to update Last joblist filter, No joblist filter found for %s", inCheNaturalKey));
      return;
    }

    // The truck filter name comes from the resource bundle for the current CheLocale, so the match
    // depends on the locale that is set for this thread.
    final String searchTruckFilterName = ResourceBundleLoader.INSTANCE.getString("joblistFilters", CheLocale.get(), "name.SearchTruck");
    final String jobListFilterName = jobListFilter.getName();
    if (searchTruckFilterName.equals(jobListFilterName))
    {
      if (LOGGER.isTraceEnabled())
      {
        LOGGER.trace(String.format("Skipped to update Last joblist filter as existing last filter is a Truck filter"));
      }
      return;
    }
    String userParameter = jobListFilter.getUserParameter();
    setStateAttribute(inCheNaturalKey, LAST_JOB_LIST_FILTER_TYPE_NAME, jobListFilterName, inContext);
    // The parameter is stored trimmed, and null becomes empty, so restoreJobListFilter always gets
    // a non-null string back.
    setStateAttribute(inCheNaturalKey, LAST_JOB_LIST_FILTER_TYPE_PARAMETER, StringUtils.trimToEmpty(userParameter), inContext);
  }

  /**
   * Restore the last joblist filter used, if the current joblist filter is the truck search filter.
   *
   * @param inCheNaturalKey  Name of the CHE
   * @param inContext        the ECN4 context
   */
  public static void restoreJobListFilter(@NotNull CheNaturalKey inCheNaturalKey, @NotNull IEcn4Context inContext)
  {
    // A filter is restored only when a last filter was saved and the current filter is the truck
    // search. This undoes a switch to truck search without overwriting a filter the user chose.
    String lastJobListFilterName = XmlRdtHelper.getStateAttribute(inCheNaturalKey, LAST_JOB_LIST_FILTER_TYPE_NAME, inContext);
    if (StringUtils.isBlank(lastJobListFilterName))
    {
      if (LOGGER.isDebugEnabled())
      {
        LOGGER.debug(String.format("Skipped to restore joblist filter, No Last joblist filter found for %s", inCheNaturalKey));
      }
      return;
    }

    if (!isTruckSearchFilter(inCheNaturalKey, inContext))
    {
      if (LOGGER.isDebugEnabled())
      {
        LOGGER.debug(String.format("Skipped to restore joblist filter %s, as current joblist filter is not Truck", lastJobListFilterName));
      }
      return;
    }

    XmlRdtHelper.setStateAttribute(inCheNaturalKey, JOB_LIST_FILTER_TYPE_NAME, lastJobListFilterName, inContext);
    String lastJobListFilterParameter = XmlRdtHelper.getStateAttribute(inCheNaturalKey, LAST_JOB_LIST_FILTER_TYPE_PARAMETER, inContext);
    String trimmedLastJobListFilterParameter = StringUtils.trimToEmpty(lastJobListFilterParameter);
    XmlRdtHelper.setStateAttribute(inCheNaturalKey, JOB_LIST_FILTER_TYPE_PARAMETER, StringUtils.trimToEmpty(lastJobListFilterParameter), inContext);
    if (LOGGER.isDebugEnabled())
    {
      LOGGER.debug(String.format("Joblist filter and Userparameter restored as %s and %s", lastJobListFilterName, trimmedLastJobListFilterParameter));
    }
  }

  /**
   * @param inCheNaturalKey Name of the CHE
   * @param inContext         the ECN4 context
   * @return true if the current joblist filter is the truck search filter.
   */
  public static boolean isTruckSearchFilter(@NotNull CheNaturalKey inCheNaturalKey, @NotNull IEcn4Context inContext)
  {
    final String searchTruckFilterName = ResourceBundleLoader.INSTANCE.getString("joblistFilters", CheLocale.get(), "name.SearchTruck");
    String jobListFilterName = XmlRdtHelper.getStateAttribute(inCheNaturalKey, JOB_LIST_FILTER_TYPE_NAME, inContext);
    // The state attribute may be null. Calling equals on the resource string keeps this check from
    // throwing in that case.
    return searchTruckFilterName.equals(jobListFilterName);
  }

  public static final String DUMMY_SLOT_NAME = "DUMMY_SLOT_NAME";

  private static final String BROADCAST_MESSAGE_GROUP = "broadcast-message";
  private static final Logger LOGGER = Logger.getLogger(XmlRdtHelper.class);
}
