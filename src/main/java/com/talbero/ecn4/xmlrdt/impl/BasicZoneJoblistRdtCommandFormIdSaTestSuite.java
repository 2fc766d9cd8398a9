/*
 * Runs TestNG scenarios that put CHE records into a given state and then drive their job-list
 * dialogs through XML request messages, checking the replies and the resulting domain state. Each
 * test builds an anonymous CacheTemplate whose execute callback first edits cached domain objects:
 * CHE zones, CHE kind, pool, work instructions and work executions. It then sends a fixed series
 * of messages: login, become-available, a job-list request, and after that a pick, lift or confirm
 * action. The class-level prepare helpers and the key fields at the bottom tie every step to the
 * same CHEs "151" and "150", container "TEST0000001", TBD unit "TBD_000051" and three work
 * instructions. Order matters: data is prepared before the login, and later zone changes come
 * after the first CHE has asked for its list.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.TbdUnitNaturalKey;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.CheZoneBizMetafield;
import com.talbero.xpscache.TbdUnitBizMetafield;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.util.CacheHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class BasicZoneJoblistRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    /**
     * Checks that CHE 151 can still ask for a job list after the queue owning the first work
     * instruction has lost its related shift.
     */
    @Test
    public void testNullCraneShiftOnJoblist() {
        // The scenario lives in the template's execute callback. initAndExecute at the end of the
        // test method is what runs it, so nothing in the callback happens before that call.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Sets CHE 151 up as an RTG in pool K34 with its own zone, and plans the first
                // work instruction to slot "303A16.A".
                prepareData(context, "303A16.A");
                assertLogin("151", context);
                assertBecomeAvailable("151", context);
                // The shift is cleared after login and availability but before the list request,
                // so only the list building sees the queue without a shift.
                createNullCraneShift(context);
                assertJobList(context);
            }

            // Finds the first work instruction through its key holder, then writes 0 into
            // FIRST_RELATED_SHIFT on the queue that owns it. The closing assertion requires that a
            // stored 0 reads back as no related shift.
            private void createNullCraneShift(@NotNull IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(workInstruction);
                WorkQueue ownerQueue = workInstruction.getQueue();
                assertNotNull(ownerQueue);
                // The literal 0l boxes to Long, matching the long values written to other key
                // fields in this class.
                DomainModelTestUtil.update(ownerQueue, Collections.<MetafieldId, Object>singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, 0l), inContext);
                assertNull(ownerQueue.getFirstRelatedShift());
            }

            // Builds a FORM_LOGIN message for the given CHE id with AVAL='L', LOGN '1234' and pool
            // K34, which is the pool the prepare step assigns to the CHE. Only a non-null reply is
            // required.
            private void assertLogin(@NotNull String inCheId, @NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inCheId + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='K34'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                // sendRequest is inherited. Its result is only checked for null here, so this
                // helper fails only if no document comes back or the call throws.
                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // Uses the same envelope as the login, but with formId FORM_UNAVAILABLE and AVAL='A'.
            // Every scenario sends it right after the login and before any job-list request.
            private void assertBecomeAvailable(@NotNull String inCheId, @NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inCheId + "' >" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='K34'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // Asks for CHE 151's job list by sending an empty joblist element on the FORM_IDLE
            // form. The content of the reply is not examined.
            private void assertJobList(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='151'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }
        };
        template.initAndExecute();
    }

    /**
     * Moves one container job from CHE 151 to CHE 150: the first CHE picks it, then the work is
     * detached and CHE 150, now a fork with a zone, must see it in its list.
     */
    @Test
    public void testFromAndToZoneJoblist() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // The planned slot "303A16.A" goes into the first work instruction's LOC_SLOT, and
                // container TEST0000001 is placed at "331A04.A".
                prepareData(context, "303A16.A");
                assertLogin("151", context);
                assertBecomeAvailable("151", context);
                assertJobList(context);
                // CHE 151 selects container TEST0000001 with action 'A'. This is the container
                // that assertJobListToPos later expects in CHE 150's list.
                assertPickJob(context);
                // CacheHelper.sleep(6) is called on both sides of the zone change, so the second
                // CHE's login and list checks only start after both pauses.
                CacheHelper.sleep(6);
                // prepareToData gives CHE 150 a four-by-four fork zone and clears the first work
                // execution's CHE assignment, leaving it at CARRY_READY.
                prepareToData(context);
                CacheHelper.sleep(6);
                // CHE 150 logs in only after prepareToData has set its zone, kind and pool.
                assertLogin("150", context);
                assertBecomeAvailable("150", context);
                assertJobListToPos(context);
            }

            // Same login message as in the other scenarios. The CHE id is passed in because both
            // 151 and 150 log in during this test.
            private void assertLogin(@NotNull String inCheId, @NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inCheId + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='K34'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // Sends the availability message for whichever CHE id is given. It is called once for
            // 151 and once for 150.
            private void assertBecomeAvailable(@NotNull String inCheId, @NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inCheId + "' >" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='K34'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // This list request is for CHE 151 only. The request for CHE 150 is the separate
            // assertJobListToPos below.
            private void assertJobList(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='151'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // Sends the pick from the FORM_JOB_LIST form with action 'A' and a container element
            // naming TEST0000001. Only a non-null reply is checked.
            private void assertPickJob(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='151' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // Runs three exchanges in turn. The list request must come back as FORM_JOB_LIST. Two
            // follow-up type 2609 messages for CHE 150 must then contain container TEST0000001 and
            // a displayMsg whose text is exactly "No Error".
            private void assertJobListToPos(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='150'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";
                // assertMessageRequestResponseXPath receives the request and an absolute XPath.
                // Here the XPath requires the root message element's formId to be FORM_JOB_LIST.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>",
                        "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>",
                        "//displayMsg[text()=\"No Error\"]", inContext);
                // After the exchanges, CHE 150's EC state must show job step IDLE while the CHE
                // status is WORKING. The list is then asked for once more, and only the presence
                // of the reply is checked.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che);
                CheECState ecState = che.getECState();
                assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }
        };
        template.initAndExecute();
    }

    /**
     * Plans the first work instruction to "AG". It then gives CHE 150 a narrow zone, then widens
     * both CHEs' zones to rows 300 to 338, expecting CHE 150 to keep the job and CHE 151's list to
     * be empty.
     */
    @Test
    public void testCheZoneJoblistPlanToBlock() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // LOC_SLOT here holds "AG" rather than the slot string the other container tests
                // use.
                prepareData(context, "AG");
                assertLogin("151", context);
                assertBecomeAvailable("151", context);
                // No pick is sent in this scenario. CHE 151 only requests its list before
                // prepareToDataForBlockPlan clears the execution's CHE assignment.
                assertJobList(context);
                prepareToDataForBlockPlan(context);
                CacheHelper.sleep(6);
                assertLogin("150", context);
                assertBecomeAvailable("150", context);
                // Checks CHE 150's list under the zone with columns 14 to 16, before any wider
                // zone exists.
                assertJobListToPosAsBlock(context);
                // Both wide zones are applied before CHE 150 asks again. Each call also resets the
                // first work execution, so after the second call it is unassigned and at
                // CARRY_UNDERWAY.
                prepareToDataCheRangeFullBlcok(context);
                prepareToDataCheRangeFullBlcokFor151(context);
                assertJobListToPos(context);
                CacheHelper.sleep(6);
                // After the pause, CHE 151's list must report totalCnt='0'. CHE 151 is now a fork
                // with block AF in SEL_BLOCK.
                assertJobListFor151(context);
            }

            // Login helper, identical to the one in the other scenarios. It is called for CHE 151
            // and then for CHE 150.
            private void assertLogin(@NotNull String inCheId, @NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inCheId + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='K34'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // Availability helper. It must follow the matching login for the same CHE id.
            private void assertBecomeAvailable(@NotNull String inCheId, @NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inCheId + "' >" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='K34'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // First list request for CHE 151, made while it is still an RTG with the zone from the
            // class prepareData.
            private void assertJobList(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='151'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            private void assertPickJob(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='151' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // Runs after the wide zones are set. It requires the container, the "No Error"
            // message, and an EC state of IDLE job step with WORKING status for CHE 150, then
            // resends the list request.
            private void assertJobListToPos(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='150'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>",
                        "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>",
                        "//displayMsg[text()=\"No Error\"]", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che);
                CheECState ecState = che.getECState();
                assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // Makes the same three reply checks as assertJobListToPos, but without the EC state
            // asserts and without the final resend. It runs while CHE 150 still has the columns 14
            // to 16 zone.
            private void assertJobListToPosAsBlock(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='150'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>",
                        "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>",
                        "//displayMsg[text()=\"No Error\"]", inContext);
            }

            // The XPath on the first 2609 reply requires the joblist element's totalCnt attribute
            // to equal '0'. The second 2609 reply must still carry the "No Error" display message.
            private void assertJobListFor151(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='151'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='151'/>" +
                        "</message>",
                        "//joblist[@totalCnt='0']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='151'/>" +
                        "</message>",
                        "//displayMsg[text()=\"No Error\"]", inContext);
            }

        };
        template.initAndExecute();
    }

    /**
     * Checks that a work instruction pointing at a TBD unit instead of a container appears in CHE
     * 151's list, and that picking it opens the TBD unit form.
     */
    @Test(enabled = true)
    public void testTBDUnitJoblist() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Inside this anonymous class the simple name prepareData resolves to the
                // one-argument method declared here. Java stops name lookup at the innermost class
                // that declares the name, so the class-level two-argument version cannot be called
                // by simple name from here.
                prepareData(context);
                // doLogin and doBecomeAvailable send the same messages as the assert helpers
                // elsewhere, but they ignore the reply entirely.
                doLogin("151", context);
                doBecomeAvailable("151", context);
                assertJobList(context);
                assertPickJob(context);
            }

            // Unlike assertLogin in other tests, the reply is discarded, so an empty answer does
            // not fail the test here.
            private void doLogin(@NotNull String inCheId, @NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inCheId + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='K34'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            // Also discards its reply. Only an exception thrown from sendRequest would stop the
            // scenario at this step.
            private void doBecomeAvailable(@NotNull String inCheId, @NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inCheId + "' >" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='K34'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            // The first job of the returned list must carry a tbdunit element with EQID
            // TBD_000051. The list is ordered, so job[1] only matches if that job comes first.
            private void assertJobList(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='151'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//joblist/job[1]/tbdunit[@EQID='TBD_000051']", inContext);
            }

            // Picks the job by naming the TBD unit instead of a container, with action 'A'. The
            // reply must be the FORM_TBDUNIT form.
            private void assertPickJob(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='151' action='A'>" +
                        "    <tbdunit EQID='TBD_000051'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TBDUNIT']", inContext);
            }

            // Creates a zone for CHE 151, makes it a fork in pool K34, and puts TBD unit
            // TBD_000051 at yard position "331A04.A". It then gives the first work instruction
            // fetch state 'D' and slot "303A16.A" before switching it over to the TBD unit.
            private void prepareData(@NotNull IEcn4Context inContext) throws Exception {
                DomainModelTestUtil.createNewCheZone(Collections.<MetafieldId, Object>singletonMap(CheZoneBizMetafield.CHE_ID, 151L), inContext);
                DomainModelTestUtil.convertCheKind(_cheNaturalKey, CheKind.FORK, inContext);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("K34"), inContext);
                assertNotNull(pool);
                DomainModelTestUtil.update(_cheNaturalKey, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                DomainModelTestUtil.update(_tbdUnitNaturalKey, Collections.<MetafieldId, Object>singletonMap(TbdUnitBizMetafield.TBDU_YARD_POSITION, "331A04.A"), inContext);
                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(workInstruction1);
                // 'D' is a char literal, so it boxes to Character in the Object-valued map.
                DomainModelTestUtil.update(workInstruction1, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'D'), inContext);
                DomainModelTestUtil.update(workInstruction1, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.LOC_SLOT, "303A16.A"), inContext);
                mapWorkInstructionToTbdUnit(workInstruction1, _tbdUnitNaturalKey, inContext);
                // The assertion requires getUnit to return a unit even though both container keys
                // were just set to null.
                IUnit unit = workInstruction1.getUnit();
                assertNotNull(unit);
            }

            // Switches the work instruction from its container to the TBD unit in one update: both
            // container keys become null, and the TBD keys take the unit's G_KEY and P_KEY values.
            // A HashMap is used because the update needs four entries, two of them null, which a
            // singleton map cannot hold.
            private void mapWorkInstructionToTbdUnit(@NotNull WorkInstruction inWorkInstruction, @NotNull TbdUnitNaturalKey inTbdUnitNaturalKey, @NotNull IEcn4Context inContext) {
                TbdUnit tbdUnit = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inTbdUnitNaturalKey, inContext);
                assertNotNull(tbdUnit);
                Map<MetafieldId, Object> changedValues = new HashMap<MetafieldId, Object>();
                changedValues.put(WorkInstructionBizMetafield.CONTAINER_GKEY, null);
                changedValues.put(WorkInstructionBizMetafield.CONTAINER_PKEY, null);
                changedValues.put(WorkInstructionBizMetafield.TBD_GKEY, tbdUnit.getValue(XpsObjectSharedBizMetafield.G_KEY));
                changedValues.put(WorkInstructionBizMetafield.TBD_PKEY, tbdUnit.getValue(XpsObjectSharedBizMetafield.P_KEY));
                DomainModelTestUtil.update(inWorkInstruction, changedValues, inContext);
                // These asserts check the object side of the switch: the container must be gone
                // and a TBD unit must be present.
                assertNull(inWorkInstruction.getContainer());
                assertNotNull(inWorkInstruction.getTbd());
            }

        };
        template.initAndExecute();
    }

    /**
     * Sends a lift by position straight after the list request, without first picking a job from
     * the list, then confirms the lifted container.
     */
    @Test
    public void testPDSLiftWithOutSelectFromJoblist() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // The class prepareData placed container TEST0000001 at "331A04.A", the position
                // the lift names below.
                prepareData(context, "303A16.A");
                assertLogin("151", context);
                assertBecomeAvailable("151", context);
                assertJobList(context);
                // The lift follows the list request directly, with no pick message in between.
                assertLiftJob(context);
                assertConfirmContainer(context);
            }

            // Login helper for the lift scenario. It requires only a non-null reply.
            private void assertLogin(@NotNull String inCheId, @NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inCheId + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='K34'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // Availability helper. It runs after the login and before the list request.
            private void assertBecomeAvailable(@NotNull String inCheId, @NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inCheId + "' >" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='K34'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // Plain list request for CHE 151. Its content is not checked before the lift.
            private void assertJobList(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='151'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // Sends action 'L' with PPOS "331A04.A" and JPOS CTR from the FORM_JOB_LIST form. The
            // reply's root must be the FORM_DISPATCH_LIFTED form.
            private void assertLiftJob(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='151' action='L'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
            }

            // Confirms, from the FORM_DISPATCH_LIFTED form with action 'C', that the lifted
            // container is TEST0000001 at JPOS CTR. The reply must bring the CHE back to
            // FORM_JOB_LIST.
            private void assertConfirmContainer(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
                        "  <che CHID='151' action='C'>" +
                        "    <container EQID='TEST0000001' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
            }
        };
        template.initAndExecute();
    }

    /**
     * Same TBD job-list flow as testTBDUnitJoblist, but the CHE zone is built as a heap zone and
     * the TBD unit sits at "MT".
     */
    @Test(enabled = true)
    public void testTBDUnitZoneJoblist() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Calls the one-argument prepareData declared in this anonymous class, not the
                // class-level two-argument one.
                prepareData(context);
                doLogin("151", context);
                doBecomeAvailable("151", context);
                assertJobList(context);
                assertPickJob(context);
            }

            // Sends the login and ignores the reply.
            private void doLogin(@NotNull String inCheId, @NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inCheId + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='K34'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            // Sends the availability message and ignores the reply.
            private void doBecomeAvailable(@NotNull String inCheId, @NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inCheId + "' >" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='K34'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            // Requires TBD_000051 as the first job's tbdunit element, the same check as in the
            // non-heap TBD test.
            private void assertJobList(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='151'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//joblist/job[1]/tbdunit[@EQID='TBD_000051']", inContext);
            }

            // Picks the TBD unit with action 'A' and expects the FORM_TBDUNIT form in reply.
            private void assertPickJob(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='151' action='A'>" +
                        "    <tbdunit EQID='TBD_000051'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TBDUNIT']", inContext);
            }

            // Differs from the other TBD set-up only in two values: createNewCheZoneHeap is given
            // "MT", and the TBD unit's yard position is also "MT" instead of "331A04.A".
            private void prepareData(@NotNull IEcn4Context inContext) throws Exception {
                DomainModelTestUtil.createNewCheZoneHeap(Collections.<MetafieldId, Object>singletonMap(CheZoneBizMetafield.CHE_ID, 151L), "MT", inContext);
                DomainModelTestUtil.convertCheKind(_cheNaturalKey, CheKind.FORK, inContext);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("K34"), inContext);
                assertNotNull(pool);
                DomainModelTestUtil.update(_cheNaturalKey, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                DomainModelTestUtil.update(_tbdUnitNaturalKey, Collections.<MetafieldId, Object>singletonMap(TbdUnitBizMetafield.TBDU_YARD_POSITION, "MT"), inContext);
                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(workInstruction1);
                DomainModelTestUtil.update(workInstruction1, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'D'), inContext);
                DomainModelTestUtil.update(workInstruction1, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.LOC_SLOT, "303A16.A"), inContext);
                mapWorkInstructionToTbdUnit(workInstruction1, _tbdUnitNaturalKey, inContext);
                IUnit unit = workInstruction1.getUnit();
                assertNotNull(unit);
            }

            // Same container-to-TBD key switch as in testTBDUnitJoblist. Both container keys go to
            // null and the TBD keys are copied from the unit in one update.
            private void mapWorkInstructionToTbdUnit(@NotNull WorkInstruction inWorkInstruction, @NotNull TbdUnitNaturalKey inTbdUnitNaturalKey, @NotNull IEcn4Context inContext) {
                TbdUnit tbdUnit = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inTbdUnitNaturalKey, inContext);
                assertNotNull(tbdUnit);
                Map<MetafieldId, Object> changedValues = new HashMap<MetafieldId, Object>();
                changedValues.put(WorkInstructionBizMetafield.CONTAINER_GKEY, null);
                changedValues.put(WorkInstructionBizMetafield.CONTAINER_PKEY, null);
                changedValues.put(WorkInstructionBizMetafield.TBD_GKEY, tbdUnit.getValue(XpsObjectSharedBizMetafield.G_KEY));
                changedValues.put(WorkInstructionBizMetafield.TBD_PKEY, tbdUnit.getValue(XpsObjectSharedBizMetafield.P_KEY));
                DomainModelTestUtil.update(inWorkInstruction, changedValues, inContext);
                assertNull(inWorkInstruction.getContainer());
                assertNotNull(inWorkInstruction.getTbd());
            }

        };
        template.initAndExecute();
    }

    /**
     * Sets up only CHE 150 and checks the replies to its login and availability, including the
     * range text that a 2609 message returns.
     */
    public void testCheRangeInIDLE() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Only CHE 150 is set up here, as an RTG with a zone and pool K34. No work
                // instructions are touched.
                prepareCheZone(context);
                assertLogin("150", context);
                assertBecomeAvailable("150", context);
            }

            // Unlike the other login helpers, this one requires the reply to be the
            // FORM_UNAVAILABLE form.
            private void assertLogin(@NotNull String inCheId, @NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inCheId + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='K34'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            // The availability reply must be FORM_IDLE. A following 2609 message must return a che
            // element whose range attribute contains the text 'AG 332 >> 329 03 >> 06'.
            private void assertBecomeAvailable(@NotNull String inCheId, @NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inCheId + "' >" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='K34'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>",
                        "/message/che/@range[contains(.,'AG 332 >> 329 03 >> 06')]", inContext);
            }

            // Creates a zone that sets only CHE_ID 150, makes CHE 150 an RTG, and assigns it pool
            // K34. The pool is fetched by natural key and asserted non-null before its key is
            // written.
            private void prepareCheZone(@NotNull IEcn4Context inContext) throws Exception {
                DomainModelTestUtil.createNewCheZone(Collections.<MetafieldId, Object>singletonMap(CheZoneBizMetafield.CHE_ID, 150L), inContext);
                DomainModelTestUtil.convertCheKind(_cheNaturalKeyChe2, CheKind.RTG, inContext);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("K34"), inContext);
                assertNotNull(pool);
                DomainModelTestUtil.update(_cheNaturalKeyChe2, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
            }

        };
        template.initAndExecute();
    }

    /**
     * Shared set-up for the container scenarios. It creates a zone for CHE 151, makes it an RTG in
     * pool K34, moves container TEST0000001 to "331A04.A", and gives the first work instruction
     * fetch state 'D' and the caller's planned slot.
     */
    private void prepareData(@NotNull IEcn4Context inContext, @NotNull String inPlannedPos) {
        DomainModelTestUtil.createNewCheZone(Collections.<MetafieldId, Object>singletonMap(CheZoneBizMetafield.CHE_ID, 151L), inContext);
        DomainModelTestUtil.convertCheKind(_cheNaturalKey, CheKind.RTG, inContext);
        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("K34"), inContext);
        assertNotNull(pool);
        DomainModelTestUtil.update(_cheNaturalKey, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
        // Puts the container at the position that the lift test later names in PPOS.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey, "331A04.A", inContext);
        WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        assertNotNull(workInstruction1);
        DomainModelTestUtil.update(workInstruction1, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'D'), inContext);
        DomainModelTestUtil.update(workInstruction1, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.LOC_SLOT, inPlannedPos), inContext);

        // The second and third work instructions get a blank fetch char ' ', so among the three
        // only the first keeps 'D'.
        WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
        assertNotNull(workInstruction2);
        DomainModelTestUtil.update(workInstruction2, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '), inContext);

        WorkInstruction workInstruction3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder3.getKey(), inContext);
        assertNotNull(workInstruction3);
        DomainModelTestUtil.update(workInstruction3, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '), inContext);

    }

    /**
     * Gives CHE 150 a zone of rows 301 to 304 and columns 15 to 18, four by four, with the same
     * bounds for both the SEL and ORD fields. It makes CHE 150 a fork in pool K34 and detaches the
     * first work execution from its CHE, leaving it at CARRY_READY.
     */
    private void prepareToData(@NotNull IEcn4Context inContext) throws Exception {
        Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
        values.put(CheZoneBizMetafield.CHE_ID, 150L);
        values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 301L);
        values.put(CheZoneBizMetafield.SEL_LAST_ROW, 304L);
        values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, 15L);
        values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 18L);
        values.put(CheZoneBizMetafield.ORD_FIRST_ROW, 301L);
        values.put(CheZoneBizMetafield.ORD_LAST_ROW, 304L);
        values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, 15L);
        values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 18L);
        DomainModelTestUtil.createNewCheZone(values, inContext);
        DomainModelTestUtil.convertCheKind(_cheNaturalKeyChe2, CheKind.FORK, inContext);
        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("K34"), inContext);
        assertNotNull(pool);
        DomainModelTestUtil.update(_cheNaturalKeyChe2, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

        WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        assertNotNull(workInstruction1);
        WorkExecution workExecution1 = workInstruction1.getWorkExecution();
        assertNotNull(workExecution1);
        // The assignment is cleared twice: on the object here, and in the stored
        // CHE_WORK_ASSIGNMENT_PKEY, which the update below sets to 0.
        workExecution1.setCheWorkAssignment(null);

        DomainModelTestUtil.update(workExecution1, Collections.<MetafieldId, Object>singletonMap(WorkExecutionBizMetafield.CHE_WORK_ASSIGNMENT_PKEY, 0l), inContext);
        // The cast to long makes the ordinal box as Long rather than Integer in the Object-valued
        // map.
        DomainModelTestUtil.update(workExecution1, Collections.<MetafieldId, Object>singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, (long) WorkExecutionMoveStage.CARRY_READY.getXpsOrdinal()), inContext);
    }

    /**
     * Same steps as prepareToData, except the SEL and ORD columns run from 14 to 16, three columns
     * instead of four.
     */
    private void prepareToDataForBlockPlan(@NotNull IEcn4Context inContext) throws Exception {
        Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
        values.put(CheZoneBizMetafield.CHE_ID, 150L);
        values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 301L);
        values.put(CheZoneBizMetafield.SEL_LAST_ROW, 304L);
        values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, 14L);
        values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 16L);
        values.put(CheZoneBizMetafield.ORD_FIRST_ROW, 301L);
        values.put(CheZoneBizMetafield.ORD_LAST_ROW, 304L);
        values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, 14L);
        values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 16L);
        DomainModelTestUtil.createNewCheZone(values, inContext);
        DomainModelTestUtil.convertCheKind(_cheNaturalKeyChe2, CheKind.FORK, inContext);
        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("K34"), inContext);
        assertNotNull(pool);
        DomainModelTestUtil.update(_cheNaturalKeyChe2, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

        WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        assertNotNull(workInstruction1);
        WorkExecution workExecution1 = workInstruction1.getWorkExecution();
        assertNotNull(workExecution1);
        // As in prepareToData, the object reference is nulled first and the stored key is then
        // written as 0, followed by the move to CARRY_READY.
        workExecution1.setCheWorkAssignment(null);
        DomainModelTestUtil.update(workExecution1, Collections.<MetafieldId, Object>singletonMap(WorkExecutionBizMetafield.CHE_WORK_ASSIGNMENT_PKEY, 0l), inContext);
        DomainModelTestUtil.update(workExecution1, Collections.<MetafieldId, Object>singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, (long) WorkExecutionMoveStage.CARRY_READY.getXpsOrdinal()), inContext);
    }

    /**
     * Widens CHE 150's zone to rows 300 to 338 (39 rows) and columns 1 to 16, keeps CHE 150 a
     * fork, and puts the first work execution at CARRY_UNDERWAY. It does not set the pool; in its
     * only caller, prepareToDataForBlockPlan has already set it.
     */
    private void prepareToDataCheRangeFullBlcok(@NotNull IEcn4Context inContext) throws Exception {
        Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
        values.put(CheZoneBizMetafield.CHE_ID, 150L);
        values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 300L);
        values.put(CheZoneBizMetafield.SEL_LAST_ROW, 338L);
        values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, 1L);
        values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 16L);
        values.put(CheZoneBizMetafield.ORD_FIRST_ROW, 300L);
        values.put(CheZoneBizMetafield.ORD_LAST_ROW, 338L);
        values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, 1L);
        values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 16L);
        DomainModelTestUtil.createNewCheZone(values, inContext);
        DomainModelTestUtil.convertCheKind(_cheNaturalKeyChe2, CheKind.FORK, inContext);
        WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        assertNotNull(workInstruction1);
        WorkExecution workExecution1 = workInstruction1.getWorkExecution();
        assertNotNull(workExecution1);
        workExecution1.setCheWorkAssignment(null);

        DomainModelTestUtil.update(workExecution1, Collections.<MetafieldId, Object>singletonMap(WorkExecutionBizMetafield.CHE_WORK_ASSIGNMENT_PKEY, 0l), inContext);
        // Uses CARRY_UNDERWAY here, where prepareToData and prepareToDataForBlockPlan use
        // CARRY_READY.
        DomainModelTestUtil.update(workExecution1, Collections.<MetafieldId, Object>singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, (long) WorkExecutionMoveStage.CARRY_UNDERWAY.getXpsOrdinal()), inContext);
    }

    /**
     * Applies the same rows and columns to CHE 151 and adds SEL_BLOCK "AF". It converts CHE 151
     * from RTG to fork and repeats the CARRY_UNDERWAY update on the same first work execution.
     */
    private void prepareToDataCheRangeFullBlcokFor151(@NotNull IEcn4Context inContext) throws Exception {
        Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
        values.put(CheZoneBizMetafield.CHE_ID, 151L);
        values.put(CheZoneBizMetafield.SEL_BLOCK, "AF");
        values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 300L);
        values.put(CheZoneBizMetafield.SEL_LAST_ROW, 338L);
        values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, 1L);
        values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 16L);
        values.put(CheZoneBizMetafield.ORD_FIRST_ROW, 300L);
        values.put(CheZoneBizMetafield.ORD_LAST_ROW, 338L);
        values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, 1L);
        values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 16L);


        // This is the only zone in the class that sets SEL_BLOCK. The other zones set row and
        // column bounds, or only the CHE id.
        DomainModelTestUtil.createNewCheZone(values, inContext);
        DomainModelTestUtil.convertCheKind(_cheNaturalKey, CheKind.FORK, inContext);
        WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        assertNotNull(workInstruction1);
        WorkExecution workExecution1 = workInstruction1.getWorkExecution();
        assertNotNull(workExecution1);
        workExecution1.setCheWorkAssignment(null);

        DomainModelTestUtil.update(workExecution1, Collections.<MetafieldId, Object>singletonMap(WorkExecutionBizMetafield.CHE_WORK_ASSIGNMENT_PKEY, 0l), inContext);
        DomainModelTestUtil.update(workExecution1, Collections.<MetafieldId, Object>singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, (long) WorkExecutionMoveStage.CARRY_UNDERWAY.getXpsOrdinal()), inContext);
    }

    /**
     * CHE "151" is the main CHE in every scenario except testCheRangeInIDLE. "150" is the second
     * CHE, which the from-and-to, plan-to-block and range scenarios use.
     */
    private final CheNaturalKey _cheNaturalKey = CheNaturalKey.get("151");
    private final CheNaturalKey _cheNaturalKeyChe2 = CheNaturalKey.get("150");
    /**
     * The container that the class prepareData moves, and that the pick, confirm and job-list
     * XPath checks name.
     */
    private final ContainerNaturalKey _containerNaturalKey = ContainerNaturalKey.get("TEST0000001");
    /**
     * Key holders for the three work instructions the tests read. The first is the one the job
     * scenarios modify; the other two only have their fetch state reset in the class prepareData.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
    /**
     * The TBD unit that both TBD scenarios move to a yard position and attach to the first work
     * instruction.
     */
    private final TbdUnitNaturalKey _tbdUnitNaturalKey = TbdUnitNaturalKey.get("TBD_000051");
}
