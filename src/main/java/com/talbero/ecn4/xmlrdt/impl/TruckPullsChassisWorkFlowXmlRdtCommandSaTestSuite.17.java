package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.constants.HasTrailer;

import java.io.IOException;
import java.util.Collections;

import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * Each test nominates TEST0000003 to truck 724, then has the driver pull TEST0000001 instead.
 * Three cases expect the pull to be refused and one expects it to be accepted. A refusal is
 * checked by the error text, by the truck staying on the fetch-trailer form, and by the nominated
 * trailer remaining attached.
 */
@Test(groups = "xmlrdt")
public class TruckPullsChassisWorkFlowXmlRdtCommandSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");

	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");

	private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");

	/**
	 * These work instruction keys must match records in the DEFAULT test configuration. They are
	 * used as given and must not be renumbered.
	 */
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

	@Test()
	public void testTruckPullsWrongLineOpChassisDifferentToNominated() {

		CacheTemplate template =
				new CacheTemplate(TestConfiguration.DEFAULT) {

					@Override
					protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
							throws Ecn4Exception, IOException, SAXException, XpathException {

						IEcn4Context context = inBootstrap.getContext();

						// Clear the container keys of the work instructions
						DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(
								WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
						// Both the GKEY and the PKEY are zeroed, so neither container reference is
						// left on this work instruction.
						DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(
								WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
						DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(
								WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
						DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(
								WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

						// TEST0000001 is set up as a chassis, the same kind as the nominated one,
						// so the only mismatch this test leaves is the line operator.
						prepareChassis("TEST0000001", context);

						prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2,
												_workInstructionKeyHolder2, CheNaturalKey.get("724"), context);

						// This operator must differ from that of the nominated job for 'Line
						// Operator Mismatch' to be raised. If it is changed to match, the pull may
						// be accepted and the assertions below will fail.
						DomainModelTestUtil.update(_containerNaturalKey1, Collections.singletonMap(
								ContainerArgoBizMetafield.LINE_OPERATOR, "MSC"), context);

						prepareTrucks(context);
						
						// The nominated job has to reach the truck before the pull. Otherwise
						// there is no nominated trailer for the pull to be compared against.
						assertReceiveNominatedChassisJob(context);
						pullSpecificChassis(context);
						
					}

					private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {

						String inputMsg =
							"<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
							"  <che CHID='724' action='Pull'>" +
							"    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
							"  </che>" +
							"</message>";

						// The pull is sent with the same MSID and CHID as the later form request,
						// so both messages apply to truck 724.
						assertMessageRequestResponseXPath(
								inputMsg, "//displayMsg[contains(., 'Line Operator Mismatch')]", inContext);

						// After a refusal, asking for the current form must still return
						// FORM_TRUCK_FETCH_TRAILER. This shows the rejected pull did not move the
						// truck on.
						assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
														  "  <che CHID='724'/>" +
														  "</message>", "/message[@formId='" +
																		"FORM_TRUCK_FETCH_TRAILER" +
																		"']", inContext);

						Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
						TestCase.assertNotNull(che1);
						HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
						String trail1 = che1.getCheECState().getAttachedChassisId();
						// A refused pull must leave the truck's trailer state unchanged: still
						// nominated, still TEST0000003.
						TestCase.assertEquals(HasTrailer.HAS_NOMINATED_TRAILER, trailer1);
						TestCase.assertEquals("TEST0000003", trail1);

					}

				};

		template.initAndExecute();

	}

	@Test()
	public void testTruckPullsWrongTrailerTypeDifferentToNominated() {

		CacheTemplate template =
				new CacheTemplate(TestConfiguration.DEFAULT) {

					@Override
					protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
							throws Ecn4Exception, IOException, SAXException, XpathException {

						IEcn4Context context = inBootstrap.getContext();

						// Clear the container keys of the work instructions
						DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(
								WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
						DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(
								WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
						DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(
								WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
						DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(
								WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

						// TEST0000001 is a cassette here while the nominated trailer is a chassis.
						// The expected refusal is the wrong-type message, not the line operator
						// one.
						prepareCassette("TEST0000001", context);

						prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2,
												_workInstructionKeyHolder2, CheNaturalKey.get("724"), context);

						DomainModelTestUtil.update(_containerNaturalKey1, Collections.singletonMap(
								ContainerArgoBizMetafield.LINE_OPERATOR, "MSC"), context);

						prepareTrucks(context);
						
						assertReceiveNominatedChassisJob(context);
						pullSpecificCassette(context);
						
					}

					private void pullSpecificCassette(IEcn4Context inContext) throws IOException, SAXException, XpathException {

						String inputMsg =
							"<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
							"  <che CHID='724' action='Pull'>" +
							"    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
							"  </che>" +
							"</message>";

						// The expected text names the pulled trailer and the required type.
						// Changing the trailer id above means changing this text too.
						assertMessageRequestResponseXPath(
								inputMsg, "//displayMsg[contains(., 'Pull not allowed for trailer: " +
										  "TEST0000001 is the wrong type, need a chassis')]", inContext);

						assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
														  "  <che CHID='724'/>" +
														  "</message>", "/message[@formId='" +
																		"FORM_TRUCK_FETCH_TRAILER" +
																		"']", inContext);

						Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
						TestCase.assertNotNull(che1);
						HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
						String trail1 = che1.getCheECState().getAttachedChassisId();
						TestCase.assertEquals(HasTrailer.HAS_NOMINATED_TRAILER, trailer1);
						TestCase.assertEquals("TEST0000003", trail1);

					}

				};

		template.initAndExecute();

	}

	@Test()
	public void testTruckPullsWrongLineOpCassetteDifferentToNominated() {

		CacheTemplate template =
				new CacheTemplate(TestConfiguration.DEFAULT) {

					@Override
					protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
							throws Ecn4Exception, IOException, SAXException, XpathException {

						IEcn4Context context = inBootstrap.getContext();

						// Clear the container keys of the work instructions
						DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(
								WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
						DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(
								WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
						DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(
								WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
						DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(
								WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

						prepareCassette("TEST0000001", context);

						// Here both the nominated and the pulled trailer are cassettes. Despite
						// the line operator set below, the pull is expected to succeed.
						prepareNominatedCassette(_containerNaturalKey3, _containerNaturalKey2,
												_workInstructionKeyHolder2, CheNaturalKey.get("724"), context);

						DomainModelTestUtil.update(_containerNaturalKey1, Collections.singletonMap(
								ContainerArgoBizMetafield.LINE_OPERATOR, "MSC"), context);

						prepareTrucks(context);
						
						assertReceiveNominatedChassisJob(context);
						pullSpecificCassette(context);
						
					}

					private void pullSpecificCassette(IEcn4Context inContext) throws IOException, SAXException, XpathException {

						String inputMsg =
								"<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
								"  <che CHID='724' action='Pull'>" +
								"    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
								"  </che>" +
								"</message>";

						// Success is reported as 'No Error', not by the absence of a message.
						assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);

						// Once the pull is accepted, the truck moves on to
						// FORM_TRUCK_EMPTY_TO_ORIGIN.
						assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
														  "  <che CHID='724'/>" +
														  "</message>", "/message[@formId='" +
																		"FORM_TRUCK_EMPTY_TO_ORIGIN" +
																		"']", inContext);

						Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
						TestCase.assertNotNull(che1);
						HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
						String trail1 = che1.getCheECState().getAttachedChassisId();
						// The accepted pull replaces the nomination: the state becomes a specific
						// trailer, and the attached id is the pulled one, TEST0000001.
						TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer1);
						TestCase.assertEquals("TEST0000001", trail1);

					}

				};

		template.initAndExecute();

	}

	@Test()
	public void testTruckPullsDeliveryChassisDifferentToNominated() {

		CacheTemplate template =
				new CacheTemplate(TestConfiguration.DEFAULT) {

					@Override
					protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
							throws Ecn4Exception, IOException, SAXException, XpathException {

						IEcn4Context context = inBootstrap.getContext();

						// Clear the container keys of the work instruction
						DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(
								WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
						DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(
								WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

						// Only work instruction 3 has its container keys cleared in this test.
						// Work instruction 1 is used for the delivery move prepared below.
						prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2, _workInstructionKeyHolder2,
												CheNaturalKey.get("724"), context);

						// Prepare a move for the first container

						WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "CF241", context);

						prepareChassis("TEST0000001", context);

						// Change to gate move

						DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(
								WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name()), context);
						DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(
								WorkInstructionBizMetafield.LOC_TYPE, 'T'), context);
						DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(
								WorkInstructionBizMetafield.GATE_TRUCK_TRANSACTION_GKEY, 55L), context);

						prepareTrucks(context);
						
						assertReceiveNominatedChassisJob(context);
						pullSpecificChassis(context);
						
					}

					private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {

						String inputMsg =
							"<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
							"  <che CHID='724' action='Pull'>" +
							"    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
							"  </che>" +
							"</message>";

						// The refusal must name the gate reservation. A line operator or type
						// message here would mean that the gate check was no longer the first to
						// fail.
						assertMessageRequestResponseXPath(
								inputMsg, "//displayMsg[contains(., 'Pull not allowed for trailer: " +
										  "TEST0000001 is reserved for Gate')]", inContext);

						assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
														  "  <che CHID='724'/>" +
														  "</message>", "/message[@formId='" +
																		"FORM_TRUCK_FETCH_TRAILER" +
																		"']", inContext);

						Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
						TestCase.assertNotNull(che1);
						HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
						String trail1 = che1.getCheECState().getAttachedChassisId();
						TestCase.assertEquals(HasTrailer.HAS_NOMINATED_TRAILER, trailer1);
						TestCase.assertEquals("TEST0000003", trail1);

					}

				};

		template.initAndExecute();

	}

}
