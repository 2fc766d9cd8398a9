package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Straddle carrier vessel discharge tests for lifting containers other than the dispatched one
 * (different type, still on board, already carry underway).
 */
@Test(groups = {"xmlrdt"})
public class StraddleVesselDischargeContainerValidationSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private static final CheNaturalKey CHE_701_NK = CheNaturalKey.get("701");
	private static final CheNaturalKey CHE_702_NK = CheNaturalKey.get("702");

	private static final ContainerNaturalKey CTR_TEST0000001_NK = ContainerNaturalKey.get("TEST0000001");
	private static final ContainerNaturalKey CTR_TEST0000002_NK = ContainerNaturalKey.get("TEST0000002");
	private static final ContainerNaturalKey CTR_TEST0000003_NK = ContainerNaturalKey.get("TEST0000003");

	// Fixed work-instruction keys used by all three tests; each test prepares its moves under
	// these same keys.
	private static final IKeyHolder<WorkInstruction> WI_TEST0000001_KH = WorkInstructionKeyHolder.get(-1599022048L);
	private static final IKeyHolder<WorkInstruction> WI_TEST0000002_KH = WorkInstructionKeyHolder.get(-203975136L);
	private static final IKeyHolder<WorkInstruction> WI_TEST0000003_KH = WorkInstructionKeyHolder.get(-1126586080L);

	@Test
	public void testLiftOtherDiffTypeContainer() {
		new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();

				WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_KH, "303A16.A", context);
				WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_KH, 'D', context);
				// Only the first work instruction gets the explicit 1L, 1L, "K31" values; the
				// other two use the shorter overload.
				prepareDischargeWorkInstruction(WI_TEST0000001_KH, 1L, 1L, "K31", context);

				WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.1", WI_TEST0000002_KH, "303B16.A", context);
				WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_KH, 'D', context);
				prepareDischargeWorkInstruction(WI_TEST0000002_KH, context);

				WorkFlowTestUtil.prepareMove(CTR_TEST0000003_NK, "K31-3.1", WI_TEST0000003_KH, "303C16.A", context);
				WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000003_KH, 'D', context);

				// Set hazard on TEST0000003.
				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						CTR_TEST0000003_NK, context);
				TestCase.assertNotNull(container);

				// Giving TEST0000003 a hazard is what makes the first twin lift fail; it has to
				// happen before the discharge work instruction is prepared from the container.
				setHazards(context, container, "hazard1");

				prepareDischargeWorkInstruction(WI_TEST0000003_KH, context);
				
				// The CHE must be twin capable, otherwise the FWD/AFT pair could not reach the
				// twin-mode path at all.
				prepareTwinCapableStraddles(context, CHE_701_NK);

				assertLogin(context, CHE_701_NK);
				assertBecomeAvailable(context, CHE_701_NK);
				assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
				assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
				assertDriveEmptyToQuay(context, CHE_701_NK);
				assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
				assertLiftOthers(context, CHE_701_NK);
				assertTwinMode(context, CHE_701_NK);
				// Without the property, lifting the hazardous TEST0000003 as a twin must be
				// refused and the form must stay on FORM_CONFIRM_CONTAINER with the "does not
				// allow twining" message.
				assertLiftTwoContainers(context, CTR_TEST0000002_NK, CTR_TEST0000003_NK, CHE_701_NK);
				// The twin-hazard check reads this system property; it is set here, after the
				// first twin lift is rejected, so the same FWD/AFT request can then pass. It is
				// never cleared, so later tests in the same JVM also run with it set.
				System.setProperty("com.talbero.ecn4.equipment.ALLOW_TWIN_HAZARD_DISPATCH", "true");
				assertLiftTwoDiffContainers(context, CTR_TEST0000002_NK, CTR_TEST0000003_NK, CHE_701_NK);

			}

			// Sends the same two-container confirmation as assertLiftTwoContainers, but expects
			// the flow to advance to FORM_LADEN_TO_DEST, which only holds once the twin-hazard
			// property is set.
			private void assertLiftTwoDiffContainers(final IEcn4Context inContext, final ContainerNaturalKey inContainerNaturalKey1,
			                         final ContainerNaturalKey inContainerNaturalKey2, final CheNaturalKey inCheNaturalKey) throws Exception {
				final String cheID = inCheNaturalKey.value();
				final String containerID1 = inContainerNaturalKey1.value();
				final String containerID2 = inContainerNaturalKey2.value();
				final String inputMsg =
						"<message type='2631' MSID='8' formId='FORM_CONFIRM_CONTAINER'>" +
								"  <che CHID='" + cheID + "'>" +
								"    <container EQID='" + containerID1 + "' JPOS='FWD'/>" +
								"    <container EQID='" + containerID2 + "' JPOS='AFT'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
			}

			// Sends one FORM_CONFIRM_CONTAINER request for both containers, TEST0000002 forward
			// and TEST0000003 aft, and expects the rejection form and message. Each assertion
			// sends inputMsg again, so the request goes out twice.
			private void assertLiftTwoContainers(final IEcn4Context inContext, final ContainerNaturalKey inContainerNaturalKey1,
			                                     final ContainerNaturalKey inContainerNaturalKey2, final CheNaturalKey inCheNaturalKey) throws Exception {
				final String cheID = inCheNaturalKey.value();
				final String containerID1 = inContainerNaturalKey1.value();
				final String containerID2 = inContainerNaturalKey2.value();
				final String inputMsg =
						"<message type='2631' MSID='8' formId='FORM_CONFIRM_CONTAINER'>" +
								"  <che CHID='" + cheID + "'>" +
								"    <container EQID='" + containerID1 + "' JPOS='FWD'/>" +
								"    <container EQID='" + containerID2 + "' JPOS='AFT'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
				// The expected text names TEST0000003 literally, so this helper only fits the
				// container passed as the second key.
				assertMessageRequestResponseXPath(inputMsg,
						"//displayMsg[contains(., 'Please confirm container to be lifted: Cannot lift the containers. TEST0000003 does not allow twining.')]",
						inContext);
			}
		}.initAndExecute();
	}

	// Replaces the container's HAZARDS field with a one-element list holding the given value.
	private static void setHazards(@NotNull final IEcn4Context inContext,
	                               @NotNull final Container inContainer,
	                               @NotNull final String inHazards) {
		final Map<MetafieldId, Object> updateValue = new HashMap<>();
		updateValue.put(ContainerArgoBizMetafield.HAZARDS, Arrays.asList(inHazards));
		DomainModelTestUtil.update(inContainer, updateValue, inContext);
	}

	@Test
	public void testLiftOtherContainerStillOnBoard() {
		new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();

				WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_KH, "303A16.A", context);
				WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_KH, 'D', context);
				prepareDischargeWorkInstruction(WI_TEST0000001_KH, 1L, 1L, "K31", context);

				WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_KH, 'D', context);
				// TEST0000002 is placed on vessel TESTVSL rather than moved to a quay slot, so
				// lifting it from the quay must be reported as still on board.
				prepareDischargeWorkInstructionOnVessel(CTR_TEST0000002_NK, WI_TEST0000002_KH, "TESTVSL", context);

				prepareStraddles(context, CHE_701_NK);

				assertLogin(context, CHE_701_NK);
				assertBecomeAvailable(context, CHE_701_NK);
				assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
				assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
				assertDriveEmptyToQuay(context, CHE_701_NK);
				assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
				// Lifting with no slot lets the driver enter another container; the next step
				// confirms that TEST0000002 is refused.
				assertNoSlotLift(context, CHE_701_NK);
				assertConfirmContainerStillOnBoard(context, CHE_701_NK, CTR_TEST0000002_NK);
			}
		}.initAndExecute();
	}

	@Test
	public void testLiftOtherContainerAlreadyCarryUnderway() {
		new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();

				WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_KH, "303A16.A", context);
				WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_KH, 'D', context);
				prepareDischargeWorkInstruction(WI_TEST0000001_KH, 1L, 1L, "K31", context);

				WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.1", WI_TEST0000002_KH, "303B16.A", context);
				WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_KH, 'D', context);
				// The second work instruction uses 2L where the first uses 1L, so each CHE gets
				// its own dispatch.
				prepareDischargeWorkInstruction(WI_TEST0000002_KH, 2L, 1L, "K31", context);

				prepareStraddles(context, CHE_701_NK, CHE_702_NK);

				assertLogin(context, CHE_701_NK);
				assertBecomeAvailable(context, CHE_701_NK);
				assertLogin(context, CHE_702_NK);
				assertBecomeAvailable(context, CHE_702_NK);
				assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
				assertDispatch(context, CHE_702_NK, CTR_TEST0000002_NK);
				assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
				assertWorkInstructionsAssignedToCHE(context, CHE_702_NK, WI_TEST0000002_KH);
				assertDriveEmptyToQuay(context, CHE_701_NK);
				assertDriveEmptyToQuay(context, CHE_702_NK);
				assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
				assertWorkInstructionsAssignedToCHE(context, CHE_702_NK, WI_TEST0000002_KH);
				// CHE 701 must actually lift TEST0000001 and drive laden before CHE 702 tries it,
				// so that the container is already a carry underway.
				assertDispatchedContainerLift(context, CHE_701_NK, CTR_TEST0000001_NK);
				assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
				assertWorkInstructionsAssignedToCHE(context, CHE_702_NK, WI_TEST0000002_KH);
				assertDriveLadenToRow(context, CHE_701_NK, CTR_TEST0000001_NK);
				assertNoSlotLift(context, CHE_702_NK);
				// CHE 702 confirms TEST0000001, which is already carried by CHE 701, and this must
				// be rejected as a carry underway.
				assertConfirmCarryUnderwayContainer(context, CHE_702_NK, CTR_TEST0000001_NK);
			}
		}.initAndExecute();
	}

}
