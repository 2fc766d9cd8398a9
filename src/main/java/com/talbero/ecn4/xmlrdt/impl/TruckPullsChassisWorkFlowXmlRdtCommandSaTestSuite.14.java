package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.constants.HasTrailer;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * Tests for a truck pulling a chassis: laden and bare chassis pulls from idle,
 * and parking the chassis back.
 */
@Test(groups = {"xmlrdt"})
public class TruckPullsChassisWorkFlowXmlRdtCommandSaTestSuite
	extends AbstractXmlRdtCommandFormIdTest {
	private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

	@Test
	public void testTruckPullsLadenChassisWithWIFromIdle() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap)
				throws IOException, SAXException, XpathException {
				IEcn4Context context = inBootstrap.getContext();
				// This must run before the pull, because the rejection text depends on chassis
				// TEST0000004 carrying TEST0000003 at slot 293A05.
				mountContainerOntoChassis(context);
				prepareTrucks(context);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, context);
				TestCase.assertNotNull(container);
				// Confirms a work instruction exists before the pull, so the checks afterwards
				// test that it survives rather than that it was never there.
				WorkInstruction workInstruction = getNextWorkInstruction(container, context);
				TestCase.assertNotNull(workInstruction);
				pullSpecificChassis(context);
				parkChassisBack(context);
			}

			private void mountContainerOntoChassis(final IEcn4Context inContext) {
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
				TestCase.assertNotNull(container);
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, "TEST0000004"), inContext);

				Map<MetafieldId, Object> mapC = new HashMap<MetafieldId, Object>();
				mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "293A05");
				DomainModelTestUtil.update(container.getContainerPosition(), mapC, inContext);
			}

			private void pullSpecificChassis(final IEcn4Context inContext)
				throws IOException, SAXException, XpathException {
				String inputMsg =
					"<message type='2630' formId='FORM_TRUCK_IDLE' MSID='8'>" +
						"  <che CHID='724' action='Pull'>" +
						"    <container EQID='TEST0000003' />" +
						"    <position PPOS='293A05'/>" +
						"  </che>" +
						"</message>";
				// The rejection message names the container riding on the chassis.
				assertMessageRequestResponseXPath(
					inputMsg,
					"//displayMsg[contains(., 'Pull not allowed: attempting to pull chassis laden with TEST0000003')]",
					inContext);
				// A 2609 request for CHE 724 reads back its current form. After a rejected pull it
				// must still be FORM_TRUCK_IDLE.
				inputMsg =
					"<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
				TestCase.assertNotNull(che);
				HasTrailer has1 = che.getCheECState().getHasTrailerEnum();
				TestCase.assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, has1);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
				TestCase.assertNotNull(container);
				WorkInstruction workInstruction = getNextWorkInstruction(container, inContext);
				TestCase.assertNotNull(workInstruction);
			}

			private void parkChassisBack(final IEcn4Context inContext)
				throws IOException, SAXException, XpathException {
				// The container element wraps the position here, whereas in the pull message
				// position is a sibling of container.
				String inputMsg =
					"<message type='2630' formId='FORM_TRUCK_IDLE' MSID='8'>" +
						"  <che CHID='724' action='Park'>" +
						"    <container EQID='TEST0000003'>" +
						"      <position PPOS='293A05'/>" +
						"    </container>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);
				inputMsg =
					"<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
				// The work instruction is looked up by its fixed key, not by container, so this
				// checks that the same instruction still exists after the park.
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder3.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testTruckPullsLadenChassisWithWIFromIdlePDS() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap)
				throws IOException, SAXException, XpathException {
				IEcn4Context context = inBootstrap.getContext();
				mountContainerOntoChassis(context);
				prepareTrucks(context);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, context);
				TestCase.assertNotNull(container);
				WorkInstruction workInstruction = getNextWorkInstruction(container, context);
				TestCase.assertNotNull(workInstruction);
				pullSpecificChassis(context);
				parkChassisBack(context);
			}

			private void mountContainerOntoChassis(final IEcn4Context inContext) {
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
				TestCase.assertNotNull(container);
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, "TEST0000004"), inContext);

				Map<MetafieldId, Object> mapC = new HashMap<MetafieldId, Object>();
				mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "293A05");
				DomainModelTestUtil.update(container.getContainerPosition(), mapC, inContext);
			}

			private void pullSpecificChassis(final IEcn4Context inContext)
				throws IOException, SAXException, XpathException {
				// No formId on this message. In the FORM_TRUCK_IDLE variant above, the truck stays
				// without a trailer after the same rejected pull.
				String inputMsg =
					"<message type='2630' MSID='8'>" +
						"  <che CHID='724' action='Pull'>" +
						"    <container EQID='TEST0000003' />" +
						"    <position PPOS='293A05'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(
					inputMsg,
					"//displayMsg[contains(., 'Pull not allowed: attempting to pull chassis laden with TEST0000003')]",
					inContext);
				inputMsg =
					"<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
				TestCase.assertNotNull(che);
				// Despite the 'Pull not allowed' message, the chassis is attached when formId is
				// absent. Adding formId back would flip this to DOES_NOT_HAVE_TRAILER.
				HasTrailer has1 = che.getCheECState().getHasTrailerEnum();
				//Should have specific trailer
				TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, has1);
				//which chassis is attached?
				TestCase.assertEquals("TEST0000004", che.getECState().getAttachedChassisId());
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
				TestCase.assertNotNull(container);
				WorkInstruction workInstruction = getNextWorkInstruction(container, inContext);
				TestCase.assertNotNull(workInstruction);
			}

			private void parkChassisBack(final IEcn4Context inContext)
				throws IOException, SAXException, XpathException {
				// Parks at 293A06 rather than the pulled slot 293A05, so the position assertion
				// below can show the container really moved.
				String inputMsg =
					"<message type='2630' MSID='8'>" +
						"  <che CHID='724' action='Park'>" +
						"    <container EQID='TEST0000003'>" +
						"      <position PPOS='293A06'/>" +
						"    </container>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);
				inputMsg =
					"<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder3.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
				TestCase.assertNotNull(container);
				ContainerPosition position = container.getContainerPosition();
				// Proves the park moved the container from 293A05 to the PPOS sent in the park
				// message.
				TestCase.assertEquals("293A06", position.getLocSlot());
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
				TestCase.assertNotNull(che);
				HasTrailer has1 = che.getCheECState().getHasTrailerEnum();
				TestCase.assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, has1);
				//which chassis is attached?
				TestCase.assertEquals("", che.getECState().getAttachedChassisId());
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testTruckPullsASCTransferZoneBareChassisFromIdle() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap)
				throws IOException, SAXException, XpathException {
				IEcn4Context context = inBootstrap.getContext();
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, context);
				TestCase.assertNotNull(container);
				Map<MetafieldId, Object> mapC = new HashMap<MetafieldId, Object>();
				mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "L21A01");
				DomainModelTestUtil.update(container.getContainerPosition(), mapC, context);
				// Sets both the container gkey and the container pkey of the work instruction to
				// 0. This detaches it from TEST0000003, so getNextWorkInstruction below returns
				// null.
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
				WorkInstruction workInstruction = getNextWorkInstruction(container, context);
				TestCase.assertNull(workInstruction);
				// Reuses the container's id as a chassis id. The pull message below names
				// CHASSIS='TEST0000003' with no container element.
				prepareChassis("TEST0000003", context);
				prepareTrucks(context);
				pullSpecificChassis(context);
			}

			private void pullSpecificChassis(final IEcn4Context inContext)
				throws IOException, SAXException, XpathException {
				// The chassis is named by the CHASSIS attribute on position, because there is no
				// container element on a bare pull.
				String inputMsg =
					"<message type='2630' formId='FORM_TRUCK_IDLE' MSID='8'>" +
						"  <che CHID='724' action='Pull'>" +
						"    <position PPOS='L21A01' CHASSIS='TEST0000003' />" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);
				inputMsg =
					"<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>";
				// With no work instruction, a successful bare pull leaves the truck idle while it
				// holds the trailer.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
				TestCase.assertNotNull(che);
				HasTrailer has1 = che.getCheECState().getHasTrailerEnum();
				TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, has1);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
				TestCase.assertNotNull(container);
				WorkInstruction workInstruction = getNextWorkInstruction(container, inContext);
				TestCase.assertNull(workInstruction);
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testTruckPullsASCTransferZoneBareChassisWithWIFromIdle() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap)
				throws IOException, SAXException, XpathException {
				IEcn4Context context = inBootstrap.getContext();
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, context);
				TestCase.assertNotNull(container);
				Map<MetafieldId, Object> mapC = new HashMap<MetafieldId, Object>();
				mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "L21A01");
				DomainModelTestUtil.update(container.getContainerPosition(), mapC, context);
				// Unlike the previous test, the container keys are not cleared, so a work
				// instruction must be found here.
				WorkInstruction workInstruction = getNextWorkInstruction(container, context);
				TestCase.assertNotNull(workInstruction);
				prepareChassis("TEST0000003", context);
				prepareTrucks(context);
				pullSpecificChassis(context);
			}

			private void pullSpecificChassis(final IEcn4Context inContext)
				throws IOException, SAXException, XpathException {
				String inputMsg =
					"<message type='2630' formId='FORM_TRUCK_IDLE' MSID='8'>" +
						"  <che CHID='724' action='Pull'>" +
						"    <position PPOS='L21A01' CHASSIS='TEST0000003' />" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);
				inputMsg =
					"<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>";
				// This is the only pull in this class that leaves the idle form. The difference
				// from the no-work-instruction test is the linked work instruction.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
				TestCase.assertNotNull(che);
				HasTrailer has1 = che.getCheECState().getHasTrailerEnum();
				TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, has1);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
				TestCase.assertNotNull(container);
				WorkInstruction workInstruction = getNextWorkInstruction(container, inContext);
				TestCase.assertNotNull(workInstruction);
			}
		};
		template.initAndExecute();
	}

}
