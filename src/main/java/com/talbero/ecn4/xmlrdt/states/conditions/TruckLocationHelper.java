/*
 * Decides whether a truck is already at every destination of a list of work instructions. It
 * compares the block and section of the truck's last yard position with those of each
 * instruction's slot, inside a read action. A missing CHE, bin or block gives false, and
 * destinations whose bin cannot be resolved are ignored. The first destination that does not match
 * decides the result through the overridable transfer-zone check.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardSection;
import com.talbero.xpscache.yardmodel.impl.XpsYardModel;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class TruckLocationHelper {

    public boolean isTruckAtAllDestinations(
            @NotNull final CheNaturalKey inCheNaturalKey,
            @NotNull final List<WorkInstruction> inWorkInstructions,
            @NotNull final IEcn4Context inContext) {
        // Created outside the action and captured by the anonymous class, so run reuses this one
        // handler.
        CheHandler cheHandler = new CheHandler(inContext);

        AbstractAction<Boolean> action = new AbstractReadAction<Boolean>(inContext) {
            @Override
            protected void run(ActionResult<Boolean> inResult) {
                Che che = cheHandler.getCheByNaturalKey(inCheNaturalKey);

                if (che == null) {
                    LOGGER.warn(String.format("null che - assuming TT is not at all destinations"));
                    inResult.setResultValue(Boolean.FALSE);
                    return;
                }

                CheECState cheECState = che.getCheECState();
                String chePosition = cheECState.getLastYardPosition();
                // The truck's location is taken from its last recorded yard position, resolved to
                // a bin the same way as each destination slot.
                IXpsYardBin cheBin = Ecn4Util.getBinFromSlot(chePosition, inContext);

                if (cheBin == null) {
                    LOGGER.warn(String.format("null cheBin"));
                    inResult.setResultValue(Boolean.FALSE);
                    return;
                }

                IXpsYardBlock cheBlock = cheBin.getBlock();
                if (cheBlock == null) {
                    LOGGER.warn(String.format("null cheBlock"));
                    inResult.setResultValue(Boolean.FALSE);
                    return;
                }
                // The section may be null; a null section on either side counts as a match, so
                // only the blocks are compared then.
                IXpsYardSection cheSection = XpsYardModel.getSection(cheBin);

                for (WorkInstruction workInstruction : inWorkInstructions) {
                    String toPos = workInstruction.getLocSlot();
                    IXpsYardBin toBin = Ecn4Util.getBinFromSlot(toPos, inContext);
                    if (toBin != null) {
                        IXpsYardSection toSection = XpsYardModel.getSection(toBin);
                        IXpsYardBlock toBlock = toBin.getBlock();
                        // Example: truck in block A section 1 and slot in block A section 2 is a
                        // mismatch; slot in block A with no section matches; slot in block B is
                        // always a mismatch.
                        if (cheBlock.equals(toBlock) &&
                                (cheSection == null || toSection == null || cheSection.equals(toSection))) {
                            // Truck is already at this destination's block and section
                            continue;
                        }
                    } else {
                        // Destination bin not found, skip this work instruction
                        continue;
                    }

                    // TT is in transit
                    if (TruckLocationHelper.this.isTTInTransferZone(che, cheBlock)) {
                        // Only the first mismatched instruction is examined; the remaining
                        // instructions are not checked.
                        inResult.setResultValue(Boolean.TRUE);
                        return;
                    }
                    inResult.setResultValue(Boolean.FALSE);
                    return;

                }
                // Reached when every instruction matched or was skipped, including an empty list
                // or one where no destination bin resolves.
                inResult.setResultValue(Boolean.TRUE);
            }
        };

        ActionResult<Boolean> result = action.execute();
        result.throwExceptionIfExists();
        // A missing result is treated as "at all destinations" (true), the opposite of the false
        // returned for a missing CHE or bin.
        if (result.getResultValue() == null) {
            LOGGER.warn(String.format("null result"));
            return true;
        } else {
            return result.getResultValue();
        }
    }

    // Default implementation recognises no transfer zone; subclasses may override
    protected boolean isTTInTransferZone(@NotNull final Che inChe, @NotNull final IXpsYardBlock inCheBlock) {
        // With this returning false, any mismatched destination makes isTruckAtAllDestinations
        // return false.
        return false;
    }

    private static final Logger LOGGER = Logger.getLogger(TruckLocationHelper.class);
}
