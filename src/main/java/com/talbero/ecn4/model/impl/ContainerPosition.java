/*
 * Holds one container location and remembers the value each location setter last replaced, so
 * `isContainerMoved` can compare the current location type, id, slot, orientation and PDS
 * coordinates with the previous ones. The factory in this package fills an instance through those
 * same setters, so each decode from an `XpsObject` shifts the earlier values into the `_previous*`
 * fields. The class also carries the movement, geodetic position, work assignment key and planned
 * carriage position. It asks the context's yard model whether the slot is a vessel transfer zone
 * or belongs to a TIP logical block. Its natural key and entity name are both the string form of
 * the numeric key.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.community.bento.datatypes.Point3D;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.api.IContainerPosition;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.api.TransferZoneKind;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlock;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;

import net.jcip.annotations.NotThreadSafe;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The setters and `isContainerMoved` read and write the previous-value fields without any locking,
 * so an instance is meant to be used by one thread at a time.
 */
@NotThreadSafe
public class ContainerPosition
    extends AbstractContainerPosition
    implements IContainerPosition {

    /**
     * Protected no-arg constructor; instances are created by the factory.
     */
    protected ContainerPosition() {}

    @Override
    @NotNull
    String computeEntityName() {
        // The entity name is the natural key's value, which is `getKey().toString()`. The
        // factory's `asXpsObject` writes this into `_entityName` just before serialising.
        return getNaturalKey().value();
    }

    @Override
    public void setLocType(Character inLocType) {
        // The old value is captured before the superclass setter runs, so each call shifts one
        // generation: `setLocType('Y')` followed by `setLocType('V')` leaves previous `'Y'` and
        // current `'V'`. Setting the same value twice makes previous equal current, and that field
        // then counts as unmoved.
        _previousLocType = getLocType();
        super.setLocType(inLocType);
    }

    @Override
    public void setLocId(String inLocId) {
        _previousLocId = getLocId();
        super.setLocId(inLocId);
    }

    @Override
    public void setLocSlot(String inLocSlot) {
        _previousLocSlot = getLocSlot();
        super.setLocSlot(inLocSlot);
    }

    @Override
    public void setLocOrientation(Long inLocOrientation) {
        _previousLocOrientation = getLocOrientation();
        super.setLocOrientation(inLocOrientation);
    }

    @Override
    public void setLocPdsCoordinates(Point3D inLocPdsCoordinates) {
        // The coordinates follow the same previous-then-current shift as the other four location
        // setters.
        _previouslocPdsCoordinates = getLocPdsCoordinates();
        super.setLocPdsCoordinates(inLocPdsCoordinates);
    }

    public boolean isContainerMoved() {
        Point3D locPdsCoordinates = getLocPdsCoordinates();
        // Each field counts as changed when previous and current differ, with nulls handled
        // explicitly: null to null is unchanged, and null to a value is a change. Coordinates are
        // the exception. A null previous counts as a move only when the new point is not (0,0,0),
        // so a first decode with origin coordinates reports no move. A non-null previous is
        // compared with `Point3D.equals`, so a real point followed by the origin does count as a
        // move.
        boolean hasMoved = (getPreviousLocType() == null ? getLocType() != null : !getPreviousLocType().equals(getLocType()))
            || (getPreviousLocId() == null ? getLocId() != null : !getPreviousLocId().equals(getLocId()))
            || (getPreviousLocSlot() == null ? getLocSlot() != null : !getPreviousLocSlot().equals(getLocSlot()))
            || (getPreviousLocOrientation() == null ? getLocOrientation() != null : !getPreviousLocOrientation().equals(
            getLocOrientation()))
            || (getPreviouslocPdsCoordinates() == null ? locPdsCoordinates != null && !isCartesianOrigin(locPdsCoordinates) : !getPreviouslocPdsCoordinates().equals(
            locPdsCoordinates));

        // The guard avoids building the long format string when debug is off. The last argument is
        // null rather than false when there are no current coordinates.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(
                String.format(
                    "%s isContainerMoved ? LocType %c-->%c, LocId %s-->%s, LocSlot %s-->%s, LocOrientation %d-->%d, 3D Coordinates %s-->%s, isCartesianOrigin() -->%s",
                    hasMoved ? "Has moved" : "Has NOT moved",
                    getPreviousLocType(),
                    getLocType(),
                    getPreviousLocId(),
                    getLocId(),
                    getPreviousLocSlot(),
                    getLocSlot(),
                    getPreviousLocOrientation(),
                    getLocOrientation(),
                    getPreviouslocPdsCoordinates() != null ? getPreviouslocPdsCoordinates().toString() : null,
                    locPdsCoordinates != null ? locPdsCoordinates.toString() : null,
                    locPdsCoordinates != null ? isCartesianOrigin(locPdsCoordinates) : null
                )
            );
        }

        return hasMoved;
    }


    /**
     * @param inContext
     * @return true if the slot is a QC transfer zone.
     */
    public Boolean isInQCTransferZone(@NotNull final IEcn4Context inContext) {
        // The yard lookup runs inside a read action from the context. When the context has no yard
        // model, `run` sets no result value.
        AbstractAction<TransferZoneKind> action = new AbstractReadAction<TransferZoneKind>(inContext) {
            @Override
            protected void run(ActionResult<TransferZoneKind> inResult) {
                IXpsYardModel theYard = inContext.getStorageIndexManager().getYardModel();
                if (theYard != null) {
                    TransferZoneKind transferZoneKind = theYard.getTransferZoneKind(getLocSlot());
                    inResult.setResultValue(transferZoneKind);
                }
            }
        };

        TransferZoneKind transferZoneKind = action.execute().getResultValue();
        // Only `TransferZoneKind.VESSEL` counts as a QC transfer zone. Any other kind, or no kind
        // at all, gives false, so the boxed result is never null.
        return (transferZoneKind != null && transferZoneKind.equals(TransferZoneKind.VESSEL));

    }

    @Override
    @NotNull
    public ContainerPositionNaturalKey getNaturalKey() {
        // A new key object is built from the numeric key's string on every call. The factory sets
        // `_key` reflectively, so this works only after creation through the factory.
        return ContainerPositionNaturalKey.get(getKey().toString());
    }


    @Override
    @Nullable
    public ContainerMovement getMovement() {
        return _movement;
    }

    public void setMovement(@Nullable ContainerMovement inMovement) {
        _movement = inMovement;
    }

    public void setGeodeticPosition(@Nullable Point3D inPosition) {
        _geodeticPosition = inPosition;
    }
    
    @Override
	public Point3D getGeodeticPosition()
	{
		return _geodeticPosition;
	}
    @Override
    @Nullable
    public Character getPreviousLocType() {
        return _previousLocType;
    }

    @Override
    @Nullable
    public String getPreviousLocId() {
        return _previousLocId;
    }

    @Override
    @Nullable
    public String getPreviousLocSlot() {
        return _previousLocSlot;
    }

    @Override
    @Nullable
    public Long getPreviousLocOrientation() {
        return _previousLocOrientation;
    }

    @Override
    @Nullable
    public Point3D getPreviouslocPdsCoordinates() {
        return _previouslocPdsCoordinates;
    }

    public void setWorkAsssignmentPkey(@Nullable Long inWorkAssignmentPKey) {
        _workAssignmentPKey = inWorkAssignmentPKey;
    }

    public Long getGroupId() {
        // The work assignment primary key doubles as the group id only when it is positive. For
        // example, 42 gives 42, while null, 0 or -5 all give the default 0.
        if (_workAssignmentPKey != null && _workAssignmentPKey > 0) {
            return _workAssignmentPKey;
        }
        // default Group Id
        return 0L;
    }

    @NotNull
    public String logLocFields() {
        // Produces a one-line dump of the current location fields for logging. `String.format`
        // prints "null" for a null argument under `%c`, `%d` or `%s`.
        String logString = String.format("LocType >%c< LocId >%s<, LocSlot >%s< LocOrientation >%d<, 3D Co\u00f6rdinates >%s<",
            getLocType(),
            getLocId(),
            getLocSlot(),
            getLocOrientation(),
            getLocPdsCoordinates() != null ? getLocPdsCoordinates().toString() : null
        );
        return logString;
    }

    private boolean isCartesianOrigin(Point3D inLocPdsCoordinates) {
        if (inLocPdsCoordinates != null) {
            try {
                // Copies x, y and z into a fresh point and tests all three against 0.0. A
                // `NumberFormatException` is logged and falls through to false, as does a null
                // point.
                Point3D cartesianPos = new Point3D(
                    inLocPdsCoordinates.getX(),
                    inLocPdsCoordinates.getY(),
                    inLocPdsCoordinates.getZ()
                );
                // In Java `-0.0 == 0.0` is true, so a point such as (-0.0, 0, 0) also counts as
                // the origin.
                return (cartesianPos.getX() == 0.0 && cartesianPos.getY() == 0.0 && cartesianPos.getZ() == 0.0);
            } catch (NumberFormatException e) {
                LOGGER.error(Ecn4Util.buildErrorMessage("Cartesian position error ", e), e);
            }
        }
        // Default value
        return false;
    }


    @Nullable
    private ContainerMovement _movement;
    //Previous location values, used to detect whether the container has moved
    private @Nullable Character _previousLocType;
    private @Nullable String _previousLocId;
    private @Nullable String _previousLocSlot;
    private @Nullable Long _previousLocOrientation;
    private @Nullable Point3D _previouslocPdsCoordinates;

    @Nullable
    private Point3D _geodeticPosition;
    /**
     * This is the source of `getGroupId`; it is set through `setWorkAsssignmentPkey`.
     */
    @Nullable
    private Long _workAssignmentPKey;

    @Nullable
    private String _plannedPositionOnCarriage;

    private static final Logger LOGGER = Logger.getLogger(ContainerPosition.class);

    //__________________________________________________________________________

    /**
     * @param inContext
     * @return true if the slot's bin is a TIP logical block.
     */
    public boolean isTIP(@NotNull final IEcn4Context inContext) {
        // A missing yard model is logged as an error and treated as not TIP. A bin that is not an
        // `XpsLogicalBlock`, including a null bin, also gives false. Only a purpose string equal
        // to TIP's name gives true, and a null purpose gives false because `equals` is called on
        // the TIP name.
        IXpsYardModel theYard = inContext.getStorageIndexManager().getYardModel();
        if (theYard == null) {
            LOGGER.error("There is no yard model in the context");
            return false;
        }
        IXpsYardBin bin = theYard.getBinFromSlot(getLocSlot());
        if (!(bin instanceof XpsLogicalBlock)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Bin for %s is not a logical block - assume not a flip", getLocSlot()));
            }
            return false;
        } else {
            String logiclBlockPurpose = ((XpsLogicalBlock) bin).getLogicalBlockPurpose();
            if (XpsLogicalBlockPurpose.TIP.getName().equals(logiclBlockPurpose)) {
                if (LOGGER.isTraceEnabled())
                    LOGGER.trace("Assume place on Road truck for TIP logical block");
                return true;
            }
        }
        return false;
    }

    @Nullable
    public String getPlannedPositionOnCarriage() {
        return _plannedPositionOnCarriage;
    }

    public void setPlannedPositionOnCarriage(@Nullable String inPlannedPositionOnCarriage) {
        // The planned carriage position is only stored here; the factory neither reads nor writes
        // it.
        _plannedPositionOnCarriage = inPlannedPositionOnCarriage;
    }

}
