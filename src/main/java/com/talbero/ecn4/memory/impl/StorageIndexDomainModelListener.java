package com.talbero.ecn4.memory.impl;

import com.talbero.ecn4.Ecn4Context;
import com.talbero.ecn4.memory.api.IDomainModelEventListener;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IPositionable;

import net.jcip.annotations.Immutable;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An abstract listener which handles updates to the storage index.
 * It delegates the identification of the positionable to register
 * with the storage index to a hook which may be overridden by subclasses.
 *
 */
@Immutable
public abstract class StorageIndexDomainModelListener implements IDomainModelEventListener {
    /**
     * Constructs a new domain model listener.
     *
     * @param inContext explicit context reference
     */
    public StorageIndexDomainModelListener(@NotNull Ecn4Context inContext) {
        _context = inContext;
    }

    /**
     * @return context
     */
    @NotNull
    public Ecn4Context getContext() {
        return _context;
    }

    /**
     * Nothing to release, since the only field is the context reference.
     */
    public void terminate() {
    }

    @Override
    public void domainModelChanged(@NotNull DomainModelEvent inEvent) {
        IDomainObject source = inEvent.getSource();
        DomainModelEvent.DomainModelEventType eventType = inEvent.getType();

        // Any event type without a case is ignored.
        switch (eventType) {
            case INSERT:
                handleInsert(source);
                break;

            case UPDATE:
                handleUpdate(source);
                break;

            case REMOVE:
                handleRemove(source);
                break;

            default:
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public String describe() {
        // The description ends mid-phrase as written and is returned unchanged.
        return "updates the storage index upon change of a ";
    }

    /**
     * Handles the INSERT event of a domain object.
     *
     * @param inDomainObject domain object to insert
     */
    protected void handleInsert(@NotNull IDomainObject inDomainObject) {
        // A null lookup result means the object has no positionable to index, and the event is
        // skipped without error.
        IPositionable positionable = lookup(inDomainObject);
        if (positionable == null) {
            return;
        }

        // The guard avoids building the format string, and calling getLocSlot, when debug logging
        // is off.
        if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("inserting %s at %s",
                        positionable.toLogString(), positionable.getLocSlot()));
        }

        _context.getStorageIndexManager().getStorageIndex().register(positionable);
    }

    /**
     * Handles the UPDATE event of a domain object.
     *
     * @param inDomainObject domain object to update
     */
    protected void handleUpdate(@NotNull IDomainObject inDomainObject) {
        IPositionable positionable = lookup(inDomainObject);
        if (positionable == null) {
            return;
        }

        if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("moving %s to %s",
                        positionable.toLogString(), positionable.getLocSlot()));
        }

        // An update is applied as unregister then register, so the index entry is rebuilt from the
        // current slot. Reversing the order would drop the fresh registration.
        _context.getStorageIndexManager().getStorageIndex().unregister(positionable);
        _context.getStorageIndexManager().getStorageIndex().register(positionable);
    }

    /**
     * Handles the REMOVE event of a domain object.
     *
     * @param inDomainObject domain object to remove
     */
    protected void handleRemove(@NotNull IDomainObject inDomainObject) {
        IPositionable positionable = lookup(inDomainObject);
        if (positionable == null) {
            return;
        }

        if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("removing %s from %s",
                        positionable.toLogString(), positionable.getLocSlot()));
        }

        _context.getStorageIndexManager().getStorageIndex().unregister(positionable);
    }

    /**
     * Hook for subclasses to define how the domain object is mapped to the stored positionable.
     *
     * @param inSource domain change event source
     * @return stored positionable of position information
     */
    @Nullable
    protected IPositionable lookup(@NotNull IDomainObject inSource) {
        // The default lookup assumes the source itself is positionable. A source that is not an
        // IPositionable throws ClassCastException here unless a subclass overrides lookup.
        return (IPositionable) inSource;
    }

    private final @NotNull Ecn4Context _context;

    private static final Logger LOGGER = Logger.getLogger(StorageIndexDomainModelListener.class);
}
