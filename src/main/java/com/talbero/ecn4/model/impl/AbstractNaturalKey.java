package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.model.api.IDomainObject;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Natural key of a domain object.
 * The type parameter <em>T</em> denotes the class that is bound by this key.
 * 
 * @param <T> the class bound by this key
 */
public abstract class AbstractNaturalKey<T extends IDomainObject>
{
    /**
     * Initializes this key with the specified value.
     */
    protected AbstractNaturalKey(@NotNull final String inKey)
    {
        // An empty key is only logged and is still stored. A null key also passes this check, and
        // hashCode will later throw NullPointerException.
        if (StringUtils.isEmpty(inKey))
        {
            LOGGER.warn("Attempt to create a natural key from an empty string.");
        }

        _key = inKey;
    }

    /**
     * Returns the class bound by this key.
     */
    @NotNull
    public abstract Class<T> getDomainObjectClass();

    /**
     * Returns the string representation of this key.
     */
    @NonNls
    @NotNull
    public String value()
    {
        return _key;
    }

    @Override
    public int hashCode()
    {
        // This is consistent with equals because both use only _key.
        return _key.hashCode();
    }

    @Override
    public boolean equals(@Nullable final Object inObj)
    {
        if (inObj == this)
        {
            return true;
        }
        if (inObj == null)
        {
            return false;
        }
        // Comparing a key with a raw String throws rather than returning false, so the mistake
        // cannot pass silently as "not equal".
        if (inObj instanceof String) // Trying to compare with a plain string?
        {
            final String message = String.format("An AbstractNaturalKey >%s< must not be compared with a String >%s<", _key, inObj);
            throw new IllegalArgumentException(message);
        }
        // The exact runtime class must match. Two different key subclasses holding the same text
        // are never equal, which matches hashCode only within one class.
        if (inObj.getClass() != this.getClass())
        {
            return false;
        }

        final AbstractNaturalKey<?> other = (AbstractNaturalKey<?>) inObj;
        return value().equals(other.value());
    }

    @Override
    @NotNull
    public String toString()
    {
        return _key;
    }

    /**
     * Stores the printable string of the natural key.
     */
    @NonNls
    @NotNull
    private final String _key;

    private static final Logger LOGGER = Logger.getLogger(AbstractNaturalKey.class);
}
