/*
 * Subtype of IAbstractEcEvent that declares no additional members.
 */
package com.talbero.ecn4.model.api;

public interface IEcEvent extends IAbstractEcEvent {
}
