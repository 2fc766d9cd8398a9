package com.talbero.ecn4.cache.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.datasource.api.IDataSource;
import com.talbero.ecn4.datasource.api.IDataSourceEvent;
import com.talbero.ecn4.mapper.api.ICheMapper;
import com.talbero.ecn4.mapper.api.IDomainObjectMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.memory.impl.DomainModelGate;
import com.talbero.ecn4.memory.impl.TaskQueue;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.xpscache.IXpsObjectMetadata;
import com.talbero.xpscache.Originator;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectMetadata;

import java.util.List;

import net.jcip.annotations.Immutable;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Data source listener which maps low-level, update messages from a {@link IDataSource}
 * into higher-level domain object creation / modification / deletion messages.
 * <p/>
 * This listener has three primary obligations:<ol>
 * <li>notify domain object mappers for creation / modification / deletion of objects</li>
 * <li>update reference owners whenever an owned domain object is modified</li>
 * <li>accept or reject incoming modification from the update message queue</li>
 * </ol>
 * Updates of work executions and CHE EC states are rejected (the local copy is echoed back to the
 * data source) or ignored while a referenced work assignment of a CHE that is not ignored by ECN4
 * is not finalized.
 */
@Immutable
public final class DomainModelDataSourceListener extends AbstractDataSourceListener {

  @NotNull
  private final IDataSource _dataSource;
  @NotNull
  private final DomainModelGate _domainModelGate;

  public DomainModelDataSourceListener(@NotNull final IDataSource inDataSource, @NotNull final DomainModelGate inDomainModelGate, @NotNull final IEcn4Context inContext) {
    super(inContext);
    _dataSource = inDataSource;
    _domainModelGate = inDomainModelGate;
  }

  @Override
  public void handleInsert(@NotNull final IDataSourceEvent inDataSourceEvent) {
    XpsObject newXpsObject = (XpsObject) inDataSourceEvent.getNewValue();
    // Events for tables with no registered bundle are dropped before touching the gate, so unknown
    // tables never reach a mapper.
    if (getContext().getBundleManager().getBundleByTableId(newXpsObject.getTableId()) == null) {
      return;
    }

    IDomainObject domainObject = lookupDomainObject(newXpsObject);
    // A duplicate insert is turned into an update rather than creating a second domain object for
    // the same key.
    if (domainObject != null) { // already exists
      LOGGER.error(String.format("ARGO-40154 Received insert for %s which already exists, performing update instead.", newXpsObject));
      handleUpdate(inDataSourceEvent);
      return;
    }

    // The gate may return more than one object for a single insert; each is created, mapped and
    // its referrers updated in list order.
    List<XpsObject> list = _domainModelGate.insert(newXpsObject);
    for (XpsObject xpsObject : list) {
      createAndMapDomainObjectAndUpdateReferences(xpsObject);
    }
  }

  /**
   * Objects the factory cannot build are skipped silently; the mapper is notified before referring
   * objects are updated.
   */
  private <T extends IDomainObject> void createAndMapDomainObjectAndUpdateReferences(@NotNull final XpsObject inXpsObject) {
    T domainObject = createDomainObject(inXpsObject);
    if (domainObject == null) {
      return;
    }

    IDomainObjectMapper<T> mapper = getDomainObjectMapper(inXpsObject);
    mapper.add(domainObject, Updater.CACHE);
    updateReferringObjects(domainObject);
  }

  /**
   * Enum to describe whether an XpsObject update is allowed, and if not, what to do about it.
   */
  private enum UpdateAllowedType {
    /**
     * The update is allowed and should be propagated to the local memory model and kept in memory.
     */
    UPDATE_ALLOWED,
    /**
     * The update is not allowed. The local memory data for the targeted object is published
     * back to the data source, which "echo cancels" the change.
     */
    UPDATE_NOT_ALLOWED,
    /**
     * The update is neither allowed nor propagated. It is completely ignored and no action is taken.
     */
    UPDATE_IGNORED
  }

