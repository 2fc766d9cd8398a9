package com.talbero.ecn4.memory.impl;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IDomainObjectMapper;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IBundleManager;
import com.talbero.ecn4.memory.api.ITask;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.VisitState;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.IXpsObjectMetadata;
import com.talbero.xpscache.Originator;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsDbManagerId;
import com.talbero.xpscache.XpsKeyFactory;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectMetadata;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

import net.jcip.annotations.Immutable;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gate in front of the ECN4 domain model. Incoming XPS objects may either be forwarded directly, or they may be delayed and kept
 * in main memory for later.
 * <p/>
 * There are three kinds of delays that we handle:
 * <p/>
 * Delayed Insert: an object that comes from XPS in two parts (a component parent and a component) is held until both parts
 * have been received.
 * <p/>
 * Delayed Delete: both parts of a split object are deleted together. Deletes of jobs dispatched to an ECN4 ASC are deferred,
 * and units still referenced by work instructions are queued until no work instruction references them any more.
 * <p/>
 * Delayed Work Instruction handling: a WI and its WE are held until the container or tbdUnit they belong to exists.
 */
@Immutable
public final class DomainModelGate {

  public DomainModelGate(@NotNull final IEcn4Context inContext) {
    _context = inContext;
    _domainModelStatistics = new DomainModelStatistics();
  }

  // Incoming modifications
  // ------------------------
  // When modifications of XPS object occur in the Model, this method returns either a list of
  // XPS objects in an order that can be forwarded to the Observers
  // or an empty list if the modification has been denied or has been delayed for later handling.

  /**
   * Handles the insertion of a XPS object.
   *
   * @param inXpsObject the inserted xps object
   * @return the xps objects to forward, or an empty list if the insert is denied or delayed
   */
  @NotNull
  public List<XpsObject> insert(@NotNull final XpsObject inXpsObject) {
    // Statistics count every insert, including ones that are later delayed or dropped.
    _domainModelStatistics.calculateStatistics(inXpsObject.getTableId(), inXpsObject.size());
    if (Originator.XPS.equals(inXpsObject.getOriginator()) && inXpsObject.getSparcsKey() == 0 && LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("BAD data: Received insert for %s But its gkey is 0",inXpsObject.toString()));
    }
    // The first half of a split object is held here. When the second half arrives, it passes
    // through and collects the first half below. A repeated first half overwrites the held one.
    if (isSplitObject(inXpsObject) && !_insertQueue.containsOther(inXpsObject)) {
      _insertQueue.add(inXpsObject);
      return Collections.emptyList();
    }

    // This is reached only once both halves of a WI/WE pair are present: for a WE, the held WI is
    // taken from the insert queue. The pair then waits until its container or tbdUnit exists.
    if (isWIorWEIncomplete(inXpsObject)) {
      moveToWiQueue(inXpsObject);
      return Collections.emptyList();
    }

    // put the parts of a split object in order: component parent first, then its component
    final List<XpsObject> result = new ArrayList<>();
    if (isComponent(inXpsObject)) {
      result.add(inXpsObject);
      result.add(_insertQueue.removeOther(inXpsObject));
    } else if (isComponentParent(inXpsObject)) {
      result.add(_insertQueue.removeOther(inXpsObject));
      result.add(inXpsObject);
    } else {
      result.add(inXpsObject);
    }

    if (isUnit(inXpsObject)) {
      if (!isContainer(inXpsObject) && !isContainerPosition(inXpsObject)) {
        if (isTBDUnit(inXpsObject)) {
          final Map<MetafieldId, Object> tbdUnitValues = readValues(inXpsObject);
          final long gKey = (Long) tbdUnitValues.get(XpsObjectSharedBizMetafield.G_KEY);

          // A tbdUnit with gkey 0 is dropped. Any WIs waiting for it stay queued.
          if (gKey == 0) {
            LOGGER.error(String.format("Ignoring received insert for %s because its gkey is 0",inXpsObject.toString()));
            return Collections.emptyList();
          }

        }
      } else {
        // After the split handling above, a unit's result always holds the component at index 0
        // and the component parent at index 1, so index 1 is the container part whether a
        // container or a container position arrived second.
        final XpsObject containerPart = result.get(1);
        // check container visit state.
        final Map<MetafieldId, Object> containerValues = readValues(containerPart);
        VisitState visitState = VisitState.fromXpsOrdinal((int) ((Long) containerValues.get(ContainerArgoBizMetafield.VISIT_STATE)).longValue());
        final boolean retiredDepartedContainers = VisitState.isRetiredOrDeparted(visitState);
        // A retired or departed container is dropped together with its position. WIs waiting for
        // it stay queued.
        if (retiredDepartedContainers) {
          return Collections.emptyList();
        }
      }

      // release the jobs that were waiting for this unit
      result.addAll(_workInstructionQueue.removeAll(inXpsObject));
    }

    // This check runs after the queue handling, so only a complete work shift with Pkey 0 reaches
    // it.
    if (isWorkShift(inXpsObject) && inXpsObject.getSparcsKey() == 0) {
      LOGGER.error(String.format("Ignoring Received insert for %s because its Pkey is 0", inXpsObject.toString()));
      return Collections.emptyList();
    }

