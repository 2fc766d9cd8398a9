/*
 * Handles an exchange-lane update carried in a Bento message and always answers under message id
 * 21221. process sets the logging context and delegates to handleRequest. handleRequest reads the
 * transaction gkey, work-instruction pkey and lane id, and skips everything with result 0 when
 * transfer points are off. Otherwise it loads the work instruction in a read action, checks that
 * the lane resolves to a landside bay, and has handleRequestPosition mark the lane's transfer
 * point as occupied by a road truck. Delivery moves that belong to a dual-cycle set, or to a set
 * with already processed containers, leave the transfer point untouched.
 */
package com.talbero.ecn4.bento;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.esb.api.IAscService;
import com.talbero.ecn4.esb.api.ICheOperationsFactory;
import com.talbero.ecn4.esb.dbintf.AscBayType;
import com.talbero.ecn4.esb.dbintf.AscOperations;
import com.talbero.ecn4.esb.dbintf.AscService;
import com.talbero.ecn4.esb.dbintf.AscVehicleType;
import com.talbero.ecn4.esb.dbintf.api.IAscPosition;
import com.talbero.ecn4.esb.dbintf.impl.AscPosition;
import com.talbero.ecn4.esb.dbintf.impl.AscTransferPointStatus;
import com.talbero.ecn4.esb.dbintf.impl.AscTransferPointStatusEnum;
import com.talbero.ecn4.esb.dbintf.impl.AscUtil;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.TripleNotNullableValue;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.jetbrains.annotations.NotNull;

/**
 * ECN4 concrete processor to handle exchange lane update via BENTO API call from RDT->ECN
 * Update TP only if it is for a regular single-cycle movement via the exchange lane;
 * Otherwise skip the update for dual-cycle movements and multiple movements in same transaction sequence.
 */
public class ExchLaneUpdateProcessor extends AbstractRequestProcessor {

  /**
   * Create BentoRequestProcessor given context
   *
   * @param inContext - the context to use
   */
  public ExchLaneUpdateProcessor(@NotNull IEcn4Context inContext) {
    super(inContext);
    // Captured once here; shouldProcessRequest and handleRequestPosition both read it, and the
    // cast in handleRequestPosition depends on the type check in shouldProcessRequest.
    _ascService = inContext.getAscService();
  }

  @Override
  int getMessageId() {
    // Identifies the incoming request; replies from process and getErrorResponse use 21221
    // instead.
    return 21220;
  }

  @NotNull
  @Override
  public BentoNodeEnvelope process(@NotNull BentoNodeEnvelope inRequestEnvelope) {

    // Tags every log line written while this request runs; the finally block removes the tag so a
    // reused thread does not keep it.
    MDC.put("ThreadNameDetail", "ExchLaneUpdateProcessor");

    if (LOGGER.isInfoEnabled()) {
      LOGGER.info("Processing exchange lane update request...");
    }

    try {
      BentoNode requestNode = inRequestEnvelope.getMessage();
      BentoNode responseNode = handleRequest(requestNode);
      BentoNodeEnvelope responseEnvelope = BentoNodeEnvelope.fromMessage(responseNode,
          21221);

      return responseEnvelope;
    } finally {

      if (LOGGER.isInfoEnabled()) {
        LOGGER.info("...processed exchange lane update request");
      }

      MDC.remove("ThreadNameDetail");
    }
  }

  @NotNull
  @Override
  public BentoNodeEnvelope getErrorResponse(@NotNull Throwable inCause) {
    // Builds a reply with result -1 for a failure outside handleRequest; the message falls back to
    // the throwable's toString when it has no message.
    BentoNode exchLaneErrorRespone = new BentoNode(EXCH_LANE_UPDATE_RESPONSE);
    exchLaneErrorRespone.addInteger("result", -1);
    exchLaneErrorRespone.addString("error-message", StringUtils.defaultString(inCause.getMessage() != null
        ? inCause.getMessage()
        : inCause.toString()));

    BentoNodeEnvelope errorEnvelope = BentoNodeEnvelope.fromMessage(exchLaneErrorRespone,
        21221);

    return errorEnvelope;
  }

  @NotNull
  private BentoNode handleRequest(@NotNull BentoNode inRequestNode) {

    BentoNode exchLaneUpdateResponse = new BentoNode(EXCH_LANE_UPDATE_RESPONSE);

    // Read before the bypass check so the trace log and the later error message can name the
    // transaction.
    long tranGkey = inRequestNode.getLong(TRAN_GKEY);

    // A bypass still reports success (result 0), but the reply then carries neither the
    // work-instruction pkey nor the lane id.
    if (!shouldProcessRequest()) {

      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format("Bypass request processing for transaction gkey >%d<", tranGkey));
      }

      exchLaneUpdateResponse.addInteger("result", 0);

