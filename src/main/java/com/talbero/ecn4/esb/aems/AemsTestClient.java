/*
 * Drives a fixed sequence of calls against the AEMS web service at a local address and logs each
 * reply through log4j. main runs the steps in this order: ping, crane reset, one module status and
 * one ASC status, clearing the stack, placing two containers, then moving each container to the
 * landside position with the stack shown before and after, and finally a cancel. Each step gets a
 * new service port from getServicePort. RemoteExceptions are printed and the run goes on, while
 * junit assertion failures end it. The status calls long-poll with a LongHolder that is both the
 * sequence sent and the holder the service writes the next sequence into.
 */
package com.talbero.ecn4.esb.aems;

import com.talbero.ecn4.util.DoubleValue;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.xml.rpc.ServiceException;
import javax.xml.rpc.holders.LongHolder;
import javax.xml.rpc.holders.StringHolder;

import junit.framework.Assert;

import nl.obbedor.aems.TosAemsOperations;
import nl.obbedor.aems.TosAemsServiceLocator;
import nl.obbedor.aems.types.Wstype_AscStatus;
import nl.obbedor.aems.types.Wstype_ContainerData;
import nl.obbedor.aems.types.Wstype_ModuleAreaStatus;
import nl.obbedor.aems.types.Wstype_ModuleStatus;
import nl.obbedor.aems.types.Wstype_Order;
import nl.obbedor.aems.types.Wstype_OrderProgress;
import nl.obbedor.aems.types.Wstype_Result;
import nl.obbedor.aems.types.Wstype_TEAscInstruction;
import nl.obbedor.aems.types.Wstype_TEAscOperationalStatus;
import nl.obbedor.aems.types.Wstype_TEDoorDirection;
import nl.obbedor.aems.types.Wstype_TEOrderStatus;
import nl.obbedor.aems.types.Wstype_TETruckPosition;
import nl.obbedor.aems.types.holders.Wstype_AscStatusHolder;
import nl.obbedor.aems.types.holders.Wstype_ContainerDataHolder;
import nl.obbedor.aems.types.holders.Wstype_ModuleStatusHolder;
import nl.obbedor.aems.types.holders.Wstype_OrderProgressHolder;
import nl.obbedor.aems.types.holders.Wstype_ResultHolder;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Test client for AEMS.
 */
public final class AemsTestClient {

    /**
     * Runs the steps in order against the local service. The module and ASC status loops leave
     * after the first status received, or on a RemoteException, so the later steps run after them.
     */
    public static void main(String[] inArgs) {
        // The steps all log at INFO, so this lets their lines pass this logger's level check.
        LOGGER.setLevel(Level.INFO);
        final AemsTestClient aemsTestClient = new AemsTestClient();

        // Ping and the crane reset only log their replies; a RemoteException in them is printed
        // and the run goes on.
        aemsTestClient.ping();
        aemsTestClient.resetCrane();
        aemsTestClient.startModuleStatus();
        aemsTestClient.startAscStatus();
        // Runs after both status loops have returned; clearing comes before the two placements
        // below.
        aemsTestClient.resetDbStack();

        // setDbStack reads each position back and asserts a container is there; a failed assertion
        // throws out of main and skips every later step.
        aemsTestClient.setDbStack(FROM_ONE, "TEST0000001");
        aemsTestClient.getDbContainer("TEST0000001");
        aemsTestClient.setDbStack(FROM_TWO, "TEST0000002");

        // The stack listing runs before and after each move so the container's change of position
        // shows in the log; startAscOrder blocks until its order reaches one of the
        // END_ORDER_STATUS values.
        aemsTestClient.findContainerPositions(FROM_ONE, FROM_TWO, TO_LANDSIDE);
        aemsTestClient.startAscOrder("TEST0000001", FROM_ONE, TO_LANDSIDE);
        aemsTestClient.findContainerPositions(FROM_ONE, FROM_TWO, TO_LANDSIDE);
        aemsTestClient.startAscOrder("TEST0000002", FROM_TWO, TO_LANDSIDE);
        aemsTestClient.findContainerPositions(FROM_ONE, FROM_TWO, TO_LANDSIDE);

        // cancelAscOrder sends its own fixed order id, not one of the job ids created by the moves
        // above.
        aemsTestClient.cancelAscOrder();
    }

