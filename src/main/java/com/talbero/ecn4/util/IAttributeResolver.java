/*
 * Declares reading a named attribute of a domain object, which may yield null, and writing it from
 * a string value that may be null, as two resolve overloads.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.model.api.IDomainObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IAttributeResolver {
    ///////////////////////////
    //   PUBLIC          //
    ///////////////////////////
    @Nullable
    Object resolve(@NotNull IDomainObject inDomainObject, @NotNull String inAttributeName);

    void resolve(
        @NotNull IDomainObject inDomainObject, @NotNull String inAttributeName, @Nullable String inValue);
}
