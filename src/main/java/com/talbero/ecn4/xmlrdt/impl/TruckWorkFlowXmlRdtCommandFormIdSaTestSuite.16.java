package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.TbdUnitNaturalKey;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.TbdUnitBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt2")
public class TruckWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    /**
     * The two container keys and their work-instruction keys are used as pairs by prepareMove; the
     * first pair is the one the tests change and search for.
     */
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

    /**
     * The EQID asserted in the TBD search must equal this natural key.
     */
    private static final TbdUnitNaturalKey TBD_UNIT_NATURAL_KEY_1 = TbdUnitNaturalKey.get("TBD_000051");

    /**
     * Tests selecting TBD job on RMG on Truck720
     */
    @Test
    public void testTruckSelectionFromJoblistForTBD() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareTBD(context);
                prepareTrucks(context, "720");
                assertReceiveJobOn720(context);
                assertDrive720EmptyToRow(context);
                prepareLiftRmgChe721(new String[]{"331A04.C", "331A06.C"}, context);
                assertSearchTBDJobInRMG721UsingTruck720(context);
            }

            private void createTbdUnit(@NotNull String inLineOperator,
                                       @NotNull IEcn4Context inContext) {

                // Serial ranges are set to an empty string, and the line operator comes from the
                // caller; prepareTBD passes "MSC" so it matches the container's line operator set
                // later.
                Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                map.put(TbdUnitBizMetafield.TBDU_LINE_OPERATOR, inLineOperator);
                map.put(TbdUnitBizMetafield.TBDU_SERIAL_RANGES, "");
                DomainModelTestUtil.update(TBD_UNIT_NATURAL_KEY_1, map, inContext);
            }

            private void mapWorkInstructionToTbdUnit(@NotNull WorkInstruction inWorkInstruction,
                                                     @NotNull TbdUnitNaturalKey inTbdUnitNaturalKey,
                                                     @NotNull IEcn4Context inContext) {

                TbdUnit tbdUnit = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inTbdUnitNaturalKey, inContext);
                TestCase.assertNotNull(tbdUnit);

                Map<MetafieldId, Object> changedValues = new HashMap<MetafieldId, Object>();
                // Both container keys are cleared and the TBD keys are set, so the instruction now
                // points at the TBD unit, not at the container. The asserts below check this swap.
                changedValues.put(WorkInstructionBizMetafield.CONTAINER_GKEY, null);
                changedValues.put(WorkInstructionBizMetafield.CONTAINER_PKEY, null);
                changedValues.put(WorkInstructionBizMetafield.TBD_GKEY, tbdUnit.getValue(XpsObjectSharedBizMetafield.G_KEY));
                changedValues.put(WorkInstructionBizMetafield.TBD_PKEY, tbdUnit.getValue(XpsObjectSharedBizMetafield.P_KEY));

                DomainModelTestUtil.update(inWorkInstruction, changedValues, inContext);

                TestCase.assertNull(inWorkInstruction.getContainer());
                TestCase.assertNotNull(inWorkInstruction.getTbd());
            }

            private void setContainerLineOperator(@NotNull ContainerNaturalKey inContainerNaturalKey, @NotNull String inLineOperator, @NotNull IEcn4Context inContext) {
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
                TestCase.assertNotNull(container);

                Map<MetafieldId, ?> updateLineOp = Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, inLineOperator);
                DomainModelTestUtil.update(container, updateLineOp, inContext);
            }

            private void setTbdFromPosToBeAGBlock(TbdUnitNaturalKey inTbdUnitNaturalKey, @NotNull IEcn4Context inContext) {
                Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                // The TBD unit's yard position is set to the same slot where prepareMove placed
                // the container, so the RMG 721 search can find the TBD job at that position.
                map.put(TbdUnitBizMetafield.TBDU_YARD_POSITION, "331A04.A");
                DomainModelTestUtil.update(inTbdUnitNaturalKey, map, inContext);
            }

            private void assertSearchTBDJobInRMG721UsingTruck720(IEcn4Context inContext) throws Exception {
                //XMl RDT search TBD job for Truck 720
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721'  action='Search' TRKL='720'>" +
                        "  </che>" +
                        "</message>";
                // The first message is the search request and the second fetches the resulting
                // form. The XPath checks on the follow-up response confirm a Truck filter with
                // exactly one TBD job.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                //FORM_JOB_LIST joblist displayed which counts 1
                String outputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(outputMsg, "//joblist[@totalCnt='1']", inContext);
                assertMessageRequestResponseXPath(outputMsg, "//joblist/job/tbdunit[@EQID='TBD_000051']", inContext);
                assertMessageRequestResponseXPath(outputMsg, "//joblist[@filterType='Truck']", inContext);
            }

            private void prepareTBD(IEcn4Context inContext) throws Exception {
                createTbdUnit("MSC", inContext);
                // The move is created first, and its work instruction is then loaded by key and
                // re-pointed at the TBD unit. The TBD unit must already exist from createTbdUnit,
                // or the natural-key lookup fails its assertNotNull.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A14.A", inContext);

                WorkInstruction tbdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(tbdWorkInstruction);
                mapWorkInstructionToTbdUnit(tbdWorkInstruction, TBD_UNIT_NATURAL_KEY_1, inContext);

                // The container's line operator is set to the same "MSC" as the TBD unit, which
                // keeps the TBD job and its container consistent for the search.
                setContainerLineOperator(_containerNaturalKey1, "MSC", inContext);
                setTbdFromPosToBeAGBlock(TBD_UNIT_NATURAL_KEY_1, inContext);
            }
        };
        template.initAndExecute();
    }

    /**
     * Tests Restoring JobListFilter on Search Truck Job.
     */
    @Test
    public void testRestoreJobListFilterOnCompleteOrCancelTruckJob() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A16.A", context);

                Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                map.put(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "SAMP");
                // Moving the first work instruction to the SAMP license makes the delivery a road
                // move, so the Road Moves filter and the license search each find exactly one job.
                map.put(WorkInstructionBizMetafield.GATE_BAT_NUMBER, "1773");
                map.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name());
                DomainModelTestUtil.update(_workInstructionKeyHolder1, map, context);

                //Get the CHE 720
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
                TestCase.assertNotNull(che);
                // The CHE kind and operating mode are written by field name as long ordinals, so
                // reordering the CheKind or CheOperatingMode enums changes the stored values.
                Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

                // Several trucks are prepared, but the searches filter on the SAMP license and
                // 721, so only the first work instruction should match the license filter.
                prepareTrucks(context, "720", "714", "743", "722");
                assertReceiveJobOn720(context);
                assertDrive720EmptyToRow(context);
                prepareLiftRmgChe721(new String[]{"331A04.C", "331A06.C"}, context);
                assertSelectJobListFilter(context);
                assertRoadFilterFromJobListFilter(context);
                assertFilterByLicense(context, 1);
                // Picking the lift job and then cancelling it checks that the job returns to the
                // truck-filtered list, and that the list still shows the Truck filter afterwards.
                pickLiftJobOnRmgChe721(context);
                assertCancelJob(context);
                // After the cancel, the filter is switched to default; the license search
                // afterwards still counts the single SAMP job.
                assertSelectJobListFilter(context);
                assertDefaultFilterFromJobListFilter(context);
                assertFilterByLicense(context, 1);
                assertIdle(context);
                assertJoblist(context);
                assertFilterByLicense(context, 1);
                pickLiftJobOnRmgChe721(context);
                // Completing the placement onto truck 720 returns the default-filtered list; the
                // job then no longer appears under the license filter.
                placeContainerOn720(context);
                assertFilterByLicense(context, 0);
            }

            private void assertFilterByLicense(IEcn4Context inContext, int inTotalCount) throws Exception {
                //XMl RDT search job list using TRKL as filter
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721' action='Search' TRKL='SAMP'>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                //FORM_JOB_LIST joblist displayed which counts inTotalCount
                String outputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(outputMsg, "//joblist[@totalCnt='" + inTotalCount + "']", inContext);
                assertMessageRequestResponseXPath(outputMsg, "//joblist[@filterType='Truck']", inContext);
                // The EQID check is skipped for an empty list, where no container element is
                // expected.
                if (inTotalCount != 0) {
                    assertMessageRequestResponseXPath(outputMsg, "//container[@EQID='TEST0000001']", inContext);
                }
            }

            private void pickLiftJobOnRmgChe721(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                String outputMessage = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(outputMessage, "//displayMsg[contains(.,'No Error')]", inContext);
            }

            private void assertCancelJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='721' action='X'>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                //assert Truck filtered Joblist Size
                String outputMessage = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(outputMessage, "//joblist[@totalCnt='1']", inContext);
                assertMessageRequestResponseXPath(outputMessage, "//joblist[@filterType='Truck']", inContext);
                assertMessageRequestResponseXPath(outputMessage, "//displayMsg[contains(.,'No Error')]", inContext);
            }

            private void placeContainerOn720(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='721' action='C'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                //assert default filtered Joblist Size
                String outputMessage = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(outputMessage, "//joblist[@filterType='default']", inContext);
                // Two jobs remain in the default list here: the placed job is gone, and the second
                // prepared move stays.
                assertMessageRequestResponseXPath(outputMessage, "//joblist[@totalCnt='2']", inContext);
                assertMessageRequestResponseXPath(outputMessage, "//displayMsg[contains(.,'No Error')]", inContext);
            }

            private void assertSelectJobListFilter(IEcn4Context inContext) throws Exception {
                String selectJobListFilter = "<message type='2727' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721'>" +
                        "  <option-list name='filterType' pivot='' size='6'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(selectJobListFilter, "/message[@formId='FORM_SELECT_JOB_LIST_FILTER']", inContext);

                //FORM_SELECT_JOB_LIST_FILTER option list displayed which counts 6
                String outputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                // The request asks for an option list of size 6, and the response must report 6
                // filter options.
                assertMessageRequestResponseXPath(outputMsg, "//option-list[@count='6']", inContext);
                assertMessageRequestResponseXPath(outputMsg, "//displayMsg[contains(.,'No Error')]", inContext);
            }

            private void assertRoadFilterFromJobListFilter(IEcn4Context inContext) throws Exception {
                String selectFilterByRoadMoves = "<message type='2724' formId='FORM_SELECT_JOB_LIST_FILTER' MSID='8'>" +
                        "  <che CHID='721'  action='Search'>" +
                        "       <joblist fromEQID='' size='6' filterType='Road Moves' filterUserParameter=''/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(selectFilterByRoadMoves, "/message[@formId='FORM_JOB_LIST']", inContext);

                //FORM_JOB_LIST joblist displayed which counts 1
                String outputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(outputMsg, "//joblist[@totalCnt='1']", inContext);
                assertMessageRequestResponseXPath(outputMsg, "//joblist[@filterType='Road Moves']", inContext);
            }

            private void assertDefaultFilterFromJobListFilter(IEcn4Context inContext) throws Exception {
                String selectFilterByRoadMoves = "<message type='2724' formId='FORM_SELECT_JOB_LIST_FILTER' MSID='8'>" +
                        "  <che CHID='721'  action='Search'>" +
                        "       <joblist fromEQID='' size='6' filterType='default' filterUserParameter=''/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(selectFilterByRoadMoves, "/message[@formId='FORM_JOB_LIST']", inContext);

                //FORM_JOB_LIST joblist displayed which counts 3
                String outputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                // The default filter counts 3 jobs at this point, compared with 1 under Road
                // Moves, because the default filter is not limited to the DLVR job.
                assertMessageRequestResponseXPath(outputMsg, "//joblist[@totalCnt='3']", inContext);
                assertMessageRequestResponseXPath(outputMsg, "//joblist[@filterType='default']", inContext);
            }
        };
        template.initAndExecute();
    }
}
