/*
 * Inverts IsCheInJobListModeCondition, so a null or false JOB_LIST_MODE accepts here. The parent's
 * MESSAGE check, its exception and its own logging still run first.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class IsCheNotInJobListModeCondition extends IsCheInJobListModeCondition
{
    @Override
    public boolean accept(@NotNull StateId inFrom, @NotNull StateId inTo,
                          @NotNull IStateContext inStateContext)
    {
        boolean isInJobListMode = super.accept(inFrom, inTo, inStateContext);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("IsCheInJobListModeCondition returns %b so this returns %b", isInJobListMode, !isInJobListMode));
        }

        return !isInJobListMode;
    }


    /**
     * The parent's logger is private, so this class declares its own, and the inversion message
     * logs under this class.
     */
    private static final Logger LOGGER = Logger.getLogger(IsCheNotInJobListModeCondition.class);
}
