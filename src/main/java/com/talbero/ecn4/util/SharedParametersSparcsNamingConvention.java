/*
 * Holds the one naming convention object for SharedParameter, whose private constructor registers
 * a mapping under DBSQ that can be read but not written.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.model.impl.SharedParameter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SharedParametersSparcsNamingConvention extends AbstractSparcsNamingConvention<SharedParameter> {

    /**
     * Every caller gets the same instance, built when the class loads through the static field
     * below.
     */
    public static SharedParametersSparcsNamingConvention getInstance() {
        return INSTANCE;
    }

    private static final SharedParametersSparcsNamingConvention INSTANCE = new SharedParametersSparcsNamingConvention();

    private SharedParametersSparcsNamingConvention() {
        super("SharedParameter");

        // Reading DBSQ returns the parameter's object version; setting it always throws
        // UnsupportedOperationException, so any write path must leave DBSQ out.
        addMapping("DBSQ", new ISparcsNamingConvention.IConverter<SharedParameter>() {

            public @Nullable Object getValue(@NotNull SharedParameter inDomainObject) {
                return inDomainObject.getObjectVersion();
            }

            public void setValue(@NotNull SharedParameter inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for DBSQ");
            }
        });
    }
}
