/*
 * Translates one entity kind between three forms: a packed XpsObject payload, a TbdUnit domain
 * object, and a map of values keyed by MetafieldId. Every payload carries a metadata block, then a
 * major and a minor schema version as shorts, then a fixed sequence of typed fields. asXpsObject
 * and createXpsObject write that sequence, and updateTbdUnit and createValues read it back in the
 * same order. Reads reject a foreign major version and give defaults to trailing fields that an
 * older minor version lacks. createTbdUnit sets the keys before handing off to updateTbdUnit,
 * which checks them, and convert turns a field's text value into the Java type stored for that
 * field.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.community.bento.BentoInstant;
import com.talbero.ecn4.cache.impl.TransactionOwner;
import com.talbero.ecn4.mapper.api.IKeyResolver;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IKeyGenerator;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.IXpsObjectReader;
import com.talbero.xpscache.Originator;
import com.talbero.xpscache.TbdUnitBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectMetadata;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This factory returns an entity of type <code>TbdUnit</code> for an XpsObject of the same name and structure.
 * XpsObjects are a <em>packed binary</em> format; the factory converts them to and from the Java entity.
 */
public class TbdUnitFactory extends AbstractDomainObjectFactory<TbdUnit> {
	/*
	 * Schema version of this entity as written into and expected from XpsObjects.
	 * Only the major version has to match; the minor version decides which optional fields are present.
	 */
	private static final int ENTITY_SCHEMA_MAJOR_VERSION = 1;
	/**
	 * Stamped as the second short of every payload built here. Readers compare an incoming minor
	 * against 2, 3, 4 and 6 to decide which trailing fields exist. A field written only under a
	 * higher value is therefore read only where a matching minor-version branch exists in
	 * updateTbdUnit and createValues.
	 */
	private static final int ENTITY_SCHEMA_MINOR_VERSION = 6;

	/**
	 * Entry point required by the factory contract. The whole build, including key setup, the key
	 * check and every field read, happens in createTbdUnit.
	 */
	@Override
	@NotNull
	public TbdUnit createDomainObject(@NotNull XpsObject inXpsObject, @NotNull ITaskQueue inTaskQueue) {
		return createTbdUnit(inXpsObject, inTaskQueue);
	}

	/**
	 * Overwrites all payload-backed fields on an existing entity. The entity's key must already
	 * equal the payload's cache key, or updateTbdUnit throws before changing anything.
	 */
	@Override
	public void updateDomainObject(@NotNull TbdUnit inDomainObject, @NotNull XpsObject inXpsObject, @NotNull ITaskQueue inTaskQueue) {
		updateTbdUnit(inDomainObject, inXpsObject, inTaskQueue);
	}

	/**
	 * For this entity the refresh does no resolving. It only confirms that the entity carries a
	 * non-null key.
	 */
	@Override
	public void refreshDomainObjectReferences(@NotNull TbdUnit inDomainObject, @NotNull ITaskQueue inTaskQueue) {
		refreshTbdUnitReferences(inDomainObject, inTaskQueue);
	}

	@Override
	@NotNull
	public Class<TbdUnit> getDomainObjectClass() {
		return TbdUnit.class;
	}

	/**
	 * Entity keys come from the payload's cache key in createTbdUnit, not from a generator. Both
	 * accessors therefore fail with UnsupportedOperationException instead of returning or storing
	 * one.
	 */
	@Override
	@Nullable
	public IKeyGenerator getKeyGenerator() {
		throw new UnsupportedOperationException("key generator not supported by this factory since TbdUnits are created by XPS");
	}

	/**
	 * Rejects every argument, null included, so no generator can ever be installed on this
	 * factory.
	 */
	@Override
	public void setKeyGenerator(@Nullable IKeyGenerator inKeyGenerator) {
		throw new UnsupportedOperationException("key generator not supported by this factory since TbdUnits are created by XPS");
	}


	/**
	 * Create a new domain object from an XPS object.
	 *
	 * @param inXpsObject the XpsObject the domain object is built from
	 * @param inTaskQueue the entity task queue
	 * @return the new domain object
	 */
	@NotNull
	public TbdUnit createTbdUnit(@NotNull final XpsObject inXpsObject, @NotNull final ITaskQueue inTaskQueue) {
		// The two keys are set before updateTbdUnit runs because that method compares the entity
		// key with the payload cache key. The unique key prefixes the cache key, so cache key 57
		// gives "TbdUnit:57".
		final TbdUnit tbdUnit = new TbdUnit();

		// Cache key
		Ecn4Util.setValue(tbdUnit, "_key", inXpsObject.getCacheKey());

		// Unique key derived from the cache key
		Ecn4Util.setValue(tbdUnit, "_uKey", String.format("TbdUnit:%s", inXpsObject.getCacheKey()));

		// Fills the metadata and every payload field, then passes through the key check in
		// refreshTbdUnitReferences. The same entity instance is returned, already fully populated.
		updateTbdUnit(tbdUnit, inXpsObject, inTaskQueue);
		return tbdUnit;
	}

