/*
 * Models the load of a CHE trailer as a queue of work instructions and accepts a new instruction
 * only when its container length fits in the length capacity still free. The constructor fixes the
 * capacity from a chassis, from the CHE's maximum TEU, or from a default length. It then takes a
 * one-time snapshot of the CHE's current work assignment, split into carried and planned lists.
 * Instructions offered later go into a placed deque, which backs every inherited Queue operation.
 * offer() measures space against carried plus placed, while isOverCapacity() checks placed plus
 * planned.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ForwardingQueue;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.NominalLength;
import com.talbero.ecn4.model.impl.Teu;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;
import java.util.Queue;

import javax.measure.quantity.Length;
import javax.measure.unit.NonSI;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jscience.physics.amount.Amount;

public class CheTrailerPayload extends ForwardingQueue<WorkInstruction> {

  private static final Logger LOGGER = Logger.getLogger(CheTrailerPayload.class);

  /**
   * Without a chassis, the capacity comes from the CHE's maximum TEU.
   */
  public static CheTrailerPayload getInstanceBasedOnChe(@NotNull Che inChe, @NotNull IEcn4Context inContext) {
    return new CheTrailerPayload(inChe, null, inContext);
  }

  /**
   * A chassis length takes precedence over the CHE for capacity, but the CHE, which may be null,
   * still supplies the carried and planned work instructions.
   */
  public static CheTrailerPayload getInstanceBasedOnChassis(@NotNull Container inChassis, @Nullable Che inChe, @NotNull IEcn4Context
      inContext) {
    return new CheTrailerPayload(inChe, inChassis, inContext);
  }

  private CheTrailerPayload(@Nullable Che inChe, @Nullable Container inChassis, @NotNull IEcn4Context inContext) {
    _che = inChe;

    if (inChassis != null) {
      // Math.round turns the chassis length in feet into a whole number of feet, so 40.3 ft
      // becomes 40 ft.
      _capacityLength = Amount.valueOf(Math.round(inChassis.getNominalLength(inContext).getLengthInFeet()), NonSI.FOOT);
    } else if(_che != null) {
      // Capacity is one TEU length times the CHE's maximum TEU; a maximum of 2 gives twice the
      // TEU_1 length.
      _capacityLength = Teu.TEU_1.getLength().times(inChe.getMaximumTeu());
    } else {
      if(LOGGER.isDebugEnabled()) {
        LOGGER.debug("Calculating trailer payload with no chassis and no che, assuming capacity of 40 for chassis");
      }
      // With neither chassis nor CHE, the capacity falls back to the rounded length of
      // NominalLength.OTHER.
      _capacityLength = Amount.valueOf(Math.round(NominalLength.OTHER.getLengthInFeet()), NonSI.FOOT);
    }
    _context = inContext;

    if (_che != null) {
      _workAssignment = _che.getCurrentWorkAssignment(inContext);
      // A CHE with no current work assignment yields an empty list, so both the carried and
      // planned lists end up empty.
      List<WorkInstruction> workInstructions = _workAssignment != null ? _workAssignment.getWorkInstructions(inContext) : Lists.<WorkInstruction>
          newArrayList();

      // Lists.newArrayList copies the filtered view, so carried and planned are fixed when the
      // object is built and do not follow later changes to the move stage. Null entries are
      // dropped from both lists.
      _carried = Lists.newArrayList(Iterables.filter(workInstructions, new Predicate<WorkInstruction>() {
        @Override
        public boolean apply(@Nullable WorkInstruction inCandidate) {
          if (inCandidate == null) return false;
          WorkExecutionMoveStage executionMoveStage = inCandidate.getWorkExecution().getMoveStageEnum();
          assert executionMoveStage != null;
          // Instructions at CARRY_UNDERWAY or any later stage count as already on the trailer; the
          // planned filter below takes the stages before it.
          return executionMoveStage.isAfterOrEqual(WorkExecutionMoveStage.CARRY_UNDERWAY);
        }
      }));

      _planned = Lists.newArrayList(Iterables.filter(workInstructions, new Predicate<WorkInstruction>() {
        @Override
        public boolean apply(@Nullable WorkInstruction inCandidate) {
          if (inCandidate == null) {
            return false;
          }
          WorkExecutionMoveStage executionMoveStage = inCandidate.getWorkExecution().getMoveStageEnum();
          assert executionMoveStage != null;
          return executionMoveStage.isBefore(WorkExecutionMoveStage.CARRY_UNDERWAY);
        }
      }));
    } else {
      _workAssignment = null;
      // Without a CHE there are no carried or planned instructions, and getWorkAssignment()
      // returns null.
      _carried = Collections.emptyList();
      _planned = Collections.emptyList();
    }
  }

  @Override
  public boolean offer(@NotNull WorkInstruction inOfferedWorkInstruction) {

    // An instruction with no unit cannot be measured, so it is logged and rejected rather than
    // added.
    IUnit offeredUnit = inOfferedWorkInstruction.getUnit();
    if (offeredUnit == null) {
      LOGGER.error(String.format("%s has no associated unit", inOfferedWorkInstruction.toErrorString()));
      return false;
    }

    // The offered length is not rounded, unlike a chassis capacity, so the approximates check
    // below absorbs small differences.
    Amount<Length> offeredContainerLength = Amount.valueOf(offeredUnit.getNominalLength(_context).getLengthInFeet(), NonSI.FOOT);

    // The instruction's own key is excluded from the sum, so offering one that is already carried
    // or placed does not count its length twice.
    Amount<Length> existingLength = getLengthOfExistingContainersOnTrailer(inOfferedWorkInstruction);

    Amount<Length> remainingCapacityLength = _capacityLength.minus(existingLength);

    // Example: a capacity of 40 ft with 20 ft carried leaves 20 ft, so a 20 ft container is
    // accepted and a 40 ft container is rejected. A container exactly equal to the remaining space
    // passes, and one only approximately equal to it also passes.
    boolean offeredSuccessfully = !offeredContainerLength.isGreaterThan(remainingCapacityLength) || offeredContainerLength.approximates
        (remainingCapacityLength);

    if(!offeredSuccessfully && LOGGER.isInfoEnabled()) {
      LOGGER.info(String.format("%s could not be accepted by %s because accumulated Length is %s remaining length is %s container length is %s",
          inOfferedWorkInstruction.toLogString(), _che != null ? _che.toLogString() : null, existingLength.toText(),
          remainingCapacityLength.toText(), offeredContainerLength.toText()));
    }

    // The instruction is added to _placed only when it fits; a rejection returns false and does
    // not throw.
    return offeredSuccessfully && super.offer(inOfferedWorkInstruction);
  }


  /**
   * Sums the container lengths of every carried and placed instruction, skipping any whose key
   * equals that of the offered instruction.
   */
  @NotNull
  private Amount<Length> getLengthOfExistingContainersOnTrailer(@NotNull WorkInstruction inWorkInstruction) {
    Amount<Length> existingContainerLength = Amount.valueOf(0, NonSI.FOOT);

    for (WorkInstruction workInstruction : getPayload()) {
      if (workInstruction.equalsByKey(inWorkInstruction)) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("Do not consider %s as this is the offered WI", inWorkInstruction.toLogString()));
        }
        continue;
      }

      Amount<Length> lengthToAdd = Amount.valueOf(workInstruction.getContainer().getNominalLength(_context).getLengthInFeet(), NonSI.FOOT);
      existingContainerLength = existingContainerLength.plus(lengthToAdd);

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Added %s of length %s so new existing container length is %s",
            workInstruction.toLogString(), lengthToAdd, existingContainerLength));
      }
    }

    return existingContainerLength;
  }

  /**
   * Counts placed and planned instructions but not carried ones, and skips units that are missing
   * after logging an error. With a 40 ft capacity, 20 ft placed plus 20 ft planned makes 40 ft,
   * which is not over capacity. Adding another 20 ft planned makes 60 ft, which is over capacity.
   */
  public boolean isOverCapacity() {

    double capacityNominalLengthAccumulator = 0;
    for (WorkInstruction workInstruction : getPlacedPlannedPayload()) {
      IUnit unit = workInstruction.getUnit();
      if (unit == null) {
        LOGGER.error(String.format("%s does not point to a valid unit", workInstruction.toErrorString()));
        continue;
      }
      capacityNominalLengthAccumulator += unit.getNominalLength(_context).getLengthInFeet();
    }

    Amount<Length> accumulatedCapacityLength = Amount.valueOf(capacityNominalLengthAccumulator, NonSI.FOOT);

    return accumulatedCapacityLength.isGreaterThan(_capacityLength);
  }

  /**
   * This is a lazy view, so it always reflects the current contents of _placed; offer() uses it
   * for the length check.
   */
  @NotNull
  private Iterable<WorkInstruction> getPayload() {
    return Iterables.concat(_carried, _placed);
  }

  /**
   * This is also lazy, over placed and then planned; isOverCapacity() uses it.
   */
  @NotNull
  private Iterable<WorkInstruction> getPlacedPlannedPayload() {
    return Iterables.concat(_placed, _planned);
  }

  @Nullable
  public WorkAssignment getWorkAssignment() {
    return _workAssignment;
  }

  /**
   * Every Queue operation not overridden here goes straight to _placed. An inherited add()
   * therefore reaches the deque without passing the length check in offer().
   */
  @Override
  protected Queue<WorkInstruction> delegate() {
    return _placed;
  }

  @NotNull
  public Iterable<WorkInstruction> getPlanned() {
    return _planned;
  }

  /**
   * Returns an immutable snapshot of the planned instruction keys; duplicate keys collapse into a
   * single entry.
   */
  public ImmutableSet<IKeyHolder<WorkInstruction>> plannedKeysView() {
    return ImmutableSet.copyOf(Iterables.transform(getPlanned(), new Function<WorkInstruction, IKeyHolder<WorkInstruction>>() {
      @Override
      public IKeyHolder<WorkInstruction> apply(@NotNull WorkInstruction inWorkInstruction) {
        return inWorkInstruction.getKeyHolder();
      }
    }));
  }

  @NotNull
  public Che getChe() {
    return _che;
  }

  /**
   * Returns a snapshot of the placed keys as they stand at the time of the call; later offers do
   * not change a returned set.
   */
  public ImmutableSet<IKeyHolder<WorkInstruction>> placedKeysView() {
    return ImmutableSet.copyOf(Iterables.transform(_placed, new Function<WorkInstruction, IKeyHolder<WorkInstruction>>() {
      @Override
      public IKeyHolder<WorkInstruction> apply(@NotNull WorkInstruction inWorkInstruction) {
        return inWorkInstruction.getKeyHolder();
      }
    }));
  }

  public ImmutableSet<IKeyHolder<WorkInstruction>> carriedKeysView() {
    return ImmutableSet.copyOf(Iterables.transform(_carried, new Function<WorkInstruction, IKeyHolder<WorkInstruction>>() {
      @Override
      public IKeyHolder<WorkInstruction> apply(@NotNull WorkInstruction inWorkInstruction) {
        return inWorkInstruction.getKeyHolder();
      }
    }));
  }

  /**
   * _placed starts empty and is the only collection here that changes after construction;
   * ArrayDeque does not accept null elements.
   */
  private final Queue<WorkInstruction> _placed = new ArrayDeque<WorkInstruction>();
  private final IEcn4Context _context;
  private final Iterable<WorkInstruction> _carried;
  /**
   * The capacity is fixed at construction and is compared against in both offer() and
   * isOverCapacity().
   */
  private final Amount<Length> _capacityLength;
  private final Iterable<WorkInstruction> _planned;
  private final WorkAssignment _workAssignment;
  private final Che _che;

  /**
   * Besides the stored snapshots, this re-reads the work assignment's current instructions, so the
   * output can differ from the carried and planned lists. Its "carried underway" entry lists only
   * instructions exactly at CARRY_UNDERWAY, whereas _carried also includes later stages.
   */
  @Override
  public String toString() {
    return "CheTrailerPayload{" +
      "workAssignmentKey=" + (_workAssignment != null ? _workAssignment.getNaturalKey() : null) +
      ", _placed wi keys=" + placedKeysView() +
      ", _carried wi keys=" + Iterables.transform(_carried, new Function<WorkInstruction, IKeyHolder<WorkInstruction>>() {
      @Override
      public IKeyHolder<WorkInstruction> apply(@NotNull WorkInstruction inWorkInstruction) {
        return inWorkInstruction.getKeyHolder();
      }
    }) +
      ", _capacityLength=" + _capacityLength +
      ", _planned wi keys=" + Iterables.transform(_planned, new Function<WorkInstruction, IKeyHolder<WorkInstruction>>() {
      @Override
      public IKeyHolder<WorkInstruction> apply(@NotNull WorkInstruction inWorkInstruction) {
        return inWorkInstruction.getKeyHolder();
      }
    }) +
      ", _workAssignment key=" + (_workAssignment != null ? _workAssignment.getNaturalKey() : null) +
      ", current work instructions from WA=" + (_workAssignment != null ?
      Iterables.transform(_workAssignment.getWorkInstructions(_context), new Function<WorkInstruction, IKeyHolder<WorkInstruction>>() {
        @Override
        public IKeyHolder<WorkInstruction> apply(@NotNull WorkInstruction inWorkInstruction) {
          return inWorkInstruction.getKeyHolder();
        }
      })
      : Collections.emptySet()) +
      ", carried underway wi keys=" + (_workAssignment != null ?
      Iterables.transform(Iterables.filter(_workAssignment.getWorkInstructions(_context), new Predicate<WorkInstruction>() {
        @Override
        public boolean apply(@NotNull WorkInstruction inWorkInstruction) {
          return inWorkInstruction.getWorkExecution().getMoveStageEnum() == WorkExecutionMoveStage.CARRY_UNDERWAY;
        }
      }), new Function<WorkInstruction, IKeyHolder<WorkInstruction>>() {
        @Override
        public IKeyHolder<WorkInstruction> apply(@NotNull WorkInstruction inWorkInstruction) {
          return inWorkInstruction.getKeyHolder();
        }
      }) :
      Collections.emptySet()) +
      ", _che key=" + (_che != null ? _che.getNaturalKey() : null) +
      ", planned keys=" + plannedKeysView() +
      ", che key=" + (getChe() != null ? getChe().getNaturalKey() : null) +
      '}';
  }
}
