package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.model.api.IAbstractChe;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IIdentifiable;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Instances of subclasses of this class represent CHEs using the ECN4 interface.
 *
 */
@NotThreadSafe
public abstract class AbstractChe implements IAbstractChe, Cloneable {

    /**
     * Constructs an uninitialized AbstractChe. Subclasses use this.
     */
    protected AbstractChe() {
    }

    /**
     * Annotated as not null, but no value is set by the constructor shown; subclasses must assign
     * it before use.
     */
    @Override
    @NotNull
    public Long getKey() {
        return _key;
    }

    @Override
    @NotNull
    public Object getUKey() {
        return _uKey;
    }

    /**
     * Annotated as not null; the value must be set before toLogString or callers rely on it.
     */
    @Override
    @NotNull
    public Long getObjectVersion() {
        return _objectVersion;
    }

    /**
     * Returns the resolved pool object, not the id that getValues reports under POOL; it may be
     * null.
     */
    @Override
    public Pool getPool() {
        return _poolRef;
    }

    /**
     * Returns the resolved point of work, not the id that getValues reports under POW; it may be
     * null.
     */
    @Override
    public PointOfWork getPow() {
        return _powRef;
    }

    @Override
    public String getVesselCode() {
        return _vesselCode;
    }

    @Override
    public Long getMtsStatus() {
        return _mtsStatus;
    }

    @Override
    public Long getIttDispatchMode() {
        return _ittDispatchMode;
    }

    @Override
    public String getTerminal() {
        return _terminal;
    }

    @Override
    public String getPlannedTerminal() {
        return _plannedTerminal;
    }

    @Override
    public Long getMtsPlatformSize() {
        return _mtsPlatformSize;
    }

    @Override
    public String getRangeSelBlock() {
        return _rangeSelBlock;
    }

    @Override
    public Long getRangeFirstRow() {
        return _rangeFirstRow;
    }

    @Override
    public Long getRangeLastRow() {
        return _rangeLastRow;
    }

    @Override
    public Long getRangeFirstColumn() {
        return _rangeFirstColumn;
    }

    @Override
    public Long getRangeLastColumn() {
        return _rangeLastColumn;
    }

    @Override
    public Long getAllowedBoxes() {
        return _allowedBoxes;
    }

    @Override
    public Long getNominatedChassisSectionIndex() {
        return _nominatedChassisSectionIndex;
    }

    @Override
    public Long getAlternativeRadioId() {
        return _alternativeRadioId;
    }

    @Override
    public Long getDefaultEcCommunicator() {
        return _defaultEcCommunicator;
    }

    @Override
    public Long getCurrentEcCommunicator() {
        return _currentEcCommunicator;
    }

    /**
     * @return max weight in scale units
     */
    @Override
    public Long getMaximumWeight() {
        return _maximumWeight;
    }

    @Override
    public String getFullName() {
        return _fullName;
    }

    @Override
    public String getShortName() {
        return _shortName;
    }

    @Override
    public String getDefaultProgram() {
        return _defaultProgram;
    }

    @Override
    public Long getCheKind() {
        return _cheKind;
    }

    @Override
    public Long getCheOperatingMode() {
        return _cheOperatingMode;
    }

    @Override
    public Boolean getHasMdt() {
        return _hasMdt;
    }

    @Override
    public Long getMaximumHeight() {
        return _maximumHeight;
    }

    @Override
    public Long getIcon() {
        return _icon;
    }

    @Override
    public Long getCheId() {
        return _cheId;
    }

    @Override
    public Long getScreenType() {
        return _screenType;
    }

    @Override
    public Long getScreenHorizontal() {
        return _screenHorizontal;
    }

    @Override
    public Long getScreenVertical() {
        return _screenVertical;
    }

    @Override
    public Long getNumFunctionKeys() {
        return _numFunctionKeys;
    }

    @Override
    public String getExtendedAddress() {
        return _extendedAddress;
    }

    @Override
    public Long getMaximumTeu() {
        return _maximumTeu;
    }

    @Override
    public Boolean getIsInJobStepMode() {
        return _isInJobStepMode;
    }

    @Override
    public Long getAssistState() {
        return _assistState;
    }

    @Override
    public Boolean getScaleOn() {
        return _scaleOn;
    }

    @Override
    public Boolean getNoLoginRequired() {
        return _noLoginRequired;
    }

    @Override
    public Boolean getAutomationActive() {
        return _automationActive;
    }

    @Override
    public Boolean getDispatchRequested() {
        return _dispatchRequested;
    }

    @Override
    public Boolean getSendsPdsWeight() {
        return _sendsPdsWeight;
    }

    @Override
    public Boolean getSuspendAutoDispatch() {
        return _suspendAutoDispatch;
    }

    @Override
    public Boolean getTwinCarryCapable() {
        return _twinCarryCapable;
    }

    @Override
    public Boolean getManualDispatchPending() {
        return _manualDispatchPending;
    }

    @Override
    public Boolean getTwinLiftCapable() {
        return _twinLiftCapable;
    }

    @Override
    public Boolean getMtsDamaged() {
        return _mtsDamaged;
    }

    @Override
    public Boolean getUsesPds() {
        return _usesPds;
    }

    @Override
    public Boolean getConfigurableTrailer() {
        return _configurableTrailer;
    }

    @Override
    public Boolean getInactiveQJobPending() {
        return _inactiveQJobPending;
    }

    @Override
    public Boolean getNominalLength20Capable() {
        return _nominalLength20Capable;
    }

    @Override
    public Boolean getNominalLength40Capable() {
        return _nominalLength40Capable;
    }

    @Override
    public Boolean getNominalLength45Capable() {
        return _nominalLength45Capable;
    }

