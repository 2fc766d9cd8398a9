/*
 * Gives null-tolerant read access to a parsed incoming XmlRdtMessage by walking from the message
 * to its CHE element and from there to the user, pool, job list, units, containers, positions,
 * work instructions and truck. Nothing is cached: each accessor reads through the wrapped message
 * on every call. A missing CHE gives null for single values and an empty list for collections, so
 * callers can chain calls without checking each level for null. Several methods turn raw
 * identifiers into natural keys or key holders, or turn Y/N flag strings into HasTrailer values or
 * booleans.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.api.LocOrientation;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.TbdUnitNaturalKey;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.forms.XmlRdtPositionFormatType;
import com.talbero.xpscache.constants.HasTrailer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *
 * Описываем входящее сообщение
 *
 */
public final class XmlRdtMessageWrapper {
    /**
     * The only state of the wrapper; it is set once by the constructor and never replaced.
     */
    @NotNull
    private final XmlRdtMessage _message;

    public XmlRdtMessageWrapper(@NotNull XmlRdtMessage inMessage) {
        _message = inMessage;
    }

    @NotNull
    public XmlRdtMessage getMessage() {
        return _message;
    }

    @Nullable
    public XmlRdtChe getChe() {
        XmlRdtChe xmlRdtChe = _message.getChe();
        return xmlRdtChe;
    }

    /**
     * Returns null when the message has no CHE; otherwise returns whatever the CHE gives for its
     * user.
     */
    @Nullable
    public XmlRdtUser getUser() {
        XmlRdtChe xmlRdtChe = getChe();
        if (xmlRdtChe == null) {
            return null;
        }
        XmlRdtUser xmlRdtUser = xmlRdtChe.getUser();
        return xmlRdtUser;
    }

    /**
     * Goes three levels deep (message, CHE, user, pool), and a missing level at any point gives
     * null.
     */
    @Nullable
    public XmlRdtPool getPool() {
        XmlRdtUser xmlRdtUser = getUser();
        if (xmlRdtUser == null) {
            return null;
        }
        XmlRdtPool xmlRdtPool = xmlRdtUser.getPool();
        return xmlRdtPool;
    }

    @Nullable
    public XmlRdtJobList getJobList() {
        XmlRdtChe xmlRdtChe = getChe();
        if (xmlRdtChe == null) {
            return null;
        }
        XmlRdtJobList xmlRdtJobList = xmlRdtChe.getJobList();
        return xmlRdtJobList;
    }

    /**
     * Only the first CHE position counts. No positions, or a first position without a door
     * direction, gives null; otherwise the direction's XmlRdt string goes through
     * LocOrientation.fromString.
     */
    @Nullable
    public LocOrientation getFirstLocOrientation() {
        List<XmlRdtPosition> chePositionList = getChePositions();

        XmlRdtPosition xmlRdtPosition = chePositionList.size() > 0 ? chePositionList.get(0) : null;
        XmlRdtDoorDirection xmlRdtDoorDirection = xmlRdtPosition != null ? xmlRdtPosition.getDoorDirection() : null;

        return xmlRdtDoorDirection != null ? LocOrientation.fromString(xmlRdtDoorDirection.getXmlRdtString()) : null;
    }

    /**
     * With a CHE present, the wrapper hands on the list the CHE returns without copying it;
     * without a CHE it returns an empty list from Collections. The list getters below follow the
     * same pattern.
     */
    @NotNull
    public List<XmlRdtUnit> getUnits() {
        XmlRdtChe xmlRdtChe = getChe();
        if (xmlRdtChe == null) {
            return Collections.<XmlRdtUnit>emptyList();
        } else {
            return xmlRdtChe.getUnits();
        }
    }

    @NotNull
    public List<XmlRdtContainer> getContainers() {
        XmlRdtChe xmlRdtChe = getChe();
        if (xmlRdtChe == null) {
            return Collections.<XmlRdtContainer>emptyList();
        } else {
            return xmlRdtChe.getContainers();
        }
    }

