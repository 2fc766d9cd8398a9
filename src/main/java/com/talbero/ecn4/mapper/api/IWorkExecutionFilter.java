/*
 * Narrows the generic domain object filter predicate to WorkExecution objects, for use in mapper
 * queries.
 */
package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.impl.WorkExecution;

public interface IWorkExecutionFilter extends IDomainObjectFilter<WorkExecution> {

    @Override
    boolean accept(WorkExecution workExecution);
}
