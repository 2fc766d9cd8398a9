/*
 * Integration tests for container and chassis handling, driven by XML messages sent on behalf of
 * trucks, RMGs, a fork and a crane. Each test builds an anonymous CacheTemplate and puts its
 * scenario in execute: it adjusts domain objects, logs equipment in and makes it available,
 * dispatches work instructions or sends job actions, and then checks the reply form, broadcast
 * states and domain fields. The scenarios share fixed natural keys and work-instruction key
 * holders declared at the bottom of the class, plus class-level helpers for login, trailer
 * selection, chassis typing, vessel-load data and crane shifts. Many anonymous classes declare
 * private helpers with the same names as class-level ones, and inside that class those local
 * versions are the ones called. The steps have an order: a che's kind is set before its login,
 * availability comes after login, and a dispatch comes before any driving or lifting message.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.BentoAttribute;
import com.talbero.community.bento.BentoNode;
import com.talbero.community.bento.BentoS32;
import com.talbero.community.bento.BentoString;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.NavisEndPoint;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkShiftMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.memory.impl.DomainModelEvent;
import com.talbero.ecn4.memory.impl.ManualJobCompletionListener;
import com.talbero.ecn4.model.api.LocOrientation;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.StackStatusArea;
import com.talbero.ecn4.model.impl.TimeFrame;
import com.talbero.ecn4.model.impl.VesselDischarge;
import com.talbero.ecn4.model.impl.VesselLoad;
import com.talbero.ecn4.model.impl.WheeledRequestType;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.model.impl.WorkShift;
import com.talbero.ecn4.standardmessage.api.IStandardMessenger;
import com.talbero.ecn4.standardmessage.impl.StandardMessenger;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.ecn4.util.IStreamProviderFactory;
import com.talbero.ecn4.util.ValidationException;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.WorkShiftBizMetafield;
import com.talbero.xpscache.constants.HasTrailer;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;
import junit.framework.TestCase;

import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * Tests belong to the "xmlrdt" group. sendRequest, assertMessageRequestResponseXPath,
 * assertMessageRequestResponse, assertFormAfterDispatchXpath, assertBroadcastMessageReceived and
 * the JUnit-style asserts are not declared in this class, so they come from
 * AbstractXmlRdtCommandFormIdTest. Each test method constructs a template and then calls
 * initAndExecute on it.
 */
