package com.talbero.ecn4.model.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.AbstractXmlRdtCommandFormIdTest;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.ecn4.xmlrdt.impl.filters.DefaultJobListFilter;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.ContainerSparcsBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.constants.CarrierIncompatibilityReason;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "core")
public class DispatcherSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    /**
     * These natural keys and key holders must match records already present in the test
     * configuration data; the lookups below assert they are found.
     */
    private static final ContainerNaturalKey CONTAINER_1_NATURAL_KEY = ContainerNaturalKey.get("TEST0000001");
    private static final ContainerNaturalKey CONTAINER_2_NATURAL_KEY = ContainerNaturalKey.get("TEST0000002");
    private static final ContainerNaturalKey CONTAINER_3_NATURAL_KEY = ContainerNaturalKey.get("TEST0000003");
    private static final IKeyHolder<WorkInstruction> WI_1_KEY_HOLDER = WorkInstructionKeyHolder.get(-1599022048L);
    private static final IKeyHolder<WorkInstruction> WI_2_KEY_HOLDER = WorkInstructionKeyHolder.get(-203975136L);
    private static final PointOfWorkNaturalKey POINT_OF_WORK_NATURAL_KEY = PointOfWorkNaturalKey.get("K32");

    @Test
    public void testDispatchWithRailConeCompatibilityDischargeCase() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                // The rail car is created before the shared data is prepared, and both happen
                // before the queue lookup and the container updates that place containers on the
                // train.
                createRailCar(context);
                prepareData(context);

                // The test cannot go on without the rail queue, since both work instructions
                // reference its key.
                WorkQueue railQueue = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkQueue.class, -1928189951L, context);
                TestCase.assertNotNull(railQueue);

                //##############################################
                //	Container 3, positions are on rail car.
                //##############################################
                final Map<MetafieldId, Object> cntrValues3 = new HashMap<>();
                cntrValues3.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "20ST");
                cntrValues3.put(ContainerSparcsBizMetafield.LOC_TYPE, 'R');
                cntrValues3.put(ContainerSparcsBizMetafield.LOC_ID, "MYTRAIN1");
                cntrValues3.put(ContainerSparcsBizMetafield.LOC_SLOT, "Indigo.1B1");
                DomainModelTestUtil.update(CONTAINER_3_NATURAL_KEY, cntrValues3, context);

                final Map<MetafieldId, Object> cntrPosValues3 = new HashMap<>();
                cntrPosValues3.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
                cntrPosValues3.put(ContainerPositionBizMetafield.LOC_ID, "MYTRAIN1");
                cntrPosValues3.put(ContainerPositionBizMetafield.LOC_SLOT, "Indigo.1B1");
                DomainModelTestUtil.updateContainerPosition(CONTAINER_3_NATURAL_KEY, cntrPosValues3, context);

                //##############################################
                //	Container 2 discharge, positions are on rail car.
                //##############################################
                final Map<MetafieldId, Object> cntrValues2 = new HashMap<>();
                cntrValues2.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "20ST");
                // Container 2 is given position metafields through the container update as well as
                // through the position update below, unlike container 3, which uses the Sparcs
                // location metafields for its container update.
                cntrValues2.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
                cntrValues2.put(ContainerPositionBizMetafield.LOC_ID, "MYTRAIN1");
                cntrValues2.put(ContainerPositionBizMetafield.LOC_SLOT, "Indigo.1B2");
                DomainModelTestUtil.update(CONTAINER_2_NATURAL_KEY, cntrValues2, context);

                final Map<MetafieldId, Object> cntrPosValues2 = new HashMap<>();
                cntrPosValues2.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
                cntrPosValues2.put(ContainerPositionBizMetafield.LOC_ID, "MYTRAIN1");
                cntrPosValues2.put(ContainerPositionBizMetafield.LOC_SLOT, "Indigo.1B2");
                DomainModelTestUtil.updateContainerPosition(CONTAINER_2_NATURAL_KEY, cntrPosValues2, context);

                final Map<MetafieldId, Object> wiValues2 = new HashMap<>();
                wiValues2.put(WorkInstructionBizMetafield.MOVE_NUMBER, (double) 2);
                wiValues2.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
                wiValues2.put(WorkInstructionBizMetafield.LOC_TYPE, 'Y');
                wiValues2.put(WorkInstructionBizMetafield.LOC_ID, "MAIN");
                wiValues2.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name());
                wiValues2.put(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "CHZ00000001");
                wiValues2.put(WorkInstructionBizMetafield.QUEUE_REFERENCE, railQueue.getKey());
                DomainModelTestUtil.update(WI_2_KEY_HOLDER, wiValues2, context);
                // The move is prepared only after the work instruction update, so the move sees
                // the queue reference and move kind set above.
                WorkFlowTestUtil.prepareMove(CONTAINER_2_NATURAL_KEY, "Indigo.1B2", WI_2_KEY_HOLDER, "303A16.A", context);
                WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_2_KEY_HOLDER.getKey(), context);
                TestCase.assertNotNull(wi2);

                //##############################################
                //	Container 1 discharge, positions are on rail car.
                //##############################################
                final Map<MetafieldId, Object> cntrValues1 = new HashMap<>();
                // Container 1 is the 40 foot case and container 2 the 20 foot case in the table
                // below.
                cntrValues1.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40ST");
                cntrValues1.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
                cntrValues1.put(ContainerPositionBizMetafield.LOC_ID, "MYTRAIN1");
                cntrValues1.put(ContainerPositionBizMetafield.LOC_SLOT, "Indigo.1T1");
                DomainModelTestUtil.update(CONTAINER_1_NATURAL_KEY, cntrValues1, context);

                final Map<MetafieldId, Object> cntrPosValues1 = new HashMap<>();
                cntrPosValues1.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
                cntrPosValues1.put(ContainerPositionBizMetafield.LOC_ID, "MYTRAIN1");
                cntrPosValues1.put(ContainerPositionBizMetafield.LOC_SLOT, "Indigo.1T1");
                DomainModelTestUtil.updateContainerPosition(CONTAINER_1_NATURAL_KEY, cntrPosValues1, context);

                final Map<MetafieldId, Object> wiValues1 = new HashMap<>();
                // Both work instructions use the same move number, the same chassis and the same
                // queue, so the rows differ only by the container, its slot and its type.
                wiValues1.put(WorkInstructionBizMetafield.MOVE_NUMBER, (double) 2);
                wiValues1.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
                wiValues1.put(WorkInstructionBizMetafield.LOC_TYPE, 'Y');
                wiValues1.put(WorkInstructionBizMetafield.LOC_ID, "MAIN");
                wiValues1.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name());
                wiValues1.put(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "CHZ00000001");
                wiValues1.put(WorkInstructionBizMetafield.QUEUE_REFERENCE, railQueue.getKey());
                DomainModelTestUtil.update(WI_1_KEY_HOLDER, wiValues1, context);
                WorkFlowTestUtil.prepareMove(CONTAINER_1_NATURAL_KEY, "Indigo.1T1", WI_1_KEY_HOLDER, "303A16.A", context);
                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_1_KEY_HOLDER.getKey(), context);
                TestCase.assertNotNull(wi1);

                //##############################################
                // Scenarios for testing
                //##############################################
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
                // The equipment must exist, because every row passes it to the accept check.
                TestCase.assertNotNull(che);

                List<PointOfWork> pointOfWorkList = new ArrayList<>();
                PointOfWork railPOW = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        POINT_OF_WORK_NATURAL_KEY, context);
                pointOfWorkList.add(railPOW);
                DefaultJobListFilter filter = new DefaultJobListFilter();
                filter.setContext(context);
                // The filter is given the context before init, and the same initialised filter is
                // reused for every row.
                filter.init();
                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_1_NATURAL_KEY, context);
                Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_2_NATURAL_KEY, context);

                // Each row is applied in turn to the same shared container and parameter state;
                // nothing is reset between rows, so every row must set both the cone parameter and
                // the incompatibility field it depends on.
                Object[][] testValues = new Object[][]{
                        //{field name to set, container, work instruction to test, RL CONES value, carrier incompatibility value, accepts}

                        //40 discharge from rail car
                        {"_carrierIncompatibilityReason", container1, wi1, "1", (long) CarrierIncompatibilityReason.NONE.toSerialValue(), true},
                        {"_carrierIncompatibilityReason", container1, wi1, "1", (long) CarrierIncompatibilityReason.RAIL_CONES_NEED_UNLOCKING.toSerialValue(), false},
                        {"_carrierIncompatibilityReason", container1, wi1, "0", (long) CarrierIncompatibilityReason.NONE.toSerialValue(), true},
                        {"_carrierIncompatibilityReason", container1, wi1, "0", (long) CarrierIncompatibilityReason.RAIL_CONES_NEED_UNLOCKING.toSerialValue(), true},

                        //20 discharge from rail car
                        {"_carrierIncompatibilityReason", container2, wi2, "1", (long) CarrierIncompatibilityReason.NONE.toSerialValue(), false},
                        {"_carrierIncompatibilityReason", container2, wi2, "1", (long) CarrierIncompatibilityReason.RAIL_CONES_NEED_REMOVING.toSerialValue(), false},
                        {"_carrierIncompatibilityReason", container2, wi2, "0", (long) CarrierIncompatibilityReason.NONE.toSerialValue(), false},
                        {"_carrierIncompatibilityReason", container2, wi2, "0", (long) CarrierIncompatibilityReason.RAIL_CONES_NEED_REMOVING.toSerialValue(), false}
                };

                //MUST set RL_CNTZDCH to true
                DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.RL_CNTZDCH.getLiteral(), "1");

                for (Object[] testValue : testValues) {
                    String fieldName = (String) testValue[0];
                    Container container = (Container) testValue[1];
                    WorkInstruction workInstruction = (WorkInstruction) testValue[2];
                    String rlCones = (String) testValue[3];
                    // Each row stores the serial value as a long so that this unboxing cast
                    // succeeds; a plain int in the table would make the cast fail at run time.
                    long bcval = (Long) testValue[4];
                    boolean shouldSucceed = (Boolean) testValue[5];

                    DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.RL_CONES.getLiteral(), rlCones);
                    // The field is written by name, so renaming the field on the container class
                    // breaks this row without a compile error.
                    Ecn4Util.setValue(container, fieldName, bcval);

                    // The expected result is the second argument here, so a failure message shows
                    // the two values swapped.
                    TestCase.assertEquals(testAccept(che, workInstruction, pointOfWorkList, filter, context), shouldSucceed);
                }
            }
        };
        // The scenario body runs only when the template is initialised and executed here.
        template.initAndExecute();
    }

}
