/*
 * Runs the same four-step form-id message workflow many times in parallel against one test
 * bootstrap, each run on its own CHE, and checks both the reply messages and the resulting CHE
 * state. Setup starts the bootstrap once, adds 150 CHEs with ids 1000 to 1149, and waits until the
 * CHE mapper has grown by exactly that many. Each test invocation takes the next id from a shared
 * atomic counter, then runs login, become available, become unavailable and logoff in that fixed
 * order, because each request's formId is the form the previous reply returned. Each step sends
 * its form message, then the ping message, and expects the same reply to both. The bootstrap and
 * the counter are shared by all worker threads, and teardown destroys the bootstrap after every
 * invocation has finished.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestBootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.cache.impl.DomainModelDataSourceListenerSaTestSuite;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.XmlRdtProgramType;
import com.talbero.ecn4.model.impl.XpsObjectTestUtil;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.XpsObject;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * Unit test sends the following workflow message:
 * 1. Client -> Ping (Heartbeat), This is completed after each workflow sequence. Not sent with each workflow message.
 * 2. Client -> fd_Login, Server -> fd_Unavail
 * 3. Client -> fd_Unavail, Server -> fd_Idle
 * 4. Client -> fd_Idle, Server -> fd_Unavail
 * 5. Client -> fd_Logoff, Server -> fd_Login
 *
 */

@SuppressWarnings({"JUnitTestMethodWithNoAssertions"})
@Test(groups = "performance")
public class BasicWorkFlowXmlRdtCommandFormIdScalabilityTest extends AbstractXmlRdtCommandFormIdTest {

    // Created and initialised in the BeforeClass method, so it is set before any test invocation
    // reads its context.
    @NotNull
    private Ecn4Bootstrap _bootstrap;
    // Shared by all worker threads; being atomic lets concurrent invocations take ids without a
    // lock in getAndIncrement.
    @NotNull
    private AtomicInteger _cheId;
    // Equals INITIAL_CHE_INDEX plus ADDITIONAL_CHES (1000 + 150); setup's loop creates ids below
    // this value, and the setup wait expects exactly ADDITIONAL_CHES more CHEs.
    private static final int MAXIMUM_NUMBER_OF_CHES = 1150;
    private static final int INITIAL_CHE_INDEX = 1000;
    private static final int ADDITIONAL_CHES = 150;

    // Must finish before any invocation, because every workflow looks up a CHE that this method
    // created.
    @BeforeClass
    public void initializeEcn4AndAddAdditionalChes() {
        // The counter starts at the first created CHE id, so invocations use exactly the CHEs
        // added below.
        _cheId = new AtomicInteger(INITIAL_CHE_INDEX);
        _bootstrap = new Ecn4TestBootstrap(TestConfiguration.DEFAULT_MULE_TEST);
        _bootstrap.init();
        IEcn4Context context = _bootstrap.getContext();
        // Baseline taken before any puts, so the wait below checks the growth, not an absolute
        // count.
        final Integer initialCheListSize = getCheMapperSize(context);
        // Runs for 1000 through 1149, which is 150 iterations; each creates a CHE and its EC state
        // with the same numeric id and waits on the domain model put.
        for (int cheCount = INITIAL_CHE_INDEX; cheCount < MAXIMUM_NUMBER_OF_CHES; cheCount++) {
            XpsObject che = XpsObjectTestUtil.createNewChe(context, cheCount);
            XpsObject cheECState = XpsObjectTestUtil.createNewCheECState(context, cheCount);
            DomainModelDataSourceListenerSaTestSuite.putAndWaitOnDomainModel(_bootstrap, che, che, cheECState);
        }
        // Polls the mapper size until it equals the baseline plus 150; the returned boolean is
        // false if that never happens, and the assert then fails setup.
        boolean success = Ecn4Util.waitForEvent(new IEventCheck() {
            @Override
            public boolean eventOccured() {
                int totalCheListSize = getCheMapperSize(context);
                return ((initialCheListSize + ADDITIONAL_CHES) == totalCheListSize);
            }
        }, 500, 10000);
        assertTrue(success);
    }

