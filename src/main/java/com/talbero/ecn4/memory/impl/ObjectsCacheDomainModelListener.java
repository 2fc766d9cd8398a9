/*
 * Writes ECN4-made domain-model changes back into a data source, and forwards bento nodes to that
 * same data source unchanged. attach registers the instance with the work assignment, work
 * execution, CHE EC state, container position and EC event mappers, and with the bento publisher;
 * detach removes all of these registrations. For each event whose updater is ECN4, the source
 * object is turned into an XpsObject by its bundle's factory. The object is then given a group id
 * chosen by its table id, marked with the ECN4 originator, and inserted, updated or removed
 * according to the event type. Events from any other updater are only traced.
 */
package com.talbero.ecn4.memory.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.cache.impl.Originators;
import com.talbero.ecn4.datasource.api.IDataSource;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IBentoEventListener;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IBundleManager;
import com.talbero.ecn4.memory.api.IDomainModelEventListener;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.model.impl.ContainerMovement;
import com.talbero.ecn4.model.impl.ContainerMovementFactory;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.EcEvent;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.xpscache.XpsObject;

import net.jcip.annotations.Immutable;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

@Immutable
public final class ObjectsCacheDomainModelListener implements IDomainModelEventListener, IBentoEventListener {

    /**
     * This is the store that receives every insert, update and remove, as well as every forwarded
     * bento node.
     */
    private final IDataSource _dataSource;
    /**
     * Supplies the bundle manager, the mappers and publisher used by attach and detach, and the
     * context needed to compute the group ids of work executions and work assignments.
     */
    private final IEcn4Context _context;

    public ObjectsCacheDomainModelListener(@NotNull IDataSource inDataSource, @NotNull IEcn4Context inEcn4Context) {
        _dataSource = inDataSource;
        _context = inEcn4Context;
    }

