/*
 * Generic extension contract that accepts or rejects a domain object of type T through a single
 * boolean check.
 */
package com.talbero.ecn4.equipment.api;

import com.talbero.ecn4.IEcn4ContextDependent;
import com.talbero.ecn4.extensions.api.IExtension;
import com.talbero.ecn4.model.api.IDomainObject;

import org.jetbrains.annotations.NotNull;

public interface IItvValidator<T extends IDomainObject> extends IEcn4ContextDependent, IExtension {

	public boolean accept(@NotNull T inDomainObject);
}
