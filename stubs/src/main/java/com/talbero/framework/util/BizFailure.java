// Stand-in for the maker's framework business failure exception (not served by any registry).
package com.talbero.framework.util;

import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.internationalization.PropertyKeyFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A failure of a business operation, described by a message key and its parameters. Unchecked.
 * The message is the key's default text with the parameters filled in.
 */
public class BizFailure extends RuntimeException {

    public BizFailure(@NotNull final PropertyKey inPropertyKey, @Nullable final Throwable inCause,
                      @Nullable final Object[] inParms) {
        super(inPropertyKey.format(inParms), inCause);
        _propertyKey = inPropertyKey;
        _parms = inParms == null ? new Object[0] : inParms.clone();
    }

    /**
     * @return a failure whose message is the given text
     */
    @NotNull
    public static BizFailure create(@Nullable final String inMessage) {
        return new BizFailure(FREE_TEXT, null, new Object[]{inMessage});
    }

    /**
     * @return a failure whose message is the given text, caused by the given throwable
     */
    @NotNull
    public static BizFailure create(@Nullable final String inMessage, @Nullable final Throwable inCause) {
        return new BizFailure(FREE_TEXT, inCause, new Object[]{inMessage});
    }

    @NotNull
    public PropertyKey getPropertyKey() {
        return _propertyKey;
    }

    @NotNull
    public Object[] getParms() {
        return _parms.clone();
    }

    @NotNull
    private final PropertyKey _propertyKey;
    @NotNull
    private final Object[] _parms;
    private static final PropertyKey FREE_TEXT = PropertyKeyFactory.keyWithFormat("FAILURE__FREE_TEXT", "{0}");
    private static final long serialVersionUID = 1L;
}
