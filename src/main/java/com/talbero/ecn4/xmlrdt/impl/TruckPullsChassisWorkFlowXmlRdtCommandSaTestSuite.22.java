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
 * Drives the truck chassis-pull workflow through raw XML RDT messages and then checks the truck's
 * trailer state in the domain model. Each test builds its fixture inside a CacheTemplate, and
 * initAndExecute runs it.
 */
@Test(groups = "xmlrdt")
public class TruckPullsChassisWorkFlowXmlRdtCommandSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");

	private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
	/**
	 * Work instruction 1 moves container 1 from AF211 to CF241. Work instruction 2 belongs to the
	 * nominated chassis set-up, and work instruction 3 is stripped of its container.
	 */
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

	@Test
	public void testTruckPullsDispatchedHousekeepingChassisDifferentToNominated() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {

				IEcn4Context context = inBootstrap.getContext();

				WorkFlowTestUtil.setYardBlockType("AF", 3, context);
				WorkFlowTestUtil.setYardBlockType("CF", 3, context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "CF241", context);

				// Both the container gkey and pkey of work instruction 3 are set to 0, so it
				// refers to no container. The two updates are separate calls because each map
				// holds a single field.
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
				// The chassis id matches container 1's natural key. The pull messages below name
				// this same id in their CHASSIS attribute.
				prepareChassis("TEST0000001", context);
				prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2, _workInstructionKeyHolder2, CheNaturalKey.get("724"), context);

				prepareTrucks(context);

				// These assertions run before any pull, so truck 724 starts with a housekeeping
				// job and a nominated-chassis job. The pull then targets a chassis other than the
				// nominated one.
				assertReceiveHousekeepingJob(context);
				assertReceiveNominatedChassisJob(context);
				pullSpecificChassis(context);
			}

			private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
				// pull the specific chassis
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
						"  <che CHID='724' action='Pull'>" +
						"    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
						"  </che>" +
						"</message>";
				// A 'No Error' display is the only sign that the pull was accepted. A rejected
				// pull would show a different displayMsg.
				assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);

				// The same 2609 request is sent twice. The first reply shows the attached chassis,
				// and the second must show the truck moved on to the empty-to-origin form, so the
				// order of these checks matters.
				inputMsg = "<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//che[@CHASSIS='TEST0000001']", inContext);

				inputMsg = "<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
				// Check result

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
				TestCase.assertNotNull(che);

				// Checks the stored state as well as the XML reply. The pull must leave truck 724
				// marked as having a specific trailer, with this chassis id attached.
				final HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
				final String trail = che.getCheECState().getAttachedChassisId();
				TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer);
				TestCase.assertEquals("TEST0000001", trail);
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testTruckPullsChassisUsingGeodeticPosition() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
				IEcn4Context context = inBootstrap.getContext();

				WorkFlowTestUtil.setYardBlockType("AF", 3, context);
				WorkFlowTestUtil.setYardBlockType("CF", 3, context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "CF241", context);

				// Geodetic data is prepared before the chassis and trucks, so that the pull below
				// can be located by coordinates.
				prepareGeodeticData(context);

				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
				prepareChassis("TEST0000001", context);
				prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2, _workInstructionKeyHolder2, CheNaturalKey.get("724"), context);

				prepareTrucks(context);

				assertReceiveHousekeepingJob(context);
				assertReceiveNominatedChassisJob(context);

				pullSpecificChassis(context);
			}

			private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
				// pull the specific chassis
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='724' action='Pull'>" +
						"    <position PPOS='' CHASSIS='TEST0000001'>" +
						"      <geodeticData  Latitude='128.3342' Longitude='48.1234'" +
						"        Height='260' Heading='245.5'/>" +
						"    </position>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);

				inputMsg = "<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//che[@CHASSIS='TEST0000001']", inContext);

				inputMsg = "<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);


				// Check result
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
				TestCase.assertNotNull(che);

				final HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
				final String trail = che.getCheECState().getAttachedChassisId();
				TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer);
				TestCase.assertEquals("TEST0000001", trail);
			}
		};
		template.initAndExecute();
	}


	@Test
	public void testTruckPullsAttachedHousekeepingChassis() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
				IEcn4Context context = inBootstrap.getContext();

				WorkFlowTestUtil.setYardBlockType("AF", 3, context);
				WorkFlowTestUtil.setYardBlockType("CF", 3, context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "CF241", context);

				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
				prepareChassis("TEST0000001", context);
				prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2, _workInstructionKeyHolder2, CheNaturalKey.get("724"), context);

				prepareTrucks(context);

				assertReceiveHousekeepingJob(context);
				assertReceiveNominatedChassisJob(context);

				// The specific pull has to succeed first. The housekeeping pull below depends on
				// truck 724 already holding TEST0000001.
				pullSpecificChassis(context);
				pullHousekeepingChassis(context);
			}

			private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
				// pull the specific chassis

				String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
						"  <che CHID='724' action='Pull'>" +
						"    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);

				inputMsg = "<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//che[@CHASSIS='TEST0000001']", inContext);

				inputMsg = "<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);

				// Check result
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
				TestCase.assertNotNull(che);

				final HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
				final String trail = che.getCheECState().getAttachedChassisId();
				TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer);
				TestCase.assertEquals("TEST0000001", trail);
			}

			private void pullHousekeepingChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
				// another truck tries to pull the chassis already attached to truck 724 and is rejected
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='Pull'>" +
						"    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
						"  </che>" +
						"</message>";
				// The rejection text must name the truck that holds the chassis, 724 here.
				assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'TEST0000001 is not valid it is already being used by 724')]", inContext);


				inputMsg = "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				// After the rejection, truck 720 is still shown the empty-to-origin form.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);

				// Check result
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);

				final HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
				final String trail = che.getCheECState().getAttachedChassisId();
				// A rejected pull leaves truck 720 with no trailer and an empty attached chassis
				// id. The chassis stays with truck 724.
				TestCase.assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer);
				TestCase.assertEquals("", trail);
			}
		};
		template.initAndExecute();
	}
}
