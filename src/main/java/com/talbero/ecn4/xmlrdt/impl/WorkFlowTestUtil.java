/*
 * Test fixtures for the XML RDT work flow tests, built against the domain model held by the
 * IEcn4Context each method receives. Creation helpers add container positions, containers, work
 * executions and work instructions through DomainModelTestUtil. The prepare helpers then set
 * metafields on those objects to shape single, twin, grid and typed moves, and most of them assert
 * the resulting twin flags. Other helpers set CHE kinds and scales, change yard blocks and stacks
 * by reflection inside write actions, and check timestamps and work execution history. A container
 * must exist before createWorkInstruction or any prepareMove variant runs, since each looks the
 * container up by natural key.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.ICheMapper;
import com.talbero.ecn4.mapper.api.IWorkShiftFilter;
import com.talbero.ecn4.mapper.api.IWorkShiftMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.AbstractContainer;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcEventSubType;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.WeightUnitType;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.model.impl.WorkShift;
import com.talbero.ecn4.util.EcEventDomainModelListener;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBlock;
import com.talbero.xpscache.yardmodel.impl.XpsYardModel;
import com.talbero.xpscache.yardmodel.impl.XpsYardStack;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Util class for XMLRDT Work Flow unit tests.
 */
public class WorkFlowTestUtil {

    /**
     * The class holds only static helpers, so the private constructor keeps it from being
     * instantiated.
     */
    private WorkFlowTestUtil() {
    }

