package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.model.api.IAbstractWorkShift;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IIdentifiable;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.WorkShiftBizMetafield;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <code>AbstractWorkShift</code> implements the {@link IAbstractWorkShift Abstract Work Shift}
 * interface.
 */
@NotThreadSafe
@SuppressWarnings("SuspiciousNameCombination")
public abstract class AbstractWorkShift implements IAbstractWorkShift, Cloneable
{
	/**
   * Constructor is protected to ensure that class should be used as super class for subclasses.
   */
	protected AbstractWorkShift()
	{
		// intentionally left blank
	}

  @Override
  @NotNull
  public Long getKey()
  {
    return _key;
  }

  @Override
  @NotNull
  public Object getUKey()
  {
    return _uKey;
  }

	@Override
	@NotNull
	public Long getObjectVersion()
	{
		return _objectVersion;
	}

	@Override
	@Nullable
	public String getVisit()
	{
		return _visit;
	}

	@Override
	@Nullable
	public PointOfWork getOwnerPow()
	{
		return _ownerPowRef;
	}

	@Override
	@Nullable
	public Long getProduction()
	{
		return _production;
	}

	@Override
	@Nullable
	public Long getDualProduction()
	{
		return _dualProduction;
	}

	@Override
	@Nullable
	public Long getAboveDeckPenalty()
	{
		return _aboveDeckPenalty;
	}

	@Override
	@Nullable
	public Date getStartTime()
	{
		// This returns a copy so callers cannot change the stored start time. clone() depends on
		// this copy to give each instance its own Date.
		return Ecn4Util.copyNullSafe(_startTime);
	}

	@Override
	@Nullable
	public Long getDuration()
	{
		return _duration;
	}

	@Override
	@Nullable
	public Float getCost()
	{
		return _cost;
	}

	@Override
	@Nullable
	public String getCraneOperator()
	{
		return _craneOperator;
	}

	@Override
	@Nullable
	public String getClerk1()
	{
		return _clerk1;
	}

	@Override
	@Nullable
	public String getClerk2()
	{
		return _clerk2;
	}

	@Override
	@Nullable
	public String getCraneOperatorLogin()
	{
		return _craneOperatorLogin;
	}

	@Override
	@Nullable
	public String getClerk1Login()
	{
		return _clerk1Login;
	}

	@Override
	@Nullable
	public String getRadioId()
	{
		return _radioId;
	}

	@Override
	@Nullable
	public Long getNextShift()
	{
		return _nextShift;
	}

	@Override
	@Nullable
	public Long getNextShiftPriority()
	{
		return _nextShiftPriority;
	}

	@Override
	@Nullable
	public Long getWorkState()
	{
		return _workState;
	}

	@Override
	@Nullable
	public Long getBerthLocation()
	{
		return _berthLocation;
	}

	@Override
	@Nullable
	public String getShiftName()
	{
		return _shiftName;
	}

	@Override
	@Nullable
	public Date getFirstLiftTime()
	{
		return Ecn4Util.copyNullSafe(_firstLiftTime);
	}

	@Override
	@Nullable
	public Date getLastLiftTime()
	{
		return Ecn4Util.copyNullSafe(_lastLiftTime);
	}

	@Override
	@Nullable
	public Long getTwinProduction()
	{
		return _twinProduction;
	}

	@Override
	@Nullable
	public Long getShiftRTGs()
	{
		return _shiftRTGs;
	}

	@Override
	@Nullable
	public Long getShiftForks()
	{
		return _shiftForks;
	}

	@Override
	@Nullable
	public Long getShiftRTGAssignment()
	{
		return _shiftRTGAssignment;
	}

	@Override
	@Nullable
	public Long getShiftForkAssignment()
	{
		return _shiftForkAssignment;
	}

	@Override
	@Nullable
	public Boolean getShiftRTGFollowQC()
	{
		return _shiftRTGFollowQC;
	}

	@Override
	@Nullable
	public Boolean getShiftForkFollowQC()
	{
		return _shiftForkFollowQC;
	}

	@Override
	@Nullable
	public Long getTandemProduction()
	{
		return _tandemProduction;
	}

	@Override
	@Nullable
	public Long getQuadProduction()
	{
		return _quadProduction;
	}