    @NotNull
    public List<XmlRdtTbdUnit> getTbdUnits() {
        XmlRdtChe xmlRdtChe = getChe();
        if (xmlRdtChe == null) {
            return Collections.<XmlRdtTbdUnit>emptyList();
        } else {
            return xmlRdtChe.getTbdUnits();
        }
    }

    /**
     * Reads the single TBD unit the CHE exposes, apart from the getTbdUnits list; in this class
     * only getTbdUnitId uses it.
     */
    @Nullable
    private XmlRdtTbdUnit getTbdUnit() {
        XmlRdtChe xmlRdtChe = getChe();
        if (xmlRdtChe == null) {
            return null;
        } else {
            return xmlRdtChe.getTbdUnit();
        }
    }

    @NotNull
    public List<XmlRdtWorkInstruction> getWorkInstructions() {
        XmlRdtChe xmlRdtChe = getChe();
        if (xmlRdtChe == null) {
            return Collections.<XmlRdtWorkInstruction>emptyList();
        } else {
            return xmlRdtChe.getWorkInstructions();
        }
    }

    @NotNull
    public List<XmlRdtPosition> getChePositions() {
        XmlRdtChe xmlRdtChe = getChe();
        if (xmlRdtChe == null) {
            return Collections.<XmlRdtPosition>emptyList();
        } else {
            return xmlRdtChe.getPositions();
        }
    }

    /**
     * Read from the message itself rather than the CHE, so it works even when the CHE element is
     * missing.
     */
    @Nullable
    public String getFormId() {
        XmlRdtMessage xmlRdtMessage = getMessage();
        return xmlRdtMessage.getFormId();
    }

    /**
     * Maps each container's equipment ID to a ContainerNaturalKey, one per container in list
     * order, so duplicate containers give duplicate keys. An empty container list returns at once
     * without building an ArrayList.
     */
    @NotNull
    public List<ContainerNaturalKey> getContainerIds() {
        List<XmlRdtContainer> xmlRdtContainers = getContainers();
        if (xmlRdtContainers.isEmpty()) {
            return Collections.emptyList();
        }

        List<ContainerNaturalKey> containerIds = new ArrayList<>();
        for (XmlRdtContainer xmlRdtContainer : xmlRdtContainers) {
            ContainerNaturalKey containerId = ContainerNaturalKey.get(xmlRdtContainer.getEquipmentId());
            containerIds.add(containerId);
        }

        return containerIds;
    }

    /**
     * Same mapping as getContainerIds, applied to TBD units and producing TbdUnitNaturalKey
     * values.
     */
    @NotNull
    public List<TbdUnitNaturalKey> getTbdUnitIds() {
        List<XmlRdtTbdUnit> xmlRdtTbds = getTbdUnits();
        if (xmlRdtTbds.isEmpty()) {
            return Collections.emptyList();
        }

        List<TbdUnitNaturalKey> tbdUnitIds = new ArrayList<>();
        for (XmlRdtTbdUnit xmlRdtTbd : xmlRdtTbds) {
            TbdUnitNaturalKey unitId = TbdUnitNaturalKey.get(xmlRdtTbd.getEquipmentId());
            tbdUnitIds.add(unitId);
        }

        return tbdUnitIds;
    }

    @Nullable
    public TbdUnitNaturalKey getTbdUnitId() {
        XmlRdtTbdUnit xmlRdtTbd = getTbdUnit();
        if (xmlRdtTbd == null) {
            return null;
        }

        return TbdUnitNaturalKey.get(xmlRdtTbd.getEquipmentId());
    }


    /**
     * Wraps each work instruction's ID in a WorkInstructionKeyHolder, keeping the message order
     * and one entry per instruction.
     */
    @NotNull
    public List<IKeyHolder<WorkInstruction>> getWorkInstructionKeyHolders() {
        List<XmlRdtWorkInstruction> xmlRdtWorkInstructions = getWorkInstructions();
        if (xmlRdtWorkInstructions.isEmpty()) {
            return Collections.<IKeyHolder<WorkInstruction>>emptyList();
        }

        List<IKeyHolder<WorkInstruction>> workInstructionIds = new ArrayList<>();
        for (XmlRdtWorkInstruction xmlRdtWorkInstruction : xmlRdtWorkInstructions) {
            IKeyHolder<WorkInstruction> workInstructionId = WorkInstructionKeyHolder.get(xmlRdtWorkInstruction.getWorkInstructionId());
            workInstructionIds.add(workInstructionId);
        }

        return workInstructionIds;
    }

