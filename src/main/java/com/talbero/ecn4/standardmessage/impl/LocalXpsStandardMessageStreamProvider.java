/*
 * Answers planning-server standard messages locally, inside the ECN4 process. handleMessage takes
 * a request Bento node, picks a handler by message id, and returns a Bento reply carrying result 0
 * on success, or -1 with an error-message. getResponseMessageId gives the id the reply is sent
 * under. Handlers read work instructions, containers, stack statuses and the yard model inside
 * AbstractReadAction runs, then unwrap each ActionResult with throwExceptionIfExists. They write
 * changes either through the bootstrap's MuleTestDataSource (mockInsert/mockUpdate) or through
 * DomainModelTestUtil.update. New stack-status keys come from a static counter that all provider
 * instances share.
 */
package com.talbero.ecn4.standardmessage.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.ECN4BizFailureException;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.datasource.impl.MuleTestDataSource;
import com.talbero.ecn4.mapper.api.IContainerFilter;
import com.talbero.ecn4.mapper.api.IWorkInstructionFilter;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.StackStatus;
import com.talbero.ecn4.model.impl.StackStatusArea;
import com.talbero.ecn4.model.impl.StackStatusHandler;
import com.talbero.ecn4.model.impl.StackStatusNaturalKey;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.util.AbstractLocalStreamProvider;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizFailure;
import com.talbero.xpscache.StackStatusBizMetafield;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.util.CacheHelper;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.api.IXpsYardStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements an IStreamProvider that handles XPS standard messages locally for testing.
 */
final class LocalXpsStandardMessageStreamProvider extends AbstractLocalStreamProvider {

  /**
   * Name of the reply node for swapPosition requests; handleSwap also uses it for every
   * swap-work-instruction reply, success or failure.
   */
  private static final String BENTO_SWAP_POSITION_RESPONSE_HEADER = "swapPositionResponse";

  /**
   * Name of the reply node for setTwinCarry requests, used for both success and malformed-request
   * errors.
   */
  private static final String BENTO_SET_TWIN_CARRY_RESPONSE = "setTwinCarryResponse";

  private static final Logger LOGGER = Logger.getLogger(LocalXpsStandardMessageStreamProvider.class);

  /**
   * The key of the last stack status created here; a new provider serves each request.
   */
  private static final AtomicLong LAST_NEW_STACK_STATUS_KEY = new AtomicLong();

  LocalXpsStandardMessageStreamProvider(Ecn4Bootstrap inBootstrap) {
    super(inBootstrap);
  }

  /**
   * Maps a request id to its reply id: 21008 gives 21009, 21012 gives 21013 and 21010 gives 21011.
   * 21004 and every other id, including 20010, are answered under the same id they arrived with.
   */
  @Override
  protected int getResponseMessageId(int inRequestMessageId) {
    if (inRequestMessageId == 21004) {
      return 21004;
    }
    if (inRequestMessageId == 21008) {
      return 21009;
    }
    if (inRequestMessageId == 21012) {
      return 21013;
    }
    if (inRequestMessageId == 21010) {
      return 21011;
    }
    return inRequestMessageId;
  }

  /**
   * Each known id first has assertMessageId check that the node name is the expected message name,
   * then calls its handler. An unknown id is not thrown; it gets a 'response' node with result -1
   * and the id in the error-message.
   */
  @NotNull
  @Override
  protected BentoNode handleMessage(int inRequestMessageId, @NotNull BentoNode inRequestNode) throws BizFailure {
    BentoNode responseNode;
    switch (inRequestMessageId) {
      case 21004:
        assertMessageId(21004, "setStackStatus", inRequestNode.getName());
        responseNode = handleSetStackStatusMessage(inRequestNode);
        break;
      case 21008:
        assertMessageId(21008, "swapPosition", inRequestNode.getName());
        responseNode = handleSwapPositionMessage(inRequestNode);
        break;
      case 21012:
        assertMessageId(21012, "setTwinCarry", inRequestNode.getName());
        responseNode = handleSetTwinCarryMessage(inRequestNode);
        break;
      case 21010:
        assertMessageId(21010, "swap-work-instruction", inRequestNode.getName());
        responseNode = handleSwap(inRequestNode);
        break;
      case 20010:
        assertMessageId(20010, "EcEvent", inRequestNode.getName());
        responseNode = handleEcEvent(inRequestNode);
        break;
      default:
        responseNode = createErrorResponse("Unknown message id: " + inRequestMessageId);
    }
    return responseNode;
  }

