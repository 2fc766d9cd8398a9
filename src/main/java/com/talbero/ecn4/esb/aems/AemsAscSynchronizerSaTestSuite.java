package com.talbero.ecn4.esb.aems;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.LoggingSuppressor;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.esb.api.ICheOperations;
import com.talbero.ecn4.esb.api.ICheOperationsFactory;
import com.talbero.ecn4.esb.api.IInventorySynchronizer;
import com.talbero.ecn4.esb.impl.AscContainer;
import com.talbero.ecn4.mapper.api.IContainerPositionMapper;
import com.talbero.ecn4.mapper.api.IDomainObjectMapper;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4MeasurementUtil;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.framework.configuration.AppSettingsFactorySaTestSuite;
import com.talbero.framework.configuration.setting.AppSettings;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import junit.framework.AssertionFailedError;
import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.testng.annotations.Test;

/**
 * A suite of tests around synchronizing between ECN4 and AEMS.
 *
 */
@Test(groups = "core")
public class AemsAscSynchronizerSaTestSuite extends Ecn4TestCase {
    /**
     * Tests {@link IInventorySynchronizer#ping()} in several constellations.
     */
    @Test
    public void testPing() {
        CacheTemplate template = new CacheTemplate() {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception {
                final IEcn4Context context = inBootstrap.getContext();
                // A ping failing with a remote exception should throw an Ecn4Exception
                LoggingSuppressor loggingSuppressor = new LoggingSuppressor(AemsInventorySynchronizer.class) {
                    @Override
                    protected void execute() {
                        RemoteException testRemoteExc = new RemoteException("Test");
                        IInventorySynchronizer synchronizer = new AemsInventorySynchronizer(context,
                                new TestTosAemsOperationsFactory(testRemoteExc),
                                true);
                        try {
                            synchronizer.ping();
                            TestCase.fail("Should have thrown Ecn4Exception caused by RemoteException");
                        } catch (Ecn4Exception e) {
                            // The RemoteException must come back wrapped as the cause of the
                            // Ecn4Exception, as the same instance.
                            TestCase.assertSame("Should be our test exception",
                                    testRemoteExc, e.getCause());
                        }
                    }
                };
                loggingSuppressor.initAndExecute();

                // Now test with a runtime exception; this should just pass through.
                LoggingSuppressor loggingSuppressor2 = new LoggingSuppressor(AemsInventorySynchronizer.class) {
                    @Override
                    protected void execute() throws Ecn4Exception {
                        RuntimeException testRuntimeExc = new RuntimeException("some error");
                        IInventorySynchronizer synchronizer = new AemsInventorySynchronizer(context,
                                new TestTosAemsOperationsFactory(testRuntimeExc),
                                true);
                        try {
                            synchronizer.ping();
                            TestCase.fail("Should have thrown RuntimeException");
                        } catch (RuntimeException rte) {
                            // A RuntimeException from ping must reach the caller as the same
                            // instance, not wrapped.
                            TestCase.assertSame("Should be our runtime exception",
                                    testRuntimeExc, rte);
                        }
                    }
                };

                loggingSuppressor2.initAndExecute();


                LoggingSuppressor loggingSuppressor3 = new LoggingSuppressor(AemsInventorySynchronizer.class) {
                    @Override
                    protected void execute() {
                        IInventorySynchronizer synchronizer = new AemsInventorySynchronizer(context,
                                new TestTosAemsOperationsFactory(10L),
                                true);

                        try {
                            synchronizer.ping();
                            TestCase.fail("Should have thrown Ecn4Exception");
                        } catch (Ecn4Exception e) {
                            // Only the start of the message is checked; the expected value that
                            // follows depends on what ping sends.
                            assertContains("Ping to AEMS was answered, but with wrong result 10 instead of",
                                    e.getMessage());
                        }

                    }
                };

                loggingSuppressor3.initAndExecute();

                // Both sleeps are set to 0 so that the local operations answer at once.
                AppSettings settings = AppSettingsFactorySaTestSuite.createSettingFromFragment(
                        "<component name='aems'>" +
                                "    <setting name='ASC_STATUS_SLEEP' value='0'/>" +
                                "    <setting name='ORDER_STATUS_SLEEP' value='0'/>" +
                                "</component>");

                AppSettings appSettings = settings.getComponent("aems");

                // The real local operations echo the ping, so this call must return without an
                // exception.
                IInventorySynchronizer synchronizer = new AemsInventorySynchronizer(context,
                        new LocalTosAemsOperationsFactory(appSettings),
                        true);
                synchronizer.ping();
            }

        };

        template.initAndExecute();
    }

