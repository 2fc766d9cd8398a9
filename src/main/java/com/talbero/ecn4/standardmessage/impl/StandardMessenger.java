/*
 * Sends yard-operation requests as Bento messages and turns the replies into return values or
 * exceptions. Each public operation builds a request node, usually through one of the static
 * create helpers, and most add the current CheLocale. The request then goes to sendReceive with a
 * message id and one of four stream provider factories supplied at construction: N4, XPS, XD or
 * ECN4. sendReceive opens a new stream provider for every call, sends and waits for the reply, and
 * unless told otherwise throws ValidationException when the reply's "result" is nonzero. It also
 * records the latest request and response in static fields that every instance shares. The XD
 * requests all use one YardControlRequest layout that carries one or two container children. Ping
 * skips sendReceive and checks that the reply echoes the text that was sent.
 */
package com.talbero.ecn4.standardmessage.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.AbstractService;
import com.talbero.ecn4.NavisEndPoint;
import com.talbero.ecn4.model.impl.AbstractVesselOperation;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.StackStatusArea;
import com.talbero.ecn4.model.impl.TimeFrame;
import com.talbero.ecn4.model.impl.VesselDischarge;
import com.talbero.ecn4.model.impl.VesselLoad;
import com.talbero.ecn4.model.impl.WheeledRequestType;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.standardmessage.api.IStandardMessenger;
import com.talbero.ecn4.util.BentoHelper;
import com.talbero.ecn4.util.CheLocale;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IStreamProvider;
import com.talbero.ecn4.util.IStreamProviderFactory;
import com.talbero.ecn4.util.ValidationException;
import com.talbero.xpscache.SharedMessageIds;
import com.talbero.xpscache.constants.BentoMessageResultCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds no per-call state of its own beyond the four injected factories. initService and
 * destroyService are empty, so an instance can send as soon as it is constructed.
 */
public final class StandardMessenger extends AbstractService implements IStandardMessenger
{
  /**
   * Keys and values for the swap-work-instruction message. Each name is paired with a numeric ID:
   * Delivery with 1 and HousekeepingChassis with 2. swapDelivery and swapChassis each send both
   * members of their pair, so a changed name needs its ID changed to match.
   */
  static final String SWAP_REQUEST = "swap-work-instruction";
  static final String SWAP_REQUEST_NAME = "requestName";
  static final String SWAP_REQUEST_ID = "requestID";
  static final String SWAP_REQUEST_DELIVERY_NAME = "Delivery";
  static final String SWAP_REQUEST_CHASSIS_NAME = "HousekeepingChassis";
  static final int SWAP_REQUEST_DELIVERY_ID = 1;
  static final int SWAP_REQUEST_CHASSIS_ID = 2;
  /**
   * Field names for the setStackStatus message. Both createStackStatusBentoMessage overloads use
   * them: the block and clearFirst go on the top node, and each area becomes an "area" child
   * holding from, to, category and categorySetting.
   */
  static final String SET_STACK_STATUS = "setStackStatus";
  static final String SET_STACK_STATUS_BLOCK = "block";
  static final String SET_STACK_STATUS_AREA = "area";
  static final String SET_STACK_STATUS_FROM = "from";
  static final String SET_STACK_STATUS_TO = "to";
  static final String SET_STACK_STATUS_CATEGORY = "category";
  static final String SET_STACK_STATUS_CATEGORY_SETTING = "categorySetting";
  static final String SET_STACK_STATUS_CLEAR_FIRST = "clearFirst";

  /**
   * Top-level node name used by createSwapPositionBentoMessage.
   */
  static final String SWAP_POSITION = "swapPosition";

  /**
   * Keys for setTwinCarry and swapPosition. The numbered key/pkey pairs describe two work
   * instructions and are written by addWorkInstructionsToBentoNode. The unnumbered WI_NATURALKEY
   * appears only in the de-twin request of unsetTwinCarry.
   */
  static final String SET_TWIN_CARRY = "setTwinCarry";
  static final String WI_NATURALKEY = "wiNaturalKey";
  static final String WI_PKEY_1 = "wiPKey1";
  static final String WI_NATURALKEY_1 = "wiNaturalKey1";
  static final String WI_PKEY_2 = "wiPKey2";
  static final String WI_NATURALKEY_2 = "wiNaturalKey2";
  static final String DO_TWIN = "twin";

  /**
   * Keys of the YardControlRequest sent to XD. createXDRequestBentoMessage writes the request ID,
   * CHE ID, time frame and both flags as strings, and writes each container as a separate
   * "container" child carrying cntrID.
   */
  static final String YARD_CONTROL_REQUEST = "YardControlRequest";
  static final String YARD_CONTROL_REQUEST_NAME = "requestName";
  static final String YARD_CONTROL_REQUEST_ID = "requestID";
  static final String YARD_CONTROL_REQUEST_CONTAINER_ID = "cntrID";
  static final String YARD_CONTROL_REQUEST_CHE_ID = "cheID";
  static final String YARD_CONTROL_REQUEST_TIMEFRAME = "timeFrame";
  static final String YARD_CONTROL_REQUEST_DECK_AS_TWIN = "deckAsTwin";
  static final String YARD_CONTROL_REQUEST_WHEELED = "wheeled";
  static final String YARD_CONTROL_REQUEST_UPDATE_WI = "updatePlan";
  static final String YARD_CONTROL_REQUEST_CONTAINER = "container";

  /**
   * Node name for revertPlan. The avoidStack key below is added only by the refine-position and
   * rehandle builders.
   */
  static final String REVERT_PLAN_REQUEST = "revert-plan-request";
  static final String YARD_CONTROL_REQUEST_AVOID_STACK = "avoidStack";
  /**
   * Request IDs and their names. Each XD builder sends one ID together with its matching name: 1
   * for allocation decking, 2 for refine, 3 for yard shift (rehandle), 4 for deck on dispatch and
   * 5 for drop floating position.
   */
  static final int YC_REQUEST_FIND_POS_USING_ALLOC = 1;
  static final int YC_REQUEST_REFINE_PLANNED_POS = 2;
  static final int YC_REQUEST_FIND_POS_FOR_YARD_SHIFT = 3;
  static final int YC_REQUEST_DECK_ON_DISPATCH = 4;
  static final int YC_REQUEST_DROP_FLOATING_POSITION = 5;
  static final String YC_REQUEST_FIND_POS_USING_ALLOC_NAME = "FindPositionUsingAllocations";
  static final String YC_REQUEST_REFINE_PLANNED_POS_NAME = "RefinePlannedPosition";
  static final String YC_REQUEST_FIND_POS_FOR_YARD_SHIFT_NAME = "FindPositionForYardShift";
  static final String YC_REQUEST_DECK_ON_DISPATCH_NAME = "DeckOnDispatch";
  static final String YC_REQUEST_FLOATING_POS_NAME = "DropFloatingPosition";
  /**
   * Keys read from XD replies. csBinSlot holds the first container's slot and csTwinBinSlot the
   * second's. DeckingResult is a boolean that sendXDRequestDeckOnDispatch uses to blank out slot
   * names.
   */
  static final String YC_RESPONSE_SLOT_NAME = "csBinSlot";
  static final String YC_RESPONSE_TWIN_SLOT_NAME = "csTwinBinSlot";
  static final String YC_RESPONSE_DECKING_RESULT = "DeckingResult";

  static final String N4_ERROR_MESSAGES = "messages";

