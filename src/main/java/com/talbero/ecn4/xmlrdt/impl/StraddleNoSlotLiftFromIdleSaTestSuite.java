/*
 * Tests, through XML RDT messages, what the server does when a straddle CHE reports a lift at
 * position NO_SLOT instead of a real slot. Each test runs its body inside a CacheTemplate built
 * from the default configuration. The body looks up the CHEs and prepares a move of one container
 * from an origin to a destination. It then sends a chain of request messages through the private
 * helpers, each of which checks only the formId of the reply. The helpers must run in the order
 * the tests use, because each request carries the form that the previous reply put the CHE on. The
 * container key and work instruction key fields are shared by all tests.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * The class-level group tags every public method as an xmlrdt test unless its own annotation
 * overrides that.
 */
@Test(groups = "xmlrdt")
public class StraddleNoSlotLiftFromIdleSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
  @Test(enabled = true)
  public void testStraddleNoSlotLift() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
        TestCase.assertNotNull(che);

        // load container's work assignment
        String originPosition = "331A04.C";
        String destinationPosition = "303A16.A";
        // The confirm step later names this same container, so it must match the key given to
        // prepareMove.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, originPosition, _workInstructionKeyHolder1, destinationPosition, context);

        // transmit & test
        assertLogin(context, CHE_720_NK);
        assertBecomeAvailable(context, CHE_720_NK);

        // The CHE is on FORM_IDLE at this point, which is the state named in this test's class
        // name.
        assertNoSlotLift(context, CHE_720_NK);
        assertConfirmContainer(context, CHE_720_NK, _containerNaturalKey1);
      }
    };
    template.initAndExecute();
  }

  /**
   * Disabled, so TestNG skips it: CHE 720 is dispatched, but CHE 721 does the NO_SLOT lift and
   * confirm.
   */
  @Test(enabled = false)
  public void notATestStraddleNoSlotLiftDispatchedToOtherChe() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        Che dispatchedChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
        TestCase.assertNotNull(dispatchedChe);
        Che liftingChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        TestCase.assertNotNull(liftingChe);

        // load container's work assignment
        String originPosition = "331A04.C";
        String destinationPosition = "303A16.A";
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, originPosition, _workInstructionKeyHolder1, destinationPosition, context);

        // transmit & test
        assertLogin(context, CHE_720_NK);
        assertBecomeAvailable(context, CHE_720_NK);
        assertLogin(context, CHE_721_NK);
        assertBecomeAvailable(context, CHE_721_NK);
        assertDispatch(context, CHE_720_NK, _containerNaturalKey1);

        // confirm container
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
        TestCase.assertNotNull(workInstruction);
        // Taken before the other CHE lifts, so the later null check shows that 720's assignment
        // was removed rather than never existing.
        WorkAssignment originalWorkAssignment = DomainObjectHandlerTestUtil.getCurrentWorkAssignment(CHE_720_NK, context);
        TestCase.assertNotNull(originalWorkAssignment);

        assertNoSlotLift(context, CHE_721_NK);
        assertConfirmContainer(context, CHE_721_NK, _containerNaturalKey1);

        WorkAssignment newWorkAssignment = DomainObjectHandlerTestUtil.getCurrentWorkAssignment(CHE_721_NK, context);
        TestCase.assertNotNull(newWorkAssignment);
        WorkAssignment undoneWorkAssignment = DomainObjectHandlerTestUtil.getCurrentWorkAssignment(CHE_720_NK, context);
        // The dispatched CHE must be left with no current assignment once 721 has confirmed the
        // container.
        TestCase.assertNull(undoneWorkAssignment);
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testStraddleNoSlotLiftCarriedByOtherChe() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        Che dispatchedChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
        TestCase.assertNotNull(dispatchedChe);
        Che liftingChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        TestCase.assertNotNull(liftingChe);

        // load container's work assignment
        String originPosition = "331A04.C";
        String destinationPosition = "303A16.A";
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, originPosition, _workInstructionKeyHolder1, destinationPosition, context);

        // transmit & test
        assertLogin(context, CHE_720_NK);
        assertBecomeAvailable(context, CHE_720_NK);
        assertLogin(context, CHE_721_NK);
        assertBecomeAvailable(context, CHE_721_NK);
        assertDispatch(context, CHE_720_NK, _containerNaturalKey1);
        // The position passed matches originPosition above, and the lift at the next step uses the
        // same slot.
        assertArriveAtOrigin(context, CHE_720_NK, "331A04.C");
        assertLiftContainer(context, CHE_720_NK, "331A04.C");

        // confirm container
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
        TestCase.assertNotNull(workInstruction);
        WorkExecution workExecution = workInstruction.getWorkExecution();
        // Proves the container is already in 720's carry stage, which is the condition the refusal
        // below depends on.
        TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, workExecution.getMoveStageEnum());
        WorkAssignment originalWorkAssignment = DomainObjectHandlerTestUtil.getCurrentWorkAssignment(CHE_720_NK, context);
        TestCase.assertNotNull(originalWorkAssignment);

        assertNoSlotLift(context, CHE_721_NK);
        // The request is the same one assertConfirmContainer sends, so only the expected reply
        // tells the two outcomes apart.
        assertFailedLift(context, CHE_721_NK, _containerNaturalKey1);
      }
    };
    template.initAndExecute();
  }

  /**
   * Logs the CHE in with AVAL='L' through a type 2632 message. The CHID attribute is the natural
   * key's value, for example a CHE key whose value is 720 gives CHID='720'.
   */
  private void assertLogin(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
    String cheID = inCheNaturalKey.value();
    String inputMsg = "<message type='2632' MSID='2' formId='FORM_LOGIN'>" +
        "  <che CHID='" + cheID + "'>" +
        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
        "      <pool name='UNASSIGNED'/>" +
        "    </user>" +
        "  </che>" +
        "</message>";
    // The expected reply is given as an XPath on the root message's formId, and a logged-in CHE is
    // expected to start out unavailable.
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
  }

  /**
   * Must follow assertLogin, because the request claims to come from FORM_UNAVAILABLE, and
   * AVAL='A' moves the CHE to FORM_IDLE.
   */
  private void assertBecomeAvailable(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
    String cheID = inCheNaturalKey.value();
    String inputMsg = "<message type='2632' MSID='8' formId='FORM_UNAVAILABLE'>" +
        "  <che CHID='" + cheID + "'>" +
        "    <user AVAL='A'/>" +
        "  </che>" +
        "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
  }

  /**
   * Sends the same type, MSID and action 'L' as assertLiftContainer, but with the literal position
   * NO_SLOT. Because no slot is known, the CHE is sent to the confirm form instead of straight to
   * laden-to-destination.
   */
  private void assertNoSlotLift(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
    String cheID = inCheNaturalKey.value();
    String inputMsg = "<message type='2630' MSID='6'>" +
        "  <che CHID='" + cheID + "' action='L'>" +
        "    <position PPOS='NO_SLOT' JPOS='CTR'/>" +
        "  </che>" +
        "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
  }

  /**
   * Confirms from FORM_CONFIRM_CONTAINER by naming the container on the centre spreader position,
   * and it passes only when the server accepts it and moves on to FORM_LADEN_TO_DEST.
   */
  private void assertConfirmContainer(IEcn4Context inContext, CheNaturalKey inCheNaturalKey, ContainerNaturalKey inContainerNaturalKey) throws Exception {
    String cheID = inCheNaturalKey.value();
    String containerID = inContainerNaturalKey.value();
    String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='7'>" +
        "  <che CHID='" + cheID + "'>" +
        "    <container EQID='" + containerID + "' JPOS='CTR' />" +
        "  </che>" +
        "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
  }

  /**
   * Sends exactly the confirm request above but expects FORM_CONFIRM_CONTAINER again, meaning the
   * confirm was not accepted and the CHE stays on the same form.
   */
  private void assertFailedLift(IEcn4Context inContext, CheNaturalKey inCheNaturalKey, ContainerNaturalKey inContainerNaturalKey) throws Exception {
    String cheID = inCheNaturalKey.value();
    String containerID = inContainerNaturalKey.value();
    String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='7'>" +
        "  <che CHID='" + cheID + "'>" +
        "    <container EQID='" + containerID + "' JPOS='CTR' />" +
        "  </che>" +
        "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
  }

  /**
   * From FORM_IDLE, action 'A' with the container's EQID assigns that container to the CHE, which
   * is then expected to drive empty to the origin.
   */
  private void assertDispatch(IEcn4Context inContext, CheNaturalKey inCheNaturalKey, ContainerNaturalKey inContainerNaturalKey) throws Exception {
    String cheID = inCheNaturalKey.value();
    String containerID = inContainerNaturalKey.value();
    String inputMsg = "<message type='2630' MSID='4' formId='FORM_IDLE'>" +
        "  <che CHID='" + cheID + "' action='A'>" +
        "    <container EQID='" + containerID + "'/>" +
        "  </che>" +
        "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
  }

  /**
   * Action 'B' with the origin position reports arrival, and the CHE must then be on
   * FORM_EMPTY_AT_ORIGIN.
   */
  private void assertArriveAtOrigin(IEcn4Context inContext, CheNaturalKey inCheNaturalKey, String inOriginPos) throws Exception {
    String cheID = inCheNaturalKey.value();
    String inputMsg = "<message type='2630' MSID='8'>" +
        "  <che CHID='" + cheID + "' action='B'>" +
        "    <position PPOS='" + inOriginPos + "'/>" +
        "  </che>" +
        "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
  }

  /**
   * A lift at a real slot goes directly to FORM_LADEN_TO_DEST with no confirm step, unlike the
   * NO_SLOT lift.
   */
  private void assertLiftContainer(IEcn4Context inContext, CheNaturalKey inCheNaturalKey, String inPosition) throws Exception {
    String cheID = inCheNaturalKey.value();
    String inputMsg = "<message type='2630' MSID='6'>" +
        "  <che CHID='" + cheID + "' action='L'>" +
        "    <position PPOS='" + inPosition + "' JPOS='CTR' />" +
        "  </che>" +
        "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
  }

  /**
   * Shared by every test: prepareMove uses it, and the dispatch and confirm messages send its
   * value as EQID.
   */
  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
  /**
   * Holds the work instruction key given to prepareMove, and the tests later read it back through
   * getKey to load that WorkInstruction.
   */
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
}
