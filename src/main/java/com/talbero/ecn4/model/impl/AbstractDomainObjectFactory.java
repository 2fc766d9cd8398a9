/*
 * Abstract generic base for domain object factories, adding only one package-visible string
 * constant and leaving every factory method to subclasses.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IDomainObjectFactory;

import org.jetbrains.annotations.NonNls;

public abstract class AbstractDomainObjectFactory<T extends IDomainObject> implements IDomainObjectFactory<T>
{
	@NonNls
	static final String COM_NAVIS_ECN4_ALLOW_ILLEGAL_ENTITY_REFERENCES_AT_STARTUP = "com.talbero.ecn4.ALLOW_ILLEGAL_ENTITY_REFERENCES_AT_STARTUP";
}
