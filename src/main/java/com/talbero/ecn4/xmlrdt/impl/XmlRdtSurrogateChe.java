package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.ecn4.xmlrdt.states.StateMachine;

import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Surrogate Che Handler
 */
public final class XmlRdtSurrogateChe {

  /**
   * Default Constructor
   */
  private XmlRdtSurrogateChe() {
  }

  /**
   * Handles the response identification for surrogate clerk
   *
   * @param inContext          contains the context
   * @param inXmlRdtMessage    contains the incoming message
   * @return returns true if the message is translated
   */
  @NotNull
  public static DoubleValue<Boolean, XmlRdtMessage> handleSurrogateMessage(@NotNull final IEcn4Context inContext,
          @NotNull final XmlRdtMessage inXmlRdtMessage) {

      // The clone is the one edited and returned, so the caller's message is never modified.
      Element rootElement = inXmlRdtMessage.toDomElement();
      Element rootCloneElement = (Element) rootElement.clone();

	 Element cheElement = rootCloneElement.getChild("che");
	 // Throws a NullPointerException if the message has no che element; a missing CHID is passed
	 // on to CheNaturalKey.get as null.
	 CheNaturalKey surrogateCheKey = CheNaturalKey.get(cheElement
	                                                           .getAttributeValue("CHID"));


    // test if the associated che is a really a surrogate clerk
    AbstractAction<Boolean> action = new AbstractReadAction<Boolean>(inContext) {
      // Runs inside a read action, so the che lookups happen in that action's context; the CHID is
      // rewritten on the cloned element.
      protected void run(ActionResult<Boolean> inResult) {

        //default value
        inResult.setResultValue(false);

        CheHandler cheHandler = new CheHandler(inContext);
        
        Che surrogateChe = cheHandler.getCheByNaturalKey(surrogateCheKey);

        if (null != surrogateChe && CheKind.isSurrogateClerk(surrogateChe.getCheKind())) {
          //get associated che
          CheECState cheECState = surrogateChe.getCheECState();
          // An assigned che id of 0 means no che is assigned to this clerk.
          long assignedCheId = cheECState.getAssignedChe();

          //identify the requesting clerk as a surrogate only if it has an
          // assigned che and is not a logout request
          if (0 != assignedCheId && !isSurrogateCheLoggingOut(inXmlRdtMessage)) { //it is a surrogate
            //a surrogate a should get a yes as result
            inResult.setResultValue(true);

            //should replace the requesting che by the assigned che
            Che assignedChe = cheHandler.getCheByCheID(assignedCheId);
            CheNaturalKey assignedCheKey = assignedChe == null ? null : assignedChe.getNaturalKey();

            // If the assigned che id does not resolve to a che, the result is still true, but CHID
            // keeps the surrogate's own key.
            if (assignedCheKey != null)
              cheElement.setAttribute("CHID",
                                      assignedCheKey.value());
          }
        }
      }
    };
    ActionResult<Boolean> actionResult = action.execute();
    XmlRdtMessage responseXmlRdtMessage = XmlRdtMessage.create(rootCloneElement);
    // The returned message is always the clone, whether or not CHID was replaced.
    return new DoubleValue<Boolean, XmlRdtMessage>(actionResult.getResultValue(), responseXmlRdtMessage);
  }

  /**
   * Checks whether the assigned thin Che is still in use. If it is not unavailable, its state is
   * copied to the surrogate Che and a response for the surrogate is built.
   *
   * @return Pair<Boolean, XmlTree> containing response message
   */
  @NotNull
  public static DoubleValue<Boolean, XmlTree> handleSurrogateLogin(@NotNull final IEcn4Context inContext,
          @NotNull final XmlRdtMessage inXmlRdtMessage) {

    XmlRdtMessageWrapper inMessageWrapper = new XmlRdtMessageWrapper(inXmlRdtMessage);
    final CheNaturalKey surrogateCheKey = inMessageWrapper.getCheName();
    assert null != surrogateCheKey;
    final CheNaturalKey assignedCheKey = inMessageWrapper.getACheName();

    // An ACHE of "0" counts the same as a missing ACHE, meaning no assigned che.
    Boolean messageContainsAssignedChe = null != assignedCheKey && !CheNaturalKey.get("0").equals(assignedCheKey);

    if (messageContainsAssignedChe) {

      AbstractAction<Boolean> action = new AbstractReadAction<Boolean>(inContext) {
        protected void run(ActionResult<Boolean> inResult) {

          //default value
          inResult.setResultValue(false);

          CheHandler cheHandler = new CheHandler(inContext);
          Che che = cheHandler.getCheByNaturalKey(assignedCheKey);

          if (null != che) {
            CheECState cheECState = che.getCheECState();
            // True only when the assigned che exists and is UNAVAILABLE; an unknown che leaves the
            // result false.
            if (CheStatus.UNAVAILABLE == cheECState.getCheStatusEnum()) {
              inResult.setResultValue(true);
            }
          }
        }
      };

      ActionResult<Boolean> actionResult = action.execute();

      // if the status check returned false, the thin client is still in use
      if (!actionResult.getResultValue()) {

        // build the response for the assigned che and replace it by the surrogate
        XmlTree responseXmlTree = XmlRdtHelper.createResponseForCurrentState(assignedCheKey, inXmlRdtMessage, false, inContext);
        // Runs when the assigned che is unknown or is not UNAVAILABLE; the surrogate takes over
        // the assigned che's response and state.
        XmlTree newXmlTree = replaceCheInMessage(inContext, responseXmlTree, assignedCheKey, surrogateCheKey);
        return new DoubleValue<Boolean, XmlTree>(true, newXmlTree);

      }
    }

    // The tree is null whenever the flag is false.
    return new DoubleValue<Boolean, XmlTree>(false, null);

  }

