/*
 * Tests the STAF command that simulates external ASC and order responses. testCommand starts a
 * cache template on the local AEMS configuration with one CHE preloaded. It drives that ASC
 * offline and back online through SetAscStatus commands, each time waiting until the domain cache
 * shows the new CHE status. It then sets an order status transition with SetOrderStatus and polls
 * a submitted order through the local TOS/AEMS operations until the order aborts and the container
 * sits at the target position. testCommandWrongSetup checks that command creation is refused under
 * the default configuration, and the last test pins down how List.subList behaves at the end of a
 * list.
 */
package com.talbero.ecn4.staf.command;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestBootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.esb.aems.AemsDataConverter;
import com.talbero.ecn4.esb.aems.LocalTosAemsOperations;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.staf.command.simulated.SimulatedAscStatusResponseStafCommand;
import com.talbero.ecn4.staf.command.simulated.SimulatedOrderStatusResponseStafCommand;
import com.talbero.ecn4.util.Ecn4DomainObjectAttributeGate;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.rpc.holders.LongHolder;

import junit.framework.TestCase;

import nl.obbedor.aems.types.Wstype_ContainerData;
import nl.obbedor.aems.types.Wstype_Order;
import nl.obbedor.aems.types.Wstype_TEOrderStatus;
import nl.obbedor.aems.types.holders.Wstype_ContainerDataHolder;
import nl.obbedor.aems.types.holders.Wstype_OrderProgressHolder;
import nl.obbedor.aems.types.holders.Wstype_ResultHolder;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "staf")
public class SimulateExternalResponseStafCommandSaTestSuite extends Ecn4TestCase {


    @Test
    public void testCommand() {
        // The same CHE is named twice: the full name seeds the local AEMS initial CHE list, and
        // the natural key below is used to look the CHE up in the domain cache.
        final String cheFullName = "ASC043";
        final CheNaturalKey cheShortName = CheNaturalKey.get("43");

        // Use local TOS/AEMS interface (ASC only) where ASC status is driven through command
        CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_AEMS) {

            @Override
            protected Ecn4Bootstrap createBootStrap() {
                return new Ecn4TestBootstrap(getTestConfiguration()) {

                    @Override
                    protected void initDomainManagers() {
                        // Set before calling super so the property is already present while the
                        // inherited domain manager initialization runs; as a system property it
                        // stays set for the rest of the JVM run.
                        System.setProperty("com.talbero.ecn4.asc.local_aems.INITIAL_CHE_LIST", cheFullName);
                        super.initDomainManagers();
                    }
                };
            }

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                final IEcn4Context context = inBootstrap.getContext();

                // The CHE should be in the domain cache
                final Che initialChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheShortName, context);
                // Fails early if the initial CHE list produced no cached CHE, since every later
                // command is built from this CHE's natural key.
                TestCase.assertNotNull(initialChe);

                // Execute STAF command to make the ASC go offline.
                final SimulatedAscStatusResponseStafCommand command = (SimulatedAscStatusResponseStafCommand) SimulateExternalResponseStafCommand.createCommand(
                        initialChe.getNaturalKey().value(),
                        SimulateExternalResponseStafCommand.Operation.SetAscStatus,
                        Arrays.asList("false", "Offline", "Suspended", "Green"),
                        context);

                // Only a non-null result containing "Status for" is checked here; the actual
                // status effect is verified through the cache below.
                String commandResult = command.execute();
                TestCase.assertNotNull(commandResult);
                assertContains("Status for", commandResult);

                // The ASC should no longer be connected
                Ecn4DomainObjectAttributeGate gate = new Ecn4DomainObjectAttributeGate(context);
                // Uses the gate, with a limit of 5000 ms, instead of a single read, so the test
                // tolerates a delay between the command and the cache update; the filter decides
                // which cached Che ends the wait.
                Che updatedChe = gate.waitFor(5000L, TimeUnit.MILLISECONDS,
                        Che.class,
                        new IDomainObjectFilter() {
                            @Override
                            public boolean accept(@NotNull IDomainObject inCandidate) {
                                // The cast holds because the gate is asked for Che.class objects
                                // only.
                                Che che = (Che) inCandidate;
                                // Matching by key as well as status keeps other CHEs in the cache
                                // from satisfying the wait.
                                return che.equalsByKey(initialChe)
                                        && che.getCheECState().getCheStatusEnum() == CheStatus.UNAVAILABLE;
                            }
                        });
                // Re-checks the status on the returned object so a failure carries a message
                // naming the expected change.
                TestCase.assertEquals("CHE status should have changed", CheStatus.UNAVAILABLE, updatedChe.getCheECState().getCheStatusEnum());

