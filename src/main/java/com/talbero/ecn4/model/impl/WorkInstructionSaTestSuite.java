/*
 * Exercises three rail checks on WorkInstruction: doRailConesPreventDispatch, isPlannedToRailTZ
 * and doRailContainersBelowRailPlanCheck. The test data is built in memory through the domain test
 * utilities. Each of the four tests builds an anonymous CacheTemplate whose bootstrap sets
 * extension and job-list-filter system properties around the base context initialization. Its
 * execute step then creates rail cars, positions containers and prepares RLOD moves before
 * checking results. The methods under test are always called inside an AbstractReadAction whose
 * ActionResult is rethrown, so failures reach the test runner. All four tests share the container
 * natural keys, the work instruction key holders and the createRailCar and
 * setTransferZoneAssociation helpers.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestBootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.memory.impl.TaskQueue;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.CheZoneBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerSparcsBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.constants.CarrierIncompatibilityReason;
import com.talbero.xpscache.constants.RailConeStatus;
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociationManager;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.XpsTransferZoneAssociation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Holds four TestNG tests, each repeating the same bootstrap configuration inline and differing
 * only in the cars, container placements and assertions it sets up.
 */
public final class WorkInstructionSaTestSuite extends Ecn4TestCase {

    /**
     * Runs five table rows through doRailConesPreventDispatch for two RLOD plans of the same 40ST
     * container. One plan goes from 238A16.A to 303A16.A, the other from 303A16.A to the top-tier
     * slot Indigo.1T1, which sits above two 20ST containers in Indigo's bottom slots.
     */
    @Test
    public void testdoRailConesPreventDispatchRLOD() {
        // Anonymous template: createBootStrap supplies the bootstrap and execute does the test
        // work, and nothing runs until initAndExecute is called at the end of this method.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected Ecn4Bootstrap createBootStrap() {
                return new Ecn4TestBootstrap(getTestConfiguration()) {
                    @Override
                    protected void initContext() {
                        // The two extension properties are set before super.initContext so they
                        // are already visible while the base context initializes. The directory is
                        // the home path plus "/build/extensions", so a home of /opt/ecn4 gives
                        // /opt/ecn4/build/extensions.
                        String ecn4HomePath = ecn4HomePath();
                        String extensionDirectoryPath = ecn4HomePath + "/build/extensions";
                        System.setProperty("com.talbero.ecn4.extensions.ENABLED", "true");
                        System.setProperty("com.talbero.ecn4.extensions.DIRECTORY", extensionDirectoryPath);
                        super.initContext();
                        // Set only after the base initialization returns. System properties are
                        // JVM-wide, so this value and the two above stay set for any later test in
                        // the same JVM.
                        System.setProperty("com.talbero.ecn4.xmlrdt.DEFAULT_JOBLIST_FILTER",
                                "com.talbero.ecn4.xmlrdt.impl.filters.NominatedCheJobListFilter");
                    }
                };
            }

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                // The one context object is handed to every helper below, so all setup and all
                // checks act on the same cache.
                IEcn4Context context = inBootstrap.getContext();

                // Car Indigo has 3 platforms, two 20s per platform and two tiers, comes in on
                // MYTRAIN1 and has an empty outbound train. The slot names Indigo.1B1, Indigo.1B2
                // and Indigo.1T1 used below refer to this car.
                createRailCar(-5001L, -5001L, "Indigo", "MYTRAIN1", "", 3L, 2L, 2L, context);

