/*
 * Works out which containers must be shifted before a CHE can fetch a target container from one
 * yard section, and how crowded the approaches to a slot are. `init` scans the section once into
 * two column-by-tier matrices (occupancy flags and tier heights) and fixes the entry and exit
 * columns from the roadway, access and traffic-flow settings. `createShiftList` then does the
 * following in order: it validates the target, picks up a put column from the target's next work
 * instruction, adds the shifts on the path to that put column, chooses the cheaper exit, adds the
 * shifts on the exit row, and adds the containers above the target. `buildIngressString` reuses
 * the same matrices to report the best entry side and the highest tier seen from each side. `init`
 * must run before any other method, because every calculation reads the matrices and column fields
 * it fills.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.api.IPositionable;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.api.IXpsYardSection;
import com.talbero.xpscache.yardmodel.api.IXpsYardStack;
import com.talbero.xpscache.yardmodel.impl.XpsYardSection;
import com.talbero.xpscache.yardmodel.impl.XpsYardStack;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class provides logical functionalities necessary for ECN4 Yard Shifts.
 */
public class YardShiftCalculator extends AbstractYardShiftCalculator {
    /**
     * Sentinel for `_putColumn` meaning no put slot in this section is known.
     * `examineInterveningStacks` treats it as zero shifts with an "X" tier, and `addShiftExitRow`
     * skips it because it is negative.
     */
    public static final Long PUT_NOT_IN_FETCH_ROW = -2L;
    /**
     * Occupancy flags stored at tier index 1 of `_yardShiftOccupancyMatrixType`: -1 for a column
     * with no stack and 2 for a stack blocked by an impediment. Real occupied tiers hold 1, so the
     * flag never counts as a container.
     */
    public static final int NIL_STACK_FLAG = -1;
    public static final int BLOCKED_STACK_FLAG = 2;

    /**
     * First value returned by `buildIngressString`: LOW when the best entry column is the
     * section's first column, HIGH otherwise.
     */
    public static final String INGRESS_HIGH = "HIGH";
    public static final String INGRESS_LOW = "LOW";
    /**
     * Prefixes joined to a tier number in the tier access string, such as "L5" or "H4". "X"
     * replaces the number when the path crosses a blocked stack.
     */
    public static final String INGRESS_PREFIX_H = "H";
    public static final String INGRESS_PREFIX_L = "L";
    public static final String INGRESS_IS_BLOCKED = "X";

    /**
     * Keys of the map built by `findBestEntry` and read by `buildIngressString`.
     */
    public static final String BEST_ENTRY_COLUMN = "BEST_ENTRY";
    public static final String ENTRY_COLUMN_OPTIONAL = "ENTRY_COL_OPTIONAL";
    public static final String IS_BLOCKED = "IS_BLOCKED";


    private static final Logger LOGGER = Logger.getLogger(YardShiftCalculator.class);

    /**
     * Created in `init` and used to read a container's tier during validation and shift listing.
     */
    ContainerHandler _containerHandler;

    /**
     * Column of the put stack in this section, or `PUT_NOT_IN_FETCH_ROW`. It is set to the
     * sentinel in `initializeInternalVars` and replaced only by
     * `determinePutColumnContainerToSlot`.
     */
    @NotNull
    private Long _putColumn;
    /**
     * Exit columns. The second one is -1 unless the section can be left from both ends, and -1
     * makes `examineInterveningStacks` return `Long.MAX_VALUE` shifts for that side.
     */
    @NotNull
    private Long _exitColumn1;
    @NotNull
    private Long _exitColumn2;
    /**
     * Entry columns, following the same -1 convention as the exit columns; used only by the
     * ingress and best-entry calculations.
     */
    @NotNull
    private Long _entryColumn1;
    @NotNull
    private Long _entryColumn2;

    /**
     * Indexed `[column - firstColumn][tier]`. It holds 1 for an occupied tier, 0 for empty, and at
     * tier 1 a stack-level flag. Tier index 0 is never used.
     */
    private int[][] _yardShiftOccupancyMatrixType;
    /**
     * Summed equipment height of the containers in each occupied tier, read together with the
     * occupancy matrix to measure stack heights.
     */
    private int[][] _yardShiftHeightMatrixType;


    /**
     * Sizes both matrices from the section's last column and last tier, then fills them. Every
     * later call depends on this having run for the current section.
     */
    @Override
    public void init() {
        XpsYardSection xpsYardSection = getYardSection();
        _yardShiftOccupancyMatrixType = new int[xpsYardSection.getLastColumn() + 1][xpsYardSection.getLastTier() + 1];
        _yardShiftHeightMatrixType = new int[xpsYardSection.getLastColumn() + 1][xpsYardSection.getLastTier() + 1];
        _containerHandler = new ContainerHandler(getContext());
        initializeInternalVars();
    }


