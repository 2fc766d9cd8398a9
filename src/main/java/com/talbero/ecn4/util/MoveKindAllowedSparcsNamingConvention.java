/*
 * Singleton naming convention for MoveKindAllowed that maps the single attribute code DBSQ to the
 * object's version, read-only.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.model.impl.MoveKindAllowed;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MoveKindAllowedSparcsNamingConvention extends AbstractSparcsNamingConvention<MoveKindAllowed> {

    /**
     * Built eagerly when the class loads, so the mapping table is already filled when getInstance
     * returns it.
     */
    private static final MoveKindAllowedSparcsNamingConvention INSTANCE = new MoveKindAllowedSparcsNamingConvention();

    private MoveKindAllowedSparcsNamingConvention() {
        super("MoveKindAllowed");
        // DBSQ reads the object version; setValue throws, so this attribute can be read out but
        // never set from an incoming string.
        addMapping("DBSQ", new ISparcsNamingConvention.IConverter<MoveKindAllowed>() {

            @Override
            @Nullable
            public Object getValue(@NotNull MoveKindAllowed inDomainObject) {
                return inDomainObject.getObjectVersion();
            }

            @Override
            public void setValue(@NotNull MoveKindAllowed inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for DBSQ");
            }
        });
    }

    public static MoveKindAllowedSparcsNamingConvention getInstance() {
        return INSTANCE;
    }
}
