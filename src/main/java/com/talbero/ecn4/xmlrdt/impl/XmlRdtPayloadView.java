/*
 * Builds an immutable view of what a CHE is carrying, once for each incoming XML RDT scan message.
 * The view holds the resolved units keyed by job position, their natural keys, the work
 * instruction chosen for each unit, those instructions' key holders, and any reported container
 * weights. The constructor does everything in a fixed order. Units are resolved first, either from
 * the container ids listed in the message or, when there are none, from the CHE positions. Work
 * instructions are then looked up for the resolved units, and weights are parsed last. Each lookup
 * runs inside its own AbstractReadAction, and the result value or recorded exception is read back
 * after execute(); TYPE_2727 messages skip all lookups and yield empty maps.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.google.common.base.Function;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.AbstractNaturalKey;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.SharedParameterHandler;
import com.talbero.ecn4.model.impl.StorageIndex;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.TbdUnitHandler;
import com.talbero.ecn4.model.impl.TbdUnitNaturalKey;
import com.talbero.ecn4.model.impl.TruckOperations;
import com.talbero.ecn4.model.impl.WeightUnitType;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionComparators;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.PositionHandler;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import javax.measure.quantity.Mass;
import javax.measure.unit.Unit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jscience.physics.amount.Amount;

/**
 * An XML RDT message payload representation of the container or WI that are associated with
 * the user's scan request protocols. These objects are derived from the work instructions on the
 * particular CHE's assigned work assignment containing the corresponding unit.
 */
public final  class XmlRdtPayloadView implements IPayloadView {
    /**
     * Key of the CHE that sent the message; the constructor rejects a null key, so getCheName
     * never returns null.
     */
    private final CheNaturalKey _cheName;

    public XmlRdtPayloadView(@NotNull XmlRdtMessageWrapper inMessage, @NotNull final IEcn4Context inContext) {
        XmlRdtMessageType messageTypeEnum = inMessage.getMessage().getMessageTypeEnum();
        // Only the types in XML_RDT_MESSAGE_TYPES are accepted, and any other type fails before a
        // single field is assigned.
        if (!XML_RDT_MESSAGE_TYPES.contains(messageTypeEnum)) {
            throw new IllegalArgumentException(String.format("Message %s is not one of types %s", inMessage, XML_RDT_MESSAGE_TYPES));
        }
        _xmlRdtMessageWrapper= inMessage;
        _cheName = inMessage.getCheName();
        if (_cheName == null) {
            throw new IllegalArgumentException("Che name must not be null");
        }
        // TYPE_2727 needs no payload, so every map is set empty and the constructor returns at
        // once. No unit, work instruction or weight lookup runs for it.
        if (XmlRdtMessageType.TYPE_2727.equals(messageTypeEnum)) {
            _payloadUnits = ImmutableBiMap.of();
            _payloadUnitKeys = ImmutableBiMap.of();
            _payload = ImmutableBiMap.of();
            _payloadKeys = ImmutableBiMap.of();
            _payloadWeightAttributes = ImmutableBiMap.of();
            return;
        }

        // Units are resolved first because the unit keys and the work instruction maps below are
        // derived from them. An exception recorded during resolution is thrown out of the
        // constructor from here.
        _payloadUnits = createPayloadUnits(inContext);

        if (!_payloadUnits.isEmpty()) {
            // Maps each job position to its unit's natural key. Copying into an ImmutableBiMap
            // throws IllegalArgumentException if two positions hold units with equal natural keys.
            _payloadUnitKeys = ImmutableBiMap.copyOf(Maps.transformValues(_payloadUnits, new Function<IUnit, AbstractNaturalKey<? extends IDomainObject>>() {
                @Override
                public AbstractNaturalKey<? extends IDomainObject> apply(final IUnit inUnit) {
                    return inUnit.getNaturalKey();
                }
            }));

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("CHE %s Payload Container(s) %s", _cheName, _payloadUnitKeys));
            }

