/*
 * Tests the dispatch command end to end against a default cache. Inside a write action, three test
 * containers are first moved to different valid slots. The command is then executed outside any
 * action for several cases: dispatching one container, dispatching another, running that same
 * command object again, and dispatching an unknown id. The unknown id must produce a
 * RuntimeException whose second-level cause carries the dispatcher's message.
 */
package com.talbero.ecn4.staf.command;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.LoggingSuppressor;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.Dispatcher;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;

import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "staf")
public class DispatchStafCommandSaTestSuite extends Ecn4TestCase {

    @Test
    public void testCommand() {

        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                final IEcn4Context context = inBootstrap.getContext();
                // Positioning runs inside its own write action and is finished before any
                // dispatch. The dispatch commands below run outside any action.
                AbstractAction<Void> action = new AbstractWriteAction<Void>(inBootstrap.getContext()) {

                    @Override
                    protected void run(@NotNull ActionResult<Void> inResult) {

                        // Update containers to valid positions, but to different locSlots
                        DomainModelTestUtil.updateContainerPosition(CONTAINER_1_NATURAL_KEY, "331A01.A", context);
                        DomainModelTestUtil.updateContainerPosition(CONTAINER_2_NATURAL_KEY, "332A01.A", context);
                        DomainModelTestUtil.updateContainerPosition(CONTAINER_3_NATURAL_KEY, "333A01.A", context);

                    }
                };
                ActionResult<Void> actionResult = action.execute();
                // If positioning failed, the exception is rethrown here, before any dispatch is
                // tried.
                actionResult.throwExceptionIfExists();

                // Dispatch TEST0000001 to CHE 53
                DispatchStafCommand command = DispatchStafCommand.createCommand(Collections.singletonList("TEST0000001"), "53", inBootstrap.getContext());
                String commandResult = command.execute();
                String expectedCommandResult = "Dispatch OK";
                TestCase.assertEquals("Dispatch OK", commandResult);

                // Dispatch new TEST0000002 to CHE 54
                command = DispatchStafCommand.createCommand(Arrays.asList("TEST0000002"), "54", inBootstrap.getContext());
                commandResult = command.execute();
                expectedCommandResult = "Dispatch OK";
                TestCase.assertEquals("Dispatch OK", commandResult);

                // Dispatch again TEST0000002
                commandResult = command.execute();
                expectedCommandResult = "Dispatch OK";
                TestCase.assertEquals("Dispatch OK", commandResult);

                // Dispatch unknown container
                LoggingSuppressor loggingSuppressor = new LoggingSuppressor(Dispatcher.class) {
                    @Override
                    protected void execute() {
                        DispatchStafCommand command = DispatchStafCommand.createCommand(Collections.singletonList("UNKNOWN"), "55", inBootstrap.getContext());
                        try {
                            command.execute();
                            TestCase.fail("should have thrown exception due to illegal container id");
                        } catch (RuntimeException rte) {
                            // The outer exception is the wrapper added by the command, and its
                            // cause is the Ecn4Exception. The test requires that exception's own
                            // cause to carry the unknown-id message.
                            TestCase.assertEquals("Unknown container id >UNKNOWN<", rte.getCause().getCause().getMessage());
                        }
                    }
                };
                loggingSuppressor.initAndExecute();
                }

        };
        cacheTemplate.initAndExecute();

    }

    /**
     * The first two keys match the ids dispatched in the test; the third container is only
     * repositioned.
     */
    private static final ContainerNaturalKey CONTAINER_1_NATURAL_KEY = ContainerNaturalKey.get("TEST0000001");
    private static final ContainerNaturalKey CONTAINER_2_NATURAL_KEY = ContainerNaturalKey.get("TEST0000002");
    private static final ContainerNaturalKey CONTAINER_3_NATURAL_KEY = ContainerNaturalKey.get("TEST0000003");

}
