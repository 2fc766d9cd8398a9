package com.talbero.ecn4.xmlrdt.impl;

import com.google.common.base.Joiner;
import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.ForceLiftRequestProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.xpscache.util.BentoMessageAssert;
import java.util.Arrays;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class CheForceLiftWorkFlowSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final CheNaturalKey _che720NaturalKey = CheNaturalKey.get("720");
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

	/**
	 * Tests a twins case force lift work flow with dispatched work instructions.
	 */
	@Test
	public void testStraddleForceLiftTwinsDispatchedWI() {
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                //Setup two containers positions in 331A/331B and two twin work instructions to 303A16 and 305A16
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", context);
                // Each position update is checked against the container plan before the work
                // instructions are prepared, so that dispatch starts from a known yard state.
                assertContainerPlan(_containerNaturalKey1, true, context);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331B04.B", context);
                assertContainerPlan(_containerNaturalKey2, true, context);
                // The twin plans target 303A16.A and 305A16.A, and the final drop positions must
                // match these slots.
                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A16.A", _workInstructionKeyHolder2, "305A16.A", context);

				assertLogin(context);
				assertBecomeAvailable(context);
				assertReceiveJob(context);
				assertDriveEmptyToRow(context);
				// The force lift must come after the CHE has driven empty to row 331A and before
				// the laden drive, because the screen flow expects FORM_LADEN_TO_DEST next.
				forceLift(context);
				assertDriveLadenToRow(context);
				// The rejected one-position drop runs first so that the full drop that follows
				// still finds both work instructions open on the CHE.
				assertDropTwinContainersWithOnlyOnePosition(context);
                assertDropTwinContainers(context);
			}

			private void assertLogin(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";

				sendRequest(inputMsg, inContext);
			}

			private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";

				sendRequest(inputMsg, inContext);
			}

			private void assertReceiveJob(final IEcn4Context inContext) throws Exception {
				//Dispatch the work instructions to CHE 720
				final DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				// Dispatch uses the key CHE_720_NK, which must refer to the same CHE as CHID 720
				// in the XML messages.
				dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), null);

				// Assert that the screen is now showing the empty-to-origin form. Also assert that the EQID fields
				// contain the correct container IDs.
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//displayMsg[text()=\"No Error\"]", inContext);
			}

			private void assertDriveEmptyToRow(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='331A'/>" +
						"  </che>" +
						"</message>";

				sendRequest(inputMsg, inContext);
			}

			private void forceLift(final IEcn4Context inContext) {
				
				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
				TestCase.assertNotNull(che);

				final BentoNode requestNode = new BentoNode("ForceLiftRequest");
				requestNode.addString("cheNaturalKey", _che720NaturalKey.value());
				// The CHE key is sent as a short, so this test relies on the key of CHE 720
				// fitting in a short.
				requestNode.addShort("cheId", che.getKey().shortValue());
				// Both work instruction keys go in one comma-joined string, so the single request
				// force-lifts the twin pair together.
				requestNode.addString("workInstructionPKey", Joiner.on(",").join(_workInstructionKeyHolder1.getKey(), _workInstructionKeyHolder2.getKey()));
				requestNode.addString("position", "FWD");				

				final IBentoRequestProcessor delegate = new ForceLiftRequestProcessor(inContext);
				// The lift is issued through the Bento request processor directly rather than as
				// an XML form message, and the response must be a successful ForceLiftResponse.
				final BentoNodeEnvelope responseEnvelope = delegate.process(BentoNodeEnvelope.fromMessage(requestNode, 5));
				final BentoNode responseNode = responseEnvelope.getMessage();
				TestCase.assertEquals("ForceLiftResponse", responseNode.getName());
				BentoMessageAssert.assertSuccessResponse(responseNode);
			}

			private void assertDriveLadenToRow(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='303A'/>" +
						"  </che>" +
						"</message>";

				sendRequest(inputMsg, inContext);
			}

			private void assertDropTwinContainersWithOnlyOnePosition(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='303A16.A' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				// The single position names only the centre slot, while two containers are
				// carried, so the drop is rejected with this message and the move stays open.
				assertMessageRequestResponseXPath(inputMsg,"//displayMsg[text()=\"1 position(s) specified to complete move for 2 container(s)\"]", inContext);

                // Then the CHE should still be processing those work instructions
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"/message[@formId='FORM_LADEN_AT_DEST']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000002']", inContext);

			}

            private void assertDropTwinContainers(final IEcn4Context inContext) throws Exception {
                // Two positions, one per container, are needed to complete a twin drop; the FWD
                // slot 305A16.A ends up holding TEST0000001 and the AFT slot 303A16.A holds
                // TEST0000002.
                final String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='305A16.A' JPOS='FWD'  />" +
                        "    <position PPOS='303A16.A' JPOS='AFT'  />" +
						"  </che>" +
						"</message>";

                final Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container1);
                TestCase.assertEquals("331A04.A", container1.getLocSlot());
                final Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container2);
                TestCase.assertEquals("331B04.B", container2.getLocSlot());
                // The slot checks just above confirm the containers are still in their rows
                // 331A/331B until this drop message is handled, so the later checks prove this
                // step moved them.
                assertMessageRequestResponseXPath(inputMsg,"//displayMsg[text()=\"No Error\"]", inContext);

                // Then the CHE should now be IDLE, and the containers final position should be 305A16 and 303A16 respectively
                assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"/message[@formId='FORM_IDLE']", inContext);
                // container1 and container2 were fetched before the drop and are read again here,
                // so these checks rely on the drop updating those same objects in place.
                TestCase.assertEquals("305A16.A", container1.getLocSlot());
                TestCase.assertEquals("303A16.A", container2.getLocSlot());
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                // IDLE in the CHE's job step state confirms that both work instructions completed,
                // not only that the screen changed.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

		};
		// All steps run inside the cache template's execute method, which receives its bootstrap
		// from this call, so the context is only valid within that method.
		template.initAndExecute();
	}
}
