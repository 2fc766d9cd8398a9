/*
 * Drives container-handling equipment through scripted XML screen exchanges to check the
 * force-lift request, which records a lift for a CHE through ForceLiftRequestProcessor instead of
 * a screen action. Every test builds an anonymous CacheTemplate on the default test configuration,
 * seeds containers and work instructions with WorkFlowTestUtil and DomainModelTestUtil, then runs
 * private steps inside execute in a fixed order, because most requests carry the formId of the
 * screen the previous step left. Steps alternate between sending an action, reading the current
 * screen back with a 2609 request, and checking the CHE's job step and container slots in the
 * cache. Success cases cover straddle, fork and truck equipment; error cases expect the exact
 * refusal text.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.ForceLiftRequestProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcEvent;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.EcEventDomainModelListener;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.xpscache.util.BentoMessageAssert;
import java.util.ArrayList;
import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import com.google.common.base.Joiner;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.XmlRdtProgramType;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import org.jetbrains.annotations.NonNls;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import java.util.Arrays;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.CheZoneBizMetafield;
import org.jdom.Document;


/**
 * Runs in the xmlrdt TestNG group. The key fields below are final instance state reached from
 * every anonymous template in the class; the templates only pass them to helpers and into request
 * nodes, never reassign them.
 */
@Test(groups = "xmlrdt")
public class CheForceLiftWorkFlowSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    /**
     * Natural key of the CHE that the straddle, twin and truck tests log in as. Its value has to
     * match the CHID='720' written into their XML, so changing one without the other sends the
     * screen messages to a different CHE than the force-lift requests.
     */
    private final CheNaturalKey _che720NaturalKey = CheNaturalKey.get("720");
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    /**
     * Fixed work-instruction keys. prepareMove pairs holder 1 with container TEST0000001, holder 2
     * with TEST0000002 and holder 3 with TEST0000003; the force-lift requests send these keys, and
     * the expected error texts name the containers they lead to.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048l);
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

    /**
     * Second CHE, used only by the fork test, which converts it to CheKind.FORK before logging in
     * with CHID='151'.
     */
    private final CheNaturalKey _cheNaturalKey2 = CheNaturalKey.get("151");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

  /**
   * Request field name for the CHE key. Only the truck test and the last test use these constants;
   * the other tests spell the same field names as string literals, so renaming a field means
   * changing both.
   */
  public static final String CHE_ID = "cheId";

	/**
	 * Node names for the force-lift request and for the reply ForceLiftRequestProcessor must
	 * return; the last test checks the reply name against FORCE_LIFT_RESPONSE, the others against
	 * the literal.
	 */
	static final String FORCE_LIFT_REQUEST = "ForceLiftRequest";
	static final String FORCE_LIFT_RESPONSE = "ForceLiftResponse";
	static final String CONTAINER_POSITION = "position";
	public static final String CHE_NATURAL_KEY = "cheNaturalKey";
	public static final String WI_PKEY = "workInstructionPKey";

    /**
     * Straddle force lift with no dispatched instruction: the CHE goes from idle straight to laden
     * once the lift is recorded, then drives to row 303A and drops at 303A16.A. It is the only
     * test that also records the domain events raised along the way and checks their type codes in
     * order.
     */
    @Test
    public void testStraddleForceLiftNoDispatchedWI() {
        // A fresh template on the default configuration; the steps run only inside execute once
        // initAndExecute is called at the end.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // Seeds TEST0000001 in slot 331A04.C with instruction 1 planned to 303A16.A; the
                // drop step asserts exactly these two slots before and after, so changing either
                // here means changing it there too.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);
                // The listener is attached before the login so it captures every event from the
                // first message on; the count below starts from this point.
                final EcEventDomainModelListener listener = WorkFlowTestUtil.createEcEventDomainModelListener(null, context);
                listener.attach();

                // Order matters: each request names the form the previous step left.
                // assertLiftedContainer sends no action; it only reads the screen and state that
                // the force lift produced.
                assertLogin(context);
                assertBecomeAvailable(context);
                forceLift(context);
                assertLiftedContainer(context);
                assertDriveLadenToRow(context);
                assertDropContainer(context);

                // Polls until the listener holds exactly six events. A seventh event keeps the
                // check false just as a missing one does, so the assertion below fails whether the
                // flow raises too few events or too many.
                boolean eventsSet = Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {
                        ArrayList<EcEvent> events = listener.getEcEvents();
                        if (events.size() != 6) {
                            return false;
                        }
                        return true;
                    }
                }, 100, 1000);

                // Detaching before reading stops further events from being added while the list is
                // indexed below.
                TestCase.assertTrue("EcEventsSize", eventsSet);
                listener.detach();
                ArrayList<EcEvent> events = listener.getEcEvents();
                // Expected type codes in the order received: LGON, AVAL, LTRW, LARW, IDLE, DROP.
                // Any extra or missing event from one of the steps shifts every later index and
                // fails the corresponding check.
                EcEvent event1 = events.get(0);
                TestCase.assertEquals("LGON", event1.getTypeDescription());
                EcEvent event2 = events.get(1);
                TestCase.assertEquals("AVAL", event2.getTypeDescription());
                EcEvent event3 = events.get(2);
                TestCase.assertEquals("LTRW", event3.getTypeDescription());
                EcEvent event4 = events.get(3);
                TestCase.assertEquals("LARW", event4.getTypeDescription());
                EcEvent event5 = events.get(4);
                TestCase.assertEquals("IDLE", event5.getTypeDescription());
                EcEvent event6 = events.get(5);
                TestCase.assertEquals("DROP", event6.getTypeDescription());
            }

            // Builds the ForceLiftRequest node by hand and hands it to a new
            // ForceLiftRequestProcessor, bypassing the XML screen path. The CHE must already be in
            // the cache, because its key supplies the cheId field.
            private void forceLift(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);

                final BentoNode requestNode = new BentoNode("ForceLiftRequest");
                requestNode.addString("cheNaturalKey", _che720NaturalKey.value());
                // shortValue keeps only the low 16 bits of the CHE key, so the request carries the
                // intended cheId only while that key fits in a short.
                requestNode.addShort("cheId", che.getKey().shortValue());
                // One instruction key goes in as its decimal string; the twin tests put two keys
                // in this same field, separated by a comma.
                requestNode.addString("workInstructionPKey", _workInstructionKeyHolder1.getKey().toString());
                // The lift position FWD is a field of this request only; the later drop message
                // gives its own JPOS, CTR here, independently.
                requestNode.addString("position", "FWD");
                final IBentoRequestProcessor bentoRequestProcessor = new ForceLiftRequestProcessor(inContext);
                // The envelope is built from the node and processed in the same call; the reply
                // node is read straight from the returned envelope.
                BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 5)).getMessage();
                TestCase.assertEquals("ForceLiftResponse", responseNode.getName());
                // A refused force lift stops the test here, before any screen check, so the later
                // form assertions can assume the lift was recorded.
                BentoMessageAssert.assertSuccessResponse(responseNode);
            }

            // Logs user 1234 into the UNASSIGNED pool. AVAL='L' sent from FORM_LOGIN must leave
            // the CHE on FORM_UNAVAILABLE, which is the formId the next step sends.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
                // The 2609 request for CHID 720 carries no action; the steps use its reply to read
                // back the CHE's current screen, here to check that the last display message is No
                // Error.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//displayMsg[text()=\"No Error\"]", inContext);
            }

            // Switches the logged-in CHE to available with AVAL='A' from FORM_UNAVAILABLE and
            // expects FORM_IDLE, then confirms in the cache that login name, pool, IDLE job step
            // and WORKING status all took effect.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//displayMsg[text()=\"No Error\"]", inContext);

                // The CHE is fetched again from the cache after the messages, so these checks see
                // the state the screen requests left behind.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals("1234", ecState.getLoginName());
                TestCase.assertEquals("UNASSIGNED", che.getPool().getName());
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            // Sends no action of its own: the force lift alone must have moved the CHE to
            // FORM_LADEN_TO_DEST with the move under way and TEST0000001 on board, and set the job
            // step to LADEN_TO_ROW.
            private void assertLiftedContainer(IEcn4Context inContext) throws Exception {
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@moveStage='CARRY_UNDERWAY']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//displayMsg[text()=\"No Error\"]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // Action B with PPOS 303A reports arrival at row 303A, the row part of the planned
            // 303A16.A. The screen must change to FORM_LADEN_AT_DEST while the carry stays under
            // way, and the job step becomes LADEN_AT_ROW.
            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='303A'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@moveStage='CARRY_UNDERWAY']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//displayMsg[text()=\"No Error\"]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());

            }

            // Drops with action D at 303A16.A in the centre position. The Container is fetched
            // once before the drop and its slot checked again afterwards on the same reference, so
            // this relies on the cached object being updated in place.
            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A16.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                // Confirms the container has not moved yet, so the slot check after the drop
                // proves that the drop, not the seeding, put it at 303A16.A.
                TestCase.assertEquals("331A04.C", container.getLocSlot());

                // Dropping the only container must take the CHE back to FORM_IDLE.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//displayMsg[text()=\"No Error\"]", inContext);
                TestCase.assertEquals("303A16.A", container.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

        };
        // Runs the template; nothing declared in execute or its helpers takes effect until this
        // call.
        template.initAndExecute();
    }

    /*
     * Force-lifts a twin pair on a straddle carrier that has no dispatched work instruction,
     * then drives laden to the row and drops both containers.
     */
    @Test
    public void testStraddleForceLiftTwinsNoDispatchedWI() {
        // Same flow as the single straddle test but with a twin pair; no event listener is
        // attached, so only screens, job steps and slots are checked.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);
                // Seeds TEST0000002 next to the first container, in 331A03.C, with instruction 2
                // planned to 303A15.A.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A03.C", _workInstructionKeyHolder2, "303A15.A", context);

                // Links instructions 1 and 2 as twins, repeating the destinations given to
                // prepareMove; the drop step expects each container at exactly these slots.
                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A16.A", _workInstructionKeyHolder2, "303A15.A", context);

                assertLogin(context);
                assertBecomeAvailable(context);
                // The force lift names both instructions in one request.
                forceLift(context);

                assertLiftedContainer(context);

                assertDriveLadenToRow(context);

                assertDropContainer(context);
            }

            // Sends both instruction keys in a single request; the reply must still be one success
            // response.
            private void forceLift(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                BentoNode requestNode = new BentoNode("ForceLiftRequest");
                requestNode.addString("cheNaturalKey", _che720NaturalKey.value());
                requestNode.addShort("cheId", che.getKey().shortValue());
                // Joiner puts holder 1's key first and holder 2's second, with a bare comma and no
                // space between them.
                requestNode.addString("workInstructionPKey",
                        Joiner.on(",").join(_workInstructionKeyHolder1.getKey(), _workInstructionKeyHolder2.getKey()));
                requestNode.addString("position", "FWD");
                IBentoRequestProcessor bentoRequestProcessor = new ForceLiftRequestProcessor(inContext);
                BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode,
                        5))
                        .getMessage();
                TestCase.assertEquals("ForceLiftResponse", responseNode.getName());
                BentoMessageAssert.assertSuccessResponse(responseNode);


            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
                // assert last display message
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()=\"No Error\"]", inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                // Becoming available must reach FORM_IDLE before any force lift; the lift below
                // starts from this idle screen.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                // assert last display message
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()=\"No Error\"]", inContext);

                // assert CHE user is set and state is IDLE
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);

                final CheECState ecState = che.getECState();
                TestCase.assertEquals("1234", ecState.getLoginName());
                TestCase.assertEquals("UNASSIGNED", che.getPool().getName());
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            // Reads the screen back and checks that it lists both containers. The //container
            // paths match at any depth, so the order of the containers on screen is not checked.
            private void assertLiftedContainer(IEcn4Context inContext) throws Exception {
                // assert laden-to-destination form
                String inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//work[@moveStage='CARRY_UNDERWAY']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000002']", inContext);
                // assert last display message
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()=\"No Error\"]", inContext);

                // The twin lift leaves the same job step as a single lift, LADEN_TO_ROW.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // Arrival at 303A is still reported with a single row position; both containers must
            // stay on screen and the job step moves to LADEN_AT_ROW.
            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                // assert new form
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='303A'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//work[@moveStage='CARRY_UNDERWAY']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000002']", inContext);
                // assert last display message
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()=\"No Error\"]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // Drops the twins with one position each, 303A16.A at FWD and 303A15.A at AFT. The
            // assertions expect TEST0000001 at 303A16.A and TEST0000002 at 303A15.A, the
            // destinations the instructions were seeded with.
            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                // assert new form
                String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A16.A' JPOS='FWD'  />" +
                        "    <position PPOS='303A15.A' JPOS='AFT'  />" +
                        "  </che>" +
                        "</message>";
                // Both source slots are checked before the drop, so the checks after it can only
                // pass if the drop moved both containers.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.C", container.getLocSlot());

                Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container2);
                TestCase.assertEquals("331A03.C", container2.getLocSlot());

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                // assert last display message
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()=\"No Error\"]", inContext);

                // The same Container references are read again; a twin drop that moved only one
                // container fails on the other slot.
                TestCase.assertEquals("303A16.A", container.getLocSlot());
                TestCase.assertEquals("303A15.A", container2.getLocSlot());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }
        };
        template.initAndExecute();
    }

    /**
     * Fork variant: CHE 151 is converted to a fork, the UNASSIGNED point of work is set to manual
     * dispatch, and the operator opens a job list before force lifting. The lift leads to
     * FORM_DISPATCH_LIFTED, and the job is finished with action C instead of a drop at a position.
     */
    @Test
    public void testForkForceLiftNoDispatchedWI() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            // Reused by every step of this template to read back CHE 151's current screen. As a
            // compile-time constant it may be static inside the anonymous class.
            @NonNls
            private static final String CLIENT_PING_MSG =
                    "<message type='2609'  MSID='8'>" +
                    "  <che CHID='151'/>" +
                    "</message>";

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                // The kind change that follows comes before any message, so every later step, the
                // login included, sees CHE 151 as a fork.
                IEcn4Context context = inBootstrap.getContext();

                // change che kind
                DomainModelTestUtil.convertCheKind(_cheNaturalKey2, CheKind.FORK, context);

                // preparing the test data
                WorkFlowTestUtil.prepareMove(
                        _containerNaturalKey1, "331A04.C",
                        _workInstructionKeyHolder1, "303A16.A",
                        context);

                // Sets the UNASSIGNED point of work to manual dispatch. The enum is stored as its
                // ordinal widened to long, so reordering the PowDispatchMode constants would
                // change what gets stored.
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), context);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(
                        pointOfWork,
                        Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()),
                        context);

                // Order matters: the job list is requested while idle and must not dispatch
                // anything, so the force lift starts from an IDLE, WORKING CHE.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                forceLift(context);
                assertLiftedContainer(context);
                assertCompleteJob(context);
            }

            // Same request shape as the straddle tests but for CHE 151; both the natural key
            // string and the cheId come from _cheNaturalKey2.
            private void forceLift(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey2, inContext);
                TestCase.assertNotNull(che);

                BentoNode requestNode = new BentoNode("ForceLiftRequest");
                requestNode.addString("cheNaturalKey", _cheNaturalKey2.value());
                requestNode.addShort("cheId", che.getKey().shortValue());
                requestNode.addString("workInstructionPKey", _workInstructionKeyHolder1.getKey().toString());
                requestNode.addString("position", "FWD");
                IBentoRequestProcessor bentoRequestProcessor = new ForceLiftRequestProcessor(inContext);
                BentoNode responseNode = bentoRequestProcessor
                        .process(BentoNodeEnvelope.fromMessage(requestNode, 5))
                        .getMessage();
                TestCase.assertEquals("ForceLiftResponse", responseNode.getName());

                BentoMessageAssert.assertSuccessResponse(responseNode);
            }

            // Unlike the straddle login steps, this one also checks the cache right after login:
            // operator program, UNASSIGNED pool, IDLE job step and UNAVAILABLE status until the
            // next step makes the CHE available.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='151'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
                assertMessageRequestResponseXPath(CLIENT_PING_MSG, "//displayMsg[text()=\"No Error\"]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
                TestCase.assertNotNull(che);

                CheECState ecState = che.getECState();
                TestCase.assertEquals("1234", ecState.getLoginName());
                TestCase.assertEquals(XmlRdtProgramType.OPERATOR, ecState.getInProgramEnum());
                TestCase.assertEquals("UNASSIGNED", che.getPool().getName());
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.UNAVAILABLE, ecState.getCheStatusEnum());
            }

            // Repeats the pool element in the availability request; afterwards only the status
            // must have changed, from UNAVAILABLE to WORKING.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='151'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                assertMessageRequestResponseXPath(CLIENT_PING_MSG, "//displayMsg[text()=\"No Error\"]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
                TestCase.assertNotNull(che);

                CheECState ecState = che.getECState();
                TestCase.assertEquals("1234", ecState.getLoginName());
                TestCase.assertEquals(XmlRdtProgramType.OPERATOR, ecState.getInProgramEnum());
                TestCase.assertEquals("UNASSIGNED", che.getPool().getName());
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            // Requests a job list from the idle screen starting at TEST0000001 with size 1; the
            // reply must be FORM_JOB_LIST, and the CHE stays IDLE and WORKING.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='151'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                // The screen must report totalCnt 3 although the request carried size 1; a change
                // to the seeded data that alters this count fails here.
                assertMessageRequestResponseXPath(CLIENT_PING_MSG, "//joblist[@totalCnt='3']", inContext);
                assertMessageRequestResponseXPath(CLIENT_PING_MSG, "//displayMsg[text()=\"No Error\"]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
                TestCase.assertNotNull(che);

                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            // Gives TEST0000001 a fixed yard-in time and a yard-out time two days later before
            // reading the screen, so the container holds known values in those fields when the
            // lifted form is produced.
            private void assertLiftedContainer(IEcn4Context inContext) throws Exception {
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
                TestCase.assertNotNull(container);
                Calendar calendar = new GregorianCalendar(2008, 3, 23);
                Date yardInTime = calendar.getTime();
                // The field is named by a string, so renaming _yardInTime or _yardOutTime in
                // Container would not be caught by the compiler.
                Ecn4Util.setValue(container, "_yardInTime", yardInTime);
                calendar.add(Calendar.DAY_OF_MONTH, 2);
                Date yardOutTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

                // For the fork, the force lift leads to FORM_DISPATCH_LIFTED with the display text
                // Lifted TEST0000001, while the job step is LADEN_TO_ROW as in the straddle flow.
                assertMessageRequestResponseXPath(CLIENT_PING_MSG, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                assertMessageRequestResponseXPath(CLIENT_PING_MSG, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(CLIENT_PING_MSG, "//displayMsg[text()=\"Lifted TEST0000001\"]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
                TestCase.assertNotNull(che);

                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            // Completes the lifted job with action C naming the container rather than a position.
            // The CHE returns to the job list, which must now show TEST0000003, and to the IDLE
            // job step.
            private void assertCompleteJob(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
                        "  <che CHID='151' action='C'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath(CLIENT_PING_MSG, "//container[@EQID='TEST0000003']", inContext);
                assertMessageRequestResponseXPath(CLIENT_PING_MSG, "//displayMsg[text()=\"No Error\"]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
                TestCase.assertNotNull(che);

                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }
        };
        // Runs the fork template; CHE 151's kind was changed inside execute, not before this call.
        template.initAndExecute();
    }

	/**
	 * Tests a twins case force lift work flow with dispatched work instructions.
	 */
	@Test
	public void testStraddleForceLiftTwinsDispatchedWI() {
		// Dispatched twins: the force lift names exactly the two dispatched instructions and so
		// must succeed. The drop is tried first with too few positions, which must be refused,
		// then with two positions in swapped order.
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                // Places TEST0000001 at 331A04.A and TEST0000002 at 331B04.B, two different rows,
                // calling assertContainerPlan after each move; unlike the other twin tests, no
                // prepareMove call is made here.
                final IEcn4Context context = inBootstrap.getContext();
                //Setup two containers positions in 331A/331B and two twin work instructions to 303A16 and 305A16
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", context);
                assertContainerPlan(_containerNaturalKey1, true, context);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331B04.B", context);
                assertContainerPlan(_containerNaturalKey2, true, context);
                // Twins with instruction 1 to 303A16.A and instruction 2 to 305A16.A; the final
                // drop gives these slots in reverse, and the assertions follow the reversed slots.
                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A16.A", _workInstructionKeyHolder2, "305A16.A", context);

				// The single-position drop has to come before the full drop: it checks that the
				// refusal leaves the CHE laden at the destination, the state the full drop then
				// starts from.
				assertLogin(context);
				assertBecomeAvailable(context);
				assertReceiveJob(context);
				assertDriveEmptyToRow(context);
				forceLift(context);
				assertDriveLadenToRow(context);
				assertDropTwinContainersWithOnlyOnePosition(context);
                assertDropTwinContainers(context);
			}

			// Sends through sendRequest and makes no assertion on the reply; this test checks only
			// the dispatch, the refused drop and the final drop.
			private void assertLogin(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";

				sendRequest(inputMsg, inContext);
			}

			private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";

				sendRequest(inputMsg, inContext);
			}

			// Dispatches both instructions to CHE 720 through DispatcherDelegate, passing null as
			// the third argument. The CHE must then show FORM_EMPTY_TO_ORIGIN with both containers
			// and no error.
			private void assertReceiveJob(final IEcn4Context inContext) throws Exception {
				//Dispatch the work instructions to CHE 720
				final DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), null);

				// Assert that the screen is now showing the empty-to-origin form. Also assert that the EQID fields
				// contain the correct container IDs.
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//displayMsg[text()=\"No Error\"]", inContext);
			}

			// Reports arrival at row 331A, where TEST0000001 sits; TEST0000002 is in 331B, and no
			// arrival there is reported before the force lift.
			private void assertDriveEmptyToRow(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='331A'/>" +
						"  </che>" +
						"</message>";

				sendRequest(inputMsg, inContext);
			}

			// Force lifts the same two instructions that were dispatched. The set matches the
			// dispatch exactly and the reply must be success, whereas the error tests send a
			// different set and expect a refusal.
			private void forceLift(final IEcn4Context inContext) {
				
				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
				TestCase.assertNotNull(che);

				final BentoNode requestNode = new BentoNode("ForceLiftRequest");
				requestNode.addString("cheNaturalKey", _che720NaturalKey.value());
				requestNode.addShort("cheId", che.getKey().shortValue());
				requestNode.addString("workInstructionPKey", Joiner.on(",").join(_workInstructionKeyHolder1.getKey(), _workInstructionKeyHolder2.getKey()));
				requestNode.addString("position", "FWD");				

				final IBentoRequestProcessor delegate = new ForceLiftRequestProcessor(inContext);
				final BentoNodeEnvelope responseEnvelope = delegate.process(BentoNodeEnvelope.fromMessage(requestNode, 5));
				final BentoNode responseNode = responseEnvelope.getMessage();
				TestCase.assertEquals("ForceLiftResponse", responseNode.getName());
				BentoMessageAssert.assertSuccessResponse(responseNode);
			}

			private void assertDriveLadenToRow(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='303A'/>" +
						"  </che>" +
						"</message>";

				sendRequest(inputMsg, inContext);
			}

			// Gives one position for two containers. The reply text must read 1 position(s)
			// specified to complete move for 2 container(s): one PPOS element counted against the
			// two lifted containers.
			private void assertDropTwinContainersWithOnlyOnePosition(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='303A16.A' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg,"//displayMsg[text()=\"1 position(s) specified to complete move for 2 container(s)\"]", inContext);

                // Then the CHE should still be processing those work instructions
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"/message[@formId='FORM_LADEN_AT_DEST']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000002']", inContext);

			}

            // Drops with 305A16.A at FWD and 303A16.A at AFT. The assertions expect TEST0000001 at
            // 305A16.A and TEST0000002 at 303A16.A, the reverse of the destinations the twin
            // instructions were prepared with, so this step pins down how drop positions are
            // matched to containers.
            private void assertDropTwinContainers(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='305A16.A' JPOS='FWD'  />" +
                        "    <position PPOS='303A16.A' JPOS='AFT'  />" +
						"  </che>" +
						"</message>";

                // Source slots are checked first, so the checks after the drop prove that both
                // containers moved.
                final Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container1);
                TestCase.assertEquals("331A04.A", container1.getLocSlot());
                final Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container2);
                TestCase.assertEquals("331B04.B", container2.getLocSlot());
                assertMessageRequestResponseXPath(inputMsg,"//displayMsg[text()=\"No Error\"]", inContext);

                // Then the CHE should now be IDLE, and the containers final position should be 305A16 and 303A16 respectively
                assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"/message[@formId='FORM_IDLE']", inContext);
                // The same references read after the drop must show the positions given in the
                // message, not the planned ones.
                TestCase.assertEquals("305A16.A", container1.getLocSlot());
                TestCase.assertEquals("303A16.A", container2.getLocSlot());
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

		};
		template.initAndExecute();
	}

    @Test
    public void testStraddleForceLiftTwinsDispatchedDifferentWIErrorCondition() {
        // Three moves are seeded, but only instructions 2 and 3 are twinned and only instruction 1
        // is dispatched. The force lift names instructions 1 and 2, a set matching neither the
        // dispatch nor the twin pair, and must be refused; the dispatched job then runs by hand.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                //Given
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A03.C", _workInstructionKeyHolder2, "303A15.A", context);
                // Third move, 331A05.C to 303A14.A, seeded only to be twinned with instruction 2
                // below.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "331A05.C", _workInstructionKeyHolder3, "303A14.A", context);

                // Pairs instructions 2 and 3, so the force-lifted instruction 2 already belongs to
                // a twin pair that leaves out the dispatched instruction 1.
                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder2, "303A15.A",
                                                             _workInstructionKeyHolder3, "303A14.A", context);


                //When
                assertLogin(context);
                // The steps after the force lift are ordinary screen actions; they succeed only if
                // the refused lift left the dispatch untouched.
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assertDriveEmptyToRow(context);
                forceLift(context);
                assertLiftContainer(context);
                assertDriveLadenToRow(context);
                assertDropContainer(context);
            }

            // Dispatches instruction 1 alone; the error text in forceLift names TEST0000001 as the
            // dispatched container because of this list.
            private void assertReceiveJob(final IEcn4Context inContext) throws Exception {
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(
                        CHE_720_NK,
                        Arrays.asList(_workInstructionKeyHolder1),
                        null
                );
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "/message[@formId='FORM_EMPTY_TO_ORIGIN']",
                        inContext
                );
                assertMessageRequestResponseXPath(
                    "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                    "//container[@EQID='TEST0000001']",
                    inContext
                );
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//displayMsg[text()=\"No Error\"]",
                        inContext
                );
            }

            // Drives empty to the exact source slot 331A04.C with action B. The CHE must reach
            // FORM_EMPTY_AT_ORIGIN and EMPTY_AT_ROW, the state the lift step later starts from
            // after the refused force lift.
            private void assertDriveEmptyToRow(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A04.C'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_EMPTY_AT_ORIGIN']",
                        inContext
                );
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000001']",
                        inContext
                );
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//displayMsg[text()=\"No Error\"]",
                        inContext
                );

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // Force lifting a set that differs from the dispatched job must be rejected.
            private void forceLift(final IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                BentoNode requestNode = new BentoNode("ForceLiftRequest");
                requestNode.addString("cheNaturalKey", _che720NaturalKey.value());
                requestNode.addShort("cheId", che.getKey().shortValue());
                // Joins instruction 1, the dispatched one, with instruction 2, the twin of 3. The
                // expected text lists both as TEST0000001, TEST0000002, separated by a comma and a
                // space.
                requestNode.addString("workInstructionPKey",
                                      Joiner.on(",").join(_workInstructionKeyHolder1.getKey(),
                                                          _workInstructionKeyHolder2.getKey()));
                requestNode.addString("position", "FWD");
                IBentoRequestProcessor bentoRequestProcessor = new ForceLiftRequestProcessor(inContext);
                BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 5)).getMessage();
                TestCase.assertEquals("ForceLiftResponse", responseNode.getName());
                // The expected text is spelled out in full, including the >720< brackets around
                // the CHE name and the final full stop, so any wording change in the processor
                // fails here.
                BentoMessageAssert.assertErrorResponse(responseNode,
                                    "Che >720< is already dispatched to TEST0000001; cannot force lift TEST0000001, TEST0000002.");
            }

            private void assertLogin(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_UNAVAILABLE']",
                        inContext
                );

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//displayMsg[text()=\"No Error\"]",
                        inContext
                );
            }

            private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_IDLE']",
                        inContext
                );
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//displayMsg[text()=\"No Error\"]",
                        inContext
                );

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals("1234", ecState.getLoginName());
                TestCase.assertEquals("UNASSIGNED", che.getPool().getName());
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            // After the refusal the dispatched job continues: action L at 331A04.C, centre
            // position, lifts TEST0000001 from the screen and must lead to FORM_LADEN_TO_DEST with
            // LADEN_TO_ROW.
            private void assertLiftContainer(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.C' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_LADEN_TO_DEST']",
                        inContext
                );
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//work[@moveStage='CARRY_UNDERWAY']",
                        inContext
                );
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000001']",
                        inContext
                );
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//displayMsg[text()=\"No Error\"]",
                        inContext
                );

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertDriveLadenToRow(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='303A'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_LADEN_AT_DEST']",
                        inContext
                );
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//work[@moveStage='CARRY_UNDERWAY']",
                        inContext
                );
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000001']",
                        inContext
                );
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//displayMsg[text()=\"No Error\"]",
                        inContext
                );

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // Finishes the dispatched job at its planned 303A16.A. TEST0000002 and TEST0000003 are
            // not checked, since only instruction 1 was ever carried.
            private void assertDropContainer(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A16.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.C", container.getLocSlot());

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_IDLE']",
                        inContext
                );
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//displayMsg[text()=\"No Error\"]",
                        inContext
                );

                TestCase.assertEquals("303A16.A", container.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

        };
        template.initAndExecute();
    }


    @Test
    public void testStraddleForceLiftDispatchedWI() {

        // Straddle force lift of exactly the dispatched single instruction: the CHE is dispatched
        // and drives empty to the source slot, then the lift is recorded through the processor
        // instead of an L action from the screen.
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

                final IEcn4Context ecn4Context = inBootstrap.getContext();
                // One move, 331A04.C to 303A16.A; nothing else is seeded, so the dispatch below
                // has a single instruction to send.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", ecn4Context);

                assertLogin(ecn4Context);
                assertBecomeAvailable(ecn4Context);
                assertReceiveJob(ecn4Context);
                assertDriveEmptyToRow(ecn4Context);
                forceLift(ecn4Context);
                assertLiftedContainer(ecn4Context);
                assertDriveLadenToRow(ecn4Context);
                assertDropContainer(ecn4Context);
            }

            // Dispatches instruction 1 and reuses one 2609 request string for the three screen
            // checks that follow.
            private void assertReceiveJob(final IEcn4Context inContext) throws Exception {

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);
                String xml = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";

                assertMessageRequestResponseXPath(xml, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath(xml, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(xml, "//displayMsg[text()=\"No Error\"]", inContext);
            }

            // Reaches the source slot 331A04.C, leaving the CHE on FORM_EMPTY_AT_ORIGIN with job
            // step EMPTY_AT_ROW before the force lift.
            private void assertDriveEmptyToRow(final IEcn4Context inContext) throws Exception {

                String xml = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A04.C'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(xml, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//displayMsg[text()=\"No Error\"]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

            }

            // Sends the one dispatched instruction at FWD. Because it matches the dispatch the
            // reply must be success, and the CHE becomes laden without an L action.
            private void forceLift(final IEcn4Context inContext) {

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                BentoNode node = new BentoNode("ForceLiftRequest");
                node.addString("cheNaturalKey", _che720NaturalKey.value());
                node.addShort("cheId", che.getKey().shortValue());
                node.addString("workInstructionPKey", _workInstructionKeyHolder1.getKey().toString());
                node.addString("position", "FWD");


                IBentoRequestProcessor processor = new ForceLiftRequestProcessor(inContext);
                BentoNodeEnvelope response = processor.process(BentoNodeEnvelope.fromMessage(node, 5));
                BentoNode responseMsg = response.getMessage();
                TestCase.assertEquals("ForceLiftResponse", responseMsg.getName());
                BentoMessageAssert.assertSuccessResponse(responseMsg);
            }

            private void assertLogin(final IEcn4Context inContext) throws Exception {

                String xml = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(xml, "/message[@formId='FORM_UNAVAILABLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//displayMsg[text()=\"No Error\"]", inContext);
            }

            private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {

                String xml = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(xml, "/message[@formId='FORM_IDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//displayMsg[text()=\"No Error\"]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals("1234", ecState.getLoginName());
                TestCase.assertEquals("UNASSIGNED", che.getPool().getName());
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

            }

            // Reads the screen after the lift without sending any action; the job step must be
            // LADEN_TO_ROW, the same as after a lift made from the screen.
            private void assertLiftedContainer(final IEcn4Context inContext) throws Exception {

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//displayMsg[text()=\"No Error\"]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertDriveLadenToRow(final IEcn4Context inContext) throws Exception {


                String xml = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='303A'/>" +
                        "  </che>" +
                        "</message>";

                // Arrival at 303A must lead to FORM_LADEN_AT_DEST with the container still listed.
                assertMessageRequestResponseXPath(xml, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//displayMsg[text()=\"No Error\"]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertDropContainer(final IEcn4Context inContext) throws Exception {

                //the drop slot is from working instruction '303A16.A'
                String xml = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A16.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

                // Fetched before the drop so the same reference can show the slot change from
                // 331A04.C to 303A16.A.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.C", container.getLocSlot());

                // The drop finishes the only dispatched instruction, so the CHE must return to
                // FORM_IDLE.
                assertMessageRequestResponseXPath(xml, "/message[@formId='FORM_IDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//displayMsg[text()=\"No Error\"]", inContext);

                TestCase.assertEquals("303A16.A", container.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

        };
        cacheTemplate.initAndExecute();
    }

    @Test
    public void testStraddleForceLiftDifferentWIThanDispatchedErrorCondition() {
        // Single straddle error case: instruction 1 is dispatched, then instruction 2 is force
        // lifted straight from the empty-to-origin screen and must be refused. After that the
        // dispatched job runs to the end with ordinary screen actions.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);
                // Seeds a second, unrelated move from 305A01.A to 313A10.A, used only as the wrong
                // instruction for the force lift.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "305A01.A", _workInstructionKeyHolder2, "313A10.A", context);

                assertLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);

                // Placed before the empty drive, so the refusal is tested while the CHE is still
                // on FORM_EMPTY_TO_ORIGIN; the next step still sends that formId.
                forceLift(context);

                assertDriveEmptyToRow(context);
                assertLiftContainer(context);
                assertDriveLadenToRow(context);
                assertDropContainer(context);
            }

            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>",
                    "/message[@formId='FORM_EMPTY_TO_ORIGIN']",
                    inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>",
                    "//container[@EQID='TEST0000001']",
                    inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>",
                    "//displayMsg[text()=\"No Error\"]",
                    inContext);
            }

            private void forceLift(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                BentoNode requestNode = new BentoNode("ForceLiftRequest");
                requestNode.addString("cheNaturalKey", _che720NaturalKey.value());
                requestNode.addShort("cheId", che.getKey().shortValue());
                requestNode.addString("workInstructionPKey", _workInstructionKeyHolder2.getKey().toString());
                requestNode.addString("position", "FWD");
                IBentoRequestProcessor bentoRequestProcessor = new ForceLiftRequestProcessor(inContext);
                BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 5)).getMessage();
                TestCase.assertEquals("ForceLiftResponse", responseNode.getName());
                // Only TEST0000002 follows cannot force lift, since just instruction 2 was
                // requested; the dispatched container is named before the semicolon.
                BentoMessageAssert.assertErrorResponse(responseNode, "Che >720< is already dispatched to TEST0000001; cannot force lift TEST0000002.");
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                    "  <che CHID='720'>" +
                    "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                    "      <pool name='UNASSIGNED'/>" +
                    "    </user>" +
                    "  </che>" +
                    "</message>";
                String outputMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
                    "  <che CHID='720' equipType='STRAD' twinCapable='N' status='Unavail' locale='en_US'>" +
                    "    <pool name='UNASSIGNED'>" +
                    "      <list count='6' type='pow'>" +
                    "        <pow name='K32' mode='Manual'/>" +
                    "        <pow name='K33' mode='Manual'/>" +
                    "        <pow name='K34' mode='Manual'/>" +
                    "        <pow name='K35' mode='Manual'/>" +
                    "        <pow name='K36' mode='Manual'/>" +
                    "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
                    "      </list>" +
                    "    </pool>" +
                    "    <displayMsg msgID='0'>No Error</displayMsg>" +
                    "  </che>" +
                    "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>",
                    "//displayMsg[text()=\"No Error\"]",
                    inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                    "  <che CHID='720'>" +
                    "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                    "  </che>" +
                    "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>",
                    "//displayMsg[text()=\"No Error\"]",
                    inContext);

                // check the che state
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals("1234", ecState.getLoginName());
                TestCase.assertEquals("UNASSIGNED", che.getPool().getName());
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            // Drives empty to row 331A through sendRequest, so this step asserts nothing; the lift
            // step after it sends FORM_EMPTY_AT_ORIGIN and checks the result.
            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                    "  <che CHID='720' action='B'>" +
                    "    <position PPOS='331A'/>" +
                    "  </che>" +
                    "</message>";
                sendRequest(inputMsg, inContext);
            }

            // Lifts the dispatched TEST0000001 at 331A04.C with action L, showing the dispatch
            // survived the refused force lift.
            private void assertLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                    "  <che CHID='720' action='L'>" +
                    "    <position PPOS='331A04.C' JPOS='CTR' />" +
                    "  </che>" +
                    "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>",
                    "//container[@EQID='TEST0000001']",
                    inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>",
                    "//displayMsg[text()=\"No Error\"]",
                    inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                    "  <che CHID='720' action='B'>" +
                    "    <position PPOS='303A'/>" +
                    "  </che>" +
                    "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>",
                    "//container[@EQID='TEST0000001']",
                    inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>",
                    "//displayMsg[text()=\"No Error\"]",
                    inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // Drops at 313A16.A rather than the planned 303A16.A. The assertions expect the
            // container at 313A16.A, so the slot given in the drop message decides the final
            // location here.
            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                    "  <che CHID='720' action='D'>" +
                    "    <position PPOS='313A16.A' JPOS='CTR' />" +
                    "  </che>" +
                    "</message>";

                // first, test container location before the drop
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.C", container.getLocSlot());

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>",
                    "//displayMsg[text()=\"No Error\"]",
                    inContext);

                TestCase.assertEquals("313A16.A", container.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }
        };
        template.initAndExecute();
    }

    /**
     * Twin force lift picked from a job list with nothing dispatched: CHE 720 is put in the
     * UNASSIGNED pool under a manual point of work, the twins are lifted together, and the drop
     * returns the CHE to the job list.
     */
    @Test
    public void testStraddleForceLiftTwinNoDispatchedWIFromJobList() {

        // Create a concrete subclass.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // The CHE and the UNASSIGNED pool must both exist in the default configuration;
                // each lookup is asserted before the pool assignment uses it.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, context);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), context);
                TestCase.assertNotNull(pool);

                // Assigns the CHE to the UNASSIGNED pool by storing the pool's key under the POOL
                // metafield, before the login names the same pool.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), context);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), context);
                TestCase.assertNotNull(pointOfWork);
                // Same manual-dispatch setting as the fork test; with it, this straddle force lift
                // is expected to lead to FORM_DISPATCH_LIFTED, as in the fork flow, not to
                // FORM_LADEN_TO_DEST.
                DomainModelTestUtil.update(pointOfWork,
                        Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long)PowDispatchMode.MANUAL.ordinal()), context);
                // We need a che zone
                DomainModelTestUtil.createNewCheZone(context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A03.C", _workInstructionKeyHolder2, "303A15.A", context);
                // Same twin pair as the no-dispatch twin test: 331A04.C to 303A16.A and 331A03.C
                // to 303A15.A.
                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A16.A", _workInstructionKeyHolder2, "303A15.A", context);

                // No drive step sits between lift and drop: the drop message carries no formId and
                // is sent straight after the lifted screen is checked.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                forceLift(context);
                assertLiftedContainer(context);
                assertDropContainer(context);

            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                    "  <che CHID='720'>" +
                    "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                    "      <pool name='UNASSIGNED'/>" +
                    "    </user>" +
                    "  </che>" +
                    "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()=\"No Error\"]", inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                    "  <che CHID='720'>" +
                    "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                    "  </che>" +
                    "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()=\"No Error\"]", inContext);

                // -- check Che properties
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals("1234", ecState.getLoginName());
                TestCase.assertEquals("UNASSIGNED", che.getPool().getName());
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            // Requests the job list from the idle screen; the cache checks confirm the list
            // request itself dispatched nothing.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                // -- request job list
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                    "  <che CHID='720'>" +
                    "    <joblist fromEQID='TEST0000001' size='1'/>" +
                    "  </che>" +
                    "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()=\"No Error\"]", inContext);

                // -- check Che properties
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

            }

            // Force lifts both twins at FWD with a comma-joined key list; the reply must be
            // success.
            private void forceLift(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);

                BentoNode requestNode = new BentoNode("ForceLiftRequest");
                requestNode.addString("cheNaturalKey", _che720NaturalKey.value());
                requestNode.addShort("cheId", che.getKey().shortValue());
                requestNode.addString("workInstructionPKey", Joiner.on(",").join(_workInstructionKeyHolder1.getKey(), _workInstructionKeyHolder2.getKey()));
                requestNode.addString("position", "FWD");


                IBentoRequestProcessor bentoRequestProcessor = new ForceLiftRequestProcessor(inContext);
                BentoNodeEnvelope nodeEnvelope = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 5));
                BentoNode responseNode = nodeEnvelope.getMessage();
                TestCase.assertEquals("ForceLiftResponse", responseNode.getName());
                BentoMessageAssert.assertSuccessResponse(responseNode);
            }

            // The lifted screen must show work count 2 and both containers; the display text
            // Lifted TEST0000001, TEST0000002 names them in the same order as the keys in the
            // request.
            private void assertLiftedContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//work[@count='2']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000002']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()=\"Lifted TEST0000001, TEST0000002\"]", inContext);

                // -- check Che properties
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                // Only the CHE's presence is checked here; its job step after the dispatch-lifted
                // form is not asserted.
                TestCase.assertNotNull(che);
            }

            // The drop omits formId and gives one slot per twin, FWD and AFT. It must return
            // FORM_JOB_LIST rather than FORM_IDLE, and both containers must reach their planned
            // slots.
            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                    "  <che CHID='720' action='D'>" +
                    "    <position PPOS='303A16.A' JPOS='FWD'  />" +
                    "    <position PPOS='303A15.A' JPOS='AFT'  />" +
                    "  </che>" +
                    "</message>";

                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container1);
                TestCase.assertEquals("331A04.C", container1.getLocSlot());
                Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container2);
                TestCase.assertEquals("331A03.C", container2.getLocSlot());

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                TestCase.assertEquals("303A16.A", container1.getLocSlot());
                TestCase.assertEquals("303A15.A", container2.getLocSlot());

                // -- check Che properties
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);

                // Back on the job list, the job step must be IDLE again.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }


        };
        // Initialize the template and execute the template method.
        template.initAndExecute();
    }

    @Test
    public void testStraddleForceLiftNoDispatchedWIFromJobList() {

        // Single-container version of the job-list force lift; instruction 1 also gets a
        // prioritization value before the list is requested.
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@SuppressWarnings("NullableProblems") @NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, context);
                TestCase.assertNotNull(che);
                //Put CHE into UNASSIGNED pool
                final Pool poolUnassigned = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), context);
                TestCase.assertNotNull(poolUnassigned);
                // Assigns the CHE to the UNASSIGNED pool before login, as in the twin job-list
                // test.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, poolUnassigned.getKey()), context);

                final PointOfWork unassginedPOW = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), context);
                TestCase.assertNotNull(unassginedPOW);
				// The dispatch mode is passed as a Long typed as Object, while other tests pass a
				// long cast; both put the ordinal of MANUAL into the map.
				DomainModelTestUtil.update(unassginedPOW, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
						(Object) Long.valueOf(PowDispatchMode.MANUAL.ordinal())), context);

                DomainModelTestUtil.createNewCheZone( context );

                //create WIs
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);
                // Sets instruction 1's prioritization value to 'D' before any job list is built.
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', context);

                // As in the twin job-list test, the drop follows the lifted screen with no drive
                // step in between.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                forceLift(context);
                assertLiftedContainer(context);

                assertDropContainer(context);

            }

            // The lifted screen must be FORM_DISPATCH_LIFTED with the move under way, TEST0000001
            // on board and the display text Lifted TEST0000001.
            private void assertLiftedContainer(IEcn4Context inContext) throws Exception {

                String requestMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                String responseFormId = "/message[@formId='FORM_DISPATCH_LIFTED']";
                assertMessageRequestResponseXPath(requestMsg, responseFormId, inContext);

                String requestMsg1 = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                String responseFormId1 = "//work[@moveStage='CARRY_UNDERWAY']";
                assertMessageRequestResponseXPath(requestMsg1, responseFormId1, inContext);

                String requestMsg2 = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                String responseFormId2 = "//container[@EQID='TEST0000001']";

                assertMessageRequestResponseXPath(requestMsg2, responseFormId2, inContext);

                String requestMsg3 = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                String responseFormId3 = "//displayMsg[text()=\"Lifted TEST0000001\"]";
                assertMessageRequestResponseXPath(requestMsg3, responseFormId3, inContext);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);

                TestCase.assertNotNull(che);
            }

            // Asserts only the job-list form and the No Error message on the replies, then the CHE
            // state in the cache.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                String requestMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                String responseXml = "<message formId='FORM_JOB_LIST' ack='Y' MSID='8'>  <che CHID='720' equipType='STRAD' twinCapable='N' status='Working' locale='en_US'>    <pool name='UNASSIGNED'>      <list count='6' type='pow'>        <pow name='K32' mode='Manual'/>" +
                        "        <pow name='K33' mode='Manual'/>" +
                        "        <pow name='K34' mode='Manual'/>" +
                        "        <pow name='K35' mode='Manual'/>" +
                        "        <pow name='K36' mode='Manual'/>" +
                        "        <pow name='UNASSIGNED' mode='Manual'/>      </list>    </pool><joblist totalCnt='1' sortType='priority' filterType='default'><job MVKD='YARD' index='1'><container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' /><position PPOS='331A04.A' refID='Y.MAIN:AG.331.04.A' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A'/><position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/></job></joblist>    <displayMsg msgID='0'>No Error</displayMsg>  </che></message>";

                String responseFormId = "/message[@formId='FORM_JOB_LIST']";
                assertMessageRequestResponseXPath(requestMsg, responseFormId, inContext);

                String requestMsg1 = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                String xpathForResponseAttribute = "//displayMsg[text()=\"No Error\"]";
                assertMessageRequestResponseXPath(requestMsg1, xpathForResponseAttribute, inContext);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);

                TestCase.assertNotNull(che);

                final CheECState cheECState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, cheECState.getJobStepStateEnum()); // Still IDLE, no dispatch during job list.
                TestCase.assertEquals(CheStatus.WORKING, cheECState.getCheStatusEnum());
            }

            // Force lifts instruction 1 at FWD from the job-list screen with nothing dispatched;
            // the reply must be success.
            private void forceLift(IEcn4Context inContext) {
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                final BentoNode requestNode = new BentoNode("ForceLiftRequest");
                requestNode.addString("cheNaturalKey", _che720NaturalKey.value());
                requestNode.addShort("cheId", che.getKey().shortValue());
                requestNode.addString("workInstructionPKey", _workInstructionKeyHolder1.getKey().toString());
                requestNode.addString("position", "FWD" );
                IBentoRequestProcessor requestProcessor = new ForceLiftRequestProcessor(inContext);
                final BentoNodeEnvelope responseNodeEnvelope = requestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 5));
                final BentoNode responseNode = responseNodeEnvelope.getMessage();
                TestCase.assertEquals("ForceLiftResponse", responseNode.getName());
                BentoMessageAssert.assertSuccessResponse(responseNode);
            }

            // Plain login of user 1234 into UNASSIGNED, expecting FORM_UNAVAILABLE and No Error.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                String requestMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                String responseFormId = "/message[@formId='FORM_UNAVAILABLE']";
                assertMessageRequestResponseXPath(requestMsg, responseFormId, inContext);

                String requestMsg1 = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                String responseFormId1 = "//displayMsg[text()=\"No Error\"]";

                assertMessageRequestResponseXPath(requestMsg1, responseFormId1, inContext);
            }
            // Becomes available and confirms login name, pool, IDLE and WORKING in the cache
            // before the job list is requested.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String requestMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                String responseFormId = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(requestMsg, responseFormId, inContext);

                String requestMsg1 = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                String responseFormId1 = "//displayMsg[text()=\"No Error\"]";

                assertMessageRequestResponseXPath(requestMsg1, responseFormId1, inContext);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);

                TestCase.assertNotNull(che);

                final CheECState cheECState = che.getECState();
                TestCase.assertEquals("1234", cheECState.getLoginName());
                TestCase.assertEquals("UNASSIGNED", che.getPool().getName());
                TestCase.assertEquals(JobStepStatus.IDLE, cheECState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, cheECState.getCheStatusEnum());
            }

            // Drops at 303A16.A without a formId, as in the twin job-list test, and expects the
            // job list back, the container moved from 331A04.A and the job step IDLE.
            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                String requestMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A16.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.A", container.getLocSlot());

                String responseFormId = "/message[@formId='FORM_JOB_LIST']";
                assertMessageRequestResponseXPath(requestMsg, responseFormId, inContext);

                TestCase.assertEquals("303A16.A", container.getLocSlot());
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }
        };
        cacheTemplate.initAndExecute();
    }

	/**
	 * Truck flow: CHE 720 becomes a truck, three containers are force lifted onto it at FWD, CTR
	 * and AFT, it drives to row 303A, and RMG 725 then picks and places each container in turn.
	 * The checks follow the truck's remaining load and record which CHE carried and which put each
	 * container.
	 */
	@Test
	public void testTruckPlaceMultipleContainersOnTruckWorkFlow() {
		// The template's steps mix two CHEs: CHID 720 for the truck and CHID 725 for the RMG.
		CacheTemplate template = new CacheTemplate( TestConfiguration.DEFAULT ) {
			@Override
			protected void execute( @NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				//
				// First - create 3 containers that are to be moved by the driver
				//
				WorkFlowTestUtil.prepareMove( _containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context );
				// Three independent moves from rows 331A, 321A and 311A to 303A14.A, 323A14.A and
				// 313A14.A; none is twinned or dispatched.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "321A04.C", _workInstructionKeyHolder2, "323A14.A", context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "311A04.C", _workInstructionKeyHolder3, "313A14.A", context);

				// Ensure that the truck exist and is in the required state
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, context);
				TestCase.assertNotNull(che);
				// Sets kind and operating mode to TRUCK by writing enum ordinals, widened to long,
				// into named fields; prepareTruck writes the same two values again before logging
				// in.
				Ecn4Util.setValue(che, "_cheKind", (long)CheKind.TRUCK.ordinal());
				Ecn4Util.setValue(che, "_cheOperatingMode", (long)CheOperatingMode.TRUCK.ordinal());

				//
				// Prepare the truck
				//
				prepareTruck(context);

				//
				// place container 1 on the truck via force lift
				//
				placeContainer1OnTruckViaForceLift(context);


				// check that drivers screen changed
				assertContainer1PlacedTruck(context);

				//
				// place container 2 on the truck via force lift
				//
				placeContainer2OnTruckViaForceLift(context);

				// check that drivers screen changed
				assertContainer2PlacedTruck(context);

				//
				// place container 3 on the truck via force lift
				//
				placeContainer3OnTruckViaForceLift(context);


				// check that drivers screen changed
				assertContainer3PlacedTruck(context);

				//
				// drive to the row
				//
				assertDriveLadenToRow(context);

				//
				// prepare rmg
				//
				prepareSetRmgChe725(context);
				// The three pick and place pairs must run in container order, because each place
				// step checks what is still on the truck.
				pickSetJob1OnRMG725(context, "720");

				//
				// Place the first container in yard
				//
				placeContainer1InYard(context);

				//
				// Pick and place the second container
				//
				pickSetJob2OnRMG725(context, "720");
				placeContainer2InYard(context);

				//
				// Pick and place the third container
				//
				pickSetJob3OnRMG725(context, "720");
				placeContainer3InYard(context);

			}

			// Logs in the CHE whose name is passed, building it into the CHID attribute; only the
			// presence of a reply is asserted.
			private void loginEquipment(@NotNull String inEqid, @NotNull IEcn4Context inContext) {
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='" + inEqid + "'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";

				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			// Converts CHE 720 to a truck, then logs it in and makes it available with TRAL='Y',
			// using the key's toString as the CHID.
			private void prepareTruck(@NotNull IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
				TestCase.assertNotNull(che);
				Ecn4Util.setValue(che, "_cheKind", (long)CheKind.TRUCK.ordinal());
				Ecn4Util.setValue(che, "_cheOperatingMode", (long)CheOperatingMode.TRUCK.ordinal());

				loginEquipment(_che720NaturalKey.toString(), inContext);

				becomeAvailableTruckEquipmentChassisAttached(_che720NaturalKey.toString(), inContext);
			}

			// Becomes available from FORM_TRUCK_UNAVAILABLE with TRAL='Y' on the che element; only
			// the presence of a reply is asserted.
			private void becomeAvailableTruckEquipmentChassisAttached(@NotNull String inEqid, @NotNull IEcn4Context inContext) {
				String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='" + inEqid + "' TRAL='Y'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";

				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			// First container goes on at FWD. The three placement methods differ only in
			// instruction key and position, and each reply must be success with nothing dispatched
			// to the truck.
			private void placeContainer1OnTruckViaForceLift(IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
				TestCase.assertNotNull(che);

				BentoNode requestNode = new BentoNode("ForceLiftRequest");
				requestNode.addString("cheNaturalKey", _che720NaturalKey.value());
				requestNode.addShort(CHE_ID, che.getKey().shortValue());
				requestNode.addString("workInstructionPKey", _workInstructionKeyHolder1.getKey().toString());
				requestNode.addString("position", "FWD");
				IBentoRequestProcessor bentoRequestProcessor = new ForceLiftRequestProcessor(inContext);
				BentoNodeEnvelope responseEnvelope = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 5));
				BentoNode responseNode = responseEnvelope.getMessage();
				TestCase.assertEquals("ForceLiftResponse", responseNode.getName());
				BentoMessageAssert.assertSuccessResponse(responseNode);
			}

      private void placeContainer2OnTruckViaForceLift(IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
        TestCase.assertNotNull(che);

        BentoNode requestNode = new BentoNode("ForceLiftRequest");
        requestNode.addString("cheNaturalKey", _che720NaturalKey.value());
        requestNode.addShort(CHE_ID, che.getKey().shortValue());
        requestNode.addString("workInstructionPKey", _workInstructionKeyHolder2.getKey().toString());
        // CTR for the second container, so the truck then holds two containers in different
        // positions.
        requestNode.addString("position", "CTR");
        IBentoRequestProcessor bentoRequestProcessor = new ForceLiftRequestProcessor(inContext);
        BentoNodeEnvelope responseEnvelope = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 5));
        BentoNode responseNode = responseEnvelope.getMessage();
        TestCase.assertEquals("ForceLiftResponse", responseNode.getName());
        BentoMessageAssert.assertSuccessResponse(responseNode);
      }

      private void placeContainer3OnTruckViaForceLift(IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
        TestCase.assertNotNull(che);

        BentoNode requestNode = new BentoNode("ForceLiftRequest");
        requestNode.addString("cheNaturalKey", _che720NaturalKey.value());
        requestNode.addShort(CHE_ID, che.getKey().shortValue());
        requestNode.addString("workInstructionPKey", _workInstructionKeyHolder3.getKey().toString());
        // AFT for the third container; after this the truck's screen must show three works.
        requestNode.addString("position", "AFT");
        IBentoRequestProcessor bentoRequestProcessor = new ForceLiftRequestProcessor(inContext);
        BentoNodeEnvelope responseEnvelope = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 5));
        BentoNode responseNode = responseEnvelope.getMessage();
        TestCase.assertEquals("ForceLiftResponse", responseNode.getName());
        BentoMessageAssert.assertSuccessResponse(responseNode);
      }

      // RMG 725 completes TEST0000001 with action C at 303A14.A and returns to its job list. The
      // truck must receive a FORM_TRUCK_LADEN_TO_DEST broadcast, stay on that form with containers
      // 2 and 3, and instruction 1 must record 720 as carry CHE and 725 as put CHE.
      private void placeContainer1InYard(IEcn4Context inContext) throws Exception {
        // Enter put location and receive job list
        String message = "<message type='2630' MSID='8'>" +
            "  <che CHID='725' action='C'>" +
            "    <container EQID='TEST0000001'>" +
            "      <position PPOS='303A14.A' JPOS='CTR' />" +
            "    </container>" +
            "  </che>" +
            "</message>";
        String responseXPath = "/message[@formId='FORM_JOB_LIST']";

        assertMessageRequestResponseXPath(message, responseXPath, inContext);

        // Get the joblist from the RMG
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='725'/>" +
                "</message>",
            "//displayMsg[text()=\"No Error\"]"
            , inContext);

        //
        // Driver screen should be dropping
        //
        assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

        // Read after the broadcast check, so the truck's screen is the one the broadcast
        // announced.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>"
            , "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']"
            , inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>"
            , "//work[@moveStage='CARRY_UNDERWAY']"
            , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>"
            , "//container[@EQID='TEST0000002']"
            , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>"
            , "//container[@EQID='TEST0000003']"
            , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>"
            , "//displayMsg[text()=\"No Error\"]"
            , inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
        TestCase.assertNotNull(che);
        // The job step stays TO_ROW_TO_DROP_CNTR while containers remain on the truck.
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

        WorkInstruction workInstruction =
            DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);

        // Both CHE names are read from the instruction's work execution: the truck that carried
        // the container and the RMG that put it down.
        WorkExecution workExecution = workInstruction.getWorkExecution();
        String carryChe = workExecution.getCarryCheName();
        TestCase.assertEquals("720", carryChe);
        String putChe = workExecution.getPutCheName();
        TestCase.assertEquals("725", putChe);
      }

      // Second placement, at 323A14.A; the truck screen must then show a single work with
      // TEST0000003. No broadcast check is made for this placement.
      private void placeContainer2InYard(IEcn4Context inContext) throws Exception {
        // Enter put location and receive job list
        String message = "<message type='2630' MSID='8'>" +
            "  <che CHID='725' action='C'>" +
            "    <container EQID='TEST0000002'>" +
            "      <position PPOS='323A14.A' JPOS='CTR' />" +
            "    </container>" +
            "  </che>" +
            "</message>";
        String responseXPath = "/message[@formId='FORM_JOB_LIST']";

        assertMessageRequestResponseXPath(message, responseXPath, inContext);

        // Get the joblist from the RMG
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='725'/>" +
            "</message>",
            "//displayMsg[text()=\"No Error\"]"
            , inContext);

        //
        // Driver screen should be dropping
        //
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
			      "  <che CHID='720'/>" +
				    "</message>",
				  "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']"
                , inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
            "//work[@count='1']"
            , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
            "//container[@EQID='TEST0000003']"
            , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
            "//displayMsg[text()=\"No Error\"]"
            , inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

        WorkInstruction workInstruction =
            DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);

        WorkExecution workExecution = workInstruction.getWorkExecution();
        String carryChe = workExecution.getCarryCheName();
        TestCase.assertEquals("720", carryChe);
        String putChe = workExecution.getPutCheName();
        TestCase.assertEquals("725", putChe);
      }

      // The last placement compares whole replies instead of XPaths, so every attribute of both
      // screens is fixed, including the pool's point-of-work list and the location 313A14.A on
      // both CHEs.
      private void placeContainer3InYard(IEcn4Context inContext) throws Exception {
        // Enter put location and receive job list
        String message = "<message type='2630' MSID='8'>" +
            "  <che CHID='725' action='C'>" +
            "    <container EQID='TEST0000003'>" +
            "      <position PPOS='313A14.A' JPOS='CTR' />" +
            "    </container>" +
            "  </che>" +
            "</message>";
        // Expected RMG reply: an empty job list, totalCnt 0, after the last container, with the
        // RMG's location at the slot just placed.
        String responseMessage = "<message formId='FORM_JOB_LIST' ack='Y' MSID='8'>" +
            "  <che CHID='725' equipType='RMG' MTEU='2' DSTA='IDLE' OPMD='REQUIRE_HANDLER' status='Working' locale='en_US' userID='1234' location='313A14.A'>" +
            "    <pool name='UNASSIGNED'>" +
            "      <list count='6' type='pow'>" +
            "        <pow name='K32' mode='Manual'/>" +
            "        <pow name='K33' mode='Manual'/>" +
            "        <pow name='K34' mode='Manual'/>" +
            "        <pow name='K35' mode='Manual'/>" +
            "        <pow name='K36' mode='Manual'/>" +
            "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
            "      </list>" +
            "    </pool>" +
            "    <joblist totalCnt='0' sortType='priority' filterType='default'/>" +
            "    <displayMsg msgID='0'>No Error</displayMsg>" +
            "  </che>" +
            "</message>";

        // Any added or reordered attribute in the RMG's reply fails this comparison.
        assertMessageRequestResponse(inContext, message, responseMessage);

        // Get the screen of the truck
        message = "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>";

        // Expected truck screen: FORM_TRUCK_IDLE with no containers listed, and the truck's
        // location equal to the RMG's last slot.
        String truckResponseMessage = "<message formId='FORM_TRUCK_IDLE' ack='Y' MSID='8'>" +
            "  <che CHID='720' equipType='TRUCK' CHASSIS='BOMBCART' MTEU='2' DSTA='IDLE' OPMD='TRUCK' APOW='K31' status='Working' locale='en_US' userID='1234' location='313A14.A'>" +
            "    <pool name='UNASSIGNED'>" +
            "      <list count='6' type='pow'>" +
            "        <pow name='K32' mode='Manual'/>" +
            "        <pow name='K33' mode='Manual'/>" +
            "        <pow name='K34' mode='Manual'/>" +
            "        <pow name='K35' mode='Manual'/>" +
            "        <pow name='K36' mode='Manual'/>" +
            "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
            "      </list>" +
            "    </pool>" +
            "    <displayMsg msgID='0'>No Error</displayMsg>" +
            "  </che>" +
            "</message>";
        // The broadcast is checked before the truck's screen is read.
        assertBroadcastMessageReceived(_che720NaturalKey, StateId.get("FORM_TRUCK_IDLE"), inContext);

        // Passed to the full-reply comparison together with the value anyValue; it addresses an
        // age attribute on job elements under work.
        String replacementXPath = "message/che/work/job/@age";
        assertMessageRequestResponse(inContext, message, truckResponseMessage, "anyValue", replacementXPath);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
        TestCase.assertNotNull(che);
        // With the last container placed, the truck's job step is IDLE again.
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

        WorkInstruction workInstruction =
            DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder3.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);

        WorkExecution workExecution = workInstruction.getWorkExecution();
        String carryChe = workExecution.getCarryCheName();
        TestCase.assertEquals("720", carryChe);
        String putChe = workExecution.getPutCheName();
        TestCase.assertEquals("725", putChe);
      }

			// Checks the FORM_TRUCK_LADEN_TO_DEST broadcast to CHE 720 first, then reads the
			// screen: one work, move under way, TEST0000001 on board, job step TO_ROW_TO_DROP_CNTR
			// and carry CHE 720 on instruction 1.
			private void assertContainer1PlacedTruck(IEcn4Context inContext) throws Exception {
				assertBroadcastMessageReceived(CheNaturalKey.get("720"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
						"//message[@formId='FORM_TRUCK_LADEN_TO_DEST']"
								, inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
						"//work[@count='1']"
								, inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
						"//work[@moveStage='CARRY_UNDERWAY']"
								, inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
						"//container[@EQID='TEST0000001']"
								, inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
						"//displayMsg[text()=\"No Error\"]"
								, inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

				WorkInstruction workInstruction =
						DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);

				WorkExecution workExecution = workInstruction.getWorkExecution();
				String carryChe = workExecution.getCarryCheName();
				TestCase.assertEquals("720", carryChe);
			}

      // Same checks after the second lift with work count 2; the carry CHE is asserted only on
      // instruction 2, while instruction 1 is only checked to exist.
      private void assertContainer2PlacedTruck(IEcn4Context inContext) throws Exception {
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
            "//message[@formId='FORM_TRUCK_LADEN_TO_DEST']"
            , inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
            "//work[@count='2']"
            , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
            "//work[@moveStage='CARRY_UNDERWAY']"
            , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
            "//container[@EQID='TEST0000001']"
            , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
            "//container[@EQID='TEST0000002']"
            , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
            "//displayMsg[text()=\"No Error\"]"
            , inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

        WorkInstruction workInstruction1 =
            DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        TestCase.assertNotNull(workInstruction1);

        WorkInstruction workInstruction2 =
            DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
        TestCase.assertNotNull(workInstruction2);

        WorkExecution workExecution = workInstruction2.getWorkExecution();
        String carryChe = workExecution.getCarryCheName();
        TestCase.assertEquals("720", carryChe);
      }

      // Three works and all three containers on screen; the carry CHE is asserted on instruction 3
      // only.
      private void assertContainer3PlacedTruck(IEcn4Context inContext) throws Exception {
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
            "//message[@formId='FORM_TRUCK_LADEN_TO_DEST']"
            , inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
            "//work[@count='3']"
            , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
            "//work[@moveStage='CARRY_UNDERWAY']"
            , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
            "//container[@EQID='TEST0000001']"
            , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
            "//container[@EQID='TEST0000002']"
            , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
            "//container[@EQID='TEST0000003']"
            , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
            "//displayMsg[text()=\"No Error\"]"
            , inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

        WorkInstruction workInstruction1 =
            DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        TestCase.assertNotNull(workInstruction1);

        WorkInstruction workInstruction2 =
            DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
        TestCase.assertNotNull(workInstruction2);

        WorkInstruction workInstruction3 =
            DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder3.getKey(), inContext);
        TestCase.assertNotNull(workInstruction3);

        WorkExecution workExecution = workInstruction3.getWorkExecution();
        String carryChe = workExecution.getCarryCheName();
        TestCase.assertEquals("720", carryChe);
      }

			// Reports arrival at row 303A, the row of container 1's destination. The
			// laden-at-destination screen must show one work with TEST0000001 and the job step
			// AT_ROW_TO_DROP_CNTR.
			private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
				String message = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='303A'/>" +
						"  </che>" +
						"</message>";
				String responseXPath = "//message[@formId='FORM_TRUCK_LADEN_AT_DEST']";

				assertMessageRequestResponseXPath(message, responseXPath, inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
            "//work[@count='1']"
            , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
            "//work[@moveStage='CARRY_UNDERWAY']"
            , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
            "//container[@EQID='TEST0000001']"
            , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
            "//displayMsg[text()=\"No Error\"]"
            , inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			// RMG 725 picks TEST0000001 from its job list with action A and must reach
			// FORM_DISPATCH with one work under way for that container.
			private void pickSetJob1OnRMG725(IEcn4Context inContext, String inFromPos) throws Exception {
				// Send pickup info to the RMG
				String message = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='725' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				String responseXPath = "//message[@formId='FORM_DISPATCH']";

				assertMessageRequestResponseXPath(message, responseXPath, inContext);

				// Get the joblist from the RMG
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='725'/>" +
                "</message>",
						"//work[@count='1']"
								, inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='725'/>" +
                "</message>",
						"//work[@moveStage='CARRY_UNDERWAY']"
								, inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='725'/>" +
                "</message>",
						"//container[@EQID='TEST0000001']"
								, inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='725'/>" +
                "</message>",
						"//displayMsg[text()=\"No Error\"]"
								, inContext);
			}

      // Same pick for TEST0000002; the RMG again shows a single work, so each pick covers one
      // container.
      private void pickSetJob2OnRMG725(IEcn4Context inContext, String inFromPos) throws Exception {
        // Send pickup info to the RMG
        String message = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
            "  <che CHID='725' action='A'>" +
            "    <container EQID='TEST0000002'/>" +
            "  </che>" +
            "</message>";
        String responseXPath = "//message[@formId='FORM_DISPATCH']";

        assertMessageRequestResponseXPath(message, responseXPath, inContext);

        // Get the joblist from the RMG
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='725'/>" +
                "</message>",
            "//work[@count='1']"
            , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='725'/>" +
                "</message>",
            "//work[@moveStage='CARRY_UNDERWAY']"
            , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='725'/>" +
                "</message>",
            "//container[@EQID='TEST0000002']"
            , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='725'/>" +
                "</message>",
            "//displayMsg[text()=\"No Error\"]"
            , inContext);
      }

      // Same pick for TEST0000003, the last one on the truck.
      private void pickSetJob3OnRMG725(IEcn4Context inContext, String inFromPos) throws Exception {
        // Send pickup info to the RMG
        String message = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
            "  <che CHID='725' action='A'>" +
            "    <container EQID='TEST0000003'/>" +
            "  </che>" +
            "</message>";
        String responseXPath = "//message[@formId='FORM_DISPATCH']";

        assertMessageRequestResponseXPath(message, responseXPath, inContext);

        // Get the joblist from the RMG
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='725'/>" +
                "</message>",
            "//work[@count='1']"
            , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='725'/>" +
                "</message>",
            "//work[@moveStage='CARRY_UNDERWAY']"
            , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='725'/>" +
                "</message>",
            "//container[@EQID='TEST0000003']"
            , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='725'/>" +
                "</message>",
            "//displayMsg[text()=\"No Error\"]"
            , inContext);
      }

      // Makes an RMG available from FORM_UNAVAILABLE, naming the UNASSIGNED pool; only the
      // presence of a reply is asserted.
      private void becomeAvailableRMG(IEcn4Context inContext, String inCheId) {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='" + inCheId + "'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      // Opens the job list from the idle screen with an empty joblist element, with no fromEQID or
      // size.
      private void joblistRMG(IEcn4Context inContext, String inCheID) throws Exception {
        String message = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
            "  <che CHID='" + inCheID + "'>" +
            "    <joblist/>" +
            "  </che>" +
            "</message>";
        String responseXPath = "//message[@formId='FORM_JOB_LIST']";
        assertMessageRequestResponseXPath(message, responseXPath, inContext);
      }

      // Creates a CHE zone for CHE 720, turns CHE 725 into an RMG requiring a handler, then logs
      // it in, makes it available and opens its job list, so the picks start from FORM_JOB_LIST.
      private void prepareSetRmgChe725(@NotNull IEcn4Context inContext) throws Exception {
        // Ensure that the set che exist and is in the required state
        Che setChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("725"), inContext);
        TestCase.assertNotNull(setChe);

        // Add a che zone for che 720
        DomainModelTestUtil.createNewCheZone(Collections.singletonMap(CheZoneBizMetafield.CHE_ID, 720L), inContext);

        // Same field-writing technique as for the truck: enum ordinals widened to long.
        Ecn4Util.setValue(setChe, "_cheKind", (long)CheKind.RMG.ordinal());
        Ecn4Util.setValue(setChe, "_cheOperatingMode", (long)CheOperatingMode.REQUIRE_HANDLER.ordinal());
        // The RMG's short name is used as CHID for all three messages; the later XML hard-codes
        // CHID 725, so the two must agree.
        loginEquipment(setChe.getShortName(), inContext);
        becomeAvailableRMG(inContext, setChe.getShortName());
        joblistRMG(inContext, setChe.getShortName());
      }
		};
		template.initAndExecute();
	}

	/**
	 * Refusal of a force lift after a job-list pick: TEST0000001 is dispatched by choosing it from
	 * the list, and force lifting instruction 2 must fail with the already-dispatched message. The
	 * dispatched container is then completed with action C.
	 */
	@Test
	public void testStraddleForceLiftWhenLadenFromJobListErrorCondition() {
		// The template is created and run in one expression, with no local variable.
		new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, context);
				TestCase.assertNotNull(che);

				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), context);
				TestCase.assertNotNull(pool);

				// Puts the CHE in the UNASSIGNED pool and, below, sets the UNASSIGNED point of
				// work to manual dispatch, as the job-list tests do.
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), context);

				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), context);
				TestCase.assertNotNull(pointOfWork);
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), context);
				DomainModelTestUtil.createNewCheZone(context); // create a new CHE zone

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A05.A", _workInstructionKeyHolder2, "303A15.A", context);
				// Only instruction 1 gets the prioritization value 'D'; instruction 2, from
				// 331A05.A to 303A15.A, is used only for the refused lift.
				WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', context);
				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				assertDispatchJob(context);
				forceLift(context);
				assertDropContainer(context);
			}

			// Picks TEST0000001 with action A from FORM_JOB_LIST after fixing its yard-in and
			// yard-out times two days apart; the CHE must reach FORM_DISPATCH with that container.
			private void assertDispatchJob(IEcn4Context inContext) throws Exception {
				//The user picks the container from a job list
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
				TestCase.assertNotNull(container);

				Calendar calendar = new GregorianCalendar(2008,3,23);
				Date yardInTime = calendar.getTime();
				Ecn4Util.setValue(container, "_yardInTime", yardInTime);
				calendar.add(Calendar.DATE, 2);
				Date yardOutTime = calendar.getTime();
				Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

				assertMessageRequestResponseXPath(inputMsg, "//message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"//displayMsg[text()=\"No Error\"]", inContext);
			}

			private void assertJobList(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='TEST0000001' size='1'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//message[@formId='FORM_JOB_LIST']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"//displayMsg[text()=\"No Error\"]", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			// Built with the class constants instead of literals; it requests instruction 2 at CTR
			// and expects the same refusal text as the single dispatched error test.
			private void forceLift(IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
				TestCase.assertNotNull(che);
				BentoNode requestNode = new BentoNode(FORCE_LIFT_REQUEST);
				requestNode.addString(CHE_NATURAL_KEY, _che720NaturalKey.value());
				requestNode.addShort(CHE_ID, che.getKey().shortValue());
				requestNode.addString(WI_PKEY, _workInstructionKeyHolder2.getKey().toString());
				requestNode.addString(CONTAINER_POSITION, "CTR");

				IBentoRequestProcessor bentoRequestProcessor = new ForceLiftRequestProcessor(inContext);
				BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 5)).getMessage();
				TestCase.assertEquals(FORCE_LIFT_RESPONSE, responseNode.getName());
				BentoMessageAssert.assertErrorResponse(responseNode, "Che >720< is already dispatched to TEST0000001; cannot force lift TEST0000002.");
			}

			private void assertLogin(IEcn4Context inContext) throws Exception  {
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//message[@formId='FORM_UNAVAILABLE']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"//displayMsg[text()=\"No Error\"]", inContext);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception  {
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//message[@formId='FORM_IDLE']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"//displayMsg[text()=\"No Error\"]", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				TestCase.assertEquals("1234", ecState.getLoginName());
				TestCase.assertEquals("UNASSIGNED", che.getPool().getName());
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			// Completes the dispatched container with action C, naming it and its destination
			// slot, without a lift step before; the CHE must return to FORM_JOB_LIST and IDLE.
			private void assertDropContainer(IEcn4Context inContext) throws Exception  {
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='C'>" +
						"        <container EQID='TEST0000001'>" +
						"       <position PPOS='303A16.A'/>" +
						"    </container>" +
						"   </che>" +
						"</message>";
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
				TestCase.assertEquals("331A04.A", container.getLocSlot()); // assert the container is on the source yard location

				assertMessageRequestResponseXPath(inputMsg, "//message[@formId='FORM_JOB_LIST']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"//displayMsg[text()=\"No Error\"]", inContext);
				TestCase.assertEquals("303A16.A", container.getLocSlot()); // assert the container is on the destination yard location
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}
		}.initAndExecute();
	}
}
