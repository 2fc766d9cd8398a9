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
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import java.util.Collections;
import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import java.util.HashMap;
import java.util.Map;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import java.io.IOException;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.xml.sax.SAXException;
import com.talbero.ecn4.model.impl.CheKind;
import java.util.Arrays;
import org.jdom.Document;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import org.jetbrains.annotations.NonNls;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.memory.impl.TaskQueue;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.model.impl.Car;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.XpsObject;
import static junit.framework.TestCase.assertEquals;
import static junit.framework.TestCase.assertNotNull;


/**
 * RMG PDS work-flow test that drives an XML RDT command form through login, availability, job list,
 * dispatch, lift and drop steps, checking the replies and the domain state after each.
 */
@Test (groups = "xmlrdt")
public class RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {


    // The RMG with this CHID is the one every message below addresses as CHID='720'; changing one
    // without the others makes the lookups and replies disagree.
    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
    // Key of the work instruction created in prepareData; the dispatch and lift steps load it back
    // by this same key to check its move stage.
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");


    /*
    * Verify that a Rmg can get pulled and driven by login and pds through a standard work flow.
    */
    @Test
    public void testRMGPdsJobListWorkFlow() {

        // The anonymous template runs execute against a bootstrapped context; all steps share that
        // context, so each step sees the state the previous one left.
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();
                // Data must be prepared before the RMG is set up and before login, because login
                // replies with the pool's point-of-work list and the job list needs the work
                // instruction to exist.
                prepareData(context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

                // The steps run in work-flow order: each message's formId names the form the
                // previous reply moved the CHE to, so reordering them breaks the expected replies.
                assertLogin(context);

                assertBecomeAvailable(context);

                assertJobList(context);

                assertDispatchJob(context);

                assertPdsLiftContainer(context);

                assertDropContainer(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {

                //Login
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                // Kept as a reference of the full reply; only the formId is checked through the
                // XPath below.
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

                // Assert that the login leads to the unavailable form
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {

                // Become Available
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                // Reference reply only; the check below tests nothing beyond the formId.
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

                // Assert that becoming available leads to the idle form
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {

                //Job List
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                // Assert that we have retrieved a joblist
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                //Assert that the job list holds one job
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//joblist[@totalCnt='1']", inContext);

                // After the job list is shown the CHE must be working but still idle in its job
                // step, since no job has been taken yet.
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {

                // Action 'A' on the job list picks the container planned in prepareData, which
                // moves the CHE to the dispatch form.
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                // Assert that the job has been dispatched
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                //Assert that there is one work item
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);

                //Assert that container has been assigned to the Rmg
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);

                //Assert that source and destination positions are present
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04.A']", inContext);
                // Both the source slot and the destination slot of the planned move must appear in
                // the CHE's work.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='303A16.A']", inContext);


                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                final WorkExecution workExecution = workInstruction.getWorkExecution();
                WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
                // A plain Java assert, checked only when assertions are enabled in the JVM, unlike
                // the TestCase checks.
                assert (WorkExecutionMoveStage.PLANNED.equals(moveStage));

            }

            private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {

                // Lift at the source slot of the planned move; the slot must match the one given
                // to prepareMove.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='2'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

                // Assert that the container has been lifted
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                //Assert that there is one work item
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);

                //Assert that container has been assigned to the Rmg
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);

                //Assert that source and destination positions are present
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='303A16.A']", inContext);


                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                final WorkExecution workExecution = workInstruction.getWorkExecution();
                WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
                // The move stage is still expected to be planned after the lift, the same as after
                // dispatch.
                assert (WorkExecutionMoveStage.PLANNED.equals(moveStage));
            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {

                //Drop the container at destination position
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A16.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

                // The container is read before the drop so its slot can be compared before and
                // after; it must still sit at the source slot.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.A", container.getLocSlot());

                // Assert that the drop returns to the job list
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                // Assert We have completed the job and updated the final position.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//joblist[@totalCnt='0']", inContext);
                // The same container object is checked again after the drop, so this passes only
                // if the drop updated the instance already held.
                TestCase.assertEquals("303A16.A", container.getLocSlot());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // Completing the only job returns the CHE to an idle job step with an empty job
                // list.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            // Puts the RMG into the UNASSIGNED pool, sets that point of work to manual dispatch,
            // adds a zone and plans one move from 331A04.A to 303A16.A.
            private void prepareData(IEcn4Context inContext) {

                // Assign Rmg to Pool
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // Links the CHE to the pool by the pool's key, so the login reply lists that
                // pool's points of work.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                //Set the point of work dispatch mode to manual
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode field is stored as a long, so the enum's ordinal is used;
                // reordering PowDispatchMode would change the stored value.
                DomainModelTestUtil.update(pointOfWork,Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,(long)PowDispatchMode.MANUAL.ordinal()), inContext);

                //Create a new zone for RMG to work in.
                DomainModelTestUtil.createNewCheZone(inContext);

                // Prepare a new manual Work Instruction.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
                // The prioritization value is set on the same work instruction key used for the
                // move, after the move exists.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }
        };

        // Sets up the cache and then runs execute; the whole work flow runs inside this call.
        cacheTemplate.initAndExecute();
    }

    @Test
    public void testRMGSelfCompleteModePdsJobListWorkFlow() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
					throws Exception {
 
				IEcn4Context context = inBootstrap.getContext();
               prepareData(context);

                // Set RMG to PDS Self Complete mode.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
                TestCase.assertNotNull(che);
                WorkFlowTestUtil.prepareRMG(CHE_720_NK,context);
                // The operating mode is written straight into the field as the enum ordinal
                // widened to long, after prepareRMG, so the crane is already in self-complete mode
                // when the login message arrives.
                Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.SELF_COMPLETE.ordinal());

                // These steps must run in this order because each one sends a form that is only
                // valid in the state left by the step before: login, then available, job list,
                // dispatch, lift, drop.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertPdsLiftContainer(context);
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

                // Only the formId of the reply is checked, so the other attributes in outputMsg
                // are not compared.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                final String outputMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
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

                // Becoming available must move the CHE from the unavailable form to the idle form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }
            private void assertJobList(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                // The job list is requested starting from the test container with size 1, so
                // exactly one job is expected in the total count.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                // A type 2609 message only names the CHE. Each XPath below checks one part of the
                // returned state rather than the whole reply.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='1']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // Building the job list must leave the job step IDLE and the CHE WORKING; nothing
                // is dispatched yet.
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }
            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                // Choosing the container with action A must open the dispatch form. The work list
                // then holds one item naming both the source and the target position.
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

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
                // After dispatch the move must still be PLANNED; only the lift in the next step
                // moves it on.
                assert WorkExecutionMoveStage.PLANNED.equals(moveStage);
            }

            private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='2'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

                // The lift names the source slot from prepareMove. The reply must be the lifted
                // form, and the work still holds both positions.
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

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
                // After the lift the move stage must be CARRY_UNDERWAY, while the work list below
                // still shows the single job with both positions.
                assert WorkExecutionMoveStage.CARRY_UNDERWAY.equals(moveStage);
            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A16.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // The container is read before the drop so the slot can be checked on both sides
                // of it. It must still be at the source slot set by prepareMove.
                TestCase.assertEquals("331A04.A", container.getLocSlot());

                // Dropping at the target slot completes the move in self-complete mode, so the
                // reply goes back to the job list and the list becomes empty.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='0']", inContext);

                // The same container object read before the drop is checked again here, so the
                // drop has to update the loaded object in place for this to see the new slot.
                TestCase.assertEquals("303A16.A", container.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // After the drop the CHE must be back at an IDLE job step, ready for the next job.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }


            private void prepareData(IEcn4Context inContext) {

                // Attach CHE to UNASSIGNED
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"),
                        inContext);
                TestCase.assertNotNull(pool);
                // The CHE must belong to the UNASSIGNED pool before login, because the login
                // message names that pool and the reply lists its points of work.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()),
                        inContext);

                // Set UNASSIGNED POW to Manual dispatch mode.
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // Dispatch mode is stored as the enum ordinal boxed to Long. Manual mode matches
                // the mode='Manual' entries expected in the login reply.
                DomainModelTestUtil.update(pointOfWork,
                        Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                                Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);

                // Create a generic test cheZone
                DomainModelTestUtil.createNewCheZone(inContext);