  /**
   * The N4 factory serves marry/divorce and ping. Every sendReceive call asks the chosen factory
   * for a new stream provider, so no connection is held between calls.
   */
  @NotNull
  private final IStreamProviderFactory _n4StreamProviderFactory;
  /**
   * XPS endpoint: stack status, swaps, twin carry, vessel operations and revert plan.
   */
  @NotNull
  private final IStreamProviderFactory _xpsStreamProviderFactory;
  /**
   * XD endpoint for all YardControlRequest calls. It is also exposed through
   * getXdStreamProviderFactory.
   */
  @NotNull
  private final IStreamProviderFactory _xdStreamProviderFactory;
  /**
   * In this class only pingExternalSystem reaches the ECN4 endpoint.
   */
  @NotNull
  private final IStreamProviderFactory _ecn4StreamProviderFactory;
  /**
   * Static, so it is shared by every instance. sendReceive sets it before sending, which means it
   * holds the request even when the send then throws.
   */
  @Nullable
  private static BentoNode _lastRequestNode;
  /**
   * Set only after sendReceive's result check passes. After a rejected reply it still holds the
   * earlier response, while _lastRequestNode already holds the new request. Calls made with
   * validation off, as the vessel operations do, record the reply whatever its result.
   */
  @Nullable
  private static BentoNode _lastResponseNode;

  /**
   * Only stores the factories; no stream is created until a request is sent.
   */
  public StandardMessenger(
      @NotNull
      final IStreamProviderFactory inN4streamProviderFactory,
      @NotNull
      final IStreamProviderFactory inXpsStreamProviderFactory,
      @NotNull
      final IStreamProviderFactory inXdStreamProviderFactory,
      @NotNull
      final IStreamProviderFactory inEcn4StreamProviderFactory)
  {
    _n4StreamProviderFactory = inN4streamProviderFactory;
    _xpsStreamProviderFactory = inXpsStreamProviderFactory;
    _xdStreamProviderFactory = inXdStreamProviderFactory;
    _ecn4StreamProviderFactory = inEcn4StreamProviderFactory;
  }

  @Override
  protected void initService()
  {
  }

  @Override
  protected void destroyService()
  {
  }

  /**
   * Reports the status of several areas of one block in a single XPS message, with one area child
   * per list entry. inShouldClear travels as the clearFirst flag.
   */
  @Override
  public void setStackStatus(
      @NotNull
      final String inBlock,
      @NotNull
      final List<StackStatusArea> inStackStatusAreas,
      final boolean inShouldClear
  )
      throws IOException, ValidationException
  {
    // The guard keeps StackStatusArea.toString from formatting the whole list when info logging is
    // off.
    if (LOGGER.isInfoEnabled())
    {
      LOGGER.info(String.format(
          "Setting Block >%s< StackStatus report >%s<...",
          inBlock,
          StackStatusArea.toString(inStackStatusAreas)));
    }

    // Builds the message without a locale, unlike most of the XPS requests in this class.
    final BentoNode requestNode = createStackStatusBentoMessage(inBlock, inStackStatusAreas, inShouldClear);

    // Send the message to XPS and check the result
    sendReceive(requestNode, 21004, "StackStatus report", _xpsStreamProviderFactory);

    // Reached only on an accepted reply, because sendReceive throws ValidationException on a
    // nonzero result and IOException on transport failure.
    if (LOGGER.isInfoEnabled())
    {
      LOGGER.info(String.format("...successfully set Block >%s< StackStatus report", inBlock));
    }
  }

  /**
   * Single-area form. It sends the same message layout and message id as the list overload, with
   * exactly one area child.
   */
  @Override
  public void setStackStatus(
      @NotNull
      final String inBlock,
      @NotNull
      final StackStatusArea inStackStatusArea,
      final boolean inShouldClear
  )
      throws IOException, ValidationException
  {
    if (LOGGER.isInfoEnabled())
    {
      LOGGER.info(String.format(
          "Setting Block >%s< StackStatus report >%s<...",
          inBlock,
          inStackStatusArea.toString()));
    }

    final BentoNode requestNode = createStackStatusBentoMessage(inBlock, inStackStatusArea, inShouldClear);

    // Send the message to XPS and check the result
    sendReceive(requestNode, 21004, "StackStatus report", _xpsStreamProviderFactory);

    if (LOGGER.isInfoEnabled())
    {
      LOGGER.info(String.format("...successfully set Block >%s< StackStatus report", inBlock));
    }
  }

  /**
   * Asks XPS to exchange the planned positions of two work instructions. Both are sent by primary
   * key and summary string in the numbered fields.
   */
  @Override
  public void swapPlannedPositions(
      @NotNull
      final WorkInstruction inFirstWI,
      @NotNull
      final WorkInstruction inSecondWI
  )
      throws IOException, ValidationException
  {
    if (LOGGER.isInfoEnabled())
    {
      LOGGER.info(String.format("Swapping planned position for %s with planned position for %s...",
                                inFirstWI.toLogString(),
                                inSecondWI.toLogString()));
    }

    final BentoNode requestNode = createSwapPositionBentoMessage(inFirstWI, inSecondWI);

    // The locale is appended here and not in createSwapPositionBentoMessage, so the builder's
    // output alone carries no locale.
    requestNode.addString("locale", CheLocale.get().toString());

    // Send the message to XPS and check the result
    sendReceive(requestNode, 21008, "SwapPosition message", _xpsStreamProviderFactory);

    if (LOGGER.isInfoEnabled())
    {
      LOGGER.info(String.format("...successfully swapped planned position for %s with planned position for %s",
                                inFirstWI.toLogString(),
                                inSecondWI.toLogString()));
    }

  }

  /**
   * Requests a housekeeping-chassis swap and returns the work-instruction key that XPS sends back
   * in its reply.
   */
  @Override
  public long swapChassis(@NotNull final WorkInstruction inWorkInstruction, @NotNull final Container inContainer) throws ValidationException, IOException
  {
    if (LOGGER.isInfoEnabled())
    {
      LOGGER.info(String.format("Requesting chassis swap for %s with %s...",
          inWorkInstruction.toLogString(), inContainer.toLogString()));
    }
    final BentoNode request = new BentoNode(SWAP_REQUEST);
    request.addString(SWAP_REQUEST_NAME, SWAP_REQUEST_CHASSIS_NAME);
    request.addLong(SWAP_REQUEST_ID, SWAP_REQUEST_CHASSIS_ID);
    // The work instruction goes by primary key and the replacement container by key and equipment
    // id. The WI's own container equipment id follows so both units are named.
    request.addLong("wiPKey", inWorkInstruction.getKey());
    request.addLong("containerPKey", inContainer.getKey());
    request.addString("equipmentId", inContainer.getEquipmentId());
    request.addString("workInstructionEquipmentId", inWorkInstruction.getContainer().getEquipmentId());
    request.addString("locale", CheLocale.get().toString());

    // Send the message to XPS and check the result
    final BentoNode response = sendReceive(
        request,
        21010,
        "Swap chassis request",
        _xpsStreamProviderFactory);

    // Read only after sendReceive has accepted the result, so a rejected swap never reaches this
    // line.
    final long workInstructionKey = response.getLong("wiPKey");

    if (LOGGER.isInfoEnabled())
    {
      LOGGER.info(String.format("... successfully performed swap of empty delivery %s with %s...",
          inWorkInstruction.toLogString(), inContainer.toLogString()));
    }

    return workInstructionKey;
  }

