/*
 * Tests, through the XML RDT message path, whether an idle CHE is moved to the LOGGED_OUT job
 * step. Each test builds a CacheTemplate whose bootstrap, from getTestBootstrap, starts the CHE
 * log-out task and sets a per-kind inactivity threshold as a system property. Its execute readies
 * a CHE by setting its kind and mode, logging it in and making it available, which leaves it
 * WORKING. Some tests then drive CHE 720 through the job list, promotion or dispatch forms before
 * polling its EC state with checkCheLogOut. Tests that expect no log-out pass when the poll ends
 * without seeing LOGGED_OUT.
 */
package com.talbero.ecn4.gc;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestBootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.ICheECStateMapper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.VisitState;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.ecn4.xmlrdt.impl.AbstractXmlRdtCommandFormIdTest;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;
import junit.framework.TestCase;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Each test method builds its own CacheTemplate and runs it with initAndExecute, so all of its
 * checks happen inside that template's execute.
 */
public final class CheLogOutTaskSaTestSuite extends AbstractXmlRdtCommandFormIdTest {


  /**
   * createChe readies the CHE as a TRUCK, and then its kind is switched to ASC. ASC is not in
   * ALLOWED_CHE_KINDS, so the bootstrap sets no threshold property for it, and the default 4000 ms
   * poll must not see LOGGED_OUT.
   */
  @Test
  public void testCheIsInECN4IgnoreListShouldNotLogOut() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected Ecn4Bootstrap createBootStrap() {
        return getTestBootstrap(this);
      }

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();

        final Che che = createChe(context, "720");
        TestCase.assertNotNull(che);

        //set CHE kind to ASC
        Ecn4Util.setValue(che, "_cheKind", (long) CheKind.ASC.ordinal());
        // Reading the enum back confirms that the raw ordinal written above maps to ASC.
        TestCase.assertEquals(CheKind.ASC, che.getCheKindEnum());

