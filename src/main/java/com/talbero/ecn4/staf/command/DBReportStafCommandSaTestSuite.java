/*
 * TestNG tests in the staf group that run DBReport commands against a cache built by CacheTemplate
 * and compare the output with values read directly from the same domain objects. Each test
 * overrides CacheTemplate.execute and starts it with initAndExecute. Most tests wrap their work in
 * a read action, so the command's own read action runs nested inside an outer one. Expected text
 * is one "  CODE: value" line per requested attribute, joined by newlines, with "UNKNOWN
 * ATTRIBUTE" for a code the command does not know.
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
import com.talbero.ecn4.mapper.api.ICheMapper;
import com.talbero.ecn4.mapper.api.IContainerFilter;
import com.talbero.ecn4.mapper.api.IWorkInstructionMapper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.impl.AbstractNaturalKey;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;

import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * The class-level annotation places every public test method in the staf group.
 */
@Test(groups = {"staf"})
public class DBReportStafCommandSaTestSuite extends Ecn4TestCase {

    // Uses TestConfiguration.DEFAULT, whose data must contain container TEST0000001 with an active
    // work instruction. The truck license is written onto that instruction and must come back as
    // the container's TRKL attribute, so the container report reads through to its active work
    // instruction.
    @Test
    public void testContainerCommand() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                AbstractAction<Void> action = new AbstractReadAction<Void>(inBootstrap.getContext()) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        final IEcn4Context context = inBootstrap.getContext();
                        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"),context);
                        TestCase.assertNotNull(container);
                        WorkInstruction activeWorkInstruction = container.getActiveWorkInstruction(context);
                        TestCase.assertNotNull(activeWorkInstruction);
                        String truckLicense = "A123BCDE";
                        // The field is named by the string "_gateTruckLicense", so the compiler
                        // does not check that it exists.
                        Ecn4Util.setValue(activeWorkInstruction, "_gateTruckLicense", truckLicense);
                        String tableName = "containers";

