/*
 * Tests drive ASCs through an AEMS SOAP service on the started program. In settings, a
 * TosAemsStandIn is built in-process and its address is written as the AEMS URI, along with
 * reset-at-start, inventory sync and a 100 ms polling interval. The priorities fix the order of
 * the tests: the start-up reset, then aborted and rejected orders, then a full dispatch, then the
 * standalone test client against a second TosAemsStandIn on its default port. Tests steer the
 * crane through the TosAemsStandIn's operations (status and exceptional order transitions),
 * dispatch with the debug page, and poll the model with a local 30-second waitFor.
 */
package com.talbero.ecn4.esb.aems;

import com.talbero.ecn4.Ecn4StartedTestBase;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.xml.rpc.holders.StringHolder;

import nl.obbedor.aems.standin.TosAemsStandIn;
import nl.obbedor.aems.types.Wstype_TEAscOperationalStatus;
import nl.obbedor.aems.types.Wstype_TECraneStatus;
import nl.obbedor.aems.types.Wstype_TEOrderStatus;
import nl.obbedor.aems.types.Wstype_TETechnicalStatus;
import nl.obbedor.aems.types.holders.Wstype_ContainerDataHolder;
import nl.obbedor.aems.types.holders.Wstype_ResultHolder;

import org.jetbrains.annotations.NotNull;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.Test;

/**
 * AEMS over SOAP and the ASC reset at start, on the started program whose AEMS URI points at the
 * AEMS stand-in, started in-process on a free port. The sample ASC is CHE 51 (AEMS name ASC051) with WI
 * -1599022048 moving TEST0000001 from M27F35.A to M27F05.A; jobs are dispatched through the debug page.
 */
public class AemsAscTest extends Ecn4StartedTestBase {

    private static final long WI = -1599022048L;
    /**
     * Created in settings and stopped in stopStandIn. The operations object it exposes is what
     * tests change to steer the crane.
     */
    private TosAemsStandIn _standIn;

    @Override
    protected void settings(@NotNull Map<String, String> inSettings) {
        try {
            // The TosAemsStandIn is started here, before the settings are filled, because the URI
            // setting below needs its address.
            _standIn = new TosAemsStandIn(new LocalTosAemsOperations(100, 200,
                    Collections.singletonList("ASC051(assignable-Automatic-Idle-Green)"), Collections.singletonList("27")));
            // Port 0 leaves the choice of a free port to the system, so runs do not depend on a
            // fixed port.
            _standIn.start(0);
        } catch (Exception e) {
            // settings declares no checked exceptions, so a start failure is wrapped and aborts
            // the setup.
            throw new IllegalStateException(e);
        }
        inSettings.put("com.talbero.ecn4.asc.OPERATION", "aems");
        inSettings.put("com.talbero.ecn4.asc.RESET_AT_STARTUP", "true");
        inSettings.put("com.talbero.ecn4.asc.aems.SERVICE_BUILDER", AemsServiceBuilder.class.getName());
        inSettings.put("com.talbero.ecn4.asc.aems.URI", _standIn.getAddress());
        inSettings.put("com.talbero.ecn4.asc.aems.POLLING_INTERVAL", "100");
        inSettings.put("com.talbero.ecn4.asc.aems.TIMEOUT", "1000");
        // With inventory sync on, the AEMS side learns container positions at start, which the
        // dispatch test checks through aemsPosition.
        inSettings.put("com.talbero.ecn4.asc.aems.SYNCHRONIZE_INVENTORY", "true");
    }

    /**
     * alwaysRun stops the TosAemsStandIn even after failures. The null check covers a settings
     * call that threw before assigning it.
     */
    @AfterClass(alwaysRun = true)
    public void stopStandIn() {
        if (_standIn != null) {
            _standIn.stop();
        }
    }

    @Test(priority = 1)
    public void resetAtStartResetsEachAsc() {
        Assert.assertEquals(che("51").getCheECState().getCheQualifiers(), "V ", "the ASC was reset");
        Assert.assertEquals(che("51").getCheECState().getMessageStatus(), Long.valueOf(1L));
        // CHE 150 is not an ASC, so the reset leaves its qualifiers null.
        Assert.assertNull(che("150").getCheECState().getCheQualifiers(), "a straddle is not reset");
    }

    @Test(priority = 2)
    public void abortedAndRejectedOrdersCancelTheJob() throws Exception {
        waitFor("ASC 51 working", () -> che("51").getCheECState().getCheStatusEnum() == CheStatus.WORKING);

        // AEMS aborts the order after its first step and takes the crane offline
        _standIn.getOperations().setExceptionalStateTransition("ASC051", Wstype_TEOrderStatus.LoweringToPick,
                Wstype_TEOrderStatus.Aborted, null, 3, "aborted by RCC");
        Assert.assertEquals(debug("Dispatch(TEST0000001, 51)"), "Dispatch OK");
        // Both conditions are needed: the assignment is gone and the instruction is no longer
        // dispatched.
        waitFor("job cancelled", () -> workAssignment() == null && !workInstruction().isDispatched());
        Assert.assertEquals(workInstruction().getWorkExecution().getMoveStageEnum(), WorkExecutionMoveStage.PLANNED);
        Assert.assertEquals(che("51").getCheECState().getCheStatusEnum(), CheStatus.UNAVAILABLE);
        Assert.assertEquals(container("TEST0000001").getLocSlot(), "M27F35.A");

        // The crane is put back online as Automatic, Green and Idle, so it can take the next
        // order.
        _standIn.getOperations().setAscStatus("ASC051", true, Wstype_TEAscOperationalStatus.Automatic,
                Wstype_TETechnicalStatus.Green, Wstype_TECraneStatus.Idle);
        waitFor("ASC 51 working again", () -> che("51").getCheECState().getCheStatusEnum() == CheStatus.WORKING);

        // AEMS rejects the order with a reason: the WA keeps the reason, the WI is bypassed, the job is cancelled
        _standIn.getOperations().setExceptionalStateTransition("ASC051", Wstype_TEOrderStatus.DrivingToPick,
                Wstype_TEOrderStatus.Rejected, null, 7, "no room");
        Assert.assertEquals(debug("Dispatch(TEST0000001, 51)"), "Dispatch OK");
        // The expected details join the code and text of the transition set just above: code 7
        // with "no room" gives "Error 7: no room".
        waitFor("rejection recorded", () -> workAssignment() != null && "Error 7: no room".equals(workAssignment().getErrorDetails()));
        Assert.assertEquals(workInstruction().getSuspendState(), Character.valueOf('B'));
        waitFor("job cancelled", () -> workAssignment() == null && !workInstruction().isDispatched());
        Assert.assertEquals(container("TEST0000001").getLocSlot(), "M27F35.A");
    }

