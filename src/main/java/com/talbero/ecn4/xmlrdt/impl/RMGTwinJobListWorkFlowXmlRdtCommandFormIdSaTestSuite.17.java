package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;

import java.io.IOException;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Twin RMG job-list scenarios run through the XML RDT form flow; each test builds its yard state
 * inside a CacheTemplate against the HPC configuration.
 */
@Test(groups = "xmlrdt")
public class RMGTwinJobListWorkFlowXmlRdtCommandFormIdSaTestSuite
    extends AbstractXmlRdtCommandFormIdTest
{
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_4 = ContainerNaturalKey.get("TEST0000004");
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_5 = ContainerNaturalKey.get("TEST0000005");
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_6 = ContainerNaturalKey.get("TEST0000006");
  /**
   * These key values must match the ids passed to createContainerAndWorkInstruction and
   * prepareTwinWorkInstructions below, so a changed id here breaks those lookups.
   */
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 = WorkInstructionKeyHolder.get(-1126586080L);
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_4 = WorkInstructionKeyHolder.get(9997L);
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_5 = WorkInstructionKeyHolder.get(9998L);
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_6 = WorkInstructionKeyHolder.get(9999L);

  //An RMG twin pick & twin place situation and auto rehandle move top container which blocks one of the twin places and create a new work instruction moving that container to an allocated position.
  //Cancel it and drive to the long load position to pick the correct second container(which is previous top container).
  @Test
  public void testRmgWorkFlowAutoRehandleMoveTopContainerAndCancelUseCase25() throws IOException {
    // The body runs inside the template so the domain objects created here exist only for this
    // test's cache.
    CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        prepareChe(context, true, CheKind.RTG);
        //Get RTG 721 che
        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);
        // Joblist for RMG
        joblistRMG(liftChe.getShortName(), context);
        // Prepare two 20ft long moves for vessel load.
        prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");
        //Change cntr 3 location to make it top of cntr 1
        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
        assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);


        //One container get overstowed and relocated
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L,
            4L, 1L,
            CONTAINER_NATURAL_KEY_4, "MC10717.2");
        assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);
        //Move for overstow container
        WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1",
            WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", context);
        //Overstow container 5 on top of container 4
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998L,
            5L, 1L,
            CONTAINER_NATURAL_KEY_5, "MC10717.3");
        assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, context);

        //Prepare 720 truck
        prepareTrucks(context, "720");

        assertReceiveJobOnTruck(context);

        assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");
        //Overstowed container TEST0000003 has a new position assigned and needed to be moved for first pick in Twin RMG job situation and TEST0000002 is needs to be picked the next.
        assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000003");
        // The second container passed here is the next overstow expected after the first rehandle
        // lands at MC10117.1; in this setup it is TEST0000005, stacked at MC10717.3.
        assertAutoReHandleSecondContainer(context, "TEST0000003", "MC10117.1", "TEST0000005");
        // After Rehandle is complete. Auto rehandle is canceled; Overstow move and the two pending moves should get recreated.
        // Then try a No Move Dispatch, which should give the long move for the moves that are canceled.
        assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000005", "MC10717.3", "TEST0000004", "TEST0000002 TEST0000001");
        // With all arguments null this only checks that a no-move dispatch brings back the long
        // load move once the rehandles are cancelled.
        assertFirstAutoRehandleCancel(context, "FORM_DISPATCH", null, null, null, null);

        // Empty ids are passed on purpose to finish the job with whatever the dispatch returned.
        placeContainerOnTruck("", "", context);
      }

      // Selecting one of the twin picks from the job list must open the auto rehandle form,
      // because the selected container has another container on top of it.
      private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
            "  <che CHID='721' action='A'>" +
            "    <container EQID='"+ inSelContainer +"'/>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']",  inContext);
        // The follow-up 2609 requests poll the same CHE 721 and check the job it now holds: no
        // error, the blocking container as the job, and the twin target unchanged.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
            "//displayMsg[contains(.,'No Error')]",  inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
            "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']", inContext);
        // The target is fixed to this pair because both tests prepare the same two load moves at
        // MC10517.1 and MC10717.1.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
            "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext );
      }

      // Confirming the rehandle with action C and a PPOS must move the container to that slot and
      // bring up the next blocking container.
      private void assertAutoReHandleSecondContainer(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos, String inNextRehandledContainerId ) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
            "  <che CHID='721' action='C'>" +
            "    <container EQID='"+ inRehandledContainerId +"'>" +
            "      <position PPOS='"+ inRehandlePos +"'/>" +
            "    </container> " +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']",  inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='" + inNextRehandledContainerId + "']",  inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
            "//displayMsg[text()=\"No Error\"]",  inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
            "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext );
        // Besides checking the response, the stored position must now equal the PPOS that was
        // sent, for example MC10117.1.
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
        TestCase.assertNotNull(container);
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals(inRehandlePos, locSlot);
      }
    };
    template.initAndExecute();
  }

  //An RMG twin pick/ twin place situation to load 720.
  //Another two containers need to be loaded on vessel as well.
  // TEST0000005 is on top of TEST0000003 and TEST0000006 is on top TEST0000004.
  //Dispatch a container with no move on top of the one of the pending twin load moves.
  @Test
  public void testMultipleRehandlesWhileOnTwinRmgDispatchCase26() throws IOException {
    CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        prepareChe(context, true, CheKind.RTG);
        //Get RTG 721 che
        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);
        // Joblist for RMG
        joblistRMG(liftChe.getShortName(), context);
        // Prepare two 20ft long moves for vessel load.
        prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");
        //Change cntr 3 location to make it top of cntr 1
        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
        assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);


        //One container get overstowed and relocated
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L,
            4L, 1L,
            CONTAINER_NATURAL_KEY_4, "MC10717.2");
        assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);

        //Move for overstow container
        WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1", WORK_INSTRUCTION_KEY_HOLDER_4,  "MC10312.1", context);
        //Overstow container 5 on top of container 3
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998L,
            5L, 1L,
            CONTAINER_NATURAL_KEY_5, "MC10517.3");
        assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, context);

        //Overstow container 6 on top of container 4
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9999L,
            6L, 1L,
            CONTAINER_NATURAL_KEY_6, "MC10717.3");
        assertContainerPlan(CONTAINER_NATURAL_KEY_6, true, context);
        // This second twin pair gives containers 5 and 6 moves of their own, so each can be
        // rehandled in turn while the original twin job is still pending.
        WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_5, "MC09910.1", WORK_INSTRUCTION_KEY_HOLDER_6,  "MC10010.1", context);
        //Prepare 720 truck
        prepareTrucks(context, "720");

        assertReceiveJobOnTruck(context);

        assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");
        //Overstowed container TEST0000005 has a new position assigned and needed to be moved for first pick in Twin RMG job situation and TEST0000002 is needs to be picked the next.
        assertAutoReHandleFirstContainer(context,"TEST0000002", "TEST0000005");


        // Rehandle TEST0000005 or the later one will bring us to the original moves.
        assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000005", "MC10517.3", "TEST0000003", "TEST0000002 TEST0000001");
        assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000003", "MC10517.2", "TEST0000006", "TEST0000002 TEST0000001");
        assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000006", "MC10717.3", "TEST0000004", "TEST0000002 TEST0000001");
        // After Rehandle is complete. Auto rehandle is canceled. Overstow move and the two pending moves should get recreated.
        // Then try a No Move Dispatch, which should give the long move for the moves that are canceled.
        assertFirstAutoRehandleCancel(context, "FORM_DISPATCH", null, null, null, null);

        placeContainerOnTruck("", "", context);
      }

      // This copy matches the helper in the previous test; each anonymous template has its own
      // private helper, so a change to one leaves the other as it is.
      private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
            "  <che CHID='721' action='A'>" +
            "    <container EQID='"+ inSelContainer +"'/>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']",  inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
            "//displayMsg[contains(.,'No Error')]",  inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
            "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
            "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext );
      }
    };
    template.initAndExecute();
  }

}
