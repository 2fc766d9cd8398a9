package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.ContainerArgoBizMetafield;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@SuppressWarnings({"ProhibitedExceptionDeclared", "ThrowableInstanceNeverThrown"})
@Test(groups = {"xmlrdt2"})
public class TruckWorkFlowPickChassisXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");

	// Single work instruction shared by both tests; the dispatch step sends exactly this key to
	// truck 150.
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

	@Test
	public void testParkLadenChassisInWrongWheeledSlotWorkFlow() {
		// Each test builds its own cache, so state from one test does not carry into the other.
		final CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
			@SuppressWarnings({"diamond"})
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();
				// The chassis named here must exist before a container is mounted on it below.
				prepareChassis("TEST0000003", context);


				//set up the yard blocks
				WorkFlowTestUtil.setYardBlockType("AF", 3, context);
				WorkFlowTestUtil.setYardBlockType("CF", 3, context);
				WorkFlowTestUtil.setYardBlockType("AG", 3, context);

				// Each row holds container key, starting slot, work instruction and planned
				// destination; a row is read by position and cast, so the column order must not
				// change.
				final List<Object[]> positionMap = Arrays.asList(
						new Object[][]{
								{_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "269C"}
						});

				for (final Object o : positionMap) {
					final Object[] single = (Object[]) o;
					final ContainerNaturalKey containerNaturalKey = (ContainerNaturalKey) single[0];
					final String fromPos = (String) single[1];
					// Unchecked cast: the compiler cannot verify this entry, so a wrong type in
					// the row only fails at runtime.
					final IKeyHolder<WorkInstruction> workInstructionKeyHolder = (IKeyHolder<WorkInstruction>) single[2];
					final String toPos = (String) single[3];
					final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(containerNaturalKey, context);
					TestCase.assertNotNull(container);

					// The container gets equipment type 4200 and chassis TEST0000003, so the pull
					// step picks up the chassis together with the container.
					DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), context);
					DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, "TEST0000003"), context);

					// The container is placed at its starting slot before the plan check and the
					// work instruction are set up, so both see it at AF211.
					DomainModelTestUtil.updateContainerPosition(containerNaturalKey, fromPos, context);
					assertContainerPlan(containerNaturalKey, true, context);
					// The work instruction is created last, after the container is fully prepared,
					// and targets the destination from the row.
					WorkFlowTestUtil.prepareSingleWorkInstruction(workInstructionKeyHolder, toPos, context);
				}

				prepareTrucks(context);

				// Order matters: each step asserts the form state the previous step left behind,
				// so the job must be dispatched before driving, driving before pulling, and
				// pulling before parking.
				assertReceiveJobOn150(context);
				assertDrive150EmptyToRow(context);
				assert150PullLadenChassisFromSpot(context);
				assert150ParkLadenChassisInWrongWheeledBlock(context);
			}

			private void assert150ParkLadenChassisInWrongWheeledBlock(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "" +
						"<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='150' action='Park'>" +
						"    <container EQID='TEST0000001'>" +
						"      <position PPOS='302C01'/>" +
						"    </container>" +
						"  </che>" +
						"</message>";

				// Parking at 302C01 instead of the planned 269C must still finish the job and
				// return the truck to FORM_TRUCK_IDLE.
				TruckWorkFlowPickChassisXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
				TestCase.assertNotNull(che);

				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

				final CheECState cheECState = che.getCheECState();
				final String chassisID = cheECState.getAttachedChassisId();
				// After parking, the laden chassis stays in the slot, so the truck must report an
				// empty attached chassis id rather than TEST0000003.
				TestCase.assertEquals("", chassisID);

				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);

				final ContainerPosition position = container.getContainerPosition();
				final String positionStr = position.getLocSlot();
				// The container must end up at the slot actually reported in the Park message, not
				// at the planned slot.
				TestCase.assertEquals("302C01", positionStr);
			}

			private void prepareTrucks(final IEcn4Context inContext) {
				final String[] eqids = {"150"};

				for (final String eqid : eqids) {
					final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(che);

					// Kind and operating mode are written by field name as ordinals cast to long,
					// so reordering CheKind or CheOperatingMode, or renaming these fields,
					// silently changes what the truck becomes.
					Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

					loginEquipment(eqid, inContext);
					// The truck starts with no chassis attached, so the chassis it ends up with
					// can only come from the pull step.
					becomeAvailableTruckEquipmentNoChassisAttached(eqid, inContext);
				}
			}

			private void assertDrive150EmptyToRow(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "" +
						"<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='150' action='B'>" +
						"    <position PPOS='303A'/>" +
						"  </che>" +
						"</message>";

				final Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);

				// Driving to row 303A must broadcast the form for arriving empty at the origin,
				// which the pull step then uses.
				assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
			}

			private void assertReceiveJobOn150(final IEcn4Context inContext) throws Exception {
				DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				// Dispatch is sent directly, not through a message, and only the one work
				// instruction is handed to truck 150.
				dispatchRequestProcessor.dispatch(CheNaturalKey.get("150"), Arrays.asList(_workInstructionKeyHolder1), null);

				// Dispatch must broadcast the empty-to-origin form to truck 150.
				assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
			}

			private void loginEquipment(@NotNull final String inEqid, final IEcn4Context inContext) {
				final String inputMsg = "" +
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='" + inEqid + "'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";

				// Only a reply is required here; its content is not checked.
				final Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}
		};

		cacheTemplate.initAndExecute();
	}

	@Test
	public void testParkLadenChassisPlannedToASCInWrongWheeledNonASCSlotWorkFlow() {
		// A fresh cache so the first test's park does not affect this one.
		final CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
			@SuppressWarnings({"diamond"})
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				// The chassis must exist before the container is linked to it in the loop below.
				final IEcn4Context context = inBootstrap.getContext();
				prepareChassis("TEST0000003", context);


				//set up the yard blocks
				WorkFlowTestUtil.setYardBlockType("AF", 3, context);
				WorkFlowTestUtil.setYardBlockType("CF", 3, context);
				WorkFlowTestUtil.setYardBlockType("AG", 3, context);

				// Same row layout as the first test, here planning the move to M21A01.1.
				final List<Object[]> positionMap = Arrays.asList(
						new Object[][]{
								{_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "M21A01.1"}
						});

				for (final Object o : positionMap) {
					final Object[] single = (Object[]) o;
					final ContainerNaturalKey containerNaturalKey = (ContainerNaturalKey) single[0];
					final String fromPos = (String) single[1];
					final IKeyHolder<WorkInstruction> workInstructionKeyHolder = (IKeyHolder<WorkInstruction>) single[2];
					final String toPos = (String) single[3];
					final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(containerNaturalKey, context);
					TestCase.assertNotNull(container);

					DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), context);
					DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, "TEST0000003"), context);

					DomainModelTestUtil.updateContainerPosition(containerNaturalKey, fromPos, context);
					assertContainerPlan(containerNaturalKey, true, context);
					WorkFlowTestUtil.prepareSingleWorkInstruction(workInstructionKeyHolder, toPos, context);
				}

				prepareTrucks(context);

				// Same chain as the first test; only the planned destination of the work
				// instruction differs.
				assertReceiveJobOn150(context);
				assertDrive150EmptyToRow(context);
				assert150PullLadenChassisFromSpot(context);
				assert150ParkLadenChassisInWrongWheeledBlock(context);
			}

			private void assert150PullLadenChassisFromSpot(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "" +
						"<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
						"  <che CHID='150' action='Pull' >" +
						"    <container EQID='TEST0000001'>" +
						"      <position PPOS='AF211' />" +
						"    </container>" +
						"  </che>" +
						"</message>";

				TruckWorkFlowPickChassisXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

				// query the truck's current state and check the carried chassis, container and positions
				final String queryMsg = "" +
						"<message type='2609'  MSID='8'>" +
						"  <che CHID='150'/>" +
						"</message>";

				// The status query is sent again for each XPath, so every check runs against a
				// fresh reply; together they expect one job, chassis TEST0000003 on the truck, and
				// the container on the truck (ITV at 150) headed for L21 in a YardLSTZ area.
				TruckWorkFlowPickChassisXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(queryMsg, "//work[@count='1']", inContext);
				TruckWorkFlowPickChassisXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(queryMsg, "//che[@CHASSIS='TEST0000003']", inContext);
				TruckWorkFlowPickChassisXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(queryMsg, "//container[@EQID='TEST0000001']", inContext);
				TruckWorkFlowPickChassisXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(queryMsg, "//position[@PPOS='150']", inContext);
				TruckWorkFlowPickChassisXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(queryMsg, "//position[@AREA_TYPE='ITV']", inContext);
				TruckWorkFlowPickChassisXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(queryMsg, "//position[@PPOS='L21']", inContext);
				TruckWorkFlowPickChassisXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(queryMsg, "//position[@AREA_TYPE='YardLSTZ']", inContext);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
				TestCase.assertNotNull(che);

				// After the pull the job step must move to driving to the row to drop the
				// container.
				TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			private void assert150ParkLadenChassisInWrongWheeledBlock(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "" +
						"<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='150' action='Park'>" +
						"    <container EQID='TEST0000001'>" +
						"      <position PPOS='302C01'/>" +
						"    </container>" +
						"  </che>" +
						"</message>";

				// Parking at 302C01 must succeed even though the plan targets M21A01.1, and the
				// truck must end in FORM_TRUCK_IDLE.
				TruckWorkFlowPickChassisXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
				TestCase.assertNotNull(che);

				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

				final CheECState cheECState = che.getCheECState();
				final String chassisID = cheECState.getAttachedChassisId();
				// The chassis is left with the container, so the truck must carry no chassis id
				// afterwards.
				TestCase.assertEquals("", chassisID);

				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);

				final ContainerPosition position = container.getContainerPosition();
				final String positionStr = position.getLocSlot();
				// The reported slot wins over the planned M21A01.1.
				TestCase.assertEquals("302C01", positionStr);
			}

			private void prepareTrucks(final IEcn4Context inContext) {
				final String[] eqids = {"150"};

				for (final String eqid : eqids) {
					final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(che);

					// Same reflective setup as the first test: field names and enum ordinal order
					// must stay in step with Che.
					Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

					loginEquipment(eqid, inContext);
					// With no chassis attached at the start, any chassis on the truck later comes
					// from the pull.
					becomeAvailableTruckEquipmentNoChassisAttached(eqid, inContext);
				}
			}

			private void assertDrive150EmptyToRow(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "" +
						"<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='150' action='B'>" +
						"    <position PPOS='303A'/>" +
						"  </che>" +
						"</message>";

				final Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);

				// The truck must reach the empty-at-origin form before the pull is sent.
				assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
			}

			private void assertReceiveJobOn150(final IEcn4Context inContext) throws Exception {
				DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				dispatchRequestProcessor.dispatch(CheNaturalKey.get("150"), Arrays.asList(_workInstructionKeyHolder1), null);

				assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
			}

			private void loginEquipment(@NotNull final String inEqid, final IEcn4Context inContext) {
				final String inputMsg = "" +
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='" + inEqid + "'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";

				final Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}
		};

		cacheTemplate.initAndExecute();
	}
}
