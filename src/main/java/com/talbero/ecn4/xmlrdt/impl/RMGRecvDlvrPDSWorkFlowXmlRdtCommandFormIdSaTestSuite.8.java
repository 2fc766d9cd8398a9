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
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Collections;

import junit.framework.TestCase;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt"})
public class RMGRecvDlvrPDSWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  // Che 720 is the che named by CHID in every message below and is looked up again in the
  // assertions; the two must match.
  private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");

  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
  // A fixed key is used so prepareData and assertDropContainerNoSlot address the same work
  // instruction.
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 =
          WorkInstructionKeyHolder.get(-1599022048L);

  /**
   * <pre>
   *   Test Flow:
   *   <ul>
   *     <li>login</li>
   *     <li>become available</li>
   *     <li>list and dispatch the available job</li>
   *     <li>lift container without slot, twice</li>
   *     <li>drop container no slot</li>
   *   </ul>
   * </pre>
   */
  @Test
  public void testRMGRecvPdsJobListDoubleNoSlotLiftCorrectDropWorkFlow() {
    // All steps run inside one template execution and share one context, so each request sees the
    // state left by the one before it; their order matters.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        // Data is prepared before the RMG setup and before any message is sent, since login and
        // the job list depend on the pool, point of work and move created here.
        prepareData(context);
        WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

        // Send login message to cache
        assertLogin(context);
        // Send become available message to cache.
        assertBecomeAvailable(context);

        // Send job list message to cache
        assertJobList(context);

        // Send dispatch job message.
        assertDispatchJob(context);

        // Send LIFT message with position NO_SLOT
        assertPDSNoSlotLiftContainer(context);

        // Send a second LIFT message, expecting a 'Request Not Applicable' warning.
        assertExtraPDSNoSlotLiftContainer(context);

        // Send DROP message at 331A04.A
        assertDropContainerNoSlot(context);
      }

      /**
       * [2632 FORM_LOGIN] Login
       * <pre>{@code
       * <message type='2632' formId='FORM_LOGIN' MSID='8'>
       *   <che CHID='720'>
       *     <user AVAL='L' PGRM='CHE' LOGN='1234'>
       *       <pool name='UNASSIGNED'/>
       *     </user>
       *   </che>
       * </message>
       * }</pre>
       */
      private void assertLogin(final IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2632"
          + "' formId='FORM_LOGIN' MSID='8'>" +
          "  <che CHID='720'>" +
          "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
          "      <pool name='UNASSIGNED'/>" +
          "    </user>" +
          "  </che>" +
          "</message>";

        // Login is checked only for a non-null reply; no form or che state is asserted.
        final Document outputMessage = sendRequest(inputMsg, inContext);

        TestCase.assertNotNull(outputMessage);
      }

      /**
       * [2632 FORM_UNAVAILABLE] Manually become available.
       * <message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>
       * <che CHID='720'>
       * <user AVAL='A' PGRM='CHE' LOGN='1234'/>
       * </che>
       * </message>
       */
      private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>"
          + "  <che CHID='720'>"
          + "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>"
          + "  </che>"
          + "</message>";

        final Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      /**
       * [2724] Request JOB LIST.
       * Assertions:
       * <ul>
       *   <li>[FORM_JOB_LIST] Response</li>
       *   <li>//container[@EQID='TEST0000001']</li>
       *   <li>//position[@PPOS='TIP']</li>
       *   <li>//position[@PPOS='331A04.A']</li>
       *   <li>Che job step state IDLE, che status WORKING</li>
       * </ul>
       *
       * <pre>{@code
       * <message type='2724' formId='FORM_IDLE' MSID='8'>
       *   <che CHID='720'>
       *     <joblist fromEQID='TEST0000001' size='1'/>
       *   </che>
       * </message>
       * }</pre>
       */
      private void assertJobList(final IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2724"
          + "' formId='FORM_IDLE' MSID='8'>" +
          "  <che CHID='720'>" +
          "    <joblist fromEQID='TEST0000001' size='1'/>" +
          "  </che>" +
          "</message>";

        // The job list request must answer with FORM_JOB_LIST; the 2609 requests after it then
        // check that the current form carries the container and both the TIP and 331A04.A
        // positions.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//position[@PPOS='TIP']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//position[@PPOS='331A04.A']", inContext);

        // After listing, the che is working but no job step has started yet.
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();
        TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
      }

      /**
       * [2630 FORM_JOB_LIST] Dispatch the container to the che.
       * <pre>{@code
       * <message type='2630' formId='FORM_JOB_LIST' MSID='8'>
       *   <che CHID='720' action='A'>
       *     <container EQID='TEST0000001'/>
       *   </che>
       * </message>
       * }</pre>
       * [FORM_DISPATCH] Response
       * Validates //work[@count='1'], the container TEST0000001 and the positions TIP and 331A04.A.
       */
      private void assertDispatchJob(final IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2630"
          + "' formId='FORM_JOB_LIST' MSID='8'>"
          + "  <che CHID='720' action='A'>"
          + "    <container EQID='TEST0000001'/>"
          + "  </che>"
          + "</message>";

        // Accepting the container with action A must move the che to the dispatch form showing
        // exactly one work item.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//work[@count='1']", inContext);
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


      /**
       * [2635 LIFT] Lift a container.
       * <pre>{@code
       * <message type='2635' MSID='8'>
       *   <che CHID='720' action='L'>
       *     <position PPOS='NO_SLOT' JPOS='CTR'/>
       *   </che>
       * </message>
       * }</pre>
       * [FORM_DISPATCH_LIFTED] Response
       */
      private void assertPDSNoSlotLiftContainer(final IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2635' MSID='8'>" +
          "  <che CHID='720' action='L'>" +
          "    <position PPOS='NO_SLOT' JPOS='CTR'/>" +
          "  </che>" +
          "</message>";

        // Lifting with position NO_SLOT is still accepted for the dispatched container and moves
        // the che to the lifted form.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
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

      /**
       * [2635 LIFT] Lift a container.
       *
       * <pre>{@code
       * <message type='2635' MSID='8'>
       *   <che CHID='720' action='L'>
       *     <position PPOS='NO_SLOT' JPOS='CTR'/>
       *   </che>
       * </message>
       * }</pre>
       * Validates:
       * <ul>
       * <li> Warning: Received action LIFT Unknown container for position NO_SLOT: Request Not Applicable</li>
       * <li> [FORM_DISPATCH_LIFTED] Response: /message[@formId='FORM_DISPATCH_LIFTED']</li>
       * <li> //container[@EQID='TEST0000001']</li>
       * <li> //position[@PPOS='TIP']</li>
       * <li> //position[@PPOS='331A04.A']</li>
       * <li> The che can still be found</li>
       * </ul>
       */
      private void assertExtraPDSNoSlotLiftContainer(final IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2635' MSID='8'>" +
          "  <che CHID='720' action='L'>" +
          "    <position PPOS='NO_SLOT' JPOS='CTR'/>" +
          "  </che>" +
          "</message>";

        // The repeated NO_SLOT lift must not change the job: the che still reports the lifted form
        // and the same container with both positions, so the first lift's state survives the
        // rejected request.
        assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()='Warning: Received action LIFT Unknown container for position NO_SLOT: Request Not Applicable']", inContext);
        // Message 2609 is sent with no form id, so the reply reflects the form the che is
        // currently on; it has to still be FORM_DISPATCH_LIFTED after the warning.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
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
        TestCase.assertNotNull(che);
      }


      /**
       * [2635 DROP] Drop container no slot TEST0000001
       * <pre>{@code
       * <message type='2635' MSID='8'>
       *   <che CHID='720' action='D'>
       *     <position PPOS='331A04.A' JPOS='CTR'/>
       *   </che>
       * </message>
       * }</pre>
       * [FORM_JOB_LIST] Response
       * Checks:
       * <ul>
       *   <li>[FORM_JOB_LIST] Response, //joblist[@totalCnt='0']</li>
       *   <li>Container LOC_SLOT is 331A04.A</li>
       *   <li>The work instruction still exists</li>
       *   <li>Che job step state in ECState: IDLE</li>
       * </ul>
       */
      private void assertDropContainerNoSlot(final IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2635' MSID='8'>" +
          "  <che CHID='720' action='D'>" +
          "    <position PPOS='331A04.A' JPOS='CTR'/>" +
          "  </che>" +
          "</message>";

        // Dropping at the planned destination 331A04.A completes the only job, so the che returns
        // to the job list form and the list is expected to be empty.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//joblist[@totalCnt='0']", inContext);

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
        TestCase.assertNotNull(container);
        TestCase.assertEquals("331A04.A", container.getLocSlot());

        // The work instruction is looked up by the fixed key given to prepareMove, not through the
        // container; it must still exist after the drop completes.
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        // This reads the state through getCheECState, while assertJobList uses getECState; both
        // expect the job step to be IDLE.
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }

      private void prepareData(final IEcn4Context inContext) {
        // The che and the UNASSIGNED pool must already exist in the default test configuration;
        // the che is then assigned to that pool, the same pool named in the login message.
        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);
        final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pool);
        // The update map holds a single field, so only the pool of the che is changed.
        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

        // Use manual dispatch mode for the point of work.
        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pointOfWork);
        // The dispatch mode is stored as the enum ordinal widened to long, so reordering the
        // PowDispatchMode constants would change the value written here.
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

        // Create a new CHE zone.
        DomainModelTestUtil.createNewCheZone(inContext);

        // Prepare the move of the container from TIP to 331A04.A.
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "TIP", WORK_INSTRUCTION_KEY_HOLDER_1, "331A04.A", inContext);

        // The container is fetched again after prepareMove to reach its position.
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
        TestCase.assertNotNull(container);

        // Set the location type of the container position to 'T'.
        ContainerPosition position = container.getContainerPosition();
        TestCase.assertNotNull(position);
        // The location type is stored as a boxed Character, not as a String.
        DomainModelTestUtil.update(position, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, Character.valueOf('T')), inContext);

        // The instruction is re-read by key after prepareMove so its move kind can be set to RECV;
        // the receive flow under test depends on that kind.
        WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
        TestCase.assertNotNull(wi1);
        DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.name()), inContext);

        // Give the work instruction the prioritization value 'D'
        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
      }
    };
    // initAndExecute runs execute; an exception or failed assertion in any step ends the test.
    template.initAndExecute();
  }

}
