/*
 * Binds the generic domain object mapper contract to DialogBasedCntrFilter and adds no methods.
 */
package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.impl.DialogBasedCntrFilter;

public interface IDialogBasedCntrFilterMapper extends IDomainObjectMapper<DialogBasedCntrFilter> {
}
