package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.memory.impl.DomainModelEvent;
import com.talbero.ecn4.memory.impl.ManualJobCompletionListener;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.TripleValue;
import java.util.Arrays;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt"})
public class TruckWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private static final CheNaturalKey CHE_701_NK = CheNaturalKey.get("701");
	private static final CheNaturalKey CHE_702_NK = CheNaturalKey.get("702");
    private final ContainerNaturalKey _thirdContainerNaturalKey =
            ContainerNaturalKey.get("TEST0000003");

	// Negative keys identify the two preset work instructions for the first truck's two 20-foot
	// loads.
	private static final IKeyHolder<WorkInstruction> CAB_1_KEY_HOLDER = WorkInstructionKeyHolder.get(-500L);
	private static final IKeyHolder<WorkInstruction> TAIL_2_KEY_HOLDER = WorkInstructionKeyHolder.get(-501L);

	@Test(enabled = true)
	public void test2x20InboundSimple() throws Exception {
		// PEELPORT_CARMG selects the test configuration; the first test also replaces the
		// bootstrap with the Peel test bootstrap.
		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
			@Override
			protected Ecn4Bootstrap createBootStrap() {
				return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
			}

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				setUpUTRs(context);

				//Now the UTR is at destination
				moveUtrLadenAtDest(CHE_701_NK, "AL03", context);
                //make the move carry ready
                setMoveStageCarryReady(CAB_1_KEY_HOLDER, context);
				completeMoveOntoUTR(CAB_1_KEY_HOLDER, 1, _toPosOne, context);
				DomainModelTestUtil.assertCompleteWorkInstruction(CAB_1_KEY_HOLDER, context);


				// Waits four seconds after completion before pinging the truck again, so the next
				// ping sees the state after the completion.
				Thread.sleep(4 * 1000);
				String clientPingMessage = "<message type='2609'  MSID='8'>" +
				                           "<che CHID='" + CHE_701_NK + "'/>" +
				                           "</message>";

				//Ping again and check that the truck has one job left, still laden at destination
				assertMessageRequestResponseXPath(clientPingMessage, "//work[@count='1']", context);

				assertMessageRequestResponseXPath(clientPingMessage,
				                                  "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']",
				                                  context);
			}

            // Fails straight away if the work instruction for the key is not found, so the write
            // action never runs on null.
            private void setMoveStageCarryReady(IKeyHolder<WorkInstruction> inCab1KeyHolder, IEcn4Context inContext) {
                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        inCab1KeyHolder.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        WorkExecution workExecution = workInstruction.getWorkExecution();
                        // Moves the execution straight to CARRY_READY without driving the truck
                        // through the RDT forms, so completeMoveOntoUTR can run next.
                        workExecution.setMoveStageEnum(WorkExecutionMoveStage.CARRY_READY, true);
                        ManualJobCompletionListener manualJobCompletionListener = new ManualJobCompletionListener(inContext);
                        // Setting the stage alone does not notify listeners; the UPDATE event is
                        // passed by hand to a ManualJobCompletionListener so it reacts as if the
                        // cache had raised the change.
                        manualJobCompletionListener.domainModelChanged(new DomainModelEvent(workExecution, DomainModelEvent.DomainModelEventType.UPDATE, Updater.CACHE));
                    }
                };

                ActionResult<Void> result = action.execute();
                // Rethrows any exception captured inside the write action so the test fails here
                // rather than at a later assertion.
                result.throwExceptionIfExists();
            }

            // Drives the truck laden to its destination: after the first progress update each ping
            // must show the lane confirmation form with a "to" position at inParkPos in a
            // YardTransTZ area; after arriving at the transfer point it must show
            // FORM_TRUCK_LADEN_AT_DEST.
            private void moveUtrLadenAtDest(@NotNull final CheNaturalKey inCheNaturalKey, @NotNull
			String inParkPos, @NotNull IEcn4Context inContext) throws Exception {
				progressUpdate(inCheNaturalKey,
				               "AL",
				               "FORM_TRUCK_LADEN_TO_DEST",
				               true,
				               inContext);

				String clientPingMessage = "<message type='2609'  MSID='8'>" + "<che CHID='" +
				                           inCheNaturalKey + "'/>" + "</message>";
				assertMessageRequestResponseXPath(clientPingMessage,
				                                  "/message[@formId='FORM_CONFIRM_TRUCK_LANE']",
				                                  inContext);
				assertMessageRequestResponseXPath(clientPingMessage,
				                                  "//position[@type='to'][@PPOS='" + inParkPos +
				                                  "']",
				                                  inContext);
				assertMessageRequestResponseXPath(clientPingMessage,
				                                  "//position[@AREA_TYPE='YardTransTZ']",
				                                  inContext);

				// CAB_1_KEY_HOLDER is passed whatever truck is moved; in the second test this
				// helper also moves truck 702, which carries the third work instruction.
				progressUpdateToTP(inCheNaturalKey, inParkPos, inParkPos, inParkPos, "AL", true, true, CAB_1_KEY_HOLDER, inContext);

				assertMessageRequestResponseXPath(clientPingMessage,
				                                  "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']",
				                                  inContext);
			}


			private void setUpUTRs(IEcn4Context inContext) throws Ecn4Exception {
				// GEN_CHS is set to "0" and TRK_SSQ to "1" before any move is prepared, so the
				// moves and dispatches below are built under these settings.
				DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "0", inContext);
				DomainModelTestUtil.updateEcParameter(EcParameter.TRK_SSQ, "1", inContext);
				// Block "AL" holds the park position AL03 that the trucks are sent to.
				WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);
				TripleValue<IKeyHolder<WorkInstruction>, String, String> move1 = new TripleValue<IKeyHolder<WorkInstruction>, String, String>(
						CAB_1_KEY_HOLDER,
						"B20A.1",
						_toPosOne);
				TripleValue<IKeyHolder<WorkInstruction>, String, String> move2 = new TripleValue<IKeyHolder<WorkInstruction>, String, String>(
						TAIL_2_KEY_HOLDER,
						"B20B.1",
						_toPosTwo);
				// Each triple is the work instruction key, a from position and a to position; both
				// moves must exist before they are dispatched.
				prepareMoves(Arrays.asList(move1, move2), inContext);

				TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch1 = new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(
						CAB_1_KEY_HOLDER,
						CHE_701_NK,
						true);
				TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch2 = new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(
						TAIL_2_KEY_HOLDER,
						CHE_701_NK,
						true);
				// Both work instructions go to truck 701 (CAB_1 and TAIL_2), so one truck carries
				// two 20-foot containers.
				prepareAndDispatchUTRs(Arrays.asList(dispatch1, dispatch2), inContext);
			}

			private final String _toPosOne = "A03A.1";
			private final String _stopPosOne = "AL03";
			private final String _toPosTwo = "A03B.1";



		};
		template.initAndExecute();
	}

	@Test(enabled = true)
	public void test2x20InboundNonBlocking() throws Exception {
		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				setUpUTRs(context);

				//Now the UTR is at destination
				moveUtrLadenAtDest(CHE_701_NK, "AL03", context);
				// Runs while the first truck still sits at AL03 with its job incomplete, so the
				// second truck's lane confirmation is expected to be refused; it must come before
				// completeMoveOntoUTR below.
				failTomoveUtr2LadenAtDest(CHE_702_NK, "AL03", context);
				completeMoveOntoUTR(CAB_1_KEY_HOLDER, 1, "A03A.1", context);
                DomainModelTestUtil.assertCompleteWorkInstruction(CAB_1_KEY_HOLDER, context);

				// Only after the first truck's CAB_1 move completes can the second truck reach
				// AL03 and get FORM_TRUCK_LADEN_AT_DEST.
				moveUtrLadenAtDest(CHE_702_NK, "AL03", context);
			}

			private void moveUtrLadenAtDest(@NotNull final CheNaturalKey inCheNaturalKey, @NotNull
			String inParkPos, @NotNull IEcn4Context inContext) throws Exception {
				progressUpdate(inCheNaturalKey,
				               "AL",
				               "FORM_TRUCK_LADEN_TO_DEST",
				               true,
				               inContext);

				String clientPingMessage = "<message type='2609'  MSID='8'>" + "<che CHID='" +
				                           inCheNaturalKey + "'/>" + "</message>";
				assertMessageRequestResponseXPath(clientPingMessage,
				                                  "/message[@formId='FORM_CONFIRM_TRUCK_LANE']",
				                                  inContext);
				assertMessageRequestResponseXPath(clientPingMessage,
				                                  "//position[@type='to'][@PPOS='" + inParkPos +
				                                  "']",
				                                  inContext);
				assertMessageRequestResponseXPath(clientPingMessage,
				                                  "//position[@AREA_TYPE='YardTransTZ']",
				                                  inContext);

				progressUpdateToTP(inCheNaturalKey, inParkPos, inParkPos, inParkPos, "AL", true, true, CAB_1_KEY_HOLDER, inContext);
				assertMessageRequestResponseXPath(clientPingMessage,
				                                  "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']",
				                                  inContext);
			}

			// Brings the second truck to the lane confirmation form at the same park position,
			// then sends a confirmation with action 'B' and JPOS 'CTR' and expects an "is already
			// occupied" message.
			private void failTomoveUtr2LadenAtDest(@NotNull final CheNaturalKey inCheNaturalKey,
			                                                                    @NotNull
			                                       String inParkPos, @NotNull IEcn4Context inContext)
					throws Exception {
				progressUpdate(inCheNaturalKey,
				               "AL",
				               "FORM_TRUCK_LADEN_TO_DEST",
				               true,
				               inContext);


				String clientPingMessage = "<message type='2609'  MSID='8'>" + "<che CHID='" +
				                           inCheNaturalKey + "'/>" + "</message>";
				assertMessageRequestResponseXPath(clientPingMessage,
				                                  "/message[@formId='FORM_CONFIRM_TRUCK_LANE']",
				                                  inContext);

				assertMessageRequestResponseXPath(clientPingMessage,
				                                  "//position[@type='to'][@PPOS='" + inParkPos +
				                                  "']",
				                                  inContext);

				assertMessageRequestResponseXPath(clientPingMessage,
				                                  "//position[@AREA_TYPE='YardTransTZ']",
				                                  inContext);

				String inputMsg = "<message type='2630' formId='FORM_CONFIRM_TRUCK_LANE' " +
				                  "MSID='8'>" + "  <che CHID='" + inCheNaturalKey +
				                  "' action='B'>" + "    <position PPOS='" + inParkPos +
				                  "' CHID='" + inCheNaturalKey + "' JPOS='CTR'/>" + "  </che>" +
				                  "</message>";

				//The lane is still held by the first truck, so confirming it must be refused
				assertMessageRequestResponseXPath(inputMsg,
				                                  "//displayMsg[contains(.,'is already occupied')]",
				                                  inContext);
			}

			private void setUpUTRs(IEcn4Context inContext) throws Ecn4Exception {
				DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "0", inContext);
				DomainModelTestUtil.updateEcParameter(EcParameter.TRK_SSQ, "1", inContext);
				WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);
				TripleValue<IKeyHolder<WorkInstruction>, String, String> move1 =
						new TripleValue<IKeyHolder<WorkInstruction>, String, String>(
								CAB_1_KEY_HOLDER,
								"B20A.1",
								_toPosOne);
				TripleValue<IKeyHolder<WorkInstruction>, String, String> move2 =
						new TripleValue<IKeyHolder<WorkInstruction>, String, String>(
								TAIL_2_KEY_HOLDER,
								"B20B.1",
								_toPosTwo);
				//Add a third move, dispatched to the second truck
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                                _thirdContainerNaturalKey,
                                inContext
                        );
                TestCase.assertNotNull(container);
                // The third work instruction is looked up from container TEST0000003 rather than
                // given a fixed key, so its key comes from the loaded data.
                WorkInstruction thirdWI = getNextWorkInstruction(container, inContext);

                TripleValue<IKeyHolder<WorkInstruction>, String, String> move3 = new TripleValue<IKeyHolder<WorkInstruction>, String, String>(
                        thirdWI.getKeyHolder(),
                        "B20C.1",
                        _toPosThree);

                prepareMoves(Arrays.asList(move1, move2, move3), inContext);

				TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch1 =
						new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(
								CAB_1_KEY_HOLDER,
								CHE_701_NK,
								true);
				TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch2 =
						new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(
								TAIL_2_KEY_HOLDER,
								CHE_701_NK,
								true);
                TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch3 =
                        new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(
                                thirdWI.getKeyHolder(),
                                CHE_702_NK,
                                true);
                // dispatch1 and dispatch2 both go to truck 701 and share one call; dispatch3 goes
                // to truck 702 in its own call, keeping the two trucks' dispatches apart.
                prepareAndDispatchUTRs(Arrays.asList(dispatch1, dispatch2), inContext);
                prepareAndDispatchUTRs(Arrays.asList(dispatch3), inContext);
            }


            // Reads the container's current version inside a read action and returns a copy of its
            // next work instruction made with replicate(..., 0), not the cached object itself.
            private WorkInstruction getNextWorkInstruction(@NotNull final Container inContainer, @NotNull final IEcn4Context inContext) {
                final ContainerHandler containerHandler = new ContainerHandler(inContext);
                AbstractAction<WorkInstruction> action = new AbstractReadAction<WorkInstruction>(inContext) {
                    @Override
                    protected void run(ActionResult<WorkInstruction> inResult) {
                        Container container = containerHandler.getRequiredCurrentVersion(inContainer);
                        WorkInstruction nextWorkInstruction = container.getNextWorkInstruction(inContext);
                        // A null next work instruction makes the caller's thirdWI.getKeyHolder()
                        // throw.
                        inResult.setResultValue(DomainObjectHandler.<WorkInstruction>replicate(nextWorkInstruction, 0));
                    }
                };

                ActionResult<WorkInstruction> result = action.execute();
                return result.getResultValue();
            }

			private final String _toPosOne = "A03A.1";
			private final String _stopPosOne = "AL03";
			// This test's second destination is "B03B.1", unlike "A03B.1" in the first test.
			private final String _toPosTwo = "B03B.1";
            private final String _toPosThree = "A03C.1";

        };

		template.initAndExecute();
	}

}
