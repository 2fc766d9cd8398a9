/*
 * TestNG tests that drive EcOperations and its sibling operation classes (SwapOperations,
 * RehandleOperations, ResetOperations) against an in-memory cache built from a test configuration.
 * Each test creates an anonymous CacheTemplate and calls initAndExecute, which hands a bootstrap
 * to execute; inside, objects are looked up by natural key or key, and a work assignment is
 * usually created with DomainModelTestUtil. The test then calls one operation, rereads the
 * affected objects and checks the che's EC state, the work assignment status, a container position
 * or an emitted event. Work that must run inside a transaction is wrapped in AbstractReadAction or
 * AbstractWriteAction, and throwExceptionIfExists is called on the result so that failures
 * recorded inside the action reach the test. Two static helpers at the end reshape container
 * positions and the first work instruction so that validateInventoryUpdateAllowed can be checked
 * case by case.
 */
package com.talbero.ecn4.model.impl;

import com.google.common.collect.ImmutableList;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.Ecn4TestBootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.LocOrientation;
import com.talbero.ecn4.util.EcEventDomainModelListener;
import com.talbero.ecn4.util.Ecn4DomainObjectAttributeGate;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtRequestProcessor;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.constants.HasTrailer;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Every test in this class runs in the TestNG "core" group. The class extends Ecn4TestCase, which
 * supplies the assertContains and assertNotEquals helpers used below alongside the standard
 * asserts.
 */
@Test(groups = "core")
public class EcOperationsSaTestSuite extends Ecn4TestCase {

    /**
     * Written onto the che after login so that the logoff test can prove logoff removes the che
     * message state attribute.
     */
    private static final String DISPLAY_MESSAGE = "This is a test Message";

    /**
     * Logs a user onto che 701 and off again, checking the EC state fields that each step sets and
     * the ones each step must leave untouched.
     */
    @Test
    public void testLoginLogoff() {
        // Each test builds its own CacheTemplate, so objects changed by one test, such as work
        // instruction state or che status, are rebuilt from the configuration for the next test.
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception {
                // Lookups by natural key can return null, so the three lookups are asserted
                // non-null before use; a missing fixture then fails on a clear assert rather than
                // deep inside EcOperations.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inBootstrap.getContext());
                EcUser user = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(EcUserNaturalKey.get("1234"), inBootstrap.getContext());
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inBootstrap.getContext());

                assertNotNull(che);
                assertNotNull(user);
                assertNotNull(pool);

                // EcOperations is built on the same context as the lookups, so it changes the
                // objects the test holds references to.
                EcOperations operations = new EcOperations(inBootstrap.getContext());
                // Login under the OPERATOR program; the asserts below expect the user id as login
                // name, the pool unchanged and the job step IDLE.
                operations.loginUserToChe(che, user, pool, XmlRdtProgramType.OPERATOR);

                // Sets a che message only so that the final assert of this test can show logoff
                // clears it.
                XmlRdtHelper.setCheMessage(che.getNaturalKey(), DISPLAY_MESSAGE, inBootstrap.getContext());

                // This ecState reference is read again after logoff, so the later asserts rely on
                // logoff updating this same state object in place.
                CheECState ecState = che.getECState();

                assertEquals(user.getUserId(), ecState.getLoginName());
                assertEquals(pool.getName(), che.getPool().getName());
                assertEquals(XmlRdtProgramType.OPERATOR, ecState.getInProgramEnum());
                assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());

                // A last yard position is set by hand so the test can check that logoff keeps it.
                che.getECState().setLastYardPosition("2164P.1");
                // Login alone leaves the che UNAVAILABLE; becomeAvailable, checked in the next
                // test, is what moves it to WORKING.
                assertEquals(CheStatus.UNAVAILABLE, ecState.getCheStatusEnum());
                assertNotNull(che.getECState().getLastYardPosition());

                // Logoff is expected to blank the login name, set NOT_LOGGED_IN and LOGGED_OUT,
                // keep the pool, the last yard position and the UNAVAILABLE status, and drop the
                // che message.
                operations.logoffUserFromChe(che, pool);

