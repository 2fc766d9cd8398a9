/*
 * Singleton naming convention for PointOfWork that links nine four-letter attribute codes to
 * getters on the domain object. Each code is registered through addMapping with an anonymous
 * converter whose getValue reads one property and whose setValue always throws
 * UnsupportedOperationException, so every attribute here can be read but not written. The
 * constructor is private and runs once, when the class loads, to fill the shared INSTANCE.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.model.impl.PointOfWork;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PointOfWorkSparcsNamingConvention extends AbstractSparcsNamingConvention<PointOfWork> {

    /**
     * Eager static instance; the private constructor keeps it the only one.
     */
    private static final PointOfWorkSparcsNamingConvention INSTANCE = new PointOfWorkSparcsNamingConvention();

    private PointOfWorkSparcsNamingConvention() {
        super("PointOfWork");
        // DBSQ maps to the object version, as in the Pool and MoveKindAllowed conventions; its
        // error message names only the code, not the class.
        addMapping("DBSQ", new ISparcsNamingConvention.IConverter<PointOfWork>() {

            @Override
            @Nullable
            public Object getValue(@NotNull PointOfWork inDomainObject) {
                return inDomainObject.getObjectVersion();
            }

            @Override
            public void setValue(@NotNull PointOfWork inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for DBSQ");
            }
        });
        // PNAM returns getName as an Object, with no conversion to a string in this converter.
        addMapping("PNAM", new ISparcsNamingConvention.IConverter<PointOfWork>() {

            @Override
            @Nullable
            public Object getValue(@NotNull PointOfWork inDomainObject) {
                return inDomainObject.getName();
            }

            @Override
            public void setValue(@NotNull PointOfWork inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute PNAM of PointOfWork");
            }
        });
        // PCLK reads getClerk.
        addMapping("PCLK", new ISparcsNamingConvention.IConverter<PointOfWork>() {

            @Override
            @Nullable
            public Object getValue(@NotNull PointOfWork inDomainObject) {
                return inDomainObject.getClerk();
            }

            @Override
            public void setValue(@NotNull PointOfWork inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute PCLK of PointOfWork");
            }
        });
        // PDCR reads getCheId, so the code and the getter name do not match; keep the two in step
        // when renaming either.
        addMapping("PDCR", new ISparcsNamingConvention.IConverter<PointOfWork>() {

            @Override
            @Nullable
            public Object getValue(@NotNull PointOfWork inDomainObject) {
                return inDomainObject.getCheId();
            }

            @Override
            public void setValue(@NotNull PointOfWork inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute PDCR of PointOfWork");
            }
        });
        // PDMD reads the dispatch mode; setting it from a string is rejected like every other code
        // here.
        addMapping("PDMD", new ISparcsNamingConvention.IConverter<PointOfWork>() {

            @Override
            @Nullable
            public Object getValue(@NotNull PointOfWork inDomainObject) {
                return inDomainObject.getDispatchMode();
            }

            @Override
            public void setValue(@NotNull PointOfWork inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute PDMD of PointOfWork");
            }
        });
        // PLNE reads the lane name.
        addMapping("PLNE", new ISparcsNamingConvention.IConverter<PointOfWork>() {

            @Override
            @Nullable
            public Object getValue(@NotNull PointOfWork inDomainObject) {
                return inDomainObject.getLaneName();
            }

            @Override
            public void setValue(@NotNull PointOfWork inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute PLNE of PointOfWork");
            }
        });
        // PORD reads the quay order.
        addMapping("PORD", new ISparcsNamingConvention.IConverter<PointOfWork>() {

            @Override
            @Nullable
            public Object getValue(@NotNull PointOfWork inDomainObject) {
                return inDomainObject.getQuayOrder();
            }

            @Override
            public void setValue(@NotNull PointOfWork inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute PORD of PointOfWork");
            }
        });
        // PTAP reads the tandem production value; making an attribute writable means implementing
        // setValue in its converter instead of throwing.
        addMapping("PTAP", new ISparcsNamingConvention.IConverter<PointOfWork>() {

            @Override
            @Nullable
            public Object getValue(@NotNull PointOfWork inDomainObject) {
                return inDomainObject.getTandemProduction();
            }

            @Override
            public void setValue(@NotNull PointOfWork inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute PTAP of PointOfWork");
            }
        });
        // PQUP reads the quad production value, following the same read-only pattern as PTAP.
        addMapping("PQUP", new ISparcsNamingConvention.IConverter<PointOfWork>() {

            @Override
            @Nullable
            public Object getValue(@NotNull PointOfWork inDomainObject) {
                return inDomainObject.getQuadProduction();
            }

            @Override
            public void setValue(@NotNull PointOfWork inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute PQUP of PointOfWork");
            }
        });
    }

    /**
     * Returns the instance built at class load, so every caller shares one mapping table.
     */
    public static PointOfWorkSparcsNamingConvention getInstance() {
        return INSTANCE;
    }
}
