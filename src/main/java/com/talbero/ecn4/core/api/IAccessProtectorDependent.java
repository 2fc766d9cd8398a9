package com.talbero.ecn4.core.api;

import org.jetbrains.annotations.Nullable;

/**
 * The interface is used to pass origin {@code IAccessProtector} instead of default one {@code AccessProtector} that
 * allows to distinguish where assertion was sent from.
 *
 */
public interface IAccessProtectorDependent {
    /**
     * Access protector of origin object.
     *
     * @return access protector of origin object or {@code null} if there's no access protector.
     */
    @Nullable
    IAccessProtector getAccessProtector();
}
