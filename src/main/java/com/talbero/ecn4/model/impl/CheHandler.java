package com.talbero.ecn4.model.impl;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.talbero.community.bento.BentoInstant;
import com.talbero.ecn4.Ecn4Exception;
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
import com.talbero.ecn4.mapper.api.ICheFilter;
import com.talbero.ecn4.mapper.api.ICheMapper;
import com.talbero.ecn4.mapper.api.IContainerFilter;
import com.talbero.ecn4.mapper.api.IContainerMapper;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.memory.impl.CheIdIndexer;
import com.talbero.ecn4.memory.impl.CheNaturalKeyIndexer;
import com.talbero.ecn4.memory.impl.WorkInstructionByUnitIndexer;
import com.talbero.ecn4.model.CarmgDirectionKind;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.util.CheLocale;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.api.filters.IJobListFilter;
import com.talbero.ecn4.xmlrdt.api.sorters.IJobListSorter;
import com.talbero.ecn4.xmlrdt.impl.ChePositionKindType;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.constants.CheLane;
import com.talbero.xpscache.constants.HasTrailer;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBlock;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlock;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;
import com.talbero.xpscache.yardmodel.impl.XpsStackBlock;
import com.talbero.xpscache.yardmodel.impl.XpsTransferZoneBlock;
import com.talbero.xpscache.yardmodel.impl.XpsYardSection;
import com.talbero.xpscache.yardmodel.impl.XpsYardStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.measure.quantity.Mass;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jscience.physics.amount.Amount;

public class CheHandler extends DomainObjectHandler {

    private final CheNaturalKeyIndexer _cheNaturalKeyIndexer;
    private final CheIdIndexer _cheIdIndexer;

    private static final Predicate<WorkInstruction> WI_PREDICATE = new Predicate<WorkInstruction>() {
        public boolean apply(@Nullable WorkInstruction inWorkInstruction) {
            return inWorkInstruction != null && inWorkInstruction.getContainer() != null;
        }
    };

    private static final Function<WorkInstruction, Container> CONTAINER_FUNCTION = new Function<WorkInstruction, Container>() {
        public Container apply(@Nullable WorkInstruction inWorkInstruction) {
            if (inWorkInstruction == null) {
                return null;
            }
            return inWorkInstruction.getContainer();
        }
    };

    protected final WorkInstructionHandler _workInstructionHandler = new WorkInstructionHandler(_context);
    private static final EnumSet PUT_CHE_MOVEKINDS = EnumSet.of(WorkInstructionMoveKind.RECV, WorkInstructionMoveKind.SHFT, WorkInstructionMoveKind.DSCH, WorkInstructionMoveKind.RDSC, WorkInstructionMoveKind.DSCH);
    private static final String SEARCH_TRUCK_FILTER_NAME = ResourceBundleLoader.INSTANCE.getString("joblistFilters", CheLocale.get(), "name.SearchTruck");

    private static final Logger LOGGER = Logger.getLogger(CheHandler.class);

    public CheHandler(@NotNull IEcn4Context inContext) {
        super(inContext);
        _cheNaturalKeyIndexer = (CheNaturalKeyIndexer) _context.getIndexer("CheByNaturalKey");
        _cheIdIndexer = (CheIdIndexer) _context.getIndexer("CheById");
    }

    @Nullable
    public Che getCheByFilter(@NotNull ICheFilter inFilter) {
        ICheMapper cheMapper = _context.getCheMapper();
        Che che = cheMapper.getFirstByFilter(inFilter);
        return che;
    }

    @Nullable
    public Che getCheByNaturalKey(@NotNull CheNaturalKey inCheNaturalKey) {
        List<Che> ches = _cheNaturalKeyIndexer.getDomainObjects(inCheNaturalKey);
        // When several CHE share a natural key, the first one from the indexer wins.
        return ches.isEmpty() ? null : ches.get(0);
    }

    /**
     * Gets CHES of given type from the context
     *
     * @param inCheKind The type of CHE to get
     * @return the list of CHEs of the given type in the context.
     */
    public List<Che> getChesByKind(@NotNull final CheKind inCheKind) {
        List<Che> chesByKind = _context.getCheMapper().getByFilter(new ICheFilter() {
            @Override
            public boolean accept(Che inCandidate) {
                return inCandidate.getCheKindEnum() == inCheKind;
            }
        });
        return chesByKind;
    }

