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

import java.io.IOException;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = "xmlrdt")
public class StraddleVesselDischargeContainerValidationSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  private static final CheNaturalKey CHE_701_NK = CheNaturalKey.get("701");
  private static final CheNaturalKey CHE_702_NK = CheNaturalKey.get("702");

  private static final ContainerNaturalKey CTR_TEST0000001_NK = ContainerNaturalKey.get("TEST0000001");
  /**
   * This container number is never prepared, so the yard has no record of it.
   */
  private static final ContainerNaturalKey CTR_UNKNOWN0001_NK = ContainerNaturalKey.get("TESTUNKN001");
  /**
   * All tests share this work instruction key, which is bound to TEST0000001 by prepareMove at the
   * start of each test.
   */
  private static final IKeyHolder<WorkInstruction> WI_TEST0000001_KH = WorkInstructionKeyHolder.get(-1599022048L);

  @Test
  public void testCancelVesselDischargeStraddleLadenAtDest() {

    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Setup container
        WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_KH, "303A16.A", context);
        // Every test marks the work instruction with prioritization 'D' before the discharge work
        // instruction and straddles are set up. This order is kept in all four tests.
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
        // The cancel is issued while the straddle is laden and heading to the row, after the lift
        // and before the drop.
        assertDriveLadenToRow(context, CHE_701_NK, CTR_TEST0000001_NK);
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
        // Redispatching to 701 checks that a CHE can take back a job it cancelled itself.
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
        // Both straddles are available before the first dispatch, yet the dispatch is still
        // expected to go to 701.
        assertLogin(context, CHE_702_NK);
        assertBecomeAvailable(context, CHE_702_NK);
        assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
        assertDriveEmptyToQuay(context, CHE_701_NK);
        assertDispatchedContainerLift(context, CHE_701_NK, CTR_TEST0000001_NK);
        assertDriveLadenToRow(context, CHE_701_NK, CTR_TEST0000001_NK);
        assertCancelJob(context, CHE_701_NK, WI_TEST0000001_KH);
        // CHE 702 was logged in and made available before the dispatch so it can accept the
        // cancelled job. Redispatching to 702 checks that the job is not tied to the CHE that
        // cancelled it.
        assertRedispatchJob(context, CHE_702_NK, CTR_TEST0000001_NK, WI_TEST0000001_KH);
      }
    };
    template.initAndExecute();
  }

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
    // Sends a 2630 message with action 'X' for this CHE; the cancel counts as accepted only if the
    // reply returns the CHE to the idle form.
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

    WorkInstruction workInstruction
        = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWIKeyHolder.getKey(), inContext);
    assertNotNull(workInstruction);
    WorkExecution workExecution = workInstruction.getWorkExecution();
    assertNotNull(workExecution);
    // After the cancel the work instruction keeps its work execution, but the execution must hold
    // no CHE work assignment and must no longer be dispatched to this CHE. The job stays open for
    // redispatch rather than being deleted.
    WorkAssignment workAssignment = workExecution.getCheWorkAssignment();
    assertNull(workAssignment);
    assertFalse(workExecution.isDispatched(che));
  }

  private void assertRedispatchJob(IEcn4Context inContext,
                                   CheNaturalKey inCheNaturalKey,
                                   ContainerNaturalKey inContainerNaturalKey,
                                   IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder)
      throws Exception {
    // The same dispatch and assignment checks as the first dispatch are reused, so the new CHE
    // must receive the same container and work instruction.
    assertDispatch(inContext, inCheNaturalKey, inContainerNaturalKey);
    assertWorkInstructionsAssignedToCHE(inContext, inCheNaturalKey, inWorkInstructionIKeyHolder);
    WorkInstruction workInstruction
        = DomainObjectHandlerTestUtil
        .getDomainObjectByKey(WorkInstruction.class, inWorkInstructionIKeyHolder.getKey(), inContext);
    assertNotNull(workInstruction);
    WorkExecution workExecution = workInstruction.getWorkExecution();
    assertNotNull(workExecution);
    // A redispatch after a laden cancel must resume at CARRY_READY, since the container is already
    // on the carrier. A null move stage fails the assertion just like a wrong stage.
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
        // This repeats the assignment check after the empty drive, so the work instruction must
        // still belong to 701 before the unknown lift.
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
        // A lift is reported without a slot, so the straddle lifts a box other than the one it was
        // dispatched for.
        assertNoSlotLift(context, CHE_701_NK);
        // The lifted box's number is confirmed as one the yard has no record of, after the
        // dispatched work instruction was checked as still assigned.
        assertConfirmUnknownContainer(context, CHE_701_NK, CTR_UNKNOWN0001_NK);
      }
    };
    template.initAndExecute();
  }

}
