/*
 * Checks and records a CHE's pick of a TBD unit. perform reads the message and context, then in
 * one write action looks up the CHE and the TBD unit, rejects the pick when another CHE already
 * considers the unit, marks the unit as considered by this CHE and saves it through the TBD unit
 * mapper. Replicated copies of both come back in a DoubleValue. After handleInputException has
 * dealt with any failure, the unit's natural key is stored as the TBD_UNIT_KEYS state attribute.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.ITbdUnitMapper;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.TbdUnitHandler;
import com.talbero.ecn4.model.impl.TbdUnitNaturalKey;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.Arrays;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Transition event for performing checks before a possible pick of a TBD Unit.
 */
public final class PickTbdUnitTransitionEvent extends AbstractStateTransitionEvent {
    /**
     * {@inheritDoc}
     */
    @Override
    public void perform(@NotNull final StateId inFrom,
                        @NotNull final StateId inTo,
                        @NotNull final IStateContext inStateContext)
            throws XmlRdtStateTransitionException {
        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Performing picking TbdUnit transition action from [%s] to [%s]...", inFrom, inTo));
        }

        final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if(message == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid MESSAGE attribute");
        }
        if(context == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid CONTEXT attribute");
        }

        final CheNaturalKey cheName = message.getCheName();
        final TbdUnitNaturalKey tbdUnitID = message.getTbdUnitId();

        // The lookups, the check and the update all run in the same write action, so the
        // considered-by check is made on the same unit object that is then saved.
        final AbstractAction<DoubleValue<Che, TbdUnit>> validatePickAction = new AbstractWriteAction<DoubleValue<Che, TbdUnit>>(context) {
            @Override
            protected void run(final ActionResult<DoubleValue<Che, TbdUnit>> inResult) throws XmlRdtStateTransitionException {
                final CheHandler cheHandler = new CheHandler(context);
                final Che che = cheHandler.getCheByNaturalKey(cheName);

                // An unknown CHE or an unknown TBD unit each fail with an
                // XmlRdtStateTransitionException carrying its own error code and the key that was
                // not found.
                if(che == null) {
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, cheName), true);
                }

                final TbdUnitHandler tbdHandler = new TbdUnitHandler(context);
                final TbdUnit tbdUnit = tbdHandler.getTbdUnitByNaturalKey(tbdUnitID);
                if(tbdUnit == null) {
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_TBDUNIT, null, tbdUnitID), true);
                }

                final Che consideredByChe = tbdUnit.getConsideredByChe();
                // A unit already considered by the same CHE passes and is simply set and saved
                // again. Example: if CHE A considers the unit and CHE B picks it, the error
                // TBD_UNIT_ALREADY_CONSIDERED names the unit and A; if A picks it again, the pick
                // succeeds.
                if(consideredByChe != null && !consideredByChe.getNaturalKey().equals(cheName)) {
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.TBD_UNIT_ALREADY_CONSIDERED, null, tbdUnitID, consideredByChe.getNaturalKey()), true);
                }

                tbdUnit.setIsConsideredByChe(che);

                final ITbdUnitMapper tbdUnitMapper = context.getTbdUnitMapper();
                tbdUnitMapper.update(tbdUnit);

                // replicate(0) copies are returned so that the values can be read after the write
                // action has finished.
                final DoubleValue<Che, TbdUnit> result = new DoubleValue<>((Che) che.replicate(0), (TbdUnit) tbdUnit.replicate(0));

                inResult.setResultValue(result);
            }
        };

        final ActionResult<DoubleValue<Che, TbdUnit>> actionResult = validatePickAction.execute();

        // CANNOT_PICK_TBDUNIT and the text are handed to the inherited handler for a failed
        // action. The lines below read the result directly and assert it is non-null, so they rely
        // on that handler stopping on failure.
        handleInputException(actionResult, "Error processing picking TbdUnit request", XmlRdtErrorCode.CANNOT_PICK_TBDUNIT, LOGGER);

        final DoubleValue<Che, TbdUnit> result = actionResult.getResultValue();
        final Che che = result.getFirst();
        final TbdUnit tbdUnit = result.getSecond();

        assert che != null;
        assert tbdUnit != null;

        // Only the unit's key is kept, as a fixed-size list of one element; the replicated CHE is
        // not stored.
        inStateContext.setAttribute(StateAttributeKey.TBD_UNIT_KEYS, Arrays.asList(tbdUnit.getNaturalKey()));
        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...performed picking TbdUnit transition action from [%s] to [%s]", inFrom, inTo));
        }
    }

    private static final Logger LOGGER = Logger.getLogger(PickTbdUnitTransitionEvent.class);
}
