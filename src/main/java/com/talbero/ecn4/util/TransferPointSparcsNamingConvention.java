/*
 * Registers one read-only mapping, from the key "DBSQ" to a TransferPoint's object version, under
 * the name "TransferPoint". The mapping lives in a single shared instance that is built when the
 * class is initialised and handed out by getInstance. The private constructor keeps callers from
 * creating any other instance.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.model.impl.TransferPoint;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TransferPointSparcsNamingConvention extends AbstractSparcsNamingConvention<TransferPoint> {
	private TransferPointSparcsNamingConvention() {
		super("TransferPoint");

		addMapping("DBSQ", new IConverter<TransferPoint>() {
			@Nullable
			@Override
			public Object getValue(@NotNull TransferPoint inDomainObject) {
				return inDomainObject.getObjectVersion();
			}

			@Override
			public void setValue(@NotNull TransferPoint inDomainObject, @Nullable String inValue) {
				// Writing DBSQ back is refused, so this key can be read from a TransferPoint but
				// never set through it.
				throw new UnsupportedOperationException("setValue not supported for DBSQ");
			}
		});
	}

	public static TransferPointSparcsNamingConvention getInstance() {
		return INSTANCE;
	}

	private static final TransferPointSparcsNamingConvention INSTANCE = new TransferPointSparcsNamingConvention();
}