  /**
   * Same message and message id as swapChassis. It differs in the Delivery name/ID pair and in
   * also sending the work instruction's gate truck transaction gkey.
   */
  @Override
  public long swapDelivery(@NotNull final WorkInstruction inWorkInstruction, @NotNull final Container inContainer) throws ValidationException, IOException
  {
    if (LOGGER.isInfoEnabled())
    {
      LOGGER.info(String.format("Requesting empty delivery swap for %s with %s...",
          inWorkInstruction.toLogString(), inContainer.toLogString()));
    }
    final BentoNode request = new BentoNode(SWAP_REQUEST);
    request.addString(SWAP_REQUEST_NAME, SWAP_REQUEST_DELIVERY_NAME);
    request.addLong(SWAP_REQUEST_ID, SWAP_REQUEST_DELIVERY_ID);
    request.addLong("wiPKey", inWorkInstruction.getKey());
    // This gkey is the only field the delivery swap adds over the chassis swap.
    request.addLong("gate-transaction-gkey", inWorkInstruction.getGateTruckTransactionGkey());
    request.addLong("containerPKey", inContainer.getKey());
    request.addString("equipmentId", inContainer.getEquipmentId());
    request.addString("workInstructionEquipmentId", inWorkInstruction.getContainer().getEquipmentId());
    request.addString("locale", CheLocale.get().toString());

    // Send the message to XPS and check the result
    final BentoNode response = sendReceive(
        request,
        21010,
        "Swap delivery request",
        _xpsStreamProviderFactory);

    // The returned key comes from the XPS reply, not from the input work instruction.
    final long workInstructionKey = response.getLong("wiPKey");

    if (LOGGER.isInfoEnabled())
    {
      LOGGER.info(String.format("... successfully performed swap of empty delivery %s with %s...",
          inWorkInstruction.toLogString(), inContainer.toLogString()));
    }

    return workInstructionKey;
  }

  /**
   * Marks two work instructions as carried together by sending twin=true followed by both
   * instructions' keys and summaries.
   */
  @Override
  public void setTwinCarry(@NotNull WorkInstruction inFirstWI, @NotNull WorkInstruction inSecondWI) throws IOException, ValidationException
  {
    if (LOGGER.isInfoEnabled())
    {
      LOGGER.info(String.format("Twinning %s with %s...",
          inFirstWI.toLogString(),
          inSecondWI.toLogString()));
    }

    // The flag must be on the node before the work-instruction fields are appended; setTwinCarry
    // and unsetTwinCarry share this builder and differ only in this flag and the fields that
    // follow.
    final BentoNode inRequestNode = createTwinCarryBentoMessage(true);
    addWorkInstructionsToBentoNode(inRequestNode, inFirstWI, inSecondWI);
    inRequestNode.addString("locale", CheLocale.get().toString());

    // Send the message to XPS and check the result
    sendReceive(inRequestNode, 21012, "TwinCarry message", _xpsStreamProviderFactory);

    if (LOGGER.isInfoEnabled())
    {
      LOGGER.info(String.format("...successfully twinned %s with %s",
          inFirstWI.toLogString(),
          inSecondWI.toLogString()));
    }
  }

  /**
   * Undoes twinning for one work instruction. It sends twin=false with the unnumbered wiPKey and
   * natural-key fields instead of the numbered pair, under the same message id as twinning.
   */
  @Override
  public void unsetTwinCarry(@NotNull final WorkInstruction inFirstWI) throws IOException, ValidationException
  {
    if (LOGGER.isInfoEnabled())
    {
      LOGGER.info(String.format("De-twinning %s...",
          inFirstWI.toLogString()));
    }

    final BentoNode inRequestNode = createTwinCarryBentoMessage(false);
    // Add stuff to De-twin
    inRequestNode.addLong("wiPKey", inFirstWI.getKey());
    // Takes the natural key from the key holder's string form, whereas twinning uses
    // toSummaryString.
    inRequestNode.addString(WI_NATURALKEY, inFirstWI.getKeyHolder().toString());
    inRequestNode.addString("locale", CheLocale.get().toString());

    // Send the message to XPS and check the result
    sendReceive(inRequestNode, 21012, "TwinCarry message", _xpsStreamProviderFactory);

    if (LOGGER.isInfoEnabled())
    {
      LOGGER.info(String.format("...successfully de-twinned %s",
          inFirstWI.toLogString()));
    }
  }

  /**
   * Checks that an endpoint answers. It sends a ping-request carrying inMessage and requires a
   * zero result and an identical echoed message.
   */
  @Override
  public void pingExternalSystem(
      @NotNull
      final String inMessage,
      final int inMessageId,
      @NotNull
      final NavisEndPoint inEndPoint
  )
      throws IOException, ValidationException
  {
    if (LOGGER.isInfoEnabled())
    {
      LOGGER.info(String.format("Sending ping request >%s< ...", inMessage));
    }

    IStreamProviderFactory streamProviderFactory;
    // Maps the endpoint enum to its factory. Any value not listed falls back to the N4 factory.
    switch (inEndPoint)
    {
      case SPARCS_N4:
        streamProviderFactory = _n4StreamProviderFactory;
        break;
      case XPS:
        streamProviderFactory = _xpsStreamProviderFactory;
        break;
      case XD:
        streamProviderFactory = _xdStreamProviderFactory;
        break;
      case ECN4:
        streamProviderFactory = _ecn4StreamProviderFactory;
        break;
      default:
        streamProviderFactory = _n4StreamProviderFactory;
        break;
    }

    IStreamProvider streamProvider;
    try
    {
      // The failure is logged with its cause and rethrown unchanged, so callers still see the
      // IOException.
      streamProvider = streamProviderFactory.createStreamProvider();
    }
    catch (IOException ioe)
    {
      LOGGER.error(String.format("Error creating stream provider to send ping: %s", ioe.getMessage()), ioe);
      throw ioe;
    }

    final BentoNode requestNode = new BentoNode("ping-request");
    requestNode.addString("message", inMessage);

    // Builds its own helper and does not go through sendReceive, so a ping updates neither
    // _lastRequestNode nor _lastResponseNode.
    final BentoHelper bentoHelper = new BentoHelper(SharedMessageIds.DEFAULT_MESSAGE_ID_MAPPER, streamProvider);

    // Send request and get response
    final BentoNode responseNode = bentoHelper.sendAndReceive(requestNode, inMessageId);

    // Parse response
    final int result = responseNode.getInteger("result");
    // Two checks follow, in order. Sending "hello" and getting result 0 with message "hello"
    // passes. Getting result 0 with "hell" throws the mismatch error. Any nonzero result throws
    // first, with its code text and the optional error-message, which falls back to empty.
    String pongMessage = responseNode.getString("message");

    // Check the result
    if (result != 0)
    {
      throw new ValidationException(
          "Ping Error",
          String.format("Error result %d: %s >%s<",
                        result,
                        BentoMessageResultCode.toString(result),
                        responseNode.getString("error-message", "")));
    }
    // Check if message returned is same as sent
    if (!inMessage.equals(pongMessage))
    {
      throw new ValidationException("Ping Error",
                                    String.format("Message sent >%s< does not match message returned message >%s<",
                                                  inMessage,
                                                  pongMessage));
    }

    if (LOGGER.isInfoEnabled())
    {
      LOGGER.info(String.format("...successfully received Ping response for >%s<", pongMessage));
    }
  }

  /**
   * Asks XD for a deck position found from allocations (request ID 1) and returns the csBinSlot of
   * the reply.
   */
  @Override
  @NotNull
  public String sendXDRequestGeneralDecking(
      @NotNull
      final List<Container> inContainers,
      final long inCheId,
      @NotNull
      final TimeFrame inTimeFrame,
      @NotNull
      final WheeledRequestType inWheeled,
      final boolean inDeckAsTwin
  )
      throws IOException, ValidationException
  {
    // An empty list is logged and answered with null before any message is built, so the request
    // builder's get(0) is never reached with no containers.
    Container firstContainer = !inContainers.isEmpty() ? inContainers.get(0) : null;
    if (firstContainer == null)
    {
      LOGGER.error("Tried to deck with no containers");
      return null;
    }
    final String containerId = firstContainer.getEquipmentId();

    if (LOGGER.isInfoEnabled())
    {
      LOGGER.info(String.format("Sending XD request to deck container >%s<...", containerId));
    }

    // updatePlan is always false here. The wheeled type is sent by enum name after the shared
    // fields.
    final BentoNode requestNode = createXDDeckRequestBentoMessage(inContainers,
                                                                  inCheId,
                                                                  inTimeFrame,
                                                                  inWheeled,
                                                                  inDeckAsTwin);
    requestNode.addString("locale", CheLocale.get().toString());

    // Send the message to XD and check the result
    final BentoNode responseNode = sendReceive(requestNode,
                                               16001,
                                               "XD deck request",
                                               _xdStreamProviderFactory);

    // Only the first container's slot is returned; any twin slot in the reply is ignored.
    final String slotName = responseNode.getString(YC_RESPONSE_SLOT_NAME);

    if (LOGGER.isInfoEnabled())
    {
      LOGGER.info(String.format("... XD decks container >%s< to %s", containerId, slotName));
    }

    return slotName;
  }

