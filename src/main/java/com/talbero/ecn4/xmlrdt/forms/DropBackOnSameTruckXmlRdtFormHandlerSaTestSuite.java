/*
 * Drives terminal-equipment scenarios through the XML RDT form handler, with the state model
 * extended by the droppedOnLiftedTruck sample, to check that a container dropped back on the same
 * truck can be lifted again and finished. Each test builds a CacheTemplate whose createBootStrap
 * returns ExtensionXmlrdtTestBootstrap, and whose execute runs a fixed chain of steps that send
 * XML requests and assert the returned form by XPath and the resulting domain state. The steps
 * share the static keys for che 720, container TEST0000001 and one work instruction, and each step
 * relies on the state the previous one left, so their order cannot change. The shared helpers at
 * the bottom turn a che into an RMG or a truck, log it in and make it available.
 */
package com.talbero.ecn4.xmlrdt.forms;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.ecn4.xmlrdt.impl.AbstractXmlRdtCommandFormIdTest;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtTestBootstrap;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.configuration.setting.AppSettings;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

import static com.talbero.ecn4.model.impl.DomainModelTestUtil.createNewCheZone;
import static com.talbero.ecn4.model.impl.DomainModelTestUtil.update;
import static com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil.getDomainObjectByKey;
import static com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey;
import static com.talbero.ecn4.util.Ecn4Util.waitForEvent;
import static junit.framework.TestCase.assertEquals;
import static junit.framework.TestCase.assertNotNull;
import static junit.framework.TestCase.assertTrue;

/**
 * This test suite consists of tests for the xml xmlrdt including heavily the form handler implementation.
 *
 */
