/*
 * Narrows the generic domain object filter predicate to WorkInstruction objects, for use in mapper
 * queries.
 */
package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.impl.WorkInstruction;

public interface IWorkInstructionFilter extends IDomainObjectFilter<WorkInstruction> {

    @Override
    boolean accept(WorkInstruction workInstruction);
}
