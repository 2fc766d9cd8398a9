/*
 * Maps WorkExecution objects over an in-memory store that belongs to this mapper alone, leaving
 * the update logic to AbstractDomainObjectMapper. The four single-argument change methods add
 * Updater.ECN4 and call the base overloads, so every change through IWorkExecutionMapper is passed
 * on with that updater.
 */
package com.talbero.ecn4.mapper.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.api.IAccessProtector;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.xpscache.Originator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WorkExecutionMapper extends AbstractDomainObjectMapper<WorkExecution> implements IWorkExecutionMapper {
    public WorkExecutionMapper(@NotNull final IEcn4Context inContext, @NotNull final IAccessProtector inProtector) {
        super( new MemoryDomainObjectStore<WorkExecution>(), inContext, inProtector );
    }

    @Override
    public void add(@NotNull final WorkExecution inDomainObject) { add( inDomainObject, Updater.ECN4 ); }

    @Override
    public void update(@NotNull final WorkExecution inDomainObject) { update( inDomainObject, Updater.ECN4 ); }

    @Override
    public void remove(@NotNull final WorkExecution inDomainObject) { remove( inDomainObject, Updater.ECN4 ); }

    @Override
    public void removeByKey(@Nullable final Long inKey) { removeByKey( inKey, Updater.ECN4 ); }

    /**
     * Owner is "XPS", while the related WorkAssignmentMapper reports "ECN4".
     */
    @Override
    @NotNull
    public Originator getOwner() { return Originator.valueOf( "XPS" ); }
}
