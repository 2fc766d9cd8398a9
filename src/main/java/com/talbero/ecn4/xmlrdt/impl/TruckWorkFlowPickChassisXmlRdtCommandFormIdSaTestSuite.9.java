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
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.ContainerArgoBizMetafield;

import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Runs in the "xmlrdt2" group; the test drives one truck and one RMG through a
 * pull-chassis-to-yard job using XML RDT form messages against a cached ECN4 context.
 */
@Test(groups = "xmlrdt2")
public class TruckWorkFlowPickChassisXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	/**
	 * Fixed key so the work instruction made in prepareGCTWorkInstructions can be found again by
	 * WorkFlowTestUtil.setPrioritizationValue.
	 */
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

	/**
	 * A truck pulls a laden chassis from its spot and drives it to the yard row,
	 * where an RMG lifts the container off into the yard.
	 */
	@Test
	public void testGroundWheeled() {
		// All steps run inside one CacheTemplate, so each step sees the state the previous one
		// left behind; reordering the calls in execute breaks the later assertions.
		new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

				final IEcn4Context context = inBootstrap.getContext();

				// Block AF is given type 3 before any move is prepared, so the origin AF211 is
				// treated as a wheeled spot and the truck pulls the chassis rather than having it
				// lifted.
				WorkFlowTestUtil.setYardBlockType("AF", 3, context);

				// The work instruction must exist before the truck logs in; otherwise truck 150
				// receives no job and the one-job checks fail.
				prepareGCTWorkInstructions(context);
				prepareTrucks(context);

				assertReceiveWheeledJobOn150(context);

				assertDrive150EmptyToRow(context);
				assert150PullLadenChassisFromSpot(context);
				assertDriveLadenToYardRow(context);

				// The RMG is prepared only after the truck reports laden at the destination row,
				// so its job list already shows the container on truck 150 at position 150.
				prepareRMGs(context);

				pickLiftJobOnRmgChe151(context);
				placeContainerInYardOnRmgChe151(context);
			}

			// Forces CHE 150 to truck kind and operating mode by writing the enum ordinals
			// straight into the fields, then logs it in and makes it available with no chassis.
			private void prepareTrucks(IEcn4Context inContext) {
				String[] eqids = {"150"};

				for (String eqid : eqids) {

					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(che);

					// The fields hold long values, so the ordinal is widened; a change in enum
					// order changes the stored value.
					Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

					loginEquipment(eqid, inContext);

					becomeAvailableTruckEquipmentNoChassisAttached(eqid, inContext);
				}
			}

			// Sends a login form for the given CHE into the UNASSIGNED pool; only checks that some
			// reply came back.
			private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='" + inEqid + "'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			// Truck drives empty to AF211; the reply must move to the at-origin form, and a status
			// query must show one job for TEST0000001 from the yard block spot AF211 to yard row
			// slot 329A01.A.
			private void assertDrive150EmptyToRow(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='150' action='B'>" +
						"    <position PPOS='AF211'/>" +
						"  </che>" +
						"</message>";
				String xpathExpr = "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']";
				assertMessageRequestResponseXPath(inputMsg, xpathExpr, inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='150'/>" +
						"</message>", "//work[@count='1']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='150'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='150'/>" +
						"</message>", "//position[@PPOS='AF211']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='150'/>" +
						"</message>", "//position[@AREA_TYPE='YardBlock']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='150'/>" +
						"</message>", "//position[@PPOS='329A01.A']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='150'/>" +
						"</message>", "//position[@AREA_TYPE='YardRow']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
				TestCase.assertNotNull(che);
				// After arriving at the origin the truck is waiting to collect the container.
				TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			// Truck pulls the laden chassis from AF211; from then on the container is on the
			// truck, so the source position becomes 150 with area type ITV.
			private void assert150PullLadenChassisFromSpot(IEcn4Context inContext) throws Exception {

				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
						"  <che CHID='150' action='Pull'>" +
						"    <container EQID='TEST0000001'>" +
						"      <position PPOS='AF211'/>" +
						"    </container>" +
						"  </che>" +
						"</message>";
				String xpathExpr = "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']";
				assertMessageRequestResponseXPath(inputMsg, xpathExpr, inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='150'/>" +
						"</message>", "//work[@count='1']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='150'/>" +
						"</message>", "//che[@CHASSIS='BOMBCART']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='150'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='150'/>" +
						"</message>", "//position[@PPOS='150']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='150'/>" +
						"</message>", "//position[@AREA_TYPE='ITV']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='150'/>" +
						"</message>", "//position[@PPOS='329A01.A']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='150'/>" +
						"</message>", "//position[@AREA_TYPE='YardRow']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
				TestCase.assertNotNull(che);
				// Laden but not yet at the row, so the state is heading to the row to drop.
				TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			// Truck reports arrival at row 329A01, given without the slot suffix; the destination
			// in the reply stays 329A01.A.
			private void assertDriveLadenToYardRow(IEcn4Context inContext) throws Exception {

				String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='150' action='B'>" +
						"    <position PPOS='329A01'/>" +
						"  </che>" +
						"</message>";
				String xpathExpr = "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']";
				assertMessageRequestResponseXPath(inputMsg, xpathExpr, inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='150'/>" +
						"</message>", "//work[@count='1']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='150'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='150'/>" +
						"</message>", "//position[@PPOS='150']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='150'/>" +
						"</message>", "//position[@AREA_TYPE='ITV']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='150'/>" +
						"</message>", "//position[@PPOS='329A01.A']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='150'/>" +
						"</message>", "//position[@AREA_TYPE='YardRow']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
				TestCase.assertNotNull(che);
				// At the row waiting for the lift, which is what lets the RMG pick the job next.
				TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			// Turns CHE 151 into an RMG that requires a handler, clears its point-of-work link and
			// sets _pow to 0, then logs it in, makes it available and opens its job list.
			private void prepareRMGs(IEcn4Context inContext) throws Exception {
				String[] eqids = {"151"};

				for (String eqid : eqids) {

					Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(liftChe);

					Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
					Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
					// With no point of work the RMG is not bound to a pool list, which the
					// three-entry job list check relies on.
					Ecn4Util.setValue(liftChe, "_powRef", null);
					Ecn4Util.setValue(liftChe, "_pow", 0L);

					loginEquipment(liftChe.getShortName(), inContext);

					becomeAvailableRMG(inContext, liftChe.getShortName());

					joblistRMG(inContext, liftChe.getShortName());
				}
			}

			// Opens the RMG job list from the idle form; the status query expects three entries in
			// total, one being TEST0000001 moving from truck 150 to 329A01.A.
			private void joblistRMG(IEcn4Context inContext, String inCheID) throws Exception {
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='" + inCheID + "'>" +
						"    <joblist/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				// The queries are hard-wired to CHE 151, so this check only holds for that RMG
				// whatever inCheID is passed.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='151'/>" +
						"</message>", "//joblist[@totalCnt='3']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='151'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='151'/>" +
						"</message>", "//position[@PPOS='150']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='151'/>" +
						"</message>", "//position[@AREA_TYPE='ITV']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='151'/>" +
						"</message>", "//position[@PPOS='329A01.A']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='151'/>" +
						"</message>", "//position[@AREA_TYPE='YardRow']", inContext);
			}

			// Action A on the job list selects TEST0000001 and the reply moves the RMG to the
			// dispatch form with the same from and to positions.
			private void pickLiftJobOnRmgChe151(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='151' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				String xpathExpr = "/message[@formId='FORM_DISPATCH']";
				assertMessageRequestResponseXPath(inputMsg, xpathExpr, inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='151'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='151'/>" +
						"</message>", "//position[@PPOS='150']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='151'/>" +
						"</message>", "//position[@AREA_TYPE='ITV']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='151'/>" +
						"</message>", "//position[@PPOS='329A01.A']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='151'/>" +
						"</message>", "//position[@AREA_TYPE='YardRow']", inContext);
			}

			// Action C completes the lift by placing the container at 329A01.A; the RMG goes back
			// to its job list and the truck is released.
			private void placeContainerInYardOnRmgChe151(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='151' action='C'>" +
						"    <container EQID='TEST0000001'>" +
						"      <position PPOS='329A01.A' JPOS='CTR'  />" +
						"    </container>" +
						"  </che>" +
						"</message>";
				String xpathExpr = "/message[@formId='FORM_JOB_LIST']";
				assertMessageRequestResponseXPath(inputMsg, xpathExpr, inContext);

				CheNaturalKey cheNaturalKey = CheNaturalKey.get("150");
				StateId formTruckIdleId = StateId.find("FORM_TRUCK_IDLE");

				// The release reaches truck 150 as a broadcast of the idle form, not as a reply to
				// its own request, so it is checked separately before polling the truck.
				assertBroadcastMessageReceived(cheNaturalKey, formTruckIdleId, inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='150'/>" +
						"</message>", "/message[@formId='FORM_TRUCK_IDLE']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, inContext);
				TestCase.assertNotNull(che);
				// Truck ends the job idle, which shows the work instruction is finished for it.
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}

			// Each row is container key, from position, work instruction key and to position; more
			// rows can be added to prepare more moves.
			private void prepareGCTWorkInstructions(IEcn4Context inContext) {
				//noinspection unchecked
				for (Object[] objects : Arrays.asList(
								new Object[][]{{_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "329A01.A"}}
				)) {

					ContainerNaturalKey containerNaturalKey = (ContainerNaturalKey) objects[0];
					String fromPos = (String) objects[1];
					IKeyHolder<WorkInstruction> workInstructionKeyHolder = (IKeyHolder<WorkInstruction>) objects[2];
					String toPos = (String) objects[3];

					Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(containerNaturalKey, inContext);
					assert container != null;
					// Equipment type is set to "4200" before the move is prepared so the work
					// instruction is built against that type.
					DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);
					WorkFlowTestUtil.prepareMove(containerNaturalKey, fromPos, workInstructionKeyHolder, toPos, inContext);
					// Prioritization 'D' is set after prepareMove because the work instruction
					// must already exist under the key.
					WorkFlowTestUtil.setPrioritizationValue(workInstructionKeyHolder, 'D', inContext);
				}
			}

		}.initAndExecute();
	}

}