  /**
   * Builds a setStackStatusResponse with one child per area, in request order: a 'response' node
   * with result 0, or an error node. The top-level result is -1 if any area failed, and
   * error-message holds only the first area's error, or an empty string. With no children, the
   * reply is result 0. A child not named 'area' ends the request with a single error node, but
   * stack statuses pushed for earlier areas stay pushed.
   */
  @NotNull
  private BentoNode handleSetStackStatusMessage(@NotNull BentoNode inRequestNode) {
    BentoNode responseNode = new BentoNode("setStackStatusResponse");
    String errorMessage = null;
    // The block is read once from the request and passed to every area, so short stack names in
    // any area are resolved within it.
    String block = inRequestNode.getString("block");
    Iterator<BentoNode> iterator = inRequestNode.getNodesIterator();
    while (iterator.hasNext()) {
      BentoNode childRequestNode = iterator.next();
      if (!"area".equals(childRequestNode.getName())) {
        return createErrorResponse("Unexpected child node: " + childRequestNode.getName());
      }
      String childMessage = handleArea(block, childRequestNode);
      BentoNode childResponseNode;
      if (childMessage != null) {
        childResponseNode = createErrorResponse(childMessage);
        if (errorMessage == null) {
          errorMessage = childMessage;
        }
      } else {
        childResponseNode = new BentoNode("response");
        childResponseNode.addInteger("result", 0);
      }
      responseNode.addChildNode(childResponseNode);
    }
    responseNode.addInteger("result", (errorMessage == null) ? 0 : -1);
    responseNode.addString("error-message", StringUtils.defaultString(errorMessage, ""));
    return responseNode;
  }

  /**
   * Applies one area as the planning server does: a STATUS TEMPBLOCK sets the impediment 'X' in the
   * stack status of every yard stack of the area, a STATUS CLEAR removes it; the changed stack
   * statuses are pushed to ECN4 through the data source.
   *
   * @return the error, or null if the area was applied.
   */
  @Nullable
  private String handleArea(@NotNull String inBlock, @NotNull BentoNode inRequestNode) {
    final String from;
    final String to;
    final String category;
    final String categorySetting;
    // Reading the four attributes happens before any change, so a failure here becomes this area's
    // error string, and the remaining areas are still processed.
    try {
      from = inRequestNode.getString("from");
      to = inRequestNode.getString("to");
      category = inRequestNode.getString("category");
      categorySetting = inRequestNode.getString("categorySetting");
    } catch (Exception e) {
      LOGGER.error(e.getMessage(), e);
      return String.format("Malformed request: %s\n%s", e.getMessage(), inRequestNode);
    }
    final char impediment;
    // Only category STATUS with setting TEMPBLOCK or CLEAR is accepted; any other pair is reported
    // as unsupported, and no stack is touched.
    if (StackStatusArea.CATEGORY_STATUS.equals(category) && StackStatusArea.CATEGORY_SETTING_TEMPBLOCK.equals(categorySetting)) {
      impediment = 'X';
    } else if (StackStatusArea.CATEGORY_STATUS.equals(category) && StackStatusArea.CATEGORY_SETTING_CLEAR.equals(categorySetting)) {
      impediment = ' ';
    } else {
      return String.format("Unsupported stack status %s %s", category, categorySetting);
    }
    // An empty bin list is not an error: the area still counts as applied and null is returned.
    final List<String> binNames = getStackBinNames(inBlock, from, to);
    if (binNames.isEmpty() && LOGGER.isInfoEnabled()) {
      LOGGER.info(String.format("No yard stack from %s to %s: no stack status changed", from, to));
    }
    for (String binName : binNames) {
      setImpediment(binName, impediment);
    }
    return null;
  }