    // Reads the Che mapper's size inside a read action and returns the value the action stored in
    // its result.
    @Nullable
    private Integer getCheMapperSize(IEcn4Context inContext) {
            // Final copy of the parameter, captured by the anonymous action's run method.
            final IEcn4Context context = inContext;
            AbstractAction<Integer> action = new AbstractReadAction<Integer>(inContext) {
            @Override
            protected void run(ActionResult<Integer> inResult) {
                IBundle<Che> bundle = context.getBundleManager().getBundleByDomainObjectClass(Che.class);
                // An absent Che bundle fails the test here instead of causing a null dereference
                // on the next line.
                TestCase.assertNotNull(bundle);
                inResult.setResultValue(bundle.getMapper(context).getSize());
            }
        };
        // execute runs the action's run method, which stores the size in the result read on the
        // next line.
        ActionResult<Integer> cheActionResult = action.execute();
        return cheActionResult.getResultValue();
    }

    @AfterClass
    public void shutdownEcn4Bootstrap() {
        // Runs once after all invocations of the class, so no workflow still needs the bootstrap.
        _bootstrap.destroy();
    }

    // 150 invocations spread over 50 threads, which matches the 150 CHEs created in setup, so each
    // invocation in one pass gets a distinct id.
    @Test(threadPoolSize = 50, invocationCount = 150, sequential = false)
    public void performLoginWorkflow() {

        // Expected pool element, embedded in every reply of every step; list count='6' matches the
        // six pow entries, all in Manual mode, in line with the dispatch mode set before each
        // workflow.
        String poolResponseElem =
                "    <pool name='UNASSIGNED'>" +
                        "      <list count='6' type='pow'>" +
                        "        <pow name='K32' mode='Manual'/>" +
                        "        <pow name='K33' mode='Manual'/>" +
                        "        <pow name='K34' mode='Manual'/>" +
                        "        <pow name='K35' mode='Manual'/>" +
                        "        <pow name='K36' mode='Manual'/>" +
                        "        <pow name='UNASSIGNED' mode='Manual'/>" +
                        "      </list>" +
                        "    </pool>";

        final String cheId = getNextCheId(); // Each workflow sequence needs its own CHE_ID

        // Built once per invocation and re-sent after each step; it carries only the CHE id, and
        // each step expects it to return the same reply as the step's own request.
        String clientPingMsg =
                String.format("<message type='2609'" +
                        "  MSID='8'>" +
                        "  <che CHID='%s'/>" +
                        "</message>",
                        cheId);

        // Start time is used only for the debug log of the total workflow time.
        long startTime = System.currentTimeMillis();
        try {
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Starting workflow for CheId >%s<", cheId));
            }
            executeCheWorkflow(clientPingMsg, poolResponseElem, cheId);
        } catch (Throwable t) {
            // Any error from the workflow, including assertion errors, is turned into a failure
            // whose message names the CHE id.
            fail(String.format("Error executing Che >%s< log in workflow: error message: %s", cheId, t.getMessage()));
        }
        // Polls until the CHE is logged out and unavailable, the same end state assertLogoff
        // checks, before the invocation counts as passed.
        boolean success = Ecn4Util.waitForEvent(new IEventCheck() {
            @Override
            public boolean eventOccured() {
                IEcn4Context context = _bootstrap.getContext();
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(cheId), context);
                // A missing CHE throws from inside the poll and ends the wait with that failure
                // instead of retrying.
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                return (JobStepStatus.LOGGED_OUT.equals(ecState.getJobStepStateEnum()) && CheStatus.UNAVAILABLE.equals(ecState.getCheStatusEnum()));
            }
        }, 500, 10000);

        assertTrue(success);
        long stopTime = System.currentTimeMillis();
        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Successfully performed CheId >%s< workflow: Total Time >%s<", cheId, (stopTime - startTime)));
        }
    }

    // Runs the four steps strictly in order, since each request's formId must equal the formId of
    // the previous reply; reordering them would break the expected replies.
    private void executeCheWorkflow(@NotNull String inClientPingMessage, @NotNull String inPoolResponseElement, @NotNull String inCheId) {

        // The UNASSIGNED point of work is switched to manual dispatch before the workflow runs.
        IEcn4Context context = _bootstrap.getContext();
        // Every concurrent invocation repeats this lookup and update of the same shared point of
        // work.
        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), context);
        assertNotNull(pointOfWork);
        // The dispatch mode is stored as the enum's ordinal widened to long, the value type the
        // metafield map takes here.
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long)PowDispatchMode.MANUAL.ordinal()), context);

        try {
            assertLogin(context, inClientPingMessage, inPoolResponseElement, inCheId);
            assertBecomeAvailable(context, inClientPingMessage, inPoolResponseElement, inCheId);
            assertBecomeUnavailable(context, inClientPingMessage, inPoolResponseElement, inCheId);
            assertLogoff(context, inClientPingMessage, inPoolResponseElement, inCheId);
        } catch (Throwable anyException) {
            // Converts any step failure into one failure message, which performLoginWorkflow's own
            // catch then wraps again with the CHE id.
            fail("Unable to complete che workflow because: " + anyException.getMessage());
        }
    }

    // Sends FORM_LOGIN with AVAL='L', program CHE and login 1234; the expected reply is
    // FORM_UNAVAILABLE, and the CHE must end idle and unavailable with login 1234, program
    // OPERATOR and pool UNASSIGNED.
    private void assertLogin(@NotNull IEcn4Context inContext, @NotNull String inClientPingMessage, @NotNull String inPoolResponseElement, @NotNull String inCheId)
            throws Exception {

        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...starting login for CheId >%s<", inCheId));
        }

        String inputMsg =
                String.format(
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='%s'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>",
                        inCheId);

        // The reply carries status='Unavail' and userID='1234', matching the state checked below.
        String outputMsg =
                String.format(
                        "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
                        "  <che CHID='%s' equipType='FORK' status='Unavail' locale='en_US' userID='1234'>" +
                        inPoolResponseElement +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>",
                        inCheId);

        assertMessageRequestResponse(inContext, inputMsg, outputMsg);
        // The ping must get the same reply, which shows that it returns the CHE's current form
        // instead of changing it.
        assertMessageRequestResponse(inContext, inClientPingMessage, outputMsg);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheId), inContext);
        assertNotNull(che);
        CheECState ecState = che.getECState();
        assertEquals("1234", ecState.getLoginName());
        assertEquals(XmlRdtProgramType.OPERATOR, ecState.getInProgramEnum());
        assertEquals("UNASSIGNED", che.getPool().getName());
        assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        assertEquals(CheStatus.UNAVAILABLE, ecState.getCheStatusEnum());

        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...finished login for CheId >%s<", inCheId));
        }
    }


    // Expects the CHE to be on FORM_UNAVAILABLE from assertLogin; AVAL='A' moves it to FORM_IDLE
    // with status Working while the job step stays IDLE.
    private void assertBecomeAvailable(@NotNull IEcn4Context inContext, @NotNull String inClientPingMessage, @NotNull String inPoolResponseElement, @NotNull String inCheId)
            throws Exception {

        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...starting become available for CheId >%s<", inCheId));
        }

        // fd_Unavail > fd_Idle. Valid Case.
        String inputMsg =
                String.format(
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='%s'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>",
                        inCheId);

        String outputMsg =
                String.format(
                        "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
                        "  <che CHID='%s' equipType='FORK' status='Working' locale='en_US' userID='1234'>" +
                        inPoolResponseElement +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>",
                        inCheId);

        assertMessageRequestResponse(inContext, inputMsg, outputMsg);
        assertMessageRequestResponse(inContext, inClientPingMessage, outputMsg);

        // Re-reads the CHE after both messages so the checks see the state they left.
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheId), inContext);
        assertNotNull(che);
        CheECState ecState = che.getECState();
        assertEquals("1234", ecState.getLoginName());
        assertEquals(XmlRdtProgramType.OPERATOR, ecState.getInProgramEnum());
        assertEquals("UNASSIGNED", che.getPool().getName());
        assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        // Only the CHE status changes in this step; login, program, pool and job step keep the
        // values assertLogin checked.
        assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...finished become available for CheId >%s<", inCheId));
        }
    }

    // Expects FORM_IDLE from the previous step; AVAL='U' with no program or login attributes
    // returns the CHE to FORM_UNAVAILABLE.
    private void assertBecomeUnavailable(@NotNull IEcn4Context inContext, @NotNull String inClientPingMessage, @NotNull String inPoolResponseElement, @NotNull String inCheId)
            throws Exception {

        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...starting become unavailable for CheId >%s<", inCheId));
        }

        // fd_Idle > fd_Unvail. Valid Case.
        String inputMsg =
                String.format(
                        "<message type='2632' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='%s'>" +
                        "    <user AVAL='U'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>",
                        inCheId);

        String outputMsg =
                String.format(
                        "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
                        "  <che CHID='%s' equipType='FORK' status='Unavail' locale='en_US' userID='1234'>" +
                        inPoolResponseElement +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>",
                        inCheId);

        assertMessageRequestResponse(inContext, inputMsg, outputMsg);
        assertMessageRequestResponse(inContext, inClientPingMessage, outputMsg);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheId), inContext);
        assertNotNull(che);
        CheECState ecState = che.getECState();
        // The job step stays IDLE; only the CHE status goes back from WORKING to UNAVAILABLE.
        assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        assertEquals(CheStatus.UNAVAILABLE, ecState.getCheStatusEnum());

        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...finished become unavailable for CheId >%s<", inCheId));
        }
    }

    // Expects FORM_UNAVAILABLE from the previous step; AVAL='X' logs off, and the reply goes back
    // to FORM_LOGIN.
    private void assertLogoff(@NotNull IEcn4Context inContext, @NotNull String inClientPingMessage, @NotNull String inPoolResponseElement, @NotNull String inCheId)
            throws Exception {

        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...starting logoff for CheId >%s<", inCheId));
        }

        // fd_Unavail > fd_Logoff. Valid Case.
        String inputMsg =
                String.format(
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='%s'>" +
                        "    <user AVAL='X'/>" +
                        "  </che>" +
                        "</message>",
                        inCheId);

        // Unlike the other replies, this one has no userID attribute, since the CHE is logged out.
        String outputMsg =
                String.format(
                        "<message formId='FORM_LOGIN' ack='Y' MSID='8'>" +
                        "  <che CHID='%s' equipType='FORK' status='Unavail' locale='en_US'>" +
                        inPoolResponseElement +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>",
                        inCheId);

        assertMessageRequestResponse(inContext, inputMsg, outputMsg);
        assertMessageRequestResponse(inContext, inClientPingMessage, outputMsg);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheId), inContext);
        assertNotNull(che);
        CheECState ecState = che.getECState();
        // LOGGED_OUT with UNAVAILABLE is the same end state performLoginWorkflow polls for after
        // the workflow.
        assertEquals(JobStepStatus.LOGGED_OUT, ecState.getJobStepStateEnum());
        assertEquals(CheStatus.UNAVAILABLE, ecState.getCheStatusEnum());

        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...finished logoff for CheId >%s<", inCheId));
        }
    }

    /* Returns the next CHE_ID from the range of CHEs added for this test.*/
    @NotNull
    private String getNextCheId() {
        // With the counter at 1000, 150 calls return 1000 through 1149. The counter is incremented
        // only while it is at most 1150, so a call that sees 1150 also returns 1150 and moves it
        // to 1151; after that, every call returns 1150.
        int cheNameInt = (_cheId.get() <= MAXIMUM_NUMBER_OF_CHES) ? _cheId.getAndIncrement() : MAXIMUM_NUMBER_OF_CHES;
        String cheNameString = Integer.toString(cheNameInt);
        return cheNameString;
    }

    // Every debug call above is guarded by isDebugEnabled, so its format strings are built only
    // when debug logging is on.
    private static final Logger LOGGER = Logger.getLogger(BasicWorkFlowXmlRdtCommandFormIdScalabilityTest.class);

}
