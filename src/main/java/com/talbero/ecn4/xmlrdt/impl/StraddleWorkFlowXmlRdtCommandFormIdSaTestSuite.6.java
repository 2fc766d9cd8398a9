package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.TbdUnitNaturalKey;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.TbdUnitBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class StraddleWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
	private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");

	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

	private static final TbdUnitNaturalKey TBD_UNIT_NATURAL_KEY_1 = TbdUnitNaturalKey.get("TBD_000051");
	private static final TbdUnitNaturalKey TBD_UNIT_NATURAL_KEY_2 = TbdUnitNaturalKey.get("TBD_000052");
	private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("701");

	@Test
	public void testCheWorkFlowWithBinMarkedAsMenWorking() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A",
				                             context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A04.B", _workInstructionKeyHolder2, "303A16.B",
				                             context);

				// now that preparations are done, log a che in, make it available and dispatch the job to it
				assertLogin(context);
				// The order matters: login, then available, then dispatch. A che must be logged in
				// before the men working push can reach it.
				assertBecomeAvailable(context);
				assertReceiveJob(context);

				// create a stack status for the bin
				createStackStatus(99L, "331A04 ", context);

				// verify warning message is received
				assertMenWorkingWarningAfterPush(2000L, context);
			}

			/**
			 * Sends a login message and checks that the che is shown as unavailable.
			 *
			 * @param inContext Context to be used for login.
			 *
			 * @throws Exception in case of problems.
			 */
			private void assertLogin(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "" +
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				// After login the che must report as unavailable until it is set available.
				assertMessageRequestResponseXPath(inputMsg,
				                                  "/message[@formId='FORM_UNAVAILABLE']",
				                                  inContext);
			}

			/**
			 * Sets the status of the che to available
			 *
			 * @param inContext Context to be used for set available message.
			 *
			 * @throws Exception in case of problems.
			 */
			private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "" +
						"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				// Setting the che available with no job yet must show the idle form.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']",
				                                  inContext);
			}

			private void assertReceiveJob(final IEcn4Context inContext) throws Exception {
				final  WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
						WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);

				final DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				// The job is dispatched to che 720, the one logged in above. If the two ids
				// differ, the warning push goes to an rdt that is not logged in.
				dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK,
				                                            Arrays.asList(_workInstructionKeyHolder1),null);
			}

			/**
			 * Verifies that when the stack is marked as men working, a warning push message is received at the rdt.
			 *
			 * @param inDelay   Delay before the stack status is changed
			 * @param inContext Context to be used for run.
			 */
			private void assertMenWorkingWarningAfterPush(final long inDelay, @NotNull final IEcn4Context inContext)
					throws InterruptedException {

				// Set up a push message catcher
				Thread.sleep(inDelay);
				IXmlRdtManager xmlRdtManager = inContext.getXmlRdtManager();
				final MemorizingXmlRdtPushMessageSender xmlrdtListener = new MemorizingXmlRdtPushMessageSender();

				try {
					xmlRdtManager.addXmlRdtPushMessageSender(xmlrdtListener);

					// change the bin status to men working
					updateStackStatusToMenWorking("XXXMXX", Long.valueOf(99), inContext);

					// Now poll until expected number of messages is received.
					boolean messageArrived = Ecn4Util.waitForEvent(new IEventCheck() {
						@Override
						public boolean eventOccured() {
							// The check requires exactly one message. If a second push arrives
							// before a poll sees the count at one, the wait fails even though a
							// warning was sent.
							return xmlrdtListener.getMessages().size() == 1;
						}
					}, 100L, 500L);

					TestCase.assertTrue("Exactly one push message should have been sent out", messageArrived);
					final XmlRdtEnvelope messageEnvelope =  xmlrdtListener.getMessages().get(0);
					String message = messageEnvelope.getMessage();
					TestCase.assertNotNull(message);
					assertContains("MEN_WORKING", message);
				} finally {
					// The sender is always removed, even when an assertion fails, so it cannot
					// collect messages in later steps that share this manager.
					xmlRdtManager.removeXmlRdtPushMessageSender(xmlrdtListener);
				}
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testCheDispatchedToTbdUnitWithBinMarkedAsMenWorkingFlow() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();

				// 1. Prepare a plan for a TBD unit
				createTbdUnitWithPosition("MSC", context);
				preparePlan(context);

				// 2. Login straddle and dispatch TBD job to him
				prepareStraddles(context);
				dispatchTBDToStraddle(context);

				// The stack id 99 is reused by the men working update, so both values must stay in
				// step.
				createStackStatus(99L, "303A01 ", context);
				// Waits one push-delay period plus 100 ms, so the first push from the dispatch has
				// already gone out before the listener is attached. With the default of 1000 ms
				// this gives 1100 ms.
				long waitForPushDelay = context.getAppSettings()
						.getSetting("com.talbero.ecn4.xmlrdt.JOB_UPDATE_PUSH_DELAY").integerValue(1000) + 100;
				// verify warning message is received
				assertMenWorkingWarningAfterPush(waitForPushDelay, context);
			}

			private void createTbdUnitWithPosition(@NotNull final String inLineOperator,
			                                       @NotNull final IEcn4Context inContext) {
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "303A03.A", inContext);
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "303A01.A", inContext);

				final Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
				map.put(TbdUnitBizMetafield.TBDU_LINE_OPERATOR, inLineOperator);
				// An empty serial range is given, so the TBD unit is matched by line operator and
				// yard position alone.
				map.put(TbdUnitBizMetafield.TBDU_SERIAL_RANGES, "");
				map.put(TbdUnitBizMetafield.TBDU_YARD_POSITION, "303A01.A");

				DomainModelTestUtil.update(TBD_UNIT_NATURAL_KEY_1, map, inContext);
				// Both TBD units get the same operator and yard position. Only the first one is
				// mapped to the work instruction.
				DomainModelTestUtil.update(TBD_UNIT_NATURAL_KEY_2, map, inContext);
			}

			private void preparePlan(@NotNull final IEcn4Context inContext) {
				WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "303A04.A", _workInstructionKeyHolder3,
				                             "303A12.C", inContext);
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "303A01.A", inContext);

				// Takes the first work instruction in the cache. This relies on the cache holding
				// a predictable first entry after prepareMove.
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstDomainObject(
						WorkInstruction.class, inContext);
				// The move stage is reset to planned so the instruction can be dispatched again in
				// dispatchTBDToStraddle.
				workInstruction.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, false);

				Map<MetafieldId, Object> changedValues = new HashMap<MetafieldId, Object>();
				changedValues.put(WorkInstructionBizMetafield.TWIN_WITH, 'X');
				changedValues.put(WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, false);
				changedValues.put(WorkInstructionBizMetafield.LOC_SLOT, "331A01.A");
				DomainModelTestUtil.update(workInstruction, changedValues, inContext);

				mapWorkInstructionToTbdUnit(workInstruction, TBD_UNIT_NATURAL_KEY_1, inContext);
			}

			/**
			 * Makes the work instruction refer to the given TBD unit instead of a container.
			 *
			 * @param inWorkInstruction   Work instruction to be changed.
			 * @param inTbdUnitNaturalKey Natural key of the TBD unit.
			 * @param inContext           Context to be used for run.
			 */
			private void mapWorkInstructionToTbdUnit(@NotNull final WorkInstruction inWorkInstruction,
			                                         @NotNull final TbdUnitNaturalKey inTbdUnitNaturalKey,
			                                         @NotNull final IEcn4Context inContext) {
				final TbdUnit tbdUnit = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inTbdUnitNaturalKey,
				                                                                                inContext);
				TestCase.assertNotNull(tbdUnit);

				final Map<MetafieldId, Object> changedValues = new HashMap<MetafieldId, Object>();
				// Both container keys are cleared so the work instruction refers only to the TBD
				// unit, which the assertions below check.
				changedValues.put(WorkInstructionBizMetafield.CONTAINER_GKEY, null);
				changedValues.put(WorkInstructionBizMetafield.CONTAINER_PKEY, null);
				changedValues.put(WorkInstructionBizMetafield.TBD_GKEY,
				                  tbdUnit.getValue(XpsObjectSharedBizMetafield.G_KEY));
				changedValues.put(WorkInstructionBizMetafield.TBD_PKEY,
				                  tbdUnit.getValue(XpsObjectSharedBizMetafield.P_KEY));
				DomainModelTestUtil.update(inWorkInstruction, changedValues, inContext);

				TestCase.assertNull(inWorkInstruction.getContainer());
				TestCase.assertNotNull(inWorkInstruction.getTbd());
			}

			/**
			 * Sets up the equipment as self-complete straddles, logs them in and makes them available.
			 *
			 * @param inContext Context to be used for run.
			 */
			private void prepareStraddles(final IEcn4Context inContext) {
				String[] eqids = new String[] {"701"};
				for (String eqid : eqids) {
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(che);
					// Kind and operating mode are written into fields by name, as ordinals widened
					// to long. Renaming those fields or reordering the enums breaks this setup.
					Ecn4Util.setValue(che, "_cheKind", (long) CheKind.STRAD.ordinal());
					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.SELF_COMPLETE.ordinal());
					// Login and availability are sent for che 701 only, whatever eqid the loop
					// holds. Adding ids to the array repeats the same messages.
					loginEquipment(inContext);
					becomeAvailableEquipment(inContext);
				}
			}

			private void loginEquipment(final IEcn4Context inContext) {

				final String inputMsg = "" +
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='701'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				final Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void becomeAvailableEquipment(final IEcn4Context inContext) {
				final String inputMsg = "" +
						"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='701' TRAL='Y'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				final Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			/**
			 * Dispatches the TBD job to the straddle and checks the show job responses.
			 *
			 * @param inContext Context to be used for run.
			 *
			 * @throws Exception in case of problems.
			 */
			private void dispatchTBDToStraddle(final IEcn4Context inContext) throws Exception {
				final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class, inContext);
				TestCase.assertNotNull(workInstruction);

				//dispatch
				final DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				// This is the same key as _workInstructionKeyHolder1, not the key prepared in
				// preparePlan. The TBD job must be reachable under this key.
				IKeyHolder<WorkInstruction> workInstructionIKeyHolder = WorkInstructionKeyHolder.get(
						-1599022048L);
				dispatcherDelegate.dispatchWorkInstructions(CHE_NATURAL_KEY, Arrays.asList(workInstructionIKeyHolder),null);

				// Each call sends the same job request. The first checks the form, the next two
				// check the TBD unit's id and line operator in the reply.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='701'/>" +
				                                  "</message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='701'/>" +
				                                  "</message>", "//tbdunit[@EQID='TBD_000051']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='701'/>" +
				                                  "</message>", "//tbdunit[@LOPR='MSC']", inContext);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				// After the job is shown, the che must be in the empty-to-row step, which confirms
				// the dispatch was taken up.
				TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void assertMenWorkingWarningAfterPush(final long inDelay, @NotNull final IEcn4Context inContext)
					throws Exception {

				// Set up a push message catcher
				Thread.sleep(inDelay);
				// The listen window is the same push delay plus 100 ms, so one full push cycle can
				// complete after the stack status changes. With the default setting this gives
				// 1100 ms.
				long onePushDelayListenPeriod = inContext.getAppSettings()
						.getSetting("com.talbero.ecn4.xmlrdt.JOB_UPDATE_PUSH_DELAY").integerValue(1000) + 100;
				IXmlRdtManager xmlRdtManager = inContext.getXmlRdtManager();
				final MemorizingXmlRdtPushMessageSender xmlrdtListener = new MemorizingXmlRdtPushMessageSender();

				try {
					xmlRdtManager.addXmlRdtPushMessageSender(xmlrdtListener);

					// change the bin status to men working
					updateStackStatusToMenWorking("XXXMXX", Long.valueOf(99), inContext);

					// Now poll until expected number of messages is received.
					boolean messageArrived = Ecn4Util.waitForEvent(new IEventCheck() {
						@Override
						public boolean eventOccured() {
							return xmlrdtListener.getMessages().size() == 1;
						}
					}, 100L, onePushDelayListenPeriod);

					TestCase.assertTrue(String.format("Exactly one push message should have been sent out %d",
					                         xmlrdtListener.getMessages().size()), messageArrived);
					final XmlRdtEnvelope messageEnvelope =  xmlrdtListener.getMessages().get(0);
					String message = messageEnvelope.getMessage();
					TestCase.assertNotNull(message);
					assertContains("MEN_WORKING", message);
				} finally {
					// The sender is always removed, even when an assertion fails, so it cannot
					// collect messages in later steps that share this manager.
					xmlRdtManager.removeXmlRdtPushMessageSender(xmlrdtListener);
				}
			}
		};
		template.initAndExecute();
	}
}