  /**
   * @return the stack status names of the yard stacks of the block of inFrom whose names lie between
   * those of inFrom and inTo, or nothing if either is not a yard stack. inFrom and inTo are full stack
   * names or names within inBlock (e.g. block 331, A01 for 331A01).
   */
  @NotNull
  private List<String> getStackBinNames(@NotNull final String inBlock, @NotNull final String inFrom, @NotNull final String inTo) {
    AbstractAction<List<String>> action = new AbstractReadAction<List<String>>(getContext()) {
      @Override
      protected void run(ActionResult<List<String>> inResult) {
        final List<String> binNames = new ArrayList<String>();
        // The list is stored as the result before any lookup, so the early return below hands back
        // an empty list rather than null.
        inResult.setResultValue(binNames);
        IXpsYardModel yardModel = getContext().getStorageIndexManager().getYardModel();
        IXpsYardBin fromBin = getYardStack(yardModel, inBlock, inFrom);
        IXpsYardBin toBin = getYardStack(yardModel, inBlock, inTo);
        // This also covers a missing yard model, because getYardStack then returns null for both
        // ends.
        if (!(fromBin instanceof IXpsYardStack) || !(toBin instanceof IXpsYardStack)) {
          return;
        }
        StackStatusHandler stackStatusHandler = new StackStatusHandler(getContext());
        String first = stackStatusHandler.getSPARCSCompatibleBinName((IXpsYardStack) fromBin);
        String last = stackStatusHandler.getSPARCSCompatibleBinName((IXpsYardStack) toBin);
        // The ends are put in order, so a reversed range such as A05 to A01 covers the same stacks
        // as A01 to A05.
        if (first.compareTo(last) > 0) {
          String swap = first;
          first = last;
          last = swap;
        }
        // Membership uses plain String.compareTo on SPARCS-compatible names and is limited to
        // stacks in the same block as fromBin. For example, with ends 331A01 and 331A03, 331A02 is
        // included. Any other name that sorts between them is included too, such as 331A010.
        for (String name : yardModel.getAllBinNames()) {
          IXpsYardBin bin = yardModel.getBin(name);
          if (bin instanceof IXpsYardStack && bin.isMatchBlock(fromBin)) {
            String binName = stackStatusHandler.getSPARCSCompatibleBinName((IXpsYardStack) bin);
            // The contains check keeps a name that several bins map to from appearing twice.
            if (binName.compareTo(first) >= 0 && binName.compareTo(last) <= 0 && !binNames.contains(binName)) {
              binNames.add(binName);
            }
          }
        }
        // Both ends are always in the result, even when the block scan did not produce them; in
        // that case they are appended after the scanned names.
        if (!binNames.contains(first)) {
          binNames.add(first);
        }
        if (!binNames.contains(last)) {
          binNames.add(last);
        }
      }
    };
    ActionResult<List<String>> result = action.execute();
    result.throwExceptionIfExists();
    return result.getResultValue();
  }

  /**
   * Tries inName as a full slot name first, then with inBlock in front. With block 331 and name
   * A01, it tries A01 and then 331A01. The second lookup is returned whatever type it has, so
   * callers must check for IXpsYardStack themselves.
   */
  @Nullable
  private static IXpsYardBin getYardStack(@Nullable IXpsYardModel inYardModel, @NotNull String inBlock, @NotNull String inName) {
    if (inYardModel == null) {
      return null;
    }
    IXpsYardBin bin = inYardModel.getBinFromSlot(inName);
    return bin instanceof IXpsYardStack ? bin : inYardModel.getBinFromSlot(inBlock + inName);
  }

