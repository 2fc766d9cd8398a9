/*
 * Subtype of IAbstractWorkShift that declares no additional members.
 */
package com.talbero.ecn4.model.api;

public interface IWorkShift extends IAbstractWorkShift {
}
