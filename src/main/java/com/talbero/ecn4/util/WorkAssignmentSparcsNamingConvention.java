/*
 * Registers a single read-only mapping under the name "WorkAssignment": the key "DBSQ" is bound to
 * the assignment's object version. One instance is created during class initialisation and shared
 * through getInstance, and the private constructor prevents any other instance.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.model.impl.WorkAssignment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WorkAssignmentSparcsNamingConvention extends AbstractSparcsNamingConvention<WorkAssignment> {
	private WorkAssignmentSparcsNamingConvention() {
		super("WorkAssignment");

		addMapping("DBSQ", new IConverter<WorkAssignment>() {
			@Nullable
			@Override
			public Object getValue(@NotNull WorkAssignment inDomainObject) {
				return inDomainObject.getObjectVersion();
			}

			@Override
			public void setValue(@NotNull WorkAssignment inDomainObject, @Nullable String inValue) {
				// DBSQ is export-only here, so a write through this converter is refused rather
				// than changing the object version.
				throw new UnsupportedOperationException("setValue not supported for DBSQ");
			}
		});
	}

	public static WorkAssignmentSparcsNamingConvention getInstance() {
		return INSTANCE;
	}

	private static final WorkAssignmentSparcsNamingConvention INSTANCE = new WorkAssignmentSparcsNamingConvention();
}
