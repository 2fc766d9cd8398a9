/*
 * Base for order processors that adds a null-tolerant check of whether a CHE is of the ASC kind.
 */
package com.talbero.ecn4.esb.impl;

import com.talbero.ecn4.AbstractService;
import com.talbero.ecn4.esb.api.IOrderProcessor;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractOrderProcessor extends AbstractService implements IOrderProcessor {

    public boolean isAsc(@Nullable Che inChe) {

        if (inChe == null) {
            // Prevent NPE
            return false;
        }

        // Enum constants are compared by identity, so any other kind, including a null kind,
        // yields false.
        final boolean result = inChe.getCheKindEnum() == CheKind.ASC;
        return result;
    }
}
