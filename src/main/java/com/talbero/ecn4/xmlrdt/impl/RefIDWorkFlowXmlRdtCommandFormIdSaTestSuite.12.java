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
import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Simple work flow
 * <p/>
 * 1. Login
 * 2. Become available
 * 3. Get job list
 * 4. Dispatch job
 * 5. Lift container with PDS info
 * 6. Confirm container
 * 7. Set location for container
 */
@SuppressWarnings("unused")
@Test(groups = {"xmlrdt"})
public class RefIDWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");

  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");

  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);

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
}