	/**
	 * Reads the payload strictly front to back: key check, metadata copy, the two version shorts,
	 * the fixed field sequence, then the tail that depends on the minor version. A read placed out
	 * of order shifts every later read, so this sequence has to stay aligned with both writers and
	 * with createValues.
	 */
	public void updateTbdUnit(@NotNull final TbdUnit inTbdUnit, @NotNull final XpsObject inXpsObject, @NotNull final ITaskQueue inTaskQueue) {
		final long domainObjectKey = inTbdUnit.getKey();
		final long xpsObjectKey = inXpsObject.getCacheKey();
		// Runs before any setValue call. On a mismatch the entity keeps all of its previous values
		// and the caller gets an IllegalArgumentException carrying both keys.
		if (domainObjectKey != xpsObjectKey) {
			final String message = String.format("Key mismatch between DomainObject and XpsObject: %s vs. %s", domainObjectKey, xpsObjectKey);
			LOGGER.error(message);
			throw new IllegalArgumentException(message);
		}

		final XpsObjectMetadata xpsObjectMetadata = inXpsObject.meta();
		Ecn4Util.setValue(inTbdUnit, "_gKey", xpsObjectMetadata.getGkey());
		// Table id and object version are ints in the metadata but are stored as longs on the
		// entity. asXpsObject narrows them back with intValue, so a table id of 12 is stored as
		// 12L and written out again as 12.
		Ecn4Util.setValue(inTbdUnit, "_tableId", (long) xpsObjectMetadata.getTableId());
		Ecn4Util.setValue(inTbdUnit, "_pKey", xpsObjectMetadata.getPkey());
		Ecn4Util.setValue(inTbdUnit, "_entityName", xpsObjectMetadata.getEntityName());
		Ecn4Util.setValue(inTbdUnit, "_objectVersion", (long) xpsObjectMetadata.getObjectVersion());

		final IXpsObjectReader reader = inXpsObject.getReader();
		// The two shorts must be consumed first because the writers put them ahead of every field.
		// Until they are read, the reader is not positioned at the first field.
		final int entitySchemaMajorVersion = reader.readShort();
		final int entitySchemaMinorVersion = reader.readShort();

		/*
		Only the entity schema *major* number is validated; any minor version is accepted.
		*/
		if (entitySchemaMajorVersion != ENTITY_SCHEMA_MAJOR_VERSION) {
			// A payload stamped 2.0 produces "incompatible major version 2.0; expected 1.6",
			// followed by the entity name in brackets.
			final String message = String.format("XpsObject has incompatible major version %d.%d; expected %d.%d. [%s]",
            		entitySchemaMajorVersion, entitySchemaMinorVersion,  ENTITY_SCHEMA_MAJOR_VERSION, ENTITY_SCHEMA_MINOR_VERSION, inXpsObject.getEntityName());
   		LOGGER.error(message);
			// When this throws, only the metadata fields above have been copied onto the entity.
			// None of the payload fields have been touched yet.
			throw new IllegalArgumentException(message);
		}

		/*
		 * The following reads assume that the incoming read order matches the field order written by
		 * asXpsObject and createXpsObject.  For non-String fields the read variant must match the field type.
		 */
		Ecn4Util.setValue(inTbdUnit, "_tbduEquipID", reader.readString());
		Ecn4Util.setValue(inTbdUnit, "_tbduCategory", reader.readString());
		Ecn4Util.setValue(inTbdUnit, "_tbduFreightKind", reader.readString());
		Ecn4Util.setValue(inTbdUnit, "_tbduVisitState", reader.readString());
		Ecn4Util.setValue(inTbdUnit, "_tbduRestowType", reader.readString());
		Ecn4Util.setValue(inTbdUnit, "_tbduClass", reader.readString());
		Ecn4Util.setValue(inTbdUnit, "_tbduPickInstruction", reader.readString());
		Ecn4Util.setValue(inTbdUnit, "_tbduSerialRanges", reader.readString());
		Ecn4Util.setValue(inTbdUnit, "_tbduBillOfLadingNbr", reader.readString());
		Ecn4Util.setValue(inTbdUnit, "_tbduBookingNbr", reader.readString());
		Ecn4Util.setValue(inTbdUnit, "_tbduDamageSeverity", reader.readString());
		// Boolean, double and int fields use the Object read variants. At the same positions the
		// writers use writeBoolean, writeDouble and writeInt, so swapping a type here
		// desynchronises every later field.
		Ecn4Util.setValue(inTbdUnit, "_tbduRequiresPower", reader.readBooleanObject());
		Ecn4Util.setValue(inTbdUnit, "_tbduTemp1C", reader.readDoubleObject());
		Ecn4Util.setValue(inTbdUnit, "_tbduGoodsAndCtrWtKg", reader.readDoubleObject());
		Ecn4Util.setValue(inTbdUnit, "_tbduIsOog", reader.readBooleanObject());
		// The five out-of-gauge dimensions are read in back, front, left, right, top order. Each
		// writer and createValues repeat that exact order.
		Ecn4Util.setValue(inTbdUnit, "_tbduOogBackCm", reader.readIntObject());
		Ecn4Util.setValue(inTbdUnit, "_tbduOogFrontCm", reader.readIntObject());
		Ecn4Util.setValue(inTbdUnit, "_tbduOogLeftCm", reader.readIntObject());
		Ecn4Util.setValue(inTbdUnit, "_tbduOogRightCm", reader.readIntObject());
		Ecn4Util.setValue(inTbdUnit, "_tbduOogTopCm", reader.readIntObject());
		Ecn4Util.setValue(inTbdUnit, "_tbduIsHazardous", reader.readBooleanObject());
		Ecn4Util.setValue(inTbdUnit, "_tbduImdgTypes", reader.readString());
		Ecn4Util.setValue(inTbdUnit, "_tbduDrayStatus", reader.readString());
		Ecn4Util.setValue(inTbdUnit, "_tbduRemarks", reader.readString());
		Ecn4Util.setValue(inTbdUnit, "_tbduFlexString01", reader.readString());
		Ecn4Util.setValue(inTbdUnit, "_tbduFlexString02", reader.readString());
		Ecn4Util.setValue(inTbdUnit, "_tbduFlexString03", reader.readString());
		Ecn4Util.setValue(inTbdUnit, "_tbduFlexString04", reader.readString());
		// The four flex dates are read with readUTC, pairing with the writeUTC calls at the same
		// positions in both writers.
		Ecn4Util.setValue(inTbdUnit, "_tbduFlexDate01", reader.readUTC());
		Ecn4Util.setValue(inTbdUnit, "_tbduFlexDate02", reader.readUTC());
		Ecn4Util.setValue(inTbdUnit, "_tbduFlexDate03", reader.readUTC());
		Ecn4Util.setValue(inTbdUnit, "_tbduFlexDate04", reader.readUTC());
		Ecn4Util.setValue(inTbdUnit, "_tbduFacility", reader.readString());
		Ecn4Util.setValue(inTbdUnit, "_tbduSpecialStow", reader.readString());
		Ecn4Util.setValue(inTbdUnit, "_tbduEquipType", reader.readString());
		Ecn4Util.setValue(inTbdUnit, "_tbduGradeID", reader.readString());
		Ecn4Util.setValue(inTbdUnit, "_tbduCommodity", reader.readString());
		Ecn4Util.setValue(inTbdUnit, "_tbduLineOperator", reader.readString());
		Ecn4Util.setValue(inTbdUnit, "_tbduEqOperator", reader.readString());
		Ecn4Util.setValue(inTbdUnit, "_tbduConsigneeBzu", reader.readString());
		Ecn4Util.setValue(inTbdUnit, "_tbduIbCv", reader.readString());
		Ecn4Util.setValue(inTbdUnit, "_tbduObCv", reader.readString());
		Ecn4Util.setValue(inTbdUnit, "_tbduPOD1", reader.readString());
		Ecn4Util.setValue(inTbdUnit, "_tbduPOD2", reader.readString());
		Ecn4Util.setValue(inTbdUnit, "_tbduRoutingGroup", reader.readString());
		Ecn4Util.setValue(inTbdUnit, "_tbduTruckingCompany", reader.readString());
		Ecn4Util.setValue(inTbdUnit, "_tbduDepartureOrderItem", reader.readString());
		Ecn4Util.setValue(inTbdUnit, "_tbduCondition", reader.readString());
		// The minimum safe weight is the last non-text value before the three trailing text fields
		// of the base layout.
		Ecn4Util.setValue(inTbdUnit, "_tbduMinSafeWeightKg", reader.readDoubleObject());
		Ecn4Util.setValue(inTbdUnit, "_tbduTruckLicense", reader.readString());
		Ecn4Util.setValue(inTbdUnit, "_tbduTransId", reader.readString());
		Ecn4Util.setValue(inTbdUnit, "_tbduPositionOnTruck", reader.readString());

		// Fields added in later minor versions get defaults when absent
		if (entitySchemaMinorVersion < 2) {
			// Absent text fields default to an empty string rather than null.
			Ecn4Util.setValue(inTbdUnit, "_tbduStowFactor", "");
		} else {
			Ecn4Util.setValue(inTbdUnit, "_tbduStowFactor", reader.readString());
		}
		if (entitySchemaMinorVersion < 3) {
			Ecn4Util.setValue(inTbdUnit, "_tbduIsPendingDelete", false);
		} else {
			Ecn4Util.setValue(inTbdUnit, "_tbduIsPendingDelete", reader.readBooleanObject());
		}
		if (entitySchemaMinorVersion < 4) {
			Ecn4Util.setValue(inTbdUnit, "_tbduYardPosition", "");
		} else {
			Ecn4Util.setValue(inTbdUnit, "_tbduYardPosition", reader.readString());
		}
		// A minor version of 5 also takes this branch, so the carrier reason is read from the
		// payload only from 1.6 onward.
		if (entitySchemaMinorVersion < 6) {
			// The default is a long 0, the same boxed type that convert returns for this field.
			Ecn4Util.setValue(inTbdUnit, "_tbduCarrierIncompatReason", 0L);
		} else {
			Ecn4Util.setValue(inTbdUnit, "_tbduCarrierIncompatReason", reader.readByteObject());
		}

		// Called after all fields are copied. It does not read the payload; it only rejects an
		// entity without a key.
		refreshTbdUnitReferences(inTbdUnit, inTaskQueue);
	}

