/*
 * Processes a force-lift request for one piece of equipment and replies under message id 5.
 * handleRequest reads the CHE natural key, cheId, a comma-separated list of work-instruction pkeys
 * and a position, and echoes the id, pkeys and position. Automated equipment is refused. For a
 * terminal tractor, placeUnitOnITV places the first instruction's unit on the truck in a write
 * action and then applies the truck state changes. Any other kind hands every key to
 * EcOperations.checkForLift. Failures while handling the CHE give result -1 with a message, and
 * earlier parsing failures are converted by Ecn4Util.buildErrorBento.
 */
package com.talbero.ecn4.bento;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.DischargeInfo;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.UnitAndPosition;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.Ecn4Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.jetbrains.annotations.NotNull;

/**
 * RequestProcessor to handle Force Lift requests from Cranes to Cranes or from
 * cranes to trucks
 *
 */
public final class ForceLiftRequestProcessor extends AbstractRequestProcessor {

    public ForceLiftRequestProcessor(IEcn4Context inContext) {
        super(inContext);
    }

    @Override
    int getMessageId() {
        // The same id is used for the request and for the replies built in process and
        // getErrorResponse.
        return 5;
    }

    @NotNull
    @Override
    public BentoNodeEnvelope process(@NotNull BentoNodeEnvelope inRequestEnvelope) {

        // Generic tag for this request; handleRequest replaces it with a CHE-specific one and
        // removes it in its own finally, so this finally may find nothing left to remove.
        MDC.put("ThreadNameDetail", "ForceLiftRequestProcessor");
        LOGGER.info("Processing force Lift request...");

        try {
            BentoNode requestNode = inRequestEnvelope.getMessage();
            BentoNode responseNode = handleRequest(requestNode);
            BentoNodeEnvelope responseEnvelope = BentoNodeEnvelope.fromMessage(responseNode,
                    5);

            return responseEnvelope;
        } finally {
            MDC.remove("ThreadNameDetail");
        }
    }

