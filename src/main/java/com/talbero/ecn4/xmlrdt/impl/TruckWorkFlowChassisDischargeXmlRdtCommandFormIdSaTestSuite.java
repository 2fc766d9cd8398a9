/*
 * Drives vessel-discharge scenarios for trucks and chassis through the EcEvent Bento processor,
 * and checks how the truck forms and chassis assignments react. Each test builds an anonymous
 * CacheTemplate whose execute method runs a fixed sequence. It creates or adjusts containers and
 * work instructions, turns some containers into chassis, logs trucks in and makes them available,
 * dispatches work, and then sends one or more vesselDischarge events. After each event the tests
 * check the Bento response, the form state broadcast to each truck, and XPath matches on the reply
 * to a type 2609 request for that truck. Each step starts from the state the step before it left.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.bento.EcEventMessageProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.util.BentoMessageAssert;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = {"xmlrdt"})
public class TruckWorkFlowChassisDischargeXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    // Walks one box, TEST0000001, through four discharge attempts, first on truck 720 and then on
    // 721. A chassis id that is set up as no container here (asd) is rejected, and the truck stays
    // empty on BOMBCART. A discharge onto TEST0000004, after the box takes that chassis's line
    // operator, succeeds. A discharge onto TEST0000003, after the matching operator is restored,
    // leaves 720 laden on that chassis. A last discharge to 721 on TEST0000005 leaves 720 idle but
    // still reporting TEST0000003.
    @Test
    public void testDischargeToSpecificChassisAndRelandDifferent() {
        // All the work happens inside execute, which initAndExecute at the end of the method calls
        // with a bootstrap built for TestConfiguration.DEFAULT. The private helpers below are
        // members of this anonymous subclass, so each test keeps its own copies. Only the outer
        // fields and the outer prepareTrucks, loginEquipment and becomeAvailableTruckEquipment are
        // shared between tests.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // The discharge steps depend on everything that runs before them. The first one
                // expects truck 720 to already show FORM_TRUCK_EMPTY_TO_ORIGIN with TEST0000001 in
                // its job. That state exists only after prepareMoves, prepareTrucks and the
                // dispatch in noAssertReceiveJobs have run, in that order.
                prepareMoves(context);
                // Truck ids and TRAL values are paired by position, so 720 and 721 each send
                // TRAL='Y' when they are made available. The second list must be at least as long
                // as the first, or the outer prepareTrucks fails on List.get.
                prepareTrucks(context, Arrays.asList("720", "721"), Arrays.asList("Y", "Y"));
                // Dispatches only work instruction 1 (box TEST0000001) to truck 720 and asserts
                // nothing. The broadcast and XPath assertions at the end of the next step are what
                // show its effect.
                noAssertReceiveJobs(context);
                // Each of the four steps below discharges the same box and inherits the state of
                // the one before. The line operator copied onto TEST0000001 in the second step is
                // overwritten in the third. The fourth expects 720 to still report chassis
                // TEST0000003, which the third step set.
                assertDischargeToInvalidChassis(context);
                assertDischargeToInvalidLoprChassis(context);
                assertDischargeToValidChassis(context);
                assertDischargeAgainToDifferentValidChassisAndTruck(context);
            }

            // Builds six containers. TEST0000001 to TEST0000003 come from prepareMove, using the
            // fixed key holders and the from and to slots. TEST0000004 to TEST0000006 come with
            // work instructions 9904, 9905 and 9906, and those three instructions are attached to
            // the yard-Admin queue. TEST0000003, TEST0000004 and TEST0000005 become chassis. Line
            // operators end as MSK for TEST0000001, TEST0000003 and TEST0000005, and APL for
            // TEST0000004; the later operator-copying steps depend on these values.
            private void prepareMoves(IEcn4Context inContext) {
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A14.A",
                        inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.A", _workInstructionKeyHolder2, "303A16.A",
                        inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "331A08.A", _workInstructionKeyHolder3, "303A12.A",
                        inContext);
                // The first numeric argument is also the key each work instruction is fetched by
                // further down: 9904L, 9905L and 9906L. 9904L is the same key
                // WORK_INSTRUCTION_KEY_HOLDER_4A holds. The second numeric argument changes per
                // container (4L, 5L, 6L), while the third stays 1L in every call.
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9904L, 4L, 1L, _containerNaturalKey4, "331A10.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9905L, 5L, 1L, _containerNaturalKey5, "331A12.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9906L, 6L, 1L, _containerNaturalKey6, "331A14.A");

                // QUEUE carries surrounding spaces, so it is trimmed to yard-Admin before the
                // lookup. The assertNotNull stops the test during setup if no queue with that name
                // exists in the cache, before the setValue calls below would store the reference.
                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get(
                        QUEUE.trim()), inContext);
                TestCase.assertNotNull(workQueue);
                // Work instructions 1 to 3 are fetched only to assert that prepareMove left them
                // in the cache. Unlike 9904 to 9906, their queue reference is left as prepareMove
                // set it.
                final WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi1);
                final WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        _workInstructionKeyHolder2.getKey(), inContext);
                TestCase.assertNotNull(wi2);
                final WorkInstruction wi3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        _workInstructionKeyHolder3.getKey(), inContext);
                TestCase.assertNotNull(wi3);
                final WorkInstruction wi4 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        9904L, inContext);
                TestCase.assertNotNull(wi4);
                // Ecn4Util.setValue writes the _queueRef field of the cached work instruction by
                // field name, bypassing DomainModelTestUtil.update. The same queue object is
                // stored on instructions 9904, 9905 and 9906.
                Ecn4Util.setValue(wi4, "_queueRef", workQueue);
                final WorkInstruction wi5 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        9905L, inContext);
                TestCase.assertNotNull(wi5);
                Ecn4Util.setValue(wi5, "_queueRef", workQueue);
                final WorkInstruction wi6 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        9906L, inContext);
                TestCase.assertNotNull(wi6);
                Ecn4Util.setValue(wi6, "_queueRef", workQueue);

                // prepareChassis converts TEST0000003 in place. The lookup by the same natural key
                // that follows asserts the converted container can still be found by its equipment
                // id.
                prepareChassis(_containerNaturalKey3.toString(), inContext);
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3,
                        inContext);
                TestCase.assertNotNull(chassis);

                prepareChassis(_containerNaturalKey4.toString(), inContext);
                Container chassis2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey4,
                        inContext);
                TestCase.assertNotNull(chassis2);

                // These operators feed the later steps: TEST0000001 and TEST0000003 share MSK, and
                // TEST0000004 has APL. assertDischargeToInvalidLoprChassis copies APL from
                // TEST0000004 onto TEST0000001. assertDischargeToValidChassis copies MSK back from
                // TEST0000003. Each discharge therefore pairs a box and a chassis whose operators
                // are equal at that moment.
                DomainModelTestUtil.update(_containerNaturalKey1, Collections.singletonMap(
                        ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
                DomainModelTestUtil.update(_containerNaturalKey3, Collections.singletonMap(
                        ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
                DomainModelTestUtil.update(_containerNaturalKey4, Collections.singletonMap(
                        ContainerArgoBizMetafield.LINE_OPERATOR, "APL"), inContext);

                // TEST0000005 is converted and given MSK after the other updates. It is the
                // chassis truck 721 takes in the last step, where its MSK matches TEST0000001 once
                // the third step has restored that operator.
                prepareChassis(_containerNaturalKey5.toString(), inContext);
                Container chassis3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey5,
                        inContext);
                TestCase.assertNotNull(chassis3);

                DomainModelTestUtil.update(_containerNaturalKey5, Collections.singletonMap(
                        ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
            }

            // Turns an existing container into a chassis with two separate single-field updates:
            // equipment type 40CZ, and the character C for Q_EQUIPMENT_TYPE. It then asserts
            // isChassis on the same instance it updated. If no container has the given equipment
            // id, the first assertNotNull fails before any update. The other chassis tests hold
            // identical copies of this helper, so a change to how chassis are made has to be
            // repeated in each of them.
            private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
                TestCase.assertNotNull(container);
                DomainModelTestUtil.update(container, Collections.singletonMap(
                        ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
                DomainModelTestUtil.update(container, Collections.singletonMap(
                        ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
                TestCase.assertTrue(container.isChassis());
            }

            // Hands work instruction 1 to truck 720 through a DispatchRequestProcessor over the
            // test context, with null as the third argument.
            // testDischargeToChassisAlreadySelectedButNotDirectlyInUse passes a chassis natural
            // key in that place instead. Nothing is asserted here, and a failing dispatch surfaces
            // as Ecn4Exception out of execute.
            private void noAssertReceiveJobs(IEcn4Context inContext) throws Ecn4Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("720"),
                        Arrays.asList(_workInstructionKeyHolder1), null);
            }

            // Sends a discharge whose eventChassis, asd, is set up as no container in this test,
            // and expects the error text asd is not a trailer. The follow-up checks show that the
            // rejected event left 720 as it was. It is still broadcast FORM_TRUCK_EMPTY_TO_ORIGIN,
            // its che element still carries CHASSIS BOMBCART, and TEST0000001 is still listed
            // among its containers.
            private void assertDischargeToInvalidChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                // Every discharge in this suite builds the same tree: an EcEvent root with
                // eventType vesselDischarge, the current time, and eventChe and eventUser K31.
                // Under it sits an eventSubjects node holding one eventSubject per box, with that
                // box's equipment id, target truck and chassis id. A new EcEventMessageProcessor
                // is created for each event over the same context.
                BentoNode requestNode = new BentoNode("EcEvent");
                requestNode.addString("eventType", "vesselDischarge");
                requestNode.addInstant("eventTime", new Date());
                requestNode.addString("eventChe", "K31");
                requestNode.addString("eventUser", "K31");
                final BentoNode subjectsNode = new BentoNode("eventSubjects");
                final BentoNode subjectNode = new BentoNode("eventSubject");
                subjectNode.addString("eventEquipment", "TEST0000001");
                subjectNode.addString("eventChe", "720");
                subjectNode.addString("eventChassis", "asd");
                subjectsNode.addChildNode(subjectNode);
                requestNode.addChildNode(subjectsNode);
                final IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
                // fromMessage wraps the request together with the fixed number 20010, which every
                // event in this suite passes. process returns an envelope, and getMessage on it
                // gives the response node that the following lines log and check.
                BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode,
                        20010)).getMessage();
                logNode(responseNode, "Bento response");
                // The expected error text must match the rejection of the chassis id. After this,
                // the broadcast and XPath checks confirm that the truck did not take over asd.
                BentoMessageAssert.assertErrorResponse(responseNode, "asd is not a trailer");
                assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
                // The reply to this type 2609 request for CHID 720 describes the truck's current
                // state. The XPath requires its che element to still read CHASSIS BOMBCART rather
                // than asd.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "/message[che/@CHASSIS='BOMBCART']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);
            }

            // Copies TEST0000004's line operator (APL after prepareMoves) onto TEST0000001 inside
            // an AbstractReadAction, then discharges TEST0000001 onto chassis TEST0000004 and
            // asserts only a success response. No broadcast or XPath check follows, so the truck
            // state this step leaves is visible only through the next step's assertions.
            private void assertDischargeToInvalidLoprChassis(IEcn4Context inContext) {
                AbstractReadAction<Void> action = new AbstractReadAction<Void>(inContext) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                                ContainerNaturalKey.get("TEST0000001"), inContext);
                        final Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                                ContainerNaturalKey.get("TEST0000004"), inContext);

                        // Java assert statements run only when the JVM has assertions enabled.
                        // Without that, a missing container or chassis shows up as a
                        // NullPointerException on the setValue line instead.
                        assert container != null;
                        assert chassis != null;
                        // _lineOperator is written by field name through Ecn4Util.setValue, not
                        // through DomainModelTestUtil.update as in prepareMoves. The value comes
                        // from the chassis's getLineOperator, so with the setup above TEST0000001
                        // goes from MSK to APL.
                        Ecn4Util.setValue(container, "_lineOperator", chassis.getLineOperator());
                    }
                };

                // execute runs the anonymous action and returns its ActionResult.
                // throwExceptionIfExists is called straight after, so that a failure recorded in
                // that result surfaces before the discharge event is sent.
                ActionResult<Void> actionResult = action.execute();
                actionResult.throwExceptionIfExists();

                BentoNode requestNode = new BentoNode("EcEvent");
                requestNode.addString("eventType", "vesselDischarge");
                requestNode.addInstant("eventTime", new Date());
                requestNode.addString("eventChe", "K31");
                requestNode.addString("eventUser", "K31");
                final BentoNode subjectsNode = new BentoNode("eventSubjects");
                final BentoNode subjectNode = new BentoNode("eventSubject");
                subjectNode.addString("eventEquipment", "TEST0000001");
                subjectNode.addString("eventChe", "720");
                subjectNode.addString("eventChassis", "TEST0000004");
                subjectsNode.addChildNode(subjectNode);
                requestNode.addChildNode(subjectsNode);
                final IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
                BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode,
                        20010)).getMessage();
                logNode(responseNode, "Bento response");
                BentoMessageAssert.assertSuccessResponse(responseNode);
            }

            // Copies TEST0000003's MSK back onto TEST0000001, this time inside an
            // AbstractWriteAction, then discharges the box onto chassis TEST0000003. Success
            // leaves 720 in FORM_TRUCK_LADEN_TO_DEST, reporting CHASSIS TEST0000003 with
            // TEST0000001 as its container. The next step takes that state as its starting point.
            private void assertDischargeToValidChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                AbstractWriteAction<Void> action = new AbstractWriteAction<Void>(inContext) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                                ContainerNaturalKey.get("TEST0000001"), inContext);
                        final Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                                ContainerNaturalKey.get("TEST0000003"), inContext);

                        assert container != null;
                        assert chassis != null;
                        Ecn4Util.setValue(container, "_lineOperator", chassis.getLineOperator());
                    }
                };

                ActionResult<Void> actionResult = action.execute();
                actionResult.throwExceptionIfExists();

                BentoNode requestNode = new BentoNode("EcEvent");
                requestNode.addString("eventType", "vesselDischarge");
                requestNode.addInstant("eventTime", new Date());
                requestNode.addString("eventChe", "K31");
                requestNode.addString("eventUser", "K31");
                final BentoNode subjectsNode = new BentoNode("eventSubjects");
                final BentoNode subjectNode = new BentoNode("eventSubject");
                subjectNode.addString("eventEquipment", "TEST0000001");
                subjectNode.addString("eventChe", "720");
                subjectNode.addString("eventChassis", "TEST0000003");
                subjectsNode.addChildNode(subjectNode);
                requestNode.addChildNode(subjectsNode);
                final IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
                BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode,
                        20010)).getMessage();
                logNode(responseNode, "Bento response");
                BentoMessageAssert.assertSuccessResponse(responseNode);
                // Compare testDischargeToBlankChassis: there the same laden state is reached
                // without a chassis id, and 720 keeps reporting BOMBCART instead of TEST0000003.
                assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "/message[che/@CHASSIS='TEST0000003']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);
            }

            // Discharges the same box again, now to truck 721 on chassis TEST0000005, with no
            // operator change, since both hold MSK. The job moves between trucks: 720 drops to
            // FORM_TRUCK_IDLE yet keeps reporting TEST0000003, while 721 becomes
            // FORM_TRUCK_LADEN_TO_DEST on TEST0000005 carrying TEST0000001. In
            // testDischargeToSpecificChassisAndRelandDifferentTruckSameChassis, 721 reuses 720's
            // chassis, and 720 falls back to BOMBCART instead.
            private void assertDischargeAgainToDifferentValidChassisAndTruck(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                BentoNode requestNode = new BentoNode("EcEvent");
                requestNode.addString("eventType", "vesselDischarge");
                requestNode.addInstant("eventTime", new Date());
                requestNode.addString("eventChe", "K31");
                requestNode.addString("eventUser", "K31");
                final BentoNode subjectsNode = new BentoNode("eventSubjects");
                final BentoNode subjectNode = new BentoNode("eventSubject");
                subjectNode.addString("eventEquipment", "TEST0000001");
                subjectNode.addString("eventChe", "721");
                subjectNode.addString("eventChassis", "TEST0000005");
                subjectsNode.addChildNode(subjectNode);
                requestNode.addChildNode(subjectsNode);
                final IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
                BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode,
                        20010)).getMessage();
                logNode(responseNode, "Bento response");
                BentoMessageAssert.assertSuccessResponse(responseNode);
                assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_IDLE"), inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "/message[che/@CHASSIS='TEST0000003']", inContext);

                // The new truck is checked after the old one. Its reply must carry both the new
                // chassis and the relanded box TEST0000001.
                assertBroadcastMessageReceived(CHE_721_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                        "/message[che/@CHASSIS='TEST0000005']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);
            }
        };

        // Nothing in the template runs until this call, which invokes execute above with its
        // bootstrap.
        template.initAndExecute();
    }

    // Uses the same setup and dispatch as the first test but sends an empty eventChassis. Unlike
    // the id asd, an empty value is accepted. The discharge succeeds, 720 becomes
    // FORM_TRUCK_LADEN_TO_DEST, and its che element still reports CHASSIS BOMBCART, with
    // TEST0000001 in the first job.
    @Test
    public void testDischargeToBlankChassis() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareMoves(context);
                prepareTrucks(context, Arrays.asList("720", "721"), Arrays.asList("Y", "Y"));
                noAssertReceiveJobs(context);
                assertDischargeToBlankChassis(context);
            }

            // Same body as the first test's prepareMoves, so it also creates TEST0000004 to
            // TEST0000006 and sets their operators, although this test discharges only
            // TEST0000001. The copies are independent, so both have to change together for the two
            // tests to keep the same starting state.
            private void prepareMoves(IEcn4Context inContext) {
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A14.A",
                        inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.A", _workInstructionKeyHolder2, "303A16.A",
                        inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "331A08.A", _workInstructionKeyHolder3, "303A12.A",
                        inContext);
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9904L, 4L, 1L, _containerNaturalKey4, "331A10.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9905L, 5L, 1L, _containerNaturalKey5, "331A12.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9906L, 6L, 1L, _containerNaturalKey6, "331A14.A");

                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get(
                        QUEUE.trim()), inContext);
                TestCase.assertNotNull(workQueue);
                final WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi1);
                final WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        _workInstructionKeyHolder2.getKey(), inContext);
                TestCase.assertNotNull(wi2);
                final WorkInstruction wi3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        _workInstructionKeyHolder3.getKey(), inContext);
                TestCase.assertNotNull(wi3);
                final WorkInstruction wi4 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        9904L, inContext);
                TestCase.assertNotNull(wi4);
                Ecn4Util.setValue(wi4, "_queueRef", workQueue);
                final WorkInstruction wi5 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        9905L, inContext);
                TestCase.assertNotNull(wi5);
                Ecn4Util.setValue(wi5, "_queueRef", workQueue);
                final WorkInstruction wi6 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        9906L, inContext);
                TestCase.assertNotNull(wi6);
                Ecn4Util.setValue(wi6, "_queueRef", workQueue);

                prepareChassis(_containerNaturalKey3.toString(), inContext);
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3,
                        inContext);
                TestCase.assertNotNull(chassis);

                prepareChassis(_containerNaturalKey4.toString(), inContext);
                Container chassis2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey4,
                        inContext);
                TestCase.assertNotNull(chassis2);

                DomainModelTestUtil.update(_containerNaturalKey1, Collections.singletonMap(
                        ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
                DomainModelTestUtil.update(_containerNaturalKey3, Collections.singletonMap(
                        ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
                DomainModelTestUtil.update(_containerNaturalKey4, Collections.singletonMap(
                        ContainerArgoBizMetafield.LINE_OPERATOR, "APL"), inContext);

                prepareChassis(_containerNaturalKey5.toString(), inContext);
                Container chassis3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey5,
                        inContext);
                TestCase.assertNotNull(chassis3);

                DomainModelTestUtil.update(_containerNaturalKey5, Collections.singletonMap(
                        ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
            }

            private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
                TestCase.assertNotNull(container);
                DomainModelTestUtil.update(container, Collections.singletonMap(
                        ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
                DomainModelTestUtil.update(container, Collections.singletonMap(
                        ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
                TestCase.assertTrue(container.isChassis());
            }

            // Dispatches work instruction 1 to 720 only. The blank-chassis event below is for that
            // box alone.
            private void noAssertReceiveJobs(IEcn4Context inContext) throws Ecn4Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("720"),
                        Arrays.asList(_workInstructionKeyHolder1), null);
            }

            // The blank-chassis discharge must succeed, and afterwards 720's che element must
            // still report CHASSIS BOMBCART. The truck reaches the laden form without any chassis
            // id being supplied.
            private void assertDischargeToBlankChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                BentoNode requestNode = new BentoNode("EcEvent");
                requestNode.addString("eventType", "vesselDischarge");
                requestNode.addInstant("eventTime", new Date());
                requestNode.addString("eventChe", "K31");
                requestNode.addString("eventUser", "K31");
                final BentoNode subjectsNode = new BentoNode("eventSubjects");
                final BentoNode subjectNode = new BentoNode("eventSubject");
                subjectNode.addString("eventEquipment", "TEST0000001");
                subjectNode.addString("eventChe", "720");
                subjectNode.addString("eventChassis", "");
                subjectsNode.addChildNode(subjectNode);
                requestNode.addChildNode(subjectsNode);
                final IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
                BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode,
                        20010)).getMessage();
                logNode(responseNode, "Bento response");
                BentoMessageAssert.assertSuccessResponse(responseNode);
                assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "/message[che/@CHASSIS='BOMBCART']", inContext);
                // job[1] matches a job element that is the first among its siblings, so
                // TEST0000001 has to sit in that first job. This is stricter than the //container
                // match used in the first test.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//job[1]/container[@EQID='TEST0000001']", inContext);
            }
        };

        template.initAndExecute();
    }

    // One truck, two boxes, one event. Work instructions 1 and 2 go to 720, and a single discharge
    // carries both TEST0000001 and TEST0000002 onto chassis TEST0000003. Only TEST0000001 and
    // TEST0000003 are given an operator (MSK); TEST0000002 keeps whatever prepareMove set. Success
    // brings 720 to FORM_TRUCK_LADEN_TO_DEST, with the boxes in job 1 and job 2 in that order.
    @Test
    public void test2XTwentiesDischargeMultiSameChassis() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareMoves(context);
                // Only truck 720 is prepared. The outer prepareTrucks also sets its _maximumTeu to
                // 2, and this test puts two boxes on that one truck.
                prepareTrucks(context, Arrays.asList("720"), Arrays.asList("Y"));
                noAssertReceiveJobs(context);
                assertDischargeToValidChassis(context);
            }

            // Smaller setup than the first test. Only TEST0000001 and TEST0000002 get moves, and
            // TEST0000003 is converted to a chassis without a move of its own. No work instruction
            // is put on the queue; the queue and instruction 1 are fetched only to assert that
            // they exist.
            private void prepareMoves(IEcn4Context inContext) {
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A14.A",
                        inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.A", _workInstructionKeyHolder2, "303A16.A",
                        inContext);

                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get(
                        QUEUE.trim()), inContext);
                TestCase.assertNotNull(workQueue);
                final WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi1);

                prepareChassis(_containerNaturalKey3.toString(), inContext);
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3,
                        inContext);
                TestCase.assertNotNull(chassis);

                DomainModelTestUtil.update(_containerNaturalKey1, Collections.singletonMap(
                        ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
                DomainModelTestUtil.update(_containerNaturalKey3, Collections.singletonMap(
                        ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
            }

            private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
                TestCase.assertNotNull(container);
                DomainModelTestUtil.update(container, Collections.singletonMap(
                        ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
                DomainModelTestUtil.update(container, Collections.singletonMap(
                        ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
                TestCase.assertTrue(container.isChassis());
            }

            private void noAssertReceiveJobs(IEcn4Context inContext) throws Ecn4Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                // Both instructions go to 720 in one dispatch call, listed in the same order as
                // the event's subjects and the expected job order.
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("720"),
                        Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), null);
            }

            // Both subjects go into one eventSubjects node, first TEST0000001 and then
            // TEST0000002, each naming truck 720 and chassis TEST0000003. The XPath checks expect
            // the same order in the reply: job[1] holds TEST0000001 and job[2] holds TEST0000002.
            private void assertDischargeToValidChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                BentoNode requestNode = new BentoNode("EcEvent");
                requestNode.addString("eventType", "vesselDischarge");
                requestNode.addInstant("eventTime", new Date());
                requestNode.addString("eventChe", "K31");
                requestNode.addString("eventUser", "K31");
                final BentoNode subjectsNode = new BentoNode("eventSubjects");
                final BentoNode subjectNode = new BentoNode("eventSubject");
                subjectNode.addString("eventEquipment", "TEST0000001");
                subjectNode.addString("eventChe", "720");
                subjectNode.addString("eventChassis", "TEST0000003");
                subjectsNode.addChildNode(subjectNode);
                final BentoNode subjectNode1 = new BentoNode("eventSubject");
                subjectNode1.addString("eventEquipment", "TEST0000002");
                subjectNode1.addString("eventChe", "720");
                subjectNode1.addString("eventChassis", "TEST0000003");
                subjectsNode.addChildNode(subjectNode1);
                requestNode.addChildNode(subjectsNode);
                final IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
                BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode,
                        20010)).getMessage();
                logNode(responseNode, "Bento response");
                BentoMessageAssert.assertSuccessResponse(responseNode);
                assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "/message[che/@CHASSIS='TEST0000003']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//job[1]/container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//job[2]/container[@EQID='TEST0000002']", inContext);
            }
        };

        template.initAndExecute();
    }

    // Same setup and dispatch as test2XTwentiesDischargeMultiSameChassis, but the two boxes arrive
    // in separate events. After the first event, with TEST0000002 not yet discharged, 720 is
    // expected in FORM_TRUCK_EMPTY_AT_ORIGIN rather than laden. Only after the second event does
    // it reach FORM_TRUCK_LADEN_TO_DEST, with both jobs listed.
    @Test
    public void test2XTwentiesDischargeOneAfterOtherSameChassis() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareMoves(context);
                prepareTrucks(context, Arrays.asList("720"), Arrays.asList("Y"));
                noAssertReceiveJobs(context);
                assertDischargeToValidChassis(context);
                assertDischargeNextToValidChassis(context);
            }

            private void prepareMoves(IEcn4Context inContext) {
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A14.A",
                        inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.A", _workInstructionKeyHolder2, "303A16.A",
                        inContext);

                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get(
                        QUEUE.trim()), inContext);
                TestCase.assertNotNull(workQueue);
                final WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi1);

                prepareChassis(_containerNaturalKey3.toString(), inContext);
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3,
                        inContext);
                TestCase.assertNotNull(chassis);

                DomainModelTestUtil.update(_containerNaturalKey1, Collections.singletonMap(
                        ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
                DomainModelTestUtil.update(_containerNaturalKey3, Collections.singletonMap(
                        ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
            }

            private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
                TestCase.assertNotNull(container);
                DomainModelTestUtil.update(container, Collections.singletonMap(
                        ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
                DomainModelTestUtil.update(container, Collections.singletonMap(
                        ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
                TestCase.assertTrue(container.isChassis());
            }

            private void noAssertReceiveJobs(IEcn4Context inContext) throws Ecn4Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("720"),
                        Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), null);
            }

            // First of the two events: TEST0000001 onto TEST0000003. The expected state is
            // FORM_TRUCK_EMPTY_AT_ORIGIN. In the first test, where only one job was dispatched,
            // the same single-box event gives FORM_TRUCK_LADEN_TO_DEST. The chassis is already
            // reported as TEST0000003 at this point.
            private void assertDischargeToValidChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                BentoNode requestNode = new BentoNode("EcEvent");
                requestNode.addString("eventType", "vesselDischarge");
                requestNode.addInstant("eventTime", new Date());
                requestNode.addString("eventChe", "K31");
                requestNode.addString("eventUser", "K31");
                final BentoNode subjectsNode = new BentoNode("eventSubjects");
                final BentoNode subjectNode = new BentoNode("eventSubject");
                subjectNode.addString("eventEquipment", "TEST0000001");
                subjectNode.addString("eventChe", "720");
                subjectNode.addString("eventChassis", "TEST0000003");
                subjectsNode.addChildNode(subjectNode);
                requestNode.addChildNode(subjectsNode);
                final IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
                BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode,
                        20010)).getMessage();
                logNode(responseNode, "Bento response");
                BentoMessageAssert.assertSuccessResponse(responseNode);
                // The truck keeps this form while a second dispatched box is still to come. The
                // laden form is asserted only after the next event.
                assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "/message[che/@CHASSIS='TEST0000003']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);
            }

            // Second event, for TEST0000002 on the same chassis. The reply must list both boxes,
            // with job[1] holding TEST0000001 from the previous event and job[2] holding
            // TEST0000002, and 720 moves to FORM_TRUCK_LADEN_TO_DEST.
            private void assertDischargeNextToValidChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                BentoNode requestNode = new BentoNode("EcEvent");
                requestNode.addString("eventType", "vesselDischarge");
                requestNode.addInstant("eventTime", new Date());
                requestNode.addString("eventChe", "K31");
                requestNode.addString("eventUser", "K31");
                final BentoNode subjectsNode = new BentoNode("eventSubjects");
                final BentoNode subjectNode = new BentoNode("eventSubject");
                subjectNode.addString("eventEquipment", "TEST0000002");
                subjectNode.addString("eventChe", "720");
                subjectNode.addString("eventChassis", "TEST0000003");
                subjectsNode.addChildNode(subjectNode);
                requestNode.addChildNode(subjectsNode);
                final IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
                BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode,
                        20010)).getMessage();
                logNode(responseNode, "Bento response");
                BentoMessageAssert.assertSuccessResponse(responseNode);
                assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "/message[che/@CHASSIS='TEST0000003']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//job[1]/container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//job[2]/container[@EQID='TEST0000002']", inContext);
            }
        };

        template.initAndExecute();
    }

    // In this case the chassis is a 40-foot "40CZ", but three boxes are sent for it. The third,
    // TEST0000004, must be rejected for lack of free length. The truck must then remain
    // empty-to-origin.
    @Test
    public void test2XTwentiesDischargeMultiSameChassisContainersTooBigForChassis() {
        // Adds a third box, TEST0000004, with its own work instruction 9981 built by
        // createContainer4, but dispatches only instructions 1 and 2 to 720. The single event then
        // lists all three boxes on chassis TEST0000003.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareMoves(context);
                prepareTrucks(context, Arrays.asList("720"), Arrays.asList("Y"));
                noAssertReceiveJobs(context);
                assertDischargeToValidChassis(context);
            }

            private void prepareMoves(IEcn4Context inContext) {
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A14.A",
                        inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.A", _workInstructionKeyHolder2, "303A16.A",
                        inContext);
                // createContainer4 runs first and creates TEST0000004 and work instruction 9981.
                // The prepareMove call that follows names both, through _containerNaturalKey4 and
                // _workInstructionKeyHolder4.
                createContainer4(inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey4, "331A08.A", _workInstructionKeyHolder4, "303A12.A",
                        inContext);

                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get(
                        QUEUE.trim()), inContext);
                TestCase.assertNotNull(workQueue);
                final WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi1);

                prepareChassis(_containerNaturalKey3.toString(), inContext);
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3,
                        inContext);
                TestCase.assertNotNull(chassis);

                DomainModelTestUtil.update(_containerNaturalKey1, Collections.singletonMap(
                        ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
                DomainModelTestUtil.update(_containerNaturalKey3, Collections.singletonMap(
                        ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
                // TEST0000004 gets MSK like the other box and the chassis, so operators agree, and
                // the expected error names free length.
                DomainModelTestUtil.update(_containerNaturalKey4, Collections.singletonMap(
                        ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
            }

            private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
                TestCase.assertNotNull(container);
                DomainModelTestUtil.update(container, Collections.singletonMap(
                        ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
                DomainModelTestUtil.update(container, Collections.singletonMap(
                        ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
                TestCase.assertTrue(container.isChassis());
            }

            // Creates a container position, a container, a work execution and a work instruction
            // that all use the key 9981. The position sits in slot 303A04.A, and the container
            // TEST0000004 points at position 9981. The work instruction refers to container 9981
            // through both CONTAINER_GKEY and CONTAINER_PKEY, with sequence 4 and move number 1.0.
            // _workInstructionKeyHolder4 holds 9981, so it refers to this instruction.
            private void createContainer4(IEcn4Context inContext) {
                DomainModelTestUtil.createNewContainerPosition(inContext, 9981L, Collections.singletonMap(
                        ContainerPositionBizMetafield.LOC_SLOT, "303A04.A"));

                Map<MetafieldId, Object> values = new HashMap<>();
                values.put(ContainerArgoBizMetafield.EQUIPMENT_ID, "TEST0000004");
                values.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 9981L);
                DomainModelTestUtil.createNewContainer(inContext, 9981L, values);

                DomainModelTestUtil.createNewWorkExecution(inContext, 9981L);
                Map<MetafieldId, Object> workInstructionMap = new HashMap<>();
                workInstructionMap.put(WorkInstructionBizMetafield.CONTAINER_GKEY, 9981L);
                workInstructionMap.put(WorkInstructionBizMetafield.CONTAINER_PKEY, 9981L);
                workInstructionMap.put(WorkInstructionBizMetafield.SEQUENCE, 4L);
                // The map takes plain Object values, so SEQUENCE goes in as a boxed long and
                // MOVE_NUMBER as a boxed double, exactly as written here.
                workInstructionMap.put(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0d);
                DomainModelTestUtil.createNewWorkInstruction(inContext, 9981L, workInstructionMap);
            }

            private void noAssertReceiveJobs(IEcn4Context inContext) throws Ecn4Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("720"),
                        Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), null);
            }

            // Sends TEST0000001, TEST0000002 and TEST0000004 together on chassis TEST0000003. The
            // response as a whole is an error. Afterwards 720 is still broadcast
            // FORM_TRUCK_EMPTY_TO_ORIGIN, and its reply reports CHASSIS TEST0000003 with
            // TEST0000001 among its containers.
            private void assertDischargeToValidChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                BentoNode requestNode = new BentoNode("EcEvent");
                requestNode.addString("eventType", "vesselDischarge");
                requestNode.addInstant("eventTime", new Date());
                requestNode.addString("eventChe", "K31");
                requestNode.addString("eventUser", "K31");
                final BentoNode subjectsNode = new BentoNode("eventSubjects");
                final BentoNode subjectNode = new BentoNode("eventSubject");
                subjectNode.addString("eventEquipment", "TEST0000001");
                subjectNode.addString("eventChe", "720");
                subjectNode.addString("eventChassis", "TEST0000003");
                subjectsNode.addChildNode(subjectNode);
                final BentoNode subjectNode1 = new BentoNode("eventSubject");
                subjectNode1.addString("eventEquipment", "TEST0000002");
                subjectNode1.addString("eventChe", "720");
                subjectNode1.addString("eventChassis", "TEST0000003");
                subjectsNode.addChildNode(subjectNode1);
                final BentoNode subjectNode2 = new BentoNode("eventSubject");
                subjectNode2.addString("eventEquipment", "TEST0000004");
                subjectNode2.addString("eventChe", "720");
                subjectNode2.addString("eventChassis", "TEST0000003");
                subjectsNode.addChildNode(subjectNode2);
                requestNode.addChildNode(subjectsNode);
                final IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
                BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode,
                        20010)).getMessage();
                logNode(responseNode, "Bento response");
                logNode(responseNode, "Bento response");
                // The expected text names the chassis, the value 40 in brackets after it, and the
                // rejected box. Any change to the wording of that error breaks this assertion.
                BentoMessageAssert.assertErrorResponse(responseNode,
                        "Remaining free length of chassis TEST0000003(40) too small to take container TEST0000004");

                // The truck's form stays at FORM_TRUCK_EMPTY_TO_ORIGIN after the error, yet the
                // following XPath shows chassis TEST0000003 already reported for it.
                assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "/message[che/@CHASSIS='TEST0000003']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);

                BentoMessageAssert.assertErrorResponse(responseNode);
            }
        };

        template.initAndExecute();
    }

    // Discharges TEST0000001 onto chassis TEST0000003 with truck 720, then relands the same box on
    // the same chassis with truck 721. The chassis goes along with the box: 720 ends
    // FORM_TRUCK_IDLE, back on CHASSIS BOMBCART, while 721 becomes FORM_TRUCK_LADEN_TO_DEST on
    // TEST0000003. In the first test, where the second chassis was a different one, 720 kept
    // TEST0000003.
    @Test
    public void testDischargeToSpecificChassisAndRelandDifferentTruckSameChassis() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareMoves(context);
                prepareTrucks(context, Arrays.asList("720", "721"), Arrays.asList("Y", "Y"));
                noAssertReceiveJobs(context);
                assertDischargeToValidChassis(context);
                assertDischargeAgainToDifferentInValidChassisAndValidTruck(context);
            }

            // Only TEST0000001 gets a move. TEST0000003 is converted to a chassis, and both are
            // given MSK.
            private void prepareMoves(IEcn4Context inContext) {
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A14.A",
                        inContext);
                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get(
                        QUEUE.trim()), inContext);
                TestCase.assertNotNull(workQueue);
                final WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi1);

                prepareChassis(_containerNaturalKey3.toString(), inContext);
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3,
                        inContext);
                TestCase.assertNotNull(chassis);

                DomainModelTestUtil.update(_containerNaturalKey1, Collections.singletonMap(
                        ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
                DomainModelTestUtil.update(_containerNaturalKey3, Collections.singletonMap(
                        ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
            }

            private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
                TestCase.assertNotNull(container);
                DomainModelTestUtil.update(container, Collections.singletonMap(
                        ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
                DomainModelTestUtil.update(container, Collections.singletonMap(
                        ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
                TestCase.assertTrue(container.isChassis());
            }

            private void noAssertReceiveJobs(IEcn4Context inContext) throws Ecn4Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("720"),
                        Arrays.asList(_workInstructionKeyHolder1), null);
            }

            private void assertDischargeToValidChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                BentoNode requestNode = new BentoNode("EcEvent");
                requestNode.addString("eventType", "vesselDischarge");
                requestNode.addInstant("eventTime", new Date());
                requestNode.addString("eventChe", "K31");
                requestNode.addString("eventUser", "K31");
                final BentoNode subjectsNode = new BentoNode("eventSubjects");
                final BentoNode subjectNode = new BentoNode("eventSubject");
                subjectNode.addString("eventEquipment", "TEST0000001");
                subjectNode.addString("eventChe", "720");
                subjectNode.addString("eventChassis", "TEST0000003");
                subjectsNode.addChildNode(subjectNode);
                requestNode.addChildNode(subjectsNode);
                final IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
                BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode,
                        20010)).getMessage();
                logNode(responseNode, "Bento response");
                BentoMessageAssert.assertSuccessResponse(responseNode);
                assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "/message[che/@CHASSIS='TEST0000003']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);
            }

            // Same box and chassis as the previous step, but truck 721. 720's reply must fall back
            // to CHASSIS BOMBCART once 721 takes the chassis 720 had carried.
            private void assertDischargeAgainToDifferentInValidChassisAndValidTruck(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                BentoNode requestNode = new BentoNode("EcEvent");
                requestNode.addString("eventType", "vesselDischarge");
                requestNode.addInstant("eventTime", new Date());
                requestNode.addString("eventChe", "K31");
                requestNode.addString("eventUser", "K31");
                final BentoNode subjectsNode = new BentoNode("eventSubjects");
                final BentoNode subjectNode = new BentoNode("eventSubject");
                subjectNode.addString("eventEquipment", "TEST0000001");
                subjectNode.addString("eventChe", "721");
                subjectNode.addString("eventChassis", "TEST0000003");
                subjectsNode.addChildNode(subjectNode);
                requestNode.addChildNode(subjectsNode);
                final IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
                BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode,
                        20010)).getMessage();
                logNode(responseNode, "Bento response");
                BentoMessageAssert.assertSuccessResponse(responseNode);
                assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_IDLE"), inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "/message[che/@CHASSIS='BOMBCART']", inContext);

                assertBroadcastMessageReceived(CHE_721_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                        "/message[che/@CHASSIS='TEST0000003']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);
            }
        };

        template.initAndExecute();
    }

    // Trucks start with a chassis already selected: 720 with TEST0000004 and 721 with TEST0000003.
    // Work instruction 2 is dispatched to 720 together with TEST0000004. A discharge of
    // TEST0000002 onto TEST0000003, the chassis held by the idle 721, must succeed and swap the
    // chassis: 720 ends laden on TEST0000003, and 721 stays idle on TEST0000004.
    @Test
    public void testDischargeToChassisAlreadySelectedButNotDirectlyInUse() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareMoves(context);
                // The second list fills each truck's TRAL attribute in order, so 720 registers
                // TEST0000004 and 721 registers TEST0000003. prepareMoves runs first and has
                // converted both containers to chassis by then.
                prepareTrucks(context, Arrays.asList("720", "721"), Arrays.asList("TEST0000004", "TEST0000003"));
                noAssertReceiveJobs(context);
                assertDischargeC2ToChe720ChassisC3(context);
            }

            private void prepareMoves(IEcn4Context inContext) {
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A14.A",
                        inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.A", _workInstructionKeyHolder2, "303A16.A",
                        inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "331A08.A", _workInstructionKeyHolder3, "303A12.A",
                        inContext);
                // After prepareMove has set up work instruction 3 for TEST0000003, both container
                // key fields of that instruction are overwritten with 0L. TEST0000003 is then made
                // a chassis and is used as truck 721's chassis, not as a box to move.
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(
                        WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(
                        WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), inContext);
                // createNewContainer adds containers without work instructions, unlike
                // createContainerAndWorkInstruction in the other tests. TEST0000004 becomes 720's
                // chassis, while TEST0000005 and TEST0000006 are placed in slots 303A15.A and
                // 303A16.A.
                WorkFlowTestUtil.createNewContainer(inContext, 4L, _containerNaturalKey4, "331A10.A");
                WorkFlowTestUtil.createNewContainer(inContext, 5L, _containerNaturalKey5, "303A15.A");
                WorkFlowTestUtil.createNewContainer(inContext, 6L, _containerNaturalKey6, "303A16.A");

                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get(
                        QUEUE.trim()), inContext);
                TestCase.assertNotNull(workQueue);
                final WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi1);
                final WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        _workInstructionKeyHolder2.getKey(), inContext);
                TestCase.assertNotNull(wi2);

                prepareChassis(_containerNaturalKey3.toString(), inContext);
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3,
                        inContext);
                TestCase.assertNotNull(chassis);

                prepareChassis(_containerNaturalKey4.toString(), inContext);
                Container chassis2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey4,
                        inContext);
                TestCase.assertNotNull(chassis2);

                // All four containers get the same operator, MSK, so the box and both chassis
                // agree on it.
                for (ContainerNaturalKey cnk : Arrays.asList(_containerNaturalKey1, _containerNaturalKey2,
                        _containerNaturalKey3, _containerNaturalKey4)) {
                    DomainModelTestUtil.update(cnk,
                            Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
                }
            }

            private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
                TestCase.assertNotNull(container);
                DomainModelTestUtil.update(container, Collections.singletonMap(
                        ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
                DomainModelTestUtil.update(container, Collections.singletonMap(
                        ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
                TestCase.assertTrue(container.isChassis());
            }

            private void noAssertReceiveJobs(IEcn4Context inContext) throws Ecn4Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                // The third argument here is a chassis key, TEST0000004, not null as in the other
                // dispatch helpers. The first assertions then find 720 reporting that chassis,
                // with TEST0000002 in its job.
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("720"),
                        Arrays.asList(_workInstructionKeyHolder2), _containerNaturalKey4);
            }

            // Checks the state before and after one event. Before it, 720 is
            // FORM_TRUCK_EMPTY_TO_ORIGIN on TEST0000004 with TEST0000002, and 721 is
            // FORM_TRUCK_IDLE on TEST0000003. The event discharges TEST0000002 to 720 on
            // TEST0000003. After it, 720 is FORM_TRUCK_LADEN_TO_DEST on TEST0000003, and 721,
            // still idle, reports TEST0000004.
            private void assertDischargeC2ToChe720ChassisC3(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "/message[che/@CHASSIS='TEST0000004']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000002']", inContext);

                assertBroadcastMessageReceived(CHE_721_NK, StateId.get("FORM_TRUCK_IDLE"), inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                        "/message[che/@CHASSIS='TEST0000003']", inContext);

                BentoNode requestNode = new BentoNode("EcEvent");
                requestNode.addString("eventType", "vesselDischarge");
                requestNode.addInstant("eventTime", new Date());
                requestNode.addString("eventChe", "K31");
                requestNode.addString("eventUser", "K31");
                final BentoNode subjectsNode = new BentoNode("eventSubjects");
                final BentoNode subjectNode = new BentoNode("eventSubject");
                subjectNode.addString("eventEquipment", "TEST0000002");
                subjectNode.addString("eventChe", "720");
                subjectNode.addString("eventChassis", "TEST0000003");
                subjectsNode.addChildNode(subjectNode);
                requestNode.addChildNode(subjectsNode);
                final IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
                BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode,
                        20010)).getMessage();
                logNode(responseNode, "Bento response");
                BentoMessageAssert.assertSuccessResponse(responseNode);
                assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "/message[che/@CHASSIS='TEST0000003']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000002']", inContext);
                assertBroadcastMessageReceived(CHE_721_NK, StateId.get("FORM_TRUCK_IDLE"), inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                        "/message[che/@CHASSIS='TEST0000004']", inContext);
            }
        };

        template.initAndExecute();
    }

    // Two trucks, each given two instructions: 720 gets instructions 2 and 9904, and 721 gets 1
    // and 3. 720 is on chassis TEST0000006 and 721 on TEST0000005. One discharge of TEST0000001 to
    // 720, on its own chassis TEST0000006, must succeed, and each truck keeps its chassis.
    @Test
    public void test2XTwentiesDischargeToDifferentTruckAndSameChassis() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareMoves(context);
                // The chassis ids come from toString on the natural keys. The XPath checks below
                // expect them to read TEST0000006 for 720 and TEST0000005 for 721.
                prepareTrucks(context, Arrays.asList("720", "721"), Arrays.asList(_containerNaturalKey6.toString(), _containerNaturalKey5.toString()));
                noAssertReceiveJobs(context);
                assertDischargeToDifferentValidChassis(context);
            }

            // Uses different slots from the earlier tests: 331A01.A to 331A03.A as sources, and
            // 303A11.A to 303A14.A as targets. No line operator is set and no instruction is put
            // on the queue. TEST0000005 and TEST0000006 are created without work instructions and
            // made chassis here, before prepareTrucks assigns them to the trucks.
            private void prepareMoves(IEcn4Context inContext) {
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A01.A", _workInstructionKeyHolder1, "303A11.A",
                        inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A02.A", _workInstructionKeyHolder2, "303A12.A",
                        inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "331A03.A", _workInstructionKeyHolder2, "303A13.A",
                        inContext);

                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9904L, 4L, 1L, _containerNaturalKey4, "303A14.A");
                WorkFlowTestUtil.createNewContainer(inContext, 5L, _containerNaturalKey5, "303A15.A");
                WorkFlowTestUtil.createNewContainer(inContext, 6L, _containerNaturalKey6, "303A16.A");

                prepareChassis(_containerNaturalKey5.toString(), inContext);
                prepareChassis(_containerNaturalKey6.toString(), inContext);
            }

            private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
                TestCase.assertNotNull(container);
                DomainModelTestUtil.update(container, Collections.singletonMap(
                        ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
                DomainModelTestUtil.update(container, Collections.singletonMap(
                        ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
                TestCase.assertTrue(container.isChassis());
            }

            // Each truck receives two instructions in one dispatch call: 720 gets instruction 2
            // and 9904 (WORK_INSTRUCTION_KEY_HOLDER_4A, created with TEST0000004 above), and 721
            // gets 1 and 3. One processor serves both calls.
            private void noAssertReceiveJobs(IEcn4Context inContext) throws Ecn4Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("720"),
                        Arrays.asList(_workInstructionKeyHolder2, WORK_INSTRUCTION_KEY_HOLDER_4A), null);
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("721"),
                        Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder3), null);
            }

            private void assertDischargeToDifferentValidChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                BentoNode requestNode = new BentoNode("EcEvent");
                requestNode.addString("eventType", "vesselDischarge");
                requestNode.addInstant("eventTime", new Date());
                requestNode.addString("eventChe", "K31");
                requestNode.addString("eventUser", "K31");
                final BentoNode subjectsNode = new BentoNode("eventSubjects");
                final BentoNode subjectNode = new BentoNode("eventSubject");
                subjectNode.addString("eventEquipment", "TEST0000001");
                subjectNode.addString("eventChe", "720");
                subjectNode.addString("eventChassis", "TEST0000006");
                subjectsNode.addChildNode(subjectNode);
                requestNode.addChildNode(subjectsNode);
                final IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
                BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode,
                        20010)).getMessage();
                logNode(responseNode, "Bento response");
                BentoMessageAssert.assertSuccessResponse(responseNode);
                // After the single event, 720 is FORM_TRUCK_EMPTY_AT_ORIGIN with jobs TEST0000001
                // then TEST0000003. 721 is FORM_TRUCK_EMPTY_TO_ORIGIN with TEST0000002 then
                // TEST0000004. Neither job list matches the dispatch lists given above one to one,
                // and these positional checks pin that outcome down.
                assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "/message[che/@CHASSIS='TEST0000006']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//job[1]/container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//job[2]/container[@EQID='TEST0000003']", inContext);

                assertBroadcastMessageReceived(CHE_721_NK, StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                        "/message[che/@CHASSIS='TEST0000005']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                        "//job[1]/container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                        "//job[2]/container[@EQID='TEST0000004']", inContext);
            }
        };

        template.initAndExecute();
    }

    // Same setup and dispatch as the previous test. The one difference is the event's chassis,
    // TEST0000005, which truck 721 had registered. The chassis swap between the trucks: 720 goes
    // to TEST0000005 and 721 to TEST0000006. Both trucks' forms and job lists match the previous
    // test.
    @Test
    public void test2XTwentiesDischargeToDifferentTruckAndDifferentChassis() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareMoves(context);
                prepareTrucks(context, Arrays.asList("720", "721"), Arrays.asList(_containerNaturalKey6.toString(), _containerNaturalKey5.toString()));
                noAssertReceiveJobs(context);
                assertDischargeToDifferentValidChassis(context);
            }

            private void prepareMoves(IEcn4Context inContext) {
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A01.A", _workInstructionKeyHolder1, "303A11.A",
                        inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A02.A", _workInstructionKeyHolder2, "303A12.A",
                        inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "331A03.A", _workInstructionKeyHolder2, "303A13.A",
                        inContext);

                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9904L, 4L, 1L, _containerNaturalKey4, "303A14.A");
                WorkFlowTestUtil.createNewContainer(inContext, 5L, _containerNaturalKey5, "303A15.A");
                WorkFlowTestUtil.createNewContainer(inContext, 6L, _containerNaturalKey6, "303A16.A");

                prepareChassis(_containerNaturalKey5.toString(), inContext);
                prepareChassis(_containerNaturalKey6.toString(), inContext);
            }

            private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
                TestCase.assertNotNull(container);
                DomainModelTestUtil.update(container, Collections.singletonMap(
                        ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
                DomainModelTestUtil.update(container, Collections.singletonMap(
                        ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
                TestCase.assertTrue(container.isChassis());
            }

            private void noAssertReceiveJobs(IEcn4Context inContext) throws Ecn4Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("720"),
                        Arrays.asList(_workInstructionKeyHolder2, WORK_INSTRUCTION_KEY_HOLDER_4A), null);
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("721"),
                        Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder3), null);
            }

            private void assertDischargeToDifferentValidChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                BentoNode requestNode = new BentoNode("EcEvent");
                requestNode.addString("eventType", "vesselDischarge");
                requestNode.addInstant("eventTime", new Date());
                requestNode.addString("eventChe", "K31");
                requestNode.addString("eventUser", "K31");
                final BentoNode subjectsNode = new BentoNode("eventSubjects");
                final BentoNode subjectNode = new BentoNode("eventSubject");
                subjectNode.addString("eventEquipment", "TEST0000001");
                subjectNode.addString("eventChe", "720");
                subjectNode.addString("eventChassis", "TEST0000005");
                subjectsNode.addChildNode(subjectNode);
                requestNode.addChildNode(subjectsNode);
                final IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
                BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode,
                        20010)).getMessage();
                logNode(responseNode, "Bento response");
                BentoMessageAssert.assertSuccessResponse(responseNode);
                // 720 now reports TEST0000005, 721's former chassis, and the check on 721 further
                // down expects TEST0000006 in return.
                assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "/message[che/@CHASSIS='TEST0000005']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//job[1]/container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//job[2]/container[@EQID='TEST0000003']", inContext);

                assertBroadcastMessageReceived(CHE_721_NK, StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                        "/message[che/@CHASSIS='TEST0000006']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                        "//job[1]/container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                        "//job[2]/container[@EQID='TEST0000004']", inContext);
            }
        };

        template.initAndExecute();
    }

    // Limits a single truck, 701, to one dispatched job, then has the hatch clerk discharge two
    // boxes to it. Both instructions are discharge moves from K31 positions, and only instruction
    // 1 is dispatched. The first discharge succeeds and puts instruction 1 into CARRY_UNDERWAY.
    // The second is refused with the maximum-jobs error, and instruction 2 stays PLANNED and
    // outside 701's work assignment.
    @Test
    public void testMaxDischargeToSameTruck() {
        // Both properties are set as strings before the template is built. The expected error at
        // the end quotes the maximum of 1 configured here.
        System.setProperty("com.talbero.ecn4.dispatcher.ENABLED", "true");
        System.setProperty("com.talbero.ecn4.dispatcher.MAX_NUMBER_OF_DISPATCHED_JOBS", "1");
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // The from-positions are K31 slots, the same K31 that each hatch clerk event names
                // as eventChe. Each instruction gets prioritization value 'D' and move kind DSCH.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "K31-1.1", _workInstructionKeyHolder1, "303A16.A", context);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', context);
                // This two-argument overload sets only MOVE_KIND. The longer overload below also
                // sets move stages, crane lane and tier, and the fetch CHE.
                prepareDischargeWorkInstruction(_workInstructionKeyHolder1, context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "K31-2.1", _workInstructionKeyHolder2, "303B16.A", context);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder2, 'D', context);
                prepareDischargeWorkInstruction(_workInstructionKeyHolder2, context);

                // Java resolves a simple method name to the innermost class that declares it. This
                // call, and the loginEquipment and becomeAvailableTruckEquipment calls made from
                // it, therefore reach the versions declared in this template, not the outer
                // List-based ones. Truck 701 gets TRAL='Y' and no _maximumTeu change.
                prepareTrucks(context, CHE_701_NK.value());

                // The later checks rely on these steps having run: instruction 1 is asserted
                // PLANNED after dispatch, and then CARRY_UNDERWAY after the first hatch clerk
                // event.
                assertReceiveJobOnITV(CHE_701_NK.value(), context);
                assertDriveEmptyToQuay(context, CHE_701_NK);
                assertHatchClerkDischargeSuccess(_containerNaturalKey1.value(), inBootstrap);
                assertHatchClerkDischargeFailure(_containerNaturalKey2.value(), inBootstrap);
            }

            // Dispatches instruction 1 to the truck, then checks that the truck is broadcast
            // FORM_TRUCK_EMPTY_TO_ORIGIN and that the instruction's work execution is still at
            // PLANNED.
            private void assertReceiveJobOnITV(String inCheId, IEcn4Context inContext) throws Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                dispatchRequestProcessor.dispatch(CheNaturalKey.get(inCheId),
                        Arrays.asList(_workInstructionKeyHolder1), null);

                assertBroadcastMessageReceived(CheNaturalKey.get(inCheId), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);

                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction1);
                final WorkExecution workExecution1 = workInstruction1.getWorkExecution();
                final WorkExecutionMoveStage moveStage1 = workExecution1.getMoveStageEnum();
                TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, moveStage1);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheId), inContext);
                TestCase.assertNotNull(che);
            }

            // Local variant for trucks without a chassis list. It sets kind and operating mode to
            // TRUCK, logs each id in and makes it available with TRAL fixed to 'Y'. Unlike the
            // outer version, it leaves _maximumTeu unchanged.
            private void prepareTrucks(IEcn4Context inContext, String... inEqids) {
                for (String eqid : inEqids) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    // Ecn4Util.setValue writes the private fields by name. The enum ordinals are
                    // cast to long before they are stored.
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

                    loginEquipment(eqid, inContext);
                    becomeAvailableTruckEquipment(eqid, inContext);
                }
            }

            // The same FORM_LOGIN request as the outer loginEquipment; only a non-null reply is
            // checked.
            private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inEqid + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                final Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            // Differs from the outer version only in that TRAL is always 'Y', not a chassis id
            // supplied by the caller.
            private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
                String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inEqid + "' TRAL='Y'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                final Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            // Sends the hatch clerk discharge for the given box and expects success, then reloads
            // instruction 1 and requires its work execution to be at CARRY_UNDERWAY. It checks
            // instruction 1 whatever box is passed, so it matches only the TEST0000001 call.
            private void assertHatchClerkDischargeSuccess(@NotNull String inContainer, @NotNull  Ecn4Bootstrap inBootstrap) {
                final IEcn4Context context = inBootstrap.getContext();
                final BentoNode bentoNode = assertHatchClerkDischarge(inContainer, inBootstrap);
                BentoMessageAssert.assertSuccessResponse(bentoNode);

                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        _workInstructionKeyHolder1.getKey(), context);
                TestCase.assertNotNull(workInstruction1);
                WorkExecution workExecution1 = workInstruction1.getWorkExecution();
                TestCase.assertNotNull(workExecution1);
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, workExecution1.getMoveStageEnum());
            }

            // Sends the second discharge and expects the maximum-jobs error for CHE 701. The
            // refusal must leave instruction 2 untouched: its work execution stays PLANNED, the
            // truck's current work assignment does not contain it, and the execution has no ITV
            // work assignment.
            private void assertHatchClerkDischargeFailure(@NotNull String inContainer, @NotNull Ecn4Bootstrap inBootstrap) {
                final IEcn4Context context = inBootstrap.getContext();
                final BentoNode bentoNode = assertHatchClerkDischarge(inContainer, inBootstrap);
                BentoMessageAssert.assertErrorResponse(bentoNode, "Cannot handle because Che 701 reached maximum of 1 dispatched jobs at a time.");

                WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        _workInstructionKeyHolder2.getKey(), context);
                TestCase.assertNotNull(workInstruction2);
                WorkExecution workExecution2 = workInstruction2.getWorkExecution();
                TestCase.assertNotNull(workExecution2);
                TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, workExecution2.getMoveStageEnum());

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, context);
                TestCase.assertNotNull(che);

                // The membership test runs inside an AbstractReadAction. run stores the Boolean
                // with setResultValue, and execute().getResultValue() hands it back to
                // assertFalse.
                AbstractAction<Boolean> readAction = new AbstractReadAction<Boolean>(context) {
                    @Override
                    protected void run(@NotNull ActionResult<Boolean> inResult) {
                        WorkAssignment workAssignment = che.getCurrentWorkAssignment(context);
                        inResult.setResultValue(workAssignment.containsWorkInstruction(workInstruction2, context));
                    }
                };
                TestCase.assertFalse(readAction.execute().getResultValue());
                TestCase.assertNull(workInstruction2.getWorkExecution().getItvWorkAssignment());
            }

            // Builds the hatch clerk event without eventUser or eventChassis, unlike the tests
            // above, and logs the request as well as the reply. It checks only that the reply's
            // root node is named response, so both the success path and the error path can share
            // it.
            private BentoNode assertHatchClerkDischarge(@NotNull String inContainer, @NotNull Ecn4Bootstrap inBootstrap) {
                final BentoNode requestNode = new BentoNode("EcEvent");
                requestNode.addString("eventType", "vesselDischarge");
                requestNode.addInstant("eventTime", new Date());
                requestNode.addString("eventChe", "K31");
                final BentoNode subjectsNode = new BentoNode("eventSubjects");
                final BentoNode subjectNode = new BentoNode("eventSubject");
                subjectNode.addString("eventEquipment", inContainer);
                subjectNode.addString("eventChe", CHE_701_NK.value());
                subjectsNode.addChildNode(subjectNode);
                requestNode.addChildNode(subjectsNode);
                logNode(requestNode, "Bento request");

                final IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inBootstrap.getContext());
                final BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode,
                        20010)).getMessage();
                logNode(responseNode, "Bento response");
                TestCase.assertEquals("response", responseNode.getName());
                return responseNode;
            }

            // Sends a type 2630 request for the given truck, with form FORM_TRUCK_EMPTY_TO_ORIGIN,
            // action B and position K31, and requires the reply's formId to be
            // FORM_TRUCK_EMPTY_AT_ORIGIN. The CHE is looked up first, so a missing truck fails
            // before any request is sent.
            private void assertDriveEmptyToQuay(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
                TestCase.assertNotNull(che);

                String cheID = inCheNaturalKey.value();
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='" + cheID + "' action='B'>" +
                        "    <position PPOS='K31'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
            }

            // Fuller discharge setup. Besides setting move kind DSCH, it puts the work execution
            // at CARRY_READY in both MOVE_STAGE and CONF_MOVE_STAGE, records crane lane and tier,
            // and stores the fetch CHE's short name and id. The fetch CHE name must resolve to an
            // existing CHE, and the instruction must already have a work execution; otherwise an
            // assertNotNull fails.
            private void prepareDischargeWorkInstruction(@NotNull IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder,
                                                        long inLane, long inTier, String inFetchCheName,
                                                        @NotNull IEcn4Context inContext) {
                Che fetchChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inFetchCheName), inContext);
                TestCase.assertNotNull(fetchChe);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        inWorkInstructionIKeyHolder.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                DomainModelTestUtil.update(workInstruction, Collections.singletonMap(
                        WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DSCH.toString()), inContext);

                WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertNotNull(workExecution);

                // The stage fields take the value from getXpsOrdinal, not Java's ordinal(). The
                // same long goes into both stage fields.
                long moveStage = WorkExecutionMoveStage.CARRY_READY.getXpsOrdinal();
                DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE,
                        moveStage), inContext);
                DomainModelTestUtil.update(workExecution, Collections.singletonMap(
                        WorkExecutionBizMetafield.CONF_MOVE_STAGE, moveStage), inContext);

                DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.CRANE_LANE,
                        inLane), inContext);
                DomainModelTestUtil.update(workExecution, Collections.singletonMap(
                        WorkExecutionBizMetafield.CRANE_LANE_TIER, inTier), inContext);

                DomainModelTestUtil.update(workExecution, Collections.singletonMap(
                        WorkExecutionBizMetafield.FETCH_CHE_NAME, fetchChe.getShortName()), inContext);
                DomainModelTestUtil.update(workExecution, Collections.singletonMap(
                        WorkExecutionBizMetafield.FETCH_CHE_ID, fetchChe.getCheId()), inContext);
            }

            private void prepareDischargeWorkInstruction(@NotNull IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder,
                                                               @NotNull IEcn4Context inContext) {

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        inWorkInstructionIKeyHolder.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                DomainModelTestUtil.update(workInstruction, Collections.singletonMap(
                        WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DSCH.toString()), inContext);
            }
        };

        template.initAndExecute();
    }

    // Sets up each truck in list order. It fetches the CHE and writes kind TRUCK, operating mode
    // TRUCK and _maximumTeu 2 straight into its fields. Then it logs the truck in and makes it
    // available with the chassis id at the same position. For example, trucks [720, 721] with
    // chassis [TEST0000004, TEST0000003] give 720 TRAL TEST0000004 and 721 TRAL TEST0000003.
    private void prepareTrucks(IEcn4Context inContext, List<String> inTruckIDs, List<String> inChassisIDs) {
        // Starts at -1 and is incremented at the top of each pass, so the first truck reads index
        // 0. A chassis list shorter than the truck list makes List.get throw
        // IndexOutOfBoundsException.
        int chassisIndex=-1;
        for (String eqid : inTruckIDs) {
            chassisIndex++;
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
            assertNotNull(che);
            Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
            Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
            // Two TEU per truck. The tests that put two boxes on truck 720 run with this limit.
            Ecn4Util.setValue(che, "_maximumTeu", 2L);

            loginEquipment(eqid, inContext);
            String chassisID = inChassisIDs.get(chassisIndex);
            becomeAvailableTruckEquipment(eqid, inContext, chassisID);
        }
    }

    // Sends a type 2632 FORM_LOGIN request for the given CHE, with AVAL L, program CHE, login 1234
    // and pool UNASSIGNED. Only a non-null reply document is asserted.
    private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='" + inEqid + "'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";

        final Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    // Sends FORM_TRUCK_UNAVAILABLE with AVAL A for the CHE, writing the given chassis id into the
    // TRAL attribute. This is how a truck starts out on a chosen chassis in the chassis-swap
    // tests.
    private void becomeAvailableTruckEquipment(@NotNull String inEqid, @NotNull IEcn4Context inContext, @NotNull String inChassisId) {
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inEqid + "' TRAL='" + inChassisId + "'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";

        final Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    // Equipment ids TEST0000001 to TEST0000006. The Bento events and XPath checks spell the same
    // ids out literally, so changing a key also means changing those strings.
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");
    private final ContainerNaturalKey _containerNaturalKey5 = ContainerNaturalKey.get("TEST0000005");
    private final ContainerNaturalKey _containerNaturalKey6 = ContainerNaturalKey.get("TEST0000006");
    // trim() removes the spaces on both sides at each use, giving yard-Admin.
    private static final String QUEUE = " yard-Admin ";
    // Fixed work instruction keys handed to prepareMove. The fourth, 9981, is the key
    // createContainer4 uses for its work instruction, so it refers to that object.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L),
            _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L),
            _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L),
            _workInstructionKeyHolder4 = WorkInstructionKeyHolder.get(9981L);

    // 9904 is the work instruction key that createContainerAndWorkInstruction is given for
    // TEST0000004, and the key the first tests fetch that instruction by.
    private static final WorkInstructionKeyHolder WORK_INSTRUCTION_KEY_HOLDER_4A = WorkInstructionKeyHolder.get(9904L);
    // Truck for testMaxDischargeToSameTruck. Its value appears in the expected error text as Che
    // 701.
    private static final CheNaturalKey CHE_701_NK = CheNaturalKey.get("701");
    private static final Logger LOGGER = Logger.getLogger(TruckWorkFlowChassisDischargeXmlRdtCommandFormIdSaTestSuite.class);
}
