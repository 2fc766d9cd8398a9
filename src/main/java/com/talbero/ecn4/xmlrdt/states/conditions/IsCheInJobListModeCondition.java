/*
 * Reads the JOB_LIST_MODE state attribute and accepts only when it holds Boolean true; a missing
 * or false attribute rejects. The request MESSAGE must be present or the call throws
 * IllegalArgumentException. Its CHE name is used only in the debug messages for either outcome.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class IsCheInJobListModeCondition extends AbstractStateTransitionCondition
{
    @Override
    public boolean accept(@NotNull StateId inFrom, @NotNull StateId inTo,
                          @NotNull IStateContext inStateContext)
    {
        // The cast requires whatever stores JOB_LIST_MODE to use a Boolean; any other type throws
        // ClassCastException here.
        Boolean isInJobListMode = (Boolean) inStateContext.getAttribute(StateAttributeKey.JOB_LIST_MODE);
        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }
        CheNaturalKey cheName = message.getCheName();

        // The null test comes before unboxing, which would otherwise throw NullPointerException
        // when the attribute was never set.
        if (isInJobListMode != null && isInJobListMode) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Che is in Joblist mode CheName >%s<", cheName));
            }
            return true;
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Che is NOT in Joblist mode CheName >%s<", cheName));
            }
            return false;
        }
    }


    private static final Logger LOGGER = Logger.getLogger(IsCheInJobListModeCondition.class);
}
