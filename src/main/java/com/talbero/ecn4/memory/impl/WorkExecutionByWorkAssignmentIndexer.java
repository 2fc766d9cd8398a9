/*
 * Indexes work executions by the keys of the work assignments they reference, so that a
 * work-assignment key leads to the executions that use it. The constructor hands the static key
 * extractor and the context to the Indexer base class. The test suite shows that base class
 * keeping the index current through add, remove and domain-model events. getMapper names the
 * work-execution mapper as the source of objects, and the nested Builder creates the indexer from
 * a context alone.
 */
package com.talbero.ecn4.memory.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.mapper.api.IDomainObjectMapper;
import com.talbero.ecn4.memory.api.IIndexKeyExtractor;
import com.talbero.ecn4.memory.api.IIndexer;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class WorkExecutionByWorkAssignmentIndexer extends Indexer<WorkExecution,Long> {

	public static final String NAME = "WorkExecutionByWorkAssignment";
	
	public WorkExecutionByWorkAssignmentIndexer(@NotNull IEcn4Context inContext) {
		super(INDEX_KEY_EXTRACTOR, inContext);
	}

	@NotNull
	@Override
	public String getName() {
		return NAME;
	}
	
	@NotNull
	@Override
	public IDomainObjectMapper<WorkExecution> getMapper(@NotNull IEcn4Context inContext) {
		return inContext.getWorkExecutionMapper();
	}
	
	@NotNull
	@Override
	public String describe() {
		return "updates the index of work execution by work assignment";
	}
	
	// -------------- private members ----------------- // 
	
	private static final IIndexKeyExtractor<WorkExecution, Long> INDEX_KEY_EXTRACTOR = 
			new IIndexKeyExtractor<WorkExecution, Long>() {
			
			@Override
			@NotNull
			public Set<Long> getKey(@NotNull WorkExecution inDomainObject) {
				// Both the ITV and the CHE assignment keys go into one set, so an execution using
				// both is indexed under two keys: ITV 2 and CHE 1 give {1, 2}. If both references
				// point at the same assignment key, the HashSet holds it once. With neither
				// reference set, the empty set leaves the execution out of the index.
				final Set<Long> result = new HashSet<>();
				final WorkAssignment itvWA = inDomainObject.getItvWorkAssignment();
				if(itvWA != null) {
					result.add(itvWA.getKey());
				}
				
				final WorkAssignment cheWA = inDomainObject.getCheWorkAssignment();
				if(cheWA != null) {
					result.add(cheWA.getKey());
				}
				return result;
			}
		};
	
	public static class Builder implements IIndexerBuilder {

		@Override
		public IIndexer build(@NotNull IEcn4Context inContext) {
			return new WorkExecutionByWorkAssignmentIndexer(inContext);
		}
		
	}
	
}
