package com.talbero.ecn4.model.impl;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.IExtensionManagerRegistry;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.extensions.api.IExtensionManager;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.mapper.api.IWorkInstructionFilter;
import com.talbero.ecn4.mapper.api.IWorkInstructionMapper;
import com.talbero.ecn4.memory.impl.WorkInstructionByWorkQueueIndexer;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.api.filters.IJobListFilter;
import com.talbero.ecn4.xmlrdt.api.sorters.IJobListSorter;
import com.talbero.ecn4.xmlrdt.api.sorters.IQuayCraneUnitSorter;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkInstructionHandler extends PositionableHandler {

  private static final Logger LOGGER = Logger.getLogger(WorkInstructionHandler.class);

  public boolean isDispatchedToIgnoredByECN4(@NotNull WorkInstruction inWorkInstruction) {
    final WorkExecution workExecution = inWorkInstruction.getWorkExecution();
    // The work execution must be flagged for ITV dispatch and carry an ITV work assignment with a
    // CHE; only then does the CHE kind decide the result.
    if (!workExecution.getEcStateItvDispatch()) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format("...rejecting %s: Is not dispatched to AGV", inWorkInstruction.toLogString()));
      }
      return false;
    }
    final WorkAssignment itvWorkAssignment = workExecution.getItvWorkAssignment();
    if (itvWorkAssignment == null) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format("...rejecting %s: itvWorkAssignment is not valid - job has not been dispatched", inWorkInstruction.toLogString()));
      }
      return false;
    }
    final Che che = itvWorkAssignment.getChe();
    if (che == null) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format("...rejecting %s: itvWorkAssignment is not valid - job has not been dispatched", inWorkInstruction.toLogString()));
      }
      return false;
    }
    return CheKind.isCheIgnoredByEcn4(che.getCheKind(), _context);
  }

  @NotNull
  public
  List<Che> getDispatchedITVs(@NotNull List<WorkInstruction> inWorkInstructions) {
    List<Che> retList = new ArrayList<Che>();
    for (WorkInstruction workInstruction : inWorkInstructions) {
      final WorkExecution workExecution = workInstruction.getWorkExecution();
      final WorkAssignment itvWorkAssignment = workExecution.getItvWorkAssignment();
      if (itvWorkAssignment == null) {
        if (LOGGER.isTraceEnabled()) {
          LOGGER.trace(String.format("...%s has no ITV work Assignment", workInstruction.toLogString()));
        }
        continue;
      }
      WorkExecutionMoveStage executionMoveStage = workExecution.getMoveStageEnum();
      // Only moves that are not yet complete count as dispatched; completed ones are skipped even
      // though their ITV assignment still exists.
      if (!WorkExecutionMoveStage.isBeforeComplete(executionMoveStage)) {
        continue;
      }
      Che dispatchedTT = itvWorkAssignment.getChe();
      // Two CHEs count as the same when equalsByKey holds, so each ITV appears once in the result
      // in first-seen order, even when it carries several work instructions.
      if (alreadyContainsTT(retList, dispatchedTT)) {
        continue;
      }
      retList.add(dispatchedTT);
    }

    return retList;
  }


  private boolean alreadyContainsTT(@NotNull List<Che> inRetList,
                                    @NotNull final Che inDispatchedTT) {
    //  walk the retList, to see if an ITV with this key is in it.
    final com.google.common.base.Optional<Che> foundChe = Iterables.tryFind(inRetList, new Predicate<Che>() {
      @Override
      public boolean apply(@NotNull Che inChe) {
        return inChe.equalsByKey(inDispatchedTT);
      }
    });
    // tryFind returns an absent Optional rather than null when nothing matches, so isPresent
    // decides the result.
    return foundChe != null && foundChe.isPresent();
  }

  @Nullable
  public static Che getCarryingITV(@NotNull WorkInstruction inWorkInstruction) {
    WorkExecution workExecution = inWorkInstruction.getWorkExecution();
    final WorkAssignment itvWorkAssignment = workExecution.getItvWorkAssignment();
    if (itvWorkAssignment == null) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format("...%s has no ITV work Assignment", inWorkInstruction.toLogString()));
      }
      return null;
    }
    WorkExecutionMoveStage executionMoveStage = workExecution.getMoveStageEnum();
    // An ITV counts as carrying only while the move is CARRY_UNDERWAY; a ready or completed carry
    // returns null.
    if (!WorkExecutionMoveStage.CARRY_UNDERWAY.equals(executionMoveStage)) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format("...%s is not CARRY_UNDERWAY but %s", inWorkInstruction.toLogString(), executionMoveStage));
      }
      return null;
    }
    Che itv = itvWorkAssignment.getChe();
    // A non-TT CHE on the ITV assignment is not treated as the carrier.
    if (!CheKind.isTT(itv.getCheKind())) {
      CheKind cheKind = itv.getCheKindEnum();
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format("...%s is not dispatched to an ITV but to %s", inWorkInstruction.toLogString(), cheKind));
      }
      return null;
    }
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(String.format("...%s is currently on ITV %s", inWorkInstruction.toLogString(), itv.toLogString()));
    }
    return itv;
  }

  @NotNull
  public List<WorkInstruction> getContainersOnQuay(@NotNull final String inPow) {
    IWorkInstructionMapper wiMapper = _context.getWorkInstructionMapper();
    List<WorkInstruction> workInstructions = wiMapper.getByFilter(new IWorkInstructionFilter() {
      @Override
      public boolean accept(WorkInstruction inCandidate) {
        // A work instruction is on the quay only at CARRY_READY, when not suspended, when its
        // container is not at a rail location, and when its queue's current POW matches inPow,
        // compared without case.
        if (!WorkExecutionMoveStage.CARRY_READY.equals(inCandidate.getWorkExecution().getMoveStageEnum())) {
          if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("...rejecting %s: at wrong move stage %s", inCandidate.toLogString(), inCandidate.getWorkExecution().getMoveStageEnum()));
          }
          return false;
        }
        if (inCandidate.isSuspended()) {
          if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("...rejecting %s: work instruction is in suspended state >%s<", inCandidate.toLogString(), inCandidate.getSuspendState()));
          }
          return false;
        }
        Container container = inCandidate.getContainer();
        if (container != null) {
          ContainerPosition position = container.getPosition();
          if (AbstractXpsYardBin.LOC_TYPE_RAIL.equals(position.getLocType())) {
            return false;
          }
        }
        WorkQueue ownerQueue = inCandidate.getQueue();
        if (ownerQueue == null) {
          // A missing queue or POW is logged as an error, not trace, because every candidate at
          // this stage is expected to have both.
          LOGGER.error(String.format("...rejecting %s: work instruction has NULL work Queue", inCandidate.toLogString()));
          return false;
        }
        PointOfWork pointOfWork = ownerQueue.getCurrentPointOfWork(_context);
        if (pointOfWork == null) {
          LOGGER.error(String.format("...rejecting %s: work instruction has NULL PointOfWork", inCandidate.toLogString()));
          return false;
        }
        if (!inPow.equalsIgnoreCase(pointOfWork.getName())) {
          if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("...rejecting %s: work instruction is for different pow >%s< need pow %s", inCandidate.toLogString(), pointOfWork.getName(), inPow));
          }
          return false;
        }
        if (LOGGER.isTraceEnabled()) {
          LOGGER.trace(String.format("...accepting %s: work instruction is at quay >%s<", inCandidate.toLogString(), inPow));
        }
        return true;
      }
    });

    return workInstructions;
  }

  @NotNull
  public List<WorkInstruction> getUncompletedWorkInstructionsForQueue(@NotNull WorkQueue inWorkQueue, @NotNull IEcn4Context inContext) {
    WorkInstructionByWorkQueueIndexer indexer = (WorkInstructionByWorkQueueIndexer) inContext.getIndexer("WorkInstructionByWorkQueue");

    final Collection<Long> workInstructionKeys = indexer.getDomainObjectKeys(inWorkQueue.getKey());
    // Returns an immutable empty list here, but a mutable LinkedList otherwise, so callers must
    // not add to the result unless they know it was non-empty.
    if (workInstructionKeys.isEmpty()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("unable to find work instructions for >%s<", inWorkQueue.toLogString()));
      }
      return Collections.emptyList();
    }

    final List<WorkInstruction> workInstructions = new LinkedList<WorkInstruction>();
    for (Long workInstructionKey : workInstructionKeys) {
      WorkInstruction workInstruction = _context.getWorkInstructionMapper().getByKey(workInstructionKey);
      if (workInstruction == null) {
        LOGGER.error(String.format("unable to find work instruction for key >%s<", workInstructionKey));
        continue;
      }
      if (workInstruction.isSuspended()) {
        continue;
      }
      final WorkExecution workExecution = workInstruction.getWorkExecution();
      final WorkExecutionMoveStage workExecutionMoveStage = workExecution.getMoveStageEnum();
      if (WorkExecutionMoveStage.CARRY_COMPLETE.equals(workExecutionMoveStage) || WorkExecutionMoveStage.COMPLETE.equals(workExecutionMoveStage)) {
        continue;
      }
      workInstructions.add(workInstruction);
    }
    // Sorting by sequence, then by the EQ value, then by natural key fixes the order even when
    // sequences are equal, since the key set comes from the indexer in no stated order.
    Collections.sort(workInstructions, WorkInstructionComparators.COMPARE_BY_SEQUENCE_THEN_EQ_THEN_NATURAL_KEY);
    return workInstructions;
  }


  @NotNull
  public List<WorkInstruction> getCarryReadyWorkInstructionsSortedForPow(@NotNull String inPowName, @NotNull IEcn4Context inContext) {
    TripleValue<String, String, String> quayLocation = AcceptContainerOperations.splitQuayLocation(inPowName);
    String powName = quayLocation.getFirst();
    // An empty quay location yields an empty list before any mapper scan is made.
    if (powName == null) {
      return Collections.emptyList();
    }
    final List<WorkInstruction> workInstructions = getContainersOnQuay(powName);
    sortWorkInstructionsByQuayCraneSortExtension(workInstructions, inContext);
    return workInstructions;
  }

  /**
   * This function will run job list filter and sorter to find the WIs the ITV is allowed to process using the job list.
   *
   * @param inChe        The ITV for which we are getting the job list of carry ready WIs.
   * @param inContainers The list of the containers for which we are searching carry ready WIs.
   * @return the accepted work instructions, or absent if there are none
   */
  @NotNull
  public Optional<List<WorkInstruction>> getWorkInstructionsOnJobListFilter(@NotNull final Che inChe, @NotNull final List<Container> inContainers) {
    final CheHandler cheHandler = new CheHandler(_context);
    final DoubleValue<IJobListFilter, IJobListSorter> filterAndSorter = cheHandler.getJoblistFilterAndSorter(inChe);
    final IJobListFilter joblistFilter = filterAndSorter.getFirst();
    if (joblistFilter == null) {
      LOGGER.error("Current joblist filter is null");
      return Optional.absent();
    }
    final List<WorkInstruction> workInstructions = new ArrayList<WorkInstruction>();
    final AbstractReadAction<List<WorkInstruction>> action = new AbstractReadAction<List<WorkInstruction>>(_context) {
      @Override
      protected void run(ActionResult<List<WorkInstruction>> inResult) {
        // Inside the read action the CHE is re-read at its current version, so the filter sees the
        // state at execution time rather than the snapshot passed in.
        Che che = cheHandler.getRequiredCurrentVersion(inChe);
        List<PointOfWork> pointsOfWorkToCover;
        final PointOfWork pointOfWork = che.getPow();
        // A CHE bound to one point of work is only checked against that POW; otherwise every POW
        // keyed to the CHE itself or owned by its pool is covered.
        if (pointOfWork != null) {
          pointsOfWorkToCover = ImmutableList.of(pointOfWork);
        } else {
          pointsOfWorkToCover = _context.getPointOfWorkMapper().getByFilter(new IDomainObjectFilter<PointOfWork>() {
            @Override
            public boolean accept(@NotNull PointOfWork inCandidate) {
              return che.equalsByKey(inCandidate) || inCandidate.getOwnerPool().equalsByKey(che.getPool());
            }
          });
        }
        Predicate<WorkInstruction> predicate =
                new Predicate<WorkInstruction>() {
                  @Override
                  public boolean apply(@NotNull WorkInstruction inWorkInstruction) {
                    return joblistFilter.accept(che, inWorkInstruction, pointsOfWorkToCover);
                  }
                };
        // Each container contributes only the work instructions the job list filter accepts, in
        // the container's move-stage and move-number order; no duplicates are removed across
        // containers.
        for (final Container container : inContainers) {
          workInstructions.addAll(
                  ImmutableList.copyOf(Iterables.filter(container.getActiveWorkInstructionsByMoveStageAndMoveNumber(_context), predicate)));
        }
        inResult.setResultValue(workInstructions);
      }
    };
    final ActionResult<List<WorkInstruction>> actionResult = action.execute();
    actionResult.throwExceptionIfExists();
    final List<WorkInstruction> workInstructionList = actionResult.getResultValue();
    // The filter results are collected into the outer workInstructions list, so the copy is taken
    // from that list; the action's result value is only checked for being present and non-empty.
    return workInstructionList != null && !workInstructionList.isEmpty() ? Optional.of(DomainObjectHandler.replicate(workInstructions, 0)) : Optional.<List<WorkInstruction>>absent();
  }

  /**
   * Returns the unit's active work instructions that also belong to the given work assignment.
   */
  public Set<WorkInstruction> getWorkInstructionsForSpecificUnitInJobList(@NotNull IUnit inUnit,
                                                                          @NotNull WorkAssignment inWorkAssignment) {
    List<WorkInstruction> unitWIs = inUnit.getActiveWorkInstructionsByMoveStageAndMoveNumber(_context);
    List<WorkInstruction> workInstructionsInWA = inWorkAssignment.getWorkInstructions(_context);
    Set<WorkInstruction> unitWIsSet = Sets.newHashSet(unitWIs);
    Set<WorkInstruction> workInstructionsInWASet = Sets.newHashSet(workInstructionsInWA);
    // The result is a view over both sets, so it reflects only the work instructions present in
    // both at call time and must not be modified.
    return Sets.intersection(unitWIsSet, workInstructionsInWASet);
  }

  public void sortWorkInstructionsByQuayCraneSortExtension(@NotNull List<WorkInstruction> inOutWorkInstructions, @NotNull IEcn4Context inContext) {
    // With zero or one element there is nothing to order, so the sorter extension is not looked up
    // at all.
    if (inOutWorkInstructions.size() <= 1) {
      return;
    }
    // Sort with the default quay crane unit sorter extension
    final IExtensionManagerRegistry extensionManagerRegistry = inContext.getExtensionManagerRegistry();
    final IExtensionManager<IQuayCraneUnitSorter> quayCraneUnitSortManager = extensionManagerRegistry.getQuayCraneUnitSortManager();
    final IQuayCraneUnitSorter quayCraneUnitSorter = quayCraneUnitSortManager.getDefault(inContext);
    // The sort is in place, so the caller's list must be mutable; the list from
    // getContainersOnQuay is passed straight through here.
    Collections.sort(inOutWorkInstructions, quayCraneUnitSorter);
  }

  @Nullable
  public String getQuayPosName(@NotNull WorkInstruction inWorkInstruction, @NotNull IEcn4Context inContext) {
    WorkExecution workExecution = inWorkInstruction.getWorkExecution();
    PointOfWork pointOfWork = inWorkInstruction.getCurrentPow(inContext);
    WorkInstructionMoveKind workInstructionMoveKind = inWorkInstruction.getMoveKindEnum();
    WorkExecutionMoveStage executionMoveStage = workExecution.getMoveStageEnum();
    String powName = pointOfWork != null ? pointOfWork.getName() : "";
    // For a discharge that is ready or underway for carry, the POW name stands for the quay
    // position; in every other case, or when the POW is blank, the from-slot is returned and may
    // be null.
    if (WorkInstructionMoveKind.DSCH.equals(workInstructionMoveKind) && (WorkExecutionMoveStage.CARRY_READY.equals(executionMoveStage) || WorkExecutionMoveStage.CARRY_UNDERWAY.equals(executionMoveStage)) && StringUtils.isNotBlank(powName)) {
      return String.format("%s", powName);

    }
    return inWorkInstruction.getFromLocSlot();
  }


  @NotNull
  private WorkElementPlanningIntentKind getPlanningIntentKindForNonTandem(@NotNull List<WorkInstruction> inWorkInstructions) {
    if (inWorkInstructions.isEmpty()) {
      LOGGER.error("Tried to identify the work instruction type twin or single returning UNKNOWN. ");
      return WorkElementPlanningIntentKind.UNKNOWN;
    }
    // Two work instructions are checked for twinning against the CHE of the first; one, or more
    // than two, is treated as SINGLE.
    if (inWorkInstructions.size() == 1) {
      return WorkElementPlanningIntentKind.SINGLE;
    } else if (inWorkInstructions.size() == 2) {
      Che che = getDispatchedITVthenStraddle(inWorkInstructions.get(0));
      if (che == null) {
        LOGGER.error("Cannot find CHE for the workInstruction: " + inWorkInstructions.get(0).toLogString() + " assuming single planning intent");
        // If no ITV or straddle can be found for the first work instruction, SINGLE is assumed
        // rather than UNKNOWN.
        return WorkElementPlanningIntentKind.SINGLE;
      }
      return checkForTwinWorkInstructions(che, inWorkInstructions);
    } else {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Found that work instructions  %s  and  %s are not twinned ", inWorkInstructions.get(0).toLogString(), inWorkInstructions.get(1).toLogString()));
      }
      return WorkElementPlanningIntentKind.SINGLE;
    }
  }

  @Nullable
  public Che getDispatchedITVthenStraddle(@NotNull WorkInstruction inWorkInstruction) {
    //First we check the ITV work assignment then the straddle
    WorkExecution workExecution = inWorkInstruction.getWorkExecution();
    // The ITV assignment wins when present even if its CHE is null; only without it is the CHE
    // assignment checked, and only a straddle carrier is returned from there.
    final WorkAssignment itvWorkAssignment = workExecution.getItvWorkAssignment();
    if (itvWorkAssignment != null) {
      return itvWorkAssignment.getChe();
    }
    final WorkAssignment workAssignment = workExecution.getCheWorkAssignment();
    final Che che = workAssignment.getChe();
    if (che == null) {
      LOGGER.error(String.format("Found %s with null CHE", workAssignment.toErrorString()));
      return null;
    }
    if (!CheKind.STRAD.equals(che.getCheKindEnum())) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Trying to calculating planning intent for %s no UTR or Straddle found instead %s", inWorkInstruction.toLogString(), che.toLogString()));
      }
      return null;
    }
    return che;
  }


  /**
   * Get the planning intent from a list of work instructions.
   */
  @NotNull
  public WorkElementPlanningIntentKind getPlanningIntentKind(@NotNull List<WorkInstruction> inWorkInstructions) {
    if (inWorkInstructions.isEmpty()) {
      LOGGER.error("Tried to calculate the planning intent based on empty work instructions returning UNKNOWN.");
      return WorkElementPlanningIntentKind.UNKNOWN;
    }
    WorkInstruction firstWorkInstruction = inWorkInstructions.get(0);
    WorkInstructionMoveKind workInstructionMoveKind = firstWorkInstruction.getMoveKindEnum();
    final WorkExecution workExecution = firstWorkInstruction.getWorkExecution();
    final WorkAssignment itvWorkAssignment = workExecution.getItvWorkAssignment();

    // A load with an ITV assignment takes its planning intent from that assignment; every other
    // case uses the non-load, non-ITV path, and only the first work instruction decides which path
    // is taken.
    if (WorkInstructionMoveKind.LOAD.equals(workInstructionMoveKind) && itvWorkAssignment != null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Calculating Planning Intent for WI %s based on dispatched truck lane", firstWorkInstruction.toLogString()));
      }
      return getPlanningIntentForLoadOrItvWorkAssignment(itvWorkAssignment, inWorkInstructions);
    }
    return getPlanningIntentKindForNonLoadOrNonItv(inWorkInstructions);
  }

}
