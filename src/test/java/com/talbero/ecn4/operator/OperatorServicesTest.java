/*
 * Checks operator services on the started program: refusal on the remote command socket, JMX
 * MBeans, scheduled housekeeping tasks, logout of an idle straddle, and removal of a promotion
 * when the data source deletes the promoted job. settings sets the intervals and the straddle
 * inactivity threshold to 1, so these effects happen within test time. Domain reads go through
 * AbstractReadAction helpers. The rdt and send helpers talk XML-RDT, and acknowledged replies
 * reach the test through a blocking queue.
 */
package com.talbero.ecn4.operator;

import com.talbero.ecn4.Ecn4StartedTestBase;
import com.talbero.ecn4.LifeCycleState;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.datasource.api.EventKind;
import com.talbero.ecn4.datasource.impl.DataSourceEvent;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.api.IWorkInstructionPromoter;
import com.talbero.xpscache.XpsObject;
import com.talbero.ecn4.util.ITask;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtClient;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtEnvelope;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * Remote command refusal, JMX and housekeeping tasks, on the started program.
 */
public class OperatorServicesTest extends Ecn4StartedTestBase {

    @Override
    protected void settings(@NotNull Map<String, String> inSettings) {
        // The unit differs per setting, as the schedule test asserts: hours for the WA collector,
        // minutes for the WI collector, seconds for the swap check.
        inSettings.put("com.talbero.ecn4.gc.SCHEDULED_EXECUTION_INTERVAL", "1");
        inSettings.put("com.talbero.ecn4.gc.SCHEDULED_EXECUTION_INTERVAL_WI", "1");
        inSettings.put("com.talbero.ecn4.gc.CHECK_SWAPPING_SCHEDULED_EXECUTION_INTERVAL", "1");
        // Makes a logged-in straddle that sends nothing count as inactive after 1 s.
        inSettings.put("com.talbero.ecn4.cheInactiveThreshold.STRAD", "1");
    }

    @Test
    public void remoteCommandRefusesOtherWords() throws Exception {
        Socket socket = new Socket("localhost", _remoteCommandPort);
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            OutputStream out = socket.getOutputStream();
            // The server opens with a prompt line that names "shutdown" as the only command.
            Assert.assertTrue(in.readLine().startsWith("Enter command 'shutdown'"));
            out.write("restart\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            // A word other than the command is answered with an empty line.
            Assert.assertEquals(in.readLine(), "");
            // The wait gives a wrongly started shutdown time to show in the lifecycle state before
            // the state is checked.
            Thread.sleep(500);
            Assert.assertEquals(context().getLifeCycleState(), LifeCycleState.RUNNING);
        } finally {
            // Closed in finally, so a failed assert does not leave the connection open.
            socket.close();
        }
    }

    @Test
    public void mbeansAnswer() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName logLevel = new ObjectName("com.talbero.Logging:type=LogLevel");
        // The signature array names two String parameters, matching the logger name and level
        // passed in.
        server.invoke(logLevel, "setLogLevel", new Object[]{"com.talbero.ecn4.operator", "DEBUG"},
                new String[]{String.class.getName(), String.class.getName()});
        Assert.assertEquals(Logger.getLogger("com.talbero.ecn4.operator").getLevel(), Level.DEBUG);

        Assert.assertEquals(server.getAttribute(new ObjectName("com.talbero.ecn4.DomainModel:type=Gate"), "DeleteQueueSize"), 0);
        Assert.assertEquals(server.getAttribute(new ObjectName(
                "com.talbero.ecn4.memory.impl.DomainModelCount:type=Total Count,name=CONTAINER"), "Count"), 7);
        Assert.assertEquals(server.getAttribute(new ObjectName(
                "com.talbero.ecn4.cache.InputQueue:type=InputQueue,name=ObjectCache"), "QueueSize"), 0);
        Assert.assertNotNull(server.getAttribute(new ObjectName(
                "com.talbero.ecn4.util.diagnostics.LockProviderMonitor:type=Locking"), "MaxLockingTime"));