	/**
	 * Has nothing to resolve for this entity. Its only work is to throw IllegalStateException,
	 * with the entity in the message, when the key is null.
	 */
	private void refreshTbdUnitReferences(@NotNull final TbdUnit inTbdUnit, @NotNull final ITaskQueue inTaskQueue) {
		if (inTbdUnit.getKey() == null) {
			throw new IllegalStateException("inTbdUnit key must not be null: " + inTbdUnit);
		}
	}

	/**
	 * Return the set of domain object classes referred by the domain object created by this factory.
	 *
	 * @return set of domain object classes
	 */
	@NotNull
	@Override
	public Set<Class<? extends IDomainObject>> getReferencedDomainObjectClasses() {
		// A new empty set is returned on every call. The factory reports no referenced domain
		// object classes, and a caller may modify the result without affecting later calls.
		final Set<Class<? extends IDomainObject>> fromTbdUnitReferredClasses = new HashSet<Class<? extends IDomainObject>>();
		return fromTbdUnitReferredClasses;
	}

	/**
	 * Return an entity-specific map of 'key resolvers': one for each reference domain object class.
	 *
	 * @return map class->key resolver
	 */
	@NotNull
	@Override
	public Map<Class<? extends IDomainObject>, IKeyResolver> getKeyResolverMap() {
		// Empty, matching the empty set from getReferencedDomainObjectClasses: no class is mapped
		// to a key resolver.
		final Map<Class<? extends IDomainObject>, IKeyResolver> resolverMap = new HashMap<Class<? extends IDomainObject>, IKeyResolver>();

		return resolverMap;
	}


