/*
 * Answers questions about the status of a yard stack by turning the stack into a seven-character
 * bin name, wrapping it in a StackStatusNaturalKey and looking it up in the context's
 * "StackStatusByNaturalKey" indexer. getStackStatusByNaturalKey returns null for a null key or no
 * match, and the first match when there are several. Every per-stack query calls
 * getStackStatusForYardStack afresh; when no status exists, the boolean checks answer false and
 * the character getters answer a blank ' '.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.memory.impl.StackStatusByNaturalKeyIndexer;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.yardmodel.api.IXpsYardStack;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StackStatusHandler extends DomainObjectHandler {

    public StackStatusHandler(@NotNull IEcn4Context inContext) {
        super(inContext);
    }

    @Nullable
    public StackStatus getStackStatusByNaturalKey(@Nullable StackStatusNaturalKey inNaturalKey) {
        if (inNaturalKey == null) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Did not find any stack status for null natural key");
            }

            return null;
        }

        // The indexer is fetched by name and cast; if the context returns another indexer type,
        // the cast throws ClassCastException.
        StackStatusByNaturalKeyIndexer stackStatusByNaturalKeyIndexer = (StackStatusByNaturalKeyIndexer) _context.getIndexer("StackStatusByNaturalKey");
        List<StackStatus> stackStatuses = stackStatusByNaturalKeyIndexer.getDomainObjects(inNaturalKey);

        int numberStackStatus = stackStatuses.size();

        // handle 0
        if (numberStackStatus == 0) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Did not find any stack status for %s", inNaturalKey));
            }

            return null;
        }

        // handle more than 1
        if (numberStackStatus > 1) {
            // Duplicates are tolerated: a warning lists all matches and the first is used, so the
            // answer depends on the order of the indexer's list.
            LOGGER.warn(String.format("Found more than one stack Status for %s, returning only the 1st in %s",
                    inNaturalKey.toString(), Ecn4Util.concatenateLogStrings(stackStatuses)));
        }

        // return 1st
        return stackStatuses.get(0);
    }


    @Nullable
    public StackStatus getStackStatusForYardStack(@NotNull IXpsYardStack inStack) {
        String binName = getSPARCSCompatibleBinName(inStack);
        // The lookup key is the normalized seven-character bin name, trailing blanks included.
        StackStatus stackStatus = getStackStatusByNaturalKey(StackStatusNaturalKey.get(binName));
        return stackStatus;
    }

    /**
     * Fixed width of the bin names used as natural keys.
     */
    public static final int BIN_POSITION_LENGTH = 7;

    // normalize the position by removing '.' and '-', then pad to the right or truncate to a length of 7
    @NotNull
    public String getSPARCSCompatibleBinName(@NotNull IXpsYardStack inStack) {
        String binName = getNormalizedBinName(inStack.getUiFullPositionWithTier(EquipBasicLengthEnum.BASIC20, ""));
        int binNameLength = binName.length();
        int blanksToAppend = BIN_POSITION_LENGTH - binNameLength; // the total length is 7
        if (blanksToAppend > 0) {
            return StringUtils.rightPad(binName, BIN_POSITION_LENGTH);
        }
        if (blanksToAppend < 0) {
            // truncate to the first 7 characters
            return binName.substring(0, BIN_POSITION_LENGTH);
        }
        return binName;
    }

    // remove the '.' and '-' separators
    @NotNull
    private String getNormalizedBinName(@NotNull String inBinName) {
        String bin = inBinName.replace(".", "");
        return bin.replace("-", "");
    }

    /**
     * A missing status counts as not set, so this and the next two checks answer false rather than
     * failing when no status record exists.
     */
    public boolean areMenWorking(@NotNull IXpsYardStack inStack) {
        StackStatus status = getStackStatusForYardStack(inStack);
        return status != null && status.areMenWorking();
        
    }

    public boolean isBlockedByImpediment(@NotNull IXpsYardStack inStack) {
        StackStatus status = getStackStatusForYardStack(inStack);
        return status != null && status.hasImpediments();
    }

    public boolean isBlockedTemporarily(@NotNull IXpsYardStack inStack) {
        StackStatus status = getStackStatusForYardStack(inStack);
        return status != null && status.isTemporarilyBlocked();
    }

    /**
     * With no status record, this and the getters below return a blank ' '.
     */
    @NotNull
    public Character getImpediment(@NotNull IXpsYardStack inStack) {
        StackStatus status = getStackStatusForYardStack(inStack);
        return status != null ? status.getImpediment() : ' ';
    }

    @NotNull
    public Character getHeightLimit(@NotNull IXpsYardStack inStack) {
        StackStatus status = getStackStatusForYardStack(inStack);
        return status != null ? status.getHeightLimit() : ' ';
    }

    @NotNull
    public Character getReeferStatus(@NotNull IXpsYardStack inStack) {
        StackStatus status = getStackStatusForYardStack(inStack);
        return status != null ? status.getReeferStatus() : ' ';
    }

    @NotNull
    public Character getChassisStatus(@NotNull IXpsYardStack inStack) {
        StackStatus status = getStackStatusForYardStack(inStack);
        return status != null ? status.getChassisStatus() : ' ';
    }

    @NotNull
    public Character getProtectStatus(@NotNull IXpsYardStack inStack) {
        StackStatus status = getStackStatusForYardStack(inStack);
        return status != null ? status.getProtectStatus() : ' ';
    }

    private static final Logger LOGGER = Logger.getLogger(StackStatusHandler.class);
}
