/*
 * Answers TBD unit requests locally. handleMessage dispatches on the request message id, checks
 * the request node's name against that id, and passes the node to one handler that builds the
 * response node. Validation compares the line operators of a looked-up TBD unit and container,
 * substitution only checks the request fields, the IFT notification checks the container and the
 * truck license, and delivery validation checks holds and swappable flags. Each response carries
 * an integer result, 0 for success and -1 with an error-message for failure, under a header that
 * depends on the request kind.
 */
package com.talbero.ecn4.tbdunit.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.framework.util.BizFailure;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * LocalN4TbdUnitStreamProvider is an IStreamProvider that answers N4 TBD unit
 * requests locally.
 */
final class LocalN4TbdUnitStreamProvider extends AbstractLocalTbdUnitStreamProvider {
    static final String BENTO_TBDUNIT_RESPONSE_HEADER = "tdbunit-response";

    static final String BENTO_IFT_RESPONSE_HEADER = "ift-response";
    private static final Logger LOGGER = Logger.getLogger(LocalN4TbdUnitStreamProvider.class);

    LocalN4TbdUnitStreamProvider(Ecn4Bootstrap inEcn4Bootstrap) {
        super(inEcn4Bootstrap);
    }

    /**
     * Responses reuse the request's id, so a 21100 request is answered as message 21100.
     */
    @Override
    protected int getResponseMessageId(int inRequestMessageId) {
        return inRequestMessageId;
    }

    @NotNull
    @Override
    protected BentoNode handleMessage(int inRequestMessageId, @NotNull BentoNode inRequestNode) throws BizFailure {
        BentoNode responseNode;

        // Each id maps to one expected node name, and assertMessageId from the superclass is given
        // the id, the expected name and the actual name before the handler runs. An unknown id
        // such as 21102 gets an error response under the tbdunit header rather than an exception.
        switch (inRequestMessageId) {
            case 21100:
                assertMessageId(21100, "tdbunit-validate-request", inRequestNode.getName());
                responseNode = handleValidateMessage(inRequestNode);
                break;

            case 21101:
                assertMessageId(21101, "tdbunit-substitute-request", inRequestNode.getName());
                responseNode = handleSubstituteMessage(inRequestNode);
                break;

            case 21104:
                assertMessageId(21104, "ift-request", inRequestNode.getName());
                responseNode = handleNotifyIFTMoveMessage(inRequestNode);
                break;

            case 21200:
                assertMessageId(21200,
                        "validate-delivery-request", inRequestNode.getName());
                responseNode = handleValidateDelivery(inRequestNode);
                break;
            default:
                responseNode = createErrorResponse("Unknown message id: " + inRequestMessageId);
        }
        return responseNode;
    }

    @NotNull
    private BentoNode handleValidateMessage(@NotNull BentoNode inRequestNode) {
        TbdUnit tbdUnit;
        Container container;
        try {
            // A failure while reading the gkeys, looking up either entity or reading unit-id is
            // logged and turned into a malformed-request error that echoes the request node, so a
            // lookup that finds nothing is also answered as malformed.
            long tbdUnitGkey = inRequestNode.getLong("tdbunit-gkey");
            long containerGkey = inRequestNode.getLong("uyv-gkey");

            tbdUnit = getTbdUnit(tbdUnitGkey);

            container = getContainer(containerGkey);

            // The unit-id value is unused; it is read only so that a failing read ends in the
            // catch below.
            inRequestNode.getString("unit-id");
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return createErrorResponse(String.format("Malformed request: %s\n%s", e.getMessage(), inRequestNode));
        }

        String tbdUnitLineOperator = tbdUnit.getLineOperator();
        String containerLineOperator = container.getLineOperator();

        // The merge is allowed only when both line operators are equal strings; e.g. operators
        // "ABC" and "ABD" give result -1 with the not-same message.
        boolean isValid = tbdUnitLineOperator.equals(containerLineOperator);
        if (!isValid) {
            return createErrorResponse("MERGE_NOT_ALLOWED_AS_THE_LINE_OPPERATORS_ARE_NOT_SAME");
        }

        // Return result to indicate validation was successful
        BentoNode responseNode = new BentoNode(BENTO_TBDUNIT_RESPONSE_HEADER);
        responseNode.addInteger("result", 0);
        return responseNode;
    }

    @NotNull
    private BentoNode handleSubstituteMessage(@NotNull BentoNode inRequestNode) {

        // Substitution reads the three fields only as a check; it looks up no entity and changes
        // nothing, and it returns result 0 whenever all the reads succeed.
        try {
            inRequestNode.getLong("tdbunit-gkey");
            inRequestNode.getLong("uyv-gkey");
            inRequestNode.getString("unit-id");
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return createErrorResponse(String.format("Malformed request: %s\n%s", e.getMessage(), inRequestNode));
        }

        BentoNode responseNode = new BentoNode(BENTO_TBDUNIT_RESPONSE_HEADER);
        responseNode.addInteger("result", 0);

        return responseNode;
    }

