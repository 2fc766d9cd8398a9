/*
 * Declares, for domain objects of type T, a check for a named mapping plus get and set of a named
 * attribute, with set taking a nullable string.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.model.api.IDomainObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ISparcsNamingConvention<T extends IDomainObject> {
    ///////////////////////////
    //   PUBLIC          //
    ///////////////////////////
    boolean containsMapping(@NotNull String inMappingName);

    @Nullable Object getValue(
        @NotNull T inDomainObject, @NotNull String inAttributeName);

    void setValue(
        @NotNull T inDomainObject, @NotNull String inAttributeName, @Nullable String inValue);

    ///////////////////////////
    //   INNER CLASSES   //
    ///////////////////////////

    interface IConverter<T> {
        /**
         * IConverter has the same get and set pair for a single value, with no attribute name.
         */
        @Nullable
        Object getValue(@NotNull T inDomainObject);

        void setValue(@NotNull T inDomainObject, @Nullable String inNewValue);
    }
}