    @Test(priority = 3)
    public void dispatchSendsOrderAndFollowsItToTheEnd() throws Exception {
        // AEMS positions carry no dot, so slot M27F35.A appears as M27F35A.
        Assert.assertEquals(aemsPosition("TEST0000001"), "M27F35A", "inventory sent to AEMS at start");
        waitFor("ASC 51 working", () -> che("51").getCheECState().getCheStatusEnum() == CheStatus.WORKING);

        Assert.assertEquals(debug("Dispatch(TEST0000001, 51)"), "Dispatch OK");
        WorkAssignment sent = workAssignment();
        Assert.assertNotNull(sent, "51 holds the job");
        waitFor("container lifted", () -> workInstruction().getWorkExecution().getMoveStageEnum() == WorkExecutionMoveStage.CARRY_UNDERWAY);
        Assert.assertEquals(workInstruction().getWorkExecution().getFetchCheName(), "51");
        // Any laden job step is accepted. The failure message shows the state that was found.
        Assert.assertTrue(che("51").getCheECState().getJobStepStateEnum().name().startsWith("LADEN"),
                String.valueOf(che("51").getCheECState().getJobStepStateEnum()));

        waitFor("job complete", () -> workInstruction().getWorkExecution().getMoveStageEnum() == WorkExecutionMoveStage.COMPLETE);
        Assert.assertNull(workAssignment());
        Assert.assertEquals(container("TEST0000001").getLocSlot(), "M27F05.A");
        Assert.assertEquals(che("51").getCheECState().getJobStepStateEnum(), JobStepStatus.IDLE);
        // After completion, the AEMS inventory holds the container at the destination slot as
        // well.
        Assert.assertEquals(aemsPosition("TEST0000001"), "M27F05A");
    }

    /**
     * The AEMS test client (AemsTestClient.main) against a stand-in at its fixed address that knows its crane ASC054
     * and module 22, so the status loops get normal answers: the client goes on to its later steps and ends.
     */
    @Test(priority = 4)
    public void testClientEndsAgainstAServiceThatAnswersNormally() throws Exception {
        // This second TosAemsStandIn listens on DEFAULT_PORT, the address AemsTestClient connects
        // to, and knows crane ASC054 and module 22.
        TosAemsStandIn standIn = new TosAemsStandIn(new LocalTosAemsOperations(10, 10,
                Collections.singletonList("ASC054(assignable-Automatic-Idle-Green)"), Collections.singletonList("22")));
        standIn.start(TosAemsStandIn.DEFAULT_PORT);
        ExecutorService client = Executors.newSingleThreadExecutor();
        try {
            // The client runs on another thread, so get can bound it at 60 seconds. A timeout
            // fails the test, and shutdownNow then interrupts the thread.
            client.submit(() -> AemsTestClient.main(new String[0])).get(60, TimeUnit.SECONDS);
            // both orders were followed to the end: the containers were moved off their sources
            Assert.assertNull(aemsPosition(standIn, "TEST0000001"));
            Assert.assertNull(aemsPosition(standIn, "TEST0000002"));
        } finally {
            standIn.stop();
            client.shutdownNow();
        }
    }

    private void waitFor(String inWhat, Callable<Boolean> inCondition) throws Exception {
        // Polls every 100 ms for up to 30 seconds. The condition is checked before the deadline,
        // so a condition that first holds at 29.9 seconds still passes.
        long deadline = System.currentTimeMillis() + 30000;
        while (!inCondition.call()) {
            Assert.assertTrue(System.currentTimeMillis() < deadline, "timed out waiting for: " + inWhat);
            Thread.sleep(100);
        }
    }

    private String aemsPosition(String inEqid) {
        return aemsPosition(_standIn, inEqid);
    }

    private static String aemsPosition(TosAemsStandIn inStandIn, String inEqid) {
        StringHolder position = new StringHolder();
        // The out-parameter holders are filled by the call. Only the position is read, and the
        // container data and result holders are thrown away.
        inStandIn.getOperations().getDbContainer(inEqid, position, new Wstype_ContainerDataHolder(), new Wstype_ResultHolder());
        return position.value;
    }

    private WorkAssignment workAssignment() {
        // Returns CHE 51's current work assignment. Tests read null as the CHE holding no job.
        return DomainObjectHandlerTestUtil.getCurrentWorkAssignment(CheNaturalKey.get("51"), context());
    }

    private WorkInstruction workInstruction() {
        return DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI, context());
    }

    private Che che(String inChe) {
        return DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inChe), context());
    }

    private Container container(String inEqid) {
        return DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEqid), context());
    }
}
