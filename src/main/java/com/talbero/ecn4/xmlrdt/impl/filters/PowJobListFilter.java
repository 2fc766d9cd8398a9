/*
 * Job-list filter that first defers to a DefaultJobListFilter and then, when a user parameter is
 * set, accepts only work instructions whose point-of-work name equals it exactly. init creates and
 * initialises the nested default filter with this filter's context, so setContext must come before
 * init and init before accept. accept delegates the decision to isPowMoveToShow and logs the
 * outcome at info level.
 */
package com.talbero.ecn4.xmlrdt.impl.filters;

import com.talbero.ecn4.extensions.ResourceBundleLoader;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.CheLocale;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class PowJobListFilter extends AbstractJobListFilter {

	@Override
	@NotNull
	public String getName() {
		// The display name is looked up in the joblistFilters bundle for the current CHE locale
		// under the key name.Pow.
		return ResourceBundleLoader.INSTANCE.getString("joblistFilters", CheLocale.get(), FILTER_NAME_PROPERTY);
	}

	@Override
	@NotNull
	public String toLogString() {
		return JOBLIST_FILTER_BY_POW;
	}

	@Override
	public void init() {
		super.init();
		// A fresh nested filter is made on each init; calling accept before init would throw a
		// NullPointerException on the null field.
		_defaultJobListFilter = new DefaultJobListFilter();
		_defaultJobListFilter.setContext(getContext());
		_defaultJobListFilter.init();
	}

	@Override
	public boolean accept(
			@NotNull Che inChe,
			@NotNull WorkInstruction inWorkInstruction,
			@NotNull List<PointOfWork> inPointOfWorkList) {
		boolean shouldAccept = isPowMoveToShow(inChe, inWorkInstruction, inPointOfWorkList);
		if (LOGGER.isInfoEnabled()) {
			if (shouldAccept) {
				LOGGER.info(String.format("Will display %s on joblist", inWorkInstruction.toLogString()));
			} else {
				LOGGER.info(String.format("Not displaying %s on joblist", inWorkInstruction.toLogString()));
			}
		}
		return shouldAccept;
	}

	private boolean isPowMoveToShow(
			@NotNull final Che inChe,
			@NotNull final WorkInstruction inWorkInstruction,
			@NotNull final List<PointOfWork> inPointOfWorkList) {
		// Calls the default job list filter first
		if (!_defaultJobListFilter.accept(inChe, inWorkInstruction, inPointOfWorkList)) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("...rejecting %s: RoadMovesJobListFilter rejected",
						inWorkInstruction.toLogString()));
			}
			return false;
		}

		// Rejects moves whose POW does not match the configured user parameter
		final String pow = getUserParameter();
		// A null or blank parameter means no POW restriction, so every move the default filter
		// accepted is shown; with parameter K33 a move whose POW name is k33 or null is rejected,
		// since equals is case-sensitive.
		if (StringUtils.isNotBlank(pow)) {
			assert pow != null;
			// equals is invoked on the non-null parameter, so a null POW name compares unequal and
			// leads to rejection rather than an exception.
			if (!pow.equals(inWorkInstruction.getPowName(getContext()))) {
				LOGGER.error(String.format("...rejecting %s: Pow %s does not match %s",
						inWorkInstruction.toLogString(),
						inWorkInstruction.getPowName(getContext()) != null ? inWorkInstruction.getPowName(getContext()) : "NULL POW",
						pow));
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace(String.format("...rejecting %s: Pow %s does not match %s",
							inWorkInstruction.toLogString(),
							inWorkInstruction.getPowName(getContext()) != null ? inWorkInstruction.getPowName(getContext()) : "NULL POW",
							pow));
				}
				return false;
			}
		}
		return true;
	}

	private static final Logger LOGGER = Logger.getLogger(PowJobListFilter.class);

	private static final String JOBLIST_FILTER_BY_POW = "Pow";
	private static final String FILTER_NAME_PROPERTY =  "name.Pow";

	private DefaultJobListFilter _defaultJobListFilter;
}
