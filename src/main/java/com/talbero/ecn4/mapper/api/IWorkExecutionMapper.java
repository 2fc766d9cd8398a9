/*
 * Binds the generic domain object mapper contract to WorkExecution and adds no methods.
 */
package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.impl.WorkExecution;

public interface IWorkExecutionMapper extends IDomainObjectMapper<WorkExecution> {
}
