// Stand-in for the cache library's XpsObjectMetadata (not served by any registry).
package com.talbero.xpscache;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The header of a cached object ({@link XpsObject} extends this class, so an XpsObject is its own
 * metadata and {@link XpsObject#meta()} returns the object itself).
 * <p/>
 * Keys: every cached object has a gkey (global key) and a pkey (the planning server's primary key).
 * The cache key, the key the domain model files the object under, is the pkey: two parts of a split
 * object (Che 11 / CheECState 107, Container 34 / ContainerPosition 100, WorkInstruction 32 /
 * WorkExecution 108) share the same pkey. Objects made by ECN4 usually have gkey == pkey.
 * <p/>
 * Table ids (entity name in {@link XpsDbManagerId}):
 * <pre>
 *   1 WORK_QUEUE            6 CAR                   9 POOL                 10 POINT_OF_WORK
 *  11 CHE                  25 WORK_SHIFT           32 WORK_INSTRUCTION     33 STACK_STATUS
 *  34 CONTAINER            39 CHE_ZONE             45 SHARED_PARAMETERS    48 EMPTY_SELECTION_FILTER
 *  56 EC_EVENT             57 EC_USER              71 TRANSFER_POINT       81 MOVE_KIND_ALLOWED
 *  92 REF_DATA_EQUIPMENT_TYPE  100 CONTAINER_POSITION  103 TBD_UNIT       107 CHE_EC_STATE
 * 108 WORK_EXECUTION      109 WORK_ASSIGNMENT    1000 CONTAINER_MOVEMENT (an ECN4-only table)
 * </pre>
 * The origin fields (originator, originator id, user name) and the group id may be changed after
 * creation; the keys, table id, entity name and version may not.
 */
public class XpsObjectMetadata implements IXpsObjectMetadata, Serializable {

    /**
     * @param inOriginator    system the object (change) comes from
     * @param inOriginatorId  id of the sending program, e.g. "ECN4"
     * @param inUserName      user or transaction owner that made the change
     * @param inGkey          global key
     * @param inTableId       table id, see the class comment
     * @param inPkey          primary key; also the cache key
     * @param inEntityName    display name of the object
     * @param inObjectVersion version counter of the object
     */
    public XpsObjectMetadata(@NotNull final Originator inOriginator,
                             @Nullable final String inOriginatorId,
                             @Nullable final String inUserName,
                             final long inGkey,
                             final int inTableId,
                             final long inPkey,
                             @Nullable final String inEntityName,
                             final int inObjectVersion) {
        _originator = inOriginator;
        _originatorId = inOriginatorId;
        _userName = inUserName;
        _gkey = inGkey;
        _tableId = inTableId;
        _pkey = inPkey;
        _entityName = inEntityName;
        _objectVersion = inObjectVersion;
        _timestamp = System.currentTimeMillis();
    }

    /**
     * Copies every header field of the given metadata (including group id, timestamp and the deleted mark).
     */
    protected XpsObjectMetadata(@NotNull final XpsObjectMetadata inOther) {
        this(inOther._originator, inOther._originatorId, inOther._userName, inOther._gkey, inOther._tableId,
             inOther._pkey, inOther._entityName, inOther._objectVersion);
        _groupId = inOther._groupId;
        _timestamp = inOther._timestamp;
        _deleted = inOther._deleted;
    }

    @Override
    public int getTableId() {
        return _tableId;
    }

    @Override
    public long getCacheKey() {
        return _pkey;
    }

    @Override
    @NotNull
    public String getCacheMapKey() {
        return XpsKeyFactory.createXpsObjectKey(_tableId, getCacheKey());
    }

    @Override
    public long getGkey() {
        return _gkey;
    }

    @Override
    public long getPkey() {
        return _pkey;
    }

    @Override
    public long getSparcsKey() {
        return _pkey;
    }

    @Override
    @Nullable
    public String getEntityName() {
        return _entityName;
    }

    @Override
    public int getObjectVersion() {
        return _objectVersion;
    }

    @Override
    @NotNull
    public Originator getOriginator() {
        return _originator;
    }

    public void setOriginator(@NotNull final Originator inOriginator) {
        _originator = inOriginator;
    }

    @Nullable
    public String getOriginatorId() {
        return _originatorId;
    }

    public void setOriginatorId(@Nullable final String inOriginatorId) {
        _originatorId = inOriginatorId;
    }

    @Nullable
    public String getUserName() {
        return _userName;
    }

    public void setUserName(@Nullable final String inUserName) {
        _userName = inUserName;
    }

    @Override
    @Nullable
    public Long getGroupId() {
        return _groupId;
    }

    /**
     * Sets the group the object is sent in (objects of one group are applied together by the receiver).
     */
    public void setGroupId(@Nullable final Long inGroupId) {
        _groupId = inGroupId;
    }

    /**
     * @return creation time of this header in milliseconds since 1970
     */
    public long getTimestamp() {
        return _timestamp;
    }

    @Override
    public boolean isDeleted() {
        return _deleted;
    }

    /**
     * Marks the object as deleted (a delete event carries the last state of the object so marked).
     */
    public void markDeleted() {
        _deleted = true;
    }

    /**
     * Sets the creation time; for readers of a serialised form.
     */
    protected void setTimestamp(final long inTimestamp) {
        _timestamp = inTimestamp;
    }

    @Override
    public String toString() {
        return (_entityName == null ? "" : _entityName) + "[" + XpsDbManagerId.getTableName(_tableId) + "(" + _tableId
               + ") gkey=" + _gkey + " pkey=" + _pkey + " v" + _objectVersion + " from " + _originator
               + (_deleted ? " deleted" : "") + "]";
    }

    private static final long serialVersionUID = 1L;

    @NotNull
    private Originator _originator;
    @Nullable
    private String _originatorId;
    @Nullable
    private String _userName;
    private final long _gkey;
    private final int _tableId;
    private final long _pkey;
    @Nullable
    private final String _entityName;
    private final int _objectVersion;
    @Nullable
    private Long _groupId;
    private long _timestamp;
    private boolean _deleted;
}
