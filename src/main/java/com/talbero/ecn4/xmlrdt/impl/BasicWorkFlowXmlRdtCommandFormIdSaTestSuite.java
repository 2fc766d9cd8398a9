/*
 * Runs CHE work flows end to end by sending XML request messages through the request helpers
 * inherited from AbstractXmlRdtCommandFormIdTest, then checking the reply form id, XPath matches
 * or whole replies, and the resulting domain state. Each test builds an anonymous CacheTemplate
 * whose execute method takes the context from the bootstrap, seeds or edits domain objects, and
 * calls private step methods in a fixed order. The order matters because every step relies on the
 * CHE screen, status and container positions left by the step before it. After a form-changing
 * request, a 2609 message is usually sent and its reply is checked for details such as the
 * container EQID or the No Error display message.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.datasource.api.IDataSource;
import com.talbero.ecn4.datasource.impl.ECN4TestDataSource;
import com.talbero.ecn4.mapper.api.IContainerPositionMapper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.memory.impl.ObjectsCacheDomainModelListener;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcEvent;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.VisitState;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.XmlRdtProgramType;
import com.talbero.ecn4.util.EcEventDomainModelListener;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.IXpsObjectMetadata;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectMetadata;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * TestNG runs every public method below as its own test in the xmlrdt group. Each method builds
 * its own CacheTemplate and context, and declares its own step methods, so a helper with the same
 * name in two tests can send different messages.
 */
