/*
 * Tests that a PromoteJob request for a truck licence leaves the default work instruction promoter
 * with no promoted work instructions for CHE 725. Each test builds a cache from the default test
 * configuration and rewrites the move kind and gate truck licence of every existing work
 * instruction inside a write action. It then makes CHE 725 an RMG in pool K31 and sends it login
 * and availability form messages through a fresh XmlRdtRequestProcessor. Finally it puts the
 * PromoteJob message and the context on the CHE's state machine context, calls
 * PromoteJobTransitionEvent.perform directly, and reads back the promoted list through a read
 * action.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.extensions.api.IExtensionManager;
import com.talbero.ecn4.mapper.api.IWorkInstructionMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.model.api.IWorkInstructionPromoter;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessage;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtRequestProcessor;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachine;
import com.talbero.xpscache.CheBizMetafield;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import junit.framework.TestCase;

import org.intellij.lang.annotations.Language;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.testng.annotations.Test;

public final class PromoteJobTransitionEventSaTestSuite extends Ecn4TestCase {

  private static final AtomicInteger WORK_INSTRUCTION_KEY = new AtomicInteger(1);

  /**
   * The two licences differ, so a request naming one licence does not match work instructions
   * stamped with the other.
   */
  private static final String RECEIVAL_TRUCK_LICENSE = "trk123ABC";
  private static final String DELIVERY_TRUCK_LICENSE = "trk123DEF";

  private static final int WORK_INSTRUCTION_COUNT = 1000;

  /**
   * Key of the one CHE that every test prepares and queries; it has to agree with the CHID='725'
   * written into each PromoteJob message.
   */
  protected static final CheNaturalKey CHE_725_NK = CheNaturalKey.get("725");

  /**
   * Mixes move kinds across the work instructions, all stamped with the receival licence, and
   * expects nothing to be promoted.
   */
  @Test
  public void testJobListPromotionWithReceivalsAndDeliveries() {
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        final IEcn4Context context = inBootstrap.getContext();
        // Work instructions are rewritten before the CHE is prepared, and the helper also points
        // CHE 725 at a point of work taken from the work instruction queues.
        createReceivalAndDeliveryWorkInstructions(RECEIVAL_TRUCK_LICENSE, context);
        prepareLiftRmgChe725(context);
        final IXmlRdtManager xmlRdtManager = context.getXmlRdtManager();
        final CheNaturalKey cheNaturalKey = CHE_725_NK;
        final StateMachine stateMachine = xmlRdtManager.getStateMachine(cheNaturalKey);
        TestCase.assertNotNull("did not find state machine for che...", stateMachine);
        final IStateContext stateContext = stateMachine.getStateContext();
        // Type 2535 request whose TRKL names the same licence that was stamped on the work
        // instructions, so the promotion looks up exactly those instructions.
        final XmlRdtMessage message =
                XmlRdtMessage.create("<message type='2535' MSID='1'>\n" +
                        "  <che CHID='725' action='PromoteJob'>\n" +
                        "    <truck TRKL='" + RECEIVAL_TRUCK_LICENSE + "'/>\n" +
                        "  </che>\n" +
                        "</message>");
        // perform receives only two state ids and the state context, so the request message and
        // the IEcn4Context are handed to it as request attributes before the call.
        stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
        stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, context);
        final PromoteJobTransitionEvent promoteJobTransitionEvent = new PromoteJobTransitionEvent();
        TestCase.assertNotNull(promoteJobTransitionEvent);
        // The transition is invoked directly with the state ids FROM and TO rather than driven
        // through the state machine.
        promoteJobTransitionEvent.perform(StateId.get("FROM"), StateId.get("TO"), stateContext);
        final IExtensionManager<IWorkInstructionPromoter> workInstructionPromoterManager =
                context.getExtensionManagerRegistry().getWorkInstructionPromoterManager();
        final IWorkInstructionPromoter promoter = workInstructionPromoterManager.getDefault(context);
        TestCase.assertNotNull(promoter);
        // The CHE is read again after perform, so the promoter is queried with the state that
        // exists after the transition.
        final Che che = lookupChe(cheNaturalKey, context);
        TestCase.assertNotNull(che);
        final Collection<Long> workInstructions = promoter.getPromotedWorkInstructions(che);
        TestCase.assertNotNull(workInstructions);
        // No work instructions are expected to be promoted
        TestCase.assertEquals("Did not find promoted work instruction", 0, workInstructions.size());
      }
    };
    template.initAndExecute();
  }

  /**
   * Every work instruction becomes a DLVR move with the delivery licence, and the request names
   * that licence; zero promotions are still expected.
   */
  @Test
  public void testJobListPromotionWithOnlyTruckDeliveries() {
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        final IEcn4Context context = inBootstrap.getContext();
        createWorkInstructions(DELIVERY_TRUCK_LICENSE, context, "DLVR");
        prepareLiftRmgChe725(context);
        final IXmlRdtManager xmlRdtManager = context.getXmlRdtManager();
        final CheNaturalKey cheNaturalKey = CHE_725_NK;
        final StateMachine stateMachine = xmlRdtManager.getStateMachine(cheNaturalKey);
        TestCase.assertNotNull("did not find state machine for che...", stateMachine);
        final IStateContext stateContext = stateMachine.getStateContext();
        final XmlRdtMessage message =
                XmlRdtMessage.create("<message type='2535' MSID='1'>\n" +
                        "  <che CHID='725' action='PromoteJob'>\n" +
                        "    <truck TRKL='" + DELIVERY_TRUCK_LICENSE + "'/>\n" +
                        "  </che>\n" +
                        "</message>");
        stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
        stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, context);
        final PromoteJobTransitionEvent promoteJobTransitionEvent = new PromoteJobTransitionEvent();
        TestCase.assertNotNull(promoteJobTransitionEvent);
        promoteJobTransitionEvent.perform(StateId.get("FROM"), StateId.get("TO"), stateContext);
        final IExtensionManager<IWorkInstructionPromoter> workInstructionPromoterManager =
                context.getExtensionManagerRegistry().getWorkInstructionPromoterManager();
        final IWorkInstructionPromoter promoter = workInstructionPromoterManager.getDefault(context);
        TestCase.assertNotNull(promoter);
        final Che che = lookupChe(cheNaturalKey, context);
        TestCase.assertNotNull(che);
        final Collection<Long> workInstructions = promoter.getPromotedWorkInstructions(che);
        TestCase.assertNotNull(workInstructions);
        // No work instructions are expected to be promoted
        TestCase.assertEquals("Did not find promoted work instruction", 0, workInstructions.size());
      }
    };
    template.initAndExecute();
  }

  /**
   * Every work instruction becomes a RECV move with the receival licence, and the request names
   * that licence; zero promotions are expected here as well.
   */
  @Test
  public void testJobListPromotionWithOnlyTruckReceivals() {
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        final IEcn4Context context = inBootstrap.getContext();
        createWorkInstructions(RECEIVAL_TRUCK_LICENSE, context, "RECV");
        prepareLiftRmgChe725(context);
        final IXmlRdtManager xmlRdtManager = context.getXmlRdtManager();
        final CheNaturalKey cheNaturalKey = CHE_725_NK;
        final StateMachine stateMachine = xmlRdtManager.getStateMachine(cheNaturalKey);
        TestCase.assertNotNull("did not find state machine for che...", stateMachine);
        final IStateContext stateContext = stateMachine.getStateContext();
        final XmlRdtMessage message =
                XmlRdtMessage.create("<message type='2535' MSID='1'>\n" +
                        "  <che CHID='725' action='PromoteJob'>\n" +
                        "    <truck TRKL='" + RECEIVAL_TRUCK_LICENSE + "'/>\n" +
                        "  </che>\n" +
                        "</message>");
        stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
        stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, context);
        final PromoteJobTransitionEvent promoteJobTransitionEvent = new PromoteJobTransitionEvent();
        TestCase.assertNotNull(promoteJobTransitionEvent);
        promoteJobTransitionEvent.perform(StateId.get("FROM"), StateId.get("TO"), stateContext);
        final IExtensionManager<IWorkInstructionPromoter> workInstructionPromoterManager =
                context.getExtensionManagerRegistry().getWorkInstructionPromoterManager();
        final IWorkInstructionPromoter promoter = workInstructionPromoterManager.getDefault(context);
        TestCase.assertNotNull(promoter);
        final Che che = lookupChe(cheNaturalKey, context);
        TestCase.assertNotNull(che);
        final Collection<Long> workInstructions = promoter.getPromotedWorkInstructions(che);
        TestCase.assertNotNull(workInstructions);
        // No work instructions are expected to be promoted
        TestCase.assertEquals("Did not find promoted work instruction", 0, workInstructions.size());
      }
    };
    template.initAndExecute();
  }

  /**
   * Puts CHE 725 into the shape the promotion tests need: kind, operating mode and pool first,
   * then login, then availability. Each step asserts on its inputs, so a default configuration
   * without CHE 725 or pool K31 fails here, not inside the transition.
   */
  private void prepareLiftRmgChe725(final IEcn4Context inContext) {
    final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_725_NK, inContext);
    assertNotNull(liftChe);
    // prepare the rmg to be the right spec
    Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
    Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
    final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("K31"), inContext);
    assertNotNull(pool);
    // The pool is linked by its key through a single POOL metafield update. The login message
    // below still names pool UNASSIGNED.
    DomainModelTestUtil.update(liftChe, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
    // log in and become available!
    loginRMG(inContext, liftChe.getShortName());
    becomeAvailableRMG(inContext, liftChe.getShortName());
  }

  private void loginRMG(final IEcn4Context inContext, final String inCheId) {
    loginEquipment(inCheId, inContext);
  }

  /**
   * Returns the document of the response tree; processRequest has already asserted that the tree
   * itself is not null.
   */
  @Nullable
  protected Document sendRequest(
          @NotNull final String inInputMsg,
          @NotNull final IEcn4Context inContext) {
    @NotNull final XmlTree xmlTree = processRequest(inInputMsg, inContext);
    final Document outputMessage = xmlTree.getTreeDocument();
    return outputMessage;
  }

  @NotNull
  protected XmlTree processRequest(@Language("XML") @NotNull final String inInputMsg, @NotNull final IEcn4Context inContext) {
    // A new processor is built for every request, so no processor state is shared between the
    // login and availability messages.
    final XmlRdtRequestProcessor xmlRdtRequestProcessor = new XmlRdtRequestProcessor(true, inContext);
    final XmlTree outputXmlTree = xmlRdtRequestProcessor.handleMessage(inInputMsg);
    assertNotNull(outputXmlTree);
    return outputXmlTree;
  }

  /**
   * Sends a type 2632 FORM_LOGIN message with AVAL='L' and LOGN 1234 for the given CHE id, and
   * asserts that a response document came back.
   */
  private void loginEquipment(@NotNull final String inEqid, @NotNull final IEcn4Context inContext) {
    String inputMsg =
            "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                    "  <che CHID='" + inEqid + "'>" +
                    "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                    "      <pool name='UNASSIGNED'/>" +
                    "    </user>" +
                    "  </che>" +
                    "</message>";
    final Document outputMessage = sendRequest(inputMsg, inContext);
    assertNotNull(outputMessage);
  }

  /**
   * Sends the same envelope as loginEquipment but with formId FORM_UNAVAILABLE and AVAL='A'. It
   * expects a response document and checks nothing more in it.
   */
  private void becomeAvailableRMG(final IEcn4Context inContext, final String inCheId) {
    String inputMsg =
            "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                    "  <che CHID='" + inCheId + "'>" +
                    "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                    "      <pool name='UNASSIGNED'/>" +
                    "    </user>" +
                    "  </che>" +
                    "</message>";
    final Document outputMessage = sendRequest(inputMsg, inContext);
    assertNotNull(outputMessage);
  }

  /**
   * Reads the CHE inside a read action and returns its replicate rather than the handler's object.
   * Null comes back when no CHE has the key.
   */
  @Nullable
  private static Che lookupChe(
          @Nullable final CheNaturalKey inCheNaturalKey,
          @NotNull final IEcn4Context inContext) {
    final AbstractReadAction<Che> readAction = new AbstractReadAction<Che>(inContext) {
      @Override
      protected void run(final ActionResult<Che> inResult) {
        final CheHandler cheHandler = new CheHandler(inContext);
        final Che che = cheHandler.getCheByNaturalKey(inCheNaturalKey);
        // Replicate it if we can still find it
        final Che replicatedChe = che != null ? (Che) che.replicate(0) : null;
        inResult.setResultValue(replicatedChe);
      }
    };
    final ActionResult<Che> result = readAction.execute();
    final Che che = result.getResultValue();
    return che;
  }

  /**
   * Walks every work instruction the mapper holds, using a counter that is 1 for the first item.
   * Even positions get DSCH; odd positions take the ternary, and for i = 1, i & 1 is 1, so the
   * first instruction gets DLVR. Every instruction is stamped with the given licence and added
   * back to the mapper.
   */
  private static void createReceivalAndDeliveryWorkInstructions(@NotNull final String inTruckLicense, @NotNull final IEcn4Context inContext) {
    final AbstractAction<Void> loadWorkInstructionAction = new AbstractWriteAction<Void>(inContext) {
      @Override
      protected void run(final ActionResult<Void> inResult) {
        final IWorkInstructionMapper workInstructionMapper = inContext.getWorkInstructionMapper();
        int i = 0;
        for (final WorkInstruction workInstruction : workInstructionMapper.getAll()) {
          i++;
          workInstructionMapper.getAll().indexOf(workInstruction);
          if (i % 2 == 0) {
            Ecn4Util.setValue(workInstruction, "_moveKind", "DSCH");
          } else {
            final String moveKindString = (i & 1) != 0 ? "DLVR" : "RECV";
            Ecn4Util.setValue(workInstruction, "_moveKind", moveKindString);
          }
          Ecn4Util.setValue(workInstruction, "_gateTruckLicense", inTruckLicense);
          // The CHE is fetched on every pass and its _powRef and _pow are overwritten, so after
          // the loop they hold the point of work of the last instruction's queue.
          final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_725_NK, inContext);
          TestCase.assertNotNull(liftChe);
          final PointOfWork pointOfWork = workInstruction.getQueue().getCurrentPointOfWork(inContext);
          TestCase.assertNotNull(pointOfWork);
          Ecn4Util.setValue(liftChe, "_powRef", pointOfWork);
          Ecn4Util.setValue(liftChe, "_pow", pointOfWork.getKey());
          // The changed instruction is handed back to the mapper with Updater.ECN4 so the new move
          // kind and licence are stored.
          workInstructionMapper.add(workInstruction, Updater.ECN4);
        }
      }
    };
    // execute runs the write action, and throwExceptionIfExists raises any exception held in the
    // result, so a failed setup stops the test here.
    final ActionResult<Void> loadWorkInstructionResult = loadWorkInstructionAction.execute();
    loadWorkInstructionResult.throwExceptionIfExists();
  }

  /**
   * Same loop as createReceivalAndDeliveryWorkInstructions, but every work instruction gets the
   * one move kind passed in, with no alternation.
   */
  private static void createWorkInstructions(@NotNull final String inTruckLicense, @NotNull final IEcn4Context inContext, @NotNull final String inMoveKind) {
    final AbstractAction<Void> loadWorkInstructionAction = new AbstractWriteAction<Void>(inContext) {
      @Override
      protected void run(final ActionResult<Void> inResult) {
        final IWorkInstructionMapper workInstructionMapper = inContext.getWorkInstructionMapper();
        for (final WorkInstruction workInstruction : workInstructionMapper.getAll()) {
          Ecn4Util.setValue(workInstruction, "_moveKind", inMoveKind);
          Ecn4Util.setValue(workInstruction, "_gateTruckLicense", inTruckLicense);
          final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_725_NK, inContext);
          TestCase.assertNotNull(liftChe);
          final PointOfWork pointOfWork = workInstruction.getQueue().getCurrentPointOfWork(inContext);
          TestCase.assertNotNull(pointOfWork);
          Ecn4Util.setValue(liftChe, "_powRef", pointOfWork);
          Ecn4Util.setValue(liftChe, "_pow", pointOfWork.getKey());
          workInstructionMapper.add(workInstruction, Updater.ECN4);
        }
      }
    };
    final ActionResult<Void> loadWorkInstructionResult = loadWorkInstructionAction.execute();
    loadWorkInstructionResult.throwExceptionIfExists();
  }

}
