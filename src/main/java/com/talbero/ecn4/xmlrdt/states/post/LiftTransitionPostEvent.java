/*
 * Marks a CHE as working after a state-machine transition, using the same steps as the rehandle
 * post event but writing WORKING. The context and message come from the state context's request
 * attributes, and the CHE name comes from the message. The CHE is resolved, then its current
 * version's EC state is updated inside a write action and saved through the CHE EC state mapper. A
 * missing context, message or CHE name throws IllegalArgumentException before the write.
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

public final class LiftTransitionPostEvent extends AbstractPostEvent {

    @Override
    public void postProcess(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) {
        // Both attributes are cast unchecked; a value of the wrong type raises ClassCastException
        // before the null checks run.
        final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);

        if(LOGGER.isInfoEnabled()){
            LOGGER.info("Calling LiftTransitionPostEvent ");
        }

        if(context == null){
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }

        if(message == null){
            throw new IllegalArgumentException("inStateContext does not have a valid MESSAGE attribute");
        }

        final CheNaturalKey cheNaturalKey = message.getCheName();

        if(cheNaturalKey == null) {
            throw new IllegalArgumentException("State context does not have a valid CHE attribute");
        }

        // The lookup runs outside the write action, and the captured values are final so the
        // anonymous action can use them.
        final Che che = Ecn4Util.lookupChe(cheNaturalKey, context);
        final CheHandler cheHandler = new CheHandler(context);
        AbstractAction<String> action = new AbstractWriteAction<String>(context) {
            @Override
            protected void run(ActionResult<String> inResult) {
                // The update goes to the version the handler reports as current, not to the
                // looked-up object.
                Che currentVersionChe = cheHandler.getCurrentVersion(che);
                if(currentVersionChe != null) {
                    CheECState cheECState = currentVersionChe.getCheECState();
                    cheECState.setCheStatusEnum(CheStatus.WORKING);
                    ICheECStateMapper cheECStateMapper = context.getCheECStateMapper();
                    cheECStateMapper.update(cheECState);
                } else {
                    // A missing current version is logged rather than thrown, so the transition
                    // finishes without a status change.
                    LOGGER.error(String.format("Invalid che with natural key found >%s< ", cheNaturalKey));
                }
            }
        };
        // Any failure recorded in the action result is rethrown here, so a failed mapper update
        // propagates out of postProcess.
        ActionResult<String> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
    }

    private static final Logger LOGGER = Logger.getLogger(LiftTransitionPostEvent.class);
}
