/*
 * Provides one shared naming convention for DialogBasedCntrFilter, created when the class loads
 * and returned by getInstance. Its private constructor registers a single mapping under DBSQ that
 * reads the filter's object version.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.model.impl.DialogBasedCntrFilter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DialogBasedCntrFilterSparcsNamingConvention extends AbstractSparcsNamingConvention<DialogBasedCntrFilter>{

	private static final DialogBasedCntrFilterSparcsNamingConvention INSTANCE = new DialogBasedCntrFilterSparcsNamingConvention();

	public static DialogBasedCntrFilterSparcsNamingConvention getInstance() {
		return INSTANCE;
	}

	private DialogBasedCntrFilterSparcsNamingConvention() {
		super("DialogBasedCntrFilter");
		addMapping("DBSQ", new IConverter<DialogBasedCntrFilter>() {
			@Override
			@Nullable
			public Object getValue (@NotNull DialogBasedCntrFilter inDomainObject) {
				return inDomainObject.getObjectVersion();
			}

			@Override
			public void setValue (@NotNull DialogBasedCntrFilter inDomainObject, @Nullable String inValue) {
				// The mapping is read-only: getValue works, but setValue always fails, so DBSQ
				// cannot be used to write a version.
				throw new UnsupportedOperationException ("setValue not supported for DBSQ");
			}
		});
	}
}
