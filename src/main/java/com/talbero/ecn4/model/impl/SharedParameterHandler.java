/*
 * Gives callers that hold an IEcn4Context read access to shared parameters. A filter lookup goes
 * through the context's shared-parameter mapper. EC parameter values come from the context's EC
 * parameters cache as Integers, and helpers read them as a boolean, a character or an int that
 * defaults to zero.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.mapper.api.ISharedParameterFilter;
import com.talbero.ecn4.mapper.api.ISharedParameterMapper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SharedParameterHandler extends DomainObjectHandler {

	public SharedParameterHandler(@NotNull final IEcn4Context inContext) {
		super(inContext);
	}

	@Nullable
	public SharedParameter getSharedParameterByFilter(@NotNull final ISharedParameterFilter inFilter) {
		final ISharedParameterMapper sharedParameterMapper = _context.getSharedParameterMapper();
		// Returns the mapper's first match for the filter, or null if nothing matches.
		final SharedParameter sharedParameter = sharedParameterMapper.getFirstByFilter(inFilter);
		return sharedParameter;
	}

	@Nullable
	public Integer getEcParameter(@NotNull final EcParameter inAttributeName) {
		return _context.getEcParametersCache().get(inAttributeName);
	}

	public boolean getEcParameterAsBoolean(@NotNull final EcParameter inAttributeName) {
		final Integer param = getEcParameter(inAttributeName);
		// Only a value of exactly 1 counts as true. Null, 0 and -1 all give false.
		return param != null && 1 == param;
	}

	@Nullable
	public Character getEcParameterAsCharacter(@NotNull EcParameter inAttributeName) {
		final Integer param = getEcParameter(inAttributeName);
		// The Integer is narrowed to a short and then to a char, so 83 becomes 'S'. A missing
		// value stays null.
		return param != null ? (char) param.shortValue() : null;
	}

	public static final ISharedParameterFilter EC_PARAMETERS_FILTER = new ISharedParameterFilter() {
		@Override
		public boolean accept(@NotNull SharedParameter inCandidate) {
			// Calling equals on the constant means a candidate with a null id is rejected without
			// an exception.
			return EC_PARAMETERS.equals(inCandidate.getId());
		}
	};

	public static final String EC_PARAMETERS = "ECPRM1";

	private static final int INT_ZERO = 0;

	public int getIntEcParameterDefaultZero(@NotNull EcParameter inAttributeName) {
		final Integer inAttrValue = getEcParameter(inAttributeName);
		// A missing parameter reads as 0, so callers cannot tell an absent value from a stored
		// zero.
		return inAttrValue == null ? INT_ZERO : inAttrValue;
	}

}