    /**
     * This Method serves as a preparatory loop where the Section / Sub Section that we will iterate
     * over, is analyzed to derive the final stack position and to determine the IN & OUT column
     * position in the Section / Sub Section, reference used for calculating SHIFTS.
     */
    private void initializeInternalVars() {

        // Each scan starts with no put column; `createShiftList` may set one later.
        setPutColumn(PUT_NOT_IN_FETCH_ROW);
        IEcn4Context context = getContext();
        StackStatusHandler stackStatusHandler = new StackStatusHandler(context);
        XpsYardSection xpsYardSection = getYardSection();
        // Walks every column of the section once, so each matrix row describes the section as it
        // stands at this moment.
        for (int column = xpsYardSection.getFirstColumn(); column <= xpsYardSection.getLastColumn(); column++) {
            int columnIndex = column - xpsYardSection.getFirstColumn();
            XpsYardStack stack = (XpsYardStack) xpsYardSection.getStack(column);
            // A missing or blocked stack gets only the tier-1 flag and no heights, so path walks
            // stop or report blocked at that column.
            if (stack == null) {
                _yardShiftOccupancyMatrixType[columnIndex][1] = NIL_STACK_FLAG;
            } else if (stackStatusHandler.isBlockedByImpediment(stack)) {
                _yardShiftOccupancyMatrixType[columnIndex][1] = BLOCKED_STACK_FLAG;
            } else {

                // Only stowed tiers are visited, so empty tiers stay 0 in both matrices.
                StowedTierIterator stowedTierFwdIterator = StowedTierIterator.createUpwardIterator(stack, Container.class, context);
                while (stowedTierFwdIterator.hasUp()) {
                    StowedTier theTier = stowedTierFwdIterator.up();
                    long compoundHeight = 0;
                    // All containers sharing a tier are summed; for example, two containers of
                    // height 259 in one tier store 518 for that tier.
                    for (IPositionable positionable : theTier.getContents()) {
                        Container cntr = (Container) positionable;
                        _yardShiftOccupancyMatrixType[columnIndex][theTier.getTier()] = 1;
                        compoundHeight = compoundHeight + cntr.getEquipmentHeight();
                    }
                    // The long sum is narrowed to int to fit the height matrix.
                    _yardShiftHeightMatrixType[columnIndex][theTier.getTier()] = (int) compoundHeight;
                }
            }
        }

        _exitColumn1 = (long) xpsYardSection.getFirstColumn();
        _exitColumn2 = -1L;
        _entryColumn1 = (long) xpsYardSection.getFirstColumn();
        _entryColumn2 = -1L;

        IXpsYardBlock block = xpsYardSection.getBlock();

        // The first matching rule wins. A roadway at either end fixes both sides to that end; a
        // blocked end forces use of the other end; otherwise the block's traffic flow decides. In
        // each of these cases only one side is used and the second column stays -1.
        if (xpsYardSection.getRoadwayColumn() == xpsYardSection.getFirstColumn()) {
            _exitColumn1 = (long) xpsYardSection.getFirstColumn();
            _exitColumn2 = -1L;
            _entryColumn1 = (long) xpsYardSection.getFirstColumn();
            _entryColumn2 = -1L;

        } else if (xpsYardSection.getRoadwayColumn() == xpsYardSection.getLastColumn()) {
            _exitColumn1 = (long) xpsYardSection.getLastColumn();
            _exitColumn2 = -1L;
            _entryColumn1 = (long) xpsYardSection.getLastColumn();
            _entryColumn2 = -1L;

        } else if (xpsYardSection.isAccessBlockedAtLastColumn()) {
            _exitColumn1 = (long) xpsYardSection.getFirstColumn();
            _exitColumn2 = -1L;
            _entryColumn1 = (long) xpsYardSection.getFirstColumn();
            _entryColumn2 = -1L;

        } else if (xpsYardSection.isAccessBlockedAtFirstColumn()) {
            _exitColumn1 = (long) xpsYardSection.getLastColumn();
            _exitColumn2 = -1L;
            _entryColumn1 = (long) xpsYardSection.getLastColumn();
            _entryColumn2 = -1L;

        } else if (IXpsYardBlock.BLOCK_TRAFFIC_FLOW_LOGICAL.equals(block.getTrafficFlow())) {
            _exitColumn1 = (long) xpsYardSection.getLastColumn();
            _exitColumn2 = -1L;
            _entryColumn1 = (long) xpsYardSection.getFirstColumn();
            _entryColumn2 = -1L;

        } else if (IXpsYardBlock.BLOCK_TRAFFIC_FLOW_ANTI_LOGICAL.equals(block.getTrafficFlow())) {
            _exitColumn1 = (long) xpsYardSection.getFirstColumn();
            _exitColumn2 = -1L;
            _entryColumn1 = (long) xpsYardSection.getLastColumn();
            _entryColumn2 = -1L;

        } else {
            _exitColumn1 = (long) xpsYardSection.getFirstColumn();
            _exitColumn2 = (long) xpsYardSection.getLastColumn();
            _entryColumn1 = (long) xpsYardSection.getFirstColumn();
            _entryColumn2 = (long) xpsYardSection.getLastColumn();
        }
    }


    /**
     * Examine stacks between a given fetch column and any specified column
     *
     * @param inFetchColumn          the column of the container being fetched
     * @param inTryExitColumn        the column to reach
     * @param inMaxLiftOverStackHeight CHE lift over height
     * @return number of shifts, highest intervening stack height and highest occupied tier ("X" when blocked)
     */
    private TripleValue<Long, Long, String> examineInterveningStacks(@NotNull Long inFetchColumn, @NotNull Long inTryExitColumn, @NotNull Long inMaxLiftOverStackHeight) {


        // Stays `Long.MAX_VALUE` when the try column is not positive (for example the -1 second
        // exit), so an absent side can never win a comparison.
        long interveningShifts = Long.MAX_VALUE;
        long highestStackHeight = 0;
        long maxOccupiedTier = 0;
        XpsYardSection xpsYardSection = getYardSection();
        IXpsYardBlock block = xpsYardSection.getBlock();

        // No put column, or a wheeled block, costs nothing and reports the tier as "X".
        if (inTryExitColumn.equals(PUT_NOT_IN_FETCH_ROW) || block.isWheeled()) {
            interveningShifts = 0;

            return new TripleValue<>(interveningShifts, highestStackHeight, INGRESS_IS_BLOCKED);
        } else if (inTryExitColumn > 0) {
            interveningShifts = 0;

            long fmCol;
            long toCol;
            long columnIncrement;
            // The walk starts at the column next to the fetch column and moves toward the try
            // column, stepping -1 or +1.
            if (inTryExitColumn < inFetchColumn) {
                fmCol = inFetchColumn - 1;
                toCol = inTryExitColumn;
                columnIncrement = -1L;
            } else if (inTryExitColumn > inFetchColumn) {
                fmCol = inFetchColumn + 1;
                toCol = inTryExitColumn;
                columnIncrement = 1L;
            } else {
                return new TripleValue<>(interveningShifts, highestStackHeight, String.valueOf(maxOccupiedTier));
            }

            // One step is subtracted first because the do-while adds the increment before each
            // visit, so `fmCol` is the first column examined and `toCol` is included.
            long column = fmCol - columnIncrement;
            do {
                column += columnIncrement;
                Long columnIndex = column - xpsYardSection.getFirstColumn();
                // A column without a stack ends the walk but keeps the shifts already counted.
                if (_yardShiftOccupancyMatrixType[columnIndex.intValue()][1] == NIL_STACK_FLAG) {
                    break;
                }

                // A blocked stack makes the whole path impassable; `maxOccupiedTier` set to
                // `MAX_VALUE` is turned into "X" at the end.
                if (_yardShiftOccupancyMatrixType[columnIndex.intValue()][1] == BLOCKED_STACK_FLAG) {
                    interveningShifts = Long.MAX_VALUE;
                    maxOccupiedTier = Long.MAX_VALUE;
                    break;
                }

                long shiftsInThisStack = 0;
                long stackHeight = 0;
                // Heights accumulate from tier 1 upward, and each occupied tier whose running
                // total exceeds the lift-over height needs a shift. With a lift-over of 500 and
                // tiers of 259 each, the totals are 259, 518 and 777, giving 2 shifts.
                for (int tier = 1; tier <= xpsYardSection.getLastTier(); tier++) {
                    if (_yardShiftOccupancyMatrixType[columnIndex.intValue()][tier] == 1) {
                        stackHeight = stackHeight + Math.abs(_yardShiftHeightMatrixType[columnIndex.intValue()][tier]);
                        if (stackHeight > inMaxLiftOverStackHeight) {
                            shiftsInThisStack += 1;
                        }
                        if (maxOccupiedTier < tier) {
                            maxOccupiedTier = tier;
                        }
                    }
                }
                interveningShifts += shiftsInThisStack;
                // The height reported is that of the tallest stack crossed, not the sum over
                // stacks.
                if (stackHeight > highestStackHeight) {
                    highestStackHeight = stackHeight;
                }
            } while (column != toCol);
        }

        if (maxOccupiedTier == Long.MAX_VALUE) {
            return new TripleValue<>(interveningShifts, highestStackHeight, INGRESS_IS_BLOCKED);
        }
        return new TripleValue<>(interveningShifts, highestStackHeight, String.valueOf(maxOccupiedTier));
    }


