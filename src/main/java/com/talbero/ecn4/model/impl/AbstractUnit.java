package com.talbero.ecn4.model.impl;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.talbero.ecn4.Ecn4Context;
import com.talbero.ecn4.mapper.api.IEquipmentTypeFilter;
import com.talbero.ecn4.mapper.api.IEquipmentTypeMapper;
import com.talbero.ecn4.memory.impl.WorkInstructionByUnitIndexer;
import com.talbero.ecn4.model.api.IDataProvider;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.util.Ecn4MeasurementUtil;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.MultiComparator;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This base class provides common implementations for things like {@link #getEquipmentType(com.talbero.ecn4.model.api.IDataProvider)} for
 * both {@link com.talbero.ecn4.model.api.IContainer} and {@link com.talbero.ecn4.model.api.IChassis}.
 */
public abstract class AbstractUnit implements IUnit {

  /**
   * @return the first {@link WorkInstruction} that is not {@link WorkExecution#isComplete()}
   */
  @Nullable
  @Override
  public WorkInstruction getNextWorkInstruction(@NotNull IDataProvider inDataProvider) {
    final List<WorkInstruction> workInstructions = getWorkInstructionsByMoveStageAndMoveNumber(inDataProvider);
    for (WorkInstruction workInstruction : workInstructions) {
      final WorkExecution workExecution = workInstruction.getWorkExecution();
      if (!workExecution.isComplete()) {
        return workInstruction;
      }
    }

    return null;
  }

  /**
   * @return the last {@link WorkInstruction} as long as it is not {@link WorkExecution#isComplete()}
   */
  @Nullable
  @Override
  public WorkInstruction getActiveWorkInstruction(@NotNull IDataProvider inDataProvider) {
    final List<WorkInstruction> workInstructions = getWorkInstructionsByMoveStageAndMoveNumber(inDataProvider);
    if (!workInstructions.isEmpty()) {
      final WorkInstruction lastWorkInstruction = workInstructions.get(workInstructions.size() - 1);
      final WorkExecution workExecution = lastWorkInstruction.getWorkExecution();

      if (!workExecution.isComplete()) {
        return lastWorkInstruction;
      }
    }

    // There was a WorkInstruction and it is complete, or there was no WorkInstruction
    return null;
  }

  /**
   * @param inDataProvider Data provider.
   * @return The last work instruction by move stage and move number.
   */
  @Nullable
  @Override
  public WorkInstruction getLastWorkInstruction(@NotNull IDataProvider inDataProvider) {
    final List<WorkInstruction> workInstructions = getWorkInstructionsByMoveStageAndMoveNumber(inDataProvider);
    if(!workInstructions.isEmpty()) {
      return workInstructions.get(workInstructions.size() -1);
    }
    else {
      return null;
    }
  }

  /**
   * @return a list of all {@link WorkInstruction} sorted by:
   * <br> - Results of {@link WorkExecution#isComplete()} (non-complete before complete)
   * <br> - {@link WorkInstruction#getMoveStage()}
   * <br> - {@link WorkInstruction#getMoveNumber()}
   */
  @NotNull
  @Override
  public List<WorkInstruction> getWorkInstructionsByMoveStageAndMoveNumber(@NotNull IDataProvider inDataProvider) {
    final List<WorkInstruction> workInstructions = sortWorkInstructions(WI_COMPLETION_MULTI_COMPARATOR, inDataProvider);
    return workInstructions;
  }

  /**
   * @return a list of non-complete {@link WorkInstruction} sorted by:
   * <br> - {@link WorkInstruction#getMoveStage()}
   * <br> - {@link WorkInstruction#getMoveNumber()}
   */
  @NotNull
  @Override
  public List<WorkInstruction> getActiveWorkInstructionsByMoveStageAndMoveNumber(@NotNull IDataProvider inDataProvider) {
    final List<WorkInstruction> workInstructions = getWorkInstructionsByMoveStageAndMoveNumber(inDataProvider);

    // return a subset of the input
    return ImmutableList.copyOf(Iterables.filter(workInstructions, FILTER_NON_COMPLETE));
  }

  /**
   * @return a list of {@link WorkInstruction} sorted by {@link WorkInstruction#getMoveNumber()}.
   */
  @NotNull
  @Override
  public List<WorkInstruction> getWorkInstructionsByMoveNumber(@NotNull IDataProvider inDataProvider) {
    final List<WorkInstruction> workInstructions = sortWorkInstructions(WorkInstructionComparators.COMPARE_BY_MOVE_NUMBER, inDataProvider);
    return workInstructions;
  }

  /**
   * @return a list of {@link WorkInstruction} sorted by:
   * <br> - {@link WorkInstruction#getMoveStage()} (reverse order)
   * <br> - {@link WorkInstruction#getMoveNumber()}
   */
  @NotNull
  @Override
  public List<WorkInstruction> getWorkInstructionsByReverseMoveStage(@NotNull IDataProvider inDataProvider) {
    final List<WorkInstruction> workInstructions = sortWorkInstructions(WorkInstructionComparators.COMPARE_BY_REVERSE_MOVE_STAGE_THEN_MOVE_NUMBER, inDataProvider);
    return workInstructions;
  }

  /**
   * @return all the {@link WorkInstruction} from the memory image sorted with the given {@code inComparator}
   */
  @NotNull
  private List<WorkInstruction> sortWorkInstructions(@NotNull Comparator<WorkInstruction> inComparator, @NotNull IDataProvider inDataProvider) {
    Ecn4Context context = (Ecn4Context) inDataProvider;
    final WorkInstructionByUnitIndexer workInstructionByUnitIndexer = (WorkInstructionByUnitIndexer) context.getIndexer("WorkInstructionByUnit");
    final List<WorkInstruction> workInstructions = workInstructionByUnitIndexer.getDomainObjects(getKey());
    Collections.sort(workInstructions, inComparator);

    return workInstructions;
  }


  /**
   * Gets the {@link EquipmentType} for this {@link IUnit}.
   *
   * @return Will return a valid {@link EquipmentType} or {@code null} if there was some error.
   */
  @Nullable
  @Override
  public EquipmentType getEquipmentType(@NotNull IDataProvider inDataProvider) {
    final String thisUnitEquipmentType = getEquipmentType();
    if (StringUtils.isBlank(thisUnitEquipmentType)) {
      LOGGER.error(String.format("%s has blank equipment type - returning null eqtp", toErrorString()));
      return null;
    }

    final IEquipmentTypeMapper equipmentTypeMapper = inDataProvider.getEquipmentTypeMapper();
    final EquipmentType returnEquipmentType = equipmentTypeMapper.getFirstByFilter(new IEquipmentTypeFilter() {
      @Override
      public boolean accept(EquipmentType inCandidate) {
        if (inCandidate == null) {
          return false;
        }
        else {
          final String candidateEquipmentType = inCandidate.getReferenceCode();

          //this can be case sensitive and still produce valid results as long as we are sure that
          // all the upper and lower cases of the reference id who has the right value are covered
          return StringUtils.equals(candidateEquipmentType, thisUnitEquipmentType.trim());
        }
      }
    });

    if (returnEquipmentType == null) {
      LOGGER.error(String.format("Could not find equipment type %s for %s has blank equipment type - returning null eqtp", thisUnitEquipmentType, toErrorString()));
    }

    return returnEquipmentType;
  }

  /**
   * Gets the {@link NominalLength} for this unit.
   *
   * @return Will return a valid {@link NominalLength} or {@link NominalLength#OTHER} if there was some error.
   */
  @NotNull
  @Override
  public NominalLength getNominalLength(@NotNull IDataProvider inDataProvider) {
    EquipmentType equipmentType = getEquipmentType(inDataProvider);
    if (equipmentType == null) {
      return NominalLength.OTHER;
    }

    final String lengthString = equipmentType.getLength();
    if (StringUtils.isBlank(lengthString)) {
      // EQTYP does not have a Length set.
      LOGGER.error(String.format("Unable to convert absolute length to nominal length for type >%s< for >%s<" +
          " because the absolute length is empty",
          equipmentType.toErrorString(), toLogString()));
      return NominalLength.OTHER;
    }

    final double lengthInFeet;
    try {
      lengthInFeet = Ecn4MeasurementUtil.convertContainerLengthtToFeet(lengthString);
    } catch (Exception e) {
      LOGGER.error(Ecn4Util.buildErrorMessage(String.format("Unable to convert absolute length >%s< to nominal length for type >%s< for >%s<", lengthString, equipmentType.toString(), toLogString()), e), e);
      return NominalLength.OTHER;
    }

    final NominalLength nominalLength = NominalLength.getByLength(lengthInFeet, NominalLength.OTHER);
    return nominalLength;
  }

  /**
   * 20 and 24 foot units count as 1 TEU. Every other length, including OTHER, counts as 2. Passing
   * null throws NullPointerException in the switch.
   */
  public long getTEUBasedOnLength( NominalLength inNominalLength) {
    Long lenValue;
    switch (inNominalLength) {
      case NOM20:
      case NOM24:
        lenValue = 1L;
        break;
      default:
        lenValue = 2L;
    }
    return lenValue;
  }
  /**
   * Gets the {@link NominalHeight} for this unit.
   *
   * @return Will return a valid {@link NominalHeight} or {@link NominalHeight#OTHER} if there was some error.
   */
  @NotNull
  public NominalHeight getNominalHeight(@NotNull IDataProvider inDataProvider) {
    final EquipmentType equipmentType = getEquipmentType(inDataProvider);
    if (equipmentType == null) {
      return NominalHeight.OTHER;
    }

    final double heightInMillis;
    // A null or bad height is reported by the converter throwing, and the catch turns that into
    // OTHER.
    try {
      final String heightString = equipmentType.getHeight();
      heightInMillis = Ecn4MeasurementUtil.convertContainerHeightToMm(heightString);
    } catch (Exception e) {
      LOGGER.error(Ecn4Util.buildErrorMessage("Unable to convert absolute height to nominal height for " + toLogString(), e), e);
      return NominalHeight.OTHER;
    }

    final NominalHeight nominalHeight = NominalHeight.getByHeight(heightInMillis, NominalHeight.OTHER);
    return nominalHeight;
  }

  /**
   * @return The ISO group of the {@link IUnit}'s equipment type, or an empty string if there is none.
   */
  @NotNull
  @Override
  public String getISOGroup(@NotNull IDataProvider inDataProvider) {
    final EquipmentType equipmentType = getEquipmentType(inDataProvider);
    final String isoGroup = equipmentType != null ? equipmentType.getISOGroup() : null;

    return isoGroup != null ? isoGroup : "";
  }

  @Override
  public boolean equalsByKeyUnit(@Nullable IUnit inOther) {
    final Long thisKey = getKey();
    return inOther != null && thisKey != null && thisKey.equals(inOther.getKey());
  }

  /**
   * Exact class match, so a subclass of Container gives false.
   */
  @Override
  public boolean isAContainer() {
    final Class<? extends IDomainObject> domainObjectClass = getClass();
    return domainObjectClass.equals(Container.class);
  }

  /**
   * The completion comparator runs first, and move number is used only to order instructions with
   * the same completion state.
   */
  @NotNull
  private static final MultiComparator<WorkInstruction>
      WI_COMPLETION_MULTI_COMPARATOR = new MultiComparator<WorkInstruction>(Arrays.<Comparator<WorkInstruction>>asList(
      WorkInstructionComparators.COMPARE_BY_COMPLETION, WorkInstructionComparators.COMPARE_BY_MOVE_NUMBER));

  /**
   * Treats null entries as complete so they are dropped; a null WorkExecution throws
   * NullPointerException.
   */
  private static final Predicate<WorkInstruction> FILTER_NON_COMPLETE = new Predicate<WorkInstruction>() {
    @Override
    public boolean apply(@Nullable WorkInstruction inWorkInstruction) {
      if (inWorkInstruction == null) {
        return false;
      }

      final WorkExecution workExecution = inWorkInstruction.getWorkExecution();
      return !workExecution.isComplete();
    }
  };

  private static final Logger LOGGER = Logger.getLogger(AbstractUnit.class);


}
