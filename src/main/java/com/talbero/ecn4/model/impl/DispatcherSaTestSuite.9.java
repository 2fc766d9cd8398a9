package com.talbero.ecn4.model.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.impl.AbstractXmlRdtCommandFormIdTest;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtRequestProcessor;
import com.talbero.ecn4.xmlrdt.impl.filters.DefaultJobListFilter;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.CheZoneBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerSparcsBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.constants.CarrierIncompatibilityReason;
import com.talbero.xpscache.constants.RailConeStatus;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.intellij.lang.annotations.Language;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.testng.annotations.Test;

@Test(groups = "core")
public class DispatcherSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    // //////////////////////////////////////////////////////////////
    // ///////////// SHARED CONSTS AND HELPER FUNCTIONS//////////////
    // //////////////////////////////////////////////////////////////

    private static final ContainerNaturalKey CONTAINER_1_NATURAL_KEY = ContainerNaturalKey.get("TEST0000001");
    private static final ContainerNaturalKey CONTAINER_2_NATURAL_KEY = ContainerNaturalKey.get("TEST0000002");
    private static final ContainerNaturalKey CONTAINER_3_NATURAL_KEY = ContainerNaturalKey.get("TEST0000003");
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-1599022048L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_11 = WorkInstructionKeyHolder.get(-1126586080L);
    private static final Logger LOGGER = Logger.getLogger(DispatcherSaTestSuite.class);
    private static final PointOfWorkNaturalKey _pointOfWorkK33Key = PointOfWorkNaturalKey.get("K33");

    /**
     * Test RLOD cones
     */
    @Test
    public void testDispatchWithRailConeCompatibilityLoadCase() {
        // Everything runs inside the template's execute, which initAndExecute invokes against a
        // bootstrapped context.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

                final IEcn4Context context = inBootstrap.getContext();

                // The railcar is created first because the moves prepared next target its slots.
                // The zone and filter step comes last because it looks up the containers and work
                // instructions created before it.
                createRailCar(context);

                prepareMoves(context);

                prepareRMGs(context);

                prepareTestDataAndTestJobListFilter(context);

            }

            //INITIAL RMG PREPARATION
            private void prepareRMGs(final IEcn4Context inContext) throws Exception {
                // Only CHE "720" is prepared; it is the same CHE that
                // prepareTestDataAndTestJobListFilter fetches and tests.
                final String[] eqids = new String[]{"720"};
                for (final String eqid : eqids) {
                    final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(liftChe);
                    // The enum ordinal is stored as a Long, so reordering CheKind or
                    // CheOperatingMode changes the stored value.
                    Ecn4Util.setValue(liftChe, "_cheKind", Long.valueOf(CheKind.RMG.ordinal()));
                    Ecn4Util.setValue(liftChe, "_cheOperatingMode", Long.valueOf(CheOperatingMode.REQUIRE_HANDLER.ordinal()));
                    // The POW is cleared here and set again in
                    // prepareTestDataAndTestJobListFilter, which runs later and points the CHE at
                    // K33.
                    Ecn4Util.setValue(liftChe, "_powRef", null);
                    Ecn4Util.setValue(liftChe, "_pow", Long.valueOf(0));

                    loginRMG(inContext, liftChe.getShortName());
                }
            }


            private void loginRMG(final IEcn4Context inContext, final String inCheId) {

                // The FORM_LOGIN message with AVAL 'L' is sent before the FORM_UNAVAILABLE message
                // with AVAL 'A', so that second message is handled for a CHE that is already
                // logged in.
                loginEquipment(inCheId, inContext);

                final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inCheId + "'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                final Document outputMessage = sendRequest(inputMsg, inContext);

                TestCase.assertNotNull(outputMessage);
            }

            private void loginEquipment(@NotNull final String inEqid, final IEcn4Context inContext) {


                final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inEqid + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                final Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);

            }

            // The document taken from the tree may be null, so callers assert on it themselves.
            @Nullable
            private Document sendRequest(@NotNull final String inInputMsg, @NotNull final IEcn4Context inContext) {
                final XmlTree xmlTree = processRequest(inInputMsg, inContext);
                return xmlTree.getTreeDocument();
            }

            @NotNull
            private XmlTree processRequest(@NotNull @Language("XML") final String inInputMsg, @NotNull final IEcn4Context inContext) {
                // A new processor is built for each request, so no state carries over between
                // messages except through the context.
                final XmlRdtRequestProcessor xmlRdtRequestProcessor = new XmlRdtRequestProcessor(true, inContext);

                final XmlTree outputXmlTree = xmlRdtRequestProcessor.handleMessage(inInputMsg);
                // processRequest fails the test right here if there is no reply, so callers never
                // get a null tree.
                TestCase.assertNotNull(outputXmlTree);

                return outputXmlTree;
            }

            private void prepareMoves(IEcn4Context inContext) {
                final Map<MetafieldId, Object> cntrValues1 = new HashMap<>();
                cntrValues1.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40ST");

                DomainModelTestUtil.update(CONTAINER_1_NATURAL_KEY, cntrValues1, inContext);
                DomainModelTestUtil.updateContainerPosition(CONTAINER_1_NATURAL_KEY, "303A16.A", inContext);

                final Map<MetafieldId, Object> cntrValues2 = new HashMap<>();
                cntrValues2.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "20ST");
                // Containers 2 and 3 get an explicit yard location type and id, in addition to the
                // position update below, while container 1 only gets the position update.
                cntrValues2.put(ContainerSparcsBizMetafield.LOC_TYPE, Character.valueOf('Y'));
                cntrValues2.put(ContainerSparcsBizMetafield.LOC_ID, "303A16.B");

                DomainModelTestUtil.update(CONTAINER_2_NATURAL_KEY, cntrValues2, inContext);
                DomainModelTestUtil.updateContainerPosition(CONTAINER_2_NATURAL_KEY, "303A16.B", inContext);

                final Map<MetafieldId, Object> cntrValues3 = new HashMap<>();
                cntrValues3.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "20ST");
                cntrValues3.put(ContainerSparcsBizMetafield.LOC_TYPE, Character.valueOf('Y'));
                cntrValues3.put(ContainerSparcsBizMetafield.LOC_ID, "303A16.C");

                DomainModelTestUtil.update(CONTAINER_3_NATURAL_KEY, cntrValues3, inContext);
                DomainModelTestUtil.updateContainerPosition(CONTAINER_3_NATURAL_KEY, "303A16.C", inContext);


                // All three moves are RLOD, going from yard ('Y') to rail ('R'). Container 1 goes
                // to 1T1, the top tier, and containers 2 and 3 go to 1B1 and 1B2, the bottom tier,
                // matching the wiTopTier1 and wiBottomTier names used later.
                WorkFlowTestUtil.prepareMove(CONTAINER_1_NATURAL_KEY, WORK_INSTRUCTION_KEY_HOLDER_2, WorkInstructionMoveKind.RLOD, 'Y', "303A16.A", 'R', "Indigo.1T1", inContext);
                WorkFlowTestUtil.prepareMove(CONTAINER_2_NATURAL_KEY, WORK_INSTRUCTION_KEY_HOLDER_3, WorkInstructionMoveKind.RLOD, 'Y', "303A16.B", 'R', "Indigo.1B1", inContext);
                WorkFlowTestUtil.prepareMove(CONTAINER_3_NATURAL_KEY, WORK_INSTRUCTION_KEY_HOLDER_11, WorkInstructionMoveKind.RLOD, 'Y', "303A16.C", 'R', "Indigo.1B2", inContext);
            }

            private void prepareTestDataAndTestJobListFilter(final IEcn4Context inContext) throws Exception {
                // FETCH THE CHE (RMG) AND CREATE A ZONE FOR IT
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

                List<PointOfWork> pointOfWorkList = new ArrayList<>();
                Map<MetafieldId, Object> values = new HashMap<>();
                values.put(CheZoneBizMetafield.CHE_ID, 50L);
                values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 301L);
                values.put(CheZoneBizMetafield.SEL_LAST_ROW, 304L);
                values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, 15L);
                values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 18L);
                values.put(CheZoneBizMetafield.ORD_FIRST_ROW, 301L);
                values.put(CheZoneBizMetafield.ORD_LAST_ROW, 304L);
                values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, 15L);
                values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 18L);

                // The zone uses the same row and column bounds, 301 to 304 and 15 to 18, for both
                // selection and ordering.
                DomainModelTestUtil.createNewCheZone(values, inContext);
                final PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_pointOfWorkK33Key, inContext);
                TestCase.assertNotNull(pointOfWork);
                // K33 is flagged as a rail point of work before it is bound to the CHE and handed
                // to the filter in pointOfWorkList.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.IS_RAIL_POW, Boolean.TRUE), inContext);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), inContext);
                pointOfWorkList.add(pointOfWork);

                final DefaultJobListFilter filter = new DefaultJobListFilter();
                filter.setContext(inContext);
                // init is called after setContext, so the filter initialises against the test
                // context.
                filter.init();

                // field names, RL_CONES value, cone status and incompatibility reason for top tier, bottom tier 1
                // and bottom tier 2, expected top result, expected bottom result, bottom tier completed
                final Object[][] testValues = {
                        {"_carrierIncompatibilityReason", "_railConeStatus"             , "1", (long) RailConeStatus.NO_CONES.toSerialValue()              , (long) CarrierIncompatibilityReason.NONE.toSerialValue()              , (long) RailConeStatus.NO_CONES.toSerialValue(), (long) CarrierIncompatibilityReason.NONE.toSerialValue(), (long) RailConeStatus.NO_CONES.toSerialValue(), (long) CarrierIncompatibilityReason.NONE.toSerialValue(), Boolean.FALSE, Boolean.TRUE, Boolean.FALSE},
                        {"_carrierIncompatibilityReason", "_railConeStatus"             , "1", (long) RailConeStatus.NO_CONES.toSerialValue()              , (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue() , (long) RailConeStatus.NO_CONES.toSerialValue(), (long) CarrierIncompatibilityReason.NONE.toSerialValue(), (long) RailConeStatus.NO_CONES.toSerialValue(), (long) CarrierIncompatibilityReason.NONE.toSerialValue(), Boolean.FALSE, Boolean.TRUE, Boolean.FALSE},
                        {"_carrierIncompatibilityReason", "_railConeStatus"             , "1", (long) RailConeStatus.NO_CONES.toSerialValue()              , (long) CarrierIncompatibilityReason.NONE.toSerialValue()              , (long) RailConeStatus.NO_CONES.toSerialValue(), (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue(), (long) RailConeStatus.NO_CONES.toSerialValue(), (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue(), Boolean.FALSE, Boolean.FALSE, Boolean.TRUE},
                        {"_carrierIncompatibilityReason", "_railConeStatus"             , "1", (long) RailConeStatus.NO_CONES.toSerialValue()              , (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue() , (long) RailConeStatus.NO_CONES.toSerialValue(), (long) CarrierIncompatibilityReason.NONE.toSerialValue(), (long) RailConeStatus.NO_CONES.toSerialValue(), (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue(), Boolean.FALSE, Boolean.FALSE, Boolean.TRUE},
                        {"_carrierIncompatibilityReason", "_railConeStatus"             , "0", (long) RailConeStatus.NO_CONES.toSerialValue()              , (long) CarrierIncompatibilityReason.NONE.toSerialValue()              , (long) RailConeStatus.NO_CONES.toSerialValue(), (long) CarrierIncompatibilityReason.NONE.toSerialValue(), (long) RailConeStatus.NO_CONES.toSerialValue(), (long) CarrierIncompatibilityReason.NONE.toSerialValue(), Boolean.TRUE, Boolean.FALSE, Boolean.TRUE},
                        {"_carrierIncompatibilityReason", "_railConeStatus"             , "0", (long) RailConeStatus.NO_CONES.toSerialValue()              , (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue() , (long) RailConeStatus.NO_CONES.toSerialValue(), (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue(), (long) RailConeStatus.NO_CONES.toSerialValue(), (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue(), Boolean.TRUE, Boolean.FALSE, Boolean.TRUE}
                };

                // RL_CNTZLOD is set once before the loop and stays at "1" for every row.
                DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.RL_CNTZLOD.getLiteral(), "1");

                final Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_1_NATURAL_KEY, inContext);
                TestCase.assertNotNull(container1);

                final Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_2_NATURAL_KEY, inContext);
                TestCase.assertNotNull(container2);

                final Container container3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_3_NATURAL_KEY, inContext);
                TestCase.assertNotNull(container3);

                final WorkInstruction wiTopTier1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
                TestCase.assertNotNull(wiTopTier1);

                final WorkInstruction wiBottomTier1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_3.getKey(), inContext);
                TestCase.assertNotNull(wiBottomTier1);

                final WorkInstruction wiBottomTier2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_11.getKey(), inContext);
                TestCase.assertNotNull(wiBottomTier2);

                int testCount = 0;
                for (Object[] testValue : testValues) {
                    // Row layout: two field names, the RL_CONES value, then cone status and
                    // incompatibility reason for the top tier, bottom tier 1 and bottom tier 2,
                    // then the expected top result, expected bottom result and the
                    // bottom-completed flag.
                    String carrierIncompatibilityFieldName = (String) testValue[0];
                    String railConeStatusFieldName = (String) testValue[1];
                    String rlCones = (String) testValue[2];
                    // Each cell is unboxed through a Long cast, so the table entries need the
                    // (long) cast; a plain int would box to Integer and throw ClassCastException
                    // here.
                    long conesStatusTopTier = (Long) testValue[3];
                    long carrierIncompatibilityReasonTopTier = (Long) testValue[4];
                    long conesStatusBottomTier1 = (Long) testValue[5];
                    long carrierIncompatibilityReasonBottomTier1 = (Long) testValue[6];
                    long conesStatusBottomTier2 = (Long) testValue[7];
                    long carrierIncompatibilityReasonBottomTier2 = (Long) testValue[8];
                    boolean shouldSucceedTop = (Boolean) testValue[9];
                    boolean shouldSucceedBottom = (Boolean) testValue[10];
                    boolean bottomTierCompleted = (Boolean) testValue[11];

                    // RL_CONES is set on every row because rows alternate between "1" and "0"; the
                    // value from the previous row stays in effect unless overwritten.
                    DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.RL_CONES.getLiteral(), rlCones);
                    // The field names are passed as strings from the table, so renaming the
                    // container fields breaks these calls without a compile error.
                    Ecn4Util.setValue(container1, railConeStatusFieldName, conesStatusTopTier);
                    Ecn4Util.setValue(container2, railConeStatusFieldName, conesStatusBottomTier1);
                    Ecn4Util.setValue(container3, railConeStatusFieldName, conesStatusBottomTier2);

                    Ecn4Util.setValue(container1, carrierIncompatibilityFieldName, carrierIncompatibilityReasonTopTier);
                    Ecn4Util.setValue(container2, carrierIncompatibilityFieldName, carrierIncompatibilityReasonBottomTier1);
                    Ecn4Util.setValue(container3, carrierIncompatibilityFieldName, carrierIncompatibilityReasonBottomTier2);

                    final String topTierMessage = shouldSucceedTop ? "Expecting to Accept Top Tier" : "Expecting to Reject Top Tier";
                    final String bottomTier1Message = shouldSucceedBottom ? "Expecting to Accept Bottom tier 1" : "Expecting to Reject Bottom Tier 1";
                    // Both bottom tiers share the single shouldSucceedBottom expectation, so a row
                    // cannot expect them to differ.
                    final String bottomTier2Message = shouldSucceedBottom ? "Expecting to Accept Bottom Tier 2" : "Expecting to Reject Bottom Tier 2";

                    // Positions and completed work instructions are never moved back, so once a
                    // row completes the bottom tier, every later row sees it already on the
                    // railcar. All rows from the third one on have this flag set, so row order
                    // matters.
                    if (bottomTierCompleted) {
                        // Moving containers 2 and 3 into their rail slots must happen before the
                        // completion asserts, so the bottom work instructions are complete before
                        // the top tier is tested.
                        DomainModelTestUtil.updateContainerPosition(CONTAINER_2_NATURAL_KEY, "Indigo.1B1", inContext);
                        DomainModelTestUtil.updateContainerPosition(CONTAINER_3_NATURAL_KEY, "Indigo.1B2", inContext);

                        DomainModelTestUtil.assertCompleteWorkInstruction(WORK_INSTRUCTION_KEY_HOLDER_3, inContext);
                        DomainModelTestUtil.assertCompleteWorkInstruction(WORK_INSTRUCTION_KEY_HOLDER_11, inContext);
                    }

                    LOGGER.info(String.format("Test-Dispatch-RLOD-Cones (%d) Start", testCount));
                    // In the table, the top tier is accepted only in the rows with RL_CONES "0"
                    // and the bottom tier completed; every row with RL_CONES "1" rejects it.
                    TestCase.assertEquals(topTierMessage, shouldSucceedTop, testAccept(che, wiTopTier1, pointOfWorkList, filter, inContext));
                    TestCase.assertEquals(bottomTier1Message, shouldSucceedBottom, testAccept(che, wiBottomTier1, pointOfWorkList, filter, inContext));
                    TestCase.assertEquals(bottomTier2Message, shouldSucceedBottom, testAccept(che, wiBottomTier2, pointOfWorkList, filter, inContext));
                    // Post-increment keeps the Start and PASS lines of one row on the same number,
                    // starting at 0.
                    LOGGER.info(String.format("Test-Dispatch-RLOD-Cones (%d) PASS", testCount++));
                }
            }
        };
        template.initAndExecute();
    }

}
