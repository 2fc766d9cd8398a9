/*
 * Answers yard-position questions against the yard model held by the context's storage index
 * manager. The men-working check resolves the from and to positions to sections, picks the
 * non-transfer-zone block of the move, turns each section into a row index of that block and scans
 * inclusive row ranges for stacks where men are working. It also measures the column distance
 * between two chassis stacks of one wheeled block, and resolves a truck position string from a
 * request. The only state shared between methods is the context passed to the constructor.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IStorageIndexManager;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.StackStatusHandler;
import com.talbero.ecn4.model.impl.StorageIndex;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.xpscache.util.AbstractPositionHandler;
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociation;
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociationManager;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.api.IXpsYardSection;
import com.talbero.xpscache.yardmodel.api.IXpsYardStack;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardSection;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardStack;
import com.talbero.xpscache.yardmodel.impl.XpsStackBlock;
import com.talbero.xpscache.yardmodel.impl.XpsYardModel;
import com.talbero.xpscache.yardmodel.impl.XpsYardSection;
import com.talbero.xpscache.yardmodel.impl.XpsYardStack;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PositionHandler extends AbstractPositionHandler {

    /**
     * Stores the context that every instance method uses to reach the storage index manager, and
     * through it the yard model.
     */
    public PositionHandler(@NotNull IEcn4Context inEcn4Context) {
        _context = inEcn4Context;
    }

    @Nullable
    public IXpsYardModel getYardModel() {
        // The yard model is fetched inside a read action; an exception captured by that action is
        // raised by throwExceptionIfExists before the value is read. A null model is logged as an
        // error but still returned to the caller.
        AbstractAction<IXpsYardModel> action = new AbstractReadAction<IXpsYardModel>(_context) {
            protected void run(ActionResult<IXpsYardModel> inResult) {
                IStorageIndexManager storageIndexManager = PositionHandler.this._context.getStorageIndexManager();
                final IXpsYardModel yardModel = storageIndexManager.getYardModel();
                if (yardModel == null) {
                    inResult.setResultValue(null);
                    return;
                }
                inResult.setResultValue(yardModel);
            }
        };
        ActionResult<IXpsYardModel> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        final IXpsYardModel retYardModel = actionResult.getResultValue();
        if (retYardModel == null) {
            LOGGER.error("The yard model is undefined.");
        }

        return retYardModel;
    }

    /**
     * Returns true when men are working in any section of the block's row range that the move
     * covers. Returns false when the yard model, either section or the block of the move cannot be
     * found, or when both ends are in transfer zones.
     */
    public boolean doesMoveTraverseMenWorking(@NotNull final WorkInstruction inWorkInstruction,
                                              @NotNull final Che inChe,
                                              @NotNull final String inToPosition,
                                              @NotNull final String inFromPosition) {
        final CheECState cheEcState = inChe.getCheECState();
        IXpsYardModel theYard = _context.getStorageIndexManager().getYardModel();
        if (theYard == null) {
            return false;
        }
        final IXpsTransferZoneAssociationManager tzAssocManager = theYard.getTZAssociationManager();

        // get from and to sections, and the bin of the che's last yard position
        IXpsYardSection fromSection = getSection(inFromPosition);
        // The che's bin comes from its last yard position, converted from a slot name to a bin
        // name. It decides the che's current row and the start block.
        IXpsYardBin cheBin = Ecn4Util.getBin(StorageIndex.getBinNameForSlot(cheEcState.getLastYardPosition()), _context);
        IXpsYardSection toSection = getSection(inToPosition);
        XpsStackBlock startBlock = null;

        // cheRow stays 0 when the che's bin is not a stack block, stack or section. A transfer-zone
        // stack block alone also leaves it 0 and sets only the start block; any other stack block
        // sets neither.
        int cheRow = 0;
        if(cheBin instanceof XpsStackBlock) {
            if (((XpsStackBlock) cheBin).isTransferZone()) {
                startBlock = (XpsStackBlock) cheBin;
            }
        } else if(cheBin instanceof XpsYardStack) {
            XpsYardStack cheStack = (XpsYardStack)cheBin;
            // These casts assume the stack's section is an XpsYardSection and its block is an
            // XpsStackBlock.
            XpsYardSection cheSection = (XpsYardSection)cheStack.getSection();
            cheRow = cheSection.getSectionRowIndex();
            startBlock = (XpsStackBlock) cheSection.getBlock();
        } else if(cheBin instanceof XpsYardSection) {
            XpsYardSection cheSection = (XpsYardSection)cheBin;
            cheRow= cheSection.getSectionRowIndex();
            startBlock = (XpsStackBlock) cheSection.getBlock();
        }

        // The from and to sections are checked only after the che's bin has been examined, so a
        // missing section still ends the check with false.
        if (fromSection == null) {
            return false;
        }

        if (toSection == null) {
            return false;
        }

        // get ASC block
        XpsStackBlock ascBlock = (XpsStackBlock) getAscBlock(fromSection, toSection);
        if (ascBlock == null) {
            return false;
        }

        // The row limit is the from section's row, or, when the from section lies in a transfer
        // zone, one row past the matching end of the block.
        int movePathRowLimit = getIndex(ascBlock, fromSection, tzAssocManager);
        if (startBlock != null && startBlock.isTransferZone()) {
            // a che in a transfer zone sits just beyond the high or low end of the ASC block
            IXpsTransferZoneAssociation record = tzAssocManager.getRecord(startBlock);
            if(record != null) {
                if (record.isHigh()) {
                    // Example: for a block with rows 1 to 20, a che in the high-end transfer zone
                    // is placed at row 21 and a che in the low-end one at row 0. Without an
                    // association record, cheRow keeps its earlier value.
                    cheRow = ascBlock.getLastRow() + 1;
                } else {
                    cheRow = ascBlock.getFirstRow() - 1;
                }
            }
        }
        final int moveRow = getIndex(ascBlock, toSection, tzAssocManager);
        List<AbstractXpsYardSection> sections = ascBlock.getSections();

        // The first range covers the che's travel to the from position, and it is checked only
        // when a start block was found. Example: che row 3, from row 10 and to row 15 check rows 3
        // to 10 here and rows 10 to 15 below.
        if (startBlock != null && isMenWorkingSetInPartialRange(inWorkInstruction, cheRow, movePathRowLimit, sections))
            return true;

        // The second range runs from the from row to the destination row, in whichever direction
        // they lie.
        return isMenWorkingSetInPartialRange(inWorkInstruction, moveRow, movePathRowLimit, sections);
    }

    /**
     * This method returns difference in yard columns between two slot positions in chassis subyard.
     *
     * @param inFromSlot
     * @param inToSlot
     * @return empty if any of the positions are invalid
     */
    public Optional<Integer> getColumnsDifferenceInChassisBins(@NotNull String inFromSlot, @NotNull String inToSlot) {
        // The model is read here straight from the storage index manager, without the read action
        // used by getYardModel.
        IXpsYardModel yardModel = _context.getStorageIndexManager().getYardModel();
        if (yardModel == null) {
            LOGGER.error("Error getting yard model to find direction");
            return Optional.empty();
        }

        int slotIndex = -1;
        String fromBlockName = null;
        int fromColumnIndex = -1;
        // The loop runs exactly twice: slotIndex 0 validates the from slot and 1 validates the to
        // slot. Any failed check returns empty at once, with a debug message that names which
        // position failed.
        for (String slot : Arrays.asList(inFromSlot, inToSlot)) {
            String debugPositionName = ++slotIndex == 0 ? "From" : "To";
            String binSlotName = XpsYardModel.getBinNameForSlot(slot);
            IXpsYardBin yardBin = yardModel.getBin(binSlotName);
            if (yardBin == null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("%s position %s is not a valid bin", debugPositionName, slot));
                }
                return Optional.empty();
            } else if (yardBin.isLogicalBlock()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("%s position %s is a logical block", debugPositionName, slot));
                }
                return Optional.empty();
            } else if (!yardBin.isChassisBin()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("%s position %s is not a chassis bin", debugPositionName, slot));
                }
                return Optional.empty();
            } else if (!(yardBin instanceof XpsYardStack)) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("%s position %s is not a yard Stack", debugPositionName, slot));
                }
                return Optional.empty();
            } else {
                IXpsYardBlock block = yardBin.getBlock();
                // block type 3 is the wheeled block type
                if (block == null || 3 != block.getBlockType()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("%s block is not wheeled", debugPositionName));
                    }
                    return Optional.empty();
                }

                String blockName = block.getBlockName();
                if (StringUtils.isEmpty(blockName)) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("%s block is empty for %s", debugPositionName, slot));
                    }
                    return Optional.empty();
                }

                XpsYardStack stack = (XpsYardStack) yardBin;
                // The from stack's block name and column are kept so that the second pass can
                // compare against them.
                if (slotIndex == 0) {
                    // stash the from position values
                    fromBlockName = blockName;
                    fromColumnIndex = stack.getStackColumnIndex();
                } else {
                    // compare block names
                    if(!blockName.equalsIgnoreCase(fromBlockName)) {
                        if(LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("From block %s and to Block %s are not the same", fromBlockName, blockName));
                        }
                        return Optional.empty();
                    }
                    // valid From and to locations
                    return Optional.of(stack.getStackColumnIndex() - fromColumnIndex);
                }
            }
        }

        // The second pass of the loop always returns, so this is reached only if the loop ended
        // without one.
        LOGGER.error("Logically impossible statement reached");
        return Optional.empty();
    }

    /**
     * Orders the two indexes into an inclusive lower and higher bound, whatever the direction of
     * travel. Example: 12 and 5 become the range 5 to 12. The scan runs on a new handler built
     * from the same context.
     */
    private boolean isMenWorkingSetInPartialRange(WorkInstruction inWorkInstruction,
                                                  int inToIndex,
                                                  int inFromIndex,
                                                  List<AbstractXpsYardSection> inSections) {
        int higherRange;
        int lowerRange;
        if(inFromIndex <= inToIndex) {
            higherRange = inToIndex;
            lowerRange = inFromIndex;
        } else {
            higherRange = inFromIndex;
            lowerRange = inToIndex;
        }

        PositionHandler positionHandler = new PositionHandler(_context);
        return positionHandler.isMenWorkingSetInRange(inWorkInstruction, higherRange, lowerRange, inSections);
    }

    @Nullable
    private IXpsYardBlock getAscBlock(@NotNull IXpsYardSection inFromSection, @NotNull IXpsYardSection inToSection) {
        IXpsYardBlock fromBlock = inFromSection.getBlock();
        IXpsYardBlock toBlock = inToSection.getBlock();
        if (fromBlock == null) {
            return null;
        }
        if (toBlock == null) {
            return null;
        }
        if (fromBlock.isTransferZone() && toBlock.isTransferZone()) {
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Move is from TZ %s to TZ %s, not checking men working", inFromSection.toString(), inToSection.toString()));
            }
            return null;
        }
        return fromBlock.isTransferZone() ? toBlock : fromBlock;
    }

    @Nullable
    private IXpsYardSection getSection(@NotNull String inPosition) {
        IXpsYardBin bin = Ecn4Util.getBin(inPosition, _context);
        XpsYardStack stack = bin instanceof XpsYardStack ? (XpsYardStack) bin : null;
        if (stack == null) {
            LOGGER.warn(String.format("stack for position %s is null, returning null", inPosition));
            return null;
        }
        IXpsYardSection section = stack.getSection();
        if (section == null) {
            LOGGER.warn(String.format("section for position %s is null, returning null", inPosition));
            return null;
        }
        IXpsYardBlock block = section.getBlock();
        if (block == null) {
            LOGGER.warn(String.format("block for position %s is null, returning null", inPosition));
            return null;
        }
        return section;
    }

    /**
     * Maps a section to a row of the block. A non-transfer-zone block gives the section's own row.
     * A transfer zone with an association record gives one row past the high or low end of the
     * block. A transfer zone without a record falls back to its own section row, and a missing
     * block gives the block's first row.
     */
    private int getIndex(@NotNull XpsStackBlock inAscBlock, @NotNull IXpsYardSection inFromSection, @NotNull IXpsTransferZoneAssociationManager inTzAssocManager) {
        XpsStackBlock fromBlock = (XpsStackBlock) inFromSection.getBlock();
        if (fromBlock != null) {
            if (!fromBlock.isTransferZone()) {
                return inFromSection.getSectionRowIndex();
            } else {
                IXpsTransferZoneAssociation fromRecord = inTzAssocManager.getRecord(fromBlock);
                if (fromRecord == null) {
                    LOGGER.warn(String.format("Could not find startRecord %s", inFromSection.toString()));
                    return inFromSection.getSectionRowIndex();
                } else {
                    if (fromRecord.isHigh()) {
                        return inAscBlock.getLastRow() + 1;
                    } else {
                        return inAscBlock.getFirstRow() - 1;
                    }
                }
            }
        } else {
            LOGGER.warn(String.format("FromBlock was null for %s returning ASC first row %s", inFromSection.toString(), inAscBlock.toString()));
            return inAscBlock.getFirstRow();
        }
    }

    /**
     * Both bounds are inclusive, and sections outside them are skipped. The first stack reported
     * with men working ends the scan with true and logs the rejected work instruction. An empty
     * section list gives false.
     */
    public boolean isMenWorkingSetInRange(@NotNull WorkInstruction inWorkInstruction, int inHigherRange, int inLowerRange, @NotNull List<AbstractXpsYardSection> inSections) {
        StackStatusHandler stackStatusHandler = new StackStatusHandler(_context);
        for (IXpsYardSection yardSection : inSections) {
            int unladenSectionIndex = yardSection.getSectionRowIndex();
            if (unladenSectionIndex <= inHigherRange && unladenSectionIndex >= inLowerRange) {
                List<AbstractXpsYardStack> stacks = ((AbstractXpsYardSection) yardSection).getStacks();
                for (IXpsYardStack yardStack : stacks) {
                    AbstractXpsYardStack absYardStack = (AbstractXpsYardStack) yardStack;
                    if (stackStatusHandler.areMenWorking(absYardStack)) {
                        LOGGER.warn(String.format("...rejecting %s: men are working in che travel range", inWorkInstruction.toLogString()));
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Here we attempt to find the correct position given the request. We accept the TKPS first. Adjust it, if it's not a
     * valid one. If there are none, check the PDS
     *
     * @param inXmlRdtPosition the request wrapper
     * @return valid or "0"
     */
    @NotNull
    public static String getPositionOnCarriageFromRequest(XmlRdtPosition inXmlRdtPosition) {

        // A blank truck position is normalised to null, so the fallback checks below treat blank
        // and missing the same way.
        String positionOntruck = StringUtils.isNotBlank(inXmlRdtPosition.getPositionOnTruck()) ? inXmlRdtPosition.getPositionOnTruck() : null;

        XmlRdtJposType rdtJposType = inXmlRdtPosition.getJobPositionEnum();

        // A numeric truck position is resolved first, and its result is accepted only when it is
        // not "0".
        if (StringUtils.isNotBlank(positionOntruck) && StringUtils.isNumeric(positionOntruck)) {
            final String validatedTruckPosition = XmlRdtJposType.getPositionFromPositionType(positionOntruck);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("PDS request and truck position value %s and resolved tkps %s", positionOntruck, validatedTruckPosition));
            }

            if (!"0".equals(validatedTruckPosition)) {
                return validatedTruckPosition;
            }
        }

        // This is reached by a non-numeric truck position, or by a numeric one that resolved to
        // "0". The value is resolved again, and a blank result becomes "0".
        if (StringUtils.isNotBlank(positionOntruck)) {
            final String customPositionOntruck = XmlRdtJposType.getPositionFromPositionType(positionOntruck);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("PDS request has truck position value %s  and custom truck position %s", positionOntruck, customPositionOntruck));
            }
            if (StringUtils.isBlank(customPositionOntruck)) {
                return "0";
            } else {
                return customPositionOntruck;
            }
        }

        // The job position type is consulted only when no non-blank truck position was given,
        // because the branch above returns for every non-blank value.
        if (rdtJposType != null) {
            final String tkpsFromJposType = XmlRdtJposType.getTkpsFromJposType(rdtJposType);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("PDS request has truck position value %s  and jpos truck position %s", positionOntruck, tkpsFromJposType));
            }
            if (StringUtils.isBlank(tkpsFromJposType)) {
                return "0";
            } else {
                return tkpsFromJposType;
            }
        }

        return "0";
    }

    @NotNull
    private final IEcn4Context _context;
    private static final Logger LOGGER = Logger.getLogger(PositionHandler.class);
}
