/*
 * TestNG scenarios drive work instructions whose payload is a TBD unit instead of a container
 * through dispatch to an ITV (truck 720) and, where needed, through RMG 721, checking the XML RDT
 * forms and job content each device sees. Each test builds a CacheTemplate subclass whose execute
 * stages domain data: TBD units through createTbdUnit, moves through WorkFlowTestUtil.prepareMove,
 * and plans through preparePlan, preparePlan2 or prepareContainerPlan. It then logs equipment in
 * and makes it available with XML messages, and sends a Bento dispatch request to
 * DispatchRequestProcessor. After that it plays truck or RMG messages and asserts XPath matches on
 * responses and on broadcast form changes. Order matters: a plan must map an instruction to a TBD
 * unit before joblistRMG waits for that unit, and each che is logged in before its availability
 * message.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheMovePurpose;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.TbdUnitNaturalKey;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.ECN4UtilSaTestHelper;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachine;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.TbdUnitBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.util.BentoMessageAssert;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * The superclass chain supplies assertMessageRequestResponseXPath, assertBroadcastMessageReceived,
 * sendRequest and the assertNotNull-style checks used below, since none of them is declared or
 * statically imported here; the class-level TestNG group xmlrdt2 applies to every public test
 * method.
 */
@Test(groups = {"xmlrdt2"})
public class TruckWorkFlowTBDDispatchXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {


    /**
     * ITV dispatched to a TBD unit move; the RMG later resolves the TBD unit to a container.
     */
    @Test
    public void testITVScreenAfterRMGResolvesTbdUnitToContainer() {
        // Scenario: TBD_000051 gets line operator MSK, the first instruction is mapped to it and
        // dispatched to truck 720, and RMG 721 lifts it as a TBD unit and then resolves it to
        // container TEST0000001. The truck's job must switch from the TBD unit to that container
        // without a form change, and must keep the container after the truck reaches origin.
        CacheTemplate clientTemplate = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

                final IEcn4Context iEcn4Context = inBootstrap.getContext();
                // Both TBD units get MSK, but only TBD_000051 takes part in this scenario.
                createTbdUnit("MSK", iEcn4Context);
                // Sets up the move of TEST0000001 under key holder 1; 331A04.C is also the
                // position the truck reports later when advanceITVFromETOToEAT moves it to
                // empty-at-origin.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", iEcn4Context);

                // Prepare the Plan
                preparePlan(iEcn4Context);

                // prepare available Trucks
                prepareTrucks(iEcn4Context, TRUCK_720);

                // prepare available RMGs
                prepareRMGs(iEcn4Context, RMG_721);

                // Send the joblist request message to make RMG joblist and assign assignable work
                joblistRMG(iEcn4Context, RMG_721);

                // Looked up only after prepareTrucks has written the truck kind and mode, so the
                // dispatch request is built from the che as the truck helpers left it.
                final Che itv = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(TRUCK_720), iEcn4Context);
                assertNotNull(itv);
                // Holder 1a carries the same key value as holder 1 passed to prepareMove, and the
                // instruction fetched through it is the one whose version, pkey and slots go into
                // the dispatch request.
                final WorkInstruction workInstruction_2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1a.getKey(), iEcn4Context);
                assertNotNull(workInstruction_2);

                // Send a dispatch message to bento
                // assert success response
                bentoDispatchTBDToITV(itv, workInstruction_2, iEcn4Context);
                // wait for delivered trucks notification
                assertBroadcastMessageReceived(CheNaturalKey.get(TRUCK_720), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), iEcn4Context);

                // Start the move
                // The RMG Chooses Work (Lift) to fetch a container
                pickLiftJobOnRmgChe721(TBD_UNIT_NATURAL_KEY_1.toString(), iEcn4Context);

                // verify the truck's job refers to the TBD unit
                assertITVRefersToTBDUnit(iEcn4Context);

                // resolve tbdunit to container
                // Send tbdunit in Tell message to RMG
                resolveTBDUnitToContainerOnRmgChe721(TBD_UNIT_NATURAL_KEY_1.toString(), _containerNaturalKey1.toString(), iEcn4Context);
                // The container on the RMG equals the container id we set up
                // The original state is ETO since the move has not been confirmed
                assertITVGetsContainerUpdateOnETO(iEcn4Context);

                // Advancing to EAT
                advanceITVFromETOToEAT(TRUCK_720, "331A04.C", iEcn4Context);
                // The container must still be on the job after the truck moves to empty-at-origin,
                // so the resolution is not tied to the empty-to-origin form.
                assertITVGetsContainerUpdateOnEAO(iEcn4Context);

            }

            // Picks the job by TBD unit id from FORM_JOB_LIST with action A; a TBD pick is
            // answered with FORM_TBDUNIT, whereas the container pick in the mixed test is answered
            // with FORM_DISPATCH.
            private void pickLiftJobOnRmgChe721(String inContainerID, IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721' action='A'>" +
                        "    <tbdunit EQID='" + inContainerID + "'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId = 'FORM_TBDUNIT']", inContext);
            }

            // Sends action G from FORM_TBDUNIT carrying the container id and the TBD unit id
            // together, which resolves the unit to that container; the RMG's response must move it
            // on to FORM_DISPATCH.
            private void resolveTBDUnitToContainerOnRmgChe721(final String inTBDUnitID, final String inContainerID, IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TBDUNIT' MSID='8'>" +
                        "  <che CHID='721' action='G'>" +
                        "    <container EQID='" + inContainerID + "'/>" +
                        "    <tbdunit EQID='" + inTBDUnitID + "'/>" +
                        "  </che>" +
                        "</message>";
                // Make sure we have a state context so that it can render something
                setUserMsgToStateContext(inContext, "721");
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId = 'FORM_DISPATCH']", inContext);
            }

            // Queries truck 720 twice with a type 2609 message that names only the che: the job
            // must still reference TBD_000051, and the truck must still be on
            // FORM_TRUCK_EMPTY_TO_ORIGIN, so the RMG lift alone changes neither.
            private void assertITVRefersToTBDUnit(IEcn4Context inContext) throws Exception {
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "/message/che/work/job/tbdunit[@EQID= 'TBD_000051']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "/message[@formId = 'FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
            }

            // Same two queries after the resolve: the job now carries container TEST0000001 where
            // the TBD unit was, while the truck's form has not changed.
            private void assertITVGetsContainerUpdateOnETO(IEcn4Context inContext) throws Exception {
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "/message/che/work/job/container[@EQID= 'TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "/message[@formId = 'FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
            }

            // Truck reports arrival with action B and its position; the response must switch to
            // FORM_TRUCK_EMPTY_AT_ORIGIN. inCheId and inSpot are concatenated into XML attributes
            // as given, so they must not contain quote characters.
            private void advanceITVFromETOToEAT(String inCheId, String inSpot, IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='" + inCheId + "' action='B'>" +
                        "    <position PPOS='" + inSpot + "'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId = 'FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

            }

            // Only the job content is checked here, because advanceITVFromETOToEAT has already
            // asserted the form change.
            private void assertITVGetsContainerUpdateOnEAO(IEcn4Context inContext) throws Exception {
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "/message/che/work/job/container[@EQID= 'TEST0000001']", inContext);
            }


        };
        clientTemplate.initAndExecute();
    }


    /**
     * MIXED TBD & CONTAINER
     * MSC TBD on RMG and MSC Container on Yard tests
     */
    @Test
    public void testMixedTBDContainerPayloadDispatchToITV() {
        // Scenario: the first instruction keeps its container (TEST0000001) and the second is
        // mapped to TBD_000052, and both jobs are dispatched to truck 720 one after the other. The
        // RMG then lifts and places the container on the truck, after which TBD_000052 must still
        // be in the truck's work.
        CacheTemplate clientTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

                final IEcn4Context iEcn4Context = inBootstrap.getContext();
                // MSC is the line operator in this test and in every later one; the wheeled-heap
                // tests match containers against it.
                createTbdUnit("MSC", iEcn4Context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", iEcn4Context);
                // Second move, container TEST0000002 under key holder 2, between 303A02.A and
                // 331A02.A; preparePlan2 then remaps that instruction to TBD_000052.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A02.A", _workInstructionKeyHolder2, "331A02.A", iEcn4Context);

                // Prepare the Plan
                prepareContainerPlan(iEcn4Context);
                // prepareContainerPlan plans the first instruction without remapping it, and
                // preparePlan2 maps the second one to TBD_000052, giving one container job and one
                // TBD job.
                preparePlan2(iEcn4Context);

                // TBD_000052 is given yard position 303A02.A, the slot that prepareMove used for
                // container TEST0000002.
                final TbdUnit tbdUnit2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(TBD_UNIT_NATURAL_KEY_2, iEcn4Context);
                assertNotNull(tbdUnit2);
                // Setup TBD dwell position
                DomainModelTestUtil.update(tbdUnit2, Collections.singletonMap(TbdUnitBizMetafield.TBDU_YARD_POSITION, "303A02.A"), iEcn4Context);

                // Two Trucks
                // prepare available Trucks
                prepareTrucks(iEcn4Context, TRUCK_720, TRUCK_701);

                // prepare available RMGs
                prepareRMGs(iEcn4Context, RMG_721);

                // Send the joblist request message to make RMG joblist and assign assignable work
                joblistRMG(iEcn4Context, RMG_721);

                final Che itv = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(TRUCK_720), iEcn4Context);
                assertNotNull(itv);
                // mixed TBD & Container test
                final WorkInstruction workInstruction_1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1a.getKey(), iEcn4Context);
                assertNotNull(workInstruction_1);

                // Send a dispatch message to bento
                // assert success response
                bentoDispatchTBDToITV(itv, workInstruction_1, iEcn4Context);
                // wait for delivered trucks notification
                assertBroadcastMessageReceived(CheNaturalKey.get(TRUCK_720), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), iEcn4Context);

                // The descendant XPath //container only requires TEST0000001 somewhere in truck
                // 720's work, not in a given job.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", iEcn4Context);

                // The truck drives empty to 331A04.C and must reach empty-at-origin before the
                // second job is dispatched.
                testDriveEmpty(iEcn4Context);

                // This is the instruction preparePlan2 tied to TBD_000052.
                final WorkInstruction workInstruction_2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), iEcn4Context);
                assertNotNull(workInstruction_2);

                // Send a dispatch message to bento
                // assert success response
                bentoDispatchTBDToITV(itv, workInstruction_2, iEcn4Context);
                // wait for delivered trucks notification
                assertBroadcastMessageReceived(CheNaturalKey.get(TRUCK_720), StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), iEcn4Context);

                // After the second dispatch the container job must still be there, so adding the
                // TBD job appends to the truck's work rather than replacing it.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", iEcn4Context);


                // The RMG Chooses Work (Lift) to fetch a container
                // Work Flow test method: Start the Move
                pickLiftJobOnRmgChe721("TEST0000001", iEcn4Context);

                // RMG places the container on the truck
                // Work flow test method: Place Container On Chassis
                placeContainerOn720(iEcn4Context);

                // Verify the second TBD unit is on the truck's work
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//tbdunit[@EQID='TBD_000052']", iEcn4Context);

            }

            // RMG 721 places TEST0000001 on truck 720 with action C; the position names NO_SLOT,
            // the truck's CHID and JPOS FWD, and the RMG must be returned to FORM_JOB_LIST.
            private void placeContainerOn720(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='721' action='C'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='NO_SLOT' CHID='720' JPOS='FWD'  />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                // update truck that move is underway
                assertBroadcastMessageReceived(_che720NaturalKey, StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
                // After the placement the truck is on empty-to-origin with its job at
                // CARRY_UNDERWAY and still holding the container; in testPlaceTBDUnitOntoITV,
                // where the truck has one job only, placement leads to FORM_TRUCK_LADEN_TO_DEST
                // instead.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//job[@moveStage='CARRY_UNDERWAY']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
            }

            // Container pick by EQID from FORM_JOB_LIST; unlike the TBD pick in the first test,
            // the answer is FORM_DISPATCH.
            private void pickLiftJobOnRmgChe721(String inContainerID, IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721' action='A'>" +
                        "    <container EQID='" + inContainerID + "'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
            }

            // Drive-empty message fixed to che 720 and slot 331A04.C, answered with
            // empty-at-origin.
            private void testDriveEmpty(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A04.C'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
            }

            // Applies the same updates as preparePlan to the first work instruction (planned
            // stage, TWIN_WITH, TWIN_INTENDED_CARRY, LOC_SLOT 331A01.A) but never calls
            // mapWorkInstructionToTbdUnit, so that instruction keeps its container keys.
            private void prepareContainerPlan(@NotNull IEcn4Context inContext) {
                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class, inContext);
                workInstruction.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, false);
                final Map<MetafieldId, Object> changedValues = new HashMap<>();
                changedValues.put(WorkInstructionBizMetafield.TWIN_WITH, 'X');
                changedValues.put(WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, false);
                changedValues.put(WorkInstructionBizMetafield.LOC_SLOT, "331A01.A");
                DomainModelTestUtil.update(workInstruction, changedValues, inContext);
            }

            // Declaring joblistRMG in this anonymous class hides the outer one for calls made in
            // execute, because Java looks up a method name in the innermost class that declares
            // it; this version waits for both the TBD job and the container job.
            private void joblistRMG(IEcn4Context inContext, String inCheID) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='" + inCheID + "'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";
                // Wait for tbd on response
                assertMessageRequestResponseXPath(inputMsg, "//joblist/job/tbdunit[@EQID='TBD_000052']", inContext);
                // Wait for container on response
                assertMessageRequestResponseXPath(inputMsg, "//joblist/job/container[@EQID='TEST0000001']", inContext);
            }

        };
        clientTemplate.initAndExecute();
    }

    /**
     * Add 'on' TBD Dispatch to ITV
     */
    @Test
    public void testAddOnTBDDispatchToITV() {
        // Scenario: both instructions are mapped to TBD units and dispatched to the same truck one
        // after the other; the truck stays on empty-to-origin and its work must list both units.
        CacheTemplate clientTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

                final IEcn4Context iEcn4Context = inBootstrap.getContext();
                createTbdUnit("MSC", iEcn4Context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", iEcn4Context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A02.A", _workInstructionKeyHolder2, "331A02.A", iEcn4Context);

                // preparePlan maps the first instruction to TBD_000051 and preparePlan2 maps the
                // second to TBD_000052, so both jobs carry TBD units.
                preparePlan(iEcn4Context);
                preparePlan2(iEcn4Context);

                // Two Trucks
                // prepare available Trucks
                prepareTrucks(iEcn4Context, TRUCK_720, TRUCK_701);

                // prepare available RMGs
                prepareRMGs(iEcn4Context, RMG_721);

                // Send the joblist request message to make RMG joblist and assign assignable work
                joblistRMG(iEcn4Context, RMG_721);

                final Che itv = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(TRUCK_720), iEcn4Context);
                assertNotNull(itv);
                final WorkInstruction workInstruction_1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1a.getKey(), iEcn4Context);
                assertNotNull(workInstruction_1);

                bentoDispatchTBDToITV(itv, workInstruction_1, iEcn4Context);

                // wait for delivered trucks notification
                assertBroadcastMessageReceived(CheNaturalKey.get(TRUCK_720), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), iEcn4Context);

                // After the first dispatch only TBD_000051 is expected on the truck.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//tbdunit[@EQID='TBD_000051']", iEcn4Context);

                // The second TBD job goes to truck 720 while the truck is still on empty-to-origin
                // from the first one.
                final WorkInstruction workInstruction_2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), iEcn4Context);
                assertNotNull(workInstruction_2);
                bentoDispatchTBDToITV(itv, workInstruction_2, iEcn4Context);
                // wait for delivered trucks notification
                assertBroadcastMessageReceived(CheNaturalKey.get(TRUCK_720), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), iEcn4Context);

                // Verify both TBD units exist on the truck
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//tbdunit[@EQID='TBD_000051']", iEcn4Context);
                // Finding both units proves the second dispatch added to the truck's work instead
                // of replacing the first job.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//tbdunit[@EQID='TBD_000052']", iEcn4Context);

            }


        };
        clientTemplate.initAndExecute();
    }

    /**
     * Form TBDUNIT XMLRDT when TBD dispatched to ITV
     */
    @Test
    public void testFormTbdUnitXMLRDTWhenTBDDispatchToITV() {
        // Scenario: two trucks are available but only 720 gets the TBD job, and the RMG's response
        // to lifting the TBD unit must name 720 as the transport.
        CacheTemplate clientTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

                final IEcn4Context iEcn4Context = inBootstrap.getContext();
                createTbdUnit("MSC", iEcn4Context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", iEcn4Context);

                // Prepare the Plan
                preparePlan(iEcn4Context);

                // Two Trucks
                // prepare available Trucks
                prepareTrucks(iEcn4Context, TRUCK_720, TRUCK_701);

                // prepare available RMGs
                prepareRMGs(iEcn4Context, RMG_721);

                // Send the joblist request message to make RMG joblist and assign assignable work
                joblistRMG(iEcn4Context, RMG_721);

                final Che itv = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(TRUCK_720), iEcn4Context);
                assertNotNull(itv);
                final WorkInstruction workInstruction_1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1a.getKey(), iEcn4Context);
                assertNotNull(workInstruction_1);

                bentoDispatchTBDToITV(itv, workInstruction_1, iEcn4Context);

                // wait for delivered trucks notification
                assertBroadcastMessageReceived(CheNaturalKey.get(TRUCK_720), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), iEcn4Context);
                // The RMG Chooses Work (Lift) to fetch a container
                pickLiftJobOnRmgChe721(TBD_UNIT_NATURAL_KEY_1.toString(), iEcn4Context);
            }

            // Same lift message as in the first test; the assertion checks the transport che in
            // the response rather than its form id.
            private void pickLiftJobOnRmgChe721(String inContainerID, IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721' action='A'>" +
                        "    <tbdunit EQID='" + inContainerID + "'/>" +
                        "  </che>" +
                        "</message>";
                // With two trucks available, the lift response is expected to name truck 720, to
                // which the TBD job was dispatched, as the transport for the TBD job.
                assertMessageRequestResponseXPath(inputMsg, "/message/che/work/job/transport/che[@CHID = '720']", inContext);
            }
        };
        clientTemplate.initAndExecute();
    }

    /**
     * TBD Dispatch to Bomcart Pulling ITV
     */
    @Test
    public void testTBDDispatchToBomcartPullingITV() {
        // Scenario: a single truck is made available with TRAL='Y' through prepareTrucks and takes
        // the TBD job, after which the RMG's job list, refreshed from FORM_JOB_LIST, must still
        // show TBD_000051.
        CacheTemplate clientTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

                final IEcn4Context iEcn4Context = inBootstrap.getContext();
                createTbdUnit("MSC", iEcn4Context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", iEcn4Context);

                // Plan
                preparePlan(iEcn4Context);

                // Single Truck
                // prepare available Trucks
                prepareTrucks(iEcn4Context, TRUCK_720);

                // prepare available RMGs
                prepareRMGs(iEcn4Context, RMG_721);

                // Send the joblist request message to make RMG joblist and assign assignable work
                joblistRMG(iEcn4Context, RMG_721);

                final Che itv = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(TRUCK_720), iEcn4Context);
                assertNotNull(itv);
                final WorkInstruction workInstruction_1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1a.getKey(), iEcn4Context);
                assertNotNull(workInstruction_1);

                bentoDispatchTBDToITV(itv, workInstruction_1, iEcn4Context);

                // wait for delivered trucks notification
                assertBroadcastMessageReceived(CheNaturalKey.get(TRUCK_720), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), iEcn4Context);

                // Refresh joblist request message to see job list changes
                refreshJoblistRMG(iEcn4Context, RMG_721);
            }
        };
        clientTemplate.initAndExecute();
    }

    /**
     * TBD Dispatch to ITV with no Chassis
     * Truck does not have a chassis
     */
    @Test
    public void testTBDDispatchToNotConnectedITV() {
        // Scenario: the truck is made available with TRAL='N'. The dispatch still succeeds,
        // because the helper asserts a success response, but the truck is broadcast
        // FORM_TRUCK_FETCH_TRAILER, and the driver then enters a chassis.
        CacheTemplate clientTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context iEcn4Context = inBootstrap.getContext();
                createTbdUnit("MSC", iEcn4Context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", iEcn4Context);
                // Plan
                preparePlan(iEcn4Context);
                // Single Truck
                // prepare available Truck
                prepareSingleTruckNotConnected(TRUCK_720, iEcn4Context);

                final Che itv = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(TRUCK_720), iEcn4Context);
                assertNotNull(itv);
                final WorkInstruction workInstruction_1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1a.getKey(), iEcn4Context);
                assertNotNull(workInstruction_1);
                // Uses the outer three-argument helper, because this anonymous class declares no
                // method of that name.
                bentoDispatchTBDToITV(itv, workInstruction_1, iEcn4Context);
                // wait for fetch trailer truck status
                assertBroadcastMessageReceived(CheNaturalKey.get(TRUCK_720), StateId.get("FORM_TRUCK_FETCH_TRAILER"), iEcn4Context);

                // prepare trailer
                prepareChassis(_containerNaturalKey2.toString(), iEcn4Context);

                // Send message to FORM_TRUCK_FETCH_TRAILER with chassis
                testFailedDriverEntersSpecificChassis(CheNaturalKey.get(TRUCK_720), iEcn4Context);

                // The specific chassis was accepted, so the truck is already at FORM_TRUCK_EMPTY_TO_ORIGIN;
                // this entry, still sent from FORM_TRUCK_FETCH_TRAILER, is answered as a stale form (msgID 7).
                testEnterNonSpecificChassis(CheNaturalKey.get(TRUCK_720), iEcn4Context);
            }


            // Action U from FORM_TRUCK_FETCH_TRAILER names PPOS YARD and CHASSIS TEST0000002, the
            // container that prepareChassis has just turned into a chassis; the CHID comes from
            // the natural key's toString().
            private void testFailedDriverEntersSpecificChassis(@NotNull final CheNaturalKey inCheNaturalKey, @NotNull final IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                        "  <che CHID='" + inCheNaturalKey.toString() + "' action='U'>" +
                        "    <position PPOS='YARD' CHASSIS='TEST0000002' />" +
                        "  </che>" +
                        "</message>";

                // A job of TBD units only takes any chassis (DefaultChassisValidator.isChassisValidForJobs),
                // so the pull is accepted and the truck goes on to FORM_TRUCK_EMPTY_TO_ORIGIN.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()='No Error']", inContext);

            }

            // Same action U without a CHASSIS attribute; only the form id of the response is
            // checked.
            private void testEnterNonSpecificChassis(@NotNull final CheNaturalKey inCheNaturalKey, @NotNull final IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String inputMsg2 = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                        "  <che CHID='" + inCheNaturalKey.toString() + "' action='U'>" +
                        "    <position PPOS='YARD'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
            }


        };
        clientTemplate.initAndExecute();
    }

    /**
     * TBD Dispatch to Specific Chassis Pulling ITV
     * Truck has chassis attached and was assigned to a trailer
     */
    @Test
    public void testTBDDispatchToSpecificChassisPullingITV() {
        // Scenario: the truck is made available with TEST0000002, prepared as a chassis, as its
        // TRAL value, and the dispatch with an empty nominated chassis must put it straight on
        // empty-to-origin instead of FORM_TRUCK_FETCH_TRAILER.
        CacheTemplate clientTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context iEcn4Context = inBootstrap.getContext();
                createTbdUnit("MSC", iEcn4Context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", iEcn4Context);


                // Plan
                preparePlan(iEcn4Context);
                // Setup trailer
                prepareChassis(_containerNaturalKey2.toString(), iEcn4Context);

                // remove the container nkey and gkey from the workinstruction2
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, (Object) 0L), iEcn4Context);
                // Instruction 2 is never dispatched in this test; the cast to Object makes each
                // singleton map's value type Object instead of Long.
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, (Object) 0L), iEcn4Context);

                // Single Truck with chassis attached
                // prepare available Truck
                prepareSingleTruckWithSpecificChassis(TRUCK_720, _containerNaturalKey2.toString(), iEcn4Context);

                final Che itv = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(TRUCK_720), iEcn4Context);
                assertNotNull(itv);
                final WorkInstruction workInstruction_1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1a.getKey(), iEcn4Context);
                assertNotNull(workInstruction_1);
                // This call resolves to the three-argument method declared just below in this
                // anonymous class, which builds the same request as the outer helper.
                bentoDispatchTBDToITV(itv, workInstruction_1, iEcn4Context);
                // wait for empty to origin truck status
                assertBroadcastMessageReceived(CheNaturalKey.get(TRUCK_720), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), iEcn4Context);
            }

            // Declaring this copy here hides the outer bentoDispatchTBDToITV for calls inside this
            // anonymous class; the request and the success expectation are the same.
            private void bentoDispatchTBDToITV(@NotNull Che inChe, @NotNull final WorkInstruction inWorkInstruction, @NotNull final IEcn4Context inIEcn4Context) {
                // Node names come from DispatchRequestProcessor through ECN4UtilSaTestHelper,
                // looked up by constant name, so they follow that class.
                final BentoNode requestNode = new BentoNode(ECN4UtilSaTestHelper.getHiddenStringValue(DispatchRequestProcessor.class, "DISPATCH_REQUEST"));
                requestNode.addString("cheNaturalKey", inChe.getNaturalKey().value());
                requestNode.addShort("cheId", inChe.getKey().shortValue());
                requestNode.addString("cheMovePurpose", CheMovePurpose.Unknown.toString());
                requestNode.addBoolean("ManuallyDispatched", false);
                // Child node
                final BentoNode wi1Node = new BentoNode(ECN4UtilSaTestHelper.getHiddenStringValue(DispatchRequestProcessor.class, "WI"));
                wi1Node.addInteger(ECN4UtilSaTestHelper.getHiddenStringValue(DispatchRequestProcessor.class, "WI_VERSION"), inWorkInstruction.getObjectVersion().intValue());
                wi1Node.addInteger("workInstructionPKey", inWorkInstruction.getPkey().intValue());
                // Leaf nodes
                final String toPosition = inWorkInstruction.getLocSlot() != null ? inWorkInstruction.getLocSlot() : "";
                final String fromPosition = inWorkInstruction.getFromLocSlot() != null ? inWorkInstruction.getFromLocSlot() : "";
                assert toPosition != null;
                assert fromPosition != null;
                wi1Node.addString("workInstructionToPosition", toPosition);
                wi1Node.addString("workInstructionFromPosition", fromPosition);
                requestNode.addChildNode(wi1Node);

                requestNode.addString(ECN4UtilSaTestHelper.getHiddenStringValue(DispatchRequestProcessor.class, "WI_NOMINATED_CHASSIS"), "");

                final IBentoRequestProcessor bentoRequestProcessor = new DispatchRequestProcessor(inIEcn4Context);
                final BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 1)).getMessage();
                // expect correct response node
                assertEquals(ECN4UtilSaTestHelper.getHiddenStringValue(DispatchRequestProcessor.class, "DISPATCH_RESPONSE"), responseNode.getName());

                // expect success response
                BentoMessageAssert.assertSuccessResponse(responseNode);

            }
        };
        clientTemplate.initAndExecute();
    }

    /**
     * Attempt to assign an ITV with TBD with wrong chassis should not assign the work and should set the ITV to unavailable.
     */
    @Test
    public void testFailedTBDDispatchToWithNominatedChassisITV() {
        // Scenario: the truck is made available with TRAL='Y', TEST0000002 is made a chassis, and
        // the dispatch nominates TEST0000002; the processor must answer with an error response and
        // the truck is broadcast FORM_TRUCK_IDLE.
        CacheTemplate clientTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context iEcn4Context = inBootstrap.getContext();
                createTbdUnit("MSC", iEcn4Context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", iEcn4Context);

                // Plan
                preparePlan(iEcn4Context);
                // Setup trailer
                prepareChassis(_containerNaturalKey2.toString(), iEcn4Context);

                // Single Truck
                // prepare available Truck
                prepareTrucks(iEcn4Context, TRUCK_720);
                final Che itv = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(TRUCK_720), iEcn4Context);
                assertNotNull(itv);

                final WorkInstruction workInstruction_1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1a.getKey(), iEcn4Context);
                // From here the only bentoDispatchTBDToITV visible by simple name is the
                // four-argument one declared below, so this call must supply a chassis id.
                assertNotNull(workInstruction_1);
                // Dispatch to truck with nominated chassis set
                bentoDispatchTBDToITV(itv, workInstruction_1, _containerNaturalKey2.toString(), iEcn4Context);
                // wait for idle truck status
                assertBroadcastMessageReceived(CheNaturalKey.get(TRUCK_720), StateId.get("FORM_TRUCK_IDLE"), iEcn4Context);
            }

            // Builds the same request as the outer helper except that the nominated chassis field
            // carries inChassisID instead of an empty string, and expects an error response
            // instead of success.
            private void bentoDispatchTBDToITV(@NotNull Che inChe, @NotNull final WorkInstruction inWorkInstruction, @NotNull final String inChassisID, @NotNull final IEcn4Context inIEcn4Context) {
                final BentoNode requestNode = new BentoNode(ECN4UtilSaTestHelper.getHiddenStringValue(DispatchRequestProcessor.class, "DISPATCH_REQUEST"));
                requestNode.addString("cheNaturalKey", inChe.getNaturalKey().value());
                requestNode.addShort("cheId", inChe.getKey().shortValue());
                requestNode.addString("cheMovePurpose", CheMovePurpose.Unknown.toString());
                requestNode.addBoolean("ManuallyDispatched", false);
                // Child node
                final BentoNode wi1Node = new BentoNode(ECN4UtilSaTestHelper.getHiddenStringValue(DispatchRequestProcessor.class, "WI"));
                wi1Node.addInteger(ECN4UtilSaTestHelper.getHiddenStringValue(DispatchRequestProcessor.class, "WI_VERSION"), inWorkInstruction.getObjectVersion().intValue());
                wi1Node.addInteger("workInstructionPKey", inWorkInstruction.getPkey().intValue());
                // Leaf nodes
                final String toPosition = inWorkInstruction.getLocSlot() != null ? inWorkInstruction.getLocSlot() : "";
                final String fromPosition = inWorkInstruction.getFromLocSlot() != null ? inWorkInstruction.getFromLocSlot() : "";
                assert toPosition != null;
                assert fromPosition != null;
                wi1Node.addString("workInstructionToPosition", toPosition);
                wi1Node.addString("workInstructionFromPosition", fromPosition);
                requestNode.addChildNode(wi1Node);
                // Set nominated chassis to the given chassis id
                requestNode.addString(ECN4UtilSaTestHelper.getHiddenStringValue(DispatchRequestProcessor.class, "WI_NOMINATED_CHASSIS"), inChassisID);

                final IBentoRequestProcessor bentoRequestProcessor = new DispatchRequestProcessor(inIEcn4Context);
                // A new processor is built on the context for each call; the response node is read
                // from the processed envelope.
                final BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 1)).getMessage();
                // expect correct response node
                assertEquals(ECN4UtilSaTestHelper.getHiddenStringValue(DispatchRequestProcessor.class, "DISPATCH_RESPONSE"), responseNode.getName());

                // expect error since the nominated chassis is wrong
                BentoMessageAssert.assertErrorResponse(responseNode);

            }
        };
        clientTemplate.initAndExecute();
    }

    /**
     * Sends a dispatch request for the work instruction to the given che and expects a success response.
     */
    private void bentoDispatchTBDToITV(@NotNull Che inChe, @NotNull final WorkInstruction inWorkInstruction, @NotNull final IEcn4Context inIEcn4Context) {
        // The request node is named by the processor's DISPATCH_REQUEST value, read from
        // DispatchRequestProcessor so the name the test sends follows that class.
        final BentoNode requestNode = new BentoNode(ECN4UtilSaTestHelper.getHiddenStringValue(DispatchRequestProcessor.class, "DISPATCH_REQUEST"));
        requestNode.addString("cheNaturalKey", inChe.getNaturalKey().value());
        // The che key is narrowed with shortValue(), so cheId is only right for keys within the
        // short range; a key of 40000, for example, wraps to a negative number.
        requestNode.addShort("cheId", inChe.getKey().shortValue());
        // Move purpose is always Unknown and ManuallyDispatched is always false in these requests.
        requestNode.addString("cheMovePurpose", CheMovePurpose.Unknown.toString());
        requestNode.addBoolean("ManuallyDispatched", false);
        // Child node
        final BentoNode wi1Node = new BentoNode(ECN4UtilSaTestHelper.getHiddenStringValue(DispatchRequestProcessor.class,"WI"));
        // Version and pkey are narrowed with intValue(); values outside the int range would be
        // truncated in the request.
        wi1Node.addInteger(ECN4UtilSaTestHelper.getHiddenStringValue(DispatchRequestProcessor.class, "WI_VERSION"), inWorkInstruction.getObjectVersion().intValue());
        wi1Node.addInteger("workInstructionPKey", inWorkInstruction.getPkey().intValue());
        // Leaf nodes
        final String toPosition =  inWorkInstruction.getLocSlot() != null ? inWorkInstruction.getLocSlot() : "";
        final String fromPosition =  inWorkInstruction.getFromLocSlot() != null ? inWorkInstruction.getFromLocSlot() : "";
        // Java assert statements run only when assertions are enabled in the JVM; otherwise these
        // lines check nothing.
        assert toPosition != null;
        assert fromPosition != null;
        wi1Node.addString("workInstructionToPosition", toPosition);
        wi1Node.addString("workInstructionFromPosition", fromPosition);
        // The request carries exactly one WI child, so each call dispatches one instruction;
        // dispatching two jobs takes two calls, as in the add-on test.
        requestNode.addChildNode(wi1Node);

        // An empty nominated chassis is sent here; the four-argument variant in
        // testFailedTBDDispatchToWithNominatedChassisITV fills this field and expects an error.
        requestNode.addString(ECN4UtilSaTestHelper.getHiddenStringValue(DispatchRequestProcessor.class, "WI_NOMINATED_CHASSIS"), "");

        // A new processor is created for each dispatch on the given context; process takes an
        // envelope built from the request node, and getMessage() gives the response node checked
        // below.
        final IBentoRequestProcessor bentoRequestProcessor = new DispatchRequestProcessor(inIEcn4Context);
        final BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 1)).getMessage();
        // expect correct response node
        assertEquals(ECN4UtilSaTestHelper.getHiddenStringValue(DispatchRequestProcessor.class, "DISPATCH_RESPONSE"), responseNode.getName());

        // expect success response
        BentoMessageAssert.assertSuccessResponse(responseNode);

    }

    /**
     * TBD Pull Container from Wheeled Heap
     * Merge validation - ITV picks up and places container on chassis
     */
    @Test
    public void testTBDPullContainerFromWheeledHeap() {
        // Scenario: block AG is the origin, and TBD_000051 sits there. The driver first tries to
        // pull TEST0000002, which is refused with a merge message about line operator, and then
        // pulls TEST0000003, which was given MSC and is accepted with the truck going laden to
        // destination.
        CacheTemplate clientTemplate = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context iEcn4Context = inBootstrap.getContext();
                createTbdUnit("MSC", iEcn4Context);
                // AG is given yard block type 11 before the move is prepared with AG as one of its
                // two positions.
                WorkFlowTestUtil.setYardBlockType("AG", 11, iEcn4Context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AG", _workInstructionKeyHolder1,
                        "303A14.A", iEcn4Context);

                // Plan
                preparePlan(iEcn4Context);

                // Set container3 to merge container for merge confirmation
                setContainerLineOperator(_containerNaturalKey3, "MSC", iEcn4Context);

                // Set the origin to wheeled heap
                setTbdFromPosToBeAGBlock(TBD_UNIT_NATURAL_KEY_1, iEcn4Context);

                // prepare available Truck
                prepareSingleTruckNotConnected(TRUCK_720, iEcn4Context);

                final Che itv = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(TRUCK_720), iEcn4Context);
                assertNotNull(itv);
                final WorkInstruction workInstruction_1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1a.getKey(), iEcn4Context);
                assertNotNull(workInstruction_1);
                // The truck was prepared with TRAL='N' as in testTBDDispatchToNotConnectedITV, yet
                // the broadcast expected here is empty-to-origin, not FORM_TRUCK_FETCH_TRAILER.
                bentoDispatchTBDToITV(itv, workInstruction_1, iEcn4Context);
                // wait for empty to origin truck status
                assertBroadcastMessageReceived(CheNaturalKey.get(TRUCK_720), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), iEcn4Context);

                // Send message to driver
                testDriveEmptyToWheeledBlock(iEcn4Context);

                // Send message to FORM_TRUCK_EMPTY_AT_ORIGIN
                // ITV Driver attempts to pull invalid Container from Wheeled Heap
                testFailPullValidContainer(iEcn4Context);
                // ITV Driver pulls valid Container from Wheeled Heap
                testPullValidContainer(iEcn4Context);
            }

            // Pull action from FORM_TRUCK_EMPTY_AT_ORIGIN names TEST0000002 at AG; this test never
            // gave TEST0000002 line operator MSC, and contains() lets the refusal text appear
            // anywhere in displayMsg.
            private void testFailPullValidContainer(@NotNull final IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String testContainerTwo = "TEST0000002";
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='Pull'>" +
                        "    <container EQID='" + testContainerTwo + "'>" +
                        "      <position PPOS='AG'/>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Merge not allowed since line operator')]", inContext);
            }
            // Pulls TEST0000003, which setContainerLineOperator gave the same MSC line operator as
            // the TBD units, and expects FORM_TRUCK_LADEN_TO_DEST.
            private void testPullValidContainer(@NotNull final IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String testContainerTwo = "TEST0000003";
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='Pull'>" +
                        "    <container EQID='" + testContainerTwo + "'>" +
                        "      <position PPOS='AG'/>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
            }


        };
        clientTemplate.initAndExecute();
    }

    /**
     * TBD Pull TBDUnit from Wheeled Heap
     */
    @Test
    public void testTBDPullTBDUnitFromWheeledHeap() {
        // Scenario: same set-up as testTBDPullContainerFromWheeledHeap, but the driver pulls
        // TBD_000051 itself at AG and goes laden to destination.
        CacheTemplate clientTemplate = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context iEcn4Context = inBootstrap.getContext();
                createTbdUnit("MSC", iEcn4Context);
                WorkFlowTestUtil.setYardBlockType("AG", 11, iEcn4Context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AG", _workInstructionKeyHolder1,
                        "303A14.A", iEcn4Context);

                // Plan
                preparePlan(iEcn4Context);

                // Set container3 to merge container for merge confirmation
                setContainerLineOperator(_containerNaturalKey3, "MSC", iEcn4Context);

                // Set the origin to wheeled heap
                setTbdFromPosToBeAGBlock(TBD_UNIT_NATURAL_KEY_1, iEcn4Context);

                // prepare available Truck
                prepareSingleTruckNotConnected(TRUCK_720, iEcn4Context);

                final Che itv = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(TRUCK_720), iEcn4Context);
                assertNotNull(itv);
                final WorkInstruction workInstruction_1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1a.getKey(), iEcn4Context);
                assertNotNull(workInstruction_1);
                bentoDispatchTBDToITV(itv, workInstruction_1, iEcn4Context);
                // wait for empty to origin truck status
                assertBroadcastMessageReceived(CheNaturalKey.get(TRUCK_720), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), iEcn4Context);

                // Send message to driver
                testDriveEmptyToWheeledBlock(iEcn4Context);

                // Send message to FORM_TRUCK_EMPTY_AT_ORIGIN
                // ITV Driver pulls valid TBD unit from Wheeled Heap
                testPullValidTbdUnit(iEcn4Context);
            }

            // Pulls the TBD unit by its own id at AG; only the laden-to-destination form is
            // asserted, with no display text.
            private void testPullValidTbdUnit(@NotNull final IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String testTBDUnit = "TBD_000051";
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='Pull'>" +
                        "    <tbdunit EQID='" + testTBDUnit + "'>" +
                        "      <position PPOS='AG'/>" +
                        "    </tbdunit>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
            }


        };
        clientTemplate.initAndExecute();
    }


    /**
     * Merged steps:
     * TBD Move from Wheeled Heap, Position on Yard
     * TBD Pull Position from Wheeled Slot
     * ITV Driver pulls from Position at Wheeled Heap neither drop and swap only stage container and tbdunit respectively
     */
    @Test
    public void testTBDPullPositionFromWheeledSlot() {
        // Scenario: TBD_000051 sits at AG, and the driver sends a pull that names only position
        // 303A14.A. It is sent once from empty-at-origin and, after TEST0000001 is given MSC,
        // again from FORM_CONFIRM_CONTAINER_PULLED; both must return the OK message id.
        CacheTemplate clientTemplate = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context iEcn4Context = inBootstrap.getContext();
                createTbdUnit("MSC", iEcn4Context);
                // Both AD and AG get block type 3 here, unlike the type 11 set for AG in the two
                // wheeled-heap pull tests.
                WorkFlowTestUtil.setYardBlockType("AD", 3, iEcn4Context);
                WorkFlowTestUtil.setYardBlockType("AG", 3, iEcn4Context);
                // The move of TEST0000001 runs between 303A14.A, the position later pulled, and
                // 228A01.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A14.A", _workInstructionKeyHolder1,
                        "228A01", iEcn4Context);

                // Plan
                preparePlan(iEcn4Context);
                // Set the origin to wheeled heap
                setTbdFromPosToBeAGBlock(TBD_UNIT_NATURAL_KEY_1, iEcn4Context);
                // prepare available Truck
                prepareSingleTruckNotConnected(TRUCK_720, iEcn4Context);
                final Che itv = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(TRUCK_720), iEcn4Context);
                assertNotNull(itv);
                final WorkInstruction workInstruction_1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1a.getKey(), iEcn4Context);
                assertNotNull(workInstruction_1);
                bentoDispatchTBDToITV(itv, workInstruction_1, iEcn4Context);
                // wait for empty to origin truck status
                assertBroadcastMessageReceived(CheNaturalKey.get(TRUCK_720), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), iEcn4Context);

                // Send message to driver
                testDriveEmptyToWheeledBlock(iEcn4Context);

                // ITV Driver pulls position from Wheeled Slot
                testPullPositionOnly("FORM_TRUCK_EMPTY_AT_ORIGIN", Integer.toString(XmlRdtErrorCode.OK.getId()), iEcn4Context);

                // For merge validation
                // Set line operator to merge
                setContainerLineOperator(_containerNaturalKey1, "MSC", iEcn4Context);
                // send the position to FORM_CONFIRM_CONTAINER_PULLED
                testPullPositionOnly("FORM_CONFIRM_CONTAINER_PULLED", Integer.toString(XmlRdtErrorCode.OK.getId()), iEcn4Context);

            }

            // Pull message with only a position element, no container or TBD unit; the expected id
            // arrives as a string, such as Integer.toString of XmlRdtErrorCode.OK's id, so it can
            // be spliced straight into the msgID XPath.
            private void testPullPositionOnly(@NotNull String inFormId,
                                              @NotNull final String inExpectedMessageID,
                                              @NotNull final IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String inputMsg = "<message type='2630' formId='" + inFormId + "' MSID='8'>" +
                        "  <che CHID='720' action='Pull'>" +
                        "    <position PPOS='303A14.A'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[@msgID='" + inExpectedMessageID + "']", inContext);
            }


        };
        clientTemplate.initAndExecute();
    }

    /**
     * RMG places TBDUnit onto appropriate ITV.
     */
    @Test
    public void testPlaceTBDUnitOntoITV() {
        // Scenario: after the TBD job is dispatched to truck 720, RMG 721 is prepared, lifts
        // TBD_000051 from FORM_IDLE and places it on the truck. The RMG returns to FORM_IDLE, and
        // the truck gets FORM_TRUCK_LADEN_TO_DEST with its job at CARRY_UNDERWAY.
        CacheTemplate clientTemplate = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context iEcn4Context = inBootstrap.getContext();
                createTbdUnit("MSC", iEcn4Context);
                // 331A01.A is also the LOC_SLOT that preparePlan writes into the first
                // instruction.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1,
                        "331A01.A", iEcn4Context);

                // Plan
                preparePlan(iEcn4Context);

                // Set container3 to merge container for merge confirmation
                setContainerLineOperator(_containerNaturalKey3, "MSC", iEcn4Context);

                // Set the origin to wheeled heap
                setTbdFromPosToBeAGBlock(TBD_UNIT_NATURAL_KEY_1, iEcn4Context);

                // prepare available Truck
                prepareTrucks(iEcn4Context, TRUCK_720);

                final Che itv = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(TRUCK_720), iEcn4Context);
                assertNotNull(itv);
                final WorkInstruction workInstruction_1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1a.getKey(), iEcn4Context);
                assertNotNull(workInstruction_1);
                bentoDispatchTBDToITV(itv, workInstruction_1, iEcn4Context);
                // wait for empty to origin truck status
                assertBroadcastMessageReceived(CheNaturalKey.get(TRUCK_720), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), iEcn4Context);

                // The RMG is set up only after the dispatch and is never sent a job list request,
                // and its lift below is sent from FORM_IDLE.
                prepareRMGs(RMG_721, iEcn4Context);
                pickLiftJobOnRmgChe721(TBD_UNIT_NATURAL_KEY_1.toString(), iEcn4Context);
                // Place on ITV
                placeTBDUnitOn720(iEcn4Context);
            }


            // Action C places TBD_000051 on truck 720 at NO_SLOT, JPOS FWD; the RMG's response
            // must be FORM_IDLE.
            private void placeTBDUnitOn720( IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='721' action='C'>" +
                        "    <tbdunit EQID='TBD_000051'>" +
                        "      <position PPOS='NO_SLOT' CHID='720' JPOS='FWD'  />" +
                        "    </tbdunit>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                // update truck that move is underway
                assertBroadcastMessageReceived(_che720NaturalKey, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                // The job is at CARRY_UNDERWAY and still lists TBD_000051 as its payload after
                // placement.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//job[@moveStage='CARRY_UNDERWAY']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//tbdunit[@EQID='TBD_000051']", inContext);
            }


            // TBD pick sent from FORM_IDLE rather than FORM_JOB_LIST; the answer must still be
            // FORM_TBDUNIT.
            private void pickLiftJobOnRmgChe721(String inContainerID, IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='721' action='A'>" +
                        "    <tbdunit EQID='" + inContainerID + "'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TBDUNIT']", inContext);
            }


            // Single-RMG version that, inside this anonymous class, hides the outer varargs
            // prepareRMGs; it runs the same steps as one pass of the outer loop.
            private void prepareRMGs(final String inCheID, final IEcn4Context inContext) throws Exception {
                final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheID), inContext);
                assertNotNull(liftChe);
                // Kind and operating mode are written by field name through Ecn4Util.setValue as
                // enum ordinals widened to long.
                Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                Ecn4Util.setValue(liftChe, "_powRef", null);
                Ecn4Util.setValue(liftChe, "_pow", (long) 0);
                // make lift login again after we have manipulated its pow position which was not done via the equipment interface
                loginRMG(inContext, liftChe.getShortName());
                becomeAvailableRMG(inContext, liftChe.getShortName());

            }

        };
        clientTemplate.initAndExecute();
    }


    /**
     * RMG places a different TBDUnit onto appropriate ITV.
     */
    @Test
    public void testPlaceDifferentTBDUnitOntoITV() {
        // Scenario: both instructions are mapped to TBD units at AG, but only the first one
        // (TBD_000051) is dispatched to truck 720. The RMG then lifts and places TBD_000052 on
        // that truck, which must end up laden to destination with TBD_000052 in its work.
        CacheTemplate clientTemplate = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context iEcn4Context = inBootstrap.getContext();
                createTbdUnit("MSC", iEcn4Context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1,
                        "331A01.A", iEcn4Context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A02.A", _workInstructionKeyHolder2,
                        "331A02.A", iEcn4Context);

                // Plan
                preparePlan(iEcn4Context);
                preparePlan2(iEcn4Context);

                // Set container3 to merge container for merge confirmation
                setContainerLineOperator(_containerNaturalKey3, "MSC", iEcn4Context);

                // Set the origin to wheeled heap
                setTbdFromPosToBeAGBlock(TBD_UNIT_NATURAL_KEY_1, iEcn4Context);
                // Set the origin to wheeled heap
                setTbdFromPosToBeAGBlock(TBD_UNIT_NATURAL_KEY_2, iEcn4Context);

                // prepare available Truck
                prepareTrucks(iEcn4Context, TRUCK_720);

                final Che itv = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(TRUCK_720), iEcn4Context);
                assertNotNull(itv);
                final WorkInstruction workInstruction_1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1a.getKey(), iEcn4Context);
                assertNotNull(workInstruction_1);
                bentoDispatchTBDToITV(itv, workInstruction_1, iEcn4Context);
                // wait for empty to origin truck status
                assertBroadcastMessageReceived(CheNaturalKey.get(TRUCK_720), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), iEcn4Context);

                prepareRMGs(RMG_721, iEcn4Context);
                // The lift names TBD_000052, the unit of the second instruction, which was never
                // dispatched, not the dispatched TBD_000051.
                pickLiftJobOnRmgChe721(TBD_UNIT_NATURAL_KEY_2.toString(), iEcn4Context);
                // Place on ITV
                placeTBDUnitOn720(iEcn4Context);
            }


            // Same placement as in testPlaceTBDUnitOntoITV, but for TBD_000052; the RMG still
            // returns to FORM_IDLE and the truck still goes laden to destination.
            private void placeTBDUnitOn720(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='721' action='C'>" +
                        "    <tbdunit EQID='TBD_000052'>" +
                        "      <position PPOS='NO_SLOT' CHID='720' JPOS='FWD' />" +
                        "    </tbdunit>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                // update truck that move is underway
                assertBroadcastMessageReceived(_che720NaturalKey, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//job[@moveStage='CARRY_UNDERWAY']", inContext);
                // The truck's work must list TBD_000052, the unit actually placed on it.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//tbdunit[@EQID='TBD_000052']", inContext);
            }


            // Same FORM_IDLE pick as in testPlaceTBDUnitOntoITV; this anonymous class keeps its
            // own copy.
            private void pickLiftJobOnRmgChe721(String inContainerID, IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='721' action='A'>" +
                        "    <tbdunit EQID='" + inContainerID + "'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TBDUNIT']", inContext);
            }


            // Same single-RMG preparation as in testPlaceTBDUnitOntoITV, hiding the outer varargs
            // version inside this class.
            private void prepareRMGs(final String inCheID, final IEcn4Context inContext) throws Exception {
                final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheID), inContext);
                assertNotNull(liftChe);
                Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                Ecn4Util.setValue(liftChe, "_powRef", null);
                Ecn4Util.setValue(liftChe, "_pow", (long) 0);
                // make lift login again after we have manipulated its pow position which was not done via the equipment interface
                loginRMG(inContext, liftChe.getShortName());
                becomeAvailableRMG(inContext, liftChe.getShortName());

            }

        };
        clientTemplate.initAndExecute();
    }


    /**
     * set user message to state context
     */
    private static void setUserMsgToStateContext(IEcn4Context inContext, String inCheId) {
        // Gets the che's state machine from the context's XML RDT manager and stores, under
        // CONTAINER_MESSAGE, an XmlRdtError built from
        // DETWIN_OF_TWIN_TBDUNIT_CONTAINER_INFO_FOR_MERGE with a null second argument. It is
        // called for RMG 721 right before the resolve message, so the state context already holds
        // a message when the response is rendered.
        final IXmlRdtManager xmlRdtManager = inContext.getXmlRdtManager();
        StateMachine stateMachine = xmlRdtManager.getStateMachine(CheNaturalKey.get(inCheId));
        IStateContext stateContext = stateMachine.getStateContext();
        XmlRdtError xmlRdtUserMessage = XmlRdtError.create(XmlRdtErrorCode.DETWIN_OF_TWIN_TBDUNIT_CONTAINER_INFO_FOR_MERGE, null);
        stateContext.setAttribute(StateAttributeKey.CONTAINER_MESSAGE, xmlRdtUserMessage);
    }

    /**
     * make a "good" chassis
     */
    private void prepareChassis(@NotNull final String inEquipmentID, final IEcn4Context inContext) {
        // Sets the equipment type and the Q equipment type of the container, then asserts
        // isChassis(), so a type set-up that fails stops the test here rather than at a later
        // chassis step.
        final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
        assertNotNull(container);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
        assertTrue(container.isChassis());
    }


    // Applies one map to both TBD units by natural key; static and package-private, it uses only
    // the static keys, and every test calls it first in execute.
    static void createTbdUnit(@NotNull final String inLineOperator, @NotNull final IEcn4Context inContext) {
        Map<MetafieldId, Object> map = new HashMap<>();
        // The line operator set here is what containers are matched against in the merge
        // scenarios, which use MSC.
        map.put(TbdUnitBizMetafield.TBDU_LINE_OPERATOR, inLineOperator);
        map.put(TbdUnitBizMetafield.TBDU_SERIAL_RANGES, "");
        DomainModelTestUtil.update(TBD_UNIT_NATURAL_KEY_1, map, inContext);
        DomainModelTestUtil.update(TBD_UNIT_NATURAL_KEY_2, map, inContext);
    }

    /**
     * Plans the first work instruction and maps it to the first TBD unit.
     */
    static void preparePlan(@NotNull final IEcn4Context inContext) {
        // Static, unlike preparePlan2, because it needs only getFirstDomainObject and the static
        // TBD key rather than an instance key holder.
        final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class, inContext);
        // The move stage is set on the work execution directly, before the field updates go
        // through DomainModelTestUtil.update.
        workInstruction.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, false);
        final Map<MetafieldId, Object> changedValues = new HashMap<MetafieldId, Object>();
        changedValues.put(WorkInstructionBizMetafield.TWIN_WITH, 'X');
        changedValues.put(WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, false);
        // The dispatch helpers read LOC_SLOT back through getLocSlot() for
        // workInstructionToPosition, so 331A01.A is what the request carries.
        changedValues.put(WorkInstructionBizMetafield.LOC_SLOT, "331A01.A");
        DomainModelTestUtil.update(workInstruction, changedValues, inContext);
        // map W1 to tbdunit1
        mapWorkInstructionToTbdUnit(workInstruction, TBD_UNIT_NATURAL_KEY_1, inContext);
    }

    // Fetches instruction 2 through key holder 2 and asserts it exists, then applies the same plan
    // fields as preparePlan, including LOC_SLOT 331A01.A, and maps it to TBD_000052.
    void preparePlan2(@NotNull final IEcn4Context inContext) {
        final WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
        assertNotNull(workInstruction2);
        workInstruction2.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, false);
        final Map<MetafieldId, Object> changedValues = new HashMap<MetafieldId, Object>();
        changedValues.put(WorkInstructionBizMetafield.TWIN_WITH, 'X');
        changedValues.put(WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, false);
        changedValues.put(WorkInstructionBizMetafield.LOC_SLOT, "331A01.A");
        DomainModelTestUtil.update(workInstruction2, changedValues, inContext);
        // map W2 to tbdunit2
        mapWorkInstructionToTbdUnit(workInstruction2, TBD_UNIT_NATURAL_KEY_2, inContext);
    }

    // Clears both container keys and copies the TBD unit's G_KEY and P_KEY into TBD_GKEY and
    // TBD_PKEY in one update; the closing asserts confirm, through the instruction's own getters,
    // that the payload changed from container to TBD unit.
    private static void mapWorkInstructionToTbdUnit(@NotNull final WorkInstruction inWorkInstruction, @NotNull final TbdUnitNaturalKey inTbdUnitNaturalKey, @NotNull final IEcn4Context inContext) {
        final TbdUnit tbdUnit = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inTbdUnitNaturalKey, inContext);
        assertNotNull(tbdUnit);
        final Map<MetafieldId, Object> changedValues = new HashMap<MetafieldId, Object>();
        changedValues.put(WorkInstructionBizMetafield.CONTAINER_GKEY, null);
        changedValues.put(WorkInstructionBizMetafield.CONTAINER_PKEY, null);
        changedValues.put(WorkInstructionBizMetafield.TBD_GKEY, tbdUnit.getValue(XpsObjectSharedBizMetafield.G_KEY));
        changedValues.put(WorkInstructionBizMetafield.TBD_PKEY, tbdUnit.getValue(XpsObjectSharedBizMetafield.P_KEY));
        DomainModelTestUtil.update(inWorkInstruction, changedValues, inContext);
        assertNull(inWorkInstruction.getContainer());
        assertNotNull(inWorkInstruction.getTbd());
    }

    // For each id it sets truck kind and mode, logs in, then sends availability with TRAL='Y';
    // login comes before availability, and an empty id list does nothing.
    private void prepareTrucks(final IEcn4Context inContext, final String... inTruckIDs) {
        for (String eqid : inTruckIDs) {
            final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
            assertNotNull(che);
            // Ecn4Util.setValue writes the named field on the che; the enum ordinal is widened to
            // long for these fields.
            Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
            Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

            // Each truck logs in before its availability message is sent.
            loginEquipment(eqid, inContext);
            becomeAvailableBombcartPullTruckEquipment(eqid, inContext);
        }
    }

    // The RMG asks for its job list from FORM_IDLE, and the XPath requires TBD_000051 among the
    // jobs, so preparePlan must already have mapped the first instruction to it.
    private void joblistRMG(final IEcn4Context inContext, String inCheID) throws Exception {
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='" + inCheID + "'>" +
                "    <joblist/>" +
                "  </che>" +
                "</message>";
        // Wait for tbd on response
        assertMessageRequestResponseXPath(inputMsg, "//joblist/job/tbdunit[@EQID='TBD_000051']", inContext);
    }

    // Same job list request sent from FORM_JOB_LIST, the form the RMG is on after joblistRMG; used
    // after the dispatch to check that the TBD job is still listed.
    private void refreshJoblistRMG(final IEcn4Context inContext, String inCheID) throws Exception {
        String inputMsg = "<message type='2724' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='" + inCheID + "'>" +
                "    <joblist/>" +
                "  </che>" +
                "</message>";
        // Wait for tbd on response
        assertMessageRequestResponseXPath(inputMsg, "//joblist/job/tbdunit[@EQID='TBD_000051']", inContext);
    }

    // For each id it forces RMG kind and REQUIRE_HANDLER mode, clears _powRef, zeroes _pow, then
    // logs in and makes the RMG available, in that order.
    private void prepareRMGs(final IEcn4Context inContext, final String... inEqIds) throws Exception {
        for (String eqid : inEqIds) {
            final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
            assertNotNull(liftChe);
            Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
            Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
            Ecn4Util.setValue(liftChe, "_powRef", null);
            Ecn4Util.setValue(liftChe, "_pow", (long) 0);
            // make lift login again after we have manipulated its pow position which was not done via the equipment interface
            loginRMG(inContext, liftChe.getShortName());
            becomeAvailableRMG(inContext, liftChe.getShortName());
        }
    }

    // Logs the truck in, then makes it available from FORM_TRUCK_UNAVAILABLE with TRAL set to the
    // chassis id, where the other truck helpers send 'Y' or 'N'.
    private void prepareSingleTruckWithSpecificChassis(@NotNull final String inTruckID, @NotNull final String inChassisID, @NotNull final IEcn4Context inContext) {
        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inTruckID), inContext);
        assertNotNull(che);
        Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
        Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

        loginEquipment(inTruckID, inContext);
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inTruckID + "' TRAL='" + inChassisID + "'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        // Only the presence of a response document is checked; its content is not inspected.
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);

    }


    // Same as prepareSingleTruckWithSpecificChassis except that TRAL is 'N'.
    private void prepareSingleTruckNotConnected(@NotNull final String inTruckID, @NotNull final IEcn4Context inContext) {
        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inTruckID), inContext);
        assertNotNull(che);
        Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
        Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

        loginEquipment(inTruckID, inContext);
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inTruckID + "' TRAL='N'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);

    }

    // The login message uses AVAL='L' with the same user, program and pool fields as the
    // availability messages, which use AVAL='A'.
    private void loginEquipment(@NotNull final String inEqid, IEcn4Context inContext) {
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

    // Availability from FORM_TRUCK_UNAVAILABLE with TRAL='Y'; prepareTrucks sends it after
    // loginEquipment for each truck.
    private void becomeAvailableBombcartPullTruckEquipment(@NotNull final String inEqid, IEcn4Context inContext) {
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

    // An RMG logs in with the same FORM_LOGIN message as a truck.
    private void loginRMG(IEcn4Context inContext, String inCheId) {
        loginEquipment(inCheId, inContext);
    }

    // RMG availability is sent from FORM_UNAVAILABLE with no TRAL attribute, whereas the truck
    // messages use FORM_TRUCK_UNAVAILABLE.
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

    // Overwrites only the TBD unit's yard position, setting it to the block name AG with no slot;
    // the wheeled-heap and place tests call it before dispatch.
    private void setTbdFromPosToBeAGBlock(TbdUnitNaturalKey inTbdUnitNaturalKey, @NotNull final IEcn4Context inContext) {
        Map<MetafieldId, Object> map = new HashMap<>();
        map.put(TbdUnitBizMetafield.TBDU_YARD_POSITION, "AG");
        DomainModelTestUtil.update(inTbdUnitNaturalKey, map, inContext);
    }


    // Fixed to che 720 and position AG; the truck must already be on empty-to-origin, and the
    // answer must be empty-at-origin.
    private void testDriveEmptyToWheeledBlock(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='AG'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
    }

    // Single-field update of the container's line operator; the tests give it MSC, the line
    // operator createTbdUnit set on the TBD units.
    private void setContainerLineOperator(@NotNull final ContainerNaturalKey inContainerNaturalKey, @NotNull final String inLineOperator, @NotNull final IEcn4Context inContext) {
        final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
        assertNotNull(container);
        Map<MetafieldId, ?> updateLineOp = Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, inLineOperator);
        DomainModelTestUtil.update(container, updateLineOp, inContext);
    }

    // Che ids are kept as strings because they serve both CheNaturalKey lookups and the CHID
    // attributes built into messages.
    private static final String TRUCK_720 = "720";
    private static final String TRUCK_701 = "701";
    private static final String RMG_721 = "721";
    // Same id as TRUCK_720, kept as a key for the broadcast checks in the placement helpers.
    private final CheNaturalKey _che720NaturalKey = CheNaturalKey.get("720");
    // These ids reappear as literals in messages and XPath checks (TEST0000001 in container EQID
    // checks, TEST0000002 as the chassis), so changing a key means changing those strings as well.
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    // Holders 1 and 1a are built from the same key value; prepareMove receives holder 1, and the
    // dispatch lookups use 1a.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1a = WorkInstructionKeyHolder.get(-1599022048L);
    // Holder 2 backs the second move, preparePlan2, and the zeroed container keys in the
    // specific-chassis test.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    // TBD_000051 and TBD_000052 are also written as literals in XPath checks and messages, so they
    // must stay in step with these keys.
    private static final TbdUnitNaturalKey TBD_UNIT_NATURAL_KEY_1 = TbdUnitNaturalKey.get("TBD_000051");
    private static final TbdUnitNaturalKey TBD_UNIT_NATURAL_KEY_2 = TbdUnitNaturalKey.get("TBD_000052");
}