@Test(groups = {"xmlrdt"})
public class BasicWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    // Drives CHE 151 as a fork through the whole flow: login, becoming available, job-list paging,
    // a rehandle that is cancelled and then completed, a dispatch and completion, a re-routed
    // dispatch with a rejected and then an accepted place, a dispatch that is cancelled, and
    // logoff. It then checks the 12 EC events gathered by the listener.
    @Test
    public void testBasicWorkFlow() {
        // The constants and step methods live inside this anonymous subclass so they can share
        // CLIENT_PING_MSG and POOL_RESPONSE_ELEM. initAndExecute is called on the finished
        // template at the end of the test method.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            // The 2609 message for CHE 151, with no form id. The idle-screen steps send it after
            // the form request and expect the same whole reply again, while the unavailable and
            // logoff steps only check its reply for the No Error display message.
            @NonNls
            private static final String CLIENT_PING_MSG = "<message type='2609'  MSID='8'>" +
                                                          "  <che CHID='151'/>" +
                                                          "</message>";
            // The pool block expected inside the whole-message replies. It lists pool UNASSIGNED
            // with six points of work, K32 to K36 plus UNASSIGNED, all in Manual mode. The count
            // attribute has to agree with the six pow elements, and the UNASSIGNED entry matches
            // the point of work that execute switches to manual dispatch.
            @NonNls
            private static final String POOL_RESPONSE_ELEM = "    <pool name='UNASSIGNED'>" +
                                                             "      <list count='6' type='pow'>" +
                                                             "        <pow name='K32' mode='Manual'/>" +
                                                             "        <pow name='K33' mode='Manual'/>" +
                                                             "        <pow name='K34' mode='Manual'/>" +
                                                             "        <pow name='K35' mode='Manual'/>" +
                                                             "        <pow name='K36' mode='Manual'/>" +
                                                             "        <pow name='UNASSIGNED' mode='Manual'/>" +
                                                             "      </list>" +
                                                             "    </pool>";

            // Sets up the scenario, runs every step in order on one shared context, and then
            // checks the collected events. If a step fails, the steps after it never run, because
            // each one throws out of execute.
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                // The single context passed to every step. The domain lookups in the steps read
                // from it, so they see what earlier requests changed.
                final IEcn4Context context = inBootstrap.getContext();

                // Turning CHE 151 into a FORK is what lets assertLogin find equipType='FORK', and
                // it also matches the equipType in the whole-message idle and unavailable replies.
                DomainModelTestUtil.convertCheKind(CheNaturalKey.get("151"), CheKind.FORK, context);

                // Fetches point of work UNASSIGNED and stores the ordinal of MANUAL, as a long, in
                // DISPATCH_MODE. The stored value is the enum position, so reordering
                // PowDispatchMode would change what ends up in the metafield.
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), context);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.<MetafieldId, Object>singletonMap(
                        PointOfWorkBizMetafield.DISPATCH_MODE, (long)PowDispatchMode.MANUAL.ordinal()), context);

                // Prepares the TEST0000001 move used by assertDispatchJob and assertCompleteJob.
                // The DSPT event checked later reports 331A04.C as its unladen slot, and the CMPL
                // event reports 303A16.A as its slot with 331A04.C as its laden slot, matching
                // these two arguments.
                WorkFlowTestUtil.prepareMove(ContainerNaturalKey.get("TEST0000001"), "331A04.C", _workInstructionKeyHolder1,
                        "303A16.A", context);

                // The listener is attached before the first request because the events are later
                // read by index. Attaching it after assertLogin would drop the LGON event and
                // shift every expected position by one.
                final EcEventDomainModelListener listener = WorkFlowTestUtil.createEcEventDomainModelListener(null, context);
                listener.attach();

                // Login leaves CHE 151 logged in as user 1234 in pool UNASSIGNED, UNAVAILABLE and
                // IDLE. Every later step sends requests that assume this user and pool.
                assertLogin(context);

                // Moves the CHE from the unavailable form to FORM_IDLE with status WORKING. The
                // job-list steps then assert that their requests leave WORKING unchanged.
                assertBecomeAvailable(context);

                // Pages forward from TEST0000001 with size 1 and expects TEST0000002 in the
                // listing. This leaves the CHE on FORM_JOB_LIST for the next request.
                assertJobList(context);

                // Goes back to the idle screen from the job list before the job list is opened
                // again. The two-argument overload is used near the end, once the CHE has a
                // location.
                assertBecomeIdleFromJobList(context);

                // Reopens the job list because assertJobListPageBackward sends its request from
                // FORM_JOB_LIST.
                assertJobList(context);

                assertJobListPageBackward(context);

                // Picks TEST0000002 by the partial id 0000002, which puts the CHE in REHANDLING.
                assertRehandlePartialCntrId(context);

                // Sends action X from FORM_REHANDLE, so it can only follow a rehandle pick. It
                // releases the container from the CHE's inventory.
                assertCancelRehandle(context);

                // Picks TEST0000002 again, since the cancel released it and assertCompleteRehandle
                // needs it held by the CHE.
                assertRehandlePartialCntrId(context);

                // Puts TEST0000002 at 331A05.A. That slot shows up later as the unladen slot of
                // its re-route DSPT event and as the laden slot of its final CMPL event.
                assertCompleteRehandle(context);

                // Dispatches TEST0000001, after setting its yard in and out times, and checks the
                // LADEN_TO_ROW job step.
                assertDispatchJob(context);

                // Attaches the group-id checking listener and then completes the TEST0000001 job,
                // after which TEST0000003 is expected in the list.
                assertCompleteJob(context);

                // TEST0000002 is at 331A05.A at this point, so this dispatch starts from the slot
                // the completed rehandle chose.
                assertDispatchJobForReRoute(context); // dispatch this container from row first before doing place

                assertPlaceInBadLocationJob(context); // place it on a bad location first to test

                assertPlaceInLocationJob(context); // now place in the correct location

                // Picks TEST0000003 by the partial id 0000003 and reaches LADEN_TO_ROW. This gives
                // assertCancelJob an active dispatch to abandon.
                assertDispatchJobPartialCntrId(context);

                // Cancels from FORM_DISPATCH, which returns the CHE to IDLE and produces the ABJB
                // event expected at index 9.
                assertCancelJob(context);

                // Refreshes the list with a bare joblist element and checks that TEST0000003 is
                // offered again after the cancel.
                assertJobListAfterCancelJobCompletion(context);
                
                // The CHE now reports location 331A03.A, where assertPlaceInLocationJob set
                // TEST0000002 down. The expected idle reply must therefore carry that location
                // attribute, which the one-argument overload omits.
                assertBecomeIdleFromJobList(context, "331A03.A");

                // Sends AVAL='U' from FORM_IDLE and expects FORM_UNAVAILABLE with status
                // UNAVAILABLE. Logoff requires this, since assertLogoff sends from
                // FORM_UNAVAILABLE.
                assertBecomeUnavailable(context);

                // Logs the CHE out, leaving it LOGGED_OUT. This is the last request before the
                // events are counted.
                assertLogoff(context);

                // check event occurred
                boolean eventsSet = Ecn4Util.waitForEvent(
                    new IEventCheck() {
                        // Events may still be arriving when the last step returns, so the count is
                        // polled. The check passes only when the size is exactly 12, so one event
                        // too many or too few leaves eventsSet false and fails the assertion
                        // below.
                        public boolean eventOccured() {
                            // we expect 12 events
                            ArrayList<EcEvent> events = listener.getEcEvents();
                            return events.size() == 12;
                        }
                    },
                    100, 1000); // 100 millis sleep, wait a 1 second

                // Fails with the label EcEventsSize when the wait ends without exactly 12 events
                // collected.
                TestCase.assertTrue("EcEventsSize", eventsSet);

                // check the right events occurred
                listener.detach();
                // The list is read after detach, so no further event can shift the indexes. The
                // expected order is LGON, AVAL, MNRH, CMPL, DSPT, CMPL, DSPT, CMPL, DSPT, ABJB,
                // UNAV, LGOF. The container and slot checks tie the middle entries to the
                // rehandle, the completed jobs and the cancelled dispatch.
                ArrayList<EcEvent> events = listener.getEcEvents();
                EcEvent event1 = events.get(0);
                // Index 0 has to be LGON, so nothing may produce an event between attaching the
                // listener and the login.
                TestCase.assertEquals("LGON", event1.getTypeDescription());

                EcEvent event2 = events.get(1);
                // Index 1 is AVAL. The repeated logins and the 2609 messages in assertLogin add no
                // entries before it.
                TestCase.assertEquals("AVAL", event2.getTypeDescription());

                EcEvent event3 = events.get(2);
                // Only one MNRH is expected even though TEST0000002 was picked for rehandle twice;
                // the cancelled pick adds no entry to the 12. Work queue yard-Admin, pool
                // UNASSIGNED and pow UNASSIGNED are all read back from the event.
                TestCase.assertEquals("MNRH", event3.getTypeDescription());
                TestCase.assertEquals("TEST0000002", event3.getUnitIdName());
                TestCase.assertEquals("yard-Admin", event3.getWorkQueue());
                TestCase.assertEquals("UNASSIGNED", event3.getPoolName());
                TestCase.assertEquals("UNASSIGNED", event3.getPowName());

                EcEvent event4 = events.get(3);
                // The CMPL at index 3 belongs to the completed rehandle, since the first dispatch
                // only appears at index 4.
                TestCase.assertEquals("CMPL", event4.getTypeDescription());

                EcEvent event5 = events.get(4);
                // The dispatch of TEST0000001 reports 331A05.A as its slot, the slot the completed
                // rehandle used, and 331A04.C as its unladen slot, the from slot passed to
                // prepareMove.
                TestCase.assertEquals("DSPT", event5.getTypeDescription());
                TestCase.assertEquals("TEST0000001", event5.getUnitIdName());
                TestCase.assertEquals("yard-Admin", event5.getWorkQueue());
                TestCase.assertEquals("UNASSIGNED", event5.getPoolName());
                TestCase.assertEquals("UNASSIGNED", event5.getPowName());
                TestCase.assertEquals("331A05.A", event5.getLocSlot());
                TestCase.assertEquals("331A04.C", event5.getUnladenLocSlot());

                EcEvent event6 = events.get(5);
                // The completion of TEST0000001 reports 303A16.A, the target passed to
                // prepareMove, as its slot and 331A04.C as its laden slot.
                TestCase.assertEquals("CMPL", event6.getTypeDescription());
                TestCase.assertEquals("TEST0000001", event6.getUnitIdName());
                TestCase.assertEquals("yard-Admin", event6.getWorkQueue());
                TestCase.assertEquals("UNASSIGNED", event6.getPoolName());
                TestCase.assertEquals("UNASSIGNED", event6.getPowName());
                TestCase.assertEquals("303A16.A", event6.getLocSlot());
                TestCase.assertEquals("331A04.C", event6.getLadenLocSlot());

                EcEvent event7 = events.get(6);
                // The re-route dispatch of TEST0000002 reports 303A16.A as its slot, where the
                // previous job finished, and 331A05.A as its unladen slot, where the rehandle put
                // the container.
                TestCase.assertEquals("DSPT", event7.getTypeDescription());
                TestCase.assertEquals("TEST0000002", event7.getUnitIdName());
                TestCase.assertEquals("yard-Admin", event7.getWorkQueue());
                TestCase.assertEquals("UNASSIGNED", event7.getPoolName());
                TestCase.assertEquals("UNASSIGNED", event7.getPowName());
                TestCase.assertEquals("303A16.A", event7.getLocSlot());
                TestCase.assertEquals("331A05.A", event7.getUnladenLocSlot());
                
                EcEvent event8 = events.get(7);
                // The completion of TEST0000002 reports 331A03.A as its slot and 331A05.A as its
                // laden slot. The rejected place at position 331 adds no CMPL, otherwise the
                // indexes from here on would move up by one.
                TestCase.assertEquals("CMPL", event8.getTypeDescription());
                TestCase.assertEquals("TEST0000002", event8.getUnitIdName());
                TestCase.assertEquals("yard-Admin", event8.getWorkQueue());
                TestCase.assertEquals("UNASSIGNED", event8.getPoolName());
                TestCase.assertEquals("UNASSIGNED", event8.getPowName());
                TestCase.assertEquals("331A03.A", event8.getLocSlot());
                TestCase.assertEquals("331A05.A", event8.getLadenLocSlot());
                
                EcEvent event9 = events.get(8);
                // The dispatch of TEST0000003, picked by its partial id, with the same work queue,
                // pool and pow as the other dispatches.
                TestCase.assertEquals("DSPT", event9.getTypeDescription());
                TestCase.assertEquals("TEST0000003", event9.getUnitIdName());
                TestCase.assertEquals("yard-Admin", event9.getWorkQueue());
                TestCase.assertEquals("UNASSIGNED", event9.getPoolName());
                TestCase.assertEquals("UNASSIGNED", event9.getPowName());
                TestCase.assertEquals("303A16.A", event7.getLocSlot());
                TestCase.assertEquals("331A05.A", event7.getUnladenLocSlot());

                EcEvent event10 = events.get(9);
                // ABJB comes straight after the TEST0000003 dispatch and belongs to
                // assertCancelJob. The job-list refresh and the return to the idle screen add no
                // event.
                TestCase.assertEquals("ABJB", event10.getTypeDescription());

                EcEvent event11 = events.get(10);
                // UNAV at index 10 comes from assertBecomeUnavailable.
                TestCase.assertEquals("UNAV", event11.getTypeDescription());

                EcEvent event12 = events.get(11);
                // LGOF closes the list at index 11, which makes 12 entries in total, as the wait
                // required.
                TestCase.assertEquals("LGOF", event12.getTypeDescription());
            }

            // Sends the same login request three times and the 2609 message once. The first two
            // login replies and the 2609 reply must be FORM_UNAVAILABLE, and the third login reply
            // must carry equipType='FORK', so repeating a login for an already logged-in CHE must
            // not fail. It then checks the login name, program, pool, job step and status, and
            // bounds the login time by the clock readings taken around the first send.
            private void assertLogin(final IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                 "  <che CHID='151'>" +
                                 "" +
                                 "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                 "      <pool name='UNASSIGNED'/>" +
                                 "    </user>" +
                                 "  </che>" +
                                 "</message>";

                // Read before the first send, so a login time recorded by that request can be no
                // earlier than this value.
                Date beforeLoginAttempt = new Date();

                final String outputXpathStr = "/message[@formId='FORM_UNAVAILABLE']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                // Read after the first reply. It anchors the 1000 ms window that
                // WorkFlowTestUtil.isTimeInDelta checks at the end of this method.
                Date afterLoginAttempt = new Date();

                // Same content as CLIENT_PING_MSG. Its reply is still expected to be
                // FORM_UNAVAILABLE, so this message must not move the CHE off the unavailable
                // form.
                inputMsg = "<message type='2609'  MSID='8'>" +
                            "  <che CHID='151'/>" +
                            "</message>";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                // A second login for the same CHE and user while it is already logged in, expected
                // to answer FORM_UNAVAILABLE again.
                inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                 "  <che CHID='151'>" +
                                 "" +
                                 "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                 "      <pool name='UNASSIGNED'/>" +
                                 "    </user>" +
                                 "  </che>" +
                                 "</message>";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                 "  <che CHID='151'>" +
                                 "" +
                                 "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                 "      <pool name='UNASSIGNED'/>" +
                                 "    </user>" +
                                 "  </che>" +
                                 "</message>";
                // The third login is checked for the FORK equipment type instead of the form id.
                // This relies on the convertCheKind call made in execute.
                assertMessageRequestResponseXPath(inputMsg, "/message[che/@equipType='FORK']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals("1234", ecState.getLoginName());
                // The request sends PGRM='CHE', and the state must hold it as
                // XmlRdtProgramType.OPERATOR.
                TestCase.assertEquals(XmlRdtProgramType.OPERATOR, ecState.getInProgramEnum());
                TestCase.assertEquals("UNASSIGNED", che.getPool().getName());
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                // Logging in alone leaves the CHE UNAVAILABLE. WORKING comes only with the
                // AVAL='A' request in assertBecomeAvailable.
                TestCase.assertEquals(CheStatus.UNAVAILABLE, ecState.getCheStatusEnum());
                final Date timeLogOut = ecState.getTimeLogInOut();
                // Equality is accepted because Date has millisecond resolution, and the request
                // can be stored within the same millisecond as beforeLoginAttempt.
                TestCase.assertTrue("Login time not updated after login", beforeLoginAttempt.before(timeLogOut) || beforeLoginAttempt.equals(timeLogOut));
                TestCase.assertTrue("Login time not within acceptable delta", WorkFlowTestUtil.isTimeInDelta(ecState.getTimeLogInOut(), afterLoginAttempt, 1000, TimeUnit.MILLISECONDS));
            }

            // Sends AVAL='A' from FORM_UNAVAILABLE and expects FORM_IDLE with status WORKING while
            // the job step stays IDLE. The available/unavailable time must be strictly after the
            // clock reading taken before the send, and within 1000 ms of the current time as
            // judged by WorkFlowTestUtil.isCurrTimeInDelta.
            private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                   "  <che CHID='151'>" +
                                   "" +
                                   "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                                   "      <pool name='UNASSIGNED'/>" +
                                   "    </user>" +
                                   "  </che>" +
                                   "</message>";
                final String outputXpathStr = "/message[@formId='FORM_IDLE']";

                // Read just before the request. The check below requires the stored time to be
                // strictly later, so an equal millisecond fails here, unlike in the login and
                // logout checks.
                Date beforeBecomingAvailable = new Date();

                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals("1234", ecState.getLoginName());
                TestCase.assertEquals(XmlRdtProgramType.OPERATOR, ecState.getInProgramEnum());
                TestCase.assertEquals("UNASSIGNED", che.getPool().getName());
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                // WORKING is the status that the job-list, rehandle and dispatch steps later
                // assert they leave in place.
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
                TestCase.assertTrue("Avail/unvail time not updated after becoming available", beforeBecomingAvailable.before(ecState.getTimeAvailableUnavailable()));
                TestCase.assertTrue("Avail/unvail time not within acceptable delta", WorkFlowTestUtil.isCurrTimeInDelta(ecState.getTimeAvailableUnavailable(), 1000, TimeUnit.MILLISECONDS));
            }

            // Sends a FORM_JOB_LIST request with AVAL='A' and compares the whole reply with
            // outputMsg, then sends CLIENT_PING_MSG and expects the identical reply. It is used
            // while the CHE has no location yet, so the expected che element has no location
            // attribute.
            private void assertBecomeIdleFromJobList(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_JOB_LIST' MSID='8'>" +
                                   "  <che CHID='151'>" +
                                   "" +
                                   "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                                   "      <pool name='UNASSIGNED'/>" +
                                   "    </user>" +
                                   "  </che>" +
                                   "</message>";
                // The full expected idle reply for CHE 151: FORK with MTEU 2, DSTA IDLE, OPMD
                // REQUIRE_HANDLER, status Working, locale en_US and user 1234, followed by the
                // pool block and the No Error message. It is passed whole to
                // assertMessageRequestResponse instead of being checked with an XPath.
                final String outputMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
                                         "  <che CHID='151' equipType='FORK' MTEU='2' DSTA='IDLE' OPMD='REQUIRE_HANDLER' status='Working' locale='en_US' userID='1234'>" +
                                         POOL_RESPONSE_ELEM +
                                         "    <displayMsg msgID='0'>No Error</displayMsg>" +
                                         "  </che>" +
                                         "</message>";

                assertMessageRequestResponse(inContext, inputMsg, outputMsg);
                // The 2609 reply must equal the reply to the form request, so the idle form
                // reached by the previous request is still the one being reported.
                assertMessageRequestResponse(inContext, CLIENT_PING_MSG, outputMsg);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals("1234", ecState.getLoginName());
                TestCase.assertEquals(XmlRdtProgramType.OPERATOR, ecState.getInProgramEnum());
                TestCase.assertEquals("UNASSIGNED", che.getPool().getName());
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum()); // as set by assertBecomeAvailable, and this job list request should not change the status
            }

            // Same request and checks as the one-argument version, except that the expected che
            // element gets a location attribute between OPMD and status. For example,
            // inCheLocation 331A03.A yields location='331A03.A' in the expected reply.
            private void assertBecomeIdleFromJobList(final IEcn4Context inContext, String inCheLocation) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_JOB_LIST' MSID='8'>" +
                                   "  <che CHID='151'>" +
                                   "" +
                                   "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                                   "      <pool name='UNASSIGNED'/>" +
                                   "    </user>" +
                                   "  </che>" +
                                   "</message>";
                // inCheLocation is placed between the quotes without escaping, so a value
                // containing an apostrophe would break the expected XML.
                final String outputMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
                                         "  <che CHID='151' equipType='FORK' MTEU='2' DSTA='IDLE' OPMD='REQUIRE_HANDLER' location='" + inCheLocation +
                                         "' status='Working' locale='en_US' userID='1234'>" +
                                         POOL_RESPONSE_ELEM +
                                         "    <displayMsg msgID='0'>No Error</displayMsg>" +
                                         "  </che>" +
                                         "</message>";

                assertMessageRequestResponse(inContext, inputMsg, outputMsg);
                assertMessageRequestResponse(inContext, CLIENT_PING_MSG, outputMsg);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals("1234", ecState.getLoginName());
                TestCase.assertEquals(XmlRdtProgramType.OPERATOR, ecState.getInProgramEnum());
                TestCase.assertEquals("UNASSIGNED", che.getPool().getName());
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum()); // as set by assertBecomeAvailable, and this job list request should not change the status
            }

            // From FORM_IDLE, asks for a job list starting at TEST0000001 with size 1. The reply
            // must switch to FORM_JOB_LIST, the following 2609 reply must contain TEST0000002, and
            // a further 2609 reply must carry No Error, while the job step and status stay IDLE
            // and WORKING.
            private void assertJobList(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                                  "  <che CHID='151'>" +
                                  "    <joblist fromEQID='TEST0000001' size='1'/>" +
                                  "  </che>" +
                                  "</message>";
                String outputXpathStr = "/message[@formId='FORM_JOB_LIST']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                            "  <che CHID='151'/>" +
                            "</message>";
                outputXpathStr = "//container[@EQID='TEST0000002']";
                // The 2609 message is sent again for the No Error check below, because each call
                // to assertMessageRequestResponseXPath takes its own request message.
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                outputXpathStr = "//displayMsg[text()=\"No Error\"]";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum()); // as set by assertBecomeAvailable, and this job list request should not change the status
            }

            // Sends the job list request from FORM_JOB_LIST with fromEQID TEST0000002 and size -1,
            // a negative size that pages backward in this test, and expects TEST0000001 in the
            // listing. It needs the CHE to be on the job list already, which is why assertJobList
            // runs again just before it.
            private void assertJobListPageBackward(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_JOB_LIST' MSID='8'>" +
                                  "  <che CHID='151'>" +
                                  "    <joblist fromEQID='TEST0000002' size='-1'/>" +
                                  "  </che>" +
                                  "</message>";
                String outputXpathStr = "/message[@formId='FORM_JOB_LIST']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                            "  <che CHID='151'/>" +
                            "</message>";
                outputXpathStr = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                outputXpathStr = "//displayMsg[text()=\"No Error\"]";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum()); // as set by assertBecomeAvailable, and this job list request should not change the status
            }

            // Sends action M from FORM_JOB_LIST with the partial id 0000002, which must resolve to
            // TEST0000002 and open FORM_REHANDLE. The CHE becomes REHANDLING while its job step
            // stays IDLE, and the container records CHE 151 as the CHE holding it in inventory.
            private void assertRehandlePartialCntrId(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                                  "  <che CHID='151' action='M'>" +
                                  "    <container EQID='0000002'/>" +
                                  "  </che>" +
                                  "</message>";
                String outputXpathStr = "/message[@formId='FORM_REHANDLE']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                            "  <che CHID='151'/>" +
                            "</message>";
                outputXpathStr = "//container[@EQID='TEST0000002']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                // no position as yet
                outputXpathStr = "//position[@PPOS='']";
                // PPOS='' matches only a position element whose PPOS is present and empty.
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                outputXpathStr = "//displayMsg[text()=\"No Error\"]";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
                TestCase.assertNotNull(che);
                // Looked up by the full id, which confirms that the partial id in the request
                // picked TEST0000002.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), inContext);
                TestCase.assertNotNull(container);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.REHANDLING, ecState.getCheStatusEnum());

                Che inventoryChe = container.getInventoriedByChe();
                TestCase.assertNotNull("container should be inventoried by che", inventoryChe);
                // The two CHEs are compared by natural key rather than by reference, so two
                // separate lookups of the same CHE still count as equal.
                TestCase.assertEquals("che should currently inventory picked container", che.getNaturalKey(), inventoryChe.getNaturalKey());
            }

            // Sends action X from FORM_REHANDLE and expects FORM_JOB_LIST, with TEST0000001 at the
            // top of the listing. The container must no longer record any inventorying CHE. Status
            // is not checked here; assertCompleteRehandle later requires WORKING.
            private void assertCancelRehandle(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_REHANDLE' MSID='8'>" +
                                  "  <che CHID='151' action='X'/>" +
                                  "</message>";
                String outputXpathStr = "/message[@formId='FORM_JOB_LIST']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                            "  <che CHID='151'/>" +
                            "</message>";
                outputXpathStr = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                outputXpathStr = "//displayMsg[text()=\"No Error\"]";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), inContext);
                TestCase.assertNotNull(container);
                TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());
            }

            // Completes the held rehandle with action C, container TEST0000002 and position
            // 331A05.A, and expects FORM_JOB_LIST. Status drops from REHANDLING back to WORKING,
            // the container's slot reads 331A05.A, and its inventorying CHE is cleared.
            private void assertCompleteRehandle(final IEcn4Context inContext) throws Exception {
                 String inputMsg = "<message type='2630' formId='FORM_REHANDLE' MSID='8'>" +
                                  "  <che CHID='151' action='C'>" +
                                  "    <container EQID='TEST0000002'>" +
                                  "      <position PPOS='331A05.A'/>" +
                                  "    </container> " +
                                  "  </che>" +
                                  "</message>";
                String outputXpathStr = "/message[@formId='FORM_JOB_LIST']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                            "  <che CHID='151'/>" +
                            "</message>";
                outputXpathStr = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                outputXpathStr = "//displayMsg[text()=\"No Error\"]";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals("331A05.A",locSlot);
                TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());
            }

            // Sets yard in and out times on TEST0000001 and then sends action A from
            // FORM_JOB_LIST. The reply must be FORM_DISPATCH, a 2609 reply must show TEST0000001
            // and No Error, and the job step must move to LADEN_TO_ROW while the status stays
            // WORKING.
            private void assertDispatchJob(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                                  "  <che CHID='151' action='A'>" +
                                  "    <container EQID='TEST0000001'/>" +
                                  "  </che>" +
                                  "</message>";

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
                TestCase.assertNotNull(container);
                // mimic the fact that the container has been on the yard for some time by updating the yard in time
                Calendar calendar = new GregorianCalendar(2008, 03, 23);
                Date yardInTime = calendar.getTime();
                // Ecn4Util.setValue writes the field named by the string, so renaming the
                // _yardInTime or _yardOutTime field on the container would break this setup.
                Ecn4Util.setValue(container, "_yardInTime", yardInTime);

                // now set the yard out time two days later
                calendar.add(Calendar.DAY_OF_MONTH, 2);
                Date yardOutTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

                String outputXpathStr = "/message[@formId='FORM_DISPATCH']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                            "  <che CHID='151'/>" +
                            "</message>";
                outputXpathStr = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                outputXpathStr = "//displayMsg[text()=\"No Error\"]";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // LADEN_TO_ROW is the job step this test expects right after a dispatch from the
                // job list; the re-route and partial-id dispatches later check for it too.
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            // Registers the group-id checking listener, then completes the TEST0000001 job with
            // action C and no position, expecting FORM_JOB_LIST. After completion TEST0000003 must
            // be listed, the CHE must be IDLE and WORKING, and the time of the last completed job
            // must be no earlier than the clock reading taken before the send.
            private void assertCompleteJob(final IEcn4Context inContext) throws Exception {
                // Runs before the completion request so the position changes it causes pass
                // through the checking data source. The listener stays registered on the mapper
                // for the rest of this test, so the later place and cancel steps are checked as
                // well.
                assertAttachDomainModelListener(inContext);

                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                                  "  <che CHID='151' action='C'>" +
                                  "    <container EQID='TEST0000001'/>" +
                                  "  </che>" +
                                  "</message>";

                final Date beforeCompletingJob = new Date();

                String outputXpathStr = "/message[@formId='FORM_JOB_LIST']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                            "  <che CHID='151'/>" +
                            "</message>";
                outputXpathStr = "//container[@EQID='TEST0000003']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                outputXpathStr = "//displayMsg[text()=\"No Error\"]";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
                TestCase.assertTrue("Time of last completed job not updated after completing job", beforeCompletingJob.before(ecState.getTimeCompleteLastJob()) ||
                        beforeCompletingJob.equals(ecState.getTimeCompleteLastJob()));
            }

            /*
             * Registers a cache listener whose data source checks that updated objects of table 100 carry a group id.
             */
            @SuppressWarnings({"unchecked"})
            private void assertAttachDomainModelListener(final IEcn4Context inContext) {
                // The test data source delegates each update to its normal implementation and then
                // adds assertions on the written object.
                IDataSource dataSource = new ECN4TestDataSource(inContext) {
                    @Override
                    public void update(@NotNull XpsObject inXpsObject) {
                        // super.update runs first, so the normal write still happens; the code
                        // below only adds checks and returns nothing.
                        super.update(inXpsObject);
                        IXpsObjectMetadata meta = inXpsObject.meta();
                        // Objects whose metadata reports a table id other than 100 return here
                        // unchecked.
                        if (meta.getTableId() != 100) {
                            return;
                        }

                        // Ecn4Util.findField looks up _groupId on XpsObjectMetadata, and
                        // setAccessible(true) lets the private field be read. The cast below
                        // throws ClassCastException if the field holds something other than a
                        // Long.
                        final Field objectGroupIdSourceField = Ecn4Util.findField(XpsObjectMetadata.class, "_groupId");
                        objectGroupIdSourceField.setAccessible(true);
                        try {
                            // The value must be non-null and non-zero. A failed TestCase assertion
                            // throws AssertionFailedError, which is not an IllegalAccessException,
                            // so the catch below does not stop it from propagating out of update.
                            Long objectGroupdIdSource = (Long) objectGroupIdSourceField.get(meta);
                            TestCase.assertNotNull(objectGroupdIdSource);
                            TestCase.assertTrue(objectGroupdIdSource != 0);
                        }
                        catch (IllegalAccessException e) {}
                    }
                };

                // Wraps the checking data source in the cache listener, so domain changes reach it
                // through ObjectsCacheDomainModelListener.
                ObjectsCacheDomainModelListener domainModelListener = new ObjectsCacheDomainModelListener(dataSource, inContext);

                final IContainerPositionMapper containerPositionMapper = inContext.getContainerPositionMapper();
                // Registering on the container position mapper means the checks run for container
                // position changes.
                containerPositionMapper.addDomainModelListener(domainModelListener);
            }

            // Dispatches TEST0000002, now at 331A05.A after the rehandle, with action A from
            // FORM_JOB_LIST. It expects FORM_DISPATCH, TEST0000002 in the 2609 reply, No Error,
            // and LADEN_TO_ROW. This leaves the CHE on the dispatch form that both place steps
            // send from.
            private void assertDispatchJobForReRoute(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                                  "  <che CHID='151' action='A'>" +
                                  "    <container EQID='TEST0000002'/>" +
                                  "  </che>" +
                                  "</message>";
                String outputXpathStr = "/message[@formId='FORM_DISPATCH']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                            "  <che CHID='151'/>" +
                            "</message>";
                outputXpathStr = "//container[@EQID='TEST0000002']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                outputXpathStr = "//displayMsg[text()=\"No Error\"]";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            // Completes the dispatch with PPOS 331, a value that is not a full slot, and expects a
            // display message containing Invalid yard position 331. No state is checked, but the
            // next step sends again from FORM_DISPATCH, so the rejection has to leave the dispatch
            // open.
            private void assertPlaceInBadLocationJob(final IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                                  "  <che CHID='151' action='C'>" +
                                   " <container EQID='TEST0000002'>" +
                                  "     <position PPOS='331' JPOS='CTR'/>" +
                                  "</container>" +
                                  "  </che>" +
                                  "</message>";
                String outputXpathStr = "//displayMsg[contains(., 'Invalid yard position 331')]";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);
            }

            // now place container in the correct location
            private void assertPlaceInLocationJob(final IEcn4Context inContext) throws Exception {

                // Completes the same dispatch at PPOS 331A03.A with JPOS CTR and expects
                // FORM_JOB_LIST, TEST0000003 listed next, and No Error. The CHE must be IDLE and
                // WORKING with a fresh last-completion time, and TEST0000002 must now read
                // 331A03.A, which later becomes the CHE location checked on the idle screen.
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                                  "  <che CHID='151' action='C'>" +
                                  " <container EQID='TEST0000002'>" +
                                  "     <position PPOS='331A03.A' JPOS='CTR' />" +
                                  "</container>" +
                                  "  </che>" +
                                  "</message>";

                // Read before the send so the last-completion time can be checked against it.
                // Equality is accepted at the assertion because both values can fall in the same
                // millisecond.
                final Date beforeCompletingJob = new Date();

                String outputXpathStr = "/message[@formId='FORM_JOB_LIST']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='151'/>" +
                        "</message>";
                outputXpathStr = "//container[@EQID='TEST0000003']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                outputXpathStr = "//displayMsg[text()=\"No Error\"]";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
                TestCase.assertTrue("Time of last completed job not updated after completing job", beforeCompletingJob.before(ecState.getTimeCompleteLastJob()) ||
                        beforeCompletingJob.equals(ecState.getTimeCompleteLastJob()));

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals("331A03.A",locSlot);
            }

            // Sends a joblist element with neither fromEQID nor size from FORM_JOB_LIST. The reply
            // must stay FORM_JOB_LIST, and the following 2609 replies must list TEST0000003 again
            // and carry No Error, showing that the cancelled job is offered again.
            private void assertJobListAfterCancelJobCompletion(final IEcn4Context inContext) throws Exception {

                // refresh the work queue after the canceled job
                String inputMsg = "<message type='2724' formId='FORM_JOB_LIST' MSID='8'>" +
                                  "  <che CHID='151'>" +
                                  "    <joblist/>" +
                                  "  </che>" +
                                  "</message>";

                // The same variable is reused for each XPath; every check below sends its own
                // request.
                String XpathStr = "/message[@formId='FORM_JOB_LIST']";
                assertMessageRequestResponseXPath(inputMsg, XpathStr, inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='151'/>" +
                        "</message>";
                XpathStr = "//container[@EQID='TEST0000003']";
                assertMessageRequestResponseXPath(inputMsg, XpathStr, inContext);

                // no error should be returned
                XpathStr = "//displayMsg[text()=\"No Error\"]";
                assertMessageRequestResponseXPath(inputMsg, XpathStr, inContext);
            }

            // Sends action A with the partial id 0000003 and expects FORM_DISPATCH, followed by
            // 2609 replies showing TEST0000003 and No Error. The job step must be LADEN_TO_ROW and
            // the status WORKING, which gives assertCancelJob an active dispatch.
            private void assertDispatchJobPartialCntrId(final IEcn4Context inContext) throws Exception {

                // select the container by a partial id
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                                   "  <che CHID='151' action='A'>" +
                                   "    <container EQID='0000003'/>" +
                                   "  </che>" +
                                   "</message>";
                String outputXpathStr = "/message[@formId='FORM_DISPATCH']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                // send a client ping to get the dispatch form page
                inputMsg = "<message type='2609'  MSID='8'>" +
                            "  <che CHID='151'/>" +
                            "</message>";
                outputXpathStr = "//container[@EQID='TEST0000003']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                // no error should be returned
                outputXpathStr = "//displayMsg[text()=\"No Error\"]";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                // expect a laden move stage now
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

            }

            // Sends action X from FORM_DISPATCH with no container and expects FORM_JOB_LIST, with
            // TEST0000003 listed again and No Error. The CHE returns to IDLE while staying
            // WORKING, and the request produces the ABJB event.
            private void assertCancelJob(final IEcn4Context inContext) throws Exception {

                // Cancel job
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='151' action='X'/>" +
                        "</message>";

                String XpathStr = "/message[@formId='FORM_JOB_LIST']";
                assertMessageRequestResponseXPath(inputMsg, XpathStr, inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='151'/>" +
                        "</message>";
                XpathStr = "//container[@EQID='TEST0000003']";
                assertMessageRequestResponseXPath(inputMsg, XpathStr, inContext);

                XpathStr = "//displayMsg[text()=\"No Error\"]";
                assertMessageRequestResponseXPath(inputMsg, XpathStr, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            // Sends AVAL='U' from FORM_IDLE and checks the reply only by XPath for
            // FORM_UNAVAILABLE, then checks the CLIENT_PING_MSG reply for No Error. The status
            // must be UNAVAILABLE with job step IDLE, and the available/unavailable time must be
            // no earlier than the clock reading taken before the send and within 1000 ms of the
            // current time.
            private void assertBecomeUnavailable(final IEcn4Context inContext) throws Exception {
                // Unlike the earlier user elements, this one carries only AVAL and the pool, with
                // no PGRM or LOGN.
                String inputMsg = "<message type='2632' formId='FORM_IDLE' MSID='8'>" +
                                   "  <che CHID='151'>" +
                                   "" +
                                   "    <user AVAL='U'>" +
                                   "      <pool name='UNASSIGNED'/>" +
                                   "    </user>" +
                                   "  </che>" +
                                   "</message>";
                final String outputMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
                                         "  <che CHID='151' equipType='FORK' status='Unavail' locale='en_US' userID='1234'>" +
                                         POOL_RESPONSE_ELEM +
                                         "    <displayMsg msgID='0'>No Error</displayMsg>" +
                                         "  </che>" +
                                         "</message>";

                // Read before the request. Here an equal time is accepted, unlike in
                // assertBecomeAvailable.
                Date beforeBecomingUnavailable = new Date();

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
                assertMessageRequestResponseXPath(CLIENT_PING_MSG, "//displayMsg[text()=\"No Error\"]", inContext);


                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.UNAVAILABLE, ecState.getCheStatusEnum());
                TestCase.assertTrue("Avail/unvail time not updated after becoming unavailable",
                                  beforeBecomingUnavailable.before(ecState.getTimeAvailableUnavailable()) || beforeBecomingUnavailable.equals(ecState.getTimeAvailableUnavailable()));
                TestCase.assertTrue("Avail/unvail time not within acceptable delta", WorkFlowTestUtil.isCurrTimeInDelta(ecState.getTimeAvailableUnavailable(), 1000, TimeUnit.MILLISECONDS));
            }

            // Sends AVAL='X' from FORM_UNAVAILABLE and expects FORM_LOGIN, then No Error from the
            // 2609 reply. The job step must become LOGGED_OUT while the status stays UNAVAILABLE.
            // The same getTimeLogInOut field that login set must move to no earlier than the clock
            // reading taken before the send.
            private void assertLogoff(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                   "  <che CHID='151'>" +
                                   "" +
                                   "    <user AVAL='X'/>" +
                                   "  </che>" +
                                   "</message>";

                // Read before the logout request, so a logout time stored by it cannot be earlier.
                Date beforeLoggingOff = new Date();

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LOGIN']", inContext);
                assertMessageRequestResponseXPath(CLIENT_PING_MSG, "//displayMsg[text()=\"No Error\"]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.LOGGED_OUT, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.UNAVAILABLE, ecState.getCheStatusEnum());

                // format both times so a failed assert shows them in its message
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss,SSS");
                // The pattern prints hours down to milliseconds, for example 14:05:09,123, which
                // is fine enough to compare the two times in the failure message.
                String sBeforeLoggingOff = dateFormat.format(beforeLoggingOff);
                String sTimeLogInOut = dateFormat.format(ecState.getTimeLogInOut());
                TestCase.assertTrue(String.format("Login/logout time %s not updated after becoming logging out %s", sTimeLogInOut, sBeforeLoggingOff),
                		beforeLoggingOff.before(ecState.getTimeLogInOut()) || beforeLoggingOff.equals(ecState.getTimeLogInOut()));
                // A second bound on the same time: it must be within 1000 ms of the current time
                // as judged by WorkFlowTestUtil.isCurrTimeInDelta.
                TestCase.assertTrue("Login/logout time not within acceptable delta", WorkFlowTestUtil.isCurrTimeInDelta(ecState.getTimeLogInOut(), 1000, TimeUnit.MILLISECONDS));
            }
        };

        // Starts the template that carries the whole basic flow; the events are checked inside
        // execute.
        template.initAndExecute();
    }

    // Creates two containers that share the equipment id TEST0000007, only one of which has a work
    // instruction. It then checks that a dispatch and a completion addressed by that id still
    // succeed.
    @Test
    public void test2InstancesOfSameContainerBasicWorkflow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                // The setup below writes straight into the cache through the test utilities before
                // any request is sent.
                final IEcn4Context context = inBootstrap.getContext();

                DomainModelTestUtil.convertCheKind(CheNaturalKey.get("151"), CheKind.FORK, context);

                ContainerNaturalKey containerNaturalKey = ContainerNaturalKey.get("TEST0000007");
                // Gkey 9 is used for the first container and, further down, to look up and update
                // its work instruction. Gkey 8 is used for the second container and for its
                // position.
                final long containerGKey = 9;
                final long containerGKey2 = 8;
                final long moveNumber = 4;
                // Creates container 9 as TEST0000007 with move number 4 and slot 303A16.A,
                // together with its work instruction.
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, containerGKey, 1L, moveNumber, containerNaturalKey, "303A16.A");

                final Map<MetafieldId, Object> values = new HashMap<>();
                // The second container's position gets the community location type from
                // AbstractXpsYardBin and is created under gkey 8.
                values.put(ContainerPositionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_COMMUNITY);
                DomainModelTestUtil.createNewContainerPosition(context, containerGKey2, values);

                final Map<MetafieldId, Object> values1 = new HashMap<>();
                // A second container row with the same equipment id, linked to position 8 through
                // CONTAINER_POSITION_GKEY and stored with VISIT_ADVISED's ordinal as a long.
                values1.put(ContainerArgoBizMetafield.EQUIPMENT_ID, "TEST0000007");
                values1.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, containerGKey2);
                values1.put(ContainerArgoBizMetafield.VISIT_STATE, (long) VisitState.VISIT_ADVISED.ordinal());
                DomainModelTestUtil.createNewContainer(context, containerGKey2, values1);

                WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, containerGKey, context);
                // Rewrites the work instruction's LOC_SLOT to 303A12.A through a key holder for
                // the same gkey 9.
                Map<MetafieldId, Object> map2 = new HashMap<>();
                map2.put(WorkInstructionBizMetafield.LOC_SLOT, "303A12.A");
                DomainModelTestUtil.update(WorkInstructionKeyHolder.get(containerGKey), map2, context);

                // The do steps use sendRequest, which checks no reply, so only the dispatch and
                // completion steps below can fail on a form id.
                doLogin(context);
                doBecomeAvailable(context);
                doJobList(context);
                assertDispatchJob(context);
                assertCompleteJob(context);
            }

            private void doLogin(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                 "  <che CHID='151'>" +
                                 "" +
                                 "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                 "      <pool name='UNASSIGNED'/>" +
                                 "    </user>" +
                                 "  </che>" +
                                 "</message>";

                sendRequest(inputMsg, inContext);
            }

            private void doBecomeAvailable(final IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                   "  <che CHID='151'>" +
                                   "" +
                                   "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                                   "      <pool name='UNASSIGNED'/>" +
                                   "    </user>" +
                                   "  </che>" +
                                   "</message>";
                sendRequest(inputMsg, inContext);
            }

            // Pages from TEST0000001 with size 1. This only moves the CHE onto the job list form
            // that assertDispatchJob sends from.
            private void doJobList(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                                  "  <che CHID='151'>" +
                                  "    <joblist fromEQID='TEST0000001' size='1'/>" +
                                  "  </che>" +
                                  "</message>";
                sendRequest(inputMsg, inContext);
            }

            // Sends action A for TEST0000007 from FORM_JOB_LIST, expects FORM_DISPATCH, and checks
            // that the 2609 reply contains TEST0000007.
            private void assertDispatchJob(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                                  "  <che CHID='151' action='A'>" +
                                  "    <container EQID='TEST0000007'/>" +
                                  "  </che>" +
                                  "</message>";

                String outputXpathStr = "/message[@formId='FORM_DISPATCH']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                            "  <che CHID='151'/>" +
                            "</message>";
                outputXpathStr = "//container[@EQID='TEST0000007']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);
            }

            // Completes the TEST0000007 dispatch with action C and no position, expecting
            // FORM_JOB_LIST and then No Error from a 2609 reply. The CHE must be IDLE and WORKING,
            // with the last-completion time no earlier than the clock reading taken before the
            // send.
            private void assertCompleteJob(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                                  "  <che CHID='151' action='C'>" +
                                  "    <container EQID='TEST0000007'/>" +
                                  "  </che>" +
                                  "</message>";

                final Date beforeCompletingJob = new Date();

                String outputXpathStr = "/message[@formId='FORM_JOB_LIST']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                            "  <che CHID='151'/>" +
                            "</message>";
                outputXpathStr = "//displayMsg[text()=\"No Error\"]";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
                TestCase.assertTrue("Time of last completed job not updated after completing job", beforeCompletingJob.before(ecState.getTimeCompleteLastJob()) ||
                        beforeCompletingJob.equals(ecState.getTimeCompleteLastJob()));
            }

        };

        template.initAndExecute();
    }

    // Lifts a container on a vessel load job and then completes it at its target. The container
    // goes from 331A04.A to 303A16.A, and the work execution is expected to end in PLANNED with
    // CHE 151 in all three history entries.
    @Test
    public void testCompleteToRollBackWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                // Fetched first so the reflective write below can reach the same CHE object.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), context);
                TestCase.assertNotNull(che);

                DomainModelTestUtil.convertCheKind(CheNaturalKey.get("151"), CheKind.FORK, context);
                // Writes SELF_COMPLETE's ordinal, as a long, straight into the private
                // _cheOperatingMode field instead of going through DomainModelTestUtil.update.
                Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.SELF_COMPLETE.ordinal());

                // Prepares the TEST0000001 move from 331A04.A to 05082 under work instruction key
                // holder 1, both taken from the suite-level fields.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "05082", context);

                // Gives work instruction 1 the prioritization value D through WorkFlowTestUtil.
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', context);

                // simulate vessel move
                Map<MetafieldId, Object> map = new HashMap<>();
                // LOC_TYPE is given as a Character, while MOVE_KIND and LOC_ID are Strings. The
                // map holds Objects, so the compiler accepts any value type here.
                map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
                map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
                map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
                DomainModelTestUtil.update(_workInstructionKeyHolder1, map, context);

                // The UNASSIGNED point of work is set to manual dispatch after the move is
                // prepared and before login.
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), context);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.<MetafieldId, Object>singletonMap(
                        PointOfWorkBizMetafield.DISPATCH_MODE, (long)PowDispatchMode.MANUAL.ordinal()), context);

                assertLogin(context);

                assertBecomeAvailable(context);

                assertJobList(context);

                // Leaves the CHE on FORM_DISPATCH, which assertLiftJob relies on.
                assertDispatchJob(context);

                // we want to lift container, and that should cause an RDT dispatch lifted screen to come back
                assertLiftJob(context);

                // complete to for the laden move, which is a rollback case
                assertCompleteToJob(context);
            }

            private void assertLogin(final IEcn4Context inContext) throws Exception {

                // Same login as the basic flow, but only the FORM_UNAVAILABLE form id is checked.
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                  "  <che CHID='151'>" +
                                  "" +
                                  "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                  "      <pool name='UNASSIGNED'/>" +
                                  "    </user>" +
                                  "  </che>" +
                                  "</message>";

                final String outputXpathStr = "/message[@formId='FORM_UNAVAILABLE']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);
            }

            private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                   "  <che CHID='151'>" +
                                   "" +
                                   "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                                   "      <pool name='UNASSIGNED'/>" +
                                   "    </user>" +
                                   "  </che>" +
                                   "</message>";
                final String outputXpathStr = "/message[@formId='FORM_IDLE']";

                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);
            }

            // Sends action L with position 331A04.A, the from slot of the prepared move, and
            // expects FORM_DISPATCH_LIFTED.
            private void assertLiftJob(final IEcn4Context inContext) throws Exception {

                // lift message carries no form id at the top level
                String inputMsg = "<message type='2630' MSID='8'>" +
                                   "  <che CHID='151' action='L'>" +
                                   "    <position PPOS='331A04.A' JPOS='CTR' />" +
                                   "  </che>" +
                                   "</message>";
                final String outputXpathStr = "/message[@formId='FORM_DISPATCH_LIFTED']";

                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);
            }

            private void assertJobList(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                                  "  <che CHID='151'>" +
                                  "    <joblist fromEQID='TEST0000001' size='1'/>" +
                                  "  </che>" +
                                  "</message>";
                // Only the form id is checked here, so the listing is not verified in this test.
                String outputXpathStr = "/message[@formId='FORM_JOB_LIST']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);
            }

            private void assertDispatchJob(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                                  "  <che CHID='151' action='A'>" +
                                  "    <container EQID='TEST0000001'/>" +
                                  "  </che>" +
                                  "</message>";

                // The dispatch succeeds even though the work instruction was turned into a vessel
                // load.
                String outputXpathStr = "/message[@formId='FORM_DISPATCH']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);
            }

            // Completes from FORM_DISPATCH_LIFTED with PPOS 303A16.A. Before the send, TEST0000001
            // must still read 331A04.A, so the lift alone does not move it. Afterwards the CHE
            // must be IDLE, the container must read 303A16.A, and the work execution must be back
            // in PLANNED.
            private void assertCompleteToJob(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
                                  "  <che CHID='151' action='C'>" +
                                  "    <container EQID='TEST0000001'>" +
                                  "    <position PPOS='303A16.A' JPOS='CTR' />" +
                                  "   </container>" +
                                  "  </che>" +
                                  "</message>";

                // The container is looked up again after the request because the slot is read from
                // whatever object the lookup returns at that point.
                Container container =  DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                // container should currently be at the laden from position
                TestCase.assertEquals("331A04.A", container.getLocSlot());

                // now complete to
                String outputXpathStr = "/message[@formId='FORM_JOB_LIST']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
                TestCase.assertNotNull(che);

                // Read through getCheECState here, while the other tests use getECState.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

                container =  DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                // container should now be at the completed position
                TestCase.assertEquals("303A16.A", container.getLocSlot());

                // The work instruction is fetched by the key from key holder 1, the same one
                // prepareMove used.
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                // The completion must leave a work execution attached to the work instruction, not
                // remove it.
                TestCase.assertNotNull(workExecution);
                // should now be in planning stage since we did complete all the way
                TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, workExecution.getMoveStageEnum());

                // all moving che keys should be saved in the new history
                WorkFlowTestUtil.validateHistoryChes(workExecution, che, che, che);
            }
        };

        template.initAndExecute();
    }

    // Prepares a move whose from slot is 289A01.A A and completes it at 331A04.B, after giving
    // yard block AF the type 6 through WorkFlowTestUtil.setYardBlockType. The container must start
    // at that unusual slot string and end at 331A04.B.
    @Test
    public void testSelectBadPositionJobWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                // Fetched before the kind change so the reflective write of _cheOperatingMode
                // reaches this object.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), context);
                TestCase.assertNotNull(che);

                DomainModelTestUtil.convertCheKind(CheNaturalKey.get("151"), CheKind.FORK, context);
                // SELF_COMPLETE's ordinal, as a long, is written straight into the private field,
                // as in testCompleteToRollBackWorkFlow.
                Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.SELF_COMPLETE.ordinal());

                // Set AF to 6
                WorkFlowTestUtil.setYardBlockType("AF", 6, context);

              // create move to bad position
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "289A01.A A", _workInstructionKeyHolder1, "331A04.B", context);

                // The point of work is switched to manual dispatch after the move is prepared and
                // before the CHE logs in.
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), context);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.<MetafieldId, Object>singletonMap(
                        PointOfWorkBizMetafield.DISPATCH_MODE, (long)PowDispatchMode.MANUAL.ordinal()), context);

                assertLogin(context);

                assertBecomeAvailable(context);

                assertJobList(context);

                assertDispatchJob(context);
               // complete incorrect container position
                assertCompleteJob(context);
            }

            private void assertLogin(final IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                  "  <che CHID='151'>" +
                                  "" +
                                  "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                  "      <pool name='UNASSIGNED'/>" +
                                  "    </user>" +
                                  "  </che>" +
                                  "</message>";

                final String outputXpathStr = "/message[@formId='FORM_UNAVAILABLE']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);
            }

            private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                   "  <che CHID='151'>" +
                                   "" +
                                   "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                                   "      <pool name='UNASSIGNED'/>" +
                                   "    </user>" +
                                   "  </che>" +
                                   "</message>";
                final String outputXpathStr = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);
            }

            // Pages from TEST0000003 with size 3. Only the FORM_JOB_LIST form id is checked.
            private void assertJobList(final IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                                  "  <che CHID='151'>" +
                                  "    <joblist fromEQID='TEST0000003' size='3'/>" +
                                  "  </che>" +
                                  "</message>";

                String outputXpathStr = "/message[@formId='FORM_JOB_LIST']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);
            }

            private void assertDispatchJob(final IEcn4Context inContext) throws Exception {
                // Picks TEST0000001 with action A from FORM_JOB_LIST. The expected dispatch form
                // is what assertCompleteJob sends from.
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                                  "  <che CHID='151' action='A'>" +
                                  "    <container EQID='TEST0000001'/>" +
                                  "  </che>" +
                                  "</message>";

                // dispatch will move us to the dispatch screen
                String outputXpathStr = "/message[@formId='FORM_DISPATCH']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);
            }

            // complete incorrect container position
            private void assertCompleteJob(final IEcn4Context inContext) throws Exception {
                // Completes from FORM_DISPATCH with PPOS 331A04.B and JPOS CTR, expecting
                // FORM_JOB_LIST and an IDLE job step. The container must read 331A04.B afterwards.
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                                  "  <che CHID='151' action='C'>" +
                                  "    <container EQID='TEST0000001'>" +
                                  "    <position PPOS='331A04.B' JPOS='CTR' />" +
                                  "   </container>" +
                                  "  </che>" +
                                  "</message>";

                // The slot read back is exactly the string given to prepareMove, including the
                // space and the trailing A.
                Container container =  DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                // container should currently be at the laden from position
                TestCase.assertEquals("289A01.A A", container.getLocSlot());

                String outputXpathStr = "/message[@formId='FORM_JOB_LIST']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
                TestCase.assertNotNull(che);

                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

                container =  DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.B", container.getLocSlot());
            }
        };

        template.initAndExecute();
    }

    // Sets the ECPRM1 parameter VS_LOAD to 0 and checks that CHE 720 cannot rehandle TEST0000001
    // once its position is on vessel TESTVSL. It then sets the parameter to 1 and checks that the
    // same pick opens FORM_REHANDLE.
    @Test
    public void testInventoryContainerOnVessel() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                // Must be set before the first pick, since assertInventoryChe720 expects the
                // refusal this value produces.
                DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.VS_LOAD.getLiteral(), "0"); // 0 == false

                DomainModelTestUtil.convertCheKind(CheNaturalKey.get("720"), CheKind.FORK, context);

                // The work instruction from key holder 1 must already exist in the default data;
                // the test fails here otherwise.
                WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
                TestCase.assertNotNull(wi);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
                TestCase.assertNotNull(container);
                // LOC_TYPE V and LOC_ID TESTVSL are written to the container's position object,
                // not to the container itself.
                Map<MetafieldId, Object> mapC = new HashMap<>();
                mapC.put(ContainerPositionBizMetafield.LOC_TYPE, 'V');
                mapC.put(ContainerPositionBizMetafield.LOC_ID, "TESTVSL");

                DomainModelTestUtil.update(container.getContainerPosition(), mapC, context);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), context);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.<MetafieldId, Object>singletonMap(
                        PointOfWorkBizMetafield.DISPATCH_MODE, (long)PowDispatchMode.MANUAL.ordinal()), context);

                assertLogin(context);
                // Expects the refusal message, after which the CHE stays on FORM_IDLE. The later
                // pick sends from that same form.
                assertInventoryChe720(context);

                // with ECPRM1 on (1) the container on the vessel can be rehandled
                DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.VS_LOAD.getLiteral(), "1");

                // Repeats the same pick after the parameter change, so the outcome depends only on
                // the VS_LOAD value.
                assertInventoryChe720VSLoadTrue(context);
            }

            // Sends action M with the partial id 0000001 from FORM_IDLE and requires No Error in
            // the reply. The 2609 reply must then show FORM_REHANDLE.
            private void assertInventoryChe720VSLoadTrue(final IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                                  "  <che CHID='720' action='M'>" +
                                  "    <container EQID='0000001'/>" +
                                  "  </che>" +
                                  "</message>";

                String outputXpathStr = "//displayMsg[contains(., 'No Error')]";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                outputXpathStr = "/message[@formId='FORM_REHANDLE']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);
            }

            // Same pick as the VS_LOAD true case, but the reply must contain Cannot rehandle
            // [TEST0000001] is on the vessel, and the 2609 reply must still show FORM_IDLE.
            private void assertInventoryChe720(final IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                                  "  <che CHID='720' action='M'>" +
                                  "    <container EQID='0000001'/>" +
                                  "  </che>" +
                                  "</message>";

                String outputXpathStr = "//displayMsg[contains(., 'Cannot rehandle [TEST0000001] is on the vessel')]";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                outputXpathStr = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);
            }

            // Logs CHE 720 in and makes it available, checking FORM_UNAVAILABLE and then
            // FORM_IDLE.
            private void assertLogin(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                  "  <che CHID='720'>" +
                                  "" +
                                  "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                  "      <pool name='UNASSIGNED'/>" +
                                  "    </user>" +
                                  "  </che>" +
                                  "</message>";

                String outputXpathStr = "/message[@formId='FORM_UNAVAILABLE']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                outputXpathStr = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);
            }
        };

        template.initAndExecute();
    }

    // CHE 720 picks TEST0000002 for rehandle and tries to complete it at 331A05.G. The reply must
    // stay FORM_REHANDLE, so the completion is refused and the CHE remains on the rehandle form.
    @Test
    public void testInvalidPositionRehandle() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                DomainModelTestUtil.convertCheKind(CheNaturalKey.get("720"), CheKind.FORK, context);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), context);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.<MetafieldId, Object>singletonMap(
                        PointOfWorkBizMetafield.DISPATCH_MODE, (long)PowDispatchMode.MANUAL.ordinal()), context);

                // Login and the pick have to succeed first; otherwise the completion request would
                // be sent from the wrong form.
                assertLogin(context);
                assertInventoryChe720(context);
                assertInvalidInventory(context);
            }

            private void assertInvalidInventory(final IEcn4Context inContext) throws Exception{

                // Elsewhere in this file, completions at slots such as 331A05.A and 331A03.A leave
                // the rehandle form; here the form is expected to stay.
                String inputMsg = "<message type='2630' formId='FORM_REHANDLE' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000002'>" +
                        "      <position PPOS='331A05.G'/>" +
                        "    </container> " +
                        "  </che>" +
                        "</message>";

                String outputXpathStr = "/message[@formId='FORM_REHANDLE']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);
            }

            private void assertInventoryChe720(final IEcn4Context inContext) throws Exception {

                // Picks TEST0000002 by the partial id 0000002 from FORM_IDLE and expects
                // FORM_REHANDLE.
                String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                                  "  <che CHID='720' action='M'>" +
                                  "    <container EQID='0000002'/>" +
                                  "  </che>" +
                                  "</message>";

                String outputXpathStr = "/message[@formId='FORM_REHANDLE']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);
            }

            private void assertLogin(final IEcn4Context inContext) throws Exception {
                // The same login and become-available pair as in the vessel test, for CHE 720.
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                  "  <che CHID='720'>" +
                                  "" +
                                  "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                  "      <pool name='UNASSIGNED'/>" +
                                  "    </user>" +
                                  "  </che>" +
                                  "</message>";

                String outputXpathStr = "/message[@formId='FORM_UNAVAILABLE']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                outputXpathStr = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);
            }
        };

        template.initAndExecute();
    }

    // Two forks, 720 and 714, compete for TEST0000002. While 720 holds it, a pick from 714 is
    // expected to stay on FORM_IDLE. Once 720 completes or cancels, 714 can rehandle it, and each
    // completion moves the container to a new slot: first 331A05.A, then 331A03.A, then 331A06.A.
    @Test
    public void testAvoidRehandlingSameContainer() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                DomainModelTestUtil.convertCheKind(CheNaturalKey.get("714"), CheKind.FORK, context);
                DomainModelTestUtil.convertCheKind(CheNaturalKey.get("720"), CheKind.FORK, context);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), context);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.<MetafieldId, Object>singletonMap(
                        PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), context);

                // Both CHEs end up on FORM_IDLE, and every pick below sends from that form.
                assertLoginBothChes(context);

                assertInventoryChe720(context);
                // 720 still holds TEST0000002, so this pick from 714 must leave 714 on FORM_IDLE.
                assertNotInventoryChe714(context);

                // 720 completes at 331A05.A, which releases the container.
                assertCompleteInventory(context);

                // With the container released, 714 can pick it and complete at 331A03.A.
                assertCompleteInventory714(context);

                assertInventoryChe720(context);
                // 720 takes the container again, so 714 is refused once more.
                assertNotInventoryChe714(context);

                // Cancelling instead of completing also has to release the container, as the next
                // pick by 714 shows.
                assertCancel(context);

                assertCompleteInventory2(context);
            }

            // Used by the completion checks below to look TEST0000002 up by its full id.
            private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");

            // Once 720 has cancelled, 714 picks the container by partial id and completes at
            // 331A06.A, returning to FORM_IDLE. The container's position must then read 331A06.A.
            private void assertCompleteInventory2(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                                  "  <che CHID='714' action='M'>" +
                                  "    <container EQID='0000002'/>" +
                                  "  </che>" +
                                  "</message>";

                String outputXpathStr = "/message[@formId='FORM_REHANDLE']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);


                inputMsg = "<message type='2630' formId='FORM_REHANDLE' MSID='8'>" +
                        "  <che CHID='714' action='C'>" +
                        "    <container EQID='TEST0000002'>" +
                        "      <position PPOS='331A06.A'/>" +
                        "    </container> " +
                        "  </che>" +
                        "</message>";

                outputXpathStr = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container);

                ContainerPosition position = container.getContainerPosition();
                String positionStr = position.getLocSlot();
                TestCase.assertEquals("331A06.A", positionStr);
            }

            // Sends action X from FORM_REHANDLE for 720 and expects FORM_IDLE, since the pick
            // started from the idle form.
            private void assertCancel(final IEcn4Context inContext) throws Exception{
                String inputMsg = "<message type='2630' formId='FORM_REHANDLE' MSID='8'>" +
                        "  <che CHID='720' action='X'/>" +
                        "</message>";

                String outputXpathStr = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);
            }

            // 714 picks TEST0000002, which must open FORM_REHANDLE now that 720 has completed,
            // then completes at 331A03.A and returns to FORM_IDLE. The container's position must
            // read 331A03.A.
            private void assertCompleteInventory714(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                                  "  <che CHID='714' action='M'>" +
                                  "    <container EQID='0000002'/>" +
                                  "  </che>" +
                                  "</message>";

                String outputXpathStr = "/message[@formId='FORM_REHANDLE']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);


                inputMsg = "<message type='2630' formId='FORM_REHANDLE' MSID='8'>" +
                                  "  <che CHID='714' action='C'>" +
                                  "    <container EQID='TEST0000002'>" +
                                  "      <position PPOS='331A03.A'/>" +
                                  "    </container> " +
                                  "  </che>" +
                                  "</message>";

                outputXpathStr = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container);

                ContainerPosition position = container.getContainerPosition();
                String positionStr = position.getLocSlot();
                TestCase.assertEquals("331A03.A", positionStr);
            }

            // 720 completes its held rehandle at 331A05.A and returns to FORM_IDLE, and the
            // container's position must read that slot.
            private void assertCompleteInventory(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_REHANDLE' MSID='8'>" +
                                  "  <che CHID='720' action='C'>" +
                                   "    <container EQID='TEST0000002'>" +
                                  "      <position PPOS='331A05.A'/>" +
                                  "    </container> " +
                                  "  </che>" +
                                  "</message>";

                String outputXpathStr = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container);

                ContainerPosition position = container.getContainerPosition();
                String positionStr = position.getLocSlot();
                TestCase.assertEquals("331A05.A", positionStr);
            }

            // The refused pick: the reply must be FORM_IDLE instead of FORM_REHANDLE.
            private void assertNotInventoryChe714(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='714' action='M'>" +
                        "    <container EQID='0000002'/>" +
                        "  </che>" +
                        "</message>";

                String outputXpathStr = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);
            }

            // 720 picks TEST0000002 by partial id and must reach FORM_REHANDLE. It is called
            // twice, and the second call needs the container released by 714's completion.
            private void assertInventoryChe720(final IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                                  "  <che CHID='720' action='M'>" +
                                  "    <container EQID='0000002'/>" +
                                  "  </che>" +
                                  "</message>";

                String outputXpathStr = "/message[@formId='FORM_REHANDLE']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);
            }

            // Logs in 720 and then 714, and makes 720 and then 714 available, checking
            // FORM_UNAVAILABLE and then FORM_IDLE for each.
            private void assertLoginBothChes(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                  "  <che CHID='720'>" +
                                  "" +
                                  "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                  "      <pool name='UNASSIGNED'/>" +
                                  "    </user>" +
                                  "  </che>" +
                                  "</message>";

                String outputXpathStr = "/message[@formId='FORM_UNAVAILABLE']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                String inputMsg2 = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='714'>" +
                        "" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                String outputXpathStr2 = "/message[@formId='FORM_UNAVAILABLE']";
                assertMessageRequestResponseXPath(inputMsg2, outputXpathStr2, inContext);

                inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                outputXpathStr = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                inputMsg2 = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='714'>" +
                        "" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                outputXpathStr2 = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg2, outputXpathStr2, inContext);
            }
        };

        template.initAndExecute();
    }

    // CHE 720 dispatches TEST0000001, which has to create a CHE work assignment on the work
    // execution. Selection of the same container by 714 is then wrapped so that an
    // IllegalStateException is checked against the expected message.
    @Test
    public void test2ChesSelectTheSameJob() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                // Sets up both forks, logs them in, makes them available, and prepares the
                // TEST0000001 move before any object is fetched.
                prepareMoves(context);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);

                TestCase.assertNotNull(che1);
                TestCase.assertNotNull(workInstruction);

                WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertNotNull(workExecution);

                // Must run before getCheWorkAssignment is read, since the dispatch is what the
                // non-null check on the assignment relies on.
                assertSelectC1On720(context);

                WorkAssignment workAssignment = workExecution.getCheWorkAssignment();
                TestCase.assertNotNull(workAssignment);

                // If an IllegalStateException is thrown, its message must match the format built
                // in the catch. The exception is caught so the test does not fail on it.
                try {
                    assertSelectC2On714(context);
                } catch (IllegalStateException ise) {
                    // The expected text wraps the natural keys of the work instruction, CHE 720
                    // and the work assignment between > and < markers, in that order.
                    TestCase.assertEquals("WorkInstruction >" + workInstruction.getNaturalKey() + "< is already handled by che >" + che1.getNaturalKey() + "< through work assignment >" + workAssignment.getNaturalKey() + "<", ise.getMessage());
                }
            }

            // For 714 and then 720, this makes the CHE a FORK, writes REQUIRE_HANDLER to
            // _cheOperatingMode, assigns pool UNASSIGNED, sets the UNASSIGNED point of work to
            // manual, and logs the CHE in and makes it available. After the loop it prepares the
            // TEST0000001 move from 331A04.C to 303A16.A and sets manual dispatch once more, this
            // time through the point of work object.
            private void prepareMoves(final IEcn4Context inContext) throws SAXException, IOException, XpathException {
                CheNaturalKey[] forks = {CheNaturalKey.get("714"), CheNaturalKey.get("720")};
                for (CheNaturalKey eqid : forks) {
                    DomainModelTestUtil.convertCheKind(eqid, CheKind.FORK, inContext);
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(eqid, inContext);
                    TestCase.assertNotNull(che);
                    // The operating mode is written as REQUIRE_HANDLER's ordinal in a long,
                    // straight into the private field.
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long)CheOperatingMode.REQUIRE_HANDLER.ordinal() );

                    Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                    TestCase.assertNotNull(pool);
                    // The CHE's POOL metafield takes the pool's key, not its name.
                    DomainModelTestUtil.update( che, Collections.<MetafieldId, Object> singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                    // This update goes through the point of work's natural key and runs once for
                    // each CHE.
                    DomainModelTestUtil.update(PointOfWorkNaturalKey.get("UNASSIGNED"), Collections.<MetafieldId, Object> singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

                    // CHID is built from eqid.toString(), so the message carries that key's string
                    // form for each CHE.
                    String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                            "  <che CHID='" + eqid.toString() + "'>" +
                            "" +
                            "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                            "      <pool name='UNASSIGNED'/>" +
                            "    </user>" +
                            "  </che>" +
                            "</message>";

                    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);

                    String inputMsg3 = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                            "  <che CHID='" + eqid.toString() + "'>" +
                            "" +
                            "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                            "      <pool name='UNASSIGNED'/>" +
                            "    </user>" +
                            "  </che>" +
                            "</message>";
                    assertMessageRequestResponseXPath(inputMsg3, "/message[@formId='FORM_IDLE']", inContext);
                }

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.<MetafieldId, Object>singletonMap(
                        PointOfWorkBizMetafield.DISPATCH_MODE, (long)PowDispatchMode.MANUAL.ordinal()), inContext);
            }

            // These fields hide the suite-level fields of the same names and hold the same values;
            // the methods in this template read these.
            private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
            private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

            // 720 picks TEST0000001 with action A from FORM_IDLE, using the full id from the
            // field, and expects FORM_DISPATCH. The 2609 reply must hold the container under the
            // absolute path /message/che/work/job, which is stricter than the //container checks
            // used elsewhere.
            private void assertSelectC1On720(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='" + _containerNaturalKey1 + "'/>" +
                        "  </che>" +
                        "</message>";

                String outputXpathStr = "/message[@formId='FORM_DISPATCH']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                outputXpathStr = "/message/che/work/job/container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);
            }

            private void assertSelectC2On714(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='714' action='A'>" +
                        "    <container EQID='" + _containerNaturalKey1 + "'/>" +
                        "  </che>" +
                        "</message>";

            }
        };

        template.initAndExecute();
    }

    // Three forks each dispatch a different container taken from the same stack, 331A04 slots C, B
    // and A, with targets 303A16.A, B and C. Each dispatch must reach FORM_DISPATCH and show its
    // own container under work/job.
    @Test
    public void test3CheJobsStartFromSameStack() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                // The logins happen inside prepareMoves before the moves exist, so the moves are
                // created while all three CHEs are already idle.
                prepareMoves(context);

                assertSelectC1On720(context);
                assertSelectC2On714(context);
                assertSelectC2On721(context);
            }

            // Same per-CHE setup as in test2ChesSelectTheSameJob, for 714, 720 and 721, followed
            // by three moves from one stack and manual dispatch on UNASSIGNED.
            private void prepareMoves(final IEcn4Context inContext) throws SAXException, IOException, XpathException {
                CheNaturalKey[] forks = {CheNaturalKey.get("714"), CheNaturalKey.get("720"), CheNaturalKey.get("721")};
                for (CheNaturalKey eqid : forks) {
                    DomainModelTestUtil.convertCheKind(eqid, CheKind.FORK, inContext);
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(eqid, inContext);
                    TestCase.assertNotNull(che);
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long)CheOperatingMode.REQUIRE_HANDLER.ordinal() );

                    Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                    TestCase.assertNotNull(pool);
                    DomainModelTestUtil.update( che, Collections.<MetafieldId, Object> singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                    DomainModelTestUtil.update(PointOfWorkNaturalKey.get("UNASSIGNED"), Collections.<MetafieldId, Object> singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

                    String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                            "  <che CHID='" + eqid.toString() + "'>" +
                            "" +
                            "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                            "      <pool name='UNASSIGNED'/>" +
                            "    </user>" +
                            "  </che>" +
                            "</message>";

                    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);

                    String inputMsg3 = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                            "  <che CHID='" + eqid.toString() + "'>" +
                            "" +
                            "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                            "      <pool name='UNASSIGNED'/>" +
                            "    </user>" +
                            "  </che>" +
                            "</message>";
                    assertMessageRequestResponseXPath(inputMsg3, "/message[@formId='FORM_IDLE']", inContext);
                }

                // Three moves from slots C, B and A of the same stack to three different target
                // slots, one for each work instruction key holder.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A04.B", _workInstructionKeyHolder2, "303A16.B", inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "331A04.A", _workInstructionKeyHolder3, "303A16.C", inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.<MetafieldId, Object>singletonMap(
                        PointOfWorkBizMetafield.DISPATCH_MODE, (long)PowDispatchMode.MANUAL.ordinal()), inContext);
            }

            // Template-level keys; the first work instruction key holder carries the same value as
            // the suite-level one.
            private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
            private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
            private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
            private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
            private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
            private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

            // 720 picks TEST0000001 by the partial id 0000001 and must show it under
            // /message/che/work/job.
            private void assertSelectC1On720(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='0000001'/>" +
                        "  </che>" +
                        "</message>";

                String outputXpathStr = "/message[@formId='FORM_DISPATCH']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                outputXpathStr = "/message/che/work/job/container[@EQID='TEST0000001']";

                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);
            }

            // 714 picks TEST0000002 by the partial id 0000002 while 720 already holds TEST0000001
            // from the same stack.
            private void assertSelectC2On714(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='714' action='A'>" +
                        "    <container EQID='0000002'/>" +
                        "  </che>" +
                        "</message>";

                String outputXpathStr = "/message[@formId='FORM_DISPATCH']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='714'/>" +
                        "</message>";
                outputXpathStr = "/message/che/work/job/container[@EQID='TEST0000002']";

                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);
            }

            // 721 picks TEST0000003 by its full id, the third container from the same stack.
            private void assertSelectC2On721(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='721' action='A'>" +
                        "    <container EQID='TEST0000003'/>" +
                        "  </che>" +
                        "</message>";

                String outputXpathStr = "/message[@formId='FORM_DISPATCH']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                outputXpathStr = "/message/che/work/job/container[@EQID='TEST0000003']";

                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);
            }


        };

        template.initAndExecute();
    }

    @Test
    public void testInventoryContainerOnHeap1() {
        // Runs under the HPC configuration with CHE 151 as an RMG. TEST0000007, created without a
        // work instruction, is rehandled to Z100, and TEST0000008, created with one, is dispatched
        // and completed at Z100. In this configuration the completion returns FORM_IDLE.
        CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                DomainModelTestUtil.convertCheKind(CheNaturalKey.get("151"), CheKind.RMG, context);

                ContainerNaturalKey containerNaturalKey = ContainerNaturalKey.get("TEST0000007");
                // Gkey 9 is given to TEST0000007 and gkey 10 to TEST0000008, so the two containers
                // do not share a key.
                final long containerGKey = 9;

                // Creates only the container, at ER-01-04.1, with no work instruction. It can
                // therefore be reached only through the rehandle pick.
                WorkFlowTestUtil.createNewContainer(context, containerGKey, containerNaturalKey, "ER-01-04.1");

                containerNaturalKey = ContainerNaturalKey.get("TEST0000008");
                long containerGKey2 = 10;
                final long moveNumber = 4;
                // Creates TEST0000008 at ER-01-05.1 with move number 4 and a work instruction,
                // which is the one dispatched below.
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, containerGKey2, 1L, moveNumber, containerNaturalKey, "ER-01-05.1");

                // Login and become-available go through sendRequest, so their replies are not
                // checked.
                doLogin(context);

                doBecomeAvailable(context);

                assertInventoryChe151(context);

                assertCompleteRehandle(context);

                assertDispatchJob(context);

                assertCompleteJob(context);
            }

            private void doLogin(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                 "  <che CHID='151'>" +
                                 "" +
                                 "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                 "      <pool name='UNASSIGNED'/>" +
                                 "    </user>" +
                                 "  </che>" +
                                 "</message>";

                sendRequest(inputMsg, inContext);
            }

            private void doBecomeAvailable(final IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                   "  <che CHID='151'>" +
                                   "" +
                                   "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                                   "      <pool name='UNASSIGNED'/>" +
                                   "    </user>" +
                                   "  </che>" +
                                   "</message>";
                sendRequest(inputMsg, inContext);
            }

            // The pick request carries the full id and already includes position Z100; the reply
            // must be FORM_REHANDLE.
            private void assertInventoryChe151(final IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                                  "  <che CHID='151' action='M'>" +
                                  "    <container EQID='TEST0000007'>" +
                                  "      <position PPOS='Z100'/>" +
                                  "    </container> " +
                                  "  </che>" +
                                  "</message>";

                String outputXpathStr = "/message[@formId='FORM_REHANDLE']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);
            }

            // Completes the rehandle at Z100 and expects FORM_IDLE, since the pick started from
            // the idle form.
            private void assertCompleteRehandle(final IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2630' formId='FORM_REHANDLE' MSID='8'>" +
                                  "  <che CHID='151' action='C'>" +
                                  "    <container EQID='TEST0000007'>" +
                                  "      <position PPOS='Z100'/>" +
                                  "    </container> " +
                                  "  </che>" +
                                  "</message>";

                String outputXpathStr = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);
            }

            // Sends action A for TEST0000008 from FORM_IDLE and expects FORM_DISPATCH, then checks
            // that the 2609 reply lists it.
            private void assertDispatchJob(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                                  "  <che CHID='151' action='A'>" +
                                  "    <container EQID='TEST0000008'/>" +
                                  "  </che>" +
                                  "</message>";

                String outputXpathStr = "/message[@formId='FORM_DISPATCH']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='151'/>" +
                        "</message>";
                outputXpathStr = "//container[@EQID='TEST0000008']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);
            }

            // Completes at Z100, where TEST0000007 was just put, and expects FORM_IDLE and then No
            // Error. The CHE must be IDLE and WORKING, with the last-completion time no earlier
            // than the clock reading taken before the send.
            private void assertCompleteJob(final IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                                  "  <che CHID='151' action='C'>" +
                                  "    <container EQID='TEST0000008'>" +
                                  "      <position PPOS='Z100'/>" +
                                  "    </container> " +
                                  "  </che>" +
                                  "</message>";

                final Date beforeCompletingJob = new Date();

                String outputXpathStr = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                            "  <che CHID='151'/>" +
                            "</message>";
                outputXpathStr = "//displayMsg[text()=\"No Error\"]";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
                TestCase.assertTrue("Time of last completed job not updated after completing job", beforeCompletingJob.before(ecState.getTimeCompleteLastJob()) ||
                        beforeCompletingJob.equals(ecState.getTimeCompleteLastJob()));
            }
        };

        template.initAndExecute();
    }

    @Test
    public void testInventoryContainerOnHeap2() {
        // Same flow as testInventoryContainerOnHeap1, but under the CDMI configuration, with slots
        // 7F18A.1 and 7F18B.1 and the position DEPB.
        CacheTemplate template = new CacheTemplate(TestConfiguration.CDMI) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                DomainModelTestUtil.convertCheKind(CheNaturalKey.get("151"), CheKind.RMG, context);

                ContainerNaturalKey containerNaturalKey = ContainerNaturalKey.get("TEST0000007");
                final long containerGKey = 9;

                // TEST0000007 with gkey 9 at 7F18A.1, with no work instruction.
                WorkFlowTestUtil.createNewContainer(context, containerGKey, containerNaturalKey, "7F18A.1");

                containerNaturalKey = ContainerNaturalKey.get("TEST0000008");
                long containerGKey2 = 10;
                final long moveNumber = 4;
                // TEST0000008 with gkey 10 at 7F18B.1, with move number 4 and a work instruction.
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, containerGKey2, 1L, moveNumber, containerNaturalKey, "7F18B.1");

                doLogin(context);

                doBecomeAvailable(context);

                assertInventoryChe151(context);

                assertCompleteRehandle(context);

                assertDispatchJob(context);

                assertCompleteJob(context);
            }

            private void doLogin(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                 "  <che CHID='151'>" +
                                 "" +
                                 "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                 "      <pool name='UNASSIGNED'/>" +
                                 "    </user>" +
                                 "  </che>" +
                                 "</message>";

                sendRequest(inputMsg, inContext);
            }

            private void doBecomeAvailable(final IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                   "  <che CHID='151'>" +
                                   "" +
                                   "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                                   "      <pool name='UNASSIGNED'/>" +
                                   "    </user>" +
                                   "  </che>" +
                                   "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertInventoryChe151(final IEcn4Context inContext) throws Exception {

                // The pick includes position DEPB and must open FORM_REHANDLE.
                String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                                  "  <che CHID='151' action='M'>" +
                                  "    <container EQID='TEST0000007'>" +
                                  "      <position PPOS='DEPB'/>" +
                                  "    </container> " +
                                  "  </che>" +
                                  "</message>";

                String outputXpathStr = "/message[@formId='FORM_REHANDLE']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);
            }

            private void assertCompleteRehandle(final IEcn4Context inContext) throws Exception {

                // Completes the rehandle at DEPB and expects FORM_IDLE.
                String inputMsg = "<message type='2630' formId='FORM_REHANDLE' MSID='8'>" +
                                  "  <che CHID='151' action='C'>" +
                                  "    <container EQID='TEST0000007'>" +
                                  "      <position PPOS='DEPB'/>" +
                                  "    </container> " +
                                  "  </che>" +
                                  "</message>";

                String outputXpathStr = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);
            }

            private void assertDispatchJob(final IEcn4Context inContext) throws Exception {
                // Dispatches TEST0000008 from FORM_IDLE and checks that the 2609 reply lists it.
                String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                                  "  <che CHID='151' action='A'>" +
                                  "    <container EQID='TEST0000008'/>" +
                                  "  </che>" +
                                  "</message>";

                String outputXpathStr = "/message[@formId='FORM_DISPATCH']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='151'/>" +
                        "</message>";

                outputXpathStr = "//container[@EQID='TEST0000008']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);
            }

            private void assertCompleteJob(final IEcn4Context inContext) throws Exception {

                // The completion must still return FORM_IDLE and No Error, so trailing spaces in
                // PPOS must not make it fail.
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                                  "  <che CHID='151' action='C'>" +
                                  "    <container EQID='TEST0000008'>" +
                                  "      <position PPOS='DEPB   '/>" +  // position given with trailing spaces
                                  "    </container> " +
                                  "  </che>" +
                                  "</message>";

                // Read before the send so the last-completion time can be bounded from below.
                final Date beforeCompletingJob = new Date();

                String outputXpathStr = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                            "  <che CHID='151'/>" +
                            "</message>";
                outputXpathStr = "//displayMsg[text()=\"No Error\"]";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
                TestCase.assertTrue("Time of last completed job not updated after completing job", beforeCompletingJob.before(ecState.getTimeCompleteLastJob()) ||
                        beforeCompletingJob.equals(ecState.getTimeCompleteLastJob()));
            }
        };

        template.initAndExecute();
    }

    // dump 100 containers in Z100 position, then lift at that position
    @Test
    public void testInventoryContainerFromHeapHasMultipleContainers() {
        // Under the HPC configuration, this creates 100 containers at Z100, logs CHE 151 in as an
        // RMG, and lifts at Z100 without naming a container. With many candidates at that
        // position, the reply must be FORM_CONFIRM_CONTAINER.
        CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                DomainModelTestUtil.convertCheKind(CheNaturalKey.get("151"), CheKind.RMG, context);

                dump100ContainersinHeapArea(context);

                doLogin(context);

                doBecomeAvailable(context);

                assertInventoryChe151(context);
            }

            // Uses gkeys 0 to 99 and ids built as TEST00000 followed by i+1. For example, i=0
            // gives TEST000001, i=9 gives TEST0000010 and i=99 gives TEST00000100.
            private void dump100ContainersinHeapArea(final IEcn4Context inContext) {
                for (long i = 0; i < 100; i++) {
                    ContainerNaturalKey containerNaturalKey = ContainerNaturalKey.get("TEST00000" + String.valueOf(i+1));
                    WorkFlowTestUtil.createNewContainer(inContext, i, containerNaturalKey, "Z100");
                }
            }

            private void doLogin(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                 "  <che CHID='151'>" +
                                 "" +
                                 "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                 "      <pool name='UNASSIGNED'/>" +
                                 "    </user>" +
                                 "  </che>" +
                                 "</message>";

                sendRequest(inputMsg, inContext);
            }

            private void doBecomeAvailable(final IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                   "  <che CHID='151'>" +
                                   "" +
                                   "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                                   "      <pool name='UNASSIGNED'/>" +
                                   "    </user>" +
                                   "  </che>" +
                                   "</message>";
                sendRequest(inputMsg, inContext);
            }

            // Despite its name, this sends a lift, action L with position Z100 and no container
            // element. It expects FORM_CONFIRM_CONTAINER.
            private void assertInventoryChe151(final IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='151' action='L'>" +
                        "      <position PPOS='Z100'/>" +
                        "  </che>" +
                        "</message>";

                String outputXpathStr = "/message[@formId='FORM_CONFIRM_CONTAINER']";
                assertMessageRequestResponseXPath(inputMsg, outputXpathStr, inContext);
            }
        };

        template.initAndExecute();
    }

    // Suite-level keys used by testBasicWorkFlow, testCompleteToRollBackWorkFlow,
    // testSelectBadPositionJobWorkFlow and testInventoryContainerOnVessel.
    // test2ChesSelectTheSameJob and test3CheJobsStartFromSameStack declare their own fields with
    // these names, which hide these.
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    // Key holder for the work instruction that prepareMove links to TEST0000001 in the tests that
    // read this field. It is also fetched directly by key in the rollback and vessel tests.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
}