    @NotNull
    private BentoNode handleRequest(@NotNull BentoNode inRequestNode) {

        BentoNode forceLiftResponse = new BentoNode(FORCE_LIFT_RESPONSE);

        try {
            // Read the input from BENTO message
            CheNaturalKey cheNaturalKey = CheNaturalKey.get(inRequestNode.getString("cheNaturalKey"));
            short cheId = inRequestNode.getShort("cheId");
            forceLiftResponse.addShort("cheId", cheId);

            String pkeyCsv = inRequestNode.getString("workInstructionPKey");
            // The pkeys come as one string, e.g. "101,102" gives two keys; an empty or non-numeric
            // piece makes parseLong throw, which the outer catch turns into an error reply.
            List<String> pkeyStrings = Arrays.asList(pkeyCsv.split(","));
            // echo back
            forceLiftResponse.addString("workInstructionPKey", pkeyCsv);

            String positionToPlace = inRequestNode.getString(CONTAINER_POSITION);
            forceLiftResponse.addString(CONTAINER_POSITION, positionToPlace);

            List<IKeyHolder<WorkInstruction>> workInstructionKeyHolders = new ArrayList<IKeyHolder<WorkInstruction>>();
            for (String pkey : pkeyStrings) {
                IKeyHolder<WorkInstruction> workInstructionKeyHolder = WorkInstructionKeyHolder.get(Long
                        .parseLong(pkey));
                workInstructionKeyHolders.add(workInstructionKeyHolder);
            }

            // CHE key and id are logged again for each instruction key, next to that key.
            if (LOGGER.isDebugEnabled()) {
                for (IKeyHolder<WorkInstruction> wiKeyHolder : workInstructionKeyHolders) {
                    LOGGER.debug("CHE natural key: " + cheNaturalKey);
                    LOGGER.debug("CHE unique ref id: " + cheId);
                    LOGGER.debug("WI natural key: " + wiKeyHolder);
                }
            }

            // Got the input values, now delegate to ECN4 EcOperations to do the
            // force positioning handling
            try {
                CheHandler cheHandler = new CheHandler(getContext());
                Che che = cheHandler.getChe(cheNaturalKey);
                MDC.put("ThreadNameDetail", "ForceLiftRequestProcessor - " + che.toLogString());

                // Checked before the tractor test, so automated equipment never reaches either
                // handler; the refusal still goes through the finally that clears the log tag.
                if (CheKind.isAutomatedEquipment(che.getCheKind())) {
                    LOGGER.error("Error: request force lift for automated equipment is not supported " + che.toLogString());
                    forceLiftResponse.addInteger("result", -1);
                    forceLiftResponse
                    .addString("error-message",
                            StringUtils
                            .defaultString("request force lift for automated equipment is not supported"));
                    return forceLiftResponse;
                }

                // Extra keys for a tractor are only logged and then ignored; the list is never
                // empty here because split always yields at least one piece and each piece parsed.
                if (CheKind.isTT(che.getCheKind())) {
                    if (workInstructionKeyHolders.size() > 1) {
                        LOGGER.error("inWiNaturalKeys has size " + workInstructionKeyHolders.size() + " should be 1 for forceLift to truck");
                    }
                    IKeyHolder<WorkInstruction> workInstructionKeyHolder = workInstructionKeyHolders.get(0);
                    placeUnitOnITV(che, workInstructionKeyHolder);
                } else {
                    EcOperations ecOperations = new EcOperations(getContext());
                    ecOperations.checkForLift(che, workInstructionKeyHolders);
                }
            } catch (Throwable t) {
                LOGGER.error("Error while checking for force lift for che >" + cheNaturalKey + "<: "
                        + StringUtils.defaultString(t.getMessage() != null ? t.getMessage() : t.toString()));
                forceLiftResponse.addInteger("result", -1);
                forceLiftResponse.addString("error-message",
                        StringUtils.defaultString(t.getMessage() != null ? t.getMessage() : t.toString()));
                return forceLiftResponse;
            } finally {
                MDC.remove("ThreadNameDetail");
            }
        } catch (Throwable t) {
            LOGGER.error(Ecn4Util.buildErrorMessage("Error while processing bento node", t), t);
            Ecn4Util.buildErrorBento(t, forceLiftResponse);
            return forceLiftResponse;
        }

        // Reached only when neither catch returned.
        forceLiftResponse.addInteger("result", 0);
        LOGGER.info("...successfully processed force lift request");
        return forceLiftResponse;
    }

