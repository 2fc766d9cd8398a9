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
import com.talbero.xpscache.WorkExecutionBizMetafield;
import java.util.Collections;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Runs one RMG work flow in which the position reported by geodetic data, not the dispatched
 * container, decides which container is lifted and where it is set, and the same container is then
 * lifted a second time.
 */
@Test(groups = "xmlrdt")
public class GeodeticPdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
  /**
   * Two prepared moves share this CHE: key 1 moves TEST0000001 from 331A04.A to 303A16.A, and key
   * 2 moves TEST0000002 from 331A02.A to 303A12.A.
   */
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);

  /**
   * The steps run in a fixed order, because each message only makes sense in the form state left
   * by the step before it: login, available, job list, dispatch, lift, set, then dispatch, lift
   * and set again.
   */
  @Test
  public void testRMGGeodeticSwapOnLiftTwiceJobListWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        prepareData(context);
        prepareGeodeticData(context);
        WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

        // login
        assertLogin(context);

        // become available
        assertBecomeAvailable(context);

        // request for job-list
        assertJobList(context);

        // dispatch job to first container
        assertDispatchJob(context);

        //ITS setting the other container which is along with lifted container
        assertLiftOtherContainer(context);

        // then drop the container at its planned position
        assertDropContainer(context);

        // again do dispatch
        assertDispatchJob(context);

        // ITS setting the same container which will needs to move to another location
        assertLiftSameContainer(context);
        assertDropSameContainer(context);
      }

      private void assertLogin(final IEcn4Context inContext) throws Exception {
        //prepare and send
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                          "  <che CHID='720'>" +
                          "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                          "      <pool name='UNASSIGNED'/>" +
                          "    </user>" +
                          "  </che>" +
                          "</message>";
        // Only the formId XPath below is asserted; this expected reply is kept as a reference for
        // reading the test and is never compared.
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

      private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
        //prepare and send
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                          "  <che CHID='720'>" +
                          "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                          "  </che>" +
                          "</message>";

        // As with login, only the formId is checked, not this full reply.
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

      private void assertJobList(final IEcn4Context inContext) throws Exception {
        //prepare and send
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                          "  <che CHID='720'>" +
                          "    <joblist fromEQID='TEST0000001' size='1'/>" +
                          "  </che>" +
                          "</message>";

        //assertion
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);

        CheECState ecState = che.getECState();
        TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
      }

      // The job is always dispatched for TEST0000001, the first container, including on the second
      // pass; the work reply must then show that container with both of its slots.
      private void assertDispatchJob(final IEcn4Context inContext) throws Exception {
        //prepare and send
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                          "  <che CHID='720' action='A'>" +
                          "    <container EQID='TEST0000001'/>" +
                          "  </che>" +
                          "</message>";
        //assertion
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
        //prepare and send
        String inputRequestMsg = "<message type='2609'  MSID='8'>" +
                                 "  <che CHID='720'/>" +
                                 "</message>";

        //assertion
        assertMessageRequestResponseXPath(inputRequestMsg, "//work[@count='1']", inContext);
        assertMessageRequestResponseXPath(inputRequestMsg, "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath(inputRequestMsg, "//position[@PPOS='331A04.A']", inContext);
        assertMessageRequestResponseXPath(inputRequestMsg, "//position[@PPOS='303A16.A']", inContext);
      }

      // The job was dispatched for TEST0000001, but the lift with SPOS='2' must switch the work to
      // TEST0000002 and its move from 331A02.A to 303A12.A; the later XPath checks fail if the
      // dispatched container stays in work.
      private void assertLiftOtherContainer(final IEcn4Context inContext) throws Exception {
        //prepare and send
        String inputMsg = "<message type='2635' MSID='8'>" +
                          "  <che CHID='720' action='Lift' SPOS='2'>" +
                          "    <position PPOS='' JPOS='CTR'>" +
                          "      <geodeticData  Latitude='128.3342' Longitude='48.1222' " +
                          "          Height='260' Heading='245.5'/>" +
                          "    </position>" +
                          "  </che>" +
                          "</message>";
        //assertion
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
        //prepare and send
        String inputRequestMsg = "<message type='2609'  MSID='8'>" +
                                 "  <che CHID='720'/>" +
                                 "</message>";

        // assertion
        assertMessageRequestResponseXPath(inputRequestMsg, "//work[@count='1']", inContext);
        assertMessageRequestResponseXPath(inputRequestMsg, "//container[@EQID='TEST0000002']", inContext);
        assertMessageRequestResponseXPath(inputRequestMsg, "//position[@PPOS='331A02.A']", inContext);
        assertMessageRequestResponseXPath(inputRequestMsg, "//position[@PPOS='303A12.A']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
      }

      // The Set uses the other geodetic point, not the one used at lift, and must return the CHE
      // to FORM_JOB_LIST with job step IDLE and one job left in the list.
      private void assertDropContainer(final IEcn4Context inContext) throws Exception {
        //prepare and send
        String inputMsg = "<message type='2635' MSID='8'>" +
                          "  <che CHID='720' action='Set' SPOS='2'>" +
                          "    <position PPOS='' JPOS='CTR'>" +
                          "      <geodeticData  Latitude='128.3352' Longitude='48.1111' " +
                          "          Height='260' Heading='245.5'/>" +
                          "    </position>" +
                          "  </che>" +
                          "</message>";
        //assertion
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
        TestCase.assertNotNull(container);
        TestCase.assertEquals("331A02.A", container.getLocSlot());

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        String inputRequestMsg = "<message type='2609'  MSID='8'>" +
                                 "  <che CHID='720'/>" +
                                 "</message>";
        assertMessageRequestResponseXPath(inputRequestMsg, "//joblist[@totalCnt='1']", inContext);

        // The same container object is read after the Set is processed and must now show the
        // planned destination; this relies on the object held here reflecting later updates.
        TestCase.assertEquals("303A12.A", container.getLocSlot());
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }

      private void assertLiftSameContainer(final IEcn4Context inContext) throws Exception {
        // The move stage is reset to PLANNED before the reverse move is prepared, so that work
        // instruction 2 can be lifted again after its first move has finished.
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);

        WorkExecution workExecution = workInstruction.getWorkExecution();
        TestCase.assertNotNull(workExecution);

        DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, Long.valueOf(WorkExecutionMoveStage.PLANNED.getXpsOrdinal())), inContext);

        //move the same container it from current location to another
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "303A12.A", WORK_INSTRUCTION_KEY_HOLDER_2, "331A02.A", inContext);

        //prepare and send
        String inputMsg = "<message type='2635' MSID='8'>" +
                          "  <che CHID='720' action='Lift' SPOS='2'>" +
                          "    <position PPOS='' JPOS='CTR'>" +
                          "      <geodeticData  Latitude='128.3352' Longitude='48.1111' " +
                          "          Height='260' Heading='245.5'/>" +
                          "    </position>" +
                          "  </che>" +
                          "</message>";
        //assertion
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

        //prepare and send
        String inputRequestMsg = "<message type='2609'  MSID='8'>" +
                                 "  <che CHID='720'/>" +
                                 "</message>";

        //assertion
        assertMessageRequestResponseXPath(inputRequestMsg, "//work[@count='1']", inContext);

        assertMessageRequestResponseXPath(inputRequestMsg, "//container[@EQID='TEST0000002']", inContext);
        assertMessageRequestResponseXPath(inputRequestMsg, "//position[@PPOS='303A12.A']", inContext);
        assertMessageRequestResponseXPath(inputRequestMsg, "//position[@PPOS='331A02.A']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
      }

      // The Set reuses the geodetic point of the first lift and must bring TEST0000002 back to
      // 331A02.A; the first check confirms that it was still at 303A12.A beforehand.
      private void assertDropSameContainer(final IEcn4Context inContext) throws Exception {
        //prepare and send
        String inputMsg = "<message type='2635' MSID='8'>" +
                          "  <che CHID='720' action='Set' SPOS='2'>" +
                          "    <position PPOS='' JPOS='CTR'>" +
                          "      <geodeticData  Latitude='128.3342' Longitude='48.1222' " +
                          "          Height='260' Heading='245.5'/>" +
                          "    </position>" +
                          "  </che>" +
                          "</message>";
        //assertion
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
        TestCase.assertNotNull(container);
        TestCase.assertEquals("303A12.A", container.getLocSlot());

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        String inputRequestMsg = "<message type='2609'  MSID='8'>" +
                                 "  <che CHID='720'/>" +
                                 "</message>";
        assertMessageRequestResponseXPath(inputRequestMsg, "//joblist[@totalCnt='1']", inContext);

        TestCase.assertEquals("331A02.A", container.getLocSlot());

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }

      // Sets up shared data: the CHE is placed in the UNASSIGNED pool, and that pool's point of
      // work is switched to manual dispatch to match the mode='Manual' entries in the login reply.
      private void prepareData(final IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);

        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pool);
        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pointOfWork);
        // The dispatch mode is stored through its enum ordinal here, while the move stage
        // elsewhere is stored through getXpsOrdinal; each call keeps its own encoding.
        DomainModelTestUtil.update(pointOfWork,
                                   Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                                                            Long.valueOf(PowDispatchMode.MANUAL.ordinal())),
                                   inContext);

        DomainModelTestUtil.createNewCheZone(inContext);
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "331A02.A", WORK_INSTRUCTION_KEY_HOLDER_2, "303A12.A", inContext);

        // Both work instructions get the same prioritization value, so neither one is ranked ahead
        // of the other for this CHE.
        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_2, 'D', inContext);
      }
    };
    // Builds the cache from TestConfiguration.DEFAULT and then runs execute on it.
    template.initAndExecute();
  }
}