  /**
   * Asks XD to refine an already planned position (request ID 2), avoiding the named stack. It
   * returns the slots for the first and, if twinned, second container.
   */
  @Override
  @NotNull
  public DoubleValue<String, String> sendXDRequestRefinePos(
      @NotNull
      final List<Container> inContainers,
      final long inCheId,
      @NotNull
      final TimeFrame inTimeFrame,
      final boolean inDeckAsTwin,
      @NotNull
      final String inAvoidStackName,
      final boolean inUpdatePlan
  )
      throws IOException, ValidationException
  {
    // An empty list returns null without contacting XD.
    Container firstContainer = !inContainers.isEmpty() ? inContainers.get(0) : null;
    if (firstContainer == null)
    {
      LOGGER.error("Tried to deck with no containers");
      return null;
    }

    if (LOGGER.isInfoEnabled())
    {
      LOGGER.info(String.format("Sending XD request to refine position for container >%s<...",
                                Ecn4Util.concatenateLogStrings(inContainers)));
    }

    // Unlike general decking, this passes the caller's updatePlan and adds the avoid-stack name.
    BentoNode requestNode = createXDRefinePositionRequestBentoMessage(inContainers,
                                                                      inCheId,
                                                                      inTimeFrame,
                                                                      inDeckAsTwin,
                                                                      inUpdatePlan,
                                                                      inAvoidStackName);

    // Send the message to XD and check the result
    requestNode.addString("locale", CheLocale.get().toString());
    final BentoNode responseNode = sendReceive(requestNode,
                                               16001,
                                               "XD refine position",
                                               _xdStreamProviderFactory);


    final String slotName = responseNode.getString(YC_RESPONSE_SLOT_NAME);

    if (LOGGER.isInfoEnabled())
    {
      LOGGER.info(String.format("... XD refines position for container >%s< to %s",
                                firstContainer.toLogString(),
                                slotName));
    }

    // "???" is passed as the fallback, so the pair's second value is "???" when the reply has no
    // csTwinBinSlot.
    final String twinSlotName = responseNode.getString(YC_RESPONSE_TWIN_SLOT_NAME, "???");

    // The twin line is logged only for a twin request with at least two containers. If the second
    // entry is null, the first container's text stands in.
    if (LOGGER.isInfoEnabled() && inDeckAsTwin && inContainers.size() > 1)
    {
      LOGGER.info(String.format("... XD refines position for twin of container >%s< to %s",
                                inContainers.get(1) != null ? inContainers.get(1).toLogString() : firstContainer.toLogString(),
                                twinSlotName));
    }

    // The first value is the first container's slot and the second is the twin slot or its "???"
    // fallback.
    return new DoubleValue<String, String>(slotName, twinSlotName);
  }

  /**
   * Asks XD to drop the floating position (request ID 5). It always uses TimeFrame.CURRENT and has
   * no avoid-stack field.
   */
  @Override
  @NotNull
  public DoubleValue<String, String> sendXDRequestDropFloatingPos(
      @NotNull
      final List<Container> inContainers,
      final long inCheId,
      final boolean inDeckAsTwins,
      final boolean inUpdatePlan
  )
      throws IOException, ValidationException
  {
    // An empty list returns null before any message is built.
    Container firstContainer = !inContainers.isEmpty() ? inContainers.get(0) : null;
    if (firstContainer == null)
    {
      LOGGER.error("Tried to deck with no containers");
      return null;
    }
    final String containerId = firstContainer.getEquipmentId();

    if (LOGGER.isInfoEnabled())
    {
      LOGGER.info(String.format("Sending XD request to drop floating position for container >%s<...", containerId));
    }

    final BentoNode requestNode = createXDDropFloatingPositionRequestBentoMessage(inContainers,
                                                                                  inCheId,
                                                                                  TimeFrame.CURRENT,
                                                                                  inDeckAsTwins,
                                                                                  inUpdatePlan);

    // Send the message to XD and check the result
    requestNode.addString("locale", CheLocale.get().toString());
    final BentoNode responseNode = sendReceive(requestNode,
                                               16001,
                                               "XD dropFloating position",
                                               _xdStreamProviderFactory);

    final String slotName = responseNode.getString(YC_RESPONSE_SLOT_NAME);

    if (LOGGER.isInfoEnabled())
    {
      LOGGER.info(String.format("... XD drops position for container >%s< to %s",
                                containerId,
                                slotName));
    }

    // Uses the same "???" fallback as the refine request.
    final String twinSlotName = responseNode.getString(YC_RESPONSE_TWIN_SLOT_NAME, "???");

    // Logged even when no twin was requested, and it names the first container's id for the twin
    // line.
    if (LOGGER.isInfoEnabled())
    {
      LOGGER.info(String.format("... XD drops position for twin of container >%s< to %s",
                                containerId,
                                twinSlotName));
    }

    return new DoubleValue<String, String>(slotName, twinSlotName);
  }

  /**
   * Asks XD for a yard-shift position (request ID 3) for a rehandle, avoiding the named stack, and
   * returns only the first slot.
   */
  @Override
  @NotNull
  public String sendXDRequestRehandle(
      @NotNull
      final List<Container> inContainerIds,
      final long inCheId,
      @NotNull
      final TimeFrame inTimeFrame,
      final boolean inDeckAsTwin,
      @NotNull
      final String inAvoidStackName
  )
      throws IOException, ValidationException
  {
    // Despite its name, this variable holds the first Container. The equipment-id string is kept
    // in firstContainer below.
    Container containerId = !inContainerIds.isEmpty() ? inContainerIds.get(0) : null;
    if (containerId == null)
    {
      LOGGER.error("Tried to deck with no containers");
      return null;
    }

    final String firstContainer = containerId.getEquipmentId();

    if (LOGGER.isInfoEnabled())
    {
      LOGGER.info(String.format("Sending XD request to rehandle >%s<...", containerId.toLogString()));
    }

    // updatePlan is always false for a rehandle, as in general decking.
    final BentoNode requestNode = createXDRehandleRequestBentoMessage(inContainerIds,
                                                                      inCheId,
                                                                      inTimeFrame,
                                                                      inDeckAsTwin,
                                                                      inAvoidStackName);
    // Send the message to XD and check the result
    requestNode.addString("locale", CheLocale.get().toString());
    final BentoNode responseNode = sendReceive(requestNode,
                                               16001,
                                               "XD rehandle request",
                                               _xdStreamProviderFactory);

    final String slotName = responseNode.getString(YC_RESPONSE_SLOT_NAME);

    if (LOGGER.isInfoEnabled())
    {
      LOGGER.info(String.format("... XD rehandles container >%s< to %s",
                                firstContainer,
                                slotName));
    }

    return slotName;
  }

