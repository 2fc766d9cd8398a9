package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

// Tests straddle carrier PDS rehandle workflows over XML RDT: the test methods run the rehandle flows,
// the helpers send the login, availability, rehandle, confirm and drop messages and check the responses.
public class StraddlePdsRehandleWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {


  @Test
  public void testRehandleConfirmContainerWorkFlow() {
    // Caps the container option list at 4 entries. The twin checks expect count='4', so this must
    // be set before the template runs.
    System.setProperty("com.talbero.ecn4.xmlrdt.CONTAINER_LIST_SIZE", "4");
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        prepareMoves(context);
        assertLogin(context, _cheNaturalKey);
        assertBecomeAvailable(context, _cheNaturalKey);
        assertRehandleByPDSLift(context);
        assertConfirmTwinRehandle(context);
        assertTwinDrop(context);
        //should see additional two containers
        assertRehanldeAnother2ContainersByPDSLift(context);


      }

      // Runs after the first twin pair has been confirmed and dropped. The next twin lift over
      // 331A05.A and 331A06.A must offer containers 6 to 9, the four containers prepareMoves
      // placed in those slots.
      private void assertRehanldeAnother2ContainersByPDSLift(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_IDLE' " +
          "MSID='8'>" +
          "  <che CHID='720' action='L' SPOS='T'>" +
          "    <position PPOS='331A05.A'  JPOS='FWD' />" +
          "    <position PPOS='331A06.A'  JPOS='AFT' />" +
          "  </che>" +
          "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

        inputMsg = "<message type='2609' " +
          " MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>";

        // Each XPath check resends the same 2609 request and asserts one condition on the fresh
        // response, not on a shared one.
        assertMessageRequestResponseXPath(inputMsg, "//option-list[@count='4']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "//option-list[@type='TWIN']", inContext);

        assertMessageRequestResponseXPath(inputMsg,
                                          "//container[@EQID='TEST0000006']",
                                          inContext);
        assertMessageRequestResponseXPath(inputMsg,
                                          "//container[@EQID='TEST0000007']",
                                          inContext);
        assertMessageRequestResponseXPath(inputMsg,
                                          "//container[@EQID='TEST0000008']",
                                          inContext);

        assertMessageRequestResponseXPath(inputMsg,
                                          "//container[@EQID='TEST0000009']",
                                          inContext);

      }

    };
    template.initAndExecute();
  }


  @Test
  public void testRehandleSingleConfirmContainerWorkFlow() {
    // Same list size as the twin test. The single-lift checks expect at most 2 candidates, so the
    // cap does not bound them here.
    System.setProperty("com.talbero.ecn4.xmlrdt.CONTAINER_LIST_SIZE", "4");
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        //validate 2 Containers with  2 in UNKNOWN move set
        prepareBadInventory(context);
        assertLogin(context, _cheNaturalKey);
        assertBecomeAvailable(context, _cheNaturalKey);
        assertRehanldeSingleContainerByPDSLift(context);
        assertSingleConfirmRehandle(context);
        assertSingleDrop(context);
        // Runs after container 6 has been dropped elsewhere, so the empty-slot lift is checked
        // once the CHE is idle again.
        assertRehandleContainerByPDSLiftEmptySlot(context);
      }
    };

    template.initAndExecute();
  }

  @Test
  public void testTwinThenSingleRehandleConfirmContainerWorkFlow() {
    System.setProperty("com.talbero.ecn4.xmlrdt.CONTAINER_LIST_SIZE", "4");
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        prepareBadInventory(context);
        assertLogin(context, _cheNaturalKey);
        assertBecomeAvailable(context, _cheNaturalKey);
        assertRehandleByPDSLift(context);
        assertConfirmTwinRehandle(context);
        assertTwinDrop(context);
        //should see additional single container
        assertRehanldeSingleContainerByPDSLift(context);
      }
    };

    template.initAndExecute();
  }

  /**
   * Confirms containers 2 and 3 as the FWD and AFT boxes of the twin lift. Afterwards the CHE must
   * return to FORM_REHANDLE and be IDLE in REHANDLING status, ready for the drop.
   */
  private void assertConfirmTwinRehandle(IEcn4Context inContext) throws Exception {
    String inputMsg = "<message type='2631' " +
      "formId='FORM_CONFIRM_CONTAINER' " +
      "MSID='7'>" +
      "  <che CHID='720'>" +
      "    <container EQID='TEST0000002' JPOS='FWD'/>" +
      "    <container EQID='TEST0000003' JPOS='AFT' />" +
      "  </che>" +
      "</message>";

    assertMessageRequestResponseXPath(inputMsg,
                                      "/message[@formId='FORM_REHANDLE']",
                                      inContext);
    // the CHE is now idle in rehandling state
    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"),
                                                           inContext);
    assertNotNull(che);
    // Checks the job step state and the CHE status separately, since the form id alone does not
    // prove the CHE entered rehandling.
    assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
    assertEquals(CheStatus.REHANDLING, che.getCheECState().getCheStatusEnum());

  }


  /**
   * Single-box variant of the confirm: only container 6 is confirmed, in the CTR position. The CHE
   * is expected to end IDLE in REHANDLING status, as after a twin confirm.
   */
  private void assertSingleConfirmRehandle(IEcn4Context inContext) throws Exception {
    String inputMsg = "<message type='2631' " +
      "formId='FORM_CONFIRM_CONTAINER' " +
      "MSID='7'>" +
      "  <che CHID='720'>" +
      "    <container EQID='TEST0000006' JPOS='" +
      "CTR" +
      "'/>" +
      "  </che>" +
      "</message>";

    assertMessageRequestResponseXPath(inputMsg,
                                      "/message[@formId='FORM_REHANDLE']",
                                      inContext);
    // the CHE is now idle in rehandling state
    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"),
                                                           inContext);
    assertNotNull(che);
    assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
    assertEquals(CheStatus.REHANDLING, che.getCheECState().getCheStatusEnum());

  }

  /**
   * Sets the twin pair down at 305A16.A and 303A16.A. Returning to FORM_IDLE is what allows the
   * following lift in the same test.
   */
  private void assertTwinDrop(IEcn4Context inContext) throws Exception {
    String inputMsg = "<message type='2630' MSID='8'>" +
      "  <che CHID='720' action='Set' SPOS='" + "2" +
      "'>" +
      "    <position PPOS='305A16.A' JPOS='FWD' />" +
      "    <position PPOS='303A16.A' JPOS='AFT' />" +
      "  </che>" +
      "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
  }

  /**
   * Sets the single confirmed container down at 305A16.A in the CTR position and expects
   * FORM_IDLE.
   */
  private void assertSingleDrop(IEcn4Context inContext) throws Exception {
    String inputMsg = "<message type='2630' MSID='8'>" +
      "  <che CHID='720' action='Set' SPOS='" + "2" +
      "'>" +
      "    <position PPOS='305A16.A' JPOS='CTR' />" +
      "  </che>" +
      "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
  }

  /**
   * Twin lift with SPOS='T' over 331A04.A (FWD) and 331A03.A (AFT). The follow-up 2609 request
   * must list containers 2 to 5, the two containers stacked in each slot, as a TWIN option list.
   */
  private void assertRehandleByPDSLift(IEcn4Context inContext) throws Exception {
    String inputMsg = "<message type='2630' formId='FORM_IDLE' " +
      "MSID='8'>" +
      "  <che CHID='720' action='L' SPOS='T'>" +
      "    <position PPOS='331A04.A'  JPOS='FWD' />" +
      "    <position PPOS='331A03.A'  JPOS='AFT' />" +
      "  </che>" +
      "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

    inputMsg = "<message type='2609' " +
      " MSID='8'>" +
      "  <che CHID='720'/>" +
      "</message>";

    assertMessageRequestResponseXPath(inputMsg, "//option-list[@count='4']", inContext);
    assertMessageRequestResponseXPath(inputMsg, "//option-list[@type='TWIN']", inContext);

    assertMessageRequestResponseXPath(inputMsg,
                                      "//container[@EQID='TEST0000002']",
                                      inContext);
    assertMessageRequestResponseXPath(inputMsg,
                                      "//container[@EQID='TEST0000003']",
                                      inContext);
    assertMessageRequestResponseXPath(inputMsg,
                                      "//container[@EQID='TEST0000004']",
                                      inContext);
    assertMessageRequestResponseXPath(inputMsg,
                                      "//container[@EQID='TEST0000005']",
                                      inContext);

  }

  /**
   * Login with AVAL='L' must leave the CHE in FORM_UNAVAILABLE. assertBecomeAvailable then has to
   * follow before any lift can be sent.
   */
  private void assertLogin(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
    String inputMsg = "<message type='2632' formId='FORM_LOGIN' " +
      "MSID='8'>" +
      "  <che CHID='" + inCheNaturalKey.value() + "'>" +
      "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
      "      <pool name='UNASSIGNED'/>" +
      "    </user>" +
      "  </che>" +
      "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);

  }

  /**
   * AVAL='A' moves the CHE from FORM_UNAVAILABLE to FORM_IDLE, the form every lift message starts
   * from.
   */
  private void assertBecomeAvailable(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
    String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' " +
      "MSID='8'>" +
      "  <che CHID='" + inCheNaturalKey.value() + "'>" +
      "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
      "  </che>" +
      "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
  }


  /**
   * Puts containers 2 and 4 at 331A04.A and 3 and 5 at 331A03.A, as prepareMoves does, but puts 6
   * and 7 both at 331A05.A. A single lift at 331A05.A then offers exactly those two as an UNKNOWN
   * option list of count 2.
   */
  private void prepareBadInventory(@NotNull IEcn4Context inContext) {
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A04.A", inContext);
    this.assertContainerPlan(_containerNaturalKey2, false, inContext);
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "331A03.A", inContext);
    this.assertContainerPlan(_containerNaturalKey3, false, inContext);

    // Containers 4 and 5 are created here and then placed into slots already holding 2 and 3. This
    // gives each slot two candidates for the confirm step.
    WorkFlowTestUtil.createNewContainer(inContext, 9998L, _containerNaturalKey4, "TIP");
    WorkFlowTestUtil.createNewContainer(inContext, 9999L, _containerNaturalKey5, "TIP");
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "331A04.A", inContext);
    this.assertContainerPlan(_containerNaturalKey4, false, inContext);
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "331A03.A", inContext);
    this.assertContainerPlan(_containerNaturalKey5, false, inContext);

    // Unlike prepareMoves, 6 and 7 share one slot, and 8 and 9 are never created. The single-lift
    // check on 331A05.A depends on this layout.
    WorkFlowTestUtil.createNewContainer(inContext, 9986L, _containerNaturalKey6, "TIP");
    WorkFlowTestUtil.createNewContainer(inContext, 9987L, _containerNaturalKey7, "TIP");
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey6, "331A05.A", inContext);
    this.assertContainerPlan(_containerNaturalKey6, false, inContext);
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey7, "331A05.A", inContext);
    this.assertContainerPlan(_containerNaturalKey7, false, inContext);
  }

  /**
   * Stacks two containers per slot: 2 and 4 at 331A04.A, 3 and 5 at 331A03.A, 6 and 8 at 331A05.A,
   * 7 and 9 at 331A06.A. A twin lift over each slot pair should offer the four containers of those
   * two slots.
   */
  private void prepareMoves(@NotNull IEcn4Context inContext) {
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A04.A", inContext);
    this.assertContainerPlan(_containerNaturalKey2, false, inContext);
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "331A03.A", inContext);
    this.assertContainerPlan(_containerNaturalKey3, false, inContext);

    WorkFlowTestUtil.createNewContainer(inContext, 9998L, _containerNaturalKey4, "TIP");
    WorkFlowTestUtil.createNewContainer(inContext, 9999L, _containerNaturalKey5, "TIP");
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "331A04.A", inContext);
    this.assertContainerPlan(_containerNaturalKey4, false, inContext);
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "331A03.A", inContext);
    this.assertContainerPlan(_containerNaturalKey5, false, inContext);

    WorkFlowTestUtil.createNewContainer(inContext, 9986L, _containerNaturalKey6, "TIP");
    WorkFlowTestUtil.createNewContainer(inContext, 9987L, _containerNaturalKey7, "TIP");
    WorkFlowTestUtil.createNewContainer(inContext, 9988L, _containerNaturalKey8, "TIP");
    WorkFlowTestUtil.createNewContainer(inContext, 9989L, _containerNaturalKey9, "TIP");
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey6, "331A05.A", inContext);
    this.assertContainerPlan(_containerNaturalKey6, false, inContext);
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey7, "331A06.A", inContext);
    this.assertContainerPlan(_containerNaturalKey7, false, inContext);
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey8, "331A05.A", inContext);
    this.assertContainerPlan(_containerNaturalKey8, false, inContext);
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey9, "331A06.A", inContext);
    this.assertContainerPlan(_containerNaturalKey9, false, inContext);
  }

  /**
   * The lift omits SPOS and sends one CTR-less FWD position. The resulting list type is UNKNOWN,
   * not TWIN, with both containers at 331A05.A as candidates.
   */
  private void assertRehanldeSingleContainerByPDSLift(IEcn4Context inContext) throws Exception {
    String inputMsg = "<message type='2630' formId='FORM_IDLE' " +
      "MSID='8'>" +
      "  <che CHID='720' action='L' >" +
      "    <position PPOS='331A05.A'  JPOS='FWD' />" +
      "  </che>" +
      "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

    inputMsg = "<message type='2609' " +
      " MSID='8'>" +
      "  <che CHID='720'/>" +
      "</message>";

    assertMessageRequestResponseXPath(inputMsg, "//option-list[@count='2']", inContext);
    assertMessageRequestResponseXPath(inputMsg, "//option-list[@type='UNKNOWN']", inContext);

    assertMessageRequestResponseXPath(inputMsg,
                                      "//container[@EQID='TEST0000006']",
                                      inContext);
    assertMessageRequestResponseXPath(inputMsg,
                                      "//container[@EQID='TEST0000007']",
                                      inContext);

  }

  /**
   * Lifts at 331A01.A, where the setup places no container. The flow still reaches
   * FORM_CONFIRM_CONTAINER but with an empty UNKNOWN option list.
   */
  private void assertRehandleContainerByPDSLiftEmptySlot(IEcn4Context inContext) throws Exception {
    String inputMsg = "<message type='2630' formId='FORM_IDLE' " +
      "MSID='8'>" +
      "  <che CHID='720' action='L' >" +
      "    <position PPOS='" + "331A01.A" + "'  JPOS='CTR' />" +
      "  </che>" +
      "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

    inputMsg = "<message type='2609' " +
      " MSID='8'>" +
      "  <che CHID='720'/>" +
      "</message>";

    assertMessageRequestResponseXPath(inputMsg, "//option-list[@count='0']", inContext);
    assertMessageRequestResponseXPath(inputMsg, "//option-list[@type='UNKNOWN']", inContext);


  }



  private final CheNaturalKey _cheNaturalKey = CheNaturalKey.get("720");
  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
  private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
  private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");
  private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
  private final ContainerNaturalKey _containerNaturalKey5 = ContainerNaturalKey.get("TEST0000005");
  private final ContainerNaturalKey _containerNaturalKey6 = ContainerNaturalKey.get("TEST0000006");
  private final ContainerNaturalKey _containerNaturalKey7 = ContainerNaturalKey.get("TEST0000007");
  private final ContainerNaturalKey _containerNaturalKey8 = ContainerNaturalKey.get("TEST0000008");
  private final ContainerNaturalKey _containerNaturalKey9 = ContainerNaturalKey.get("TEST0000009");
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);



}
