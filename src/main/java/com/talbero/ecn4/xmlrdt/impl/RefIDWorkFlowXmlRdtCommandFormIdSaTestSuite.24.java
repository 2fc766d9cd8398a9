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
 * Every step below sends messages as CHE 720 and depends on the state left by the step before it,
 * so the order of the calls in execute matters.
 */
@Test(groups = "xmlrdt")
public class RefIDWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
  private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);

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

}
