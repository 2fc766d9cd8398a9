/*
 * Handles a CHE's request to enter job list mode in the XML-RDT state machine. perform takes the
 * request message and context from the state context, checks that a CHE name and job list settings
 * are present, and checks in a read action that the CHE exists. It then stores the job list and
 * turns job list mode on in the CHE's state attributes. Next it adjusts the remembered last filter
 * and validates and stores the requested filter and sort through the static helpers;
 * setJobListSort also writes the resolved sorter's name onto the CHE's EC state in a write action.
 * Any failure in that second phase is set as the user message and rethrown as a
 * JOBLIST_EXTENSION_EXCEPTION error.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.extensions.ResourceBundleLoader;
import com.talbero.ecn4.extensions.api.IExtensionManager;
import com.talbero.ecn4.extensions.impl.JobListFilterManager;
import com.talbero.ecn4.extensions.impl.JobListSortManager;
import com.talbero.ecn4.mapper.api.ICheECStateMapper;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.util.CheLocale;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.api.filters.IJobListFilter;
import com.talbero.ecn4.xmlrdt.api.sorters.IJobListSorter;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJobList;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JobListTransitionEvent extends AbstractStateTransitionEvent {
    //~ Methods ----------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void perform(@NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull final IStateContext inStateContext)
             throws XmlRdtStateTransitionException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Peforming joblist transition action from [%s] to [%s]...", inFrom, inTo));
        }

        final XmlRdtMessageWrapper message =
            (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);

        // Missing request attributes are treated as a malformed call and raise
        // IllegalArgumentException, whereas a missing CHE name or job list is reported as an
        // XmlRdtStateTransitionException carrying an error code.
        if (message == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid MESSAGE attribute");
        }

        if (context == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid CONTEXT attribute");
        }

        final CheNaturalKey cheName = message.getCheName();

        if (cheName == null) {
            throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.NO_CHE_SPECIFIED, null), true);
        }

        final XmlRdtJobList jobList = message.getJobList();

        if (jobList == null) {
            throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.NO_JOBLIST_CONFIG_SPECIFIED, null));
        }

        // Only checks that the CHE exists and returns nothing; the UNKNOWN_CHE error carries the
        // CHE name as its argument.
        final AbstractAction<Void> validateJobListAction = new AbstractReadAction<Void>(context) {
                @Override
                protected void run(@NotNull final ActionResult<Void> inResult) throws XmlRdtStateTransitionException {
                    final CheHandler cheHandler = new CheHandler(context);
                    final Che che = cheHandler.getCheByNaturalKey(cheName);

                    if (che == null) {
                        throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, cheName),
                                                                 true);
                    }
                }
            };

        // Failures inside run come back on the ActionResult rather than escaping (setJobListSort
        // checks hasException the same way), and the result goes to handleInputException before
        // any state attribute is written.
        final ActionResult<Void> actionResult = validateJobListAction.execute();

        handleInputException(actionResult, "Error processing joblist request", XmlRdtErrorCode.CANNOT_SHOW_JOBS, LOGGER);

        // Set in state attributes
        XmlRdtHelper.setStateAttribute(cheName, StateAttributeKey.JOB_LIST, jobList, context);
        // JOB_LIST and JOB_LIST_MODE are written outside the try below, so they stay set even when
        // filter or sort handling fails later.
        XmlRdtHelper.setStateAttribute(cheName, StateAttributeKey.JOB_LIST_MODE, true, context);

        try {
            // The search truck filter's name comes from the joblistFilters bundle for the current
            // CHE locale, so the comparison below is against the localized name, not a fixed key.
            final String searchTruckFilterName = ResourceBundleLoader.INSTANCE.getString("joblistFilters",
                                                                                         CheLocale.get(),
                                                                                         "name.SearchTruck");
            final String filterType = jobList.getFilterType();
            // When the filter value is blank, restore the last filter; when it is blank or the search truck filter,
            // store it as the last filter
            if (StringUtils.isBlank(filterType)) {
                XmlRdtHelper.restoreJobListFilter(cheName, context);
            }
            // Worked cases: a blank filter type first restores the last filter and then records it
            // again; a type equal to the localized search truck name only records it; any other
            // non-blank name leaves the last filter untouched and logs at trace level.
            if (StringUtils.isBlank(filterType) || searchTruckFilterName.equals(filterType)) {
                XmlRdtHelper.setLastJobListFilter(cheName, context);
            } else {
                // skipping to update as filter is neither blank nor search truck
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Skipped to update Last joblist filter as selected filter is NOT Truck for Che %s", cheName));
                }
            }

            // The filter is handled before the sort; each helper throws IllegalArgumentException
            // for an unknown name, and the catch turns that into the extension error.
            setJobListFilter(cheName, jobList, context);
            setJobListSort(cheName, jobList, context);
        } catch (Exception e) {
            final XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.JOBLIST_EXTENSION_EXCEPTION, e, e.getMessage());
            XmlRdtHelper.setUserMessage(cheName, xmlRdtError, context);
            throw new XmlRdtStateTransitionException(xmlRdtError,true);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...performed joblist transition action from [%s] to [%s]", inFrom, inTo));
        }
    }

    /**
     * Validation runs first, so an unknown filter name throws before anything is stored. A blank
     * filter type stores nothing and leaves the CHE's existing filter attributes as they are. A
     * non-blank type with a blank parameter clears the stored parameter, so a parameter from an
     * earlier filter is not reused with the new one.
     */
    private static void setJobListFilter(@NotNull final CheNaturalKey inCheNaturalKey, @NotNull final XmlRdtJobList inJobList, @NotNull final IEcn4Context inContext) {
        final String filterType = inJobList.getFilterType();
        final String filterUserParameter = inJobList.getFilterUserParameter();

        validateJoblistFilter(filterType, filterUserParameter, inContext);

        if (StringUtils.isNotBlank(filterType)) {
            XmlRdtHelper.setStateAttribute(inCheNaturalKey, StateAttributeKey.JOB_LIST_FILTER_TYPE_NAME, filterType, inContext);

            if (StringUtils.isNotBlank(filterUserParameter)) {
                XmlRdtHelper.setStateAttribute(inCheNaturalKey, StateAttributeKey.JOB_LIST_FILTER_TYPE_PARAMETER, filterUserParameter, inContext);
            } else {
                XmlRdtHelper.clearStateAttribute(inCheNaturalKey, StateAttributeKey.JOB_LIST_FILTER_TYPE_PARAMETER, inContext);
            }
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("using joblist filter >%s< for che natural key >%s<", filterType, inCheNaturalKey));
        }
    }

    /**
     * Resolves the filter through the context's job list filter extension manager. A blank type
     * yields the manager's default; otherwise the named filter is built with an initializer made
     * from the user parameter. A null lookup means the name is unknown and raises
     * IllegalArgumentException.
     */
    private static IJobListFilter validateJoblistFilter(@Nullable final String inType, @Nullable final String inUserParameter,
                                                        @NotNull final IEcn4Context inContext) {
        final IExtensionManager<IJobListFilter> jobListFilterManager = inContext.getExtensionManagerRegistry().getJobListFilterManager();

        if (StringUtils.isBlank(inType)) {
            return jobListFilterManager.getDefault(inContext);
        }

        final IJobListFilter jobListFilter = jobListFilterManager.get(inType, JobListFilterManager.createInitializer(inUserParameter, inContext), inContext);

        if (jobListFilter == null) {
            throw new IllegalArgumentException(String.format("Unnable to find the filter >%s<", inType));
        }

        return jobListFilter;
    }

    /**
     * Applies the same storing rules as setJobListFilter to the sort name and parameter, then runs
     * a write action that copies the name of the CHE's resolved sorter into its EC state.
     */
    private static void setJobListSort(@NotNull final CheNaturalKey inCheNaturalKey, @NotNull final XmlRdtJobList inJobList, @NotNull final IEcn4Context inContext) {
        final String sortType = inJobList.getSortType();
        final String sortUserParameter = inJobList.getSortUserParameter();

        validateJoblistSorter(sortType, sortUserParameter, inContext);

        if (StringUtils.isNotBlank(sortType)) {
            XmlRdtHelper.setStateAttribute(inCheNaturalKey, StateAttributeKey.JOB_LIST_SORT_TYPE_NAME, sortType, inContext);

            if (StringUtils.isNotBlank(sortUserParameter)) {
                XmlRdtHelper.setStateAttribute(inCheNaturalKey, StateAttributeKey.JOB_LIST_SORT_TYPE_PARAMETER, sortUserParameter, inContext);
            } else {
                XmlRdtHelper.clearStateAttribute(inCheNaturalKey, StateAttributeKey.JOB_LIST_SORT_TYPE_PARAMETER, inContext);
            }
        }

        final AbstractAction<Void> writeAction = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(final ActionResult<Void> inResult) {

                final CheHandler cheHandler = new CheHandler(inContext);
                final Che che = cheHandler.getCheByNaturalKey(inCheNaturalKey);
                if (che == null) {
                    throw new IllegalArgumentException("No che found with natural key >" + inCheNaturalKey + "<");
                }
                CheECState cheECState = che.getCheECState();

                // The sorter comes from CheHandler for the loaded CHE, not from sortType, so with
                // a blank sortType the visible string still shows whatever sorter the handler
                // resolves.
                final DoubleValue<IJobListFilter, IJobListSorter> filterAndSorter = cheHandler.getJoblistFilterAndSorter(che);
                IJobListSorter joblistSorter = filterAndSorter.getSecond();
                if (joblistSorter == null) {
                    throw new IllegalArgumentException("No joblistSorter found in writeaction for the che when setting Job List Sort String CheUserVisibleSortString");
                }
                // The EC state is changed in memory and then persisted through the context's EC
                // state mapper.
                cheECState.setCheUserVisibleSortString(joblistSorter.getName());
                final ICheECStateMapper cheECStateMapper = inContext.getCheECStateMapper();
                cheECStateMapper.update(cheECState);
            }
        };

        ActionResult<Void> writeActionResult = writeAction.execute();
        // A failed write is only logged; the sort attributes stored above stay in place, and
        // perform continues without an error.
        if (writeActionResult.hasException()) {
            String message = "Error when setting Job List Sort String CheUserVisibleSortString";
            Throwable actionException = writeActionResult.getException();
            LOGGER.error(Ecn4Util.buildErrorMessage(message, actionException),actionException);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("using joblist sorter >%s< for che natural key >%s<", sortType, inCheNaturalKey));
        }
    }

    /**
     * Mirrors validateJoblistFilter using the job list sort extension manager: a blank type gives
     * the default sorter, and an unknown name raises IllegalArgumentException.
     */
    private static IJobListSorter validateJoblistSorter(@Nullable final String inType, @Nullable final String inUserParameter,
                                                        @NotNull final IEcn4Context inContext) {
        final IExtensionManager<IJobListSorter> jobListSorterManager = inContext.getExtensionManagerRegistry().getJobListSortManager();

        if (StringUtils.isBlank(inType)) {
            return jobListSorterManager.getDefault(inContext);
        }

        final IJobListSorter jobListSorter = jobListSorterManager.get(inType, JobListSortManager.createInitializer(inUserParameter, inContext), inContext);

        if (jobListSorter == null) {
            throw new IllegalArgumentException(String.format("Unnable to find the sorter >%s<", inType));
        }

        return jobListSorter;
    }

    /**
     * Holds the logger instance for JobListTransitionEvent.java.
     */
    private static final Logger LOGGER = Logger.getLogger(JobListTransitionEvent.class);
}
