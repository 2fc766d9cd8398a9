/*
 * Binds the generic domain object mapper contract to WorkInstruction and adds no methods.
 */
package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.impl.WorkInstruction;

public interface IWorkInstructionMapper extends IDomainObjectMapper<WorkInstruction> {
}
