/*
 * Logs data-source events. Inserts, updates and deletes each get an info line, and for inserts and
 * updates debug logging also lists field values converted by the factory of the table's bundle.
 * Tables without a bundle in the bundle manager get only the info line. The context is used only
 * to reach the bundle manager and the cache table manager.
 */
package com.talbero.ecn4.cache.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.cache.api.ICacheTableManager;
import com.talbero.ecn4.datasource.api.IDataSourceEvent;
import com.talbero.ecn4.datasource.api.IDataSourceEventListener;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IBundleManager;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.portal.FieldChange;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.ValueObject;
import com.talbero.xpscache.Originator;
import com.talbero.xpscache.XpsObject;

import java.util.List;

import net.jcip.annotations.Immutable;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Datasource listeners that logs the updates mentioned in the datasource event.
 */
@Immutable
public final class DebugDataSourceListener implements IDataSourceEventListener {

    private final IEcn4Context _context;

    public DebugDataSourceListener(@NotNull final IEcn4Context inContext) {
        _context = inContext;
    }

    @Override
    public void handleInsert(@NotNull final IDataSourceEvent inDataSourceEvent) {
        logEvent(inDataSourceEvent);
    }

    @Override
    public void handleUpdate(@NotNull final IDataSourceEvent inDataSourceEvent) {
        logEvent(inDataSourceEvent);
    }

    @Override
    public void handleDelete(@NotNull final IDataSourceEvent inDataSourceEvent) {
        // Deletes never get field-level detail, only the event's string form.
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("map event: " + inDataSourceEvent);
        }
    }

    public void terminate() {
    }

    private void logEvent(@NotNull final IDataSourceEvent inDataSourceEvent) {
        // Both values are cast to XpsObject, and either may be null, for example the old value of
        // an insert; a value of any other type throws ClassCastException here.
        XpsObject oldValue = (XpsObject) inDataSourceEvent.getOldValue();
        XpsObject newValue = (XpsObject) inDataSourceEvent.getNewValue();
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("map event: " + inDataSourceEvent);
        }
        if (LOGGER.isDebugEnabled()) {

            // Value objects are built only when debug is enabled, because each one needs a bundle
            // lookup and a full field conversion.
            ValueObject oldValues = createValueHolder(oldValue);
            ValueObject newValues = createValueHolder(newValue);
            // Both are null when the event carries no objects or when the table has no bundle.
            if(oldValues==null && newValues==null){
                //
                // The table is not covered by the ecn4 memory model
                //
                return;
            }

            final FieldChanges fieldChanges;
            // Equality is checked on the raw XpsObjects, not on the converted values, so an update
            // that changes no fields still logs its current values.
            if (oldValue != null && newValue != null && oldValue.equals(newValue)) {
                // Log only the current values
                fieldChanges = Ecn4Util.getFieldChanges(newValues, null);
            }
            else {
                // log only the changes for non-inserts, inserts have no old values or the new and old values are different
                fieldChanges = Ecn4Util.getFieldChanges(newValues, oldValues);
            }
            // Only the new value supplies the originator; when the new value or its originator is
            // null, the placeholder name is used.
            final Originator originator = newValue!=null ? newValue.getOriginator() : null;
            final String originatorName = originator!=null ? originator.getName() : "Unknown Originator";
            final List<FieldChange> fieldChangesList = Ecn4Util.getFieldChangesAsList(fieldChanges);
            LOGGER.debug(String.format("Value changes from %s :%s", originatorName, fieldChangesList));
        }
    }

    @Nullable
    private ValueObject createValueHolder(@Nullable final XpsObject inXpsObject) {
        // Returns null for a missing object or for a table with no bundle; logEvent treats two
        // nulls as a table outside the memory model.
        if(inXpsObject == null){
            return null;
        }
        IBundleManager bundleManager = _context.getBundleManager();
        IBundle<? extends IDomainObject> bundle = bundleManager.getBundleByTableId(inXpsObject.getTableId());
        if(bundle==null){
            return null;
        }
        ICacheTableManager cacheTableManager = _context.getCacheTableManager();
        // The value object is labelled with the table name resolved through the context's cache
        // table manager.
        ValueObject values = new ValueObject(cacheTableManager.getTableName(inXpsObject.getTableId()));
        IDomainObjectFactory<? extends IDomainObject> factory = bundle.getFactory();
        // The bundle's factory supplies the field values, so the logged names and values are those
        // the domain model derives from the raw object.
        values.setFieldValues(factory.createValues(inXpsObject));
        return values;

    }

    private static final Logger LOGGER = Logger.getLogger(DebugDataSourceListener.class);
}
