/*
 * Maps each work instruction to the key of its work execution, so the inherited index can look up
 * instructions by execution key. Instructions whose execution has move stage COMPLETE get an empty
 * key set and are left out of the index. The Builder creates an instance from a context. The
 * constructor hands the shared static extractor to the Indexer superclass, and getMapper supplies
 * the work instruction mapper from that same context.
 */
package com.talbero.ecn4.memory.impl;

import com.google.common.collect.ImmutableSet;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.mapper.api.IDomainObjectMapper;
import com.talbero.ecn4.memory.api.IIndexKeyExtractor;
import com.talbero.ecn4.memory.api.IIndexer;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Indexer for {@link WorkInstruction}s that builds an index of them by their {@link WorkExecution} directly.
 *
 */
public class WorkInstructionByWorkExecutionIndexer extends Indexer<WorkInstruction, Long> {
  
  public static final String NAME = "WorkInstructionByWorkExecution";

	/**
	 * One stateless extractor instance is shared by every indexer of this type.
	 */
	private static final IIndexKeyExtractor<WorkInstruction, Long> INDEX_KEY_EXTRACTOR =
			new IIndexKeyExtractor<WorkInstruction, Long>() {
				@Override
				@NotNull
				public Set<Long> getKey(@NotNull final WorkInstruction inDomainObject) {
          // do not index work instructions whose work execution is COMPLETE, otherwise index it
          WorkExecutionMoveStage moveStage = inDomainObject.getWorkExecution().getMoveStageEnum();
          // Calling equals on the constant tolerates a null stage, so an execution with no move
          // stage is treated as not complete and still gets indexed.
          if (WorkExecutionMoveStage.COMPLETE.equals(moveStage)) {
            return ImmutableSet.of();
          }
          // Each indexed instruction gets exactly one key; for example, an instruction whose
          // execution key is 1001 yields {1001}.
          return ImmutableSet.of(inDomainObject.getWorkExecution().getKey());
				}
			};

	public static class Builder implements IIndexerBuilder {

		@Override
		public IIndexer build(@NotNull final IEcn4Context inContext) {
			return new WorkInstructionByWorkExecutionIndexer(inContext);
		}
	}

	public WorkInstructionByWorkExecutionIndexer(@NotNull final IEcn4Context inContext) {
		super(INDEX_KEY_EXTRACTOR, inContext);
	}

	@Override
	@NotNull
	public IDomainObjectMapper<WorkInstruction> getMapper(@NotNull final IEcn4Context inContext) {
		return inContext.getWorkInstructionMapper();
	}



	@NotNull
	@Override
	public String getName() {
		return NAME;
	}

	@Override
	@NotNull
	public String describe() {
		return "updates the index of work assignment by work execution";
	}
}
