/*
 * Exercises the XML RDT flow in which CHE 720 picks a job from its job list while an on-power
 * reefer is involved: once for the selected container itself, and once for a container stacked
 * with it. Each test builds an anonymous CacheTemplate whose execute method first seeds domain
 * data through prepareData. It then sends a fixed chain of XML requests: login, become available,
 * job list, and a type 2630 request with action 'A' for TEST0000001. The chain depends on order,
 * because each request carries the formId that the previous response returned. Responses are
 * checked by XPath, and domain state is read back afterwards through the test utilities.
 */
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
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;

import java.util.Collections;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * The {@code CheReeferJoblistXmlRdtWorkFlowSaTestSuite} aims to test the operator selects a connected reefer container to handle.
 */
@Test(groups = "xmlrdt")
public class CheReeferJoblistXmlRdtWorkFlowSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  /**
   * Create JobList with two moves, one of them an on-power reefer. The on-power reefer move is included in the list,
   * but cannot be dispatched with message 2630; the operator stays on the job list.
   */
  @Test()
  public void testRMGSelectsConnectedReeferFromJobListWorkFlow() {
    // The whole scenario lives in this anonymous subclass, so the helper methods below are private
    // to this one test and can differ from the same-named helpers in the second test.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        // Seeding must come first: the job-list and dispatch steps expect both moves and the
        // on-power flag to exist already.
        prepareData(context);

        WorkFlowTestUtil.prepareRMG(CHE_NATURAL_KEY, context);
        // The four steps must run in this order. Each request's formId (FORM_LOGIN,
        // FORM_UNAVAILABLE, FORM_IDLE, FORM_JOB_LIST) matches the form the step before it is
        // asserted to return.
        assertLogin(context);
        assertBecomeAvailable(context);
        assertJobList(context);
        assertFailedDispatchJob(context);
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
          "  <che CHID='720' equipType='RMG' status='Unavail' locale='en_US'>" +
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
        // Only the response's formId is checked. Login with AVAL 'L' into pool UNASSIGNED must
        // leave the CHE on FORM_UNAVAILABLE.
        assertMessageRequestResponseXPath(inputMsg,
          "/message[@formId='FORM_UNAVAILABLE']",
          inContext);
      }

      private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
          "  <che CHID='720'>" +
          "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
          "  </che>" +
          "</message>";
        String outputMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
          "  <che CHID='720' equipType='RMG' status='Working'  locale='en_US'>" +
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
        // Sending AVAL 'A' from FORM_UNAVAILABLE must move the CHE to FORM_IDLE, which is the
        // formId the job-list request then carries.
        assertMessageRequestResponseXPath(inputMsg,
          "/message[@formId='FORM_IDLE']",
          inContext);
      }

      private void assertJobList(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
          "  <che CHID='720'>" +
          "    <joblist/>" +
          "  </che>" +
          "</message>";
        // The job-list request is checked only for landing on FORM_JOB_LIST; its contents are
        // checked by the type 2609 requests that follow.
        assertMessageRequestResponseXPath(inputMsg,
          "/message[@formId='FORM_JOB_LIST']",
          inContext);
        // Each 2609 request carries only the CHE id, so every check here looks at the current
        // response for CHE 720 rather than re-sending the job-list request.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>", "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>", "//container[@EQID='TEST0000002']", inContext);
        // Both moves are counted, so the on-power reefer TEST0000001 is listed even though
        // dispatching it is refused later.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>", "//joblist[@totalCnt='2']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();
        // Showing the job list does not start a job: the CHE stays WORKING with its job step still
        // IDLE.
        TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
      }

      private void assertFailedDispatchJob(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
          "  <che CHID='720' action='A'>" +
          "    <container EQID='TEST0000001'/>" +
          "  </che>" +
          "</message>";
        // Selecting TEST0000001, which prepareData marked ON_POWER, must be refused with the
        // still-connected fetch message.
        assertMessageRequestResponseXPath(inputMsg,
          "//displayMsg[contains(., \"Fetch reefer container TEST0000001 still connected\")]",
          inContext);
        // The same 2630 request is sent a second time, and this response is checked for staying on
        // FORM_JOB_LIST instead of advancing.
        assertMessageRequestResponseXPath(inputMsg,
          "/message[@formId='FORM_JOB_LIST']",
          inContext);
        // After the refusal, the reefer move is still offered in the job list.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>", "//container[@EQID='TEST0000001']", inContext);
      }

      private void prepareData(IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);
        // The pool and point of work are both looked up by the name UNASSIGNED, which is the pool
        // named in the login message and the last pow listed in the expected responses.
        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pool);
        // Assigns the CHE to that pool before login, so the login step finds the CHE already in
        // the pool it names.
        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pointOfWork);
        DomainModelTestUtil.update(pointOfWork,
          Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

        DomainModelTestUtil.createNewCheZone(inContext);
        // Each call takes the container key, a position, the work-instruction key holder and a
        // second position. The two moves differ only in containers, keys and slots.
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "331A05.A", WORK_INSTRUCTION_KEY_HOLDER_2, "303A15.A", inContext);
        // Both instructions receive the same prioritization value 'D'; in the second test only the
        // first one does.
        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_2, 'D', inContext);
        // The ON_POWER flag is set on TEST0000001 after its move exists, and TEST0000001 is the
        // container the dispatch step selects.
        DomainModelTestUtil.update(CONTAINER_NATURAL_KEY_1,
          Collections.singletonMap(ContainerArgoBizMetafield.ON_POWER, true), inContext);
      }
    };
    // initAndExecute is the only call this test makes on the template; the assertions run inside
    // execute.
    template.initAndExecute();
  }

  /**
   * Create JobList with one move whose container sits below an on-power reefer that has no work instruction of its
   * own. Dispatching the move is refused because the rehandle reefer is still connected, and the move stays planned.
   */
  @Test()
  public void testRMGSelectsContainerWithConnectedReeferRehandleFromJobListWorkFlow() {
    // Same login, availability and job-list chain as the first test, but the refused container is
    // a different one from the container being selected.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        prepareData(context);

        WorkFlowTestUtil.prepareRMG(CHE_NATURAL_KEY, context);
        assertLogin(context);
        assertBecomeAvailable(context);
        assertJobList(context);
        // The final step selects TEST0000001, which is not itself on power; the refusal comes from
        // TEST0000002 stacked with it.
        assertDispatchJob(context);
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
          "  <che CHID='720' equipType='RMG' status='Unavail' locale='en_US'>" +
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
          "/message[@formId='FORM_UNAVAILABLE']",
          inContext);
      }

      private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
          "  <che CHID='720'>" +
          "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
          "  </che>" +
          "</message>";
        String outputMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
          "  <che CHID='720' equipType='RMG' status='Working'  locale='en_US'>" +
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
          "/message[@formId='FORM_IDLE']",
          inContext);
      }

      private void assertJobList(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
          "  <che CHID='720'>" +
          "    <joblist/>" +
          "  </che>" +
          "</message>";
        assertMessageRequestResponseXPath(inputMsg,
          "/message[@formId='FORM_JOB_LIST']",
          inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>", "//container[@EQID='TEST0000001']", inContext);
        // Only one job is listed, because prepareData cleared the container references of the
        // second work instruction.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>", "//joblist[@totalCnt='1']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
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
        // The refusal names the rehandle reefer TEST0000002, not the selected TEST0000001.
        assertMessageRequestResponseXPath(inputMsg,
          "//displayMsg[contains(., \"Rehandle reefer container TEST0000002 still connected\")]",
          inContext);
        assertMessageRequestResponseXPath(inputMsg,
          "/message[@formId='FORM_JOB_LIST']",
          inContext);

        // After the refusal, the job list is unchanged: still one job, still TEST0000001.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>", "//joblist[@totalCnt='1']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>", "//container[@EQID='TEST0000001']", inContext);
        // Both positions passed to prepareMove for TEST0000001 must still appear, showing the move
        // keeps its original slots.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>", "//position[@PPOS='331A04.A']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>", "//position[@PPOS='303A16.A']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);
        // Read back by the key-holder key rather than by natural key, since the check is on the
        // work instruction's own execution.
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);
        WorkExecution workExecution = workInstruction.getWorkExecution();
        WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
        // The move stage must still be PLANNED: the refused dispatch left the work execution
        // untouched.
        assert WorkExecutionMoveStage.PLANNED.equals(moveStage);
      }

      private void prepareData(IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);
        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pool);
        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pointOfWork);
        DomainModelTestUtil.update(pointOfWork,
          Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

        DomainModelTestUtil.createNewCheZone(inContext);

        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
        // The second container's first position differs from the first container's only in its
        // final letter, placing the two containers in the same 331A04 slot group.
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "331A04.B", WORK_INSTRUCTION_KEY_HOLDER_2, "303A15.A", inContext);

        // Only the first instruction gets a prioritization value, since the second instruction is
        // detached below.
        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);

        // detach the container from the second work instruction so only the first move stays in the job list
        DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_2,
          Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, (long) 0), inContext);
        DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_2,
          Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, (long) 0), inContext);

        // TEST0000002 is set on power after losing its work instruction, so it becomes a connected
        // reefer with no job of its own next to the listed move.
        DomainModelTestUtil.update(CONTAINER_NATURAL_KEY_2,
          Collections.singletonMap(ContainerArgoBizMetafield.ON_POWER, true), inContext);
      }
    };
    template.initAndExecute();
  }

  /**
   * CHID 720 in every XML message and the container EQIDs TEST0000001 and TEST0000002 must match
   * these natural keys, or the lookups and XPath checks would refer to different objects.
   */
  private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
  /**
   * Both tests use these key holders to create the work instructions through prepareMove, and
   * later to update or read them back.
   */
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);
}
