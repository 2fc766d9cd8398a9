package com.talbero.ecn4.model.impl;

import org.jetbrains.annotations.NotNull;

/**
 * Natural key of a WorkExecution, in string form.
 */
public final class WorkExecutionNaturalKey extends AbstractNaturalKey<WorkExecution> {

    private WorkExecutionNaturalKey(@NotNull String inKey) {
        super(inKey);
    }

    /**
     * @return the domain class for this value
     */
    @Override
    @NotNull
    public Class<WorkExecution> getDomainObjectClass() {
        return WorkExecution.class;
    }

    /**
     * Returns a new instance on each call; no instances are cached or shared.
     */
    @NotNull
    public static WorkExecutionNaturalKey get(@NotNull String inKey) {
        WorkExecutionNaturalKey value = new WorkExecutionNaturalKey(inKey);
        return value;
    }

}
