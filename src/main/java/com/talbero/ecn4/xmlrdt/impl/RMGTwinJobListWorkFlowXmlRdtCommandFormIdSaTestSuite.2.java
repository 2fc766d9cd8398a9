package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;

import java.io.IOException;
import java.util.Collections;

import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = {"xmlrdt"})
public class RMGTwinJobListWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	// Keys 1 and 2 name the two load containers. Key 4 is used for the chassis.
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_4 = ContainerNaturalKey.get("TEST0000004");
	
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

}
