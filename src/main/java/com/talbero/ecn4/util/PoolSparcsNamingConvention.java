/*
 * Singleton naming convention for Pool that exposes two attribute codes, DBSQ for the object
 * version and POWN for the owner. Both converters read a getter and throw
 * UnsupportedOperationException from setValue.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.model.impl.Pool;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PoolSparcsNamingConvention extends AbstractSparcsNamingConvention<Pool> {

    /**
     * Created once when the class loads; the private constructor prevents any other instance.
     */
    private static final PoolSparcsNamingConvention INSTANCE = new PoolSparcsNamingConvention();

    private PoolSparcsNamingConvention() {
        super("Pool");
        // The type name passed to super is the domain class's simple name, as in the other
        // conventions in this package.
        addMapping("DBSQ", new ISparcsNamingConvention.IConverter<Pool>() {

            @Override
            @Nullable
            public Object getValue(@NotNull Pool inDomainObject) {
                return inDomainObject.getObjectVersion();
            }

            @Override
            public void setValue(@NotNull Pool inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for DBSQ");
            }
        });
        // POWN returns getOwner unchanged; its setValue message names both the code and Pool,
        // unlike the DBSQ one.
        addMapping("POWN", new ISparcsNamingConvention.IConverter<Pool>() {

            @Override
            @Nullable
            public Object getValue(@NotNull Pool inDomainObject) {
                return inDomainObject.getOwner();
            }

            @Override
            public void setValue(@NotNull Pool inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute POWN of Pool");
            }
        });
    }

    /**
     * Always hands back the same eagerly built instance.
     */
    public static PoolSparcsNamingConvention getInstance() {
        return INSTANCE;
    }
}
