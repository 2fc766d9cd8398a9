/*
 * Decides whether two yard positions, a forward one and an aft one, count as adjacent. Each
 * position's slot is looked up in the context's yard model, and both bins must be stacks with
 * parent sections. A ref id is then built for each position through PositionHandler, and its
 * block, tier and column are compared together with the parent section row indexes. The
 * six-argument overload reads the yard model and container lengths inside a read action and has a
 * separate rule for straddle blocks. getPositionalByMoveKind picks whether a work instruction or
 * its container should supply the position passed in here.
 */
package com.talbero.ecn4.model.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.api.IPositionable;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.PositionHandler;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.util.RefIDPosition;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.api.IXpsYardSection;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;
import com.talbero.xpscache.yardmodel.impl.XpsYardStack;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Decides whether two yard positions are adjacent, based on their ref ids and yard sections.
 */
public class RefIDPositionHandler extends DomainObjectHandler {


    private static final Logger LOGGER = Logger.getLogger(RefIDPositionHandler.class);

    /**
     * The context handed to the superclass is read later as _context, and every method below uses
     * it for the yard model and nominal lengths.
     */
    public RefIDPositionHandler(@NotNull IEcn4Context inContext) {
        super(inContext);
    }

    /**
     * Returns true at once when both slots equal the EC purpose name. Otherwise it returns true
     * only when the two ref ids share column, tier and block and their parent section row indexes
     * differ by exactly one, so rows 3 and 4 pass while rows 3 and 3 or 3 and 5 fail. A missing
     * yard model, a bin that is not a stack, a null parent section or a null ref id each give
     * false.
     */
    public boolean isRefIdsAjacent(@NotNull IPositionable inFwdPositionable,
                                   @NotNull IPositionable inAftPositionable) {
        if (XpsLogicalBlockPurpose.EC.toString().equals(inFwdPositionable.getLocSlot())
                && XpsLogicalBlockPurpose.EC.toString().equals(inAftPositionable.getLocSlot())) {
            return true;
        }

        // Any positionable that is not a WorkInstruction is cast straight to Container, so another
        // IPositionable type here throws ClassCastException.
        Container fwdContainer = inFwdPositionable instanceof WorkInstruction ?
                ((WorkInstruction) inFwdPositionable).getContainer() :
                (Container) inFwdPositionable;
        Container aftContainer = inAftPositionable instanceof WorkInstruction ?
                ((WorkInstruction) inAftPositionable).getContainer() :
                (Container) inAftPositionable;
        // Lengths are read before the yard model is checked, and unlike the six-argument overload
        // they are read directly rather than inside a read action.
        EquipBasicLengthEnum fwdBasicLength =
                fwdContainer.getNominalLength(_context).getBasicLength();
        EquipBasicLengthEnum aftBasicLength =
                aftContainer.getNominalLength(_context).getBasicLength();

        String fwdLocSlot = inFwdPositionable.getLocSlot();
        String aftLocSlot = inAftPositionable.getLocSlot();

        IXpsYardModel theYard = _context.getStorageIndexManager().getYardModel();
        if (theYard == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Yard is null assuming non ajacent positions for %s and %s"
                        , inFwdPositionable.toLogString(), inAftPositionable.toLogString()));
            }
            return false;
        }

        IXpsYardBin fwdBin = theYard.getBinFromSlot(fwdLocSlot);
        IXpsYardBin aftBin = theYard.getBinFromSlot(aftLocSlot);
        // The instanceof test also rejects a null bin, for example a slot the yard model cannot
        // resolve.
        if (!(fwdBin instanceof XpsYardStack)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("The fwd bin is not an XPS Yard Stack in %s, %s"
                        , inFwdPositionable.toLogString(), inAftPositionable.toLogString()));
            }
            return false;
        }
        if (!(aftBin instanceof XpsYardStack)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("The aft bin is not an XPS Yard Stack in %s, %s"
                        , inFwdPositionable.toLogString(), inAftPositionable.toLogString()));
            }
            return false;
        }

        XpsYardStack fwdYardSection = (XpsYardStack) fwdBin;
        XpsYardStack aftYardSection = (XpsYardStack) aftBin;
        IXpsYardSection fwdParentSection = fwdYardSection.getParentSection();
        IXpsYardSection aftParentSection = aftYardSection.getParentSection();
        if (fwdParentSection == null || aftParentSection == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Null Parent sections for  %s, %s assuming non twinable positions"
                        , inFwdPositionable.toLogString(), inAftPositionable.toLogString()));
            }
            return false;
        }
        int fwdContainerSectRowIndex = fwdParentSection.getSectionRowIndex();
        int aftContainerSectRowIndex = aftParentSection.getSectionRowIndex();

        // The positionable supplies the loc id and loc type, while the slot and basic length come
        // from the values computed above.
        RefIDPosition fwdRefId = getRefIdByPosition(inFwdPositionable, fwdLocSlot, fwdBasicLength);
        RefIDPosition aftdRefId = getRefIdByPosition(inAftPositionable, aftLocSlot, aftBasicLength);
        if (fwdRefId == null || aftdRefId == null) {
            return false;
        }
        String fwdCol = fwdRefId.getColumn();
        String fwdTier = fwdRefId.getTier();
        String fwdContainerBlock = fwdRefId.getBlock();
        String aftCol = aftdRefId.getColumn();
        String aftTier = aftdRefId.getTier();
        String aftContainerBlock = aftdRefId.getBlock();

        // Only the forward values are null-checked; a null aft value fails the equals call, so
        // both sides must be non-null to pass.
        if ((fwdCol != null && fwdCol.equals(aftCol))
                && (fwdTier != null && fwdTier.equals(aftTier))
                && (fwdContainerBlock != null && fwdContainerBlock.equals(aftContainerBlock))
                && (Math.abs(fwdContainerSectRowIndex - aftContainerSectRowIndex) == 1)) {
            return true;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("FWD Container RefId is %s And Section Row Index is %s, AFT Container RefId is %s And Section Row Index is %s",
                    fwdRefId, aftdRefId, fwdContainerSectRowIndex, aftContainerSectRowIndex));
        }

        return false;
    }

    /**
     * The slots and containers are passed in separately from the positionables, which are used
     * only for their loc id and type when the ref ids are built. Block, tier and non-null columns
     * are checked one at a time, each with its own debug message. The last test depends on the
     * block type. For straddle blocks the bins must share a section row and have stack column
     * indexes one apart. For other blocks the ref id columns must match and the section rows must
     * be one apart.
     */
    public boolean isRefIdsAjacent(@NotNull String inFwdContainerLocSlot,
                                   @NotNull String inAftContainerLocSlot,
                                   @NotNull Container inFwdContainer,
                                   @NotNull Container inAftContainer,
                                   @NotNull IPositionable inFwdPositionable,
                                   @NotNull IPositionable inAftPositionable) {
        // When the read action yields no result, the yard model comes back null and the check
        // below returns false.
        DoubleValue<IXpsYardModel, DoubleValue<EquipBasicLengthEnum, EquipBasicLengthEnum>>
                doubleValue = getYardModelAndEquipmentLength(inFwdContainer, inAftContainer);
        IXpsYardModel theYardModel = doubleValue.getFirst();
        EquipBasicLengthEnum fwdBasicLength = doubleValue.getSecond().getFirst();
        EquipBasicLengthEnum aftBasicLength = doubleValue.getSecond().getSecond();


        if (theYardModel == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Yard is null assuming non ajacent positions for %s and %s",
                        inFwdContainerLocSlot, inAftContainerLocSlot));
            }
            return false;
        }

        IXpsYardBin fwdBin = theYardModel.getBinFromSlot(inFwdContainerLocSlot);
        IXpsYardBin aftBin = theYardModel.getBinFromSlot(inAftContainerLocSlot);
        if (!(fwdBin instanceof XpsYardStack)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("The fwd bin is not an XPS Yard Stack in %s, %s",
                        inFwdContainerLocSlot, inAftContainerLocSlot));
            }
            return false;
        }
        if (!(aftBin instanceof XpsYardStack)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("The aft bin is not an XPS Yard Stack in %s, %s",
                        inFwdContainerLocSlot, inAftContainerLocSlot));
            }
            return false;
        }
        XpsYardStack fwdYardSection = (XpsYardStack) fwdBin;
        XpsYardStack aftYardSection = (XpsYardStack) aftBin;
        IXpsYardSection fwdParentSection = fwdYardSection.getParentSection();
        IXpsYardSection aftParentSection = aftYardSection.getParentSection();

        if (fwdParentSection == null || aftParentSection == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Null Parent sections for  %s, %s assuming non twinable positions",
                        inFwdContainerLocSlot, inAftContainerLocSlot));
            }
            return false;
        }

        int fwdContainerSectRowIndex = fwdParentSection.getSectionRowIndex();
        int aftContainerSectRowIndex = aftParentSection.getSectionRowIndex();
        RefIDPosition fwdRefId = getRefIdByPosition(inFwdPositionable, inFwdContainerLocSlot, fwdBasicLength);
        RefIDPosition aftdRefId = getRefIdByPosition(inAftPositionable, inAftContainerLocSlot, aftBasicLength);
        if (fwdRefId == null || aftdRefId == null) {
            return false;
        }
        String fwdCol = fwdRefId.getColumn();
        String fwdTier = fwdRefId.getTier();
        String fwdContainerBlock = fwdRefId.getBlock();
        String aftCol = aftdRefId.getColumn();
        String aftTier = aftdRefId.getTier();
        String aftContainerBlock = aftdRefId.getBlock();

        // Block is compared before tier, so a pair that differs in both is logged only as a block
        // mismatch.
        if (fwdContainerBlock == null || !fwdContainerBlock.equals(aftContainerBlock)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("%s and %s are not adjacent, because the blocks of %s and %s are not the same",
                        inFwdContainer.toLogString(), inAftContainer.toLogString(), inFwdContainerLocSlot, inAftContainerLocSlot));
            }
            return false;
        }
        if (fwdTier == null || !fwdTier.equals(aftTier)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("%s and %s are not adjacent, because the tiers of %s and %s are not the same",
                        inFwdContainer.toLogString(), inAftContainer.toLogString(), inFwdContainerLocSlot, inAftContainerLocSlot));
            }
            return false;
        }
        // Columns only need to be non-null at this point, because the straddle branch compares
        // stack column indexes instead of ref id columns.
        if (fwdCol == null || aftCol == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("%s and %s are not adjacent, because the columns are null %s and %s are not the same",
                        inFwdContainer.toLogString(), inAftContainer.toLogString(), inFwdContainerLocSlot, inAftContainerLocSlot));
            }
            return false;
        }
        // Both bins must sit in straddle blocks. If either bin has no block, the precondition
        // inside the helper throws NullPointerException instead of returning false.
        if (areAllBinsStraddleBlocks(ImmutableList.of(fwdBin, aftBin))) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format(
                        "FWD Container position %s and AFT Container position %s are Straddle block"
                        , inFwdContainerLocSlot, inAftContainerLocSlot));
            }
            // In a straddle block, neighbours sit side by side in one section row. For example,
            // columns 6 and 7 in row 2 are adjacent, but 6 and 8 are not. A straddle pair that
            // fails this test falls through to false and is never tried against the column rule
            // below.
            int fwdColumnIndex = ((XpsYardStack) fwdBin).getStackColumnIndex();
            int aftColumnIndex = ((XpsYardStack) aftBin).getStackColumnIndex();
            if (fwdContainerSectRowIndex == aftContainerSectRowIndex
                    && Math.abs(fwdColumnIndex - aftColumnIndex) == 1) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("%s and %s are adjacent, because %s and %s are adjacent in straddle rows"
                            , inFwdContainer.toLogString(), inAftContainer.toLogString(), inFwdContainerLocSlot, inAftContainerLocSlot));
                }
                return true;
            }
        } else if (fwdCol.equals(aftCol)
                && (Math.abs(fwdContainerSectRowIndex - aftContainerSectRowIndex) == 1)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("%s and %s are adjacent, because %s and %s are adjacent in RMG blocks"
                        , inFwdContainer.toLogString(), inAftContainer.toLogString(), inFwdContainerLocSlot, inAftContainerLocSlot));
            }
            return true;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("FWD Container RefId is %s And Section Row Index is %s, AFT Container RefId is %s And Section Row Index is %s",
                    fwdRefId, aftdRefId, fwdContainerSectRowIndex, aftContainerSectRowIndex));
        }
        return false;
    }

    /**
     * Reads the yard model and both basic lengths inside an AbstractReadAction. execute runs the
     * anonymous run method, and throwExceptionIfExists rethrows any failure it recorded. The
     * returned pair itself is never null, but its yard model can be.
     */
    @NotNull
    private DoubleValue<IXpsYardModel, DoubleValue<EquipBasicLengthEnum, EquipBasicLengthEnum>>
    getYardModelAndEquipmentLength(@NotNull final Container inFwdContainer,
                                   @NotNull final Container inAftContainer) {

        AbstractAction<DoubleValue<IXpsYardModel, List<EquipBasicLengthEnum>>> action = new AbstractReadAction<DoubleValue<IXpsYardModel, List<EquipBasicLengthEnum>>>(_context) {

            @Override
            protected void run(ActionResult<DoubleValue<IXpsYardModel, List<EquipBasicLengthEnum>>> inResult) {
                IXpsYardModel theYard = RefIDPositionHandler.this._context.getStorageIndexManager().getYardModel();
                EquipBasicLengthEnum fwdBasicLength =
                        inFwdContainer.getNominalLength(RefIDPositionHandler.this._context).getBasicLength();
                EquipBasicLengthEnum aftBasicLength =
                        inAftContainer.getNominalLength(RefIDPositionHandler.this._context).getBasicLength();
                // The list order is forward then aft, and the get(0) and get(1) calls below depend
                // on it.
                List<EquipBasicLengthEnum> containersBasicLengts = new ArrayList<EquipBasicLengthEnum>();
                containersBasicLengts.add(fwdBasicLength);
                containersBasicLengts.add(aftBasicLength);

                DoubleValue<IXpsYardModel, List<EquipBasicLengthEnum>> result =
                        new DoubleValue<IXpsYardModel, List<EquipBasicLengthEnum>>(theYard, containersBasicLengts);
                inResult.setResultValue(result);
            }
        };
        ActionResult<DoubleValue<IXpsYardModel, List<EquipBasicLengthEnum>>> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        DoubleValue<IXpsYardModel, List<EquipBasicLengthEnum>> result = actionResult.getResultValue();
        IXpsYardModel theYardModel = result != null ? result.getFirst() : null;
        // With no result or no length list, both lengths fall back to BASIC20 and the yard model
        // stays null.
        EquipBasicLengthEnum fwdBasicLength = result != null && result.getSecond() != null ? result.getSecond().get(0) : EquipBasicLengthEnum.BASIC20;
        EquipBasicLengthEnum aftBasicLength = result != null && result.getSecond() != null ? result.getSecond().get(1) : EquipBasicLengthEnum.BASIC20;

        return new DoubleValue<IXpsYardModel, DoubleValue<EquipBasicLengthEnum, EquipBasicLengthEnum>>(theYardModel, new DoubleValue<EquipBasicLengthEnum, EquipBasicLengthEnum>(fwdBasicLength, aftBasicLength));
    }


    /**
     * Returns true only when every bin's block has the straddle type, and stops at the first bin
     * that does not. An empty list returns true. The only caller passes exactly two bins.
     */
    private boolean areAllBinsStraddleBlocks(@NotNull List<IXpsYardBin> inBins) {
        for (IXpsYardBin xpsYardBin : inBins) {
            IXpsYardBlock xpsYardBlock = xpsYardBin.getBlock();
            Preconditions.checkNotNull(xpsYardBlock, "The Block is null from Bin %s", xpsYardBin);
            // block type 5 is the straddle block type
            if (5 != xpsYardBlock.getBlockType()) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("%s is not Straddle block", xpsYardBlock));
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Chooses whether the work instruction or its container acts as the positionable. A null move
     * kind or a null move stage gives the container. RECV, DSCH and RDSC give the instruction.
     * SHFT, YARD and SHOB depend on the move stage. Every other kind, including any not listed in
     * the switch, gives the container.
     */
    @NotNull
    public IPositionable getPositionalByMoveKind(@NotNull WorkInstruction inWorkInstruction) {
        Container container = inWorkInstruction.getContainer();
        WorkInstructionMoveKind workInstructionMoveKind = inWorkInstruction.getMoveKindEnum();
        if (workInstructionMoveKind == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Found null work instruction move kind for %s assuming container Positionable"
                        , inWorkInstruction.toLogString()));
            }
            return container;
        }

        // The stage is checked before the switch, so a null stage returns the container even for
        // kinds whose answer never uses the stage, such as RECV.
        WorkExecutionMoveStage moveStage = inWorkInstruction.getWorkExecution().getMoveStageEnum();
        if (moveStage == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Found null work instruction move stage for %s assuming container Positionable"
                        , inWorkInstruction.toLogString()));
            }
            return container;
        }

        switch (workInstructionMoveKind) {
            case RECV:
                return inWorkInstruction;
            case DLVR:
                return container;
            case SHFT:
                // The instruction is returned once CARRY_UNDERWAY is at or before the current
                // stage, meaning the move has reached that stage or gone past it; earlier stages
                // return the container.
                return WorkExecutionMoveStage.CARRY_UNDERWAY.isBeforeOrEqual(moveStage) ? inWorkInstruction : container;
            case YARD:
                return WorkExecutionMoveStage.CARRY_UNDERWAY.isBeforeOrEqual(moveStage) ? inWorkInstruction : container;
            case DSCH:
                return inWorkInstruction;
            case LOAD:
                return container;
            case SHOB:
                return WorkExecutionMoveStage.CARRY_UNDERWAY.isBeforeOrEqual(moveStage) ? inWorkInstruction : container;
            case RDSC:
                return inWorkInstruction;
            case RLOD:
                return container;
            case OTHR:
                return container;
            default:
                break;
        }
        return container;
    }

    /**
     * Creates a new PositionHandler on every call and asks it for a ref id string from the loc
     * type, loc id, slot and basic length. RefIDPosition.create then turns that string into a
     * position. Both callers treat a null result as not adjacent.
     */
    @Nullable
    private RefIDPosition getRefIdByPosition(@NotNull IPositionable inPosition, @Nullable String inLocSlot, @NotNull EquipBasicLengthEnum inBasicLengthEnum) {
        PositionHandler positionHandler = new PositionHandler(_context);
        String locId = inPosition.getLocId();
        Character locType = inPosition.getLocType();
        String posRedId = positionHandler.getPositionRefId(locType, locId, inLocSlot, inBasicLengthEnum);
        RefIDPosition refId = RefIDPosition.create(posRedId);
        return refId;
    }
}
