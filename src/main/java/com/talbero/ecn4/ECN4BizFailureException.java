package com.talbero.ecn4;

import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.internationalization.PropertyKey;

/**
 * Commonly used for ECN4 processing. Allows to propagate checked exceptions.
 * <p/>
 */
public class ECN4BizFailureException extends BizFailure {
    public ECN4BizFailureException(PropertyKey inPropertyKey, Throwable inCause, Object[] inParms) {
        super(inPropertyKey, inCause, inParms);
    }

    @Override
    public String getLocalizedMessage() {
        // The localized message is the cause's message, or "" without a cause. The property key
        // and parameters are ignored here.
        final Throwable t = getCause();
        return t != null ? t.getMessage() : "";
    }
}