  /**
   * Asks XD for deck-on-dispatch positions (request ID 4). It returns an empty list for no
   * containers and otherwise two slot strings, one per container position, with "" standing for a
   * slot XD did not confirm.
   */
  @Override
  @NotNull
  public List<String> sendXDRequestDeckOnDispatch(
      @NotNull
      final List<Container> inContainers,
      final long inCheId,
      @NotNull
      final TimeFrame inTimeFrame)
      throws IOException, ValidationException
  {
    // The log line shows the container count, not the containers themselves.
    if (LOGGER.isInfoEnabled())
    {
      LOGGER.info(String.format("Sending XD request to deck on dispatch for container >%s<...", inContainers.size()));
    }
    // The builder returns null only for an empty list, so XD is never contacted in that case.
    BentoNode requestNode = createXDRequestDeckOnDispatchBentoMessage(inContainers, inCheId, inTimeFrame);
    if (requestNode == null)
    {
      return Collections.emptyList();
    }

    // Send the message to XD and check the result
    if (LOGGER.isInfoEnabled())
    {
      LOGGER.info(String.format("Sending XD request requestNode is >%s<...", requestNode.toString() ));
    }
    requestNode.addString("locale", CheLocale.get().toString());
    final BentoNode responseNode = sendReceive(requestNode,
                                               16001,
                                               "XD deck on dispatch",
                                               _xdStreamProviderFactory);
    if (LOGGER.isInfoEnabled())
    {
      LOGGER.info(String.format("Sending XD request responseNode is >%s<...", responseNode.toString() ));
    }
    // Kept only for the log lines below. The slots are taken from the reply, not matched to these
    // containers.
    Container firstContainer = inContainers.size() > 0 ? inContainers.get(0) : null;
    Container secondContainer = inContainers.size() > 1 ? inContainers.get(1) : null;

    List<String> slotNames = new ArrayList<String>();
    // The reply comes in one of two shapes. With no child nodes, both slots sit on the top node as
    // csBinSlot and csTwinBinSlot. Otherwise the first two children each hold their own csBinSlot.
    final Collection<BentoNode> childBentoNodes = responseNode.getNodes();
    if (childBentoNodes.isEmpty())
    {
      // single response!
      String slotName = responseNode.getString(YC_RESPONSE_SLOT_NAME);
      // A non-empty slot is replaced by "" when DeckingResult is false. For example, csBinSlot
      // "A01" with DeckingResult false adds "". "A01" with true adds "A01". An empty slot is added
      // as it is, whatever the flag.
      if (!slotName.isEmpty() && !responseNode.getBoolean(YC_RESPONSE_DECKING_RESULT))
      {
        slotNames.add("");
      }
      else
      {
        slotNames.add(slotName);
      }
      // The twin slot follows the same rule, so this branch always adds exactly two entries.
      String slotName2 = responseNode.getString(YC_RESPONSE_TWIN_SLOT_NAME);
      if (!slotName2.isEmpty() && !responseNode.getBoolean(YC_RESPONSE_DECKING_RESULT))
      {
        slotNames.add("");
      }
      else
      {
        slotNames.add(slotName2);
      }
      if (LOGGER.isInfoEnabled())
      {
        LOGGER.info(String.format("... XD refines position for container >%s< to %s", firstContainer, slotName));
      }
    }
    else
    {
      // Copies the children into lists to index them, which relies on the reply holding at least
      // two child nodes.
      BentoNode firstContainerNode = new ArrayList<BentoNode>(childBentoNodes).get(0);
      BentoNode secondContainerNode = new ArrayList<BentoNode>(childBentoNodes).get(1);
      String firstContainerSlotName = firstContainerNode.getString(YC_RESPONSE_SLOT_NAME);
      String secondContainerSlotName = secondContainerNode.getString(YC_RESPONSE_SLOT_NAME);
      // DeckingResult is read from the parent reply, not from each child, so one flag governs both
      // slots here.
      if (!firstContainerSlotName.isEmpty() && !responseNode.getBoolean(YC_RESPONSE_DECKING_RESULT))
      {
        slotNames.add("");
      }
      else
      {
        slotNames.add(firstContainerSlotName);
      }
      if (!secondContainerSlotName.isEmpty() && !responseNode.getBoolean(YC_RESPONSE_DECKING_RESULT))
      {
        slotNames.add("");
      }
      else
      {
        slotNames.add(secondContainerSlotName);
      }
      if (LOGGER.isInfoEnabled())
      {
        String firstContainerName = firstContainer != null ? firstContainer.toLogString() : "<unknown 1st container>";
        String secondContainerName = secondContainer != null ? secondContainer.toLogString() : "<unknown 2nd container>";
        LOGGER.info(String.format(
            "... XD deckOnDispatch position for twins, first containers and second container >%s< to %s and >%s< to %s",
            firstContainerName,
            firstContainerSlotName,
            secondContainerName,
            secondContainerSlotName));
      }
    }
    // On every normal return after a request was sent, the list holds two entries, in
    // first-then-second order.
    return slotNames;
  }

  /**
   * Same request with TimeFrame.UNKNOWN as the time frame.
   */
  @Override
  @NotNull
  public List<String> sendXDRequestDeckOnDispatch(
      @NotNull
      final List<Container> inContainers,
      final long inCheId)
      throws IOException, ValidationException
  {
    return sendXDRequestDeckOnDispatch(inContainers, inCheId, TimeFrame.UNKNOWN);
  }

  /**
   * Sends a vessel-load event to XPS. Validation is turned off in sendReceive so that this method
   * raises its own error carrying the full reply text.
   */
  @Override
  public void vesselLoad(@NotNull final VesselLoad inVesselLoad)
      throws IOException, ValidationException
  {
    // The event is built by the same helper as discharges; the VesselLoad object supplies the type
    // and operations.
    final BentoNode requestNode = createVesselOperationBentoMessage(inVesselLoad);

    if (LOGGER.isInfoEnabled())
    {
      LOGGER.info(String.format("...sending bento message >%s< to 'XPS'", requestNode.writeToBentoTextString()));
    }

    // Send request and get response
    final BentoNode responseNode = sendReceive(requestNode,
                                               20010,
                                               "Vessel Load",
                                               _xpsStreamProviderFactory,
                                               false);

    // With validation off, a rejected reply still gets here and is logged before the result check
    // below.
    if (LOGGER.isInfoEnabled())
    {
      LOGGER.info(String.format("...received bento message response >%s<", responseNode.writeToBentoTextString()));
    }

    // Parse response
    final int result = responseNode.getInteger("result");

    // Check the result
    if (result != 0)
    {
      // The whole reply is serialized into the exception detail, so callers see every field XPS
      // returned, not just an error message.
      throw new ValidationException("Vessel Load Error",
                                    String.format("XPS result: %s", responseNode.writeToBentoTextString()));
    }

  }

  /**
   * The discharge counterpart of vesselLoad. It uses the same message id 20010 and the same event
   * layout, and throws with the full XPS reply on a nonzero result.
   */
  @Override
  public void vesselDischarge(@NotNull final VesselDischarge inVesselDischarge)
      throws IOException, ValidationException
  {
    final BentoNode requestNode = createVesselOperationBentoMessage(inVesselDischarge);

    if (LOGGER.isInfoEnabled())
    {
      LOGGER.info(String.format("...sending bento message >%s< to 'XPS'", requestNode.writeToBentoTextString()));
    }

    // Send request and get response
    final BentoNode responseNode = sendReceive(requestNode,
                                               20010,
                                               "Vessel Discharge",
                                               _xpsStreamProviderFactory,
                                               false);

    if (LOGGER.isInfoEnabled())
    {
      LOGGER.info(String.format("...received bento message response >%s<", responseNode.writeToBentoTextString()));
    }

    // Parse response
    final int result = responseNode.getInteger("result");

    // Check the result
    if (result != 0)
    {
      throw new ValidationException("Vessel Discharge Error",
                                    String.format("XPS result: %s", responseNode.writeToBentoTextString()));
    }

  }