  /**
   * Replace a Che with another Che in the Message. This would copy the whole state onto the
   * surrogate Che.
   *
   * @param inChangeFromKey che to change from.
   * @param inChangeToKey   Che to change to..
   */
  @NotNull
  public static XmlTree replaceCheInMessage(@NotNull final IEcn4Context inContext, @NotNull final XmlTree inMessage, @NotNull final CheNaturalKey inChangeFromKey,
          @NotNull final CheNaturalKey inChangeToKey) {

    IXmlRdtManager xmlRdtManager = inContext.getXmlRdtManager();

    // get the state from changefromKey and insert it into changeToKey
    StateMachine fromCheStateMachine = xmlRdtManager.getStateMachine(inChangeFromKey);
    StateMachine toCheStateMachine = xmlRdtManager.getStateMachine(inChangeToKey);
    // The surrogate's state machine takes the assigned che's current state before the message is
    // rewritten.
    toCheStateMachine.setCurrentState(fromCheStateMachine.getCurrentState());

    Document originalDocument = inMessage.getTreeDocument();
    //work on a copy so the original message is left unchanged
    Document copiedDocument = (Document) originalDocument.clone();
    Element rootElement = copiedDocument.getRootElement();
    Element cheElement = rootElement.getChild("che");
    // Throws a NullPointerException if the response has no che element under the root.
    cheElement.setAttribute("CHID", inChangeToKey.value());
    // ACHE records the che the state came from; for example, from 54 to 77 gives CHID='77' and
    // ACHE='54'.
    cheElement.setAttribute("ACHE", inChangeFromKey.value());
    XmlTree newXmlTree = new XmlTree(copiedDocument);
    return newXmlTree;
  }

  /**
   * Find surrogate for che.
   *
   * @param inContext         contains the context
   * @param inCheNaturalKey   contains the che natural key
   * @return returns assigned surrogate as null if there is not surrogate
   */
  @Nullable
  public static CheNaturalKey findMySurrogate(@NotNull final IEcn4Context inContext,
          @NotNull final CheNaturalKey inCheNaturalKey) {
    AbstractAction<CheNaturalKey> action = new AbstractReadAction<CheNaturalKey>(inContext) {
      protected void run(ActionResult<CheNaturalKey> inResult) {

        //default value
        inResult.setResultValue(null);

        CheHandler cheHandler = new CheHandler(inContext);
        // Only clerks of kind CLERK are scanned.
        List<Che> clerks = cheHandler.getChesByKind(CheKind.CLERK);

        for (Che surrogate : clerks) {
          //now get the assigned che id
          CheECState surrogateECState = surrogate.getCheECState();
          long assignedCheID = surrogateECState.getAssignedChe();

          //only clerks with an assigned che are considered
          if (0 != assignedCheID) {
            Che assignedChe = cheHandler.getCheByCheID(assignedCheID);
            CheNaturalKey assignedCheKey = assignedChe == null ? null : assignedChe.getNaturalKey();

            if (assignedCheKey != null && assignedCheKey.equals(inCheNaturalKey)) {
              // There is no break, so if several clerks are assigned to the same che, the last one
              // in the list wins.
              inResult.setResultValue(surrogate.getNaturalKey());
            }
          }
        }
      }
    };
    ActionResult<CheNaturalKey> actionResult = action.execute();
    return actionResult.getResultValue();
  }

  /**
   * Checks whether the message is a logout request.
   */
  public static Boolean isSurrogateCheLoggingOut(final @NotNull XmlRdtMessage inXmlRdtMessage) {

    XmlRdtMessageWrapper inXmlRdtMessageWrapper = new XmlRdtMessageWrapper(inXmlRdtMessage);
    XmlRdtAvailType inXmlRdtAvailType = inXmlRdtMessageWrapper.getAvailabilityEnum();
    return XmlRdtAvailType.LOGOUT.equals(inXmlRdtAvailType);
  }
}
