/*
 * Drives a truck work flow through XMLRDT request messages and checks the domain state that
 * results. The test prepares moves for two containers, turns equipment 721 into a truck and the
 * first CHE into a logged-in, available RMG, then has that RMG pick each container and put it on
 * the truck. It then checks the truck's login broadcast, the move stages and the truck's single
 * work assignment, before relocating each container through the check tool and re-checking. The
 * assertion helpers poll until the expected state appears, then assert it again so a failure
 * reports the observed values. prepareRMG must run before placeContainerOnTruck because both take
 * the first CHE as the RMG.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.List;

import junit.framework.TestCase;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Placed in the xmlrdt TestNG group, so it runs with the other XMLRDT suites.
 */
@Test(groups = "xmlrdt")
public class TruckStraddleXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
	
    /**
     * Each domain step and assertion runs inside the CacheTemplate's execute, and initAndExecute
     * at the end starts it.
     */
    @Test
    public void testTruckWorkFlow() {
        // Disable exchange lane
        System.setProperty("com.talbero.ecn4.exchangelane.ENABLED", "false");

        // The anonymous template receives the bootstrap, whose context is passed to every helper
        // below.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                //Create a move for each container
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1,
                        "331A01.A",
                        _workInstructionKeyHolder1,
                        "303A01.A",
                        context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey2,
                        "331A03.A",
                        _workInstructionKeyHolder2,
                        "303A03.A",
                        context);

                // Equipment 721 must be a truck before any container is placed on it, and the RMG
                // must be logged in and available before it can send pick and put messages.
                prepareTrucks(context, "721");
                prepareRMG(context);

                //Place both containers on the truck
                placeContainerOnTruck(_containerNaturalKey1.toString(), "721", context);
                // Both containers go to the same truck, so one assignment should end up holding
                // two instructions.
                placeContainerOnTruck(_containerNaturalKey2.toString(), "721", context);

                //Assert the truck went to the login screen
                assertBroadcastMessageReceived(CheNaturalKey.get("721"), StateId.get("FORM_LOGIN"), context);

                // Once the RMG has put a container on the truck, the truck is carrying it, so both
                // moves are expected at CARRY_UNDERWAY.
                assertMoveStage(_workInstructionKeyHolder1, WorkExecutionMoveStage.CARRY_UNDERWAY, context);
                assertMoveStage(_workInstructionKeyHolder2, WorkExecutionMoveStage.CARRY_UNDERWAY, context);

                //Assert that the work assignment status is INITIAL
                assertWorkAssignment(CheNaturalKey.get("721"), WorkAssignmentStatus.INITIAL, 2, context);

                // Moving the first container to another position through the check tool takes it
                // off the truck outside its planned move.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "Q0066.A", Updater.XPS_CHECK_TOOL, context);

                // Only the first move drops back to PLANNED; the second is untouched and the
                // assignment's instruction count falls from 2 to 1.
                assertMoveStage(_workInstructionKeyHolder1, WorkExecutionMoveStage.PLANNED, context);
                assertMoveStage(_workInstructionKeyHolder2, WorkExecutionMoveStage.CARRY_UNDERWAY, context);
                assertWorkAssignment(CheNaturalKey.get("721"), WorkAssignmentStatus.INITIAL, 1, context);

                // The second container is moved the same way: its move drops back to PLANNED and
                // the truck's assignment keeps no instruction.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "Q0065.A", Updater.XPS_CHECK_TOOL, context);

                assertMoveStage(_workInstructionKeyHolder1, WorkExecutionMoveStage.PLANNED, context);
                assertMoveStage(_workInstructionKeyHolder2, WorkExecutionMoveStage.PLANNED, context);
                assertWorkAssignment(CheNaturalKey.get("721"), WorkAssignmentStatus.INITIAL, 0, context);
            }
        };
        template.initAndExecute();
    }

    /**
     * Waits until the CHE has exactly one current work assignment with the given status and
     * instruction count, then checks the same conditions again with assertions. For example, after
     * the first relocation the expected values are INITIAL and 1.
     */
    private void assertWorkAssignment(@NotNull final CheNaturalKey inCheNaturalKey,
                                      @NotNull final WorkAssignmentStatus inWorkAssignmentStatus,
                                      @NotNull final int inWorkInstructionCount,
                                      final IEcn4Context inContext) {
        // The CHE is looked up once, outside the poll; each poll re-reads its assignments through
        // a new read action.
        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
        assertNotNull(che);
        //Wait for the work assignment to reach the expected state
        boolean responseSet = Ecn4Util.waitForEvent(new IEventCheck() {
            @Override
            public boolean eventOccured() {
                // Read actions run against the context and return their outcome through
                // ActionResult rather than as a return value.
                AbstractAction<Boolean> action = new AbstractReadAction<Boolean>(inContext) {
                    @Override
                    protected void run(final ActionResult<Boolean> inResult) {
                        List<WorkAssignment> workAssignments = che.getCurrentWorkAssignments(inContext);
                        TestCase.assertNotNull(workAssignments);
                        // The assignment count is asserted rather than returned as false, so more
                        // or fewer than one assignment is not waited for.
                        TestCase.assertEquals("There should only be 1 WA", 1, workAssignments.size());
                        WorkAssignment firstWorkAssignment = workAssignments.get(0);
                        // A status or instruction-count mismatch returns false so that
                        // waitForEvent tries the check again.
                        if (!firstWorkAssignment.getStatusEnum().equals(inWorkAssignmentStatus)) {
                            inResult.setResultValue(false);
                            return;
                        }

                        List<WorkInstruction> workInstructions = firstWorkAssignment.getWorkInstructions(inContext);
                        if (workInstructions.size() != inWorkInstructionCount) {
                            inResult.setResultValue(false);
                            return;
                        }
                        inResult.setResultValue(true);
                    }
                };
                ActionResult<Boolean> actionResult = action.execute();
                //Rethrow any exception raised during execution
                actionResult.throwExceptionIfExists();
                return actionResult.getResultValue();
            }
        }, 100, 1000);

        // Fails if the expected state never appeared within waitForEvent's limits.
        assertTrue(responseSet);
        //Now do assert out of it
        AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {

            // Repeats the checks as assertions so a mismatch reports the actual status or
            // instruction count.
            @Override
            protected void run(final ActionResult<Void> inResult) {
                List<WorkAssignment> workAssignments = che.getCurrentWorkAssignments(inContext);
                TestCase.assertNotNull(workAssignments);
                TestCase.assertEquals("There should only be 1 WA", 1, workAssignments.size());
                WorkAssignment firstWorkAssignment = workAssignments.get(0);
                TestCase.assertEquals(firstWorkAssignment.getStatusEnum(), inWorkAssignmentStatus);
                List<WorkInstruction> workInstructions = firstWorkAssignment.getWorkInstructions(inContext);
                TestCase.assertEquals(workInstructions.size(), inWorkInstructionCount);
            }
        };
        ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();


    }

    /**
     * Waits for the move stage of the work execution behind the given instruction key, then
     * re-reads the instruction so the failure message can name the expected stage, the stage
     * actually found and the instruction's log string.
     */
    private void assertMoveStage(@NotNull final IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder,
                                 @NotNull final WorkExecutionMoveStage inWorkExecutionMoveStage,
                                 @NotNull final IEcn4Context inContext) {
        //Wait for the move stage to be correct
        boolean moveStageSet = Ecn4Util.waitForEvent(new IEventCheck() {
            @Override
            public boolean eventOccured() {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionIKeyHolder.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertNotNull(workExecution);
                return inWorkExecutionMoveStage.equals(workExecution.getMoveStageEnum());
            }
        }, 100, 1000);

        //Now do assert out of it
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionIKeyHolder.getKey(), inContext);
        // The instruction and its execution are loaded again because the poll's copies are local
        // to the check.
        assertNotNull(workInstruction);
        WorkExecution workExecution = workInstruction.getWorkExecution();
        assertNotNull(workExecution);
        workExecution.getMoveStageEnum();
        // The assertion rests on the poll's outcome; the fresh read only supplies the message
        // text.
        assertTrue(String.format("Expected %s but was %s for %s", inWorkExecutionMoveStage, workExecution.getMoveStageEnum(),
                workInstruction.toLogString()), moveStageSet);
    }

    /**
     * Takes any number of equipment ids, and does nothing for an empty list; each id must already
     * exist as a CHE.
     */
    private void prepareTrucks(final IEcn4Context inContext, String... inTruckIDs) {
        for (final String eqid : inTruckIDs) {
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
            assertNotNull(che);
            //Convert the equipment to a Truck
            Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
            // The kind and operating mode are written straight into the CHE's fields as enum
            // ordinals widened to long, which is the form these fields take.
            Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
        }
    }

    /**
     * Uses whichever CHE the handler returns first, converts it to an RMG with the REQUIRE_HANDLER
     * operating mode, and clears its _powRef and _pow values before logging it in.
     */
    private void prepareRMG(@NotNull final IEcn4Context inContext) throws Exception {
        Che rmg = DomainObjectHandlerTestUtil.getFirstDomainObject(Che.class,inContext);
        DomainModelTestUtil.convertCheKind(rmg.getNaturalKey(), CheKind.RMG, inContext);
        Ecn4Util.setValue(rmg, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
        Ecn4Util.setValue(rmg, "_powRef", null);
        Ecn4Util.setValue(rmg, "_pow", 0L);
        // Login must come before becoming available, since the availability message is sent from
        // the RMG's unavailable form.
        doLoginEquipment(rmg.getShortName(), inContext);
        dobecomeAvailableRMG(rmg.getShortName(), inContext);
    }


    /**
     * Sends a type 2632 request from the login form with AVAL='L' for the given equipment and
     * requires a response document.
     */
    private void doLoginEquipment(@NotNull final String inEqid, IEcn4Context inContext) {
        // The equipment id is concatenated into the CHID attribute without escaping, so it must
        // not contain quote characters.
        String tucklogin_inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='" + inEqid + "'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        //Now send msg into the XMLRDT
        final Document tucklogin_outputMessage = sendRequest(tucklogin_inputMsg, inContext);
        assertNotNull(tucklogin_outputMessage);
    }


    /**
     * Sends the same request shape from FORM_UNAVAILABLE with AVAL='A', and requires a response
     * document.
     */
    private void dobecomeAvailableRMG(@NotNull final String inCheId, @NotNull final IEcn4Context inContext) {
        String rmgBecomeAvailable = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inCheId + "'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        //Now send msg into the XMLRDT
        final Document rmgBecomeAvailableOutputDoc = sendRequest(rmgBecomeAvailable, inContext);
        assertNotNull(rmgBecomeAvailableOutputDoc);
    }


    /**
     * Sends two type 2630 requests as the RMG: first with action 'A' from FORM_IDLE naming the
     * container, then with action 'C' giving a position on the named truck.
     */
    private void placeContainerOnTruck(final String inContainerName, final String inTruckName, final IEcn4Context inIEcn4Context) {
        // Assumes the first CHE is the RMG set up by prepareRMG; the container name and truck name
        // are inserted into the XML unescaped.
        Che rmg = DomainObjectHandlerTestUtil.getFirstDomainObject(Che.class, inIEcn4Context);

        String rmgName = rmg.getShortName();

        // The first message has action 'A' on the idle form and lists only the container.
        String rmgPickupMessage = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='" + rmgName +"' action='A'>" +
                "    <container EQID='" + inContainerName + "'/>" +
                "  </che>" +
                "</message>";
        //Now send msg into the XMLRDT
        final Document rmgMsgOutput = sendRequest(rmgPickupMessage, inIEcn4Context);
        assertNotNull(rmgMsgOutput);

        // The second message has action 'C' and no formId, and puts the container at slot NO_SLOT,
        // JPOS FWD on the truck named in CHID.
        String msg = "<message type='2630' MSID='8'>" +
                "  <che CHID='" + rmgName + "' action='C'>" +
                "    <container EQID='" + inContainerName + "'>" +
                "      <position PPOS='NO_SLOT' CHID='" + inTruckName + "' JPOS='FWD'  />" +
                "    </container>" +
                "  </che>" +
                "</message>";
        //Now send msg into the XMLRDT
        final Document outputMessage = sendRequest(msg, inIEcn4Context);
        assertNotNull(outputMessage);
    }

    /**
     * Sends a type 2632 request from FORM_TRUCK_UNAVAILABLE with TRAL='Y' and AVAL='A' for the
     * given truck, and requires a response document.
     */
    private void doBecomeAvailableTruckEquipment(@NotNull final String inEqid, IEcn4Context inContext) {
        // Same message layout as the RMG availability request, apart from the form id and the TRAL
        // attribute on the che element.
        String truckBecomeAvailableInputMessage = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inEqid + "' TRAL='Y'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
				"  </che>" +
				"</message>";
		//Now send msg into the XMLRDT
		final Document truckBecomeAvailableOutput = sendRequest(truckBecomeAvailableInputMessage, inContext);
		assertNotNull(truckBecomeAvailableOutput);
    }

    /**
     * Container keys used both to prepare each move and to name the container in the RMG's pick
     * and put messages.
     */
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    /**
     * Fixed instruction keys handed to prepareMove with each container and read back by
     * assertMoveStage, so each stage check follows the move of the matching container.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
}