  /**
   * A check-only request. The action "Validate" with an empty location means no yardSlot is sent,
   * and slotOnCarriage is fixed at "1".
   */
  @Override
  public boolean sendMarryDivorceValidationMsg(
      final long inContainerGKey,
      final long inChassisGKey)
      throws IOException, ValidationException
  {
    return sendMarryDivorceMsg(inContainerGKey, inChassisGKey, "Validate", "", "1");
  }


  /**
   * Marry without a slot on carriage. The null slot is dropped when the message is built.
   */
  @Override
  public boolean sendMarryMsg(
      final long inContainerGKey,
      final long inChassisGKey,
      final String inLocation)
      throws IOException, ValidationException
  {
    return sendMarryMsg(inContainerGKey, inChassisGKey, inLocation, null);
  }


  /**
   * Marry with an optional carriage slot, which is sent only if it is not blank.
   */
  @Override
  public boolean sendMarryMsg(
      final long inContainerGKey,
      final long inChassisGKey,
      final String inLocation,
      @org.jetbrains.annotations.Nullable
      String inSlotOnCarriage)
      throws IOException, ValidationException
  {
    return sendMarryDivorceMsg(inContainerGKey, inChassisGKey, "Marry", inLocation, inSlotOnCarriage);
  }


  /**
   * The chassis key may be null, in which case attachedUyvGkey is left out. The empty slot
   * argument means no slotOnCarriage field is sent.
   */
  @Override
  public boolean sendDivorceMsg(
      final long inContainerGKey,
      @Nullable final Long inChassisGKey,
      final String inLocation)
      throws IOException, ValidationException
  {
    return sendMarryDivorceMsg(inContainerGKey, inChassisGKey, "Divorce", inLocation, "");
  }

  /**
   * Asks XPS to revert the plan of one work instruction, identified only by its primary key. No
   * locale is added.
   */
  @Override
  public void revertPlan(@NotNull WorkInstruction inWorkInstruction) throws IOException, ValidationException
  {
    // Computed once so the start and end log lines show the same text.
    String logWIString = inWorkInstruction.toLogString();

    if (LOGGER.isInfoEnabled())
    {
      LOGGER.info(String.format("Requesting revert plan for %s...", logWIString));
    }

    final BentoNode request = new BentoNode(REVERT_PLAN_REQUEST);
    request.addLong("wiPKey", inWorkInstruction.getKey());

    sendReceive(
        request,
        21015,
        "Revert plan request",
        _xpsStreamProviderFactory);

    if (LOGGER.isInfoEnabled())
    {
      LOGGER.info(String.format("Completed revert plan request for %s ...", logWIString));
    }
  }

  /**
   * Shared builder and sender for Validate, Marry and Divorce sent to N4. It returns true on every
   * normal return; any rejection arrives as ValidationException.
   */
  private boolean sendMarryDivorceMsg(
      final long inContainerGKey,
      @Nullable final Long inChassisGKey,
      @NotNull final String inMessageType,
      @NotNull final String inLocation,
      @Nullable final String inSlotOnCarriage)
      throws IOException, ValidationException
  {
    if (LOGGER.isInfoEnabled())
    {
      LOGGER.info(String.format("Requesting chassis %s for Container %d and Chassis %d. and slotOnCarriage %s",
                                inMessageType,
                                inContainerGKey,
                                inChassisGKey,
                                inSlotOnCarriage));
    }
    final BentoNode bentoNode = new BentoNode("MarryDivorce Request");
    // The message id is also carried inside the body, as the string "21014".
    bentoNode.addString("id", Integer.toString(21014));
    bentoNode.addString("action", inMessageType);
    bentoNode.addLong("primaryUyvGkey", inContainerGKey);
    // Optional fields are added only when present. A null chassis key, a blank location or a blank
    // slot leaves that field out of the message entirely.
    if (inChassisGKey != null)
    {
      bentoNode.addLong("attachedUyvGkey", inChassisGKey);
    }
    if (StringUtils.isNotBlank(inLocation))
    {
      bentoNode.addString("yardSlot", inLocation);
    }
    if (StringUtils.isNotBlank(inSlotOnCarriage))
    {
      bentoNode.addString("slotOnCarriage", inSlotOnCarriage);
    }

    // The action name doubles as the message name used in sendReceive's error and log text.
    final BentoNode response = sendReceive(
        bentoNode,
        21014,
        inMessageType,
        _n4StreamProviderFactory);
    final int result = response.getInteger("result");
    if (result != 0)
    {
      // The N4 error-message text appears in both exception strings, and the second also carries
      // the whole serialized reply.
      final String errorMessage = response.getString("error-message");
      throw new ValidationException(
          String.format(
              "Cant' %s chassis. N4 Error Message: %s",
              inMessageType, errorMessage),
          String.format("%s: %s", errorMessage, response.writeToBentoTextString()));
    }
    if (LOGGER.isDebugEnabled())
    {
      LOGGER.debug(String.format("Request %s: Response %s", inMessageType, result));
    }

    return true;
  }

  /**
   * Validating form used by most callers: a nonzero "result" in the reply becomes a
   * ValidationException.
   */
  @NotNull
  private static BentoNode sendReceive(
      @NotNull
      BentoNode inInRequestNode,
      final int inMessageId,
      @NotNull
      final String inMessageName,
      @NotNull
      final IStreamProviderFactory inStreamProviderFactory
  )
      throws IOException, ValidationException
  {
    boolean validateResponse = true;
    return sendReceive(inInRequestNode, inMessageId, inMessageName, inStreamProviderFactory, validateResponse);
  }

  /**
   * Does the single send/receive round trip for a request. A new stream provider comes from the
   * factory on every call and is wrapped in a BentoHelper using the default message-id mapper.
   */
  @NotNull
  private static BentoNode sendReceive(
      @NotNull
      BentoNode inInRequestNode,
      final int inMessageId,
      @NotNull
      final String inMessageName,
      @NotNull
      final IStreamProviderFactory inStreamProviderFactory,
      boolean inValidateResponse
  )
      throws IOException, ValidationException
  {
    IStreamProvider streamProvider;
    try
    {
      // A failure to create the stream is logged with the message name and rethrown as the same
      // IOException.
      streamProvider = inStreamProviderFactory.createStreamProvider();
    }
    catch (IOException ioe)
    {
      LOGGER.error(String.format("Error creating stream provider to send %s: %s", inMessageName, ioe.getMessage()), ioe);
      throw ioe;
    }

    final BentoHelper bentoHelper = new BentoHelper(SharedMessageIds.DEFAULT_MESSAGE_ID_MAPPER, streamProvider);
    // Stored before the send, so the request stays visible through getLastRequestNode even if
    // sendAndReceive throws.
    _lastRequestNode = inInRequestNode;
    // Send request and get response
    final BentoNode responseNode = bentoHelper.sendAndReceive(inInRequestNode, inMessageId);

    // Check the result
    if (inValidateResponse)
    {
      // With validation on, a result of 0 passes. Any other value throws, with the reply's
      // error-message as the first argument and "Unable to set <name>: <code> <message>" as the
      // detail.
      final int result = responseNode.getInteger("result");
      if (result != 0)
      {
        final String errorMessage = responseNode.getString("error-message");
        throw new ValidationException(errorMessage, String.format("Unable to set %s: %d %s", inMessageName, result, errorMessage));
      }
    }

    // Only reached when the reply passed the check or validation was off.
    _lastResponseNode = responseNode;

    return responseNode;
  }