  @Override
  public void handleUpdate(@NotNull final IDataSourceEvent inDataSourceEvent) {
    XpsObject newXpsObject = (XpsObject) inDataSourceEvent.getNewValue();
    if (getContext().getBundleManager().getBundleByTableId(newXpsObject.getTableId()) == null) {
      return;
    }

    // A null result from the gate means the update produced nothing to apply, so no domain object
    // is touched.
    XpsObject xpsObject = _domainModelGate.update(newXpsObject);
    if (xpsObject == null) {
      return;
    }

    IDomainObject domainObject = lookupDomainObject(xpsObject);
    if (domainObject == null) {
      LOGGER.warn("Domain object to update does not exist for XpsObject " + xpsObject);
      return;
    }

    // The proposed state is built as a separate object so it can be compared against the current
    // one before anything is changed.
    IDomainObject newDomainObject = createDomainObject(xpsObject);
    if (newDomainObject == null) {
      LOGGER.warn("No support for XpsObject " + xpsObject);
      return;
    }

    IBundle<IDomainObject> bundle = getBundle(xpsObject);

    // The originator is taken from the gate's returned object here, but from the incoming message
    // when choosing the updater below.
    UpdateAllowedType updateAllowedType = isEntityUpdateAllowed(xpsObject.getOriginator(), domainObject, newDomainObject);
    switch (updateAllowedType) {
      case UPDATE_ALLOWED:
        IDomainObjectFactory<IDomainObject> factory = bundle.getFactory();
        ITaskQueue taskQueue = new TaskQueue(getContext());
        // The factory only queues changes; the domain object is not modified until the queue is
        // processed, so mapping must come after process().
        factory.updateDomainObject(domainObject, xpsObject, taskQueue);
        taskQueue.process(); //This updates domain object
        IDomainObjectMapper<IDomainObject> mapper = bundle.getMapper(getContext());
        // map after the task queue has been processed
        Originator originator = newXpsObject.getOriginator();
        Updater updater = Updater.CACHE;
        // Only updates whose originator name contains "XPS" get an updater derived from the
        // metadata user name; all others are reported as CACHE.
        if (originator.toString().contains("XPS")) {
          XpsObjectMetadata meta = newXpsObject.meta();
          String userName = meta.getUserName();
          updater = setUpdaterFromUserName(userName);
        }
        mapper.update(domainObject, updater);
        break;
      case UPDATE_NOT_ALLOWED:
        // Rejection republishes the unchanged local copy, so the data source overwrites the
        // incoming change with the in-memory state.
        XpsObject xpsObject1 = bundle.getFactory().asXpsObject(domainObject);
        _dataSource.update(xpsObject1);
        break;
      case UPDATE_IGNORED:
        //All is handled in isEntityUpdateAllowed method
        break;
    }
  }

  @NotNull
  private Updater setUpdaterFromUserName(@NotNull String inUserName) {
    // Checks are substring matches tried in this order, so a user name containing several markers
    // maps to the first one listed; no match falls back to CACHE.
    if (inUserName.contains("CHECKTOOL")) {
      return Updater.XPS_CHECK_TOOL;
    } else if (inUserName.contains("COMPLETE_MOVE")) {
      return Updater.XPS_MANUAL_MOVE_COMPLETION;
    } else if (inUserName.contains("EXCH_LANE_RCVL")) {
      return Updater.XPS_EXCH_LANE_RCVL;
    } else if (inUserName.contains("EXCH_LANE_DLVR")) {
      return Updater.XPS_EXCH_LANE_DLVR;
    }
    return Updater.CACHE;
  }

