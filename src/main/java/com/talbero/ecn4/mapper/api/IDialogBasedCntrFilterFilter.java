/*
 * Narrows the generic domain object filter predicate to DialogBasedCntrFilter objects, so mapper
 * filter queries over that type can test them directly.
 */
package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.impl.DialogBasedCntrFilter;

public interface IDialogBasedCntrFilterFilter extends IDomainObjectFilter<DialogBasedCntrFilter> {

    @Override
    boolean accept(DialogBasedCntrFilter dialogBasedCntrFilter);
}