    /**
     * Find the best exit path considering the shifts cost for the exit columns right and left
     *
     * @param inChe              Che needs shift list
     * @param inFetchColumn          The column position of the container
     * @param inHeightOfCntrBeingFetched The Height of the container Being Fetch in CM
     * @return  Best Exit Column, Number of Shifts, Max Stack Height
     */
    private TripleValue<Long, Long, Long> findBestExit(@NotNull Che inChe, @NotNull Long inFetchColumn, @NotNull Long inHeightOfCntrBeingFetched) {
        Long liftOverHeightCM = getCheLiftOverHeight(inChe);
        CheKind cheKind = inChe.getCheKindEnum();

        // The put path always uses the lift-over height reduced by the fetched container. The exit
        // sides use the full lift-over height only when a put column is known.
        Long carryOverStackHeight = liftOverHeightCM;
        Long carryOverStackHeight3 = Math.max(0, liftOverHeightCM - inHeightOfCntrBeingFetched);
        if (getPutColumn().equals(PUT_NOT_IN_FETCH_ROW)) {
            carryOverStackHeight = Math.max(0, liftOverHeightCM - inHeightOfCntrBeingFetched);
        }
        // A FORK may carry nothing over any stack on the exit sides, so every occupied tier there
        // counts as a shift.
        if (cheKind == CheKind.FORK) {
            carryOverStackHeight = 0L;
        }

        // Shifts and height on the path to the put column. This cost applies to both exit sides
        // and is merged in below.
        TripleValue<Long, Long, String> result = examineInterveningStacks(inFetchColumn,
                getPutColumn(), carryOverStackHeight3);


        Long shiftsInDirection3 = result.getFirst();
        Long highestStack3 = result.getSecond();

        result = examineInterveningStacks(inFetchColumn,
                _exitColumn1, carryOverStackHeight);
        Long shiftsInDirection1 = result.getFirst();
        Long highestStack1 = result.getSecond();

        result = examineInterveningStacks(inFetchColumn, _exitColumn2, carryOverStackHeight);
        Long shiftsInDirection2 = result.getFirst();
        Long highestStack2 = result.getSecond();


        // Each side's cost becomes the worse of its own exit path and the put path, because both
        // paths must be cleared.
        highestStack1 = Math.max(highestStack1, highestStack3);
        highestStack2 = Math.max(highestStack2, highestStack3);

        shiftsInDirection1 = Math.max(shiftsInDirection1, shiftsInDirection3);
        shiftsInDirection2 = Math.max(shiftsInDirection2, shiftsInDirection3);

        Long bestExitColumn;
        Long numberOfExitShifts;
        Long highestStackHeight;
        // The fewer shifts wins, and a tie goes to exit column 1 at this point.
        if (shiftsInDirection2 < shiftsInDirection1) {
            bestExitColumn = _exitColumn2;
            numberOfExitShifts = shiftsInDirection2;
            highestStackHeight = highestStack2;
        } else {
            bestExitColumn = _exitColumn1;
            numberOfExitShifts = shiftsInDirection1;
            highestStackHeight = highestStack1;
        }


        // On equal shifts the lower crossing wins if a second exit exists: for example, 2 shifts
        // each with heights 800 versus 600 selects exit 2.
        if (shiftsInDirection1.equals(shiftsInDirection2) && _exitColumn2 > 0 && highestStack2 < highestStack1) {
            bestExitColumn = _exitColumn2;
            numberOfExitShifts = shiftsInDirection2;
            highestStackHeight = highestStack2;
        }

        return new TripleValue<>(bestExitColumn, numberOfExitShifts, highestStackHeight);
    }


