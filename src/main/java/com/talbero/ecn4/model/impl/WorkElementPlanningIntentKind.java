/*
 * Planning intent kinds for a work element; getXmlRdtString sends each constant's name unchanged,
 * so renaming a constant changes that string.
 */
package com.talbero.ecn4.model.impl;

import org.jetbrains.annotations.NotNull;

public enum WorkElementPlanningIntentKind {
	UNKNOWN,
	SINGLE,
	TWIN,
	TANDEM_LANDSIDE,
	TANDEM_WATERSIDE,
	TANDEM,
	QUAD_LANDSIDE,
	QUAD_WATERSIDE,
	QUAD;
	
	@NotNull
	public String getXmlRdtString() {
		return name();
	}
}
