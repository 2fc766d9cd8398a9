/*
 * Binds the generic domain object mapper contract to TransferPoint and adds no methods.
 */
package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.impl.TransferPoint;

public interface ITransferPointMapper extends IDomainObjectMapper<TransferPoint> {
}