    @Override
    public void domainModelChanged(@NotNull DomainModelEvent inEvent) {
        // Events with a different updater are skipped, so changes that did not come from ECN4 are
        // never written back.
        if (!inEvent.getUpdater().equals(Updater.ECN4)) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(inEvent + " is not put back into the cache");
            }
        } else {
            IDomainObject source = inEvent.getSource();
            IBundleManager bundleManager = _context.getBundleManager();
            // The unchecked cast lets the source's concrete class select the bundle whose factory
            // can convert it.
            IBundle<IDomainObject> bundle = bundleManager.getBundleByDomainObjectClass((Class<IDomainObject>) source.getClass());
            // Without a bundle the object cannot be converted, so the error is logged and the
            // event fails with IllegalStateException before anything is written.
            if (bundle == null) {
                LOGGER.error("bundle manager must provide a non-null bundle for " + source);
                throw new IllegalStateException("bundle manager must provide a non-null bundle for " + source);
            }
            IDomainObjectFactory<IDomainObject> factory = bundle.getFactory();
            XpsObject xpsObject = factory.asXpsObject(source);
            // The group id and the originator are set before the switch, so whichever write
            // follows carries both of them. Table ids not handled in updateGroupIdBasedOnComponent
            // keep the group id the factory gave them.
            updateGroupIdBasedOnComponent(source, xpsObject);
            xpsObject.setOriginator(Originators.ECN4);
            DomainModelEvent.DomainModelEventType eventType = inEvent.getType();
            // Any event type other than INSERT, UPDATE or REMOVE reaches no case and is not
            // written.
            switch (eventType) {
                case INSERT:
                    _dataSource.insert(xpsObject);
                    break;
                case UPDATE:
                    _dataSource.update(xpsObject);
                    // container positions also push their pending movement
                    if (xpsObject.getTableId() == 100) {
                        // Relies on table id 100 coming from a ContainerPosition source, the same
                        // assumption updateGroupIdBasedOnComponent makes.
                        ContainerPosition containerPosition = (ContainerPosition) source;
                        ContainerMovement containerMovement = containerPosition.getMovement();
                        if (containerMovement != null) {
                            ContainerMovementFactory containerMovementFactory = new ContainerMovementFactory();
                            XpsObject xpsObjectCntrMovement = containerMovementFactory.asXpsObject(containerMovement);
                            // The movement gets the position's group id, so both updates land in
                            // the same group.
                            xpsObjectCntrMovement.meta().setGroupId(containerPosition.getGroupId());
                            _dataSource.update(xpsObjectCntrMovement);

                            // The movement is cleared after it is sent, so a later update of the
                            // same position does not send it again.
                            containerPosition.setMovement(null);
                        }
                    }
                    break;
                case REMOVE:
                    _dataSource.remove(xpsObject);
                    break;
            }
        }
    }

    /**
     * Chooses the group id by the XpsObject's table id, casting the source to the type each case
     * expects. Table ids not listed here leave the group id unchanged.
     */
    private void updateGroupIdBasedOnComponent(IDomainObject inSource, XpsObject inXpsObject) {
        switch (inXpsObject.getTableId()) {
            case 56:
                long cheID = ((EcEvent) inSource).getCheId();
                // A zero CHE id is replaced by the event's own key. For example, cheId 0 with key
                // 42 gives group 42, while cheId 7 gives group 7.
                long nonZeroCheID = cheID != 0 ? cheID : inSource.getKey();
                inXpsObject.meta().setGroupId(nonZeroCheID);
                break;
            case 100:
                inXpsObject.meta().setGroupId(((ContainerPosition) inSource).getGroupId());
                break;
            case 108:
                WorkExecution workExecution = (WorkExecution) inSource;
                // Work executions and work assignments compute their own group id from the
                // context, and trace logging records which object received which id.
                long workExecutionGroupId = workExecution.getGroupId(_context);
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Setting %s to have group ID %d",
                            workExecution.toLogString(), workExecutionGroupId));
                }
                inXpsObject.meta().setGroupId(workExecutionGroupId);
                break;
            case 109:
                WorkAssignment workAssignment = (WorkAssignment) inSource;
                long workAssignmentGroupId = workAssignment.getGroupId(_context);
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Setting %s to have group ID %d",
                            workAssignment.toLogString(), workAssignmentGroupId));
                }
                inXpsObject.meta().setGroupId(workAssignmentGroupId);
                break;
            case 107:
                // the group id is the object's key divided by 256
                long groupIdKey = inSource.getKey() / 256;
                // This is integer division, so a key of 1000 gives group 3 and any key from 0 to
                // 255 gives group 0.
                inXpsObject.meta().setGroupId(groupIdKey);
                break;
        }
    }

    @Override
    public void attach() {
        // The listener is added to the same five mappers and the publisher that detach removes it
        // from, so the two methods must be kept in step.
        _context.getWorkAssignmentMapper().addDomainModelListener(this);
        _context.getWorkExecutionMapper().addDomainModelListener(this);
        _context.getCheECStateMapper().addDomainModelListener(this);
        _context.getContainerPositionMapper().addDomainModelListener(this);
        _context.getEcEventMapper().addDomainModelListener(this);
        _context.getBentoPublisher().addBentoEventListener(this);
    }

    @Override
    public void detach() {
        // The listener is removed from the mappers and the publisher in the same order attach
        // added it.
        _context.getWorkAssignmentMapper().removeDomainModelListener(this);
        _context.getWorkExecutionMapper().removeDomainModelListener(this);
        _context.getCheECStateMapper().removeDomainModelListener(this);
        _context.getContainerPositionMapper().removeDomainModelListener(this);
        _context.getEcEventMapper().removeDomainModelListener(this);
        _context.getBentoPublisher().removeBentoEventListener(this);
    }

    @NotNull
    @Override
    public String describe() {
        return "updates the Object cache";
    }

    @Override
    public void put(@NotNull BentoNode inBentoNode) {
        // Bento nodes skip the updater filter and the group id logic and go to the data source as
        // they are.
        _dataSource.put(inBentoNode);
    }

    private static final Logger LOGGER = Logger.getLogger(ObjectsCacheDomainModelListener.class);
}