        CheECState ecState = che.getECState();
        //ASC should not be logged out
        TestCase.assertFalse(checkCheLogOut(ecState));
      }
    };

    template.initAndExecute();
  }


  /**
   * CHE 720 is readied as a SELF_COMPLETE STRAD and then forced to UNAVAILABLE. Even with the 3
   * second threshold, a 4000 ms poll must not see LOGGED_OUT for this non-working CHE.
   */
  @Test
  public void testCheIsNotWorkingStateShouldNotLogOut() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected Ecn4Bootstrap createBootStrap() {
        return getTestBootstrap(this);
      }

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        final Che che = createChe(context, "720", CheKind.STRAD, CheOperatingMode.SELF_COMPLETE);
        TestCase.assertNotNull(che);

        // updateEcState writes the UNAVAILABLE status inside a write action and passes it to the
        // EC state mapper's update, rather than only changing the in-memory object.
        CheECState ecState = updateEcState(context, che, CheStatusUpdateCriteria.CHE_STATUS);
        TestCase.assertFalse(checkCheLogOut(ecState));
      }
    };

    template.initAndExecute();
  }

  /**
   * In this job-list scenario, prepareData runs and the CHE logs in and becomes available. It then
   * lists its one job, promotes it and reopens the job list, staying IDLE and WORKING throughout,
   * and it is expected to reach LOGGED_OUT within 5000 ms. TestNG skips this method while enabled
   * is false.
   */
  @SuppressWarnings("ConstantConditions")
  @Test (enabled = false)
  public void testCheIsInFormJobListShouldLoggedOut() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected Ecn4Bootstrap createBootStrap() {
        return getTestBootstrap(this);
      }

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();

        // The CHE is fetched by the shared key for 720, the CHID hard-coded in every job-list and
        // dispatch message. It does not go through createChe, so its kind and mode stay as loaded.
        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, context);
        TestCase.assertNotNull(che);

        prepareData(context);

        loginEquipment(che.getShortName(), context);

        becomeAvailableTruckEquipment(che.getShortName(), context);

        // The helpers run in this order because each one asserts the job step and status that the
        // previous message left, IDLE and WORKING here.
        assertJobList(context);   //Che JobList Count 1 >>  promoteJob

        assertJobPromotion(context); //promote Job to Idle

        assertJobPromotionJobList(context);
        
        CheECState ecState = che.getECState();
        // 5000 ms leaves about 2 seconds past the 3 second threshold set in getTestBootstrap.
        TestCase.assertTrue(String.format("Expected %s but was %s", JobStepStatus.LOGGED_OUT, ecState.getJobStepStateEnum()),
                                          checkCheLogOut(ecState, 5000l));
      }

    };

    template.initAndExecute();
  }


  /**
   * Container TEST0000001 is set to move from 331A04.C to 303A16.A, and TEST0000002 is placed in
   * that same slot and retired. After the job is dispatched to CHE 720, the CHE must be WORKING in
   * EMPTY_TO_ROW. The move stage is checked against CARRY_UNDERWAY, and the CHE must not be logged
   * out within 4000 ms.
   */
  @Test
  public void testAfterOrEqualCarryUnderwayStraddleShouldNotLoggedOut() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected Ecn4Bootstrap createBootStrap() {
        return getTestBootstrap(this);
      }

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        // _workInstructionKeyHolder1 is passed to prepareMove here and is used below to look up
        // the work instruction for this move.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);


        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, context);
        TestCase.assertNotNull(container);

        // This puts the second container's position in 331A04.C, the origin slot of the first
        // container's move.
        final Map<MetafieldId, ?> updatePostion = Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT,
                                                                            "331A04.C");

        DomainModelTestUtil.update(container.getContainerPosition(), updatePostion,
                                   inBootstrap.getContext());

        // The visit state is stored as its ordinal widened to long, the same encoding used for the
        // other enum fields in this class.
        Map<MetafieldId, ?> updateValueRetired = Collections.singletonMap(ContainerArgoBizMetafield.VISIT_STATE,
                                                                          (long) VisitState.VISIT_RETIRED.ordinal());
        DomainModelTestUtil.update(container, updateValueRetired, inBootstrap.getContext());

        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, context);
        TestCase.assertNotNull(che);

        // The instance is fetched before the dispatch, but its work execution is read only after
        // assertReceiveJob has run.
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);

        loginEquipment(che.getShortName(), context);

        becomeAvailableTruckEquipment(che.getShortName(), context);

        assertReceiveJob(context);

        CheECState ecState = che.getECState();

        TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, ecState.getJobStepStateEnum());

        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

        WorkExecution workExecution = workInstruction.getWorkExecution();
        WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();

        // This passes only when CARRY_UNDERWAY.isAfterOrEqual is true for the stage the dispatch
        // produced. The constant is the receiver and the current stage is the argument.
        TestCase.assertTrue(WorkExecutionMoveStage.CARRY_UNDERWAY.isAfterOrEqual(moveStage));

        TestCase.assertFalse(String.format("Expected NOT logout, but was %s CheKind %s",
                                 ecState.getJobStepStateEnum(),
                                 che.getCheKindEnum()),
                checkCheLogOut(ecState));
      }

      // Dispatches the work instruction to CHE 720 directly through DispatcherDelegate instead of
      // through the job-list forms. Two identical CHID-only requests follow: the first must answer
      // with FORM_EMPTY_TO_ORIGIN and the second must list TEST0000001. Finally the fetch, put and
      // carry CHE names on the work execution must all be 720.
      private void assertReceiveJob(IEcn4Context inContext) throws Exception {

        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);

        //move work instruction to seq
        DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
        dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//container[@EQID='TEST0000001']", inContext);

        WorkExecution workExecution = workInstruction.getWorkExecution();

        //Test hot case here
        TestCase.assertEquals("720", workExecution.getFetchCheName());
        TestCase.assertEquals("720", workExecution.getPutCheName());
        TestCase.assertEquals("720", workExecution.getCarryCheName());
      }
    };

    template.initAndExecute();
  }


  /**
   * Readies one CHE per allowed kind and expects each to reach LOGGED_OUT within 5000 ms, 2
   * seconds past the 3 second threshold. TRUCK uses createChe's TRUCK defaults, STRAD uses
   * SELF_COMPLETE, and every other kind uses REQUIRE_HANDLER.
   */
  @Test
  public void testCheLogOutSuccessCase() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected Ecn4Bootstrap createBootStrap() {
        return getTestBootstrap(this);
      }

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();

        int cheName = 721;
        for (CheKind eachCheKind : ALLOWED_CHE_KINDS) {
          Che che;
          if(CheKind.TRUCK.equals(eachCheKind)) {
            che = createChe(context, Integer.toString(cheName));
          } else {
            if(CheKind.STRAD.equals(eachCheKind)) {
              che = createChe(context, Integer.toString(cheName), eachCheKind,CheOperatingMode.SELF_COMPLETE);
            } else {
              che = createChe(context, Integer.toString(cheName), eachCheKind, CheOperatingMode.REQUIRE_HANDLER);
            }
          }

          TestCase.assertNotNull(che);
          CheECState ecState = che.getECState();
          TestCase.assertTrue(String.format("Expected %s but for %s was %s CheKind %s",
                  JobStepStatus.LOGGED_OUT, che.toLogString() , ecState.getJobStepStateEnum(),
                                             che.getCheKindEnum()),
                  checkCheLogOut(ecState, 5000l));

          // Names cycle from 721 to 725. With seven kinds, TRUCK gets 721, STRAD 722, RMG 723, RTG
          // 724 and REACHSTACKER 725, and then FORK wraps to 721 and WSVGC to 722. Those last two
          // reuse CHEs the loop has already polled, and createChe logs them in again.
          cheName = (cheName == 725 ? 721 : cheName + 1);
        }

      }
    };

    template.initAndExecute();
  }

  /**
   * The CHE is readied as a TRUCK and then switched to STRAD. This test's own bootstrap sets a 6
   * second threshold, and the default 4000 ms poll ends before that, so LOGGED_OUT must not be
   * seen.
   */
  @SuppressWarnings("ConstantConditions")
  @Test(enabled = true)
  public void testCheIdleTimeNotReachThresholdShouldNotLogOut() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected Ecn4Bootstrap createBootStrap() {
        // This call resolves to the getTestBootstrap declared in this anonymous class, not the
        // outer one, because the nearer declaration takes precedence. That is how this test gets 6
        // seconds instead of 3.
        return getTestBootstrap(this);
      }

      // Same as the outer bootstrap except for the value "6". System properties are JVM-wide, so
      // the last value written for a kind stays until another bootstrap overwrites it.
      private Ecn4Bootstrap getTestBootstrap(@NotNull CacheTemplate inCacheTemplate) {
        return new Ecn4TestBootstrap(inCacheTemplate.getTestConfiguration()) {

            @Override
            protected void initContext() {
              super.initContext();

              super.initializeCheLogOutTask();

              for (CheKind eachCheKind : ALLOWED_CHE_KINDS) {
                System.setProperty(CHE_LOGOUT_THRESHOLD + eachCheKind.toString(), "6"); //6 second
              }
            }
        };
      }

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();

        final Che che = createChe(context, "720");
        TestCase.assertNotNull(che);

        //set CHE kind to STRAD
        Ecn4Util.setValue(che, "_cheKind", (long) CheKind.STRAD.ordinal());
        TestCase.assertEquals(CheKind.STRAD, che.getCheKindEnum());

        CheECState ecState = che.getECState();
        //Strad should not be logged out because threshold time  is  6 sec
        TestCase.assertFalse(checkCheLogOut(ecState));
      }
    };

    template.initAndExecute();
  }

  /**
   * This dispatch scenario runs the same prepare, login, job-list and promotion steps as the
   * job-list test, then dispatches the job. The CHE must be WORKING in EMPTY_TO_GRID and must not
   * reach LOGGED_OUT within 4000 ms, which is one second past the 3 second threshold.
   */
  @SuppressWarnings("ConstantConditions")
  @Test
  public void testCheIsInFormDispatchShouldNotLoggedOut() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected Ecn4Bootstrap createBootStrap() {
        return getTestBootstrap(this);
      }

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();

        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, context);
        TestCase.assertNotNull(che);

        prepareData(context);

        loginEquipment(che.getShortName(), context);

        becomeAvailableTruckEquipment(che.getShortName(), context);

        assertJobList(context);   //Che JobList Count 1 >>  dispatchJob

        assertJobPromotion(context); //promote Job to Idle

        assertJobPromotionJobList(context);

        assertDispatchJob(context);  //Idle to dispatchJob

        CheECState ecState = che.getECState();
        TestCase.assertEquals(JobStepStatus.EMPTY_TO_GRID, ecState.getJobStepStateEnum());

        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
        TestCase.assertFalse(checkCheLogOut(ecState));
      }

    };

    template.initAndExecute();
  }


  /**
   * Shared bootstrap for every test except the 6 second one. It starts the log-out task and gives
   * each allowed kind a threshold through system properties named CHE_LOGOUT_THRESHOLD plus the
   * kind name.
   */
  @SuppressWarnings("ConstantConditions")
  private Ecn4Bootstrap getTestBootstrap(@NotNull CacheTemplate inCacheTemplate) {
    return new Ecn4TestBootstrap(inCacheTemplate.getTestConfiguration()) {

      @Override
      protected void initContext() {
        super.initContext();

        super.initializeCheLogOutTask();

        // set Che inactive duration threshold time in  seconds to all kinds  3 sec for  TEST SA
         for (CheKind eachCheKind : ALLOWED_CHE_KINDS) {
           // The key is the prefix plus the kind name, e.g.
           // "com.talbero.ecn4.cheInactiveThreshold.TRUCK" = "3". Only kinds in ALLOWED_CHE_KINDS
           // get a threshold.
           System.setProperty(CHE_LOGOUT_THRESHOLD + eachCheKind.toString(), "3");
         }
      }
    };
  }




  /**
   * Changes one field of the CHE's EC state inside an AbstractWriteAction, saves it through
   * ICheECStateMapper.update and returns the updated state.
   */
  @SuppressWarnings("ConstantConditions")
  @NotNull
  private CheECState updateEcState(@NotNull final IEcn4Context inContext, @NotNull final Che inChe, @NotNull final CheStatusUpdateCriteria inCheStatusUpdateCriteria) {
    AbstractAction<CheECState> action = new AbstractWriteAction<CheECState>(inContext) {
      @Override
      protected void run(@NotNull ActionResult<CheECState> inResult) {
        CheECState ecState = inChe.getECState();
        // The enum has only these two constants. LAST_TIME stamps the current time and CHE_STATUS
        // forces UNAVAILABLE.
        switch (inCheStatusUpdateCriteria) {
          case LAST_TIME:
            ecState.setLastTime(new Date());
            break;
          case CHE_STATUS:
            ecState.setCheStatusEnum(CheStatus.UNAVAILABLE);
            break;
        }
        ICheECStateMapper cheECStateMapper = inContext.getCheECStateMapper();
        cheECStateMapper.update(ecState);

        inResult.setResultValue(ecState);
      }
    };

    ActionResult<CheECState> actionResult = action.execute();
    // This must come before getResultValue so that a failed write surfaces as an exception before
    // the value is read.
    actionResult.throwExceptionIfExists();
    return actionResult.getResultValue();
  }


  /**
   * Hands Ecn4Util.waitForEvent a check that is true once inEcState's job step equals LOGGED_OUT,
   * together with 250L and the wait limit in milliseconds. waitForEvent's result is returned
   * unchanged.
   */
  private boolean checkCheLogOut(@NotNull final CheECState inEcState, final long inMaxWaitTimeMillis) {
      final boolean eventsSet = Ecn4Util.waitForEvent(new IEventCheck() {
      @Override
      public boolean eventOccured() {
        try {
          // Calling equals on the constant means a null job step yields false instead of a
          // NullPointerException.
          final boolean isReached = (JobStepStatus.LOGGED_OUT.equals(inEcState.getJobStepStateEnum()));
          return isReached;
        } catch (final Exception exp) {
          // ignore
        }

        // This is reached only when reading the job step threw, and such a read counts as not
        // logged out.
        return false;
      }
    }, 250L, inMaxWaitTimeMillis );

    return eventsSet;
  }

  /**
   * Default limit of 4000 ms, used by the tests that expect no log-out; against the 3 second
   * threshold it leaves one second. The success cases pass 5000 instead.
   */
  private boolean checkCheLogOut(@NotNull final CheECState inEcState) {
    return checkCheLogOut(inEcState,4000l);
  }

  /**
   * Looks up an existing CHE by name and fails the test if none is found. It sets the kind, the
   * operating mode and a maximum weight of 160000, then logs the CHE in and makes it available.
   * becomeAvailableTruckEquipment asserts WORKING, so the returned CHE is logged in and WORKING.
   */
  private Che createChe(@NotNull IEcn4Context inContext, @NotNull String inChe, @NotNull CheKind inCheKind, @NotNull CheOperatingMode inCheOperatingMode) throws Exception {
    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inChe), inContext);
    assertNotNull(che);
    // Enum fields are written as their ordinal widened to long.
    Ecn4Util.setValue(che, "_cheKind", (long) inCheKind.ordinal());
    Ecn4Util.setValue(che, "_cheOperatingMode", (long) inCheOperatingMode.ordinal());
    Ecn4Util.setValue( che, "_maximumWeight", 160000l );
    loginEquipment( che.getShortName(), inContext );
    becomeAvailableTruckEquipment( che.getShortName(), inContext );

    return che;
  }

  /**
   * The two-argument overload readies the CHE as a TRUCK kind in TRUCK operating mode.
   */
  private Che createChe(@NotNull IEcn4Context inContext, @NotNull String inChe) throws Exception {
    return createChe(inContext, inChe, CheKind.TRUCK, CheOperatingMode.TRUCK);
  }

  /**
   * Sends a FORM_LOGIN message for the given CHID with user AVAL='L' in the UNASSIGNED pool. It
   * only checks that a response document came back, not what it contains.
   */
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

  /**
   * Sends the same user message without a formId, with AVAL='A' and TRAL='Y'. The reply must
   * contain a displayMsg with 'No Error', and the CHE, re-read by name, must then be WORKING.
   */
  private void becomeAvailableTruckEquipment( @NotNull final String inEqid, IEcn4Context inContext ) throws Exception {
    String inputMsg =
            "<message type='2632' MSID='8'>" +
                    "  <che CHID='" + inEqid + "' TRAL='Y'>" +
                    "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                    "      <pool name='UNASSIGNED'/>" +
                    "    </user>" +
                    "  </che>" +
                    "</message>";

    assertMessageRequestResponseXPath(
            inputMsg,
            "//displayMsg[contains(.,'No Error')]", inContext);


    //user aval=a o aldugu icin  che durumu


    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inEqid), inContext);
    assertNotNull(che);

    CheECState cheECState = che.getCheECState();

    CheStatus cheStatus = cheECState.getCheStatusEnum();
    Assert.assertEquals(CheStatus.WORKING, cheStatus);

  }

  /**
   * Sends FORM_JOB_LIST with action 'A' for container TEST0000001 on CHE 720, and the reply must
   * switch to FORM_DISPATCH. A follow-up CHID-only request must still list the container.
   */
  private void assertDispatchJob(IEcn4Context inContext) throws Exception {
    String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                      "  <che CHID='720' action='A'>" +
                      "    <container EQID='TEST0000001'/>" +
                      "  </che>" +
                      "</message>";

    //EQID Check from xml
    assertMessageRequestResponseXPath(
            inputMsg,
            "/message[@formId='FORM_DISPATCH']", inContext);

    assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
                 "  <che CHID='720'/>" +
                 "</message>",
            "//container[@EQID='TEST0000001']", inContext);
  }

  /**
   * Sets up the single receive job used by the job-list and dispatch tests. CHE 720 goes into the
   * UNASSIGNED pool and the UNASSIGNED point of work gets MANUAL dispatch. A CHE zone is created,
   * and TEST0000001 is set to move from 331A04.A to 303A16.A.
   */
  private void prepareData(IEcn4Context inContext) {

    //update CHE pool
    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);

    TestCase.assertNotNull(che);

    Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);

    TestCase.assertNotNull(pool);

    DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

    //powDispatchMode evaluate to manual
    PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"),inContext);

    TestCase.assertNotNull(pointOfWork);

    // The dispatch mode is stored as its ordinal widened to long.
    DomainModelTestUtil.update(pointOfWork,Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,                                                                                 Long.valueOf(PowDispatchMode.MANUAL.ordinal())),
                               inContext);

    DomainModelTestUtil.createNewCheZone(inContext);

    //container move
    WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);
    // The gate truck license is the same TRUCK_LICENSE that assertJobPromotion sends as TRKL, so
    // both refer to one value.
    DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, TRUCK_LICENSE), inContext);

    //set container prioritization value
    WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);

    WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(),inContext);
    // The move kind is written directly as the string "RECV" on the fetched work instruction.
    Ecn4Util.setValue(wi, "_moveKind", "RECV");
  }



  /**
   * Asks CHE 720, from FORM_IDLE, for a job list of size 1 starting at TEST0000001. The reply must
   * be FORM_JOB_LIST, a follow-up request must list the container, and the CHE must stay IDLE and
   * WORKING.
   */
  private void assertJobList(IEcn4Context inContext) throws Exception {
    String xmlRdtMessage = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                           "  <che CHID='720'>" +
                           "    <joblist fromEQID='TEST0000001' size='1'/>" +
                           "  </che>" +
                           "</message>";


    //EQID Check from xml
    assertMessageRequestResponseXPath(
            xmlRdtMessage,
            "/message[@formId='FORM_JOB_LIST']", inContext);

    assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>",
            "//container[@EQID='TEST0000001']", inContext);

    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
    assertNotNull(che);


    CheECState ecState = che.getECState();

    assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());

    assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
  }

  /**
   * Promotes CHE 720's job using TRKL equal to TRUCK_LICENSE, and the reply must be FORM_JOB_LIST.
   * Three separate follow-up requests then check for the container, a totalCnt of 1 and a job
   * marked promoted='Y', and the CHE must still be IDLE and WORKING.
   */
  private void assertJobPromotion(IEcn4Context inContext) throws Exception {
    String xmlRdtMessage = "<message type='2535' MSID='8'>" +
                            "  <che CHID='720' action='PromoteJob'>" +
                            "    <truck TRKL='" + TRUCK_LICENSE +"'/>" +
                            "  </che>" +
                            "</message>";

    //EQID Check from xml
    assertMessageRequestResponseXPath(
            xmlRdtMessage,
            "/message[@formId='FORM_JOB_LIST']", inContext);

    assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>",
            "//container[@EQID='TEST0000001']", inContext);

    assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>",
            "//joblist[@totalCnt='1']", inContext);

    assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>",
            "//job[@promoted='Y']", inContext);

        
    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
    assertNotNull(che);

    CheECState ecState = che.getECState();
    assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
    assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
  }


  /**
   * Repeats the job-list request, now from FORM_JOB_LIST after promotion. It checks that the list
   * still holds the one promoted job and that the CHE is still IDLE and WORKING.
   */
  private void assertJobPromotionJobList(IEcn4Context inContext) throws Exception {
    String xmlRdtMessage = "<message type='2724' formId='FORM_JOB_LIST' MSID='8'>" +
                           "  <che CHID='720'>" +
                           "    <joblist fromEQID='TEST0000001' size='1'/>" +
                           "  </che>" +
                           "</message>";

    //EQID Check from xml
    assertMessageRequestResponseXPath(
            xmlRdtMessage,
            "/message[@formId='FORM_JOB_LIST']", inContext);


    assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>",
            "//container[@EQID='TEST0000001']", inContext);


    assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>",
            "//joblist[@totalCnt='1']", inContext);


    assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>",
            "//job[@promoted='Y']", inContext);



    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
    assertNotNull(che);

    CheECState ecState = che.getECState();
    assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
    assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
  }

  /**
   * Selects which EC state field updateEcState changes.
   */
  private enum CheStatusUpdateCriteria {
    LAST_TIME, CHE_STATUS;
  }

  /**
   * Natural key of CHE 720, the CHID hard-coded in the XML messages of the job helpers.
   */
  private final CheNaturalKey _cheNaturalKey = CheNaturalKey.get("720");

  /**
   * TEST0000001 is the container that prepareMove moves and that the job lists and dispatch
   * replies must show.
   */
  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");

  /**
   * TEST0000002 is only placed in 331A04.C and retired, in the carry-underway test.
   */
  private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");

  /**
   * Key holder passed to prepareMove and used afterwards to fetch that move's work instruction.
   */
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048l);

  /**
   * Used both as the work instruction's gate truck license and as TRKL in the promotion request.
   */
  private static final String TRUCK_LICENSE = "trk123ABC";

  /**
   * Kinds that get a threshold property in both bootstraps and that the success case loops over.
   * ASC is left out, and the ASC test relies on that.
   */
  private static final List<CheKind> ALLOWED_CHE_KINDS = Collections.unmodifiableList(
          Arrays.asList(
                  CheKind.TRUCK,
                  CheKind.STRAD,
                  CheKind.RMG,
                  CheKind.RTG,
                  CheKind.REACHSTACKER,
                  CheKind.FORK,
                  CheKind.WSVGC
          )
  );

  /**
   * The full property name is this prefix plus CheKind.toString(), and the value is a number of
   * seconds written as a string.
   */
  @NotNull
  public static final String CHE_LOGOUT_THRESHOLD = "com.talbero.ecn4.cheInactiveThreshold.";


}
