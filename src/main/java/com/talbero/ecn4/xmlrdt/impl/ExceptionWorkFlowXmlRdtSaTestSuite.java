/*
 * Tests that a CheResetRequest with the ABORT reset style succeeds for equipment in different
 * workflow states, and checks how the XML RDT messages behave afterwards. The first test resets
 * truck 720 while its state machine is still INITIAL, under the bad-state-model configuration, and
 * then expects its logout and login messages to be rejected. The second test builds a real carry
 * in the default configuration: it places two containers, prepares their work instructions,
 * readies the trucks and RMG 721, has 721 pick container 1 and place it on truck 723, and drives
 * 723 laden to row 303A. It then marks 723's work assignment COMPLETED, resets 723, and checks its
 * state and login replies. Each test runs inside an anonymous CacheTemplate whose execute body
 * only runs when initAndExecute is called; the class-level helpers send requests through the
 * inherited sendRequest and assert methods.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.CheResetRequestProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.CheResetStyle;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachine;
import com.talbero.xpscache.util.BentoMessageAssert;

import junit.framework.TestCase;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * test reset handler in different state .
 */
@Test(groups = {"xmlrdt"})
public class ExceptionWorkFlowXmlRdtSaTestSuite extends AbstractXmlRdtCommandFormIdTest
{
  //Test 1:  validate that xpscache only allows reset handler request when different state
  @Test
  public void testTruckWorkFlowResetHandlerFromInitialState()
  {
    // The anonymous template reuses the test method's name as its local variable. Its execute body
    // is only defined here and runs at initAndExecute below, against the DPWA_BAD_STATE_MODEL
    // configuration rather than DEFAULT.
    final CacheTemplate testTruckWorkFlowResetHandlerFromInitialState = new CacheTemplate(TestConfiguration.DPWA_BAD_STATE_MODEL)
    {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
      {
        // Every lookup, state-machine query and request in execute goes through this one context,
        // so all of them see the same cache state.
        IEcn4Context context = inBootstrap.getContext();

        // To make simulate this scenario, we must change che kind to TRUCK from DEFAULT
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
        TestCase.assertNotNull(che);
        // Kind and operating mode are stored as long ordinals, and the field names are given as
        // strings. A renamed field or reordered enum in Che changes what these calls write without
        // any compile error.
        Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
        Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
        // The state machine is looked up by the che's natural key, so it reflects the manager's
        // view of 720 rather than any field on the Che object.
        StateMachine stateMachine = context.getXmlRdtManager().getStateMachine(che.getNaturalKey());
        StateId state = stateMachine.getCurrentState();
        // States are compared as strings. The reset below is deliberately issued while 720 is
        // still INITIAL, which is the case this test covers.
        TestCase.assertEquals(StateId.INITIAL.toString(), state.toString());

        TestCase.assertNotNull(che);
        // The request carries the che twice, as a natural-key string and as a short id.
        // getCheId().shortValue() narrows the id, so an id above 32767 would be sent as a
        // different value.
        BentoNode requestNode = new BentoNode(CHE_RESET_REQUEST);
        requestNode.addString("cheNaturalKey", che.getNaturalKey().value());
        requestNode.addShort("cheId", che.getCheId().shortValue());
        // The reset style is sent as the enum ordinal cast to short, so reordering CheResetStyle
        // changes the style the processor receives.
        requestNode.addShort(CHE_RESET_STYLE, (short)CheResetStyle.ABORT.ordinal());


        // Validate the CheResetRequest call works
        IBentoRequestProcessor bentoRequestProcessor = new CheResetRequestProcessor(context);

        // The processor works on an envelope, so the node is wrapped before processing and the
        // reply message is unwrapped from the result.
        BentoNode responseNode =
          bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 2)).getMessage();
        TestCase.assertEquals(CHE_RESET_RESPONSE, responseNode.getName());

        // The reset reports success even from INITIAL; the checks below show that the follow-up
        // messages are what get rejected.
        BentoMessageAssert.assertSuccessResponse(responseNode);

        // The order is state query, then logout, then login, so the login is checked after a
        // logout attempt that was itself refused.
        validateLogin(context);
        assertLogOut(context);
        assertLogin(context);

      }