  /**
   * Clone this.
   *
   * @return Clone
   */
  @Override
  @NotNull
  protected final Object clone()
  {
    AbstractWorkShift result;

    try
    {
      // Object.clone copies every field shallowly, including _ownerPowRef and _replicated. The
      // steps after this one adjust the Date fields and _fields.
      result = (AbstractWorkShift) super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      String message = "Unable to clone AbstractWorkShift instance: " + e.getMessage();

      LOGGER.error(message, e);
      // This class implements Cloneable, so this branch should not run. It is turned into an Error
      // so that clone() can stay free of checked exceptions.
      throw new Error(message, e);
    }

    // Adjust for mutable fields
    result._startTime = getStartTime();
    // The lift times are cloned for the same reason as the start time: each getter returns a copy,
    // so the clone never shares a mutable Date with this instance. The other fields are immutable
    // wrappers or strings and can stay shared.
    result._firstLiftTime = getFirstLiftTime();
    result._lastLiftTime = getLastLiftTime();
    result._fields = result.new Fields();

    return result;
  }

  /**
   * Create a clone of this entity. At replicate depth &lt; 0, returns the original entity. Presently,
   * the only nested reference that needs to be replicated is {@link #_ownerPowRef}.
   *
   * @param inDepth Replicate depth
   * @return Clone.
   */
  @Override
  @NotNull
  public IDomainObject replicate(int inDepth)
  {
    if (inDepth < 0)
    {
      return this;
    }

    // At depth 0 the result is a shallow clone that still points at the same owner point of work.
    // Only a depth of at least 1 also replicates that reference.
    AbstractWorkShift result = (AbstractWorkShift) clone();

    if (inDepth > 0)
    {
      // The depth goes down by one at each nested reference. For example, depth 2 replicates this
      // shift, its owner point of work, and whatever that owner replicates at depth 1.
      result._ownerPowRef =
        _ownerPowRef != null ? (PointOfWork) _ownerPowRef.replicate(inDepth - 1) : null;
    }

    // This flag is set only on copies made here. The depth < 0 path returns this unchanged and
    // leaves the flag as it was.
    result._replicated = true;

    return result;
  }

  /**
   * Determine if this is a replicate.
   *
   * @return True if this is generated via {@link #replicate(int)}.
   */
  @Override
  public boolean isReplicate()
  {
    return _replicated;
  }

  /**
   * Equality based on object key.
   *
   * @param inOther Other object
   * @return True if this and other are equal by key.
   */
  @SuppressWarnings({ "NonFinalFieldReferenceInEquals" })
  @Override
  public boolean equalsByKey(@Nullable IIdentifiable inOther)
  {
    // _key is read without a null check, so calling this while _key is still null throws
    // NullPointerException. The match is by key alone, so any IAbstractWorkShift with an equal key
    // counts as equal.
    return inOther instanceof IAbstractWorkShift && _key.equals(inOther.getKey());
  }

  /**
   * Retrieve the value from this, which is associated with the metafield id.
   *
   * @param inFieldId Metafield id
   * @return Field value
   */
  @Override
  @Nullable
  public Object getValue(@Nullable MetafieldId inFieldId)
  {
    // Each lookup builds the full map, so reading many fields through this method costs one map
    // per call. An unknown or null id returns null, just like a field whose value is null.
    return getValues().get(inFieldId);
  }