                // This creates the single move used by every later step: the container goes from
                // 331A04.A to 303A16.A under WORK_INSTRUCTION_KEY_HOLDER_1. The lift and drop
                // messages must use these same two slots.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A",WORK_INSTRUCTION_KEY_HOLDER_1,
                        "303A16.A", inContext);

                // Set the prioritization value of the WI
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);

            }
        };
        // This builds the cache from the default test configuration and then runs execute above
        // against it.
        template.initAndExecute();
    }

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


	@Test
	public void testRMGPdsLiftFromJobListContainer2PlansWorkFlow() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context inContext = inBootstrap.getContext();
				prepareData(inContext);
				// The CHE must be in the UNASSIGNED pool before it is set up as an RMG, so
				// prepareData runs first.
				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), inContext);
				// The steps run in order, and each one depends on the CHE state left by the step
				// before.
				assertLogin(inContext);
				assertBecomeAvailable(inContext);
				assertJobList(inContext);
				assertPdsLiftContainer(inContext);
				assertDropContainer(inContext);
			}

			private void assertLogin(IEcn4Context inContext) throws Exception{
				// Logging in with AVAL='L' leaves the CHE unavailable, so the response is expected
				// on FORM_UNAVAILABLE.
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				// The expected response is kept for reference only; the check below matches just
				// the form id.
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
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception{
				// AVAL='A' moves the CHE from unavailable to working, which should bring up the
				// idle form.
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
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

			private void assertJobList(IEcn4Context inContext) throws Exception{
				// The job list is requested starting from the container prepared in prepareData,
				// so exactly one job is expected back.
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='TEST0000001' size='1'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				// Message type 2609 queries the CHE's current state; totalCnt of 1 confirms the
				// single prepared move is the only job offered.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
						"//joblist[@totalCnt='1']", inContext);
				
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception{
				// SPOS='2' lifts from a position chosen by the operator rather than from the
				// dispatched job, which is what makes this a PDS lift.
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='L' SPOS='2'>" +
						"    <position PPOS='331A04.A' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

				// After the lift the state must show one unit of work carrying the container, with
				// both its current slot and its planned destination slot.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04.A']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='303A16.A']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
				                                                                                   WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);

				WorkExecution workExecution = workInstruction.getWorkExecution();
				// The lift must mark the work execution as dispatched; a lift that skipped
				// dispatch would leave this flag false.
				TestCase.assertTrue(workExecution.getEcStateDispatch());

			}

			private void assertDropContainer(IEcn4Context inContext) throws Exception{
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='303A16.A' JPOS='CTR' />" +
						"  </che>" +
						"</message>";

				// The container is read before the drop so the same object can be checked to move
				// from its origin slot to its destination slot.
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(container);
				TestCase.assertEquals("331A04.A",container.getLocSlot());

				// A drop that completes the only job returns the CHE to the job list form, now
				// with no jobs left.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
				                             "//joblist[@totalCnt='0']", inContext);

				// This checks the object fetched before the drop, so it relies on the cache
				// updating that same instance rather than replacing it.
				TestCase.assertEquals("303A16.A",container.getLocSlot());

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// The CHE must be back at IDLE after the drop, the same job step state it had
				// before the lift.
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}

			// Builds the yard state the workflow depends on: a CHE in the UNASSIGNED pool, a
			// manual point of work, and one move from 331A04.A to 303A16.A.
			private void prepareData(IEcn4Context inContext){
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);

				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"),
				                                                                    inContext);
				TestCase.assertNotNull(pool);
				DomainModelTestUtil.update(che,
				                           Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()),
				                           inContext);

				PointOfWork pow = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pow);
				// The dispatch mode is stored as the enum ordinal, so reordering PowDispatchMode
				// would change the stored value.
				DomainModelTestUtil.update(pow,
				                                                                        Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
				                                                                                                 (long) PowDispatchMode.MANUAL.ordinal()),
				                           inContext);
				DomainModelTestUtil.createNewCheZone(inContext);
				// The move's origin and destination slots must match the PPOS values used in the
				// lift and drop messages.
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				assert container != null;

				// The work execution and the work instruction share key 50000, which links them.
				DomainModelTestUtil.createNewWorkExecution(inContext, 50000L);

				WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inContext);
				TestCase.assertNotNull(workQueue);

				// SEQUENCE and MOVE_NUMBER of 2 are arbitrary, but the work instruction needs a
				// container and a queue reference to be listed for the CHE.
				Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
				// The container key is stored as both GKEY and PKEY so that either field can find
				// the container.
				values.put(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey());
				values.put(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey());
				values.put(WorkInstructionBizMetafield.SEQUENCE, 2L);
				values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2D);
				values.put(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey());
				values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 1L);
				DomainModelTestUtil.createNewWorkInstruction(inContext, 50000L, values);
			}

		};

		template.initAndExecute();
	}

    @Test
    public void testRMGPdsLiftPlanToProtectedBinWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                // This runs after prepareData, which already prepared the same container and work
                // instruction with destination 303A16.A. Calling it again here sets the
                // destination to M27F30.A, which is the position the lift step checks for.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "M27F30.A", context);
                // Gives the work instruction prioritization value 'D' again after the move is
                // re-prepared.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                // Prepares truck 724 before the lift. The drop step later targets CHID 724 and
                // checks that truck's state.
                prepareTruck(context, "724");
                // PDS - get protected bin job
                assertPdsLiftContainerPlanToProtectedBin(context);
                assertDropContainerOnTruck724(context);
            }

            // Drops the container onto truck 724 at tier position 1. Afterwards the job list for
            // CHE 720 must be empty. The work execution must be in CARRY_UNDERWAY rather than
            // finished, because the truck still has to carry the box onward.
            private void assertDropContainerOnTruck724(IEcn4Context inContext) throws Exception {
                String inputMsg;
                inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='NO_SLOT'  TKPS='1' CHID='724' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                                "//joblist[@totalCnt='0']",
                                inContext);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        WORK_INSTRUCTION_KEY_HOLDER_1.getKey(),
                        inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, moveStage);

                // The truck is told by broadcast to go laden to the destination. This matches its
                // job step moving to TO_ROW_TO_DROP_CNTR, while the RMG itself returns to IDLE.
                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
                Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(truck);
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, truck.getCheECState().getJobStepStateEnum());
            }

            // Logs CHE 720 in with availability L. The response must be FORM_UNAVAILABLE, because
            // a freshly logged-in CHE is not yet working.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                // The whole expected message is built here, but only the formId is asserted
                // through XPath below. The pool and POW details are not checked.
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
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            // Switches availability to A. The CHE must move to FORM_IDLE before the job list can
            // be requested.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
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

            // Requests the job list starting at container TEST0000001. Exactly one job is
            // expected, which is the single work instruction prepared for this test.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//joblist[@totalCnt='1']",
                        inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // The CHE stays IDLE with status WORKING until a lift is made. Viewing the job
                // list alone does not advance the job step.
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }


            // Lifts the container from its yard slot 331A04.A. The follow-up 2609 queries then
            // check that exactly one work item is shown and that it lists both the source slot and
            // the planned M27F30.A position. A dispatch flag set on the work execution confirms
            // that the lift was dispatched.
            private void assertPdsLiftContainerPlanToProtectedBin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='2'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//work[@count='1']",
                        inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000001']",
                        inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//position[@PPOS='331A04.A']",
                        inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//position[@PPOS='M27F30.A']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        WORK_INSTRUCTION_KEY_HOLDER_1.getKey(),
                        inContext);

                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertTrue(workExecution.getEcStateDispatch());
            }

            // Drops the container into a yard slot instead of onto a truck. It checks the slot
            // before the drop (331A04.A) and after it (303A16.A) on the same Container instance.
            // This only holds if that instance reflects updates made while the message is handled.
            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='NO_SLOT' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.A", container.getLocSlot());
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//joblist[@totalCnt='0']",
                        inContext);
                // 303A16.A is the destination written by prepareData. If prepareMove later sets a
                // different destination, this expected slot no longer matches.
                TestCase.assertEquals("303A16.A", container.getLocSlot());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }


            // Puts the CHE and its point of work into a known state before any move is prepared.
            // The CHE is assigned the UNASSIGNED pool, and that pool's POW is set to manual
            // dispatch. The login response is expected to list that POW as mode Manual.
            private void prepareData(IEcn4Context inContext) {
                // assign default pool to CHE
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                // configure POW dispatch mode manual
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode is stored as a long holding the enum ordinal. Reordering
                // PowDispatchMode constants would therefore change the stored value.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

                // A CHE zone is created before the move is prepared.
                DomainModelTestUtil.createNewCheZone(inContext);
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }
        };
        // Initializes the cache-backed context and then runs execute once inside it.
        template.initAndExecute();
    }

  /**
   * Drives an RMG swap-on-lift job list workflow through XML request and response checks,
   * covering login, availability, job list, dispatch, lift and drop.
   */
  @Test
  public void testRMGPdsSwapOnLiftJobListWorkFlow() {
    // All steps run inside one cache session in this order; each step depends on the CHE state
    // left by the one before.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        prepareData(context);
        // Runs after prepareData so the RMG setup sees the pool, dispatch mode and moves already
        // in place.
        WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
        assertLogin(context);
        assertBecomeAvailable(context);
        assertJobList(context);
        assertDispatchJob(context);
        assertLiftOtherContainer(context);
        assertDropContainer(context);
      }

      // Logging in with availability L lands the CHE on the unavailable form.
      private void assertLogin(final IEcn4Context inContext) throws Exception {
        String inputMsg = "" +
            "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";
        String outputMsg = "" +
            "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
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
            "  " +
            "</che></message>";
        // Only the form ID is checked; the full expected message above is kept for reference and
        // is not compared.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
      }

      // Availability A makes the CHE available and moves it to the idle form.
      private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
        String inputMsg = "" +
            "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
            "  </che>" +
            "</message>";
        String outputMsg = "" +
            "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
            "  <che CHID='720' equipType='RMG' status='Working' " +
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
            "  " +
            "</che></message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
      }

      private void assertJobList(final IEcn4Context inContext) throws Exception {
        String inputMsg = "" +
            "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <joblist fromEQID='TEST0000001' size='1'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        inputMsg = "" +
            "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>";
        // Type 2609 re-queries the CHE's current form without changing state; only one job is
        // expected even though two moves were prepared, since the request asked for a single job
        // starting at the first container.
        assertMessageRequestResponseXPath(inputMsg, "//joblist[@totalCnt='1']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();
        // Listing jobs leaves the CHE idle and working; nothing is dispatched until the next step.
        TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
      }

      private void assertDispatchJob(final IEcn4Context inContext) throws Exception {
        String inputMsg;
        inputMsg = "" +
            "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
            "  <che CHID='720' action='A'>" +
            "    <container EQID='TEST0000001'/>" +
            "  </che>" +
            "</message>";
        // Action A on the job list accepts the first container's move and moves the form to
        // FORM_DISPATCH.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

        inputMsg = "" +
            "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='303A16.A']", inContext);
      }

      private void assertLiftOtherContainer(final IEcn4Context inContext) throws Exception {
        String inputMsg;
        inputMsg = "" +
            "<message type='2635' MSID='8'>" +
            "  <che CHID='720' action='L' SPOS='2'>" +
            "    <position PPOS='331A02.A' JPOS='CTR' />" +
            "  </che>" +
            "</message>";
        // Lifting a container other than the dispatched one is the swap on lift: the expected form
        // is FORM_DISPATCH_LIFTED, and the follow-up query must now report the second container
        // and its move.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

        inputMsg = "" +
            "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>";
        // Work count stays at one after the swap, showing the lifted container replaced the
        // dispatched one instead of adding a second job.
        assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000002']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A02.A']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='303A12.A']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
      }

      private void assertDropContainer(final IEcn4Context inContext) throws Exception {
        String inputMsg;
        inputMsg = "" +
            "<message type='2635' MSID='8'>" +
            "  <che CHID='720' action='D'>" +
            "    <position PPOS='303A12.A' JPOS='CTR' />" +
            "  </che>" +
            "</message>";
        // The container is fetched before the drop message is sent so its slot can be checked on
        // both sides of the drop; the same object is read again afterwards, which only works if
        // the drop updates this instance in place.
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
        TestCase.assertNotNull(container);
        TestCase.assertEquals("331A02.A", container.getLocSlot());

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        inputMsg = "" +
            "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "//joblist[@totalCnt='1']", inContext);
        // After the drop the swapped container sits at the second move's destination rather than
        // its own source slot.
        TestCase.assertEquals("303A12.A", container.getLocSlot());
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        // Completing the drop returns the CHE to idle with one job still listed, the move that was
        // swapped out.
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }

      // Assigns the pool, sets manual dispatch, creates a CHE zone and prepares two moves that
      // share one prioritization value.
      private void prepareData(IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);
        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pool);
        // The CHE is put in the UNASSIGNED pool before login, because the login response is
        // expected to list that pool and its points of work.
        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pointOfWork);
        // The dispatch mode is stored as the enum ordinal widened to long, so reordering the
        // PowDispatchMode constants would silently change the value written here.
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

        DomainModelTestUtil.createNewCheZone(inContext);
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
        // The second move is what the lift step picks up: its source 331A02.A is lifted instead of
        // the dispatched 331A04.A, and its destination 303A12.A is where the drop lands, so these
        // slots must match the XML in the lift and drop steps.
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "331A02.A", WORK_INSTRUCTION_KEY_HOLDER_2, "303A12.A", inContext);
        // Both work instructions get the same prioritization value so neither outranks the other;
        // the job list and swap steps rely on the two moves being interchangeable.
        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_2, 'D', inContext);
      }
    };
    template.initAndExecute();
  }

    @Test
    public void testRMGPdsSwapOnLiftTwiceJobListWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                // Data must be prepared before the CHE is set up as an RMG and before the login
                // message, because the login reply already lists the pool and its points of work.
                prepareData(context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertLiftOtherContainer(context);
                assertDropContainer(context);
                // Dispatches TEST0000001 a second time. That job is still open because the first
                // lift swapped to the other container.
                assertDispatchJob(context);
                // Lifts TEST0000002 again, this time from the slot it was dropped into, so the
                // same container is moved back on a fresh plan.
                assertLiftSameContainer(context);
                assertDropSameContainer(context);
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
                // Only the form id of the reply is checked. The outputMsg string above is not
                // compared.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                final String outputMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
                        "  <che CHID='720' equipType='RMG' status='Working' " +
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
                // As with login, only the FORM_IDLE form id is checked, not the full expected
                // message.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                // Asks for a job list starting from TEST0000001 with size 1. The CHE must stay
                // IDLE and WORKING afterwards, because requesting the list does not start a job.
                final String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

                final CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                // Action 'A' on the job list picks TEST0000001. The follow-up queries then confirm
                // one work item with its planned from and to positions, 331A04.A and 303A16.A.
                final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                // Each type 2609 message re-requests the CHE's current form. One XPath is checked
                // per request, so each call asserts a single fact about that form.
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

            // The job dispatched was TEST0000001 from 331A04.A, but the lift is made at 331A02.A,
            // where TEST0000002 sits. The assertions expect the dispatch to swap onto TEST0000002
            // with its planned destination 303A12.A, still one work item.
            private void assertLiftOtherContainer(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='2'>" +
                        "    <position PPOS='331A02.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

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
                final String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A12.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                // The container is read before the drop so its slot can be checked on both sides
                // of the request: 331A02.A before, 303A12.A after. The second check reuses the
                // same object, so it relies on the drop updating that instance in place.
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A02.A", container.getLocSlot());
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                // After the first drop one job is still listed, the TEST0000001 move that the swap
                // left undone.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='1']", inContext);
                TestCase.assertEquals("303A12.A", container.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // Once the drop completes, the job step returns to IDLE, ready for the next
                // dispatch.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            private void assertLiftSameContainer(IEcn4Context inContext) throws Exception {
                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                final WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertNotNull(workExecution);
                // Resets the move stage of the second work instruction's execution to PLANNED so
                // the container, already dropped at 303A12.A, can be dispatched and lifted again
                // as a new move. Without this the second lift would find the work already past the
                // planned stage.
                DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, Long.valueOf(WorkExecutionMoveStage.PLANNED.getXpsOrdinal())), inContext);

                // Re-plans the second container in the reverse direction, from 303A12.A back to
                // 331A02.A, under the same work instruction key. The following lift and drop
                // assert exactly these two slots, so both calls must stay in step.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "303A12.A", WORK_INSTRUCTION_KEY_HOLDER_2, "331A02.A", inContext);

                final String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='2'>" +
                        "    <position PPOS='303A12.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000002']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='303A12.A']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A02.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            private void assertDropSameContainer(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='331A02.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                // Same before-and-after slot check as the first drop, with the slots reversed:
                // 303A12.A before the drop, 331A02.A after it.
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("303A12.A", container.getLocSlot());
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                // One job remains listed after the return move, as after the first drop.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='1']", inContext);
                TestCase.assertEquals("331A02.A", container.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            // Sets up the state the flow relies on. It puts CHE 720 in the UNASSIGNED pool, sets
            // the UNASSIGNED point of work to manual dispatch, and creates a CHE zone. It then
            // plans two moves: TEST0000001 from 331A04.A to 303A16.A, and TEST0000002 from
            // 331A02.A to 303A12.A. Each slot here is asserted by exact string in the later steps.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode is stored as a long holding the enum ordinal, matching the
                // mode='Manual' entries the login reply lists.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);

                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "331A02.A", WORK_INSTRUCTION_KEY_HOLDER_2, "303A12.A", inContext);

                // Both work instructions get the same prioritization value, 'D', so neither is
                // ranked ahead of the other by it.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_2, 'D', inContext);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testRMGPdsSwapOn2RMGsWorkFlow() throws SAXException, IOException, XpathException {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {

                IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("721"), context);
                // Both CHEs must be logged in and available before an idle dispatch request can
                // return FORM_DISPATCH.
                doLogin(context, "720");
                doLogin(context, "721");
                doBecomeAvailable(context, "720");
                doBecomeAvailable(context, "721");
                // Each CHE is dispatched a different container so the later lift can show the jobs
                // being exchanged.
                doDispatchJob(context, "720", "TEST0000001");
                doDispatchJob(context, "721", "TEST0000002");
                assertLiftOtherContainer(context);
            }

            private void doLogin(IEcn4Context inContext, String inCheID) {
                final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inCheID + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void doBecomeAvailable(IEcn4Context inContext, String inCheId) {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inCheId + "'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void doDispatchJob(IEcn4Context inContext, String inCheId, String inContainerID) throws SAXException, IOException, XpathException {
                final String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='" + inCheId + "' action='A'>" +
                        "    <container EQID='" + inContainerID + "'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg,"/message[@formId='FORM_DISPATCH']", inContext);
            }


            // Each 2609 request is checked only against one XPath, so the assertions test
            // presence, not the full response; the first two confirm each CHE holds its own job
            // before the swap.
            private void assertLiftOtherContainer(IEcn4Context inContext) throws SAXException, IOException, XpathException {
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>","//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>","//container[@EQID='TEST0000002']", inContext);

                // CHE 720 lifts from 331A02.A, where TEST0000002 (dispatched to 721) sits, not its
                // own TEST0000001 at 331A04.A; the checks below expect 720 to take over that move.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='2'>" +
                        "    <position PPOS='331A02.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg,"/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                // After the swap 720 should hold exactly one piece of work, the container it
                // actually lifted.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>","//work[@count='1']", inContext);

                // The lifted container is now the one reported for 720.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>","//container[@EQID='TEST0000002']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>","//position[@PPOS='331A02.A']", inContext);

                // 303A12.A is the destination set for TEST0000002's move, so 720 now carries that
                // move's target.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>","//position[@PPOS='303A12.A']", inContext);

                // 721 loses its job to 720 and is expected to come back on a dispatch form.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>","/message[@formId='FORM_DISPATCH']", inContext);

                // The container 720 left behind is offered to 721, completing the swap between the
                // two RMGs.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>","//container[@EQID='TEST0000001']", inContext);
            }

            // Seeds the CHE pool, a manual point of work, a CHE zone and two moves; the test
            // method runs this before the RMGs are prepared.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                //assign che to UNASSIGNED pool
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // Puts CHE 720 in the UNASSIGNED pool, matching the pool named in the login
                // message.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode is stored as the enum ordinal widened to long, so reordering
                // PowDispatchMode changes the stored value.
                DomainModelTestUtil.update(pointOfWork,
                        Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long)PowDispatchMode.MANUAL.ordinal()), inContext);
                DomainModelTestUtil.createNewCheZone(inContext);

                // Moves are from row 331 to row 303; the positions asserted above come from these
                // arguments.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "331A02.A", WORK_INSTRUCTION_KEY_HOLDER_2, "303A12.A", inContext);
                // Both work instructions get the same prioritization value so neither is favoured
                // when work is picked.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_2, 'D', inContext);
            }
        }.initAndExecute();
    }

  /**
   * Runs one CHE through login, becoming available, the job list, dispatch, lifting a container
   * other than the dispatched one, and the drop. Each step depends on the state left by the step
   * before, so the order cannot change.
   */
  @Test
  public void testRMGPdsNoSwapOnLiftJobListWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        // ARRANGE. Basic infra setup. Prepare domain objects and state the logged-in user will use
        prepareData(context);
        // Uses the same CHE id, 720, as CHE_NATURAL_KEY and every message below; all of them must
        // change together.
        WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

        // Act & Assert. Do work flow. Log on
        assertLogin(context);

        // Make the CHE available
        assertBecomeAvailable(context);

        // Load the job list
        assertJobList(context);

        // Dispatch the 1st job on the list
        assertDispatchJob(context);

        // Lift other container
        assertLiftOtherContainer(context);

        // Drop the lifted container
        assertDropContainer(context);
      }

      private void assertLogin(IEcn4Context inContext) throws Exception {

        String msg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";

        // expectedMsg is not passed to the assertion; only the formId in the reply is checked.
        String expectedMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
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

        // The login reply must be the unavailable form, because the login request sends AVAL='L'.
        assertMessageRequestResponseXPath(msg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
      }

      private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
        String msg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>  <che CHID='720'>    <user AVAL='A' PGRM='CHE' LOGN='1234'/>  </che></message>";
        String expectedMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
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

        // Sending AVAL='A' from the unavailable form must move the CHE to the idle form.
        assertMessageRequestResponseXPath(msg, "/message[@formId='FORM_IDLE']", inContext);
      }

      private void assertJobList(IEcn4Context inContext) throws Exception {
        // Job list method, uses the first container as the from EQID
        String msg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <joblist fromEQID='TEST0000001' size='1'/>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(msg, "/message[@formId='FORM_JOB_LIST']", inContext);

        msg = "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>";

        // Message type 2609 reads the CHE's current state back; the list must hold only the one
        // job asked for with size='1'.
        assertMessageRequestResponseXPath(msg, "//joblist[@totalCnt='1']", inContext);

        // We expect that the CHE status will go back to WORKING and the JobStepState to IDLE
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);

        CheECState ecState = che.getECState();
        // After the job list loads, the job step must be IDLE and the CHE must be WORKING, since
        // no job has been dispatched yet.
        TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
      }

      private void assertDispatchJob(IEcn4Context inContext) throws Exception {
        // EQID should match the first container
        String msg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
            "  <che CHID='720' action='A'>" +
            "    <container EQID='TEST0000001'/>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(msg, "/message[@formId='FORM_DISPATCH']", inContext);

        msg = "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>";

        // After dispatch the CHE holds one work item, the first container moving from 331A04.A to
        // 303A16.A.
        assertMessageRequestResponseXPath(msg, "//work[@count='1']", inContext);

        assertMessageRequestResponseXPath(msg, "//container[@EQID='TEST0000001']", inContext);

        assertMessageRequestResponseXPath(msg, "//position[@PPOS='331A04.A']", inContext);

        assertMessageRequestResponseXPath(msg, "//position[@PPOS='303A16.A']", inContext);
      }

      // Lifts from slot 331A02.A, which holds the second container rather than the dispatched
      // first one; the server must answer with the rehandle form and switch the CHE's work to the
      // second container.
      private void assertLiftOtherContainer(IEcn4Context inContext) throws Exception {
        String msg = "<message type='2635' MSID='8'>" +
            "  <che CHID='720' action='L' SPOS='2'>" +
            "    <position PPOS='331A02.A' JPOS='CTR' />" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(msg, "/message[@formId='FORM_REHANDLE']", inContext);

        msg = "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>";

        // After the off-plan lift the CHE still carries exactly one work item, now for the second
        // container at its pick slot.
        assertMessageRequestResponseXPath(msg, "//work[@count='1']", inContext);

        assertMessageRequestResponseXPath(msg, "//container[@EQID='TEST0000002']", inContext);

        assertMessageRequestResponseXPath(msg, "//position[@PPOS='331A02.A']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
      }

      // Dropping at 303A12.A, the second move's planned destination, returns the CHE to the
      // dispatch form for the first job, not to idle.
      private void assertDropContainer(IEcn4Context inContext) throws Exception {
        String msg = "<message type='2635' MSID='8'>" +
            "  <che CHID='720' action='D'>" +
            "    <position PPOS='303A12.A' JPOS='CTR' />" +
            "  </che>" +
            "</message>";

        // The second container must still sit at its pick slot before the drop, so a later slot
        // change can only come from the drop message.
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
        TestCase.assertNotNull(container);
        TestCase.assertEquals("331A02.A", container.getLocSlot());

        assertMessageRequestResponseXPath(msg, "/message[@formId='FORM_DISPATCH']", inContext);

        msg = "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>";

        // The work shown after the drop is again the first container's move, from 331A04.A to
        // 303A16.A, meaning the earlier dispatch survives the rehandle.
        assertMessageRequestResponseXPath(msg, "//work[@count='1']", inContext);

        assertMessageRequestResponseXPath(msg, "//container[@EQID='TEST0000001']", inContext);

        assertMessageRequestResponseXPath(msg, "//position[@PPOS='331A04.A']", inContext);

        assertMessageRequestResponseXPath(msg, "//position[@PPOS='303A16.A']", inContext);

        // The container object was fetched before the drop yet now shows the drop slot, so this
        // check relies on that object reflecting updates made by the drop.
        TestCase.assertEquals("303A12.A", container.getLocSlot());
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        // Check that the JobStepState reflects that the CHE is laden
        TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
      }

      // Builds the data the workflow relies on: CHE 720 in the UNASSIGNED pool, a manual point of
      // work, and two moves whose work instruction keys match the key holders at the top of the
      // class.
      private void prepareData(IEcn4Context inContext) {
        // Find a CHE and attach the UNASSIGNED pool to it
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);

        // Set the pool to UNASSIGNED
        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pool);
        // The CHE is put in the UNASSIGNED pool so that the login reply lists that pool and its
        // points of work.
        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get
            ("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pointOfWork);
        // Put the point of work in manual dispatch mode
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long
            .valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);

        // The CHE zone has to exist before the moves are prepared.
        DomainModelTestUtil.createNewCheZone(inContext);
        // Need two moves on the CHE

        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A",
            inContext);
        // Both moves get the same prioritization value, 'D', so the job list order does not come
        // from differing priorities.
        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "331A02.A", WORK_INSTRUCTION_KEY_HOLDER_2, "303A12.A",
            inContext);
        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_2, 'D', inContext);

        // Set a queue reference on the second work instruction
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
            WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);

        Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
        // The queue reference is set only on the second work instruction, so the two moves differ
        // in this value as well as in their slots.
        map.put(WorkInstructionBizMetafield.QUEUE_REFERENCE, -1928189951L);
        DomainModelTestUtil.update(workInstruction, map, inContext);

      }
    };
    template.initAndExecute();
  }

    @Test
    public void testRMGPdsUnknownLiftJobListWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();
                // Order matters: data setup runs before the RMG is prepared and before login, and
                // each later step sends the formId the previous response produced.
                prepareData(context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                assertLogin(context);
                assertBecomeAvailable(context);
                // Requests the job list filtered to container TEST0000001 with size 1, and the
                // server should report exactly one job.
                assertJobList(context);
                assertDispatchJob(context);
                assertPDSLiftContainer(context);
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
                String outputMsg =
                        "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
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
                // Only the response formId is checked through XPath.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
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
                String inputMsg =
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                // A type 2609 request carries no formId and is used here only to read back the
                // CHE's current state for the XPath check.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='1']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

                CheECState ecState = che.getECState();
                // After the job list is shown, the CHE is working but has no active job step yet.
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
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>","//work[@count='1']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>","//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>","//position[@PPOS='331A04.A']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>","//position[@PPOS='303A16.A']", inContext);
            }

            private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='2'>" +
                        "    <position PPOS='EA0502.1' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>","//option-list[@count='1']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>","//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>","//position[@PPOS='331A04.A']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>","//position[@PPOS='303A16.A']", inContext);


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
                // Confirming with the same EQID and JPOS as the lift moves the CHE to
                // FORM_DISPATCH_LIFTED.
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
                        "</message>","//position[@PPOS='303A16.A']", inContext);



                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A16.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // The container reference is read before the drop and its slot is checked again
                // after it, so the test relies on this object showing the slot change.
                TestCase.assertEquals("331A04.A", container.getLocSlot());

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                // After the drop, the job list is empty and the CHE's job step returns to IDLE.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>","//joblist[@totalCnt='0']", inContext);

                // The container now sits at the work instruction's target slot from prepareData,
                // not the slot the lift reported.
                TestCase.assertEquals("303A16.A", container.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

            }

            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // The CHE's pool is set to UNASSIGNED to match the pool named in the login
                // request.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode is stored as the enum ordinal widened to long, so reordering
                // PowDispatchMode changes the stored value.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);
                // A CHE zone is created as part of the data this flow needs before the CHE logs
                // in.
                DomainModelTestUtil.createNewCheZone(inContext);
                // These two slots must match the PPOS values asserted in the dispatch, confirm and
                // drop steps and the drop message's PPOS.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
                // The prioritization value is set on the same work instruction key used by
                // prepareMove.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }
        };
        // Initializes the cache from TestConfiguration.DEFAULT and then runs execute with that
        // bootstrap.
        template.initAndExecute();
    }

    @Test
    public void testRMGPdsEmptyLiftJobListWorkFlow() {
        // Each test runs inside a CacheTemplate so the domain objects and messages share one
        // bootstrapped context.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // prepareData must run before the login message. Login names pool UNASSIGNED, and
                // the che must already belong to that pool.
                prepareData(context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

                assertLogin(context);

                assertBecomeAvailable(context);

                assertJobList(context);

                assertDispatchJob(context);

                assertPDSLiftContainer(context);

                assertConfirmContainerContainer(context);

                assertDropContainer(context);
            }

            // The first three form changes go from login to FORM_UNAVAILABLE, then to FORM_IDLE
            // after becoming available.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'> " +
                        " <che CHID='720'> " +
                        "   <user AVAL='L' PGRM='CHE' LOGN='1234'> " +
                        "     <pool name='UNASSIGNED'/> " +
                        "   </user> " +
                        " </che>" +
                        "</message>";

                String outputMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'> " +
                        " <che CHID='720' equipType='RMG' status='Unavail' locale='en_US' userID='1234'> " +
                        "   <pool name='UNASSIGNED'> " +
                        "     <list count='6' type='pow'> " +
                        "       <pow name='K32' mode='Manual'/> " +
                        "       <pow name='K33' mode='Manual'/> " +
                        "       <pow name='K34' mode='Manual'/> " +
                        "       <pow name='K35' mode='Manual'/> " +
                        "       <pow name='K36' mode='Manual'/> " +
                        "       <pow name='UNASSIGNED' mode='Manual'/> " +
                        "     </list> " +
                        "   </pool> " +
                        "   <displayMsg msgID='0'>No Error</displayMsg> " +
                        " </che>" +
                        "</message>";
                // Only the form id of the reply is asserted. The full expected reply above is not
                // compared.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }


            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'> " +
                        " <che CHID='720'> " +
                        "   <user AVAL='A' PGRM='CHE' LOGN='1234'/> " +
                        " </che>" +
                        "</message>";

                String outputMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'> " +
                        " <che CHID='720' equipType='RMG' status='Working'  locale='en_US' userID='1234'> " +
                        "   <pool name='UNASSIGNED'> " +
                        "     <list count='6' type='pow'> " +
                        "       <pow name='K32' mode='Manual'/> " +
                        "       <pow name='K33' mode='Manual'/> " +
                        "       <pow name='K34' mode='Manual'/> " +
                        "       <pow name='K35' mode='Manual'/> " +
                        "       <pow name='K36' mode='Manual'/> " +
                        "       <pow name='UNASSIGNED' mode='Manual'/> " +
                        "     </list> " +
                        "   </pool> " +
                        "   <displayMsg msgID='0'>No Error</displayMsg> " +
                        " </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'> " +
                        " <che CHID='720'> " +
                        "   <joblist fromEQID='TEST0000001' size='1'/> " +
                        " </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                // Each type 2609 message re-requests the che's current form. The XPath then checks
                // the refreshed content rather than the reply to the action itself.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                        " <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='1']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // Fetching the job list does not start a job step, so the step stays IDLE while
                // the che status is WORKING.
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }


            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'> " +
                        " <che CHID='720' action='A'> " +
                        "   <container EQID='TEST0000001'/> " +
                        " </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                // The dispatched form must carry exactly one work item, the prepared container,
                // and both its origin and destination positions.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                        " <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                        " <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                        " <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                        " <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='303A16.A']", inContext);
            }

            private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
                // Lift reported by position with SPOS, without a container id. The server must
                // answer with a confirm-container form offering one option.
                String inputMsg = "<message type='2635' MSID='8'> " +
                        " <che CHID='720' action='L' SPOS='2'> " +
                        "   <position PPOS='331A02.A' JPOS='CTR' /> " +
                        " </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                        " <che CHID='720'/>" +
                        "</message>", "//option-list[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                        " <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                        " <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                        " <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='303A16.A']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
            }


            private void assertConfirmContainerContainer(IEcn4Context inContext) throws Exception {
                // Confirms the lifted container by EQID. The reply moves the che to the lifted
                // dispatch form, which still shows the same single job.
                String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'> " +
                        " <che CHID='720'> " +
                        "   <container EQID='TEST0000001' JPOS='CTR' /> " +
                        " </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                        " <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                        " <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                        " <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                        " <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='303A16.A']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
            }


            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                // A drop is reported at the destination position only. The container id comes from
                // the job in progress.
                String inputMsg = "<message type='2635' MSID='8'> " +
                        " <che CHID='720' action='D'> " +
                        "   <position PPOS='303A16.A' JPOS='CTR' /> " +
                        " </che>" +
                        "</message>";
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // Reads the slot before the drop message is sent, so the test shows the container
                // is still at its origin 331A04.A. Line 223 checks the same object again after the
                // drop.
                TestCase.assertEquals("331A04.A", container.getLocSlot());

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                // The only job was completed by the drop, so the refreshed job list must be empty.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                        " <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='0']", inContext);
                // After the drop, the container must report the work instruction's destination
                // 303A16.A, as set up in prepareData.
                TestCase.assertEquals("303A16.A", container.getLocSlot());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);

                TestCase.assertNotNull(che);
                // After the drop, the che returns to the idle job step, ready for the next
                // job-list request.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            // Looks up fixed test objects by natural key and asserts each one exists before it is
            // changed, so a missing fixture fails here rather than later in the flow.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // Assigns the che to the UNASSIGNED pool, matching the pool named in the login
                // request.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode is stored as a long holding the enum ordinal. Reordering
                // PowDispatchMode constants would change the stored value. The login and available
                // replies expect mode 'Manual' for the UNASSIGNED point of work.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                                (long) PowDispatchMode.MANUAL.ordinal()),
                        inContext);
                // Creates a che zone before the move is prepared.
                DomainModelTestUtil.createNewCheZone(inContext);

                // Puts TEST0000001 at 331A04.A with a work instruction to 303A16.A. The dispatch,
                // lift and confirm steps assert both of these positions, and the drop step targets
                // the second one.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
                // Uses the same key holder as the move above, so the prioritization applies to
                // that work instruction.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);

            }
        };
        template.initAndExecute();
    }

	@Test
	public void testRMGPdsNOSLOTLiftNoJobSelectedAndNOSLOTSetOnTruck() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				//Setup positions and Work Instructions
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "303A01.A", WORK_INSTRUCTION_KEY_HOLDER_1, "331A01.A", context);
				// The second move is set up but never dispatched here; only
				// WORK_INSTRUCTION_KEY_HOLDER_1 is sent to truck 724.
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "303A02.A", WORK_INSTRUCTION_KEY_HOLDER_2, "331A02.A", context);

				//Prepare truck 724
				prepareTruck(context, "724");

				// Each step depends on the state left by the previous one, so this order matches
				// the truck and RMG job-step sequence and cannot be rearranged.
				assertReceiveJobOn724(context);
				assertDrive724EmptyToRow(context);

				prepareRMG(context);

				pickLiftJobOnRmgChe720(context);

				// The truck must already be at the origin row, as AT_ROW_TO_COLLECT_CNTR, before
				// the RMG places the container on it; this step then expects the truck to move on
				// to TO_ROW_TO_DROP_CNTR.
				placeContainerOn724(context);
				assertDriveLadenToRow(context);

				// The lift slot is picked only after the truck reports it is at the destination
				// row, so the RMG's NO_SLOT lift happens while the truck is in
				// AT_ROW_TO_DROP_CNTR.
				assertNoLiftSlot(context);

				assertConfirmContainer(context);

				assertNoSlotDropOnTruck(context);

			}

			@SuppressWarnings("Duplicates")
			private void pickLiftJobOnRmgChe720(@NotNull final IEcn4Context inContext) throws Exception {
				// 2630 Dispatch message formId="FORM_JOB_LIST"
				String inputMsg = "" +
						"<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				// Choosing the job for TEST0000001 with action 'A' is expected to bring the RMG to
				// FORM_DISPATCH.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
			}

			private void prepareRMG(@NotNull final IEcn4Context inContext) throws Exception {
				// Make che 720 an RMG that requires a handler, with no pow.
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
				TestCase.assertNotNull(liftChe);
				// Kind and operating mode are written as longs holding enum ordinals, so
				// reordering CheKind or CheOperatingMode would change what this RMG is set to.
				Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
				Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
				// Clearing both the pow reference and the pow number leaves the RMG outside any
				// point of work, so it runs under the UNASSIGNED pool it logs into next.
				Ecn4Util.setValue(liftChe, "_powRef", null);
				Ecn4Util.setValue(liftChe, "_pow", 0l);

				// 2632 login for RMG userId = 1234 under unassigned pool
				loginRMG(inContext);

				// The RMG logs in with AVAL='L' first and is then set to available with AVAL='A';
				// this is done before it asks for its job list.
				assertBecomeAvailable(inContext);

				// 2724 Send joblist formId=FORM_IDLE
				joblistRMG(inContext);

			}

			private void joblistRMG(@NotNull final IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist/>" +
						"  </che>" +
						"</message>";
				// The FORM_IDLE job list request must answer with FORM_JOB_LIST, the form that
				// pickLiftJobOnRmgChe720 then sends from.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
			}

			private void loginRMG(final IEcn4Context inContext) throws Exception {
				final String inputMsg =
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
								"      <pool name='UNASSIGNED'/>" +
								"    </user>" +
								"  </che>" +
								"</message>";
				// The login is only checked for having some response; the form it returns is not
				// checked.
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
				final String inputMsg =
						"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
								"  </che>" +
								"</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void assertReceiveJobOn724(@NotNull final IEcn4Context inContext) throws Exception {

				// Listen for a broadcast message (to formId FORM_TRUCK_EMPTY_TO_ORIGIN)
				assertFormAfterDispatchXpath(CheNaturalKey.get("724"), Arrays.asList(WORK_INSTRUCTION_KEY_HOLDER_1),
						"/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);

				// A truck that has received the job but not yet moved is expected to be in
				// TO_ROW_TO_COLLECT_CNTR.
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			private void assertDrive724EmptyToRow(@NotNull final IEcn4Context inContext) throws Exception {

				// 2630 Drive Truck Empty To Row formId="FORM_TRUCK_EMPTY_TO_ORIGIN"
				String inputMsg = "" +
						"<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='724' action='B'>" +
						"    <position PPOS='303A01.A'/>" +
						"  </che>" +
						"</message>";

				// The truck location in this response is the row 303A, while the request gave the
				// full position 303A01.A.
				final String outputMsg = "" +
						"<message formId='FORM_TRUCK_EMPTY_AT_ORIGIN' ack='Y' MSID='8'>" +
						"  <che CHID='724' equipType='TRUCK'  MTEU='2' DSTA='ICAY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234' location='303A'>" +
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
						"        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
						"          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR'/>\n" +
						"        <position PPOS='303A01.A' refID='Y.MAIN:AG.303.01.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='A'/>\n" +
						"        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>\n" +
						"      </job>\n" +
						"    </work>" +
						"    <displayMsg msgID='0'>No Error</displayMsg>" +
						"  </che>" +
						"</message>";

				// The job age differs from run to run, so it is overwritten with "anyValue" in the
				// actual response before it is compared with the expected message.
				final String replacementXPath = "message/che/work/job/@age";
				assertMessageRequestResponse(inContext, inputMsg, outputMsg, "anyValue", replacementXPath);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}
			private void placeContainerOn724(@NotNull final IEcn4Context inContext) throws Exception {
				// 2630 to set the status to TO_ROW_TO_DROP_CNTR
				String inputMsg = "" +
						"<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='C'>" +
						"    <container EQID='TEST0000001'>" +
						"      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD'  />" +
						"    </container>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				// Check 720 reports no error
				inputMsg = "" +
						"<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				// A 2609 request for che 720 returns its current form, and any displayMsg other
				// than "No Error" makes this check fail.
				assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'No Error')]", inContext);

				//Verify position on the truck

				String outputDispatchedTruckMsg = "" +
						"<message formId='FORM_TRUCK_LADEN_TO_DEST' ack='Y' MSID='8'>" +
						"  <che CHID='724' equipType='TRUCK'  MTEU='2' DSTA='IDTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234' location='303A01.A'>" +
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
						"        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590'" +
						"                   LOPR='MSK' TRKC='' ACRR='TRUCK' "  +
						"                   DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD=''" +
						"                    RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0'/>" +
						"        <position PPOS='724' refID='E.MAIN:724...' AREA='724' AREA_TYPE='ITV' type='from' DOOR='A' TKPS='1'/>" +
						"        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y' TKPS='1'/>" +
						"      </job>" +
						"    </work>" +
						"    <displayMsg msgID='0'>No Error</displayMsg>" +
						"  </che>" +
						"</message>";

				// Check we have the FORM_TRUCK_LADEN_TO_DEST  for 724
				assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

				inputMsg = "" +
						"<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>";
				// Same age substitution as when the truck drove empty, since the expected truck
				// message also carries age='anyValue'.
				String replacementXPath = "message/che/work/job/@age";
				// Against the empty-to-origin response, the from position is now the truck itself,
				// the ITV area 724, and both positions carry TKPS='1'.
				assertMessageRequestResponse(inContext, inputMsg, outputDispatchedTruckMsg, "anyValue", replacementXPath);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

			}


			private void assertDriveLadenToRow(@NotNull final IEcn4Context inContext) throws Exception {
				// 2630 Drive Truck Laden To Row formId="FORM_TRUCK_LADEN_TO_DEST"
				String inputMsg = "" +
						"<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='724' action='B'>" +
						"    <position PPOS='331A'/>" +
						"  </che>" +
						"</message>";

				final String outputMsg = "" +
						"<message formId='FORM_TRUCK_LADEN_AT_DEST' ack='Y' MSID='8'>" +
						"  <che CHID='724' equipType='TRUCK'  MTEU='2' DSTA='IDAY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234' location='331A'>" +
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
						"        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
						"          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD=''" +
						"            RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0'/>" +
						"        <position PPOS='724' refID='E.MAIN:724...' AREA='724' AREA_TYPE='ITV' type='from' DOOR='A' TKPS='1' />" +
						"        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y' TKPS='1'/>" +
						"      </job>" +
						"    </work>" +
						"    <displayMsg msgID='0'>No Error</displayMsg>" +
						"  </che>" +
						"</message>";

				// Same age substitution so the laden-at-destination response can be compared as a
				// whole.
				final String replacementXPath = "message/che/work/job/@age";
				assertMessageRequestResponse(inContext, inputMsg, outputMsg, "anyValue", replacementXPath);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

			}


			/**
			 * Pick the NO_SLOT lift slot and verify the container has to be confirmed.
			 *
			 * @param inContext
			 * @throws Exception
			 */
			private void assertNoLiftSlot(@NotNull final IEcn4Context inContext) throws Exception {
				// 2635 pick the lift slot
				String inputMsg = "" +
						"<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='L' SPOS='2'>" +
						"    <position PPOS='NO_SLOT' refID='' JPOS='CTR' />" +
						"  </che>" +
						"</message>";

				// Picking NO_SLOT is expected to move the RMG to container confirmation rather
				// than straight to a lifted state.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

				inputMsg = "" +
						"<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				// After the NO_SLOT pick, the RMG's current form must hold an empty option list.
				assertMessageRequestResponseXPath(inputMsg, "//option-list[@count='0']", inContext);
			}

			/**
			 * Confirm the move with proper container#.
			 *
			 * @param inContext
			 * @throws Exception
			 */
			private void assertConfirmContainer(@NotNull final IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
						"  <che CHID='720' >" +
						"    <container EQID='TEST0000001' JPOS='CTR' />" +
						"  </che>" +
						"</message>";

				// The confirmed EQID must be the one placed on the truck, TEST0000001, for the RMG
				// to reach FORM_DISPATCH_LIFTED.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

				inputMsg = "" +
						"<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				// the response holds the lifted container
				assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
			}

			/**
			 * Verify a NO_SLOT drop asks to confirm the truck.
			 *
			 * @param inContext
			 * @throws Exception
			 */
			private void assertNoSlotDropOnTruck(@NotNull final IEcn4Context inContext) throws Exception {
				// 2630 drop the movable container
				String inputMsg = "" +
						"<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='NO_SLOT'  refID='' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				// A NO_SLOT drop is expected to lead to truck confirmation instead of finishing
				// the drop.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_TRUCK']", inContext);

			}
		};

		// The test steps run only when the template is initialised and executed here, inside the
		// bootstrap set up by the CacheTemplate.
		template.initAndExecute();
	}


    @Test
    public void testRMGPdsLiftJobListWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Data has to be prepared before prepareRMG and before any message is sent,
                // because each later step reads the che, pool and move set up here.
                prepareData(context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

                // The steps run in a fixed order. Each request names the form the che should
                // already be on, so every step relies on the state the previous one left.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertPDSLiftContainer(context);
                assertConfirmContainer(context);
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
                // Only the returned formId is checked. outputMsg shows the expected shape, but it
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
                // A type 2609 request reads back the che's current state. The job list must hold
                // exactly the one move prepared in prepareData.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='1']", inContext);
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // Viewing the job list does not start a job, so the che stays IDLE while its
                // status is WORKING.
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                // This step accepts the container from the job list and checks the dispatch form
                // and work details. It is not called in execute.
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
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
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='303A16.A']", inContext);
            }

            private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
                // A lift with action 'L' at the given position must lead to container confirmation
                // before the che can carry the container.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='2'>" +
                        "    <position PPOS='EA0502.1' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

            }


            private void assertConfirmContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <container EQID='TEST0000001' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                // Confirming the container moves the che to the lifted dispatch form. The
                // follow-up reads check that the one work item still carries the container with
                // its from and to positions.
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
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                // Action 'D' drops the container at the destination slot of the prepared move.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A16.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // Reading the container before the drop pins its starting slot, so the later check
                // proves the drop moved it rather than the setup placing it there.
                TestCase.assertEquals("331A04.A", container.getLocSlot());
                // Dropping at the planned position finishes the job and sends the che back to the
                // job list form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                // A job list count of zero shows that the drop completed the only prepared move
                // and left no pending work.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='0']", inContext);
                // The container was fetched before the drop, and the test expects that same object
                // to now show the destination slot from the prepared move.
                TestCase.assertEquals("303A16.A", container.getLocSlot());
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // Once the drop finishes, the che must return to IDLE so it is ready for its next
                // job.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            private void prepareData(IEcn4Context inContext) {

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite.CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // The che is put in the UNASSIGNED pool so the login response lists that pool and
                // its points of work.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode is stored as the enum ordinal wrapped in a Long, so reordering
                // PowDispatchMode would change the value written here.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);

                // A che zone is created here, before the move is prepared and before any message
                // is sent.
                DomainModelTestUtil.createNewCheZone(inContext);

                // This creates the single move the flow works on, from slot 331A04.A to 303A16.A.
                // The XPath and slot checks in the later steps all depend on these two positions
                // and on this work instruction key.
                WorkFlowTestUtil.prepareMove(
                        RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_1,
                        "331A04.A", RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite.WORK_INSTRUCTION_KEY_HOLDER_1,
                        "303A16.A",
                        inContext);
                // The work instruction gets prioritization value 'D' after its move exists,
                // because the value is set through the same key holder.
                WorkFlowTestUtil.setPrioritizationValue(RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite.WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }
        };
        // initAndExecute runs the execute body above with a bootstrap built from the default test
        // configuration.
        template.initAndExecute();
    }

	@Test
	public void testRMGPdsLiftWithTKPSSlot() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();
				// Two moves are prepared, but only the first work instruction is dispatched to
				// truck 724 and handled in this flow.
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "303A01.A", WORK_INSTRUCTION_KEY_HOLDER_1, "331A01.A", context);
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "303A02.A", WORK_INSTRUCTION_KEY_HOLDER_2, "331A02.A", context);

				prepareTruck(context, "724");
				assertReceiveJobOn724(context);
				assertDrive724EmptyToRow(context);

				prepareRMG(context);
				// The order matters. Truck 724 must already be at the row (AT_ROW_TO_COLLECT_CNTR)
				// before the RMG picks the job and places the box on it. Only then is the truck
				// driven laden and the slot lift checked.
				pickLiftJobOnRmgChe720(context);
				placeContainerOn724(context);
				assertDriveLadenToRow(context);
				assertTKPSSlotLift(context);
			}

			private void pickLiftJobOnRmgChe720(@NotNull IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				// Action 'A' selects container TEST0000001 from the RMG job list, and the response
				// must be the dispatch form.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
			}

			private void prepareRMG(@NotNull IEcn4Context inContext) throws Exception {
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
				TestCase.assertNotNull(liftChe);

				// These fields are set by name on the fetched CHE. The enum ordinals are widened
				// to long, so renaming a field or reordering CheKind or CheOperatingMode silently
				// changes what this sets. The CHE is turned into an RMG that requires a handler,
				// and its _powRef and _pow are cleared, before login, so the login and job list
				// below run against that configuration.
				Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
				Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
				Ecn4Util.setValue(liftChe, "_powRef", null);
				Ecn4Util.setValue(liftChe, "_pow", 0L);

				loginRMG(inContext);
				assertBecomeAvailable(inContext);
				joblistRMG(inContext);
			}

			private void joblistRMG(@NotNull IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist/>" +
						"  </che>" +
						"</message>";
				// Requesting the job list from the idle form must answer with the job list form.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
			}


			private void loginRMG(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				// Only a non-null reply is checked for login and becoming available. The form
				// contents are not asserted.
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


			private void assertReceiveJobOn724(@NotNull IEcn4Context inContext) throws Exception {
				// Dispatching the first work instruction to 724 must show the empty-to-origin
				// form.
				assertFormAfterDispatchXpath(CheNaturalKey.get("724"),
						Arrays.asList(new IKeyHolder[] {
								WORK_INSTRUCTION_KEY_HOLDER_1 }),
						"/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);

				TestCase.assertNotNull(che);
				// Receiving the job puts the truck on its way to the row to collect the container.
				TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			private void assertDrive724EmptyToRow(@NotNull IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='724' action='B'>" +
						"    <position PPOS='303A01.A'/>" +
						"  </che>" +
						"</message>";
				String outputMsg = "<message formId='FORM_TRUCK_EMPTY_AT_ORIGIN' ack='Y' MSID='8'>" +
						"  <che CHID='724' equipType='TRUCK'  MTEU='2' DSTA='ICAY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234' location='303A'>" +
						"    <pool name='UNASSIGNED'>" +
						"      <list count='6' type='pow'>" +
						"        <pow name='K32' mode='Manual'/>" +
						"        <pow name='K33' mode='Manual'/>" +
						"        <pow name='K34' mode='Manual'/>" +
						"        <pow name='K35' mode='Manual'/>" +
						"        <pow name='K36' mode='Manual'/>" +
						"        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
						"      </list>" +
						"    </pool>    <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>\n      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>\n        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''  " +
						"        ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP=''" +
						"          GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR'/>\n        <position PPOS='303A01.A' refID='Y.MAIN:AG.303.01.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='A'/>\n        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>\n      </job>\n    </work>    <displayMsg msgID='0'>" +
						"No Error" +
						"</displayMsg>  </che></message>";
				// The job's age attribute changes from run to run, so it is overwritten with
				// "anyValue" in the actual response before the comparison. That is why every
				// expected message carries age='anyValue'. Keep this XPath and the placeholder in
				// step with each other.
				final String replacementXPath = "message/che/work/job/@age";
				// Reporting arrival at 303A01.A must produce the empty-at-origin form, with the
				// truck located in row 303A.
				assertMessageRequestResponse(inContext, inputMsg, outputMsg, "anyValue", replacementXPath);
				/**
				 * Validate the status of the equipment
				 */
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);

				TestCase.assertNotNull(che);
				// Arrival at the origin row moves the truck to waiting for the container at the
				// row.
				TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			private void placeContainerOn724(@NotNull IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='C'>" +
						"    <container EQID='TEST0000001'>" +
						"      <position PPOS='NO_SLOT' CHID='724' TKPS='3' JPOS='FWD'  />" +
						"    </container>" +
						"  </che>" +
						"</message>";
				// After action 'C' places the container on the truck, the RMG is expected to
				// return to its job list.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				// A 2609 request for CHE 720 re-reads its current screen. It must show no error
				// after the place.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//displayMsg[contains(.,'No Error')]", inContext);

				String outputDispatchedTruckMsg = "<message formId='FORM_TRUCK_LADEN_TO_DEST' ack='Y' MSID='8'>" +
						"  <che CHID='724' equipType='TRUCK'  MTEU='2' DSTA='IDTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234' location='303A01.A'>" +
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

						"        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000'" +
						"                    HGHT='2590' LOPR='MSK' TRKC='' ACRR='TRUCK'" +
						"                   DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD=''" +
						"                    RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0'/>" +
						"        <position PPOS='724' refID='E.MAIN:724...' AREA='724' AREA_TYPE='ITV' type='from' DOOR='A' TKPS='3'/>" +
						"        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' AREA_TYPE='YardRow'" +
						"                    type='to' DOOR='Y' TKPS='3' />" +
						"      </job>" +
						"    </work>" +
						"    <displayMsg msgID='0'>" +
						"No Error" +
						"</displayMsg>" +
						"  </che>" +
						"</message>";

				// The truck's form change arrives as a broadcast triggered by the RMG's place
				// action. It is asserted before 724 is polled with a 2609 request for its full
				// screen.
				assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
				final String replacementXPath = "message/che/work/job/@age";
				assertMessageRequestResponse(inContext, "<message type='2609' MSID='8'>" +
								"  <che CHID='724'/>" +
								"</message>",
						outputDispatchedTruckMsg, "anyValue", replacementXPath);
				/**
				 * Validate the status of the equipment
				 */
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);

				TestCase.assertNotNull(che);
				// Once loaded, the truck is heading to the drop row.
				TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			private void assertDriveLadenToRow(@NotNull IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='724' action='B'>" +
						"    <position PPOS='331A'/>" +
						"  </che>" +
						"</message>";
				String outputMsg = "<message formId='FORM_TRUCK_LADEN_AT_DEST' ack='Y' MSID='8'>" +
						"  <che CHID='724' equipType='TRUCK'  MTEU='2' DSTA='IDAY' OPMD='TRUCK' CHASSIS='BOMBCART' " +
						"   status='Working' locale='en_US' userID='1234' location='331A'>" +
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
						"        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
						"          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD=''" +
						"            RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0'/>" +
						"        <position PPOS='724' refID='E.MAIN:724...' AREA='724' AREA_TYPE='ITV' type='from' DOOR='A' TKPS='3' />" +
						"        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A'" +
						"                AREA_TYPE='YardRow' type='to' DOOR='Y' TKPS='3' />" +
						"      </job>" +
						"    </work>" +
						"    <displayMsg msgID='0'>" +
						"No Error" +
						"</displayMsg>" +
						"  </che>" +
						"</message>";
				final String replacementXPath = "message/che/work/job/@age";
				assertMessageRequestResponse(inContext, inputMsg, outputMsg, "anyValue", replacementXPath);
				/**
				 * Validate the status of the equipment
				 */
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);

				TestCase.assertNotNull(che);
				// Arriving at the destination row leaves the truck waiting there for the container
				// to be lifted off.
				TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			private void assertTKPSSlotLift(@NotNull IEcn4Context inContext) throws Exception {
				// The lift names no container. It picks the box by truck CHID 724 and TKPS 3 with
				// PPOS NO_SLOT, so TKPS here must match the slot used in placeContainerOn724.
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='L' >" +
						"    <position PPOS='NO_SLOT' CHID='724' TKPS='3' />" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				// After the lift, the RMG's refreshed screen must list exactly one work entry.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='1']", inContext);
			}
		};
		// This builds the cache from the default test configuration and runs execute against it.
		template.initAndExecute();
	}

	@Test
	public void testRMGPdsLiftWithTruckLicenseAndInvalidTkps() {

		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();

				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "303A01.A", WORK_INSTRUCTION_KEY_HOLDER_1, "331A01.A", context);
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "303A02.A", WORK_INSTRUCTION_KEY_HOLDER_2, "331A02.A", context);

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), context);
				TestCase.assertNotNull(workInstruction);
				// Both instructions are given the same license, so TRKL='LIC1832' in a request
				// matches both moves. The TKPS position is then what has to tell them apart.
				Ecn4Util.setValue(workInstruction, "_gateTruckLicense", "LIC1832");
				DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
						WorkInstructionMoveKind.RECV.toString()), context);

				// The two moves sit in slots 1 and 3 on the carriage. The lift request later sends
				// TKPS='6', which matches neither slot, and the test expects a confirm form rather
				// than a direct lift.
				DomainModelTestUtil.update(workInstruction.getContainer().getContainerPosition(), Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT_ON_CARRIAGE, 1L), context);
				TestCase.assertEquals("1", workInstruction.getContainer().getContainerPosition().getLocSlotOnCarriage().toString());

				WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), context);
				TestCase.assertNotNull(workInstruction2);
				DomainModelTestUtil.update(workInstruction2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
						WorkInstructionMoveKind.RECV.toString()), context);
				DomainModelTestUtil.update(workInstruction2.getContainer().getContainerPosition(), Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT_ON_CARRIAGE, 3L), context);
				TestCase.assertEquals("3", workInstruction2.getContainer().getContainerPosition().getLocSlotOnCarriage().toString());
				Ecn4Util.setValue(workInstruction2, "_gateTruckLicense", "LIC1832");

				prepareRMG(context);
				// FORM_CONFIRM_CONTAINER is the expected answer when the truck position given does
				// not match a slot held by either work instruction.
				assertLiftWithTKPSAndTruckLicense(context, "FORM_CONFIRM_CONTAINER");
			}

			// Turns CHE 720 into an RMG that requires a handler and clears its point of work, then
			// runs login, available and job list in that order. Each message expects the CHE to be
			// in the state the previous one left it in.
			private void prepareRMG(@NotNull IEcn4Context inContext) throws Exception {
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
				TestCase.assertNotNull(liftChe);
				// The kind and mode fields hold enum ordinals as longs, so reordering CheKind or
				// CheOperatingMode changes what is stored here.
				Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
				Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
				// With no point of work, the job list that follows is not limited to one pool.
				Ecn4Util.setValue(liftChe, "_powRef", null);
				Ecn4Util.setValue(liftChe, "_pow", 0L);

				this.loginRMG(inContext);
				this.assertBecomeAvailable(inContext);
				this.joblistRMG(inContext);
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

			// Sends the lift without a formId and with PPOS='NO_SLOT', so only TRKL and TKPS
			// identify which container is meant.
			private void assertLiftWithTKPSAndTruckLicense(@NotNull IEcn4Context inContext, @NotNull String inExpectedForm) throws Exception {
				String inputMsg = "" +
						"<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='Lift' >" +
						"    <position PPOS='NO_SLOT' TRKL='LIC1832' TKPS='6'  />" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inExpectedForm + "']", inContext);
			}
		};

		template.initAndExecute();
	}

	/**
	 * Picks each container from the job list by EQID, then drops it on truck 724 at a given TKPS.
	 * The check is that the drop writes TKPS into the container's slot on carriage.
	 */
	@Test
	public void testRMGPdsDropTruckLicenseAndWithTkps() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();

				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "303A01.A", WORK_INSTRUCTION_KEY_HOLDER_1, "331A01.A", context);
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "303A02.A", WORK_INSTRUCTION_KEY_HOLDER_2, "331A02.A", context);

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), context);
				TestCase.assertNotNull(workInstruction);
				Ecn4Util.setValue(workInstruction, "_gateTruckLicense", "LIC1832");
				DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
						WorkInstructionMoveKind.RECV.toString()), context);

				WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), context);
				TestCase.assertNotNull(workInstruction2);
				DomainModelTestUtil.update(workInstruction2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
						WorkInstructionMoveKind.RECV.toString()), context);
				Ecn4Util.setValue(workInstruction2, "_gateTruckLicense", "LIC1832");

				// The truck has to exist before the RMG is prepared and dispatched, because the
				// drops name its position.
				prepareTruck(context, "724");
				prepareRMG(context);

				pickLiftJobOnRmgChe720(context, "TEST0000001");
				// TEST0000001 is placed at TKPS 3 and TEST0000002 at 1, the reverse of their
				// order. The asserts then show that each slot comes from the TKPS sent, not from
				// the order of the drops.
				placeContainerOn724(context, "3");
				// The container is reloaded by natural key after the drop, so the assert reads the
				// updated position.
				Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, context);
				TestCase.assertNotNull(container1);
				TestCase.assertEquals("3", container1.getPosition().getLocSlotOnCarriage().toString());

				pickLiftJobOnRmgChe720(context, "TEST0000002");
				placeContainerOn724(context, "1");
				Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, context);
				TestCase.assertNotNull(container2);
				TestCase.assertEquals("1", container2.getPosition().getLocSlotOnCarriage().toString());
			}

			// action='A' accepts the job for the given container. FORM_DISPATCH is expected
			// because it is the only form that shows the container was dispatched to this CHE.
			private void pickLiftJobOnRmgChe720(@NotNull IEcn4Context inContext, @NotNull String inContainer) throws Exception {
				String inputMsg = "" +
						"<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='" + inContainer + "'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
			}

			private void prepareRMG(@NotNull IEcn4Context inContext) throws Exception {
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
				TestCase.assertNotNull(liftChe);
				Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
				Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
				Ecn4Util.setValue(liftChe, "_powRef", null);
				Ecn4Util.setValue(liftChe, "_pow", 0L);

				this.loginRMG(inContext);
				this.assertBecomeAvailable(inContext);
				this.joblistRMG(inContext);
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

			// After the drop the CHE is expected back on the job list, which is what lets the next
			// pick run.
			private void placeContainerOn724(@NotNull IEcn4Context inContext, @NotNull String inTkps) throws Exception {
				String inputMsg = "" +
						"<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='D' >" +
						"<position PPOS='NO_SLOT' TRKL='LIC1832' TKPS='" + inTkps + "'  />" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
			}
		};

		template.initAndExecute();
	}

	@Test
	public void testRMGPdsLiftWithTKPSAndTruckLicense() {
		// Each test runs inside a cache template, and every helper below shares the context from
		// its bootstrap. The steps only pass in the order called in execute, because each one
		// assumes the CHE states left by the one before.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();

				// Two moves are prepared, but only the first is dispatched to truck 724. The
				// second keeps one job on 720's list after the lift, which the final work count of
				// 1 depends on.
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "303A01.A", WORK_INSTRUCTION_KEY_HOLDER_1, "331A01.A", context);
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "303A02.A", WORK_INSTRUCTION_KEY_HOLDER_2, "331A02.A", context);

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), context);
				TestCase.assertNotNull(workInstruction);
				// The truck license set here is the value the lift message later sends as
				// TRKL='LIC1832'. If this line goes or the two strings differ, the final lift is
				// checked against a work instruction with a different license.
				Ecn4Util.setValue(workInstruction, "_gateTruckLicense", "LIC1832");

				prepareTruck(context, "724");
				assertReceiveJobOn724(context);

				assertDrive724EmptyToRow(context);
				// The crane is set up only after truck 724 reaches the pickup row. The job list
				// that 720 then asks for is expected to show the move for TEST0000001 with its
				// truck in place.
				prepareRMG(context);
				pickLiftJobOnRmgChe720(context);
				placeContainerOn724(context);
				assertDriveLadenToRow(context);
				// Runs last because the lift needs truck 724 already at the destination row in
				// AT_ROW_TO_DROP_CNTR, with the container it received on tray position 3 in
				// placeContainerOn724.
				assertLiftWithTKPSAndTruckLicense(context);
			}

			// Action 'A' with the container ID picks that job from 720's list. The reply has to be
			// the dispatch form.
			private void pickLiftJobOnRmgChe720(@NotNull IEcn4Context inContext) throws Exception {
				String fratnMessage = "" +
						"<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(fratnMessage, "/message[@formId='FORM_DISPATCH']", inContext);
			}

			private void prepareRMG(@NotNull IEcn4Context inContext) throws Exception {
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
				TestCase.assertNotNull(liftChe);
				// The kind and mode are stored as the ordinal cast to long. Reordering either enum
				// silently changes what these stored values mean.
				Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
				Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
				// Clearing the pool reference and setting it to 0 leaves 720 unbound to any pool,
				// so the login below can put it in the UNASSIGNED pool.
				Ecn4Util.setValue(liftChe, "_powRef", null);
				Ecn4Util.setValue(liftChe, "_pow", 0L);
				// The order login, become available, request job list matters. The job-list
				// request is sent from FORM_IDLE, which 720 reaches only after leaving
				// FORM_UNAVAILABLE.
				loginRMG(inContext);
				assertBecomeAvailable(inContext);
				joblistRMG(inContext);
			}

			private void joblistRMG(@NotNull IEcn4Context inContext) throws Exception {
				final String formId = "FORM_IDLE";
				String fratnMessage = "" +
						"<message type='2724' formId='" + formId + "' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(fratnMessage, "/message[@formId='FORM_JOB_LIST']", inContext);
			}

			private void loginRMG(IEcn4Context inContext) throws Exception {
				final String formId = "FORM_LOGIN";
				final String loginName = "1234";
				String fratnMessage = "" +
						"<message type='2632' formId='" + formId + "' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='" + loginName + "'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				Document outputMessage = sendRequest(fratnMessage, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				final String formId = "FORM_UNAVAILABLE";
				final String loginName = "1234";
				String frunaMessage = "" +
						"<message type='2632' formId='" + formId + "' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='" + loginName + "'/>" +
						"  </che>" +
						"</message>";
				Document outputMessage = sendRequest(frunaMessage, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void assertReceiveJobOn724(@NotNull IEcn4Context inContext) throws Exception {
				// Only the first work instruction is dispatched to truck 724. It has to arrive in
				// the empty-to-origin form, heading to the row to collect.
				assertFormAfterDispatchXpath(CheNaturalKey.get("724"), Arrays.asList(WORK_INSTRUCTION_KEY_HOLDER_1), "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			private void assertDrive724EmptyToRow(@NotNull IEcn4Context inContext) throws Exception {
				String frupnMessage = "" +
						"<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='724' action='B'>" +
						"    <position PPOS='303A01.A'/>" +
						"  </che>" +
						"</message>";

				String frzeoMessage = "" +
						"<message formId='FORM_TRUCK_EMPTY_AT_ORIGIN' ack='Y' MSID='8'>" +
						"  <che CHID='724' equipType='TRUCK' " +
						" MTEU='2' DSTA='ICAY' OPMD='TRUCK' CHASSIS='BOMBCART'" +
						"   " +
						" status='Working' locale='en_US' userID='1234' location='303A'>" +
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
						"        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
						"          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP=''" +
						"            GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR'/>\n" +
						"        <position PPOS='303A01.A' refID='Y.MAIN:AG.303.01.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='A'/>\n" +
						"        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>\n" +
						"      </job>\n" +
						"    </work>" +
						"    <displayMsg msgID='0'>No Error</displayMsg>" +
						"  </che>" +
						"</message>";
				// The job age depends on the time of the run, so this path is compared against the
				// placeholder "anyValue" instead of a fixed value.
				String udfName = "message/che/work/job/@age";
				assertMessageRequestResponse(inContext, frupnMessage, frzeoMessage, "anyValue", udfName);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			private void placeContainerOn724(@NotNull IEcn4Context inContext) throws Exception {
				String fratnMessage = "" +
						"<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='C'>" +
						"    <container EQID='TEST0000001'>" +
						"      <position PPOS='NO_SLOT' CHID='724' TKPS='3' JPOS='FWD' " +
						" />" +
						"    </container>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(fratnMessage, "/message[@formId='FORM_JOB_LIST']", inContext);
				// The follow-up 2609 request for 720 checks that the put onto the truck raised no
				// error, because the response to the put only shows which form was returned.
				assertMessageRequestResponseXPath("" +
						"<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//displayMsg[contains(.,'No Error')]", inContext);
				String fratnMessage2 = "" +
						"<message formId='FORM_TRUCK_LADEN_TO_DEST' ack='Y' MSID='8'>" +
						"  <che CHID='724' equipType='TRUCK' " +
						" MTEU='2' DSTA='IDTY' OPMD='TRUCK' CHASSIS='BOMBCART'" +
						"   " +
						" status='Working' locale='en_US' userID='1234' location='303A01.A'>" +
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
						"        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' " +
						"           EQTP='2000' HGHT='2590' LOPR='MSK' TRKC='' ACRR='TRUCK' " +
						"                  DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' " +
						"                   GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0'/>" +
						"        <position PPOS='724' refID='E.MAIN:724...' AREA='724' AREA_TYPE='ITV' type='from' DOOR='A' TKPS='3'/>" +
						"        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' " +
						"               AREA_TYPE='YardRow' type='to' DOOR='Y' TKPS='3' />" +
						"      </job>" +
						"    </work>" +
						"    <displayMsg msgID='0'>No Error</displayMsg>" +
						"  </che>" +
						"</message>";
				// Truck 724 is moved to FORM_TRUCK_LADEN_TO_DEST by a broadcast caused by the
				// crane's put, not by its own request. The broadcast is checked first, then the
				// truck's current form is fetched with a 2609 request.
				assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
				String fraszMessage2 = "" +
						"<message type='2609'" +
						" MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>";
				String udfName = "message/che/work/job/@age";
				assertMessageRequestResponse(inContext, fraszMessage2, fratnMessage2, "anyValue", udfName);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				TestCase.assertNotNull(che);
				// After the put, the truck still has to drive laden, so its step is TO_ROW, not
				// AT_ROW.
				TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			private void assertDriveLadenToRow(@NotNull IEcn4Context inContext) throws Exception {
				String fratnMessage = "" +
						"<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='724' action='B'>" +
						"    <position PPOS='331A'/>" +
						"  </che>" +
						"</message>";

				String frdtlMessage = "" +
						"<message formId='FORM_TRUCK_LADEN_AT_DEST' ack='Y' MSID='8'>" +
						"  <che CHID='724' equipType='TRUCK' " +
						" MTEU='2' DSTA='IDAY' OPMD='TRUCK' CHASSIS='BOMBCART'" +
						"       " +
						" status='Working' locale='en_US' userID='1234' location='331A'>" +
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
						"        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
						"          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' " +
						"           ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0'/>" +
						"        <position PPOS='724' refID='E.MAIN:724...' AREA='724' AREA_TYPE='ITV' type='from' DOOR='A' TKPS='3' />" +
						"        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' " +
						"               AREA_TYPE='YardRow' type='to' DOOR='Y' TKPS='3' />" +
						"      </job>" +
						"    </work>" +
						"    <displayMsg msgID='0'>No Error</displayMsg>" +
						"  </che>" +
						"</message>";
				String udfName = "message/che/work/job/@age";
				assertMessageRequestResponse(inContext, fratnMessage, frdtlMessage, "anyValue", udfName);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			// The lift names no container and gives the truck by license and tray position.
			// TKPS='3' must match the position used when the container was put on 724, and TRKL
			// must match the license set on the first work instruction. The check that one job
			// remains shows only the second move is still listed for 720.
			private void assertLiftWithTKPSAndTruckLicense(@NotNull IEcn4Context inContext) throws Exception {
				String fratnMessage = "" +
						"<message type='2635'" +
						" MSID='8'>" +
						"  <che CHID='720' action='Lift' >" +
						"    <position PPOS='NO_SLOT' TRKL='LIC1832' TKPS='3'  JPOS='AFT'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(fratnMessage, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				assertMessageRequestResponseXPath("" +
						"<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='1']", inContext);
			}
		};
		template.initAndExecute();
	}


  @Test
  public void testRMGPdsLiftWithTKPSinRefID() {

    // Each test runs inside a fresh cache from the default configuration; the helpers are declared
    // inside the template so they can share its context.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Two moves are prepared in neighbouring origin and destination rows. The test works only
        // on TEST0000001, and the second move keeps a competing job in the RMG's list.
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "303A01.A", WORK_INSTRUCTION_KEY_HOLDER_1, "331A01.A", context);
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "303A02.A", WORK_INSTRUCTION_KEY_HOLDER_2, "331A02.A", context);

        prepareTruck(context, "724");

        // TRUCK GOES to MAIN:303 to pick cntr TEST0000001
        assertReceiveJobOn724(context);                   // T2: truckChe got busy
        assertDrive724EmptyToRow(context);                // T3: truckChe arrives at origin row

        // The RMG is set up only after truck 724 is at the origin row, so the job it picks up
        // already has a truck waiting to receive the container.
        prepareRMG(context);                               // T4: make 720 become RMG: has TKPS, get jobs & disp'd

        pickLiftJobOnRmgChe720(context);                   // T5: RMG picks the lift job

        placeContainerOn724(context);                      // T6: Place container on truck

        assertDriveLadenToRow(context);

        // Runs only after the truck has reached the destination row and has TKPS 3 staged, so the
        // RMG lift refers to a container already sitting on 724.
        assertLiftWithTKPSInRefid(context);                // T7: RMG lift cntr after TKPS has been staged

      }

      private void pickLiftJobOnRmgChe720(@NotNull IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
            "  <che CHID='720' action='A'>" +
            "    <container EQID='TEST0000001'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

      }

      private void prepareRMG(@NotNull IEcn4Context inContext) throws Exception {
        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        TestCase.assertNotNull(liftChe);
        // Kind and mode are written as the enum ordinal widened to long, because setValue takes
        // the raw field value and not the enum.
        Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
        Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
        // Clearing the pow reference and zeroing the pow key leaves 720 with no pool assignment,
        // so its job list comes from the login pool.
        Ecn4Util.setValue(liftChe, "_powRef", null);
        Ecn4Util.setValue(liftChe, "_pow", 0L);

        // Order matters: login, then become available, then request the job list. The job list is
        // only returned once the CHE is logged in and available.
        loginRMG(inContext);
        assertBecomeAvailable(inContext);
        joblistRMG(inContext);

      }

      private void joblistRMG(@NotNull IEcn4Context inContext) throws Exception {

        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <joblist/>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
      }


      private void loginRMG(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";


        final Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {

        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
            "  </che>" +
            "</message>";
        final Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      private void assertReceiveJobOn724(@NotNull IEcn4Context inContext) throws Exception {

        // Only work instruction 1 is dispatched to 724; the second move is prepared just so there
        // is another job in the yard.
        assertFormAfterDispatchXpath(CheNaturalKey.get("724"), Arrays.asList(WORK_INSTRUCTION_KEY_HOLDER_1),
            "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        TestCase.assertNotNull(che);
        // After dispatch the truck's step state must be heading to the row to collect the
        // container; each later step asserts the next state in this chain.
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      private void assertDrive724EmptyToRow(@NotNull IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
            "  <che CHID='724' action='B'>" +
            "    <position PPOS='303A01.A'/>" +
            "  </che>" +
            "</message>";
        // The expected response lists the full CHE, pool and job. Any change to the truck's
        // attributes or to the pool list has to be made here and in the other expected truck
        // messages too.
        String outputMsg = "<message formId='FORM_TRUCK_EMPTY_AT_ORIGIN' ack='Y' MSID='8'>" +
            "  <che CHID='724' equipType='TRUCK'  MTEU='2' DSTA='ICAY' OPMD='TRUCK' CHASSIS='BOMBCART'        status='Working' locale='en_US' " +
            "userID='1234' location='303A'>" +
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
            "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''  " +
            "        ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''   " +
            "         ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR'/>\n" +
            "        <position PPOS='303A01.A' refID='Y.MAIN:AG.303.01.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='A'/>\n" +
            "        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>\n" +
            "      </job>\n" +
            "    </work>" +
            "    <displayMsg msgID='0'>No Error</displayMsg>" +
            "  </che>" +
            "</message>";
        // The job age changes with elapsed time, so this attribute is replaced with the
        // placeholder value before the response is compared with the expected text.
        final String replacementXPath = "message/che/work/job/@age";
        assertMessageRequestResponse(inContext, inputMsg, outputMsg, "anyValue", replacementXPath);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      private void placeContainerOn724(@NotNull IEcn4Context inContext) throws Exception {
        // The container is placed at TKPS 3 on 724 with no yard slot (PPOS NO_SLOT). This is the
        // TKPS that both later truck responses expect on their from and to positions.
        String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='C'>" +
            "    <container EQID='TEST0000001'>" +
            "      <position PPOS='NO_SLOT' CHID='724' TKPS='3' JPOS='FWD'  />" +
            "    </container>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        inputMsg = "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>";

        // A 2609 refresh for 720 is accepted as long as the display message reports no error; the
        // form returned is not checked here.
        assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'No Error')]", inContext);


        // The expected truck form now shows the job's from-position as the truck itself (AREA_TYPE
        // ITV) with TKPS 3, and moveStage CARRY_UNDERWAY.
        String outputDispatchedTruckMsg = "<message formId='FORM_TRUCK_LADEN_TO_DEST' ack='Y' MSID='8'>" +
            "  <che CHID='724' equipType='TRUCK'  MTEU='2' DSTA='IDTY' OPMD='TRUCK' CHASSIS='BOMBCART'    status='Working' locale='en_US' userID='1234' location='303A01.A'>" +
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
            "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' " +
            "           EQTP='2000' HGHT='2590' LOPR='MSK' TRKC='' ACRR='TRUCK'                   " +
            "DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP=''" +
            "            GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0'/>" +
            "        <position PPOS='724' refID='E.MAIN:724...' AREA='724' AREA_TYPE='ITV' type='from'" +
            " DOOR='A' TKPS='3'/>" +
            "        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A'" +
            "            AREA_TYPE='YardRow' type='to' DOOR='Y' TKPS='3' />" +
            "      </job>" +
            "    </work>" +
            "    <displayMsg msgID='0'>No Error</displayMsg>" +
            "  </che>" +
            "</message>";


        // Truck 724 has to be told by broadcast to move to the laden-to-destination form before
        // its own refresh can return that form.
        assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

        inputMsg = "<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>";
        final String replacementXPath = "message/che/work/job/@age";
        assertMessageRequestResponse(inContext, inputMsg, outputDispatchedTruckMsg, "anyValue", replacementXPath);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      private void assertDriveLadenToRow(@NotNull IEcn4Context inContext) throws Exception {
        // PPOS gives the destination area 331A, not the slot, and the truck should then be at the
        // row to drop the container.
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
            "  <che CHID='724' action='B'>" +
            "    <position PPOS='331A'/>" +
            "  </che>" +
            "</message>";
        String outputMsg = "<message formId='FORM_TRUCK_LADEN_AT_DEST' ack='Y' MSID='8'>" +
            "  <che CHID='724' equipType='TRUCK'  MTEU='2' DSTA='IDAY' OPMD='TRUCK'    " +
            "CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234' location='331A'>" +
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
            "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
            "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP=''" +
            "            GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0'/>" +
            "        <position PPOS='724' refID='E.MAIN:724...' AREA='724' AREA_TYPE='ITV' type='from' DOOR='A' TKPS='3' />" +
            "        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y' TKPS='3'/>" +
            "      </job>" +
            "    </work>" +
            "    <displayMsg msgID='0'>No Error</displayMsg>" +
            "  </che>" +
            "</message>";
        final String replacementXPath = "message/che/work/job/@age";
        assertMessageRequestResponse(inContext, inputMsg, outputMsg, "anyValue", replacementXPath);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      private void assertLiftWithTKPSInRefid(@NotNull IEcn4Context inContext) throws Exception {
        // The lift carries no slot PPOS and instead names the truck and TKPS 3 through the refID,
        // so the truck position has to be resolved from the refID alone.
        String inputMsg = "<message type='2635' MSID='8'>" +
            "  <che CHID='720' action='Lift' >" +
            "    <position PPOS='' refID='E.MAIN:724...3' JPOS='AFT'/>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
        // Message type 2609 with only the CHE id re-reads the CHE's current form; here it checks
        // the RMG still has exactly one job listed after the lift.
        inputMsg = "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
      }
    };

    template.initAndExecute();
  }

    // Test commands entered on the RMG PDS role, without selecting LOAD/DISCHARGE slot
    // Then issue dispatch requests through XML RDT
    @Test
    public void testRMGPdsJobListNoSlotSetWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                // Runs after prepareData so that the RMG setup sees the pool and the point of work
                // already changed. The CHE id "720" must match CHE_NATURAL_KEY and the CHID in
                // every message.
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                // The steps below form one session and must run in this order. Each request names
                // the formId that the previous response left the CHE on, and MSID 8 is kept
                // throughout.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertPdsLiftContainer(context);
                assertDropContainerToInvalidSlot(context);
            }

            // Prepare data for this test case.
            private void prepareData(IEcn4Context inContext) {
                // Every lookup below asserts non-null before use, so missing seed data fails here
                // with a clear message instead of a NullPointerException later.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);

                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // Puts the CHE in the UNASSIGNED pool so that the login message, which names pool
                // 'UNASSIGNED', matches the CHE's stored pool.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode is stored as the enum ordinal widened to Long. Reordering
                // PowDispatchMode would silently change the stored mode, and the login response
                // lists every point of work as mode 'Manual'.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);

                // Create a test CHE zone.
                DomainModelTestUtil.createNewCheZone(inContext);

                // Prepare the move.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
                // Sets the prioritization value of the one prepared work instruction to 'D'. The
                // job list request in assertJobList expects to find exactly this instruction, with
                // totalCnt 1.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }

            // Perform the log in and validate the response message..
            private void assertLogin(IEcn4Context inContext) throws Exception {
                // XML request strings
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>"
                        + "  <che CHID='720'>" + "    <user AVAL='L' PGRM='CHE' LOGN='1234'>"
                        + "      <pool name='UNASSIGNED'/>" + "    </user>" + "  </che>"
                        + "</message>";

                // XML response string.
                String outputMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>"
                        + "  <che CHID='720' equipType='RMG' status='Unavail' locale='en_US' userID='1234'>"
                        + "    <pool name='UNASSIGNED'>" + "      <list count='6' type='pow'>"
                        + "        <pow name='K32' mode='Manual'/>"
                        + "        <pow name='K33' mode='Manual'/>"
                        + "        <pow name='K34' mode='Manual'/>"
                        + "        <pow name='K35' mode='Manual'/>"
                        + "        <pow name='K36' mode='Manual'/>"
                        + "        <pow name='UNASSIGNED' mode='Manual'/>"
                        + "      </list>" + "    </pool>"
                        + "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" + "</message>";
                // XPath expression used for verifying the response.
                String xPathExpression = "/message[@formId='FORM_UNAVAILABLE']";

                // Perform request-response assert.
                assertMessageRequestResponseXPath(inputMsg, xPathExpression, inContext);
            }

            // Transition the CHE from unavailable to available and validate the response.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                // XML request strings
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>"
                        + "  <che CHID='720'>"
                        + "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>"
                        + "  </che>" + "</message>";

                // XML response string.
                String outputMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>"
                        + "  <che CHID='720' equipType='RMG' status='Working'  locale='en_US' userID='1234'>"
                        + "    <pool name='UNASSIGNED'>" + "      <list count='6' type='pow'>"
                        + "        <pow name='K32' mode='Manual'/>"
                        + "        <pow name='K33' mode='Manual'/>"
                        + "        <pow name='K34' mode='Manual'/>"
                        + "        <pow name='K35' mode='Manual'/>"
                        + "        <pow name='K36' mode='Manual'/>"
                        + "        <pow name='UNASSIGNED' mode='Manual'/>"
                        + "      </list>" + "    </pool>"
                        + "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" + "</message>";

                // XPath expression used for verifying the response.
                String xPathExpression = "/message[@formId='FORM_IDLE']";

                assertMessageRequestResponseXPath(inputMsg, xPathExpression, inContext);
            }

            // Load the RMG joblist and validate the response.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                // XML request strings
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>"
                        + "  <che CHID='720'>"
                        + "    <joblist fromEQID='TEST0000001' size='1'/>"
                        + "  </che>" + "</message>";
                // A joblist request sent from FORM_IDLE must answer with the job list form. Only
                // the formId is checked, not the contents.
                String xPathExpression = "/message[@formId='FORM_JOB_LIST']";
                assertMessageRequestResponseXPath(inputMsg, xPathExpression, inContext);

                // Message type 2609 carries no formId and is used here only to read back the CHE's
                // current state. totalCnt 1 confirms the joblist request matched the single
                // prepared container.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//joblist[@totalCnt='1']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

                // After loading the job list, the CHE must still be idle in its job step and
                // working in status. No job is dispatched until assertDispatchJob runs.
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            // Dispatch a job from the job list via XML RDT.
            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                // XML request strings
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>"
                + "  <che CHID='720' action='A'>"
                + "    <container EQID='TEST0000001'/>"
                + "  </che>" + "</message>";

                // XPath expression used for verifying the response.
                String xPathExpression = "/message[@formId='FORM_DISPATCH']";
                // Accepting ('A') the container from the job list moves the CHE to the dispatch
                // form. The state queries below then check that the one job carries both the
                // origin and the destination positions from prepareMove.
                assertMessageRequestResponseXPath(inputMsg, xPathExpression, inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//work[@count='1']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//position[@PPOS='331A04.A']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//position[@PPOS='303A16.A']",
                        inContext);
            }

            // Lift the container through a PDS lift message and validate the response.
            private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {
                // XML request strings
                String inputMsg = "<message type='2635' MSID='8'>"
                        + "  <che CHID='720' action='L' SPOS='2'>"
                        + "    <position PPOS='331A04.A' JPOS='CTR' />"
                        + "  </che>" + "</message>";

                // XPath expression used for verifying the response.
                String xPathExpression = "/message[@formId='FORM_DISPATCH_LIFTED']";
                // The lift names the origin slot 331A04.A with SPOS 2. It must reach the lifted
                // form while still holding the same single job, which the queries below confirm.
                assertMessageRequestResponseXPath(inputMsg, xPathExpression, inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//work[@count='1']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//position[@PPOS='331A04.A']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//position[@PPOS='303A16.A']",
                        inContext);

                // Only re-reads the CHE to assert that it still exists after the lift. Its state
                // is not checked here.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            // Drop the container to an invalid slot and verify that the container's slot becomes unknown.
            private void assertDropContainerToInvalidSlot(IEcn4Context inContext) throws Exception {
                // The drop names PPOS 'XXX.XX', which is not a slot name. The test relies on the
                // drop still finishing the job and leaving the container's slot unknown, rather
                // than rejecting the request.
                String inputMsg = "<message type='2635' MSID='8'>"
                        + "  <che CHID='720' action='D'>"
                        + "    <position PPOS='XXX.XX' JPOS='CTR' />"
                        + "  </che>" + "</message>";

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // Confirms that the lift did not move the container's slot away from the origin
                // given to prepareMove. This baseline is what makes the "???" check after the drop
                // meaningful.
                TestCase.assertEquals("331A04.A", container.getLocSlot());

                // A finished drop returns the CHE to the job list form. The query after it expects
                // totalCnt 0, because the single prepared move is no longer open.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//joblist[@totalCnt='0']",
                        inContext);

                // Checks the same container object that was read before the drop, which passes
                // only if that object reflects the drop. After a drop to an unknown position, the
                // slot is expected to read "???".
                TestCase.assertEquals("???", container.getLocSlot());
            }
        };
        // Builds the cache for TestConfiguration.DEFAULT and runs execute once. Any failed
        // assertion inside execute fails the test.
        template.initAndExecute();
    }

    // Walks an RMG CHE through a manually dispatched job where the container is lifted and then
    // dropped back into the same slot.
    public void testRMGPdsJobListLiftAndDropSameSlotWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // The steps run in this order because each one expects the CHE state left by the
                // one before it: logged in, available, job list shown, job dispatched, container
                // lifted, container dropped.
                prepareData(context);
                // Data preparation comes first so the pool, point of work, zone and move already
                // exist when the CHE is set up and logs in.
                WorkFlowTestUtil.prepareRMG(CHE_NATURAL_KEY, context);
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertPDSLiftContainer(context);
                assertDropContainer(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                // The CHE logs in unavailable (AVAL='L') and is made available by the next
                // message.
                @NonNls String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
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
                @NonNls String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                @NonNls String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                // Asking for the job list from TEST0000001 with size 1 must switch the CHE to the
                // job-list form; the follow-up 2609 requests then check that the list holds
                // exactly the one prepared move, from 331A04.A to 303A16.A.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//joblist[@totalCnt='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='303A16.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // Showing the job list alone must not start a job, so the step state stays IDLE
                // while the CHE itself is working.
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                @NonNls String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>  <che CHID='720' action='A'>    <container EQID='TEST0000001'/>  </che></message>";

                // set yard in and out times on the container
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // GregorianCalendar months are zero-based, so 3 is April; the out time below is
                // two days after the in time.
                Calendar calendar = new GregorianCalendar(2008, 3, 23);
                Date yardInTime = calendar.getTime();
                // The yard times are written straight into the fields by name, so renaming
                // _yardInTime or _yardOutTime on Container breaks this step at run time.
                Ecn4Util.setValue(container, "_yardInTime", yardInTime);
                calendar.add(Calendar.DAY_OF_MONTH, 2);
                Date yardOutTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

                // Accepting the listed container should dispatch it, giving FORM_DISPATCH and a
                // single work item still showing both positions.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='303A16.A']", inContext);
            }

            private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
                @NonNls String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='2'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                // A lift reported at the planned from-position 331A04.A should move the form to
                // FORM_DISPATCH_LIFTED while the job stays on the CHE.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='303A16.A']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                @NonNls String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='D' SPOS='2'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // The container must still sit at its lift slot before the drop is sent; a lift
                // followed by a drop at the same slot is the case this test covers.
                TestCase.assertEquals("331A04.A", container.getLocSlot());
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='303A16.A']", inContext);
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertNotNull(workExecution);
                // Dropping back into the slot it was lifted from does not complete the move, so
                // the work execution is expected to return to PLANNED rather than advance.
                TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, workExecution.getMoveStageEnum());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                // After the same-slot drop the CHE is expected to be laden toward the row again,
                // not idle, because the move to 303A16.A is still outstanding.
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // The CHE is placed in the UNASSIGNED pool, the same pool named in the login
                // message.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The point of work is put into manual dispatch so that the job is only given out
                // when the CHE picks it from the job list.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);
                DomainModelTestUtil.createNewCheZone(inContext);
                // The single planned move takes TEST0000001 from 331A04.A to 303A16.A under the
                // work instruction key held above.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testRMGPdsJobListVesselLoadDropInYardWorkFlow() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();

                // Data is prepared before the RMG setup and login, and the steps below must run in
                // this order. Each message relies on the CHE state left by the one before it.
                prepareData(context);

                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertPDSLiftContainer(context);
                assertDropContainer(context);

            }

            private void assertLogin(IEcn4Context inContext) throws Exception {

                //****************************
                // login
                //****************************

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

                //****************************
                // become available
                //****************************

                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);

                TestCase.assertNotNull(outputMessage);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {


                //****************************
                // Job List Header
                //****************************

                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                // The same status query (type 2609) is resent for each XPath check, so each
                // assertion gets its own response.
                assertMessageRequestResponseXPath(inputMsg, "//joblist[@totalCnt='1']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
                // UNASSIGNED-0 is expected next to the lift slot in the status reply.
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='UNASSIGNED-0']", inContext);


                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"),inContext);
                TestCase.assertNotNull(che);
                final CheECState ecState = che.getECState();
                // After the job list request the CHE is IDLE but counted as WORKING, because it
                // became available earlier.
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

                // Yard-in and yard-out times are written straight onto the cached container before
                // dispatch. Out is two days after in, for example 23 April in and 25 April out.
                // Calendar months are zero-based, so the APRIL constant is used rather than a
                // number.
                Calendar calendar = new GregorianCalendar(2008, Calendar.APRIL, 23);
                Date yardInTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardInTime", yardInTime);

                // This moves the same calendar forward; yardInTime keeps its own Date and does not
                // change.
                calendar.add(Calendar.DATE, 2);

                Date yardOutTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

                // The dispatch request is sent only after the container times are set, so dispatch
                // sees them.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);


                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                // After dispatch the status reply reports one work item instead of a job list
                // count.
                assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='UNASSIGNED-0']", inContext);


            }

            private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='2'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

                // The lift is sent at the planned slot 331A04.A. SPOS and JPOS are the same on the
                // lift and the drop.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                // After the lift the status still shows the same single work item and positions as
                // after dispatch.
                assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='UNASSIGNED-0']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }


            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='D' SPOS='2'>" +
                        "    <position PPOS='303A04.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

                // peek into db
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // Before the drop, the container must still sit at the lift slot. This shows the
                // lift step did not move it.
                TestCase.assertEquals("331A04.A", container.getLocSlot());

                // A drop at 303A04.A, not the planned vessel position, returns the CHE to the job
                // list rather than completing the load.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                // The job list empties once the drop is done, even though the instruction below
                // stays PLANNED.
                assertMessageRequestResponseXPath(inputMsg, "//joblist[@totalCnt='0']", inContext);

                // peek into db
                Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container2);
                TestCase.assertEquals("303A04.A", container2.getLocSlot());
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertNotNull(workExecution);
                // Dropping in the yard sends the move back to PLANNED instead of finishing it, so
                // the load can be dispatched again.
                TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, workExecution.getMoveStageEnum());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                final JobStepStatus jobStep = che.getCheECState().getJobStepStateEnum();
                // After the drop the CHE is back in IDLE, the same job step it had at the job
                // list.
                TestCase.assertEquals(JobStepStatus.IDLE, jobStep);
            }


            private void prepareData(IEcn4Context inContext){
                //Pre requisite -- Pool with name "UNASSIGNED"
                //Assuming test data import creates pool with "UNASSIGNED" name
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // The CHE must belong to the UNASSIGNED pool before login, because the login
                // message names that pool.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);

                // The dispatch mode metafield takes the enum ordinal as a Long. Reordering
                // PowDispatchMode constants would change the stored value.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);

                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "05082", inContext);

                // Prioritization is set before the map update, so the load fields below are
                // applied to a work instruction that already exists and is prioritized.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
                Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                // These three fields turn the prepared move into a vessel load to TESTVSL. The job
                // list and dispatch steps below run against this load.
                map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
                map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
                map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
                DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_1, map, inContext);
            }

        };
        template.initAndExecute();
    }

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

   @Test()
   public void testRMGPdsJobListVesselLoadCarryCompleteWorkFlow() {
      CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

         @Override
         protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
               throws Exception {
            final IEcn4Context context = inBootstrap.getContext();
            // prepareData must run before the message steps, since the job list and dispatch
            // depend on the pool, dispatch mode, CHE zone and work instruction it sets up.
            prepareData(context);
            WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
            // The steps form one state machine for CHE 720 and must keep this order: login,
            // available, job list, dispatch, lift, drop.
            assertLogin(context);
            assertBecomeAvailable(context);
            assertJobList(context);
            assertDispatchJob(context);
            assertPDSLiftContainer(context);
            assertDropContainer(context);
         }

         /**
          * Checks LOGIN scenario.
          *
          * @param inContext - current context
          * @throws Exception - exception could happen during test.
          */
         private void assertLogin(IEcn4Context inContext) throws Exception {
            String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                  "  <che CHID='720'>" +
                  "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                  "      <pool name='UNASSIGNED'/>" +
                  "    </user>" +
                  "  </che>" +
                  "</message>";
            final Document outputMessage = sendRequest(inputMsg, inContext);
            TestCase.assertNotNull(outputMessage);
         }

         private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
            String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                  "  <che CHID='720'>" +
                  "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                  "  </che>" +
                  "</message>";
            final Document outputMessage = sendRequest(inputMsg, inContext);
            TestCase.assertNotNull(outputMessage);
         }

         private void assertJobList(IEcn4Context inContext) throws Exception {
            String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                  "  <che CHID='720'>" +
                  "    <joblist fromEQID='TEST0000001' size='1'/>" +
                  "  </che>" +
                  "</message>";
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
            //Validate joblist details
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//joblist[@totalCnt='1']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04.A']", inContext);
            // The response must hold both positions, the yard slot 331A04.A and UNASSIGNED-0.
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='UNASSIGNED-0']", inContext);

            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
            TestCase.assertNotNull(che);
            CheECState ecState = che.getECState();
            // After a job list request the CHE stays IDLE in the job step but its status changes
            // to WORKING.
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
            // GregorianCalendar months are zero-based, so 3 is April: the yard-in time is midnight
            // of 23 April 2008 in the default time zone.
            Calendar calendar = new GregorianCalendar(2008, 3, 23);
            Date yardInTime = calendar.getTime();
            // The private fields are set directly on the cached container, and this happens before
            // the dispatch request is sent, so the dispatch sees these times.
            Ecn4Util.setValue(container, "_yardInTime", yardInTime);

            // The same calendar is advanced by two days, so the yard-out time is midnight of 25
            // April 2008, always after the yard-in time.
            calendar.add(Calendar.DATE, 2);
            Date yardOutTime = calendar.getTime();
            Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
            //Validate dispatch details
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04.A']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='UNASSIGNED-0']", inContext);

         }

         private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
            String inputMsg = "<message type='2635' MSID='8'>" +
                  "  <che CHID='720' action='L' SPOS='2'>" +
                  "    <position PPOS='331A04.A' JPOS='CTR' />" +
                  "  </che>" +
                  "</message>";
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

            //Validate lift details
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04.A']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='UNASSIGNED-0']", inContext);
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
            TestCase.assertNotNull(che);
         }

         private void assertDropContainer(IEcn4Context inContext) throws Exception {
            String inputMsg = "<message type='2635' MSID='8'>" +
                  "  <che CHID='720' action='D' SPOS='2'>" +
                  "    <position PPOS='NO_SLOT' JPOS='CTR'/>" +
                  "  </che>" +
                  "</message>";

            Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
            TestCase.assertNotNull(container);

            // Before the drop the container is still at its pick slot.
            TestCase.assertEquals("331A04.A", container.getLocSlot());

            // After the drop the CHE returns to the job list form and has no jobs left.
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
            //Validate joblist details
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//joblist[@totalCnt='0']", inContext);

            // The container is fetched again after the drop; its slot is still 331A04.A because
            // the drop only ends the carry.
            container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
            TestCase.assertNotNull(container);
            TestCase.assertEquals("331A04.A", container.getLocSlot());


            WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                  WorkInstruction.class,
                  WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
            TestCase.assertNotNull(workInstruction);

            WorkExecution workExecution = workInstruction.getWorkExecution();
            TestCase.assertNotNull(workExecution);
            // A drop on an RMG vessel load ends the work execution at CARRY_COMPLETE, not at a
            // final stage.
            TestCase.assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, workExecution.getMoveStageEnum());

            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
            TestCase.assertNotNull(che);
            // After the drop the CHE is back to IDLE and ready for its next job.
            TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
         }

         private void prepareData(IEcn4Context inContext) {
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
            TestCase.assertNotNull(che);

            Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
            TestCase.assertNotNull(pool);
            // The CHE gets the UNASSIGNED pool, the same pool the login message names.
            DomainModelTestUtil.update(che, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

            PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
            TestCase.assertNotNull(pointOfWork);
            // The dispatch mode is stored as the enum ordinal widened to long, so reordering
            // PowDispatchMode constants changes the stored value.
            DomainModelTestUtil.update(pointOfWork, Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

            DomainModelTestUtil.createNewCheZone(inContext);
            // The move plans container TEST0000001 from slot 331A04.A, the PPOS the lift message
            // and the response checks use.
            WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "05082", inContext);
            WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
            // These values make the instruction a vessel load move to TESTVSL, which gives the
            // load-carry workflow that this test exercises.
            map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
            map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
            map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
            DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_1, map, inContext);
         }
      };
      // Runs execute() once against a newly set-up cache; any failed assertion or exception fails
      // the test.
      template.initAndExecute();
   }

    /**
     * Runs one full rail load workflow for RMG CHE 720: login, become available, job list,
     * dispatch, lift at 331A04.A, drop, ending in CARRY_COMPLETE with the CHE idle again.
     */
    @Test
    public void testRMGPdsJobListRailLoadCarryCompleteWorkFlow()
    {
        new CacheTemplate(TestConfiguration.DEFAULT)
        {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
            {

                // The steps must run in this order: prepare data, then login, available, job list,
                // dispatch, lift, drop. Each step relies on the CHE state the previous one left.
                IEcn4Context context = inBootstrap.getContext();

//                Prepare data required in database
                prepareData(context);
                // This uses the same CHE id 720 as CHE_NATURAL_KEY and every request message.
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);


//              Assert the user login happened successfully
                assertLogin(context);
//              assert the user become available
                assertBecomeAvailable(context);
//              assert the job list message
                assertJobList(context);

//              assert that the user can dispatch the job from jobList
                assertDispatchJob(context);

//              assert that the user can do work in PDS
                assertPDSLiftContainer(context);
                assertDropContainer(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception
            {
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

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception
            {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);

            }

            private void assertJobList(IEcn4Context inContext) throws Exception
            {
//                 assert message output
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='" + "TEST0000001" + "' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

//                Assert that the jobList message returned has the combined work instruction
//                for the container provided in the request
                String xpathPattern = "//joblist[@totalCnt='1']";
                // Type 2609 re-reads the CHE's current state; each XPath below is checked against
                // a new reply to this same message.
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, xpathPattern, inContext);

                xpathPattern = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath(inputMsg, xpathPattern, inContext);

                xpathPattern = "//position[@PPOS='331A04.A']";
                assertMessageRequestResponseXPath(inputMsg, xpathPattern, inContext);

                xpathPattern = "//position[@PPOS='05082']";
                assertMessageRequestResponseXPath(inputMsg, xpathPattern, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // Fetching the job list leaves the CHE in IDLE job step, but its status is now
                // WORKING after login and becoming available.
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception
            {
                // Action 'A' on FORM_JOB_LIST picks the listed container and should move the CHE
                // to FORM_DISPATCH.
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // GregorianCalendar months are zero-based, so month 3 is April; the yard-in time
                // is 23 April 2008 at midnight.
                Calendar calendar = new GregorianCalendar(2008, 3, 23);
                Date yardInTime = calendar.getTime();
                // Both times are written straight into the container fields by name, before the
                // dispatch request is sent, so dispatch sees them already set.
                Ecn4Util.setValue(container, "_yardInTime", yardInTime);

                // The yard-out time is two days after yard-in, 25 April 2008, so it always falls
                // after the yard-in time.
                calendar.add(Calendar.DATE, 2);
                Date yardOutTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                String xpathPattern = "//work[@count='1']";
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, xpathPattern, inContext);

                xpathPattern = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath(inputMsg, xpathPattern, inContext);

                xpathPattern = "//position[@PPOS='331A04.A']";
                assertMessageRequestResponseXPath(inputMsg, xpathPattern, inContext);

                xpathPattern = "//position[@PPOS='05082']";
                assertMessageRequestResponseXPath(inputMsg, xpathPattern, inContext);
            }


            private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception
            {
                // Action 'L' at position 331A04.A lifts the container from its yard slot, where
                // the move starts.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='2'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                String xpathPattern = "//work[@count='1']";
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, xpathPattern, inContext);

                xpathPattern = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath(inputMsg, xpathPattern, inContext);

                xpathPattern = "//position[@PPOS='331A04.A']";
                assertMessageRequestResponseXPath(inputMsg, xpathPattern, inContext);

                xpathPattern = "//position[@PPOS='05082']";
                assertMessageRequestResponseXPath(inputMsg, xpathPattern, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception
            {
                // Action 'D' with PPOS NO_SLOT drops the container without naming a target slot.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='D' SPOS='2'>" +
                        "    <position PPOS='NO_SLOT' refID='' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

//                Assert that the container's loc slot is as expected.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // Before the drop the container is still at its yard slot 331A04.A, the lift
                // position.
                TestCase.assertEquals("331A04.A", container.getLocSlot());

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);


                // The completed job is gone from the list, so the total count drops from 1 to 0.
                String xpathPattern = "//joblist[@totalCnt='0']";
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, xpathPattern, inContext);

//                Assert that the container's loc slot is as expected.
                container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // The container's slot is still 331A04.A after the drop, so the drop with NO_SLOT
                // does not move the recorded slot.
                TestCase.assertEquals("331A04.A", container.getLocSlot());

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertNotNull(workExecution);
                // After the drop the carry is complete, even though the container has not reached
                // its 05082 target.
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, workExecution.getMoveStageEnum());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);

                // The CHE goes back to IDLE once the carry is complete, which matches the empty
                // job list above.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            private void prepareData(IEcn4Context inContext)
            {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);

                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // The CHE is put in the UNASSIGNED pool to match the pool named in the login
                // message.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode is stored as the enum ordinal cast to long, so reordering
                // PowDispatchMode constants changes the stored value.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);
                // Sets up one move for container TEST0000001 from slot 331A04.A to 05082 under the
                // single work instruction key; the job list checks below look for both positions.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "05082", inContext);
                // The priority must be set after prepareMove, because it uses the work instruction
                // key that prepareMove fills in.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);

                Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                map.put(WorkInstructionBizMetafield.LOC_TYPE, 'R');
                map.put(WorkInstructionBizMetafield.MOVE_KIND, "RLOD");
                map.put(WorkInstructionBizMetafield.LOC_ID, "KGM01");
                // Marks the work instruction as a rail load (RLOD, loc type 'R', loc id KGM01);
                // this must run after prepareMove so these values apply to the instruction it sets
                // up.
                DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_1, map, inContext);
            }
        }.initAndExecute();
    }

	@Test
	public void testRMGPdsJobListRailLoadWorkFlow(){
		// Steps run in a fixed order, and each one relies on the state the one before left behind.
		// The rail parameter is set to 1 before any data is built.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT){
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// Sets the shared ECPRM1 value for RL_LOAD to "1" before the car, the move and the
				// CHE are prepared.
				DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");

				createRailCar(context);
				prepareData(context);
				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				assertDispatchJob(context);
				assertPDSLiftContainer(context);
				assertDropContainer(context);
			}

			// Registers rail car 331 in the cache so the rail positions used later, such as
			// 331A04.A and 331.A11, refer to a car that exists before the work instruction is
			// prepared.
			private void createRailCar(IEcn4Context inContext) {
				IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
				TestCase.assertNotNull(carIBundle);
				IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();
				Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
				values.put(XpsObjectSharedBizMetafield.G_KEY, -5001L);
				values.put(XpsObjectSharedBizMetafield.P_KEY, -5001L);
				values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
				values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "331");
				values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
				values.put(CarBizMetafield.CAR_ID, "331");
				values.put(CarBizMetafield.SLOT, "3");
				values.put(CarBizMetafield.TRACK, "4");

				// The XPS object is built first and then turned into a domain object. The task
				// queue is processed before the write action so that work queued during creation
				// has finished before the car is added.
				final XpsObject xpsCar = carFactory.createXpsObject(values);
                ITaskQueue taskQueue = new TaskQueue(inContext);
				final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
                taskQueue.process();
				// The mapper add runs inside a write action. Errors raised there are collected in
				// the result and rethrown by throwExceptionIfExists, so a failed insert fails the
				// test.
				final AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
					@Override
					protected void run(@NotNull ActionResult<Void> inResult) {
						carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
					}
				};

				ActionResult<Void> actionResult = testAction.execute();
				actionResult.throwExceptionIfExists();
				TestCase.assertNotNull(xpsCar);
			}

			// Logs CHE 720 in to the UNASSIGNED pool with AVAL L. Later steps assume this session
			// exists.
			private void assertLogin(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";

				Document outputMessage = RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite.this.sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			// Switches the logged-in CHE to available (AVAL A) so that it can request a job list.
			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";

				Document outputMessage = RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite.this.sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			// The joblist request starts from container TEST0000001 with size 1. The follow-up
			// 2609 polls check that exactly one job lists both the lift and drop positions, and
			// that the CHE is WORKING and IDLE.
			private void assertJobList(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='TEST0000001' size='1'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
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
						"</message>", "//position[@PPOS='331.A11']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

			}

			// Dispatching with action A moves the form to FORM_DISPATCH. The follow-up polls check
			// that the single work item still carries both positions.
			private void assertDispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(container);
				// Fixed yard in and out times, two days apart (23 April to 25 April 2008, because
				// Calendar months start at zero), are written straight onto the container before
				// dispatch. This keeps the dispatch response from depending on the current clock.
				Calendar calendar = new GregorianCalendar(2008, 3, 23);
				Date yardInTime = calendar.getTime();
				// The values are set through Ecn4Util by field name, so renaming _yardInTime or
				// _yardOutTime on Container breaks this test without a compile error.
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
						"</message>", "//position[@PPOS='331.A11']", inContext);

			}

			// Lift is sent at position 331A04.A with SPOS 2. The response form must become
			// FORM_DISPATCH_LIFTED while the work count stays at one.
			private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
			    String inputMsg ="<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='L' SPOS='2'>" +
						"    <position PPOS='331A04.A' JPOS='CTR' />" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg , "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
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
						"</message>", "//position[@PPOS='331.A11']", inContext);

			   Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
			   TestCase.assertNotNull(che);

			}


			// The container must still sit at the lift position 331A04.A before the drop. After
			// the drop it must be at 331.A11, the job list must be empty, and the CHE must be back
			// to IDLE.
			private void assertDropContainer(IEcn4Context inContext) throws Exception {
			    // The drop is sent at the planned destination 331.A11 with an empty refID. A
			    // successful drop returns the CHE to FORM_JOB_LIST.
			    String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='D' SPOS='2'>" +
						"    <position PPOS='331.A11' refID='' JPOS='CTR' />" +
						"  </che>" +
						"</message>";

				// This check confirms that the lift step did not move the container's slot. Only
				// the drop message should change it.
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
               TestCase.assertEquals("331A04.A", container.getLocSlot());

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//joblist[@totalCnt='0']", inContext);

				Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container2);
                TestCase.assertEquals("331.A11", container2.getLocSlot());

				// The work execution is expected to read PLANNED after the drop, and the
				// assertions below check that stage as the code has it.
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				TestCase.assertNotNull(workExecution);
				TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, workExecution.getMoveStageEnum());
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}

			// Moves the CHE into the UNASSIGNED pool and sets that pool's point of work to manual
			// dispatch. It then adds a CHE zone and turns the work instruction into a rail load
			// into car 331. The job list assertions depend on all of this being in place.
			private void prepareData(IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				// The dispatch mode is stored as the enum ordinal widened to long, so reordering
				// PowDispatchMode changes the stored value.
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

				// Set Che zone
				DomainModelTestUtil.createNewCheZone(inContext);

				// Set the work instruction to be RMG rail move.
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "331.A11", inContext);
				// Set prioritization value
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);

				// These fields are applied after prepareMove and setPrioritizationValue, so they
				// override anything those calls set for location type, move kind and location id.
				Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
				map.put(WorkInstructionBizMetafield.LOC_TYPE, 'R');
				map.put(WorkInstructionBizMetafield.MOVE_KIND, "RLOD");
				map.put(WorkInstructionBizMetafield.LOC_ID, "KGM01");

				DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_1, map, inContext);
			}

		};

		template.initAndExecute();

	}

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


    @Test
    public void testRMGPdsJobListNoSlotConfirmTruckWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();
                // Must run before the truck and RMG are prepared. It attaches CHE 720 to the
                // UNASSIGNED pool and creates the move for TEST0000001, which the later job list
                // and dispatch steps look up.
                prepareData(context);
                // Truck 724 carries the container after the RMG lifts it. It must exist before the
                // push for that work instruction is checked.
                prepareTruck(context, "724");
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"),context);
                // The truck receives the job first, so it is already heading to the origin row
                // when the RMG drops the container onto it.
                assertReceiveJobOnTruck724(context);
                // The order login, available, job list, dispatch, lift, drop follows the RMG form
                // flow. Each request is sent from the form the previous response left the CHE on.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertPDSLiftContainer(context);
                assertDropContainerNoSlot(context);

            }

            // Checks that dispatching the move pushes FORM_TRUCK_EMPTY_TO_ORIGIN to truck 724
            // unacknowledged (ack='N'). A 2609 poll then returns the same form with ack='Y' and
            // the request MSID 8.
            private void assertReceiveJobOnTruck724(@NotNull IEcn4Context inContext) throws Exception {
                String outputMsgPush = "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='N' MSID='-1'>" +
                        "  <che CHID='724' equipType='TRUCK'  MTEU='2' DSTA='ICTY' OPMD='TRUCK'    CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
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
                        "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E'" +
                        "            EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD=''" +
                        "            RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0' />" +
                        "        <position PPOS='331A04.A' refID='Y.MAIN:AG.331.04.A' AREA='331A'" +
                        "            AREA_TYPE='YardRow' type='from' DOOR='A' />" +
                        "        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
                        "      </job>" +
                        "    </work>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";
                //pingResponse
                String outputMsgPing = "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
                        "  <che CHID='724' equipType='TRUCK'  MTEU='2' DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART'" +
                        "    status='Working' locale='en_US' userID='1234'>" +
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
                        "        <container EQID='TEST0000001' LNTH='20' QWGT='30000'" +
                        "        MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N'" +
                        "            ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0'/>" +
                        "      <position PPOS='331A04.A' refID='Y.MAIN:AG.331.04.A' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A' />" +

                        "      <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
                        "      </job>" +
                        "    </work>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";

                assertFormAfterDispatch(CHE_724_NK, Arrays.asList(WORK_INSTRUCTION_KEY_HOLDER_1), outputMsgPush,
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        outputMsgPing, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                // The truck is now travelling to the from-row 331A04.A to collect the container.
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Logs CHE 720 in as user 1234 into the UNASSIGNED pool (AVAL='L'). Only a non-null
            // response is checked, not the resulting form.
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

            // Moves CHE 720 from FORM_UNAVAILABLE to available (AVAL='A'). This makes it eligible
            // for the job list request that follows.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // Requests a job list of size 1 starting from TEST0000001. Each follow-up 2609 poll
            // re-reads the current form and checks one part of it: the total count, the container,
            // the from position and the to position.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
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
                assertNotNull(che);
                CheECState ecState = che.getECState();
                // Showing the job list does not start a job step. The RMG stays IDLE, while its
                // CHE status is already WORKING.
                assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());


            }

            // Accepts (action='A') the listed job for TEST0000001 and expects FORM_DISPATCH in
            // response.
            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                Container container =
                        DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                assertNotNull(container);

                // Calendar months are zero-based, so 3 is April. Yard-in is 23 April 2008 and, two
                // days later, yard-out is 25 April 2008. Both are written into private fields by
                // reflection before the dispatch request reads the container.
                Calendar calendar = new GregorianCalendar(2008, 3, 23);
                Date yardInTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardInTime", yardInTime);
                calendar.add(Calendar.DATE, 2);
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


            // Reports the lift at the planned from position 331A04.A, centre job position. The
            // response must switch to FORM_DISPATCH_LIFTED, and the work, container and both
            // positions stay visible on polls.
            private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='2'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR' />" +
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
                assertNotNull(che);
            }

            // Drops the container at NO_SLOT onto truck position 1 (TKPS='1') instead of a yard
            // slot. The RMG returns to FORM_JOB_LIST and the move continues on the truck.
            private void assertDropContainerNoSlot(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='NO_SLOT' TKPS='1' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                Container container =
                        DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                assertNotNull(container);

                WorkInstruction workInstruction =
                        DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
                // After the drop onto the truck, the move is in the carry stage, not finished. The
                // yard placement at 303A16.A is still ahead.
                assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, moveStage);

                //assert broadcast message for 724 LADEN TO DEST
                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

                // With the container handed to the truck, the RMG has no job step left and goes
                // back to IDLE.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

                Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                assertNotNull(truck);
                // The truck now heads to the to-row 303A16.A to drop the container. This matches
                // the FORM_TRUCK_LADEN_TO_DEST broadcast checked above.
                assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, truck.getCheECState().getJobStepStateEnum());
            }


            // Sets up the shared data for the flow. It puts CHE 720 in the UNASSIGNED pool and
            // sets the UNASSIGNED point of work to manual dispatch. It then creates a CHE zone and
            // a move of TEST0000001 from 331A04.A to 303A16.A under work instruction key
            // -1599022048.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                assertNotNull(pointOfWork);
                // The dispatch mode is stored as the enum ordinal in a Long. Reordering
                // PowDispatchMode constants would change the value written here.
                DomainModelTestUtil.update(pointOfWork,
                        Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
                // Gives the work instruction prioritization value 'D' before any CHE asks for
                // work, so it is set when the truck push and job list are built.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }
        };
        // Builds the cache, runs execute() against it, and tears it down. Every step below relies
        // on state left by the earlier steps in that same run.
        template.initAndExecute();
    }

    @Test
    public void testRMGPdsJobListNoSlotSetNotWorkingWorkFlow() {
        final CacheTemplate t = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                // Data has to be prepared before the RMG setup and the login, since the job list
                // later expects exactly the one prepared move for TEST0000001.
                prepareData(context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                // The steps run in a fixed order that follows the device forms: login, available,
                // job list, dispatch, lift, drop. Each step relies on the state the one before it
                // left behind.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertPDSLiftContainer(context);
                assertDropContainerNoSlot(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" + "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" + "  <che CHID='720'>" +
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

                // Requesting the job list from the idle form must open the job list form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                // check XPS Cache after form2724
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

                // assert che domain object
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);

                final CheECState ecState = che.getECState();
                // Once the job list is shown the che is WORKING, but its job step stays IDLE until
                // a job is dispatched.
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                // Action 'A' accepts the listed container, which moves the che from the job list
                // to the dispatch form.
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);

                // Month is zero-based in GregorianCalendar, so 3 is April; the yard-in date is 23
                // April 2008 at midnight.
                Calendar calendar = new GregorianCalendar(2008, 3, 23);
                Date yardInTime = calendar.getTime();
                // The yard times are written straight into the container's fields by name before
                // dispatch, so a renamed field breaks this step at run time, not at compile time.
                Ecn4Util.setValue(container, "_yardInTime", yardInTime);
                // Yard-out is two days after yard-in, 25 April 2008, so the container has a yard
                // interval whose end falls after its start.
                calendar.add(Calendar.DATE, 2);
                Date yardOutTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                // After dispatch the cache holds a single work item for the accepted container.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='303A16.A']", inContext);
            }

            private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
                // Action 'L' lifts the container from its from-position; the lifted form confirms
                // the pick-up.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='2'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='303A16.A']", inContext);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
            }

            private void assertDropContainerNoSlot(IEcn4Context inContext) throws Exception {
                // Action 'D' with the NO_SLOT position drops the container onto che 724 in truck
                // position 1 instead of into a yard slot.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='NO_SLOT' TKPS='1' CHID='724' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                // After the drop the job list of the RMG is empty, because the move now belongs to
                // the truck.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//joblist[@totalCnt='0']", inContext);

                // check that the container exists and its work instruction has MoveStageEnum CARRY_UNDERWAY
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);

                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                final WorkExecution workExecution = workInstruction.getWorkExecution();
                final WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
                // The move is not finished on the drop; it stays at CARRY_UNDERWAY while the truck
                // carries the container.
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, moveStage);

                // Truck 724 is sent a broadcast that switches it to the login form as part of the
                // handover.
                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_LOGIN"), inContext);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

                final Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(truck);
                // The truck now holds the load, so its job step is LADEN_TO_ROW while the RMG goes
                // back to IDLE.
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, truck.getCheECState().getJobStepStateEnum());
            }

            private void prepareData(IEcn4Context inContext) {
                // Setup RMG che
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);

                // Modify pool and pow flag dispatchMode
                final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // The RMG is moved into the UNASSIGNED pool so it matches the pool name sent in
                // the login message.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                final PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // Dispatch mode is stored as the enum ordinal wrapped in a Long; reordering
                // PowDispatchMode constants silently changes the value written here.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);

                // Setup chezone
                DomainModelTestUtil.createNewCheZone(inContext);

                // Setup the move of the test container
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
                // Prioritization must be set after prepareMove, because it looks up the work
                // instruction through the same key holder that prepareMove fills in.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }
        };

        t.initAndExecute();
    }

    // Truck definition -> turn it to truck mode
    private void prepareTruck(@NotNull IEcn4Context inContext, String inEqid) {
        // Setup Truck define
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inEqid), inContext);
        assertNotNull(che);
        // Kind and operating mode are stored as long ordinals set by field name, so both depend on
        // the CheKind and CheOperatingMode constant order.
        Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
        Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

        // Login Truck
        loginEquipment(inEqid, inContext);
        becomeAvailableTruckEquipmentChassisAttached(inEqid, inContext);
    }

    private void loginEquipment(@NotNull String inEqid, @NotNull IEcn4Context inContext) {
        // Sends the same login form as the RMG test, but for any CHID, and puts the che in the
        // UNASSIGNED pool.
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" + "  <che CHID='" + inEqid + "'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        // Only a response is required here; its form is not checked.
        assertNotNull(outputMessage);
    }

    @Test
    public void testRMGPdsNoTierTOSInferOnInventoryNoContainerWorkFlow() {
        // Each test runs in its own cache template, which is initialised from the DEFAULT
        // configuration before execute is called.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                // Domain data must be in place before prepareRMG and the message steps. Each later
                // step depends on the CHE state left by the one before it: logged in, then
                // available, then listing jobs, then dispatched.
                prepareData(context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertPickJob(context);
                assertDropContainer(context);
            }

            private void assertPickJob(final IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                // Only the form id of the response is checked. Picking container 1 from the job
                // list must move the CHE to FORM_DISPATCH.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
            }

            private void assertLogin(final IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                String outputMsg = "" +
                        "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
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
                // The assertion matches only the response form id. Other response content is not
                // compared here.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                String outputMsg = "" +
                        "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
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

            private void assertJobList(final IEcn4Context inContext) throws Exception {
                // The job list starts from container 1, the container given a move in prepareData.
                String inputMsg = "" +
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
            }

            private void assertDropContainer(final IEcn4Context inContext) throws Exception {
                // The drop position is sent without the tier suffix, and the check below expects
                // the stored slot to read 303A16.A. That is the move target given to prepareMove.
                String inputMsg = "" +
                        "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A16' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // This is a precondition taken from prepareData, which places container 1 at
                // 331A04.A. If the seeded position changes, this check and the drop result change
                // with it.
                TestCase.assertEquals("331A04.A", container.getLocSlot());
                // After the drop, the CHE is expected to return to the job list form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                // The container reference was read before the drop request, so this check relies
                // on the same object reflecting the new slot once the request is handled.
                // Re-reading the container is not needed for the assertion to see the move.
                TestCase.assertEquals("303A16.A", container.getLocSlot());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // A completed drop leaves the CHE's job step state at IDLE.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            private void prepareData(final IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                // Both the pool and the point of work are looked up by natural key and must
                // already exist in the DEFAULT test configuration. The not-null asserts fail fast
                // otherwise.
                final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // The CHE's pool is set to UNASSIGNED to match the pool named in the login
                // message.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode is stored as the enum ordinal wrapped in a Long. Reordering
                // PowDispatchMode would change the stored value.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);
                // The CHE zone is created after the CHE's pool and point of work have been
                // configured.
                DomainModelTestUtil.createNewCheZone(inContext);
                // This seeds container 1 at 331A04.A with work instruction 1 targeting 303A16.A.
                // The job list, pick and drop steps all refer to this container and these two
                // positions.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
                // The shared PDS parameter is set before the workflow runs, so every message step
                // sees the same value.
                DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.PDS_TRT.getLiteral(), "0");
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testRMGPdsTwinLiftWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                // The same step order as the single-container test applies: data first, then RMG
                // preparation, then the login, availability, job list and pick messages.
                prepareData(context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertPickJob(context);
            }

            private void assertLogin(final IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                String outputMsg = "" +
                        "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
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
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                String outputMsg = "" +
                        "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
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

            private void assertJobList(final IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
            }

            private void assertPickJob(final IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                // Picking container 1 is expected to bring the CHE to FORM_DISPATCH with the twin
                // pair.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
            }


            private void assertDropContainer(final IEcn4Context inContext) throws Exception {
                // Both twin positions are reported in one message, forward and aft, each with its
                // tier suffix.
                String inputMsg = "" +
                        "<message type='2635' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <position PPOS='305A16.A' JPOS='FWD' />" +
                        "    <position PPOS='303A16.A' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // A completed twin drop is expected to return the CHE to the job list form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            private void prepareData(final IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);
                DomainModelTestUtil.createNewCheZone(inContext);
                // Container positions are set before the plan assertions, so each plan check runs
                // against the seeded location.
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_1, "331A04.A", inContext);
                // Each container must have a plan before the twin work instructions are prepared.
                AbstractXmlRdtCommandFormIdTest.assertContainerPlan(CONTAINER_NATURAL_KEY_1, true, inContext);
                // The second container of the twin sits at 331B04.B, next to container 1 at
                // 331A04.A.
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_2, "331B04.B", inContext);
                AbstractXmlRdtCommandFormIdTest.assertContainerPlan(CONTAINER_NATURAL_KEY_2, true, inContext);
                // This creates a twin pair: work instruction 1 targets 303A16.A and work
                // instruction 2 targets 305A16.A. These are the positions that appear in the twin
                // drop message as AFT and FWD.
                WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A",
                        WORK_INSTRUCTION_KEY_HOLDER_2, "305A16.A", inContext);
            }
        };
        template.initAndExecute();
    }

  /**
   * PDS No Tiering TOS Moves and inference related Test Cases. DropOnInventoryOccupiedContainerWorkFlow
   */
  @Test
  public void testRMGPdsNoTierTOSInferOnInventoryOccupiedContainerWorkFlow() {
    CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

        IEcn4Context context = inBootstrap.getContext();

        // prepare test data
        prepareData(context);
        // prepareRMG runs after prepareData, so the RMG setup is applied on top of the pool,
        // dispatch mode and moves already in place.
        WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

        // RDT login
        assertLogin(context);

        // available
        assertBecomeAvailable(context);

        // job list
        assertJobList(context);

        // Pick job
        assertPickJob(context);

        // Drop Container
        assertDropContainer(context);
      }

      private void assertPickJob(final IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" + "  <che CHID='720' action='A'>" +
                "    <container EQID='TEST0000001'/>" + "  </che>" + "</message>";
        // Picking TEST0000001 from the job list must move the che into the FORM_DISPATCH form
        // before the drop can be sent.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
      }

      private void assertLogin(final IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" + "  <che CHID='720'>"
            + "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" + "      <pool name='UNASSIGNED'/>" + "    </user>"
            + "  </che>" + "</message>";
        // outputMsg is built here but never compared. Only the formId XPath on the reply is
        // asserted, so editing this string has no effect on the test.
        String outputMsg =
            "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
                "  <che CHID='720' equipType='RMG' status='Unavail' locale='en_US' userID='1234'>"
                + "    <pool name='UNASSIGNED'>" + "      <list count='6' type='pow'>"
                + "        <pow name='K32' mode='Manual'/>" + "        <pow name='K33' mode='Manual'/>"
                + "        <pow name='K34' mode='Manual'/>" + "        <pow name='K35' mode='Manual'/>"
                + "        <pow name='K36' mode='Manual'/>" + "        <pow name='UNASSIGNED' mode='Manual'/>"
                + "      </list>" + "    </pool>" + "    <displayMsg msgID='0'>No Error</displayMsg>"
                + "  </che>" + "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
      }

      private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" + "  <che CHID='720'>"
            + "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" + "  </che>" + "</message>";
        // Like the login reply, this expected message is not checked. Only the FORM_IDLE formId is
        // asserted.
        String outputMsg =
            "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
                "  <che CHID='720' equipType='RMG' status='Working' "
                + " locale='en_US' userID='1234'>" + "    <pool name='UNASSIGNED'>"
                + "      <list count='6' type='pow'>" + "        <pow name='K32' mode='Manual'/>"
                + "        <pow name='K33' mode='Manual'/>" + "        <pow name='K34' mode='Manual'/>"
                + "        <pow name='K35' mode='Manual'/>" + "        <pow name='K36' mode='Manual'/>"
                + "        <pow name='UNASSIGNED' mode='Manual'/>" + "      </list>" + "    </pool>"
                + "    <displayMsg msgID='0'>No Error</displayMsg>" + "  </che>" + "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
      }

      private void assertJobList(final IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2724' formId='FORM_IDLE' MSID='8'>" + "  <che CHID='720'>"
                + "    <joblist fromEQID='TEST0000001' size='1'/>" + "  </che>" + "</message>";
        // The job list is requested from TEST0000001 with size 1, so the reply is expected to
        // carry only the prepared move.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
      }

      private void assertDropContainer(final IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2635' MSID='8'>" + "  <che CHID='720' action='D'>"
                + "    <position PPOS='303A16' JPOS='CTR' />" + "  </che>" + "</message>";
        // Verifying the containers location.
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);

        TestCase.assertNotNull(container);
        // This confirms the move still starts from the slot given in prepareData. Without it, a
        // wrong result after the drop could come from bad setup rather than from inference.
        TestCase.assertEquals("331A04.A", container.getLocSlot());

        // Dropping containers, to verify inference.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        // Verifying inference actually works.
        TestCase.assertEquals("303A16.B", container.getLocSlot());

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        // After the single job is dropped the che must return to IDLE. A non-idle state would mean
        // the drop left a job step open.
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }

      private void prepareData(final IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);
        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pool);
        // Assign the pool to the che
        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
        // Set the UNASSIGNED point of work to manual dispatch
        PointOfWork pointOfWork =
            DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"),
                inContext);
        TestCase.assertNotNull(pointOfWork);
        // The dispatch mode is stored as the enum ordinal wrapped in a Long. Reordering
        // PowDispatchMode constants would change the value written here.
        DomainModelTestUtil.update(pointOfWork,
            Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL
                .ordinal())), inContext);
        // Assigning the pool and setting dispatch mode come first, then the che zone is created,
        // and only then are the moves prepared.
        DomainModelTestUtil.createNewCheZone(inContext);
        // Container to move from 331A04.A to 303A16.A
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A",
            inContext);
        // Another container already at 303A16.A
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "303A16.A", WORK_INSTRUCTION_KEY_HOLDER_2, "331A04.A",
            inContext);

        // PDS_TRT is set to "0" only after the moves are prepared, so the drop in this workflow
        // runs with that shared parameter value.
        DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.PDS_TRT.getLiteral(), "0");

      }
    };
    // initAndExecute sets up the cache from the default configuration and then runs execute on it.
    cacheTemplate.initAndExecute();
  }


  @Test
  public void testRMGPdsNoTierTOSInferOnInventoryFullyOccupiedContainerWorkFlow() {
    CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

        IEcn4Context context = inBootstrap.getContext();

        // prepare test data
        prepareData(context);
        // In this test prepareData does not assign a pool or set the dispatch mode. The login here
        // only checks for a non-null reply.
        WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

        // RDT login
        assertLogin(context);

        // available
        assertBecomeAvailable(context);


        // job list
        assertJobList(context);


        // Pick job
        assertPickJob(context);

        // Drop Container
        assertDropContainer(context);
      }


      private void assertLogin(final IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" + "  <che CHID='720'>"
            + "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" + "      <pool name='UNASSIGNED'/>" + "    </user>"
            + "  </che>" + "</message>";
        // This login only checks that some reply came back, not its formId. This is looser than
        // the login step in the first test.
        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" + "  <che CHID='720'>"
            + "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" + "  </che>" + "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      private void assertPickJob(final IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" + "  <che CHID='720' action='A'>"
                + "    <container EQID='TEST0000001'/>" + "  </che>" + "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
      }


      private void assertJobList(final IEcn4Context inContext) throws Exception {
        // Both tests use these same four requests in the order login, become available, job list,
        // pick, drop. Each request relies on the che state the previous one left behind, so
        // reordering or skipping a step makes the later XPath checks fail.
        String inputMsg =
            "<message type='2724' formId='FORM_IDLE' MSID='8'>" + "  <che CHID='720'>"
                + "    <joblist fromEQID='TEST0000001' size='1'/>" + "  </che>" + "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
      }

      private void assertDropContainer(final IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2635' MSID='8'>" + "  <che CHID='720' action='D'>"
                + "    <position PPOS='303A16' JPOS='CTR' />" + "  </che>" + "</message>";
        // Verifying the containers location.
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);

        TestCase.assertNotNull(container);
        TestCase.assertEquals("331A04.A", container.getLocSlot());

        // Dropping containers, to verify inference.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        // Verifying inference actually works.
        TestCase.assertEquals("303A16.C", container.getLocSlot());

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }

      private void prepareData(final IEcn4Context inContext) {
        // Container to move from 331A04.A to 303A16.A
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A",
            inContext);
        // Slots A, B and C of 303A16 are all filled before the drop. With no tier free at the
        // planned slot, the drop is expected to land the container at 303A16.C rather than
        // 303A16.B.
        WorkFlowTestUtil.createNewContainer(inContext, 9995L, ContainerNaturalKey.get("TEST000006"), "303A16.A");
        WorkFlowTestUtil.createNewContainer(inContext, 9998L, ContainerNaturalKey.get("TEST000004"), "303A16.B");
        WorkFlowTestUtil.createNewContainer(inContext, 9997L, ContainerNaturalKey.get("TEST000005"), "303A16.C");

        DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.PDS_TRT.getLiteral(), "0");

      }
    };
    cacheTemplate.initAndExecute();
  }


  // The drop targets a slot with no tier, and the move is planned to "303A16.A". This test sets
  // the yard block type instead of PDS_TRT, and it expects the container to end up at the tierless
  // slot "303A16".
  @Test
  public void testRMGPdsNoTierTOSInferOnInventoryOnWheeledSlot() {

    new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        // The steps must run in this order. Each request carries the formId that the previous
        // response returned: FORM_LOGIN, then FORM_UNAVAILABLE, then FORM_IDLE, then
        // FORM_JOB_LIST, then FORM_DISPATCH. Reordering them sends a message from a form the Che
        // is not on.
        IEcn4Context context = inBootstrap.getContext();

        //-- prepare the data
        prepareData(context);

        //-- Prepare RMG
        WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

        //-- assert login
        assertLogin(context);

        //-- assert become available
        assertBecomeAvailable(context);

        //-- assert job list
        assertJobList(context);

        //-- assert pick job
        assertPickJob(context);

        //-- assert drop container
        assertDropContainer(context);

      }

      // Picking TEST0000001 from the job list should move the Che to FORM_DISPATCH. The drop step
      // depends on that state.
      private void assertPickJob(final IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='720' action='A'>" +
                "    <container EQID='TEST0000001'/>" +
                "  </che>" +
                "</message>";

        // Only the formId of the response is checked. The rest of the response body is not
        // compared.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

      }

      // Logs in user 1234 into the UNASSIGNED pool. This is the pool that prepareData assigns to
      // the Che.
      private void assertLogin(final IEcn4Context inContext) throws Exception {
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

        // Only the FORM_UNAVAILABLE formId is asserted. The outputMsg text above is not compared
        // against the response.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
      }

      // This request is sent from FORM_UNAVAILABLE, the form that login returned.
      private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
            "  </che>" +
            "</message>";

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

        // Only the FORM_IDLE formId is asserted. The outputMsg text above is not compared against
        // the response.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
      }

      private void assertJobList(final IEcn4Context inContext) throws Exception {

        // Asks for a job list of size 1, starting from container TEST0000001.
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <joblist fromEQID='TEST0000001' size='1'/>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        // After the job list is returned, the Che is expected to still be IDLE in its job step and
        // WORKING in status. No job has been picked yet.
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();
        TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

      }

      private void assertDropContainer(final IEcn4Context inContext) throws Exception {

        String inputMsg = "<message type='2635' MSID='8'>" +
            "  <che CHID='720' action='D'>" +
            "    <position PPOS='303A16' JPOS='CTR' />" +
            "  </che>" +
            "</message>";

        // The container must still be at its origin slot "292A02.A" before the drop. This confirms
        // that the pick alone did not move it.
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
        TestCase.assertNotNull(container);
        TestCase.assertEquals("292A02.A", container.getLocSlot());

        // The drop answers with FORM_JOB_LIST, which puts the Che back on the list for its next
        // job.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        // The same container instance is checked after the drop, so this relies on that object
        // being updated in place. Without a tier given by PPOS or a PDS_TRT setting, the slot
        // stays tierless at "303A16".
        TestCase.assertEquals("303A16", container.getLocSlot());

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        // After a completed drop, the job step state returns to IDLE.
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

      }

      private void prepareData(final IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);
        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pool);
        // Puts the Che in the UNASSIGNED pool, which must match the pool name sent at login.
        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pointOfWork);
        // The dispatch mode is stored as the Long of the enum ordinal. Reordering PowDispatchMode
        // would therefore change the stored value.
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);

        DomainModelTestUtil.createNewCheZone(inContext);
        // The yard block type is set here, unlike the PDS_TRT test. This setting is what
        // distinguishes the tierless outcome that is asserted after the drop.
        WorkFlowTestUtil.setYardBlockType("AG", 3, inContext);
        // Plans the move of TEST0000001 from "292A02.A" to "303A16.A" under
        // WORK_INSTRUCTION_KEY_HOLDER_1.
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "292A02.A",
            WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
        // Prioritization is set on the same work instruction created by prepareMove, so it must
        // run after that call.
        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
      }

    }.initAndExecute();
  }

  // Same flow as the test above, but with the shared PDS_TRT parameter set to "1". Here the drop
  // at the tierless position "303A16" is expected to land at the planned "303A16.A".
  @Test
  public void testRMGPdsNoTierTOSInferOnPDSTRTYES() {

    new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        //-- prepare the data
        prepareData(context);

        //-- Prepare RMG
        WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

        //-- assert login
        assertLogin(context);

        //-- assert become available
        assertBecomeAvailable(context);

        //-- assert job list
        assertJobList(context);

        //-- assert pick job
        assertPickJob(context);

        //-- assert drop container
        assertDropContainer(context);

      }

      private void assertPickJob(final IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='720' action='A'>" +
                "    <container EQID='TEST0000001'/>" +
                "  </che>" +
                "</message>";

        // Only the FORM_DISPATCH formId of the response is checked.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

      }

      private void assertLogin(final IEcn4Context inContext) throws Exception {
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

        // Only the FORM_UNAVAILABLE formId is asserted. The outputMsg text above is not compared
        // against the response.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
      }

      private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
            "  </che>" +
            "</message>";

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

        // Only the FORM_IDLE formId is asserted. The outputMsg text above is not compared against
        // the response.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
      }

      private void assertJobList(final IEcn4Context inContext) throws Exception {

        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <joblist fromEQID='TEST0000001' size='1'/>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        // After the job list, the Che is expected to be IDLE in its job step and WORKING in
        // status.
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();
        TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

      }

      private void assertDropContainer(final IEcn4Context inContext) throws Exception {

        String inputMsg = "<message type='2635' MSID='8'>" +
            "  <che CHID='720' action='D'>" +
            "    <position PPOS='303A16' JPOS='CTR' />" +
            "  </che>" +
            "</message>";

        // The container must still be at "292A02.A" before the drop is sent.
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
        TestCase.assertNotNull(container);
        TestCase.assertEquals("292A02.A", container.getLocSlot());

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        // With PDS_TRT at "1", the tier ".A" from the planned slot is kept even though PPOS
        // carries no tier.
        TestCase.assertEquals("303A16.A", container.getLocSlot());

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        // After the drop, the job step state returns to IDLE.
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

      }

      private void prepareData(final IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);
        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pool);
        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pointOfWork);
        // The dispatch mode is stored as the Long of the enum ordinal, so the order of
        // PowDispatchMode matters.
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);

        DomainModelTestUtil.createNewCheZone(inContext);
        // Sets PDS_TRT to "1" in ECPRM1. This test asserts a different final slot from the yard
        // block type test above.
        DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.PDS_TRT.getLiteral(), "1");
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "292A02.A",
            WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
        // Prioritization must follow prepareMove, since it targets the work instruction that
        // prepareMove creates.
        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
      }

    }.initAndExecute();
  }

    @Test
    public void testRMGPdsNoTierTOSInferOnPDSTRTNO() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // Setup test data
                prepareData(context);

                // Prepare test case data
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

                // The steps must run in this order, because each one expects the crane state left
                // by the step before it.
                assertLogin(context);

                assertBecomeAvailable(context);

                assertJobList(context);

                // Lift container
                assertPdsLiftContainer(context);

                assertDropContainer(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                // Now login with the crane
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

                // Only the form id of the response is checked. outputMsg documents the expected
                // full reply but is not compared.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                // Now become available
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                String outputMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
                        "  <che CHID='720' equipType='RMG' status='Working' " +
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

                // As with login, only the FORM_IDLE form id is asserted.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                // Two jobs are expected in the list even though the request asks for size 1
                // starting at container 1. totalCnt counts all jobs, not just those returned.
                assertMessageRequestResponseXPath(inputMsg, "//joblist[@totalCnt='2']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

                CheECState ecState = che.getECState();
                // After becoming available and listing jobs, the crane must be idle and working
                // before the lift is sent.
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {
                // The lift is reported at 331A04.A, where container 2 sits, while the job's
                // container 1 is at 331A04.B. The checks below expect the dispatched work to show
                // container 1 at 331A04.B.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='2'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                // The same poll message is sent once for each XPath check, so each assertion sees
                // a fresh response.
                assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.B']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                // This poll expects the planned destination 303A16.A from the work instruction set
                // up in prepareData.
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='303A16.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                WorkExecution workExecution = workInstruction.getWorkExecution();
                // The lift must leave the work execution marked as dispatched. Otherwise the later
                // drop would not act on this work instruction.
                TestCase.assertTrue(workExecution.getEcStateDispatch());
            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                // The drop position has no slot suffix, but the container is expected to end at
                // 303A16.A, the planned slot.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A16' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

                // The container is fetched before the drop and the same reference is checked again
                // afterwards. This relies on the drop updating this same object in place.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // After the lift the container has not moved yet. It is still at its starting
                // slot.
                TestCase.assertEquals("331A04.B", container.getLocSlot());

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                // After the drop the job list goes from 2 entries to 1, which shows the completed
                // move was removed.
                assertMessageRequestResponseXPath(inputMsg, "//joblist[@totalCnt='1']", inContext);

                TestCase.assertEquals("303A16.A", container.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

                // After the drop the crane returns to IDLE, the same step state it had before the
                // lift.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);

                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);

                // The crane is put into the UNASSIGNED pool so that the login response lists that
                // pool and its pows.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);

                // The dispatch mode is stored as the enum ordinal widened to long, so reordering
                // PowDispatchMode constants changes the stored value. The login and available
                // responses expect mode='Manual' for the UNASSIGNED pow.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);

                // The shared parameter PDS_TRT is set to "0" before any message is sent, so every
                // later step runs under that setting.
                DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.PDS_TRT.getLiteral(), "0");

                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_2, "331A04.A", inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
                TestCase.assertNotNull(container);

                // Container 1 starts in slot 331A04.B with a work instruction moving it to
                // 303A16.A. Container 2 sits at 331A04.A. The later lift at 331A04.A and the check
                // that container 1 is still at 331A04.B depend on this arrangement.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.B", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }
        };

        // initAndExecute runs execute against a bootstrap built from TestConfiguration.DEFAULT.
        template.initAndExecute();
    }

    @Test
    public void testRMGPdsTwoTierPDSTRTNO() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                // The steps share one context and each one expects the CHE state the previous step
                // left behind, so they must run in this order.
                IEcn4Context context = inBootstrap.getContext();
                this.prepareData(context);
                // This uses the same CHID as CHE_NATURAL_KEY. It runs after prepareData, so the
                // pool and dispatch mode updates are already in place.
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                this.assertLogin(context);
                this.assertBecomeAvailable(context);
                this.assertJobList(context);
                this.assertPdsLiftContainer(context);
                this.assertDropContainer(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                // The full expected reply is kept as reference only. The assertion below checks
                // just the formId through XPath.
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
                RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_UNAVAILABLE']",
                        inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                // Kept as reference only, like the login reply. Only formId FORM_IDLE is asserted.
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
                RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_IDLE']",
                        inContext);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);
                // A type 2609 message re-queries the CHE. Here it is used to read back the current
                // joblist rather than to change any state.
                RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//joblist[@totalCnt='3']",
                        inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // Asking for the job list does not move the CHE out of IDLE or WORKING.
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {
                // The lift reports position 331A04.A, yet the expected work is container 1 from
                // 331A04.C with destination 303A16.A.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='2'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH_LIFTED']",
                        inContext);
                RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//work[@count='1']",
                        inContext);
                RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext);
                RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='331A04.C']",
                        inContext);
                RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='303A16.A']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                // The lift must have marked work instruction 1 as dispatched in its work
                // execution. This reads the domain object directly rather than the reply.
                TestCase.assertTrue(workExecution.getEcStateDispatch());
            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                // The drop position 303A16 has no tier. The next assertions expect the container
                // to end up in 303A16.A, the destination of work instruction 1.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A16' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // Read before the drop: the container is still at its origin slot, even though the
                // lift has been dispatched.
                TestCase.assertEquals("331A04.C", container.getLocSlot());
                RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);
                RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//joblist[@totalCnt='2']",
                        inContext);
                // The same container object read before the drop now shows the new slot. This
                // assertion relies on that object reflecting the update.
                TestCase.assertEquals("303A16.A", container.getLocSlot());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // After the drop, the CHE goes back to IDLE, ready for the next job.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }


            // Sets up domain state for the whole flow. The later asserts depend on these slots and
            // destinations: 331A04.C to 303A16.A for container 1, and 331A04.B to 303A10.A for
            // container 2.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // The CHE is placed in the UNASSIGNED pool first, because the login reply expects
                // pool UNASSIGNED and its six points of work, all in Manual mode.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The stored dispatch mode is the enum ordinal as a long. Reordering
                // PowDispatchMode constants would change the value written here.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                        (long) PowDispatchMode.MANUAL.ordinal()), inContext);
                DomainModelTestUtil.createNewCheZone(inContext);
                // The PDS_TRT shared parameter is set to "0" before any message is sent, so the
                // login and lift flow runs with that setting from the start.
                DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.PDS_TRT.getLiteral(), "0");

                // Container 3 has no work instruction and only fills 331A04.A. It is the stack
                // position the lift at 331A04.A reports, while the lifted container is asserted to
                // be TEST0000001 from 331A04.C.
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "331A04.A", inContext);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_3, inContext);
                TestCase.assertNotNull(container);
                // Container 2 sits in slot 331A04.B, between container 3 at 331A04.A and container
                // 1 at 331A04.C, and gets a move of its own. With container 1's move, that makes
                // the later job list report totalCnt 3. Dropping container 1 takes the count to 2.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "331A04.B", WORK_INSTRUCTION_KEY_HOLDER_2, "303A10.A", inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_2, 'D', inContext);
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.C", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testRMGPdsFloatPDSTRTNO() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                //Arrange data for the test case
                prepareData(context);

                // prepareData must run before prepareRMG and the message steps. The steps then
                // have to run in this order, because each one expects the form state that the
                // previous step left behind.
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                // The flow is login, then available, then job list, then lift, then drop. Changing
                // this order breaks the formId that each request is checked against.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertPdsLiftContainer(context);
                assertDropContainer(context);
            }

            private void assertLogin(final IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' " +
                                "formId='FORM_LOGIN'" +
                                " MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                "      <pool name='UNASSIGNED'/>" +
                                "    </user>" +
                                "  </che>" +
                                "</message>";

                String outputMsg =
                        "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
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

                // Only the formId is checked. The full expected response in outputMsg is built but
                // never compared.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {

                String inputMsg =
                        "<message type='2632' " +
                                "formId='FORM_UNAVAILABLE'" +
                                " MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                                "  </che>" +
                                "</message>";

                String outputMsg =
                        "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
                                "  <che CHID='720' equipType='RMG' status='Working' " +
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
                // The response is checked only by XPath on FORM_IDLE, not against outputMsg.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

            }

            private void assertJobList(IEcn4Context inContext) throws Exception {

                String inputMsg =
                        "<message type='2724' " +
                                "formId='FORM_IDLE'" +
                                " MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <joblist fromEQID='TEST0000001' size='1'/>" +
                                "  </che>" +
                                "</message>";

                // Sending the job list request moves the CHE into FORM_JOB_LIST. The job list is
                // not accepted until the 2609 message that follows.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                //User in Working mode after he accepts job list
                String jobListInputMsg =
                        "<message type='2609' " +
                                " MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>";

                // A 2609 message with only the CHID confirms the job list. The response must hold
                // exactly one job, the move for TEST0000001 created in prepareData.
                assertMessageRequestResponseXPath(jobListInputMsg, "//joblist[@totalCnt='1']", inContext);

                // che should be idle and working
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // After the job list is accepted, the CHE stays IDLE in its job step but its
                // status changes to WORKING.
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2635' " +
                                "MSID='8'>" +
                                "  <che CHID='720' action='L' SPOS='2'>" +
                                "    <position PPOS='331A04.A' JPOS='CTR' />" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                //User in Working mode After he accepted location to drop
                String msgConfirmWorking =
                        "<message type='2609' " +
                                " MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>";
                // The same 2609 confirmation is sent four times, and each send checks one part of
                // the working response.
                assertMessageRequestResponseXPath(msgConfirmWorking, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(msgConfirmWorking, "//container[@EQID='TEST0000001']", inContext);
                // The working response must list both the source slot (331A04.C) and the
                // destination slot (303A16.A) of the move set up in prepareData.
                assertMessageRequestResponseXPath(msgConfirmWorking, "//position[@PPOS='331A04.C']", inContext);
                assertMessageRequestResponseXPath(msgConfirmWorking, "//position[@PPOS='303A16.A']", inContext);

                //Assert work instruction is in dispatch state
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                // The lift must put the work execution into the dispatch state. The drop step
                // depends on this.
                TestCase.assertTrue(workExecution.getEcStateDispatch());
            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2635' " +
                                "MSID='8'>" +
                                "  <che CHID='720' action='D'>" +
                                "    <position PPOS='303A16' JPOS='CTR' />" +
                                "  </che>" +
                                "</message>";
                Container container =
                        DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // Before the drop message is sent, the container must still be in the slot that
                // prepareMove gave it (331A04.C), and not in the PPOS sent with the lift message
                // (331A04.A).
                TestCase.assertEquals("331A04.C", container.getLocSlot());

                // Che state should have no jobs
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                String jobListInputMsg =
                        "<message type='2609' " +
                                " MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>";
                // Once the drop is confirmed, the job list must be empty, because the only work
                // instruction has been completed.
                assertMessageRequestResponseXPath(jobListInputMsg, "//joblist[@totalCnt='0']", inContext);
                //Container is now at its destination
                TestCase.assertEquals("303A16.A", container.getLocSlot());

                // che state should have no jobs
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // After the drop, the CHE's job step is back to IDLE.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

            }

            // Builds the fixtures that every later step depends on. CHE 720, pool UNASSIGNED and
            // point of work UNASSIGNED must already exist in the default configuration, or the
            // asserts here fail at once.
            private void prepareData(IEcn4Context inContext) {

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                //attach che to a pool
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // The CHE has to belong to the UNASSIGNED pool, because the login and availability
                // responses expect pool 'UNASSIGNED' with its six points of work.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                //set Pow dispatch mode to MANUAL
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode is stored as the enum ordinal widened to long, so reordering
                // PowDispatchMode would change the stored value.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                        (long) PowDispatchMode.MANUAL.ordinal()), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);
                // Sets the PDS_TRT parameter to "0" under ECPRM1 before the move is created. The
                // lift and drop steps below are checked against this setting.
                DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.PDS_TRT.getLiteral(), "0");

                //Create the move work instruction
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.C", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
                // The move is given prioritization 'D' after it is created. prepareMove must run
                // first so that the work instruction for WORK_INSTRUCTION_KEY_HOLDER_1 exists.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }
        };

        template.initAndExecute();
    }

    // PDS first tier TRT.
    @SuppressWarnings("ConstantConditions")
    @Test
    public void testRMGPdsFirstTierPDSTRTNO() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
                    throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // prepareData must run before prepareRMG and the message exchange, because the
                // pool, point of work, zone, parameter and move it sets up are what the later
                // replies are checked against.
                prepareData(context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                // The steps run in order as a single session for CHE 720: login leaves it
                // unavailable, becoming available makes it idle, then the job list, lift and drop
                // follow; each step expects the form reached by the one before.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertPdsLiftContainer(context);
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
                // Only the formId of the reply is checked; outputMsg documents the full expected
                // reply but is not compared.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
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
                // As with login, only the FORM_IDLE form is checked against the reply.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                // The request asks for a list starting at TEST0000001 with size 1, so exactly one
                // job is expected in the total count below.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='1']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // Fetching the job list must not move the CHE off IDLE or out of WORKING status.
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='2'>" +
                        "    <position PPOS='331A04.C' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                // The lift reports PPOS 331A04.C with SPOS 2, not the container's slot 331A04.A,
                // so the dispatch is expected to match the planned move despite the differing
                // position; the queries below confirm both the from slot 331A04.A and the to slot
                // 303A16.A are still reported.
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
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                // Once lifted, the work instruction's execution must carry the dispatch flag set.
                TestCase.assertTrue(workExecution.getEcStateDispatch());
            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A16' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // The move was staged at 331A04.A by prepareData, so the container must still be
                // there before the drop is sent; this pins the starting slot the later assertion
                // compares against.
                TestCase.assertEquals("331A04.A", container.getLocSlot());
                // After the drop the CHE returns to the job list and, with its only job completed,
                // the total count falls to zero.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//joblist[@totalCnt='0']", inContext);
                // The drop names 303A16 with JPOS CTR, yet the container is expected at 303A16.A,
                // the destination slot given to prepareMove for this work instruction.
                TestCase.assertEquals("303A16.A", container.getLocSlot());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // After the drop the CHE job step state goes back to IDLE; here it is read via
                // getCheECState rather than getECState.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // The CHE is put in the UNASSIGNED pool so that login replies list that pool and
                // its points of work.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode is stored as the enum ordinal cast to long, so reordering
                // PowDispatchMode would change the stored value; the login and available replies
                // expect mode='Manual' for every point of work.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                        (long) PowDispatchMode.MANUAL.ordinal()), inContext);
                // A CHE zone is created before the move so the RMG has a zone covering the slots
                // used.
                DomainModelTestUtil.createNewCheZone(inContext);
                // PDS_TRT is set to "0" before the move is prepared, so the lift and drop below
                // run with that parameter off for the first-tier case named by the test.
                DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.PDS_TRT.getLiteral(), "0");
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1,
                        "303A16.A", inContext);
                // The work instruction gets prioritization 'D' after the move exists, since the
                // key holder must already refer to the prepared instruction.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }
        };
        // initAndExecute sets up the cache and runs execute with the bootstrap; the whole flow
        // happens inside this call.
        template.initAndExecute();
    }

    @Test
    public void testRMGPdsTwoTierPDSTRTYES() {

        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                // Data is prepared before prepareRMG and before any message, since login and
                // dispatch read the pool, point of work, parameter and moves set there.
                prepareData(context);

                WorkFlowTestUtil.prepareRMG(CHE_NATURAL_KEY, context);

                // The steps depend on each other: login, then available, then job list, then lift,
                // then drop, each reusing the CHE state left by the one before.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertPdsLiftContainer(context);
                assertDropContainer(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {

                String fromMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                String toMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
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

                // Only the form id of the reply is checked; the full expected message built above
                // is not compared.
                assertMessageRequestResponseXPath(fromMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {

                String fromMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                String toMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
                        "  <che CHID='720' equipType='RMG' status='Working' " +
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

                // As with login, only the FORM_IDLE form id is checked, not the whole expected
                // reply.
                assertMessageRequestResponseXPath(fromMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                // The job list is requested from the container number held in fromEQID, with size
                // 1, and must answer with FORM_JOB_LIST.
                String fromMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        // Give EQID not cntnrID
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(fromMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                fromMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                // Three jobs are expected here although only two moves are prepared in
                // prepareData, so the count includes more than the two 'D' moves.
                assertMessageRequestResponseXPath(fromMsg, "//joblist[@totalCnt='3']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // After the job list request the CHE is still idle in its job step yet already
                // WORKING, the state the lift step starts from.
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {
                // The lift names 331A04.B, the slot of container 2, while container 3 sits at
                // 331A04.A under the same row and bay; the response must still be
                // FORM_DISPATCH_LIFTED for the planned container.
                String fromMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='2'>" +
                        "    <position PPOS='331A04.B' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(fromMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                fromMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                // Each XPath check sends the same request again and asserts one fact of the reply,
                // so the lifted container, its from slot and its to slot are each confirmed
                // separately.
                assertMessageRequestResponseXPath(fromMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(fromMsg, "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath(fromMsg, "//position[@PPOS='331A04.B']", inContext);
                assertMessageRequestResponseXPath(fromMsg, "//position[@PPOS='303A10.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                // The lift only counts as dispatched if the work execution of instruction 2 has
                // its dispatch flag set; the XML reply alone does not prove this.
                TestCase.assertTrue(workExecution.getEcStateDispatch());
            }

            // Simulate a drop from the simulation data.
            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                // The drop position is given as the row and bay 303A10 without a tier; the
                // expected slot 303A10.A comes from the prepared move, not from this message.
                String fromMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A10' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

                // Checked before the drop so the later assertion proves the drop itself moved the
                // container from 331A04.B to its planned destination 303A10.A.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.B", container.getLocSlot());

                assertMessageRequestResponseXPath(fromMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                fromMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                // After the drop, one job is done, so the total falls from three to two.
                assertMessageRequestResponseXPath(fromMsg, "//joblist[@totalCnt='2']", inContext);

                // The same Container instance fetched before the drop now reports the delivered
                // slot, so the drop updates this object rather than replacing it; re-fetching here
                // would hide that.
                TestCase.assertEquals("303A10.A", container.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                // Ending the drop returns the job step to IDLE, ready for the next lift.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            private void prepareData(IEcn4Context inContext) {

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);

                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // Associate the RMG with a Pool
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode is stored as a long holding the enum ordinal, so reordering
                // PowDispatchMode would change the stored value.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long)PowDispatchMode.MANUAL.ordinal()), inContext);

                // A CHE zone must exist before the moves are prepared.
                DomainModelTestUtil.createNewCheZone(inContext);

                // Setting the PDS_TRT shared parameter to "1" turns on the behaviour the test name
                // refers to as PDS_TRT YES; without it the lift and drop flow below is not the one
                // under test.
                DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.PDS_TRT.getLiteral(), "1");

                // Container 3 is placed at tier A beneath container 2 at tier B, giving the two
                // tier stack the test name refers to.
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "331A04.A", inContext);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_3, inContext);
                TestCase.assertNotNull(container);
                // PDS moves for the RMG, each with prioritization value 'D'.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "331A04.B", WORK_INSTRUCTION_KEY_HOLDER_2, "303A10.A", inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_2, 'D', inContext);
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.C", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }
        };

        // Runs execute against a cache built from the default test configuration.
        cacheTemplate.initAndExecute();
    }

    // Runs the RMG PDS flow with PDS_TRT enabled, lifting a container out of tier C and dropping
    // it in 303A16.
    @Test
	public void testRMGPdsNoTierPDSTRTYES() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepareData(context);
				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				assertPdsLiftContainer(context);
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
				String outputMsg =
						"<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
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
				// Only the form id of the response is checked; outputMsg records the expected full
				// reply but is not compared.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				String outputMsg =
						"<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
								"  <che CHID='720' equipType='RMG' status='Working' " +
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
				// Becoming available moves the CHE from FORM_UNAVAILABLE to FORM_IDLE; only that
				// form id is asserted.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
			}

			private void assertJobList(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='TEST0000001' size='1'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//joblist[@totalCnt='3']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				// After the job list is fetched the CHE must still be idle and working, since no
				// job has been lifted yet.
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='L' SPOS='2'>" +
						"    <position PPOS='331A04' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				// The lift sends only the base slot 331A04 with SPOS='2'; the later checks expect
				// the work to resolve to slot 331A04.C with destination 303A16.A.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='331A04.C']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='303A16.A']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
						WorkInstruction.class,
						WORK_INSTRUCTION_KEY_HOLDER_1.getKey(),
						inContext);
				TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                // Lifting under PDS must mark the work execution as dispatched in its EC state.
                TestCase.assertTrue(workExecution.getEcStateDispatch());
            }

			private void assertDropContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='303A16' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(container);
				// Before the drop the container is still recorded at its source slot, so the slot
				// change checked after the drop comes from the drop message itself.
				TestCase.assertEquals("331A04.C", container.getLocSlot());
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//joblist[@totalCnt='2']", inContext);
				TestCase.assertEquals("303A16.A", container.getLocSlot());
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				// Dropping the container finishes the job step and returns the CHE to IDLE.
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}

			private void prepareData(IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);
				// Puts CHE 720 into the UNASSIGNED pool so the login response lists that pool's
				// points of work.
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				// The dispatch mode is stored as the enum ordinal cast to long, so reordering
				// PowDispatchMode constants would change the stored value.
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);
				DomainModelTestUtil.createNewCheZone(inContext);
				// Sets the shared PDS_TRT parameter to "1" under ECPRM1, which turns on the PDS
				// behaviour the lift step checks through the dispatch flag on the work execution.
				DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.PDS_TRT.getLiteral(), "1");
				// Container 3 sits in tier A under the two containers being moved, so the lift has
				// a container left beneath it in the stack.
				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "331A04.A", inContext);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_3, inContext);
                TestCase.assertNotNull(container);
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "331A04.B", WORK_INSTRUCTION_KEY_HOLDER_2, "303A10.A", inContext);
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_2, 'D', inContext);
				// Container 1 is prepared last, in tier C on top of container 2 in tier B, and
				// goes to 303A16.A; the job list request names TEST0000001 as its starting
				// container.
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.C", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
			}
		};
		template.initAndExecute();
	}

	// Sends a truck availability request with a chassis attached (TRAL='Y') and only checks that
	// some reply comes back.
	private void becomeAvailableTruckEquipmentChassisAttached(@NotNull String inEqid, @NotNull IEcn4Context inContext) {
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