    @Override
    public Boolean getNominalLength24Capable() {
        return _nominalLength24Capable;
    }

    @Override
    public Boolean getNominalLength48Capable() {
        return _nominalLength48Capable;
    }

    @Override
    public Boolean getNominalLength53Capable() {
        return _nominalLength53Capable;
    }

    @Override
    public Boolean getNominalLength30Capable() {
        return _nominalLength30Capable;
    }

    @Override
    public Boolean getNominalLength60Capable() {
        return _nominalLength60Capable;
    }

    /**
     * Returns the resolved EC state, whereas getValues reports only its key under
     * CHE_EC_STATE_PKEY.
     */
    @Override
    public CheECState getCheECState() {
        return _cheECStateRef;
    }

    /**
     * @return twin diff weight in scale units
     */
    @Override
    public Long getTwinDiffWgtAllowance() {
        return _twinDiffWgtAllowance;
    }

    @Override
    public Long getScaleWeightUnit() {
        return _scaleWeightUnit;
    }

    @Override
    public Boolean getTandemLiftCapable() {
        return _tandemLiftCapable;
    }

    /**
     * @return max tandem weight in scale units
     */
    @Override
    public Long getMaxTandemWeight() {
        return _maxTandemWeight;
    }

    @Override
    public Long getProximityRadius() {
        return _proximityRadius;
    }

    @Override
    public Boolean getQuadLiftCapable() {
        return _quadLiftCapable;
    }

    /**
     * @return max quad weight in scale units
     */
    @Override
    public Long getMaxQuadWeight() {
        return _maxQuadWeight;
    }

    @Override
    public String getDispatchInfo() {
        return _dispatchInfo;
    }

    /**
     * @return lift capacity in scale units
     */
    @Override
    public Long getLiftCapacity() {
        return _liftCapacity;
    }

    /**
     * Null means the kilogram value is not set; it is separate from the scale-unit value of
     * getMaximumWeight.
     */
    @Override
    public Double getMaximumWeightInKg() {
        return _maximumWeightInKg;
    }

    @Override
    public Double getMaxQuadWeightInKg() {
        return _maxQuadWeightInKg;
    }

    @Override
    public Double getMaxTandemWeightInKg() {
        return _maxTandemWeightInKg;
    }

    @Override
    public Double getLiftCapacityInKg() {
        return _liftCapacityInKg;
    }

    @Override
    public Double getTwinDiffWgtAllowanceInKg() {
        return _twinDiffWgtAllowanceInKg;
    }

    @Override
    public Long getAllowedChassisKinds() {
        return _allowedChassisKinds;
    }

    @Override
    public Boolean getIsAutomated() {
        return _isAutomated;
    }

    /**
     * Returns a clone of this instance.
     *
     * @return a copy of this instance
     */
    @Override
    @NotNull
    protected final Object clone() {
        // Object.clone makes a shallow copy, so the clone shares every String, boxed value and
        // referenced Pool, PointOfWork and CheECState with this instance until replicate replaces
        // them.
        final AbstractChe result;

        // This class implements Cloneable, so the catch branch only runs if that contract is
        // broken; it is logged and turned into an Error rather than a checked exception so callers
        // need no handling.
        try {
            result = (AbstractChe) super.clone();
        } catch (CloneNotSupportedException e) {
            final String message = "Unable to clone AbstractChe instance: " + e.getMessage();

            LOGGER.error(message, e);
            throw new Error(message, e);
        }
        result._fields = result.new Fields();

        return result;
    }

    /**
     * Copies this CHE to a depth. A negative depth returns this instance itself, not a copy, and
     * it is not marked as a replicate. Depth 0 gives a shallow clone that still shares the pool,
     * POW and EC state objects with this one. Each positive level replicates those three
     * references with one less level; for example, depth 2 replicates the pool at depth 1, which
     * in turn replicates its own references at depth 0.
     */
    @Override
    @NotNull
    public IDomainObject replicate(final int inDepth) {
        if (inDepth < 0) {
            return this;
        }

        final AbstractChe result = (AbstractChe) this.clone();

        // Only the resolved object references are replaced; the id fields such as _pool, _pow and
        // _cheECStatePkey are copied as they are, so a replicate reports the same ids as its
        // source.
        if (inDepth > 0) {
            // A null reference stays null in the copy rather than being replicated.
            result._poolRef = _poolRef != null ? (Pool) _poolRef.replicate(inDepth - 1) : null;
            result._powRef = _powRef != null ? (PointOfWork) _powRef.replicate(inDepth - 1) : null;
            result._cheECStateRef = _cheECStateRef != null ? (CheECState) _cheECStateRef.replicate(inDepth - 1) : null;
        }

        // The flag is set only on the copy; the source keeps its own value, so replicating a
        // replicate gives another replicate.
        result._replicated = true;

        return result;
    }

    @Override
    public boolean isReplicate() {
        return _replicated;
    }

    /**
     * Identity is decided by the key alone: object versions and every other field are ignored, and
     * any IAbstractChe implementation with an equal key matches. A null argument fails the
     * instanceof test and gives false.
     */
    @Override
    public boolean equalsByKey(@Nullable final IIdentifiable inOther) {
        return inOther instanceof IAbstractChe && _key.equals(inOther.getKey());
    }

    /**
     * Builds the whole map from getValues on each call just to read one entry, so looping over
     * many fields repeats that work. A null or unknown field id gives null, as does a field whose
     * value is null.
     */
    @Override
    @Nullable
    public Object getValue(@Nullable final MetafieldId inFieldId) {
        return getValues().get(inFieldId);
    }