    /**
     * Get the Che which should be handling the POW. The CHE directly assigned to the POW is used if there is one,
     * otherwise the first crane of the POW.
     *
     * @param inPow Pow
     * @return Che
     */
    @Nullable
    public Che getCheForPow(@Nullable final PointOfWork inPow) {
        // A directly assigned CHE always wins. Otherwise the first crane of the POW is used, and
        // null is returned when the POW has no cranes.
        if (inPow != null) {
            final Long directCheId = inPow.getCheId();
            final Che directChe = getCheByCheID(directCheId);
            if (directChe != null) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("%s guessed for pow %s",
                        directChe.toLogString(),
                        inPow.toLogString()));
                }
                //the directly assigned CHE always takes precedence
                return directChe;
            }
            final List<Che> cranes = inPow.getCranes(_context);
            final Che crane = cranes.isEmpty() ? null : cranes.get(0);
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("%s guessed for pow %s",
                    (crane != null) ? crane.toLogString() : "NULL crane",
                    inPow.toLogString()));
            }
            return crane;
        }
        return null;
    }

    /**
     * get the CHE that PUTS this container on the ground
     *
     * @param inWorkInstruction workInstruction
     * @return Che
     */
    @Nullable
    public Che getPutCheForWorkInstruction(@NotNull WorkInstruction inWorkInstruction) {
        WorkInstructionMoveKind moveKind = inWorkInstruction.getMoveKindEnum();
        if (moveKind == null) {
            LOGGER.error(String.format("%s has NULL move kind", inWorkInstruction.toLogString()));
            return null;
        }
        final WorkQueue queue = inWorkInstruction.getQueue();
        final PointOfWork pow;
        pow = (queue != null) ? queue.getCurrentPointOfWork(_context) : null;

        // Load moves are put down by the POW's CHE. Other moves are put down by whichever CHE
        // covers the planned yard bin, and non-yard destinations give null.
        if (moveKind.equals(WorkInstructionMoveKind.LOAD) || moveKind.equals(WorkInstructionMoveKind.RLOD)) {
            final Che putChe = getCheForPow(pow);
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("%s guessed for %s",
                    (putChe != null) ? putChe.toLogString() : "NULL putChe",
                    inWorkInstruction.toLogString()));
            }
            return putChe;
        }

        final String toPos = inWorkInstruction.getLocSlot();
        final Character locType = inWorkInstruction.getLocType();
        if (AbstractXpsYardBin.LOC_TYPE_YARD.equals(locType)) {
            final Che putChe = getCheFromBin(toPos);
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("%s guessed for %s",
                    (putChe != null) ? putChe.toLogString() : "NULL putChe",
                    inWorkInstruction.toLogString()));
            }
            return putChe;
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("returning NULL putche for %s", inWorkInstruction.toLogString()));
        }
        return null;
    }

    @Nullable
    Che getCheFromBin(@Nullable final String inPos) {
        if (inPos == null) {
            LOGGER.warn("Null position");
            return null;
        }
        IXpsYardModel theYard = _context.getStorageIndexManager().getYardModel();
        if (theYard == null) {
            LOGGER.error(String.format("%s no Yardmodel found", inPos));
            return null;
        }
        final IXpsYardBin bin = theYard.getBinFromSlot(inPos);
        if (bin != null) {
            Che che = getCheByFilter(new ICheFilter() {
                @Override
                public boolean accept(@NotNull final Che inCandidate) {
                    // CHE flagged as wanting to quit are never chosen, even if their zone covers
                    // the bin.
                    return !inCandidate.isWantsToQuit() && _context.getCheZoneManager().isBinCoveredByChe(bin, inCandidate, _context);
                }
            });
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("%s guessed for bin %s", (che != null) ? che.toLogString() : "null CHE", inPos));
            }
            return che;
        } else {
            return null;
        }
    }

    /**
     * get the CHE that fetches this container from the ground. If there are none, just return null;
     *
     * @param inWorkInstruction workInstruction
     * @return Che
     */
    @Nullable
    public Che getFetchCheForWorkInstruction(@NotNull WorkInstruction inWorkInstruction) {

        WorkInstructionMoveKind moveKind = inWorkInstruction.getMoveKindEnum();
        if (moveKind == null) {
            LOGGER.error(String.format("%s has NULL move kind", inWorkInstruction.toLogString()));
            return null;
        }
        final WorkQueue queue = inWorkInstruction.getQueue();
        final PointOfWork pow;
        pow = (queue != null) ? queue.getCurrentPointOfWork(_context) : null;

        // Rail and vessel discharges are fetched by the POW's CHE. Other moves use the CHE
        // covering the yard bin they come from.
        if (moveKind.isRailOrVesselDischarge()) {
            final Che fetchChe = getCheForPow(pow);
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("%s guessed for %s",
                    (fetchChe != null) ? fetchChe.toLogString() : "NULL fetchChe",
                    inWorkInstruction.toLogString()));
            }
            return fetchChe;
        }

        final String fromPos = inWorkInstruction.getFromLocSlot();
        final Character locType = inWorkInstruction.getFromLocType(_context);
        if (AbstractXpsYardBin.LOC_TYPE_YARD.equals(locType)) {
            final Che fetchChe = getCheFromBin(fromPos);
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("%s guessed for %s",
                    (fetchChe != null) ? fetchChe.toLogString() : "NULL fetchChe",
                    inWorkInstruction.toLogString()));
            }
            return fetchChe;
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("returning NULL fetchChe for %s", inWorkInstruction.toLogString()));
        }
        return null;
    }

    /**
     * This method determines whether CHE 'inChe' is able to be dispatched a new job. I.e. it takes
     * into consideration that the CHE is able to receive a job, but will not receive one if
     * it's dropping off a container
     *
     * @param inChe CHE
     * @return TRUE if capable as above
     */

    public ItvContainerAvailability isAbleToBeDispatchedContainer(@NotNull Che inChe) {
        // Builds on the stricter receive check. Beyond that check, trucks still driving to drop
        // their container are refused a new dispatch.
        ItvContainerAvailability itvContainerAvailability = isAbleToReceiveContainer(inChe);
        if (!ItvContainerAvailability.ABLE_TO_TAKE_CONTAINER.equals(itvContainerAvailability)) {
            return itvContainerAvailability;
        }
        CheECState cheECState = inChe.getCheECState();
        JobStepStatus jobStepStatus = cheECState.getJobStepStateEnum();
        if (jobStepStatus == null) {
            return ItvContainerAvailability.UNKNOWN;
        }
        switch (jobStepStatus) {
            case TO_ROW_TO_DROP_CNTR:
            case TO_SHIP_TO_DROP_CNTR:
            case TO_RAIL_TO_DROP_CNTR:
                return ItvContainerAvailability.LADEN_OR_LOGGEDOUT;
            case IDLE:
            case LADEN_AT_ROW:
            case LADEN_TO_ROW:
            case EMPTY_AT_ROW:
            case EMPTY_TO_ROW:
            case LADEN_AT_GRID:
            case LADEN_TO_GRID:
            case EMPTY_AT_GRID:
            case EMPTY_TO_GRID:
            case LADEN_AT_SHIP:
            case LADEN_TO_SHIP:
            case EMPTY_AT_SHIP:
            case EMPTY_TO_SHIP:
            case LADEN_AT_RAIL:
            case LADEN_TO_RAIL:
            case EMPTY_AT_RAIL:
            case EMPTY_TO_RAIL:
                return ItvContainerAvailability.ABLE_TO_TAKE_CONTAINER;
        }
        // Job step states not listed in the switch default to able, as in the explicit cases.
        return ItvContainerAvailability.ABLE_TO_TAKE_CONTAINER;
    }

    /**
     * This method determines whether CHE 'inChe' is able to receive a container from an operation.  This method
     * will check that it is a truck that is available, and checks if the JobStepState has a drop or collect
     * container in it.  This means the ItvContainerAvailability can be strict in its response.
     *
     * @param inChe CHE
     * @return TRUE if capable as above
     */
    public ItvContainerAvailability isAbleToReceiveContainer(@NotNull Che inChe) {
        // Adds an availability check and refuses trucks already at a drop position. Trucks still
        // driving to drop remain acceptable.
        ItvContainerAvailability itvContainerAvailability = isLooselyAbleToReceiveContainer(inChe);
        if (!ItvContainerAvailability.ABLE_TO_TAKE_CONTAINER.equals(itvContainerAvailability)) {
            return itvContainerAvailability;
        }
        CheECState cheECState = inChe.getCheECState();
        // A truck that is not available reports NOT_RIGHT_STATE here, even though the loose check
        // accepted its WORKING or UNAVAILABLE status.
        if (!cheECState.isAvailable()) {
            return ItvContainerAvailability.NOT_RIGHT_STATE;
        }
        JobStepStatus jobStepStatus = cheECState.getJobStepStateEnum();
        if (jobStepStatus == null) {
            return ItvContainerAvailability.UNKNOWN;
        }
        switch (jobStepStatus) {
            case AT_ROW_TO_DROP_CNTR:
            case AT_SHIP_TO_DROP_CNTR:
            case AT_RAIL_TO_DROP_CNTR:
            case LOGGED_OUT:
                return ItvContainerAvailability.LADEN_OR_LOGGEDOUT;
            case IDLE:
            case LADEN_AT_ROW:
            case LADEN_TO_ROW:
            case EMPTY_AT_ROW:
            case EMPTY_TO_ROW:
            case LADEN_AT_GRID:
            case LADEN_TO_GRID:
            case EMPTY_AT_GRID:
            case EMPTY_TO_GRID:
            case LADEN_AT_SHIP:
            case LADEN_TO_SHIP:
            case EMPTY_AT_SHIP:
            case EMPTY_TO_SHIP:
            case LADEN_AT_RAIL:
            case LADEN_TO_RAIL:
            case EMPTY_AT_RAIL:
            case EMPTY_TO_RAIL:
            case TO_ROW_TO_DROP_CNTR:
            case TO_SHIP_TO_DROP_CNTR:
            case TO_RAIL_TO_DROP_CNTR:
            case TO_ROW_TO_COLLECT_CNTR:
            case TO_SHIP_TO_COLLECT_CNTR:
            case TO_RAIL_TO_COLLECT_CNTR:
            case AT_ROW_TO_COLLECT_CNTR:
            case AT_SHIP_TO_COLLECT_CNTR:
            case AT_RAIL_TO_COLLECT_CNTR:
                return ItvContainerAvailability.ABLE_TO_TAKE_CONTAINER;
        }

        return ItvContainerAvailability.ABLE_TO_TAKE_CONTAINER;
    }

    /**
     * This method determines whether CHE 'inChe' is loosely able to receive a container from an operation.  This method
     * will check it is a truck in a working state whose job step state is a drop, collect, idle or logged out state.
     *
     * @param inChe CHE
     * @return TRUE if capable as above
     */
    public ItvContainerAvailability isLooselyAbleToReceiveContainer(@NotNull Che inChe) {

        // Anything that is not a truck is rejected first, before its EC state is read.
        if (!CheKind.isTT(inChe.getCheKind())) {
            return ItvContainerAvailability.NOT_A_TRUCK;
        }

        CheECState cheECState = inChe.getCheECState();
        CheStatus cheStatus = cheECState.getCheStatusEnum();
        // Both WORKING and UNAVAILABLE pass this loose check. The stricter callers add the
        // availability test.
        if (!CheStatus.WORKING.equals(cheStatus) && !CheStatus.UNAVAILABLE.equals(cheStatus)) {
            return ItvContainerAvailability.NOT_RIGHT_STATE;
        }

        JobStepStatus jobStepStatus = cheECState.getJobStepStateEnum();
        if (jobStepStatus == null) {
            return ItvContainerAvailability.UNKNOWN;
        }
        switch (jobStepStatus) {
            case TO_ROW_TO_DROP_CNTR:
            case TO_SHIP_TO_DROP_CNTR:
            case TO_RAIL_TO_DROP_CNTR:
            case AT_ROW_TO_DROP_CNTR:
            case AT_SHIP_TO_DROP_CNTR:
            case AT_RAIL_TO_DROP_CNTR:
            case LOGGED_OUT:
            case IDLE:
            case TO_ROW_TO_COLLECT_CNTR:
            case AT_ROW_TO_COLLECT_CNTR:
            case TO_SHIP_TO_COLLECT_CNTR:
            case AT_SHIP_TO_COLLECT_CNTR:
            case TO_RAIL_TO_COLLECT_CNTR:
            case AT_RAIL_TO_COLLECT_CNTR:
                return ItvContainerAvailability.ABLE_TO_TAKE_CONTAINER;
        }
        // Unlike the stricter checks, any state not listed here, such as a laden or empty
        // straddle-style state, is reported as laden or logged out.
        return ItvContainerAvailability.LADEN_OR_LOGGEDOUT;
    }

    /**
     * Get CHE from its ID
     *
     * @param inCheID - CHE id to search for
     * @return Che - if found, null if not found
     */
    @Nullable
    public Che getCheByCheID(Long inCheID) {
        // An id of 0 is treated like null, as "no CHE", and is never looked up.
        if (inCheID == null || inCheID == 0) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Invalid Search: Searching for CHE with id %d,  ", inCheID));
            }
            return null;
        }

        List<Che> chesById = _cheIdIndexer.getDomainObjects(inCheID);
        // When the index holds several CHE for one id, the first one wins.
        return chesById.isEmpty() ? null : chesById.get(0);
    }

    public DoubleValue<IJobListFilter, IJobListSorter> getJoblistFilterAndSorter(@NotNull Che inChe) {

        CheNaturalKey cheName = inChe.getNaturalKey();

        final IJobListFilter joblistFilter = getJobListFilter(cheName);
        // Without a filter, no sorter is looked up either, and both values are returned as null.
        if (joblistFilter == null) {
            return new DoubleValue<IJobListFilter, IJobListSorter>(null, null);
        }

        IExtensionManager<IJobListSorter> joblistSortManager = _context.getExtensionManagerRegistry().getJobListSortManager();

        //Get the Joblist Sorter for this che
        String jobListSorterName = (String) XmlRdtHelper.getStateAttribute(cheName, StateAttributeKey.JOB_LIST_SORT_TYPE_NAME, _context);
        IJobListSorter joblistSorter;
        if (StringUtils.isBlank(jobListSorterName)) {
            //There is no Joblist Sorter for this CHE, just get the default one.
            joblistSorter = joblistSortManager.getDefault(_context);
        } else {
            //Found a Joblist Sorter for this CHE
            String joblistSorterParameter = (String) XmlRdtHelper.getStateAttribute(cheName, StateAttributeKey.JOB_LIST_SORT_TYPE_PARAMETER, _context);
            joblistSorter = joblistSortManager.get(jobListSorterName, JobListSortManager.createInitializer(joblistSorterParameter, _context), _context);
            // A sorter name that no longer resolves returns the filter with a null sorter. It does
            // not fall back to the default sorter.
            if (joblistSorter == null) {
                //The Joblist Sorter associated to the CHE no longer exists, we need to reset the joblist sorter!
                LOGGER.error(String.format(">%s< does not exist, reset joblist sorter for %s", jobListSorterName, inChe.toErrorString()));
                return new DoubleValue<IJobListFilter, IJobListSorter>(joblistFilter, null);
            }
        }
        return new DoubleValue<IJobListFilter, IJobListSorter>(joblistFilter, joblistSorter);
    }

    /**
     * Get the current or default JobListFilter for the given CHE.
     *
     * @param inCheNaturalKey the Che natural key
     * @return the jobListFilter.
     */
    @Nullable
    public IJobListFilter getJobListFilter(@NotNull CheNaturalKey inCheNaturalKey) {
        IExtensionManager<IJobListFilter> jobListFilterManager = _context.getExtensionManagerRegistry().getJobListFilterManager();

        //Get the JobList Filter for this che
        String jobListFilterName = (String) XmlRdtHelper.getStateAttribute(inCheNaturalKey, StateAttributeKey.JOB_LIST_FILTER_TYPE_NAME, _context);
        if (StringUtils.isBlank(jobListFilterName)) {
            //There is no Joblist Filter for this CHE, just get the default one.
            return jobListFilterManager.getDefault(_context);
        }
        //Found a Joblist Filter for this CHE
        String jobListFilterParameter = (String) XmlRdtHelper.getStateAttribute(inCheNaturalKey, StateAttributeKey.JOB_LIST_FILTER_TYPE_PARAMETER, _context);
        IJobListFilter joblistFilter = jobListFilterManager.get(jobListFilterName, JobListFilterManager.createInitializer(jobListFilterParameter, _context), _context);
        // An unknown filter name falls back to the default filter. The stored parameter is left
        // untouched in this case.
        if (joblistFilter == null) {
            IJobListFilter defaultJoblistFilter = jobListFilterManager.getDefault(_context);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format(">%s< does not exist, for >%s< using default joblist filter >%s<", jobListFilterName, inCheNaturalKey, defaultJoblistFilter.getName()));
            }
            return defaultJoblistFilter;
        }

        // Only the search-truck filter can need a reset, and only when its truck parameter is
        // blank. The stored parameter is then cleared and the default filter is used.
        if (!isResetFilterRequired(joblistFilter)) {
            return joblistFilter;
        }
        XmlRdtHelper.clearStateAttribute(inCheNaturalKey, StateAttributeKey.JOB_LIST_FILTER_TYPE_PARAMETER, _context);
        IJobListFilter defaultJoblistFilter = jobListFilterManager.getDefault(_context);
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("... Joblist filter reset to %s ", defaultJoblistFilter.getName()));
        }
        return defaultJoblistFilter;

    }

    private boolean isResetFilterRequired(@NotNull IJobListFilter inJobListFilter) {
        // The search-truck filter name comes from a resource bundle in the CHE locale. It is
        // compared by display name, so it follows the locale.
        if (SEARCH_TRUCK_FILTER_NAME != null && SEARCH_TRUCK_FILTER_NAME.equals(inJobListFilter.getName())) {
            String truck = inJobListFilter.getUserParameter();
            if (StringUtils.isBlank(truck)) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("...reset Joblist filter required >%s< as Truck parameter is Empty", inJobListFilter.getName()));
                }
                return true;
            }
        }
        return false;

    }


    /**
     * Get a list of work instructions relevant to a CHE. The list will be filtered by the JoblistFilter
     * and ordered by the JobListSorter for that CHE, if they have been set
     *
     * @param inChe CHE
     * @param inFilterAndSorter the job list filter and sorter to use
     * @return List of relevant work instructions. Empty if none
     */
    public List<WorkInstruction> getJobList(@NotNull Che inChe, @NotNull DoubleValue<IJobListFilter, IJobListSorter> inFilterAndSorter) {
        IJobListFilter jobListFilter = inFilterAndSorter.getFirst();
        IJobListSorter jobListSorter = inFilterAndSorter.getSecond();

        WorkInstructionByUnitIndexer indexer = (WorkInstructionByUnitIndexer) _context.getIndexer("WorkInstructionByUnit");
        List<WorkInstruction> workInstructions = indexer.getAllDomainObjects();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Calculating job list for %s, considering %d work instructions...", inChe.toLogString(), workInstructions.size()));
        }
        final CheECState ecState = inChe.getCheECState();
        // An unavailable CHE always gets an empty job list, whatever its filter is.
        if (!ecState.isAvailable()) {
            LOGGER.error(String.format("%s is %s, therefor no joblist will be generated.", inChe.toLogString(), ecState.getCheStatusEnum()));
            return Collections.emptyList();
        }
        final PointOfWork pointOfWork = inChe.getPow();

        final List<PointOfWork> pointsOfWorkToCover;
        // A CHE directly assigned to a POW only covers that POW. Otherwise it covers every POW
        // that is the CHE itself or is owned by the CHE's pool. A CHE or POW without a pool covers
        // nothing.
        if (pointOfWork != null) {
            pointsOfWorkToCover = ImmutableList.of(pointOfWork);
        } else {
            pointsOfWorkToCover = _context.getPointOfWorkMapper().getByFilter(new IDomainObjectFilter<PointOfWork>() {
                public boolean accept(@NotNull PointOfWork inCandidate) {
                    final Pool candidateOwnerPool = inCandidate.getOwnerPool();
                    final Pool chePool = inChe.getPool();
                    if (candidateOwnerPool != null && chePool != null) {
                        return inChe.equalsByKey(inCandidate) ||
                                candidateOwnerPool.equalsByKey(chePool);
                    }
                    return false;
                }
            });
        }

        List<WorkInstruction> sortedWorkInstructions = new LinkedList<WorkInstruction>();
        for (WorkInstruction workInstruction : workInstructions) {
            assert jobListFilter != null;
            boolean validJob = jobListFilter.accept(inChe, workInstruction, pointsOfWorkToCover);
            if (validJob) {
                sortedWorkInstructions.add(workInstruction);
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("...added %s", workInstruction.toLogString()));
                }
            }
        }

        // The sort runs before the filter's further refinement, so the refinement sees jobs in
        // sorter order. A null sorter makes Collections.sort use natural ordering.
        Collections.sort(sortedWorkInstructions, jobListSorter);

        List<WorkInstruction> newList = jobListFilter.getFurtherRefinedList(inChe, sortedWorkInstructions);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...calculated job list for %s, included %d work instructions", inChe.toLogString(), newList.size()));
        }

        return newList;
    }

    public List<Container> getInventoriedContainer(@NotNull final Che inChe) {
        final IContainerMapper containerMapper = _context.getContainerMapper();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("getting inventoried container list for %s, considering %d containers...", inChe.toLogString(), containerMapper.getSize()));
        }
        final java.util.List<Container> results;
        results = containerMapper.getByFilter(new IContainerFilter() {
            public boolean accept(@NotNull Container inCandidate) {
                final Che inventoryingChe = inCandidate.getInventoriedByChe();
                final boolean isInventoried = inventoryingChe != null && inventoryingChe.equalsByKey(inChe);
                if (isInventoried && LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("...added %s", inCandidate.toLogString()));
                }
                return isInventoried;
            }
        });
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...got inventoried container list for %s, included %d containers", inChe.toLogString(), results.size()));
        }
        return results;
    }

    /**
     * Estimated time at which the specified CHE can lift the job of the specified
     * {@link WorkAssignment}. Not calculated; always returns the date for Long.MAX_VALUE.
     *
     * @param inChe           CHE
     * @param inAssignment    work assignment
     * @return est time the job could be lifted
     */
    public Date calcEstimatedJobLiftTime(@NotNull Che inChe, @NotNull WorkAssignment inAssignment) {
        // Long.MAX_VALUE milliseconds stands for "unknown or never", the same sentinel used when a
        // job step state changes.
        return BentoInstant.convertMillisToDate(Long.MAX_VALUE);
    }


    /**
     * Estimated time at which the specified CHE can finish the specified
     * {@link WorkAssignment}. Not calculated; always returns the date for Long.MAX_VALUE.
     *
     * @param inChe           CHE
     * @param inAssignment    work assignment
     * @return est time we could finish the job
     */
    public Date calcFinishTime(@NotNull Che inChe, @NotNull WorkAssignment inAssignment) {
        return BentoInstant.convertMillisToDate(Long.MAX_VALUE);
    }


    /**
     * Estimated time at which the specified CHE can complete the jobstep on the specified
     * {@link WorkAssignment}. Not calculated; always returns the date for Long.MAX_VALUE.
     *
     * @param inChe           CHE
     * @param inAssignment    work assignment
     * @return est time we could complete the jobstep
     */
    public Date calcJobStepCompleteTime(@NotNull Che inChe, @NotNull WorkAssignment inAssignment) {
        return BentoInstant.convertMillisToDate(Long.MAX_VALUE);
    }

    /**
     * Distance for the CHE to reach the start of the jobstep on the specified
     * {@link WorkAssignment}. Not calculated; always returns 0.
     *
     * @param inChe           CHE
     * @param inAssignment    work assignment
     * @return distance to the job start
     */
    public long calcDistanceToJobStart(@NotNull Che inChe, @NotNull WorkAssignment inAssignment) {
        return 0L;
    }

    /**
     * Distance for the CHE to carry the whole job. Not calculated; always returns 0.
     *
     * @param inChe           CHE
     * @param inAssignment    work assignment
     * @return distance of the job carry
     */
    public long calcDistanceOfJobCarry(@NotNull Che inChe, @NotNull WorkAssignment inAssignment) {
        return 0L;
    }

    public boolean calcIfCheNeedsOHFrame(@NotNull Che inChe, @NotNull WorkAssignment inAssignment) {
        // Only straddles are checked. Other CHE kinds never need an overheight frame from this
        // method.
        if (CheKind.STRAD.equals(inChe.getCheKindEnum())) {
            final List<WorkInstruction> workInstructions = inAssignment.getWorkInstructions(_context);
            final WorkInstruction firstWorkInstruction = !workInstructions.isEmpty() ?
                    workInstructions.get(0) :
                    null;
            if (firstWorkInstruction == null) {
                LOGGER.error(String.format("%s has no work Instructions", inAssignment));
                return false;
            }
            final IUnit unit = firstWorkInstruction.getUnit();
            if (unit == null) {
                LOGGER.error(String.format("%s does not point to a valid unit", firstWorkInstruction.toErrorString()));
                return false;
            }
            if (unit.isAContainer()) {
                final Container container = (Container) unit;
                // Any positive top overdimension, in either containers or TBD units, requires the
                // frame. Zero or a negative value does not.
                return container.getOverdimensionTop() > 0L;
            }
            // A unit that is not a container is assumed here to be a TbdUnit.
            final TbdUnit tbdUnit = (TbdUnit) unit;
            return tbdUnit.getTbduOogTopCm() > 0L;
        }
        return false;
    }

    /**
     * Gets the CHE object for the given user. It is presumed that the user is logged into only one CHE at a time.
     *
     * @param inUser the user to find
     * @return the CHE of the given user, otherwise null
     */
    @Nullable
    public Che isACheLoggedInWithCurrentUser(@NotNull final String inUser) {
        Che loggedInChe = _context.getCheMapper().getFirstByFilter(new ICheFilter() {
            @Override
            public boolean accept(final Che inCandidate) {
                CheECState ecState = inCandidate.getECState();
                // Compares login names ignoring case. When several CHE match, the mapper's first
                // match is returned.
                return ecState.getLoginName().equalsIgnoreCase(inUser);
            }
        });
        return loggedInChe;
    }

    @Nullable
    public WorkAssignment getConflictingASCJob(@NotNull String inLocSlot) {
        IXpsYardModel theYard = _context.getStorageIndexManager().getYardModel();
        if (theYard == null) {
            throw new IllegalStateException("Unable to update last known yard position without a yard model");
        }
        final IXpsYardBin bin = theYard.getBinFromSlot(inLocSlot);
        final IXpsYardBlock transferBlock = (bin == null) ? null : bin.getBlock();
        // Only transfer-zone slots can conflict. For any other slot, or an unknown one, the method
        // returns null without scanning ASC work.
        if (!(transferBlock instanceof XpsTransferZoneBlock)) {
            return null;
        }
        final List<Che> cranes = getChesByKind(CheKind.ASC);
        for (Che asc : cranes) {
            List<WorkAssignment> workAssignments = asc.getCurrentWorkAssignments(_context);
            for (WorkAssignment wa : workAssignments) {
                List<WorkInstruction> workInstructions = wa.getWorkInstructions(_context);
                for (WorkInstruction wi : workInstructions) {
                    final String ascLocSlot = wi.getLocSlot();
                    if (ascLocSlot != null) {
                        final IXpsYardBin ascBin = theYard.getBinFromSlot(ascLocSlot);
                        final IXpsYardBlock ascTransferBlock = (ascBin == null) ? null : ascBin.getBlock();
                        if (!(ascTransferBlock instanceof XpsTransferZoneBlock)) {
                            continue;
                        }
                        XpsYardStack stack = (XpsYardStack) bin;
                        XpsYardStack ascStack = (XpsYardStack) ascBin;

                        // Two slots conflict when their 20-foot bin names are equal, even if the
                        // full slot strings differ.
                        String binName = stack.getBinName(EquipBasicLengthEnum.BASIC20);
                        String ascBinName = ascStack.getBinName(EquipBasicLengthEnum.BASIC20);
                        if (binName.equals(ascBinName)) {
                            return wa;
                        }
                    }
                }
            }
        }
        return null;
    }


    public boolean applyLocationUpdate(@NotNull Che inChe, @Nullable WorkAssignment inWorkAssignment, @NotNull String inLocation) {
        return applyLocationUpdate(inChe, inWorkAssignment, inLocation, true);
    }

    public void applyLocationUpdateDontSetJBSS(@NotNull Che inChe, @Nullable WorkAssignment inWorkAssignment, @NotNull String inLocation) {
        applyLocationUpdate(inChe, inWorkAssignment, inLocation, false);
    }

    private boolean applyLocationUpdate(@NotNull Che inChe, @Nullable WorkAssignment inWorkAssignment, @NotNull String inLocation, boolean inSetJobStepState) {

        final CheECState ecState = inChe.getCheECState();
        // A location naming the POW of one of the assignment's work instructions is stored as
        // given, without converting it to an area name.
        if (shouldUpdateLastKnownPositionToPowName(inWorkAssignment, inLocation)) {
            ecState.setLastYardPosition(inLocation);
        } else {
            if (shouldUpdateLastKnownYardPosition(inWorkAssignment, inLocation)) {
                // The area-name conversion applies only to job-step CHE when the job step state is
                // being set, and not to wheeled or CARMG transfer zones. In all other cases the
                // raw location is stored.
                final String uiFullPositionWithTier = shouldUpdatePositionAsAreaName(inChe, inLocation, inSetJobStepState) ?
                        Ecn4Util.getAreaNameForYardSlot(inLocation, EquipBasicLengthEnum.BASIC20, _context) :
                        null;
                // If the area lookup returns null, the raw location is stored instead, so the
                // position is never blanked by a failed lookup.
                ecState.setLastYardPosition(uiFullPositionWithTier != null ? uiFullPositionWithTier : inLocation);
            }
        }
        // The last time is stamped even when the position was rejected, so it records the last
        // update attempt, not the last accepted position.
        ecState.setLastTime(new Date());

        // Callers of the DontSetJBSS variant always get false, because the job step state is never
        // evaluated.
        return (inSetJobStepState) ? updateJobStepStatus(inChe, inWorkAssignment) : false;
    }

    /**
     * Update last yard position in CHE status for this transaction.
     *
     * @param inChe            Che
     * @param inWorkAssignment working assignment
     * @param inLocation       location
     */
    public boolean updateLastYardPosition(@NotNull Che inChe,
                                          @NotNull WorkAssignment inWorkAssignment,
                                          @NotNull String inLocation) {

        final CheECState ecState = inChe.getCheECState();
        // This path never converts to an area name. Any accepted location is stored exactly as
        // received.
        if (shouldUpdateLastKnownPositionToPowName(inWorkAssignment, inLocation)) {
            ecState.setLastYardPosition(inLocation);

        } else if (shouldUpdateLastKnownYardPosition(inWorkAssignment, inLocation)) {
            ecState.setLastYardPosition(inLocation);
        }
        ecState.setLastTime(new Date());

        return updateJobStepStatus(inChe, inWorkAssignment);
    }

    /**
     * Updates the job step status for the given che using its current work assignment
     *
     * @param inChe the che to update
     */
    public Boolean updateJobStepStatus(@NotNull Che inChe) {
        WorkAssignment workAssignment = inChe.getCurrentWorkAssignment(_context);
        if (workAssignment == null) {
            LOGGER.error(String.format("Tried to update the jbss on %s which had no work assignment", inChe.toLogString()));
            return false;
        }
        return updateJobStepStatus(inChe, workAssignment);
    }

    public Boolean updateJobStepStatus(@NotNull Che inChe, @Nullable WorkAssignment inWorkAssignment) {
        // CHE kinds outside job step mode never have their job step state written. The method then
        // returns false as "no change".
        if (!CheKind.isInJobStepMode(inChe.getCheKind())) {
            return false;
        }
        final CheECState ecState = inChe.getCheECState();
        final JobStepStatus oldState = ecState.getJobStepStateEnum();
        // A null work assignment always yields IDLE, whatever the CHE kind's reference work
        // instruction would have been.
        final JobStepStatus newState = (inWorkAssignment == null) ? JobStepStatus.IDLE : getCurrentJobStepState(inChe, inWorkAssignment);
        ecState.setJobStepStateEnum(newState);
        // ObjectUtils.equals treats two nulls as equal, so moving from no state to no state is not
        // a change.
        final boolean jobStepStateChanged = !ObjectUtils.equals(oldState, newState);
        if (jobStepStateChanged) {
            // On every real state change, the job step completion estimate is reset to the
            // far-future date, and the transition time is stamped with the current time.
            ecState.setJobStepCompleteTime(BentoInstant.convertMillisToDate(Long.MAX_VALUE));
            ecState.setLastJobstepTransition(new Date());
            if (LOGGER.isDebugEnabled()) {
                final String lastYardPosition = ecState.getLastYardPosition();
                final String message = String.format("Location update to %s changed job step status for %s from %s to %s...", lastYardPosition, inChe.toLogString(), oldState, newState);
                LOGGER.debug(message);
            }
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("no change in job step status for %s status is %s...", inChe.toLogString(), oldState));
            }
        }
        return jobStepStateChanged;
    }

    /**
     * Check whether the location contains the name of the POW of one of the work assignment's work instructions
     *
     * @param inWorkAssignment work assignment
     * @param inLocation       location name
     * @return true if should update last position
     */
    private boolean shouldUpdateLastKnownPositionToPowName(@Nullable WorkAssignment inWorkAssignment, @NotNull String inLocation) {
        if (inWorkAssignment != null) {
            List<WorkInstruction> theWorkInstructions = inWorkAssignment.getWorkInstructions(_context);
            for (WorkInstruction wi : theWorkInstructions) {
                PointOfWork pointOfWork = wi.getCurrentPow(_context);
                if ((pointOfWork != null) && inLocation.contains(pointOfWork.getName())) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("POW name inLocation for %s", inLocation));
                    }
                    return true;
                }
            }
        }
        return false;
    }

    private boolean shouldUpdateLastKnownYardPosition(@Nullable WorkAssignment inWorkAssignment, @NotNull String inLocation) {
        // A POW-name match short-circuits before the yard model is needed. A POW location is
        // therefore accepted even when no yard model is loaded.
        if (shouldUpdateLastKnownPositionToPowName(inWorkAssignment, inLocation)) {
            return true;
        }
        IXpsYardModel theYard = _context.getStorageIndexManager().getYardModel();
        if (theYard == null) {
            // With no yard model this throws instead of returning false, so location updates fail
            // loudly until a yard model is loaded.
            throw new IllegalStateException("Unable to update last known yard position without a yard model");
        }
        String yardName = theYard.getYardCode();
        // The yard code itself, compared ignoring case, counts as a valid last known position.
        if (yardName.equalsIgnoreCase(inLocation)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Yard name %s matches inLocation for %s", inLocation, (inWorkAssignment != null) ? inWorkAssignment.toLogString() : ""));
            }
            return true;
        }
        IXpsYardBin bin = theYard.getBinFromSlot(inLocation);
        IXpsYardBlock block = (bin != null) ? bin.getBlock() : null;
        if (block == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Location update failed for last known position, %s not a yard position or POW", inLocation));
            }
            return false;
        }
        // Logical blocks are accepted only when their purpose maps to the yard location type. Any
        // other purpose, such as a non-yard area, is rejected with a warning.
        if (block instanceof XpsLogicalBlock) {

            XpsLogicalBlock logicalBlock = (XpsLogicalBlock) block;
            String logicalBlockPurpose = logicalBlock.getLogicalBlockPurpose();
            Character theType = XpsLogicalBlockPurpose.getLocationTypeFromName(logicalBlockPurpose);
            if (!AbstractXpsYardBin.LOC_TYPE_YARD.equals(theType)) {
                LOGGER.warn(String.format("Location update did not update last known position, %s not a yard position it is %c", inLocation, theType));
                return false;
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Location %s matches logical block", inLocation));
            }
            return true;
        } else if (block instanceof AbstractXpsYardBlock) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Location %s matches Abstract Yard Block", inLocation));
            }
            return true;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Location update did not update last known position, %s not a yard position", inLocation));
        }
        return false;
    }

    /**
     * Check if the {@link CheHandler#applyLocationUpdate(Che, WorkAssignment, String)} needs to assign the location name as area name.
     * <p/>
     * This is only done for CHE in job step mode when the job step state is to be set, and the location is a yard
     * position that is not a wheeled or CARMG transfer zone.
     *
     * @param inChe
     * @param inLocation
     * @param inSetJobStepState
     * @return true if the ITV position should be propagated to be computed as area name, false otherwise
     */
    private boolean shouldUpdatePositionAsAreaName(@NotNull Che inChe, @NotNull String inLocation, boolean inSetJobStepState) {
        if (!CheKind.isInJobStepMode(inChe.getCheKind())) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Unable to update position as area name - CHE not in jobstep mode");
            }
            return false;
        }

        if (!inSetJobStepState) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Unable to update position as area name - setting jobstep mode disabled");
            }
            return false;
        }

        IXpsYardModel theYard = _context.getStorageIndexManager().getYardModel();
        if (theYard == null) {
            throw new IllegalStateException("Unable to update position as area name without a yard model");
        }
        IXpsYardBin bin = theYard.getBinFromSlot(inLocation);
        IXpsYardBlock block = (bin != null) ? bin.getBlock() : null;
        if (block == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Unable to update position as area name - %s not a yard position or POW", inLocation));
            }
            return false;
        }

        //wheeled and CARMG transfer zones are not converted to an area name
        if (block.isTransferZone()) {
            if (block.isWheeled()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Unable to update position as area name - skip for wheeled transfer zones >%s<", inLocation));
                }
                return false;
            }
            // This block type value is the one the log message calls a CARMG transfer zone.
            if (block.getBlockType() == 19) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Unable to update position as area name - skip for CARMG transfer zones >%s<", inLocation));
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Gets the current job step state for the given che and workassignment
     * @param inChe the che to get the state for
     * @param inWorkAssignment the workassignment to evaluate
     * @return the current job step state
     */
    @NotNull
    public JobStepStatus getCurrentJobStepState(@NotNull Che inChe, @NotNull WorkAssignment inWorkAssignment) {
        // The reference work instruction is chosen before the CHE kind decides which state machine
        // runs. Both state machines accept a null work instruction.
        WorkInstruction workInstructionToUse = getCheWorkInstructionToUse(inChe, inWorkAssignment);
        if (CheKind.isTT(inChe.getCheKind())) {
            return getTruckCurrentJobStepState(inChe, workInstructionToUse);
        }
        return getStraddleCurrentJobStepState(inChe, workInstructionToUse);
    }

    /**
     * Returns the work instruction that will be used by the CHE as a reference point of the jobstep state.
     * Returns null if not found.
     * @param inChe the che to look for the work instruction
     * @param inWorkAssignment the work assignment
     * @return The relevant work instruction for the che
     */
    @Nullable
    private WorkInstruction getCheWorkInstructionToUse(@NotNull Che inChe, @NotNull WorkAssignment inWorkAssignment) {
        // Only trucks going to or from a CARMG block pick the work instruction through
        // CARMGHandler. Every other case falls back to the earliest work instruction relative to
        // the last yard position.
        if (CheKind.isTT(inChe.getCheKind())){
            List<WorkInstruction> cheWorkInstructions = inWorkAssignment.getWorkInstructions(_context);
            // Only work instructions before carry complete, sorted by position then sequence, are
            // handed to the CARMG direction logic.
            List<WorkInstruction> uncompletedWorkInstructions = getCheActiveWorkInstructions(cheWorkInstructions);
            CARMGHandler carmgHandler = new CARMGHandler(_context);
            CarmgDirectionKind carmgDirectionKind = carmgHandler.getMoveDirection(uncompletedWorkInstructions);
            if (CarmgDirectionKind.isGoingToOrFromACARMGBlock(carmgDirectionKind)) {
                return carmgHandler.getFirstWorkInstructionToUse(uncompletedWorkInstructions, carmgDirectionKind);
            }
        }
        //otherwise use the earliest work instruction relative to the last known yard position
        final String lastKnownYardPosition = (inChe.getCheECState().getLastYardPosition() != null) ? inChe.getCheECState().getLastYardPosition() : "";
        return inWorkAssignment.getEarliestWorkInstruction(lastKnownYardPosition, _context);
    }

    /**
     * Determines the correct job step to use for a staddle CHE based on the workinstruction
     *
     * @param inChe the straddle to evaluate
     * @param inFirstWorkInstruction the workinstruction that it applies to
     * @return the jobstep enum giving the state
     */
    @NotNull
    private JobStepStatus getStraddleCurrentJobStepState(@NotNull Che inChe, @Nullable WorkInstruction inFirstWorkInstruction) {
        // With no reference work instruction, or for a CHE not in job step mode, a straddle
        // reports LADEN_TO_ROW rather than IDLE.
        if (inFirstWorkInstruction == null) {
            return JobStepStatus.LADEN_TO_ROW;
        }

        if (!CheKind.isInJobStepMode(inChe.getCheKind())) {
            return JobStepStatus.LADEN_TO_ROW;
        }

        final WorkExecution workExecution = inFirstWorkInstruction.getWorkExecution();
        final WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
        final WorkInstructionMoveKind moveKind = inFirstWorkInstruction.getMoveKindEnum();
        // A null move stage counts as "empty", the same as any stage before CARRY_UNDERWAY. The
        // origin is then checked, not the destination.
        if (moveStage == null || moveStage.isBefore(WorkExecutionMoveStage.CARRY_UNDERWAY)) { //empty
            final boolean isAtOrigin = isCheAtOrigin(inChe, inFirstWorkInstruction);
            if (moveKind == WorkInstructionMoveKind.YARD || moveKind == WorkInstructionMoveKind.SHFT
                || moveKind == WorkInstructionMoveKind.LOAD || moveKind == WorkInstructionMoveKind.DLVR
                || moveKind == WorkInstructionMoveKind.RLOD) {
                return isAtOrigin ? JobStepStatus.EMPTY_AT_ROW : JobStepStatus.EMPTY_TO_ROW;
            }
            if (moveKind == WorkInstructionMoveKind.RECV) {
                return isAtOrigin ? JobStepStatus.EMPTY_AT_GRID : JobStepStatus.EMPTY_TO_GRID;
            }
            if (moveKind == WorkInstructionMoveKind.DSCH) {
                return isAtOrigin ? JobStepStatus.EMPTY_AT_SHIP : JobStepStatus.EMPTY_TO_SHIP;
            }
            if (moveKind == WorkInstructionMoveKind.RDSC) {
                return isAtOrigin ? JobStepStatus.EMPTY_AT_RAIL : JobStepStatus.EMPTY_TO_RAIL;
            }
            // Move kinds not listed above are treated as idle while the CHE is still empty.
            return JobStepStatus.IDLE;
        }

        // all past the stage when it can pick up the container it is now laden.
        final boolean isAtDestination = isCheAtDestination(inChe, inFirstWorkInstruction);

        if (moveKind == WorkInstructionMoveKind.YARD || moveKind == WorkInstructionMoveKind.SHFT || moveKind == WorkInstructionMoveKind.DSCH
            || moveKind == WorkInstructionMoveKind.RECV || moveKind == WorkInstructionMoveKind.RDSC) {
            return isAtDestination ? JobStepStatus.LADEN_AT_ROW : JobStepStatus.LADEN_TO_ROW;
        }
        if (moveKind == WorkInstructionMoveKind.DLVR) {
            return isAtDestination ? JobStepStatus.LADEN_AT_GRID : JobStepStatus.LADEN_TO_GRID;
        }
        if (moveKind == WorkInstructionMoveKind.LOAD) {
            return isAtDestination ? JobStepStatus.LADEN_AT_SHIP : JobStepStatus.LADEN_TO_SHIP;
        }
        if (moveKind == WorkInstructionMoveKind.RLOD) {
            return isAtDestination ? JobStepStatus.LADEN_AT_RAIL : JobStepStatus.LADEN_TO_RAIL;
        }
        // Move kinds not listed above fall back to the row states once laden.
        return isAtDestination ? JobStepStatus.LADEN_AT_ROW : JobStepStatus.LADEN_TO_ROW;
    }

    @NotNull
    private JobStepStatus getTruckCurrentJobStepState(@NotNull Che inChe, @Nullable WorkInstruction inFirstWorkInstruction) {
        final CheECState cheECState = inChe.getCheECState();
        final JobStepStatus jobStepStatus = cheECState.getJobStepStateEnum();

        // LOGGED_OUT is sticky for trucks. It is kept regardless of the work assignment, and only
        // another path that sets the state can clear it.
        if (JobStepStatus.LOGGED_OUT.equals(jobStepStatus)) {
            return JobStepStatus.LOGGED_OUT;
        }

        // With no reference work instruction, or outside job step mode, a truck reports
        // TO_ROW_TO_DROP_CNTR.
        if (inFirstWorkInstruction == null) {
            return JobStepStatus.TO_ROW_TO_DROP_CNTR;
        }

        if (!CheKind.isInJobStepMode(inChe.getCheKind())) {
            return JobStepStatus.TO_ROW_TO_DROP_CNTR;
        }

        final WorkExecution workExecution = inFirstWorkInstruction.getWorkExecution();
        final WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
        final WorkInstructionMoveKind moveKind = inFirstWorkInstruction.getMoveKindEnum();
        List<WorkInstruction> dispatchedWorkInstructions = getCheWorkInstructions(inChe);
        // Unlike the straddle path, a null move stage makes a truck IDLE instead of "empty".
        if (moveStage == null) {
            return JobStepStatus.IDLE;
        }
        // Only CARRY_UNDERWAY counts as laden here. Stages after it fall through to the isBefore
        // test, fail it, and end as IDLE.
        if (WorkExecutionMoveStage.CARRY_UNDERWAY.equals(moveStage)) { //laden
            final boolean isAtDestination = isCheAtDestination(inChe, inFirstWorkInstruction);
            if (moveKind == WorkInstructionMoveKind.LOAD) {
                return isAtDestination ? JobStepStatus.AT_SHIP_TO_DROP_CNTR : JobStepStatus.TO_SHIP_TO_DROP_CNTR;
            } else if (moveKind == WorkInstructionMoveKind.RLOD) {
                return isAtDestination ? JobStepStatus.AT_RAIL_TO_DROP_CNTR : JobStepStatus.TO_RAIL_TO_DROP_CNTR;
            }
            // A laden discharge truck may carry one twin while the other is still to be lifted. If
            // any other dispatched work instruction is still before carry underway, the truck is
            // reported as collecting at the ship and not as dropping.
            if (moveKind == WorkInstructionMoveKind.DSCH) {
                if (dispatchedWorkInstructions.size() > 0) {
                    for (WorkInstruction twinWorkInstruction : dispatchedWorkInstructions) {
                        // The reference work instruction itself is skipped, so a single-container
                        // discharge never matches itself as a pending twin.
                        if (!twinWorkInstruction.equalsByKey(inFirstWorkInstruction)) {
                            WorkExecution twinWorkExecution = twinWorkInstruction.getWorkExecution();
                            if (WorkExecutionMoveStage.isBeforeCarryUnderway(twinWorkExecution.getMoveStageEnum())) {
                                // The origin is checked against the pending twin, not the carried
                                // container, because the truck is waiting for that twin.
                                boolean isAtOrigin = isCheAtOrigin(inChe, twinWorkInstruction);
                                if (LOGGER.isDebugEnabled()) {
                                    String message = String.format("Single discharge of twins, %s is laden with %s but still waiting for %s...", inChe.toLogString(), inFirstWorkInstruction.toLogString(), twinWorkInstruction.toLogString());
                                    LOGGER.debug(message);
                                }
                                return isAtOrigin ? JobStepStatus.AT_SHIP_TO_COLLECT_CNTR : JobStepStatus.TO_SHIP_TO_COLLECT_CNTR;
                            }
                        }
                    }
                    // Well if we didn't get any before carry underway, we actually must be at carry complete so carry on
                    return isAtDestination ? JobStepStatus.AT_ROW_TO_DROP_CNTR : JobStepStatus.TO_ROW_TO_DROP_CNTR;
                }
            }
            return isAtDestination ? JobStepStatus.AT_ROW_TO_DROP_CNTR : JobStepStatus.TO_ROW_TO_DROP_CNTR;
        }
        // Stages before CARRY_UNDERWAY mean the truck is empty and heading for, or waiting at, the
        // pickup point.
        if (moveStage.isBefore(WorkExecutionMoveStage.CARRY_UNDERWAY)) { // empty
            boolean isAtOrigin = isCheAtOrigin(inChe, inFirstWorkInstruction);
            if (moveKind == WorkInstructionMoveKind.DSCH) {
                return isAtOrigin ? JobStepStatus.AT_SHIP_TO_COLLECT_CNTR : JobStepStatus.TO_SHIP_TO_COLLECT_CNTR;
            } else if (moveKind == WorkInstructionMoveKind.RDSC) {
                return isAtOrigin ? JobStepStatus.AT_RAIL_TO_COLLECT_CNTR : JobStepStatus.TO_RAIL_TO_COLLECT_CNTR;
            }
            return isAtOrigin ? JobStepStatus.AT_ROW_TO_COLLECT_CNTR : JobStepStatus.TO_ROW_TO_COLLECT_CNTR;
        }
        return JobStepStatus.IDLE;
    }

    public boolean isCheAtOrigin(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction) {
        return isCheAtJobPosition(inChe, inWorkInstruction, CheckPosition.CHECK_ORIGIN);
    }

    public boolean isCheAtDestination(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction) {
        return isCheAtJobPosition(inChe, inWorkInstruction, CheckPosition.CHECK_DESTINATION);
    }

    /**
     * Gets the pow name for a che that has been dispatched a work instruction or directly assigned to a pow
     *
     * @param inChe the Che to get the current pow name for
     * @return the pow name if found, otherwise a blank string
     */
    @NotNull
    public String getDispatchedPowName(@NotNull Che inChe) {
        List<WorkInstruction> dispatchedWorkInstructions = getCheWorkInstructions(inChe);
        if (!dispatchedWorkInstructions.isEmpty()) {
            // The POW name of the first dispatched work instruction stands for the CHE. A direct
            // POW assignment is used only when nothing is dispatched.
            WorkInstruction firstDispatchedWorkInstruction = dispatchedWorkInstructions.get(0);
            String powName = firstDispatchedWorkInstruction.getPowName(_context);
            if (StringUtils.isEmpty(powName)) {
                LOGGER.warn(String.format("Could not find POW name for %s because %s has no POW",
                    inChe.toLogString(),
                    firstDispatchedWorkInstruction.toLogString()));
                return "";
            }
            return powName;
        } else {
            PointOfWork directAssignedPointOfWork = inChe.getPow();
            if (directAssignedPointOfWork != null) {
                String directAssignedPowName = directAssignedPointOfWork.getName();
                if (StringUtils.isBlank(directAssignedPowName)) {
                    LOGGER.error(String.format("Could not find the pow for %s because it is not dispatched and its directly assigned pow is blank",
                        inChe.toLogString()));
                    return "";
                }
                return directAssignedPowName;
            } else {
                LOGGER.warn(String.format("Could not find the pow for %s because it is not dispatched or directly assigned",
                    inChe.toLogString()));
                return "";
            }
        }
    }

    private boolean isCheAtJobPosition(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction, @NotNull CheckPosition inCheckPosition) {
        final WorkExecution workExecution = inWorkInstruction.getWorkExecution();
        final boolean isComplete = workExecution.isComplete();
        final boolean checkOrigin = CheckPosition.CHECK_ORIGIN.equals(inCheckPosition);

        final IUnit unit = inWorkInstruction.getUnit();
        if (unit == null) {
            LOGGER.error(String.format("Cannot find unit for %s - assuming %s is not at position", inWorkInstruction.toErrorString(), inChe.toErrorString()));
            return false;
        }

        final boolean handlingTbdUnit = inWorkInstruction.isDispatchedToTbdUnit();

        final String fromSlot = unit.getLocSlot(_context);
        // A move dispatched to a TBD unit is always treated as starting in the yard, whatever the
        // work instruction reports as its from-location type.
        final Character fromLocType = handlingTbdUnit ? AbstractXpsYardBin.LOC_TYPE_YARD : inWorkInstruction.getFromLocType(_context);

        final String plannedSlot = inWorkInstruction.getLocSlot();
        final Character plannedLocType = inWorkInstruction.getLocType();

        // Picks the slot to compare from two flags. Checking origin on an incomplete move, or
        // destination on a completed one, uses the unit's current slot; the other two cases use
        // the planned slot. For example, origin with isComplete false gives true ^ false = true,
        // so fromSlot is used. Destination with isComplete true also gives false ^ true = true,
        // because the unit now sits where it was put.
        final String locSlot = checkOrigin ^ isComplete ? fromSlot : plannedSlot;
        // Uses the same XOR choice as the slot, so that the slot and the location type always
        // describe the same place.
        final Character locType = checkOrigin ^ isComplete ? fromLocType : plannedLocType;

        if (locSlot == null || locType == null) {
            LOGGER.error(String.format("Either locslot or loctype is null - cannot find position match for %s", inWorkInstruction.toErrorString()));
            return false;
        }

        // The area check comes first and can only return true. When it does not match, the code
        // falls through to the exact position comparison below, so a subclass returning false from
        // checkArea skips straight to isCheAtLocation.
        if (checkArea(locSlot, locType)) {
            // Only trucks map the slot to its associated transfer-zone position. If there is no
            // associated position, or the CHE is another kind, the slot itself is used as the area
            // reference.
            final DoubleValue<String, String> associatedTZPos = CheKind.isTT(inChe.getCheKind()) ?
                    _workInstructionHandler.geTZBlock(locSlot, inChe) :
                    null;
            final String tzPosition = (associatedTZPos != null) ? associatedTZPos.getFirst() : locSlot;
            final String positionArea = _workInstructionHandler.getStraddleTruckArea(inWorkInstruction, tzPosition, locType);
            final String lastChePosition = inChe.getECState().getLastYardPosition();
            // A null last position is passed as an empty string. isAreaMatch rejects empty input,
            // so a CHE with no known position never matches by area.
            final boolean isAreaMatch = isAreaMatch((lastChePosition != null) ? lastChePosition : "", positionArea);
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("%s Last Area position %s %s %s %s",
                        inChe.toLogString(),
                        lastChePosition,
                        (isAreaMatch) ? "matches" : "Does not match",
                        CheckPosition.CHECK_ORIGIN.equals(inCheckPosition) ? "source" : "destination",
                        positionArea));
            }
            if (isAreaMatch) {
                return true;
            }
        }
        // For TBD units there is no container to read a length from, so the 20-foot basic length
        // is used for the slot-to-area lookup.
        final EquipBasicLengthEnum basicLengthEnum = handlingTbdUnit ?
                EquipBasicLengthEnum.BASIC20 :
                inWorkInstruction.getContainer().getNominalLength(_context).getBasicLength();
        // This hook must run before isCheAtLocation. Subclasses can use it to prepare the work
        // instruction for the position comparison; the base version does nothing.
        setWIIndexIfRequired(inWorkInstruction, inChe);
        final boolean isPositionMatch = isCheAtLocation(inChe, locSlot, locType, inWorkInstruction, basicLengthEnum);
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("By comparing positions, %s %s at %s",
                    inChe.toLogString(),
                    isPositionMatch ? "is" : "is NOT",
                    CheckPosition.CHECK_ORIGIN.equals(inCheckPosition) ? "origin" : "destination"));
        }
        return isPositionMatch;
    }

    protected void setWIIndexIfRequired(@NotNull WorkInstruction inWorkInstruction, @NotNull Che inChe) {
        //default behaviour - no action required
    }

    /**
     * Check whether the given location should be compared as an Area position. This depends on
     * the Che Handler being used.
     *
     * @param inLocPos  Location slot
     * @param inLocType the type of location
     * @return true if the Area position is to be checked. False if the Area position is to be skipped
     */
    protected boolean checkArea(@NotNull String inLocPos, @NotNull Character inLocType) {
        return true;
    }


    /**
     * An empty value on either side always fails, before any prefix test.
     */
    private boolean isAreaMatch(@Nullable String inCheLastPosition, @Nullable String inDestinationArea) {
        if (StringUtils.isEmpty(inCheLastPosition) || StringUtils.isEmpty(inDestinationArea)) {
            return false;
        }

        //Check for null and blank.
        if ((StringUtils.isNotBlank(inDestinationArea)) &&
            (inCheLastPosition.startsWith(inDestinationArea) || inDestinationArea.startsWith(inCheLastPosition))) {
            return true;
        }

        //Check if CHE matches the position to a particular Yard section or Block as matching till stack position.
        return isSectionOrBlockMatch(inCheLastPosition, inDestinationArea);
    }


    /**
     * Check if inLastPosition and inDestinationPosition refer to the same stack, block section or block
     *
     * @param inLastPosition        Last known position
     * @param inDestinationPosition Destination position
     * @return true/false
     */
    public boolean isSectionOrBlockMatch(@NotNull String inLastPosition, @NotNull String inDestinationPosition) {


        //get the yard model
        IXpsYardModel xpsYardModel = _context.getStorageIndexManager().getYardModel();
        if (xpsYardModel == null) {

            LOGGER.error("Yard model found null ");
            return false;

        }

        // Both slots must resolve to bins. A last position that is not a yard slot never matches
        // by section or block.
        IXpsYardBin yardDestinationBin = xpsYardModel.getBinFromSlot(inDestinationPosition);

        IXpsYardBin yardPreviousBin = xpsYardModel.getBinFromSlot(inLastPosition);

        if (yardDestinationBin == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Yard bin found null for the destination position %s ", inDestinationPosition));
            }
            return false;
        }
        if (yardPreviousBin == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Yard bin found null for the last position %s ", inLastPosition));
            }
            return false;
        }

        //Get destination  and previous positions by flavor
        String destinationLocation = getLocationByBinType(yardDestinationBin, inDestinationPosition);
        String previousLocation = getLocationByBinType(yardPreviousBin, inLastPosition);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("parsed location >%s<  for destination yard bin >%s< and  previous location >%s< and previous bin >%s< ",
                    destinationLocation, yardDestinationBin, previousLocation, yardPreviousBin));
        }

        // Two positions match only when both resolve to a known location of the same form: a stack
        // name, a section name, a block name, or the raw position for a transfer-zone section.
        if (previousLocation != null && destinationLocation != null && destinationLocation.equals(previousLocation)) {

            return true;

        }


        return false;
    }

    /**
     * Get the Yard location by slot
     *
     * @param inIXpsYardBinBin Bin
     * @param inPosition       Position
     * @return BLOCK or SECTION or position
     */
    @Nullable
    public String getLocationByBinType(@NotNull IXpsYardBin inIXpsYardBinBin, @NotNull String inPosition) {

        // A yard stack with no stack value drops through to the error and returns null, as an
        // unknown type would.
        if (inIXpsYardBinBin instanceof XpsYardStack) {
            XpsYardStack xpsYardStack = (XpsYardStack) inIXpsYardBinBin;
            if (xpsYardStack.getStack() != null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("yard bin %s is of type yard stack", inIXpsYardBinBin));
                }
                return xpsYardStack.getStack().toString();
            }
        } else if (inIXpsYardBinBin instanceof XpsYardSection) {
            XpsYardSection xpsYardSection = (XpsYardSection) inIXpsYardBinBin;
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("yard bin %s is of type yard section ", inIXpsYardBinBin));
            }

            if (xpsYardSection.getBlock() != null) {

                // Transfer-zone sections are compared by the full position, so two different slots
                // in the same transfer zone do not count as the same place.
                if (xpsYardSection.getBlock().isTransferZone()) {
                    // on TZ we need to compare positions and cannot compare block
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("yard bin %s is of type yard section and %s position is transfer zone ", inIXpsYardBinBin, inPosition));
                    }

                    return inPosition;
                }
                // on other blocks we can compare by section name
                return xpsYardSection.getSection().toString();
            }

        } else if (inIXpsYardBinBin instanceof XpsStackBlock) {

            XpsStackBlock xpsYardStackBlock = (XpsStackBlock) inIXpsYardBinBin;
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("yard bin %s is of type yard block ", inIXpsYardBinBin));
            }
            return xpsYardStackBlock.getBlockName();
        }

        LOGGER.error(String.format("yard bin %s is of type unknown ", inIXpsYardBinBin));

        return null;
    }


    /**
     * Works out if the CHE needs to fetch a chassis.
     *
     * @param inChe              CHE
     * @param inWorkInstruction  workInstruction
     * @return true if the CHE needs to fetch a chassis before moving the container
     */
    public boolean isCheFetchingChassis(@NotNull final Che inChe, @NotNull final WorkInstruction inWorkInstruction) {
        return isCheParkingOrFetchingChassis(inChe, inWorkInstruction, false);
    }

    /**
     * Works out if the CHE needs to park a chassis. Essentially, if a trailer is attached to a CHE
     * and the container is located in a wheeled block, then this CHE should register
     * as parking it.
     *
     * @param inChe              CHE
     * @param inWorkInstruction  workInstruction
     * @return true if the CHE needs to park a chassis
     */
    public boolean isCheParkingChassis(@NotNull final Che inChe, @NotNull final WorkInstruction inWorkInstruction) {
        return isCheParkingOrFetchingChassis(inChe, inWorkInstruction, true);
    }

    /**
     * Works out if the CHE needs to park or fetch a trailer
     *
     * @param inChe              CHE
     * @param inWorkInstruction  workInstruction
     * @param inPark     True if the CHE wants to park a trailer, otherwise fetches it
     * @return true if the CHE needs to park or fetch a chassis
     */
    private boolean isCheParkingOrFetchingChassis(@NotNull final Che inChe, @NotNull final WorkInstruction inWorkInstruction, boolean inPark) {
        if (!CheKind.isTT(inChe.getCheKind())) {
            return false;
        }
        final CheECState cheECState = inChe.getCheECState();
        // An unknown trailer status means "neither parking nor fetching", regardless of the move.
        if (cheECState.isTrailerStatusUnknown()) {
            LOGGER.warn(String.format("CHE operator of %s has not specified whether they have a trailer or not. Assuming CHE is not parking or fetching chassis", inChe.getShortName()));
            return false;
        }
        final Character locType = inWorkInstruction.getFromLocType(_context);
        // A container outside the yard can still need a chassis fetch, but it can never be a park.
        if (locType != null && !AbstractXpsYardBin.LOC_TYPE_YARD.equals(locType)) {
            if (inPark) {
                LOGGER.warn(String.format("The container is in %s - assume ITV is not parking - %s", locType.toString(), inWorkInstruction.toLogString()));
                return false;
            }
        }

        IXpsYardModel xpsYardModel = _context.getStorageIndexManager().getYardModel();
        if (xpsYardModel == null) {
            LOGGER.warn(String.format("Trying to work out if CHE %s is fetching or parking trailer, but yard model is invalid - assume it is not.", inChe.getShortName()));
            return false;
        }

        final IUnit unit = inWorkInstruction.getUnit();
        if (unit == null) {
            LOGGER.warn(String.format("Trying to work out if CHE %s is fetching or parking trailer, but WI does not point to a valid unit - assume ITV is not parking or fetching", inChe.getShortName()));
            return false;
        }
        final String locationSlot = unit.getLocSlot(_context);
        IXpsYardBin yardBin = xpsYardModel.getBinFromSlot(locationSlot);
        if (yardBin != null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("%s decision for %s %s based on slot %s", inPark ? "Park" : "Fetch", inChe.toLogString(), cheECState.getHasTrailerEnum(), locationSlot));
            }
            final IXpsYardBlock block = yardBin.getBlock();
            if (block != null) {
                if (inPark) {
                    // A truck parks only when it has a trailer and the container's block is
                    // wheeled. It fetches only in the reverse case: no trailer and a grounded
                    // block.
                    return (cheECState.isTrailerAttached() && block.isWheeled());
                } else {
                    return (!cheECState.isTrailerAttached() && !block.isWheeled());
                }
            }
        } else if (!inPark) {
            final WorkInstructionMoveKind moveKind = inWorkInstruction.getMoveKindEnum();
            if (moveKind != null && moveKind.isRailOrVesselDischarge()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Fetch decision for %s %s has null yard bin and is %s discharge", inChe.toLogString(), cheECState.getHasTrailerEnum(), moveKind.toString()));
                }
                return !cheECState.isTrailerAttached();
            } else if (!unit.isAContainer()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Fetch decision for %s %s has null yard bin and is for a TBD unit", inChe.toLogString(), cheECState.getHasTrailerEnum()));
                }
                return !cheECState.isTrailerAttached();
            }
        }

        LOGGER.warn(String.format("Could not work out whether >%s< needed to fetch or park trailer for >%s<", inChe.getShortName(), unit.toLogString()));
        LOGGER.warn("Assuming it was not fetching or parking");
        return false;
    }

    /**
     * Determine whether the CHE can lift this load (only capacity calculations. You also need to check for OOG etc)
     *
     * @param inContainers - list
     * @param inChe        - Che
     * @return True if capable as above
     */
    public boolean canCheLiftTheseContainers(@NotNull List<Container> inContainers, @NotNull Che inChe) {

        // A maximum weight of 0 disables the capacity check, so any load passes.
        if (inChe.getMaximumWeight() == 0) {
            LOGGER.warn(String.format("No lift capacity check made because %s max weight is 0", inChe.toLogString()));
            return true;
        }

        // The CHE limit and the unit weights are held in different units. Amount converts between
        // them when comparing, so neither side is rescaled by hand.
        Amount<Mass> cheCapacity = Amount.valueOf(inChe.getMaximumWeight(), WeightUnitType.QL.getUnit());
        Amount<Mass> totalWeight = Amount.valueOf(0, WeightUnitType.KG.getUnit());

        for (IUnit unit : inContainers) {
            Amount<Mass> unitWeight = Amount.valueOf(unit.getWeight(), WeightUnitType.KG.getUnit());
            totalWeight = totalWeight.plus(unitWeight);
        }

        // Reaching the capacity exactly still passes. Only a strictly greater total weight is
        // refused.
        if (totalWeight.isGreaterThan(cheCapacity)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Che %s has a maximum lift weight of %s. Total unit weight of %s exceeds this.",
                        inChe.toLogString(), cheCapacity.to(WeightUnitType.T.getUnit()).toString(),
                        totalWeight.to(WeightUnitType.T.getUnit()).toString()));
            }
            return false;
        }
        return true;
    }

    /**
     * Determines whether the carry CHE and put CHE can be dispatched to the same TT move
     *
     * @param inCarryChe the Che that will be carrying
     * @param inPutChe   the Che that will be putting
     * @return True if the carry and put che can be dispatched to the same move. False otherwise
     */
    public boolean isCarryCheAndPutChe(@NotNull Che inCarryChe, @NotNull Che inPutChe) {
        final CheOperatingMode carryCheOperatingMode = inCarryChe.getCheOperatingModeEnum();
        // The pair is accepted only for the listed carry modes combined with the listed put modes.
        // Any other pairing, including a null mode, is refused.
        if (CheOperatingMode.TRUCK.equals(carryCheOperatingMode) || CheOperatingMode.TRUCK_COUPLED.equals(carryCheOperatingMode) ||
                CheOperatingMode.REQUIRE_HANDLER.equals(carryCheOperatingMode)) {
            final CheOperatingMode putCheOperatingMode = inPutChe.getCheOperatingModeEnum();
            if (CheOperatingMode.TRUCK.equals(putCheOperatingMode) || CheOperatingMode.SELF_COMPLETE.equals(putCheOperatingMode) || CheOperatingMode.CRANE.equals(putCheOperatingMode)
                    || CheOperatingMode.REQUIRE_HANDLER.equals(putCheOperatingMode)) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Carry Che %s operates in mode %s, put Che %s Operates in mode %s - this is good because they don't clash", inCarryChe.toLogString(), carryCheOperatingMode, inPutChe.toLogString(), putCheOperatingMode));
                }
                return true;
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Carry Che %s operates in mode %s, - thus another CHE cannot be dispatched to the job", inCarryChe.toLogString(), carryCheOperatingMode));
        }
        return false;
    }

    /**
     * Determines if the Che is at location based on last known position
     *
     * @param inChe               the Che to check the position for
     * @param inLocSlot           the slot to compare the position to
     * @param inLocType           the location type of the po
     * @param inWorkInstruction   Work instruction associated with the container. Can be null if not known
     * @param inBasicLengthEnum   the Basic length
     * @return True if the Che is deemed to be at the position. False otherwise
     */
    protected boolean isCheAtLocation(@NotNull Che inChe, @NotNull String inLocSlot, @NotNull Character inLocType, @Nullable WorkInstruction inWorkInstruction, @NotNull EquipBasicLengthEnum inBasicLengthEnum) {
        final CheECState ecState = inChe.getCheECState();
        // Only yard locations are compared by slot. Rail locations use the nominated transfer-zone
        // block below, and every other type returns false.
        if (AbstractXpsYardBin.LOC_TYPE_YARD.equals(inLocType)) {
            final String uiFullPositionWithTier = Ecn4Util.getAreaNameForYardSlot(inLocSlot, inBasicLengthEnum, _context);
            // If no area name can be built for the slot, the yard comparison is skipped, and the
            // method can still succeed through the rail branch.
            if (uiFullPositionWithTier != null) {
                final String locationName = inLocType + ":" + uiFullPositionWithTier;
                final CheECState cheECState = inChe.getCheECState();
                final String lastPosition = cheECState.getLastYardPosition();
                // A blank last position never matches, which also keeps startsWith("") from
                // matching every slot.
                if (StringUtils.isBlank(lastPosition)) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Blank last position - assuming %s is not at location", inChe.toLogString()));
                    }
                    return false;
                }
                // The yard model is read inside a read action. Any failure in that action is
                // rethrown here, not swallowed.
                AbstractAction<IXpsYardModel> action = new AbstractReadAction<IXpsYardModel>(_context) {
                    @Override
                    protected void run(ActionResult<IXpsYardModel> inResult) {
                        inResult.setResultValue(CheHandler.this._context.getStorageIndexManager().getYardModel());
                    }
                };
                ActionResult<IXpsYardModel> result = action.execute();
                //Not a pure function, it may throw an exception if it needs to fetch the yard model fails, or it times out
                result.throwExceptionIfExists();
                IXpsYardModel yardModel = result.getResultValue();
                Preconditions.checkNotNull(yardModel, "Yard model is null...");
                IXpsYardBin cheBin = yardModel.getBinFromSlot(inLocSlot);

                final boolean matches;
                if (cheBin != null && cheBin.isChassisBin()) {
                    //this matches because loc slot can be Y:5QU25 this needs to match with Y:5QU
                    matches = inLocSlot.startsWith(lastPosition);
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format("%s last position %s %s %s name %s",
                                inChe.toLogString(),
                                ecState.getLastPosition(),
                                (matches) ? "partial matches" : "does not match",
                                inLocSlot,
                                locationName));
                    }
                } else {
                    // Bins that are not chassis bins need an exact string match between the
                    // planned slot and the last position.
                    matches = inLocSlot.equals(lastPosition);
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(String.format("%s last position %s %s %s name %s",
                                inChe.toLogString(),
                                ecState.getLastPosition(),
                                (matches) ? "matches" : "does not match",
                                inLocSlot,
                                locationName));
                    }
                }
                if (matches) {
                    return true;
                }
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Loc Slot %s has null uiPositionAndTier", inLocSlot));
                }
            }
        }

        //For rail jobs compare against the block of the nominated rail transfer zone slot
        if (AbstractXpsYardBin.LOC_TYPE_RAIL.equals(inLocType) && inWorkInstruction != null) {
            final Container container = inWorkInstruction.getContainer();
            if (container != null) {
                // A truck counts as at a rail location when its last position is in the same block
                // as the container's nominated rail transfer-zone slot. Block names are compared
                // ignoring case.
                String nominatedRailTzSlot = container.getN4OptimalRailTZSlot();
                if (nominatedRailTzSlot != null && StringUtils.isNotBlank(nominatedRailTzSlot)
                    && isCheAtRailNominatedTzBlock(ecState.getLastYardPosition(), nominatedRailTzSlot)) {
                    return true;
                }

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("N4 optimal rail TZ slot is null, cannot infer if Che is at rail.");
                }
            }
        }

        return false;
    }

    private boolean isCheAtRailNominatedTzBlock(@Nullable String inCheLastPosition, @NotNull String inNominatedRailTzSlot) {
        if (inCheLastPosition == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Che last known position is null. cannot infer if Che is at rail.");
            }
            return false;
        }

        AbstractAction<IXpsYardModel> action = new AbstractReadAction<IXpsYardModel>(_context) {
            @Override
            protected void run(ActionResult<IXpsYardModel> inResult) {
                inResult.setResultValue(CheHandler.this._context.getStorageIndexManager().getYardModel());
            }
        };

        ActionResult<IXpsYardModel> result = action.execute();
        result.throwExceptionIfExists();

        IXpsYardModel yardModel = result.getResultValue();
        Preconditions.checkNotNull(yardModel, "Yard model is null...");

        IXpsYardBin cheBin = yardModel.getBinFromSlot(inCheLastPosition);
        IXpsYardBlock cheBlock = (cheBin != null) ? cheBin.getBlock() : null;

        IXpsYardBin containerBin = yardModel.getBinFromSlot(inNominatedRailTzSlot);
        IXpsYardBlock containerBlock = (containerBin != null) ? containerBin.getBlock() : null;
        if (cheBlock != null && containerBlock != null) {
            // Only block names are compared, so any slot in the nominated block counts as "at
            // rail".
            return cheBlock.getBlockName().equalsIgnoreCase(containerBlock.getBlockName());
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Che or Container block is null. cannot infer if Che is at rail.");
        }
        return false;
    }

    /**
     * Return the Point of Work the Strad is associated to with the WQ when it is of type Vessel Discharge.
     * If the WQ is not of type vessel Discharge return null
     *
     * @param inStradChe
     * @return PointofWork
     */
    public PointOfWork getStradPOWDischargeQueue(@NotNull Che inStradChe) {

        WorkQueue workQueue = getCheWorkQueue(inStradChe);

        if (workQueue == null) {
            LOGGER.debug(String.format("%s is not handling vessel Discharge moves", inStradChe.getShortName()));
            return null;
        }

        if (WorkQueueType.DISCHARGE_WORK_QUEUE.equals(workQueue.getWorkQueueTypeEnum())) {

            if (LOGGER.isDebugEnabled()) {


                // The name is only needed for the log line, so a missing name is replaced with a
                // placeholder.
                final String wqName = workQueue.getName() == null ? "<unknown WQ>" : workQueue.getName();
                LOGGER.debug(String.format("%s has a move from vessel Discharge queue %s",
                        inStradChe.getShortName(), wqName));
            }
            return workQueue.getCurrentPointOfWork(_context);
        }
        return null;
    }

    /**
     * Returns the workqueue associated with the work instructions that the Che has been dispatched.
     * Returns null if no work instructions exist
     *
     * @param inEquipment the straddle to get the workqueue for
     * @return the workqueue associated with the Che. null if no associated workqueue
     */
    @Nullable
    public WorkQueue getCheWorkQueue(@NotNull Che inEquipment) {
        List<WorkInstruction> cheWorkInstructions = getCheWorkInstructions(inEquipment);
        if (cheWorkInstructions.isEmpty()) {
            return null;
        }
        // The queue of the first dispatched work instruction stands for the whole assignment.
        return cheWorkInstructions.get(0).getQueue();
    }

    /**
     * Gets the list of containers that are associated with the work instructions that the given che has been dispatched
     *
     * @param inEquipment the straddle to get the containers for
     * @return the list of containers that the straddle is dispatched to
     */
    @NotNull
    public List<Container> getCheContainers(@NotNull Che inEquipment) {
        List<WorkInstruction> workInstructions = getCheWorkInstructions(inEquipment);
        // Work instructions without a container are dropped before mapping, so the result never
        // holds nulls.
        return ImmutableList.copyOf(Iterables.transform(ImmutableList.copyOf(Iterables.filter(workInstructions, WI_PREDICATE)), CONTAINER_FUNCTION));
    }


    /**
     * Gets the list of containers that are associated with the carried work instructions from Che work instructions
     */
    @NotNull
    public List<Container> getCheCarriedContainers(@NotNull final Che inEquipment) {

        final List<WorkInstruction> workInstructions = getCheCarriedWorkInstructions(inEquipment);
        return ImmutableList.copyOf(Iterables.transform(ImmutableList.copyOf(Iterables.filter(workInstructions, WI_PREDICATE)), CONTAINER_FUNCTION));
    }


    /**
     * Gets the list of work instructions that have been dispatched to the given che
     *
     * @param inEquipment che to get the work instructions for
     * @return The list of work instructions associated with the CHE. Empty if not found
     */
    @NotNull
    public List<WorkInstruction> getCheWorkInstructions(@NotNull Che inEquipment) {
        final WorkAssignment inCheWA = inEquipment.getCurrentWorkAssignment(_context);
        if (inCheWA == null) {
            return Collections.emptyList();
        }
        return inCheWA.getWorkInstructions(_context);
    }

    /**
     * Gets the sorted list of work instructions that have been dispatched to the given che
     *
     * @param inEquipment che to get the work instructions for
     * @return The list of work instructions associated with the CHE. Empty if not found
     */
    @NotNull
    public List<WorkInstruction> getSortedJobWorkInstructions(@NotNull Che inEquipment) {
        List<WorkInstruction> cheWorkInstructions = getCheWorkInstructions(inEquipment);
        return sortJobWorkInstructions(inEquipment, cheWorkInstructions);
    }

    /**
     * Get the properly sorted work instructions for this Che. For non truck CHE the forward positioned
     * work instructions come first.
     */
    @NotNull
    public List<WorkInstruction> sortJobWorkInstructions(@NotNull final Che inEquipment,
                                                         @NotNull List<WorkInstruction> inWorkInstructions) {
        return Ordering.from(new Comparator<WorkInstruction>() {
            public int compare(WorkInstruction inWI1, WorkInstruction inWI2) {
                // Only non-truck CHE put forward-positioned work instructions first. Trucks go
                // straight to the slot-then-sequence order.
                if (!CheKind.isTT(inEquipment.getCheKind())) {
                    XmlRdtJposType o1Jpos = _workInstructionHandler.getCheJpos(inEquipment, inWI1);
                    XmlRdtJposType o2Jpos = _workInstructionHandler.getCheJpos(inEquipment, inWI2);
                    if (XmlRdtJposType.FWD.equals(o1Jpos) && !XmlRdtJposType.FWD.equals(o2Jpos)) {
                        return -1;
                    }
                    if (XmlRdtJposType.FWD.equals(o2Jpos) && !XmlRdtJposType.FWD.equals(o1Jpos)) {
                        return 1;
                    }
                }
                //Do the default comparison
                return WorkInstructionComparators.COMPARE_BY_LOC_SLOT_ON_CARRIAGE_THEN_SEQUENCE.compare(inWI1, inWI2);
            }
        }).sortedCopy(inWorkInstructions);
    }

    /**
     * Gets the properly sorted list of job work instructions for this CHE.
     * Sorting is performed based on the planned position
     *
     * @param inWorkInstructions list of workinstructions the uncompleted restricted workad instructions
     * @return List of sorted list of job work Instructions to execute using this Che
     */
    @NotNull
    public List<WorkInstruction> sortJobWorkInstructions(@NotNull List<WorkInstruction> inWorkInstructions) {
        return Ordering.from(WorkInstructionComparators.COMPARE_BY_LOC_SLOT_ON_CARRIAGE_THEN_SEQUENCE).sortedCopy(inWorkInstructions);
    }


    /**
     * Given a list of work instruction, return a list a list of sorted active work instruction
     * that the CHE should be visiting based on the sequence.
     *
     * @param inWorkInstructions list of workinstructions the uncompleted restricted workad instructions
     * @return List of sorted list of job work Instructions to execute using this Che
     */
    @NotNull
    public List<WorkInstruction> getCheActiveWorkInstructions(@NotNull List<WorkInstruction> inWorkInstructions) {
        List<WorkInstruction> cheWorkInstructions = Lists.newArrayList(Iterables.filter(inWorkInstructions, new Predicate<WorkInstruction>() {
            @Override
            public boolean apply(@Nullable WorkInstruction inWorkInstruction) {
                if (inWorkInstruction == null) {
                    return false;
                }
                final WorkExecution workExecution = inWorkInstruction.getWorkExecution();
                // Keeps only work instructions whose move has not reached carry complete.
                return WorkExecutionMoveStage.isBeforeCarryComplete(workExecution.getMoveStageEnum());
            }
        }));

        return sortJobWorkInstructions(cheWorkInstructions);

    }

    /**
     * Gets the list of work instructions that have been dispatched to the given che and are currently being carried by the CHE
     *
     * @param inEquipment che to get the work instructions for
     * @return The list of work instructions associated with the CHE, that are being carried by the CHE. Empty if not found
     */
    @NotNull
    public List<WorkInstruction> getCheCarriedWorkInstructions(@NotNull Che inEquipment) {
        final List<WorkInstruction> cheWorkInstructions = getCheWorkInstructions(inEquipment);
        //a TT at dropping may also carry planned moves, thus consider planned moves as well.
        final List<WorkExecutionMoveStage> include = new ArrayList<WorkExecutionMoveStage>();
        include.add(WorkExecutionMoveStage.CARRY_UNDERWAY);

        // A truck at a dropping step may also carry planned moves, so PLANNED is included only in
        // that case.
        if (CheKind.isTT(inEquipment.getCheKind()) && inEquipment.getCheECState().getJobStepStateEnum() != null && inEquipment.getCheECState().getJobStepStateEnum().isTTAtDropping()) {
            include.add(WorkExecutionMoveStage.PLANNED);
        }

        // This removes entries from the list returned by the assignment, so that list has to be
        // modifiable.
        for (Iterator<WorkInstruction> it = cheWorkInstructions.iterator(); it.hasNext(); ) {
            final WorkInstruction workInstruction = it.next();
            final WorkExecution workExecution = workInstruction.getWorkExecution();
            if (!include.contains(workExecution.getMoveStageEnum())) {
                it.remove();
            }
        }

        Collections.sort(cheWorkInstructions, WorkInstructionComparators.COMPARE_BY_SEQUENCE_THEN_EQ_THEN_NATURAL_KEY);
        return cheWorkInstructions;
    }

    /**
     * Gets the CHE by short name
     *
     * @param inShortName the short name to look for
     * @return The Che associated with the short name. null if it wasnt found
     */
    @Nullable
    public Che getCheByShortName(@Nullable final String inShortName) {
        if (inShortName == null) {
            return null;
        }
        List<Che> ches = _cheNaturalKeyIndexer.getDomainObjects(CheNaturalKey.get(inShortName));
        return ches.isEmpty() ? null : ches.get(0);
    }

    /**
     * Gets the CHE for the given xml jaxb che object
     * @param inXmlRdtChe
     * @return the che domain object used in the context
     */
    @NotNull
    public Che getChe(@NotNull final XmlRdtChe inXmlRdtChe) {
        Che che = getChe(inXmlRdtChe.getCheId());
        return che;
    }

    /**
     * Gets the CHE for the given natural key
     * @param inCheNaturalKey
     * @return the che domain object used in the context
     */
    @NotNull
    public Che getChe(@NotNull final CheNaturalKey inCheNaturalKey) {
        ActionResult<Che> actionResult = new AbstractReadAction<Che>(_context) {
            @Override
            protected void run(ActionResult<Che> inResult) {
                Che che = getCheByNaturalKey(inCheNaturalKey);
                Preconditions.checkArgument(che != null, "No CHE found with natural key >%s<", inCheNaturalKey);
                // Returns the result of replicate(0) and not the indexed instance. A missing CHE
                // fails the action, and the exception is rethrown below.
                inResult.setResultValue((Che)che.replicate(0));
            }
        }.execute();

        actionResult.throwExceptionIfExists();
        final Che che = actionResult.getResultValue();
        return che;
    }

    /**
     * Gets a paired CHE for the given che.
     *
     * @param inChe              the che to be dispatched
     * @param inWorkInstructions the work instrution to dispatch
     * @return Returns a double value that has the truck to use, and a boolean that specifies whether the tandem assignment was even considered.
     */
    @NotNull
    public DoubleValue<Che, Boolean> getPairedChe(@NotNull Che inChe, @NotNull List<WorkInstruction> inWorkInstructions) {

        // The list must hold at least one work instruction. The first one alone decides whether
        // the load path or the other path is taken.
        final WorkInstruction firstWorkInstruction = inWorkInstructions.get(0);
        final WorkInstructionMoveKind workInstructionMoveKind = firstWorkInstruction.getMoveKindEnum();
        final WorkAssignment wa = firstWorkInstruction.getWorkExecution().getItvWorkAssignment();

        if (WorkInstructionMoveKind.LOAD.equals(workInstructionMoveKind) && wa != null) {
            return getPairedLoadItv(inChe, inWorkInstructions);
        } else {
            return getPairedCheForNonLoadNonItv(inChe, inWorkInstructions);
        }
    }

    @NotNull
    private DoubleValue<Che, Boolean> getPairedLoadItv(@NotNull Che inChe, @NotNull List<WorkInstruction> inWorkInstructions) {

        if (CheLane.UNKNOWN.equals(inChe.getCheLaneEnum())) {
            //we cant deduce pairing information
            final boolean isTandem = _workInstructionHandler.isTandem(inWorkInstructions);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Could not find paired CHE for %s 3 %s",
                        inChe.toLogString(), isTandem ? "and should have" : "but that did not matter"));
            }
            return new DoubleValue<Che, Boolean>(null, isTandem);
        }

        final CheLane pairedCheLane = CheLane.LANDSIDE.equals(inChe.getCheLaneEnum()) ?
                CheLane.WATERSIDE :
                CheLane.LANDSIDE;
        //the paired truck is in the other lane at the same relative quay position
        final Float relativePos = inChe.getRelativeQueuePositionForQC();
        // A relative quay position of 0 never yields a pair, so the lookup is skipped.
        final List<Che> pairedTrucks = relativePos.equals(Float.valueOf(0.0f)) ?
                Collections.<Che>emptyList() :
                _context.getCheMapper().getByFilter(new ICheFilter() {
                    @Override
                    public boolean accept(@NotNull final Che inCandidate) {
                        return pairedCheLane.equals(inCandidate.getCheLaneEnum()) &&
                                NumberUtils.compare(inCandidate.getRelativeQueuePositionForQC().floatValue(), relativePos.floatValue()) == 0;
                    }
                });
        if (pairedTrucks.isEmpty()) {
            final boolean isTandem = _workInstructionHandler.isTandem(inWorkInstructions);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Could not find paired truck for %s with CheLane %s and quay position %.3f, %s",
                        inChe.toLogString(), pairedCheLane.toDisplayString(), relativePos, isTandem ? "and should have" : "but that did not matter"));
            }
            return new DoubleValue<Che, Boolean>(null, isTandem);
        }

        // When more than one truck matches, the first one is used. Finding a pair always reports
        // tandem as considered.
        return new DoubleValue<Che, Boolean>(pairedTrucks.get(0), true);
    }

    @NotNull
    private DoubleValue<Che, Boolean> getPairedCheForNonLoadNonItv(@NotNull Che inChe, @NotNull List<WorkInstruction> inWorkInstructions) {

        final List<WorkInstruction> partnerWorkInstructions = _workInstructionHandler.getPartnerWorkInstructions(inWorkInstructions);

        if (partnerWorkInstructions.isEmpty()) {
            final boolean isTandem = _workInstructionHandler.isTandem(inWorkInstructions);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Could not find paired CHE for %s 3 %s",
                        inChe.toLogString(), isTandem ? "and should have" : "but that did not matter"));
            }
            return new DoubleValue<Che, Boolean>(null, isTandem);
        }


        final WorkExecution previousWorkExecution = partnerWorkInstructions.get(0).getWorkExecution();
        final WorkAssignment previousWorkAssignment = previousWorkExecution.getWorkAssignmentByCheKind(inChe);
        if (previousWorkAssignment == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Could not find partner CHE for %s because previous WIs have not been dispatched", inChe.toLogString()));
            }
            // Partners exist but have no assignment for this CHE kind yet. The pairing is still
            // reported as considered, just without a CHE.
            return new DoubleValue<Che, Boolean>(null, true);
        }

        return new DoubleValue<Che, Boolean>(previousWorkAssignment.getChe(), true);
    }

    /**
     * Gets the  id of the chassis associated to the given work instruction unit and position. If none
     * exists, and an ITV is given, then work out if its attached to a chassis
     *
     * @param inUnitAndPositionItv
     * @param inItv                CHE
     * @return the id of the chassis as a string, otherwise null
     */
    @Nullable
    public String getChassisId(@NotNull UnitAndPosition inUnitAndPositionItv, @Nullable Che inItv) {

        final String unitAndPositionChassis = inUnitAndPositionItv.getChassis();
        // A chassis id on the unit and position wins over the one attached to the ITV.
        if (unitAndPositionChassis != null) {
            return unitAndPositionChassis;
        }
        if (inItv != null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Unit and Positions does not contain a chassis ID - looking to see if %s already is attached to a chassis...", inItv.toLogString()));
            }
            return getChassisId(inItv);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Unit and Positions does not contain a chassis ID - Null CHE ");
        }
        return null;
    }

    /**
     * Gets the  id of the chassis associated to the given itv . If none
     * exists, return null
     *
     * @param inItv CHE
     * @return the id of the chassis as a string, otherwise null
     */
    @Nullable
    public String getChassisId(@NotNull Che inItv) {
        final CheECState itvECState = inItv.getECState();
        // Returns an id only when the EC state reports a specific attached trailer.
        if (!itvECState.isAttachedToSpecificTrailer()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("...Did not find any chassis attached to %s", inItv.toLogString()));
            }
            return null;
        }
        final String itvChassis = itvECState.getAttachedChassisId();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...Found %s to be the attached Chassis id", itvChassis));
        }
        return itvChassis;
    }

    @NotNull
    public List<ContainerNaturalKey> getAllCurrentRehandlingContainers(@Nullable Che inExceptChe) {
        // The excepted CHE is skipped, and only CHE whose status is REHANDLING add their stored
        // container ids. Ids may repeat across CHE.
        List<Che> ches = _context.getCheMapper().getByFilter(new FilterByCheState(inExceptChe, CheStatus.REHANDLING));

        final List<ContainerNaturalKey> allRehandlingContainerIds = new ArrayList<ContainerNaturalKey>();
        for (Che che : ches) {
            CheNaturalKey cheNaturalKey = che.getNaturalKey();
            final List<ContainerNaturalKey> rehandledContainerIds = (List<ContainerNaturalKey>) XmlRdtHelper.getStateAttribute(cheNaturalKey, StateAttributeKey.REHANDLED_CONTAINER_IDS, _context);
            if (rehandledContainerIds != null && !rehandledContainerIds.isEmpty()) {
                allRehandlingContainerIds.addAll(rehandledContainerIds);
            }
        }
        return allRehandlingContainerIds;
    }


    @NotNull
    public static CheHandler getCheHandler(@NotNull List<WorkInstruction> inWorkInstructionList, @NotNull final IEcn4Context inContext) {
        CARMGHandler carmgHandler = new CARMGHandler(inContext);
        CarmgDirectionKind carmgDirectionKind = carmgHandler.getMoveDirection(inWorkInstructionList);
        // Outside CARMG moves the plain handler is returned. For CARMG moves only vessel locations
        // are area-checked, and yard positions are decided by CarmgTZDecker.
        if (CarmgDirectionKind.isNotGoingToOrFromACARMGBlock(carmgDirectionKind)) {
            return new CheHandler(inContext);
        }
        return new CheHandler(inContext) {
            @Override
            protected boolean checkArea(@NotNull String inLocPos, @NotNull Character inLocType) {
                return AbstractXpsYardBin.LOC_TYPE_VESSEL.equals(inLocType);
            }

            @Override
            protected boolean isCheAtLocation(@NotNull final Che inChe, @NotNull String inLocSlot, @NotNull Character inLocType, WorkInstruction inWorkInstruction, @NotNull EquipBasicLengthEnum inBasicLengthEnum) {
                if (!AbstractXpsYardBin.LOC_TYPE_YARD.equals(inLocType)) {
                    return super.isCheAtLocation(inChe, inLocSlot, inLocType, inWorkInstruction, inBasicLengthEnum);
                }

                CarmgTZDecker carmgTZDecker = new CarmgTZDecker(_context);
                CheECState cheECState = inChe.getCheECState();
                final String lastPosition = cheECState.getLastYardPosition();
                // A blank last position means "not at location" before the CARMG slot check runs.
                if (StringUtils.isBlank(lastPosition)) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("The last position is blank, assuming %s is not at location", inChe.toLogString()));
                    }
                    return false;
                }

                return carmgTZDecker.isSlotValidForCARMGPPos(lastPosition, inLocSlot, inBasicLengthEnum);
            }
        };
    }

    /**
     * Check if the CHE is the put CHE of the work instruction
     *
     * @param inChe
     * @param inWorkInstruction
     * @return
     */
    public boolean isPutChe(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction) {
        final WorkInstructionMoveKind moveKind = inWorkInstruction.getMoveKindEnum();
        CheOperatingMode mode = inChe.getCheOperatingModeEnum();

        // Only REQUIRE_HANDLER CHE can be a put CHE.
        if (!mode.equals(CheOperatingMode.REQUIRE_HANDLER)) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("%s is not Putche since mode of the che is %s", inChe.toLogString(), mode));
            }

            return false;
        }

        if (PUT_CHE_MOVEKINDS.contains(moveKind)) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("%s is Putche since movekind of the %s is %s", inChe.toLogString(), inWorkInstruction.toLogString(), moveKind));
            }

            return true;
        } else if (moveKind.equals(WorkInstructionMoveKind.YARD)) {

            // YARD moves count as a put only when the handler's zone covers the planned slot. A
            // null slot is never covered.
            if (inWorkInstruction.getLocSlot() == null) {
                LOGGER.warn(String.format("%s is NOT Putche since %s planned position is null", inChe.toLogString(), inWorkInstruction.toLogString()));
                return false;
            }

            boolean cheInRange = isBinCoveredByChe(inWorkInstruction.getLocSlot(), inChe.getNaturalKey());
            if (cheInRange && LOGGER.isTraceEnabled()) {
                LOGGER.trace(inChe.toLogString() + " is in Range of bin >" + inWorkInstruction.getLocSlot() + "<");
            }
            return cheInRange;
        } else {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("%s is NOT Putche since movekind of the %s is %s", inChe.toLogString(), inWorkInstruction.toLogString(), moveKind));
            }

            return false;
        }
    }

    @NotNull
    public boolean isBinCoveredByChe(@NotNull final String inYardSlot, @NotNull final CheNaturalKey inCheNaturalKey) {
        AbstractAction<Boolean> getData = new AbstractReadAction<Boolean>(_context) {
            @Override
            protected void run(ActionResult<Boolean> inResult) {
                final Che che = getCheByNaturalKey(inCheNaturalKey);
                // An unknown natural key fails the read action, and the exception is rethrown by
                // the caller below.
                Preconditions.checkState(che != null, "Invalid che with key %s", inCheNaturalKey);
                IXpsYardModel model = CheHandler.this._context.getStorageIndexManager().getYardModel();
                if (model == null) {
                    inResult.setResultValue(false);
                } else {
                    final IXpsYardBin yardBin = model.getBinFromSlot(inYardSlot);
                    if (yardBin == null) {
                        inResult.setResultValue(false);
                    } else {
                        final boolean cheInRange = CheHandler.this._context.getCheZoneManager().isBinCoveredByChe(yardBin, che, CheHandler.this._context);
                        inResult.setResultValue(cheInRange);
                    }
                }
            }
        };
        final ActionResult<Boolean> actionResult = getData.execute();
        actionResult.throwExceptionIfExists();

        Boolean isCoveredByChe = actionResult.getResultValue();
        // Boolean.TRUE.equals treats a null result as not covered.
        return Boolean.TRUE.equals(isCoveredByChe);
    }

    /**
     * set an unavailablity state for CHE
     */
    public void updateCheEcStateUnavailable(@NotNull final Che inChe) throws Ecn4Exception {
        AbstractAction<Void> action = new AbstractWriteAction<Void>(_context) {
            @Override
            protected void run(ActionResult<Void> inResult) {
                // The current version of the CHE is fetched inside the write action, so the change
                // applies to stored state and not to the caller's copy.
                final Che currentChe = getRequiredCurrentVersion(inChe);
                CheECState ecState = currentChe.getECState();
                ecState.makeUnavailable();

                ICheECStateMapper cheECStateMapper = CheHandler.this._context.getCheECStateMapper();
                cheECStateMapper.update(ecState);
            }
        };
        ActionResult<Void> actionResult = action.execute();
        if (actionResult.hasException()) {
            String message = "Error becoming unavailable";

            Throwable actionException = actionResult.getException();

            LOGGER.error(Ecn4Util.buildErrorMessage(message, actionException), actionException);
            // The failure is logged and then wrapped, so callers always see an Ecn4Exception.
            throw new Ecn4Exception(message, actionException);
        }
    }


    @NotNull
    public static CheHandler getCheHandler(@NotNull final Che inChe, @NotNull final IEcn4Context inContext) {
        // Trucks get a handler whose area check skips wheeled transfer zones and CARMG bins. Its
        // yard position check also accepts the CARMG slot a truck would take for the planned
        // position.
        if (CheKind.isTT(inChe.getCheKind())) {
            return new CheHandler(inContext) {
                @Override
                protected boolean checkArea(@NotNull String inLocPos, @NotNull Character inLocType) {
                    IXpsYardModel theYard = _context.getStorageIndexManager().getYardModel();
                    if (theYard == null) {
                        throw new IllegalStateException("Unable to update position as area name without a yard model");
                    }
                    IXpsYardBin bin = theYard.getBinFromSlot(inLocPos);
                    IXpsYardBlock block = (bin != null) ? bin.getBlock() : null;
                    // Positions that are not yard bins, such as POW names, are always
                    // area-checked.
                    if (block == null) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("Check area name - perform for non-yard position or POW >%s<", inLocPos));
                        }
                        return true;
                    }

                    //wheeled transfer zones are not checked as an area.
                    if (block.isTransferZone()) {
                        if (block.isWheeled()) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("Check area name - skip for wheeled transfer zones >%s<", inLocPos));
                            }
                            return false;
                        }
                    } else if (ChePositionKindType.UTR_CARMG.equals(ChePositionKindType.getChePositionTypeWithoutChe(inLocPos, theYard))) {
                        //CARMG bins are not checked as an area.
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("Check area name - skip for carmg bins >%s<", inLocPos));
                        }
                        return false;
                    }
                    return true;
                }

                @Override
                protected boolean isCheAtLocation(@NotNull final Che inChe, @NotNull String inLocSlot, @NotNull Character inLocType, WorkInstruction inWorkInstruction, @NotNull EquipBasicLengthEnum inBasicLengthEnum) {
                    if (!AbstractXpsYardBin.LOC_TYPE_YARD.equals(inLocType)) {
                        return super.isCheAtLocation(inChe, inLocSlot, inLocType, inWorkInstruction, inBasicLengthEnum);
                    }
                    final CheECState cheECState = inChe.getCheECState();
                    final String lastPosition = cheECState.getLastYardPosition();
                    if (StringUtils.isBlank(lastPosition)) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("Blank last position - assuming %s is not at location", inChe.toLogString()));
                        }
                        return false;
                    }
                    AbstractAction<IXpsYardModel> action = new AbstractReadAction<IXpsYardModel>(_context) {
                        @Override
                        protected void run(ActionResult<IXpsYardModel> inResult) {
                            inResult.setResultValue(_context.getStorageIndexManager().getYardModel());
                        }
                    };
                    ActionResult<IXpsYardModel> result = action.execute();
                    //Not a pure function, it may throw an exception if it needs to fetch the yard model fails, or it times out
                    result.throwExceptionIfExists();
                    IXpsYardModel yardModel = result.getResultValue();
                    Preconditions.checkNotNull(yardModel, "Yard model is null...");
                    IXpsYardBin cheBin = yardModel.getBinFromSlot(inLocSlot);
                    final boolean matches;
                    if (cheBin != null && cheBin.isChassisBin()) {
                        //this matches because loc slot can be Y:5QU25 this needs to match with Y:5QU
                        matches = inLocSlot.startsWith(lastPosition);
                        if (LOGGER.isInfoEnabled()) {
                            LOGGER.info(String.format("%s last position %s %s %s name %s",
                                    inChe.toLogString(),
                                    cheECState.getLastPosition(),
                                    (matches) ? "partial matches" : "does not match",
                                    inLocSlot,
                                    lastPosition));
                        }
                    } else if (inLocSlot.equals(lastPosition)) {
                        matches = true;
                    } else if (isPPosInCarmgBlock(inLocSlot)) {
                        //on straight compare CHES will be at different slot and will not be considered to be at same place.
                        CarmgTZDecker carmgTZDecker = new CarmgTZDecker(inContext);
                        final String optimalTPSlot = carmgTZDecker.findSlotInCARMGTZ(lastPosition, inLocSlot, inBasicLengthEnum);
                        matches = optimalTPSlot.equals(lastPosition);
                    } else {
                        matches = false;
                    }
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(String.format("%s last position %s %s %s", inChe.toLogString(), lastPosition, matches ? "matches" : "does not match", inLocSlot));
                    }
                    return matches;

                }

                // Returns false with an error when no yard model is loaded, so the CARMG
                // comparison is skipped instead of failing.
                private boolean isPPosInCarmgBlock(@NotNull String inPpos) {
                    final IXpsYardModel yardModel = _context.getStorageIndexManager().getYardModel();
                    if (yardModel == null) {
                        LOGGER.error("no Yardmodel found");
                        return false;
                    }

                    final ChePositionKindType chePositionKindType = ChePositionKindType.getChePositionTypeWithoutChe(inPpos, yardModel);
                    return ChePositionKindType.UTR_CARMG.equals(chePositionKindType);
                }
            };
        }
        return new CheHandler(inContext);
    }

    /**
     * Returns a comparator that can be used to sort a list of CHE assuming that the given WI is to be dispatched
     *
     * @param inItvChe the itv that the WI is being dispatched to
     * @param inWorkInstruction the workinstruction that the CHE is considering
     * @param inContext         the context used in the comparator
     * @return the comparator that can be used to sort and compare the CHE
     */
    public Comparator<Che> getCheComparator(@Nullable final Che inItvChe, @NotNull final WorkInstruction inWorkInstruction, @NotNull final IEcn4Context inContext) {
        return new CheComparator(inItvChe, inWorkInstruction, inContext);
    }

    private final class CheComparator implements Comparator<Che> {

        private final Che _itv;
        private final WorkInstruction _workInstruction;
        private final CheHandler _cheHandler;
        private final IEcn4Context _ecn4Context;

        private CheComparator(@Nullable Che inItvChe, @NotNull WorkInstruction inWorkInstruction, @NotNull IEcn4Context inContext) {
            _itv = inItvChe;
            _workInstruction = inWorkInstruction;
            _ecn4Context = inContext;
            // The comparator builds its own base CheHandler. Any checkArea or isCheAtLocation
            // overrides of the handler that created it are therefore not used here.
            _cheHandler = new CheHandler(_ecn4Context);
        }

        @Override
        public int compare(@NotNull Che inChe1, @NotNull Che inChe2) {
            final Boolean dispatchedToChe1 = inChe1.equalsByKey(_itv);
            final Boolean dispatchedToChe2 = inChe2.equalsByKey(_itv);
            // Compares the flags in reverse (che2 against che1), so a CHE that equals the given
            // ITV sorts before one that does not. A null ITV makes both flags false and defers to
            // the next rule.
            final int dispatchComparison = dispatchedToChe2.compareTo(dispatchedToChe1);
            if (dispatchComparison != 0) {
                return dispatchComparison;
            }

            final Boolean che1AtOrigin = _cheHandler.isCheAtOrigin(inChe1, _workInstruction);
            final Boolean che2AtOrigin = _cheHandler.isCheAtOrigin(inChe2, _workInstruction);
            // Also reversed, so a CHE already at the work instruction's origin sorts first.
            final int inArea = che2AtOrigin.compareTo(che1AtOrigin);
            if (inArea != 0) {
                return inArea;
            }

            // The final tie-break by short name makes the order deterministic between CHE with
            // equal dispatch and origin status.
            return inChe1.getShortName().compareTo(inChe2.getShortName());
        }
    }

    /**
     * Filter by CheState  - exclude ourself from candidates
     *
     * @param inOurself    if not null will be excluded from candidates
     * @param inCheStatus  Required state
     * @return Candidate ITV list
     */
    public static final class FilterByCheState implements ICheFilter {
        @NotNull
        final CheStatus _cheECState;
        @Nullable
        private final CheNaturalKey _ourCheID;

        public FilterByCheState(@Nullable Che inOurself, @NotNull final CheStatus inCheStatus) {
            _ourCheID = (inOurself != null) ? inOurself.getNaturalKey() : null;
            _cheECState = inCheStatus;
        }

        @Override
        public boolean accept(@NotNull final Che inCandidate) {
            final CheNaturalKey candidateNaturalKey = inCandidate.getNaturalKey();
            // A null own key disables self-exclusion, so every CHE in the required status is
            // accepted.
            if (_ourCheID != null) {
                if (candidateNaturalKey.equals(_ourCheID)) {
                    return false; //not accepted because it is ourself.
                }
            }
            CheECState inCandidateCheECState = inCandidate.getCheECState();
            CheStatus cheStatus = inCandidateCheECState.getCheStatusEnum();
            final boolean isMatched = _cheECState.equals(cheStatus);
            return isMatched;
        }
    }

    /**
     * Filters by ChE and Chassis Id. Can not be used as naive Chassis fetch filter because it excludes itself from candidate set.
     *
     * @param inOurself           if not null will be excluded from candidate set.
     * @param inChassisNaturalKey the ID of the Chassis fetch truck
     * @return Candidate ITV list
     */
    public static final class FilterForOthersWithSameChassisIdAsUs implements ICheFilter {
        @NotNull
        private final ContainerNaturalKey _ourChassisID;
        @Nullable
        private final CheNaturalKey _ourCheID;

        public FilterForOthersWithSameChassisIdAsUs(@Nullable Che inOurself, @NotNull final ContainerNaturalKey inChassisNaturalKey) {
            _ourChassisID = inChassisNaturalKey;
            _ourCheID = (inOurself != null) ? inOurself.getNaturalKey() : null;
        }

        @Override
        public boolean accept(@NotNull final Che inCandidate) {
            if (!CheKind.isTT(inCandidate.getCheKind())) {
                return false; //not accepted because not TT.
            }
            final CheNaturalKey candidateNaturalKey = inCandidate.getNaturalKey();
            if (_ourCheID != null) {
                if (candidateNaturalKey.equals(_ourCheID)) {
                    return false; //not accepted because it is ourself.
                }
            }
            final CheECState inCandidateCheECState = inCandidate.getCheECState();
            final String inCandidateChassisID = inCandidateCheECState.getAttachedChassisId();
            // CHE with no attached chassis id, whether null or empty, never match.
            if (inCandidateChassisID == null || inCandidateChassisID.isEmpty()) {
                return false;
            }
            return _ourChassisID.equals(ContainerNaturalKey.get(inCandidateChassisID));
        }
    }

    /**
     * Filters by ChE and Chassis Id. Can not be used as naive Chassis fetch filter because it excludes itself from candidate set.
     *
     * @param inOurself           if not null will be excluded from candidate set.
     * @param inChassisNaturalKey the ID of the Chassis fetch truck
     * @return Candidate ITV list
     */
    public static final class FilterForOthersAttachedToSameChassisIdAsUs implements ICheFilter {
        @NotNull
        private final ContainerNaturalKey _ourChassisID;
        @Nullable
        private final CheNaturalKey _ourCheID;

        public FilterForOthersAttachedToSameChassisIdAsUs(@Nullable Che inOurself, @NotNull final ContainerNaturalKey inChassisNaturalKey) {
            _ourChassisID = inChassisNaturalKey;
            _ourCheID = (inOurself != null) ? inOurself.getNaturalKey() : null;
        }

        @Override
        public boolean accept(@NotNull final Che inCandidate) {
            if (!CheKind.isTT(inCandidate.getCheKind())) {
                return false; //not accepted because not TT.
            }
            final CheNaturalKey candidateNaturalKey = inCandidate.getNaturalKey();
            if (_ourCheID != null) {
                if (candidateNaturalKey.equals(_ourCheID)) {
                    return false; //not accepted because it is ourself.
                }
            }
            final CheECState inCandidateCheECState = inCandidate.getCheECState();
            final String inCandidateChassisID = inCandidateCheECState.getAttachedChassisId();
            final HasTrailer inCandidateHasTrailerEnum = inCandidateCheECState.getHasTrailerEnum();
            if (inCandidateChassisID == null || inCandidateChassisID.isEmpty()) {
                return false;
            }

            //Do not consider other CHE that have a nominated trailer.
            if (HasTrailer.HAS_NOMINATED_TRAILER.equals(inCandidateHasTrailerEnum)) {
                return false;
            }

            return _ourChassisID.equals(ContainerNaturalKey.get(inCandidateChassisID));
        }
    }


    /**
     * Filters by ChE name. Exactly a match or nothing.
     *
     * @param inCheFullName The name of the CHE being dispatched.
     * @return Candidate ITV list
     */
    public static final class FilterByFullName implements ICheFilter {
        @NotNull
        private final String _cheFullName;

        public FilterByFullName(@NotNull final String inCheFullName) {
            _cheFullName = inCheFullName;
        }

        @Override
        public boolean accept(@NotNull final Che inCandidate) {
            // The match must be exact and non-null. Unlike the short-name filter, case is
            // significant.
            return Ecn4Util.equalsAndNotNull(inCandidate.getFullName(), _cheFullName);
        }
    }

    /**
     * Filters by ChE short name, ignoring case.
     *
     * @return Candidate ITV list
     */
    public static final class FilterByShortName implements ICheFilter {
        @NotNull
        private final String _cheShortName;

        public FilterByShortName(@NotNull final String inShortName) {
            _cheShortName = inShortName;
        }

        @Override
        public boolean accept(@NotNull final Che inCandidate) {
            // Short names are compared ignoring case.
            return _cheShortName.equalsIgnoreCase(inCandidate.getShortName());
        }
    }

    private enum CheckPosition {

        CHECK_ORIGIN,
        CHECK_DESTINATION,
    }
}
