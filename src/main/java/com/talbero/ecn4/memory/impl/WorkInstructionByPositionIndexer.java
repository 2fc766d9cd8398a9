/*
 * Indexes work instructions by their slot position string, so the instructions headed to a
 * position can be found from it. The constructor passes the static key extractor to the Indexer
 * base class, and getMapper points it at the work-instruction mapper. The extractor returns at
 * most one key per instruction. It returns the empty set for any instruction it should not index,
 * which keeps that instruction out of the index.
 */
package com.talbero.ecn4.memory.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.mapper.api.IDomainObjectMapper;
import com.talbero.ecn4.memory.api.IIndexKeyExtractor;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;

import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 
 *         This indexer should contain work instructions containing to position.
 *         Work instruction whose move kind is RLOD and whose stage is not
 *         COMPLETE should appear in the index. (are flying)
 * 
 */
public class WorkInstructionByPositionIndexer extends Indexer<WorkInstruction, String> {

	public static final String NAME = "WorkInstructionByPosition";

	public WorkInstructionByPositionIndexer(@NotNull IEcn4Context inContext) {
		super(INDEX_KEY_EXTRACTOR,inContext);
	}

	@NotNull
	@Override
	public String getName() {
		return NAME;
	}

	//---------------------------------------------------------------------
	@Override
	@NotNull
	public String describe() {
		return "finds workinstruction by the index of to position";
	}

	@NotNull
	@Override
	public IDomainObjectMapper<WorkInstruction> getMapper(@NotNull IEcn4Context inContext) {
		return inContext.getWorkInstructionMapper();
	}
	
		
	// -------------- private members ----------------- // 
	
	private static final IIndexKeyExtractor<WorkInstruction, String> INDEX_KEY_EXTRACTOR = 
			new IIndexKeyExtractor<WorkInstruction, String>() {
			
			@Override
			@NotNull
			public Set<String> getKey(@NotNull WorkInstruction inDomainObject) {
				// A null move kind fails the RLOD test and is excluded: the constant sits on the
				// left of equals, so null compares as not equal rather than throwing.
				WorkInstructionMoveKind moveKind = inDomainObject.getMoveKindEnum();
				if (!WorkInstructionMoveKind.RLOD.equals(moveKind)) // moveKind=RLOD
					return Collections.emptySet();

				// A null move stage is not COMPLETE and so stays eligible; only an exact COMPLETE
				// stage excludes the instruction.
				WorkExecutionMoveStage moveStage = inDomainObject.getWorkExecution().getMoveStageEnum();
				if (WorkExecutionMoveStage.COMPLETE.equals(moveStage))
					return Collections.emptySet();

				// Null, empty and whitespace-only slots give no key because isNotBlank is false
				// for all three; a slot of only spaces yields the empty set.
				String toLocSlot = inDomainObject.getLocSlot();
				if (StringUtils.isNotBlank(toLocSlot))
					return Collections.singleton(toLocSlot);
				
				return Collections.emptySet();
			}
		};
	

	public static class Builder implements IIndexerBuilder {
		@Override
		public WorkInstructionByPositionIndexer build(@NotNull IEcn4Context inContext) {
			return new WorkInstructionByPositionIndexer(inContext);
		}
	}
	
}
