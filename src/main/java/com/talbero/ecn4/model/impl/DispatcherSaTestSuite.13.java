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
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Dispatcher validation tests. Each test builds its own CacheTemplate and runs the scenario
 * against the context that template's bootstrap provides. A test passes when dispatch either
 * returns or throws, as that scenario expects.
 */
@Test(groups = "core")
public class DispatcherSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    /**
     * These keys are static and shared by every test. Each test repositions or reuses the same two
     * containers and two WIs inside its own template.
     */
    private static final ContainerNaturalKey CONTAINER_1_NATURAL_KEY = ContainerNaturalKey.get("TEST0000001");
    private static final ContainerNaturalKey CONTAINER_2_NATURAL_KEY = ContainerNaturalKey.get("TEST0000002");
    private static final IKeyHolder<WorkInstruction> WI_1_KEY_HOLDER = WorkInstructionKeyHolder.get(-1599022048L);
    private static final IKeyHolder<WorkInstruction> WI_2_KEY_HOLDER = WorkInstructionKeyHolder.get(-203975136L);


    @Test
    public void testDispatchContainerMaxTierValidationScenario4() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception {
                IEcn4Context inContext = inBootstrap.getContext();
                Che che = prepareChe(inContext, "723", 750, CheKind.STRAD);
                Dispatcher dispatcher = new Dispatcher(inContext);

                WorkFlowTestUtil.createNewContainer(inContext, 9951, ContainerNaturalKey.get("CONTAINER00001"), "328B02.A");
                WorkFlowTestUtil.createNewContainer(inContext, 9952, ContainerNaturalKey.get("CONTAINER00002"), "328B02.B");
                WorkFlowTestUtil.createNewContainer(inContext, 9953, ContainerNaturalKey.get("CONTAINER00003"), "328B04.A");
                WorkFlowTestUtil.createNewContainer(inContext, 9954, ContainerNaturalKey.get("CONTAINER00004"), "328B04.B");

                // These two fixture containers are moved into row 06, between the containers
                // created in rows 02, 04, 08 and 12. That sets the stack heights the max-tier
                // check sees.
                DomainModelTestUtil.updateContainerPosition(CONTAINER_1_NATURAL_KEY, "328B06.A", inContext);
                DomainModelTestUtil.updateContainerPosition(CONTAINER_2_NATURAL_KEY, "328B06.B", inContext);

                WorkFlowTestUtil.createNewContainer(inContext, 9955, ContainerNaturalKey.get("CONTAINER00005"), "328B08.A");
                WorkFlowTestUtil.createNewContainer(inContext, 9956, ContainerNaturalKey.get("CONTAINER00004"), "328B12.A");

                WorkFlowTestUtil.prepareMove(CONTAINER_1_NATURAL_KEY, "328B06.A", WI_1_KEY_HOLDER, "321B12.A", inContext);
                DomainModelTestUtil.update(WI_1_KEY_HOLDER, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0), inContext);

                // Scenario 4 only requires that a work assignment is returned. The exact
                // assignment contents are not checked.
                WorkAssignment workAssignment = dispatcher.dispatchWorkInstructions(che.getNaturalKey(), Boolean.FALSE.booleanValue(), Arrays.asList(WI_1_KEY_HOLDER), null, Boolean.FALSE);

                TestCase.assertNotNull(workAssignment);
            }
        };
        // Nothing in execute runs until initAndExecute is called.
        template.initAndExecute();
    }

    @Test
    public void testDispatchContainerMaxTierValidationScenario5() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception {
                IEcn4Context inContext = inBootstrap.getContext();
                Che che1 = prepareChe(inContext, "723", 750, CheKind.STRAD);
                Che che2 = prepareChe(inContext, "701", 750, CheKind.STRAD);
                Dispatcher dispatcher = new Dispatcher(inContext);

                WorkFlowTestUtil.prepareMove(CONTAINER_1_NATURAL_KEY, "CFS", WI_1_KEY_HOLDER, "328B08.A", inContext);
                WorkFlowTestUtil.prepareMove(CONTAINER_2_NATURAL_KEY, "Ground", WI_2_KEY_HOLDER, "328B06.A", inContext);

                // Each WI is given move number 1.0 just before its own dispatch, never earlier.
                DomainModelTestUtil.update(WI_1_KEY_HOLDER, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0), inContext);

                // This first dispatch to che1 runs before WI_2 gets its move number. The second
                // dispatch, to che2, is therefore validated against the state this one leaves
                // behind.
                dispatcher.dispatchWorkInstructions(che1.getNaturalKey(), Boolean.FALSE.booleanValue(), Arrays.asList(WI_1_KEY_HOLDER), null,
                        CheMovePurpose.Unknown, "CFS", "328B08");

                DomainModelTestUtil.update(WI_2_KEY_HOLDER, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0), inContext);

                WorkAssignment workAssignment = dispatcher.dispatchWorkInstructions(che2.getNaturalKey(), Boolean.FALSE.booleanValue(), Arrays.asList(WI_2_KEY_HOLDER), null,
                        CheMovePurpose.Unknown, "Ground", "328B06 ");

                TestCase.assertNotNull(workAssignment);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testDispatchContainerMaxTierValidationScenario6() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                IEcn4Context inContext = inBootstrap.getContext();
                Che che1 = prepareChe(inContext, "723", 200,  CheKind.RTG);
                Che che2 = prepareChe(inContext, "701", 200,  CheKind.RTG);
                // Both associations are made before the Dispatcher is built. M27 is linked to the
                // W27 and L27 transfer zones, so the L27 origin below counts as a transfer zone
                // rather than a plain yard stack.
                setTransferZoneAssociation("M27", "W27", inContext);
                setTransferZoneAssociation("M27", "L27", inContext);

                Dispatcher dispatcher = new Dispatcher(inContext);

                WorkFlowTestUtil.prepareMove(CONTAINER_1_NATURAL_KEY, "L27A01.1", WI_1_KEY_HOLDER, "M27A01.F", inContext);
                // The containers at L27A01 tiers 2 to 4 sit above the WI origin at tier 1.
                // Dispatch must still succeed, because the source is a transfer zone.
                WorkFlowTestUtil.createNewContainer(inContext, 9907, ContainerNaturalKey.get("CONTAINER00001"), "L27A01.4");
                WorkFlowTestUtil.createNewContainer(inContext, 9908, ContainerNaturalKey.get("CONTAINER00002"), "L27A01.2");
                WorkFlowTestUtil.createNewContainer(inContext, 9909, ContainerNaturalKey.get("CONTAINER00003"), "L27A01.3");

                try {
                    // Only an Ecn4Exception is turned into a test failure, and its cause's message
                    // is used as the reason. Any other exception fails the test directly.
                    dispatcher.dispatchWorkInstructions(che1.getNaturalKey(), Boolean.FALSE.booleanValue(), Arrays.asList(WI_1_KEY_HOLDER), null, Boolean.FALSE);
                } catch (Ecn4Exception e) {
                    String errorMessage = e.getCause().getMessage();
                    TestCase.fail(String.format("Transfering from wheeled landside transfer zone, %s should not occurred", errorMessage));
                }


                // This fills tiers A to E of M27A01, so the WI_2 origin at F is a sixth slot. The
                // dispatch below must not raise a tier-height error for it.
                WorkFlowTestUtil.createNewContainer(inContext, 9910, ContainerNaturalKey.get("CONTAINER00011"), "M27A01.A");
                WorkFlowTestUtil.createNewContainer(inContext, 9911, ContainerNaturalKey.get("CONTAINER00012"), "M27A01.B");
                WorkFlowTestUtil.createNewContainer(inContext, 9912, ContainerNaturalKey.get("CONTAINER00013"), "M27A01.C");
                WorkFlowTestUtil.createNewContainer(inContext, 9913, ContainerNaturalKey.get("CONTAINER00014"), "M27A01.D");
                WorkFlowTestUtil.createNewContainer(inContext, 9914, ContainerNaturalKey.get("CONTAINER00015"), "M27A01.E");

                WorkFlowTestUtil.prepareMove(CONTAINER_2_NATURAL_KEY, "M27A01.F", WI_2_KEY_HOLDER, "M27A05.A", inContext);
                try {
                    dispatcher.dispatchWorkInstructions(che2.getNaturalKey(), Boolean.FALSE.booleanValue(), Arrays.asList(WI_2_KEY_HOLDER), null, Boolean.FALSE);
                } catch (Ecn4Exception e) {
                    String errorMessage = e.getCause().getMessage();
                    TestCase.fail(String.format("Higher than 5 tier: %s should not occurred", errorMessage));
                }

            }
        };

        template.initAndExecute();
    }

    @Test
    public void testDispatchContainerMaxHeightValidationForTwins() {
        // This uses the HPC configuration, whose yard has the ZF-09 rows used below. The other
        // tests use DEFAULT.
        CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception {
                IEcn4Context inContext = inBootstrap.getContext();
                Che che = prepareChe(inContext, "723", 650, CheKind.STRAD);
                Dispatcher dispatcher = new Dispatcher(inContext);

                DomainModelTestUtil.updateContainerPosition(CONTAINER_1_NATURAL_KEY, "ZF-09-01.2", inContext);
                DomainModelTestUtil.updateContainerPosition(CONTAINER_2_NATURAL_KEY, "ZF-09-02.2", inContext);

                WorkFlowTestUtil.createNewContainer(inContext, 9951, ContainerNaturalKey.get("CONTAINER00001"), "ZF-09-01.1");
                WorkFlowTestUtil.createNewContainer(inContext, 9952, ContainerNaturalKey.get("CONTAINER00002"), "ZF-09-02.1");

                // The two WIs are prepared as twins and dispatched together in one call. No
                // assertion follows: the test passes as long as the height validation for the twin
                // pair throws nothing.
                WorkFlowTestUtil.prepareTwinWorkInstructions(WI_1_KEY_HOLDER, "ZF-09-04.1", WI_2_KEY_HOLDER, "ZF-09-05.1", inContext);
                dispatcher.dispatchWorkInstructions(che.getNaturalKey(), Boolean.FALSE.booleanValue(), Arrays.asList(WI_1_KEY_HOLDER, WI_2_KEY_HOLDER), null, Boolean.FALSE);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testDispatchReeferConnected() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                IEcn4Context inContext = inBootstrap.getContext();
                Dispatcher dispatcher = new Dispatcher(inContext);

                Che che = prepareChe(inContext, "723", 750, CheKind.STRAD);

                Container reeferContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_2_NATURAL_KEY, inContext);
                TestCase.assertNotNull(reeferContainer);

                Map<MetafieldId, Object> updateValue = new HashMap<>();
                // All three power flags are set, so the container counts as a live reefer that is
                // still plugged in at dispatch time.
                updateValue.put(ContainerArgoBizMetafield.LIVE_REEFER, Boolean.TRUE);
                updateValue.put(ContainerArgoBizMetafield.ON_POWER, Boolean.TRUE);
                updateValue.put(ContainerArgoBizMetafield.DESIRED_ON_POWER_STATE, Boolean.TRUE);

                DomainModelTestUtil.update(reeferContainer, updateValue, inContext);

                DomainModelTestUtil.updateContainerPosition(CONTAINER_1_NATURAL_KEY, "328B08.A", inContext);
                DomainModelTestUtil.updateContainerPosition(reeferContainer.getNaturalKey(), "328B08.B", inContext);

                // Scenario : Fetch reefer still connected
                WorkFlowTestUtil.prepareMove(CONTAINER_2_NATURAL_KEY, "328B08.B", WI_2_KEY_HOLDER, "328B12.A", inContext);
                DomainModelTestUtil.update(WI_2_KEY_HOLDER, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0), inContext);
                try {
                    dispatcher.dispatchWorkInstructions(che.getNaturalKey(), Boolean.FALSE.booleanValue(), Arrays.asList(WI_2_KEY_HOLDER), null, Boolean.FALSE);
                    TestCase.fail("Fetch Reefer Connected validation failed");
                } catch (Ecn4Exception e) {
                    // The [\w]+ matches whatever container id is put in the message. The rest of
                    // the text must match the dispatcher's wording exactly.
                    assertMatches("Fetch reefer container [\\w]+ still connected", e.getCause().getMessage());
                }

                // Scenario : Rehandle reefer still connected
                WorkFlowTestUtil.prepareMove(CONTAINER_1_NATURAL_KEY, "328B08.A", WI_1_KEY_HOLDER, "328B12.A", inContext);
                DomainModelTestUtil.update(WI_1_KEY_HOLDER, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0), inContext);
                try {
                    dispatcher.dispatchWorkInstructions(che.getNaturalKey(), Boolean.FALSE.booleanValue(), Arrays.asList(WI_1_KEY_HOLDER), null, Boolean.FALSE);
                    TestCase.fail("Rehandle Reefer Connected validation failed");
                } catch (Ecn4Exception e) {
                    assertMatches("Rehandle reefer container [\\w]+ still connected", e.getCause().getMessage());
                }
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testPreAdvisedDirectVesselLoad() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                IEcn4Context inContext = inBootstrap.getContext();
                Dispatcher dispatcher = new Dispatcher(inContext);
                Che che = prepareChe(inContext, "723", 750, CheKind.STRAD);
                Container preadvisedContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_1_NATURAL_KEY, inContext);
                TestCase.assertNotNull(preadvisedContainer);

                ContainerPosition preadvisedContainerPosition = preadvisedContainer.getContainerPosition();
                // Ecn4Util.setValue writes the fields "_qCategory" and "_locType" by their string
                // names. Renaming those fields in Container or ContainerPosition breaks this test
                // only at run time.
                Ecn4Util.setValue(preadvisedContainer, "_qCategory", QCategoryType.EXPORT.getQCatType());
                // The truck location type together with the EXPORT category makes this a
                // preadvised export container. The vessel-load dispatch below is expected to be
                // rejected for that combination.
                Ecn4Util.setValue(preadvisedContainerPosition, "_locType", AbstractXpsYardBin.LOC_TYPE_TRUCK);

                // Scenario : ContainerPosition is truck
                WorkFlowTestUtil.prepareMove(CONTAINER_1_NATURAL_KEY, "303A16.A", WI_1_KEY_HOLDER, "K31-1.1", inContext);
                // The 'L' prioritization and the K31 load instruction plan this move as a direct
                // vessel load. The dispatcher check needs that plan to fire.
                WorkFlowTestUtil.setPrioritizationValue(WI_1_KEY_HOLDER, 'L', inContext);
                prepareLoadWorkInstruction(WI_1_KEY_HOLDER, 1, 1, "K31", inContext);
                try {
                    // TestCase.fail throws an assertion error, not an Ecn4Exception. If dispatch
                    // succeeds, the catch below does not swallow the failure.
                    dispatcher.dispatchWorkInstructions(che.getNaturalKey(), Boolean.FALSE.booleanValue(), Arrays.asList(WI_1_KEY_HOLDER), null, Boolean.FALSE);
                    TestCase.fail("Preadvised export container, direct vessel load validation failed");
                } catch (Ecn4Exception e) {
                    // The expected text is used as a regular expression, so any change to the
                    // dispatcher's wording, or a regex metacharacter in it, breaks this assertion.
                    assertMatches("Cannot dispatch the preadvised export container, planned for direct vessel load", e.getCause().getMessage());
                }
            }
        };
        template.initAndExecute();
    }

}