    return result;
  }

  private boolean isWIorWEIncomplete(@NotNull XpsObject inXpsObject) {
    final XpsObject workInstructionXpsObject;
    if (inXpsObject.getTableId() == 32) {  // inXpsObject is a Work Instruction
      workInstructionXpsObject = inXpsObject;
    } else if (inXpsObject.getTableId() == 108) { // inXpsObject is a Work Execution
      workInstructionXpsObject = _insertQueue.peekOther(inXpsObject);
    } else {
      return false;
    }

    final Map<MetafieldId, Object> wiValues = readValues(workInstructionXpsObject);
    // incomplete when neither the referenced container nor the referenced tbdUnit exists yet
    return _context.getContainerMapper().getByKey((Long) wiValues.get(WorkInstructionBizMetafield.CONTAINER_GKEY)) == null &&
            _context.getTbdUnitMapper().getByKey((Long) wiValues.get(WorkInstructionBizMetafield.TBD_GKEY)) == null;
  }

  // This is called with only an incomplete WI or WE
  private void moveToWiQueue(@NotNull XpsObject inXpsObject) {
    final XpsObject wiXpsObject;
    final XpsObject weXpsObject;
    if (inXpsObject.getTableId() == 32) { // we are removing the WE
      wiXpsObject = inXpsObject;
      weXpsObject = _insertQueue.removeOther(inXpsObject);
    } else {
      wiXpsObject = _insertQueue.removeOther(inXpsObject);
      weXpsObject = inXpsObject;
    }

    _workInstructionQueue.add(new WiAndWe(wiXpsObject, weXpsObject, getUnitCacheKey(wiXpsObject)));
  }

  /**
   * This method is the handling of a XPS Object update.
   *
   * @param inXpsObject the xps object to update.
   * @return the xps object update, or null if nothing is allowed yet.
   */
  @Nullable
  public XpsObject update(@NotNull XpsObject inXpsObject) {
    // handle split object still waiting for its other part
    if (isSplitObject(inXpsObject) && _insertQueue.contains(inXpsObject)) {
      // The held half is replaced so that the latest values are forwarded once its other half
      // arrives.
      _insertQueue.replace(inXpsObject);
      return null;
    }

    // handle Job being delayed (waiting for a unit)
    if (isJob(inXpsObject) && _workInstructionQueue.contains(inXpsObject)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Update received for WI already in queue %s", inXpsObject));
      }
      updateWorkInstructionQueue(inXpsObject);
      return null;
    }

    // lookup the domain object this xpsObject is referencing. If we can't find it, we deny all modification.
    final IDomainObject domainObject = lookupDomainObject(inXpsObject);
    if (domainObject == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Trying to update %s which does not exist in ECN4 domain model", inXpsObject));
      }
      return null;
    }

    // If we have a WI update from ARGO with objectVersion = 0, use the objectVersion of the ECN4 domain object
    if (32 == inXpsObject.getTableId() && inXpsObject.getOriginator() == Originator.ARGO && inXpsObject.getObjectVersion() == 0) {
      // The ARGO update is forwarded with the domain object's version in place of 0.
      final long domainObjectVersion = domainObject.getObjectVersion();
      final XpsObject updatedXpsObject = updateXpsObject(_context, inXpsObject, Collections.singletonMap(XpsObjectSharedBizMetafield.OBJECT_VERSION, domainObjectVersion));
      LOGGER.info(String.format("Skipped to update objectVersion alone in >%s< since update coming from N4 and objectVersion is 0", domainObject.toLogString()));
      return updatedXpsObject;
    }
    return inXpsObject;
  }

  /**
   * This is to create a xpsObject based on another one but with modified field values
   *
   * @param inContext       context to get the BundleManager
   * @param inXpsObject        the xps object to update
   * @param inChangedValues the fields to update with their new value
   * @return a new XpsObject based on inXpsObject but with some field values updated
   */
  @NotNull
  public static XpsObject updateXpsObject(@NotNull IEcn4Context inContext, @NotNull XpsObject inXpsObject, @NotNull Map<MetafieldId, ?> inChangedValues) {
    final IBundle<? extends IDomainObject> bundle = inContext.getBundleManager().getBundleByTableId(inXpsObject.getTableId());
    // junit's Assert throws AssertionFailedError when the table has no bundle.
    Assert.assertNotNull("Bundle missing", bundle);
    final IDomainObjectFactory<? extends IDomainObject> domainObjectFactory = bundle.getFactory();
    // The object's current values, overwritten by the changed ones, build a new XpsObject. The
    // input object is left as it is.
    final Map<MetafieldId, Object> metafieldIdObjectMap = domainObjectFactory.createValues(inXpsObject);
    metafieldIdObjectMap.putAll(inChangedValues);
    final XpsObject newXpsObject = domainObjectFactory.createXpsObject(metafieldIdObjectMap);
    return newXpsObject;
  }

  private void updateWorkInstructionQueue(@NotNull XpsObject inXpsObject) {
    // The entry is removed and re-added so the unit index follows a changed unit key. A WE update
    // keeps the unit key already stored.
    final WiAndWe oldValues = _workInstructionQueue.remove(inXpsObject);
    final WiAndWe newValues;
    if (inXpsObject.getTableId() == 32) {
      newValues = new WiAndWe(inXpsObject, oldValues._weXpsObject, getUnitCacheKey(inXpsObject));
    } else {
      newValues = new WiAndWe(oldValues._wiXpsObject, inXpsObject, oldValues._unitKey);
    }
    _workInstructionQueue.add(newValues);
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("Updated queued entire %s -> %s waiting for %s", oldValues._wiXpsObject, newValues._wiXpsObject, newValues._unitKey));
    }
  }

  private String getUnitCacheKey(XpsObject inWiXpsObject) {
    final Map<MetafieldId, Object> wiValues = readValues(inWiXpsObject);

    // A non-zero container gkey makes the WI wait for its container; otherwise it waits for its
    // tbdUnit.
    if (!Long.valueOf(0).equals(wiValues.get(WorkInstructionBizMetafield.CONTAINER_GKEY))) {
      return XpsKeyFactory.createXpsObjectKey(34, (Long) wiValues.get(WorkInstructionBizMetafield.CONTAINER_GKEY));
    } else {
      return XpsKeyFactory.createXpsObjectKey(103, (Long) wiValues.get(WorkInstructionBizMetafield.TBD_GKEY));
    }
  }

  @NotNull
  public List<IXpsObjectMetadata> delete(@NotNull XpsObjectMetadata inXpsObjectMD) {
    // Delete and garbage collection share this lock. Insert and update do not take it.
    synchronized (_syncDeleteQueueLock) {
      // handle split object still waiting in the insert queue
      if (isSplitObject(inXpsObjectMD) && _insertQueue.contains(inXpsObjectMD)) {
        _insertQueue.remove(inXpsObjectMD);
        return Collections.emptyList();
      }

      // handle Job still waiting for its unit
      if (isJob(inXpsObjectMD) && _workInstructionQueue.contains(inXpsObjectMD)) {
        removeWIandWE(inXpsObjectMD);
        return Collections.emptyList();
      }

      // look for domain object to be deleted
      final IDomainObject domainObject = lookupDomainObject(inXpsObjectMD);
      if (domainObject == null) {
        LOGGER.error(String.format("Trying to delete %s which does not exist in ECN4 domain model", inXpsObjectMD));
        return Collections.emptyList();
      }

      // handle job being dispatched
      if (isJob(inXpsObjectMD)) {
        if (32 == inXpsObjectMD.getTableId()) {
          final WorkInstruction workInstruction = (WorkInstruction) domainObject;
          // The delete is deferred only while the job is dispatched to a CHE that is an ASC and is
          // not ignored by ECN4. garbageCollectDeleteQueue releases it once it is no longer
          // dispatched.
          if (workInstruction.isDispatched() && isDispatchedToECN4Che(workInstruction)) {
            LOGGER.warn(String.format("Defer a delete of dispatched WI %s", inXpsObjectMD));
            _deleteQueue.add(inXpsObjectMD);
            return Collections.emptyList();
          }
        } else {
          final WorkExecution workExecution = (WorkExecution) domainObject;
          if (workExecution.getEcStateDispatch() && isDispatchedToECN4Che(workExecution)) {
            LOGGER.warn(String.format("Defer a delete of dispatched WE %s", inXpsObjectMD));
            _deleteQueue.add(inXpsObjectMD);
            return Collections.emptyList();
          }
        }
      }

      // handle split object waiting for the delete of its other part
      if (isSplitObject(inXpsObjectMD) && !_deleteQueue.containsOther(inXpsObjectMD)) {
        // A dispatched job that was deferred above also ends up in this queue, and garbage
        // collection later picks it up from here.
        _deleteQueue.add(inXpsObjectMD);
        return Collections.emptyList();
      }

      // handle unit still referenced by WIs
      if (isUnit(inXpsObjectMD) && !listAllReferencingWIs(inXpsObjectMD).isEmpty()) {
        LOGGER.warn(String.format("Unit is still referenced; queuing entire %s for delayed deletion", inXpsObjectMD));
        // By this point both halves are known to be queued for deletion, because the split-object
        // check above returned early otherwise. The container is always added before its container
        // position.
        if (isComponent(inXpsObjectMD)) {
          _unitQueue.add(_deleteQueue.removeOther(inXpsObjectMD), inXpsObjectMD);
        } else if (isComponentParent(inXpsObjectMD)) {
          _unitQueue.add(inXpsObjectMD, _deleteQueue.removeOther(inXpsObjectMD));
        } else {
          _unitQueue.add(inXpsObjectMD);
        }
        return Collections.emptyList();
      }

      // at this stage, the deletion is allowed so construct list of object to be deleted

      final List<IXpsObjectMetadata> result = new ArrayList<>();
      // Deletes forward the parent first and the component second, which is the reverse of the
      // order insert uses.
      if (isComponent(inXpsObjectMD)) {
        result.add(_deleteQueue.removeOther(inXpsObjectMD));
        result.add(inXpsObjectMD);
      } else if (isComponentParent(inXpsObjectMD)) {
        result.add(inXpsObjectMD);
        result.add(_deleteQueue.removeOther(inXpsObjectMD));
      } else {
        result.add(inXpsObjectMD);
      }
      // also if Job then include formerly delayed Units for deletion
      if (isJob(inXpsObjectMD)) {
        // Only a job delete can release units that were delayed because WIs still referenced them.
        final Iterator<IXpsObjectMetadata> unitIterator = _unitQueue.iterator();
        while (unitIterator.hasNext()) {
          final IXpsObjectMetadata unit = unitIterator.next();
          final List<WorkInstruction> workInstructions = listAllReferencingWIs(unit);
          // release the unit when no WI references it, or only the one being deleted
          if (workInstructions.size() < 2 && (workInstructions.size() != 1 || workInstructions.get(0).getKey().equals(inXpsObjectMD.getCacheKey()))) {
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug(String.format("Unqueuing %s for deletion", unit));
            }
            unitIterator.remove();
            result.add(unit);
            // Assumes that the element after a container in the unit queue is its container
            // position. add(parent, component) inserts them one after the other, and the
            // LinkedHashSet keeps that order.
            if (unit.getTableId() == 34) {
              final IXpsObjectMetadata containerPosition = unitIterator.next();
              unitIterator.remove();
              result.add(containerPosition);
            }
          }
        }
      }

      return result;
    }
  }

  private boolean isDispatchedToECN4Che(WorkInstruction inWorkInstruction) {
    final WorkExecution workExecution = inWorkInstruction.getWorkExecution();
    return isDispatchedToECN4Che(workExecution);
  }

  private boolean isDispatchedToECN4Che(WorkExecution inWorkExecution) {
    // The CHE work assignment takes precedence over the ITV one.
    final WorkAssignment workAssignment = inWorkExecution.getCheWorkAssignment() != null ? inWorkExecution.getCheWorkAssignment() : inWorkExecution.getItvWorkAssignment();
    if (workAssignment == null) {
      // A dispatched job without a work assignment is not deferred.
      LOGGER.error(String.format("%s should be dispatched but has no work assignment",inWorkExecution.toLogString()));
      return false;
    }
    final Che che = workAssignment.getChe();
    if (CheKind.isCheIgnoredByEcn4(che.getCheKind(), _context) || !CheKind.ASC.equals(che.getCheKindEnum())) {
      // Allow delete for WI/WE not dispatched to an ECN4 ASC
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Allowing delete of %s because it is not dispatched to ECN4 che or che kind isn't ASC", inWorkExecution.toLogString()));
      }
      return false;
    }
    return true;
  }

  /**
   * This method garbage collects deferred job deletes that are no longer dispatched
   *
   * @param inBatchSize the max garbage collection to be done in one shot.
   * @return the list of deleted xps object
   */
  @NotNull
  public List<IXpsObjectMetadata> garbageCollectDeleteQueue(final int inBatchSize) {
    synchronized (_syncDeleteQueueLock) {
      // Doubled because each job is a WI/WE pair with two delete-queue entries. For example, a
      // batch size of 5 allows 10 entries. A batch size above Integer.MAX_VALUE / 2 overflows to a
      // negative number, and an empty list is returned.
      final int actualBatchSize = inBatchSize * 2;
      int countGC = 0;

      if (actualBatchSize <= 0) {
        return Collections.emptyList();
      }
      final List<IXpsObjectMetadata> result = new ArrayList<>();
      final Collection<XpsObjectMetadata> xpsObjectMetadatas = _deleteQueue.getQueue().values();
      for (final XpsObjectMetadata xpsObjectMD : xpsObjectMetadatas) {
        // Only jobs are collected here. An entry is skipped while its object is still waiting to
        // be inserted or waiting for a unit, or while its other half has not been queued for
        // deletion yet.
        if (!isJob(xpsObjectMD)
                || (isSplitObject(xpsObjectMD) && _insertQueue.contains(xpsObjectMD))
                || (isJob(xpsObjectMD) && _workInstructionQueue.contains(xpsObjectMD))
                || (isSplitObject(xpsObjectMD) && !_deleteQueue.containsOther(xpsObjectMD))) {
          continue;
        }

        // handle job being dispatched
        final IDomainObject domainObject = lookupDomainObject(xpsObjectMD);
        // An entry whose domain object is already gone stays in the queue.
        if (domainObject == null) {
          continue;
        }

        if (isJob(xpsObjectMD)) {
          if (32 == xpsObjectMD.getTableId()) {
            final WorkInstruction workInstruction = (WorkInstruction) domainObject;
            // At this point any dispatched state keeps the entry queued, whatever CHE kind it is
            // assigned to.
            if (workInstruction.isDispatched()) {
              continue;
            }
          } else {
            final WorkExecution workExecution = (WorkExecution) domainObject;
            if (workExecution.getEcStateDispatch()) {
              continue;
            }
          }
        }

        // Once the batch is full, an entry is still taken if its other half is already in the
        // result, so a WI/WE pair is never split across runs.
        if (countGC >= actualBatchSize && !result.contains(_deleteQueue.peekOther(xpsObjectMD))) {
          continue;
        }
        result.add(xpsObjectMD);
        countGC++;
      }
      // Entries are removed only after the loop, so the map view being iterated is not modified
      // during iteration.
      for (final IXpsObjectMetadata xpsObjectMD : result) {
        _deleteQueue.remove(xpsObjectMD);
      }
      return result;
    }

  }

  private List<WorkInstruction> listAllReferencingWIs(@NotNull final IXpsObjectMetadata inXpsObjectMD) {
    // The bundle is looked up only to fail early when it is missing.
    final IBundle<WorkInstruction> wiMapper = (IBundle<WorkInstruction>) _context.getBundleManager().getBundleByTableId(32);
    if (wiMapper == null) {
      throw new IllegalStateException("Required bundle missing for WorkInstruction");
    }

    final IDomainObject domainObject = lookupDomainObject(inXpsObjectMD);
    if (domainObject == null) {
      // A unit that has no domain object throws an exception rather than returning an empty list.
      throw new IllegalStateException("Can't get domain object for " + XpsDbManagerId.getTableName(inXpsObjectMD.getTableId()));
    }
    final Long unitKey = domainObject.getKey();

    // Get WIs that are dependent on this unit key
    final WorkInstructionByUnitIndexer indexer = (WorkInstructionByUnitIndexer) _context.getIndexer("WorkInstructionByUnit");
    final List<WorkInstruction> referencingWI = indexer.getDomainObjects(unitKey);
    return referencingWI;
  }

  private void removeWIandWE(@NotNull IXpsObjectMetadata inXpsObjectMD) {
    // Calling removeOther on the WI drops the queued WE, and calling it on the WE drops the queued
    // WI. Both share one cache key.
    final WiAndWe wiAndWe = _workInstructionQueue.remove(inXpsObjectMD);
    _deleteQueue.removeOther(wiAndWe._wiXpsObject);
    _deleteQueue.removeOther(wiAndWe._weXpsObject);
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("Unqueued entire %s from all queues", wiAndWe._wiXpsObject));
    }
  }

  private boolean isSplitObject(@NotNull final IXpsObjectMetadata inXpsObjectMD) {
    return isComponent(inXpsObjectMD) || isComponentParent(inXpsObjectMD);
  }

  private boolean isComponentParent(@NotNull IXpsObjectMetadata inXpsObjectMD) {
    return COMPONENT_PARENT.contains(inXpsObjectMD.getTableId());
  }

  private boolean isComponent(@NotNull IXpsObjectMetadata inXpsObjectMD) {
    return COMPONENT.contains(inXpsObjectMD.getTableId());
  }

  private boolean isUnit(@NotNull IXpsObjectMetadata inXpsObjectMD) {
    return UNITS.contains(inXpsObjectMD.getTableId());
  }

  private boolean isJob(@NotNull IXpsObjectMetadata inXpsObjectMD) {
    return JOBS.contains(inXpsObjectMD.getTableId());
  }

  private boolean isTBDUnit(@NotNull IXpsObjectMetadata inXpsObjectMD) {
    return 103 == inXpsObjectMD.getTableId();
  }

  private boolean isContainer(@NotNull IXpsObjectMetadata inXpsObjectMD) {
    return 34 == inXpsObjectMD.getTableId();
  }

  private boolean isContainerPosition(@NotNull IXpsObjectMetadata inXpsObjectMD) {
    return 100 == inXpsObjectMD.getTableId();
  }

  private boolean isWorkShift(@NotNull IXpsObjectMetadata inXpsObjectMD) {
    return 25 == inXpsObjectMD.getTableId();
  }

  @Nullable
  private <T extends IDomainObject> T lookupDomainObject(@NotNull IXpsObjectMetadata inXpsObjectMD) {
    final IDomainObjectMapper<T> mapper = getDomainObjectMapper(inXpsObjectMD);
    final T domainObject = mapper.getByKey(inXpsObjectMD.getCacheKey());
    return domainObject;
  }

  @NotNull
  private <T extends IDomainObject> Map<MetafieldId, Object> readValues(@NotNull XpsObject inXpsObject) {
    final IBundle<T> bundle = getBundle(inXpsObject);
    final IDomainObjectFactory<T> factory = bundle.getFactory();
    return factory.createValues(inXpsObject);
  }


  @NotNull
  private <T extends IDomainObject> IDomainObjectMapper<T> getDomainObjectMapper(@NotNull IXpsObjectMetadata inXpsObjectMD) {
    final IBundle<T> bundle = getBundle(inXpsObjectMD);
    final IDomainObjectMapper<T> mapper = bundle.getMapper(_context);
    return mapper;
  }

  @NotNull
  private <T extends IDomainObject> IBundle<T> getBundle(@NotNull IXpsObjectMetadata inXpsObjectMD) {
    final IBundleManager bundleManager = _context.getBundleManager();
    final IBundle<T> bundle = (IBundle<T>) (IBundle) bundleManager.getBundleByTableId(inXpsObjectMD.getTableId());
    return bundle;
  }

  public void updateDomainObjectReferences(@NotNull final IEcn4Context inEcn4Context) {
    AbstractAction<Void> updateAction = new AbstractWriteAction<Void>(inEcn4Context) {

      @Override
      protected void run(@NotNull ActionResult<Void> inResult) {
        final ITaskQueue taskQueue = new TaskQueue(inEcn4Context, false);

        taskQueue.add(new ITask() {
          @Override
          public void execute(@NotNull IEcn4Context inContext) {
            // The bundle is looked up only to fail early when it is missing.
            IBundle<WorkAssignment> waMapper = (IBundle<WorkAssignment>) _context.getBundleManager().getBundleByTableId(109);

            if (waMapper == null) {
              throw new IllegalStateException("Required bundle missing for WorkAssignment");
            }

            final WorkAssignmentByCheIndexer indexer = (WorkAssignmentByCheIndexer) _context.getIndexer("WorkAssignmentByCheIndexer");
            final List<WorkAssignment> workAssignmentList = indexer.getAllDomainObjects();

            for (WorkAssignment workAssigment : workAssignmentList) {
              workAssigment.updateCompletionData(inContext);
              if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("Updated CompletionData for %s", workAssigment.toLogString()));
              }
            }
          }
        });
        taskQueue.process();
      }

    };
    // Any exception raised inside the action is rethrown here.
    final ActionResult<Void> actionResult = updateAction.execute();
    actionResult.throwExceptionIfExists();
  }
  // Diagnostic / Debugging operations
  // ------------------------

  @NotNull
  public Map<String, XpsObject> getInsertQueue() {
    return _insertQueue.getQueue();
  }

  @NotNull
  public Map<String, XpsObjectMetadata> getDeleteQueue() {
    return _deleteQueue.getQueue();
  }

  @NotNull
  public Map<Long, WiAndWe> getWorkInstructionQueue() {
    return _workInstructionQueue.getWIQueue();
  }

  @NotNull
  public Set<IXpsObjectMetadata> getUnitQueue() {
    return _unitQueue.getQueue();
  }

  @NotNull
  public DomainModelStatistics statistics() {
    return _domainModelStatistics;
  }

  public void log() {
    if (LOGGER.isInfoEnabled()) {
      LOGGER.info(_insertQueue.toString());
      LOGGER.info(_workInstructionQueue.toString());
    }
  }


  /**
   * A queue that can store 2 parts objects (a parent and a child) for delayed processing - the 2 parts are normally part of the same object but come from XPS in 2 different XPS objects
   *
   * @param <T> the kind
   */
  private static class SplitObjectQueue<T extends IXpsObjectMetadata> {

    /**
     * @param inOperation the operation that take place for that queue, display in log
     */
    private SplitObjectQueue(@NotNull final String inOperation) {
      _operation = inOperation;
    }

    /**
     * @param inXpsObjectMD the part of the split object
     * @return true if this part of the object is present otherwise false
     */
    public boolean contains(@NotNull final IXpsObjectMetadata inXpsObjectMD) {
      return _queue.containsKey(inXpsObjectMD.getCacheMapKey());
    }

    /**
     * @param inXpsObjectMD the part of the split object
     * @return true if the other part of the object is present otherwise false
     */
    private boolean containsOther(@NotNull final IXpsObjectMetadata inXpsObjectMD) {
      return _queue.containsKey(createOtherXpsObjectKey(inXpsObjectMD));
    }

    /**
     * @param inXpsObjectMD the other part of the split object
     * @return the T part of the split object
     */
    @NotNull
    private T peekOther(@NotNull final IXpsObjectMetadata inXpsObjectMD) {
      return _queue.get(createOtherXpsObjectKey(inXpsObjectMD));
    }

    /**
     * @param inXpsObject the xpsObject to add to the queue
     */
    private void add(@NotNull T inXpsObject) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Queued partial %s for later %s", inXpsObject, _operation));
      }
      _queue.put(inXpsObject.getCacheMapKey(), inXpsObject);
    }

    public void replace(@NotNull T inXpsObject) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Updated partial %s for later %s", inXpsObject, _operation));
      }
      _queue.put(inXpsObject.getCacheMapKey(), inXpsObject);
    }

    /**
     * @param inXpsObjectMD xps object metadata  to identify the xps object in the queue
     * @return the xpsobject registered in the queue with the given metadata
     */
    @NotNull
    private T remove(@NotNull IXpsObjectMetadata inXpsObjectMD) {
      final T xpsObject = _queue.remove(inXpsObjectMD.getCacheMapKey());
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Unqueued now partial %s for %s", xpsObject, _operation));
      }
      return xpsObject;
    }

    /**
     * @param inXpsObjectMD the xps object metadata of one part
     * @return the other part registered in the queue, after removal
     */
    @NotNull
    private T removeOther(@NotNull final IXpsObjectMetadata inXpsObjectMD) {
      final T xpsObject = _queue.remove(createOtherXpsObjectKey(inXpsObjectMD));
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Unqueued now entire %s for %s", xpsObject, _operation));
      }
      return xpsObject;
    }

    /**
     * @return the map of T domain object waiting for its other part
     */
    @NotNull
    private Map<String, T> getQueue() {
      // This is a read-only live view that reflects later queue changes.
      return Collections.unmodifiableMap(_queue);
    }

    /**
     * @param inXpsObjectMD see name
     * @return the queue internal arbitrary key
     */
    @NotNull
    private static String createOtherXpsObjectKey(@NotNull final IXpsObjectMetadata inXpsObjectMD) {
      // Both halves of a split object share one cache key and differ only in table id.
      final int tableIdOfOtherHalf = getTableForOtherXpsObject(inXpsObjectMD);
      return XpsKeyFactory.createXpsObjectKey(tableIdOfOtherHalf, inXpsObjectMD.getCacheKey());
    }

    private static int getTableForOtherXpsObject(IXpsObjectMetadata inXpsObjectMD) {
      int tableIdOfOtherHalf;
      switch (inXpsObjectMD.getTableId()) {
        case 34:
          tableIdOfOtherHalf = 100;
          break;
        case 100:
          tableIdOfOtherHalf = 34;
          break;
        case 32:
          tableIdOfOtherHalf = 108;
          break;
        case 108:
          tableIdOfOtherHalf = 32;
          break;
        case 107:
          tableIdOfOtherHalf = 11;
          break;
        case 11:
          tableIdOfOtherHalf = 107;
          break;
        default:
          // A table without a partner maps to itself, so its "other" key is its own key.
          tableIdOfOtherHalf = inXpsObjectMD.getTableId();
          break;
      }
      return tableIdOfOtherHalf;
    }

    @Override
    @NotNull
    public String toString() {
      if (_queue.isEmpty()) {
        return "No incomplete domain object";
      } else {
        final StringBuilder sb = new StringBuilder();
        sb.append(_queue.size()).append(" incomplete domain objects: ");
        for (final T xpsObject : _queue.values()) {
          sb.append(xpsObject.toString()).append(",");
        }
        if (sb.length() > 0) {
          sb.setLength(sb.length() - ",".length());
        }
        return sb.toString();
      }
    }

    @NotNull
    private final Map<String, T> _queue = Collections.synchronizedMap(new HashMap<>());
    @NotNull
    private final String _operation;
  }

  /**
   * An object identifying a WI waiting for a unit and the WE partner.
   */
  public static class WiAndWe {
    WiAndWe(@NotNull XpsObject inWiXpsObject,
            @NotNull XpsObject inWeXpsObject,
            @NotNull String inUnitKey) {
      _weXpsObject = inWeXpsObject;
      _wiXpsObject = inWiXpsObject;
      _unitKey = inUnitKey;
    }

    @NotNull
    final XpsObject _wiXpsObject;
    @NotNull
    final XpsObject _weXpsObject;
    @NotNull
    final String _unitKey; // cache key of the unit the WI is waiting for

    @Override
    public String toString() {
      return _wiXpsObject + " -> " + _unitKey;
    }
  }

  /**
   * A queue of WiAndWe - WorkInstruction/WorkExecution pairs waiting for their unit.
   */
  private static class WorkInstructionQueue {
    private WorkInstructionQueue() {
      _wiQueue = Collections.synchronizedMap(new HashMap<Long, WiAndWe>());
      _wiIndex = HashMultimap.create();
    }

    /**
     * @param inXpsObjectMD the Work instruction metadata to test
     * @return true if the given WI metadata is waiting in the queue
     */
    private boolean contains(@NotNull IXpsObjectMetadata inXpsObjectMD) {
      // Works for a WI or its WE, since both share the WI's cache key.
      return _wiQueue.containsKey(inXpsObjectMD.getCacheKey());
    }

    /**
     * @param inWiAndWe a wiandwe to add to the queue
     */
    private void add(@NotNull WiAndWe inWiAndWe) {
      _wiQueue.put(inWiAndWe._wiXpsObject.getCacheKey(), inWiAndWe);
      _wiIndex.put(inWiAndWe._unitKey, inWiAndWe._wiXpsObject.getCacheKey());
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Queued entire %s waiting for unit %s", inWiAndWe._wiXpsObject, inWiAndWe._unitKey));
      }
    }

    /**
     * @param inXpsObjectMD the WI Metadata of the WI to pick
     * @return the WiAndWe object matching the given WI metadata, after removal from the queue
     */
    @NotNull
    private WiAndWe remove(@NotNull IXpsObjectMetadata inXpsObjectMD) {
      // Callers check contains first. For a key that is absent, oldValues would be null.
      final WiAndWe oldValues = _wiQueue.remove(inXpsObjectMD.getCacheKey());
      _wiIndex.remove(oldValues._unitKey, oldValues._wiXpsObject.getCacheKey());
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Unqueued entire %s waiting for unit %s", oldValues._wiXpsObject, oldValues._unitKey));
      }
      return oldValues;
    }

    /**
     * @param inXpsObjectMD the Unit metadata from which to remove WiAndWe
     * @return the WE and WI xps objects that were waiting for the unit corresponding to the given unit metadata.
     */
    @NotNull
    private List<XpsObject> removeAll(@NotNull final IXpsObjectMetadata inXpsObjectMD) {
      final String unitKey = getUnitXpsObjectKey(inXpsObjectMD);
      // Removes and returns every WI key waiting for this unit. A container position is looked up
      // under its container's key.
      final Set<Long> wiKeys = _wiIndex.removeAll(unitKey);
      if (wiKeys.isEmpty()) {
        return Collections.emptyList();
      }

      final List<XpsObject> matches = new ArrayList<>();
      for (final Long wiKey : wiKeys) {
        final WiAndWe wiAndWe = _wiQueue.remove(wiKey);
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("Unqueued entire %s waiting for %s", wiAndWe._wiXpsObject, unitKey));
        }
        // WE first, then the WI
        matches.add(wiAndWe._weXpsObject);
        matches.add(wiAndWe._wiXpsObject);
      }
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Unqueued %d complete work instructions waiting for unit %s", matches.size() / 2, unitKey));
      }
      return matches;
    }

    /**
     * @param inXpsObjectMD any unit
     * @return the XpsObject key of the parent unit (i.e when a containerpos is given, the parent/container object key is returned
     */
    @NotNull
    private static String getUnitXpsObjectKey(@NotNull IXpsObjectMetadata inXpsObjectMD) {
      // if a container position, we use the parent's key as the unitKey
      return XpsKeyFactory.createXpsObjectKey(inXpsObjectMD.getTableId() == 100 ? 34 : inXpsObjectMD.getTableId(), inXpsObjectMD.getCacheKey());
    }

    @NotNull
    private Map<Long, WiAndWe> getWIQueue() {
      return Collections.unmodifiableMap(_wiQueue);
    }

    @Override
    @NotNull
    public String toString() {
      if (_wiQueue.isEmpty()) {
        return "No work instruction waiting for unit";
      } else {
        final StringBuilder sb = new StringBuilder();
        sb.append(_wiQueue.size()).append(" work instructions waiting for units: ");
        for (WiAndWe wiAndWe : _wiQueue.values()) {
          sb.append(wiAndWe.toString()).append(",");
        }
        if (sb.length() > 0) {
          sb.setLength(sb.length() - ",".length());
        }
        return sb.toString();
      }
    }

    // WI cache key to its queued WI/WE pair
    @NotNull
    private final Map<Long, WiAndWe> _wiQueue;
    // unit cache key to the cache keys of the WIs waiting for it
    @NotNull
    private final SetMultimap<String, Long> _wiIndex;
  }

  // guards the delete queue between delete and garbage collection
  private final Object _syncDeleteQueueLock = new Object();
  // Members
  // ------------------------
  // Queues to manage delayed operations (insert, delete, WI)
  @NotNull
  private final SplitObjectQueue<XpsObject> _insertQueue = new SplitObjectQueue<>("insertion");
  @NotNull
  private final SplitObjectQueue<XpsObjectMetadata> _deleteQueue = new SplitObjectQueue<>("deletion");
  @NotNull
  private final WorkInstructionQueue _workInstructionQueue = new WorkInstructionQueue();
  @NotNull
  private final UnitQueue _unitQueue = new UnitQueue();

  /**
   * Queue of units whose deletion is delayed while work instructions still reference them.
   */
  private static class UnitQueue {

    /**
     * @return the set of queued units
     */
    @NotNull
    private Set<IXpsObjectMetadata> getQueue() {
      return Collections.unmodifiableSet(_queue);
    }

    /**
     * Add parts of a split object (currently always container and containerposition) in the queue. Both part are supposed to be immediately consecutive in the queue but this is not mandatory
     *
     * @param inParentXpsObjectMD   the container metadata
     * @param inComponentXpsObjectMD the containerposition metadata
     */
    private void add(@NotNull IXpsObjectMetadata inParentXpsObjectMD, @NotNull IXpsObjectMetadata inComponentXpsObjectMD) {
      // These checks run only when assertions are enabled.
      assert 34 == inParentXpsObjectMD.getTableId() : "1st parameter must be a container";

      assert 100 == inComponentXpsObjectMD.getTableId() : "2nd parameter must be a container position";
      _queue.add(inParentXpsObjectMD);
      _queue.add(inComponentXpsObjectMD);
    }

    /**
     * Add a tbdUnit to the queue.
     *
     * @param inXpsObjectMD  the tbdUnit metadata
     */
    private void add(@NotNull IXpsObjectMetadata inXpsObjectMD) {
      assert 103 == inXpsObjectMD.getTableId() : "parameter must be a tbdunit";
      _queue.add(inXpsObjectMD);
    }

    /**
     * @return the Iterator to walk through the queue
     */
    @NotNull
    private Iterator<IXpsObjectMetadata> iterator() {
      return _queue.iterator();
    }

    @NotNull
    private final Set<IXpsObjectMetadata> _queue = Collections.synchronizedSet(new LinkedHashSet<IXpsObjectMetadata>());
  }

  /**
   * Paired with COMPONENT_PARENT through getTableForOtherXpsObject: 100 with 34, 107 with 11, and
   * 108 with 32.
   */
  private static final Set<Integer> COMPONENT = new HashSet<>(Arrays.asList(100, 107, 108));
  @NotNull
  private static final Set<Integer> COMPONENT_PARENT = new HashSet<>(Arrays.asList(34, 11, 32));
  /**
   * Both job tables are also split objects, so every job has a partner in the split queues.
   */
  private static final Set<Integer> JOBS = new HashSet<>(Arrays.asList(32, 108));
  @NotNull
  private static final Set<Integer> UNITS = new HashSet<>(Arrays.asList(103, 34, 100));
  private final IEcn4Context _context;
  @NotNull
  private final DomainModelStatistics _domainModelStatistics;

  private static final Logger LOGGER = Logger.getLogger(DomainModelGate.class);

}
