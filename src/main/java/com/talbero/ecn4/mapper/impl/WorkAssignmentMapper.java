/*
 * Keeps WorkAssignment objects in a per-instance MemoryDomainObjectStore and lets
 * AbstractDomainObjectMapper apply changes. Each of add, update, remove and removeByKey passes
 * Updater.ECN4 to the matching base overload, so this interface offers no way to change with
 * another updater.
 */
package com.talbero.ecn4.mapper.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.api.IAccessProtector;
import com.talbero.ecn4.mapper.api.IWorkAssignmentMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.xpscache.Originator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WorkAssignmentMapper extends AbstractDomainObjectMapper<WorkAssignment> implements IWorkAssignmentMapper {
    public WorkAssignmentMapper(@NotNull final IEcn4Context inContext, @NotNull final IAccessProtector inProtector) {
        super( new MemoryDomainObjectStore<WorkAssignment>(), inContext, inProtector);
    }

    @Override
    public void add(@NotNull final WorkAssignment inDomainObject) { add( inDomainObject, Updater.ECN4 ); }

    @Override
    public void update(@NotNull final WorkAssignment inDomainObject) { update( inDomainObject, Updater.ECN4 ); }

    @Override
    public void remove(@NotNull final WorkAssignment inDomainObject) { remove( inDomainObject, Updater.ECN4 ); }

    @Override
    public void removeByKey(@Nullable final Long inKey) { removeByKey( inKey, Updater.ECN4 ); }

    /**
     * Owner is "ECN4" here, not the "XPS" used by most mappers in this package or the "N4" of
     * EquipmentTypeMapper.
     */
    @Override
    @NotNull
    public Originator getOwner() { return Originator.valueOf( "ECN4" ); }
}
