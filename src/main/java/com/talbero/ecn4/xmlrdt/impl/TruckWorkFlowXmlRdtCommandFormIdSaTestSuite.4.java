package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.datasource.api.IDataSource;
import com.talbero.ecn4.datasource.impl.ECN4TestDataSource;
import com.talbero.ecn4.mapper.api.IContainerFilter;
import com.talbero.ecn4.mapper.api.IContainerPositionMapper;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.mapper.api.IWorkInstructionMapper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.memory.impl.ObjectsCacheDomainModelListener;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.EcEventDomainModelListener;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.IXpsObjectMetadata;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectMetadata;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Truck work-flow test scenarios for the XML RDT command forms.
 */
@Test(groups = "xmlrdt2")
public class TruckWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    
    @Test
    public void testTruckWorkFlowCompleteWhileOnToForms() {
        // The STANDALONE property is set to "false" for the whole JVM and is never restored, so
        // later tests in the same run see it too.
        System.setProperty("com.talbero.ecn4.STANDALONE", "false");

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, _fromPos, _workInstructionKeyHolder1, _toPos,
                                             context);

                /** turn CHE 720 into a truck */
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
                TestCase.assertNotNull(che);
                // The kind and operating mode are stored as ordinals widened to long, so this
                // depends on the declaration order of CheKind and CheOperatingMode.
                Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                Ecn4Util.setValue(che, "_cheOperatingMode",
                                  (long)CheOperatingMode.TRUCK.ordinal() );
                // The event listener must be attached before the truck is prepared and the job is
                // dispatched, so that the broadcast messages checked later are recorded.
                EcEventDomainModelListener domainModelListener = WorkFlowTestUtil.createEcEventDomainModelListener(null,
                                                                                                            context);
                domainModelListener.attach();
                prepareTrucks(context, "720");
                // The job must be dispatched to the truck before either RMG lifts or sets the
                // container. The lift and set messages refer to CHE 720 as the carrier.
                assertReceiveJobOn720(context);

                // The same origin slot is passed twice, once for each position the lift
                // preparation takes.
                prepareLiftRmgChe721(new String[]{_fromPos, _fromPos}, context);
                pickLiftJobOnRmgChe721(context);
                placeContainerOnTruck(context);

                prepareSetRmgChe725(context);
                pickSetJobOnRMG725(context);
                placeContainerInYard(context);
            }

            private void placeContainerOnTruck(IEcn4Context inContext) throws Exception {
                Che truckBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                assert truckBefore != null;
                CheECState cheECState = truckBefore.getCheECState();
                // Before the lift, the truck's last yard position must be an empty string, not
                // null. The lift is expected to fill it with the origin slot.
                String lastYardPosition = cheECState.getLastYardPosition();
                assert lastYardPosition != null;
                TestCase.assertTrue(lastYardPosition.isEmpty());
                /* lift container from slot to trailer */
                String inputMsg = "<message type='2630' MSID='8'>" +
                    "  <che CHID='721' action='C'>" +
                    "    <container EQID='TEST0000001'>" +
                    "      <position PPOS='NO_SLOT' CHID='720' JPOS='CTR' />" +
                    "    </container>" +
                    "  </che>" +
                    "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
                // Once the container is on the trailer, the truck is expected to move to the laden
                // "to destination" form.
                assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);              
                
                Che truckAfter = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                assert truckAfter != null;
                CheECState truckECStateAfter = truckAfter.getCheECState();                

                String lastYardPosition1 = truckECStateAfter.getLastYardPosition();
                assert lastYardPosition1 != null;
                // After the lift, the truck's last yard position is the slot the container was
                // lifted from, which is _fromPos.
                TestCase.assertTrue(lastYardPosition1.equals(_fromPos));
            }

            private void placeContainerInYard(IEcn4Context inContext) throws Exception {
                Che truckBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                assert truckBefore != null;
                CheECState cheECState = truckBefore.getCheECState();
                String lastYardPosition = cheECState.getLastYardPosition();  
                // The listener must be registered before the set-down message is sent, so that the
                // completion is applied while that message is being processed.
                assertAttachDomainModelListener(inContext);
                
                /** set container down in the slot */
                String inputMsg = "<message type='2635' MSID='8'>" +
                    "  <che CHID='725' action='D'>" +
                    "    <position PPOS='303A14.A' JPOS='CTR' />" +
                    "  </che>" +
                    "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);   
                // After the set-down, the truck is expected to return to its idle form.
                assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_IDLE"), inContext);
                
                Che truckAfter = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                assert truckAfter != null;
                CheECState truckECStateAfter = truckAfter.getCheECState();                

                String lastYardPosition1 = truckECStateAfter.getLastYardPosition();
                
                // The expected value is the destination slot, which is also the PPOS in the
                // set-down message above, even though the listener reset _locSlot to _fromPos.
                TestCase.assertEquals(_toPos, lastYardPosition1);  
            }

            private void assertAttachDomainModelListener(IEcn4Context inContext) {
                IDataSource dataSource = new ECN4TestDataSource(inContext) {
                    @Override
                    public void update(@NotNull XpsObject inXpsObject) {
                        super.update(inXpsObject);
                        final IXpsObjectMetadata meta = inXpsObject.meta();
                        // Only container-position rows (table id 100) are handled here; every
                        // other update is passed to the base data source and left unchanged.
                        if (meta.getTableId() != 100) {
                            return;
                        }
                        // The position row's gkey identifies its container. A container with no
                        // G_KEY value is compared as 0 in the filter below, so it is matched only
                        // if the position gkey is also 0.
                        final long containerPositionGkey = ((XpsObjectMetadata) meta).getGkey();
                        /** find the container whose gkey matches the updated object */
                        ContainerHandler containerHandler = new ContainerHandler(inContext);
                        Container container = containerHandler.getContainerByFilter(new IContainerFilter() {
                            @Override
                            public boolean accept(Container inCandidate) {
                                final Object candidateGKeyObject = inCandidate.getValue(XpsObjectSharedBizMetafield.G_KEY);
                                final long candidateGKey = candidateGKeyObject != null ? (Long)candidateGKeyObject : 0L;
                                return containerPositionGkey == candidateGKey;
                            }
                        });
                        assert container != null;
                        WorkInstruction workInstruction = container.getLastWorkInstruction(inContext);
                        assert workInstruction != null;

                        // The work instruction's _locSlot is set back to the origin slot before
                        // the move is marked complete. placeContainerInYard then expects the
                        // truck's last yard position to equal _toPos, so this checks that the
                        // truck's position comes from the set-down message and not from the work
                        // instruction slot.
                        Field workInstructionLocSlotField = Ecn4Util.findField(WorkInstruction.class, "_locSlot");
                        workInstructionLocSlotField.setAccessible(true);
                        try {
                            workInstructionLocSlotField.set(workInstruction, _fromPos);
                        } catch (IllegalAccessException e) {
                        }
                        IWorkInstructionMapper workInstructionMapper = inContext.getWorkInstructionMapper();
                        // The work instruction is written back through its mapper before the work
                        // execution changes, so the instruction already holds the new slot when
                        // the move is completed.
                        workInstructionMapper.update(workInstruction);
                        /** set the work execution move stage to complete */
                        WorkExecution workExecution = workInstruction.getWorkExecution();
                        // The work execution is marked COMPLETE while the container-position
                        // update is still being processed. This simulates the move finishing while
                        // the truck is on its "to" forms.
                        workExecution.setMoveStageEnum(WorkExecutionMoveStage.COMPLETE, true);
                        IWorkExecutionMapper workExecutionMapper = inContext.getWorkExecutionMapper();
                        workExecutionMapper.update(workExecution);
                    }
                };
                // This listener replaces nothing. It is added next to whatever listeners the
                // container-position mapper already has, so it is called on every later position
                // update for the rest of the test.
                ObjectsCacheDomainModelListener domainModelListener = new ObjectsCacheDomainModelListener(dataSource, inContext);
                IContainerPositionMapper containerPositionMapper = inContext.getContainerPositionMapper();
                containerPositionMapper.addDomainModelListener(domainModelListener);
            }

            // These fields are declared after execute() but are still set before it runs, because
            // instance field initializers run when the anonymous template is constructed.
            final private String _fromPos = "331A06.C";
            final private String _toPos = "303A14.A";            
        };
        template.initAndExecute();
    }
    
    /**
     * This test case covers truck dispatch when the truck is already at the origin position.
     */
    @Test
    public void testTruckDispatchedWhenAlreadyAtOrigin() {
        System.setProperty("com.talbero.ecn4.STANDALONE", "false");

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, _fromPos, _workInstructionKeyHolder1, _toPos,
                                             context);

                /** turn CHE 720 into a truck */
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
                TestCase.assertNotNull(che);
                Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                Ecn4Util.setValue(che, "_cheOperatingMode",
                                  (long)CheOperatingMode.TRUCK.ordinal() );

                CheECState cheECState = che.getCheECState();
                // The truck's last position is given a "Y:" prefix followed by the origin slot, so
                // the dispatcher sees the truck as already standing at the origin.
                Ecn4Util.setValue(cheECState, "_lastPosition", "Y:"+_fromPos);
                prepareTrucks(context, "720");
                assertReceiveJobOn720(context);                
            }

            private void assertReceiveJobOn720(IEcn4Context inContext) throws Exception {                
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                                                                                                   _workInstructionKeyHolder1
                                                                                                       .getKey(),
                                                                                                   inContext);
                TestCase.assertNotNull(workInstruction);

                /** dispatch job onto the Che */
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK,
                                                            Arrays.asList(_workInstructionKeyHolder1),
                                                            null);

                /** Get Truck job */
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                      "  <che CHID='720'/>" +
                                                      "</message>",
                                                  "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']",                                                    
                                                  inContext);

                // A second request for the same job is expected to succeed without an error.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                      "  <che CHID='720'/>" +
                                                      "</message>",
                                                  "//displayMsg[contains(.,'No Error')]",
                                                  inContext);                                  

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(che);
                // Because the truck is already at the origin, the job step skips the travel stage
                // and starts at collecting the container.
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }


            final private String _fromPos = "331A06.C";
            final private String _toPos = "303A14.A";            
        };
        template.initAndExecute();
    }
     
    @Test
    public void testTruckNoTrailerDischargeDispatch() {
        // Unlike the two tests above, this test leaves the STANDALONE property as it is.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareVesselDischarge(context);
                // The truck is prepared without a trailer, so the first form expected is the
                // fetch-trailer form instead of a travel or collect form.
                prepareTrucksNoTrailer(context, "720");
                assertTruckDispatch(context);
            }

            private void assertTruckDispatch(@NotNull IEcn4Context inContext) throws Exception {
                /** dispatch job onto the Che */
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK,
                                                            Arrays.asList(_workInstructionKeyHolder1),
                                                            null);

                /** Get Truck job */
                String outputMsg = processRequest("<message type='2609'  MSID='8'>" +
                                                      "  <che CHID='720'/>" +
                                                      "</message>", inContext)
                    .getTreeString();

                assertXPath("/message[@formId='FORM_TRUCK_FETCH_TRAILER']",
                            outputMsg);
                // The job is requested again to check that, even before a trailer is fetched, the
                // response still names the container.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                      "  <che CHID='720'/>" +
                                                      "</message>",
                                                  "//container[@EQID='TEST0000001']",                                                    
                                                  inContext);
            }


            private void prepareVesselDischarge(IEcn4Context inContext) {
                // The move starts at a vessel location and ends at yard slot "331A04.A". The
                // position type and id are overwritten below to make the origin a vessel.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "05082", _workInstructionKeyHolder1, "331A04.A",
                           inContext);
                // The prioritization value 'D' is set together with the "DSCH" move kind below, so
                // the instruction is dispatched as a discharge.
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
                Map<MetafieldId, Object> map = new HashMap<>();
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1,
                                                                                              inContext);
                TestCase.assertNotNull(container);

                ContainerPosition position = container.getContainerPosition();
                TestCase.assertNotNull(position);
                // LOC_TYPE is stored as a Character and LOC_ID as a String, in one update, so the
                // position changes its type and id together.
                map.put(ContainerPositionBizMetafield.LOC_TYPE, 'V');
                map.put(ContainerPositionBizMetafield.LOC_ID, "TESTVSL");
                DomainModelTestUtil.update(position, map, inContext);

                Map<MetafieldId, Object> map2 = new HashMap<>();
                map2.put(WorkInstructionBizMetafield.MOVE_KIND, "DSCH");
                // The move kind is updated through the key holder and not on a loaded object, so
                // the cached work instruction gets the change.
                DomainModelTestUtil.update(_workInstructionKeyHolder1, map2, inContext);
            }
        };
        template.initAndExecute();
    }
}