                assertEquals("", ecState.getLoginName());
                assertEquals(pool.getName(), che.getPool().getName());
                assertEquals(XmlRdtProgramType.NOT_LOGGED_IN, ecState.getInProgramEnum());
                assertNotNull(che.getECState().getLastYardPosition());
                assertEquals(JobStepStatus.LOGGED_OUT, ecState.getJobStepStateEnum());
                assertNotNull(che.getECState().getLastYardPosition());
                assertEquals(CheStatus.UNAVAILABLE, ecState.getCheStatusEnum());
                // The message set after login must be gone, so reading the CHE_MESSAGE state
                // attribute now returns null.
                assertNull(XmlRdtHelper.getStateAttribute(che.getNaturalKey(), StateAttributeKey.CHE_MESSAGE, inBootstrap.getContext()));
            }
        }.initAndExecute();
    }

    /**
     * Toggles che 54 between WORKING and UNAVAILABLE; the job step stays IDLE and the pool is kept
     * throughout.
     */
    @Test
    public void testBecomeAvailableUnavailable() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("54"), inBootstrap.getContext());
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inBootstrap.getContext());

                assertNotNull(che);
                assertNotNull(pool);

                EcOperations operations = new EcOperations(inBootstrap.getContext());

                // HasTrailer.UNKNOWN and a null last argument are enough for becomeAvailable to
                // set the status to WORKING.
                operations.becomeAvailable(che, pool, HasTrailer.UNKNOWN, null);

                CheECState ecState = che.getECState();

                assertEquals(pool.getName(), che.getPool().getName());
                assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

                // becomeUnavailable only changes the status: the same ecState object is expected
                // to keep IDLE and the pool name.
                operations.becomeUnavailable(che, pool);

                assertEquals(pool.getName(), che.getPool().getName());
                assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                assertEquals(CheStatus.UNAVAILABLE, ecState.getCheStatusEnum());
            }
        }.initAndExecute();
    }

    /**
     * Same flow as testBecomeAvailableUnavailable, with a last yard position set while the che is
     * WORKING, to show becomeUnavailable does not clear it.
     */
    @Test
    public void testLastKnownPosNotLostOnBecomeUnavailable() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("54"), inBootstrap.getContext());
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inBootstrap.getContext());

                assertNotNull(che);
                assertNotNull(pool);

                EcOperations operations = new EcOperations(inBootstrap.getContext());

                operations.becomeAvailable(che, pool, HasTrailer.UNKNOWN, null);

                CheECState ecState = che.getECState();

                assertEquals(pool.getName(), che.getPool().getName());
                assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
                // The position is set after becomeAvailable, so the assert after becomeUnavailable
                // checks only what becomeUnavailable does to it.
                che.getECState().setLastYardPosition("2164P.1");

                assertNotNull(che.getECState().getLastYardPosition());

                operations.becomeUnavailable(che, pool);

                assertEquals(pool.getName(), che.getPool().getName());
                assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                assertEquals(CheStatus.UNAVAILABLE, ecState.getCheStatusEnum());
                assertNotNull(che.getECState().getLastYardPosition());
            }
        }.initAndExecute();
    }

    /**
     * Dispatches a work assignment for che 151 and checks the job step the che moves into.
     */
    @Test
    public void testDispatchWorkAssignment() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception {
                CheNaturalKey cheNaturalKey = CheNaturalKey.get("151");
                // The key holder wraps the key of a work instruction from the DEFAULT fixture;
                // several tests reuse the same key, which works because each test starts from a
                // fresh cache.
                IKeyHolder<WorkInstruction> wiKeyHolder = WorkInstructionKeyHolder.get(-1599022048L);
                // Creates the work assignment tying che 151 to that single work instruction; the
                // same key holder list is then passed to dispatch.
                WorkAssignment workAssignment = DomainModelTestUtil.createWorkAssignment(cheNaturalKey, wiKeyHolder, inBootstrap.getContext());

                EcOperations operations = new EcOperations(inBootstrap.getContext());
                operations.dispatchWorkAssignment(workAssignment, Arrays.asList(wiKeyHolder), false);

                // The work assignment is reread by natural key so the asserts see the stored
                // version rather than the local reference passed to dispatch.
                WorkAssignment updatedWorkAssignment = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(workAssignment.getNaturalKey(), inBootstrap.getContext());

                assertNotNull(updatedWorkAssignment);
                CheECState ecState = updatedWorkAssignment.getChe().getECState();
                // For che 151 the dispatched job step is LADEN_TO_ROW, while che 54 with the same
                // work instruction ends in EMPTY_TO_ROW in testUpdateWorkAssignmentProgress, so
                // the resulting job step depends on the che.
                assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
            }
        }.initAndExecute();
    }

    /**
     * Completes a single-instruction work assignment and then checks that completing it a second
     * time is refused.
     */
    @Test
    public void testCompleteWorkAssignment() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception {

                IEcn4Context context = inBootstrap.getContext();
                CheNaturalKey cheNaturalKey = CheNaturalKey.get("54");
                IKeyHolder<WorkInstruction> wiKeyHolder = WorkInstructionKeyHolder.get(-1599022048L);
                WorkAssignment workAssignment = DomainModelTestUtil.createWorkAssignment(cheNaturalKey, wiKeyHolder, context);

                EcOperations operations = new EcOperations(context);
                // An empty UnitAndPosition list and a null last argument mean completion relies on
                // the data held by the work assignment and its work instruction.
                operations.completeWorkAssignment(workAssignment, Collections.<UnitAndPosition>emptyList(), null);

                WorkAssignment updatedWorkAssignment = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(workAssignment.getNaturalKey(), context);
                assertNotNull(updatedWorkAssignment);
                CheECState ecState = updatedWorkAssignment.getChe().getECState();
                assertEquals(WorkAssignmentStatus.COMPLETED, updatedWorkAssignment.getStatusEnum());
                assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                // After completion the work assignment is COMPLETED and finalized and the che is
                // back to IDLE; the finalized flag is what the second call below runs into.
                assertTrue(updatedWorkAssignment.isFinalized());

                // A second completion of the finalized work assignment must throw Ecn4Exception;
                // the expected text is in the cause's message, so the check reads getCause rather
                // than the exception itself.
                try {
                    operations.completeWorkAssignment(workAssignment, Collections.<UnitAndPosition>emptyList(), null);
                    fail("EcOperation completes a finalized WA");
                } catch (Ecn4Exception e) {
                    assertContains("has already been COMPLETED", e.getCause().getMessage());
                }
            }
        }.initAndExecute();
    }


    /**
     * Completes a work assignment holding two work instructions and checks that each container
     * lands on its own instruction's slot.
     */
    @Test
    public void testCompleteWorkAssignmentTwin() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception {

                IEcn4Context context = inBootstrap.getContext();
                CheNaturalKey cheNaturalKey = CheNaturalKey.get("54");
                IKeyHolder<WorkInstruction> wiKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
                IKeyHolder<WorkInstruction> wiKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
                // The four-argument createWorkAssignment puts both work instructions on one work
                // assignment for che 54.
                WorkAssignment workAssignment = DomainModelTestUtil.createWorkAssignment(cheNaturalKey, wiKeyHolder1, wiKeyHolder2, context);

                EcOperations operations = new EcOperations(context);
                operations.completeWorkAssignment(workAssignment, Collections.<UnitAndPosition>emptyList(), null);

                WorkAssignment updatedWorkAssignment = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(workAssignment.getNaturalKey(), context);
                assertNotNull(updatedWorkAssignment);
                CheECState ecState = updatedWorkAssignment.getChe().getECState();
                assertEquals(WorkAssignmentStatus.COMPLETED, updatedWorkAssignment.getStatusEnum());
                assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                assertTrue(updatedWorkAssignment.isFinalized());

                // Both instructions are reloaded by key so the slot checks use their stored state
                // after completion.
                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, wiKeyHolder1.getKey(), context);
                assertNotNull(wi1);

                WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, wiKeyHolder2.getKey(), context);
                assertNotNull(wi2);

                // Each container's position must equal its own instruction's slot, and the two
                // slots must differ, which shows both units were placed and not one onto the
                // other's slot.
                assertEquals(wi1.getLocSlot(), wi1.getContainer().getContainerPosition().getLocSlot());
                assertEquals(wi2.getLocSlot(), wi2.getContainer().getContainerPosition().getLocSlot());
                assertNotEquals(wi1.getLocSlot(), wi2.getLocSlot());
            }
        }.initAndExecute();
    }

    /**
     * Completes a work assignment after its work instruction has been unlinked from it, so
     * completion has to use the data stored on the work assignment itself.
     */
    @Test
    public void testCompleteWorkAssignmentCase1() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception {

                IEcn4Context context = inBootstrap.getContext();
                CheNaturalKey cheNaturalKey = CheNaturalKey.get("54");
                IKeyHolder<WorkInstruction> wiKeyHolder = WorkInstructionKeyHolder.get(-203975136L);
                WorkAssignment workAssignment = DomainModelTestUtil.createWorkAssignment(cheNaturalKey, wiKeyHolder, context);
                // The non-empty completion data is the precondition for this case: without it
                // completion would have nothing to work from once the link below is removed.
                assertFalse(workAssignment.getCompletionData().isEmpty());

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                                                                                                   wiKeyHolder.getKey(),
                                                                                                   context);
                assertNotNull(workInstruction);
                // Clearing the work execution's link leaves the work assignment as the only holder
                // of where the unit must go.
                workInstruction.getWorkExecution().setCheWorkAssignment(null);

                EcOperations operations = new EcOperations(context);
                operations.completeWorkAssignment(workAssignment, Collections.<UnitAndPosition>emptyList(), null);

                WorkAssignment updatedWorkAssignment = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(workAssignment.getNaturalKey(), context);
                assertNotNull(updatedWorkAssignment);
                CheECState ecState = updatedWorkAssignment.getChe().getECState();
                assertEquals(WorkAssignmentStatus.COMPLETED, updatedWorkAssignment.getStatusEnum());
                assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());

                // The container is reloaded by natural key, and its slot, location id and location
                // type must all match the work instruction, showing the completion data carried
                // all three.
                Container updatedContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(workInstruction.getContainer().getNaturalKey(), context);
                assertNotNull(updatedContainer);
                assertEquals(updatedContainer.getContainerPosition().getLocSlot(), workInstruction.getLocSlot());
                assertEquals(updatedContainer.getContainerPosition().getLocId(), workInstruction.getLocId());
                assertEquals(updatedContainer.getContainerPosition().getLocType(), workInstruction.getLocType());
            }
        }.initAndExecute();
    }

    /**
     * Unlinks a different work instruction from its work assignment and completes it; the catch
     * checks for the message that says neither a work instruction nor completion data was
     * available.
     */
    @Test
    public void testCompleteWorkAssignmentCase2() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception {

                IEcn4Context context = inBootstrap.getContext();
                CheNaturalKey cheNaturalKey = CheNaturalKey.get("54");
                IKeyHolder<WorkInstruction> wiKeyHolder = WorkInstructionKeyHolder.get(-1126586080L);
                WorkAssignment workAssignment = DomainModelTestUtil.createWorkAssignment(cheNaturalKey, wiKeyHolder, context);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                                                                                                   wiKeyHolder.getKey(),
                                                                                                   context);
                assertNotNull(workInstruction);
                // Same unlinking step as in testCompleteWorkAssignmentCase1, but with another work
                // instruction key created by the same helper.
                workInstruction.getWorkExecution().setCheWorkAssignment(null);

                try {
                    EcOperations operations = new EcOperations(context);
                    operations.completeWorkAssignment(workAssignment, Collections.<UnitAndPosition>emptyList(), null);
                } catch (Ecn4Exception e) {
                    // The match is made against e.toString(), which includes the exception class
                    // and its own message.
                    assertContains("No work instruction and no completion data available to complete WA", e.toString());
                }
            }
        }.initAndExecute();
    }

    /**
     * Completes a work assignment with an explicit yard slot and checks that the container ends up
     * there.
     */
    @Test
    public void testCompleteWorkAssignmentToNewYardLocation() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception {

                CheNaturalKey cheNaturalKey = CheNaturalKey.get("54");
                IKeyHolder<WorkInstruction> wiKeyHolder = WorkInstructionKeyHolder.get(-1599022048L);
                WorkAssignment workAssignment = DomainModelTestUtil.createWorkAssignment(cheNaturalKey, wiKeyHolder, inBootstrap.getContext());

                final String slot = "M27F05.D";

                IEcn4Context context = inBootstrap.getContext();
                EcOperations operations = new EcOperations(context);
                // One UnitAndPosition built with only a slot (null unit and null third value)
                // supplies the drop position that overrides the planned one.
                operations.completeWorkAssignment(workAssignment, Arrays.asList(new UnitAndPosition.Builder(null,
                                                                                                            slot,
                                                                                                            null,
                                                                                                            context).build()), null);

                WorkAssignment updatedWorkAssignment = DomainObjectHandlerTestUtil.
                    getDomainObjectByNaturalKey(workAssignment.getNaturalKey(), inBootstrap.getContext());
                assertNotNull(updatedWorkAssignment);
                CheECState ecState = updatedWorkAssignment.getChe().getECState();
                assertEquals(WorkAssignmentStatus.COMPLETED, updatedWorkAssignment.getStatusEnum());
                assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());

                // The assert relies on container TEST0000001 being the unit moved by this work
                // instruction; its slot must now be "M27F05.D".
                Container cntr = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inBootstrap.getContext());
                assertNotNull(cntr);
                assertEquals(cntr.getLocSlot(), "M27F05.D");

            }
        }.initAndExecute();
    }

    /**
     * Completes a move with a rail drop position and then checks which reroute targets
     * validateReroute accepts or rejects.
     */
    @Test
    public void testCompleteWorkAssignmentToNewRailLocation() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception {

                IEcn4Context context = inBootstrap.getContext();

                // The shared parameter RL_LOAD under "ECPRM1" is set to "1" before any operation
                // runs, so EcOperations sees it for the rail completion below.
                DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");


                CheNaturalKey cheNaturalKey = CheNaturalKey.get("54");
                IKeyHolder<WorkInstruction> wiKeyHolder = WorkInstructionKeyHolder.get(-1599022048L);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                                                                                                   wiKeyHolder.getKey(),
                                                                                                   inBootstrap.getContext());
                assertNotNull(workInstruction);
                // Ecn4Util.setValue writes the private _locType field directly; it runs before
                // createWorkAssignment so the work assignment is built from a rail instruction.
                Ecn4Util.setValue(workInstruction, "_locType", AbstractXpsYardBin.LOC_TYPE_RAIL);

                WorkAssignment workAssignment = DomainModelTestUtil.createWorkAssignment(cheNaturalKey, wiKeyHolder, inBootstrap.getContext());

                final String slot = "TRC4.1";

                // The rail slot "TRC4.1" is passed the same way as the yard slot in the previous
                // test.
                EcOperations operations = new EcOperations(context);
                operations.completeWorkAssignment(workAssignment, Arrays.asList(new UnitAndPosition.Builder(null,
                                                                                                            slot,
                                                                                                            null,
                                                                                                            context).build()), null);

                WorkAssignment updatedWorkAssignment = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(workAssignment.getNaturalKey(), inBootstrap.getContext());
                assertNotNull(updatedWorkAssignment);
                CheECState ecState = updatedWorkAssignment.getChe().getECState();
                assertEquals(WorkAssignmentStatus.COMPLETED, updatedWorkAssignment.getStatusEnum());
                assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());

                Container cntr = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inBootstrap.getContext());
                assertNotNull(cntr);
                // Both the location type and the slot of the container must now be rail values.
                assertEquals(AbstractXpsYardBin.LOC_TYPE_RAIL, cntr.getLocType());
                assertEquals("TRC4.1", cntr.getLocSlot());

                // These four calls must return without throwing: a yard type with "???" and rail
                // type with three numeric forms, one plain and two with a dot.
                operations.validateReroute(AbstractXpsYardBin.LOC_TYPE_YARD, "???");
                operations.validateReroute(AbstractXpsYardBin.LOC_TYPE_RAIL, "123456");
                operations.validateReroute(AbstractXpsYardBin.LOC_TYPE_RAIL, "1234.567");
                operations.validateReroute(AbstractXpsYardBin.LOC_TYPE_RAIL, "1234567.89");

                // A yard type with "UNKNOWN-123456" must throw; the catch is empty, so any
                // Ecn4Exception counts as the expected rejection.
                try {
                    operations.validateReroute(AbstractXpsYardBin.LOC_TYPE_YARD, "UNKNOWN-123456");
                    fail("validation should have failed");
                } catch (Ecn4Exception e) {
                }

            }
        }.initAndExecute();
    }

    /**
     * Completes a LOAD move to a vessel slot with the operations object switched out of standalone
     * mode.
     */
    @Test
    public void testCompleteWorkAssignmentToNewVesselLocation() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception {
                CheNaturalKey cheNaturalKey = CheNaturalKey.get("720");

                IKeyHolder<WorkInstruction> keyHolder = WorkInstructionKeyHolder.get(-1599022048L);
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                                                                                                   keyHolder.getKey(),
                                                                                                   inBootstrap.getContext());
                assertNotNull(workInstruction);
                // Both private fields are rewritten before createWorkAssignment, so the work
                // assignment is created for a vessel load.
                Ecn4Util.setValue(workInstruction, "_locType", AbstractXpsYardBin.LOC_TYPE_VESSEL);
                Ecn4Util.setValue(workInstruction, "_moveKind", WorkInstructionMoveKind.LOAD.name());

                WorkAssignment workAssignment = DomainModelTestUtil.createWorkAssignment(cheNaturalKey, keyHolder, inBootstrap.getContext());

                Container cntr = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inBootstrap.getContext());
                assertNotNull(cntr);

                final String slot = "01.03.82";

                // The container's slot is saved before completion so the later assert can show it
                // did not change.
                String cntrSlot = cntr.getLocSlot();

                IEcn4Context context = inBootstrap.getContext();

                EcOperations operations = new EcOperations(context);
                // Forcing _standalone to false changes the completion path; the asserts below show
                // the container stays in the yard at its old slot.
                Ecn4Util.setValue(operations, "_standalone", false);
                operations.completeWorkAssignment(workAssignment, Arrays.asList(new UnitAndPosition.Builder(null,
                                                                                                            slot,
                                                                                                            null,
                                                                                                            context).build()), null);

                WorkAssignment updatedWorkAssignment = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(workAssignment.getNaturalKey(), inBootstrap.getContext());
                assertNotNull(updatedWorkAssignment);
                CheECState ecState = updatedWorkAssignment.getChe().getECState();
                assertEquals(WorkAssignmentStatus.COMPLETED, updatedWorkAssignment.getStatusEnum());
                assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());

                // The container keeps its yard type and original slot, while the work
                // instruction's move stage advances to CARRY_COMPLETE, so in this mode completion
                // updates the move stage but does not move the unit.
                assertEquals(AbstractXpsYardBin.LOC_TYPE_YARD, cntr.getLocType());
                assertEquals(cntrSlot, cntr.getLocSlot());
                WorkInstruction updatedWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                                                                                                           keyHolder.getKey(),
                                                                                                           inBootstrap.getContext());
                assertNotNull(updatedWorkInstruction);
                assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, updatedWorkInstruction.getWorkExecution().getMoveStageEnum());

            }
        }.initAndExecute();
    }

    /**
     * Cancels a work assignment, checks it cannot then be completed, and checks the event recorded
     * when a work assignment with no linked work instruction is abandoned.
     */
    @Test
    public void testCancelWorkAssignment() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception {
                // Baseline time taken before any work so the event timestamp can be checked to
                // fall after it.
                Date testBaseLineTime = new Date();
                CheNaturalKey cheNaturalKey = CheNaturalKey.get("54");
                IKeyHolder<WorkInstruction> wiKeyHolder = WorkInstructionKeyHolder.get(-1599022048L);
                WorkAssignment workAssignment = DomainModelTestUtil.createWorkAssignment(cheNaturalKey, wiKeyHolder, inBootstrap.getContext());

                EcOperations operations = new EcOperations(inBootstrap.getContext());
                // ABANDON_JOB leaves the work assignment REJECTED and finalized and the che IDLE.
                operations.cancelWorkAssignment(workAssignment, CheResetStyle.ABANDON_JOB);

                WorkAssignment updatedWorkAssignment = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(workAssignment.getNaturalKey(), inBootstrap.getContext());

                assertNotNull(updatedWorkAssignment);
                CheECState ecState = updatedWorkAssignment.getChe().getECState();
                assertEquals(WorkAssignmentStatus.REJECTED, updatedWorkAssignment.getStatusEnum());
                assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                assertTrue(updatedWorkAssignment.isFinalized());

                // Completing a rejected work assignment must fail, and the cause message names the
                // REJECTED status.
                try {
                    operations.completeWorkAssignment(workAssignment, Collections.<UnitAndPosition>emptyList(), null);
                    fail("EcOperation completes a cancelled WA");
                } catch (Ecn4Exception e) {
                    assertContains("has already been REJECTED", e.getCause().getMessage());
                }

                // ------------------------------------------------------------------------------------------------
                // test cancel event generation for a WA that is not assigned to a WI
                // ------------------------------------------------------------------------------------------------

                WorkAssignment workAssignment1 = DomainModelTestUtil.createWorkAssignment(cheNaturalKey, wiKeyHolder, inBootstrap.getContext());

                // The listener counts inserted events of subtype CheAbandonJob; it is attached
                // before the second cancel so it sees only that cancel's events, and it is
                // detached at the end.
                EcEventDomainModelListener listener = WorkFlowTestUtil.createEcEventDomainModelListener(EcEventSubType.CheAbandonJob, inBootstrap.getContext());
                listener.attach();

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                                                                                                   wiKeyHolder.getKey(),
                                                                                                   inBootstrap.getContext());
                assertNotNull(workInstruction);
                // Unlinking the work instruction makes the second cancel run for a work assignment
                // that no instruction points to.
                workInstruction.getWorkExecution().setCheWorkAssignment(null);

                EcOperations operations1 = new EcOperations(inBootstrap.getContext());
                operations1.cancelWorkAssignment(workAssignment1, CheResetStyle.ABANDON_JOB);

                WorkAssignment updatedWorkAssignment1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(workAssignment1.getNaturalKey(), inBootstrap.getContext());

                assertNotNull(updatedWorkAssignment1);
                CheECState ecState1 = updatedWorkAssignment1.getChe().getECState();
                assertEquals(WorkAssignmentStatus.REJECTED, updatedWorkAssignment1.getStatusEnum());
                assertEquals(JobStepStatus.IDLE, ecState1.getJobStepStateEnum());

                // Exactly one CheAbandonJob event must be inserted by this cancel.
                assertEquals(1, listener.getEcEventTargetSubTypeCount());
                EcEvent insertedEcEvent = listener.getEcEventLastInsertedObject();
                assertNotNull(insertedEcEvent);
                Date ecEventTimestamp = insertedEcEvent.getTimestamp();
                long travelDistance = insertedEcEvent.getTravelDistance();
                EcEventType type = null;
                EcEventSubType subType = null;
                // The event stores type and subtype as Long ordinals; each is mapped back to its
                // enum only when present, and a missing value leaves the enum null so the
                // assertNotNull below fails.
                Long ordinalEventType = insertedEcEvent.getType();

                if (ordinalEventType != null) {
                    type = EcEventType.getEcEventTypeByOrdinal(ordinalEventType);
                }
                Long ordinalEventSubType = insertedEcEvent.getSubType();

                if (ordinalEventSubType != null) {
                    subType = EcEventSubType.getEcEventSubTypeByOrdinal(ordinalEventSubType);
                }

                assertNotNull(type);
                assertEquals(EcEventType.Che_JobAbort, type);

                assertNotNull(subType);
                assertEquals(EcEventSubType.CheAbandonJob, subType);

                assertTrue(ecEventTimestamp.after(testBaseLineTime));
                // The type description must be the text built from the Che_JobAbort and
                // CheAbandonJob pair.
                assertEquals(EcEventSubType.getStringByTypeSubType(EcEventType.Che_JobAbort, EcEventSubType.CheAbandonJob), insertedEcEvent.getTypeDescription());
                assertEquals("54", insertedEcEvent.getCheName());
                // The expected values describe che 54 with an empty operator name, no from or to
                // che, unit TEST0000001, UNASSIGNED pool and point of work, queue "yard-Admin" and
                // move kind YARD.
                assertEquals("", insertedEcEvent.getOperatorName());
                assertNull(insertedEcEvent.getFromCheIdName());
                assertNull(insertedEcEvent.getToCheIdName());
                assertEquals("TEST0000001", insertedEcEvent.getUnitIdName());
                assertEquals("UNASSIGNED", insertedEcEvent.getPoolName());
                assertEquals("UNASSIGNED", insertedEcEvent.getPowName());
                assertEquals("yard-Admin", insertedEcEvent.getWorkQueue());
                assertEquals("YARD", insertedEcEvent.getMoveKind());
                // Travel distance and the work assignment gkey both come out as 0 for this event.
                assertEquals(0L, travelDistance);
                assertFalse(insertedEcEvent.getIsTwinMove());
                long waGkey = insertedEcEvent.getWorkAssignmentGkey();
                assertEquals(0L, waGkey);
                listener.detach();
            }
        }.initAndExecute();
    }

    /**
     * Walks a dispatched work assignment through che location updates and a lift, checking the job
     * step and the last position text after each step.
     */
    @Test
    public void testUpdateWorkAssignmentProgress() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception {
                CheNaturalKey cheNaturalKey = CheNaturalKey.get("54");
                IKeyHolder<WorkInstruction> wiKeyHolder = WorkInstructionKeyHolder.get(-1599022048L);
                WorkAssignment workAssignment = DomainModelTestUtil.createWorkAssignment(cheNaturalKey, wiKeyHolder, inBootstrap.getContext());
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                                                                                                   wiKeyHolder.getKey(),
                                                                                                   inBootstrap.getContext());
                assertNotNull(workInstruction);
                EcOperations operations = new EcOperations(inBootstrap.getContext());

                // (1) Dispatch the assignment

                operations.dispatchWorkAssignment(workAssignment, Arrays.asList(wiKeyHolder), false);

                WorkAssignment updatedWorkAssignment = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(workAssignment.getNaturalKey(), inBootstrap.getContext());
                assertNotNull(updatedWorkAssignment);
                CheECState ecState = updatedWorkAssignment.getChe().getECState();
                // With che 54 the dispatch puts the che in EMPTY_TO_ROW.
                assertEquals(JobStepStatus.EMPTY_TO_ROW, ecState.getJobStepStateEnum());

                // (2) Move the Che to the container's origin location

                Container currentContainer = workInstruction.getContainer();
                assertNotNull(currentContainer);
                String originLocation = currentContainer.getLocSlot();
                assertNotNull(originLocation);

                // Reporting the che at the container's origin slot moves the job step to
                // EMPTY_AT_ROW.
                operations.updateCheLocation(updatedWorkAssignment, originLocation);

                Che updatedChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, inBootstrap.getContext());
                assertNotNull(updatedChe);
                CheECState updatedEcState = updatedChe.getECState();
                assertEquals(JobStepStatus.EMPTY_AT_ROW, updatedEcState.getJobStepStateEnum());
                final IEcn4Context context = inBootstrap.getContext();
                // The expected last position is rebuilt in a read action: the yard area name for
                // the slot at BASIC20 length prefixed with "Y:", or the raw slot when no area name
                // is found; for example a null lookup for originLocation makes the expected value
                // originLocation itself.
                AbstractAction<String> readAction = new AbstractReadAction<String>(context) {
                    @Override
                    protected void run(ActionResult<String> inResult) {
                        final String uiFullPositionWithTier = Ecn4Util.getAreaNameForYardSlot(originLocation, EquipBasicLengthEnum.BASIC20, context);
                        inResult.setResultValue(
                                uiFullPositionWithTier != null ? "Y:" + uiFullPositionWithTier : originLocation);
                    }
                };
                // throwExceptionIfExists reports any exception recorded while the read action ran.
                ActionResult<String> readResult = readAction.execute();
                assertEquals(readResult.getResultValue(), updatedEcState.getLastPosition());
                readResult.throwExceptionIfExists();

                // (3) Update the Che's progress, the container has been picked up
                operations.processLiftForCarryAction(updatedWorkAssignment, "M27F19", Collections.emptyList());

                updatedChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, inBootstrap.getContext());
                assertNotNull(updatedChe);
                updatedEcState = updatedChe.getECState();
                assertEquals(JobStepStatus.EMPTY_TO_ROW, updatedEcState.getJobStepStateEnum());

                // (4) Move the Che to the work instruction's destination location

                final String destinationLocation = workInstruction.getLocSlot();
                assertNotNull(destinationLocation);

                // Reporting the che at the work instruction's own slot keeps the job step at
                // EMPTY_TO_ROW.
                operations.updateCheLocation(updatedWorkAssignment, destinationLocation);

                updatedChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, inBootstrap.getContext());
                assertNotNull(updatedChe);
                updatedEcState = updatedChe.getECState();
                assertEquals(JobStepStatus.EMPTY_TO_ROW, updatedEcState.getJobStepStateEnum());
                // Same expected-position rule as the first read action, applied to the destination
                // slot.
                AbstractAction<String> readAction2 = new AbstractReadAction<String>(context) {
                    @Override
                    protected void run(ActionResult<String> inResult) {
                        final String uiFullPositionWithTier = Ecn4Util.getAreaNameForYardSlot(destinationLocation, EquipBasicLengthEnum.BASIC20, context);
                        inResult.setResultValue(
                                uiFullPositionWithTier != null ? "Y:" + uiFullPositionWithTier : destinationLocation);
                    }
                };
                ActionResult<String> readResult2 = readAction2.execute();
                assertEquals(readResult2.getResultValue(), updatedEcState.getLastPosition());
                readResult2.throwExceptionIfExists();
            }
        }.initAndExecute();
    }

    /**
     * Inventories container TEST0000001 to a given yard slot from che 54 and checks that the
     * container's slot changes to it.
     */
    @Test
    public void testInventoryContainer() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception {
                IEcn4Context context = inBootstrap.getContext();
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("54"), context);
                Container cntr = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), context);
                assertNotNull(che);
                assertNotNull(cntr);
                final String slot = "M21A01.1";
                EcOperations operations = new EcOperations(context);
                // Only the che, the container list and the slot are given; the remaining arguments
                // are null or false.
                operations.inventoryContainer(che, Arrays.asList(cntr), "M21A01.1", null, null, null, false);
                assertEquals(cntr.getLocSlot(), "M21A01.1");
            }
        }.initAndExecute();
    }

    /**
     * Inventories a container with AFT orientation, then changes the orientation with
     * updateContainerLocOrientation and checks the stored value.
     */
    @Test
    public void testUpdateContainerLocOrientation() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception {
                IEcn4Context context = inBootstrap.getContext();
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("54"), context);
                Container cntr = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), context);
                assertNotNull(che);
                assertNotNull(cntr);
                final String slot = "M21A01.1";
                EcOperations operations = new EcOperations(context);
                operations.inventoryContainer(che, Arrays.asList(cntr), "M21A01.1", LocOrientation.AFT, null, null, false);
                ContainerPosition containerPosition = cntr.getContainerPosition();
                // The container position stores the orientation as a Long holding LocOrientation's
                // serial value, so the expected enum is converted the same way.
                assertEquals(Long.valueOf(LocOrientation.AFT.toSerialValue()), containerPosition.getLocOrientation());
                // The orientation update is made on the same container object, and its position is
                // reread to see the new FWD value.
                operations.updateContainerLocOrientation(cntr, LocOrientation.FWD, context);
                containerPosition = cntr.getContainerPosition();
                assertEquals(Long.valueOf(LocOrientation.FWD.toSerialValue()), containerPosition.getLocOrientation());
            }
        }.initAndExecute();
    }

    /**
     * After dispatch, the rehandle check for this work assignment must find no container, so it
     * returns null.
     */
    @Test
    public void testCheckForRehandle() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception {
                CheNaturalKey cheNaturalKey = CheNaturalKey.get("54");
                IKeyHolder<WorkInstruction> wiKeyHolder = WorkInstructionKeyHolder.get(-1599022048L);
                WorkAssignment workAssignment = DomainModelTestUtil.createWorkAssignment(cheNaturalKey, wiKeyHolder, inBootstrap.getContext());
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                                                                                                   wiKeyHolder.getKey(),
                                                                                                   inBootstrap.getContext());
                assertNotNull(workInstruction);
                EcOperations operations = new EcOperations(inBootstrap.getContext());
                operations.dispatchWorkAssignment(workAssignment, Arrays.asList(wiKeyHolder), false);

                WorkAssignment updatedWorkAssignment = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(workAssignment.getNaturalKey(), inBootstrap.getContext());
                assertNotNull(updatedWorkAssignment);
                CheECState ecState = updatedWorkAssignment.getChe().getECState();
                assertEquals(JobStepStatus.EMPTY_TO_ROW, ecState.getJobStepStateEnum());
                RehandleOperations rehandleOperations = new RehandleOperations(inBootstrap.getContext());
                Container rehandle = rehandleOperations.checkRehandleByWorkAssignment(workAssignment);
                assertNull(rehandle);
            }
        }.initAndExecute();
    }

    /**
     * After dispatch, checkForWorkAssignmentSwap must hand back a work assignment with the same
     * key, meaning no swap took place.
     */
    @Test
    public void testCheckForSwap() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception {
                CheNaturalKey cheNaturalKey = CheNaturalKey.get("54");
                IKeyHolder<WorkInstruction> wiKeyHolder = WorkInstructionKeyHolder.get(-1599022048L);

                WorkAssignment workAssignment = DomainModelTestUtil.createWorkAssignment(cheNaturalKey, wiKeyHolder, inBootstrap.getContext());
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                                                                                                   wiKeyHolder.getKey(),
                                                                                                   inBootstrap.getContext());
                assertNotNull(workInstruction);
                EcOperations operations = new EcOperations(inBootstrap.getContext());
                // SwapOperations is built on the same context as EcOperations so it sees the
                // dispatched state.
                SwapOperations swpOperations = new SwapOperations(inBootstrap.getContext());
                operations.dispatchWorkAssignment(workAssignment, Arrays.asList(wiKeyHolder), false);

                WorkAssignment updatedWorkAssignment = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(workAssignment.getNaturalKey(), inBootstrap.getContext());
                assertNotNull(updatedWorkAssignment);
                CheECState ecState = updatedWorkAssignment.getChe().getECState();
                assertEquals(JobStepStatus.EMPTY_TO_ROW, ecState.getJobStepStateEnum());
                WorkAssignment newWorkAssignment = swpOperations.checkForWorkAssignmentSwap(workAssignment);
                assertEquals(workAssignment.getKey(), newWorkAssignment.getKey());
            }
        }.initAndExecute();
    }

    /**
     * Checks DischargedWIFilter case by case on one discharge work instruction, changing a single
     * field at a time and asserting whether the filter accepts it.
     */
    @Test
    public void testDischargeWiFIlter() {
        // Uses the DPWA_LOCAL_WS_DISCHARGE configuration instead of DEFAULT, so the work
        // instruction key below belongs to that fixture.
        new CacheTemplate(TestConfiguration.DPWA_LOCAL_WS_DISCHARGE) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                final IEcn4Context context = inBootstrap.getContext();

                CheNaturalKey cheNaturalKey = CheNaturalKey.get("720");
                CheNaturalKey cheNaturalKeyOther = CheNaturalKey.get("702");
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, inBootstrap.getContext());
                assertNotNull(che);
                final Che cheOther = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKeyOther, inBootstrap.getContext());
                assertNotNull(cheOther);

                // The filter checks run in an inner write action inside an outer one; each result
                // is rethrown, first inside the outer run and then in execute, so any exception
                // recorded by either action reaches the test.
                AbstractAction<Void> writeAction = new AbstractWriteAction<Void>(context) {

                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        AbstractAction<Void> testDischargeFilterAction = new AbstractWriteAction<Void>(context) {
                            @Override
                            protected void run(ActionResult<Void> inResult2) {
                                final IKeyHolder<WorkInstruction> wiKeyHolder = WorkInstructionKeyHolder.get(-1195218656L);
                                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                                                                                                                          wiKeyHolder.getKey(),
                                                                                                                          context);
                                // A Java assert only runs when assertions are enabled with -ea;
                                // otherwise this line does nothing.
                                assert workInstruction != null;
                                // The queue key is saved before the queue is cleared, so the
                                // reference can be restored for the following cases.
                                Long initialQueue = workInstruction.getQueue().getKey();
                                setDomainObjectValue(workInstruction, WorkInstructionBizMetafield.QUEUE_REFERENCE, null, context);
                                // The filter is built with a null first argument and che 720, and
                                // is reused for every case below.
                                SwapOperations.DischargedWIFilter dischargedWIFilter = new SwapOperations.DischargedWIFilter(null, che, context);

                                // With no queue reference the instruction is rejected.
                                assertFalse(dischargedWIFilter.accept(workInstruction));

                                setDomainObjectValue(workInstruction, WorkInstructionBizMetafield.QUEUE_REFERENCE, initialQueue, context);
                                setDomainObjectValue(workInstruction, WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.LOAD.name(), context);
                                // With the queue restored but move kind LOAD the instruction is
                                // still rejected.
                                assertFalse(dischargedWIFilter.accept(workInstruction));

                                setDomainObjectValue(workInstruction, WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DSCH.name(), context);
                                WorkExecution currentWE = workInstruction.getWorkExecution();
                                currentWE.setMoveStageEnum(WorkExecutionMoveStage.PLANNED, false);
                                // As a DSCH move in PLANNED stage it is rejected.
                                assertFalse(dischargedWIFilter.accept(workInstruction));

                                currentWE.setMoveStageEnum(WorkExecutionMoveStage.CARRY_READY, false);
                                String locSlot = workInstruction.getLocSlot();
                                assertNotNull(locSlot);

                                // Placing the instruction at position "FLD" and then "EC" gives
                                // two more rejected cases.
                                WorkFlowTestUtil.prepareSingleWorkInstruction(wiKeyHolder, "FLD", context);
                                assertFalse(dischargedWIFilter.accept(workInstruction));

                                WorkFlowTestUtil.prepareSingleWorkInstruction(wiKeyHolder, "EC", context);
                                assertFalse(dischargedWIFilter.accept(workInstruction));

                                // Returning the instruction to its saved slot makes the position
                                // valid again before the suspend state is tested.
                                WorkFlowTestUtil.prepareSingleWorkInstruction(wiKeyHolder, locSlot, context);

                                // Suspend state '+' is rejected; '-' is set next so that the
                                // remaining cases pass the suspend check.
                                setDomainObjectValue(workInstruction, WorkInstructionBizMetafield.SUSPEND_STATE, '+', context);
                                assertFalse(dischargedWIFilter.accept(workInstruction));

                                setDomainObjectValue(workInstruction, WorkInstructionBizMetafield.SUSPEND_STATE, '-', context);
                                // The instruction's work execution is moved onto a work assignment
                                // for the other che (702), whose job step ends as IDLE.
                                WorkAssignment workAssignmentOther = DomainModelTestUtil.createWorkAssignment(cheNaturalKeyOther,
                                                                                                              wiKeyHolder,
                                                                                                              context);
                                currentWE.setCheWorkAssignment(workAssignmentOther);
                                cheOther.getECState().setJobStepStateEnum(JobStepStatus.EMPTY_AT_SHIP);
                                cheOther.getECState().setJobStepStateEnum(JobStepStatus.IDLE);
                                setDomainObjectValue(workInstruction, WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, true, context);

                                // With this setup and TWIN_INTENDED_CARRY true the filter accepts
                                // the instruction.
                                assertTrue(dischargedWIFilter.accept(workInstruction));

                                // Acceptance holds whether che 720 is twin-lift capable or not,
                                // and also when the twin-intended flag is then cleared.
                                setDomainObjectValue(che, CheBizMetafield.TWIN_LIFT_CAPABLE, true, context);
                                assertTrue(dischargedWIFilter.accept(workInstruction));

                                setDomainObjectValue(che, CheBizMetafield.TWIN_LIFT_CAPABLE, false, context);

                                setDomainObjectValue(workInstruction, WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, false, context);
                                assertTrue(dischargedWIFilter.accept(workInstruction));
                            }
                        };
                        ActionResult<Void> testDischargeFilterResult = testDischargeFilterAction.execute();
                        testDischargeFilterResult.throwExceptionIfExists();
                    }

                    // Writes one metafield on any domain object through
                    // DomainModelTestUtil.update, using a single-entry map.
                    private void setDomainObjectValue(IDomainObject inDomainObject, MetafieldId inQueueReference, Object inValue, IEcn4Context inContext) {
                        DomainModelTestUtil.update(inDomainObject, Collections.singletonMap(inQueueReference, inValue), inContext);
                    }
                };
                ActionResult<Void> testDischargeFilterResult = writeAction.execute();
                testDischargeFilterResult.throwExceptionIfExists();

            }
        }.initAndExecute();
    }

    /**
     * Sets up three carry-ready discharge moves on three ches and checks that checkForSwapAtShip
     * keeps the first two work assignments and swaps the third.
     */
    @Test
    public void testCheckForSwapAtShip() {

        // The swap-check interval property is set to "0" before the template is created.
        System.setProperty("com.talbero.ecn4.gc.CHECK_SWAPPING_SCHEDULED_EXECUTION_INTERVAL", "0");
        new CacheTemplate(TestConfiguration.DPWA_LOCAL_WS_DISCHARGE) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                final IEcn4Context context = inBootstrap.getContext();

                // The shared parameter DSP_AQU under "ECPRM1" is set to "0" before the swap checks
                // run.
                DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.DSP_AQU.getLiteral(), "0");

                CheNaturalKey cheNaturalKey1 = CheNaturalKey.get("720");
                CheNaturalKey cheNaturalKey2 = CheNaturalKey.get("702");
                CheNaturalKey cheNaturalKey3 = CheNaturalKey.get("701");
                final Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey1, context);
                assertNotNull(che1);

                final Che che2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey2, context);
                assertNotNull(che2);
                final Che che3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey3, context);
                assertNotNull(che3);

                IKeyHolder<WorkInstruction> keyHolder1 = WorkInstructionKeyHolder.get(-1195218656L);
                IKeyHolder<WorkInstruction> keyHolder2 = WorkInstructionKeyHolder.get(-1453920992L);
                IKeyHolder<WorkInstruction> keyHolder3 = WorkInstructionKeyHolder.get(-172339424L);
                // Each prepareMove call gives a container an origin slot and a work instruction
                // destination slot.
                WorkFlowTestUtil.prepareMove(ContainerNaturalKey.get("TEST0000001"), "331A04.C", keyHolder1, "303A14.A", inBootstrap.getContext());
                WorkFlowTestUtil.prepareMove(ContainerNaturalKey.get("TEST0000002"), "331A06.C", keyHolder2, "303A16.A", inBootstrap.getContext());
                WorkFlowTestUtil.prepareMove(ContainerNaturalKey.get("TEST0000002"), "331A08.C", keyHolder2, "303A12.A", inBootstrap.getContext());
                // The work executions get discharge times of 1000 ms and 2000 ms after the epoch,
                // so che 701's move is the latest of the three.
                setPropertiesForWE(keyHolder1, cheNaturalKey1, 1000L, context);
                setPropertiesForWE(keyHolder2, cheNaturalKey2, 1000L, context);
                setPropertiesForWE(keyHolder3, cheNaturalKey3, 2000L, context);
                WorkAssignment workAssignment1 = DomainModelTestUtil.createWorkAssignment(cheNaturalKey1, keyHolder1, context);
                WorkAssignment workAssignment2 = DomainModelTestUtil.createWorkAssignment(cheNaturalKey2, keyHolder2, context);
                WorkAssignment workAssignment3 = DomainModelTestUtil.createWorkAssignment(cheNaturalKey3, keyHolder3, context);

                // For the first two work assignments the container before and after the check must
                // match, so no swap is made.
                WorkAssignment assignedWorkAssignment1 = checkForSwapOfWorkAssignment(workAssignment1, context);
                assertTrue("Swap of WA is not allowed", compareInitialAndFinalWA(workAssignment1, assignedWorkAssignment1, context));

                WorkAssignment assignedWorkAssignment2 = checkForSwapOfWorkAssignment(workAssignment2, context);
                assertTrue("Swap of WA is not allowed", compareInitialAndFinalWA(workAssignment2, assignedWorkAssignment2, context));

                // For che 701's work assignment the container must differ after the check, which
                // means a swap was made.
                WorkAssignment swapWorkAssignment = checkForSwapOfWorkAssignment(workAssignment3, context);
                assertFalse("Swap of WA is expected", compareInitialAndFinalWA(workAssignment3, swapWorkAssignment, context));
            }

            // Returns true when the first work instruction of both work assignments carries a
            // container with the same equipment id, and false otherwise; it runs in a write action
            // and rethrows any recorded exception.
            private boolean compareInitialAndFinalWA(final WorkAssignment inWorkAssignment, final WorkAssignment inAssignedWorkAssignment, final IEcn4Context inContext) {
                AbstractAction<Boolean> action = new AbstractWriteAction<Boolean>(inContext) {

                    @Override
                    protected void run(ActionResult<Boolean> inResult) {
                        WorkInstruction assignedWorkInstruction = inAssignedWorkAssignment.getFirstWorkInstruction(inContext);
                        WorkInstruction oldWorkInstruction = inWorkAssignment.getFirstWorkInstruction(inContext);
                        // Java asserts, active only with -ea; a null first work instruction would
                        // otherwise fail with a NullPointerException on the next line.
                        assert assignedWorkInstruction != null;
                        assert oldWorkInstruction != null;
                        if (assignedWorkInstruction.getContainer().getEquipmentId().equals(oldWorkInstruction.getContainer().getEquipmentId())) {
                            inResult.setResultValue(true);
                        } else {
                            inResult.setResultValue(false);
                        }
                    }
                };
                ActionResult<Boolean> actionResult = action.execute();
                actionResult.throwExceptionIfExists();
                return actionResult.getResultValue();
            }

            // Runs checkForSwapAtShip with true inside a write action and returns the replicate(0)
            // result of the work assignment it yields, rethrowing any exception recorded by the
            // action.
            private WorkAssignment checkForSwapOfWorkAssignment(final WorkAssignment inWorkAssignment, final IEcn4Context inContext) {
                AbstractAction<WorkAssignment> action = new AbstractWriteAction<WorkAssignment>(inContext) {
                    @Override
                    protected void run(ActionResult<WorkAssignment> inResult) throws Ecn4Exception {
                        SwapOperations operations = new SwapOperations(inContext);
                        WorkAssignment assignedWorkAssignment = operations.checkForSwapAtShip(inWorkAssignment, true);
                        inResult.setResultValue((WorkAssignment) assignedWorkAssignment.replicate(0));
                    }
                };
                ActionResult<WorkAssignment> actionResult = action.execute();
                actionResult.throwExceptionIfExists();
                return actionResult.getResultValue();
            }

            // Marks the work instruction's execution CARRY_READY, stamps its discharge time from
            // milliseconds since the epoch and assigns it to the given che's id.
            private void setPropertiesForWE(IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder, CheNaturalKey inCheNaturalKey, long inDischargeTime, IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
                assertNotNull(che);
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionIKeyHolder.getKey(), inContext);
                assert workInstruction != null;
                WorkExecution workExecution = workInstruction.getWorkExecution();
                workExecution.setMoveStageEnum(WorkExecutionMoveStage.CARRY_READY, false);
                workExecution.setHistoryDischargeTime(new Date(inDischargeTime));
                workExecution.setChe(che.getCheId());
            }
        }.initAndExecute();
    }


    /**
     * Sets up a twin work assignment on che 54 and a single one on che 55, then checks that
     * checkForOutOfSequenceTwins brings the separate work instruction onto a shared work
     * assignment with the twin.
     */
    @Test
    public void testCheckForOutOfSequenceTwins() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception {
                CheNaturalKey cheNaturalKey1 = CheNaturalKey.get("54");
                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey1, inBootstrap.getContext());
                assertNotNull(che1);
                // Both ches are made twin-lift capable, put into SELF_COMPLETE mode through the
                // ordinal of the enum, and given _maximumWeight 601.
                DomainModelTestUtil.update(che1, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.TWIN_LIFT_CAPABLE,
                                                                                               Boolean.TRUE), inBootstrap.getContext());
                Ecn4Util.setValue(che1, "_cheOperatingMode", (long) CheOperatingMode.SELF_COMPLETE.ordinal());
                Ecn4Util.setValue(che1, "_maximumWeight", 601L);
                IKeyHolder<WorkInstruction> wiKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
                IKeyHolder<WorkInstruction> wiKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
                WorkAssignment workAssignment = DomainModelTestUtil.createWorkAssignment(cheNaturalKey1, wiKeyHolder1, wiKeyHolder2, inBootstrap.getContext());

                CheNaturalKey cheNaturalKey2 = CheNaturalKey.get("55");
                Che che2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey2, inBootstrap.getContext());
                assertNotNull(che2);
                DomainModelTestUtil.update(che2, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.TWIN_LIFT_CAPABLE,
                                                                                               Boolean.TRUE), inBootstrap.getContext());
                Ecn4Util.setValue(che2, "_cheOperatingMode", (long) CheOperatingMode.SELF_COMPLETE.ordinal());
                Ecn4Util.setValue(che2, "_maximumWeight", 601L);
                IKeyHolder<WorkInstruction> wiKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
                // Che 55 gets its own work assignment for the third work instruction; its result
                // is not kept because the check is made through the work executions.
                DomainModelTestUtil.createWorkAssignment(cheNaturalKey2, wiKeyHolder3, inBootstrap.getContext());

                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                                                                                                   wiKeyHolder1.getKey(),
                                                                                                   inBootstrap.getContext());
                assertNotNull(workInstruction1);
                WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                                                                                                   wiKeyHolder2.getKey(),
                                                                                                   inBootstrap.getContext());
                assertNotNull(workInstruction2);
                WorkInstruction workInstruction3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                                                                                                   wiKeyHolder3.getKey(),
                                                                                                   inBootstrap.getContext());
                assertNotNull(workInstruction3);

                // The first two instructions get the TWIN_WITH values 'N' and 'P' and are both
                // marked as intended to be carried as twins.
                DomainModelTestUtil.update(workInstruction1, Collections.<MetafieldId, Object>singletonMap(
                    WorkInstructionBizMetafield.TWIN_WITH, 'N'), inBootstrap.getContext());
                DomainModelTestUtil.update(workInstruction1, Collections.<MetafieldId, Object>singletonMap(
                    WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, Boolean.TRUE), inBootstrap.getContext());
                DomainModelTestUtil.update(workInstruction2, Collections.<MetafieldId, Object>singletonMap(
                    WorkInstructionBizMetafield.TWIN_WITH, 'P'), inBootstrap.getContext());
                DomainModelTestUtil.update(workInstruction2, Collections.<MetafieldId, Object>singletonMap(
                    WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, Boolean.TRUE), inBootstrap.getContext());

                EcOperations operations = new EcOperations(inBootstrap.getContext());
                // Dispatch of che 54's work assignment is expected to leave that che in
                // EMPTY_TO_ROW.
                operations.dispatchWorkAssignment(workAssignment, Arrays.asList(wiKeyHolder3), false);

                WorkAssignment updatedWorkAssignment = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(workAssignment.getNaturalKey(), inBootstrap.getContext());
                assertNotNull(updatedWorkAssignment);
                CheECState ecState = updatedWorkAssignment.getChe().getECState();
                assertEquals(JobStepStatus.EMPTY_TO_ROW, ecState.getJobStepStateEnum());

                List<Container> containers = new ArrayList<>();
                Container cntr1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inBootstrap.getContext());
                Container cntr3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000003"), inBootstrap.getContext());
                containers.add(cntr1);
                containers.add(cntr3);
                // The check gets containers TEST0000001 and TEST0000003; afterwards the work
                // executions of the first and third instructions must point to the same work
                // assignment.
                operations.checkForOutOfSequenceTwins(containers);
                assertEquals(workInstruction1.getWorkExecution().getCheWorkAssignment(),
                             workInstruction3.getWorkExecution().getCheWorkAssignment());
            }
        }.initAndExecute();
    }

    /**
     * Logs two ches in over XML RDT messages, dispatches one container to each, marks the two
     * instructions as twins and checks that the out-of-sequence check merges them and idles the
     * second che.
     */
    @Test
    public void testCheckForOutOfSequenceTwins2Cntrs() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception {
                CheNaturalKey cheNaturalKey1 = CheNaturalKey.get("702");
                CheNaturalKey cheNaturalKey2 = CheNaturalKey.get("720");
                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey1, inBootstrap.getContext());
                assertNotNull(che1);
                // Both ches are made twin-lift capable before they log in.
                DomainModelTestUtil.update(che1, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.TWIN_LIFT_CAPABLE, Boolean.TRUE), inBootstrap.getContext());
                Che che2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey2, inBootstrap.getContext());
                assertNotNull(che2);
                DomainModelTestUtil.update(che2, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.TWIN_LIFT_CAPABLE, Boolean.TRUE), inBootstrap.getContext());

                IKeyHolder<WorkInstruction> keyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
                IKeyHolder<WorkInstruction> keyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
                // Each prepareMove gives a container an origin slot and its work instruction a
                // destination slot.
                WorkFlowTestUtil.prepareMove(ContainerNaturalKey.get("TEST0000001"), "331A04.C", keyHolder1, "303A14.A", inBootstrap.getContext());
                WorkFlowTestUtil.prepareMove(ContainerNaturalKey.get("TEST0000002"), "331A06.C", keyHolder2, "303A16.A", inBootstrap.getContext());
                String[] cheIDs = new String[]{"720", "702"};
                // One request processor handles the login and availability messages for both ches,
                // in order.
                XmlRdtRequestProcessor xmlRdtRequestProcessor = new XmlRdtRequestProcessor(true, inBootstrap.getContext());
                for (String cheID : cheIDs) {
                    // Each che is first logged in as user 1234 in pool UNASSIGNED, then sent a
                    // FORM_UNAVAILABLE message with AVAL='A'.
                    String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                      "  <che CHID='" + cheID + "'>" +
                                      "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                      "      <pool name='UNASSIGNED'/>" +
                                      "    </user>" +
                                      "  </che>" +
                                      "</message>";
                    xmlRdtRequestProcessor.handleMessage(inputMsg);
                    String inputMsg1 = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                      "  <che CHID='" + cheID + "'>" +
                                      "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                                        "  </che>" +
                                        "</message>";
                    xmlRdtRequestProcessor.handleMessage(inputMsg1);
                }

                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                                                                                                   keyHolder1.getKey(),
                                                                                                   inBootstrap.getContext());
                assertNotNull(workInstruction1);
                WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                                                                                                   keyHolder2.getKey(),
                                                                                                   inBootstrap.getContext());
                assertNotNull(workInstruction2);
                // The work assignments come from DispatchRequestProcessor rather than
                // DomainModelTestUtil, one per che, each with its own work instruction.
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inBootstrap.getContext());
                WorkAssignment workAssignment1 = dispatchRequestProcessor.dispatch(cheNaturalKey1, Arrays.asList(keyHolder1), null);
                WorkAssignment workAssignment2 = dispatchRequestProcessor.dispatch(cheNaturalKey2, Arrays.asList(keyHolder2), null);

                WorkAssignment updatedWorkAssignment1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(workAssignment1.getNaturalKey(), inBootstrap.getContext());
                assertNotNull(updatedWorkAssignment1);
                WorkAssignment updatedWorkAssignment2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(workAssignment2.getNaturalKey(), inBootstrap.getContext());
                assertNotNull(updatedWorkAssignment2);
                CheECState ecState1 = updatedWorkAssignment1.getChe().getECState();
                // Both ches must be in EMPTY_TO_ROW before the twin check runs.
                assertEquals(JobStepStatus.EMPTY_TO_ROW, ecState1.getJobStepStateEnum());
                CheECState ecState2 = updatedWorkAssignment2.getChe().getECState();
                assertEquals(JobStepStatus.EMPTY_TO_ROW, ecState2.getJobStepStateEnum());

                List<Container> containers = new ArrayList<>();
                Container cntr1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inBootstrap.getContext());
                Container cntr2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), inBootstrap.getContext());
                containers.add(cntr1);
                containers.add(cntr2);
                // The TWIN_WITH and TWIN_INTENDED_CARRY values are set after dispatch, so the two
                // work assignments were created as separate singles.
                DomainModelTestUtil.update(workInstruction1, Collections.<MetafieldId, Object>singletonMap(
                    WorkInstructionBizMetafield.TWIN_WITH, 'N'), inBootstrap.getContext());
                DomainModelTestUtil.update(workInstruction1, Collections.<MetafieldId, Object>singletonMap(
                    WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, Boolean.TRUE), inBootstrap.getContext());
                DomainModelTestUtil.update(workInstruction2, Collections.<MetafieldId, Object>singletonMap(
                    WorkInstructionBizMetafield.TWIN_WITH, 'P'), inBootstrap.getContext());
                DomainModelTestUtil.update(workInstruction2, Collections.<MetafieldId, Object>singletonMap(
                    WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, Boolean.TRUE), inBootstrap.getContext());

                EcOperations operations = new EcOperations(inBootstrap.getContext());
                // After the check both work instructions share one work assignment, and che 720's
                // EC state, reread by natural key, is IDLE.
                operations.checkForOutOfSequenceTwins(containers);
                assertEquals(workInstruction1.getWorkExecution().getCheWorkAssignment(), workInstruction2.getWorkExecution().getCheWorkAssignment());
                CheECState updatedEcState2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ecState2.getNaturalKey(), inBootstrap.getContext());
                assertNotNull(updatedEcState2);
                assertEquals(JobStepStatus.IDLE, updatedEcState2.getJobStepStateEnum());
            }
        }.initAndExecute();
    }

    /**
     * Same setup as testCheckForOutOfSequenceTwins except that the ches' _maximumWeight is not set
     * to 601; with that one difference the first and third work instructions stay on different
     * work assignments.
     */
    @Test
    public void testCheckForHeavyOutOfSequenceTwins() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception {
                CheNaturalKey cheNaturalKey1 = CheNaturalKey.get("54");
                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey1, inBootstrap.getContext());
                assertNotNull(che1);
                DomainModelTestUtil.update(che1, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.TWIN_LIFT_CAPABLE,
                                                                                               Boolean.TRUE), inBootstrap.getContext());
                Ecn4Util.setValue(che1, "_cheOperatingMode", (long) CheOperatingMode.SELF_COMPLETE.ordinal());
                IKeyHolder<WorkInstruction> wiKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
                IKeyHolder<WorkInstruction> wiKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
                WorkAssignment workAssignment = DomainModelTestUtil.createWorkAssignment(cheNaturalKey1, wiKeyHolder1, wiKeyHolder2, inBootstrap.getContext());

                CheNaturalKey cheNaturalKey2 = CheNaturalKey.get("55");
                Che che2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey2, inBootstrap.getContext());
                assertNotNull(che2);
                DomainModelTestUtil.update(che2, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.TWIN_LIFT_CAPABLE,
                                                                                               Boolean.TRUE), inBootstrap.getContext());
                Ecn4Util.setValue(che2, "_cheOperatingMode", (long) CheOperatingMode.SELF_COMPLETE.ordinal());
                IKeyHolder<WorkInstruction> wiKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
                DomainModelTestUtil.createWorkAssignment(cheNaturalKey2, wiKeyHolder3, inBootstrap.getContext());

                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                                                                                                   wiKeyHolder1.getKey(),
                                                                                                   inBootstrap.getContext());
                assertNotNull(workInstruction1);
                WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                                                                                                   wiKeyHolder2.getKey(),
                                                                                                   inBootstrap.getContext());
                assertNotNull(workInstruction2);
                WorkInstruction workInstruction3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                                                                                                   wiKeyHolder3.getKey(),
                                                                                                   inBootstrap.getContext());
                assertNotNull(workInstruction3);

                DomainModelTestUtil.update(workInstruction1, Collections.<MetafieldId, Object>singletonMap(
                    WorkInstructionBizMetafield.TWIN_WITH, 'N'), inBootstrap.getContext());
                DomainModelTestUtil.update(workInstruction1, Collections.<MetafieldId, Object>singletonMap(
                    WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, Boolean.TRUE), inBootstrap.getContext());
                DomainModelTestUtil.update(workInstruction2, Collections.<MetafieldId, Object>singletonMap(
                    WorkInstructionBizMetafield.TWIN_WITH, 'P'), inBootstrap.getContext());
                DomainModelTestUtil.update(workInstruction2, Collections.<MetafieldId, Object>singletonMap(
                    WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, Boolean.TRUE), inBootstrap.getContext());

                EcOperations operations = new EcOperations(inBootstrap.getContext());
                operations.dispatchWorkAssignment(workAssignment, Arrays.asList(wiKeyHolder3), false);

                WorkAssignment updatedWorkAssignment = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(workAssignment.getNaturalKey(), inBootstrap.getContext());
                assertNotNull(updatedWorkAssignment);
                CheECState ecState = updatedWorkAssignment.getChe().getECState();
                assertEquals(JobStepStatus.EMPTY_TO_ROW, ecState.getJobStepStateEnum());

                List<Container> containers = new ArrayList<>();
                Container cntr1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inBootstrap.getContext());
                Container cntr3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000003"), inBootstrap.getContext());
                containers.add(cntr1);
                containers.add(cntr3);
                // Unlike the earlier twin test, the work assignments of the first and third
                // instructions must still differ after the check.
                operations.checkForOutOfSequenceTwins(containers);
                assertNotEquals(workInstruction1.getWorkExecution().getCheWorkAssignment(),
                                workInstruction3.getWorkExecution().getCheWorkAssignment());
            }
        }.initAndExecute();
    }

    /**
     * Undoes a work assignment twice, once while linked to its work instruction and once after
     * unlinking, and expects it removed and the che IDLE each time.
     */
    @Test
    public void testUndoWorkAssignment() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception {
                CheNaturalKey cheNaturalKey = CheNaturalKey.get("54");
                IKeyHolder<WorkInstruction> wiKeyHolder = WorkInstructionKeyHolder.get(-1599022048L);
                WorkAssignment workAssignment = DomainModelTestUtil.createWorkAssignment(cheNaturalKey, wiKeyHolder, inBootstrap.getContext());
                // The EC state is taken before the undo; the assert after the undo checks the same
                // object.
                CheECState ecState = workAssignment.getChe().getECState();
                EcOperations operations = new EcOperations(inBootstrap.getContext());
                operations.undoWorkAssignment(workAssignment, false);
                WorkAssignment updatedWorkAssignment = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(workAssignment.getNaturalKey(), inBootstrap.getContext());
                // The work assignment can no longer be found by natural key after undo.
                assertNull(updatedWorkAssignment);
                assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());

                // ---------------------------------------------------------------------------------------------
                // test undo of a WA that is not assigned to a WI
                // ---------------------------------------------------------------------------------------------

                WorkAssignment workAssignment1 = DomainModelTestUtil.createWorkAssignment(cheNaturalKey, wiKeyHolder, inBootstrap.getContext());

                CheECState ecState1 = workAssignment1.getChe().getECState();

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                                                                                                   wiKeyHolder.getKey(),
                                                                                                   inBootstrap.getContext());
                assertNotNull(workInstruction);
                // Unlinking the work instruction makes the second undo run for a work assignment
                // that no instruction points to.
                workInstruction.getWorkExecution().setCheWorkAssignment(null);

                EcOperations operations1 = new EcOperations(inBootstrap.getContext());
                operations1.undoWorkAssignment(workAssignment1, false);

                WorkAssignment updatedWorkAssignment1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(workAssignment1.getNaturalKey(), inBootstrap.getContext());
                assertNull(updatedWorkAssignment1);
                assertEquals(JobStepStatus.IDLE, ecState1.getJobStepStateEnum());
            }
        }.initAndExecute();
    }

    /**
     * Resets a che fed by the local AEMS configuration and waits for its status to go WORKING,
     * then UNAVAILABLE after the reset, then WORKING again.
     */
    @Test
    public void testCheReset() {
        final String cheFullName = "ASC053";
        final CheNaturalKey cheShortName = CheNaturalKey.get("53");
        // The initial che list is given as a system property before the template is created;
        // "ASC053" is the full name while the che is looked up by the natural key "53".
        System.setProperty("com.talbero.ecn4.asc.local_aems.INITIAL_CHE_LIST", cheFullName + "(assignable-Undefined-Idle-Undefined)");
        new CacheTemplate(TestConfiguration.DPWA_LOCAL_AEMS) {
            @Override
            protected Ecn4Bootstrap createBootStrap() {
                return new Ecn4TestBootstrap(getTestConfiguration()) {
                    @Override
                    protected void initDomainManagers() {
                        super.initDomainManagers();
                    }
                };
            }

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception {

                final IEcn4Context context = inBootstrap.getContext();
                // The gate polls domain objects of a class until one passes a filter or the wait
                // time runs out.
                Ecn4DomainObjectAttributeGate gate = new Ecn4DomainObjectAttributeGate(context);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheShortName, context);
                assertNotNull(che);

                // The che must reach WORKING within 10 seconds; the non-null result of waitFor is
                // what shows a matching state was found.
                assertNotNull("Che available after initial aems poll",
                              gate.waitFor(10, TimeUnit.SECONDS, CheECState.class, new IDomainObjectFilter<CheECState>() {
                                  @Override
                                  public boolean accept(@NotNull CheECState inCandidate) {
                                      // A candidate matches only when its key equals this che's
                                      // key and its status is WORKING, so states of other ches are
                                      // ignored.
                                      return inCandidate.getKey().equals(che.getKey()) && CheStatus.WORKING.equals(inCandidate.getCheStatusEnum());
                                  }
                              }));

                assertEquals(CheStatus.WORKING, che.getCheECState().getCheStatusEnum());

                ResetOperations resetOperations = new ResetOperations(context);
                // Reset with ABORT and an empty list; the following waits expect UNAVAILABLE first
                // and WORKING again afterwards.
                resetOperations.resetChe(che, CheResetStyle.ABORT, ImmutableList.of());

                // Che must be unavailable ...
                assertNotNull("Che unavailable after reset",
                              gate.waitFor(10, TimeUnit.SECONDS, CheECState.class, new IDomainObjectFilter<CheECState>() {
                                  @Override
                                  public boolean accept(@NotNull CheECState inCandidate) {
                                      return inCandidate.getKey().equals(che.getKey()) && CheStatus.UNAVAILABLE.equals(inCandidate.getCheStatusEnum());
                                  }
                              }));


                // ... and must become available again after the aems poll
                assertNotNull("Che available again after aems poll",
                              gate.waitFor(10, TimeUnit.SECONDS, CheECState.class, new IDomainObjectFilter<CheECState>() {
                                  @Override
                                  public boolean accept(@NotNull CheECState inCandidate) {
                                      return inCandidate.getKey().equals(che.getKey()) && CheStatus.WORKING.equals(inCandidate.getCheStatusEnum());
                                  }
                              }));

            }
        }.initAndExecute();
        // Clearing the property after the template finishes keeps the che list from leaking into
        // later tests in the same JVM.
        System.clearProperty("com.talbero.ecn4.asc.local_aems.INITIAL_CHE_LIST");
    }

    /**
     * Checks validateInventoryUpdateAllowed for each location type, first with no work instruction
     * on the container and then with one pointing to a yard slot and then to a vessel slot.
     */
    @Test
    public void testValidateInventoryUpdateAllowed() {
        CacheTemplate testCacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                AbstractAction<Void> action = new AbstractWriteAction<Void>(inBootstrap.getContext()) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        IEcn4Context context = inBootstrap.getContext();
                        Container container = DomainObjectHandlerTestUtil.getFirstDomainObject(Container.class, context);
                        assertNotNull("Container cannot be null", container);
                        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inBootstrap.getContext());
                        EcOperations ecOperations = new EcOperations(context);
                        // With no work instruction prepared, community, truck, rail and vessel
                        // positions are refused and only yard is allowed.
                        setPositionAndPerformInventory(container, AbstractXpsYardBin.LOC_TYPE_COMMUNITY, ecOperations, false, che);
                        setPositionAndPerformInventory(container, AbstractXpsYardBin.LOC_TYPE_TRUCK, ecOperations, false, che);
                        setPositionAndPerformInventory(container, AbstractXpsYardBin.LOC_TYPE_RAIL, ecOperations, false, che);
                        setPositionAndPerformInventory(container, AbstractXpsYardBin.LOC_TYPE_VESSEL, ecOperations, false, che);
                        setPositionAndPerformInventory(container, AbstractXpsYardBin.LOC_TYPE_YARD, ecOperations, true, che);
                        // Once a yard work instruction points at this container, every type except
                        // community is allowed.
                        prepareSingleWorkInstruction(container, "291A11.A", AbstractXpsYardBin.LOC_TYPE_YARD, context);
                        setPositionAndPerformInventory(container, AbstractXpsYardBin.LOC_TYPE_COMMUNITY, ecOperations, false, che);
                        setPositionAndPerformInventory(container, AbstractXpsYardBin.LOC_TYPE_YARD, ecOperations, true, che);
                        setPositionAndPerformInventory(container, AbstractXpsYardBin.LOC_TYPE_TRUCK, ecOperations, true, che);
                        setPositionAndPerformInventory(container, AbstractXpsYardBin.LOC_TYPE_VESSEL, ecOperations, true, che);
                        setPositionAndPerformInventory(container, AbstractXpsYardBin.LOC_TYPE_RAIL, ecOperations, true, che);
                        // With the work instruction's type changed to vessel, only yard is allowed
                        // again.
                        prepareSingleWorkInstruction(container, "291A11.A", AbstractXpsYardBin.LOC_TYPE_VESSEL, context);
                        setPositionAndPerformInventory(container, AbstractXpsYardBin.LOC_TYPE_COMMUNITY, ecOperations, false, che);
                        setPositionAndPerformInventory(container, AbstractXpsYardBin.LOC_TYPE_YARD, ecOperations, true, che);
                        setPositionAndPerformInventory(container, AbstractXpsYardBin.LOC_TYPE_VESSEL, ecOperations, false, che);
                        setPositionAndPerformInventory(container, AbstractXpsYardBin.LOC_TYPE_TRUCK, ecOperations, false, che);
                        setPositionAndPerformInventory(container, AbstractXpsYardBin.LOC_TYPE_RAIL, ecOperations, false, che);
                    }
                };
                ActionResult<Void> actionResult = action.execute();
                actionResult.throwExceptionIfExists();
            }
        };
        testCacheTemplate.initAndExecute();
    }

    /**
     * The yard position pattern must match an uppercase "Y:" followed by at least one character,
     * and reject other letters, a lowercase y, an empty remainder and a value without the prefix.
     */
    @Test
    public void testYardLastPosPattern() {
        assertTrue(EcOperations.POS_WITH_YARD_QUAL_PATTERN.matcher("Y:123").matches());
        assertFalse(EcOperations.POS_WITH_YARD_QUAL_PATTERN.matcher("A:123").matches());
        assertFalse(EcOperations.POS_WITH_YARD_QUAL_PATTERN.matcher("a:123").matches());
        assertFalse(EcOperations.POS_WITH_YARD_QUAL_PATTERN.matcher("Y:").matches());
        assertFalse(EcOperations.POS_WITH_YARD_QUAL_PATTERN.matcher("1234").matches());
    }

    /**
     * Sets the container's location type, blanks its location id and slot, then asserts that
     * validateInventoryUpdateAllowed with an empty string returns the expected flag.
     */
    private static void setPositionAndPerformInventory(Container inContainer, Character inLocType,
                                                       EcOperations inEcOperations, boolean inInventoryAllowed,
                                                       Che inChe) {
        ContainerPosition containerPosition = inContainer.getContainerPosition();
        containerPosition.setLocType(inLocType);
        containerPosition.setLocId("");
        containerPosition.setLocSlot("");
        boolean currentResult = inEcOperations.validateInventoryUpdateAllowed(inContainer, inChe, "");
        assertEquals(inInventoryAllowed, currentResult);
    }

    /**
     * Points the first work instruction in the cache at the given container with the given slot
     * and type, clearing its TBD_GKEY to 0; each field is written through its own single-entry
     * update.
     */
    private static void prepareSingleWorkInstruction(@NotNull Container inContainer, @NotNull String inPosition, @NotNull Character inLocType,
                                                     @NotNull IEcn4Context inContext) {

        WorkInstruction initialWorkInstruction = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class, inContext);
        DomainModelTestUtil.update(initialWorkInstruction, Collections.<MetafieldId, Object>singletonMap(
            WorkInstructionBizMetafield.TBD_GKEY, 0L), inContext);

        DomainModelTestUtil.update(initialWorkInstruction, Collections.<MetafieldId, Object>singletonMap(
            WorkInstructionBizMetafield.LOC_SLOT, inPosition), inContext);

        DomainModelTestUtil.update(initialWorkInstruction, Collections.<MetafieldId, Object>singletonMap(
            WorkInstructionBizMetafield.LOC_TYPE, inLocType), inContext);

        // Linking the container key last ties this prepared instruction to the container checked
        // by setPositionAndPerformInventory.
        DomainModelTestUtil.update(initialWorkInstruction, Collections.<MetafieldId, Object>singletonMap(
            WorkInstructionBizMetafield.CONTAINER_GKEY, inContainer.getKey()), inContext);

    }
}