	/**
	 * Create an <code>XpsObject</code> instance from a given TbdUnit domain object.
	 *
	 * @param inDomainObject the persisted domain object
	 * @return an XpsObject instance
	 */
	@NotNull
	@Override
	public XpsObject asXpsObject(@NotNull final TbdUnit inDomainObject) {
		// Metadata comes from the entity's stored values. tableId and objectVersion must be
		// non-null, because intValue is called on them below and a null would raise
		// NullPointerException.
		final Long gKey = inDomainObject.getAllFields().getGKey();
		final Long tableId = inDomainObject.getAllFields().getTableId();
		final Long pKey = inDomainObject.getAllFields().getPKey();
		final String entityName = inDomainObject.getAllFields().getEntityName();
		final Long objectVersion = inDomainObject.getAllFields().getObjectVersion();
		// The first three arguments are fixed, apart from the transaction owner appended to the
		// ECN4 prefix. The rest come from the entity, with table id and version narrowed from long
		// to int.
		final XpsObjectMetadata xpsObjectMetadata = new XpsObjectMetadata(
				Originator.valueOf("XPS"),
				"ECN4",
				"ECN4" + TransactionOwner.getOwner(),
				gKey,
				tableId.intValue(),
				pKey,
				entityName,
				objectVersion.intValue());
		final XpsObject xpsObject = new XpsObject(xpsObjectMetadata, 200);

		/*
		 * The following writes preserve the field order expected by the reader.  For non-String fields the
		 * write variant must match the field type.
		 */
		xpsObject.writeShort(ENTITY_SCHEMA_MAJOR_VERSION);
		// Always stamps the current minor, so every payload produced here ends with all four
		// fields that the readers guard by minor version.
		xpsObject.writeShort(ENTITY_SCHEMA_MINOR_VERSION);
		xpsObject.writeString(inDomainObject.getAllFields().getTbduEquipID());
		xpsObject.writeString(inDomainObject.getAllFields().getTbduCategory());
		xpsObject.writeString(inDomainObject.getAllFields().getTbduFreightKind());
		xpsObject.writeString(inDomainObject.getAllFields().getTbduVisitState());
		xpsObject.writeString(inDomainObject.getAllFields().getTbduRestowType());
		xpsObject.writeString(inDomainObject.getAllFields().getTbduClass());
		xpsObject.writeString(inDomainObject.getAllFields().getTbduPickInstruction());
		xpsObject.writeString(inDomainObject.getAllFields().getTbduSerialRanges());
		xpsObject.writeString(inDomainObject.getAllFields().getTbduBillOfLadingNbr());
		xpsObject.writeString(inDomainObject.getAllFields().getTbduBookingNbr());
		xpsObject.writeString(inDomainObject.getAllFields().getTbduDamageSeverity());
		// Each typed write must line up with the typed read at the same position. For example,
		// this writeBoolean pairs with readBooleanObject for the requires-power flag.
		xpsObject.writeBoolean(inDomainObject.getAllFields().getTbduRequiresPower());
		xpsObject.writeDouble(inDomainObject.getAllFields().getTbduTemp1C());
		xpsObject.writeDouble(inDomainObject.getAllFields().getTbduGoodsAndCtrWtKg());
		xpsObject.writeBoolean(inDomainObject.getAllFields().getTbduIsOog());
		xpsObject.writeInt(inDomainObject.getAllFields().getTbduOogBackCm());
		xpsObject.writeInt(inDomainObject.getAllFields().getTbduOogFrontCm());
		xpsObject.writeInt(inDomainObject.getAllFields().getTbduOogLeftCm());
		xpsObject.writeInt(inDomainObject.getAllFields().getTbduOogRightCm());
		xpsObject.writeInt(inDomainObject.getAllFields().getTbduOogTopCm());
		xpsObject.writeBoolean(inDomainObject.getAllFields().getTbduIsHazardous());
		xpsObject.writeString(inDomainObject.getAllFields().getTbduImdgTypes());
		xpsObject.writeString(inDomainObject.getAllFields().getTbduDrayStatus());
		xpsObject.writeString(inDomainObject.getAllFields().getTbduRemarks());
		xpsObject.writeString(inDomainObject.getAllFields().getTbduFlexString01());
		xpsObject.writeString(inDomainObject.getAllFields().getTbduFlexString02());
		xpsObject.writeString(inDomainObject.getAllFields().getTbduFlexString03());
		xpsObject.writeString(inDomainObject.getAllFields().getTbduFlexString04());
		xpsObject.writeUTC(inDomainObject.getAllFields().getTbduFlexDate01());
		xpsObject.writeUTC(inDomainObject.getAllFields().getTbduFlexDate02());
		xpsObject.writeUTC(inDomainObject.getAllFields().getTbduFlexDate03());
		xpsObject.writeUTC(inDomainObject.getAllFields().getTbduFlexDate04());
		xpsObject.writeString(inDomainObject.getAllFields().getTbduFacility());
		xpsObject.writeString(inDomainObject.getAllFields().getTbduSpecialStow());
		xpsObject.writeString(inDomainObject.getAllFields().getTbduEquipType());
		xpsObject.writeString(inDomainObject.getAllFields().getTbduGradeID());
		xpsObject.writeString(inDomainObject.getAllFields().getTbduCommodity());
		xpsObject.writeString(inDomainObject.getAllFields().getTbduLineOperator());
		xpsObject.writeString(inDomainObject.getAllFields().getTbduEqOperator());
		xpsObject.writeString(inDomainObject.getAllFields().getTbduConsigneeBzu());
		xpsObject.writeString(inDomainObject.getAllFields().getTbduIbCv());
		xpsObject.writeString(inDomainObject.getAllFields().getTbduObCv());
		xpsObject.writeString(inDomainObject.getAllFields().getTbduPOD1());
		xpsObject.writeString(inDomainObject.getAllFields().getTbduPOD2());
		xpsObject.writeString(inDomainObject.getAllFields().getTbduRoutingGroup());
		xpsObject.writeString(inDomainObject.getAllFields().getTbduTruckingCompany());
		xpsObject.writeString(inDomainObject.getAllFields().getTbduDepartureOrderItem());
		xpsObject.writeString(inDomainObject.getAllFields().getTbduCondition());
		xpsObject.writeDouble(inDomainObject.getAllFields().getTbduMinSafeWeightKg());
		xpsObject.writeString(inDomainObject.getAllFields().getTbduTruckLicense());
		xpsObject.writeString(inDomainObject.getAllFields().getTbduTransId());
		xpsObject.writeString(inDomainObject.getAllFields().getTbduPositionOnTruck());
		// These four writes sit after the position-on-truck field. That is where the readers look
		// for them once the minor version reaches 2, 3, 4 and 6 respectively.
		xpsObject.writeString(inDomainObject.getAllFields().getTbduStowFactor());
		xpsObject.writeBoolean(inDomainObject.getAllFields().getTbduIsPendingDelete());
		xpsObject.writeString(inDomainObject.getAllFields().getTbduYardPosition());
		// The carrier reason is held as a long on the entity and written with writeByte. convert
		// restricts its text form to the byte range.
		xpsObject.writeByte(inDomainObject.getAllFields().getTbduCarrierIncompatReason());

		// Each call builds a new payload holding the full current layout.
		return xpsObject;
	}