    /**
     * Tests if the AEMS DB gets updated on container position modifications.
     */
    @Test
    public void testContainerPositionMovement() {
        // This configuration provides the local AEMS that the position lookups in the steps query.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_AEMS) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                final IEcn4Context context = inBootstrap.getContext();
                // Move a container in and out of the WSTZ
                assertMoveContainerInAndOutOfWSTZ(context);
                // Move a container into the WSTZ and then to a different WSTZ position
                assertMoveContainerToAndFromWSTZ(context);
                // Move a container to the ASC stack and move it to another ASC stack position
                assertMoveContainerToFromAscStackPosition(context);
                // Move a container to the ASC stack and move it out to a LSTZ position
                assertMoveContainerFromAscStackPositionToLSTZ(context);
                // Remove a container and insert it again
                assertRemoveAndInsertNewContainer(context);
                // Container TEST0000001 is moved back to W27C01.A here, after earlier steps
                // already moved it, so these steps depend on running in this order.
                assertUpdateWorkExecutionToCarryUnderway(context);
            }
        };
        template.initAndExecute();
    }

    /**
     * Tests that outdated container position updates do not make AEMS know the container again.
     */
    @Test
    public void testContainerMovementAvoidDuplicateAemsUpdates() {
        // A fresh cache is used here, so this test does not see the moves made in
        // testContainerPositionMovement.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_AEMS) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                final IEcn4Context context = inBootstrap.getContext();
                assertNoDuplicateContainerPositionUpdates(context);
            }
        };
        template.initAndExecute();
    }


    private void assertMoveContainerInAndOutOfWSTZ(@NotNull IEcn4Context inContext) {
        // Get the container to use
        ContainerNaturalKey containerNaturalKey = ContainerNaturalKey.get("TEST0000001");
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(containerNaturalKey, inContext);
        assertNotNull(container);
        // Get the container position to use
        ContainerPosition containerPosition = container.getContainerPosition();
        AemsDataConverter converter = new AemsDataConverter(inContext);
        // Verify that the initial position is not in the WSTZ
        String rawInitialLocSlot = containerPosition.getLocSlot();
        // The raw slot is converted into the AEMS position form first, because the zone checks
        // work on that form.
        String initialLocSlot = converter.getPosition(rawInitialLocSlot);
        assertFalse(converter.isInWSTransferZone(initialLocSlot));
        // Move the container into the WSTZ
        String newWstzLocSlotPosition = "W27C01.A";
        assertTrue(converter.isInWSTransferZone(newWstzLocSlotPosition));
        moveContainerToPosition(inContext, containerPosition, newWstzLocSlotPosition);
        // Verify that the same container was added at that position
        AscContainer ascContainer = findContainerAtPosition(inContext, newWstzLocSlotPosition);
        assertNotNull(ascContainer);
        assertAscContainerEqualsContainer(inContext, ascContainer, container);

        // Move the container out of the WSTZ to an ASC stack position
        String newStackLocSlotPosition = "M27F35.C";
        assertFalse(converter.isInWSTransferZone(newStackLocSlotPosition));
        // Leaving the WSTZ for an ASC stack slot must add the container at the new slot and drop
        // it from the old one.
        moveContainerToPosition(inContext, containerPosition, newStackLocSlotPosition);
        // Verify that the container got removed at the old position and added to the new position
        AscContainer ascContainerAtNewPosition = findContainerAtPosition(inContext, newStackLocSlotPosition);
        assertNotNull("AEMS must know of the container that moved out of the WSTZ to the new ASC stack position",
                ascContainerAtNewPosition);
        // After the move, the previous slot is the WSTZ slot W27C01.A set by the first move in
        // this helper.
        String previousPosition = containerPosition.getPreviousLocSlot();
        assertNotNull(previousPosition);
        AscContainer ascContainerAtOldPosition = doNotFindContainerAtPosition(inContext, previousPosition);
        assertNull("AEMS must not know of the container anymore that moved out of the WSTZ at old position",
                ascContainerAtOldPosition);
    }

    private void assertMoveContainerToAndFromWSTZ(@NotNull IEcn4Context inContext) {
        // Get the container to use
        ContainerNaturalKey containerNaturalKey = ContainerNaturalKey.get("TEST0000001");
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(containerNaturalKey, inContext);
        assertNotNull(container);
        // Get the container position to use
        ContainerPosition containerPosition = container.getContainerPosition();
        AemsDataConverter converter = new AemsDataConverter(inContext);
        // Verify that the initial position is not in the WSTZ
        String rawInitialLocSlot = containerPosition.getLocSlot();
        String initialLocSlot = converter.getPosition(rawInitialLocSlot);
        assertFalse(converter.isInWSTransferZone(initialLocSlot));
        // Move the container into the WSTZ
        String newWstzLocSlotPosition = "W27C01.A";
        assertTrue(converter.isInWSTransferZone(newWstzLocSlotPosition));
        moveContainerToPosition(inContext, containerPosition, newWstzLocSlotPosition);
        // Verify that the same container was added at that position
        AscContainer ascContainer = findContainerAtPosition(inContext, newWstzLocSlotPosition);
        assertNotNull(ascContainer);
        assertAscContainerEqualsContainer(inContext, ascContainer, container);
        // Move the container to a different position in the WSTZ
        String differentWstzLocSlotPosition = "W27C01.B";
        assertTrue(converter.isInWSTransferZone(differentWstzLocSlotPosition));
        // The move stays inside the WSTZ, so AEMS must move its record and not keep it at both
        // slots.
        moveContainerToPosition(inContext, containerPosition, differentWstzLocSlotPosition);
        // Verify that the container got removed at the old position and added to the new position
        AscContainer ascContainerAtNewPosition = findContainerAtPosition(inContext, differentWstzLocSlotPosition);
        assertNotNull("AEMS must know of the container that stayed in WSTZ at new position", ascContainerAtNewPosition);
        assertAscContainerEqualsContainer(inContext, ascContainerAtNewPosition, container);
        String previousPosition = containerPosition.getPreviousLocSlot();
        assertNotNull(previousPosition);
        AscContainer ascContainerAtOldPosition = doNotFindContainerAtPosition(inContext, previousPosition);
        assertNull("AEMS must not know of the container that stayed in WSTZ at old position", ascContainerAtOldPosition);
    }

    private void assertMoveContainerToFromAscStackPosition(@NotNull IEcn4Context inContext) {
        // Get the container to use
        ContainerNaturalKey containerNaturalKey = ContainerNaturalKey.get("TEST0000002");
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(containerNaturalKey, inContext);
        assertNotNull(container);
        // Get the container position to use
        ContainerPosition containerPosition = container.getContainerPosition();
        AemsDataConverter converter = new AemsDataConverter(inContext);
        // Verify that the initial position is not in the WSTZ
        String rawInitialLocSlot = containerPosition.getLocSlot();
        String initialLocSlot = converter.getPosition(rawInitialLocSlot);
        assertFalse(converter.isInWSTransferZone(initialLocSlot));
        // Move the container to the new ASC stack position
        String newAscStackLocSlotPosition = "M27F35.B";
        // The target must really be an ASC stack slot, otherwise the later lookup would not test a
        // stack move.
        assertTrue(converter.isInAscStack(newAscStackLocSlotPosition));
        moveContainerToPosition(inContext, containerPosition, newAscStackLocSlotPosition);

        // Verify that the same container was added at that position
        AscContainer movedAscContainer = findContainerAtPosition(inContext, newAscStackLocSlotPosition);
        assertNotNull("AEMS must know of the container that moved to the new ASC stack position", movedAscContainer);
        Container containerWithNewPosition = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(containerNaturalKey,
                inContext);
        assertNotNull(containerWithNewPosition);
        ContainerPosition newPosition = containerWithNewPosition.getContainerPosition();
        assertNotNull(newPosition);
        String movedLocSlot = newPosition.getLocSlot();
        // The container is fetched again by natural key to confirm that the cached object carries
        // the new slot.
        assertEquals(newAscStackLocSlotPosition, movedLocSlot);
    }

    private void assertMoveContainerFromAscStackPositionToLSTZ(@NotNull IEcn4Context inContext) {
        // Get the container to use
        ContainerNaturalKey containerNaturalKey = ContainerNaturalKey.get("TEST0000003");
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(containerNaturalKey, inContext);
        assertNotNull(container);
        // Get the container position to use
        ContainerPosition containerPosition = container.getContainerPosition();
        AemsDataConverter converter = new AemsDataConverter(inContext);
        // Verify that the initial position is not in the WSTZ
        String rawInitialLocSlot = containerPosition.getLocSlot();
        String initialLocSlot = converter.getPosition(rawInitialLocSlot);
        assertFalse(converter.isInWSTransferZone(initialLocSlot));
        // Move the container out of the ASC stack position to a landside position
        String newLSTZLocSlotPosition = "L27A01";
        assertTrue(converter.isInLSTransferZone(newLSTZLocSlotPosition));
        moveContainerToPosition(inContext, containerPosition, newLSTZLocSlotPosition);
        // Verify that the container got removed from ASC
        AscContainer movedAscContainer = doNotFindContainerAtPosition(inContext, newLSTZLocSlotPosition);
        assertNull("AEMS must not know of the container that moved out of the ASC stack to a LSTZ position", movedAscContainer);
        Container containerWithNewPosition = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(containerNaturalKey,
                inContext);
        assertNotNull(containerWithNewPosition);
        ContainerPosition newPosition = containerWithNewPosition.getContainerPosition();
        assertNotNull(newPosition);
        String movedLocSlot = newPosition.getLocSlot();
        assertEquals(newLSTZLocSlotPosition, movedLocSlot);
    }

    private void assertRemoveAndInsertNewContainer(@NotNull IEcn4Context inContext) {
        // Get the container to use
        ContainerNaturalKey containerNaturalKey = ContainerNaturalKey.get("TEST0000001");
        final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(containerNaturalKey, inContext);
        assertNotNull(container);
        // Get the container position to use
        ContainerPosition containerPosition = container.getContainerPosition();
        String currentLocSlot = containerPosition.getLocSlot();
        // The container is expected to be known to AEMS at this point because of the moves made by
        // earlier steps in the same test.
        AscContainer currentContainer = findContainerAtPosition(inContext, currentLocSlot);
        assertNotNull(currentContainer);

        // Remove the container. Remove as part of an action so that observers can kick in.
        AbstractAction<Void> removeAction = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(ActionResult<Void> inResult) {
                final IDomainObjectMapper<Container> containerMapper = inContext.getContainerMapper();
                containerMapper.removeByKey(container.getKey(), Updater.ECN4);
            }
        };
        ActionResult<Void> removeResult = removeAction.execute();
        removeResult.throwExceptionIfExists();
        // Verify that the container was removed at the previous position
        AscContainer removedContainer = doNotFindContainerAtPosition(inContext, currentLocSlot);
        assertNull(removedContainer);

        // Now insert the container again
        AbstractAction<Void> insertAction = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(ActionResult<Void> inResult) {
                final IDomainObjectMapper<Container> containerMapper = inContext.getContainerMapper();
                // The same in-memory container object is added again, so its position is still the
                // slot it had before it was removed.
                containerMapper.add(container, Updater.ECN4);
            }
        };
        ActionResult<Void> writeResult = insertAction.execute();
        writeResult.throwExceptionIfExists();
        // Verify that the container was inserted again at the previous position
        AscContainer insertedContainer = findContainerAtPosition(inContext, currentLocSlot);
        assertNotNull(insertedContainer);
    }

    private void assertUpdateWorkExecutionToCarryUnderway(@NotNull IEcn4Context inContext) {
        // Get the container to use
        ContainerNaturalKey containerNaturalKey = ContainerNaturalKey.get("TEST0000001");
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(containerNaturalKey, inContext);
        assertNotNull(container);
        // Get the work execution of the work instruction
        IKeyHolder<WorkInstruction> workInstructionKeyHolder = WorkInstructionKeyHolder.get(-1599022048L);
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                workInstructionKeyHolder.getKey(), inContext);
        assertNotNull(workInstruction);
        WorkExecution workExecution = workInstruction.getWorkExecution();
        // assertNotSame compares references. For enum constants this amounts to a stage check, and
        // the later change to CARRY_UNDERWAY requires the stage to differ first.
        assertNotSame(workExecution.getMoveStageEnum(), WorkExecutionMoveStage.CARRY_UNDERWAY);
        // Get the container position to use
        ContainerPosition containerPosition = container.getContainerPosition();
        AemsDataConverter converter = new AemsDataConverter(inContext);
        // Move the container into the WSTZ
        String newWstzLocSlotPosition = "W27C01.A";
        assertTrue(converter.isInWSTransferZone(newWstzLocSlotPosition));
        moveContainerToPosition(inContext, containerPosition, newWstzLocSlotPosition);
        // Verify that the same container was added at that position
        AscContainer ascContainer = findContainerAtPosition(inContext, newWstzLocSlotPosition);
        assertNotNull(ascContainer);
        assertAscContainerEqualsContainer(inContext, ascContainer, container);
        // Update the work execution to CARRY_UNDERWAY. This should make AEMS remove the container position
        changeWorkExecutionMoveStage(inContext, workExecution, WorkExecutionMoveStage.CARRY_UNDERWAY);
        // Verify that AEMS no longer knows the container at that position
        AscContainer ascContainerAtNewPosition = doNotFindContainerAtPosition(inContext, newWstzLocSlotPosition);
        assertNull("AEMS must not know of the container whose work instruction became CARRY_UNDERWAY", ascContainerAtNewPosition);
    }

    private void assertNoDuplicateContainerPositionUpdates(@NotNull IEcn4Context inContext) {
        // Get the container to use
        ContainerNaturalKey containerNaturalKey = ContainerNaturalKey.get("TEST0000001");
        final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(containerNaturalKey, inContext);
        assertNotNull(container);
        // Get the container position to use
        final ContainerPosition containerPosition = container.getContainerPosition();
        AemsDataConverter converter = new AemsDataConverter(inContext);
        // Move the container into the WSTZ
        final String newWstzLocSlotPosition = "W27C01.A";
        // The order is simulated first so that the later position update counts as already sent,
        // the situation whose stale repeat this test checks.
        simulateSendingAemsOrder(inContext, container, newWstzLocSlotPosition);
        assertTrue(converter.isInWSTransferZone(newWstzLocSlotPosition));
        moveContainerToPosition(inContext, containerPosition, newWstzLocSlotPosition);
        // Verify that the same container was added at that position
        AscContainer ascContainer = findContainerAtPosition(inContext, newWstzLocSlotPosition);
        assertNotNull(ascContainer);
        assertAscContainerEqualsContainer(inContext, ascContainer, container);
        // Update the work execution to CARRY_UNDERWAY
        IKeyHolder<WorkInstruction> workInstructionKeyHolder = WorkInstructionKeyHolder.get(-1599022048L);
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                workInstructionKeyHolder.getKey(), inContext);
        assertNotNull(workInstruction);
        WorkExecution workExecution = workInstruction.getWorkExecution();
        assertNotSame(workExecution.getMoveStageEnum(), WorkExecutionMoveStage.CARRY_UNDERWAY);
        // The CARRY_UNDERWAY stage is what makes AEMS drop the container from the WSTZ slot before
        // the stale update is sent.
        changeWorkExecutionMoveStage(inContext, workExecution, WorkExecutionMoveStage.CARRY_UNDERWAY);
        // Verify that AEMS no longer knows the container at that position
        AscContainer ascContainerAtNewPosition = doNotFindContainerAtPosition(inContext, newWstzLocSlotPosition);
        assertNull("AEMS must not know of the container whose work instruction became CARRY_UNDERWAY", ascContainerAtNewPosition);
        // Now send the outdated container position update again
        AbstractAction<Void> abstractWriteAction = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(ActionResult<Void> inResult) {
                IContainerPositionMapper containerPositionMapper = inContext.getContainerPositionMapper();
                // The same position object, still holding the WSTZ slot, is written again after
                // the container left; AEMS must not add the container back.
                containerPositionMapper.update(containerPosition);
            }
        };
        ActionResult<Void> actionResult = abstractWriteAction.execute();
        actionResult.throwExceptionIfExists();
        // Verify that the outdated update did not make AEMS know the container again
        AscContainer ascContainerShouldNotExist = doNotFindContainerAtPosition(inContext, newWstzLocSlotPosition);
        assertNull("AEMS must not know of the container whose position update is outdated", ascContainerShouldNotExist);
    }

    /**
     * Simulates sending an AEMS order by setting the container at the position in AEMS.
     */
    private void simulateSendingAemsOrder(@NotNull IEcn4Context inContext, Container inContainer, @NotNull String inSlotLoc) {
        IInventorySynchronizer inventorySynchronizer = ((AemsManager) inContext.getAscService()).getInventorySynchronizer();
        AemsDataConverter converter = new AemsDataConverter(inContext);
        AscContainer ascContainer = converter.convertToAscContainer(inContainer);
        try {
            // AEMS is told about the container at the slot before ECN4 changes the position, to
            // imitate an order sent ahead of the move.
            inventorySynchronizer.setContainerAtPosition(ascContainer, inSlotLoc);
        } catch (Ecn4Exception ecn4Ex) {
            String error = ecn4Ex.toString();
            // Rethrown unchecked because the test helpers do not declare Ecn4Exception; the
            // message keeps the original text.
            throw new AssertionFailedError(error);
        }

        // Update the container position to the order's target slot
        AbstractAction<Void> abstractWriteAction = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(ActionResult<Void> inResult) {
                // The position is changed and written inside the action so that it looks like the
                // outcome of the order just sent to AEMS.
                ContainerPosition containerPosition = inContainer.getPosition();
                containerPosition.setLocSlot(inSlotLoc);
                IContainerPositionMapper containerPositionMapper = inContext.getContainerPositionMapper();
                containerPositionMapper.update(containerPosition);
            }
        };
        ActionResult<Void> actionResult = abstractWriteAction.execute();
        actionResult.throwExceptionIfExists();
    }

    /**
     * Changes the WorkExecution moveStage.
     */
    private void changeWorkExecutionMoveStage(@NotNull IEcn4Context inContext, @NotNull final WorkExecution inWorkExecution, @NotNull final WorkExecutionMoveStage inMoveStage) {
        AbstractAction<Void> abstractWriteAction = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(ActionResult<Void> inResult) {
                // Persisting through the mapper inside a write action is what lets observers react
                // to the stage change and remove the container from AEMS.
                inWorkExecution.setMoveStageEnum(inMoveStage, false);
                IWorkExecutionMapper workExecutionMapper = inContext.getWorkExecutionMapper();
                workExecutionMapper.update(inWorkExecution);
            }
        };
        ActionResult<Void> actionResult = abstractWriteAction.execute();
        actionResult.throwExceptionIfExists();
    }


    /**
     * Moves a container to a position. Assumes the new position to be valid.
     */
    private void moveContainerToPosition(@NotNull IEcn4Context inContext, @NotNull final ContainerPosition inContainerPosition, @NotNull final String inToLocationSlot) {
        // The slot is changed on the shared cached object before the write action; the action then
        // persists it so that observers send the change to AEMS.
        inContainerPosition.setLocSlot(inToLocationSlot);
        // The move is checked only after setLocSlot, so this asserts that setting a slot records
        // the old one as the previous slot.
        String previousLocSlotPosition = inContainerPosition.getPreviousLocSlot();
        assertNotNull(previousLocSlotPosition);
        AbstractAction<Void> abstractWriteAction = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(ActionResult<Void> inResult) {
                IContainerPositionMapper containerPositionMapper = inContext.getContainerPositionMapper();
                containerPositionMapper.update(inContainerPosition);
            }
        };
        ActionResult<Void> actionResult = abstractWriteAction.execute();
        actionResult.throwExceptionIfExists();
    }

    /**
     * Finds a container at the specified location slot position in AEMS, waiting until it shows up
     * or the wait times out. Returns null if no container was found.
     *
     */
    @Nullable
    private AscContainer findContainerAtPosition(@NotNull final IEcn4Context inContext, @NotNull final String inLocationSlot) {
        final List<AscContainer> ascContainerList = new ArrayList<>(1);
        // AEMS is updated asynchronously after the write action, so the lookup is retried instead
        // of being read once.
        Ecn4Util.waitForEvent(new IEventCheck() {
            @Override
            public boolean eventOccured() {
                AscContainer ascContainer = null;
                try {
                    IInventorySynchronizer inventorySynchronizer = ((AemsManager) inContext.getAscService()).getInventorySynchronizer();
                    // An Ecn4Exception from the lookup is treated as "not found yet" and polling
                    // continues, so a failing connection shows up only as a null result after the
                    // wait.
                    ascContainer = inventorySynchronizer.getContainerAtPosition(inLocationSlot);
                } catch (Ecn4Exception ignored) {
                }
                boolean containerFound = ascContainer != null;
                // The list serves as a holder the anonymous class can write to, because a local
                // variable captured by it must stay effectively final.
                if (containerFound) ascContainerList.add(ascContainer);
                return containerFound;
            }
        }, 500L, 2000L);
        // Null when the wait ended without a hit; the callers turn this into a failed
        // assertNotNull.
        AscContainer ascContainer = ascContainerList.isEmpty() ? null : ascContainerList.get(0);
        return ascContainer;
    }

    /**
     * Waits until AEMS has no container at the specified location slot position or the wait times out.
     * Returns null if the slot became empty, otherwise the container last found there.
     *
     */
    @Nullable
    private AscContainer doNotFindContainerAtPosition(@NotNull final IEcn4Context inContext, @NotNull final String inLocationSlot) {
        // Polls with the same 500 / 2000 arguments as findContainerAtPosition; on a timeout the
        // container still found is returned to the caller.
        final List<AscContainer> ascContainerList = new ArrayList<>(1);
        Ecn4Util.waitForEvent(new IEventCheck() {
            @Override
            public boolean eventOccured() {
                AscContainer ascContainer = null;
                try {
                    IInventorySynchronizer inventorySynchronizer = ((AemsManager) inContext.getAscService()).getInventorySynchronizer();
                    ascContainer = inventorySynchronizer.getContainerAtPosition(inLocationSlot);
                } catch (Ecn4Exception ignored) {
                }
                // Despite its name, this flag is true when no container is at the slot; the wait
                // ends as soon as AEMS reports the slot empty.
                boolean containerFound = ascContainer == null;
                ascContainerList.clear();
                if (ascContainer != null) ascContainerList.add(ascContainer);
                return containerFound;
            }
        }, 500L, 2000L);
        // The result is null only when AEMS reported the slot empty; if the wait times out with
        // the container still present, it is returned so the null assertions in the callers fail.
        return ascContainerList.isEmpty() ? null : ascContainerList.get(0);
    }

    /**
     * Asserts if the inAscContainer equals the inContainer.
     */
    private void assertAscContainerEqualsContainer(@NotNull IEcn4Context inContext, @NotNull final AscContainer inAscContainer, @NotNull final Container inContainer) {
        // By natural key
        ContainerNaturalKey ascContainerNaturalKey = inAscContainer.getContainerId();
        ContainerNaturalKey containerNaturalKey = inContainer.getNaturalKey();
        assertEquals(ascContainerNaturalKey, containerNaturalKey);
        // By weight
        int ascContainerWeight = inAscContainer.getWeight();
        // intValue cuts off any fraction, so the two weights are compared as whole numbers only.
        int containerWeight = inContainer.getWeight().intValue();
        assertEquals(ascContainerWeight, containerWeight);
        // By size and height
        AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {
            @Override
            protected void run(ActionResult<Void> inResult) {
                int ascContainerSize = inAscContainer.getSize();
                int containerSize = inContainer.getNominalLength(inContext).getLengthInFeet();
                TestCase.assertEquals(ascContainerSize, containerSize);
                float ascContainerHeight = inAscContainer.getHeight();
                int physicalHeightInMm = inContainer.getPhysicalHeight(inContext);
                // AEMS holds the height in feet as a float, so the millimetre value is converted
                // and narrowed the same way before the exact comparison.
                float containerHeight = (float) Ecn4MeasurementUtil.mmToFoot(physicalHeightInMm);
                // The values are boxed so that the exact Object equals overload is used, not the
                // float overload with a tolerance.
                TestCase.assertEquals(Float.valueOf(ascContainerHeight), Float.valueOf(containerHeight));
            }
        };
        ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
    }


    /**
     * Factory for {@link ICheOperations} whose ping can simulate a RemoteException, a RuntimeException
     * or a given result value.
     */
    private static class TestTosAemsOperationsFactory implements ICheOperationsFactory {
        @Nullable
        private final RemoteException _simulatedRemoteException;
        @Nullable
        private final RuntimeException _simulatedRuntimeException;


        private final long _simulatedResultValue;

        /**
         * Only the RemoteException is set; the result value is given the "unset" marker so ping
         * throws instead of returning.
         */
        private TestTosAemsOperationsFactory(RemoteException inSimulatedRemoteException) {
            _simulatedRemoteException = inSimulatedRemoteException;
            _simulatedRuntimeException = null;
            _simulatedResultValue = Long.MIN_VALUE;
        }

        /**
         * No exception is set, so ping returns this value unless it equals Long.MIN_VALUE, in
         * which case it echoes the input.
         */
        private TestTosAemsOperationsFactory(long inSimulatedResultValue) {
            _simulatedRemoteException = null;
            _simulatedRuntimeException = null;
            _simulatedResultValue = inSimulatedResultValue;
        }

        /**
         * Only the RuntimeException is set, so ping throws it unchanged.
         */
        private TestTosAemsOperationsFactory(RuntimeException inSimulatedRuntimeException) {
            _simulatedRemoteException = null;
            _simulatedRuntimeException = inSimulatedRuntimeException;
            _simulatedResultValue = Long.MIN_VALUE;
        }

        @Override
        @NotNull
        public ICheOperations create() {
            // Each create call returns a fresh operations object, but every one of them reads the
            // same final simulation fields of this factory.
            return new TestLocalTosAemsOperations();
        }

        /**
         * Inner (non-static) class so ping can read the enclosing factory's simulation fields;
         * everything except ping comes from LocalTosAemsOperations.
         */
        private class TestLocalTosAemsOperations extends LocalTosAemsOperations {
            @Override
            public long ping(long inData) throws RemoteException {
                // The remote exception is checked first, so if more than one simulation were set,
                // the RemoteException would win over the RuntimeException and the result value.
                if (_simulatedRemoteException != null) {
                    throw _simulatedRemoteException;
                }
                if (_simulatedRuntimeException != null) {
                    throw _simulatedRuntimeException;
                }
                // Long.MIN_VALUE is the "no simulated result" marker, so a test cannot make ping
                // return Long.MIN_VALUE itself; such a factory echoes the input like a normal
                // peer.
                if (_simulatedResultValue != Long.MIN_VALUE) {
                    return _simulatedResultValue;
                }

                // Echoing the input is treated as a correct answer, which is what a ping with no
                // simulation configured relies on.
                return inData;
            }
        }
    }
}
