package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.api.IPositionable;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups="xmlrdt")
public class TruckWorkFlowMultiRailXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerId = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _chassisId = ContainerNaturalKey.get("TEST0000002");
    private final IKeyHolder<WorkInstruction> _wi = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _wi2 = WorkInstructionKeyHolder.get(-203975136L);

    @Test(enabled = true)
    public void testRailLoadWithTrackDetails() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Order matters: the rail car, moves, chassis and truck must exist before the
                // dispatch and drive steps, which read them from the cache.
                createRailCar(context);
                prepareRailLoadMoves(inBootstrap, context); //Adding workInstructions
                prepareChassis(context);
                prepareTrucks(context, "724");
                prepareRMG(context); //Adding RMG
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);
                WorkFlowTestUtil.setYardBlockType("AG", 8, context);
                // Dispatch is asserted before driving because the empty-to-origin form sent next
                // is only meaningful once truck 724 holds the job for _wi.
                assertReceiveJobOnTruck724(context);
                assertDrive724EmptyToRow(context);
            }

            private void prepareRailLoadMoves(Ecn4Bootstrap inBootstrap, IEcn4Context inContext) {
                WorkFlowTestUtil.prepareMove(_containerId, "289A02.A", _wi, "MYCAR1.AB1", inContext);
                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inBootstrap.getContext());
                TestCase.assertNotNull(workQueue);
                // Each field is applied in its own update call; the move kind RLOD marks this as a
                // rail load move.
                DomainModelTestUtil.update(_wi, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);
                DomainModelTestUtil.update(_wi, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
                // Move number 1.0 for _wi and 2.0 for _wi2 give the two instructions a fixed
                // relative order.
                DomainModelTestUtil.update(_wi, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0), inContext);
                // _wi2 must already be present in the cache; the assertion fails the test
                // otherwise.
                WorkInstruction rmgWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi2.getKey(), inContext);
                TestCase.assertNotNull(rmgWorkInstruction);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
                assert (container != null);
                Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
                // Both container keys on _wi2 point at the same container, so both instructions
                // move that one unit.
                values.put(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey());
                values.put(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey());
                values.put(WorkInstructionBizMetafield.SEQUENCE, 1L);
                values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
                DomainModelTestUtil.update(rmgWorkInstruction, values, inContext);
                // _wi2 is given the same rail destination MYCAR1.AB1 as _wi.
                WorkFlowTestUtil.prepareSingleWorkInstruction(_wi2, "MYCAR1.AB1", inContext);
            }

            private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {
                for (String eqid : inTruckIDs) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    // Kind and operating mode are written as the enum ordinal widened to long, so
                    // reordering CheKind or CheOperatingMode changes the stored value.
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                    // Login comes before the availability message; the availability request
                    // carries the logged-in user for this truck.
                    loginEquipment(eqid, inContext);
                    becomeAvailableTruckEquipment(eqid, inContext);
                }
            }

            private void prepareChassis(IEcn4Context inContext) {
                IPositionable chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_chassisId, inContext);
                TestCase.assertNotNull(chassis);
                DomainModelTestUtil.update(chassis, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
                DomainModelTestUtil.update(chassis, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
                // The chassis is placed at 289A02.A, the same slot the container's move starts
                // from and the truck reports in the drive step.
                DomainModelTestUtil.updateContainerPosition(_chassisId, "289A02.A", inContext);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
                TestCase.assertNotNull(container);
                DomainModelTestUtil.update(container, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);
                // This update is keyed by the container's natural key rather than the object, and
                // links it to the chassis by the chassis id string.
                DomainModelTestUtil.update(container.getNaturalKey(), Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.CHASSIS, _chassisId.toString()), inContext);
            }

            private void assertReceiveJobOnTruck724(IEcn4Context inContext) throws Exception {
                // Only _wi is expected on the dispatched form; the truck should be sent empty to
                // the origin first.
                assertFormAfterDispatchXpath(CheNaturalKey.get("724"), Arrays.asList(new IKeyHolder[]{_wi}), "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
            }

            private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
                // The form id names the form the truck is leaving; AVAL='A' in the user element
                // asks for the truck to become available.
                String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inEqid + "' TRAL='N'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertDrive724EmptyToRow(IEcn4Context inContext) throws Exception {
                // action='B' is sent with the truck positioned at 289A02.A, the origin of the load
                // move.
                String inputMsg = "" +
                        "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='724' action='B'>" +
                        "    <position PPOS='289A02.A'/>" +
                        "  </che>" +
                        "</message>";
                String requestResponse = assertMessageRequestResponse(inputMsg, inContext);
                assertXPath("/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", requestResponse);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                // After arriving the truck must wait at the row for the container to be collected
                // rather than advance further.
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }
        };
        template.initAndExecute();
    }

}
