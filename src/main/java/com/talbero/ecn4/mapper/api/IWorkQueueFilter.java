/*
 * Narrows the generic domain object filter predicate to WorkQueue objects for mapper queries.
 */
package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.impl.WorkQueue;

public interface IWorkQueueFilter extends IDomainObjectFilter<WorkQueue> {

    @Override
    boolean accept(WorkQueue workQueue);
}
