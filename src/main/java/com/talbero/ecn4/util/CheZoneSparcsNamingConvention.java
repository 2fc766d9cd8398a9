/*
 * Maps SPARCS attribute codes to values of a CheZone, registering only DBSQ, which reads the
 * object version. The private constructor allows a single copy, built eagerly into INSTANCE and
 * returned by getInstance.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.model.impl.CheZone;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements the SPARCS naming convention on domain object <code>CheZone</code>.
 *
 * @see com.talbero.ecn4.model.impl.CheZone
 */
public final class CheZoneSparcsNamingConvention extends AbstractSparcsNamingConvention<CheZone> {
    private CheZoneSparcsNamingConvention() {
        super("CheZone");

        addMapping("DBSQ", new ISparcsNamingConvention.IConverter<CheZone>() {
            @Override
            public @Nullable Object getValue(@NotNull CheZone inDomainObject) {
                return inDomainObject.getObjectVersion();
            }

            @Override
            public void setValue(@NotNull CheZone inDomainObject, @Nullable String inValue) {
                // Writes are refused: any setValue call for DBSQ throws
                // UnsupportedOperationException, whatever inValue is.
                throw new UnsupportedOperationException("setValue not supported for DBSQ");
            }
        });
    }

    public static CheZoneSparcsNamingConvention getInstance() {
        return INSTANCE;
    }

    /**
     * Built during class initialization, so the DBSQ mapping is registered before any caller
     * obtains the instance.
     */
    private static final CheZoneSparcsNamingConvention INSTANCE = new CheZoneSparcsNamingConvention();
}
