/*
 * Converts position strings between the ECN4 and ASC formats and tells whether a position lies in
 * a landside or waterside transfer zone of the yard model. The conversions are plain string
 * operations. The zone checks resolve the position to a yard bin inside a read action on the held
 * context and combine the bin's block with the position's first letter.
 */
package com.talbero.ecn4.esb.dbintf;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.api.IPositionable;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;

import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Translates ECN4 and ASC data to values that do not correspond to each other naturally.
 */
@Immutable
@Deprecated
public final class AscDataConverter {

    public AscDataConverter(@NotNull final IEcn4Context inContext){
        _context = inContext;
    }

    /**
     * @param inPositionable A full block gate slot e.g. T02T00100.A.01
     * @return A gate slot compatible with that on ASC e.g. T02T00100A01 
     */
    @Nullable
    public String getPosition(@NotNull final IPositionable inPositionable) {
        final String rawSlot = inPositionable.getLocSlot();
        final String slot = getPosition(rawSlot);
        return slot;
    }

    /**
     * @param inRawSlot A full block gate slot e.g. T02T00100.A.01
     * @return A gate slot compatible with that on ASC e.g. T02T00100A01 
     */
    @Nullable
    public String getPosition(@Nullable final String inRawSlot) {
        // Removes every dot; null stays null, and a position without dots is returned unchanged.
        return StringUtils.remove(inRawSlot, '.');
    }

    /**
     * @return A model position with a dot before the tier letter e.g. A01B02.C, other positions unchanged
     */
    @Nullable
    public String getModelPosition(@Nullable final String inAemsPosition) {
        if (inAemsPosition == null) {
            return null;
        }
        // Only a seven-character position of letter, two digits, letter, two digits, letter is
        // changed; anything else, including a value that already has the dot, comes back as given.
        if (!MODEL_POSITION_WITH_TIER.matcher(inAemsPosition).matches()) {
            return inAemsPosition;
        }
        StringBuilder stringBuilder = new StringBuilder(inAemsPosition);
        // Inserting at length minus one puts the dot before the final tier letter: A01B02C becomes
        // A01B02.C.
        stringBuilder.insert(inAemsPosition.length() - 1, '.');
        return stringBuilder.toString();
    }

    public boolean isInLSTransferZone (@Nullable final String inPosition) { 
        // The yard bin is looked up inside a read action; a missing yard model or unknown slot
        // gives a null bin, and any exception recorded by the action is rethrown.
        AbstractAction<IXpsYardBin> findYardBinAction = new AbstractReadAction<IXpsYardBin>(_context) {
            @Override
            protected void run(ActionResult<IXpsYardBin> inResult) {
                final IXpsYardModel xpsYardModel = _context.getStorageIndexManager().getYardModel();
                IXpsYardBin yardBin = xpsYardModel != null ? xpsYardModel.getBinFromSlot(inPosition) : null;
                inResult.setResultValue(yardBin);
            }
        };
        ActionResult<IXpsYardBin> actionResult =  findYardBinAction.execute();
        actionResult.throwExceptionIfExists();
        final IXpsYardBin yardBin = actionResult.getResultValue();
        final boolean isTransferZoneBlock = yardBin != null && yardBin.getBlock().isTransferZone();
        final boolean positionStartsWithL = inPosition != null && (inPosition.startsWith("L") || inPosition.startsWith("l"));
        // Both conditions must hold: a position starting with L or l in a block that is not a
        // transfer zone gives false, and so does a transfer-zone slot with another first letter.
        return isTransferZoneBlock && positionStartsWithL;
    }
    
    public boolean isInWSTransferZone (@Nullable final String inPosition) {
        AbstractAction<IXpsYardBin> findYardBinAction = new AbstractReadAction<IXpsYardBin>(_context) {
            @Override
            protected void run(ActionResult<IXpsYardBin> inResult) {
                final IXpsYardModel xpsYardModel = _context.getStorageIndexManager().getYardModel();
                IXpsYardBin yardBin = xpsYardModel != null ? xpsYardModel.getBinFromSlot(inPosition) : null;
                inResult.setResultValue(yardBin);
            }
        };
        ActionResult<IXpsYardBin> actionResult =  findYardBinAction.execute();
        actionResult.throwExceptionIfExists();
        final IXpsYardBin yardBin = actionResult.getResultValue();
        final boolean isTransferZoneBlock = yardBin != null && yardBin.getBlock().isTransferZone();
        // Same test as isInLSTransferZone, with W or w as the required first letter.
        final boolean positionStartsWithW = inPosition !=null && (inPosition.startsWith("W") || inPosition.startsWith("w"));
        return isTransferZoneBlock&& positionStartsWithW ;
    }

    @NotNull
    private final IEcn4Context _context;
    
    private static final Pattern MODEL_POSITION_WITH_TIER = Pattern.compile("\\p{Upper}\\d{2}\\p{Upper}\\d{2}\\p{Upper}");
}
