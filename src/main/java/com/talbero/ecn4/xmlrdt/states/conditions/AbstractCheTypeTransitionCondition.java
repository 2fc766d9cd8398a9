/*
 * Looks up the CHE named in the request message and reports whether its kind equals a requested
 * CheKind. accept is protected, meant for subclasses that pass the kind they require. The lookup
 * runs in a read action built on the IEcn4Context stored in the state context. The CONTEXT and
 * MESSAGE request attributes are required, and their absence throws. An unknown CHE gives false.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Base condition that checks the kind of the CHE named in the message.
 */
public abstract class AbstractCheTypeTransitionCondition extends AbstractStateTransitionCondition {

    /**
     * inFrom and inTo are not used in the decision; only the CHE's kind and the requested kind
     * matter.
     */
    protected boolean accept(@NotNull final StateId inFrom,
                             @NotNull final StateId inTo,
                             @NotNull final IStateContext inStateContext,
                             @NotNull final CheKind inCheKind) {

        // first make sure we have the correct attributes in the state context
        final IEcn4Context context =
                (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        // Absent attributes raise IllegalArgumentException rather than rejecting the transition.
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }

        final XmlRdtMessageWrapper message =
                (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }


        // A null name is passed through as a null short name to the lookup.
        final CheNaturalKey cheName = message.getCheName();

        final AbstractAction<Che> findCheAction =
                new AbstractReadAction<Che>(context) {
                    @Override
                    protected void run(ActionResult<Che> inResult) {
                        final CheHandler cheHandler = new CheHandler(context);

                        // get Che
                        final Che che = cheHandler.getCheByShortName(cheName != null ? cheName.value() : null);
                        inResult.setResultValue(che);
                    }
                };

        // run the read that will return the Che that we will check for kind to match
        final ActionResult<Che> actionResult = findCheAction.execute();
        final Che che = actionResult.getResultValue();
        // No matching CHE means the transition is rejected, logged only at debug level.
        if (che == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("...unable to find Che by CheName >%s<", cheName));
            }
            return false;
        }

        // check for requested CheKind
        return inCheKind.equals(che.getCheKindEnum());
    }

    private static final Logger LOGGER = Logger.getLogger(AbstractCheTypeTransitionCondition.class);
}
