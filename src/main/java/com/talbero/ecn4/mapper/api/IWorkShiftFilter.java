/*
 * Narrows the generic domain object filter predicate to WorkShift objects for mapper queries.
 */
package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.impl.WorkShift;

public interface IWorkShiftFilter extends IDomainObjectFilter<WorkShift> {

    @Override
    boolean accept(WorkShift workShift);
}
