/*
 * Exercises ManualJobCompletionListener's private handlers against a default test cache, one
 * scenario for a manual abandon and one for a manual job completion. Each test builds a
 * CacheTemplate whose execute body prepares a move for the first WorkInstruction, forces CHE 701's
 * state machine into FORM_IDLE, sets its CHE status, dispatches the instruction, then forces the
 * scenario's state and converts the CHE kind. The handler is then called by reflection, and the
 * test checks the resulting dispatch flag or CHE state. The order matters: the CHE status update
 * comes before dispatching, and the kind conversion comes after it.
 */
package com.talbero.ecn4.memory.impl;

import com.talbero.ecn4.BaseAscTestCase;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheMovePurpose;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.Dispatcher;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachine;
import com.talbero.xpscache.CheECStateBizMetafield;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"core"})
public class ManualJobCompletionListnerSaTestSuite extends BaseAscTestCase {


    /**
     * Abandon and manual complete.
     * Verifies that a manual abandon leaves the work execution undispatched for a straddle and dispatched for a crane.
     */
    @Test
    public void testHandleManualAbandonWithInvalidCHE() {
        // Both kinds share CHE 701, but each loop pass builds and runs its own template, so the
        // straddle run and the crane run each start from a freshly initialised cache.
        final CheNaturalKey cheNaturalKey = CheNaturalKey.get("701");
        for (final CheKind cheKind : Arrays.asList(CheKind.STRAD, CheKind.CRANE)) {
            CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

                @Override
                protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
                        throws Ecn4Exception, InvocationTargetException, IllegalAccessException {
                    IEcn4Context context = inBootstrap.getContext();
                    //given a prepared move
                    WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstDomainObject(
                            WorkInstruction.class, context);
                    IKeyHolder<WorkInstruction> workInstructionKeyHolder = workInstruction.getKeyHolder();
                    // Moves the instruction's unit from 303A14.A to 303A16.A, giving the later
                    // dispatch a concrete move to hand to the CHE.
                    WorkFlowTestUtil.prepareMove(
                            (ContainerNaturalKey) workInstruction.getUnit().getNaturalKey(),
                            "303A14.A", workInstructionKeyHolder, "303A16.A", context
                    );
                    //and the CHE is in FORM_IDLE
                    IXmlRdtManager xmlRdtManager = inBootstrap.getContext().getXmlRdtManager();
                    StateMachine stateMachine = xmlRdtManager.getStateMachine(cheNaturalKey);
                    // Writes the state machine's _currentState field by name, so the CHE is put in
                    // FORM_IDLE without going through any transitions.
                    Ecn4Util.setValue(stateMachine, "_currentState", StateId.get("FORM_IDLE"));
                    //and the CHE status is updated before the work instruction is dispatched
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, context);
                    // A single-entry map changes only the CHE_STATUS metafield of the CHE's EC
                    // state, setting it to 1 before the dispatcher sees the CHE.
                    DomainModelTestUtil.update(che.getECState(),
                            Collections.singletonMap(CheECStateBizMetafield.CHE_STATUS, 1L),
                            context);
                    Dispatcher dispatcher = new Dispatcher(context);
                    // Dispatches just the one prepared instruction to CHE 701 for a Housekeeping
                    // move between 303A16 and 303A14, with the boolean flags left false.
                    dispatcher.dispatchWorkInstructions(
                            cheNaturalKey, false, Arrays.asList(workInstructionKeyHolder), null,
                            CheMovePurpose.Housekeeping, "303A16", "303A14", false, false);
                    //and the state machine is in FORM_DISPATCH
                    Ecn4Util.setValue(stateMachine, "_currentState", StateId.get("FORM_DISPATCH"));
                    //and the CHE is converted to the tested kind
                    DomainModelTestUtil.convertCheKind(cheNaturalKey, cheKind, context);
                    //when the manual abandon is handled
                    ManualJobCompletionListener manualJobCompletionListener = new ManualJobCompletionListener(context);
                    // handleManualAbandon is not public, so it is looked up by name and made
                    // accessible; invoke wraps any exception it throws in
                    // InvocationTargetException, which execute declares.
                    java.lang.reflect.Method handleManualAbandonMethod =
                            Ecn4Util.findMethod(ManualJobCompletionListener.class, "handleManualAbandon");
                    handleManualAbandonMethod.setAccessible(true);
                    handleManualAbandonMethod.invoke(manualJobCompletionListener, workInstruction.getWorkExecution());
                    //then only the crane's work execution is dispatched
                    if (cheKind.equals(CheKind.STRAD)) {
                        TestCase.assertFalse("Straddle should not be dispatched", workInstruction.getWorkExecution().getEcStateDispatch());
                    } else {
                        TestCase.assertTrue("Crane should be dispatched", workInstruction.getWorkExecution().getEcStateDispatch());
                    }
                }
            };
            // initAndExecute sets up the cache for TestConfiguration.DEFAULT and runs the execute
            // body above.
            template.initAndExecute();
        }
    }

    /**
     * Manual complete.
     * Verifies that the CHE is idle and working after a manual job completion on an unladen truck.
     */
    @Test
    public void testHandleManualCompleteWithUnladenTruck() {
        final CheNaturalKey cheNaturalKey = CheNaturalKey.get("701");
        // Same setup as the abandon test, except the move purpose is Unknown, the forced state is
        // FORM_TRUCK_EMPTY_TO_ORIGIN and the CHE becomes a TRUCK.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
                    throws Ecn4Exception, InvocationTargetException, IllegalAccessException, InterruptedException {
                IEcn4Context context = inBootstrap.getContext();
                //given a prepared move
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstDomainObject(
                        WorkInstruction.class, context);
                IKeyHolder<WorkInstruction> workInstructionKeyHolder = workInstruction.getKeyHolder();
                WorkFlowTestUtil.prepareMove(
                        (ContainerNaturalKey) workInstruction.getUnit().getNaturalKey(),
                        "303A14.A", workInstructionKeyHolder, "303A16.A", context
                );
                //and the CHE is in FORM_IDLE
                IXmlRdtManager xmlRdtManager = inBootstrap.getContext().getXmlRdtManager();
                StateMachine stateMachine = xmlRdtManager.getStateMachine(cheNaturalKey);
                Ecn4Util.setValue(stateMachine, "_currentState", StateId.get("FORM_IDLE"));
                //and the CHE status is updated before the work instruction is dispatched
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, context);
                DomainModelTestUtil.update(che.getECState(),
                        Collections.singletonMap(CheECStateBizMetafield.CHE_STATUS, 1L),
                        context);
                Dispatcher dispatcher = new Dispatcher(context);
                dispatcher.dispatchWorkInstructions(
                        cheNaturalKey, false, Arrays.asList(workInstructionKeyHolder), null,
                        CheMovePurpose.Unknown, "303A16", "303A14", false, false);
                //and the state machine is in FORM_TRUCK_EMPTY_TO_ORIGIN
                Ecn4Util.setValue(stateMachine, "_currentState", StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"));
                //and the CHE is converted to a truck
                DomainModelTestUtil.convertCheKind(cheNaturalKey, CheKind.TRUCK, context);
                //when the completed work execution is handled as a manual job completion
                ManualJobCompletionListener manualJobCompletionListener = new ManualJobCompletionListener(context);
                // Although the variable is named handleManualAbandonMethod, it holds the
                // handleManualJobCompletion method.
                java.lang.reflect.Method handleManualAbandonMethod =
                        Ecn4Util.findMethod(ManualJobCompletionListener.class, "handleManualJobCompletion");
                handleManualAbandonMethod.setAccessible(true);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                // The move stage is set to COMPLETE before the call, so the handler receives an
                // execution that is already complete.
                workExecution.setMoveStageEnum(WorkExecutionMoveStage.COMPLETE, true);
                handleManualAbandonMethod.invoke(manualJobCompletionListener, workInstruction.getWorkExecution());
                //then the CHE is idle and working
                boolean success = Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {
                        CheECState ecState = che.getECState();
                        // Both conditions must hold together: the job step status must be IDLE and
                        // the CHE status must be WORKING.
                        return JobStepStatus.IDLE.equals(ecState.getJobStepStateEnum()) &&
                                CheStatus.WORKING.equals(ecState.getCheStatusEnum());
                    }
                }, 500L, 3000L);
                // The test fails if the check never passed within the limits given to
                // waitForEvent.
                TestCase.assertTrue(success);
            }
        };
        template.initAndExecute();
    }

}
