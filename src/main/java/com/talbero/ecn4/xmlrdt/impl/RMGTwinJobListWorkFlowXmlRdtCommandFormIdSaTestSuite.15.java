package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;

import java.io.IOException;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Each test drives the crane 721 through job list, auto rehandle and dispatch forms with XML RDT
 * messages and checks every form switch by XPath on the reply.
 */
@Test(groups = "xmlrdt")
public class RMGTwinJobListWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
  /**
   * Container keys 3 to 5 are the stacked and extra boxes that the rehandle steps below address by
   * their raw ids, "TEST0000003" to "TEST0000005"; changing a key here without changing those
   * strings breaks the XPath checks.
   */
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_4 = ContainerNaturalKey.get("TEST0000004");
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_5 = ContainerNaturalKey.get("TEST0000005");
  /**
   * Work instruction keys 3 and 4 are paired by prepareTwinWorkInstructions; key 4 must match the
   * 9997L passed to createContainerAndWorkInstruction for container 4.
   */
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 = WorkInstructionKeyHolder.get(-1126586080L);
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_4 = WorkInstructionKeyHolder.get(9997L);

  /*
  * Twin spreader: auto rehandle of two containers, the last rehandle is cancelled
  * before the rehandle completes.
  */
  @Test
  public void testRmgWorkFlowAutoRehandleMoveTopContainerAndCancelUseCase21() throws IOException {
   // Each test builds its own HPC cache template, so the domain objects created inside execute do
   // not leak into the other use case.
   CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
    protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
     IEcn4Context context = inBootstrap.getContext();
     // Crane 721 is set up as an RTG while the helper names call it an RMG; the test relies on the
     // lift flow working for this kind.
     prepareChe(context, true, CheKind.RTG);

     //Che 721
     Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
     TestCase.assertNotNull(liftChe);
     //Assert Jobs on Rmg crane
     joblistRMG(liftChe.getShortName(), context);
     //prepare two load moves

     prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");
     // Moving container 3 to tier 2 above the first load slot MC10517.1 is what makes it block the
     // pick and forces the auto rehandle.
     DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3,
         "MC10517.2", context);
     assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);
     //The second container
     WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10717.2");
     assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);
     // The twin pairing is set after both blocking containers exist; the rehandle target checks
     // expect the twin job "TEST0000002 TEST0000001" to stay unchanged throughout.
     WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1", WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", context);

     //Another load move
     WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10717.3");
     assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, context);


     //Truck login
     prepareTrucks(context, "720");
     assertReceiveJobOnTruck(context);
     //Twin Spreader drive empty to container before auto_rehandle
     assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");
     // Selecting TEST0000002 must offer TEST0000003 as the first rehandle because it is the top
     // box on that stack.
     assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000003");
     // Completing the move of container 3 to MC10117.1 must make container 5 the next rehandle, as
     // it is the top box on the other stack.
     assertAutoReHandleSecondContainer(context, "TEST0000003", "MC10117.1", "TEST0000005");
     // Cancelling the rehandle of container 5 must keep the auto rehandle form open and offer
     // container 4 next while the twin target is kept.
     assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000005", "MC10717.3", "TEST0000004", "TEST0000002 TEST0000001");
     // Completing the last rehandle of container 4 is what returns the flow to the dispatch form;
     // the order of these steps is the scenario under test.
     assertCompleteRehandle(context, "TEST0000004", "MC10118.1");

     // Empty strings are passed for both arguments of the final truck placement step.
     placeContainerOnTruck("", "", context);
    }

    private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
     //Selecting the container from the job list opens the auto rehandle form
     String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
         "  <che CHID='721' action='A'>" +
         "    <container EQID='" + inSelContainer + "'/>" +
         "  </che>" +
         "</message>";

     // Action 'A' on the job list must answer with the auto rehandle form, not dispatch, because
     // the selected container is blocked.
     assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
     // Each 2609 message re-reads the current state of crane 721 so that one more part of the same
     // reply can be checked on its own.
     assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
         "  <che CHID='721'/>" + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
     assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
         "  <che CHID='721'/>" + "</message>", "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']", inContext);
     assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
         "  <che CHID='721'/>" + "</message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
    }

    private void assertAutoReHandleSecondContainer(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos, String inNextRehandledContainerId) throws Exception {
     String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
         "  <che CHID='721' action='C'>" +
         "    <container EQID='" + inRehandledContainerId + "'>" +
         "      <position PPOS='" + inRehandlePos + "'/>" +
         "    </container>" +
         "   </che>" +
         "</message>";

     assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
     assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
         "  <che CHID='721'/>" + "</message>", "//container[@EQID='" + inNextRehandledContainerId + "']", inContext);
     assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
         "  <che CHID='721'/>" + "</message>", "//displayMsg[text()=\"No Error\"]", inContext);
     assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
         "  <che CHID='721'/>" + "</message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
     Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
     TestCase.assertNotNull(container);
     // The slot read from the domain model must equal the PPOS that was sent, which proves the
     // rehandle changed the stored position and not only the form.
     String locSlot = container.getPosition() .getLocSlot();
     TestCase.assertEquals(inRehandlePos, locSlot);
    }

    private void assertCompleteRehandle(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos) throws Exception {
     String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
         "  <che CHID='721' action='C'>" +
         "    <container EQID='" + inRehandledContainerId + "'>" +
         "      <position PPOS='" + inRehandlePos + "'/>" +
         "    </container>" +
         "   </che>" +
         "</message>";

     // Only the last pending rehandle may move to FORM_DISPATCH; an earlier completion that jumps
     // to dispatch fails here.
     assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
     //The last rehandle leads back to the dispatch form with the twin containers
     assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
         "  <che CHID='721'/>" + "</message>", "//container[@EQID='TEST0000001']", inContext);
     assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
         "  <che CHID='721'/>" + "</message>", "//container[@EQID='TEST0000002']", inContext);
     assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
         "  <che CHID='721'/>" + "</message>", "//displayMsg[text()=\"No Error\"]", inContext);
     Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
     TestCase.assertNotNull(container);
     String locSlot = container.getPosition() .getLocSlot();
     TestCase.assertEquals(inRehandlePos, locSlot);

     Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
     TestCase.assertNotNull(che);
     CheECState ecState = che.getECState();
     // After the last rehandle the crane must be laden to row and working, which shows the twin
     // pick carried on after the cancel.
     TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
     TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
    }
   };
   template.initAndExecute();
  }

  /*
  * Twin spreader: auto rehandle where the first rehandle is cancelled
  * before the remaining rehandles complete.
  */
  @Test
  public void testRmgWorkFlowAutoRehandleMoveTopContainerAndCancelUseCase22() throws IOException {
   CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
    protected void execute(@NotNull  Ecn4Bootstrap inBootstrap) throws Exception {
     IEcn4Context context = inBootstrap.getContext();

     prepareChe(context, true, CheKind.RTG);

     //Che 721
     Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
     TestCase.assertNotNull(liftChe);
     //Assert Jobs on Rmg crane
     joblistRMG(liftChe.getShortName(), context);
     //prepare two load moves

     prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");
     DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3,
         "MC10517.2", context);
     assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);
     //The second container
     WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10717.2");
     assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);
     WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1", WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", context);

     //Another load move
     WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10717.3");
     assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, context);


     //Truck login
     prepareTrucks(context, "720");
     assertReceiveJobOnTruck(context);
     //Twin Spreader drive empty to container before auto_rehandle
     assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");
     assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000003");
     // In this case the cancel comes first: cancelling container 3 at MC10517.2 must move the
     // offer on to container 5 and leave container 3 in its slot.
     assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000003", "MC10517.2", "TEST0000005", "TEST0000002 TEST0000001");
     // Container 5 is then completed to MC10117.2, a different slot from the first case, and
     // container 4 must come next.
     assertAutoReHandleSecondContainer(context, "TEST0000005", "MC10117.2", "TEST0000004");
     // The final rehandle and dispatch checks match the first use case, so both cancel orders must
     // end in the same crane state.
     assertCompleteRehandle(context, "TEST0000004", "MC10118.1");


     placeContainerOnTruck("", "", context);
    }

    private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
     //Selecting the container from the job list opens the auto rehandle form
     String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
         "  <che CHID='721' action='A'>" +
         "    <container EQID='" + inSelContainer + "'/>" +
         "  </che>" +
         "</message>";

     assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
     assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
         "  <che CHID='721'/>" + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
     assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
         "  <che CHID='721'/>" + "</message>", "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']", inContext);
     assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
         "  <che CHID='721'/>" + "</message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
    }

    private void assertAutoReHandleSecondContainer(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos, String inNextRehandledContainerId) throws Exception {
     String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
         "  <che CHID='721' action='C'>" +
         "    <container EQID='" + inRehandledContainerId + "'>" +
         "      <position PPOS='" + inRehandlePos + "'/>" +
         "    </container>" +
         "   </che>" +
         "</message>";

     assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
     assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
         "  <che CHID='721'/>" + "</message>", "//container[@EQID='" + inNextRehandledContainerId + "']", inContext);
     assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
         "  <che CHID='721'/>" + "</message>", "//displayMsg[text()=\"No Error\"]", inContext);
     assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
         "  <che CHID='721'/>" + "</message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
     Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
     TestCase.assertNotNull(container);
     String locSlot = container.getPosition() .getLocSlot();
     TestCase.assertEquals(inRehandlePos, locSlot);
    }

    private void assertCompleteRehandle(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos) throws Exception {
     String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
         "  <che CHID='721' action='C'>" +
         "    <container EQID='" + inRehandledContainerId + "'>" +
         "      <position PPOS='" + inRehandlePos + "'/>" +
         "    </container>" +
         "   </che>" +
         "</message>";

     assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
     //The last rehandle leads back to the dispatch form with the twin containers
     assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
         "  <che CHID='721'/>" + "</message>", "//container[@EQID='TEST0000001']", inContext);
     assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
         "  <che CHID='721'/>" + "</message>", "//container[@EQID='TEST0000002']", inContext);
     assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
         "  <che CHID='721'/>" + "</message>", "//displayMsg[text()=\"No Error\"]", inContext);
     Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
     TestCase.assertNotNull(container);
     String locSlot = container.getPosition() .getLocSlot();
     TestCase.assertEquals(inRehandlePos, locSlot);

     Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
     TestCase.assertNotNull(che);
     CheECState ecState = che.getECState();
     TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
     TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
    }
  };
  template.initAndExecute();
 }


}
