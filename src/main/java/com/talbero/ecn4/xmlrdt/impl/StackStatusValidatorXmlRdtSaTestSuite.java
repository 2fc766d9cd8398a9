/*
 * Checks the stack-status rules that apply when a CHE driver completes a dispatched container
 * move, using XML RDT messages against a cache built by CacheTemplate. Each of the first four
 * tests sets up domain data and walks CHE 720 through login, availability, job list and dispatch.
 * It then sends a completion to a yard position the validator should reject, and checks the
 * warning text and that the job stays dispatched. Each test then sets its skip system property to
 * true and repeats the same completion, expecting "No Error" and a return to the job list. The
 * last test calls CompleteStateTransitionEvent directly through a CHE's state machine, to check
 * completing a move back to its own origin position. Within each template the steps must run in
 * the written order, because every message relies on the form state the previous one left.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.StackStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachine;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;
import com.talbero.ecn4.xmlrdt.states.transitions.CompleteStateTransitionEvent;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.StackStatusBizMetafield;

import java.util.Collections;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class StackStatusValidatorXmlRdtSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  /**
   * CHE 720 is the machine every message-driven test logs in and dispatches. The CHID='720'
   * attributes in the XML strings must match this key.
   */
  private final CheNaturalKey _cheNaturalKey = CheNaturalKey.get("720");
  /**
   * A second CHE, used only by the same-position failure case, so that case has its own state
   * machine and work assignment apart from CHE 720.
   */
  private final CheNaturalKey _cheNaturalKey1 = CheNaturalKey.get("721");

  /**
   * The container moved in the first four tests and in the same-position success case. The
   * EQID='TEST0000001' attributes in the messages must match it.
   */
  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");

  /**
   * The container for the same-position failure case only. validateCompleteToSamePosition passes
   * its EQID as a plain string.
   */
  private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");

  /**
   * Work instruction key that prepareMove attaches to the move of TEST0000001.
   * setPrioritizationValue and createWorkAssignment later look up the same key.
   */
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

  /**
   * Work instruction key for the failure case's move of TEST0000002. It is kept apart from the
   * first key so that both moves can exist in one cache run.
   */
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

  @Test
  public void testCompleteInMenWorkingStack() {
    // The skip flag is a JVM-wide system property, so it is forced to false before the template
    // starts. Whatever value it holds at the end stays in effect for code that runs later in the
    // same JVM.
    System.setProperty("com.talbero.ecn4.equipment.STACK_STATUS_VALIDATION_MENWORKING_SKIP", "false");
    // The anonymous CacheTemplate supplies execute as the hook that initAndExecute runs with a
    // bootstrapped context. All setup, message exchanges and assertions of this test happen inside
    // it.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        // Data must exist before the first message. Login names pool UNASSIGNED, and the job list
        // request names TEST0000001, whose move prepareData creates.
        prepareData(context);
        assertDispatchJob(context);
        // This leaves the job still dispatched after the rejected completion, so assertSkipWarning
        // can complete the same container without dispatching it again.
        assertWarnDriverOnCompleteContainer(context);

        // The test expects the new value to affect the very next completion. It is therefore set
        // only between the rejected attempt and the repeat, with no other change in between.
        System.setProperty("com.talbero.ecn4.equipment.STACK_STATUS_VALIDATION_MENWORKING_SKIP", "true");
        assertSkipWarning(context);

      }

      // Moves CHE 720 from login to an active dispatch. Each expected formId is the form the
      // previous message left behind, so no step can be reordered or dropped.
      private void assertDispatchJob(IEcn4Context inContext) throws Exception {
        String inputMsg1 = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che></message>";
        // AVAL='L' logs the user in with pool UNASSIGNED. The expected reply is the unavailable
        // form, not the idle form.
        assertMessageRequestResponseXPath(inputMsg1,
                "/message[@formId='FORM_UNAVAILABLE']",
                inContext);

        String inputMsg2 = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che></message>";
        // AVAL='A' on the unavailable form marks the user available, and the reply is expected to
        // be the idle form.
        assertMessageRequestResponseXPath(inputMsg2,
                "/message[@formId='FORM_IDLE']",
                inContext);

        String inputMsg3 = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <joblist fromEQID='TEST0000001' size='1'/>" +
                "  </che></message>";
        // Type 2724 requests the job list starting at TEST0000001 with size 1. The reply must be
        // the job list form for the accept step to work.
        assertMessageRequestResponseXPath(inputMsg3,
                "/message[@formId='FORM_JOB_LIST']",
                inContext);

        String inputMsg4 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='720' action='A'>" +
                "    <container EQID='TEST0000001'/>" +
                "  </che></message>";
        // action='A' on the job list accepts TEST0000001, which is expected to put the CHE on the
        // dispatch form.
        assertMessageRequestResponseXPath(inputMsg4,
                "/message[@formId='FORM_DISPATCH']",
                inContext);

        // A type 2609 message carries only the CHID. Its reply must still name TEST0000001, which
        // confirms the dispatch took hold before any completion is tried.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
                "//container[@EQID='TEST0000001']",
                inContext);

      }
      // Sends a completion the men-working check should reject, then sends three status requests
      // to show that the rejection changed nothing.
      private void assertWarnDriverOnCompleteContainer(IEcn4Context inContext) throws Exception{
        String inputMsg5 = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                "  <che CHID='720' action='C'>" +
                "    <container EQID='TEST0000001'>" +
                "      <position PPOS='303A16.A'/>" +
                "    </container>" +
                "   </che></message>";
        // action='C' completes to 303A16.A, the stack whose status prepareData set. The expected
        // displayMsg must match exactly, including the position at the end.
        assertMessageRequestResponseXPath(inputMsg5,
                "//displayMsg[text()=\"Invalid yard position: men working in 303A16.A\"]",
                inContext);

        // After the rejection the CHE must still be on the dispatch form, not back on the job
        // list.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
                "/message[@formId='FORM_DISPATCH']",
                inContext);

        // A work count of 1 shows the work instruction was neither completed nor dropped by the
        // failed attempt.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
                "//work[@count='1']",
                inContext);

        // The same container stays assigned, which the repeat completion in assertSkipWarning
        // depends on.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
                "//container[@EQID='TEST0000001']",
                inContext);


      }
      // Runs after the skip property is set to true and expects the same completion that was
      // rejected before to go through.
      private void assertSkipWarning(IEcn4Context inContext) throws Exception {
        String inputMsg5 = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                "  <che CHID='720' action='C'>" +
                "    <container EQID='TEST0000001'>" +
                "      <position PPOS='303A16.A'/>" +
                "    </container>" +
                "   </che></message>";
        // The request body is identical to the one in assertWarnDriverOnCompleteContainer. Only
        // the system property differs, so a different reply here reflects the skip flag alone.
        assertMessageRequestResponseXPath(inputMsg5,
                "//displayMsg[text()=\"No Error\"]",
                inContext);

        // Once completed, the single job has left dispatch and the CHE is expected back on the job
        // list form.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
                "/message[@formId='FORM_JOB_LIST']",
                inContext);
      }

      // Builds the minimal data: CHE 720 in pool UNASSIGNED, manual dispatch on the UNASSIGNED
      // point of work, a CHE zone, one move, and a stack status for the destination stack.
      private void prepareData(IEcn4Context inContext) {
        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
        TestCase.assertNotNull(che);
        final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pool);
        // The CHE is linked to the pool through a single-entry field map holding the pool's key.
        // The pool name in the login message relies on this link.
        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

        final PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pointOfWork);
        // The dispatch mode is stored as the enum ordinal wrapped in a Long. Reordering the
        // PowDispatchMode constants would change the value written here.
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);

        DomainModelTestUtil.createNewCheZone(inContext);

        // Moves TEST0000001 from 331A04.A to 303A16.A under the first work instruction key.
        // 303A16.A is also the position the completion messages send.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);
        // Prioritization value 'D' is set on the same work instruction. This must come after
        // prepareMove, because the instruction is found by that key.
        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
        // Creates stack status key 100 for the stack name "303A16 " (trailing space included,
        // passed exactly as written). It is then fetched back by the same key 100 before updating.
        createStackStatus(100L, "303A16 ", inContext);
        StackStatus stackStatus = DomainObjectHandlerTestUtil.getDomainObjectByKey(StackStatus.class, 100L, inContext);
        TestCase.assertNotNull(stackStatus);
        // These six status characters are what the completion to 303A16.A is validated against.
        // The other tests write different six-character strings, and each expected warning depends
        // on its string.
        DomainModelTestUtil.update(stackStatus, Collections.singletonMap(StackStatusBizMetafield.STATUS_CHARS, "XXXMXX"), inContext);

      }
    };
    // Nothing in the template body runs until this call. Assertion failures inside execute surface
    // from here.
    template.initAndExecute();

  }

  @Test
  public void testCompleteInImpedimentStack() {
    // Same flow as the men-working test, but under the impediment skip property. Only the status
    // characters and the expected warning differ.
    System.setProperty("com.talbero.ecn4.equipment.STACK_STATUS_VALIDATION_IMPEDIMENT_SKIP", "false");
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        prepareData(context);
        assertDispatchJob(context);
        assertWarnDriverOnCompleteContainer(context);

        // As before, the flag flips only between the rejected completion and the repeat, so the
        // two attempts differ in this property alone.
        System.setProperty("com.talbero.ecn4.equipment.STACK_STATUS_VALIDATION_IMPEDIMENT_SKIP", "true");
        assertSkipWarning(context);

      }

      private void assertDispatchJob(IEcn4Context inContext) throws Exception {
        String inputMsg1 = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che></message>";
        assertMessageRequestResponseXPath(inputMsg1,
                "/message[@formId='FORM_UNAVAILABLE']",
                inContext);

        String inputMsg2 = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che></message>";
        assertMessageRequestResponseXPath(inputMsg2,
                "/message[@formId='FORM_IDLE']",
                inContext);

        String inputMsg3 = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <joblist fromEQID='TEST0000001' size='1'/>" +
                "  </che></message>";
        assertMessageRequestResponseXPath(inputMsg3,
                "/message[@formId='FORM_JOB_LIST']",
                inContext);

        String inputMsg4 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='720' action='A'>" +
                "    <container EQID='TEST0000001'/>" +
                "  </che></message>";
        assertMessageRequestResponseXPath(inputMsg4,
                "/message[@formId='FORM_DISPATCH']",
                inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
                "//container[@EQID='TEST0000001']",
                inContext);

      }
      private void assertWarnDriverOnCompleteContainer(IEcn4Context inContext) throws Exception{
        String inputMsg5 = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                "  <che CHID='720' action='C'>" +
                "    <container EQID='TEST0000001'>" +
                "      <position PPOS='303A16.A'/>" +
                "    </container>" +
                "   </che></message>";
        // The expected text differs from the men-working case only in the name of the violation.
        // It must match character for character.
        assertMessageRequestResponseXPath(inputMsg5,
                "//displayMsg[text()=\"Invalid yard position: impediment in 303A16.A\"]",
                inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
                "/message[@formId='FORM_DISPATCH']",
                inContext);

        // The unchanged work count confirms the impediment rejection left the work instruction in
        // place.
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


      }
      private void assertSkipWarning(IEcn4Context inContext) throws Exception {
        String inputMsg5 = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                "  <che CHID='720' action='C'>" +
                "    <container EQID='TEST0000001'>" +
                "      <position PPOS='303A16.A'/>" +
                "    </container>" +
                "   </che></message>";
        // With the impediment skip set, the same completion to 303A16.A is expected to report no
        // error.
        assertMessageRequestResponseXPath(inputMsg5,
                "//displayMsg[text()=\"No Error\"]",
                inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
                "/message[@formId='FORM_JOB_LIST']",
                inContext);
      }

      private void prepareData(IEcn4Context inContext) {
        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
        TestCase.assertNotNull(che);
        final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pool);
        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

        final PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pointOfWork);
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);

        DomainModelTestUtil.createNewCheZone(inContext);

        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);
        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
        createStackStatus(100L, "303A16 ", inContext);
        StackStatus stackStatus = DomainObjectHandlerTestUtil.getDomainObjectByKey(StackStatus.class, 100L, inContext);
        TestCase.assertNotNull(stackStatus);
        // This status string differs from the men-working test's "XXXMXX". With it, the same
        // completion is expected to report an impediment instead.
        DomainModelTestUtil.update(stackStatus, Collections.singletonMap(StackStatusBizMetafield.STATUS_CHARS, "BXXXXX"), inContext);

      }
    };
    // Runs this test's setup and execute. Its data setup repeats the other tests' apart from the
    // stack status string.
    template.initAndExecute();

  }

  @Test
  public void testCompleteInStackHeightRestrictionStack() {
    // Stack height variant. The stack status is placed on stack 331A04, and the completion goes to
    // 331A04.B rather than the planned 303A16.A.
    System.setProperty("com.talbero.ecn4.equipment.STACK_STATUS_VALIDATION_STACKHEIGHT_SKIP", "false");
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        prepareData(context);
        assertDispatchJob(context);
        assertWarnDriverOnCompleteContainer(context);

        // Switching the stack height skip to true between the two attempts is what the later "No
        // Error" reply is checked against.
        System.setProperty("com.talbero.ecn4.equipment.STACK_STATUS_VALIDATION_STACKHEIGHT_SKIP", "true");
        assertSkipWarning(context);

      }

      private void assertDispatchJob(IEcn4Context inContext) throws Exception {
        String inputMsg1 = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che></message>";
        assertMessageRequestResponseXPath(inputMsg1,
                "/message[@formId='FORM_UNAVAILABLE']",
                inContext);

        String inputMsg2 = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che></message>";
        assertMessageRequestResponseXPath(inputMsg2,
                "/message[@formId='FORM_IDLE']",
                inContext);

        String inputMsg3 = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <joblist fromEQID='TEST0000001' size='1'/>" +
                "  </che></message>";
        assertMessageRequestResponseXPath(inputMsg3,
                "/message[@formId='FORM_JOB_LIST']",
                inContext);

        String inputMsg4 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='720' action='A'>" +
                "    <container EQID='TEST0000001'/>" +
                "  </che></message>";
        assertMessageRequestResponseXPath(inputMsg4,
                "/message[@formId='FORM_DISPATCH']",
                inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
                "//container[@EQID='TEST0000001']",
                inContext);

      }
      private void assertWarnDriverOnCompleteContainer(IEcn4Context inContext) throws Exception{
        String inputMsg5 = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                "  <che CHID='720' action='C'>" +
                "    <container EQID='TEST0000001'>" +
                "      <position PPOS='331A04.B'/>" +
                "    </container>" +
                "   </che></message>";
        // The completion targets 331A04.B in the stack the container came from (origin 331A04.A).
        // The expected warning names a stack height violation at that position.
        assertMessageRequestResponseXPath(inputMsg5,
                "//displayMsg[text()=\"Invalid yard position: stack height violation in 331A04.B\"]",
                inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
                "/message[@formId='FORM_DISPATCH']",
                inContext);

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


      }
      private void assertSkipWarning(IEcn4Context inContext) throws Exception {
        String inputMsg5 = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                "  <che CHID='720' action='C'>" +
                "    <container EQID='TEST0000001'>" +
                "      <position PPOS='331A04.B'/>" +
                "    </container>" +
                "   </che></message>";
        // The same completion to 331A04.B is expected to pass once the stack height skip is on.
        assertMessageRequestResponseXPath(inputMsg5,
                "//displayMsg[text()=\"No Error\"]",
                inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
                "/message[@formId='FORM_JOB_LIST']",
                inContext);
      }

      private void prepareData(IEcn4Context inContext) {
        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
        TestCase.assertNotNull(che);
        final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pool);
        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

        final PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pointOfWork);
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);

        DomainModelTestUtil.createNewCheZone(inContext);

        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);
        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
        // The stack status is created for "331A04 " rather than the move's destination, because in
        // this test the completion goes into stack 331A04.
        createStackStatus(100L, "331A04 ", inContext);
        StackStatus stackStatus = DomainObjectHandlerTestUtil.getDomainObjectByKey(StackStatus.class, 100L, inContext);
        TestCase.assertNotNull(stackStatus);
        // This status string is the stack data the completion to 331A04.B is checked against for
        // the height warning.
        DomainModelTestUtil.update(stackStatus, Collections.singletonMap(StackStatusBizMetafield.STATUS_CHARS, "X1XXXX"), inContext);

      }
    };
    template.initAndExecute();

  }

  @Test
  public void testCompleteInEquipmentLengthRestrictedStack() {
    // Equipment length variant. It creates no stack status, sets the CHE kind to STRAD, and
    // toggles its own skip property.
    System.setProperty("com.talbero.ecn4.equipment.STACK_STATUS_VALIDATION_EQUIPMENT_LENGTH_SKIP", "false");
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        prepareData(context);
        assertDispatchJob(context);
        assertWarnDriverOnCompleteContainer(context);

        System.setProperty("com.talbero.ecn4.equipment.STACK_STATUS_VALIDATION_EQUIPMENT_LENGTH_SKIP", "true");
        assertSkipWarning(context);

      }

      private void assertDispatchJob(IEcn4Context inContext) throws Exception {
        String inputMsg1 = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che></message>";
        assertMessageRequestResponseXPath(inputMsg1,
                "/message[@formId='FORM_UNAVAILABLE']",
                inContext);

        String inputMsg2 = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che></message>";
        assertMessageRequestResponseXPath(inputMsg2,
                "/message[@formId='FORM_IDLE']",
                inContext);

        String inputMsg3 = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <joblist fromEQID='TEST0000001' size='1'/>" +
                "  </che></message>";
        assertMessageRequestResponseXPath(inputMsg3,
                "/message[@formId='FORM_JOB_LIST']",
                inContext);

        String inputMsg4 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='720' action='A'>" +
                "    <container EQID='TEST0000001'/>" +
                "  </che></message>";
        assertMessageRequestResponseXPath(inputMsg4,
                "/message[@formId='FORM_DISPATCH']",
                inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
                "//container[@EQID='TEST0000001']",
                inContext);

      }
      private void assertWarnDriverOnCompleteContainer(IEcn4Context inContext) throws Exception{
        String inputMsg5 = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                "  <che CHID='720' action='C'>" +
                "    <container EQID='TEST0000001'>" +
                "      <position PPOS='310A01.A'/>" +
                "    </container>" +
                "   </che></message>";
        // Unlike the other three tests, this expected text uses capitalised wording and names an
        // equipment length, so it must be matched exactly as written.
        assertMessageRequestResponseXPath(inputMsg5,
                "//displayMsg[text()=\"Invalid Yard Position: Equipment Length 2000 is not allowed in Stack\"]",
                inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
                "/message[@formId='FORM_DISPATCH']",
                inContext);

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


      }
      private void assertSkipWarning(IEcn4Context inContext) throws Exception {
        String inputMsg5 = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                "  <che CHID='720' action='C'>" +
                "    <container EQID='TEST0000001'>" +
                "      <position PPOS='310A01.A'/>" +
                "    </container>" +
                "   </che></message>";
        // With the equipment length skip on, completing to 310A01.A is expected to succeed.
        assertMessageRequestResponseXPath(inputMsg5,
                "//displayMsg[text()=\"No Error\"]",
                inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
                "/message[@formId='FORM_JOB_LIST']",
                inContext);
      }

      private void prepareData(IEcn4Context inContext) {
        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
        // Writes the CHE's private "_cheKind" field by name, storing CheKind.STRAD's ordinal as a
        // long. Renaming the field or reordering CheKind would change this test's setup.
        Ecn4Util.setValue(che, "_cheKind", (long)CheKind.STRAD.ordinal());
        TestCase.assertNotNull(che);
        final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pool);
        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

        final PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pointOfWork);
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);

        DomainModelTestUtil.createNewCheZone(inContext);

        // The move's planned destination is 300A01.A, while the completion messages send 310A01.A.
        // This test creates no stack status.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "300A01.A", inContext);
        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
      }
    };
    template.initAndExecute();
  }

  /**
   * Checks completion back to the move's origin position in two cases: one expected to succeed,
   * one expected to be rejected.
   */
  public void testCompleteToSameFromYardPosition(){
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        // The success case runs first, before this test sets the same-position skip property. It
        // therefore sees whatever value the JVM already holds, which is unset unless set
        // elsewhere.
        validateDefaultSuccessCompletionCase(context);
        validateFailureCompletionCase(context);
      }

      private void validateDefaultSuccessCompletionCase(@NotNull final IEcn4Context inContext) throws Exception{
        // Makes CHE 720 a reach stacker requiring a handler before it gets a work assignment for
        // the first instruction.
        prepareLiftRSChe(inContext, _cheNaturalKey);
        DomainModelTestUtil.createWorkAssignment(_cheNaturalKey,_workInstructionKeyHolder1,inContext);
        // The origin 331A04.C is the same position the completion below sends, which is the
        // situation under test.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", inContext);
        validateCompleteToSamePosition(inContext, "331A04.C","TEST0000001",_cheNaturalKey,true);
      }

      private void validateFailureCompletionCase(@NotNull final IEcn4Context inContext) throws Exception{
        // Setting the same-position skip to false is what makes the origin completion that follows
        // expected to fail.
        System.setProperty("com.talbero.ecn4.equipment.STACK_STATUS_VALIDATOR_SAME_POSITION_COMPLETE_SKIP", "false");
        // Uses CHE 721 with its own container and work instruction, so the first case's state and
        // assignment don't affect this one.
        prepareLiftRSChe(inContext, _cheNaturalKey1);
        DomainModelTestUtil.createWorkAssignment(_cheNaturalKey1,_workInstructionKeyHolder2,inContext);
        // Moves TEST0000002 from 331A01.C. The completion then targets 331A01.C, its origin, not
        // the planned 303A11.A.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A01.C", _workInstructionKeyHolder2, "303A11.A", inContext);
        validateCompleteToSamePosition(inContext, "331A01.C","TEST0000002",_cheNaturalKey1,false);
      }

      // Skips the message round trip. It builds one completion message, places it and the cache
      // context on the CHE's state context, and fires the completion event directly.
      private void validateCompleteToSamePosition(	@NotNull final IEcn4Context inContext, String inPPOS, String inContainerKey, CheNaturalKey inCheNaturalKey , boolean inSuccess) {
        // The CHID attribute comes from the natural key's string form, and EQID and PPOS from the
        // parameters. In both callers PPOS equals the move's from position.
        XmlRdtMessage message = XmlRdtMessage.create("<message type='2630' formId='FORM_DISPATCH' MSID='8'>\n" +
                "  <che CHID='"+ inCheNaturalKey +"' action='C'>\n" +
                "    <container EQID='"+ inContainerKey +"'>\n" +
                "      <position PPOS='"+ inPPOS +"'/>" +
                "    </container>" +
                "   </che>\n" +
                "</message>");
        CompleteStateTransitionEvent completeStateTransitionEvent = new CompleteStateTransitionEvent();
        IXmlRdtManager xmlRdtManager = inContext.getXmlRdtManager();
        // The state machine is fetched per CHE key, so the two cases act on separate machines.
        final StateMachine stateMachine = xmlRdtManager.getStateMachine(inCheNaturalKey);
        final IStateContext stateContext = stateMachine.getStateContext();
        // The event receives only the state context, so the message and cache context reach it
        // through these two request attributes. Both are set before perform.
        stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
        stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, inContext);
        try {
          // "FROM" and "TO" are passed as plain state ids. The only outcome checked is whether
          // perform throws XmlRdtStateTransitionException.
          completeStateTransitionEvent.perform(StateId.get("FROM"), StateId.get("TO"), stateContext);
          // When success is expected, any XmlRdtStateTransitionException fails the test.
          if(!inSuccess)
            TestCase.fail("Invalid position, trying to complete the job to original position");
        } catch (final XmlRdtStateTransitionException se) {
          // In the failure case an exception is the expected path. Its message must carry the
          // exact rejection sentence.
          if(!inSuccess) {
            // The check is containment, not equality, so the exception message may hold extra text
            // around this sentence.
            StackStatusValidatorXmlRdtSaTestSuite.assertContains("Invalid position, trying to complete the job to original position", se.getMessage());
          } else {
            // In the success case any rejection fails the test, and its message is included for
            // diagnosis.
            TestCase.fail("Completion unexpectedly rejected: " + se.getMessage());
          }
        }
      }

      // Turns the given CHE into a reach stacker that requires a handler, by writing private
      // fields by name with enum ordinals stored as longs.
      private void prepareLiftRSChe(@NotNull IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception{
        Che reachStackerChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey,inContext);
        TestCase.assertNotNull(reachStackerChe);
        // The field names "_cheKind" and "_cheOperatingMode" are given as strings, so renaming
        // either field would break this setup.
        Ecn4Util.setValue(reachStackerChe,"_cheKind", (long) CheKind.REACHSTACKER.ordinal());
        Ecn4Util.setValue(reachStackerChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
      }
    };
    // Runs both cases in one cache, success case first, within a single execute.
    template.initAndExecute();
  }
}
