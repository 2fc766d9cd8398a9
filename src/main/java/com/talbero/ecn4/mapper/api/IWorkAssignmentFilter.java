/*
 * Narrows the generic domain object filter predicate to WorkAssignment objects, for use in mapper
 * queries.
 */
package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.impl.WorkAssignment;

public interface IWorkAssignmentFilter extends IDomainObjectFilter<WorkAssignment> {

    @Override
    boolean accept(WorkAssignment workAssignment);
}
