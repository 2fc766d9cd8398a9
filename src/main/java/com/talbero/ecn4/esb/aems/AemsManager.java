/*
 * Runs the ASC service as a holder of four swappable components: a status observer, an order
 * processor, an inventory synchronizer and a CHE operations factory. Each field is read and
 * replaced under its own lock object. Service start initialises three of these components,
 * attaches a domain-model listener and then pushes the current CHEs and the yard model to the
 * observer. Service stop detaches the listener before tearing down whichever components report
 * themselves initialised. Submitted jobs are forwarded to the order processor.
 */
package com.talbero.ecn4.esb.aems;

import com.talbero.ecn4.AbstractService;
import com.talbero.ecn4.Ecn4Context;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.esb.api.IAscManager;
import com.talbero.ecn4.esb.api.ICheOperationsFactory;
import com.talbero.ecn4.esb.api.IInventorySynchronizer;
import com.talbero.ecn4.esb.api.IOrderProcessor;
import com.talbero.ecn4.esb.api.IStatusObserver;
import com.talbero.ecn4.memory.impl.AemsObserverDomainModelListener;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;

import java.util.List;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.jetbrains.annotations.NotNull;

@ThreadSafe
public final class AemsManager extends AbstractService implements IAscManager {
    @GuardedBy ( "LOCK_ASC_SYNCHRONIZER" )
    @NotNull
    private IInventorySynchronizer _inventorySynchronizer;
    @GuardedBy ( "LOCK_ASC_OBSERVER" )
    @NotNull
    private IStatusObserver _statusObserver;
    @GuardedBy ( "LOCK_ASC_NOTIFIER" )
    @NotNull
    private IOrderProcessor _orderProcessor;
    @GuardedBy ( "LOCK_ASC_OPERATIONS" )
    @NotNull
    private ICheOperationsFactory _cheOperationsFactory;

    /*===================== State synchronization Objects ======================*/
    private final Object LOCK_ASC_SYNCHRONIZER = new Object();
    /**
     * Each component has its own monitor, so swapping or reading one never waits on another; no
     * method here holds two of these locks at once.
     */
    private final Object LOCK_ASC_OBSERVER = new Object();
    private final Object LOCK_ASC_NOTIFIER = new Object();
    private final Object LOCK_ASC_OPERATIONS = new Object();

    private final AemsObserverDomainModelListener _aemsObserverDomainModelListener;

    private final Ecn4Context _context;

    /**
     * Package-private, so instances come from builders in this package. The listener is created
     * here but stays detached until initService runs.
     */
    AemsManager( @NotNull Ecn4Context inContext,
                         @NotNull IStatusObserver inStatusObserver,
                         @NotNull IOrderProcessor inOrderProcessor,
                         @NotNull IInventorySynchronizer inSynchronizer,
                         @NotNull ICheOperationsFactory inOperationsFactory) {
        _context = inContext;
        _statusObserver = inStatusObserver;
        _orderProcessor = inOrderProcessor;
        _inventorySynchronizer = inSynchronizer;
        _cheOperationsFactory = inOperationsFactory;
        _aemsObserverDomainModelListener = new AemsObserverDomainModelListener( inContext );
    }

    /**
     * Initialises components in the order observer, order processor, synchronizer, each under its
     * own lock, and only then attaches the listener. The CHE operations factory gets no init call
     * here.
     */
    @Override
    protected void initService() {
        synchronized ( LOCK_ASC_OBSERVER ) {
            _statusObserver.init();
        }
        synchronized ( LOCK_ASC_NOTIFIER ) {
            _orderProcessor.init();
        }
        synchronized ( LOCK_ASC_SYNCHRONIZER ) {
            _inventorySynchronizer.init();
        }

        // Attached after the components are initialised and before the initial snapshot is offered
        // to the observer.
        _aemsObserverDomainModelListener.attach();

        // Feed the observer with the current CHEs and the yard model
        AbstractAction<Void> action = new AbstractReadAction<Void>(_context) {
            @Override
            protected void run( ActionResult<Void> inResult ) {
                // Fetches the observer through the context's ASC service and the locked getter
                // rather than the field. The cast throws ClassCastException if that service is not
                // an AemsManager.
                IStatusObserver observer = ((AemsManager) _context.getAscService()).getStatusObserver();
                List<Che> allChes = _context.getCheMapper().getAll();
                observer.offer( allChes );
                IXpsYardModel inDomainModel = _context.getStorageIndexManager().getYardModel();
                // A missing yard model aborts startup, but only after the CHE list has already
                // been offered to the observer.
                if ( inDomainModel == null ) {
                    throw new IllegalStateException( "Unable to observe ASC modules without a yard model" );
                }
                observer.offer( inDomainModel );
            }
        };
        // The result is checked immediately, so an error recorded by the read action propagates
        // out of initService and fails the service start.
        ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
    }

