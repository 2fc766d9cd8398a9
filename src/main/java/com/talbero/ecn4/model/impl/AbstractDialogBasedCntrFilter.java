/*
 * Holds a dialog-based container filter record as a mutable bean of boxed fields that callers read
 * three ways: public getters that copy the two collections and the date, an unmodifiable
 * metafield-keyed map from getValues, and the inner Fields view that hands out live references.
 * clone and replicate build copies whose lists and date are replaced through the copying getters
 * and whose Fields view is rebound to the copy, with replicate also marking the result. toString,
 * toLogString and toErrorString render the state at decreasing detail for diagnostics.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.model.api.IAbstractDialogBasedCntrFilter;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IIdentifiable;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.EmptySelectionFilterBizMetafield;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;

import java.util.ArrayList;
import java.util.Collection;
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
 * Plain mutable state with no locking, so an instance must be confined to one thread or guarded by
 * the caller; Cloneable backs the clone override below.
 */
@NotThreadSafe
public abstract class AbstractDialogBasedCntrFilter
	implements IAbstractDialogBasedCntrFilter, Cloneable
{
	/**
	 * Leaves every field at its default: all boxed fields null, _replicated false, and _fields
	 * already bound to this instance by its initializer.
	 */
	protected AbstractDialogBasedCntrFilter()
	{
	}

	@NotNull
	public Long getKey()
	{
		return _key;
	}

	@NotNull
	public Object getUKey()
	{
		return _uKey;
	}

	@NotNull
	public Long getObjectVersion()
	{
		return _objectVersion;
	}

	public String getName()
	{
		return _name;
	}

	public Long getUserGroup()
	{
		return _userGroup;
	}

	public Long getRectLeft()
	{
		return _rectLeft;
	}

	public Long getRectTop()
	{
		return _rectTop;
	}

	public Long getRectRight()
	{
		return _rectRight;
	}

	public Long getRectBottom()
	{
		return _rectBottom;
	}

	public Integer getCategorySet1()
	{
		return _categorySet1;
	}

	public Integer getCategorySet2()
	{
		return _categorySet2;
	}

	public Integer getCategorySet3()
	{
		return _categorySet3;
	}

	public Integer getCategorySet4()
	{
		return _categorySet4;
	}

	public Integer getCategorySet5()
	{
		return _categorySet5;
	}

	public Integer getCategorySet6()
	{
		return _categorySet6;
	}

	public Integer getCategorySet7()
	{
		return _categorySet7;
	}

	public Integer getCategorySet8()
	{
		return _categorySet8;
	}

	public Byte getRealPosSet()
	{
		return _realPosSet;
	}

	public Byte getSeqPosSet()
	{
		return _seqPosSet;
	}

	public Collection<Object[]> getTextFields()
	{
		// Returns a fresh ArrayList on every call, so adding or removing entries does not touch
		// the filter; the Object[] rows themselves are shared, so writing into an element changes
		// this filter's data.
		return new ArrayList<Object[]>(_textFields);
	}

	public Integer getCareBooleans()
	{
		return _careBooleans;
	}

	public Integer getInclBooleans()
	{
		return _inclBooleans;
	}

	public Boolean getOnly40()
	{
		return _only40;
	}

	public Collection<Object[]> getWtArray()
	{
		// Same copying rule as getTextFields: a new list per call, with the row arrays shared with
		// this filter.
		return new ArrayList<Object[]>(_wtArray);
	}

	public Long getFullWarn()
	{
		return _fullWarn;
	}

	public Long getTierLimit()
	{
		return _tierLimit;
	}

	public Long getSortCriteria()
	{
		return _sortCriteria;
	}

	public Boolean getDirect()
	{
		return _direct;
	}

	public Boolean getIgnoreWeightGroups()
	{
		return _ignoreWeightGroups;
	}

	public Boolean getSuper()
	{
		return _super;
	}

	public Long getVersion()
	{
		return _version;
	}

	public Long getWheeledEmpty()
	{
		return _wheeledEmpty;
	}

	public Long getQuota()
	{
		return _quota;
	}

	public Integer getCareBooleans2()
	{
		return _careBooleans2;
	}

	public Integer getInclBooleans2()
	{
		return _inclBooleans2;
	}

	public Long getQuotaPriority()
	{
		return _quotaPriority;
	}

	public Long getWQ()
	{
		return _wq;
	}

	public Boolean getIsActive()
	{
		return _isActive;
	}

	public Long getLimitNumberPlanned()
	{
		return _limitNumberPlanned;
	}

	public Long getNumOfPlansGenerated()
	{
		return _numOfPlansGenerated;
	}

	public String getChassisType()
	{
		return _chassisType;
	}

	public Long getPriority()
	{
		return _priority;
	}

	public Boolean getLastRunHadErrors()
	{
		return _lastRunHadErrors;
	}

	public Date getLastRunTime()
	{
		// Goes through Ecn4Util.copyNullSafe rather than returning the field, unlike the Fields
		// view, which hands out the stored Date itself.
		return Ecn4Util.copyNullSafe(_lastRunTime);
	}

	public String getTurnOverTime()
	{
		return _turnOverTime;
	}

	public Boolean getIsTwinUp()
	{
		return _isTwinUp;
	}

	public Long getEmtTimeHorizonMin()
	{
		return _emtTimeHorizonMin;
	}

	@NotNull
	protected final Object clone()
	{
		AbstractDialogBasedCntrFilter result;
		try {
			// Object.clone copies every field as is, so the two collections, the date and _fields
			// still point at this instance's objects until they are replaced below; _replicated is
			// copied too.
			result = (AbstractDialogBasedCntrFilter) super.clone();
		}
		catch (CloneNotSupportedException e) {
			// The checked exception is logged and turned into an Error, so callers such as
			// replicate need no throws clause.
			final String message = "Unable to clone AbstractDialogBasedCntrFilter instance: " + e.getMessage();
			LOGGER.error(message, e);
			throw new Error(message, e);
		}

		// Fields of mutable type
		result._textFields = getTextFields();
		// _textFields on the line above and _wtArray here become new lists via the copying
		// getters, so adding to the clone's lists leaves this filter's lists unchanged, though
		// both still hold the same Object[] rows.
		result._wtArray = getWtArray();
		// The clone receives what getLastRunTime returns, so the copyNullSafe rule that applies to
		// callers also applies to the copy.
		result._lastRunTime = getLastRunTime();
		// The inner Fields view must read the clone's own fields, not this object's.
		result._fields = result.new Fields();

		return result;
	}

	@NotNull
	public IDomainObject replicate(int inDepth)
	{
		// Shallow cloning; a negative depth returns this instance
		if (inDepth < 0) {
			return this;
		}

		// Any depth of zero or more gives the same one-level clone; for example replicate(0) and
		// replicate(7) both copy the lists and date but share the Object[] rows, and the depth
		// value is not otherwise read.
		AbstractDialogBasedCntrFilter result = (AbstractDialogBasedCntrFilter) clone();
		// Marks only the copy; this instance keeps its own flag, and since clone copies the flag,
		// replicating a replicate also yields true.
		result._replicated = true;
		return result;
	}

	public boolean isReplicate()
	{
		// A negative-depth replicate returns this, so the flag then stays as it was.
		return _replicated;
	}

	public boolean equalsByKey(@Nullable IIdentifiable inOther)
	{
		// Matches any IAbstractDialogBasedCntrFilter implementation whose key equals this one's;
		// null or another type yields false through instanceof before getKey is called, and
		// Long.equals compares by value, so key 42 on two different objects matches.
		return (inOther instanceof IAbstractDialogBasedCntrFilter) && _key.equals(inOther.getKey());
	}

	@Nullable
	public Object getValue(@Nullable MetafieldId inFieldId)
	{
		// Builds the full map from getValues on every lookup and picks one entry; a null id, an id
		// not in the map and a field whose value is null all give null, so they can't be told
		// apart.
		return getValues().get(inFieldId);
	}

	@NotNull
	public Map<MetafieldId,Object> getValues()
	{
		// Initialize
		final Map<MetafieldId,Object> values = new HashMap<MetafieldId,Object>();
		values.put(XpsObjectSharedBizMetafield.G_KEY, _gKey);
		values.put(XpsObjectSharedBizMetafield.TABLE_ID, _tableId);
		values.put(XpsObjectSharedBizMetafield.P_KEY, _pKey);
		values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, _entityName);
		values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, _objectVersion);
		values.put(EmptySelectionFilterBizMetafield.NAME, _name);
		values.put(EmptySelectionFilterBizMetafield.USER_GROUP, _userGroup);
		values.put(EmptySelectionFilterBizMetafield.RECT_LEFT, _rectLeft);
		values.put(EmptySelectionFilterBizMetafield.RECT_TOP, _rectTop);
		values.put(EmptySelectionFilterBizMetafield.RECT_RIGHT, _rectRight);
		values.put(EmptySelectionFilterBizMetafield.RECT_BOTTOM, _rectBottom);
		values.put(EmptySelectionFilterBizMetafield.CATEGORY_SET_1, _categorySet1);
		values.put(EmptySelectionFilterBizMetafield.CATEGORY_SET_2, _categorySet2);
		values.put(EmptySelectionFilterBizMetafield.CATEGORY_SET_3, _categorySet3);
		values.put(EmptySelectionFilterBizMetafield.CATEGORY_SET_4, _categorySet4);
		values.put(EmptySelectionFilterBizMetafield.CATEGORY_SET_5, _categorySet5);
		values.put(EmptySelectionFilterBizMetafield.CATEGORY_SET_6, _categorySet6);
		values.put(EmptySelectionFilterBizMetafield.CATEGORY_SET_7, _categorySet7);
		values.put(EmptySelectionFilterBizMetafield.CATEGORY_SET_8, _categorySet8);
		values.put(EmptySelectionFilterBizMetafield.REAL_POS_SET, _realPosSet);
		values.put(EmptySelectionFilterBizMetafield.SEQ_POS_SET, _seqPosSet);
		// The live collection is stored, not a copy as getTextFields returns, so the unmodifiable
		// wrapper stops map changes but not changes to this list or its rows; WT_ARRAY and
		// LAST_RUN_TIME below are stored the same way.
		values.put(EmptySelectionFilterBizMetafield.TEXT_FIELDS, _textFields);
		values.put(EmptySelectionFilterBizMetafield.CARE_BOOLEANS, _careBooleans);
		values.put(EmptySelectionFilterBizMetafield.INCL_BOOLEANS, _inclBooleans);
		values.put(EmptySelectionFilterBizMetafield.ONLY_40, _only40);
		values.put(EmptySelectionFilterBizMetafield.WT_ARRAY, _wtArray);
		values.put(EmptySelectionFilterBizMetafield.FULL_WARN, _fullWarn);
		values.put(EmptySelectionFilterBizMetafield.TIER_LIMIT, _tierLimit);
		values.put(EmptySelectionFilterBizMetafield.SORT_CRITERIA, _sortCriteria);
		values.put(EmptySelectionFilterBizMetafield.DIRECT, _direct);
		values.put(EmptySelectionFilterBizMetafield.IGNORE_WEIGHT_GROUPS, _ignoreWeightGroups);
		values.put(EmptySelectionFilterBizMetafield.SUPER, _super);
		values.put(EmptySelectionFilterBizMetafield.VERSION, _version);
		values.put(EmptySelectionFilterBizMetafield.WHEELED_EMPTY, _wheeledEmpty);
		values.put(EmptySelectionFilterBizMetafield.QUOTA, _quota);
		values.put(EmptySelectionFilterBizMetafield.CARE_BOOLEANS_2, _careBooleans2);
		values.put(EmptySelectionFilterBizMetafield.INCL_BOOLEANS_2, _inclBooleans2);
		values.put(EmptySelectionFilterBizMetafield.QUOTA_PRIORITY, _quotaPriority);
		values.put(EmptySelectionFilterBizMetafield.WQ, _wq);
		values.put(EmptySelectionFilterBizMetafield.IS_ACTIVE, _isActive);
		values.put(EmptySelectionFilterBizMetafield.LIMIT_NUMBER_PLANNED, _limitNumberPlanned);
		values.put(EmptySelectionFilterBizMetafield.NUM_OF_PLANS_GENERATED, _numOfPlansGenerated);
		values.put(EmptySelectionFilterBizMetafield.CHASSIS_TYPE, _chassisType);
		values.put(EmptySelectionFilterBizMetafield.PRIORITY, _priority);
		values.put(EmptySelectionFilterBizMetafield.LAST_RUN_HAD_ERRORS, _lastRunHadErrors);
		values.put(EmptySelectionFilterBizMetafield.LAST_RUN_TIME, _lastRunTime);
		values.put(EmptySelectionFilterBizMetafield.TURN_OVER_TIME, _turnOverTime);
		values.put(EmptySelectionFilterBizMetafield.IS_TWIN_UP, _isTwinUp);
		values.put(EmptySelectionFilterBizMetafield.EMT_TIME_HORIZON_MIN, _emtTimeHorizonMin);

		// Done!
		return Collections.unmodifiableMap(values);
	}

	public String toString()
	{
		// Lists _key first and then the same fields as getValues, in the same order, but never
		// _uKey.
		final ToStringBuilder builder = new ToStringBuilder(this);
		builder.append("key", _key);
		builder.append("gKey", _gKey);
		builder.append("tableId", _tableId);
		builder.append("pKey", _pKey);
		builder.append("entityName", _entityName);
		builder.append("objectVersion", _objectVersion);
		// escapeJava turns quotes, backslashes and control characters into Java escapes, so a name
		// holding a line break prints as \n on one line; chassisType and turnOverTime get the same
		// treatment, while _entityName is printed raw.
		builder.append("name", StringEscapeUtils.escapeJava(_name));
		builder.append("userGroup", _userGroup);
		builder.append("rectLeft", _rectLeft);
		builder.append("rectTop", _rectTop);
		builder.append("rectRight", _rectRight);
		builder.append("rectBottom", _rectBottom);
		builder.append("categorySet1", _categorySet1);
		builder.append("categorySet2", _categorySet2);
		builder.append("categorySet3", _categorySet3);
		builder.append("categorySet4", _categorySet4);
		builder.append("categorySet5", _categorySet5);
		builder.append("categorySet6", _categorySet6);
		builder.append("categorySet7", _categorySet7);
		builder.append("categorySet8", _categorySet8);
		builder.append("realPosSet", _realPosSet);
		builder.append("seqPosSet", _seqPosSet);
		builder.append("textFields", _textFields);
		builder.append("careBooleans", _careBooleans);
		builder.append("inclBooleans", _inclBooleans);
		builder.append("only40", _only40);
		builder.append("wtArray", _wtArray);
		builder.append("fullWarn", _fullWarn);
		builder.append("tierLimit", _tierLimit);
		builder.append("sortCriteria", _sortCriteria);
		builder.append("direct", _direct);
		builder.append("ignoreWeightGroups", _ignoreWeightGroups);
		builder.append("super", _super);
		builder.append("version", _version);
		builder.append("wheeledEmpty", _wheeledEmpty);
		builder.append("quota", _quota);
		builder.append("careBooleans2", _careBooleans2);
		builder.append("inclBooleans2", _inclBooleans2);
		builder.append("quotaPriority", _quotaPriority);
		builder.append("wq", _wq);
		builder.append("isActive", _isActive);
		builder.append("limitNumberPlanned", _limitNumberPlanned);
		builder.append("numOfPlansGenerated", _numOfPlansGenerated);
		builder.append("chassisType", StringEscapeUtils.escapeJava(_chassisType));
		builder.append("priority", _priority);
		builder.append("lastRunHadErrors", _lastRunHadErrors);
		builder.append("lastRunTime", _lastRunTime);
		builder.append("turnOverTime", StringEscapeUtils.escapeJava(_turnOverTime));
		builder.append("isTwinUp", _isTwinUp);
		builder.append("emtTimeHorizonMin", _emtTimeHorizonMin);
		return builder.toString();
	}

	@NotNull
	public String getEntityName()
	{
		// Returns a constant regardless of the _entityName field, which getValues and Fields
		// expose separately, so the two values need not agree.
		return "DialogBasedCntrFilter";
	}

	@NotNull
	public String toLogString()
	{
		// For example a natural key of F1, key 42 and object version 3 render as
		// DialogBasedCntrFilter >F1< 42{3}.
		final String logString = String.format("DialogBasedCntrFilter >%s< %d{%d}", getNaturalKey(), getKey(), getObjectVersion());
		return logString;
	}

	@NotNull
	public String toErrorString()
	{
		// Carries only the natural key, leaving out the numeric key and version that toLogString
		// shows.
		final String errString = String.format("DialogBasedCntrFilter >%s<", getNaturalKey());
		return errString;
	}

	@NotNull
	public Fields getAllFields()
	{
		// Returns the single Fields view held per instance, not a new one; after clone it is the
		// copy's own view.
		return _fields;
	}

	/**
	 * Inner, non-static view, so each instance reads the fields of the filter that created it; its
	 * package-private getters return the stored references directly, collections and date
	 * included, so callers in this package see and can change the live state.
	 */
	public class Fields
	{
		Long getGKey() { return _gKey; }
		Long getTableId() { return _tableId; }
		Long getPKey() { return _pKey; }
		String getEntityName() { return _entityName; }
		Long getObjectVersion() { return _objectVersion; }
		String getName() { return _name; }
		Long getUserGroup() { return _userGroup; }
		Long getRectLeft() { return _rectLeft; }
		Long getRectTop() { return _rectTop; }
		Long getRectRight() { return _rectRight; }
		Long getRectBottom() { return _rectBottom; }
		Integer getCategorySet1() { return _categorySet1; }
		Integer getCategorySet2() { return _categorySet2; }
		Integer getCategorySet3() { return _categorySet3; }
		Integer getCategorySet4() { return _categorySet4; }
		Integer getCategorySet5() { return _categorySet5; }
		Integer getCategorySet6() { return _categorySet6; }
		Integer getCategorySet7() { return _categorySet7; }
		Integer getCategorySet8() { return _categorySet8; }
		Byte getRealPosSet() { return _realPosSet; }
		Byte getSeqPosSet() { return _seqPosSet; }
		/**
		 * Unlike the public getTextFields, no copy is made here, and getWtArray below works the
		 * same way.
		 */
		Collection<Object[]> getTextFields() { return _textFields; }
		Integer getCareBooleans() { return _careBooleans; }
		Integer getInclBooleans() { return _inclBooleans; }
		Boolean getOnly40() { return _only40; }
		Collection<Object[]> getWtArray() { return _wtArray; }
		Long getFullWarn() { return _fullWarn; }
		Long getTierLimit() { return _tierLimit; }
		Long getSortCriteria() { return _sortCriteria; }
		Boolean getDirect() { return _direct; }
		Boolean getIgnoreWeightGroups() { return _ignoreWeightGroups; }
		Boolean getSuper() { return _super; }
		Long getVersion() { return _version; }
		Long getWheeledEmpty() { return _wheeledEmpty; }
		Long getQuota() { return _quota; }
		Integer getCareBooleans2() { return _careBooleans2; }
		Integer getInclBooleans2() { return _inclBooleans2; }
		Long getQuotaPriority() { return _quotaPriority; }
		Long getWQ() { return _wq; }
		Boolean getIsActive() { return _isActive; }
		Long getLimitNumberPlanned() { return _limitNumberPlanned; }
		Long getNumOfPlansGenerated() { return _numOfPlansGenerated; }
		String getChassisType() { return _chassisType; }
		Long getPriority() { return _priority; }
		Boolean getLastRunHadErrors() { return _lastRunHadErrors; }
		Date getLastRunTime() { return _lastRunTime; } // DO NOT copy Date
		String getTurnOverTime() { return _turnOverTime; }
		Boolean getIsTwinUp() { return _isTwinUp; }
		Long getEmtTimeHorizonMin() { return _emtTimeHorizonMin; }
	}

	/**
	 * The initializer binds the view to this; Object.clone would carry the same reference over to
	 * a copy, which is why clone builds a fresh one.
	 */
	private Fields _fields = new Fields();

	private Long _key;
	private Object _uKey;
	private Long _gKey;
	private Long _tableId;
	private Long _pKey;
	private String _entityName;
	private Long _objectVersion;
	private String _name;
	private Long _userGroup;
	private Long _rectLeft;
	private Long _rectTop;
	private Long _rectRight;
	private Long _rectBottom;
	private Integer _categorySet1;
	private Integer _categorySet2;
	private Integer _categorySet3;
	private Integer _categorySet4;
	private Integer _categorySet5;
	private Integer _categorySet6;
	private Integer _categorySet7;
	private Integer _categorySet8;
	private Byte _realPosSet;
	private Byte _seqPosSet;
	/**
	 * Holds Object[] rows; the list copies made by the getters and by clone share these arrays
	 * with this field.
	 */
	private Collection<Object[]> _textFields;
	private Integer _careBooleans;
	private Integer _inclBooleans;
	private Boolean _only40;
	private Collection<Object[]> _wtArray;
	private Long _fullWarn;
	private Long _tierLimit;
	private Long _sortCriteria;
	private Boolean _direct;
	private Boolean _ignoreWeightGroups;
	private Boolean _super;
	private Long _version;
	private Long _wheeledEmpty;
	private Long _quota;
	private Integer _careBooleans2;
	private Integer _inclBooleans2;
	private Long _quotaPriority;
	private Long _wq;
	private Boolean _isActive;
	private Long _limitNumberPlanned;
	private Long _numOfPlansGenerated;
	private String _chassisType;
	private Long _priority;
	private Boolean _lastRunHadErrors;
	/**
	 * The only mutable non-collection field, handled three ways: the public getter and clone go
	 * through copyNullSafe, while getValues and Fields expose the stored reference.
	 */
	private Date _lastRunTime;
	private String _turnOverTime;
	private Boolean _isTwinUp;
	private Long _emtTimeHorizonMin;

	/**
	 * Set only by replicate; clone carries its current value over.
	 */
	private boolean _replicated;

	/**
	 * Used only by clone, to log a failed Object.clone before rethrowing.
	 */
	private static final Logger LOGGER = Logger.getLogger(AbstractDialogBasedCntrFilter.class);
}
