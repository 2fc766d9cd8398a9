/*
 * Listens for data-source events and keeps the storage index in step with the yard model. An
 * insert or update whose new value is the yard.nyd object feeds that object's bytes to a
 * StorageIndexPopulator and resets the che zone manager. A delete whose old value is that object
 * applies no yard file. Events for any other entity are only logged at info level.
 */
package com.talbero.ecn4.cache.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.datasource.api.IDataSourceEvent;
import com.talbero.ecn4.memory.impl.StorageIndexPopulator;
import com.talbero.xpscache.XpsObject;

import net.jcip.annotations.Immutable;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * It processes yard model changes and applies the new yard model, or clears it
 * when the yard model is deleted.
 *
 */
@Immutable
public final class YardModelDataSourceListener extends AbstractDataSourceListener {

    @NotNull // never null
    private final StorageIndexPopulator _storageIndexPopulator;

    public YardModelDataSourceListener(
        @NotNull
        final IEcn4Context inContext
    ) {
        super(inContext);

        // Built once from the context held by the base class and reused for every event.
        _storageIndexPopulator = new StorageIndexPopulator(getContext());
    }

    @Override
    public void handleInsert(
        @NotNull // never null
        IDataSourceEvent inDataSourceEvent
    ) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(inDataSourceEvent);
        }

        updateYardModel(inDataSourceEvent);
    }

    @Override
    public void handleUpdate(
        @NotNull // never null
        IDataSourceEvent inDataSourceEvent
    ) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(inDataSourceEvent);
        }

        updateYardModel(inDataSourceEvent);
    }

    @Override
    public void handleDelete(
        @NotNull // never null
        IDataSourceEvent inDataSourceEvent
    ) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(inDataSourceEvent);
        }

        clearYardModel(inDataSourceEvent);
    }

    private void updateYardModel(
        @NotNull // never null
        IDataSourceEvent inDataSourceEvent
    ) {
        // A null new value is ignored by isYardModel; a value that is not an XpsObject fails here
        // with a ClassCastException.
        XpsObject newValue = (XpsObject) inDataSourceEvent.getNewValue();

        if (!isYardModel(newValue)) {
            return;
        }

        byte[] compiledYardFile = newValue.getReader().readByteArray();

        // Zone definitions are reset only after the new yard file has been applied; the delete
        // path does not reset them.
        _storageIndexPopulator.applyYardFile(compiledYardFile, null);

        // reset the zone definition
        getContext().getCheZoneManager().reset();
    }

    private void clearYardModel(
        @NotNull // never null
        IDataSourceEvent inMapEvent
    ) {
        // A delete carries the removed object as its old value, so that value is what identifies
        // the yard model here.
        XpsObject newValue = (XpsObject)inMapEvent.getOldValue();
        if (!isYardModel(newValue)) {
            return;
        }

        _storageIndexPopulator.applyYardFile(null, null);
    }

    private boolean isYardModel(
        @Nullable // null is allowed
        final XpsObject inXpsObject
    ) {
        return inXpsObject != null && "yard.nyd".equals(inXpsObject.getEntityName());
    }

    @Override
    public void terminate() {
        // nothing to do
    }


    private static final Logger LOGGER = Logger.getLogger(YardModelDataSourceListener.class);
}
