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
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;
import java.util.Collections;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.xml.sax.SAXException;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import static junit.framework.TestCase.assertEquals;
import static junit.framework.TestCase.assertNotNull;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.HashMap;
import java.util.Map;
import org.jetbrains.annotations.Nullable;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import java.util.Arrays;
import org.apache.commons.lang.StringUtils;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.util.Ecn4Util;
import org.jdom.Document;
import com.talbero.ecn4.model.impl.Dispatcher;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.xpscache.CheBizMetafield;
import java.util.ArrayList;
import java.util.List;
import org.custommonkey.xmlunit.XMLAssert;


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
	
	private enum TestConfig {
		TwoLoadMoves,
		TwoLoadMovesOnly1DispToT1,
		TwoLoadMovesDispDiffTrks,
		TwoLoadMovesBothDispToOneTT;
	}

	private enum TestAction {
		SelectC1,
		SelectC2;
	}

	private enum TestResult {
		BothDispatched,
		C1Dispatched,
		C2Dispatched;
	}

	private enum TestForm {
		FORM_JOBLIST,
		FORM_IDLE;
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

	/**
	 * This test verifies dispatching two vessel load moves from the idle form.
	 *
	 * Verify that
	 * 1. a twin capable RTG gets both containers dispatched, whichever container is selected
	 * 2. a non-twin capable RTG or a reach stacker gets only the selected container dispatched
	 * 3. a twin capable RTG gets only the selected container dispatched when the moves go to different trucks
	 *    or only one truck is assigned
	 * 4. a twin capable RTG gets both containers dispatched when both moves go to one truck
	 *
	 * @throws Exception
	 */
	@Test
	public void testSimpleVesselLoadWithTwinCapableRMGFromIdleForm() throws Exception {

		CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException, Ecn4Exception {

				boolean isTwinCapable = true;
				boolean isNotTwinCapable = false;

				// Each row is {CHE kind, twin capable, setup, selected container, expected result,
				// form}. The form column is never read by the loop, so every row runs through the
				// idle-form submission helpers.
				Object[][] testValues = {
					{CheKind.RTG,				isTwinCapable,	TestConfig.TwoLoadMoves,                TestAction.SelectC1, 	TestResult.BothDispatched, 	TestForm.FORM_IDLE},
					{CheKind.RTG,				isTwinCapable,	TestConfig.TwoLoadMoves,	            TestAction.SelectC2, 	TestResult.BothDispatched, 	TestForm.FORM_IDLE},
					{CheKind.RTG,				isNotTwinCapable,	TestConfig.TwoLoadMoves,	            TestAction.SelectC1, 	TestResult.C1Dispatched, 	TestForm.FORM_IDLE},
					{CheKind.RTG,				isNotTwinCapable, TestConfig.TwoLoadMoves,	            TestAction.SelectC2, 	TestResult.C2Dispatched, 	TestForm.FORM_IDLE},
					{CheKind.REACHSTACKER,		isTwinCapable, 	TestConfig.TwoLoadMoves,	            TestAction.SelectC1, 	TestResult.C1Dispatched, 	TestForm.FORM_IDLE},
					{CheKind.REACHSTACKER,		isTwinCapable, 	TestConfig.TwoLoadMoves,	            TestAction.SelectC2, 	TestResult.C2Dispatched, 	TestForm.FORM_IDLE},
					{CheKind.RTG,				isTwinCapable, 	TestConfig.TwoLoadMovesDispDiffTrks,	TestAction.SelectC1, 	TestResult.C1Dispatched,	TestForm.FORM_IDLE},
					{CheKind.RTG,				isTwinCapable, 	TestConfig.TwoLoadMovesDispDiffTrks, 	TestAction.SelectC2, 	TestResult.C2Dispatched,	TestForm.FORM_IDLE},
					{CheKind.RTG,				isTwinCapable, 	TestConfig.TwoLoadMovesOnly1DispToT1,   TestAction.SelectC1, 	TestResult.C1Dispatched,	TestForm.FORM_IDLE},
					{CheKind.RTG,				isTwinCapable,  TestConfig.TwoLoadMovesOnly1DispToT1,   TestAction.SelectC2, 	TestResult.C2Dispatched, 	TestForm.FORM_IDLE},
					{CheKind.RTG,				isTwinCapable,  TestConfig.TwoLoadMovesBothDispToOneTT, TestAction.SelectC1, 	TestResult.BothDispatched, 	TestForm.FORM_IDLE},
					{CheKind.RTG,				isTwinCapable,  TestConfig.TwoLoadMovesBothDispToOneTT, TestAction.SelectC2, 	TestResult.BothDispatched, 	TestForm.FORM_IDLE}
				};

				IEcn4Context context = inBootstrap.getContext();

				// Trucks, load moves and the CHE are prepared again on every pass, so the rows run
				// one after another in a single bootstrapped context, in array order.
				for(Object[] outer : testValues) {
					CheKind cheKind = (CheKind) outer[0];
					boolean isTwinCapab = (Boolean) outer[1];
					TestConfig testConfiguration  = (TestConfig) outer[2];
					TestAction testAction = (TestAction) outer[3];
					TestResult testResult = (TestResult) outer[4];

					//Prepare trucks
					prepareTrucks(context, "720");
					// Both trucks are prepared for every row, even when a configuration only uses
					// truck 720.
					prepareTrucks(context, "723");

					switch(testConfiguration) {
						case TwoLoadMoves:
						case TwoLoadMovesOnly1DispToT1:
						case TwoLoadMovesDispDiffTrks:
						case TwoLoadMovesBothDispToOneTT:
							// Every configuration uses the same two load moves. The configurations
							// differ only in how the work instructions are later assigned to
							// trucks.
							prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10317.1");
							break;
						default:
					}

					//Prepare CHE
					prepareChe(context, isTwinCapab, cheKind);
					Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
					TestCase.assertNotNull(liftChe);

					// The expected result, not the action, picks the branch. A BothDispatched row
					// with neither SelectC1 nor SelectC2 submits nothing but still cancels a job,
					// so every row needs a valid action.
					switch(testResult) {
						case BothDispatched: // Both C1 and C2 are allowed to be dispatched
							if(TestAction.SelectC1.equals(testAction)) {
								// Without this reassignment the moves keep the assignment left by
								// setup, so a TwoLoadMovesBothDispToOneTT row would behave like a
								// plain TwoLoadMoves row.
								if(TestConfig.TwoLoadMovesBothDispToOneTT.equals(testConfiguration)) {
									//Send both WIs to truck 720
									assigneWisToTruckTwoTrucks(context, "720", "720");
								}
								submitionFromIdeaFormAndDispatchedBothContainers(liftChe.getShortName(), "TEST0000001", context);
							}
							else if(TestAction.SelectC2.equals(testAction)) {
								if(TestConfig.TwoLoadMovesBothDispToOneTT.equals(testConfiguration)) {
									//Send both WIs to truck 720
									assigneWisToTruckTwoTrucks(context, "720", "720");
								}
								submitionFromIdeaFormAndDispatchedBothContainers(liftChe.getShortName(), "TEST0000002", context);
							}
							// Each row ends by cancelling a job on CHE 721 so that the next row's
							// submission does not find the previous dispatch still active.
							cancelOneJobOnRmgChe721IsSumbitedFromIdealForm(context);
							break;
						case C1Dispatched: // Only C1 is allowed to be dispatched
							if(TestConfig.TwoLoadMovesDispDiffTrks.equals(testConfiguration)) {
								assigneWisToTruckTwoTrucks(context, "720", "723");
								submitionFromIdeaFormAndDispatchedOnlyOneContainers(liftChe.getShortName(), "TEST0000001", context);
								cancelOneJobOnRmgChe721IsSumbitedFromIdealForm(context);
							}
							else {
								// Only truck 720 gets a work instruction here. This covers the
								// TwoLoadMovesOnly1DispToT1 rows and also plain TwoLoadMoves rows
								// on a non-twin RTG or reach stacker.
								assigneWisToTruckTwoTrucks(context, "720");
								submitionFromIdeaFormAndDispatchedOnlyOneContainers(liftChe.getShortName(), "TEST0000001", context);
								cancelOneJobOnRmgChe721IsSumbitedFromIdealForm(context);
							}
							break;
						case C2Dispatched: // Only C2 is allowed to be dispatched
							if(TestConfig.TwoLoadMovesDispDiffTrks.equals(testConfiguration)) {
								assigneWisToTruckTwoTrucks(context, "720", "723");
								submitionFromIdeaFormAndDispatchedOnlyOneContainers(liftChe.getShortName(), "TEST0000002", context);
								cancelOneJobOnRmgChe721IsSumbitedFromIdealForm(context);
							}
							else {
								assigneWisToTruckTwoTrucks(context, "720");
								submitionFromIdeaFormAndDispatchedOnlyOneContainers(liftChe.getShortName(), "TEST0000002", context);
								cancelOneJobOnRmgChe721IsSumbitedFromIdealForm(context);
							}
							break;
						default:
					}
				}
			}
		};
		template.initAndExecute();
	}

	/**
	 * This test verifies CHE 721 completes twin discharge jobs from the job list,
	 * checking the yard positions given for the containers.
	 * 
	 * @throws IOException
	 */
	@Test
	public void testCompleteJobFromDispatchFormForRMGTwinJobs() throws IOException {

		CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

				IEcn4Context context = inBootstrap.getContext();

				prepareChe(context, true, CheKind.RTG);
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);

				TestCase.assertNotNull(liftChe);

				joblistRMG(liftChe.getShortName(), context);

				prepareVesselDischargeMoves(context, "MC10517.1", "MC10317.1");

				verifyBothcontainerAreDispatched(context, "TEST0000002");

				// The last argument marks the one call expected to differ in yard-position
				// validity from the other three. The second and third calls reuse MC00117.1 as the
				// target position.
				completeDischargeMoveCheckValidYardPosition(context, "MC00117.1", "MC10317.1",false);
				completeDischargeMoveCheckValidYardPosition(context, "MC10317.1", "MC00117.1",false);
				completeDischargeMoveCheckValidYardPosition(context, "MC00317.1", "MC00117.1",false);
				completeDischargeMoveCheckValidYardPosition(context, "MC10817.1", "MC10918.2",true);
				// This final move completes onto new yard positions after the validity checks
				// above.
				completeDischargeMoveFromVesselToYard(context, "MC10717.1", "MC10917.1");

			}
		};
		template.initAndExecute();
	}

	/**
	 * This test verifies CHE 721 completes twin discharge jobs from the job list
	 * when no yard positions are given.
	 *
	 * @throws IOException
	 */
	@Test
	public void testCompleteJobFromDispatchFormForRMGTwinJobsForEmptySlots() throws IOException {

		CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

				IEcn4Context context = inBootstrap.getContext();

				prepareChe(context, true, CheKind.RTG);
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);

				TestCase.assertNotNull(liftChe);

				joblistRMG(liftChe.getShortName(), context);

				prepareVesselDischargeMoves(context, "MC10517.1", "MC10317.1");

				verifyBothcontainerAreDispatched(context, "TEST0000002");

				// Empty strings give no yard positions, which is the empty-slot case this test
				// covers.
				completeDischargeMoveFromVesselToYard(context, "", "");

			}
		};
		template.initAndExecute();
	}

	/**
	 * This test verifies RMG 721 completes twin jobs from the job list onto a chassis attached to truck 720.
	 *
	 * 1. Verify the chassis is in the CITC block before the jobs are completed.
	 * 2. Verify the chassis is still in the CITC block after the containers are placed.
	 */
	@Test
	public void testPdsCompleteTwinJobsOntoUnAttachedChassisandInventoryChassisLocation() throws IOException {

		CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

				IEcn4Context context = inBootstrap.getContext();
				// Prepare CHE
				prepareChe(context, true, CheKind.RMG);
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
				TestCase.assertNotNull(liftChe);


				// The chassis record reuses the container natural key type, and its key is passed
				// as a string to the chassis and truck helpers below.
				createContainerIfNotInDatabase(context, CONTAINER_NATURAL_KEY_4, "338C15.A", 9904);

				// Prepare vessel load
				prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10317.1");


				prepareChassis(CONTAINER_NATURAL_KEY_4.toString(), context);

				// attach chassis onto truck 720
				prepareTrucksWithChassisAttached(context, CONTAINER_NATURAL_KEY_4.toString(),"720");

				//assert chassis is in CITC
				Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(CONTAINER_NATURAL_KEY_4.toString()), context);
				TestCase.assertNotNull(chassis);
				// The chassis must sit in the CITC block before the twin placement, so that the
				// unchanged location checked at the end means something.
				TestCase.assertEquals(XpsLogicalBlockPurpose.CITC.name(), chassis.getLocSlot());

				// assert job received on truck
				assertReceiveJobOnTruck(context);

				// get drive empty to row
				assertDriveEmptyToRow(context, "MC10517.1", "MC10317.1");
				// dispatch RMG

				joblistRMG(liftChe.getShortName(), context);
				
				// Both load containers and the chassis get the same unit combo and line operator
				// before dispatch. This must happen after the job list is opened and before the
				// twin dispatch check.
				DomainModelTestUtil.update(CONTAINER_NATURAL_KEY_2, Collections.singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, 8l),context);
				DomainModelTestUtil.update(CONTAINER_NATURAL_KEY_1, Collections.singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, 8l),context);

				// set line operator
				DomainModelTestUtil.update(CONTAINER_NATURAL_KEY_1, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"),context);
				DomainModelTestUtil.update(CONTAINER_NATURAL_KEY_2, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"),context);
				DomainModelTestUtil.update(CONTAINER_NATURAL_KEY_4, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"),context);
				DomainModelTestUtil.update(CONTAINER_NATURAL_KEY_4, Collections.singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, 8l),context);
				
				// Both containers are expected to be dispatched together when TEST0000001 is
				// selected.
				verifyBothcontainerAreDispatched(context, "TEST0000001");
				// place attached chassis from PDS
				placeContainerOnAttachedChassisPds(context);
				
				//Verify chassis location has not changed
				TestCase.assertEquals(XpsLogicalBlockPurpose.CITC.name(), chassis.getLocSlot());

			}
		};
		template.initAndExecute();
	}

	@Test
	public void testCompleteTwinJobsOntoUTRInventoryChassisLocation() throws IOException {
		// Each test builds its own cache template and runs its whole scenario inside execute, so
		// the tests do not share cache state.
		final CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// The boolean argument is true in the twin cases and false in the single-job case.
				prepareChe(context, true, CheKind.RTG);
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
				TestCase.assertNotNull(liftChe);
				createContainerIfNotInDatabase(context, CONTAINER_NATURAL_KEY_4, "338C15.A", 9904L);
				prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10317.1");
				prepareChassis(CONTAINER_NATURAL_KEY_4.toString(), context);
				joblistRMG(liftChe.getShortName(), context);
				prepareTrucksWithChassisAttached(context, CONTAINER_NATURAL_KEY_4.toString(), "720");
				//Get Status of Chassis
				Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(CONTAINER_NATURAL_KEY_4.toString()), context);
				TestCase.assertNotNull(chassis);
				// The chassis must start in the CITC slot; the same assertion is repeated at the
				// end to show the twin placement leaves the chassis slot unchanged.
				TestCase.assertEquals(XpsLogicalBlockPurpose.CITC.name(), chassis.getLocSlot());

				assertReceiveJobOnTruck(context);
				assertDriveEmptyToRow(context, "MC10517.1", "MC10317.1");
				// The combo value is written to both twin containers and the chassis so the three
				// are treated as one combo when dispatch is checked; 8 is used on all three.
				DomainModelTestUtil.update(CONTAINER_NATURAL_KEY_2, Collections.singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, 8L), context);
				DomainModelTestUtil.update(CONTAINER_NATURAL_KEY_1, Collections.singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, 8L), context);
				DomainModelTestUtil.update(CONTAINER_NATURAL_KEY_4, Collections.singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, 8L), context);
				verifyBothcontainerAreDispatched(context, "TEST0000002");
				placeContainerOnTruck("", "", context);
				//Get Again Status of Chassis
				TestCase.assertEquals(XpsLogicalBlockPurpose.CITC.name(), chassis.getLocSlot());
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testCompleteSingleJobOntoUTRFromDispatchCaseWithsameTkps() throws IOException {
		final CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepareChe(context, false, CheKind.RTG);
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
				TestCase.assertNotNull(liftChe);
				joblistRMG(liftChe.getShortName(), context);
				prepareVesselLoadMoves(context, "MC10517.1", "MC10317.1");
				prepareTrucks(context, "720");
				assertReceiveJobOnTruck(context);
				// An empty second row means only one move is expected here, unlike the twin cases
				// that pass both rows.
				assertDriveEmptyToRow(context, "MC10517.1", "");
				verifySinglecontainerAreDispatched(context, "TEST0000001");
				// The first placement comes from the job list form with the flag false; the
				// second, below, comes from the dispatch form with the flag true and names the
				// first container as already on the truck, which is the same-TKPS case.
				placeSingleContainerOnTruckWithSameTkps("1", "TEST0000001", "", "FORM_JOB_LIST", Boolean.FALSE, context);
				// The truck is sent back to the second row only after the first container is
				// placed, so the two load moves are handled one after the other, not as a twin.
				assertDriveEmptyToRow(context, "MC10317.1", "");
				verifySinglecontainerAreDispatched(context, "TEST0000002");
				placeSingleContainerOnTruckWithSameTkps("1", "TEST0000002", "TEST0000001", "FORM_DISPATCH", Boolean.TRUE, context);
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testCompleteTwoJobsOntoUTRFromDispatchCase1() throws IOException {
		final CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepareChe(context, true, CheKind.RTG);
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
				TestCase.assertNotNull(liftChe);
				joblistRMG(liftChe.getShortName(), context);
				prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10317.1");
				prepareTrucks(context, "720");
				assertReceiveJobOnTruck(context);
				assertDriveEmptyToRow(context, "MC10517.1", "MC10317.1");
				verifyBothcontainerAreDispatched(context, "TEST0000002");
				placeContainerOnTruck("", "", context);
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testCompleteTwoJobsOntoUTRFromDispatchCase2() throws IOException {
		final CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepareChe(context, true, CheKind.RTG);
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
				TestCase.assertNotNull(liftChe);
				joblistRMG(liftChe.getShortName(), context);
				prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10317.1");
				// Two trucks are prepared so that the dispatched pair can be placed on 723 while
				// 720 keeps its own job.
				String[] truck720And723 = {"720", "723"};
				prepareTrucks(context, truck720And723);
				assertReceiveJobOnTruck(context);
				assertDriveEmptyToRow(context, "MC10517.1", "MC10317.1");
				verifyBothcontainerAreDispatched(context, "TEST0000001");
				placeContainerOnTruck723(context);
				Che che720 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
				TestCase.assertNotNull(che720);
				// After the pair goes onto 723, truck 720 has no work left and must be broadcast
				// into the idle state.
				assertBroadcastMessageReceived(che720.getNaturalKey(), StateId.get("FORM_TRUCK_IDLE"), context);
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testCompleteTwoJobsOntoUTRPlaceOnFromDispatchToAnotherUTRSwapCase1() throws IOException {
		final CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepareChe(context, true, CheKind.RTG);
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
				TestCase.assertNotNull(liftChe);
				joblistRMG(liftChe.getShortName(), context);
				prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10317.1");
				// The extra swap moves give truck 720 work of its own, so after the swap it is
				// sent empty to origin instead of going idle.
				prepareTwoLoadMovesVesselLoadForSwapCase(context);
				String[] truck720And723 = {"720", "723"};
				prepareTrucks(context, truck720And723);
				assertReceiveJobOnTruck(context);
				assertDriveEmptyToRow(context, "MC10517.1", "MC10317.1");
				assertReceiveJobOnTruck723(context);
				assertDriveEmptyToRow723(context);
				verifyBothcontainerAreDispatched(context, "TEST0000001");
				placeContainerOnTruck723(context);
				Che che720 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
				TestCase.assertNotNull(che720);
				// The same request is sent twice, once for each container, because each XPath call
				// checks a single EQID.
				assertBroadcastMessageReceived(che720.getNaturalKey(), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), context);
				// Message type 2609 asks for the work list of the truck named by CHID; the XPath
				// expects the swapped-in container among its jobs.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
						"/message/che/work/job/container[@EQID='TEST0000003']", context);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
						"/message/che/work/job/container[@EQID='TEST0000004']", context);
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testCompleteTwoJobsOntoUTRPlaceOnFromDispatchToAnotherUTRSwapCase2() throws IOException {
		final CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepareChe(context, true, CheKind.RTG);
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
				TestCase.assertNotNull(liftChe);
				joblistRMG(liftChe.getShortName(), context);
				prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10317.1");
				// Only one swap move is added here, so just one swapped-in container is checked
				// below, unlike case 1, which checks two.
				prepareSingleLoadMovesVesselLoadForSwapCase(context);
				String[] truck720And723 = {"720", "723"};
				prepareTrucks(context, truck720And723);
				assertReceiveJobOnTruck(context);
				assertDriveEmptyToRow(context, "MC10517.1", "MC10317.1");
				assertReceiveJobOnTruck723ForCase2(context);
				assertDriveEmptyToRow723ForCase2(context);
				verifyBothcontainerAreDispatched(context, "TEST0000001");
				placeContainerOnTruck723(context);
				Che che720 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
				TestCase.assertNotNull(che720);
				assertBroadcastMessageReceived(che720.getNaturalKey(), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), context);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
						"/message/che/work/job/container[@EQID='TEST0000003']", context);
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testCompleteTwoJobsOntoUTRPlaceOnFromDispatchToAnotherUTRSwapCase3() throws IOException {
		final CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepareChe(context, true, CheKind.RTG);
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
				TestCase.assertNotNull(liftChe);
				joblistRMG(liftChe.getShortName(), context);
				// This setup lets only one of the two containers be dispatched, which the
				// single-dispatch check below depends on.
				prepareTwoLoadMovesVesselLoadForSwapCase3(context);
				prepareTrucks(context, "720");
				assertReceiveJobOnTruck(context);
				assertDriveEmptyToRow(context, "MC10517.1", "MC10317.1");
				verifyOnlyOnecontainerIsDispatched(context, "TEST0000001");
				placeContainerOnTruck723Case3(context);
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testCompleteJobFromDispatchForSingleJobCase1() throws IOException {
		// This case runs on the default configuration with an RMG lift machine and discharge
		// moves, while the cases above use the HPC configuration with an RTG.
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepareChe(context, true, CheKind.RMG);
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
				TestCase.assertNotNull(liftChe);
				prepareVesselDischargeMoves(context, "331A04.A", "332A04.A");
				// The discharge moves are created before the job list is requested, the reverse of
				// the load cases, so the job list already holds both discharge jobs when it is
				// built.
				joblistRMG(liftChe.getShortName(), context);
				verifyBothcontainerAreDispatched(context, "TEST0000001");
				dispatchSingleContainerFromFormDischarge(context, "TEST0000001", "05082");
				// Both containers and both slots are passed so the check covers the dispatched
				// container and its twin partner.
				completeDischargeMoveForSingleContainer("TEST0000001", "TEST0000002", "331A04.A", "332A04.A", context);
			}
		};
		template.initAndExecute();
	}


    /*
     * Discharge jobs for two containers at 331A04.A and 332A04.A.
     * Both containers dispatched.
     */
    @Test
    public void testCompleteJobFromDispatchForSingleJobCase2() throws IOException {
        // This test runs under the Mule test configuration; the others use DEFAULT or HPC, and
        // each builds its own cache through initAndExecute.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                //Prepare the RMG that has 2 containers landed.
                prepareChe(context, true, CheKind.RMG);
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                prepareVesselDischargeMoves(context, "331A04.A", "332A04.A");

                joblistRMG(liftChe.getShortName(), context);
                verifyBothcontainerAreDispatched(context, "TEST0000001");

                //Now dispatch a single container
                dispatchSingleContainerFromFormDischarge(context, "TEST0000001", "05082");

                // Cancelling the discharge returns TEST0000001 to the job list, so the same
                // container is checked and dispatched again before the move is completed.
                cancelDischargeMoveForSelectedContainer("TEST0000001", "TEST0000002", context);

                //Now dispatch selected container again
                verifyBothcontainerAreDispatched(context, "TEST0000001");
                dispatchSingleContainerFromFormDischarge(context, "TEST0000001", "05082");

                //complete the move for selected container
                completeDischargeMoveAfterCancelation("TEST0000001", "TEST0000002", context, "331A04.A", "332A04.A");
            }
        };
        template.initAndExecute();
    }

    /*
    Place both dispatched containers onto truck
     */

    @Test
    public void testPlaceOntoUTRFromDispatchAndCheckContainerAttrCarriageValue() throws IOException {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();
                prepareChe(context, true, CheKind.RTG);
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);

                //Prepare the Picking moves for 2 containers and log-in CHE
                joblistRMG(liftChe.getShortName(), context);
                // Load moves are prepared only after the CHE is on the RMG job list; the truck is
                // logged in afterwards so that it receives the job.
                prepareTwoLoadMovesVesselLoad(context, "331A04.A", "332A04.A");

                //log-in Truck
                prepareTrucks(context, "720");
                // The truck must receive its job before it can drive empty to the rows of both
                // containers.
                assertReceiveJobOnTruck(context);

                //Drive the empty truck to the rows of both containers
                assertDriveEmptyToRow(context, "331A04.A", "332A04.A");

                //Assert that both containers are dispatched
                verifyBothcontainerAreDispatched(context, "TEST0000002");

                // Both twins are placed with the same TKPS of "1"; the slot check below shows the
                // aft container still ends up at carriage slot 3.
                placeTwinContainerOnTruckWithSameTkps("1", "1", "TEST0000001", "TEST0000002", context);

                // This call uses "3" as the second position value; the aft container's slot of 3
                // is asserted after it.
                placeContainerOnTruck("1", "3", context);

                Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, context);
                TestCase.assertNotNull(fwdContainer);
                Long fwdLocSlotOnCarriage = fwdContainer.getContainerPosition().getLocSlotOnCarriage();
                // The forward twin must sit at carriage slot 1 and the aft twin at slot 3, the
                // same 1 and 3 that the default TKPS checks expect.
                assert(fwdLocSlotOnCarriage == 1L);

                Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, context);
                TestCase.assertNotNull(aftContainer);
                Long aftLocSlotOnCarriage = aftContainer.getContainerPosition().getLocSlotOnCarriage();
                assert(aftLocSlotOnCarriage == 3L);

            }
        };
        template.initAndExecute();
    }


    @Test
    public void testToCheckTkpsDefaultValuesForTwinContainers() throws IOException {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();
                prepareChe(context, true, CheKind.RTG);
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);

                //Prepare the Picking moves for 2 containers and log-in CHE
                joblistRMG(liftChe.getShortName(), context);

                prepareTwoLoadMovesVesselLoad(context, "331A04.A", "332A04.A");

                //log-in Truck
                prepareTrucks(context, "720");
                assertReceiveJobOnTruck(context);

                //Drive the empty truck to the rows of both containers
                assertDriveEmptyToRow(context, "331A04.A", "332A04.A");

                //Assert that both containers are dispatched
                verifyBothcontainerAreDispatched(context, "TEST0000002");
                //ensure that TKPS values are 1 and 3 for fwd and aft container respectively

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/container[@EQID='TEST0000001']" , context);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[2]/container[@EQID='TEST0000002']" , context);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/container[@JPOS='FWD']" , context);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[2]/container[@JPOS='AFT']" , context);


                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/position[@TKPS='1']" , context);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[2]/position[@TKPS='3']" , context);

            }
        };
        template.initAndExecute();
    }

    @Test
    public void testToCheckTkpsValuesForTwinContainersAfterPlacingOnTruckAsSingles() throws IOException {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();
                prepareChe(context, true, CheKind.RTG);
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);

                //Prepare the Picking moves for 2 containers and log-in CHE
                joblistRMG(liftChe.getShortName(), context);
                prepareTwoLoadMovesVesselLoad(context, "331A04.A", "332A04.A");

                //log-in Truck
                prepareTrucks(context, "720");
                assertReceiveJobOnTruck(context);

                //Drive the empty truck to the rows of both containers
                assertDriveEmptyToRow(context, "331A04.A", "332A04.A");

                //Assert that both containers are dispatched
                verifyBothcontainerAreDispatched(context, "TEST0000002");
                //ensure that TKPS values are 1 and 3 for fwd and aft container respectively

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/container[@EQID='TEST0000001']" , context);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[2]/container[@EQID='TEST0000002']" , context);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/container[@JPOS='FWD']" , context);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[2]/container[@JPOS='AFT']" , context);


                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/position[@TKPS='1']" , context);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[2]/position[@TKPS='3']" , context);

                //Now dispatch one container at a time and place it on the carriage
                dispatchSingleContainerFromFormDischarge(context, "TEST0000001", "331A04.A");

                //Now place this container on truck.
                placeSingleContainerOnTruck(context, "TEST0000001", "1", "FWD");
                // The slot is read back from the container's position on the carriage, not from
                // the request, so this checks what was actually stored.
                Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, context);
                TestCase.assertNotNull(fwdContainer);
                Long fwdLocSlotOnCarriage = fwdContainer.getContainerPosition().getLocSlotOnCarriage();
                assert(fwdLocSlotOnCarriage == 1L);

                // Once TEST0000001 is on the truck, only TEST0000002 may remain dispatched on the
                // CHE, so it is then placed alone at slot 3 AFT.
                verifyOnlyOnecontainerIsDispatched(context, "TEST0000002");

                placeSingleContainerOnTruck(context, "TEST0000002", "3", "AFT");
                Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, context);
                TestCase.assertNotNull(aftContainer);


                Long aftLocSlotOnCarriage = aftContainer.getContainerPosition().getLocSlotOnCarriage();
                assert(aftLocSlotOnCarriage == 3L);

            }

            private void placeSingleContainerOnTruck(@NotNull final IEcn4Context inContext,
                                                     @NotNull final String inContainer, @NotNull final String inTkps,
                                                     @NotNull final String inJpos) throws Exception {
                // PPOS='NO_SLOT' with CHID='720' places the container on truck 720 at the given
                // TKPS and JPOS instead of on a yard slot; the response must switch to the job
                // list form.
                String inputMsg = "<message type='2630' MSID='27' formId='FORM_DISPATCH'>" +
                        "  <che CHID='721' action='C'>" +
                        "    <container EQID='" + inContainer + "'>   " +
                        "    <position PPOS='NO_SLOT' CHID='720' TKPS='" + inTkps + "' JPOS='" + inJpos + "'/>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId = 'FORM_JOB_LIST']", inContext);

                // The work query is sent for the truck (CHID 720), not for the lifting CHE, to
                // confirm that the placed container now appears in the truck's work.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "/message/che/work/job/container[@EQID='" + inContainer + "']", inContext);

            }
        };
        template.initAndExecute();
    }

    @Test
    public void testSingleRehandleWhileOnTwinRmgDispatchCase1() throws IOException {

        // The HPC configuration goes with the MC-style slot names used in this test instead of the
        // 331A04.A-style slots used above.
        CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();
                prepareChe(context, true, CheKind.RTG);

                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);

                //Prepare the Picking moves for 2 containers and log-in CHE
                joblistRMG(liftChe.getShortName(), context);
                prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");

                verifyBothcontainerAreDispatched(context, "TEST0000002");

                //Let us update the position of the 3rd container in the same bay
                //which needs to be rehandle
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);

                //3rd container is on top of the 1st one
                assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);
                // The rehandle must be started before it can be completed; assertCompleteRehandle
                // expects the REHANDLING state that assertRehandle leaves behind.
                assertRehandle(context);
                assertCompleteRehandle(context);

            }

            private void assertRehandle(final IEcn4Context inContext) throws Exception {
                // Action 'M' names the third container in the first slot and sends an empty EQID
                // for the second, so the request carries one container where the dispatch form
                // normally has a twin pair.
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='721' action='M'>" +
                        "    <container EQID='TEST0000003'/>" +
                        "    <container EQID=''/>" +
                        "  </che>" +
                        "</message>";

                // The twin pair is looked up only to assert both containers still exist before the
                // rehandle request is sent; nothing else here uses them.
                final Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
                TestCase.assertNotNull(fwdContainer);
                final Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), inContext);
                TestCase.assertNotNull(aftContainer);

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job/container[@EQID='TEST0000003']", inContext);


                // After the rehandle starts, the work list must hold exactly one job (count='1'),
                // the rehandle of TEST0000003, and not the dispatched twin pair.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work[@count='1']", inContext);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                TestCase.assertNotNull(che);
                final CheECState ecState = che.getECState();
                // The step status stays LADEN_TO_ROW through the rehandle; only the CHE status
                // changes, to REHANDLING here and back to WORKING once the rehandle completes.
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.REHANDLING, ecState.getCheStatusEnum());
            }


            private void assertCompleteRehandle(final IEcn4Context inContext) throws Exception {
                // Completing the rehandle puts TEST0000003 at MC10317.1; the test checks that slot
                // below, so the two values must stay the same.
                String inputMsg = "<message type='2630' formId='FORM_REHANDLE' MSID='8'>" +
                        "  <che CHID='721' action='C'>" +
                        "    <container EQID='TEST0000003'>" +
                        "      <position PPOS='MC10317.1'/>" +
                        "    </container> " +
                        "  </che>" +
                        "</message>";
                // After the rehandle the response returns to the dispatch form, and both twin
                // containers must be back on the work list with no error message.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//displayMsg[text()=\"No Error\"]", inContext);

                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_3, inContext);
                TestCase.assertNotNull(container);
                final String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals("MC10317.1", locSlot);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                TestCase.assertNotNull(che);
                final CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }
        };
        template.initAndExecute();
    }

    /**
     * dispatch:
     * (MT), turn3(LD), turn7(LD)
     * tkps 7 aft - (LD),[fwd]
     * tkps 8 fwd - (),[aft]
     * FORM_REHANDLE 1st time work instruction
     */
    @Test
    public void testSingleRehandleWhileOnTwinRmgDispatchCase2() throws IOException {
        // Each test runs inside a CacheTemplate for HPC so the domain objects and message handling
        // share one bootstrapped context. initAndExecute runs execute.
        CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // The CHE is prepared as an RTG but then driven through the RMG job list, matching
                // the RMG twin workflow under test.
                prepareChe(context, true, CheKind.RTG);
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                joblistRMG(liftChe.getShortName(), context);

                // generate two load for fwd and back tandem

                prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");
                // first con is load aft

                // assert both containers on fwd and aft
                verifyBothcontainerAreDispatched(context, "TEST0000002");

                // reset Tkps to the first of one of the other tandem
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
                // The container placed on tier 2 must keep its plan so the server still treats it
                // as a planned move while it blocks the load below.
                assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

                assertRehandle(context);

                // FORM_REHANDLE to complete
                assertCompleteRehandle(context);

            }

            /**
             * Perform the rehandle
             */
            private void assertRehandle(IEcn4Context inContext) throws Exception {
                // The empty first EQID with TEST0000003 in the second place asks to move the
                // blocking container instead of a tandem load. The reply must switch the form to
                // FORM_REHANDLE.
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                                  "  <che CHID='721' action='M'>" +
                                  "    <container EQID=''/>" +
                                  "    <container EQID='TEST0000003'/>" +
                                  "  </che>" +
                                  "</message>";
                // Both tandem loads must still exist before the rehandle, otherwise the later
                // auto-dispatch checks would be meaningless.
                Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
                TestCase.assertNotNull(fwdContainer);
                Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), inContext);
                TestCase.assertNotNull(aftContainer);
                // Each request/response assertion sends a real message, so the order of these
                // calls is the order of the workflow and must not be shuffled.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='721'/>" +
                                                  "</message>", "/message/che/work/job/container[@EQID='TEST0000003']", inContext);
                // Exactly one work entry is expected while rehandling, so the tandem dispatch is
                // set aside until the rehandle completes.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='721'/>" +
                                                  "</message>", "/message/che/work[@count='1']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // During the rehandle the job step stays LADEN_TO_ROW and only the CHE status
                // changes to REHANDLING. Completion then restores WORKING.
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.REHANDLING, ecState.getCheStatusEnum());
            }

            /**
             * Complete the rehandle
             */
            private void assertCompleteRehandle(IEcn4Context inContext) throws Exception {
                // The PPOS slot given here must match the locSlot asserted below, which is
                // MC10317.1.
                String inputMsg = "<message type='2630' formId='FORM_REHANDLE' MSID='8'>" +
                                  "  <che CHID='721' action='C'>" +
                                  "    <container EQID='TEST0000003'>" +
                                  "      <position PPOS='MC10317.1'/>" +
                                  "    </container> " +
                                  "  </che>" +
                                  "</message>";
                // A successful completion returns the CHE to FORM_DISPATCH, and the tandem loads
                // are dispatched again automatically.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                // assert auto dispatch for tandem
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='721'/>" +
                                                  "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='721'/>" +
                                                  "</message>", "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='721'/>" +
                                                  "</message>", "//displayMsg[text()=\"No Error\"]", inContext);



                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_3, inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals("MC10317.1", locSlot);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // should have returned to laden to row
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
                // should be original status
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

        };
        template.initAndExecute();
    }

    /**
     * dispatch: (MT), turn3(LD), turn7(LD)
     * tkps 7 aft - (LD),[fwd]
     * tkps 8 fwd - (),[aft]
     * FORM_REHANDLE 1st time work instruction, but error on performing rehandle
     */
    @Test
    public void testSingleRehandleWhileOnTwinRmgDispatchCase3() throws IOException {
        CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                prepareChe(context, true, CheKind.RTG);
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                joblistRMG(liftChe.getShortName(), context);

                // generate two load for fwd and back tandem, the order is aft
                prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");
                verifyBothcontainerAreDispatched(context, "TEST0000002");

                // reset Tkps to the first of one of the other tandem
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
                assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

                assertRehandle(context);
            }

            private void assertRehandle(IEcn4Context inContext) throws Exception {
                // Both EQIDs are empty here, so no container is named to rehandle. This case
                // drives the error path.
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                                  "  <che CHID='721' action='M'>" +
                                  "    <container EQID=''/>" +
                                  "    <container EQID=''/>" +
                                  "  </che>" +
                                  "</message>";
                Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
                TestCase.assertNotNull(fwdContainer);
                Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), inContext);
                TestCase.assertNotNull(aftContainer);
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);

                // The same empty-EQID dispatch request is sent a second time, now while the CHE is
                // already in rehandle; the reply must carry error 203 rather than another
                // FORM_REHANDLE.
                assertMessageRequestResponseXPath(inputMsg, "/message/che/errmsg[@msgID='203']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
                // Status is still WORKING, unlike the successful case, so the rejected request
                // left the CHE outside REHANDLING and the job step unchanged.
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

        };
        template.initAndExecute();
    }

    /**
     * dispatch:
     * (MT), turn3(LD), turn7(LD)
     * tkps 7 aft   - (), [aft on mt] ([fwd in track])
     * tkps 8 fwd - (), [fwd on Chassis]
     * FORM_REHANDLE 1st time work instruction
     *
     * to complete tandem again for 4 (hence careful to check container twin twin position during completion)
     */
    @Test
    public void testSingleRehandleWhileOnTwinRmgDispatchCase4() throws IOException {
        CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                prepareChe(context, true, CheKind.RTG);
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                joblistRMG(liftChe.getShortName(), context);

                prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");

                // Stacking TEST0000003 on tier 2 above the load slot MC10517.1 is what forces a
                // rehandle before the planned load can be picked.
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
                assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

                // TEST0000004 is stacked on tier 2 above the second load slot, MC10717.1, so both
                // tandem slots are blocked and two rehandles are needed in sequence.
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4,
                        "MC10717.2");
                assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);

                // WORK_INSTRUCTION_KEY_HOLDER_4 uses the key 9997 just given to
                // createContainerAndWorkInstruction, so the twin pairing links the newly created
                // container's work instruction with the one for TEST0000003.
                WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1", WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", context);

                prepareTrucks(context, "720");

                // receive job on truck
                assertReceiveJobOnTruck(context);

                // TKPS place both, then place one, then other
                assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");

                // land aft container,  FORM_AUTO_REHANDLE to complete tandem

                assertAutoReHandleFirstContainer(context, "TEST0000002");
                // Completing the first rehandle keeps the form at FORM_AUTO_REHANDLE because
                // TEST0000004 still blocks the other tandem slot.
                assertAutoReHandleSecondContainer(context, "TEST0000003", "MC10117.1");

                // The second rehandle completion must move TEST0000004 off the second tandem slot;
                // only after that does the CHE return to FORM_DISPATCH.
                assertCompleteRehandle(context, "TEST0000004", "MC10217.1");

                // Empty identifiers place nothing specific on the truck and only close out the
                // cycle after the tandem has been dispatched.
                placeContainerOnTruck("", "", context);

            }

            // Picks the aft load from the job list and expects an automatic rehandle of the
            // container above it. The job target lists both tandem loads, aft first.
            private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer) throws Exception {
                String inputMsg;

                inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                           "  <che CHID='721' action='A'>" +
                           "    <container EQID='" + inSelContainer + "'/>" +
                           "  </che>" +
                           "</message>";
                // Selecting the aft load from the job list while it is buried leads straight to
                // FORM_AUTO_REHANDLE, not to a dispatch form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                // assert that no error message
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='721'/>" +
                                                  "</message>", "//displayMsg[contains(.,'No Error')]", inContext);                 // (LD),(MT)
                // assert it is aft
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='721'/>" +
                                                  "</message>", "/message/che/work/job/container[@EQID='TEST0000003']", inContext);
                // confirm work instruction on right container
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='721'/>" +
                                                  "</message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
            }


            // Completes the rehandle of the first blocking container. The form stays at
            // FORM_AUTO_REHANDLE, the next job is TEST0000004, and the advisory target still names
            // both tandem loads.
            private void assertAutoReHandleSecondContainer(IEcn4Context inContext,
                                                           String inRehandledContainerId,
                                                           String inRehandlePos) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                                  "  <che CHID='721' action='C'>" +
                                  "    <container EQID='" + inRehandledContainerId + "'>" +
                                  "      <position PPOS='" + inRehandlePos + "'/>" +
                                  "    </container> " +
                                  "  </che>" +
                                  "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

                // assert the next work instruction and that there is no error message
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='721'/>" +
                                                  "</message>", "//container[@EQID='TEST0000004']", inContext); // next work instruction
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='721'/>" +
                                                  "</message>", "//displayMsg[text()=\"No Error\"]", inContext);
                // assert that the next advisory job is the other container of the tandem
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='721'/>" +
                                                  "</message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_3, inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals(inRehandlePos, locSlot);
            }

            // Completes the last rehandle of the tandem. The reply must switch back to
            // FORM_DISPATCH with both planned loads, the moved container must sit at
            // inRehandlePos, and the CHE must again be WORKING and LADEN_TO_ROW.
            private void assertCompleteRehandle(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos) throws Exception {
                String inputMsg;

                inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                           "  <che CHID='721' action='C'>" +
                           "    <container EQID='" + inRehandledContainerId + "'>" +
                           "      <position PPOS='" + inRehandlePos + "'/>" +
                           "    </container> " +
                           "  </che>" +
                           "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                // assert auto dispatch for tandem
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='721'/>" +
                                                  "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='721'/>" +
                                                  "</message>", "//container[@EQID='TEST0000002']", inContext);
                // assert that not error message
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='721'/>" +
                                                  "</message>", "//displayMsg[text()=\"No Error\"]", inContext);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_4, inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals(inRehandlePos, locSlot);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // should have returned to laden to row
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
                // should be original status
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

        };
        template.initAndExecute();
    }

    //Multiple ReHandles while on twin RMG
    /**
     * Case1: one container stacked on the first load position (MC10517.2).
     *
     * Expected Result: Drive Empty to row > Rehandle of TEST0000003 > CompleteRehandle to MC10118.2 > place the twin on the truck
     */
    @Test()
    public void testMultipleRehandlesWhileOnTwinRmgDispatchCase1() throws IOException {
        CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // The CHE must be prepared before it is looked up by CHE_721_NK below, otherwise
                // the lookup has nothing to return.
                prepareChe(context, true, CheKind.RTG);
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                // Switching to the RMG job list must precede creating the load moves so the twin
                // dispatch is built against this CHE's list.
                joblistRMG(liftChe.getShortName(), context);
                prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");

                // The blocker is moved onto tier 2 above the first load position, after the load
                // moves exist, so the dispatch sees the load container as covered.
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
                // Guards the setup: the blocker must hold a plan, or the rehandle steps below
                // would not be triggered.
                assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

                // Trucks come last in setup so the job sent to the truck reflects the fully
                // blocked stacks.
                prepareTrucks(context, "720");
                assertReceiveJobOnTruck(context);
                assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");
                // The job list string gives the expected order of the twin pair; in this case
                // TEST0000002 is expected first even though the blocker sits on MC10517.
                assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000003", "TEST0000002 TEST0000001");
                // With a single blocker there is no intermediate rehandle; the blocker goes
                // straight to MC10118.2 and the twin can then be placed.
                assertCompleteRehandle(context, "TEST0000003", "MC10118.2");
                placeContainerOnTruck("", "", context);
            }
        };
        // Runs execute() against the HPC configuration; any failed assertion inside aborts the
        // whole scenario.
        template.initAndExecute();
    }

    /**
     * Case2: one container stacked on the second load position (MC10717.2).
     *
     * Expected Result: Drive Empty to row > Rehandle of TEST0000003 > CompleteRehandle to MC10118.2 > place the twin on the truck
     */
    @Test()
    public void testMultipleRehandlesWhileOnTwinRmgDispatchCase2() throws IOException {
        CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                prepareChe(context, true, CheKind.RTG);
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                joblistRMG(liftChe.getShortName(), context);
                prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");

                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10717.2", context);
                assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

                prepareTrucks(context, "720");
                assertReceiveJobOnTruck(context);
                assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");
                assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000003", "TEST0000002 TEST0000001");
                assertCompleteRehandle(context, "TEST0000003", "MC10118.2");
                placeContainerOnTruck("", "", context);
            }
        };
        template.initAndExecute();
    }

    /**
     * Case3: two containers stacked on the first load position (MC10517.2 and MC10517.3).
     *
     * Expected Result: Drive Empty to row > Rehandle of TEST0000004 to MC10118.1 > Rehandle of TEST0000003 > CompleteRehandle to MC10118.2 > place the twin on the truck
     */
    @Test()
    public void testMultipleRehandlesWhileOnTwinRmgDispatchCase3() throws IOException {
        CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                prepareChe(context, true, CheKind.RTG);
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                joblistRMG(liftChe.getShortName(), context);
                prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");

                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
                assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);


                // TEST0000004 is created at tier 3, directly on top of TEST0000003 at tier 2, so
                // it must be rehandled before TEST0000003 can be reached.
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L,
                        CONTAINER_NATURAL_KEY_4, "MC10517.3");
                assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);
                prepareTrucks(context, "720");
                assertReceiveJobOnTruck(context);
                assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");
                // With two blockers stacked on one position, the expected twin order flips to
                // TEST0000001 first, unlike the single-blocker cases.
                assertAutoReHandleFirstContainer(context, "TEST0000001", "TEST0000004", "TEST0000001 TEST0000002");
                // The top blocker TEST0000004 goes to MC10118.1 first, which leaves MC10118.2 free
                // for the final rehandle of TEST0000003.
                assertAutoReHandleSecondContainer(context, "TEST0000004", "MC10118.1", "TEST0000003", "TEST0000001 TEST0000002");
                assertCompleteRehandle(context, "TEST0000003", "MC10118.2");
                placeContainerOnTruck("", "", context);
            }
        };
        template.initAndExecute();
    }

    /**
     * Case4: two containers stacked on the second load position (MC10717.2 and MC10717.3).
     * Expected Result: Drive Empty to row > Rehandle of TEST0000004 to MC10118.1 > Rehandle of TEST0000003 > CompleteRehandle to MC10118.2 > place the twin on the truck
     */
    @Test()
    public void testMultipleRehandlesWhileOnTwinRmgDispatchCase4() throws IOException {
        CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                prepareChe(context, true, CheKind.RTG);
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                joblistRMG(liftChe.getShortName(), context);
                prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");

                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10717.2", context);
                assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L,
                        CONTAINER_NATURAL_KEY_4, "MC10717.3");
                assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);
                prepareTrucks(context, "720");
                assertReceiveJobOnTruck(context);
                assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");
                // Same expectations as Case3: stacking on the second position does not change the
                // order of the twin or of the rehandles.
                assertAutoReHandleFirstContainer(context, "TEST0000001", "TEST0000004", "TEST0000001 TEST0000002");
                assertAutoReHandleSecondContainer(context, "TEST0000004", "MC10118.1", "TEST0000003", "TEST0000001 TEST0000002");
                assertCompleteRehandle(context, "TEST0000003", "MC10118.2");
                placeContainerOnTruck("", "", context);
            }
        };
        template.initAndExecute();
    }

    /**
     * Case5: one container stacked on each load position (MC10517.2 and MC10717.2).
     *
     * Expected Result: Drive Empty to row > Rehandle of TEST0000003 to MC10118.1 > Rehandle of TEST0000004 > CompleteRehandle to MC10118.2 > place the twin on the truck
     */
    @Test()
    public void testMultipleRehandlesWhileOnTwinRmgDispatchCase5() throws IOException {
        CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                prepareChe(context, true, CheKind.RTG);
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                joblistRMG(liftChe.getShortName(), context);
                prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");

                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
                assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

                // TEST0000004 is placed at tier 2 of the second load position, so each load
                // position has exactly one blocker instead of a stack of two.
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L,
                        CONTAINER_NATURAL_KEY_4, "MC10717.2");
                assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);
                prepareTrucks(context, "720");
                assertReceiveJobOnTruck(context);
                assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");
                // The twin order goes back to TEST0000002 first here, matching the single-blocker
                // cases.
                assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000003", "TEST0000002 TEST0000001");
                // TEST0000003, the blocker on the first position, is rehandled to MC10118.1 before
                // the second blocker is touched.
                assertAutoReHandleSecondContainer(context, "TEST0000003", "MC10118.1", "TEST0000004", "TEST0000002 TEST0000001");
                // The last blocker, TEST0000004, completes the rehandle sequence to MC10118.2,
                // after which the twin is free for the truck.
                assertCompleteRehandle(context, "TEST0000004", "MC10118.2");
                placeContainerOnTruck("", "", context);
            }
        };
        template.initAndExecute();
    }



    @Test
    public void testMultipleRehandlesWhileOnTwinRmgDispatchCase6() throws IOException {
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.HPC) {

            @Override
            protected void execute(final @NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context inContext = inBootstrap.getContext();

                // The job list, the load moves and the trucks must be set up before any form
                // message is sent. Later steps read the state of CHE 721.
                prepareChe(inContext, true, CheKind.RTG);
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, inContext);
                TestCase.assertNotNull(liftChe);
                joblistRMG(liftChe.getShortName(), inContext);
                prepareTwoLoadMovesVesselLoad(inContext, "MC10517.1", "MC10717.1");

                // Container 3 goes on tier 2 of the first load row, so it sits on top of a twin
                // load container and forces a rehandle.
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", inContext);
                assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, inContext);

                // Container 4 goes on tier 2 of the second load row, blocking the other twin
                // container.
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10717.2");
                assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, inContext);

                // Containers 3 and 4 are paired as a twin so that rehandling them happens while a
                // twin dispatch is in progress.
                WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1", WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", inContext);

                // In this case container 5 is on tier 3 of the first row, above container 3. So 5
                // must be rehandled first, then 3, then 4.
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10517.3");
                assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, inContext);

                prepareTrucks(inContext, "720");

                assertReceiveJobOnTruck(inContext);

                assertDriveEmptyToRow(inContext, "MC10517.1", "MC10717.1");

                // The order of the rehandle steps must follow the stacking: each step checks that
                // the next container offered is the one on top of what remains.
                assertAutoReHandleFirstContainer(inContext, "TEST0000002", "TEST0000005");

                // After 5 is moved to MC10117.1, container 3 is exposed and offered next.
                assertAutoReHandleSecondContainer(inContext, "TEST0000005", "MC10117.1", "TEST0000003");

                assertAutoReHandleSecondContainer(inContext, "TEST0000003", "MC10117.2", "TEST0000004");

                // Container 4 is the last blocker, so completing it returns to the dispatch form
                // instead of the rehandle form.
                assertCompleteRehandle(inContext, "TEST0000004", "MC10118.1");

                placeContainerOnTruck("", "", inContext);

            }

            // Sends a job list select for inSelContainer and expects the auto rehandle form.
            // inRehandleContainerId must be the topmost blocker. The job target must still be the
            // original twin pair.
            private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
                // Selecting a blocked container from the job list opens the auto rehandle form
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>  <che CHID='721' action='A'>    <container EQID='" + inSelContainer + "'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                // The poll messages (type 2609) read the current form state after the action. Each
                // poll checks one XPath.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
            }

            // Completes the rehandle of inRehandledContainerId to inRehandlePos and expects to
            // stay on the rehandle form. inNextRehandledContainerId must be the next blocker. It
            // also checks that the moved container's slot was updated to exactly inRehandlePos.
            private void assertAutoReHandleSecondContainer(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos, String inNextRehandledContainerId) throws Exception {
                // Completing one rehandle stays on the auto rehandle form and shows the next container
                String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>  <che CHID='721' action='C'>    <container EQID='" + inRehandledContainerId + "'>      <position PPOS='" + inRehandlePos + "'/>    </container>   </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='" + inNextRehandledContainerId + "']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);
                // The twin target must not change while rehandles are in progress.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals(inRehandlePos, locSlot);
            }

            // Completes the final rehandle and expects the dispatch form with both twin containers
            // listed. The CHE must then be WORKING in LADEN_TO_ROW.
            private void assertCompleteRehandle(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos) throws Exception {
                // Completing the last rehandle returns to the dispatch form
                String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>  <che CHID='721' action='C'>    <container EQID='" + inRehandledContainerId + "'>      <position PPOS='" + inRehandlePos + "'/>    </container>   </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals(inRehandlePos, locSlot);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // LADEN_TO_ROW here shows that finishing the rehandles moves the CHE straight on
                // to the twin load job.
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }
        };

        cacheTemplate.initAndExecute();

    }


    @Test
    public void testMultipleRehandlesWhileOnTwinRmgDispatchCase7() throws IOException {
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.HPC) {

            @Override
            protected void execute(final @NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context inContext = inBootstrap.getContext();

                prepareChe(inContext, true, CheKind.RTG);
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, inContext);
                TestCase.assertNotNull(liftChe);
                joblistRMG(liftChe.getShortName(), inContext);
                prepareTwoLoadMovesVesselLoad(inContext, "MC10517.1", "MC10717.1");

                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", inContext);
                assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, inContext);

                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10717.2");
                assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, inContext);

                WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1", WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", inContext);

                // Unlike case 6, container 5 is on tier 3 of the second row, above container 4. So
                // the first row is cleared first (3), then 5, then 4.
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10717.3");
                assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, inContext);

                prepareTrucks(inContext, "720");

                assertReceiveJobOnTruck(inContext);

                assertDriveEmptyToRow(inContext, "MC10517.1", "MC10717.1");

                // The first blocker offered is 3, because the first row now holds only container 3
                // above the load container.
                assertAutoReHandleFirstContainer(inContext, "TEST0000002", "TEST0000003");

                // Moving 3 leaves the second row, where container 5 is on top of container 4.
                assertAutoReHandleSecondContainer(inContext, "TEST0000003", "MC10117.1", "TEST0000005");

                assertAutoReHandleSecondContainer(inContext, "TEST0000005", "MC10117.2", "TEST0000004");

                // Container 4 is again the last blocker, so this step ends on the dispatch form.
                assertCompleteRehandle(inContext, "TEST0000004", "MC10118.1");

                placeContainerOnTruck("", "", inContext);

            }

            private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
                // Selecting a blocked container from the job list opens the auto rehandle form
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>  <che CHID='721' action='A'>    <container EQID='" + inSelContainer + "'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
            }

            private void assertAutoReHandleSecondContainer(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos, String inNextRehandledContainerId) throws Exception {
                // Completing one rehandle stays on the auto rehandle form and shows the next container
                String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>  <che CHID='721' action='C'>    <container EQID='" + inRehandledContainerId + "'>      <position PPOS='" + inRehandlePos + "'/>    </container>   </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='" + inNextRehandledContainerId + "']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals(inRehandlePos, locSlot);
            }

            private void assertCompleteRehandle(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos) throws Exception {
                // Completing the last rehandle returns to the dispatch form
                String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>  <che CHID='721' action='C'>    <container EQID='" + inRehandledContainerId + "'>      <position PPOS='" + inRehandlePos + "'/>    </container>   </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals(inRehandlePos, locSlot);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

        };

        cacheTemplate.initAndExecute();
    }

	@Test
	public void testMultipleRehandlesWhileOnTwinRmgDispatchCase8() throws IOException {
		CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepareChe(context, true, CheKind.RTG);
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
				TestCase.assertNotNull(liftChe);

				joblistRMG(liftChe.getShortName(), context);

				prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");

				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
				assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

				// Containers 4 to 6 are stacked on top of the two load slots, at tiers .2 and .3
				// of rows 105 and 107. They are paired below as twins so that several rehandles
				// happen in a row.
				WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10717.2");
				assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);
				// Twin pairs 3/4 and 5/6 are given other twin moves elsewhere. This makes each of
				// them a rehandle candidate in its own right.
				WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1", WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", context);

				WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10517.3");
				assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, context);

				WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9999L, 6L, 1L, CONTAINER_NATURAL_KEY_6, "MC10717.3");
				assertContainerPlan(CONTAINER_NATURAL_KEY_6, true, context);
				WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_5, "MC09910.1", WORK_INSTRUCTION_KEY_HOLDER_6, "MC10010.1", context);
				prepareTrucks(context, "720");
				assertReceiveJobOnTruck(context);

				assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");
				// The blockers come up one at a time, each as the next after the previous one is
				// set down: 5, then 3, then 6, then 4. Changing the stacking above changes this
				// expected order.
				assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000005");
				assertAutoReHandleSecondContainer(context, "TEST0000005", "MC10117.1", "TEST0000003");
				assertAutoReHandleSecondContainer(context, "TEST0000003", "MC10117.2", "TEST0000006");
				// The positions here are the ones sent in the rehandle messages. MC10118.1 is used
				// both for this step and for the final step.
				assertAutoReHandleSecondContainer(context, "TEST0000006", "MC10118.1", "TEST0000004");
				assertCompleteRehandle(context, "TEST0000004", "MC10118.1");
				// Empty arguments place the lifted load container on truck 720 with no given slot.
				// This ends the job, so the next test starts clean.
				placeContainerOnTruck("", "", context);
			}

			// Answers the job-list prompt by picking the container, then checks that the reply
			// switches to FORM_AUTO_REHANDLE. The selected container is still covered, so the
			// first blocking container is offered for a rehandle.
			private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='721' action='A'>" +
						"    <container EQID='" + inSelContainer + "'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//displayMsg[contains(.,'No Error')]", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']", inContext);
				// The job target must keep pointing at the two load containers for the whole
				// rehandle sequence. Rehandling changes which container is lifted, not the job
				// being worked.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
			}

			// Confirms one rehandle of inRehandledContainerId to inRehandlePos. The reply stays on
			// FORM_AUTO_REHANDLE and names inNextRehandledContainerId as the next blocker. The
			// container's stored slot must then equal the position that was sent.
			private void assertAutoReHandleSecondContainer(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos,
					String inNextRehandledContainerId) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
						"  <che CHID='721' action='C'>" +
						"    <container EQID='" + inRehandledContainerId + "'>" +
						"      <position PPOS='" + inRehandlePos + "'/>" +
						"    </container>" +
						"   </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//container[@EQID='" + inNextRehandledContainerId + "']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//displayMsg[text()=\"No Error\"]", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
				TestCase.assertNotNull(container);
				String locSlot = container.getPosition().getLocSlot();
				TestCase.assertEquals(inRehandlePos, locSlot);
			}

			// Confirms the last rehandle. The reply returns to FORM_DISPATCH, both twin load
			// containers reappear, and CHE 721 is WORKING in LADEN_TO_ROW. A step still left in a
			// rehandle state would fail here.
			private void assertCompleteRehandle(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
						"  <che CHID='721' action='C'>" +
						"    <container EQID='" + inRehandledContainerId + "'>" +
						"      <position PPOS='" + inRehandlePos + "'/>" +
						"    </container>" +
						"   </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//container[@EQID='TEST0000002']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//displayMsg[text()=\"No Error\"]", inContext);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
				TestCase.assertNotNull(container);
				String locSlot = container.getPosition().getLocSlot();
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

	@Test
	public void testRmgWorkFlowAutoRehandleMoveTopContainerAndCancelUseCase1() throws IOException {
		CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepareChe(context, true, CheKind.RTG);
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
				TestCase.assertNotNull(liftChe);

				joblistRMG(liftChe.getShortName(), context);

				prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");

				// Only container 3 covers the first load slot. The test cancels at the first
				// rehandle prompt and expects to fall back to FORM_DISPATCH with no repositioning
				// done.
				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
				assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

				prepareTrucks(context, "720");
				assertReceiveJobOnTruck(context);

				assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");
				assertDispatchJob(context, "TEST0000002");
				assertFirstAutoRehandleCancel(context, "FORM_DISPATCH", null, null, null, null);
				placeContainerOnTruck("", "", context);
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testRmgWorkFlowAutoRehandleMoveTopContainerAndCancelUseCase2() throws IOException {
		CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepareChe(context, true, CheKind.RTG);
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
				TestCase.assertNotNull(liftChe);

				joblistRMG(liftChe.getShortName(), context);

				prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");

				// The same as use case 1, except the blocker is on the second load slot, row 107.
				// The cancel path must hold whichever twin is covered.
				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10717.2", context);
				assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

				prepareTrucks(context, "720");
				assertReceiveJobOnTruck(context);

				assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");
				assertDispatchJob(context, "TEST0000002");
				assertFirstAutoRehandleCancel(context, "FORM_DISPATCH", null, null, null, null);
				placeContainerOnTruck("", "", context);
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testRmgWorkFlowAutoRehandleMoveTopContainerAndCancelUseCase3() throws IOException {
		CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepareChe(context, true, CheKind.RTG);
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
				TestCase.assertNotNull(liftChe);

				joblistRMG(liftChe.getShortName(), context);

				prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");

				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
				assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

				// Container 4 sits on top of container 3. Selecting TEST0000001 rehandles 4 first
				// and then offers 3, and the cancel happens at that second prompt.
				WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10517.3");
				assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);

				prepareTrucks(context, "720");
				assertReceiveJobOnTruck(context);

				assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");
				// In this test the job target lists TEST0000001 before TEST0000002. The
				// two-container rehandle helpers used here therefore take the target as an
				// argument instead of a fixed value.
				assertAutoReHandleFirstContainer(context, "TEST0000001", "TEST0000004", "TEST0000001 TEST0000002");
				assertAutoReHandleSecondContainer(context, "TEST0000004", "MC10118.1", "TEST0000003", "TEST0000001 TEST0000002");
				assertFirstAutoRehandleCancel(context, "FORM_DISPATCH", null, null, null, null);
				placeContainerOnTruck("", "", context);
			}

		};
		template.initAndExecute();
	}

	@Test
	public void testRmgWorkFlowAutoRehandleMoveTopContainerAndCancelUseCase4() throws IOException {
		// The whole scenario runs inside the template's execute, so every step needs the context
		// taken from the bootstrap rather than one kept from an earlier test.
		CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// RMG twin cap joblist LIFTS
				prepareChe(context, true, CheKind.RTG);
				// CHE_721_NK must resolve after prepareChe, otherwise the joblist below would be
				// opened for a crane that does not exist.
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
				TestCase.assertNotNull(liftChe);
				joblistRMG(liftChe.getShortName(), context);

				// The two move positions given here must match those passed to
				// assertDriveEmptyToRow later, or the drive step checks the wrong rows.
				prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");

				// Stack two more containers on top of the first load
				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
				// Container 3 moves to tier 2 of the first load's stack, so the load at tier 1 is
				// no longer on top.
				assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

				// Container 4 is created at tier 3, above container 3, which makes it the first
				// container the rehandle must clear.
				WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997, 4, 1, CONTAINER_NATURAL_KEY_4, "MC10517.3");
				assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);

				// The truck has to be prepared after all containers are placed, because the job it
				// receives is built from the current yard state.
				prepareTrucks(context, "720");
				assertReceiveJobOnTruck(context);

				// DRIVE
				assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");

				// With 4 on top of 3 on top of 1, the first rehandle targets TEST0000004 while the
				// joblist order stays "TEST0000001 TEST0000002".
				assertAutoReHandleFirstContainer(context, "TEST0000001", "TEST0000004", "TEST0000001 TEST0000002");
				// Cancel auto-rehandle
				assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000004", "MC10517.3", "TEST0000003", "TEST0000001 TEST0000002");

				// After cancelling back to the rehandle form, the remaining blocker TEST0000003 is
				// moved to MC10118.1 to free the load.
				assertCompleteRehandle(context, "TEST0000003", "MC10118.1");

				// Empty strings are passed for both arguments in every test here.
				placeContainerOnTruck("", "",context);

			}
		};
		template.initAndExecute();
	}

	@Test
	public void testRmgWorkFlowAutoRehandleMoveTopContainerAndCancelUseCase17() throws IOException {
		CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// RMG twin cap joblist LIFTS
				prepareChe(context, true, CheKind.RTG);
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
				TestCase.assertNotNull(liftChe);
				joblistRMG(liftChe.getShortName(), context);

				prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");

				// Stack two more containers on top of the first load
				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
				assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

				WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997, 4, 1, CONTAINER_NATURAL_KEY_4, "MC10517.3");
				assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);

				prepareTrucks(context, "720");
				assertReceiveJobOnTruck(context);

				// DRIVE
				assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");

				// Same layout as use case 4; only the handling after the first rehandle differs.
				assertAutoReHandleFirstContainer(context, "TEST0000001", "TEST0000004", "TEST0000001 TEST0000002");
				// Cancel auto-rehandle
				assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000004", "MC10517.3", "TEST0000003", "TEST0000001 TEST0000002");
				// Cancel again, back to dispatch
				assertFirstAutoRehandleCancel(context, "FORM_DISPATCH", null, null, null, null);
				// This runs directly after the second cancel, with no rehandle completed first.
				placeContainerOnTruck("", "", context);
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testRmgWorkFlowAutoRehandleMoveTopContainerAndCancelUseCase5() throws IOException {
		CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// RMG twin cap joblist LIFTS
				prepareChe(context, true, CheKind.RTG);
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
				TestCase.assertNotNull(liftChe);
				joblistRMG(liftChe.getShortName(), context);

				prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");

				// Stack two more containers on top of the second load
				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10717.2", context);
				assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

				WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997, 4, 1, CONTAINER_NATURAL_KEY_4, "MC10717.3");
				assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);

				prepareTrucks(context, "720");
				assertReceiveJobOnTruck(context);

				// DRIVE
				assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");

				// The buried stack is now the second load's, yet the first rehandle still expects
				// TEST0000004 and the order "TEST0000001 TEST0000002".
				assertAutoReHandleFirstContainer(context, "TEST0000001", "TEST0000004", "TEST0000001 TEST0000002");
				// Container 4 is set down at MC10118.1, and TEST0000003 is expected next, since it
				// was directly below 4 in MC10717.
				assertAutoReHandleSecondContainer(context, "TEST0000004", "MC10118.1", "TEST0000003", "TEST0000001 TEST0000002");

				// Cancel, back to dispatch
				assertFirstAutoRehandleCancel(context, "FORM_DISPATCH", null, null, null, null);
				placeContainerOnTruck("", "", context);
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testRmgWorkFlowAutoRehandleMoveTopContainerAndCancelUseCase6() throws IOException {
		CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// RMG twin cap joblist LIFTS
				prepareChe(context, true, CheKind.RTG);
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
				TestCase.assertNotNull(liftChe);
				joblistRMG(liftChe.getShortName(), context);

				prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");

				// Stack two more containers on top of the first load
				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
				assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

				WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997, 4, 1, CONTAINER_NATURAL_KEY_4, "MC10517.3");
				assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);

				prepareTrucks(context, "720");
				assertReceiveJobOnTruck(context);

				// DRIVE
				assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");

				assertAutoReHandleFirstContainer(context, "TEST0000001", "TEST0000004", "TEST0000001 TEST0000002");
				// Cancel auto-rehandle
				assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000004", "MC10517.3", "TEST0000003", "TEST0000001 TEST0000002");

				assertCompleteRehandle(context, "TEST0000003", "MC10118.1");

				placeContainerOnTruck("", "",context);

			}
		};
		template.initAndExecute();
	}

	@Test
	public void testRmgWorkFlowAutoRehandleMoveTopContainerAndCancelUseCase18() throws IOException {
		CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// RMG twin cap joblist LIFTS
				prepareChe(context, true, CheKind.RTG);
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
				TestCase.assertNotNull(liftChe);
				joblistRMG(liftChe.getShortName(), context);

				prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");

				// Stack two more containers on top of the first load
				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
				assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

				WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997, 4, 1, CONTAINER_NATURAL_KEY_4, "MC10517.3");
				assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);

				prepareTrucks(context, "720");
				assertReceiveJobOnTruck(context);

				// DRIVE
				assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");

				assertAutoReHandleFirstContainer(context, "TEST0000001", "TEST0000004", "TEST0000001 TEST0000002");
				// Cancel auto-rehandle
				assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000004", "MC10517.3", "TEST0000003", "TEST0000001 TEST0000002");
				// Cancel again, back to dispatch
				assertFirstAutoRehandleCancel(context, "FORM_DISPATCH", null, null, null, null);
				placeContainerOnTruck("", "", context);
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testRmgWorkFlowAutoRehandleMoveTopContainerAndCancelUseCase7() throws IOException {
		CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// RMG twin cap joblist LIFTS
				prepareChe(context, true, CheKind.RTG);
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
				TestCase.assertNotNull(liftChe);
				joblistRMG(liftChe.getShortName(), context);

				prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");

				// One more container on top of each load
				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
				assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

				// Container 4 goes to tier 2 of the second stack, so each load has exactly one
				// container on top of it.
				WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997, 4, 1, CONTAINER_NATURAL_KEY_4, "MC10717.2");
				assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);

				prepareTrucks(context, "720");
				assertReceiveJobOnTruck(context);

				// DRIVE
				assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");

				// With one blocker on each stack the joblist order flips to "TEST0000002
				// TEST0000001", and TEST0000003 is expected as the first rehandle.
				assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000003", "TEST0000002 TEST0000001");
				// TEST0000004 follows once TEST0000003 has moved to MC10118.1. Cancelling after
				// this step returns to dispatch, not to the rehandle form.
				assertAutoReHandleSecondContainer(context, "TEST0000003", "MC10118.1", "TEST0000004", "TEST0000002 TEST0000001");

				// Cancel, back to dispatch
				assertFirstAutoRehandleCancel(context, "FORM_DISPATCH", null, null, null, null);
				placeContainerOnTruck("", "", context);

			}
		};
		template.initAndExecute();
	}

    /**
     * Auto rehandle move top container rehandle then cancel US8.
     *
     * @throws IOException
     */
    @Test
    public void testRmgWorkFlowAutoRehandleMoveTopContainerAndCancelUseCase8() throws IOException {
        CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // The CHE is set up as an RTG kind even though the flow under test is the RMG job
                // list.
                prepareChe(context, true, CheKind.RTG);
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                joblistRMG(liftChe.getShortName(), context);

                prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");

                // Moves container 3 to tier 2 above the load move at MC10517.1. Selecting
                // TEST0000002 then triggers an auto rehandle of this blocking container.
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
                assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

                // Creates container 4 at tier 2 above the second load position MC10717.1. It
                // becomes the next rehandle after container 3 is cancelled or moved.
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997l, 4l, 1l, CONTAINER_NATURAL_KEY_4, "MC10717.2");
                assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);

                prepareTrucks(context, "720");

                assertReceiveJobOnTruck(context);

                assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");

                assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000003", "TEST0000002 TEST0000001");

                // Cancels the first rehandle on the auto-rehandle form. Container 3 is expected to
                // stay at MC10517.2, with container 4 offered next.
                assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000003", "MC10517.2", "TEST0000004", "TEST0000002 TEST0000001");

                // Completes the remaining rehandle of container 4 to MC10118.2 after the cancel.
                assertCompleteRehandle(context, "TEST0000004", "MC10118.2");

                //Finishing..
                placeContainerOnTruck("", "", context);
            }

        };
        // Runs execute inside the cache set up for the HPC configuration. Each test builds its own
        // template, so state is not shared between tests.
        template.initAndExecute();
    }

    /**
     * Auto rehandle move top container rehandle then cancel US9.
     *
     * @throws IOException
     */
    @Test
    public void testRmgWorkFlowAutoRehandleMoveTopContainerAndCancelUseCase9() throws IOException {

        CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareChe(context, true, CheKind.RTG);
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                joblistRMG(liftChe.getShortName(), context);

                prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");

                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
                assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997l, 4l, 1l, CONTAINER_NATURAL_KEY_4, "MC10717.2");
                assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);

                prepareTrucks(context, "720");

                assertReceiveJobOnTruck(context);

                assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");

                assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000003", "TEST0000002 TEST0000001");

                //Cancel
                assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000003", "MC10517.2", "TEST0000004", "TEST0000002 TEST0000001");

                //Cancel
                assertFirstAutoRehandleCancel(context, "FORM_DISPATCH", null, null, null, null);

                //Finishing..
                placeContainerOnTruck("", "", context);
            }
        };
        template.initAndExecute();
    }

    /**
     * Auto rehandle move top container rehandle then cancel US10.
     *
     * @throws IOException
     */
    @Test
    public void testRmgWorkFlowAutoRehandleMoveTopContainerAndCancelUseCase10() throws IOException {

        CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareChe(context, true, CheKind.RTG);
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                joblistRMG(liftChe.getShortName(), context);

                prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");

                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
                assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997l, 4l, 1l, CONTAINER_NATURAL_KEY_4, "MC10717.2");
                assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);

                // Adds a second twin pair of work instructions alongside the load moves. This must
                // come before creating container 5 under work instruction key 9998.
                WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1", WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", context);
                // Puts a third container on the stack above container 3 (tier 3 over tier 2 at
                // MC10517) so that a three-step rehandle is needed.
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998l, 5l, 1l, CONTAINER_NATURAL_KEY_5, "MC10517.3");
                assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, context);

                prepareTrucks(context, "720");

                assertReceiveJobOnTruck(context);

                assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");

                // Container 5 sits on top at MC10517.3, so it is the first rehandle offered, ahead
                // of container 3 below it.
                assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000005");

                //Second
                assertAutoReHandleSecondContainer(context, "TEST0000005", "MC10117.1", "TEST0000003");

                //Third
                assertAutoReHandleSecondContainer(context, "TEST0000003", "MC10117.2", "TEST0000004");

                //Cancel
                assertFirstAutoRehandleCancel(context, "FORM_DISPATCH", null, null, null, null);

                //Finishing..
                placeContainerOnTruck("", "", context);
            }

            // Local overload used only by the third test. It takes two ids, unlike the
            // four-argument call in the first two tests. The expected target "TEST0000002
            // TEST0000001" is fixed here, so only the scenario in which those two containers form
            // the twin pick can pass.
            private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721' action='A'>" +
                        "    <container EQID='" + inSelContainer + "'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

                final String verifyString = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";

                assertMessageRequestResponseXPath(verifyString, "//displayMsg[contains(.,'No Error')]", inContext);

                assertMessageRequestResponseXPath(verifyString, "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']", inContext);

                assertMessageRequestResponseXPath(verifyString, "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
            }

            // Completes one auto-rehandle step with action 'C', sending the container to the given
            // position. It then asserts that the form stays FORM_AUTO_REHANDLE and that the twin
            // target is unchanged.
            private void assertAutoReHandleSecondContainer(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos, String inNextRehandledContainerId) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                        "  <che CHID='721' action='C'>" +
                        "    <container EQID='" + inRehandledContainerId + "'>" +
                        "      <position PPOS='" + inRehandlePos + "'/>" +
                        "    </container> " +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

                final String verifyString = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";

                // Checks that after the rehandle the next container to move is offered. This lets
                // the cases chain: each call's third argument becomes the next call's first.
                assertMessageRequestResponseXPath(verifyString, "//container[@EQID='" + inNextRehandledContainerId + "']", inContext);

                assertMessageRequestResponseXPath(verifyString, "//displayMsg[text()=\"No Error\"]", inContext);

                assertMessageRequestResponseXPath(verifyString, "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);

                // Looks the container up again by its id to see where the completed rehandle
                // actually put it in the model, not just what the response says.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
                TestCase.assertNotNull(container);

                String locSlot = container.getPosition().getLocSlot();
                // The stored slot must equal the PPOS sent in the request. For example,
                // TEST0000005 sent to "MC10117.1" must read back as "MC10117.1".
                TestCase.assertEquals(inRehandlePos, locSlot);
            }
        };
        template.initAndExecute();
    }

  @Test
  public void testRmgWorkFlowAutoRehandleMoveTopContainerAndCancelUseCase11() throws IOException {

    CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        prepareChe(context, true, CheKind.RTG);

        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);
        joblistRMG(liftChe.getShortName(), context);

        prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");
        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
        assertContainerPlan(RMGTwinJobListWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_3, true, context);
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10717.2");
        assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);
        // Pairs the work instructions for containers 3 and 4 as a twin with the given planned
        // positions. It has to run after both containers and instructions exist.
        WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1", WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", context);

        // Container 5 goes to MC10517.3, on top of container 3 at MC10517.2 in the same row and
        // slot. That stack is what makes selecting TEST0000002 start a rehandle with TEST0000005
        // offered first.
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10517.3");
        assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, context);
        prepareTrucks(context, "720");


        assertReceiveJobOnTruck(context);
        assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");

        // Selecting TEST0000002 must open the rehandle form and offer TEST0000005. The job target
        // stays the twin pair TEST0000002 TEST0000001.
        assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000005");
        // Moving container 5 to MC10117.1 must leave the form open and offer TEST0000003 next.
        assertAutoReHandleSecondContainer(context, "TEST0000005", "MC10117.1", "TEST0000003");

        // This case cancels after the second rehandle. Container 3 is expected back at MC10517.2
        // and TEST0000004 is offered next, with the twin target unchanged.
        assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000003", "MC10517.2", "TEST0000004", "TEST0000002 TEST0000001");
        // The last rehandle completes the sequence, so the reply must switch to the dispatch form.
        assertCompleteRehandle(context, "TEST0000004", "MC10118.1");
        // Runs only once every rehandle is done and the che is back on the dispatch flow.
        placeContainerOnTruck("", "", context);
      }

      // These helpers are declared separately inside each test's anonymous template. A change to
      // one copy has to be repeated in the other test.
      private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
            "  <che CHID='721' action='A'>" +
            "    <container EQID='" + inSelContainer + "'/>" +
            "  </che>" +
            "</message>";
        // Action A on the job list form for the selected container must answer with the auto
        // rehandle form rather than a dispatch.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

        // The follow-up messages reuse MSID 8. Each one checks a separate XPath on the che's
        // current state rather than on a new request.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='721'/>" +
            "</message>", "//displayMsg[contains(.,'No Error')]", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='721'/>" +
            "</message>", "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='721'/>" +
            "</message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
      }

      // Confirms one rehandle move. The form must stay on auto rehandle and offer the next
      // blocking container, and the container's stored slot must equal the position sent.
      private void assertAutoReHandleSecondContainer(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos, String inNextRehandledContainerId) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
            "  <che CHID='721' action='C'>" +
            "    <container EQID='" + inRehandledContainerId + "'>" +
            "      <position PPOS='" + inRehandlePos + "'/>" +
            "    </container> " +
            "  </che>" +
            "</message>";
        // The form stays on FORM_AUTO_REHANDLE because further blocking containers remain.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='721'/>" +
            "</message>", "//container[@EQID='" + inNextRehandledContainerId + "']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='721'/>" +
            "</message>", "//displayMsg[text()=\"No Error\"]", inContext);

        // A rehandle must never change the job target. It stays the twin pair throughout.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='721'/>" +
            "</message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);

        //Container rehandled
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
        TestCase.assertNotNull(container);
        // Compares against the domain model, not the reply, so the move must have been applied to
        // the container's position.
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals(inRehandlePos, locSlot);
      }

      // Confirms the final rehandle. After it the reply moves to dispatch, both twin containers
      // are listed, and the che is laden to row and working.
      private void assertCompleteRehandle(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
            "  <che CHID='721' action='C'>" +
            "    <container EQID='" + inRehandledContainerId + "'>" +
            "      <position PPOS='" + inRehandlePos + "'/>" +
            "    </container> " +
            "  </che>" +
            "</message>";
        // With no blocking container left, the reply must be FORM_DISPATCH. FORM_AUTO_REHANDLE
        // here would mean a rehandle was still pending.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

        // Both twin containers must still be in the work after the rehandles.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='721'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='721'/>" +
            "</message>", "//container[@EQID='TEST0000002']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='721'/>" +
            "</message>", "//displayMsg[text()=\"No Error\"]", inContext);

        //Container rehandled
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
        TestCase.assertNotNull(container);
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals(inRehandlePos, locSlot);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();

        // After the rehandles the che is expected to carry the twin toward the row.
        TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
      }
    };
    // Runs the anonymous template's execute against a fresh HPC cache, so each test builds its own
    // state.
    template.initAndExecute();
  }


  /**
   * The setup is the same as use case 11. Only the order differs: the cancel comes right after the
   * first rehandle is offered, then the remaining moves follow.
   */
  @Test
  public void testRmgWorkFlowAutoRehandleMoveTopContainerAndCancelUseCase12() throws IOException {

    CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        prepareChe(context, true, CheKind.RTG);

        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);
        joblistRMG(liftChe.getShortName(), context);

        prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");
        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
        assertContainerPlan(RMGTwinJobListWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_3, true, context);
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10717.2");
        assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);
        WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1", WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", context);

        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10517.3");
        assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, context);
        prepareTrucks(context, "720");


        assertReceiveJobOnTruck(context);
        assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");

        assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000005");
        // Cancelling here puts TEST0000005 back at MC10517.3 and offers TEST0000003 next. This
        // differs from use case 11, where container 5 had already moved.
        assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000005", "MC10517.3", "TEST0000003", "TEST0000002 TEST0000001");

        // Container 3 goes to MC10117.2 here, not MC10117.1 as in use case 11, and TEST0000004
        // must be offered next.
        assertAutoReHandleSecondContainer(context, "TEST0000003", "MC10117.2", "TEST0000004");

        // Container 4 is the last blocker in both cases, so this step must reach dispatch and
        // leave the che laden to row and working.
        assertCompleteRehandle(context, "TEST0000004", "MC10118.1");
        placeContainerOnTruck("", "", context);
      }

      private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
            "  <che CHID='721' action='A'>" +
            "    <container EQID='" + inSelContainer + "'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='721'/>" +
            "</message>", "//displayMsg[contains(.,'No Error')]", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='721'/>" +
            "</message>", "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='721'/>" +
            "</message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
      }

      // Same checks as the use case 11 helper of this name. The two copies must stay in step.
      private void assertAutoReHandleSecondContainer(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos, String inNextRehandledContainerId) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
            "  <che CHID='721' action='C'>" +
            "    <container EQID='" + inRehandledContainerId + "'>" +
            "      <position PPOS='" + inRehandlePos + "'/>" +
            "    </container> " +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='721'/>" +
            "</message>", "//container[@EQID='" + inNextRehandledContainerId + "']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='721'/>" +
            "</message>", "//displayMsg[text()=\"No Error\"]", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='721'/>" +
            "</message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);

        //Container rehandled
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
        TestCase.assertNotNull(container);
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals(inRehandlePos, locSlot);
      }

      // Same checks as the use case 11 helper of this name. Keep both copies in step.
      private void assertCompleteRehandle(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
            "  <che CHID='721' action='C'>" +
            "    <container EQID='" + inRehandledContainerId + "'>" +
            "      <position PPOS='" + inRehandlePos + "'/>" +
            "    </container> " +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='721'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='721'/>" +
            "</message>", "//container[@EQID='TEST0000002']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='721'/>" +
            "</message>", "//displayMsg[text()=\"No Error\"]", inContext);

        //Container rehandled
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
        TestCase.assertNotNull(container);
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals(inRehandlePos, locSlot);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();

        TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
      }
    };
    template.initAndExecute();
  }//TEST0000004

	/**
	 * Test Case:
	 *
	 * 1. Prepare a twin RTG Che and its job list
	 * 2. Two load moves at MC10517.1 and MC10717.1, with containers 3, 4 and 5 stacked in the rows
	 * 3. Truck 720 receives the job, the Che drives empty to the row
	 * 4. Selecting TEST0000002 asks for auto rehandle of TEST0000005
	 * 5. TEST0000005 is rehandled to MC10117.1, TEST0000003 is next
	 * 6. Cancel the auto rehandle of TEST0000003, then back to dispatch
	 * 7. Place the containers on the truck
	 *
	 * @throws IOException
	 */
	@Test
	public void testRmgWorkFlowAutoRehandleMoveTopContainerAndCancelUseCase13() throws IOException {

		CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepareChe(context, true, CheKind.RTG);
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
				TestCase.assertNotNull(liftChe);
				joblistRMG(liftChe.getShortName(), context);
				// Both load moves use tier 1, so the containers placed at tiers 2 and 3 of the
				// same rows are the ones that need rehandling.
				prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");
				//Update the container 3 position
				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
				//Check the plan
				assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);
				// Work instruction 9997 belongs to container 4 at MC10717.2, one tier above the
				// second load position, so it blocks that row as container 3 blocks the first.
				WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10717.2");
				assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);
				//Update the twin work instructions of ctr3 and ctr4
				WorkFlowTestUtil.prepareTwinWorkInstructions(
						WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1"
						, WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1"
						, context
				);
				//Created container and work_instruction for ctr5
				WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10517.3");
				// Container 5 at MC10517.3 is the top of the first stack, so it is the first one
				// the auto rehandle asks for.
				assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, context);

				prepareTrucks(context, "720");
				assertReceiveJobOnTruck(context);
				//Drive empty to the row of both containers
				assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");
				// Selecting TEST0000002 with action 'A' must open FORM_AUTO_REHANDLE because
				// TEST0000005 sits on top at MC10517.3, above container 3 at MC10517.2, so the top
				// container is offered first.
				assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000005");
				// The rehandle of TEST0000005 is confirmed to MC10117.1; the next prompt must then
				// name TEST0000003, which is now the top of that stack above the load position.
				assertAutoReHandleSecondContainer(context, "TEST0000005", "MC10117.1", "TEST0000003");
				// Cancelling the rehandle of TEST0000003 is expected to keep the auto-rehandle
				// form, leave it at MC10517.2 and move on to TEST0000004, while the job target
				// stays 'TEST0000002 TEST0000001'.
				assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000003", "MC10517.2", "TEST0000004", "TEST0000002 TEST0000001");
				// Once no container is left to rehandle, a further cancel must return to
				// FORM_DISPATCH, so every expected container, position and target is null here.
				assertFirstAutoRehandleCancel(context, "FORM_DISPATCH", null, null, null, null);
				// Placing on the truck only works after dispatch is reached; the empty strings are
				// passed as they stand.
				placeContainerOnTruck("","", context);
			}

			// Sends the job-list selection and then polls with message 2609 for the same Che,
			// checking the form, a 'No Error' display, the container to rehandle and the twin
			// target.
			private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
				final String inputMsg = ""
						+ "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>"
						+ "  <che CHID='721' action='A'>"
						+ "    <container EQID='" + inSelContainer + "'/>"
						+ "  </che>"
						+ "</message>";
				// The response form is checked before polling; the later 2609 polls only read the
				// state this message left behind.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
						+ "  <che CHID='721'/>"
						+ "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
						+ "  <che CHID='721'/>"
						+ "</message>", "/message/che/work/job/container[@EQID='" + inRehandleContainerId +"']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
						+ "  <che CHID='721'/>"
						+ "</message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
			}

			// Confirms a rehandle to the given position, checks that the next container is offered
			// without error, and then reads the domain model to prove the container slot really
			// changed.
			private void assertAutoReHandleSecondContainer(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos, String inNextRehandledContainerId) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>"
						+ "  <che CHID='721' action='C'>"
						+ "    <container EQID='" + inRehandledContainerId + "'>"
						+ "      <position PPOS='" + inRehandlePos + "'/>"
						+ "    </container> "
						+ "  </che></message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
						+ "  <che CHID='721'/>"
						+ "</message>", "//container[@EQID='" + inNextRehandledContainerId + "']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
						+ "  <che CHID='721'/>"
						+ "</message>", "//displayMsg[text()=\"No Error\"]", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
						+ "  <che CHID='721'/>"
						+ "</message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
				TestCase.assertNotNull(container);
				// The slot is read back from the stored position and not from the response, so a
				// reply that only looks right still fails here.
				String locSlot = container.getPosition().getLocSlot();
				TestCase.assertEquals(inRehandlePos, locSlot);
			}

		};
		// Runs the set-up and steps above against the HPC test configuration.
		template.initAndExecute();
	}

    /**
     * Test Case:
     *
     * 1. Prepare a twin RTG Che and its job list
     * 2. Two load moves at MC10517.1 and MC10717.1, with containers 3, 4 and 5 stacked in the rows
     * 3. Truck 720 receives the job, the Che drives empty to the row
     * 4. Selecting TEST0000002 asks for auto rehandle of TEST0000005
     * 5. Cancel the auto rehandle of TEST0000005, then of TEST0000003, then back to dispatch
     * 6. Place the containers on the truck
     *
     * @throws IOException
     */
	@Test
	public void testRmgWorkFlowAutoRehandleMoveTopContainerAndCancelUseCase14() throws IOException {

		CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepareChe(context, true, CheKind.RTG);
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
				TestCase.assertNotNull(liftChe);
				joblistRMG(liftChe.getShortName(), context);
				prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");
				//Update the container 3 position
				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
				//Check the plan
				assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

				//Now created a container with position. and a input wi
				WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10717.2");
				assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);
				//Update the twin work instructions of ctr3 and ctr4
				WorkFlowTestUtil.prepareTwinWorkInstructions(
						WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1"
						, WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1"
						, context
				);
				//Created container and work_instruction for ctr5
				WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10517.3");
				assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, context);

				prepareTrucks(context, "720");
				assertReceiveJobOnTruck(context);
				//Drive empty to the row of both containers
				assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");
				// Same set-up as use case 13, but here the first offered container, TEST0000005,
				// is cancelled and not moved.
				assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000005");
				// After cancelling TEST0000005 it must stay at MC10517.3 and TEST0000003 is
				// offered next.
				assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000005", "MC10517.3", "TEST0000003", "TEST0000002 TEST0000001");
				// Cancelling TEST0000003 leaves it at MC10517.2 and moves on to TEST0000004 in the
				// second row.
				assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000003", "MC10517.2", "TEST0000004", "TEST0000002 TEST0000001");
				// With both rows cancelled the flow must fall back to FORM_DISPATCH.
				assertFirstAutoRehandleCancel(context, "FORM_DISPATCH", null, null, null, null);
				placeContainerOnTruck("","", context);
			}

			private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
				final String inputMsg = ""
						+ "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>"
						+ "  <che CHID='721' action='A'>"
						+ "    <container EQID='" + inSelContainer + "'/>"
						+ "  </che>"
						+ "</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
						+ "  <che CHID='721'/>"
						+ "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
						+ "  <che CHID='721'/>"
						+ "</message>", "/message/che/work/job/container[@EQID='" + inRehandleContainerId +"']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
						+ "  <che CHID='721'/>"
						+ "</message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
			}

		};
		// Runs this use case against the HPC test configuration.
		template.initAndExecute();
	}

    /**
     * Auto rehandle of the top containers above a twin pick, cancelling the first rehandle,
     * completing the second one and then cancelling from the dispatch form.
     *
     * @throws IOException if an IO Errors occurs
     */
    @Test
    public void testRmgWorkFlowAutoRehandleMoveTopContainerAndCancelUseCase15() throws IOException {
        CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                prepareChe(context, true, CheKind.RTG);
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                joblistRMG(liftChe.getShortName(), context);
                // The twin pick sits in tier 1 of rows MC10517 and MC10717; the containers placed
                // in tiers 2 and 3 below are what force the auto rehandle steps.
                prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");
                // TEST0000003 moves onto tier 2 above the first pick, and TEST0000005 is added on
                // tier 3, so the stack over MC10517 is two deep and is rehandled top down.
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
                assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10717.2");
                assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);


                // The twin work instructions for containers 3 and 4 get MC10112.1 and MC10312.1 as
                // their planned rehandle slots.
                WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1", WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", context);
                // The numeric arguments 9997L, 4L and 1L for container 4 and 9998L, 5L and 1L here
                // must not clash with the ids used by the twin work instruction holders.
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10517.3");
                assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, context);

                prepareTrucks(context, "720");
                assertReceiveJobOnTruck(context);
                assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");


                assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000005");
                // Passing FORM_AUTO_REHANDLE with TEST0000005 at MC10517.3 expects the cancel to
                // keep the rehandle form open and move on to TEST0000003, while the job target
                // stays the twin pair TEST0000002 TEST0000001.
                assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000005", "MC10517.3", "TEST0000003", "TEST0000002 TEST0000001");

                // Completing the rehandle of TEST0000003 to MC10117.2 should bring up TEST0000004
                // as the next container to rehandle, since it sits above the other twin pick at
                // MC10717.
                assertAutoReHandleSecondContainer(context, "TEST0000003", "MC10117.2", "TEST0000004");
                // The second call passes FORM_DISPATCH with null container, position and target,
                // so the cancel here is expected to leave the rehandle flow and return the
                // dispatch form.
                assertFirstAutoRehandleCancel(context, "FORM_DISPATCH", null, null, null, null);
                placeContainerOnTruck("", "", context);
            }


            // Action 'A' on the job list for TEST0000002 should switch the CHE to the auto
            // rehandle form and offer TEST0000005, the top of the stack over that pick.
            private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
                String inputMsg2 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721' action='A'>" +
                        "    <container EQID='" + inSelContainer + "'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                // Message 2609 polls the current state of CHE 721; each poll below checks a
                // separate XPath against a fresh response.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);


                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']",
                        inContext); // EQID is shown here

                // The job target must still name both twin containers after the rehandle starts,
                // proving the twin pick was not split.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
            }



            // Action 'C' completes the rehandle with PPOS as the chosen slot; the form stays
            // FORM_AUTO_REHANDLE while containers are still left above a pick.
            private void assertAutoReHandleSecondContainer(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos, String inNextRehandledContainerId) throws Exception {
                String inputMsg2 = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                        "  <che CHID='721' action='C'>" +
                        "    <container EQID='" + inRehandledContainerId + "'>" +
                        "      <position PPOS='" + inRehandlePos + "'/>" +
                        "    </container> " +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//container[@EQID='" + inNextRehandledContainerId + "']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//displayMsg[text()=\"No Error\"]", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
                TestCase.assertNotNull(container);
                // The container's slot is read back from the domain model, so this checks that the
                // completion really moved it and not just what the form shows.
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals(inRehandlePos, locSlot);

            }
        };
        template.initAndExecute();

    }



    /**
     * Auto rehandle of the top containers above a twin pick, cancelling two rehandles in a row
     * and then completing the last one, which leads to the dispatch form.
     *
     * @throws IOException if an IO Errors occurs
     */
    @Test
    public void testRmgWorkFlowAutoRehandleMoveTopContainerAndCancelUseCase16() throws IOException{
        CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                prepareChe(context, true, CheKind.RTG);
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                joblistRMG(liftChe.getShortName(), context);
                prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
                assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10717.2");
                assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);


                WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1", WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", context);
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10517.3");
                assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, context);

                prepareTrucks(context, "720");
                assertReceiveJobOnTruck(context);
                assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");


                assertAutoReHandleFirstContainer(context , "TEST0000002", "TEST0000005");
                // Two cancels in a row walk the stack top down: cancelling TEST0000005 at tier 3
                // offers TEST0000003 at tier 2, then cancelling that offers TEST0000004 over the
                // other pick.
                assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000005",  "MC10517.3", "TEST0000003", "TEST0000002 TEST0000001");
                assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000003",  "MC10517.2", "TEST0000004", "TEST0000002 TEST0000001");
                // With TEST0000004 moved to MC10118.1 no container is left above either pick, so
                // completion must lead to the dispatch form.
                assertCompleteRehandle(context , "TEST0000004", "MC10118.1");
                placeContainerOnTruck("", "", context);
            }

            private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
                String inputMsg2 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721' action='A'>" +
                        "    <container EQID='" + inSelContainer + "'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);


                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']",
                        inContext); // EQID is shown here

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
            }

            // Unlike the second rehandle in the earlier test, this completion is the last one and
            // expects FORM_DISPATCH, with both twin containers listed.
            private void assertCompleteRehandle(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos) throws Exception {
                String inputMsg2 = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                        "  <che CHID='721' action='C'>" +
                        "    <container EQID='" + inRehandledContainerId + "'>" +
                        "      <position PPOS='" + inRehandlePos + "'/>" +
                        "    </container> " +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_DISPATCH']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//container[@EQID='TEST0000002']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//displayMsg[text()=\"No Error\"]", inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals(inRehandlePos, locSlot);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // After the last rehandle the CHE must be laden to the row and working, which
                // confirms it went back to the twin pick rather than staying idle.
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

            }
        };
        template.initAndExecute();

    }

    /**
     * Use case 19: CHE 721 with truck 720.
     * Select the first container in auto-rehandle, cancel the auto-rehandle twice, then cancel back to dispatch.
     */
    @Test
    public void testRmgWorkFlowAutoRehandleMoveTopContainerAndCancelUseCase19() throws IOException {
        CacheTemplate template =
                new CacheTemplate(TestConfiguration.HPC) {
                    @Override
                    protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                        IEcn4Context context = inBootstrap.getContext();
                        // Sets up CHE 721 as an RTG kind. The boolean argument is passed as true,
                        // and this has to happen before the CHE is looked up by natural key.
                        prepareChe(context,true, CheKind.RTG);

                        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                        TestCase.assertNotNull(liftChe);
                        joblistRMG(liftChe.getShortName(), context);
                        //has 2 containers under truck, select top container
                        prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");
                        //make the 1st container top
                        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
                        assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

                        // 9997L must match WORK_INSTRUCTION_KEY_HOLDER_4 so the twin setup below
                        // finds this instruction. Container 4 sits at tier 2 of row MC10717, above
                        // a load container at tier 1.
                        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10717.2");
                        assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);

                        // Pairs instructions 3 and 4 as twins. This has to run after both
                        // instructions exist.
                        WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1", WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", context);

                        // Container 5 goes to tier 3 of MC10717, on top of container 4. Once 3 is
                        // dealt with, 5 is the next container to rehandle.
                        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10717.3");
                        assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, context);
                        prepareTrucks(context, "720");
                        assertReceiveJobOnTruck(context);
                        assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");
                        // Selecting TEST0000002 should start auto-rehandle with TEST0000003 as the
                        // first container to move, since 3 sits on top of it.
                        assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000003");

                        // Cancels the current auto-rehandle step. Each cancel should bring up the
                        // next rehandle candidate: the cancelled container keeps its slot, and the
                        // target list stays the two containers under the truck. After cancelling 3
                        // at MC10517.2 the next candidate is 5.
                        assertFirstAutoRehandleCancel(context,"FORM_AUTO_REHANDLE","TEST0000003","MC10517.2","TEST0000005","TEST0000002 TEST0000001");
                        // A second cancel, this time on container 5 at MC10717.3, which should
                        // offer container 4. Both cancels run before the final cancel to dispatch,
                        // so the order of these calls matters.
                        assertFirstAutoRehandleCancel(context,"FORM_AUTO_REHANDLE","TEST0000005","MC10717.3","TEST0000004","TEST0000002 TEST0000001");


                        // With no more candidates, a cancel is expected to return to
                        // FORM_DISPATCH. The null arguments mean no container, slot, next
                        // container or target is checked.
                        assertFirstAutoRehandleCancel(context,"FORM_DISPATCH",null,null,null,null);

                        // Empty arguments are given because no specific container or slot is
                        // asserted once the flow is back at dispatch.
                        placeContainerOnTruck("", "", context);
                    }

                    // Sends a job-list selection (type 2630, action A) and expects the
                    // auto-rehandle form. Then it polls with type 2609 to check that there is no
                    // error, that the given container is the rehandle job, and that the target is
                    // the two load containers.
                    private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
                        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                                "  <che CHID='721' action='A'>" +
                                "    <container EQID='" + inSelContainer + "'/>" +
                                "  </che>" +
                                "</message>";
                        assertMessageRequestResponseXPath(inputMsg,
                                "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

                        // Each 2609 message is a separate poll. The three checks do not depend on
                        // each other's responses.
                        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                                "//displayMsg[contains(.,'No Error')]", inContext);
                        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                                "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']", inContext);
                        //Assert the target 2 containers behind the rehandled container
                        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                                "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);

                    }
                };
        // initAndExecute runs execute() against the HPC test configuration. Any exception thrown
        // inside execute() fails the test.
        template.initAndExecute();
    }

    /**
     * Use case 20: CHE 721 with truck 720.
     * Select the first container in auto-rehandle, rehandle the two containers above it, then cancel back to dispatch.
     */
    @Test
    public void testRmgWorkFlowAutoRehandleMoveTopContainerAndCancelUseCase20() throws IOException {
        CacheTemplate template =
                new CacheTemplate(TestConfiguration.HPC) {
                    @Override
                    protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                        IEcn4Context context = inBootstrap.getContext();
                        prepareChe(context,true, CheKind.RTG);

                        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                        TestCase.assertNotNull(liftChe);
                        joblistRMG(liftChe.getShortName(), context);
                        //has 2 containers under truck, select top container
                        prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");
                        //make the 1st container top
                        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
                        assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

                        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10717.2");
                        assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);

                        WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1", WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", context);

                        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10717.3");
                        assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, context);
                        prepareTrucks(context, "720");
                        assertReceiveJobOnTruck(context);
                        assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");
                        assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000003");
                        // Action C confirms rehandling container 3 to MC10117.1. The next
                        // candidate should then be 5.
                        assertAutoReHandleSecondContainer(context,"TEST0000003","MC10117.1","TEST0000005");
                        // Container 5 goes to MC10117.2, tier 2 on top of 3 in the same row. After
                        // this, 4 should be offered.
                        assertAutoReHandleSecondContainer(context,"TEST0000005","MC10117.2","TEST0000004");

                        // Cancelling here, after the two rehandles, should still return to
                        // dispatch.
                        assertFirstAutoRehandleCancel(context,"FORM_DISPATCH",null,null,null,null);

                        placeContainerOnTruck("", "", context);
                    }

                    private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
                        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                                "  <che CHID='721' action='A'>" +
                                "    <container EQID='" + inSelContainer + "'/>" +
                                "  </che>" +
                                "</message>";
                        assertMessageRequestResponseXPath(inputMsg,
                                "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

                        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                                "//displayMsg[contains(.,'No Error')]", inContext);
                        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                                "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']", inContext);
                        //Assert the target 2 containers behind the rehandled container
                        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                                "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);

                    }

                    // Confirms the rehandle of one container to inRehandlePos and expects
                    // inNextRehandledContainerId as the next job. It then reads the container back
                    // to check that its slot really changed.
                    private void assertAutoReHandleSecondContainer(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos, String inNextRehandledContainerId) throws Exception {
                        String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                                "  <che CHID='721' action='C'>" +
                                "    <container EQID='" + inRehandledContainerId + "'>" +
                                "      <position PPOS='" + inRehandlePos + "'/>" +
                                "    </container>" +
                                "   </che>" +
                                "</message>";
                        //Perform re-handling the current container
                        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                        //Assert there is a re-handling recommended job
                        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                                "//container[@EQID='" + inNextRehandledContainerId + "']", inContext);
                        // This checks for an exact text match, unlike the contains() check used in
                        // assertAutoReHandleFirstContainer.
                        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                                "//displayMsg[text()=\"No Error\"]", inContext);
                        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                                "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
                        // This reloads the domain object so the check uses the stored position
                        // rather than only the response XML.
                        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
                        TestCase.assertNotNull(container);
                        // getPosition() is assumed to be non-null for a container that has just
                        // been rehandled. A null position would throw here instead of failing the
                        // assertion.
                        String locSlot = container.getPosition().getLocSlot();
                        TestCase.assertEquals(inRehandlePos, locSlot);
                    }

                };
        template.initAndExecute();
    }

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

  @Test
  public void testRmgWorkFlowAutoRehandleMoveTopContainerAndCancelUseCase23() throws IOException {
    CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        //Send message to set up CHE 721
        prepareChe(context,true, CheKind.RTG);

        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);
        joblistRMG(liftChe.getShortName(), context);
        //Prepare first 2 Loads
        prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");
        //Update container position
        DomainModelTestUtil.updateContainerPosition(RMGTwinJobListWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
        assertContainerPlan(RMGTwinJobListWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_3, true, context);
        //Create the 4th container and its work instruction
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10717.2");
        assertContainerPlan(RMGTwinJobListWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_4, true, context);

        // The twin pairing has to come after both work instructions exist, since it looks them up
        // through the key holders. The third container's instruction is reached through
        // WORK_INSTRUCTION_KEY_HOLDER_3.
        WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1",
                WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", context);

        // Container 5 at tier 3 sits above container 4 at tier 2 in row MC10717, so it must be
        // re-handled before container 4.
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10717.3");
        assertContainerPlan(RMGTwinJobListWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_5, true, context);
        //Prepare Trucks
        prepareTrucks(context, "720");
        assertReceiveJobOnTruck(context);
        //Drive Empty to Row
        assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");

        // Selecting TEST0000002 from the job list must open the auto re-handle form with
        // TEST0000003 as the blocker. The twin target "TEST0000002 TEST0000001" stays unchanged
        // throughout.
        assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000003");

        // Cancelling the first re-handle keeps the auto re-handle form open and moves on to the
        // next blocker, TEST0000005.
        assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000003",
                "MC10517.2", "TEST0000005", "TEST0000002 TEST0000001");
        //Cancel the re-handling of first container and auto re-handle the second container
        assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000005",  "MC10717.3",
                "TEST0000004",  "TEST0000002 TEST0000001");

        // Container 4 is the last blocker, so completing it to MC10118.1 must end on the dispatch
        // form.
        assertCompleteRehandle(context, "TEST0000004", "MC10118.1");
        //Place the container on the truck
        placeContainerOnTruck("", "", context);
      }

      // Helper methods live inside each anonymous template, so each test keeps its own copy. A
      // change to one copy does not reach the other.
      private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='721' action='A'>" +
                "    <container EQID='" + inSelContainer + "'/>" +
                "  </che>" +
                "</message>";
        // The 2630 request with action A on FORM_JOB_LIST selects the load. The reply form must
        // switch to FORM_AUTO_REHANDLE, not dispatch.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "//displayMsg[contains(.,'No Error')]", inContext);


        // Each 2609 request reads the current CHE state again. These checks must follow the form
        // change, or they see the job list state.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']", inContext);

        // The target stays pinned to the twin pair, whichever blocker is being moved.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']",
                inContext);
      }

      // Completes the last re-handle and checks both sides of the change: the reply messages, and
      // the domain model afterwards.
      private void assertCompleteRehandle(IEcn4Context inContext,
                                          String inRehandledContainerId,
                                          String inRehandlePos) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                "  <che CHID='721' action='C'>" +
                "    <container EQID='" + inRehandledContainerId + "'>" +
                "      <position PPOS='" + inRehandlePos + "'/>" +
                "    </container> " +
                "  </che>" +
                "</message>";
        // Completing the final blocker returns to FORM_DISPATCH. Both twin containers must still
        // appear in the work.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "//container[@EQID='TEST0000001']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "//container[@EQID='TEST0000002']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "//displayMsg[text()=\"No Error\"]", inContext);

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                ContainerNaturalKey.get(inRehandledContainerId), inContext);
        TestCase.assertNotNull(container);
        // The container's stored slot must equal the PPOS sent, which proves the move was written
        // to the model.
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals(inRehandlePos, locSlot);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();
        // After the last re-handle the CHE must be laden to row and working, ready to place the
        // twin load on the truck.
        TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
      }
    };

    // initAndExecute sets up a fresh cache and runs execute. Nothing is asserted until it is
    // called.
    template.initAndExecute();
  }

  @Test
  public void testRmgWorkFlowAutoRehandleMoveTopContainerAndCancelUseCase24() throws IOException {
    CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        //Send message to set up CHE 721
        prepareChe(context,true, CheKind.RTG);

        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);
        joblistRMG(liftChe.getShortName(), context);
        //Prepare first 2 Loads
        prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");
        //Update container position
        DomainModelTestUtil.updateContainerPosition(RMGTwinJobListWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
        assertContainerPlan(RMGTwinJobListWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_3, true, context);
        //Create the 4th container and its work instruction
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10717.2");
        assertContainerPlan(RMGTwinJobListWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_4, true, context);

        WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1",
                WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", context);

        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10717.3");
        assertContainerPlan(RMGTwinJobListWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_5, true, context);
        //Prepare Trucks
        prepareTrucks(context, "720");
        assertReceiveJobOnTruck(context);
        //Drive Empty to Row
        assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");

        // Use case 24 follows the same setup as use case 23 and diverges only after the first
        // cancel.
        assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000003");

        assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000003",
                "MC10517.2", "TEST0000005", "TEST0000002 TEST0000001");

        // Completing TEST0000005 to MC10117.2 leaves TEST0000004 still blocking, so the re-handle
        // form stays open.
        assertAutoReHandleSecondContainer(context, "TEST0000005", "MC10117.2",
                "TEST0000004");
        //Cancel the re-handle and return to the dispatch form
        assertFirstAutoRehandleCancel(context, "FORM_DISPATCH", null, null, null, null);
        //Place the container on the truck
        placeContainerOnTruck("", "", context);
      }

      private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='721' action='A'>" +
                "    <container EQID='" + inSelContainer + "'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "//displayMsg[contains(.,'No Error')]", inContext);


        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']",
                inContext);
      }

      // Unlike assertCompleteRehandle, this expects the form to stay FORM_AUTO_REHANDLE and the
      // next blocker to be offered.
      private void assertAutoReHandleSecondContainer(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos, String inNextRehandledContainerId) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                "  <che CHID='721' action='C'>" +
                "    <container EQID='" + inRehandledContainerId + "'>" +
                "      <position PPOS='" + inRehandlePos + "'/>" +
                "    </container> " +
                "  </che>" +
                "</message>";
        // The reply must remain on the re-handle form because a further blocker is still stacked
        // above the load.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
        //RE-HANDLE another container

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "//container[@EQID='" + inNextRehandledContainerId + "']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "//displayMsg[text()=\"No Error\"]", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']",
                inContext);
        // The moved container's slot is checked after the message round trip, so the stored
        // position, not only the reply, reflects the PPOS.
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                ContainerNaturalKey.get(inRehandledContainerId), inContext);
        TestCase.assertNotNull(container);
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals(inRehandlePos, locSlot);
      }
    };

    template.initAndExecute();
  }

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

  /**
   * Twin RMG & Twin Container multiple rehandles while on dispatch test
   *
   * @throws IOException
   */
  @Test
  public void testMultipleRehandlesWhileOnTwinRmgDispatchCase27() throws IOException {
    new CacheTemplate(TestConfiguration.HPC) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // The CHE is set up as an RTG, but joblistRMG then drives the RMG job-list flow under test
        // through the same CHE 721.
        prepareChe(context, true, CheKind.RTG);
        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);
        joblistRMG(liftChe.getShortName(), context);
        // Containers TEST0000001 and TEST0000002 are created as the twin load pair at the bottom
        // of rows MC10517 and MC10717, tier 1; every rehandle in this test is for them.
        prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");
        /*
         * Prepare twinWorkInstructions for the first twin pair
         */
        /*
        Moving ctr3 row: MC10517
         */
        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);

        // Each moved or created container must keep a plan, or it would not appear as a rehandle
        // candidate with a work instruction.
        assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10717.2");
        assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);

        // Pairing ctr3 with ctr4 as twins makes each rehandle in one row pull in its twin in the
        // parallel row.
        WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1",
                                                     WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", context);
        /*
         * Prepare twinWorkInstructions for the second twin pair
         */

        /*
        Creating ctr5 in row: MC10517
         */
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10517.3");
        assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, context);

        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9999L, 6L, 1L, CONTAINER_NATURAL_KEY_6, "MC10717.3");
        assertContainerPlan(CONTAINER_NATURAL_KEY_6, true, context);

        // The second twin pair, ctr5 and ctr6, sits one tier above the first, so the blockers come
        // off top-down: 5/6 before 3/4.
        WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_5, "MC09910.1",
                                                     WORK_INSTRUCTION_KEY_HOLDER_6, "MC10010.1", context);

        // A truck is needed because the rehandles are raised while the RMG is on dispatch for
        // truck 720.
        prepareTrucks(context, "720");
        assertReceiveJobOnTruck(context);
        // Driving empty to both slots of the twin target puts the CHE at the rows where the
        // blocked containers are stacked.
        assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");

        // Selecting TEST0000002 triggers a rehandle of TEST0000005, placed at MC10517.3 above ctr3
        // at MC10517.2 in the same row.
        assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000005");

        // Case 27 confirms TEST0000005 to MC10117.1 first, so TEST0000003 becomes the next
        // blocker; only after that are the remaining rehandles cancelled.
        assertAutoReHandleSecondContainer(context, "TEST0000005", "MC10117.1", "TEST0000003");
        // Each cancel names the container being cancelled, its current slot, the next expected
        // blocker and the twin target, which must stay "TEST0000002 TEST0000001" throughout.
        assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000003", "MC10517.2", "TEST0000006", "TEST0000002 TEST0000001");
        // The next blocker is TEST0000004 in the twin row MC10717; it matches ctr3's partner from
        // the first twin pair.
        assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000006", "MC10717.3", "TEST0000004", "TEST0000002 TEST0000001");
        // A final cancel with null arguments is expected to return the CHE to FORM_DISPATCH once
        // no rehandle is pending.
        assertFirstAutoRehandleCancel(context, "FORM_DISPATCH", null, null, null, null);
        // Empty strings are passed as placement arguments, so this step runs without choosing a
        // specific container or position.
        placeContainerOnTruck("", "", context);

      }
      private void assertAutoReHandleFirstContainer(IEcn4Context inContext,
                                                                        String inSelContainer,
                                                                        String inRehandleContainerId)
              throws Exception {
        // A 2630 request from FORM_JOB_LIST with action 'A' selects the given container; the
        // response is expected to switch to FORM_AUTO_REHANDLE, meaning the selected container is
        // blocked and the system has opened a rehandle step.
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>"
                          + "  <che CHID='721' action='A'>"
                          + "    <container EQID='" + inSelContainer + "'/>"
                          + "  </che>"
                          + "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);
        // The follow-up 2609 poll must list the container that has to be moved out of the way,
        // which is the one stacked above the selection in the same row.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']", inContext);
        // Assert the rehandle job target
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
      }

      private void assertAutoReHandleSecondContainer(IEcn4Context inContext,
                                                     String inRehandledContainerId,
                                                     String inRehandlePos,
                                                     String inNextRehandledContainerId)
              throws Exception {
        // Action 'C' confirms the rehandle of the given container to the slot in PPOS; the form
        // staying FORM_AUTO_REHANDLE means another blocking container still has to be moved.
        String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>"
                          + "  <che CHID='721' action='C'>"
                          + "    <container EQID='" + inRehandledContainerId + "'>" +
                          "      <position PPOS='" + inRehandlePos + "'/>" +
                          "    </container> " +
                          "  </che>"
                          + "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
        // After the first rehandle is confirmed, the next blocker must appear in the job, so the
        // rehandles are chained one container at a time.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                "//container[@EQID='" + inNextRehandledContainerId + "']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                "//displayMsg[text()=\"No Error\"]", inContext);
        // Assert the rehandle job target is unchanged
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);

        // Assert the position of the rehandled container.
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
        TestCase.assertNotNull(container);
        // The container's slot must equal the PPOS that was sent, so the confirm moved it to the
        // requested position and not to a system-chosen one.
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals(inRehandlePos, locSlot);
      }
    }.initAndExecute();
  }

  /**
   * Twin RMG & Twin Container multiple rehandles while on dispatch test
   *
   * @throws IOException
   */
  @Test
  public void testMultipleRehandlesWhileOnTwinRmgDispatchCase28() throws IOException {
    new CacheTemplate(TestConfiguration.HPC) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        prepareChe(context, true, CheKind.RTG);
        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);
        joblistRMG(liftChe.getShortName(), context);
        prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");
        /*
         * Prepare twinWorkInstructions for the first twin pair
         */
        /*
        Moving ctr3 row: MC10517
         */
        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);

        assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10717.2");
        assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);

        WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1",
                                                     WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", context);
        /*
         * Prepare twinWorkInstructions for the second twin pair
         */

        /*
        Creating ctr5 in row: MC10517
         */
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10517.3");
        assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, context);

        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9999L, 6L, 1L, CONTAINER_NATURAL_KEY_6, "MC10717.3");
        assertContainerPlan(CONTAINER_NATURAL_KEY_6, true, context);

        WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_5, "MC09910.1",
                                                     WORK_INSTRUCTION_KEY_HOLDER_6, "MC10010.1", context);

        prepareTrucks(context, "720");
        assertReceiveJobOnTruck(context);
        assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");

        assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000005");

        // Case 28 reverses the order of case 27: TEST0000005 is cancelled before any confirm,
        // which must still bring TEST0000003 up as the next blocker.
        assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000005", "MC10517.3", "TEST0000003", "TEST0000002 TEST0000001");

        // The rehandle of TEST0000003 is then confirmed to MC10117.2 and TEST0000006 must follow,
        // so a cancel earlier in the chain does not stop later confirms.
        assertAutoReHandleSecondContainer(context, "TEST0000003", "MC10117.2", "TEST0000006");

        // TEST0000006 still sits at MC10717.3 because no confirm has moved it, so the cancel names
        // that slot.
        assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000006", "MC10717.3", "TEST0000004", "TEST0000002 TEST0000001");
        assertFirstAutoRehandleCancel(context, "FORM_DISPATCH", null, null, null, null);
        placeContainerOnTruck("", "", context);

      }
      private void assertAutoReHandleFirstContainer(IEcn4Context inContext,
                                                    String inSelContainer,
                                                    String inRehandleContainerId)
              throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>"
                          + "  <che CHID='721' action='A'>"
                          + "    <container EQID='" + inSelContainer + "'/>"
                          + "  </che>"
                          + "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']", inContext);
        // Assert the rehandle job target
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
      }

      private void assertAutoReHandleSecondContainer(IEcn4Context inContext,
                                                     String inRehandledContainerId,
                                                     String inRehandlePos,
                                                     String inNextRehandledContainerId)
              throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>"
                          + "  <che CHID='721' action='C'>"
                          + "    <container EQID='" + inRehandledContainerId + "'>" +
                          "      <position PPOS='" + inRehandlePos + "'/>" +
                          "    </container> " +
                          "  </che>"
                          + "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                "//container[@EQID='" + inNextRehandledContainerId + "']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                "//displayMsg[text()=\"No Error\"]", inContext);
        // Assert the rehandle job target is unchanged
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);

        // Assert the position of the rehandled container.
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
        TestCase.assertNotNull(container);
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals(inRehandlePos, locSlot);
      }
    }.initAndExecute();
  }

    /**
     * Case 29: TEST0000005 and TEST0000003 are confirmed through the cancel-style helper.
     * TEST0000006 is confirmed with a position, and dispatch follows.
     */
    @Test
    // HP multiple rehandles when rmg is on twin dispatch
    // dual-cycle vessel load. pick the shorter lift move, drive as empty from lane
    // and pick to row.
    public void testMultipleRehandlesWhileOnTwinRmgDispatchCase29() throws IOException {
        CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareChe(context, true, CheKind.RTG);
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                joblistRMG(liftChe.getShortName(), context);
                prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");
                // Moving TEST0000003 to tier 2 of MC10517 and creating TEST0000005 at tier 3
                // stacks two containers over the MC10517.1 pick. TEST0000004 and TEST0000006 do
                // the same over MC10717.1. This stacking is what forces the rehandles checked
                // below, and the expected order is top tier first: 5, then 3, then 6, then 4.
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
                assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);
                // The ids 9997, 9998 and 9999 must match WORK_INSTRUCTION_KEY_HOLDER_4, _5 and _6.
                // Otherwise prepareTwinWorkInstructions pairs work instructions that do not belong
                // to these containers.
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10717.2");
                assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);
                // Pairs the rehandled containers 3 and 4 as twins with their own targets.
                // Containers 5 and 6 are paired at line 63. The rehandles therefore run while the
                // RMG is on twin dispatch.
                WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1", WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", context);
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10517.3");
                assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, context);
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9999L, 6L, 1L, CONTAINER_NATURAL_KEY_6, "MC10717.3");
                assertContainerPlan(CONTAINER_NATURAL_KEY_6, true, context);
                WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_5, "MC09910.1", WORK_INSTRUCTION_KEY_HOLDER_6, "MC10010.1", context);
                prepareTrucks(context, "720");
                assertReceiveJobOnTruck(context);
                assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");
                // Selecting TEST0000002 from the job list must open the rehandle form for
                // TEST0000005. That container is the topmost one over the lift slot, not the
                // container selected.
                assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000005");
                // rehandled TEST0000005, now TEST0000003 will be rehandled
                assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000005", "MC10517.3", "TEST0000003", "TEST0000002 TEST0000001");
                // rehandled TEST0000003, now TEST0000006 will be rehandled
                assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000003", "MC10517.2", "TEST0000006", "TEST0000002 TEST0000001");
                // rehandled TEST0000006 and move on
                assertAutoReHandleSecondContainer(context, "TEST0000006", "MC10118.1", "TEST0000004");
                // Once the last rehandle is confirmed, the form must be FORM_DISPATCH. The null
                // arguments skip the container, position and target checks.
                assertFirstAutoRehandleCancel(context, "FORM_DISPATCH", null, null, null, null);
                placeContainerOnTruck("", "", context);
            }


            private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' " +
                        "MSID='8'>" +
                        "  <che CHID='721' action='A'>" +
                        "    <container EQID='" + inSelContainer + "'/>" +
                        "  </che>" +
                        "</message>";
                // Action 'A' on FORM_JOB_LIST is expected to answer with FORM_AUTO_REHANDLE rather
                // than a dispatch, because the selected container is buried.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                // Each 2609 request is a separate round trip for CHE 721. Every XPath is checked
                // against a fresh response, not one shared document.
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
            }

            // Confirms a rehandle with action 'C' and an explicit PPOS. The response must stay on
            // FORM_AUTO_REHANDLE and offer the next container, so this is only valid when at least
            // one more rehandle remains.
            private void assertAutoReHandleSecondContainer(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos, String inNextRehandledContainerId) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' " +
                        "MSID='8'>" +
                        "  <che CHID='721' action='C'>" +
                        "    <container EQID='" + inRehandledContainerId + "'>" +
                        "      <position PPOS='" + inRehandlePos + "'/>" +
                        "    </container>" +
                        "   </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//container[@EQID='" + inNextRehandledContainerId + "']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//displayMsg[text()=\"No Error\"]", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
                // The server reply alone is not enough: the domain object must also have moved to
                // the confirmed slot.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals(inRehandlePos, locSlot);
            }

        };
        // Runs execute above against a fresh HPC cache. All setup and assertions happen inside
        // that call.
        template.initAndExecute();
    }


    /**
     * Case 30: the first three rehandles use the cancel-style helper, and the fourth, TEST0000004,
     * is completed at MC10118.1.
     */
    @Test
    // HP multiple rehandles when rmg is on twin dispatch
    // dual-cycle vessel load. pick the shorter lift move, drive as empty from lane
    // and pick to row.
    public void testMultipleRehandlesWhileOnTwinRmgDispatchCase30() throws IOException {
        CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareChe(context, true, CheKind.RTG);
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                joblistRMG(liftChe.getShortName(), context);
                prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
                assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10717.2");
                assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);
                WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1", WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", context);
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10517.3");
                assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, context);
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9999L, 6L, 1L, CONTAINER_NATURAL_KEY_6, "MC10717.3");
                assertContainerPlan(CONTAINER_NATURAL_KEY_6, true, context);
                WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_5, "MC09910.1", WORK_INSTRUCTION_KEY_HOLDER_6, "MC10010.1", context);
                prepareTrucks(context, "720");

                assertReceiveJobOnTruck(context);
                assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");
                assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000005");

                // rehandled TEST0000005, now TEST0000003 will be rehandled
                assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000005", "MC10517.3", "TEST0000003", "TEST0000002 TEST0000001");
                // Unlike case 29, TEST0000006 goes back to MC10717.3 through the same helper,
                // which leaves TEST0000004 as the final rehandle.
                assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000003", "MC10517.2", "TEST0000006", "TEST0000002 TEST0000001");
                assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000006", "MC10717.3", "TEST0000004", "TEST0000002 TEST0000001");
                // The last rehandle is confirmed here, so the reply must switch to FORM_DISPATCH
                // instead of offering another container.
                assertCompleteRehandle(context, "TEST0000004", "MC10118.1");
                placeContainerOnTruck("", "", context);
            }

            private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' " +
                        "MSID='8'>" +
                        "  <che CHID='721' action='A'>" +
                        "    <container EQID='" + inSelContainer + "'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
            }

            private void assertAutoReHandleSecondContainer(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos, String inNextRehandledContainerId) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' " +
                        "MSID='8'>" +
                        "  <che CHID='721' action='C'>" +
                        "    <container EQID='" + inRehandledContainerId + "'>" +
                        "      <position PPOS='" + inRehandlePos + "'/>" +
                        "    </container>" +
                        "   </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//container[@EQID='" + inNextRehandledContainerId + "']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//displayMsg[text()=\"No Error\"]", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals(inRehandlePos, locSlot);
            }

            // Only valid for the final rehandle. After it, both twins, TEST0000001 and
            // TEST0000002, must appear in the dispatch reply, and the CHE state must have
            // advanced.
            private void assertCompleteRehandle(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' " +
                        "MSID='8'>" +
                        "  <che CHID='721' action='C'>" +
                        "    <container EQID='" + inRehandledContainerId + "'>" +
                        "      <position PPOS='" + inRehandlePos + "'/>" +
                        "    </container>" +
                        "   </che>" +
                        "</message>";
                // Unlike assertAutoReHandleSecondContainer, the expected form here is
                // FORM_DISPATCH. Calling this with rehandles still pending would fail.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//displayMsg[text()=\"No Error\"]", inContext);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals(inRehandlePos, locSlot);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // With all rehandles done, the CHE must be LADEN_TO_ROW and WORKING, ready for the
                // truck placement that follows.
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testMultipleRehandlesWhileOnTwinRmgDispatchCase31() throws IOException {
        CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                prepareChe(context, true, CheKind.RTG);
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);

                joblistRMG(liftChe.getShortName(), context);

                prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");

                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
                assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10717.2");
                assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);

                // Pairs 3 and 4 as twin work instructions. This must run after line 58 creates
                // instruction 9997, or the holder for 4 has nothing to resolve.
                WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1", WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", context);


                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10517.3");
                assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, context);

                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9999L, 6L, 1L, CONTAINER_NATURAL_KEY_6, "MC10717.3");
                assertContainerPlan(CONTAINER_NATURAL_KEY_6, true, context);

                // The second twin pair also depends on lines 64 and 67 having created instructions
                // 9998 and 9999.
                WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_5, "MC09910.1", WORK_INSTRUCTION_KEY_HOLDER_6, "MC10010.1", context);

                prepareTrucks(context, "720");

                assertReceiveJobOnTruck(context);

                assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");

                // Selecting TEST0000002 must open the auto rehandle form with TEST0000005 offered
                // first.
                assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000005");

                assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000005", "MC10517.3", "TEST0000003", "TEST0000002 TEST0000001");


                // The rehandles chain in a fixed order: completing 3 offers 6, and completing 6
                // offers 4. Reordering these calls breaks the expected next container.
                assertAutoReHandleSecondContainer(context, "TEST0000003", "MC10117.2", "TEST0000006");

                assertAutoReHandleSecondContainer(context, "TEST0000006", "MC10118.1", "TEST0000004");

                // TEST0000004 is the last container to rehandle, so completing it must leave the
                // rehandle flow.
                assertCompleteRehandle(context, "TEST0000004", "MC10118.1");

                // Runs only after the rehandles finish and the CHE is back on the dispatch form.
                placeContainerOnTruck("", "", context);
            }

            private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721' action='A'>" +
                        "    <container EQID='" + inSelContainer + "'/>" +
                        "  </che></message>";
                // The reply must stay on FORM_AUTO_REHANDLE, showing that the selected container
                // still needs a rehandle first.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/></message>", "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']", inContext);

                // The job target stays the twin pair TEST0000002 TEST0000001 while rehandles are
                // in progress.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/></message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
            }

            // Completes one rehandle at inRehandlePos, then checks that inNextRehandledContainerId
            // is offered and the container's stored slot changed.
            private void assertAutoReHandleSecondContainer(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos, String inNextRehandledContainerId) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                        "  <che CHID='721' action='C'>" +
                        "    <container EQID='" + inRehandledContainerId + "'>" +
                        "      <position PPOS='" + inRehandlePos + "'/>" +
                        "    </container> " +
                        "  </che></message>";
                // A form id of FORM_AUTO_REHANDLE in the reply means more rehandles remain, unlike
                // the last step, which expects FORM_DISPATCH.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/></message>", "//container[@EQID='" + inNextRehandledContainerId + "']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);

                // Each intermediate rehandle must leave the original twin target unchanged.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/></message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);


                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
                TestCase.assertNotNull(container);
                // Checks the domain model, not only the reply, so a move that is acknowledged but
                // not stored still fails.
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals(inRehandlePos, locSlot);

            }

            // Final rehandle. Unlike the second-container helper, it expects the flow to hand back
            // to dispatch with both twin containers in the work.
            private void assertCompleteRehandle(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                        "  <che CHID='721' action='C'>" +
                        "    <container EQID='" + inRehandledContainerId + "'>" +
                        "      <position PPOS='" + inRehandlePos + "'/>" +
                        "    </container> " +
                        "  </che></message>";
                // FORM_DISPATCH here is what signals that no further rehandle is pending.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/></message>", "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/></message>", "//container[@EQID='TEST0000002']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);


                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals(inRehandlePos, locSlot);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // Once the blockers are cleared, the CHE must move on to carrying the twin load to
                // the row while staying WORKING.
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

            }
        };

        // execute runs only through initAndExecute on the template, so the assertions above run in
        // the configured HPC cache context.
        template.initAndExecute();
    }

    @Test
    public void testMultipleRehandlesWhileOnTwinRmgDispatchCase32() throws IOException {
        // The whole scenario runs inside one cache template, so all state set up below lives only
        // for this execute call.
        CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareChe(context, true, CheKind.RTG);
                Che liftChe721 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe721);

                joblistRMG(liftChe721.getShortName(), context);

                // The two load containers sit at tier 1 of the same rows, so anything placed at
                // tier 2 or 3 of those rows must be rehandled before they can be lifted.
                prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");
                // Moving container 3 onto MC10517.2 puts it directly above the first load
                // container, making it the second box to rehandle in that row.
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
                assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10717.2");
                assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);

                // Pairing 3 and 4 as twins gives them planned positions elsewhere; this must
                // follow the creation of both containers, since the pairing needs their work
                // instructions.
                WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1", WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", context);

                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10517.3");
                assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, context);

                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9999L, 6L, 1L, CONTAINER_NATURAL_KEY_6, "MC10717.3");
                assertContainerPlan(CONTAINER_NATURAL_KEY_6, true, context);

                // Containers 5 and 6 sit at tier 3, above 3 and 4, so they are dug out first; that
                // order drives the expected sequence in the assertions below.
                WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_5, "MC09910.1", WORK_INSTRUCTION_KEY_HOLDER_6, "MC10010.1", context);

                prepareTrucks(context, "720");

                assertReceiveJobOnTruck(context);

                assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");

                // Order matters: 5 is rehandled first, then 3 is expected next, then cancelling
                // the auto-rehandle form must move on to 6, and finally 4 completes the dig-out.
                assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000005");
                assertAutoReHandleSecondContainer(context, "TEST0000005", "MC10117.1", "TEST0000003");
                assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000003", "MC10517.2", "TEST0000006", "TEST0000002 TEST0000001");
                assertAutoReHandleSecondContainer(context, "TEST0000006", "MC10118.1", "TEST0000004");
                assertCompleteRehandle(context, "TEST0000004", "MC10118.1");
                // Empty arguments send no container ids; this final call runs after the rehandles
                // and is not followed by any assertion.
                placeContainerOnTruck("", "", context);
            }

            // Selecting a load container on the job list while boxes are stacked on it must switch
            // the client to the auto-rehandle form rather than dispatch.
            private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" + "  <che CHID='721' action='A'>" + "    <container EQID='" + inSelContainer + "'/>" + "  </che>" + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                // Each 2609 poll checks one part of the same pending reply; the target stays the
                // twin load pair throughout the rehandles.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/></message>",
                        "//displayMsg[contains(.,'No Error')]", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/></message>",
                        "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/></message>",
                        "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
            }

            // Confirms one rehandle: the form must stay on auto-rehandle, offer the next container
            // to move, and the moved container's slot must equal the confirmed position.
            private void assertAutoReHandleSecondContainer(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos, String inNextRehandledContainerId) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" + "  <che CHID='721' action='C'>" + "    <container EQID='" + inRehandledContainerId + "'>" + "      <position PPOS='" + inRehandlePos + "'/>" + "    </container>" + "   </che>" + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/></message>",
                        "//container[@EQID='" + inNextRehandledContainerId + "']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/></message>",
                        "//displayMsg[text()=\"No Error\"]", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/></message>",
                        "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
                TestCase.assertNotNull(container);
                String locSlot=container.getPosition().getLocSlot();
                TestCase.assertEquals(inRehandlePos, locSlot);
            }

            // Differs from the second-container check in that the last rehandle must leave the
            // form and return to dispatch, showing both load containers again.
            private void assertCompleteRehandle(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" + "  <che CHID='721' action='C'>" + "    <container EQID='" + inRehandledContainerId + "'>" + "      <position PPOS='" + inRehandlePos + "'/>" + "    </container>" + "   </che>" + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/></message>",
                        "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/></message>",
                        "//displayMsg[text()=\"No Error\"]", inContext);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
                TestCase.assertNotNull(container);
                String locSlot=container.getPosition().getLocSlot();
                TestCase.assertEquals(inRehandlePos, locSlot);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();

                // After the last rehandle the machine must be back on its load job, laden toward
                // the row and still working, not idle.
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }


        };
        template.initAndExecute();
    }

  // Tests multiple rehandles while on twin RMG dispatch, cancelling the last rehandle (case 33)
  @Test
  public void testMultipleRehandlesWhileOnTwinRmgDispatchCase33() throws IOException {
    // Each test builds its own cache context inside the template, so the setup below must be
    // repeated in full. Tests share nothing but the static keys.
    CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();

        // The CHE is prepared as RTG even though the flow under test is the RMG job list. The job
        // list is switched on separately by joblistRMG on the next lines.
        prepareChe(context, true, CheKind.RTG);

        final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);

        joblistRMG(liftChe.getShortName(), context);
        // The two load moves sit at MC10517.1 and MC10717.1. Every container added below lands on
        // one of these two stacks, which is what forces the rehandles.
        prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");

        // Setup domain objects for rehandle augmentation test cases

        // Move the container to MC10517.2
        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
        // Each extra container must have a plan before the truck is dispatched. Otherwise it would
        // not be offered as a rehandle with its own work instruction.
        assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

        // The WI key (9997) must match WORK_INSTRUCTION_KEY_HOLDER_4, or the twin pairing on the
        // next line would not find it. The same holds for 9998 with holder 5 and 9999 with holder
        // 6.
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10717.2");
        assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);
        // Containers 3 and 4 are paired as one twin, and 5 and 6 as another. The twin pairing is
        // why the rehandle job target stays "TEST0000002 TEST0000001" through every step.
        WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1", WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", context);
        // TEST0000005 goes on top of TEST0000003 in row 105, and TEST0000006 goes on top of
        // TEST0000004 in row 107. That is why the rehandle order asserted below is 5, 3, 6, then
        // 4.
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10517.3");
        assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, context);
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9999L, 6L, 1L, CONTAINER_NATURAL_KEY_6, "MC10717.3");
        assertContainerPlan(CONTAINER_NATURAL_KEY_6, true, context);
        WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_5, "MC09910.1", WORK_INSTRUCTION_KEY_HOLDER_6, "MC10010.1", context);

        prepareTrucks(context, "720");
        assertReceiveJobOnTruck(context);

        // The truck must already be driving to both load rows before a container is selected from
        // the job list. Otherwise no auto rehandle form is returned.
        assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");

        // Selecting TEST0000002 from the job list opens the auto rehandle form. The first
        // container offered is TEST0000005, the top of the stack.
        assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000005");
        // Each call moves the current rehandle container to a free slot. It then expects the next
        // one offered: 5 to MC10117.1 then 3, and 3 to MC10117.2 then 6.
        assertAutoReHandleSecondContainer(context, "TEST0000005", "MC10117.1", "TEST0000003");
        assertAutoReHandleSecondContainer(context, "TEST0000003", "MC10117.2", "TEST0000006");
        // This time, instead of completing the rehandle, cancel it
        assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000006", "MC10717.3", "TEST0000004", "TEST0000002 TEST0000001");
        // Completing the last rehandle, TEST0000004 to MC10118.1, must return the CHE to
        // FORM_DISPATCH. It must also leave the CHE laden to row and working.
        assertCompleteRehandle(context, "TEST0000004", "MC10118.1");

        // The empty arguments place the target pair on the truck without naming positions.
        placeContainerOnTruck("", "", context);
      }

      // The job list selection is made with action 'A'. The response must switch to
      // FORM_AUTO_REHANDLE and offer inRehandleContainerId under the unchanged twin target.
      private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
        String inputMsg =
            "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='721' action='A'>" +
                "    <container EQID='" + inSelContainer + "'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
      }

      // Common code for 2nd rehandles in auto rehandle flow
      private void assertAutoReHandleSecondContainer(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos, String inNextRehandledContainerId) throws Exception {
        String inputMsg =
            "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                "  <che CHID='721' action='C'>" +
                "    <container EQID='" + inRehandledContainerId + "'>" +
                "      <position PPOS='" + inRehandlePos + "'/>" +
                "    </container> " +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);  // Same form
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='" + inNextRehandledContainerId + "']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);

        // The message responses alone do not prove the move. The container's stored slot is also
        // checked against the position that was sent.
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
        TestCase.assertNotNull(container);
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals(inRehandlePos, locSlot);
      }

      // This must be called only for the last blocking container. The first assertion fails if any
      // rehandle is still pending, because the form would not be FORM_DISPATCH.
      private void assertCompleteRehandle(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos) throws Exception {
        String inputMsg =
            "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                "  <che CHID='721' action='C'>" +
                "    <container EQID='" + inRehandledContainerId + "'>" +
                "      <position PPOS='" + inRehandlePos + "'/>" +
                "    </container> " +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);  // Back to dispatch
        // After dispatch resumes, both twin targets must be listed again in the work.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000002']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
        TestCase.assertNotNull(container);
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals(inRehandlePos, locSlot);

        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
        TestCase.assertNotNull(che);
        final CheECState ecState = che.getECState();
        // LADEN_TO_ROW is expected even though nothing has been placed on the truck yet.
        // placeContainerOnTruck is called only after this check.
        TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
      }
    };
    template.initAndExecute();
  }

  // Tests multiple rehandles, following the steps of test case 33 but complete auto rehandle
  @Test
  public void testMultipleRehandlesWhileOnTwinRmgDispatchCase34() throws IOException {
    CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();

        prepareChe(context, true, CheKind.RTG);

        final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);

        joblistRMG(liftChe.getShortName(), context);
        prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");

        // Setup domain objects for rehandle augmentation test cases

        // Move the container to MC10517.2
        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
        assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10717.2");
        assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);
        WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1", WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", context);
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10517.3");
        assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, context);
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9999L, 6L, 1L, CONTAINER_NATURAL_KEY_6, "MC10717.3");
        assertContainerPlan(CONTAINER_NATURAL_KEY_6, true, context);
        WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_5, "MC09910.1", WORK_INSTRUCTION_KEY_HOLDER_6, "MC10010.1", context);

        prepareTrucks(context, "720");
        assertReceiveJobOnTruck(context);

        assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");

        assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000005");
        assertAutoReHandleSecondContainer(context, "TEST0000005", "MC10117.1", "TEST0000003");
        assertAutoReHandleSecondContainer(context, "TEST0000003", "MC10117.2", "TEST0000006");
        // Unlike case 33, TEST0000006 is moved to MC10118.1. The remaining step then runs with
        // null container arguments and expects FORM_DISPATCH.
        assertAutoReHandleSecondContainer(context, "TEST0000006", "MC10118.1", "TEST0000004");
        // The null arguments are passed together with the FORM_DISPATCH expectation. This is the
        // only call that uses them.
        assertFirstAutoRehandleCancel(context, "FORM_DISPATCH", null, null, null, null);

        placeContainerOnTruck("", "", context);
      }

      // These helpers repeat the ones in case 33 because each anonymous template keeps its own
      // copies. A change to one copy must be made to both.
      private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
        String inputMsg =
            "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='721' action='A'>" +
                "    <container EQID='" + inSelContainer + "'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
      }

      // Common code for 2nd rehandles in auto rehandle flow
      private void assertAutoReHandleSecondContainer(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos, String inNextRehandledContainerId) throws Exception {
        String inputMsg =
            "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                "  <che CHID='721' action='C'>" +
                "    <container EQID='" + inRehandledContainerId + "'>" +
                "      <position PPOS='" + inRehandlePos + "'/>" +
                "    </container> " +
                "  </che>" +
                "</message>";
        // The form stays FORM_AUTO_REHANDLE after each completed move, even the move of
        // TEST0000006.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);  // Same form
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='" + inNextRehandledContainerId + "']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);

        // The stored slot of the moved container must equal the PPOS that was sent in the message.
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
        TestCase.assertNotNull(container);
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals(inRehandlePos, locSlot);
      }
    };
    template.initAndExecute();
  }

  /**
   * Twin RMG dispatch with three auto-rehandles in a row, followed by cancelling the
   * first auto-rehandle and returning to the dispatch form.
   *
   * @throws IOException
   */
  @Test
  public void testMultipleRehandlesWhileOnTwinRmgDispatchCase35() throws IOException {
    // CacheTemplate runs execute against a fresh HPC cache set up by initAndExecute; nothing runs
    // until the call below.
    CacheTemplate template_3 = new CacheTemplate(TestConfiguration.HPC) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

        IEcn4Context context = inBootstrap.getContext();

        // The CHE is prepared as an RTG kind, but the test then drives it through the RMG job
        // list.
        prepareChe(context, true, CheKind.RTG);

        final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);
        joblistRMG(liftChe.getShortName(), context);

        // Sets up the twin load at MC10517.1 and MC10717.1; the extra containers added later are
        // stacked on these rows.
        prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");

        // TEST0000003 is moved onto tier 2 above the first load container at MC10517.1, so picking
        // that load forces an auto-rehandle of everything stacked over it.
        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
        assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

        // The work instruction key 9997 here must match WORK_INSTRUCTION_KEY_HOLDER_4, since the
        // twin pairing below looks the instruction up by that key.
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10717.2");
        assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);

        // Pairs the instructions held by keys 3 and 4 as twins; both instructions must already
        // exist, so this call must follow the container and instruction setup above it.
        WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1", WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", context);

        // Key 9998 must match WORK_INSTRUCTION_KEY_HOLDER_5 and key 9999 below must match
        // WORK_INSTRUCTION_KEY_HOLDER_6, or the second twin pairing will not find its
        // instructions.
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10517.3");
        assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, context);

        // Tier 3 in row MC10717 puts TEST0000006 on top of TEST0000004 at tier 2, which sets the
        // order in which rehandles are offered.
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9999L, 6L, 1L, CONTAINER_NATURAL_KEY_6, "MC10717.3");
        assertContainerPlan(CONTAINER_NATURAL_KEY_6, true, context);

        WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_5, "MC09910.1", WORK_INSTRUCTION_KEY_HOLDER_6, "MC10010.1", context);

        // Prepare trucks
        prepareTrucks(context, "720");

        // Receive Job On Truck To perform Load Move
        assertReceiveJobOnTruck(context);

        // Drive empty to the row
        assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");

        // First auto-rehandle
        assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000005");
        // Second Auto-Rehandles
        assertAutoReHandleSecondContainer(context, "TEST0000005", "MC10117.1", "TEST0000003");
        // The third rehandle moves the container reported as next by the second one (TEST0000003),
        // so the EQID passed here must match what the previous call expected as the next
        // container.
        assertAutoReHandleSecondContainer(context, "TEST0000003", "MC10117.2", "TEST0000006");

        // Cancel First Auto-Rehandles two times
        assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000006", "MC10717.3", "TEST0000004", "TEST0000002 TEST0000001");
        // The second cancel passes nulls because the flow is expected to leave the rehandle chain
        // and return to FORM_DISPATCH, so no container, position or next container is checked.
        assertFirstAutoRehandleCancel(context, "FORM_DISPATCH", null, null, null, null);

        // Place the containers on the truck
        placeContainerOnTruck("", "", context);
      }

      /**
       * Selecting a container on the job list (2630, action A) leads to the auto-rehandle form
       * with the given container to rehandle.
       */
      private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
        // Message 2630 from the FORM_JOB_LIST form with action A selects a container; the reply is
        // expected to switch the CHE to FORM_AUTO_REHANDLE.
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
            "  <che CHID='721' action='A'>" +
            "    <container EQID='" + inSelContainer + "'/>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg,
            "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
        // Each 2609 poll re-reads the current state of CHE 721, so these checks look at the form
        // after the 2630 has been handled, not at the 2630 reply itself.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "//displayMsg[contains(.,'No Error')]", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']", inContext);
        // The job target stays the twin pair TEST0000002 TEST0000001 throughout the rehandles,
        // because the original load move is still the goal.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
      }

      // Confirms one rehandle and checks that the next container to move is
      // inNextRehandledContainerId, that the job target is unchanged, and that the moved container
      // now sits at inRehandlePos.
      private void assertAutoReHandleSecondContainer(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos, String inNextRehandledContainerId) throws Exception {
        // Action C confirms that the rehandled container was put at PPOS; the form is expected to
        // stay on FORM_AUTO_REHANDLE while more blocking containers remain.
        String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
            "  <che CHID='721' action='C'>" +
            "    <container EQID='" + inRehandledContainerId + "'>" +
            "      <position PPOS='" + inRehandlePos + "'/>" +
            "    </container>  " +
            " </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg,
            "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
        // This check only needs the next container to appear anywhere in the reply, so it uses a
        // document-wide XPath rather than the job path.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "//container[@EQID='" + inNextRehandledContainerId + "']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "//displayMsg[text()=\"No Error\"]", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);

        // The domain model must show the container already at the confirmed slot, which proves
        // that the confirmation was applied and not merely acknowledged.
        final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
        TestCase.assertNotNull(container);
        // This dereference assumes the rehandled container always has a position after a
        // confirmation.
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals(inRehandlePos, locSlot);
      }
    };
    template_3.initAndExecute();

  }

  /**
   * Twin RMG dispatch with two auto-rehandles, a cancel of the first auto-rehandle, one more
   * auto-rehandle and a final cancel back to the dispatch form.
   *
   * @throws IOException
   */
  @Test
  public void testMultipleRehandlesWhileOnTwinRmgDispatchCase36() throws IOException {
    // This repeats the setup of case 35, so the same stacking produces the same sequence of
    // rehandle prompts until the cancel.
    CacheTemplate template_3 = new CacheTemplate(TestConfiguration.HPC) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

        IEcn4Context context = inBootstrap.getContext();

        prepareChe(context, true, CheKind.RTG);

        final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);
        joblistRMG(liftChe.getShortName(), context);

        prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");

        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
        assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10717.2");
        assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);

        WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1", WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", context);

        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10517.3");
        assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, context);

        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9999L, 6L, 1L, CONTAINER_NATURAL_KEY_6, "MC10717.3");
        assertContainerPlan(CONTAINER_NATURAL_KEY_6, true, context);

        WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_5, "MC09910.1", WORK_INSTRUCTION_KEY_HOLDER_6, "MC10010.1", context);

        // Prepare trucks
        prepareTrucks(context, "720");

        // Receive Job On Truck To perform Load Move
        assertReceiveJobOnTruck(context);

        // Drive empty to the row
        assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");

        // First auto-rehandle
        assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000005");
        // Second Auto-Rehandles
        assertAutoReHandleSecondContainer(context, "TEST0000005", "MC10117.1", "TEST0000003");

        // Cancel the first auto-rehandle, then rehandle the next container
        assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000003", "MC10517.2", "TEST0000006", "TEST0000002 TEST0000001");
        // After the cancel, TEST0000006 is the container left to rehandle; its expected successor
        // is TEST0000004, which the earlier setup placed at MC10717.2 under TEST0000006 at
        // MC10717.3.
        assertAutoReHandleSecondContainer(context, "TEST0000006", "MC10118.1", "TEST0000004");
        // First Auto-Rehandle Dispatch
        assertFirstAutoRehandleCancel(context, "FORM_DISPATCH", null, null, null, null);

        // Place the containers on the truck
        placeContainerOnTruck("", "", context);
      }

      /**
       * Selecting a container on the job list (2630, action A) leads to the auto-rehandle form
       * with the given container to rehandle.
       */
      private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
            "  <che CHID='721' action='A'>" +
            "    <container EQID='" + inSelContainer + "'/>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg,
            "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "//displayMsg[contains(.,'No Error')]", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
      }

      /**
       * Valid Replies for 2630 with action C
       *
       * @throws Exception
       */
      private void assertAutoReHandleSecondContainer(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos, String inNextRehandledContainerId) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
            "  <che CHID='721' action='C'>" +
            "    <container EQID='" + inRehandledContainerId + "'>" +
            "      <position PPOS='" + inRehandlePos + "'/>" +
            "    </container>  " +
            " </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg,
            "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "//container[@EQID='" + inNextRehandledContainerId + "']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "//displayMsg[text()=\"No Error\"]", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);

        final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
        TestCase.assertNotNull(container);
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals(inRehandlePos, locSlot);
      }
    };
    template_3.initAndExecute();
  }

	@Test
	public void testMultipleRehandlesWhileOnTwinRmgDispatchCase37() throws IOException {
		CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				// First Join RMG
				prepareChe(context, true, CheKind.RTG);
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
				TestCase.assertNotNull(liftChe);

				joblistRMG(liftChe.getShortName(), context);

				prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");

				// Moving TEST0000003 into tier .2 of the first twin row puts it in the stack of
				// that row, where the rehandle cases below reach it.
				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
				assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);


				WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10717.2");
				assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);

				// Manually prepare the twin work instruction
				WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1",
				                                             WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", context);


				WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10517.3");
				assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, context);


				WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9999L, 6L, 1L, CONTAINER_NATURAL_KEY_6, "MC10717.3");
				assertContainerPlan(CONTAINER_NATURAL_KEY_6, true, context);

				// Manually prepare the twin work instruction
				WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_5, "MC09910.1",
				                                             WORK_INSTRUCTION_KEY_HOLDER_6, "MC10010.1", context);

				// Await truck and drive to the first containers
				prepareTrucks(context, "720");

				assertReceiveJobOnTruck(context);

				// assert drive
				assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");


				/* case 37 */
				assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000005");
				// Dropping TEST0000005 at MC10117.1 should bring forward TEST0000003 as the next
				// blocking container. That sets up the cancel steps below.
				assertAutoReHandleSecondContainer(context, "TEST0000005", "MC10117.1", "TEST0000003");


				// TEST0000003 is cancelled while it sits at MC10517.2, and TEST0000006 becomes the
				// next rehandle candidate. The twin target stays "TEST0000002 TEST0000001"
				// throughout.
				assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000003", "MC10517.2", "TEST0000006", "TEST0000002 TEST0000001");


				// Cancel the rehandle of TEST0000006 and continue with TEST0000004
				assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000006", "MC10717.3", "TEST0000004",
				                              "TEST0000002 TEST0000001");

				// Completing this rehandle is the last step that should return the flow to
				// FORM_DISPATCH rather than FORM_AUTO_REHANDLE.
				assertCompleteRehandle(context, "TEST0000004", "MC10118.1");

				// Empty ids are passed here; the call is only reached once the rehandles above
				// have left the CHE working toward the row.
				placeContainerOnTruck("", "", context);

			}

			/**
			 * @param inContext               context
			 * @param inSelContainer          container
			 * @param inRehandleContainerId   rehandle container
			 */
			 
			private void assertAutoReHandleFirstContainer(final IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
				// Action 'A' on FORM_JOB_LIST selects the container; the 'C' messages below
				// confirm a drop with a PPOS.
				final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>"
					+ "  <che CHID='721' action='A'>"
					+ "    <container EQID='" + inSelContainer + "'/>"
					+ "  </che>"
					+ "</message>";
					// Selecting a buried container with action 'A' should open the rehandle form,
					// not a pick, because other containers sit above it.
					assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
					final String checkQueryWhenPickComplete = "<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>";
					assertMessageRequestResponseXPath(checkQueryWhenPickComplete, "//displayMsg[contains(.,'No Error')]", inContext);
					assertMessageRequestResponseXPath(checkQueryWhenPickComplete,
													  "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']", inContext);
					// The job target must name both twin containers, so the twin pairing has to
					// survive the switch into rehandling.
					assertMessageRequestResponseXPath(checkQueryWhenPickComplete, "/message/che/work/job[@target='TEST0000002 TEST0000001']",
													  inContext);

			}


			/**
			 * @param inContext 				context
			 * @param inRehandledContainerId 	rehandled Container
			 * @param inRehandlePos           	rehandle position
			 * @param inNextRehandledContainerId next rehandle
			 */
			 
			private void assertAutoReHandleSecondContainer(final IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos,
					String inNextRehandledContainerId) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>"
					+ "  <che CHID='721' action='C'>" + "    <container EQID='"
					+ inRehandledContainerId + "'>"
					+ "      <position PPOS='" + inRehandlePos + "'/>" + "    </container> "
					+ "  </che>"
					+ "</message>";

				// A completed rehandle stays on FORM_AUTO_REHANDLE while blocking containers
				// remain. Only the final one in assertCompleteRehandle switches to FORM_DISPATCH.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
				final String checkQueryWhenPickComplete = "<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>";
				// The follow-up 2609 query for CHE 721 must already list the next rehandle
				// container, which proves the queue advanced.
				assertMessageRequestResponseXPath(checkQueryWhenPickComplete, "//container[@EQID='" + inNextRehandledContainerId + "']", inContext);
				assertMessageRequestResponseXPath(checkQueryWhenPickComplete, "//displayMsg[text()=\"No Error\"]",  inContext);
				assertMessageRequestResponseXPath(checkQueryWhenPickComplete, "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
				// Assertions for container drop
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
				TestCase.assertNotNull(container);

				// Reaching the rehandle form only shows the request was accepted; this check
				// proves the drop really moved the container to the requested slot.
				String locSlot = container.getPosition().getLocSlot();
				TestCase.assertEquals(inRehandlePos, locSlot);

			}

			/**
			 * @param inContext              context
			 * @param inRehandledContainerId rehandle container
			 * @param inRehandlePos          rehanlde  position
			 */
			 
			private void assertCompleteRehandle(final IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>"
					+ "  <che CHID='721' action='C'>" + "    <container EQID='"
					+ inRehandledContainerId + "'>"
					+ "      <position PPOS='" + inRehandlePos + "'/>" + "    </container> "
					+ "  </che>"
					+ "</message>";

				// The response must leave the rehandle form. A FORM_AUTO_REHANDLE reply here would
				// mean another blocking container was still queued.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				final String checkQueryWhenPickComplete = "<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>";

				assertMessageRequestResponseXPath(checkQueryWhenPickComplete, "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(checkQueryWhenPickComplete, "//container[@EQID='TEST0000002']", inContext);

				assertMessageRequestResponseXPath(checkQueryWhenPickComplete, "//displayMsg[text()=\"No Error\"]", inContext);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
				TestCase.assertNotNull(container);

				/* Check the container was dropped at the rehandle position */
				String locSlot = container.getPosition().getLocSlot();
				TestCase.assertEquals(inRehandlePos, locSlot);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				// After the final rehandle the CHE must still be WORKING and at LADEN_TO_ROW, so
				// the twin job continues instead of being dropped.
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}
		};
		template.initAndExecute();
	}



    @Test
    public void testswapOnPositionInDispatchForm() throws IOException {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();

                // The machine is prepared with kind RTG, although the suite and the job list call
                // refer to RMG.
                prepareChe(context, true, CheKind.RTG);

                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                // The job list call uses the short name of CHE 721, so 721 is the lifting machine
                // and 720 is the truck throughout.
                joblistRMG(liftChe.getShortName(), context);


                // Two vessel-load moves are set up, one from 331A04.A and one from 332A04.A. These
                // are the twin jobs that the swap and drop steps rely on.
                prepareTwoLoadMovesVesselLoad(context, "331A04.A","332A04.A");
                prepareTrucks(context, "720");
                assertReceiveJobOnTruck(context);
                assertDriveEmptyToRow(context,"331A04.A","332A04.A");

                // The check that both jobs are dispatched is made before any job-order assertion,
                // so the order checked below is the one given at dispatch.
                verifyBothcontainerAreDispatched(context, "TEST0000002");

                // Each 2609 request fetches the current work list of CHE 721 again, and each XPath
                // checks a single attribute of job 1 or job 2.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[1]/container[@EQID='TEST0000001']",
                        context);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[2]/container[@EQID='TEST0000002']",
                        context);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[1]/container[@JPOS='FWD']",
                        context);


                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[2]/container[@JPOS='AFT']",
                        context);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[1]/position[@TKPS='1']",
                        context);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[2]/position[@TKPS='3']",
                        context);

                // The swap must run before the drop: the drop message lists TKPS 1 as FWD and TKPS
                // 3 as AFT, and the final asserts expect TEST0000002 forward, which holds only
                // after the swap.
                swapOnSpeader(context);
                assertDropContainerOnTruck(context);
            }

            // Sends a dispatch-form action 'T' for CHE 721 and checks that the two jobs trade
            // places. Before the swap, job 1 is TEST0000001 at FWD on truck slot 1 and job 2 is
            // TEST0000002 at AFT on slot 3. After it, the containers are exchanged while each job
            // keeps its JPOS and TKPS.
            private void swapOnSpeader(IEcn4Context inContext) throws Exception {

                String inputMsg =
                        "<message type='2630' formId='FORM_DISPATCH' MSID='12'>" +
                                "  <che CHID='721' action='T'/>" +
                                "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH']",
                        inContext);


                // The display message names the new order, TEST0000002 FWD and TEST0000001 AFT, so
                // a change to the swap wording breaks this XPath match.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "//displayMsg[contains(.,'Swapped TEST0000002 is FWD and TEST0000001 is AFT')]",
                        inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[1]/container[@EQID='TEST0000002']",
                        inContext);


                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[1]/container[@JPOS='FWD']",
                        inContext);


                // Truck slots stay with the job position, not the container: job 1 is still slot 1
                // after the swap.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[1]/position[@TKPS='1']",
                        inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[2]/container[@EQID='TEST0000001']",
                        inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[2]/container[@JPOS='AFT']",
                        inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[2]/position[@TKPS='3']",
                        inContext);

            }

            // Drops both containers on truck 720 in one 2635 message with action 'D', one position
            // element per slot. It then checks the reply form, the move stages, the truck's job
            // list, each container's carriage slot and the job-step state of both machines.
            private void assertDropContainerOnTruck(IEcn4Context inContext) throws Exception {

                String inputMsg =
                        "<message type='2635' MSID='8'>" +
                                "  <che CHID='721' action='D'>" +
                                "    <position PPOS='NO_SLOT'  TKPS='1' CHID='720' JPOS='FWD' />" +
                                "    <position PPOS='NO_SLOT'  TKPS='3' CHID='720' JPOS='AFT' />" +
                                "  </che>" +
                                "</message>";

                // After a successful twin drop, the lift machine's reply switches to the job list
                // form.
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);


                // Work instruction keys are fixed negative ids; they must match the records
                // created by prepareTwoLoadMovesVesselLoad, or the lookup returns null and the
                // assertNotNull fails.
                WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(fwdWorkInstruction);
                WorkExecution fwdWorkExecution = fwdWorkInstruction.getWorkExecution();
                WorkExecutionMoveStage fwdMoveStage = fwdWorkExecution.getMoveStageEnum();
                // Both work executions must have reached CARRY_UNDERWAY; if only one advanced, the
                // twin drop was handled as a single move.
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, fwdMoveStage);

                WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
                TestCase.assertNotNull(aftWorkInstruction);
                WorkExecution aftWorkExecution = aftWorkInstruction.getWorkExecution();
                WorkExecutionMoveStage aftMoveStage = aftWorkExecution.getMoveStageEnum();
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, aftMoveStage);


                // Truck 720 should be told by broadcast to move on to FORM_TRUCK_LADEN_TO_DEST;
                // the truck does not request this itself.
                assertBroadcastMessageReceived(CheNaturalKey.get("720"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

                // The truck's job order follows the swapped order, with TEST0000002 first.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/work/job[1]/container[@EQID='TEST0000002']",
                        inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/work/job[2]/container[@EQID='TEST0000001']",
                        inContext);


                Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
                TestCase.assertNotNull(fwdContainer);
                TestCase.assertNotNull(fwdContainer.getContainerPosition());
                TestCase.assertNotNull(fwdContainer.getContainerPosition().getLocSlotOnCarriage());
                // Slot numbers are compared as strings through toString, so TEST0000002 must
                // report "1" and TEST0000001 must report "3", matching the swapped FWD and AFT
                // positions.
                TestCase.assertEquals("1", fwdContainer.getContainerPosition().getLocSlotOnCarriage().toString());

                Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(aftContainer);
                TestCase.assertNotNull(aftContainer.getContainerPosition());
                TestCase.assertNotNull(aftContainer.getContainerPosition().getLocSlotOnCarriage());
                TestCase.assertEquals("3", aftContainer.getContainerPosition().getLocSlotOnCarriage().toString());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                TestCase.assertNotNull(che);
                // Once its jobs are handed to the truck, the lift machine goes back to IDLE, while
                // the truck moves on to TO_SHIP_TO_DROP_CNTR.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

                Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(truck);
                TestCase.assertEquals(JobStepStatus.TO_SHIP_TO_DROP_CNTR, truck.getCheECState().getJobStepStateEnum());

            }

        };

        // initAndExecute runs execute() against a fresh bootstrap; the test's assertions are all
        // made inside it.
        template.initAndExecute();


    }

    @Test
    public void testswapOnPositionForPdsInDispatchForm() throws IOException {

        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // The CHE is prepared as an RTG here, while the second test uses RMG; both then
                // use the same RMG job list login.
                prepareChe(context,true,CheKind.RTG);

                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(AbstractXmlRdtCommandFormIdTest.CHE_721_NK, context);
                assertNotNull(liftChe);

                // Login to Rmg
                joblistRMG(liftChe.getShortName(), context);

                //Preapre twin container Move
                prepareTwoLoadMovesVesselLoad(context, "331A04.A", "332A04.A");

                // The truck is created only after the load moves exist, so that the job it
                // receives covers both twin containers.
                prepareTrucks(context, "720");

                assertReceiveJobOnTruck(context);
                assertDriveEmptyToRow(context, "331A04.A", "332A04.A");

                // Job order and truck slots are asserted before the swap so the later checks in
                // swapOnSpeader prove that the swap alone changed them.
                assertPdsLiftContainer(context);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/container[@EQID='TEST0000001']", context);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/container[@JPOS='FWD']", context);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/position[@TKPS='1']", context);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[2]/container[@EQID='TEST0000002']", context);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[2]/container[@JPOS='AFT']", context);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[2]/position[@TKPS='3']", context);
                swapOnSpeader(context);
                assertDropContainerOnTruck(context);
            }

            // Lifts both containers in one twin lift from 331A04.A (FWD) and 332A04.A (AFT); the
            // form must stay FORM_DISPATCH_LIFTED and the work list must still hold exactly two
            // jobs with their original order and positions.
            private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='721' action='L' SPOS='T'>" +
                        "       <position PPOS='331A04.A' JPOS='FWD' />" +
                        "       <position PPOS='332A04.A' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//work[@count='2']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/container[@JPOS='FWD']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[2]/container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[2]/position[@PPOS='332A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[2]/container[@JPOS='AFT']", inContext);
            }

            // The swap is sent with formId FORM_DISPATCH_LIFTED and action 'T' while the
            // containers are still on the spreader; afterwards the job order flips so TEST0000002
            // becomes job 1 at FWD with TKPS 1 and TEST0000001 becomes job 2 at AFT with TKPS 3,
            // but the truck slots themselves stay 1 and 3.
            private void swapOnSpeader(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='12'>" +
                        "  <che CHID='721' action='T'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                //assert work instruction after swap
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//displayMsg[contains(.,'Swapped TEST0000002 is FWD and TEST0000001 is AFT')]", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/container[@JPOS='FWD']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/position[@TKPS='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[2]/container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[2]/container[@JPOS='AFT']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[2]/position[@TKPS='3']", inContext);
            }

            // After the swap, the forward work instruction (key holder 1) and the aft one (key
            // holder 2) must both reach CARRY_UNDERWAY, the truck must hold TEST0000002 in slot 1
            // and TEST0000001 in slot 3, the lifting CHE 721 must return to IDLE and truck 720
            // must move to TO_SHIP_TO_DROP_CNTR.
            private void assertDropContainerOnTruck(IEcn4Context inContext) throws Exception {

                // Both positions use PPOS NO_SLOT and name truck 720 as the target, so the drop is
                // onto the carriage slots TKPS 1 and 3 and not into a yard slot.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='721' action='D'>" +
                        "    <position PPOS='NO_SLOT'  TKPS='1' CHID='720' JPOS='FWD' />" +
                        "    <position PPOS='NO_SLOT'  TKPS='3' CHID='720' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";

                // Dropping both containers in one message returns the CHE to FORM_JOB_LIST, which
                // shows that the twin move is treated as complete and not left half done.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                assertNotNull(fwdWorkInstruction);

                WorkExecution fwdWorkExecution = fwdWorkInstruction.getWorkExecution();
                WorkExecutionMoveStage fwdMoveStage = fwdWorkExecution.getMoveStageEnum();
                assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, fwdMoveStage);

                WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
                assertNotNull(aftWorkInstruction);

                WorkExecution aftWorkExecution = aftWorkInstruction.getWorkExecution();
                WorkExecutionMoveStage aftMoveStage = aftWorkExecution.getMoveStageEnum();
                assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, aftMoveStage);

                // Truck 720 must receive a broadcast to FORM_TRUCK_LADEN_TO_DEST once both
                // containers are dropped, so it does not wait on a separate request.
                assertBroadcastMessageReceived(CheNaturalKey.get("720"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

                // The truck's job list mirrors the swapped order, with TEST0000002 first and
                // TEST0000001 second.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "/message/che/work/job[1]/container[@EQID='TEST0000002']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "/message/che/work/job[2]/container[@EQID='TEST0000001']", inContext);

                // The container named by key 2 is checked in slot 1 because the swap moved it to
                // the forward position; a drop that ignored the swap would leave it in slot 3.
                Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
                assertNotNull(fwdContainer);
                assertNotNull(fwdContainer.getContainerPosition());
                assertNotNull(fwdContainer.getContainerPosition().getLocSlotOnCarriage());
                assertEquals("1", fwdContainer.getContainerPosition().getLocSlotOnCarriage().toString());

                Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                assertNotNull(aftContainer);
                assertNotNull(aftContainer.getContainerPosition());
                assertNotNull(aftContainer.getContainerPosition().getLocSlotOnCarriage());
                assertEquals("3", aftContainer.getContainerPosition().getLocSlotOnCarriage().toString());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

                Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(truck);
                assertEquals(JobStepStatus.TO_SHIP_TO_DROP_CNTR, truck.getCheECState().getJobStepStateEnum());
            }
        };
        cacheTemplate.initAndExecute();
    }

    /**
     * A twin discharge first dispatches both containers together; scanning one container on its
     * own must reduce the work to a single job, and cancelling that choice must restore the twin
     * dispatch.
     */
    @Test
    public void testTwinFlagIsBlankOnDispatchForm() throws IOException {
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareChe(context, true, CheKind.RMG);

                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(AbstractXmlRdtCommandFormIdTest.CHE_721_NK, context);
                assertNotNull(liftChe);

                prepareVesselDischargeMoves(context, "331A04.A", "332A04.A");

                //Login RMG on Jobfeeder
                joblistRMG(liftChe.getShortName(), context);

                // Dispatching from TEST0000001 must bring in its twin as well, giving two jobs
                // with TEST0000001 at FWD and TEST0000002 at AFT.
                verifyBothcontainerAreDispatched(context, "TEST0000001");

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work[@count='2']", context);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/container[@EQID='TEST0000001']", context);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[2]/container[@EQID='TEST0000002']", context);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/container[@JPOS='FWD']", context);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[2]/container[@JPOS='AFT']", context);

                //Now scan 2nd container as a single container to dispatch
                dispatchSingleContainerFromFormDischarge(context, "TEST0000002", "05083");

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work[@count='1']", context);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/container[@EQID='TEST0000002']", context);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/container[@JPOS='AFT']", context);

                // Now cancel the DM for selected container
                cancelDischargeMoveForSelectedContainer("TEST0000001","TEST0000002",context);

                //Again verify both container should be dispatch,

                verifyBothcontainerAreDispatched(context, "TEST0000001");

                // Now scan 01st container to dispatch
                dispatchSingleContainerFromFormDischarge(context, "TEST0000001", "05082");

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work[@count='1']", context);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/container[@EQID='TEST0000001']", context);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/container[@JPOS='FWD']", context);
            }
        };
        cacheTemplate.initAndExecute();
    }

    @Test
    public void testSelectionFunctionalityInFormJobList() throws IOException {
        final CacheTemplate testCacheTemplate = new CacheTemplate(TestConfiguration.HPC) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

                final IEcn4Context context = inBootstrap.getContext();
                prepareChe(context, true, CheKind.RMG);
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                prepareVesselDischargeMoves(context, "MC10517.1", "MC10317.1");
                // The job list must be opened for the lift CHE before any FORM_JOB_LIST selection
                // is sent; the validations below depend on that form being active.
                joblistRMG(liftChe.getShortName(), context);
                // The selection "01" is expected to match more than one container, e.g.
                // TEST0000001 and TEST0000101, and should be refused as ambiguous.
                verifyMoreThanOneContainerValidation(context, "01");
                // A partial id "TE" is expected to match no container and be refused as unknown.
                verifyUnknownContainerValidation(context, "TE");
                // The selection steps run in this order because each one relies on the CHE state
                // left by the step before it.
                verifyBothcontainerAreDispatched(context, "TEST0000001");
                completeDischargeMoveFromVesselToYard(context, "MC10517.1", "MC10317.1");
            }

            // Sends a job list selection for the given id and expects an Unknown container
            // message.
            private void verifyUnknownContainerValidation(IEcn4Context inContext, String inSelContainer) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721' action='A'>" +
                        "    <container EQID='" + inSelContainer + "'/>" +
                        "  </che>" +
                        "</message>";

                //when
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'Unknown container')]", inContext);
            }

            // Sends a job list selection for the given id and expects an ambiguity message when
            // the id matches several containers.
            private void verifyMoreThanOneContainerValidation(IEcn4Context inContext, String inSelContainer) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721' action='A'>" +
                        "    <container EQID='" + inSelContainer + "'/>" +
                        "  </che>" +
                        "</message>";

                //when
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'More than one container matching')]", inContext);
            }

            // Sets up two twin discharge moves from TESTVSL to the yard for containers 1 and 101;
            // the forward and aft positions are the vessel slots given to each work instruction.
            private void prepareVesselDischargeMoves(IEcn4Context inContext, @NotNull String inFwdContainerPos, @NotNull String inAftContainerPos) {

                //given
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_1, "05082", inContext);
                assertContainerPlan(CONTAINER_NATURAL_KEY_1, true, inContext);

                //given - add second mate container
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9999L, 6L, 1L, CONTAINER_NATURAL_KEY_101, "05082");
                assertContainerPlan(CONTAINER_NATURAL_KEY_101, true, inContext);

                WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_1, inFwdContainerPos, WORK_INSTRUCTION_KEY_HOLDER_2, inAftContainerPos, inContext);

                // Both twins get the same prioritization value 'D', so neither outranks the other
                // in the job list.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_2, 'D', inContext);

                WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.<WorkInstruction>getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(fwdWorkInstruction);
                // Both halves get TWIN_INTENDED_FETCH, so the job list treats them as one twin
                // lift; with only one half marked, the pair would not be fetched together.
                DomainModelTestUtil.update(fwdWorkInstruction, Collections.singletonMap(WorkInstructionBizMetafield.TWIN_INTENDED_FETCH, Boolean.TRUE), inContext);

                WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.<WorkInstruction>getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
                TestCase.assertNotNull(aftWorkInstruction);
                DomainModelTestUtil.update(aftWorkInstruction, Collections.singletonMap(WorkInstructionBizMetafield.TWIN_INTENDED_FETCH, Boolean.TRUE), inContext);

                // One map is shared by both work instructions, so the twins get the same location
                // type, move kind and location id; a discharge from TESTVSL to the yard is what
                // the job list selection acts on.
                Map<MetafieldId, Object> map = new HashMap<>();
                map.put(WorkInstructionBizMetafield.LOC_TYPE, 'Y');
                map.put(WorkInstructionBizMetafield.MOVE_KIND, "DSCH");
                map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
                DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_1, map, inContext);
                DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_2, map, inContext);
            }
        };
        testCacheTemplate.initAndExecute();
    }

    /**
     * A job list selection that should first trigger auto-rehandle. The follow-up 2609 requests
     * check that container TEST0000003 is the rehandle job and that the twin pair stays as its
     * target.
     */
    private void assertDispatchJob(IEcn4Context inContext, String inSelContainer) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='721' action='A'>" +
                "    <container EQID='" + inSelContainer + "'/>" +
                "  </che>" +
                "</message>";

        //when
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "/message/che/work/job/container[@EQID='TEST0000003']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
    }

    private void assertFirstAutoRehandleCancel(IEcn4Context inContext, @Nullable String inTargetForm, @Nullable String inRehandledContainerId, @Nullable String inRehandlePos, @Nullable String inNextRehandledContainerId, @Nullable String inTargetContainers) throws Exception {
        // Action X on the auto-rehandle form cancels the current rehandle; the reply form shows
        // whether any rehandles remain (FORM_AUTO_REHANDLE) or the job has gone on to dispatch
        // (FORM_DISPATCH).
        String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" + "  <che CHID='721' action='X' />" + "    " + "</message>";

        //when
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inTargetForm + "']", inContext);

        //then
        if ("FORM_DISPATCH".equals(inTargetForm)) {

            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='721'/>" +
                    "</message>", "//container[@EQID='TEST0000001']", inContext);

            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='721'/>" +
                    "</message>", "//container[@EQID='TEST0000002']", inContext);

            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='721'/>" +
                    "</message>", "//displayMsg[text()=\"No Error\"]", inContext);
        } else {

            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='721'/>" +
                    "</message>", "//container[@EQID='" + inNextRehandledContainerId + "']", inContext);

            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='721'/>" +
                    "</message>", "//displayMsg[text()=\"No Error\"]", inContext);

            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='721'/>" +
                    "</message>", "/message/che/work/job[@target='" + inTargetContainers + "']", inContext);
            // The position check runs only when a rehandled container is named; with null, only
            // the form and job target are checked.
            if (inRehandledContainerId != null) {
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
                assertNotNull(container);
                final String locSlot = container.getPosition().getLocSlot();
                assertEquals(inRehandlePos, locSlot);
            }
        }
    }

    /**
     * Selects a container from the job list and expects auto-rehandle, with the named container as
     * the first rehandle job blocking the given targets.
     */
    private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId, String inTargetContainers) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='721' action='A'>" +
                "    <container EQID='" + inSelContainer + "'/>" +
                "  </che>" +
                "</message>";

        //when
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "/message/che/work/job[@target='" + inTargetContainers + "']", inContext);

    }

    /**
     * Completes one rehandle at the given position and expects another rehandle to follow, then
     * checks that the container's stored slot equals that position.
     */
    private void assertAutoReHandleSecondContainer(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos, String inNextRehandledContainerId, String inTargetContainers) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                "  <che CHID='721' action='C'>" +
                "    <container EQID='" + inRehandledContainerId + "'>" +
                "      <position PPOS='" + inRehandlePos + "'/>" +
                "    </container>" +
                "   " +
                "</che>" +
                "</message>";

        //when
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

        //then
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "//container[@EQID='" + inNextRehandledContainerId + "']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "//displayMsg[text()=\"No Error\"]", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "/message/che/work/job[@target='" + inTargetContainers + "']", inContext);


        // The container is read back after the complete step so the check covers the stored
        // position, not just the XML reply.
        final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
        assertNotNull(container);
        final String locSlot = container.getPosition().getLocSlot();
        assertEquals(inRehandlePos, locSlot);
    }

    /**
     * Completes the last rehandle, which should lead to FORM_DISPATCH with both twin containers
     * and the CHE laden to row.
     */
    private void assertCompleteRehandle(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                "  <che CHID='721' action='C'>" +
                "    <container EQID='" + inRehandledContainerId + "'>" +
                "      <position PPOS='" + inRehandlePos + "'/>" +
                "    </container>" +
                "   " +
                "</che>" +
                "</message>";

        //when
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "//container[@EQID='TEST0000001']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "//container[@EQID='TEST0000002']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "//displayMsg[text()=\"No Error\"]", inContext);

        final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
        assertNotNull(container);
        final String locSlot = container.getPosition().getLocSlot();
        assertEquals(inRehandlePos, locSlot);

        // The CHE is looked up by its natural key 721, the same CHID every message in this suite
        // sends, so the state read here belongs to the machine those messages drove.
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
        assertNotNull(che);
        CheECState ecState = che.getECState();
        // Once the last rehandle completes, the machine is expected to be laden and heading to the
        // row, so its job step and status must have moved past rehandling.
        assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
        assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

    }

    /**
     * Cancelling the forward container from dispatch returns the CHE to the job list, and both
     * twin containers must be listed again in their original slots.
     */
    private void cancelDischargeMoveForSelectedContainer(@NotNull String inFwdContainerId, @NotNull String inAftContainerId, @NotNull IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='27' formId='FORM_DISPATCH'>" +
                "  <che CHID='721' action='X'>" +
                "    <container EQID='" + inFwdContainerId + "'/>" +
                "  </che>" +
                "</message>";

        //when
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        //then
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "/message/che/joblist/job/container[@EQID='" + inFwdContainerId + "']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "/message/che/joblist/job/container[@EQID='" + inAftContainerId + "']", inContext);

        Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inFwdContainerId), inContext);
        assertNotNull(fwdContainer);
        // Cancelling from FORM_DISPATCH must leave the forward container at 05082, the slot it was
        // given in prepareVesselDischargeMoves.
        assertEquals("05082", fwdContainer.getContainerPosition().getLocSlot());

        Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inAftContainerId), inContext);
        assertNotNull(aftContainer);
        // After a cancel the aft container is expected back at 05083, one slot past the forward
        // container's 05082, so cancelling the forward move must leave the twin pair in its
        // original slots.
        assertEquals("05083", aftContainer.getContainerPosition().getLocSlot());


    }

    /**
     * Completes the forward container alone, then selects and completes the aft one as a single
     * move; each completion returns to the job list.
     */
    private void completeDischargeMoveAfterCancelation(@NotNull String inFwdContainerId, @NotNull String inAftContainerId, @NotNull IEcn4Context inContext, @NotNull String inFwdContainerPos, @NotNull String inAftContainerPos) throws Exception {
        String inputMsg = "<message type='2630' MSID='27' formId='FORM_DISPATCH'>" +
                "  <che CHID='721' action='C'>" +
                "    <container EQID='" + inFwdContainerId + "'/>" +
                "  </che>" +
                "</message>";

        //when
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        //then
        Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inFwdContainerId), inContext);
        assertNotNull(fwdContainer);
        assertEquals(inFwdContainerPos, fwdContainer.getContainerPosition().getLocSlot());

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "/message/che/joblist/job/container[@EQID='" + inAftContainerId + "']", inContext);

        Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inAftContainerId), inContext);
        assertNotNull(aftContainer);
        assertEquals("05083", aftContainer.getContainerPosition().getLocSlot());

        String inputW2MsgForSecondContainer = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='721' action='A'>" +
                "    <container EQID='" + inAftContainerId + "'/>" +
                "  </che>" +
                "</message>";

        //when
        assertMessageRequestResponseXPath(inputW2MsgForSecondContainer, "/message[@formId='FORM_DISPATCH']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "/message/che/work/job/container[@EQID='" + inAftContainerId + "']", inContext);

        String inputW2MsgForSecondContainerDispatch = "<message type='2630' MSID='27' formId='FORM_DISPATCH'>" +
                "  <che CHID='721' action='C'>" +
                "    <container EQID='" + inAftContainerId + "'/>" +
                "  </che>" +
                "</message>";

        //when
        assertMessageRequestResponseXPath(inputW2MsgForSecondContainerDispatch, "/message[@formId='FORM_JOB_LIST']", inContext);
        // aftContainer was fetched before the dispatch completed, so this check passes only if the
        // container object reflects the completed move and is not a stale copy taken before it.
        assertEquals(inAftContainerPos, aftContainer.getContainerPosition().getLocSlot());

    }



  // Completes a twin discharge one container at a time. The FWD container is completed from the
  // dispatch form first, then the AFT one is picked from the job list and completed on its own.
  // The AFT container's slot is checked before and after so its move can be tied to the second
  // completion only.
  private void completeDischargeMoveForSingleContainer(@NotNull String inFwdContainerId, @NotNull String inAftContainerId, @NotNull String inFwdContainerPos, @NotNull String inAftContainerPos, @NotNull IEcn4Context inContext) throws Exception {
    String inputMsg = "<message type='2630' MSID='27' formId='FORM_DISPATCH'>" +
            "  <che CHID='721' action='C'>" +
            "    <container EQID='" + inFwdContainerId + "'/>" +         //FWD
            "  </che>" +
            "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);

    Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inFwdContainerId), inContext);
    assertNotNull(fwdContainer);
    assertEquals(inFwdContainerPos, fwdContainer.getContainerPosition().getLocSlot());


    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>", "/message/che/joblist/job/container[@EQID='" + inAftContainerId + "']", inContext);

    Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inAftContainerId), inContext);
    assertNotNull(aftContainer);
    // The AFT container has not moved yet and must still be in its starting slot 05083 after the
    // FWD completion.
    assertEquals("05083", aftContainer.getContainerPosition().getLocSlot());

    String inputMsgForSecondContainer = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
            "  <che CHID='721' action='A'>" +
            "    <container EQID='" + inAftContainerId + "'/>" +
            "  </che>" +
            "</message>";

    assertMessageRequestResponseXPath(inputMsgForSecondContainer, "/message[@formId='FORM_DISPATCH']", inContext);

    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);

    //Only the AFT container's job is left in the work list
    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>", "/message/che/work/job/container[@EQID='" + inAftContainerId + "']", inContext);
    // A count of 1 proves the FWD job really left the work list and is not just listed after the
    // AFT job.
    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>", "/message/che/work[@count='1']", inContext);

    //Complete the AFT container from the dispatch form
    String inputMsgForSecondContainerDispatch = "<message type='2630' MSID='27' formId='FORM_DISPATCH'>" +
              "  <che CHID='721' action='C'>" +
              "    <container EQID='" + inAftContainerId + "'/>" +         //AFT
              "  </che>" +
              "</message>";
    assertMessageRequestResponseXPath(inputMsgForSecondContainerDispatch, "/message[@formId='FORM_JOB_LIST']", inContext);

    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);

    //Yard Position check for second container after Placed on CHE
    assertEquals(inAftContainerPos, aftContainer.getContainerPosition().getLocSlot());
  }


  // Dispatches work instructions 1 and 2 to truck 720 and checks that it starts by driving empty
  // to collect.
  private void assertReceiveJobOnTruck(@NotNull IEcn4Context inContext) throws Exception{
    assertFormAfterDispatchXpath(CHE_720_NK,  Arrays.asList(WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2),"/message[@formId = 'FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);

    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
    assertNotNull(che);
    assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

  }

  private void assertReceiveJobOnTruck723(@NotNull IEcn4Context inContext) throws Exception{
    assertFormAfterDispatchXpath(CHE_723_NK,  Arrays.asList(WORK_INSTRUCTION_KEY_HOLDER_3, WORK_INSTRUCTION_KEY_HOLDER_4),"/message[@formId = 'FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_723_NK, inContext);
    assertNotNull(che);
    assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
  }

  // Same as the 723 check, but with only work instruction 3 dispatched, for a single-container
  // pickup.
  private void assertReceiveJobOnTruck723ForCase2(@NotNull IEcn4Context inContext) throws Exception{
    assertFormAfterDispatchXpath(CHE_723_NK,  Arrays.asList(WORK_INSTRUCTION_KEY_HOLDER_3),"/message[@formId = 'FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_723_NK, inContext);
    assertNotNull(che);
    assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
  }


  // Creates a container together with its own position record, both under the same primary key
  // inPkey, and links them through CONTAINER_POSITION_GKEY. Despite the name, this does not look
  // anything up first, so calling it twice with one key is left to the domain test utilities to
  // handle.
  private void createContainerIfNotInDatabase(IEcn4Context inContext, ContainerNaturalKey inCntrNatKey, String inLocStr, long inPkey) {

      DomainModelTestUtil.createNewContainerPosition(inContext, inPkey, Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, inLocStr));
      Map<MetafieldId, Object> values1 = new HashMap<>();
      values1.put(ContainerArgoBizMetafield.EQUIPMENT_ID, inCntrNatKey.value());
      values1.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, inPkey);
      DomainModelTestUtil.createNewContainer(inContext, inPkey, values1);
    }

  // The containers are placed with no dispatch form and no truck position, so only the chassis ID
  // and the FWD/AFT job position are set.
  private void placeContainerOnAttachedChassisPds(@NotNull IEcn4Context inContext) throws Exception {
    String inputMsg = "<message type='2630' MSID='8'>" + //PDS
            "  <che CHID='721' action='C'>" + //CHE Id 721
            "    <container EQID='TEST0000001'>" +
            "      <position PPOS='NO_SLOT' CHID='720' JPOS='FWD' />" + //Chassis : 720
            "    </container>" +
            "    <container EQID='TEST0000002'>" +
            "      <position PPOS='NO_SLOT' CHID='720' JPOS='AFT' />" +
            "    </container>" +
            "  </che>" +
            "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId = 'FORM_JOB_LIST']", inContext);

  }




  // A blank TKPS leaves the attribute out entirely, so the server picks the truck position. Both
  // containers go to chassis 720, which must then switch to the laden-to-destination form and
  // step.
  private void placeContainerOnTruck( String inTkps1, String inTkps2, @NotNull IEcn4Context inContext) throws Exception {
    String inputMsg = "<message type='2630' MSID='27' formId='FORM_DISPATCH'>" +
            "  <che CHID='721' action='C'>" +
            "    <container EQID='TEST0000001'>" +
            "       <position PPOS='NO_SLOT' CHID='720'"+(StringUtils.isNotBlank(inTkps1) ? " TKPS= '" + inTkps1 + "' " : " ")+" JPOS='FWD'/>" +
            "    </container>" +
            "    <container EQID='TEST0000002'>" +
            "       <position PPOS='NO_SLOT' CHID='720'"+(StringUtils.isNotBlank(inTkps2) ? " TKPS= '" + inTkps2 + "' " : " ")+" JPOS='AFT'/>" +
            "    </container>" +
            "  </che>" +
            "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId = 'FORM_JOB_LIST']", inContext);
    // The broadcast goes to the truck (720), not to the CHE that sent the message (721).
    assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
    //Job On Truck
    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='720'/>" + "</message>", "/message/che/work/job/container[@EQID='TEST0000001']", inContext);
    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='720'/>" + "</message>", "/message/che/work/job/container[@EQID='TEST0000002']", inContext);

    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
    assertNotNull(che);
    assertBroadcastMessageReceived(che.getNaturalKey(), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
    assertEquals(JobStepStatus.TO_SHIP_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
  }


  // Expects the server to refuse the message, so callers should pass equal, non-blank truck
  // positions.
  private void placeTwinContainerOnTruckWithSameTkps(String inTkps1, String inTkps2,String inContainer1, String inContainer2, @NotNull IEcn4Context inContext) throws Exception {
    String inputMsg = "<message type='2630' MSID='27' formId='FORM_DISPATCH'>" +
            "  <che CHID='" + CHE_721_NK.toString() + "' action='C'>" +
            "    <container EQID='" + inContainer1 + "'>" +
            "       <position PPOS='NO_SLOT' CHID='" + CHE_720_NK.toString() + "'"+(StringUtils.isNotBlank(inTkps1) ? " TKPS= '" + inTkps1 + "' " : " ")+" JPOS='FWD'/>" +
            "    </container>" +
            "    <container EQID='" + inContainer2 + "'>" +
            "       <position PPOS='NO_SLOT' CHID='" + CHE_720_NK.toString() + "'"+(StringUtils.isNotBlank(inTkps2) ? " TKPS= '" + inTkps2 + "' " : " ")+" JPOS='AFT'/>" +
            "    </container>" +
            "  </che>" +
            "</message>";
    // Sending both containers with the same truck position must be rejected. The expected text
    // names the second (AFT) container, so the FWD placement is taken first and the AFT one is the
    // duplicate.
    assertMessageRequestResponseXPath(inputMsg, " //displayMsg[text()=\"Duplicate position on carriage submitted for " + inContainer2+ "\"]", inContext);
    // After the rejection the CHE stays on the dispatch form instead of moving to the job list.
    // That shows nothing from the rejected message was applied.
    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>", "/message[@formId = 'FORM_DISPATCH']", inContext);

  }

  // Places only the FWD container. inContainer2 is not used in the message.
  private void placeSingleContainerOnTruckWithSameTkps( String inTkps1, String inContainer1,String inContainer2, String inExpectedForm,boolean inError, @NotNull IEcn4Context inContext) throws Exception {
    String inputMsg = "<message type='2630' MSID='27' formId='FORM_DISPATCH'>" +
            "  <che CHID='" + CHE_721_NK.toString() + "' action='C'>" +
            "    <container EQID='" + inContainer1 + "'>" +
            "       <position PPOS='NO_SLOT' CHID='" + CHE_720_NK.toString() + "'"+(StringUtils.isNotBlank(inTkps1) ? " TKPS= '" + inTkps1 + "' " : " ")+" JPOS='FWD'/>" +
            "    </container>" +
            "  </che>" +
            "</message>";
    // The form expected in the reply depends on the case. When inError is set the same message is
    // sent a second time, and that reply must carry the occupied-position text.
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='"+inExpectedForm+"']", inContext);
  if(inError){
    // The message is sent again here, so this check only holds if the repeat is also refused for
    // the same reason. The expected text names TEST0000002 even when inContainer1 is a different
    // container.
    assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., '1 already occupied by TEST0000001 cannot place TEST0000002 at TKPS 1')]", inContext);

  }

  }


  private void placeContainerOnTruck723(@NotNull IEcn4Context inContext) throws Exception {
    String inputMsg = "<message type='2630' MSID='27' formId='FORM_DISPATCH'>" +
            "  <che CHID='721' action='C'>" +
            "    <container EQID='TEST0000001'>" +
            "       <position PPOS='NO_SLOT' CHID='723' JPOS='FWD'/>" +
            "    </container>" +
            "    <container EQID='TEST0000002'>" +
            "       <position PPOS='NO_SLOT' CHID='723' JPOS='AFT'/>" +
            "    </container>" +
            "  </che>" +
            "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId = 'FORM_JOB_LIST']", inContext);
    assertBroadcastMessageReceived(CHE_723_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
    //Job On Truck
    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='723'/>" + "</message>", "/message/che/work/job/container[@EQID='TEST0000001']", inContext);
    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='723'/>" + "</message>", "/message/che/work/job/container[@EQID='TEST0000002']", inContext);

    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_723_NK, inContext);
    assertNotNull(che);
    assertBroadcastMessageReceived(che.getNaturalKey(), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
    assertEquals(JobStepStatus.TO_SHIP_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
  }

  // Only one container goes onto chassis 720, so the truck stays empty-to-origin and
  // collect-container, not laden.
  private void placeContainerOnTruck723Case3(@NotNull IEcn4Context inContext) throws Exception {
    String inputMsg = "<message type='2630' MSID='27' formId='FORM_DISPATCH'>" +
            "  <che CHID='721' action='C'>" +
            "    <container EQID='TEST0000001'>" +
            "       <position PPOS='NO_SLOT' CHID='720' JPOS='FWD'/>" +
            "    </container>" +
            "  </che>" +
            "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId = 'FORM_JOB_LIST']", inContext);
    //Drive to Origin
    assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
    //Job On Truck
    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='720'/>" + "</message>", "/message/che/work/job/container[@EQID='TEST0000001']", inContext);

    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
    assertNotNull(che);
    assertBroadcastMessageReceived(che.getNaturalKey(), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
    assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
  }


  // Each position passed here is the yard slot the truck drives to. The second one is left out
  // when blank, which covers a single-container pickup.
  private void assertDriveEmptyToRow(@NotNull IEcn4Context inContext, @NotNull String inFirstContainerPos, @NotNull String inSecondContainerpos) throws Exception {
    assertBroadcastMessageReceived(CheNaturalKey.get("720"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);


    String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
            "  <che CHID='720' action='B'>" +
            "    <position PPOS='" + inFirstContainerPos + "'/>" +
                (StringUtils.isNotBlank(inSecondContainerpos) ? "<position PPOS='" + inSecondContainerpos + "'/>" : "" ) +
            "  </che>" +
            "</message>";
    // Reporting arrival at the row moves the truck from heading to the row to being at the row to
    // collect.
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId = 'FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
    assertNotNull(che);
    assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

  }

  private void assertDriveEmptyToRow723(@NotNull IEcn4Context inContext) throws Exception {
    //yard positions for FWD and AFT containers
    String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
            "  <che CHID='723' action='B'>" +
            "    <position PPOS='MC10717.1'/>" +
            "    <position PPOS='MC10917.1'/>" +
            "  </che>" +
            "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId = 'FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_723_NK, inContext);
    assertNotNull(che);
    assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
  }

  private void assertDriveEmptyToRow723ForCase2(@NotNull IEcn4Context inContext) throws Exception {
    //single yard position only
    String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
            "  <che CHID='723' action='B'>" +
            "    <position PPOS='MC10717.1'/>" +
            "  </che>" +
            "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId = 'FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_723_NK, inContext);
    assertNotNull(che);
    assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

  }


  private void completeDischargeMoveCheckValidYardPosition(@NotNull IEcn4Context inContext,
                                      @NotNull String inFwdContainerPos,
                                      @NotNull String inAftContainerPos,
                                      boolean inCheckForAdjacentPositions) throws Exception {

    String inputMsg = "<message type='2630' MSID='27' formId='FORM_DISPATCH'>" +
            "  <che CHID='721' action='C'>" +
            "    <container EQID='TEST0000001'>" +
            "       <position PPOS='" + inFwdContainerPos + "' JPOS='FWD'/>" +
            "    </container>" +
            "    <container EQID='TEST0000002' >" +
            "       <position PPOS='" + inAftContainerPos + "' JPOS='AFT'/>" +
            "    </container>" +
            "  </che>" +
            "</message>";
    // An unsuitable yard pair keeps the CHE on the dispatch form. Both containers must then still
    // be in their starting slots, which the checks below confirm.
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
    if(inCheckForAdjacentPositions){
      // The adjacency message names fixed positions, so this branch only holds when the caller
      // passes MC10817.1 and MC10918.2.
      assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'FWD container TEST0000001 yard position MC10817.1 and AFT container TEST0000002 yard position MC10918.2 are not fit for twin lift')]", inContext);
    }
    else{
      assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'Invalid yard position')]", inContext);
    }

    //FWD: 05082
    Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
    assertNotNull(fwdContainer);
    assertEquals("05082", fwdContainer.getContainerPosition().getLocSlot());

    //AFT: 05083
    Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
    assertNotNull(aftContainer);
    assertEquals("05083", aftContainer.getContainerPosition().getLocSlot());
  }

    // Sends a dispatch accept for one container on CHE 721, then checks that the work list holds
    // exactly that one job and that the container sits at the expected slot. The che id and MSID
    // are fixed, so the equipment must already be logged in under CHE 721.
    private void dispatchSingleContainerFromFormDischarge(@NotNull IEcn4Context inContext, @NotNull String inContainer, @NotNull String inContainerPosition) throws Exception {

        String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>"
                + "  <che CHID='721' action='A'>"
                + "    <container EQID='" + inContainer + "'/>"
                + "  </che>"
                + "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                "/message/che/work/job/container[@EQID='" + inContainer + "']", inContext);

        // The count of 1 proves that only the dispatched container is on the work list; a twin
        // partner would raise it to 2.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                "/message/che/work[@count='1']", inContext);

        final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inContainer), inContext);
        assertNotNull(container);
        assertEquals(inContainerPosition, container.getContainerPosition().getLocSlot());
    }

    // Completes the twin discharge on CHE 721 for containers 1 (FWD) and 2 (AFT), then checks
    // where each container ended up. Containers 1 and 2 must already have twin work instructions,
    // as set up by prepareVesselDischargeMoves.
    private void completeDischargeMoveFromVesselToYard(@NotNull IEcn4Context inContext, @NotNull String inFwdContainerPos, @NotNull String inAftContainerPos) throws Exception {

        // Both positions must be blank to take the no-position branch; if only one is blank, the
        // message is sent with an empty PPOS for that container and the later assertions compare
        // against that blank value.
        boolean isContainerPosAreBlank = StringUtils.isBlank(inFwdContainerPos) && StringUtils.isBlank(inAftContainerPos);

        if (!isContainerPosAreBlank) {

            String inputMsg = "<message type='2630' MSID='27' formId='FORM_DISPATCH'>"
                    + "  <che CHID='721' action='C'>"
                    + "    <container EQID='TEST0000001'>"
                    + "       <position PPOS='" + inFwdContainerPos + "' JPOS='FWD'/>"
                    + "    </container>"
                    + "    <container EQID='TEST0000002'>"
                    + "       <position PPOS='" + inAftContainerPos + "' JPOS='AFT'/>"
                    + "    </container>"
                    + "  </che>"
                    + "</message>";
            // Completing both twin containers in one message is expected to return the job list
            // form rather than the dispatch form.
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        } else {

            // This string is built but not sent; the call below repeats the same message inline,
            // so edits must be made to the inline copy to change what is sent.
            String inputMsgWithEmptySlots = "<message type='2630' MSID='27' formId='FORM_DISPATCH'>"
                    + "  <che CHID='721' action='C'>"
                    + "    <container EQID='TEST0000001'>"
                    + "    </container>"
                    + "    <container EQID='TEST0000002'>"
                    + "    </container>"
                    + "  </che>"
                    + "</message>";

            assertMessageRequestResponseXPath("<message type='2630' MSID='27' formId='FORM_DISPATCH'>"
                    + "  <che CHID='721' action='C'>"
                    + "    <container EQID='TEST0000001'>"
                    + "    </container>"
                    + "    <container EQID='TEST0000002'>"
                    + "    </container>"
                    + "  </che>"
                    + "</message>", "/message[@formId='FORM_JOB_LIST']", inContext);
        }

        // The follow-up 2609 request checks that the completion left no error message on CHE 721
        // before the container positions are checked.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);

        final Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
        assertNotNull(fwdContainer);

        final Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
        assertNotNull(aftContainer);

        // With no PPOS sent, the containers must land on the slots chosen by the server, so the
        // expected slots are fixed here rather than taken from the arguments. The forward
        // container (TEST0000001) is expected at MC10517.1 and the aft one (TEST0000002) at
        // MC10317.1.
        if (isContainerPosAreBlank) {
            assertEquals("MC10517.1", fwdContainer.getContainerPosition().getLocSlot());
            assertEquals("MC10317.1", aftContainer.getContainerPosition().getLocSlot());
        } else {
            assertEquals(inFwdContainerPos, fwdContainer.getContainerPosition().getLocSlot());
            assertEquals(inAftContainerPos, aftContainer.getContainerPosition().getLocSlot());
        }
    }

    // Sets up a twin discharge, with containers 1 and 2 at vessel slots 05082 and 05083 and their
    // work instructions going to the given yard positions. TWIN_INTENDED_FETCH marks both work
    // instructions as one twin fetch.
    private void prepareVesselDischargeMoves(IEcn4Context inContext, @NotNull String inFwdContainerPos, @NotNull String inAftContainerPos) {

        // 1.1 Set Container 1 position
        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_1, "05082", inContext);
        // Verify source and destination of the container
        assertContainerPlan(CONTAINER_NATURAL_KEY_1, true, inContext);

        // 1.2 Set Container 2 position
        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_2, "05083", inContext);
        // Verify source and destination of the container
        assertContainerPlan(CONTAINER_NATURAL_KEY_2, true, inContext);

        // 2. Add Twin Work instructions for container 1 and 2
        WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_1, inFwdContainerPos, WORK_INSTRUCTION_KEY_HOLDER_2, inAftContainerPos, inContext);

        // Both work instructions get the same prioritization value so that neither is ordered
        // ahead of the other on the job list.
        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_2, 'D', inContext);

        // To test the twin logic
        WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
        assertNotNull(fwdWorkInstruction);
        DomainModelTestUtil.update(fwdWorkInstruction, Collections.singletonMap(WorkInstructionBizMetafield.TWIN_INTENDED_FETCH, (Object) true), inContext);

        WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
        assertNotNull(aftWorkInstruction);
        DomainModelTestUtil.update(aftWorkInstruction, Collections.singletonMap(WorkInstructionBizMetafield.TWIN_INTENDED_FETCH, (Object) true), inContext);

        // The same map is applied to both work instructions, so they share location type Y, move
        // kind DSCH and location TESTVSL.
        Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
        map.put(WorkInstructionBizMetafield.LOC_TYPE, 'Y');
        map.put(WorkInstructionBizMetafield.MOVE_KIND, "DSCH");
        map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");

        DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_1, map, inContext);
        DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_2, map, inContext);
    }

    private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {
        for (String eqid : inTruckIDs) {
            final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
            assertNotNull(che);
            // Writes the fields directly and stores each enum as its ordinal widened to long.
            // Reordering CheKind or CheOperatingMode would change the stored values.
            Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
            Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
            // A maximum of 2 TEU lets the truck carry a twin pair.
            Ecn4Util.setValue(che, "_maximumTeu",  (long) 2);
            // Login must come before the availability message, because both are sent for the same
            // CHID in this order.
            loginEquipment(eqid, inContext);
            becomeAvailableTruckEquipment(eqid, inContext);
        }
    }


    // Turns an existing container record into a chassis so that it can be passed as the TRAL value
    // when a truck becomes available.
    private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
        assertNotNull(container);

        // Make the container as a Chassis
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, (Object) "BC40"), inContext);
        // The type code and the Q equipment type are both set before isChassis is checked; the
        // assertion shows that together they mark the container as a chassis.
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, (Object) 'C'), inContext);

        assertTrue(container.isChassis());
    }

    // Same as prepareTrucks, except that each truck reports the given chassis in TRAL instead of
    // 'Y'.
    private void prepareTrucksWithChassisAttached(IEcn4Context inContext, String inChassis, String... inTruckIDs) {
        for (String eqid : inTruckIDs) {
            final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
            assertNotNull(che);
            Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
            Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
            Ecn4Util.setValue(che, "_maximumTeu", (long) 2);
            loginEquipment(eqid, inContext);
            becomeAvailableTruckEquipmentWithChassis(eqid, inChassis, inContext);
        }
    }

    // Sends the availability message with AVAL='A' and TRAL='Y'; only the presence of a response
    // is checked, not its content.
    private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>"
                + "  <che CHID='" + inEqid + "' TRAL='Y'>"
                + "    <user AVAL='A' PGRM='CHE' LOGN='1234'>"
                + "      <pool name='UNASSIGNED'/>"
                + "    </user>"
                + "  </che>"
                + "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    private void becomeAvailableTruckEquipmentWithChassis(@NotNull String inEqid, String inChassis, IEcn4Context inContext) {
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>"
                + "  <che CHID='" + inEqid + "' TRAL='" + inChassis + "'>"
                + "    <user AVAL='A' PGRM='CHE' LOGN='1234'>"
                + "      <pool name='UNASSIGNED'/>"
                + "    </user>"
                + "  </che>"
                + "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>"
                + "  <che CHID='" + inEqid + "'>"
                + "    <user AVAL='L' PGRM='CHE' LOGN='1234'>"
                + "      <pool name='UNASSIGNED'/>"
                + "    </user>"
                + "  </che>"
                + "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    // Sets up a twin load from the given yard positions into vessel slots 05082 and 05083.
    // TWIN_INTENDED_PUT marks the pair as one twin put.
    private void prepareTwoLoadMovesVesselLoad(IEcn4Context inContext, @NotNull String inFirstContainerPos, @NotNull String inSecondContainerPos) {

        // 1.1 Set Container 1 position
        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_1, inFirstContainerPos, inContext);
        // Verify source and destination of the container
        assertContainerPlan(CONTAINER_NATURAL_KEY_1, true, inContext);

        // 1.2 Set Container 2 position
        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_2, inSecondContainerPos, inContext);
        // Verify source and destination of the container
        assertContainerPlan(CONTAINER_NATURAL_KEY_2, true, inContext);

        // 2. Add Twin Work instructions for container 1 and 2
        WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_1, "05082", WORK_INSTRUCTION_KEY_HOLDER_2, "05083", inContext);

        // To test the twin logic
        WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
        assertNotNull(fwdWorkInstruction);
        DomainModelTestUtil.update(fwdWorkInstruction, Collections.singletonMap(WorkInstructionBizMetafield.TWIN_INTENDED_PUT, (Object) true), inContext);

        WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
        assertNotNull(aftWorkInstruction);
        DomainModelTestUtil.update(aftWorkInstruction, Collections.singletonMap(WorkInstructionBizMetafield.TWIN_INTENDED_PUT, (Object) true), inContext);


        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_2, 'D', inContext);

        // Location type V with move kind LOAD turns both work instructions into vessel loads to
        // TESTVSL.
        Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
        map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
        map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
        map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");

        DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_1, map, inContext);
        DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_2, map, inContext);

    }


    // Moves containers 1 and 2 and retypes their existing work instructions as vessel loads. No
    // twin work instructions, twin flags or priorities are created here, so any the earlier setup
    // left in place are kept.
    private void prepareVesselLoadMoves(IEcn4Context inContext, @NotNull String inFirstContainerPos, @NotNull String inSecondContainerPos) {

        // 1.1 Set Container 1 position
        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_1, inFirstContainerPos, inContext);
        // Verify source and destination of the container
        assertContainerPlan(CONTAINER_NATURAL_KEY_1, true, inContext);

        // 1.2 Set Container 2 position
        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_2, inSecondContainerPos, inContext);
        // Verify source and destination of the container
        assertContainerPlan(CONTAINER_NATURAL_KEY_2, true, inContext);

        Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
        map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
        map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
        map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");

        DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_1, map, inContext);
        DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_2, map, inContext);

    }


    // Sets up a twin load for containers 3 and 4. Container 4 is created here with work
    // instruction key 9997, which matches WORK_INSTRUCTION_KEY_HOLDER_4, so that key holder only
    // resolves after this call.
    private void prepareTwoLoadMovesVesselLoadForSwapCase(IEcn4Context inContext) {

        // 1.1 Set Container 3 position
        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10717.1", inContext);
		// Verify source and destination of the container
        assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, inContext);

        // 1.2 Create Container 4 with its work instruction
        WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10917.1");
		// Verify source and destination of the container
        assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, inContext);

        // 2. Add Twin Work instructions for container 3 and 4
        WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "05084", WORK_INSTRUCTION_KEY_HOLDER_4, "05085", inContext);

        // To test the twin logic
        WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_3.getKey(), inContext);
        assertNotNull(fwdWorkInstruction);
        DomainModelTestUtil.update(fwdWorkInstruction, Collections.singletonMap(WorkInstructionBizMetafield.TWIN_INTENDED_PUT, (Object) true), inContext);

        WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_4.getKey(), inContext);
        assertNotNull(aftWorkInstruction);
        DomainModelTestUtil.update(aftWorkInstruction, Collections.singletonMap(WorkInstructionBizMetafield.TWIN_INTENDED_PUT, (Object) true), inContext);


        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_3, 'D', inContext);
        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_4, 'D', inContext);

        Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
        map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
        map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
        map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");

        DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_3, map, inContext);
        DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_4, map, inContext);
    }


    // Moves container 1 and gives it a single work instruction to 05084. The move-kind map is
    // applied to key holder 3, not key holder 1.
    private void prepareTwoLoadMovesVesselLoadForSwapCase3(IEcn4Context inContext) {

        // 1.1 Set Container 1 position
        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_1, "MC10517.1", inContext);
        // Verify source and destination of the container
        assertContainerPlan(CONTAINER_NATURAL_KEY_1, true, inContext);

        WorkFlowTestUtil.prepareSingleWorkInstruction(WORK_INSTRUCTION_KEY_HOLDER_1, "05084", inContext);

        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);

        Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
        map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
        map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
        map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");

        DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_3, map, inContext);
    }


    // Single (non-twin) load for container 3 to vessel slot 05084, for cases where only one
    // container takes part.
    private void prepareSingleLoadMovesVesselLoadForSwapCase(IEcn4Context inContext) {

        // 1.1 Set Container 3 position
        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10717.1", inContext);
        // Verify source and destination of the container
        assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, inContext);

        WorkFlowTestUtil.prepareSingleWorkInstruction(WORK_INSTRUCTION_KEY_HOLDER_3, "05084", inContext);

        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_3, 'D', inContext);

        Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
        map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
        map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
        map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");

        DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_3, map, inContext);
    }
	
	/**
	 * Gives work instruction 1 to the first truck and, if a second ID is given, work instruction 2
	 * to the second. A null array or an empty one dispatches nothing, and IDs after the second are
	 * ignored.
	 */
	private void assigneWisToTruckTwoTrucks(final IEcn4Context inContext, final String... inTruckIds) throws Ecn4Exception {
        if (inTruckIds == null) {
            return;
        }

        Dispatcher dispatcher = new Dispatcher(inContext);

        if (inTruckIds.length >= 1) {
            String truckId1 = inTruckIds[0];
            CheNaturalKey cheNaturalKey = CheNaturalKey.get(truckId1);
            List<IKeyHolder<WorkInstruction>> dto = new ArrayList<IKeyHolder<WorkInstruction>>();
            dto.add(WORK_INSTRUCTION_KEY_HOLDER_1);
            // Each dispatch passes a new single-item list, so every truck is given exactly one
            // work instruction.
            dispatcher.dispatchWorkInstructions(cheNaturalKey, false, dto, null, Boolean.valueOf(false));
            
            if (inTruckIds.length > 1) {
            	String truckId2 = inTruckIds[1];
            	cheNaturalKey = CheNaturalKey.get(truckId2);
            	dto = new ArrayList<IKeyHolder<WorkInstruction>>();
                dto.add(WORK_INSTRUCTION_KEY_HOLDER_2);
            	dispatcher.dispatchWorkInstructions(cheNaturalKey, false, dto, null, Boolean.valueOf(false));
            }
        }
    }
	
	/**
	 * Prepares the CHE from CHE_721_NK as a lifting machine: it sets twin capability, kind and
	 * operating mode first, then logs it in and makes it available. Changing this order would log
	 * in a CHE whose settings are not yet in place.
	 */
	private void prepareChe(@NotNull IEcn4Context inContext, boolean inIsTwinCap, @NotNull CheKind inCheKind) {
        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, inContext);
        assertNotNull(liftChe);

        // Set CHE twin lift capability
        DomainModelTestUtil.update(liftChe, Collections.singletonMap(CheBizMetafield.TWIN_LIFT_CAPABLE, Boolean.valueOf(inIsTwinCap)), inContext);

        // Change CHE kind
        Ecn4Util.setValue(liftChe, "_cheKind", (long) inCheKind.ordinal());

        // Change operating mode
        Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());

        // login Equipment
        loginEquipment(liftChe.getShortName(), inContext);
        // The CHE has to be available before any job-list or dispatch request will give the form
        // the later assertions expect.
        becomeAvailableRMG(inContext, liftChe.getShortName());
    }

    /**
     * Asks for the job list from the idle form and expects the job-list form back, then checks
     * that a status request for 721 reports no error. The status request is always for 721,
     * whatever inCheID is.
     */
    private void joblistRMG(@NotNull String inCheID,@NotNull IEcn4Context inContext) throws Exception{
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
        "  <che CHID='" + inCheID + "'>" +
        "    <joblist/>" +
        "  </che>" +
        "</message>";
       assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
       
       inputMsg = "<message type='2609'  MSID='8'>" +
		"  <che CHID='721'/>" +
		"</message>";
		assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'No Error')]", inContext);
    }
    
    /**
     * The selected container is dispatched from the idle form, and the status response must list
     * both test containers, meaning twin dispatch pulled in the partner move.
     */
    private void submitionFromIdeaFormAndDispatchedBothContainers(@NotNull String inCheID, @NotNull String inContainerID, IEcn4Context inContext) throws SAXException, IOException, XpathException {
        String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
        "  <che CHID='" + inCheID +"' action='A'>" +
        "    <container EQID='" + inContainerID + "'/>" +
        "  </che>" +
        "</message>";
       assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
       
       inputMsg = "<message type='2609'  MSID='8'>" +
		"  <che CHID='721'/>" +
		"</message>";
		assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'No Error')]", inContext);
		// The status request has no container filter, so both containers must appear in the same
		// dispatched work list.
		assertMessageRequestResponseXPath(inputMsg, "/message/che/work/job/container[@EQID='TEST0000001']", inContext);
		assertMessageRequestResponseXPath(inputMsg, "/message/che/work/job/container[@EQID='TEST0000002']", inContext);
    }
    
    private void submitionFromIdeaFormAndDispatchedOnlyOneContainers(@NotNull String inCheID, @NotNull String inContainerID, IEcn4Context inContext) throws SAXException, IOException, XpathException {
        String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
        "  <che CHID='" + inCheID +"' action='A'>" +
        "    <container EQID='" + inContainerID + "'/>" +
        "  </che>" +
        "</message>";
       assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
       
       String statusMsg = "<message type='2609'  MSID='8'>" +
		"  <che CHID='721'/>" +
		"</message>";
		assertMessageRequestResponseXPath(statusMsg, "//displayMsg[contains(.,'No Error')]", inContext);
		assertMessageRequestResponseXPath(statusMsg, "/message/che/work/job/container[@EQID='" + inContainerID + "']", inContext);
		// Resends the form-idle request itself, not the status request, to count the containers in
		// the response.
		XmlTree out = processRequest(inputMsg ,inContext);
		// Exactly one container must be in the work list, proving the second move was not
		// dispatched with the one selected.
		XMLAssert.assertXpathValuesEqual("1", "count(/message/che/work/job/container)", out.getTreeString());
		assertMessageRequestResponseXPath(inputMsg, "/message/che/work[@count='1']", inContext);
    }
    
    private void becomeAvailableRMG(IEcn4Context inContext, String inCheId){
    	String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
        "  <che CHID='" + inCheId + "'>" +
        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
        "      <pool name='UNASSIGNED'/>" +
        "    </user>" +
        "  </che>" +
        "</message>";
       Document outputMessage = sendRequest(inputMsg, inContext);
       assertNotNull(outputMessage);
    }
    
    /**
     * Selects one container from the job list and expects the work list to hold only it, so its
     * count is 1.
     */
    private void verifySinglecontainerAreDispatched(IEcn4Context inContext, String inSelContainer) throws Exception{
		String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
         "  <che CHID='721' action='A'>" +
         "    <container EQID='" + inSelContainer + "'/>" +
         "  </che>" +
         "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
        
        String statusMsg = "<message type='2609'  MSID='8'>" +
 		"  <che CHID='721'/>" +
 		"</message>";
 		assertMessageRequestResponseXPath(statusMsg, "//displayMsg[contains(.,'No Error')]", inContext);
 		assertMessageRequestResponseXPath(statusMsg, "/message/che/work/job/container[@EQID='" + inSelContainer + "']", inContext);
		assertMessageRequestResponseXPath(inputMsg, "/message/che/work[@count='1']", inContext);
	}
	/**
	 * Selects one container from the job list and expects both test containers in the work,
	 * meaning the twin move was pulled in by the selection.
	 */
	private void verifyBothcontainerAreDispatched(IEcn4Context inContext, String inSelContainer) throws Exception {
		String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
	         "  <che CHID='721' action='A'>" +
	         "    <container EQID='" + inSelContainer + "'/>" +
	         "  </che>" +
	         "</message>";
	        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
	        
	        inputMsg = "<message type='2609'  MSID='8'>" +
	 		"  <che CHID='721'/>" +
	 		"</message>";
	 		assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'No Error')]", inContext);
	 		assertMessageRequestResponseXPath(inputMsg, "/message/che/work/job/container[@EQID='TEST0000001']", inContext);
	 		assertMessageRequestResponseXPath(inputMsg, "/message/che/work/job/container[@EQID='TEST0000002']", inContext);
		
	}
	
	private void verifyOnlyOnecontainerIsDispatched(IEcn4Context inContext, String inSelContainer) throws Exception {
		String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
	         "  <che CHID='721' action='A'>" +
	         "    <container EQID='" + inSelContainer + "'/>" +
	         "  </che>" +
	         "</message>";
	        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
	        
	        String statusMsg = "<message type='2609'  MSID='8'>" +
	 		"  <che CHID='721'/>" +
	 		"</message>";
	 		assertMessageRequestResponseXPath(statusMsg, "//displayMsg[contains(.,'No Error')]", inContext);
	 		// This XPath is checked against the dispatch request rather than the status request.
	 		assertMessageRequestResponseXPath(inputMsg, "/message/che/work/job/container[@EQID='" + inSelContainer + "']", inContext);
	 		XmlTree out = processRequest(inputMsg ,inContext);
			XMLAssert.assertXpathValuesEqual("1", "count(/message/che/work/job/container)", out.getTreeString());
			assertMessageRequestResponseXPath(inputMsg, "/message/che/work[@count='1']", inContext);
		
	}
	/**
	 * Cancelling from the dispatch form has to go back to the job list. A second cancel must then
	 * still show both containers in the job list, since cancelling does not remove the jobs.
	 */
	private void cancelOneJobOnRmgChe721(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
        "  <che CHID='721' action='X'/>" +
        "</message>";
		
       assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
       
       inputMsg = "<message type='2609'  MSID='8'>" +
 		"  <che CHID='721'/>" +
 		"</message>";
 		assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'No Error')]", inContext);
       
		inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
        "  <che CHID='721' action='X'/>" +
        "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message/che/joblist/job/container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "/message/che/joblist/job/container[@EQID='TEST0000002']", inContext);
    }
	
	/**
	 * Cancelling work that was started from the idle form goes back to the idle form, not to the
	 * job list.
	 */
	private void cancelOneJobOnRmgChe721IsSumbitedFromIdealForm(IEcn4Context inContext) throws SAXException, IOException, XpathException {
        final String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
        "  <che CHID='721' action='X'/>" +
        "</message>";
       assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
       assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
		"  <che CHID='721'/>" +
		"</message>", "//displayMsg[contains(.,'No Error')]", inContext);
    }
}
