package com.talbero.ecn4.model.impl;

import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.IExtensionManagerRegistry;
import com.talbero.ecn4.mapper.api.IWorkInstructionMapper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IPositionable;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.api.IWorkInstruction;
import com.talbero.ecn4.model.api.IYardShiftCalculator;
import com.talbero.ecn4.model.api.IYardShiftCalculatorManager;
import com.talbero.ecn4.model.api.LocOrientation;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.constants.CarrierIncompatibilityReason;
import com.talbero.xpscache.constants.RailConeStatus;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.api.TransferZoneKind;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlock;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;
import com.talbero.xpscache.yardmodel.impl.XpsYardSection;
import com.talbero.xpscache.yardmodel.impl.XpsYardStack;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A Work Instruction is a single move which consists of a single Unit and 2 locations.
 *
 * WI = work instruction
 *
 */

@NotThreadSafe
public class WorkInstruction
		extends AbstractWorkInstruction
		implements IWorkInstruction, IPositionable {
    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("###.###");
    private static final Logger LOGGER = Logger.getLogger(WorkInstruction.class);

    protected WorkInstruction() {
    }

    @NotNull
    public Long getPkey() {
        return getAllFields().getPKey();
    }

    @NotNull
    public Long getGkey() {
        return getAllFields().getGKey();
    }

    @Override
    @NotNull
    public WorkExecution getWorkExecution() {
        return super.getWorkExecution();
    }

    @Override
    @Nullable
    public Character getLocType() {
        return super.getLocType();
    }

    @Override
    @Nullable
    public String getLocId() {
        return super.getLocId();
    }

    @Override
    @Nullable
    public String getLocSlot() {
        return super.getLocSlot();
    }

    @Override
    @Nullable
    public Long getLocOrientation() {
        return super.getLocOrientation();
    }

    @Override
    @Nullable
    public WorkQueue getQueue() {
        return super.getQueue();
    }

    @Override
    @Nullable
    public WorkInstructionMoveKind getMoveKindEnum() {
		WorkInstructionMoveKind moveKindEnum;
        // An unknown or null move kind string is logged and mapped to null rather than thrown.
        // Callers compare with the constant first, so null just fails those checks.
        try {
            String moveKind = getMoveKind();
            moveKindEnum = WorkInstructionMoveKind.valueOf(moveKind);
            return moveKindEnum;
        } catch (Exception e) {
            LOGGER.error("Cannot covert WorkInstructionMoveKind string to WorkInstructionMoveKind enumeration constant", e);
            return null;
        }
    }

    @Override
    @Nullable
    public WorkInstructionECHold getEcHoldEnum() {
		WorkInstructionECHold ecHoldEnum;
        try {
            Long ecHold = getECHold();
            // A null EC hold unboxes to a NullPointerException, which is caught here and returned
            // as null.
            ecHoldEnum = WorkInstructionECHold.valueOf(ecHold.intValue());
            return ecHoldEnum;
        } catch (Exception e) {
            LOGGER.error("Cannot covert WorkInstructionECHold integer to WorkInstructionECHold enumeration constant", e);
            return null;
        }
    }

    @Nullable
    public String getPowName(@NotNull IEcn4Context inContext) {
        WorkQueue workQueue = getQueue();
        PointOfWork pointOfWork = workQueue != null ? workQueue.getCurrentPointOfWork(inContext) : null;
        if(pointOfWork != null) {
            return pointOfWork.getName();
        }
        return null;
    }

    public boolean isLocationSlotEqualsPowName(@NotNull String inSlot, @NotNull IEcn4Context inContext) {
        PointOfWork pointOfWork = getCurrentPow(inContext);
        if (pointOfWork == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("No POW found for %s", toLogString()));
            }
            return false;
        }
        String binName = StorageIndex.getBinNameForSlot(inSlot);
        if (binName == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("No Bin found for %s", toLogString()));
            }
            return false;
        }
        return binName.equals(pointOfWork.getName());
    }

    @Override
    public boolean isTwinCarryFwd() {
        // 'N' marks the forward twin and 'P' marks the aft twin. The lift variants below also
        // require a LOAD or DSCH move.
        return (getTwinIntendedCarry()
                && getTwinWith() == 'N');
    }

    @Override
    public boolean isTwinCarryAft() {
        return (getTwinIntendedCarry()
                && getTwinWith() == 'P');
    }

    @Override
    public boolean isTwinLiftFwd() {
		WorkInstructionMoveKind mk = getMoveKindEnum();
        return ((WorkInstructionMoveKind.LOAD.equals(mk) || WorkInstructionMoveKind.DSCH.equals(mk))
                && (getTwinIntendedFetch() || getTwinIntendedPut())
                && getTwinWith() == 'N');
    }

    @Override
    public boolean isTwinLiftAft() {
		WorkInstructionMoveKind mk = getMoveKindEnum();
        return ((WorkInstructionMoveKind.LOAD.equals(mk) || WorkInstructionMoveKind.DSCH.equals(mk))
                && (getTwinIntendedFetch() || getTwinIntendedPut())
                && getTwinWith() == 'P');
    }


    public boolean isTwinned() {
        return (isTwinCarryAft() || isTwinCarryFwd() || isTwinLiftAft() || isTwinLiftFwd());
    }

    public boolean isTwinnedForCarry() {
        return (isTwinCarryAft() || isTwinCarryFwd());
    }

    public boolean isTwinnedForLift() {
        return (isTwinLiftAft() || isTwinLiftFwd());
    }

    @Override
    public boolean isPrioritized() {
		Character fetch = getEcStateFetch();
        // 'H' and 'P' count as prioritized. 'H' also counts as marked for fetch below.
        return (Character.valueOf('H').equals(fetch) || Character.valueOf('P').equals(fetch));
    }

    @Override
    public boolean isMarkedForFetch() {
		Character fetch = getEcStateFetch();
        // The automatic CHE fetch state 'A' is one of the fetch-marked states, so once a WI is
        // marked for auto fetch, setEcStateFetch no longer changes it.
        return (Character.valueOf('H').equals(fetch) || Character.valueOf('D').equals(fetch)
                || Character.valueOf('I').equals(fetch) || Character.valueOf('A').equals(fetch));
    }

    @Override
    public boolean isPlanned() {
		WorkExecution workExecution = getWorkExecution();
		WorkExecutionMoveStage moveStageEnum = workExecution.getMoveStageEnum();
		return WorkExecutionMoveStage.PLANNED.equals(moveStageEnum);
	}

    public boolean isMarkedForAutoCheFetch() {
		Character fetch = getEcStateFetch();
        return Character.valueOf('A').equals(fetch);
    }

    public void setEcStateAutoCheFetch(@NotNull IEcn4Context inContext) {
        // The state is written and persisted only when it changes, which avoids a mapper update,
        // and an object version change, when nothing changed.
        if (!isMarkedForAutoCheFetch()) {
			Ecn4Util.setValue(this, "_ecStateFetch", 'A');
			IWorkInstructionMapper workInstructionMapper = inContext.getWorkInstructionMapper();
			workInstructionMapper.update(this);
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Setting AutoCheFetch WI " + this.toLogString() + " for this version " + getObjectVersion());
            }
        }
    }

    public void setEcStateFetch(Character inCharacter, @NotNull IEcn4Context inContext) {
        // Once a WI is in any fetch-marked state, the call is ignored, even if a different
        // character is passed.
        if (!isMarkedForFetch()) {
			Ecn4Util.setValue(this, "_ecStateFetch", inCharacter);
			IWorkInstructionMapper workInstructionMapper = inContext.getWorkInstructionMapper();
			workInstructionMapper.update(this);
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Setting Fetch WI " + this.toLogString() + " for this version " + getObjectVersion());
            }
        }
    }

    public void setSuspend(Character inCharacter, @NotNull IEcn4Context inContext) {
        // A suspended WI keeps its existing suspend character. Only a WI in the '-' state gets the
        // new value.
        if (!isSuspended()) {
			Ecn4Util.setValue(this, "_suspendState", inCharacter);
			IWorkInstructionMapper workInstructionMapper = inContext.getWorkInstructionMapper();
			workInstructionMapper.update(this);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Setting Bypass WI " + this.toLogString() + " for this version " + getObjectVersion());
            }
        }
    }

    /**
     * A WI is suspended if the suspend state is anything but '-'
     *
     * @return True if the WI is suspended (bypassed), False otherwise
     */
    @Override
    public boolean isSuspended() {
		Character suspendState = getSuspendState();
        // A null suspend state also counts as suspended.
        return !Character.valueOf('-').equals(suspendState);
    }

    /**
     * @return true if WorkInstruction has a complete WorkExecution.
     */
    @Override
    public boolean isComplete() {
		WorkExecution workExecution = getWorkExecution();
        return workExecution.isComplete();
    }

    /**
     * @return true if WorkInstruction has a putcomplete WorkExecution.
     */
    @Override
    public boolean isPutComplete() {
		WorkExecution workExecution = getWorkExecution();
        return workExecution.isPutComplete();
    }

    /**
     * A work instruction is completed or put completed when the work execution is complete or put-complete.
     *
     * @return true if WorkInstruction has a complete or putcomplete WorkExecution.
     */
    @Override
    public boolean isCompleteOrPutComplete() {
		WorkExecution workExecution = getWorkExecution();
        return workExecution.isComplete() || workExecution.isPutComplete();
    }

    /**
     * @return true if WorkInstruction carry move stage is underway.
     */
    @Override
    public boolean isCarryUnderway() {
		WorkExecution workExecution = getWorkExecution();
		WorkExecutionMoveStage moveStageEnum = workExecution.getMoveStageEnum();
		return WorkExecutionMoveStage.CARRY_UNDERWAY.equals(moveStageEnum);
	}

    /**
     * @return true if WorkInstruction carry move stage is ready.
     */
    @Override
    public boolean isCarryReady() {
		WorkExecution workExecution = getWorkExecution();
		WorkExecutionMoveStage moveStageEnum = workExecution.getMoveStageEnum();
		return WorkExecutionMoveStage.CARRY_READY.equals(moveStageEnum);
	}

    @Override
    public boolean isPlannedToIFT(@NotNull IEcn4Context inContext) {
        List<String> particularLogicalBlockNames = new ArrayList<>();
        particularLogicalBlockNames.add(XpsLogicalBlockPurpose.TERMINAL.getName());
        return isPlannedToParticularLogicalBlocks(particularLogicalBlockNames, inContext);
    }

    public boolean isPlannedToSameBlock(@NotNull IEcn4Context inContext) {
		String toSlot = getLocSlot();
        if (toSlot == null) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("%s is not planned to Same Block, Destination slot not defined)", this.toLogString()));
            }
            return false;
        }
		String fromSlot = getFromLocSlot();
        if (fromSlot == null) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("%s is not planned to Same Block, From slot not defined)", this.toLogString()));
            }
            return false;
        }
		IXpsYardModel model = inContext.getStorageIndexManager().getYardModel();
        if (model == null) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("%s is not planned to Same Block, yard model not available", this.toLogString()));
            }
            return false;
        }
		IXpsYardBin toBin = model.getBinFromSlot(toSlot);
        if (toBin == null) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("%s is not planned to Same Block, no bin found for Destination slot %s", this.toLogString(), toSlot));
            }
            return false;
        }
		IXpsYardBin fromBin = model.getBinFromSlot(fromSlot);
        if (fromBin == null) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("%s is not planned to Same Block, no bin found for From slot %s", this.toLogString(), fromSlot));
            }
            return false;
        }
		IXpsYardBlock fromBinBlock = fromBin.getBlock();
        if (fromBinBlock == null) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("%s is not planned to Same Block, fromBinBlock is null, From slot %s", this.toLogString(), fromSlot));
            }
            return false;
        }
		IXpsYardBlock toBinBlock = toBin.getBlock();
        if (toBinBlock == null) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("%s is not planned to Same Block, toBinBlock is null, Destination slot %s", this.toLogString(), toSlot));
            }
            return false;
        }
		String fromBlockName = fromBinBlock.getBlockName();
        if (fromBlockName == null) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("%s is not planned to Same Block, fromBinBlockName is null, From slot %s", this.toLogString(), fromSlot));
            }
            return false;
        }
        // A null destination block name simply gives false through equals.
        return fromBlockName.equals(toBinBlock.getBlockName());
    }

    @Override
    public boolean isPlannedToInvalidLogicalBlock(@NotNull IEcn4Context inContext) {
		List<String> invalidLogicalBlockNames = new ArrayList<>();
        invalidLogicalBlockNames.add(XpsLogicalBlockPurpose.EC.getName());
        invalidLogicalBlockNames.add(XpsLogicalBlockPurpose.FAIL_TO_DECK.getName());
        return isPlannedToParticularLogicalBlocks(invalidLogicalBlockNames, inContext);
    }

    @Override
    public boolean isPlannedToFLD(@NotNull IEcn4Context inContext) {
		List<String> invalidLogicalBlockNames = new ArrayList<>();
        invalidLogicalBlockNames.add(XpsLogicalBlockPurpose.FAIL_TO_DECK.getName());
        return isPlannedToParticularLogicalBlocks(invalidLogicalBlockNames, inContext);
    }
    private boolean isPlannedToParticularLogicalBlocks(@NotNull List<String> inLogicalBlocksPlannedTo, @NotNull IEcn4Context inContext) {
		StringBuilder infoDestination = new StringBuilder();
        if (LOGGER.isInfoEnabled()) {
			boolean loopGreaterThanOne = false;
            // The destination text, such as "A or B", is only built when info logging is on.
            // Otherwise an empty string goes into the messages.
            for (String logicalBlockPlannedToName : inLogicalBlocksPlannedTo) {
                if (loopGreaterThanOne) {
                    infoDestination.append(" or ");
                }
                infoDestination.append(logicalBlockPlannedToName);
                loopGreaterThanOne = true;
            }
        }
		IXpsYardModel model = inContext.getStorageIndexManager().getYardModel();
        if (model == null) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("%s is not planned to %s, yard model not available", this.toLogString(), infoDestination.toString()));
            }
            return false;
        }
		String toSlot = getLocSlot();
        if (toSlot == null) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("%s is not planned to %s, slot not defined)", this.toLogString(), infoDestination.toString()));
            }
            return false;
        }
		IXpsYardBin toBin = model.getBinFromSlot(toSlot);
        if (toBin == null) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("%s is not planned to %s, no bin found for slot %s", this.toLogString(), infoDestination.toString(), toSlot));
            }
            return false;
        }
		IXpsYardBlock toBlock = toBin.getBlock();
        if (!(toBlock instanceof XpsLogicalBlock)) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("%s is not planned to %s, bin %s is not a logical block", this.toLogString(), infoDestination.toString(), toBin));
            }
            return false;
        }
		XpsLogicalBlock toLogicalBlock = (XpsLogicalBlock) toBlock;
        for (String logicalBlockPlannedToName : inLogicalBlocksPlannedTo) {
            // Compares the purpose names. A physical, non-logical block never matches.
            if (logicalBlockPlannedToName.equals(toLogicalBlock.getLogicalBlockPurpose())) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("%s is planned to %s", this.toLogString(), logicalBlockPlannedToName));
                }
                return true;
            }
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("%s is not planned to %s", this.toLogString(), infoDestination.toString()));
        }
        return false;
    }

    /**
     * @param inContext specify db connection
     * @return true if work instruction is planned in rail transfer zone slot
     */
    public boolean isPlannedToRailTZ(@NotNull IEcn4Context inContext) {
		String locSlot = getLocSlot();
        if (locSlot == null) {
            LOGGER.error(String.format("Unknown planned position detected in %s", this.toLogString()));
            return false;
        }

		IXpsYardModel yardModel = inContext.getStorageIndexManager().getYardModel();
        if (yardModel == null) {
            LOGGER.error("Yard model not found");
            return false;
        }

        return TransferZoneKind.RAIL.equals(yardModel.getTransferZoneKind(locSlot));
    }

    public boolean isDispatchedToTbdUnit() {
		IUnit unit = getUnit();
        if (unit == null) {
            return false;
        }
		Class<? extends IDomainObject> domainObjectClass = unit.getClass();
        // The exact class must be TbdUnit. Subclasses do not count.
        return domainObjectClass.equals(TbdUnit.class);
    }

    /**
     * Is the WI dispatched?
     *
     * @return true if the WI is dispatched, false otherwise
     */
    public boolean isDispatched() {
		WorkExecution workExecution = getWorkExecution();
		return workExecution.getEcStateDispatch();
    }

    /**
     * Is the associated Work Execution dispatched to CHE or Internal Truck?
     *
     * @return true if dispatched to CHE or an internal truck, false otherwise
     */
    public boolean isDispatchedToCheOrITV() {
		WorkExecution workExecution = getWorkExecution();
        return workExecution.getEcStateDispatch() || workExecution.getEcStateItvDispatch();
    }

    /**
     * @param inWorkInstructionMoveKind specify move kind to check
     * @return true if the WI is of the given move kind
     */
    public boolean isOfMoveKind(@NotNull WorkInstructionMoveKind inWorkInstructionMoveKind) {
        return inWorkInstructionMoveKind.equals(getMoveKindEnum());
    }

    /**
     * get the WI's location orientation using the {@link LocOrientation} enumeration
     *
     * @return WI location orientation as an {@link LocOrientation} enum; null if not set
     */
    @Override
    @Nullable
    public LocOrientation getLocOrientationEnum() {
		Long locOrientation = getLocOrientation();
        if (locOrientation == null) {
            return null;
        }
        return LocOrientation.fromSerialValue(locOrientation.intValue());
    }

    /**
     * get the vessel bay of the WI's container, with the work queue's deck appended when both are known
     *
     * @return the container's vessel bay (plus deck); null if there is no container
     */
    @Override
    @Nullable
    public String getFromVesselBay(@NotNull IEcn4Context inContext) {
        // No container means no from bay, even when a TBD unit exists.
        if (getContainer() == null)return null;
		WorkQueue workQueue = getQueue();
		PositionableHandler handler = new PositionableHandler(inContext);
		String vesselBay = handler.getVesselBay(getContainer());
        if ((vesselBay != null) && (workQueue != null)) {
			// Deck is appended only when both the bay and the queue are known. For example, bay
			// "12" with deck 'D' gives "12D".
			String vesselDeck = String.valueOf(workQueue.getDeck());
            return vesselBay + vesselDeck;
        }
        return vesselBay;
    }

    @Override
    public Long getHistoryStartDistance() {
        // Negative values and 0x7FFF are both reported as 0. Every other stored value is returned
        // as is.
        if ((super.getHistoryStartDistance() < 0) || (super.getHistoryStartDistance() == 0x7FFF)) {
            return (long) 0;
        }
        return super.getHistoryStartDistance();
    }

    @Override
    public Long getHistoryCarryDistance() {
        // Same rule as the start distance: negative values and 0x7FFF read as 0.
        if ((super.getHistoryCarryDistance() < 0) || (super.getHistoryCarryDistance() == 0x7FFF)) {
            return (long) 0;
        }
        return super.getHistoryCarryDistance();
    }

    @Override
    @Nullable
    public String getVesselBay(@NotNull IEcn4Context inContext) {
		PositionableHandler handler = new PositionableHandler(inContext);
		String vesselBay = handler.getVesselBay(this);
        if (vesselBay == null) {
            return null;
        }
		WorkQueue workQueue = getQueue();
        if (workQueue == null) {
            return vesselBay;
        }
        return vesselBay + workQueue.getDeck();
    }

    /**
     * Get the ingress point into the row for this work instruction. The put slot is used once the move is past
     * carry ready, otherwise the from slot. If that slot is not a stack, null is returned.
     *
     * @param inContext specify db connection
     * @return the ingress point built by the yard shift calculator,
     * or null if there is no ingress point.
     *
     */
    @Override
    @Nullable
    public DoubleValue<String, String> getRowIngressPoint(@NotNull IEcn4Context inContext) {
		IXpsYardModel model = inContext.getStorageIndexManager().getYardModel();
        if (model == null) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("%s has no ingress point, yard model not available", this.toLogString()));
            }
            return null;
        }
		WorkExecutionMoveStage moveStage = getWorkExecution().getMoveStageEnum();
		if (moveStage == null) {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info(String.format("%s has null move stage", this.toLogString()));
			}
			return null;
		}
		// Once the move stage is past CARRY_READY the ingress is computed for the put slot,
		// otherwise for the from slot. CARRY_READY itself still uses the from slot.
		String theSlot = WorkExecutionMoveStage.CARRY_READY.isBefore(moveStage) ? getLocSlot() : getFromLocSlot();
		if (theSlot == null) {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info(String.format("%s has no ingress point, no slot defined", this.toLogString()));
			}
			return null;
		}
		IXpsYardBin theBin = model.getBinFromSlot(theSlot);
        if (theBin == null) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("%s has no ingress point, no bin found for slot %s", this.toLogString(), theSlot));
            }
            return null;
        }
        if (!(theBin instanceof XpsYardStack)) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("%s has no ingress point, %s is not a stack", this.toLogString(), theSlot));
            }
            return null;
        }
		Container container = getContainer();
        if (container == null) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("%s has no ingress point, not associated with a container", this.toLogString()));
            }
            return null;
        }
		WorkExecution workExecution = getWorkExecution();
		WorkAssignment cheWorkAssignment = workExecution.getCheWorkAssignment();
		// The CHE work assignment takes precedence, and the ITV assignment is only a fallback when
		// there is no CHE assignment.
		WorkAssignment workAssignment = cheWorkAssignment != null ? cheWorkAssignment : workExecution.getItvWorkAssignment();
        if (workAssignment == null) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("%s has no ingress point, not part of a work assignment", this.toLogString()));
            }
            return null;
        }
		Che che = workAssignment.getChe();
        if (che == null) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("%s has no ingress point, %s is not associated with a che", this.toLogString(), workAssignment.toLogString()));
            }
            return null;
        }
		XpsYardStack stack = (XpsYardStack) theBin;
		// The stack's parent section is cast to XpsYardSection without a check, so a stack under
		// any other section type throws here.
		XpsYardSection section = stack.getParentSection();
		IExtensionManagerRegistry managerRegistry = inContext.getExtensionManagerRegistry();
		IYardShiftCalculatorManager yardShiftCalculatorManager = managerRegistry.getYardShiftCalculatorManager();
		IYardShiftCalculator yardShiftCalculator = yardShiftCalculatorManager.getDefault(che, section, inContext);
		long fetchCntrHeight = container.getPhysicalHeight(inContext);

		return yardShiftCalculator.buildIngressString((long) stack.getStackColumnIndex(), fetchCntrHeight);
    }

    /**
     * Get the unit associated with this work instruction.  This method will return a TBD
     * unit if the unit is still In A TBD state, post receive-unit the method will return
     * a container.
     *
     * @return the unit tied to this work instruction, or null
     * if a unit was not be found.
     */
    @Override
    @Nullable
    public IUnit getUnit() {
		TbdUnit tbdUnit = getTbd();
		Container container = getContainer();
        // Having both a TBD unit and a container is only logged. The container wins.
        if ((tbdUnit != null) && (container != null)) {
			String errorMessage = String.format("%s is associated with a TBD unit AND a container %s %s",
                    this.toLogString(), tbdUnit.toLogString(), container.toLogString());
            LOGGER.error(errorMessage);
        }
        if (container != null) {
            return container;
        }
        if (tbdUnit != null) {
            return tbdUnit;
        }
        String errorMessage = String.format("%s not associated with Container or TbdUnit", this.toLogString());
        LOGGER.error(errorMessage);
        return null;
    }

    /**
     * get previous active work instruction as per the move stage ordering
     *
     * @param inContext specify db connection
     * @return Previous Active Work Instruction
     */
    @Nullable
    public WorkInstruction getPreviousActiveWorkInstruction(@NotNull IEcn4Context inContext) {
		IUnit unit = getUnit();
        if (unit == null) {
            return null;
        }
		WorkInstruction prevWi = null;
        Double mvNumber = getMoveNumber();

        // The list is expected in ascending move number order. The scan keeps the last WI with a
        // smaller move number and stops at the first one that is not smaller.
        List<WorkInstruction> workInstructions = unit.getActiveWorkInstructionsByMoveStageAndMoveNumber(inContext);
        for (WorkInstruction workInstruction : workInstructions) {
            // Compares unboxed Doubles, so a null move number on either side throws.
            if (workInstruction.getMoveNumber() < mvNumber) {
                prevWi = workInstruction;
            } else {
                break;
            }
        }
        return prevWi;
    }

    /**
     * Get the unit 'from' loc type.
     *
     * @return unit 'from' loc type or null if the unit is associated with a TBD unit
     */
    @Override
    @Nullable
    public Character getFromLocType() {
		Container container = getContainer();
        return container != null ? container.getLocType() : null;
    }

    /**
     * Get the unit 'from' loc type.
     *
     * @return unit 'from' loc type or null if the unit is associated with a TBD unit
     */

    @Override
    @Nullable
    public Character getFromLocType(@NotNull IEcn4Context inContext) {
		Container container = getContainer();
        if (container == null) {
            return null;
        }
		Character locType = container.getLocType();
        // Only yard locations are refined. Any other loc type is returned unchanged.
        if (!AbstractXpsYardBin.LOC_TYPE_YARD.equals(locType)) {
            return locType;
        }
		String binName = StorageIndex.getBinNameForSlot(container.getLocSlot());
		IXpsYardModel model = inContext.getStorageIndexManager().getYardModel();
        if (model == null) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("%s yard model not available", this.toLogString()));
            }
            return locType;
        }
		IXpsYardBin bin = Ecn4Util.getBin(binName, inContext);
        if (bin == null) {
            return locType;
        }
		IXpsYardBlock block = bin.getBlock();
        if (block == null) {
            return locType;
        }
        // block type 18 is reported as a truck location
        if (block.getBlockType() == 18) {
            return AbstractXpsYardBin.LOC_TYPE_TRUCK;
        }
        return locType;
    }

    /**
     * Get the unit 'from' loc type id.
     *
     * @return unit 'from' loc type id or null if the unit is associated with a TBD unit
     */
    @Override
    @Nullable
    public String getFromLocId() {
		Container container = getContainer();
        return container != null ? container.getLocId() : null;
    }

    /**
     * Given a work instruction, get the "from" location description/storage slot for this container.
     *
     * @return fromLocslot - ex: Z01L02T02
     */
    @Override
    @Nullable
    public String getFromLocSlot() {
		Container container = getContainer();
        return container != null ? container.getLocSlot() : null;
    }

    /**
     * Get this work instruction's from slot location.
     *
     * @param inContext Ecn4Context open api
     * @return WI's from location storage slot, null if there is no slot assigned To Location.
     */
    @Nullable
    public String getFromLocSlot(@NotNull IEcn4Context inContext) {
		IUnit unit = getUnit();
        if (unit == null) {
            LOGGER.error(String.format("Found %s with null unit retuning null from position",
                    this.toErrorString()));
            return null;
        }
        if (unit.isAContainer()) {
            return ((Container) unit).getLocSlot();
        } else {
            return unit.getLocSlot(inContext);
        }
    }

    /**
     * get current point of work for work instruction's work queue
     *
     * @param inContext Ecn4Context open api
     * @return current point of work. returns null if point of work is null
     */
    @Override
    @Nullable
    public PointOfWork getCurrentPow(@NotNull IEcn4Context inContext) {
		WorkQueue wq = getQueue();
        if (wq == null) {
            return null;
        }
        return wq.getCurrentPointOfWork(inContext);
    }

    /**
     * Get the number of rehandles required to fetch this work instruction.
     * If the from slot is a stack and this work instruction has a Container,
     * the size of the yard shift list for that container is used.
     *
     * @param inContext Ecn4Context open api
     * @param inChe the CHE doing the fetch
     * @return the number of rehandles required to fetch this work instruction
     */
    @Override
    public int getRehandlesToFetch(@NotNull IEcn4Context inContext, @NotNull Che inChe) {
		IXpsYardModel model = inContext.getStorageIndexManager().getYardModel();
        if (model == null) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("%s has no rehandles to fetch, yard model not available", this.toLogString()));
            }
            return 0;
        }
		String theSlot = getFromLocSlot();
        if (theSlot == null) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("%s has no rehandles to fetch, no destination slot defined", this.toLogString()));
            }
            return 0;
        }
		IXpsYardBin theBin = model.getBinFromSlot(theSlot);
        if (theBin == null) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("%s has no rehandles to fetch, no bin found for slot %s", this.toLogString(), theSlot));
            }
            return 0;
        }
        if (!(theBin instanceof XpsYardStack)) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("%s has no rehandles to fetch, %s is not a stack it is %s : %s", this.toLogString(), theSlot, theBin.getClass().toString(), theBin.toString()));
            }
            return 0;
        }
		Container container = getContainer();
        if (container == null) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("%s has no rehandles to fetch, not associated with a container", this.toLogString()));
            }
            return 0;
        }
		XpsYardStack stack = (XpsYardStack) theBin;
		XpsYardSection section = stack.getParentSection();
		IExtensionManagerRegistry managerRegistry = inContext.getExtensionManagerRegistry();
		IYardShiftCalculatorManager yardShiftCalculatorManager = managerRegistry.getYardShiftCalculatorManager();
		IYardShiftCalculator yardShiftCalculator = yardShiftCalculatorManager.getDefault(inChe, section, inContext);
		TripleValue<Set<Container>, Long, Long> shiftResult = yardShiftCalculator.createShiftList(inChe, container);
		Set<Container> shiftList = shiftResult.getFirst();
		// The shift list's size is the rehandle count. The assert only runs with assertions
		// enabled, so the list is otherwise assumed to be non-null.
		assert shiftList != null;
		return shiftList.size();
    }

    @Override
    @Nullable
    public String getVesselReference() {
        if (WorkInstructionMoveKind.DSCH.equals(getMoveKindEnum())) {
            return getFromLocId();
        } else if (WorkInstructionMoveKind.LOAD.equals(getMoveKindEnum())) {
            return getLocId();
        } else {
            return null;
        }
    }

    @NotNull
    public IKeyHolder<WorkInstruction> getKeyHolder() {
        return WorkInstructionKeyHolder.get(getKey());
    }

    /**
     * {@inheritDoc}
     */
	@NotNull
	@Override
	@Deprecated
	public WorkInstructionNaturalKey getNaturalKey() {
		String key = toSummaryString();
		return WorkInstructionNaturalKey.get(key);
	}

	public String toSummaryString() {
		// A TBD unit takes precedence over the container in the summary key, the opposite of
		// getUnit.
		IUnit unit = getTbd();
		if (unit == null) {
			unit = getContainer();
		}
		String unitKey = (unit == null ? "?" : unit.getNaturalKey().value());
		WorkQueue workQueue = getQueue();
		String workQueueKey = workQueue == null ? "?" : workQueue.getNaturalKey().value();
		// The move number is formatted with up to three decimals, so move numbers that differ only
		// past the third decimal give the same summary, and the same deprecated natural key.
		return String.format("%s %s %d %s", unitKey, workQueueKey, getSequence(), DECIMAL_FORMAT.format(getMoveNumber()));
	}

	@Nullable
	private IXpsYardBlock getAssociatedRailBlock(@NotNull IUnit inUnit, @NotNull IEcn4Context inContext) {
		IXpsYardModel yardModel = inContext.getStorageIndexManager().getYardModel();
		if (yardModel == null) {
			LOGGER.warn("Cannot not find a valid yard model.");
			return null;
		}

		String currentLocSlot = inUnit.getLocSlot(inContext);
		if (null == currentLocSlot) {
			return null;
		}

		IXpsYardBlock associatedBlock = yardModel.getTZAssociationManager().getAssociatedBlock(currentLocSlot, yardModel);
		if (null == associatedBlock) {
			LOGGER.warn(String.format("Cannot find an associated rail block to %s.", currentLocSlot));
			return null;
		}

		// block type 8 is a rail block; any other block is not a rail block
		if (associatedBlock.getBlockType() != 8) {
			return null;
		}

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace(String.format("Associated rail block for Unit slot >%s< is >%s<", currentLocSlot, associatedBlock.getBlockName()));
		}
		return associatedBlock;
	}

	private boolean canEvaluateRailPinsWithoutRailTransferSlots(@NotNull Che inChe, @NotNull IUnit inUnit, @NotNull IEcn4Context inContext) {
		IXpsYardBlock associatedBlock = getAssociatedRailBlock(inUnit, inContext);
		if (null == associatedBlock){
			LOGGER.warn(String.format("Cannot evaluate rail pin check for %s.  Could not find an associated block.",
					this.toLogString()));
			return false;
		}

		return isCarrierCompatible(inUnit, inChe);
	}

	/**
	 * This method is used to determine if the work instruction should prevent itself from being dispatched.
	 * @param inChe the candidate CHE
	 * @return true if rail pins prevent dispatch of this work instruction to the CHE
	 */
	public boolean doRailPinsPreventDispatch(@NotNull Che inChe, @NotNull IEcn4Context inContext) {
		if (!WorkInstructionMoveKind.RLOD.equals(this.getMoveKindEnum())) {
			return false;
		}

		SharedParameterHandler sharedParameterHandler = new SharedParameterHandler(inContext);

		IXpsYardModel yardModel = inContext.getStorageIndexManager().getYardModel();
		if (yardModel == null) {
			LOGGER.warn(String.format("cannot do rail pin check for %s.  Could not find a valid yard model.", this.toLogString()));
			return false;
		}

		IUnit unit = this.getUnit();
		if (unit == null) {
			LOGGER.warn(String.format("cannot do rail pin check. %s doesn't have a unit", this.toLogString()));
			return false;
		}

		// Which parameter decides depends on the yard. With rail transfer slots, trucks follow
		// RL_PNTZ and other CHEs follow RL_PINS. Without them, RL_PINS decides for every CHE.
		boolean yardContainsRailTransferSlots = yardModel.isYardContainRailTZ();
		if(yardContainsRailTransferSlots) {
			if (CheKind.isTT(inChe.getCheKind())) {
				boolean rlpntzIsSet = sharedParameterHandler.getEcParameterAsBoolean(EcParameter.RL_PNTZ);
				if (!rlpntzIsSet) {
					if (LOGGER.isTraceEnabled()) {
						LOGGER.trace(String.format("...accepting >%s<dispatch to truck >%s<: rail Car TZ pin is set to >N< and yard contains rail TZ slots",
								this.toLogString(),
								inChe.toLogString()));
					}

					//Dispatch to truck without pins if RLPNTZ is not set
					return false;
				} else {
					return isCarrierCompatible(unit, inChe);
				}

			} else {
				// CHE that is not a TT
				boolean rlpinsIsSet = sharedParameterHandler.getEcParameterAsBoolean(EcParameter.RL_PINS);
				if (!rlpinsIsSet) {
					if (LOGGER.isTraceEnabled()) {
						LOGGER.trace(String.format("...accepting >%s<dispatch to CHE >%s<: RLPINS is set to No", this.toLogString(), inChe.toLogString()));
					}

					//Dispatch to che without pins if RLPINS is not set
					return false;
				} else {
					// Non-truck CHEs also need an associated rail block (block type 8) for the
					// unit's current slot. Without one, dispatch is not prevented.
					return canEvaluateRailPinsWithoutRailTransferSlots(inChe, unit, inContext);
				}
			}
		}
		else {
			if (sharedParameterHandler.getEcParameterAsBoolean(EcParameter.RL_PINS)) {
				return isCarrierCompatible(unit, inChe);
			} else {
				//Dispatch to che without pins if RLPINS is not set
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace(String.format("...accepting >%s<dispatch to %s >%s<: RLPINS is set to No", this.toLogString(), CheKind.isTT(inChe.getCheKind()) ? "truck" : "CHE", inChe.toLogString()));
				}
				return false;
			}
		}
	}

	private boolean isCarrierCompatible(@NotNull IUnit inUnit, Che inChe) {
		if(CarrierIncompatibilityReason.RAIL_PINS.equals(inUnit.getCarrierIncompatibilityReasonEnum())){
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("...rejecting >%s<dispatch to %s >%s<: rail car pins are not compatible with container", this.toLogString()
						, (CheKind.isTT(inChe.getCheKind()) ? "truck" : "CHE")
								, inChe.toLogString()));
			}
			// Only the RAIL_PINS incompatibility reason blocks dispatch. Any other reason, or
			// none, lets the CHE through.
			return true;
		}
		return false;
	}

	/**
	 * Determines if the rail cone screening should be performed for a given work instruction on a load
	 * This screening will only be performed if the following two conditions are met:
	 * 1. The work instruction is a rail load (RLOD)
	 * 2. The work instruction has not been planned to the rail-TZ slot or the EC parameter 'RL_CNTZLOD' is set to >Y<
	 * @return TRUE if the rail cone screening should be performed for this work instruction
	 */
	private boolean shouldDoRailConeLoadCheck(@NotNull IEcn4Context inContext) {

		// if this is not a rail load move, then return FALSE
		if (!WorkInstructionMoveKind.RLOD.equals(this.getMoveKindEnum())) {
			return false;
		}

		// check to see if we've planned to the rail-transfer-zone slot - if so, check the EC parameters
		// to determine if we should perform rail cone screening
		boolean isPlannedToRailTZ = isPlannedToRailTZ(inContext);
		SharedParameterHandler sharedParameterHandler = new SharedParameterHandler(inContext);

		// An RLOD planned to the rail transfer zone is screened only when RL_CNTZLOD is set. Every
		// other RLOD is always screened.
		if (isPlannedToRailTZ && !sharedParameterHandler.getEcParameterAsBoolean(EcParameter.RL_CNTZLOD)) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("Bypass rail cone screening for RLOD dispatch to rail-TZ (EC parameter RL_CNTZLOD='N'): RLOD >%s<", this.toLogString()));
			}
			return false;
		}

		return true;
	}

	/**
	 * Determine whether or not we should screen this work instruction for rail-cone status on a discharge:
	 * (1) the work instruction is a rail-Discharge (RDSC)
	 * (2) the EC parameter 'RL_CNTZDCH' is set
	 *
	 * @param inContext call para.
	 * @return true if the rail-cone discharge check should be performed for this work instruction
	 */
	private boolean shouldDoRailConeDischargeCheck(@NotNull IEcn4Context inContext) {

		// if this is not a rail discharge move, then return FALSE
		if (!WorkInstructionMoveKind.RDSC.equals(this.getMoveKindEnum())) {
			return false;
		}
		final SharedParameterHandler sharedParameterHandler = new SharedParameterHandler(inContext);
		final boolean rlCntzDch_Is_Y = sharedParameterHandler.getEcParameterAsBoolean(EcParameter.RL_CNTZDCH);
		if (!rlCntzDch_Is_Y) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("Bypass rail cone screening for RDSC dispatch to rail-TZ (EC parameter RL_CNTZDCH='N'): RDSC >%s<", this.toLogString()));
			}
			return false;
		}
		return true;
	}

	/**
	 * This method is used to determine if the work instruction should prevent itself from being dispatched.
	 * The check only applies when:
	 * A. The CHE is rail equipment
	 * B. The WI is a rail move and the parameter 'RL_CONES' is set to 'Y'
	 * C. For rail-load (RLOD) WIs, unless the RLOD is planned to the rail transfer zone and 'RL_CNTZLOD' is not set,
	 * the lower-tier units of the planned slot are checked for needed rail cones
	 * D. For rail-discharge (RDSC) WIs, when 'RL_CNTZDCH' is set:
	 * 1. The container ICR is 'RAIL_CONES_NEED_UNLOCKING' , and the cone-status is locked or unknown
	 * 2. The container ICR is 'RAIL_CONES_NEED_REMOVING', and the cone-status is not 'no cones'
	 *
	 * @param inChe a prelim-dispatch candidate Che
	 * @return if TRUE, then this WI should be rejected explicitly for this Che
	 */
	public boolean doRailConesPreventDispatch(@NotNull Che inChe, @NotNull IEcn4Context inContext) {

		// if the incoming Che is not railcar equipment, then we have n/a for this algorithm: return FALSE which is interpreted
		// as 'evaluation of whether to prevent dispatch to this Che can continue'
		if (!CheKind.isRailEquipment(inChe)) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("Bypass rail cone dispatch validation (Che is not rail equipment) >%s<", this.toLogString()));
			}
			return false;
		}

		// if this WI is not a valid candidate, return false, which will signal to the caller to continue evaluation
		if (!isMoveValidForRailConeCheck(inContext)) {
			return false;
		}

		// is this work instruction a rail-load, and is it planned to the rail transfer zone (or, is the parameter
		// which protects against this saying 'Yes - we do evaluate RLODs planned to the rail transfer zone')
		if (shouldDoRailConeLoadCheck(inContext)) {

			// do rail cone check for rail load (in this case, is it rail load for a 40' when the slot below contains a 20'
			return doRailConeLoadCheck(inContext);
		}

		// is this work instruction a rail Discharge that should be screened
		if (shouldDoRailConeDischargeCheck(inContext)) {

			// do rail cone check for rail discharge
			return doRailConeDischargeCheck();
		}

		// since none of the above were true, return 'false' which will signal to the caller that the evaluation of whether to reject
		// a rail-cone specific WI -should proceed
		return false;
	}

	/**
	 * Check to see if there is currently a container above the container of this Work Instruction.
	 * There will not be a planned location (to slot) for a RDSC - so we look at the 'from' slot.
	 *
	 * @param inContext context object
	 * @return true if another container is on top of this WI's container
	 */
	public boolean doRailContainerAbovePlanCheck(@NotNull IEcn4Context inContext) {
		final String fromLocSlot = getFromLocSlot();
		if (null == fromLocSlot) {
			LOGGER.error(String.format("No container on top of rail WI %s - unknown from location slot.", this.toLogString()));
			return false;
		}
		CarHandler carHandler = new CarHandler(inContext);
		List<String> topTierSlots = carHandler.getTopTierSlotsFromLocSlot(fromLocSlot);
		// With no top tier above the from slot, nothing can sit on the container.
		if (topTierSlots.size() == 0){
			return false;
		}
		Container topTierContainer = null;
		ContainerHandler containerHandler = new ContainerHandler(inContext);
		// Only the first container listed in each top-tier slot is examined. When the WI's own
		// container is found there, the search stops with nothing above it, even if an earlier
		// slot held a container.
		for (String topTierSlot : topTierSlots) {
			List<Container> cntrList = containerHandler.findContainersByLocSlot(topTierSlot);
			if (cntrList.isEmpty()) {
				continue;
			}
			Container testContainer = cntrList.get(0);
			// The WI's own container is in the top tier, so nothing is above it
			if (testContainer.equals(this.getContainer())) {
				topTierContainer = null;
				break;
			}
			topTierContainer = testContainer;
		}
		if (topTierContainer == null) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("No container on top of rail WI %s", this.toLogString()));
			}
			return false;
		} else {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("Container %s is on top of rail WI %s", topTierContainer.toLogString(), this.toLogString()));
			}
			return true;
		}
	}

	/**
	 * Check if there are loaded 20 equivalents that are currently loaded below a 20 equivalent that is planned into this rail slot.
	 * @param inContext context object
	 * @return true if the lower tier is already loaded to the rail car's capacity
	 */
	public boolean doRailContainersBelowRailPlanCheck(@NotNull IEcn4Context inContext) {
		final String toLocSlot = getLocSlot();
		if (null == toLocSlot) {
			LOGGER.error(String.format("Rail WI %s has an unknown planned location slot", this.toLogString()));
			return false;
		}
		CarHandler carHandler = new CarHandler(inContext);
		List<String> lowerTierSlots = carHandler.getLowerTierSlotsFromLocSlot(toLocSlot);
		if (lowerTierSlots.size() == 0) {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info(String.format("There are no lower-tier slots below %s", toLocSlot));
			}
			return false;
		}
		// We only need to get one but really it doesn't matter which one
		Car railCar = carHandler.getCarDetails(lowerTierSlots.get(0));
		if (null == railCar) {
			LOGGER.error(String.format("%s does not reference a valid rail car slot", toLocSlot));
			return false;
		}
		//Add all the containers currently on the lower tiers
		List<Container> containerList = new ArrayList<Container>();
		ContainerHandler containerHandler = new ContainerHandler(inContext);
		for (String lowerTierSlot : lowerTierSlots) {
			containerList.addAll(containerHandler.findContainersByLocSlot(lowerTierSlot));
		}

		// 20 equivalents currently on the bottom tier
		long teusLoadedOnLowerTier = 0;
		for (Container container : containerList) {
			// Sums the twenty-foot equivalents on every lower-tier slot. For example, two 20'
			// units give 2, and 2 reaches a platform capacity of 2.
			teusLoadedOnLowerTier += container.getTEUBasedOnLength(container.getNominalLength(inContext));
		}
		long num20sPerPlatform = railCar.getNum20sPerPlatform();
		// A platform capacity below 1 never reports a full lower tier, whatever is loaded.
		if ((num20sPerPlatform >= 1) && (teusLoadedOnLowerTier >= num20sPerPlatform)) {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info(String.format("Rail car %s has %d TEUs loaded on lower-tier (max=%d) below plan %s",
						railCar.getCarId(), teusLoadedOnLowerTier, num20sPerPlatform, this.toLogString()));
			}
			return true;
		} else {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info(String.format("Rail car %s has %d TEUs loaded on lower-tier (max=%d)",
						railCar.getCarId(), teusLoadedOnLowerTier, num20sPerPlatform));
			}
			return false;
		}
	}

	public boolean isDispatchedExternally(@NotNull IEcn4Context inContext) {
		PointOfWork pointOfWork = getCurrentPow(inContext);
		if (pointOfWork == null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("isDispatchedExternally - No POW found for %s", this.toLogString()));
			}
			return false;
		}
		return pointOfWork.isDispatchedExternally();
	}

	/**
	 * Check whether the unit's rail cone status prevents this rail-discharge.
	 *
	 * @return true if the cones must be removed or unlocked first
	 */
	private boolean doRailConeDischargeCheck() {
		final IUnit unit = getUnit();
		// With no unit both values fall back to NO_CHANGE, and neither rejection rule below
		// matches NO_CHANGE, so the method returns false.
		final CarrierIncompatibilityReason carrierIncompatibilityReason = unit != null ?
				unit.getCarrierIncompatibilityReasonEnum() : CarrierIncompatibilityReason.NO_CHANGE;
		final RailConeStatus railConeStatus = unit != null ? unit.getRailConeStatusEnum() : RailConeStatus.NO_CHANGE;

		// The cone status must be non-null here because it is formatted in the trace message. A
		// null status therefore never rejects a discharge for removal.
		if (CarrierIncompatibilityReason.RAIL_CONES_NEED_REMOVING.equals(carrierIncompatibilityReason) && (railConeStatus != null && !RailConeStatus.NO_CONES.equals(railConeStatus))) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("...rejecting %s: cones must be removed from first tier.Carrier Incompatibility Reason:%s and Rail Cone Status: %s",
						this.toLogString(),
						carrierIncompatibilityReason.toDisplayString(),
						railConeStatus.toDisplayString()));
			}
			return true;
		}

		// UNKNOWN cone status is treated like LOCKED, so a discharge needing unlocking is held
		// until the status is positively known to be unlocked.
		if (CarrierIncompatibilityReason.RAIL_CONES_NEED_UNLOCKING.equals(carrierIncompatibilityReason) &&
				(RailConeStatus.LOCKED_CONES.equals(railConeStatus) || RailConeStatus.UNKNOWN.equals(railConeStatus))) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("...rejecting %s: cones must be unlocked. Carrier Incompatibility Reason:%s and Rail Cone Status: %s",
						this.toLogString(),
						carrierIncompatibilityReason.toDisplayString(),
						railConeStatus.toDisplayString()));
			}
			return true;
		}
		return false;
	}

	/**
	 * Check the units on or planned to the lower-tier slots below this WI's planned rail slot and return true
	 * if any of them is carrier incompatible because of RAIL_CONES_NEEDED
	 *
	 * @param inContext - open api
	 * @return true if rail cones prevent this rail load
	 */
	private boolean doRailConeLoadCheck(@NotNull IEcn4Context inContext) {

		// A null planned slot becomes the empty string so the rail car slot lookup below gets a
		// non-null argument and simply fails validation instead of throwing.
		final String locSlot = getLocSlot() != null ? getLocSlot() : "";
		CarHandler carHandler = new CarHandler(inContext);
		if (!carHandler.isValidRailCarSlot(locSlot)) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("%s is not a valid rail car slot for rail load - do not perfom rail cone check", locSlot));
			}
			return false;
		}
		final Container wiContainer = getContainer();
		EquipBasicLengthEnum basicLenUpperCntr = wiContainer.getNominalLength(inContext).getBasicLength();
		final ContainerHandler containerHandler = new ContainerHandler(inContext);
		final List<String> lowerTierSlots = carHandler.getLowerTierSlotsFromLocSlot(locSlot);
		// Tiers are walked in the order the car handler returns them. The first tier with no known
		// unit ends the check as "no cones needed", and a tier whose lower unit has the same basic
		// length as the WI's container also ends it with false, so later tiers are only looked at
		// when lengths differ.
		for (String lowerTierLocSlot : lowerTierSlots) {
			final List<IUnit> units = Lists.newArrayList();
			// The boolean results of addAll tell whether each source added anything. Both being
			// true means a unit is planned to a slot that is already occupied, which is only
			// logged and not rejected.
			boolean containersOnRailCarSlot = units.addAll(containerHandler.getContainerListFromLocSlot(lowerTierLocSlot, inContext));
			boolean unitsPlannedToRailCarSlot = units.addAll(containerHandler.getFirstPlannedUnitToRailCarSlot(lowerTierLocSlot, inContext));
			//If neither of these are true, we don't have any information about the other container, leave as OK
			if (units.isEmpty()) {
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace("Skipping rail cone validation. Could not find a lower tier container either planned or an existing one");
				}
				return false;
			}
			else if(containersOnRailCarSlot && unitsPlannedToRailCarSlot){
				LOGGER.warn(String.format("..in rail load cone validation ,there are container plans to an already occupied slot %s", lowerTierLocSlot));
			}
			if (anyContainerHasRailConesNeeded(units)) {
				return true;
			}
			// The WI's own container is skipped when picking the lower length, so a plan that
			// lists this container in the lower slot does not count as a match with itself.
			final EquipBasicLengthEnum basicLenLowerCntr = getLowerContainerBasicLength(units, wiContainer, inContext);
			if(basicLenUpperCntr.equals(basicLenLowerCntr)){
				return false;
			}
		}
		return false;
	}

	private boolean isValidRailSlot(@NotNull IEcn4Context inContext) {
		final String locSlot = getLocSlot();
		if(locSlot == null){
			LOGGER.warn("Rail slot is null, trying to identify if its a valid slot");
			return false;
		}
		CarHandler carHandler = new CarHandler(inContext);
		if (!carHandler.isValidRailCarSlot(locSlot)) {
			LOGGER.warn(String.format("%s is not a valid rail car slot for rail load ", locSlot));
			return false;
		}
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace(String.format("%s is a valid rail car slot for rail load - ", locSlot));
		}
		return true;
	}

	public boolean isRailSlotIsOccupied(@NotNull IEcn4Context inContext){
		// A null or non-rail planned slot is reported as unoccupied.
		if (!isValidRailSlot(inContext))
			return false;
		final ContainerHandler containerHandler = new ContainerHandler(inContext);
		final String locSlot = getLocSlot();
		final List<IUnit> unitsonLocSlot = Lists.newArrayList();
		final boolean containersOnRailCarSlot = unitsonLocSlot.addAll(containerHandler.getContainerListFromLocSlot(locSlot, inContext));
		if (containersOnRailCarSlot){
			LOGGER.warn(String.format("Rail Slot %s is Occupied by container(s) %s ,",locSlot, Ecn4Util.concatenateLogStrings(unitsonLocSlot)));
			return true;
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Rail Slot >%s< is an unoccupied slot,", locSlot));
		}
		return false;
	}

	private EquipBasicLengthEnum getLowerContainerBasicLength(@NotNull final List<IUnit> inUnits,@NotNull final Container inUpperContainer,@NotNull final IEcn4Context inContext) {
		// Takes the first unit that is not the upper container by key. With no such unit the
		// length OTHER is returned, which differs from any real basic length, so the caller goes
		// on to the next tier.
		Optional<IUnit> foundUnit = Iterables.tryFind(inUnits, candidate -> {
			return !inUpperContainer.equalsByKey(candidate);
		});
		if (foundUnit.isPresent()) {
			final EquipBasicLengthEnum basicLengthEnum = foundUnit.get().getNominalLength(inContext).getBasicLength();
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("Using length %s from %s", basicLengthEnum, foundUnit.get().toLogString()));
			}
			return basicLengthEnum;
		}
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Could not find a lower container, using length OTHER");
		}
		return NominalLength.OTHER.getBasicLength();
	}

	private boolean anyContainerHasRailConesNeeded(@NotNull final List<IUnit> inUnits) {
		Optional<IUnit> foundUnit = Iterables.tryFind(inUnits, candidate -> {
			// Null entries in the list are skipped rather than dereferenced.
			return candidate != null && CarrierIncompatibilityReason.RAIL_CONES_NEEDED.equals(candidate.getCarrierIncompatibilityReasonEnum());
		});
		if (foundUnit.isPresent()) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("...rejecting %s: cones must be removed from first tier",
						foundUnit.get().toLogString()));
			}
			return true;
		}
		return false;

	}

	/**
	 * Determine if this dispatch candidate WI is valid for rail cone checking.
	 * This method will return TRUE only if both conditions are satisfied:
	 * 1. The work instruction is rail-move
	 * 2. The EC parameter 'RL_CONES' is set to 'Y'
	 * <p/>
	 *
	 * @param inContext call para
	 * @return TRUE if this dispatch WI should be rail-cone screened
	 */
	public boolean isMoveValidForRailConeCheck(@NotNull IEcn4Context inContext) {
		boolean doCheck = false;
		final WorkInstructionMoveKind workInstructionMoveKind = this.getMoveKindEnum();
		if (workInstructionMoveKind != null && workInstructionMoveKind.isRailMove()) {
			final SharedParameterHandler sharedParameterHandler = new SharedParameterHandler(inContext);
			doCheck = sharedParameterHandler.getEcParameterAsBoolean(EcParameter.RL_CONES);
		} else {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("Do not perform rail cone checks for non rail move");
			}
		}
		return doCheck;
	}
}
