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
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class StraddleVesselDischargeContainerValidationSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
	private static final CheNaturalKey CHE_701_NK = CheNaturalKey.get("701");
	private static final ContainerNaturalKey CTR_TEST0000001_NK = ContainerNaturalKey.get("TEST0000001");
	private static final ContainerNaturalKey CTR_TEST0000002_NK = ContainerNaturalKey.get("TEST0000002");
	private static final ContainerNaturalKey CTR_TEST0000003_NK = ContainerNaturalKey.get("TEST0000003");
	/**
	 * Fixed work instruction keys; each must match its container in prepareMove calls below.
	 */
	private static final IKeyHolder<WorkInstruction> WI_TEST0000001_KH = WorkInstructionKeyHolder.get(-1599022048L);
	private static final IKeyHolder<WorkInstruction> WI_TEST0000002_KH = WorkInstructionKeyHolder.get(-203975136L);
	private static final IKeyHolder<WorkInstruction> WI_TEST0000003_KH = WorkInstructionKeyHolder.get(-1126586080L);

	/**
		 * Lift other than assigned, then cancel container
		 */
		@Test
		public void testLiftOtherCancelDischarge() {
			// The template runs the body in a fresh cache from the default configuration, so each
			// test sets up its own containers and CHE.
			CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
				@Override
				protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
					final IEcn4Context context = inBootstrap.getContext();
					WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_KH, "303A16.A", context);
					WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_KH, 'D', context);
					// Only the first work instruction gets the extra values and "K31" argument;
					// the others use the shorter overload.
					prepareDischargeWorkInstruction(WI_TEST0000001_KH, 1l, 1l, "K31", context);

					prepareStraddles(context, CHE_701_NK);

					// logged, available, and paired to ctr CTR_TEST0000001
					assertLogin(context, CHE_701_NK);
					assertBecomeAvailable(context, CHE_701_NK);
					// Dispatch must pair the CHE with TEST0000001, the one work instruction
					// prepared, before the drive and lift steps.
					assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
					assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);

					// drive empty to quay
					assertDriveEmptyToQuay(context, CHE_701_NK);
					// The drive to the quay must not change which work instruction the CHE holds.
					assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);

					// attempt slot lift, which is refused
					assertNoSlotLift(context, CHE_701_NK);

					// Cancelling after the refused lift checks the work instruction can still be
					// cancelled while assigned.
					assertCancel(WI_TEST0000001_KH, context, CHE_701_NK);
				}
			};
			template.initAndExecute();
		}

	/**
	 * With a straddle carrier allowed to lift two non-twined containers at a time,
	 * on a discharge, dispatch one WI, then lift two other containers.
	 */
	@Test
	public void testLiftTwoOtherNonTwinedContainer() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();

				// prepare work instruction - Discharge
				// TEST0000001 from dock to block
				WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_KH, "303A16.A", context);
				WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_KH, 'D', context);
				prepareDischargeWorkInstruction(WI_TEST0000001_KH, 1l, 1l, "K31", context);

				// TEST0000002 from dock to block
				WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.1", WI_TEST0000002_KH, "303B16.A", context);
				WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_KH, 'D', context);
				prepareDischargeWorkInstruction(WI_TEST0000002_KH, context);

				// TEST0000003 from dock to block
				WorkFlowTestUtil.prepareMove(CTR_TEST0000003_NK, "K31-3.1", WI_TEST0000003_KH, "303C16.A", context);
				WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000003_KH, 'D', context);
				prepareDischargeWorkInstruction(WI_TEST0000003_KH, context);

				// 701 is configured to lift 2 containers at a time
				prepareTwinCapableStraddles(context, CHE_701_NK);

				// logged, available, and paired to ctr CTR_TEST0000001
				assertLogin(context, CHE_701_NK);
				assertBecomeAvailable(context, CHE_701_NK);
				assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
				assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);

				// drive empty to quay
				assertDriveEmptyToQuay(context, CHE_701_NK);
				// The CHE still holds only TEST0000001 before lifting others, so the two lifted
				// containers are not the assigned one.
				assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);

				// first lift of other test, success
				assertLiftOthers(context, CHE_701_NK);
				// mode should be twin
				assertTwinMode(context, CHE_701_NK);

				// successful lift of two other containers
				assertLiftTwoContainers(context, CTR_TEST0000002_NK, CTR_TEST0000003_NK, CHE_701_NK);

				// drive to row
				assertDriveLadenToRow(context, CHE_701_NK, CTR_TEST0000002_NK, CTR_TEST0000003_NK);

				// drop both containers
				assertDropTwoContainers(context, CTR_TEST0000002_NK, CTR_TEST0000003_NK, CHE_701_NK);
			}

		};
		template.initAndExecute();
	}

	/**
	 * With a straddle carrier allowed to lift two non-twined containers at a time,
	 * on a discharge, lifting two other containers where one is a reefer and the other is not.
	 */
	@Test
	public void testLiftOtherTypeContainer() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();

				// prepare work instruction - Discharge
				// TEST0000001 from dock to block
				WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_KH, "303A16.A", context);
				WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_KH, 'D', context);
				prepareDischargeWorkInstruction(WI_TEST0000001_KH, 1l, 1l, "K31", context);

				// TEST0000002 from dock to block
				WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.1", WI_TEST0000002_KH, "303B16.A", context);
				WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_KH, 'D', context);
				prepareDischargeWorkInstruction(WI_TEST0000002_KH, context);

				// make TEST0000003 a reefer
				WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000003_KH, 'D', context);
				Container reeferContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						CTR_TEST0000003_NK, context);
				// The reefer update below needs the container, so a missing object fails the test
				// here rather than with a null in the update.
				TestCase.assertNotNull(reeferContainer);
				Map<MetafieldId, Object> updateValue = new HashMap<>();
				// 'A' only needs to be a non-empty reefer type so this container reads as a reefer
				// and TEST0000002 does not.
				updateValue.put(ContainerArgoBizMetafield.Q_REEFER_TYPE, 'A');
				DomainModelTestUtil.update(reeferContainer, updateValue, context);
				DomainModelTestUtil.updateContainerPosition(reeferContainer.getNaturalKey(), "K31-3.1", context);
				WorkFlowTestUtil.prepareMove(CTR_TEST0000003_NK, "K31-3.1", WI_TEST0000003_KH, "303C16.A", context);
				// Setting the move number to 1 on the reefer's work instruction gives it a
				// numbered move like TEST0000001.
				DomainModelTestUtil.update(WI_TEST0000003_KH, Collections.<MetafieldId, Object>singletonMap(
						WorkInstructionBizMetafield.MOVE_NUMBER, 1D), context);
				// Moving the reefer to a yard slot after the work instruction exists leaves it
				// outside the quay row, unlike the other two containers; the work instruction
				// still targets 303C16.A.
				DomainModelTestUtil.updateContainerPosition(reeferContainer.getNaturalKey(), "328B08.B", context);
				prepareDischargeWorkInstruction(WI_TEST0000003_KH, context);

				// 701 is configured to lift 2 containers at a time
				prepareTwinCapableStraddles(context, CHE_701_NK);

				// logged, available, and paired to ctr CTR_TEST0000001
				assertLogin(context, CHE_701_NK);
				assertBecomeAvailable(context, CHE_701_NK);
				assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
				assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);

				// drive empty to quay
				assertDriveEmptyToQuay(context, CHE_701_NK);
				assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);

				assertLiftOthers(context, CHE_701_NK);
				// mode should be twin
				assertTwinMode(context, CHE_701_NK);

				// CTR_TEST0000003 is a reefer, lift is refused
				assertLiftTwoContainers(context, CTR_TEST0000002_NK, CTR_TEST0000003_NK, CHE_701_NK);
				// remove reefer twin dispatch restriction, lift should succeed
				System.setProperty("com.talbero.ecn4.equipment.ALLOW_TWIN_REEFER_DISPATCH", "true");
				assertLiftTwoDiffContainers(context, CTR_TEST0000002_NK, CTR_TEST0000003_NK, CHE_701_NK);
			}

			// Expects the mixed reefer and non-reefer pair at FWD and AFT to be refused, leaving
			// the CHE on the confirm-container form.
			private void assertLiftTwoContainers(IEcn4Context inContext, ContainerNaturalKey inContainerNaturalKey1,
												 ContainerNaturalKey inContainerNaturalKey2, CheNaturalKey inCheNaturalKey) throws Exception {
				// confirm both containers at the FWD and AFT positions; the reefer mix is rejected
				final String cheID = inCheNaturalKey.value();
				final String containerID1 = inContainerNaturalKey1.value();
				final String containerID2 = inContainerNaturalKey2.value();
				String inputMsg = "<message type='2631' MSID='8' formId='FORM_CONFIRM_CONTAINER'>"
						+ "  <che CHID='" + cheID + "'>"
						+ "    <container EQID='" + containerID1 + "' JPOS='FWD'/>"
						+ "    <container EQID='" + containerID2 + "' JPOS='AFT'/>" + "  </che></message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
				// Only the AFT container is the reefer, so its id is the one named in the refusal
				// text.
				String containerType = "TEST0000003";
				// The same message is sent a second time for this check, so the refusal must not
				// change CHE state between the two sends.
				assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., '" +
						"Please confirm container to be lifted: Cannot lift the containers. " + containerType +
						" is a reefer, the other is not.')]", inContext);
			}

			// Same message as the refusal check; it must run after the reefer restriction is
			// lifted, or the confirm form comes back again.
			private void assertLiftTwoDiffContainers(IEcn4Context inContext, ContainerNaturalKey inContainerNaturalKey1,
													 ContainerNaturalKey inContainerNaturalKey2,
													 CheNaturalKey inCheNaturalKey) throws Exception {
				// confirm both containers at the FWD and AFT positions; the lift is accepted
				final String cheID = inCheNaturalKey.value();
				final String containerID1 = inContainerNaturalKey1.value();
				final String containerID2 = inContainerNaturalKey2.value();
				String inputMsg = "<message type='2631' MSID='8' formId='FORM_CONFIRM_CONTAINER'>"
						+ "  <che CHID='" + cheID + "'>"
						+ "    <container EQID='" + containerID1 + "' JPOS='FWD'/>"
						+ "    <container EQID='" + containerID2 + "' JPOS='AFT'/>" + "  </che></message>";
				// Acceptance shows as the laden-to-destination form rather than the confirm form
				// returned on refusal.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
			}
		};
		template.initAndExecute();
	}

}