  /**
   * One area child per list entry, in list order. An empty list gives a message with only block
   * and clearFirst.
   */
  @NotNull
  static BentoNode createStackStatusBentoMessage(
      @NotNull
      final String inBlock,
      @NotNull
      final List<StackStatusArea> inStackStatusAreas,
      final boolean inShouldClear)
  {
    final BentoNode bentoNode = new BentoNode(SET_STACK_STATUS);
    // Add block
    bentoNode.addString(SET_STACK_STATUS_BLOCK, inBlock);
    // Add should clear
    bentoNode.addBoolean(SET_STACK_STATUS_CLEAR_FIRST, inShouldClear);

    // Add areas
    for (final StackStatusArea moduleAreaStatus : inStackStatusAreas)
    {
      final BentoNode childNode = bentoNode.addNewChildNode(SET_STACK_STATUS_AREA);
      childNode.addString(SET_STACK_STATUS_FROM, moduleAreaStatus.getFrom());
      childNode.addString(SET_STACK_STATUS_TO, moduleAreaStatus.getTo());
      childNode.addString(SET_STACK_STATUS_CATEGORY, moduleAreaStatus.getCategory());
      childNode.addString(SET_STACK_STATUS_CATEGORY_SETTING, moduleAreaStatus.getCategorySetting());
    }

    return bentoNode;
  }

  /**
   * Same layout as the list form with exactly one area child, built without wrapping the area in a
   * list.
   */
  @NotNull
  static BentoNode createStackStatusBentoMessage(
      @NotNull
      final String inBlock, @NotNull final StackStatusArea inStackStatusArea, final boolean inShouldClear)
  {
    final BentoNode bentoNode = new BentoNode(SET_STACK_STATUS);
    // Add block
    bentoNode.addString(SET_STACK_STATUS_BLOCK, inBlock);
    // Add should clear
    bentoNode.addBoolean(SET_STACK_STATUS_CLEAR_FIRST, inShouldClear);

    // Add area
    final BentoNode childNode = bentoNode.addNewChildNode(SET_STACK_STATUS_AREA);
    childNode.addString(SET_STACK_STATUS_FROM, inStackStatusArea.getFrom());
    childNode.addString(SET_STACK_STATUS_TO, inStackStatusArea.getTo());
    childNode.addString(SET_STACK_STATUS_CATEGORY, inStackStatusArea.getCategory());
    childNode.addString(SET_STACK_STATUS_CATEGORY_SETTING, inStackStatusArea.getCategorySetting());

    return bentoNode;
  }

  /**
   * Only the node name and the two numbered work-instruction pairs; the caller adds the locale.
   */
  @NotNull
  static BentoNode createSwapPositionBentoMessage(
      @NotNull
      final WorkInstruction inFirstWI,
      @NotNull
      final WorkInstruction inSecondWI)
  {
    final BentoNode bentoNode = new BentoNode(SWAP_POSITION);

    addWorkInstructionsToBentoNode(bentoNode, inFirstWI, inSecondWI);

    return bentoNode;
  }

  /**
   * Carries only the twin flag. Callers append the work-instruction fields and the locale.
   */
  @NotNull
  static BentoNode createTwinCarryBentoMessage(final boolean inDoTwin)
  {
    final BentoNode inRequestNode = new BentoNode(SET_TWIN_CARRY);
    inRequestNode.addBoolean(DO_TWIN, inDoTwin);
    return inRequestNode;
  }

  /**
   * Writes the first instruction's key and summary and then the second's. The summary string, not
   * a key holder, goes under the natural-key names.
   */
  private static void addWorkInstructionsToBentoNode(
      @NotNull
      final BentoNode inOutBentoNode,
      @NotNull
      final WorkInstruction inFirstWI,
      @NotNull
      final WorkInstruction inSecondWI)
  {
    inOutBentoNode.addLong(WI_PKEY_1, inFirstWI.getKey());
    inOutBentoNode.addString(WI_NATURALKEY_1, inFirstWI.toSummaryString());
    inOutBentoNode.addLong(WI_PKEY_2, inSecondWI.getKey());
    inOutBentoNode.addString(WI_NATURALKEY_2, inSecondWI.toSummaryString());
  }

  /**
   * Request ID 1 with updatePlan false, plus the request name and the wheeled type by its enum
   * name.
   */
  @NotNull
  private static BentoNode createXDDeckRequestBentoMessage(
      @NotNull
      final List<Container> inContainers,
      final long inCheId,
      @NotNull
      final TimeFrame inTimeFrame,
      @NotNull
      final WheeledRequestType inWheeled,
      final boolean inDeckAsTwin)
  {
    final BentoNode bentoNode = createXDRequestBentoMessage(YC_REQUEST_FIND_POS_USING_ALLOC,
                                                            inContainers,
                                                            inCheId,
                                                            inTimeFrame,
                                                            inDeckAsTwin,
                                                            false);
    bentoNode.addString(YARD_CONTROL_REQUEST_NAME, YC_REQUEST_FIND_POS_USING_ALLOC_NAME);
    bentoNode.addString(YARD_CONTROL_REQUEST_WHEELED, inWheeled.name());

    return bentoNode;
  }

  /**
   * Request ID 5 plus its name; the caller's updatePlan and twin flag pass straight through.
   */
  @NotNull
  private static BentoNode createXDDropFloatingPositionRequestBentoMessage(
      @NotNull
      final List<Container> inContainerIds,
      final long inCheId,
      @NotNull
      final TimeFrame inTimeFrame,
      final boolean inDeckAsTwin,
      final boolean inUpdatePlan)
  {
    BentoNode bentoNode = createXDRequestBentoMessage(YC_REQUEST_DROP_FLOATING_POSITION,
                                                      inContainerIds,
                                                      inCheId,
                                                      inTimeFrame,
                                                      inDeckAsTwin,
                                                      inUpdatePlan);

    bentoNode.addString(YARD_CONTROL_REQUEST_NAME, YC_REQUEST_FLOATING_POS_NAME);

    return bentoNode;
  }

  /**
   * Request ID 2 plus its name and the stack to avoid.
   */
  @NotNull
  private static BentoNode createXDRefinePositionRequestBentoMessage(
      @NotNull
      final List<Container> inContainers,
      final long inCheId,
      @NotNull
      final TimeFrame inTimeFrame,
      final boolean inDeckAsTwin,
      final boolean inUpdatePlan,
      @NotNull
      final String inAvoidStackName)
  {
    BentoNode bentoNode = createXDRequestBentoMessage(YC_REQUEST_REFINE_PLANNED_POS,
                                                      inContainers,
                                                      inCheId,
                                                      inTimeFrame,
                                                      inDeckAsTwin,
                                                      inUpdatePlan);

    bentoNode.addString(YARD_CONTROL_REQUEST_NAME, YC_REQUEST_REFINE_PLANNED_POS_NAME);
    bentoNode.addString(YARD_CONTROL_REQUEST_AVOID_STACK, inAvoidStackName);

    return bentoNode;
  }

  /**
   * Request ID 3 with updatePlan false, plus its name and the stack to avoid.
   */
  @NotNull
  private static BentoNode createXDRehandleRequestBentoMessage(
      @NotNull
      final List<Container> inContainerIds,
      final long inCheId,
      @NotNull
      final TimeFrame inTimeFrame,
      final boolean inDeckAsTwin,
      @NotNull
      final String inAvoidStackName)
  {
    final BentoNode bentoNode = createXDRequestBentoMessage(YC_REQUEST_FIND_POS_FOR_YARD_SHIFT,
                                                            inContainerIds,
                                                            inCheId,
                                                            inTimeFrame,
                                                            inDeckAsTwin,
                                                            false);
    bentoNode.addString(YARD_CONTROL_REQUEST_NAME, YC_REQUEST_FIND_POS_FOR_YARD_SHIFT_NAME);
    bentoNode.addString(YARD_CONTROL_REQUEST_AVOID_STACK, inAvoidStackName);

    return bentoNode;
  }

