/*
 * Decides, after a container-lifted message, whether a dispatched truck still has carrying left to
 * do. The checks run in order, and each failed precondition logs at debug and returns false. First
 * the truck must have been dispatched. Next, no instruction may be before CARRY_UNDERWAY, and at
 * least one must be at CARRY_UNDERWAY. The message must then name a Che with units, and the first
 * instruction must not be a vessel move. Only then does the TruckLocationHelper decide: the answer
 * is true when the truck is not yet at every destination. A missing CONTEXT, MESSAGE or Che name
 * throws.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtUnit;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class IsITVSignalledContainerLiftedStillCarryingCondition extends AbstractITVContainersCondition {

    /**
     * The field is protected and non-final, so a subclass can replace the location helper that the
     * constructor creates.
     */
    @NotNull
    protected TruckLocationHelper _truckLocationHelper;

    public IsITVSignalledContainerLiftedStillCarryingCondition() {
        _truckLocationHelper = new TruckLocationHelper();
    }

    @SuppressWarnings({"ConstantConditions"})
    @Override
    public boolean accept(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull final IStateContext inStateContext) {
        // This check comes before the attribute reads, so an undispatched truck gives false even
        // when CONTEXT or MESSAGE is missing.
        if (!isCheDispatched(inStateContext)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("ITV has not signalled lifted, because it was not dispatched anything");
            }
            return false;
        }
        // Any instruction still before CARRY_UNDERWAY blocks the answer; for example, two
        // instructions with one CARRY_READY give false.
        final List<WorkInstruction> workInstructionsBeforeCarryUnderway = getAllWorkInstructionsBeforeMoveStage(WorkExecutionMoveStage.CARRY_UNDERWAY, inStateContext);
        if (!workInstructionsBeforeCarryUnderway.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("itv has not signalled lifted because %s are CARRY_READY or earlier.",
                        Ecn4Util.concatenateLogStrings(workInstructionsBeforeCarryUnderway)));
            }
            return false;
        }
        final List<WorkInstruction> workInstructionsTotal = getAllWorkInstructionsByMoveStage(WorkExecutionMoveStage.CARRY_UNDERWAY, inStateContext);
        if (workInstructionsTotal.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("ITV has not signalled lifted, because it has no dispatched work instructions which are CARRY_UNDERWAY");
            }
            return false;
        }
        final IEcn4Context ecn4Context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (ecn4Context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }
        final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }
        // A lifted message with no Che, or a Che with no units, gives false rather than an error.
        XmlRdtChe xmlRdtChe = message.getChe();
        if (xmlRdtChe == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("ITV has not signalled lifted, because the xml lifted message did not specify a che %s",
                        Ecn4Util.concatenateLogStrings(workInstructionsTotal)));
            }
            return false;
        }
        final List<XmlRdtUnit> xmlUnits = xmlRdtChe.getUnits();
        if (xmlUnits.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("ITV has not signalled lifted, because the xml lifted message did not contain any units %s",
                        Ecn4Util.concatenateLogStrings(workInstructionsTotal)));
            }
            return false;
        }
        final CheNaturalKey cheName = message.getCheName();
        if (cheName == null) {
            throw new IllegalArgumentException("Che Name in lift message is null");
        }
        // Only the first instruction's move kind is checked, so a list whose first entry is LOAD
        // gives false whatever the later entries are.
        WorkInstruction firstWorkInstruction = workInstructionsTotal.isEmpty() ? null : workInstructionsTotal.get(0);
        if ((firstWorkInstruction != null) && isVesselMove(firstWorkInstruction)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("LoadMoves will return false %s", Ecn4Util.concatenateLogStrings(workInstructionsTotal)));
            }
            return false;
        }
        // The result is inverted here: not at all destinations means there is still carrying to
        // do, so the answer is true; at all destinations gives false.
        if (!_truckLocationHelper.isTruckAtAllDestinations(cheName, workInstructionsTotal, ecn4Context)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Not all containers are at destination returning true %s", Ecn4Util.concatenateLogStrings(workInstructionsTotal)));
            }
            return true;
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("ITV has signalled container lifted for %s", Ecn4Util.concatenateLogStrings(workInstructionsTotal)));
            }
            return false;
        }
    }

    /**
     * Returns true for SHOB, LOAD or RLOD; any other kind, or null, gives false because equals is
     * called on the enum constant.
     */
    public static boolean isVesselMove(@NotNull WorkInstruction inWorkInstruction) {
        return WorkInstructionMoveKind.SHOB.equals(inWorkInstruction.getMoveKindEnum()) ||
                WorkInstructionMoveKind.LOAD.equals(inWorkInstruction.getMoveKindEnum()) ||
                WorkInstructionMoveKind.RLOD.equals(inWorkInstruction.getMoveKindEnum());
    }

    private static final Logger LOGGER = Logger.getLogger(IsITVSignalledContainerLiftedStillCarryingCondition.class);
}
