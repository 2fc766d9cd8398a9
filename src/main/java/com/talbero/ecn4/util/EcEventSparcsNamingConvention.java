/*
 * Provides one shared naming convention for EcEvent, created eagerly and returned by getInstance.
 * Its private constructor registers one DBSQ mapping whose getValue returns the event's object
 * version.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.model.impl.EcEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class EcEventSparcsNamingConvention extends AbstractSparcsNamingConvention<EcEvent> {

    private static final EcEventSparcsNamingConvention INSTANCE = new EcEventSparcsNamingConvention();

    public static EcEventSparcsNamingConvention getInstance() {
        return INSTANCE;
    }

    private EcEventSparcsNamingConvention() {
        super ("EcEvent");
        addMapping ("DBSQ", new IConverter<EcEvent>() {

            @Override
            @Nullable
            public Object getValue (@NotNull EcEvent inDomainObject) {
                return inDomainObject.getObjectVersion();
            }

            @Override
            public void setValue (@NotNull EcEvent inDomainObject, @Nullable String inValue) {
                // Writing is refused for this key, so any setValue call on DBSQ throws
                // UnsupportedOperationException instead of changing the event.
                throw new UnsupportedOperationException ("setValue not supported for DBSQ");
            }
        });
    }
}