      // Only the 'No Error' display text of 720's state reply is asserted here; no other field of
      // the reply is checked.
      private void validateLogin(IEcn4Context inContext) throws Exception
      {
        String outputTruckMsg = "<message formId='FORM_LOGIN' ack='Y' MSID='-1'>" +
                                "  <che CHID='720' equipType='TRUCK' status='Unavail' locale='en_US' userID='1234' userID='1234'>" +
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
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                          "  <che CHID='720'/>" +
                                          "</message>",
                                          "//displayMsg[contains(., 'No Error')]", inContext);
      }


      // This is the same login message that loginEquipment sends to prepare trucks, but here it is
      // expected to fail with 'does not match current state' after the reset.
      private void assertLogin(IEcn4Context inContext) throws Exception
      {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                          "  <che CHID='720'>" +
                          "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                          "      <pool name='UNASSIGNED'/>" +
                          "    </user>" +
                          "  </che>" +
                          "</message>";


        assertMessageRequestResponseXPath(inputMsg,
                                          "//displayMsg[contains(., 'does not match current state')]", inContext);
      }

      // A FORM_LOGIN message with user AVAL='X' and no login id is expected to be refused with the
      // same state-mismatch text as the login.
      private void assertLogOut(IEcn4Context inContext) throws Exception
      {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                          "  <che CHID='720'>" +
                          "    <user AVAL='X'/>" +
                          "  </che>" +
                          "</message>";


        assertMessageRequestResponseXPath(inputMsg,
                                          "//displayMsg[contains(., 'does not match current state')]", inContext);
      }
    };

    // Starts the template with its configuration and runs the execute body above; any assertion
    // failure inside surfaces here.
    testTruckWorkFlowResetHandlerFromInitialState.initAndExecute();
  }


  @Test
  public void testResetHandlerCheHasFinailizedWA()
  {
    // Uses the same variable name as the first test, but runs on the DEFAULT configuration, where
    // containers, work instructions and rows are set up for a full carry.
    final CacheTemplate testTruckWorkFlowResetHandlerFromInitialState = new CacheTemplate(TestConfiguration.DEFAULT)
    {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
      {
        IEcn4Context context = inBootstrap.getContext();

        //Place Cntr1 at 331A04.C
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.C", context);
        assertContainerPlan(_containerNaturalKey1,true, context);
        // Work instruction 1 takes container 1 from 331A04.C to 303A14.A; that target later
        // appears as the 'to' position of 723's job.
        WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder1, "303A14.A", context);

        //Place Cntr2 at 331A06.C
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A06.C", context);
        assertContainerPlan(_containerNaturalKey2,true, context);
        // Container 2 gets its own instruction to 303A16.A, but only container TEST0000001 is
        // moved in the steps below.
        WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder2, "303A16.A", context);

        // Trucks 720, 723, 714, 743 and 722 are all set to TRUCK, logged in and made available.
        // This has to happen before the lift, because the place step names CHID 723 as the
        // destination.
        prepareTrucks(context); // set the truck to be "TRUCK"

        // 723 is fetched here so its natural key and id can fill the reset request later.
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("723"), context);
        TestCase.assertNotNull(che);
        // Sets up RMG 721 with login, availability and job list, so that the pick message below is
        // sent from its FORM_JOB_LIST screen.
        prepareLiftRmgChe721(
          new String[] {"331A04.C","331A06.C" }, new String[] {null,null }, context);

        //Step1: RMG 721 picks Cntr1
        pickLiftJobOnRmgChe721( context);

        //Step2: RMG 721 places Cntr1 from 331A04.C on truck 723
        placeContainerOn723( context);

        //Step3: Drive truck 723 laden to row 303A
        assertDriveLadenToRow( context);

        // Validate that 723 has a WA
        WorkAssignment wa = DomainObjectHandlerTestUtil.getCurrentWorkAssignment(CheNaturalKey.get("723"), context);
        // A non-null assignment shows that the carry created work for 723, which is the
        // precondition for resetting a che with finalized work.
        TestCase.assertNotNull(wa);

        // set the WorkAssignment to be COMPLETED on row.
        wa.setStatusEnum(WorkAssignmentStatus.COMPLETED);

        // The reset is built the same way as in the first test, but for 723 while its assignment
        // is COMPLETED and it stands at the row with the container.
        BentoNode requestNode = new BentoNode(CHE_RESET_REQUEST);
        requestNode.addString("cheNaturalKey", che.getNaturalKey().value());
        requestNode.addShort("cheId", che.getCheId().shortValue());
        requestNode.addShort(CHE_RESET_STYLE, (short)CheResetStyle.ABORT.ordinal());

        // Validate the CheResetRequest call works
        IBentoRequestProcessor bentoRequestProcessor = new CheResetRequestProcessor(context);

        BentoNode responseNode =
          bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 2)).getMessage();
        TestCase.assertEquals(CHE_RESET_RESPONSE, responseNode.getName());

        // The reset must succeed with the completed assignment in place; the checks that follow
        // verify where the truck ends up.
        BentoMessageAssert.assertSuccessResponse(responseNode);

        // The state query must come before login, since it checks the post-reset state DSTA='XOUT'
        // with no work element, before any login changes it.
        validateLogin(context);
        assertLogin723(context);


      }

      // Unlike the first test, login after reset is accepted here. The whole reply must equal the
      // expected message: FORM_TRUCK_UNAVAILABLE, DSTA='IDLE', status Unavail and no work.
      private void assertLogin723(IEcn4Context inContext) throws Exception
      {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                          "  <che CHID='723'>" +
                          "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                          "      <pool name='UNASSIGNED'/>" +
                          "    </user>" +
                          "  </che>" +
                          "</message>";

        String outputMsg = "<message formId='FORM_TRUCK_UNAVAILABLE' ack='Y' MSID='8'>" +
                           "  <che CHID='723' equipType='TRUCK' MTEU='2' DSTA='IDLE' OPMD='TRUCK' status='Unavail' " +
                           " locale='en_US' userID='1234'>" +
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

        // This is a full-message comparison rather than an XPath probe, so any extra or changed
        // attribute in the reply fails the test.
        assertMessageRequestResponse(inContext, inputMsg, outputMsg);
      }


      // Compares 723's whole state reply with a message that has no work element, DSTA='XOUT' and
      // no userID, which shows that the reset cleared the carried job and the login.
      private void validateLogin(IEcn4Context inContext) throws Exception
      {
        String outputTruckMsg = "<message formId='FORM_LOGIN' ack='Y' MSID='-1'>" +
                                "  <che CHID='723' equipType='TRUCK' MTEU='2' DSTA='XOUT' OPMD='TRUCK' status='Unavail' " +
                                " locale='en_US'>" +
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
        // The job age path and the 'anyValue' text are passed to the comparison together; the
        // expected messages in this file use age='anyValue' for that attribute.
        String replacementXPath = "message/che/work/job/@age";
        assertMessageRequestResponse(inContext,
                                     "<message type='2609'  MSID='8'>" +
                                     "  <che CHID='723'/>" +
                                     "</message>", outputTruckMsg, "anyValue", replacementXPath);
      }

      // RMG 721 sends action 'C' to put TEST0000001 on truck 723 at JPOS CTR. Then 723's state is
      // probed field by field, and finally the domain job step is checked.
      private void placeContainerOn723(IEcn4Context inContext) throws Exception
      {
        String inputMsg = "<message type='2630' MSID='8'>" +
                          "  <che CHID='721' action='C'>" +
                          "    <container EQID='TEST0000001'>" +
                          "      <position PPOS='NO_SLOT' CHID='723' JPOS='CTR' />" +
                          "    </container>" +
                          "  </che>" +
                          "</message>";

        // The reply goes to 721, which returns to FORM_JOB_LIST once the container leaves it.
        assertMessageRequestResponseXPath(inputMsg, "//message[@formId='FORM_JOB_LIST']", inContext);

        // Wait until 723 has received the broadcast for its new state before querying it.
        assertBroadcastMessageReceived(CheNaturalKey.get("723"),StateId.get("FORM_TRUCK_LADEN_TO_DEST"),inContext);

        // Each probe below sends the same state query for 723 and checks one XPath, so a failure
        // points to a single field: form, work count, move stage, container or display text.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                          "  <che CHID='723'/>" +
                                          "</message>",
                                          "//message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                          "  <che CHID='723'/>" +
                                          "</message>",
                                          "//work[@count='1']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                          "  <che CHID='723'/>" +
                                          "</message>",
                                          "//work[@moveStage='CARRY_UNDERWAY']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                          "  <che CHID='723'/>" +
                                          "</message>",
                                          "//container[@EQID='TEST0000001']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                          "  <che CHID='723'/>" +
                                          "</message>",
                                          "//displayMsg[text()=\"No Error\"]", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("723"), inContext);
        TestCase.assertNotNull(che);
        // Beyond the messages, the Che's own EC state must now be TO_ROW_TO_DROP_CNTR, which ties
        // the form change to the domain model.
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

      }

      // RMG 721 sends action 'A' on TEST0000001 from its job list, expecting FORM_DISPATCH. The
      // follow-up probes expect one work item whose move stage is still PLANNED.
      private void pickLiftJobOnRmgChe721(IEcn4Context inContext)
        throws Exception
      {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                          "  <che CHID='721' action='A'>" +
                          "    <container EQID='TEST0000001'/>" +
                          "  </che>" +
                          "</message>";

        assertMessageRequestResponseXPath(inputMsg, "//message[@formId='FORM_DISPATCH']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                          "  <che CHID='721'/>" +
                                          "</message>",
                                          "//work[@count='1']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                          "  <che CHID='721'/>" +
                                          "</message>",
                                          "//work[@moveStage='PLANNED']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                          "  <che CHID='721'/>" +
                                          "</message>",
                                          "//container[@EQID='TEST0000001']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                          "  <che CHID='721'/>" +
                                          "</message>",
                                          "//displayMsg[text()=\"No Error\"]", inContext);

      }

      // Truck 723 sends action 'B' with row 303A from FORM_TRUCK_LADEN_TO_DEST. It should reach
      // FORM_TRUCK_LADEN_AT_DEST while the work stays CARRY_UNDERWAY.
      private void assertDriveLadenToRow(IEcn4Context inContext)
        throws Exception
      {

        String inputMsg =
          "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
          "  <che CHID='723' action='B'>" +
          "    <position PPOS='303A'/>" +
          "  </che>" +
          "</message>";

        String outputMsg =
          "<message formId='FORM_TRUCK_LADEN_AT_DEST' ack='Y' MSID='8'>" +
          "  <che CHID='723' equipType='TRUCK' MTEU='2' DSTA='IDLE' " +
          " CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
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
          "    <work count='1' moveStage='CARRY_UNDERWAY'" +
          "  planningIntent='SINGLE'>" +
          "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='CARRY_UNDERWAY'>" +
          "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
          "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0'/>" +
          "        <position PPOS='723' refID='E.MAIN:723...' AREA='723' AREA_TYPE='ITV' type='from' DOOR='A' />" +
          "        <position PPOS='303A14.A' refID='Y.MAIN:AG.303.14.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
          "      </job>" +
          "    </work>" +
          "    <displayMsg msgID='0'>No Error</displayMsg>" +
          "  </che>" +
          "</message>";

        // Only the form id of the reply is asserted; the later probes check the work, the
        // container and the display text separately.
        assertMessageRequestResponseXPath(inputMsg, "//message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                          "  <che CHID='723'/>" +
                                          "</message>",
                                          "//work[@count='1']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                          "  <che CHID='723'/>" +
                                          "</message>",
                                          "//work[@moveStage='CARRY_UNDERWAY']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                          "  <che CHID='723'/>" +
                                          "</message>",
                                          "//container[@EQID='TEST0000001']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                          "  <che CHID='723'/>" +
                                          "</message>",
                                          "//displayMsg[text()=\"No Error\"]", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("723"), inContext);
        TestCase.assertNotNull(che);
        // Arriving at the row moves the job step from TO_ROW_TO_DROP_CNTR to AT_ROW_TO_DROP_CNTR,
        // and the test's reset is issued in this step.
        TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

      }
    };

    // Runs the second template; none of the carry steps or the reset happen until this call.
    testTruckWorkFlowResetHandlerFromInitialState.initAndExecute();
  }


  // Turns 721 into an RMG in REQUIRE_HANDLER mode, then moves it through the FORM_LOGIN,
  // FORM_UNAVAILABLE and FORM_IDLE screens in that order, ending on its job list.
  private void prepareLiftRmgChe721(@NotNull String[] inFromPos, @NotNull String[] inTransports
    , @NotNull IEcn4Context inContext)
    throws Exception
  {

    // prepare the domain model object

    Che liftChe =
      DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
    assertNotNull(liftChe);
    // change che kind to "RMG"
    Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
    // As with trucks, kind and mode are written as long ordinals by field-name string before any
    // message is sent for 721.
    Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());

    // log in
    loginRMG(inContext, liftChe.getShortName());

    // The short name is used as the CHID in the messages, so it must match the id the RDT messages
    // use for this che.
    becomeAvailableRMG(inContext, liftChe.getShortName());

    // joblist
    joblistRMG(liftChe.getShortName(), inContext);
  }


  // Requests the job list from FORM_IDLE and only checks that the reply form is FORM_JOB_LIST, not
  // its contents.
  private void joblistRMG(@NotNull String inCheID, @NotNull IEcn4Context inContext)
    throws Exception
  {

    String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                      "  <che CHID='" + inCheID + "'>" +
                      "    <joblist/>" +
                      "  </che>" +
                      "</message>";

    assertMessageRequestResponseXPath(inputMsg, "//message[@formId='FORM_JOB_LIST']", inContext);

  }

  // RMG login reuses the truck login message unchanged, with the same user 1234 and pool
  // UNASSIGNED.
  private void loginRMG(IEcn4Context inContext, String inCheId)
  {
    loginEquipment(inCheId, inContext);
  }


  // Sends AVAL='A' from FORM_UNAVAILABLE without TRAL. Only a non-null reply document is required,
  // so a rejected request would still pass here.
  private void becomeAvailableRMG(IEcn4Context inContext, String inCheId)
  {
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


  // The list includes 720 and 723, so both tests' trucks go through the same kind, mode, login and
  // availability setup.
  private void prepareTrucks(IEcn4Context inContext)
  {
    String[] eqids = new String[] { "720", "723", "714", "743", "722"};
    prepareTrucks(eqids, inContext);
  }

  /**
   * Sets each truck's kind and operating mode, logs it in and makes it available.
   *
   * @param inTruckIDs Trucks ids to prepare
   * @param inContext  Current context
   */
  private void prepareTrucks(String[] inTruckIDs, IEcn4Context inContext)
  {
    // For each truck the steps run in order: kind and mode, then login, then availability. A
    // missing che fails the assertion before any message is sent for it.
    for (String eqid : inTruckIDs)
    {
      // prepare the domain model object

      Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
      assertNotNull(che);
      // change che kind to "TRUCK"
      Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
      Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

      // log in
      loginEquipment(eqid, inContext);

      // becomeAvailable
      becomeAvailableTruckEquipment(eqid, inContext);
    }
  }


  // Shared login used by trucks and the RMG; success is judged only by getting a non-null reply
  // document.
  private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext)
  {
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

  // Truck availability differs from the RMG version by the FORM_TRUCK_UNAVAILABLE form and the
  // TRAL='Y' attribute.
  private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext)
  {
    String inputMsg =
      "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
      "  <che CHID='" + inEqid +
      "' TRAL='Y'>" +  // Truck Always avail prevent auto unavail if no work show up for specified time
      "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
      "      <pool name='UNASSIGNED'/>" +
      "    </user>" +
      "  </che>" +
      "</message>";

    // As with login, only a non-null reply is asserted, so the availability result itself is
    // checked indirectly by the later workflow steps.
    Document outputMessage = sendRequest(inputMsg, inContext);

    assertNotNull(outputMessage);
  }


  // Container keys used by the second test; TEST0000001 must match the EQID in the pick, place and
  // probe messages.
  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
  private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");

  // Work-instruction keys paired with the two containers in order: holder 1 with container 1
  // toward 303A14.A, and holder 2 with container 2.
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1=
    WorkInstructionKeyHolder.get(-1599022048L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2=
    WorkInstructionKeyHolder.get(-203975136L);


  // Node and field names shared by both tests to build the reset request and check the name of its
  // reply.
  static final String CHE_RESET_REQUEST = "CheResetRequest";
  static final String CHE_RESET_RESPONSE = "CheResetResponse";
  static final String CHE_RESET_STYLE = "cheResetStyle";

}
