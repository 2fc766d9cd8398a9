/*
 * Declares getters for a bin name and its allowed move kinds, both returned as Strings.
 */
package com.talbero.ecn4.model.api;

public interface IAbstractMoveKindAllowed extends IDomainObject
{
    String getBinName();

    String getMoveKinds();
}