    /**
     * Method to find the PH Bin Entry columns with best shifts left for the side left & right
     *
     * @param inTargetColumn  The target slot that you want to access
     * @param inClearanceHeight The forklift clearance height
     * @return map with the best entry column, whether the entry column is optional and whether access is blocked
     */
    private Map<String, Object> findBestEntry(@NotNull Long inTargetColumn, @NotNull Long inClearanceHeight) {
        Map<String, Object> values = new HashMap<>();

        boolean isEntryColumnOptional = false;

        // True only when both entry columns are set, which happens only in the two-ended case of
        // `initializeInternalVars`.
        Boolean canEnterEitherSide = _entryColumn1 > 0 && _entryColumn2 > 0;

        TripleValue<Long, Long, String> result = examineInterveningStacks(inTargetColumn, _entryColumn1, inClearanceHeight);

        Long shiftsInDirection1 = result.getFirst();
        if (shiftsInDirection1 == null) {
            shiftsInDirection1 = Long.MAX_VALUE;
        }

        Long shiftsInDirection2 = Long.MAX_VALUE;

        if (canEnterEitherSide) {
            result = examineInterveningStacks(inTargetColumn, _entryColumn2, inClearanceHeight);
            shiftsInDirection2 = result.getFirst();
            if (shiftsInDirection2 == null) {
                shiftsInDirection2 = Long.MAX_VALUE;
            }
        }

        Long bestEntryColumn;


        // With one entry side, `shiftsInDirection2` stays `MAX_VALUE`, so entry 1 is chosen; on a
        // tie entry 1 also wins.
        if (shiftsInDirection1 <= shiftsInDirection2) {
            bestEntryColumn = _entryColumn1;
        } else {
            bestEntryColumn = _entryColumn2;
        }
        // Optional means both sides exist and neither path crosses a blocked stack.
        if (canEnterEitherSide && shiftsInDirection1 < Long.MAX_VALUE && shiftsInDirection2 < Long.MAX_VALUE) {
            isEntryColumnOptional = true;
        }
        values.put(BEST_ENTRY_COLUMN, bestEntryColumn);
        values.put(ENTRY_COLUMN_OPTIONAL, isEntryColumnOptional);
        // True when entry 2 was chosen, or when both sides exist and either one is blocked or side
        // 1 is strictly cheaper. With a single side this is false (entry 1 chosen,
        // `canEnterEitherSide` false).
        values.put(IS_BLOCKED, bestEntryColumn.longValue() == _entryColumn2 || (canEnterEitherSide && (shiftsInDirection1 == Long.MAX_VALUE || shiftsInDirection2 == Long.MAX_VALUE || shiftsInDirection1 < shiftsInDirection2)));

        return values;
    }


    /**
     * Method to get the Height of Che in CenterMeter
     *
     * @param inChe Che object
     * @return Long
     */
    private Long getCheLiftOverHeight(Che inChe) {
        // The maximum height is multiplied by 10 to give the value used as the lift-over height;
        // FORK and REACHSTACKER get 0, so any occupied tier exceeds it.
        CheKind cheKind = inChe.getCheKindEnum();
        if (cheKind != CheKind.FORK && cheKind != CheKind.REACHSTACKER) {
            return inChe.getMaximumHeight() * 10L;
        }
        return 0L;
    }

    /**
     * Method to create the INGRESS string
     *
     * @param inTargetColumn  the column of the target slot
     * @param inClearanceHeight  the clearance height
     * @return  Return Ingress Sting to be updated on UI
     */
    @Override
    @Nullable
    public DoubleValue<String, String> buildIngressString(@NotNull Long inTargetColumn, @NotNull Long inClearanceHeight) {

     /*
        Returns the best entry side (LOW / HIGH) and the highest occupied tier seen from each
        accessible side, e.g. H4, L4 or L5H4. Both values are null when access is not blocked.
     */
        Map<String, Object> values = findBestEntry(inTargetColumn, inClearanceHeight);
        String ingress = null;

        Boolean isBlocked = (Boolean) values.get(IS_BLOCKED);

        // Only when the best-entry map flags the slot does the side and the per-side tier string
        // get built.
        if (isBlocked) {
            Long foundBestEntryColumn = (Long) values.get(BEST_ENTRY_COLUMN);
            XpsYardSection xpsYardSection = getYardSection();
            int firstColumn = xpsYardSection.getFirstColumn();
            if (foundBestEntryColumn.longValue() == firstColumn) {
                ingress = INGRESS_LOW;
            } else {
                ingress = INGRESS_HIGH;
            }
            return new DoubleValue<>(ingress, buildtierAccessIngressString(inTargetColumn, inClearanceHeight));
        }
        return new DoubleValue<>(ingress, ingress);
    }


    private String buildtierAccessIngressString(@NotNull Long inTargetColumn, @NotNull Long inClearanceHeight) {

        // Builds the tier part of the ingress: for each entry column that is set, "L" if it is the
        // first column, otherwise "H", plus the highest occupied tier on the path (or "X").
        Boolean canEnterEitherSide = _entryColumn1 > 0 && _entryColumn2 > 0;
        String ingressL = null;
        String ingressH = null;
        String maxTierCol1Str;
        String maxTierCol2Str;
        XpsYardSection xpsYardSection = getYardSection();
        int firstColumn = xpsYardSection.getFirstColumn();
        // The third value of the result is the highest occupied tier crossed on the way to entry
        // column 1, or "X" if that path is blocked.
        TripleValue<Long, Long, String> result = examineInterveningStacks(inTargetColumn, _entryColumn1, inClearanceHeight);
        maxTierCol1Str = result.getThird();
        if (_entryColumn1 > 0) {
            if (_entryColumn1 == firstColumn) {
                ingressL = INGRESS_PREFIX_L + maxTierCol1Str;
            } else {
                ingressH = INGRESS_PREFIX_H + maxTierCol1Str;
            }
        }
        result = examineInterveningStacks(inTargetColumn, _entryColumn2, inClearanceHeight);
        maxTierCol2Str = result.getThird();

        if (_entryColumn2 > 0) {
            if (_entryColumn2 == firstColumn) {
                ingressL = INGRESS_PREFIX_L + maxTierCol2Str;
            } else {
                ingressH = INGRESS_PREFIX_H + maxTierCol2Str;
            }
        }

        // With both sides, the low part precedes the high part, for example "L5" and "H4" give
        // "L5H4". With one side, whichever part was set is returned.
        if (canEnterEitherSide) {

            return ingressL + ingressH;
        } else {
            if (ingressL != null) {
                return ingressL;
            }
        }
        return ingressH;

    }