    /**
     * Tests if the WS is reachable.
     */
    private void ping() {
        final TosAemsOperations servicePort = getServicePort();
        // The current time in milliseconds is sent; result starts at -1, so when the call throws
        // the log line shows -1 as the result.
        long data = System.currentTimeMillis();
        long result = -1;
        try {
            result = servicePort.ping(data);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("Ping: queried %d, result is %d", data, result));
        }
    }

    /**
     * Resets the crane.
     */
    private void resetCrane() {
        // Deactivates and then activates the landside crane; each call has its own try, so a
        // RemoteException on the first still lets the second run.
        final TosAemsOperations servicePort = getServicePort();
        try {
            final Wstype_Result result = servicePort.ascInstruction(ASC_LANDSIDE, Wstype_TEAscInstruction.DeactivateCrane);
            int value = result.getValue();
            String info = result.getInfo();

            LOGGER.info("value: " + value);
            LOGGER.info("info: " + info);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        try {
            final Wstype_Result result = servicePort.ascInstruction(ASC_LANDSIDE, Wstype_TEAscInstruction.ActivateCrane);
            int value = result.getValue();
            String info = result.getInfo();

            LOGGER.info("value: " + value);
            LOGGER.info("info: " + info);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the connection with AEMS open until it receives a module status.
     */
    private void startModuleStatus() {
        final TosAemsOperations servicePort = getServicePort();
        try {
            // The holder is created outside the loop, so each poll resumes from the sequence the
            // previous reply set; the first poll sends 0.
            final LongHolder nextSequenceResult = new LongHolder(0);
            while (true) {
                final String moduleId = "22";
                final int timeout = 60000;
                final Wstype_ModuleStatusHolder moduleStatusResult = new Wstype_ModuleStatusHolder();

                // nextSequenceResult is passed twice: its current value is the sequence asked for,
                // and the holder itself receives the next sequence from the service.
                servicePort.getModuleStatus(nextSequenceResult.value, timeout, moduleId, nextSequenceResult, moduleStatusResult);

                final Wstype_ModuleStatus moduleStatus = moduleStatusResult.value;
                // A null status leads to "Query again..." and another poll with the updated
                // sequence.
                if (moduleStatus != null) {
                    final String moduleid = moduleStatus.getModuleid();
                    LOGGER.info("moduleid = " + moduleid);

                    final Calendar time = moduleStatus.getTime();
                    LOGGER.info("time = " + time);
                    final Wstype_ModuleAreaStatus[] areaStatuses = moduleStatus.getAreaStatus();
                    // A null area list is treated as empty, so the count logs 0 and the loop below
                    // does nothing.
                    final Wstype_ModuleAreaStatus[] nonNullAreaStatuses = areaStatuses == null
                            ? new Wstype_ModuleAreaStatus[0] : areaStatuses;
                    LOGGER.info("Number of area status elements: " + nonNullAreaStatuses.length);

                    for (Wstype_ModuleAreaStatus areaStatus : nonNullAreaStatuses) {
                        LOGGER.info(areaStatus.getAreaid());
                    }
                    // One status received: leave so that main goes on with its later steps.
                    break;
                }

                LOGGER.info("Query again...");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the connection with AEMS open until it receives an ASC status.
     */
    private void startAscStatus() {
        final TosAemsOperations servicePort = getServicePort();
        try {
            // Same long-poll pattern as startModuleStatus, but for the landside ASC, with its own
            // sequence holder starting at 0.
            final LongHolder nextSequenceResult = new LongHolder(0);
            while (true) {
                final String ascId = ASC_LANDSIDE;
                final int timeout = 60000;
                final Wstype_AscStatusHolder ascStatusResult = new Wstype_AscStatusHolder();

                servicePort.getAscStatus(nextSequenceResult.value, timeout, ascId, nextSequenceResult, ascStatusResult);

                final Wstype_AscStatus ascStatus = ascStatusResult.value;
                // Only a non-null status ends the loop, after logging the ASC id, whether it is
                // assignable, and its operational status.
                if (ascStatus != null) {
                    final String ascid = ascStatus.getAscid();
                    LOGGER.info("ascid = " + ascid);

                    final boolean isAssignable = ascStatus.isAssignable();
                    LOGGER.info("isAssignable = " + isAssignable);
                    final Wstype_TEAscOperationalStatus teAscOperationalStatus = ascStatus.getOperationalStatus();
                    LOGGER.info("teAscOperationalStatus = " + teAscOperationalStatus);
                    break;
                }

                LOGGER.info("Query again...");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the AEMS DB stack.
     */
    private void resetDbStack() {
        final TosAemsOperations servicePort = getServicePort();
        try {
            // The first constructor argument, which setDbStack fills with a container id, here
            // holds the text "DBSTACK=clear". The other four values are the same as in setDbStack
            // and startAscOrder.
            final Wstype_ContainerData containerData = new Wstype_ContainerData(
                    "DBSTACK=clear",
                    20,
                    3000,
                    8F,
                    Wstype_TEDoorDirection.Unknown);
            // Only the result's value and info are logged; nothing here checks the stack
            // afterwards.
            final Wstype_Result result = servicePort.setDbStack("M21X00X", containerData);
            int value = result.getValue();
            String info = result.getInfo();

            LOGGER.info("value: " + value);
            LOGGER.info("info: " + info);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the container ID at the given position.
     * @param   inPosition in "M20A40E" or "M20A93S" format ("location id / position id")
     * @param   inContainerId in "MSKU1234567" format
     */
    private void setDbStack(@NotNull final String inPosition, @NotNull final String inContainerId) {
        // Writes the container at the position, then reads that same position back.
        final TosAemsOperations servicePort = getServicePort();
        try {
            final Wstype_ContainerData containerData = new Wstype_ContainerData(
                    inContainerId,
                    20,
                    3000,
                    8F,
                    Wstype_TEDoorDirection.Unknown);
            final Wstype_Result result = servicePort.setDbStack(inPosition, containerData);
            int value = result.getValue();
            String info = result.getInfo();

            LOGGER.info("value: " + value);
            LOGGER.info("info: " + info);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Read-back check. A RemoteException on the write or the read is printed, and this
        // assertion then decides the outcome: it throws AssertionFailedError unless getDbStack
        // filled the data holder.
        final DoubleValue<Wstype_ResultHolder, Wstype_ContainerDataHolder> valueHolder = findContainerAtPosition(inPosition);
        Wstype_ContainerDataHolder wsResult = valueHolder.getSecond();
        Assert.assertTrue(wsResult != null && wsResult.value != null);
    }

    /**
     * Prints information about the given container.
     * @param   inContainer  in "MSKU1234567" format
     */
    private void getDbContainer(@NotNull final String inContainer) {
        LOGGER.info("Querying container " + inContainer);

        final TosAemsOperations servicePort = getServicePort();
        // The position, container data and call result come back through these three holders, not
        // through a return value.
        final Wstype_ResultHolder callResult = new Wstype_ResultHolder();
        final Wstype_ContainerDataHolder containerDataHolder = new Wstype_ContainerDataHolder();
        final StringHolder positionHolder = new StringHolder();
        try {
            // The holder order here is position, container data, then call result.
            servicePort.getDbContainer(inContainer, positionHolder, containerDataHolder, callResult);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        LOGGER.info("result info code: " + callResult.value.getInfoCode());
        LOGGER.info("result value: " + callResult.value.getValue());
        LOGGER.info("Position: " + positionHolder.value);
        LOGGER.info("Container data holder: " + containerDataHolder.value);
    }

    /**
     * Gets all container IDs at the given positions and prints result.
     * @param   inPositions  in "M20A40E" or "M20A93S" format ("location id / position id")
     */
    private void findContainerPositions(@NotNull final String... inPositions) {
        // Each position gets its own getDbStack call through findContainerAtPosition; only the
        // data holder is used, and the call result is not looked at.
        LOGGER.info("\n\n-------------- Stack --------------------------\n");
        for (String position : inPositions) {
            final DoubleValue<Wstype_ResultHolder, Wstype_ContainerDataHolder> valueHolder = findContainerAtPosition(position);
            final Wstype_ContainerDataHolder wsResult = valueHolder.getSecond();
            // An empty position (a holder without a value) prints null.
            LOGGER.info(position + ": " + (wsResult != null && wsResult.value != null ? wsResult.value.getId() : null));
        }
        LOGGER.info("\n-------------- Stack --------------------------\n\n");
    }

    /**
     * Gets the container ID at the given position.
     * @param   inPosition  in "M20A40E" or "M20A93S" format ("location id / position id")
     * @return  container data container
     */
    private DoubleValue<Wstype_ResultHolder, Wstype_ContainerDataHolder> findContainerAtPosition(@NotNull final String inPosition) {
        // A new port is made for each lookup, so findContainerPositions makes one connection setup
        // per position.
        final TosAemsOperations servicePort = getServicePort();
        final Wstype_ContainerDataHolder containerDataResult = new Wstype_ContainerDataHolder();
        final Wstype_ResultHolder callResult = new Wstype_ResultHolder();
        try {
            // getDbStack fills both holders as outputs; a RemoteException is printed and the
            // holders are returned as they stand.
            servicePort.getDbStack(inPosition, containerDataResult, callResult);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // The pair is built even when the call throws, so callers check the holder values before
        // use; the first element is the call result and the second the container data.
        final DoubleValue<Wstype_ResultHolder, Wstype_ContainerDataHolder> results =
                new DoubleValue<Wstype_ResultHolder, Wstype_ContainerDataHolder>(callResult, containerDataResult);
        return results;
    }

    /**
     * Starts an order to move the given container AND BLOCK THIS TEST MODULE until job is finished.
     * @param   inContainer  in "MSKU1234567" format
     * @param   inFrom  from position in "M20A40E" or "M20A93S" format ("location id / position id")
     * @param   inTo  to position in "M20A40E" or "M20A93S" format ("location id / position id")
     */
    private void startAscOrder(@NotNull final String inContainer, @NotNull final String inFrom, @NotNull final String inTo) {
        LOGGER.info("Move " + inContainer + " from " + inFrom + " to " + inTo);

        // Every logAscStatus call in this method shares this holder, so each ASC status query
        // resumes from the sequence the last one returned.
        final LongHolder nextAscSequenceResult = new LongHolder(0);
        final TosAemsOperations servicePort = getServicePort();
        // the job id is the current time stamp
        final String jobId = String.valueOf(new Date().getTime());
        try {
            final Wstype_ContainerData containerData = new Wstype_ContainerData(
                    inContainer,
                    20,
                    3000,
                    8F,
                    Wstype_TEDoorDirection.Unknown);
            // The job id is the order's first field and later the key for getOrderStatus.
            // ASC_LANDSIDE names the crane, and inFrom and inTo give the two positions; the other
            // fields are fixed or null.
            final Wstype_Order order = new Wstype_Order(
                    jobId,
                    "27",
                    ASC_LANDSIDE,
                    inFrom,
                    inTo,
                    null, null,
                    null,
                    containerData,
                    null,
                    Wstype_TETruckPosition.Undefined,
                    false);
            final Wstype_Result result = servicePort.ascOrder(order);
            int value = result.getValue();
            // Assert.assertEquals throws AssertionFailedError, not RemoteException, so a non-zero
            // result escapes this catch and ends main before any polling.
            Assert.assertEquals(0, value);
            String info = result.getInfo();

            LOGGER.info("value: " + value);
            LOGGER.info("info: " + info);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // One ASC status is logged right after the order call, before the progress loop starts.
        logAscStatus(ASC_LANDSIDE, servicePort, nextAscSequenceResult);

        try {
            // Order progress uses its own sequence holder, separate from the ASC one, starting at
            // 0.
            final LongHolder nextJobSequenceResult = new LongHolder(0);
            while (true) {
                final int timeout = 60000;
                final Wstype_OrderProgressHolder orderProgressResult = new Wstype_OrderProgressHolder();

                // Long-polls progress for this job id. After every poll the ASC status is also
                // queried once, so each pass makes two service calls in turn.
                servicePort.getOrderStatus(nextJobSequenceResult.value, timeout, jobId, nextJobSequenceResult, orderProgressResult);

                logAscStatus(ASC_LANDSIDE, servicePort, nextAscSequenceResult);

                final Wstype_OrderProgress orderStatus = orderProgressResult.value;
                // A null progress skips the logging and polls again; a non-null one is logged in
                // full and then checked against END_ORDER_STATUS.
                if (orderStatus != null) {
                    LOGGER.info("\n\n-------------- Order Status --------------------------\n");

                    final String ascid = orderStatus.getAscid();
                    LOGGER.info("ascid = " + ascid);
                    final String containerPosition = orderStatus.getContainerPosition();
                    LOGGER.info("containerPosition = " + containerPosition);
                    final Wstype_TEOrderStatus status = orderStatus.getOrderStatus();
                    LOGGER.info("status = " + status);
                    final String orderStatusInfo = orderStatus.getOrderStatusInfo();
                    LOGGER.info("orderStatusInfo = " + orderStatusInfo);

                    final Calendar eta = orderStatus.getEta();
                    // Logs null if the progress carries no eta.
                    LOGGER.info("eta = " + (eta == null ? null : eta.getTime()));

                    final String job = orderStatus.getJobId();
                    LOGGER.info("job = " + job);

                    LOGGER.info("\n\n-------------- Order Status Finished --------------------------\n");

                    // For example, a progress with status Finished breaks out, while any status
                    // outside the set falls through to "Query again..." and another poll.
                    if (END_ORDER_STATUS.contains(orderStatus.getOrderStatus())) {
                        break;
                    }
                }

                LOGGER.info("Query again...");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs the status of the given ASC.
     * @param   inAsc  asc id
     * @param   inServicePort  the service port to query
     * @param   inOutNextSequenceResult  the sequence to query from, updated with the next sequence
     */
    private void logAscStatus(@NotNull final String inAsc, final TosAemsOperations inServicePort, final LongHolder inOutNextSequenceResult) {
        // Makes one getAscStatus call, not a loop. The caller's holder is both the sequence sent
        // and the output, so its value moves forward for the caller's next call.
        final int timeout = 60000;
        final Wstype_AscStatusHolder statusHolder = new Wstype_AscStatusHolder();
        try {
            inServicePort.getAscStatus(inOutNextSequenceResult.value, timeout, inAsc, inOutNextSequenceResult, statusHolder);
            final Wstype_AscStatus value = statusHolder.value;
            // A null status logs nothing.
            if (value != null) {
                LOGGER.info("\n\n-------------- ASC Status --------------------------\n");

                LOGGER.info("ascid = " + value.getAscid());
                LOGGER.info("position = " + value.getPosition());
                LOGGER.info("jobid = " + value.getJobId());
                LOGGER.info("status = " + value.getCraneStatus());
                LOGGER.info("op status = " + value.getOperationalStatus());
                LOGGER.info("tech status = " + value.getTechnicalStatus());
                LOGGER.info("spreader = " + value.getSpreader());

                LOGGER.info("\n\n-------------- ASC Status Finished --------------------------\n");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels an order.
     */
    private void cancelAscOrder() {
        final TosAemsOperations servicePort = getServicePort();
        try {
            // Cancels by the fixed id literal here, then logs the result's value and info.
            final Wstype_Result result = servicePort.ascOrderCancel("624c2898-f6e0-479d-bc79-b124f9793209");
            int value = result.getValue();

            String info = result.getInfo();

            LOGGER.info("value: " + value);
            LOGGER.info("info: " + info);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new URL and TosAemsServiceLocator on every call. A malformed address becomes
     * IllegalArgumentException and a ServiceException becomes IllegalStateException; both are
     * unchecked, so they end the run instead of being printed like RemoteExceptions.
     */
    private TosAemsOperations getServicePort() {
        URL url;
        try {
            url = new URL(AEMS_LOCALHOST);
        } catch (MalformedURLException mfe) {
            throw new IllegalArgumentException(mfe);
        }
        final TosAemsOperations servicePort;
        try {
            final TosAemsServiceLocator service = new TosAemsServiceLocator();
            servicePort = service.getTosAemsPort(url);
        } catch (ServiceException e) {
            throw new IllegalStateException(e);
        }
        return servicePort;
    }

    /**
     * Private, so instances are made only by main.
     */
    private AemsTestClient() {
    }

    private static final Logger LOGGER = Logger.getLogger(AemsTestClient.class);
    /**
     * FROM_ONE and FROM_TWO are where the two test containers are placed and moved from;
     * TO_LANDSIDE is where both moves go.
     */
    private static final String FROM_ONE = "M27A40A";
    private static final String FROM_TWO = "M27B40A";
    private static final String TO_LANDSIDE = "L27A01";
    /**
     * The crane used for the reset, the ASC status loop and both orders.
     */
    private static final String ASC_LANDSIDE = "ASC054";
    private static final String ASC_WATERSIDE = "ASC053";
    /**
     * Base address for getServicePort, so every step talks to this one endpoint.
     */
    private static final String AEMS_LOCALHOST = "http://localhost:8080/msplus/services/TosAemsService";

    /**
     * Order statuses that end the progress loop in startAscOrder; any status outside this set
     * keeps it polling.
     */
    private static final Set<Wstype_TEOrderStatus> END_ORDER_STATUS =
            new HashSet<Wstype_TEOrderStatus>(Arrays.asList(
                    Wstype_TEOrderStatus.Finished,
                    Wstype_TEOrderStatus.Rejected,
                    Wstype_TEOrderStatus.Aborted,
                    Wstype_TEOrderStatus.Error
            ));
}
