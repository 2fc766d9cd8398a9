package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);

	@Test
	public void testRMGPdsJobListLoadTruckDispatchedRMGDropInYard() {
		new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();
				// prepareData must run before any message is sent, because the job list and
				// dispatch steps depend on the pool, the MANUAL dispatch mode and the work
				// instruction it sets up.
				prepareData(context);

				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
				prepareTruck(context, "724");

				// The steps run in a fixed order. Each one asserts on the form and job step state
				// that the previous step left behind, so reordering them breaks the later
				// assertions.
				assertReceiveJobOn724(context);
				assertDrive724EmptyToRow(context);
				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);

				// The RMG picks the job with action 'A' before the container is placed on truck
				// 724. The later dispatch in assertDispatchJob repeats the same request after the
				// yard times are set.
				pickLiftJobOnRmgChe720(context);
				placeContainerOn724(context);

				assertDispatchJob(context);
				assertPDSLiftContainer(context);

				assertDropContainer(context);
			}

			private void assertReceiveJobOn724(@NotNull final IEcn4Context inContext) throws Exception {
				// Truck 724 must get FORM_TRUCK_EMPTY_TO_ORIGIN for the work instruction once it
				// is dispatched, before it drives to the row.
				assertFormAfterDispatchXpath(CheNaturalKey.get("724"), Arrays.<IKeyHolder<WorkInstruction>>asList(WORK_INSTRUCTION_KEY_HOLDER_1), "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			private void pickLiftJobOnRmgChe720(@NotNull final IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
					"  <che CHID='720' action='A'>" +
					"    <container EQID='TEST0000001'/>" +
					"  </che>" +
					"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
			}

			private void assertDrive724EmptyToRow(@NotNull final IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
					"  <che CHID='724' action='B'>" +
					"    <position PPOS='303A01.A'/>" +
					"  </che>" +
					"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
			}

			private void placeContainerOn724(@NotNull final IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' MSID='8'>" +
					"  <che CHID='720' action='C'>" +
					"    <container EQID='TEST0000001'>" +
					"      <position PPOS='NO_SLOT' CHID='724' TKPS='3' JPOS='FWD'  />" +
					"    </container>" +
					"  </che>" +
					"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				// A 2609 message for CHID 720 fetches the current form. Its displayMsg must report
				// no error after the container is placed.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
					"  <che CHID='720'/>" +
					"</message>",
					"//displayMsg[contains(.,'No Error')]",
					inContext);

				// Placing the container must push FORM_TRUCK_LADEN_TO_DEST to truck 724 as a
				// broadcast, not as a reply to the request.
				assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.TO_SHIP_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

			}

			private void assertLogin(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
					"  <che CHID='720'>" +
					"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
					"      <pool name='UNASSIGNED'/>" +
					"    </user>" +
					"  </che>" +
					"</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
					"  <che CHID='720'>" +
					"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
					"  </che>" +
					"</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void assertJobList(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
					"  <che CHID='720'>" +
					"    <joblist fromEQID='TEST0000001' size='1'/>" +
					"  </che>" +
					"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				// Each 2609 request re-reads the form for CHID 720, so every XPath check sees the
				// same current state.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
					"  <che CHID='720'/>" +
					"</message>",
					"//joblist[@totalCnt='1']",
					inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
					"  <che CHID='720'/>" +
					"</message>",
					"//container[@EQID='TEST0000001']",
					inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
					"  <che CHID='720'/>" +
					"</message>",
					"//position[@PPOS='331A04.A']",
					inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
					"  <che CHID='720'/>" +
					"</message>",
					"//position[@PPOS='UNASSIGNED-0']",
					inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			private void assertDispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
					"  <che CHID='720' action='A'>" +
					"    <container EQID='TEST0000001'/>" +
					"  </che>" +
					"</message>";
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(container);
				// Yard-in is 23 April 2008 and yard-out is two days later, 25 April. The container
				// needs both times before the dispatch request is sent.
				Calendar calendar = new GregorianCalendar(2008, Calendar.APRIL, 23);
				Date yardInTime = calendar.getTime();
				// The times are set by field name through Ecn4Util.setValue. Renaming the fields
				// on Container will break this step at runtime, not at compile time.
				Ecn4Util.setValue(container, "_yardInTime", yardInTime);
				calendar.add(Calendar.DATE, 2);
				Date yardOutTime = calendar.getTime();
				Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
					"  <che CHID='720'/>" +
					"</message>",
					"//work[@count='1']",
					inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
					"  <che CHID='720'/>" +
					"</message>",
					"//container[@EQID='TEST0000001']",
					inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
					"  <che CHID='720'/>" +
					"</message>",
					"//position[@PPOS='UNASSIGNED-0']",
					inContext);
			}

			private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2635' MSID='8'>" +
					"  <che CHID='720' action='L' SPOS='2'>" +
					"    <position PPOS='724' JPOS='CTR' />" +
					"  </che>" +
					"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
					"  <che CHID='720'/>" +
					"</message>",
					"//work[@count='1']",
					inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
					"  <che CHID='720'/>" +
					"</message>",
					"//container[@EQID='TEST0000001']",
					inContext);
			}

			// This is a private helper for confirming the container. It returns
			// FORM_DISPATCH_LIFTED as the lift step does.
			private void assertConfirmContainerContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
					"  <che CHID='720'>" +
					"    <container EQID='TEST0000001' JPOS='CTR' />" +
					"  </che>" +
					"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
					"  <che CHID='720'/>" +
					"</message>",
					"//work[@count='1']",
					inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
					"  <che CHID='720'/>" +
					"</message>",
					"//container[@EQID='TEST0000001']",
					inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
			}

			private void assertDropContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2635' MSID='8'>" +
					"  <che CHID='720' action='D' SPOS='2'>" +
					"    <position PPOS='303A04.A' JPOS='CTR' />" +
					"  </che>" +
					"</message>";
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(container);
				// Before the drop, the container still sits in the slot given by prepareMove. This
				// is what the later assertion on 303A04.A is compared against.
				TestCase.assertEquals("331A04.A", container.getLocSlot());
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
					"  <che CHID='720'/>" +
					"</message>",
					"//joblist[@totalCnt='0']",
					inContext);
				container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(container);
				TestCase.assertEquals("303A04.A", container.getLocSlot());

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				TestCase.assertNotNull(workExecution);
				// After the drop, the work execution stage is expected to be PLANNED.
				TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, workExecution.getMoveStageEnum());

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
				
			   //Check the ECState of the old Che
			   Che oldChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
				TestCase.assertNotNull(oldChe);
				TestCase.assertEquals(JobStepStatus.IDLE, oldChe.getCheECState().getJobStepStateEnum());

			}

			private void prepareData(IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);

				final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);
				DomainModelTestUtil.update(che, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				// The dispatch mode is stored as the ordinal of PowDispatchMode, widened to long.
				// Reordering the enum constants changes the stored value.
				DomainModelTestUtil.update(pointOfWork, Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);
				DomainModelTestUtil.createNewCheZone(inContext);

				// Stages TEST0000001 in slot 331A04.A under work instruction key -1599022048. The
				// job list and drop assertions check against this slot.
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "05082", inContext);
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);

				Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
				// Setting LOC_TYPE 'V', MOVE_KIND LOAD and LOC_ID TESTVSL makes the work
				// instruction a load to the vessel TESTVSL. This is the load-truck case the test
				// method names.
				map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
				map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
				map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
				DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_1, map, inContext);

			}
		}.initAndExecute();
	}
}
