package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class StraddleWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

  private static final Logger LOGGER = Logger.getLogger(StraddleWorkFlowXmlRdtCommandFormIdSaTestSuite.class);

  @Test
  public void testStraddleWorkFlowRehandleAvoidSteppingTooFast() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
    {
      private long _lastUpdateTime;

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        // Reset on each run so the first logged difference is measured from zero, not from a value
        // left by an earlier execution.
        _lastUpdateTime = 0;
        IEcn4Context context = inBootstrap.getContext();
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);
        createContainer4(context);
        enableJobStepStateTransitionDelay(context);
        logTimeOfLastUpdate("720", context);
        doLogin(context);
        logTimeOfLastUpdate("720", context);
        doBecomeAvailable(context);
        logTimeOfLastUpdate("720", context);
        assertReceiveJob(context);
        logTimeOfLastUpdate("720", context);
        assertPositionUpdateTooQuickly(context);
        logTimeOfLastUpdate("720", context);

        // Without this pause the second drop request would hit the same transition delay and be
        // rejected again instead of advancing to the rehandle form.
        waitBeforeTransitioning();

        assertDropContainerWithEnoughDelay(context);

        logTimeOfLastUpdate("720", context);
      }

      // Logs the last job step transition time for the given CHE and its difference from the
      // previous logged value; only has an effect when debug logging is enabled.
      private void logTimeOfLastUpdate(String inCheID, final IEcn4Context inContext) {
        long lastJobStepChangeTime = Ecn4Util.toPrimitive(
          (Long) XmlRdtHelper.getStateAttribute(
            CheNaturalKey.get(inCheID),
            StateAttributeKey.LAST_JOB_STEP_STATE_TRANSITION_TIME, inContext),
          0L);

        // A zero time means the state attribute was absent, since toPrimitive falls back to 0L;
        // the difference logged below is then measured from zero rather than from a real earlier
        // transition.
        if (0 == lastJobStepChangeTime && LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("\n** Last job step transition time for %s is 0", inCheID));
        }

        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("\n** time of last update %s diff from Previous %s\n",
            EcOperations.SIMPLE_LOGGING_TIME_FORMAT.format(lastJobStepChangeTime),
            EcOperations.SIMPLE_LOGGING_TIME_FORMAT.format(lastJobStepChangeTime - _lastUpdateTime)));
        }
        // Kept so the next call can log the gap between successive job step transitions, which
        // shows whether the delay was respected.
        _lastUpdateTime = lastJobStepChangeTime;
      }

      // Creates a second container in slot 331A04.B next to the moved container in 331A04.A; the
      // drop at the end is expected to lead to FORM_AUTO_REHANDLE, which depends on this neighbour
      // being present.
      private void createContainer4(IEcn4Context inContext) {
        // The same value 9998 is used for the position key and the container key, and the
        // container points back to it through CONTAINER_POSITION_GKEY, so the two must stay equal.
        DomainModelTestUtil.createNewContainerPosition(inContext, 9998L,
          Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, "331A04.B"));

        Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
        values.put(ContainerArgoBizMetafield.EQUIPMENT_ID, "TEST0000004");
        values.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 9998L);

        DomainModelTestUtil.createNewContainer(inContext, 9998L, values);
      }

      private void enableJobStepStateTransitionDelay(final IEcn4Context inContext) {
        // Turns the job step transition delay on for the whole JVM; without it both drop requests
        // would advance and the "Advancing to quickly" assertion would fail.
        System.setProperty("com.talbero.ecn4.xmlrdt.JOBSTEP_FORM_TRANSITION_DELAY_ENABLED", Boolean.TRUE.toString());
        // Sets the job step transition delay parameter to 3; the early request in
        // assertPositionUpdateTooQuickly expects the reply to say 2 more seconds must pass, so
        // that text depends on this value and on how fast the preceding steps run.
        DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.CHE_F1_D.getLiteral(), Integer.toString(3) );
      }

      private void doLogin(IEcn4Context inContext) throws Exception {
        String inputMsg =
          "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";
        sendRequest(inputMsg, inContext);
      }

      private void doBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg =
          "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
            "  </che>" +
            "</message>";
        sendRequest(inputMsg, inContext);
      }

      // Dispatches the prepared work instruction to CHE 720 and checks that the CHE is sent to
      // FORM_EMPTY_TO_ORIGIN while the move is still PLANNED.
      private void assertReceiveJob(IEcn4Context inContext) throws Exception {
        String cheID = "720";
        DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
        dispatchRequestProcessor.dispatch(
          CheNaturalKey.get(cheID),
          Arrays.asList(_workInstructionKeyHolder1), null);

        assertBroadcastMessageReceived(CheNaturalKey.get(cheID), StateId.get("FORM_EMPTY_TO_ORIGIN"), inContext);

        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);

        WorkExecution workExecution = workInstruction.getWorkExecution();
        WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
        TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, moveStage);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
      }

      // Sends the same drop request as assertDropContainerWithEnoughDelay, but before the delay
      // has passed, and expects it to be rejected.
      private void assertPositionUpdateTooQuickly(IEcn4Context inContext) throws Exception {
        // Ensure that we don't advance the jobstep too quickly.
        String inputMsg =
          "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
            "  <che CHID='720' action='B'>" +
            "    <position PPOS='331A'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()='Advancing to quickly. Must wait 2 more seconds']", inContext);
        // Ensure we're still on the same screen, as we should be.
        assertMessageRequestResponseXPath(
          "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>",
          "/message[@formId = 'FORM_EMPTY_TO_ORIGIN']", inContext);
      }

      private void assertDropContainerWithEnoughDelay(IEcn4Context inContext) throws Exception {
        // Enough time has passed, so the jobstep is allowed to advance now.
        String inputMsg =
          "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                  "  <che CHID='720' action='B'>" +
                  "    <position PPOS='331A'/>" +
                  "  </che>" +
                  "</message>";
        assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()='No Error']", inContext);
        // Ensure we've moved on to the rehandle screen.
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                "/message[@formId = 'FORM_AUTO_REHANDLE']", inContext);
      }
    };
    // The whole flow runs inside the CacheTemplate, so every step shares the same bootstrap
    // context and its in-memory state.
    template.initAndExecute();
  }

}
