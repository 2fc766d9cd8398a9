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

import java.io.IOException;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Job list workflow tests for twin-capable and non-twin lift Ches.
 */
@Test(groups = "xmlrdt")
public class RMGTwinJobListWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  @SuppressWarnings("unused")
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
  @SuppressWarnings("unused")
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
  @SuppressWarnings("unused")
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");
  @SuppressWarnings("unused")
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_4 = ContainerNaturalKey.get("TEST0000004");
  @SuppressWarnings("unused")
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_5 = ContainerNaturalKey.get("TEST0000005");
  @SuppressWarnings("unused")
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_6 = ContainerNaturalKey.get("TEST0000006");
  @SuppressWarnings("unused")
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_101 = ContainerNaturalKey.get("TEST0000101");

  @SuppressWarnings("unused")
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
  @SuppressWarnings("unused")
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);
  @SuppressWarnings("unused")
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 = WorkInstructionKeyHolder.get(-1126586080L);
  @SuppressWarnings("unused")
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_4 = WorkInstructionKeyHolder.get(9997L);
  @SuppressWarnings("unused")
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_5 = WorkInstructionKeyHolder.get(9998L);
  @SuppressWarnings("unused")
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_6 = WorkInstructionKeyHolder.get(9999L);

  // All possible Che Assignment Test Configurations
  private enum TestConfig {
    TwoLoadMoves,
    TwoLoadMovesOnly1DispToT1,
    TwoLoadMovesDispDiffTrks,
    TwoLoadMovesBothDispToOneTT
  }

  // Che Actions - by operator
  private enum TestAction {
    SelectC1,
    SelectC2
  }

  // Expected Results
  private enum TestResult {
    BothDispatched,
    C1Dispatched,
    C2Dispatched
  }

  // Form the Che works from
  private enum TestForm {
    FORM_JOBLIST,
    FORM_IDLE
  }


  // Two vessel load moves worked from the job list form by twin-capable and non-twin lift Ches,
  // dispatched to one or two trucks.
  @SuppressWarnings("unused")
  @Test
  public void testSimpleVesselLoadWithTwinCapableRMGFromJobListForm() throws IOException {
    // The test body runs inside this template under the HPC test configuration. It only starts
    // when initAndExecute is called at the end of the method.
    CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Job config, Che Config (twin, non-twin), che action, expected results
        // select appropriate setup methods for the given configuration
        // Run the CHE specific operations
        // Validate the move status based on the expected results
        // Cleanup the work for next run.

        boolean isTwinCapab = true;
        // The lift Che built in each row takes its twin capability from column 1 of that row.
        // These two flags only name the values used in the table.
        boolean isNotTwinCapab = false;
        // These arrays go to the same varargs parameter as the literal truck names used elsewhere.
        // Passing truck720 is the same as passing "720", "720".
        String[] truck720 = {"720", "720"};
        String[] truck720And723 = {"720", "723"};

        // Each row is read by position in the loop below: Che kind, twin capability, job
        // configuration, operator action, expected result, form. The casts at the top of the loop
        // must match this column order, or the row fails with a ClassCastException. A null in the
        // boolean column fails on unboxing.
        Object[][] testValues = {
            // TwoLoadMoves
            {CheKind.RTG, isTwinCapab, TestConfig.TwoLoadMoves, TestAction.SelectC1, TestResult.BothDispatched, TestForm.FORM_JOBLIST},
            {CheKind.RTG, isTwinCapab, TestConfig.TwoLoadMoves, TestAction.SelectC2, TestResult.BothDispatched, TestForm.FORM_JOBLIST},
            {CheKind.RTG, isNotTwinCapab, TestConfig.TwoLoadMoves, TestAction.SelectC1, TestResult.C1Dispatched, TestForm.FORM_JOBLIST},
            {CheKind.RTG, isNotTwinCapab, TestConfig.TwoLoadMoves, TestAction.SelectC2, TestResult.C2Dispatched, TestForm.FORM_JOBLIST},
            {CheKind.REACHSTACKER, isTwinCapab, TestConfig.TwoLoadMoves, TestAction.SelectC1, TestResult.C1Dispatched, TestForm.FORM_JOBLIST},
            {CheKind.REACHSTACKER, isTwinCapab, TestConfig.TwoLoadMoves, TestAction.SelectC2, TestResult.C2Dispatched, TestForm.FORM_JOBLIST},
            {CheKind.RTG, isTwinCapab, TestConfig.TwoLoadMovesDispDiffTrks, TestAction.SelectC1, TestResult.C1Dispatched, TestForm.FORM_JOBLIST},
            {CheKind.RTG, isTwinCapab, TestConfig.TwoLoadMovesDispDiffTrks, TestAction.SelectC2, TestResult.C2Dispatched, TestForm.FORM_JOBLIST},
            {CheKind.RTG, isTwinCapab, TestConfig.TwoLoadMovesOnly1DispToT1, TestAction.SelectC1, TestResult.C1Dispatched, TestForm.FORM_JOBLIST},
            {CheKind.RTG, isTwinCapab, TestConfig.TwoLoadMovesOnly1DispToT1, TestAction.SelectC2, TestResult.C2Dispatched, TestForm.FORM_JOBLIST},
            {CheKind.RTG, isTwinCapab, TestConfig.TwoLoadMovesBothDispToOneTT, TestAction.SelectC1, TestResult.BothDispatched, TestForm.FORM_JOBLIST},
            {CheKind.RTG, isTwinCapab, TestConfig.TwoLoadMovesBothDispToOneTT, TestAction.SelectC2, TestResult.BothDispatched, TestForm.FORM_JOBLIST}
        };

        // All rows run one after another in the same context. Each row therefore ends by
        // cancelling a job on the lift Che, so the next row does not find work left over from the
        // one before.
        for (Object[] outer : testValues) {
          CheKind cheKind = (CheKind) outer[0];
          boolean isTwinCapab1 = (Boolean) outer[1];
          TestConfig testConfiguration = (TestConfig) outer[2];
          TestAction testAction = (TestAction) outer[3];
          TestResult testResult = (TestResult) outer[4];

          // 0. Prepare Test Trucks
          prepareTrucks(context, "720");
          prepareTrucks(context, "723");
          // 1. Prepare Jobs based the test configuration
          switch (testConfiguration) {
            case TwoLoadMoves:
              prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10317.1");
              break;
            case TwoLoadMovesOnly1DispToT1:
              prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10317.1");
              break;
            case TwoLoadMovesDispDiffTrks:
              prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10317.1");
              break;
            case TwoLoadMovesBothDispToOneTT:
              prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10317.1");
              break;
          }
          // 2. Prepare Che Based on CheKind, Che configuration
          prepareChe(context, isTwinCapab1, cheKind);

          // 3. Execute Oper Perform with Che Based on CheKind, Che configuration and Jobs selection/configuration
          // Select the Che Based on CheKind
          Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
          // A missing Che fails the row here, before any job list call is made with a null short
          // name.
          TestCase.assertNotNull(liftChe);

          // 4. Perform selection of Che Based on CheKind configuration and Test Configuration
          // Job List Form
          joblistRMG(liftChe.getShortName(), context);

          // Verify based on the expected results
          switch (testResult) {
            case BothDispatched:
              // Select the container based on the test action
              if (TestAction.SelectC1.equals(testAction)) {
                // Only the one-truck twin case assigns a truck before checking. In the plain
                // TwoLoadMoves twin rows, both containers are expected to be dispatched from the
                // selection alone.
                if (TestConfig.TwoLoadMovesBothDispToOneTT.equals(testConfiguration)) {
                  // This has to be dispatched to same Truck
                  assigneWisToTruckTwoTrucks(context, truck720);
                }
                // The container passed here follows the selected action: TEST0000001 for SelectC1
                // and TEST0000002 for SelectC2.
                verifyBothcontainerAreDispatched(context, "TEST0000001");
              } else if (TestAction.SelectC2.equals(testAction)) {
                if (TestConfig.TwoLoadMovesBothDispToOneTT.equals(testConfiguration)) {
                  // This has to be dispatched to same Truck
                  assigneWisToTruckTwoTrucks(context, "720", "720");
                }
                verifyBothcontainerAreDispatched(context, "TEST0000002");
              }
              // This cancel is part of every branch. It clears work from the lift Che before the
              // next row prepares its trucks and jobs.
              cancelOneJobOnRmgChe721(context);
              break;
            case C1Dispatched:
              // With the DispDiffTrks configuration, the two moves are sent to trucks 720 and 723.
              // The row then checks that only one container is dispatched.
              if (TestConfig.TwoLoadMovesDispDiffTrks.equals(testConfiguration)) {
                // Dispatch to two different trucks
                assigneWisToTruckTwoTrucks(context, "720", "723");
                verifyOnlyOnecontainerIsDispatched(context, "TEST0000001");
                cancelOneJobOnRmgChe721(context);
              } else {
                // In the other single-dispatch rows, only truck 720 is assigned.
                assigneWisToTruckTwoTrucks(context, "720");
                verifyOnlyOnecontainerIsDispatched(context, "TEST0000001");
                cancelOneJobOnRmgChe721(context);
              }
              break;
            case C2Dispatched:
              if (TestConfig.TwoLoadMovesDispDiffTrks.equals(testConfiguration)) {
                // Dispatch to two different trucks
                assigneWisToTruckTwoTrucks(context, truck720And723);
                verifyOnlyOnecontainerIsDispatched(context, "TEST0000001");
                cancelOneJobOnRmgChe721(context);
              } else {
                assigneWisToTruckTwoTrucks(context, "720");
                verifyOnlyOnecontainerIsDispatched(context, "TEST0000002");
                cancelOneJobOnRmgChe721(context);
              }
              break;
          }
        }
      }


    };

    template.initAndExecute();
  }



}