  /**
   * Decides whether or not a particular update message should be accepted as an update
   * or rejected and either "echo canceled" or simply ignored.
   *
   * @param inOriginator      originator of the update
   * @param inDomainObject    existing domain object
   * @param inNewDomainObject new proposed update object
   * @return {@link com.talbero.ecn4.cache.impl.DomainModelDataSourceListener.UpdateAllowedType#UPDATE_ALLOWED} if update is accepted, <br/>
   * {@link com.talbero.ecn4.cache.impl.DomainModelDataSourceListener.UpdateAllowedType#UPDATE_NOT_ALLOWED} if it is rejected, <br/>
   * {@link com.talbero.ecn4.cache.impl.DomainModelDataSourceListener.UpdateAllowedType#UPDATE_IGNORED} if it is ignored
   */
  @NotNull
  private UpdateAllowedType isEntityUpdateAllowed(@NotNull final Originator inOriginator, @NotNull final IDomainObject inDomainObject, @NotNull final IDomainObject inNewDomainObject) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("Deciding whether to accept or reject update of %s to %s...", inDomainObject.toLogString(), inNewDomainObject.toLogString()));
    }

    UpdateAllowedType result = UpdateAllowedType.UPDATE_ALLOWED;

    // Only work executions and CHE EC states are gated; every other domain object type is always
    // accepted.
    if (inDomainObject instanceof WorkExecution) {
      WorkExecution workExecution = (WorkExecution) inDomainObject;
      WorkExecution newWorkExecution = (WorkExecution) inNewDomainObject;
      result = validateWorkExecutionUpdate(inOriginator, workExecution, newWorkExecution);
    } else if (inDomainObject instanceof CheECState) {
      CheECState cheECState = (CheECState) inDomainObject;
      result = validateCheECStateUpdate(inOriginator, cheECState);
    }
    // else nothing to do for other domain objects

    switch (result) {
      case UPDATE_ALLOWED:
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("...accepting update of %s to %s", inDomainObject.toLogString(), inNewDomainObject.toLogString()));
        }
        break;
      case UPDATE_NOT_ALLOWED:
        if (LOGGER.isInfoEnabled()) {
          LOGGER.info(String.format("...rejecting update of %s to %s", inDomainObject.toLogString(), inNewDomainObject.toLogString()));
        }
        break;
      case UPDATE_IGNORED:
        if (LOGGER.isInfoEnabled()) {
          LOGGER.info(String.format("...ignoring update of %s to %s", inDomainObject.toLogString(), inNewDomainObject.toLogString()));
        }
        break;
    }

    return result;
  }

  @NotNull
  private UpdateAllowedType validateWorkExecutionUpdate(@NotNull final Originator inOriginator, @NotNull final WorkExecution inExistingWorkExecution, @NotNull final WorkExecution inNewWorkExecution) {
    // A transition into COMPLETE is always accepted; a repeated COMPLETE from an XPS originator is
    // ignored, while from other originators it falls through to the assignment checks.
    if (WorkExecutionMoveStage.COMPLETE == inNewWorkExecution.getMoveStageEnum()) {
      if (WorkExecutionMoveStage.COMPLETE != inExistingWorkExecution.getMoveStageEnum()) {
        return UpdateAllowedType.UPDATE_ALLOWED;
      } else if (inOriginator.toString().contains("XPS")) {
        LOGGER.warn(String.format("%s is already complete ignoring update to ECN4 domain model", inExistingWorkExecution.toLogString()));
        return UpdateAllowedType.UPDATE_IGNORED;
      }
    }

    // The CHE assignment is checked first and any non-accepting verdict wins; the ITV assignment
    // is only checked when the CHE one is accepted.
    UpdateAllowedType cheWorkAssignmentRefUpdateAllowed = getWorkAssignmentRefAllowed(inOriginator, inNewWorkExecution, inExistingWorkExecution.getCheWorkAssignment(), inNewWorkExecution.getCheWorkAssignment());
    if (!UpdateAllowedType.UPDATE_ALLOWED.equals(cheWorkAssignmentRefUpdateAllowed)) {
      return cheWorkAssignmentRefUpdateAllowed;
    }

    return getWorkAssignmentRefAllowed(inOriginator, inNewWorkExecution, inExistingWorkExecution.getItvWorkAssignment(), inNewWorkExecution.getItvWorkAssignment());
  }

  private UpdateAllowedType getWorkAssignmentRefAllowed(@NotNull final Originator inOriginator, @NotNull final WorkExecution inNewWorkExecution, @Nullable final WorkAssignment inExistingWorkAssignment, @Nullable final WorkAssignment inNewWorkAssignment) {
    // Unchanged references (both null, or equal by key) are accepted without looking at
    // finalization.
    if (inExistingWorkAssignment == null) {
      if (inNewWorkAssignment == null) {
        return UpdateAllowedType.UPDATE_ALLOWED;
      }
    } else if (inExistingWorkAssignment.equalsByKey(inNewWorkAssignment)) {
      return UpdateAllowedType.UPDATE_ALLOWED;
    }

    // An ARGO update that clears a non-finalized assignment is ignored rather than echoed back;
    // the null check ensures the existing assignment is non-null here.
    if (Originator.ARGO.equals(inOriginator) && inNewWorkAssignment == null && isWorkAssignmentUpdateNotAllowed(inExistingWorkAssignment, inNewWorkExecution)) {
      LOGGER.warn(String.format("Ignoring update to ECN4 domain model of %s because work assignment %s is being nulled", inNewWorkExecution.toLogString(), inExistingWorkAssignment.toLogString()));
      return UpdateAllowedType.UPDATE_IGNORED;
    }

    // Any other reference change away from a non-finalized assignment is rejected; a change from
    // null to an assignment falls through and is accepted.
    if (inExistingWorkAssignment != null && isWorkAssignmentUpdateNotAllowed(inExistingWorkAssignment, inNewWorkExecution)) {
      LOGGER.warn(String.format("Actively prevent update (echo back ECN4 copy) of %s because work assignment %s is not finalized", inNewWorkExecution.toLogString(), inExistingWorkAssignment.toLogString()));
      return UpdateAllowedType.UPDATE_NOT_ALLOWED;
    }

    return UpdateAllowedType.UPDATE_ALLOWED;
  }

  @NotNull
  private UpdateAllowedType validateCheECStateUpdate(final Originator inOriginator, @NotNull final CheECState inCheECState) {
    ICheMapper cheMapper = getContext().getCheMapper();
    // An EC state with no matching CHE is always rejected and echoed back.
    Che che = cheMapper.getByKey(inCheECState.getKey());
    if (che == null) {
      return UpdateAllowedType.UPDATE_NOT_ALLOWED;
    }

    // ARGO-originated EC state updates bypass the work assignment check.
    if (Originator.ARGO.equals(inOriginator)) {
      return UpdateAllowedType.UPDATE_ALLOWED;
    }

    WorkAssignment workAssignment = che.getCurrentWorkAssignment(getContext());
    if (workAssignment != null && isWorkAssignmentUpdateNotAllowed(workAssignment, inCheECState)) {
      return UpdateAllowedType.UPDATE_NOT_ALLOWED;
    }

    return UpdateAllowedType.UPDATE_ALLOWED;
  }

  /**
   * Check whether business-rule level data consistency conditions are satisfied: <ol>
   * <li>is the specified work assignment not a CHE that is <i>completely</i> ignorable</li>
   * <li>if it's not completely ignorable, is it finalized?</li>
   * </ol>
   *
   * @param inWorkAssignment work assignment to check
   * @param inDomainObject   domain object being updated
   * @return true if the CHE is not ignored by ECN4 and the work assignment is not finalized, false otherwise
   */
  private boolean isWorkAssignmentUpdateNotAllowed(@NotNull final WorkAssignment inWorkAssignment, @NotNull final IDomainObject inDomainObject) {
    final Che che = inWorkAssignment.getChe();
    // CHEs of a kind ignored by ECN4 never block an update, whatever their assignment status.
    if (CheKind.isCheIgnoredByEcn4(che.getCheKind(), getContext())) {
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info(String.format("Accepting update of %s: because %s points to %s which is ignored by ECN4", inDomainObject.toLogString(), inWorkAssignment.toLogString(), che.toLogString()));
      }
      return false;
    }

    WorkAssignmentStatus workAssignmentStatus = inWorkAssignment.getStatusEnum();

    if (inWorkAssignment.isFinalized()) {
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info(String.format("Accepting update of %s: %s is in state %s", inDomainObject.toLogString(), inWorkAssignment.toLogString(), workAssignmentStatus));
      }
      return false;
    }

    LOGGER.warn(String.format("Rejecting update of %s: %s is in non-finalized state %s", inDomainObject.toLogString(), inWorkAssignment.toLogString(), workAssignmentStatus));

    return true;
  }


  @Override
  public void handleDelete(@NotNull final IDataSourceEvent inDataSourceEvent) {
    // Deletes carry only the old value's metadata, not a full object, so lookup is by cache key.
    XpsObjectMetadata newXpsObject = (XpsObjectMetadata) inDataSourceEvent.getOldValue();
    if (getContext().getBundleManager().getBundleByTableId(newXpsObject.getTableId()) == null) {
      return;
    }

    List<IXpsObjectMetadata> list = _domainModelGate.delete(newXpsObject);
    for (IXpsObjectMetadata xpsObject : list) {
      IDomainObjectMapper<IDomainObject> mapper = getDomainObjectMapper(xpsObject);
      IDomainObject domainObject = mapper.getByKey(xpsObject.getCacheKey());
      if (domainObject == null) {
        LOGGER.warn(String.format("Domain object to delete does not exist for %s", xpsObject));
        continue;
      }

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Deleting %s ", xpsObject));
      }
      // Referring objects are updated after removal so they no longer see the deleted object.
      mapper.remove(domainObject, Updater.CACHE);
      updateReferringObjects(domainObject);
    }
  }

  @Override
  public void terminate() {
    // nothing to terminate
  }

  private static final Logger LOGGER = Logger.getLogger(DomainModelDataSourceListener.class);
}
