package com.talbero.ecn4.xmlrdt.impl;

import com.google.common.collect.Lists;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.CheZoneBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Scenarios where an RTG takes a yard move whose container is already planned for a vessel load,
 * and the drop must become floating; each test builds its own cache through a CacheTemplate.
 */
@Test(groups = "xmlrdt")
public class LocalXdStandardMessageStreamProviderSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    @Test
    public void testRTGDropFloatingForPriorYardMoveWhileAlreadyHavingLoadMove() {
        // The whole scenario runs inside execute, so every step shares one context and sees the
        // state left by the steps before it.
        CacheTemplate template2 = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                //Mocks position in container for pos 5 to specific position (fwd/aft)
                Map<String, ArrayList<String>> hmap = new HashMap<>();
                // Key "5" is the position the mocked response is keyed under; the dispatch
                // assertions on 720 below expect "303A15.A" to come back, so changing this value
                // breaks them.
                hmap.put("5", Lists.newArrayList("303A15.A"));
                setBentoResponseMessagePosition(inBootstrap, hmap);

                // Order matters: the CHE, pool, point of work and zone must exist before the moves
                // are created, and both moves must exist before any CHE logs in and reads its job
                // list.
                prepareData(context);
                prepareVesselLoadMove(context);
                preparePriorYardMove(context);

                //Prepare RMGs
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("721"), context);

                //Login RMG 721
                assertLogin(context, "721");
                assertBecomeAvailable(context, "721");

                //Join joblist for 721 and dispatch the job
                assertJobList(context, "721");
                // 721 dispatches the job first, so the container is already in progress when 720
                // later asks for the same job.
                assertDispatchJob(context);

                //Before dropping the job
                prepareTrucks(context, "724");
                // Truck 724 must exist before the container is placed on it, or the broadcast
                // asserted in placeContainerOn724 has no receiver.
                placeContainerOn724(context);

                //Join joblist for 720 and dispatch the job
                assertLogin(context, "720");
                assertBecomeAvailable(context, "720");
                assertJobList(context, "720");
                // 720 dispatches the job only after the container sits on truck 724, so its pick
                // is from the truck and its drop is the mocked slot.
                assertDispatchAndDropFloating(context);

            }

            // Sends the same job list dispatch as assertDispatchJob but for 720, then polls with
            // type 2609 and checks each expected node in a separate call, one XPath per call.
            private void assertDispatchAndDropFloating(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH']", //which means dispatched
                        inContext);

                // Exactly one work item is expected; a second entry would mean the load move and
                // the yard move were both offered.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//work[@count='1']",
                        inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext);

                //We are going to drop at the 303A15.A
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='303A15.A']",
                        inContext);

                // The truck id stands where the pick position would be, showing the container is
                // taken from truck 724 rather than from the yard.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='724']",
                        inContext);
            }

            // 721 completes (action C) by setting the container on truck 724 with no slot, in the
            // forward position; the reply must return 721 to the job list.
            private void placeContainerOn724(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='721' action='C'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD'  />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);

                // Completing the put on the truck should send it the laden-to-destination form.
                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
            }

            // Makes 720 an RTG in the unassigned pool, switches the unassigned point of work to
            // manual dispatch, and gives 720 a working zone.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                DomainModelTestUtil.convertCheKind(CheNaturalKey.get("720"), CheKind.RTG, inContext);
                //assign an empty pool
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // The pool is set through its key, not the object itself.
                DomainModelTestUtil.update(che, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                //Set the PoW to manual mode
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // Dispatch mode is stored as the enum ordinal in a Long, so reordering
                // PowDispatchMode changes the stored value.
                DomainModelTestUtil.update(pointOfWork, Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);


                // Selection and order ranges are the same: rows 301 to 304 and columns 14 to 18,
                // an inclusive block of 4 by 5. The mocked slot "303A15.A" falls inside it.
                Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
                values.put(CheZoneBizMetafield.CHE_ID, che.getCheId());
                values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 301L);
                values.put(CheZoneBizMetafield.SEL_LAST_ROW, 304L);
                values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, 14L);
                values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 18L);
                values.put(CheZoneBizMetafield.ORD_FIRST_ROW, 301L);
                values.put(CheZoneBizMetafield.ORD_LAST_ROW, 304L);
                values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, 14L);
                values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 18L);
                DomainModelTestUtil.createNewCheZone(values, inContext);

            }

            // First dispatch of the job to 721; the poll must show both the yard drop and the pick
            // positions.
            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH']", //which means dispatched
                        inContext);

                //We are going to drop at the 331A04.B
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "//position[@PPOS='331A04.B']",
                        inContext);

                //And will pick up from 303A15.B
                //which is where the loadmove (placed empty position) at bento
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "//position[@PPOS='303A15.B']",
                        inContext);
            }

        };
        // Builds the cache and runs execute; the test fails if any assertion inside throws.
        template2.initAndExecute();

    }


    /**
     * Same setup, but 720 is switched to the require-handler operating mode and works the job
     * alone, with no RMG and no truck.
     */
    @Test
    public void testJoblistModeStraddleDropFloatingForPriorYardMoveWhileAlreadyHavingLoadMove() {
        CacheTemplate template2 = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                //Mocks position in container for pos 5 to specific position (fwd/aft)
                Map<String, ArrayList<String>> hmap = new HashMap<>();
                hmap.put("5", Lists.newArrayList("303A15.A"));
                setBentoResponseMessagePosition(inBootstrap, hmap);

                prepareData(context);
                prepareVesselLoadMove(context);
                preparePriorYardMove(context);

                Map<MetafieldId, Object> map = new HashMap<MetafieldId,Object>();
                // Operating mode is stored as the enum ordinal in a Long, as with dispatch mode.
                map.put(CheBizMetafield.CHE_OPERATING_MODE, Long.valueOf(CheOperatingMode.REQUIRE_HANDLER.ordinal()));

                // Changing the RTG operating mode.
                DomainModelTestUtil.update(CheNaturalKey.get("720"), map, context);

                //Login 720
                assertLogin(context, "720");
                assertBecomeAvailable(context, "720");

                //Join joblist for 720 and dispatch the job
                assertJobList(context, "720");
                // Without a prior dispatch by another CHE, 720 should see both the yard drop and
                // the mocked floating position.
                assertDispatchJobAndDropFloating(context);

            }

            // Same setup as in the first scenario: RTG kind, unassigned pool, manual point of
            // work, and a zone of rows 301 to 304 by columns 14 to 18.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                DomainModelTestUtil.convertCheKind(CheNaturalKey.get("720"), CheKind.RTG, inContext);
                //assign an empty pool
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                //Set the PoW to manual mode
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);


                Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
                values.put(CheZoneBizMetafield.CHE_ID, che.getCheId());
                values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 301L);
                values.put(CheZoneBizMetafield.SEL_LAST_ROW, 304L);
                values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, 14L);
                values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 18L);
                values.put(CheZoneBizMetafield.ORD_FIRST_ROW, 301L);
                values.put(CheZoneBizMetafield.ORD_LAST_ROW, 304L);
                values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, 14L);
                values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 18L);
                DomainModelTestUtil.createNewCheZone(values, inContext);
            }

            // Unlike the first scenario, the yard drop position is expected together with the
            // mocked slot in the poll for 720.
            private void assertDispatchJobAndDropFloating(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH']", //which means dispatched
                        inContext);

                //We are going to drop at the 331A04.B
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='331A04.B']",
                        inContext);

                //And will use 303A15.A
                //which is the position mocked at bento
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='303A15.A']",
                        inContext);
            }

        };
        template2.initAndExecute();

    }



}
