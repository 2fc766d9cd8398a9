/*
 * TestNG tests in the "core" group for creating work assignments. Each test runs a write action
 * inside CacheTemplate.initAndExecute, adds a new assignment with a unique identifier through the
 * work assignment mapper, and rethrows any failure recorded on the action result. The second test
 * checks how getGroupId changes once a work instruction is attached.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.util.Ecn4Util;

import java.util.Collections;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = { "core" })
public class WorkAssignmentSaTestSuite extends Ecn4TestCase {

	@Test
	public void testInstantiationOfWorkAssignment() {
		final CacheTemplate template = new CacheTemplate() {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
				final AbstractAction<Void> action = new AbstractWriteAction<Void>(inBootstrap.getContext()) {
					@Override
					protected void run(
							final ActionResult<Void> inResult) {
						final IEcn4Context context = inBootstrap.getContext();
						WorkAssignment workAssignment = WorkAssignmentFactory.createWorkAssignment(context);
						// A unique identifier keeps each run's assignment distinct from any
						// existing one in the cache.
						workAssignment.setIdentifier(Ecn4Util.getUniqueString());
						context.getWorkAssignmentMapper().add(workAssignment, Updater.ECN4);
						TestCase.assertNotNull("ECN4 must be able to create new work assignments", workAssignment);
					}
				};
				// Without throwExceptionIfExists, an assertion failure recorded inside run would
				// not fail the test.
				action.execute().throwExceptionIfExists();
			}
		};
		template.initAndExecute();
	}

    @Test
    public void testGetGroupId() {
        final CacheTemplate template = new CacheTemplate() {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                final AbstractAction<Void> action = new AbstractWriteAction<Void>(inBootstrap.getContext()) {
                    @Override
                    protected void run(
                            final ActionResult<Void> inResult) {
                        final IEcn4Context context = inBootstrap.getContext();
                        WorkAssignment workAssignment = WorkAssignmentFactory.createWorkAssignment(context);
                        workAssignment.setIdentifier(Ecn4Util.getUniqueString());
                        context.getWorkAssignmentMapper().add(workAssignment, Updater.ECN4);
                        TestCase.assertNotNull("ECN4 must be able to create new work assignments", workAssignment);
                        // With no work instruction or unit attached, the group id falls back to
                        // the assignment's own primary key.
                        TestCase.assertEquals("Workassignment GroupId should be the Pkey of the same Workassignment since no WorkInstruction or Unit associated", workAssignment.getAllFields().getPKey().longValue(), workAssignment.getGroupId(context));
                        WorkAssignmentHandler workAssignmentHandler = new WorkAssignmentHandler(context);
                        // Uses whichever WI comes first in the cache, and CHE "151", which the
                        // test asserts exists.
                        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class, context);
                        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"),context);
                        TestCase.assertNotNull(che);
                        workAssignmentHandler.createOrAppendExistingWorkAssignment(che, Collections.singletonList(workInstruction), workAssignment);
                        // After the WI is attached to the assignment, the group id must switch to
                        // that WI's unit key.
                        TestCase.assertEquals("Workassignment GroupId should be the associated Unit Pkey", workInstruction.getUnit().getKey().longValue(), workAssignment.getGroupId(context));
                    }
                };
                action.execute().throwExceptionIfExists();
            }
        };
        template.initAndExecute();
    }
	
}
