/*
 * Decides, one check at a time, whether a work instruction may appear on a piece of equipment's (a
 * Che's) job list. The checks cover general preconditions, point-of-work and zone coverage,
 * move-stage rules per equipment kind, transfer-zone and block restrictions, rail-car cone and
 * tier rules, and nominated-che matching. Each check logs why it rejects and returns a boolean.
 * The polarity differs between checks: the isWrong…, isOutsideOfCoverage, isCheNotLinkedToPow,
 * isPositionableBlocked and doRailCones… methods return true to reject, while
 * doesPassPreConditions, canPerform…, wiInCheRange and the is…Valid… methods return true to
 * accept. All checks read the shared context, so setContext must run before init, and init must
 * run before the promoter is consulted.
 */
package com.talbero.ecn4.xmlrdt.impl.filters;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.extensions.api.IExtensionManager;
import com.talbero.ecn4.mapper.api.ICheZoneMapper;
import com.talbero.ecn4.model.api.IAbstractWorkInstruction;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IPositionable;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.api.IWorkInstructionPromoter;
import com.talbero.ecn4.model.impl.AbstractUnit;
import com.talbero.ecn4.model.impl.Car;
import com.talbero.ecn4.model.impl.CarHandler;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheZone;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.JobOkReasonType;
import com.talbero.ecn4.model.impl.NominalLength;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PositionableHandler;
import com.talbero.ecn4.model.impl.SharedParameterHandler;
import com.talbero.ecn4.model.impl.StackStatusHandler;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.xmlrdt.api.filters.IJobListFilter;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.constants.CarrierIncompatibilityReason;
import com.talbero.xpscache.constants.RailConeStatus;
import com.talbero.xpscache.yardmodel.api.IXpsRailTrack;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.api.TransferZoneKind;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBlock;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardSection;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlock;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;
import com.talbero.xpscache.yardmodel.impl.XpsYardStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract, so it is only used through concrete filters that extend it. Those filters combine
 * these protected and public checks, and the state set through the setters is shared by every
 * check.
 */
@SuppressWarnings("unchecked")
public abstract class AbstractJobListFilter implements IJobListFilter {

  /**
   * Set up the work instruction promoter from the context
   */
  public void init()
  {
    // Reads _context, so setContext must already have been called, or this dereferences null. The
    // promoter fetched here is the only source of _promoter, so isPromotedWorkInstructionOnJobList
    // fails until init has run.
    IExtensionManager<IWorkInstructionPromoter> workInstructionPromoterManager = _context.getExtensionManagerRegistry().getWorkInstructionPromoterManager();
    _promoter = workInstructionPromoterManager.getDefault(_context);
  }

  @Override
  @Nullable
  public String getUserParameter() {
    // Stays null until setUserParameter is called; no default is assigned in this class.
    return _userParameter;
  }

  @Override
  public void setUserParameter(@NotNull String inUserParameter) {
    // Stores the reference as given; nothing in this class parses or validates it.
    _userParameter = inUserParameter;
  }

  @Override
  @NotNull
  public IEcn4Context getContext() {
    return _context;
  }

  @Override
  public void setContext(@NotNull IEcn4Context inContext) {
    // Every check that looks up the yard model, che zones or handlers goes through this context,
    // so it must be set before init and before any filtering call.
    _context = inContext;
  }

  @NotNull
  public Locale getLocale() {
    // Returns whatever setLocale stored; this class assigns no default, so it is null until
    // setLocale runs.
    return _locale;
  }

  @Override
  public void setLocale(@NotNull Locale inLocale) {
    _locale = inLocale;
  }

  @Override
  public String toString()
  {
    // Delegates to toLogString, which this class does not define, so the string form and the log
    // form of a filter are always the same text.
    return toLogString();
  }

  @Override
  @NotNull
  public List<WorkInstruction> getFurtherRefinedList(@NotNull Che inChe, @NotNull List<WorkInstruction> inWorkInstructions)
  {
    // Pass-through default: returns the very list it was given, with no copy and no removal. A
    // filter that needs a second refinement pass must override this.
    return inWorkInstructions;
  }

  /**
   * Accepts a job only when the promoter reports it as promoted by this che and its stage is
   * anything but COMPLETE. For example, a promoted job at CARRY_UNDERWAY returns true, the same
   * job at COMPLETE returns false, and a null stage is rejected before the promoter is asked.
   */
  public boolean isPromotedWorkInstructionOnJobList(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction, @Nullable WorkExecutionMoveStage inMoveStage)
  {
    if (inMoveStage == null)
    {
      if (LOGGER.isTraceEnabled())
      {
        LOGGER.trace(String.format("...rejecting %s: move stage not defined", inWorkInstruction.toLogString()));
      }
      return false;
    }

    // Relies on _promoter, which init sets; the stage test uses equals on the enum constant, so
    // only the exact COMPLETE stage is excluded.
    if (_promoter.isWorkInstructionPromotedByChe(inChe, inWorkInstruction) && !(inMoveStage.equals(WorkExecutionMoveStage.COMPLETE)))
    {
      if (LOGGER.isTraceEnabled())
      {
        LOGGER.trace(String.format("...added %s: it has been promoted on the joblist", inWorkInstruction.toLogString()));
      }
      return true;
    } else {
      return false;
    }
  }