    /**
     * Destroys only components whose isInitialized is true. This lets it run after an initService
     * that failed partway, for example after the observer was initialised but before the
     * synchronizer was.
     */
    @Override
    protected void destroyService() {
        _aemsObserverDomainModelListener.detach();
        synchronized ( LOCK_ASC_NOTIFIER ) {
            if ( _orderProcessor.isInitialized() ) {
                _orderProcessor.destroy();
            }
        }
        synchronized ( LOCK_ASC_OBSERVER ) {
            if ( _statusObserver.isInitialized() ) {
                _statusObserver.destroy();
            }
        }
        synchronized ( LOCK_ASC_SYNCHRONIZER ) {
            if ( _inventorySynchronizer.isInitialized() ) {
                _inventorySynchronizer.destroy();
            }
        }
    }

    @Override
    @NotNull
    public IInventorySynchronizer getInventorySynchronizer() {
        final IInventorySynchronizer inventorySynchronizer;
        // Getters copy the reference under the lock and return it outside the lock. A caller may
        // therefore keep using a component that a concurrent setter has already replaced.
        synchronized ( LOCK_ASC_SYNCHRONIZER ) {
            inventorySynchronizer = _inventorySynchronizer;
        }
        return inventorySynchronizer;
    }

    /**
     * Setters only swap the reference. The new component is not initialised, and the old one is
     * not destroyed.
     */
    @Override
    public void setInventorySynchronizer( @NotNull IInventorySynchronizer inInventorySynchronizer ) {
        synchronized ( LOCK_ASC_SYNCHRONIZER ) {
            _inventorySynchronizer = inInventorySynchronizer;
        }
    }

    @Override
    @NotNull
    public IStatusObserver getStatusObserver() {
        final IStatusObserver statusObserver;
        synchronized ( LOCK_ASC_OBSERVER ) {
            statusObserver = _statusObserver;
        }
        return statusObserver;
    }

    @Override
    public void setStatusObserver( @NotNull IStatusObserver inStatusObserver ) {
        synchronized ( LOCK_ASC_OBSERVER ) {
            _statusObserver = inStatusObserver;
        }
    }

    @Override
    @NotNull
    public IOrderProcessor getOrderProcessor() {
        final IOrderProcessor orderProcessor;
        synchronized ( LOCK_ASC_NOTIFIER ) {
            orderProcessor = _orderProcessor;
        }
        return orderProcessor;
    }

    @Override
    public void setOrderProcessor( @NotNull IOrderProcessor inOrderProcessor ) {
        synchronized ( LOCK_ASC_NOTIFIER ) {
            _orderProcessor = inOrderProcessor;
        }
    }

    @Override
    @NotNull
    public ICheOperationsFactory getCheOperationsFactory() {
        final ICheOperationsFactory cheOperationsFactory;
        synchronized ( LOCK_ASC_OPERATIONS ) {
            cheOperationsFactory = _cheOperationsFactory;
        }
        return cheOperationsFactory;
    }

    @Override
    public void setCheOperationsFactory( @NotNull ICheOperationsFactory inCheOperationsFactory ) {
        synchronized ( LOCK_ASC_OPERATIONS ) {
            _cheOperationsFactory = inCheOperationsFactory;
        }
    }

    /**
     * Forwards straight to the order processor; any Ecn4Exception it raises passes through
     * unchanged.
     */
    @Override
    public void submitJob(@NotNull WorkAssignment inWorkAssignment) throws Ecn4Exception {
        _orderProcessor.submitJob(inWorkAssignment);
    }

    /**
     * Always false, so this service reports no area-status support. isTransferPointEnabled below
     * does the same for transfer points.
     */
    @Override
    public boolean isAreaStatusEnabled() {
        return false;
    }

    @Override
    public boolean isTransferPointEnabled() {
        return false;
    }

}
