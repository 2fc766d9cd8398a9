package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.xmlrdt.states.Ecn4StateTransitionIds;
import com.talbero.ecn4.xmlrdt.states.StateTransitionId;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class used to convert an incoming request coming from Xml Rdt into a StateTransitionId
 * <p/>
 *
 */
public final class XmlRdtMessageConverter {

  /**
   * Converts an XmlRdtMessage object into its corresponding StateTransitionId
   *
   * @param inXmlRdtMessage XmlRdtMessage object
   * @return the corresponding StateTransitionId
   */
  public @Nullable
  StateTransitionId convert(@Nullable final XmlRdtMessage inXmlRdtMessage) {
    // A null message yields no transition instead of an exception.
    if (inXmlRdtMessage == null) {
      return null;
    }

    XmlRdtMessageWrapper xmlRdtMessageWrapper = new XmlRdtMessageWrapper(inXmlRdtMessage);
    XmlRdtMessageType xmlRdtMessageType = inXmlRdtMessage.getMessageTypeEnum();
    // TYPE_2635 is handled exactly like TYPE_2630; unlisted message types yield null.
    switch (xmlRdtMessageType) {
      case TYPE_2630:
      case TYPE_2635:
        return convert2630Message(xmlRdtMessageWrapper);
      case TYPE_2631:
        return convert2631Message(xmlRdtMessageWrapper);
      case TYPE_2633:
        return convert2633Message(xmlRdtMessageWrapper);
      case TYPE_2632:
        return convert2632Message(xmlRdtMessageWrapper);
      case TYPE_2724:
        return convert2724Message(xmlRdtMessageWrapper);
      case TYPE_2727:
        return convert2727Message(xmlRdtMessageWrapper);
      case TYPE_2535:
        // TYPE_2535 promotes a job without checking for a che or an action.
        return Ecn4StateTransitionIds.PROMOTE_JOB;
      default:
        return null;
    }
  }

  /**
   * Shared action-to-transition lookup for the 2630/2635 and 2633 messages; the map is
   * unmodifiable after class initialisation.
   */
  private static final Map<XmlRdtActionType, StateTransitionId> MESSAGE_MAP = createMap();

  /**
   * Creates and populates a new <code>HashMap</code> used to lookup XmlRdt's <code>XmlRdtActionType</code>
   * to ECN4's state machine <code>StateTransitionId</code>
   *
   * @return a populated MESSAGE_MAP
   */
  private static Map<XmlRdtActionType, StateTransitionId> createMap() {
    Map<XmlRdtActionType, StateTransitionId> result = new HashMap<XmlRdtActionType, StateTransitionId>();
    result.put(XmlRdtActionType.ACCEPT, Ecn4StateTransitionIds.DISPATCH);
    result.put(XmlRdtActionType.SELECT_EMPTY_DELIVERY_CONTAINER, Ecn4StateTransitionIds.SELECT_EMPTY_DELIVERY_JOB);
    result.put(XmlRdtActionType.PROGRESS_UPDATE, Ecn4StateTransitionIds.UPDATE_POSITION);
    result.put(XmlRdtActionType.COMPLETE, Ecn4StateTransitionIds.COMPLETE);
    result.put(XmlRdtActionType.DROP, Ecn4StateTransitionIds.DROP);
    result.put(XmlRdtActionType.LIFT, Ecn4StateTransitionIds.LIFT);
    result.put(XmlRdtActionType.MERGE, Ecn4StateTransitionIds.MERGE);
    result.put(XmlRdtActionType.REROUTE, Ecn4StateTransitionIds.REROUTE);
    result.put(XmlRdtActionType.MANUAL_REHANDLE, Ecn4StateTransitionIds.MANUAL_REHANDLE);
    result.put(XmlRdtActionType.SWAP_POSITION, Ecn4StateTransitionIds.SWAP_POSITION);
    result.put(XmlRdtActionType.CANCEL, Ecn4StateTransitionIds.CANCEL);
    result.put(XmlRdtActionType.CLEAR_MESSAGE, Ecn4StateTransitionIds.CLEAR_MESSAGE);
    result.put(XmlRdtActionType.PROMOTE_JOB, Ecn4StateTransitionIds.PROMOTE_JOB);
    // Chassis actions map to transition ids with different names: PULL_CHASSIS to PULL,
    // PARK_CHASSIS to PARK.
    result.put(XmlRdtActionType.PULL_CHASSIS, Ecn4StateTransitionIds.PULL);
    result.put(XmlRdtActionType.PARK_CHASSIS, Ecn4StateTransitionIds.PARK);
    result.put(XmlRdtActionType.PARK_CHASSIS_AND_WAIT, Ecn4StateTransitionIds.PARK_AND_WAIT);
    result.put(XmlRdtActionType.REFRESH, Ecn4StateTransitionIds.REFRESH);
    result.put(XmlRdtActionType.DISPATCH_ITV, Ecn4StateTransitionIds.DISPATCH_ITV);
    result.put(XmlRdtActionType.SEARCH, Ecn4StateTransitionIds.SEARCH);
    result.put(XmlRdtActionType.CHE_STATUS, Ecn4StateTransitionIds.CHE_STATUS);
    result.put(XmlRdtActionType.UPDATE_UNIT_WEIGHT, Ecn4StateTransitionIds.UPDATE_UNIT_WEIGHT);
    result.put(XmlRdtActionType.BACK, Ecn4StateTransitionIds.BACK);
    result.put(XmlRdtActionType.CORRECT_LIFT, Ecn4StateTransitionIds.CORRECT_LIFT);
    result.put(XmlRdtActionType.CANCEL_ALL, Ecn4StateTransitionIds.CANCEL_ALL);

    return Collections.unmodifiableMap(result);
  }

