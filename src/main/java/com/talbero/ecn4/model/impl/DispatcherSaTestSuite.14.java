package com.talbero.ecn4.model.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.esb.dbintf.AscDbTestHelper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.AbstractXmlRdtCommandFormIdTest;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.jdbc.core.JdbcTemplate;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = "core")
public class DispatcherSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  private static final ContainerNaturalKey CONTAINER_1_NATURAL_KEY = ContainerNaturalKey.get("TEST0000001");
  private static final ContainerNaturalKey CONTAINER_2_NATURAL_KEY = ContainerNaturalKey.get("TEST0000002");

  /**
   * WORK_INSTRUCTION_KEY_HOLDER_2 and WI_1_KEY_HOLDER hold the same key, so both name one work
   * instruction.
   */
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-1599022048L);
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 = WorkInstructionKeyHolder.get(-203975136L);
  private static final IKeyHolder<WorkInstruction> WI_1_KEY_HOLDER = WorkInstructionKeyHolder.get(-1599022048L);

  private static final CheNaturalKey _cheASCNaturalKey = CheNaturalKey.get("51");

  private static final Logger LOGGER = Logger.getLogger(DispatcherSaTestSuite.class);

  private static JdbcTemplate _db;

  /**
   * This test is disabled. When enabled, it prepares two moves, bypasses the first, then drives
   * CHE 150 through login, availability, job list, dispatch and completion.
   */
  @Test(enabled = false)
  public void notAtestPositionRefinedDispatchBottomContainerBypassed() {
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, SAXException, XpathException {
        final IEcn4Context context = inBootstrap.getContext();

        WorkFlowTestUtil.prepareMove(CONTAINER_1_NATURAL_KEY, "328B01.A", WORK_INSTRUCTION_KEY_HOLDER_2, "321B12.A",
                                     context);
        WorkFlowTestUtil.prepareMove(CONTAINER_2_NATURAL_KEY, "328B02.A", WORK_INSTRUCTION_KEY_HOLDER_3, "321B12.B",
                                     context);

        WorkInstruction workInstructionToBypass = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), context);

        WorkExecution workExecutionToBypass = workInstructionToBypass.getWorkExecution();

        // Bypass is set on the work execution of the instruction that moves container 1. The job
        // list is then requested from TEST0000002, and only container 2 is dispatched and
        // completed.
        DomainModelTestUtil.update(workExecutionToBypass, Collections.singletonMap(
                WorkExecutionBizMetafield.SET_BYPASS, Boolean.TRUE), context);

        doLogin(context);
        doBecomeAvailable(context);
        doJobList(context);
        assertDispatchJob(context);
        assertCompleteJob(context);
      }

      private void doLogin(final IEcn4Context inContext) {
        final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='150'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        sendRequest(inputMsg, inContext);
      }

      private void doBecomeAvailable(final IEcn4Context inContext) {
        final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='150'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        sendRequest(inputMsg, inContext);
      }

      private void doJobList(final IEcn4Context inContext) {
        final String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='150'>" +
                "    <joblist fromEQID='TEST0000002' size='1'/>" +
                "  </che>" +
                "</message>";

        sendRequest(inputMsg, inContext);
      }

      private void assertDispatchJob(final IEcn4Context inContext) throws IOException, SAXException, XpathException {
        {
          final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                  "  <che CHID='150' action='A'>" +
                  "    <container EQID='TEST0000002'/>" +
                  "  </che>" +
                  "</message>";

          assertMessageRequestResponseXPath(
                  inputMsg,
                  "/message[@formId='FORM_DISPATCH']",
                  inContext);

          // This state attribute has to be set after the dispatch response and before the 2609
          // request that follows. The value given here is the slot the final check compares
          // against.
          XmlRdtHelper.setStateRequestAttribute(CHE_150_NK, StateRequestAttributeKey.DECK_ON_DISPATCH_POS_NAME,
                                                "321B12.A", inContext);

          assertMessageRequestResponseXPath(
                  "<message type='2609'  MSID='8'>" + "  <che CHID='150'/>" + "</message>",
                  "//container[@EQID='TEST0000002']",
                  inContext);
        }
      }

      private void assertCompleteJob(final IEcn4Context inContext) throws IOException, SAXException, XpathException {
        final String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                "  <che CHID='150' action='C'>" +
                "    <container EQID='TEST0000002'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_JOB_LIST']", inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" + "  <che CHID='150'/>" + "</message>",
                "//displayMsg[text()=\"No Error\"]",
                inContext);

        // CHE 150 is fetched again after completion so its EC state reflects all the messages
        // sent.
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
        TestCase.assertNotNull(che);

        CheECState ecState = che.getECState();
        // After completion the CHE should be idle in its job step but still in working status.
        TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

        WorkInstruction workInstructionExecuted = DomainObjectHandlerTestUtil
                .getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_3.getKey(), inContext);

        // WORK_INSTRUCTION_KEY_HOLDER_3 was planned for "321B12.B" by prepareMove, but the check
        // expects "321B12.A". That is the deck-on position set for CHE 150 before the 2609 poll in
        // assertDispatchJob, so the two values must change together.
        TestCase.assertEquals(workInstructionExecuted.getLocSlot(), "321B12.A");
      }
    };

    template.initAndExecute();
  }

  /**
   * This test is disabled. When enabled, CHEs 150 and 151 each take one job, with self-complete
   * mode and non-definite moves.
   */
  @Test(enabled = false)
  public void notAtestPositionRefinedDispatchBasedOnArrival() {
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      @SuppressWarnings("unchecked")
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, SAXException, XpathException {
        final IEcn4Context context = inBootstrap.getContext();

        WorkFlowTestUtil.prepareMove(CONTAINER_1_NATURAL_KEY, "328B01.A", WORK_INSTRUCTION_KEY_HOLDER_2, "321B12.A",
                                     context);
        WorkFlowTestUtil.prepareMove(CONTAINER_2_NATURAL_KEY, "328B02.A", WORK_INSTRUCTION_KEY_HOLDER_3, "321B12.B",
                                     context);

        CheNaturalKey[] cheNaturalKeys = new CheNaturalKey[]{CHE_150_NK, CHE_151_NK};

        // Both CHEs must exist, since assertNotNull fails the test before the mode is set.
        for (CheNaturalKey cheNaturalKey : cheNaturalKeys) {
          Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, context);

          TestCase.assertNotNull(che);

          // The field is written by name, so renaming "_cheOperatingMode" breaks this silently at
          // run time. The enum ordinal is stored as a long, so reordering CheOperatingMode changes
          // the stored mode.
          Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.SELF_COMPLETE.ordinal());
        }

        List<IKeyHolder<WorkInstruction>> wiKeyHolders = Arrays.asList(WORK_INSTRUCTION_KEY_HOLDER_2, WORK_INSTRUCTION_KEY_HOLDER_3);

        // Each work instruction must exist before its flag is changed.
        for (IKeyHolder<WorkInstruction> workInstructionIKeyHolder : wiKeyHolders) {
          WorkInstruction wi = DomainObjectHandlerTestUtil
                  .getDomainObjectByKey(WorkInstruction.class, workInstructionIKeyHolder.getKey(), context);

          TestCase.assertNotNull(wi);

          // Both work instructions are marked as not definite before any CHE logs in, so the later
          // dispatch runs against that state.
          Ecn4Util.setValue(wi, "_isDefiniteMove", false);
        }

        doLogin(context);
        doBecomeAvailable(context);
        doJobList(context);
        assertDispatchJob(context);
        assertCompleteJob(context);
      }

      private void doLogin(final IEcn4Context inContext) {
        // Login CHE 150
        final String inputMsg1 = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='150'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        sendRequest(inputMsg1, inContext);

        // Login CHE 151
        final String inputMsg2 = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='151'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        sendRequest(inputMsg2, inContext);
      }

      private void doBecomeAvailable(final IEcn4Context inContext) {
        // Make CHE 150 available
        final String inputMsg1 = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='150'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        sendRequest(inputMsg1, inContext);

        // Make CHE 151 available
        final String inputMsg2 = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='151'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        sendRequest(inputMsg2, inContext);
      }

      private void doJobList(final IEcn4Context inContext) {
        // Do job list CHE 150
        final String inputMsg1 = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='150'>" +
                "    <joblist fromEQID='TEST0000001' size='1'/>" +
                "  </che>" +
                "</message>";
        sendRequest(inputMsg1, inContext);

        // Do job list CHE 151
        final String inputMsg2 = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='151'>" +
                "    <joblist fromEQID='TEST0000002' size='1'/>" +
                "  </che>" +
                "</message>";
        sendRequest(inputMsg2, inContext);
      }

      private void assertDispatchJob(final IEcn4Context inContext) throws IOException, SAXException, XpathException {

        // Dispatch CHE 151 first, then CHE 150
        {
          // Select the job from the job list on CHE 151
          final String inputMsg2 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                  "  <che CHID='151' action='A'>" +
                  "    <container EQID='TEST0000002'/>" +
                  "  </che>" +
                  "</message>";

          assertMessageRequestResponseXPath(
                  inputMsg2,
                  "/message[@formId='FORM_DISPATCH']",
                  inContext);

          // Same ordering rule as for CHE 150: set the deck-on position before the 2609 poll for
          // CHE 151.
          XmlRdtHelper.setStateRequestAttribute(CHE_151_NK, StateRequestAttributeKey.DECK_ON_DISPATCH_POS_NAME,
                                                "321B12.A", inContext);

          assertMessageRequestResponseXPath(
                  "<message type='2609'  MSID='8'>" + "  <che CHID='151'/>" + "</message>",
                  "//container[@EQID='TEST0000002']",
                  inContext);
        }

        {
          final String inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                  "  <che CHID='150' action='A'>" +
                  "    <container EQID='TEST0000001'/>" +
                  "  </che>" +
                  "</message>";

          assertMessageRequestResponseXPath(
                  inputMsg1,
                  "/message[@formId='FORM_DISPATCH']",
                  inContext);

          XmlRdtHelper.setStateRequestAttribute(CHE_150_NK, StateRequestAttributeKey.DECK_ON_DISPATCH_POS_NAME,
                                                "321B12.B", inContext);

          assertMessageRequestResponseXPath(
                  "<message type='2609'  MSID='8'>" + "  <che CHID='150'/>" + "</message>",
                  "//container[@EQID='TEST0000001']",
                  inContext);
        }
      }


      private void assertCompleteJob(final IEcn4Context inContext) throws IOException, SAXException, XpathException {

        // Complete the job on CHE 151
        final String inputMsg2 = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                "  <che CHID='151' action='C'>" +
                "    <container EQID='TEST0000002'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg2,
                "/message[@formId='FORM_JOB_LIST']", inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" + "  <che CHID='151'/>" + "</message>",
                "//displayMsg[text()=\"No Error\"]",
                inContext);

        final String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                "  <che CHID='150' action='C'>" +
                "    <container EQID='TEST0000001'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_JOB_LIST']", inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" + "  <che CHID='150'/>" + "</message>",
                "//displayMsg[text()=\"No Error\"]",
                inContext);

        WorkInstruction workExecutionCompleted1 = DomainObjectHandlerTestUtil
                .getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
        WorkInstruction workExecutionCompleted2 = DomainObjectHandlerTestUtil
                .getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_3.getKey(), inContext);

        // These checks expect each work instruction to keep the slot given in prepareMove. During
        // dispatch, CHE 151 (container 2) was given "321B12.A" and CHE 150 (container 1) was given
        // "321B12.B", so the expected slots do not follow those deck-on positions.
        TestCase.assertEquals(workExecutionCompleted1.getLocSlot(), "321B12.A");
        TestCase.assertEquals(workExecutionCompleted2.getLocSlot(), "321B12.B");
      }
    };

    template.initAndExecute();
  }

  /**
   * <p><b>Description:</b><br/>
   * Helper method to prepare a che for test usage.
   * </p>
   * @param inContext  IEcn4Context
   * @param inCheKey   String
   * @param inCheMaxHeight  long
   * @param inCheKind  CheKind
   * @return Che
   */
  @SuppressWarnings("unchecked")
  private Che prepareChe(IEcn4Context inContext, String inCheKey, long inCheMaxHeight, CheKind inCheKind) {
    final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheKey),
                                                                            inContext);
    assertNotNull(che);
    // Kind is stored by ordinal as a long, so the stored value depends on the declaration order in
    // CheKind.
    Ecn4Util.setValue(che, "_cheKind", (long) inCheKind.ordinal());
    Ecn4Util.setValue(che, "_maximumHeight", inCheMaxHeight);
    // Status is set directly on the EC state rather than through a login message.
    che.getECState().setCheStatusEnum(CheStatus.WORKING);
    return che;
  }

  /**
   * <p><b>Description:</b><br/>
   * Helper method to prepare a load work instruction.  Sets the original from qualifier to community,
   * the location type to vessel and the move kind to load.
   * </p>
   * @param inWorkInstructionIKeyHolder  IKeyHolder
   * @param inLane  long
   * @param inTier  long
   * @param inFetchCheName  String
   * @param inContext  IEcn4Context
   */
  @SuppressWarnings("unchecked")
  private void prepareLoadWorkInstruction(@NotNull IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder,
                                          long inLane,
                                          long inTier,
                                          String inFetchCheName,
                                          @NotNull IEcn4Context inContext) {
    final Che fetchChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inFetchCheName),
                                                                                 inContext);
    assertNotNull(fetchChe);

    WorkInstruction workInstruction = DomainObjectHandlerTestUtil
            .getDomainObjectByKey(WorkInstruction.class, inWorkInstructionIKeyHolder.getKey(), inContext);
    assertNotNull(workInstruction);
    // The community location type is stored as its string form, while _locType below takes the
    // constant itself.
    Ecn4Util.setValue(workInstruction, "_originalFromQual", AbstractXpsYardBin.LOC_TYPE_COMMUNITY.toString());
    Ecn4Util.setValue(workInstruction, "_locType", AbstractXpsYardBin.LOC_TYPE_VESSEL);

    // The move kind goes through DomainModelTestUtil.update as a string, unlike the two fields
    // above, which are written by reflection.
    DomainModelTestUtil.update(workInstruction, Collections.singletonMap(
            WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.LOAD.toString()), inContext);
  }


  /**
   * This helper is private and is not called from this class.
   */
  private void handleASCDispatchToSet(IEcn4Context inContext) throws InterruptedException, Ecn4Exception {

    // The returned handler is not kept here; batchUpdate fetches it again.
    AscDbTestHelper.getDbHandler();

    Che cheAsc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheASCNaturalKey, inContext);

    assertNotNull(cheAsc);
    // This moves the row for che_id 'ASC051' into an automatic, working state waiting for
    // instruction, then sleeps 5 seconds before dispatch.
    batchUpdate(new String[]
            {"update status " +
                    "set online_status = 'AUTO', work_status = 'WORKING', sequence_status = 'WAITING FOR INSTRUCTION', " +
                    "UPDATED = CURRENT_TIMESTAMP " +
                    "where che_id = 'ASC051'"
            },
            5, LOGGER);

    Dispatcher dispatcher = new Dispatcher(inContext);
    List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<IKeyHolder<WorkInstruction>>();
    keyHolders.add(WI_1_KEY_HOLDER);

    // The same location string, with its trailing space, is passed twice. The call receives a
    // single key holder that shares its key with WORK_INSTRUCTION_KEY_HOLDER_2.
    dispatcher.dispatchWorkInstructions(cheAsc.getNaturalKey(), false, keyHolders, null, CheMovePurpose.Unknown, "L27A01 ", "L27A01 ");
    // A fixed 10 second wait follows the dispatch call, which lengthens every caller by that
    // amount.
    TimeUnit.SECONDS.sleep(10);
  }


  /**
   * Executes the statements as a batch.  If a logger is provided and info
   * logging is enabled, each statement is logged.
   * @param inSQLStatements statements to execute as a batch
   * @param inSleepTime is the time in seconds to sleep after executing
   * @param inLogger optional logger for the executed statements
   * @return number of rows impacted for each statement (same order as input array)
   */
  protected int[] batchUpdate(@NotNull String[] inSQLStatements, int inSleepTime, @Nullable Logger inLogger) throws InterruptedException {

    // The static _db is reassigned on every call, so it always refers to the handler from the
    // latest batch.
    _db =  AscDbTestHelper.getDbHandler();
    // The statements run before anything is logged. If the batch throws, the exception propagates,
    // nothing is logged and there is no sleep.
    int[] retval = _db.batchUpdate(inSQLStatements);
    // Statements are logged only when a logger is given and INFO is enabled; a null logger skips
    // logging.
    if (inLogger != null && inLogger.isInfoEnabled()) {
      for (String sql : inSQLStatements) {
        inLogger.info(sql);
      }
    }

    // The sleep follows every batch. A zero or negative time returns at once.
    TimeUnit.SECONDS.sleep(inSleepTime);

    return retval;
  }
}
