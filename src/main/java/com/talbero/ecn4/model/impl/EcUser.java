package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.model.api.IEcUser;

import net.jcip.annotations.NotThreadSafe;

import org.jetbrains.annotations.NotNull;

/**
 * EcUser
 */
@NotThreadSafe
public class EcUser extends AbstractEcUser implements IEcUser {
	
	/**
	 * The constructor is made protected, so subclasses of EcUser can be defined
	 */
    protected EcUser() {
    }


    /**
     * The natural key is built from the user name, not the user id, so renaming a user changes its
     * natural key.
     */
    @Override
    @NotNull
    public EcUserNaturalKey getNaturalKey() {
        return EcUserNaturalKey.get(getName());
    }

}
