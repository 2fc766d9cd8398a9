package com.talbero.ecn4.model.api;

import com.talbero.ecn4.model.impl.AbstractNaturalKey;
import com.talbero.ecn4.util.ILogable;
import com.talbero.framework.metafields.MetafieldId;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a yard model entity object on the EcnQueue/ECN side.
 *
 */
public interface IDomainObject extends IIdentifiable, ILogable {

    /**
     * Create a deeply copied replicate.
     */
    @NotNull
    IDomainObject replicate(int replicaIndex);

    /**
     * Returns true if this object is a replicate (return value of {@code create()} or {@code replicate()}.
     */
    boolean isReplicate();

    /**
     * Get the value for the given MetafieldId from the object.
     */
    @Nullable
    Object getValue(@Nullable MetafieldId mfId);

    /**
     * Get all the values along with the corresponding MetafieldIds that this object holds in the order defined by the
     * respective domain class. The returned map preserves this order.
     */
    @Nullable
    Map<MetafieldId, Object> getValues();

    /**
     * Returns the entity name, with hierarchy but without leading "P"
     */
    @NotNull
    String getEntityName();

    /**
     * Returns this domain objects object version.
     */
    @NotNull
    Long getObjectVersion();

    /**
     * Returns a String that can be used to identify this object in error messages. It might for example return a
     * natural key or a MF list of a domain object.
     */
    @NotNull
    String toErrorString();

    /**
     * Returns the natural key for this domain object.
     */
    @NotNull
    AbstractNaturalKey<? extends IDomainObject> getNaturalKey();
}