  /**
   * Builds the fields common to every XD request: request ID, CHE ID, time frame name, the twin
   * and update flags, and one container child per container sent.
   */
  private static BentoNode createXDRequestBentoMessage(
      final int inRequestId,
      @NotNull
      final List<Container> inContainerIds,
      final long inCheId,
      @NotNull
      final TimeFrame inTimeFrame,
      final boolean inDeckAsTwin,
      final boolean inUpdatePlan)
  {
    // Requires a non-empty list, since get(0) throws on an empty one. Every public caller checks
    // for emptiness first.
    final String containerId = inContainerIds.get(0).getEquipmentId();
    final BentoNode bentoNode = new BentoNode(YARD_CONTROL_REQUEST);
    // Numbers and booleans go as text: ID 2 with CHE 42 and a twin request sends "2", "42" and
    // "true".
    bentoNode.addString(YARD_CONTROL_REQUEST_ID, Integer.toString(inRequestId));
    bentoNode.addString(YARD_CONTROL_REQUEST_CHE_ID, Long.toString(inCheId));
    bentoNode.addString(YARD_CONTROL_REQUEST_TIMEFRAME, inTimeFrame.name());
    bentoNode.addString(YARD_CONTROL_REQUEST_DECK_AS_TWIN, Boolean.toString(inDeckAsTwin));
    bentoNode.addString(YARD_CONTROL_REQUEST_UPDATE_WI, Boolean.toString(inUpdatePlan));

    final BentoNode containerBentoNode = new BentoNode(YARD_CONTROL_REQUEST_CONTAINER);
    containerBentoNode.addString(YARD_CONTROL_REQUEST_CONTAINER_ID, containerId);

    bentoNode.addChildNode(containerBentoNode);

    // With deckAsTwin but only one container, the error is logged and the request goes out with a
    // single container child while deckAsTwin still reads "true".
    if (inDeckAsTwin)
    {
      final Container twinContainer = !inContainerIds.isEmpty() && inContainerIds.size() > 1 ? inContainerIds.get(1) : null;
      if (twinContainer == null)
      {
        LOGGER.error("Tried to deck twin containers with no second container");
      }
      else
      {
        final String twinContainerId = twinContainer.getEquipmentId();
        final BentoNode twinContainerBentoNode = new BentoNode(YARD_CONTROL_REQUEST_CONTAINER);
        twinContainerBentoNode.addString(YARD_CONTROL_REQUEST_CONTAINER_ID, twinContainerId);
        bentoNode.addChildNode(twinContainerBentoNode);
      }
    }

    return bentoNode;
  }

  /**
   * Returns null for an empty list so the caller can answer with an empty result without sending
   * anything.
   */
  @Nullable
  private static BentoNode createXDRequestDeckOnDispatchBentoMessage(
      @NotNull
      final List<Container> inContainers,
      final long inCheId,
      @NotNull
      final TimeFrame inTimeFrame)
  {
    Container firstContainer = !inContainers.isEmpty() ? inContainers.get(0) : null;
    if (firstContainer == null)
    {
      LOGGER.error("Tried to deck with no containers");
      return null;
    }

    // Deck-on-dispatch always asks XD to update the plan, and it counts as twin decking whenever
    // two or more containers are given. Only the first two are sent.
    boolean updatePlan = true;
    boolean deckAsTwin = inContainers.size() >= 2;

    final BentoNode bentoNode = createXDRequestBentoMessage(YC_REQUEST_DECK_ON_DISPATCH,
                                                            inContainers,
                                                            inCheId,
                                                            inTimeFrame,
                                                            deckAsTwin,
                                                            updatePlan);
    bentoNode.addString(YARD_CONTROL_REQUEST_NAME, YC_REQUEST_DECK_ON_DISPATCH_NAME);

    return bentoNode;
  }

  /**
   * Turns a vessel load or discharge into an EcEvent node. Every string is trimmed unless blank,
   * and each operation becomes one eventSubject child.
   */
  @NotNull
  private static BentoNode createVesselOperationBentoMessage(@NotNull final AbstractVesselOperation inVesselOperation)
  {
    final BentoNode bentoNode = new BentoNode("EcEvent");
    bentoNode.addString("eventType", trimIfNotNull(inVesselOperation.type()));
    // The event time is the moment the message is built, not a time taken from the operation.
    bentoNode.addInstant("eventTime", new Date(System.currentTimeMillis()));
    bentoNode.addString("eventScope", trimIfNotNull(inVesselOperation.scope()));
    bentoNode.addString("eventUser", trimIfNotNull(inVesselOperation.user()));
    bentoNode.addString("eventChe", trimIfNotNull(inVesselOperation.crane().value()));
    bentoNode.addString("eventVesselRef", trimIfNotNull(inVesselOperation.vesselRef()));
    bentoNode.addString("eventDescription", trimIfNotNull(inVesselOperation.description()));

    // A single eventSubjects container holds every subject, so an operation list with no entries
    // still sends an empty eventSubjects node.
    final BentoNode eventSubjects = bentoNode.addNewChildNode("eventSubjects");
    final List<AbstractVesselOperation.Operation> operations = inVesselOperation.operations();
    for (final AbstractVesselOperation.Operation operation : operations)
    {
      final BentoNode eventSubject = eventSubjects.addNewChildNode("eventSubject");
      eventSubject.addString("eventEquipment", trimIfNotNull(operation.container().value()));
      eventSubject.addString("eventLocType", trimIfNotNull(operation.locType()));
      eventSubject.addString("eventLocId", trimIfNotNull(operation.locId()));
      String locSlot = operation.locSlot();
      // Slot, lane and per-subject CHE are optional and left out when blank or null.
      if (StringUtils.isNotBlank(locSlot))
      {
        // Double and single quotes are stripped before trimming. For example, the slot 12'04"
        // becomes 1204.
        locSlot = StringUtils.remove(locSlot, "\"");
        locSlot = StringUtils.remove(locSlot, "'");
        eventSubject.addString("eventLocSlot", trimIfNotNull(locSlot));
      }
      String locLane = operation.lane();
      if (StringUtils.isNotBlank(locLane))
      {
        eventSubject.addString("eventLane", trimIfNotNull(locLane));
      }
      // A per-operation CHE is sent in the subject, alongside the crane sent as eventChe on the
      // event itself.
      final CheNaturalKey che = operation.che();
      if (che != null)
      {
        eventSubject.addString("eventChe", trimIfNotNull(che.value()));
      }
    }

    return bentoNode;
  }

  @Override
  @NotNull
  public IStreamProviderFactory getXdStreamProviderFactory()
  {
    return _xdStreamProviderFactory;
  }

  /**
   * Returns null, empty or whitespace-only values unchanged and trims everything else. For
   * example, "  A1 " becomes "A1", while "   " stays "   ".
   */
  private static String trimIfNotNull(@Nullable final String inValue)
  {
    return StringUtils.isNotBlank(inValue) ? inValue.trim() : inValue;
  }

  /**
   * Returns whatever the latest sendReceive call across all instances stored. Ping requests are
   * never recorded here.
   */
  @Nullable
  public static BentoNode getLastRequestNode()
  {
    return _lastRequestNode;
  }

  /**
   * Holds the latest reply that sendReceive accepted, or null if none has been accepted yet.
   */
  @Nullable
  public static BentoNode getLastResponseNode()
  {
    return _lastResponseNode;
  }

  /**
   * A static final field is initialized when the class loads, so it is ready before any
   * constructor or static method here uses it, even though it is declared last.
   */
  private static final Logger LOGGER = Logger.getLogger(StandardMessenger.class);
}