  /**
   * Converts a XmlRdt message of type <code>TYPE_2630</code> to the corresponding
   * state transition id
   *
   * @param inXmlRdtMessageWrapper XmlRdtMessage wrapper object
   * @return the corresponding state transition id, or null
   */
  private static @Nullable
  StateTransitionId convert2630Message(@NotNull final XmlRdtMessageWrapper inXmlRdtMessageWrapper) {
    // Every 2630 message must carry a che element or it produces no transition.
    XmlRdtChe xmlRdtChe = inXmlRdtMessageWrapper.getChe();
    if (xmlRdtChe == null) {
      return null;
    }

    XmlRdtActionType actionType = inXmlRdtMessageWrapper.getActionEnum();
    if (actionType == null) {
      return null;
    }

    StateTransitionId stateTransitionId = MESSAGE_MAP.get(actionType);
    // Actions not in the map are passed through as a transition id only when their string contains
    // a colon; for example "a:b" becomes StateTransitionId "a:b", while an unmapped action with no
    // colon returns null.
    if (stateTransitionId == null && XmlRdtHelper.actionTypeContainsColon(actionType.getXmlRdtString())) {
      return StateTransitionId.get(actionType.getXmlRdtString());
    }
    return stateTransitionId;
  }

  /**
   * Converts a XmlRdt message of type <code>TYPE_2631</code> to the corresponding
   * state transition id
   *
   * @param inXmlRdtMessageWrapper XmlRdtMessage wrapper object
   * @return the corresponding state transition id, or null
   */
  private static @Nullable
  StateTransitionId convert2631Message(@NotNull final XmlRdtMessageWrapper inXmlRdtMessageWrapper) {
    XmlRdtChe xmlRdtChe = inXmlRdtMessageWrapper.getChe();
    if (xmlRdtChe == null) {
      return null;
    }

    return Ecn4StateTransitionIds.CONFIRM_CONTAINER;
  }

