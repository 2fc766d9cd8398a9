/*
 * Drives straddle carriers 701 and 702 through vessel-discharge scenarios. Each TestNG method
 * builds a CacheTemplate whose execute step seeds containers, discharge work instructions, crane
 * K31 and straddle settings, then sends CHE XML form messages and Bento messages. The usual chain
 * is login (FORM_UNAVAILABLE), available (FORM_IDLE), dispatch (FORM_EMPTY_TO_ORIGIN), drive to
 * quay (FORM_EMPTY_AT_ORIGIN), lift (FORM_LADEN_TO_DEST) and drive to row (FORM_LADEN_AT_DEST),
 * with cancel, reset and lift-other branches off it. Each message names the form the previous
 * reply reached, so the helpers must run in that order. Across tests, the shared state is the
 * static keys and the system properties some tests set.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import java.io.IOException;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.xml.sax.SAXException;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import junit.framework.TestCase;
import java.util.Arrays;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.impl.DomainModelEvent;
import com.talbero.ecn4.memory.impl.ManualJobCompletionListener;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.CheResetRequestProcessor;
import com.talbero.ecn4.bento.EcEventMessageProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.mapper.api.IWorkShiftMapper;
import com.talbero.ecn4.model.impl.CheResetStyle;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.ResetOperations;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.model.impl.WorkShift;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.WorkShiftBizMetafield;
import com.talbero.xpscache.util.BentoMessageAssert;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import org.apache.log4j.Logger;
import org.jdom.Element;


@Test(groups = "xmlrdt")
public class StraddleVesselDischargeContainerValidationSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    /**
     * K31 serves as a point-of-work key here. Through prepareCrane,
     * prepareDischargeWorkInstruction and assertBentoDischarge, the same value also names the
     * crane CHE. Drive-to-quay messages send PPOS='K31' as the destination position.
     */
    private static final PointOfWorkNaturalKey POW_K31_NK = PointOfWorkNaturalKey.get("K31");
    /**
     * prepareStraddles or prepareTwinCapableStraddles sets the kind and operating mode of these
     * straddles before assertLogin in every test here. Several helpers hard-code CHID='701' in
     * their follow-up 2609 queries, so those checks only inspect CHE 701.
     */
    private static final CheNaturalKey CHE_701_NK = CheNaturalKey.get("701");
    private static final CheNaturalKey CHE_702_NK = CheNaturalKey.get("702");

    /**
     * In most tests WorkFlowTestUtil.prepareMove pairs these containers with WI_TEST0000001_KH and
     * WI_TEST0000002_KH, and the dispatch and confirm messages use their value() as EQID.
     */
    private static final ContainerNaturalKey CTR_TEST0000001_NK = ContainerNaturalKey.get("TEST0000001");
    private static final ContainerNaturalKey CTR_TEST0000002_NK = ContainerNaturalKey.get("TEST0000002");

    /**
     * Work instructions are looked up by these fixed numeric keys, not by natural key.
     * resetCheMessageInBento sends the same digits as WI_TEST0000001_KH as a string, so its reset
     * always names that instruction.
     */
    private static final IKeyHolder<WorkInstruction> WI_TEST0000001_KH = WorkInstructionKeyHolder.get(-1599022048L);
    private static final IKeyHolder<WorkInstruction> WI_TEST0000002_KH = WorkInstructionKeyHolder.get(-203975136L);
  /**
   * No prepareMove or work instruction setup in this class uses this key. It is only sent as EQID
   * in a confirm message, to check how a container id with no move is answered.
   */
  private static final ContainerNaturalKey CTR_UNKNOWN0001_NK = ContainerNaturalKey.get("TESTUNKN001");
	/**
	 * The third container serves two cases: the two-container lifts in twin mode, and the
	 * unplanned-container case where it is only given a yard position.
	 */
	private static final ContainerNaturalKey CTR_TEST0000003_NK = ContainerNaturalKey.get("TEST0000003");
	private static final IKeyHolder<WorkInstruction> WI_TEST0000003_KH = WorkInstructionKeyHolder.get(-1126586080L);

	/**
	 * Used only by logBento, which writes each Bento request and response as XML at info level.
	 */
	private static final Logger LOGGER = Logger.getLogger(StraddleVesselDischargeContainerValidationSaTestSuite.class);

    private static final String QUEUE = " yard-Admin ";

    /**
     * Scenario:A) Two container are available on vessel with same discharge priorities for different straddles to
     * validate STR_TLD
     * B)Login with two STRs to allocate a move to each STR from discharge.
     * C)Dispatch the container on STR701 -> Confirm the container.
     * D)Dispatch the container on STR702 -> Confirm the container.
     * Expected:Same container can be handled by both the straddle, when STR_TLD is set to 1.
     */
    @Test
    public void testDoubleDischargeForLiftedContainer() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // STR_TLD, under shared parameter group ECPRM1, is set to "1" before any move is
                // prepared, so every dispatch and lift below runs with it in force.
                DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.STR_TLD.getLiteral(), "1");
                // The two-argument prepareCrane puts K31 into optimize dispatch and assigns the
                // crane CHE to vessel TESTVSL. It also starts the crane's first shift now and
                // links that shift to queue yard-Admin.
                prepareCrane(context, POW_K31_NK);

                // The moves are planned from vessel positions 050882 and 050884 to yard slots
                // 303A16.A and 303A14.A. Both instructions get the same prioritization value 'D'.
                WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "050882", WI_TEST0000001_KH, "303A16.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_KH, 'D', context);
                // prepareDischargeWorkInstruction sets the work execution to CARRY_READY, but this
                // one leaves it at PLANNED and places the container on vessel TESTVSL. A Bento
                // vesselDischarge event is therefore needed before the stage reads CARRY_READY.
                prepareDischargeWorkInstructionOnVessel(CTR_TEST0000001_NK, WI_TEST0000001_KH, "TESTVSL", context);

                WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "050884", WI_TEST0000002_KH, "303A14.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_KH, 'D', context);
                prepareDischargeWorkInstructionOnVessel(CTR_TEST0000002_NK, WI_TEST0000002_KH, "TESTVSL", context);

                // Each straddle is typed, logged in and made available in turn. 702 is only
                // prepared after 701 has already reached FORM_IDLE.
                prepareStraddles(context, CHE_701_NK);
                assertLogin(context, CHE_701_NK);
                assertBecomeAvailable(context, CHE_701_NK);


                prepareStraddles(context, CHE_702_NK);
                assertLogin(context, CHE_702_NK);
                assertBecomeAvailable(context, CHE_702_NK);
                // Both dispatches happen before any discharge event, so each work instruction is
                // assigned while its stage is still PLANNED.
                assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
                assertDispatch(context, CHE_702_NK, CTR_TEST0000002_NK);

                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
                assertWorkInstructionsAssignedToCHE(context, CHE_702_NK, WI_TEST0000002_KH);

                // Crane K31 reports TEST0000001 discharged at tier "1". The assert that follows
                // shows this event moves the work execution from PLANNED to CARRY_READY.
                assertBentoDischarge(CTR_TEST0000001_NK, context, "1");
                assertMoveStage(WI_TEST0000001_KH, WorkExecutionMoveStage.CARRY_READY, context);
                assertDriveEmptyToQuay(context, CHE_701_NK);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
                // The lift sends the container's current slot as PPOS. It takes TEST0000001 on to
                // CARRY_UNDERWAY while 701 keeps the assignment.
                assertDispatchedContainerLift(context, CHE_701_NK, CTR_TEST0000001_NK);
                assertMoveStage(WI_TEST0000001_KH, WorkExecutionMoveStage.CARRY_UNDERWAY, context);

                assertBentoDischarge(CTR_TEST0000002_NK, context, "1");
                assertMoveStage(WI_TEST0000002_KH, WorkExecutionMoveStage.CARRY_READY, context);
                assertDriveEmptyToQuay(context, CHE_702_NK);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
                assertWorkInstructionsAssignedToCHE(context, CHE_702_NK, WI_TEST0000002_KH);
                // A second discharge event for TEST0000001, now at tier "2", arrives after 701 has
                // already lifted it. The checks after it require the stage to stay CARRY_UNDERWAY
                // and both CHE assignments to stay unchanged.
                assertBentoDischarge(CTR_TEST0000001_NK, context, "2");
                assertMoveStage(WI_TEST0000001_KH, WorkExecutionMoveStage.CARRY_UNDERWAY, context);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
                assertWorkInstructionsAssignedToCHE(context, CHE_702_NK, WI_TEST0000002_KH);
            }
        };
        template.initAndExecute();
    }

    /**
     * A job is created and accepted by STR701. STR701 goes to origin (but does not Lift the container) and cancels the
     * job. Expected: Job cancellation is handled successfully.
     */
    @Test
    public void testCancelVesselDischargeStraddleEmptyToOrigin() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_KH, "303A16.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_KH, 'D', context);
                // The instruction goes straight to CARRY_READY on crane lane 1, tier 1, with K31
                // as fetch CHE, so this test sends no Bento discharge event before dispatch.
                prepareDischargeWorkInstruction(WI_TEST0000001_KH, 1L, 1L, "K31", context);

                prepareStraddles(context, CHE_701_NK);

                assertLogin(context, CHE_701_NK);

                assertBecomeAvailable(context, CHE_701_NK);

                assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
                // The cancel comes right after dispatch and the assignment check. assertCancelJob
                // requires the work assignment to be cleared and the CHE to no longer be
                // dispatched.
                assertCancelJob(context, CHE_701_NK, WI_TEST0000001_KH);
            }
        };
        template.initAndExecute();
    }

    /**
     * A job is created and accepted by STR701. STR701 goes to origin (but does not Lift the container) and cancels the
     * job. Expected: Job cancellation is handled successfully and the canceled job is redispatched to STR701.
     */
    @Test
    public void testCancelVesselDischargeStraddleEmptyToOriginRedispatchJobToSameChe() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_KH, "303A16.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_KH, 'D', context);
                prepareDischargeWorkInstruction(WI_TEST0000001_KH, 1L, 1L, "K31", context);

                prepareStraddles(context, CHE_701_NK);

                assertLogin(context, CHE_701_NK);

                assertBecomeAvailable(context, CHE_701_NK);

                assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
                assertCancelJob(context, CHE_701_NK, WI_TEST0000001_KH);
                // Dispatching the same container again must reassign the instruction to 701 at
                // stage CARRY_READY, so the cancel must leave the job dispatchable.
                assertRedispatchJob(context, CHE_701_NK, CTR_TEST0000001_NK, WI_TEST0000001_KH);
            }
        };
        template.initAndExecute();
    }

    /**
     * A job is created and accepted by STR701. STR701 goes to origin (but does not Lift the container) and cancels the
     * job. Expected: Job cancellation is handled successfully and the canceled job is redispatched to STR702.
     */
    @Test
    public void testCancelVesselDischargeStraddleEmptyToOriginRedispatchJobToDifferentChe() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_KH, "303A16.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_KH, 'D', context);
                prepareDischargeWorkInstruction(WI_TEST0000001_KH, 1L, 1L, "K31", context);

                // Both straddles are typed in one call. 701 logs in and becomes available first,
                // because it is the one dispatched first.
                prepareStraddles(context, CHE_701_NK, CHE_702_NK);

                assertLogin(context, CHE_701_NK);
                assertBecomeAvailable(context, CHE_701_NK);

                assertLogin(context, CHE_702_NK);
                assertBecomeAvailable(context, CHE_702_NK);
                assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
                assertCancelJob(context, CHE_701_NK, WI_TEST0000001_KH);
                // Here the cancelled job goes to 702, so the cancel must release it from 701
                // entirely.
                assertRedispatchJob(context, CHE_702_NK, CTR_TEST0000001_NK, WI_TEST0000001_KH);
            }
        };
        template.initAndExecute();
    }

  @Test
  public void testCancelVesselDischargeStraddleLadenAtDest() {

    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Setup container
        WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_KH, "303A16.A", context);
        WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_KH, 'D', context);
        // Setup work instruction
        prepareDischargeWorkInstruction(WI_TEST0000001_KH, 1, 1, "K31", context);
        // Setup CHE
        prepareStraddles(context, CHE_701_NK);
        // Begin test
        assertLogin(context, CHE_701_NK);
        // Login and availability come before dispatch because assertDispatch sends formId
        // FORM_IDLE, the form assertBecomeAvailable leaves the straddle on.
        assertBecomeAvailable(context, CHE_701_NK);
        assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
        // Here 701 drives to the quay, lifts and drives laden to the row before cancelling. The
        // cancel is therefore exercised from the laden-at-destination state, not straight after
        // dispatch.
        assertDriveEmptyToQuay(context, CHE_701_NK);
        assertDispatchedContainerLift(context, CHE_701_NK, CTR_TEST0000001_NK);
        assertDriveLadenToRow(context, CHE_701_NK, CTR_TEST0000001_NK);
        // assertCancelJob still expects FORM_IDLE although the straddle carries the container. The
        // work execution survives but loses its CHE assignment.
        assertCancelJob(context, CHE_701_NK, WI_TEST0000001_KH);
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testCancelVesselDischargeStraddleLadenAtDestRedispatchToSameChe() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Setup container
        WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_KH, "303A16.A", context);
        WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_KH, 'D', context);
        // Setup work instruction
        prepareDischargeWorkInstruction(WI_TEST0000001_KH, 1, 1, "K31", context);
        // Setup CHE
        prepareStraddles(context, CHE_701_NK);
        // Begin test
        assertLogin(context, CHE_701_NK);
        assertBecomeAvailable(context, CHE_701_NK);
        assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
        assertDriveEmptyToQuay(context, CHE_701_NK);
        assertDispatchedContainerLift(context, CHE_701_NK, CTR_TEST0000001_NK);
        assertDriveLadenToRow(context, CHE_701_NK, CTR_TEST0000001_NK);
        assertCancelJob(context, CHE_701_NK, WI_TEST0000001_KH);
        // After a laden cancel, redispatch to the same straddle still expects the stage to read
        // CARRY_READY.
        assertRedispatchJob(context, CHE_701_NK, CTR_TEST0000001_NK, WI_TEST0000001_KH);
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testCancelVesselDischargeStraddleLadenAtDestRedispatchToDifferentChe() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Setup container
        WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_KH, "303A16.A", context);
        WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_KH, 'D', context);
        // Setup work instruction
        prepareDischargeWorkInstruction(WI_TEST0000001_KH, 1, 1, "K31", context);
        // Setup CHE
        prepareStraddles(context, CHE_701_NK, CHE_702_NK);
        // Begin test
        assertLogin(context, CHE_701_NK);
        assertBecomeAvailable(context, CHE_701_NK);
        assertLogin(context, CHE_702_NK);
        assertBecomeAvailable(context, CHE_702_NK);
        assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
        assertDriveEmptyToQuay(context, CHE_701_NK);
        assertDispatchedContainerLift(context, CHE_701_NK, CTR_TEST0000001_NK);
        assertDriveLadenToRow(context, CHE_701_NK, CTR_TEST0000001_NK);
        assertCancelJob(context, CHE_701_NK, WI_TEST0000001_KH);
        // The laden cancel is the same, but the job must go to 702. 702 became available before
        // 701 was dispatched.
        assertRedispatchJob(context, CHE_702_NK, CTR_TEST0000001_NK, WI_TEST0000001_KH);
      }
    };
    template.initAndExecute();
  }

  /**
   * Sends action X with no formId and expects FORM_IDLE. The instruction's execution must still
   * exist, but with no CHE work assignment and not dispatched to the given CHE. assertCancel, by
   * contrast, sends formId FORM_EMPTY_AT_ORIGIN and expects FORM_CONFIRM_CONTAINER.
   */
  private void assertCancelJob(IEcn4Context inContext,
                               CheNaturalKey inChe701Nk,
                               IKeyHolder<WorkInstruction> inWIKeyHolder)
      throws SAXException, IOException, XpathException {
    String cheID = inChe701Nk.value();
    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inChe701Nk, inContext);
    assertNotNull(che);

    String inputMsg = "<message type='2630' MSID='8'>" +
        "    <che CHID='" + cheID + "' action='X'/>" +
        "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

    WorkInstruction workInstruction
        = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWIKeyHolder.getKey(), inContext);
    assertNotNull(workInstruction);
    WorkExecution workExecution = workInstruction.getWorkExecution();
    assertNotNull(workExecution);
    WorkAssignment workAssignment = workExecution.getCheWorkAssignment();
    assertNull(workAssignment);
    assertFalse(workExecution.isDispatched(che));
  }

  /**
   * The dispatch uses the container key while the later checks use the work instruction key, so
   * callers must pass a container and key of the same job. After reassignment the move stage must
   * be exactly CARRY_READY.
   */
  private void assertRedispatchJob(IEcn4Context inContext,
                                   CheNaturalKey inCheNaturalKey,
                                   ContainerNaturalKey inContainerNaturalKey,
                                   IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder)
      throws Exception {
    assertDispatch(inContext, inCheNaturalKey, inContainerNaturalKey);
    assertWorkInstructionsAssignedToCHE(inContext, inCheNaturalKey, inWorkInstructionIKeyHolder);
    WorkInstruction workInstruction
        = DomainObjectHandlerTestUtil
        .getDomainObjectByKey(WorkInstruction.class, inWorkInstructionIKeyHolder.getKey(), inContext);
    assertNotNull(workInstruction);
    WorkExecution workExecution = workInstruction.getWorkExecution();
    assertNotNull(workExecution);
    WorkExecutionMoveStage workExecutionMoveStage = workExecution.getMoveStageEnum();
    assertTrue(workExecutionMoveStage != null
                   && WorkExecutionMoveStage.CARRY_READY.equals(workExecutionMoveStage));
  }

  @Test
  public void testLiftOtherUnknownContainerNumber() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Setup container
        WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_KH, "303A16.A", context);
        WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_KH, 'D', context);
        // Setup work instruction
        prepareDischargeWorkInstruction(WI_TEST0000001_KH, 1, 1, "K31", context);
        // Setup CHE
        prepareStraddles(context, CHE_701_NK);
        // Begin test
        assertLogin(context, CHE_701_NK);
        assertBecomeAvailable(context, CHE_701_NK);
        assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
        assertDriveEmptyToQuay(context, CHE_701_NK);
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
        // From FORM_EMPTY_AT_ORIGIN, a lift at PPOS NO_SLOT opens FORM_CONFIRM_CONTAINER instead
        // of lifting the dispatched container.
        assertNoSlotLift(context, CHE_701_NK);
        // Confirming TESTUNKN001, which has no move, keeps the straddle on FORM_CONFIRM_CONTAINER
        // with displayMsg msgID 203.
        assertConfirmUnknownContainer(context, CHE_701_NK, CTR_UNKNOWN0001_NK);
      }
    };
    template.initAndExecute();
  }

	/**
		 * Lift other than assigned, then cancel container
		 */
		@Test
		public void testLiftOtherCancelDischarge() {
			CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
				@Override
				protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
					final IEcn4Context context = inBootstrap.getContext();
					WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_KH, "303A16.A", context);
					WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_KH, 'D', context);
					prepareDischargeWorkInstruction(WI_TEST0000001_KH, 1l, 1l, "K31", context);

					prepareStraddles(context, CHE_701_NK);

					// logged, available, and paired to ctr CTR_TEST0000001
					assertLogin(context, CHE_701_NK);
					assertBecomeAvailable(context, CHE_701_NK);
					assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
					assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);

					// drive empty to quay
					assertDriveEmptyToQuay(context, CHE_701_NK);
					assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);

					// attempt slot lift, which is refused
					assertNoSlotLift(context, CHE_701_NK);

					// assertCancel starts from the FORM_CONFIRM_CONTAINER left by the refused slot
					// lift. It sends action X with formId FORM_EMPTY_AT_ORIGIN, then resets the
					// CHE through Bento before checking IDLE and CARRY_READY.
					assertCancel(WI_TEST0000001_KH, context, CHE_701_NK);
				}
			};
			template.initAndExecute();
		}

	/**
	 * With a straddle carrier allowed to lift two non-twined containers at a time,
	 * on a discharge, dispatch one WI, then lift two other containers.
	 */
	@Test
	public void testLiftTwoOtherNonTwinedContainer() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();

				// prepare work instruction - Discharge
				// TEST0000001 from dock to block
				WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_KH, "303A16.A", context);
				WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_KH, 'D', context);
				prepareDischargeWorkInstruction(WI_TEST0000001_KH, 1l, 1l, "K31", context);

				// TEST0000002 from dock to block
				WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.1", WI_TEST0000002_KH, "303B16.A", context);
				WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_KH, 'D', context);
				// The two-argument overload only sets move kind DSCH. Unlike WI_TEST0000001_KH,
				// these instructions get no stage, lane, tier or fetch CHE.
				prepareDischargeWorkInstruction(WI_TEST0000002_KH, context);

				// TEST0000003 from dock to block
				WorkFlowTestUtil.prepareMove(CTR_TEST0000003_NK, "K31-3.1", WI_TEST0000003_KH, "303C16.A", context);
				WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000003_KH, 'D', context);
				prepareDischargeWorkInstruction(WI_TEST0000003_KH, context);

				// 701 is configured to lift 2 containers at a time
				prepareTwinCapableStraddles(context, CHE_701_NK);

				// logged, available, and paired to ctr CTR_TEST0000001
				assertLogin(context, CHE_701_NK);
				assertBecomeAvailable(context, CHE_701_NK);
				assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
				assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);

				// drive empty to quay
				assertDriveEmptyToQuay(context, CHE_701_NK);
				assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);

				// first lift of other test, success
				assertLiftOthers(context, CHE_701_NK);
				// mode should be twin
				assertTwinMode(context, CHE_701_NK);

				// successful lift of two other containers
				assertLiftTwoContainers(context, CTR_TEST0000002_NK, CTR_TEST0000003_NK, CHE_701_NK);

				// drive to row
				assertDriveLadenToRow(context, CHE_701_NK, CTR_TEST0000002_NK, CTR_TEST0000003_NK);

				// drop both containers
				assertDropTwoContainers(context, CTR_TEST0000002_NK, CTR_TEST0000003_NK, CHE_701_NK);
			}

		};
		template.initAndExecute();
	}

	/**
	 * With a straddle carrier allowed to lift two non-twined containers at a time,
	 * on a discharge, lifting two other containers where one is a reefer and the other is not.
	 */
	@Test
	public void testLiftOtherTypeContainer() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();

				// prepare work instruction - Discharge
				// TEST0000001 from dock to block
				WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_KH, "303A16.A", context);
				WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_KH, 'D', context);
				prepareDischargeWorkInstruction(WI_TEST0000001_KH, 1l, 1l, "K31", context);

				// TEST0000002 from dock to block
				WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.1", WI_TEST0000002_KH, "303B16.A", context);
				WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_KH, 'D', context);
				prepareDischargeWorkInstruction(WI_TEST0000002_KH, context);

				// make TEST0000003 a reefer
				WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000003_KH, 'D', context);
				Container reeferContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						CTR_TEST0000003_NK, context);
				TestCase.assertNotNull(reeferContainer);
				// Setting Q_REEFER_TYPE makes TEST0000003 the reefer of the pair, while
				// TEST0000002 is left without one. The first two-container lift must reject that
				// mix.
				Map<MetafieldId, Object> updateValue = new HashMap<>();
				updateValue.put(ContainerArgoBizMetafield.Q_REEFER_TYPE, 'A');
				DomainModelTestUtil.update(reeferContainer, updateValue, context);
				// The position is set to K31-3.1 before prepareMove. MOVE_NUMBER is then set to
				// 1.0 and the position updated again, so the last position written here is
				// 328B08.B.
				DomainModelTestUtil.updateContainerPosition(reeferContainer.getNaturalKey(), "K31-3.1", context);
				WorkFlowTestUtil.prepareMove(CTR_TEST0000003_NK, "K31-3.1", WI_TEST0000003_KH, "303C16.A", context);
				// The explicit type arguments make the map a Map<MetafieldId, Object>. Otherwise
				// it would be typed from the key's class and the Double value 1D.
				DomainModelTestUtil.update(WI_TEST0000003_KH, Collections.<MetafieldId, Object>singletonMap(
						WorkInstructionBizMetafield.MOVE_NUMBER, 1D), context);
				DomainModelTestUtil.updateContainerPosition(reeferContainer.getNaturalKey(), "328B08.B", context);
				prepareDischargeWorkInstruction(WI_TEST0000003_KH, context);

				// 701 is configured to lift 2 containers at a time
				prepareTwinCapableStraddles(context, CHE_701_NK);

				// logged, available, and paired to ctr CTR_TEST0000001
				assertLogin(context, CHE_701_NK);
				assertBecomeAvailable(context, CHE_701_NK);
				assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
				assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);

				// drive empty to quay
				assertDriveEmptyToQuay(context, CHE_701_NK);
				assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);

				assertLiftOthers(context, CHE_701_NK);
				// mode should be twin
				assertTwinMode(context, CHE_701_NK);

				// CTR_TEST0000003 is a reefer, lift is refused
				assertLiftTwoContainers(context, CTR_TEST0000002_NK, CTR_TEST0000003_NK, CHE_701_NK);
				// remove reefer twin dispatch restriction, lift should succeed
				System.setProperty("com.talbero.ecn4.equipment.ALLOW_TWIN_REEFER_DISPATCH", "true");
				// The identical FWD/AFT request must now reach FORM_LADEN_TO_DEST, which ties the
				// earlier refusal to this property.
				assertLiftTwoDiffContainers(context, CTR_TEST0000002_NK, CTR_TEST0000003_NK, CHE_701_NK);
			}

			// The same inputMsg is passed to both checks. First the reply must stay on
			// FORM_CONFIRM_CONTAINER, then it must carry the reefer-mix text naming TEST0000003.
			private void assertLiftTwoContainers(IEcn4Context inContext, ContainerNaturalKey inContainerNaturalKey1,
												 ContainerNaturalKey inContainerNaturalKey2, CheNaturalKey inCheNaturalKey) throws Exception {
				// confirm both containers at the FWD and AFT positions; the reefer mix is rejected
				final String cheID = inCheNaturalKey.value();
				final String containerID1 = inContainerNaturalKey1.value();
				final String containerID2 = inContainerNaturalKey2.value();
				String inputMsg = "<message type='2631' MSID='8' formId='FORM_CONFIRM_CONTAINER'>"
						+ "  <che CHID='" + cheID + "'>"
						+ "    <container EQID='" + containerID1 + "' JPOS='FWD'/>"
						+ "    <container EQID='" + containerID2 + "' JPOS='AFT'/>" + "  </che></message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
				// Holds the reefer's container id, which the expected refusal text names.
				String containerType = "TEST0000003";
				assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., '" +
						"Please confirm container to be lifted: Cannot lift the containers. " + containerType +
						" is a reefer, the other is not.')]", inContext);
			}

			// Sends the same FWD/AFT request as the rejection check, but after
			// ALLOW_TWIN_REEFER_DISPATCH is set the reply must be FORM_LADEN_TO_DEST.
			private void assertLiftTwoDiffContainers(IEcn4Context inContext, ContainerNaturalKey inContainerNaturalKey1,
													 ContainerNaturalKey inContainerNaturalKey2,
													 CheNaturalKey inCheNaturalKey) throws Exception {
				// confirm both containers at the FWD and AFT positions; the lift is accepted
				final String cheID = inCheNaturalKey.value();
				final String containerID1 = inContainerNaturalKey1.value();
				final String containerID2 = inContainerNaturalKey2.value();
				String inputMsg = "<message type='2631' MSID='8' formId='FORM_CONFIRM_CONTAINER'>"
						+ "  <che CHID='" + cheID + "'>"
						+ "    <container EQID='" + containerID1 + "' JPOS='FWD'/>"
						+ "    <container EQID='" + containerID2 + "' JPOS='AFT'/>" + "  </che></message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testLiftOtherDiffTypeContainer() {
		new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();

				WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_KH, "303A16.A", context);
				WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_KH, 'D', context);
				prepareDischargeWorkInstruction(WI_TEST0000001_KH, 1L, 1L, "K31", context);

				WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.1", WI_TEST0000002_KH, "303B16.A", context);
				WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_KH, 'D', context);
				prepareDischargeWorkInstruction(WI_TEST0000002_KH, context);

				WorkFlowTestUtil.prepareMove(CTR_TEST0000003_NK, "K31-3.1", WI_TEST0000003_KH, "303C16.A", context);
				WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000003_KH, 'D', context);

				// Set hazard on TEST0000003.
				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						CTR_TEST0000003_NK, context);
				TestCase.assertNotNull(container);

				// TEST0000003 gets one hazard before its instruction is marked DSCH. TEST0000002
				// has none, so the pair differs in hazard status.
				setHazards(context, container, "hazard1");

				prepareDischargeWorkInstruction(WI_TEST0000003_KH, context);
				
				prepareTwinCapableStraddles(context, CHE_701_NK);

				assertLogin(context, CHE_701_NK);
				assertBecomeAvailable(context, CHE_701_NK);
				assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
				assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
				assertDriveEmptyToQuay(context, CHE_701_NK);
				assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
				assertLiftOthers(context, CHE_701_NK);
				assertTwinMode(context, CHE_701_NK);
				// This resolves to the anonymous class's own version. It expects the reply to stay
				// on FORM_CONFIRM_CONTAINER with the 'does not allow twining' text for
				// TEST0000003.
				assertLiftTwoContainers(context, CTR_TEST0000002_NK, CTR_TEST0000003_NK, CHE_701_NK);
				// Hazard twin dispatch is allowed only after the refusal has been checked, and the
				// same request must then go through. Like the reefer property, this one is
				// JVM-wide.
				System.setProperty("com.talbero.ecn4.equipment.ALLOW_TWIN_HAZARD_DISPATCH", "true");
				assertLiftTwoDiffContainers(context, CTR_TEST0000002_NK, CTR_TEST0000003_NK, CHE_701_NK);

			}

			private void assertLiftTwoDiffContainers(final IEcn4Context inContext, final ContainerNaturalKey inContainerNaturalKey1,
			                         final ContainerNaturalKey inContainerNaturalKey2, final CheNaturalKey inCheNaturalKey) throws Exception {
				final String cheID = inCheNaturalKey.value();
				final String containerID1 = inContainerNaturalKey1.value();
				final String containerID2 = inContainerNaturalKey2.value();
				final String inputMsg =
						"<message type='2631' MSID='8' formId='FORM_CONFIRM_CONTAINER'>" +
								"  <che CHID='" + cheID + "'>" +
								"    <container EQID='" + containerID1 + "' JPOS='FWD'/>" +
								"    <container EQID='" + containerID2 + "' JPOS='AFT'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
			}

			// Like the reefer test's local check, both XPath checks take the same request: first
			// for the form id, then for the display text.
			private void assertLiftTwoContainers(final IEcn4Context inContext, final ContainerNaturalKey inContainerNaturalKey1,
			                                     final ContainerNaturalKey inContainerNaturalKey2, final CheNaturalKey inCheNaturalKey) throws Exception {
				final String cheID = inCheNaturalKey.value();
				final String containerID1 = inContainerNaturalKey1.value();
				final String containerID2 = inContainerNaturalKey2.value();
				final String inputMsg =
						"<message type='2631' MSID='8' formId='FORM_CONFIRM_CONTAINER'>" +
								"  <che CHID='" + cheID + "'>" +
								"    <container EQID='" + containerID1 + "' JPOS='FWD'/>" +
								"    <container EQID='" + containerID2 + "' JPOS='AFT'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
				assertMessageRequestResponseXPath(inputMsg,
						"//displayMsg[contains(., 'Please confirm container to be lifted: Cannot lift the containers. TEST0000003 does not allow twining.')]",
						inContext);
			}
		}.initAndExecute();
	}

	/**
	 * Arrays.asList wraps the single hazard string in a one-element list, which is stored under
	 * ContainerArgoBizMetafield.HAZARDS through DomainModelTestUtil.update.
	 */
	private static void setHazards(@NotNull final IEcn4Context inContext,
	                               @NotNull final Container inContainer,
	                               @NotNull final String inHazards) {
		final Map<MetafieldId, Object> updateValue = new HashMap<>();
		updateValue.put(ContainerArgoBizMetafield.HAZARDS, Arrays.asList(inHazards));
		DomainModelTestUtil.update(inContainer, updateValue, inContext);
	}

	@Test
	public void testLiftOtherContainerStillOnBoard() {
		new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();

				WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_KH, "303A16.A", context);
				WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_KH, 'D', context);
				prepareDischargeWorkInstruction(WI_TEST0000001_KH, 1L, 1L, "K31", context);

				// TEST0000002 gets no prepareMove in this test. It is only placed on vessel
				// TESTVSL with its instruction at PLANNED, and no discharge event is sent for it.
				WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_KH, 'D', context);
				prepareDischargeWorkInstructionOnVessel(CTR_TEST0000002_NK, WI_TEST0000002_KH, "TESTVSL", context);

				prepareStraddles(context, CHE_701_NK);

				assertLogin(context, CHE_701_NK);
				assertBecomeAvailable(context, CHE_701_NK);
				assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
				assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
				assertDriveEmptyToQuay(context, CHE_701_NK);
				assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
				assertNoSlotLift(context, CHE_701_NK);
				// Confirming that container must keep 701 on FORM_CONFIRM_CONTAINER with
				// displayMsg msgID 540.
				assertConfirmContainerStillOnBoard(context, CHE_701_NK, CTR_TEST0000002_NK);
			}
		}.initAndExecute();
	}

	@Test
	public void testLiftOtherContainerAlreadyCarryUnderway() {
		new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();

				WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_KH, "303A16.A", context);
				WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_KH, 'D', context);
				prepareDischargeWorkInstruction(WI_TEST0000001_KH, 1L, 1L, "K31", context);

				WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.1", WI_TEST0000002_KH, "303B16.A", context);
				WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_KH, 'D', context);
				// The second instruction gets lane 2, tier 1, so the two jobs sit in different
				// crane lanes, each with K31 as fetch CHE.
				prepareDischargeWorkInstruction(WI_TEST0000002_KH, 2L, 1L, "K31", context);

				prepareStraddles(context, CHE_701_NK, CHE_702_NK);

				assertLogin(context, CHE_701_NK);
				assertBecomeAvailable(context, CHE_701_NK);
				assertLogin(context, CHE_702_NK);
				assertBecomeAvailable(context, CHE_702_NK);
				assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
				assertDispatch(context, CHE_702_NK, CTR_TEST0000002_NK);
				assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
				assertWorkInstructionsAssignedToCHE(context, CHE_702_NK, WI_TEST0000002_KH);
				assertDriveEmptyToQuay(context, CHE_701_NK);
				assertDriveEmptyToQuay(context, CHE_702_NK);
				assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
				assertWorkInstructionsAssignedToCHE(context, CHE_702_NK, WI_TEST0000002_KH);
				// Only 701 lifts. It then carries its container laden to the row, leaving 702 at
				// the quay with its own job still assigned.
				assertDispatchedContainerLift(context, CHE_701_NK, CTR_TEST0000001_NK);
				assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
				assertWorkInstructionsAssignedToCHE(context, CHE_702_NK, WI_TEST0000002_KH);
				assertDriveLadenToRow(context, CHE_701_NK, CTR_TEST0000001_NK);
				assertNoSlotLift(context, CHE_702_NK);
				// 702 first does a NO_SLOT lift, then names TEST0000001, which 701 is already
				// carrying. The reply must be FORM_CONFIRM_CONTAINER with msgID 539.
				assertConfirmCarryUnderwayContainer(context, CHE_702_NK, CTR_TEST0000001_NK);
			}
		}.initAndExecute();
	}


    @Test
    public void testLiftOtherUnplannedContainerInTheYard() {

        CacheTemplate template;

        template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_KH, "303A16.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_KH, 'D', context);
                prepareDischargeWorkInstruction(WI_TEST0000001_KH, 1L, 1L, "K31", context);

                WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.1", WI_TEST0000003_KH, "303A15.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_KH, 'D', context);
                prepareDischargeWorkInstruction(WI_TEST0000002_KH, 2L, 1L, "K31", context);

                // TEST0000003 is put at K31-3.1 without any move. assertContainerPlan with false
                // then checks it has no plan before the straddle arrives.
                DomainModelTestUtil.updateContainerPosition(CTR_TEST0000003_NK, "K31-3.1", context);

                assertContainerPlan(CTR_TEST0000003_NK, false, context);

                prepareStraddles(context, CHE_701_NK);
                assertLogin(context, CHE_701_NK);
                assertBecomeAvailable(context, CHE_701_NK);
                assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
                assertDriveEmptyToQuay(context, CHE_701_NK);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
                assertNoSlotLift(context, CHE_701_NK);
                // Confirming the unplanned container must switch the straddle to
                // FORM_STRADDLE_REHANDLE_LIFT with msgID 0, not keep it on the confirm form.
                assertConfirmUnplannedContainer(context, CHE_701_NK, CTR_TEST0000003_NK);

            }
        };
        template.initAndExecute();
    }

    @Test
    public void testLiftTwoOtherNonTwinedContainerWeight() {

        // This is set before the template is created, so the value is already in place when
        // initAndExecute runs. It is JVM-wide, like the twin-dispatch properties.
        System.setProperty("com.talbero.ecn4.gc.CHECK_SWAPPING_SCHEDULED_EXECUTION_INTERVAL", "0");

        CacheTemplate template;

        template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_KH, "303A16.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_KH, 'D', context);
                prepareDischargeWorkInstruction(WI_TEST0000001_KH, 1L, 1L, "K31", context);

                WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.1", WI_TEST0000002_KH, "303B16.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_KH, 'D', context);
                prepareDischargeWorkInstruction(WI_TEST0000002_KH, context);

                WorkFlowTestUtil.prepareMove(CTR_TEST0000003_NK, "K31-3.1", WI_TEST0000003_KH, "303C16.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000003_KH, 'D', context);
                prepareDischargeWorkInstruction(WI_TEST0000003_KH, context);

                // The local variant also sets _maximumWeight to 400L. The two-container lift that
                // follows must then be answered with msgID 425 instead of FORM_LADEN_TO_DEST.
                prepareTwinCapableStraddlesWithLessMaxWeight(context, CHE_701_NK);
                assertLogin(context, CHE_701_NK);
                assertBecomeAvailable(context, CHE_701_NK);
                assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
                assertDriveEmptyToQuay(context, CHE_701_NK);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
                assertLiftOthers(context, CHE_701_NK);
                assertTwinMode(context, CHE_701_NK);
                assertLiftTwoOverWeightContainers(context, CTR_TEST0000002_NK, CTR_TEST0000003_NK, CHE_701_NK);
            }

            // Applies the same settings as prepareTwinCapableStraddles plus _maximumWeight. Every
            // value goes through Ecn4Util.setValue by field name; kind and mode are long ordinals.
            private void prepareTwinCapableStraddlesWithLessMaxWeight(IEcn4Context inContext, CheNaturalKey... inCHEids) {

                Che che;
                for (CheNaturalKey cheID : inCHEids) {
                    che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheID, inContext);
                    TestCase.assertNotNull(che);
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.STRAD.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.SELF_COMPLETE.ordinal());
                    Ecn4Util.setValue(che, "_twinCarryCapable", true);
                    Ecn4Util.setValue(che, "_twinLiftCapable", true);
                    Ecn4Util.setValue(che, "_maximumWeight", 400L);
                }
            }
        };
        template.initAndExecute();
    }

    /**
     * enabled = false keeps TestNG from running this test. It checks that a check-tool position
     * update after a manual completion leaves the job COMPLETE and undispatched.
     */
    @Test(enabled = false)
    public void notAtestCheckToolVesselDischargeStraddleLogin() {

        CacheTemplate template;

        template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();

                // The five-argument prepareCrane does the two-argument setup and also marks the
                // queue blue. It sets the matching shift's visit to TESTVSL.
                prepareCrane(context, POW_K31_NK, " yard-Admin ", "TESTVSL", PowDispatchMode.OPTIMIZE);
                // The container starts at 050884 and is placed on vessel TESTVSL1. The discharge
                // instruction gets the queue and an estimated move time four hours ahead.
                prepareDischargeFromVessel(context, CTR_TEST0000001_NK, WI_TEST0000001_KH, "050884", " yard-Admin ");
                prepareStraddles(context, CHE_701_NK);

                assertLogin(context, CHE_701_NK);
                assertBecomeAvailable(context, CHE_701_NK);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, context);
                TestCase.assertNotNull(che);

                assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
                // The CHE state machine is reset by reflection before the manual completion. The
                // polling below then expects 701 to be back on FORM_LOGIN.
                resetCheOperations(context, che);
                assertManuallyCompleteWI(context, WI_TEST0000001_KH);

                // The check returns true once a 2609 query for 701 comes back containing
                // FORM_LOGIN. Any exception from the query counts as false. The numbers 100L and
                // 1000L are passed to waitForEvent as given.
                boolean cheLoggedOff = Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {

                        try {
                            String response = assertMessageRequestResponse("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", context);
                            return response.contains("FORM_LOGIN");
                        } catch (Exception e) {
                            return false;
                        }
                    }
                }, 100L, 1000L);

                TestCase.assertTrue("Che Logged Off", cheLoggedOff);

                // The position update is tagged with Updater.XPS_CHECK_TOOL, the same updater
                // carried by the manual completion event.
                DomainModelTestUtil.updateContainerPosition(CTR_TEST0000001_NK, "303A12.A", Updater.XPS_CHECK_TOOL, context);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_TEST0000001_KH.getKey(), context);
                TestCase.assertNotNull(workInstruction);

                WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertNotNull(workExecution);
                // The conf move stage is compared through intValue() with COMPLETE's XPS ordinal,
                // so a null conf stage throws NullPointerException instead of failing the
                // assertion.
                TestCase.assertEquals(WorkExecutionMoveStage.COMPLETE.getXpsOrdinal(), workExecution.getConfMoveStage().intValue());
                TestCase.assertFalse(workExecution.isDispatched(che));

            }

            // Completes the instruction inside a write action. The execution's move stage is set
            // to COMPLETE. A new ManualJobCompletionListener is then called directly with an
            // UPDATE event for that execution, tagged XPS_CHECK_TOOL.
            private void assertManuallyCompleteWI(IEcn4Context inContext, final IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder) throws Exception {

                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionIKeyHolder.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {

                    @Override
                    protected void run(ActionResult<Void> inResult) {

                        WorkExecution workExecution = workInstruction.getWorkExecution();
                        workExecution.setMoveStageEnum(WorkExecutionMoveStage.COMPLETE, true);

                        ManualJobCompletionListener manualJobCompletionListener = new ManualJobCompletionListener(inContext);
                        manualJobCompletionListener.domainModelChanged(new DomainModelEvent(workExecution, DomainModelEvent.DomainModelEventType.UPDATE, Updater.XPS_CHECK_TOOL));
                    }
                };

                // throwExceptionIfExists rethrows any failure recorded while run executed, so a
                // problem inside the write action fails the test here.
                ActionResult<Void> result = action.execute();
                result.throwExceptionIfExists();
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testPDSCancelVesselDischargeStraddleStateReset() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                prepareCrane(context, POW_K31_NK, " yard-Admin ", "TESTVSL", PowDispatchMode.OPTIMIZE);
                prepareDischargeFromVessel(context,
                        CTR_TEST0000001_NK, WI_TEST0000001_KH, "050884", " yard-Admin ");
                prepareStraddles(context, CHE_701_NK);
                assertLogin(context, CHE_701_NK);
                assertBecomeAvailable(context, CHE_701_NK);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, context);
                TestCase.assertNotNull(che);
                assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
                assertDriveEmptyToQuay(context, CHE_701_NK);
                // Discharge at tier "1" moves the job to CARRY_READY before the lift. The local
                // assertLiftContainer then lifts at Q0105.A, the slot this Bento event reports.
                assertBentoDischarge(CTR_TEST0000001_NK, context, "1");
                assertLiftContainer(context, CHE_701_NK);
                // This is the anonymous class's two-argument assertDriveLadenToRow. Because the
                // anonymous class declares that name, Java's name lookup hides the class-level
                // three- and four-argument overloads inside it.
                assertDriveLadenToRow(context, CHE_701_NK);
                // The CHE state machine is reset after the laden drive. The straddle must fall
                // back to FORM_LOGIN before the cancel is sent.
                resetCheOperations(context, che);
                boolean cheLoggedOff = Ecn4Util.waitForEvent(
                        new IEventCheck() {
                            @Override
                            public boolean eventOccured() {
                                try {
                                    String response = assertMessageRequestResponse(
                                            "<message type='2609' "
                                                    + " MSID='8'>"
                                                    + "  <che CHID='701'/>"
                                                    + "</message>", context);
                                    return response.contains("FORM_LOGIN");
                                } catch (Exception e) {
                                    return false;
                                }
                            }
                        }, 100L, 1000L);
                TestCase.assertTrue("Che Logged Off", cheLoggedOff);
                // After this cancel, the conf move stage must read CARRY_READY and the job must no
                // longer be dispatched to 701, even though it was carried laden.
                assertPDSCancel(context, CHE_701_NK);
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        WI_TEST0000001_KH.getKey(), context);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertNotNull(workExecution);
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_READY.getXpsOrdinal(), workExecution.getConfMoveStage().intValue());
                TestCase.assertFalse(workExecution.isDispatched(che));
            }


            // Sends AVAL='X' under the user element and expects FORM_LOGIN. The key object itself
            // is concatenated into CHID, so the id sent is CheNaturalKey's string form, not
            // value() as the other helpers use.
            private void assertPDSCancel(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
                String inputMsg = "<message type='2632' " + "MSID='293'>"
                        + "<che CHID='" + inCheNaturalKey + "'>"
                        + "<user AVAL='X'/> "
                        + "</che>" + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LOGIN']", inContext);
            }

            // Lifts from Q0105.A and checks the confirm form lists TEST0000001, then confirms it
            // at CTR. It then requires FORM_LADEN_TO_DEST, CARRY_UNDERWAY, the container, "No
            // Error" and job step LADEN_TO_ROW. The fixed EQID and CHID '701' in the queries fit
            // only CHE 701 carrying TEST0000001.
            private void assertLiftContainer(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>"
                        + "  <che CHID='" + inCheNaturalKey + "' action='L'>"
                        + "    <position PPOS='Q0105.A' JPOS='CTR' />"
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' "
                        + " MSID='8'>"
                        + "  <che CHID='701'/>"
                        + "</message>", "//container[@EQID='TEST0000001']", inContext);
                String inputMsg2 = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>"
                        + "  <che CHID='" + inCheNaturalKey + "'>"
                        + "    <container EQID='TEST0000001' JPOS='CTR' />"
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' "
                        + " MSID='8'>"
                        + "  <che CHID='701'/>"
                        + "</message>", "//work[@moveStage='CARRY_UNDERWAY']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' "
                        + " MSID='8'>"
                        + "  <che CHID='701'/>"
                        + "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' "
                        + " MSID='8'>"
                        + "  <che CHID='701'/>"
                        + "</message>", "//displayMsg[text()=\"No Error\"]", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }


            // Drives to PPOS 303A, a prefix of destination 303A16.A. It expects
            // FORM_LADEN_AT_DEST, then CARRY_UNDERWAY, the container still listed, "No Error" and
            // job step LADEN_AT_ROW.
            private void assertDriveLadenToRow(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>"
                        + "  <che CHID='" + inCheNaturalKey + "' action='B'>"
                        + "    <position PPOS='303A'/>"
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' "
                        + " MSID='8'>"
                        + "  <che CHID='701'/>"
                        + "</message>", "//work[@moveStage='CARRY_UNDERWAY']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' "
                        + " MSID='8'>"
                        + "  <che CHID='701'/>"
                        + "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' "
                        + " MSID='8'>"
                        + "  <che CHID='701'/>"
                        + "</message>", "//displayMsg[text()=\"No Error\"]", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

        };
        template.initAndExecute();
    }

    @Test
    public void testLiftPlannedConfMoveStage() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                prepareCrane(context, POW_K31_NK);

                // prepare a work instruction for the container
                WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "050882", WI_TEST0000001_KH, "303A16.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_KH, 'D', context);
                prepareDischargeWorkInstructionOnVessel(CTR_TEST0000001_NK, WI_TEST0000001_KH, "TESTVSL", context);
                prepareStraddles(context, CHE_701_NK);
                assertLogin(context, CHE_701_NK);
                assertBecomeAvailable(context, CHE_701_NK);
                assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
                assertBentoDischarge(CTR_TEST0000001_NK, context, "1");
                assertMoveStage(WI_TEST0000001_KH, WorkExecutionMoveStage.CARRY_READY, context);
                assertDriveEmptyToQuay(context, CHE_701_NK);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        WI_TEST0000001_KH.getKey(), context);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();

                TestCase.assertNotNull(workExecution);
                // The conf move stage is set back to PLANNED directly on the object after the quay
                // arrival. The lift must still reach FORM_LADEN_TO_DEST, and the move stage must
                // become CARRY_UNDERWAY.
                workExecution.setConfMoveStageEnum(WorkExecutionMoveStage.PLANNED); //  change move stage to planned

                assertDispatchedContainerLift(context, CHE_701_NK, CTR_TEST0000001_NK);
                assertMoveStage(WI_TEST0000001_KH, WorkExecutionMoveStage.CARRY_UNDERWAY, context);
            }
        };
        template.initAndExecute();
    }

    /**
     * Reads getMoveStageEnum only and never the conf move stage. Tests that care about the
     * confirmed stage compare getConfMoveStage themselves.
     */
    private void assertMoveStage(@NotNull IKeyHolder<WorkInstruction> inKeyHolder,
                                 @NotNull WorkExecutionMoveStage inMoveStage,
                                 @NotNull IEcn4Context inContext) {

        WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inKeyHolder.getKey(), inContext);
        assertNotNull(wi);
        WorkExecution we = wi.getWorkExecution();
        assertNotNull(we);
        assertEquals(inMoveStage, we.getMoveStageEnum());
    }

    /**
     * Sets kind STRAD and operating mode SELF_COMPLETE for each key, stored as long ordinals.
     * Ordinals follow enum declaration order, so reordering CheKind or CheOperatingMode changes
     * the stored value. With no keys the loop does nothing; an unknown key fails assertNotNull.
     */
    private void prepareStraddles(IEcn4Context inContext, CheNaturalKey... inCHEids) {

        for (CheNaturalKey cheID : inCHEids) {
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheID, inContext);
            assertNotNull(che);
            Ecn4Util.setValue(che, "_cheKind", (long) CheKind.STRAD.ordinal());
            Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.SELF_COMPLETE.ordinal());
        }
    }


    /**
     * Same as prepareStraddles, plus _twinCarryCapable and _twinLiftCapable set to true. The
     * two-container tests call it before switching the confirm list to TWIN.
     */
    private void prepareTwinCapableStraddles(IEcn4Context inContext, CheNaturalKey... inCHEids) {

        for (CheNaturalKey cheID : inCHEids) {
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheID, inContext);
            assertNotNull(che);
            Ecn4Util.setValue(che, "_cheKind", (long) CheKind.STRAD.ordinal());
            Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.SELF_COMPLETE.ordinal());
            Ecn4Util.setValue(che, "_twinCarryCapable", true);
            Ecn4Util.setValue(che, "_twinLiftCapable", true);

        }
    }



    @SafeVarargs
    private final void assertWorkInstructionsAssignedToCHE(IEcn4Context inContext, CheNaturalKey inCHEid, IKeyHolder<WorkInstruction>... inWIids) {

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCHEid, inContext);
        assertNotNull(che);

        for (IKeyHolder<WorkInstruction> workInstructionIKeyHolder : inWIids) {
            WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, workInstructionIKeyHolder.getKey(), inContext);
            assertNotNull(workInstruction);
            WorkExecution workExecution = workInstruction.getWorkExecution();
            assertNotNull(workExecution);
            WorkAssignment workAssignment = workExecution.getCheWorkAssignment();
            assertNotNull(workAssignment);
            Che assignedChe = workAssignment.getChe();
            assertNotNull(assignedChe);
            assertTrue(workExecution.isDispatched(che) && assignedChe.equalsByKey(che));
        }
    }

    /**
     * Logs each CHE in with LOGN 1234 in pool UNASSIGNED. The expected reply is FORM_UNAVAILABLE,
     * which is the formId assertBecomeAvailable sends next.
     */
    private void assertLogin(IEcn4Context inContext, CheNaturalKey... inCheNaturalKeys) throws Exception {

        for (CheNaturalKey cheNaturalKey : inCheNaturalKeys) {

            String cheID = cheNaturalKey.value();
            String inputMsg = "<message type='2632' MSID='2' formId='FORM_LOGIN'>"
                    + "  <che CHID='" + cheID + "'>"
                    + "    <user AVAL='L' PGRM='CHE' LOGN='1234'>"
                    + "      <pool name='UNASSIGNED'/>"
                    + "    </user>"
                    + "  </che>"
                    + "</message>";
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
        }
    }

    /**
     * Sends AVAL='A' from FORM_UNAVAILABLE and expects FORM_IDLE. It then checks the domain state
     * rather than only the form: job step IDLE and CHE status WORKING.
     */
    private void assertBecomeAvailable(IEcn4Context inContext, CheNaturalKey... inCheNaturalKeys) throws Exception {

        for (CheNaturalKey cheNaturalKey : inCheNaturalKeys) {

            String cheID = cheNaturalKey.value();
            String inputMsg = "<message type='2632' MSID='8' formId='FORM_UNAVAILABLE'>"
                    + "  <che CHID='" + cheID + "'>"
                    + "    <user AVAL='A'/>"
                    + "  </che>"
                    + "</message>";
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, inContext);
            assertNotNull(che);
            CheECState ecState = che.getECState();
            assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
            assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
        }
    }

    /**
     * Drives to PPOS K31 from FORM_EMPTY_TO_ORIGIN. The expected FORM_EMPTY_AT_ORIGIN is the form
     * each lift helper sends next. The CHE lookup only checks that the CHE exists.
     */
    private void assertDriveEmptyToQuay(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
        assertNotNull(che);

        String cheID = inCheNaturalKey.value();
        String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>"
                + "  <che CHID='" + cheID + "' action='B'>"
                + "    <position PPOS='K31'/>"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
    }

	/**
	 * PPOS is read from the container's current slot, so this must run while the container is
	 * still at its origin. SPOS '2' and JPOS CTR are fixed values, and the reply must be
	 * FORM_LADEN_TO_DEST.
	 */
	private void assertDispatchedContainerLift(IEcn4Context inContext,
											   CheNaturalKey inCheNaturalKey,
											   ContainerNaturalKey inContainerNaturalKey) throws Exception
	{
		String cheID = inCheNaturalKey.value();
		Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
		assertNotNull(container);
		String containerPosition = container.getPosition().getLocSlot();
		String inputMsg =
				"<message type='2630' MSID='6' formId='FORM_EMPTY_AT_ORIGIN'>" +
				"  <che CHID='" + cheID + "' action='L' SPOS='2'>" +
				"    <container EQID='" + inContainerNaturalKey.value() + "' JPOS='CTR'/>" +
				"    <position PPOS='" + containerPosition + "' JPOS='CTR'/>" +
				"  </che>" +
				"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
	}

	/**
	 * Lifts at NO_SLOT with no container and no formId. The reply must be FORM_CONFIRM_CONTAINER,
	 * the form every single-container confirm helper below starts from.
	 */
	private void assertNoSlotLift(IEcn4Context inContext,
								  CheNaturalKey inCheNaturalKey) throws Exception
	{
		String cheID = inCheNaturalKey.value();

		String inputMsg =
				"<message type='2630' MSID='6'>" +
				"  <che CHID='" + cheID + "' action='L'>" +
				"    <position PPOS='NO_SLOT' JPOS='CTR'/>" +
				"  </che>" +
				"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
	}

	/**
	 * A NO_SLOT lift with SPOS "Unknown" from FORM_EMPTY_AT_ORIGIN must open
	 * FORM_CONFIRM_CONTAINER with an option list of type UNKNOWN. A 2609 query for 701 must then
	 * show displayMsg 521.
	 */
	private void assertLiftOthers(IEcn4Context inContext,
								  CheNaturalKey inCheNaturalKey) throws Exception
	{
		String cheID = inCheNaturalKey.value();

		String inputMsg =
				"<message type='2630' MSID='6' formId='FORM_EMPTY_AT_ORIGIN'>" +
				"  <che CHID='" + cheID + "' action='L' SPOS=\"Unknown\">" +
				"    <position PPOS='NO_SLOT' JPOS='CTR'/>" +
				"  </che>" +
				"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']/che/option-list[@type=\"UNKNOWN\" ]", inContext);

		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				"  <che CHID='701'/>" +
				"</message>", "/message/che/displayMsg[@msgID='521']", inContext);
	}

	/**
	 * Message type 2727 with action changeListMode must turn the confirm form's option list to
	 * TWIN. The 2609 query then expects msgID 521 again, still on FORM_CONFIRM_CONTAINER.
	 */
	private void assertTwinMode(IEcn4Context inContext,
								CheNaturalKey inCheNaturalKey) throws Exception
	{
		String cheID = inCheNaturalKey.value();

		String inputMsg =
				"<message type='2727' MSID='6' formId='FORM_CONFIRM_CONTAINER'>" +
				"  <che CHID='" + cheID + "' action='changeListMode'>" +
				"  </che>" +
				"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']/che/option-list[@type=\"TWIN\" ]", inContext);

		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				"  <che CHID='701'/>" +
				"</message>", "/message[@formId='FORM_CONFIRM_CONTAINER']/che/displayMsg[@msgID='521']", inContext);
	}

	/**
	 * Confirms two containers at FWD and AFT in one 2631 message. The reply must be
	 * FORM_LADEN_TO_DEST with one work of count 2, planningIntent SINGLE and a job at
	 * CARRY_UNDERWAY.
	 */
	private void assertLiftTwoContainers(IEcn4Context inContext,
										 ContainerNaturalKey inContainerNaturalKey1,
										 ContainerNaturalKey inContainerNaturalKey2,
										 CheNaturalKey inCheNaturalKey) throws Exception
	{
		String cheID = inCheNaturalKey.value();
		String containerID1 = inContainerNaturalKey1.value();
		String containerID2 = inContainerNaturalKey2.value();
		String inputMsg =
				"<message type='2631' MSID='8' formId='FORM_CONFIRM_CONTAINER'>" +
				"  <che CHID='" + cheID + "'>" +
				"    <container EQID='" + containerID1 + "' JPOS='FWD'/>" +
				"    <container EQID='" + containerID2 + "' JPOS='AFT'/>" +
				"  </che>" +
				"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']/che/work[@count='2' and @planningIntent='SINGLE']/job[@moveStage='CARRY_UNDERWAY']", inContext);
	}

	/**
	 * Sends the same two-container request as assertLiftTwoContainers, but the reply must stay on
	 * FORM_CONFIRM_CONTAINER with msgID 425.
	 */
	private void assertLiftTwoOverWeightContainers(IEcn4Context inContext,
												   ContainerNaturalKey inContainerNaturalKey1,
												   ContainerNaturalKey inContainerNaturalKey2,
												   CheNaturalKey inCheNaturalKey) throws Exception
	{
		String cheID = inCheNaturalKey.value();
		String containerID1 = inContainerNaturalKey1.value();
		String containerID2 = inContainerNaturalKey2.value();
		String inputMsg =
				"<message type='2631' MSID='8' formId='FORM_CONFIRM_CONTAINER'>" +
				"  <che CHID='" + cheID + "'>" +
				"    <container EQID='" + containerID1 + "' JPOS='FWD'/>" +
				"    <container EQID='" + containerID2 + "' JPOS='AFT'/>" +
				"  </che>" +
				"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']/che/displayMsg[@msgID='425']", inContext);
	}

	/**
	 * Drops at fixed slots 303B16.A (FWD) and 303C16.A (AFT) and expects FORM_IDLE. It checks
	 * WI_TEST0000002_KH and WI_TEST0000003_KH by name, not through the container arguments, so the
	 * containers passed must be TEST0000002 and TEST0000003.
	 */
	private void assertDropTwoContainers(IEcn4Context inContext,
										 ContainerNaturalKey inContainerNaturalKey1,
										 ContainerNaturalKey inContainerNaturalKey2,
										 CheNaturalKey inCheNaturalKey) throws Exception
	{
		String cheID = inCheNaturalKey.value();
		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
		assertNotNull(che);
		inContainerNaturalKey1.value();
		inContainerNaturalKey2.value();
		Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey1, inContext);
		assertNotNull(container1);
		Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey2, inContext);
		assertNotNull(container2);
		String inputMsg =
				"<message type='2630' MSID='8' formId='FORM_LADEN_AT_DEST'>" +
				"  <che CHID='" + cheID + "' action='D'>" +
				"    <position PPOS='303B16.A' JPOS='FWD'/>" +
				"    <position PPOS='303C16.A' JPOS='AFT'/>" +
				"  </che>" +
				"</message>";
		// FORM_IDLE after a two-position drop means both carried jobs finished together, which the
		// COMPLETE checks on both instructions confirm.
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

		WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_TEST0000002_KH.getKey(), inContext);
		assertNotNull(workInstruction1);
		assertEquals(WorkExecutionMoveStage.COMPLETE, workInstruction1.getWorkExecution().getMoveStageEnum());

		WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_TEST0000003_KH.getKey(), inContext);
		assertNotNull(workInstruction2);
		assertEquals(WorkExecutionMoveStage.COMPLETE, workInstruction2.getWorkExecution().getMoveStageEnum());
	}

	/**
	 * The four confirm helpers send the same single-container CTR confirm with MSID 7 and differ
	 * only in the expected reply. This one expects msgID 203 on FORM_CONFIRM_CONTAINER.
	 */
	private void assertConfirmUnknownContainer(IEcn4Context inContext,
											   CheNaturalKey inCheNaturalKey,
											   ContainerNaturalKey inContainerNaturalKey) throws Exception
	{
		String cheID = inCheNaturalKey.value();
		String containerID = inContainerNaturalKey.value();
		String inputMsg =
				"<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='7'>" +
				"  <che CHID='" + cheID + "'>" +
				"    <container EQID='" + containerID + "' JPOS='CTR'/>" +
				"  </che>" +
				"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']/che/displayMsg[@msgID='203']", inContext);
	}

	/**
	 * Used when the named container is already carried by another straddle. The expected reply is
	 * msgID 539, still on the confirm form.
	 */
	private void assertConfirmCarryUnderwayContainer(IEcn4Context inContext,
											   CheNaturalKey inCheNaturalKey,
											   ContainerNaturalKey inContainerNaturalKey) throws Exception
	{
		String cheID = inCheNaturalKey.value();
		String containerID = inContainerNaturalKey.value();
		String inputMsg =
				"<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='7'>" +
				"  <che CHID='" + cheID + "'>" +
				"    <container EQID='" + containerID + "' JPOS='CTR'/>" +
				"  </che>" +
				"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']/che/displayMsg[@msgID='539']", inContext);
	}

	/**
	 * Here the reply must change form to FORM_STRADDLE_REHANDLE_LIFT, with msgID 0.
	 */
	private void assertConfirmUnplannedContainer(IEcn4Context inContext,
												 CheNaturalKey inCheNaturalKey,
												 ContainerNaturalKey inContainerNaturalKey) throws Exception
	{
		String cheID = inCheNaturalKey.value();
		String containerID = inContainerNaturalKey.value();
		String inputMsg =
				"<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='7'>" +
				"  <che CHID='" + cheID + "'>" +
				"    <container EQID='" + containerID + "' JPOS='CTR'/>" +
				"  </che>" +
				"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_STRADDLE_REHANDLE_LIFT']/che/displayMsg[@msgID='0']", inContext);
	}

	/**
	 * Used for a container whose instruction is still PLANNED on the vessel. The expected reply is
	 * msgID 540 on the confirm form.
	 */
	private void assertConfirmContainerStillOnBoard(IEcn4Context inContext,
												 CheNaturalKey inCheNaturalKey,
												 ContainerNaturalKey inContainerNaturalKey) throws Exception
	{
		String cheID = inCheNaturalKey.value();
		String containerID = inContainerNaturalKey.value();
		String inputMsg =
				"<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='7'>" +
				"  <che CHID='" + cheID + "'>" +
				"    <container EQID='" + containerID + "' JPOS='CTR'/>" +
				"  </che>" +
				"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']/che/displayMsg[@msgID='540']", inContext);
	}

	/**
	 * The destination PPOS is the container's slot as read at call time, after the lift. The reply
	 * must be FORM_LADEN_AT_DEST.
	 */
	private void assertDriveLadenToRow(IEcn4Context inContext,
									   CheNaturalKey inCheNaturalKey,
									   ContainerNaturalKey inContainerNaturalKey) throws Exception
	{
		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
		assertNotNull(che);
		String cheID = inCheNaturalKey.value();
		Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
		assertNotNull(container);
		String containerPosition = container.getPosition().getLocSlot();
		String inputMsg =
				"<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
				"  <che CHID='" + cheID + "' action='B'>" +
				"    <position PPOS='" + containerPosition + "'/>" +
				"  </che>" +
				"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
	}

	/**
	 * Sends one position element per container, in argument order, each taken from that
	 * container's current slot.
	 */
	private void assertDriveLadenToRow(IEcn4Context inContext,
									   CheNaturalKey inCheNaturalKey,
									   ContainerNaturalKey inContainerNaturalKey1,
									   ContainerNaturalKey inContainerNaturalKey2) throws Exception
	{
		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
		assertNotNull(che);
		String cheID = inCheNaturalKey.value();
		Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey1, inContext);
		assertNotNull(container1);
		String containerPosition1 = container1.getPosition().getLocSlot();
		Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey2, inContext);
		assertNotNull(container2);
		String containerPosition2 = container2.getPosition().getLocSlot();
		String inputMsg =
				"<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
				"  <che CHID='" + cheID + "' action='B'>" +
				"    <position PPOS='" + containerPosition1 + "'/>" +
				"    <position PPOS='" + containerPosition2 + "'/>" +
				"  </che>" +
				"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
	}

	/**
	 * Turns an existing instruction into a ready discharge. It sets move kind DSCH, both move
	 * stages to CARRY_READY as a long XPS ordinal, the crane lane and tier, and the fetch CHE name
	 * and id. Each field gets its own update call. inFetchCheName must name an existing CHE, such
	 * as K31.
	 */
	private void prepareDischargeWorkInstruction(@NotNull IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder,
												 long inLane, long inTier, String inFetchCheName,
												 @NotNull IEcn4Context inContext)
	{
		Che fetchChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inFetchCheName), inContext);
		assertNotNull(fetchChe);

		WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionIKeyHolder.getKey(), inContext);
		assertNotNull(workInstruction);
		DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DSCH.toString()), inContext);

		WorkExecution workExecution = workInstruction.getWorkExecution();
		assertNotNull(workExecution);
		long moveStage = WorkExecutionMoveStage.CARRY_READY.getXpsOrdinal();
		// MOVE_STAGE and CONF_MOVE_STAGE get the same ordinal, so the live and confirmed stages
		// agree before any straddle is dispatched.
		DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, moveStage), inContext);
		DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.CONF_MOVE_STAGE, moveStage), inContext);

		DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.CRANE_LANE, inLane), inContext);
		DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.CRANE_LANE_TIER, inTier), inContext);

		DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.FETCH_CHE_NAME, fetchChe.getShortName()), inContext);
		DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.FETCH_CHE_ID, fetchChe.getCheId()), inContext);
	}

	/**
	 * Only sets move kind DSCH, leaving stage, lane, tier and fetch CHE as prepareMove left them.
	 */
	private void prepareDischargeWorkInstruction(@NotNull IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder,
												 @NotNull IEcn4Context inContext)
	{
		WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionIKeyHolder.getKey(), inContext);
		assertNotNull(workInstruction);
		DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DSCH.toString()), inContext);
	}

	/**
	 * Puts the container on vessel inVesselID by writing LOC_TYPE 'V' and LOC_ID on its position.
	 * It sets move kind DSCH through the key holder, then both move stages to PLANNED in one
	 * update. In these tests a vesselDischarge Bento event moves such a job on to CARRY_READY.
	 */
	private void prepareDischargeWorkInstructionOnVessel(@NotNull ContainerNaturalKey inContainerNaturalKey,
														 @NotNull IKeyHolder<WorkInstruction> inWorkInstructionNaturalKey,
														 String inVesselID,
														 @NotNull IEcn4Context inContext)
	{
		Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
		assertNotNull(container);
		Map<MetafieldId, Object> containerPositionMap = new HashMap<MetafieldId, Object>();
		containerPositionMap.put(ContainerPositionBizMetafield.LOC_TYPE, 'V');
		containerPositionMap.put(ContainerPositionBizMetafield.LOC_ID, inVesselID);
		// The update targets the position object returned by getContainerPosition, not the
		// container itself.
		DomainModelTestUtil.update(container.getContainerPosition(), containerPositionMap, inContext);

		Map<MetafieldId, Object> workInstructionMap = new HashMap<MetafieldId, Object>();
		workInstructionMap.put(WorkInstructionBizMetafield.MOVE_KIND, "DSCH");
		DomainModelTestUtil.update(inWorkInstructionNaturalKey, workInstructionMap, inContext);
		WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionNaturalKey.getKey(), inContext);
		assertNotNull(workInstruction);
		WorkExecution workExecution = workInstruction.getWorkExecution();
		assertNotNull(workExecution);
		long moveStage = WorkExecutionMoveStage.PLANNED.getXpsOrdinal();
		Map<MetafieldId, Object> workExecutionMap = new HashMap<MetafieldId, Object>();
		workExecutionMap.put(WorkExecutionBizMetafield.MOVE_STAGE, moveStage);
		workExecutionMap.put(WorkExecutionBizMetafield.CONF_MOVE_STAGE, moveStage);
		DomainModelTestUtil.update(workExecution, workExecutionMap, inContext);
	}
	/**
	 * The two-argument crane setup fixes queue yard-Admin and vessel TESTVSL. The five-argument
	 * overload below also marks the queue blue and sets the shift's visit.
	 */
	private void prepareCrane(IEcn4Context inContext, PointOfWorkNaturalKey inPointOfWorkNaturalKey)
	{
		// Get the crane (POW) domain object and set its dispatch mode to be "optimizing".
		PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inPointOfWorkNaturalKey, inContext);
		assertNotNull(pointOfWork);
		// Dispatch mode is stored as the long ordinal of PowDispatchMode.OPTIMIZE, so it depends
		// on enum declaration order.
		DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.OPTIMIZE.ordinal())), inContext);
		DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), inContext);

		// Get the crane (CHE) domain object with the same name as the POW and assign it to vessel "TESTVSL".
		Che crane = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inPointOfWorkNaturalKey.value()), inContext);
		assertNotNull(crane);
		DomainModelTestUtil.update(crane, Collections.singletonMap(CheBizMetafield.VESSEL_CODE, "TESTVSL"), inContext);

		// Create an action to be used to get all shifts.
		final IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
		// The read action is built here but only runs at execute() further down. getAll() is
		// called inside it and the list comes back through ActionResult.
		AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext) {

			@Override
			protected void run(ActionResult<List<WorkShift>> inResult) {
				inResult.setResultValue(workShiftMapper.getAll());
			}
		};

		// Get the queue " yard-Admin "
		WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get(" yard-Admin ".trim()), inContext);
		assertNotNull(workQueue);

		ActionResult<List<WorkShift>> actionResult = action.execute();
		actionResult.throwExceptionIfExists();
		List<WorkShift> workShifts = actionResult.getResultValue();
		// A null list, or no shift owned by this POW, leaves shifts and the queue untouched. break
		// stops at the first matching shift, so later matches are never changed.
		if (workShifts != null) {
			for (WorkShift workShift : workShifts) {
				// Work shift for the given POW...
				if (pointOfWork.equalsByKey(workShift.getOwnerPow())) {
					Date currentTime = new Date();
					// Starts now, for an hour.
					DomainModelTestUtil.update(workShift, Collections.singletonMap(WorkShiftBizMetafield.START_TIME, currentTime), inContext);
					DomainModelTestUtil.update(workShift, Collections.singletonMap(WorkShiftBizMetafield.DURATION, Long.valueOf(3600L)), inContext);
					// Assign this work shift to be the first related work shift for queue yard-Admin
					DomainModelTestUtil.update(workQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, workShift.getKey()), inContext);
					break;
				}
			}
		}
	}

	/**
	 * Sends action A from FORM_IDLE naming the container, and the reply must be
	 * FORM_EMPTY_TO_ORIGIN. Only the form is checked, so tests verify the assignment afterwards
	 * with assertWorkInstructionsAssignedToCHE.
	 */
	private void assertDispatch(final IEcn4Context inContext, CheNaturalKey inCheNaturalKey, final ContainerNaturalKey inContainerNaturalKey) throws Exception
    {
		// Dispatch the container to the CHE...
		String cheID = inCheNaturalKey.value();
		String containerID = inContainerNaturalKey.value();
		String inputMsg = "<message type='2630' MSID='4' formId='FORM_IDLE'>" +
				"  <che CHID='" + cheID +"' action='A'>" +
				"    <container EQID='"+containerID+"'/>" +
				"  </che>" +
				"</message>";

	    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
    }

	/**
	 * Cancels from FORM_EMPTY_AT_ORIGIN with action X, expecting FORM_CONFIRM_CONTAINER. A Bento
	 * CHE reset with ABANDON_JOB and expected result 0 follows. Only after that must the CHE be
	 * IDLE and the job back at CARRY_READY.
	 */
	private void assertCancel(@NotNull final IKeyHolder<WorkInstruction> inKeyHolder, final IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception
    {
	    String cheID = inCheNaturalKey.value();

		// cancel the move
		String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'> " +
				"<che CHID='"+cheID+"' action='X'>  "+
				"</che></message>";

		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

		Che cheBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
		assertNotNull(cheBefore);
		// getCheId().shortValue() narrows the id to short, so an id above 32767 wraps; for
		// example, 40000 becomes -25536.
		resetCheMessageInBento(cheBefore.getNaturalKey(), cheBefore.getCheId().shortValue(), 0, inContext);

		// The CHE is looked up again after the reset instead of reusing cheBefore, so the job step
		// comes from a lookup made after the reset.
		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
		assertNotNull(che);
		assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

		WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inKeyHolder.getKey(), inContext);
		assertNotNull(workInstruction);

		WorkExecution workExecution = workInstruction.getWorkExecution();

		WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
		assertEquals(WorkExecutionMoveStage.CARRY_READY, moveStage);
	}

	/**
	 * Builds a CheMessageRequest with the CHE key, short id, a text, a work instruction key and
	 * reset style ABANDON_JOB. It runs the request through CheResetRequestProcessor and requires a
	 * CheResetResponse whose integer result equals inExpectedBentoResult. Its only caller ignores
	 * the returned node.
	 */
	private BentoNode resetCheMessageInBento(CheNaturalKey inCheNaturalKey, short inShortId, int inExpectedBentoResult, @NotNull final IEcn4Context inContext)
	{
		// These are the same digits as WI_TEST0000001_KH's key, so every reset sent here names
		// that instruction whatever CHE is passed.
		final String workInstructionPKey = "-1599022048";
		final String cheTestMessage = "Test Message";

		BentoNode bentoRequestNode = new BentoNode("CheMessageRequest");

		bentoRequestNode.addString("cheNaturalKey", inCheNaturalKey.value());
		bentoRequestNode.addShort("cheId", inShortId);
		bentoRequestNode.addString("cheMessageText", cheTestMessage);
		bentoRequestNode.addString("workInstructionPKey", workInstructionPKey);
		// The reset style is sent as the enum's ordinal narrowed to short, so it depends on
		// CheResetStyle's declaration order.
		bentoRequestNode.addShort("cheResetStyle", (short) CheResetStyle.ABANDON_JOB.ordinal());

		logBento(bentoRequestNode, "Bento Request");

		IBentoRequestProcessor bentoRequestProcessor = new CheResetRequestProcessor(inContext);
		// The envelope is built from the request with the number 2 as given, and getMessage()
		// unwraps the response node, which is logged before the checks.
		BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(bentoRequestNode, 2)).getMessage();
		logBento(responseNode, "Bento response");
		assertEquals("CheResetResponse", responseNode.getName());

		assertEquals(inExpectedBentoResult, responseNode.getInteger("result"));

		return responseNode;
	}

	/**
	 * Converts the node to an XML Element, renders it with Ecn4Util.buildString and logs it at
	 * info level after the given prefix.
	 */
	private static void logBento(@NotNull BentoNode inBentoRequestNode, @NotNull String inMessage)
	{
		Element element = inBentoRequestNode.toXmlElement();
		String bentoXml = Ecn4Util.buildString(element);
		LOGGER.info(inMessage + ": " + bentoXml);
	}

	/**
	 * Prepares a discharge from inDischLoc to 303A16.A on vessel TESTVSL1, then sets the queue, a
	 * false definite-move flag and an estimated move time on the instruction by field name.
	 * inDischQueue is trimmed before lookup, so " yard-Admin " finds queue yard-Admin.
	 */
	private void prepareDischargeFromVessel(final IEcn4Context inContext, final ContainerNaturalKey inContainerNaturalKey, @NotNull final IKeyHolder<WorkInstruction> inDischargeWIKey, @NotNull String inDischLoc, @NotNull String inDischQueue)
	{
        // Prepare "discharge" move of the container from the given location to truck 303A16.

		WorkFlowTestUtil.prepareMove(inContainerNaturalKey, inDischLoc, inDischargeWIKey, "303A16.A", inContext);

		// Prepare the work instruction for the container on vessel TESTVSL1.
		prepareDischargeWorkInstructionOnVessel(inContainerNaturalKey, inDischargeWIKey, "TESTVSL1", inContext);

		// Get the discharge queue...
		final WorkQueue workQueueDischarge = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get(inDischQueue.trim()), inContext);
		assertNotNull(workQueueDischarge);

		// Move four hours to the future!
		Calendar dischargeEstimatedMoveTime = Calendar.getInstance();
		// The estimate is counted from the current time; for example, an instance created at 10:00
		// reads 14:00 after this add.
		dischargeEstimatedMoveTime.add(Calendar.HOUR, 4);

		WorkInstruction workInstructionDischarge = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inDischargeWIKey.getKey(), inContext);
		assertNotNull(workInstructionDischarge);
		Ecn4Util.setValue(workInstructionDischarge, "_queueRef", workQueueDischarge);
		Ecn4Util.setValue(workInstructionDischarge, "_isDefiniteMove", false);
		Ecn4Util.setValue(workInstructionDischarge, "_estimatedMoveTime", dischargeEstimatedMoveTime.getTime());
	}

    /**
     * Works like the two-argument prepareCrane, but queue, vessel and dispatch mode are passed in.
     * It also sets Q_IS_BLUE on the queue and VISIT on the matching shift.
     */
    private void prepareCrane(IEcn4Context inContext, PointOfWorkNaturalKey inPointOfWorkNaturalKey, String inWorkQueue, String inVesselCode, PowDispatchMode inPowDispatchMode)
    {
    	// Get the crane (POW) domain object and set its dispatch mode to the given one.
        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inPointOfWorkNaturalKey, inContext);
        assertNotNull(pointOfWork);
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(inPowDispatchMode.ordinal())), inContext);
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), inContext);

        // Get the crane (CHE) domain object with the same name as the POW and assign it to the given vessel.
        Che crane = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inPointOfWorkNaturalKey.value()), inContext);
        assertNotNull(crane);
        DomainModelTestUtil.update(crane, Collections.singletonMap(CheBizMetafield.VESSEL_CODE, inVesselCode), inContext);

        // Create an action to be used to get all shifts.
        final IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
        AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext) {

            @Override
            protected void run(ActionResult<List<WorkShift>> inResult) {
                inResult.setResultValue(workShiftMapper.getAll());
            }
        };

        // Get the given queue.
        WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get(inWorkQueue.trim()), inContext);
        assertNotNull(workQueue);
        
        // Set the queue to be blue.
        DomainModelTestUtil.update(workQueue, Collections.singletonMap(WorkQueueBizMetafield.Q_IS_BLUE, true), inContext);

        assertNotNull(workQueue);
        
        // Discover shifts in which the POW is assigned.
        ActionResult<List<WorkShift>> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        List<WorkShift> workShifts = actionResult.getResultValue();
        // As in the two-argument version, a null list or no matching shift leaves shift and queue
        // unchanged, and only the first shift owned by the POW is updated.
        if (workShifts != null) {
            for (WorkShift workShift : workShifts) {
                // Work shift for the given POW...
                if (pointOfWork.equalsByKey(workShift.getOwnerPow())) {
                    Date currentTime = new Date();
                    // Starts now, for an hour.
                    DomainModelTestUtil.update(workShift, Collections.singletonMap(WorkShiftBizMetafield.START_TIME, currentTime), inContext);
                    DomainModelTestUtil.update(workShift, Collections.singletonMap(WorkShiftBizMetafield.DURATION, Long.valueOf(3600L)), inContext);
                    // Assign the given vessel as current visit for this work shift.
                    DomainModelTestUtil.update(workShift, Collections.singletonMap(WorkShiftBizMetafield.VISIT, inVesselCode), inContext);
                    // Assign this work shift to be the first related work shift for the given queue.
                    DomainModelTestUtil.update(workQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, workShift.getKey()), inContext);
                    break;
                }
            }
        }
    }

    /**
     * Finds resetStateMachine on ResetOperations by name and calls setAccessible(true) so the call
     * works even if the method is not public. It invokes the method on a new ResetOperations for
     * the CHE. Exceptions thrown inside reach the caller wrapped in InvocationTargetException.
     */
    private void resetCheOperations(IEcn4Context inContext, Che inChe) throws InvocationTargetException, IllegalAccessException
    {
        // Reset the che state machine through reflection.
        Method resetStateMachineMethod = Ecn4Util.findMethod(ResetOperations.class, "resetStateMachine");
        resetStateMachineMethod.setAccessible(true);
        ResetOperations resetOperations = new ResetOperations(inContext);
        resetStateMachineMethod.invoke(resetOperations, inChe);
	}

	/**
	 * Sends a vesselDischarge event from crane K31 with one eventSubject: loc id Y, lane 0, the
	 * given tier and slot Q0105.A, the slot assertLiftContainer later lifts from. The reply must
	 * be named response and pass assertSuccessResponse. The equipment id uses the key's
	 * toString(), unlike the value() used in the XML helpers.
	 */
	private void assertBentoDischarge(@NotNull final ContainerNaturalKey inContainerNaturalKey, @NotNull final IEcn4Context inContext, @NotNull String inTier)
	{
		BentoNode requestNode = new BentoNode("EcEvent");
		requestNode.addString("eventType", "vesselDischarge");
		requestNode.addInstant("eventTime", new Date());
		requestNode.addString("eventChe", "K31");

		BentoNode subjectsNode = new BentoNode("eventSubjects");
		BentoNode subjectNode = new BentoNode("eventSubject");
		subjectNode.addString("eventEquipment", inContainerNaturalKey.toString());
		subjectNode.addString("eventLocId", "Y");
		subjectNode.addString("eventLane", "0");
		subjectNode.addString("eventTier", inTier);
		subjectNode.addString("eventLocSlot", "Q0105.A");
		subjectsNode.addChildNode(subjectNode);
		requestNode.addChildNode(subjectsNode);

		IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
		BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();

		assertEquals("response", responseNode.getName());
		// Checking the name first makes a reply of another kind fail with a clear mismatch before
		// the success assertion inspects it.
		BentoMessageAssert.assertSuccessResponse(responseNode);
	}
}
