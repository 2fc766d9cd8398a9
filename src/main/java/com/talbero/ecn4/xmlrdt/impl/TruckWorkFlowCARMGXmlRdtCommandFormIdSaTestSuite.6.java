package com.talbero.ecn4.xmlrdt.impl;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.bento.EcEventMessageProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.constants.EqUnitRoleEnum;
import com.talbero.xpscache.constants.HasTrailer;
import com.talbero.xpscache.util.BentoMessageAssert;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class TruckWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private static final CheNaturalKey CHE_701_NK = CheNaturalKey.get("701");
    private static final CheNaturalKey CHE_702_NK = CheNaturalKey.get("702");
    private static final ContainerNaturalKey CAB_CONTAINER_NATURAL_KEY = ContainerNaturalKey.get("CAB00000001");
    /**
     * Unlike the other keys, this field is an instance field and not a constant. Its value is
     * fixed at construction and never reassigned.
     */
    private ContainerNaturalKey _tailContainerNaturalKey = ContainerNaturalKey.get("TAIL0000001");
    /**
     * The work instruction keys are negative. The numbers match the ids given to the vessel moves,
     * -500 and -501, and the cassette uses -502.
     */
    private static final IKeyHolder<WorkInstruction> CAB_1_KEY_HOLDER = WorkInstructionKeyHolder.get(-500L);
    private static final IKeyHolder<WorkInstruction> TAIL_2_KEY_HOLDER = WorkInstructionKeyHolder.get(-501L);
    private static final ContainerNaturalKey CASSETTE_NATURAL_KEY = ContainerNaturalKey.get("CASS000001");

    @Test (enabled = true)
    public void testTTXSlotNotBlockedForUTRVesselDsch(){
        CacheTemplate cacheTemplate  = new CacheTemplate(TestConfiguration.PEELPORT_CARMG){

            @Override
            protected Ecn4Bootstrap createBootStrap() {
                return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
            }

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                // Sets the shared parameter to "0" before any moves are prepared, so the workflow
                // that follows runs with it in effect.
                DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(), "ECPRM1", EcParameter.GEN_CHS.getLiteral(), "0");
                assertBlockingUTR(context);
            }

            private void assertBlockingUTR(final IEcn4Context inContext) throws Exception {
                // Both yard blocks get the same block type before the trucks and moves are
                // prepared.
                WorkFlowTestUtil.setYardBlockType("AW", 19, inContext);
                WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);
                Che utr2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_702_NK, inContext);
                TestCase.assertNotNull(utr2);
                prepareUTRInTTX(utr2, inContext);
                TripleValue<IKeyHolder<WorkInstruction>, String, String> move1 = new TripleValue<IKeyHolder<WorkInstruction>, String, String>(CAB_1_KEY_HOLDER,
                        "5W03A.1", "5W03A.1");
                prepareVesselMove(move1, -500L, CAB_CONTAINER_NATURAL_KEY, false, inContext);
                // The container is moved onto the vessel position after the move is prepared, so
                // the discharge has a vessel location to start from.
                DomainModelTestUtil.updateContainerPosition(CAB_CONTAINER_NATURAL_KEY, "050282", AbstractXpsYardBin.LOC_TYPE_VESSEL, Updater.ECN4, inContext);
                prepareDispatchUTR(CHE_701_NK, inContext);

                // The first dispatch is empty, so the truck is expected to drive to the quay
                // before the discharge puts a container on it.
                final boolean isLaden = false;//empty truck
                TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch701 = new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(CAB_1_KEY_HOLDER, CHE_701_NK, isLaden);
                dispatchUTR(Arrays.asList(dispatch701), inContext);

                assertDriveEmptyToQuay(inContext, CHE_701_NK);
                singleDischargeToTT(CAB_CONTAINER_NATURAL_KEY, "1", inContext);
                marryUnitsAndChassis(CAB_CONTAINER_NATURAL_KEY, inContext);
                // After discharge the truck should be shown the laden-to-destination form, and the
                // work instruction should be in the carry-underway stage.
                assertWiDischarged(inContext);
                // Fixed pause so that processing started by the discharge can update the second
                // truck's state before its last yard position is checked.
                Thread.sleep(2000);
                CheECState cheECState2 = utr2.getCheECState();
                // The second truck was prepared in the TTX area beforehand, so this checks that
                // the first truck's discharge did not move its recorded position.
                TestCase.assertEquals("TTX01", cheECState2.getLastYardPosition());

                TripleValue<IKeyHolder<WorkInstruction>, String, String> move2 = new TripleValue<IKeyHolder<WorkInstruction>, String, String>(TAIL_2_KEY_HOLDER,
                        "5W03A.1", "5W03A.1");
                prepareVesselMove(move2, -501L, _tailContainerNaturalKey, false, inContext);
                DomainModelTestUtil.updateContainerPosition(_tailContainerNaturalKey, "050282", AbstractXpsYardBin.LOC_TYPE_VESSEL, Updater.ECN4, inContext);
                final boolean isLaden2 = false;//empty truck
                TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch2 = new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(TAIL_2_KEY_HOLDER, CHE_702_NK, isLaden2);
                // The second move uses the same vessel slot as the first. The test expects the
                // second truck to be dispatched and registered in TTX without the slot being
                // blocked by the earlier discharge.
                prepareAndDispatchUTRs(Arrays.asList(dispatch2), inContext);
                assertTruckRegistersInTTX("FORM_TRUCK_LADEN_TO_DEST", "1", true, inContext);

            }

            private void singleDischargeToTT(@NotNull ContainerNaturalKey inNaturalKey, @NotNull String inPosOnTrk, final IEcn4Context inContext) throws Ecn4Exception {
                BentoNode requestNode = new BentoNode("EcEvent");
                requestNode.addString("eventType", "vesselDischarge");
                requestNode.addInstant("eventTime", new Date());
                requestNode.addString("eventChe", "K31");
                requestNode.addString("eventUser", "K31");
                BentoNode subjectsNode = new BentoNode("eventSubjects");
                BentoNode cabSubjectNode = new BentoNode("eventSubject");
                cabSubjectNode.addString("eventEquipment", inNaturalKey.toString());
                cabSubjectNode.addString("eventLane", "1");
                // The discharge is recorded onto truck 701. The slot on the carriage comes from
                // the caller.
                cabSubjectNode.addString("eventChe", CHE_701_NK.toString());
                cabSubjectNode.addString("eventSlotOnCarriage", inPosOnTrk);
                subjectsNode.addChildNode(cabSubjectNode);
                requestNode.addChildNode(subjectsNode);

                final IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
                // A successful response from the event processor is required. A failed discharge
                // stops the test here, before any workflow state is checked.
                BentoNode msg = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();
                BentoMessageAssert.assertSuccessResponse(msg);
            }

            private void assertWiDischarged(final IEcn4Context inContext) {
                // Checks the broadcast sent to truck 701 and the stage stored on the work
                // instruction. Both must reflect the discharge.
                assertBroadcastMessageReceived(CHE_701_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                final WorkInstruction updatedWi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, CAB_1_KEY_HOLDER.getKey(), inContext);
                TestCase.assertNotNull(updatedWi);
                WorkExecution workExecution = updatedWi.getWorkExecution();
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, workExecution.getMoveStageEnum());
            }

            private void marryUnitsAndChassis(@NotNull ContainerNaturalKey inNaturalKey, final IEcn4Context inContext) throws Ecn4Exception {
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CASSETTE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(chassis);
                // Giving the chassis and the container the same unit combo value ties them into
                // one unit. The roles then mark the chassis as the carriage and the container as
                // the primary unit.
                Ecn4Util.setValue(chassis, "_unitCombo", 123L);
                Ecn4Util.setValue(chassis, "_eqUnitRole", (long) EqUnitRoleEnum.CARRIAGE.toSerialValue());

                Container cabContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inNaturalKey, inContext);
                TestCase.assertNotNull(cabContainer);
                Ecn4Util.setValue(cabContainer, "_unitCombo", 123L);
                Ecn4Util.setValue(cabContainer, "_eqUnitRole", (long) EqUnitRoleEnum.PRIMARY.toSerialValue());
                // The equipment type is cleared before the chassis is linked, and the link is
                // written by natural key.
                DomainModelTestUtil.update(cabContainer, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, ' '), inContext);
                DomainModelTestUtil.update(cabContainer.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, CASSETTE_NATURAL_KEY.toString()), inContext);
            }

            private void makeUtrHaveCassette(@NotNull final IEcn4Context inContext){
                // The cassette is created only if it does not exist yet, so running this
                // preparation twice reuses the same container.
                WorkFlowTestUtil.createNewContainerIfNotExist(inContext, -502L, CASSETTE_NATURAL_KEY, XpsLogicalBlockPurpose.CITC.getName());
                Container cassette = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CASSETTE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(cassette);
                // The cassette's equipment type is set to 'K' directly. The truck is then marked
                // as carrying that cassette as a specific trailer.
                Ecn4Util.setValue(cassette, "_qEquipmentType", 'K');
                Che utr = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
                TestCase.assertNotNull(utr);
                CheECState cheECState = utr.getCheECState();
                Ecn4Util.setValue(cheECState, "_attachedChassisId", CASSETTE_NATURAL_KEY.toString());
                Ecn4Util.setValue(cheECState, "_hasTrailer", (long) HasTrailer.HAS_SPECIFIC_TRAILER.ordinal());
            }

            private void prepareDispatchUTR(@NotNull CheNaturalKey inCheNaturalKey,
                                            @NotNull final IEcn4Context inContext) throws Ecn4Exception {
                Che utr = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
                TestCase.assertNotNull(utr);
                prepareUTR(utr, inContext);
                // The cassette is always attached to truck 701, whatever truck key is passed in.
                // This method is only called with 701.
                makeUtrHaveCassette(inContext);
            }

            private void dispatchUTR(@NotNull final List<TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>> inDispatch,
                                     @NotNull final IEcn4Context inContext) throws Ecn4Exception {
                // The first entry fixes which truck is dispatched. The truck keys in later entries
                // are never read, so every work instruction in the list goes to that one truck. An
                // empty list throws on this line.
                TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> firstDispatchDetails = inDispatch.get(0);
                CheNaturalKey utrNK = firstDispatchDetails.getSecond();
                TestCase.assertNotNull(utrNK);
                Che utr = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(utrNK, inContext);
                TestCase.assertNotNull(utr);
                List<IKeyHolder<WorkInstruction>> wiKeys = ImmutableList.copyOf(Iterables.transform(inDispatch, new Function<TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>, IKeyHolder<WorkInstruction>>() {
                    @Override
                    public IKeyHolder<WorkInstruction> apply(final TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> inIKeyHolderCheNaturalKeyBooleanTripleValue) {
                        return inIKeyHolderCheNaturalKeyBooleanTripleValue.getFirst();
                    }
                }));
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                // All work instruction keys are sent to the truck in a single dispatch call, and
                // in list order.
                dispatchRequestProcessor.dispatch(utrNK, wiKeys, null);
                Boolean isLaden = firstDispatchDetails.getThird();
                TestCase.assertNotNull(isLaden);

                // Carriage slots advance by 2 per laden container, so successive containers go to
                // slots 1, 3, 5. With an empty truck no container is placed and the counter stays
                // at 1.
                int nextPositionOnCarriage = 1;
                for (final TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> placeOnUtrLoop : inDispatch) {
                    final IKeyHolder<WorkInstruction> workInstructionIKey = placeOnUtrLoop.getFirst();
                    TestCase.assertNotNull(workInstructionIKey);
                    TestCase.assertNotNull(placeOnUtrLoop.getThird());

                    // The laden flag is read once from the first entry and applies to every entry.
                    // The per-entry third value is only checked for null here, never compared.
                    if (isLaden) {
                        placeContainerOntoUTR(workInstructionIKey, nextPositionOnCarriage, utrNK, inContext);
                        nextPositionOnCarriage = nextPositionOnCarriage + 2;
                    }
                }
                // The expected form follows the laden flag. A laden truck should be told to drive
                // to its destination, and an empty one to drive to the origin.
                assertBroadcastMessageReceived(utrNK, StateId.get(isLaden ? "FORM_TRUCK_LADEN_TO_DEST" : "FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
            }
        };
        cacheTemplate.initAndExecute();
    }
}