    @Nullable
    public CheNaturalKey getCheName() {
        XmlRdtChe xmlRdtChe = getChe();
        if (xmlRdtChe == null) {
            return null;
        } else {
            return xmlRdtChe.getCheId();
        }
    }

    /**
     * This getter and the three after it pass the CHE value straight through and return null when
     * there is no CHE.
     */
    @Nullable
    public Locale getLocale() {
        XmlRdtChe xmlRdtChe = getChe();
        return xmlRdtChe == null ? null : xmlRdtChe.getLocale();
    }

    @Nullable
    public XmlRdtActionType getActionEnum() {
        XmlRdtChe xmlRdtChe = getChe();
        return xmlRdtChe == null ? null : xmlRdtChe.getActionEnum();
    }

    @Nullable
    public String getSpreaderPosition() {
        XmlRdtChe xmlRdtChe = getChe();
        return xmlRdtChe == null ? null : xmlRdtChe.getSpreaderPosition();
    }

    @Nullable
    public XmlRdtSposType getSpreaderPositionEnum() {
        XmlRdtChe xmlRdtChe = getChe();
        return xmlRdtChe == null ? null : xmlRdtChe.getSpreaderPositionEnum();
    }

    /**
     * Reads the has-trailer string case-insensitively. Null or empty gives UNKNOWN, Y gives
     * HAS_A_TRAILER and N gives DOES_NOT_HAVE_TRAILER. Any other text counts as a trailer
     * identifier and gives HAS_SPECIFIC_TRAILER; for example "T12" lands in the last branch.
     */
    @NotNull
    public HasTrailer getHasTrailer() {

        String hasTrailerString = getHasTrailerString();

        if (hasTrailerString == null || hasTrailerString.isEmpty()) {
            return HasTrailer.UNKNOWN;
        }
        if ("Y".equalsIgnoreCase(hasTrailerString)) {
            return HasTrailer.HAS_A_TRAILER;
        }
        if ("N".equalsIgnoreCase(hasTrailerString)) {
            return HasTrailer.DOES_NOT_HAVE_TRAILER;
        } else {
            return HasTrailer.HAS_SPECIFIC_TRAILER;
        }
    }

    /**
     * Only Y, in either case, yields true; null, empty, N and any other text all yield false, so
     * the boxed result is never null.
     */
    @NotNull
    public Boolean isManuallyDispatched() {

        String isManuallyDispatchedString = getManuallyDispatched();

        if (isManuallyDispatchedString == null || isManuallyDispatchedString.isEmpty()) {
            return false;
        }
        if ("Y".equalsIgnoreCase(isManuallyDispatchedString)) {
            return true;
        }
        return false;
    }

    @Nullable
    private String getHasTrailerString() {
        XmlRdtChe xmlRdtChe = getChe();
        return xmlRdtChe == null ? null : xmlRdtChe.getHasTrailerString();
    }

    /**
     * Raw flag string from the CHE, left uninterpreted here; isManuallyDispatched turns it into a
     * boolean.
     */
    @Nullable
    private String getManuallyDispatched() {
        XmlRdtChe xmlRdtChe = getChe();
        return xmlRdtChe == null ? null : xmlRdtChe.isManuallyDispatched();
    }

    @Nullable
    public String getChassisID() {
        XmlRdtChe xmlRdtChe = getChe();
        return xmlRdtChe == null ? null : xmlRdtChe.getChassisID();
    }

    /**
     * Returns the raw has-trailer string only when getHasTrailer classifies it as a specific
     * trailer, so Y, N, empty and null all give null while "T12" comes back unchanged. The CHE is
     * read twice, once in getHasTrailer and once here.
     */
    @Nullable
    public String getTrailerIDString() {
        if (!HasTrailer.HAS_SPECIFIC_TRAILER.equals(getHasTrailer())) {
            return null;
        }
        return getHasTrailerString();
    }