                // Execute STAF command to make the ASC come online again.
                final SimulatedAscStatusResponseStafCommand command2 = (SimulatedAscStatusResponseStafCommand) SimulateExternalResponseStafCommand.createCommand(
                        initialChe.getNaturalKey().value(),
                        SimulateExternalResponseStafCommand.Operation.SetAscStatus,
                        Arrays.asList("true", "Automatic", "Idle", "Green"),
                        context);

                // Second command for the same CHE, now starting with "true" and
                // "Automatic"/"Idle"; the test expects it to bring the status back to WORKING.
                String commandResult2 = command2.execute();
                TestCase.assertNotNull(commandResult2);
                assertContains("Status for", commandResult2);

                // The ASC should be connected again
                Ecn4DomainObjectAttributeGate gate2 = new Ecn4DomainObjectAttributeGate(context);
                // A fresh gate with the same 5000 ms limit, now waiting for WORKING; the earlier
                // UNAVAILABLE state of this CHE does not match the new filter.
                Che updatedChe2 = gate2.waitFor(5000L, TimeUnit.MILLISECONDS,
                        Che.class,
                        new IDomainObjectFilter() {
                            @Override
                            public boolean accept(@NotNull IDomainObject inCandidate) {
                                Che che = (Che) inCandidate;
                                return che.equalsByKey(initialChe)
                                        && che.getCheECState().getCheStatusEnum() == CheStatus.WORKING;
                            }
                        });
                TestCase.assertEquals("CHE status should have changed", CheStatus.WORKING, updatedChe2.getCheECState().getCheStatusEnum());

                // Two stack positions: the order below is built with initPosition, and after the
                // abort the container is expected at targetPosition and gone from initPosition.
                String initPosition = "M27E35.A";
                String targetPosition = "M27B35.A";

                // Sets the simulated order status transition for this ASC, pairing Picking with
                // Aborted and giving targetPosition; the polls below expect the order to end in
                // Aborted with the container at targetPosition.
                final SimulatedOrderStatusResponseStafCommand command3 = (SimulatedOrderStatusResponseStafCommand) SimulateExternalResponseStafCommand.createCommand(
                        initialChe.getNaturalKey().value(),
                        SimulateExternalResponseStafCommand.Operation.SetOrderStatus,
                        Arrays.asList(Wstype_TEOrderStatus.Picking.getValue(), Wstype_TEOrderStatus.Aborted.getValue(), targetPosition),
                        context);

                String commandResult3 = command3.execute();
                TestCase.assertNotNull(commandResult3);
                // "OrderStatus transition for" in the reply confirms the transition command ran.
                assertContains("OrderStatus transition for", commandResult3);

                AemsDataConverter aemsDataConverter = new AemsDataConverter(inBootstrap.getContext());
                // Both holders are reused across the three getOrderStatus calls, so values one
                // call writes are passed into the next.
                LongHolder inOutNextSequence = new LongHolder();
                Wstype_OrderProgressHolder inOutOrderProgressHolder = new Wstype_OrderProgressHolder();
                // Takes whichever container the cache returns first; it only needs to have a slot
                // the order can start from.
                Container container = DomainObjectHandlerTestUtil.getFirstDomainObject(Container.class, inBootstrap.getContext());

                // Order submission, polling and the stack queries all go through the operations
                // object held by command3.
                LocalTosAemsOperations tosAemsOperations = command3.getLocalTosAemsOperations();