@Test(groups = "xmlrdt")
public class TruckWorkFlowChassisDispatchXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    /**
     * Truck End to End work flow with Chassis POST_DISCHARGE
     */
    @Test
    public void testRMGPdsDropSingleContainertoTruckandInventoryLocationtoCIT() {
        // The anonymous template keeps its own private helpers. A method declared in an inner
        // class hides a same-named method of the enclosing class, so prepareChassis here is the
        // local version that sets type BC40, not the class-level one that sets 40CZ.
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                // Work instruction 3's container gkey and container pkey are both overwritten with
                // 0, one metafield per update call, before any move or chassis is prepared. Work
                // instruction 3 is not dispatched in this scenario, and container 3 is turned into
                // the chassis below.
                final IEcn4Context inContext = inBootstrap.getContext();
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), inContext);
                // Work instruction 1 is bound to container 1 with the slot pair 331A04.C and
                // 303A14.A. Those are the slots the truck reports later, at the origin step and at
                // the destination step. Work instruction 2 gets container 2 with its own pair, so
                // both can go to truck 720 in one dispatch.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A16.A", inContext);

                // Container 3 becomes the chassis that truck 720 will enter as its trailer. The
                // natural key is turned back into its string so the local helper can look it up
                // again.
                prepareChassis(_containerNaturalKey3.toString(), inContext);

                // No prepareTrucks is declared in this anonymous class, so the class-level version
                // runs. It only writes the truck kind and operating mode; the login and
                // availability requests follow as separate calls.
                prepareTrucks(inContext, "720");

                doLogin("720", inContext);
                // Attaching TEST0000003 as trailer must leave it in the CITC slot. The same
                // Che-independent container object is checked again after the drop, to show the
                // slot has not changed.
                assertBecomeAvailableEnterTrailer("720", _containerNaturalKey3.toString(), inContext);
                Container chassis3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey3.toString()), inContext);
                assertNotNull(chassis3);
                assertEquals(XpsLogicalBlockPurpose.CITC.name(), chassis3.getLocSlot());

                // PROCEED TO Receive Job at Row
                assertReceiveJobOn720(inContext);

                // Drive empty to the row
                assertDrive720EmptyToRow(inContext);

                // Prepare RMG 721
                prepareLiftRmgChe721(inContext);

                // Pick Assigned PDS move.
                pickLiftJobOnRmgChe721(inContext);

                // Chassis 3 and container 1 get the same UNIT_COMBO value. This has to happen
                // before placeContainerOn720byPDS, because that step's drop request is the one
                // that puts the container on the truck carrying this chassis.
                DomainModelTestUtil.update(_containerNaturalKey3, Collections.singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, 3L), inContext);
                DomainModelTestUtil.update(_containerNaturalKey1, Collections.singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, 3L), inContext);

                // After the RMG drop, the chassis object fetched before the drop still reports
                // CITC. Putting the container onto the truck does not move the attached chassis
                // out of that slot.
                placeContainerOn720byPDS(inContext);
                assertEquals(XpsLogicalBlockPurpose.CITC.name(), chassis3.getLocSlot());

                // Runs last, because it starts from the AT_ROW_TO_COLLECT_CNTR state that
                // placeContainerOn720byPDS has just asserted.
                assertDrive720LadenToRow(inContext);

            }

            // Che 721 is made into an RMG in REQUIRE_HANDLER mode. Ecn4Util.setValue writes each
            // enum's ordinal, as a long, into the named field. Both fields are written before any
            // message for 721 is sent, so the login, availability and job-list requests all see it
            // as an RMG. The job-list step then confirms it sits on FORM_JOB_LIST.
            private void prepareLiftRmgChe721(@NotNull IEcn4Context inContext) throws Exception {
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                assertNotNull(liftChe);
                Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                loginRMG(inContext, liftChe.getShortName());
                becomeAvailableRMG(inContext, liftChe.getShortName());
                joblistRMG(liftChe.getShortName(), inContext);
            }

            // Thin alias kept so RMG setup reads as a sequence; it sends the same FORM_LOGIN
            // request as the other login helpers.
            private void loginRMG(IEcn4Context inContext, String inCheId) {
                loginEquipment(inCheId, inContext);
            }

            // The request comes from FORM_UNAVAILABLE with AVAL='A' and the UNASSIGNED pool. Only
            // a non-null reply is required; which form comes back is not checked here.
            private void becomeAvailableRMG(IEcn4Context inContext, String inCheId) {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inCheId + "'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // The first request asks for the job list from FORM_IDLE and must get FORM_JOB_LIST
            // back. The ping afterwards carries no action, and it must still return FORM_JOB_LIST,
            // which shows the form persists on the server rather than only in the first reply.
            private void joblistRMG(@NotNull final String inCheID, @NotNull final IEcn4Context inContext) throws Exception {
                //INITIAL JOB LIST
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='" + inCheID + "'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                final String clientPing =
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='" + inCheID + "'/>" +
                                "</message>";

                assertMessageRequestResponseXPath(clientPing, "/message[@formId='FORM_JOB_LIST']", inContext);
            }

            // Same FORM_LOGIN request as the class-level doLogin, with AVAL='L'. It takes any
            // equipment id, so it serves both trucks and lifting equipment; the reply is only
            // checked for null.
            private void loginEquipment(@NotNull String inEqid, final IEcn4Context inContext) {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inEqid + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // Sets equipment type BC40 and the qualifying type 'C' in two separate updates. The
            // test relies on isChassis becoming true from those fields, and the assert stops the
            // scenario early if it does not.
            private void prepareChassis(@NotNull String inEquipmentID, final IEcn4Context inContext) {
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID),
                        inContext);
                assertNotNull(container);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "BC40"), inContext);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
                assertTrue(container.isChassis());
            }

            // RMG 721 drops onto truck 720: action 'D' with position NO_SLOT, CHID 720 and JPOS
            // CTR. The RMG must come back on FORM_JOB_LIST. Three separate pings to 720 then each
            // check one thing: its form is still FORM_TRUCK_EMPTY_AT_ORIGIN, and its reply lists
            // both TEST0000002 and TEST0000001, since both work instructions were dispatched to
            // it.
            private void placeContainerOn720byPDS(final IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='721' action='D'>" +
                                "      <position PPOS='NO_SLOT' CHID='720' JPOS='CTR' />" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_JOB_LIST']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000002']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']", inContext);

                // Even with a container on board, the job step stays AT_ROW_TO_COLLECT_CNTR. The
                // second work instruction's container has not been collected yet.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Dispatches work instructions 1 and 2 together to truck 720 and expects
            // FORM_TRUCK_EMPTY_TO_ORIGIN. The che's job step must then be TO_ROW_TO_COLLECT_CNTR,
            // the state that the drive-to-row step expects to start from.
            private void assertReceiveJobOn720(final IEcn4Context inContext) throws Exception {
                assertFormAfterDispatchXpath(CheNaturalKey.get("720"), Arrays.<IKeyHolder<WorkInstruction>>asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2),
                        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Action 'B' with PPOS 331A04.C, sent from FORM_TRUCK_EMPTY_TO_ORIGIN, is the origin
            // slot given to work instruction 1. The reply has to move the truck to
            // FORM_TRUCK_EMPTY_AT_ORIGIN, with job step AT_ROW_TO_COLLECT_CNTR.
            private void assertDrive720EmptyToRow(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A04.C'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }


            // Che 721 is logged in again here, after prepareLiftRmgChe721 has already made it
            // available and fetched its job list. Only then is action 'A' sent for TEST0000001
            // from FORM_JOB_LIST, and it must reach FORM_DISPATCH.
            private void pickLiftJobOnRmgChe721(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                //login RMG 721
                loginEquipment("721", inContext);

                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_DISPATCH']", inContext);

                // A follow-up ping to 721 must mention TEST0000001 somewhere in the reply. This
                // confirms the picked container is attached to the RMG's current job.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']", inContext);


            }


            // Truck 720 reports the origin slot again, now from FORM_TRUCK_EMPTY_AT_ORIGIN after
            // being loaded. This time the reply has to be FORM_TRUCK_LADEN_TO_DEST. Each later
            // ping checks one fact per request.
            private void assertDrive720LadenToRow(final IEcn4Context inContext) throws Exception {

                final String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A04.C'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']", inContext);


                // Reports the destination slot 303A14.A from FORM_TRUCK_LADEN_TO_DEST. The truck
                // must reach FORM_TRUCK_LADEN_AT_DEST, and container 1 must still show in its
                // reply.
                final String laddenInputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='303A14.A'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(laddenInputMsg,
                        "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);

                // A yard destination leaves the che in AT_ROW_TO_DROP_CNTR. The vessel-load tests
                // expect AT_SHIP_TO_DROP_CNTR at the equivalent point.
                assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

        };
        // Starts the scenario. Nothing in the anonymous class runs until this call.
        template.initAndExecute();
    }

    /**
     * Truck End to End work Flow with Chassis POST_DISCHARGE where the marry validation fails
     */
    @Test
    public void testChassisN4MarryValidationError() {
        // Same setup as the first test up to the drop, except that a stub standard messenger is
        // installed first. The scenario stops at the drop, which is meant to be rejected.
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                // The stub must be installed before any request is sent. The context's messenger
                // is replaced here, and the drop later reaches its marry methods, which throw
                // ValidationException.
                setStandardMessenger(inBootstrap);
                final IEcn4Context inContext = inBootstrap.getContext();
                // As in the first test, work instruction 3's container gkey and pkey are written
                // with 0 in two update calls before the moves are set up.
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L),
                        inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L),
                        inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A",
                        inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A16.A",
                        inContext);

                // The local prepareChassis (type BC40) hides the class-level one, as in the first
                // test.
                prepareChassis(_containerNaturalKey3.toString(), inContext);

                prepareTrucks(inContext, "720");

                doLogin("720", inContext);
                assertBecomeAvailableEnterTrailer("720", _containerNaturalKey3.toString(), inContext);
                Container chassis = DomainObjectHandlerTestUtil
                        .getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey3.toString()), inContext);
                assertNotNull(chassis);
                assertEquals(XpsLogicalBlockPurpose.CITC.name(), chassis.getLocSlot());

                // PROCEED TO Receive Job at Row
                assertReceiveJobOn720(inContext);

                // Drive empty to the row
                assertDrive720EmptyToRow(inContext);

                // Prepare RMG 721
                prepareLiftRmgChe721(inContext);

                // Pick Assigned PDS move.
                pickLiftJobOnRmgChe721(inContext);

                // Chassis 3 and container 1 get the same UNIT_COMBO value before the drop request,
                // matching the successful scenario. That way the only difference left is the
                // messenger stub.
                DomainModelTestUtil.update(_containerNaturalKey3, Collections.singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, 3L),
                        inContext);
                DomainModelTestUtil.update(_containerNaturalKey1, Collections.singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, 3L),
                        inContext);

                // The scenario ends here. After a failed marry there is no laden drive to check.
                placeContainerOn720byPDS(inContext);

            }

            // Identical to the first test's RMG preparation: the kind and mode ordinals are
            // written before 721 logs in, becomes available and fetches its job list.
            private void prepareLiftRmgChe721(@NotNull IEcn4Context inContext) throws Exception {
                Che liftChe = DomainObjectHandlerTestUtil
                        .getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                assertNotNull(liftChe);
                Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                loginRMG(inContext, liftChe.getShortName());
                becomeAvailableRMG(inContext, liftChe.getShortName());
                joblistRMG(liftChe.getShortName(), inContext);
            }

            private void loginRMG(IEcn4Context inContext, String inCheId) {
                loginEquipment(inCheId, inContext);
            }

            // Same availability request as the first test, with AVAL='A' from FORM_UNAVAILABLE;
            // only a non-null reply is checked.
            private void becomeAvailableRMG(IEcn4Context inContext, String inCheId) {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" + "  <che CHID='" + inCheId + "'>"
                        + "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" + "      <pool name='UNASSIGNED'/>" + "    </user>"
                        + "  </che>" + "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // The job list is requested from FORM_IDLE, and a bare ping must keep 721 on
            // FORM_JOB_LIST.
            private void joblistRMG(@NotNull final String inCheID, @NotNull final IEcn4Context inContext) throws Exception {
                //INITIAL JOB LIST
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" + "  <che CHID='" + inCheID + "'>"
                        + "    <joblist/>" + "  </che>" + "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                final String clientPing = "<message type='2609'  MSID='8'>" + "  <che CHID='" + inCheID + "'/>" + "</message>";

                assertMessageRequestResponseXPath(clientPing, "/message[@formId='FORM_JOB_LIST']", inContext);
            }

            // Sends FORM_LOGIN with AVAL='L' for any equipment id and checks the reply is
            // non-null.
            private void loginEquipment(@NotNull String inEqid, final IEcn4Context inContext) {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" + "  <che CHID='" + inEqid + "'>"
                        + "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" + "      <pool name='UNASSIGNED'/>" + "    </user>"
                        + "  </che>" + "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // Marks TEST0000003 as a chassis with type BC40 and qualifier 'C', and asserts
            // isChassis.
            private void prepareChassis(@NotNull String inEquipmentID, final IEcn4Context inContext) {
                Container container = DomainObjectHandlerTestUtil
                        .getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
                assertNotNull(container);
                DomainModelTestUtil.update(container,
                        Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "BC40"), inContext);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'),
                        inContext);
                assertTrue(container.isChassis());
            }

            // The same drop as in the successful test. The reply must carry a displayMsg with
            // msgID 534 whose text contains the second argument of the ValidationException thrown
            // by the stub's marry methods. That is how the rejection reaches the RMG's screen.
            private void placeContainerOn720byPDS(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" + "  <che CHID='721' action='D'>"
                        + "      <position PPOS='NO_SLOT' CHID='720' JPOS='CTR' />" + "  </che>" + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[@msgID='534']"
                        + "[contains(.,'Remaining chassis length is not enough for unit')]", inContext);

                // the failed marry leaves the RMG on the dispatch form
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>",
                        "/message[@formId='FORM_DISPATCH']", inContext);
            }

            // Two-instruction dispatch to truck 720, expecting FORM_TRUCK_EMPTY_TO_ORIGIN and job
            // step TO_ROW_TO_COLLECT_CNTR, as in the successful scenario.
            private void assertReceiveJobOn720(final IEcn4Context inContext) throws Exception {
                assertFormAfterDispatchXpath(CheNaturalKey.get("720"), Arrays.<IKeyHolder<WorkInstruction>>asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2),
                        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

            }

            // Reports slot 331A04.C with action 'B' and expects FORM_TRUCK_EMPTY_AT_ORIGIN with
            // job step AT_ROW_TO_COLLECT_CNTR.
            private void assertDrive720EmptyToRow(final IEcn4Context inContext) throws Exception {

                final String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A04.C'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }


            // As before, 721 logs in again before picking TEST0000001 from FORM_JOB_LIST. The
            // reply must be FORM_DISPATCH, and a ping must list the container.
            private void pickLiftJobOnRmgChe721(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                //login RMG 721
                loginEquipment("721", inContext);

                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_DISPATCH']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>",
                        "//container[@EQID='TEST0000001']", inContext);

            }

        };
        // Starts the marry-failure scenario.
        template.initAndExecute();
    }

    /**
     * Vessel load carried by a truck that an RMG loads with a container
     */
    @Test
    public void testLoadToAPRN() {
        // Vessel-load scenario. Truck 724 is dispatched empty to the row, RMG 720 lifts container
        // 1 onto it, and a manual move completion then has to bring the truck to idle with the
        // carry completed.
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

                final IEcn4Context inContext = inBootstrap.getContext();


                // Turns work instruction 1 into a vessel load from 331A04.C to "050186" through
                // the class-level prepareData. No crane is prepared in this test.
                prepareData("331A04.C", "050186", inContext);

                // Calls the local prepareTrucks, which hides the class-level one. It also logs the
                // truck in and makes it available with TRAL='Y', so this test never calls doLogin
                // for 724.
                prepareTrucks(inContext, "724");

                // Che 720 is used as the RMG here, unlike the other tests where it is a truck. Its
                // kind and mode are set before it logs in.
                prepareRMG(inContext);

                // Dispatches only work instruction 1 to truck 724.
                assertReceiveJobOnTruck724(_workInstructionKeyHolder1, inContext);

                assertDrive724EmptyToRow(inContext);

                // The RMG picks container 1 straight from FORM_IDLE, without asking for a job list
                // first as the other RMG scenarios do.
                pickLiftJobOnRmgChe720(inContext);

                placeContainerOn724(inContext);



                // Runs before the idle check, because the truck only becomes idle once the manual
                // move completion has been processed.
                assertContainerPosition(inContext);

                assertTruckAndMoveStage(inContext);


            }

            // Besides kind and mode, _powRef is cleared to null and _pow is set to 0, both written
            // directly. After that the che logs in and becomes available, but no job list is
            // requested.
            private void prepareRMG(@NotNull final IEcn4Context inContext) throws Exception {
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                assertNotNull(liftChe);
                Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                Ecn4Util.setValue(liftChe, "_powRef", null);
                Ecn4Util.setValue(liftChe, "_pow", 0L);
                loginRMG(inContext, liftChe.getShortName());
                becomeAvailableRMG(inContext, liftChe.getShortName());
            }

            // Alias for loginEquipment, used during RMG setup.
            private void loginRMG(@NotNull IEcn4Context inContext, String inCheId) {
                loginEquipment(inCheId, inContext);
            }

            // Sends FORM_UNAVAILABLE with AVAL='A' and the UNASSIGNED pool; only a non-null reply
            // is required.
            private void becomeAvailableRMG(@NotNull IEcn4Context inContext, String inCheId) {
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                "  <che CHID='" + inCheId + "'>" +
                                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                                "      <pool name='UNASSIGNED'/>" +
                                "    </user>" +
                                "  </che>" +
                                "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // Sends FORM_LOGIN with AVAL='L'; the reply is only checked for null.
            private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inEqid + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // Updates container 1's position with the value "BR" and then re-reads the container,
            // so the event below is built from the updated position object.
            private void assertContainerPosition(IEcn4Context inContext) throws Exception {


                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "BR", inContext);
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                Assert.assertNotNull(container);
                // The listener has to run inside a write action. The anonymous AbstractWriteAction
                // supplies run, and execute returns an ActionResult that holds any exception
                // rather than throwing it.
                AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        ManualJobCompletionListener manualJobCompletionListener = new ManualJobCompletionListener(inContext);
                        // The UPDATE event for the container position is handed straight to a new
                        // ManualJobCompletionListener, with Updater.XPS_MANUAL_MOVE_COMPLETION as
                        // its source. This is the path by which the truck's carry is completed in
                        // this test.
                        manualJobCompletionListener.domainModelChanged(new DomainModelEvent(container.getContainerPosition(), DomainModelEvent.DomainModelEventType.UPDATE, Updater.XPS_MANUAL_MOVE_COMPLETION));
                    }
                };
                // throwExceptionIfExists rethrows whatever the action stored, so a failure inside
                // the listener fails the test here instead of being lost in the result object.
                ActionResult<Void> result = action.execute();
                result.throwExceptionIfExists();
            }


            // Truck 724 is polled until it reports idle, because the completion may take effect
            // after the event call returns. Each probe sends a ping and succeeds only if the reply
            // text contains FORM_TRUCK_IDLE.
            private void assertTruckAndMoveStage(IEcn4Context inContext) {
                boolean truckIdle = Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {
                        try {
                            String response = assertMessageRequestResponse("<message type='2609' MSID='8'>" +
                                    "  <che CHID='724'/>" +
                                    "</message>", inContext);
                            // This is a plain substring test on the whole reply, not an XPath
                            // match on the form attribute, so FORM_TRUCK_IDLE appearing anywhere
                            // in the reply counts.
                            return response.contains("FORM_TRUCK_IDLE");
                        } catch (Exception e) {
                            // A failing ping counts as not idle yet, so waitForEvent keeps polling
                            // instead of aborting on a transient error.
                            return false;
                        }
                    }
                }, 500L, 3000L);
                // waitForEvent returns false if the check never succeeded within the limits passed
                // to it, and this assert turns that into a failure with a message.
                assertTrue("Che Should be Idle", truckIdle);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                assertNotNull(workExecution);
                // Once the truck is idle, the work instruction's execution must be at
                // CARRY_COMPLETE, which confirms the manual completion finished the carry itself
                // and did not just release the truck.
                assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, workExecution.getMoveStageEnum());
            }

            // RMG 720 completes with action 'C'. Container 1 goes to position NO_SLOT on che 724
            // at JPOS FWD. The RMG's own reply must be FORM_IDLE, while the truck learns of its
            // new state only through a broadcast.
            private void placeContainerOn724(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='C'>" +
                                "    <container EQID='TEST0000001'>" +
                                "      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD'/>" +
                                "    </container>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                // A vessel-load destination puts the truck in TO_SHIP_TO_DROP_CNTR right after
                // loading. The yard scenario expects FORM_TRUCK_LADEN_TO_DEST with a row state
                // instead.
                assertEquals(JobStepStatus.TO_SHIP_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Action 'A' for container 1 is sent from FORM_IDLE and must return FORM_DISPATCH.
            // Unlike the other RMG picks, there is no ping check here.
            private void pickLiftJobOnRmgChe720(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                                "  <che CHID='720' action='A'>" +
                                "    <container EQID='TEST0000001'/>" +
                                "  </che>" +
                                "</message>";


                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_DISPATCH']", inContext);

            }

            // Local version: for each id it writes the TRUCK kind and mode ordinals, then logs the
            // truck in and makes it available in that order. The class-level prepareTrucks only
            // does the first part.
            private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {
                for (String eqid : inTruckIDs) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    assertNotNull(che);
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                    loginEquipment(eqid, inContext);
                    becomeAvailableTruckEquipment(eqid, inContext);
                }
            }

            // The dispatched list holds just the given key holder. The che is looked up only to
            // confirm it still exists; its job step is not checked here.
            private void assertReceiveJobOnTruck724(final IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder, final IEcn4Context inContext) throws Exception {
                assertFormAfterDispatchXpath(CheNaturalKey.get("724"), Arrays.<IKeyHolder<WorkInstruction>>asList(inWorkInstructionKeyHolder),
                        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                assertNotNull(che);
            }

            // Availability with TRAL='Y' on the che element, in a single FORM_TRUCK_UNAVAILABLE
            // request. The class-level helpers send a second FORM_TRUCK_TRAILER_SELECTION request
            // instead.
            private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
                String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inEqid + "' TRAL='Y'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);

                assertNotNull(outputMessage);
            }

            // Truck 724 reports 331A04.C with action 'B' from FORM_TRUCK_EMPTY_TO_ORIGIN. It must
            // reach FORM_TRUCK_EMPTY_AT_ORIGIN with job step AT_ROW_TO_COLLECT_CNTR before the RMG
            // picks the container.
            private void assertDrive724EmptyToRow(final IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                                "  <che CHID='724' action='B'>" +
                                "    <position PPOS='331A04.C'/>" +
                                "  </che>" +
                                "</message>";

                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

        };
        // Starts the vessel-load scenario.
        template.initAndExecute();
    }

    /**
     * RMG lifts a container and drops it on a bare chassis, marrying the two
     */
    @Test
    public void testRMGPdsDropMarrySingleContainertoBareChassis() {
        // No truck is involved: RMG 721 lifts container 1 from a yard slot and drops it at the
        // slot of a bare chassis. The test checks the marry exchange recorded by StandardMessenger
        // and the door orientation after each step.
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context inContext = inBootstrap.getContext();
                // Work instruction 3's container gkey and pkey are written with 0 (long literals
                // with a lowercase l) in two update calls, as in the truck scenarios.
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0l), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0l), inContext);
                // Container 1 starts at 331A04.A here, the slot the RMG lift request names. The
                // truck scenarios use 331A04.C instead.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A14.A", inContext);

                // The local prepareChassis also places the chassis in the yard at 331A06.A, the
                // slot the drop request targets.
                prepareChassis(_containerNaturalKey3.toString(), inContext);
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey3.toString()), inContext);
                assertNotNull(chassis);


                // The RMG is prepared and reaches FORM_JOB_LIST before it lifts anything. The lift
                // is a direct position request, not a pick from the job list.
                prepareLiftRmgChe721(inContext);

                assertPdsLiftContainer(inContext);

                assertPdsDropContainer(inContext);
            }

            private void prepareLiftRmgChe721(@NotNull IEcn4Context inContext) throws Exception {
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                assertNotNull(liftChe);
                Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                loginRMG(inContext, liftChe.getShortName());
                becomeAvailableRMG(inContext, liftChe.getShortName());
                joblistRMG(liftChe.getShortName(), inContext);
            }

            private void loginRMG(IEcn4Context inContext, String inCheId) {
                loginEquipment(inCheId, inContext);
            }

            private void becomeAvailableRMG(IEcn4Context inContext, String inCheId) {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inCheId + "'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            private void joblistRMG(@NotNull final String inCheID, @NotNull final IEcn4Context inContext) throws Exception {
                //INITIAL JOB LIST
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='" + inCheID + "'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                final String clientPing = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='" + inCheID + "'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(clientPing, "/message[@formId='FORM_JOB_LIST']", inContext);
            }

            private void loginEquipment(@NotNull String inEqid, final IEcn4Context inContext) {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inEqid + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);

            }

            // Beyond typing the container as chassis (BC40, 'C'), it sets LOC_TYPE 'Y' and
            // LOC_SLOT 331A06.A in one map, so both position fields go through a single
            // updateContainerPosition call.
            @SuppressWarnings("AccessStaticViaInstance")
            private void prepareChassis(@NotNull String inEquipmentID, final IEcn4Context inContext) {
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
                assertNotNull(container);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "BC40"), inContext);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, Character.valueOf('C')), inContext);
                assertTrue(container.isChassis());
                Map<MetafieldId, Object> positionValues = new HashMap<MetafieldId, Object>();
                positionValues.put(ContainerPositionBizMetafield.LOC_TYPE, 'Y');
                positionValues.put(ContainerPositionBizMetafield.LOC_SLOT, "331A06.A");
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, positionValues, inContext);

            }

            // Lift with action 'L' at 331A04.A, JPOS CTR and DOOR North. The RMG must reach
            // FORM_DISPATCH_LIFTED and list container 1, and the container's stored orientation
            // must then match LocOrientation.NORTH.
            private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2635' MSID='8'>" +
                                "  <che CHID='721' action='L'>" +
                                "    <position PPOS='331A04.A' JPOS='CTR' DOOR='North'/>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']", inContext);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                assertDoorDirection(container, LocOrientation.NORTH);
            }

            // Drop with action 'D' at the chassis slot 331A06.A with DOOR Fwd. The RMG returns to
            // FORM_JOB_LIST. The last request and response recorded by StandardMessenger must be a
            // marry request with result 0, and the orientation must change to FWD.
            private void assertPdsDropContainer(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2635' MSID='8'>" +
                                "  <che CHID='721' action='D'>" +
                                "      <position PPOS='331A06.A' JPOS='CTR' DOOR='Fwd'/>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                // getLastRequestNode and getLastResponseNode are static on StandardMessenger, so
                // they show the most recent exchange of the messenger class, not one tied to this
                // context. That is why they are read right after the drop.
                BentoNode lastRequestNode = StandardMessenger.getLastRequestNode();
                assertNotNull(lastRequestNode);
                String requestName = lastRequestNode.getName();
                assertEquals("MarryDivorce Request", requestName);
                BentoAttribute actionAttrib = lastRequestNode.findAttribute("action");
                assertNotNull(actionAttrib);
                // Casting through Object lets the code compile whatever the declared relation
                // between BentoAttribute and BentoString is. If the attribute is not a BentoString
                // at run time, a ClassCastException fails the test.
                String actionBentoString = ((BentoString) (Object) actionAttrib).getValue();
                assertEquals("Marry", actionBentoString);
                BentoNode lastResponseNode = StandardMessenger.getLastResponseNode();
                assertNotNull(lastResponseNode);
                String responseName = lastResponseNode.getName();
                assertEquals("marry-divorce-response", responseName);
                BentoAttribute resultAttrib = lastResponseNode.findAttribute("result");
                assertNotNull(resultAttrib);
                // The result attribute is read as a BentoS32 through the same double cast, and 0
                // is the only value accepted here.
                int actionBentoValue = ((BentoS32) (Object) resultAttrib).getValue();
                assertEquals(0, actionBentoValue);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                assertDoorDirection(container, LocOrientation.FWD);

            }
        };
        template.initAndExecute();
    }

    /**
     * Container 1 starts already sitting on chassis 3 in the same yard slot. The RMG lift must
     * split them, so a divorce request with result 0 is expected.
     */
    @Test
    public void testRMGPdsLiftDivorceSingleContainerOnLadenChassis() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context inContext = inBootstrap.getContext();
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0l), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0l), inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A14.A", inContext);

                prepareChassis(_containerNaturalKey3.toString(), inContext);
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey3.toString()), inContext);
                assertNotNull(chassis);
                // put the container on the chassis
                Map<MetafieldId, Object> containerValues = new HashMap<MetafieldId, Object>();
                // Links container 1 to the chassis by storing the chassis natural key's value in
                // the CHASSIS field. This is the state the lift has to undo.
                containerValues.put(ContainerArgoBizMetafield.CHASSIS, _containerNaturalKey3.value());
                DomainModelTestUtil.update(_containerNaturalKey1, containerValues, inContext);

                // The RMG is prepared after the container-chassis link is in place, so its job
                // list is built from the combined unit.
                prepareLiftRmgChe721(inContext);

                // Only the lift runs in this test; the local assertPdsDropContainer is not called
                // from execute.
                assertPdsLiftContainer(inContext);
            }


            private void prepareLiftRmgChe721(@NotNull IEcn4Context inContext) throws Exception {
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                assertNotNull(liftChe);
                Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                loginRMG(inContext, liftChe.getShortName());
                becomeAvailableRMG(inContext, liftChe.getShortName());
                joblistRMG(liftChe.getShortName(), inContext);
            }

            private void loginRMG(IEcn4Context inContext, String inCheId) {
                loginEquipment(inCheId, inContext);
            }

            private void becomeAvailableRMG(IEcn4Context inContext, String inCheId) {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inCheId + "'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            private void joblistRMG(@NotNull final String inCheID, @NotNull final IEcn4Context inContext) throws Exception {
                //INITIAL JOB LIST
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='" + inCheID + "'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                final String clientPing = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='" + inCheID + "'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(clientPing, "/message[@formId='FORM_JOB_LIST']", inContext);
            }

            private void loginEquipment(@NotNull String inEqid, final IEcn4Context inContext) {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inEqid + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);

            }

            // Same typing as the marry test, but the chassis is placed at 331A04.A, the slot
            // container 1 occupies, so the lift at that slot finds the combined unit.
            @SuppressWarnings("AccessStaticViaInstance")
            private void prepareChassis(@NotNull String inEquipmentID, final IEcn4Context inContext) {
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
                assertNotNull(container);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "BC40"), inContext);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, Character.valueOf('C')), inContext);
                assertTrue(container.isChassis());
                Map<MetafieldId, Object> positionValues = new HashMap<MetafieldId, Object>();
                positionValues.put(ContainerPositionBizMetafield.LOC_TYPE, 'Y');
                positionValues.put(ContainerPositionBizMetafield.LOC_SLOT, "331A04.A");
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, positionValues, inContext);

            }

            // Lift at 331A04.A without a DOOR attribute. After FORM_DISPATCH_LIFTED and the
            // container check, the recorded request must be "MarryDivorce Request" with action
            // "Divorce", and the response must be "marry-divorce-response" with result 0.
            private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2635' MSID='8'>" +
                                "  <che CHID='721' action='L'>" +
                                "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']", inContext);
                // The request node is read after the ping. The divorce check assumes the ping sent
                // nothing through StandardMessenger, otherwise the last node would be a different
                // exchange.
                BentoNode lastRequestNode = StandardMessenger.getLastRequestNode();
                assertNotNull(lastRequestNode);
                String requestName = lastRequestNode.getName();
                assertEquals("MarryDivorce Request", requestName);
                BentoAttribute actionAttrib = lastRequestNode.findAttribute("action");
                assertNotNull(actionAttrib);
                String actionBentoString = ((BentoString) (Object) actionAttrib).getValue();
                assertEquals("Divorce", actionBentoString);
                BentoNode lastResponseNode = StandardMessenger.getLastResponseNode();
                assertNotNull(lastResponseNode);
                String responseName = lastResponseNode.getName();
                assertEquals("marry-divorce-response", responseName);
                BentoAttribute resultAttrib = lastResponseNode.findAttribute("result");
                assertNotNull(resultAttrib);
                int actionBentoValue = ((BentoS32) (Object) resultAttrib).getValue();
                assertEquals(0, actionBentoValue);
            }

            // A drop at 331A06.A that must return FORM_JOB_LIST; it is only reachable if the
            // test's execute calls it.
            private void assertPdsDropContainer(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2635' MSID='8'>" +
                                "  <che CHID='721' action='D'>" +
                                "      <position PPOS='331A06.A' JPOS='CTR' />" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
            }

        };
        template.initAndExecute();
    }


    @Test
    public void testVesselLoadWAComplete() {
        // Vessel load by truck 720 alone. The truck is dispatched, collects container 1 by pulling
        // it, drives to crane spot K31-0, is signalled lifted, and must end idle with its work
        // assignment completed.
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                final IEcn4Context inContext = inBootstrap.getContext();
                // Sets the yard block type for "AG" using the two arguments given. The same call
                // opens several of the vessel and chassis scenarios.
                WorkFlowTestUtil.setYardBlockType("AG", 3, inContext);

                // Crane K31 needs an optimizing dispatch mode, the test vessel code and a running
                // shift linked to the yard-Admin queue before the load can be dispatched to it.
                prepareCrane(inContext, _powK31Nk);

                // TEST0000002 gets the class-level chassis typing (40CZ), since this anonymous
                // class declares no helpers.
                prepareChassis("TEST0000002", inContext);

                // Work instruction 1 becomes a vessel load from 331A04.C to K31-0. The destination
                // matches the PPOS the truck reports when it arrives under the crane.
                prepareData("331A04.C", "K31-0", inContext);

                prepareTrucks(inContext, "720");

                doLogin("720", inContext);
                // The truck becomes available without a trailer (TRAL='N'), which the pull step
                // relies on.
                assertBecomeAvailableNoTrailer("720", inContext);

                // The class-level helper dispatches, drives to origin 255A01, and pulls container
                // 1, leaving the truck on FORM_TRUCK_LADEN_TO_DEST.
                assertReceiveJobOnITV("720", inContext);

                // Arrival at K31-0 must give job step AT_SHIP_TO_DROP_CNTR with the move stage
                // CARRY_UNDERWAY.
                assertDriveLadenToRow("720", "K31-0", inContext);

                // The lift signal must idle the truck and stamp a carry-complete time on the work
                // execution.
                assertContainerLiftedAndCheIdle("720", "K31-0", inContext);

                // Final check that the che is IDLE and that its work assignment, found by che
                // kind, is COMPLETED.
                assertCheIdleAndWAComplete("720", inContext);


            }
        };
        template.initAndExecute();
    }

    @Test
    public void testVesselLoadITVDispatchedRMGComplete() {
        // The RMG setup helpers are declared before execute in this anonymous class. Their order
        // in the class does not affect the order in which execute calls them.
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            // Che 721 becomes an RMG in REQUIRE_HANDLER mode with its _powRef cleared and _pow set
            // to 0, then logs in and becomes available. No job list is requested.
            private void prepareRMGs(@NotNull String inCheId, IEcn4Context inContext) throws Exception {
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheId), inContext);
                assertNotNull(liftChe);
                Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                Ecn4Util.setValue(liftChe, "_powRef", null);
                Ecn4Util.setValue(liftChe, "_pow", 0L);
                loginRMG(inContext, liftChe.getShortName());
                becomeAvailableRMG(inContext, liftChe.getShortName());
            }

            // Same steps as prepareRMGs, but the kind is FORK and the mode is SELF_COMPLETE. This
            // is the che whose completion is expected to succeed where the RMG's is rejected.
            private void prepareFork(@NotNull String inCheId, IEcn4Context inContext) throws Exception {
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheId), inContext);
                assertNotNull(liftChe);
                // Only these two ordinals differ from prepareRMGs. The login and availability
                // requests are the same RMG helpers.
                Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.FORK.ordinal());
                Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.SELF_COMPLETE.ordinal());
                Ecn4Util.setValue(liftChe, "_powRef", null);
                Ecn4Util.setValue(liftChe, "_pow", 0L);
                loginRMG(inContext, liftChe.getShortName());
                becomeAvailableRMG(inContext, liftChe.getShortName());
            }

            private void loginRMG(IEcn4Context inContext, String inCheId) {
                loginEquipment(inCheId, inContext);
            }

            private void becomeAvailableRMG(IEcn4Context inContext, String inCheId) {
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                "  <che CHID='" + inCheId + "'>" +
                                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                                "      <pool name='UNASSIGNED'/>" +
                                "    </user>" +
                                "  </che>" +
                                "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
                String inputMsg =
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                "  <che CHID='" + inEqid + "'>" +
                                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                "      <pool name='UNASSIGNED'/>" +
                                "    </user>" +
                                "  </che>" +
                                "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                final IEcn4Context inContext = inBootstrap.getContext();

                // Work instruction 2 is prepared for container 2, but only work instruction 1 is
                // dispatched below.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A16.A", inContext);
                WorkFlowTestUtil.setYardBlockType("AG", 3, inContext);

                prepareCrane(inContext, _powK31Nk);

                // Container 1 is typed as a chassis (40CZ, 'C') before prepareData makes it the
                // unit of the vessel load. The truck therefore pulls a chassis-typed unit.
                prepareChassis("TEST0000001", inContext);

                prepareData("331A04.C", "K31-0", inContext);

                prepareTrucks(inContext, "720");

                doLogin("720", inContext);
                assertBecomeAvailableNoTrailer("720", inContext);

                // The lifting equipment is prepared only after truck 720 is available, and 720
                // then logs in once more before the che lookup.
                prepareRMGs("721", inContext);
                prepareFork("723", inContext);
                doLogin("720", inContext);

                // The Che object fetched here is the one whose job step is asserted after the
                // RMG's rejected completion.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);

                assertReceiveJobOnITV("720", inContext);

                assertDriveLadenToRow("720", "K31-0", inContext);

                // RMG 721 picks container 1 while it is still on the truck at the ship.
                pickLiftJobOnRmgChe721(inContext);

                // The RMG's completion is refused. The truck's job step must stay
                // AT_SHIP_TO_DROP_CNTR, so the rejected completion has not moved the truck on.
                assertCompleteJob(inContext);
                assertEquals(JobStepStatus.AT_SHIP_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

                // The RMG job is cancelled so the fork can take over the same container. The
                // cancel must return 721 to FORM_IDLE.
                assertCancelJob(inContext, CHE_721_NK);

                // The fork picks the same container once the RMG's job has been cancelled.
                pickLiftJobOnChe723(inContext);

                // The fork's completion is expected to succeed: the reply is FORM_IDLE, and a
                // later ping shows 'No Error'.
                assertCompleteJobByFork(inContext);
            }

            // The pick message is sent twice, first through sendRequest with only a non-null
            // check, then through the XPath helper, which requires FORM_DISPATCH from that second
            // send.
            private void pickLiftJobOnRmgChe721(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='721' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);

                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_DISPATCH']", inContext);

                //Container is now in the dispatched RMG job
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']", inContext);
            }

            // Mirrors the RMG pick for fork 723: the message is sent once unchecked and once with
            // the FORM_DISPATCH check, then a ping must list TEST0000001.
            private void pickLiftJobOnChe723(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='723' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);

                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_DISPATCH']", inContext);

                //Container is now in the dispatched fork job
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='723'/>" +
                        "</message>",
                        "//container[@EQID='TEST0000001']", inContext);
            }

            // Completion by 721 with action 'C' and JPOS CTR must produce displayMsg 410
            // containing "Unable to complete job". A later ping shows the RMG still on
            // FORM_DISPATCH, so the job was not released.
            private void assertCompleteJob(final IEcn4Context inContext) throws Exception {
                final String msg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='721' action='C'>" +
                        "    <container EQID='TEST0000001' JPOS='CTR'>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(msg,
                        "//displayMsg[@msgID='410'][contains(., \"Unable to complete job\")]", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message[@formId='FORM_DISPATCH']", inContext);
            }

            // The che id sent in CHID is taken from the natural key's value. The Che lookup only
            // asserts that the equipment exists before action 'X' is sent.
            private void assertCancelJob(IEcn4Context inContext, CheNaturalKey inChe701Nk)
                    throws SAXException, IOException, XpathException {
                String cheID = inChe701Nk.value();
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inChe701Nk, inContext);
                assertNotNull(che);

                String inputMsg = "<message type='2630' MSID='8'>" +
                        "    <che CHID='" + cheID + "' action='X'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            // Same completion message as the RMG's, sent for che 723. Here FORM_IDLE is required,
            // and the displayMsg of a later ping must contain 'No Error'.
            private void assertCompleteJobByFork(final IEcn4Context inContext) throws Exception {
                final String msg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='723' action='C'>" +
                        "    <container EQID='TEST0000001' JPOS='CTR'>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(msg,
                        "/message[@formId='FORM_IDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='723'/>" +
                        "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
            }
        };

        template.initAndExecute();

    }

    @Test
    public void testParkChassisInitiallyUnAttachedWorkFlow() {
        // Container 1 is typed as a chassis and dispatched to a truck with no trailer. The local
        // assertReceiveJobOnITV hides the class-level one and stops after the dispatch checks,
        // without driving.
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                WorkFlowTestUtil.setYardBlockType("AG", 3, context);

                // Class-level typing (40CZ) for the unit that work instruction 1 will move.
                prepareChassis("TEST0000001", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
                prepareTrucks(context, "720");
                doLogin("720", context);
                assertBecomeAvailableNoTrailer("720", context);
                assertReceiveJobOnITV("720", context);
            }

            // Dispatches work instruction 1 with no nominated chassis (null). The truck must get
            // FORM_TRUCK_EMPTY_TO_ORIGIN, and the move must still be PLANNED, because no drive or
            // pull has been sent.
            private void assertReceiveJobOnITV(String inCheId, IEcn4Context inContext) throws Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                dispatchRequestProcessor.dispatch(CheNaturalKey.get(inCheId), Arrays.asList(_workInstructionKeyHolder1), null);
                assertBroadcastMessageReceived(CheNaturalKey.get(inCheId), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
                assertEquals(WorkExecutionMoveStage.PLANNED, moveStage);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheId), inContext);
                assertNotNull(che);
            }

        };
        template.initAndExecute();

    }

    @Test
    public void testDispatchedWrongChassisWorkFlow() {
        // Truck 720 takes TEST0000002 as its trailer. Dispatching work instruction 1, whose unit
        // TEST0000001 is also a chassis, must then be refused.
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                WorkFlowTestUtil.setYardBlockType("AG", 3, context);

                // Work instruction 2's container gkey and pkey are written with 0 in two update
                // calls before TEST0000002 is attached as a trailer.
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0l), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0l), context);

                // Both test units are typed as chassis: TEST0000002 to be the truck's trailer, and
                // TEST0000001 as the unit of work instruction 1.
                prepareChassis("TEST0000001", context);
                prepareChassis("TEST0000002", context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
                prepareTrucks(context, "720");
                doLogin("720", context);

                // attach chassis TEST0000002 to the truck
                assertBecomeAvailableEnterTrailer("720", _containerNaturalKey2.toString(), context);

                // Proceed to receive Job
                assertReceiveJobOnITV("720", context);
            }

            // Local copy of the class-level FORM_LOGIN request; it hides the outer doLogin inside
            // this template.
            private void doLogin(@NotNull String inCheId, @NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inCheId + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // fail raises an AssertionError, which neither catch clause handles, so only a
            // dispatch that returns normally fails the test. IllegalStateException is the case the
            // test names, but any other RuntimeException is also swallowed by the second catch.
            private void assertReceiveJobOnITV(String inCheId, IEcn4Context inContext) throws Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                try {
                    dispatchRequestProcessor.dispatch(CheNaturalKey.get(inCheId), Arrays.asList(_workInstructionKeyHolder1), null);
                    fail("should have failed since che is already attached to chassis");
                } catch (IllegalStateException ignored) {
                    // expected
                } catch (RuntimeException e) {

                }
            }

        };
        template.initAndExecute();

    }

    /**
     * Shared template for the double-dispatch tests. execute prepares three moves, with
     * TEST0000003 typed as a chassis, and makes truck 720 available without a trailer. It then
     * hands over to the abstract assertReceiveJobOnITV, which each subclass fills with its own
     * pair of dispatches.
     */
    private abstract class DispatchedTruckAndChassisTest extends CacheTemplate {

        /**
         * The private constructor is still reachable from the anonymous subclasses below, because
         * they are declared inside the same top-level class.
         */
        private DispatchedTruckAndChassisTest(@NotNull TestConfiguration inTestConfiguration) {
            super(inTestConfiguration);
        }

        /**
         * As a class nested in the test class, this template reaches the outer prepareChassis and
         * prepareTrucks directly. Its own private doLogin hides the outer one.
         */
        @Override
        protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
            final IEcn4Context context = inBootstrap.getContext();
            WorkFlowTestUtil.setYardBlockType("AG", 3, context);

            // Container 3 is typed as a chassis, so work instruction 3 is a chassis move, while
            // work instructions 1 and 2 move ordinary containers.
            prepareChassis("TEST0000003", context);
            WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
            WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A12.A", context);
            // Each work instruction gets its own pair of origin and destination slots, so any two
            // of them can be dispatched to the same truck.
            WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "331A08.C", _workInstructionKeyHolder3, "303A10.A", context);


            prepareTrucks(context, "720");
            doLogin("720", context);
            assertBecomeAvailableNoTrailer("720", context);
            assertReceiveJobOnITV("720", context);
        }

        /**
         * The hook each test overrides. It runs last in execute, after the truck is available
         * without a trailer.
         */
        protected abstract void assertReceiveJobOnITV(String inCheId, IEcn4Context inContext) throws Exception;

        /**
         * Same FORM_LOGIN request as the class-level doLogin, kept private to this template.
         */
        private void doLogin(@NotNull String inCheId, @NotNull IEcn4Context inContext) throws Exception {
            String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                    "  <che CHID='" + inCheId + "'>" +
                    "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                    "      <pool name='UNASSIGNED'/>" +
                    "    </user>" +
                    "  </che>" +
                    "</message>";

            Document outputMessage = sendRequest(inputMsg, inContext);
            assertNotNull(outputMessage);
        }

    }

    @Test
    public void testDispatchedContainerAndChassisWorkFlow() {
        // A container move followed by a chassis move on the same truck must be refused.
        final CacheTemplate template = new DispatchedTruckAndChassisTest(TestConfiguration.DEFAULT) {

            @Override
            protected void assertReceiveJobOnITV(String inCheId, IEcn4Context inContext) throws Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                // The first dispatch (container move) sits outside the try block, so any exception
                // from it fails the test.
                dispatchRequestProcessor.dispatch(CheNaturalKey.get(inCheId), Arrays.asList(_workInstructionKeyHolder1), null);
                try {
                    // The second dispatch (chassis move) must throw a RuntimeException. fail
                    // raises an AssertionError, which the catch does not handle, so a silent
                    // success fails the test.
                    dispatchRequestProcessor.dispatch(CheNaturalKey.get(inCheId), Arrays.asList(_workInstructionKeyHolder3), null);
                    fail("should have failed since che is already dispatched a container move");
                } catch (RuntimeException ignored) {

                }

            }
        };
        template.initAndExecute();
    }

    @Test
    public void testDispatchedChassisAndContainerWorkFlow() {
        // The reverse order: a chassis move first, then a container move, which must be refused.
        final CacheTemplate template = new DispatchedTruckAndChassisTest(TestConfiguration.DEFAULT) {

            @Override
            protected void assertReceiveJobOnITV(String inCheId, IEcn4Context inContext) throws Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                // Work instruction 3, the chassis move, is dispatched first and must succeed
                // outside the try block.
                dispatchRequestProcessor.dispatch(CheNaturalKey.get(inCheId), Arrays.asList(_workInstructionKeyHolder3), null);
                try {
                    dispatchRequestProcessor.dispatch(CheNaturalKey.get(inCheId), Arrays.asList(_workInstructionKeyHolder1), null);
                    fail("should have failed since che is already dispatched a chassis move");
                } catch (RuntimeException ignored) {


                }

            }
        };
        template.initAndExecute();

    }

    @Test
    public void testDispatchedContainerAndContainerWorkFlow() {
        // Two container moves on one truck are accepted. Here fail sits inside the catch, so the
        // test fails only when the second dispatch throws a RuntimeException.
        final CacheTemplate template = new DispatchedTruckAndChassisTest(TestConfiguration.DEFAULT) {

            @Override
            protected void assertReceiveJobOnITV(String inCheId, IEcn4Context inContext) throws Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                dispatchRequestProcessor.dispatch(CheNaturalKey.get(inCheId), Arrays.asList(_workInstructionKeyHolder1), null);
                // Work instruction 2 is added on top of work instruction 1. Any RuntimeException
                // from this call reaches the catch and triggers fail.
                try {
                    dispatchRequestProcessor.dispatch(CheNaturalKey.get(inCheId), Arrays.asList(_workInstructionKeyHolder2), null);
                } catch (RuntimeException ignored) {
                    fail("should not have failed since che is already dispatched a container move");


                }

            }
        };
        template.initAndExecute();

    }

    @Test
    public void testClientDispatchBadNominatedChassis() {
        // The dispatch nominates an unknown chassis. The truck must still be sent to fetch a
        // trailer, but with no chassis position in its work.
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                // TEST0000002 is made a chassis, but it is not the one nominated. The nomination
                // names the unknown "bad" instead.
                prepareChassis("TEST0000002", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
                prepareTrucks(context, "720");
                doLogin("720", context);

                assertBecomeAvailableNoTrailer("720", context);

                assertReceiveBadClientDispatchJobOnITV("720", context);

            }

            // Any RuntimeException from the dispatch is ignored, because what matters is the state
            // afterwards: a FORM_TRUCK_FETCH_TRAILER broadcast, and a work element that has no
            // chassisPos attribute.
            private void assertReceiveBadClientDispatchJobOnITV(String inCheId, IEcn4Context inContext) throws Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                try {// nominate an unknown chassis
                    dispatchRequestProcessor.dispatch(CheNaturalKey.get(inCheId), Arrays.asList(_workInstructionKeyHolder1), ContainerNaturalKey.get("bad"));
                } catch (RuntimeException ignored) {
                    // ignored, the resulting state is checked below
                }
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheId), inContext);
                assertNotNull(che);
                assertBroadcastMessageReceived(che.getNaturalKey(), StateId.get("FORM_TRUCK_FETCH_TRAILER"), inContext);
                // The XPath matches only if some work element lacks chassisPos, so a reply that
                // offers a slot for an unknown chassis would fail it.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[not(@chassisPos)]", inContext);

            }

        };
        template.initAndExecute();

    }

    @Test
    public void testClientDispatchBadContainerNominatedChassis() {
        // Like the unknown-chassis case, but the nominated TEST0000003 exists and is never typed
        // as a chassis in this test. It must be treated the same way.
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                prepareChassis("TEST0000002", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
                prepareTrucks(context, "720");
                doLogin("720", context);

                assertBecomeAvailableNoTrailer("720", context);

                assertReceiveBadClientDispatchJobOnITV("720", context);

            }

            private void assertReceiveBadClientDispatchJobOnITV(String inCheId, IEcn4Context inContext) throws Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                // Exceptions from the dispatch are ignored here too. The truck must end up on
                // FORM_TRUCK_FETCH_TRAILER with no chassisPos offered.
                try {// nominate a container that is not a chassis
                    dispatchRequestProcessor.dispatch(CheNaturalKey.get(inCheId), Arrays.asList(_workInstructionKeyHolder1), ContainerNaturalKey.get("TEST0000003"));
                } catch (RuntimeException ignored) {
                    // ignored, the resulting state is checked below
                }
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheId), inContext);
                assertNotNull(che);
                assertBroadcastMessageReceived(che.getNaturalKey(), StateId.get("FORM_TRUCK_FETCH_TRAILER"), inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[not(@chassisPos)]", inContext);

            }

        };
        template.initAndExecute();

    }

    @Test
    public void testClientDispatchNominatedChassis() {
        // A valid nomination of TEST0000002: the truck fetches a trailer and its work names the
        // chassis slot.
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                prepareChassis("TEST0000002", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
                prepareTrucks(context, "720");
                doLogin("720", context);
                assertBecomeAvailableNoTrailer("720", context);

                assertReceiveClientDispatchJobOnITV("720", context);

            }

            // The dispatch nominates TEST0000002, which this test typed as a chassis. Exceptions
            // are ignored, and the broadcast and reply are checked afterwards.
            private void assertReceiveClientDispatchJobOnITV(String inCheId, IEcn4Context inContext) throws Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                try {//good chassis nominated
                    dispatchRequestProcessor.dispatch(CheNaturalKey.get(inCheId), Arrays.asList(_workInstructionKeyHolder1), ContainerNaturalKey.get("TEST0000002"));
                } catch (RuntimeException ignored) {
                    // ignored, the resulting state is checked below
                }
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheId), inContext);
                assertNotNull(che);
                assertBroadcastMessageReceived(che.getNaturalKey(), StateId.get("FORM_TRUCK_FETCH_TRAILER"), inContext);
                // No step in this test moves TEST0000002, so M27D35.B has to be its slot in the
                // loaded data for the chassisPos match to succeed.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@chassisPos='" + "M27D35.B" + "']", inContext);

            }


        };
        template.initAndExecute();

    }

    @Test
    public void testClientDispatchNominatedChassisDriverPicksChassisInUse() {
        // Truck 721 holds chassis TEST0000001 under a container loaded by RMG 722. Truck 720 is
        // then dispatched with that same chassis nominated, and its attempt to pull it must be
        // refused with a message naming 721.
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                // Creates TEST0000004 together with work instruction 9991, which
                // _workInstructionKeyHolder4 addresses. Without this call, the dispatch of that
                // holder later in the test has nothing to act on.
                createContainer4(context);
                // Work instruction 1's container gkey and pkey are written with 0, as in the other
                // two-truck chassis test.
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0l), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0l), context);

                // Both TEST0000001 and TEST0000004 are typed as chassis. The first goes under 721,
                // and the second is the unit of work instruction 4.
                prepareChassis("TEST0000001", context);
                prepareChassis("TEST0000004", context);
                // Work instruction 3 carries container 3, the one the RMG puts on 721. Work
                // instruction 2 runs in the other direction with its own slots.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "331A04.C", _workInstructionKeyHolder3, "303A14.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A02.A", _workInstructionKeyHolder2, "331A02.A", context);

                // Both trucks get only their kind and mode here. Their login requests follow as
                // separate doLogin calls.
                prepareTrucks(context, "720", "721");
                prepareRMGs("722", context);
                doLogin("720", context);
                doLogin("721", context);
                assertBecomeAvailableNoTrailer("720", context);
                // 721 selects TEST0000001 as its trailer, which moves that chassis to the CITC
                // slot. The dispatch check later expects that slot as chassisPos.
                assertBecomeAvailableEnterTrailer("721", _containerNaturalKey1.toString(), context);
                // RMG 722 picks container 3 from FORM_IDLE. Only a non-null reply is checked
                // before the drop.
                pickLiftJobOnRmgChe722(context);
                // Puts container 3 on 721 with TEST0000001 named as chassis. From this point that
                // chassis is in use by 721.
                assertplaceContainerT3On721ValidChassis(context);

                // 720 is dispatched with TEST0000001 nominated, a chassis that truck 721 is
                // already using.
                assertReceiveClientDispatchJobOnITV("720", context);

                assert720PullSpecificChassisAlreadyBeingUsed(context);
            }

            // Che 722 becomes an RMG with _powRef cleared and _pow set to 0, then logs in and
            // becomes available.
            private void prepareRMGs(@NotNull String inCheId, IEcn4Context inContext) throws Exception {
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheId), inContext);
                assertNotNull(liftChe);
                Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                Ecn4Util.setValue(liftChe, "_powRef", null);
                Ecn4Util.setValue(liftChe, "_pow", 0L);
                loginRMG(inContext, liftChe.getShortName());
                becomeAvailableRMG(inContext, liftChe.getShortName());
            }

            private void loginRMG(IEcn4Context inContext, String inCheId) {
                loginEquipment(inCheId, inContext);
            }

            private void becomeAvailableRMG(IEcn4Context inContext, String inCheId) {
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                "  <che CHID='" + inCheId + "'>" +
                                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                                "      <pool name='UNASSIGNED'/>" +
                                "    </user>" +
                                "  </che>" +
                                "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // Container 3 is picked by 722 from FORM_IDLE. Unlike the other picks, the reply form
            // is not checked here.
            private void pickLiftJobOnRmgChe722(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='722' action='A'>" +
                        "    <container EQID='TEST0000003'/>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inEqid + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // Local FORM_LOGIN with AVAL='L'; it hides the class-level doLogin within this
            // template.
            private void doLogin(@NotNull String inCheId, @NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inCheId + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // Completion by 722 with action 'C'. Container 3 goes to NO_SLOT on che 721 with
            // CHASSIS TEST0000001 and JPOS FWD. The RMG returns to FORM_IDLE, and 721 is broadcast
            // FORM_TRUCK_LADEN_TO_DEST.
            private void assertplaceContainerT3On721ValidChassis(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='722' action='C'>" +
                        "    <container EQID='TEST0000003'>" +
                        "      <position PPOS='NO_SLOT' CHID='721' CHASSIS='TEST0000001' JPOS='FWD'  />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_IDLE']", inContext);
                assertBroadcastMessageReceived(CheNaturalKey.get("721"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);


                // The ping reply's che element must carry CHASSIS='TEST0000001'. This is the link
                // that makes the chassis count as used by 721.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>",
                        "//che[@CHASSIS='TEST0000001']", inContext);
            }

            // Work instruction 4 is dispatched to 720 with TEST0000001 nominated, and exceptions
            // are ignored. The truck is still sent to FORM_TRUCK_FETCH_TRAILER, and its work gives
            // chassisPos CITC, the slot the chassis took when 721 selected it.
            private void assertReceiveClientDispatchJobOnITV(String inCheId, IEcn4Context inContext) throws Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                try {// nominate a chassis already used by another truck
                    dispatchRequestProcessor.dispatch(CheNaturalKey.get(inCheId), Arrays.asList(_workInstructionKeyHolder4), ContainerNaturalKey.get("TEST0000001"));
                } catch (RuntimeException ignored) {
                    // ignored, the resulting state is checked below
                }
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheId), inContext);
                assertNotNull(che);
                assertBroadcastMessageReceived(che.getNaturalKey(), StateId.get("FORM_TRUCK_FETCH_TRAILER"), inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>", "//work[@chassisPos='" + XpsLogicalBlockPurpose.CITC.name() + "']"
                        , inContext);

            }

            // 720 tries to pull TEST0000001 from the yard with action 'U' while it still has
            // FORM_TRUCK_FETCH_TRAILER.
            private void assert720PullSpecificChassisAlreadyBeingUsed(IEcn4Context inContext) throws Exception {

                //now drive with an unusable chassis
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                        "  <che CHID='720' action='U'>" +
                        "    <position PPOS='YARD' CHASSIS='TEST0000001' />" +
                        "  </che>" +
                        "</message>";
                // The XPath compares the whole text of displayMsg with the exact sentence naming
                // 721, so any change to the message wording breaks this check.
                assertMessageRequestResponseXPath(inputMsg,
                        "//displayMsg[text()='TEST0000001 is not valid it is already being used by 721']", inContext);

                // After the refusal, truck 720 must still be on FORM_TRUCK_FETCH_TRAILER, so it
                // can try another chassis.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message[@formId='FORM_TRUCK_FETCH_TRAILER']", inContext);
            }

        };
        template.initAndExecute();

    }

    @Test
    public void testClientDispatchNominatedChassisDriverPicksChassisAlreadyPulled() {
        // 721 attaches TEST0000001 as its trailer without any RMG step. 720 is dispatched with
        // TEST0000004 nominated and then tries to pull TEST0000001. That pull must be refused and
        // leave each truck's trailer state as it was.
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                createContainer4(context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0l), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0l), context);

                prepareChassis("TEST0000001", context);
                prepareChassis("TEST0000004", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "331A04.C", _workInstructionKeyHolder3, "303A14.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A02.A", _workInstructionKeyHolder2, "331A02.A", context);

                prepareTrucks(context, "720", "721");
                doLogin("720", context);
                doLogin("721", context);
                assertBecomeAvailableNoTrailer("720", context);

                // The container is fetched before the trailer selection, and the same object is
                // read afterwards. Its slot must change from something other than CITC to CITC, so
                // the selection updates this object.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), context);
                assertNotEquals(XpsLogicalBlockPurpose.CITC.name(), container.getLocSlot());
                assertBecomeAvailableEnterTrailer("721", _containerNaturalKey1.toString(), context);
                assertEquals(XpsLogicalBlockPurpose.CITC.name(), container.getLocSlot());

                // Work instruction 3 goes to 720 nominating TEST0000004, which sets 720's trailer
                // state to a nominated trailer.
                assertReceiveClientDispatchJobOnITV("720", context);

                assert720PullSpecificChassisAlreadyBeingUsed(context);

            }

            // The local dispatch helper nominates TEST0000004 for work instruction 3. Exceptions
            // are swallowed, and its only effect is the state checked by the next helper.
            private void assertReceiveClientDispatchJobOnITV(String inCheId, IEcn4Context inContext) throws Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                try {//good chassis nominated
                    dispatchRequestProcessor.dispatch(CheNaturalKey.get(inCheId), Arrays.asList(_workInstructionKeyHolder3), ContainerNaturalKey.get("TEST0000004"));
                } catch (RuntimeException ignored) {
                    // ignored, the resulting state is checked afterwards
                }

            }

            // First confirms that 721 holds TEST0000001. Then 720 tries to pull that chassis, is
            // refused and stays on FORM_TRUCK_FETCH_TRAILER. Finally it shows that 721 kept the
            // chassis and is idle, and that 720 still waits for its nominated trailer.
            private void assert720PullSpecificChassisAlreadyBeingUsed(IEcn4Context inContext) throws Exception {

                //verify chassis is attached to 721 now
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "//che[@CHASSIS='TEST0000001']", inContext);

                String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                        "  <che CHID='720' action='U'>" +
                        "    <position PPOS='YARD' CHASSIS='TEST0000001' />" +
                        "  </che>" +
                        "</message>";
                // contains() is used here instead of an exact text match, so extra text around the
                // refusal in displayMsg still passes.
                assertMessageRequestResponseXPath(inputMsg,
                        "//displayMsg[contains(., 'TEST0000001 is not valid it is already being used by 721')]",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message[@formId='FORM_TRUCK_FETCH_TRAILER']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "//che[@CHASSIS='TEST0000001']", inContext);

                // 721 has no job, so after the refused pull it must still be FORM_TRUCK_IDLE.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message[@formId='FORM_TRUCK_IDLE']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                // 720 keeps HAS_NOMINATED_TRAILER, set by the dispatch with TEST0000004. The
                // refused pull of another chassis has not changed it.
                HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
                assertEquals(HasTrailer.HAS_NOMINATED_TRAILER, trailer);


                Che otherChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                assertNotNull(otherChe);
                HasTrailer otherTrailer = otherChe.getCheECState().getHasTrailerEnum();
                String attachedChassis = otherChe.getCheECState().getAttachedChassisId();
                // 721 keeps HAS_SPECIFIC_TRAILER with TEST0000001 as its attached chassis. The
                // refusal left the holding truck as it was.
                assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, otherTrailer);
                assertEquals("TEST0000001", attachedChassis);
            }

        };
        template.initAndExecute();


    }

    /**
     * Builds a fourth unit from scratch, all with gkey 9991: a container position at 303A04.A,
     * container TEST0000004 pointing at that position, a work execution, and a work instruction
     * whose container gkey and pkey both point at the new container. The position is created
     * before the container that references it.
     */
    private void createContainer4(final IEcn4Context inContext) {
        DomainModelTestUtil.createNewContainerPosition(inContext, 9991L, Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, "303A04.A"));
        Map<MetafieldId, Object> containerValues = new HashMap<MetafieldId, Object>();
        containerValues.put(ContainerArgoBizMetafield.EQUIPMENT_ID, "TEST0000004");
        containerValues.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 9991L);
        DomainModelTestUtil.createNewContainer(inContext, 9991L, containerValues);
        DomainModelTestUtil.createNewWorkExecution(inContext, 9991L);
        Map<MetafieldId, Object> workInstructionValues = new HashMap<MetafieldId, Object>();
        workInstructionValues.put(WorkInstructionBizMetafield.CONTAINER_GKEY, 9991L);
        workInstructionValues.put(WorkInstructionBizMetafield.CONTAINER_PKEY, 9991L);
        // Sequence 4 and move number 1.0 are plain test values for the new work instruction. Its
        // key 9991 is what _workInstructionKeyHolder4 resolves to.
        workInstructionValues.put(WorkInstructionBizMetafield.SEQUENCE, 4L);
        workInstructionValues.put(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0D);
        DomainModelTestUtil.createNewWorkInstruction(inContext, 9991L, workInstructionValues);

    }

    /**
     * Class-level FORM_LOGIN with AVAL='L', PGRM 'CHE' and the UNASSIGNED pool. Only a non-null
     * reply is checked, and the availability step is a separate request.
     */
    private void doLogin(@NotNull String inCheId, @NotNull IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='" + inCheId + "'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    /**
     * Class-level chassis typing: type 40CZ, then the qualifier 'C' boxed explicitly, in two
     * updates. isChassis must report true afterwards, otherwise the scenario stops here.
     */
    @SuppressWarnings("AccessStaticViaInstance")
    private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID),
                inContext);
        assertNotNull(container);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"),
                inContext);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, Character.valueOf('C')),
                inContext);
        assertTrue(container.isChassis());
    }

    /**
     * Two requests in order: availability from FORM_TRUCK_UNAVAILABLE with AVAL='A', then
     * FORM_TRUCK_TRAILER_SELECTION with TRAL set to the trailer's equipment id. Only after both
     * does the che's EC state have to report a trailer attached.
     */
    private void assertBecomeAvailableEnterTrailer(String inCheId, String inTrailerID, IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inCheId + "'>" +
                "    <user AVAL='A'/>" +
                "  </che>" +
                "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);


        // Here TRAL carries the chassis id itself. The no-trailer variant sends 'N', and the local
        // truck helper in the vessel-load test sends 'Y' in a single request.
        String trailerSelectionInputMsg = "<message type='2632' formId='FORM_TRUCK_TRAILER_SELECTION' MSID='8'>" +
                "  <che CHID='" + inCheId + "' TRAL='" + inTrailerID + "'>" +
                "    <user AVAL='A'/>" +
                "  </che>" +
                "</message>";

        Document trailerSelectionOutputMessage = sendRequest(trailerSelectionInputMsg, inContext);
        assertNotNull(trailerSelectionOutputMessage);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheId), inContext);
        assertNotNull(che);
        assertTrue(che.getCheECState().isTrailerAttached());
    }

    /**
     * The same two-request sequence as with a trailer, but TRAL='N'. Afterwards isTrailerAttached
     * must be false, which the dispatch and pull steps rely on.
     */
    private void assertBecomeAvailableNoTrailer(String inCheId, IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inCheId + "'>" +
                        "    <user AVAL='A'/>" +
                        "  </che>" +
                        "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
        String trailerInputMsg = "<message type='2632' formId='FORM_TRUCK_TRAILER_SELECTION' MSID='8'>" +
                "  <che CHID='" + inCheId + "' TRAL='N'>" +
                "    <user AVAL='A'/>" +
                "  </che>" +
                "</message>";

        Document trailerOutputMessage = sendRequest(trailerInputMsg, inContext);
        assertNotNull(trailerOutputMessage);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheId), inContext);
        assertNotNull(che);
        assertTrue(!che.getCheECState().isTrailerAttached());
    }

    /**
     * Prepares work instruction 1 for container 1, enables the VS_LOAD shared parameter, sets
     * prioritization 'D', and rewrites the instruction as a LOAD into vessel TESTVSL. The
     * destination slot passed in becomes the spot the truck later reports.
     */
    private void prepareData(String inFromSlot, @NotNull String inToSlot, IEcn4Context inContext) {
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, inFromSlot, _workInstructionKeyHolder1, inToSlot, inContext);
        // ECPRM1 is set through its literal to "1". The vessel-load scenarios depend on it being
        // in place before any dispatch.
        DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.VS_LOAD.getLiteral(), "1");
        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);

        // turn the move into a vessel load
        Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
        // The three fields go in one update map: location type 'V', move kind LOAD, and location
        // id TESTVSL. TESTVSL matches the vessel code that prepareCrane gives the crane.
        map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
        map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
        map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
        DomainModelTestUtil.update(_workInstructionKeyHolder1, map, inContext);

    }


    /**
     * Sets the point of work to OPTIMIZE dispatch, writes the POW's own key into its
     * CheBizMetafield.POW field, gives the same-named crane the vessel code TESTVSL, and starts
     * the first shift owned by that POW, linking it to the yard-Admin work queue.
     */
    @SuppressWarnings("SuspiciousMethodCalls")
    private void prepareCrane(IEcn4Context inContext, PointOfWorkNaturalKey inPointOfWorkNaturalKey) {
        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inPointOfWorkNaturalKey, inContext);
        assertNotNull(pointOfWork);

        // Dispatch mode is stored as the enum's ordinal cast to long, the same encoding the tests
        // use for che kind and mode.
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.OPTIMIZE.ordinal()), inContext);
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), inContext);


        // The crane che is found under the same natural-key text as the point of work, for example
        // "K31" for _powK31Nk.
        Che crane = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inPointOfWorkNaturalKey.value()), inContext);
        assertNotNull(crane);
        DomainModelTestUtil.update(crane, Collections.singletonMap(CheBizMetafield.VESSEL_CODE, "TESTVSL"), inContext);

        // The work shifts are read inside a read action. The mapper is captured by the anonymous
        // class and used only when execute runs, after the work-queue lookup below.
        IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
        AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext) {
            @Override
            protected void run(ActionResult<List<WorkShift>> inResult) {
                inResult.setResultValue(workShiftMapper.getAll());
            }
        };
        // The queue key is the padded literal trimmed to "yard-Admin". The queue must exist,
        // otherwise the assert stops before any shift is read.
        WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get(" yard-Admin ".trim()), inContext);
        assertNotNull(workQueue);
        ActionResult<List<WorkShift>> workShiftResult = action.execute();
        workShiftResult.throwExceptionIfExists();
        List<WorkShift> workShifts = workShiftResult.getResultValue();
        // If the mapper returns null, or no shift belongs to this point of work, nothing is
        // started or linked. The later dispatch then runs without a crane shift.
        if (workShifts != null) {
            // start the crane's shift now and link it to the work queue
            for (WorkShift shift : workShifts) {
                // Only the first shift owned by this point of work is used; break stops the loop
                // after it. It gets a start time of now and a duration of 3600, and it becomes the
                // queue's first related shift.
                if (pointOfWork.equalsByKey(shift.getOwnerPow())) {
                    Date now = new Date();
                    DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.START_TIME, now), inContext);
                    DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.DURATION, 3600L), inContext);
                    DomainModelTestUtil.update(workQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, shift.getKey()), inContext);
                    break;
                }
            }
        }
    }

    /**
     * Sends the "ecn4web:signalLifted" action from FORM_TRUCK_LADEN_AT_DEST at the given spot and
     * expects FORM_TRUCK_IDLE. A ping must then show 'No Error', and the work execution must have
     * a carry-complete time.
     */
    private void assertContainerLiftedAndCheIdle(@NotNull String inCheId, @NotNull String inSpot, @NotNull IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>" +
                "  <che CHID='" + inCheId + "' action='" +
                "ecn4web:signalLifted" +
                "'>" +
                "      <position PPOS='" + inSpot + "'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
        // The ping goes to che 720 whatever inCheId is; the only caller in this class passes
        // "720".
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                "//displayMsg[contains(.,'No Error')]", inContext);
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        assertNotNull(workInstruction);
        WorkExecution workExecution = workInstruction.getWorkExecution();
        assertNotNull(workExecution);
        assertNotNull(workExecution.getHistoryCarryCompleteTime());
    }

    /**
     * Reads the che's job step, which must be IDLE. It then looks up, through work instruction 1's
     * execution, the work assignment for this che's kind, and that assignment must be COMPLETED.
     */
    private void assertCheIdleAndWAComplete(@NotNull String inCheId, @NotNull IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheId), inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        assertNotNull(workInstruction);
        WorkExecution workExecution = workInstruction.getWorkExecution();
        assertNotNull(workExecution);
        WorkAssignment cheWorkAssignment = workExecution.getWorkAssignmentByCheKind(che);
        assertNotNull(cheWorkAssignment);
        assertEquals(WorkAssignmentStatus.COMPLETED, cheWorkAssignment.getStatusEnum());
    }

    /**
     * Action 'B' with the crane spot, sent from FORM_TRUCK_LADEN_TO_DEST. The truck must reach
     * FORM_TRUCK_LADEN_AT_DEST with job step AT_SHIP_TO_DROP_CNTR, and the work execution must be
     * in CARRY_UNDERWAY.
     */
    private void assertDriveLadenToRow(@NotNull String inCheId, @NotNull String inSpot, @NotNull IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                "  <che CHID='" + inCheId + "' action='" + "B" + "'>" +
                "    <position PPOS='" + inSpot + "'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg,
                "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheId), inContext);
        assertNotNull(che);

        assertEquals(JobStepStatus.AT_SHIP_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        assertNotNull(workInstruction);
        WorkExecution workExecution = workInstruction.getWorkExecution();

        WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
        assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, moveStage);
    }

    /**
     * Class-level dispatch-and-collect. Work instruction 1 is dispatched with no nominated
     * chassis, and the truck is broadcast FORM_TRUCK_EMPTY_TO_ORIGIN while the move stays PLANNED.
     * The truck then reports slot 255A01 and pulls TEST0000001, which must leave it on
     * FORM_TRUCK_LADEN_TO_DEST.
     */
    private void assertReceiveJobOnITV(String inCheId, IEcn4Context inContext) throws Exception {
        DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
        dispatchRequestProcessor.dispatch(CheNaturalKey.get(inCheId), Arrays.asList(_workInstructionKeyHolder1), null);
        //Proceeds to drive to origin
        assertBroadcastMessageReceived(CheNaturalKey.get(inCheId), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);

        // work instruction is still planned while the truck drives empty
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        assertNotNull(workInstruction);
        WorkExecution workExecution = workInstruction.getWorkExecution();
        WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
        assertEquals(WorkExecutionMoveStage.PLANNED, moveStage);

        // The origin reported here is 255A01, not the from-slot passed to prepareData, yet
        // FORM_TRUCK_EMPTY_AT_ORIGIN is still required.
        final String driveToOrigMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='" + inCheId + "' action='" + "B" + "'>" +
                "    <position PPOS='255A01'/>" +
                "  </che>" +
                "</message>";
        //Moves to the starting slot of the wi
        assertMessageRequestResponseXPath(driveToOrigMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

        // The Pull action with the container's EQID is sent from FORM_TRUCK_EMPTY_AT_ORIGIN. The
        // truck collects the unit itself and moves straight to FORM_TRUCK_LADEN_TO_DEST, without
        // any lifting equipment.
        final String pullMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                "  <che CHID='" + inCheId + "' action='" + "Pull" + "' >" +
                "    <container EQID='TEST0000001'>" +
                "    </container>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(pullMsg,
                "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext)
        ;
    }

    /**
     * Writes only the TRUCK kind and operating-mode ordinals, as longs, for each id. Callers must
     * send the login and availability requests themselves. Passing no ids does nothing.
     */
    private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {
        for (String eqid : inTruckIDs) {
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
            assertNotNull(che);
            Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
            Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
        }
    }


    /**
     * Compares the container position's stored orientation with the expected enum's serial value.
     * The container and its position must both be present, or the asserts fail first.
     */
    private void assertDoorDirection(Container inContainer, LocOrientation inLocOrientation) {
        assertNotNull(inContainer);
        ContainerPosition containerPosition = inContainer.getContainerPosition();
        assertNotNull(containerPosition);
        long locOrientationSerial = containerPosition.getLocOrientation();
        assertEquals(inLocOrientation.toSerialValue(), locOrientationSerial);
    }

    /**
     * Installs _standardMessenger on the context's standard message manager. Only the
     * marry-failure test calls it, so the other tests keep the messenger the template sets up.
     */
    private void setStandardMessenger(Ecn4Bootstrap inBootstrap) {
        inBootstrap.getContext().getStandardMessageManager().setStandardMessenger(_standardMessenger);
    }

    /**
     * Stub messenger. Stack, swap, twin, ping, vessel and lifecycle calls do nothing. Decking
     * requests return empty strings, empty pairs or empty lists, and the swap calls return 0. The
     * marry validation and the four-argument marry throw ValidationException, while the
     * three-argument marry and the divorce return false.
     */
    private final IStandardMessenger _standardMessenger = new IStandardMessenger() {
        @Override
        public void setStackStatus(@NotNull String inBlock, @NotNull List<StackStatusArea> inStackStatusAreas,
                                   boolean inShouldClear) {
        }

        @Override
        public void setStackStatus(@NotNull String inBlock, @NotNull StackStatusArea inStackStatusArea,
                                   boolean inShouldClear) {
        }

        @Override
        public void swapPlannedPositions(@NotNull WorkInstruction inFirstWI, @NotNull WorkInstruction inSecondWI) {
        }

        @Override
        public void setTwinCarry(@NotNull WorkInstruction inFirstWI, @NotNull WorkInstruction inSecondWI) {
        }

        @Override
        public void unsetTwinCarry(@NotNull WorkInstruction inFirstWI) {
        }

        @Override
        public void pingExternalSystem(@NotNull String inMessage, int inMessageId, @NotNull NavisEndPoint inEndPoint) {
        }

        @NotNull
        @Override
        public String sendXDRequestGeneralDecking(@NotNull List<Container> inContainerId, long inCheId, @NotNull TimeFrame inTimeFrame, @NotNull WheeledRequestType inWheeled,
                                                  boolean inDeckAsTwin) {
            return "";
        }

        @NotNull
        @Override
        public DoubleValue<String, String> sendXDRequestDropFloatingPos(@NotNull List<Container> inContainerId, long inCheId,
                                                                        boolean inDeckAsTwins, boolean inUpdatePlan) {
            return new DoubleValue<String, String>("", "");
        }

        @NotNull
        @Override
        public DoubleValue<String, String> sendXDRequestRefinePos(@NotNull List<Container> inContainerId, long inCheId,
                                                                  @NotNull TimeFrame inTimeFrame, boolean inDeckAsTwin, @NotNull String inAvoidStackName,
                                                                  boolean inUpdatePlan) {
            return new DoubleValue<String, String>("", "");
        }

        @NotNull
        @Override
        public String sendXDRequestRehandle(@NotNull List<Container> inContainerId, long inCheId, @NotNull TimeFrame inTimeFrame, boolean inDeckAsTwin,
                                            @NotNull String inAvoidStackName) {
            return "";
        }

        @NotNull
        @Override
        public List<String> sendXDRequestDeckOnDispatch(@NotNull List<Container> inContainers, long inCheId) {
            return Collections.emptyList();
        }

        @NotNull
        @Override
        public List<String> sendXDRequestDeckOnDispatch(@NotNull List<Container> inContainers, long inCheId,
                                                        @NotNull TimeFrame inTimeFrame) {
            return Collections.emptyList();
        }

        @Override
        public long swapDelivery(@NotNull WorkInstruction inWorkInstruction, @NotNull Container inContainer) {
            return 0l;
        }

        @Override
        public long swapChassis(@NotNull WorkInstruction inWorkInstruction, @NotNull Container inContainer) {
            return 0l;
        }

        @Override
        public void vesselLoad(@NotNull VesselLoad inVesselLoad) {

        }

        @Override
        public void vesselDischarge(@NotNull VesselDischarge inVesselDischarge) {

        }

        // Throws instead of returning a verdict. The second argument is the text the marry-failure
        // test expects to find in displayMsg 534.
        @Override
        public boolean sendMarryDivorceValidationMsg(long inContainerGKey, long inChassisGKey) throws ValidationException {
            throw new ValidationException("Line operator mismatch", "Remaining chassis length is not enough for unit");
        }

        @Override
        public boolean sendMarryMsg(long inContainerGKey, long inChassisGKey, String inLocation) {
            return false;
        }

        // The four-argument marry also throws the same ValidationException, so a drop is rejected
        // whichever of the two the server uses.
        @Override
        public boolean sendMarryMsg(long inContainerGKey, long inChassisGKey, String inLocation,
                                    @Nullable String inSlotOnCarriage) throws ValidationException {
            throw new ValidationException("Line operator mismatch", "Remaining chassis length is not enough for unit");
        }

        @Override
        public boolean sendDivorceMsg(long inContainerGKey, @Nullable Long inChassisGKey, String inLocation) {
            return false;
        }

        @Override
        public void revertPlan(WorkInstruction inWorkInstruction) {

        }

        @NotNull
        @Override
        public IStreamProviderFactory getXdStreamProviderFactory() {
            //noinspection ConstantConditions
            return null;
        }

        @NotNull
        @Override
        public String getName() {
            return "Test Standard Messenger";
        }

        @Override
        public void init() {

        }

        @Override
        public void destroy() {

        }

        @Override
        public boolean isInitialized() {
            // The stub reports itself as not initialized, and its init and destroy do nothing.
            return false;
        }
    };

    /**
     * Natural keys of the four test units. The first three are looked up in the data the template
     * loads, and TEST0000004 exists only after createContainer4 has run.
     */
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");

    /**
     * Fixed work-instruction keys. The first three must resolve in the loaded data for the lookups
     * and dispatches to find them. The fourth equals the 9991 gkey given to the work instruction
     * that createContainer4 creates.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1_599_022_048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203_975_136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1_126_586_080L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder4 = WorkInstructionKeyHolder.get(9_991L);

    /**
     * Point of work whose natural key is also used to find the crane che in prepareCrane.
     */
    private final PointOfWorkNaturalKey _powK31Nk = PointOfWorkNaturalKey.get("K31");
    /**
     * The same padded literal that prepareCrane trims before looking up the work queue.
     */
    private static final String QUEUE = " yard-Admin ";
}
