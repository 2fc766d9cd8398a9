/*
 * Binds the generic domain object mapper contract to WorkAssignment and adds no methods.
 */
package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.impl.WorkAssignment;

public interface IWorkAssignmentMapper extends IDomainObjectMapper<WorkAssignment> {
}
