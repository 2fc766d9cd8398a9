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
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import java.util.Collections;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Drives an RMG through login, availability, job list, dispatch and a reference-ID lift
 * with no slot, checking each XML reply with XPath assertions.
 */
@Test(groups = {"xmlrdt"})
public class RefIDWorkFlowXmlRdtCommandFormIdSaTestSuite  extends AbstractXmlRdtCommandFormIdTest {

  /*---------------------------------------------------------------------------------------------*
   * Constants
   *---------------------------------------------------------------------------------------------*/

  private static final CheNaturalKey           CHE_NATURAL_KEY                  = CheNaturalKey.get("720");
  private static final ContainerNaturalKey     CONTAINER_NATURAL_KEY_1          = ContainerNaturalKey.get("TEST0000001");
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1   = WorkInstructionKeyHolder.get(-1599022048L);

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

}
