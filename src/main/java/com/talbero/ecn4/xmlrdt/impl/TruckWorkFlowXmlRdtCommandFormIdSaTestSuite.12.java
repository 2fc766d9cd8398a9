package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Collections;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Scenario tests for the truck/RMG dispatch flow; each test drives the RDT through request XML and
 * checks the response by XPath, so the order of steps within a test is significant.
 */
@Test(groups = {"xmlrdt2"})
public class TruckWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

	@Test
	public void testSetInsteadToNewYardLocation() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

				IEcn4Context context = inBootstrap.getContext();
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.C", context);
				assertContainerPlan(_containerNaturalKey1, true, context);

				WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder1, "303A14.A", context);

				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A06.C", context);
				assertContainerPlan(_containerNaturalKey2, true, context);

				WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder2, "303A16.A", context);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
				TestCase.assertNotNull(che);
				// The CHE is forced into truck kind and mode by writing the enum ordinal as a long
				// straight into the fields, so reordering CheKind or CheOperatingMode changes what
				// is stored here.
				Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
				Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

				prepareTrucks(context, "720", "723", "714", "743", "722");
				assertReceiveJobOn720(context);
				assertDrive720EmptyToRow(context);
				// Both lift positions match the positions given to the two containers above; a
				// mismatch would leave the RMG without a lift job to pick.
				prepareLiftRmgChe721(new String[]{"331A04.C", "331A06.C"}, context);
				pickLiftJobOnRmgChe721(context);
				assertPDSLiftContainer(context);
				// A position update arriving after the lift must keep the CHE on the lifted form
				// with the same container; this is checked before the drop so the drop starts from
				// the lifted state.
				assertReceivePositionUpdateAfterPDSLift(context);
				// The drop goes to a slot other than either work instruction's planned slot, which
				// is what "instead" refers to; truck 720 is then expected to be told it is idle.
				assertDropContainerToNewPosition(context);
			}

			// Lifts the first container by PDS position alone, with no EQID, so the container has
			// to be resolved from the position.
			private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2630' MSID='8'>" +
								"  <che CHID='721' action='L'>" +
								"    <position PPOS='331A04.C' JPOS='CTR'  />" +
								"  </che>" +
								"</message>";

				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_DISPATCH_LIFTED']",
						inContext);

				inputMsg =
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='721'/>" +
								"</message>";

				// The 2609 request reads back the display message for CHE 721 and proves the lift
				// was applied to the expected container.
				assertMessageRequestResponseXPath(inputMsg,
						"//displayMsg[contains(.,'Lifted TEST0000001')]",
						inContext);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
				TestCase.assertNotNull(che);
			}

			private void assertReceivePositionUpdateAfterPDSLift(IEcn4Context inContext) throws Exception {
				// Action 'B' carries only a block-level position, with no JPOS.
				String inputMsg =
						"<message type='2630' MSID='8'>" +
								"  <che CHID='721' action='B'>" +
								"    <position PPOS='301A'/>" +
								"  </che>" +
								"</message>";

				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_DISPATCH_LIFTED']",
						inContext);

				inputMsg =
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='721'/>" +
								"</message>";

				assertMessageRequestResponseXPath(inputMsg,
						"//displayMsg[contains(.,'Lifted TEST0000001')]",
						inContext);
			}


			// Drops the lifted container at a position reported by the PDS, with no container id
			// in the message.
			private void assertDropContainerToNewPosition(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2630' MSID='8'>" +
								"  <che CHID='721' action='D'>" +
								"    <position PPOS='303A12.A' JPOS='CTR' />" +
								"  </che>" +
								"</message>";

				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_JOB_LIST']",
						inContext);
				assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_IDLE"), inContext);
			}
		};

		template.initAndExecute();
	}

	// Disabled through the annotation; the method name also keeps it from being picked up as a
	// test.
	@Test (enabled = false)
	public void notAtestCompleteToYardInsteadOfRail() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

				IEcn4Context context = inBootstrap.getContext();
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.C", context);
				assertContainerPlan(_containerNaturalKey1, true, context);

				WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder1, "303A14.A", context);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
				TestCase.assertNotNull(che);
				Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
				Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

				// Only truck 720 is prepared here, while the final step expects a broadcast to
				// CHE_723_NK.
				prepareTrucks(context, "720");
				assertReceiveJobOn720(context);
				assertDrive720EmptyToRow(context);
				prepareLiftRmgChe721(new String[]{"331A04.C", "331A06.C"}, context);
				pickLiftJobOnRmgChe721(context);
				placeContainerOnTruck(context);
				prepareSetRmgChe725(context);
				pickSetJobOnRMG725(context);

				// The work instruction's location type and slot are changed after the set job is
				// picked, so the yard placement below runs against a changed destination.
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
				TestCase.assertNotNull(workInstruction);
				String locId = "BLUE.AB1";
				char locType = 'R';
				DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, Character.valueOf(locType)), context);
				DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.LOC_SLOT, locId), context);

				placeContainerInYardWithRMG725(context);
			}

			private void placeContainerInYardWithRMG725(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2630' MSID='8'>" +
								"  <che CHID='725' action='C'>" +
								"    <container EQID='TEST0000001'>" +
								"      <position PPOS='303A14.A' JPOS='CTR'  />" +
								"    </container>" +
								"  </che>" +
								"</message>";

				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_JOB_LIST']",
						inContext);

				inputMsg =
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='725'/>" +
								"</message>";

				assertMessageRequestResponseXPath(inputMsg,
						"//displayMsg[contains(.,'No Error')]",
						inContext);
				assertBroadcastMessageReceived(CHE_723_NK, StateId.find("FORM_TRUCK_IDLE"), inContext);
			}

			private void placeContainerOnTruck(IEcn4Context inContext) throws Exception {
				// The container is placed onto truck 720 through the position's CHID, with no yard
				// slot, which should move the truck to the laden-to-destination form.
				String inputMsg =
						"<message type='2630' MSID='8'>" +
								"  <che CHID='721' action='C'>" +
								"    <container EQID='TEST0000001'>" +
								"      <position PPOS='NO_SLOT' CHID='720' JPOS='CTR'  />" +
								"    </container>" +
								"  </che>" +
								"</message>";

				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_JOB_LIST']",
						inContext);

				inputMsg =
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='721'/>" +
								"</message>";

				assertMessageRequestResponseXPath(inputMsg,
						"//displayMsg[contains(.,'No Error')]",
						inContext);

				assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
			}
		};
		template.initAndExecute();
	}

}
