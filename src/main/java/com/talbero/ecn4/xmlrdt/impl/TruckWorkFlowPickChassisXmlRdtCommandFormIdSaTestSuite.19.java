package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.constants.HasTrailer;
import java.util.Collections;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/*
 * Test suite for Truck Work Flow and Pick Chassis
 * Focus on those test cases that require some Chassis being used or fetched.
 */
@Test(groups={"xmlrdt2"})
public class TruckWorkFlowPickChassisXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	@Test
	public void testPullChassisAlreadySelectedButNotDirectlyInUse(){

		CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

				IEcn4Context context = inBootstrap.getContext();

				// Zeroing both container keys on work instructions 1 and 2 detaches them from
				// their containers, so only the move prepared below for work instruction 3 carries
				// a container.
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

				prepareChassis("TEST0000001", context);
				prepareChassis("TEST0000002", context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "329A02.A", _workInstructionKeyHolder3, "331A02.A", context);

				prepareTrucks(context);
				pullSpecificChassis("724", context);
				// Truck 725 asks for TEST0000001 after truck 724 has already selected it, so this
				// step depends on pullSpecificChassis running first for 724.
				assertPullSameSpecificChassis("725", context);

			}

			// Each che is retyped before loginEquipment runs, so the login takes place with the
			// che already set up as a truck.
			private void prepareTrucks(IEcn4Context inContext) {
				String eqids[] = { "724", "725" };

				for (String  eqid: eqids) {
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(che);

					//Make Che to be a truck
					Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
					// Both kind and operating mode are set to TRUCK; the RDT truck forms used
					// below depend on both, so setting only one would not put the che in truck
					// mode.
					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

					loginEquipment(eqid, inContext);
				}
			}

			private void assertPullSameSpecificChassis(@NotNull String inEqid, IEcn4Context inContext) throws Exception {
				String step2RequestMessage =
					"<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
					"  <che CHID='" + inEqid + "' TRAL='"+ "TEST0000001" +"'>" +
					"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
					"      <pool name='UNASSIGNED'/>" +
					"    </user>" +
					"  </che>" +
					"</message>";

				// We want this to give the same TEST0000001 chassis
				assertMessageRequestResponseXPath (step2RequestMessage,
					"/message[@formId='FORM_TRUCK_TRAILER_SELECTION']", inContext);

				//List Unavailable chassis
				assertMessageRequestResponseXPath(
					"<message type='2609' MSID='8'>" +
					"  <che CHID='724'/>" +
					"</message>", "//che[@CHASSIS='TEST0000001']", inContext);

				// Truck 725 is looked up again after the requests so the assertions below read its
				// state after the rejected pull, not a copy taken earlier.
				Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("725"), inContext);
				TestCase.assertNotNull(che1);
				HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
				String trail1       = che1.getCheECState().getAttachedChassisId();

				//725 is unchanged
				TestCase.assertEquals(HasTrailer.UNKNOWN, trailer1);
				// An empty attached chassis id together with HasTrailer.UNKNOWN shows the rejected
				// request from 725 left its state as it was before the request.
				TestCase.assertEquals("", trail1);
			}
		};

		// The anonymous execute body holds the whole scenario; initAndExecute sets up the cache
		// from TestConfiguration.DEFAULT and then runs it, so nothing is tested until this call.
		cacheTemplate.initAndExecute();

	}

	@Test
	public void testPullChassisAlreadyInUse(){

		CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

				IEcn4Context context = inBootstrap.getContext();

				createContainer4(context);

				// Only work instruction 3 is detached here; instructions 1 and 2 keep their
				// containers because prepareMove below gives them moves from 303A01.A and
				// 303A02.A.
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

				prepareChassis("TEST0000003", context);
				prepareChassis("TEST0000004", context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A02.A", _workInstructionKeyHolder2, "331A02.A", context);

				prepareTrucks(context);
				becomeAvailableTruckEquipmentNoChassisAttached("724", context);
				// Truck 725 takes TEST0000003 first, so the RMG can later place a container on
				// that chassis and mark it in use.
				pullSpecificChassisOn725(context, "TEST0000003");

				prepareRMGs(context);
				pickLiftJobOnRmgChe720(context);
				placeContainerOn725ValidChassis(context);

				// Truck 724 gets a job that needs a chassis fetched only after 725 is laden on
				// TEST0000003, so the fetch below meets a chassis that is already in use.
				receiveJobOn724RequiringChassisFetch(_workInstructionKeyHolder2, context);

				// This must run after placeContainerOn725ValidChassis; until then TEST0000003 is
				// only selected by 725, and the "already being used by 725" message would not
				// apply.
				assertPullSameSpecificChassis("724", context);

			}

			private void placeContainerOn725ValidChassis(IEcn4Context inContext) throws Exception {

				String requestMessage =
				"<message type='2630' MSID='8'>" +
				"  <che CHID='720' action='C'>" +
				"    <container EQID='TEST0000001'>" +
				"      <position PPOS='NO_SLOT' CHID='725' CHASSIS='TEST0000003' JPOS='FWD'  />" +
				"    </container>" +
				"  </che>" +
				"</message>";

				// Expecting FORM_JOB_LIST for RMG 720 means the place on 725 with TEST0000003 was
				// accepted, which the later in-use check depends on.
				assertMessageRequestResponseXPath(requestMessage, "/message[@formId='FORM_JOB_LIST']", inContext);

				//Verify that expected broadcast was sent.
				assertBroadcastMessageReceived(CheNaturalKey.get("725"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

				//List Unavailable chassis
				requestMessage =
				"<message type='2609'  MSID='8'>" +
				"  <che CHID='725'/>" +
				"</message>";

				// Message type 2609 lists unavailable chassis for the che; TEST0000003 being
				// listed for 725 confirms the chassis is now bound to that truck.
				assertMessageRequestResponseXPath(requestMessage, "//che[@CHASSIS='TEST0000003']", inContext);
			}

			private void prepareTrucks(IEcn4Context inContext) {

				String eqids[] = { "724", "725" };

				for (String  eqid: eqids) {
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(che);

					//Make Che to be a truck
					Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

					loginEquipment(eqid, inContext);
				}
			}


			private void assertPullSameSpecificChassis(@NotNull String inEqid, IEcn4Context inContext) throws Exception {

				String step2RequestMessage =
					"<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
					"  <che CHID='" + inEqid + "' action='U'>" +
					"    <position PPOS='YARD' CHASSIS='" + "TEST0000003" + "' />" +
					"  </che>" +
					"</message>";

				//Since TEST0000003 is already being used by truck 725, an error message is expected
				assertMessageRequestResponseXPath(
					step2RequestMessage,
					"//displayMsg[text()='TEST0000003 is not valid it is already being used by 725']",
					inContext);

				//List Unavailable chassis
				assertMessageRequestResponseXPath(
					"<message type='2609' MSID='8'>" +
					"  <che CHID='724'/>" +
					"</message>", "/message[@formId='FORM_TRUCK_FETCH_TRAILER']", inContext);

			}
		};

		cacheTemplate.initAndExecute();

	}


	@Test
	public void testRMGPickChassisAlreadySelectedButNotDirectlyInuse(){

		CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

				IEcn4Context context = inBootstrap.getContext();

				createContainer4(context);

				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

				prepareChassis("TEST0000003", context);
				prepareChassis("TEST0000004", context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A02.A", _workInstructionKeyHolder2, "331A02.A", context);

				prepareTrucks(context);
				// Only 725 is retyped and logged in again here; 724 was already handled by
				// prepareTrucks.
				prepare725Truck(context);
				pullSpecificChassisOn725(context, "TEST0000003");

				receiveJobOn724RequiringChassisFetch(_workInstructionKeyHolder2, context);

                // Select any available chassis (TEST0000004)
				pullSpecificChassis("724", "TEST0000004", context);

				prepareRMGs(context);
				// TEST0000001 is the container of work instruction 1, whose move was prepared from
				// 303A01.A.
				pickLiftJobOnRmgChe720("TEST0000001", context);

				// The place names TEST0000004, which 724 fetched, while 725 holds TEST0000003; the
				// checks below require both trucks to keep their own chassis.
				placeContainerOn725UnavailableChassis(context, "TEST0000001", "TEST0000004");

			}

			private void prepare725Truck(IEcn4Context inContext) {

				String eqids[] = { "725" };

				for (String eqid: eqids) {
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(che);
					Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

					loginEquipment(eqid, inContext);
				}
			}

			private void prepareRMGs(IEcn4Context inContext) throws Exception {

				String eqids[] = { "720", "721" };

                // Log in the needed RMGs and make them available
				for (String eqid : eqids) {
					Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(liftChe);

					Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
					// REQUIRE_HANDLER mode and an empty pow setting (null reference, zero value)
					// are set before login so each RMG logs in and becomes available with these
					// settings.
					Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
					Ecn4Util.setValue(liftChe, "_powRef", null);
					Ecn4Util.setValue(liftChe, "_pow", 0L);

					loginRMG(inContext, liftChe.getShortName());
					becomeAvailableRMG(inContext, liftChe.getShortName());
				}
			}

            // Selects chassis
			private void pullSpecificChassis(@NotNull String inEqid, String inChassisID,  IEcn4Context inContext) throws Exception {

				String step1RequestMessage =
				"<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
				"  <che CHID='" + inEqid + "' action='U'>" +
				"    <position PPOS='YARD' CHASSIS='" + inChassisID + "' />" +
				"  </che>" +
				"</message>";

				//Chassis pull
				Document outputMessage = sendRequest(step1RequestMessage, inContext);
				// Only a non-null reply is checked here; whether the pull succeeded is verified
				// later through the 2609 chassis lists.
				TestCase.assertNotNull(outputMessage);
			}

			// This is picking a container
			private void pickLiftJobOnRmgChe720(String inContainerID, IEcn4Context inContext) throws Exception {

				//This is request to pick container
				String step2RequestMessage =
				"<message type='2630' formId='FORM_IDLE' MSID='8'>" +
				"  <che CHID='720' action='A'>" +
				"    <container EQID='" + inContainerID + "'/>" +
				"  </che>" +
				"</message>";

				//Picking container
				Document outputMessage = sendRequest(step2RequestMessage, inContext);
				TestCase.assertNotNull(outputMessage);
			}


			private void placeContainerOn725UnavailableChassis(IEcn4Context inContext, String inContainerID, String inChassisID) throws Exception {

				String requestMessage =
				"<message type='2630' MSID='8'>" +
				"  <che CHID='720' action='C'>" +
				"    <container EQID='" + inContainerID + "'>" +
				"      <position PPOS='NO_SLOT' CHID='725' CHASSIS='" + inChassisID + "' JPOS='FWD'  />" +
				"    </container>" +
				"  </che>" +
				"</message>";

				Document outputMessage = sendRequest(requestMessage, inContext);
				TestCase.assertNotNull(outputMessage);

				//Verify that expected broadcast was sent.
				assertBroadcastMessageReceived(CheNaturalKey.get("725"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

				//Verify that truck 725 still has chassis TEST0000003
				requestMessage =
				"<message type='2609'  MSID='8'>" +
				"  <che CHID='725'/>" +
				"</message>";

				// 725 must still show TEST0000003, so the chassis named in the place request does
				// not replace the chassis the truck already holds.
				assertMessageRequestResponseXPath(requestMessage, "//che[@CHASSIS='TEST0000003']", inContext);


				//Truck 724 must keep the different chassis it fetched
				requestMessage =
				"<message type='2609' MSID='8'>" +
				"  <che CHID='724'/>" +
				"</message>";

				// 724 must keep TEST0000004 even though the RMG named it in the place request for
				// 725.
				assertMessageRequestResponseXPath(requestMessage, "//che[@CHASSIS='TEST0000004']", inContext);

			}
		};

		cacheTemplate.initAndExecute();

	}

	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
	private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
	// Fixed work instruction keys; the tests rely on these instructions existing in the DEFAULT
	// configuration.
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
}