  /*
   * This checks if the che can perform the job with respect to transfer zone coverage
   * and moves into or out of an ASC block.
   */
  public boolean canPerformAscTZMove(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction) {

    // Both slots are resolved against the yard model to a bin and a transfer-zone kind. A side
    // with a null slot gets a null bin and a null kind, so that side can neither trigger a
    // coverage check nor count as an ASC-block end.
    IEcn4Context context = getContext();
    IXpsYardModel theYardModel = context.getStorageIndexManager().getYardModel();

    //if no yard model found so do not disable
    if (theYardModel == null) {
      LOGGER.error("Cannot find yard model");
      // With no yard model nothing can be judged, so the move is allowed rather than hidden; the
      // error log is the only trace of this.
      return true;
    }
    
    String fromPosSlot = inWorkInstruction.getFromLocSlot();
    String toPosSlot = inWorkInstruction.getLocSlot();
    IXpsYardBin fromBin = fromPosSlot != null ? theYardModel.getBinFromSlot(fromPosSlot) : null;
    IXpsYardBin toBin = toPosSlot != null ? theYardModel.getBinFromSlot(toPosSlot) : null;
    TransferZoneKind transferZoneKindFrom = fromPosSlot != null ? theYardModel.getTransferZoneKind(fromPosSlot) : null;
    TransferZoneKind transferZoneKindTo = toPosSlot != null ? theYardModel.getTransferZoneKind(toPosSlot) : null;

    // Does assigned CHE cover transfer zone bay.
    if (TransferZoneKind.IS_END_OR_SIDE_LOADING.contains(transferZoneKindFrom) && toBin != null) {
      // A move that starts in an end- or side-loading transfer zone is kept only if this che
      // covers the destination bin. For example, from a transfer-zone slot to a stack bin outside
      // the che's zone, it returns false.
      if (!context.getCheZoneManager().isBinCoveredByChe(toBin, inChe, context)) {
        if (LOGGER.isTraceEnabled()) {
          LOGGER.trace(String.format("...rejecting %s for the che %s from %s in a Transfer Zone but not covered by the che",
                  inWorkInstruction.toLogString(), inChe.toLogString(), toPosSlot));
        }
        return false;
      }
    }
    if (TransferZoneKind.IS_END_OR_SIDE_LOADING.contains(transferZoneKindTo) && fromBin != null) {
      // Mirror of the check above: a move that ends in an end- or side-loading transfer zone
      // requires the che to cover the source bin.
      if (!_context.getCheZoneManager().isBinCoveredByChe(fromBin, inChe, context)) {
        if (LOGGER.isTraceEnabled()) {
          LOGGER.trace(String.format("...rejecting %s for the che %s to %s in a Transfer Zone but not covered by the che",
                  inWorkInstruction.toLogString(), inChe.toLogString(), fromPosSlot));
        }
        return false;
      }
    }

    //Rules to prevent instructions going in and out of ASC yard block (block type 7).
    IXpsYardBlock fromYardBlock = fromBin != null ? fromBin.getBlock() : null;
    IXpsYardBlock toYardBlock = toBin != null ? toBin.getBlock() : null;
    // An end counts as inside the ASC block only when its kind is exactly NOT_A_TRANSFERZONE and
    // its bin's block type is 7. A null kind (no slot) never matches, because equals on the enum
    // constant returns false for null.
    boolean isFromASCBlock =
            TransferZoneKind.NOT_A_TRANSFERZONE.equals(transferZoneKindFrom) &&
            fromYardBlock != null &&
            fromYardBlock.getBlockType() == 7;
    boolean isToASCBlock =
            TransferZoneKind.NOT_A_TRANSFERZONE.equals(transferZoneKindTo) &&
            toYardBlock != null &&
            toYardBlock.getBlockType() == 7;

    // Reached only after both transfer-zone coverage checks pass. The move is kept only when
    // neither end lies inside a type-7 block outside its transfer zone. Che coverage is not
    // consulted here, so such a move is rejected for every che.
    if (!isFromASCBlock && !isToASCBlock){
      return true;
    }
    // When both ends qualify, the log names the from side and the from slot.
    String isFromOrTo = isFromASCBlock ? "from" : "to";
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(String.format("...rejecting %s for the che %s " + isFromOrTo + "%s ASC block",
              inWorkInstruction.toLogString(), inChe.toLogString(), isFromASCBlock ? fromPosSlot : toPosSlot));
    }
    return false;
  }



  /**
   * Returns true to reject. The owner point of work comes from the work queue's current point of
   * work, and a null owner rejects at once. A reason of UNKNOWN after both the POW match and the
   * range check also rejects. Any other reason is passed on to isCheNotLinkedToPow, which applies
   * the stage rules.
   */
  protected boolean isOutsideOfCoverage(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction, @NotNull List<PointOfWork> inPointOfWorkList, @NotNull WorkExecutionMoveStage inMoveStage, @NotNull WorkQueue inWorkQueue)
  {
    PointOfWork wiOwnerPow = inWorkQueue.getCurrentPointOfWork(getContext());
    if (wiOwnerPow == null)
    {
      if (LOGGER.isTraceEnabled())
      {
        LOGGER.trace(String.format("...rejecting %s: work instruction's %s has null owner pow", inWorkInstruction.toLogString(), inWorkQueue.toLogString()));
      }

      return true;
    }

    // filter out the work instructions which are not applicable.

    // check first logic: CHE there is dedicated POW
    JobOkReasonType jobOkReason = JobOkReasonType.UNKNOWN;

    // Matching is by key, so a PointOfWork in the list is found even when it is a different object
    // instance from the queue's owner.
    long wiOwnerPowKey = wiOwnerPow.getKey();

    for (PointOfWork pointOfWorkIt : inPointOfWorkList)
    {
      long pointOfWorkItKey = pointOfWorkIt.getKey();
      if (pointOfWorkItKey != wiOwnerPowKey)
      {
        continue;
      }

      // Which reason is chosen depends only on whether the che has any POW of its own, not on
      // which one. A che with a POW gets MATCHED_DEDICATED_POW; a pool che without one gets
      // INDIRECT_LINKAGE.
      if (inChe.getPow() != null)
      {
        jobOkReason = JobOkReasonType.MATCHED_DEDICATED_POW;
      }
      else
      {
        jobOkReason = JobOkReasonType.INDIRECT_LINKAGE;
      }
      break;
    }

    // check second logic : if work instruction are inside of Che_range

    if (jobOkReason.equals(JobOkReasonType.UNKNOWN))
    {
      // The che-range test runs only when no listed POW matched. It can turn UNKNOWN into
      // MATCHED_CHE_RANGE, which isCheNotLinkedToPow treats like any non-dedicated reason.
      if (wiInCheRange(inWorkInstruction, inChe))
      {
        jobOkReason = JobOkReasonType.MATCHED_CHE_RANGE;
      }
    }

    if (jobOkReason == JobOkReasonType.UNKNOWN)
    {
      if (LOGGER.isTraceEnabled())
      {
        LOGGER.trace(String.format("...rejecting %s: JobOkReason is UNKNOWN", inWorkInstruction.toLogString()));
      }

      return true;
    }
    // A non-UNKNOWN reason does not yet mean acceptance. The stage and move-kind rules in
    // isCheNotLinkedToPow still decide, and they are stricter for reasons other than
    // MATCHED_DEDICATED_POW.
    return isCheNotLinkedToPow(inChe, inWorkInstruction, inMoveStage, wiOwnerPow, jobOkReason);
  }

  /**
   * Single hook for the rail-equipment test. doesPassPreConditions, doesRailChePassPreConditions
   * and isCheNotLinkedToPow all go through it, so overriding it changes every rail decision at
   * once.
   */
  protected boolean isCheRailEquipment(Che inChe)
  {
    return CheKind.isRailEquipment(inChe);
  }

  /**
   * Returns true to drop the job. The stage rules for the che kind come first, then the
   * dedicated-POW rules. Only when neither drops the job does it log the acceptance and return
   * false. The WI's planned loc type is compared against the vessel loc type to spot moves that
   * are heading to a vessel.
   */
  public boolean isCheNotLinkedToPow(Che inChe, WorkInstruction inWorkInstruction, WorkExecutionMoveStage inMoveStage, PointOfWork inWiOwnerPow, JobOkReasonType inJobOkReason)
  {
    Character locType = inWorkInstruction.getLocType();
    boolean filterOutPowMatch = false;
    WorkInstructionMoveKind workInstructionMoveKind = inWorkInstruction.getMoveKindEnum();

    // filter out the work instructions which are not applicable.
    if (CheKind.isTT(inChe.getCheKind()))
    {
      // TT equipment drops jobs at PLANNED, FETCH_UNDERWAY, CARRY_UNDERWAY and CARRY_COMPLETE.
      // Every other stage falls out of the switch and goes on to the dedicated-POW checks.
      switch (inMoveStage)
      {
        case CARRY_UNDERWAY:
        case CARRY_COMPLETE:
          // fall through to next case
        case PLANNED:
        case FETCH_UNDERWAY:
        {
          if (LOGGER.isTraceEnabled())
          {
            LOGGER.trace(String.format("...rejecting %s: move stage %s is not appropriate", inWorkInstruction.toLogString(), inMoveStage));
          }
          return true;
        }
      }
    }
    else if (CheKind.isVesselEquipment(inChe.getCheKind()))
    {
      // Vessel equipment drops carry-stage jobs heading to a vessel unless the che matched a
      // dedicated POW. For example, a CARRY_COMPLETE load reached via INDIRECT_LINKAGE is dropped,
      // and the same job via MATCHED_DEDICATED_POW continues.
      switch (inMoveStage)
      {
        case CARRY_UNDERWAY:
        case CARRY_COMPLETE:
          if ( inJobOkReason != JobOkReasonType.MATCHED_DEDICATED_POW && AbstractXpsYardBin.LOC_TYPE_VESSEL.equals(locType))
          {
            if (LOGGER.isTraceEnabled())
            {
              LOGGER.trace(String.format("...rejecting %s: allow jobs going to yard but to not the vessel.", inWorkInstruction.toLogString()));
            }

            return true;
          }
      }
    }
    else
    {
      // For all other kinds the two carry stages differ. At CARRY_UNDERWAY, vessel-bound jobs are
      // dropped only without a dedicated POW match. At CARRY_COMPLETE, vessel-bound jobs are
      // dropped whatever the reason.
      switch (inMoveStage)
      {
        case CARRY_UNDERWAY:
          if ( inJobOkReason != JobOkReasonType.MATCHED_DEDICATED_POW && AbstractXpsYardBin.LOC_TYPE_VESSEL.equals(locType))
          {
            if (LOGGER.isTraceEnabled())
            {
              LOGGER.trace(String.format("...rejecting %s: allow jobs going to yard but to not the vessel.", inWorkInstruction.toLogString()));
            }

            return true;
          }

          break;
        case CARRY_COMPLETE:
          if (AbstractXpsYardBin.LOC_TYPE_VESSEL.equals(locType))
          {
            if (LOGGER.isTraceEnabled())
            {
              LOGGER.trace(String.format("...rejecting %s: allow jobs going to yard but to not the vessel.", inWorkInstruction.toLogString()));
            }

            return true;
          }

      }
    }

    // For a dedicated POW match, drop jobs this che should not handle at the current move stage.
    if (inJobOkReason == JobOkReasonType.MATCHED_DEDICATED_POW)
    {
      // Only a dedicated POW match gets these extra rules. At PLANNED the job is dropped when
      // canPerformAscTZMove refuses it. At CARRY_UNDERWAY, a LOAD needs vessel equipment and an
      // RLOD needs rail equipment. Every other stage and move kind leaves the flag false.
      boolean landedDontNeedOnJobList = false;
      if (inMoveStage == WorkExecutionMoveStage.PLANNED)
      {
        landedDontNeedOnJobList = !canPerformAscTZMove(inChe, inWorkInstruction);
      }
      else if (inMoveStage == WorkExecutionMoveStage.CARRY_UNDERWAY)
      {
        if (workInstructionMoveKind != null)
        {
          switch (workInstructionMoveKind)
          {
            case LOAD:
            {
              // Example: a yard che with a dedicated POW seeing a LOAD at CARRY_UNDERWAY sets the
              // flag, so the job is dropped, because the carry is already under way toward the
              // vessel side.
              landedDontNeedOnJobList = !CheKind.isVesselEquipment(inChe.getCheKind());
              break;
            }
            case RLOD:
            {
              landedDontNeedOnJobList = !isCheRailEquipment(inChe);
              break;
            }
            default:
              if (LOGGER.isTraceEnabled())
              {
                LOGGER.trace(String.format("Trying to filter out Pow match, %s Yard/Vessel Discharge/Rail Discharge case, not setting landed don't need on joblist flag", inWorkInstruction.toLogString()));
              }
              break;
          }
        }
        else
        {
          // A null move kind at CARRY_UNDERWAY is logged as an error but does not drop the job,
          // since the flag stays false.
          LOGGER.error(String.format("%s has null move kind", inWorkInstruction.toErrorString()));
        }
      }

      if (landedDontNeedOnJobList)
      {
        filterOutPowMatch = true;
      }
    }

    // The flag can only become true on the dedicated-POW path; jobs on the other paths reach the
    // acceptance log directly.
    if (filterOutPowMatch)
    {
      if (LOGGER.isTraceEnabled())
      {
        LOGGER.trace(String.format(
            "...rejecting %s: job is in progress for a %s move"
            , inWorkInstruction.toLogString(),
            workInstructionMoveKind.toString()
        ));
      }

      return true;
    }

    // The acceptance trace differs by reason: INDIRECT_LINKAGE also reports the che's pool and the
    // owner POW, because the link runs through that pool.
    if (LOGGER.isTraceEnabled())
    {
      if (JobOkReasonType.INDIRECT_LINKAGE.equals(inJobOkReason))
      {
        LOGGER.trace(String.format("...accepted %s: job via %s, %s is in %s covering %s"
            , inWorkInstruction.toLogString()
            , inJobOkReason.toString()
            , inChe.toLogString()
            , inChe.getPool().toLogString()
            , inWiOwnerPow.toLogString()
        ));
      }
      else
      {
        LOGGER.trace(String.format("...accepted %s: job via %s for %s"
            , inWorkInstruction.toLogString()
            , inJobOkReason.toString()
            , inChe.toLogString()
        ));
      }
    }
    // False means the job stays on the list.
    return false;
  }

  /**
   * True means the che covers the job. The bin comes from getBinForCheRangeDetermination. When
   * that yields null, for whatever reason, the answer falls back to the rail track coverage test,
   * which itself returns false for non-rail moves.
   */
  public boolean wiInCheRange(@NotNull WorkInstruction inWorkInstruction, @NotNull Che inChe)
  {
    // Get the location bin for the work instruction
    IXpsYardBin yardBin = getBinForCheRangeDetermination(inWorkInstruction, inChe);
        // If no bin can be resolved, fall back to the rail track coverage check
        if (yardBin == null) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("retrived Bin for the workInstruction %s is null , so determining whether container in a Rail Block..", inWorkInstruction.toLogString()));
          }
          //Determine if the work instruction is in one of the Rail Tracks for the che
          return isRailTrackCoveredByChe(inWorkInstruction, inChe);
        }
    //Determine if the work instruction is in the block for the che
    boolean cheInRange = _context.getCheZoneManager().isBinCoveredByChe(yardBin, inChe, _context);
    // An out-of-range result is logged at info level, not trace, so it shows in normal logs
    // whenever this path is taken.
    if (!cheInRange && LOGGER.isInfoEnabled()) {
      LOGGER.info(String.format("%s  is out of Range of bin >%s<", inChe.toLogString(), yardBin.toString()));
    }
    return cheInRange;
  }

  /**
   * Get the bin used to determine whether the work instruction is within the che range.
   */
  @Nullable
  protected IXpsYardBin getBinForCheRangeDetermination(@NotNull WorkInstruction inWorkInstruction, Che inChe)
  {
    // Chooses which end of the move decides che range: the from slot while the move is still ahead
    // of the carry and the che covers the source, and otherwise usually the destination slot.
    // Returns null when no usable bin exists; wiInCheRange treats that as a signal to try rail
    // coverage.
    IXpsYardModel model = _context.getStorageIndexManager().getYardModel();
    if (model == null) {
      return null;
    }

    // getWorkExecution is dereferenced without a check, so every work instruction passed here must
    // have a work execution.
    WorkExecution workExecution = inWorkInstruction.getWorkExecution();
    WorkExecutionMoveStage workExecutionMoveStage = workExecution.getMoveStageEnum();
    String plannedWIFromLocSlot = null;
    // A planned from slot is asked for only when this WI is its unit's next move. The base
    // getPlannedFromLocSlot returns null, so unless a subclass overrides it, the from slot always
    // comes from getFromLocSlot(_context).
    boolean isWorkInstructionContainersNextActiveMove = isWorkInstructionContainersNextActiveMove(inWorkInstruction);
    if (isWorkInstructionContainersNextActiveMove)
    {
      plannedWIFromLocSlot = getPlannedFromLocSlot(inWorkInstruction);
    }
    String fromLocationSlot =
        plannedWIFromLocSlot != null ? plannedWIFromLocSlot : inWorkInstruction.getFromLocSlot(_context);
    // fromBin may be null when the slot is unknown to the yard model; several branches below
    // depend on exactly that null.
    IXpsYardBin fromBin = model.getBinFromSlot(fromLocationSlot);
    TbdUnit tbdUnit = inWorkInstruction.getTbd();
    String locationSlot;
    //If the move has not yet been carried and the CHE covers the from bin, use the from position
         if (    workExecutionMoveStage != null && workExecutionMoveStage.isBefore(WorkExecutionMoveStage.CARRY_UNDERWAY)
                                                && (fromBin == null || ! WorkInstructionMoveKind.DSCH.equals(inWorkInstruction.getMoveKindEnum()))
                                                &&  fromBin != null
                                                && _context.getCheZoneManager().isBinCoveredByChe(fromBin, inChe, _context)
    ) {
           // The condition above reduces to four parts: the stage is known and before
           // CARRY_UNDERWAY, the from bin is non-null, the move kind is not DSCH, and the che
           // covers that bin. For example, a PLANNED YARD move from a covered stack is judged by
           // its from slot.
           locationSlot = fromLocationSlot;

       //If the work instruction  is in Progress then get the To location
       } else if (workExecution.inProgress(inWorkInstruction.getMoveKindEnum())) {
        	// Once the move is in progress for its move kind, the container is travelling, so the
        	// destination slot decides range.
        	locationSlot = inWorkInstruction.getLocSlot();
       //If the from position is a chassis bin, get the target location
       } else if (   fromBin != null && fromBin.isChassisBin()){
           // A source on a chassis bin does not pin the job to the che's zone; the destination
           // decides instead.
           locationSlot = inWorkInstruction.getLocSlot();
         //If the tbd plan does not have the from-location, then will determinant based on the to position
       } else if (tbdUnit != null && fromBin == null) {
    	   	// A TBD plan may lack a resolvable source, so its destination is used when the from
    	   	// bin is null.
    	   	locationSlot = inWorkInstruction.getLocSlot();
	     } else if(fromBin == null || (fromLocationSlot == null || fromLocationSlot.isEmpty()) &&
               WorkInstructionMoveKind.DSCH.equals(inWorkInstruction.getMoveKindEnum())) {
         //No from bin, or a discharge without a from slot: the bin cannot be resolved
		   if (LOGGER.isInfoEnabled()) {
            // Because && binds tighter than ||, this branch catches every remaining case with a
            // null from bin, and also DSCH moves with a null or empty from slot. Any case that
            // reaches it returns null.
            LOGGER.info(String.format("Unable to resolve %s to a bin based on null from bin for slot %s, from loc type is %c",
                                                        inWorkInstruction.toLogString(), fromLocationSlot, inWorkInstruction.getFromLocType(_context)) );
         }
         return null;
		} else if(!(fromBin instanceof XpsLogicalBlock)) {
          //If the from bin is not a Logical Block, the bin cannot be resolved
		   if (LOGGER.isInfoEnabled()) {
            // Here the from bin exists but is not a logical block and matched none of the branches
            // above, so no bin is chosen.
            LOGGER.info(String.format("Unable to resolve %s to a bin", inWorkInstruction.toLogString()) );
         }
         return null;
       } else {
		  // The From position is a Logical Block; unless it is an apron discharge, use the to position
         boolean isApron = new PositionableHandler(getContext()).isBinApron(fromBin);
         //If from location is an apron , then do not visible at all
         if(isApron && WorkInstructionMoveKind.DSCH.equals(inWorkInstruction.getMoveKindEnum())) {
            // A discharge whose source is an apron logical block yields no bin, so the job is not
            // placed in range through this path.
            if (LOGGER.isTraceEnabled()) {
               LOGGER.trace(String.format("do not return Bin as it is from %s for %s", fromLocationSlot, inWorkInstruction.getMoveKindEnum().name()));
            }
            return null;
         }
          // Any other logical-block source, such as an apron bin for a non-discharge move, is
          // judged by the destination slot.
          locationSlot = inWorkInstruction.getLocSlot();
       }
     //Get the resultant bin from yard using the positionable slot
      IXpsYardBin yardBin = model.getBinFromSlot(locationSlot);
      // A destination slot that the yard model cannot resolve is logged and returned as null,
      // which sends wiInCheRange to the rail track check.
      if (yardBin == null) {
      	if (LOGGER.isInfoEnabled()) {
        LOGGER.info(String.format("Unable to resolve %s to a bin based on slot %s", inWorkInstruction.toLogString(), locationSlot));
      	}
      }
    return yardBin;
  }

  /**
   * True means the stage rules out a flip move. A missing yard model, an unresolvable to slot or
   * an unresolvable from slot each give false, so the move is not treated as a flip. Flip ends are
   * recognised by the logical block purpose FLIP on either bin.
   */
  private boolean isWrongMoveStageForFlipMove(@NotNull WorkExecutionMoveStage inMoveStage, @NotNull WorkInstruction inWorkInstruction) {
    IXpsYardModel model = _context.getStorageIndexManager().getYardModel();
    if (model == null) {
      return false;
    }
    
    String locationSlot = inWorkInstruction.getLocSlot();
    IXpsYardBin toBin = model.getBinFromSlot(locationSlot);
    if (toBin == null) {
      return false;
    }

    String fromLocationSlot = inWorkInstruction.getFromLocSlot(_context);
    IXpsYardBin fromBin = model.getBinFromSlot(fromLocationSlot);
    if (fromBin == null) {
      return false;
    }

    PositionableHandler positionableHandler = new PositionableHandler(_context);
    boolean toFlip = positionableHandler.isBinOfLogicalPurposeType(toBin, XpsLogicalBlockPurpose.FLIP);
    boolean fromFlip = positionableHandler.isBinOfLogicalPurposeType(fromBin, XpsLogicalBlockPurpose.FLIP);

    // Discharge Flip Move or Restow Intra Flip
    if (toFlip) {
      // A move into a flip area is judged by its source. When the source is a chassis or protected
      // bin, only CARRY_UNDERWAY is acceptable.
      return this.isWrongMoveStageForChassisOrProtectedBin(inMoveStage, fromBin);
    } else if (fromFlip) {
      // A move out of a flip area onto a protected or chassis bin is acceptable only up to
      // CARRY_READY. From CARRY_UNDERWAY through COMPLETE it is the wrong stage. Any stage not
      // listed falls out of the switch to the final false.
      boolean toProtectedBin = toBin.isProtectedBin();
      boolean toWheeledBin = toBin.isChassisBin();

      // Load Flip Move
      if (toProtectedBin || toWheeledBin) {
        switch (inMoveStage) {
          case CARRY_UNDERWAY:
          case CARRY_COMPLETE:
          case PUT_UNDERWAY:
          case PUT_COMPLETE:
          case COMPLETE:
            return true;
          case PLANNED:
          case FETCH_UNDERWAY:
          case CARRY_READY:
            return false;
        }
      } else {
        // A flip source with any other kind of destination puts no restriction on the stage.
        return false;
      }

    }
    return false;
  }

  /**
   * Returns false at once unless the source is a protected or chassis bin. For such a source,
   * CARRY_UNDERWAY and unlisted stages return false, and every listed stage from PLANNED to
   * COMPLETE returns true. For example, PLANNED from a chassis bin returns true.
   */
  protected boolean isWrongMoveStageForChassisOrProtectedBin(@NotNull WorkExecutionMoveStage inMoveStage, @NotNull IXpsYardBin inFromBin) {
    boolean fromProtectedBin = inFromBin.isProtectedBin();
    boolean fromWheeledBin = inFromBin.isChassisBin();

    if (!(fromProtectedBin || fromWheeledBin)) {
      return false;
    }

    switch (inMoveStage) {
      case CARRY_UNDERWAY:
        return false;
      case CARRY_COMPLETE:
      case PUT_UNDERWAY:
      case PUT_COMPLETE:
      case COMPLETE:
        return true;
      case PLANNED:
      case FETCH_UNDERWAY:
      case CARRY_READY:
        return true;
      default:
        return false;
    }
  }

  /**
   * True means the job is at the wrong stage for this che. The rules are chosen in order: TT
   * kinds, then vessel kinds, then flip moves, then the general table. The first two return inside
   * their blocks, so flip rules apply only to other kinds.
   */
  protected boolean isWrongMoveStage(@NotNull WorkExecutionMoveStage inMoveStage, @NotNull WorkInstruction inWorkInstruction, @NotNull Che inChe)
  {
    // TT equipment accepts only CARRY_READY and PUT_UNDERWAY; every listed stage before or after
    // those is wrong.
    if (CheKind.isTT(inChe.getCheKind()))
    {
      switch(inMoveStage) {
        case CARRY_UNDERWAY:
        case CARRY_COMPLETE:
          // fall through to next case
        case PLANNED:
          // fall through to next case
        case FETCH_UNDERWAY:
          // fall through to next case
        case PUT_COMPLETE:
          // fall through to next case
        case COMPLETE:
          return true;
        case CARRY_READY:
          // fall through to next case
        case PUT_UNDERWAY:
          return false;
        default:
          return false;
      }
    }

    if (CheKind.isVesselEquipment(inChe.getCheKind()))
    {
      switch (inMoveStage) {
        case CARRY_UNDERWAY: {
          // Vessel equipment keeps a CARRY_UNDERWAY job only when it is heading to a vessel. For
          // example, planned loc type vessel gives false (not wrong), and a yard destination gives
          // true.
          return !AbstractXpsYardBin.LOC_TYPE_VESSEL.equals(inWorkInstruction.getLocType());
        }
        case CARRY_COMPLETE: // fall through
        case PLANNED: // fall through
        case FETCH_UNDERWAY: // fall through
        case PUT_UNDERWAY: {
          return false;
        }
        case PUT_COMPLETE:  // fall through
        case COMPLETE: {
          return true;
        }
        default:
          return false;
      }
    }

    // Flip-area rules can reject a job that the general table below would accept, so they are
    // checked first.
    if (isWrongMoveStageForFlipMove(inMoveStage, inWorkInstruction)) {
      return true;
    }

    switch (inMoveStage)
    {
      case CARRY_UNDERWAY:
      case CARRY_COMPLETE:
        // In the general table, a carried job heading to a vessel is the wrong stage. Jobs heading
        // anywhere else are fine at both carry stages.
        return AbstractXpsYardBin.LOC_TYPE_VESSEL.equals(inWorkInstruction.getLocType());

      case PLANNED:
        // fall through to next case
      case FETCH_UNDERWAY:
        // fall through to next case
      case CARRY_READY:
        // fall through to next case
      case PUT_UNDERWAY:
        return false;

      case PUT_COMPLETE:
        // fall through to next case
      case COMPLETE:
        // Jobs whose put has completed, or whose move is complete, never belong on a job list.
        return true;
      default:
        return false;
    }
  }

  /**
   * The stage comes from the WI's own work execution rather than a caller's argument. During
   * either carry stage, the job is right only when heading to rail. At PLANNED, it is wrong when
   * heading to rail. For example, a PLANNED RLOD with planned loc type rail returns true.
   */
  protected boolean isWrongMoveStageRail(@NotNull IAbstractWorkInstruction inWorkInstruction)
  {
    WorkExecutionMoveStage moveState = inWorkInstruction.getWorkExecution().getMoveStageEnum();
    switch (moveState)
    {
      case CARRY_UNDERWAY:  // fall through
      case CARRY_COMPLETE:
        return !AbstractXpsYardBin.LOC_TYPE_RAIL.equals(inWorkInstruction.getLocType());
      case PLANNED:
        return AbstractXpsYardBin.LOC_TYPE_RAIL.equals(inWorkInstruction.getLocType());
      case FETCH_UNDERWAY:  // fall through
      case CARRY_READY:
        // fall through to next case
      case PUT_UNDERWAY:
        return false;
      case PUT_COMPLETE:
        // fall through to next case
      case COMPLETE:
        return true;
      default:
        return false;
    }
  }

  /**
   * True means a rail che may execute the move. A null container is rejected. RDSC needs the
   * container currently at a rail location with nothing on top. RLOD must not be planned into the
   * yard, and a top-tier target needs the tier below loaded. Every other move kind is rejected.
   */
  protected boolean isValidRailCheMoveKind(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction)
  {
    Container container = inWorkInstruction.getContainer();
    if (container == null)
    {
      return false;
    }
    IEcn4Context context = getContext();

    WorkInstructionMoveKind wiMoveKind = inWorkInstruction.getMoveKindEnum();
    if (WorkInstructionMoveKind.RDSC.equals(wiMoveKind))
    {
      // Uses the container's current position, not the planned one, so an RDSC whose box has
      // already left the rail car is refused.
      ContainerPosition position = container.getPosition();
      if (!(AbstractXpsYardBin.LOC_TYPE_RAIL.equals(position.getLocType())))
      {
        if (LOGGER.isTraceEnabled())
        {
          LOGGER.trace(String.format("...rejecting %s: rail che %s can't execute move kind %s when container is in %s location",
                                     inWorkInstruction.toLogString(),
                                     inChe.toLogString(),
                                     inWorkInstruction.getMoveKind(),
                                     position.getLocType()));
        }

        return false;
      }

      // A true result from doRailContainerAbovePlanCheck means another container still sits above
      // this one.
      if (inWorkInstruction.doRailContainerAbovePlanCheck(context))
      {
        if (LOGGER.isTraceEnabled())
        {
          LOGGER.trace(String.format("...rejecting %s: blocking container on top of it", inWorkInstruction.toLogString()));
        }

        return false;
      }
    }
    else if (WorkInstructionMoveKind.RLOD.equals(wiMoveKind))
    {
      Character plannedLocType = inWorkInstruction.getLocType();
      if (AbstractXpsYardBin.LOC_TYPE_YARD.equals(plannedLocType))
      {
        if (LOGGER.isTraceEnabled())
        {
          LOGGER.trace(String.format("...rejecting %s: rail che %s can't execute move kind %s when container is planned in %s location",
                                     inWorkInstruction.toLogString(),
                                     inChe.toLogString(),
                                     inWorkInstruction.getMoveKind(),
                                     plannedLocType));
        }

        return false;
      }

      CarHandler carHandler = new CarHandler(getContext());
      // Only a top-tier destination slot requires the lower-tier check; bottom-tier loads skip it.
      if (carHandler.isRailCarTopTierSlot(inWorkInstruction.getLocSlot(), getContext()))
      {
          if (!inWorkInstruction.doRailContainersBelowRailPlanCheck(getContext())) {

            if (LOGGER.isTraceEnabled()) {
              LOGGER.trace(String.format("Rejecting WorkInstructions >%s< as lower-tier containers have not been loaded", inWorkInstruction.toLogString()));
            }
            return false;
          }

      }
    }
    else
    {
      if (LOGGER.isTraceEnabled())
      {
        LOGGER.trace(String.format("...rejecting %s: rail che %s can't execute move kind %s", inWorkInstruction.toLogString(), inChe.toLogString(), inWorkInstruction.getMoveKind()));
      }

      return false;
    }
    return true;
  }

  /**
   * Performs precondition checks common to all ChE dispatches, including additional checks for rail equipment.
   *
   * @return boolean - true if dispatch reasonable for the che
   */
  protected boolean doesPassPreConditions(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction)
  {
    // Each check returns false at the first failure, and later checks rely on earlier ones. The
    // stage is known before isWrongMoveStage runs, the queue is non-null before its colour is
    // read, and the unit is non-null before its TEU is computed. The rail-only screening runs only
    // for rail equipment, but pin and cone checks run for every che.
    IEcn4Context context = getContext();
    WorkExecution workExecution = inWorkInstruction.getWorkExecution();
    WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
    WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(context);

    if(!inWorkInstruction.isMarkedForFetch())
    {
      if (LOGGER.isTraceEnabled())
      {
        LOGGER.trace(String.format("...rejecting %s: work instruction not marked for fetch %s", inWorkInstruction.toLogString(), inWorkInstruction.getEcStateFetch()));
      }
      return false;
    }
    // TQ jobs are never dispatched through this filter, whatever their stage or che.
    if (workInstructionHandler.isTQJob(inWorkInstruction, context)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("...rejecting %s: TQ Jobs", inWorkInstruction.toLogString()));
      }
      return false;
    }


    if (moveStage == null)
    {
      if (LOGGER.isTraceEnabled())
      {
        LOGGER.trace(String.format("...rejecting %s: move stage not defined", inWorkInstruction.toLogString()));
      }
      return false;
    }

    // remove WIs if they are in the wrong stage of the move

    if(isWrongMoveStage(moveStage, inWorkInstruction, inChe))
    {
      if (LOGGER.isTraceEnabled())
      {
        LOGGER.trace(String.format("...rejecting %s: move stage %s is not appropriate", inWorkInstruction.toLogString(), moveStage));
      }
      return false;
    }

    if (inWorkInstruction.isSuspended())
    {
      if (LOGGER.isTraceEnabled())
      {
        LOGGER.trace(String.format("...rejecting %s: work instruction is in suspended state >%s<", inWorkInstruction.toLogString(), inWorkInstruction.getSuspendState()));
      }
      return false;
    }

    WorkQueue workQueue = inWorkInstruction.getQueue();
    if (workQueue == null)
    {
      if (LOGGER.isTraceEnabled())
      {
        LOGGER.trace(String.format("...rejecting %s: work instruction has no work queue", inWorkInstruction.toLogString()));
      }
      return false;
    }

    // Another che's assignment blocks the job only while it is not finalized. A finalized
    // assignment, or one already held by this che (matched by key), lets the job through.
    WorkAssignment workAssignment = workExecution.getCheWorkAssignment();
    if (workAssignment != null)
    {
      Che che = workAssignment.getChe();
      if (!inChe.equalsByKey(che) && !workAssignment.isFinalized())
      {
        if (LOGGER.isTraceEnabled())
        {
          LOGGER.trace(String.format("...rejecting %s: associated with %s executed by %s", inWorkInstruction.toLogString(), workAssignment.toLogString(), che.toLogString()));
        }

        return false;
      }
    }

    // The cast is needed because isWorkInstructionContainersNextActive takes an AbstractUnit. A
    // null unit is rejected right after, before the cast value is used.
    AbstractUnit unit = (AbstractUnit) inWorkInstruction.getUnit();
    if (unit == null)
    {
      if (LOGGER.isTraceEnabled())
      {
        LOGGER.trace(String.format("...skipping %s: does not have a unit", inWorkInstruction.toLogString()));
      }

      return false;
    }

    // Only the unit's next work instruction may be dispatched, so a later move of the same
    // container waits until earlier ones complete.
    if (! isWorkInstructionContainersNextActive(inWorkInstruction, unit))
    {
      if (LOGGER.isTraceEnabled())
      {
        LOGGER.trace(String.format("...rejecting %s: not the next work instruction of %s", inWorkInstruction.toLogString(), unit.toLogString()));
      }

      return false;
    }

    SharedParameterHandler sharedParameterHandler = new SharedParameterHandler(context);
    // The CHE_JQA parameter decides whether queue colour matters. When it is on, only blue queues
    // pass; when it is off, the colour is ignored.
    boolean cheJQA = sharedParameterHandler.getEcParameterAsBoolean(EcParameter.CHE_JQA);
    if (!workQueue.getQIsBlue() && cheJQA)
    {

      if (LOGGER.isTraceEnabled())
      {
        LOGGER.trace(String.format("...rejecting %s: work instruction's %s not blue", inWorkInstruction.toLogString(), workQueue.toLogString()));
      }
      return false;
    }

    // Only rail equipment gets the extra move-kind screening; for other ches the first operand is
    // false and the rail check is skipped.
    if (isCheRailEquipment(inChe) && !doesRailChePassPreConditions(inChe, inWorkInstruction))
    {
      return false;
    }

    if (inWorkInstruction.doRailPinsPreventDispatch(inChe, context))
    {
      if (LOGGER.isTraceEnabled())
      {
        LOGGER.trace(String.format("...rejecting %s: rail car pins are not compatible with container", inWorkInstruction.toLogString()));
      }

      return false;
    }

    // Goes through the overridable doRailConesPreventDispatch, so a subclass can change the cone
    // rule used here.
    if (doRailConesPreventDispatch(inChe, inWorkInstruction))
    {

          if (LOGGER.isTraceEnabled())
          {
            LOGGER.trace(String.format("...rejecting %s: rail cones are not properly set", inWorkInstruction.toLogString()));
          }

          return false;
    }

    // Only a che whose maximum TEU is exactly 1 is limited. For example, a unit whose nominal
    // length gives TEU 2 is rejected for such a che, while a che with maximum 0 or 2 skips this
    // test.
    if(inChe.getMaximumTeu() > 0 && inChe.getMaximumTeu() == 1) {
      NominalLength unitNominalLength = unit.getNominalLength(context);
      if (unit.getTEUBasedOnLength(unitNominalLength) == 2) {  //unit is a 40 ft or larger, but chassis only taking 20
        if (LOGGER.isTraceEnabled()) {
          LOGGER.trace(String.format("...rejecting %s: work instruction's as the Container  TEU %d > the CHE TEU %d ", inWorkInstruction.toLogString(), unit.getTEUBasedOnLength(unitNominalLength), inChe.getMaximumTeu()));
        }
        return false;
      }
    }
    return true;
  }

  /**
   * Verify that rail equipment can be dispatched.
   *
   * @param inChe - supposedly a rail che
   * @param inWorkInstruction - jobs to dispatch
   * @return true if this rail che can execute this job
   */
  private boolean doesRailChePassPreConditions(@NotNull Che inChe, @NotNull  WorkInstruction inWorkInstruction)
  {
    // Repeats the rail-equipment test so this private method can be called on its own and still
    // refuse non-rail ches with its own trace message.
    if (!isCheRailEquipment(inChe))
    {
      if (LOGGER.isTraceEnabled())
      {
        LOGGER.trace(String.format("...rejecting %s: che %s is not a RAIL che", inWorkInstruction.toLogString(), inChe.toLogString()));
      }

      return false;
    }

    if (!isValidRailCheMoveKind(inChe, inWorkInstruction))
    {
      return false;
    }

    if (LOGGER.isTraceEnabled())
    {
      LOGGER.trace(String.format("Rail che %s handling move %s passes pre-condition screening", inChe.toLogString(), inWorkInstruction.toLogString()));
    }

    return true;
  }


  protected boolean doRailConesPreventDispatch(@NotNull Che inChe,
                                               @NotNull WorkInstruction inWorkInstruction)
  {

    // The base rule simply asks the work instruction, using this filter's context.
    return inWorkInstruction.doRailConesPreventDispatch(inChe, _context);
  }


  /*
   * This checks if an RMG can perform a YARD move to or from a rail transfer zone,
   * based on whether the other end of the move is covered by the RMG.
   */
  public boolean canPerformRailTZMove(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction) {

    // Only YARD moves by an RMG are screened; every other move kind and che kind is allowed at
    // once.
    WorkInstructionMoveKind wiMoveKind = inWorkInstruction.getMoveKindEnum();
    // Only check YARD move kinds
    if (wiMoveKind != WorkInstructionMoveKind.YARD) {
      return true;
    } else {
      CheKind cheKind = inChe.getCheKindEnum();
      // Only RMG che kind
      if (cheKind != CheKind.RMG) {
        return true;
      }
    }

    IEcn4Context context = getContext();
    IXpsYardModel theYardModel = context.getStorageIndexManager().getYardModel();
    //if no yard model found so do not disable
    if (theYardModel == null) {
      // Without a yard model the rail transfer zone cannot be found, so the move is allowed rather
      // than hidden.
      LOGGER.error("Cannot find yard model so aborting canPerformRailTZMove as it needs to find the Rail TZ");
      return true;
    }

    String fromPosSlot = inWorkInstruction.getFromLocSlot();
    String toPosSlot = inWorkInstruction.getLocSlot();
    IXpsYardBin fromBin = fromPosSlot != null ? theYardModel.getBinFromSlot(fromPosSlot) : null;
    IXpsYardBin toBin = toPosSlot != null ? theYardModel.getBinFromSlot(toPosSlot) : null;
    TransferZoneKind transferZoneKindFrom = fromPosSlot != null ? theYardModel.getTransferZoneKind(fromPosSlot) : null;
    TransferZoneKind transferZoneKindTo = toPosSlot != null ? theYardModel.getTransferZoneKind(toPosSlot) : null;

    // Does assigned CHE cover the other end of a move to or from the rail transfer zone.
    if (TransferZoneKind.RAIL.equals(transferZoneKindFrom) &&  toBin != null) {
      // A YARD move out of the rail transfer zone is kept only if the RMG covers the destination
      // bin; a missing destination bin skips the test.
      if (! context.getCheZoneManager().isBinCoveredByChe(toBin, inChe, context)) {
        if (LOGGER.isTraceEnabled()) {
          LOGGER.trace(String.format("...rejecting %s for RMG %s it's a YARD move from %s in a Rail Transfer Zone but not covered by the RMG",
                  inWorkInstruction.toLogString(), inChe.toLogString(), toPosSlot));
        }
        return false;
      }
    }
    if (TransferZoneKind.RAIL.equals(transferZoneKindTo) && fromBin != null) {
      // Mirror of the check above: a YARD move into the rail transfer zone needs the RMG to cover
      // the source bin.
      if (! _context.getCheZoneManager().isBinCoveredByChe(fromBin, inChe, context)) {
        if (LOGGER.isTraceEnabled()) {
          LOGGER.trace(String.format("...rejecting %s for RMG %s it's a YARD move to %s in a Rail Transfer Zone but not covered by the RMG",
                  inWorkInstruction.toLogString(), inChe.toLogString(), fromPosSlot));
        }
        return false;
      }
    }

    return true;
  }

  /**
   * Base hook with no planned source, so getBinForCheRangeDetermination always falls back to the
   * WI's actual from slot. Subclasses can return a slot to override that choice.
   */
  @Nullable
  protected String getPlannedFromLocSlot(@NotNull WorkInstruction inWorkInstruction)
  {
    return null;
  }

  protected boolean isWorkInstructionContainersNextActiveMove(@NotNull WorkInstruction inWorkInstruction)
  {
    // Same unit lookup and cast as in doesPassPreConditions; a missing unit means the WI cannot be
    // the unit's next move.
    AbstractUnit unit = (AbstractUnit) inWorkInstruction.getUnit();
    if (unit == null)
    {
      if (LOGGER.isTraceEnabled())
      {
        LOGGER.trace(String.format("...skipping %s: does not have a unit", inWorkInstruction.toLogString()));
      }

      return false;
    }

    return isWorkInstructionContainersNextActive(inWorkInstruction, unit);
  }

  protected boolean isWorkInstructionContainersNextActive(@NotNull WorkInstruction inWorkInstruction, @NotNull AbstractUnit inUnit)
  {
    // Compared by key, so a different object for the same work instruction still counts as the
    // next one.
    return (inWorkInstruction.equalsByKey(inUnit.getNextWorkInstruction(_context)));
  }

  /**
   * Check to make sure this is a valid Rail move as opposed to other moves.
   * @param inWorkInstruction - work instruction to check
   * @return True if and only if a valid Rail Access Move
   */
  protected boolean isWorkInstructionValidRailMove(@NotNull WorkInstruction inWorkInstruction)
  {
    // A null move kind is treated as not a rail move and logged as a rejection.
    WorkInstructionMoveKind wiMoveKind = inWorkInstruction.getMoveKindEnum();
    if (wiMoveKind != null)
    {
      boolean result = wiMoveKind.isRailMove();
      if (result)
      {
        return true;
      }
    }

    if (LOGGER.isTraceEnabled())
    {
      LOGGER.trace(String.format("...rejecting %s: as move kind %s is not rail move", inWorkInstruction.toLogString(), inWorkInstruction.getMoveKind()));
    }
    return false;
  }
  
  protected boolean isPositionableBlocked(@NotNull WorkInstruction inWorkInstruction) {
      // True means blocked. Both the work instruction's own bin and the bin of the unit's source
      // position are tested. Either one being marked for men working or temporarily blocked
      // rejects the job, and the WI's bin is checked first.
      PositionableHandler positionableHandler = new PositionableHandler(getContext());
      StackStatusHandler stackStatusHandler = new StackStatusHandler(getContext());
      IXpsYardBin workInstructionBin = positionableHandler.getBin(inWorkInstruction);
      if (workInstructionBin != null) {
        boolean toPositionBlocked = isPositionBlocked(positionableHandler, workInstructionBin, stackStatusHandler);

        if (toPositionBlocked) {
          if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("...rejecting WorkInstruction >%s< because the To position %s is marked as men working or temporarily blocked", inWorkInstruction.toLogString(), workInstructionBin.getUiFullPosition(EquipBasicLengthEnum.BASIC20)));
          }
          return true;
        }
      }

      IUnit unit = inWorkInstruction.getUnit();
      if (unit != null) {
        // The source may come back as a positionable or as the unit itself, and each form is
        // mapped to its bin through the matching getUnitBin overload.
        IDomainObject domainObject = WorkInstructionHandler.getFromPositionable(unit, inWorkInstruction, getContext());

        IXpsYardBin unitBin;
        if (domainObject instanceof IPositionable) {
          unitBin = positionableHandler.getUnitBin((IPositionable)domainObject);
        } else {
          unitBin = positionableHandler.getUnitBin((IUnit)domainObject);
        }

        if (unitBin != null) {
          boolean positionBlocked = isPositionBlocked(positionableHandler, unitBin, stackStatusHandler);

          if (positionBlocked) {
            if (LOGGER.isTraceEnabled()) {
              LOGGER.trace(String.format("...rejecting WorkInstruction >%s< because the unit position is marked as men working or temporarily blocked", inWorkInstruction.toLogString()));
            }
            return true;
          }
        }
      }
      return false;
  }
  
  private boolean isPositionBlocked(PositionableHandler inPositionableHandler, IXpsYardBin inPositionBin, StackStatusHandler inStackStatusHandler) {
    // The test depends on the bin's granularity. A stack checks stack status, a section checks
    // section status, and a block checks block status, with the first matching type winning. Any
    // other bin type is never blocked.
    if (inPositionBin instanceof XpsYardStack) {
      XpsYardStack xpsYardStack = (XpsYardStack) inPositionBin;
      return inStackStatusHandler.areMenWorking(xpsYardStack) || inStackStatusHandler.isBlockedTemporarily(xpsYardStack);
    } else if (inPositionBin instanceof AbstractXpsYardSection) {
      AbstractXpsYardSection workInstructionSectionBin = (AbstractXpsYardSection) inPositionBin;
      return inPositionableHandler.areMenWorkingInSection(workInstructionSectionBin) || inPositionableHandler.isSectionBlockedTemporarily(workInstructionSectionBin);
    } else if (inPositionBin instanceof AbstractXpsYardBlock) {
      AbstractXpsYardBlock workInstructionBlockBin = (AbstractXpsYardBlock) inPositionBin;
      return inPositionableHandler.areMenWorkingInBlock(workInstructionBlockBin) || inPositionableHandler.isBlockBlockedTemporarily(workInstructionBlockBin);
    }
    return false;
  }
  
  /**
   * Checks whether the WorkInstruction Container is in any of the Rail Tracks that are in Range of the Che
   */
  @Nullable
  boolean isRailTrackCoveredByChe(@NotNull WorkInstruction inWorkInstruction, @NotNull Che inChe) {

    // Invalid rail work instructions (wrong kind, bad slot format, wrong stage) are not covered,
    // and neither are ones whose car or track cannot be found.
    if(! validateRailWorkInstruction(inWorkInstruction) ) {
      return false;
    }
    CarHandler carHandler = new CarHandler(_context);

    Car car = carHandler.getCarDetails(inWorkInstruction);
    if(car == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("WorkInstruction %s is a Rail move and Rail null", inWorkInstruction.toLogString()));
      }
      return false;
    }
    if(car.getTrack() == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("WorkInstruction %s is a Rail move and Rail Track is null", inWorkInstruction.toLogString()));
      }
      return false;
    }
    String railTrack = car.getTrack() ;

    ICheZoneMapper cheZoneMapper = _context.getCheZoneMapper();

    IXpsYardModel theYard = _context.getStorageIndexManager().getYardModel();
    if (theYard == null ) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format("WorkInstruction %s is a Rail Discharge move and Rail Track %s  for the Che %s, unable to retrive Yard information..", inWorkInstruction.toLogString(),railTrack, inChe.toLogString()));
      }
      return false;
    }

    // Every che zone is scanned and filtered by che id string equality, so a che with several
    // zones is tested zone by zone. A zone is skipped when it has no selected block, when its
    // block is not type 8, or when the track is not in that block.
    for (CheZone cheZone : cheZoneMapper.getAll() ) {
      if (cheZone.getCheId().equals(inChe.getCheId())) {
		   // Checks the rail block 
        if (cheZone.getSelBlock() == null) {
          if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("WorkInstruction %s is a Rail Discharge move and Rail Track %s for the Block is null is  not covered by Che %s", inWorkInstruction.toLogString(),railTrack, inChe.toLogString()));
          }
          continue;
        }
        String logStr = String.format("WorkInstruction %s is a Rail Discharge move and Rail Track %s for the Block is %s",
                inWorkInstruction.toLogString(),railTrack, cheZone.getSelBlock()) ;
        //Checks whether the selected block is a Rail Block (block type 8)
        if (8 != XmlRdtHelper.getYardBlockTypeForSlot(cheZone.getSelBlock(), _context)) {
          if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("%s is not a Rail Block for the Che %s",logStr, inChe.toLogString()));
          }
          continue;
        }
        // The track is looked up by the zone's selected block and the car's track name; a name
        // from another block yields null and the zone is skipped.
        IXpsRailTrack railTrackObj = theYard.getRailTrack(cheZone.getSelBlock(), railTrack);	
        if (railTrackObj == null) {  
          if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("%s is a Rail Block for the Che %s, unable to retrieve rail Track Object from yard", logStr, inChe.toLogString()));
          }
          continue;
        }
              	//Check whether the rail Track is in Che Range	
                int railTrackIndex = railTrackObj.getTrackIndex();
                // Track coverage is inclusive at both ends. For example, a zone covering tracks 2
                // to 4 covers a track whose index is 3 and also one whose index is 4.
                Boolean isRailTrackCovered =  (railTrackIndex >= cheZone.getOrdFirstTrack()) &&  (railTrackIndex <= cheZone.getOrdLastTrack());
                if(isRailTrackCovered) {
                  //Checks whether the Rail Slot is in CHE Range
                  if (LOGGER.isInfoEnabled()) {
                     LOGGER.info(String.format("%s is covered by Che %s", logStr, inChe.toLogString()));
                  }
                  boolean isRailSlotCovered = false;
                  try {
                            // The car slot must parse as an integer and fall within the zone's row
                            // range, inclusive. A non-numeric slot is logged as an error and
                            // leaves the result false. The method returns at the first zone whose
                            // track range matches, so later zones of the same che are not
                            // consulted.
                            int slotIndex = Integer.parseInt(car.getSlot());
                            isRailSlotCovered =  (slotIndex >= cheZone.getOrdFirstRow()) &&  (slotIndex <= cheZone.getOrdLastRow());
                     } catch (NumberFormatException nfe ) {
                            LOGGER.error(String.format("%s is covered by Che %s, Numberformat exception %s, when trying to retrieve the Rail Slot Value", logStr, inChe.toLogString(), car.getSlot()));
                     }
                  return isRailSlotCovered;
                }
          
        
      }
    }
    // Reached when no zone of this che has a matching rail block and track.
    return false;
  }


  /**
   * This method checks the RailWorkInstruction is valid for Display on Rail CHE, based on following conditions
   * WI should be valid Rail move (Check Move Kind)
   * Valid Rail Container Move State
   * Valid Format for the Rail Slot
   */
  private boolean validateRailWorkInstruction(@NotNull WorkInstruction inWorkInstruction) {
    // A null move kind skips the rail-kind test instead of failing it. The slot checked is the
    // destination for RLOD and the source for every other kind, trimmed first. A null slot passes
    // the pattern test, so only a non-null slot in the wrong format is rejected.
    WorkInstructionMoveKind wiMoveKind = inWorkInstruction.getMoveKindEnum();
    // Check for Rail Move types
    if (wiMoveKind != null) {
      boolean result = wiMoveKind.isRailMove();
      if (!result) {
        if (LOGGER.isTraceEnabled() ) {
          LOGGER.trace(String.format("WorkInstruction %s is not a Rail move %s", inWorkInstruction, wiMoveKind.name()));
        }
        return false;
      }
    }
	// For RLOD consider the LocSlot and for Discharge consider from location
    String locSlot = WorkInstructionMoveKind.RLOD == wiMoveKind ? StringUtils.trim(inWorkInstruction.getLocSlot()) : StringUtils.trim(inWorkInstruction.getFromLocSlot());
    // The slot must match the rail car pattern
    if (null != locSlot && !CarHandler.RAIL_CAR_PATTERN.matcher(locSlot).matches()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("WorkInstruction %s is a Rail move and Rail car pattern does not matches for location/null %s", inWorkInstruction, locSlot));
      }
      return false;
    }
    
    // Applies the rail stage rules to the WI's own work execution; for example, a PLANNED move
    // heading to rail fails here.
    if (this.isWrongMoveStageRail(inWorkInstruction)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("WorkInstruction %s is a Rail move and does not have a proper moveStage %s", inWorkInstruction, inWorkInstruction.getWorkExecution().getConfMoveStageEnum()));
      }
      return false;
    }

    return true;
  }

  /**
   * Checks conditions to determine whether a work instruction can be handled by a particular nominated che
   */
  protected boolean isWorkInstructionNominatedToChe(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction, @NotNull List<PointOfWork> inPointOfWorkList)
  {
    // Rejects early for a blocked position, a rail hold on an RLOD, yard shift moves, and invalid
    // RDSC or RLOD plans. Only a job that survives all of these is matched, by key, against the
    // nominated che.
    if (isPositionableBlocked(inWorkInstruction)){
        return false;
    }
    Container container = inWorkInstruction.getContainer();
    WorkInstructionMoveKind moveKind = inWorkInstruction.getMoveKindEnum();
    // The rail hold only matters for RLOD; a held container can still be discharged or moved by
    // other kinds.
    if (container != null && container.getHold3() && WorkInstructionMoveKind.RLOD.equals(moveKind))
    {
      if (LOGGER.isTraceEnabled())
      {
          LOGGER.trace(String.format("Rejecting WorkInstructions >%s< because the container %s has Rail hold on it", inWorkInstruction.toLogString(), container.toLogString()));
      }
      return false;
    }
    WorkExecution workExecution = inWorkInstruction.getWorkExecution();
    WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();     
    if (WorkInstructionMoveKind.SHFT.equals(moveKind)) {
        if (LOGGER.isTraceEnabled()) {
           LOGGER.trace(String.format("Rejecting WorkInstructions >%s< because the move kind %s is yard shift move", inWorkInstruction.toLogString(), moveKind));
        }
        return false;
    }

    // An RDSC must be planned between a rail car and a wheeled transfer-zone slot, and must have
    // nothing stacked above it.
    if (WorkInstructionMoveKind.RDSC.equals(moveKind) && !isValidRailPlanForNominatedChassis(inWorkInstruction)) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("Rejecting WorkInstructions >%s<  as the rail discharge move is not planned to Wheeled buffer Zone", inWorkInstruction.toLogString()));
        }
        return false;
    }
    if (WorkInstructionMoveKind.RDSC.equals(moveKind) && inWorkInstruction.doRailContainerAbovePlanCheck(getContext())) {
		if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("Rejecting WorkInstructions >%s< blocking container on top of it", inWorkInstruction.toLogString()));
		}
		return false;
	}

    if (WorkInstructionMoveKind.RLOD.equals(moveKind)) {

        // An RLOD already dispatched to an ITV stays off the list, except at CARRY_COMPLETE, when
        // the container has arrived and the load can proceed.
        if (workExecution.getEcStateItvDispatch() && !WorkExecutionMoveStage.CARRY_COMPLETE.equals(moveStage)) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Rejecting WorkInstructions >%s<  as move is already dispatched to ITV", inWorkInstruction.toLogString()));
            }
            return false;
        }
        // The destination rail slot must be free before a load can be offered.
        if (inWorkInstruction.isRailSlotIsOccupied(getContext())) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("...rejecting %s: rail slot %s is occupied", inWorkInstruction.toLogString(), inWorkInstruction.getLocSlot()));
            }
            return false;
        }
        if (!isValidRailPlanForNominatedChassis(inWorkInstruction)) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Rejecting WorkInstructions >%s<  as the rail load move is not planned from Wheeled buffer Zone", inWorkInstruction.toLogString()));
            }
            return false;
        }

      CarHandler carHandler = new CarHandler(getContext());
      // A top-tier RLOD waits until the lower-tier containers below its slot have been loaded.
      if (carHandler.isRailCarTopTierSlot(inWorkInstruction.getLocSlot(), getContext())
              && !inWorkInstruction.doRailContainersBelowRailPlanCheck(getContext())) {

        if (LOGGER.isInfoEnabled()) {
          LOGGER.info(String.format("Rejecting WorkInstructions >%s< as a lower-tier container has not been loaded", inWorkInstruction.toLogString() ));
        }
        return false;
      }

    }

    // Long.equals compares values, so distinct Long objects with the same key match. A null
    // nominated key never matches, so only explicitly nominated jobs pass.
    Long nominatedCheKey = inWorkInstruction.getNominatedChe();
    Long candidateCheKey = inChe.getKey();

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(String.format("Stop NominatedCheJobListFilter:  Che >%s<  handling WI >%s< : Candidate_Che=%d  Nominated Che=%d", inChe.toLogString(), inWorkInstruction.toLogString(), candidateCheKey, nominatedCheKey));
    }
    return (candidateCheKey.equals(nominatedCheKey));
  }

  /**
   * Checks whether a RLOD or RDSC dispatch should be prevented based on the rail cone states of the overall Container Move plan.
   *
   * @return true if dispatch is not allowed
   */
  protected boolean doRailConesPreventDispatchNominatedChe(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction)
  {

    // True means dispatch is prevented. A missing unit does not prevent dispatch. RLOD and RDSC
    // are routed to their own rule sets, and any other move kind is never prevented.
    IUnit unit = inWorkInstruction.getUnit();
    if (unit == null) {
      LOGGER.error("Do not perform rail cone checks as there is no unit associated with the move plan");
      return false;
    }


    WorkInstructionMoveKind workInstructionMoveKind = inWorkInstruction.getMoveKindEnum();
    if (WorkInstructionMoveKind.RLOD.equals(workInstructionMoveKind)) {
        return doRailConesPreventRLODDispatch(inWorkInstruction);
    }

    if (WorkInstructionMoveKind.RDSC.equals(workInstructionMoveKind)) {
        return doRailConesPreventRDSCDispatch(inWorkInstruction);
    }


    if (LOGGER.isTraceEnabled())
    {
      LOGGER.trace(String.format("Do not perform rail cone checks for non-rail move %s", inWorkInstruction.toLogString()));
    }
    return false;
  }


  protected boolean isValidRailPlanForNominatedChassis(@NotNull WorkInstruction inWorkInstruction) {
    // Requires a yard model and both slots, at least one rail-car end, and at least one end in a
    // rail transfer zone. The non-rail-car end must then be in a wheeled block. For example, a
    // rail-car source to a slot in a wheeled block returns true, while a non-wheeled destination
    // returns false.
    PositionableHandler positionableHandler = new PositionableHandler(getContext());
    IXpsYardModel xpsYardModel = getContext().getStorageIndexManager().getYardModel();
    if (xpsYardModel == null) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format("Rejecting WorkInstructions > %s < there is no yard Model in the data set", inWorkInstruction.toLogString()));
      }
      return false;
    }
    String fromPos = inWorkInstruction.getFromLocSlot();
    String toPos = inWorkInstruction.getLocSlot();
    if (fromPos == null || toPos == null) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format("Rejecting WorkInstructions > %s < as there is no planned position", inWorkInstruction.toLogString()));
      }
      return false;
    }
    boolean isFromRailCar = positionableHandler.isValidRailCarSlot(fromPos);
    boolean isToRailCar = positionableHandler.isValidRailCarSlot(toPos);
    if (!isFromRailCar && !isToRailCar) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format("Rejecting WorkInstructions > %s < the plan is not to/from Rail car", inWorkInstruction.toLogString()));
      }
      return false;
    }
    //Get the transfer zone kind of the to/from position slot
    TransferZoneKind toTransferZoneKind = xpsYardModel.getTransferZoneKind(toPos);
    boolean toValidRailTZ = TransferZoneKind.RAIL.equals(toTransferZoneKind);
    TransferZoneKind fromTransferZoneKind = xpsYardModel.getTransferZoneKind(fromPos);
    boolean fromValidRailTZ = TransferZoneKind.RAIL.equals(fromTransferZoneKind);
    if (!fromValidRailTZ  && !toValidRailTZ){
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format("Rejecting WorkInstructions > %s < the plan is not to/from Wheeled Rail Transfer Zone", inWorkInstruction.toLogString()));
      }
      return false;
    }

    //Get the Yard Block for to /from position slot and return the results whether it is wheeled or not
    IXpsYardBin toPosYardBin = xpsYardModel.getBinFromSlot(toPos);
    IXpsYardBlock toPosBlock  = toPosYardBin != null ? toPosYardBin.getBlock() : null  ;
    IXpsYardBin fromPosYardBin = xpsYardModel.getBinFromSlot(fromPos);
    IXpsYardBlock fromPosBlock  = fromPosYardBin != null ? fromPosYardBin.getBlock() : null  ;
    boolean isPlannedToWheeledSlot = toPosBlock != null && toPosBlock.isWheeled();
    boolean isPlannedFromWheeledSlot = fromPosBlock != null && fromPosBlock.isWheeled();
    // The non-rail-car end decides. When the source is a rail car, the destination's block must be
    // wheeled; otherwise the source's block must be wheeled, even if both ends are rail cars.
    return isFromRailCar ? isPlannedToWheeledSlot : isPlannedFromWheeledSlot;
  }

  /**
   * Check RDSC dispatch restrictions based on rail cone status values
   * @return true if dispatch is not allowed
   */
  protected boolean doRailConesPreventRDSCDispatch(@NotNull WorkInstruction inWorkInstruction) {
    // we would not continue RDSC unless the from slot is set
    String fromLocSlot = inWorkInstruction.getFromLocSlot();
    // Returns true to prevent. An RDSC without a source slot cannot be checked, so it is allowed.
    if(StringUtils.isEmpty(fromLocSlot)) {
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info(String.format("Cannot determine from-slot for %s   " +
            "- Skipping RDSC cones check", inWorkInstruction.toLogString()));
      }
      return false;
    }

    // Moves exempt from cone checks are allowed before any tier or unit status is examined.
    if (!inWorkInstruction.isMoveValidForRailConeCheck(getContext())){
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info(String.format("%s not valid for rail cone check - does not prevent RDSC", inWorkInstruction.toLogString()));
      }
      return false;
    }
    CarHandler carHandler = new CarHandler(getContext());

    //If it is top-tier then we need to check lower-tier containers
    boolean isTopTierRDSC = carHandler.isRailCarTopTierSlot(fromLocSlot, getContext());
    // Lifting from a top-tier slot requires every container below it to pass the RDSC form of the
    // lower-tier check.
    if(isTopTierRDSC) {
      if (!areLowerTierContainersValidForTopTierPlan(fromLocSlot, true)) {
        return true;
      }
    }

    //check rail cone status and carrier incompatibility of the unit itself
    if (!isWorkInstructionValidForRailHandling(inWorkInstruction)) {
      return true;
    }

    if (LOGGER.isInfoEnabled()) {
      LOGGER.info(String.format("RLOD Work Instruction %s is not blocked by rail cone states", inWorkInstruction.toLogString()));
    }
    return false;

  }

  /**
   * Checks whether a RLOD dispatch should be prevented based on the rail cone states of the overall Container Move plan.
   * @return true if dispatch is not allowed
   */
  protected boolean doRailConesPreventRLODDispatch(@NotNull WorkInstruction inWorkInstruction)
  {
    // we would not continue RLOD unless the to slot is set
    String toLocSlot = inWorkInstruction.getLocSlot();
    // Returns true to prevent. An RLOD without a destination slot cannot be checked, so it is
    // allowed.
    if(StringUtils.isEmpty(toLocSlot)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Cannot determine from-slot for %s " +
            " - Skipping RLOD cones check", inWorkInstruction.toLogString()));
      }
      return false;
    }
    CarHandler carHandler = new CarHandler(getContext());

    //If it is top-tier then we need to check lower-tier containers
    boolean isTopTierRLOD = carHandler.isRailCarTopTierSlot(toLocSlot, getContext());
    // This check comes before the cone-check exemption, so a top-tier load waits for lower-tier
    // loading even when the move is exempt from cone checks.
    if (isTopTierRLOD){
        if (!inWorkInstruction.doRailContainersBelowRailPlanCheck(getContext())) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Rejecting RLOD Work Instruction >%s< as lower-tier containers have not been loaded", inWorkInstruction.toLogString()));
          }
          return true;
        }
    }
    if (!inWorkInstruction.isMoveValidForRailConeCheck(getContext())){
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info(String.format("%s not valid for rail cone check - does not prevent RLOD", inWorkInstruction.toLogString()));
      }
      return false;
    }
    // For a top-tier target, the containers below must also have unlocked cones, using the RLOD
    // form of the lower-tier check in which carrier incompatibility is not judged.
    if (isTopTierRLOD){
      if (!areLowerTierContainersValidForTopTierPlan(toLocSlot, false)){

        if (LOGGER.isInfoEnabled()) {
          LOGGER.info(String.format("%s is top-tier blocked by bottom container - prevent RLOD dispatch", inWorkInstruction.toLogString()));
        }
        return true;
      }
    }
    // Finally, the loading unit itself must carry no cones (or unknown) and no carrier
    // incompatibility.
    if (!isWorkInstructionValidForRailHandling(inWorkInstruction)) {
      return true;
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("RLOD Work Instruction %s is not blocked by lower-tier rail cone states", inWorkInstruction.toLogString()));
    }

    return false;
  }

  /**
   * Checks that containers below a top-tier WI position have unlocked cones.
   * For RDSC plans, a carrier incompatibility other than rail cones needing removal also rejects the plan.
   */
  protected boolean areLowerTierContainersValidForTopTierPlan(@NotNull String inLocSlot, boolean inIsRDSCPlan)
  {
    // Gathers containers from every lower-tier slot under the given slot, because a lower tier may
    // hold several de-coupled containers. Returns false when none are found, so callers prevent
    // dispatch. Every container must have UNLOCKED_CONES, and for RDSC also an acceptable carrier
    // incompatibility.
    CarHandler carHandler = new CarHandler(getContext());
    ContainerHandler containerHandler = new ContainerHandler(getContext());

    List<String> lowerTierSlots = carHandler.getLowerTierSlotsFromLocSlot(inLocSlot);
    List<Container> containerList = new ArrayList<>();
    //get all containers (lower-tiers might have multiple de-coupled containers)
    for(String lowerTierSlot : lowerTierSlots) {
      containerList.addAll(containerHandler.findContainersByLocSlot(lowerTierSlot));
    }

    //if no containers are found, the cone states cannot be determined
    if(containerList.isEmpty()) {
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info(String.format("Cannot determine cone states of lower-tier containers below %s", inLocSlot));
      }
      return false;
    }

    for(Container container : containerList) {
      // Any lower-tier container whose cone status is not exactly UNLOCKED_CONES, including a null
      // status, makes the whole top-tier plan invalid.
      if(!RailConeStatus.UNLOCKED_CONES.equals(container.getRailConeStatusEnum())) {
        LOGGER.info(String.format("Container %s has cone status %s" , container.getEquipmentId(), String.valueOf(container.getRailConeStatusEnum())));
          if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("Container %s below %s does not have unlocked cones", container.getEquipmentId(), inLocSlot));
          }
          return false;

      }

      CarrierIncompatibilityReason reasonEnum = container.getCarrierIncompatibilityReasonEnum();
      if(reasonEnum != null) {
        LOGGER.info(String.format("Container %s has CI %s" , container.getEquipmentId(),
                                                             reasonEnum.toString()));
      } else {
        LOGGER.info(String.format("Container %s has null CI" , container.getEquipmentId()));
      }
      //check carrier incompatibility for an RDSC dispatch, except the "need to remove cone" reason
      if (reasonEnum != null && !CarrierIncompatibilityReason.NONE.equals(reasonEnum) && (inIsRDSCPlan && !CarrierIncompatibilityReason.RAIL_CONES_NEED_REMOVING.equals(reasonEnum))) {
          if (LOGGER.isInfoEnabled()) {	
					LOGGER.info(String.format("Container %s below RDSC slot %s has mounted rail cones", container.getEquipmentId(), inLocSlot ));				  
        }

        return false;
      }

    }

    //if no lower-tier container violates, return true
    return true;
  }

  /**
   * Checks that the CarrierIncompatibilityReason and RailConeStatus are valid for rail handling
   */
  protected boolean isWorkInstructionValidForRailHandling(@NotNull WorkInstruction inWorkInstruction)
  {
    // A missing unit is logged as an error and treated as valid, so the screening never blocks a
    // plan without a unit.
    IUnit unit = inWorkInstruction.getUnit();
    if(unit == null) {
      LOGGER.error(String.format("Skip work instruction rail handling screening as there is no unit associated with plan %s", inWorkInstruction.toLogString()));
      return true;
    }
    RailConeStatus railConeStatus = unit.getRailConeStatusEnum();
    // A null cone status fails, unlike the missing unit above.
    if(railConeStatus == null) {
      if (LOGGER.isTraceEnabled()){
        LOGGER.trace(String.format("Unit %s has no rail cone status", unit.getEquipmentId()));
      }
      return false;
    }
    // Only NO_CONES and UNKNOWN pass; any cone status that records cones present makes the unit
    // unfit for rail handling.
    if(!(RailConeStatus.NO_CONES.equals(railConeStatus) || RailConeStatus.UNKNOWN.equals(railConeStatus))) {
      if (LOGGER.isTraceEnabled()){
        LOGGER.trace(String.format("Unit %s has invalid rail cone status %s", unit.getEquipmentId(), railConeStatus.name()));
      }
      return false;
    }

    CarrierIncompatibilityReason carrierIncompatibilityReason = unit.getCarrierIncompatibilityReasonEnum();
    // A null carrier incompatibility fails; only the explicit NONE value passes the next test.
    if(carrierIncompatibilityReason == null) {
      if (LOGGER.isTraceEnabled()){
        LOGGER.trace(String.format("Unit %s has no carrier incompatibility", unit.getEquipmentId()));
      }
      return false;
    }
    if(!CarrierIncompatibilityReason.NONE.equals(carrierIncompatibilityReason)) {
      if (LOGGER.isTraceEnabled()){
        LOGGER.trace(String.format("Unit %s has invalid carrier incompatibility %s", unit.getEquipmentId(), carrierIncompatibilityReason.name()));
      }
      return false;
    }

    if (LOGGER.isTraceEnabled()){
      LOGGER.trace(String.format("Work Instruction %s is valid for rail handling", inWorkInstruction.toLogString()));
    }
    return true;
  }

  /**
   * Shared by every check; most rejection messages are written at trace level and guarded by
   * isTraceEnabled, so formatting costs nothing when tracing is off.
   */
  private static final Logger LOGGER = Logger.getLogger(AbstractJobListFilter.class);

  /**
   * Set only by init; isPromotedWorkInstructionOnJobList dereferences it.
   */
  private IWorkInstructionPromoter _promoter;

  /**
   * Set through setContext and read by nearly every check for the yard model, che zones, handlers
   * and parameters.
   */
  @NotNull
  private IEcn4Context _context;

  /**
   * Opaque value kept for subclasses and callers; this class only stores and returns it.
   */
  @Nullable
  private String _userParameter;

  /**
   * Set through setLocale and returned by getLocale; none of the checks in this class read it.
   */
  @NotNull
  private Locale _locale;
}
