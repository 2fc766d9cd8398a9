package com.talbero.ecn4.model.impl;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.impl.WorkInstructionByWorkExecutionIndexer;
import com.talbero.ecn4.model.CarmgDirectionKind;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.PositionHandler;
import com.talbero.ecn4.util.QuadrupleValue;
import com.talbero.ecn4.xmlrdt.forms.AbstractXmlRdtFormHandler;
import com.talbero.ecn4.xmlrdt.forms.XmlRdtPositionFormatType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.XpsYardModel;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkInstructionHandler extends PositionableHandler {

	private final WorkInstructionByWorkExecutionIndexer _workInstructionByWorkExecutionIndexer = (WorkInstructionByWorkExecutionIndexer) _context.getIndexer("WorkInstructionByWorkExecution");

    private static final Logger LOGGER = Logger.getLogger(WorkInstructionHandler.class);

    /**
     * For the from-position, the TBD unit's location is used, with the ref id made at the yard
     * level when the slot is blank or equals the yard code, and left empty when there is no yard
     * code. Every other format uses the WI's own location. The length is always BASIC20.
     */
    private static QuadrupleValue<String, Character, String, EquipBasicLengthEnum> getTbdUnitSlotAndLocType(@NotNull final XmlRdtPositionFormatType inPosition, @NotNull WorkInstruction inWorkInstruction, @Nullable String inYardCode, @NotNull IEcn4Context inContext) {
        PositionHandler positionHandler = new PositionHandler(inContext);
        if (XmlRdtPositionFormatType.FROM_POSITION.equals(inPosition)) {
            TbdUnit tbdUnit = inWorkInstruction.getTbd();
            String tbduYardPosition = tbdUnit.getLocSlot(inContext);
            String refID = (inYardCode != null) ?
                    positionHandler.getPositionRefId(AbstractXpsYardBin.LOC_TYPE_YARD, inYardCode, inYardCode.equals(tbduYardPosition) ? null : (StringUtils.isNotBlank(tbduYardPosition) ? tbduYardPosition : null), EquipBasicLengthEnum.BASIC20) :
                    "";
            return new QuadrupleValue<String, Character, String, EquipBasicLengthEnum>(tbdUnit.getLocSlot(inContext), tbdUnit.getLocType(), refID, EquipBasicLengthEnum.BASIC20);
        }

        String refID = positionHandler.getPositionRefId(inWorkInstruction.getLocType(), inWorkInstruction.getLocId(), inWorkInstruction.getLocSlot(), EquipBasicLengthEnum.BASIC20);
        return new QuadrupleValue<String, Character, String, EquipBasicLengthEnum>(inWorkInstruction.getLocSlot(), inWorkInstruction.getLocType(), refID, EquipBasicLengthEnum.BASIC20);
    }

    /**
     * Lookup the slot for actual container length
     *
     * @param inLocType The locType of the PPOS
     * @param inLocId The locId of the PPOS
     * @param inLocSlot The slot from yard bins corresponding to the position
     * @param inBasicLengthEnum The actual length of the container at the position
     * @return Long form placement slot
     */
    @Nullable
    public static String getPPOSbyContainerLength(@Nullable final Character inLocType, @Nullable final String inLocId, @Nullable final String inLocSlot, @NotNull final EquipBasicLengthEnum inBasicLengthEnum, @NotNull final IEcn4Context inContext) {
        // A truck position carries no length variant, so the slot is returned as it is without
        // consulting the yard model.
        if (AbstractXpsYardBin.LOC_TYPE_TRUCK.equals(inLocType)) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Truck locid uses only the inLocSlot return PPOS as %s", inLocSlot));
            }
            return inLocSlot;
        }
        //Look up the yard model of our yard
        AbstractAction<IXpsYardModel> action = new AbstractReadAction<IXpsYardModel>(inContext) {
            protected void run(ActionResult<IXpsYardModel> inResult) { inResult.setResultValue(inContext.getStorageIndexManager().getYardModel()); }
        };
        IXpsYardModel xpsYardModel = action.execute().getResultValue();
        // Every lookup failure from here on falls back to inLocSlot, so the method returns null
        // only when inLocSlot is null.
        if (xpsYardModel == null) {
            LOGGER.error(String.format("Yard Model not present using inLocSlot: %s for PPOS", inLocSlot));
            return inLocSlot;
        }

        //Get our bin and then the position refid for the actual container length
        String binName = StorageIndex.getBinNameForSlot(inLocSlot);
        IXpsYardBin bin = xpsYardModel.getBin(binName);
        if (bin == null) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Could not find valid bin for %s:%s assuming %s for PPOS", inLocType, inLocSlot, inLocSlot));
            }
            return inLocSlot;
        }
        PositionHandler handler = new PositionHandler(inContext);
        // Resolving the ref id with the actual container length and then mapping it back to a slot
        // name gives the long-form slot for that length.
        String positionableRefId = handler.getPositionRefId(inLocType, inLocId,  inLocSlot, inBasicLengthEnum);
        String slotNameByRefID = handler.getSlotNameByRefID(positionableRefId);
        if (slotNameByRefID == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Slot name by refid null for %s assuming PPOS %s", positionableRefId, inLocSlot));
            }
            return inLocSlot;
        } else {
            return slotNameByRefID;
        }
    }

    /**
     * We make use of an assumption here that a list of unit moves exist which have the same move direction and
     * whose target slot is perpendicular to the specified move direction. Thus if the move direction is front to rear,
     * all target slots are perpendicular to a line going from the cab to the rear of the CARMG. To return, all these
     * moves will therefore must face the same direction from an end.
     * So if the move direction is front to rear, the list is either sorted by ascending or descending slot. So we can look
     * through each work instruction and determine how perpendicular it is to the line from cab to rear of carmg or visa-versa.
     * We can then advance the position of the carriage as accordingly. As soon as its a match we don't need to process
     * any more move notices and just return this move notices offset.
     *
     * @param inWorkInstructions  List of work instructions to be processed
     * @param inWorkInstruction   Target work instruction
     * @return                    Slot offset from cab
     */
    public int getSlotOffsetFromCab(@NotNull final List<WorkInstruction> inWorkInstructions, @NotNull final WorkInstruction inWorkInstruction) {
        CARMGHandler carmgHandler = new CARMGHandler(_context);
        CarmgDirectionKind carmgDirectionKind = carmgHandler.getMoveDirection(inWorkInstructions);
        // Only moves toward the CARMG block read the offset from the container's position on the
        // carriage. Every other direction uses the WI's index in the list, which assumes the list
        // is already ordered from the cab end.
        if (CarmgDirectionKind.ToCARMGBlock.equals(carmgDirectionKind)) {
            IUnit unit = inWorkInstruction.getUnit();
            if (unit == null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Can not get the slot offset from cab because %s points to null unit", inWorkInstruction.toLogString()));
                }
                // 0 is also the offset of the first slot, so a caller cannot tell this fallback
                // from a real first-slot result.
                return 0;
            }
            if (!unit.isAContainer()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Can not get the slot offset from cab because %s is a TBD unit and not a container", unit.toLogString()));
                }
                return 0;
            }
            Container container = (Container)unit;
            ContainerPosition containerPosition = container.getContainerPosition();
            final long locSlotOnCarriage = containerPosition.getLocSlotOnCarriage();
            int slotOffset = XmlRdtJposType.getSlotOffsetFromLocSlotOnCarriage(locSlotOnCarriage);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("%s has locslotOnCarriage %d which corresponds to slot offset %d for %s", inWorkInstruction.toLogString(), locSlotOnCarriage, slotOffset, carmgDirectionKind));
            }
            return slotOffset;
        } else {
            // Matching is by key, not identity, so a different instance of the same WI is still
            // found. The first match wins.
            int positionIndex = Iterables.indexOf(inWorkInstructions, new Predicate<WorkInstruction>() {
                @Override
                public boolean apply(@Nullable WorkInstruction inCandidate) {
                    return inWorkInstruction.equalsByKey(inCandidate);
                }
            });
            if (positionIndex == -1) {
                LOGGER.error(String.format("Could not find the wi Position of %s in %s - assume 0", inWorkInstruction.toLogString(), Ecn4Util.concatenateLogStrings(inWorkInstructions)));
                return 0;
            }
            return positionIndex;
        }
    }

	/**
	 * Returns a PPOS dependent on the InWorkInstructions Container and WIType
	 * Vessel positions are not referenced directly but instead the related crane lane position
	 * follows the convention <crane>-<lane>
	 *
	 * @param inWorkInstruction The WorkInstruction containing the Equipment information to determine the replacement PPOS
	 * @param inSlot The PPOS as determined by the SI slot
	 * @param inLocType The locType as determined by the SI slot
	 * @param inContext Context
	 * @return The physical place of the WI based on the Containers locId, locType and locSlot
	 */
	@Nullable
	public static String getPPOS(@NotNull final WorkInstruction inWorkInstruction, @Nullable String inSlot, @Nullable Character inLocType, @NotNull IEcn4Context inContext) {
        return getPPOsSupplyingAreaType(inWorkInstruction, inSlot, inLocType, null, true, inContext);
	}

    /**
     *
     * @param inWorkInstruction work instruction
     * @param inSlot slot
     * @param inLocType loc type
     * @param inAreaType null or an area to override the util results in.  The inAreaType usage arrives out of the straddle truck.
     * @param inContext context
     * @return PPOS gripper supplying area type where appropriate
     */
    @Nullable
    public static String getPPOsSupplyingAreaType(@NotNull WorkInstruction inWorkInstruction, @Nullable String inSlot, @Nullable Character inLocType, @Nullable AreaType inAreaType, @NotNull IEcn4Context inContext) {
		return getPPOsSupplyingAreaType(inWorkInstruction, inSlot, inLocType, inAreaType, true, inContext);
	}

	@Nullable
	public static String getPPOsWithoutCraneLane(@NotNull WorkInstruction inWorkInstruction, @Nullable String inSlot, @Nullable Character inLocType, @Nullable AreaType inAreaType, @NotNull IEcn4Context inContext) {
		return getPPOsSupplyingAreaType(inWorkInstruction, inSlot, inLocType, inAreaType, false, inContext);
	}

	@Nullable
	private static String getPPOsSupplyingAreaType(@NotNull WorkInstruction inWorkInstruction, @Nullable String inSlot, @Nullable Character inLocType, @Nullable AreaType inAreaType, boolean inIsCraneLaneAndTierRequired, @NotNull IEcn4Context inContext) {
        if (AbstractXpsYardBin.LOC_TYPE_VESSEL.equals(inLocType)) {
            // Vessel positions are never returned as slots. They become a crane or crane-lane
            // string, whatever inSlot holds.
            return buildVesselCranePosition(inWorkInstruction, inSlot, inLocType, inIsCraneLaneAndTierRequired, inContext);

        } else if (inSlot != null && AbstractXpsYardBin.LOC_TYPE_YARD.equals(inLocType)) {
            //If the desired area type for sending to the handheld and relevant areas by storage then we strip the tier in either same lane or tier cases
            AreaType straddleTruckAreaType = inAreaType != null ? inAreaType : AreaType.forLocType(inLocType, inSlot, inContext);
            // For wheeled yard areas the tier is stripped and only the bin name is sent. A blank
            // bin name falls through to the unmodified slot.
            if (AbstractXmlRdtFormHandler.ALL_YARD_WHEELED_AREAS.contains(straddleTruckAreaType)) {
                String binName = XpsYardModel.getBinNameForSlot(inSlot);
                if (StringUtils.isNotBlank(binName)) {
                    if (LOGGER.isTraceEnabled() && !inSlot.equals(binName)) {
                        LOGGER.trace(String.format("Stripped the tier from %s to %s", inSlot, binName));
                    }
                    return binName;
                }
            }
        }
        // Any loc type other than vessel or yard, or a yard with a null slot, returns the slot
        // unchanged.
        return inSlot;
    }

    @NotNull
    private static String buildVesselCranePosition(@NotNull WorkInstruction inWorkInstruction, @Nullable String inSlot, @Nullable Character inLocType, boolean inIsCraneLaneAndTierRequired, @NotNull IEcn4Context inContext) {
        final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);
        final String crane = workInstructionHandler.getStraddleTruckArea(inWorkInstruction, inSlot, inLocType);
        // An empty crane is only logged. The result can then be just "-<lane>" or an empty string.
        if (crane.isEmpty()) {
            LOGGER.error(String.format("Could not find the crane for %s probably because it does not have a POW", inWorkInstruction.toErrorString()));
        }
        final WorkExecution workExecution = inWorkInstruction.getWorkExecution();
        final Long craneLane = workExecution.getCraneLane();

        //If there is a crane lane and the crane lane is required
        if (craneLane != null && inIsCraneLaneAndTierRequired) {
            final StringBuilder pposString = new StringBuilder(crane);
            pposString.append("-").append(craneLane);
            final Long laneTier = workExecution.getCraneLaneTier();
            if (laneTier != null && laneTier != 0L) {
                pposString.append(".").append(laneTier);
            }
            return pposString.toString();
        } else {
            return crane;
        }
    }

	/**
	 * Returns a vessel PPOS dependent on the InWorkInstructions Container and WIType
	 *
	 * @param inWorkInstruction The WorkInstruction containing the Equipment information to determine the replacement PPOS
	 * @param inSlot The PPOS as determined by the SI slot
	 * @param inLocType The locType as determined by the SI slot
	 *
	 * @return The physical place of the WI based on the Containers locId, locType and locSlot
	 */
	@Nullable
	public static String getVesselPPOS(@NotNull final WorkInstruction inWorkInstruction, @Nullable final String inSlot, final @Nullable Character inLocType) {
        if (AbstractXpsYardBin.LOC_TYPE_VESSEL.equals(inLocType)) {
            // LOAD uses the WI's own loc id, which is the outbound vessel. DSCH uses the
            // container's loc id, which is the inbound vessel. Any other move kind returns the
            // slot unchanged.
            if (WorkInstructionMoveKind.LOAD.equals(inWorkInstruction.getMoveKindEnum())) {
                //Outbound vessel
                return inWorkInstruction.getLocId() + "-" + inSlot;
            } else if (WorkInstructionMoveKind.DSCH.equals(inWorkInstruction.getMoveKindEnum())) {
                //Inbound vessel
                return inWorkInstruction.getContainer().getLocId() + "-" + inSlot;
            }
        }
        return inSlot;
    }

    /**
     * Given a work instruction this method will return the relevant position by fetching the position identifier string
     *
     * The position format determines which part of the containers position to return
     * @param inWorkInstruction     Work instruction to be considered
     * @param inPositionFormat      Position format for the xml output
     *
     * @return Returns the position identifier required for performing some function against this work instruction
     */
    @NotNull
    public String getPositionableRefId(@NotNull WorkInstruction inWorkInstruction, @NotNull final XmlRdtPositionFormatType inPositionFormat) {
        AbstractAction<IXpsYardModel> action = new AbstractReadAction<IXpsYardModel>(_context) {
            protected void run(ActionResult<IXpsYardModel> inResult) { inResult.setResultValue(_context.getStorageIndexManager().getYardModel()); }
        };
        IXpsYardModel xpsYardModel = action.execute().getResultValue();

        PositionHandler positionHandler = new PositionHandler(_context);
        final Container container = inWorkInstruction.getContainer();
        if (container != null) {
            AbstractAction<EquipBasicLengthEnum> eqAction = new AbstractReadAction<EquipBasicLengthEnum>(_context) {
                protected void run(ActionResult<EquipBasicLengthEnum> inResult) { inResult.setResultValue(container.getNominalLength(_context).getBasicLength()); }
            };
            EquipBasicLengthEnum nominalLength = eqAction.execute().getResultValue();
            // When no nominal length is resolved, a 20-foot basic length is assumed.
            EquipBasicLengthEnum basicLength = nominalLength != null ? nominalLength : EquipBasicLengthEnum.BASIC20;

            // For the from-position, an ITV carrying the unit takes precedence over the
            // container's recorded location. This needs the yard model for the yard code, and
            // otherwise falls back to the container's own location.
            if (XmlRdtPositionFormatType.FROM_POSITION.equals(inPositionFormat)) {
                Che itv = getCarryingITV(inWorkInstruction);

                if (itv != null && xpsYardModel != null) {
                    return positionHandler.getPositionRefId(AbstractXpsYardBin.LOC_TYPE_CHE, xpsYardModel.getYardCode(), itv.getShortName(), basicLength);
                } else {
                    return positionHandler.getPositionRefId(container.getLocType(), container.getLocId(), container.getLocSlot(), basicLength);
                }
            }
            // Any other format uses the WI's planned location at the container's length.
            return positionHandler.getPositionRefId(inWorkInstruction.getLocType(), inWorkInstruction.getLocId(), inWorkInstruction.getLocSlot(), basicLength);
        } else {
            final TbdUnit tbdUnit = inWorkInstruction.getTbd();
            if (tbdUnit != null) {
                if (XmlRdtPositionFormatType.FROM_POSITION.equals(inPositionFormat)) {
                    String tbduYardPosition = tbdUnit.getLocSlot(_context);
                    if (xpsYardModel != null) {
                        String yardCode = xpsYardModel.getYardCode();
                        // A TBD unit whose slot equals the yard code is at the yard level, so the
                        // ref id is built with no slot.
                        if (yardCode.equals(tbduYardPosition)) {
                            return positionHandler.getPositionRefId(AbstractXpsYardBin.LOC_TYPE_YARD, yardCode, null, EquipBasicLengthEnum.BASIC20);
                        }
                        // A blank TBD slot is passed as null, so it resolves to the yard level
                        // too. With no yard model, this falls through to the WI's own location.
                        return positionHandler.getPositionRefId(AbstractXpsYardBin.LOC_TYPE_YARD, yardCode, StringUtils.isNotBlank(tbduYardPosition) ? tbduYardPosition : null, EquipBasicLengthEnum.BASIC20);
                    }
                }
                return positionHandler.getPositionRefId(inWorkInstruction.getLocType(), inWorkInstruction.getLocId(), inWorkInstruction.getLocSlot(), EquipBasicLengthEnum.BASIC20);
            }
        }

        //If no container or tbd - an error has occurred highlight with the error message
        LOGGER.error(String.format("Trying to create a PPOS for a WI which has neither a container or a tbd unit %s", inWorkInstruction.toErrorString()));
        // A WI with neither a container nor a TBD unit still gets a ref id, built from all-null
        // location values, so callers always receive a value.
        return positionHandler.getPositionRefId(null, null, null, EquipBasicLengthEnum.BASIC20);

    }

    public boolean isAfter(@NotNull final WorkInstruction inWorkInstruction1, @NotNull final WorkInstruction inWorkInstruction2) {
        int retVal = WorkInstructionComparators.COMPARE_BY_QUEUE_THEN_SEQUENCE.compare(inWorkInstruction1, inWorkInstruction2);
        // Only a comparator result of exactly 1 counts as after. A comparator that returns any
        // other positive value would make this false.
        return 1 == retVal;
    }

    private enum SearchDirectionKind {
        SEARCH_UNKNOWN,
        SEARCH_UP,
        SEARCH_DOWN
    }

    /**
     * Given a collection of work instructions from the same queue, find all partner work instructions.  A partner work instruction is defined as a
     * work instruction that is tandem flagged with another work instruction in the same queue.  Since a work instruction can have tandem
     * flags set on both previous and next work instructions, the partner work instruction can be before and/or after.
     * <p/>
     * <p/>
     * Algorithm:
     * 1.  find the end of the work orders since that is the one flagged tandem with the work order before/after.
     * 2.  find if need to look before or after by examining whichever isttandemwithprev/isttandemwithnext is set
     * 3.  collect the work instructions of the same queue in the sequence range beyond the ending one, each of which must have the tandem flag set.
     *
     * @param inWorkInstructions the work order to look for partner work instructions
     * @return the collection of partner work instructions.
     */
    @NotNull
    public List<WorkInstruction> getPartnerWorkInstructions(@NotNull final List<WorkInstruction> inWorkInstructions) {

        if (inWorkInstructions.isEmpty()) {
            LOGGER.error("getPartnerWorkInstructions called for no work instructions");
            return Collections.emptyList();
        }

        // If we are unable to judge the search direction given the work instructions i.e. no tandem flags set then
        // no partner wis are returned.
        SearchDirectionKind directionKind = getSearchDirectionKind(inWorkInstructions);
        if (SearchDirectionKind.SEARCH_UNKNOWN.equals(directionKind)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Search direction could not be found for %s", Ecn4Util.concatenateLogStrings(inWorkInstructions)));
            }
            return Collections.emptyList();
        }
        final WorkInstruction endingWorkInstruction = getEndingWorkInstruction(directionKind, inWorkInstructions);

        final WorkQueue workQueue = endingWorkInstruction.getQueue();
        if (workQueue == null) {
            LOGGER.error(String.format("%s has no queue", endingWorkInstruction.toLogString()));
            return Collections.emptyList();
        }

		//Use the actual sequence number if one exists, else fall back to using the sequence number
        final boolean useActualSequenceNumber = endingWorkInstruction.getActualSequence() != 0L;
        // When the ending WI has a nonzero actual sequence, both it and every candidate are
        // compared by actual sequence, otherwise both by planned sequence, so the two kinds are
        // never mixed in one search.
        final long endingSequenceNumber = useActualSequenceNumber ? endingWorkInstruction.getActualSequence() : endingWorkInstruction.getSequence();
        // The search window is the half-open range (lbound, ubound], size() values wide. Searching
        // up with ending sequence 10 and 2 WIs gives (10, 12], so 11 and 12 qualify. Searching
        // down with ending sequence 10 and 2 WIs gives lbound 7 and ubound 9, so (7, 9] and only 8
        // and 9 qualify.
        final long lbound = endingSequenceNumber - (SearchDirectionKind.SEARCH_DOWN.equals(directionKind) ? inWorkInstructions.size() + 1 : 0);
		final long ubound = lbound + inWorkInstructions.size();
        // A candidate in the window that lacks the needed tandem flag is logged and dropped, not
        // treated as ending the search, so the result can have gaps in sequence.
        List<WorkInstruction> workInstructions = Lists.newArrayList(Iterables.filter(_workInstructionByWorkExecutionIndexer.getAllDomainObjects(), new Predicate<WorkInstruction>() {
            @Override
            public boolean apply(@NotNull WorkInstruction inCandidate) {
                // candidate must be in the same queue as the ending WI
                WorkQueue candidateWorkQueue = inCandidate.getQueue();
                if (candidateWorkQueue != null && candidateWorkQueue.equalsByKey(workQueue)) {
                    long inCandidateSequence = useActualSequenceNumber? inCandidate.getActualSequence() : inCandidate.getSequence();
                    // only WIs in range
                    if (lbound < inCandidateSequence && inCandidateSequence <= ubound) {
                        // if this is a normal tandem pair, then candidate should have the forward tandem direction set.
                        if (SearchDirectionKind.SEARCH_DOWN.equals(directionKind)) {
                            if (!inCandidate.getIsTandemWithNext()) {
                                LOGGER.error(String.format("Cannot find partner WIs for %s Flag tandem with next should be set on %s", Ecn4Util.concatenateLogStrings(inWorkInstructions), inCandidate.toLogString()));
                                return false;
                            }
                            // if this is a tandem with previous pair, then candidate must have the backward direction set
                        } else if (!inCandidate.getIsTandemWithPrevious()) {
                            LOGGER.error(String.format("Cannot find partner WIs for %s  Flag tandem with previous should be set on %s", Ecn4Util.concatenateLogStrings(inWorkInstructions), inCandidate.toLogString()));
                            return false;
                        }
                        return true;
                    }
                    return false;
                }
                return false;
            }
        }));

        // partner WIs are returned in sequence order.
        Collections.sort(workInstructions, WorkInstructionComparators.COMPARE_BY_SEQUENCE_NUMBER);
        return workInstructions;
    }

    /**
     * Given a collection of work orders, find the one at the end of the the sequence numbers for that work orders.
     * If the search direction is up, i.e. the wi sequence number is incremented from orig wi, then the ending wi is the one with the highest
     * sequence number.
     * <p/>
     * If the search direction is down, i.e. the wi sequence number starts at orig wi and finishes at some lower sequence number, then the ending
     * wi is the one with the lowest sequence number.
     *
     * @param inDirectionKind direction to search
     * @param inWorkInstructions the collection of wis that need to be checked
     * @return one of the wis in the collection.
     */
    @NotNull
    private WorkInstruction getEndingWorkInstruction(@NotNull SearchDirectionKind inDirectionKind, @NotNull List<WorkInstruction> inWorkInstructions) {

        // Callers must check for an empty list first, as getPartnerWorkInstructions does, because
        // an empty list throws here.
        if (inWorkInstructions.isEmpty()) {
            throw new IllegalArgumentException("Cannot find the starting work instruction when there are none");
        }

        WorkInstruction retCandidate = null;
        for (WorkInstruction workInstruction : inWorkInstructions) {

            if (retCandidate == null) {
                // this is the initial work instruction.  Might as well set it.
                retCandidate = workInstruction;

            } else {
                // Comparison is always by planned sequence here, even when the caller later uses
                // actual sequence for the window. On equal sequences the earlier list entry is
                // kept.
                if (SearchDirectionKind.SEARCH_UP.equals(inDirectionKind) && workInstruction.getSequence() > retCandidate.getSequence()) {
                    retCandidate = workInstruction;
                }

                if (SearchDirectionKind.SEARCH_DOWN.equals(inDirectionKind) && workInstruction.getSequence() < retCandidate.getSequence()) {
                    retCandidate = workInstruction;
                }
            }
        }
        return retCandidate;
    }
}