    /**
     * Returns a new unmodifiable snapshot, keyed by metafield, of the persisted values. Pool, POW
     * and EC state appear as ids, not as the resolved objects, and _key, _uKey and the replicate
     * flag are left out. Values may be null, since HashMap accepts null values. Later changes to
     * this object do not show in a map already returned.
     */
    @Override
    @NotNull
    public Map<MetafieldId, Object> getValues() {
        final Map<MetafieldId, Object> values = new HashMap<>();

        // Each field must map to its own metafield; reusing a metafield id would make a later put
        // overwrite an earlier value with no error.
        values.put(XpsObjectSharedBizMetafield.G_KEY,                      _gKey);
        values.put(XpsObjectSharedBizMetafield.TABLE_ID,                   _tableId);
        values.put(XpsObjectSharedBizMetafield.P_KEY,                      _pKey);
        values.put(XpsObjectSharedBizMetafield.ENTITY_NAME,                _entityName);
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION,             _objectVersion);
        values.put(CheBizMetafield.POOL,                                   _pool);
        values.put(CheBizMetafield.POW,                                    _pow);
        values.put(CheBizMetafield.VESSEL_CODE,                            _vesselCode);
        values.put(CheBizMetafield.MTS_STATUS,                             _mtsStatus);
        values.put(CheBizMetafield.ITT_DISPATCH_MODE,                      _ittDispatchMode);
        values.put(CheBizMetafield.TERMINAL,                               _terminal);
        values.put(CheBizMetafield.PLANNED_TERMINAL,                       _plannedTerminal);
        values.put(CheBizMetafield.MTS_PLATFORM_SIZE,                      _mtsPlatformSize);
        values.put(CheBizMetafield.RANGE_SEL_BLOCK,                        _rangeSelBlock);
        values.put(CheBizMetafield.RANGE_FIRST_ROW,                        _rangeFirstRow);
        values.put(CheBizMetafield.RANGE_LAST_ROW,                         _rangeLastRow);
        values.put(CheBizMetafield.RANGE_FIRST_COLUMN,                     _rangeFirstColumn);
        values.put(CheBizMetafield.RANGE_LAST_COLUMN,                      _rangeLastColumn);
        values.put(CheBizMetafield.ALLOWED_BOXES,                          _allowedBoxes);
        values.put(CheBizMetafield.NOMINATED_CHASSIS_SECTION_INDEX,        _nominatedChassisSectionIndex);
        values.put(CheBizMetafield.ALTERNATIVE_RADIO_ID,                   _alternativeRadioId);
        values.put(CheBizMetafield.DEFAULT_EC_COMMUNICATOR,                _defaultEcCommunicator);
        values.put(CheBizMetafield.CURRENT_EC_COMMUNICATOR,                _currentEcCommunicator);
        values.put(CheBizMetafield.MAXIMUM_WEIGHT,                         _maximumWeight);
        values.put(CheBizMetafield.FULL_NAME,                              _fullName);
        values.put(CheBizMetafield.SHORT_NAME,                             _shortName);
        values.put(CheBizMetafield.DEFAULT_PROGRAM,                        _defaultProgram);
        values.put(CheBizMetafield.CHE_KIND,                               _cheKind);
        values.put(CheBizMetafield.CHE_OPERATING_MODE,                     _cheOperatingMode);
        values.put(CheBizMetafield.HAS_MDT,                                _hasMdt);
        values.put(CheBizMetafield.MAXIMUM_HEIGHT,                         _maximumHeight);
        values.put(CheBizMetafield.ICON,                                   _icon);
        values.put(CheBizMetafield.CHE_ID,                                 _cheId);
        values.put(CheBizMetafield.SCREEN_TYPE,                            _screenType);
        values.put(CheBizMetafield.SCREEN_HORIZONTAL,                      _screenHorizontal);
        values.put(CheBizMetafield.SCREEN_VERTICAL,                        _screenVertical);
        values.put(CheBizMetafield.NUM_FUNCTION_KEYS,                      _numFunctionKeys);
        values.put(CheBizMetafield.EXTENDED_ADDRESS,                       _extendedAddress);
        values.put(CheBizMetafield.MAXIMUM_TEU,                            _maximumTeu);
        values.put(CheBizMetafield.IS_IN_JOB_STEP_MODE,                    _isInJobStepMode);
        values.put(CheBizMetafield.ASSIST_STATE,                           _assistState);
        values.put(CheBizMetafield.SCALE_ON,                               _scaleOn);
        values.put(CheBizMetafield.NO_LOGIN_REQUIRED,                      _noLoginRequired);
        values.put(CheBizMetafield.AUTOMATION_ACTIVE,                      _automationActive);
        values.put(CheBizMetafield.DISPATCH_REQUESTED,                     _dispatchRequested);
        values.put(CheBizMetafield.SENDS_PDS_WEIGHT,                       _sendsPdsWeight);
        values.put(CheBizMetafield.SUSPEND_AUTO_DISPATCH,                  _suspendAutoDispatch);
        values.put(CheBizMetafield.TWIN_CARRY_CAPABLE,                     _twinCarryCapable);
        values.put(CheBizMetafield.MANUAL_DISPATCH_PENDING,                _manualDispatchPending);
        values.put(CheBizMetafield.TWIN_LIFT_CAPABLE,                      _twinLiftCapable);
        values.put(CheBizMetafield.MTS_DAMAGED,                            _mtsDamaged);
        values.put(CheBizMetafield.USES_PDS,                               _usesPds);
        values.put(CheBizMetafield.CONFIGURABLE_TRAILER,                   _configurableTrailer);
        values.put(CheBizMetafield.INACTIVE_Q_JOB_PENDING,                 _inactiveQJobPending);
        values.put(CheBizMetafield.NOMINAL_LENGTH_20_CAPABLE,              _nominalLength20Capable);
        values.put(CheBizMetafield.NOMINAL_LENGTH_40_CAPABLE,              _nominalLength40Capable);
        values.put(CheBizMetafield.NOMINAL_LENGTH_45_CAPABLE,              _nominalLength45Capable);
        values.put(CheBizMetafield.NOMINAL_LENGTH_24_CAPABLE,              _nominalLength24Capable);
        values.put(CheBizMetafield.NOMINAL_LENGTH_48_CAPABLE,              _nominalLength48Capable);
        values.put(CheBizMetafield.NOMINAL_LENGTH_53_CAPABLE,              _nominalLength53Capable);
        values.put(CheBizMetafield.NOMINAL_LENGTH_30_CAPABLE,              _nominalLength30Capable);
        values.put(CheBizMetafield.NOMINAL_LENGTH_60_CAPABLE,              _nominalLength60Capable);
        values.put(CheBizMetafield.CHE_EC_STATE_PKEY,                      _cheECStatePkey);
        values.put(CheBizMetafield.TWIN_DIFF_WGT_ALLOWANCE,                _twinDiffWgtAllowance);
        values.put(CheBizMetafield.SCALE_WEIGHT_UNIT,                      _scaleWeightUnit);
        values.put(CheBizMetafield.TANDEM_LIFT_CAPABLE,                    _tandemLiftCapable);
        values.put(CheBizMetafield.MAX_TANDEM_WEIGHT,                      _maxTandemWeight);
        values.put(CheBizMetafield.PROXIMITY_RADIUS,                       _proximityRadius);
        values.put(CheBizMetafield.QUAD_LIFT_CAPABLE,                      _quadLiftCapable);
        values.put(CheBizMetafield.MAX_QUAD_WEIGHT,                        _maxQuadWeight);
        values.put(CheBizMetafield.DISPATCH_INFO,                          _dispatchInfo);
        values.put(CheBizMetafield.LIFT_CAPACITY,                          _liftCapacity);
        values.put(CheBizMetafield.MAXIMUM_WEIGHT_IN_KG,                   _maximumWeightInKg);
        values.put(CheBizMetafield.MAX_QUAD_WEIGHT_IN_KG,                  _maxQuadWeightInKg);
        values.put(CheBizMetafield.MAX_TANDEM_WEIGHT_IN_KG,                _maxTandemWeightInKg);
        values.put(CheBizMetafield.LIFT_CAPACITY_IN_KG,                    _liftCapacityInKg);
        values.put(CheBizMetafield.TWIN_DIFF_WGT_ALLOWANCE_IN_KG,          _twinDiffWgtAllowanceInKg);
        values.put(CheBizMetafield.ALLOWED_CHASSIS_KINDS,                  _allowedChassisKinds);
        values.put(CheBizMetafield.IS_AUTOMATED,                           _isAutomated);

