package com.talbero.ecn4.model.impl;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract base class for all vessel operations.
 */
public abstract class AbstractVesselOperation {

  @NotNull
  private final CheNaturalKey _crane;
  @NotNull
  private final String _type;
  @NotNull
  private final String _vesselRef;
  /**
   * This field is marked not-null, but the constructor accepts a null vessel reference and stores
   * it as is, so vesselRef() can return null.
   */
  @NotNull
  private final String _scope;
  @NotNull
  private final String _user;
  @NotNull
  private final String _description;
  @NotNull
  private final List<Operation> _operations;

  /**
   * Create it with the given values.
   *
   * @param inCrane       Crane performing the operation.
   * @param inType        Type of operation.
   * @param inVesselRef   Unique vessel reference.
   * @param inScope       Scope.
   * @param inUser        User.
   * @param inDescription Description.
   */
  protected AbstractVesselOperation(
      @NotNull final CheNaturalKey inCrane,
      @NotNull final String inType,
      @Nullable final String inVesselRef,
      @NotNull final String inScope,
      @NotNull final String inUser,
      @NotNull final String inDescription
  ) {
    _crane = inCrane;
    _type = inType;
    _vesselRef = inVesselRef;
    _scope = inScope;
    _user = inUser;
    _description = inDescription;
    // The list stays private and can only grow through addOperation; operations() hands out
    // immutable copies.
    _operations = new ArrayList<Operation>();
  }

  @NotNull
  public CheNaturalKey crane() {
    return _crane;
  }

  @NotNull
  public String type() {
    return _type;
  }

  @NotNull
  public String vesselRef() {
    return _vesselRef;
  }

  @NotNull
  public String scope() {
    return _scope;
  }

  @NotNull
  public String user() {
    return _user;
  }

  @NotNull
  public String description() {
    return _description;
  }

  /**
   * Returns a snapshot, so operations added later do not show in a list already returned.
   */
  @NotNull
  public List<Operation> operations() {
    return ImmutableList.copyOf(_operations);
  }

  /**
   * Duplicates are kept and the list keeps the order operations were added.
   */
  public void addOperation(@NotNull final Operation inOperation) {
    _operations.add(inOperation);
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this)
        .append("_crane", _crane)
        .append("_type", _type)
        .append("_vesselRef", _vesselRef)
        .append("_scope", _scope)
        .append("_user", _user)
        .append("_description", _description)
        .append("_operations", _operations)
        .toString();
  }

  /**
   * POJO structure to represent the operation within a vessel operation.
   */
  public static final class Operation {

    @NotNull
    private final ContainerNaturalKey _container;
    @Nullable
    private final String _lane;
    @NotNull
    private final Character _locType;
    @NotNull
    private final String _locId;
    @Nullable
    private final String _locSlot;
    @Nullable
    private final CheNaturalKey _che;

    /**
     * Create a new operation for a vessel operation.
     *
     * @param inContainer Container being moved.
     * @param inChe       CHE performing the move.
     * @param inLane      Lane for carrier moves (optional)
     * @param inLocId     Origin Location ID.
     * @param inLocType   Location type (mapped from {@link com.talbero.ecn4.model.api.ILocPosition#getLocType()}).
     * @param inLocSlot   Slot within location (optional).
     * @return AbstractVesselOperation.Operation instance.
     */
    @NotNull
    public static Operation create(
        @NotNull ContainerNaturalKey inContainer,
        @Nullable CheNaturalKey inChe,
        final @Nullable String inLane,
        @NotNull String inLocId,
        final @NotNull Character inLocType,
        @Nullable String inLocSlot
    ) {
      return new Operation(inContainer, inChe, inLane, inLocId, inLocType, inLocSlot);
    }

    private Operation(
        @NotNull ContainerNaturalKey inContainer,
        @Nullable CheNaturalKey inChe,
        @Nullable String inLane,
        @NotNull String inLocId,
        @NotNull Character inLocType,
        @Nullable String inLocSlot
    ) {
      _container = inContainer;
      _che = inChe;
      _lane = inLane;
      _locId = inLocId;
      _locType = inLocType;
      _locSlot = inLocSlot;
    }

    @NotNull
    public ContainerNaturalKey container() {
      return _container;
    }

    @Nullable
    public CheNaturalKey che() {
      return _che;
    }

    @Nullable
    public String lane() {
      return _lane;
    }

    @NotNull
    public String locId() {
      return _locId;
    }

    /**
     * Passing a null location type to create throws NullPointerException only when this method or
     * toString is called, not at creation.
     */
    @NotNull
    public String locType() {
      return _locType.toString();
    }

    @Nullable
    public String locSlot() {
      return _locSlot;
    }

    @Override
    public String toString() {
      return new ToStringBuilder(this)
          .append("_container", _container)
          .append("_che", _che)
          .append("_lane", _lane)
          .append("_locType", _locType.toString())
          .append("_locId", _locId)
          .append("_locSlot", _locSlot)
          .toString();
    }
  }
}
