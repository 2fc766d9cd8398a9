package com.talbero.ecn4.xmlrdt.impl;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.CarmgDirectionKind;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachine;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/*
 * This is a Truck Flow test.
 */
@Test(groups = {"xmlrdt"})
public class TruckWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    private static final CheNaturalKey CHE_701_NK = CheNaturalKey.get("701");
    private static final ContainerNaturalKey CAB_CONTAINER_NATURAL_KEY = ContainerNaturalKey.get("CAB00000001");
    private final static IKeyHolder<WorkInstruction> CAB_1_KEY_HOLDER = WorkInstructionKeyHolder.get(-500L); //Cab Truck Work Instruction.


    private void progressUpdateToValidTP (boolean inIsladen, IEcn4Context inContext ) throws SAXException, IOException, XpathException {
        // Sets ASC_DRT to 2 before checking the rows. Whether a row passes depends on this
        // parameter value.
        DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.ASC_DRT.getLiteral(), Integer.toString(2));
        // Each row is { PPOS sent, lane sent or null, position expected afterwards }. For example,
        // PPOS "AL05" with lane "2" is expected to end at "AL02". A lane given by itself appears
        // to be read as a number within the "AL" transfer zone.
        Object[] validPositions = {
                Arrays.asList("AL01", "02", "AL02"),
                Arrays.asList("AL05", "03", "AL03"),
                Arrays.asList("AL05", "2", "AL02"),
                Arrays.asList("AL05", "AL03", "AL03"),
                Arrays.asList("AL05", "AL02.1", "AL02"),
                Arrays.asList("AL03", null, "AL03"),
                Arrays.asList("AL02.1", null, "AL02")
        };
        int index = 0;
        for (Object validPosition : validPositions) {
            index++;
            @SuppressWarnings("unchecked")
            List<String> validPositionList = (List<String>) validPosition;
            String pPos = validPositionList.get(0);
            String lane = validPositionList.get(1);
            String expectedPosition = validPositionList.get(2);
            // Only the last row leaves the truck at the transfer point. Every earlier row is reset
            // so that the next one starts from the "AL" approach state.
            boolean isLast = index == validPositions.length;
            progressUpdateToTP(CHE_701_NK, pPos, lane, expectedPosition, "AL", inIsladen, isLast, CAB_1_KEY_HOLDER, inContext);
        }
    }

    private void progressUpdateInvalidTP (boolean inIsladen, IEcn4Context inContext) throws SAXException, IOException, XpathException {
        // Each row is { PPOS, lane or null, text expected in displayMsg }. The suggestion
        // "AL01,AL02" follows from the parameter value that progressUpdateToValidTP sets. Running
        // this before that parameter is set may change the expected text.
        Object[] invalidPositions = {
                Arrays.asList("AL01", "05", "'AL05' is Invalid, Try: 'AL01,AL02'"),
                Arrays.asList("AL01", "bad", "'bad' is an invalid lane"),
                Arrays.asList("AL02", "", "'' is an invalid lane"),
                Arrays.asList("AL02", " ", "' ' is an invalid lane"),
                Arrays.asList("", "AW02", "'AW02' is an invalid lane"),
                Arrays.asList("AW02", null, "'AW02' is an invalid lane"),
                Arrays.asList("AL05", null, "'AL05' is Invalid, Try: 'AL01,AL02'"),
                Arrays.asList("bad", null, "'bad' is an invalid lane"),
                Arrays.asList("A01A.1", null, "'A01A.1' is an invalid lane"),
                Arrays.asList(" ", null, "' ' is an invalid lane"),
                Arrays.asList("", null, "'' is an invalid lane"),
        };
        for (Object invalidPosition : invalidPositions) {
            @SuppressWarnings("unchecked")
            List<String> invalidPositionList = (List<String>) invalidPosition;
            String pPos = invalidPositionList.get(0);
            String lane = invalidPositionList.get(1);
            String errorString = invalidPositionList.get(2);
            progressUpdateToInvalidTP(CHE_701_NK, pPos, lane, "FORM_CONFIRM_TRUCK_LANE", inIsladen, errorString, inContext);
        }
    }

    // Checks only when laden. The fixed cab container must sit at inPosition, and instruction -500
    // must still be PLANNED.
    private void verifyContainerPositionAndWiPlanForInbound(final boolean inIsladen, final String inPosition, IEcn4Context inContext) {
        if(inIsladen) {
            Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CAB_CONTAINER_NATURAL_KEY, inContext);
            assertNotNull(container);
            assertEquals(inPosition, container.getLocSlot());
            WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, -500L, inContext);
            assertNotNull(workInstruction);
            WorkExecution workExecution = workInstruction.getWorkExecution();
            assertNotNull(workExecution);
            WorkExecutionMoveStage workExecutionMoveStage = workExecution.getMoveStageEnum();
            assertNotNull(workExecutionMoveStage);
            assertEquals(WorkExecutionMoveStage.PLANNED, workExecutionMoveStage);
        }
    }

    // Same check as the method above, but the container, instruction key and expected move stage
    // are passed in.
    private void verifyContainerPositionAndWiPlanForInbound(final boolean inIsladen, final String inPosition, Container inContainer, Long inWiGkey, WorkExecutionMoveStage inExpectedMoveStage, IEcn4Context inContext) {
        if(inIsladen) {
            assertNotNull(inContainer);
            assertEquals(inPosition, inContainer.getLocSlot());
            WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWiGkey, inContext);
            assertNotNull(workInstruction);
            WorkExecution workExecution = workInstruction.getWorkExecution();
            assertNotNull(workExecution);
            WorkExecutionMoveStage workExecutionMoveStage = workExecution.getMoveStageEnum();
            assertNotNull(workExecutionMoveStage);
            assertEquals(inExpectedMoveStage, workExecutionMoveStage);
        }
    }
    private void progressUpdate (@NotNull CheNaturalKey inCheNaturalKey, @NotNull String inPosition, @NotNull String inExistingForm, boolean inIsLaden, @NotNull IEcn4Context inContext)
            throws Exception {
        // The formId attribute is left out when the form is blank, which sends the request with no
        // current form.
        String inputMsg = "<message type='2630' "+ (StringUtils.isNotBlank(inExistingForm) ? "formId='" + inExistingForm + "'" : "") +" MSID='8'>" +
                "  <che CHID='" + inCheNaturalKey + "' action='B'>" +
                "    <position PPOS='" + inPosition + "'/>" +
                "  </che>" +
                "</message>";

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
        assertNotNull(che);
        final CheECState ecState = che.getECState();
        assertNotNull(ecState);
        // The first argument is the assertion message. The truck must be heading to the row, to
        // drop if laden or to collect if empty, before the position update.
        assertEquals(inIsLaden ? "is Laden" : "is not laden", inIsLaden ? JobStepStatus.TO_ROW_TO_DROP_CNTR : JobStepStatus.TO_ROW_TO_COLLECT_CNTR, ecState.getJobStepStateEnum());
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId = 'FORM_CONFIRM_TRUCK_LANE']", inContext);

        String pingMessage = "<message type='2609' MSID='8'><che CHID='" + inCheNaturalKey + "'/></message>";
        assertMessageRequestResponseXPath(pingMessage, "//work[@count='1']", inContext);
        // Uses starts-with because the reported PPOS may carry a suffix after the sent position.
        assertMessageRequestResponseXPath(pingMessage, "//position/@PPOS[starts-with(., '" + inPosition + "')]", inContext);

        assertEquals(inIsLaden ? JobStepStatus.TO_ROW_TO_DROP_CNTR : JobStepStatus.TO_ROW_TO_COLLECT_CNTR, ecState.getJobStepStateEnum());
        assertEquals(inPosition, ecState.getLastYardPosition());
    }

    private void progressUpdateToWrongTzBlock (@NotNull CheNaturalKey inCheNaturalKey, @NotNull String inPosition, @Nullable String inExistingForm, boolean inIsLaden, @NotNull IEcn4Context inContext)
            throws SAXException, IOException, XpathException {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
        assertNotNull(che);
        final CheECState ecState = che.getECState();
        assertNotNull(ecState);
        // The last position is captured first so the test can show that a rejected transfer zone
        // block leaves it unchanged.
        final String existingLastPosition = ecState.getLastYardPosition();
        String inputMsg = "<message type='2630' " + (StringUtils.isNotBlank(inExistingForm) ? "formId='" + inExistingForm + "'" : "") + " MSID='8'>" +
                "  <che CHID='" + inCheNaturalKey + "' action='B'>" +
                "    <position PPOS='" + inPosition + "'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'Invalid transfer zone AW: Drive to supplied TZ block')]", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "/message[@formId = '" + (inIsLaden ? "FORM_TRUCK_LADEN_TO_DEST" : "FORM_TRUCK_EMPTY_TO_ORIGIN") + "']", inContext);
        Che che2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
        assertNotNull(che2);
        // The state is read from the first lookup, not from che2, so both refer to the same state
        // object.
        final CheECState ecState2 = che.getECState();
        assertNotNull(ecState2);
        assertEquals(inIsLaden ? JobStepStatus.TO_ROW_TO_DROP_CNTR : JobStepStatus.TO_ROW_TO_COLLECT_CNTR, ecState2.getJobStepStateEnum());
        assertEquals(ecState2.getLastYardPosition(), existingLastPosition);
    }

    private void progressUpdateToTP(@NotNull CheNaturalKey inCheNaturalKey,
                                    @NotNull String inPosition,
                                    @Nullable String inLane,
                                    @NotNull String inExpectedPosition,
                                    @NotNull String inExpectedChePosition,
                                    boolean inIsLaden,
                                    boolean inIsLast,
                                    @NotNull IKeyHolder<WorkInstruction> inFirstWorkInstruction,
                                    @NotNull IEcn4Context inContext)
            throws SAXException, IOException, XpathException {
        IXmlRdtManager xmlRdtManager = inContext.getXmlRdtManager();
        StateMachine stateMachine = xmlRdtManager.getStateMachine(inCheNaturalKey);
        // The current state and move stage are captured before the request, so the reset below can
        // put them back.
        StateId currentState = stateMachine.getCurrentState();
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
        assertNotNull(che);
        final CheECState ecState = che.getECState();
        assertNotNull(ecState);
        WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inFirstWorkInstruction.getKey(), inContext);
        WorkExecution workExecution = wi.getWorkExecution();
        Long existingMoveStage = workExecution.getMoveStage();
        assertEquals(inIsLaden ? JobStepStatus.TO_ROW_TO_DROP_CNTR : JobStepStatus.TO_ROW_TO_COLLECT_CNTR, ecState.getJobStepStateEnum());
        assertEquals(String.format("Expected position %s but was %s", inExpectedChePosition, ecState.getLastYardPosition()), inExpectedChePosition, ecState.getLastYardPosition());
        String inputMsg = "<message type='2630' formId='FORM_CONFIRM_TRUCK_LANE' MSID='8'>" +
                "  <che CHID='" + inCheNaturalKey + "' action='B'>" +
                "    <position PPOS='" + inPosition + (inLane != null ? "' lane='" + inLane : "") + "' CHID='" + inCheNaturalKey + "' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId = '" + (inIsLaden ? "FORM_TRUCK_LADEN_AT_DEST" : "FORM_TRUCK_EMPTY_AT_ORIGIN") + "']", inContext);
        // The ping goes to truck 701 or 702 only. Any other CHE key still pings 702.
        String xmlRdtPingMessage = inCheNaturalKey.equals(CheNaturalKey.get("701")) ?
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>" :
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='702'/>" +
                        "</message>";
        assertMessageRequestResponseXPath(xmlRdtPingMessage, "//position[@PPOS='" + inExpectedPosition + "']", inContext);
        assertEquals(inIsLaden ? JobStepStatus.AT_ROW_TO_DROP_CNTR : JobStepStatus.AT_ROW_TO_COLLECT_CNTR, ecState.getJobStepStateEnum());
        assertEquals(String.format("Expected position was %s but was %s", inExpectedPosition, ecState.getLastYardPosition()), inExpectedPosition, ecState.getLastYardPosition());
        if(inIsLaden) {
            // The return value is ignored, so this call asserts nothing.
            wi.getContainer();
        }

        // On every row but the last, the truck is put back in the state it had before the lane
        // confirmation. Last position goes back to "AL", job step back to TO_ROW, and the state
        // machine and move stages back to their captured values. This lets the next row start from
        // the same form. The field names are fixed strings, so renaming those private fields
        // breaks this reset.
        if (!inIsLast) {
            // "AL" is the position the next call checks for as its expected starting position
            // (inExpectedChePosition).
            Ecn4Util.setValue(ecState, "_lastPosition", "AL");
            JobStepStatus desiredJobStepStatus = inIsLaden ? JobStepStatus.TO_ROW_TO_DROP_CNTR : JobStepStatus.TO_ROW_TO_COLLECT_CNTR;
            // The job step is stored as the enum ordinal widened to long, so reordering
            // JobStepStatus changes the stored value.
            Ecn4Util.setValue(ecState, "_jobStepState", (long) desiredJobStepStatus.ordinal());
            Ecn4Util.setValue(stateMachine, "_currentState", currentState);
            Ecn4Util.setValue(workExecution, "_moveStage", existingMoveStage);
            Ecn4Util.setValue(workExecution, "_confMoveStage", existingMoveStage);
            assertBroadcastMessageReceived(inCheNaturalKey, StateId.get("FORM_CONFIRM_TRUCK_LANE"), inContext);

        }
    }

    private void progressUpdateToInvalidTP (@NotNull CheNaturalKey inCheNaturalKey, @NotNull String inPosition, @Nullable String inLane, @NotNull String inExistingForm, boolean inIsLaden, @NotNull String inErrorString, @NotNull IEcn4Context inContext)
            throws SAXException, IOException, XpathException {
        String inputMsg = "<message type='2630' " + (StringUtils.isNotBlank(inExistingForm) ? "formId='" + inExistingForm + "'" : "") + " MSID='8'>" +
                "  <che CHID='" + inCheNaturalKey + "' action='B'>" +
                "    <position PPOS='" + inPosition + (inLane != null ? "' lane='" + inLane : "") + "' CHID='" + inCheNaturalKey + "' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
        assertNotNull(che);
        final CheECState ecState = che.getECState();
        assertNotNull(ecState);
        assertEquals(inIsLaden ? JobStepStatus.TO_ROW_TO_DROP_CNTR : JobStepStatus.TO_ROW_TO_COLLECT_CNTR, ecState.getJobStepStateEnum());
        // An invalid lane must not change the truck: both before and after the request it stays at
        // "AL" in the TO_ROW step, and the form stays FORM_CONFIRM_TRUCK_LANE.
        assertEquals("AL", ecState.getLastYardPosition());

        // The error text is wrapped in double quotes inside the XPath because the expected
        // messages contain single quotes.
        assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,\"" + inErrorString + "\")]", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "/message[@formId = 'FORM_CONFIRM_TRUCK_LANE']", inContext);
        assertEquals(inIsLaden ? JobStepStatus.TO_ROW_TO_DROP_CNTR : JobStepStatus.TO_ROW_TO_COLLECT_CNTR, ecState.getJobStepStateEnum());
        assertEquals("AL", ecState.getLastYardPosition());
    }

    private void prepareAndDispatchSeperateUTRs(@NotNull final List<TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>> inDispatch, final @NotNull IEcn4Context inContext) throws Ecn4Exception {
        prepareRMG(inContext);
        DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
        CheNaturalKey previousNaturalKey = null;
        for (final TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatchDetail : inDispatch) {
            final CheNaturalKey utrNK = dispatchDetail.getSecond();
            assertNotNull(utrNK);
            // prepareUTR runs only when the truck changes from the entry before. Entries for the
            // same truck should sit next to each other, or that truck is prepared again.
            if(previousNaturalKey == null || !previousNaturalKey.equals(utrNK)) {
                Che utr = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(utrNK, inContext);
                assertNotNull(utr);
                prepareUTR(utr, inContext);
            }
            IKeyHolder<WorkInstruction> wiKey = dispatchDetail.getFirst();
            // Each instruction is dispatched on its own, unlike prepareAndDispatchUTRs, which
            // sends them all in one call.
            dispatchRequestProcessor.dispatch(utrNK, Arrays.asList(wiKey), null);
            previousNaturalKey = utrNK;
        }
    }

    private void prepareAndDispatchUTRs(@NotNull List<TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>> inDispatch, final @NotNull IEcn4Context inContext) throws Ecn4Exception {
        prepareRMG(inContext);
        // The list must not be empty: get(0) throws on an empty list. Every instruction is sent to
        // the truck named in the first entry, whatever truck the later entries name.
        TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> firstDispatchDetails = inDispatch.get(0);
        CheNaturalKey utrNK = firstDispatchDetails.getSecond();
        assertNotNull(utrNK);
        final Che utr = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(utrNK, inContext);
        assertNotNull(utr);
        prepareUTR(utr, inContext);
        // Copies only the instruction keys, in list order, so that they all go out in one dispatch
        // call.
        List<IKeyHolder<WorkInstruction>> wiKeys = ImmutableList.copyOf(
                Iterables.transform(inDispatch,
                        new Function<TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>, IKeyHolder<WorkInstruction>>() {
                            @Override
                            public IKeyHolder<WorkInstruction> apply(TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> inIKeyHolderCheNaturalKeyBooleanTripleValue) {
                                return inIKeyHolderCheNaturalKeyBooleanTripleValue.getFirst();
                            }
                        })
        );
        DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
        dispatchRequestProcessor.dispatch(utrNK, wiKeys, null);
        boolean isLaden =  firstDispatchDetails.getThird();
        // This value is used only when the first entry in the list is laden. That flag decides the
        // case for the whole list, and the flags of the other entries are only checked for
        // non-null.
        int nextPositionOnCarriage = 1;
        for (TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> placeOnUtrLoop : inDispatch) {
            IKeyHolder<WorkInstruction> workInstructionIKey = placeOnUtrLoop.getFirst();
            assertNotNull(workInstructionIKey);
            assertNotNull(placeOnUtrLoop.getThird());
            if(isLaden) {
                // Carriage positions go up by two for each laden instruction. Three containers get
                // positions 1, 3 and 5. An empty dispatch places nothing.
                placeContainerOntoUTR(workInstructionIKey, nextPositionOnCarriage, utrNK, inContext);
                nextPositionOnCarriage += 2;
            }
        }
        assertBroadcastMessageReceived(utrNK, StateId.get(isLaden ? "FORM_TRUCK_LADEN_TO_DEST" : "FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
    }

    protected void placeContainerOntoUTR(IKeyHolder<WorkInstruction> inWorkInstructionIKey, int inNextPositionOnCarriage, CheNaturalKey inUtrNaturalKey, IEcn4Context inContext) {
        // Looks up the method by name through reflection and opens it with setAccessible, so
        // renaming that method on EcOperations breaks this helper when it runs, not when it
        // compiles.
        Method processContainerMovementUpdateTkpsValues = Ecn4Util.findMethod(EcOperations.class, "processContainerMovementUpdateTkpsValues");
        processContainerMovementUpdateTkpsValues.setAccessible(true);
        EcOperations ecOperations = EcOperations.getECOperations(CarmgDirectionKind.FromCARMGBlock, inContext);
        WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionIKey.getKey(), inContext);
        assert (wi != null);
        Container container = wi.getContainer();
        // Step one: CHE 720 picks the container up (action 'A'). Step two below sets it down
        // (action 'C') on the truck's forward position. The pick must come first, or the put has
        // nothing to set down.
        String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='720' action='A'>" +
                "    <container EQID='" + container.getEquipmentId() + "'/>" +
                "  </che>" +
                "</message>";
        final Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
        inputMsg = "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='C'>" +
                "    <container EQID='" + container.getEquipmentId() + "'>" +
                "      <position PPOS='NO_SLOT' CHID='" + inUtrNaturalKey.toString() + "' JPOS='FWD'  />" +
                "    </container>" +
                "  </che>" +
                "</message>";
        final Document outputMessage1 = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage1);
        // Exceptions from the reflective call are swallowed, so a failure inside the
        // carriage-position update does not fail the test by itself. Only later assertions on
        // position or form can show it.
        try {
            processContainerMovementUpdateTkpsValues.invoke(ecOperations, Integer.toString(inNextPositionOnCarriage), null, container);
        } catch (IllegalAccessException | InvocationTargetException e) {
            // Ignore exception
        }
    }
}
