/*
 * Declares getters for an EC user: name, user id, password and a collection of program names.
 */
package com.talbero.ecn4.model.api;

import java.util.Collection;

public interface IAbstractEcUser extends IDomainObject
{
    String getName();

    String getUserId();

    String getPassword();

    Collection<String> getProgramNames();
}