  /**
   * Sets the impediment (first status character) of the stack status of a stack, creating the stack
   * status when there is none, and pushes it to ECN4.
   */
  private void setImpediment(@NotNull final String inBinName, final char inImpediment) {
    // a data source that only reads files takes no changes from the planning server
    if (!(getEcn4Bootstrap().getDataSource() instanceof MuleTestDataSource)) {
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info(String.format("Stack status of %s not pushed: the data source takes no changes", inBinName));
      }
      return;
    }
    // One read returns two things: the existing stack status for the bin, looked up by natural
    // key, and the largest StackStatus key in the mapper plus one. With no stack statuses at all,
    // that second value is 1.
    AbstractAction<DoubleValue<StackStatus, Long>> action = new AbstractReadAction<DoubleValue<StackStatus, Long>>(getContext()) {
      @Override
      protected void run(ActionResult<DoubleValue<StackStatus, Long>> inResult) {
        StackStatus stackStatus = new StackStatusHandler(getContext()).getStackStatusByNaturalKey(StackStatusNaturalKey.get(inBinName));
        long maxKey = 0;
        for (Long key : DomainModelTestUtil.getMapper(getContext(), StackStatus.class).getAllKeys()) {
          maxKey = Math.max(maxKey, key);
        }
        inResult.setResultValue(new DoubleValue<StackStatus, Long>(stackStatus, maxKey + 1));
      }
    };
    ActionResult<DoubleValue<StackStatus, Long>> result = action.execute();
    result.throwExceptionIfExists();
    StackStatus stackStatus = result.getResultValue().getFirst();
    // Clearing a stack that has no stack status does nothing; an empty status is never created
    // just to hold a blank impediment.
    if (stackStatus == null && inImpediment == ' ') {
      return;
    }
    IBundle<StackStatus> bundle = getContext().getBundleManager().getBundleByDomainObjectClass(StackStatus.class);
    assert bundle != null;
    IDomainObjectFactory<StackStatus> factory = bundle.getFactory();
    Map<MetafieldId, Object> values;
    if (stackStatus != null) {
      // An existing status is copied into a value map, and its object version goes up by one
      // before the update is pushed.
      values = factory.createValues(factory.asXpsObject(stackStatus));
      values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, (Long) values.get(XpsObjectSharedBizMetafield.OBJECT_VERSION) + 1);
    } else {
      // the inserts land asynchronously, so the model may not hold the keys handed out just before
      long key = LAST_NEW_STACK_STATUS_KEY.accumulateAndGet(result.getResultValue().getSecond(), (last, next) -> Math.max(last + 1, next));
      values = new HashMap<MetafieldId, Object>();
      // A new status uses the same number for both G_KEY and P_KEY, and starts at object version 1
      // with grid lane 0. Its entity name and bin name are both the stack's bin name.
      values.put(XpsObjectSharedBizMetafield.G_KEY, key);
      values.put(XpsObjectSharedBizMetafield.P_KEY, key);
      values.put(XpsObjectSharedBizMetafield.TABLE_ID, 33L);
      values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, inBinName);
      values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 1L);
      values.put(StackStatusBizMetafield.BIN_NAME, inBinName);
      values.put(StackStatusBizMetafield.GRID_LANE, 0L);
    }
    // Status characters are padded to at least six, with null counting as empty, and then only the
    // first character is replaced. For example, null with 'X' becomes 'X' followed by five spaces,
    // and "AB" becomes "XB" followed by four spaces. Longer strings keep their length.
    String statusChars = StringUtils.rightPad(StringUtils.defaultString((String) values.get(StackStatusBizMetafield.STATUS_CHARS)), 6);
    values.put(StackStatusBizMetafield.STATUS_CHARS, inImpediment + statusChars.substring(1));
    MuleTestDataSource dataSource = (MuleTestDataSource) getEcn4Bootstrap().getDataSource();
    // The same stackStatus test used above decides the path: an existing status goes through
    // mockUpdate, a new one through mockInsert.
    if (stackStatus != null) {
      dataSource.mockUpdate(factory.createXpsObject(values));
    } else {
      dataSource.mockInsert(factory.createXpsObject(values));
    }
  }

  /**
   * Exchanges slot position, twinWith flag and sequence between two work instructions found by
   * primary key, then writes both back. Any failure while reading the keys or looking up either
   * instruction is returned as a malformed-request error under the swapPositionResponse header.
   */
  @NotNull
  private BentoNode handleSwapPositionMessage(@NotNull BentoNode inRequestNode) {
    Ecn4Bootstrap ecn4Bootstrap = getEcn4Bootstrap();
    IEcn4Context context = ecn4Bootstrap.getContext();
    WorkInstruction firstWI;
    WorkInstruction secondWI;

    try {
      long firstWIPKey = inRequestNode.getLong("wiPKey1");
      inRequestNode.getString("wiNaturalKey1");
      firstWI = getWorkInstruction(firstWIPKey);
      long secondWIPKey = inRequestNode.getLong("wiPKey2");
      inRequestNode.getString("wiNaturalKey2");
      secondWI = getWorkInstruction(secondWIPKey);
    } catch (Exception e) {
      LOGGER.error(e.getMessage(), e);
      return createErrorResponse(String.format("Malformed request: %s\n%s", e.getMessage(), inRequestNode),
          BENTO_SWAP_POSITION_RESPONSE_HEADER);
    }

    // All six values are captured before any write, so each instruction receives the other's
    // original values rather than the one just swapped in.
    String firstLocSlot = firstWI.getLocSlot();
    String secondLocSlot = secondWI.getLocSlot();

    Character firstTwinWith = firstWI.getTwinWith();
    Character secondTwinWith = secondWI.getTwinWith();

    Long firstSeq = firstWI.getSequence();
    Long secondSeq = secondWI.getSequence();

    Ecn4Util.setValue(firstWI, "_locSlot", secondLocSlot);
    Ecn4Util.setValue(secondWI, "_locSlot", firstLocSlot);
    Ecn4Util.setValue(firstWI, "_twinWith", secondTwinWith);
    Ecn4Util.setValue(secondWI, "_twinWith", firstTwinWith);

    Ecn4Util.setValue(firstWI, "_sequence", secondSeq);
    Ecn4Util.setValue(secondWI, "_sequence", firstSeq);

    // This requires the bootstrap's data source to be a MuleTestDataSource; the cast is not
    // checked first.
    MuleTestDataSource dataSource = (MuleTestDataSource) ecn4Bootstrap.getDataSource();
    assert dataSource != null;
    IBundle<WorkInstruction> workInstructionBundle = context.getBundleManager().getBundleByDomainObjectClass(WorkInstruction.class);
    assert workInstructionBundle != null;
    IDomainObjectFactory<WorkInstruction> wiFactory = workInstructionBundle.getFactory();

    // Both changed instructions go back through mockInsert, the same path used for new objects; no
    // mockUpdate is used here.
    dataSource.mockInsert(wiFactory.asXpsObject(firstWI));
    dataSource.mockInsert(wiFactory.asXpsObject(secondWI));

    BentoNode responseNode = new BentoNode(BENTO_SWAP_POSITION_RESPONSE_HEADER);
    responseNode.addInteger("result", 0);
    return responseNode;
  }

  /**
   * When twin is true, both given work instructions are marked as intended twin carry, with
   * twinWith 'N' on the first and 'P' on the second. When twin is false or absent, the companion
   * of the single given instruction is looked up. Both are then marked as not twin carry, with
   * twinWith '-'.
   */
  @NotNull
  private BentoNode handleSetTwinCarryMessage(@NotNull BentoNode inRequestNode) {
    Ecn4Bootstrap ecn4Bootstrap = getEcn4Bootstrap();
    IEcn4Context context = ecn4Bootstrap.getContext();

    boolean twinWorkInstructions;
    WorkInstruction firstWI;
    WorkInstruction secondWI;

    try {
      // twin defaults to false, and that choice also decides which key names are read:
      // wiPKey1/wiPKey2 when it is true, wiPKey/wiNaturalKey when it is false.
      twinWorkInstructions = inRequestNode.getBoolean("twin", false);
      if (twinWorkInstructions) {
        long firstWIPKey = inRequestNode.getLong("wiPKey1");
        inRequestNode.getString("wiNaturalKey1");
        firstWI = getWorkInstruction(firstWIPKey);
        long secondWIPKey = inRequestNode.getLong("wiPKey2");
        inRequestNode.getString("wiNaturalKey2");
        secondWI = getWorkInstruction(secondWIPKey);
      } else {
        //lookup first wi, find its twin companion, return both wis
        long firstWIPKey = inRequestNode.getLong("wiPKey");
        inRequestNode.getString("wiNaturalKey");
        firstWI = getWorkInstruction(firstWIPKey);

        AbstractAction<WorkInstruction> action = new AbstractReadAction<WorkInstruction>(
            context) {
          @Override
          protected void run(ActionResult<WorkInstruction> inResult) {
            WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(
                context);
            WorkInstruction companionWI = workInstructionHandler.getTwinCompanionForCarry(
                firstWI,
                context);

            inResult.setResultValue(
                companionWI
            );
          }
        };

        ActionResult<WorkInstruction> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        secondWI = actionResult.getResultValue();

        // A missing companion is thrown here and caught just below. The client therefore sees it
        // as a malformed-request error, and neither instruction is changed.
        if (secondWI == null) {
          throw ECN4BizFailureException.create("Could not find twin WorkInstruction with Pkey " + firstWIPKey);
        }
      }
    } catch (Exception e) {
      LOGGER.error(e.getMessage(), e);
      return createErrorResponse(String.format("Malformed request: %s\n%s", e.getMessage(), inRequestNode),
          BENTO_SET_TWIN_CARRY_RESPONSE);
    }

    //update the TwinCarry status of the two work instructions passed
    Ecn4Util.setValue(firstWI, "_twinIntendedCarry", twinWorkInstructions);
    Ecn4Util.setValue(secondWI, "_twinIntendedCarry", twinWorkInstructions);

    //Also, to mock twinning and untwinning,
    //we set the twinWith attribute for both work instructions
    if (twinWorkInstructions) {
      Ecn4Util.setValue(firstWI, "_twinWith",'N');
      Ecn4Util.setValue(secondWI, "_twinWith",'P');
    } else {
      Ecn4Util.setValue(firstWI, "_twinWith", '-');
      Ecn4Util.setValue(secondWI, "_twinWith", '-');
    }
    //lock in the changes to both work instructions
    MuleTestDataSource dataSource = (MuleTestDataSource) ecn4Bootstrap.getDataSource();
    IBundle<WorkInstruction> workInstructionBundle = context.getBundleManager().getBundleByDomainObjectClass(WorkInstruction.class);
    assert workInstructionBundle != null;
    IDomainObjectFactory<WorkInstruction> wiFactory = workInstructionBundle.getFactory();
    dataSource.mockInsert(wiFactory.asXpsObject(firstWI));
    dataSource.mockInsert(wiFactory.asXpsObject(secondWI));

    //brief pause after the mock inserts
    CacheHelper.sleep(1);

    //return the result of the setTwinCarry to the client
    BentoNode responseNode = new BentoNode(BENTO_SET_TWIN_CARRY_RESPONSE);
    responseNode.addInteger("result", 0);
    return responseNode;
  }

  /**
   * Dispatches on requestID: 1 is a delivery swap and 2 is a chassis swap. Any other value gets a
   * swapPositionResponse with result -1, and so does a chassis swap whose pulled container is not
   * found.
   */
  @NotNull
  private BentoNode handleSwap(@NotNull BentoNode inRequestNode) {
    BentoNode responseNode = new BentoNode(BENTO_SWAP_POSITION_RESPONSE_HEADER);

    long strRequestID = inRequestNode.getLong("requestID");
    if (strRequestID == 1L) {
      return handleDeliverySwap(inRequestNode, responseNode);
    }  else if  (strRequestID == 2L) {
      //swap a planned chassis: the pulled chassis gets a work instruction at the dispatched wi's position.
      //  1) If there is no existing wi for the pulled chassis, create a new one.
      //  2) If there is an existing WI for the pulled chassis, move it to that position and set it to planned.
      if (handleSwapChassis(inRequestNode, responseNode)) {
        //chassis was swapped, take the responseNode with the updated wiPKey from this fn and return it
        return responseNode;
      }
    }

    //failure result condition
    responseNode.addInteger("result", -1);
    return responseNode;
  }

  /**
   * Returns true after adding result 0 and the pkey of the pulled chassis's work instruction to
   * the response. Returns false without touching the response when no container has the given key,
   * and the caller then adds result -1.
   */
  private boolean handleSwapChassis(BentoNode inRequestNode, BentoNode inResponseNode) {
    WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(getContext());

    long pulledChassisKey = inRequestNode.getLong("containerPKey");
    // The existing instruction is looked up before anything changes, and that lookup decides below
    // between creating an instruction and moving this one.
    WorkInstruction workInstructionForPulledChassis = workInstructionHandler.getWorkInstructionForContainer(pulledChassisKey);

    Long dispatchedWI = inRequestNode.getLong("wiPKey");
    Container pulledChassis = DomainObjectHandlerTestUtil.getDomainObjectByKey(Container.class, pulledChassisKey, getContext());
    //wiPKey is the dispatched wi's key
    WorkInstruction dispatchedWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, dispatchedWI, getContext());
    // The dispatched instruction must exist; its slot is the only thing taken from it.
    assert dispatchedWorkInstruction != null;
    if (pulledChassis != null) {
      //set ppos to same one the dispatched wi has
      String ppos = dispatchedWorkInstruction.getLocSlot();
      assert ppos != null;

      if (workInstructionForPulledChassis == null) {
        //create new WI with wi.ppos = ppos
        IKeyHolder<WorkInstruction> newWorkInstructionKeyHolder = WorkInstructionKeyHolder.get(9999L);
        WorkFlowTestUtil.createWorkInstruction(pulledChassis.getNaturalKey(), newWorkInstructionKeyHolder, 1L, 1.0, ppos, getContext());

        workInstructionForPulledChassis = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
            newWorkInstructionKeyHolder.getKey(), getContext());

      } else {
        //set ppos on this WI
        DomainModelTestUtil.update(workInstructionForPulledChassis, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.LOC_SLOT, ppos), getContext());
        //pulledChassis wi is planned in here
        WorkExecution dWorkExecution = workInstructionForPulledChassis.getWorkExecution();
        // Setting the move stage to PLANNED makes an instruction that was already in progress
        // plannable again at its new slot.
        DomainModelTestUtil.update(dWorkExecution, Collections.<MetafieldId, Object>singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, (long) WorkExecutionMoveStage.PLANNED.getXpsOrdinal()), getContext());
      }


      assert workInstructionForPulledChassis != null;
      inResponseNode.addInteger("result", 0);
      inResponseNode.addLong("wiPKey", workInstructionForPulledChassis.getPkey());
      return true;
    }
    return false;
  }

  /**
   * Assigns the container to the swap work instruction with sequence 1 and move number 2.0, and
   * replies with that instruction's key. It replies with result -1 when the container or the
   * instruction is missing, or when the container has any of its three holds set.
   */
  @NotNull
  private BentoNode handleDeliverySwap(@NotNull BentoNode inRequestNode, @NotNull BentoNode inResponseNode) {
    long containerKey = inRequestNode.getLong("containerPKey");
    long wiKey = inRequestNode.getLong("wiPKey");

    DoubleValue<Container, WorkInstruction> deliveryInfo = getContainerAndDeliverySwapWI(containerKey, wiKey);
    Container container = deliveryInfo.getFirst();
    WorkInstruction swapWI = deliveryInfo.getSecond();
    if (container == null || swapWI == null) {
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info(String.format("Locally could not swap %d because container could not be found", containerKey));
      }
      //failure result condition
      inResponseNode.addInteger("result", -1);
      return inResponseNode;
    }
    boolean isHoldOnContainer = container.getHold1() || container.getHold2() || container.getHold3();
    //only accept swap if container has no holds
    if (isHoldOnContainer) {
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info(String.format("Locally could not swap %s because container is on hold", container.getNaturalKey()));
      }
      //failure result condition
      inResponseNode.addInteger("result", -1);
      return inResponseNode;
    }

    WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(getContext());
    WorkInstruction containerWorkInstruction = workInstructionHandler.getWorkInstructionForContainer(containerKey);
    // A container that already has a work instruction is only logged; the swap still goes ahead
    // and the container is assigned to the swap instruction as well.
    if (containerWorkInstruction != null && LOGGER.isInfoEnabled()) {
      LOGGER.info(String.format("Locally could not swap %s because container has a wi", container.getNaturalKey()));
    }

    //assign the container to the swap WI
    Map<MetafieldId, Object> values = new HashMap<>();
    // GKEY and PKEY are both set from the container's one key.
    values.put(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey());
    values.put(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey());
    values.put(WorkInstructionBizMetafield.SEQUENCE, 1L);
    values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0D);

    DomainModelTestUtil.update(swapWI, values, getContext());


    inResponseNode.addInteger("result", 0);
    inResponseNode.addLong("wiPKey", swapWI.getKey());
    return inResponseNode;
  }

  /**
   * Event messages are only logged, at trace level, and are always acknowledged with result 0
   * under a 'response' node.
   */
  @NotNull
  private BentoNode handleEcEvent(@NotNull BentoNode inRequestNode) {
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(String.format("Received message %s", inRequestNode.toString()));
    }
    BentoNode response = new BentoNode("response");
    response.addInteger("result", 0);
    return response;
  }

  /**
   * Finds the container and the work instruction by key inside one read action. equalsAndNotNull
   * stops candidates with a null key from matching. Either element of the returned pair can be
   * null, and handleDeliverySwap checks both.
   */
  @NotNull
  private DoubleValue<Container, WorkInstruction> getContainerAndDeliverySwapWI(final long inContainerKey, final long inWIKey) throws
      BizFailure {
    final ContainerHandler containerHandler = new ContainerHandler(getContext());
    final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(getContext());

    AbstractAction<DoubleValue<Container, WorkInstruction>> action = new AbstractReadAction<DoubleValue<Container, WorkInstruction>>(
        getContext()) {
      @Override
      protected void run(ActionResult<DoubleValue<Container, WorkInstruction>> inResult) {
        Container container = containerHandler.getContainerByFilter(new IContainerFilter() {
          @Override
          public boolean accept(Container inCandidate) {
            Long candidateGKey = inCandidate.getKey();
            return Ecn4Util.equalsAndNotNull(candidateGKey, inContainerKey);
          }
        });
        WorkInstruction workInstruction = workInstructionHandler.getWorkInstructionByFilter(
            new IWorkInstructionFilter() {
              @Override
              public boolean accept(WorkInstruction inCandidate) {
                Long candidateGKey = inCandidate.getKey();
                return Ecn4Util.equalsAndNotNull(candidateGKey, inWIKey);
              }
            });

        //hand back a copy of the container rather than the found instance
        inResult.setResultValue(new DoubleValue<>(DomainObjectHandler.replicate(container, 0), workInstruction));
      }
    };

    ActionResult<DoubleValue<Container, WorkInstruction>>  result = action.execute();
    result.throwExceptionIfExists();
    DoubleValue<Container, WorkInstruction> retVal = result.getResultValue();
    // A missing result value becomes a failure naming the container key, so callers never receive
    // a null pair.
    if (retVal == null) {
      throw ECN4BizFailureException.create("Could not find Container with Gkey " + inContainerKey);
    }
    return retVal;
  }

  /**
   * Returns the first work instruction whose container has key inKey, or null when there is none;
   * instructions without a container never match.
   */
  @Nullable
  WorkInstruction getWorkInstructionForContainer(long inKey) {
    AbstractAction<WorkInstruction> action = new AbstractReadAction<WorkInstruction>(getContext()) {
      @Override
      protected void run(ActionResult<WorkInstruction> inResult) {
        WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(LocalXpsStandardMessageStreamProvider.this.getContext());
        WorkInstruction workInstruction = workInstructionHandler.getWorkInstructionByFilter(
            new IWorkInstructionFilter() {

              @Override
              public boolean accept(@NotNull WorkInstruction inCandidate) {
                if (inCandidate.getContainer() != null) {
                  return inCandidate.getContainer().getKey().equals(inKey);
                } else {
                  return false;
                }
              }
            }
        );
        inResult.setResultValue(workInstruction);
      }
    };
    ActionResult<WorkInstruction> result = action.execute();
    result.throwExceptionIfExists();
    WorkInstruction workInstruction = result.getResultValue();
    return workInstruction;
  }

  /**
   * Errors that don't name a header get a reply node called 'response'.
   */
  @NotNull
  @Override
  protected BentoNode createErrorResponse(@Nullable String inMessage) {
    return createErrorResponse(inMessage, "response");
  }

  /**
   * Every error node carries result -1 and an error-message, which is the empty string when
   * inMessage is null.
   */
  @NotNull
  private static BentoNode createErrorResponse(@Nullable String inMessage,
                                               @NotNull String inBentoResponseHeader) {
    BentoNode responseNode = new BentoNode(inBentoResponseHeader);
    responseNode.addInteger("result", -1);
    responseNode.addString("error-message", StringUtils.defaultString(inMessage, ""));
    return responseNode;
  }
}