        // Each collector maps to its scheduler group: GarbageCollector to "GC", WIGarbageCollector
        // to "WI-GC".
        for (String gc : new String[]{"GarbageCollector", "WIGarbageCollector"}) {
            ObjectName name = new ObjectName("com.talbero.ecn4.gc." + gc + ":type=GC");
            Assert.assertEquals(server.getAttribute(name, "LastRemovedEntitiesCount"), 0);
            String group = gc.equals("GarbageCollector") ? "GC" : "WI-GC";
            // Stopping removes the collector's task from its group, and starting puts exactly one
            // back.
            server.invoke(name, "stopGarbageCollector", null, null);
            Assert.assertTrue(context().getTaskScheduler().getActiveTasks(group).isEmpty(), gc);
            server.invoke(name, "startGarbageCollector", null, null);
            Assert.assertEquals(context().getTaskScheduler().getActiveTasks(group).size(), 1, gc);
        }
    }

    @Test
    public void housekeepingTasksRunOnTheirSchedule() throws Exception {
        // intervals as set: WA GC 1 hour, WI GC 1 minute, swap check 1 second
        Assert.assertEquals(task("GC").getPollingInterval(), -TimeUnit.HOURS.toMillis(1));
        // Expected values are the intervals in milliseconds with a minus sign, for example -60000
        // for one minute.
        Assert.assertEquals(task("WI-GC").getPollingInterval(), -TimeUnit.MINUTES.toMillis(1));
        ITask swapCheck = task("CheckSwap");
        Assert.assertEquals(swapCheck.getPollingInterval(), -TimeUnit.SECONDS.toMillis(1));
        long swapRun = swapCheck.getLastExecution();
        // At a 1 s interval the swap check runs at least once in 2.5 s, so its last execution time
        // must grow.
        Thread.sleep(2500);
        Assert.assertTrue(swapCheck.getLastExecution() > swapRun);
        // The GC tasks only need to have run once since start.
        Assert.assertTrue(task("GC").getLastExecution() > 0);
        Assert.assertTrue(task("WI-GC").getLastExecution() > 0);

        // a straddle driver who logs in and then sends nothing is logged out after the threshold (1 s)
        BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
        XmlRdtClient rdt = rdt(answers);
        try {
            // Login as straddle 720; the form answer is discarded, but send still asserts that an
            // acknowledgement came.
            send(rdt, answers, "<message type='2632' formId='FORM_LOGIN' MSID='8'><che CHID='720'><user AVAL='L' PGRM='CHE' LOGN='1111'><pool name='UNASSIGNED'/></user></che></message>");
            String idle = send(rdt, answers, "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'><che CHID='720'><user AVAL='A' PGRM='CHE' LOGN='1111'/></che></message>");
            Assert.assertTrue(idle.contains("FORM_IDLE"), idle);
            Assert.assertEquals(cheStatus(720L), CheStatus.WORKING);
            long deadline = System.currentTimeMillis() + 10000;
            // Polls every 100 ms for up to 10 s until the inactivity check changes the status;
            // only "no longer WORKING" is asserted, not the new status.
            while (cheStatus(720L) == CheStatus.WORKING && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            Assert.assertNotEquals(cheStatus(720L), CheStatus.WORKING);
        } finally {
            // Closes the client even when an assert fails.
            rdt.close();
        }
    }

    @Test
    public void promotionIsClearedWhenThePlanningServerRemovesTheJob() throws Exception {
        final long wiKey = -203975136L;
        final IWorkInstructionPromoter promoter =
                context().getExtensionManagerRegistry().getWorkInstructionPromoterManager().getDefault(context());
        final List<XpsObject> removed = new ArrayList<XpsObject>();
        ActionResult<Void> promote = new AbstractReadAction<Void>(context()) {
            @Override
            protected void run(ActionResult<Void> inResult) {
                // The WI and its work execution are turned into planning-server objects here,
                // inside the action, so they can be replayed as delete events after the model
                // drops them.
                WorkInstruction wi = context().getWorkInstructionMapper().getByKey(wiKey);
                promoter.promoteWorkInstructions(context().getCheMapper().getByKey(150L), context(), wi);
                removed.add(xps(wi));
                removed.add(xps(wi.getWorkExecution()));
            }
        }.execute();
        promote.throwExceptionIfExists();
        Assert.assertTrue(promoted(promoter, wiKey));

        // the planning server removes the job (both parts)
        for (XpsObject object : removed) {
            // Feeds the same delete events the data source listener gets from the planning server,
            // once per collected object.
            _launcher.getBootstrap().getObjectDataSourceListener().handleDelete(
                    new DataSourceEvent(EventKind.delete, object.getCacheKey(), object.meta(), null));
        }
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 100 ms for up to 10 s until the promoter no longer lists the key.
        while (promoted(promoter, wiKey) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        Assert.assertFalse(promoted(promoter, wiKey));
        // The instruction itself must be gone from the mapper as well, not only the promotion.
        ActionResult<WorkInstruction> gone = new AbstractReadAction<WorkInstruction>(context()) {
            @Override
            protected void run(ActionResult<WorkInstruction> inResult) {
                inResult.setResultValue(context().getWorkInstructionMapper().getByKey(wiKey));
            }
        }.execute();
        Assert.assertNull(gone.getResultValue());
    }

    @SuppressWarnings("unchecked")
    private XpsObject xps(IDomainObject inObject) {
        // The double cast through the raw IBundle type is unchecked, hence the suppression; the
        // bundle is found by the object's runtime class.
        IBundle<IDomainObject> bundle = (IBundle<IDomainObject>) (IBundle) context().getBundleManager()
                .getBundleByDomainObjectClass(inObject.getClass());
        return bundle.getFactory().asXpsObject(inObject);
    }

    /** Whether the promoter still holds the work instruction's key (the instruction itself may be gone). */
    private boolean promoted(IWorkInstructionPromoter inPromoter, long inWiKey) {
        // Reads che 150 in its own action and then checks the promoter's set of promoted keys for
        // the WI key.
        return inPromoter.getPromotedWorkInstructions(cheByKey(150L)).contains(inWiKey);
    }

    private Che cheByKey(final long inKey) {
        ActionResult<Che> result = new AbstractReadAction<Che>(context()) {
            @Override
            protected void run(ActionResult<Che> inResult) {
                inResult.setResultValue(context().getCheMapper().getByKey(inKey));
            }
        }.execute();
        result.throwExceptionIfExists();
        return result.getResultValue();
    }

    private ITask task(String inGroup) {
        // Takes the first active task of the group; an empty group makes next() throw
        // NoSuchElementException.
        return context().getTaskScheduler().getActiveTasks(inGroup).iterator().next();
    }

    private CheStatus cheStatus(final long inKey) {
        ActionResult<CheStatus> result = new AbstractReadAction<CheStatus>(context()) {
            @Override
            protected void run(ActionResult<CheStatus> inResult) {
                // Che key must exist; the status enum comes from the che's EC state.
                inResult.setResultValue(context().getCheMapper().getByKey(inKey).getECState().getCheStatusEnum());
            }
        }.execute();
        result.throwExceptionIfExists();
        return result.getResultValue();
    }

    private XmlRdtClient rdt(final BlockingQueue<String> inAnswers) throws Exception {
        XmlRdtClient client = new XmlRdtClient(new XmlRdtClient.ResponseProcessor() {
            @Override
            public void messageReceived(@NotNull XmlRdtEnvelope inReceivedMessage) {
                LOGGER.info("RDT received: " + inReceivedMessage.getMessage());
                // Only replies that carry ack="Y" are queued; others are only logged, so send
                // waits for an acknowledged answer.
                if (inReceivedMessage.getMessage().contains("ack=\"Y\"")) {
                    inAnswers.add(inReceivedMessage.getMessage());
                }
            }

            @Override
            public void exceptionCaught(@NotNull Throwable inCause) {
                LOGGER.error("XML-RDT client", inCause);
            }
        });
        // Connects to the XML-RDT port of the started program, which the base class provides.
        client.connect(InetAddress.getByName("localhost"), _xmlRdtPort);
        return client;
    }

    private static String send(XmlRdtClient inClient, BlockingQueue<String> inAnswers, String inXml) throws Exception {
        XmlRdtEnvelope envelope = new XmlRdtEnvelope();
        envelope.setMessage(inXml);
        inClient.send(envelope);
        // Waits up to 30 s for the next acknowledged reply; null means none came, and the assert
        // names the message sent.
        String answer = inAnswers.poll(30, TimeUnit.SECONDS);
        Assert.assertNotNull(answer, "no answer to " + inXml);
        return answer;
    }
}
