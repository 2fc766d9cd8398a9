/*
 * Subtype of IAbstractEcUser that declares no additional members.
 */
package com.talbero.ecn4.model.api;

public interface IEcUser extends IAbstractEcUser {
}
