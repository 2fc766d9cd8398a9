/*
 * Drives the RMG CHE 720 through complete form workflows by sending XML request strings, checking
 * each reply with an XPath expression, and then inspecting the domain objects. Two scenarios also
 * bring in truck 721. Every test builds an anonymous CacheTemplate whose execute seeds data with
 * its own prepareData, calls WorkFlowTestUtil.prepareRMG, and then runs login, become available,
 * job list and that scenario's dispatch, lift, confirm and drop steps in a fixed order. Each step
 * relies on the state the previous step left in the one IEcn4Context they share. Receive moves
 * take TEST0000001 from TIP to 331A04.A, delivery moves go the other way, and rehandle tests add
 * TEST0000002 at 331A04.B.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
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
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Arrays;
import java.util.Collections;
import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.api.IWorkExecution;


/**
 * The test methods share only the static keys declared below. Each one builds its own template,
 * seeds its own data and defines private helpers inside its anonymous class. Two helpers with the
 * same name in different tests are therefore separate code; they may send different positions or
 * expect different forms, and editing one copy leaves the others as they are.
 */
@SuppressWarnings({"JavaAbbreviationUsage"})
@Test(groups = {"xmlrdt"})
public class RMGRecvDlvrPDSWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    // Natural key of CHE 720, the crane every test drives. Some helpers look the CHE up with this
    // field and others with CheNaturalKey.get("720"), and every XML string hard-codes CHID='720'.
    // Changing the CHE therefore means updating this field, those literal keys and the message
    // strings together.
    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
    // Key of TEST0000001, the container moved in every scenario. prepareMove creates it under this
    // key, while the requests and XPath checks repeat EQID='TEST0000001' as plain text, so the
    // literal and this key must stay in step.
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
    // Holder for the work instruction of the TEST0000001 move. The same holder goes to prepareMove
    // and setPrioritizationValue during seeding. Its getKey() is used afterwards to fetch the
    // WorkInstruction and inspect its WorkExecution, so seeding and checking refer to one
    // instruction.
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
    // Key of TEST0000002, used only by the rehandle scenarios. There it starts at 331A04.B and,
    // depending on the drop position, is expected afterwards in 331A02.A or back in 331A04.B.
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
    // Holder for the second, rehandle work instruction. prepareData updates it directly through
    // this holder, setting CONTAINER_GKEY and CONTAINER_PKEY to 0L, instead of fetching a
    // WorkInstruction as it does for the first holder.
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);
	// Only the last test, testRMGDelvJobListLiftDropOnYardWorkFlow, reads this constant: once as
	// its prepareMove target and twice in XPath checks. Every other test spells out "TIP"
	// directly, so changing this value affects that one test alone.
	private static final String TIP = "TIP";
    // Receive scenario with a truck. TEST0000001 is planned from TIP to 331A04.A and truck 721 is
    // dispatched to it first. CHE 720 then lists, dispatches, lifts at NO_SLOT and drops at
    // NO_SLOT. The test passes when 721 receives FORM_TRUCK_LADEN_TO_DEST and the work execution
    // names 720 as fetch and put CHE and 721 as carry CHE.
    @Test
    public void testRMGRecvPdsJobListNoSlotLiftWorkFlow() {
        // Nothing in this method calls execute directly. The steps inside the anonymous class run
        // only when initAndExecute is invoked on the template at the end, so every assertion
        // happens during that one call.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            // Steps follow their dependencies: seed data, make 721 a logged-in and available
            // truck, set up the RMG, then bring 720 online and take the job. Each assertion checks
            // the form reached from the previous step, so reordering or dropping a step changes
            // what the next reply can be.
            @SuppressWarnings({"ConstantConditions"})
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                // This single context is passed to every helper. All requests and domain lookups
                // go through it, so whatever one step writes is what the following step reads.
                IEcn4Context context = inBootstrap.getContext();

                //GOTO OTG
                prepareData(context);
                // This is important to setup the truck
                prepareTrucks(context, "721");

                // prepareRMG runs only after the truck is logged in and available. It receives a
                // key freshly built from "720" rather than CHE_NATURAL_KEY.
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

                //LOGIN
                assertLogin(context);

                //Become Available / Unavailable
                assertBecomeAvailable(context);

                //Move truck to TO_ORIGIN to receive job
                assertReceiveJobOnTruck(context);

                //Drive truck to row
                assertDriveTruckToEmptyToRow(context);
                //idle form
                assertJobList(context);

                // At this point the truck already holds the job from assertReceiveJobOnTruck and
                // has reported at origin. The RMG dispatch, lift and drop that follow complete the
                // handover that assertDropContainerNoSlot checks.
                assertDispatchJob(context);

                // The lift names NO_SLOT rather than TIP. Because the job was dispatched first,
                // the expected reply is still FORM_DISPATCH_LIFTED at once, with no confirm step.
                assertPDSNoSlotLiftContainer(context);

                // The final drop also names NO_SLOT. With the truck dispatched, the checks look
                // for a broadcast to 721 and for 721 recorded as carry CHE.
                assertDropContainerNoSlot(context);

            }

            // Turns each given CHE into an online truck. Every id must name an existing CHE, or
            // assertNotNull fails. Its kind and operating mode are written as TRUCK, and then it
            // logs in and becomes available under its own CHID. Ids are handled in the order
            // given, and an empty argument list does nothing.
            private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {

                for (String eqid : inTruckIDs) {
                    // A new natural key is built from the string id on each pass, so the id must
                    // match a CHE already present in the seeded data.
                    final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    // The field is named by the string "_cheKind", so the compiler cannot check
                    // it. The value is the TRUCK ordinal widened to long, which means reordering
                    // the CheKind constants changes the number written here.
                    Ecn4Util.setValue(che, "_cheKind", (long)CheKind.TRUCK.ordinal());
                    // Same pattern for the operating mode. Both values are set before
                    // loginEquipment sends anything for this id, so the login and availability
                    // messages are processed for a CHE already marked as a truck.
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long)CheOperatingMode.TRUCK.ordinal());
                    //LOGIN
                    loginEquipment(eqid, inContext);

                    //Become Available / Unavailable
                    becomeAvailableTruckEquipment(eqid, inContext);

                }
            }

            // Logs the given CHE into pool UNASSIGNED through FORM_LOGIN and asserts only that a
            // reply Document exists. The id is concatenated straight into the XML, so an id
            // containing an apostrophe would close the CHID attribute early and produce a
            // different message.
            private void loginEquipment(@NotNull final String inEqid, IEcn4Context inContext) {
                // Attributes are delimited with single quotes, so the Java literal needs no
                // escaping and the pieces join into one line of XML.
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>"
                        + "  <che CHID='" + inEqid + "'>"
                        + "    <user AVAL='L' PGRM='CHE' LOGN='1234'>"
                        + "      <pool name='UNASSIGNED'/>"
                        + "    </user>"
                        + "  </che>"
                        + "</message>";

                // The reply content is not inspected. Unlike the XPath checks used elsewhere, this
                // only requires a non-null Document.
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);

            }

            // Makes the truck available. The message mirrors loginEquipment but uses formId
            // FORM_TRUCK_UNAVAILABLE, AVAL='A' and an extra TRAL='Y' attribute on che. As with
            // login, only a non-null reply is asserted, so any returned form passes this step.
            private void becomeAvailableTruckEquipment(@NotNull final String inEqid, IEcn4Context inContext) {
                String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>"
                        + "  <che CHID='" + inEqid + "' TRAL='Y'>"
                        + "    <user AVAL='A' PGRM='CHE' LOGN='1234'>"
                        + "      <pool name='UNASSIGNED'/>"
                        + "    </user>"
                        + "  </che>"
                        + "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }


            // Checks that the truck received the TEST0000001 job. assertFormAfterDispatchXpath
            // gets the truck key, a one-element list holding WORK_INSTRUCTION_KEY_HOLDER_1, and
            // the expected root form FORM_TRUCK_EMPTY_TO_ORIGIN. The truck's job step must then be
            // TO_ROW_TO_COLLECT_CNTR.
            private void assertReceiveJobOnTruck(IEcn4Context inContext) throws Exception {
                assertFormAfterDispatchXpath(
                        CHE_721_NK,
                        Arrays.asList(WORK_INSTRUCTION_KEY_HOLDER_1),
                        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']",
                        inContext);
                // The truck is looked up again after the dispatch call rather than reusing an
                // earlier reference, and it must exist before its EC state is read.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, inContext);
                TestCase.assertNotNull(che);
                // Only TO_ROW_TO_COLLECT_CNTR passes. The form check above and this state check
                // must both hold.
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Moves the truck from FORM_TRUCK_EMPTY_TO_ORIGIN to FORM_TRUCK_EMPTY_AT_ORIGIN by
            // reporting action 'B' at PPOS TIP. Two further replies for 721 must then show
            // TEST0000001 and 331A04.A. CHID 721 is written into these strings rather than taken
            // from prepareTrucks, so using a different truck means changing both places.
            private void assertDriveTruckToEmptyToRow(IEcn4Context inContext) throws Exception {
                // The position element carries only PPOS TIP and no JPOS, unlike the RMG lift and
                // drop messages, which add JPOS='CTR'.
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>"
                        + "  <che CHID='721' action='B'>"
                        + "    <position PPOS='TIP'/>"
                        + "  </che>"
                        + "</message>";
                // The XPath starts at /message, so FORM_TRUCK_EMPTY_AT_ORIGIN must be the formId
                // of the reply's root element. A matching element deeper in the reply would not
                // satisfy it.
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']",
                        inContext);

                // This request and the next are the same CHE-only message for 721. Each is passed
                // with its own XPath: one checks the container, the other the destination slot.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='721'/>"
                                + "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext);

                // The destination slot 331A04.A must appear as a position element in the truck's
                // reply, matching the target given to prepareMove.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='721'/>"
                                + "</message>",
                        "//position[@PPOS='331A04.A']",
                        inContext);

                // Only the truck's existence is asserted here; its job step after arriving at
                // origin is not checked.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, inContext);
                TestCase.assertNotNull(che);
            }

            // Logs CHE 720 into pool UNASSIGNED with the same message loginEquipment builds, but
            // with CHID fixed to 720. A non-null reply is the only check, so a login problem shows
            // up only in later steps.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>"
                        + "  <che CHID='720'>"
                        + "    <user AVAL='L' PGRM='CHE' LOGN='1234'>"
                        + "      <pool name='UNASSIGNED'/>"
                        + "    </user>"
                        + "  </che>"
                        + "</message>";

                // sendRequest returns the reply as a JDOM Document, and it is only null-checked
                // here.
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);

            }

            // Sends formId FORM_UNAVAILABLE with AVAL='A' and no pool element. assertJobList later
            // expects CheStatus.WORKING, so this step must run before it.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>"
                        + "  <che CHID='720'>"
                        + "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>"
                        + "  </che>"
                        + "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            // Asks from FORM_IDLE for a one-entry job list starting at TEST0000001 and expects
            // FORM_JOB_LIST. Three CHE-only requests must then show the container, TIP and
            // 331A04.A. Finally the CHE must be IDLE in its job step and WORKING in its status
            // after the listing.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>"
                        + "  <che CHID='720'>"
                        + "    <joblist fromEQID='TEST0000001' size='1'/>"
                        + "  </che>"
                        + "</message>";
                // FORM_JOB_LIST must be the root form of the reply to the list request itself. The
                // positional checks below each use a separate request.
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);

                // Each of these three checks resends the message carrying only CHID 720 and tests
                // one XPath against its reply, so a failure points to a single missing element.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//position[@PPOS='TIP']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//position[@PPOS='331A04.A']",
                        inContext);
                // Built from the literal "720" rather than from CHE_NATURAL_KEY; both use the same
                // CHE string.
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // The state is read through getECState here, while the drop helpers read job steps
                // through getCheECState.
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                // WORKING is checked on the status enum, separately from the job step, and both
                // must hold together.
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

            }

            // Accepts TEST0000001 from FORM_JOB_LIST with action 'A' and expects FORM_DISPATCH.
            // The checks that follow require exactly one work entry (count='1') plus the container
            // and both planned positions, so a second queued job would fail the count.
            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>"
                        + "  <che CHID='720' action='A'>"
                        + "    <container EQID='TEST0000001'/>"
                        + "  </che>"
                        + "</message>";
                // The reply to the accept request itself must carry FORM_DISPATCH at its root. The
                // screen content is examined through the separate requests below.
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH']",
                        inContext);

                //Note that unlike previous forms that had assertJcdVisibilityToClientForm
                //In this case we use the following to test to see what the screen looks like
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//work[@count='1']",
                        inContext);

                // The container and both positions are checked again after dispatch with the same
                // XPaths used after the job list, so dispatch must keep the planned origin and
                // destination on screen.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//position[@PPOS='TIP']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//position[@PPOS='331A04.A']",
                        inContext);


            }

            // Lifts with PPOS NO_SLOT and JPOS CTR. Because a job was dispatched first, the
            // expected reply is FORM_DISPATCH_LIFTED directly. In the receive test without a
            // dispatched job, the same message must yield FORM_CONFIRM_CONTAINER instead.
            private void assertPDSNoSlotLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>"
                        + "  <che CHID='720' action='L'>"
                        + "    <position PPOS='NO_SLOT' JPOS='CTR'/>"
                        + "  </che>"
                        + "</message>";
                // FORM_DISPATCH_LIFTED must be the root form, and the container and positions
                // checked afterwards are the same ones shown at dispatch.
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH_LIFTED']",
                        inContext);

                // After the lift, the replies must still list TEST0000001 together with TIP and
                // 331A04.A, so a NO_SLOT lift keeps both planned positions on screen.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//position[@PPOS='TIP']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//position[@PPOS='331A04.A']",
                        inContext);


            }

            // Drops at NO_SLOT and expects the RMG back on FORM_JOB_LIST. The container and work
            // instruction must still exist, and truck 721 must have been broadcast
            // FORM_TRUCK_LADEN_TO_DEST. CHE 720 must be IDLE, and the work execution must record
            // 720 for fetch and put and 721 for carry.
            private void assertDropContainerNoSlot(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>"
                        + "  <che CHID='720' action='D'>"
                        + "    <position PPOS='NO_SLOT' JPOS='CTR'/>"
                        + "  </che>"
                        + "</message>";
                // The RMG's own reply must be FORM_JOB_LIST; the truck's form is checked
                // separately through the broadcast assertion.
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);
                // The container is only required to exist. In this truck scenario its slot is not
                // asserted, unlike the NO_SLOT drops that involve no truck.
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1,
                        inContext);
                TestCase.assertNotNull(container);

                // The broadcast check targets the truck's key, not 720's. This drop must have
                // produced FORM_TRUCK_LADEN_TO_DEST for 721 as a side effect.
                assertBroadcastMessageReceived(CHE_721_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

                // Fetched through WORK_INSTRUCTION_KEY_HOLDER_1, the same instruction prepareData
                // seeded and the truck was dispatched with.
                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // 720 must be back at IDLE even though the truck has just been sent
                // FORM_TRUCK_LADEN_TO_DEST for the same job.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

                // The CHE names are plain strings compared with the CHIDs used in the XML, so they
                // must equal "720" and "721" exactly.
                WorkExecution workExecution = workInstruction.getWorkExecution();
                String fetchCheName = workExecution.getFetchCheName();
                TestCase.assertEquals("720", fetchCheName);
                String carryCheName = workExecution.getCarryCheName();
                TestCase.assertEquals("721", carryCheName);
                String putCheName = workExecution.getPutCheName();
                TestCase.assertEquals("720", putCheName);
            }


            // Seeds the receive move. CHE 720 joins pool UNASSIGNED, point of work UNASSIGNED
            // switches to MANUAL dispatch, a new CHE zone is created, and TEST0000001 is planned
            // from TIP to 331A04.A. The container position's LOC_TYPE then becomes 'T', the
            // instruction's MOVE_KIND becomes RECV and its prioritization 'D'. Every lookup is
            // asserted non-null, so a missing seed object fails here instead of in a later form
            // check.
            private void prepareData(IEcn4Context inContext) {
                //INIT POOL

                //Populate the pools for equipment
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                // The CHE must exist before its pool is changed. Collections.singletonMap holds
                // exactly one entry, so the update writes only POOL.
                TestCase.assertNotNull(che);
                final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // The pool is linked by its key, which is why the pool is looked up and asserted
                // before this update.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                final PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                // The update that follows stores MANUAL as its ordinal cast to long, so the stored
                // number depends on the declaration order of PowDispatchMode.
                TestCase.assertNotNull(pointOfWork);
                //Put the dispatcher into manual mode
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap
                        (PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

                // Called after the pool and point of work are set and before the move is prepared;
                // every prepareData in this class uses this order.
                DomainModelTestUtil.createNewCheZone(inContext);

                // TIP is the container's starting slot and 331A04.A its planned target. The job
                // list, dispatch and lift checks later look for exactly these two PPOS values.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "TIP", WORK_INSTRUCTION_KEY_HOLDER_1, "331A04.A", inContext);
                //Put Container ID TIP
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // prepareMove must have given the container a position, otherwise this assertion
                // fails before LOC_TYPE can be set.
                final ContainerPosition position = container.getContainerPosition();
                TestCase.assertNotNull(position);
                // In the receive seeds, LOC_TYPE is written on the container position as a
                // Character autoboxed from 'T'. The delivery seeds write LOC_TYPE on the work
                // instruction instead.
                DomainModelTestUtil.update(position, Collections.singletonMap
                        (ContainerPositionBizMetafield.LOC_TYPE, 'T'), inContext);
                //MAKE RECV.....

                //SetupWI...
                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                // The instruction that prepareMove created is fetched by its holder's key before
                // its fields are changed.
                TestCase.assertNotNull(wi1);

                // MOVE_KIND is stored as the enum's name() string, so renaming RECV changes the
                // stored text.
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.name()), inContext);
                // Prioritization is set last, through the holder rather than the fetched object.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }

        };

        // The scenario defined in the anonymous class runs from this call.
        template.initAndExecute();

    }

	// Receive scenario in which no job is selected. After the job list, CHE 720 lifts at NO_SLOT
	// with nothing dispatched, is asked to confirm the container, confirms TEST0000001, and drops
	// at NO_SLOT. It passes with an empty job list, the container's slot reported as "???", the
	// instruction still present and the CHE IDLE. No truck takes part.
	@Test
	public void testRMGRecvPdsJobListNoSlotLiftNoJobSelectedWorkFlow() {
		// Same template pattern as the first test; this anonymous class defines its own copies of
		// every helper it calls.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// prepareData runs before prepareRMG, and there is no truck setup in between as
				// there is in the first test.
				prepareData(context);
				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
				// Login and availability match the first test's copies, with CHE 720 hard-coded.
				assertLogin(context);
				assertBecomeAvailable(context);
				// No dispatch step comes between the job list and the lift, and that gap is what
				// makes the lift reply differ from the first test.
				assertJobList(context);
				assertPDSNoSlotLiftContainer(context);
				// Confirmation must follow the lift immediately, because the lift leaves the CHE
				// on FORM_CONFIRM_CONTAINER.
				assertConfirmContainer(context);
				assertDropContainerNoSlot(context);
			}

			// A separate copy of the login helper whose message matches the first test's copy, so
			// changing the login message means editing every copy.
			private void assertLogin(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";

				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";

				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			// Same job list checks as the first test: FORM_JOB_LIST, then the container, TIP and
			// 331A04.A, then IDLE and WORKING.
			private void assertJobList(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='TEST0000001' size='1'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='TIP']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='331A04.A']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			// With no dispatched job, the same NO_SLOT lift that the first test sends must yield
			// FORM_CONFIRM_CONTAINER rather than FORM_DISPATCH_LIFTED.
			private void assertPDSNoSlotLiftContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='NO_SLOT' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

				// A following CHE-only request must then show an option-list whose count attribute
				// is the string '0'.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//option-list[@count='0']", inContext);
			}

			// Confirms the lifted container through formId FORM_CONFIRM_CONTAINER, naming
			// TEST0000001 with JPOS CTR, and expects FORM_DISPATCH_LIFTED. The follow-up replies
			// must contain a displayMsg that includes 'Lifted TEST0000001', the container, and
			// position TIP.
			private void assertConfirmContainer(IEcn4Context inContext) throws Exception {

				String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
						"  <che CHID='720' >" +
						"    <container EQID='TEST0000001' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				// The reply to the confirm message itself must carry FORM_DISPATCH_LIFTED at its
				// root.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

				// contains() matches a substring of the displayMsg text, so extra wording around
				// 'Lifted TEST0000001' still passes.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//displayMsg[contains(., 'Lifted TEST0000001')]", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);

				// After confirmation only TIP is checked; this helper does not assert the 331A04.A
				// position.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='TIP']", inContext);
			}

			// Drops at NO_SLOT with no truck involved. The RMG returns to FORM_JOB_LIST and the
			// job list total must be 0. The container's slot must be the literal "???", the
			// instruction must still exist, and the CHE must be IDLE.
			private void assertDropContainerNoSlot(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='NO_SLOT' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				// The drop reply must put the CHE back on FORM_JOB_LIST before the list total is
				// checked.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				// totalCnt='0' is compared as a string, so any listed job fails it.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//joblist[@totalCnt='0']", inContext);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(container);
				// With no truck and a NO_SLOT drop, the slot must be exactly "???". The truck
				// scenario does not check the slot at this point.
				TestCase.assertEquals("???", container.getLocSlot());
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}

			// Seeds the same receive move as the first test's prepareData. This scenario never
			// calls prepareTrucks, so CHE 720 is the only CHE that sends messages.
			private void prepareData(IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
								(long) PowDispatchMode.MANUAL.ordinal()),
						inContext);

				DomainModelTestUtil.createNewCheZone(inContext);

				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "TIP", WORK_INSTRUCTION_KEY_HOLDER_1, "331A04.A", inContext);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(container);
				ContainerPosition position = container.getContainerPosition();
				TestCase.assertNotNull(position);
				DomainModelTestUtil.update(position, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'T'), inContext);

				WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
				TestCase.assertNotNull(wi1);
				DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.name()), inContext);
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);

			}
		};
		template.initAndExecute();
	}

	// Delivery scenario with truck 721, running two RMG cycles over TEST0000001, which is planned
	// from 331A04.A to TIP. First 720 lifts at 331A04.A and drops at NO_SLOT naming 721, which
	// leaves the work execution at CARRY_UNDERWAY. Then 720 dispatches, lifts at 331A04.A and
	// drops at NO_SLOT again, after which the container must be in TIP with the stage at
	// PUT_COMPLETE.
	@Test
	public void testRMGFlipDelvPdsJobListLiftDropNoSlotWorkFlow(){
		// Set before the template is built. System properties are JVM-wide and nothing in this
		// class clears this one, so tests that run later in the same JVM also see "false".
		System.setProperty("com.talbero.ecn4.STANDALONE", "false");
	    // The template is created and started in one expression: initAndExecute is called on the
	    // anonymous instance right after its closing brace.
	    new CacheTemplate(TestConfiguration.DEFAULT) {
	        @Override
	        protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
	           	IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                // CHE_NATURAL_KEY is passed to prepareRMG here, instead of a key newly built from
                // "720".
                WorkFlowTestUtil.prepareRMG(CHE_NATURAL_KEY, context);
				
	            assertLogin(context);
	           	assertBecomeAvailable(context);
				// Unlike the first test, the truck is set up after 720 is logged in and available,
				// immediately before its job is checked.
				prepareTrucks(context, "721");
	            assertReceiveJobOnTruck(context);
				
	            // First cycle: list, dispatch, lift at 331A04.A, then drop at NO_SLOT toward the
	            // truck.
	            assertJobList(context);
	            assertDispatchJob(context);
	            assertPDSLiftContainer(context);
	           	assertDropContainerToTT(context);
				
	            // The second cycle runs the same helpers on the state the first drop left.
	            // Dispatch must again find TEST0000001 as the single work entry, and the lift
	            // again names 331A04.A.
	            assertDispatchJob(context);
	            assertPDSLiftContainer(context);
	           	// This final drop differs from the first one: it names no truck on the position,
	           	// and it expects FORM_TRUCK_IDLE for 721 and PUT_COMPLETE.
	           	assertDropContainerNoSlot(context);
	        }
			
			
	
			// Same truck setup as in the first test, kept as a separate private copy in this
			// anonymous class.
			private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {
				for (String eqid : inTruckIDs) {
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(che);
					Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
					
					// Login comes before availability for each truck, inside the loop.
					loginEquipment(eqid, inContext);
					becomeAvailableTruckEquipment(eqid, inContext);
				}
			}

			// Truck login identical to the first test's loginEquipment; the id is inserted into
			// the XML as-is.
			private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
				String inputMsg =
					"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
					"  <che CHID='" + inEqid + "'>" +
					"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
					"      <pool name='UNASSIGNED'/>" +
					"    </user>" +
					"  </che>" +
					"</message>";
				
				final Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			// Truck availability with TRAL='Y', identical to the first test's copy.
			private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
				String inputMsg =
					"<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
					"  <che CHID='" + inEqid + "' TRAL='Y'>" +
					"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
					"      <pool name='UNASSIGNED'/>" +
					"    </user>" +
					"  </che>" +
					"</message>";
				
				final Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}
			// Same check as in the first test: 721 receives the TEST0000001 instruction with
			// FORM_TRUCK_EMPTY_TO_ORIGIN and ends in TO_ROW_TO_COLLECT_CNTR. In this scenario 721
			// never reports arriving at origin before the RMG steps.
			private void assertReceiveJobOnTruck(IEcn4Context inContext) throws Exception{
	           // The instruction list is built with Arrays.asList and holds only
	           // WORK_INSTRUCTION_KEY_HOLDER_1.
	           assertFormAfterDispatchXpath(CHE_721_NK, Arrays.asList(WORK_INSTRUCTION_KEY_HOLDER_1), "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']",inContext);
	            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, inContext);
	            TestCase.assertNotNull(che);
	            TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
	        }
			private void assertLogin(IEcn4Context inContext) throws Exception{
		        String inputMsg =
		           	   "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
		           	   "  <che CHID='720'>" +
		           	   "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
		           	   "      <pool name='UNASSIGNED'/>" +
		           	   "    </user>" +
		           	   "  </che>" +
		           	   "</message>";
		          
		          final Document outputMessage = sendRequest(inputMsg, inContext);
		          TestCase.assertNotNull(outputMessage);
			   }
		        
		       private void assertBecomeAvailable(IEcn4Context inContext) throws Exception{
		    	    String inputMsg =
		           	   "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
		           	   "  <che CHID='720'>" +
		           	   "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
		           	   "  </che>" +
		           	   "</message>";
		          
		          final Document outputMessage = sendRequest(inputMsg, inContext);
		          TestCase.assertNotNull(outputMessage);
		        }
		       // Job list checks as in the other tests, except that the CHE is looked up through
		       // CHE_NATURAL_KEY.
		       private void assertJobList(IEcn4Context inContext) throws Exception{
		    	   String inputMsg =
				        	   "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
				        	   "  <che CHID='720'>" +
				        	   "    <joblist fromEQID='TEST0000001' size='1'/>" +
				        	   "  </che>" +
				        	   "</message>";
				    		assertMessageRequestResponseXPath(inputMsg,
				    		"/message[@formId='FORM_JOB_LIST']",inContext);
				    		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
			    	        		"  <che CHID='720'/>" +
			    	        		"</message>",
			    	        "//container[@EQID='TEST0000001']",inContext);
				    		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
			    	        		"  <che CHID='720'/>" +
			    	        		"</message>",
			    	        "//position[@PPOS='TIP']",inContext);
				    		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
			    	        		"  <che CHID='720'/>" +
			    	        		"</message>",
			    	        "//position[@PPOS='331A04.A']",inContext);
				    		//asserModelState
					    	Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
					    	TestCase.assertNotNull(che);
					    	CheECState ecState = che.getECState();
					    	TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
					    	TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
					}
		       // Dispatch check for this scenario. It verifies the work count, the container and
		       // TIP, and unlike the first test's copy it does not check 331A04.A. It runs twice,
		       // so the second run must see the same single work entry after the first drop.
		       private void assertDispatchJob(IEcn4Context inContext) throws Exception{
		    	   String inputMsg =
				        	   "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
				        	   "  <che CHID='720' action='A'>" +
				        	   "    <container EQID='TEST0000001'/>" +
				        	   "  </che>" +
				        	   "</message>";
				    		assertMessageRequestResponseXPath(inputMsg,
				    		"/message[@formId='FORM_DISPATCH']",inContext);
				    		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
			    	        		"  <che CHID='720'/>" +
			    	        		"</message>",
			    	        "//work[@count='1']",inContext);
				    		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
					    			"  <che CHID='720'/>" +
					    			"</message>",
					    			"//container[@EQID='TEST0000001']",inContext);
				    		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						    		"  <che CHID='720'/>" +
						    		"</message>",
						    		"//position[@PPOS='TIP']",inContext);
		       }
		       // Lifts at 331A04.A, the delivery origin, and expects FORM_DISPATCH_LIFTED with the
		       // container and both positions still shown. The CHE is only checked to exist. This
		       // helper is also called twice.
		       private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception{
		           String inputMsg =
			        		   "<message type='2635' MSID='8'>" +
			        		   "  <che CHID='720' action='L'>" +
			        		   "    <position PPOS='331A04.A' JPOS='CTR'/>" +
			        		   "  </che>" +
			        		   "</message>";
			    		assertMessageRequestResponseXPath(inputMsg,
			    		"/message[@formId='FORM_DISPATCH_LIFTED']",inContext);
			    		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
			    	        		"  <che CHID='720'/>" +
			    	        		"</message>",
			    	        "//container[@EQID='TEST0000001']",inContext);
			            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				    		"  <che CHID='720'/>" +
				    		"</message>",
				    		"//position[@PPOS='TIP']",inContext);
			            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
			    	        		"  <che CHID='720'/>" +
			    	        		"</message>",
			    	        "//position[@PPOS='331A04.A']",inContext);
			            //asserModelState
				    	Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				    	TestCase.assertNotNull(che);
				    	
				
		       }
		       // Drops at NO_SLOT while naming truck 721 through a CHID attribute on the position
		       // element. The RMG returns to FORM_JOB_LIST, 721 must receive
		       // FORM_TRUCK_LADEN_TO_DEST, the work execution must be at CARRY_UNDERWAY, and 720
		       // must be IDLE. The container's slot is not checked at this stage.
		       private void assertDropContainerToTT(IEcn4Context inContext) throws Exception{
		    	     String inputMsg =
			        		   "<message type='2635' MSID='8'>" +
			        		   "  <che CHID='720' action='D'>" +
			        		   "    <position PPOS='NO_SLOT' CHID='721' JPOS='CTR'/>" +
			        		   "  </che>" +
			        		   "</message>";
							// The RMG's own reply must be FORM_JOB_LIST, even though the work
							// execution is not yet complete.
							assertMessageRequestResponseXPath(inputMsg,
							"/message[@formId='FORM_JOB_LIST']",inContext);
							// The truck key is built from "721" here, matching the CHID in the
							// drop message.
							assertBroadcastMessageReceived(CheNaturalKey.get("721"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"),inContext);
						Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1,inContext);
		    	        TestCase.assertNotNull(container);
		    	     	WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,WORK_INSTRUCTION_KEY_HOLDER_1.getKey(),inContext);
		    	     	TestCase.assertNotNull(workInstruction);
		    	     	WorkExecution workExecution = workInstruction.getWorkExecution();
		    	     	// The stage is read from the execution of the same instruction, and the
		    	     	// second cycle then starts from CARRY_UNDERWAY.
		    	     	TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, workExecution.getMoveStageEnum());
		    	    	Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
		    	    	TestCase.assertNotNull(che);
		    	     	TestCase.assertEquals(JobStepStatus.IDLE,che.getCheECState().getJobStepStateEnum());
		       
		       }
		       
		       // Final drop at NO_SLOT, with no truck CHID. 721 must now receive FORM_TRUCK_IDLE,
		       // TEST0000001 must be in TIP, and the stage must be PUT_COMPLETE. 720 must be IDLE,
		       // and the execution must list 720 for fetch and put and 721 for carry.
		       private void assertDropContainerNoSlot(IEcn4Context inContext) throws Exception{
		    	   String inputMsg =
				        		   "<message type='2635' MSID='8'>" +
				        		   "  <che CHID='720' action='D'>" +
				        		   "    <position PPOS='NO_SLOT' JPOS='CTR'/>" +
				        		   "  </che>" +
				        		   "</message>";
								assertMessageRequestResponseXPath(inputMsg,
								"/message[@formId='FORM_JOB_LIST']",inContext);
								// FORM_TRUCK_IDLE is expected here, where the first drop produced
								// FORM_TRUCK_LADEN_TO_DEST.
								assertBroadcastMessageReceived(CheNaturalKey.get("721"), StateId.get("FORM_TRUCK_IDLE"),inContext);
			    	    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1,inContext);
			    	    TestCase.assertNotNull(container);
			    	    // The slot must equal TIP, the planned target, although the drop message
			    	    // named NO_SLOT.
			    	    TestCase.assertEquals("TIP", container.getLocSlot());
			    	    WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,WORK_INSTRUCTION_KEY_HOLDER_1.getKey(),inContext);
			    	    TestCase.assertNotNull(workInstruction);
			    	    WorkExecution workExecution = workInstruction.getWorkExecution();
			    	    TestCase.assertEquals(WorkExecutionMoveStage.PUT_COMPLETE, workExecution.getMoveStageEnum());
			    	    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				    	TestCase.assertNotNull(che);
				        TestCase.assertEquals(JobStepStatus.IDLE,che.getCheECState().getJobStepStateEnum());
				    	// The carry CHE is still 721 from the first cycle, while fetch and put are
				    	// both 720.
				    	String fetchCheName = workExecution.getFetchCheName();
				    	TestCase.assertEquals("720",fetchCheName);
				    	String carryCheName = workExecution.getCarryCheName();
				    	TestCase.assertEquals("721",carryCheName);
				    	String putCheName = workExecution.getPutCheName();
				    	TestCase.assertEquals("720", putCheName);
		    	     
		       }
	        
	        // Seeds the delivery move. The CHE and point of work are set as in the receive seeds,
	        // and TEST0000001 is planned from 331A04.A to TIP. The work instruction then gets
	        // MOVE_KIND DLVR, LOC_TYPE 'T' and prioritization 'D'. No container position is
	        // updated here.
	        private void prepareData(IEcn4Context inContext) {
	            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
	            TestCase.assertNotNull(che);

	            Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
	            TestCase.assertNotNull(pool);
	            
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
	            
				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				// The ordinal is parenthesised and then cast to long, which stores the same value
				// as the other prepareData copies.
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) (PowDispatchMode.MANUAL.ordinal())), inContext);

	            DomainModelTestUtil.createNewCheZone(inContext);

	            WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "TIP",  inContext);
	            
	            WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
	        	TestCase.assertNotNull(wi1);

	            DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name()), inContext);
	            // Each update carries a single entry, so MOVE_KIND and LOC_TYPE are written in two
	            // separate calls.
	            DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'T'), inContext);
	            
	          	WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D' , inContext); 
	            
	        }
			
	    }.initAndExecute();
	}


    // Receive scenario in which the job is dispatched but never lifted: 720 drops at NO_SLOT
    // straight after dispatch. It passes with FORM_JOB_LIST and a job list total of 0, TEST0000001
    // reporting slot "???", the instruction still present, and the CHE IDLE.
    @Test
    public void testRMGRecvPdsJobListNoSlotDropNoLiftWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                // The drop follows dispatch directly, with no lift in between.
                assertDropContainerNoSlot(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                        "  <che CHID='720'>" +
                                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                        "      <pool name='UNASSIGNED'/>" +
                                        "    </user>" +
                                        "  </che>" +
                                  "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                        "  <che CHID='720'>" +
                                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                                        "  </che>" +
                                  "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            // Same job list checks as the other tests; the CHE-only request is held in a local
            // variable and reused for three XPaths.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                                       "  <che CHID='720'>" +
                                       "    <joblist fromEQID='TEST0000001' size='1'/>" +
                                       "  </che>" +
                                 "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                // Job request message
                String inputMsgForJobRequest = "<message type='2609'  MSID='8'>" +
                                        "  <che CHID='720'/>" +
                                        "</message>";
                // 1 Wi found
                assertMessageRequestResponseXPath(inputMsgForJobRequest, "//container[@EQID='TEST0000001']", inContext);
                // Each call passes the same local string, and only the XPath changes between the
                // three checks.
                assertMessageRequestResponseXPath(inputMsgForJobRequest, "//position[@PPOS='TIP']", inContext);
                assertMessageRequestResponseXPath(inputMsgForJobRequest, "//position[@PPOS='331A04.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            // Dispatches TEST0000001 and checks the single work entry and both positions; no lift
            // follows in this scenario.
            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                // dispatch Container Eqid
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                // Job request message
                String inputMsgForJobRequest = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                // 1 Wi found
                assertMessageRequestResponseXPath(inputMsgForJobRequest, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(inputMsgForJobRequest, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsgForJobRequest, "//position[@PPOS='TIP']", inContext);
                assertMessageRequestResponseXPath(inputMsgForJobRequest, "//position[@PPOS='331A04.A']", inContext);
            }

            // Drop at NO_SLOT with nothing lifted. The expected result matches the no-truck
            // lift-then-NO_SLOT-drop scenario: empty job list, slot "???", instruction present,
            // CHE IDLE.
            private void assertDropContainerNoSlot(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                                       "  <che CHID='720' action='D'>" +
                                       "    <position PPOS='NO_SLOT' JPOS='CTR'/>" +
                                       "  </che>" +
                                  "</message>";
                // The drop reply must be FORM_JOB_LIST; the empty list is checked on a separate
                // request afterwards.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                // Job request message
                String inputMsgForJobRequest = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsgForJobRequest, "//joblist[@totalCnt='0']", inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // The literal "???" is the only slot value accepted here.
                TestCase.assertEquals("???", container.getLocSlot());

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            // Receive seed. Long.valueOf and Character.valueOf produce the same boxed values that
            // the other copies get through casts and autoboxing.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);

                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "TIP", WORK_INSTRUCTION_KEY_HOLDER_1, "331A04.A", inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                ContainerPosition position = container.getContainerPosition();
                TestCase.assertNotNull(position);
                DomainModelTestUtil.update(position, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, Character.valueOf('T')), inContext);

                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(wi1);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.name()), inContext);

                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }
        };

        template.initAndExecute();
    }

    // Receive scenario with dispatch, a NO_SLOT lift, and a drop at the planned destination
    // 331A04.A. It passes with FORM_JOB_LIST and a job list total of 0, TEST0000001 in slot
    // 331A04.A, the instruction still present, and the CHE IDLE.
    @Test
    public void testRMGRecvPdsJobListNoSlotLiftCorrectDropWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                // login
                assertLogin(context);
                // become available
                assertBecomeAvailable(context);
                // job list
                assertJobList(context);
                // dispatch job
                assertDispatchJob(context);
                // lift
                assertPDSNoSlotLiftContainer(context);
                // drop
                assertDropContainerNoSlot(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);

                TestCase.assertNotNull(outputMessage);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);

                TestCase.assertNotNull(outputMessage);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                // The expected root form for the list request is held in a local variable and used
                // once.
                String outputXPath = "/message[@formId='FORM_JOB_LIST']";

                assertMessageRequestResponseXPath(inputMsg, outputXPath, inContext);

                // container in RMG/HE slot
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);

                // TIP position
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='TIP']", inContext);

                // destination slot position
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);

                // make sure the CHE is idle and working
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                // Dispatch must answer with FORM_DISPATCH at the root.
                String outputXPath = "/message[@formId='FORM_DISPATCH']";

                assertMessageRequestResponseXPath(inputMsg, outputXPath, inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);
                // container in RMG slot
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);

                // TIP position
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='TIP']", inContext);

                // destination slot position
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
            }
            // Same NO_SLOT lift as in the first test. After dispatch the reply must be
            // FORM_DISPATCH_LIFTED, and the container and both positions must still be shown.
            private void assertPDSNoSlotLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='NO_SLOT' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                String outputXPath = "/message[@formId='FORM_DISPATCH_LIFTED']";
                assertMessageRequestResponseXPath(inputMsg, outputXPath, inContext);

                // container in crane
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);

                // TIP position
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='TIP']", inContext);

                // destination slot position
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
            }
            // Drops at 331A04.A, the planned destination, and expects the job list back, empty.
            // The container's slot must now be 331A04.A rather than "???"; the drop position is
            // what differs from the NO_SLOT drop tests.
            private void assertDropContainerNoSlot(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                String outputXPath = "/message[@formId='FORM_JOB_LIST']";
                assertMessageRequestResponseXPath(inputMsg, outputXPath, inContext);

                // job list is empty
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='0']", inContext);

                // make sure container moved
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // Exact string equality: the slot must be "331A04.A", the same PPOS the drop sent.
                TestCase.assertEquals("331A04.A", container.getLocSlot());
                // make sure wi still exists
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                // make sure Che is idle
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // IDLE is required after this drop, as in every receive drop that returns to
                // FORM_JOB_LIST.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            // Receive seed in the usual order: pool, MANUAL dispatch, zone, move from TIP to
            // 331A04.A, LOC_TYPE on the container position, RECV, prioritization.
            private void prepareData(IEcn4Context inContext) {
                // set pool to che
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long)PowDispatchMode.MANUAL.ordinal()), inContext);

                // create new zone
                DomainModelTestUtil.createNewCheZone(inContext);

                //Setup data
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "TIP", WORK_INSTRUCTION_KEY_HOLDER_1, "331A04.A", inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);

                // set the loc type of the container position
                ContainerPosition position = container.getContainerPosition();
                TestCase.assertNotNull(position);
                DomainModelTestUtil.update(position, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'T'), inContext);

                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(wi1);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.name()), inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }
        };
        template.initAndExecute();
    }
    // Receive scenario without selecting a job. A NO_SLOT lift leads to FORM_CONFIRM_CONTAINER
    // with an empty option list, confirming TEST0000001 leads to FORM_DISPATCH_LIFTED, and a drop
    // at 331A04.A ends with an empty job list, the container in 331A04.A and the CHE IDLE.
    @Test
    public void testRMGRecvPdsJobListNoJobSelectedNoSlotLiftCorrectDropWorkFlow() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();

                prepareData(context);

                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

                assertLogin(context);

                assertBecomeAvailable(context);

                assertJobList(context);

                // The lift follows the job list directly; this scenario calls no dispatch step.
                assertPDSNoSlotLiftContainer(context);

                assertConfirmContainer(context);

                assertDropContainerNoSlot(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>", "//position[@PPOS='TIP']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>", "//position[@PPOS='331A04.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                final CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            // With nothing dispatched, the NO_SLOT lift must yield FORM_CONFIRM_CONTAINER, and a
            // following CHE-only request must report an option-list with count '0'.
            private void assertPDSNoSlotLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='NO_SLOT' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>", "//option-list[@count='0']", inContext);
            }

            // Confirms TEST0000001 at JPOS CTR and expects FORM_DISPATCH_LIFTED, with the
            // container and TIP in the follow-up replies. This copy checks no displayMsg.
            private void assertConfirmContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720' >" +
                        "    <container EQID='TEST0000001' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>", "//position[@PPOS='TIP']", inContext);
            }

            // Drop at 331A04.A after a confirmed lift. The outcome must match the dispatched
            // variant: empty job list, slot 331A04.A, instruction kept, CHE IDLE.
            private void assertDropContainerNoSlot(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>", "//joblist[@totalCnt='0']", inContext);

                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // The confirmed lift and this drop together must place the container in 331A04.A,
                // just as dispatch, lift and drop do in the previous test.
                TestCase.assertEquals("331A04.A", container.getLocSlot());

                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            // Receive seed. The final locals cannot be reassigned, but the objects they refer to
            // are still updated through DomainModelTestUtil.
            private void prepareData(IEcn4Context inContext) {
                // CHE 720
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);

                final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(
                        CheBizMetafield.POOL, pool.getKey()), inContext);

                final PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(
                        PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

                // CHE zone
                DomainModelTestUtil.createNewCheZone(inContext);

                // Work instruction
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "TIP", WORK_INSTRUCTION_KEY_HOLDER_1, "331A04.A", inContext);

                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);

                final ContainerPosition position = container.getContainerPosition();
                TestCase.assertNotNull(position);
                DomainModelTestUtil.update(position, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'T'), inContext);

                final WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(wi1);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.name()), inContext);

                // Prioritization values of the work instruction
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }
        };

        template.initAndExecute();
    }

    // Receive scenario that dispatches and then drops at 331A04.A without any lift. It passes with
    // an empty job list, TEST0000001 in slot 331A04.A, the work execution at PUT_COMPLETE, and the
    // CHE IDLE.
    @Test
    public void testRMGRecvPdsJobListCorrectDropNoLiftWorkFlow() {
        // The same JVM-wide STANDALONE property as in the flip-delivery test; it is not cleared
        // here either.
        System.setProperty("com.talbero.ecn4.STANDALONE", "false");
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                prepareData(context);
                //prepare RMG
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

                //login

                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertDropContainerNoSlot(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>"
                        + "  <che CHID='720'>"
                        + "    <user AVAL='L' PGRM='CHE' LOGN='1234'>"
                        + "      <pool name='UNASSIGNED'/>"
                        + "    </user>"
                        + "  </che>"
                        + "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>"
                        + "  <che CHID='720'>"
                        + "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>"
                        + "  </che>"
                        + "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>"
                        + "  <che CHID='720'>"
                        + "    <joblist fromEQID='TEST0000001' size='1'/>"
                        + "  </che>"
                        + "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                // The variable is reassigned to the CHE-only request, which is then reused for the
                // three XPath checks below.
                inputMsg = "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='TIP']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }


            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>"
                        + "  <che CHID='720' action='A'>"
                        + "    <container EQID='TEST0000001'/>"
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                inputMsg = "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='TIP']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
            }

            // Drops at the planned destination with no lift before it. The NO_SLOT drop without a
            // lift yields "???", whereas naming 331A04.A here gives that slot and a PUT_COMPLETE
            // stage.
            private void assertDropContainerNoSlot(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>"
                        + "  <che CHID='720' action='D'>"
                        + "    <position PPOS='331A04.A' JPOS='CTR'/>"
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//joblist[@totalCnt='0']", inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.A", container.getLocSlot());
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                // PUT_COMPLETE is expected even though no lift took place in this flow.
                TestCase.assertEquals(WorkExecutionMoveStage.PUT_COMPLETE, workExecution.getMoveStageEnum());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }


            // Receive seed, using Long.valueOf and Character.valueOf for the same boxed values
            // other copies get through casts.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);

                //setup Pool
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "TIP", WORK_INSTRUCTION_KEY_HOLDER_1, "331A04.A", inContext);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                ContainerPosition position = container.getContainerPosition();
                TestCase.assertNotNull(position);
                DomainModelTestUtil.update(position, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, Character.valueOf('T')), inContext);

                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(wi1);

                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.name()), inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }

        };
        template.initAndExecute();
    }

  /**
   * <pre>
   *   Test Flow:
   *   <ul>
   *     <li>login</li>
   *     <li>become available</li>
   *     <li>list and dispatch the available job</li>
   *     <li>lift container without slot, twice</li>
   *     <li>drop container no slot</li>
   *   </ul>
   * </pre>
   */
  @Test
  public void testRMGRecvPdsJobListDoubleNoSlotLiftCorrectDropWorkFlow() {
    // The template follows the flow described above. The second lift is the step that sets this
    // test apart, and the final drop names 331A04.A.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        // prepareData seeds the receive move in the same way as the other receive tests.
        prepareData(context);
        WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

        // Send login message to cache
        assertLogin(context);
        // Send become available message to cache.
        assertBecomeAvailable(context);

        // Send job list message to cache
        assertJobList(context);

        // Send dispatch job message.
        assertDispatchJob(context);

        // Send LIFT message with position NO_SLOT
        assertPDSNoSlotLiftContainer(context);

        // Send a second LIFT message, expecting a 'Request Not Applicable' warning.
        assertExtraPDSNoSlotLiftContainer(context);

        // Send DROP message at 331A04.A
        assertDropContainerNoSlot(context);
      }

      /**
       * [2632 FORM_LOGIN] Login
       * <pre>{@code
       * <message type='2632' formId='FORM_LOGIN' MSID='8'>
       *   <che CHID='720'>
       *     <user AVAL='L' PGRM='CHE' LOGN='1234'>
       *       <pool name='UNASSIGNED'/>
       *     </user>
       *   </che>
       * </message>
       * }</pre>
       */
      private void assertLogin(final IEcn4Context inContext) throws Exception {
        // The literal is split after type='2632; the pieces join back into the same FORM_LOGIN
        // message every other login helper sends.
        final String inputMsg = "<message type='2632"
          + "' formId='FORM_LOGIN' MSID='8'>" +
          "  <che CHID='720'>" +
          "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
          "      <pool name='UNASSIGNED'/>" +
          "    </user>" +
          "  </che>" +
          "</message>";

        final Document outputMessage = sendRequest(inputMsg, inContext);

        TestCase.assertNotNull(outputMessage);
      }

      /**
       * [2632 FORM_UNAVAILABLE] Manually become available.
       * <message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>
       * <che CHID='720'>
       * <user AVAL='A' PGRM='CHE' LOGN='1234'/>
       * </che>
       * </message>
       */
      private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>"
          + "  <che CHID='720'>"
          + "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>"
          + "  </che>"
          + "</message>";

        final Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      /**
       * [2724] Request JOB LIST.
       * Assertions:
       * <ul>
       *   <li>[FORM_JOB_LIST] Response</li>
       *   <li>//container[@EQID='TEST0000001']</li>
       *   <li>//position[@PPOS='TIP']</li>
       *   <li>//position[@PPOS='331A04.A']</li>
       *   <li>Che job step state IDLE, che status WORKING</li>
       * </ul>
       *
       * <pre>{@code
       * <message type='2724' formId='FORM_IDLE' MSID='8'>
       *   <che CHID='720'>
       *     <joblist fromEQID='TEST0000001' size='1'/>
       *   </che>
       * </message>
       * }</pre>
       */
      private void assertJobList(final IEcn4Context inContext) throws Exception {
        // Split in the same way as the login literal; joined, it is the usual FORM_IDLE job list
        // request.
        final String inputMsg = "<message type='2724"
          + "' formId='FORM_IDLE' MSID='8'>" +
          "  <che CHID='720'>" +
          "    <joblist fromEQID='TEST0000001' size='1'/>" +
          "  </che>" +
          "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//position[@PPOS='TIP']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//position[@PPOS='331A04.A']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();
        TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
      }

      /**
       * [2630 FORM_JOB_LIST] Dispatch the container to the che.
       * <pre>{@code
       * <message type='2630' formId='FORM_JOB_LIST' MSID='8'>
       *   <che CHID='720' action='A'>
       *     <container EQID='TEST0000001'/>
       *   </che>
       * </message>
       * }</pre>
       * [FORM_DISPATCH] Response
       * Validates //work[@count='1'], the container TEST0000001 and the positions TIP and 331A04.A.
       */
      private void assertDispatchJob(final IEcn4Context inContext) throws Exception {
        // Split after type='2630; joined, it is the usual accept message for TEST0000001 with
        // action 'A'.
        final String inputMsg = "<message type='2630"
          + "' formId='FORM_JOB_LIST' MSID='8'>"
          + "  <che CHID='720' action='A'>"
          + "    <container EQID='TEST0000001'/>"
          + "  </che>"
          + "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//work[@count='1']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//position[@PPOS='TIP']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//position[@PPOS='331A04.A']", inContext);
      }


      /**
       * [2635 LIFT] Lift a container.
       * <pre>{@code
       * <message type='2635' MSID='8'>
       *   <che CHID='720' action='L'>
       *     <position PPOS='NO_SLOT' JPOS='CTR'/>
       *   </che>
       * </message>
       * }</pre>
       * [FORM_DISPATCH_LIFTED] Response
       */
      private void assertPDSNoSlotLiftContainer(final IEcn4Context inContext) throws Exception {
        // First NO_SLOT lift after dispatch, expected to produce FORM_DISPATCH_LIFTED as in the
        // other dispatched receive tests.
        final String inputMsg = "<message type='2635' MSID='8'>" +
          "  <che CHID='720' action='L'>" +
          "    <position PPOS='NO_SLOT' JPOS='CTR'/>" +
          "  </che>" +
          "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//position[@PPOS='TIP']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//position[@PPOS='331A04.A']", inContext);
      }

      /**
       * [2635 LIFT] Lift a container.
       *
       * <pre>{@code
       * <message type='2635' MSID='8'>
       *   <che CHID='720' action='L'>
       *     <position PPOS='NO_SLOT' JPOS='CTR'/>
       *   </che>
       * </message>
       * }</pre>
       * Validates:
       * <ul>
       * <li> Warning: Received action LIFT Unknown container for position NO_SLOT: Request Not Applicable</li>
       * <li> [FORM_DISPATCH_LIFTED] Response: /message[@formId='FORM_DISPATCH_LIFTED']</li>
       * <li> //container[@EQID='TEST0000001']</li>
       * <li> //position[@PPOS='TIP']</li>
       * <li> //position[@PPOS='331A04.A']</li>
       * <li> The che can still be found</li>
       * </ul>
       */
      private void assertExtraPDSNoSlotLiftContainer(final IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2635' MSID='8'>" +
          "  <che CHID='720' action='L'>" +
          "    <position PPOS='NO_SLOT' JPOS='CTR'/>" +
          "  </che>" +
          "</message>";

        // text()= requires the displayMsg text to equal this sentence exactly, so any difference
        // in wording, spacing or case in the reply fails the test.
        assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()='Warning: Received action LIFT Unknown container for position NO_SLOT: Request Not Applicable']", inContext);
        // After the warning, a CHE-only request must still show FORM_DISPATCH_LIFTED at the root,
        // so the repeated lift leaves the CHE on the lifted form.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//position[@PPOS='TIP']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//position[@PPOS='331A04.A']", inContext);

        // Only the CHE's existence is checked; its job step is not asserted after the rejected
        // lift.
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
      }


      /**
       * [2635 DROP] Drop container no slot TEST0000001
       * <pre>{@code
       * <message type='2635' MSID='8'>
       *   <che CHID='720' action='D'>
       *     <position PPOS='331A04.A' JPOS='CTR'/>
       *   </che>
       * </message>
       * }</pre>
       * [FORM_JOB_LIST] Response
       * Checks:
       * <ul>
       *   <li>[FORM_JOB_LIST] Response, //joblist[@totalCnt='0']</li>
       *   <li>Container LOC_SLOT is 331A04.A</li>
       *   <li>The work instruction still exists</li>
       *   <li>Che job step state in ECState: IDLE</li>
       * </ul>
       */
      private void assertDropContainerNoSlot(final IEcn4Context inContext) throws Exception {
        // Drops at 331A04.A. The extra lift before it must leave the result the same as in the
        // other receive tests with a correct drop.
        final String inputMsg = "<message type='2635' MSID='8'>" +
          "  <che CHID='720' action='D'>" +
          "    <position PPOS='331A04.A' JPOS='CTR'/>" +
          "  </che>" +
          "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//joblist[@totalCnt='0']", inContext);

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
        TestCase.assertNotNull(container);
        // The slot must be 331A04.A, the position named in the drop.
        TestCase.assertEquals("331A04.A", container.getLocSlot());

        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }

      // Receive seed. Pool, dispatch mode, zone, move, LOC_TYPE, move kind and prioritization
      // follow the shared order.
      private void prepareData(final IEcn4Context inContext) {
        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);
        final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pool);
        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

        // Use manual dispatch mode for the point of work.
        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pointOfWork);
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

        // Create a new CHE zone.
        DomainModelTestUtil.createNewCheZone(inContext);

        // Prepare the move of the container from TIP to 331A04.A.
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "TIP", WORK_INSTRUCTION_KEY_HOLDER_1, "331A04.A", inContext);

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
        TestCase.assertNotNull(container);

        // Set the location type of the container position to 'T'.
        ContainerPosition position = container.getContainerPosition();
        TestCase.assertNotNull(position);
        DomainModelTestUtil.update(position, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, Character.valueOf('T')), inContext);

        WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
        TestCase.assertNotNull(wi1);
        DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.name()), inContext);

        // Give the work instruction the prioritization value 'D'
        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
      }
    };
    template.initAndExecute();
  }

	// Delivery scenario in which TEST0000001, planned from 331A04.A to TIP, is dispatched, lifted
	// at 331A04.A and dropped back at 331A04.A. After that drop the reply is FORM_DISPATCH, the
	// slot stays 331A04.A and the CHE's job step is LADEN_TO_ROW.
	@Test
	public void testRMGDelvPdsJobListLiftDropSameSlotWorkFlow() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				prepareData(context);
				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
				assertLogin(context);

				assertBecomeAvailable(context);

				assertJobList(context);

				assertDispatchJob(context);

				assertPDSLiftContainer(context);

				// The drop names the slot just lifted from; the outcome differs from drops at the
				// target or at NO_SLOT.
				assertDropContainerSameSlot(context);
			}

			/**
			 * Login.
			 *
			 * @param inContext Execution Context
			 */
			private void assertLogin(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			/**
			 * Become available.
			 *
			 * @param inContext Execution Context
			 */
			private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			/**
			 * Assert job list and joblist. Zone has one job.
			 *
			 * @param inContext Execution Context
			 */
			private void assertJobList(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='TEST0000001' size='1'/>" +
						"  </che>" +
						"</message>";

				// The root form of the list reply must be FORM_JOB_LIST, although the planned move
				// now runs from 331A04.A to TIP.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);

				//Verify the Point of work
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='TIP']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='331A04.A']", inContext);


				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			/**
			 * Assert job dispatch job.
			 *
			 * @param inContext Execution Context
			 */
			private void assertDispatchJob(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";

				// The accept reply must be FORM_DISPATCH, as in the receive tests.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);

				//Verify the Point of work
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='TIP']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='331A04.A']", inContext);
			}

			/**
			 * Assert PDS lift container from work location.
			 *
			 * @param inContext Execution Context
			 */
			private void assertPDSLiftContainer(final IEcn4Context inContext) throws Exception {
				// Lifts at the delivery origin 331A04.A; the reply must be FORM_DISPATCH_LIFTED
				// with no confirm step.
				final String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='331A04.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);

				//Verify the Point of work
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='TIP']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='331A04.A']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
			}

			// Drop at the slot just lifted from. Unlike the drops that return to the job list, the
			// reply must be FORM_DISPATCH and the CHE must be LADEN_TO_ROW rather than IDLE. The
			// container's slot stays 331A04.A and the instruction still exists.
			private void assertDropContainerSameSlot(final IEcn4Context inContext) throws Exception {

				final String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='331A04.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(container);
				TestCase.assertEquals("331A04.A", container.getLocSlot());

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// LADEN_TO_ROW is required here, whereas the drops that return to FORM_JOB_LIST
				// expect IDLE.
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}


			// Delivery seed: the move is planned from 331A04.A to TIP, then the work instruction
			// gets MOVE_KIND DLVR and LOC_TYPE 'T', then the prioritization. No container position
			// is touched.
			private void prepareData(IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);

				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

				// Create the CHE zone needed for the test yard
				DomainModelTestUtil.createNewCheZone(inContext);

				// The starting slot and target are reversed compared with the receive seeds.
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "TIP", inContext);

				WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
				TestCase.assertNotNull(wi1);
				DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name()), inContext);
				DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'T'), inContext);
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);


			}

		};

		template.initAndExecute();
	}


  // Delivery scenario with no truck: dispatch, lift at 331A04.A, drop at NO_SLOT. The container
  // must end in TIP with the stage at PUT_COMPLETE, the fetch CHE must be 720, and the carry and
  // put CHE names must both be empty strings.
  @Test
  public void testRMGDelvPdsJobListLiftDropNoSlotWorkFlow() {
    // Same JVM-wide STANDALONE setting as in the other tests that set it; it stays set after this
    // test.
    System.setProperty("com.talbero.ecn4.STANDALONE", "false");

    // A local alias for the default configuration, passed unchanged to the template.
    final TestConfiguration testConfiguration = TestConfiguration.DEFAULT;
    final CacheTemplate engineTemplate = new CacheTemplate(testConfiguration) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
       final IEcn4Context context = inBootstrap.getContext();
       prepareData(context);
       WorkFlowTestUtil.prepareRMG(CHE_NATURAL_KEY, context);
       assertLogin(context);
       assertBecomeAvailable(context);
       assertJobList(context);
       assertDispatchJob(context);
       assertPDSLiftContainer(context);
       // The last step is the only one whose checks differ from the same-slot delivery test: it
       // names NO_SLOT instead of 331A04.A.
       assertDropContainerNoSlot(context);  
     }
      private void assertLogin(final IEcn4Context inContext) throws Exception {
      String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
              "  <che CHID='720'>" +
              "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
              "      <pool name='UNASSIGNED'/>" +
              "    </user>" +
              "  </che>" +
              "</message>";
      Document outputMessage = sendRequest(inputMsg, inContext);
      TestCase.assertNotNull(outputMessage);
    }

    private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception{
      String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
              "  <che CHID='720'>" +
              "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
              "  </che>" +
              "</message>";
      Document outputMessage = sendRequest(inputMsg, inContext);
      TestCase.assertNotNull(outputMessage);
    }

    private void assertJobList(final IEcn4Context inContext) throws Exception {
      String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
              "  <che CHID='720'>" +
              "    <joblist fromEQID='TEST0000001' size='1'/>" +
              "  </che>" +
              "</message>";
      assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

      assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
              "  <che CHID='720'/>" +
              "</message>", "//container[@EQID='TEST0000001']", inContext);
      assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
              "  <che CHID='720'/>" +
              "</message>", "//position[@PPOS='TIP']", inContext);
      assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
              "  <che CHID='720'/>" +
              "</message>", "//position[@PPOS='331A04.A']", inContext);

      final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
      TestCase.assertNotNull(che);
      final CheECState ecState = che.getECState();
      TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
      TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
    }

    private void assertDispatchJob(final IEcn4Context inContext) throws Exception {
      String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
              "  <che CHID='720' action='A'>" +
              "    <container EQID='TEST0000001'/>" +
              "  </che>" +
              "</message>";
      // Accept must answer FORM_DISPATCH; the single work entry and both positions are checked on
      // later requests.
      assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
      assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
              "  <che CHID='720'/>" +
              "</message>", "//work[@count='1']", inContext);
      assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
              "  <che CHID='720'/>" +
              "</message>", "//container[@EQID='TEST0000001']", inContext);
       assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
              "  <che CHID='720'/>" +
              "</message>", "//position[@PPOS='TIP']", inContext);
      assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
              "  <che CHID='720'/>" +
              "</message>", "//position[@PPOS='331A04.A']", inContext);

    }

    private void assertPDSLiftContainer(final IEcn4Context inContext) throws Exception {
      String inputMsg = "<message type='2635' MSID='8'>" +
                "  <che CHID='720' action='L'>" +
                "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
      // The lift at the origin must answer FORM_DISPATCH_LIFTED.
      assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

      assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
              "  <che CHID='720'/>" +
              "</message>", "//container[@EQID='TEST0000001']", inContext);
       assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
              "  <che CHID='720'/>" +
              "</message>", "//position[@PPOS='TIP']", inContext);
      assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
              "  <che CHID='720'/>" +
              "</message>", "//position[@PPOS='331A04.A']", inContext);

      final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
      TestCase.assertNotNull(che);
    }
    // Drop at NO_SLOT after lifting at the origin. The container must now be in TIP, the delivery
    // target, with the execution at PUT_COMPLETE and the CHE IDLE.
    private void assertDropContainerNoSlot(final IEcn4Context inContext) throws Exception {
      String inputMsg = "<message type='2635' MSID='8'>" +
              "  <che CHID='720' action='D'>" +
              "    <position PPOS='NO_SLOT' JPOS='CTR'/>" +
              "  </che>" +
              "</message>";
      // The RMG returns to FORM_JOB_LIST after this drop.
      assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

     final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
      TestCase.assertNotNull(container);
      // The slot must equal "TIP", the second position given to prepareMove in this test's seed.
      TestCase.assertEquals("TIP", container.getLocSlot());

      final WorkInstruction  workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
      TestCase.assertNotNull(workInstruction);
      final WorkExecution workExecution = workInstruction.getWorkExecution();
      TestCase.assertEquals(WorkExecutionMoveStage.PUT_COMPLETE, workExecution.getMoveStageEnum());

      final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
      TestCase.assertNotNull(che);
      TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

      // Only the fetch CHE is recorded as 720. Carry and put are asserted as empty strings,
      // whereas in the truck variant they are 721 and 720.
      final String fetchCheName = workExecution.getFetchCheName();
      TestCase.assertEquals("720", fetchCheName);
      final String carryCheName = workExecution.getCarryCheName();
      TestCase.assertEquals("", carryCheName);
      final String putCheName = workExecution.getPutCheName();
      TestCase.assertEquals("", putCheName);

    }

      // Delivery seed with the boxed values spelled out; otherwise it matches the other delivery
      // prepareData copies.
      private void prepareData(final IEcn4Context inContext) {
      // Move CHE 720 into the UNASSIGNED pool.
      final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
      TestCase.assertNotNull(che);
      final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
      TestCase.assertNotNull(pool);
      DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

      final PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
      TestCase.assertNotNull(pointOfWork);
      DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);
      DomainModelTestUtil.createNewCheZone(inContext);

      // Delivery move of the container from 331A04.A to TIP.
      WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "TIP", inContext);
      final WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
      TestCase.assertNotNull(wi1);
      DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND
              , WorkInstructionMoveKind.DLVR.name()), inContext);
      DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE
              , Character.valueOf('T')), inContext);

      WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);

    }




    };
    engineTemplate.initAndExecute();

  }

    // Delivery scenario in which no job is selected. After the job list, 720 lifts at 331A04.A
    // directly and then drops at NO_SLOT. The lift must yield FORM_DISPATCH_LIFTED with no
    // confirmation, and the drop must leave the container in TIP with the CHE IDLE.
    @Test
    public void testRMGDelvPdsJobListNoJobSelectedLiftDropNoSlotWorkFlow() {
        new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                // The lift follows the job list directly; this scenario has no dispatch step.
                assertPDSLiftContainer(context);
                assertDropContainerNoSlot(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                "      <pool name='UNASSIGNED'/>" +
                                "    </user>" +
                                "  </che>" +
                                "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                                "  </che>" +
                                "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <joblist fromEQID='TEST0000001' size='1'/>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='TIP']", inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='331A04.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);

                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            // Lifting at the named origin slot instead of NO_SLOT is expected to give
            // FORM_DISPATCH_LIFTED without a prior dispatch.
            private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2635' MSID='8'>" +
                                "  <che CHID='720' action='L'>" +
                                "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='TIP']", inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='331A04.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
            }

            // Same NO_SLOT drop as in the dispatched delivery test. Slot TIP and IDLE are
            // expected, but neither the stage nor the CHE names are checked here.
            private void assertDropContainerNoSlot(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2635' MSID='8'>" +
                                "  <che CHID='720' action='D'>" +
                                "    <position PPOS='NO_SLOT' JPOS='CTR'/>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // The slot must equal TIP, the delivery target, as in the dispatched variant.
                TestCase.assertEquals("TIP", container.getLocSlot());

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"),
                        inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);

                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);
                // Delivery move planned from 331A04.A to TIP, as in the other delivery seeds.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "TIP", inContext);
                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(wi1);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name()), inContext);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'T'), inContext);

                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }

        }.initAndExecute();
    }


    // Delivery scenario with dispatch, a NO_SLOT lift that must be confirmed, and a drop back at
    // 331A04.A. Unlike the dispatched receive tests, the NO_SLOT lift here yields
    // FORM_CONFIRM_CONTAINER even after dispatch. The same-slot drop then gives FORM_DISPATCH and
    // LADEN_TO_ROW.
    @Test
    public void testRMGDelvPdsJobListNoSlotLiftDropSameSlotWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // The this. prefix calls this anonymous class's own prepareData, the same method
                // an unqualified call would reach.
                this.prepareData(context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertPDSNoSlotLiftContainer(context);
                // Confirmation follows the lift, because in this delivery flow the NO_SLOT lift
                // leaves the CHE on FORM_CONFIRM_CONTAINER.
                assertConfirmContainer(context);
                assertDropContainerSameSlot(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='TIP']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='TIP']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
            }

            // NO_SLOT lift after dispatch, expected to answer FORM_CONFIRM_CONTAINER. The later
            // CHE-only requests must still show TEST0000001, TIP and 331A04.A.
            private void assertPDSNoSlotLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='NO_SLOT' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='TIP']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
            }

            // Confirming TEST0000001 must move the CHE to FORM_DISPATCH_LIFTED, showing the
            // container and TIP.
            private void assertConfirmContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720' >" +
                        "    <container EQID='TEST0000001' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='TIP']", inContext);
            }

            // Same-slot drop at 331A04.A: FORM_DISPATCH, slot unchanged and LADEN_TO_ROW, the same
            // result as when the lift named the slot directly.
            private void assertDropContainerSameSlot(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.A", container.getLocSlot());
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // LADEN_TO_ROW is required after a same-slot drop that follows a lift.
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);
                DomainModelTestUtil.createNewCheZone(inContext);
                // Delivery seed, with the move planned from 331A04.A to TIP.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "TIP", inContext);
                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(wi1);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name()), inContext);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'T'), inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }
        };
        template.initAndExecute();
    }

  // Delivery scenario with an extra lift. After dispatch and a lift at 331A04.A, a second lift at
  // NO_SLOT must be answered with a warning while the CHE stays on FORM_DISPATCH_LIFTED. The
  // same-slot drop then gives FORM_DISPATCH and LADEN_TO_ROW.
  @Test
  public void testRMGDelvPdsJobListExtraNoSlotLiftDropSameSlotWorkFlow() {
    new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        prepareData(context);

        WorkFlowTestUtil.prepareRMG(CHE_NATURAL_KEY, context);

        assertLogin(context);
        assertBecomeAvailable(context);
        assertJobList(context);
        assertDispatchJob(context);
        assertPDSLiftContainer(context);
        // The NO_SLOT lift is sent while TEST0000001 is already lifted.
        assertPDSNoSlotLiftContainer(context);
        assertDropContainerSameSlot(context);
      }

      private void assertLogin(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                          "  <che CHID='720'>" +
                          "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                          "      <pool name='UNASSIGNED'/>" +
                          "    </user>" +
                          "  </che>" +
                          "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                          "  <che CHID='720'>" +
                          "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                          "  </che>" +
                          "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      private void assertJobList(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                          "  <che CHID='720'>" +
                          "    <joblist fromEQID='TEST0000001' size='1'/>" +
                          "  </che>" +
                          "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        // The variable is reused for the CHE-only request from here on.
        inputMsg = "<message type='2609'  MSID='8'>" +
                   "  <che CHID='720'/>" +
                   "</message>";
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='TIP']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();
        TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
      }

      private void assertDispatchJob(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                          "  <che CHID='720' action='A'>" +
                          "    <container EQID='TEST0000001'/>" +
                          "  </che>" +
                          "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

        inputMsg = "<message type='2609'  MSID='8'>" +
                   "  <che CHID='720'/>" +
                   "</message>";
        //assert work count 1
        assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);

        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='TIP']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
      }

      private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
                          "  <che CHID='720' action='L'>" +
                          "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                          "  </che>" +
                          "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

        inputMsg = "<message type='2609'  MSID='8'>" +
                   "  <che CHID='720'/>" +
                   "</message>";

        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='TIP']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);
      }

      // The second lift, sent while a container is already lifted. Its reply must carry the
      // warning displayMsg rather than a new form.
      private void assertPDSNoSlotLiftContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
                          "  <che CHID='720' action='L'>" +
                          "    <position PPOS='NO_SLOT' JPOS='CTR'/>" +
                          "  </che>" +
                          "</message>";
        // The three literals join, with their trailing spaces, into the exact warning sentence,
        // and text()= requires an exact match.
        assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()='Warning: Received action LIFT " +
                                                     "Unknown container for position NO_SLOT: " +
                                                     "Request Not Applicable']", inContext);

        inputMsg = "<message type='2609'  MSID='8'>" +
                   "  <che CHID='720'/>" +
                   "</message>";
        // The warned lift must leave FORM_DISPATCH_LIFTED as the root form of later replies.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='TIP']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
      }

      // Same-slot drop after the warned lift: FORM_DISPATCH, slot 331A04.A, LADEN_TO_ROW.
      private void assertDropContainerSameSlot(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
                          "  <che CHID='720' action='D'>" +
                          "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                          "  </che>" +
                          "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
        TestCase.assertNotNull(container);
        TestCase.assertEquals("331A04.A", container.getLocSlot());

        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);

        // The job step must be LADEN_TO_ROW, as in the delivery test without the extra lift.
        TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
      }

      private void prepareData(IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);
        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pool);
        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pointOfWork);
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);

        DomainModelTestUtil.createNewCheZone(inContext);

        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "TIP", inContext);

        WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
        TestCase.assertNotNull(wi1);
        DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name()), inContext);
        DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, Character.valueOf('T')), inContext);
        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
      }
    }.initAndExecute();
  }

    // Delivery scenario with dispatch and a drop at 331A04.A, with no lift at all. In contrast to
    // the same-slot drop after a lift, the reply must be FORM_JOB_LIST and the CHE IDLE; the
    // container stays in 331A04.A.
    @Test
    public void testRMGDelvPdsJobListNoLiftDropSameSlotWorkFlow() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                prepareData(context);

                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                // The drop follows dispatch directly, with no lift step.
                assertDropContainerSameSlot(context);

            }

            private void assertLogin(final IEcn4Context inContext) throws Exception {
                // Declared first and assigned below; the message itself matches the other login
                // helpers.
                String inputMsg;
                Document outputMessage;
                inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
                String inputMsg;
                Document outputMessage;
                inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertJobList(final IEcn4Context inContext) throws Exception {
                String inputMsg;
                inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>", "//position[@PPOS='TIP']", inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>", "//position[@PPOS='331A04.A']", inContext);
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                final CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(final IEcn4Context inContext) throws Exception {
                String inputMsg;
                inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='TIP']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
            }

            // No lift came before this drop, so the expected result differs from the lifted
            // same-slot drops: FORM_JOB_LIST instead of FORM_DISPATCH, and IDLE instead of
            // LADEN_TO_ROW.
            private void assertDropContainerSameSlot(final IEcn4Context inContext) throws Exception {
                String inputMsg;
                inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // The container must still be in 331A04.A, where the drop was reported.
                TestCase.assertEquals("331A04.A", container.getLocSlot());
                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            private void prepareData(final IEcn4Context inContext) {
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                final PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);
                DomainModelTestUtil.createNewCheZone(inContext);

                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "TIP", inContext);
                final WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(wi1);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name()), inContext);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'T'), inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }
        };
        template.initAndExecute();
    }

    // Delivery scenario without dispatch: 720 lifts at 331A04.A straight from the job list and
    // then drops back at 331A04.A. The expected result matches the dispatched version:
    // FORM_DISPATCH, slot 331A04.A, LADEN_TO_ROW.
    @Test
    public void testRMGDelvPdsJobListNoJobSelectedLiftDropSameSlotWorkFlow() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                prepareData(context);

                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                // The lift follows the job list directly; no dispatch step is called.
                assertPDSLiftContainer(context);
                assertDropContainerSameSlot(context);

            }

            private void assertLogin(final IEcn4Context inContext) throws Exception {
                String inputMsg;
                Document outputMessage;
                inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
                String inputMsg;
                Document outputMessage;
                inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertJobList(final IEcn4Context inContext) throws Exception {
                String inputMsg;
                inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>", "//position[@PPOS='TIP']", inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>", "//position[@PPOS='331A04.A']", inContext);
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                final CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            // Lift at the origin with no dispatched job; FORM_DISPATCH_LIFTED is expected
            // directly.
            private void assertPDSLiftContainer(final IEcn4Context inContext) throws Exception {
                String inputMsg;
                inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='TIP']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            // Same-slot drop, with the same checks as the dispatched delivery scenario.
            private void assertDropContainerSameSlot(final IEcn4Context inContext) throws Exception {
                String inputMsg;
                inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.A", container.getLocSlot());
                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // LADEN_TO_ROW is expected even though no job was explicitly accepted in this
                // flow.
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void prepareData(final IEcn4Context inContext) {
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                final PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);
                DomainModelTestUtil.createNewCheZone(inContext);

                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "TIP", inContext);
                final WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(wi1);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name()), inContext);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'T'), inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }
        };
        template.initAndExecute();
    }

    // Delivery scenario with a rehandle. Besides TEST0000001 from 331A04.A to TIP, a second
    // instruction moves TEST0000002 from 331A04.B to 331A02.A with its container key fields set to
    // 0L. Accepting TEST0000001 leads to FORM_AUTO_REHANDLE for TEST0000002. Lifting and dropping
    // that container at 331A04.B keeps FORM_AUTO_REHANDLE, leaves it in 331A04.B, and puts the CHE
    // in LADEN_TO_ROW.
    @Test
    public void testRMGDelvPdsJobListRehandleLiftDropSameSlotWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                //Prepare Data
                prepareData(context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                //Login
                assertLogin(context);
                //Show up
                assertBecomeAvailable(context);
                //get job list
                assertJobList(context);
                //accept job
                assertDispatchJob(context);
                //Pick Container
                assertPDSLiftContainer(context);
                //Drop Container
                assertDropContainerSameSlot(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                final Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                final Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                // The CHE-only request is written on one line here; its content matches the
                // multi-line versions elsewhere.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='TIP']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04.A']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                // Accepting TEST0000001 must produce FORM_AUTO_REHANDLE, and the work shown is
                // TEST0000002 at 331A04.B rather than the accepted container.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04.B']", inContext);
            }

            // The lift names 331A04.B, the rehandle container's slot, and the CHE must stay on
            // FORM_AUTO_REHANDLE with the same single work entry.
            private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.B' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04.B']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            // Dropping at 331A04.B, where the rehandle container was lifted, keeps
            // FORM_AUTO_REHANDLE. TEST0000002 must be in 331A04.B and the CHE in LADEN_TO_ROW.
            private void assertDropContainerSameSlot(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='331A04.B' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04.B']", inContext);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
                TestCase.assertNotNull(container);
                // The slot of the second container, TEST0000002, is checked here, not that of
                // TEST0000001.
                TestCase.assertEquals("331A04.B", container.getLocSlot());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void prepareData(IEcn4Context inContext) {
                //Assign the CHE to UNASSIGN pool
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                //Prepare the pow. Make the pow dispatch mode as MANUAL
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);
                //Create the CHE zone
                DomainModelTestUtil.createNewCheZone(inContext);
                //Prepare the work instructions
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "TIP", inContext);
                // The second move must be prepared before its key fields can be updated through
                // WORK_INSTRUCTION_KEY_HOLDER_2 on the next lines.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "331A04.B", WORK_INSTRUCTION_KEY_HOLDER_2, "331A02.A", inContext);
                //Change this work instruction as a Rehandle
                DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), inContext);
                // CONTAINER_GKEY and CONTAINER_PKEY are each set to 0L as Long values in separate
                // single-entry updates. TEST0000002 itself remains at 331A04.B, where the dispatch
                // reply later finds it.
                DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), inContext);
                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(wi1);
                //Change this work instruction as a DLVR work Instruction
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name()), inContext);
                // LOC_TYPE and MOVE_KIND are written to the first instruction only; the rehandle
                // instruction receives no such updates.
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'T'), inContext);
                //Change the priority to 'D'
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }
        };
        template.initAndExecute();
    }

	// Rehandle delivery without dispatch. 720 lifts at 331A04.B from the job list, gets
	// FORM_REHANDLE, drops TEST0000002 at its target 331A02.A and is back on FORM_JOB_LIST. It
	// then lifts TEST0000001 at 331A04.A and drops at NO_SLOT, which leaves the container in TIP
	// and the CHE IDLE.
	@Test
	public void testRMGDelvPdsJobListNoJobSelectedRehandleLiftDropCorrectSlotWorkFlow() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepareData(context);
				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				// The rehandle lift comes straight after the job list, with no accept step.
				assertPDSLiftRehandle(context);
				// The rehandle drop must come before the lift at 331A04.A, because that lift
				// starts from the job list the drop returned to.
				assertDropContainerCorrectSlot(context);
				assertPDSLiftContainer(context);
				assertDropContainerNoSlot(context);
			}

			private void assertLogin(final IEcn4Context inContext) throws Exception {
				// Inside a double-quoted Java literal, \' is a plain apostrophe, so this is the
				// same message as the other login helpers.
				String inputMsg = "<message type=\'2632\' formId=\'FORM_LOGIN\' MSID=\'8\'>" +
						"  <che CHID=\'720\'>" +
						"    <user AVAL=\'L\' PGRM=\'CHE\' LOGN=\'1234\'>" +
						"      <pool name=\'UNASSIGNED\'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type=\'2632\' formId=\'FORM_UNAVAILABLE\' MSID=\'8\'>" +
						"  <che CHID=\'720\'>" +
						"    <user AVAL=\'A\' PGRM=\'CHE\' LOGN=\'1234\'/>" +
						"  </che>" +
						"</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void assertJobList(final IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type=\'2724\' formId=\'FORM_IDLE\' MSID=\'8\'>" +
						"  <che CHID=\'720\'>" +
						"    <joblist fromEQID=\'TEST0000001\' size=\'1\'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_JOB_LIST']", inContext);

				assertMessageRequestResponseXPath("<message type=\'2609\'  MSID=\'8\'>" +
						"  <che CHID=\'720\'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);

				assertMessageRequestResponseXPath("<message type=\'2609\'  MSID=\'8\'>" +
						"  <che CHID=\'720\'/>" +
						"</message>", "//position[@PPOS='TIP']", inContext);

                assertMessageRequestResponseXPath("<message type=\'2609\'  MSID=\'8\'>" +
                        "  <che CHID=\'720\'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			private void assertDispatchJob(final IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type=\'2630\' formId=\'FORM_JOB_LIST\' MSID=\'8\'>" +
						"  <che CHID=\'720\' action=\'A\'>" +
						"    <container EQID=\'TEST0000001\'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_AUTO_REHANDLE']", inContext);

				assertMessageRequestResponseXPath("<message type=\'2609\'  MSID=\'8\'>" +
						"  <che CHID=\'720\'/>" +
						"</message>", "//work[@count='1']", inContext);

				assertMessageRequestResponseXPath("<message type=\'2609\'  MSID=\'8\'>" +
						"  <che CHID=\'720\'/>" +
						"</message>", "//container[@EQID='TEST0000002']", inContext);

				assertMessageRequestResponseXPath("<message type=\'2609\'  MSID=\'8\'>" +
						"  <che CHID=\'720\'/>" +
						"</message>", "//position[@PPOS='331A04.B']", inContext);
			}

			// Lifting at 331A04.B with no dispatched job gives FORM_REHANDLE, not the
			// FORM_AUTO_REHANDLE seen when the job was accepted first. The work entry still shows
			// TEST0000002 at 331A04.B.
			private void assertPDSLiftRehandle(final IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type=\'2635\' MSID=\'8\'>" +
					      "  <che CHID=\'720\' action=\'L\'>" +
					      "    <position PPOS=\'331A04.B\' JPOS=\'CTR\'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_REHANDLE']", inContext);

				assertMessageRequestResponseXPath("<message type=\'2609\'  MSID=\'8\'>" +
						"  <che CHID=\'720\'/>" +
						"</message>", "//work[@count='1']", inContext);

				assertMessageRequestResponseXPath("<message type=\'2609\'  MSID=\'8\'>" +
						"  <che CHID=\'720\'/>" +
						"</message>", "//container[@EQID='TEST0000002']", inContext);

				assertMessageRequestResponseXPath("<message type=\'2609\'  MSID=\'8\'>" +
						"  <che CHID=\'720\'/>" +
						"</message>", "//position[@PPOS='331A04.B']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
			}

			// Lift at 331A04.A after the rehandle is done; FORM_DISPATCH_LIFTED with TEST0000001
			// and TIP is expected.
			private void assertPDSLiftContainer(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type=\'2635\' MSID=\'8\'>" +
                        "  <che CHID=\'720\' action=\'L\'>" +
                        "    <position PPOS=\'331A04.A\' JPOS=\'CTR\'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

				assertMessageRequestResponseXPath("<message type=\'2609\'  MSID=\'8\'>" +
						"  <che CHID=\'720\'/>" +
						"</message>", "//work[@count='1']", inContext);

				assertMessageRequestResponseXPath("<message type=\'2609\'  MSID=\'8\'>" +
						"  <che CHID=\'720\'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);

				assertMessageRequestResponseXPath("<message type=\'2609\'  MSID=\'8\'>" +
						"  <che CHID=\'720\'/>" +
						"</message>", "//position[@PPOS='TIP']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
			}

			// Drops TEST0000002 at 331A02.A, its planned target. With no dispatched job this
			// returns FORM_JOB_LIST, and the list still shows TEST0000001 with TIP and 331A04.A.
			// TEST0000002 must be in 331A02.A and the CHE IDLE.
			private void assertDropContainerCorrectSlot(final IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type=\'2635\' MSID=\'8\'>" +
						"  <che CHID=\'720\' action=\'D\'>" +
						"    <position PPOS=\'331A02.A\' JPOS=\'CTR\'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_JOB_LIST']", inContext);

				assertMessageRequestResponseXPath("<message type=\'2609\'  MSID=\'8\'>" +
						"  <che CHID=\'720\'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);

				assertMessageRequestResponseXPath("<message type=\'2609\'  MSID=\'8\'>" +
						"  <che CHID=\'720\'/>" +
						"</message>", "//position[@PPOS='TIP']", inContext);

				assertMessageRequestResponseXPath("<message type=\'2609\'  MSID=\'8\'>" +
						"  <che CHID=\'720\'/>" +
						"</message>", "//position[@PPOS='331A04.A']", inContext);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2 , inContext);
				TestCase.assertNotNull(container);
				// The rehandle container must be in its target slot 331A02.A after this drop.
				TestCase.assertEquals("331A02.A",container.getLocSlot());

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}

			// Final NO_SLOT drop of TEST0000001; the container must end in TIP with the CHE IDLE.
			private void assertDropContainerNoSlot(final IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type=\'2635\' MSID=\'8\'>" +
						"  <che CHID=\'720\' action=\'D\'>" +
						"    <position PPOS=\'NO_SLOT\' JPOS=\'CTR\'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1 , inContext);
				TestCase.assertNotNull(container);
				TestCase.assertEquals("TIP",container.getLocSlot());

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}

			// Rehandle seed. Both moves are prepared, the second instruction's container keys are
			// set to 0L through its holder, and only the first instruction gets DLVR, LOC_TYPE 'T'
			// and prioritization 'D'.
			private void prepareData(IEcn4Context inContext){
				Che che  = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);
				DomainModelTestUtil.update(che,
						Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				DomainModelTestUtil.update(pointOfWork,
						Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);
				DomainModelTestUtil.createNewCheZone(inContext);

				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "TIP", inContext);
				// The second move must exist before the two updates through
				// WORK_INSTRUCTION_KEY_HOLDER_2 that follow.
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "331A04.B", WORK_INSTRUCTION_KEY_HOLDER_2, "331A02.A", inContext);
				DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_2,
						Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), inContext);
				DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_2,
						Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), inContext);
				WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
				TestCase.assertNotNull(wi1);
				DomainModelTestUtil.update(wi1,
						Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name()), inContext);
				DomainModelTestUtil.update(wi1,
						Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, Character.valueOf('T')), inContext);

				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
			}
		};
		template.initAndExecute();
	}

    // Rehandle delivery with dispatch. Accepting TEST0000001 gives FORM_AUTO_REHANDLE, lifting at
    // 331A04.B keeps it, and dropping at 331A02.A returns FORM_DISPATCH for TEST0000001 with the
    // CHE in LADEN_TO_ROW. Lifting at 331A04.A and dropping at NO_SLOT then ends with TEST0000001
    // in TIP and the CHE IDLE.
    @Test
    public void testRMGDelvPdsJobListRehandleLiftDropCorrectSlotWorkFlow() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                prepareData(context);

                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertPDSLiftRehandle(context);
                // With a dispatched job, the rehandle drop leads to FORM_DISPATCH for the original
                // container, so the lift at 331A04.A comes next with no second accept.
                assertDropContainerCorrectSlot(context);
                assertPDSLiftContainer(context);
                assertDropContainerNoSlot(context);
            }

            private void assertLogin(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                final Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                final Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertJobList(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                // now validate the status
                final String statusMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                // statusMsg is the CHE-only request, reused for each XPath in this helper.
                assertMessageRequestResponseXPath(statusMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(statusMsg, "//position[@PPOS='TIP']", inContext);
                assertMessageRequestResponseXPath(statusMsg, "//position[@PPOS='331A04.A']", inContext);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                final CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                // Accepting TEST0000001 must answer FORM_AUTO_REHANDLE, which moves the rehandle
                // container into focus.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                // now validate the status
                final String statusMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(statusMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(statusMsg, "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath(statusMsg, "//position[@PPOS='331A04.B']", inContext);
            }

            // lift the rehandle container from slot 331A04.B
            private void assertPDSLiftRehandle(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.B' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                // With a dispatched job, lifting the rehandle container keeps FORM_AUTO_REHANDLE,
                // whereas the no-dispatch variant gets FORM_REHANDLE.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

                // now validate the status
                final String statusMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                // work count 1
                assertMessageRequestResponseXPath(statusMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(statusMsg, "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath(statusMsg, "//position[@PPOS='331A04.B']", inContext);
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            private void assertPDSLiftContainer(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                // After the rehandle, lifting TEST0000001 at its origin must answer
                // FORM_DISPATCH_LIFTED with one work entry and TIP shown.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                // now validate the status
                final String statusMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                // work count 1
                assertMessageRequestResponseXPath(statusMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(statusMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(statusMsg, "//position[@PPOS='TIP']", inContext);
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            // Dropping TEST0000002 at 331A02.A with a dispatched job returns FORM_DISPATCH for
            // TEST0000001 at TIP, unlike the job list the no-dispatch variant returns. TEST0000002
            // must be in 331A02.A and the CHE in LADEN_TO_ROW.
            private void assertDropContainerCorrectSlot(final IEcn4Context inContext) throws Exception {
                // drop container
                final String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='331A02.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                // now validate the status
                final String statusMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(statusMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(statusMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(statusMsg, "//position[@PPOS='TIP']", inContext);
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A02.A", container.getLocSlot());

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // LADEN_TO_ROW is required here, whereas the no-dispatch variant expects IDLE
                // after the same drop.
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            /**
             * setup:
             * - the rehandle container from 331A04.B (no container assigned to its work instruction) was dropped in 331A02.A
             * - the delivery container was lifted out of 331A04.A (move kind = DLVR)
             * <p/>
             * result: drop in NO_SLOT
             * expected: back to the job list, the container stays at TIP and the CHE is idle
             */
            private void assertDropContainerNoSlot(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='NO_SLOT' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                // Only the slot and the job step are checked; the work execution stage is not
                // asserted in this helper.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("TIP", container.getLocSlot());
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            private void prepareData(final IEcn4Context inContext) {
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                final PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);
                DomainModelTestUtil.createNewCheZone(inContext);
                // a delivery from 331A04.A, plus a move from 331A04.B whose work instruction has no container
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "TIP", inContext);
                // TEST0000002's move to 331A02.A gives the rehandle drop its target slot.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "331A04.B", WORK_INSTRUCTION_KEY_HOLDER_2, "331A02.A", inContext);
                DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), inContext);
                DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), inContext);
                final WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(wi1);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name()), inContext);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'T'), inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }
        }.initAndExecute();
    }

    //Container TEST0000001 order on --> DLVR (PDS)
    @Test()
    public void testRMGDelvPdsJobListRehandleExtraLiftDropSameSlotWorkFlow() {
        // Rehandle delivery with an extra lift. After the accept and a lift at 331A04.B, a NO_SLOT
        // lift must produce a displayMsg asking to confirm the container, with
        // FORM_CONFIRM_CONTAINER as the form. A drop at 331A04.B then returns FORM_AUTO_REHANDLE,
        // leaves TEST0000002 in 331A04.B, and puts the CHE in LADEN_TO_ROW.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertPDSLiftContainer(context);
                // The NO_SLOT lift comes after the rehandle container is lifted, and no
                // confirmation is sent before the drop.
                assertPDSNoSlotLiftContainer(context);
                assertDropContainerSameSlot(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='TIP']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                // Accept must answer FORM_AUTO_REHANDLE and show TEST0000002 at 331A04.B as the
                // single work entry.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.B']", inContext);
            }

            // Lifts at 331A04.B, the rehandle slot, and expects FORM_AUTO_REHANDLE with one work
            // entry.
            private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.B' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.B']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            // This NO_SLOT lift behaves differently from the one in the delivery extra-lift test.
            // Instead of a warning, the reply's displayMsg must contain 'Please confirm container
            // to be lifted', and the next CHE-only request must show FORM_CONFIRM_CONTAINER.
            private void assertPDSNoSlotLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='NO_SLOT' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                // contains() accepts any displayMsg text that includes the phrase, so surrounding
                // wording may vary.
                assertMessageRequestResponseXPath(inputMsg,
                        "//displayMsg[contains(., 'Please confirm container to be lifted')]",
                        inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
            }

            // Dropping at 331A04.B from the confirm form still returns FORM_AUTO_REHANDLE, with
            // TEST0000002 in 331A04.B and the CHE in LADEN_TO_ROW.
            private void assertDropContainerSameSlot(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='331A04.B' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.B']", inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
                TestCase.assertNotNull(container);
                // The rehandle container must be in the slot named by the drop, 331A04.B.
                TestCase.assertEquals("331A04.B", container.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long)PowDispatchMode.MANUAL.ordinal()), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "TIP", inContext);
                // The second move is prepared before its key fields are changed through the holder
                // on the next lines.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "331A04.B", WORK_INSTRUCTION_KEY_HOLDER_2, "331A02.A", inContext);
                // detach the container from the second work instruction
                DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), inContext);
                DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), inContext);
                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(wi1);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name()), inContext);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'T'), inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }
        };

        template.initAndExecute();
    }

	// Rehandle delivery with an accept and a drop at 331A04.B, with no lift at all. The reply
	// stays FORM_AUTO_REHANDLE with TEST0000002 at 331A04.B, and the CHE must be in LADEN_TO_ROW.
	@Test
	public void testRMGDelvPdsJobListRehandleNoLiftDropSameSlotWorkFlow() {
		// prepare cache config
		CacheTemplate template = new CacheTemplate( TestConfiguration.DEFAULT ) {
			@Override
			protected void execute( @NotNull Ecn4Bootstrap inBootstrap ) throws Exception {
				// test flow
				IEcn4Context context = inBootstrap.getContext();
				prepareData( context );

				WorkFlowTestUtil.prepareRMG( CHE_NATURAL_KEY, context );

				assertLogin( context );
				assertBecomeAvailable( context );

				assertJobList( context );
				assertDispatchJob( context );
				// The drop follows the accept directly; nothing is lifted first.
				assertDropContainerSameSlot( context );
			}

			private void assertLogin( IEcn4Context inContext ) throws Exception {
				// The empty leading literal and the trailing // comments leave the string
				// unchanged; it is the usual FORM_LOGIN message.
				final String inputMsg = "" //
				                        + "<message type='2632' formId='FORM_LOGIN' MSID='8'>" //
				                        + "  <che CHID='720'>" //
				                        + "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" //
				                        + "      <pool name='UNASSIGNED'/>" //
				                        + "    </user>" //
				                        + "  </che>" //
				                        + "</message>";
				final Document outputMessage = sendRequest( inputMsg, inContext );

				TestCase.assertNotNull( outputMessage );
			}

			private void assertBecomeAvailable( IEcn4Context inContext ) throws Exception {
				final String inputMsg = "" //
				                        + "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" //
				                        + "  <che CHID='720'>" //
				                        + "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" //
				                        + "  </che>" //
				                        + "</message>";
				final Document outputMessage = sendRequest( inputMsg, inContext );

				TestCase.assertNotNull( outputMessage );
			}

			private void assertJobList( IEcn4Context inContext ) throws Exception {
				final String inputMsg = "" //
				                        + "<message type='2724' formId='FORM_IDLE' MSID='8'>" //
				                        + "  <che CHID='720'>" //
				                        + "    <joblist fromEQID='TEST0000001' size='1'/>" //
				                        + "  </che>" //
				                        + "</message>";

				assertMessageRequestResponseXPath( inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext );

				assertMessageRequestResponseXPath( "<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext );

				assertMessageRequestResponseXPath( "<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='TIP']", inContext );
				assertMessageRequestResponseXPath( "<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04.A']", inContext );

				// Check the CHE in the domain

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get( "720" ), inContext );
				TestCase.assertNotNull( che );

				CheECState ecState = che.getECState();
				TestCase.assertEquals( JobStepStatus.IDLE, ecState.getJobStepStateEnum() );
				TestCase.assertEquals( CheStatus.WORKING, ecState.getCheStatusEnum() );
			}

			private void assertDispatchJob( IEcn4Context inContext ) throws Exception {
				final String inputMsg = "" //
				                        + "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" //
				                        + "  <che CHID='720' action='A'>" //
				                        + "    <container EQID='TEST0000001'/>" //
				                        + "  </che>" //
				                        + "</message>";

				// Accept must answer FORM_AUTO_REHANDLE even though this seed writes no MOVE_KIND
				// for the first instruction.
				assertMessageRequestResponseXPath( inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext );

				assertMessageRequestResponseXPath( "<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext );
				assertMessageRequestResponseXPath( "<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000002']", inContext );
				assertMessageRequestResponseXPath( "<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04.B']", inContext );
			}

			// In the non-rehandle scenario, a same-slot drop without a lift returns FORM_JOB_LIST
			// and IDLE. With the rehandle pending here, the reply is FORM_AUTO_REHANDLE and the
			// job step is LADEN_TO_ROW.
			private void assertDropContainerSameSlot( IEcn4Context inContext ) throws Exception {
				final String inputMsg = "" //
				                        + "<message type='2635' MSID='8'>" //
				                        + "  <che CHID='720' action='D'>" //
				                        + "    <position PPOS='331A04.B' JPOS='CTR'/>" //
				                        + "  </che>" //
				                        + "</message>";

				assertMessageRequestResponseXPath( inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext );

				assertMessageRequestResponseXPath( "<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext );
				assertMessageRequestResponseXPath( "<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000002']", inContext );

				assertMessageRequestResponseXPath( "<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04.B']", inContext );

				// check domain objects consistency

				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CONTAINER_NATURAL_KEY_2, inContext );
				TestCase.assertNotNull( container );
				// The rehandle container must be in 331A04.B, the slot named in the drop.
				TestCase.assertEquals( "331A04.B", container.getLocSlot() );

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get( "720" ), inContext );
				TestCase.assertNotNull( che );
				TestCase.assertEquals( JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum() );
			}

			// Unlike the other rehandle seeds, this one stops after setting the second
			// instruction's keys to 0L: it writes no MOVE_KIND, LOC_TYPE or prioritization for
			// WORK_INSTRUCTION_KEY_HOLDER_1.
			private void prepareData( IEcn4Context inContext ) {
				// prepare test data
				// assign the CHE to the unassigned pool
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CHE_NATURAL_KEY, inContext );
				TestCase.assertNotNull( che );
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( PoolNaturalKey.get( "UNASSIGNED" ), inContext );
				TestCase.assertNotNull( pool );
				DomainModelTestUtil.update( che, Collections.singletonMap( CheBizMetafield.POOL, pool.getKey() ), inContext );

				// switch the point of work to manual dispatch
				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( PointOfWorkNaturalKey.get( "UNASSIGNED" ), inContext );
				TestCase.assertNotNull( pointOfWork );
				DomainModelTestUtil.update( pointOfWork, Collections.singletonMap( PointOfWorkBizMetafield.DISPATCH_MODE, ( long ) PowDispatchMode.MANUAL.ordinal() ), inContext );

				DomainModelTestUtil.createNewCheZone( inContext );

				WorkFlowTestUtil.prepareMove( CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "TIP", inContext );
				// The second move must exist before its key fields are updated through
				// WORK_INSTRUCTION_KEY_HOLDER_2.
				WorkFlowTestUtil.prepareMove( CONTAINER_NATURAL_KEY_2, "331A04.B", WORK_INSTRUCTION_KEY_HOLDER_2, "331A02.A", inContext );

				// detach the container from the second work instruction
				DomainModelTestUtil.update( WORK_INSTRUCTION_KEY_HOLDER_2, Collections.singletonMap( WorkInstructionBizMetafield.CONTAINER_GKEY, 0L ), inContext );
				DomainModelTestUtil.update( WORK_INSTRUCTION_KEY_HOLDER_2, Collections.singletonMap( WorkInstructionBizMetafield.CONTAINER_PKEY, 0L ), inContext );
			}
		};
		// run test
		template.initAndExecute();
	}

	/**
	 * Drives an RMG CHE through login, becoming available, job list, dispatch and drop back to the yard.
	 */
	@Test
	public void testRMGDelvJobListLiftDropOnYardWorkFlow() {
		// Delivery scenario in which the dispatched container is put back into the yard. After the
		// accept, 720 sends action 'C' from FORM_DISPATCH with TEST0000001 at 331A05.A. The RMG
		// returns to FORM_JOB_LIST with displayMsg 'No Error', the container is in 331A05.A, the
		// work execution stage is PLANNED, and the CHE is IDLE.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();
				prepareData(context);
				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				assertDispatchJob(context);
				// The last step replaces the lift and drop messages with a single request carrying
				// the container and a new position.
				assertDropContainerBackToYard(context);
			}

			private void assertLogin(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void assertJobList(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='TEST0000001' size='1'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				inputMsg = "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
				// The XPath is assembled from the TIP constant, so this check follows that field's
				// value.
				assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='" + TIP + "']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			private void assertDispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				// The accept reply must be FORM_DISPATCH, the form the put-back request is then
				// sent from.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

				inputMsg = "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='" + TIP + "']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
			}

			private void assertDropContainerBackToYard(IEcn4Context inContext) throws Exception {
				// Unlike the lift and drop messages, this request has type='2630', comes from
				// formId FORM_DISPATCH with action 'C', and nests a position element inside the
				// container element.
				String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
						"  <che CHID='720' action='C'>" +
						"    <container EQID='TEST0000001'>" +
						"      <position PPOS='331A05.A' JPOS='CTR'  />" +
						"    </container>" +
						"  </che>" +
						"</message>";
				// The put-back must return the CHE to FORM_JOB_LIST.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				inputMsg = "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";

				// text()='No Error' requires the displayMsg text to equal that phrase exactly.
				assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()='No Error']", inContext);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(container);
				// The container must be in 331A05.A, the position sent in the put-back, not the
				// planned target TIP.
				TestCase.assertEquals("331A05.A", container.getLocSlot());

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				// Declared as the IWorkExecution interface here, where the other tests hold a
				// WorkExecution; getMoveStageEnum is called the same way.
				IWorkExecution workExecution = workInstruction.getWorkExecution();
				TestCase.assertNotNull(workExecution);
				WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
				// PLANNED is expected after this put-back, whereas the drops that reach TIP are
				// checked for PUT_COMPLETE.
				TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, moveStage);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}

			// Delivery seed that uses the TIP constant as the move's target.
			private void prepareData(IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

				DomainModelTestUtil.createNewCheZone(inContext);
				// TEST0000001 starts in 331A04.A and is planned for TIP, as in the other delivery
				// seeds.
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, TIP, inContext);
				WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
				TestCase.assertNotNull(wi1);

				DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name()), inContext);
				DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'T'), inContext);

				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1,'D', inContext);

			}
		};
		template.initAndExecute();
	}
}
