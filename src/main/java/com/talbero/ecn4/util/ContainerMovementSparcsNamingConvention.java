/*
 * Provides one shared naming convention for ContainerMovement, built once when the class loads.
 * Its private constructor registers a single mapping under the key DBSQ, which reads the
 * movement's object version.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.model.impl.ContainerMovement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ContainerMovementSparcsNamingConvention extends AbstractSparcsNamingConvention<ContainerMovement> {

	private static final ContainerMovementSparcsNamingConvention INSTANCE = new ContainerMovementSparcsNamingConvention();

	public static ContainerMovementSparcsNamingConvention getInstance() {
		return INSTANCE;
	}

	private ContainerMovementSparcsNamingConvention() {
		super ("ContainerMovement");
		addMapping ("DBSQ", new IConverter<ContainerMovement>() {

			@Override
			@Nullable
			public Object getValue (@NotNull ContainerMovement inDomainObject) {
				return inDomainObject.getObjectVersion();
			}

			@Override
			public void setValue (@NotNull ContainerMovement inDomainObject, @Nullable String inValue) {
				// Writing through this mapping is refused. DBSQ can be read with getValue, but any
				// setValue call fails at runtime.
				throw new UnsupportedOperationException ("setValue not supported for DBSQ");
			}
		});
	}
}
