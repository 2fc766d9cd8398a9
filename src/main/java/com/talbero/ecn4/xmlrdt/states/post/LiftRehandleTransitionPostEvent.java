/*
 * Marks a CHE as rehandling after a state-machine transition. It reads the EC context and the XML
 * RDT message from the state context's request attributes, then takes the CHE name from the
 * message. It resolves that CHE and, inside a write action, sets the status of its current
 * version's EC state to REHANDLING and saves it through the CHE EC state mapper. A missing
 * context, message or CHE name throws IllegalArgumentException before any write is attempted.
 */
package com.talbero.ecn4.xmlrdt.states.post;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.ICheECStateMapper;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public final class LiftRehandleTransitionPostEvent extends AbstractPostEvent {

    @Override
    public void postProcess(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) {
        // Both attributes are cast without a type check, so an attribute of the wrong type fails
        // with ClassCastException before the null checks below.
        final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);

        if(LOGGER.isInfoEnabled()) {
            LOGGER.info("Calling LiftRehandleTransitionPostEvent ");
        }

        if(context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }

        if(message == null){
            throw new IllegalArgumentException("inStateContext does not have a valid MESSAGE attribute");
        }

        final CheNaturalKey cheNaturalKey = message.getCheName();

        if(cheNaturalKey == null) {
            throw new IllegalArgumentException("State context does not have a valid CHE attribute");
        }

        // che, cheHandler, context and cheNaturalKey are final so the anonymous action below can
        // capture them; the lookup itself runs before the write action starts.
        final Che che = Ecn4Util.lookupChe(cheNaturalKey, context);
        final CheHandler cheHandler = new CheHandler(context);
        AbstractAction<String> action = new AbstractWriteAction<String>(context) {
            @Override
            protected void run(ActionResult<String> inResult) {
                // The status is set on the version the handler reports as current, not on the
                // object returned by the lookup.
                Che currentVersionChe = cheHandler.getCurrentVersion(che);
                if(currentVersionChe != null) {
                    CheECState cheECState = currentVersionChe.getCheECState();
                    cheECState.setCheStatusEnum(CheStatus.REHANDLING);
                    ICheECStateMapper cheECStateMapper = context.getCheECStateMapper();
                    cheECStateMapper.update(cheECState);
                } else {
                    // A CHE with no current version is only logged, so postProcess returns
                    // normally and no status is written.
                    LOGGER.error(String.format("Invalid che with natural key found >%s< ", cheNaturalKey));
                }
            }
        };
        // execute runs the action's run method; throwExceptionIfExists then throws any exception
        // recorded in the result, so a failed update reaches the caller of postProcess.
        ActionResult<String> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
    }

    private static final Logger LOGGER = Logger.getLogger(LiftRehandleTransitionPostEvent.class);
}