  /**
   * Converts a XmlRdt message of type <code>TYPE_2633</code> to the corresponding
   * state transition id
   *
   * @param inXmlRdtMessageWrapper XmlRdtMessage wrapper object
   * @return the corresponding state transition id, or null
   */
  private static @Nullable
  StateTransitionId convert2633Message(@NotNull final XmlRdtMessageWrapper inXmlRdtMessageWrapper) {
    XmlRdtChe xmlRdtChe = inXmlRdtMessageWrapper.getChe();
    if (xmlRdtChe == null) {
      return null;
    }

    // Unlike 2630, a 2633 message without an action defaults to CONFIRM_TRUCK.
    XmlRdtActionType actionType = inXmlRdtMessageWrapper.getActionEnum();
    if (actionType == null) {
      return Ecn4StateTransitionIds.CONFIRM_TRUCK;
    }

    StateTransitionId stateTransitionId = MESSAGE_MAP.get(actionType);
    if (stateTransitionId == null && XmlRdtHelper.actionTypeContainsColon(actionType.getXmlRdtString())) {
      return StateTransitionId.get(actionType.getXmlRdtString());
    }
    return stateTransitionId;
  }

  /**
   * Converts a XmlRdt message of type <code>TYPE_2632</code> to the corresponding
   * state transition id
   *
   * @param inXmlRdtMessageWrapper XmlRdtMessage wrapper object
   * @return the corresponding state transition id, or null
   */
  private static @Nullable
  StateTransitionId convert2632Message(@NotNull final XmlRdtMessageWrapper inXmlRdtMessageWrapper) {
    XmlRdtChe xmlRdtChe = inXmlRdtMessageWrapper.getChe();
    if (xmlRdtChe == null) {
      return null;
    }

    // A 2632 message needs che, user and availability; any one missing yields null.
    XmlRdtUser xmlRdtUser = inXmlRdtMessageWrapper.getUser();
    if (xmlRdtUser == null) {
      return null;
    }

    XmlRdtAvailType xmlRdtAvailType = inXmlRdtMessageWrapper.getAvailabilityEnum();
    if (xmlRdtAvailType == null) {
      return null;
    }

    // map the availability type to its state transition
    switch (xmlRdtAvailType) {
      case LOGIN:
        return Ecn4StateTransitionIds.LOGIN;
      case LOGOUT:
        // LOGOUT availability maps to the LOGOFF transition.
        return Ecn4StateTransitionIds.LOGOFF;
      case BECOME_AVAILABLE:
        return Ecn4StateTransitionIds.BECOME_AVAILABLE;
      case BECOME_UNAVAILABLE:
        return Ecn4StateTransitionIds.BECOME_UNAVAILABLE;
      default:
        return null;
    }
  }

  /**
   * Converts a XmlRdt message of type <code>TYPE_2724</code> to the corresponding
   * state transition id
   *
   * @param inXmlRdtMessageWrapper XmlRdtMessage wrapper object
   * @return the corresponding state transition id, or null
   */
  private static @Nullable
  StateTransitionId convert2724Message(@NotNull final XmlRdtMessageWrapper inXmlRdtMessageWrapper) {
    XmlRdtMessage message = inXmlRdtMessageWrapper.getMessage();

    // first, ensure we have a che node
    XmlRdtChe xmlRdtChe = message.getChe();

    if (xmlRdtChe == null) {
      return null;
    }

    return Ecn4StateTransitionIds.SHOW_JOBS;
  }

  /**
   * Converts a XmlRdt message of type <code>TYPE_2727</code> to the corresponding
   * state transition id
   *
   * @param inXmlRdtMessageWrapper XmlRdtMessage wrapper object
   * @return the corresponding state transition id
   */
  private static StateTransitionId convert2727Message(@NotNull final XmlRdtMessageWrapper inXmlRdtMessageWrapper) {
    // No che check here; a null or unknown action falls through to SELECT_OPTION, and only
    // CHANGE_LIST_MODE differs.
    XmlRdtActionType actionType = inXmlRdtMessageWrapper.getActionEnum();
    if (XmlRdtActionType.CHANGE_LIST_MODE.equals(actionType)) {
      return Ecn4StateTransitionIds.CHANGE_LIST_MODE;
    }

    return Ecn4StateTransitionIds.SELECT_OPTION;
  }
}
