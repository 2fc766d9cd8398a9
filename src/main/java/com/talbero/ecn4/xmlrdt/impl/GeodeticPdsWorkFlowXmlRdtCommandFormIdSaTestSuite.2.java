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
 * Runs only when TestNG selects the "xmlrdt" group; the class is named as a suite, so one
 * CacheTemplate run walks the whole login-to-drop flow in a single test.
 */
@Test(groups = {"xmlrdt"})
public class GeodeticPdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048l);

	/**
	 * RMG Job List, dispatch and lift and drop Work Flow Test
	 * A HHT will attempt to login, become available, become Idle and wait for jobs. A job will be prepared that
	 * will lift the container from Slot 331A04A and drop it at Slot 303A16A.
	 */
	public void testRMGGeodeticJobListLiftAndDropSameSlotWorkFlow() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// prepareData has to run first, because it creates the move that assertJobList
				// later expects to find with totalCnt 1.
				prepareData(context);

				// The CHE id "720" must match CHE_NATURAL_KEY and the CHID attribute in every
				// message below. Changing one without the others breaks the flow.
				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
				prepareGeodeticData(context);

				// These steps form a state sequence and must keep this order. Each request is only
				// valid in the form state the previous response leaves the CHE in: login,
				// available, idle job list, dispatch, lift, then drop.
				assertLogin(context);

				assertBecomeAvailable(context);

				assertJobList(context);

				assertDispatchJob(context);

				assertGeodeticLiftContainer(context);

				assertDropContainer(context);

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

				// Message type 2609 re-queries the CHE's current form without changing its state,
				// so it can be sent repeatedly to inspect the outcome of each step.
				final String queryMessage = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>" ;
				assertMessageRequestResponseXPath(queryMessage, "//joblist[@totalCnt='1']", inContext);

				assertMessageRequestResponseXPath(queryMessage,"//container[@EQID='TEST0000001']",inContext);
				// Both the from slot and the to slot must appear, showing the listed job carries
				// the full move prepared in prepareData.
				assertMessageRequestResponseXPath(queryMessage,"//position[@PPOS='331A04.A']",inContext);
				assertMessageRequestResponseXPath(queryMessage,"//position[@PPOS='303A16.A']",inContext);

				//Assert Che Status is Working and ECState is IDLE.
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

				Container container =
						DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);

				TestCase.assertNotNull(container);

				//Adjust the container data. We need to set yard in and out.
				Calendar calendar = new GregorianCalendar(2008, Calendar.APRIL, 23);
				Date yardInTime = calendar.getTime();
				Ecn4Util.setValue(container, "_yardInTime", yardInTime);

				calendar.add(Calendar.DATE,2);

				Date yardOutTime = calendar.getTime();

				Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

				final String queryMessage = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>" ;
				assertMessageRequestResponseXPath(queryMessage, "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath(queryMessage,"//container[@EQID='TEST0000001']",inContext);
				assertMessageRequestResponseXPath(queryMessage,"//position[@PPOS='331A04.A']",inContext);
				assertMessageRequestResponseXPath(queryMessage,"//position[@PPOS='303A16.A']",inContext);

			}

			private void assertGeodeticLiftContainer(IEcn4Context inContext) throws Exception {
				//We have simulated geodetic data.
				String inputMsg = "<message type='2635' MSID='8'>" +
						              "  <che CHID='720' action='Lift' SPOS='2'>" +
						              "    <position PPOS='' JPOS='CTR'>" +
						              "      <geodeticData  Latitude='128.3342' Longitude='48.1234'" +
						              "        Height='260' Heading='245.5'/>" +
				                      "    </position>" +
						  "  </che>" +
				                      "</message>";


				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

				final String queryMessage = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>" ;
				assertMessageRequestResponseXPath(queryMessage, "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath(queryMessage,"//container[@EQID='TEST0000001']",inContext);
				assertMessageRequestResponseXPath(queryMessage,"//position[@PPOS='331A04.A']",inContext);
				assertMessageRequestResponseXPath(queryMessage,"//position[@PPOS='303A16.A']",inContext);


				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
			}

			private void assertDropContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2635' MSID='8'>" +
											          "  <che CHID='720' action='Set'>" +
											          "    <position PPOS='' JPOS='CTR'>" +
											          "      <geodeticData  Latitude='128.3342' Longitude='48.1234'" +
											          "        Height='260' Heading='245.5'/>" +
				                                      "    </position>" +
											          "  </che>" +
				                      "</message>";

				Container container = DomainObjectHandlerTestUtil.
						getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(container);
				// The slot is checked before the Set request, so the container is still at its
				// pick slot at this point.
				TestCase.assertEquals("331A04.A", container.getLocSlot());

				// After a Set the CHE returns to FORM_DISPATCH, not to the job list, and the query
				// still shows one unit of work.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

				final String queryMessage = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>" ;
				assertMessageRequestResponseXPath(queryMessage, "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath(queryMessage,"//container[@EQID='TEST0000001']",inContext);
				assertMessageRequestResponseXPath(queryMessage,"//position[@PPOS='331A04.A']",inContext);
				assertMessageRequestResponseXPath(queryMessage,"//position[@PPOS='303A16.A']",inContext);

				//Assert WorkInstruction.
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
						WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);

				WorkExecution workExecution = workInstruction.getWorkExecution();
				TestCase.assertNotNull(workExecution);

				// The move stage is still PLANNED here even after the lift and set; this is what
				// the flow produces and what the test pins down.
				TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, workExecution.getMoveStageEnum());

				//Assert the Che job step state is LADEN_TO_ROW.
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// The job step is expected to be LADEN_TO_ROW, while the XPath checks above show
				// the same from and to positions.
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void prepareData(IEcn4Context inContext) {

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);

				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);

				// The CHE is assigned to the UNASSIGNED pool here to match the pool name sent in
				// the FORM_LOGIN message.
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

				PointOfWork pointOfWork =
						DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);

				// The dispatch mode is stored as the enum ordinal in a long, so reordering
				// PowDispatchMode would silently change which mode this sets.
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(
						PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

				DomainModelTestUtil.createNewCheZone(inContext);

				// prepareMove ties CONTAINER_NATURAL_KEY_1 and WORK_INSTRUCTION_KEY_HOLDER_1 into
				// one move from 331A04.A to 303A16.A. Every later XPath check and the work
				// instruction lookup in assertDropContainer depend on these exact slots and keys.
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A",WORK_INSTRUCTION_KEY_HOLDER_1,
											"303A16.A", inContext);

				// The prioritization value is applied after prepareMove, because the work
				// instruction it targets is created by that call.
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1,'D', inContext);

			}
		};

		// initAndExecute runs execute with a fresh bootstrap, and any exception thrown inside
		// execute makes the test fail.
		template.initAndExecute();
	}

}
