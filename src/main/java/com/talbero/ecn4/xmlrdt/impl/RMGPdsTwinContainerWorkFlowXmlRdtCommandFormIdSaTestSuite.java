package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import java.util.HashMap;
import java.util.Map;
import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Tests of twin container PDS workflows for one RMG through the XML RDT forms: lift, drop, drop to
 * a truck, drop with mixed types, and cancel after lift from the job list and idle forms.
 */
@Test(groups = {"xmlrdt"})
public class RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
  // These keys and work instruction holders are shared by every test; each test builds fresh state
  // through its own CacheTemplate, so the same values never collide.
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);

  @Test
  public void testRmgPDSJobListCancelWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Creates and connects the RMG
        prepareChe(context, true, CheKind.RTG, "721");

        final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);

        // Positions MC10517.1 and MC10317.1 pair with containers 1 and 2 and with work
        // instructions 1 and 2 in that order; the lift and drop assertions below rely on the same
        // order.
        prepareTwoLoadMovesVesselLoad(context,
                "MC10517.1",
                "MC10317.1",
                "05082",
                "05083",
                CONTAINER_NATURAL_KEY_1,
                CONTAINER_NATURAL_KEY_2,
                WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);
        joblistRMG(liftChe.getShortName(), context);

        // Only the second container key is passed; the helper is expected to confirm that both
        // twin containers are dispatched from it.
        verifyBothcontainerAreDispatched(context, "TEST0000002");
        assertPdsLiftContainer(context, "MC10517.1", "MC10317.1", false, WORK_INSTRUCTION_KEY_HOLDER_1,WORK_INSTRUCTION_KEY_HOLDER_2, "721");

        // The cancel comes only after the PDS lift, checking that it works from the job list form;
        // the idle test repeats it from the idle form.
        assertCancelAfterPDSLift(context, "FORM_JOB_LIST");
      }
    };
    template.initAndExecute();
  }
  @Test
  public void testRmgPDSIdleCancelWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Creates and connects the RMG
        prepareChe(context, true, CheKind.RTG, "721");

        final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);

        prepareTwoLoadMovesVesselLoad(context,
                "MC10517.1",
                "MC10317.1",
                "05082",
                "05083",
                CONTAINER_NATURAL_KEY_1,
                CONTAINER_NATURAL_KEY_2,
                WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);
        // Submitting from the idle form dispatches both containers in one step, replacing the job
        // list call and dispatch check used in the job list tests.
        submitionFromIdeaFormAndDispatchedBothContainers(liftChe.getShortName(), "TEST0000002" ,context);
        assertPdsLiftContainer(context, "MC10517.1", "MC10317.1", false, WORK_INSTRUCTION_KEY_HOLDER_1,WORK_INSTRUCTION_KEY_HOLDER_2, "721");

        assertCancelAfterPDSLift(context, "FORM_IDLE");
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testRMGPdsTwinJobListWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Creates and connects the RMG
        prepareChe(context, true, CheKind.RTG, "721");

        final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);

        prepareTwoLoadMovesVesselLoad(context,
                "MC10517.1",
                "MC10317.1",
                "05082",
                "05083",
                CONTAINER_NATURAL_KEY_1,
                CONTAINER_NATURAL_KEY_2,
                WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);
        joblistRMG(liftChe.getShortName(), context);

        verifyBothcontainerAreDispatched(context, "TEST0000002");
        assertPdsLiftContainer(context, "MC10517.1", "MC10317.1", false, WORK_INSTRUCTION_KEY_HOLDER_1,WORK_INSTRUCTION_KEY_HOLDER_2, "721");

        assertDropContainer(context, "MC10918.2", "MC11118.2", "MC10517.1", "MC10317.1", CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2, true, false);
      }
    };
    template.initAndExecute();
  }
  @Test
  public void testRMGTwinJobListDiffTypeWorkFlow() {
    // This test alone runs on the DEFAULT configuration and uses the 330A04.A and 331A04.A
    // positions instead of the HPC setup shared by the other tests.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Creates and connects the RMG
        prepareChe(context, true, CheKind.RTG, "721");

        final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);


        prepareTwoLoadMovesVesselLoad(context,
                "330A04.A",
                "331A04.A",
                "05082",
                "05083",
                CONTAINER_NATURAL_KEY_1,
                CONTAINER_NATURAL_KEY_2,
                WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);



        // Gives the second container a reefer type so the twin pair differs in type
        final Container reeferContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, context);
        TestCase.assertNotNull(reeferContainer);

        final Map<MetafieldId, Object> updateValue = new HashMap<MetafieldId, Object>();
        // A reefer type on only the second container makes the twin pair differ in type, which is
        // what sends the drop down the no-slot-position path checked below.
        updateValue.put(ContainerArgoBizMetafield.Q_REEFER_TYPE, 'A');
        DomainModelTestUtil.update(reeferContainer, updateValue, context);

        joblistRMG(liftChe.getShortName(), context);

        verifyBothcontainerAreDispatched(context, "TEST0000002");
        assertPdsLiftContainer(context, "330A04.A", "331A04.A", false, WORK_INSTRUCTION_KEY_HOLDER_1,WORK_INSTRUCTION_KEY_HOLDER_2, "721");
        assertDropContainerToNoSlotPosition(context);
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testRMGSelfCompleteModePdsJobListWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Creates and connects the RMG
        prepareChe(context, true, CheKind.RTG, "721");

        final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);
        // The mode is written straight into the private field as a long of the enum ordinal, so
        // reordering CheOperatingMode changes the value stored here. It is set before the moves
        // are prepared so the job list and lift see self-complete mode from the start.
        Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long)CheOperatingMode.SELF_COMPLETE.ordinal());
        prepareTwoLoadMovesVesselLoad(context,
                "MC10517.1",
                "MC10317.1",
                "05082",
                "05083",
                CONTAINER_NATURAL_KEY_1,
                CONTAINER_NATURAL_KEY_2,
                WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);
        joblistRMG(liftChe.getShortName(), context);

        verifyBothcontainerAreDispatched(context, "TEST0000002");
        // The true flag matches the self-complete mode set above; the other tests pass false
        // because their RMG keeps the default mode.
        assertPdsLiftContainer(context, "MC10517.1", "MC10317.1", true, WORK_INSTRUCTION_KEY_HOLDER_1,WORK_INSTRUCTION_KEY_HOLDER_2, "721");

        // In self-complete mode the drop positions given are the same as the lift positions,
        // unlike the other drop tests, which drop to MC10918.2 and MC11118.2.
        assertDropContainer(context, "MC10517.1", "MC10317.1", "MC10517.1", "MC10317.1", CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2, true, true);
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testRMGPdsLiftFromJobListWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Creates and connects the RMG
        prepareChe(context, true, CheKind.RTG, "721");

        final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);

        prepareTwoLoadMovesVesselLoad(context,
                "MC10517.1",
                "MC10317.1",
                "05082",
                "05083",
                CONTAINER_NATURAL_KEY_1,
                CONTAINER_NATURAL_KEY_2,
                WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);
        joblistRMG(liftChe.getShortName(), context);

        // Unlike the other job list tests, this one goes straight from the job list to the lift
        // without checking that both containers were dispatched first.
        assertPdsLiftContainer(context, "MC10517.1", "MC10317.1", false, WORK_INSTRUCTION_KEY_HOLDER_1,WORK_INSTRUCTION_KEY_HOLDER_2, "721");
        assertDropContainer(context, "MC10918.2", "MC11118.2", "MC10517.1", "MC10317.1", CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2, true, false);
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testRMGPdsLiftPlanToProtectedBinWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Creates and connects the RMG
        prepareChe(context, true, CheKind.RTG, "721");

        final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);

        prepareTwoLoadMovesVesselLoad(context,
                "MC10517.1",
                "MC10317.1",
                "05082",
                "05083",
                CONTAINER_NATURAL_KEY_1,
                CONTAINER_NATURAL_KEY_2,
                WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);
        joblistRMG(liftChe.getShortName(), context);
        verifyBothcontainerAreDispatched(context, "TEST0000002");
        // Truck 720 is prepared after dispatch but before the lift, so it exists when the drop
        // onto the truck is asserted.
        prepareTrucks(context, "720");
        assertPdsLiftContainer(context, "MC10517.1", "MC10317.1", false, WORK_INSTRUCTION_KEY_HOLDER_1,WORK_INSTRUCTION_KEY_HOLDER_2, "721");
        assertDropContainerOnTruck(context, "MC10918.2", "MC11118.2", "MC10517.1", "MC10317.1", "720");
      }
    };
    template.initAndExecute();
  }
}