    /**
     * Sets only the EC_STATE_FETCH field of an existing work instruction. Other fields are left as
     * they are.
     */
    public static void setPrioritizationValue(@NotNull IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder,
                                              @NotNull Character inEcStateFetch,
                                              @NotNull IEcn4Context inContext) {
        // The (Object) cast makes singletonMap produce a Map<MetafieldId, Object>, the same map
        // type the other callers build with HashMap and pass to update.
        DomainModelTestUtil.update(inWorkInstructionIKeyHolder,
                Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, (Object) inEcStateFetch),
                inContext);
    }

    /**
     * Builds a complete unit in one call, with every object keyed by inGkey. For example, inGkey
     * 101 gives a container position, a container, a work execution and a work instruction that
     * all have key 101. The instruction's CONTAINER_GKEY and CONTAINER_PKEY are both 101, so it
     * points at the new container.
     */
    public static WorkInstruction createContainerAndWorkInstruction(IEcn4Context inContext,
                                                                    long inGkey,
                                                                    long inSequence,
                                                                    long inMoveNumber, ContainerNaturalKey inContainerNaturalKey, String inLocSlot) {
        // Created first so the container exists before the work instruction refers to it by key.
        createNewContainer(inContext, inGkey, inContainerNaturalKey, inLocSlot);

        // The work execution gets the same key as the work instruction created below.
        DomainModelTestUtil.createNewWorkExecution(inContext, inGkey);

        Map<MetafieldId, Object> wiValues1 = new HashMap<MetafieldId, Object>();
        wiValues1.put(WorkInstructionBizMetafield.CONTAINER_GKEY, inGkey);
        wiValues1.put(WorkInstructionBizMetafield.CONTAINER_PKEY, inGkey);
        wiValues1.put(WorkInstructionBizMetafield.SEQUENCE, inSequence);
        // MOVE_NUMBER is stored as a double, so the long argument is widened; a move number of 3
        // is stored as 3.0.
        wiValues1.put(WorkInstructionBizMetafield.MOVE_NUMBER, (double) inMoveNumber);

        return DomainModelTestUtil.createNewWorkInstruction(inContext, inGkey, wiValues1);
    }

    /**
     * Creates the position first and then the container, which points back to the position through
     * CONTAINER_POSITION_GKEY. Both objects share inGkey, so a key already used by another
     * container or position collides.
     */
    public static void createNewContainer(IEcn4Context inContext, long inGkey, ContainerNaturalKey inContainerNaturalKey, String inLocSlot) {
        // Only LOC_SLOT is set on the new position; its LOC_TYPE is left to whatever
        // DomainModelTestUtil applies by default.
        DomainModelTestUtil.createNewContainerPosition(inContext, inGkey, Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, (Object) inLocSlot));
        Map<MetafieldId, Object> values1 = new HashMap<MetafieldId, Object>();
        // The natural key's value becomes the container's equipment id, which is what later
        // lookups by ContainerNaturalKey match on.
        values1.put(ContainerArgoBizMetafield.EQUIPMENT_ID, inContainerNaturalKey.value());
        values1.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, inGkey);
        DomainModelTestUtil.createNewContainer(inContext, inGkey, values1);
    }

    /**
     * Idempotent form of createNewContainer that tests can call repeatedly. When the container
     * already exists, inGkey is ignored and only the existing container's position is moved to the
     * yard slot inLocSlot.
     */
    public static void createNewContainerIfNotExist(IEcn4Context inContext, long inGkey, ContainerNaturalKey inContainerNaturalKey, String inLocSlot) {
        // Looks the container up by equipment id rather than by inGkey, so an existing container
        // with another key still takes the update branch.
        final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
        if (container == null) {
            // In this branch each object is created only if nothing with that key and class exists
            // yet. LOC_TYPE is not set here, unlike the update branch below.
            DomainModelTestUtil.createNewDomainObjectIfNotExist(inContext, inGkey, ContainerPosition.class, Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, (Object) inLocSlot));
            Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
            values.put(ContainerArgoBizMetafield.EQUIPMENT_ID, inContainerNaturalKey.value());
            values.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, inGkey);
            DomainModelTestUtil.createNewDomainObjectIfNotExist(inContext, inGkey, Container.class, values);
        } else {
            // An existing container is placed in the yard: LOC_TYPE 'Y' is written together with
            // the slot, replacing whatever location type it had.
            final Map<MetafieldId, Object> cntrMap = new HashMap<MetafieldId, Object>();
            cntrMap.put(ContainerPositionBizMetafield.LOC_TYPE, 'Y');
            cntrMap.put(ContainerPositionBizMetafield.LOC_SLOT, inLocSlot);
            DomainModelTestUtil.updateContainerPosition(inContainerNaturalKey, cntrMap, inContext);
        }
    }

    /**
     * Adds a work instruction for a container that must already exist, keyed by the key holder's
     * key. It then turns it into a non-twin move to inLocSlot. Unlike
     * createContainerAndWorkInstruction, the move number is taken as a double as given.
     */
    public static void createWorkInstruction(ContainerNaturalKey inContainerNaturalKey,
                                             IKeyHolder<WorkInstruction> inKeyHolder,
                                             long inSequence,
                                             double inMoveNumber,
                                             String inLocSlot,
                                             IEcn4Context inContext) {
        final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
        // Fails the test immediately if the container was never created, instead of building an
        // instruction that points at nothing.
        Assert.assertNotNull(container);

        // The work execution and the work instruction both use the key holder's key, so the two
        // stay paired.
        DomainModelTestUtil.createNewWorkExecution(inContext, inKeyHolder.getKey());

        Map<MetafieldId, Object> wiValues1 = new HashMap<MetafieldId, Object>();
        // Links the instruction to the container's own key, which may differ from the
        // instruction's key.
        wiValues1.put(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey());
        wiValues1.put(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey());
        wiValues1.put(WorkInstructionBizMetafield.SEQUENCE, inSequence);
        wiValues1.put(WorkInstructionBizMetafield.MOVE_NUMBER, inMoveNumber);

        DomainModelTestUtil.createNewWorkInstruction(inContext, inKeyHolder.getKey(), wiValues1);
        // Runs after creation because it updates through the key holder, which needs the
        // instruction to exist.
        prepareSingleWorkInstruction(inKeyHolder, inLocSlot, inContext);
    }

    /**
     * Turns an existing work instruction into a single (non-twin) move to inPosition. It then
     * asserts that the domain object reports no forward twin, no aft twin and no intended twin
     * carry.
     */
    public static void prepareSingleWorkInstruction(@NotNull IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder,
                                                    @NotNull String inPosition, @NotNull IEcn4Context inContext) {
        Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
        // 'X' is the TWIN_WITH value these helpers use for single moves; the assertions below
        // check that it yields neither twin flag.
        map.put(WorkInstructionBizMetafield.TWIN_WITH, 'X');
        map.put(WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, false);
        map.put(WorkInstructionBizMetafield.LOC_SLOT, inPosition);
        WorkInstruction workInstruction = DomainModelTestUtil.update(inWorkInstructionKeyHolder, map, inContext);
        // The assertions run on the object returned by update, so they check the values the domain
        // model holds after the write.
        Assert.assertFalse(workInstruction.isTwinCarryFwd());
        Assert.assertFalse(workInstruction.isTwinCarryAft());
        Assert.assertFalse(workInstruction.getTwinIntendedCarry());
    }

    /**
     * Same as prepareSingleWorkInstruction, but also sets MOVE_KIND to the string "RECV" for the
     * grid move set up by prepareMoveFromGrid.
     */
    public static void prepareSingleWorkInstructionForGridMove(@NotNull IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder,
                                                    @NotNull String inPosition, @NotNull IEcn4Context inContext) {
        Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
        map.put(WorkInstructionBizMetafield.TWIN_WITH, 'X');
        map.put(WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, false);
        map.put(WorkInstructionBizMetafield.LOC_SLOT, inPosition);
        map.put(WorkInstructionBizMetafield.MOVE_KIND, "RECV");
        WorkInstruction workInstruction = DomainModelTestUtil.update(inWorkInstructionKeyHolder, map, inContext);
        Assert.assertFalse(workInstruction.isTwinCarryFwd());
        Assert.assertFalse(workInstruction.isTwinCarryAft());
        Assert.assertFalse(workInstruction.getTwinIntendedCarry());
    }

    /**
     * Single-move preparation that also repoints the instruction's container references to the
     * container found by natural key. This lets one instruction be moved onto a different
     * container.
     */
    public static void prepareSingleWorkInstructionUpdateWiUnitReference(@NotNull IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder,
                                                    @NotNull String inPosition, @NotNull IEcn4Context inContext, ContainerNaturalKey inContainerNaturalKey) {
        // The container must exist; if the lookup returns null, the getValues calls below throw
        // NullPointerException before any update is made.
        AbstractContainer container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
        Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
        map.put(WorkInstructionBizMetafield.TWIN_WITH, 'X');
        map.put(WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, false);
        map.put(WorkInstructionBizMetafield.LOC_SLOT, inPosition);
        // G_KEY and P_KEY are read from the container's raw value map and copied unchanged into
        // the instruction's CONTAINER_GKEY and CONTAINER_PKEY.
        map.put(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getValues().get(XpsObjectSharedBizMetafield.G_KEY));
        map.put(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getValues().get(XpsObjectSharedBizMetafield.P_KEY));
        WorkInstruction workInstruction = DomainModelTestUtil.update(inWorkInstructionKeyHolder, map, inContext);
        Assert.assertFalse(workInstruction.isTwinCarryFwd());
        Assert.assertFalse(workInstruction.isTwinCarryAft());
        Assert.assertFalse(workInstruction.getTwinIntendedCarry());
    }


    /**
     * Turns two existing work instructions into a forward/aft twin pair with intended carry. It
     * does not set sequences, so the caller must already have given the first instruction a
     * sequence exactly one below the second, for example 5 and 6. Otherwise the final assertion
     * fails.
     */
    public static void prepareTwinWorkInstructions(@NotNull IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder1,
                                                   @NotNull String inWorkInstructionOnePosition,
                                                   @NotNull IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder2,
                                                   @NotNull String inWorkInstructionTwoPosition,
                                                   @NotNull IEcn4Context inContext) {
        //Designate this work instruction as a FWD twin, and the other as an AFT twin
        Map<MetafieldId, Object> mapFwdWI = new HashMap<MetafieldId, Object>();
        // ENTITY_NAME is written together with the twin fields in the same update map.
        mapFwdWI.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "WorkInstruction");
        // TWIN_WITH 'N' is the value that makes isTwinCarryFwd true, as the assertion below
        // confirms. 'P' in the aft map makes isTwinCarryAft true.
        mapFwdWI.put(WorkInstructionBizMetafield.TWIN_WITH, 'N');
        mapFwdWI.put(WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, true);
        mapFwdWI.put(WorkInstructionBizMetafield.LOC_SLOT, inWorkInstructionOnePosition);
        WorkInstruction fwdWorkInstruction = DomainModelTestUtil.update(inWorkInstructionKeyHolder1, mapFwdWI, inContext);

        Map<MetafieldId, Object> mapAftWI = new HashMap<MetafieldId, Object>();
        mapAftWI.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "WorkInstruction");
        mapAftWI.put(WorkInstructionBizMetafield.TWIN_WITH, 'P');
        mapAftWI.put(WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, true);
        mapAftWI.put(WorkInstructionBizMetafield.LOC_SLOT, inWorkInstructionTwoPosition);
        WorkInstruction aftWorkInstruction = DomainModelTestUtil.update(inWorkInstructionKeyHolder2, mapAftWI, inContext);

        // Both updates run before any assertion, so a failure here still leaves both instructions
        // modified.
        Assert.assertTrue(fwdWorkInstruction.isTwinCarryFwd());
        Assert.assertTrue(fwdWorkInstruction.getTwinIntendedCarry());
        Assert.assertTrue(aftWorkInstruction.isTwinCarryAft());
        Assert.assertTrue(aftWorkInstruction.getTwinIntendedCarry());
        // Compares long values so two equal Long objects are not compared by reference. For
        // example, sequences 7 and 8 pass, while 7 and 9 or 8 and 7 fail.
        Assert.assertTrue("FWD must have a sequence value that is one less than AFT", fwdWorkInstruction.getSequence().longValue() == aftWorkInstruction.getSequence().longValue() - 1);
    }

    /**
     * Set up vessel discharge type of double twin work instruction
     *
     * @param inWorkInstructionKeyHolder1 work instruction -> forward twin
     * @param inWorkInstructionKeyHolder2 work instruction -> aft twin
     * @param inStartSequence             sequence for the first forward intended carry WI (the forward will be inStartSequence, the aft
     *                                    will be inStartSeq + 1
     */
    public static void prepareVesselDischargeTwins(@NotNull IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder1,
                                                   @NotNull IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder2,
                                                   long inStartSequence, @NotNull IEcn4Context inContext) {
        //Designate this work instruction as a FWD twin, and the other as an AFT twin
        Map<MetafieldId, Object> mapFwdWI = new HashMap<MetafieldId, Object>();
        // The sequences are set here, unlike in prepareTwinWorkInstructions. With inStartSequence
        // 10 the forward twin gets 10 and the aft twin 11.
        mapFwdWI.put(WorkInstructionBizMetafield.SEQUENCE, inStartSequence);
        mapFwdWI.put(WorkInstructionBizMetafield.TWIN_WITH, 'N');
        mapFwdWI.put(WorkInstructionBizMetafield.TWIN_INTENDED_FETCH, true);
        // MOVE_KIND is stored as the enum's name string, "DSCH" here, not as the enum constant.
        mapFwdWI.put(WorkInstructionBizMetafield.MOVE_KIND,WorkInstructionMoveKind.DSCH.name());
        // Intended fetch is set rather than intended carry, and no assertions follow, so the
        // caller must check the result itself.
        DomainModelTestUtil.update(inWorkInstructionKeyHolder1, mapFwdWI, inContext);

        Map<MetafieldId, Object> mapAftWI = new HashMap<MetafieldId, Object>();
        mapAftWI.put(WorkInstructionBizMetafield.SEQUENCE, inStartSequence + 1L);
        mapAftWI.put(WorkInstructionBizMetafield.TWIN_WITH, 'P');
        mapAftWI.put(WorkInstructionBizMetafield.TWIN_INTENDED_FETCH, true);
        mapAftWI.put(WorkInstructionBizMetafield.MOVE_KIND,WorkInstructionMoveKind.DSCH.name());
        DomainModelTestUtil.update(inWorkInstructionKeyHolder2, mapAftWI, inContext);
    }

    /**
     * Set up VESSEL LOAD type of double twin work instruction
     *
     * @param inWorkInstructionKeyHolder1 work instruction -> forward twin
     * @param inWorkInstructionKeyHolder2 work instruction -> aft twin
     * @param inStartSequence             sequence for the first forward intended carry WI (the forward will be inStartSequence, the aft
     *                                    will be inStartSeq + 1
     */
    public static void prepareVesselLoadTwins(@NotNull IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder1,
                                              @NotNull IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder2,
                                              long inStartSequence, @NotNull IEcn4Context inContext) {
        //Designate this work instruction as a FWD twin, and the other as an AFT twin
        Map<MetafieldId, Object> mapFwdWI = new HashMap<MetafieldId, Object>();
        // Identical to prepareVesselDischargeTwins except that MOVE_KIND is set to "LOAD".
        mapFwdWI.put(WorkInstructionBizMetafield.SEQUENCE, inStartSequence);
        mapFwdWI.put(WorkInstructionBizMetafield.TWIN_WITH, 'N');
        mapFwdWI.put(WorkInstructionBizMetafield.TWIN_INTENDED_FETCH, true);
        mapFwdWI.put(WorkInstructionBizMetafield.MOVE_KIND,WorkInstructionMoveKind.LOAD.name());
        DomainModelTestUtil.update(inWorkInstructionKeyHolder1, mapFwdWI, inContext);

        Map<MetafieldId, Object> mapAftWI = new HashMap<MetafieldId, Object>();
        mapAftWI.put(WorkInstructionBizMetafield.SEQUENCE, inStartSequence + 1L);
        mapAftWI.put(WorkInstructionBizMetafield.TWIN_WITH, 'P');
        mapAftWI.put(WorkInstructionBizMetafield.TWIN_INTENDED_FETCH, true);
        mapAftWI.put(WorkInstructionBizMetafield.MOVE_KIND,WorkInstructionMoveKind.LOAD.name());
        DomainModelTestUtil.update(inWorkInstructionKeyHolder2, mapAftWI, inContext);
    }

    /**
     * Set up YARD type of double twin work instruction
     *
     * @param inWorkInstructionKeyHolder1 work instruction -> forward twin
     * @param inWorkInstructionKeyHolder2 work instruction -> aft twin
     * @param inStartSequence             sequence for the first forward intended carry WI (the forward will be inStartSequence, the aft
     *                                    will be inStartSeq + 1
     */
    public static void prepareYardTwins(@NotNull IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder1,
                                        @NotNull IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder2,
                                        long inStartSequence, @NotNull IEcn4Context inContext) {
        //Designate this work instruction as a FWD twin, and the other as an AFT twin
        Map<MetafieldId, Object> mapFwdWI = new HashMap<MetafieldId, Object>();
        // Identical to the other twin setups except that MOVE_KIND is set to "YARD".
        mapFwdWI.put(WorkInstructionBizMetafield.SEQUENCE, inStartSequence);
        mapFwdWI.put(WorkInstructionBizMetafield.TWIN_WITH, 'N');
        mapFwdWI.put(WorkInstructionBizMetafield.TWIN_INTENDED_FETCH, true);
        mapFwdWI.put(WorkInstructionBizMetafield.MOVE_KIND,WorkInstructionMoveKind.YARD.name());
        DomainModelTestUtil.update(inWorkInstructionKeyHolder1, mapFwdWI, inContext);

        Map<MetafieldId, Object> mapAftWI = new HashMap<MetafieldId, Object>();
        mapAftWI.put(WorkInstructionBizMetafield.SEQUENCE, inStartSequence + 1L);
        mapAftWI.put(WorkInstructionBizMetafield.TWIN_WITH, 'P');
        mapAftWI.put(WorkInstructionBizMetafield.TWIN_INTENDED_FETCH, true);
        mapAftWI.put(WorkInstructionBizMetafield.MOVE_KIND,WorkInstructionMoveKind.YARD.name());
        DomainModelTestUtil.update(inWorkInstructionKeyHolder2, mapAftWI, inContext);
    }

    /**
     * Sets up a move out of a grid position. The container is placed at inFromPos with location
     * type 'T', its plan is checked, and the work instruction becomes a single "RECV" move to
     * inToPos.
     */
    public static void prepareMoveFromGrid(ContainerNaturalKey inContainerNaturalKey, String inFromPos,
                                  IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder, String inToPos, IEcn4Context inContext) {
        // Moves the container first, so the lookup on the next line returns it at its new slot.
        DomainModelTestUtil.updateContainerPosition(inContainerNaturalKey, inFromPos, inContext);
        final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
        Assert.assertNotNull(container);
        final ContainerPosition position = container.getContainerPosition();
        // LOC_TYPE is updated on the position object itself, after the slot update, so it
        // overrides any type that update left in place.
        DomainModelTestUtil.update(position, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, (Object)'T'), inContext);

        // Runs after the container is placed and before the instruction changes, so it checks the
        // container as placed at inFromPos.
        AbstractXmlRdtCommandFormIdTest.assertContainerPlan(inContainerNaturalKey, true, inContext);
        prepareSingleWorkInstructionForGridMove(inWorkInstructionKeyHolder, inToPos, inContext);
    }

    /**
     * Basic single move: the container is placed at inFromPos and the instruction is sent to
     * inToPos. The location type is left as it was.
     */
    public static void prepareMove(ContainerNaturalKey inContainerNaturalKey, String inFromPos,
                                  IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder, String inToPos, IEcn4Context inContext) {
        DomainModelTestUtil.updateContainerPosition(inContainerNaturalKey, inFromPos, inContext);
        AbstractXmlRdtCommandFormIdTest.assertContainerPlan(inContainerNaturalKey, true, inContext);
        prepareSingleWorkInstruction(inWorkInstructionKeyHolder, inToPos, inContext);
    }

    /**
     * Like prepareMove, but also points the instruction's container keys at this container, for
     * tests where the instruction was created for another unit.
     */
    public static void prepareMoveUpdateWiUnitReference(ContainerNaturalKey inContainerNaturalKey, String inFromPos,
                                  IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder, String inToPos, IEcn4Context inContext) {
        DomainModelTestUtil.updateContainerPosition(inContainerNaturalKey, inFromPos, inContext);
        AbstractXmlRdtCommandFormIdTest.assertContainerPlan(inContainerNaturalKey, true, inContext);
        prepareSingleWorkInstructionUpdateWiUnitReference(inWorkInstructionKeyHolder, inToPos, inContext, inContainerNaturalKey);
    }

    /**
     * Fully typed single move. The container's location type and slot are set for the origin, and
     * the instruction gets the destination location type, slot and move kind. It also gets move
     * number 1.0 and no transaction.
     */
    public static void prepareMove(ContainerNaturalKey inContainerNaturalKey,
                                  IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder, WorkInstructionMoveKind inMoveKind, Character inFromLocType,
                                  String inFromPos, Character inToLocType, String inToPos, IEcn4Context inContext) {
        // Location type and slot go in one update so the container never holds a new slot with an
        // old type.
        final Map<MetafieldId, Object> cntrMap = new HashMap<MetafieldId, Object>();
        cntrMap.put(ContainerPositionBizMetafield.LOC_TYPE, inFromLocType);
        cntrMap.put(ContainerPositionBizMetafield.LOC_SLOT, inFromPos);
        DomainModelTestUtil.updateContainerPosition(inContainerNaturalKey, cntrMap, inContext);
        AbstractXmlRdtCommandFormIdTest.assertContainerPlan(inContainerNaturalKey, true, inContext);

        Map<MetafieldId, Object> wiMap = new HashMap<MetafieldId, Object>();
        // 1D is a double literal, matching the double type that MOVE_NUMBER is given in the other
        // helpers.
        wiMap.put(WorkInstructionBizMetafield.MOVE_NUMBER, 1D);
        // An explicit null is stored (HashMap allows null values) so that TRAN_GKEY is included in
        // the update with a null value.
        wiMap.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
        wiMap.put(WorkInstructionBizMetafield.TWIN_WITH, 'X');
        wiMap.put(WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, false);
        wiMap.put(WorkInstructionBizMetafield.LOC_TYPE, inToLocType);
        wiMap.put(WorkInstructionBizMetafield.LOC_SLOT, inToPos);
        wiMap.put(WorkInstructionBizMetafield.MOVE_KIND, inMoveKind.name());
        final WorkInstruction workInstruction = DomainModelTestUtil.update(inWorkInstructionKeyHolder, wiMap, inContext);
        Assert.assertFalse(workInstruction.isTwinCarryFwd());
        Assert.assertFalse(workInstruction.isTwinCarryAft());
        Assert.assertFalse(workInstruction.getTwinIntendedCarry());
    }

    /**
     * Prepares the aft ('P') half of a twin carry at fixed sequence 1, and asserts only the
     * intended-carry flag, not the twin direction.
     */
    public static void prepareMoveCntr2(ContainerNaturalKey inContainerNaturalKey, String inFromPos,
                                        IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder, String inToPos,
                                        IEcn4Context inContext) {
        DomainModelTestUtil.updateContainerPosition(inContainerNaturalKey, inFromPos, inContext);
        AbstractXmlRdtCommandFormIdTest.assertContainerPlan(inContainerNaturalKey, true, inContext);

        Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
        // The sequence is fixed at 1 whatever other instructions exist, so calling this for two
        // instructions gives both sequence 1.
        map.put(WorkInstructionBizMetafield.TWIN_WITH, 'P');
        map.put(WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, true);
        map.put(WorkInstructionBizMetafield.LOC_SLOT, inToPos);
        map.put(WorkInstructionBizMetafield.SEQUENCE, 1L);
        final WorkInstruction workInstruction = DomainModelTestUtil.update(inWorkInstructionKeyHolder, map, inContext);
        Assert.assertTrue(workInstruction.getTwinIntendedCarry());
    }

    /**
     * Counterpart of prepareMoveCntr2 for the forward ('N') half, at fixed sequence 2.
     */
    public static void prepareMoveCntr4(ContainerNaturalKey inContainerNaturalKey, String inFromPos,
                                        IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder, String inToPos,
                                        IEcn4Context inContext) {
        DomainModelTestUtil.updateContainerPosition(inContainerNaturalKey, inFromPos, inContext);
        AbstractXmlRdtCommandFormIdTest.assertContainerPlan(inContainerNaturalKey, true, inContext);

        Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
        map.put(WorkInstructionBizMetafield.TWIN_WITH, 'N');
        map.put(WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, true);
        map.put(WorkInstructionBizMetafield.LOC_SLOT, inToPos);
        map.put(WorkInstructionBizMetafield.SEQUENCE, 2L);
        final WorkInstruction workInstruction = DomainModelTestUtil.update(inWorkInstructionKeyHolder, map, inContext);
        Assert.assertTrue(workInstruction.getTwinIntendedCarry());
    }

    /**
     * Makes an existing CHE a self-completing reach stacker, found by its natural key.
     */
    public static void prepareReachStacker(@NotNull CheNaturalKey inCheNaturalKey, @NotNull IEcn4Context inContext) {
        Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
        // The enum's ordinal is stored as a long. The stored number therefore depends on the
        // declaration order of CheKind, and reordering that enum changes what the test writes.
        map.put(CheBizMetafield.CHE_KIND, (long)CheKind.REACHSTACKER.ordinal());
        map.put(CheBizMetafield.CHE_OPERATING_MODE, (long)CheOperatingMode.SELF_COMPLETE.ordinal());
        DomainModelTestUtil.update(inCheNaturalKey, map, inContext);
    }

    /**
     * Makes an existing CHE an RMG that requires a handler. The values are stored as ordinals, as
     * in prepareReachStacker.
     */
    public static void prepareRMG(@NotNull CheNaturalKey inCheNaturalKey, @NotNull IEcn4Context inContext) {
        Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
        map.put(CheBizMetafield.CHE_KIND, (long)CheKind.RMG.ordinal());
        map.put(CheBizMetafield.CHE_OPERATING_MODE, (long)CheOperatingMode.REQUIRE_HANDLER.ordinal());
        DomainModelTestUtil.update(inCheNaturalKey, map, inContext);
    }

    /**
     * Turns on the scale of an existing CHE, with the weight unit stored as the ordinal of
     * WeightUnitType.T and PDS weight sending enabled.
     */
    public static void prepareCheWithScale(@NotNull CheNaturalKey inCheNaturalKey, @NotNull IEcn4Context inContext) {
        Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
        map.put(CheBizMetafield.SCALE_WEIGHT_UNIT, (long) WeightUnitType.T.ordinal());
        map.put(CheBizMetafield.SENDS_PDS_WEIGHT, true);
        map.put(CheBizMetafield.SCALE_ON, true);
        DomainModelTestUtil.update(inCheNaturalKey, map, inContext);
    }

    /**
     * Overwrites the block type of one yard block in the live yard model. The change runs inside
     * an AbstractWriteAction executed against the context, and any failure recorded in the action
     * result is rethrown afterwards.
     */
    public static void setYardBlockType(@NotNull final String inBlock, final int inBlockType, @NotNull final IEcn4Context inContext) {
        AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(ActionResult<Void> inResult) {
                //Set the block type for the block
                XpsYardModel xpsYardModel = (XpsYardModel) inContext.getStorageIndexManager().getYardModel();
                // The block index is a private field of XpsYardModel, so it is found and opened by
                // reflection. Renaming that field breaks this lookup.
                Field binField = Ecn4Util.findField(XpsYardModel.class, "_binIndexForBlocks");
                binField.setAccessible(true);
                try {
                    // The raw Map is keyed by block name; a name that is not present returns null,
                    // and the set call below then fails.
                    Map binIndexForBlocks = (Map) binField.get(xpsYardModel);
                    IXpsYardBlock bin = (AbstractXpsYardBlock) binIndexForBlocks.get(inBlock);
                    // _blockType is written directly, bypassing any setter logic in
                    // AbstractXpsYardBlock. The int is boxed and unboxed by Field.set.
                    final Field blockTypeField = Ecn4Util.findField(AbstractXpsYardBlock.class, "_blockType");
                    blockTypeField.setAccessible(true);
                    blockTypeField.set(bin, inBlockType);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }

        };
        //execute the action
        ActionResult<Void> actionResult = action.execute();
        // Checked after execute returns, so an exception raised inside run reaches the calling
        // test.
        actionResult.throwExceptionIfExists();
    }

    /**
     * Sets a block's traffic flow through its public setter, after finding the block by reflection
     * in the same index that setYardBlockType uses.
     */
    public static void setDriveDirection(@NotNull final String inBlock, final Character inDriveDirection, @NotNull final IEcn4Context inContext) {

        AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(ActionResult<Void> inResult) {
                //Set the Traffic direction for the block
                XpsYardModel xpsYardModel = (XpsYardModel) inContext.getStorageIndexManager().getYardModel();
                Field binField = Ecn4Util.findField(XpsYardModel.class, "_binIndexForBlocks");
                binField.setAccessible(true);
                try {
                    Map binIndexForBlocks = (Map) binField.get(xpsYardModel);
                    AbstractXpsYardBlock bin = (AbstractXpsYardBlock) binIndexForBlocks.get(inBlock);
                    // A null inDriveDirection is passed on to setTrafficFlow unchanged.
                    bin.setTrafficFlow(inDriveDirection);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        };
        //execute the action
        ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
    }

    /**
     * Overwrites the last tier of one yard stack by reflection, in the same way setYardBlockType
     * changes a block.
     */
    public static void setYardStackLastTier(@NotNull final String inStack, final int inLastTier, @NotNull final IEcn4Context inContext) {

        AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(ActionResult<Void> inResult) {
                XpsYardModel xpsYardModel = (XpsYardModel) inContext.getStorageIndexManager().getYardModel();
                // Stacks come from a separate private index, _binIndexForStacks, keyed by stack
                // name rather than block name.
                Field binField = Ecn4Util.findField(XpsYardModel.class, "_binIndexForStacks");
                binField.setAccessible(true);
                try {
                    Map binIndexForStacks = (Map) binField.get(xpsYardModel);
                    XpsYardStack stack = (XpsYardStack) binIndexForStacks.get(inStack);
                    // The field is looked up on XpsYardStack, so the value in the stack index must
                    // be an XpsYardStack or the cast above fails.
                    final Field stackLastTierField = Ecn4Util.findField(XpsYardStack.class, "_lastTier");
                    stackLastTierField.setAccessible(true);
                    stackLastTierField.set(stack, inLastTier);
                } catch (IllegalAccessException iie) {
                    iie.printStackTrace();
                }
            }
        };
        //execute the action
        ActionResult<Void> actionResult = action.execute();
        // Rethrows any exception captured while the action ran.
        actionResult.throwExceptionIfExists();
    }

    /**
     * Create a domain model listener for EcEvents with the given subtype.
     *
     * @return DomainModelListener
     */
    public static EcEventDomainModelListener createEcEventDomainModelListener(@Nullable EcEventSubType inEcEventTargetSubType, @NotNull IEcn4Context inContext) {
        // A new listener is built on each call. A null subtype is passed through unchanged, so its
        // meaning is left to EcEventDomainModelListener.
        return new EcEventDomainModelListener(inEcEventTargetSubType, inContext);

    }

    /**
     * Is curreent time within the delta of the given time.
     *
     * @return boolean
     */
    public static boolean isCurrTimeInDelta(@NotNull Date inDate, int inDelta, TimeUnit inUnit) {
        // The current time is taken at the moment of the call. Because the comparison uses an
        // absolute difference, inDate may lie before or after it.
        Date timeNow = new Date();
        return isTimeInDelta(inDate, timeNow, inDelta, inUnit);
    }

    /**
     * Is the difference between the two times within the delta.
     *
     * @return boolean
     */
    public static boolean isTimeInDelta(@NotNull Date inDate1, @NotNull Date inDate2, int inDelta, TimeUnit inUnit) {
        // The absolute millisecond gap is converted to inUnit, and TimeUnit.convert truncates. For
        // example, dates 1,999 ms apart with SECONDS give 1, so a delta of 1 passes; at 2,000 ms
        // the result is 2 and it fails.
        long deltams = inUnit.convert(Math.abs(inDate2.getTime() - inDate1.getTime()), TimeUnit.MILLISECONDS);
        // The bound is inclusive: a gap equal to inDelta counts as within the delta.
        boolean retVal = (deltams <= inDelta);
        // Only a failing check is logged, and the formatter is built only when debug logging is
        // on.
        if (!retVal && LOGGER.isDebugEnabled()) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss,SSS");
            LOGGER.debug(String.format("Event expected to take %d ms actually took %d ms, inTime1 %s, inTime2 %s", inDelta, deltams, dateFormat.format(inDate1), dateFormat.format(inDate2)));
        }
        return retVal;
    }

    /**
     * Is time1 before or equal time2
     *
     * @return boolean
     */
    public static boolean isTimeBeforeOrEqual(@NotNull Date inDate1, @NotNull Date inDate2) {
        // Compares raw milliseconds, so identical times return true.
        return (inDate1.getTime() <= inDate2.getTime());
    }

    /**
     * Convert dates to string
     *
     * @return String
     */
    public static String logTimes(@NotNull Iterable<Date> inDates) {
        // A new SimpleDateFormat is created per call because the class is not thread-safe. It
        // shows only the time of day, so dates on different days can print the same.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss,SSS");
        // Iterables.transform is lazy, so each date is formatted only when the Joiner walks the
        // sequence.
        Iterable<String> stringTimes = Iterables.transform(inDates, new Function<Date, String>() {
            public String apply(@Nullable Date inDate) {
                return dateFormat.format(inDate);
            }
        });
        // Two dates give a result such as "08:00:00,000, 08:00:01,250"; an empty iterable gives an
        // empty string.
        return Joiner.on(", ").join(stringTimes);
    }

    /**
     * Verify passed in Ches match work execution history
     */
    public static void validateHistoryChes(@NotNull WorkExecution inWorkExecution, @NotNull Che inFetchChe, @NotNull Che inCarryChe, @NotNull Che inPutChe) {
        // The IDs are checked before the names, and each check stops the test at the first
        // mismatch. The stage (fetch, carry or put) is therefore visible in the message.
        Assert.assertEquals(String.format("Fetch Ches do not match, expected %d but was %d", inFetchChe.getCheId(), inWorkExecution.getFetchCheId()), inWorkExecution.getFetchCheId(), inFetchChe.getCheId());
        Assert.assertEquals(String.format("Carry Ches do not match, expected %d but was %d", inCarryChe.getCheId(), inWorkExecution.getCarryCheId()), inWorkExecution.getCarryCheId(), inCarryChe.getCheId());
        Assert.assertEquals(String.format("Put Ches do not match, expected %d but was %d", inPutChe.getCheId(), inWorkExecution.getPutCheId()), inWorkExecution.getPutCheId(), inPutChe.getCheId());

        Assert.assertEquals(String.format("Fetch Ches do not match, expected %s but was %s", inFetchChe.getShortName(), inWorkExecution.getFetchCheName()), inWorkExecution.getFetchCheName(), inFetchChe.getShortName());
        Assert.assertEquals(String.format("Carry Ches do not match, expected %s but was %s", inCarryChe.getShortName(), inWorkExecution.getCarryCheName()), inWorkExecution.getCarryCheName(), inCarryChe.getShortName());
        Assert.assertEquals(String.format("Put Ches do not match, expected %s but was %s", inPutChe.getShortName(), inWorkExecution.getPutCheName()), inWorkExecution.getPutCheName(), inPutChe.getShortName());

        // The three history times are read once and formatted before any time check, so the
        // failure messages can show them.
        Date historyFetchTime = inWorkExecution.getHistoryFetchTime();
        Date historyCarryCompleteTime = inWorkExecution.getHistoryCarryCompleteTime();
        Date historyPutTime = inWorkExecution.getHistoryPutTime();

        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss,SSS");
        String sHistoryFetchTime = dateFormat.format(historyFetchTime);
        String sHistoryCarryCompleteTime = dateFormat.format(historyCarryCompleteTime);
        String sHistoryPutTime = dateFormat.format(historyPutTime);

        // Rejects a fetch time at or before the epoch, which is how an unset time would appear.
        Assert.assertTrue("HistoryFetch time is zero", historyFetchTime.after(new Date(0)));
        // Equal times are accepted: a carry completed in the same millisecond as the fetch passes.
        // The put time is checked against the carry time in the same way.
        Assert.assertTrue(String.format("History Carry Complete time %s is not after Fetch Time %s", sHistoryCarryCompleteTime, sHistoryFetchTime), historyCarryCompleteTime.after(historyFetchTime) || historyCarryCompleteTime.equals(historyFetchTime));
        Assert.assertTrue(String.format("History Put time %s is not after carry Complete Time %s", sHistoryPutTime, sHistoryCarryCompleteTime), historyPutTime.after(historyCarryCompleteTime) || historyPutTime.equals(historyCarryCompleteTime));

    }

    /**
     * Assign the named work queue to the first work shift owned by the given point of work.
     *
     * @return WorkQueue the assigned Work Queue.
     */
    public static WorkQueue assignWQtoPOW(String inWQName, final PointOfWork inPointOfWork, final IEcn4Context inContext) {
        // The name is trimmed before the lookup, so " WQ1 " finds the same queue as "WQ1"; a queue
        // that is not found fails the assertion.
        WorkQueue workQ = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get(inWQName.trim()), inContext);
        Assert.assertNotNull(workQ);
        // A final copy is kept so the anonymous action can use the queue.
        final WorkQueue finalWorkQ = workQ;
        AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(ActionResult<Void> inResult) {
                IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
                // Takes the first shift whose owning point of work matches by key. The mapper's
                // order decides which one is used when several match.
                WorkShift workShift = workShiftMapper.getFirstByFilter(new IWorkShiftFilter() {
                    public boolean accept(WorkShift inCandidate) {
                        return inPointOfWork.equalsByKey(inCandidate.getOwnerPow());
                    }
                });
                Assert.assertNotNull(workShift);

                // Only FIRST_RELATED_SHIFT is written, with the shift's key, inside the same write
                // action as the lookup.
                DomainModelTestUtil.update(finalWorkQ, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, (Object) workShift.getKey()), inContext);
            }
        };
        ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        // Returns the queue object found before the update.
        return workQ;
    }

    /**
     *
     * @param inNumberOfChes The number of ches to create the same as inChe
     */
    public static void createChes(int inNumberOfChes, @NotNull final Che inChe, @NotNull final IEcn4Context inContext) {
        // Each copy made below is added to the CHE mapper and collected in this list, which is
        // local to the call.
        final List<Che> ches = Lists.newArrayListWithCapacity(inNumberOfChes);
        AbstractAction<Void> creatChes = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(final ActionResult<Void> inResult) {
                ICheMapper cheMapper = inContext.getCheMapper();
                // Keys run from 1 to inNumberOfChes. With 3, the copies get keys 1, 2 and 3 and
                // short names test-1, test-2 and test-3; zero creates none.
                for (int i = 1; i <= inNumberOfChes;i++) {
                    // Each copy starts from inChe, so it keeps every field of the template apart
                    // from the three set below.
                    IDomainObject newChe = inChe.replicate(0);
                    // Key, short name and replicated flag are set on private fields by reflection.
                    // Existing CHEs with keys in 1..n would collide with these copies.
                    Ecn4Util.setValue(newChe, "_key", (long) i);
                    Ecn4Util.setValue(newChe, "_shortName", String.format("test-%s", i));
                    Ecn4Util.setValue(newChe, "_replicated", false);
                    // Added with Updater.ECN4 as the source of the change, inside the write
                    // action.
                    cheMapper.add((Che) newChe,Updater.ECN4);
                    ches.add((Che) newChe);
                }
            }
        };
        ActionResult<Void> result = creatChes.execute();
        result.throwExceptionIfExists();
    }

    /**
     * Used only by isTimeInDelta. Being static, it is initialised when the class loads, so its
     * position at the end of the class does not matter.
     */
    private static final Logger LOGGER = Logger.getLogger(WorkFlowTestUtil.class);
}