    /**
     * Null when either the user or the pool is missing; otherwise the pool's name becomes a
     * PoolNaturalKey.
     */
    @Nullable
    public PoolNaturalKey getPoolName() {
        XmlRdtPool xmlRdtPool = getPool();
        if (xmlRdtPool == null) {
            return null;
        }
        return PoolNaturalKey.get(xmlRdtPool.getName());
    }

    /**
     * The user getters from here on share one rule: no CHE or no user gives null, otherwise the
     * user's own value is returned.
     */
    @Nullable
    public String getUserId() {
        XmlRdtUser xmlRdtUser = getUser();
        if (xmlRdtUser == null) {
            return null;
        }
        return xmlRdtUser.getLogin();
    }

    @Nullable
    public String getUserPassword() {
        XmlRdtUser xmlRdtUser = getUser();
        if (xmlRdtUser == null) {
            return null;
        }
        return xmlRdtUser.getPassword();
    }

    @Nullable
    public String getUserProgram() {
        XmlRdtUser xmlRdtUser = getUser();
        if (xmlRdtUser == null) {
            return null;
        }
        return xmlRdtUser.getProgram();
    }

    @Nullable
    public XmlRdtUserProgramType getUserProgramType() {
        XmlRdtUser xmlRdtUser = getUser();
        if (xmlRdtUser == null) {
            return null;
        }
        return xmlRdtUser.getProgramEnum();
    }

    public XmlRdtAvailType getAvailabilityEnum() {
        XmlRdtUser xmlRdtUser = getUser();
        if (xmlRdtUser == null) {
            return null;
        }
        return xmlRdtUser.getAvailabilityEnum();
    }

    /**
     * Takes only the first CHE position; an empty list gives null.
     */
    @Nullable
    public String getFirstChePositionName() {
        List<XmlRdtPosition> xmlRdtPositions = getChePositions();
        if (xmlRdtPositions.isEmpty()) {
            return null;
        }

        return xmlRdtPositions.get(0).getPositionName();
    }

    /**
     * Containers take precedence. When any container exists, only the first container's
     * job-position-on-spreader string is used, through XmlRdtJposType.fromXmlRdtString, and a null
     * string gives null without looking at CHE positions. The first CHE position's job-position
     * enum is used only when there are no containers.
     */
    @Nullable
    public XmlRdtJposType getSingleJobPosition() {
        List<XmlRdtContainer> containers = getContainers();
        if (!containers.isEmpty()) {
            String containerJpos = containers.get(0).getJobPositionOnSpread();
            if (containerJpos != null) {
                return XmlRdtJposType.fromXmlRdtString(containerJpos);
            }
        } else {
            List<XmlRdtPosition> xmlrdtPositions = getChePositions();
            if (!xmlrdtPositions.isEmpty()) {
                return xmlrdtPositions.get(0).getJobPositionEnum();
            }
        }

        return null;
    }

    /**
     * Null when there are no containers or the first container has no position element.
     */
    @Nullable
    public String getFirstContainerPositionName() {
        List<XmlRdtContainer> xmlRdtContainers = getContainers();
        if (xmlRdtContainers.isEmpty()) {
            return null;
        }
        XmlRdtContainer xmlRdtContainer = xmlRdtContainers.get(0);
        XmlRdtContainerPosition xmlRdtContainerPosition = xmlRdtContainer.getPosition();
        if (xmlRdtContainerPosition == null) {
            return null;
        }

        return xmlRdtContainerPosition.getPositionName();
    }

