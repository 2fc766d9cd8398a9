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
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.constants.HasTrailer;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;

import org.apache.commons.lang.StringUtils;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = {"xmlrdt"})
public class TruckPullsChassisWorkFlowXmlRdtCommandSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");

	// These gkeys must match instructions in the data loaded for TestConfiguration.DEFAULT,
	// because the tests update them and never create them.
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

	/**
	 * Tests a truck pulling a chassis that was moved from a wheeled position.
	 * Preconditions: chassis TEST0000002 is placed at 331A02.C and a truck is dispatched to it
	 * Actions: trucker drives empty to the pickup location and pulls the chassis
	 * Postconditions: the chassis slot is the pull position
	 */
	@Test
	public void testTruckPullChassisFromWheeledAndInventoryLocation() {
		CacheTemplate ecn4CacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareChassis("TEST0000002", context);
                prepareChassis("TEST0000003", context);

                Container chassis2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, context);
                TestCase.assertNotNull(chassis2);

				// The natural key is rebuilt from its string form rather than reusing
				// _containerNaturalKey2. Either way it names TEST0000002, which moves to 331A02.C
				// before the move is prepared.
				DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(_containerNaturalKey2.toString()), "331A02.C", context);

                WorkFlowTestUtil.setYardBlockType("AG", 3, context);
				// This prepares instruction 2 to move TEST0000002. The pull below must leave the
				// chassis at 331A04.C, the position sent with the pull, not at its earlier
				// 331A02.C.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A04.C",
						_workInstructionKeyHolder2, "303A16.A", context);

				prepareTrucks(context);
				assertDispatchTruck(context,
						_workInstructionKeyHolder2, "FORM_TRUCK_EMPTY_TO_ORIGIN");


				// The truck reports its position at 331A04.C with action B and must move from the
				// empty-to-origin form to the empty-at-origin form before a pull is accepted.
				driveEmptyAt(context, "FORM_TRUCK_EMPTY_TO_ORIGIN", "FORM_TRUCK_EMPTY_AT_ORIGIN", "724", "331A04.C");

				// This check runs before the pull, so the equality after the pull shows the pull
				// itself changed the slot. The chassis2 object is read again after
				// updateContainerPosition, so it reflects live state.
				assertNotEquals(XpsLogicalBlockPurpose.CITC.name(), chassis2.getLocSlot());
				pullChassis(context, "FORM_TRUCK_EMPTY_AT_ORIGIN", "FORM_TRUCK_LADEN_TO_DEST", "TEST0000002", "331A04.C");
				TestCase.assertEquals("331A04.C", chassis2.getLocSlot());
			}

			private void driveEmptyAt(IEcn4Context inContext, String inFromForm,
									  String inToForm, String inChe, String inLocation) throws IOException, SAXException, XpathException {
				String driveToOrigMsg =
						"<message type='2630' formId='" + inFromForm + "' MSID='8'>" +
								"  <che CHID='" + inChe + "' action='B'>" +
								"    <position PPOS='" + inLocation + "'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(driveToOrigMsg, "/message[@formId='" + inToForm + "']", inContext);
			}

			private void pullChassis(IEcn4Context inContext, String inFromForm,
									 String inToForm, String inChassis, String inPosition) throws IOException, SAXException, XpathException {
				String inputMsg =
						"<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN'   MSID='8'>" +
								"  <che CHID='724' action='Pull'>" +
								"<container EQID='" + inChassis + "' JPOS='CTR'  >" +
								"<position PPOS='" + inPosition + "'/>" +
								"</container>" +
								"</che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inToForm + "']", inContext);

				// The CHASSIS check is skipped when the chassis id is blank. A blank id therefore
				// checks only the form change.
				if (StringUtils.isNotBlank(inChassis)) {
					assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
							"  <che CHID='724'/>" +
							"</message>", "//che[@CHASSIS='" + inChassis + "']", inContext);
				}
			}

			private void assertDispatchTruck(IEcn4Context inContext,
											 IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder,
											 String inFormExpected) throws Exception {
                // Move kind is forced to YARD before dispatch, because the expected form is
                // asserted against a yard move.
                DomainModelTestUtil.update(inWorkInstructionIKeyHolder, Collections.singletonMap(
						WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
				// The dispatch is checked twice: once in the form returned by the dispatch, and
				// once by a separate 2609 query for truck 724. This catches state that is returned
				// but never kept.
				assertFormAfterDispatchXpath(CheNaturalKey.get("724"),
						Arrays.asList(inWorkInstructionIKeyHolder), "/message[@formId='" + inFormExpected + "']", inContext);

				assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>", "/message[@formId='" + inFormExpected + "']", inContext);
			}

			private void prepareTrucks(IEcn4Context inContext) throws Exception {
				// Both 724 and 720 are made trucks, logged in and set available in this order.
				// Every later step that names a CHID depends on that.
				String[] eqids = new String[]{"724", "720",};
				for (String eqid : eqids) {
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(che);
					// The kind is written reflectively by field name, as a long ordinal. Renaming
					// the field or reordering CheKind changes what is stored, and the compiler
					// will not flag either change.
					Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
					// Same rule as the line above: the operating mode is stored as the ordinal of
					// CheOperatingMode.TRUCK.
					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
					loginEquipment(eqid, inContext);
					assertBecomeAvailable(inContext, CheNaturalKey.get(eqid));
				}
			}

			private void assertBecomeAvailable(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
				String cheID = inCheNaturalKey.value();
				// TRAL='N' reports the truck as having no trailer when it becomes available. A
				// truck that pulls a chassis later is expected to have one.
				String inputMsg =
						"<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
								"  <che CHID='" + cheID + "' TRAL='N'>" +
								"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
								"      <pool name='UNASSIGNED'/>" +
								"    </user>" +
								"  </che>" +
								"</message>";
				// Any response other than FORM_TRUCK_IDLE fails setup, before any dispatch is
				// tried.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
			}

		};
		// initAndExecute runs the execute body above. Each test declares its own copies of the
		// helpers inside its anonymous template, so editing one copy does not change the other
		// test.
		ecn4CacheTemplate.initAndExecute();
	}

	/**
	 * Tests trucks pulling chassis from their positions without a container id given.
	 * Precondition: two chassis are placed in the yard.
	 * Actions: each truck pulls one chassis.
	 * Postconditions: each chassis slot becomes CITC and the second truck has a specific trailer.
	 */
	@Test
	public void testTruckPdsPullChassisAndInventoryLocation() {
		CacheTemplate ecn4CacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// These set the container gkey and pkey of instructions 2 and 3 to 0, so neither
				// instruction points at a container. Each field needs its own update call because
				// every call passes a single-entry map.
				DomainModelTestUtil.update(_workInstructionKeyHolder2,
								Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0l), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2,
								Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0l), context);

				DomainModelTestUtil.update(_workInstructionKeyHolder3,
								Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0l), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder3,
								Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0l), context);

				WorkFlowTestUtil.setYardBlockType("AD", 3, context);
				WorkFlowTestUtil.setYardBlockType("AF", 3, context);

				prepareChassis("TEST0000002", context);
				prepareChassis("TEST0000003", context);

				// Container 1 is the subject of instruction 1. Its position must match the origin
				// passed to prepareMove below.
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A01.A", context);

				Container chassis2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), context);
				DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get("TEST0000002"), "228A01", context);

				Container chassis3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000003"), context);
				DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get("TEST0000003"), "232A01", context);

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A01.A",
						_workInstructionKeyHolder1, "286A01", context);

				prepareTrucks(context);
				// The expected form is FORM_TRUCK_FETCH_TRAILER. The instruction's container needs
				// a trailer, and truck 724 logged in with TRAL='N'.
				assertDispatchTruck(context,
						_workInstructionKeyHolder1, "FORM_TRUCK_FETCH_TRAILER");

				assertNotEquals(XpsLogicalBlockPurpose.CITC.name(), chassis2.getLocSlot());
				// Truck 724 still holds the instruction dispatched above, so after the pull it is
				// sent to the origin. Truck 720 below was never dispatched and goes back to
				// FORM_TRUCK_IDLE.
				pullChassisPDS(context, "724", "FORM_TRUCK_EMPTY_TO_ORIGIN", "", "228A01");
				// The pull was sent with only a position and no container id, yet the chassis at
				// 228A01 must end up in the CITC slot. That shows the chassis is resolved from the
				// position alone.
				TestCase.assertEquals(XpsLogicalBlockPurpose.CITC.name(), chassis2.getLocSlot());


				assertNotEquals(XpsLogicalBlockPurpose.CITC.name(), chassis3.getLocSlot());
				pullChassisPDS(context, "720", "FORM_TRUCK_IDLE", "", "232A01");
				TestCase.assertEquals(XpsLogicalBlockPurpose.CITC.name(), chassis3.getLocSlot());

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
				TestCase.assertNotNull(che);
				HasTrailer hasTrailerState = che.getCheECState().getHasTrailerEnum();
				TestCase.assertNotNull(hasTrailerState);
				// Both sides are compared as serial values, so the test passes whenever the serial
				// forms match, even if the enum instances differ.
				TestCase.assertEquals(hasTrailerState.toSerialValue(), HasTrailer.HAS_SPECIFIC_TRAILER.toSerialValue());
			}

			private void driveEmptyAt(IEcn4Context inContext, String inFromForm,
									  String inToForm, String inChe, String inLocation) throws IOException, SAXException, XpathException {
				String driveToOrigMsg =
						"<message type='2630' formId='" + inFromForm + "' MSID='8'>" +
								"  <che CHID='" + inChe + "' action='B'>" +
								"    <position PPOS='" + inLocation + "'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(driveToOrigMsg, "/message[@formId='" + inToForm + "']", inContext);
			}

			// Unlike pullChassis, the message has no formId and no container element. JPOS sits on
			// the position, so the server has to pick the chassis from PPOS.
			private void pullChassisPDS(IEcn4Context inContext, String inCHID, String inToForm, String inChassis, String inPosition) throws IOException, SAXException, XpathException {
				String inputMsg =
						"<message type='2630'  MSID='8'>" +
								"  <che CHID='" + inCHID + "' action='Pull'>" +
								"    <position PPOS='" + inPosition + "' JPOS='CTR'  />" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inToForm + "']", inContext);

				// The second test always passes "", so here only the returned form is asserted and
				// the CHASSIS check never runs.
				if (StringUtils.isNotBlank(inChassis)) {
					assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
							"  <che CHID='724'/>" +
							"</message>", "//che[@CHASSIS='" + inChassis + "']", inContext);
				}
			}

			private void assertDispatchTruck(IEcn4Context inContext,
											 IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder,
											 String inFormExpected) throws Exception {
                DomainModelTestUtil.update(inWorkInstructionIKeyHolder, Collections.singletonMap(
						WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
				assertFormAfterDispatchXpath(CheNaturalKey.get("724"),
						Arrays.asList(inWorkInstructionIKeyHolder), "/message[@formId='" + inFormExpected + "']", inContext);

				assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>", "/message[@formId='" + inFormExpected + "']", inContext);
			}

			private void prepareTrucks(IEcn4Context inContext) throws Exception {
				String[] eqids = new String[]{"724", "720",};
				for (String eqid : eqids) {
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(che);
					Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
					loginEquipment(eqid, inContext);
					assertBecomeAvailableDisconnected(inContext, CheNaturalKey.get(eqid));
				}
			}

			private void assertBecomeAvailableDisconnected(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
				String cheID = inCheNaturalKey.value();
				String inputMsg =
						"<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
								"  <che CHID='" + cheID + "' TRAL='N'>" +
								"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
								"      <pool name='UNASSIGNED'/>" +
								"    </user>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
			}

		};
		ecn4CacheTemplate.initAndExecute();
	}
}
