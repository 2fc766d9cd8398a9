/*
 * Checks the trailer status an ITV reports in its message. Work instructions before CARRY_COMPLETE
 * are gathered through the inherited helper, and the CHE is resolved from the message's CHE name.
 * A reported specific trailer is validated by ChassisOperations.getValidChassisForPull. A failure
 * is sent back to the CHE as a user message and refuses the transition.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.ChassisOperations;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.constants.HasTrailer;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Checks the trailer status reported by the ITV; a reported specific trailer must be valid for pull
 * 
 */

public final class HasTrailerStatusCondition extends AbstractITVContainersCondition {

    @Override
    public boolean accept(@NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull final IStateContext inStateContext) {

        // The work instructions are gathered before the MESSAGE and CONTEXT checks; they feed only
        // the chassis-for-pull validation.
        List<WorkInstruction> workInstructions = getAllWorkInstructionsBeforeMoveStage(WorkExecutionMoveStage.CARRY_COMPLETE, inStateContext);
        final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }

        final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }

        final HasTrailer hasTrailer = message.getHasTrailer();
        final CheNaturalKey cheName = message.getCheName();
        if (cheName == null) {
            throw new IllegalArgumentException("ITV does not have valid CHE name");
        }

        final Che che = getChe(cheName, context);
        final String trailerID = message.getTrailerIDString();
        // The outcome by case: a specific trailer with a non-blank id gives the validation result,
        // and a specific trailer with a blank id gives true. UNKNOWN gives false. Any other status
        // gives true, including a null status, because UNKNOWN.equals(null) is false.
        if (HasTrailer.HAS_SPECIFIC_TRAILER.equals(hasTrailer)) {
            if (StringUtils.isNotBlank(trailerID)) {
                // isNotBlank already excludes null; the assert only states this for static
                // analysis.
                assert trailerID != null;
                final XmlRdtError xmlRdtError = ChassisOperations.getValidChassisForPull(trailerID, che, workInstructions, context);
                // The check compares numeric error ids, not XmlRdtError instances.
                if (XmlRdtErrorCode.OK.getId() == xmlRdtError.getId()) {
                    return true;
                } else {
                    // On a failed pull check the error is shown to the CHE's user before the
                    // transition is refused.
                    XmlRdtHelper.setUserMessage(cheName, xmlRdtError, context);
                    return false;
                }
            }
            return true;
        } else {
            return !HasTrailer.UNKNOWN.equals(hasTrailer);
        }

    }
}
