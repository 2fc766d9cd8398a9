package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.datatypes.Point3D;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.geodetic.api.IGeodeticManager;
import com.talbero.ecn4.geodetic.api.IGeodeticMessenger;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Collections;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt"})
public class GeodeticPdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {


    /**
     * Tests a work flow where an undispatched container is lifted as a rehandle and then dropped
     * into a geodetically mapped bin that carries cartesian coordinates.
     */
    @Test
    public void testRMGGeodeticUndispatchedLiftAndDropWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // The CHE, pool, point of work and container setup must come before prepareRMG and
                // before login, because the login message names the UNASSIGNED pool assigned to
                // CHE 720 here.
                prepareData(context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                // The geodetic bins must be mapped before the lift and drop messages are sent,
                // since both resolve their position only through these mappings.
                prepareGeodeticDataWithCartesianPoints(context);
                assertLogin(context);
                assertBecomeAvailable(context);
                assertGeodeticLiftContainer(context);
                assertDropContainer(context);
            }

            private void assertLogin(IEcn4Context inContext)
                    throws Exception {
                // Logs CHE 720 in with availability L into the UNASSIGNED pool; the test only
                // requires some response back.
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertBecomeAvailable(IEcn4Context inContext)
                    throws Exception {
                // Switches the logged-in CHE to availability A so it can take the lift and drop
                // that follow.
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertGeodeticLiftContainer(IEcn4Context inContext)
                    throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Lift' SPOS='2'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='128.3342' Longitude='48.1234' " +
                        "       Height='260' Heading='245.5'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                // The lift position in this message matches the first bin mapping exactly, so the
                // lift resolves to bin 331A04.A, which was set as the container's slot in
                // prepareData; the response is expected to be the rehandle form because the
                // container has no dispatched work.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);

                //make sure work is there
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
            }

            private void assertDropContainer(IEcn4Context inContext)
                    throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='128.3352' Longitude='48.1234' " +
                        "       Height='260' Heading='245.5'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // The drop coordinates differ from the lift only in latitude, 128.3352 instead of
                // 128.3342, and match the mapping for bin 303A16, so the container must end up in
                // slot 303A16.A rather than its starting slot.
                TestCase.assertEquals("303A16.A", container.getLocSlot());

                ContainerPosition cntrPos = container.getContainerPosition();
                // The expected X, Y and Z of 44.4, 55.5 and 66.6 are the cartesian values given
                // for bin 303A16 in prepareGeodeticDataWithCartesianPoints, so these asserts show
                // the drop copied the bin's cartesian point onto the container position.
                Point3D cartesianPoint = cntrPos.getLocPdsCoordinates();
                TestCase.assertNotNull(cartesianPoint);
                TestCase.assertEquals(Double.valueOf(44.4), Double.valueOf(cartesianPoint.getX()));
                TestCase.assertEquals(Double.valueOf(55.5), Double.valueOf(cartesianPoint.getY()));
                TestCase.assertEquals(Double.valueOf(66.6), Double.valueOf(cartesianPoint.getZ()));
            }

            private void prepareData(IEcn4Context inContext) {
                //Prepare the CHE
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);

                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // The CHE is placed in the UNASSIGNED pool so the pool named in the login message
                // matches its current pool.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                //Prepare the point of work
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(
                        PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);

