/*
 * Holds a replaceable standard messenger through a getter and setter whose value is declared never
 * null.
 */
package com.talbero.ecn4.standardmessage.api;

import org.jetbrains.annotations.NotNull;

public interface IStandardMessageManager {

    @NotNull
    IStandardMessenger getStandardMessenger();

    void setStandardMessenger(@NotNull IStandardMessenger inStandardMessenger);

}