@Test(groups = {"xmlrdt"})
public class DropBackOnSameTruckXmlRdtFormHandlerSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  // Natural key of che 720, used by prepareData; the other steps reach the same che through
  // CheNaturalKey.get("720") or CHE_720_NK.
  private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
  // Fixed key under which WorkFlowTestUtil.prepareMove creates the work instruction; every later
  // lookup of that instruction and its work execution goes through this holder, so both tests
  // depend on it matching.
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);

  // Bootstrap used by both tests so that the runtime loads the sample extension's state model next
  // to the default one and finds the extension directory.
  private static class ExtensionXmlrdtTestBootstrap extends XmlRdtTestBootstrap {

    private ExtensionXmlrdtTestBootstrap(@NotNull TestConfiguration inTestConfiguration) {
      super(inTestConfiguration);
    }

    @Override
    @NotNull
    protected List<URL> getStateModelResources(AppSettings inAppSettings){
      // The list built by the superclass call is not used; the value returned comes only from the
      // getResources call below.
      super.getStateModelResources(inAppSettings);
      // Each row pairs a tag with a location: the ADD row points at the droppedOnLiftedTruck state
      // model under the extension sample, and the DEFAULT row at the state model on the classpath.
      String[][] stateModelResources = {
        {"ADD", "/../../../ecn4-extensions/sample/droppedOnLiftedTruck/conf/runtime/xmlrdt/droppedOnLiftedTruckStatemodel.xml"},
        {"DEFAULT", "classpath:/xmlrdt/stateModel.xml"}
      };
      // The rows and the setting name COM_NAVIS_ECN4_XMLRDT_STATE_MODEL_FILES are handed to
      // getResources, and its list is what the bootstrap loads.
      return getResources(inAppSettings,"COM_NAVIS_ECN4_XMLRDT_STATE_MODEL_FILES",stateModelResources);
    }
    
    @Override
    protected void setExtensionDirectory() {
      // The extension path is appended to the home path as is; for a home of /w/ecn4 the property
      // becomes /w/ecn4/../ecn4-extensions/sample/droppedOnLiftedTruck/.
      String ecn4HomePath = Ecn4TestCase.ecn4HomePath();
      String extensionDirectoryPath = ecn4HomePath + _extensionPath;
      // System.setProperty is JVM-wide, so the directory stays set for any test that runs later in
      // the same JVM.
      System.setProperty("com.talbero.ecn4.extensions.DIRECTORY", extensionDirectoryPath);
    }
    
    /**
     * Relative to the ECN4 home and starting with a slash, because it is joined to the home path
     * by plain string concatenation.
     */
    private final String _extensionPath = "/../ecn4-extensions/sample/droppedOnLiftedTruck/";
  
  }

  @Test
  /**
   * RMG receive job with a PDS: no-slot lift, drop back on the same truck, lift again and drop into the yard slot.
   */
  public void testRMGRecvPdsJobListNoSlotLiftAndDropOnSameTruckWorkFlow() {

    // createBootStrap is overridden so this template runs on the extension bootstrap rather than a
    // default one; initAndExecute at the end of the test then drives execute.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected Ecn4Bootstrap createBootStrap() {
        return new ExtensionXmlrdtTestBootstrap(getTestConfiguration());
      }

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // prepareData must come first because it creates the move and the work instruction that
        // every later step looks up by WORK_INSTRUCTION_KEY_HOLDER_1.
        prepareData(context);
        prepareRMG(context);
        assertDispatchJob(context);
        // The same lift check runs twice: the no-slot drop in between leaves che 720 on
        // FORM_DISPATCH with one job, so the second no-slot lift again yields
        // FORM_DISPATCH_LIFTED.
        assertPDSNoSlotLiftContainer(context);
        assertDropContainerNoSlot(context);
        assertPDSNoSlotLiftContainer(context);
        assertDropContainer(context);
      }

      // Final drop into the planned slot 331A04.A; the job list form, the container slot, the
      // completed work execution and the idle che together show the move is finished.
      private void assertDropContainer(final IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
                          "  <che CHID='720' action='D'>" +
                          "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                          "  </che>" +
                          "</message>";

        assertMessageRequestResponseXPath(
          inputMsg,
          "/message[@formId='FORM_JOB_LIST']",
          inContext);

        // A type 2609 request that carries only the che id is used throughout as a probe, and its
        // response is matched against an XPath; here it must carry the display message naming the
        // container and the slot.
        assertMessageRequestResponseXPath(
          "<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>",
          "//displayMsg[contains(.,'Container(s) TEST0000001 set to 331A04.A')]",
          inContext);

        Container container = getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
        assertNotNull(container);
        assertEquals("331A04.A", container.getLocSlot());

        WorkInstruction workInstruction = getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1
            .getKey(), inContext);
        assertNotNull(workInstruction);
        WorkExecution workExecution = workInstruction.getWorkExecution();
        assertNotNull(workExecution);
        // Only this final drop completes the work execution; the earlier no-slot drop leaves it
        // open.
        assertTrue(workExecution.isComplete());

        Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }

      // Lifts at PPOS NO_SLOT; the probes then require the lifted form to still show TEST0000001
      // and both TIP and 331A04.A, the two positions of the move prepared in prepareData.
      private void assertPDSNoSlotLiftContainer(final IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
                          "  <che CHID='720' action='L'>" +
                          "    <position PPOS='NO_SLOT' JPOS='CTR'/>" +
                          "  </che>" +
                          "</message>";

        assertMessageRequestResponseXPath(
          inputMsg,
          "/message[@formId='FORM_DISPATCH_LIFTED']",
          inContext);

        assertMessageRequestResponseXPath(
          "<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>",
          "//container[@EQID='TEST0000001']",
          inContext);
        assertMessageRequestResponseXPath(
          "<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>",
          "//position[@PPOS='TIP']",
          inContext);
        assertMessageRequestResponseXPath(
          "<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>",
          "//position[@PPOS='331A04.A']",
          inContext);
      }

      // Picks TEST0000001 from the job list with action A; the dispatch form must show exactly one
      // job, the container, and both the TIP and the 331A04.A positions.
      private void assertDispatchJob(final IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                          "  <che CHID='720' action='A'>" +
                          "    <container EQID='TEST0000001'/>" +
                          "  </che>" +
                          "</message>";
        assertMessageRequestResponseXPath(
          inputMsg,
          "/message[@formId='FORM_DISPATCH']",
          inContext
        );

        assertMessageRequestResponseXPath(
          "<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>",
          "//work[@count='1']",
          inContext);
        assertMessageRequestResponseXPath(
          "<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>",
          "//container[@EQID='TEST0000001']",
          inContext);
        assertMessageRequestResponseXPath(
          "<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>",
          "//position[@PPOS='TIP']",
          inContext);
        assertMessageRequestResponseXPath(
          "<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>",
          "//position[@PPOS='331A04.A']",
          inContext);
      }

      // A drop at NO_SLOT must return FORM_DISPATCH rather than FORM_JOB_LIST, keep the single job
      // with both positions on screen, and put the container back at TIP.
      private void assertDropContainerNoSlot(final IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
                          "  <che CHID='720' action='D'>" +
                          "    <position PPOS='NO_SLOT' JPOS='CTR'/>" +
                          "  </che>" +
                          "</message>";

        assertMessageRequestResponseXPath(
          inputMsg,
          "/message[@formId='FORM_DISPATCH']",
          inContext);

        assertMessageRequestResponseXPath(
          "<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>",
          "//work[@count='1']",
          inContext);
        assertMessageRequestResponseXPath(
          "<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>",
          "//container[@EQID='TEST0000001']",
          inContext);
        assertMessageRequestResponseXPath(
          "<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>",
          "//position[@PPOS='TIP']",
          inContext);
        assertMessageRequestResponseXPath(
          "<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>",
          "//position[@PPOS='331A04.A']",
          inContext);

        Container container = getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
        assertNotNull(container);
        // The container's slot is TIP again after the no-slot drop, which is the position the move
        // started from in prepareData.
        assertEquals(TIP, container.getLocSlot());

        WorkInstruction workInstruction = getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1
            .getKey(), inContext);
        assertNotNull(workInstruction);

        Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        assertNotNull(che);
        // After the drop the che is in LADEN_TO_ROW, not IDLE, because the job is still open.
        assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
      }

      // Sets up che 720's pool, a manual point of work, a che zone and the move of TEST0000001
      // from TIP to 331A04.A before any message is sent.
      private void prepareData(final IEcn4Context inContext) {
        Che che = getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        assertNotNull(che);

        Pool pool = getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
        assertNotNull(pool);

        // Each update takes a one-entry map from a metafield to its new value; here the che's pool
        // is set to the key of the UNASSIGNED pool.
        update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

        PointOfWork pointOfWork = getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
        assertNotNull(pointOfWork);
        update(
          pointOfWork,
          Collections.singletonMap(
            PointOfWorkBizMetafield.DISPATCH_MODE,
            (long) PowDispatchMode.MANUAL.ordinal()),
          inContext
        );

        createNewCheZone(inContext);

        // Creates the move for TEST0000001 with TIP and 331A04.A as its positions, under
        // WORK_INSTRUCTION_KEY_HOLDER_1; the container and the work instruction read right after
        // exist only once this has run.
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, TIP, WORK_INSTRUCTION_KEY_HOLDER_1, "331A04.A", inContext);

        Container container = getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
        assertNotNull(container);
        ContainerPosition position = container.getContainerPosition();
        assertNotNull(position);
        // The container position's LOC_TYPE is set to the char 'T' through the same single-entry
        // update.
        update(position, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'T'), inContext);

        WorkInstruction wi1 = getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
        assertNotNull(wi1);
        // The move kind is written as the enum's name string, RECV, not as an ordinal.
        update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.name()), inContext);

        // Gives the same work instruction the prioritization value 'D'.
        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
      }
    };

    template.initAndExecute();
  }

  @Test
  /**
   * RMG lifts a container off a truck with a PDS no-slot lift and drops it back on the same truck.
   */
  public void testPutRMGPdsNOSLOTLiftAndSetOnSameTruck() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected Ecn4Bootstrap createBootStrap() {
        return new ExtensionXmlrdtTestBootstrap(getTestConfiguration());
      }

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        // This test's move runs from 303A01.A to 331A01.A, which are the slots the later
        // assertions check.
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "303A01.A", WORK_INSTRUCTION_KEY_HOLDER_1, "331A01.A", context);

        // Truck 724 must be set up and given the job before any RMG acts, because che 720 places
        // the container on it by CHID.
        prepareTruck(context, "724");
        assertReceiveJobOn724(context);
        assertDrive724EmptyToRow(context);

        //RMG prepare
        prepareRMG(context);
        // Che 720 is the first RMG: it takes the job and puts the container on truck 724, after
        // which the truck drives laden to row 331A.
        pickLiftJobOnRmgChe720(context);
        placeContainerOn724(context);
        assertDriveLadenToRow(context);

        //RMG prepare
        prepareRMG(CHE_721_NK, context);
        // Che 721 then handles the same job at the destination: no-slot lift, drop back on the
        // truck, lift again with container confirmation, and the final drop.
        pickLiftJobOnRmgChe721(context);
        assertNoSlotLift(context);
        assertNoSlotDropOnSameTruck(context);
        assertNoSlotLiftAndConfirmContainer(context);
        assertConfirmContainer(context);
        assertDropContainer(context);

      }

      /*
     Put a container on an, to be selected, truck
     */

      private void pickLiftJobOnRmgChe720(@NotNull final IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                          "  <che CHID='720' action='A'>" +
                          "    <container EQID='TEST0000001'/>" +
                          "  </che>" +
                          "</message>";
        assertMessageRequestResponseXPath(
          inputMsg,
          "/message[@formId='FORM_DISPATCH']",
          inContext
        );
      }

      // Same pick as for che 720 but sent by che 721, which must have been prepared by
      // prepareRMG(CHE_721_NK, ...) first.
      private void pickLiftJobOnRmgChe721(@NotNull final IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                          "  <che CHID='721' action='A'>" +
                          "    <container EQID='TEST0000001'/>" +
                          "  </che>" +
                          "</message>";
        assertMessageRequestResponseXPath(
          inputMsg,
          "/message[@formId='FORM_DISPATCH']",
          inContext
        );
      }

      private void assertReceiveJobOn724(@NotNull final IEcn4Context inContext) throws Exception {
        // Passes che 724 and a one-element list holding the work instruction key, and expects
        // FORM_TRUCK_EMPTY_TO_ORIGIN; the (IKeyHolder) cast makes Arrays.asList build a list of
        // the raw IKeyHolder type.
        assertFormAfterDispatchXpath(
          CheNaturalKey.get("724"),
          Arrays.asList((IKeyHolder) WORK_INSTRUCTION_KEY_HOLDER_1),
          "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
        Che che = getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);
        // The truck state must already be TO_ROW_TO_COLLECT_CNTR, the state the next step moves on
        // from.
        assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }


      // Truck 724 reports with action B at 303A01.A, the origin slot of the move, and must reach
      // FORM_TRUCK_EMPTY_AT_ORIGIN and AT_ROW_TO_COLLECT_CNTR.
      private void assertDrive724EmptyToRow(@NotNull final IEcn4Context inContext) throws Exception {

        //reportes at origin
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                          "  <che CHID='724' action='B'>" +
                          "    <position PPOS='303A01.A'/>" +
                          "  </che>" +
                          "</message>";
        assertMessageRequestResponseXPath(
          inputMsg,
          "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']",
          inContext);

        Che che = getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

      }

      // Che 720 sends action C with a NO_SLOT position that names CHID 724 and JPOS FWD, so the
      // container goes onto truck 724 rather than into a yard slot.
      private void placeContainerOn724(@NotNull final IEcn4Context inContext) throws Exception {

        // form calls place

        String inputMsg = "<message type='2630' MSID='8'>" +
                          "  <che CHID='720' action='C'>" +
                          "    <container EQID='TEST0000001'>" +
                          "      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD'  />" +
                          "    </container>" +
                          "  </che>" +
                          "</message>";
        assertMessageRequestResponseXPath(
          inputMsg,
          "/message[@formId='FORM_JOB_LIST']",
          inContext);

        // The probe must carry the display message 'No Error', confirming the place was accepted.
        assertMessageRequestResponseXPath(
          "<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>",
          "//displayMsg[contains(.,'No Error')]",
          inContext);

        // slave truck gets form

        assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

        Che che = getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
      }


      // The truck reports the row 331A, not the full slot 331A01.A, and must then be
      // AT_ROW_TO_DROP_CNTR, waiting for che 721.
      private void assertDriveLadenToRow(@NotNull final IEcn4Context inContext) throws Exception {

        //reports at destination
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                          "  <che CHID='724' action='B'>" +
                          "    <position PPOS='331A'/>" +
                          "  </che>" +
                          "</message>";
        assertMessageRequestResponseXPath(
          inputMsg,
          "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']",
          inContext
        );

        Che che = getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

      }

      // Che 721 lifts at NO_SLOT with SPOS='2'; on this first lift of the job the response is
      // FORM_DISPATCH_LIFTED.
      private void assertNoSlotLift(@NotNull final IEcn4Context inContext) throws Exception {

        String inputMsg = "<message type='2635' MSID='8'>" +
                          "  <che CHID='721' action='L' SPOS='2'>" +
                          "    <position PPOS='NO_SLOT' JPOS='CTR' />" +
                          "  </che>" +
                          "</message>";
        assertMessageRequestResponseXPath(
          inputMsg,
          "/message[@formId='FORM_DISPATCH_LIFTED']",
          inContext
        );
      }

      // The request matches the one in assertNoSlotLift, yet after the drop back on the truck the
      // handler answers with FORM_CONFIRM_CONTAINER, so only the earlier state decides which form
      // is returned.
      private void assertNoSlotLiftAndConfirmContainer(@NotNull final IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
                          "  <che CHID='721' action='L' SPOS='2'>" +
                          "    <position PPOS='NO_SLOT' JPOS='CTR' />" +
                          "  </che>" +
                          "</message>";
        assertMessageRequestResponseXPath(
          inputMsg,
          "/message[@formId='FORM_CONFIRM_CONTAINER']",
          inContext
        );
      }

      // A type 2631 request on FORM_CONFIRM_CONTAINER names TEST0000001 at JPOS CTR, which returns
      // the che to FORM_DISPATCH_LIFTED with the container on screen.
      private void assertConfirmContainer(@NotNull final IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                          "  <che CHID='721' >" +
                          "    <container EQID='TEST0000001' JPOS='CTR' />" +
                          "  </che>" +
                          "</message>";
        assertMessageRequestResponseXPath(
          inputMsg,
          "/message[@formId='FORM_DISPATCH_LIFTED']",
          inContext
        );

        assertMessageRequestResponseXPath(
          "<message type='2609'  MSID='8'>" +
          "  <che CHID='721'/>" +
          "</message>",
          "//container[@EQID='TEST0000001']",
          inContext);
      }

      // Unlike the other drops this one is sent as type 2630; a NO_SLOT drop by che 721 puts the
      // container back on truck 724 and leaves che 721 on FORM_DISPATCH.
      private void assertNoSlotDropOnSameTruck(@NotNull final IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>" +
                          "  <che CHID='721' action='D'>" +
                          "    <position PPOS='NO_SLOT' JPOS='CTR' />" +
                          "  </che>" +
                          "</message>";

        assertMessageRequestResponseXPath(
          inputMsg,
          "/message[@formId='FORM_DISPATCH']",
          inContext);

        // che is final because the anonymous IEventCheck below reads it.
        final Che che = getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);

        // The truck's state may change after the response returns, so its job step is polled until
        // it reads IDLE; any exception while reading counts as not yet, and assertTrue fails the
        // test if waitForEvent returns false.
        boolean events = waitForEvent(new IEventCheck() {
          public boolean eventOccured() {
            try {
              return JobStepStatus.IDLE.equals(che.getCheECState().getJobStepStateEnum());
            } catch (Exception exp) {
              return false;
            }
          }
        }, 250, 2000);


        assertTrue(events);
        WorkInstruction workInstruction = getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1
            .getKey(), inContext);
        assertNotNull(workInstruction);
        WorkExecution workExecution = workInstruction.getWorkExecution();
        assertNotNull(workExecution);
        // The work execution stops at CARRY_COMPLETE, not complete, because che 721 still has to
        // make the final drop.
        assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, workExecution.getMoveStageEnum());

        Container container = getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
        assertNotNull(container);
        // After dropping back on the truck the container's slot reads 303A01.A, the origin of the
        // move, not 331A01.A.
        assertEquals("303A01.A", container.getLocSlot());
      }

      // Che 721 drops into 331A01.A, which must return FORM_JOB_LIST, set the container slot,
      // complete the work execution and leave che 721 IDLE.
      private void assertDropContainer(final IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
                          "  <che CHID='721' action='D'>" +
                          "    <position PPOS='331A01.A' JPOS='CTR'/>" +
                          "  </che>" +
                          "</message>";

        assertMessageRequestResponseXPath(
          inputMsg,
          "/message[@formId='FORM_JOB_LIST']",
          inContext);

        Container container = getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
        assertNotNull(container);
        assertEquals("331A01.A", container.getLocSlot());

        WorkInstruction workInstruction = getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1
            .getKey(), inContext);
        assertNotNull(workInstruction);
        WorkExecution workExecution = workInstruction.getWorkExecution();
        assertNotNull(workExecution);
        assertTrue(workExecution.isComplete());

        Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }
    };
    template.initAndExecute();
  }

  // Position used as the starting point of the move in prepareData and as the slot expected after
  // a no-slot drop in the first test.
  private static final String TIP = "TIP";

  // Overload that prepares che 720 by passing CHE_720_NK on.
  private void prepareRMG(@NotNull final IEcn4Context inContext) throws Exception {
    prepareRMG(CHE_720_NK, inContext);
  }

  // Turns the given che into an RMG, then runs login, availability and the job list in that order,
  // since each request is sent from the form the previous one leaves.
  private void prepareRMG(CheNaturalKey inCheNaturalKey, @NotNull final IEcn4Context inContext) throws Exception {

    // make the che an RMG
    Che liftChe = getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
    assertNotNull(liftChe);
    // Kind and operating mode are stored as enum ordinals widened to long, and the fields are
    // named by string, so they must match the names Ecn4Util.setValue looks up on Che.
    Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
    Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
    // The point-of-work reference is cleared and its key set to 0 so the RMG starts without a
    // point of work.
    Ecn4Util.setValue(liftChe, "_powRef", null);
    Ecn4Util.setValue(liftChe, "_pow", 0L);

    // equipment login
    loginEquipment(inCheNaturalKey, inContext);

    // become available
    assertBecomeAvailable(inCheNaturalKey, inContext);
    // joblist response
    joblistRMG(inCheNaturalKey, inContext);


  }


  // Logs the che in with AVAL='L' in the UNASSIGNED pool; only a non-null response is checked, not
  // which form comes back.
  private void loginEquipment(final CheNaturalKey inCheNaturalKey, final IEcn4Context inContext) throws Exception {
    String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                      "  <che CHID='" + inCheNaturalKey.value() + "'>" +
                      "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                      "      <pool name='UNASSIGNED'/>" +
                      "    </user>" +
                      "  </che>" +
                      "</message>";

    Document outputMessage = sendRequest(inputMsg, inContext);
    assertNotNull(outputMessage);
  }

  // Sent from FORM_UNAVAILABLE with AVAL='A'; as with login, only a non-null response is checked.
  private void assertBecomeAvailable(final CheNaturalKey inCheNaturalKey, final IEcn4Context inContext)
      throws Exception {
    String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                      "  <che CHID='" + inCheNaturalKey.value() + "'>" +
                      "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                      "  </che>" +
                      "</message>";

    Document outputMessage = sendRequest(inputMsg, inContext);
    assertNotNull(outputMessage);
  }

  // A type 2724 request from FORM_IDLE carrying an empty joblist element must answer with
  // FORM_JOB_LIST, which is the form the RMG steps start from.
  private void joblistRMG(CheNaturalKey inCheNaturalKey, @NotNull final IEcn4Context inContext) throws Exception {
    String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                      "  <che CHID='" + inCheNaturalKey.value() + "'>" +
                      "    <joblist/>" +
                      "  </che>" +
                      "</message>";

    assertMessageRequestResponseXPath(
      inputMsg,
      "/message[@formId='FORM_JOB_LIST']",
      inContext);
  }

  // Turns the che named by inEqid into a truck, with kind and operating mode both TRUCK stored as
  // ordinals, then logs it in and makes it available.
  private void prepareTruck(@NotNull final IEcn4Context inContext, String inEqid) throws Exception {

    // make the che a truck
    Che che = getDomainObjectByNaturalKey(CheNaturalKey.get(inEqid), inContext);
    assertNotNull(che);
    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
    // equipment login for TRUCK
    loginEquipment(CheNaturalKey.get(inEqid), inContext);

    // become available with chassis attached
    becomeAvailableTruckEquipmentChassisAttached(inEqid, inContext);


  }

  // Same availability request as for an RMG but sent from FORM_TRUCK_UNAVAILABLE with TRAL='Y' on
  // the che element and the UNASSIGNED pool, checking only for a non-null response.
  private void becomeAvailableTruckEquipmentChassisAttached(@NotNull String inEqid, @NotNull final IEcn4Context inContext) {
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
