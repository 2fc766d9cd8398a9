/*
 * Declares one method that returns a non-null string for log output.
 */
package com.talbero.ecn4.util;

import org.jetbrains.annotations.NotNull;

public interface ILogable {
    ///////////////////////////
    //   PUBLIC          //
    ///////////////////////////
    @NotNull
    String toLogString();
}
