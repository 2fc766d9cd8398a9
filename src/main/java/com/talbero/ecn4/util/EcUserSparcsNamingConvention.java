/*
 * Exposes five four-letter attribute codes as read-only accessors on an EcUser, through one
 * eagerly created, shared instance. Its private constructor passes "EcUser" to the base class and
 * then registers one IConverter per code with addMapping. Each converter's getValue reads a single
 * property of the given user and returns it unchanged, typed as Object. Each setValue throws
 * UnsupportedOperationException, so these attributes can be read through their codes but never
 * written.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.model.impl.EcUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@link ISparcsNamingConvention} implementation for SPARCS security attributes of the {@link EcUser} which are 
 * not a {@link EcUser} domain object attribute
 */
public final class EcUserSparcsNamingConvention extends AbstractSparcsNamingConvention<EcUser> {

    /**
     * Created during class initialization, so the five addMapping calls in the constructor run
     * exactly once, before getInstance can return anything.
     */
    private static final EcUserSparcsNamingConvention INSTANCE = new EcUserSparcsNamingConvention();

    /**
     * Provide THE convention implementation...
     * 
     * @return the single instance
     */
    public static EcUserSparcsNamingConvention getInstance() {
        // Every caller gets this same object and therefore the same set of registered mappings.
        return INSTANCE;
    }

    /**
     * Private, so INSTANCE is the only object of this class and no second set of mappings can be
     * built.
     */
    private EcUserSparcsNamingConvention() {
        // The base class is initialized with this name before any mapping is added.
        super("EcUser");
        
        // getValue returns the object version as is; no string conversion is done here.
        addMapping("DBSQ", new IConverter<EcUser>() {

            @Override
            @Nullable
            public Object getValue(@NotNull EcUser inDomainObject) {
                return inDomainObject.getObjectVersion();
            }

            @Override
            public void setValue(@NotNull EcUser inDomainObject, @Nullable String inValue) {
                // Writing through this code always fails, so callers must not assume every mapping
                // accepts setValue.
                throw new UnsupportedOperationException("setValue not supported for DBSQ");
            }
        });
        
        addMapping("EUNM", new IConverter<EcUser>() {
            @Override
            @Nullable
            public Object getValue(@NotNull EcUser inDomainObject) {
                // Any null the getter returns is passed through, which the @Nullable return
                // allows.
                return inDomainObject.getName();
            }

            @Override
            public void setValue(@NotNull EcUser inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute EUNM of EcUser");
            }
        });
        
        addMapping("EUID", new IConverter<EcUser>() {

            @Override
            @Nullable
            public Object getValue(@NotNull EcUser inDomainObject) {
                return inDomainObject.getUserId();
            }

            @Override
            public void setValue(@NotNull EcUser inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute EUID of EcUser");
            }
        });
        
        addMapping("EUPW", new IConverter<EcUser>() {
            @Override
            @Nullable
            public Object getValue(@NotNull EcUser inDomainObject) {
                return inDomainObject.getPassword();
            }

            @Override
            public void setValue(@NotNull EcUser inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute EUPW of EcUser");
            }
        });
        
        addMapping("EUPG", new IConverter<EcUser>() {

            @Override
            @Nullable
            public Object getValue(@NotNull EcUser inDomainObject) {
                // The program names are returned in whatever type getProgramNames yields, without
                // copying or conversion.
                return inDomainObject.getProgramNames();
            }

            @Override
            public void setValue(@NotNull EcUser inDomainObject, @Nullable String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute EUPG of EcUser");
            }
        });
    }
}
