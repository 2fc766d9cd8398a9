package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;

import java.io.IOException;
import java.util.Collections;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * TestNG scenarios that exercise the RMG twin job list workflow for XML RDT command
 * forms: dispatching containers, placing them on trucks, swapping moves and
 * checking the resulting messages and states.
 */
@Test(groups = {"xmlrdt"})
public class RMGTwinJobListWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_4 = ContainerNaturalKey.get("TEST0000004");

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


}
