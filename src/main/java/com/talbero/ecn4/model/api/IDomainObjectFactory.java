package com.talbero.ecn4.model.api;

import com.talbero.ecn4.mapper.api.IKeyResolver;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.util.IKeyGenerator;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.XpsObject;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This interface is used to encapsulate domain specific logic for creating yard model entities.
 *
 */
public interface IDomainObjectFactory<T extends IDomainObject> {

    /**
     * Creates a domain object from its XPS-yard model representation. Any references that the domain object needs are
     * resolved with the provided key resolver map.
     */
    @NotNull
    T createDomainObject(@NotNull XpsObject xpsObject, @NotNull ITaskQueue taskQueue);

    /**
     * Updates a domain object to reflect the given XPS object.
     */
    void updateDomainObject(@NotNull T domainObject, @NotNull XpsObject xpsObject, @NotNull ITaskQueue taskQueue);

    /**
     * Refreshes all references within the provided domain object.
     */
    void refreshDomainObjectReferences(@NotNull T domainObject, @NotNull ITaskQueue taskQueue);

    /**
     * Returns an XpsObject created from the given domain object.
     */
    @NotNull
    XpsObject asXpsObject(@NotNull T domainObject);

    /**
     * Returns an XpsObject created from the given metafieldId, value Map.
     */
    @NotNull
    XpsObject createXpsObject(@NotNull Map<MetafieldId, ?> values);

    /**
     * Creates a metafieldId , values MAP from a given XpsObject
     */
    @NotNull
    Map<MetafieldId, Object> createValues(@NotNull XpsObject xpsObject);

    /**
     * The specific domain class (e.g. Car).
     */
    @NotNull
    Class<T> getDomainObjectClass();

    /**
     * Returns the classes that the factory is referencing. (e.g. Car returns the following [Container,
     * TransferPoint]..)
     */
    @NotNull
    Set<Class<? extends IDomainObject>> getReferencedDomainObjectClasses();

    /**
     * Provides the dependencies at runtime.
     */
    @NotNull
    Map<Class<? extends IDomainObject>, IKeyResolver> getKeyResolverMap();

    /**
     * Returns the key generator that should be used for creating keys for the instances of
     * {@link #getDomainObjectClass()}.
     */
    @Nullable
    IKeyGenerator getKeyGenerator();

    /**
     * Sets the key generator that should be used for creating keys for the instances of {@link #getDomainObjectClass()}.
     */
    void setKeyGenerator(@Nullable IKeyGenerator keyGenerator);

    /**
     * Converts a Mf value from a String to the correct Value type or vice versa.
     */
    @Nullable
    Object convert(@NotNull String mfIdName, @Nullable String value) throws IllegalArgumentException;
}
