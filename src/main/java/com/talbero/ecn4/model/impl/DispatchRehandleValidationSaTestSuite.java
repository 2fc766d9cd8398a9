/*
 * TestNG tests for dispatch validation of a connected reefer container against the data of
 * TestConfiguration.DEFAULT. Each test wraps its steps in an anonymous CacheTemplate whose execute
 * body runs when initAndExecute is called. The steps are the same in each test: reset CHE 723
 * through prepareChe, flag container 2 as a powered live reefer, set container positions, prepare
 * one work-instruction move with move number 1.0, and call Dispatcher.dispatchWorkInstructions.
 * The straddle test expects a rejection for both a fetch and a rehandle. The two truck tests set
 * the TRK_RFR shared parameter to "1" or "0" and expect dispatch to succeed.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.AbstractXmlRdtCommandFormIdTest;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

public class DispatchRehandleValidationSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	/**
	 * Container 2 is the one turned into a live reefer in every test. The work-instruction key
	 * holders name the moves that prepareMove sets up.
	 */
	private static final ContainerNaturalKey CONTAINER_1_NATURAL_KEY = ContainerNaturalKey.get("TEST0000001");
	private static final ContainerNaturalKey CONTAINER_2_NATURAL_KEY = ContainerNaturalKey.get("TEST0000002");
	private static final IKeyHolder<WorkInstruction> WI_1_KEY_HOLDER = WorkInstructionKeyHolder.get(-1599022048L);
	private static final IKeyHolder<WorkInstruction> WI_2_KEY_HOLDER = WorkInstructionKeyHolder.get(-203975136L);


	/*
	    Dispatching a fetch or a rehandle of a connected reefer container must be rejected
	 */
	@Test
	public void testDispatchReeferConnected() {

		// Nothing inside execute runs until template.initAndExecute() below.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {

				IEcn4Context context = inBootstrap.getContext();
				Dispatcher dispatcher = new Dispatcher(context);

				/* Reset Che */
				Che che = prepareChe(context, "723", 750L, CheKind.STRAD);

				/* Find reefer container */
				Container reeferContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_2_NATURAL_KEY, context);
				TestCase.assertNotNull(reeferContainer);

				// All three flags are set together to make container 2 a live reefer that is on
				// power and should stay on power.
				Map<MetafieldId, Object> updateValue = new HashMap<MetafieldId, Object>();
				updateValue.put(ContainerArgoBizMetafield.LIVE_REEFER, Boolean.TRUE);
				updateValue.put(ContainerArgoBizMetafield.ON_POWER, Boolean.TRUE);
				updateValue.put(ContainerArgoBizMetafield.DESIRED_ON_POWER_STATE, Boolean.TRUE);

				DomainModelTestUtil.update(reeferContainer, updateValue, context);

				/* Update container position */
				DomainModelTestUtil.updateContainerPosition(CONTAINER_1_NATURAL_KEY, "328B08.A", context);
				DomainModelTestUtil.updateContainerPosition(reeferContainer.getNaturalKey(), "328B08.B", context);

				/* Update and set to and from positions */
				WorkFlowTestUtil.prepareMove(CONTAINER_2_NATURAL_KEY, "328B08.B", WI_2_KEY_HOLDER, "328B12.A", context);

				/* Update WI Predicted move */
				DomainModelTestUtil.update(WI_2_KEY_HOLDER,
						Collections.<MetafieldId, Object>singletonMap(
								WorkInstructionBizMetafield.MOVE_NUMBER, 1.0D), context);

				// The validation error is expected as the cause of an Ecn4Exception, so the
				// assertion reads e.getCause().getMessage(). Reaching fail means the dispatch was
				// accepted.
				try {
					dispatcher.dispatchWorkInstructions(
							che.getNaturalKey(),
							Boolean.FALSE.booleanValue(),
							Arrays.asList(WI_2_KEY_HOLDER),
							null,
							Boolean.FALSE);
					TestCase.fail("Fetch Reefer Connected validation failed");
				} catch (Ecn4Exception e) {
					// [\w]+ stands for the container id, so the check does not depend on the exact
					// id text.
					assertMatches("Fetch reefer container [\\w]+ still connected", e.getCause().getMessage());
				}

				/* Container will rehandle and stay on power */
				/* Update and set to and from positions */
				WorkFlowTestUtil.prepareMove(CONTAINER_1_NATURAL_KEY, "328B08.A", WI_1_KEY_HOLDER, "328B12.A", context);

				/* Update WI Predicted move */
				DomainModelTestUtil.update(WI_1_KEY_HOLDER,
						Collections.<MetafieldId, Object>singletonMap(
								WorkInstructionBizMetafield.MOVE_NUMBER, 1.0D), context);

				// Reuses the same dispatcher and straddle CHE. This time the move is for container
				// 1, and the rehandle message is expected.
				try {
					dispatcher.dispatchWorkInstructions(
							che.getNaturalKey(),
							Boolean.FALSE.booleanValue(),
							Arrays.asList(WI_1_KEY_HOLDER),
							null,
							Boolean.FALSE);
					TestCase.fail("Rehandle Reefer Connected validation failed");
				} catch (Ecn4Exception e) {
					assertMatches("Rehandle reefer container [\\w]+ still connected", e.getCause().getMessage());
				}
			}

		};

		template.initAndExecute();
	}

	/*
	    With EC Parameter TRK_RFR enabled, a truck may fetch a connected reefer container
	 */
	@Test
	public void testDispatchReeferConnectedFetchTRKRFREnabled() {

		// Same setup as the straddle test, but with a truck CHE and TRK_RFR set to "1" before the
		// CHE is prepared.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {

				IEcn4Context context = inBootstrap.getContext();
				Dispatcher dispatcher = new Dispatcher(context);

				/* Set EC Parameter TRK_RFR Enabled */
				DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.TRK_RFR.getLiteral(), "1");

				/* Reset Che */
				Che che = prepareChe(context, "723", 750L, CheKind.TRUCK);

				/* Find reefer container */
				Container reeferContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_2_NATURAL_KEY, context);
				TestCase.assertNotNull(reeferContainer);

				Map<MetafieldId, Object> updateValue = new HashMap<MetafieldId, Object>();
				updateValue.put(ContainerArgoBizMetafield.LIVE_REEFER, Boolean.TRUE);
				updateValue.put(ContainerArgoBizMetafield.ON_POWER, Boolean.TRUE);
				updateValue.put(ContainerArgoBizMetafield.DESIRED_ON_POWER_STATE, Boolean.TRUE);

				DomainModelTestUtil.update(reeferContainer, updateValue, context);

				/* Update container position */
				DomainModelTestUtil.updateContainerPosition(CONTAINER_1_NATURAL_KEY, "328B08.A", context);
				DomainModelTestUtil.updateContainerPosition(reeferContainer.getNaturalKey(), "328B08.B", context);

				/* Update and set to and from positions */
				WorkFlowTestUtil.prepareMove(CONTAINER_2_NATURAL_KEY, "328B08.B", WI_2_KEY_HOLDER, "328B12.A", context);

				/* Update WI Predicted move */
				DomainModelTestUtil.update(WI_2_KEY_HOLDER,
						Collections.<MetafieldId, Object>singletonMap(
								WorkInstructionBizMetafield.MOVE_NUMBER, 1.0D), context);

				// Success here means only that no Ecn4Exception was thrown; the result is not
				// checked, and any other exception type propagates and fails the test.
				try {
					dispatcher.dispatchWorkInstructions(
							che.getNaturalKey(),
							Boolean.FALSE.booleanValue(),
							Arrays.asList(WI_2_KEY_HOLDER),
							null,
							Boolean.FALSE);

				} catch (Ecn4Exception e) {
					TestCase.fail("Fetch Reefer Connected validation failed, EC Parameter DSP_RFR enabled but Dispatch failed");
				}
			}

		};

		template.initAndExecute();
	}

	/*
	    With EC Parameter TRK_RFR disabled, dispatching a truck must still succeed
	 */
	@Test
	public void testDispatchReeferConnectedRehandleDSPRFREnabled() {

		// TRK_RFR is set to "0", and a truck dispatches work instruction 1 for container 1; the
		// test expects no Ecn4Exception.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {

				IEcn4Context context = inBootstrap.getContext();
				Dispatcher dispatcher = new Dispatcher(context);

				/* Set EC Parameter TRK_RFR Disabled */
				DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.TRK_RFR.getLiteral(), "0");

				/* Reset Che */
				Che che = prepareChe(context, "723", 750L, CheKind.TRUCK);

				/* Find reefer container */
				Container reeferContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_2_NATURAL_KEY, context);
				TestCase.assertNotNull(reeferContainer);

				Map<MetafieldId, Object> updateValue = new HashMap<MetafieldId, Object>();
				updateValue.put(ContainerArgoBizMetafield.LIVE_REEFER, Boolean.TRUE);
				updateValue.put(ContainerArgoBizMetafield.ON_POWER, Boolean.TRUE);
				updateValue.put(ContainerArgoBizMetafield.DESIRED_ON_POWER_STATE, Boolean.TRUE);

				DomainModelTestUtil.update(reeferContainer, updateValue, context);

				/* Update container position */
				DomainModelTestUtil.updateContainerPosition(CONTAINER_1_NATURAL_KEY, "328B08.A", context);
				DomainModelTestUtil.updateContainerPosition(reeferContainer.getNaturalKey(), "328B08.B", context);

				/* Update and set to and from positions */
				WorkFlowTestUtil.prepareMove(CONTAINER_1_NATURAL_KEY, "328B08.B", WI_1_KEY_HOLDER, "328B12.A", context);

				/* Update WI Predicted move */
				DomainModelTestUtil.update(WI_1_KEY_HOLDER,
						Collections.<MetafieldId, Object>singletonMap(
								WorkInstructionBizMetafield.MOVE_NUMBER, 1.0D), context);

				// As in the previous test, passing means only that dispatch threw no
				// Ecn4Exception.
				try {
					dispatcher.dispatchWorkInstructions(
							che.getNaturalKey(),
							Boolean.FALSE.booleanValue(),
							Arrays.asList(WI_1_KEY_HOLDER),
							null,
							Boolean.FALSE);

				} catch (Ecn4Exception e) {
					TestCase.fail("Rehandle Reefer Connected validation failed.. EC Parameter DSP_RFR disabled and Dispatch failed");
				}
			}

		};

		template.initAndExecute();
	}

	/**
	 * Every test reuses the same CHE record, so kind, maximum height and WORKING status are reset
	 * each time to keep earlier tests from leaking state.
	 */
	private Che prepareChe(IEcn4Context inContext, String inCheKey, long inCheMaxHeight, CheKind inCheKind) {
		//reset mandatory features for WI
		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheKey), inContext);
		assertNotNull(che);
		// Writes private fields by name through Ecn4Util.setValue, so renaming them in Che breaks
		// this only at runtime. The kind is stored as the enum ordinal cast to long, so reordering
		// CheKind changes the stored value.
		Ecn4Util.setValue(che, "_cheKind", (long) inCheKind.ordinal());
		Ecn4Util.setValue(che, "_maximumHeight", inCheMaxHeight);
		che.getECState().setCheStatusEnum(CheStatus.WORKING);
		return che;
	}
}
