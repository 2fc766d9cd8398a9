/*
 * Tests ContainerReportStafCommand against a cache built through CacheTemplate, in the TestNG
 * group "staf". testCommand runs two read actions, one for the first container and one for the
 * first TBD unit. Each action calls the command and compares its text with values read from the
 * same domain object. testReadAccessAcquiredByCommand calls execute() outside any enclosing action
 * and passes as long as nothing is thrown.
 */
package com.talbero.ecn4.staf.command;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IContainerMapper;
import com.talbero.ecn4.mapper.api.ITbdUnitMapper;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.TbdUnit;

import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Stand Alone (named SA) test suite for <code>ContainerReportStafCommand</code>.
 */
@Test(groups = {"staf"})
public class ContainerReportStafCommandSaTestSuite extends Ecn4TestCase {
    /**
     * Run command against a Container and a TbdUnit.
     * Compare the obtained result against expected value.
     */
    @Test
    public void testCommand() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                AbstractAction<Void> action = new AbstractReadAction<Void>(inBootstrap.getContext()) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        IEcn4Context context = inBootstrap.getContext();
                        IContainerMapper containerMapper = context.getContainerMapper();
                        List<Container> containers = containerMapper.getAll();
                        // Relies on the DEFAULT configuration holding at least one container; with
                        // none, get(0) throws IndexOutOfBoundsException.
                        Container container = containers.get(0);
                        String containerId = container.getEquipmentId();
                        // DUMY is a name with no matching attribute, used to check that unknown
                        // names get a placeholder instead of causing a failure.
                        List<String> containerAttributes = Arrays.asList("QWGT", "TRWT", "CTGY", "STAT", "CPOS", "DUMY");
                        ContainerReportStafCommand command = ContainerReportStafCommand.createCommand(
                                containerId, containerAttributes, inBootstrap.getContext());
                        // The command opens its own read action here, nested inside the one this
                        // test is already running.
                        String commandResult = command.execute();

                        Long weight = container.getWeight();
                        Long tareWeight = container.getTareWeight();
                        Character category = container.getQCategory();
                        Character status = container.getQStatus();
                        String currentPosition = container.getLocSlot();

                        // Spells out the expected format: one "  NAME: value" line per attribute
                        // in request order, joined by "\n" with no trailing newline. The expected
                        // values come from the same container's getters, so the test checks the
                        // attribute mapping rather than fixed data.
                        String expectedCommandResult = "  QWGT: " + weight +
                                "\n  TRWT: " + tareWeight +
                                "\n  CTGY: " + category +
                                "\n  STAT: " + status +
                                "\n  CPOS: " + currentPosition +
                                "\n  DUMY: " + "UNKNOWN ATTRIBUTE";

                        // An assertion failure inside run() is caught by the action and only
                        // surfaces through throwExceptionIfExists() below.
                        TestCase.assertEquals(expectedCommandResult, commandResult);
                    }
                };

                ActionResult<Void> result = action.execute();
                // Without this rethrow a failed comparison would be swallowed and the test would
                // pass.
                result.throwExceptionIfExists();

                AbstractAction<Void> action2 = new AbstractReadAction<Void>(inBootstrap.getContext()) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        IEcn4Context context = inBootstrap.getContext();
                        ITbdUnitMapper mapper = context.getTbdUnitMapper();
                        List<TbdUnit> tbdUnits = mapper.getAll();
                        TbdUnit unit = tbdUnits.get(0);
                        // The TBD unit's equipment id finds no container, so this exercises the
                        // command's fallback lookup among TBD units.
                        String containerId = unit.getEquipmentId();
                        List<String> containerAttributes = Arrays.asList("LOPR", "DUMY");
                        ContainerReportStafCommand command = ContainerReportStafCommand.createCommand(
                                containerId, containerAttributes, inBootstrap.getContext());
                        String commandResult = command.execute();

                        String lineOp = unit.getLineOperator();

                        // Same line format with two entries, checking LOPR against the unit's line
                        // operator.
                        String expectedCommandResult = "  LOPR: " + lineOp +
                                "\n  DUMY: " + "UNKNOWN ATTRIBUTE";

                        TestCase.assertEquals(expectedCommandResult, commandResult);
                    }
                };

                ActionResult<Void> result2 = action2.execute();
                result2.throwExceptionIfExists();
            }
        };
        template.initAndExecute();
    }

    /**
     * Verify that a read access can be acquired for the target container.
     */
    @Test
    public void testReadAccessAcquiredByCommand() {
        // No configuration is passed here, unlike testCommand, so the template's default applies.
        CacheTemplate template = new CacheTemplate() {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                // The cast assumes the helper returns a ContainerNaturalKey for the Container
                // class.
                ContainerNaturalKey containerId = (ContainerNaturalKey) DomainObjectHandlerTestUtil.getNaturalKeyOfFirstDomainObject(
                        Container.class, inBootstrap.getContext());
                List<String> containerAttributes = Arrays.asList("QWGT");
                ContainerReportStafCommand command = ContainerReportStafCommand.createCommand(
                        containerId.value(), containerAttributes, inBootstrap.getContext());
                // The result is ignored; the test only shows that execute() can take its own read
                // access when no enclosing action exists.
                command.execute();
            }
        };
        template.initAndExecute();
    }
}
