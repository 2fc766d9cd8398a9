/*
 * Indexes work instructions by the key of their unit, so the unfinished instructions for a unit
 * can be found from its key. The constructor hands the static extractor to the Indexer base class,
 * getMapper selects the work-instruction mapper, and the Builder creates the indexer from a
 * context.
 */
package com.talbero.ecn4.memory.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.mapper.api.IDomainObjectMapper;
import com.talbero.ecn4.memory.api.IIndexKeyExtractor;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * This indexer should contain all work instructions whose work
 * execution has not been completed
 */
public final class WorkInstructionByUnitIndexer extends Indexer<WorkInstruction,Long> {

	public static final String NAME = "WorkInstructionByUnit";

	public WorkInstructionByUnitIndexer(@NotNull IEcn4Context inContext) {
		super(INDEX_KEY_EXTRACTOR,inContext);
	}
	
	@NotNull
	@Override
	public String getName() {
		return NAME;
	}
	
	@NotNull
	@Override
	public IDomainObjectMapper<WorkInstruction> getMapper(@NotNull IEcn4Context inContext) {
		return inContext.getWorkInstructionMapper();
	}
	
	@NotNull
	@Override
	public String describe() {
		return "finds workinstruction by the index of unit key";
	}
	
	// -------------- private members ----------------- // 
	
	private static final IIndexKeyExtractor<WorkInstruction, Long> INDEX_KEY_EXTRACTOR = 
			new IIndexKeyExtractor<WorkInstruction, Long>() {
			
			@Override
			@NotNull
			public Set<Long> getKey(@NotNull WorkInstruction inDomainObject) {
				// This index ignores the move kind: any instruction whose execution stage is not
				// COMPLETE, including a null stage, is eligible.
				final WorkExecutionMoveStage moveStage = inDomainObject.getWorkExecution().getMoveStageEnum();
				if (WorkExecutionMoveStage.COMPLETE.equals(moveStage))
					return Collections.emptySet();
				// Without a unit there is nothing to key on, so the instruction is left out; with
				// one it gets exactly one key, the unit's key.
				final IUnit unit = inDomainObject.getUnit();
				if(unit != null) {
					return Collections.singleton(unit.getKey());
				}
				
				return Collections.emptySet();
			}
		};
	
	public static class Builder implements IIndexerBuilder {
		
		@Override
		public WorkInstructionByUnitIndexer build(@NotNull IEcn4Context inContext) {
			return new WorkInstructionByUnitIndexer(inContext);
		}
		
	}


}
