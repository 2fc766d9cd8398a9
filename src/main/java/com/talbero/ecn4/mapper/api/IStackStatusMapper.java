/*
 * Binds the generic domain object mapper contract to StackStatus and adds no methods.
 */
package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.impl.StackStatus;

public interface IStackStatusMapper extends IDomainObjectMapper<StackStatus> {
}