            // Chooses one work instruction per unit inside a read action. When the CHE has a
            // current work assignment, the unit's instruction that also appears in that assignment
            // is preferred; without an assignment, the unit's next work instruction is taken.
            AbstractAction<ImmutableBiMap<XmlRdtJposType, WorkInstruction>> action = new AbstractReadAction<ImmutableBiMap<XmlRdtJposType, WorkInstruction>>(inContext) {
                @Override
                protected void run(@NotNull final ActionResult<ImmutableBiMap<XmlRdtJposType, WorkInstruction>> inResult) {
                    // The CHE is looked up again by key inside the action rather than passed in;
                    // the assert only takes effect when assertions are enabled.
                    Che che= new CheHandler(inContext).getCheByNaturalKey(_cheName);
                    assert che!=null;

                     WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);

                    // The EnumMap keeps entries in job position order. Positions whose unit yields
                    // no work instruction are left out, so _payload can hold fewer entries than
                    // _payloadUnits.
                    Map<XmlRdtJposType, WorkInstruction> biMap = Maps.newEnumMap(XmlRdtJposType.class);
                    ImmutableSet<Map.Entry<XmlRdtJposType, IUnit>> containerSet = _payloadUnits.entrySet();
                    for (Iterator iterator = containerSet.iterator(); iterator.hasNext();) {
                        Map.Entry<XmlRdtJposType, IUnit> aContainerSet =(Map.Entry<XmlRdtJposType, IUnit>) iterator.next();
                        IUnit unit = aContainerSet.getValue();
                        if (unit != null) {
                            WorkInstruction workInstruction;
                         if (workAssignment==null) {
                            workInstruction = unit.getNextWorkInstruction(inContext);
                         }
                         else {
                         workInstruction = getWorkInstructionInWorkAssignment(unit, workAssignment);
                        }
                            if (workInstruction != null) {
                                biMap.put(aContainerSet.getKey(), workInstruction);
                            }
                        }
                    }
                    // Copying into an ImmutableBiMap throws if two job positions resolve to the
                    // same work instruction instance.
                    inResult.setResultValue(ImmutableBiMap.copyOf(biMap));
                }
                @Nullable
                private WorkInstruction getWorkInstructionInWorkAssignment(@NotNull final IUnit inUnit, @NotNull WorkAssignment inWorkAssignment) {
                    List<WorkInstruction> unitWorkInstructions = inUnit.getWorkInstructionsByMoveStageAndMoveNumber(inContext);
                    List<WorkInstruction> workAssignmentInstructions = inWorkAssignment.getWorkInstructions(inContext);
                    for (WorkInstruction unitWorkInstruction : unitWorkInstructions) {
                        for (WorkInstruction workAssignmentInstruction : workAssignmentInstructions) {
                            if (workAssignmentInstruction.equalsByKey(unitWorkInstruction)) {
                                return workAssignmentInstruction;
                            }
                        }
                    }
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("%s work instructions did not match the work assignment ones %s using active one", inUnit.toLogString(), inWorkAssignment.toLogString()));
                    }
                    return inUnit.getNextWorkInstruction(inContext);
                }
            };
            // The result value is read directly; a null value is handled by the emptiness check
            // that follows.
            ActionResult<ImmutableBiMap<XmlRdtJposType, WorkInstruction>> result = action.execute();

            _payload = result.getResultValue();

            // Key holders are derived only when at least one work instruction was found; otherwise
            // an empty key map is stored.
            if (_payload != null && !_payload.isEmpty()) {
                _payloadKeys = ImmutableBiMap.copyOf(Maps.transformValues(_payload, new Function<WorkInstruction, IKeyHolder<WorkInstruction>>() {
                    @Override
                    public IKeyHolder<WorkInstruction> apply(@NotNull final WorkInstruction inWorkInstruction) {
                        return inWorkInstruction.getKeyHolder();
                    }
                }));

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("CHE %s Payload WI(s) %s", _cheName, _payloadKeys));
                }
            } else {
                _payloadKeys = ImmutableBiMap.of();
            }
        } else {
            // No units were resolved, so every derived map is empty, but weights are still parsed
            // below.
            _payloadUnitKeys = ImmutableBiMap.of();
            _payload = ImmutableBiMap.of();
            _payloadKeys = ImmutableBiMap.of();
        }

        XmlRdtChe   rdtChe = inMessage.getChe();
        assert(rdtChe != null) : "Che cannot be null";
        // Weights come from the raw message and do not depend on which units were resolved. A
        // weight can therefore exist for a job position that has no unit.
        _payloadWeightAttributes = createPayloadWeightAttributes(_xmlRdtMessageWrapper, inContext);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("CHE %s Payload WeightAttributes %s", _cheName, _payloadWeightAttributes));
        }
    }

    /**
     * Reads the CHE's scale weight unit and turns each container weight string in the message into
     * an Amount keyed by job position. A weight on the CHE element is stored under CENTER, and the
     * per-position weights are then not read at all. Otherwise each CHE position that has a job
     * position and a non-empty weight adds one entry. Any exception raised inside the action is
     * rethrown from throwExceptionIfExists.
     */
    @NotNull
    private ImmutableMap<XmlRdtJposType, Amount<Mass>>  createPayloadWeightAttributes(@NotNull final XmlRdtMessageWrapper inMessageWrapper,
                                                                                        @NotNull final IEcn4Context inContext) {
        // The builder's build() throws on a repeated job position; equal weights at different
        // positions are allowed.
        final ImmutableMap.Builder<XmlRdtJposType, Amount<Mass>> payloadWeights = new ImmutableMap.Builder<XmlRdtJposType, Amount<Mass>>();
        ActionResult<ImmutableMap<XmlRdtJposType, Amount<Mass>>> result = new AbstractReadAction<ImmutableMap<XmlRdtJposType, Amount<Mass>>>(inContext) {
            @Override
            protected void run(@NotNull final ActionResult<ImmutableMap<XmlRdtJposType, Amount<Mass>>> inResult) {

                //TODO move this to a device
                Che che= new CheHandler(inContext).getCheByNaturalKey(inMessageWrapper.getCheName());
                assert che!=null;
                WeightUnitType weightUnitEnum = che.getScaleWeightUnitEnum();
                // With no weight unit configured, a message without weights yields an empty map. A
                // message that does carry a weight yields an IllegalArgumentException, because the
                // number could not be given a unit.
                if (weightUnitEnum == null) {
                    if (!hasContainerWeight(inMessageWrapper)) {
                        inResult.setResultValue(payloadWeights.build());
                        return;
                    }
                    throw new IllegalArgumentException("Received container weight but no mass measurement unit found for CHE " + che.getNaturalKey());
                }
                @SuppressWarnings("unchecked")
                final Unit<Mass> weightMeasureUnit = weightUnitEnum.getUnit();
                // A configured weight type whose getUnit returns null is rejected in the same way
                // as a missing type.
                if (weightMeasureUnit == null) {
                    throw new IllegalArgumentException("Unrecognized weight unit:");
                }

                XmlRdtChe xmlRdtChe = inMessageWrapper.getChe();

                String containerWeightFromCheElement = xmlRdtChe != null ? xmlRdtChe.getContainerWeight() : null;
                if (StringUtils.isNotEmpty(containerWeightFromCheElement)) {
                    addWeightToPayload(weightMeasureUnit, containerWeightFromCheElement, payloadWeights, XmlRdtJposType.CENTER);
                }
                else { //che positions
                    List<XmlRdtPosition> lChePositions = inMessageWrapper.getChePositions();
                    // Positions without a job position are skipped even when they carry a weight;
                    // hasContainerWeight applies the same test.
                    for (XmlRdtPosition xmlRdtPosition : lChePositions) {
                        XmlRdtJposType  jpos = xmlRdtPosition.getJobPositionEnum();
                        if (jpos != null )
                        {
                            String containerWeightAttr = xmlRdtPosition.getContainerWeight();
                            if (StringUtils.isNotEmpty(containerWeightAttr)) {
                                addWeightToPayload(weightMeasureUnit, containerWeightAttr, payloadWeights, jpos);
                            }
                        }
                    }
                }
                inResult.setResultValue(payloadWeights.build());
            }
        }.execute();
        // Turns any exception recorded by the action, such as the missing-unit errors above or a
        // NumberFormatException from parsing, into a throw here.
        result.throwExceptionIfExists();
        return result.getResultValue();
    }

    /**
     * Uses the same tests as the parsing path: a non-empty CHE-level weight, or a non-empty weight
     * on any position that also has a job position. It is only consulted when the CHE has no
     * weight unit, to decide between an empty result and an error.
     */
    private static boolean hasContainerWeight(@NotNull final XmlRdtMessageWrapper inMessageWrapper) {
        XmlRdtChe xmlRdtChe = inMessageWrapper.getChe();
        if (xmlRdtChe != null && StringUtils.isNotEmpty(xmlRdtChe.getContainerWeight())) {
            return true;
        }
        for (XmlRdtPosition xmlRdtPosition : inMessageWrapper.getChePositions()) {
            if (xmlRdtPosition.getJobPositionEnum() != null && StringUtils.isNotEmpty(xmlRdtPosition.getContainerWeight())) {
                return true;
            }
        }
        return false;
    }

    private void addWeightToPayload(@NotNull final Unit<Mass> inWeightMeasureUnit,
                                    @NotNull final String inContainerWeight,
                                    @NotNull final ImmutableMap.Builder<XmlRdtJposType, Amount<Mass>> inPayloadWeights,
                                    @NotNull final XmlRdtJposType inXmlRdtJposType) {
        // Parses the string as a float and rounds it to the nearest whole number, so "2450.6"
        // becomes 2451 in the CHE's unit. A string that is not numeric throws
        // NumberFormatException from parseFloat.
        int containerWeightNum = Math.round(Float.parseFloat(inContainerWeight));
        Amount<Mass> containerWeight = Amount.<Mass>valueOf(containerWeightNum, inWeightMeasureUnit);
        // Putting a job position that is already in the builder makes the later build() throw.
        inPayloadWeights.put(inXmlRdtJposType, containerWeight);
    }

    /**
     * Single state applies when the message carries exactly one container, exactly one CHE position,
     * or neither containers nor CHE positions.
     * @return boolean indicating single state
     */
    public boolean isSingleState(){
        List<XmlRdtContainer> containers = _xmlRdtMessageWrapper.getContainers();
        List<XmlRdtPosition> chePositions = _xmlRdtMessageWrapper.getChePositions();
        // The three tests are independent. For example, two containers together with one CHE
        // position still count as single, because the position test alone passes.
        return containers.size() == 1 || chePositions.size() == 1 || (containers.size() == 0 && chePositions.size() == 0);
    }

    /**
     * Used to determine payloads on the spreader if POSITION_ON_SPREADER == 'T'
     *
     * @return boolean indicating payload is on the spreader
     */
    public boolean isSpreaderMultiJobPosition(){
        // Comparing against the literal keeps a null spreader position safe; it simply counts as
        // false.
        return "T".equals(_xmlRdtMessageWrapper.getSpreaderPosition());
    }


    /**
     * @return true if in single state and the spreader is not in multi job position
     */

    public boolean isSingleCarry(){
        return isSingleState() && !isSpreaderMultiJobPosition();
    }

    /**
     * Returns true only when at least one unit was resolved and none of them reports isAContainer.
     * For a TYPE_2727 message the unit map is empty, so the result is false.
     */
    public boolean isPayloadTBDUnits(){
        // Payload must be present
        if (_payloadUnits == null){
            return false;
        }
        // Payload must not be empty
        if (_payloadUnits.isEmpty()){
            return false;
        }
        // Payload must only contain TBDUnits
        for (IUnit unit : _payloadUnits.values()) {
            if (unit.isAContainer()){
                return false;
            }
        }
        return true;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public Map<XmlRdtJposType, WorkInstruction> asWIs() {
        // Holds only the positions whose unit yielded a work instruction, which is a subset of the
        // positions in asUnits.
        return _payload;
    }

    @Override
    @NotNull
    public BiMap<XmlRdtJposType, IKeyHolder<WorkInstruction>> asWIKeys() {
        // Same positions as asWIs, with each work instruction replaced by its key holder.
        return _payloadKeys;
    }

    @Override
    @NotNull
    public ImmutableBiMap<XmlRdtJposType, IUnit> asUnits() {
        // Job position to resolved unit; for TYPE_2727 messages and unresolved payloads this map
        // is empty.
        return _payloadUnits;
    }

    @Override
    public @NotNull ImmutableBiMap<XmlRdtJposType, AbstractNaturalKey<? extends IDomainObject>> asUnitKeys() {
        // Natural keys of the units in asUnits, under the same job positions.
        return _payloadUnitKeys;
    }

    /**
     * Chooses one of two resolution paths inside a read action. Container ids listed in the
     * message take precedence, and the CHE positions are used only when no ids are listed.
     * Whatever exception either path sets on the result is thrown from throwExceptionIfExists
     * before the map is returned.
     */
    @NotNull
    private ImmutableBiMap<XmlRdtJposType, IUnit> createPayloadUnits(@NotNull final IEcn4Context inContext) {
        final List<XmlRdtContainer> xmlRdtContainers = _xmlRdtMessageWrapper.getContainers();
        final AbstractReadAction<ImmutableBiMap<XmlRdtJposType, IUnit>> action = new AbstractReadAction<ImmutableBiMap<XmlRdtJposType, IUnit>>(inContext) {
            @Override
            protected void run(@NotNull final ActionResult<ImmutableBiMap<XmlRdtJposType, IUnit>> inResult) {
                final ImmutableBiMap.Builder<XmlRdtJposType, IUnit> payload = ImmutableBiMap.builder();

                if(!xmlRdtContainers.isEmpty()) {
                    getUnitsById(inResult, payload, xmlRdtContainers, inContext);
                }
                else {
                    populateContainersByPosition(inResult, payload, inContext);
                }
            }
        };

        final ActionResult<ImmutableBiMap<XmlRdtJposType, IUnit>> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        return actionResult.getResultValue();
    }

    /**
     * Resolves each listed id in turn: first by exact natural key, then by partial key match, then
     * as a TbdUnit with the same value. The first failure sets an exception on the result and
     * returns without a result value, which discards any units already found. In a two-entry twin
     * message one blank id is skipped without error; a blank id in any other message is reported
     * as an unknown container.
     */
    private void getUnitsById(@NotNull final ActionResult<ImmutableBiMap<XmlRdtJposType, IUnit>> inResult,
                              @NotNull final ImmutableBiMap.Builder<XmlRdtJposType, IUnit> inPayload,
                              @NotNull final List<XmlRdtContainer> inXmlRdtContainers,
                              @NotNull final IEcn4Context inContext) {
        final ContainerHandler containerHandler = new ContainerHandler(inContext);
        final TbdUnitHandler tbdUnitHandler = new TbdUnitHandler(inContext);

        for (XmlRdtContainer xmlrdtContainer : inXmlRdtContainers) {
            final ContainerNaturalKey containerNaturalKey = ContainerNaturalKey.get(xmlrdtContainer.getEquipmentId());
            final Container container = containerHandler.getContainerByNaturalKey(containerNaturalKey);

            if (container != null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Successfully found %s in the payload", containerNaturalKey));
                }

                // The job position comes from the container's spreader position when that parses;
                // otherwise it follows from the list size and the entry's index.
                final XmlRdtJposType jpos = getXmlRdtJposType(xmlrdtContainer, inXmlRdtContainers);
                inPayload.put(jpos, container);
            }
            else { // check like 'MORU3336366'
                // Partial match: exactly one hit becomes the unit, several hits are an error, and
                // no hit falls through to the TbdUnit lookup.
                List<Container> containers = containerHandler.getContainersByPartialNaturalKey(containerNaturalKey);
                if (containers.size() == 1 ) {
                    final Container iterablecontainer =  Iterables.getOnlyElement(containers);
                    final XmlRdtJposType jpos = getXmlRdtJposType(xmlrdtContainer, inXmlRdtContainers);
                    inPayload.put(jpos, iterablecontainer);
                }
                else if (containers.size() > 1 ) { // more than one container found
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("More than one container matches the payload %s", containerNaturalKey));
                    }
                    final XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.MORE_THAN_ONE_CONTAINER, null, containerNaturalKey);
                    final XmlRdtStateTransitionException rdtStateTransitionException = new XmlRdtStateTransitionException(xmlRdtError, true);
                    inResult.setException(rdtStateTransitionException);
                    return;
                }
                else { // there are no containers matching
                    final TbdUnit tbdUnit = tbdUnitHandler.getTbdUnitByNaturalKey(TbdUnitNaturalKey.get(containerNaturalKey.value()));

                    if (tbdUnit != null) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("Successfully found a TBDUNIT %s in the payload", containerNaturalKey));
                        }
                        final XmlRdtJposType jpos = getXmlRdtJposType(xmlrdtContainer, inXmlRdtContainers);
                        inPayload.put(jpos, tbdUnit);
                    } else {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("Unknown container or TBDUNIT found in the payload %s", containerNaturalKey));
                        }
                        // For example, ids ["X1", ""] in a twin message keep X1 and skip the blank
                        // second entry, leaving one unit in the payload. A blank id in a one-entry
                        // list reaches the error branch instead.
                        if (xmlrdtContainer.getEquipmentId().isEmpty() && inXmlRdtContainers.size() == 2) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("In case of twin mode user can input only one container, then other container value is always EMPTY"));
                            }
                        }
                        else {
                            final XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CONTAINER, null, containerNaturalKey);
                            final XmlRdtStateTransitionException rdtStateTransitionException = new XmlRdtStateTransitionException(xmlRdtError, true);
                            inResult.setException(rdtStateTransitionException);
                            return;
                        }
                    }
                }
            }
        }
        // The builder's build() throws IllegalArgumentException if two entries share a job
        // position or the same unit.
        inResult.setResultValue(inPayload.build());
    }

    /**
     * Search for the right container corresponding to the case with twin and single PDS.
     * The position on spreader is used if present; otherwise a single container is CENTER and
     * twin containers are resolved by their index in the list.
     */
    @NotNull
    private static XmlRdtJposType getXmlRdtJposType(@NotNull final XmlRdtContainer inXmlRdtContainer, @NotNull final List<XmlRdtContainer> inXmlRdtContainers) {

        // The spreader position is tried first; a value that fromXmlRdtString cannot map falls
        // through to the count and index rules.
        final String positionOnSpread = inXmlRdtContainer.getJobPositionOnSpread();
        final XmlRdtJposType rdtJposType = XmlRdtJposType.fromXmlRdtString(positionOnSpread);

        if (rdtJposType != null) {
            return rdtJposType;
        }
        final int numberOfContainers = inXmlRdtContainers.size();

        // For single PDS
        if (numberOfContainers == 1) {
            return XmlRdtJposType.CENTER;
        }
        // For twin if posOnSpread is not populated, then the index list is referred for deciding
        // Lower index should be FWD and the higher index is aft.
        final int index = inXmlRdtContainers.indexOf(inXmlRdtContainer);
        // Index 0 is FWD and index 1 is AFT. For example, a two-entry list without spreader
        // positions gives FWD to the first entry and AFT to the second.
        if (index == 0) {
            return XmlRdtJposType.FWD;
        } else if (index == 1) {
            return XmlRdtJposType.AFT;
        } else {
            // A list of three or more entries without spreader positions reaches this branch for
            // the third entry and beyond.
            throw new IndexOutOfBoundsException(String.format("index not supported for container >%s<", inXmlRdtContainer));
        }
    }

    /**
     * Resolves units when the message lists no container ids. With CHE positions, each position is
     * tried in this order: a single-container lift from a truck found through the position, the
     * container of the CHE's one dispatched work instruction, a truck-slot lookup, and finally a
     * heap-block or location-slot lookup. Several branches set the result and return early, so any
     * later positions are never visited. Without CHE positions, the message's first container id
     * and single job position are used instead.
     */
    private void populateContainersByPosition(@NotNull final ActionResult<ImmutableBiMap<XmlRdtJposType, IUnit>> inResult,
                                              @NotNull final ImmutableBiMap.Builder<XmlRdtJposType, IUnit> inPayload,
                                              @NotNull final IEcn4Context inContext) {

        final CheNaturalKey cheNaturalKey = _xmlRdtMessageWrapper.getCheName();
        // Logs and returns without setting either a result value or an exception.
        if (cheNaturalKey == null) {
            LOGGER.error("Null che in PopulateByposition");
            return;
        }

        final List<XmlRdtPosition> chePositions = _xmlRdtMessageWrapper.getChePositions();
        final ContainerHandler containerHandler = new ContainerHandler(inContext);

        if (!chePositions.isEmpty()) {
            // A lone position is treated as a single lift, so a missing job position defaults to
            // CENTER. When there are several positions, a missing job position stays null.
            final boolean isSingleLift = (chePositions.size() == 1);

            for (XmlRdtPosition xmlRdtPosition : chePositions) {
                final XmlRdtJposType jobPositionEnum = xmlRdtPosition.getJobPositionEnum();
                final XmlRdtJposType jpos = jobPositionEnum != null ? jobPositionEnum : isSingleLift ? XmlRdtJposType.CENTER : null;
                if (jpos == null) {
                    LOGGER.warn(String.format("JPOS for %s is null", cheNaturalKey.toString()));
                }

                final String xmlPositionOnTruck =  xmlRdtPosition.getPositionOnTruck();

                // lift from a truck identified by its license
                final boolean isOnOtr = StringUtils.isNotBlank(xmlRdtPosition.getTruckLicense());
                // If there is no job position nor position on truck, and not lifting from OTR we should fail
                if (jpos == null && xmlPositionOnTruck == null && !isOnOtr) {
                    // This failure is reported as an XmlRdtException, whereas the id path reports
                    // its failures as XmlRdtStateTransitionException.
                    inResult.setException(new XmlRdtException(XmlRdtError.create(XmlRdtErrorCode.NO_JOB_POS_SPECIFIED, null)));
                    return;
                }
                // True when the whole position name matches EcOperations.NO_SLOT_PATTERN. That
                // flag gates both the lifted-from truck lookup and the dispatched-container branch
                // below.
                final boolean matchesNoSlotString = getMatchesNotSlot(xmlRdtPosition.getPositionName());

                // Resolve the CHE from a null TKPS but only  lifting from a truck
                final Che liftFromTT = !isOnOtr && matchesNoSlotString ? getLiftFromTT(xmlRdtPosition, cheNaturalKey, inContext) : null;

                // Only single lifts try the lifted-from truck's carried work instructions. If that
                // adds a unit, the position is done; if it does not, resolution continues with the
                // steps below.
                if (liftFromTT != null && isSingleLift && resolveSingleContainerFromLiftTT(xmlRdtPosition, liftFromTT, inPayload, jpos, inContext)) {
                    continue; // jump to the next RDT position, because the current one was processed.
                }

                final boolean positionOnTruckIsBlank = StringUtils.isBlank(xmlPositionOnTruck);
                // Entered for a truck license, a non-blank position on truck, or a no-slot
                // position name. The dispatched container is added first when the CHE has exactly
                // one dispatched work instruction with a valid move kind and a job position is
                // known.
                if ((isOnOtr || !positionOnTruckIsBlank || matchesNoSlotString)) {
                    //attempt to resolve the container from the work instruction dispatched to the CHE
                    final Container dispatchedContainer = resolveContainerFromDispatchedChe(cheNaturalKey, true, inContext);
                    final boolean oneWorkInstructionDispatch = (dispatchedContainer!=null);
                    if (oneWorkInstructionDispatch && jpos != null) {
                        inPayload.put(jpos, dispatchedContainer);
                    }

                    // A chassis id ends resolution with whatever has been added so far, and any
                    // later CHE positions are not processed.
                    if (StringUtils.isNotBlank(xmlRdtPosition.getChassisID())) {
                        inResult.setResultValue(inPayload.build());
                        return;
                    }
                    // With no lifted-from CHE id, no truck license and no position name, nothing
                    // else can narrow the search, so the current payload becomes the result.
                    if (StringUtils.isBlank(xmlRdtPosition.getCheId())
                            && StringUtils.isBlank(xmlRdtPosition.getTruckLicense())
                            && StringUtils.isBlank(xmlRdtPosition.getPositionName())) {
                        //no information available to resolve the container any further
                        inResult.setResultValue(inPayload.build());
                        return;
                    }
                    // The truck-slot lookup runs only when no dispatched container was found. A
                    // true return means that method has already set the final result. A false
                    // return falls through to the heap or location-slot lookup below.
                    if (!oneWorkInstructionDispatch
                            && canResolveContainerFromTruckSlot(inResult, inPayload, inContext, xmlRdtPosition, jpos)) {
                        return;
                    }
                }

                final Container container;
                // Resolve heap containers carried by a CHE that is ready to retrieve
                if (isHeapBlock(inContext, xmlRdtPosition.getPositionName())) {
                    // For a heap block, the CHE's single dispatched container is taken without the
                    // move-kind check used above.
                    container = resolveContainerFromDispatchedChe(cheNaturalKey, false, inContext);
                } else {
                    // Otherwise the containers at the position's location slot are fetched and
                    // then narrowed to the one at the requested position on carriage.
                    final List<Container> containerList = containerHandler.getContainerListFromLocSlot(xmlRdtPosition.getPositionName(), cheNaturalKey, inContext);

                    container = (containerList.isEmpty()) ? null : containerHandler.getContainerByPositionOnCarriage(xmlPositionOnTruck, containerList);
                }

                if (container != null) {
                    inPayload.put(jpos, container);
                } else {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("...not adding 'null' container to payload");
                    }
                }
            }
        } else {
            // No CHE positions: the message's single job position is paired with its first
            // container id, and the position defaults to CENTER when the message gives none.
            final XmlRdtJposType messageJpos = _xmlRdtMessageWrapper.getSingleJobPosition();
            final XmlRdtJposType jpos = messageJpos != null ? messageJpos : XmlRdtJposType.CENTER;

            final ContainerNaturalKey containerNaturalKey = _xmlRdtMessageWrapper.getFirstContainerId();
            if (containerNaturalKey == null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("...not adding container to payload, container does not exist within xmlrdt message >%s<", _xmlRdtMessageWrapper.getMessage()));
                }
                // A message with neither container ids nor CHE positions yields an empty payload
                // rather than an error.
                inResult.setResultValue(inPayload.build());
                return;
            } else {
                final Container container;
                try {
                    // lookupContainer reports a missing or ambiguous id as a state transition
                    // exception, which is stored on the result instead of propagating out of the
                    // action.
                    container = lookupContainer(containerNaturalKey, containerHandler);
                } catch (XmlRdtStateTransitionException e) {
                    inResult.setException(e);
                    return;
                }
                inPayload.put(jpos, container);
            }
        }

        inResult.setResultValue(inPayload.build());
    }

    /**
     * Maps the location slot to its yard bin and then to the bin's block, and asks
     * ContainerHandler whether that block is a heap. A slot with no bin, or a bin with no block,
     * yields false, and a null action result is also reported as false. Any exception the action
     * recorded is thrown instead. The method runs its own read action even when it is called from
     * inside the unit-resolution action.
     */
    public Boolean isHeapBlock(@NotNull final IEcn4Context inContext, @NotNull String inLocSlot) {
        AbstractAction<Boolean> action = new AbstractReadAction<Boolean>(inContext) {
            @Override
            protected void run(ActionResult<Boolean> inResult) {
                String locSlotBinName = StorageIndex.getBinNameForSlot(inLocSlot);
                IXpsYardBin locSlotBin = Ecn4Util.getBin(locSlotBinName, inContext);
                if (null == locSlotBin) {
                    if (LOGGER.isTraceEnabled()) { LOGGER.trace(String.format("%s not a valid Bin Slot ", inLocSlot)); }
                    inResult.setResultValue(Boolean.FALSE);
                    return;
                }
                final IXpsYardBlock block = locSlotBin.getBlock();
                if (null == block) {
                    if (LOGGER.isTraceEnabled()) { LOGGER.trace(String.format("%s not a valid Block Slot ", inLocSlot)); }
                    inResult.setResultValue(Boolean.FALSE);
                    return;
                }
                ContainerHandler containerHandler = new ContainerHandler(inContext);
                if (containerHandler.isHeap(block)) {
                    if (LOGGER.isTraceEnabled()) { LOGGER.trace(String.format("%s is a heap yard location", inLocSlot)); }
                    inResult.setResultValue(Boolean.TRUE);
                } else {
                    if (LOGGER.isTraceEnabled()) { LOGGER.trace(String.format("%s is a not a heap yard location", inLocSlot)); }
                    inResult.setResultValue(Boolean.FALSE);
                }
            }
        };

        ActionResult<Boolean> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        Boolean resultValue = actionResult.getResultValue();
        return null == resultValue ? Boolean.FALSE : resultValue;
    }


    /**
     * In case lifted from TT has only one container ,use that container
     * If the TT is lifted in TWIN mode. use the WorkInstruction
     * @return true if a unit was added to the payload
     */
    private boolean resolveSingleContainerFromLiftTT(@NotNull final XmlRdtPosition inXmlRdtPosition,
                                                     @NotNull final Che inLiftFromTT,
                                                     @NotNull final ImmutableBiMap.Builder<XmlRdtJposType, IUnit> inPayload,
                                                     @NotNull final XmlRdtJposType inJpos, @NotNull final IEcn4Context inContext) {

        final CheHandler cheHandler = new CheHandler(inContext);
        // The count of carried work instructions decides the outcome. None returns false, one is
        // used directly, and two need valid carriage slots and are then picked by sort order or by
        // position on truck. Three or more return false.
        final List<WorkInstruction> liftFromWorkInstructions = cheHandler.getCheCarriedWorkInstructions(inLiftFromTT);

        if (liftFromWorkInstructions.isEmpty()) {
            LOGGER.warn(String.format("Not possible to find the lifted container because the lifted from TT %s was not carrying any containers", inLiftFromTT.toLogString()));
            return false;
        }
        if (liftFromWorkInstructions.size() == 1) {
            return addSingleUnitToPayload(inPayload, liftFromWorkInstructions.get(0), inJpos);
        }
        final String xmlPositionOnTruck = inXmlRdtPosition.getPositionOnTruck();
        final boolean positionOnTruckIsBlank = StringUtils.isBlank(xmlPositionOnTruck);
        if (liftFromWorkInstructions.size() == 2) {
            // Both carried units must be containers with a positive slot on carriage; otherwise no
            // unit is added here, and the caller goes on to the dispatched-container path.
            if(!isContainersLocSlotOnCarriageValid(liftFromWorkInstructions)) {
                return false;
            }

            // If the position on truck is blank, take the first WI after sorting
            if (positionOnTruckIsBlank) {
                LOGGER.warn(String.format("The lifted WI is carried as twin by TT %s and the container have valid loc slot on carriage", inLiftFromTT.toLogString()));
                sortLifFromWorkInstructionsByLocSlotAndTrkSSQ(liftFromWorkInstructions, inContext);
                return addSingleUnitToPayload(inPayload, liftFromWorkInstructions.get(0), inJpos);
            } else {
                // use the position on truck sent from the client
                return resolveSingleContainerFromTKPS(liftFromWorkInstructions, inLiftFromTT, inPayload, inJpos, xmlPositionOnTruck);
            }
        }
        return false;
    }

    /**
     * The logic works only if PositionOnTruck is not blank.
     *
     * @return true if a unit was added to the payload
     */
    private boolean resolveSingleContainerFromTKPS(@NotNull final List<WorkInstruction> inLiftFromWorkInstructions,
                                                   @NotNull final Che inLiftFromTT,
                                                   @NotNull final ImmutableBiMap.Builder<XmlRdtJposType, IUnit> inPayload,
                                                   @NotNull final XmlRdtJposType inJpos, final String inXMLPositionOnTruck) {
        // Compares the requested position on truck with each carried instruction's own position
        // and adds the unit at the first match.
        for (WorkInstruction workInstruction : inLiftFromWorkInstructions){
            LOGGER.warn(String.format("The lifted WI is carried as twin by TT %s and the container have valid TKPS",
                                         inLiftFromTT.toLogString()));
            // A non-blank gate position on truck is used; otherwise the container's position on
            // carriage is used as a string. For example, a blank gate position with position on
            // carriage 2 gives "2".
            String existingPositionOnTruck = StringUtils.isNotBlank(workInstruction.getGatePositionOnTruck()) ?  workInstruction.getGatePositionOnTruck()
                    : String.valueOf(workInstruction.getContainer().getPosOnCarriage());

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("existingPositionOnTruck %s  and container id %s", existingPositionOnTruck, workInstruction.getContainer().getEquipmentId()));
            }
            // Only positive numeric positions are considered, and a gate position that is not
            // numeric throws NumberFormatException from parseLong. The final match is a plain
            // string comparison, so "02" does not equal "2".
            if (StringUtils.isNotBlank(existingPositionOnTruck) && Long.parseLong(existingPositionOnTruck) > 0) {
                XmlRdtJposType xmlRdtJposType = XmlRdtJposType.getXmlRdtJposType(existingPositionOnTruck);
                if (xmlRdtJposType == null) {
                    LOGGER.warn(String.format("invalid PositionOnTruck %s  found in workinstruction %s", existingPositionOnTruck, workInstruction.toLogString()));
                } else if (existingPositionOnTruck.equals(inXMLPositionOnTruck)) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Found the  container %s  in position %s on truck   %s ", workInstruction.getContainer().getEquipmentId(), existingPositionOnTruck, inLiftFromTT));
                    }
                    return addSingleUnitToPayload(inPayload, workInstruction, inJpos);
                }
            }
        }
        // No carried work instruction sits at the requested position on truck.
        return false;
    }



    /**
     * Returns true on every call, so callers can return its value directly. The unit added is the
     * work instruction's unit, which need not be a container.
     */
    private boolean addSingleUnitToPayload(@NotNull final ImmutableBiMap.Builder<XmlRdtJposType, IUnit> inPayload,
                                           @NotNull final WorkInstruction inWorkInstruction,
                                           @NotNull final XmlRdtJposType inJpos) {
        final IUnit unit = inWorkInstruction.getUnit();
        inPayload.put(inJpos, unit);
        return true;
    }

    /** The purpose of this method is to sort the work instructions, used preferably for the ones in twin mode
     *  After sorting , we consider the first one in the list for further processing
     */
    private void  sortLifFromWorkInstructionsByLocSlotAndTrkSSQ(@NotNull final List<WorkInstruction> inLiftFromWorkInstructions, @NotNull IEcn4Context inContext) {

        final SharedParameterHandler sharedParameterHandler = new SharedParameterHandler(inContext);
        // TRK_SSQ picks the direction. True sorts ascending by the comparator, and false reverses
        // that order, so the caller's get(0) takes the first or the last instruction in comparator
        // order.
        final boolean cabfirst = sharedParameterHandler.getEcParameterAsBoolean(EcParameter.TRK_SSQ);

        Collections.sort(inLiftFromWorkInstructions, cabfirst ? WorkInstructionComparators.COMPARE_BY_SEQUENCE_THEN_EQ_THEN_NATURAL_KEY :
                                                                Collections.reverseOrder(WorkInstructionComparators.COMPARE_BY_SEQUENCE_THEN_EQ_THEN_NATURAL_KEY));

    }

    /**
     * Requires every instruction's unit to be a container whose slot on carriage is positive. A
     * non-container unit or a slot of zero or less makes the whole list invalid, and so does an
     * empty list.
     */
    private boolean isContainersLocSlotOnCarriageValid(@NotNull final List<WorkInstruction> inLiftFromWorkInstructions) {
        if (inLiftFromWorkInstructions.isEmpty()) {
            return false;
        }
        for (WorkInstruction workInstruction : inLiftFromWorkInstructions) {
            IUnit unit = workInstruction.getUnit();
            if (!(unit.isAContainer())) {
                return false;
            }
            ContainerPosition containerPosition  = ((Container) unit).getContainerPosition();
            if (containerPosition.getLocSlotOnCarriage() > 0) {
                continue;
            }
            else {
                return false;
            }
        }
        return true;

    }

    /**
     * Resolves the TT the container is lifted from.
     *
     * @return The lifted TT, or null
     */
    @Nullable
    private Che getLiftFromTT(@NotNull final XmlRdtPosition inXmlRdtPosition,
                              @NotNull final CheNaturalKey inLiftCheNaturalKey,
                              @NotNull final IEcn4Context inContext) {
        // An explicit CHE id in the position is looked up by natural key here.
        // canResolveContainerFromTruckSlot looks the same field up by short name instead. A blank
        // id falls back to the truck that TruckOperations considers plausibly lifted from by the
        // lifting CHE, and either lookup may return null.
        final CheHandler cheHandler = new CheHandler(inContext);
        final String liftFromChe = inXmlRdtPosition.getCheId();
        //If the CHE is not directly specified in the lift request, resolve the
        //TT that was plausibly lifted from.
        if (StringUtils.isBlank(liftFromChe)) {
            return TruckOperations.getPlausiblyLiftedFromTT(inLiftCheNaturalKey, inContext);
        }
        return cheHandler.getCheByNaturalKey(CheNaturalKey.get(liftFromChe));
    }

    /**
     * @param inPositionName
     * @return true if the position name matches the no-slot pattern, false otherwise
     */
    private boolean getMatchesNotSlot(@NotNull final String inPositionName) {
        // matches() requires the entire position name to fit the pattern, not just a prefix of it.
        Matcher m = EcOperations.NO_SLOT_PATTERN.matcher(inPositionName);
        return m.matches();
    }


    /**
     * @param inCheNaturalKey
     * @param inCheckReceival whether the dispatched work instruction must be of a valid move kind
     * @param inContext
     * @return Container in dispatched work instruction, if present,  null, otherwise
     */
    @Nullable
    private Container  resolveContainerFromDispatchedChe(@NotNull final CheNaturalKey inCheNaturalKey, boolean inCheckReceival, @NotNull final IEcn4Context inContext) {
        // Uses the CHE's dispatched work instructions only when there is exactly one; zero or
        // several yield null. With inCheckReceival set, that single instruction must also have a
        // move kind in VALID_WI_MOVE_KINDS. A CHE that cannot be found is logged and also yields
        // null.
        final CheHandler cheHandler = new CheHandler(inContext);
        Che che = cheHandler.getCheByNaturalKey(inCheNaturalKey);
        if(che == null)
        {
             LOGGER.error(String.format("Couldn't find Che with the CheNaturalKey : > %s < ", inCheNaturalKey.toString()));
            return null;
        }
        final List<WorkInstruction> dispatchedWorkInstructions = cheHandler.getCheWorkInstructions(che);
        //expect a single WI, but just in case, still guarded.
        final boolean oneWorkInstructionDispatch =  (dispatchedWorkInstructions.size()==1);
        if (oneWorkInstructionDispatch) {
            WorkInstruction workInstruction = dispatchedWorkInstructions.get(0);
            if (!inCheckReceival  || VALID_WI_MOVE_KINDS.contains(workInstruction.getMoveKindEnum())) { //just valid work instruction
                final Container container = workInstruction.getContainer();
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Inferred Container %s from Dispatched Work instruction %s ", container.toLogString(), workInstruction.toLogString()));
                }
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Resolved Cntr from dispatched Che %s Cntr Id:%s", che.toLogString(), container.toLogString()));
                }

                // return a replica rather than the cached instance
                return DomainObjectHandler.replicate(container,0);
            }
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("No Container retrieved from dispatched che %s  returning null", che.toLogString()));
        }
        return null;
    }


    /**
     * Resolves the container from the truck slot, using the lifted from CHE or the truck license
     * together with the position on carriage given in the request.
     *
     * @param inResult
     * @param inPayload
     * @param inXmlRdtPosition
     * @param inJpos
     * @return true if the payload result was settled here, false otherwise
     */
    private boolean canResolveContainerFromTruckSlot(@NotNull final ActionResult<ImmutableBiMap<XmlRdtJposType, IUnit>> inResult,
                                                     @NotNull final ImmutableBiMap.Builder<XmlRdtJposType, IUnit> inPayload
                                                     , @NotNull final IEcn4Context inContext,
                                                     @NotNull final XmlRdtPosition inXmlRdtPosition,
                                                     @Nullable final XmlRdtJposType inJpos) {

        // Gives up, returning false and leaving the result untouched, when the position name is
        // not a no-slot name and both the position on truck and the truck license are blank.
        final Matcher m = EcOperations.NO_SLOT_PATTERN.matcher(inXmlRdtPosition.getPositionName());
        if (!m.matches() && StringUtils.isBlank(inXmlRdtPosition.getPositionOnTruck()) &&
                StringUtils.isBlank(inXmlRdtPosition.getTruckLicense())) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Unable to resolve container from slot because position On truck is blank for %s", inXmlRdtPosition.getPositionName()));
            }
            return false;
        }
        if(LOGGER.isDebugEnabled()) LOGGER.debug(String.format("request for position %s and truck position %s",inXmlRdtPosition.getPositionName(),  inXmlRdtPosition.getPositionOnTruck()));
        final CheHandler cheHandler = new CheHandler(inContext);
        final String truckLicense = inXmlRdtPosition.getTruckLicense();
        final ContainerHandler containerHandler = new ContainerHandler(inContext);
        // The lifted-from CHE is looked up by short name. When it is absent, the truck license
        // alone selects the carried work instructions below.
        final Che inLiftedFromChe = StringUtils.isNotBlank(inXmlRdtPosition.getCheId())  ?
                cheHandler.getCheByShortName(inXmlRdtPosition.getCheId()) : null;


        // With neither a CHE nor a license there is nothing to search. The current payload is set
        // as the result, but false is returned, so the caller still goes on to the location
        // lookup.
        if (inLiftedFromChe == null && StringUtils.isBlank( inXmlRdtPosition.getTruckLicense())) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("PDS lift from NO_SLOT, specified lifted from CHE %s does not exist", inXmlRdtPosition.getCheId()));
            }
            inResult.setResultValue(inPayload.build());
            return false;
        }

        if(inLiftedFromChe != null) {
            if(LOGGER.isDebugEnabled()) LOGGER.debug(String.format("request to lift from che %s",inLiftedFromChe.toLogString()));
        }
        if(StringUtils.isNotBlank(inXmlRdtPosition.getTruckLicense())){
            if(LOGGER.isDebugEnabled()) LOGGER.debug(String.format("request to lift from che with truck license no %s",inXmlRdtPosition.getTruckLicense()));
        }
        List<WorkInstruction> cheWorkInstructions = inLiftedFromChe != null ? cheHandler.getCheCarriedWorkInstructions(inLiftedFromChe) : containerHandler.getWorkInstructionsByTruckLicense(truckLicense);
        if(LOGGER.isDebugEnabled()) LOGGER.debug(String.format("%s number of  container on the itv " , cheWorkInstructions.size()));

        // The requested slot is read through PositionHandler, and the checks below depend on its
        // string value.
        String containerPositionValue = PositionHandler.getPositionOnCarriageFromRequest(inXmlRdtPosition);

        //positionOnTruck can be '0'
        if("0".equals(containerPositionValue)) {
            // A position of "0" sets a user message on the CHE instead of failing the request; the
            // current payload is set as the result, and false is returned.
            LOGGER.error(String.format("PDS pull on %s has null position", _cheName) ) ;
            final XmlRdtError xmlRdtUserMessage = XmlRdtError.create(XmlRdtErrorCode.NO_POSITION_SPECIFIED, null);
            XmlRdtHelper.setUserMessage(_cheName, xmlRdtUserMessage, inContext);
            inResult.setResultValue(inPayload.build());
            return false;
        }

        // With exactly one work instruction on the truck and no requested position, the FWD slot
        // on carriage is used. For example, one carried container and a blank position resolve to
        // FWD's slot number.
        String containerPosition = (cheWorkInstructions.size() == 1 && StringUtils.isBlank(containerPositionValue)) ?
                String.valueOf(XmlRdtJposType.FWD.getLocSlotOnCarriage()) : containerPositionValue;

        final String liftedFromCheShortName = inLiftedFromChe != null ? inLiftedFromChe.getShortName() : null;
        // Names the truck by the CHE short name when one exists, and by the license otherwise. The
        // name gates the fallback below and is passed to getPayLoad, which only logs it.
        final String truckName = StringUtils.isBlank(liftedFromCheShortName) ? truckLicense : liftedFromCheShortName;

        if(LOGGER.isDebugEnabled()) LOGGER.debug(String.format("%s number of  container on the itv %s" , cheWorkInstructions.size(), liftedFromCheShortName));
        if(LOGGER.isDebugEnabled()) LOGGER.debug(String.format("PDS request to position %s on the itv %s", containerPosition, liftedFromCheShortName));
        List<Container> containers = StringUtils.isNotBlank(containerPosition) ? containerHandler.resolveContainersFromTKPS(containerPosition, liftedFromCheShortName, inXmlRdtPosition.getTruckLicense(), inXmlRdtPosition.getPositionName(), inContext) : new ArrayList<Container>();
        // Maps the slot string to a job position; null means XmlRdtJposType has no position for
        // that slot.
        XmlRdtJposType jposType =  StringUtils.isNotBlank(containerPosition) ? XmlRdtJposType.getXmlRdtJposType(containerPosition) : null;
        if(LOGGER.isDebugEnabled()) LOGGER.debug(String.format("found the number of container %s in the containerPosition %s  and jpos is %s" , containers.size(), containerPosition, jposType ));
        // Unknown position. With several containers at the slot, the payload is rebuilt from all
        // carried work instructions by their own truck positions, replacing anything already in
        // inPayload. Otherwise the current payload is kept, and true is returned in every case.
        if(jposType == null ){
            LOGGER.error(String.format("not able to resolve position type  for the location slot %s " , containerPosition ));
            if(StringUtils.isBlank(truckName)){
                LOGGER.error(String.format("truck name is null%s " , truckName));
                inResult.setResultValue(inPayload.build());
                return true;
            }
            if(containers.size() > 1) {
                inResult.setResultValue(getPayLoad(cheWorkInstructions, truckName).build());
                return true;
            }else {
                inResult.setResultValue(inPayload.build());
                return true;
            }
        }
        // A known position with matches puts the first container found under that slot's job
        // position.
        if(!containers.isEmpty()){
            if(LOGGER.isDebugEnabled()) LOGGER.debug(String.format("jposType %s and container id %s" , jposType, containers.get(0)));
            inPayload.put(jposType, containers.get(0));
            inResult.setResultValue(inPayload.build());
            return true;
        }

        // Nothing was found at the slot, so the lifted-from CHE's current work assignment is used
        // instead, and it must hold exactly one work instruction. When only a license was given,
        // there is no assignment and this path ends with the current payload.
        WorkAssignment itvWorkAssignment = inLiftedFromChe != null ?
                inLiftedFromChe.getCurrentWorkAssignment(inContext) : null;
        //normally, this will fail, because we cannot add a new dispatch here (user has no option to do so), but the
        //user at least knows a TT was selected, though no dispatch made.
        if (itvWorkAssignment == null) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("PDS lift from NO_SLOT, specified lifted from CHE %s which has not been dispatched a container", inXmlRdtPosition.getCheId()));
            }
            inResult.setResultValue(inPayload.build());
            return true;
        }
        List<WorkInstruction> itvWorkInstructions = itvWorkAssignment.getWorkInstructions(inContext);
        if (itvWorkInstructions.isEmpty()) {
            LOGGER.error(String.format("Work assignment attached to CHE %s has no work instructions", inXmlRdtPosition.getCheId()));
            inResult.setResultValue(inPayload.build());
            return true;
        }
        if (itvWorkInstructions.size() > 1) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("Work assignment attached to CHE %s has several work instructions %s", inXmlRdtPosition.getCheId(),Ecn4Util.concatenateLogStrings(itvWorkInstructions)));
            }
            inResult.setResultValue(inPayload.build());
            return true;
        }
        final Container itvContainer = itvWorkInstructions.get(0).getContainer();
        if (LOGGER.isDebugEnabled()){
            LOGGER.debug(String.format("payload container %s and position type %s", itvContainer != null ?
                    itvContainer.toLogString() : null, inJpos ));
        }
        // The assignment's container goes under the caller's job position, not the slot-derived
        // one, and is skipped when either of them is null.
        if(itvContainer != null && inJpos != null) {
            inPayload.put(inJpos, itvContainer);
        }
        inResult.setResultValue(inPayload.build());
        return true;
    }

    /*
   * Building the payload map where truckPosition as key and container as value
   */

    public ImmutableBiMap.Builder<XmlRdtJposType, IUnit> getPayLoad(@NotNull List<WorkInstruction> inCheWorkInstructions, @NotNull String inCheName){
        // Starts a fresh builder, ignoring anything resolved earlier. Each carried container is
        // placed under the job position derived from its gate position on truck, or else from its
        // position on carriage. Instructions without a container, or whose position maps to no job
        // position, are skipped. Two containers that map to the same job position make the
        // caller's build() throw.
        ImmutableBiMap.Builder<XmlRdtJposType, IUnit> payLoad = ImmutableBiMap.builder();
        for (WorkInstruction workInstruction: inCheWorkInstructions) {
                if(workInstruction.getContainer() == null) {
                   if(LOGGER.isDebugEnabled()) LOGGER.debug(String.format("container id %s not found" +
                           " in the workInstruction" +
                           " %s" , workInstruction.getContainer(), workInstruction.toLogString() ));
                    continue;
                }
                String existingPositionOnTruck = StringUtils.isNotBlank(workInstruction.getGatePositionOnTruck()) ?  workInstruction.getGatePositionOnTruck()
                                                            : String.valueOf(workInstruction.getContainer().getPosOnCarriage());
                XmlRdtJposType xmlRdtJposType = StringUtils.isNotBlank(existingPositionOnTruck) ? XmlRdtJposType.getXmlRdtJposType(existingPositionOnTruck) : null;
                if(LOGGER.isDebugEnabled()) LOGGER.debug(String.format("container  %s existing position  %s on carriage %s " , workInstruction.getContainer().getEquipmentId(), existingPositionOnTruck, inCheName));
                if(xmlRdtJposType != null) {
                    payLoad.put(xmlRdtJposType, workInstruction.getContainer());
                }
        }
        return payLoad;
    }



    @NotNull
    private Container lookupContainer(@NotNull final ContainerNaturalKey inContainerNaturalKey,
                                      @NotNull final ContainerHandler inContainerHandler) throws XmlRdtStateTransitionException {
        // Exact key first. On a miss, the partial matches go through doUniqueContainerValidation,
        // and then getOnlyElement takes the single match; getOnlyElement itself throws if the list
        // does not hold exactly one element.
        Container container = inContainerHandler.getContainerByNaturalKey(inContainerNaturalKey);
        if (container == null) {
            List<Container> containers = inContainerHandler.getContainersByPartialNaturalKey(inContainerNaturalKey);
            inContainerHandler.doUniqueContainerValidation(containers, inContainerNaturalKey);
            container = Iterables.getOnlyElement(containers);
        }
        return container;
    }

    @NotNull
    public ImmutableMap<XmlRdtJposType, Amount<Mass>> getPayloadWeightAttributes() {
        // Empty for TYPE_2727 messages and when the message reports no weights.
        return _payloadWeightAttributes;
    }

    @NotNull
    public XmlRdtMessageWrapper getMessage() {
        return _xmlRdtMessageWrapper;
    }

    @NotNull
    public CheNaturalKey getCheName() {
        return _cheName;
    }

    /**
     * Allowed job position layouts: CENTER alone for a single carry, and FWD with AFT for a twin
     * carry. JPOS_CONFIGS is a HashSet holding both layouts.
     */
    public static final EnumSet<XmlRdtJposType> SINGLE_JPOS_TYPES = EnumSet.of(XmlRdtJposType.CENTER);
    public static final EnumSet<XmlRdtJposType> MULTI_JPOS_TYPES = EnumSet.of(XmlRdtJposType.FWD, XmlRdtJposType.AFT);
    public static final Set<EnumSet<XmlRdtJposType>> JPOS_CONFIGS = Sets.newHashSet(SINGLE_JPOS_TYPES,MULTI_JPOS_TYPES);

    /**
     * Move kinds accepted for a dispatched work instruction when resolveContainerFromDispatchedChe
     * is asked to check it.
     */
    private static final Set<WorkInstructionMoveKind> VALID_WI_MOVE_KINDS =
            Collections.unmodifiableSet(new HashSet<WorkInstructionMoveKind>(Arrays.asList(WorkInstructionMoveKind.RECV, WorkInstructionMoveKind.RECV)));

    /**
     * Job position to resolved unit; the unit keys and the work instruction maps are derived from
     * it.
     */
    private final ImmutableBiMap<XmlRdtJposType, IUnit> _payloadUnits;
    /**
     * Positions from _payloadUnits whose unit yielded a work instruction, mapped to that
     * instruction.
     */
    private final ImmutableBiMap<XmlRdtJposType, WorkInstruction> _payload;
    private final ImmutableBiMap<XmlRdtJposType, IKeyHolder<WorkInstruction>> _payloadKeys;

    /**
     * Weights by job position, built from the message alone, so a weight may name a position that
     * is absent from _payloadUnits.
     */
    private final ImmutableMap<XmlRdtJposType, Amount<Mass>> _payloadWeightAttributes;
    private  final  XmlRdtMessageWrapper _xmlRdtMessageWrapper;
    /**
     * Message types the constructor accepts; TYPE_2727 is the one that skips all payload
     * resolution.
     */
    private static final Set<XmlRdtMessageType> XML_RDT_MESSAGE_TYPES =
            EnumSet.of(XmlRdtMessageType.TYPE_2727, XmlRdtMessageType.TYPE_2630, XmlRdtMessageType.TYPE_2631, XmlRdtMessageType.TYPE_2633, XmlRdtMessageType.TYPE_2635);



    /**
     * Natural keys of the units in _payloadUnits, under the same job positions.
     */
    private final ImmutableBiMap<XmlRdtJposType, AbstractNaturalKey<? extends IDomainObject>> _payloadUnitKeys;

    private static final Logger LOGGER = Logger.getLogger(XmlRdtPayloadView.class);

}
