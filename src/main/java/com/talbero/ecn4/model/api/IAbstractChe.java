/*
 * Declares read-only getters for a CHE record: its pool, point of work and EC state objects, row
 * and column ranges, screen and radio settings, capability flags and weight limits. Every value is
 * a boxed or object type, so null is representable for each field.
 */
package com.talbero.ecn4.model.api;

import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.Pool;

public interface IAbstractChe extends IDomainObject
{
    /**
     * Returns the concrete Pool class from the impl package rather than an interface, so this api
     * interface depends on impl; getPow and getCheECState do the same.
     */
    Pool getPool();

    PointOfWork getPow();

    String getVesselCode();

    Long getMtsStatus();

    Long getIttDispatchMode();

    String getTerminal();

    String getPlannedTerminal();

    Long getMtsPlatformSize();

    String getRangeSelBlock();

    /**
     * Range bounds are separate nullable Longs; check each one for null before building a row or
     * column range from them.
     */
    Long getRangeFirstRow();

    Long getRangeLastRow();

    Long getRangeFirstColumn();

    Long getRangeLastColumn();

    Long getAllowedBoxes();

    Long getNominatedChassisSectionIndex();

    Long getAlternativeRadioId();

    Long getDefaultEcCommunicator();

    Long getCurrentEcCommunicator();

    Long getMaximumWeight();

    String getFullName();

    String getShortName();

    String getDefaultProgram();

    Long getCheKind();

    Long getCheOperatingMode();

    Boolean getHasMdt();

    Long getMaximumHeight();

    Long getIcon();

    Long getCheId();

    Long getScreenType();

    Long getScreenHorizontal();

    Long getScreenVertical();

    Long getNumFunctionKeys();

    String getExtendedAddress();

    Long getMaximumTeu();

    Boolean getIsInJobStepMode();

    Long getAssistState();

    Boolean getScaleOn();

    Boolean getNoLoginRequired();

    Boolean getAutomationActive();

    Boolean getDispatchRequested();

    Boolean getSendsPdsWeight();

    Boolean getSuspendAutoDispatch();

    Boolean getTwinCarryCapable();

    Boolean getManualDispatchPending();

    Boolean getTwinLiftCapable();

    Boolean getMtsDamaged();

    Boolean getUsesPds();

    Boolean getConfigurableTrailer();

    Boolean getInactiveQJobPending();

    /**
     * One Boolean per nominal length, eight in all; supporting another length means adding a
     * getter here and in every implementation.
     */
    Boolean getNominalLength20Capable();

    Boolean getNominalLength40Capable();

    Boolean getNominalLength45Capable();

    Boolean getNominalLength24Capable();

    Boolean getNominalLength48Capable();

    Boolean getNominalLength53Capable();

    Boolean getNominalLength30Capable();

    Boolean getNominalLength60Capable();

    CheECState getCheECState();

    Long getTwinDiffWgtAllowance();

    Long getScaleWeightUnit();

    Boolean getTandemLiftCapable();

    Long getMaxTandemWeight();

    Long getProximityRadius();

    Boolean getQuadLiftCapable();

    Long getMaxQuadWeight();

    String getDispatchInfo();

    Long getLiftCapacity();

    /**
     * The Kg-suffixed getters return Double while their counterparts return Long; both are
     * abstract here, so this interface itself does not tie one value to the other.
     */
    Double getMaximumWeightInKg();

    Double getMaxQuadWeightInKg();

    Double getMaxTandemWeightInKg();

    Double getLiftCapacityInKg();

    Double getTwinDiffWgtAllowanceInKg();

    Long getAllowedChassisKinds();

    Boolean getIsAutomated();
}
