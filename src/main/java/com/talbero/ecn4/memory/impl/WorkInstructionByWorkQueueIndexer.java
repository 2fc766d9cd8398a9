/*
 * Maps each work instruction to the key of its work queue, so the inherited index can look up
 * instructions by queue. An instruction gets an empty key set in two cases: it has no queue, or
 * its work execution's move stage is COMPLETE. The queue check runs first, so an instruction
 * without a queue returns early and its work execution is never read. The Builder, the constructor
 * and getMapper wire the shared static extractor and the work instruction mapper from the context
 * into the Indexer superclass.
 */
package com.talbero.ecn4.memory.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.mapper.api.IDomainObjectMapper;
import com.talbero.ecn4.memory.api.IIndexKeyExtractor;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkQueue;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Indexer for {@link WorkInstruction}s that builds an index of them by their {@link WorkQueue}s.
 *
 */
public final class WorkInstructionByWorkQueueIndexer extends Indexer<WorkInstruction, Long> {
  
  public static final String NAME = "WorkInstructionByWorkQueue";

	private static final IIndexKeyExtractor<WorkInstruction, Long> INDEX_KEY_EXTRACTOR =
			new IIndexKeyExtractor<WorkInstruction, Long>() {
				@Override
				@NotNull
				public Set<Long> getKey(@NotNull final WorkInstruction inDomainObject) {
					WorkQueue workQueue = inDomainObject.getQueue();

					// If there is no queue there is nothing to key on, so the instruction stays
					// out of the index.
					if (workQueue == null) {
						return Collections.emptySet();
					}

          // do not index work instructions whose work execution is COMPLETE, otherwise index it to queue
          WorkExecutionMoveStage moveStage = inDomainObject.getWorkExecution().getMoveStageEnum();
          // A null move stage does not equal COMPLETE, so that instruction is still indexed to its
          // queue.
          if (WorkExecutionMoveStage.COMPLETE.equals(moveStage)) {
            return Collections.emptySet();
          }

					// An instruction maps to at most one queue key; for example, an instruction on
					// queue 7 yields {7}.
					return Collections.singleton(workQueue.getKey());
				}
			};

	public static class Builder implements IIndexerBuilder {

		@Override
		public WorkInstructionByWorkQueueIndexer build(@NotNull final IEcn4Context inContext) {
			// The build method declares the concrete indexer type as its return type, so callers
			// of the Builder get a WorkInstructionByWorkQueueIndexer without a cast.
			final WorkInstructionByWorkQueueIndexer indexer = new WorkInstructionByWorkQueueIndexer(inContext);

			return indexer;
		}
	}

	public WorkInstructionByWorkQueueIndexer(@NotNull final IEcn4Context inContext) {
		super(INDEX_KEY_EXTRACTOR, inContext);
	}

	@Override
	@NotNull
	public IDomainObjectMapper<WorkInstruction> getMapper(@NotNull final IEcn4Context inContext) {
		return inContext.getWorkInstructionMapper();
	}

	@Override
	@NotNull
	public String getName() {
    return NAME;
	}

	@Override
	@NotNull
	public String describe() {
		return "updates the index of work instruction by work queue";
	}
}
