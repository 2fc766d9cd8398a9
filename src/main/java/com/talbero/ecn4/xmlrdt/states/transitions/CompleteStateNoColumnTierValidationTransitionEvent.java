package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.XpsYardSection;
import com.talbero.xpscache.yardmodel.impl.XpsYardStack;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class extends CompleteStateTransitionEvent class to override the default user slot position validation.
 * Invalid yard position errors are suppressed when the reported position resolves to a yard section or stack.
 *
 */
public class CompleteStateNoColumnTierValidationTransitionEvent extends CompleteStateTransitionEvent {

    /**
     * Validate the user's slot position.
     * In the event of an invalid yard position error, we will look up the object for the reported position
     * from the XPS cache (using IStorageIndexManager#getYardModel() and IXpsYardModel#getBinFromSlot) and check
     * if the object returned is a valid location (XpsYardSection or XpsYardStack) before allowing the reported
     * position to be treated as a valid position.
     *
     * @param inPpos      Typed position.
     * @param inLocType   - Type of location or position type typed.
     * @param inUnit      Current unit.
     * @param inEcOperation Operation specified in the original XML RDT message
     * @param inContext   Command execution context.
     * @throws XmlRdtStateTransitionException If slot selected by the driver is not valid and the error
     *                                        could not be suppressed.
     */
    @Override
    void validateSlotPosition(@NotNull final String inPpos, @NotNull final Character inLocType,
                              @Nullable final IUnit inUnit, @NotNull final EcOperations inEcOperation,
                              @NotNull final IEcn4Context inContext)
            throws XmlRdtStateTransitionException {
        // Only an INVALID_YARD_POSITION failure from the base validation can be suppressed here;
        // every other failure from super is rethrown unchanged, and a successful super call skips
        // the yard model lookup entirely.
        try {
            //call super to run CompleteState-specific validation, specifying the position and the unit
            super.validateSlotPosition(inPpos, inLocType, inUnit, inEcOperation, inContext);
        } catch (XmlRdtStateTransitionException xmlRdtException) {
            //run additional validation to detect if the wrong location type was entered and override the error if so
            handleException(inPpos, inContext, xmlRdtException);
        }
    }

    /**
     * Handle any exception that may have been thrown.
     *
     * @param inPpos           The position reported.
     * @param inContext        EN context.
     * @param inXmlRdtException The exception that was thrown when attempting to validate the position.
     * @throws XmlRdtStateTransitionException If the exception is not an invalid yard position error, or if the
     *                                        position specified could not be confirmed as a valid location.  If the
     *                                        position can be validated, the exception thrown as a result of the
     *                                        invalid location error will be suppressed.
     **/
    private void handleException(@NotNull final String inPpos,
                                 @NotNull final IEcn4Context inContext,
                                 @NotNull final XmlRdtStateTransitionException inXmlRdtException)
            throws XmlRdtStateTransitionException {
        //now get the error code from the exception thrown
        XmlRdtError xmlRdtError = inXmlRdtException.getError();
        //check to see if the error code from the exception thrown is the "invalid location" error code
        if (XmlRdtErrorCode.INVALID_YARD_POSITION.getId() == xmlRdtError.getId()) {
            //apply the additional validation to see if the position specified can be validated as a valid location
            boolean overrideException = isValidYardSlotPosition(inPpos, inContext);
            // Suppressing the error means this method returns normally, so the caller continues as
            // if the base validation had passed; only a warning is logged.
            if (overrideException) {
                // if additional validation is successful, do not re-throw the "invalid location" exception
                // (i.e. treat as a valid location and continue with logic below this method)
                // and log a warning to let the caller know that the error was suppressed
                LOGGER.warn(String.format("Exception %s raised and suppressed, since PPOS %s is assumed as a valid location",
                        inXmlRdtException, inPpos));
            } else {
                // otherwise throw the "invalid location" exception to the caller
                throw inXmlRdtException;
            }
        } else {
            // "all non invalid location" exceptions
            throw inXmlRdtException;
        }
    }

    /**
     * Determine if the slot position specified maps to a yard section or stack.
     *
     * @param inSlot    A slot
     * @param inContext EN context
     * @return Whether the slot maps to a yard section or stack in the yard model.
     */
    private boolean isValidYardSlotPosition(@NotNull final String inSlot, @NotNull final IEcn4Context inContext) {
        //Execute the get operation against cache in a read-only manner
        AbstractAction<Boolean> action = new AbstractReadAction<Boolean>(inContext) {
            // Runs inside a read action, so the yard model is only queried here and nothing in the
            // cache is modified by this check.
            @Override
            protected void run(ActionResult<Boolean> inResult) {
                // get the yard model
                IXpsYardModel theYard = inContext.getStorageIndexManager().getYardModel();
                // A missing yard model is treated as a failed check rather than an error, so the
                // original invalid position exception is rethrown by the caller.
                if (theYard == null){
                    LOGGER.error(String.format("Assuming that position %s is NOT a valid yard spot because the yard model could not be found", inSlot));
                    inResult.setResultValue(false);
                    return;
                }
                // get the object that the position maps to
                IXpsYardBin yardBin = theYard.getBinFromSlot(inSlot);
                //if the result is null or we did not get an object of the expected type, the location is invalid.
                Boolean isValid = (yardBin instanceof XpsYardSection || yardBin instanceof XpsYardStack);
                // A null bin fails both instanceof tests, so an unknown slot yields false; any bin
                // type other than a section or stack, such as a finer grained position, is also
                // rejected.
                inResult.setResultValue(isValid);
            }
        };
        ActionResult<Boolean> actionResult = action.execute();
        // An exception raised inside the read action is rethrown here instead of being read as a
        // false result.
        actionResult.throwExceptionIfExists();
        Boolean validYardPos = actionResult.getResultValue();
        // A null result, which can occur if the action never set a value, is converted to false so
        // the invalid position error is kept.
        return Ecn4Util.toPrimitiveDefaultFalse(validYardPos);
    }

    /** Private Logger */
    private static final Logger LOGGER = Logger.getLogger(CompleteStateNoColumnTierValidationTransitionEvent.class);
}