	/**
	 * This method constructs an XPS object from a <code>Map</code> defining the values for each of the fields.
	 * The fields are keyed by <code>MetafieldId</code>s of type <code>TbdUnitBizMetafield</code> or
	 * <code>XpsObjectSharedBizMetafield</code>, depending on whether they are specific to this entity or shared.
	 *
	 * @param inValues the fields and values for creating the XPS object
	 * @return an XPS object
	 */
	@NotNull
	@Override
	public XpsObject createXpsObject(@NotNull final  Map<MetafieldId, ?> inValues) {
		// Each value is cast to its expected Java type, so an entry of another type fails with
		// ClassCastException. A missing entry gives null, which is fatal for TABLE_ID and
		// OBJECT_VERSION because intValue is called on them.
		final Long gKey = (Long) inValues.get(XpsObjectSharedBizMetafield.G_KEY);
		final Long tableId = (Long) inValues.get(XpsObjectSharedBizMetafield.TABLE_ID);
		final Long pKey = (Long) inValues.get(XpsObjectSharedBizMetafield.P_KEY);
		final String entityName = (String) inValues.get(XpsObjectSharedBizMetafield.ENTITY_NAME);
		final Long objectVersion = (Long) inValues.get(XpsObjectSharedBizMetafield.OBJECT_VERSION);
		// Same metadata construction as asXpsObject, so both writers stamp origin, owner, keys and
		// version the same way.
		final XpsObjectMetadata xpsObjectMetadata = new XpsObjectMetadata(
				Originator.valueOf("XPS"),
				"ECN4",
				"ECN4" + TransactionOwner.getOwner(),
				gKey,
				tableId.intValue(),
				pKey,
				entityName,
				objectVersion.intValue());
		final XpsObject xpsObject = new XpsObject(xpsObjectMetadata, 200);

		/*
		 * The following writes preserve the field order expected by the reader.  For non-String fields the
		 * write variant must match the field type.
		 */
		xpsObject.writeShort(ENTITY_SCHEMA_MAJOR_VERSION);
		xpsObject.writeShort(ENTITY_SCHEMA_MINOR_VERSION);
		// Entity-specific values are looked up by TbdUnitBizMetafield constants, in the same order
		// asXpsObject uses for the getters. A key absent from the map is written as whatever null
		// value the writer accepts at that position.
		xpsObject.writeString((String) inValues.get(TbdUnitBizMetafield.TBDU_EQUIP_ID));
		xpsObject.writeString((String) inValues.get(TbdUnitBizMetafield.TBDU_CATEGORY));
		xpsObject.writeString((String) inValues.get(TbdUnitBizMetafield.TBDU_FREIGHT_KIND));
		xpsObject.writeString((String) inValues.get(TbdUnitBizMetafield.TBDU_VISIT_STATE));
		xpsObject.writeString((String) inValues.get(TbdUnitBizMetafield.TBDU_RESTOW_TYPE));
		xpsObject.writeString((String) inValues.get(TbdUnitBizMetafield.TBDU_CLASS));
		xpsObject.writeString((String) inValues.get(TbdUnitBizMetafield.TBDU_PICK_INSTRUCTION));
		xpsObject.writeString((String) inValues.get(TbdUnitBizMetafield.TBDU_SERIAL_RANGES));
		xpsObject.writeString((String) inValues.get(TbdUnitBizMetafield.TBDU_BILL_OF_LADING_NBR));
		xpsObject.writeString((String) inValues.get(TbdUnitBizMetafield.TBDU_BOOKING_NBR));
		xpsObject.writeString((String) inValues.get(TbdUnitBizMetafield.TBDU_DAMAGE_SEVERITY));
		xpsObject.writeBoolean((Boolean) inValues.get(TbdUnitBizMetafield.TBDU_REQUIRES_POWER));
		xpsObject.writeDouble((Double) inValues.get(TbdUnitBizMetafield.TBDU_TEMP_1C));
		xpsObject.writeDouble((Double) inValues.get(TbdUnitBizMetafield.TBDU_GOODS_AND_CTR_WT_KG));
		xpsObject.writeBoolean((Boolean) inValues.get(TbdUnitBizMetafield.TBDU_IS_OOG));
		// Out-of-gauge dimensions are expected as Long in the map, matching the long values
		// convert produces, even though they are written through writeInt.
		xpsObject.writeInt((Long) inValues.get(TbdUnitBizMetafield.TBDU_OOG_BACK_CM));
		xpsObject.writeInt((Long) inValues.get(TbdUnitBizMetafield.TBDU_OOG_FRONT_CM));
		xpsObject.writeInt((Long) inValues.get(TbdUnitBizMetafield.TBDU_OOG_LEFT_CM));
		xpsObject.writeInt((Long) inValues.get(TbdUnitBizMetafield.TBDU_OOG_RIGHT_CM));
		xpsObject.writeInt((Long) inValues.get(TbdUnitBizMetafield.TBDU_OOG_TOP_CM));
		xpsObject.writeBoolean((Boolean) inValues.get(TbdUnitBizMetafield.TBDU_IS_HAZARDOUS));
		xpsObject.writeString((String) inValues.get(TbdUnitBizMetafield.TBDU_IMDG_TYPES));
		xpsObject.writeString((String) inValues.get(TbdUnitBizMetafield.TBDU_DRAY_STATUS));
		xpsObject.writeString((String) inValues.get(TbdUnitBizMetafield.TBDU_REMARKS));
		xpsObject.writeString((String) inValues.get(TbdUnitBizMetafield.TBDU_FLEX_STRING_01));
		xpsObject.writeString((String) inValues.get(TbdUnitBizMetafield.TBDU_FLEX_STRING_02));
		xpsObject.writeString((String) inValues.get(TbdUnitBizMetafield.TBDU_FLEX_STRING_03));
		xpsObject.writeString((String) inValues.get(TbdUnitBizMetafield.TBDU_FLEX_STRING_04));
		// Flex dates are expected as java.util.Date instances, the type
		// BentoInstant.parseStringToDate returns in convert.
		xpsObject.writeUTC((Date) inValues.get(TbdUnitBizMetafield.TBDU_FLEX_DATE_01));
		xpsObject.writeUTC((Date) inValues.get(TbdUnitBizMetafield.TBDU_FLEX_DATE_02));
		xpsObject.writeUTC((Date) inValues.get(TbdUnitBizMetafield.TBDU_FLEX_DATE_03));
		xpsObject.writeUTC((Date) inValues.get(TbdUnitBizMetafield.TBDU_FLEX_DATE_04));
		xpsObject.writeString((String) inValues.get(TbdUnitBizMetafield.TBDU_FACILITY));
		xpsObject.writeString((String) inValues.get(TbdUnitBizMetafield.TBDU_SPECIAL_STOW));
		xpsObject.writeString((String) inValues.get(TbdUnitBizMetafield.TBDU_EQUIP_TYPE));
		xpsObject.writeString((String) inValues.get(TbdUnitBizMetafield.TBDU_GRADE_ID));
		xpsObject.writeString((String) inValues.get(TbdUnitBizMetafield.TBDU_COMMODITY));
		xpsObject.writeString((String) inValues.get(TbdUnitBizMetafield.TBDU_LINE_OPERATOR));
		xpsObject.writeString((String) inValues.get(TbdUnitBizMetafield.TBDU_EQ_OPERATOR));
		xpsObject.writeString((String) inValues.get(TbdUnitBizMetafield.TBDU_CONSIGNEE_BZU));
		xpsObject.writeString((String) inValues.get(TbdUnitBizMetafield.TBDU_IB_CV));
		xpsObject.writeString((String) inValues.get(TbdUnitBizMetafield.TBDU_OB_CV));
		xpsObject.writeString((String) inValues.get(TbdUnitBizMetafield.TBDU_POD1));
		xpsObject.writeString((String) inValues.get(TbdUnitBizMetafield.TBDU_POD2));
		xpsObject.writeString((String) inValues.get(TbdUnitBizMetafield.TBDU_ROUTING_GROUP));
		xpsObject.writeString((String) inValues.get(TbdUnitBizMetafield.TBDU_TRUCKING_COMPANY));
		xpsObject.writeString((String) inValues.get(TbdUnitBizMetafield.TBDU_DEPARTURE_ORDER_ITEM));
		xpsObject.writeString((String) inValues.get(TbdUnitBizMetafield.TBDU_CONDITION));
		xpsObject.writeDouble((Double) inValues.get(TbdUnitBizMetafield.TBDU_MIN_SAFE_WEIGHT_KG));
		xpsObject.writeString((String) inValues.get(TbdUnitBizMetafield.TBDU_TRUCK_LICENSE));
		xpsObject.writeString((String) inValues.get(TbdUnitBizMetafield.TBDU_TRANS_ID));
		xpsObject.writeString((String) inValues.get(TbdUnitBizMetafield.TBDU_POSITION_ON_TRUCK));
		xpsObject.writeString((String) inValues.get(TbdUnitBizMetafield.TBDU_STOW_FACTOR));
		xpsObject.writeBoolean((Boolean) inValues.get(TbdUnitBizMetafield.TBDU_IS_PENDING_DELETE));
		xpsObject.writeString((String) inValues.get(TbdUnitBizMetafield.TBDU_YARD_POSITION));
		// The carrier reason is likewise expected as a Long before being written as a single byte.
		xpsObject.writeByte((Long) inValues.get(TbdUnitBizMetafield.TBDU_CARRIER_INCOMPAT_REASON));

		return xpsObject;
	}


