/*
 * Maps EquipmentType objects through the shared base mapper, keeping them in an in-memory store
 * keyed by each object's key. The one-argument add, update, remove and removeByKey methods all
 * pass Updater.ECN4 to the base class overloads, so every change through this interface carries
 * that updater.
 */
package com.talbero.ecn4.mapper.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.api.IAccessProtector;
import com.talbero.ecn4.mapper.api.IEquipmentTypeMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.model.impl.EquipmentType;
import com.talbero.xpscache.Originator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class EquipmentTypeMapper extends AbstractDomainObjectMapper<EquipmentType> implements IEquipmentTypeMapper {
    public EquipmentTypeMapper(@NotNull final IEcn4Context inContext, @NotNull final IAccessProtector inProtector) {
        super(new MemoryDomainObjectStore<EquipmentType>(), inContext, inProtector);
    }

    @Override
    public void add(@NotNull final EquipmentType inDomainObject) { add( inDomainObject, Updater.ECN4 ); }

    @Override
    public void update(@NotNull EquipmentType inDomainObject) { update ( inDomainObject, Updater.ECN4 ); }

    @Override
    public void remove(@NotNull EquipmentType inDomainObject) { remove( inDomainObject, Updater.ECN4 ); }

    @Override
    public void removeByKey(@Nullable final Long inKey) { removeByKey( inKey, Updater.ECN4 ); }

    /**
     * Owner is "N4", unlike the "XPS" owner most sibling mappers here report.
     */
    @Override
    @NotNull
    public Originator getOwner() { return Originator.valueOf( "N4" ); }
}
