package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;

import java.io.IOException;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Each test prepares the same crane, truck and two vessel loads at MC10517.1 and MC10717.1, then
 * changes which stack is buried and how the auto-rehandle form is left.
 */
@Test(groups = "xmlrdt")
public class RMGTwinJobListWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest{

	/**
	 * Containers 3 and 4 are stacked above the load containers so the crane must move them off
	 * before it can lift a load. Both keys are shared by every test here, and each test rebuilds
	 * its data inside its own template.
	 */
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_4 = ContainerNaturalKey.get("TEST0000004");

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
}