    /**
     * Places the unit of one work instruction onto the given truck, then applies truck state
     * changes outside the write action using the unit and source CHE keys it returned.
     */
    private void placeUnitOnITV(@NotNull final Che inChe,
                                @NotNull final IKeyHolder<WorkInstruction> inWiNaturalKey) throws IllegalArgumentException {
        final IEcn4Context ecn4Context = getContext();
        final EcOperations ecOperations = new EcOperations(getContext());
        // Passed empty to handleExtraTruckStateChanges; nothing in this method adds to it.
        List<String> truckPositionAttributeValues = new ArrayList<String>();

        // The write action looks up the instruction and its unit, builds a placement with slot
        // "NO_SLOT" on this truck, and passes both to processPlacedOnITV. It returns the unit's
        // replica together with the source-key set handed to that call.
        final AbstractAction<DoubleValue<IUnit, Set<CheNaturalKey>>> action = new AbstractWriteAction<DoubleValue<IUnit, Set<CheNaturalKey>>>(
                ecn4Context) {
            @Override
            protected void run(ActionResult<DoubleValue<IUnit, Set<CheNaturalKey>>> inResult) throws Ecn4Exception {

                WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(ecn4Context);
                WorkInstruction wi = workInstructionHandler.get(inWiNaturalKey);
                // A missing instruction or unit is thrown inside run, stored in the ActionResult,
                // and rethrown by throwExceptionIfExists below.
                if (wi == null) {
                    throw new IllegalArgumentException("No WI found with natural key >" + inWiNaturalKey + "<");
                }
                IUnit unit = wi.getUnit();
                if (unit == null) {
                    throw new IllegalArgumentException("No unit found with WI natural key >" + inWiNaturalKey + "<");
                }
                UnitAndPosition unitAndPosition = new UnitAndPosition.Builder(unit, "NO_SLOT", null,
                        ForceLiftRequestProcessor.this.getContext()).itv(inChe).build();

                // Keys are ordered and deduplicated by their string form through the comparator
                // below.
                Set<CheNaturalKey> sourceCheNaturalKeys = new TreeSet<CheNaturalKey>(COMPARE_BY_CHE_NATURAL_KEY);
                ecOperations.processPlacedOnITV(
                        Arrays.asList(wi),
                        inChe,
                        sourceCheNaturalKeys,
                        Arrays.asList(unitAndPosition));
                // A replica of the unit, not the unit itself, is carried out of the action for use
                // after it ends.
                DoubleValue<IUnit, Set<CheNaturalKey>> result = new DoubleValue<IUnit, Set<CheNaturalKey>>(
                        (IUnit) unit.replicate(0), sourceCheNaturalKeys);
                inResult.setResultValue(result);
            }
        };

        ActionResult<DoubleValue<IUnit, Set<CheNaturalKey>>> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        DoubleValue<IUnit, Set<CheNaturalKey>> value = actionResult.getResultValue();
        // Guards against an action that completed without setting a value, and against a missing
        // source-key set, before the DischargeInfo is built.
        if (value == null) {
            throw new IllegalArgumentException("Write action gave null result"); // TODO: define internal exception
        }
        IUnit unit = value.getFirst();
        Set<CheNaturalKey> sourceKeys = value.getSecond();
        if (sourceKeys == null) {
            throw new IllegalArgumentException("Sourcekeys cannot be null");
        }

        // Describes one discharged unit for the truck's natural key, together with the source CHE
        // keys collected by the write action.
        DischargeInfo dischargeInfo = new DischargeInfo(
                inChe.getNaturalKey(),
                null, // TODO consider removing from DischargeInfo
                Arrays.asList(unit),
                sourceKeys);
        ecOperations.handleExtraTruckStateChanges(dischargeInfo, truckPositionAttributeValues);
    }

    @NotNull
    @Override
    public BentoNodeEnvelope getErrorResponse(@NotNull Throwable inCause) {
        // Same shape as the error replies in handleRequest: result -1 and a message that falls
        // back to toString.
        BentoNode forceLiftResponse = new BentoNode(FORCE_LIFT_RESPONSE);
        forceLiftResponse.addInteger("result", -1);
        forceLiftResponse.addString("error-message", StringUtils.defaultString(inCause.getMessage() != null
                ? inCause.getMessage()
                : inCause.toString()));

        BentoNodeEnvelope errorEnvelope = BentoNodeEnvelope.fromMessage(forceLiftResponse,
                5);

        return errorEnvelope;
    }

    /**
     * Orders CHE keys by toString, e.g. "TT01" sorts before "TT02"; a null argument compares equal
     * to anything, so a TreeSet would treat it as a duplicate of an existing key.
     */
    private static final Comparator<CheNaturalKey> COMPARE_BY_CHE_NATURAL_KEY =
            new Comparator<CheNaturalKey>() {
                @SuppressWarnings("unqualified-field-access")
                @Override
                public int compare(CheNaturalKey inChe1, CheNaturalKey inChe2) {
                    if ((inChe1 == null) || (inChe2 == null)) {
                        return 0;
                    }
                    return inChe1.toString().compareTo(inChe2.toString());
                }
            };

    public static final String FORCE_LIFT_REQUEST = "ForceLiftRequest";
    public static final String FORCE_LIFT_RESPONSE = "ForceLiftResponse";
    /**
     * Field name used in the request and echoed in the reply.
     */
    public static final String CONTAINER_POSITION = "position";

    private static final Logger LOGGER = Logger.getLogger(ForceLiftRequestProcessor.class);

}