                //Rehandle the container, we check for locSlot as well, so first set it
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_1, "331A04.A", inContext);

                // Clearing both container keys on the work instruction detaches it from
                // TEST0000001, so the lift finds no planned move and is treated as an undispatched
                // rehandle.
                DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0l), inContext);
                DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0l), inContext);
            }
        };

        template.initAndExecute();
    }

    private static void prepareGeodeticData(@NotNull IEcn4Context inContext) {
        IGeodeticManager geodeticManager = inContext.getGeodeticManager();
        IGeodeticMessenger messenger = geodeticManager.getGeodeticMessenger();
        // Bins here carry empty strings for the three cartesian values, so a drop onto them has no
        // cartesian point to copy.
        messenger.addBinMapping("128.3342", "48.1234", "260", "245.5", "", "", "", null, "331A04", "Straddle", false);
        messenger.addBinMapping("128.3352", "48.1234", "260", "245.5", "", "", "", null, "303A16", "Straddle", false);
        messenger.addBinMapping("128.3342", "48.1222", "260", "245.5", "", "", "", null, "331A02", "Straddle", false);
        messenger.addBinMapping("128.3352", "48.1111", "260", "245.5", "", "", "", null, "303A12", "Straddle", false);
    }

    private static void prepareGeodeticDataWithCartesianPoints(@NotNull IEcn4Context inContext) {
        IGeodeticManager geodeticManager = inContext.getGeodeticManager();
        IGeodeticMessenger messenger = geodeticManager.getGeodeticMessenger();
        // Each bin gets a distinct cartesian triple so the drop asserts can tell which bin was
        // chosen; only the 303A16 triple is checked.
        messenger.addBinMapping("128.3342", "48.1234", "260", "245.5", "11.1", "22.2", "33.3", null, "331A04.A", "Straddle", false);
        messenger.addBinMapping("128.3352", "48.1234", "260", "245.5", "44.4", "55.5", "66.6", null, "303A16", "Straddle", false);
        messenger.addBinMapping("128.3342", "48.1222", "260", "245.5", "77.7", "88.8", "99.9", null, "331A02", "Straddle", false);
        messenger.addBinMapping("128.3352", "48.1111", "260", "245.5", "123.0", "456.0", "78.9", null, "303A12", "Straddle", false);
    }

    private static void prepareGeodeticContainerData(@NotNull IEcn4Context inContext) {
        IGeodeticManager geodeticManager = inContext.getGeodeticManager();
        IGeodeticMessenger messenger = geodeticManager.getGeodeticMessenger();
        // Maps geodetic positions straight to containers instead of bins, one position per
        // container with latitude rising by 0.001.
        messenger.addContainerMapping("128.3342", "48.1234", "260", "245.5", "", "", "", CONTAINER_NATURAL_KEY_1, false);
        messenger.addContainerMapping("128.3352", "48.1234", "260", "245.5", "", "", "", CONTAINER_NATURAL_KEY_2, false);
        messenger.addContainerMapping("128.3362", "48.1234", "260", "245.5", "", "", "", CONTAINER_NATURAL_KEY_3, false);
    }

    private static void prepareGeodeticNonUniqueData(@NotNull IEcn4Context inContext) {
        IGeodeticManager geodeticManager = inContext.getGeodeticManager();
        IGeodeticMessenger messenger = geodeticManager.getGeodeticMessenger();
        // Both bins use the same positions as 331A04 and 303A16 in prepareGeodeticData but with
        // different bin names.
        messenger.addBinMapping("128.3342", "48.1234", "260", "245.5", "", "", "", null, "333A04", "Straddle", false);
        messenger.addBinMapping("128.3352", "48.1234", "260", "245.5", "", "", "", null, "333A16", "Straddle", false);
    }

    private static void prepareGeodeticPlannedData(@NotNull IEcn4Context inContext) {
        IGeodeticManager geodeticManager = inContext.getGeodeticManager();
        IGeodeticMessenger messenger = geodeticManager.getGeodeticMessenger();
        messenger.addBinMapping("128.3342", "48.1234", "260", "245.5", "", "", "", null, "333A04", "Straddle", false);
        messenger.addBinMapping("128.3352", "48.1234", "260", "245.5", "", "", "", null, "333A16", "Straddle", false);
    }

    private static void prepareGeodeticIntersectedData(@NotNull IEcn4Context inContext) {
        IGeodeticManager geodeticManager = inContext.getGeodeticManager();
        IGeodeticMessenger messenger = geodeticManager.getGeodeticMessenger();
        messenger.addBinMapping("128.3342", "48.1234", "260", "245.5", "", "", "", null, "333A04", "Straddle", false);
        // Same as the planned data except the last flag is true on the second bin only.
        messenger.addBinMapping("128.3352", "48.1234", "260", "245.5", "", "", "", null, "333A16", "Straddle", true);
    }

    private static void prepareGeodeticConfirmContainerData(@NotNull IEcn4Context inContext) {
        IGeodeticManager geodeticManager = inContext.getGeodeticManager();
        IGeodeticMessenger messenger = geodeticManager.getGeodeticMessenger();
        // Both bins share one identical position, so that position maps to two different bins.
        messenger.addBinMapping("128.3342", "48.1234", "260", "245.5", "", "", "", null, "331B04", "Straddle", false);
        messenger.addBinMapping("128.3342", "48.1234", "260", "245.5", "", "", "", null, "331C04", "Straddle", false);
    }

    private static void prepareGeodeticConfirmContainerTwinData(@NotNull IEcn4Context inContext) {
        IGeodeticManager geodeticManager = inContext.getGeodeticManager();
        IGeodeticMessenger messenger = geodeticManager.getGeodeticMessenger();
        // Bins alternate between two longitudes, so each of those positions maps to three bins in
        // row 338C, and 328C18 and 328C17 share positions at the second latitude.
        messenger.addBinMapping("128.3342", "48.1234", "260", "245.5", "", "", "", null, "338C18", "Straddle", false);
        messenger.addBinMapping("128.3342", "48.2345", "260", "245.5", "", "", "", null, "338C17", "Straddle", false);
        messenger.addBinMapping("128.3342", "48.1234", "260", "245.5", "", "", "", null, "338C16", "Straddle", false);
        messenger.addBinMapping("128.3342", "48.2345", "260", "245.5", "", "", "", null, "338C15", "Straddle", false);
        messenger.addBinMapping("128.3342", "48.1234", "260", "245.5", "", "", "", null, "338C14", "Straddle", false);
        messenger.addBinMapping("128.3342", "48.2345", "260", "245.5", "", "", "", null, "338C13", "Straddle", false);
        messenger.addBinMapping("128.3352", "48.1234", "260", "245.5", "", "", "", null, "328C18", "Straddle", false);
        messenger.addBinMapping("128.3352", "48.2345", "260", "245.5", "", "", "", null, "328C17", "Straddle", false);
    }

    private static void prepareTruck(IEcn4Context inContext, String inTruckID) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inTruckID), inContext);
        assertNotNull(che);
        // Writes the kind and operating mode fields by name as long ordinals of the TRUCK
        // constants; renaming those fields or reordering the enums changes what is written.
        Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
        Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
    }

    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
    private static final PointOfWorkNaturalKey POINT_OF_WORK_NATURAL_KEY = PointOfWorkNaturalKey.get("K32");
    private static final WorkQueueNaturalKey WORK_QUEUE_NATURAL_KEY = WorkQueueNaturalKey.get("yard-Admin");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_4 = ContainerNaturalKey.get("TEST0000004");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_5 = ContainerNaturalKey.get("TEST0000005");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_6 = ContainerNaturalKey.get("TEST0000006");

    // These key holders are looked up by raw key value, so they must match work instructions
    // present in the default test configuration.
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 = WorkInstructionKeyHolder.get(-1126586080L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_4 = WorkInstructionKeyHolder.get(9997L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_5 = WorkInstructionKeyHolder.get(9998L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_6 = WorkInstructionKeyHolder.get(9999L);
}
