package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class RefIDWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");

    /**
     * Fixed work instruction key shared by move preparation and prioritization; both calls must
     * use the same holder.
     */
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 =
            WorkInstructionKeyHolder.get(-1599022048L);

    @Test
    public void testRMGRefIDJobListInvalidSlotLiftWorkFlow() {
        // The test runs inside a CacheTemplate; initAndExecute at the end drives setup and then
        // calls execute with the bootstrap.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                // Steps run in a fixed order: each request is accepted only from the form the
                // previous step left the CHE on, login to FORM_UNAVAILABLE, then FORM_IDLE,
                // FORM_JOB_LIST, FORM_DISPATCH, and finally the lift.
                IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                // Uses a new key for "720", the same value as CHE_NATURAL_KEY, so it addresses the
                // same CHE set up in prepareData.
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertRefIDLiftInvalidSlotContainer(context);
            }

            // Logs user 1234 in to pool UNASSIGNED; only the form id of the response is checked,
            // and outputMsg is kept alongside as the full expected reply.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                  "  <che CHID='720'>" +
                                  "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                  "      <pool name='UNASSIGNED'/>" +
                                  "    </user>" +
                                  "  </che>" +
                                  "</message>";

                String outputMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
                                   "  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Unavail' locale='en_US' userID='1234'>" +
                                   "    <pool name='UNASSIGNED'>" +
                                   "      <list count='6' type='pow'>" +
                                   "        <pow name='K32' mode='Manual'/>" +
                                   "        <pow name='K33' mode='Manual'/>" +
                                   "        <pow name='K34' mode='Manual'/>" +
                                   "        <pow name='K35' mode='Manual'/>" +
                                   "        <pow name='K36' mode='Manual'/>" +
                                   "        <pow name='UNASSIGNED' mode='Manual'/>" +
                                   "      </list>" +
                                   "    </pool>" +
                                   "    <displayMsg msgID='0'>No Error</displayMsg>" +
                                   "  </che>" +
                                   "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            // Sends AVAL='A' from FORM_UNAVAILABLE; the CHE should move to FORM_IDLE with status
            // Working.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                  "  <che CHID='720'>" +
                                  "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                                  "  </che>" +
                                  "</message>";

                String outputMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
                                   "  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Working' " +
                                   " locale='en_US' userID='1234'>" +
                                   "    <pool name='UNASSIGNED'>" +
                                   "      <list count='6' type='pow'>" +
                                   "        <pow name='K32' mode='Manual'/>" +
                                   "        <pow name='K33' mode='Manual'/>" +
                                   "        <pow name='K34' mode='Manual'/>" +
                                   "        <pow name='K35' mode='Manual'/>" +
                                   "        <pow name='K36' mode='Manual'/>" +
                                   "        <pow name='UNASSIGNED' mode='Manual'/>" +
                                   "      </list>" +
                                   "    </pool>" +
                                   "    <displayMsg msgID='0'>No Error</displayMsg>" +
                                   "  </che>" +
                                   "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            // Requests a job list of size 1 starting at TEST0000001, then re-reads the CHE state
            // with type 2609 requests, each checking one piece of the reply.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                                  "  <che CHID='720'>" +
                                  "    <joblist fromEQID='TEST0000001' size='1'/>" +
                                  "  </che>" +
                                  "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='720'/>" +
                                                  "</message>",
                                                  "//joblist[@totalCnt='1']",
                                                  inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='720'/>" +
                                                  "</message>",
                                                  "//container[@EQID='TEST0000001']",
                                                  inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='720'/>" +
                                                  "</message>",
                                                  "//position[@PPOS='331A04.A']",
                                                  inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='720'/>" +
                                                  "</message>",
                                                  "//position[@PPOS='303A16.A']",
                                                  inContext);


                // Asking for the job list must not start a job: the job step stays IDLE while the
                // CHE status is WORKING.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

            }

            // Accepts the listed container with action='A'; the response must be FORM_DISPATCH
            // with one work item carrying the same container and planned positions.
            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                                  "  <che CHID='720' action='A'>" +
                                  "    <container EQID='TEST0000001'/>" +
                                  "  </che>" +
                                  "</message>";

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                    ContainerNaturalKey.get("TEST0000001"),
                    inContext);
                TestCase.assertNotNull(container);
                // GregorianCalendar months are zero-based, so month 3 is April: yard-in is 23
                // April 2008 and yard-out, two days later, is 25 April 2008.
                Calendar calendar = new GregorianCalendar(2008, 3, 23);
                Date yardInTime = calendar.getTime();
                // Yard-in and yard-out times are written straight into the container's fields
                // before dispatch, so the dispatch response is built from fixed dates rather than
                // current time.
                Ecn4Util.setValue(container, "_yardInTime", yardInTime);
                calendar.add(Calendar.DATE, 2);
                Date yardOutTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='720'/>" +
                                                  "</message>",
                                                  "//work[@count='1']",
                                                  inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='720'/>" +
                                                  "</message>",
                                                  "//container[@EQID='TEST0000001']",
                                                  inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='720'/>" +
                                                  "</message>",
                                                  "//position[@PPOS='331A04.A']",
                                                  inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='720'/>" +
                                                  "</message>",
                                                  "//position[@PPOS='303A16.A']",
                                                  inContext);
            }

            // Lifts via a refID naming a slot that is not the planned from-position; PPOS is left
            // empty so the refID is the only position source. The CHE must still end on
            // FORM_CONFIRM_CONTAINER with one option, the same container and both planned
            // positions.
            private void assertRefIDLiftInvalidSlotContainer(IEcn4Context inContext) throws Exception {
                //Lift from an invalid slot given by reference ID.
                String inputMsg = "<message type='2635' MSID='8'>" +
                                  "  <che CHID='720' action='Lift' SPOS='2'>" +
                                  "    <position PPOS='' refID='Y.MAIN:AG.XXX.04.A' JPOS='CTR' />" +
                                  "  </che>" +
                                  "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='720'/>" +
                                                  "</message>",
                                                  "//option-list[@count='1']",
                                                  inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='720'/>" +
                                                  "</message>",
                                                  "//container[@EQID='TEST0000001']",
                                                  inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='720'/>" +
                                                  "</message>",
                                                  "//position[@PPOS='331A04.A']",
                                                  inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='720'/>" +
                                                  "</message>",
                                                  "//position[@PPOS='303A16.A']",
                                                  inContext);
            }

            // Fails early if the CHE, pool or point of work is missing from the default test data,
            // before any message is sent.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"),
                                                                                    inContext);
                TestCase.assertNotNull(pool);

                // Puts CHE 720 in the UNASSIGNED pool, matching the pool named in the login
                // request.
                DomainModelTestUtil.update(che, Collections.singletonMap(
                    CheBizMetafield.POOL,
                    pool.getKey()), inContext);
                PointOfWork pointOfWork =
                        DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"),
                                                                                inContext);
                TestCase.assertNotNull(pointOfWork);

                // The dispatch mode is stored as a Long holding the enum ordinal; the double cast
                // boxes the int ordinal to Long. Reordering PowDispatchMode constants would change
                // the stored value.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                                                                                 (Long) (long) PowDispatchMode.MANUAL.ordinal()),
                                           inContext);

                // Creates a CHE zone for the prepared data before the move is planned.
                DomainModelTestUtil.createNewCheZone(inContext);

                // Plans one move of TEST0000001 from 331A04.A to 303A16.A under the shared work
                // instruction key; every later step checks for these two positions.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1,
                                             "303A16.A", inContext);
                // Gives the work instruction a prioritization value of 'D' before login, so the
                // job list built later already holds it.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);

            }
        };
        template.initAndExecute();
    }
}