                // prepareRMG must run before evaluateRlodRailCones. It resets the CHE's kind, mode
                // and point-of-work fields, and evaluateRlodRailCones then sets the point of work
                // to K33 before asserting. Swapping the two calls would run the assertions on a
                // CHE that is not yet an RMG.
                prepareMoves(context);
                prepareRMG(context);
                evaluateRlodRailCones(context);
            }

            private void prepareMoves(IEcn4Context inContext) {
                // CHE 720 is the lift CHE nominated on both work instructions; the assertion stops
                // the test early if the loaded test data lacks it.
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(liftChe);

                // Gives blocks AE, AF and AG their block types, with the same three calls and
                // values as in every other test, so the yard model starts out alike in all of
                // them.
                WorkFlowTestUtil.setYardBlockType("AE", 3, inContext);
                WorkFlowTestUtil.setYardBlockType("AF", 8, inContext);
                WorkFlowTestUtil.setYardBlockType("AG", 3, inContext);

                // Registers AF as the stack block whose transfer-zone block is AG, in the yard
                // model's association manager.
                setTransferZoneAssociation("AF", "AG", inContext);

                // Container 1 is the container both work instructions move; it starts in the yard
                // at 303A16.A as a 40ST.
                Map<MetafieldId, Object> cntrValues1 = new HashMap<MetafieldId, Object>();
                cntrValues1.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40ST");
                DomainModelTestUtil.update(_containerNaturalKey1, cntrValues1, inContext);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "303A16.A", inContext);

                // Container 2 is a 20ST that is given yard location metafields and then placed in
                // bottom slot Indigo.1B1 of the car, under the planned top-tier slot.
                Map<MetafieldId, Object> cntrValues2 = new HashMap<MetafieldId, Object>();
                cntrValues2.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "20ST");
                cntrValues2.put(ContainerSparcsBizMetafield.LOC_TYPE, 'Y');
                cntrValues2.put(ContainerSparcsBizMetafield.LOC_ID, "Indigo.1B1");
                DomainModelTestUtil.update(_containerNaturalKey2, cntrValues2, inContext);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "Indigo.1B1", inContext);

                // Container 3, also a 20ST, is placed in the second bottom slot Indigo.1B2, so
                // both bottom slots below Indigo.1T1 hold a container while the cone states change
                // row by row.
                Map<MetafieldId, Object> cntrValues3 = new HashMap<MetafieldId, Object>();
                cntrValues3.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "20ST");
                cntrValues3.put(ContainerSparcsBizMetafield.LOC_TYPE, 'Y');
                cntrValues3.put(ContainerSparcsBizMetafield.LOC_ID, "Indigo.1B1");
                DomainModelTestUtil.update(_containerNaturalKey3, cntrValues3, inContext);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "Indigo.1B2", inContext);

                // The same map nominates CHE 720 on both work instructions; update receives it
                // once for each key holder.
                Map<MetafieldId, Object> wiValues = new HashMap<MetafieldId, Object>();
                wiValues.put(WorkInstructionBizMetafield.NOMINATED_CHE, liftChe.getKey());

                DomainModelTestUtil.update(_workInstructionKeyHolder1, wiValues, inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, wiValues, inContext);

                // The first instruction, from 238A16.A to 303A16.A, is loaded later as railTZPlan;
                // the second, from 303A16.A to Indigo.1T1, is loaded as railLoadPlan. Both use
                // move kind RLOD with from-type 'Y' and to-type 'R'.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, _workInstructionKeyHolder1, WorkInstructionMoveKind.RLOD, 'Y', "238A16.A", 'R', "303A16.A", inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, _workInstructionKeyHolder2, WorkInstructionMoveKind.RLOD, 'Y', "303A16.A", 'R', "Indigo.1T1", inContext);

            }


            // Sets up the CHE zone and a rail point of work for CHE 720. Then, for each table row,
            // it writes the two shared parameters and the cone and incompatibility fields of all
            // three containers before checking both plans.
            private void evaluateRlodRailCones(IEcn4Context inContext) throws Exception {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

                Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
                // Zone for CHE id 50, with identical selection and ordering ranges: rows 301 to
                // 304 and columns 15 to 18.
                values.put(CheZoneBizMetafield.CHE_ID, 50L);
                values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 301L);
                values.put(CheZoneBizMetafield.SEL_LAST_ROW, 304L);
                values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, 15L);
                values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 18L);
                values.put(CheZoneBizMetafield.ORD_FIRST_ROW, 301L);
                values.put(CheZoneBizMetafield.ORD_LAST_ROW, 304L);
                values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, 15L);
                values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 18L);
                DomainModelTestUtil.createNewCheZone(values, inContext);

                // Point of work K33 is flagged as a rail point of work and then assigned to CHE
                // 720, after prepareRMG has reset the CHE's own point-of-work fields.
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(POINT_OF_WORK_KEY33, inContext);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.IS_RAIL_POW, Boolean.TRUE), inContext);

                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), inContext);

                // create (outer loop) all test cases
                Object[][] testValues = createTestCases();

                // Containers and plans are fetched once, outside the loop. Every row overwrites
                // all six container fields on these same objects, so no value from an earlier row
                // carries over.
                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container1);

                Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container2);

                Container container3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
                TestCase.assertNotNull(container3);

                WorkInstruction railTZPlan = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(railTZPlan);

                WorkInstruction railLoadPlan = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                TestCase.assertNotNull(railLoadPlan);

                // Columns are read by position, so the layout in createTestCases must match this
                // unpacking. Columns 3 to 8 must hold Long values, which is why the table casts
                // each serial value to long before boxing; an Integer there would fail the (Long)
                // cast with a ClassCastException.
                for (Object[] testValue : testValues) {
                    final String carrierIncompatibilityFieldName = (String) testValue[0];
                    final String railConeStatusFieldName = (String) testValue[1];
                    final String rlCones = (String) testValue[2];
                    long conesStatusTopTier = (Long) testValue[3];
                    long carrierIncompatibilityReasonTopTier = (Long) testValue[4];
                    long conesStatusBottomTier1 = (Long) testValue[5];
                    long carrierIncompatibilityReasonBottomTier1 = (Long) testValue[6];
                    long conesStatusBottomTier2 = (Long) testValue[7];
                    long carrierIncompatibilityReasonBottomTier2 = (Long) testValue[8];
                    final boolean dispatchRailTZ = (Boolean) testValue[9];
                    final boolean dispatchRLOD = (Boolean) testValue[10];
                    final String checkCNTZLOD = (String) testValue[11];
                    String testDescription = (String) testValue[12];

                    LOGGER.info(testDescription);

                    // Both settings are written as strings into the shared parameter set ECPRM1
                    // before the read action runs, so each row's checks see that row's RL_CONES
                    // and RL_CNTZLOD values.
                    DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1",
                            EcParameter.RL_CONES.getLiteral(), rlCones);
                    DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1",
                            EcParameter.RL_CNTZLOD.getLiteral(), checkCNTZLOD);
                    // The field names come from columns 0 and 1, which every row sets to
                    // _railConeStatus and _carrierIncompatibilityReason. Container 1 is the
                    // top-tier container, and containers 2 and 3 are the bottom-tier ones.
                    Ecn4Util.setValue(container1, railConeStatusFieldName, conesStatusTopTier);
                    Ecn4Util.setValue(container2, railConeStatusFieldName, conesStatusBottomTier1);
                    Ecn4Util.setValue(container3, railConeStatusFieldName, conesStatusBottomTier2);
                    Ecn4Util.setValue(container1, carrierIncompatibilityFieldName, carrierIncompatibilityReasonTopTier);
                    Ecn4Util.setValue(container2, carrierIncompatibilityFieldName, carrierIncompatibilityReasonBottomTier1);
                    Ecn4Util.setValue(container3, carrierIncompatibilityFieldName, carrierIncompatibilityReasonBottomTier2);

                    // The calls under test run inside a read action, and any exception recorded in
                    // its ActionResult is rethrown by throwExceptionIfExists, so a failing row
                    // ends the loop.
                    AbstractAction<Void> testAction = new AbstractReadAction<Void>(inContext) {
                        @Override
                        protected void run(@NotNull ActionResult<Void> inResult) {
                            // Row 1 traced: RL_CONES is "1", both bottom containers have NO_CONES
                            // with reason RAIL_CONES_NEEDED, and the top container has NO_CONES
                            // with reason NONE. The expected results are false for the
                            // transfer-zone plan and true for the rail load plan.
                            TestCase.assertEquals(dispatchRailTZ, railTZPlan.doRailConesPreventDispatch(che, inContext));
                            TestCase.assertEquals(dispatchRLOD, railLoadPlan.doRailConesPreventDispatch(che, inContext));
                        }
                    };

                    ActionResult<Void> actionResult = testAction.execute();
                    actionResult.throwExceptionIfExists();
                }
            }

            /**
             * Builds the test cases for the rail cone dispatch check. Each row holds: the carrier incompatibility
             * field name, the rail cone status field name, the RL_CONES setting, the rail cone status and carrier
             * incompatibility reason of the top tier container and of both bottom tier containers, the expected
             * result for the rail transfer zone plan, the expected result for the rail load plan, the RL_CNTZLOD
             * setting and a description.
             *
             * @return the test case rows
             */
            private Object[][] createTestCases() {

                // Reading the table: rows 1 and 2 differ only in RL_CNTZLOD ("1" vs "0") and
                // expect the same results, and so do rows 3 and 4. Switching RL_CONES from "1" to
                // "0" flips the load plan's expectation from true to false. Row 5 gives both
                // bottom containers UNLOCKED_CONES with reason NONE and expects false for both
                // plans. The transfer-zone plan is expected false in every row.
                Object values[][] =
                        {
                                {
                                        CARRIER_INCOMPATIBILITY_REASON,
                                        RAIL_CONE_STATUS_STRING,
                                        "1",
                                        (long) RailConeStatus.NO_CONES.toSerialValue(),
                                        (long) CarrierIncompatibilityReason.NONE.toSerialValue(),
                                        (long) RailConeStatus.NO_CONES.toSerialValue(),
                                        (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue(),
                                        (long) RailConeStatus.NO_CONES.toSerialValue(),
                                        (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue(),
                                        false,
                                        true,
                                        "1",
                                        "testdoRailConesPreventDispatch:  Unit Test #1"
                                },

                                {
                                        CARRIER_INCOMPATIBILITY_REASON,
                                        RAIL_CONE_STATUS_STRING,
                                        "1",
                                        (long) RailConeStatus.NO_CONES.toSerialValue(),
                                        (long) CarrierIncompatibilityReason.NONE.toSerialValue(),
                                        (long) RailConeStatus.NO_CONES.toSerialValue(),
                                        (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue(),
                                        (long) RailConeStatus.NO_CONES.toSerialValue(),
                                        (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue(),
                                        false,
                                        true,
                                        "0",
                                        "testdoRailConesPreventDispatch:  Unit Test #2"
                                },

                                {
                                        CARRIER_INCOMPATIBILITY_REASON,
                                        RAIL_CONE_STATUS_STRING,
                                        "0",
                                        (long) RailConeStatus.NO_CONES.toSerialValue(),
                                        (long) CarrierIncompatibilityReason.NONE.toSerialValue(),
                                        (long) RailConeStatus.NO_CONES.toSerialValue(),
                                        (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue(),
                                        (long) RailConeStatus.NO_CONES.toSerialValue(),
                                        (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue(),
                                        false,
                                        false,
                                        "1",
                                        "testdoRailConesPreventDispatch:  Unit Test #3"
                                },

                                {
                                        CARRIER_INCOMPATIBILITY_REASON,
                                        RAIL_CONE_STATUS_STRING,
                                        "0",
                                        (long) RailConeStatus.NO_CONES.toSerialValue(),
                                        (long) CarrierIncompatibilityReason.NONE.toSerialValue(),
                                        (long) RailConeStatus.NO_CONES.toSerialValue(),
                                        (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue(),
                                        (long) RailConeStatus.NO_CONES.toSerialValue(),
                                        (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue(),
                                        false,
                                        false,
                                        "0",
                                        "testdoRailConesPreventDispatch:  Unit Test #4"
                                },

                                {
                                        CARRIER_INCOMPATIBILITY_REASON,
                                        RAIL_CONE_STATUS_STRING,
                                        "1",
                                        (long) RailConeStatus.NO_CONES.toSerialValue(),
                                        (long) CarrierIncompatibilityReason.NONE.toSerialValue(),
                                        (long) RailConeStatus.UNLOCKED_CONES.toSerialValue(),
                                        (long) CarrierIncompatibilityReason.NONE.toSerialValue(),
                                        (long) RailConeStatus.UNLOCKED_CONES.toSerialValue(),
                                        (long) CarrierIncompatibilityReason.NONE.toSerialValue(),
                                        false,
                                        false,
                                        "1",
                                        "testdoRailConesPreventDispatch:  Unit Test #5"
                                }



                        };


                return values;
            }

            // Makes CHE 720 an RMG that requires a handler. Kind and mode are stored as the enum
            // ordinal widened to long, so reordering the constants of CheKind or CheOperatingMode
            // changes what is written here.
            private void prepareRMG(IEcn4Context inContext) throws Exception {
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(liftChe);

                Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                // Both point-of-work fields are reset here; evaluateRlodRailCones later sets the
                // POW metafield to K33's key through a metafield update.
                Ecn4Util.setValue(liftChe, "_powRef", null);
                Ecn4Util.setValue(liftChe, "_pow", 0L);
            }
        };
        // Starts the template; all the setup and checks defined above run from this call.
        template.initAndExecute();
    }

    /**
     * Checks isPlannedToRailTZ on two plans of container 1: the plan ending at 303A16.A must
     * report true, and the plan ending at rail slot Indigo.1B1 must report false.
     */
    @Test
    public void testisPlannedToRailTZ() {
        // Same bootstrap setup as the first test; only execute and its helpers differ.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected Ecn4Bootstrap createBootStrap() {
                return new Ecn4TestBootstrap(getTestConfiguration()) {
                    @Override
                    protected void initContext() {
                        String ecn4HomePath = ecn4HomePath();
                        String extensionDirectoryPath = ecn4HomePath + "/build/extensions";
                        System.setProperty("com.talbero.ecn4.extensions.ENABLED", "true");
                        System.setProperty("com.talbero.ecn4.extensions.DIRECTORY", extensionDirectoryPath);
                        super.initContext();
                        System.setProperty("com.talbero.ecn4.xmlrdt.DEFAULT_JOBLIST_FILTER",
                                "com.talbero.ecn4.xmlrdt.impl.filters.NominatedCheJobListFilter");
                    }
                };
            }

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Same Indigo car as in the first test, so Indigo.1B1 names a bottom slot of a
                // two-tier car.
                createRailCar(-5001L, -5001L, "Indigo", "MYTRAIN1", "", 3L, 2L, 2L, context);

                // Only container 1's moves are needed here; no cone fields, zones or CHE kind
                // changes are set up.
                prepareMoves(context);
                evaluateWorkInstructions(context);
            }


            // Unlike the first test, containers 2 and 3 are left untouched, and the second plan
            // targets bottom slot Indigo.1B1 instead of Indigo.1T1.
            private void prepareMoves(IEcn4Context inContext) {

                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(liftChe);

                WorkFlowTestUtil.setYardBlockType("AE", 3, inContext);
                WorkFlowTestUtil.setYardBlockType("AF", 8, inContext);
                WorkFlowTestUtil.setYardBlockType("AG", 3, inContext);

                setTransferZoneAssociation("AF", "AG", inContext);

                Map<MetafieldId, Object> cntrValues1 = new HashMap<MetafieldId, Object>();
                cntrValues1.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40ST");
                DomainModelTestUtil.update(_containerNaturalKey1, cntrValues1, inContext);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "303A16.A", inContext);

                Map<MetafieldId, Object> wiValues = new HashMap<MetafieldId, Object>();
                wiValues.put(WorkInstructionBizMetafield.NOMINATED_CHE, liftChe.getKey());

                DomainModelTestUtil.update(_workInstructionKeyHolder1, wiValues, inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, wiValues, inContext);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, _workInstructionKeyHolder1, WorkInstructionMoveKind.RLOD, 'Y', "238A16.A", 'R', "303A16.A", inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, _workInstructionKeyHolder2, WorkInstructionMoveKind.RLOD, 'Y', "303A16.A", 'R', "Indigo.1B1", inContext);

            }

            // Both plans are loaded by key before the read action because its run method captures
            // them as effectively final locals.
            private void evaluateWorkInstructions(@NotNull IEcn4Context inContext) throws Exception {
                WorkInstruction railTZPlan = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(railTZPlan);

                WorkInstruction railLoadPlan = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                TestCase.assertNotNull(railLoadPlan);

                AbstractAction<Void> testAction = new AbstractReadAction<Void>(inContext) {
                    @Override
                    protected void run(@NotNull ActionResult<Void> inResult) {
                        // First plan, yard 238A16.A to 303A16.A: expected true. Second plan,
                        // 303A16.A to Indigo.1B1: expected false.
                        TestCase.assertTrue(railTZPlan.isPlannedToRailTZ(inContext));
                        TestCase.assertFalse(railLoadPlan.isPlannedToRailTZ(inContext));
                    }
                };

                ActionResult<Void> actionResult = testAction.execute();
                actionResult.throwExceptionIfExists();
            }
        };
        // Runs the template for this test.
        template.initAndExecute();
    }

    /**
     * Checks doRailContainersBelowRailPlanCheck with 40ST containers. A top-tier plan on two-tier
     * car Indigo must report true only while a container sits in the bottom slot below it, and a
     * plan on single-tier car Juliet must report false.
     */
    @Test
    public void testdoRailContainersBelowRailPlanCheckContainers() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected Ecn4Bootstrap createBootStrap() {
                return new Ecn4TestBootstrap(getTestConfiguration()) {
                    @Override
                    protected void initContext() {
                        String ecn4HomePath = ecn4HomePath();
                        String extensionDirectoryPath = ecn4HomePath + "/build/extensions";
                        System.setProperty("com.talbero.ecn4.extensions.ENABLED", "true");
                        System.setProperty("com.talbero.ecn4.extensions.DIRECTORY", extensionDirectoryPath);
                        super.initContext();
                        System.setProperty("com.talbero.ecn4.xmlrdt.DEFAULT_JOBLIST_FILTER",
                                "com.talbero.ecn4.xmlrdt.impl.filters.NominatedCheJobListFilter");
                    }
                };
            }

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                createRailCar(-5001L, -5001L, "Indigo", "MYTRAIN1", "", 3L, 2L, 2L, context);
                // Car Juliet shares train MYTRAIN1 with Indigo but is one tier high, so its slot
                // Juliet.1B1 has no tier below it.
                createRailCar(-5002L, -5002L, "Juliet", "MYTRAIN1", "", 3L, 2L, 1L, context);

                prepareMoves(context);
                assertTwoTierCarPlans(context);
                assertSingleTierCarPlans(context);
            }

            private void prepareMoves(IEcn4Context inContext) {

                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(liftChe);

                WorkFlowTestUtil.setYardBlockType("AE", 3, inContext);
                WorkFlowTestUtil.setYardBlockType("AF", 8, inContext);
                WorkFlowTestUtil.setYardBlockType("AG", 3, inContext);

                setTransferZoneAssociation("AF", "AG", inContext);

                Map<MetafieldId, Object> cntrValues1 = new HashMap<MetafieldId, Object>();
                cntrValues1.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40ST");
                DomainModelTestUtil.update(_containerNaturalKey1, cntrValues1, inContext);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "303A16.A", inContext);

                // Plan 1 moves container 1 from the yard to Indigo.1T1, the top tier;
                // assertTwoTierCarPlans loads it as tier2Plan.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, _workInstructionKeyHolder1, WorkInstructionMoveKind.RLOD, 'Y', "303A16.A", 'R', "Indigo.1T1", inContext);

                Map<MetafieldId, Object> cntrValues2 = new HashMap<MetafieldId, Object>();
                cntrValues2.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40ST");
                DomainModelTestUtil.update(_containerNaturalKey2, cntrValues2, inContext);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "303A18.A", inContext);

                // Plan 2 moves container 2 to Juliet.1B1; assertSingleTierCarPlans loads it as
                // tier1Plan.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, _workInstructionKeyHolder2, WorkInstructionMoveKind.RLOD, 'Y', "303A18.A", 'R', "Juliet.1B1", inContext);

                Map<MetafieldId, Object> cntrValues3 = new HashMap<MetafieldId, Object>();
                cntrValues3.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40ST");
                DomainModelTestUtil.update(_containerNaturalKey3, cntrValues3, inContext);
                // Container 3 stays in the yard with no plan; assertTwoTierCarPlans moves it in
                // and out of Indigo.1B1 to drive the check.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "303A14.A", inContext);
            }


            // Three phases run on the same tier2Plan: bottom slot occupied, bottom slot empty, and
            // a pending move into the bottom slot. Each phase uses its own read action, so it sees
            // the position set just before it.
            private void assertTwoTierCarPlans(@NotNull IEcn4Context inContext) throws Exception {
                WorkInstruction tier2Plan = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(tier2Plan);

                // put the bottom container into the rail car slot below the top container plan
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "Indigo.1B1", inContext);
                AbstractAction<Void> testAction = new AbstractReadAction<Void>(inContext) {
                    @Override
                    protected void run(@NotNull ActionResult<Void> inResult) {
                        // A single 40ST in Indigo.1B1 is expected to be enough for true. In the
                        // next test, with 20ST containers, both bottom slots must be filled.
                        TestCase.assertTrue(tier2Plan.doRailContainersBelowRailPlanCheck(inContext));
                    }
                };

                ActionResult<Void> actionResult = testAction.execute();
                actionResult.throwExceptionIfExists();

                // move the bottom container back to a ground slot
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "303A18.A", inContext);
                testAction = new AbstractReadAction<Void>(inContext) {
                    @Override
                    protected void run(@NotNull ActionResult<Void> inResult) {
                        TestCase.assertFalse(tier2Plan.doRailContainersBelowRailPlanCheck(inContext));
                    }
                };
                actionResult = testAction.execute();
                actionResult.throwExceptionIfExists();

                // plan an RLOD move for the bottom container into the slot below the top container plan
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "303A18.A", inContext);
                // Plan 3 moves container 3 into Indigo.1B1, but the container itself stays at
                // 303A18.A. The check is still expected to be false, so a planned move below does
                // not count; only a container already in the slot does.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, _workInstructionKeyHolder3, WorkInstructionMoveKind.RLOD, 'Y', "303A18.A", 'R', "Indigo.1B1", inContext);
                testAction = new AbstractReadAction<Void>(inContext) {
                    @Override
                    protected void run(@NotNull ActionResult<Void> inResult) {
                        TestCase.assertFalse(tier2Plan.doRailContainersBelowRailPlanCheck(inContext));
                    }
                };
                actionResult = testAction.execute();
                actionResult.throwExceptionIfExists();
            }


            // Juliet is one tier high, so a plan into its bottom slot has nothing below it and the
            // check must report false.
            private void assertSingleTierCarPlans(@NotNull IEcn4Context inContext) throws Exception {
                // there are no containers below this tier

                WorkInstruction tier1Plan = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                TestCase.assertNotNull(tier1Plan);
                AbstractAction<Void> testAction = new AbstractReadAction<Void>(inContext) {
                    @Override
                    protected void run(@NotNull ActionResult<Void> inResult) {
                        TestCase.assertFalse(tier1Plan.doRailContainersBelowRailPlanCheck(inContext));
                    }
                };
                ActionResult<Void> actionResult = testAction.execute();
                actionResult.throwExceptionIfExists();

            }

        };
        template.initAndExecute();
    }

    /**
     * Same check with 20ST containers under a top-tier 40ST plan. It is expected true only when
     * both bottom slots Indigo.1B1 and Indigo.1B2 hold a container, and false for a single filled
     * slot or for pending moves into the slots.
     */
    @Test
    public void testdoRailContainersBelowRailPlanCheckContainers2() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected Ecn4Bootstrap createBootStrap() {
                return new Ecn4TestBootstrap(getTestConfiguration()) {
                    @Override
                    protected void initContext() {
                        String ecn4HomePath = ecn4HomePath();
                        String extensionDirectoryPath = ecn4HomePath + "/build/extensions";
                        System.setProperty("com.talbero.ecn4.extensions.ENABLED", "true");
                        System.setProperty("com.talbero.ecn4.extensions.DIRECTORY", extensionDirectoryPath);
                        super.initContext();
                        System.setProperty("com.talbero.ecn4.xmlrdt.DEFAULT_JOBLIST_FILTER",
                                "com.talbero.ecn4.xmlrdt.impl.filters.NominatedCheJobListFilter");
                    }
                };
            }

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                createRailCar(-5001L, -5001L, "Indigo", "MYTRAIN1", "", 3L, 2L, 2L, context);
                createRailCar(-5002L, -5002L, "Juliet", "MYTRAIN1", "", 3L, 2L, 1L, context);

                prepareMoves(context);
                assertTwoTierCarPlans(context);
            }

            private void prepareMoves(IEcn4Context inContext) {

                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(liftChe);

                WorkFlowTestUtil.setYardBlockType("AE", 3, inContext);
                WorkFlowTestUtil.setYardBlockType("AF", 8, inContext);
                WorkFlowTestUtil.setYardBlockType("AG", 3, inContext);

                setTransferZoneAssociation("AF", "AG", inContext);

                Map<MetafieldId, Object> cntrValues1 = new HashMap<MetafieldId, Object>();
                cntrValues1.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40ST");
                DomainModelTestUtil.update(_containerNaturalKey1, cntrValues1, inContext);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "303A16.A", inContext);

                // Top-tier plan on Indigo.1T1, loaded later as tier2Plan.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, _workInstructionKeyHolder1, WorkInstructionMoveKind.RLOD, 'Y', "303A16.A", 'R', "Indigo.1T1", inContext);

                Map<MetafieldId, Object> cntrValues2 = new HashMap<MetafieldId, Object>();
                // Containers 2 and 3 are 20ST here, so each covers only one of the two bottom
                // slots under the 40ST top plan.
                cntrValues2.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "20ST");
                DomainModelTestUtil.update(_containerNaturalKey2, cntrValues2, inContext);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "303A18.A", inContext);

                Map<MetafieldId, Object> cntrValues3 = new HashMap<MetafieldId, Object>();
                cntrValues3.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "20ST");
                DomainModelTestUtil.update(_containerNaturalKey3, cntrValues3, inContext);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "303A14.A", inContext);
            }

            private void assertTwoTierCarPlans(@NotNull IEcn4Context inContext) throws Exception {
                // Each phase repositions containers 2 and 3 and then runs the check in a new read
                // action, so each result reflects only the positions set just before it.
                final WorkInstruction tier2Plan = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(tier2Plan);

                //for both bottom containers, set to rail car slot , both slots consistent with a rail car in the same spot as the 'top container plan'
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "Indigo.1B1", inContext);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "Indigo.1B2", inContext);
                AbstractAction<Void> testAction = new AbstractReadAction<Void>(inContext) {
                    @Override
                    protected void run(@NotNull ActionResult<Void> inResult) {
                        TestCase.assertTrue(tier2Plan.doRailContainersBelowRailPlanCheck(inContext));
                    }
                };
                ActionResult<Void> actionResult = testAction.execute();
                actionResult.throwExceptionIfExists();

                //one slot does not match
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "303A18.A", inContext);
                testAction = new AbstractReadAction<Void>(inContext) {
                    @Override
                    protected void run(@NotNull ActionResult<Void> inResult) {
                        TestCase.assertFalse(tier2Plan.doRailContainersBelowRailPlanCheck(inContext));
                    }
                };
                actionResult = testAction.execute();
                actionResult.throwExceptionIfExists();

                //other slot does not match
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "Indigo.1B2", inContext);
                testAction = new AbstractReadAction<Void>(inContext) {
                    @Override
                    protected void run(@NotNull ActionResult<Void> inResult) {
                        TestCase.assertFalse(tier2Plan.doRailContainersBelowRailPlanCheck(inContext));
                    }
                };
                actionResult = testAction.execute();
                actionResult.throwExceptionIfExists();
                // Container 2 goes back to the yard, so the next two phases start with both bottom
                // slots empty.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "303A16.A", inContext);


                //plan an RLOD move for one container into the slot below the top container plan
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, _workInstructionKeyHolder2, WorkInstructionMoveKind.RLOD, 'Y', "303A16.A", 'R', "Indigo.1B1", inContext);
                testAction = new AbstractReadAction<Void>(inContext) {
                    @Override
                    protected void run(@NotNull ActionResult<Void> inResult) {
                        TestCase.assertFalse(tier2Plan.doRailContainersBelowRailPlanCheck(inContext));
                    }
                };
                actionResult = testAction.execute();
                actionResult.throwExceptionIfExists();

                //plan an RLOD move for the other container into the slot below the top container plan
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, _workInstructionKeyHolder3, WorkInstructionMoveKind.RLOD, 'Y', "303A14.A", 'R', "Indigo.1B2", inContext);
                testAction = new AbstractReadAction<Void>(inContext) {
                    @Override
                    protected void run(@NotNull ActionResult<Void> inResult) {
                        TestCase.assertFalse(tier2Plan.doRailContainersBelowRailPlanCheck(inContext));
                    }
                };
                actionResult = testAction.execute();
                actionResult.throwExceptionIfExists();
            }


            // Plans containers 2 and 3 into Juliet.1B1 and Juliet.1B2 of the one-tier car. Each
            // plan there must report false, since Juliet has no tier below.
            private void assertSingleTierCarPlans(@NotNull IEcn4Context inContext) throws Exception {
                // there are no containers below this tier

                // plan both containers to the single tier rail car
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, _workInstructionKeyHolder2, WorkInstructionMoveKind.RLOD, 'Y', "303A16.A", 'R', "Juliet.1B1", inContext);
                final WorkInstruction tier1Plan = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                TestCase.assertNotNull(tier1Plan);
                AbstractAction<Void> testAction = new AbstractReadAction<Void>(inContext) {
                    @Override
                    protected void run(@NotNull ActionResult<Void> inResult) {
                        TestCase.assertFalse(tier1Plan.doRailContainersBelowRailPlanCheck(inContext));
                    }
                };
                ActionResult<Void> actionResult = testAction.execute();
                actionResult.throwExceptionIfExists();

                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, _workInstructionKeyHolder3, WorkInstructionMoveKind.RLOD, 'Y', "303A16.A", 'R', "Juliet.1B2", inContext);
                final WorkInstruction tier2Plan = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder3.getKey(), inContext);
                TestCase.assertNotNull(tier2Plan);

                testAction = new AbstractReadAction<Void>(inContext) {
                    @Override
                    protected void run(@NotNull ActionResult<Void> inResult) {
                        TestCase.assertFalse(tier1Plan.doRailContainersBelowRailPlanCheck(inContext));
                        TestCase.assertFalse(tier2Plan.doRailContainersBelowRailPlanCheck(inContext));
                    }
                };
                actionResult = testAction.execute();
                actionResult.throwExceptionIfExists();
            }

        };
        template.initAndExecute();
    }


    /**
     * Creates a car through the Car bundle's factory and adds it to the cache. The factory turns
     * the metafield map into an XpsObject and builds the domain object with a task queue. That
     * queue is processed before the write action adds the car to the mapper with Updater.CACHE, so
     * tasks queued during creation run before the car is cached.
     */
    private void createRailCar(long inGkey, long inPkey, String inCarID, String inInTrain, String inOutTrain, long inNumPlatforms, long inNum20sPerPlatform, long inTiersHigh, IEcn4Context inContext) {

        // Get the external factory for car.
        IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
        // The Car bundle must exist in the context's bundle manager; assertNotNull fails the test
        // otherwise.
        assertNotNull(carIBundle);
        IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();

        // Create the metafields map.
        Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
        // Every caller here passes the same negative value for gkey and pkey (-5001 for Indigo,
        // -5002 for Juliet), and the entity name repeats the car id.
        values.put(XpsObjectSharedBizMetafield.G_KEY, inGkey);
        values.put(XpsObjectSharedBizMetafield.P_KEY, inPkey);
        values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
        values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, inCarID);
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);

        // Car fields come straight from the arguments; tiers high is the value that separates the
        // two-tier Indigo from the one-tier Juliet in these tests.
        values.put(CarBizMetafield.CAR_ID, inCarID);
        values.put(CarBizMetafield.IN_TRAIN, inInTrain);
        values.put(CarBizMetafield.OUT_TRAIN, inOutTrain);
        values.put(CarBizMetafield.NUM_PLATFORMS, inNumPlatforms);
        values.put(CarBizMetafield.NUM_20S_PER_PLATFORM, inNum20sPerPlatform);
        values.put(CarBizMetafield.TIERS_HIGH, inTiersHigh);
        // Slot and track are fixed, so every car created here gets slot "2" on track "4".
        values.put(CarBizMetafield.SLOT, "2");
        values.put(CarBizMetafield.TRACK, "4");

        XpsObject xpsCar = carFactory.createXpsObject(values);

        // A new queue for each car; process runs whatever tasks createDomainObject queued, before
        // the car is added below.
        ITaskQueue taskQueue = new TaskQueue(inContext);
        final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
        taskQueue.process();

        // The cache add runs in a write action, unlike the read actions used for the checks; any
        // exception it records is rethrown just after.
        AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(@NotNull ActionResult<Void> inResult) {
                carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
            }
        };

        ActionResult<Void> actionResult = testAction.execute();
        actionResult.throwExceptionIfExists();

        assertNotNull(xpsCar);
    }


    /**
     * Adds one stack-block to transfer-zone-block record to the yard model's association manager.
     */
    private void setTransferZoneAssociation(@NotNull String inStackBlock, @NotNull String inTZBlock, IEcn4Context inContext) {
        IXpsYardModel yardModel = DomainObjectHandlerTestUtil.getYardModel(inContext);
        // The Java assert is evaluated only when assertions are enabled in the JVM; without that,
        // a null yard model fails on the next line with a NullPointerException.
        assert (yardModel != null);
        IXpsTransferZoneAssociationManager tzAssocManager = yardModel.getTZAssociationManager();
        XpsTransferZoneAssociation xpsTransferZoneAssociation = new XpsTransferZoneAssociation(inStackBlock, inTZBlock);
        tzAssocManager.addRecord(xpsTransferZoneAssociation);
    }


    /**
     * Natural keys of the three test containers that every test moves or positions; the first test
     * asserts each of them resolves to a container.
     */
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");

    /**
     * Key holders of the three work instructions that prepareMove fills and that the tests load
     * back by key; as fields, they make every test refer to the same instructions.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
    /**
     * Point of work that the first test flags as a rail point of work and assigns to CHE 720.
     */
    private static final PointOfWorkNaturalKey POINT_OF_WORK_KEY33 = PointOfWorkNaturalKey.get("K33");
    /**
     * Field names passed to Ecn4Util.setValue for each container in the cone test rows.
     */
    private static final String CARRIER_INCOMPATIBILITY_REASON = "_carrierIncompatibilityReason";
    private static final String RAIL_CONE_STATUS_STRING = "_railConeStatus";
    /**
     * Logs each row's description before its checks, so a failure can be matched to its row in the
     * log.
     */
    private static final Logger LOGGER = Logger.getLogger(WorkInstructionSaTestSuite.class);


}