    /**
     * Looks in CHE positions first and falls back to containers only when there are no CHE
     * positions. inIndex must lie inside whichever list is used, or List.get throws
     * IndexOutOfBoundsException. A CHE position returns its name only if its position type equals
     * inPositionFormatType and null otherwise; container positions ignore the format type. Both
     * lists empty gives null.
     */
    @Nullable
    public String getPositionName(int inIndex, @NotNull XmlRdtPositionFormatType inPositionFormatType ) {
        List<XmlRdtPosition> chePositions = getChePositions();
        XmlRdtPosition xmlRdtPosition;
        if (!chePositions.isEmpty()) {
            xmlRdtPosition = chePositions.get(inIndex);
            return (inPositionFormatType.equals(xmlRdtPosition.getPositionType()) ?
                    xmlRdtPosition.getPositionName() : null);
        }

        List<XmlRdtContainer> xmlRdtContainers = getContainers();
        XmlRdtContainer container;
        if (!xmlRdtContainers.isEmpty()) {
            container = xmlRdtContainers.get(inIndex);
            XmlRdtContainerPosition containerPosition = container.getPosition();
            if (containerPosition == null) {
                return null;
            }
            return containerPosition.getPositionName();
        }

        return null;
    }

    @Nullable
    public String getFirstContainerTruckLicense() {
        List<XmlRdtContainer> xmlRdtContainers = getContainers();
        if (xmlRdtContainers.isEmpty()) {
            return null;
        }
        XmlRdtContainer xmlRdtContainer = xmlRdtContainers.get(0);
        return xmlRdtContainer.getTruckLicense();
    }


    /**
     * Converts the first container's equipment ID the same way getContainerIds does, but returns
     * null instead of an empty list.
     */
    @Nullable
    public ContainerNaturalKey getFirstContainerId() {
        List<XmlRdtContainer> xmlRdtContainers = getContainers();
        if (xmlRdtContainers.isEmpty()) {
            return null;
        }
        XmlRdtContainer xmlRdtContainer = xmlRdtContainers.get(0);
        return ContainerNaturalKey.get(xmlRdtContainer.getEquipmentId());
    }

    @Nullable
    public String getFirstContainerITVid() {
        List<XmlRdtContainer> xmlRdtContainers = getContainers();
        if (xmlRdtContainers.isEmpty()) {
            return null;
        }
        XmlRdtContainer xmlRdtContainer = xmlRdtContainers.get(0);
        return xmlRdtContainer.getITVId();
    }

    /**
     * Works only with exactly one CHE position: zero positions, or two or more, give null.
     */
    @Nullable
    public String getContainerWeight() {
        List<XmlRdtPosition> xmlRdtPositions = getChePositions();
        if (xmlRdtPositions.size() != 1) {
            return null;
        }
        return xmlRdtPositions.get(0).getContainerWeight();
    }

    @Nullable
    public XmlRdtOptionList getOptionList() {
        XmlRdtChe rdtChe = getChe();
        return rdtChe == null ? null : rdtChe.getOptionList();
    }

    /**
     * Truck element of the CHE, shared by the two truck getters that follow.
     */
    @Nullable
    private XmlRdtTruck getTruck() {
        XmlRdtChe xmlRdtChe = getChe();
        if (xmlRdtChe == null) {
            return null;
        } else {
            return xmlRdtChe.getTruck();
        }
    }

    @Nullable
    public String getJobPromotionTruckLicense() {
        XmlRdtTruck truck = getTruck();
        return truck == null ? null : truck.getTruckLicense();
    }

    @Nullable
    public String getInternalTruckId() {
        XmlRdtTruck truck = getTruck();
        return truck == null ? null : truck.getInternalTruckId();
    }

    /**
     * Returns the CHE's second identifier as a CheNaturalKey, separate from getCheName, with the
     * same null rule.
     */
    @Nullable
    public CheNaturalKey getACheName() {
        XmlRdtChe xmlRdtChe = getChe();
        if (xmlRdtChe == null) {
            return null;
        } else {
            return xmlRdtChe.getAcheId();
        }
    }

    /**
     * Read from the message, not the CHE, so it can be present even when the CHE element is
     * missing.
     */
    public XmlRdtYardLocation getYardLocation(){
        return _message.getYardLocation();
    }

    @Nullable
    public XmlRdtCheStatus getCheStatus() {
        XmlRdtChe xmlRdtChe = getChe();
        if (xmlRdtChe == null) {
            return null;
        }
        return xmlRdtChe.getCheStatus();
    }
}
