/*
 * Binds the generic domain object mapper contract to WorkQueue and adds no methods.
 */
package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.impl.WorkQueue;

public interface IWorkQueueMapper extends IDomainObjectMapper<WorkQueue> {
}
