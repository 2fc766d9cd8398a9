/*
 * Marker subtype of IAbstractDialogBasedCntrFilter that adds no members.
 */
package com.talbero.ecn4.model.api;

public interface IDialogBasedCntrFilter extends IAbstractDialogBasedCntrFilter {
}