	@NotNull
	@Override
	public Map<MetafieldId, Object> createValues(@NotNull final XpsObject inXpsObject) {
		// Builds the map form of a payload, keyed by the same shared and entity metafields that
		// createXpsObject reads from its input. No domain object is created or changed.
		final Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
		final XpsObjectMetadata xpsObjectMetadata = inXpsObject.meta();
		values.put(XpsObjectSharedBizMetafield.G_KEY, xpsObjectMetadata.getGkey());
		// Widened to long as in updateTbdUnit, matching the Long casts createXpsObject applies to
		// these two keys.
		values.put(XpsObjectSharedBizMetafield.TABLE_ID, (long) xpsObjectMetadata.getTableId());
		values.put(XpsObjectSharedBizMetafield.P_KEY, xpsObjectMetadata.getPkey());
		values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, xpsObjectMetadata.getEntityName());
		values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, (long) xpsObjectMetadata.getObjectVersion());

		final IXpsObjectReader reader = inXpsObject.getReader();
		// Uses the same positional parse as updateTbdUnit. A change to the field sequence has to
		// be made here, there and in both writers.
		final int entitySchemaMajorVersion = reader.readShort();
		final int entitySchemaMinorVersion = reader.readShort();

		/*
		Only the entity schema *major* number is validated; any minor version is accepted.
		*/
		if (entitySchemaMajorVersion != ENTITY_SCHEMA_MAJOR_VERSION) {
			final String message = String.format("XpsObject has incompatible major version %d.%d; expected %d.%d. [%s]",
            		entitySchemaMajorVersion, entitySchemaMinorVersion,  ENTITY_SCHEMA_MAJOR_VERSION, ENTITY_SCHEMA_MINOR_VERSION, inXpsObject.getEntityName());
   		LOGGER.error(message);
			// The partially filled map is local and discarded when this throws, so callers never
			// receive partial values.
			throw new IllegalArgumentException(message);
		}

		/*
		 * The following reads assume that the incoming read order matches the field order written by
		 * asXpsObject and createXpsObject.  For non-String fields the read variant must match the field type.
		 */
		values.put(TbdUnitBizMetafield.TBDU_EQUIP_ID, reader.readString());
		values.put(TbdUnitBizMetafield.TBDU_CATEGORY, reader.readString());
		values.put(TbdUnitBizMetafield.TBDU_FREIGHT_KIND, reader.readString());
		values.put(TbdUnitBizMetafield.TBDU_VISIT_STATE, reader.readString());
		values.put(TbdUnitBizMetafield.TBDU_RESTOW_TYPE, reader.readString());
		values.put(TbdUnitBizMetafield.TBDU_CLASS, reader.readString());
		values.put(TbdUnitBizMetafield.TBDU_PICK_INSTRUCTION, reader.readString());
		values.put(TbdUnitBizMetafield.TBDU_SERIAL_RANGES, reader.readString());
		values.put(TbdUnitBizMetafield.TBDU_BILL_OF_LADING_NBR, reader.readString());
		values.put(TbdUnitBizMetafield.TBDU_BOOKING_NBR, reader.readString());
		values.put(TbdUnitBizMetafield.TBDU_DAMAGE_SEVERITY, reader.readString());
		values.put(TbdUnitBizMetafield.TBDU_REQUIRES_POWER, reader.readBooleanObject());
		values.put(TbdUnitBizMetafield.TBDU_TEMP_1C, reader.readDoubleObject());
		values.put(TbdUnitBizMetafield.TBDU_GOODS_AND_CTR_WT_KG, reader.readDoubleObject());
		values.put(TbdUnitBizMetafield.TBDU_IS_OOG, reader.readBooleanObject());
		values.put(TbdUnitBizMetafield.TBDU_OOG_BACK_CM, reader.readIntObject());
		values.put(TbdUnitBizMetafield.TBDU_OOG_FRONT_CM, reader.readIntObject());
		values.put(TbdUnitBizMetafield.TBDU_OOG_LEFT_CM, reader.readIntObject());
		values.put(TbdUnitBizMetafield.TBDU_OOG_RIGHT_CM, reader.readIntObject());
		values.put(TbdUnitBizMetafield.TBDU_OOG_TOP_CM, reader.readIntObject());
		values.put(TbdUnitBizMetafield.TBDU_IS_HAZARDOUS, reader.readBooleanObject());
		values.put(TbdUnitBizMetafield.TBDU_IMDG_TYPES, reader.readString());
		values.put(TbdUnitBizMetafield.TBDU_DRAY_STATUS, reader.readString());
		values.put(TbdUnitBizMetafield.TBDU_REMARKS, reader.readString());
		values.put(TbdUnitBizMetafield.TBDU_FLEX_STRING_01, reader.readString());
		values.put(TbdUnitBizMetafield.TBDU_FLEX_STRING_02, reader.readString());
		values.put(TbdUnitBizMetafield.TBDU_FLEX_STRING_03, reader.readString());
		values.put(TbdUnitBizMetafield.TBDU_FLEX_STRING_04, reader.readString());
		values.put(TbdUnitBizMetafield.TBDU_FLEX_DATE_01, reader.readUTC());
		values.put(TbdUnitBizMetafield.TBDU_FLEX_DATE_02, reader.readUTC());
		values.put(TbdUnitBizMetafield.TBDU_FLEX_DATE_03, reader.readUTC());
		values.put(TbdUnitBizMetafield.TBDU_FLEX_DATE_04, reader.readUTC());
		values.put(TbdUnitBizMetafield.TBDU_FACILITY, reader.readString());
		values.put(TbdUnitBizMetafield.TBDU_SPECIAL_STOW, reader.readString());
		values.put(TbdUnitBizMetafield.TBDU_EQUIP_TYPE, reader.readString());
		values.put(TbdUnitBizMetafield.TBDU_GRADE_ID, reader.readString());
		values.put(TbdUnitBizMetafield.TBDU_COMMODITY, reader.readString());
		values.put(TbdUnitBizMetafield.TBDU_LINE_OPERATOR, reader.readString());
		values.put(TbdUnitBizMetafield.TBDU_EQ_OPERATOR, reader.readString());
		values.put(TbdUnitBizMetafield.TBDU_CONSIGNEE_BZU, reader.readString());
		values.put(TbdUnitBizMetafield.TBDU_IB_CV, reader.readString());
		values.put(TbdUnitBizMetafield.TBDU_OB_CV, reader.readString());
		values.put(TbdUnitBizMetafield.TBDU_POD1, reader.readString());
		values.put(TbdUnitBizMetafield.TBDU_POD2, reader.readString());
		values.put(TbdUnitBizMetafield.TBDU_ROUTING_GROUP, reader.readString());
		values.put(TbdUnitBizMetafield.TBDU_TRUCKING_COMPANY, reader.readString());
		values.put(TbdUnitBizMetafield.TBDU_DEPARTURE_ORDER_ITEM, reader.readString());
		values.put(TbdUnitBizMetafield.TBDU_CONDITION, reader.readString());
		values.put(TbdUnitBizMetafield.TBDU_MIN_SAFE_WEIGHT_KG, reader.readDoubleObject());
		values.put(TbdUnitBizMetafield.TBDU_TRUCK_LICENSE, reader.readString());
		values.put(TbdUnitBizMetafield.TBDU_TRANS_ID, reader.readString());
		values.put(TbdUnitBizMetafield.TBDU_POSITION_ON_TRUCK, reader.readString());

		// Fields added in later minor versions get defaults when absent
		if (entitySchemaMinorVersion < 2) {
			// Defaults mirror updateTbdUnit: empty strings for the text fields, false for the
			// pending-delete flag, 0L for the carrier reason.
			values.put(TbdUnitBizMetafield.TBDU_STOW_FACTOR, "");
		} else {
			values.put(TbdUnitBizMetafield.TBDU_STOW_FACTOR, reader.readString());
		}
		if (entitySchemaMinorVersion < 3) {
			values.put(TbdUnitBizMetafield.TBDU_IS_PENDING_DELETE, false);
		} else {
			values.put(TbdUnitBizMetafield.TBDU_IS_PENDING_DELETE, reader.readBooleanObject());
		}
		if (entitySchemaMinorVersion < 4) {
			values.put(TbdUnitBizMetafield.TBDU_YARD_POSITION, "");
		} else {
			values.put(TbdUnitBizMetafield.TBDU_YARD_POSITION, reader.readString());
		}
		if (entitySchemaMinorVersion < 6) {
			// A 1.4 payload ends after the yard position, so this branch puts 0L without reading.
			values.put(TbdUnitBizMetafield.TBDU_CARRIER_INCOMPAT_REASON, 0L);
		} else {
			values.put(TbdUnitBizMetafield.TBDU_CARRIER_INCOMPAT_REASON, reader.readByteObject());
		}

		// Holds the five shared metadata entries plus one entry per TbdUnit field, whatever the
		// minor version was, since each minor-version branch puts either a read value or a
		// default.
		return values;
	}
	/**
	 * Parses a field's text value according to that field's Java type. Names are the
	 * underscore-prefixed entity field names also used with Ecn4Util.setValue, and a null value
	 * yields null for every known name.
	 */
	@Nullable
	@Override
	public Object convert(@NotNull final String inFieldName, @Nullable final String inValue) throws IllegalArgumentException {
		// Text fields come back unchanged, empty strings included.
		if ("_tbduEquipID".equals(inFieldName)) {
			return (inValue == null) ? null : inValue;
		}
		if ("_tbduCategory".equals(inFieldName)) {
			return (inValue == null) ? null : inValue;
		}
		if ("_tbduFreightKind".equals(inFieldName)) {
			return (inValue == null) ? null : inValue;
		}
		if ("_tbduVisitState".equals(inFieldName)) {
			return (inValue == null) ? null : inValue;
		}
		if ("_tbduRestowType".equals(inFieldName)) {
			return (inValue == null) ? null : inValue;
		}
		if ("_tbduClass".equals(inFieldName)) {
			return (inValue == null) ? null : inValue;
		}
		if ("_tbduPickInstruction".equals(inFieldName)) {
			return (inValue == null) ? null : inValue;
		}
		if ("_tbduSerialRanges".equals(inFieldName)) {
			return (inValue == null) ? null : inValue;
		}
		if ("_tbduBillOfLadingNbr".equals(inFieldName)) {
			return (inValue == null) ? null : inValue;
		}
		if ("_tbduBookingNbr".equals(inFieldName)) {
			return (inValue == null) ? null : inValue;
		}
		if ("_tbduDamageSeverity".equals(inFieldName)) {
			return (inValue == null) ? null : inValue;
		}
		// Boolean.parseBoolean never throws. "true" in any letter case gives true; any other text,
		// such as "yes" or "1", gives false.
		if ("_tbduRequiresPower".equals(inFieldName)) {
			return (inValue == null) ? null : Boolean.parseBoolean(inValue);
		}
		// Double.parseDouble turns "12.5" into 12.5. Text such as "12,5" throws
		// NumberFormatException, which is a subclass of the declared IllegalArgumentException.
		if ("_tbduTemp1C".equals(inFieldName)) {
			return (inValue == null) ? null : Double.parseDouble(inValue);
		}
		if ("_tbduGoodsAndCtrWtKg".equals(inFieldName)) {
			return (inValue == null) ? null : Double.parseDouble(inValue);
		}
		if ("_tbduIsOog".equals(inFieldName)) {
			return (inValue == null) ? null : Boolean.parseBoolean(inValue);
		}
		// Parsed as an int and then widened, so "250" becomes 250L. Text beyond the int range,
		// such as "3000000000", throws instead of being accepted as a long.
		if ("_tbduOogBackCm".equals(inFieldName)) {
			return (inValue == null) ? null : (long) Integer.parseInt(inValue);
		}
		if ("_tbduOogFrontCm".equals(inFieldName)) {
			return (inValue == null) ? null : (long) Integer.parseInt(inValue);
		}
		if ("_tbduOogLeftCm".equals(inFieldName)) {
			return (inValue == null) ? null : (long) Integer.parseInt(inValue);
		}
		if ("_tbduOogRightCm".equals(inFieldName)) {
			return (inValue == null) ? null : (long) Integer.parseInt(inValue);
		}
		if ("_tbduOogTopCm".equals(inFieldName)) {
			return (inValue == null) ? null : (long) Integer.parseInt(inValue);
		}
		if ("_tbduIsHazardous".equals(inFieldName)) {
			return (inValue == null) ? null : Boolean.parseBoolean(inValue);
		}
		if ("_tbduImdgTypes".equals(inFieldName)) {
			return (inValue == null) ? null : inValue;
		}
		if ("_tbduDrayStatus".equals(inFieldName)) {
			return (inValue == null) ? null : inValue;
		}
		if ("_tbduRemarks".equals(inFieldName)) {
			return (inValue == null) ? null : inValue;
		}
		if ("_tbduFlexString01".equals(inFieldName)) {
			return (inValue == null) ? null : inValue;
		}
		if ("_tbduFlexString02".equals(inFieldName)) {
			return (inValue == null) ? null : inValue;
		}
		if ("_tbduFlexString03".equals(inFieldName)) {
			return (inValue == null) ? null : inValue;
		}
		if ("_tbduFlexString04".equals(inFieldName)) {
			return (inValue == null) ? null : inValue;
		}
		// Date text goes to BentoInstant.parseStringToDate. A null value still short-circuits to
		// null before the parser is called.
		if ("_tbduFlexDate01".equals(inFieldName)) {
			return (inValue == null) ? null : BentoInstant.parseStringToDate(inValue);
		}
		if ("_tbduFlexDate02".equals(inFieldName)) {
			return (inValue == null) ? null : BentoInstant.parseStringToDate(inValue);
		}
		if ("_tbduFlexDate03".equals(inFieldName)) {
			return (inValue == null) ? null : BentoInstant.parseStringToDate(inValue);
		}
		if ("_tbduFlexDate04".equals(inFieldName)) {
			return (inValue == null) ? null : BentoInstant.parseStringToDate(inValue);
		}
		if ("_tbduFacility".equals(inFieldName)) {
			return (inValue == null) ? null : inValue;
		}
		if ("_tbduSpecialStow".equals(inFieldName)) {
			return (inValue == null) ? null : inValue;
		}
		if ("_tbduEquipType".equals(inFieldName)) {
			return (inValue == null) ? null : inValue;
		}
		if ("_tbduGradeID".equals(inFieldName)) {
			return (inValue == null) ? null : inValue;
		}
		if ("_tbduCommodity".equals(inFieldName)) {
			return (inValue == null) ? null : inValue;
		}
		if ("_tbduLineOperator".equals(inFieldName)) {
			return (inValue == null) ? null : inValue;
		}
		if ("_tbduEqOperator".equals(inFieldName)) {
			return (inValue == null) ? null : inValue;
		}
		if ("_tbduConsigneeBzu".equals(inFieldName)) {
			return (inValue == null) ? null : inValue;
		}
		if ("_tbduIbCv".equals(inFieldName)) {
			return (inValue == null) ? null : inValue;
		}
		if ("_tbduObCv".equals(inFieldName)) {
			return (inValue == null) ? null : inValue;
		}
		if ("_tbduPOD1".equals(inFieldName)) {
			return (inValue == null) ? null : inValue;
		}
		if ("_tbduPOD2".equals(inFieldName)) {
			return (inValue == null) ? null : inValue;
		}
		if ("_tbduRoutingGroup".equals(inFieldName)) {
			return (inValue == null) ? null : inValue;
		}
		if ("_tbduTruckingCompany".equals(inFieldName)) {
			return (inValue == null) ? null : inValue;
		}
		if ("_tbduDepartureOrderItem".equals(inFieldName)) {
			return (inValue == null) ? null : inValue;
		}
		if ("_tbduCondition".equals(inFieldName)) {
			return (inValue == null) ? null : inValue;
		}
		// Parsed like the other double fields, so "18.0" gives 18.0.
		if ("_tbduMinSafeWeightKg".equals(inFieldName)) {
			return (inValue == null) ? null : Double.parseDouble(inValue);
		}
		if ("_tbduTruckLicense".equals(inFieldName)) {
			return (inValue == null) ? null : inValue;
		}
		if ("_tbduTransId".equals(inFieldName)) {
			return (inValue == null) ? null : inValue;
		}
		if ("_tbduPositionOnTruck".equals(inFieldName)) {
			return (inValue == null) ? null : inValue;
		}
		if ("_tbduStowFactor".equals(inFieldName)) {
			return (inValue == null) ? null : inValue;
		}
		if ("_tbduIsPendingDelete".equals(inFieldName)) {
			return (inValue == null) ? null : Boolean.parseBoolean(inValue);
		}
		if ("_tbduYardPosition".equals(inFieldName)) {
			return (inValue == null) ? null : inValue;
		}
		// Parsed as a byte and then widened to long: "7" gives 7L. "200" is outside the byte range
		// of -128 to 127 and throws NumberFormatException.
		if ("_tbduCarrierIncompatReason".equals(inFieldName)) {
			return (inValue == null) ? null : (long) Byte.parseByte(inValue);
		}
		// Reached only when no name matched. Matching uses equals, so it is exact and
		// case-sensitive: "_tbduequipid" also ends up here.
		throw new IllegalArgumentException("Field " + inFieldName + " does not exist in TbdUnit");
	}
	/**
	 * Used by both version checks to log the message before throwing. Although declared last, as a
	 * static field it is initialised before any instance method can run.
	 */
	private static final Logger LOGGER = Logger.getLogger(TbdUnitFactory.class);

}
