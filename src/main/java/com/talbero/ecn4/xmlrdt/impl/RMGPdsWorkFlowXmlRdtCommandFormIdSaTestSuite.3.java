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
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import java.util.Collections;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Test suit for testing CHE messages with RMG equipment.
 *
 */
@Test(groups={"xmlrdt"})
public class RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {


	// The CHE with this natural key is fetched in prepareData and is the CHE addressed by
	// CHID='720' in every message below.
	private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
    // Key of the work instruction that prepareMove creates for CONTAINER_NATURAL_KEY_1;
    // assertPdsLiftContainer looks it up by this key to check its dispatch state.
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);

	/**
	 * Test RMG Lift from job list workflow.
	 */
	@Test
	public void testRMGPdsLiftFromJobListWorkFlow() {
		// The steps run in order against one context, and each depends on the state the one before
		// left behind: login, then available, then job list, lift, drop.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// Data must be prepared before prepareRMG and before login, since login expects
				// the CHE to already be in pool UNASSIGNED.
				prepareData(context);
				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				assertPdsLiftContainer(context);
				assertDropContainer(context);
			}


			/**
			 * Login and check if It's on the unavailables screen.
			 * @param inContext test context
			 * @throws Exception
			 */
			private void assertLogin(IEcn4Context inContext) throws Exception {
				// Logging in with AVAL='L' leaves the CHE unavailable, which is why the next step
				// sends AVAL='A' from FORM_UNAVAILABLE.
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
				"  <che CHID='720'>" +
				"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
				"      <pool name='UNASSIGNED'/>" +
				"    </user>" +
				"  </che>" +
				"</message>";
				// Only the formId of the response is checked; this expected body is kept for
				// reference and is not compared.
				String outputMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
				"  <che CHID='720' equipType='RMG' status='Unavail' locale='en_US' userID='1234'>" +
				"    <pool name='UNASSIGNED'>" +
				"      <list count='6' type='pow'>" +
				"        <pow name='K32' mode='Manual'/>" +
				"        <pow name='K33' mode='Manual'/>" +
				"        <pow name='K34' mode='Manual'/>" +
				"        <pow name='K35' mode='Manual'/>" +
				"        <pow name='K36' mode='Manual'/>" +
				"        <pow name='UNASSIGNED' mode='Manual'/>" +
				"      </list>" +
				"    </pool>" +
				"    <displayMsg msgID='0'>No Error</displayMsg>" +
				"  </che>" +
				"</message>";

				// The XPath checks only the screen the CHE lands on, not the pool or pow list.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
			}

			/**
			 * Become available and check if It's on the idle screen.
			 * @param inContext test context
			 * @throws Exception
			 */
			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
				"  <che CHID='720'>" +
				"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
				"  </che>" +
				"</message>";

				String outputMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
				"  <che CHID='720' equipType='RMG' status='Working' "+
				" locale='en_US' userID='1234'>" +
				"    <pool name='UNASSIGNED'>" +
				"      <list count='6' type='pow'>" +
				"        <pow name='K32' mode='Manual'/>" +
				"        <pow name='K33' mode='Manual'/>" +
				"        <pow name='K34' mode='Manual'/>" +
				"        <pow name='K35' mode='Manual'/>" +
				"        <pow name='K36' mode='Manual'/>" +
				"        <pow name='UNASSIGNED' mode='Manual'/>" +
				"      </list>" +
				"    </pool>" +
				"    <displayMsg msgID='0'>No Error</displayMsg>" +
				"  </che>" +
				"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
			}

			/**
			 * Test the Job LIst command
			 * @param inContext test context
			 * @throws Exception
			 */
			private void assertJobList(IEcn4Context inContext) throws Exception {
				// fromEQID names the container that prepareMove placed, so the job list starts at
				// that job.
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
				"  <che CHID='720'>" +
				"    <joblist fromEQID='TEST0000001' size='1'/>" +
				"  </che>" +
				"</message>";

			    // Message type 2609 is sent after each command to read the CHE's current state,
			    // and an XPath then checks a single detail of it.
			    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

			    // Now check that there is only one job on the job list
			    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
			                           "  <che CHID='720'/>" +
			                           "</message>",
		                            "//joblist[@totalCnt='1']", inContext);

			    // Check Che state
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						CheNaturalKey.get("720"),
						inContext);
				TestCase.assertNotNull(che);
				// Before any lift the job step must still be IDLE while the CHE status is WORKING
				// after becoming available.
				CheECState ecState = che.getECState();
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			/**
			 * Test RMG Lift from job list
			 * @param inContext test context
			 * @throws Exception
			 */
			private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {
				// action='L' lifts at PPOS='331A04.A', the slot where prepareMove placed the
				// container.
				String inputMsg = "<message type='2635' MSID='8'>" +
					"  <che CHID='720' action='L' SPOS='2'>" +
					"    <position PPOS='331A04.A' JPOS='CTR' />" +
					"  </che>" +
					"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
			    // Now check that there is one work item with the lifted container and its positions
			    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
			                           "  <che CHID='720'/>" +
			                           "</message>",
		                            "//work[@count='1']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                           "  <che CHID='720'/>" +
				                           "</message>",
			                            "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                           "  <che CHID='720'/>" +
                                           "</message>",
                                    "//position[@PPOS='331A04.A']", inContext);

				// The work item carries both the from position and the planned to position
				// '303A16.A' set in prepareMove.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                           "  <che CHID='720'/>" +
                                           "</message>",
                                    "//position[@PPOS='303A16.A']", inContext);

				// Check Che State
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
						WorkInstruction.class,
						WORK_INSTRUCTION_KEY_HOLDER_1.getKey(),
						inContext);
				TestCase.assertNotNull(workInstruction);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				// After the lift, the work execution of the instruction must be flagged as
				// dispatched.
				TestCase.assertTrue(workExecution.getEcStateDispatch());
			}

			/**
			 * Test RMG Drop  to Position
			 * @param inContext test context
			 * @throws Exception
			 */
			private void assertDropContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2635' MSID='8'>" +
					"  <che CHID='720' action='D'>" +
					"    <position PPOS='303A16.A' JPOS='CTR' />" +
					"  </che>" +
					"</message>";

			    // The container is read before the drop so its slot can be compared before and
			    // after.
			    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
					  CONTAINER_NATURAL_KEY_1, inContext
				  );
			    TestCase.assertNotNull(container);
				// The lift alone must not move the container; it stays at the from slot until the
				// drop.
				TestCase.assertEquals("331A04.A", container.getLocSlot());

			    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

			    // Now check that there is no job left on the job list
			    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
			                           "  <che CHID='720'/>" +
			                           "</message>",
		                            "//joblist[@totalCnt='0']", inContext);
				// The same container object now reports the drop slot, so the drop updates the
				// cached object in place.
				TestCase.assertEquals("303A16.A", container.getLocSlot());

			    // Check Che State
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// After the drop the CHE returns to IDLE with no job left.
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}

			/**
			 * Prepare data for the test
		     */
			private void prepareData(IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);

				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);

				// Assigning the CHE to pool UNASSIGNED makes the login response report that pool.
				DomainModelTestUtil.update(che,
						Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()),
						inContext);

				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);

				// The dispatch mode is stored as the enum ordinal as a long; this makes UNASSIGNED
				// report mode='Manual'.
				DomainModelTestUtil.update(pointOfWork,
						Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()),
				inContext);

				// create default chezone
				DomainModelTestUtil.createNewCheZone(inContext);

				// Creates the container at 331A04.A and a work instruction keyed by
				// WORK_INSTRUCTION_KEY_HOLDER_1 to move it to 303A16.A.
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1,
			    		"331A04.A",
			    		WORK_INSTRUCTION_KEY_HOLDER_1,
			    		"303A16.A", inContext);

				// The prioritization value is set after the work instruction exists, since it is
				// looked up by its key.
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
			}
		};

		// Builds the cache from TestConfiguration.DEFAULT and then runs execute once.
		template.initAndExecute();
	}

}
