package com.talbero.ecn4.model.impl;

import com.talbero.community.bento.BentoInstant;
import com.talbero.ecn4.cache.impl.TransactionOwner;
import com.talbero.ecn4.mapper.api.IKeyResolver;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IKeyGenerator;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.EmptySelectionFilterBizMetafield;
import com.talbero.xpscache.IXpsObjectReader;
import com.talbero.xpscache.Originator;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectConverterUtil;
import com.talbero.xpscache.XpsObjectMetadata;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class is responsible for creating and maintaining DialogBasedCntrFilter objects.
 */
public class DialogBasedCntrFilterFactory
        extends AbstractDomainObjectFactory<DialogBasedCntrFilter> {

    private static final int ENTITY_SCHEMA_MAJOR_VERSION = 1;
    private static final int ENTITY_SCHEMA_MINOR_VERSION = 7;

    @Override
    @NotNull
    public DialogBasedCntrFilter createDomainObject(@NotNull XpsObject inXpsObject,
                                                    @NotNull ITaskQueue inTaskQueue) {
        return createDialogBasedCntrFilter(inXpsObject, inTaskQueue);
    }

    @Override
    public void updateDomainObject(@NotNull DialogBasedCntrFilter inDomainObject,
                                   @NotNull XpsObject inXpsObject,
                                   @NotNull ITaskQueue inTaskQueue) {
        updateDialogBasedCntrFilter(inDomainObject, inXpsObject, inTaskQueue);
    }

    @Override
    public void refreshDomainObjectReferences(@NotNull DialogBasedCntrFilter inDomainObject,
                                              @NotNull ITaskQueue inTaskQueue) {
        refreshDialogBasedCntrFilterReferences(inDomainObject, inTaskQueue);
    }

    @Override
    @NotNull
    public Class<DialogBasedCntrFilter> getDomainObjectClass() {
        return DialogBasedCntrFilter.class;
    }

    @Override
    @Nullable
    public IKeyGenerator getKeyGenerator() {
        // Keys come from the XpsObject cache key, not from a generator, so both accessors always
        // throw.
        throw new UnsupportedOperationException(
                "key generator not supported by this factory since DialogBasedCntrFilters are created by XPS");
    }

    @Override
    public void setKeyGenerator(@Nullable IKeyGenerator inKeyGenerator) {
        throw new UnsupportedOperationException(
                "key generator not supported by this factory since DialogBasedCntrFilters are created by XPS");
    }

    /**
     * For use by {@link #createDomainObject(com.talbero.xpscache.XpsObject, com.talbero.ecn4.memory.api.ITaskQueue)}.
     *
     */
    @NotNull
    public DialogBasedCntrFilter createDialogBasedCntrFilter(@NotNull XpsObject inXpsObject,
                                                             @NotNull ITaskQueue inTaskQueue) {
        // Create a new DialogBasedCntrFilter with null Fields.
        // To be updated in updateDialogBasedCntrFilter.

        DialogBasedCntrFilter dialogBasedCntrFilter = new DialogBasedCntrFilter();

        // Set Default values
        Ecn4Util.setValue(dialogBasedCntrFilter, "_key",  inXpsObject.getCacheKey());
        // The unique key is the type name followed by the cache key. For cache key 42 it is
        // "DialogBasedCntrFilter:42". Like _key, it is set only here and never changed on update.
        Ecn4Util.setValue(dialogBasedCntrFilter,
                "_uKey", "DialogBasedCntrFilter:" + inXpsObject.getCacheKey());

        // The full field load and the key check run only after _key is set, because
        // updateDialogBasedCntrFilter compares _key with the XpsObject's cache key.
        updateDialogBasedCntrFilter(dialogBasedCntrFilter, inXpsObject, inTaskQueue);

        return dialogBasedCntrFilter;
    }

    /**
     * For use by {@link #updateDomainObject(DialogBasedCntrFilter, com.talbero.xpscache.XpsObject, com.talbero.ecn4.memory.api.ITaskQueue)}.
     *
     */
    public void updateDialogBasedCntrFilter(@NotNull DialogBasedCntrFilter inDialogBasedCntrFilter,
                                            @NotNull XpsObject inXpsObject,
                                            @NotNull ITaskQueue inTaskQueue) {
        // UPDATE EVERY FIELD IN THE DialogBasedCntrFilter DOMAIN OBJECT
        // EXCEPT: _uKey (set once during create; never updated)
        // EXCEPT: _key (set once during create; never updated)

        // Confirm domain object key matches XpsObject key.
        long domainObjectKey = inDialogBasedCntrFilter.getKey();
        long xpsObjectKey = inXpsObject.getCacheKey();
        if (domainObjectKey != xpsObjectKey) {
            String message = String.format("Key mismatch between DomainObject and XpsObject: %s vs. %s", domainObjectKey, xpsObjectKey);
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }

        XpsObjectMetadata xpsObjectMetadata = inXpsObject.meta();

        // public Long _gKey;
        Ecn4Util.setValue(inDialogBasedCntrFilter, "_gKey", xpsObjectMetadata.getGkey());

        // public Long _tableId;
        Ecn4Util.setValue(inDialogBasedCntrFilter, "_tableId", (long) xpsObjectMetadata.getTableId());

        // public Long _pKey;
        Ecn4Util.setValue(inDialogBasedCntrFilter, "_pKey", xpsObjectMetadata.getPkey());

        // public String _entityName;
        Ecn4Util.setValue(inDialogBasedCntrFilter, "_entityName", xpsObjectMetadata.getEntityName());

        // public Long _objectVersion;
        Ecn4Util.setValue(inDialogBasedCntrFilter, "_objectVersion", (long) xpsObjectMetadata.getObjectVersion());

        // The payload is a plain sequential stream with no field tags, so every read below must
        // match the write order in asXpsObject and createXpsObject exactly; one skipped or extra
        // read shifts every later field.
        IXpsObjectReader reader = inXpsObject.getReader();
        // Both header shorts are read before the major check so the error message can report the
        // full incoming version, for example 2.0 against an expected 1.7.
        int entitySchemaMajorVersion = reader.readShort(); // read major version always
        int entitySchemaMinorVersion = reader.readShort(); // read minor version always
        // Only the major version must match. A lower minor version is accepted and its missing
        // fields get defaults below. A higher minor version is also accepted: only the fields
        // known here are read, and any trailing data is left unread.
        if (entitySchemaMajorVersion != ENTITY_SCHEMA_MAJOR_VERSION) {
            String message = String.format(
                    "XpsObject has incompatible major version %d.%d; expected %d.%d. [%s]",
                    entitySchemaMajorVersion, entitySchemaMinorVersion,
                    ENTITY_SCHEMA_MAJOR_VERSION, ENTITY_SCHEMA_MINOR_VERSION,
                    inXpsObject.getEntityName());
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }

        // public String _name;
        // Set from primitive field: EmptySelectionFilter.name
        Ecn4Util.setValue(inDialogBasedCntrFilter, "_name", reader.readString());

        // public Long _userGroup;
        // Set from primitive field: EmptySelectionFilter.userGroup
        Ecn4Util.setValue(inDialogBasedCntrFilter, "_userGroup", reader.readDBObjectID());

        // public Long _rectLeft;
        // Set from primitive field: EmptySelectionFilter.rectLeft
        Ecn4Util.setValue(inDialogBasedCntrFilter, "_rectLeft", reader.readIntObject());

        // public Long _rectTop;
        // Set from primitive field: EmptySelectionFilter.rectTop
        Ecn4Util.setValue(inDialogBasedCntrFilter, "_rectTop", reader.readIntObject());

        // public Long _rectRight;
        // Set from primitive field: EmptySelectionFilter.rectRight
        Ecn4Util.setValue(inDialogBasedCntrFilter, "_rectRight", reader.readIntObject());

        // public Long _rectBottom;
        // Set from primitive field: EmptySelectionFilter.rectBottom
        Ecn4Util.setValue(inDialogBasedCntrFilter, "_rectBottom", reader.readIntObject());

        // public Integer _categorySet1;
        // Set from primitive field: EmptySelectionFilter.categorySet1
        Ecn4Util.setValue(inDialogBasedCntrFilter, "_categorySet1", reader.readBitSet32Object());

        // public Integer _categorySet2;
        // Set from primitive field: EmptySelectionFilter.categorySet2
        Ecn4Util.setValue(inDialogBasedCntrFilter, "_categorySet2", reader.readBitSet32Object());

        // public Integer _categorySet3;
        // Set from primitive field: EmptySelectionFilter.categorySet3
        Ecn4Util.setValue(inDialogBasedCntrFilter, "_categorySet3", reader.readBitSet32Object());

        // public Integer _categorySet4;
        // Set from primitive field: EmptySelectionFilter.categorySet4
        Ecn4Util.setValue(inDialogBasedCntrFilter, "_categorySet4", reader.readBitSet32Object());

        // public Integer _categorySet5;
        // Set from primitive field: EmptySelectionFilter.categorySet5
        Ecn4Util.setValue(inDialogBasedCntrFilter, "_categorySet5", reader.readBitSet32Object());

        // public Integer _categorySet6;
        // Set from primitive field: EmptySelectionFilter.categorySet6
        Ecn4Util.setValue(inDialogBasedCntrFilter, "_categorySet6", reader.readBitSet32Object());

        // public Integer _categorySet7;
        // Set from primitive field: EmptySelectionFilter.categorySet7
        Ecn4Util.setValue(inDialogBasedCntrFilter, "_categorySet7", reader.readBitSet32Object());

        // public Integer _categorySet8;
        // Set from primitive field: EmptySelectionFilter.categorySet8
        Ecn4Util.setValue(inDialogBasedCntrFilter, "_categorySet8", reader.readBitSet32Object());

        // public Byte _realPosSet;
        // Set from primitive field: EmptySelectionFilter.realPosSet
        Ecn4Util.setValue(inDialogBasedCntrFilter, "_realPosSet", reader.readBitSet8Object());

        // public Byte _seqPosSet;
        // Set from primitive field: EmptySelectionFilter.seqPosSet
        Ecn4Util.setValue(inDialogBasedCntrFilter, "_seqPosSet", reader.readBitSet8Object());

        // public Collection<Object[]> _textFields;
        // Set from primitive field: EmptySelectionFilter.textFields
        Ecn4Util.setValue(inDialogBasedCntrFilter, "_textFields", getTextFieldsFromXpsObject(reader));

        // public Integer _careBooleans;
        // Set from primitive field: EmptySelectionFilter.careBooleans
        Ecn4Util.setValue(inDialogBasedCntrFilter, "_careBooleans", reader.readBitSet32Object());

        // public Integer _inclBooleans;
        // Set from primitive field: EmptySelectionFilter.inclBooleans
        Ecn4Util.setValue(inDialogBasedCntrFilter, "_inclBooleans", reader.readBitSet32Object());

        // public Boolean _only40;
        // Set from primitive field: EmptySelectionFilter.only40
        Ecn4Util.setValue(inDialogBasedCntrFilter, "_only40", reader.readBooleanObject());

        // public Collection<Object[]> _wtArray;
        // Set from primitive field: EmptySelectionFilter.wtArray
        Ecn4Util.setValue(inDialogBasedCntrFilter, "_wtArray", getWtArrayFromXpsObject(reader));

        // public Long _fullWarn;
        // Set from primitive field: EmptySelectionFilter.fullWarn
        Ecn4Util.setValue(inDialogBasedCntrFilter, "_fullWarn", reader.readByteObject());

        // public Long _tierLimit;
        // Set from primitive field: EmptySelectionFilter.tierLimit
        Ecn4Util.setValue(inDialogBasedCntrFilter, "_tierLimit", reader.readByteObject());

        // public Long _sortCriteria;
        // Set from primitive field: EmptySelectionFilter.sortCriteria
        Ecn4Util.setValue(inDialogBasedCntrFilter, "_sortCriteria", reader.readByteObject());

        // public Boolean _direct;
        // Set from primitive field: EmptySelectionFilter.direct
        Ecn4Util.setValue(inDialogBasedCntrFilter, "_direct", reader.readBooleanObject());

        // public Boolean _ignoreWeightGroups;
        // Set from primitive field: EmptySelectionFilter.ignoreWeightGroups
        Ecn4Util.setValue(inDialogBasedCntrFilter, "_ignoreWeightGroups", reader.readBooleanObject());

        // public Boolean _super;
        // Set from primitive field: EmptySelectionFilter.super
        Ecn4Util.setValue(inDialogBasedCntrFilter, "_super", reader.readBooleanObject());

        // public Long _version;
        // Set from primitive field: EmptySelectionFilter.version
        Ecn4Util.setValue(inDialogBasedCntrFilter, "_version", reader.readByteObject());

        // public Long _wheeledEmpty;
        // Set from primitive field: EmptySelectionFilter.wheeledEmpty
        Ecn4Util.setValue(inDialogBasedCntrFilter, "_wheeledEmpty", reader.readIntObject());

        // public Long _quota;
        // Set from primitive field: EmptySelectionFilter.quota
        Ecn4Util.setValue(inDialogBasedCntrFilter, "_quota", reader.readIntObject());

        // Schema minor version 2: added careBooleans2 and inclBooleans2
        if (entitySchemaMinorVersion < 2) {
            // Before minor version 2 these fields were not in the stream, so nothing is read from
            // it and both get zero as a default.
            Ecn4Util.setValue(inDialogBasedCntrFilter, "_careBooleans2", 0);
            Ecn4Util.setValue(inDialogBasedCntrFilter, "_inclBooleans2", 0);
        }
        else {
            // public Integer _careBooleans2;
            // Set from primitive field: EmptySelectionFilter.careBooleans2
            Ecn4Util.setValue(inDialogBasedCntrFilter, "_careBooleans2", reader.readBitSet32Object());

            // public Integer _inclBooleans2;
            // Set from primitive field: EmptySelectionFilter.inclBooleans2
            Ecn4Util.setValue(inDialogBasedCntrFilter, "_inclBooleans2", reader.readBitSet32Object());
        }

        // Schema minor version 3: added quotaPriority
        if (entitySchemaMinorVersion < 3) {
            // Before minor version 3 quotaPriority was not written; it defaults to 0 without
            // touching the reader, so later reads stay aligned.
            Ecn4Util.setValue(inDialogBasedCntrFilter, "_quotaPriority", 0L);
        }
        else {
            // public Long _quotaPriority;
            // Set from primitive field: EmptySelectionFilter.quotaPriority
            Ecn4Util.setValue(inDialogBasedCntrFilter, "_quotaPriority", reader.readIntObject());
        }

        // Schema minor version 4: added WorkQueue info
        if (entitySchemaMinorVersion < 4) {
            // Before minor version 4 none of the eight work queue fields were written. All of them
            // get defaults together, and the stream position stays just after quotaPriority.
            Ecn4Util.setValue(inDialogBasedCntrFilter, "_wq", 0L);
            Ecn4Util.setValue(inDialogBasedCntrFilter, "_isActive", false);
            Ecn4Util.setValue(inDialogBasedCntrFilter, "_limitNumberPlanned", 0L);
            Ecn4Util.setValue(inDialogBasedCntrFilter, "_numOfPlansGenerated", 0L);
            Ecn4Util.setValue(inDialogBasedCntrFilter, "_chassisType", "");
            Ecn4Util.setValue(inDialogBasedCntrFilter, "_priority", 0L);
            Ecn4Util.setValue(inDialogBasedCntrFilter, "_lastRunHadErrors", false);
            // The default for lastRunTime is whatever BentoInstant.parseStringToDate returns for
            // null, which keeps it the same as the value convert gives for a null time string.
            Ecn4Util.setValue(inDialogBasedCntrFilter, "_lastRunTime", BentoInstant.parseStringToDate(null));
        }
        else {
            // public Long _wq;
            // Set from primitive field: EmptySelectionFilter.wq
            Ecn4Util.setValue(inDialogBasedCntrFilter, "_wq", reader.readDBObjectID());

            // public Boolean _isActive;
            // Set from primitive field: EmptySelectionFilter.isActive
            Ecn4Util.setValue(inDialogBasedCntrFilter, "_isActive", reader.readBooleanObject());

            // public Long _limitNumberPlanned;
            // Set from primitive field: EmptySelectionFilter.limitNumberPlanned
            Ecn4Util.setValue(inDialogBasedCntrFilter, "_limitNumberPlanned", reader.readIntObject());

            // public Long _numOfPlansGenerated;
            // Set from primitive field: EmptySelectionFilter.numOfPlansGenerated
            Ecn4Util.setValue(inDialogBasedCntrFilter, "_numOfPlansGenerated", reader.readIntObject());

            // public String _chassisType;
            // Set from primitive field: EmptySelectionFilter.chassisType
            Ecn4Util.setValue(inDialogBasedCntrFilter, "_chassisType", reader.readString());

            // public Long _priority;
            // Set from primitive field: EmptySelectionFilter.priority
            Ecn4Util.setValue(inDialogBasedCntrFilter, "_priority", reader.readIntObject());

            // public Boolean _lastRunHadErrors;
            // Set from primitive field: EmptySelectionFilter.lastRunHadErrors
            Ecn4Util.setValue(inDialogBasedCntrFilter, "_lastRunHadErrors", reader.readBooleanObject());

            // public Date _lastRunTime;
            // Set from primitive field: EmptySelectionFilter.lastRunTime
            Ecn4Util.setValue(inDialogBasedCntrFilter, "_lastRunTime", reader.readUTC());
        }

        // Schema minor version 5: added turnOverTime
        if (entitySchemaMinorVersion < 5) {
            // Before minor version 5 turnOverTime was absent; it defaults to an empty string, not
            // null.
            Ecn4Util.setValue(inDialogBasedCntrFilter, "_turnOverTime", "");
        }
        else {
            // public String _turnOverTime;
            // Set from primitive field: EmptySelectionFilter.turnOverTime
            Ecn4Util.setValue(inDialogBasedCntrFilter, "_turnOverTime", reader.readString());
        }

        // Schema minor version 6: added isTwinUp
        if (entitySchemaMinorVersion < 6) {
            // Before minor version 6 isTwinUp was absent; it defaults to false.
            Ecn4Util.setValue(inDialogBasedCntrFilter, "_isTwinUp", false);
        }
        else {
            // public Boolean _isTwinUp;
            // Set from primitive field: EmptySelectionFilter.isTwinUp
            Ecn4Util.setValue(inDialogBasedCntrFilter, "_isTwinUp", reader.readBooleanObject());
        }

        // Schema minor version 7: added emtTimeHorizonMin
        if (entitySchemaMinorVersion < 7) {
            // Before minor version 7 emtTimeHorizonMin was absent; it defaults to 0. If a field is
            // added for minor version 8, its block goes after this one, in write order.
            Ecn4Util.setValue(inDialogBasedCntrFilter, "_emtTimeHorizonMin", 0L);
        }
        else {
            // public Long _emtTimeHorizonMin;
            // Set from primitive field: EmptySelectionFilter.emtTimeHorizonMin
            Ecn4Util.setValue(inDialogBasedCntrFilter, "_emtTimeHorizonMin", reader.readIntObject());
        }

        // update DialogBasedCntrFilter references with latest data
        refreshDialogBasedCntrFilterReferences(inDialogBasedCntrFilter, inTaskQueue);
    }

    /**
     * For use by {@link #refreshDomainObjectReferences(DialogBasedCntrFilter, com.talbero.ecn4.memory.api.ITaskQueue)}
     * and others who need to refresh DialogBasedCntrFilter references with latest data.
     *
     */
    private void refreshDialogBasedCntrFilterReferences(@NotNull DialogBasedCntrFilter inDialogBasedCntrFilter,
                                                        @NotNull ITaskQueue inTaskQueue) {

        // This guard relies on _key being set once at creation. There are no referenced domain
        // objects to refresh, so this check is all the refresh step does.
        if (inDialogBasedCntrFilter.getKey() == null) {
            // verify required field (this field should ALWAYS have a value)
            throw new IllegalStateException("inDialogBasedCntrFilter key must not be null: " + inDialogBasedCntrFilter);
        }
    }

    /**
     * Returns the list of DomainObjects referred via XpsObject fields.
     *
     */
    @Override
    @NotNull
    public Set<Class<? extends IDomainObject>> getReferencedDomainObjectClasses() {
        // The set is empty because this filter holds no references to other domain objects;
        // userGroup and wq are kept as raw ids.
        Set<Class<? extends IDomainObject>> FromDialogBasedCntrFilterReferredClasses = new HashSet<Class<? extends IDomainObject>>();

        return FromDialogBasedCntrFilterReferredClasses;
    }

    /**
     * Map from referred IDomainObject class to IKeyResolver for that class.
     *
     */
    @Override
    @NotNull
    public Map<Class<? extends IDomainObject>, IKeyResolver> getKeyResolverMap() {
        // The map is empty for the same reason: there are no referenced classes to resolve keys
        // for.
        Map<Class<? extends IDomainObject>, IKeyResolver> resolverMap = new HashMap<Class<? extends IDomainObject>, IKeyResolver>();

        return resolverMap;
    }

    @Override
    @NotNull
    /**
     * Returns new XpsObject containing the state of the given DialogBasedCntrFilter.
     *
     */
    public XpsObject asXpsObject(@NotNull DialogBasedCntrFilter inDomainObject) {
        // get XpsObject metadata
        Long gKey = inDomainObject.getAllFields().getGKey();
        // tableId and objectVersion are unboxed with intValue below, so a domain object missing
        // either one fails here with a NullPointerException.
        Long tableId = inDomainObject.getAllFields().getTableId();
        Long pKey = inDomainObject.getAllFields().getPKey();
        String entityName = inDomainObject.getAllFields().getEntityName();
        Long objectVersion = inDomainObject.getAllFields().getObjectVersion();

        // Create metadata for new XpsObject
        XpsObjectMetadata xpsObjectMetadata = new XpsObjectMetadata(
                Originator.valueOf("XPS"), "ECN4", "ECN4" + TransactionOwner.getOwner(), gKey, tableId.intValue(),
                pKey, entityName, objectVersion.intValue());
        // Create XpsObject
        XpsObject xpsObject = new XpsObject(xpsObjectMetadata, 200);
        // Set read-only header metadata
        xpsObject.writeShort(ENTITY_SCHEMA_MAJOR_VERSION); // major version always
        // The writer always stamps the current schema version, 1.7, and writes every field through
        // minor version 7 unconditionally. This output can therefore be read only by a reader
        // whose minor version is 7 or higher.
        xpsObject.writeShort(ENTITY_SCHEMA_MINOR_VERSION); // minor version always
        // Primitive: String name;
        xpsObject.writeString(inDomainObject.getAllFields().getName());
        // Primitive: DBObjectID userGroup;
        xpsObject.writeDBObjectID(inDomainObject.getAllFields().getUserGroup());
        // Primitive: Integer rectLeft;
        xpsObject.writeInt(inDomainObject.getAllFields().getRectLeft());
        // Primitive: Integer rectTop;
        xpsObject.writeInt(inDomainObject.getAllFields().getRectTop());
        // Primitive: Integer rectRight;
        xpsObject.writeInt(inDomainObject.getAllFields().getRectRight());
        // Primitive: Integer rectBottom;
        xpsObject.writeInt(inDomainObject.getAllFields().getRectBottom());
        // Primitive: BitSet32BizMetafield categorySet1;
        xpsObject.writeBitSet32(inDomainObject.getAllFields().getCategorySet1());
        // Primitive: BitSet32BizMetafield categorySet2;
        xpsObject.writeBitSet32(inDomainObject.getAllFields().getCategorySet2());
        // Primitive: BitSet32BizMetafield categorySet3;
        xpsObject.writeBitSet32(inDomainObject.getAllFields().getCategorySet3());
        // Primitive: BitSet32BizMetafield categorySet4;
        xpsObject.writeBitSet32(inDomainObject.getAllFields().getCategorySet4());
        // Primitive: BitSet32BizMetafield categorySet5;
        xpsObject.writeBitSet32(inDomainObject.getAllFields().getCategorySet5());
        // Primitive: BitSet32BizMetafield categorySet6;
        xpsObject.writeBitSet32(inDomainObject.getAllFields().getCategorySet6());
        // Primitive: BitSet32BizMetafield categorySet7;
        xpsObject.writeBitSet32(inDomainObject.getAllFields().getCategorySet7());
        // Primitive: BitSet32BizMetafield categorySet8;
        xpsObject.writeBitSet32(inDomainObject.getAllFields().getCategorySet8());
        // Primitive: BitSet8BizMetafield realPosSet;
        xpsObject.writeBitSet8(inDomainObject.getAllFields().getRealPosSet());
        // Primitive: BitSet8BizMetafield seqPosSet;
        xpsObject.writeBitSet8(inDomainObject.getAllFields().getSeqPosSet());
        // Primitive: TextFieldArrBizMetafield textFields;
        setTextFieldsOnXpsObject(inDomainObject.getAllFields().getTextFields(), xpsObject);
        // Primitive: BitSet32BizMetafield careBooleans;
        xpsObject.writeBitSet32(inDomainObject.getAllFields().getCareBooleans());
        // Primitive: BitSet32BizMetafield inclBooleans;
        xpsObject.writeBitSet32(inDomainObject.getAllFields().getInclBooleans());
        // Primitive: boolean only40;
        xpsObject.writeBoolean(inDomainObject.getAllFields().getOnly40());
        // Primitive: weightsArray wtArray;
        setWtArrayOnXpsObject(inDomainObject.getAllFields().getWtArray(), xpsObject);
        // Primitive: byte fullWarn;
        xpsObject.writeByte(inDomainObject.getAllFields().getFullWarn());
        // Primitive: byte tierLimit;
        xpsObject.writeByte(inDomainObject.getAllFields().getTierLimit());
        // Primitive: byte sortCriteria;
        xpsObject.writeByte(inDomainObject.getAllFields().getSortCriteria());
        // Primitive: boolean direct;
        xpsObject.writeBoolean(inDomainObject.getAllFields().getDirect());
        // Primitive: boolean ignoreWeightGroups;
        xpsObject.writeBoolean(inDomainObject.getAllFields().getIgnoreWeightGroups());
        // Primitive: boolean super;
        xpsObject.writeBoolean(inDomainObject.getAllFields().getSuper());
        // Primitive: byte version;
        xpsObject.writeByte(inDomainObject.getAllFields().getVersion());
        // Primitive: Integer wheeledEmpty;
        xpsObject.writeInt(inDomainObject.getAllFields().getWheeledEmpty());
        // Primitive: Integer quota;
        xpsObject.writeInt(inDomainObject.getAllFields().getQuota());
        // Primitive: BitSet32BizMetafield careBooleans2;
        xpsObject.writeBitSet32(inDomainObject.getAllFields().getCareBooleans2());
        // Primitive: BitSet32BizMetafield inclBooleans2;
        xpsObject.writeBitSet32(inDomainObject.getAllFields().getInclBooleans2());
        // Primitive: Long quotaPriority;
        xpsObject.writeInt(inDomainObject.getAllFields().getQuotaPriority());
        // Primitive: DBObjectID wq;
        xpsObject.writeDBObjectID(inDomainObject.getAllFields().getWQ());
        // Primitive: Boolean isActive;
        xpsObject.writeBoolean(inDomainObject.getAllFields().getIsActive());
        // Primitive: Long limitNumberPlanned;
        xpsObject.writeInt(inDomainObject.getAllFields().getLimitNumberPlanned());
        // Primitive: Long numOfPlansGenerated;
        xpsObject.writeInt(inDomainObject.getAllFields().getNumOfPlansGenerated());
        // Primitive: String chassisType;
        xpsObject.writeString(inDomainObject.getAllFields().getChassisType());
        // Primitive: Long priority;
        xpsObject.writeInt(inDomainObject.getAllFields().getPriority());
        // Primitive: Boolean lastRunHadErrors;
        xpsObject.writeBoolean(inDomainObject.getAllFields().getLastRunHadErrors());
        // Primitive: Date lastRunTime;
        xpsObject.writeUTC(inDomainObject.getAllFields().getLastRunTime());
        // Primitive: BentoStringBizMetafield turnOverTime (Flexible-Length Field);
        xpsObject.writeString(inDomainObject.getAllFields().getTurnOverTime());
        // Primitive: Boolean isTwinUp;
        xpsObject.writeBoolean(inDomainObject.getAllFields().getIsTwinUp());
        // Primitive: Integer emtTimeHorizonMin;
        xpsObject.writeInt(inDomainObject.getAllFields().getEmtTimeHorizonMin());

        return xpsObject;
    }

    @Override
    @NotNull
    /**
     * Returns new XpsObject built from the given map of name-value pairs of a DialogBasedCntrFilter.
     *
     */
    public XpsObject createXpsObject(@NotNull Map<MetafieldId, ?> inValues) {
        // get XpsObject metadata
        Long gKey = (Long) inValues.get(XpsObjectSharedBizMetafield.G_KEY);
        // tableId and objectVersion are required entries in inValues. If either is missing,
        // intValue below throws a NullPointerException.
        Long tableId = (Long) inValues.get(XpsObjectSharedBizMetafield.TABLE_ID);
        Long pKey = (Long) inValues.get(XpsObjectSharedBizMetafield.P_KEY);
        String entityName = (String) inValues.get(XpsObjectSharedBizMetafield.ENTITY_NAME);
        Long objectVersion = (Long) inValues.get(XpsObjectSharedBizMetafield.OBJECT_VERSION);

        // Create metadata for new XpsObject
        XpsObjectMetadata xpsObjectMetadata = new XpsObjectMetadata(
                Originator.valueOf("XPS"), "ECN4", "ECN4" + TransactionOwner.getOwner(), gKey, tableId.intValue(),
                pKey, entityName, objectVersion.intValue());
        // Create XpsObject
        XpsObject xpsObject = new XpsObject(xpsObjectMetadata, 200);
        // Set read-only header metadata
        xpsObject.writeShort(ENTITY_SCHEMA_MAJOR_VERSION); // major version always
        // The field order must match asXpsObject and the read order in createValues. Numeric
        // fields are expected as Long, bit sets as Integer or Byte, and lists as
        // Collection<Object[]>; a value of another type fails the cast.
        xpsObject.writeShort(ENTITY_SCHEMA_MINOR_VERSION); // minor version always
        // Primitive: String name;
        xpsObject.writeString((String) inValues.get(EmptySelectionFilterBizMetafield.NAME));
        // Primitive: DBObjectID userGroup;
        xpsObject.writeDBObjectID((Long) inValues.get(EmptySelectionFilterBizMetafield.USER_GROUP));
        // Primitive: Integer rectLeft;
        xpsObject.writeInt((Long) inValues.get(EmptySelectionFilterBizMetafield.RECT_LEFT));
        // Primitive: Integer rectTop;
        xpsObject.writeInt((Long) inValues.get(EmptySelectionFilterBizMetafield.RECT_TOP));
        // Primitive: Integer rectRight;
        xpsObject.writeInt((Long) inValues.get(EmptySelectionFilterBizMetafield.RECT_RIGHT));
        // Primitive: Integer rectBottom;
        xpsObject.writeInt((Long) inValues.get(EmptySelectionFilterBizMetafield.RECT_BOTTOM));
        // Primitive: BitSet32BizMetafield categorySet1;
        xpsObject.writeBitSet32((Integer) inValues.get(EmptySelectionFilterBizMetafield.CATEGORY_SET_1));
        // Primitive: BitSet32BizMetafield categorySet2;
        xpsObject.writeBitSet32((Integer) inValues.get(EmptySelectionFilterBizMetafield.CATEGORY_SET_2));
        // Primitive: BitSet32BizMetafield categorySet3;
        xpsObject.writeBitSet32((Integer) inValues.get(EmptySelectionFilterBizMetafield.CATEGORY_SET_3));
        // Primitive: BitSet32BizMetafield categorySet4;
        xpsObject.writeBitSet32((Integer) inValues.get(EmptySelectionFilterBizMetafield.CATEGORY_SET_4));
        // Primitive: BitSet32BizMetafield categorySet5;
        xpsObject.writeBitSet32((Integer) inValues.get(EmptySelectionFilterBizMetafield.CATEGORY_SET_5));
        // Primitive: BitSet32BizMetafield categorySet6;
        xpsObject.writeBitSet32((Integer) inValues.get(EmptySelectionFilterBizMetafield.CATEGORY_SET_6));
        // Primitive: BitSet32BizMetafield categorySet7;
        xpsObject.writeBitSet32((Integer) inValues.get(EmptySelectionFilterBizMetafield.CATEGORY_SET_7));
        // Primitive: BitSet32BizMetafield categorySet8;
        xpsObject.writeBitSet32((Integer) inValues.get(EmptySelectionFilterBizMetafield.CATEGORY_SET_8));
        // Primitive: BitSet8BizMetafield realPosSet;
        xpsObject.writeBitSet8((Byte) inValues.get(EmptySelectionFilterBizMetafield.REAL_POS_SET));
        // Primitive: BitSet8BizMetafield seqPosSet;
        xpsObject.writeBitSet8((Byte) inValues.get(EmptySelectionFilterBizMetafield.SEQ_POS_SET));
        // Primitive: TextFieldArrBizMetafield textFields;
        setTextFieldsOnXpsObject((Collection<Object[]>) inValues.get(EmptySelectionFilterBizMetafield.TEXT_FIELDS), xpsObject);
        // Primitive: BitSet32BizMetafield careBooleans;
        xpsObject.writeBitSet32((Integer) inValues.get(EmptySelectionFilterBizMetafield.CARE_BOOLEANS));
        // Primitive: BitSet32BizMetafield inclBooleans;
        xpsObject.writeBitSet32((Integer) inValues.get(EmptySelectionFilterBizMetafield.INCL_BOOLEANS));
        // Primitive: boolean only40;
        xpsObject.writeBoolean((Boolean) inValues.get(EmptySelectionFilterBizMetafield.ONLY_40));
        // Primitive: weightsArray wtArray;
        setWtArrayOnXpsObject((Collection<Object[]>) inValues.get(EmptySelectionFilterBizMetafield.WT_ARRAY), xpsObject);
        // Primitive: byte fullWarn;
        xpsObject.writeByte((Long) inValues.get(EmptySelectionFilterBizMetafield.FULL_WARN));
        // Primitive: byte tierLimit;
        xpsObject.writeByte((Long) inValues.get(EmptySelectionFilterBizMetafield.TIER_LIMIT));
        // Primitive: byte sortCriteria;
        xpsObject.writeByte((Long) inValues.get(EmptySelectionFilterBizMetafield.SORT_CRITERIA));
        // Primitive: boolean direct;
        xpsObject.writeBoolean((Boolean) inValues.get(EmptySelectionFilterBizMetafield.DIRECT));
        // Primitive: boolean ignoreWeightGroups;
        xpsObject.writeBoolean((Boolean) inValues.get(EmptySelectionFilterBizMetafield.IGNORE_WEIGHT_GROUPS));
        // Primitive: boolean super;
        xpsObject.writeBoolean((Boolean) inValues.get(EmptySelectionFilterBizMetafield.SUPER));
        // Primitive: byte version;
        xpsObject.writeByte((Long) inValues.get(EmptySelectionFilterBizMetafield.VERSION));
        // Primitive: Integer wheeledEmpty;
        xpsObject.writeInt((Long) inValues.get(EmptySelectionFilterBizMetafield.WHEELED_EMPTY));
        // Primitive: Integer quota;
        xpsObject.writeInt((Long) inValues.get(EmptySelectionFilterBizMetafield.QUOTA));
        // Primitive: BitSet32BizMetafield careBooleans2;
        xpsObject.writeBitSet32((Integer) inValues.get(EmptySelectionFilterBizMetafield.CARE_BOOLEANS_2));
        // Primitive: BitSet32BizMetafield inclBooleans2;
        xpsObject.writeBitSet32((Integer) inValues.get(EmptySelectionFilterBizMetafield.INCL_BOOLEANS_2));
        // Primitive: Long quotaPriority;
        xpsObject.writeInt((Long) inValues.get(EmptySelectionFilterBizMetafield.QUOTA_PRIORITY));
        // Primitive: DBObjectID wq;
        xpsObject.writeDBObjectID((Long) inValues.get(EmptySelectionFilterBizMetafield.WQ));
        // Primitive: Boolean isActive;
        xpsObject.writeBoolean((Boolean) inValues.get(EmptySelectionFilterBizMetafield.IS_ACTIVE));
        // Primitive: Long limitNumberPlanned;
        xpsObject.writeInt((Long) inValues.get(EmptySelectionFilterBizMetafield.LIMIT_NUMBER_PLANNED));
        // Primitive: Long numOfPlansGenerated;
        xpsObject.writeInt((Long) inValues.get(EmptySelectionFilterBizMetafield.NUM_OF_PLANS_GENERATED));
        // Primitive: String chassisType;
        xpsObject.writeString((String) inValues.get(EmptySelectionFilterBizMetafield.CHASSIS_TYPE));
        // Primitive: Long priority;
        xpsObject.writeInt((Long) inValues.get(EmptySelectionFilterBizMetafield.PRIORITY));
        // Primitive: Boolean lastRunHadErrors;
        xpsObject.writeBoolean((Boolean) inValues.get(EmptySelectionFilterBizMetafield.LAST_RUN_HAD_ERRORS));
        // Primitive: Date lastRunTime;
        xpsObject.writeUTC((Date) inValues.get(EmptySelectionFilterBizMetafield.LAST_RUN_TIME));
        // Primitive: BentoStringBizMetafield turnOverTime (Flexible-Length Field);
        xpsObject.writeString((String) inValues.get(EmptySelectionFilterBizMetafield.TURN_OVER_TIME));
        // Primitive: Boolean isTwinUp;
        xpsObject.writeBoolean((Boolean) inValues.get(EmptySelectionFilterBizMetafield.IS_TWIN_UP));
        // Primitive: Integer emtTimeHorizonMin;
        xpsObject.writeInt((Long) inValues.get(EmptySelectionFilterBizMetafield.EMT_TIME_HORIZON_MIN));

        return xpsObject;
    }

    /**
     * Returns a map of name-value pairs representing the state in the given XpsObject, suitable for
     * constructing a new DialogBasedCntrFilter.
     *
     */
    @Override
    @NotNull
    public Map<MetafieldId, Object> createValues(@NotNull XpsObject inXpsObject) {
        Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();

        XpsObjectMetadata xpsObjectMetadata = inXpsObject.meta();

        // Set from XPS object metadata: public Long _gKey;
        values.put(XpsObjectSharedBizMetafield.G_KEY, xpsObjectMetadata.getGkey());
        // Set from XPS object metadata: public Long _tableId;
        values.put(XpsObjectSharedBizMetafield.TABLE_ID, (long) xpsObjectMetadata.getTableId());
        // Set from XPS object metadata: public Long _pKey;
        values.put(XpsObjectSharedBizMetafield.P_KEY, xpsObjectMetadata.getPkey());
        // Set from XPS object metadata: public String _entityName;
        values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, xpsObjectMetadata.getEntityName());
        // Set from XPS object metadata: public Long _objectVersion;
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, (long) xpsObjectMetadata.getObjectVersion());

        IXpsObjectReader reader = inXpsObject.getReader();

        // Set from XPS header: entity schema major and minor version
        int entitySchemaMajorVersion = reader.readShort();
        int entitySchemaMinorVersion = reader.readShort();

        // Same rule as in updateDialogBasedCntrFilter: the major version must match exactly, while
        // the minor version only decides which fields are read and which get defaults.
        if (entitySchemaMajorVersion != ENTITY_SCHEMA_MAJOR_VERSION) {
            String message = String.format(
                    "XpsObject has incompatible major version %d.%d; expected %d.%d. [%s]",
                    entitySchemaMajorVersion, entitySchemaMinorVersion,
                    ENTITY_SCHEMA_MAJOR_VERSION, ENTITY_SCHEMA_MINOR_VERSION,
                    inXpsObject.getEntityName());
            LOGGER.error(message);
            throw new IllegalArgumentException(message);
        }

        //Set from primitive field: EmptySelectionFilter.name
        values.put(EmptySelectionFilterBizMetafield.NAME, reader.readString());

        // Set from primitive field: EmptySelectionFilter.userGroup
        values.put(EmptySelectionFilterBizMetafield.USER_GROUP, reader.readDBObjectID());

        // Set from primitive field: EmptySelectionFilter.rectLeft
        values.put(EmptySelectionFilterBizMetafield.RECT_LEFT, reader.readIntObject());

        // Set from primitive field: EmptySelectionFilter.rectTop
        values.put(EmptySelectionFilterBizMetafield.RECT_TOP, reader.readIntObject());

        // Set from primitive field: EmptySelectionFilter.rectRight
        values.put(EmptySelectionFilterBizMetafield.RECT_RIGHT, reader.readIntObject());

        // Set from primitive field: EmptySelectionFilter.rectBottom
        values.put(EmptySelectionFilterBizMetafield.RECT_BOTTOM, reader.readIntObject());

        // Set from primitive field: EmptySelectionFilter.categorySet1
        values.put(EmptySelectionFilterBizMetafield.CATEGORY_SET_1, reader.readBitSet32Object());

        // Set from primitive field: EmptySelectionFilter.categorySet2
        values.put(EmptySelectionFilterBizMetafield.CATEGORY_SET_2, reader.readBitSet32Object());

        // Set from primitive field: EmptySelectionFilter.categorySet3
        values.put(EmptySelectionFilterBizMetafield.CATEGORY_SET_3, reader.readBitSet32Object());

        // Set from primitive field: EmptySelectionFilter.categorySet4
        values.put(EmptySelectionFilterBizMetafield.CATEGORY_SET_4, reader.readBitSet32Object());

        // Set from primitive field: EmptySelectionFilter.categorySet5
        values.put(EmptySelectionFilterBizMetafield.CATEGORY_SET_5, reader.readBitSet32Object());

        // Set from primitive field: EmptySelectionFilter.categorySet6
        values.put(EmptySelectionFilterBizMetafield.CATEGORY_SET_6, reader.readBitSet32Object());

        // Set from primitive field: EmptySelectionFilter.categorySet7
        values.put(EmptySelectionFilterBizMetafield.CATEGORY_SET_7, reader.readBitSet32Object());

        // Set from primitive field: EmptySelectionFilter.categorySet8
        values.put(EmptySelectionFilterBizMetafield.CATEGORY_SET_8, reader.readBitSet32Object());

        // Set from primitive field: EmptySelectionFilter.realPosSet
        values.put(EmptySelectionFilterBizMetafield.REAL_POS_SET, reader.readBitSet8Object());

        // Set from primitive field: EmptySelectionFilter.seqPosSet
        values.put(EmptySelectionFilterBizMetafield.SEQ_POS_SET, reader.readBitSet8Object());

        // Set from primitive field: EmptySelectionFilter.textFields
        values.put(EmptySelectionFilterBizMetafield.TEXT_FIELDS, getTextFieldsFromXpsObject(reader));

        // Set from primitive field: EmptySelectionFilter.careBooleans
        values.put(EmptySelectionFilterBizMetafield.CARE_BOOLEANS, reader.readBitSet32Object());

        // Set from primitive field: EmptySelectionFilter.inclBooleans
        values.put(EmptySelectionFilterBizMetafield.INCL_BOOLEANS, reader.readBitSet32Object());

        // Set from primitive field: EmptySelectionFilter.only40
        values.put(EmptySelectionFilterBizMetafield.ONLY_40, reader.readBooleanObject());

        // Set from primitive field: EmptySelectionFilter.wtArray
        values.put(EmptySelectionFilterBizMetafield.WT_ARRAY, getWtArrayFromXpsObject(reader));

        // Set from primitive field: EmptySelectionFilter.fullWarn
        values.put(EmptySelectionFilterBizMetafield.FULL_WARN, reader.readByteObject());

        // Set from primitive field: EmptySelectionFilter.tierLimit
        values.put(EmptySelectionFilterBizMetafield.TIER_LIMIT, reader.readByteObject());

        // Set from primitive field: EmptySelectionFilter.sortCriteria
        values.put(EmptySelectionFilterBizMetafield.SORT_CRITERIA, reader.readByteObject());

        // Set from primitive field: EmptySelectionFilter.direct
        values.put(EmptySelectionFilterBizMetafield.DIRECT, reader.readBooleanObject());

        // Set from primitive field: EmptySelectionFilter.ignoreWeightGroups
        values.put(EmptySelectionFilterBizMetafield.IGNORE_WEIGHT_GROUPS, reader.readBooleanObject());

        // Set from primitive field: EmptySelectionFilter.super
        values.put(EmptySelectionFilterBizMetafield.SUPER, reader.readBooleanObject());

        // Set from primitive field: EmptySelectionFilter.version
        values.put(EmptySelectionFilterBizMetafield.VERSION, reader.readByteObject());

        // Set from primitive field: EmptySelectionFilter.wheeledEmpty
        values.put(EmptySelectionFilterBizMetafield.WHEELED_EMPTY, reader.readIntObject());

        // Set from primitive field: EmptySelectionFilter.quota
        values.put(EmptySelectionFilterBizMetafield.QUOTA, reader.readIntObject());

        // Schema minor version 2: added careBooleans2 and inclBooleans2
        if (entitySchemaMinorVersion < 2) {
            // These defaults mirror updateDialogBasedCntrFilter, so a map built from an old object
            // carries the same values the domain object would.
            values.put(EmptySelectionFilterBizMetafield.CARE_BOOLEANS_2, 0);
            values.put(EmptySelectionFilterBizMetafield.INCL_BOOLEANS_2, 0);
        }
        else {
            // Set from primitive field: EmptySelectionFilter.careBooleans2
            values.put(EmptySelectionFilterBizMetafield.CARE_BOOLEANS_2, reader.readBitSet32Object());

            // Set from primitive field: EmptySelectionFilter.inclBooleans2
            values.put(EmptySelectionFilterBizMetafield.INCL_BOOLEANS_2, reader.readBitSet32Object());
        }

        // Schema minor version 3: added quotaPriority
        if (entitySchemaMinorVersion < 3) {
            values.put(EmptySelectionFilterBizMetafield.QUOTA_PRIORITY, 0L);
        }
        else {
            // Set from primitive field: EmptySelectionFilter.quotaPriority
            values.put(EmptySelectionFilterBizMetafield.QUOTA_PRIORITY, reader.readIntObject());
        }

        // Schema minor version 4: added WorkQueue info
        if (entitySchemaMinorVersion < 4) {
            // All eight work queue entries are filled even for objects older than minor version 4,
            // so createXpsObject can take this map straight back without missing keys.
            values.put(EmptySelectionFilterBizMetafield.WQ, 0L);
            values.put(EmptySelectionFilterBizMetafield.IS_ACTIVE, false);
            values.put(EmptySelectionFilterBizMetafield.LIMIT_NUMBER_PLANNED, 0L);
            values.put(EmptySelectionFilterBizMetafield.NUM_OF_PLANS_GENERATED, 0L);
            values.put(EmptySelectionFilterBizMetafield.CHASSIS_TYPE, "");
            values.put(EmptySelectionFilterBizMetafield.PRIORITY, 0L);
            values.put(EmptySelectionFilterBizMetafield.LAST_RUN_HAD_ERRORS, false);
            values.put(EmptySelectionFilterBizMetafield.LAST_RUN_TIME, BentoInstant.parseStringToDate(null));
        }
        else {
            // Set from primitive field: EmptySelectionFilter.wq
            values.put(EmptySelectionFilterBizMetafield.WQ, reader.readDBObjectID());

            // Set from primitive field: EmptySelectionFilter.isActive
            values.put(EmptySelectionFilterBizMetafield.IS_ACTIVE, reader.readBooleanObject());

            // Set from primitive field: EmptySelectionFilter.limitNumberPlanned
            values.put(EmptySelectionFilterBizMetafield.LIMIT_NUMBER_PLANNED, reader.readIntObject());

            // Set from primitive field: EmptySelectionFilter.numOfPlansGenerated
            values.put(EmptySelectionFilterBizMetafield.NUM_OF_PLANS_GENERATED, reader.readIntObject());

            // Set from primitive field: EmptySelectionFilter.chassisType
            values.put(EmptySelectionFilterBizMetafield.CHASSIS_TYPE, reader.readString());

            // Set from primitive field: EmptySelectionFilter.priority
            values.put(EmptySelectionFilterBizMetafield.PRIORITY, reader.readIntObject());

            // Set from primitive field: EmptySelectionFilter.lastRunHadErrors
            values.put(EmptySelectionFilterBizMetafield.LAST_RUN_HAD_ERRORS, reader.readBooleanObject());

            // Set from primitive field: EmptySelectionFilter.lastRunTime
            values.put(EmptySelectionFilterBizMetafield.LAST_RUN_TIME, reader.readUTC());
        }

        // Schema minor version 5: added turnOverTime
        if (entitySchemaMinorVersion < 5) {
            values.put(EmptySelectionFilterBizMetafield.TURN_OVER_TIME, "");
        }
        else {
            // Set from primitive field: EmptySelectionFilter.turnOverTime
            values.put(EmptySelectionFilterBizMetafield.TURN_OVER_TIME, reader.readString());
        }

        // Schema minor version 6: added isTwinUp
        if (entitySchemaMinorVersion < 6) {
            values.put(EmptySelectionFilterBizMetafield.IS_TWIN_UP, false);
        }
        else {
            // Set from primitive field: EmptySelectionFilter.isTwinUp
            values.put(EmptySelectionFilterBizMetafield.IS_TWIN_UP, reader.readBooleanObject());
        }

        // Schema minor version 7: added emtTimeHorizonMin
        if (entitySchemaMinorVersion < 7) {
            values.put(EmptySelectionFilterBizMetafield.EMT_TIME_HORIZON_MIN, 0L);
        }
        else {
            // Set from primitive field: EmptySelectionFilter.emtTimeHorizonMin
            values.put(EmptySelectionFilterBizMetafield.EMT_TIME_HORIZON_MIN, reader.readIntObject());
        }

        return values;
    }

    /**
     * A method for converting field value string to appropriate data type. For field with String type, just return the
     * value.
     *
     */
    @Override
    @Nullable
    public Object convert(@NotNull String inFieldName, @Nullable String inValue) throws IllegalArgumentException {
        // field name handling
        if ("_name".equals(inFieldName)) {
            // Every branch returns null for a null input before any parsing. Integer-sized fields
            // are parsed as int and widened to Long, so text outside the int range throws
            // NumberFormatException; for example "3000000000" fails.
            return inValue == null ? null : inValue;
        }
        if ("_userGroup".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        if ("_rectLeft".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        if ("_rectTop".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        if ("_rectRight".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        if ("_rectBottom".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        if ("_categorySet1".equals(inFieldName)) {
            return inValue == null ? null : Integer.valueOf(XpsObjectConverterUtil.parseBitSet32(inValue));
        }
        if ("_categorySet2".equals(inFieldName)) {
            return inValue == null ? null : Integer.valueOf(XpsObjectConverterUtil.parseBitSet32(inValue));
        }
        if ("_categorySet3".equals(inFieldName)) {
            return inValue == null ? null : Integer.valueOf(XpsObjectConverterUtil.parseBitSet32(inValue));
        }
        if ("_categorySet4".equals(inFieldName)) {
            return inValue == null ? null : Integer.valueOf(XpsObjectConverterUtil.parseBitSet32(inValue));
        }
        if ("_categorySet5".equals(inFieldName)) {
            return inValue == null ? null : Integer.valueOf(XpsObjectConverterUtil.parseBitSet32(inValue));
        }
        if ("_categorySet6".equals(inFieldName)) {
            return inValue == null ? null : Integer.valueOf(XpsObjectConverterUtil.parseBitSet32(inValue));
        }
        if ("_categorySet7".equals(inFieldName)) {
            return inValue == null ? null : Integer.valueOf(XpsObjectConverterUtil.parseBitSet32(inValue));
        }
        if ("_categorySet8".equals(inFieldName)) {
            return inValue == null ? null : Integer.valueOf(XpsObjectConverterUtil.parseBitSet32(inValue));
        }
        if ("_realPosSet".equals(inFieldName)) {
            return inValue == null ? null : Byte.valueOf(XpsObjectConverterUtil.parseBitSet8(inValue));
        }
        if ("_seqPosSet".equals(inFieldName)) {
            return inValue == null ? null : Byte.valueOf(XpsObjectConverterUtil.parseBitSet8(inValue));
        }
        if ("_textFields".equals(inFieldName)) {
            // For a non-null input on an array field, the value is not parsed; it is rejected with
            // an UnsupportedOperationException.
            if (inValue != null) {
                throw new UnsupportedOperationException("array not supported");
            }
            return null;
        }
        if ("_careBooleans".equals(inFieldName)) {
            return inValue == null ? null : Integer.valueOf(XpsObjectConverterUtil.parseBitSet32(inValue));
        }
        if ("_inclBooleans".equals(inFieldName)) {
            return inValue == null ? null : Integer.valueOf(XpsObjectConverterUtil.parseBitSet32(inValue));
        }
        if ("_only40".equals(inFieldName)) {
            // Boolean.parseBoolean never throws; any text other than "true" (in any letter case)
            // gives false.
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        if ("_wtArray".equals(inFieldName)) {
            if (inValue != null) {
                throw new UnsupportedOperationException("array not supported");
            }
            return null;
        }
        if ("_fullWarn".equals(inFieldName)) {
            // Byte-sized fields are parsed as byte and then widened to Long, so only -128 to 127
            // is accepted; "200" throws NumberFormatException.
            return inValue == null ? null : Long.valueOf(Byte.parseByte(inValue));
        }
        if ("_tierLimit".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Byte.parseByte(inValue));
        }
        if ("_sortCriteria".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Byte.parseByte(inValue));
        }
        if ("_direct".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        if ("_ignoreWeightGroups".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        if ("_super".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        if ("_version".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Byte.parseByte(inValue));
        }
        if ("_wheeledEmpty".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        if ("_quota".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        if ("_careBooleans2".equals(inFieldName)) {
            return inValue == null ? null : Integer.valueOf(XpsObjectConverterUtil.parseBitSet32(inValue));
        }
        if ("_inclBooleans2".equals(inFieldName)) {
            return inValue == null ? null : Integer.valueOf(XpsObjectConverterUtil.parseBitSet32(inValue));
        }
        if ("_quotaPriority".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        if ("_wq".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        if ("_isActive".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        if ("_limitNumberPlanned".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        if ("_numOfPlansGenerated".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        if ("_chassisType".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        }
        if ("_priority".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        if ("_lastRunHadErrors".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        if ("_lastRunTime".equals(inFieldName)) {
            return inValue == null ? null : BentoInstant.parseStringToDate(inValue);
        }
        if ("_turnOverTime".equals(inFieldName)) {
            return inValue == null ? null : inValue;
        }
        if ("_isTwinUp".equals(inFieldName)) {
            return inValue == null ? null : Boolean.valueOf(Boolean.parseBoolean(inValue));
        }
        if ("_emtTimeHorizonMin".equals(inFieldName)) {
            return inValue == null ? null : Long.valueOf(Integer.parseInt(inValue));
        }
        // An unknown field name is an error and is never silently ignored.
        throw new IllegalArgumentException("Field " + inFieldName + " does not exist in DialogBasedCntrFilter");
    }

    /**
     * Sets the Text Fields array field elements on the {@link XpsObject}.
     *
     * @param inElements The collection of element arrays.
     * @param inOutXpsObject The object to hold the elements.
     */
    public void setTextFieldsOnXpsObject(@Nullable Collection<Object[]> inElements,
                                         @NotNull XpsObject inOutXpsObject) {
        // Write the elements.
        Collection<Object[]> textFields = (inElements == null) ? Collections.emptyList() : inElements;
        // A null collection is written as count 0, so the reader always finds a count first. Each
        // element is written as exactly two strings, read back by getTextFieldsFromXpsObject.
        int numElements = textFields.size();
        inOutXpsObject.writeInt(numElements);
        for (Object[] elements : textFields) {
            // Each element array must hold at least two entries, both Strings; a shorter array or
            // another type throws.
            inOutXpsObject.writeString((String) elements[0]);
            inOutXpsObject.writeString((String) elements[1]);
        }
    }

    /**
     * Returns collection containing Text Fields array fields from the {@link IXpsObjectReader}.
     *
     * @param inOutReader the reader
     * @return  the Text Fields array as a collection of Object arrays.
     */
    @NotNull
    public Collection<Object[]> getTextFieldsFromXpsObject(@NotNull IXpsObjectReader inOutReader) {
        // Read as many elements as were written.
        int numElements = inOutReader.readInt();
        // The count read first sets both the capacity and the number of string pairs; on an empty
        // list the count is 0 and no strings follow.
        Collection<Object[]> textFields = new ArrayList<Object[]>(numElements);
        for (int i = 0; i < numElements; ++i) {
            Object[] elements = new Object[2];
            elements[0] = inOutReader.readString();
            elements[1] = inOutReader.readString();
            textFields.add(elements);
        }
        return textFields;
    }

    /**
     * Sets the Wt Array array field elements on the {@link XpsObject}.
     *
     * @param inElements - The collection of objects.
     * @param inOutXpsObject - The object to hold the elements.
     */
    public void setWtArrayOnXpsObject(@Nullable Collection<Object[]> inElements,
                                      @NotNull XpsObject inOutXpsObject) {
        // Write the elements.
        Collection<Object[]> wtArray = (inElements == null) ? Collections.emptyList() : inElements;
        // Each element takes three slots in order: a String followed by two ints. A null
        // collection becomes count 0.
        int numElements = wtArray.size();
        inOutXpsObject.writeInt(numElements);
        for (Object[] elements : wtArray) {
            inOutXpsObject.writeString((String) elements[0]);
            // Element entries 1 and 2 must be Long, matching the readIntObject values that
            // getWtArrayFromXpsObject returns.
            inOutXpsObject.writeInt((Long) elements[1]);
            inOutXpsObject.writeInt((Long) elements[2]);
        }
    }

    /**
     * Returns collection containing Wt Array array fields from the {@link IXpsObjectReader}.
     *
     * @param inOutReader the reader.
     * @return the Wt Array array as a collection of Object arrays.
     */
    @NotNull
    public Collection<Object[]> getWtArrayFromXpsObject(@NotNull IXpsObjectReader inOutReader) {
        // Read as many elements as were written.
        int numElements = inOutReader.readInt();
        // Reads the count and then that many triples, mirroring setWtArrayOnXpsObject one for one.
        Collection<Object[]> wtArray = new ArrayList<Object[]>(numElements);
        for (int i = 0; i < numElements; ++i) {
            Object[] elements = new Object[3];
            elements[0] = inOutReader.readString();
            elements[1] = inOutReader.readIntObject();
            elements[2] = inOutReader.readIntObject();
            wtArray.add(elements);
        }
        return wtArray;
    }

    /**
     * This logger records every key mismatch and version mismatch just before the matching
     * exception is thrown.
     */
    private static final Logger LOGGER = Logger.getLogger(DialogBasedCntrFilterFactory.class);
}