    @NotNull
    private BentoNode handleNotifyIFTMoveMessage(@NotNull BentoNode inRequestNode) {
        String truckLicenseNbr;
        String equipmentId;
        try {
            truckLicenseNbr = inRequestNode.getString("truck-license-nbr");
            equipmentId = inRequestNode.getString("unit-id");
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            // IFT errors use the ift-response header, unlike the validate and substitute handlers,
            // whose errors default to the tbdunit header.
            return createErrorResponse(String.format("Malformed request: %s\n%s", e.getMessage(), inRequestNode), BENTO_IFT_RESPONSE_HEADER);
        }

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("Received notifyIFTMove message for container >%s< on truck >%s<", equipmentId, truckLicenseNbr));
        }

        try {
            // The container must exist by equipment id, and its BizFailure message becomes the
            // error text. This check runs before the license check, so an unknown container is
            // reported even when the license is the rejected one.
            getContainer(equipmentId);
        } catch (BizFailure inBizFailure) {
            return createErrorResponse(inBizFailure.getMessage(), BENTO_IFT_RESPONSE_HEADER);
        }

        if (ERROR_TRUCK_LICENSE.equals(truckLicenseNbr)) {
            return createErrorResponse("Unknown truck license " + truckLicenseNbr, BENTO_IFT_RESPONSE_HEADER);
        }

        BentoNode responseNode = new BentoNode(BENTO_IFT_RESPONSE_HEADER);
        responseNode.addInteger("result", 0);

        return responseNode;
    }


    @NotNull
    private BentoNode handleValidateDelivery(@NotNull BentoNode inRequestNode) {
        // The Long key unboxes to the long overload of getContainer. No try block surrounds these
        // reads, so a BizFailure from them leaves through handleMessage instead of becoming an
        // error response.
        final Long containerKey = inRequestNode.getLong("uyv-gkey");
        final Container container = getContainer(containerKey);
        assert container != null;

        final Long workInstructionKey = inRequestNode.getLong("wiPKey");
        final WorkInstruction workInstruction = getWorkInstruction(workInstructionKey);
        assert workInstruction != null;

        AbstractAction<WorkInstruction> readAction = new AbstractReadAction<WorkInstruction>(getContext()) {
            @Override
            protected void run(ActionResult<WorkInstruction> inResult) {
                // Reads the container's active work instruction inside a read action, and the
                // result of replicate(0) on it is what leaves the action; with no active
                // instruction the result stays null.
                WorkInstruction swappableWI = container.getActiveWorkInstruction(LocalN4TbdUnitStreamProvider.this.getContext());
                if (swappableWI != null) {
                    inResult.setResultValue((WorkInstruction) swappableWI.replicate(0));
                }
            }
        };
        ActionResult<WorkInstruction> actionResult = readAction.execute();
        WorkInstruction swappableWorkInstruction = actionResult.getResultValue();

        boolean isHoldOnContainer = container.getHold1() || container.getHold2() || container.getHold3();
        // A container without an active work instruction counts as swappable.
        boolean isSwappableWI = swappableWorkInstruction != null ? (boolean) swappableWorkInstruction.getIsSwappableDelivery() : true;
        // Valid only when the requested instruction is a swappable delivery, the container has
        // none of its three holds, and the container's own active instruction, if any, is
        // swappable; e.g. hold2 set alone gives result -1 with "Invalid delivery".
        boolean isValid = workInstruction.getIsSwappableDelivery() && !isHoldOnContainer && isSwappableWI;
        BentoNode responseNode = new BentoNode("validate-delivery-response");
        if (isValid) {
            responseNode.addInteger("result", 0);
        } else {
            responseNode.addInteger("result", -1);
            responseNode.addString("error-message", "Invalid delivery");
        }
        return responseNode;
    }

    @Override
    @NotNull
    protected BentoNode createErrorResponse(@Nullable String inMessage) {
        return createErrorResponse(inMessage, BENTO_TBDUNIT_RESPONSE_HEADER);
    }

    @NotNull
    private static BentoNode createErrorResponse(@Nullable String inMessage, @NotNull String inResponseHeader) {
        BentoNode responseNode = new BentoNode(inResponseHeader);
        responseNode.addInteger("result", -1);
        // A null message becomes an empty string, so error-message is always present in the node.
        responseNode.addString("error-message", StringUtils.defaultString(inMessage, ""));
        return responseNode;
    }

    // Truck license that is always rejected by the IFT move notification
    @NonNls
    static final String ERROR_TRUCK_LICENSE = "ERROR-TRUCK-LICENSE";
}
