/*
 * Maps a position string to a refined one; both input and result may be null.
 */
package com.talbero.ecn4.model.api;

import org.jetbrains.annotations.Nullable;

public interface IPositionRefiner {


    @Nullable
    String refine(@Nullable final String position);

}
