/*
 * Functional tests that drive the exchange lane update processor end to end against a bootstrapped
 * cache and then check the processor's response and, in some cases, the transfer_point_status
 * table. Each test builds an anonymous CacheTemplate, and its execute method stages yard and
 * domain state: a transfer zone association, chassis details, container and work instruction
 * fields, and a prepared move. It then sends one or two requests through handleExchangeLaneEntry.
 * The helpers share the _db handler, which each execute sets before the assert helpers read it,
 * and they share the fixed container and work instruction keys declared at the end of the class.
 */
package com.talbero.ecn4.bento;

import com.talbero.community.bento.BentoAttribute;
import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.BaseAscTestCase;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.esb.dbintf.AscDbTestHelper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociationManager;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.XpsTransferZoneAssociation;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.testng.annotations.Test;

/**
 * Functional test cases for {@link ExchLaneUpdateProcessor}
 */
@Test(groups = {"dbintf_functional_flows"})
public class ExchLaneUpdateProcessorSaTestSuite extends BaseAscTestCase
{
    // Success path for a delivery: the container leaves stack slot M27F35.A for lane slot
    // L27A01.A, and the lane record is expected to show the truck and chassis but no container.
    @Test
    public void testExchLaneUpdate() throws IOException
    {
        // Uses the DBINTF configuration, unlike the bypass test, which runs the same staging under
        // the AEMS configuration.
        final CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF)
        {
            // Staging order matters here: the association and chassis details come first, then the
            // container and work instruction fields, then prepareMove, then the fetch state, and
            // only then the request.
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap)
            {
                IEcn4Context context = inBootstrap.getContext();
                // Stored in the shared field so that assertLstzNoCntrOccupant can query the
                // database after the request.
                _db = AscDbTestHelper.getDbHandler();

                // Links stack block M27 to transfer zone block L27, the blocks of the move's from
                // and to positions and of lane L27A01.
                setTransferZoneAssociation("M27", "L27", context);

                // The chassis details are keyed by 182403423345, the same value later written to
                // the work instruction's TRAN_GKEY and sent as tranGkey in the request. Its first
                // two chassis entries (crane true, teu 2) and overallLength 18.3 MTR are what the
                // table assertion later expects.
                addChassisDetails("182403423345", null, null, "<chassisDetails>\n" +
                        "    <chassisProfile tranGkey='182403423345' weightUnit='KG' overallWeight='1500.0' " +
                        "lengthUnit='MTR' overallLength='18.3' id='CHPF1'>\n" +
                        "        <chassis crane='true' teu='2'/>\n" +
                        "        <chassis crane='true' teu='2'/>\n" +
                        "        <chassis crane='false' teu='3'/>\n" +
                        "        <chassis crane='false' teu=''/>\n" +
                        "    </chassisProfile>\n" +
                        "</chassisDetails>", context);

                // A HashMap is used because Collections.singletonMap would also hold a null value,
                // but the explicit map makes clear that CHASSIS is being cleared to null on the
                // container.
                Map<MetafieldId, Object> containerValues = new HashMap<MetafieldId, Object>();
                containerValues.put(ContainerArgoBizMetafield.CHASSIS, null);
                DomainModelTestUtil.update(_containerNaturalKey1, containerValues, context);

                // Each work instruction field is written in its own update call; DLVR marks this
                // as a delivery to the truck.
                DomainModelTestUtil.update(
                    _workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.toString()), context);
                DomainModelTestUtil.update(
                    _workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 182403423345L), context);
                // Gate truck visit 100 and licence JLRWLS3 tie the work instruction to the truck
                // named in the request; JLRWLS3 reappears as CHE_ID in the table assertion.
                DomainModelTestUtil.update(
                    _workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), context);
                DomainModelTestUtil.update(
                    _workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS3"), context);

                // Prepares the move of TEST0000001 from M27F35.A to L27A01.A under work
                // instruction -1599022048, the key the request later sends as exchLaneWiPkey.
                WorkFlowTestUtil.prepareMove(
                    _containerNaturalKey1, "M27F35.A", _workInstructionKeyHolder1, "L27A01.A", context);
                // Set after prepareMove, as in every test here that sets the fetch state.
                DomainModelTestUtil.update(
                    _workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'A'), context);

                // 182403423345 and -1599022048 match the TRAN_GKEY written above and the key of
                // _workInstructionKeyHolder1, so the processor can find the work instruction.
                BentoNode responseNode = handleExchangeLaneEntry(182403423345L, -1599022048L, "L27A01", null, "JLRWLS3", context);

                // Waits before the response and the database are checked.
                testSleep(5);

                // A result of 0 with no error-message attribute is this suite's success shape; the
                // default of -1 passed to getInteger means a missing result attribute fails the
                // check.
                TestCase.assertNotNull(responseNode);
                int result = responseNode.getInteger("result", -1);
                TestCase.assertEquals(0, result);
                BentoAttribute errMessageAttrib = responseNode.findAttribute("error-message");
                TestCase.assertNull(errMessageAttrib);

                // For a delivery the lane slot is expected to hold the truck details with
                // CONTAINER1_ID null.
                assertLstzNoCntrOccupant();
            }
        };

        cacheTemplate.initAndExecute();
    }

    // Same staging as testExchLaneUpdate under the AEMS configuration, but without chassis details
    // and without a table check: only the response is asserted.
    @Test
    public void testExchLaneUpdateBypass() throws IOException
    {
        // Different configuration from the other tests; the rest of the flow follows the DBINTF
        // success test.
        final CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DPWA_LOCAL_AEMS)
        {
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap)
            {
                IEcn4Context context = inBootstrap.getContext();
                _db = AscDbTestHelper.getDbHandler();

                setTransferZoneAssociation("M27", "L27", context);

                Map<MetafieldId, Object> containerValues = new HashMap<MetafieldId, Object>();
                containerValues.put(ContainerArgoBizMetafield.CHASSIS, null);
                DomainModelTestUtil.update(_containerNaturalKey1, containerValues, context);

                DomainModelTestUtil.update(
                    _workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.toString()), context);
                DomainModelTestUtil.update(
                    _workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 182403423345L), context);
                DomainModelTestUtil.update(
                    _workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), context);
                DomainModelTestUtil.update(
                    _workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS3"), context);

                WorkFlowTestUtil.prepareMove(
                    _containerNaturalKey1, "M27F35.A", _workInstructionKeyHolder1, "L27A01.A", context);
                DomainModelTestUtil.update(
                    _workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'A'), context);
                // Same tranGkey, work instruction key, lane and licence as the DBINTF success
                // test.
                BentoNode responseNode = handleExchangeLaneEntry(182403423345L, -1599022048L, "L27A01", null, "JLRWLS3", context);

                testSleep(5);

                // Success is judged only from the response here: result 0 and no error-message
                // attribute.
                TestCase.assertNotNull(responseNode);
                int result = responseNode.getInteger("result", -1);
                TestCase.assertEquals(0, result);
                BentoAttribute errMessageAttrib = responseNode.findAttribute("error-message");
                TestCase.assertNull(errMessageAttrib);
            }
        };

        cacheTemplate.initAndExecute();
    }


    // Dual cycling: one truck visit (100, JLRWLS3) carries a receive under tran 111 and a delivery
    // under tran 222. The receive is sent first, then the delivery, and the lane slot is expected
    // to show the received container.
    @Test
    public void testExchLaneUpdateDualCycling1() throws IOException
    {
        // Uses the same DBINTF configuration as the single delivery test.
        final CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF)
        {
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap)
            {
                IEcn4Context context = inBootstrap.getContext();
                _db = AscDbTestHelper.getDbHandler();

                setTransferZoneAssociation("M27", "L27", context);

                Map<MetafieldId, Object> containerValues = new HashMap<MetafieldId, Object>();
                // The map is filled here but applied only to the second container at the point
                // where it is passed to update below.
                containerValues.put(ContainerArgoBizMetafield.CHASSIS, null);

                // RECEIVE
                // The received dualcycling
                addChassisDetails("111", null, null, "<chassisDetails>\n" +
                        "    <chassisProfile tranGkey='182403423345' weightUnit='KG' overallWeight='1500.0' " +
                        "lengthUnit='MTR' overallLength='18.3' id='CHPF1'>\n" +
                        "        <chassis crane='true' teu='2'/>\n" +
                        "        <chassis crane='true' teu='2'/>\n" +
                        "        <chassis crane='false' teu='3'/>\n" +
                        "        <chassis crane='false' teu=''/>\n" +
                        "    </chassisProfile>\n" +
                        "</chassisDetails>", context);
                // Work instruction 1 becomes a receive (RECV) with tran gkey 111, matching the
                // chassis details added just above.
                DomainModelTestUtil.update(
                    _workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.toString()), context);
                DomainModelTestUtil.update(
                    _workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 111L), context);
                DomainModelTestUtil.update(
                    _workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), context);
                DomainModelTestUtil.update(
                    _workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS3"), context);
                // SEQUENCE, GATE_TRAN_SEQ and MOVE_NUMBER are all 1 for the receive and 2 for the
                // delivery, ordering the two moves on the same truck visit.
                DomainModelTestUtil.update(
                    _workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.SEQUENCE, 1L), context);
                DomainModelTestUtil.update(
                    _workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRAN_SEQ, 1L), context);
                DomainModelTestUtil.update(
                    _workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0), context);

                // The receive moves TEST0000001 from TIP to stack slot M27F05.A.
                WorkFlowTestUtil.prepareMove(
                    _containerNaturalKey1, "TIP", _workInstructionKeyHolder1, "M27F05.A", context);

                // DELIVER
                addChassisDetails("222", null, null, "<chassisDetails>\n" +
                        "    <chassisProfile tranGkey='182403423345' weightUnit='KG' overallWeight='1500.0' " +
                        "lengthUnit='MTR' overallLength='18.3' id='CHPF1'>\n" +
                        "        <chassis crane='true' teu='2'/>\n" +
                        "        <chassis crane='true' teu='2'/>\n" +
                        "        <chassis crane='false' teu='3'/>\n" +
                        "        <chassis crane='false' teu=''/>\n" +
                        "    </chassisProfile>\n" +
                        "</chassisDetails>", context);

                // Clears CHASSIS on the second container only; the first container's chassis is
                // left untouched in this test.
                DomainModelTestUtil.update(_containerNaturalKey2, containerValues, context);

                // Work instruction 2 becomes the delivery (DLVR) with tran gkey 222, matching the
                // second chassis details.
                DomainModelTestUtil.update(
                    _workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.toString()), context);
                DomainModelTestUtil.update(
                    _workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 222L), context);
                DomainModelTestUtil.update(
                    _workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), context);
                DomainModelTestUtil.update(
                    _workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS3"), context);
                DomainModelTestUtil.update(
                    _workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.SEQUENCE, 2L), context);
                DomainModelTestUtil.update(
                    _workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRAN_SEQ, 2L), context);
                DomainModelTestUtil.update(
                    _workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0), context);

                // Prepares the delivery move of TEST0000002 from M27F35.A to L27A01.A; the work
                // instruction passed is _workInstructionKeyHolder1.
                WorkFlowTestUtil.prepareMove(
                    _containerNaturalKey2, "M27F35.A", _workInstructionKeyHolder1, "L27A01.A", context);

                // Instruct ecn4 to fetch the container.
                DomainModelTestUtil.update(
                    _workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'A'), context);
                // Both work instructions get fetch state 'A', after both moves are prepared.
                DomainModelTestUtil.update(
                    _workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'A'), context);

                // Places TEST0000001 at lane slot L27A01.A, which is why the table later lists it
                // as CONTAINER1_ID.
                DomainModelTestUtil.updateContainerPosition(
                    _containerNaturalKey1, "L27A01.A", context);

                // The receive request, tran 111 with work instruction key -1599022048 (holder 1),
                // is sent first.
                BentoNode responseNode1 = handleExchangeLaneEntry(111L, -1599022048L, "L27A01", null, "JLRWLS3", context);

                testSleep(5);

                TestCase.assertNotNull(responseNode1);
                int result1 = responseNode1.getInteger("result", -1);
                TestCase.assertEquals(0, result1);
                BentoAttribute errMessageAttrib1 = responseNode1.findAttribute("error-message");
                TestCase.assertNull(errMessageAttrib1);

                // The delivery request, tran 222 with work instruction key -203975136 (holder 2),
                // follows on the same lane and licence.
                BentoNode responseNode2 = handleExchangeLaneEntry(222L, -203975136L, "L27A01", null, "JLRWLS3", context);

                testSleep(5);

                TestCase.assertNotNull(responseNode2);
                int result2 = responseNode2.getInteger("result", -1);
                TestCase.assertEquals(0, result2);
                BentoAttribute errMessageAttrib2 = responseNode2.findAttribute("error-message");
                TestCase.assertNull(errMessageAttrib2);

                // After both requests the slot is expected to still show TEST0000001, unlike the
                // single delivery test, where CONTAINER1_ID is null.
                assertLstzCntrOccupant();
            }
        };

        cacheTemplate.initAndExecute();
    }

    // Same dual cycling case as testExchLaneUpdateDualCycling1 but with the requests in reverse
    // order, delivery before receive, and without the SEQUENCE, GATE_TRAN_SEQ and MOVE_NUMBER
    // fields. The expected lane state is the same.
    @Test
    public void testExchLaneUpdateDualCycling2() throws IOException
    {
        final CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF)
        {
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap)
            {
                IEcn4Context context = inBootstrap.getContext();
                _db = AscDbTestHelper.getDbHandler();

                setTransferZoneAssociation("M27", "L27", context);

                Map<MetafieldId, Object> containerValues = new HashMap<MetafieldId, Object>();
                // Applied only to the second container below, as in the first dual cycling test.
                containerValues.put(ContainerArgoBizMetafield.CHASSIS, null);

                addChassisDetails("111", null, null, "<chassisDetails>\n" +
                        "    <chassisProfile tranGkey='182403423345' weightUnit='KG' overallWeight='1500.0' " +
                        "lengthUnit='MTR' overallLength='18.3' id='CHPF1'>\n" +
                        "        <chassis crane='true' teu='2'/>\n" +
                        "        <chassis crane='true' teu='2'/>\n" +
                        "        <chassis crane='false' teu='3'/>\n" +
                        "        <chassis crane='false' teu=''/>\n" +
                        "    </chassisProfile>\n" +
                        "</chassisDetails>", context);
                DomainModelTestUtil.update(
                    _workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.toString()), context);
                DomainModelTestUtil.update(
                    _workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 111L), context);
                DomainModelTestUtil.update(
                    _workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), context);
                DomainModelTestUtil.update(
                    _workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS3"), context);
                // The receive moves TEST0000001 from TIP to M27F05.A under work instruction 1.
                WorkFlowTestUtil.prepareMove(
                    _containerNaturalKey1, "TIP", _workInstructionKeyHolder1, "M27F05.A", context);

                addChassisDetails("222", null, null, "<chassisDetails>\n" +
                        "    <chassisProfile tranGkey='182403423345' weightUnit='KG' overallWeight='1500.0' " +
                        "lengthUnit='MTR' overallLength='18.3' id='CHPF1'>\n" +
                        "        <chassis crane='true' teu='2'/>\n" +
                        "        <chassis crane='true' teu='2'/>\n" +
                        "        <chassis crane='false' teu='3'/>\n" +
                        "        <chassis crane='false' teu=''/>\n" +
                        "    </chassisProfile>\n" +
                        "</chassisDetails>", context);
                // Clears CHASSIS on TEST0000002 before its delivery fields are set.
                DomainModelTestUtil.update(_containerNaturalKey2, containerValues, context);
                DomainModelTestUtil.update(
                    _workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.toString()), context);
                DomainModelTestUtil.update(
                    _workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 222L), context);
                DomainModelTestUtil.update(
                    _workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), context);
                DomainModelTestUtil.update(
                    _workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS3"), context);
                // The delivery move of TEST0000002 to L27A01.A, again prepared with
                // _workInstructionKeyHolder1 as in the first dual cycling test.
                WorkFlowTestUtil.prepareMove(
                    _containerNaturalKey2, "M27F35.A", _workInstructionKeyHolder1, "L27A01.A", context);

                // Instruct ecn4 to fetch the container.
                DomainModelTestUtil.update(
                    _workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'A'), context);
                DomainModelTestUtil.update(
                    _workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'A'), context);

                // Puts the received container at the lane slot so that assertLstzCntrOccupant can
                // find it there.
                DomainModelTestUtil.updateContainerPosition(
                    _containerNaturalKey1, "L27A01.A", context);

                // The delivery (tran 222, work instruction key -203975136) is sent first in this
                // test.
                BentoNode responseNode2 = handleExchangeLaneEntry(222L, -203975136L, "L27A01", null, "JLRWLS3", context);

                testSleep(5);

                TestCase.assertNotNull(responseNode2);
                int result2 = responseNode2.getInteger("result", -1);
                TestCase.assertEquals(0, result2);
                BentoAttribute errMessageAttrib2 = responseNode2.findAttribute("error-message");
                TestCase.assertNull(errMessageAttrib2);

                // Then the receive (tran 111, work instruction key -1599022048); the test expects
                // both to succeed whatever the order.
                BentoNode responseNode1 = handleExchangeLaneEntry(111L, -1599022048L, "L27A01", null, "JLRWLS3", context);

                testSleep(5);

                TestCase.assertNotNull(responseNode1);
                int result1 = responseNode1.getInteger("result", -1);
                TestCase.assertEquals(0, result1);
                BentoAttribute errMessageAttrib1 = responseNode1.findAttribute("error-message");
                TestCase.assertNull(errMessageAttrib1);

                // Same expected row as the first dual cycling test, so request order must not
                // change the final lane record.
                assertLstzCntrOccupant();
            }
        };

        cacheTemplate.initAndExecute();
    }

    // Error path: no work instruction carries the requested tran gkey, and the response must carry
    // result -1 with a message naming both values sent.
    @Test
    public void testExchLaneUpdateErrorNoWorkInstruction() throws IOException
    {
        final CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF)
        {
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap)
            {
                IEcn4Context context = inBootstrap.getContext();
                _db = AscDbTestHelper.getDbHandler();

                setTransferZoneAssociation("M27", "L27", context);

                addChassisDetails("182403423345", null, null, "<chassisDetails>\n" +
                        "    <chassisProfile tranGkey='182403423345' weightUnit='KG' overallWeight='1500.0' " +
                        "lengthUnit='MTR' overallLength='18.3' id='CHPF1'>\n" +
                        "        <chassis crane='true' teu='2'/>\n" +
                        "        <chassis crane='true' teu='2'/>\n" +
                        "        <chassis crane='false' teu='3'/>\n" +
                        "        <chassis crane='false' teu=''/>\n" +
                        "    </chassisProfile>\n" +
                        "</chassisDetails>", context);
                Map<MetafieldId, Object> containerValues = new HashMap<MetafieldId, Object>();
                containerValues.put(ContainerArgoBizMetafield.CHASSIS, null);
                DomainModelTestUtil.update(_containerNaturalKey1, containerValues, context);

                // Moves the only staged work instruction to tran gkey 5555, so none has
                // 182403423345; no move kind, move or fetch state is set.
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 5555L), context);

                // wiPkey 0 matches no staged work instruction key; both 182403423345 and 0 show up
                // in the expected error text.
                BentoNode responseNode = handleExchangeLaneEntry(182403423345L, 0, "L27A01", null, "JLRWLS3", context);

                testSleep(5);

                TestCase.assertNotNull(responseNode);
                // Default 0 differs from the expected -1, so a response without a result attribute
                // cannot pass.
                int result = responseNode.getInteger("result", 0);
                TestCase.assertEquals(-1, result);
                String resultMsg = responseNode.getString("error-message");
                // Exact text match: any change to the processor's wording or to the >value<
                // delimiters breaks this assertion.
                TestCase.assertEquals("No work instruction for transaction sequence >182403423345< wiPkey >0<", resultMsg);
            }
        };

        cacheTemplate.initAndExecute();
    }

    // Error path: staging is the same as the DBINTF success test and only the lane id differs, so
    // the -1 result comes from the lane check.
    @Test
    public void testExchLaneUpdateErrorExchangeLane() throws IOException
    {
        final CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF)
        {
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap)
            {
                IEcn4Context context = inBootstrap.getContext();
                _db = AscDbTestHelper.getDbHandler();

                setTransferZoneAssociation("M27", "L27", context);

                addChassisDetails("182403423345", null, null, "<chassisDetails>\n" +
                        "    <chassisProfile tranGkey='182403423345' weightUnit='KG' overallWeight='1500.0' " +
                        "lengthUnit='MTR' overallLength='18.3' id='CHPF1'>\n" +
                        "        <chassis crane='true' teu='2'/>\n" +
                        "        <chassis crane='true' teu='2'/>\n" +
                        "        <chassis crane='false' teu='3'/>\n" +
                        "        <chassis crane='false' teu=''/>\n" +
                        "    </chassisProfile>\n" +
                        "</chassisDetails>", context);
                Map<MetafieldId, Object> containerValues = new HashMap<MetafieldId, Object>();
                containerValues.put(ContainerArgoBizMetafield.CHASSIS, null);
                DomainModelTestUtil.update(_containerNaturalKey1, containerValues, context);

                DomainModelTestUtil.update(
                    _workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.toString()), context);
                DomainModelTestUtil.update(
                    _workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 182403423345L), context);
                DomainModelTestUtil.update(
                    _workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), context);
                DomainModelTestUtil.update(
                    _workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS3"), context);

                WorkFlowTestUtil.prepareMove(
                    _containerNaturalKey1, "M27F35.A", _workInstructionKeyHolder1, "L27A01.A", context);
                DomainModelTestUtil.update(
                    _workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'A'), context);
                // L99999 replaces L27A01; everything else in the request matches the success case.
                BentoNode responseNode = handleExchangeLaneEntry(182403423345L, -1599022048L, "L99999", null, "JLRWLS3", context);

                testSleep(5);

                TestCase.assertNotNull(responseNode);
                // Default 0 differs from the expected -1, so a missing result attribute fails.
                int result = responseNode.getInteger("result", 0);
                TestCase.assertEquals(-1, result);
                String resultMsg = responseNode.getString("error-message");
                // The expected message echoes the lane id between > and < delimiters.
                TestCase.assertEquals("Invalid exchange lane >L99999<", resultMsg);
            }
        };

        cacheTemplate.initAndExecute();
    }

    // Builds an exch-lane-update-request with tranGkey, exchLaneWiPkey, exchangeLaneId and
    // truckLicenseNbr, and runs it through a new ExchLaneUpdateProcessor bound to the given
    // context. It returns the message node of the envelope the processor produces. inExchFromLane
    // is not added to the request.
    @NotNull
    private BentoNode handleExchangeLaneEntry(long inTranGkey, long inWIPkey, @NotNull String inExchLane,
                                              @Nullable String inExchFromLane, @NotNull String inLicenseNbr, IEcn4Context inContext)
    {
        // The root name and the four attribute names must match what ExchLaneUpdateProcessor
        // reads; the error tests show that tranGkey and exchLaneWiPkey are echoed back in its
        // messages.
        BentoNode requestNode = new BentoNode("exch-lane-update-request");
        requestNode.addLong("tranGkey", inTranGkey);
        requestNode.addLong("exchLaneWiPkey", inWIPkey);
        requestNode.addString("exchangeLaneId", inExchLane);
        requestNode.addString("truckLicenseNbr", inLicenseNbr);

        // A new processor is built for each request, so the two calls in the dual cycling tests
        // share only the context and database, not a processor instance.
        IBentoRequestProcessor bentoRequestProcessor = new ExchLaneUpdateProcessor(inContext);
        // The request is wrapped with BentoNodeEnvelope.fromMessage and the fixed value 21220, and
        // the response is unwrapped with getMessage; the callers still assert that the result is
        // non-null.
        BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 21220)).getMessage();
        return responseNode;
    }

    // Registers a stack block to transfer zone block association in the context's yard model,
    // using the block names passed in.
    private void setTransferZoneAssociation(@NotNull String inStackBlock, @NotNull String inTZBlock,
                                            @NotNull IEcn4Context inContext)
    {
        IXpsYardModel yardModel = DomainObjectHandlerTestUtil.getYardModel(inContext);
        // A Java assert only runs when assertions are enabled; when they are off, a null yard
        // model is not caught here and the next line would throw a NullPointerException.
        assert yardModel != null;
        IXpsTransferZoneAssociationManager tzAssocManager = yardModel.getTZAssociationManager();

        XpsTransferZoneAssociation xpsTransferZoneAssociation =
                new XpsTransferZoneAssociation(inStackBlock, inTZBlock);

        tzAssocManager.addRecord(xpsTransferZoneAssociation);
    }

    // Checks that the L27 landside transfer point at bay 01, tier A, cell A holds TEST0000001 with
    // the truck's chassis details. The helper uses _db, so execute must set it first.
    private void assertLstzCntrOccupant()
    {
        // The rows are turned into a string and compared as text, so the check depends on the
        // column order and value formatting of what queryForList returns, not just on the values.
        final String result1 = _db.queryForList(
                "SELECT CONTAINER1_ID, CONTAINER2_ID, STATUS, " +
                        "VEHICLE_TYPE, CHE_ID, TRK_CHASSIS_1_TEU," +
                        "TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU," +
                        "TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM " +
                        "FROM transfer_point_status " +
                        "WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND " +
                        "BAY='01' AND TIER='A' AND CELL='A')").toString();
        // Expected values trace back to the staging: CHE_ID JLRWLS3 is the request's licence,
        // chassis 1 and 2 take teu 2 and crane true from the first two chassis entries, and 1830
        // is the 18.3 MTR overallLength in centimetres (18.3 × 100). A single row is expected.
        assertEquals("[{CONTAINER1_ID=TEST0000001, CONTAINER2_ID=null," +
                " STATUS=4, VEHICLE_TYPE=OTR, CHE_ID=JLRWLS3, TRK_CHASSIS_1_TEU=2," +
                " TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true," +
                " TRK_CHASSIS_LENGTH_OA_CM=1830}]", result1);

        // The string concatenation runs only when INFO logging is on; the row is logged after the
        // assertion passes.
        if (LOGGER.isInfoEnabled())
        {
            LOGGER.info("TPS:\n" + result1);
        }
    }

    // Same query and row as assertLstzCntrOccupant, except that CONTAINER1_ID is expected to be
    // null, which matches the single delivery case where no container is placed at the lane slot.
    private void assertLstzNoCntrOccupant()
    {
        // The comparison is textual here as well, so formatting of the returned rows matters.
        final String result1 = _db.queryForList(
                "SELECT CONTAINER1_ID, CONTAINER2_ID, STATUS, " +
                        "VEHICLE_TYPE, CHE_ID, TRK_CHASSIS_1_TEU," +
                        "TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU," +
                        "TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM " +
                        "FROM transfer_point_status " +
                        "WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND " +
                        "BAY='01' AND TIER='A' AND CELL='A')").toString();
        // Apart from CONTAINER1_ID=null this is the same expected text as the occupied case, and
        // the truck and chassis columns are still filled.
        assertEquals("[{CONTAINER1_ID=null, CONTAINER2_ID=null," +
                " STATUS=4, VEHICLE_TYPE=OTR, CHE_ID=JLRWLS3, TRK_CHASSIS_1_TEU=2," +
                " TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true," +
                " TRK_CHASSIS_LENGTH_OA_CM=1830}]", result1);

        if (LOGGER.isInfoEnabled())
        {
            LOGGER.info("TPS:\n" + result1);
        }
    }

    // TEST0000001 is the container moved in every test; the dual cycling tests also put it at
    // L27A01.A.
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    // TEST0000002 is used only as the delivered container in the dual cycling tests.
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    // Its key -1599022048 is the exchLaneWiPkey sent in most requests, so the processor resolves
    // this work instruction.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    // Its key -203975136 is sent only with tran 222 in the dual cycling tests.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private static final Logger LOGGER = Logger.getLogger(ExchLaneUpdateProcessorSaTestSuite.class);
}
