/*
 * Removes the promotion of each work instruction that an updater other than ECN4 deletes.
 * domainModelChanged runs on the notifying thread and only queues matching events. A single worker
 * thread, started in the constructor, takes them one at a time and has the registry's default
 * promoter clear the key from every CHE. attach registers with the work instruction mapper, and
 * detach empties the queue, interrupts the worker and unregisters.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.IExtensionManagerRegistry;
import com.talbero.ecn4.extensions.api.IExtensionManager;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IDomainModelEventListener;
import com.talbero.ecn4.memory.impl.DomainModelEvent;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IWorkInstructionPromoter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public final class WorkInstructionPromotionListener implements IDomainModelEventListener, Runnable {
	

	@NotNull
	private final IEcn4Context _context;
	@NotNull
	private final LinkedBlockingQueue<DomainModelEvent> _eventQueue;
	@NotNull
	private final ExecutorService _executorService;
	private static final int LOG_THRESHOLD = 5000;

	/**
	 * Submitting here starts the worker before attach; it blocks on the empty queue until events
	 * arrive.
	 */
	public WorkInstructionPromotionListener(@NotNull IEcn4Context inContext) {
		_context = inContext;
		_eventQueue = new LinkedBlockingQueue<DomainModelEvent>();
		_executorService = Executors.newSingleThreadExecutor();
		_executorService.submit(this);
	}

	@Override
	public void domainModelChanged(@NotNull DomainModelEvent inEvent) {
		IDomainObject domainObject = inEvent.getSource();
		Updater updater = inEvent.getUpdater();

		// Only removals by updaters other than ECN4 whose source is a work instruction are queued,
		// which is what lets the cast in run succeed.
		if (DomainModelEvent.DomainModelEventType.REMOVE.equals(inEvent.getType()) && !Updater.ECN4.equals(updater)) {
			if (domainObject instanceof WorkInstruction) {
				_eventQueue.add(inEvent);

				int eventQueueSize = _eventQueue.size();
				// Logs whenever the size after adding is a positive multiple of LOG_THRESHOLD,
				// such as 5000 or 10000.
				if (LOGGER.isInfoEnabled() && eventQueueSize > 0 && eventQueueSize % LOG_THRESHOLD == 0) {
					LOGGER.info(String.format("Event input queue grows to %d elements", eventQueueSize));
				}

				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace("Event input queue size is " + eventQueueSize);
				}
			}
		}
	}

	@Override
	public void run() {
		while (true) {
			DomainModelEvent event;
			try {
				event = _eventQueue.take();
			} catch (InterruptedException ignored) {
				// An interrupt, such as the one from shutdownNow in detach, discards pending
				// events and ends the worker for good.
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info(String.format("Interrupted while waiting for event; event queue has %d element(s).", _eventQueue.size()));
				}
				_eventQueue.clear();
				return;
			}

			int eventQueueSize = _eventQueue.size();
			// eventQueueSize + 1 is the size before this take: with 5000 queued, the take leaves
			// 4999, and since 5000 % 5000 == 0 it logs "shrinks to 4999".
			if (LOGGER.isInfoEnabled() && (eventQueueSize + 1) % LOG_THRESHOLD == 0) {
				LOGGER.info(String.format("Event input queue shrinks to %d elements", eventQueueSize));
			}

			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("Event input queue size is >%s<", eventQueueSize));
			}

			try {
				IDomainObject domainObject = event.getSource();
				WorkInstruction workInstruction = (WorkInstruction) domainObject;
				IExtensionManagerRegistry registry = _context.getExtensionManagerRegistry();
				IExtensionManager<IWorkInstructionPromoter> workInstructionPromoterManager = registry.getWorkInstructionPromoterManager();
				IWorkInstructionPromoter promoter = workInstructionPromoterManager.getDefault(_context);
				boolean workInstructionPromoted = promoter.isWorkInstructionPromoted(workInstruction);
				if (workInstructionPromoted) {
					promoter.clearPromotedWorkInstruction(workInstruction);
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(String.format("removed promoted %s", workInstruction.toLogString()));
					}
				}
			} catch (Throwable t) {
				// Catching Throwable keeps the loop running, so one failing event does not stop
				// later cleanups.
				LOGGER.error(t, t);
			}
		}
	}

	@Override
	public void attach() {
		_context.getWorkInstructionMapper().addDomainModelListener(this);
	}

	@Override
	public void detach() {
		_eventQueue.clear();
		_executorService.shutdownNow();
		_context.getWorkInstructionMapper().removeDomainModelListener(this);
	}

	@NotNull
	@Override
	public String describe() {
		return "cleans up the work instruction promotion queue";
	}

	private static final Logger LOGGER = Logger.getLogger(WorkInstructionPromotionListener.class);
}
