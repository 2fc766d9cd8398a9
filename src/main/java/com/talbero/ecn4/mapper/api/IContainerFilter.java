/*
 * Narrows the generic domain object filter predicate to Container objects for mapper queries.
 */
package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.impl.Container;

public interface IContainerFilter extends IDomainObjectFilter<Container> {

    @Override
    boolean accept(Container container);
}