        // Callers that try to change the result get an UnsupportedOperationException.
        return Collections.unmodifiableMap(values);
    }

    /** Returns a string representation of the object.
     *
     * @return a string representation of the object
     */
    @Override
    public String toString() {
        final ToStringBuilder builder = new ToStringBuilder(this);

        builder.append("key", _key);
        builder.append("gKey", _gKey);
        builder.append("tableId", _tableId);
        builder.append("pKey", _pKey);
        builder.append("entityName", _entityName);
        builder.append("objectVersion", _objectVersion);
        builder.append("pool", _pool);
        builder.append("pow", _pow);
        builder.append("vesselCode", StringEscapeUtils.escapeJava(_vesselCode));
        builder.append("mtsStatus", _mtsStatus);
        builder.append("ittDispatchMode", _ittDispatchMode);
        builder.append("terminal", StringEscapeUtils.escapeJava(_terminal));
        builder.append("plannedTerminal", StringEscapeUtils.escapeJava(_plannedTerminal));
        builder.append("mtsPlatformSize", _mtsPlatformSize);
        builder.append("rangeSelBlock", StringEscapeUtils.escapeJava(_rangeSelBlock));
        builder.append("rangeFirstRow", _rangeFirstRow);
        builder.append("rangeLastRow", _rangeLastRow);
        builder.append("rangeFirstColumn", _rangeFirstColumn);
        builder.append("rangeLastColumn", _rangeLastColumn);
        builder.append("allowedBoxes", _allowedBoxes);
        builder.append("nominatedChassisSectionIndex", _nominatedChassisSectionIndex);
        builder.append("alternativeRadioId", _alternativeRadioId);
        builder.append("defaultEcCommunicator", _defaultEcCommunicator);
        builder.append("currentEcCommunicator", _currentEcCommunicator);
        builder.append("maximumWeight", _maximumWeight);
        builder.append("fullName", StringEscapeUtils.escapeJava(_fullName));
        builder.append("shortName", StringEscapeUtils.escapeJava(_shortName));
        builder.append("defaultProgram", StringEscapeUtils.escapeJava(_defaultProgram));
        builder.append("cheKind", _cheKind);
        builder.append("cheOperatingMode", _cheOperatingMode);
        builder.append("hasMdt", _hasMdt);
        builder.append("maximumHeight", _maximumHeight);
        builder.append("icon", _icon);
        builder.append("cheId", _cheId);
        builder.append("screenType", _screenType);
        builder.append("screenHorizontal", _screenHorizontal);
        builder.append("screenVertical", _screenVertical);
        builder.append("numFunctionKeys", _numFunctionKeys);
        builder.append("extendedAddress", StringEscapeUtils.escapeJava(_extendedAddress));
        builder.append("maximumTeu", _maximumTeu);
        builder.append("isInJobStepMode", _isInJobStepMode);
        builder.append("assistState", _assistState);
        builder.append("scaleOn", _scaleOn);
        builder.append("noLoginRequired", _noLoginRequired);
        builder.append("automationActive", _automationActive);
        builder.append("dispatchRequested", _dispatchRequested);
        builder.append("sendsPdsWeight", _sendsPdsWeight);
        builder.append("suspendAutoDispatch", _suspendAutoDispatch);
        builder.append("twinCarryCapable", _twinCarryCapable);
        builder.append("manualDispatchPending", _manualDispatchPending);
        builder.append("twinLiftCapable", _twinLiftCapable);
        builder.append("mtsDamaged", _mtsDamaged);
        builder.append("usesPds", _usesPds);
        builder.append("configurableTrailer", _configurableTrailer);
        builder.append("inactiveQJobPending", _inactiveQJobPending);
        builder.append("nominalLength20Capable", _nominalLength20Capable);
        builder.append("nominalLength40Capable", _nominalLength40Capable);
        builder.append("nominalLength45Capable", _nominalLength45Capable);
        builder.append("nominalLength24Capable", _nominalLength24Capable);
        builder.append("nominalLength48Capable", _nominalLength48Capable);
        builder.append("nominalLength53Capable", _nominalLength53Capable);
        builder.append("nominalLength30Capable", _nominalLength30Capable);
        builder.append("nominalLength60Capable", _nominalLength60Capable);
        builder.append("cheECStatePkey", _cheECStatePkey);
        builder.append("twinDiffWgtAllowance", _twinDiffWgtAllowance);
        builder.append("scaleWeightUnit", _scaleWeightUnit);
        builder.append("tandemLiftCapable", _tandemLiftCapable);
        builder.append("maxTandemWeight", _maxTandemWeight);
        builder.append("proximityRadius", _proximityRadius);
        builder.append("quadLiftCapable", _quadLiftCapable);
        builder.append("maxQuadWeight", _maxQuadWeight);
        builder.append("dispatchInfo", StringEscapeUtils.escapeJava(_dispatchInfo));
        builder.append("liftCapacity", _liftCapacity);
        builder.append("maximumWeightInKg", _maximumWeightInKg);
        builder.append("maxQuadWeightInKg", _maxQuadWeightInKg);
        builder.append("maxTandemWeightInKg", _maxTandemWeightInKg);
        builder.append("liftCapacityInKg", _liftCapacityInKg);
        builder.append("twinDiffWgtAllowanceInKg", _twinDiffWgtAllowanceInKg);
        builder.append("allowedChassisKinds",_allowedChassisKinds);
        builder.append("isAutomated",_isAutomated);

        return builder.toString();
    }

    /** Obtains the entity name for this object.
     *
     * @return the entity name for this object
     */
    @Override
    @NotNull
    public String getEntityName() {
        return "Che";
    }

    /** Returns a string representation of the CHE name that can be used in log messages.
     *
     * @return a CHE name
     */
    @Override
    @NotNull
    public String toLogString() {
        final String logString = String.format("Che >%s< %d{%d}", getNaturalKey(), getKey(), getObjectVersion());

        return logString;
    }

    /** Returns a string representation of the CHE name that can be used in error messages.
     *
     * @return a CHE name
     */
    @Override
    @NotNull
    public String toErrorString() {
        final String errString = String.format("Che >%s<", getNaturalKey());

        return errString;
    }

    /** Obtains an object that provides access to all of the fields, independent of access level.
     *
     * @return an object that provides access to all of the fields
     */
    @NotNull
    public Fields getAllFields() {
        return _fields;
    }

    /** Provides access to all of the fields.
     *
     * @see com.talbero.ecn4.model.impl.AbstractChe#getAllFields()
     */
    public class Fields {
        /** Obtains the G object key.
         *
         * @return the G object key
         */
        Long getGKey() {
            return _gKey;
        }

        /** Obtains the table id.
         *
         * @return the table id
         */
        Long getTableId() {
            return _tableId;
        }

        /** Obtains the scope key.
         *
         * @return the scope key
         */
        Long getPKey() {
            return _pKey;
        }

        /** Obtains the entity name.
         *
         * @return the entity name
         */
        String getEntityName() {
            return _entityName;
        }

        /** Obtains the object version.
         *
         * @return the object version
         */
        Long getObjectVersion() {
            return _objectVersion;
        }

        /** Obtains the programmed pool table id.
         *
         * @return the programmed pool table id
         */
        Long getPool() {
            return _pool;
        }

        /** Obtains the programmed POW table id.
         *
         * @return the programmed POW table id
         */
        Long getPow() {
            return _pow;
        }

        /** Obtains the last vessel code programmed on the CHE.
         *
         * @return the last vessel code programmed on the CHE
         */
        String getVesselCode() {
            return _vesselCode;
        }

        /** Obtains the MTS status (used internally).
         *
         * @return the MTS status (used internally)
         */
        Long getMtsStatus() {
            return _mtsStatus;
        }

        /** Obtains the ITT dispatch mode for the CHE.
         *
         * @return the ITT dispatch mode for the CHE
         */
        Long getIttDispatchMode() {
            return _ittDispatchMode;
        }

        /** Obtains the terminal programmed on the CHE.
         *
         * @return the terminal programmed on the CHE
         */
        String getTerminal() {
            return _terminal;
        }

        /** Obtains the terminal programmed on the CHE for its upcoming plan, if any.
         *
         * @return the terminal programmed on the CHE for its upcoming plan, if any
         */
        String getPlannedTerminal() {
            return _plannedTerminal;
        }

        /** Obtains the internally-used MTS platform size.
         *
         * @return the internally-used MTS platform size
         */
        Long getMtsPlatformSize() {
            return _mtsPlatformSize;
        }

        /** Obtains the range-based select block.
         *
         * @return the range-based select block
         */
        String getRangeSelBlock() {
            return _rangeSelBlock;
        }

        /** Obtains the first range-based select block row.
         *
         * @return the first range-based select block row
         */
        Long getRangeFirstRow() {
            return _rangeFirstRow;
        }

        /** Obtains the last range-based select block row.
         *
         * @return the last range-based select block row
         */
        Long getRangeLastRow() {
            return _rangeLastRow;
        }

        /** Obtains the first range-based select block column.
         *
         * @return the first range-based select block column
         */
        Long getRangeFirstColumn() {
            return _rangeFirstColumn;
        }

        /** Obtains the last range-based select block column.
         *
         * @return the last range-based select block column
         */
        Long getRangeLastColumn() {
            return _rangeLastColumn;
        }

        /** Obtains the acceptable kinds of units allowed to dispatch.
         *
         * @return the allowed boxes value
         */
        Long getAllowedBoxes() {
            return _allowedBoxes;
        }

        /** Obtains the rack number of the nominated chassis.
         *
         * @return the rack number of the nominated chassis
         */
        Long getNominatedChassisSectionIndex() {
            return _nominatedChassisSectionIndex;
        }

        /** Obtains the alternative radio id.
         *
         * @return the alternate radio id for the CHE
         */
        Long getAlternativeRadioId() {
            return _alternativeRadioId;
        }

        /** Obtains the default (configured) TP EC communicator.
         *
         * @return the default (configured) TP EC communicator
         */
        Long getDefaultEcCommunicator() {
            return _defaultEcCommunicator;
        }

        /** Obtains the request (current) TP EC communicator.
         *
         * @return the request (current) TP EC communicator
         */
        Long getCurrentEcCommunicator() {
            return _currentEcCommunicator;
        }

        /** Obtains the maximum generic weight (in scale units).
         *
         * @return the maximum generic weight (in scale units)
         */
        Long getMaximumWeight() {
            return _maximumWeight;
        }

        /** Obtains the CHE full name.
         *
         * @return the CHE full name
         */
        String getFullName() {
            return _fullName;
        }

        /** Obtains the CHE short name.
         *
         * @return the CHE short name
         */
        String getShortName() {
            return _shortName;
        }

        /** Obtains the default program to load/execute on the CHE.
         *
         * @return the default program to load/execute on the CHE
         */
        String getDefaultProgram() {
            return _defaultProgram;
        }

        /** Obtains the CHE kind.
         *
         * @return the CHE kind
         */
        Long getCheKind() {
            return _cheKind;
        }

        /** Obtains the CHE's current operating mode upon login.
         *
         * @return the CHE's current operating mode upon login
         */
        Long getCheOperatingMode() {
            return _cheOperatingMode;
        }

        /** Obtains the has mdt value.
         *
         * @return the has mdt value
         */
        Boolean getHasMdt() {
            return _hasMdt;
        }

        /** Obtains the maximum height (in scale units).
         *
         * @return the maximum height (in scale units)
         */
        Long getMaximumHeight() {
            return _maximumHeight;
        }

        /** Obtains the icon index.
         *
         * @return the icon index
         */
        Long getIcon() {
            return _icon;
        }

        /** Obtains the local EM's CHE id. This is not unique.
         *
         * @return the local EM's CHE id
         */
        Long getCheId() {
            return _cheId;
        }

        /** Obtains the screen type.
         *
         * @return the screen type
         */
        Long getScreenType() {
            return _screenType;
        }

        /** Obtains the horizontal screen resolution.
         *
         * @return the horizontal screen resolution
         */
        Long getScreenHorizontal() {
            return _screenHorizontal;
        }

        /** Obtains the vertical screen resolution.
         *
         * @return the vertical screen resolution
         */
        Long getScreenVertical() {
            return _screenVertical;
        }

        /** Obtains the number of function keys.
         *
         * @return the number of function keys
         */
        Long getNumFunctionKeys() {
            return _numFunctionKeys;
        }

        /**
         * Obtains the extended CHE address.
         *
         * @return the extended CHE address
         */
        String getExtendedAddress() {
            return _extendedAddress;
        }

        /** Obtains maximum teu.
         * @return maximum teu
         */
        Long getMaximumTeu() {
            return _maximumTeu;
        }

        /**
         * Obtains whether the CHE is currently in job step mode.
         *
         * @return whether the CHE is currently in job step mode
         */
        Boolean getIsInJobStepMode() {
            return _isInJobStepMode;
        }

        /**
         * Obtains the current TP assist state.
         *
         * @return the current TP assist state
         */
        Long getAssistState() {
            return _assistState;
        }

        /**
         * Obtains whether the scale is currently ON on the CHE.
         *
         * @return whether the scale is currently ON on the CHE
         */
        Boolean getScaleOn() {
            return _scaleOn;
        }

        /**
         * Obtains whether a login on the CHE is currently not required.
         *
         * @return whether a login on the CHE is currently not required
         */
        Boolean getNoLoginRequired() {
            return _noLoginRequired;
        }

        /**
         * Obtains whether automation is currently active on the CHE.
         *
         * @return whether automation is currently active on the CHE
         */
        Boolean getAutomationActive() {
            return _automationActive;
        }

        /**
         * Obtains whether the CHE is currently requesting dispatch.
         *
         * @return whether the CHE is currently requesting dispatch
         */
        Boolean getDispatchRequested() {
            return _dispatchRequested;
        }

        /**
         * Obtains whether the CHE currently sends weight based on PDS.
         *
         * @return whether the CHE currently sends weight based on PDS
         */
        Boolean getSendsPdsWeight() {
            return _sendsPdsWeight;
        }

        /**
         * Obtains whether dispatch is currently suspended on the CHE.
         *
         * @return whether dispatch is currently suspended on the CHE
         */
        Boolean getSuspendAutoDispatch() {
            return _suspendAutoDispatch;
        }

        /**
         * Obtains whether the CHE currently has twin carry capability.
         *
         * @return whether the CHE currently has twin carry capability
         */
        Boolean getTwinCarryCapable() {
            return _twinCarryCapable;
        }

        /** Obtains whether a manual dispatch is pending.
         *
         * @return whether a manual dispatch is pending
         */
        Boolean getManualDispatchPending() {
            return _manualDispatchPending;
        }

        /** Obtains whether the CHE is currently twin-lift capable.
         *
         * @return whether the CHE is currently twin-lift capable
         */
        Boolean getTwinLiftCapable() {
            return _twinLiftCapable;
        }

        /** Returns whether this CHE is damaged.
         *
         * @return whether this CHE is damaged
         */
        Boolean getMtsDamaged() {
            return _mtsDamaged;
        }

        /** Returns whether this CHE currently uses PDS.
         *
         * @return whether this CHE currently uses PDS
         */
        Boolean getUsesPds() {
            return _usesPds;
        }

        /** Returns whether this CHE currently has a configurable trailer.
         *
         * @return whether this CHE currently has a configurable trailer
         */
        Boolean getConfigurableTrailer() {
            return _configurableTrailer;
        }

        /** Returns whether this CHE is currently queued to an inactive job.
         *
         * @return whether this CHE is currently queued to an inactive job
         */
        Boolean getInactiveQJobPending() {
            return _inactiveQJobPending;
        }

        /** Obtains whether 20 nom is LCB capable.
         *
         * @return whether 20 nom is LCB capable
         */
        Boolean getNominalLength20Capable() {
            return _nominalLength20Capable;
        }

        /** Obtains whether 40 nom is LCB capable.
         *
         * @return whether 40 nom is LCB capable
         */
        Boolean getNominalLength40Capable() {
            return _nominalLength40Capable;
        }

        /** Obtains whether 45 nom is LCB capable.
         *
         * @return whether 45 nom is LCB capable
         */
        Boolean getNominalLength45Capable() {
            return _nominalLength45Capable;
        }

        /** Obtains whether 24 nom is LCB capable.
         *
         * @return whether 24 nom is LCB capable
         */
        Boolean getNominalLength24Capable() {
            return _nominalLength24Capable;
        }

        /** Obtains whether 48 nom is LCB capable.
         *
         * @return whether 48 nom is LCB capable
         */
        Boolean getNominalLength48Capable() {
            return _nominalLength48Capable;
        }

        /** Obtains whether 53 nom is LCB capable.
         *
         * @return whether 53 nom is LCB capable
         */
        Boolean getNominalLength53Capable() {
            return _nominalLength53Capable;
        }

        /** Obtains whether 30 nom is LCB capable.
         *
         * @return whether 30 nom is LCB capable
         */
        Boolean getNominalLength30Capable() {
            return _nominalLength30Capable;
        }

        /** Obtains whether 60 nom is LCB capable.
         *
         * @return whether 60 nom is LCB capable
         */
        Boolean getNominalLength60Capable() {
            return _nominalLength60Capable;
        }

        /** Returns the primary key of the CHE's reported state.
         *
         * @return the primary key of the CHE's reported state
         */
        Long getCheECStatePkey() {
            return _cheECStatePkey;
        }

        /** Obtains the maximum weight differential (in scale units) allowed between the two twins' weight
         * for twin pick.
         *
         * @return the maximum weight differential (in scale units) allowed between the two twins' weight for twin pick
         */
        Long getTwinDiffWgtAllowance() {
            return _twinDiffWgtAllowance;
        }

        /** Obtains the units of weight being used with the onboard scale, if any.
         *
         * @return the units of weight being used with the onboard scale
         */
        Long getScaleWeightUnit() {
            return _scaleWeightUnit;
        }

        /** Obtains whether the CHE is currently tandem-lift capable.
         *
         * @return whether the CHE is currently tandem-lift capable
         */
        Boolean getTandemLiftCapable() {
            return _tandemLiftCapable;
        }

        /** Obtains the maximum weight (in scale units) allowed for tandem pick.
         *
         * @return the maximum weight (in scale units) allowed for tandem pick
         */
        Long getMaxTandemWeight() {
            return _maxTandemWeight;
        }

        /** Obtains the radius of the CHE according to which to do proximity searches.
         *
         * @return the radius of the CHE according to which to do proximity searches
         */
        Long getProximityRadius() {
            return _proximityRadius;
        }

        /** Obtains whether the CHE is currently quad-lift capable.
         *
         * @return whether the CHE is currently quad-lift capable
         */
        Boolean getQuadLiftCapable() {
            return _quadLiftCapable;
        }

        /** Obtains the maximum weight (in scale units) allowed for quad pick.
         *
         * @return the maximum weight (in scale units) allowed for quad pick
         */
        Long getMaxQuadWeight() {
            return _maxQuadWeight;
        }

        /** Returns the dispatch information that can be set up for simple dispatchers to use.
         *
         * @return the dispatch information that can be set up for simple dispatchers to use
         */
        String getDispatchInfo() {
            return _dispatchInfo;
        }

        /** Obtains the lift capacity (in scale units) available to the CHE.
         *
         * @return the lift capacity (in scale units) available to the CHE
         */
        Long getLiftCapacity() {
            return _liftCapacity;
        }

        /** Obtains the max weight in kilos
         * @return the max weight in kilos, null means it's not set
         */
        Double getMaximumWeightInKg() {
            return _maximumWeightInKg;
        }

        /** Obtains the quad weight in kilos
         * @return the quad weight in kilos, null means it's not set
         */
        Double getMaxQuadWeightInKg() {
            return _maxQuadWeightInKg;
        }

        /** Obtains the tandem weight in kilos
         * @return the tandem weight in kilos, null means it's not set
         */
        Double getMaxTandemWeightInKg() {
            return _maxTandemWeightInKg;
        }

        /** Obtains the lift capacity in kilos
         * @return the lift capacity in kilos, null means it's not set
         */
        Double getLiftCapacityInKg() {
            return _liftCapacityInKg;
        }

        /** Obtains the twin diff weight allowance in kilos
         * @return the twin diff weight allowance in kilos, null means it's not set
         */
        Double getTwinDiffWgtAllowanceInKg() {
            return _twinDiffWgtAllowanceInKg;
        }

        /**
         * Returns the allowed chassis kinds value with no conversion.
         */
        Long getAllowedChassisKinds() {
            return _allowedChassisKinds;
        }

        /**
         * Returns the stored automated flag, which may be null when it is not set.
         */
        Boolean getIsAutomated() {
            return _isAutomated;
        }

    }


    /**
     * Created once with the object; clone gives the copy its own.
     */
    private Fields _fields = new Fields();
    /**
     * Used by equalsByKey and getKey; it is not part of the getValues map.
     */
    private Long _key;
    private Object _uKey;
    private Long _gKey;
    private Long _tableId;
    private Long _pKey;
    private String _entityName;
    private Long _objectVersion;
    /**
     * Stored as a table id; the resolved object is held separately in _poolRef and the two are not
     * kept in step by this class.
     */
    private Long _pool;
    /**
     * Stored as a table id; the resolved object is held in _powRef.
     */
    private Long _pow;
    private String _vesselCode;
    private Long _mtsStatus;
    private Long _ittDispatchMode;
    private String _terminal;
    private String _plannedTerminal;
    private Long _mtsPlatformSize;
    private String _rangeSelBlock;
    private Long _rangeFirstRow;
    private Long _rangeLastRow;
    private Long _rangeFirstColumn;
    private Long _rangeLastColumn;
    private Long _allowedBoxes;
    private Long _nominatedChassisSectionIndex;
    private Long _alternativeRadioId;
    private Long _defaultEcCommunicator;
    private Long _currentEcCommunicator;
    /**
     * In scale units; the value in kilograms is kept separately in _maximumWeightInKg and is not
     * derived from this field here.
     */
    private Long _maximumWeight;
    private String _fullName;
    private String _shortName;
    private String _defaultProgram;
    private Long _cheKind;
    private Long _cheOperatingMode;
    private Boolean _hasMdt;
    private Long _maximumHeight;
    private Long _icon;
    private Long _cheId;
    private Long _screenType;
    private Long _screenHorizontal;
    private Long _screenVertical;
    private Long _numFunctionKeys;
    private String _extendedAddress;
    private Long _maximumTeu;
    private Boolean _isInJobStepMode;
    private Long _assistState;
    private Boolean _scaleOn;
    private Boolean _noLoginRequired;
    private Boolean _automationActive;
    private Boolean _dispatchRequested;
    private Boolean _sendsPdsWeight;
    private Boolean _suspendAutoDispatch;
    private Boolean _twinCarryCapable;
    private Boolean _manualDispatchPending;
    private Boolean _twinLiftCapable;
    private Boolean _mtsDamaged;
    private Boolean _usesPds;
    private Boolean _configurableTrailer;
    private Boolean _inactiveQJobPending;
    private Boolean _nominalLength20Capable;
    private Boolean _nominalLength40Capable;
    private Boolean _nominalLength45Capable;
    private Boolean _nominalLength24Capable;
    private Boolean _nominalLength48Capable;
    private Boolean _nominalLength53Capable;
    private Boolean _nominalLength30Capable;
    private Boolean _nominalLength60Capable;
    /**
     * The key of the EC state; the resolved object is in _cheECStateRef.
     */
    private Long _cheECStatePkey;
    private Long _twinDiffWgtAllowance;
    private Long _scaleWeightUnit;
    private Boolean _tandemLiftCapable;
    private Long _maxTandemWeight;
    private Long _proximityRadius;
    private Boolean _quadLiftCapable;
    private Long _maxQuadWeight;
    private String _dispatchInfo;
    private Long _liftCapacity;
    /**
     * The kilogram values are Doubles where null means not set; they are kept apart from the Long
     * scale-unit values and no conversion between the two happens in this class.
     */
    private Double _maximumWeightInKg;
    private Double _maxQuadWeightInKg;
    private Double _maxTandemWeightInKg;
    private Double _liftCapacityInKg;
    private Double _twinDiffWgtAllowanceInKg;
    private Long _allowedChassisKinds;
    private Boolean _isAutomated;
    /**
     * The resolved references are the only fields that replicate copies deeply; all other fields
     * stay shared after clone.
     */
    private Pool _poolRef;
    private PointOfWork _powRef;
    private CheECState _cheECStateRef;
    /**
     * False for instances built normally; only replicate sets it, on the copy it returns.
     */
    private boolean _replicated;

    /**
     * Shared by all instances; used only to report a clone failure.
     */
    private static final Logger LOGGER = Logger.getLogger(AbstractChe.class);

}
