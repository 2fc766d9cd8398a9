package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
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
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheECStateBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.constants.EqUnitRoleEnum;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt"})
public class RailLoadDischargeChassisWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
	private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);


	@Test
	public void testPDSLiftUsingRefIDFromIdleToRehandle() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// Enables the rail load parameter for this run; the block types below set up the
				// yard blocks the moves pass through.
				DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");
				WorkFlowTestUtil.setYardBlockType("AF", 3, context);
				WorkFlowTestUtil.setYardBlockType("L21", 3, context);
				WorkFlowTestUtil.setYardBlockType("AG", 8, context);
				clearWorkInstruction(_workInstructionKeyHolder1, context);
				prepareRMGs(context);
				prepareChassis(_containerNaturalKey2.toString(), context);
				assertPDSLiftRehandle(context);
				assertPDSDropFromRehandle(context);
			}

			private void assertPDSDropFromRehandle(IEcn4Context inContext) throws Exception {

				// Moves _containerNaturalKey3 to 331A15.A before the drop, so that container holds
				// that slot while the drop targets 289A02.A.
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "331A15.A", inContext);
				// Reloaded through a fresh natural key so the assertion reads the state left by
				// the lift step; after the rehandle lift the container must no longer carry a
				// chassis, shown by an empty CHASSIS value.
				Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
				TestCase.assertNotNull(containerBefore);
				TestCase.assertEquals("", containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));

				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='289A02.A' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				// After a drop that ends the rehandle, the RMG goes back to the idle form.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
				TestCase.assertNotNull(container);
				ContainerPosition position = container.getContainerPosition();
				// The drop is checked by the container's slot, which must equal the PPOS sent in
				// the message.
				TestCase.assertEquals("289A02.A", position.getLocSlot());
			}

			private void prepareRMGs(IEcn4Context inContext) throws Exception {
				String[] eqids = new String[] {"720"};
				for (String eqid : eqids) {
					Che rmg = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(rmg);
					// Kind and operating mode are written as ordinals cast to long, since that is
					// the form these fields hold; power references are cleared so no pool ties up
					// the RMG.
					Ecn4Util.setValue(rmg, "_cheKind", (long) CheKind.RMG.ordinal());
					Ecn4Util.setValue(rmg, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
					Ecn4Util.setValue(rmg, "_powRef", null);
					Ecn4Util.setValue(rmg, "_pow", 0L);
					// Login comes before the availability message, and the last position is set
					// only after both.
					loginRMG(inContext, rmg.getShortName());
					becomeAvailableRMG(inContext, rmg.getShortName());
					CheECState ecState = rmg.getCheECState();
					DomainModelTestUtil.update(ecState, Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION, "203A"), inContext);
				}
			}

			private void loginRMG(IEcn4Context inContext, String inCheId) {
				loginEquipment(inCheId, inContext);
			}

			private void becomeAvailableRMG(IEcn4Context inContext, String inCheId) {
				// The request carries formId FORM_UNAVAILABLE with AVAL='A', taking the CHE from
				// unavailable to available in the UNASSIGNED pool.
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='" + inCheId + "'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void assertPDSLiftRehandle(IEcn4Context inContext) throws Exception {
				Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
				TestCase.assertNotNull(containerBefore);
				// Precondition from prepareChassis: the container still rides on the chassis keyed
				// by _containerNaturalKey2 before the RMG lifts it.
				TestCase.assertEquals(_containerNaturalKey2.value(), containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));

				String inputMsg2 = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"      <position refID='Y.MAIN:R01.001.73.' JPOS='CTR' " + " PPOS=''/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_REHANDLE']", inContext);
				// A 2609 request for CHE 720 must show TEST0000001 as the carried container, so
				// the lift really attached it to the RMG.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>", "//container[@EQID='TEST0000001']",
						inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"/message/che/displayMsg[@msgID='517']",
						inContext);
			}

			private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
				Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
				TestCase.assertNotNull(chassis);
				// Equipment type, its qualifier and the CARRIAGE role are set together so that
				// isChassis() holds for the next assertion.
				DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
				DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
				DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQ_UNIT_ROLE, (long) EqUnitRoleEnum.CARRIAGE.toSerialValue()), inContext);
				TestCase.assertTrue(chassis.isChassis());
				DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(inEquipmentID), "R0173", inContext);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
				// Both the chassis and the container are placed at R0173, so the container sits on
				// the chassis at the slot the lift refID points to.
				DomainModelTestUtil.update(container.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, inEquipmentID), inContext);
				for (ContainerNaturalKey key : Arrays.asList(_containerNaturalKey1, _containerNaturalKey2)) {
					DomainModelTestUtil.update(key, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
				}
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "R0173", inContext);
			}

			// Resets the work instruction: move number zero and no container keys, so no earlier
			// assignment steers the RMG.
			private void clearWorkInstruction(IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder, IEcn4Context inContext) {
				Map<MetafieldId, Object> wiValues = new HashMap<>();
				wiValues.put(WorkInstructionBizMetafield.MOVE_NUMBER, 0.0);
				wiValues.put(WorkInstructionBizMetafield.CONTAINER_GKEY, null);
				wiValues.put(WorkInstructionBizMetafield.CONTAINER_PKEY, null);
				DomainModelTestUtil.update(inWorkInstructionKeyHolder, wiValues, inContext);
			}
		};
		template.initAndExecute();
	}

}
