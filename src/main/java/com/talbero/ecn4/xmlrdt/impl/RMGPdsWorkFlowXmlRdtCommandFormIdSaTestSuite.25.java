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
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * TestNG suite that drives one RMG crane (CHE 720) through a PDS job using XML RDT messages,
 * ending with a drop at NO_SLOT onto a truck (CHE 724) that sits in a different pool from the
 * crane.
 */
@Test(groups = {"xmlrdt"})
public class RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private static final CheNaturalKey CHE_NATURAL_KEY               = CheNaturalKey.get("720");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1    = ContainerNaturalKey.get("TEST0000001");
	// The work instruction key must match the one passed to prepareMove, because
	// assertDropContainerNoSlot looks the instruction up again by this key to check its move
	// stage.
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);

	@Test
	public void testRMGPdsJobListNoSlotSetTruckInDifferentPoolWorkFlow() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				// The crane is moved into the UNASSIGNED pool here, and the truck is moved into
				// K31 just below, so the two machines end up in different pools, which is the
				// condition this test covers.
				prepareData(context);
				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
				prepareTruck(context, "724");
				Pool pool = DomainObjectHandlerTestUtil.<Pool>getDomainObjectByNaturalKey(PoolNaturalKey.get("K31"), context);
				TestCase.assertNotNull(pool);
				Che truck = DomainObjectHandlerTestUtil.<Che>getDomainObjectByNaturalKey(AbstractXmlRdtCommandFormIdTest.CHE_724_NK, context);
				TestCase.assertNotNull(truck);
				// This update has to happen before login, so that the crane's session starts while
				// the truck is already in a different pool.
				DomainModelTestUtil.update(truck, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), context);
				// The steps depend on each other's state and must keep this order: login, then
				// available, then job list, then dispatch, then lift, then drop.
				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				assertDispatchJob(context);
				assertPDSLiftContainer(context);
				assertDropContainerNoSlot(context);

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
				// Success : get the message
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
								  "  <che CHID='720'>" +
								  "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
								  "  </che>" +
								  "</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void assertJobList(IEcn4Context inContext) throws Exception {
				// Success : get the message
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
								  "  <che CHID='720'>" +
								  "    <joblist fromEQID='TEST0000001' size='1'/>" +
								  "  </che>" +
								  "</message>";

				assertMessageRequestResponseXPath(inputMsg,
							   "/message[@formId='FORM_JOB_LIST']",
							   inContext);

				// The job list request was sent with size='1' for TEST0000001, so the follow-up
				// 2609 query is expected to report exactly one job.
				String xPath = "//joblist[@totalCnt='1']";

				String XMLinputMsg = "<message type='2609'  MSID='8'>" +
									 "  <che CHID='720'/>" +
									 "</message>";

				assertMessageRequestResponseXPath(XMLinputMsg,
							   xPath,
							   inContext);

				xPath = "//container[@EQID='TEST0000001']";

				assertMessageRequestResponseXPath(XMLinputMsg,
							   xPath,
							   inContext);

				// Both the source position (331A04.A) and the destination position (303A16.A)
				// given to prepareMove should appear in the response.
				xPath = "//position[@PPOS='331A04.A']";

				assertMessageRequestResponseXPath(XMLinputMsg,
							   xPath,
							   inContext);

				xPath = "//position[@PPOS='303A16.A']";

				assertMessageRequestResponseXPath(XMLinputMsg,
							   xPath,
							   inContext);

				Che che = DomainObjectHandlerTestUtil.<Che>getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				// Sending the job list leaves the crane IDLE in its job step but WORKING in its
				// status, meaning logged in and available.
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			private void assertDispatchJob(IEcn4Context inContext) throws Exception {
				// Success : get the message
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";

				Container container = DomainObjectHandlerTestUtil.<Container>getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(container);
				// Calendar months are zero-based, so 3 here is April, giving a yard-in date of 23
				// April and, after adding two days, a yard-out date of 25 April.
				Calendar calendar = new GregorianCalendar(2008, 3, 23);
				Date yardInTime = calendar.getTime();
				// The yard times are set directly on the container before dispatch, presumably
				// because the dispatch response uses them.
				Ecn4Util.setValue(container, "_yardInTime", yardInTime);
				calendar.add(Calendar.DAY_OF_MONTH, 2);
				Date yardOutTime = calendar.getTime();
				Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

				assertMessageRequestResponseXPath(inputMsg,
							   "/message[@formId='FORM_DISPATCH']",
							   inContext);
				String xPath = "//work[@count='1']";

				String XMLinputMsg = "<message type='2609'  MSID='8'>" +
									 "  <che CHID='720'/>" +
									 "</message>";

				assertMessageRequestResponseXPath(XMLinputMsg,
							   xPath,
							   inContext);
				xPath = "//container[@EQID='TEST0000001']";

				assertMessageRequestResponseXPath(XMLinputMsg,
							   xPath,
							   inContext);

				xPath = "//position[@PPOS='331A04.A']";

				assertMessageRequestResponseXPath(XMLinputMsg,
							   xPath,
							   inContext);

				xPath = "//position[@PPOS='303A16.A']";

				assertMessageRequestResponseXPath(XMLinputMsg,
							   xPath,
							   inContext);
			}

			private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
				// Success : get the message
				String inputMsg = "<message type='2635' MSID='8'>" +
								  "  <che CHID='720' action='L' SPOS='2'>" +
								  "    <position PPOS='331A04.A' JPOS='CTR' />" +
								  "  </che>" +
								  "</message>";

				assertMessageRequestResponseXPath(inputMsg,
							   "/message[@formId='FORM_DISPATCH_LIFTED']",
							   inContext);

				String xPath = "//work[@count='1']";

				String XMLinputMsg = "<message type='2609'  MSID='8'>" +
									 "  <che CHID='720'/>" +
									 "</message>";

				assertMessageRequestResponseXPath(XMLinputMsg,
							   xPath,
							   inContext);

				xPath = "//container[@EQID='TEST0000001']";

				assertMessageRequestResponseXPath(XMLinputMsg,
							   xPath,
							   inContext);

				xPath = "//position[@PPOS='331A04.A']";

				assertMessageRequestResponseXPath(XMLinputMsg,
							   xPath,
							   inContext);

				xPath = "//position[@PPOS='303A16.A']";

				assertMessageRequestResponseXPath(XMLinputMsg,
							   xPath,
							   inContext);

				Che che = DomainObjectHandlerTestUtil.<Che>getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
			}

			private void assertDropContainerNoSlot(IEcn4Context inContext) throws Exception {
				// Success : get the message
				String inputMsg = "<message type='2635' MSID='8'>" +
								  "  <che CHID='720' action='D'>" +
								  "    <position PPOS='NO_SLOT'  TKPS='1' CHID='724' JPOS='CTR' />" +
								  "  </che>" +
								  "</message>";

				assertMessageRequestResponseXPath(inputMsg,
							   "/message[@formId='FORM_JOB_LIST']",
							   inContext);

				// After the drop the crane has no jobs left, so the list is empty, unlike the
				// count of 1 before dispatch.
				String xPath = "//joblist[@totalCnt='0']";

				String XMLinputMsg = "<message type='2609'  MSID='8'>" +
									 "  <che CHID='720'/>" +
									 "</message>";

				assertMessageRequestResponseXPath(XMLinputMsg,
							   xPath,
							   inContext);

				Container container = DomainObjectHandlerTestUtil.<Container>getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(container);
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.<WorkInstruction>getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
				// The container is now on the truck, so the move is still carrying rather than
				// complete.
				TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, moveStage);

				// Even though the truck is in another pool, it must receive the
				// laden-to-destination form, and its job step moves to TO_ROW_TO_DROP_CNTR while
				// the crane returns to IDLE.
				assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
				Che che = DomainObjectHandlerTestUtil.<Che>getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
				Che truck = DomainObjectHandlerTestUtil.<Che>getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
				TestCase.assertNotNull(truck);
				TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, truck.getCheECState().getJobStepStateEnum());
			}

			private void prepareData(IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.<Che>getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				Pool pool = DomainObjectHandlerTestUtil.<Pool>getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.<PointOfWork>getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				// The dispatch mode is stored as the enum's ordinal, converted to a Long, so
				// reordering PowDispatchMode would change the value that gets written here.
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
																				 Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);

				DomainModelTestUtil.createNewCheZone(inContext);

				// Sets up one move of TEST0000001 from 331A04.A to 303A16.A under the shared work
				// instruction key, and the later XPath checks rely on these positions.
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
				// Prioritization 'D' is set on that same work instruction, so the job is picked up
				// when the job list is built.
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
			}
		};
		template.initAndExecute();
	}

}
