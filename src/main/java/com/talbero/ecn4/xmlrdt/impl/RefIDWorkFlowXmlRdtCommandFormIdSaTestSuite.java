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
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import java.util.Collections;
import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.HashMap;
import java.util.Map;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkShiftMapper;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.model.impl.WorkShift;
import com.talbero.xpscache.CheZoneBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.WorkShiftBizMetafield;
import java.util.Date;
import java.util.List;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import org.intellij.lang.annotations.Language;
import com.talbero.ecn4.util.Ecn4Util;
import java.util.Calendar;
import java.util.GregorianCalendar;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.xmlrdt.states.StateId;
import java.util.Arrays;
import org.jdom.Document;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;


/**
 * TestNG test class that drives CHE 720 through one reference-ID dispatch cycle: log in, become
 * available, request a job list, dispatch, lift by refID, then set by refID at a slot other than
 * the planned one.
 */
@Test(groups = "xmlrdt")
public class RefIDWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");


    /**
     * Fixed key for the one work instruction created in prepareData; the lift and drop steps act
     * on that same job.
     */
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 = WorkInstructionKeyHolder.get(-1126586080L);
	private static final PointOfWorkNaturalKey POINT_OF_WORK_NATURAL_KEY = PointOfWorkNaturalKey.get("K32");
	private static final WorkQueueNaturalKey WORK_QUEUE_NATURAL_KEY = WorkQueueNaturalKey.get("yard-Admin");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_4 = ContainerNaturalKey.get("TEST0000004");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_5 = ContainerNaturalKey.get("TEST0000005");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_6 = ContainerNaturalKey.get("TEST0000006");
	/**
	 * This must equal the 9997L passed with container 4, or prepareTwinWorkInstructions will not
	 * find the instruction it pairs.
	 */
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_4 = WorkInstructionKeyHolder.get(9997L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_5 = WorkInstructionKeyHolder.get(9998L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_6 = WorkInstructionKeyHolder.get(9999L);

    /*    Scenario Dispatch a RMG RefId job
    *
    */
    @Test
    public void testRMGRefIDJobListWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Data must be prepared before the login message, because the login reply lists
                // the pool's points of work in manual mode.
                prepareData(context);
                // Uses the same CHE key as CHE_NATURAL_KEY; it must run after prepareData because
                // both modify that CHE.
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                //Now pick by Reference ID
                assertRefIDLiftContainer(context);
                //Assert if we override the position on drop
                assertDropContainerWithPositionOverride(context);
            }


            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                // Kept as a reference for the full reply; only the form id is asserted, so other
                // differences in the reply do not fail this step.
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
                // Logging in with AVAL='L' leaves the CHE unavailable; the next step sends
                // AVAL='A' to make it available.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                // Kept as a reference only; the assertion checks just the FORM_IDLE form id.
                String outputMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
                        "  <che CHID='720' equipType='RMG' status='Working'  locale='en_US' userID='1234'>" +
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

            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                // Each 2609 message below repeats the CHID-only request and asserts one XPath on
                // its answer, so each expected fact is reported on its own.
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='303A16.A']", inContext);
                // The cached CHE state must agree with the forms: idle job step and working status
                // before any job is dispatched.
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
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='303A16.A']", inContext);

            }

            private void assertRefIDLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Lift' SPOS='2'>" +
                        "    <position PPOS='' refID='Y.MAIN:AG.331.04.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                // After the lift the work count, container and both planned positions are still
                // reported, so lifting does not drop or replace the job.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='303A16.A']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            private void assertDropContainerWithPositionOverride(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Set'>" +
                        "    <position PPOS='' refID='Y.MAIN:AG.303.14.A' JPOS='CTR'  />" +
                        "  </che>" +
                        "</message>";
                // The range, APOW and MTEU values come from the fixture data set up by the
                // configuration and prepareRMG, not from this test.
                String outputMsg = "<message formId='FORM_JOB_LIST' ack='Y' MSID='8'>" +
                        "  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' OPMD='REQUIRE_HANDLER' APOW='K31' status='Working' location='303A14.A' locale='en_US' userID='1234' range='AG 332 >> 329 03 >> 06'>" +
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
                        "    <joblist totalCnt='0' sortType='priority' filterType='default' />" +
                        "    <displayMsg msgID=\"606\">Container(s) TEST0000001 set to 303A14.A</displayMsg>" +
                        "  </che>" +
                        "</message>";
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // Checked before the drop so the later assertions prove the Set message moved the
                // container, not the setup.
                TestCase.assertEquals("331A04.A", container.getLocSlot());

                // The job's age attribute changes from run to run, so this node is compared
                // against the "anyValue" placeholder rather than a fixed value.
                String expectedNodeXPath = "message/che/work/job/@age";
                // The Set response is checked against the full expected message: an empty job
                // list, displayMsg 606 naming 303A14.A, and location 303A14.A on the che element.
                assertMessageRequestResponse(inContext, inputMsg, outputMsg, "anyValue", expectedNodeXPath);
                // A 2609 message with only the CHID must return the same state as the Set
                // response, so the result is held by the server and not only echoed once.
                assertMessageRequestResponse(inContext, "<message type='2609' " +
                        " MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", outputMsg, "anyValue", expectedNodeXPath);
                // The planned destination from prepareData is 303A16.A; the drop names refID
                // AG.303.14.A, so the container must end at 303A14.A instead, showing the
                // operator's position overrides the plan.
                assertNotEquals("303A16.A", container.getLocSlot());
                TestCase.assertEquals("303A14.A", container.getLocSlot());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }


            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                //Select UNASSIGNED Pool
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // Moves the CHE into the UNASSIGNED pool so the login reply reports that pool and
                // its point-of-work list.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                //Update POW's mode to MANUAL
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode is stored as a long ordinal of PowDispatchMode, so reordering
                // that enum would change the value written here.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);
                // Creates a CHE zone; the expected drop reply includes a range for the CHE, which
                // depends on this zone.
                DomainModelTestUtil.createNewCheZone(inContext);
                //Move the container from 331A04.A to 303A16.A
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
                // Sets prioritization 'D' on the planned work instruction; the job list is sorted
                // by priority.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }
        };
        // Builds the cache from the default configuration, then runs execute; an exception from
        // any step fails the test.
        template.initAndExecute();
    }

	@Test
	public void testRMGRefIDAutoRehandleInventoryOutOfSyncJobListWorkFlow() {
		// All steps run inside this template, in order, against one shared context. Each step
		// relies on the state the previous one left.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				//1. Prepare data.
				IEcn4Context context = inBootstrap.getContext();

				// Data preparation runs before the RMG setup and before any message is sent. Every
				// later step depends on the container slots and work instructions created here.
				prepareData(context);
				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

				//2. Show RMG screens.
				assertLogin(context);
				//3. Become available
				assertBecomeAvailable(context);
				//4. see job list
				assertJobList(context);
				//5. dispatch container
				assertDispatchJob(context);
				//6. Ref ID lift rehandle container
				assertRefIDLiftRehandleContainer(context);
				//7. Ref ID lift container
				assertRefIDLiftContainer(context);
				//8. Drop container with position
				assertDropContainerWithPosition(context);

			}

			private void assertLogin(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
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
				// Only the form id is checked here. The full response string is kept beside it as
				// a reference.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				String outputMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
						"  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Working'  locale='en_US' userID='1234'>" +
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
				// Only the form id is checked here. Becoming available moves the CHE from
				// unavailable to idle.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
			}

			private void assertJobList(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='TEST0000001' size='1'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				// Each follow-up request is a separate refresh for the same CHE, checked against
				// one XPath at a time, so each expected value fails on its own.
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//joblist[@totalCnt='1']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='331A04.A']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='303A16.A']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				// After the job list is shown, the CHE must still be idle and working. Dispatch
				// has not yet changed its job step.
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			private void assertDispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				// Dispatching container 1 leads to the auto rehandle form, and the pending work
				// points at container 3 in 331A04.C rather than at the selected container.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000003']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='331A04.C']", inContext);
			}

			private void assertRefIDLiftRehandleContainer(IEcn4Context inContext) throws Exception {
				//Preparation: change container position
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
				TestCase.assertNotNull(container);
				Map<MetafieldId, Object> mapC = new HashMap<>();
				// Container 2 is moved out of row 04 to 331A02.A before the lift. Its later slot
				// checks compare against this value, not against 331A04.B.
				mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "331A02.A");
				DomainModelTestUtil.update(container.getContainerPosition(), mapC, inContext);

				//Lift.
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='Lift' SPOS='2'>" +
						"    <position PPOS='' refID='Y.MAIN:AG.331.04.C' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";

				//Send
				sendRequest(inputMsg, inContext);

				//Ensure still in auto rehandle form.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000003']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='331A04.C']", inContext);

				//Drop the container.
				String inputMsg3 = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='D' SPOS='2'>" +
						"    <position PPOS='' refID='Y.MAIN:AG.331.02.B' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";

				//Verify the containers' locations
				Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
				TestCase.assertNotNull(container2);
				TestCase.assertEquals("331A02.A", container2.getLocSlot());

				Container container3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_3, inContext);
				TestCase.assertNotNull(container3);
				TestCase.assertEquals("331A04.C", container3.getLocSlot());

				//Now ensure the dispatch form is back.
				assertMessageRequestResponseXPath(inputMsg3, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='331A04.A']", inContext);

				// This checks the instance fetched before the lift, not the one fetched again as
				// container2, so both handles must report the updated slot.
				TestCase.assertEquals("331A02.A", container.getLocSlot());
			}

			private void assertRefIDLiftContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='Lift' SPOS='2'>" +
						"    <position PPOS='' refID='Y.MAIN:AG.331.04.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				// Lifting at container 1's own slot moves the form to dispatch lifted. Both the
				// origin and the planned destination are still reported.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='331A04.A']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='303A16.A']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
			}

			private void assertDropContainerWithPosition(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='Set'>" +
						"    <position PPOS='' refID='Y.MAIN:AG.303.14.A' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				String outputMsg = "<message formId='FORM_JOB_LIST' ack='Y' MSID='8'>" +
						"  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' OPMD='REQUIRE_HANDLER' APOW='K31' status='Working' locale='en_US' userID='1234' location='303A14.A' range='AG 332 >> 329 03 >> 06' >" +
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
						"    <joblist totalCnt='0' sortType='priority' filterType='default' />" +
						"    <displayMsg msgID=\"606\">Container(s) TEST0000001 set to 303A14.A</displayMsg>" +
						"  </che>" +
						"</message>";

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(container);
				// Precondition: container 1 must still be at its origin slot after the lift,
				// before Set moves it.
				TestCase.assertEquals("331A04.A", container.getLocSlot());

				//First ensure 303A14.A / 303A16.A is right. The Job's age can change each execution so ignore it.
				final String REPLACEMENT_XPATH = "message/che/work/job/@age";
				final String EXPECTED_VALUE_META = "anyValue";
				assertMessageRequestResponse(inContext, inputMsg, outputMsg, EXPECTED_VALUE_META, REPLACEMENT_XPATH);
				String inputMsg2 = "<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				// The same expected form must come back from a plain refresh as from the Set
				// request. This shows the state persisted and was not only echoed in the reply.
				assertMessageRequestResponse(inContext, inputMsg2, outputMsg, EXPECTED_VALUE_META, REPLACEMENT_XPATH);

				// The drop went to 303A14.A, not to the planned 303A16.A, so the location must
				// follow the refID in the Set request.
				assertNotEquals("303A16.A", container.getLocSlot());
				TestCase.assertEquals("303A14.A", container.getLocSlot());

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// After the set-down the CHE returns to idle, which matches the empty job list in
				// the expected reply.
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}

			private void prepareData(IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);

				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);
				// The CHE is bound to the UNASSIGNED pool. The login and available responses
				// expect that pool and its six manual points of work.
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				// The dispatch mode is stored as the enum ordinal widened to long, so reordering
				// PowDispatchMode would change the stored value.
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

				// The CHE zone must exist before the moves are prepared.
				DomainModelTestUtil.createNewCheZone(inContext);

				// Container 1 is the job under test. It starts at 331A04.A and its move targets
				// 303A16.A. Later steps check both slots in the job list and then set it down at
				// 303A14.A instead.
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);

				//The second WI's container is out of sync.
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
				TestCase.assertNotNull(container);
				Map<MetafieldId, Object> mapC = new HashMap<>();
				// Container 2 sits at 331A04.B, between container 1 (A) and container 3 (C), so
				// the job list sees an inventory state that no longer matches the work
				// instructions.
				mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "331A04.B");
				DomainModelTestUtil.update(container.getContainerPosition(), mapC, inContext);
				TestCase.assertEquals("331A04.B", container.getLocSlot());

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				Map<MetafieldId, Object> map = new HashMap<>();
				// The same map is reused for the third work instruction. Any entry added here
				// before that update also applies to both instructions.
				map.put(WorkInstructionBizMetafield.CONTAINER_GKEY, (long) 0);
				map.put(WorkInstructionBizMetafield.CONTAINER_PKEY, (long) 0);
				DomainModelTestUtil.update(workInstruction, map, inContext);

				Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_3, inContext);
				TestCase.assertNotNull(container2);
				Map<MetafieldId, Object> mapC2 = new HashMap<>();
				mapC2.put(ContainerPositionBizMetafield.LOC_SLOT, "331A04.C");
				DomainModelTestUtil.update(container2.getContainerPosition(), mapC2, inContext);
				TestCase.assertEquals("331A04.C", container2.getLocSlot());

				WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_3.getKey(), inContext);
				TestCase.assertNotNull(workInstruction2);
				// Same container key values as the second work instruction, so both instructions
				// share one state.
				DomainModelTestUtil.update(workInstruction2, map, inContext);
			}
		};
		// This runs the template's execute with a context built from the default test
		// configuration.
		template.initAndExecute();
	}


    @Test
    public void testRMGRefIDAutoRehandleJobListWorkFlow() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                // The steps below depend on each other's state and must run in this order: login,
                // become available, job list, dispatch, rehandle, lift, drop.
                prepareData(context);

                // Called after prepareData, with the same CHE key as CHE_NATURAL_KEY.
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

                assertLogin(context);

                assertBecomeAvailable(context);

                assertJobList(context);

                assertDispatchJob(context);

                assertRefIDLiftRehandleContainer(context);

                assertRefIDLiftContainer(context);

                assertDropContainerWithPosition(context);

            }


            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                String outputMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
                        "  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Unavail' locale='en_US' userID='1234'>" +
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
                // Only the form ID of the reply is checked; outputMsg documents the full reply but
                // is not compared.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }


            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                String outputMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
                        "  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Working' " +
                        " location='303A14.A' locale='en_US' userID='1234'>" +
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
                // Becoming available gives FORM_IDLE; only the form ID is checked here as well.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }


            // The job list is requested starting from the first container with size 1. The 2609
            // query then has to show exactly one job, with its source 331A04.A and its destination
            // 303A16.A.
            private void assertJobList(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);


                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//joblist[@totalCnt='1']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='303A16.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // Asking for the job list alone must leave the job step IDLE and the CHE WORKING;
                // dispatch has not happened yet.
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

            }

            // Accepting the first container does not go straight to dispatch. Because the second
            // container sits above it at 331A04.B, the reply is FORM_AUTO_REHANDLE and the work
            // shown is the second container.
            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.B']", inContext);
            }

            // Rehandle sequence: lift the blocking container by its reference ID at 331.04.B, send
            // a B action with a partial reference ID, then a D action at 331.02.A. Only after the
            // D action does the CHE move to FORM_DISPATCH and the job return to the first
            // container.
            private void assertRefIDLiftRehandleContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Lift' SPOS='2'>" +
                        "    <position PPOS='' refID='Y.MAIN:AG.331.04.B' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.B']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

                // The reference ID here ends in empty tier and slot parts. The form stays
                // FORM_AUTO_REHANDLE and the work still points at 331A04.B, so this step must not
                // move the container.
                String inputMsg2 = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='B' SPOS='2'>" +
                        "    <position PPOS='' refID='Y.MAIN:AG.331..' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                // These checks reuse inputMsg, the 2609 message, not inputMsg2; the B action is
                // sent once and its effect is read back through the same query message.
                assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.B']", inContext);

                String inputMsg3 = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='D' SPOS='2'>" +
                        "    <position PPOS='' refID='Y.MAIN:AG.331.02.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                // The container is read before the D action so the same object can be checked
                // after it; the test relies on that reference showing the new slot afterwards.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.B", container.getLocSlot());

                assertMessageRequestResponseXPath(inputMsg3, "/message[@formId='FORM_DISPATCH']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
                // Container changed the slot
                assertNotEquals("331A04.B", container.getLocSlot());
                TestCase.assertEquals("331A02.A", container.getLocSlot());
            }

            // Must run after the rehandle has finished: lifting the first container at 331.04.A
            // now gives FORM_DISPATCH_LIFTED, and the work keeps both its source 331A04.A and its
            // planned destination 303A16.A.
            private void assertRefIDLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Lift' SPOS='2'>" +
                        "    <position PPOS='' refID='Y.MAIN:AG.331.04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='303A16.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            // The container is set at 303.14.A, which differs from the planned 303A16.A. The
            // expected reply goes back to an empty job list with message 606 naming the new slot.
            private void assertDropContainerWithPosition(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Set'>" +
                        "    <position PPOS='' refID='Y.MAIN:AG.303.14.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                String outputMsg = "<message formId='FORM_JOB_LIST' ack='Y' MSID='8'>" +
                        "  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' OPMD='REQUIRE_HANDLER' APOW='K31' " +
                        "status='Working' locale='en_US' userID='1234' location='303A14.A' " +
                        "range='AG 332 >> 329 03 >> 06'>" +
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
                        "    <joblist totalCnt='0' sortType='priority' filterType='default'/>" +
                        "    <displayMsg msgID=\"606\">Container(s) TEST0000001 set to 303A14.A</displayMsg>" +
                        "  </che>" +
                        "</message>";

                // The slot is checked before the Set message so the change to 303A14.A can be seen
                // on the same object afterwards.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1,
                        inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.A", container.getLocSlot());

                // The job age depends on elapsed time, so this XPath is replaced with "anyValue"
                // before the response is compared.
                String replacementXPath = "message/che/work/job/@age";
                assertMessageRequestResponse(inContext, inputMsg, outputMsg, "anyValue", replacementXPath);

                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                // The same expected output is checked for the follow-up 2609 query, so the CHE
                // state must not change between the two messages.
                assertMessageRequestResponse(inContext, inputMsg, outputMsg, "anyValue", replacementXPath);

                // Container changed the slot
                assertNotEquals("303A16.A", container.getLocSlot());
                TestCase.assertEquals("303A14.A", container.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // The job step returns to IDLE once the drop is done, the same state seen before
                // dispatch in assertJobList.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            // Runs before the RMG is prepared and before login, so the pool, the point of work
            // mode, the CHE zone and both containers are in place when the first message arrives.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);

                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);

                DomainModelTestUtil.update(che,
                        Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()),
                        inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);

                // The dispatch mode is stored as the enum ordinal wrapped in a Long, so reordering
                // PowDispatchMode constants would change the value written here.
                DomainModelTestUtil.update(pointOfWork,
                        Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                                Long.valueOf(PowDispatchMode.MANUAL.ordinal())),
                        inContext);

                DomainModelTestUtil.createNewCheZone(inContext);
                // The first container is moved from 331A04.A to 303A16.A under the first work
                // instruction; later steps check both positions and finally set it at 303A14.A
                // instead of the planned 303A16.A.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
                TestCase.assertNotNull(container);

                // Placing the second container at 331A04.B, the slot next to the first container's
                // 331A04.A, puts it in the way of that move; this is what later makes dispatch
                // answer FORM_AUTO_REHANDLE instead of a plain dispatch.
                Map<MetafieldId, Object> mapC = new HashMap<>();
                mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "331A04.B");
                DomainModelTestUtil.update(container.getContainerPosition(), mapC, inContext);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                // Detaching this work instruction from any container (both container keys set to
                // 0) leaves only the first container's move in the job list, which is why
                // assertJobList expects totalCnt='1'.
                Map<MetafieldId, Object> map = new HashMap<>();
                map.put(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L);
                map.put(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L);
                DomainModelTestUtil.update(workInstruction, map, inContext);
            }


        };

        template.initAndExecute();
    }

	@Test
	public void testRMGRefIDJobListPlannedBinsWorkFlow() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				/////////////////////////
				// Set up domain data
				/////////////////////////
				prepareData(context);
				// The CHE id is rebuilt here from the literal rather than reusing CHE_NATURAL_KEY;
				// both must name the same CHE, 720.
				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
				

				// The steps share one CHE and run in this order because each request names the
				// form the previous response left the CHE on; reordering or skipping one makes the
				// next request arrive on the wrong form.
				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				assertDispatchJob(context);
				assertRefIDLiftContainer(context);
				assertConfirmContainerContainer(context);
				assertDropContainer(context);
			}

			private void assertLogin(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
								"      <pool name='UNASSIGNED'/>" +
								"    </user>" +
								"  </che>" +
								"</message>";

				// This expected reply is kept for reference only; the assertion below matches just
				// the formId.
				String outputMsg =
						"<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
								"  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Unavail' locale='en_US' userID='1234'>" +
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

				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_UNAVAILABLE']", inContext);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
								"  </che>" +
								"</message>";

				String outputMsg =
						"<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
								"  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Working'" +
								"  locale='en_US' userID='1234'>" +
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

				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_IDLE']", inContext);
			}

			private void assertJobList(IEcn4Context inContext) throws Exception {
				// fromEQID names the container to search from and size asks for one job, which
				// matches the totalCnt of 1 asserted below.
				String inputMsg =
						"<message type='2724' formId='FORM_IDLE' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <joblist fromEQID='TEST0000001' size='1'/>" +
								"  </che>" +
								"</message>";

				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_JOB_LIST']", inContext);

				//Assert FORM_JOB_LIST
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//joblist[@totalCnt='1']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//container[@EQID='TEST0000001']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//position[@PPOS='331A04.A']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//position[@PPOS='303A16.A']", inContext);


				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);

				CheECState ecState = che.getECState();
				// Receiving the job list alone must leave the CHE idle but working; dispatch has
				// not yet happened.
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			private void assertDispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
								"  <che CHID='720' action='A'>" +
								"    <container EQID='TEST0000001'/>" +
								"  </che>" +
								"</message>";

				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_DISPATCH']", inContext);

				//Assert FORM_DISPATCH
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

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//position[@PPOS='303A16.A']", inContext);

			}

			private void assertRefIDLiftContainer(IEcn4Context inContext) throws Exception {
				// Lift is sent with both PPOS and refID empty, so the source position must come
				// from the dispatched work instruction, 331A04.A, rather than from the message.
				String inputMsg =
						"<message type='2635' MSID='8'>" +
								"  <che CHID='720' action='Lift' SPOS='2'>" +
								"    <position PPOS='' refID='' JPOS='CTR' />" +
								"  </che>" +
								"</message>";

				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

				//Assert FORM_CONFIRM_CONTAINER
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//option-list[@count='1']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//container[@EQID='TEST0000001']", inContext);


				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//position[@PPOS='331A04.A']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//position[@PPOS='303A16.A']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
			}

			private void assertConfirmContainerContainer(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <container EQID='TEST0000001' JPOS='CTR' />" +
								"  </che>" +
								"</message>";

				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_DISPATCH_LIFTED']", inContext);


				//Assert FORM_DISPATCH_LIFTED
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

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//position[@PPOS='303A16.A']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
			}

			private void assertDropContainer(IEcn4Context inContext) throws Exception {
				// Set carries the destination only as a refID with PPOS left empty; the test
				// relies on the server resolving Y.MAIN:AG.303.16.A to slot 303A16.A, which the
				// assertion below checks.
				String inputMsg =
						"<message type='2635' MSID='8'>" +
								"  <che CHID='720' action='Set'>" +
								"    <position PPOS='' refID='Y.MAIN:AG.303.16.A' JPOS='CTR'/>" +
								"  </che>" +
								"</message>";
				
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(container);
				// The container must still sit at its planned source slot before the drop; the
				// later check against 303A16.A only proves a move if this one passes.
				TestCase.assertEquals("331A04.A", container.getLocSlot());
				

				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_JOB_LIST']", inContext);

				//Assert message type='2635'
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//joblist[@totalCnt='0']", inContext);

				// The same Container instance is read again after the drop, so this assertion
				// relies on the handler updating that object in place rather than replacing it.
				TestCase.assertEquals("303A16.A", container.getLocSlot());

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				// Completing the drop must bring the job step back to IDLE, ready for the next
				// job.
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}

			private void prepareData(IEcn4Context inContext) {

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);
				// The CHE is put in the UNASSIGNED pool to match the pool named in the login
				// message.
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				// The dispatch mode is stored as the enum ordinal widened to long, so reordering
				// PowDispatchMode constants would change the stored value.
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long)PowDispatchMode.MANUAL.ordinal() ), inContext);

				DomainModelTestUtil.createNewCheZone(inContext);
				// The container TEST0000001 starts at 331A04.A with a planned move to 303A16.A
				// under WORK_INSTRUCTION_KEY_HOLDER_1; the PPOS checks in every later step and the
				// slot assertions in assertDropContainer depend on these two slots.
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
				// The prioritization value is set after prepareMove because it is applied to the
				// work instruction that call creates under the same key holder.
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
			}
		};
		// initAndExecute builds the cache from TestConfiguration.DEFAULT and then runs execute, so
		// all setup and steps happen against that fresh context.
		template.initAndExecute();
	}

	@Test
	public void testRMGRefIDJobListContainerWorkFlowTwin() {
		new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				// prepareData must run before prepareRMG and prepareTwinData, since it assigns the
				// pool, the point of work and the CHE zone that the later setup and the job list
				// depend on.
				prepareData(context);
				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
				prepareTwinData(context);

				assertLogin(context);
				assertBecomeAvailable(context);
				// Order matters: each step sends the form the previous response moved the CHE to,
				// from login to unavailable to idle, then job list, dispatch, lift and drop.
				assertJobList(context);
				assertDispatchJob(context);
				assertLiftTwinContainers(context);
				assertDropTwinContainers(context);
			}

			private void assertLogin(IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";

				// Only the formId is checked; the full expected message is kept for reference and
				// is not compared.
				String outputMsg = "" +
						"<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
						"  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Unavail' locale='en_US' userID='1234'>" +
						"    <pool name='UNASSIGNED'>" +
						"      <list count='6' type='pow'>" +
						"        <pow name='K32' mode='Manual'/>" +
						"        <pow name='K33' mode='Manual'/>" +
						"        <pow name='K34' mode='Manual'/>" +
						"        <pow name='K35' mode='Manual'/>" +
						"        <pow name='K36' mode='Manual'/>" +
						"        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
						"      </list>" +
						"    </pool>" +
						"    <displayMsg msgID='0'>No Error</displayMsg>" +
						"  </che>" +
						"</message>";

				// The pool list shows K32 in Manual mode because prepareData set its dispatch mode
				// before login.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";

				String outputMsg = "" +
						"<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
						"  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Working' " +
						" locale='en_US' userID='1234'>" +
						"    <pool name='UNASSIGNED'>" +
						"      <list count='6' type='pow'>" +
						"        <pow name='K32' mode='Manual'/>" +
						"        <pow name='K33' mode='Manual'/>" +
						"        <pow name='K34' mode='Manual'/>" +
						"        <pow name='K35' mode='Manual'/>" +
						"        <pow name='K36' mode='Manual'/>" +
						"        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
						"      </list>" +
						"    </pool>" +
						"    <displayMsg msgID='0'>No Error</displayMsg>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
			}

			// The list holds six jobs, one per container work instruction, and its first job must
			// run from 338C18.A to 328C18.A.
			private void assertJobList(IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='' size='6'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				// Each type 2609 message asks again for the current state of the CHE, and each one
				// checks a single XPath.
				assertMessageRequestResponseXPath("" +
						"<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//joblist[@totalCnt='6']", inContext);
				assertMessageRequestResponseXPath("" +
						"<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("" +
						"<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='338C18.A']", inContext);
				assertMessageRequestResponseXPath("" +
						"<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='328C18.A']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			// Dispatching two containers together with action A makes a twin job, so the work
			// count must be 2.
			private void assertDispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"    <container EQID='TEST0000002'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath("" +
						"<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='2']", inContext);
				assertMessageRequestResponseXPath("" +
						"<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("" +
						"<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000002']", inContext);
			}

			// The lift names positions by refID with PPOS left empty; the refIDs 338.18 and 338.17
			// must resolve to the slots containers 1 and 2 were moved to in prepareTwinData, or
			// the lift is not matched.
			private void assertLiftTwinContainers(IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='Lift' SPOS='T'>" +
						"    <position PPOS='' refID='Y.MAIN:CG.338.18.A' JPOS='FWD' />" +
						"    <position PPOS='' refID='Y.MAIN:CG.338.17.A' JPOS='AFT' />" +
						"  </che>" +
						"</message>";

				// Both containers stay in the work list after the lift, with a count of 2, until
				// they are set down.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

				assertMessageRequestResponseXPath("" +
						"<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='2']", inContext);
				assertMessageRequestResponseXPath("" +
						"<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("" +
						"<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000002']", inContext);
			}

			// The set message drops the pair at 328.18 and 328.17, the targets given to the first
			// twin work instruction pair.
			private void assertDropTwinContainers(IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='Set' SPOS='T'>" +
						"    <position PPOS='' refID='Y.MAIN:CG.328.18.A' JPOS='FWD' />" +
						"    <position PPOS='' refID='Y.MAIN:CG.328.17.A' JPOS='AFT' />" +
						"  </che>" +
						"</message>";

				// The containers are fetched before the drop and their slots are read afterwards,
				// so this relies on the same objects reflecting the updated location.
				Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(container1);
				Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
				TestCase.assertNotNull(container2);

				// After a successful drop the CHE goes back to the job list instead of an idle
				// form.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				// Six jobs minus the two just completed leaves a total count of 4.
				assertMessageRequestResponseXPath("" +
						"<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//joblist[@totalCnt='4']", inContext);

				TestCase.assertEquals("328C18.A", container1.getLocSlot());
				TestCase.assertEquals("328C17.A", container2.getLocSlot());

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}

			private void prepareData(IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);
				// The CHE must be in the UNASSIGNED pool, which is the pool the login message
				// names.
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(POINT_OF_WORK_NATURAL_KEY, inContext);
				TestCase.assertNotNull(pointOfWork);

				// The dispatch mode is stored as the ordinal of the enum, so reordering
				// PowDispatchMode would change the stored value.
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(
						PointOfWorkBizMetafield.DISPATCH_MODE, (long)PowDispatchMode.MANUAL.ordinal()), inContext);
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), inContext);

				WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WORK_QUEUE_NATURAL_KEY, inContext);

				final IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
				// The work shifts are read inside a read action; throwExceptionIfExists brings up
				// any failure from the read here.
				AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext) {
					@Override
					protected void run(ActionResult<List<WorkShift>> inResult) {
						inResult.setResultValue(workShiftMapper.getAll());
					}
				};
				ActionResult<List<WorkShift>> actionResult = action.execute();
				actionResult.throwExceptionIfExists();
				List<WorkShift> workShifts = actionResult.getResultValue();

				// Only the first shift owned by this point of work is updated, and the loop stops
				// there. It is given a start of now and a duration of 3600, which makes it current
				// while the test runs.
				if (workShifts != null) {
					for (WorkShift shift : workShifts) {
						if (pointOfWork.equalsByKey(shift.getOwnerPow())) {
							Date now = new Date();
							DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.START_TIME,
									now), inContext);
							DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.DURATION,
									3600L), inContext);
							// The work queue may be missing from the data; if it is, the link to
							// the shift is skipped.
							if (workQueue != null) {
								DomainModelTestUtil.update(workQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT,
										shift.getKey()), inContext);
							}
							break;
						}
					}
				}

				final Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();

				// set up a CHE Zone
				values.put(CheZoneBizMetafield.SEL_BLOCK, "CG");
				values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 341L);
				// The first row is higher than the last (341 down to 322), so the zone runs in
				// descending row order; rows 338 and 328 used by the twin moves both lie inside
				// it.
				values.put(CheZoneBizMetafield.SEL_LAST_ROW, 322L);
				values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, 1L);
				// Columns 1 to 18 cover every slot used here, 13 through 18.
				values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 18L);
				values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, 1L);
				values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 18L);

				DomainModelTestUtil.createNewCheZone(values, inContext);
			}

			private void prepareTwinData(IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// Twin moves are offered only when the CHE is twin-lift capable, so this must be
				// set before the job list is requested.
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.TWIN_LIFT_CAPABLE, true), inContext);

				// Each container is moved to its pickup slot before its plan is asserted; the twin
				// pairs sit in adjacent columns, 18 and 17, then 16 and 15, then 14 and 13.
				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_1, "338C18.A", inContext);
				assertContainerPlan(CONTAINER_NATURAL_KEY_1, true, inContext);
				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_2, "338C17.A", inContext);
				assertContainerPlan(CONTAINER_NATURAL_KEY_2, true, inContext);

				WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_1, "328C18.A",
						WORK_INSTRUCTION_KEY_HOLDER_2, "328C17.A", inContext);

				// Priority D is given to both work instructions in a pair, so the pair keeps the
				// same ordering.
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_2, 'D', inContext);

				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "338C16.A", inContext);
				assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, inContext);
				// The arguments are the work instruction key 9997, an index of 4 and 1, then
				// container 4 at 338C15.A, which forms the second twin together with container 3.
				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "338C15.A");
				assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, inContext);
				WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "328C16.A",
						WORK_INSTRUCTION_KEY_HOLDER_4, "328C15.A", inContext);

				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_3, 'D', inContext);
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_4, 'D', inContext);

				// Containers 5 and 6 make up the third twin pair, with keys 9998 and 9999,
				// sequences 5 and 6.
				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "338C14.A");
				assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, inContext);
				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9999L, 6L, 1L, CONTAINER_NATURAL_KEY_6, "338C13.A");
				assertContainerPlan(CONTAINER_NATURAL_KEY_6, true, inContext);
				WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_5, "328C14.A",
						WORK_INSTRUCTION_KEY_HOLDER_6, "328C13.A", inContext);

				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_5, 'D', inContext);
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_6, 'D', inContext);
			}
		}.initAndExecute();
	}

	@Test
	public void testRMGRefIDSwapOnLiftJobListWorkFlow() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

				final IEcn4Context context = inBootstrap.getContext();
				// Order matters. The data must exist before the RMG is prepared, and each step
				// expects the form state that the step before it left behind, going Login,
				// Available, Job list, Dispatch, Lift, Set.
				prepareData(context);
				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				assertDispatchJob(context);
				assertLiftOtherContainer(context);
				assertDropContainer(context);
			}

			private void assertLogin(IEcn4Context inContext) throws Exception {

				final String inputMsg = "" +
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";

				final String outputMsg = "" +
						"<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
						"  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Unavail' locale='en_US' userID='1234'>" +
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

				// Only the formId is asserted. outputMsg is kept as a reference for the expected
				// response and is not compared.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {

				final String inputMsg = "" +
						"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";

				String outputMsg = "" +
						"<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
						"  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Working'  locale='en_US' userID='1234'>" +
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

			private void assertJobList(IEcn4Context inContext) throws Exception {

				// The job list request filters from TEST0000001 with size 1. This makes container
				// 1 the job that gets dispatched, so the lift of container 2 later is a real swap.
				final String inputMsg = "" +
						"<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='TEST0000001' size='1'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				// Message type 2609 is used here and below as a read-only status query, so each
				// XPath check inspects the CHE's current state without moving it forward.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//joblist[@totalCnt='1']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

			}

			private void assertDispatchJob(IEcn4Context inContext) throws Exception {


				final String inputMsg = "" +
						"<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='1']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);

				// Both the origin slot and the destination slot of container 1's move must show in
				// the dispatch. They are checked again after the lift to confirm they were
				// replaced.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='331A04.A']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='303A16.A']", inContext);

			}

			private void assertLiftOtherContainer(IEcn4Context inContext) throws Exception {


				// The lift names the position only by refID, with PPOS left empty. It points at
				// row 02 although the dispatched job was for TEST0000001 at 331A04.A, so a passing
				// test shows the lift was resolved by refID and the work was swapped to
				// TEST0000002.
				final String inputMsg = "" +
						"<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='Lift' SPOS='2'>" +
						"    <position PPOS='' refID='Y.MAIN:AG.331.02.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

				// After the lift the CHE still holds exactly one work item, and it must now be
				// container 2 with its own from and to slots. This means the swap replaced the job
				// rather than adding a second one.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='1']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000002']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='331A02.A']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='303A12.A']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
			}

			private void assertDropContainer(IEcn4Context inContext) throws Exception {


				// The drop is again addressed by refID only. That refID matches container 2's
				// planned destination, 303A12.A, and not container 1's 303A16.A.
				final String inputMsg = "" +
						"<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='Set' SPOS='2'>" +
						"    <position PPOS='' refID='Y.MAIN:AG.303.12.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";



				// Checked before the Set message is sent: container 2 must still be at its lifted
				// origin slot, 331A02.A, so the later check against 303A12.A shows that the drop
				// moved it.
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
				TestCase.assertNotNull(container);
				TestCase.assertEquals("331A02.A", container.getLocSlot());

				// A completed Set returns the CHE to the job list. The one remaining job is the
				// one that was not carried.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//joblist[@totalCnt='1']", inContext);

				TestCase.assertEquals("303A12.A", container.getLocSlot());

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// The job step is back to IDLE only if the swapped job finished completely at the
				// drop.
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}


			// Builds the fixture. The CHE joins the UNASSIGNED pool, that pool's point of work is
			// set to manual dispatch, and two moves are created in the same row and bay area. Both
			// moves get the same prioritization value, so neither one is ordered ahead of the
			// other.
			private void prepareData(IEcn4Context inContext) {

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);

				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						PoolNaturalKey.get("UNASSIGNED"), inContext);

				TestCase.assertNotNull(pool);

				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				// The dispatch mode is stored as the enum ordinal in a Long, so reordering
				// PowDispatchMode would change the stored value.
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);
				DomainModelTestUtil.createNewCheZone(inContext);
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1,
						"331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);

				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2,
						"331A02.A", WORK_INSTRUCTION_KEY_HOLDER_2, "303A12.A", inContext);

				// Both work instructions get 'D'. Only the joblist filter then decides which job
				// is dispatched first.
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_2, 'D', inContext);

			}

		};
		// Runs execute inside a cache set up from the default test configuration.
		template.initAndExecute();
	}

    // The arrange, message exchange and cache checks all run inside the template's execute.
    // Nothing is checked until initAndExecute builds the cache.
    @Test
    public void testRMGRefIDSwapOnLiftTwiceJobListWorkFlow() {
        // Arrange
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareData(context);

                // prepare the RMG
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

                // assert message transaction
                assertLogin(context);
                // The order matters. Each step checks the form the previous step left the CHE on.
                // The two dispatches are both for TEST0000001, but each lift reports a refID that
                // is where TEST0000002 sits, so the work form must switch to container 2.
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertLiftOtherContainer(context);
                assertDropContainer(context);
                // The second dispatch again selects TEST0000001. The swap in the following lift is
                // what moves the work onto container 2 a second time.
                assertDispatchJob(context);
                assertLiftSameContainer(context);
                assertDropSameContainer(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" + //
                        "  <che CHID='720'>" +//
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +//
                        "      <pool name='UNASSIGNED'/>" +//
                        "    </user>" +//
                        "  </che>" +//
                        "</message>";
                String outputMsg =
                        "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" + //
                        "  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Unavail' locale='en_US' userID='1234'>" +//
                        "    <pool name='UNASSIGNED'>" +//
                        "      <list count='6' type='pow'>" +//
                        "        <pow name='K32' mode='Manual'/>" +//
                        "        <pow name='K33' mode='Manual'/>" +//
                        "        <pow name='K34' mode='Manual'/>" +//
                        "        <pow name='K35' mode='Manual'/>" +//
                        "        <pow name='K36' mode='Manual'/>" +//
                        "        <pow name='UNASSIGNED' mode='Manual'/>" +//
                        "      </list>" +//
                        "    </pool>" +//
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +//
                        "  </che>" +//
                        "</message>";
                // Only the form id of the reply is checked. The full expected reply text above is
                // not compared.
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_UNAVAILABLE']",
                        inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" + //
                        "  <che CHID='720'>" +//
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +//
                        "  </che>" +//
                        "</message>";

                String outputMsg =
                        "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +//
                        "  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Working'  locale='en_US' userID='1234'>" +//
                        "    <pool name='UNASSIGNED'>" +//
                        "      <list count='6' type='pow'>" +//
                        "        <pow name='K32' mode='Manual'/>" +//
                        "        <pow name='K33' mode='Manual'/>" +//
                        "        <pow name='K34' mode='Manual'/>" +//
                        "        <pow name='K35' mode='Manual'/>" +//
                        "        <pow name='K36' mode='Manual'/>" +//
                        "        <pow name='UNASSIGNED' mode='Manual'/>" +//
                        "      </list>" +//
                        "    </pool>" +//
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +//
                        "  </che>" +//
                        "</message>";
                // Only the switch to FORM_IDLE is checked here.
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_IDLE']",
                        inContext);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +//
                        "  <che CHID='720'>" +//
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +//
                        "  </che>" +//
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);

                // verify in cache
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // The job step stays IDLE after the job list request. Only the CHE status has
                // moved to WORKING, because of the earlier become-available step.
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                // Select a job to work on
                String inputMsg =
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +//
                        "  <che CHID='720' action='A'>" +//
                        "    <container EQID='TEST0000001'/>" +//
                        "  </che>" +//
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH']",
                        inContext);

                // get work form and verify
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='303A16.A']", inContext);
            }

            // PPOS is empty, so the lifted box can only be identified by refID. Y.MAIN:AG.331.02.A
            // is the slot prepared for container 2, so after the lift the work form must show
            // TEST0000002 moving 331A02.A to 303A12.A, not the dispatched container 1.
            private void assertLiftOtherContainer(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2635' MSID='8'>" +//
                        "  <che CHID='720' action='Lift' SPOS='2'>" +//
                        "    <position PPOS='' refID='Y.MAIN:AG.331.02.A' JPOS='CTR'/>" +//
                        "  </che>" +//
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH_LIFTED']",
                        inContext);

                // get work form and verify
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A02.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='303A12.A']", inContext);

                // verify it is in cache
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2635' MSID='8'>" +//
                        "  <che CHID='720' action='Set' SPOS='2'>" +//
                        "    <position PPOS='' refID='Y.MAIN:AG.303.12.A' JPOS='CTR'/>" +//
                        "  </che>" +//
                        "</message>";

                // The container is fetched before the Set request and the same reference is
                // checked after it. The test therefore expects the cached object to show the new
                // slot without a fresh lookup.
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A02.A", container.getLocSlot());
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);

                // get work form and verify
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//joblist[@totalCnt='1']", inContext);
                // The Set at Y.MAIN:AG.303.12.A must have moved container 2 from 331A02.A to
                // 303A12.A.
                TestCase.assertEquals("303A12.A", container.getLocSlot());

                // verify in cache
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // Once the drop finishes the job, the CHE returns to the IDLE job step.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            // Pick and Drop on Same Container Workflow
            // #8 Lift Same container
            private void assertLiftSameContainer(IEcn4Context inContext) throws Exception {
                // reset the move stage and plan the move from 303A12.A back to 331A02.A
                WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction2);
                WorkExecution workExecution2 = workInstruction2.getWorkExecution();
                TestCase.assertNotNull(workExecution2);
                // The move stage is written as a long holding the XPS ordinal, which is the form
                // the metafield map takes here. This happens before prepareMove re-plans the
                // instruction.
                DomainModelTestUtil.update(workExecution2, Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, (long) WorkExecutionMoveStage.PLANNED.getXpsOrdinal()), inContext);

                // This reverses the first move of container 2. It now sits at 303A12.A and is
                // planned back to 331A02.A under the same work instruction.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "303A12.A", WORK_INSTRUCTION_KEY_HOLDER_2, "331A02.A", inContext);

                // Lifting at the refID of 303.12 is where container 2 now sits. The work form must
                // show the reversed positions.
                String inputMsg =
                        "<message type='2635' MSID='8'>" +//
                        "  <che CHID='720' action='Lift' SPOS='2'>" +//
                        "    <position PPOS='' refID='Y.MAIN:AG.303.12.A' JPOS='CTR'/>" +//
                        "  </che>" +//
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH_LIFTED']",
                        inContext);

                // get work form and verify
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='303A12.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A02.A']", inContext);

                // verify in cache
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            // #9 Drop same container
            private void assertDropSameContainer(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2635' MSID='8'>" +//
                        "  <che CHID='720' action='Set' SPOS='2'>" +//
                        "    <position PPOS='' refID='Y.MAIN:AG.331.02.A' JPOS='CTR'/>" +//
                        "  </che>" +//
                        "</message>";

                // Before the drop, the container must still be at the slot the earlier Set put it
                // in.
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("303A12.A", container.getLocSlot());
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);

                // get work form and verify
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//joblist[@totalCnt='1']", inContext);
                // After the Set at Y.MAIN:AG.331.02.A the container is back in its original slot,
                // 331A02.A.
                TestCase.assertEquals("331A02.A", container.getLocSlot());

                // verify in cache
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            // All setup must run before the login message, because the login response lists the
            // pool's points of work and the job list needs the planned moves.
            private void prepareData(IEcn4Context inContext) {
                // assign the pool to the CHE
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // The pool is stored on the CHE as the pool's key.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                // set the POW to manual mode
                final PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode is stored as a long. MANUAL here matches the mode='Manual' on
                // every point of work in the login response.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);
                // A new CHE zone is created after the point of work is switched to manual.
                DomainModelTestUtil.createNewCheZone(inContext);

                // begin preparing the data
                // Container 1
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);

                // Container 2
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "331A02.A", WORK_INSTRUCTION_KEY_HOLDER_2, "303A12.A", inContext);

                // prioritization values
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_2, 'D', inContext);
            }
        };

        // Act / Assert
        template.initAndExecute();
    }

	@SuppressWarnings("deprecation")
	@Test
	public void testRMGRefIDRehandleNoWIJobListWorkFlow() {
		final CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();
				// The data must be prepared before the RMG setup and login, and each step after
				// that depends on the form state left by the one before it.
				prepareData(context);
				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				assertDispatchJob(context);
				assertLiftOtherContainer(context);
				assertDropContainer(context);
			}

			private void assertLogin(IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				final String outputMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
						"  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Unavail' " +
						"locale='en_US' userID='1234'>" +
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
				// Only the form id is asserted; outputMsg documents the expected full reply but is
				// not compared.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				final String outputMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
						"  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Working' " +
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
				// Becoming available should move the CHE from FORM_UNAVAILABLE to FORM_IDLE.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
			}

			private void assertJobList(IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='TEST0000001' size='1'/>" +
						"  </che>" +
						"</message>";
				// A job list request for TEST0000001 should return exactly one job, and must leave
				// the CHE idle and working rather than start the job.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
						"//joblist[@totalCnt='1']", inContext);
				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				final CheECState ecState = che.getECState();
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			private void assertDispatchJob(IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				// Accepting the job with action 'A' moves the CHE to FORM_DISPATCH carrying the
				// single planned move.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
						"//work[@count='1']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
						"//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
						"//position[@PPOS='331A04.A']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
						"//position[@PPOS='303A16.A']", inContext);
			}

			private void assertLiftOtherContainer(IEcn4Context inContext) throws Exception {
				// PPOS is left empty on purpose so the server must resolve the position from refID
				// alone.
				final String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='Lift' SPOS='2'>" +
						"    <position PPOS='' refID='Y.MAIN:AG.331.02.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				// Lifting a container other than the dispatched one must yield FORM_REHANDLE, and
				// the CHE must now carry TEST0000002 from 331A02.A while the work count stays at
				// one.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
						"//work[@count='1']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
						"//container[@EQID='TEST0000002']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
						"//position[@PPOS='331A02.A']", inContext);
				//check che status
				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
			}

			private void assertDropContainer(IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='Set' SPOS='2'>" +
						"    <position PPOS='' refID='Y.MAIN:AG.303.12.A' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				// The slot is checked before the drop so the later check against 303A12.A proves
				// the Set message moved the container, not the setup.
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
				TestCase.assertNotNull(container);
				TestCase.assertEquals("331A02.A", container.getLocSlot());

				// After setting the rehandled box down the CHE returns to FORM_DISPATCH with the
				// original job for TEST0000001 intact: same pickup 331A04.A and destination
				// 303A16.A.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
						"//work[@count='1']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
						"//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
						"//position[@PPOS='331A04.A']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
						"//position[@PPOS='303A16.A']", inContext);
				// The refID Y.MAIN:AG.303.12.A maps to slot 303A12.A, so the position update comes
				// from refID even though PPOS is empty.
				TestCase.assertEquals("303A12.A", container.getLocSlot());
				//check che status
				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// With the rehandle done and the original job still pending, the job step is
				// expected to be LADEN_TO_ROW.
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void prepareData(IEcn4Context inContext) {
				//Change pool for che to UNASSIGNED and open manual for POW UNASSIGNED
				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);

				final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"),
						inContext);
				TestCase.assertNotNull(pool);
				// Moving the CHE into the UNASSIGNED pool makes the login response list that pool
				// and its points of work.
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL,
						pool.getKey()), inContext);

				final PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"),
						inContext);
				TestCase.assertNotNull(pointOfWork);
				// The dispatch mode is stored as the enum ordinal in a Long, so reordering
				// PowDispatchMode would change the stored value.
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
						Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);

				DomainModelTestUtil.createNewCheZone(inContext);

				// Plans TEST0000001 from 331A04.A to 303A16.A under the first work instruction;
				// the dispatch and drop steps assert these same two positions.
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1,
						"303A16.A", inContext);

				//make the wi prioritize
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);

				// TEST0000002 is placed at 331A02.A, next to the planned pickup slot 331A04.A, so
				// it can be lifted by refID and treated as a rehandle in the same row.
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
				TestCase.assertNotNull(container);
				Map<MetafieldId, Object> mapC = new HashMap<MetafieldId, Object>();
				mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "331A02.A");
				DomainModelTestUtil.update(container.getContainerPosition(), mapC, inContext);

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
				map.put(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L);
				// The second work instruction gets zero container keys so it no longer carries
				// TEST0000002; the lifted box then has no job, which is why the rehandle form is
				// expected rather than a dispatch of a second move.
				map.put(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L);
				DomainModelTestUtil.update(workInstruction, map, inContext);
			}

		};

		// Builds the cache from the default test configuration and runs execute against it.
		cacheTemplate.initAndExecute();
	}

    @Test
    public void testRMGRefIDRehandleNoWIDispatchedJobListWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareData(context);


                // Must run after prepareData, because the login reply depends on the pool and the
                // point-of-work dispatch mode set there.
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                // These steps depend on each other and must run in this order: login, become
                // available, job list, lift, drop. Each one expects the form state left by the
                // step before it.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertPDSLiftContainerWithoutBeingDispatched(context);
                assertDropContainer(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>"
                                + "  <che CHID='720'>"
                                + "    <user AVAL='L' PGRM='CHE' LOGN='1234'>"
                                + "      <pool name='UNASSIGNED'/>"
                                + "    </user>"
                                + "  </che>"
                                + "</message>";
                // Only the formId is checked by XPath. The full expected reply is kept for
                // reference and is never compared.
                String outputMsg =
                        "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>"
                                + "  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Unavail' locale='en_US' userID='1234'>"
                                + "    <pool name='UNASSIGNED'>"
                                + "      <list count='6' type='pow'>"
                                + "        <pow name='K32' mode='Manual'/>"
                                + "        <pow name='K33' mode='Manual'/>"
                                + "        <pow name='K34' mode='Manual'/>"
                                + "        <pow name='K35' mode='Manual'/>"
                                + "        <pow name='K36' mode='Manual'/>"
                                + "        <pow name='UNASSIGNED' mode='Manual'/>"
                                + "      </list>"
                                + "    </pool>"
                                + "    <displayMsg msgID='0'>No Error</displayMsg>"
                                + "  </che>"
                                + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>"
                                + "  <che CHID='720'>"
                                + "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>"
                                + "  </che>"
                                + "</message>";
                String outputMsg =
                        "<message formId='FORM_IDLE' ack='Y' MSID='8'>"
                                + "  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Working'  locale='en_US' userID='1234'>"
                                + "    <pool name='UNASSIGNED'>"
                                + "      <list count='6' type='pow'>"
                                + "        <pow name='K32' mode='Manual'/>"
                                + "        <pow name='K33' mode='Manual'/>"
                                + "        <pow name='K34' mode='Manual'/>"
                                + "        <pow name='K35' mode='Manual'/>"
                                + "        <pow name='K36' mode='Manual'/>"
                                + "        <pow name='UNASSIGNED' mode='Manual'/>"
                                + "      </list>"
                                + "    </pool>"
                                + "    <displayMsg msgID='0'>No Error</displayMsg>"
                                + "  </che>"
                                + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>"
                                + "  <che CHID='720'>"
                                + "    <joblist fromEQID='TEST0000001' size='1'/>"
                                + "  </che>"
                                + "</message>";
                // The fromEQID must name the container prepared in prepareData. Otherwise the list
                // requested with size 1 would not hold the single move that totalCnt='1' checks
                // next.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>"
                        , "//joblist[@totalCnt='1']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            // Sends a Lift by refID while the CHE has no dispatched work instruction. The server
            // must still answer with FORM_DISPATCH_LIFTED and report exactly one work item for
            // TEST0000001.
            private void assertPDSLiftContainerWithoutBeingDispatched(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2635' MSID='8'>"
                                + "  <che CHID='720' action='Lift' SPOS='2'>"
                                + "    <position PPOS='' refID='Y.MAIN:AG.331.04.A' JPOS='CTR' />"
                                + "  </che>"
                                + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>"
                        , "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>"
                        , "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>"
                        , "//position[@PPOS='331A04.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2635' MSID='8'>"
                                + "  <che CHID='720' action='Set' SPOS='2'>"
                                + "    <position PPOS='' refID='Y.MAIN:AG.303.12.A' JPOS='CTR' />"
                                + "  </che>"
                                + "</message>";
                // The container is read before the Set message so the same object can be checked
                // at both slots: still at the lift slot "331A04.A" here, then at "303A12.A" after
                // the drop.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.A", container.getLocSlot());

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>"
                        , "//joblist[@totalCnt='0']", inContext);

                // The container's slot now matches the drop refID "Y.MAIN:AG.303.12.A", which is
                // given in the form "303A12.A". This check relies on the Set message having
                // updated the object fetched above.
                TestCase.assertEquals("303A12.A", container.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // The CHE returns to IDLE once the drop completes, the same job step state it had
                // before the lift.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            // Sets up the data before the RMG is prepared. The CHE joins the UNASSIGNED pool, the
            // UNASSIGNED point of work is set to manual dispatch, a CHE zone is created, and one
            // move is created for the container.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode is stored as the ordinal of the enum. Reordering
                // PowDispatchMode would change the stored value.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);
                DomainModelTestUtil.createNewCheZone(inContext);

                // Creates one move for the container, from "331A04.A" to "303A16.A". The later
                // drop goes to a different slot ("303A12.A"), so the test covers a drop that is
                // not at the planned destination.
                WorkFlowTestUtil.prepareMove(
                        CONTAINER_NATURAL_KEY_1,
                        "331A04.A",
                        WORK_INSTRUCTION_KEY_HOLDER_1,
                        "303A16.A",
                        inContext
                );
                // Sets the prioritization value 'D' on the move's work instruction.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }
        };
        template.initAndExecute();
    }

    // The test method name says no swap. The lift step checks for FORM_REHANDLE, and after the
    // drop the dispatched job is still TEST0000001.
    @Test
    public void testRMGRefIDNoSwapOnLiftJobListWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // Data has to be prepared before prepareRMG and the login. The login reply lists
                // the UNASSIGNED pool and its points of work in Manual mode, and those come from
                // prepareData.
                prepareData(context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

                assertLogin(context);
                assertBecomeAvailable(context);
                // These steps run in order and each one needs the form state the last one left.
                // Every input message names the formId it expects the CHE to be on.
                assertJobList(context);
                assertDispatchJob(context);
                assertLiftOtherContainer(context);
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
                // This string is only for reading. The check uses just the XPath on formId, so
                // differences in attributes or in the list of points of work do not fail the test.
                String outputMsg =
                        "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
                        "  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Unavail' locale='en_US' userID='1234'>" +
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
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                // Like the login reply, this string is not compared. Only the FORM_IDLE formId is
                // checked.
                String outputMsg =
                        "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
                        "  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Working'  locale='en_US' userID='1234'>" +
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
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_IDLE']", inContext);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_JOB_LIST']", inContext);
                // Message type 2609 asks for the CHE's current state again. Each XPath below
                // checks one part of the state on its own.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//joblist[@totalCnt='1']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();

                // Asking for a job list leaves the job step at IDLE even though the form has moved
                // on to the job list. The CHE is already WORKING because of the availability step.
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_DISPATCH']", inContext);
                // After dispatch the work must hold exactly one move: TEST0000001 from 331A04.A to
                // 303A16.A, as prepareData set up.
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
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//position[@PPOS='303A16.A']", inContext);
            }

            private void assertLiftOtherContainer(IEcn4Context inContext) throws Exception {
                // PPOS is left empty on purpose so that the lift position comes only from refID.
                // That refID points at row 331, stack 02, tier A, which is where TEST0000002 sits
                // (331A02.A), not the dispatched 331A04.A.
                String inputMsg =
                        "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Lift' SPOS='2'>" +
                        "    <position PPOS='' refID='Y.MAIN:AG.331.02.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                // Lifting a container that is not the dispatched one must give FORM_REHANDLE. The
                // work then changes to TEST0000002 at its own slot, and there is still only one
                // move.
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_REHANDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//position[@PPOS='331A02.A']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                // The drop refID points at 303.12.A. That is TEST0000002's planned destination
                // 303A12.A, not 303A16.A, the slot of the job that was dispatched first.
                String inputMsg =
                        "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Set' SPOS='2'>" +
                        "    <position PPOS='' refID='Y.MAIN:AG.303.12.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                // The container is fetched before the drop and is still reported at its yard slot.
                // The same object is checked again after the drop, so the test counts on it
                // showing the new slot.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A02.A", container.getLocSlot());
                // After the rehandle drop the CHE goes back to dispatch for the first job. It does
                // not finish that job or swap it.
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_DISPATCH']", inContext);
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
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//position[@PPOS='303A16.A']", inContext);
                TestCase.assertEquals("303A12.A", container.getLocSlot());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // The CHE is heading to pick up TEST0000001 again, so the step after the drop is
                // LADEN_TO_ROW and not IDLE.
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // The CHE is put in the UNASSIGNED pool so that the login and availability replies
                // list that pool.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode is stored as the enum ordinal in long form. If the order of
                // the PowDispatchMode constants changes, this stored value changes with it.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

                // A CHE zone has to exist before moves are prepared. Without one, prepareMove or
                // the job list may have no zone to match against.
                DomainModelTestUtil.createNewCheZone(inContext);

                // Each move links a container, its yard slot, a work instruction key and its
                // destination slot. The second container is two stacks away in the same row, so
                // the lift in the test is a real rehandle candidate.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
                // Both moves get the same prioritization value 'D'. Neither one outranks the other
                // through this field.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);

                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "331A02.A", WORK_INSTRUCTION_KEY_HOLDER_2, "303A12.A", inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_2, 'D', inContext);

                // Only the second work instruction gets an explicit queue reference. The first
                // keeps whatever prepareMove set.
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                map.put(WorkInstructionBizMetafield.QUEUE_REFERENCE, -1928189951L);
                DomainModelTestUtil.update(workInstruction, map, inContext);
            }
        };
        template.initAndExecute();
    }


    @Test
    public void testRMGRefIDUnknownLiftJobListWorkFlow() {

        // Each step depends on the CHE state left by the step before it, so they run in this order
        // inside one cache bootstrap.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Data is prepared before the RMG is set up and logged in, because login returns
                // the pool and the points of work set here.
                prepareData(context);
                WorkFlowTestUtil.prepareRMG(CHE_NATURAL_KEY, context);
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertPDSLiftContainer(context);
                // The lift leaves the CHE on FORM_CONFIRM_CONTAINER, so the container must be
                // confirmed before the drop is sent.
                assertConfirmContainerContainer(context);
                assertDropContainer(context);
            }


            private void assertLogin(IEcn4Context context) throws Exception {
                // Logs in to the UNASSIGNED pool; only the form id of the reply is asserted, and
                // outputMsg records the full expected reply.
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                String outputMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
                        "  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Unavail' locale='en_US' userID='1234'>" +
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
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", context);
            }

            private void assertBecomeAvailable(IEcn4Context context) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                String outputMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
                        "  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Working'" +
                        "  locale='en_US' userID='1234'>" +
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
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", context);
            }

            private void assertJobList(IEcn4Context context) throws Exception {
                // Asks for the job list starting from the prepared container with size 1; the
                // following 2609 request checks that exactly one job was returned.
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", context);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//joblist[@totalCnt='1']", context);
                // Fetching a job list must not move the CHE off IDLE or out of WORKING.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, context);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context context) throws Exception {
                // Action A on the listed container dispatches the single prepared move; the
                // follow-up requests check its work count and both its source and destination
                // positions.
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                // assert form xml
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", context);
                // assert work count
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", context);
                // assert container exist
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']", context);
                // assert position
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='331A04.A']", context);
                // The destination position must be present as well as the source, since both come
                // from the same prepared move.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='303A16.A']", context);
            }

            private void assertPDSLiftContainer(IEcn4Context context) throws Exception {
                // The Lift uses an empty PPOS and identifies the slot only by refID, which is the
                // case this test exercises; JPOS CTR must match the JPOS sent in the confirm step.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Lift' SPOS='2'>" +
                        "    <position PPOS='' refID='Y.MAIN:EA.0502.01.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                // assert form XML
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", context);
                // assert option list count
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//option-list[@count='1']", context);
                // assert container exist
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']", context);
                // assert position
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='331A04.A']", context);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='303A16.A']", context);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, context);
                TestCase.assertNotNull(che);
            }

            // Confirms the lifted container; the expected form is FORM_DISPATCH_LIFTED, with the
            // same work and positions still reported.
            private void assertConfirmContainerContainer(IEcn4Context context) throws Exception {
                String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <container EQID='TEST0000001' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                // assert form XML
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", context);
                // assert work count
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", context);
                // assert container exist
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']", context);
                // assert position
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='331A04.A']", context);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='303A16.A']", context);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, context);
                TestCase.assertNotNull(che);
            }

            private void assertDropContainer(IEcn4Context context) throws Exception {
                // The Set also sends an empty PPOS and a refID, so the drop location has to be
                // resolved from the refID alone.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Set' SPOS='2'>" +
                        "    <position PPOS='' refID='Y.MAIN:AG.303.16.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                // After the drop the job list is empty (totalCnt 0) and message 606 reports the
                // container set to the destination slot from prepareMove.
                String outputMsg = "<message formId='FORM_JOB_LIST' ack='Y' MSID='8'>" +
                        "  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' OPMD='REQUIRE_HANDLER' APOW='K31' status='Working' locale='en_US' userID='1234' location='303A16.A' range='AG 332 >> 329 03 >> 06' >" +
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
                        "    <joblist totalCnt='0' sortType='priority' filterType='default' />" +
                        "    <displayMsg msgID=\"606\">Container(s) TEST0000001 set to 303A16.A</displayMsg>" +
                        "  </che>" +
                        "</message>";
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, context);
                TestCase.assertNotNull(container);
                // The container must still sit at its prepared source slot before the Set;
                // checking here shows the later slot change comes from the drop message.
                TestCase.assertEquals("331A04.A", container.getLocSlot());

                // Job age depends on elapsed time, so this path is matched with "anyValue" instead
                // of a fixed string.
                String xmlTag = "message/che/work/job/@age";
                assertMessageRequestResponse(
                        context,
                        inputMsg,
                        outputMsg,
                        "anyValue",
                        xmlTag);
                // A 2609 request after the drop must return the same form as the drop response,
                // showing the CHE state was kept rather than only echoed once.
                assertMessageRequestResponse(
                        context,
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        outputMsg,
                        "anyValue",
                        xmlTag);
                // The same container object is read again after the drop, so this expects the
                // cached domain object to reflect the new slot.
                TestCase.assertEquals("303A16.A", container.getLocSlot());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, context);
                TestCase.assertNotNull(che);
                // After the drop the job step must return to IDLE, so the CHE is ready for the
                // next job.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            // Assigns the CHE to the UNASSIGNED pool, makes the UNASSIGNED point of work dispatch
            // manually, creates a CHE zone and prepares one move from 331A04.A to 303A16.A.
            private void prepareData(IEcn4Context context) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, context);
                TestCase.assertNotNull(che);

                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), context);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), context);


                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), context);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode is stored as the enum ordinal wrapped in a Long, so reordering
                // PowDispatchMode would change the stored value.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                        Long.valueOf(PowDispatchMode.MANUAL.ordinal())), context);

                DomainModelTestUtil.createNewCheZone(context);
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", context);
                // Sets prioritization value 'D' on the prepared work instruction; the job list is
                // sorted by priority, as the expected drop response shows.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', context);

            }
        };
        template.initAndExecute();
    }

  @Test
  public void testRMGRefIDEmptyLiftJobListWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                // The CHE is set up as an RMG after the data is prepared; the replies expect
                // equipType='RMG' and MTEU='2'.
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertPDSLiftContainer(context);
                assertConfirmContainerContainer(context);
                assertDropContainer(context);
            }

      private void assertLogin(IEcn4Context inContext) throws Exception {
            @Language("XML")
          String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                  "  <che CHID='720'>" +
                  "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                  "      <pool name='UNASSIGNED'/>" +
                  "    </user>" +
                  "  </che>" +
                  "</message>";
            @Language("XML")
          String outputMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
                  "  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Unavail' locale='en_US' userID='1234'>" +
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
            // Only the form id of the reply is checked here; outputMsg is the full reply for
            // reference and is not compared.
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
        }

        private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
            @Language("XML")
          String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                  "  <che CHID='720'>" +
                  "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                  "  </che>" +
                  "</message>";
            @Language("XML")
          String outputMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
                  "  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Working' " +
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
            // As with login, only the form id is checked, so a change in the listed points of work
            // will not fail this step.
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
        }

        private void assertJobList(IEcn4Context inContext) throws Exception {
            @Language("XML")
          String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                  "  <che CHID='720'>" +
                  "    <joblist fromEQID='TEST0000001' size='1'/>" +
                  "  </che>" +
                  "</message>";
            // The job list is filtered to TEST0000001 with size 1, so the 2609 query below must
            // report exactly one job.
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
            //We're querying for one job. Query 2609 to validate it.
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//joblist[@totalCnt='1']", inContext);
            //the user should be logged in at this point.
            final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
            // Getting the job list must leave the CHE idle and working; these checks read the
            // domain state, not the XML reply.
            TestCase.assertNotNull(che);
            CheECState ecState = che.getECState();
            TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
            TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
        }

        private void assertDispatchJob(IEcn4Context inContext) throws Exception {
            //Dispatch the job
            @Language("XML")
          String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                  "  <che CHID='720' action='A'>" +
                  "    <container EQID='TEST0000001'/>" +
                  "  </che>" +
                  "</message>";
            // After the 2630 dispatch the 2609 queries confirm one work item with the container
            // and both the from and to slots.
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
            //work count should be 1
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//work[@count='1']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//container[@EQID='TEST0000001']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//position[@PPOS='331A04.A']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//position[@PPOS='303A16.A']", inContext);
        }


        // The lift names its place only through refID and sends an empty PPOS, so the server has
        // to resolve the position from the reference id.
        private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
            @Language("XML")
          String inputMsg = "<message type='2635' MSID='8'>" +
                  "  <che CHID='720' action='Lift' SPOS='2'>" +
                  "    <position PPOS='' refID='Y.MAIN:EA.0502.01.A' JPOS='CTR' />" +
                  "  </che>" +
                  "</message>";
            // A lift by reference id must lead to container confirmation with exactly one option
            // offered.
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//option-list[@count='1']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//container[@EQID='TEST0000001']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//position[@PPOS='331A04.A']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//position[@PPOS='303A16.A']", inContext);

          final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
          TestCase.assertNotNull(che);
        }

      // Confirming the container by EQID and JPOS moves the form to FORM_DISPATCH_LIFTED while
      // keeping the same single work item and both slots.
      private void assertConfirmContainerContainer(IEcn4Context inContext) throws Exception {
          @Language("XML")
          String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                  "  <che CHID='720'>" +
                  "    <container EQID='TEST0000001' JPOS='CTR' />" +
                  "  </che>" +
                  "</message>";
          assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
          //work count should be 1
          assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                  "  <che CHID='720'/>" +
                  "</message>", "//work[@count='1']", inContext);
          assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                  "  <che CHID='720'/>" +
                  "</message>", "//container[@EQID='TEST0000001']", inContext);
          assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                  "  <che CHID='720'/>" +
                  "</message>", "//position[@PPOS='331A04.A']", inContext);
          assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                  "  <che CHID='720'/>" +
                  "</message>", "//position[@PPOS='303A16.A']", inContext);

          final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
          TestCase.assertNotNull(che);
      }

        // The drop also uses an empty PPOS with a refID, and the reply must show the container set
        // to 303A16.A with an empty job list.
        private void assertDropContainer(IEcn4Context inContext) throws Exception {
            @Language("XML")
            String inputMsg = "<message type='2635' MSID='8'>" +
                    "  <che CHID='720' action='Set' SPOS='2'>" +
                    "    <position PPOS='' refID='Y.MAIN:AG.303.16.A' JPOS='CTR' />" +
                    "  </che>" +
                    "</message>";
            @Language("XML")
            String outputMsg = "<message formId='FORM_JOB_LIST' ack='Y' MSID='8'>" +
                    "  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' OPMD='REQUIRE_HANDLER' APOW='K31' " +
                    "status='Working' locale='en_US' userID='1234' location='303A16.A' range='AG 332 >> 329 03 >> 06' >" +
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
                    "    <joblist totalCnt='0' sortType='priority' filterType='default' />" +
                    "    <displayMsg msgID=\"606\">Container(s) TEST0000001 set to 303A16.A</displayMsg>" +
                    "  </che>" +
                    "</message>";
            // The container is read before the Set message so the same object can be checked again
            // after the drop.
            final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
            TestCase.assertNotNull(container);
            // The move was prepared from 331A04.A, and the container must still be there after the
            // lift and confirm steps; only the Set message moves it, which the later check for
            // 303A16.A depends on.
            TestCase.assertEquals("331A04.A", container.getLocSlot());
            // The job age attribute is swapped for a fixed placeholder before the comparison, so a
            // value that changes over time cannot break the expected response.
            String replacementXPath = "message/che/work/job/@age";
            assertMessageRequestResponse(inContext, inputMsg, outputMsg, "anyValue", replacementXPath);
            // A follow-up 2609 query must return the same job list response as the drop itself,
            // including the empty job list and the 606 message, which shows the state stuck after
            // the drop.
            inputMsg = "<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>";
          outputMsg = "<message formId='FORM_JOB_LIST' ack='Y' MSID='8'>" +
                  "  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' OPMD='REQUIRE_HANDLER' APOW='K31' status='Working' " +
                  "locale='en_US' userID='1234' location='303A16.A' range='AG 332 >> 329 03 >> 06' >" +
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
                  "    <joblist totalCnt='0' sortType='priority' filterType='default' />" +
                  "    <displayMsg msgID=\"606\">Container(s) TEST0000001 set to 303A16.A</displayMsg>" +
                  "  </che>" +
                  "</message>";
            replacementXPath = "message/che/work/job/@age";
            assertMessageRequestResponse(inContext, inputMsg, outputMsg, "anyValue", replacementXPath);
            // The same Container instance read before the Set message now reports 303A16.A, so the
            // drop is seen through that reference without reading the container again.
            TestCase.assertEquals("303A16.A", container.getLocSlot());
            final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
            TestCase.assertNotNull(che);
            // After the drop the job step state must be back to IDLE, closing the cycle that
            // started at IDLE in the job list step.
            TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
        }

        private void prepareData(IEcn4Context inContext) {
            final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
            TestCase.assertNotNull(che);
            final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
            TestCase.assertNotNull(pool);
            // The CHE is put into the UNASSIGNED pool first so that the login reply lists that
            // pool and its points of work.
            DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
            final PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
            TestCase.assertNotNull(pointOfWork);
            // The dispatch mode is stored as the ordinal of MANUAL, so reordering PowDispatchMode
            // would change the stored value; the login and available replies expect mode='Manual'
            // for each pow.
            DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);
            DomainModelTestUtil.createNewCheZone(inContext);
            // The container moves from 331A04.A to 303A16.A under work instruction key
            // -1599022048; the PPOS checks after dispatch, lift and confirm look for these two
            // slots.
            WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
            // The priority is set on the same work instruction key used by the move above, so the
            // two must stay on the same key holder.
            WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
        }

    };
    // Builds the cache from the default test configuration and runs execute; the steps above
    // depend on each other's state, so their order matters.
    template.initAndExecute();
  }

  /*---------------------------------------------------------------------------------------------*
   * Tests Methods
   *---------------------------------------------------------------------------------------------*/
  @Test
  public void testRMGRefIDJobListNoSlotLiftWorkFlow() {
    // All steps run inside one cache template so the state built by each step carries into the
    // next.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        prepareData(context);
        // Runs after prepareData so the RMG is set up against the pool and point of work already
        // updated.
        WorkFlowTestUtil.prepareRMG(CHE_NATURAL_KEY, context);

        // The steps run in this order because each sends the formId the previous step's reply
        // produced; moving one breaks the chain of forms.
        assertLogin(context);
        assertBecomeAvailable(context);
        assertJobList(context);
        assertDispatchJob(context);
        assertRefIDLiftNoSlotContainer(context);

      }
      
      /*-------------------------------------------------------------------------------------------*
       * Private workflow step and data preparation methods
       *-------------------------------------------------------------------------------------------*/

      private void assertLogin(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";
        


        // Reference reply kept for reading only; the check below matches just the formId, so
        // differences in pool or pow listing do not fail the test.
        String outputMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
            "  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Unavail' locale='en_US' userID='1234'>" +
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
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);        
      }

      private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
            "  </che>" +
            "</message>";


        // Reference reply kept for reading only; only the FORM_IDLE formId is asserted.
        String outputMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
            "  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Working' " +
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

      private void assertJobList(IEcn4Context inContext) throws Exception {
        // size='1' with fromEQID asks for the list starting at TEST0000001; the reply is later
        // checked to hold exactly one job.
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <joblist fromEQID='TEST0000001' size='1'/>" +
            "  </che>" +
            "</message>";


        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        // Each 2609 request re-reads the current form for CHE 720, so one XPath is checked per
        // call rather than all against a single reply.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>",
            "//joblist[@totalCnt='1']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>",
             "//container[@EQID='TEST0000001']", inContext);


        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>",
            "//position[@PPOS='331A04.A']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>",
            "//position[@PPOS='303A16.A']", inContext);

        // Additional Asserts in Domain Objects
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();
        // After the job list the machine must still be idle at the job-step level while its
        // overall status is Working, as set by becoming available.
        TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

      }

      private void assertDispatchJob(IEcn4Context inContext) throws Exception {
        // Action 'A' accepts the job for TEST0000001, moving the form from the job list to
        // dispatch with one work item.
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
            "  <che CHID='720' action='A'>" +
            "    <container EQID='TEST0000001'/>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>",
            "//work[@count='1']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>",
            "//container[@EQID='TEST0000001']", inContext);
      }

      private void assertRefIDLiftNoSlotContainer(IEcn4Context inContext) throws Exception {
        // Both PPOS and refID are sent empty, which is what makes this a no-slot lift; the reply
        // is expected to ask for container confirmation rather than complete the lift.
        String inputMsg = "<message type='2635' MSID='8'>" +
            "  <che CHID='720' action='Lift' SPOS='2'>" +
            "    <position PPOS='' refID='' JPOS='CTR'/>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
        // Exactly one option must be offered, since prepareData creates only one candidate move.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>",
            "//option-list[@count='1']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>",
            "//container[@EQID='TEST0000001']", inContext);


        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>",
            "//position[@PPOS='331A04.A']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>",
            "//position[@PPOS='303A16.A']", inContext);
      }

      private void prepareData(IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);


        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pool);

        // The CHE must sit in the UNASSIGNED pool so that the login reply lists that pool's points
        // of work.
        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL,
                pool.getKey()), inContext);

        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pointOfWork);
        // The dispatch-mode field takes a Long, so the enum is stored by its ordinal; reordering
        // PowDispatchMode constants would change the stored value.
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);

        // Needs to run before prepareMove so the move has a CHE zone to fall in.
        DomainModelTestUtil.createNewCheZone(inContext);
        // Creates the single move this workflow relies on: TEST0000001 from 331A04.A to 303A16.A
        // under work instruction -1599022048, matching the positions asserted in the job list and
        // lift steps.
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
        // Gives the work instruction a prioritization value so it shows up in the job list.
        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);

      }
    };
    template.initAndExecute();
  }

  // Verify that when only one job which has no slots set is allocated to the RMG then that job is presented
  // to the operator after logging into the RMG and becoming available

  @Test
  public void testRMGRefIDJobListNoSlotSetWorkFlow() {
    // The steps in execute run in order against one shared context. Each one depends on the CHE
    // state left by the previous one: login, available, job list, dispatch, lift, drop.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        prepareData(context);

        // The RMG is prepared after prepareData, so that the pool and point-of-work updates are
        // already in place.
        WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

        // Login and become available
        assertLogin(context);

        assertBecomeAvailable(context);

        // Next, assert that our CHE is presented with a job list when becoming idle.
        assertJobList(context);

        // Assert Dispatch Job
        assertDispatchJob(context);

        // Assert refID Lift Container
        assertRefIDLiftContainer(context);

        // Assert drop container with position override
        assertDropContainerWithPositionOverride(context);
      }

      private void assertLogin(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
          "  <che CHID='720'>" +
          "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
          "      <pool name='UNASSIGNED'/>" +
          "    </user>" +
          "  </che>" +
          "</message>";

        // The expected reply is kept for reference only; the check below matches on formId alone.
        String outputMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
          "  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Unavail' locale='en_US' userID='1234'>" +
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

        // Login with AVAL='L' puts the CHE in the unavailable form and does not make it available
        // yet.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
      }

      private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
          "  <che CHID='720'>" +
          "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
          "  </che>" +
          "</message>";

        // The expected reply is kept for reference only; the check below matches on formId alone.
        String outputMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
          "  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Working' " +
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

        // AVAL='A' makes the CHE available, so it moves to FORM_IDLE with status Working.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
      }

      private void assertJobList(IEcn4Context inContext) throws Exception {
        // Construct the job list request
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
          "  <che CHID='720'>" +
          "    <joblist fromEQID='TEST0000001' size='1'/>" +
          "  </che>" +
          "</message>";

        // From the idle form the job list request must open FORM_JOB_LIST. The checks that follow
        // use type-2609 requests against that state.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);


        // Only one job is listed for this CHE
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>", "//joblist[@totalCnt='1']", inContext);

        // The example recorded job should be present
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>", "//container[@EQID='TEST0000001']", inContext);


        // The source position is present
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>", "//position[@PPOS='331A04.A']", inContext);

        // The destination position is present
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>", "//position[@PPOS='303A16.A']", inContext);

        // Verify that the CHE job step state is idle and the CHE is working
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);

        // The CHE is still idle in its job step, because no job has been dispatched yet, while its
        // overall status is Working.
        CheECState ecState = che.getECState();
        TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
      }

      private void assertDispatchJob(IEcn4Context inContext) throws Exception {
        // Dispatch the job request
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
          "  <che CHID='720' action='A'>" +
          "    <container EQID='TEST0000001'/>" +
          "  </che>" +
          "</message>";

        // The container must exist before its yard times are set; the dispatch below runs on these
        // values.
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
        TestCase.assertNotNull(container);

        // GregorianCalendar months are zero-based, so month 03 is April; the yard-in time is 23
        // April 2008 at midnight.
        Calendar calendar = new GregorianCalendar(2008, 03, 23);
        Date yardInTime = calendar.getTime();
        // The private yard-in and yard-out fields are set directly on the cached container by
        // field name, so renaming either field breaks this test at run time, not at compile time.
        Ecn4Util.setValue(container, "_yardInTime", yardInTime);

        // Yard-out is two days after yard-in (25 April 2008), so the container has a yard stay
        // that ends after it starts before the dispatch request is sent.
        calendar.add(Calendar.DAY_OF_MONTH, 2);
        Date yardOutTime = calendar.getTime();
        Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

        // Action 'A' on the job list dispatches the listed container and moves the CHE to
        // FORM_DISPATCH.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

        // We should now have a work instruction
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>", "//work[@count='1']", inContext);

        // The example recorded job should be present
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>", "//container[@EQID='TEST0000001']", inContext);

        // The source position is present
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>", "//position[@PPOS='331A04.A']", inContext);

        // The destination position is present
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>", "//position[@PPOS='303A16.A']", inContext);

      }

      private void assertRefIDLiftContainer(IEcn4Context inContext) throws Exception {
        // Lift the container by refId
        String inputMsg = "<message type='2635' MSID='8'>" +
          "  <che CHID='720' action='Lift' SPOS='2'>" +
          "    <position PPOS='' refID='Y.MAIN:AG.331.04.A' JPOS='CTR' />" +
          "  </che>" +
          "</message>";

        // A lift that succeeds moves the form to FORM_DISPATCH_LIFTED while the work instruction
        // stays attached to the CHE.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

        // The work instruction is still present
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>", "//work[@count='1']", inContext);

        // The example recorded job should be present
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>", "//container[@EQID='TEST0000001']", inContext);

        // Verify that the CHE can still be found
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
      }

      private void assertDropContainerWithPositionOverride(IEcn4Context inContext) throws Exception {
        // Both PPOS and refID are empty, so the drop gives no position; this is the position
        // override case.
        String inputMsg = "<message type='2635' MSID='8'>" +
          "  <che CHID='720' action='Set'>" +
          "    <position PPOS='' refID='' JPOS='CTR' />" +
          "  </che>" +
          "</message>";

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
        TestCase.assertNotNull(container);
        // Before the drop the container must still be in its source slot, as set in prepareData;
        // the later check depends on this starting value.
        TestCase.assertEquals("331A04.A", container.getLocSlot());

        // Once the drop is complete the CHE goes back to the job list, and the job list now holds
        // no jobs.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>", "//joblist[@totalCnt='0']", inContext);

        // After the drop the container's slot becomes the literal "???", not the destination
        // "303A16.A", because the drop sends an empty PPOS and an empty refID.
        TestCase.assertEquals("???", container.getLocSlot());
      }


      // This seeds the cache before any message is sent. It puts CHE 720 in the UNASSIGNED pool,
      // sets the UNASSIGNED point of work to manual dispatch, creates a CHE zone and prepares a
      // single move from 331A04.A to 303A16.A. Each lookup asserts non-null so that missing seed
      // data fails here and not inside a message exchange.
      private void prepareData(IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);

        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pool);

        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pointOfWork);

        // The dispatch mode is stored as the ordinal of the enum widened to long, so reordering
        // the constants of PowDispatchMode changes the value that is stored.
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

        DomainModelTestUtil.createNewCheZone(inContext);

        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);

        // The work instruction that prepareMove created gets prioritization value 'D'. The same
        // key holder must be used for both calls.
        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
      }
    };


    template.initAndExecute();
  }

    @Test
    public void testRMGRefIDJobListInvalidSlotLiftWorkFlow() {
        // The test runs inside a CacheTemplate; initAndExecute at the end drives setup and then
        // calls execute with the bootstrap.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                // Steps run in a fixed order: each request is accepted only from the form the
                // previous step left the CHE on, login to FORM_UNAVAILABLE, then FORM_IDLE,
                // FORM_JOB_LIST, FORM_DISPATCH, and finally the lift.
                IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                // Uses a new key for "720", the same value as CHE_NATURAL_KEY, so it addresses the
                // same CHE set up in prepareData.
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertRefIDLiftInvalidSlotContainer(context);
            }

            // Logs user 1234 in to pool UNASSIGNED; only the form id of the response is checked,
            // and outputMsg is kept alongside as the full expected reply.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                  "  <che CHID='720'>" +
                                  "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                  "      <pool name='UNASSIGNED'/>" +
                                  "    </user>" +
                                  "  </che>" +
                                  "</message>";

                String outputMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
                                   "  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Unavail' locale='en_US' userID='1234'>" +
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

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            // Sends AVAL='A' from FORM_UNAVAILABLE; the CHE should move to FORM_IDLE with status
            // Working.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                  "  <che CHID='720'>" +
                                  "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                                  "  </che>" +
                                  "</message>";

                String outputMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
                                   "  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Working' " +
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

            // Requests a job list of size 1 starting at TEST0000001, then re-reads the CHE state
            // with type 2609 requests, each checking one piece of the reply.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                                  "  <che CHID='720'>" +
                                  "    <joblist fromEQID='TEST0000001' size='1'/>" +
                                  "  </che>" +
                                  "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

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
                                                  "//position[@PPOS='303A16.A']",
                                                  inContext);


                // Asking for the job list must not start a job: the job step stays IDLE while the
                // CHE status is WORKING.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

            }

            // Accepts the listed container with action='A'; the response must be FORM_DISPATCH
            // with one work item carrying the same container and planned positions.
            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                                  "  <che CHID='720' action='A'>" +
                                  "    <container EQID='TEST0000001'/>" +
                                  "  </che>" +
                                  "</message>";

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                    ContainerNaturalKey.get("TEST0000001"),
                    inContext);
                TestCase.assertNotNull(container);
                // GregorianCalendar months are zero-based, so month 3 is April: yard-in is 23
                // April 2008 and yard-out, two days later, is 25 April 2008.
                Calendar calendar = new GregorianCalendar(2008, 3, 23);
                Date yardInTime = calendar.getTime();
                // Yard-in and yard-out times are written straight into the container's fields
                // before dispatch, so the dispatch response is built from fixed dates rather than
                // current time.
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
                                                  "//position[@PPOS='331A04.A']",
                                                  inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='720'/>" +
                                                  "</message>",
                                                  "//position[@PPOS='303A16.A']",
                                                  inContext);
            }

            // Lifts via a refID naming a slot that is not the planned from-position; PPOS is left
            // empty so the refID is the only position source. The CHE must still end on
            // FORM_CONFIRM_CONTAINER with one option, the same container and both planned
            // positions.
            private void assertRefIDLiftInvalidSlotContainer(IEcn4Context inContext) throws Exception {
                //Lift from an invalid slot given by reference ID.
                String inputMsg = "<message type='2635' MSID='8'>" +
                                  "  <che CHID='720' action='Lift' SPOS='2'>" +
                                  "    <position PPOS='' refID='Y.MAIN:AG.XXX.04.A' JPOS='CTR' />" +
                                  "  </che>" +
                                  "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='720'/>" +
                                                  "</message>",
                                                  "//option-list[@count='1']",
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
                                                  "//position[@PPOS='303A16.A']",
                                                  inContext);
            }

            // Fails early if the CHE, pool or point of work is missing from the default test data,
            // before any message is sent.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"),
                                                                                    inContext);
                TestCase.assertNotNull(pool);

                // Puts CHE 720 in the UNASSIGNED pool, matching the pool named in the login
                // request.
                DomainModelTestUtil.update(che, Collections.singletonMap(
                    CheBizMetafield.POOL,
                    pool.getKey()), inContext);
                PointOfWork pointOfWork =
                        DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"),
                                                                                inContext);
                TestCase.assertNotNull(pointOfWork);

                // The dispatch mode is stored as a Long holding the enum ordinal; the double cast
                // boxes the int ordinal to Long. Reordering PowDispatchMode constants would change
                // the stored value.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                                                                                 (Long) (long) PowDispatchMode.MANUAL.ordinal()),
                                           inContext);

                // Creates a CHE zone for the prepared data before the move is planned.
                DomainModelTestUtil.createNewCheZone(inContext);

                // Plans one move of TEST0000001 from 331A04.A to 303A16.A under the shared work
                // instruction key; every later step checks for these two positions.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1,
                                             "303A16.A", inContext);
                // Gives the work instruction a prioritization value of 'D' before login, so the
                // job list built later already holds it.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);

            }
        };
        template.initAndExecute();
    }

    /**
     * RMG workflow: login, become available, list and dispatch a job, lift the container by reference ID,
     * then try to set it down at a reference ID that names no valid slot.
     */
    @Test
    public void testRMGRefIDJobListInvalidSlotSetWorkFlow() {
        // The workflow runs inside the template's execute method so every step shares one
        // bootstrap context.
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // The steps depend on each other: each message is sent from the form the previous
                // reply left the CHE in, so they must run in this order.
                prepareData(context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                this.assertLogin(context);
                this.assertBecomeAvailable(context);
                this.assertJobList(context);
                this.assertDispatchJob(context);
                this.assertRefIDLiftContainer(context);
                this.assertDropContainerWithInvalidPosition(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                "      <pool name='UNASSIGNED'/>" +
                                "    </user>" +
                                "  </che>" +
                                "</message>";
                // Kept as a record of the full reply; only the formId is checked through XPath, so
                // the other attributes here are not asserted.
                final String outputMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
                                         "  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Unavail' locale='en_US' userID='1234'>" +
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
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                                "  </che>" +
                                "</message>";
                // As with login, only the formId of this reply is asserted; the rest documents the
                // expected content.
                final String outputMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
                                         "  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Working' " +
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

            private void assertJobList(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                                 "  <che CHID='720'>" +
                                 "    <joblist fromEQID='TEST0000001' size='1'/>" +
                                 "  </che>" +
                                 "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                // Each type 2609 request reads back the current state of CHE 720, so several
                // separate queries check one attribute each.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='720'/>" +
                                                  "</message>", "//joblist[@totalCnt='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='720'/>" +
                                                  "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='720'/>" +
                                                  "</message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='720'/>" +
                                                  "</message>", "//position[@PPOS='303A16.A']", inContext);
                // After the job list the CHE must still be idle in its job step but working in
                // status; listing a job does not start it.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                                "  <che CHID='720' action='A'>" +
                                "    <container EQID='TEST0000001'/>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                // After dispatch exactly one work item is assigned, and it carries the listed
                // container.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='720'/>" +
                                                  "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='720'/>" +
                                                  "</message>", "//container[@EQID='TEST0000001']", inContext);
            }

            private void assertRefIDLiftContainer(IEcn4Context inContext) throws Exception {
                // PPOS is left empty so the lift is resolved through refID alone; the refID here
                // points at the same slot as the prepared origin 331A04.A.
                final String inputMsg = "<message type='2635' MSID='8'>" +
                                         "  <che CHID='720' action='Lift' SPOS='2'>" +
                                         "    <position PPOS='' refID='Y.MAIN:AG.331.04.A' JPOS='CTR' />" +
                                         "  </che>" +
                                         "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                // The lift keeps the same single work item, showing the container is now carried
                // instead of a new job being created.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='720'/>" +
                                                  "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='720'/>" +
                                                  "</message>", "//container[@EQID='TEST0000001']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            private void assertDropContainerWithInvalidPosition(IEcn4Context inContext) throws Exception {
                // The XXX segment of the reference ID does not name a row in the yard, which makes
                // this an invalid target.
                final String inputMsg = "<message type='2635' MSID='8'>" +
                                "  <che CHID='720' action='Set'>" +
                                "    <position PPOS='' refID='Y.MAIN:AG.XXX.16.A' JPOS='CTR' />" +
                                "  </che>" +
                                "</message>";

                // The container is fetched once and reread after the request, so this assumes the
                // handler updates this same domain object in place.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // Checked before the set request so the later check shows the slot change came
                // from the failed drop, not from setup.
                TestCase.assertEquals("331A04.A", container.getLocSlot());
                // A set at a reference ID that names no valid slot answers with the job list form
                // and no set-down confirmation; the follow-up query then expects an empty list.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='720'/>" +
                                                  "</message>", "//joblist[@totalCnt='0']", inContext);
                // The failed set clears the slot: the container ends in the location shown as
                // "???" rather than keeping 331A04.A or taking the planned 303A16.A.
                TestCase.assertEquals("???", container.getLocSlot());
            }

            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                // Setup needs this pool and the matching point of work to exist in the default
                // test configuration; the assertions fail fast if they do not.
                Pool pool =  DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // The CHE is moved into the UNASSIGNED pool named in the login message, so the
                // login reply carries that pool and its point-of-work list.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The point of work is switched to manual dispatch, which matches the
                // mode='Manual' entries the login reply lists and lets the CHE dispatch from its
                // own job list.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);
                DomainModelTestUtil.createNewCheZone(inContext);
                // Places the container at 331A04.A with a planned move to 303A16.A; the job list
                // and lift steps expect these exact positions.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
                // Sets the prioritization value of the prepared work instruction to 'D' before the
                // job list is requested.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }
        };
        // Builds the cache from the default test configuration and then runs execute; nothing runs
        // until this call.
        template.initAndExecute();
    }

    @Test
    public void testRMGRefIDJobListLiftByContainerIDWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                // Runs after prepareData, so pool and point-of-work settings are in place when the
                // machine is set up as an RMG.
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

                // The steps run in order and each depends on the state left by the one before:
                // login, availability, job list, dispatch, lift, then drop.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);

                assertLiftContainerByID(context);

                assertDropContainerWithPositionOverride(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                // Kept for reference only; the response is checked just by the XPath on its
                // formId.
                String outputMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
                        "  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' " +
                        "status='Unavail' locale='en_US' userID='1234'>" +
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
                // Login alone leaves the machine unavailable; FORM_UNAVAILABLE is the expected
                // next form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                String outputMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
                        "  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' " +
                        "status='Working'  locale='en_US' userID='1234'>" +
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
                // Becoming available moves the machine to FORM_IDLE with status Working.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                Che che;
                CheECState ecState;
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                // Asks for jobs starting from container TEST0000001 with a page size of 1.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                // Each 2609 request fetches the current form state again, so every XPath is
                // checked against a fresh response.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                // Both the origin slot and the planned destination slot must appear in the job
                // list entry.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='303A16.A']", inContext);
                che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                junit.framework.TestCase.assertNotNull(che);
                ecState = che.getECState();
                // Listing jobs must not change the job step; the machine stays idle and working.
                junit.framework.TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                junit.framework.TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                // Accepting the job by container ID moves the machine to the dispatch form with
                // exactly one piece of work.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
            }

            private void assertLiftContainerByID(IEcn4Context inContext) throws Exception {
                Che che;
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Lift' SPOS='2'>" +
                        "    <container EQID='TEST0000001' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                // Lifting by container ID with SPOS 2 and JPOS CTR must move the machine to the
                // lifted form while the container stays in the response.
                assertMessageRequestResponseXPath(inputMsg, "/message" + "[@formId='FORM_DISPATCH_LIFTED']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                junit.framework.TestCase.assertNotNull(che);
            }

            private void assertDropContainerWithPositionOverride(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Set'>" +
                        "    <position PPOS='' refID='Y.MAIN:AG.303.14.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

                // The container is read before the drop and asserted again afterwards through the
                // same reference, so the later slot checks depend on this object reflecting the
                // update made by the drop.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                junit.framework.TestCase.assertNotNull(container);
                // Before the drop the container must still sit at its origin slot from
                // prepareData; otherwise the position override below proves nothing.
                junit.framework.TestCase.assertEquals("331A04.A", container.getLocSlot());
                assertMessageRequestResponseXPath(inputMsg, "/message" + "[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='0']", inContext);
                // The set-position request names slot 303.14 through refID while PPOS is empty, so
                // the container must land at 303A14.A rather than the planned 303A16.A; this
                // proves refID overrides the work instruction's destination.
                assertNotEquals("303A16.A", container.getLocSlot());
                junit.framework.TestCase.assertEquals("303A14.A", container.getLocSlot());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                junit.framework.TestCase.assertNotNull(che);
                // After a completed drop the machine returns to the idle job step, as it was
                // before dispatch.
                junit.framework.TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                junit.framework.TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                junit.framework.TestCase.assertNotNull(pool);
                // The machine must belong to the UNASSIGNED pool before login, because the login
                // request names that pool.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                junit.framework.TestCase.assertNotNull(pointOfWork);
                // Manual dispatch mode is stored as the enum ordinal converted to long, so
                // reordering PowDispatchMode changes what is written here.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);
                // A machine zone must exist before the move is prepared.
                DomainModelTestUtil.createNewCheZone(inContext);
                // Creates the one move the whole flow works on: container TEST0000001 from
                // 331A04.A to 303A16.A under the fixed work instruction key. The slots asserted
                // later must match these two values.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
                // The container is found by its ID in the job list only if this prioritization is
                // set; changing the value may leave the job list empty.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }
        };
        // Initializes the cache and runs execute; exceptions thrown there fail the test.
        template.initAndExecute();
    }
	
	/**
	 * Disabled, so TestNG never runs it; the "notATest" prefix says the same. Re-enable by
	 * removing enabled = false.
	 */
	@Test(enabled = false)
	public void notATestRMGDoCancelLiftedContainer() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// Data must be prepared before prepareRMG and before any message, because the
				// login reply already lists the pool's points of work and their Manual mode.
				prepareData(context);
				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
				
				// The steps depend on each other's server-side state and must stay in this order:
				// login, available, job list, dispatch, lift, cancel.
				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				assertDispatchJob(context);
				assertLiftContainer(context);
				assertCancelLift(context);
			}
			
			private void assertLogin(IEcn4Context inContext) throws Exception {
				// Login with AVAL='L' leaves the CHE unavailable, so the expected form is
				// FORM_UNAVAILABLE with status Unavail.
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>"+
								  "  <che CHID='720'>"+
								  "    <user AVAL='L' PGRM='CHE' LOGN='1234'>"+
								  "      <pool name='UNASSIGNED'/>"+
								  "    </user>"+
								  "  </che>"+
								  "</message>";
				
				// Expected reply lists six points of work; K31 appears only as APOW, not in the
				// list.
				String outputMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>"+
								   "  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Unavail' locale='en_US' userID='1234'>"+
								   "    <pool name='UNASSIGNED'>"+
								   "      <list count='6' type='pow'>"+
								   "        <pow name='K32' mode='Manual'/>"+
								   "        <pow name='K33' mode='Manual'/>"+
								   "        <pow name='K34' mode='Manual'/>"+
								   "        <pow name='K35' mode='Manual'/>"+
								   "        <pow name='K36' mode='Manual'/>"+
								   "        <pow name='UNASSIGNED' mode='Manual'/>"+
								   "      </list>"+
								   "    </pool>"+
								   "    <displayMsg msgID='0'>No Error</displayMsg>"+
								   "  </che>"+
								   "</message>";
				
				assertMessageRequestResponse(inContext, inputMsg, outputMsg);
				
				// Type 2609 re-queries current CHE state; it must return the same form as the
				// command reply, proving the state was persisted and not just echoed.
				String inputQMsg = "<message type='2609'  MSID='8'>"+
								   "  <che CHID='720'/>"+
								   "</message>";
				
				String queryMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>"+
								  "  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Unavail' locale='en_US' userID='1234'>"+
								  "    <pool name='UNASSIGNED'>"+
								  "      <list count='6' type='pow'>"+
								  "        <pow name='K32' mode='Manual'/>"+
								  "        <pow name='K33' mode='Manual'/>"+
								  "        <pow name='K34' mode='Manual'/>"+
								  "        <pow name='K35' mode='Manual'/>"+
								  "        <pow name='K36' mode='Manual'/>"+
								  "        <pow name='UNASSIGNED' mode='Manual'/>"+
								  "      </list>"+
								  "    </pool>"+
								  "    <displayMsg msgID='0'>No Error</displayMsg>"+
								  "  </che>"+
								  "</message>";
				
				assertMessageRequestResponse(inContext, inputQMsg, queryMsg);
			}
			
			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				// AVAL='A' moves the CHE from Unavail to Working and the form from
				// FORM_UNAVAILABLE to FORM_IDLE.
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>"+
								  "  <che CHID='720'>"+
								  "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>"+
								  "  </che>"+
								  "</message>";
				
				String outputMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>"+
				                   "  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Working'  locale='en_US' userID='1234'>"+
				                   "    <pool name='UNASSIGNED'>"+
				                   "      <list count='6' type='pow'>"+
				                   "        <pow name='K32' mode='Manual'/>"+
				                   "        <pow name='K33' mode='Manual'/>"+
				                   "        <pow name='K34' mode='Manual'/>"+
				                   "        <pow name='K35' mode='Manual'/>"+
				                   "        <pow name='K36' mode='Manual'/>"+
				                   "        <pow name='UNASSIGNED' mode='Manual'/>"+
				                   "      </list>"+
				                   "    </pool>"+
				                   "    <displayMsg msgID='0'>No Error</displayMsg>"+
				                   "  </che>"+
				                   "</message>";
				
				assertMessageRequestResponse(inContext, inputMsg, outputMsg);
				
				String inputQMsg = "<message type='2609'  MSID='8'>"+
				                   "  <che CHID='720'/>"+
				                   "</message>";

				String queryMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>"+
				                  "  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Working'  locale='en_US' userID='1234'>"+
				                  "    <pool name='UNASSIGNED'>"+
				                  "      <list count='6' type='pow'>"+
				                  "        <pow name='K32' mode='Manual'/>"+
				                  "        <pow name='K33' mode='Manual'/>"+
				                  "        <pow name='K34' mode='Manual'/>"+
				                  "        <pow name='K35' mode='Manual'/>"+
				                  "        <pow name='K36' mode='Manual'/>"+
				                  "        <pow name='UNASSIGNED' mode='Manual'/>"+
				                  "      </list>"+
				                  "    </pool>"+
				                  "    <displayMsg msgID='0'>No Error</displayMsg>"+
				                  "  </che>"+
				                  "</message>";
				
				assertMessageRequestResponse(inContext, inputQMsg, queryMsg);
			}
			
			private void assertJobList(IEcn4Context inContext) throws Exception {
				// Requests a job list starting from TEST0000001 with size 1; the follow-up queries
				// expect totalCnt='1'.
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>"+
								  "  <che CHID='720'>"+
								  "    <joblist fromEQID='TEST0000001' size='1'/>"+
								  "  </che>"+
								  "</message>";
				
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				
				String inputCImsg = "<message type='2609'  MSID='8'>"+
				                    "  <che CHID='720'/>"+
				                    "</message>";
				
				// A second, identical query message; both are plain 2609 state queries.
				String inputCImsg1 = "<message type='2609'  MSID='8'>"+
			                         "  <che CHID='720'/>"+
			                         "</message>";
				assertMessageRequestResponseXPath(inputCImsg, "//joblist[@totalCnt='1']", inContext);
				assertMessageRequestResponseXPath(inputCImsg, "//container[@EQID='TEST0000001']", inContext);
				// Both positions come from prepareMove: 331A04.A is the source and 303A16.A the
				// destination.
				assertMessageRequestResponseXPath(inputCImsg1, "//position[@PPOS='331A04.A']", inContext);
				assertMessageRequestResponseXPath(inputCImsg1, "//position[@PPOS='303A16.A']", inContext);
				
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				// Fetching the job list must not start a job: the job step stays IDLE while the
				// CHE is WORKING.
				TestCase.assertEquals(JobStepStatus.IDLE,  ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}
			
			private void assertDispatchJob(IEcn4Context inContext) throws Exception {
				// Action 'A' accepts the listed container, which should move the form to
				// FORM_DISPATCH with one work item.
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>"+
						          "  <che CHID='720' action='A'>"+
						          "    <container EQID='TEST0000001'/>"+
						          "  </che>"+
						          "</message>";
				
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				
				String inputCImsg = "<message type='2609'  MSID='8'>"+
						            "  <che CHID='720'/>"+
						            "</message>";
				
				assertMessageRequestResponseXPath(inputCImsg, "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath(inputCImsg, "//container[@EQID='TEST0000001']", inContext);
			}
			
			private void assertLiftContainer(IEcn4Context inContext) throws Exception {
				// Action 'L' lifts at the move's source position 331A04.A; it must match the
				// position set in prepareData.
				String inputMsg = "<message type='2635' MSID='8'>"+
			                      "  <che CHID='720' action='L' SPOS='2'>"+
			                      "    <position PPOS='331A04.A' JPOS='CTR' />"+
			                      "  </che>"+
			                      "</message>";
				
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				
				String inputCImsg = "<message type='2609'  MSID='8'>"+
				                    "  <che CHID='720'/>"+
				                    "</message>";
				assertMessageRequestResponseXPath(inputCImsg, "//container[@EQID='TEST0000001']", inContext);
				
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
			}
			
			private void assertCancelLift(IEcn4Context inContext) throws Exception {
				// Action 'X' on FORM_DISPATCH_LIFTED cancels the lift, and the CHE is expected to
				// return to FORM_IDLE.
				String inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>"+
						          "  <che CHID='720' action='X' />  "+
						          "  </message>";
				
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
			}
			
			private void prepareData(IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);
				// Puts the CHE in the UNASSIGNED pool, which is the pool named in the login
				// message and expected replies.
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL,  pool.getKey()), inContext);
				
				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				// The dispatch mode is stored as a long built from the enum ordinal, so reordering
				// PowDispatchMode constants would silently change what this writes.
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);
				
				// A CHE zone is needed before moves are prepared.
				DomainModelTestUtil.createNewCheZone(inContext);
				
				// Creates the move for TEST0000001 from 331A04.A to 303A16.A under the fixed work
				// instruction key; the job list and lift steps assert on exactly these positions.
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext); 

				// Prioritization 'D' is set after the move exists, since it is applied to that
				// work instruction's key.
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
			}
		};
		// Bootstraps the cache for TestConfiguration.DEFAULT and runs execute on it.
		template.initAndExecute();
	}

  @Test
  public void testRMGRefIDNOSLOTLiftNoJobSelectedAndNOSLOTSetOnTruck() {
    new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

        IEcn4Context context = inBootstrap.getContext();
        // Both moves share the same yard rows and differ only in their slots, so the second
        // container stays queued while the first one is worked.
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "303A01.A", WORK_INSTRUCTION_KEY_HOLDER_1, "331A01.A", context);
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "303A02.A", WORK_INSTRUCTION_KEY_HOLDER_2, "331A02.A", context);

        // The truck is prepared and dispatched before the RMG logs in, so that the RMG job list
        // already holds the truck's job when it is requested.
        prepareTruck(context, "724");
        assertReceiveJobOn724(context);
        assertDrive724EmptyToRow(context);
        prepareRMG(context);
        pickLiftJobOnRmgChe720(context);
        placeContainerOn724(context);
        assertDriveLadenToRow(context);
        // By this point the container is on truck 724; the lift below is sent with empty PPOS and
        // refID to exercise the no-slot path.
        assertNoLiftSlot(context);
        assertConfirmContainer(context);
        assertNoSlotDropOnTruck(context);
      }

      private void pickLiftJobOnRmgChe720(@NotNull IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='720' action='A'>" +
                "    <container EQID='TEST0000001'/>" +
                "  </che>" +
                "</message>";
        // Selecting the container from the job list must move the RMG onto the dispatch form; any
        // other form means the selection was refused.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
      }

      private void prepareRMG(@NotNull IEcn4Context inContext) throws Exception {
        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        TestCase.assertNotNull(liftChe);

        // The fields are written directly, with enum ordinals stored as longs, so 720 behaves as
        // an RMG that requires a handler and has no point of work. These values must be set before
        // login, because login reads them.
        Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
        Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
        Ecn4Util.setValue(liftChe, "_powRef", null);
        Ecn4Util.setValue(liftChe, "_pow", 0L);

        // The order login, available, job list matters: the job-list request only gets
        // FORM_JOB_LIST once the RMG is logged in and available.
        loginRMG(inContext);
        assertBecomeAvailable(inContext);
        joblistRMG(inContext);
      }

      private void joblistRMG(@NotNull IEcn4Context inContext) throws Exception {
        String inputMsg = "" +
            "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <joblist/>" +
            "  </che>" +
            "</message>";


        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
      }

      private void loginRMG(IEcn4Context inContext) throws Exception {
        String inputMsg = "" +
            "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";


        // Only a non-null reply is checked here, because the login response form is not what this
        // test is about.
        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg = "" +
            "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
            "  </che>" +
            "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }


      private void assertReceiveJobOn724(@NotNull IEcn4Context inContext) throws Exception {
        // The push is the unsolicited message sent to the truck when it is dispatched, which is
        // why it carries ack='N' and MSID='-1'. The ping further down is the same content,
        // returned as the answer to a 2609 request with ack='Y' and the request's MSID.
        String outputMsgPush = "" +
            "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='N' MSID='-1'>" +
            "  <che CHID='724' equipType='TRUCK' MTEU='2' DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
            "    <pool name='UNASSIGNED'>" +
            "      <list count='6' type='pow'>" +
            "        <pow name='K32' mode='Manual'/>" +
            "        <pow name='K33' mode='Manual'/>" +
            "        <pow name='K34' mode='Manual'/>" +
            "        <pow name='K35' mode='Manual'/>" +
            "        <pow name='K36' mode='Manual'/>" +
            "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
            "      </list>" +
            "    </pool>" +
            "    <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>" +
            "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
            "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' " +
            "            TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' " +
            "           JPOS='CTR' PUTJPOS='CTR'  DWTS='0'/>" +
            "        <position PPOS='303A01.A' refID='Y.MAIN:AG.303.01.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='A' />" +
            "        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
            "      </job>" +
            "    </work>" +
            "    <displayMsg msgID='0'>No Error</displayMsg>" +
            "  </che>" +
            "</message>";

        String outputMsgPing = "" +
            "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
            "  <che CHID='724' equipType='TRUCK' MTEU='2' DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
            "    <pool name='UNASSIGNED'>" +
            "      <list count='6' type='pow'>" +
            "        <pow name='K32' mode='Manual'/>" +
            "        <pow name='K33' mode='Manual'/>" +
            "        <pow name='K34' mode='Manual'/>" +
            "        <pow name='K35' mode='Manual'/>" +
            "        <pow name='K36' mode='Manual'/>" +
            "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
            "      </list>" +
            "    </pool>" +
            "    <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>" +
            "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
            "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS=''  QCAT='E'  EQTP='2000' HGHT='2590' LOPR='MSK' " +
            "            TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK=''  " +
            "              JPOS='CTR' PUTJPOS='CTR'  DWTS='0'/>" +
            "        <position PPOS='303A01.A' refID='Y.MAIN:AG.303.01.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='A' />" +
            "        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
            "      </job>" +
            "    </work>" +
            "    <displayMsg msgID='0'>No Error</displayMsg>" +
            "  </che>" +
            "</message>";

        // Only the first work instruction is dispatched to the truck; the second one stays on the
        // RMG list.
        assertFormAfterDispatch(
            CHE_724_NK,
            Arrays.asList(WORK_INSTRUCTION_KEY_HOLDER_1),
            outputMsgPush,
            "<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>",
            outputMsgPing, inContext
        );

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        TestCase.assertNotNull(che);
        // After dispatch the truck must be heading to the row to collect, which the following
        // steps assume.
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      private void assertDrive724EmptyToRow(@NotNull IEcn4Context inContext) throws Exception {
        // Arriving at the origin row moves the truck to FORM_TRUCK_EMPTY_AT_ORIGIN with location
        // 303A. The domain state is checked afterwards as well as the reply.
        String inputMsg =
            "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='724' action='B'>" +
                "    <position PPOS='303A01.A'/>" +
                "  </che>" +
                "</message>";
        String outputMsg = "" +
            "<message formId='FORM_TRUCK_EMPTY_AT_ORIGIN' ack='Y' MSID='8'>" +
            "  <che CHID='724' equipType='TRUCK' MTEU='2' DSTA='ICAY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' location='303A' locale='en_US' userID='1234'>" +
            "    <pool name='UNASSIGNED'>" +
            "      <list count='6' type='pow'>" +
            "        <pow name='K32' mode='Manual'/>" +
            "        <pow name='K33' mode='Manual'/>" +
            "        <pow name='K34' mode='Manual'/>" +
            "        <pow name='K35' mode='Manual'/>" +
            "        <pow name='K36' mode='Manual'/>" +
            "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
            "      </list>" +
            "    </pool>" +
            "    <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>\n" +
            "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>\n" +
            "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' " +
            "TRKC=''          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK=''    " +
            "        JPOS='CTR' PUTJPOS='CTR' />\n" +
            "        <position PPOS='303A01.A' refID='Y.MAIN:AG.303.01.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='A' />\n" +
            "        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y' />\n" +
            "      </job>\n" +
            "    </work>" +
            "    <displayMsg msgID='0'>No Error</displayMsg>" +
            "  </che>" +
            "</message>";

        // The job age is replaced at this path by "anyValue" in the actual reply so the text
        // comparison does not depend on timing.
        String replacementXPath = "message/che/work/job/@age";
        assertMessageRequestResponse(inContext, inputMsg, outputMsg, "anyValue", replacementXPath);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      private void placeContainerOn724(@NotNull IEcn4Context inContext) throws Exception {
        // The RMG places the container onto truck 724 at the NO_SLOT position in the FWD truck
        // slot. Only after this does the truck get its laden-to-destination form.
        String inputMsg =
            "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='C'>"+
                "    <container EQID='TEST0000001'>"+
                "      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD' />"+
                "    </container>"+
                "  </che>"+
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        String msgjoblist ="<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>";
        // The count of 3 reflects the job list after the placement, as the server reports it;
        // changing the prepared moves changes this number.
        assertMessageRequestResponseXPath(msgjoblist, "//joblist[@totalCnt='3']", inContext);

        // Only the form of the message pushed to the truck is checked, not its content.
        assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // The destination is given as row 331A only, not as a full slot. The reply shows the truck
      // itself as the 'from' position, with TKPS='1'.
      private void assertDriveLadenToRow(@NotNull IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                "  <che CHID='724' action='B'>" +
                "    <position PPOS='331A'/>" +
                "  </che>" +
                "</message>";
        String outputMsg = "" +
            "<message formId='FORM_TRUCK_LADEN_AT_DEST' ack='Y' MSID='8'>" +
            "  <che CHID='724' equipType='TRUCK' MTEU='2' DSTA='IDAY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' location='331A' locale='en_US' userID='1234'>" +
            "    <pool name='UNASSIGNED'>" +
            "      <list count='6' type='pow'>" +
            "        <pow name='K32' mode='Manual'/>" +
            "        <pow name='K33' mode='Manual'/>" +
            "        <pow name='K34' mode='Manual'/>" +
            "        <pow name='K35' mode='Manual'/>" +
            "        <pow name='K36' mode='Manual'/>" +
            "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
            "      </list>" +
            "    </pool>" +
            "    <work count='1' moveStage='CARRY_UNDERWAY'  planningIntent='SINGLE'>" +
            "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='CARRY_UNDERWAY'>" +
            "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' " +
            "TRKC=''          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' " +
            "           JPOS='CTR' PUTJPOS='CTR'  DWTS='0'/>" +
            "        <position PPOS='724' refID='E.MAIN:724...' AREA='724' AREA_TYPE='ITV' type='from' DOOR='A' TKPS='1' />" +
            "        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y' TKPS='1'/>" +
            "      </job>" +
            "    </work>" +
            "    <displayMsg msgID='0'>No Error</displayMsg>" +
            "  </che>" +
            "</message>";

        String replacementXPath = "message/che/work/job/@age";
        assertMessageRequestResponse(inContext, inputMsg, outputMsg, "anyValue", replacementXPath);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        TestCase.assertNotNull(che);
        // The truck must be at the drop row before the RMG lift below, or the lift would not find
        // the container on the truck.
        TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      private void assertNoLiftSlot(@NotNull IEcn4Context inContext) throws Exception {
        // A lift with empty PPOS and refID (the truck slot is sent as SPOS) is expected to lead to
        // container confirmation rather than an error form.
        String inputMsg =
            "<message type='2635' MSID='8'>" +
                "  <che CHID='720' action='Lift' SPOS='2'>"+
                "    <position PPOS='' refID='' JPOS='CTR'  />"+
                "  </che>"+
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

        String msgjoblist ="<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>";
        // An option list with count 0 shows the RMG is offered no destination slots at this point.
        assertMessageRequestResponseXPath(msgjoblist, "//option-list[@count='0']", inContext);
      }

      private void assertConfirmContainer(@NotNull IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                "  <che CHID='720' >"+
                "    <container EQID='TEST0000001' JPOS='CTR' />"+
                "  </che>"+
                "</message>";
        // After confirmation the RMG holds the container, so its job list must still show
        // TEST0000001.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);


        String msgjoblist ="<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>";
        assertMessageRequestResponseXPath(msgjoblist, "//container[@EQID='TEST0000001']", inContext);
      }
      
      private void assertNoSlotDropOnTruck(@NotNull IEcn4Context inContext) throws Exception {
        // Setting down with NO_SLOT while holding the container is expected to return the
        // truck-confirmation form. This is the behaviour the test name refers to.
        String inputMsg =
            "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='Set'>"+
                "    <position PPOS='NO_SLOT'  refID='' JPOS='CTR'  />"+
                "  </che>"+
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_TRUCK']", inContext);
      }
    }.initAndExecute();
  }

	public void testRMGRefIDJobListLiftAndDropSameSlotWorkFlow() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				// Data must be prepared before login, since login and the job list read the CHE's
				// pool, point of work and the prepared move.
				prepareData(context);
				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

				assertLogin(context);
				assertBecomeAvailable(context);

				// Steps depend on the CHE state left by the previous one, so their order matters:
				// login, available, job list, dispatch, lift, drop.
				assertJobList(context);
				assertDispatchJob(context);
				assertPDSLiftContainer(context);
				assertDropContainer(context);
			}
			private void assertLogin(IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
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
				final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
					"  <che CHID='720'>" +
					"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
					"  </che>" +
					"</message>";

				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void assertJobList(IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
					"  <che CHID='720'>" +
					"    <joblist fromEQID='TEST0000001' size='1'/>" +
					"  </che>" +
					"</message>";
				// The job list request keyed on fromEQID must answer with FORM_JOB_LIST; the 2609
				// requests below then check the CHE's current view holds exactly one job with both
				// slots.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//joblist[@totalCnt='1']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04.A']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='303A16.A']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();

				// After the job list the CHE is still IDLE in its job steps while its status has
				// become WORKING.
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			private void assertDispatchJob(IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
					"  <che CHID='720' action='A'>" +
					"    <container EQID='TEST0000001'/>" +
					"  </che>" +
					"</message>";

				// Set the container yard in/out time.
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
				TestCase.assertNotNull(container);
				// Yard out time is two days after yard in, e.g. April 23 plus 2 gives April 25, so
				// the in/out interval is never empty or reversed.
				Calendar calendar = new GregorianCalendar(2008, Calendar.APRIL, 23);
				Date yardInTime = calendar.getTime();
				// Times are written straight into the container fields before dispatch, so the
				// dispatch reply is built from these values.
				Ecn4Util.setValue(container, "_yardInTime", yardInTime);
				calendar.add(Calendar.DATE, 2);
				Date yardOutTime = calendar.getTime();
				Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

				// Act & Assert
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04.A']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='303A16.A']", inContext);
			}

			private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
				// Lift is reported by refID with an empty PPOS; the refID stands for the source
				// slot 331A04.A, so the CHE lifts where the container sits.
				final String inputMsg = "<message type='2635' MSID='8'>" +
					"  <che CHID='720' action='Lift' SPOS='2'>" +
					"    <position PPOS='' refID='Y.MAIN:AG.331.04.A' JPOS='CTR' />" +
					"  </che>" +
					"</message>";
				// Act & Assert
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04.A']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='303A16.A']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);

				TestCase.assertNotNull(che);
			}

			private void assertDropContainer(IEcn4Context inContext) throws Exception {
				// The drop uses the same refID as the lift, so the container is set back into the
				// slot it was lifted from.
				final String inputMsg = "<message type='2635' MSID='8'>" +
					"  <che CHID='720' action='Set' SPOS='2'>" +
					"    <position PPOS='' refID='Y.MAIN:AG.331.04.A' JPOS='CTR' />" +
					"  </che>" +
					"</message>";
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(container);
				// Checked before the drop: the container is still recorded at its source slot
				// after the lift.
				TestCase.assertEquals("331A04.A", container.getLocSlot());

				// Setting down in the same slot leads back to FORM_DISPATCH, not a completed move;
				// the single job stays on the CHE.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04.A']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='303A16.A']", inContext);

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				TestCase.assertNotNull(workExecution);
				// The move stage returns to PLANNED, since dropping in the source slot does not
				// complete the move.
				TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, workExecution.getMoveStageEnum());

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);

				// The CHE is left laden to row, ready to carry the container to the planned
				// destination again.
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void prepareData(IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);

				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);
				// Assigns the CHE to the UNASSIGNED pool, matching the pool named in the login
				// message that follows.
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				// Dispatch mode is stored by enum ordinal as a long, so reordering PowDispatchMode
				// constants changes what value is written here.
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long)PowDispatchMode.MANUAL.ordinal()), inContext);

				DomainModelTestUtil.createNewCheZone(inContext);

                // Places TEST0000001 at 331A04.A with a work instruction towards 303A16.A; the job
                // list, dispatch, lift and drop steps all assert these two slots, so keep them in
                // sync.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
                // Prioritization 'D' is set after the move exists, because it is applied to the
                // work instruction created by prepareMove.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
			}
		};
		// Sets up the cache for TestConfiguration.DEFAULT and runs execute against it.
		template.initAndExecute();
	}

	@Test
	public void testRMGRefIDJobListVesselLoadDropInYardWorkFlow() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

			@SuppressWarnings({"SpellCheckingInspection"})
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// Data must be prepared before the RMG set-up and every message exchange, because
				// each step reads the CHE, pool, point of work and work instruction it creates or
				// updates.
				prepareData(context);
				// First set up the yard for any PDS move.
				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

				// do PDS login
				assertLogin(context);

				// make available for jobs.
				assertBecomeAvailable(context);

				// get a job list. Make it has the one and only job.
				assertJobList(context);

				// Dispatch job for the one and only container
				assertDispatchJob(context);

				// Do the necessary move steps
				assertPDSLiftContainer(context);

				// and drop it in yard
				assertDropContainer(context);
			}

			private void assertLogin(IEcn4Context inContext) throws Exception {
				// Login with AVAL 'L' into pool UNASSIGNED; the only check is that some reply
				// comes back.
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
				// AVAL 'A' switches the logged-in CHE to available so that the job-list request
				// can return work.
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
				                  "  <che CHID='720'>" +
				                  "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
				                  "  </che>" +
				                  "</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void assertJobList(IEcn4Context inContext) throws Exception {
				// Requests a job list of size 1 starting from the prepared container; the
				// follow-up 2609 queries expect exactly that one job, its from-position and its
				// pool-named to-position.
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
				                  "  <che CHID='720'>" +
				                  "    <joblist fromEQID='TEST0000001' size='1'/>" +
				                  "  </che>" +
				                  "</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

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
				// After fetching the job list, the CHE should be idle in its job steps yet already
				// in WORKING status.
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			private void assertDispatchJob(IEcn4Context inContext) throws Exception {
				@SuppressWarnings({"SpellCheckingInspection",})
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
				                  "  <che CHID='720' action='A'>" +
				                  "    <container EQID='TEST0000001'/>" +
				                  "  </che>" +
				                  "</message>";

				// Set the yard in and out times.
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						ContainerNaturalKey.get("TEST0000001"), inContext);
				TestCase.assertNotNull(container);
				// GregorianCalendar months are zero-based, so month 3 here is April, not March;
				// the yard-in date is therefore the 23rd of April of that year.
				Calendar calendar = new GregorianCalendar(2008, 3, 23);
				Date yardInTime = calendar.getTime();
				Ecn4Util.setValue(container, "_yardInTime", yardInTime);
				// Yard-out is two days after yard-in, so the container's dwell window is exactly
				// two calendar days; the dates are set before dispatch so the dispatch request
				// sees them.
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
						                                 "//position[@PPOS='331A04.A']",
						                                 inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/>" +
				                                  "</message>",
						                                 "//position[@PPOS='UNASSIGNED-0']",
						                                 inContext);
			}

			@SuppressWarnings({"SpellCheckingInspection"})
			private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2635' MSID='8'>" +
				                  "  <che CHID='720' action='Lift' SPOS='2'>" +
				                  "    <position PPOS='' refID='Y.MAIN:AG.331.04.A' JPOS='CTR' />" +
				                  "  </che>" +
				                  "</message>";
				// The Lift is addressed by refID only, with an empty PPOS; the reply must move the
				// form to FORM_DISPATCH_LIFTED while the job stays the single dispatched one.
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
				// TODO Add more tests
			}

			private void assertDropContainer(IEcn4Context inContext) throws Exception {
				// The Set message also sends an empty PPOS, so the new slot 303A04.A checked below
				// can only come from the refID.
				String inputMsg = "<message type='2635' MSID='8'>" +
				                  "  <che CHID='720' action='Set' SPOS='2'>" +
				                  "    <position PPOS='' refID='Y.MAIN:AG.303.04.A' JPOS='CTR' />" +
				                  "  </che>" +
				                  "</message>";
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(container);
				// Checked before the drop so that the later 303A04.A assertion proves the move
				// came from the Set message and not from setup.
				TestCase.assertEquals("331A04.A", container.getLocSlot());

				// After the drop the form returns to FORM_JOB_LIST and the follow-up 2609 query
				// must show an empty list, since the only job is done.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/>" +
				                                  "</message>",
						                                 "//joblist[@totalCnt='0']",
						                                 inContext);

				container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1,
						inContext);
				TestCase.assertNotNull(container);
				TestCase.assertEquals("303A04.A", container.getLocSlot());

				// The work instruction is looked up by the same key holder used in prepareData, so
				// both must keep the same key for this check to find it.
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
						WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				TestCase.assertNotNull(workExecution);
				// Once the drop completes, the work execution is expected to report the PLANNED
				// move stage for this work instruction.
				TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, workExecution.getMoveStageEnum());

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// After the final drop into the yard the CHE is expected to be IDLE again.
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}

			private void prepareData(IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);

				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);

				// The CHE is put into the UNASSIGNED pool, the same pool named in the login
				// message.
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						PointOfWorkNaturalKey.get(
								"UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				// Dispatch mode is stored as the enum's ordinal boxed into a Long, so reordering
				// the PowDispatchMode constants would silently change the stored mode.
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(
						PointOfWorkBizMetafield.DISPATCH_MODE,
						Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);

				DomainModelTestUtil.createNewCheZone(inContext);

				// The container starts at slot 331A04.A, which is the PPOS the job list, dispatch
				// and lift checks expect and which assertDropContainer asserts before the drop.
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A",
				                             WORK_INSTRUCTION_KEY_HOLDER_1, "05082", inContext);

				// The prioritization value 'D' is set before the move-kind, location-type and
				// location fields are written below.
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
				Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
				// The work instruction is marked as a vessel load to TESTVSL, which makes this a
				// vessel-load job picked up in the yard.
				map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
				//noinspection DuplicateStringLiteralInspection
				map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
				map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
				DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_1, map, inContext);
			}

		};
		// Nothing runs until this call, which initialises the cache and then invokes execute.
		template.initAndExecute();
	}

    @Test
    public void testRMGRefIDJobListVesselLoadCarryCompleteWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Steps run in a fixed order. Each message relies on the CHE state left by the one
                // before it: login, available, job list, dispatch, lift, then drop.
                prepareData(context);
                // Uses the same CHE id "720" as CHE_NATURAL_KEY. Every message below addresses
                // CHID='720', so these values must stay in step.
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertPDSLiftContainer(context);
                assertDropContainer(context);
            }

            private void assertLogin(final IEcn4Context inContext) throws Exception {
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

            private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);

                TestCase.assertNotNull(outputMessage);
            }

            private void assertJobList(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                // The message type 2609 requests below re-read the CHE's current form, so each
                // XPath check runs against the state after the preceding command.
                assertMessageRequestResponseXPath(inputMsg,"/message[@formId='FORM_JOB_LIST']",inContext);

                final String requestMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                assertMessageRequestResponseXPath(requestMsg,"//joblist[@totalCnt='1']",inContext);
                assertMessageRequestResponseXPath(requestMsg,"//container[@EQID='TEST0000001']",inContext);
                assertMessageRequestResponseXPath(requestMsg,"//position[@PPOS='331A04.A']",inContext);
                // The joblist response is expected to carry both the container slot position and
                // UNASSIGNED-0, the UNASSIGNED pool and point of work set up in prepareData.
                assertMessageRequestResponseXPath(requestMsg,"//position[@PPOS='UNASSIGNED-0']",inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

                CheECState ecState = che.getECState();
                // Having the job list open does not move the job step state off IDLE, even though
                // the CHE status is already WORKING.
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
                TestCase.assertNotNull(container);
                // Set yardInTime and add Two Days to it to set yardOutTime
                Calendar calendar = new GregorianCalendar(2008, 3, 23);
                Date yardInTime = calendar.getTime();
                // Written by field name through Ecn4Util.setValue, so renaming the container's
                // _yardInTime or _yardOutTime field breaks this step at run time rather than at
                // compile time.
                Ecn4Util.setValue(container, "_yardInTime", yardInTime);
                calendar.add(Calendar.DATE, 2);
                Date yardOutTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                final String requestMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                assertMessageRequestResponseXPath(requestMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(requestMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(requestMsg, "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath(requestMsg, "//position[@PPOS='UNASSIGNED-0']", inContext);
            }

            private void assertPDSLiftContainer(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Lift' SPOS='2'>" +
                        "    <position PPOS='' refID='Y.MAIN:AG.331.04.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

                // The lift sends an empty PPOS and only the refID Y.MAIN:AG.331.04.A, so the CHE
                // must resolve the pick position from the reference ID alone to reach
                // FORM_DISPATCH_LIFTED.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                final String requestMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                assertMessageRequestResponseXPath(requestMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(requestMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(requestMsg, "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath(requestMsg, "//position[@PPOS='UNASSIGNED-0']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            private void assertDropContainer(final IEcn4Context inContext) throws Exception {
                // Both PPOS and refID are empty on the set, yet the drop is still expected to
                // complete and return the CHE to FORM_JOB_LIST.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Set' SPOS='2'>" +
                        "    <position PPOS='' refID='' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

                // Checked before the drop, so the later check after the drop shows the set left
                // the container's slot at 331A04.A.
                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container1);
                TestCase.assertEquals("331A04.A", container1.getLocSlot());

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                final String requestMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                // The only job was completed by the drop, so the job list is now empty.
                assertMessageRequestResponseXPath(requestMsg, "//joblist[@totalCnt='0']", inContext);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.A", container.getLocSlot());
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertNotNull(workExecution);
                // After a vessel-load drop the execution stops at CARRY_COMPLETE, and the CHE goes
                // back to IDLE.
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, workExecution.getMoveStageEnum());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // The CHE is linked to the UNASSIGNED pool so that the login with pool name
                // UNASSIGNED matches its pool.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // Dispatch mode is stored as the enum ordinal wrapped in a Long, so reordering the
                // PowDispatchMode constants silently changes the mode this test sets.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);
                DomainModelTestUtil.createNewCheZone(inContext);
                // The container is placed at slot 331A04.A. The PPOS checks and the getLocSlot
                // assertions later in the flow all expect this slot.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "05082", inContext);
                // The key holder uses a fixed negative key, so the same work instruction created
                // here can be fetched again by key after the drop.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
                Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                // The work instruction is turned into a vessel LOAD to TESTVSL; the test method
                // name and the expected CARRY_COMPLETE stage rest on this move kind.
                map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
                map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
                map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
                DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_1, map, inContext);
            }
        };
        template.initAndExecute();
    }

	@Test
	public void testRMGRefIDJobListRailLoadCarryCompleteWorkFlow() {

		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap)
					throws Exception {

				// The steps run in order and each relies on the state the one before left behind:
				// data and RMG setup first, then login, availability, job list, dispatch, lift and
				// drop.
				IEcn4Context context = inBootstrap.getContext();
				prepareData(context);
				// The literal "720" must match CHE_NATURAL_KEY and the CHID in every message.
				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				assertDispatchJob(context);
				assertPDSLiftContainer(context);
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
				// The same 2609 request is sent again for each XPath check below, so each
				// assertion runs against a fresh response.
				inputMsg = "<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//joblist[@totalCnt='1']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='05082']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				// After the job list request the CHE is WORKING but its job step is still IDLE,
				// since no job has been dispatched yet.
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			private void assertDispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"),
						inContext);
				TestCase.assertNotNull(container);
				Calendar calendar = new GregorianCalendar(2008, Calendar.APRIL, 23);
				Date yardInTime = calendar.getTime();
				// The yard-in and yard-out times are written straight into the container's fields
				// before dispatch, so the dispatch response is built from known values.
				Ecn4Util.setValue(container, "_yardInTime", yardInTime);
				// Yard-out is set two days after yard-in, so the out time always follows the in
				// time.
				calendar.add(Calendar.DATE, 2);
				Date yardOutTime = calendar.getTime();
				Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				inputMsg = "<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='05082']", inContext);
			}

			private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
				// The lift names its position only by refID and leaves PPOS empty, so this step
				// checks that the position is resolved from the refID alone.
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='Lift' SPOS='2'>" +
						"    <position PPOS='' refID='Y.MAIN:AG.331.04.A' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				inputMsg = "<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='05082']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
			}

			private void assertDropContainer(final IEcn4Context inContext) throws Exception {
				// The drop sends empty PPOS and refID, so no target position comes from the
				// message itself.
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='Set' SPOS='2'>" +
						"    <position PPOS='' refID='' JPOS='CTR' />" +
						"  </che>" +
						"</message>";

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(container);
				// The slot is read before the drop so it can be compared with the slot after the
				// drop.
				TestCase.assertEquals("331A04.A", container.getLocSlot());

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				inputMsg = "<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//joblist[@totalCnt='0']", inContext);
				container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(container);
				// The slot is still "331A04.A" after the drop, the same as before it.
				TestCase.assertEquals("331A04.A", container.getLocSlot());
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class
						, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				TestCase.assertNotNull(workExecution);
				// After a rail load drop the work execution is expected to stop at CARRY_COMPLETE,
				// and the job list above is empty (totalCnt 0).
				TestCase.assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, workExecution.getMoveStageEnum());

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// After the drop the job step returns to IDLE, ready for the next job.
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}

			private void prepareData(final IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				Pool unassignedPool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(unassignedPool);
				// The CHE is put in the UNASSIGNED pool, the same pool name the login message
				// sends.
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, unassignedPool.getKey()), inContext);
				PointOfWork unassignedPointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED")
						, inContext);
				TestCase.assertNotNull(unassignedPointOfWork);
				// The dispatch mode is stored as the enum ordinal, so reordering PowDispatchMode
				// changes the value written here.
				DomainModelTestUtil.update(unassignedPointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long)PowDispatchMode.MANUAL.ordinal()), inContext);
				DomainModelTestUtil.createNewCheZone(inContext);
				// The move takes the container from "331A04.A" to "05082", the two PPOS values the
				// job list and dispatch checks look for.
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "05082", inContext);
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
				Map<MetafieldId, Object> workInstructionValues = new HashMap<>();
				// LOC_TYPE 'R', MOVE_KIND "RLOD" and LOC_ID "KGM01" turn the prepared move into
				// the rail load this flow carries.
				workInstructionValues.put(WorkInstructionBizMetafield.LOC_TYPE, 'R');
				workInstructionValues.put(WorkInstructionBizMetafield.MOVE_KIND, "RLOD");
				workInstructionValues.put(WorkInstructionBizMetafield.LOC_ID, "KGM01");
				// These values are applied after prepareMove, so they overwrite whatever
				// prepareMove set for the same fields.
				DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_1, workInstructionValues, inContext);
			}
		};
		// initAndExecute sets up the cache and runs execute above.
		template.initAndExecute();
	}

  @Test
  public void testRMGRefIDJobListNoSlotSetTruckInDifferentPoolWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();

        // Runs before login so the RMG is already in the UNASSIGNED pool and that point of work is
        // in manual dispatch when the login message names that pool.
        prepareData(context);
        // prepare RMG Che
        WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
        // Truck 724 is moved to pool K31, a different pool from the RMG, which is the case this
        // test covers; the Set step must still hand the container to it.
        prepareTruck(context, "724");
        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("K31"), context);
        TestCase.assertNotNull(pool);
        Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, context);
        TestCase.assertNotNull(truck);
        // Holds only the pool key, so the truck and pool must exist in the test data or the
        // asserts above fail first.
        DomainModelTestUtil.update(truck, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), context);
        // login
        assertLogin(context);
        // AVAL='A' makes the CHE available; without it the job list request below is not expected
        // to give FORM_JOB_LIST.
        assertBecomeAvailable(context);
        // job list
        assertJobList(context);
        // dispatch
        assertDispatchJob(context);
        // pick and set
        assertPDSLiftContainer(context);
        assertDropContainerNoSlot(context);
      }

      private void assertLogin(final IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        final Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che>" +
                "</message>";
        final Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      private void assertJobList(final IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <joblist fromEQID='TEST0000001' size='1'/>" +
                "  </che>" +
                "</message>";
        // Asks for one job starting from TEST0000001; the follow-up 2609 requests check that
        // exactly that move, with its from and to positions, is listed.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        // Get the job port list.
        inputMsg = "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "//joblist[@totalCnt='1']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='303A16.A']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        final CheECState ecState = che.getECState();
        // After listing jobs the RMG must still be idle in its job step but already working as a
        // CHE.
        TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
      }


      private void assertDispatchJob(IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='720' action='A'>" +
                "    <container EQID='TEST0000001'/>" +
                "  </che>" +
                "</message>";
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
        TestCase.assertNotNull(container);
        // The month argument of GregorianCalendar is zero-based, and 03 is the same int as 3.
        Calendar calendar = new GregorianCalendar(2008, 03, 23);
        Date yardInTime = calendar.getTime();
        // Yard in and yard out times are written straight into the container fields by name, so
        // renaming those fields breaks this test at run time rather than at compile time.
        Ecn4Util.setValue(container, "_yardInTime", yardInTime);

        // Yard out is set two days after yard in, so it always falls later.
        calendar.add(Calendar.DAY_OF_MONTH, 2);
        Date yardOutTime = calendar.getTime();
        Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

        // Dispatch moves the form to FORM_DISPATCH; the job stays listed with a work count of 1
        // until it is set.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

        // Get the job port list.
        final String expectedJobListMsg = "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";
        assertMessageRequestResponseXPath(expectedJobListMsg, "//work[@count='1']", inContext);
        assertMessageRequestResponseXPath(expectedJobListMsg, "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath(expectedJobListMsg, "//position[@PPOS='331A04.A']", inContext);
        assertMessageRequestResponseXPath(expectedJobListMsg, "//position[@PPOS='303A16.A']", inContext);
      }

      // The lift sends an empty PPOS and identifies the slot only by refID; the follow-up checks
      // still expect the planned positions 331A04.A and 303A16.A.
      private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
        // Do a Lift.
        final String inputMsg = "<message type='2635' MSID='8'>" +
                "  <che CHID='720' action='Lift' SPOS='2'>" +
                "    <position PPOS='' refID='Y.MAIN:AG.331.04.A' JPOS='CTR' />" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

        // Get the job PORT list.
        final String expectedJobListMsg = "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";
        assertMessageRequestResponseXPath(expectedJobListMsg, "//work[@count='1']", inContext);
        assertMessageRequestResponseXPath(expectedJobListMsg, "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath(expectedJobListMsg, "//position[@PPOS='331A04.A']", inContext);
        assertMessageRequestResponseXPath(expectedJobListMsg, "//position[@PPOS='303A16.A']", inContext);
        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
      }

      // The set sends both PPOS and refID empty, so no yard slot is given; the container is placed
      // on truck 724 at truck position 1 instead.
      private void assertDropContainerNoSlot(IEcn4Context inContext) throws Exception {
        // Place work onto the truck and expect to get Job List.
        final String inputMsg = "<message type='2635' MSID='8'>" +
                "  <che CHID='720' action='Set'>" +
                "    <position PPOS=''  refID='' TKPS='1' CHID='724' JPOS='CTR' />" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        // Verify if there is no work.
        final String expectedJobListMsg = "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";
        // After the set the RMG has no work left, so the job list count drops to 0.
        assertMessageRequestResponseXPath(expectedJobListMsg, "//joblist[@totalCnt='0']", inContext);
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
        TestCase.assertNotNull(container);
        // Verify the work instruction's move stage.
        final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);
        final WorkExecution workExecution = workInstruction.getWorkExecution();
        final WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
        // The move is not complete after the drop onto the truck; the work instruction is expected
        // to be in CARRY_UNDERWAY.
        TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, moveStage);
        // The truck, not the RMG, is expected to be told to carry the laden container to its
        // destination.
        assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
        // verify Job Step Status on RMG ECState
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        // The RMG returns to idle once the container is off it.
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
        // verify Job Step Status on the truck
        Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"),inContext);
        TestCase.assertNotNull(truck);
        // The truck's job step moves on to heading for the row to drop the container.
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, truck.getCheECState().getJobStepStateEnum());
      }

      private void prepareData(final IEcn4Context inContext) {
        // Uses the same key "720" that the messages send as CHID.
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);
        final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pool);

        // The update writes only the pool field, given as the pool's key.
        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

        // Set to manual dispatch
        final PointOfWork pointOfWork  = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pointOfWork);
        // The dispatch mode is stored as the enum ordinal in a Long, so reordering PowDispatchMode
        // changes the value written here.
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);

        // Prepare zone.
        DomainModelTestUtil.createNewCheZone(inContext);
        // Prepare move
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A",
                WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);

        // Set prioritization for the work instruction.
        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
      }

    };
    // initAndExecute sets up the cache for TestConfiguration.DEFAULT and then calls execute.
    template.initAndExecute();
  }

    /**
     * This covers an RMG yard move end to end: the truck is given the job, the RMG lifts using
     * only the refID, then sets the container with no slot. The set is expected to land the
     * container on truck 724.
     */
    @Test
    public void testRMGRefIDJobListNoSlotConfirmTruckWorkFlow() {
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                // The order of steps matters. The data and truck must exist before the RMG is
                // prepared. The truck must hold the job before the RMG logs in, and each form
                // transition (login, available, job list, dispatch, lift, set) depends on the
                // state left by the step before it.
                IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                // Truck 724 is the carrier that the RMG hands the container to on the final Set.
                // Its job-step state is checked both at the start and at the end of the flow.
                prepareTruck(context, "724");
                // The RMG is prepared under the same natural key "720" that CHE_NATURAL_KEY holds,
                // so prepareData and this call act on the same CHE.
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                assertReceiveJobOnTruck724(context);
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertPDSLiftContainer(context);
                assertDropContainerNoSlot(context);
            }

            private void assertReceiveJobOnTruck724(@NotNull IEcn4Context inContext) throws Exception {
                // This is the unsolicited form expected once the work is dispatched to the truck.
                // Its ack='N' and MSID='-1' set it apart from the ping reply below, which echoes
                // the request's MSID='8' with ack='Y'.
                String outputMsgPush = "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='N' MSID='-1'>" +
                        "  <che CHID='724' equipType='TRUCK' MTEU='2' DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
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
                        "    <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>" +
                        "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
                        "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590'" +
                        "            LOPR='MSK' TRKC=''          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK=''" +
                        "            JPOS='CTR' PUTJPOS='CTR'  DWTS='0' />" +
                        "        <position PPOS='331A04.A' refID='Y.MAIN:AG.331.04.A' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A' />" +
                        "        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
                        "      </job>" +
                        "    </work>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";
                String outputMsgPing = "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
                        "  <che CHID='724' equipType='TRUCK' MTEU='2' DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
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
                        "    <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>" +
                        "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
                        "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
                        "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK=''" +
                        " JPOS='CTR' PUTJPOS='CTR'  DWTS='0'/>" +
                        "        <position PPOS='331A04.A' refID='Y.MAIN:AG.331.04.A' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A' />" +
                        "        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'  />" +
                        "      </job>" +
                        "    </work>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";

                // The pushed form is checked first. A type 2609 ping from the truck must then
                // return the same form content, which shows the server's stored state matches what
                // it pushed.
                assertFormAfterDispatch(CHE_724_NK,
                        Arrays.asList(new IKeyHolder[]{WORK_INSTRUCTION_KEY_HOLDER_1}),
                        outputMsgPush,
                        "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        outputMsgPing,
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                TestCase.assertNotNull(che);
                // After taking the job, the truck should be heading to the row to collect the
                // container that the RMG will load.
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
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
                // The idle request filters the job list by fromEQID, so the reply should be a job
                // list containing only the one planned container.
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);
                // Each 2609 ping re-reads the current form for CHE 720, so every check below runs
                // against the same job-list state rather than advancing it.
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
                        "//position[@PPOS='303A16.A']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // Asking for the job list only shows work and does not take it, so the RMG stays
                // idle while already logged in as working.
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                // Setting yard in and yard out time
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
                TestCase.assertNotNull(container);
                // GregorianCalendar months are zero-based, so month 3 here is April; yard-in is
                // therefore 23 April 2008, not 23 March.
                Calendar calendar = new GregorianCalendar(2008, 3, 23);
                Date yardInTime = calendar.getTime();
                // The yard-in and yard-out times are written straight onto the fields named as
                // strings, so renaming those fields in Container breaks this step at run time, not
                // at compile time.
                Ecn4Util.setValue(container, "_yardInTime", yardInTime);

                // Yard-out is two calendar days after yard-in, e.g. 23 April becomes 25 April. The
                // same calendar instance is reused, so this add must come after yardInTime has
                // been captured, or both dates would shift.
                calendar.add(Calendar.DAY_OF_MONTH, 2);
                Date yardOutTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

                // Choosing the container from the job list with action 'A' dispatches it, so the
                // next form should be the dispatch form holding that single job.
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_DISPATCH']",
                        inContext);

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
                        "//position[@PPOS='331A04.A']",
                        inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//position[@PPOS='303A16.A']",
                        inContext);
            }

            private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Lift' SPOS='2'>" +
                        "    <position PPOS='' refID='Y.MAIN:AG.331.04.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                // A successful lift moves the RMG to the lifted form while the same job, with both
                // of its positions, stays attached.
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_DISPATCH_LIFTED']",
                        inContext);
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
                        "//position[@PPOS='331A04.A']",
                        inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//position[@PPOS='303A16.A']",
                        inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            private void assertDropContainerNoSlot(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Set'>" +
                        "    <position PPOS=''  refID='' TKPS='1' JPOS='CTR'  />" +
                        "  </che>" +
                        "</message>";
                // After the Set, the RMG has no job left and returns to the job-list form.
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
                // The move is now being carried by the truck, so the work execution should be in
                // the carry stage instead of being complete.
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, moveStage);

                // The handover is expected to push the laden-to-destination form to truck 724
                // without any request from it.
                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

                Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(truck);
                // The truck now holds the container, so its step moves from collecting to driving
                // to the drop row.
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, truck.getCheECState().getJobStepStateEnum());
            }

            private void prepareData(IEcn4Context inContext) {
                // Set pool to che
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // The RMG is put in the UNASSIGNED pool, which matches the pool named in the login
                // and in the expected truck form.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                // Sets pow dispatch mode to manual
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode is stored as the enum ordinal wrapped in a Long, so reordering
                // the PowDispatchMode constants changes which mode this test actually sets.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);

                // create che zone
                DomainModelTestUtil.createNewCheZone(inContext);

                // Preparing work
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);

                /* Set prioritization value of the work instruction */
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }

        };
        // The execute body above runs only inside this call, against a freshly initialised cache
        // built from the default configuration.
        cacheTemplate.initAndExecute();
    }

    // ------------------------------------------------------------
    // Public test methods
    // ------------------------------------------------------------

    @Test
    public void testRMGRefIDJobListNoSlotSetNotWorkingWorkFlow() {
        // All steps share one cache context and must run in this order, because each message
        // relies on the CHE state left by the one before it: logged in, then available, then job
        // list, then dispatched, then lifted, then dropped.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertPDSLiftContainer(context);
                assertDropContainerNoSlot(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                // AVAL 'L' stands for the login step here, and the CHE joins pool UNASSIGNED,
                // matching the pool given to it in prepareData.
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
                // Sent from FORM_UNAVAILABLE with AVAL 'A' so the CHE becomes available before it
                // asks for work.
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                // The job list request is scoped to container TEST0000001 with size 1, so it
                // should return exactly the one prepared job.
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                // Each type 2609 request asks again for the CHE's current form, and each is
                // checked against one XPath; the responses must still list the single job with
                // both its from and to positions.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='303A16.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // Showing the job list leaves the job step idle, yet the CHE already counts as
                // working once it has become available.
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
                // Month is zero-based in GregorianCalendar, so 3 means April; the yard-in date is
                // the 23rd of April and yard-out lands two days later, on the 25th.
                Calendar calendar = new GregorianCalendar(2008, 3, 23);
                Date yardInTime = calendar.getTime();
                // Yard-in and yard-out times are written straight into the container's fields by
                // name before dispatch, so the dispatch response is built from fixed dates;
                // renaming those fields breaks this step at run time, not at compile time.
                Ecn4Util.setValue(container, "_yardInTime", yardInTime);
                calendar.add(Calendar.DAY_OF_MONTH, 2);
                Date yardOutTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='303A16.A']", inContext);
            }

            private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
                // The lift names its position only by refID, with PPOS left empty, so the lifted
                // position has to be resolved from the reference ID; this is what the suite tests.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Lift' SPOS='2'>" +
                        "    <position PPOS='' refID='Y.MAIN:AG.331.04.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='303A16.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            private void assertDropContainerNoSlot(IEcn4Context inContext) throws Exception {
                // The drop gives an empty PPOS and an empty refID with CHID 724 and TKPS 1, so
                // there is no yard slot and the container goes onto truck 724 instead, which is
                // the no-slot case this test covers.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Set'>" +
                        "    <position PPOS='' TKPS='1'  refID='' CHID='724' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                // Once the container is set on the truck, the RMG goes back to the job list, and
                // the list is now empty.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='0']", inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
                // After a drop with no slot the move is still in the carry stage, because the
                // container now sits on the truck rather than at its planned destination.
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, moveStage);
                // Truck 724 must get a broadcast that opens FORM_LOGIN, since it has been given a
                // container while it has no session in this scenario.
                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_LOGIN"), inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

                Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(truck);
                // The truck now holds the container, so its job step moves to laden-to-row while
                // the RMG returns to idle.
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, truck.getCheECState().getJobStepStateEnum());
            }

            // Setup must run before prepareRMG and before any message: CHE 720 goes into the
            // UNASSIGNED pool, the UNASSIGNED point of work is set to manual dispatch, and one
            // move of TEST0000001 from 331A04.A to 303A16.A is created under the fixed work
            // instruction key.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                PointOfWork pointOfWork =
                        DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode is stored as the enum ordinal in a Long, so reordering
                // PowDispatchMode changes the value written here.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                        Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);
                DomainModelTestUtil.createNewCheZone(inContext);
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1,
                        "303A16.A", inContext);
                // The work instruction gets prioritization value 'D' before the job list is asked
                // for.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testRMGPdsLiftAndTruckLicenseWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // Data must be in place before prepareRMG and before the first message, since
                // login, job list and lift all look up the work instruction and the truck license
                // set here.
                prepareData(context);

                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

                // The steps run in order: login, become available, request the job list, then
                // lift. Each message relies on the state the previous one leaves on CHE 720.
                assertLogin(context);

                assertBecomeAvailable(context);

                assertJobList(context);

                assertPDSNoSlotLiftContainer(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                // The pool named at login must match the pool assigned to the CHE in prepareData.
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);

                assertNotNull(outputMessage);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);

                assertNotNull(outputMessage);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                //part of job
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='TIP']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                CheECState ecState = che.getECState();
                // After the job list is sent, the CHE is expected to be IDLE in its job step while
                // its overall status is WORKING.
                assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertPDSNoSlotLiftContainer(IEcn4Context inContext) throws Exception {
                // The lift names the truck through TRKL with PPOS='NO_SLOT'; the value must equal
                // the GATE_TRUCK_LICENSE stored on the work instruction in prepareData, or no
                // FORM_DISPATCH_LIFTED reply is expected.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='NO_SLOT' TRKL='TRUCK01' />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                //part of job
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='TIP']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
            }

            private void prepareData(IEcn4Context inContext) {

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                assertNotNull(pool);
                // The CHE is placed in the UNASSIGNED pool, the same pool named in the login
                // message.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                assertNotNull(pointOfWork);
                // Dispatch mode is stored as a Long of the enum ordinal, so reordering
                // PowDispatchMode changes the value written here.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);

                // Create a move TIP -> 331A04.A for container TEST0000001.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "TIP", WORK_INSTRUCTION_KEY_HOLDER_1, "331A04.A", inContext);

                // Set the container position's loc type to 'T'.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                assertNotNull(container);
                ContainerPosition position = container.getContainerPosition();
                assertNotNull(position);
                // The loc type is written as a Character, so the map is typed explicitly to accept
                // it.
                DomainModelTestUtil.update(position, Collections.<MetafieldId, Object>singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'T'), inContext);

                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                assertNotNull(wi1);
                // The move kind is set to RECV after prepareMove, so this value replaces whatever
                // prepareMove stored; it is the receive flow that the lift by truck license
                // exercises.
                DomainModelTestUtil.update(wi1, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.name()), inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);

                Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                // The truck license here is what both lift messages use to find this job:
                // TRKL='TRUCK01' in the first test and the TRUCK01 inside refID in the second.
                // Changing one without the other breaks the lift assertions.
                map.put(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "TRUCK01");
                map.put(WorkInstructionBizMetafield.GATE_BAT_NUMBER, "1773");
                // The license and batch number are written in one update on the work instruction.
                DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_1, map, inContext);
            }
        };

        template.initAndExecute();
    }

    // Same as testRMGPdsLiftAndTruckLicenseWorkFlow, but the lift identifies the truck by refID.
    @Test
    public void testRMGRefIDRecvPdsJobListLiftWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // Data must be in place before prepareRMG and before the first message, since the
                // later messages depend on the work instruction and truck license set here.
                prepareData(context);

                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

                // The steps run in order: login, become available, request the job list, then
                // lift. Each message relies on the state the previous one leaves on CHE 720.
                assertLogin(context);

                assertBecomeAvailable(context);

                assertJobList(context);

                assertPDSNoSlotLiftContainer(context);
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

                assertNotNull(outputMessage);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);

                assertNotNull(outputMessage);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                //part of job
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='TIP']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                CheECState ecState = che.getECState();
                // After the job list is sent, the CHE is expected to be IDLE in its job step while
                // its overall status is WORKING.
                assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertPDSNoSlotLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='' refID='T.MAIN:TRUCK01...1' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                //part of job
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='TIP']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
            }

            private void prepareData(IEcn4Context inContext) {

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                assertNotNull(pointOfWork);
                // Dispatch mode is stored as a Long of the enum ordinal, so reordering
                // PowDispatchMode changes the value written here.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);

                // Create a move TIP -> 331A04.A for container TEST0000001.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "TIP", WORK_INSTRUCTION_KEY_HOLDER_1, "331A04.A", inContext);

                // Set the container position's loc type to 'T'.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                assertNotNull(container);
                ContainerPosition position = container.getContainerPosition();
                assertNotNull(position);
                DomainModelTestUtil.update(position, Collections.<MetafieldId, Object>singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'T'), inContext);

                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                assertNotNull(wi1);
                // The move kind is set to RECV after prepareMove, so this value replaces whatever
                // prepareMove stored.
                DomainModelTestUtil.update(wi1, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.name()), inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);

                Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                // Must stay equal to the TRUCK01 inside the refID sent by
                // assertPDSNoSlotLiftContainer, which is the only truck identifier that lift
                // message carries.
                map.put(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "TRUCK01");
                map.put(WorkInstructionBizMetafield.GATE_BAT_NUMBER, "1773");
                DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_1, map, inContext);
            }
        };

        template.initAndExecute();
    }

    @Test(enabled = true)
    public void testRMGRefID2x20RecvPdsJobListLiftWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                //prepare data
                prepareData(context);

                // This key must match CHE_NATURAL_KEY, because prepareData has already moved that
                // CHE into the UNASSIGNED pool.
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

                //Log in the RMG 720
                assertLogin(context);

                // Assert: become available.
                assertBecomeAvailable(context);

                // The job list is only requested after the CHE has become available, so the order
                // of these steps matters.
                assertJobList(context);

                //test PDS no slot pick up a container for RMG
                assertPDSNoSlotLiftContainer(context);

            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                // The pool name in the login must match the pool assigned to the CHE in
                // prepareData.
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
                // The first reply must switch to the job list form, and it must show the first
                // prepared container moving from TIP to 331A04.A.
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);
                // Each follow-up message of this type sends the CHE again and checks one more
                // element of its current reply.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//position[@PPOS='TIP']",
                        inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//position[@PPOS='331A04.A']",
                        inContext);

                // After the job list is shown, the CHE must still be IDLE in its job step while
                // its status is WORKING.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertPDSNoSlotLiftContainer(IEcn4Context inContext) throws Exception {
                // PPOS is empty, so the container can only be found through refID. That refID
                // contains TRKLIC, the gate truck license written onto both work instructions in
                // prepareData.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='' refID='T.MAIN:TRKLIC...1' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                // A lift that matches by reference must first ask the driver to confirm the
                // container.
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_CONFIRM_CONTAINER']",
                        inContext);

                // Two options are offered because both work instructions carry the same truck
                // license and are both RECV moves. If either of those values changes, this count
                // changes too.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "/message[che/option-list/@count='2']",
                        inContext);

                // Both candidate containers must appear in the reply. The next assertion checks
                // the second one.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//container[@EQID='TEST0000002']",
                        inContext);
            }


            // Work instructions must exist before their move kind, priority and gate fields are
            // updated, so prepareMove runs first.
            private void prepareData(IEcn4Context inContext) {

                //Find the che
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);

                // The pool is stored by its key, not by its name.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                //set the point of work to manual dispatch
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode is stored as the enum ordinal widened to long. Reordering
                // PowDispatchMode would change the stored value.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

                //Create a che zone
                DomainModelTestUtil.createNewCheZone(inContext);

                //prepare work instructions

                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "TIP", WORK_INSTRUCTION_KEY_HOLDER_1, "331A04.A", inContext);
                // The second move goes to a different yard slot but comes from the same TIP
                // position, so both moves compete for the same lift.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2,"TIP", WORK_INSTRUCTION_KEY_HOLDER_2, "331A07.A", inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                ContainerPosition position = container.getContainerPosition();
                TestCase.assertNotNull(position);
                // The location type of the container position is set to 'T'.
                DomainModelTestUtil.update(position, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'T'), inContext);

                container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                position = container.getContainerPosition();
                TestCase.assertNotNull(position);
                DomainModelTestUtil.update(position, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'T'), inContext);

                //Set the PDS move type as RECV
                WorkInstruction workInstruction =DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,WORK_INSTRUCTION_KEY_HOLDER_1.getKey(),inContext);
                TestCase.assertNotNull(workInstruction);
                DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.name()), inContext);
                // Both work instructions get the same prioritization value, so neither is
                // preferred over the other when the choice is offered.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1,'D',inContext);

                //Set the PDS move type as RECV
                workInstruction =DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,WORK_INSTRUCTION_KEY_HOLDER_2.getKey(),inContext);
                TestCase.assertNotNull(workInstruction);
                DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.name()), inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_2,'D',inContext);

                // One shared map gives both work instructions an identical gate truck license and
                // BAT number, which lets the refID lookup match both.
                Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                map.put(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "TRKLIC");
                map.put(WorkInstructionBizMetafield.GATE_BAT_NUMBER, "1773");

                DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_1, map, inContext);
                DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_2, map, inContext);
            }
        };
        // Running the template calls execute with a bootstrapped context.
        template.initAndExecute();
    }

    //-------------------------------------------------------------------
    // Private helper methods for TRUCK

    private void prepareTruck(@NotNull IEcn4Context inContext, String inEqid) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inEqid), inContext);
        assertNotNull(che);
        //Set Equipment Kind and Mode
        Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
        Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
        //Log in the truck
        loginEquipment(inEqid, inContext);
        //Truck is available with CHASSIS attached
        becomeAvailableTruckEquipmentChassisAttached(inEqid, inContext);
    }

    // Logs in the given equipment into the UNASSIGNED pool and expects a non-null reply.
    private void loginEquipment(@NotNull String inEqid, @NotNull IEcn4Context inContext) {
        //Log in the equipment
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='" + inEqid + "'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    // Sends an availability message from the truck unavailable form with TRAL='Y', which the
    // comment above treats as a chassis being attached.
    private void becomeAvailableTruckEquipmentChassisAttached(@NotNull String  inEqid, @NotNull IEcn4Context inContext) {
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inEqid + "' TRAL='Y'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }
}