                // Container data is produced inside a read action: run stores the converted value
                // in the result that execute returns.
                AbstractReadAction<Wstype_ContainerData> containerDataAbstractReadAction = new AbstractReadAction<Wstype_ContainerData>(inBootstrap.getContext()) {
                    @Override
                    protected void run(@NotNull ActionResult<Wstype_ContainerData> inResult) {
                        inResult.setResultValue(aemsDataConverter.getContainerData(container));
                    }
                };
                ActionResult<Wstype_ContainerData> actionResult = containerDataAbstractReadAction.execute();
                // Any failure recorded during run surfaces here, before the result value is used
                // to build the order.
                actionResult.throwExceptionIfExists();
                Wstype_ContainerData containerData = actionResult.getResultValue();
                // Order with id "job" for this CHE, built from the container's current slot
                // position and initPosition and carrying the container data; the remaining
                // arguments are null or false.
                Wstype_Order order = new Wstype_Order(
                        "job",
                        null,
                        initialChe.getFullName(),
                        aemsDataConverter.getPosition(container.getLocSlot()),
                        aemsDataConverter.getPosition(initPosition),
                        null, null, null, containerData, null, null, false);

                // Submits the order; every poll below asks for the same "job" id.
                tosAemsOperations.ascOrder(order);

                // Successive polls report the next status each time: the first is expected to show
                // DrivingToPick, the second LoweringToPick and the third Aborted, the status
                // paired with Picking by command3.
                tosAemsOperations.getOrderStatus(0L, 0,
                        "job", inOutNextSequence, inOutOrderProgressHolder);

                TestCase.assertEquals(Wstype_TEOrderStatus.DrivingToPick, inOutOrderProgressHolder.value.getOrderStatus());
                tosAemsOperations.getOrderStatus(0L, 0,
                        "job", inOutNextSequence, inOutOrderProgressHolder);

                TestCase.assertEquals(Wstype_TEOrderStatus.LoweringToPick, inOutOrderProgressHolder.value.getOrderStatus());
                tosAemsOperations.getOrderStatus(0L, 0,
                        "job", inOutNextSequence, inOutOrderProgressHolder);

                TestCase.assertEquals(Wstype_TEOrderStatus.Aborted, inOutOrderProgressHolder.value.getOrderStatus());

                Wstype_ContainerDataHolder containerHolder = new Wstype_ContainerDataHolder();
                // getDbStack fills the holder with the container data stacked at the given
                // position.
                tosAemsOperations.getDbStack(aemsDataConverter.getPosition(targetPosition), containerHolder, new Wstype_ResultHolder());
                // Compares the container's natural key with the id in the container data found at
                // targetPosition.
                TestCase.assertEquals("container should be in specified position after Abort", container.getNaturalKey().value(), containerHolder.value.getId());
                // A new holder, so the value from the targetPosition query cannot satisfy the null
                // check at initPosition.
                containerHolder = new Wstype_ContainerDataHolder();
                tosAemsOperations.getDbStack(aemsDataConverter.getPosition(initPosition), containerHolder, new Wstype_ResultHolder());
                // A null value means nothing is stacked at initPosition.
                TestCase.assertNull("container should not be in initial position anymore", containerHolder.value);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testCommandWrongSetup() {
        // Use default configuration for which the testCommand() fails
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                IEcn4Context context = inBootstrap.getContext();

                try {
                    // Creation itself must throw: under DEFAULT the command cannot use the local
                    // TOS/AEMS operations, so the IllegalStateException is expected before any
                    // command object exists.
                    SimulateExternalResponseStafCommand.createCommand(
                            "43",
                            SimulateExternalResponseStafCommand.Operation.SetAscStatus,
                            Arrays.asList("true", "Offline", "Idle"),
                            context);
                    // Reached only if createCommand returned normally.
                    TestCase.fail("Should fail if ECN4 is not configured to use LocalTosAemsOperations");
                } catch (IllegalStateException ise) {
                    // Checking the message keeps an IllegalStateException from some other cause
                    // from passing the test.
                    assertContains("not configured for simulating ASC", ise.getMessage());
                }
            }
        };
        template.initAndExecute();
    }


    @Test
    public void testBehaviorOfSublistAtEndOfList() {
        List<String> strings = Arrays.asList("51", "Status");
        // subList(2, 2) on a two-element list returns an empty list and does not throw, because
        // fromIndex may equal size; taking the tail after every item therefore yields an empty
        // list.
        assertEquals(0, strings.subList(2, strings.size()).size());
    }

}