  @Override
  @NotNull
  public Map<MetafieldId, Object> getValues()
  {
    // The map holds the raw fields, not getter copies. The Date values here are the live
    // instances, so changing one changes this object.
    Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();

    values.put(XpsObjectSharedBizMetafield.G_KEY, _gKey);
    values.put(XpsObjectSharedBizMetafield.TABLE_ID, _tableId);
    values.put(XpsObjectSharedBizMetafield.P_KEY, _pKey);
    values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, _entityName);
    values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, _objectVersion);

    values.put(WorkShiftBizMetafield.VISIT, _visit);
    // This is the raw owner key, not _ownerPowRef. The two can differ after replicate(), which
    // replaces only the reference.
    values.put(WorkShiftBizMetafield.OWNER_POW, _ownerPow);
    values.put(WorkShiftBizMetafield.PRODUCTION, _production);
    values.put(WorkShiftBizMetafield.DUAL_PRODUCTION, _dualProduction);
    values.put(WorkShiftBizMetafield.ABOVE_DECK_PENALTY, _aboveDeckPenalty);
    values.put(WorkShiftBizMetafield.START_TIME, _startTime);
    values.put(WorkShiftBizMetafield.DURATION, _duration);
    values.put(WorkShiftBizMetafield.COST, _cost);
    values.put(WorkShiftBizMetafield.CRANE_OPERATOR, _craneOperator);
    values.put(WorkShiftBizMetafield.CLERK_1, _clerk1);
    values.put(WorkShiftBizMetafield.CLERK_2, _clerk2);
    values.put(WorkShiftBizMetafield.CRANE_OPERATOR_LOGIN, _craneOperatorLogin);
    values.put(WorkShiftBizMetafield.CLERK_1_LOGIN, _clerk1Login);
    values.put(WorkShiftBizMetafield.RADIO_ID, _radioId);
    values.put(WorkShiftBizMetafield.NEXT_SHIFT, _nextShift);
    values.put(WorkShiftBizMetafield.NEXT_SHIFT_PRIORITY, _nextShiftPriority);
    values.put(WorkShiftBizMetafield.WORK_STATE, _workState);
    values.put(WorkShiftBizMetafield.BERTH_LOCATION, _berthLocation);
    values.put(WorkShiftBizMetafield.SHIFT_NAME, _shiftName);
    values.put(WorkShiftBizMetafield.FIRST_LIFT_TIME, _firstLiftTime);
    values.put(WorkShiftBizMetafield.LAST_LIFT_TIME, _lastLiftTime);
    values.put(WorkShiftBizMetafield.TWIN_PRODUCTION, _twinProduction);
    values.put(WorkShiftBizMetafield.SHIFT_RT_GS, _shiftRTGs);
    values.put(WorkShiftBizMetafield.SHIFT_FORKS, _shiftForks);
    values.put(WorkShiftBizMetafield.SHIFT_RTG_ASSIGNMENT, _shiftRTGAssignment);
    values.put(WorkShiftBizMetafield.SHIFT_FORK_ASSIGNMENT, _shiftForkAssignment);
    values.put(WorkShiftBizMetafield.SHIFT_RTG_FOLLOW_QC, _shiftRTGFollowQC);
    values.put(WorkShiftBizMetafield.SHIFT_FORK_FOLLOW_QC, _shiftForkFollowQC);
    values.put(WorkShiftBizMetafield.TANDEM_PRODUCTION, _tandemProduction);
    values.put(WorkShiftBizMetafield.QUAD_PRODUCTION, _quadProduction);

    // Strictly utilize unmodifiable collection
    return Collections.unmodifiableMap(values);
  }

	@Override
	public String toString()
	{
		ToStringBuilder builder = new ToStringBuilder(this);

    // toString reads fields directly, while toLogString goes through the getters.
    builder.append("key", _key);
    builder.append("gKey", _gKey);
    builder.append("tableId", _tableId);
    builder.append("pKey", _pKey);
    builder.append("entityName", _entityName);
    builder.append("objectVersion", _objectVersion);

		// String fields are escaped so that control characters or quotes in free text stay on one
		// readable log line. A null string stays null.
		builder.append("visit", StringEscapeUtils.escapeJava(_visit));
		builder.append("ownerPow", _ownerPow);
		builder.append("production", _production);
		builder.append("dualProduction", _dualProduction);
		builder.append("aboveDeckPenalty", _aboveDeckPenalty);
		builder.append("startTime", _startTime);
		builder.append("duration", _duration);
		builder.append("cost", _cost);
		builder.append("craneOperator", StringEscapeUtils.escapeJava(_craneOperator));
		builder.append("clerk1", StringEscapeUtils.escapeJava(_clerk1));
		builder.append("clerk2", StringEscapeUtils.escapeJava(_clerk2));
		builder.append("craneOperatorLogin", StringEscapeUtils.escapeJava(_craneOperatorLogin));
		builder.append("clerk1Login", StringEscapeUtils.escapeJava(_clerk1Login));
		builder.append("radioId", StringEscapeUtils.escapeJava(_radioId));
		builder.append("nextShift", _nextShift);
		builder.append("nextShiftPriority", _nextShiftPriority);
		builder.append("workState", _workState);
		builder.append("berthLocation", _berthLocation);
		builder.append("shiftName", StringEscapeUtils.escapeJava(_shiftName));
		builder.append("firstLiftTime", _firstLiftTime);
		builder.append("lastLiftTime", _lastLiftTime);
		builder.append("twinProduction", _twinProduction);
		builder.append("shiftRTGs", _shiftRTGs);
		builder.append("shiftForks", _shiftForks);
		builder.append("shiftRTGAssignment", _shiftRTGAssignment);
		builder.append("shiftForkAssignment", _shiftForkAssignment);
		builder.append("shiftRTGFollowQC", _shiftRTGFollowQC);
		builder.append("shiftForkFollowQC", _shiftForkFollowQC);
		builder.append("tandemProduction", _tandemProduction);
		builder.append("quadProduction", _quadProduction);

		return builder.toString();
	}

  @Override
  @NotNull
  public String getEntityName()
  {
    return "WorkShift";
  }

  /**
   * Provide an {@link Object#toString()}-style return, but based on getters instead of fields.
   *
   * @return Object string based on getters.
   */
  @Override
  @NotNull
  public String toLogString()
  {
    // getKey() is unboxed for %d. A null key prints "null" and does not throw.
    String logString = String.format("WorkShift >%s< %d{%d}", getNaturalKey(), getKey(), getObjectVersion());

    return logString;
  }

  /**
   * Provide an exception or error message string representing this.
   *
   * @return String based on getters.
   */
  @Override
  @NotNull
  public String toErrorString()
  {
    String errString = String.format("WorkShift >%s<", getNaturalKey());

    return errString;
  }

  /**
   * Return the inner class, which provides raw access to fields.
   *
   * @return Inner class containing raw access to fields.
   */
  @NotNull
  public Fields getAllFields()
  {
    // Callers get the same holder for the life of this object, and it reads the current field
    // values. clone() gives the copy a holder of its own.
    return _fields;
  }

  /**
   * {@link AbstractWorkShift} fields exposed to package access.
   */
  public class Fields
  {
    /**
     * These accessors are package-private, return the raw fields (the Date values are not copied)
     * and can return null.
     */
    Long getGKey()
    {
      return _gKey;
    }

    Long getTableId()
    {
      return _tableId;
    }

    Long getPKey()
    {
      return _pKey;
    }

    String getEntityName()
    {
      return _entityName;
    }

    Long getObjectVersion()
    {
      return _objectVersion;
    }

    String getVisit()
    {
      return _visit;
    }

    Long getOwnerPow()
    {
      return _ownerPow;
    }

    Long getProduction()
    {
      return _production;
    }

    Long getDualProduction()
    {
      return _dualProduction;
    }

    Long getAboveDeckPenalty()
    {
      return _aboveDeckPenalty;
    }

    Date getStartTime()
    {
      return _startTime;
    }

    Long getDuration()
    {
      return _duration;
    }

    Float getCost()
    {
      return _cost;
    }

    String getCraneOperator()
    {
      return _craneOperator;
    }

    String getClerk1()
    {
      return _clerk1;
    }

    String getClerk2()
    {
      return _clerk2;
    }

    String getCraneOperatorLogin()
    {
      return _craneOperatorLogin;
    }

    String getClerk1Login()
    {
      return _clerk1Login;
    }

    String getRadioId()
    {
      return _radioId;
    }

    Long getNextShift()
    {
      return _nextShift;
    }

    Long getNextShiftPriority()
    {
      return _nextShiftPriority;
    }

    Long getWorkState()
    {
      return _workState;
    }

    Long getBerthLocation()
    {
      return _berthLocation;
    }

    String getShiftName()
    {
      return _shiftName;
    }

    Date getFirstLiftTime()
    {
      return _firstLiftTime;
    }

    Date getLastLiftTime()
    {
      return _lastLiftTime;
    }

    Long getTwinProduction()
    {
      return _twinProduction;
    }

    Long getShiftRTGs()
    {
      return _shiftRTGs;
    }

    Long getShiftForks()
    {
      return _shiftForks;
    }

    Long getShiftRTGAssignment()
    {
      return _shiftRTGAssignment;
    }

    Long getShiftForkAssignment()
    {
      return _shiftForkAssignment;
    }

    Boolean getShiftRTGFollowQC()
    {
      return _shiftRTGFollowQC;
    }

    Boolean getShiftForkFollowQC()
    {
      return _shiftForkFollowQC;
    }

    Long getTandemProduction()
    {
      return _tandemProduction;
    }

    Long getQuadProduction()
    {
      return _quadProduction;
    }
  }

  /**
   * Field holder exposed via logical getters.
   */
  private Fields _fields = new Fields();
  /**
   * Object key.
   */
  @Nullable
  private Long _key;
  /**
   * Unique key.
   */
  @Nullable
  private Object _uKey;
  @Nullable
  private Long _gKey;
  @Nullable
  private Long _tableId;
  @Nullable
  private Long _pKey;
  @Nullable
  private String _entityName;

  /**
	 * object version
	 */
	@Nullable
	private Long _objectVersion;

	/**
	 * Visit of the shift
	 */
	@Nullable
	private String _visit;

	/**
	 * PointOfWork this shift is related to
	 */
	@Nullable
	private Long _ownerPow;

	/**
	 * Shift production
	 */
	@Nullable
	private Long _production;

	/**
	 * Shift dual production
	 */
	@Nullable
	private Long _dualProduction;

	/**
	 * Above deck penalty
	 */
	@Nullable
	private Long _aboveDeckPenalty;
  
  /**
   * Start time of working shift
   */
  @Nullable
  private Date _startTime;

  /**
   * duration of working shift
   */
  @Nullable
  private Long _duration;

  /**
   * Cost of working shift
   */
  @Nullable
  private Float _cost;

  /**
   * Crane operator
   */
  @Nullable
  private String _craneOperator;

  /**
   * Clerk #1
   */
  @Nullable
  private String _clerk1;

  /**
   * Clerk #2
   */
  @Nullable
  private String _clerk2;

  /**
   * Crane operator login
   */
  @Nullable
  private String _craneOperatorLogin;

  /**
   * Clerk #1 login
   */
  @Nullable
  private String _clerk1Login;

  /**
   * Radio id
   */
  @Nullable
  private String _radioId;

  /**
   * Next shift
   */
  @Nullable
  private Long _nextShift;

  /**
   * Next shift priority
   */
  @Nullable
  private Long _nextShiftPriority;

  /**
   * working shift work state
   */
  @Nullable
  private Long _workState;

  /**
   * Berth location
   */
  @Nullable
  private Long _berthLocation;

  /**
   * Shift Name
   */
  @Nullable
  private String _shiftName;

  /**
   * First lift time
   */
  @Nullable
  private Date _firstLiftTime;

  /**
   * Last lift time
   */
  @Nullable
  private Date _lastLiftTime;

  /**
   * Twin Lifts
   */
  @Nullable
  private Long _twinProduction;

  /**
   * Shift RTGs
   */
  @Nullable
  private Long _shiftRTGs;

  /**
   * Shift Forks
   */
  @Nullable
  private Long _shiftForks;

  /**
   * Shift RTG Assignment
   */
  @Nullable
  private Long _shiftRTGAssignment;

  /**
   * Shift Fork Assignment
   */
  @Nullable
  private Long _shiftForkAssignment;

  /**
   * Shift RTG Follow QC
   */
  @Nullable
  private Boolean _shiftRTGFollowQC;

  /**
   * Shift Fork Follow QC
   */
  @Nullable
  private Boolean _shiftForkFollowQC;

  /**
   * Tandem Lifts
   */
  @Nullable
  private Long _tandemProduction;

  /**
   * Quad Lifts
   */
  @Nullable
  private Long _quadProduction;

	/**
	 * Reference to the owning point of work.
	 */
	@Nullable
	@SuppressWarnings({ "AbstractClassNeverImplemented" })
	private PointOfWork _ownerPowRef;

  /**
   * Flag indicating object replication.
   */
  private boolean _replicated;

  /**
   * This logger is used only when cloning fails.
   */
  private static final Logger LOGGER = Logger.getLogger(AbstractWorkShift.class);
}
