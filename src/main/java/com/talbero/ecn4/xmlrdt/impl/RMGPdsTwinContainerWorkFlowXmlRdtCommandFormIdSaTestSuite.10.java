package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = { "xmlrdt" } )

public class RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_4 = ContainerNaturalKey.get("TEST0000004");
  // These key holders are paired by position with the container keys above, as the prepare calls
  // show. The fourth key is the same 9904L that is passed to createContainerAndWorkInstruction in
  // case 1.
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 = WorkInstructionKeyHolder.get(-1126586080L);
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_4 = WorkInstructionKeyHolder.get(9904L);


  // Case 1 prepares two twin pairs, 721 with containers 1 and 2 and 723 with containers 3 and 4.
  // Each che then lifts the other's pair, and the test checks that the remaining work moves across
  // to the other che.
  @Test
  public void testRMGPdsSwapOn2RMGsCase1WorkFlow () {
    // Twin and single lift jobs are prepared.
    // Then 2 RMGs operate lifts with all twin container.
    CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        //################################################################
        // Prepare 721 Lift 1 twin-twin pairs
        //################################################################
        prepareChe(context, true, CheKind.RTG, "721");
        // The lookup uses CHE_721_NK, so this depends on prepareChe having registered the che
        // under that natural key. The non-null assertion makes a failed preparation fail here
        // rather than later.
        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);

        // Create Container for TestCase

        prepareTwoLoadMovesVesselLoad(context,
                "MC10517.1", "MC10317.1","05082", "05083",
                CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2,
                WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);

        //################################################################
        // Prepare 723 Lift others twin-twin pairs
        //################################################################

        prepareChe(context, true, CheKind.RTG, "723");
        Che liftChe723 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_723_NK, context);
        TestCase.assertNotNull(liftChe723);


        // Create Container for TestCase
        WorkFlowTestUtil.createContainerAndWorkInstruction(context,9904L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10918.2");
        prepareTwoLoadMovesVesselLoad(context,
                "MC10918.2", "MC10718.2","05084", "05085",
                CONTAINER_NATURAL_KEY_3, CONTAINER_NATURAL_KEY_4,
                WORK_INSTRUCTION_KEY_HOLDER_3, WORK_INSTRUCTION_KEY_HOLDER_4);


        // ##################
        //  Conditional submiting
        //#####################

        // ###################
        // Lift: 721
        // ###################

        //  Lift 721
        submitionFromIdeaFormAndDispatchedBothContainers(liftChe.getShortName(), "TEST0000002", context);


        // ###################
        // Lift: 723
        // ###################

        //  Lift 723
        submitionFromIdeaFormAndDispatchedBothContainers(liftChe723.getShortName(), "TEST0000003", context);


        // ##################
        //  Lift Check
        //#####################
        //  Container 1:   MC10317.1
        //  Container 2:   MC10517.1
        //  Container 3:   MC10718.2
        //  Container 4:   MC10918.2

        // Lift Check

        assertLiftOtherContainer(context);
      }

      private void assertLiftOtherContainer(IEcn4Context inContext) throws Exception {

        // The 2609 request for che 721 must return both containers of its own twin pair before any
        // swap happens. That pins down the starting state that the 2635 lift below alters.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000002']", inContext);
        // Lift Other Container from other Che
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='723'/></message>", "//container[@EQID='TEST0000003']", inContext);
        // Che 723 must show both TEST0000003 and TEST0000004 before the swap. TEST0000004 only
        // appears here because of the extra createContainerAndWorkInstruction call in the setup.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='723'/></message>", "//container[@EQID='TEST0000004']", inContext);

        // Lift 721

        String inputMsg = "<message type='2635' MSID='8'>  <che CHID='721' action='L' SPOS='2'>    <position PPOS='MC10918.2' JPOS='FWD' />    <position PPOS='MC10718.2' JPOS='AFT' />  </che></message>";
        // Che 721 lifts the pair dispatched to 723, and the pair's PPOS values are in FWD then AFT
        // order. After this lift, 721 is expected to hold TEST0000003 and TEST0000004 while 723
        // falls back to FORM_DISPATCH, so the later checks depend on this step succeeding.
        assertMessageRequestResponseXPath("<message type='2635' MSID='8'>  <che CHID='721' action='L' SPOS='2'>    <position PPOS='MC10918.2' JPOS='FWD' />    <position PPOS='MC10718.2' JPOS='AFT' />  </che></message>", "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

        // 2 LoadMove jobs  - ok
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//work[@count='2']", inContext);
        // The list for 721 now holds 723's containers and not its own. Together with the work
        // count of 2 above, this shows the whole twin pair was transferred.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000003']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000004']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//position[@PPOS='MC10918.2']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//position[@PPOS='MC10718.2']", inContext);

        // 723
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='723'/></message>", "/message[@formId='FORM_DISPATCH']", inContext);
        // The work that 721 gave up has to land on 723. Both of 721's original containers should
        // now be offered there.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='723'/></message>", "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='723'/></message>", "//container[@EQID='TEST0000002']", inContext);


      }



    };
    // initAndExecute sets up the HPC cache configuration and then runs execute. Each test builds
    // its own template, so the two cases do not share che or container state.
    template.initAndExecute();
  }

  // Testcase position of empty contaienr is different therefore only one work instruction have to be liftet
  @Test
  public void testRMGPdsSwapOn2RMGsCase3WorkFlow () {
    // Case 3 has the same 721 twin pair as case 1, but 723 gets only one container. The swap
    // checks therefore expect one container to move back to 721.
    CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        //################################################################
        // Prepare 721 Lift 1 twin-twin pairs
        //################################################################
        prepareChe(context, true, CheKind.RTG, "721");
        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);

        // Create Container for TestCase


        prepareTwoLoadMovesVesselLoad(context,
                "MC10517.1", "MC10317.1","05082", "05083",
                CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2,
                WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);

        //################################################################
        // Prepare 723 Lift others twin-twin pairs
        //################################################################

        prepareChe(context, true, CheKind.RTG, "723");
        Che liftChe723 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_723_NK, context);
        TestCase.assertNotNull(liftChe723);


        // Create Container for TestCase
        prepareSingleLoadMovesVesselLoadForSwapCase(context, "MC01018.2",
                CONTAINER_NATURAL_KEY_3, "05084", WORK_INSTRUCTION_KEY_HOLDER_3);

        // ##################
        //  Conditional submiting
        //#####################

        // ###################
        // Lift: 721
        // ###################

        //  Lift 721  -> Check twin case
        submitionFromIdeaFormAndDispatchedBothContainers(liftChe.getShortName(), "TEST0000002", context);


        // ###################
        // Lift: 723   ->  Check single case
        // ###################

        //  Lift 723
        submitionFromIdeaFormAndDispatchedOnlyOneContainers(liftChe723.getShortName(), "TEST0000003", context);

        // ##################
        //  Lift Check
        //#####################
        //  Container 1:   MC10317.1
        //  Container 2:   MC10517.1
        //  Container 3:   MC01018.2    single lift

        // Lift Check
        assertLiftOtherContainer(context);

      }

      private void assertLiftOtherContainer(IEcn4Context inContext) throws Exception {

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000002']", inContext);
        // Lift Other Container from other Che
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='723'/></message>", "//container[@EQID='TEST0000003']", inContext);

        // Lift 723

        String inputMsg = "<message type='2635' MSID='8'>  <che CHID='723' action='L' SPOS='2'>    <position PPOS='MC10517.1' JPOS='FWD' />    <position PPOS='MC10317.1' JPOS='AFT' />  </che></message>";
        // This is the mirror image of case 1: che 723 lifts 721's twin pair at MC10517.1 FWD and
        // MC10317.1 AFT. After the lift, 721 is expected to be offered the single container
        // TEST0000003 that 723 had.
        assertMessageRequestResponseXPath("<message type='2635' MSID='8'>  <che CHID='723' action='L' SPOS='2'>    <position PPOS='MC10517.1' JPOS='FWD' />    <position PPOS='MC10317.1' JPOS='AFT' />  </che></message>", "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

        // 2 LoadMove jobs  - ok
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='723'/></message>", "//work[@count='2']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='723'/></message>", "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='723'/></message>", "//container[@EQID='TEST0000002']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='723'/></message>", "//position[@PPOS='MC10517.1']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='723'/></message>", "//position[@PPOS='MC10317.1']", inContext);

        // 721
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "/message[@formId='FORM_DISPATCH']", inContext);
        // Only TEST0000003 is checked on 721 because case 3 prepares a single load move for 723.
        // No fourth container exists in this case.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000003']", inContext);

      }



    };
    template.initAndExecute();
  }

}
