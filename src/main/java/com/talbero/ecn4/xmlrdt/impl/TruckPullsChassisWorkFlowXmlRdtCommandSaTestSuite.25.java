package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.constants.HasTrailer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = {"xmlrdt"})
public class TruckPullsChassisWorkFlowXmlRdtCommandSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	// Sends a trailer-selection form naming TEST0000001 and expects the idle form back; the checks
	// that follow always read truck 724, whatever inEqid is.
	private void assertPickNominatedChassis(final String inEqid, final IEcn4Context inContext) throws SAXException, IOException, XpathException {
		String inputMsg = "<message type='2632' formId='FORM_TRUCK_TRAILER_SELECTION' MSID='8'>" +
				"  <che CHID='" + inEqid + "' TRAL='" + "TEST0000001" + "'>" +
				"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
				"      <pool name='UNASSIGNED'/>" +
				"    </user>" +
				"  </che>" +
				"</message>";

		assertMessageRequestResponseXPath(inputMsg,
				"/message[@formId='FORM_TRUCK_IDLE']", inContext);

		// A 2609 request for 724 must return TEST0000001 as its chassis before the domain state is
		// checked.
		assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
				"  <che CHID='724'/>" +
				"</message>",
				"//che[@CHASSIS='TEST0000001']", inContext);

		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
		assertNotNull(che);
		HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
		String trail = che.getCheECState().getAttachedChassisId();
		// Picking a chassis by id gives HAS_SPECIFIC_TRAILER, not a nominated one.
		assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer);
		assertEquals("TEST0000001", trail);
	}

	// Same steps as assertPickNominatedChassis, but for TEST0000002.
	private void assertPickNominatedChassis2(final String inEqid, final IEcn4Context inContext) throws SAXException, IOException, XpathException {
		String inputMsg = "<message type='2632' formId='FORM_TRUCK_TRAILER_SELECTION' MSID='8'>" +
				"  <che CHID='" + inEqid + "' TRAL='" + "TEST0000002" + "'>" +
				"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
				"      <pool name='UNASSIGNED'/>" +
				"    </user>" +
				"  </che>" +
				"</message>";

		assertMessageRequestResponseXPath(inputMsg,
				"/message[@formId='FORM_TRUCK_IDLE']", inContext);

		assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
				"  <che CHID='724'/>" +
				"</message>",
				"//che[@CHASSIS='TEST0000002']", inContext);

		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
		assertNotNull(che);
		HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
		String trail = che.getCheECState().getAttachedChassisId();
		assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer);
		assertEquals("TEST0000002", trail);
	}

	// Natural keys are final and reused by every test; each test builds its own cache through
	// CacheTemplate, so no state carries over.
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
	private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");

	// Work instruction keys are fixed values; each must stay distinct and is paired with one
	// container in prepareMove below.
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

	@Test
	/**
	 * Wrong Chassis - differs from dispatched housekeeping chassis and pull a nominated chassis
	 *
	 */
	public void testTruckPullsNominatedChassisDifferentToDispatchedHousekeepingChassis() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
				IEcn4Context context = inBootstrap.getContext();
				// Blocks AF and CF get type 3 before moves into those positions are prepared.
				WorkFlowTestUtil.setYardBlockType("AF", 3, context);
				WorkFlowTestUtil.setYardBlockType("CF", 3, context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "CF241", context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A01.A", _workInstructionKeyHolder2, "331A01.A", context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "AF209", _workInstructionKeyHolder3, "CF238", context);

				prepareChassis("TEST0000001", context);
				prepareChassis("TEST0000003", context);
				// Container 3 is nominated with chassis 2 and work instruction 2 for truck 724;
				// both chassis above must already exist.
				prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2, _workInstructionKeyHolder2,
						CheNaturalKey.get("724"), context);

				prepareTrucks(context);

				// Dispatch checks run in this order: nominated-chassis job first, housekeeping job
				// second.
				assertReceiveNominatedChassisJob(context);
				assertReceiveHousekeepingJob(context);

				// The pull runs only after both trucks hold their jobs, since the swap acts on
				// dispatched work.
				pullSpecificChassis(context);
			}

			private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='Pull'>" +
						"    <position PPOS='AF211' CHASSIS='TEST0000003' />" +
						"  </che>" +
						"</message>";


				// The pull names chassis TEST0000003 at AF211, where TEST0000001 sits, so the
				// response must report the swap; the match uses contains(), so surrounding text in
				// the display message may change freely.
				assertMessageRequestResponseXPath(inputMsg,
						"//displayMsg[contains(., 'Container TEST0000001 is swapped with TEST0000003 yard-Admin 3 1')]", inContext);
				// Each 2609 request for 720 checks one part of its new job: container, carried
				// position, destination and form.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000003']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='720']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='CF238']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

				// The trailer state is checked on truck 724, not on 720 that sent the pull, so
				// this covers the effect of 720's swap on the other truck.
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
				assertNotNull(che);
				HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
				String trail = che.getCheECState().getAttachedChassisId();
				// After the swap, 724 keeps TEST0000003 as a nominated trailer rather than a
				// specific one, unlike the state asserted in assertPickNominatedChassis.
				assertEquals(HasTrailer.HAS_NOMINATED_TRAILER, trailer);
				assertEquals("TEST0000003", trail);
			}
		};
		// initAndExecute builds the cache and then runs execute; assertions inside fail the test.
		template.initAndExecute();
	}

	/**
	 * Truck pulls a chassis other than the dispatched housekeeping chassis, where the two chassis differ in size.
	 *
	 */
	@Test
	public void testTruckPullsDifferentSizeDispatchedHKChassisDifferentToDispatchedHousekeepingChassis() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
				IEcn4Context context = inBootstrap.getContext();
				WorkFlowTestUtil.setYardBlockType("AF", 3, context);
				WorkFlowTestUtil.setYardBlockType("CF", 3, context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "CF241", context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "AF212", _workInstructionKeyHolder3, "CF242", context);

				// The 20-foot chassis against the standard one is the size difference under test.
				prepare20footChassis("TEST0000001", context);
				prepareChassis("TEST0000003", context);

				prepareTrucks(context);

				// The truck 724 job is dispatched and checked before the housekeeping job, so 724
				// already has work when 720 pulls.
				assertReceiveHousekeepingJob2(context);
				assertReceiveHousekeepingJob(context);

				pullSpecificChassis(context);
			}

			private void assertReceiveHousekeepingJob2(final IEcn4Context inContext) throws Ecn4Exception {
				DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				// Only work instruction 3 goes to truck 724; the third argument is passed as null.
				dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"),
						Arrays.asList(_workInstructionKeyHolder3), null);

				assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
				assertNotNull(che);
				HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
				// Before any pull, 724 must have no trailer, so any later trailer state comes from
				// the pull.
				assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer);
			}


			private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='Pull'>" +
						"    <position PPOS='AF211' CHASSIS='TEST0000003' />" +
						"  </che>" +
						"</message>";


				assertMessageRequestResponseXPath(inputMsg,
						"//displayMsg[contains(., 'Container TEST0000001 is swapped with TEST0000003 yard-Admin 3 1')]", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000003']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
				assertNotNull(che);
				HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
				String trail = che.getCheECState().getAttachedChassisId();
				// Here the chassis differ in size (TEST0000001 is 20-foot), so 724 ends with no
				// trailer at all.
				assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer);
				// With no trailer, the attached chassis id is an empty string, not null; the
				// assertion depends on that.
				assertEquals("", trail);
				assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>", "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
				// Truck 724 is left holding the job for TEST0000001, the container that 720's pull
				// swapped out.
				assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);

			}
		};
		template.initAndExecute();
	}

	@Test
	public void testTruckPullsContainerDifferentToDispatchedChassisHousekeepingChassis() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
				IEcn4Context context = inBootstrap.getContext();
				WorkFlowTestUtil.setYardBlockType("AF", 3, context);
				WorkFlowTestUtil.setYardBlockType("CF", 3, context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "CF241", context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "AF212", _workInstructionKeyHolder3, "CF242", context);

				prepareChassis("TEST0000001", context);
				prepareMarriedChassis(context);

				prepareTrucks(context);

				assertReceiveHousekeepingJob2(context);
				assertReceiveHousekeepingJob(context);

				pullSpecificChassis(context);
			}

			private void prepareMarriedChassis(IEcn4Context inContext) {

				final Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
				assertNotNull(chassis);
				// Equipment type 40CZ together with Q type 'C' is what the next assertion relies
				// on to make TEST0000002 count as a chassis.
				DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
				DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
				assertTrue(chassis.isChassis());

				// The chassis is moved to AF212, the origin of the TEST0000003 move, so the
				// container and chassis share a slot.
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "AF212", inContext);

				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
				assertNotNull(container);
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);

				// Links container TEST0000003 to chassis TEST0000002 by its natural key string,
				// making the pair married before dispatch.
				DomainModelTestUtil.update(container.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS,
						_containerNaturalKey2.toString()), inContext);
			}

			private void assertReceiveHousekeepingJob2(final IEcn4Context inContext) throws Ecn4Exception {
				DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"),
						Arrays.asList(_workInstructionKeyHolder3), null);

				assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
				assertNotNull(che);
				HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
				assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer);
			}


			private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='Pull'>" +
						"    <position PPOS='AF212' CHASSIS='TEST0000003' />" +
						"  </che>" +
						"</messagew>";


				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
				assertNotNull(che);
				HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
				String trail = che.getCheECState().getAttachedChassisId();
				assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer);
				assertEquals("", trail);
				assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>", "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>", "//container[@EQID='TEST0000003']", inContext);

			}
		};
		template.initAndExecute();
	}
}
