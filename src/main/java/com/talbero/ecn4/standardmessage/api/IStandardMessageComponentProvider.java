/*
 * Supplies the standard messenger component, declared never null.
 */
package com.talbero.ecn4.standardmessage.api;

import org.jetbrains.annotations.NotNull;

public interface IStandardMessageComponentProvider {

    @NotNull
    IStandardMessenger getStandardMessenger();
}