    /**
     * Add ALL shifts that specifically must be done to clear a path to the exit.
     * It considers also required shifts to put the container in another section model
     * Does not check if a shift can be done
     *
     * @param inOutShiftList      the current shifts list
     * @param inChe             the Che to consider its lift over height
     * @param inMaxLiftOverHeight  the lift over height
     * @param inColumn          the column to check and add shifts to the list
     * @param inTargetColumn        the column of the target container
     * @param inTargetTier          the tier of the target container
     */
    public void addShiftsBlockingExit(@NotNull Che inChe, @NotNull Long inTargetTier, @NotNull Long inTargetColumn, @NotNull Long inColumn, @NotNull Long inMaxLiftOverHeight, @NotNull Set<Container> inOutShiftList) {

        // Lists containers to shift in one column. Nothing is added when the yard model or the
        // stack is missing.
        IEcn4Context context = getContext();
        IXpsYardModel xpsYardModel = context.getStorageIndexManager().getYardModel();
        if (null == xpsYardModel) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Yard model not defined.");
            }

            return;
        }

        XpsYardSection xpsYardSection = getYardSection();
        IXpsYardStack iStack = xpsYardSection.getStack(inColumn.intValue());
        if (null == iStack) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Stack for column " + inColumn + " is null");
            }

            return;
        }


        XpsYardStack stack = (XpsYardStack) iStack;
        // The section's `getStack` takes the column number, while the matrices take the offset
        // from the first column.
        int columnIndex = inColumn.intValue() - xpsYardSection.getFirstColumn();
        int lowestTierToStrip = 1;
        long stackHeight = 0;
        // Finds the lowest tier at which the running stack height first exceeds the allowed
        // lift-over height. Empty tiers add nothing.
        for (; lowestTierToStrip <= xpsYardSection.getLastTier(); lowestTierToStrip++) {
            if (_yardShiftOccupancyMatrixType[columnIndex][lowestTierToStrip] == 1) {
                stackHeight = stackHeight + Math.abs(_yardShiftHeightMatrixType[columnIndex][lowestTierToStrip]);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Column: " + columnIndex + " lowestTier: " + lowestTierToStrip + " is occupied");
                }

                if (stackHeight > inMaxLiftOverHeight) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Column: " + columnIndex + " lowestTier: " + lowestTierToStrip + " is over liftover height");
                    }
                    break;
                }
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Column: " + columnIndex + " lowestTier: " + lowestTierToStrip + " is empty");
                }
            }
        }

        // The loop ran past the top without a break, so the whole stack can be carried over and
        // nothing is added.
        if (lowestTierToStrip > xpsYardSection.getLastTier()) {
            return;
        }

        // Works from the top down, so containers are added in the order they would be lifted off.
        StowedTierIterator stowedTierRevIterator = StowedTierIterator.createDownwardIterator(stack, Container.class, context);
        while (stowedTierRevIterator.hasDown()) {
            StowedTier theTier = stowedTierRevIterator.down();
            // Stops at the first tier below the strip tier, or at a tier the escape rule excludes;
            // tiers below it are not examined.
            if (theTier.getTier() < lowestTierToStrip || isTheTierShouldBeEscapedFromShifts(inChe, inTargetTier, inTargetColumn, inColumn, theTier.getTier())) {
                return;
            } else {
                for (IPositionable positionable : theTier.getContents()) {
                    Container cntr = (Container) positionable;
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("theTier: " + theTier.getTier() + " lowestTier:" + lowestTierToStrip + " tTier " + inTargetTier + " shift added " + cntr.toLogString());
                    }
                    addValidIntruders(inChe, cntr, inOutShiftList);
                }
            }
        }
    }

    /*
     * Method checking if some special actions required by customer make this slot uncomputable
     * example, special rehandles restriction
     */
    protected boolean isTheTierShouldBeEscapedFromShifts(@NotNull Che inChe, @NotNull Long inTargetTier, @NotNull Long inTargetColumn, @NotNull Long inColumn, int inTier) {
        // Only a REACHSTACKER in the column next to the target skips tier 1. Returning true stops
        // `addShiftsBlockingExit` at that tier, and subclasses may override the rule.
        if (CheKind.REACHSTACKER.equals(inChe.getCheKindEnum())) {
            if (Math.abs(inTargetColumn - inColumn) == 1) {
                return inTier == 1;
            } else {
                return false;
            }
        }
        return false;
    }


    /**
     * Returns with the total container stacking height in the given stack
     *
     * @param inColumn the column of the stack
     * @return Long  Total Stacking Height
     */
    public Long getTargetContainerStackHeight(@NotNull Long inColumn) {
        // Returns 0 when there is no yard model, no stack, or the column is flagged as missing or
        // blocked; otherwise it returns the summed height of the occupied tiers.
        Long fetchContainerStackHeight = 0L;
        IEcn4Context context = getContext();
        IXpsYardModel xpsYardModel = context.getStorageIndexManager().getYardModel();
        if (null == xpsYardModel) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Yard model not defined.");
            }
            return fetchContainerStackHeight;
        }

        XpsYardSection xpsYardSection = getYardSection();
        IXpsYardStack iStack = xpsYardSection.getStack(inColumn.intValue());
        if (null == iStack) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Stack for column " + inColumn + " is null");
            }
            return fetchContainerStackHeight;
        }

        // From here on, `inColumn` holds the matrix offset rather than the column number.
        inColumn = inColumn - xpsYardSection.getFirstColumn();
        if (_yardShiftOccupancyMatrixType[inColumn.intValue()][1] == NIL_STACK_FLAG) {
            return fetchContainerStackHeight;
        }

        if (_yardShiftOccupancyMatrixType[inColumn.intValue()][1] == BLOCKED_STACK_FLAG) {
            return fetchContainerStackHeight;
        }

        long requiredStackHeight = 0;
        // The heights are added without `Math.abs`, unlike the path walks.
        for (int tier = 1; tier <= xpsYardSection.getLastTier(); tier++) {
            if (_yardShiftOccupancyMatrixType[inColumn.intValue()][tier] == 1) {
                requiredStackHeight = requiredStackHeight + _yardShiftHeightMatrixType[inColumn.intValue()][tier];
            }
        }

        if (requiredStackHeight > 0) {
            fetchContainerStackHeight = requiredStackHeight;
        }
        return fetchContainerStackHeight;
    }

    /**
     * Get a sorted list of shifts that are blocking a specified target container. The list will
     * be empty if no container needs to be moved for target container to be accessible to CHE,
     * either directly or indirectly via an intra-block transfer.
     *
     * @param inChe             Che needs shift list
     * @param inTargetContainer Required Container
     * @return TripleValue<Set < Container>, Long, Long>:
     * first - shift list
     * second - required stacking height
     * third - max lift over stacking height of shifts for exit
     */
    @Override
    @NotNull
    public TripleValue<Set<Container>, Long, Long> createShiftList(@NotNull final Che inChe, @NotNull Container inTargetContainer) {
        // A `LinkedHashSet` keeps the order in which shifts are added (put path, exit row, then
        // the target stack) and drops duplicates added by more than one step.
        Set<Container> rehandleContainerSet = new LinkedHashSet<>();
        IEcn4Context context = getContext();
        XpsYardSection xpsYardSection = getYardSection();

        IXpsYardModel xpsYardModel = context.getStorageIndexManager().getYardModel();
        final Long liftOverHeightCM = getCheLiftOverHeight(inChe);
        final Long fetchContainerHeight = (long) inTargetContainer.getPhysicalHeight(context);
        // Room left above stacks while carrying the target: a lift-over of 1500 and a container
        // height of 290 give 1210, and a negative result is floored to 0.
        final Long maxLiftOverStackHeight = Math.max(0, liftOverHeightCM - fetchContainerHeight);
        final String strSlot = inTargetContainer.getContainerPosition().getLocSlot();
        // A failed validation returns an empty set with null heights.
        TripleValue<Set<Container>, Long, Long> emptyToReturn = new TripleValue<>(rehandleContainerSet, null, null);

        if (!validateStack(xpsYardModel, xpsYardSection, inTargetContainer, strSlot)) return emptyToReturn;

        XpsYardStack targetStack = (XpsYardStack) xpsYardModel.getBinFromSlot(strSlot);
        Long targetTier = (long) _containerHandler.getTier(inTargetContainer);
        Long targetColumn = (long) targetStack.getStackColumnIndex();

        // Must run before the put-path and exit calculations, since both read `getPutColumn()`.
        determinePutColumnContainerToSlot(inTargetContainer, context, targetStack, xpsYardModel);

        DoubleValue<Long, Long> doubleValue = getPutStackInterMediateHeightPutColumnInSameModel(inChe, targetTier, fetchContainerHeight, maxLiftOverStackHeight, targetColumn, rehandleContainerSet);
        Long requiredPutStackingHeight = doubleValue.getFirst();
        Long maxIntermediateStackHeightCM = doubleValue.getSecond();


        // Missing values from the put-path step count as zero.
        if (maxIntermediateStackHeightCM == null) {
            maxIntermediateStackHeightCM = 0L;
        }
        if (requiredPutStackingHeight == null) {
            requiredPutStackingHeight = 0L;
        }

        // The third value of the best exit (the tallest stack crossed) raises the intermediate
        // height if it is higher.
        TripleValue<Long, Long, Long> resultBestExit = findBestExit(inChe, targetColumn, fetchContainerHeight);
        Long highestLiftOverStackHeight = resultBestExit.getThird();

        if (highestLiftOverStackHeight != null && maxIntermediateStackHeightCM < highestLiftOverStackHeight) {
            maxIntermediateStackHeightCM = highestLiftOverStackHeight;
        }

        // Uses the exit column chosen above, so the exit-row shifts match the reported height.
        addShiftExitRow(inChe, targetTier, resultBestExit, targetColumn, maxLiftOverStackHeight, liftOverHeightCM, rehandleContainerSet);

        // Containers above the target, and those sharing its tier, are added last.
        addShiftOfTargetIntermediateStack(inChe, inTargetContainer, targetStack, targetTier, rehandleContainerSet, context);

        Long requiredFetchStackingHeight = getTargetContainerStackHeight(targetColumn);

        // The height needed is the larger of the target's stack height and the put stack height
        // plus the container.
        Long requiredStackingHeight = Math.max(requiredFetchStackingHeight, requiredPutStackingHeight);

        // Straddle-block twins are removed after the list is complete.
        removeMyTwinFromShiftList(inTargetContainer, rehandleContainerSet);

        return new TripleValue<>(rehandleContainerSet, requiredStackingHeight, maxIntermediateStackHeightCM);
    }

    /**
     * There are corner cases where the shifts list may contain the twin of the target container.
     * This only happens on straddle blocks.
     * It is not necessary to de-twin them because when we re-handle one of them, the other is automatically removed.
     * Removing the 2nd twin from the shift list is just what we want to do. It avoids potential
     * issues with inviting the re-handle (we have a hard stop) again.
     *
     * @param inTargetContainer the target container
     * @param inRehandleList the shift list to clean up
     */

    private void removeMyTwinFromShiftList(@NotNull Container inTargetContainer, Set<Container> inRehandleList) {
        // Does nothing for an empty list, a target without a slot, or a non-straddle block. An
        // unknown bin is logged as an error and the method returns.
        WorkInstruction targetWI = null;
        IXpsYardBin bin = null;
        boolean isStraddleBlock = false;
        boolean isTwignCompanionAndCurrent = false;
        IEcn4Context context = getContext();

        if (inRehandleList == null || inRehandleList.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Empty re-handle List");
            }
            return;
        }

        String cntrPos = inTargetContainer.getLocSlot();
        if (cntrPos != null) {
            String binName = StorageIndex.getBinNameForSlot(cntrPos);

            bin = Ecn4Util.getBin(binName, getContext());

            if (bin == null) {
                LOGGER.error(String.format("Position >%s< is an unknown bin", cntrPos));
                return;
            }
        }
        // Block type 5 is treated as a straddle block; other block types keep the list unchanged.
        if (bin instanceof XpsYardStack) {
            XpsYardStack yardStack = (XpsYardStack) bin;
            XpsYardSection yardSection = (XpsYardSection) yardStack.getSection();
            // block type 5: straddle block
            isStraddleBlock = (yardSection.getBlock().getBlockType() == 5);
        }

        WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(context);


        if (isStraddleBlock) {
            Iterator<Container> iterator = inRehandleList.iterator();

            while (iterator.hasNext()) {
                Container container = iterator.next();
                targetWI = inTargetContainer.getActiveWorkInstruction(context);
                if (container != null) {
                    WorkInstruction workInstruction = container.getActiveWorkInstruction(context);
                    // Both work instructions must be twinned, with a `twinWith` of 'N' or 'P'.
                    isTwignCompanionAndCurrent = targetWI != null && workInstruction != null && (targetWI.getTwinWith().charValue() == 'N' || targetWI.getTwinWith().charValue() == 'P')
                            && (workInstruction.getTwinWith().charValue() == 'N' || workInstruction.getTwinWith().charValue() == 'P');
                    // The companion is compared by reference with the target's active work
                    // instruction, and the iterator's `remove` deletes the container safely during
                    // the loop.
                    if (isTwignCompanionAndCurrent && workInstructionHandler.getTwinCompanionForYardChe(workInstruction) == targetWI) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("Remove %s from the shift list", container.toString()));
                        }
                        iterator.remove();
                    }
                }

            }
        }
    }

    /**
     * Any failure makes `createShiftList` return the empty result. The checks are: yard model
     * present, bin found, block present, block not of type 3, target tier not 0, and the stack
     * belongs to this calculator's section.
     */
    private boolean validateStack(@Nullable IXpsYardModel inXpsYardModel, IXpsYardSection inIXpsYardSection, Container inTargetContainer, String inStrSlot) {
        if (null == inXpsYardModel) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("YSC::createShiftList returns empty shiftlist: null XpsYardModel %s ", inStrSlot));
            }
            return false;
        }
        IXpsYardBin bin = inXpsYardModel.getBinFromSlot(inStrSlot);
        if (bin == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("YSC::createShiftList returns empty shiftlist: null bin %s", inStrSlot));
            }
            return false;
        }
        IXpsYardBlock block = bin.getBlock();
        if (block == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("YSC::createShiftList: returns empty shiftList : null  block %s ", inStrSlot));
            }
            return false;
        }
        int blockType = block.getBlockType();
        // block type 3: wheeled block
        if (blockType == 3) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("YSC::createShiftList: returns empty shiftList : BlockType WHEELED for %s ", inStrSlot));
            }
            return false;
        }

        // A tier of 0 is rejected.
        int tier = _containerHandler.getTier(inTargetContainer);
        if (tier == 0) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("YSC::createShiftList: returns empty shiftList : target tier 0 for  %s ", inStrSlot));
            }
            return false;
        }
        XpsYardStack targetStack = (XpsYardStack) bin;
        // The matrices describe only this section, so a target in another section cannot be
        // evaluated.
        if (!targetStack.getParentSection().equals(inIXpsYardSection)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("YSC::createShiftList: returns empty shiftList : the Target section %s does not match the parent section %s returning empty rehandle list", inIXpsYardSection.toString(), targetStack.getParentSection().toString()));
            }
            return false;
        }
        return true;
    }


    /**
     * Adds the container to the shift list unless it is an imminent fetch of another CHE.
     *
     * @param inChe               the CHE the shift list is built for
     * @param inContainer              Required Container
     * @param inRehandleContainerList the shift list containing container
     */
    @NotNull
    private void addValidIntruders(@NotNull Che inChe, @NotNull Container inContainer, @NotNull Set<Container> inRehandleContainerList) {


        // A container whose next job belongs to another CHE that is empty at the row is left out,
        // so that CHE's imminent fetch is not shifted away.
        WorkInstruction workInstruction = inContainer.getNextWorkInstruction(getContext());
        WorkAssignment workAssignment = workInstruction == null ? null : workInstruction.getWorkExecution().getCheWorkAssignment();
        Che che = workAssignment == null ? null : workAssignment.getChe();
        boolean isImminentFetch = (che != null && JobStepStatus.EMPTY_AT_ROW == che.getECState().getJobStepStateEnum());
        if (isImminentFetch && !inChe.equalsByKey(che)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Excluding %s as an intruder because it is imminent Fetch by %s", inContainer.toLogString(), che.toLogString()));
            }
            return;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Adding %s as a valid intruder", inContainer.toLogString()));
        }

        // Adding the same container twice has no effect, because the target is a set.
        inRehandleContainerList.add(inContainer);
    }

    // We need nothing extra from the abstract class in our implementation:
    @Override
    @Nullable
    public Container getNextRehandle(@NotNull Che inChe, @NotNull Container inTargetContainer) {
        // Builds the full shift list on each call and returns its first element in insertion
        // order, or null when no shift is needed.
        TripleValue<Set<Container>, Long, Long> shiftResult = createShiftList(inChe, inTargetContainer);
        Set<Container> shiftSet = shiftResult.getFirst();
        Container returnContainer = null;

        if (shiftSet != null && !shiftSet.isEmpty()) {
            returnContainer = shiftSet.iterator().next();
        }

        return returnContainer;
    }

    /**
     * Read by the put, exit and best-exit steps.
     */
    @NotNull
    public Long getPutColumn() {
        return _putColumn;
    }

    public void setPutColumn(@NotNull Long inPutColumn) {
        this._putColumn = inPutColumn;
    }

    @Override
    @NotNull
    public String getName() {
        return this.getClass().getCanonicalName();
    }

    @Override
    @NotNull
    public String toLogString() {
        return this.getName();
    }

    /**
     * Sets the put column only when the next work instruction's slot is a stack in the same
     * section as the target. Otherwise the current value is left unchanged.
     */
    private void determinePutColumnContainerToSlot(Container inTargetContainer, IEcn4Context inContext, @Nullable XpsYardStack inTargetStack, @Nullable IXpsYardModel inXpsYardModel) {
        WorkInstruction workInstruction = inTargetContainer.getNextWorkInstruction(inContext);
        String putLocation = null;
        IXpsYardBin putBin = null;

        if (workInstruction != null) {
            putLocation = workInstruction.getLocSlot();
        }

        if (putLocation != null && inXpsYardModel != null) {
            putBin = inXpsYardModel.getBinFromSlot(putLocation);
        }

        if (putBin != null && putBin instanceof XpsYardStack) {
            XpsYardStack putStack = (XpsYardStack) putBin;

            if (inTargetStack != null) {
                if (inTargetStack.getParentSection().equals(putStack.getParentSection())) {
                      setPutColumn((long)putStack.getStackColumnIndex());
                }
            }
        }
    }

    @NotNull
    private DoubleValue<Long, Long> getPutStackInterMediateHeightPutColumnInSameModel(Che inChe, Long inTargetTier, Long inFetchContainerHeight, Long inMaxLiftOverStackHeight, Long inTargetColumn, Set<Container> inRehandleContainerList) {
        // Put stacking height is the fetched container's height plus the current height of the put
        // column's stack.
        Long requiredPutStackingHeight = inFetchContainerHeight + getTargetContainerStackHeight(getPutColumn());

        Long maxIntermediateStackHeightCM = 0L;


        // Only a positive put column is examined, so the -2 sentinel skips the path walk.
        if (getPutColumn() > 0) {
            TripleValue<Long, Long, String> result = examineInterveningStacks(inTargetColumn, getPutColumn(), inMaxLiftOverStackHeight);
            Long numberOfShifts = result.getFirst();
            if (result.getSecond() != null) {
                // For example, a container of height 290 and a tallest crossed stack of 777 give
                // an intermediate height of 1067.
                maxIntermediateStackHeightCM = inFetchContainerHeight + result.getSecond();
            }

            if (numberOfShifts != null && numberOfShifts > 0) {

                // Shifts are taken from the columns strictly between target and put column: target
                // 3 and put 7 give columns 4, 5 and 6.
                Long startColumn = Math.min(getPutColumn(), inTargetColumn) + 1;
                Long endColumn = Math.max(getPutColumn(), inTargetColumn);

                for (Long column = startColumn; column < endColumn; column++) {
                    addShiftsBlockingExit(inChe, inTargetTier, inTargetColumn, column, inMaxLiftOverStackHeight, inRehandleContainerList);
                }
            }
        }
        return new DoubleValue<>(requiredPutStackingHeight, maxIntermediateStackHeightCM);
    }

    /**
     * Does nothing when the chosen exit needs no shifts.
     */
    private void addShiftExitRow(Che inChe, Long inTargetTier, @NotNull TripleValue<Long, Long, Long> inResultBestExit, Long inTargetColumn, Long inMaxLiftOverStackHeight, Long inLiftOverHeightCM, Set<Container> inRehandleContainerList) {
        Long bestExitColumn = inResultBestExit.getFirst();
        Long numberOfExitShifts = inResultBestExit.getSecond();
        Long maxLiftOverHeight = inMaxLiftOverStackHeight;
        Long startOfExitColumn = inTargetColumn;

        if (numberOfExitShifts != null && numberOfExitShifts > 0) {

            // With a put column of 0 or more, the walk starts there and the full lift-over height
            // applies, because the container has already been placed; otherwise it starts at the
            // target with the reduced height.
            if (getPutColumn() >= 0) {
                maxLiftOverHeight = inLiftOverHeightCM;
                startOfExitColumn = getPutColumn();
            }
            if (bestExitColumn != null) {
                // The exit column is included and the start column is not: exit 1 and start 5 give
                // columns 1 to 4, while exit 10 and start 5 give columns 10 down to 6.
                if (bestExitColumn < startOfExitColumn) {
                    for (Long column = bestExitColumn; column < startOfExitColumn; column++) {
                        addShiftsBlockingExit(inChe, inTargetTier, inTargetColumn, column, maxLiftOverHeight, inRehandleContainerList);
                    }
                } else {
                    for (Long column = bestExitColumn; column > startOfExitColumn; column--) {
                        addShiftsBlockingExit(inChe, inTargetTier, inTargetColumn, column, maxLiftOverHeight, inRehandleContainerList);
                    }
                }
            }
        }
    }

    /**
     * Walks the target stack from the top. Every container above the target tier is a shift,
     * containers in the target's own tier are shifts unless excluded, and the walk ends at the
     * first tier below.
     */
    private void addShiftOfTargetIntermediateStack(Che inChe, Container inTargetContainer, XpsYardStack inTargetStack, Long inTargetTier, Set<Container> inRehandleContainerList, IEcn4Context inContext) {
        StowedTierIterator stowedTierIterator = StowedTierIterator.createDownwardIterator(inTargetStack, Container.class, inContext);

        while (stowedTierIterator.hasDown()) {
            StowedTier theTier = stowedTierIterator.down();
            if (theTier.getTier() >= inTargetTier) {
                if (theTier.getTier() > inTargetTier) {
                    for (IPositionable positionable : theTier.getContents()) {
                        Container container = (Container) positionable;
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("theTier: " + theTier.getTier() + " tTier " + inTargetTier + " shift added " + container.toLogString());
                        }
                        addValidIntruders(inChe, container, inRehandleContainerList);
                    }
                } else {
                    // Other containers in the target tier are shifts, except the target itself and
                    // chassis-like equipment.
                    for (IPositionable positionable : theTier.getContents()) {
                        Container container = (Container) positionable;
                        if (inTargetContainer.equalsByKey(container)) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("Excluding %s because it is the target", container.toLogString()));
                            }
                            continue;
                        }
                        if (container.isChassisLike()) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("Excluding %s as an intruder because it is some sort of chassis", container.toLogString()));
                            }
                            continue;
                        }
                        addValidIntruders(inChe, container, inRehandleContainerList);

                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("theTier: " + theTier.getTier() + " tTier " + inTargetTier + " shift added " + container.toLogString());
                        }
                    }
                }
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Tier Iterator %d is now below target tier %d", theTier.getTier(), inTargetTier));
                }
                // Tiers below the target never block it, so the walk ends here.
                break;
            }
        }
    }
}