                        ContainerNaturalKey entityKey = container.getNaturalKey();
                        List<String> entityAttributes = Arrays.asList("TRKL");
                        AbstractDBStafCommand command = DBReportStafCommand.createCommand("containers", entityKey.value(), entityAttributes, inBootstrap.getContext());
                        String commandResult = command.execute();
                        // A single requested attribute gives a single line with no trailing
                        // newline: "  TRKL: A123BCDE".
                        String expectedCommandResult = "  TRKL: " + truckLicense;
                        TestCase.assertEquals(expectedCommandResult, commandResult);
                    }
                };
                ActionResult<Void> result = action.execute();
                result.throwExceptionIfExists();
            }
        };
        template.initAndExecute();
    }

    // Takes the first CHE from the mapper and asks for four known codes plus DUMY, which is
    // expected to report UNKNOWN ATTRIBUTE instead of failing the command.
    @Test
    public void testCheCommand() {
        final CacheTemplate template = new CacheTemplate() {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                AbstractAction<Void> action = new AbstractReadAction<Void>(inBootstrap.getContext()) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        final IEcn4Context context = inBootstrap.getContext();
                        ICheMapper cheMapper = context.getCheMapper();
                        List<Che> ches = cheMapper.getAll();
                        // get(0) throws IndexOutOfBoundsException if the cache holds no CHEs, so
                        // the default data must contain at least one.
                        Che che = ches.get(0);
                        String tableName = "ec.ches";

                        CheNaturalKey entityKey = che.getNaturalKey();
                        List<String> entityAttributes = Arrays.asList("CVES", "LSJD", "MXHT", "MTEU", "DUMY");
                        AbstractDBStafCommand command = DBReportStafCommand.createCommand("ec.ches", entityKey.value(), entityAttributes, inBootstrap.getContext());
                        String commandResult = command.execute();
                        CheECState ecState = che.getECState();
                        String vessel = che.getVesselCode();
                        String lastPut = ecState.getLastPut();
                        // The values are concatenated into the expectation as they are, so a null
                        // height or TEU is expected as the text "null".
                        Long maximumHeight = che.getMaximumHeight();
                        Long maximumTeu = che.getMaximumTeu();

                        // Lines appear in the order the codes were requested, separated by a
                        // single newline each.
                        String expectedCommandResult = "  CVES: " + vessel + "\n" +
                                                       "  LSJD: " + lastPut + "\n" +
                                                       "  MXHT: " + maximumHeight + "\n" +
                                                       "  MTEU: " + maximumTeu + "\n" +
                                                       "  DUMY: " + "UNKNOWN ATTRIBUTE";
                        TestCase.assertEquals(expectedCommandResult, commandResult);
                    }
                };
                ActionResult<Void> result = action.execute();
                result.throwExceptionIfExists();
            }
        };
        template.initAndExecute();
    }

    // Reports a work instruction twice under the work.instructions table name. The first time it
    // is found by its key holder's string form; the second time by the natural key of a container
    // that has an active work instruction, where that instruction's values are expected.
    @Test
    public void testWorkInstuctionCommand() {
        final CacheTemplate template = new CacheTemplate() {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                AbstractAction<Void> action = new AbstractReadAction<Void>(inBootstrap.getContext()) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        final IEcn4Context context = inBootstrap.getContext();
                        //noinspection ConstantConditions
                        IWorkInstructionMapper workInstructionMapper = context.getWorkInstructionMapper();
                        WorkInstruction workInstruction = workInstructionMapper.getAll().get(0);
                        String tableName = "work.instructions";

                        IKeyHolder<WorkInstruction> entityKey = workInstruction.getKeyHolder();
                        List<String> entityAttributes = Arrays.asList("CYCH", "DSTA", "MSTG", "QSEQ", "DUMY");
                        AbstractDBStafCommand command = DBReportStafCommand.createCommand("work.instructions", entityKey.toString(), entityAttributes, inBootstrap.getContext());
                        String commandResult = command.execute();
                        WorkExecution workExecution = workInstruction.getWorkExecution();
                        Long carryCheId = workExecution.getCarryCheId();
                        Boolean ecStateDispatch = workExecution.getEcStateDispatch();
                        WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
                        Long sequence = workInstruction.getSequence();

                        // MSTG is expected as the move stage name and its ordinal joined by " - ",
                        // so reordering the WorkExecutionMoveStage constants changes the expected
                        // text.
                        String expectedCommandResult = "  CYCH: " + carryCheId + "\n" +
                                                       "  DSTA: " + ecStateDispatch + "\n" +
                                                       "  MSTG: " + moveStage.name() + " - " + moveStage.ordinal() + "\n" +
                                                       "  QSEQ: " + sequence + "\n" +
                                                       "  DUMY: " + "UNKNOWN ATTRIBUTE";
                        TestCase.assertEquals(expectedCommandResult, commandResult);

                        // The default data must contain a container with an active work
                        // instruction for the second half of this test.
                        Container container = context.getContainerMapper().getFirstByFilter(new IContainerFilter() {
                            @Override
                            public boolean accept(Container inCandidate) {
                                return inCandidate.getActiveWorkInstruction(context) != null;
                            }
                        });
                        // This instruction supplies the expected values, so the container-key
                        // report must describe the container's active instruction.
                        WorkInstruction workInstruction1 = container.getActiveWorkInstruction(context);
                        String tableName1 = "work.instructions";

                        ContainerNaturalKey entityKey1 = container.getNaturalKey();
                        List<String> entityAttributes1 = Arrays.asList("CYCH", "DSTA", "MSTG", "QSEQ", "DUMY");
                        AbstractDBStafCommand command1 = DBReportStafCommand.createCommand("work.instructions", entityKey1.value(), entityAttributes1, inBootstrap.getContext());
                        String commandResult1 = command1.execute();
                        WorkExecution workExecution1 = workInstruction1.getWorkExecution();
                        Long carryCheId1 = workExecution1.getCarryCheId();
                        Boolean ecStateDispatch1 = workExecution1.getEcStateDispatch();
                        WorkExecutionMoveStage moveStage1 = workExecution1.getMoveStageEnum();
                        Long sequence1 = workInstruction1.getSequence();

                        String expectedCommandResult1 = "  CYCH: " + carryCheId1 + "\n" +
                                                       "  DSTA: " + ecStateDispatch1 + "\n" +
                                                       "  MSTG: " + moveStage1.name() + " - " + moveStage1.ordinal() + "\n" +
                                                       "  QSEQ: " + sequence1 + "\n" +
                                                       "  DUMY: " + "UNKNOWN ATTRIBUTE";
                        TestCase.assertEquals(expectedCommandResult1, commandResult1);
                    }
                };

                ActionResult<Void> result = action.execute();
                result.throwExceptionIfExists();
            }
        };
        template.initAndExecute();
    }

    // Creates a work assignment for the first CHE and the first work instruction without an
    // explicit read action. It then reports the assignment through work.assignments using the work
    // instruction's key holder string, expecting WAST to be the status's STAF string.
    @Test
    public void testWorkAssignmentCommand() {
        final CacheTemplate template = new CacheTemplate() {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                final IEcn4Context context = inBootstrap.getContext();

                Che che = DomainObjectHandlerTestUtil.getFirstDomainObject(Che.class, context);
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class, context);
                final WorkAssignment workAssignment = DomainModelTestUtil.createWorkAssignment(che.getNaturalKey(),
                                                                                         workInstruction.getKeyHolder(),
                                                                                         context);

                String tableName = "work.assignments";
                IKeyHolder<WorkInstruction> entityKey = workInstruction.getKeyHolder();
                List<String> entityAttributes = Arrays.asList("WAST");
                AbstractDBStafCommand command = DBReportStafCommand.createCommand("work.assignments", entityKey.toString(), entityAttributes, inBootstrap.getContext());
                String commandResult = command.execute();

                String status = workAssignment.getStatusEnum().getStafString();

                String expectedCommandResult = "  WAST: " + status;

                TestCase.assertEquals(expectedCommandResult, commandResult);
            }
        };
        template.initAndExecute();
    }

    // Passes as long as execute completes without an exception; the returned text is not checked.
    @Test
    public void testReadAccessAcquiredByCommand() {
        final CacheTemplate template = new CacheTemplate() {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                // This test makes use of some read actions acquired by the executed Staf Command below. Once those read actions are in place
                // there is no additional need to acquire them directly here.
                String tableName = "ec.ches";
                // The natural key is fetched through a test utility with no explicit read action,
                // before the command acquires its own.
                AbstractNaturalKey<Che> entityKey = DomainObjectHandlerTestUtil.getNaturalKeyOfFirstDomainObject(Che.class, inBootstrap.getContext());
                List<String> entityAttributes = Arrays.asList("CVES");
                
                AbstractDBStafCommand command = DBReportStafCommand.createCommand("ec.ches", entityKey.value(), entityAttributes, inBootstrap.getContext());
                command.execute();
            }
        };
        template.initAndExecute();
    }

}