      return exchLaneUpdateResponse;
    }

    long wiPkey = inRequestNode.getLong(EXCH_LANE_WI_PKEY);
    // Echoed back so the caller can match the reply to its request.
    exchLaneUpdateResponse.addLong(EXCH_LANE_WI_PKEY, wiPkey);

    // The lookup runs inside a read action; run stores the instruction in the ActionResult, and
    // any exception is checked before the value is read.
    AbstractReadAction<WorkInstruction> readAction = new AbstractReadAction<WorkInstruction>(getContext()) {
      @Override
      protected void run(ActionResult<WorkInstruction> inResult) {
        WorkInstruction wi = ExchLaneUpdateProcessor.this.getContext().getWorkInstructionMapper().getByKey(wiPkey);
        inResult.setResultValue(wi);
      }
    };

    ActionResult<WorkInstruction> wiResult = readAction.execute();
    wiResult.throwExceptionIfExists();

    WorkInstruction wi = wiResult.getResultValue();
    // A missing instruction is a reported failure, not an exception; for example tranGkey 42 and
    // wiPkey 7 give "No work instruction for transaction sequence >42< wiPkey >7<".
    if (wi == null) {
      exchLaneUpdateResponse.addInteger("result", -1);

      String msg =
          String.format("No work instruction for transaction sequence >%d< wiPkey >%d<", tranGkey, wiPkey);

      exchLaneUpdateResponse.addString("error-message", msg);

      return exchLaneUpdateResponse;
    }

    String inPosition = inRequestNode.getString(EXCHANGE_LANE_ID);
    exchLaneUpdateResponse.addString(EXCHANGE_LANE_ID, inPosition);

    // The lane is validated only after the instruction is found, so an unknown instruction is
    // reported first even if the lane is also wrong.
    if (!isValidExchLanePosition(inPosition)) {
      exchLaneUpdateResponse.addInteger("result", -1);
      exchLaneUpdateResponse.addString("error-message", "Invalid exchange lane >" + inPosition + "<");

      return exchLaneUpdateResponse;
    }

    // Result 0 is added only if the update returns normally; an exception here leaves
    // handleRequest without a result field.
    handleRequestPosition(inPosition, wi, tranGkey);
    exchLaneUpdateResponse.addInteger("result", 0);

    return exchLaneUpdateResponse;

  }

  /**
   * Updates the transfer point of the exchange lane for the given work instruction.
   *
   * @param inPosition the exchange lane position
   * @param inWI the work instruction
   * @param inTranGkey the transaction gkey
   */
  private void handleRequestPosition(@NotNull String inPosition, @NotNull WorkInstruction inWI,
                                     final long inTranGkey) {
    // The cast is reached only after shouldProcessRequest has confirmed _ascService is an
    // AscService.
    ICheOperationsFactory cheOperationsFactory = ((AscService)_ascService).getCheOperationsFactory();
    final AscOperations ascOperations = (AscOperations)cheOperationsFactory.create();

    ActionResult<Void> actionResult = (new AbstractReadAction<Void>(getContext()) {
      @Override
      protected void run(ActionResult<Void> inResult) throws Throwable {
        WorkInstructionMoveKind moveKindEnum = inWI.getMoveKindEnum();
        String truckLicense = inWI.getGateTruckLicense();

        // Receive move: the status is built from the container's current position, and the lane id
        // and landside-entering direction are packed into the triple.
        if (WorkInstructionMoveKind.RECV.equals(moveKindEnum)) {
          Container cntr = inWI.getContainer();
          ContainerPosition cntrPos = cntr.getContainerPosition();

          TripleNotNullableValue<String, AscUtil.TransferPointDirection, String> direction = new TripleNotNullableValue<>(inPosition,
              AscUtil.TransferPointDirection.ENTERING_LANDSIDE_TRANSFER_POINT, "");

          //TODO: Set transferPointGKey
          final AscTransferPointStatus transferPointStatus =
              new AscTransferPointStatus.Builder(cntrPos, AscTransferPointStatusEnum.OccupiedByRoadTruck, direction,
                  ExchLaneUpdateProcessor.this.getContext()).build();

          ascOperations.updateTransferPoint(transferPointStatus);
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("[TPS] Exch Lane Update - to-transfer-point %s occupied by truck %s + cntrs", inPosition, truckLicense));
          }
        } else if (WorkInstructionMoveKind.DLVR.equals(moveKindEnum)) {
          // Delivery move: any receive move in the module's work-instruction set marks a
          // dual-cycle truck, so the method returns before touching the lane; null entries are
          // ignored.
          List<WorkInstruction> nextWIs = AscUtil.getWorkInstructionSetForModule(inWI,
              ExchLaneUpdateProcessor.this.getContext());

          //First, check whether this wiChain is a part of a dualcycle transaction
          for (WorkInstruction nextWI : nextWIs) {
            if (nextWI != null) {
              WorkInstructionMoveKind moveKind = nextWI.getMoveKindEnum();

              if (WorkInstructionMoveKind.RECV.equals(moveKind)) {
                //Skip any updates for a dual cycle truck transaction
                if (LOGGER.isDebugEnabled()) {
                  LOGGER.debug(String.format("[TPS] %s is a part of dual cycle transaction, skip update to TP", inWI.toLogString()));
                }

                return;
              }
            }
          }

          List<WorkInstruction> wiList = AscUtil.getWorkInstructionSetForModule(inWI,
              ExchLaneUpdateProcessor.this.getContext());

          // The set is fetched again, and the update proceeds only while every container in it is
          // still unprocessed; otherwise a later move in the same transaction would mark the lane
          // a second time.
          if (!AscUtil.isAllContainersUnProcessed(wiList)) {
            //Skip any updates for wiChains that are a part of a multi-transaction missing to the
            //same block/chute
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug(String.format("[TPS] %s is a part of multiple transactions in a block, skip subsequent update to TP", inWI.toLogString()));
            }

            return;
          }

          // The lane id is turned into a block, bay, row, column and tier position, using the
          // equipment length derived from that same id.
          EquipBasicLengthEnum equipBasicLengthEnum = AscUtil.determineBasicEquipmentLengthByPosition(inPosition,
              ExchLaneUpdateProcessor.this.getContext());
          IAscPosition ascPosition = AscPosition.create(inPosition, equipBasicLengthEnum,
              ExchLaneUpdateProcessor.this.getContext());

          /*
           * Could make two steps: clear the lane first, so updateTransferPointStatus, then add with
           * occupiedByRoadTruck but did this instead
           */
          ascOperations.updateTransferPoint(new AscTransferPointStatus.Builder()
              .setBlock(ascPosition.getStackBlock())
              .setBayType(ascPosition.getBayType())
              .setBay(ascPosition.getRow())
              .setCell(ascPosition.getCol())
              .setTier(ascPosition.getTier())
              .setTranGkey(inTranGkey)
              .setVehicleType(AscVehicleType.OTR.getVehicleType())
              .setCheId(truckLicense)
              .setStatus(AscTransferPointStatusEnum.OccupiedByRoadTruck.ordinal())
              .build());

          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("[TPS] Exch Lane Update - to-transfer-point %s occupied by truck %s", inPosition, truckLicense));
          }
        }
      }
    }).execute();

    // Any exception from run surfaces here; move kinds other than receive and delivery update
    // nothing.
    actionResult.throwExceptionIfExists();
  }

  /*
   * TODO: Refactor into the model or some common library
   */
  private boolean shouldProcessRequest() {
    // Both conditions are required; the type test also guards the cast to AscService in
    // handleRequestPosition.
    return (_ascService instanceof AscService) && (_ascService.isTransferPointEnabled());
  }

  /*
   * Not a CHE move from module, but a non-module move, so basic length is unknown
   */
  private boolean isValidExchLanePosition(@NotNull String inPosition) {
    // An empty lane id is rejected without starting a read action.
    if (inPosition.isEmpty()) {
      return false;
    }

    ActionResult<AscBayType> actionResult = (new AbstractReadAction<AscBayType>(getContext()) {
      @Override
      protected void run(ActionResult<AscBayType> inResult) {
        EquipBasicLengthEnum equipBasicLengthEnum = AscUtil.determineBasicEquipmentLengthByPosition(inPosition,
            ExchLaneUpdateProcessor.this.getContext());
        IAscPosition ascPosition = AscPosition.create(inPosition, equipBasicLengthEnum,
            ExchLaneUpdateProcessor.this.getContext());
        // The position's bay-type string decides validity.
        AscBayType ascBayType = AscBayType.fromXmlRdtString(ascPosition.getBayType());

        inResult.setResultValue(ascBayType);
      }
    }).execute();

    actionResult.throwExceptionIfExists();
    AscBayType bayType = actionResult.getResultValue();

    // Comparing from the constant side makes a null bay type count as invalid rather than throw.
    return AscBayType.LANDSIDE.equals(bayType);
  }


  private final IAscService _ascService;

  /**
   * Root node name shared by normal and error replies.
   */
  public static final String EXCH_LANE_UPDATE_RESPONSE = "exch-lane-update-response";
  /**
   * The field names below are read from the request, and all but TRAN_GKEY are echoed into the
   * reply.
   */
  public static final String TRAN_GKEY = "tranGkey";
  public static final String EXCH_LANE_WI_PKEY = "exchLaneWiPkey";
  public static final String EXCHANGE_LANE_ID = "exchangeLaneId";
  @SuppressWarnings("unused")
  public static final String TRUCK_LICENSE_NBR = "truckLicenseNbr"; //TODO: Unused for now

  private static final Logger LOGGER = Logger.getLogger(ExchLaneUpdateProcessor.class);
}
