package com.talbero.ecn4.model.impl;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.mapper.api.IWorkInstructionFilter;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.memory.impl.WorkInstructionByWorkExecutionIndexer;
import com.talbero.ecn4.model.api.IPositionable;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.PayloadSummary;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkInstructionHandler extends PositionableHandler {

  //--------------------------------------------------------------------------
  /*
   * Log Logger
   */

  private static final Logger LOGGER = Logger.getLogger(WorkInstructionHandler.class);

  /**
   * Che kinds whose joblists can hold twin dispatches
   */
  private static final EnumSet<CheKind> TWIN_JOBLIST_CHE_KINDS = EnumSet.of(
      CheKind.RMG,
      CheKind.RTG
  );

  private final WorkInstructionByWorkExecutionIndexer _workInstructionByWorkExecutionIndexer =
      (WorkInstructionByWorkExecutionIndexer) _context.getIndexer("WorkInstructionByWorkExecution");

  private static final String LOC_TIP = "TIP";
  private static final String LOC_TQ = "TQ";
  private static final String CRANE_LANE_SEPARATOR = "-";
  private static final String CRANE_LANE_TIER_SEPARATOR = ".";

  //--------------------------------------------------------------------------
  @SuppressWarnings("UnusedDeclaration")
  public static boolean isWheeledPosition(@NotNull String inPosition, @NotNull IEcn4Context inContext) {

    // Fails with IllegalStateException when the context has no yard model; an unresolvable slot,
    // by contrast, only yields false.
    IXpsYardModel theYard = inContext.getStorageIndexManager().getYardModel();
    Preconditions.checkState(theYard != null, "There is no yard model in the context");

    // A slot with no bin, or a bin with no block, counts as not wheeled rather than as an error.
    IXpsYardBin xpsYardBin = theYard.getBinFromSlot(inPosition);
    if (xpsYardBin == null) {
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info(String.format("Yard bin cannot be resolved for location slot >%s<", inPosition));
      }
      return false;
    }
    IXpsYardBlock yardBlock = xpsYardBin.getBlock();
    if (yardBlock == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("No Block found for position >%s<", inPosition));
      }
      return false;
    }

    if (!yardBlock.isWheeled()) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format(">%s< is not a Wheeled block", inPosition));
      }
      return false;
    }
    return true;
  }

  @NotNull
  private DoubleValue<IPositionable, IPositionable> getPositionablesBasedOnMoveKind(@NotNull WorkInstruction inWorkInstruction, @NotNull WorkInstruction inRelatedWorkInstruction,@NotNull RefIDPositionHandler inRefIDPositionHandler)
  {
    return new DoubleValue<>(inRefIDPositionHandler.getPositionalByMoveKind(inWorkInstruction), inRefIDPositionHandler.getPositionalByMoveKind(inRelatedWorkInstruction));
  }

  /*
   * Checks whether both work instructions are dispatched to the same UTR, which must be able to carry 2 TEU.
   */
  private boolean areBothWIsDispatchedToSameUTR(@NotNull WorkInstruction inWorkInstruction, @NotNull WorkInstruction inRelWorkInstruction)
  {
    WorkAssignment wiItvWorkAssignment = inWorkInstruction.getWorkExecution().getItvWorkAssignment();
    WorkAssignment relWiItvWorkAssignment = inRelWorkInstruction.getWorkExecution().getItvWorkAssignment();

    if(wiItvWorkAssignment != null && relWiItvWorkAssignment != null)
    {
      /*
                 * For Twin dispatch, the maximum TEU of the UTR needs to be 2
                 */
      final Che dispatchedITV = wiItvWorkAssignment.getChe();
      // Only the first work instruction's ITV is checked for capacity; if the keys match, the same
      // che applies to both.
      final long dispatchedITVMaxTEU = dispatchedITV.getMaximumTeu();
      if (dispatchedITVMaxTEU < 2) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(
              String.format(
                  "For Twin dispatch the dispatched ITV %s has a max TEU of %d therefor %s and %s cannot be placed as twins",
                  dispatchedITV.toLogString(), dispatchedITVMaxTEU, inWorkInstruction.toLogString(), inRelWorkInstruction.toLogString())
          );
        }
        return false;
      }
      CheNaturalKey wiItvWorkAssignmentCheNaturalKey = dispatchedITV.getNaturalKey();
      CheNaturalKey relWiItvWorkAssignmentCheNaturalKey = relWiItvWorkAssignment.getChe().getNaturalKey();
      boolean dispatchedToSameUTR = wiItvWorkAssignmentCheNaturalKey.equals(relWiItvWorkAssignmentCheNaturalKey);
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Twin Dispatch Case both %s and %s %s to the same UTR %s", inWorkInstruction.toLogString(), inRelWorkInstruction.toLogString(), dispatchedToSameUTR ? "are" : "are NOT", wiItvWorkAssignment.getChe().toLogString()));
      }
      return dispatchedToSameUTR;
    }
    return false;
  }

  /**
   * True only when both work executions lack an ITV work assignment; one assigned and one not
   * gives false.
   */
  private boolean neitherWIIsDispatchedToUTR(@NotNull WorkInstruction inWorkInstruction, @NotNull WorkInstruction inRelWorkInstruction)
  {
    WorkAssignment wiItvWorkAssignment = inWorkInstruction.getWorkExecution().getItvWorkAssignment();
    WorkAssignment relWiItvWorkAssignment = inRelWorkInstruction.getWorkExecution().getItvWorkAssignment();

    if (LOGGER.isDebugEnabled())
    {
      LOGGER.debug(String.format("Twin Dispatch Case : neitherWIIsDispatchedToUTR : wiItvWorkAssignment >> %s And relWiItvWorkAssignment >> %s", wiItvWorkAssignment, relWiItvWorkAssignment));
    }
    return wiItvWorkAssignment == null && relWiItvWorkAssignment == null;
  }

  @Nullable
  private XmlRdtJposType contextJpos(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction){
    IStateContext stateContext = XmlRdtHelper.getStateContext(inChe.getNaturalKey(), _context);
    Map<XmlRdtJposType, IKeyHolder<WorkInstruction>> correctedPayload = PayloadSummary.getPayloadWorkInstructionKeys(stateContext);

    for(Map.Entry<XmlRdtJposType, IKeyHolder<WorkInstruction>> entry  : correctedPayload.entrySet()){
      if(inWorkInstruction.getKeyHolder().equals(entry.getValue())){
        return entry.getKey();
      }
    }

    return null;
  }

  /**
   * @return list of work instruction keys
   */
  @Nullable
  public static List<IKeyHolder<WorkInstruction>> getWorkInstructionKeys(@NotNull List<WorkInstruction> inWorkInstructions) {
    List<IKeyHolder<WorkInstruction>> workInstructionKeys = Lists.transform(inWorkInstructions, new Function<WorkInstruction, IKeyHolder<WorkInstruction>>() {
      @Nullable
      @Override
      public IKeyHolder<WorkInstruction> apply(@Nullable WorkInstruction inWorkInstruction) {

        if (inWorkInstruction == null) {
          return null;
        }

        return inWorkInstruction.getKeyHolder();
      }
    });
    return workInstructionKeys;
  }

  /**
   * @param inKeys - list of IKeyHolders for work instruction keys
   * @return list of work instructions
   */
  @NotNull
  public List<WorkInstruction> getWorkInstructionsFromNaturalKeys(@NotNull List<IKeyHolder<WorkInstruction>> inKeys) {

    List<WorkInstruction> workInstructions = new ArrayList<>();
    for (IKeyHolder<WorkInstruction> keyHolder : inKeys) {
      WorkInstruction workInstruction = get(keyHolder);

      if (workInstruction == null) {
        return Collections.emptyList();
      }

      workInstructions.add(workInstruction);
    }

    return workInstructions;
  }

  /**
   * Gets the planned rail load work instructions of the given containers
   *
   * @param inContainers - list of containers
   * @return optional list of followup work instructions for the containers
   */
  public Optional<List<WorkInstruction>> getFollowupWorkInstructionsForContainers(@NotNull final List<Container> inContainers) {

    // An empty input returns absent before any read action is started.
    if (inContainers.isEmpty()) {
      LOGGER.error("Couldn't find follow up WIS for containers. Incoming container natural key list is empty");

      return Optional.absent();
    }

    AbstractReadAction<List<WorkInstruction>> action = new AbstractReadAction<List<WorkInstruction>>(_context) {
      @Override
      protected void run(ActionResult<List<WorkInstruction>> inResult) {
        List<WorkInstruction> workInstructionList = Lists.newArrayList();

        Predicate<WorkInstruction> railLoadPredicate = new Predicate<WorkInstruction>() {
          @Override
          public boolean apply(@NotNull final WorkInstruction inCandidate) {
            WorkExecution workExecution = inCandidate.getWorkExecution();
            WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
            WorkInstructionMoveKind moveKind = inCandidate.getMoveKindEnum();

            // Only planned work executions with a rail load move kind qualify as follow-up work.
            return WorkExecutionMoveStage.PLANNED.equals(moveStage) && WorkInstructionMoveKind.RLOD.equals(moveKind);
          }
        };

        for (Container container : inContainers) {
					IUnit unit = container;
          workInstructionList.addAll(ImmutableList.copyOf(Iterables.filter(unit.getWorkInstructionsByMoveStageAndMoveNumber(_context), railLoadPredicate)));
        }

        if (!workInstructionList.isEmpty() && LOGGER.isDebugEnabled()) {
          LOGGER.debug("Found planned WIs for Rail Load");
        }

        // The list is replicated before it leaves the read action, so the caller receives that
        // copy instead of the list built inside the action.
        inResult.setResultValue(DomainObjectHandler.replicate(workInstructionList, 0));
      }
    };

    ActionResult<List<WorkInstruction>> actionResult = action.execute();
    // Any failure raised inside the read action is rethrown here, before the result is used.
    actionResult.throwExceptionIfExists();

    List<WorkInstruction> workInstructions = actionResult.getResultValue();
    // A null or empty result is reported as absent, never as an empty list.
    if (workInstructions != null && !workInstructions.isEmpty()) {
      return Optional.of(workInstructions);
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Couldn't find followup work instructions for the rail load containers");
    }
    return Optional.absent();
  }

  /**
   * Find a list of planned work instructions whose assigned chassis is the given chassis
   *
   * @param inChassisId - chassis id
   * @return optional list of work instructions that are destined to be completed via given chassis
   */
  public Optional<List<WorkInstruction>> getWorkInstructionsForGivenChassis(@NotNull final String inChassisId) {
    AbstractReadAction<List<WorkInstruction>> action = new AbstractReadAction<List<WorkInstruction>>(_context) {
      @Override
      protected void run(ActionResult<List<WorkInstruction>> inResult) {
        List<WorkInstruction> workInstructionList = _context.getWorkInstructionMapper().getByFilter(new IWorkInstructionFilter() {
          @Override
          public boolean accept(@NotNull WorkInstruction inCandidate) {
            WorkExecution workExecution = inCandidate.getWorkExecution();

            // Matches on the chassis assigned to the work instruction, and only for work
            // executions still in the planned stage.
            return inChassisId.equals(inCandidate.getAssignedChassId()) &&
                WorkExecutionMoveStage.PLANNED.equals(workExecution.getMoveStageEnum());
          }
        });

        if (!workInstructionList.isEmpty() && LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("Found work instructions with the WIAC matching the chassis id %s ", inChassisId));
        }

        inResult.setResultValue(DomainObjectHandler.replicate(workInstructionList, 0));
      }
    };

    ActionResult<List<WorkInstruction>> actionResult = action.execute();
    actionResult.throwExceptionIfExists();

    List<WorkInstruction> workInstructions = actionResult.getResultValue();
    return workInstructions != null && !workInstructions.isEmpty() ?
        Optional.of(workInstructions) : Optional.<List<WorkInstruction>>absent();
  }

  /**
   * To find a list of work instructions that are planned to be completed within the given location - ie, location slot
   *
   * @param inPlannedLocation - planned location to search WorkInstructions for
   * @return optional list of work instructions that are destined be completed at the given planned location
   */
  public Optional<List<WorkInstruction>> getWorkInstructionsForGivenPlannedLocation(@NotNull final String inPlannedLocation) {
    AbstractReadAction<List<WorkInstruction>> action = new AbstractReadAction<List<WorkInstruction>>(_context) {
      @Override
      protected void run(ActionResult<List<WorkInstruction>> inResult) {
        List<WorkInstruction> workInstructionList = _context.getWorkInstructionMapper().getByFilter(new IWorkInstructionFilter() {
          @Override
          public boolean accept(@NotNull WorkInstruction inCandidate) {
            WorkExecution workExecution = inCandidate.getWorkExecution();

            // Matches the location slot exactly, and only for work executions still in the planned
            // stage.
            return inPlannedLocation.equals(inCandidate.getLocSlot()) &&
                WorkExecutionMoveStage.PLANNED.equals(workExecution.getMoveStageEnum());
          }
        });

        if (!workInstructionList.isEmpty() && LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("Found >%d< work instructions planned to >%s<", workInstructionList.size(), inPlannedLocation));
        }

        inResult.setResultValue(DomainObjectHandler.replicate(workInstructionList, 0));
      }
    };

    ActionResult<List<WorkInstruction>> actionResult = action.execute();
    actionResult.throwExceptionIfExists();

    List<WorkInstruction> workInstructions = actionResult.getResultValue();
    return workInstructions != null && !workInstructions.isEmpty() ?
        Optional.of(workInstructions) : Optional.<List<WorkInstruction>>absent();
  }

  public void setComplete(@NotNull WorkInstruction inWorkInstruction) {

    IWorkExecutionMapper workExecutionMapper = _context.getWorkExecutionMapper();

    WorkExecution workExecution = inWorkInstruction.getWorkExecution();
    // Marks the work execution complete and then writes it through the mapper; a change made
    // without the update would not be stored.
    workExecution.setMoveStageEnum(WorkExecutionMoveStage.COMPLETE, true);
    workExecutionMapper.update(workExecution);
  }

  @Nullable
  public WorkInstruction getTargetWorkInstruction(@NotNull WorkInstruction inWorkInstruction) {

    WorkExecution weA = inWorkInstruction.getWorkExecution();
    // The yard shift target is stored as a reference number; without one there is nothing to
    // resolve, so the warning is logged and null returned.
    Long targetRef = weA.getYardShiftTarget();
    if (targetRef == null) {
      LOGGER.warn(String.format("No target WorkInstruction for SHIFT %s", inWorkInstruction.toLogString()));
      return null;
    }
    IKeyHolder<WorkInstruction> yardShiftTargetAKeyHolder = WorkInstructionKeyHolder.get(targetRef);
    return get(yardShiftTargetAKeyHolder);
  }

  @NotNull
  public List<Container> getContainers(@NotNull List<WorkInstruction> inWorkInstructions) {
    // Null work instructions and work instructions without a container are both dropped, so the
    // result can be shorter than the input. The returned list is immutable.
    List<Container> containers = ImmutableList.copyOf(Iterables.filter(Iterables.transform(inWorkInstructions, new Function<WorkInstruction, Container>() {
      @Override
      public Container apply(@Nullable WorkInstruction inWorkInstruction) {
        if (inWorkInstruction == null) {
          return null;
        }
        return inWorkInstruction.getContainer();
      }
    }), Predicates.<Container>notNull()));

    return containers;
  }

  /**
   * Sets the twin fetch, put and carry flags on the work instruction's work execution. Flags are
   * only ever set to true here, apart from the opposite vessel leg, which takes inCompletedAsTwin.
   * The work execution is not persisted by this method.
   */
  public void setTwinCompletionFlags(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction, @NotNull boolean inCompletedAsTwin) {
    WorkExecution workExecution = inWorkInstruction.getWorkExecution();
    WorkInstructionMoveKind workInstructionMoveKind = inWorkInstruction.getMoveKindEnum();
    // Without a move kind neither the vessel nor the yard rules can be chosen, so no flag is
    // changed at all.
    if(workInstructionMoveKind == null){
      return;
    }

    XmlRdtJposType cheJpos = getCheJpos(inChe, inWorkInstruction);
    XmlRdtJposType cheLiftJpos = getPutCheJpos(inChe, inWorkInstruction);

    // The lift position decides the vessel-side flag: a discharge always marks the fetch as twin
    // and a load always marks the put as twin, while the opposite leg follows inCompletedAsTwin. A
    // CENTER lift position leaves both vessel flags untouched.
    if (XmlRdtJposType.CENTER != cheLiftJpos) {

      if (WorkInstructionMoveKind.DSCH == workInstructionMoveKind) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("Vessel Discharge move enabling Twin Fetch Flag, %s", inWorkInstruction.toLogString()));
        }
        workExecution.setTwinExecutedFetch(true);
        workExecution.setTwinExecutedPut(inCompletedAsTwin);
      } else if (WorkInstructionMoveKind.LOAD == workInstructionMoveKind) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("Vessel Load move enabling Twin Fetch Flag, %s", inWorkInstruction.toLogString()));
        }
        workExecution.setTwinExecutedPut(true);
        workExecution.setTwinExecutedFetch(inCompletedAsTwin);
      }
    }

    // The yard-side flags run after the vessel-side ones, so a flag already set above is never
    // cleared here; these checks only switch a false flag to true.
    if (XmlRdtJposType.CENTER != cheJpos) {
      //This is Twin Fetch from a Yard move. Ignore if Vessel Discharge
      if (!workExecution.getTwinExecutedFetch() && WorkInstructionMoveKind.DSCH != workInstructionMoveKind) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("Yard move enabling Twin Fetch Flag, %s", inWorkInstruction.toLogString()));
        }
        workExecution.setTwinExecutedFetch(true);
      }

      //This is Twin Put for a Yard move. Ignore if Vessel Load
      if (!workExecution.getTwinExecutedPut() && WorkInstructionMoveKind.LOAD != workInstructionMoveKind) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("Yard move enabling Twin Put Flag, %s", inWorkInstruction.toLogString()));
        }
        workExecution.setTwinExecutedPut(true);
      }
    }

    //Straddle Carriers use the twin carry flag when the WI is twin carried fwd or aft
    if (CheKind.isStrad(inChe.getCheKind())) {
      Boolean isTwinEnabled = inWorkInstruction.isTwinCarryAft() || inWorkInstruction.isTwinCarryFwd();
      if (isTwinEnabled) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("Straddle Che %s enabling Twin Carry Flag, %s", inChe.toLogString(), inWorkInstruction.toLogString()));
        }
        workExecution.setTwinExecutedCarry(true);
      }
    } else {
      //For Truck Ches, twin carry is set when the ITV work assignment holds two work instructions
      WorkAssignment itvWorkAssignment = inWorkInstruction.getWorkExecution().getItvWorkAssignment();
      if (itvWorkAssignment != null) {
        List<WorkInstruction> workInstructionList = itvWorkAssignment.getAllWorkInstructions(_context);

        // Only exactly two work instructions on the ITV assignment count as a twin carry; one,
        // three or more leave the carry flag as it is.
        if (workInstructionList.size() == 2) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Truck Che %s enabling Twin Carry Flag, %s", inChe.toLogString(), inWorkInstruction.toLogString()));
          }
          workExecution.setTwinExecutedCarry(true);
        }
      }
    }
  }
}
