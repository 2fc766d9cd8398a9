/*
 * Runs TestNG scenarios in which crane K31 discharges containers from vessel TESTVSL onto quay
 * lanes and tiers, and straddles 701, 702 and 720 are driven through XML RDT messages to check
 * which work instruction each one holds as it arrives. Each test builds a CacheTemplate whose
 * execute body passes the bootstrap's IEcn4Context to the helpers. prepareCrane and
 * prepareStraddles set up the equipment. prepareDischargeOnVesselWorkInstruction and
 * dischargeSingleContainerToLaneTierViaBento put containers on the quay. The assert helpers send
 * messages and check both the reply form and the stored assignments. A straddle goes through
 * login, becoming available and dispatch before it arrives, because each helper expects the form
 * or job step that the previous step left.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.xml.sax.SAXException;
import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.bento.SwapCheckRequestProcessor;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.xpscache.util.BentoMessageAssert;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.xpscache.CheBizMetafield;
import java.util.HashMap;
import com.talbero.ecn4.bento.CheResetRequestProcessor;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheResetStyle;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.util.Ecn4Util;
import org.apache.log4j.Logger;
import org.jdom.Element;
import com.talbero.ecn4.mapper.api.IWorkShiftMapper;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.model.impl.WorkShift;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.CheECStateBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.WorkShiftBizMetafield;
import java.util.Date;
import java.util.List;
import com.talbero.ecn4.bento.EcEventMessageProcessor;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkExecutionBizMetafield;


/**
 * Test cases in this file:
 *
 * testArrivalAtQuayContainerSwapLiftOthers
 * testOutOfSequenceArrivalAtQuayContainerSwapStraddleRemainsAtQuay
 */
@Test(groups = "xmlrdt")
public class StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  /*
  KEY MAKERS
   */
  private static final CheNaturalKey CHE_K31_NK = CheNaturalKey.get("K31");
  /**
   * Crane K31 is reached through two keys that share one value: this point-of-work key, and
   * CHE_K31_NK for the crane as a CHE. prepareCrane builds the crane's CHE key from this key's
   * text, so both lookups resolve "K31". The discharge helper passes CHE_K31_NK as the fetching
   * CHE, and the crane's short name and id are written onto each work execution.
   */
  private static final PointOfWorkNaturalKey POW_K31_NK = PointOfWorkNaturalKey.get("K31");
  /**
   * Each straddle key's value is also placed in the CHID attribute of the XML messages through
   * value(). The same text therefore identifies the straddle both in domain lookups and in the
   * request documents.
   */
  private static final CheNaturalKey CHE_701_NK = CheNaturalKey.get("701");
  private static final CheNaturalKey CHE_702_NK = CheNaturalKey.get("702");
	/**
	 * Only logBento writes to this logger. It logs each CHE reset request and its response as XML
	 * text at info level.
	 */
	private static final Logger LOGGER = Logger.getLogger(StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.class);
  private static final String QUEUE = " yard-Admin ";

  // Two containers are discharged by the crane; the straddles swap their work instructions and one lifts both containers.
  @Test
  public void testArrivalAtQuayContainerSwapLiftOthers() {
    (new CacheTemplate(TestConfiguration.DEFAULT) {
      // Both containers are discharged before either straddle is configured, so 701 and 702 find
      // both instructions already on the quay when they become available. initAndExecute, called
      // on the template below, starts this body.
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // The crane is armed before any move exists. The dispatch mode, vessel code and shift set
        // by prepareCrane are therefore in place when the discharge events arrive.
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.prepareCrane(context, POW_K31_NK);
        WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_NK, "303A16.A", context); // Move (Import) the first container to the discharge block.
        // Prioritization value 'D' is set right after the move is prepared. Most scenarios here
        // use the same order for every instruction: prepareMove, then set prioritization, then
        // prepare the discharge.
        WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_NK, 'D', context);
        // The vessel slot "01.03.82" becomes the container's LOC_SLOT on vessel TESTVSL. The
        // second container gets "01.05.82", so the two discharges start from different vessel
        // slots.
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.prepareDischargeOnVesselWorkInstruction(WI_TEST0000001_NK, "01.03.82", context);
        // Lane 1, tier 1 matches the "K31-1.1" position given to prepareMove, and the int
        // arguments widen to the long lane and tier parameters. The first container is on the quay
        // before the second one is even prepared.
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000001_NK, CHE_K31_NK, 1, 1);
        WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.1", WI_TEST0000002_NK, "303B16.A", context); // Move (Import) the second container to the discharge block.
        WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_NK, 'D', context);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.prepareDischargeOnVesselWorkInstruction(WI_TEST0000002_NK, "01.05.82", context);
        // The second container lands in lane 2, tier 1, matching its "K31-2.1" position. The two
        // containers therefore sit in adjacent lanes at the same tier.
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000002_NK, CHE_K31_NK, 2, 1);
        // Both straddles are configured in one call before either logs in. prepareStraddles sets
        // the twin-lift and twin-carry flags that the two-container confirm at the end of this
        // scenario works with.
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.prepareStraddles(context, CHE_701_NK, CHE_702_NK);
        // 701 logs in and becomes available before 702 does. For each straddle the login and
        // availability pair must stay in this order, because availability is sent on the form that
        // login returns.
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertLogin(context, CHE_701_NK);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertBecomeAvailable(context, CHE_701_NK);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertLogin(context, CHE_702_NK);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertBecomeAvailable(context, CHE_702_NK);
        // Dispatch pairs 701 with the first container and 702 with the second. Each call passes
        // only if the reply moves to FORM_EMPTY_TO_ORIGIN.
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertDispatch(context, CHE_702_NK, CTR_TEST0000002_NK);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertWorkInstructionsAssignedToCHE(context, CHE_702_NK, WI_TEST0000002_NK);
        // Before any arrival, both instructions must be assigned as dispatched and neither may be
        // suspended. Any change checked below can therefore be traced to 702's arrival.
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertWorkInstructionsNotSuspended(context, WI_TEST0000001_NK, WI_TEST0000002_NK);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertDriveEmptyToQuay(context, CHE_702_NK); // 702 is driving to its discharge spot.
        // Only 702 has arrived, yet the instructions are now crossed: 702 holds WI1, the container
        // in lane 1, and 701, still driving, holds WI2 in lane 2.
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000002_NK);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertWorkInstructionsAssignedToCHE(context, CHE_702_NK, WI_TEST0000001_NK);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertWorkInstructionsNotSuspended(context, WI_TEST0000001_NK, WI_TEST0000002_NK);
        // 702 reports a lift without naming a slot. The reply must be FORM_CONFIRM_CONTAINER,
        // which lets the next step name the containers explicitly.
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertNoSlotLift(context, CHE_702_NK);
        // 702 confirms both containers, the first as FWD and the second as AFT. The reply must
        // show a work element with count 2 under a SINGLE planning intent, with jobs
        // CARRY_UNDERWAY, even though 701 was last asserted as holding WI2.
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertLiftTwoContainers(context, CTR_TEST0000001_NK, CTR_TEST0000002_NK, CHE_702_NK);
      }
    }).initAndExecute();
  }

  // The out-of-sequence straddle remains near the quay.
  @Test
  public void testOutOfSequenceArrivalAtQuayContainerSwapStraddleRemainsAtQuay() {
    (new CacheTemplate(TestConfiguration.DEFAULT) {
      // This scenario repeats the first one's setup, dispatch and first arrival exactly. It
      // differs only afterwards: pauses are inserted, 701 also arrives, and no lift is performed.
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.prepareCrane(context, POW_K31_NK);
        WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_NK, "303A16.A", context); // Move (Import) the first container to the discharge block.
        WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_NK, 'D', context);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.prepareDischargeOnVesselWorkInstruction(WI_TEST0000001_NK, "01.03.82", context);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000001_NK, CHE_K31_NK, 1, 1);
        WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.1", WI_TEST0000002_NK, "303B16.A", context); // Move (Import) the second container to the discharge block.
        WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_NK, 'D', context);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.prepareDischargeOnVesselWorkInstruction(WI_TEST0000002_NK, "01.05.82", context);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000002_NK, CHE_K31_NK, 2, 1);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.prepareStraddles(context, CHE_701_NK, CHE_702_NK);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertLogin(context, CHE_701_NK);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertBecomeAvailable(context, CHE_701_NK);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertLogin(context, CHE_702_NK);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertBecomeAvailable(context, CHE_702_NK);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertDispatch(context, CHE_702_NK, CTR_TEST0000002_NK);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertWorkInstructionsAssignedToCHE(context, CHE_702_NK, WI_TEST0000002_NK);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertWorkInstructionsNotSuspended(context, WI_TEST0000001_NK, WI_TEST0000002_NK);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertDriveEmptyToQuay(context, CHE_702_NK); // 702 is driving to its discharge spot.
        try {
          // The test pauses 5000 ms, five seconds, after 702's arrival, so the swapped assignments
          // below are checked only after that interval. An InterruptedException is turned into a
          // test failure that carries its message.
          Thread.sleep(5000L);
        } catch (InterruptedException e) {
          TestCase.fail(String.format("Failed to complete assertion: %s ", e.getMessage()));
        }
        // After the pause, the crossed assignment from the first scenario must still hold: 701 on
        // WI2 and 702 on WI1.
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000002_NK);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertWorkInstructionsAssignedToCHE(context, CHE_702_NK, WI_TEST0000001_NK);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertWorkInstructionsNotSuspended(context, WI_TEST0000001_NK, WI_TEST0000002_NK);
        // The arrival helper first asserts that 701's job step is still EMPTY_TO_SHIP, although
        // 701's instruction was swapped while it was driving.
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertDriveEmptyToQuay(context, CHE_701_NK); // 701 is driving back.
        try {
          // A further 3000 ms pause follows. The last three checks repeat the earlier ones, so
          // 701's own arrival must not swap the instructions back.
          Thread.sleep(3000L);
        } catch (InterruptedException e) {
          TestCase.fail(String.format("Failed to complete assertion: %s ", e.getMessage()));
        }
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000002_NK);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertWorkInstructionsAssignedToCHE(context, CHE_702_NK, WI_TEST0000001_NK);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertWorkInstructionsNotSuspended(context, WI_TEST0000001_NK, WI_TEST0000002_NK);
      }
    }).initAndExecute();
  }

    // arms crane.  drops containers to lanes 1 and 2.
    // verify work instruction1 is not suspended, and work instruction2 is assigned to straddle 702.
    @Test
    public void testArrivalAtQuayContainerUndispatchedSwapLiftOthers() {

        // Only 702 takes part here, and both containers are discharged before it is configured.
        // 701 is never prepared, logged in or dispatched.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                // set up
                final IEcn4Context context = inBootstrap.getContext();
                prepareCrane(context, POW_K31_NK); // arm crane
                WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_NK, "303A16.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_NK, 'D', context); // setup with valid prioritization value
                prepareDischargeOnVesselWorkInstruction(WI_TEST0000001_NK, "01.03.82", context);
                // The lane and tier are passed as the long literals 1L and 1L. They are written to
                // the work execution and sent as the text "1" and "1" in the event.
                dischargeSingleContainerToLaneTierViaBento(
                        context,
                        WI_TEST0000001_NK,
                        CHE_K31_NK,
                        1L,
                        1L);
                WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.1", WI_TEST0000002_NK, "303B16.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_NK, 'D', context); // setup with valid prioritization value
                prepareDischargeOnVesselWorkInstruction(WI_TEST0000002_NK, "01.05.82", context);
                dischargeSingleContainerToLaneTierViaBento(
                        context,
                        WI_TEST0000002_NK,
                        CHE_K31_NK,
                        2L,
                        1L);

                // 702 is the only straddle configured, and it is dispatched to the second
                // container below, so WI1 stays undispatched. The final two-container lift still
                // has 702 confirming both containers, including the one nobody was dispatched to.
                prepareStraddles(context, CHE_702_NK);

                // login to straddle
                assertLogin(context, CHE_702_NK);

                // make straddle available
                assertBecomeAvailable(context, CHE_702_NK);

                // confirm dispatch of ctr2
                assertDispatch(context, CHE_702_NK, CTR_TEST0000002_NK);

                // confirm work instruction2 is assigned to straddle 702
                assertWorkInstructionsAssignedToCHE(context, CHE_702_NK, WI_TEST0000002_NK);

                // confirm the work instruction1 and work instruction2 both are not suspended
                assertWorkInstructionsNotSuspended(context, WI_TEST0000001_NK, WI_TEST0000002_NK);

                // confirm that the straddle 702 drives empty to the quay
                assertDriveEmptyToQuay(context, CHE_702_NK);

                // confirm the work instruction1 and work instruction2 both are not suspended
                assertWorkInstructionsNotSuspended(context, WI_TEST0000001_NK, WI_TEST0000002_NK);

                // confirm no-slot lift
                assertNoSlotLift(context, CHE_702_NK);

                // confirm that the straddle 702 lifts both ctr1 and ctr2
                assertLiftTwoContainers(context, CTR_TEST0000001_NK, CTR_TEST0000002_NK, CHE_702_NK);

            }
        };
        // The scenario is defined in execute above and started by this call.
        template.initAndExecute();

    }

    // arms crane.  drops earlier container to lane 1 and later container to lane 2.
    // verify work instruction1 is assigned to straddle 701, and work instruction2 is not suspended
    @Test
    public void testEarlierUndispatchedContainerArrivalAtQuaySwap() {
        // A single straddle, 701, is dispatched to the later container in lane 2. After arriving
        // at the quay it is expected to have switched to the earlier, undispatched container in
        // lane 1, then lift it and drive it laden to its row.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                // set up
                final IEcn4Context context = inBootstrap.getContext();
                prepareCrane(context, POW_K31_NK);
                WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_NK, "303A16.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_NK, 'D', context); // setup with valid prioritization value
                prepareDischargeOnVesselWorkInstruction(WI_TEST0000001_NK, "01.03.82", context);
                dischargeSingleContainerToLaneTierViaBento(
                        context,
                        WI_TEST0000001_NK,
                        CHE_K31_NK,
                        1L,
                        1L);
                WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.1", WI_TEST0000002_NK, "303B16.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_NK, 'D', context); // setup with valid prioritization value
                prepareDischargeOnVesselWorkInstruction(WI_TEST0000002_NK, "01.05.82", context);
                dischargeSingleContainerToLaneTierViaBento(
                        context,
                        WI_TEST0000002_NK,
                        CHE_K31_NK,
                        2L,
                        1L);

                // Only 701 is configured, so the only possible swap is between 701's dispatched
                // WI2 and the undispatched WI1.
                prepareStraddles(context, CHE_701_NK);

                // login to straddle
                assertLogin(context, CHE_701_NK);

                // make straddle available
                assertBecomeAvailable(context, CHE_701_NK);

                // confirm dispatch of ctr2
                assertDispatch(context, CHE_701_NK, CTR_TEST0000002_NK);

                // confirm work instruction2 is assigned to straddle 701
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000002_NK);

                // confirm the work instruction1 and work instruction2 both are not suspended
                assertWorkInstructionsNotSuspended(context, WI_TEST0000001_NK, WI_TEST0000002_NK);

                // confirm that the straddle 701 drives empty to the quay
                assertDriveEmptyToQuay(context, CHE_701_NK);

                // confirm work instruction1 is assigned to straddle 701
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);

                // confirm the work instruction1 and work instruction2 both are not suspended
                assertWorkInstructionsNotSuspended(context, WI_TEST0000001_NK, WI_TEST0000002_NK);

                // confirm that the straddle 701 lifts earlier ctr1 container
                assertDispatchedContainerLift(context, CHE_701_NK, CTR_TEST0000001_NK);

                // confirm work instruction1 is assigned to straddle 701
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);

                // confirm the work instruction1 and work instruction2 both are not suspended
                assertWorkInstructionsNotSuspended(context, WI_TEST0000001_NK, WI_TEST0000002_NK);

                // confirm the straddle 701 drives earlier ctr1 container to row
                assertDriveLadenToRow(context, CHE_701_NK, CTR_TEST0000001_NK);
            }
        };
        template.initAndExecute();

    }

    // ctr1 and ctr2 are discharged to the same lane, ctr2 on the tier above ctr1.
    // verify work instruction2 stays assigned to straddle 701 and no work instruction is suspended.
    @Test
    public void testEarlierUndispatchedContainerLowerTierSameLaneArrivalAtQuayNoSwap() {
        // This is the same single-straddle flow as the previous scenario, except that both
        // containers share lane 1: container 1 at tier 1 and container 2 stacked on it at tier 2.
        // Here 701 keeps WI2 after arriving and lifts container 2 instead of swapping.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                // set up
                final IEcn4Context context = inBootstrap.getContext();
                prepareCrane(context, POW_K31_NK);
                WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_NK, "303A16.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_NK, 'D', context); // setup with valid prioritization value
                prepareDischargeOnVesselWorkInstruction(WI_TEST0000001_NK, "01.03.82", context);
                dischargeSingleContainerToLaneTierViaBento(
                        context,
                        WI_TEST0000001_NK,
                        CHE_K31_NK,
                        1L,
                        1L);
                // "K31-1.2" is lane 1, tier 2, the slot directly above container 1. The discharge
                // below passes 1L and 2L to match, so container 2 is the top container of that
                // lane.
                WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-1.2", WI_TEST0000002_NK, "303B16.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_NK, 'D', context); // setup with valid prioritization value
                prepareDischargeOnVesselWorkInstruction(WI_TEST0000002_NK, "01.05.82", context);
                dischargeSingleContainerToLaneTierViaBento(
                        context,
                        WI_TEST0000002_NK,
                        CHE_K31_NK,
                        1L,
                        2L);

                // Only 701 is configured, so whichever container it lifts, the other instruction
                // stays undispatched.
                prepareStraddles(context, CHE_701_NK);

                // login to straddle
                assertLogin(context, CHE_701_NK);

                // make straddle available
                assertBecomeAvailable(context, CHE_701_NK);

                // confirm dispatch of ctr2
                assertDispatch(context, CHE_701_NK, CTR_TEST0000002_NK);

                // confirm work instruction2 is assigned to straddle 701
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000002_NK);

                // confirm the work instruction1 and work instruction2 both are not suspended
                assertWorkInstructionsNotSuspended(context, WI_TEST0000001_NK, WI_TEST0000002_NK);

                // confirm that the straddle 701 drives empty to the quay
                assertDriveEmptyToQuay(context, CHE_701_NK);

                // confirm work instruction2 is assigned to straddle 701
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000002_NK);

                // confirm the work instruction1 and work instruction2 both are not suspended
                assertWorkInstructionsNotSuspended(context, WI_TEST0000001_NK, WI_TEST0000002_NK);

                // confirm that the straddle 701 lifts later ctr2 container
                assertDispatchedContainerLift(context, CHE_701_NK, CTR_TEST0000002_NK);

                // confirm work instruction2 is assigned to straddle 701
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000002_NK);

                // confirm the work instruction1 and work instruction2 both are not suspended
                assertWorkInstructionsNotSuspended(context, WI_TEST0000001_NK, WI_TEST0000002_NK);

                // confirm the straddle 701 drives later ctr2 up to the row
                assertDriveLadenToRow(context, CHE_701_NK, CTR_TEST0000002_NK);

            }
        };
        template.initAndExecute();
    }

  /**
   * The first container is discharged to lane 4, tier 1, and 701 arrives for it. Only after that
   * is the second container discharged to lane 2, tier 1. WI1 is expected to stay with 701, which
   * lifts and carries container 1.
   */
  @Test
  public void testUndispatchedSingleDischargeCloserWSLaneThanDischargedCntrOfStraddleAtQuayNoSwap() {
    // Each assertWorkInstructionsNotSuspended call in this body passes WI1 twice. The helper
    // checks each key in turn, so the repeated key is simply checked twice.
    CacheTemplate ct = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // given: crane K31 ready to discharge
        prepareCrane(context, POW_K31_NK);
        // "K31-4.1" is lane 4, tier 1, which matches the 4L and 1L passed to the discharge below.
        WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-4.1", WI_TEST0000001_NK, "303A16.A", context);
        WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_NK, 'D', context);
        prepareDischargeOnVesselWorkInstruction(WI_TEST0000001_NK, "01.03.82", context);
        // given: discharging container through bento
        dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000001_NK, CHE_K31_NK, 4L, 1L);
        // given: straddle carrier 701 ready to dispatch
        prepareStraddles(context, CHE_701_NK);
        // when: login straddle carrier 701
        assertLogin(context, CHE_701_NK);
        // when: straddle carrier 701 becomes available
        assertBecomeAvailable(context, CHE_701_NK);
        // then: straddle carrier 701 is dispatched to CTR_TEST0000001
        assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
        // then: WI_TEST0000001 is assigned to straddle carrier 701
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);
        // and WI_TEST0000001 is not suspended
        assertWorkInstructionsNotSuspended(context, WI_TEST0000001_NK, WI_TEST0000001_NK);
        // when: drive empty to quay
        assertDriveEmptyToQuay(context, CHE_701_NK);
        // then: WI_TEST0000001 is still assigned to straddle carrier 701
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);
        // and WI_TEST0000001 is not suspended
        assertWorkInstructionsNotSuspended(context, WI_TEST0000001_NK, WI_TEST0000001_NK);
        // given: discharging 2nd container to a closer lane
        WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.1", WI_TEST0000002_NK, "303B16.A", context);
        // The second instruction is prepared and discharged only after 701 is EMPTY_AT_SHIP. The
        // discharge therefore meets a straddle that has already arrived, not one that is still
        // driving.
        WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_NK, 'D', context);
        prepareDischargeOnVesselWorkInstruction(WI_TEST0000002_NK, "01.05.82", context);
        dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000002_NK, CHE_K31_NK, 2L, 1L);
        // then: WI_TEST0000001 is still assigned to straddle carrier 701
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);
        // and WI_TEST0000001 is not suspended
        assertWorkInstructionsNotSuspended(context, WI_TEST0000001_NK, WI_TEST0000001_NK);
        // and straddle carrier 701 lifts CTR_TEST0000001
        assertDispatchedContainerLift(context, CHE_701_NK, CTR_TEST0000001_NK);
        // and straddle carrier 701 drives laden to the row of CTR_TEST0000001
        assertDriveLadenToRow(context, CHE_701_NK, CTR_TEST0000001_NK);
      }
    };
    ct.initAndExecute();
  }

  /**
   * This repeats the preceding lane-4 scenario with the straddle tier/lane parameter turned on.
   * Every step and expectation is the same, so the parameter must not change the outcome when the
   * second container lands in a lower lane after arrival.
   */
  @Test
  public void testUndispatchedSingleDischargeCloserWSLaneThanDischargedCntrOfStraddleAtQuayNoSwapSTRTLDYES() {
    CacheTemplate ct = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // given: crane K31 ready to discharge
        prepareCrane(context, POW_K31_NK);
        // The parameter is set straight after the crane is armed and before any move is created,
        // so every later discharge and dispatch runs with it on.
        enableStraddleTierLaneLogic(context);
        WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-4.1", WI_TEST0000001_NK, "303A16.A", context);
        WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_NK, 'D', context);
        prepareDischargeOnVesselWorkInstruction(WI_TEST0000001_NK, "01.03.82", context);
        // given: discharging container through bento
        dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000001_NK, CHE_K31_NK, 4L, 1L);
        // given: straddle carrier 701 ready to dispatch
        prepareStraddles(context, CHE_701_NK);
        // when: login straddle carrier 701
        assertLogin(context, CHE_701_NK);
        // when: straddle carrier 701 becomes available
        assertBecomeAvailable(context, CHE_701_NK);
        // then: straddle carrier 701 is dispatched to CTR_TEST0000001
        assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
        // then: WI_TEST0000001 is assigned to straddle carrier 701
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);
        // and WI_TEST0000001 is not suspended
        assertWorkInstructionsNotSuspended(context, WI_TEST0000001_NK, WI_TEST0000001_NK);
        // when: drive empty to quay
        assertDriveEmptyToQuay(context, CHE_701_NK);
        // then: WI_TEST0000001 is still assigned to straddle carrier 701
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);
        // and WI_TEST0000001 is not suspended
        assertWorkInstructionsNotSuspended(context, WI_TEST0000001_NK, WI_TEST0000001_NK);
        // given: discharging 2nd container to a closer lane
        WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.1", WI_TEST0000002_NK, "303B16.A", context);
        // As in the previous scenario, this discharge happens while 701 is already empty at the
        // ship.
        WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_NK, 'D', context);
        prepareDischargeOnVesselWorkInstruction(WI_TEST0000002_NK, "01.05.82", context);
        dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000002_NK, CHE_K31_NK, 2L, 1L);
        // then: WI_TEST0000001 is still assigned to straddle carrier 701
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);
        // and WI_TEST0000001 is not suspended
        assertWorkInstructionsNotSuspended(context, WI_TEST0000001_NK, WI_TEST0000001_NK);
        // and straddle carrier 701 lifts CTR_TEST0000001
        assertDispatchedContainerLift(context, CHE_701_NK, CTR_TEST0000001_NK);
        // and straddle carrier 701 drives laden to the row of CTR_TEST0000001
        assertDriveLadenToRow(context, CHE_701_NK, CTR_TEST0000001_NK);
      }
    };
    ct.initAndExecute();
  }

  /**
   * 701 is dispatched to container 1 in lane 2, tier 1. Container 2 is then stacked above it at
   * tier 2, and container 3 goes to lane 1, tier 1, all while 701 is still driving. On arrival 701
   * must have switched to WI2, the top container of its own lane, and carry that one.
   */
  @Test
  public void testUndispatchedSingleDischargeHigherTierToDischargedCntrOfStraddleArrivalAtQuaySwap() {
    CacheTemplate ct = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // given: crane K31 ready to discharge
        prepareCrane(context, POW_K31_NK);
        // The straddle is configured before any move is prepared, and all three moves are prepared
        // before 701 logs in. Only the discharges wait until 701 is available.
        prepareStraddles(context, CHE_701_NK);
        WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-2.1", WI_TEST0000001_NK, "303A01.A", context);
        WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_NK, 'D', context);
        prepareDischargeOnVesselWorkInstruction(WI_TEST0000001_NK, "01.03.82", context);
        WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.2", WI_TEST0000002_NK, "303A02.A", context);
        WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_NK, 'D', context);
        prepareDischargeOnVesselWorkInstruction(WI_TEST0000002_NK, "01.05.82", context);
        // Container 3's instruction gets vessel slot "01.01.82" and is discharged last, to lane 1,
        // tier 1.
        WorkFlowTestUtil.prepareMove(CTR_TEST0000003_NK, "K31-1.1", WI_TEST0000003_NK, "303A03.A", context);
        WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000003_NK, 'D', context);
        prepareDischargeOnVesselWorkInstruction(WI_TEST0000003_NK, "01.01.82", context);
        // when: login straddle carrier 701
        assertLogin(context, CHE_701_NK);
        // when: straddle carrier 701 becomes available
        assertBecomeAvailable(context, CHE_701_NK);
        // given: TEST0000001 discharged through bento to lane 2, tier 1
        dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000001_NK, CHE_K31_NK, 2L, 1L);
        // then: straddle carrier 701 is dispatched to CTR_TEST0000001
        assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
        // given: TEST0000002 discharged to lane 2, tier 2
        dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000002_NK, CHE_K31_NK, 2L, 2L);
        // then: WI_TEST0000001 is still assigned to straddle carrier 701
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);
        // given: TEST0000003 discharged to lane 1, tier 1
        dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000003_NK, CHE_K31_NK, 1L, 1L);
        // then: WI_TEST0000001 is still assigned to straddle carrier 701
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);
        // and straddle carrier 701 drives empty to quay
        assertDriveEmptyToQuay(context, CHE_701_NK);
        // then: WI_TEST0000002 is assigned to straddle carrier 701
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000002_NK);
        // and straddle carrier 701 lifts CTR_TEST0000002
        assertDispatchedContainerLift(context, CHE_701_NK, CTR_TEST0000002_NK);
        // and straddle carrier 701 drives laden to the row of CTR_TEST0000002
        assertDriveLadenToRow(context, CHE_701_NK, CTR_TEST0000002_NK);
      }
    };
    ct.initAndExecute();
  }


  /**
   * 1. Two straddle CHEs available at arrival at quay of vessel.
   * 2. Three containers to be discharged to Lane2/Tier1, Lane2/Tier2 and Lane1/Tier1.
   * 3. Both Straddle CHEs arriving at same time to work on vessel.
   */
  @Test
  public void testUndispatchedSingleDischargeHigherTierToDischargedCntrOfStraddleArrivalAtQuaySwapSTRTLDYES()
  {

    // Two straddles wait while three containers arrive: container 1 to lane 2, tier 1; container 2
    // on top of it at lane 2, tier 2; and container 3 to lane 1, tier 1. 701 is dispatched to
    // container 1 and 702 to container 3. As each straddle arrives the instructions are regrouped,
    // so 701 finally carries container 3 and 702 carries container 2.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
    {

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception
      {
        // The context from the bootstrap is the only state passed between steps. Every helper
        // below reads and updates domain objects through it.
        final IEcn4Context context = inBootstrap.getContext();
        // First, setup a crane CHE with a POW and 3 moves.
        prepareCrane(context, POW_K31_NK);
        //Enable logic whereby straddles must discharge to Lane/Tier on vessels
        enableStraddleTierLaneLogic(context);
        // Both straddles are configured after the tier/lane parameter is on and before any move
        // exists.
        prepareStraddles(context, CHE_701_NK, CHE_702_NK);
        WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-2.1", WI_TEST0000001_NK,
                                     "303A01.A", context);
        WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_NK, 'D', context);
        prepareDischargeOnVesselWorkInstruction(WI_TEST0000001_NK, "01.03.82", context);
        WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.2", WI_TEST0000002_NK,
                                     "303A02.A", context);
        WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_NK, 'D', context);
        prepareDischargeOnVesselWorkInstruction(WI_TEST0000002_NK, "01.05.82", context);
        WorkFlowTestUtil.prepareMove(CTR_TEST0000003_NK, "K31-1.1", WI_TEST0000003_NK,
                                     "303A03.A", context);
        WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000003_NK, 'D', context);
        prepareDischargeOnVesselWorkInstruction(WI_TEST0000003_NK, "01.01.82", context);
        //Login straddles and make them available.
        assertLogin(context, CHE_701_NK);
        assertBecomeAvailable(context, CHE_701_NK);
        assertLogin(context, CHE_702_NK);
        assertBecomeAvailable(context, CHE_702_NK);

        //Discharge container 1 to Lane2/Tier1
        dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000001_NK, CHE_K31_NK, 2, 1);
        // 701's dispatch is checked right after the first discharge, before container 2 is stacked
        // above container 1.
        assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
        //Discharge container 2 to Lane2/Tier2
        dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000002_NK, CHE_K31_NK, 2, 2);
        // Stacking container 2 above container 1 does not change 701's assignment while 701 is
        // still driving.
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);

        //Discharge container 3 to Lane1/Tier1
        dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000003_NK, CHE_K31_NK, 1, 1);
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);
        // 702 is dispatched to container 3 only after the third discharge. At this point 701 still
        // holds WI1.
        assertDispatch(context, CHE_702_NK, CTR_TEST0000003_NK);

        // 701 arrives first. The next check expects it to have taken WI3, the container that 702
        // was dispatched to.
        assertDriveEmptyToQuay(context, CHE_701_NK);

        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000003_NK);

        // 702, still driving, has been handed WI1 in exchange.
        assertWorkInstructionsAssignedToCHE(context, CHE_702_NK, WI_TEST0000001_NK);
        assertDriveEmptyToQuay(context, CHE_702_NK);
        // After its own arrival, 702 holds WI2, the tier-2 container stacked on container 1 in
        // lane 2.
        assertWorkInstructionsAssignedToCHE(context, CHE_702_NK, WI_TEST0000002_NK);

        //Straddle1 should get Lift Move
        assertDispatchedContainerLift(context, CHE_701_NK, CTR_TEST0000003_NK);
        // Straddle1 transport move to Row with container
        assertDriveLadenToRow(context, CHE_701_NK, CTR_TEST0000003_NK);

        // Straddle2 should also get Lift Move after the unloading event from Straddle1.
        assertDispatchedContainerLift(context, CHE_702_NK, CTR_TEST0000002_NK);
        // Straddle2 transport move to Row with container
        assertDriveLadenToRow(context, CHE_702_NK, CTR_TEST0000002_NK);
      }
    };
    template.initAndExecute();
  }

  /** Straddle test for OOS quay arrival when containers are discharged out of sequence and
   * the straddles keep their assigned containers.
   */
 @Test
  public void testOutOfSequenceArrivalAtQuayNoContainerSwapBetweenShuttleTrucks()
  {

    // Three straddles are dispatched to containers 1, 2 and 3 and reach the quay before anything
    // is discharged. Containers 5 and 4 are then discharged out of sequence into lanes 1 and 2,
    // and every straddle's assignment is checked after each discharge.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
    {

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception
      {
        final IEcn4Context context = inBootstrap.getContext();
        // First, setup a crane CHE with a POW and the moves.
        prepareCrane(context, POW_K31_NK);
        // prepareMovesForOOSDischarges creates all five moves but turns none of them into vessel
        // discharges. Only containers 5 and 4 become discharges later in this scenario.
        prepareMovesForOOSDischarges(context);
        // 720 joins 701 and 702 here. All three straddles get the same kind, operating mode, twin
        // flags and pool.
        prepareStraddles(context, CHE_701_NK, CHE_702_NK, CHE_720_NK);

        //Login straddles and make them available.
        assertLogin(context, CHE_701_NK); //Straddle1
        assertBecomeAvailable(context, CHE_701_NK);

        assertLogin(context, CHE_702_NK);
        assertBecomeAvailable(context, CHE_702_NK);

        assertLogin(context, CHE_720_NK);
        assertBecomeAvailable(context, CHE_720_NK);

        // Each straddle is dispatched to one container
        assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
        assertDispatch(context, CHE_702_NK, CTR_TEST0000002_NK);
        assertDispatch(context, CHE_720_NK, CTR_TEST0000003_NK);

        // The WIs should be assigned to the dispatched straddles
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);
        assertWorkInstructionsAssignedToCHE(context, CHE_702_NK, WI_TEST0000002_NK);
        assertWorkInstructionsAssignedToCHE(context, CHE_720_NK, WI_TEST0000003_NK);

        //Check that the WIs are not suspended
        assertWorkInstructionsNotSuspended(context, WI_TEST0000001_NK, WI_TEST0000002_NK, WI_TEST0000003_NK);

        // The straddles drive empty to the quay before the discharge
        assertDriveEmptyToQuayBeforeDischarge(context, CHE_701_NK);
        // Each arrival helper here expects EMPTY_TO_ROW and asserts FORM_EMPTY_AT_ORIGIN. The
        // stored job step is then forced to EMPTY_AT_SHIP, so each straddle is at the ship before
        // the next one arrives and before the out-of-sequence discharges.
        updateCheJobStepState(CHE_701_NK, context);
        assertDriveEmptyToQuayBeforeDischarge(context, CHE_702_NK);
        // The key passed here is CHE_702_NK, the straddle that just drove to the quay.
        updateCheJobStepState(CHE_702_NK, context);
        assertDriveEmptyToQuayBeforeDischarge(context, CHE_720_NK);
        updateCheJobStepState(CHE_720_NK, context);

        //Check that each WI is still assigned to the same CHE
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);
        // Arriving before any discharge changes nothing: each straddle keeps the instruction it
        // was dispatched to, and none is suspended.
        assertWorkInstructionsAssignedToCHE(context, CHE_702_NK, WI_TEST0000002_NK);
        assertWorkInstructionsAssignedToCHE(context, CHE_720_NK, WI_TEST0000003_NK);
        assertWorkInstructionsNotSuspended(context, WI_TEST0000001_NK, WI_TEST0000002_NK, WI_TEST0000003_NK);

        // A container is discharged out of sequence from the vessel.
        dischargeContainerOOSFromVessel(context);
        // Container 5 is discharged to lane 1, tier 1, and 701 confirms it at the quay, so the
        // reply must stay on FORM_EMPTY_AT_ORIGIN. WI5 replaces WI1 as 701's assignment, while 702
        // and 720 are unchanged.
        assertConfirmContainerAtQuay(context, CHE_701_NK, CTR_TEST0000005_NK);
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000005_NK);
        assertWorkInstructionsAssignedToCHE(context, CHE_702_NK, WI_TEST0000002_NK);
        assertWorkInstructionsAssignedToCHE(context, CHE_720_NK, WI_TEST0000003_NK);
        //Check that the WIs are not suspended
        assertWorkInstructionsNotSuspended(context, WI_TEST0000005_NK, WI_TEST0000002_NK, WI_TEST0000003_NK);
        // The next container is discharged out of sequence from the vessel
        dischargeNextContainerOOSFromVessel(context);
        // Container 4 goes to lane 2, tier 1 and is confirmed by 702, again leaving 702 on
        // FORM_EMPTY_AT_ORIGIN. The checks then expect WI4 on 720, 702 still on WI2, and 701 still
        // on WI5.
        assertConfirmContainerAtQuay(context, CHE_702_NK, CTR_TEST0000004_NK);
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000005_NK);
        assertWorkInstructionsAssignedToCHE(context, CHE_720_NK, WI_TEST0000004_NK);
        assertWorkInstructionsAssignedToCHE(context, CHE_702_NK, WI_TEST0000002_NK);
        //Check that the WIs are not suspended
        assertWorkInstructionsNotSuspended(context, WI_TEST0000005_NK, WI_TEST0000004_NK, WI_TEST0000002_NK);
      }
    };
    template.initAndExecute();
  }


    /*****************************************
     * Three straddles (701, 702 and 720) arrive at the quay; 701 lifts,
     * then 702 and 720 each perform a swap check.
     */
    @Test
    public void testThreeStraddlesSwapCheck() {
        // The interval property is set before the template is created, so it is already among the
        // JVM's system properties when initAndExecute runs. System properties are process-wide, so
        // it also stays set for tests that run later in the same JVM.
        System.setProperty("com.talbero.ecn4.gc.CHECK_SWAPPING_SCHEDULED_EXECUTION_INTERVAL", "0");
        // This scenario uses the DEFAULT_MULE_TEST configuration instead of DEFAULT.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareCrane(context, POW_K31_NK);
                enableStraddleTierLaneLogic(context);
                prepareStraddles(context, CHE_701_NK, CHE_702_NK, CHE_720_NK);
                // The straddles are logged in and made available before prepareMoves creates any
                // instruction. Dispatch is then done directly through the dispatcher, not through
                // dispatch messages.
                loginStraddles(context);
                prepareMoves(context);
                // dispatchJobs gives each straddle two instructions: WI1 and WI2 to 701, WI3 and
                // WI4 to 702, and WI5 and WI6 to 720.
                dispatchJobs(context);
                // The straddles arrive in the order 701, 702, 720, with short pauses between them.
                // verifyInitialCheStates then expects 701 to hold containers 3 and 4 and 702 to
                // hold 1 and 2, so the arrivals have regrouped those two straddles' jobs.
                arriveThreeStraddlesAtTheQuay(context);
                verifyInitialCheStates(context);

                //lift container with 701
                assertDispatchedContainerLift(context, CHE_701_NK, CTR_TEST0000004_NK);
                // After 701 lifts container 4, 701 has only that one job underway, while 702 and
                // 720 still hold two jobs each.
                verifyCheAfterLift(context);

                // perform swap check with 702
                performSwapCheck(context, CHE_702_NK);
                // The first swap check, on 702, leaves it with container 3 alone.
                verifyCheAfterFirstSwapCheck(context);

                // perform swap check with 720
                performSwapCheck(context, CHE_720_NK);
                // The second swap check, on 720, gives it containers 1 and 2 in CARRY_READY in
                // place of containers 5 and 6.
                verifyCheAfterSecondSwapCheck(context);
            }
        };
        template.initAndExecute();
    }




    /*****************************************
     *  Lift two unconfirmed containers at the quay with 701, then confirm them
     */
    @Test
    public void testConfirmContainerAtQuay() {
        // 701 arrives at the quay and attempts a two-position lift without naming any container.
        // The server asks for confirmation and offers two containers, which 701 then confirms in
        // the opposite order from the offer.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // CONTAINER_LIST_SIZE is set to "4" inside execute, before the crane and straddles
                // are prepared. As a system property it stays set in the JVM after this test.
                System.setProperty("com.talbero.ecn4.xmlrdt.CONTAINER_LIST_SIZE", "4");
                prepareCrane(context, POW_K31_NK);
                enableStraddleTierLaneLogic(context);
                prepareStraddles(context, CHE_701_NK, CHE_702_NK, CHE_720_NK);
                loginStraddles(context);
                // This unqualified prepareMoves call resolves to the method declared in this
                // anonymous class, not to the class-level method with the same signature. The six
                // instructions therefore get the table and the per-row stage checks defined below.
                prepareMoves(context);
                dispatchJobs(context);

                // Only 701 drives to the quay. 702 and 720 stay on their dispatched jobs
                // throughout this scenario.
                assertDriveEmptyToQuay(context, CHE_701_NK);

                doLiftUnConfirmedContainer(context, CHE_701_NK);

                confirmContainer1Then2(context, CHE_701_NK);
            }

            // Sends a lift with two NO_SLOT positions, FWD and AFT, and expects the
            // confirm-container form. The four follow-up requests require the offered list to hold
            // container 2 as the first unit at AFT and container 1 as the second unit at FWD.
            // Those follow-ups name CHID 701 literally, so they describe 701 whatever key is
            // passed in.
            private void doLiftUnConfirmedContainer(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
                String cheID = inCheNaturalKey.value();

                // Check that when we press "LIFT" now, we are asked to confirm first
                String inputMsg = "<message type='2630' MSID='6'>" +
                        "  <che CHID='" + cheID + "' action='L' SPOS='T'>" +
                        "    <position PPOS='NO_SLOT' JPOS='FWD' />" +
                        "    <position PPOS='NO_SLOT' JPOS='AFT' />" +
                        "  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

                // Each check sends the same type-2609 request again, so every XPath is evaluated
                // against a fresh reply rather than one stored response.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "//option-list/unit[1]/container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "//option-list/unit[1]/container[@JPOS='AFT']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "//option-list/unit[2]/container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "//option-list/unit[2]/container[@JPOS='FWD']", inContext);
            }

            // Confirms container 2 at FWD and container 1 at AFT, the reverse of the positions
            // offered above, and expects FORM_LADEN_TO_DEST with display message id 0. The next
            // checks require job 1 to be container 2 at FWD and job 2 to be container 1 at AFT.
            // The job order and positions therefore follow the confirmation, not the offered list.
            private void confirmContainer1Then2(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
                String cheID = inCheNaturalKey.value();

                // confirm both containers
                String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='7'>" +
                        "  <che CHID='" + cheID + "'>" +
                        "    <container EQID='TEST0000002' JPOS='FWD'  />" +
                        "    <container EQID='TEST0000001' JPOS='AFT'  />" +
                        "  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']/che/displayMsg[@msgID='0']", inContext);

                // once confirmed, the jobs list the containers in the confirmed order
                //check containers' locations
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "//job[1]/container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "//job[1]/container[@JPOS='FWD']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "//job[2]/container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "//job[2]/container[@JPOS='AFT']", inContext);

            }

            // Builds six discharge moves from a table and stores sequence, actual sequence, twin
            // partner and twin-carry values on each instruction before discharging every row. Rows
            // flagged as discharged must reach CARRY_READY. The other rows must stay PLANNED after
            // the point of work's dispatch mode has been changed.
            private void prepareMoves(IEcn4Context inContext) {
                // Containers and instructions 4, 5 and 6 are created before the loop reaches their
                // rows, so prepareMove finds them there.
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, WI_TEST0000004_NK.getKey(), 4L, 1L, CTR_TEST0000004_NK, "338C15.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, WI_TEST0000005_NK.getKey(), 5L, 1L, CTR_TEST0000005_NK, "338C14.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, WI_TEST0000006_NK.getKey(), 6L, 1L, CTR_TEST0000006_NK, "338C13.A");

                final boolean isDischarged = true;
                final boolean notDischarge = false;

                // Only the first two rows pass true as the final flag. Containers 1 and 2
                // therefore take the discharged branch, and containers 3 to 6 take the other
                // branch.
                TestConfig[] testConfigs = {
                        new TestConfig(CTR_TEST0000001_NK, WI_TEST0000001_NK, "303A01.A", "01.01.82",     1L, 	2, 		1,			1, 		true ),
                        new TestConfig(CTR_TEST0000002_NK, WI_TEST0000002_NK, "303A02.A", "01.03.82",     2L, 	1, 		1,			1, 		true ),
                        new TestConfig(CTR_TEST0000003_NK, WI_TEST0000003_NK, "303A03.A", "01.05.82",     3L, 	4, 		2,			1, 		notDischarge ),
                        new TestConfig(CTR_TEST0000004_NK, WI_TEST0000004_NK, "303A04.A", "01.07.82",     4L, 	5, 		2,			1, 		notDischarge ),
                        new TestConfig(CTR_TEST0000005_NK, WI_TEST0000005_NK, "303A05.A", "01.09.82",     5L, 	6, 		3,			1, 		notDischarge ),
                        new TestConfig(CTR_TEST0000006_NK, WI_TEST0000006_NK, "303A06.A", "01.11.82",     6L, 	7, 		3,			1, 		notDischarge )
                };

                // forward flips after each row, so TWIN_WITH becomes 'N' for rows 1, 3 and 5 and
                // 'P' for rows 2, 4 and 6.
                boolean forward = true;
                for (TestConfig testConfig : testConfigs) {
                    int laneInt = testConfig.getLaneInt();
                    int laneTier = testConfig.getTier();
                    // For lane 2 and tier 1 the format gives "K31-2.1", the same lane-tier form
                    // the other scenarios write as literals.
                    String laneString = String.format("K31-%d.%d", laneInt, laneTier);
                    WorkFlowTestUtil.prepareMove(testConfig.getContainerNaturalKey(), laneString, testConfig.getWorkInstructionKeyHolder(), testConfig.getPlannedPos(), inContext);
                    WorkFlowTestUtil.setPrioritizationValue(testConfig.getWorkInstructionKeyHolder(), 'D', inContext);
                    prepareDischargeOnVesselWorkInstruction(testConfig.getWorkInstructionKeyHolder(), testConfig.getFromPos(), inContext);

                    long sequence = testConfig.getSequence();
                    // SEQUENCE is stored as a boxed Long. Each field gets its own update call with
                    // a single-entry map.
                    Map<MetafieldId, ?> updateValue = Collections.singletonMap(WorkInstructionBizMetafield.SEQUENCE, (Object) sequence);
                    DomainModelTestUtil.update(testConfig.getWorkInstructionKeyHolder(), updateValue, inContext);

                    long actualSequence = testConfig.getActualSequence();
                    updateValue = Collections.singletonMap(WorkInstructionBizMetafield.ACTUAL_SEQUENCE, actualSequence);
                    DomainModelTestUtil.update(testConfig.getWorkInstructionKeyHolder(), updateValue, inContext);

                    updateValue = Collections.singletonMap(WorkInstructionBizMetafield.TWIN_WITH, (Object) (forward ? 'N' : 'P'));
                    DomainModelTestUtil.update(testConfig.getWorkInstructionKeyHolder(), updateValue, inContext);

                    forward = !forward;

                    // TWIN_INTENDED_CARRY is set to true on every row, whichever branch follows.
                    updateValue = Collections.singletonMap(WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, (Object) (true));
                    DomainModelTestUtil.update(testConfig.getWorkInstructionKeyHolder(), updateValue, inContext);

                    // Discharged rows are sent to their lane and tier and must then show
                    // CARRY_READY. The work execution is read from the instruction object fetched
                    // before the discharge.
                    if (testConfig.isDischarged()) {
                        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, testConfig.getWorkInstructionKeyHolder().getKey(), inContext);
                        TestCase.assertNotNull(workInstruction);

                        dischargeSingleContainerToLaneTierViaBento(inContext, testConfig.getWorkInstructionKeyHolder(), CHE_K31_NK, testConfig.getLaneInt(), testConfig.getTier());
                        WorkExecution we = workInstruction.getWorkExecution();
                        TestCase.assertNotNull(we);
                        TestCase.assertEquals(WorkExecutionMoveStage.CARRY_READY, we.getMoveStageEnum());
                    } else {
                        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, testConfig.getWorkInstructionKeyHolder().getKey(), inContext);
                        TestCase.assertNotNull(workInstruction);

                        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(POW_K31_NK, inContext);
                        TestCase.assertNotNull(pointOfWork);

                        // Before each remaining discharge, the point of work's DISPATCH_MODE is
                        // set to PowDispatchMode.A4's ordinal as a long. With four such rows it is
                        // written four times with the same value, and these discharges must leave
                        // the work execution PLANNED.
                        updateValue = Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (Object) (long) (PowDispatchMode.A4.ordinal()));
                        DomainModelTestUtil.update(pointOfWork, updateValue, inContext);


                        dischargeSingleContainerToLaneTierViaBento(inContext, testConfig.getWorkInstructionKeyHolder(), CHE_K31_NK, testConfig.getLaneInt(), testConfig.getTier());
                        WorkExecution we = workInstruction.getWorkExecution();
                        TestCase.assertNotNull(we);
                        TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, we.getMoveStageEnum());
                    }
                }
            }
        };
        template.initAndExecute();
    }

    // Verify the initial jobs of each CHE (<job> entries)


    private void verifyInitialCheStates(IEcn4Context inContext) throws SAXException, IOException, XpathException {

        // Each straddle must report exactly two jobs: 701 holds containers 3 and 4, 702 holds 1
        // and 2, and 720 holds 5 and 6. Every assertion sends a new request for the straddle named
        // in CHID and checks one XPath against its reply.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "/message[che/work/@count='2']", inContext );
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "/message/che/work/job/container[@EQID='TEST0000003']", inContext );
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "/message/che/work/job/container[@EQID='TEST0000004']", inContext );

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='702'/></message>", "/message[che/work/@count='2']", inContext );
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='702'/></message>", "/message/che/work/job/container[@EQID='TEST0000001']", inContext );
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='702'/></message>", "/message/che/work/job/container[@EQID='TEST0000002']", inContext );

        // 720 is the only straddle whose containers still match what dispatchJobs gave it, WI5 and
        // WI6.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "/message[che/work/@count='2']", inContext );
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "/message/che/work/job/container[@EQID='TEST0000005']", inContext );
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "/message/che/work/job/container[@EQID='TEST0000006']", inContext );
    }

  /**
   * After 701's lift, 701 has one job underway with container 4, 702 has two jobs ready to carry
   * with containers 1 and 2, and 720 has two planned jobs with containers 5 and 6. The //work path
   * matches a work element anywhere in the reply, while the count check is anchored under
   * message/che.
   */
  private void verifyCheAfterLift(final IEcn4Context inContext) throws SAXException, IOException, XpathException {
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='701'/>" +
            "</message>", // request
        "//work[@moveStage='CARRY_UNDERWAY']", inContext);
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='701'/>" +
            "</message>", // request
        "/message[che/work/@count='1']", inContext);
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='701'/>" +
            "</message>", // request
        "/message/che/work/job/container[@EQID='TEST0000004']", inContext);

    // 702's containers did not move during 701's lift, and its work is already CARRY_READY.
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='702'/>" +
            "</message>", // request
        "//work[@moveStage='CARRY_READY']", inContext);
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='702'/>" +
            "</message>", // request
        "/message[che/work/@count='2']", inContext);
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='702'/>" +
            "</message>", // request
        "/message/che/work/job/container[@EQID='TEST0000002']", inContext);
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='702'/>" +
            "</message>", // request
        "/message/che/work/job/container[@EQID='TEST0000001']", inContext);

    // Unlike 702's, 720's work is still PLANNED after its arrival at the quay.
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", // request
        "//work[@moveStage='PLANNED']", inContext);
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", // request
        "/message[che/work/@count='2']", inContext);
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", // request
        "/message/che/work/job/container[@EQID='TEST0000006']", inContext);
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", // request
        "/message/che/work/job/container[@EQID='TEST0000005']", inContext);
  }

  /**
   * State after the swap check on 702: 701 is unchanged, 702 now reports a single CARRY_READY job
   * with container 3 in place of containers 1 and 2, and 720 still holds its two planned jobs.
   */
  private void verifyCheAfterFirstSwapCheck(final IEcn4Context inContext) throws SAXException, IOException, XpathException {
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='701'/>" +
            "</message>", // request
        "//work[@moveStage='CARRY_UNDERWAY']", inContext);
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='701'/>" +
            "</message>", // request
        "/message[che/work/@count='1']", inContext);
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='701'/>" +
            "</message>", // request
        "/message/che/work/job/container[@EQID='TEST0000004']", inContext);

    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='702'/>" +
            "</message>", // request
        "//work[@moveStage='CARRY_READY']", inContext);
    // 702's job count falls from 2 to 1 at this point.
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='702'/>" +
            "</message>", // request
        "/message[che/work/@count='1']", inContext);
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='702'/>" +
            "</message>", // request
        "/message/che/work/job/container[@EQID='TEST0000003']", inContext);

    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", // request
        "//work[@moveStage='PLANNED']", inContext);
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", // request
        "/message[che/work/@count='2']", inContext);
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", // request
        "/message/che/work/job/container[@EQID='TEST0000006']", inContext);
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", // request
        "/message/che/work/job/container[@EQID='TEST0000005']", inContext);
  }

  /**
   * State after the swap check on 720: 701 and 702 are as they were after the first check, and
   * 720's two jobs are now containers 1 and 2, the pair 702 gave up.
   */
  private void verifyCheAfterSecondSwapCheck(final IEcn4Context inContext) throws SAXException, IOException, XpathException {
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='701'/>" +
            "</message>", // request
        "//work[@moveStage='CARRY_UNDERWAY']", inContext);
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='701'/>" +
            "</message>", // request
        "/message[che/work/@count='1']", inContext);
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='701'/>" +
            "</message>", // request
        "/message/che/work/job/container[@EQID='TEST0000004']", inContext);

    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='702'/>" +
            "</message>", // request
        "//work[@moveStage='CARRY_READY']", inContext);
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='702'/>" +
            "</message>", // request
        "/message[che/work/@count='1']", inContext);
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='702'/>" +
            "</message>", // request
        "/message/che/work/job/container[@EQID='TEST0000003']", inContext);

    // 720 moves from PLANNED to CARRY_READY, the stage those containers had while they were on
    // 702.
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", // request
        "//work[@moveStage='CARRY_READY']", inContext);
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", // request
        "/message[che/work/@count='2']", inContext);
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", // request
        "/message/che/work/job/container[@EQID='TEST0000001']", inContext);
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", // request
        "/message/che/work/job/container[@EQID='TEST0000002']", inContext);
  }

  /**
   * Drives 701, 702 and 720 to the quay in that order, 500 ms apart. Each call requires the
   * straddle to be EMPTY_TO_SHIP beforehand and leaves it EMPTY_AT_SHIP, so the order decides
   * which straddles are already at the quay when the next one arrives.
   */
  private void arriveThreeStraddlesAtTheQuay(final IEcn4Context inContext) throws Exception {
    assertDriveEmptyToQuay(inContext, CHE_701_NK);
    // TimeUnit.MILLISECONDS.sleep can throw InterruptedException, which this method passes on
    // through its throws clause.
    TimeUnit.MILLISECONDS.sleep(500);

    assertDriveEmptyToQuay(inContext, CHE_702_NK);
    TimeUnit.MILLISECONDS.sleep(500);

    assertDriveEmptyToQuay(inContext, CHE_720_NK);
  }

  /**
   * Builds a SwapCheckRequest node with the straddle's natural key text and its CHE id, passes it
   * to a new SwapCheckRequestProcessor, and requires a SwapCheckResponse that BentoMessageAssert
   * accepts as a success. shortValue narrows the CHE id to 16 bits, so an id outside -32768 to
   * 32767 would wrap.
   */
  private void performSwapCheck(final IEcn4Context inContext, final CheNaturalKey inCheNaturalKey) {
    final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
    assertNotNull(che);
    final BentoNode requestNode = new BentoNode("SwapCheckRequest");
    requestNode.addString("cheNaturalKey", inCheNaturalKey.value());
    requestNode.addShort("cheId", che.getCheId().shortValue());
    logNode(requestNode, "Bento request");
    final IBentoRequestProcessor bentoRequestProcessor = new SwapCheckRequestProcessor(inContext);
    // The envelope is built with the number 4 alongside the node. The processor's reply envelope
    // is unwrapped with getMessage before its name is checked.
    final BentoNodeEnvelope responseEnvelope = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 4));
    final BentoNode responseNode = responseEnvelope.getMessage();
    logNode(responseNode, "Bento response");
    assertEquals("SwapCheckResponse", responseNode.getName());
    BentoMessageAssert.assertSuccessResponse(responseNode);
  }

  /**
   * Assigns the six instructions directly through DispatcherDelegate in pairs, with null as the
   * third argument: WI1 and WI2 to 701, WI3 and WI4 to 702, WI5 and WI6 to 720. In both callers it
   * runs after loginStraddles and prepareMoves, so the straddles are available and all six
   * instructions exist.
   */
  private void dispatchJobs(final IEcn4Context inContext) throws Ecn4Exception {
    final DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
    dispatcherDelegate.dispatchWorkInstructions(
        CHE_701_NK, Arrays.asList(WI_TEST0000001_NK, WI_TEST0000002_NK), null);
    dispatcherDelegate.dispatchWorkInstructions(
        CHE_702_NK, Arrays.asList(WI_TEST0000003_NK, WI_TEST0000004_NK), null);
    dispatcherDelegate.dispatchWorkInstructions(
        CHE_720_NK, Arrays.asList(WI_TEST0000005_NK, WI_TEST0000006_NK), null);
  }

  /**
   * Logs in and makes available 701, 702 and 720 in turn. Each availability step also asserts that
   * the straddle's job step is IDLE and its status is WORKING.
   */
  private void loginStraddles(final IEcn4Context inContext) throws Exception {
    assertLogin(inContext, CHE_701_NK);
    assertBecomeAvailable(inContext, CHE_701_NK);
    assertLogin(inContext, CHE_702_NK);
    assertBecomeAvailable(inContext, CHE_702_NK);
    assertLogin(inContext, CHE_720_NK);
    assertBecomeAvailable(inContext, CHE_720_NK);
  }

  /**
   * The three-straddle swap-check scenario uses this class-level version. It creates instructions
   * 4 to 6, then prepares all six moves with sequence, actual sequence and twin values, and
   * discharges only the rows flagged as discharged.
   */
  private void prepareMoves(final IEcn4Context inContext) {
    WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, WI_TEST0000004_NK.getKey(), 4L, 1L, CTR_TEST0000004_NK, "338C15.A"); // C15
    WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, WI_TEST0000005_NK.getKey(), 5L, 1L, CTR_TEST0000005_NK, "338C14.A"); // C14
    WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, WI_TEST0000006_NK.getKey(), 6L, 1L, CTR_TEST0000006_NK, "338C13.A"); // C13

    // the first four containers are already discharged, the last two are not
    final boolean isDischarged = true;
    final boolean notDischarge = false;
    // The first four rows are flagged as discharged and the last two are not. The four discharges
    // happen inside the loop, in table order.
    final TestConfig[] testConfigs = new TestConfig[]{
        new TestConfig(CTR_TEST0000001_NK, WI_TEST0000001_NK, "303A01.A", "01.01.82", 1L, 1, 1, 1, isDischarged),
        new TestConfig(CTR_TEST0000002_NK, WI_TEST0000002_NK, "303A02.A", "01.03.82", 2L, 2, 2, 1, isDischarged),
        new TestConfig(CTR_TEST0000003_NK, WI_TEST0000003_NK, "303A03.A", "01.05.82", 3L, 3, 1, 2, isDischarged),
        new TestConfig(CTR_TEST0000004_NK, WI_TEST0000004_NK, "303A04.A", "01.07.82", 4L, 4, 2, 2, isDischarged),

        new TestConfig(CTR_TEST0000005_NK, WI_TEST0000005_NK, "303A05.A", "01.09.82", 5L, 5, 1, 3, notDischarge),
        new TestConfig(CTR_TEST0000006_NK, WI_TEST0000006_NK, "303A06.A", "01.11.82", 6L, 6, 2, 3, notDischarge),
    };

    boolean alternateLANES = true;
    for (final TestConfig testConfig : testConfigs) {
      final int laneInt = testConfig.getLaneInt();
      final int laneTier = testConfig.getTier();
      final String laneString = String.format("K31-%d.%d", laneInt, laneTier);
      WorkFlowTestUtil.prepareMove(testConfig.getContainerNaturalKey(), laneString, testConfig.getWorkInstructionKeyHolder(), testConfig.getPlannedPos(), inContext);
      WorkFlowTestUtil.setPrioritizationValue(testConfig.getWorkInstructionKeyHolder(), 'D', inContext);
      prepareDischargeOnVesselWorkInstruction(testConfig.getWorkInstructionKeyHolder(), testConfig.getFromPos(), inContext);
      //assign a sequence
      final long sequence = testConfig.getSequence();
      // ACTUAL_SEQUENCE is written twice for each row: first with the sequence value here, and
      // later with getActualSequence. The later write is the value left stored.
      final Map<MetafieldId, ?> updateValue = Collections.singletonMap(WorkInstructionBizMetafield.SEQUENCE, sequence);
      DomainModelTestUtil.update(testConfig.getWorkInstructionKeyHolder(), updateValue, inContext);
      final Map<MetafieldId, ?> updateValue1 = Collections.singletonMap(WorkInstructionBizMetafield.ACTUAL_SEQUENCE, sequence);
      DomainModelTestUtil.update(testConfig.getWorkInstructionKeyHolder(), updateValue1, inContext);
      // TWIN_WITH follows the parity of the sequence: a sequence of 1 gives 'N' and 2 gives 'P'.
      // Consecutive sequence numbers therefore alternate between the two values.
      final Map<MetafieldId, ?> updateValue2 = Collections.singletonMap(WorkInstructionBizMetafield.TWIN_WITH, (sequence % 2 == 1) ? 'N' : 'P');
      DomainModelTestUtil.update(testConfig.getWorkInstructionKeyHolder(), updateValue2, inContext);

      alternateLANES = !alternateLANES;
      //make sequence
      final long actualSequence = testConfig.getActualSequence();
      final Map<MetafieldId, ?> updateValue1a = Collections.singletonMap(WorkInstructionBizMetafield.ACTUAL_SEQUENCE, actualSequence);
      DomainModelTestUtil.update(testConfig.getWorkInstructionKeyHolder(), updateValue1a, inContext);
      // TWIN_INTENDED_CARRY is set to true on all six instructions.
      final Map<MetafieldId, ?> updateValue3a = Collections.singletonMap(WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, true);
      DomainModelTestUtil.update(testConfig.getWorkInstructionKeyHolder(), updateValue3a, inContext);

      // Only discharged rows send the vesselDischarge event. The other two keep their prepared
      // discharge settings but stay on the vessel.
      if (testConfig.isDischarged()) {
        // now discharge the container
        dischargeSingleContainerToLaneTierViaBento(inContext,
            testConfig.getWorkInstructionKeyHolder(),
            CHE_K31_NK,
            testConfig.getLaneInt(),
            testConfig.getTier());
      }
    }
  }

  /** There are no work instructions in the CHE's queue. */
  @Test(enabled = true)
  public void testDischargeWithoutWI() {
    // 701 is given a work assignment for WI1 that is completed at once. WI1 is then turned into a
    // vessel discharge and discharged with 701 itself as the fetching CHE. The only check is that
    // the discharge event gets a success response.
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();

        prepareCrane(context, POW_K31_NK);
        prepareStraddles(context, CHE_701_NK);
        createContainersIfNotInDatabase(context);

        // step 1
        WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_NK, "303A16.A", context);
        WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_NK, 'D', context);
        // The assignment is created and passed through completeWorkAssignment, with an empty list
        // and null, before the discharge is prepared.
        final WorkAssignment workAssignment = DomainModelTestUtil.createWorkAssignment(CHE_701_NK, WI_TEST0000001_NK, context);
        final EcOperations operations = new EcOperations(context);
        operations.completeWorkAssignment(workAssignment, Collections.emptyList(), null);
        prepareDischargeOnVesselWorkInstruction(WI_TEST0000001_NK, "01.03.82", context);
        // The tier/lane parameter is turned on after the move is set up but before the discharge.
        enableStraddleTierLaneLogic(context);

        // The straddle's key is passed where other scenarios pass the crane, so FETCH_CHE_NAME,
        // FETCH_CHE_ID and the event's eventChe all carry 701's values.
        dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000001_NK, CHE_701_NK, 1L, 1L);
      }
    };
    template.initAndExecute();
  }

  /**
   * A test to check what a straddle does if it has two undispatched container to load on the quay.
   * <ol>
   *   <li>Login</li>
   *   <li>BecomeAvailable</li>
   *   <li>DriveEmptyToQuay</li>
   *   <li>NoSlotLift</li>
   *   <li>ConfirmContainer loaded on quay - even though work instruction not dispatched</li>
   * </ol>
   */
  @Test
  public void testUndispatchedContainerLiftAtQuaySwap() {
    // 701 is dispatched to container 1 in lane 1 while container 2 sits undispatched in lane 2.
    // After arriving, 701 lifts without a slot and confirms container 2, and its assignment moves
    // from WI1 to WI2.
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();

        prepareCrane(context, POW_K31_NK);

        // discharge 2 containers using the Crane
        {
          // prepare work instruction 1 (to lane 1 tier 1)
          WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_NK, "303A16.A", context);
          WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_NK, 'D', context);
          prepareDischargeOnVesselWorkInstruction(WI_TEST0000001_NK, "01.03.82", context);

          // execute discharge
          dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000001_NK, CHE_K31_NK, 1L, 1L);
        }

        {
          // prepare work instruction 2 (to lane 2 tier 1)
          WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.1", WI_TEST0000002_NK, "303B16.A", context);
          WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_NK, 'D', context);
          prepareDischargeOnVesselWorkInstruction(WI_TEST0000002_NK, "01.05.82", context);

          // execute discharge
          dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000002_NK, CHE_K31_NK, 2L, 1L);
        }

        // The straddle is configured only after both containers are on the quay.
        prepareStraddles(context, CHE_701_NK);

        assertLogin(context, CHE_701_NK);
        assertBecomeAvailable(context, CHE_701_NK);
        assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);
        // no suspension
        assertWorkInstructionsNotSuspended(context, WI_TEST0000001_NK, WI_TEST0000002_NK);
        assertDriveEmptyToQuay(context, CHE_701_NK);
        // only one assignment
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);
        // no suspension
        assertWorkInstructionsNotSuspended(context, WI_TEST0000001_NK, WI_TEST0000002_NK);
        // The no-slot lift opens the confirm-container form, where 701 names container 2 instead
        // of its dispatched container 1. The confirmation must return FORM_LADEN_TO_DEST.
        assertNoSlotLift(context, CHE_701_NK);
        assertConfirmContainer(context, CHE_701_NK, CTR_TEST0000002_NK);
        // only second assignment
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000002_NK);
        // no suspension
        assertWorkInstructionsNotSuspended(context, WI_TEST0000001_NK, WI_TEST0000002_NK);
      }
    };
    template.initAndExecute();
  }

  /**
   * Checks how undispatched containers on the quay get handled when the dispatched straddle drives empty to the
   * quay after a second container was discharged on a higher tier.
   */
  public void testUndispatchedSingleDischargeHigherTierWithArrivingStraddleAtQuay() {
    // This method runs as a test without its own @Test, because TestNG applies the class-level
    // @Test to every public method. 701 is dispatched to container 1 before any discharge.
    // Container 1 is then discharged to lane 2, tier 1 and container 2 is stacked on it at tier 2
    // while 701 is driving. On arrival, 701's assignment must change from WI1 to WI2.
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();

        prepareCrane(context, POW_K31_NK);
        prepareStraddles(context, CHE_701_NK);
        createContainersIfNotInDatabase(context);

        // prepare work instruction 1
        WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_NK, "303A01.A", context);
        WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_NK, 'D', context);
        prepareDischargeOnVesselWorkInstruction(WI_TEST0000001_NK, "01.03.82", context);

        // prepare work instruction 2
        WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.1", WI_TEST0000002_NK, "303A02.A", context);
        // prepareMove receives "K31-1.1" and "K31-2.1", but the discharges below write lane 2 with
        // tiers 1 and 2 onto the work executions and send those values in the events.
        WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_NK, 'D', context);
        prepareDischargeOnVesselWorkInstruction(WI_TEST0000002_NK, "01.05.82", context);

        // Login, BecomeAvailable, Dispatch
        assertLogin(context, CHE_701_NK);
        assertBecomeAvailable(context, CHE_701_NK);
        assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);

        // discharge lane 2 tier 1
        dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000001_NK, CHE_K31_NK, 2L, 1L);

        // discharge lane 2 tier 2
        dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000002_NK, CHE_K31_NK, 2L, 2L);

        // only one assignment
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);
        // The switch to the stacked container happens on arrival, not at the discharge: the check
        // just before still expects WI1.
        assertDriveEmptyToQuay(context, CHE_701_NK);
        // only one assignment
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000002_NK);
      }
    };
    template.initAndExecute();
  }

  /**
   * Checks how undispatched containers on the quay get handled when the dispatched straddle drives empty to the
   * quay after a second container was discharged on a higher tier - where the straddle tier/lane logic is enabled
   */
  public void testUndispatchedSingleDischargeHigherTierWithArrivingStraddleAtQuaySTRTLDYES() {
    // Same as the previous scenario, with the tier/lane parameter enabled after both moves are
    // prepared and before 701 logs in. The expected assignments are unchanged.
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();

        prepareCrane(context, POW_K31_NK);
        prepareStraddles(context, CHE_701_NK);
        createContainersIfNotInDatabase(context);

        // prepare work instruction 1
        WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_NK, "303A01.A", context);
        WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_NK, 'D', context);
        prepareDischargeOnVesselWorkInstruction(WI_TEST0000001_NK, "01.03.82", context);

        // prepare work instruction 2
        WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.1", WI_TEST0000002_NK, "303A02.A", context);
        WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_NK, 'D', context);
        prepareDischargeOnVesselWorkInstruction(WI_TEST0000002_NK, "01.05.82", context);

        // enable straddle lane tier logic
        enableStraddleTierLaneLogic(context);

        // Login, BecomeAvailable, Dispatch
        assertLogin(context, CHE_701_NK);
        assertBecomeAvailable(context, CHE_701_NK);
        assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);

        // discharge lane 2 tier 1
        dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000001_NK, CHE_K31_NK, 2L, 1L);

        // discharge lane 2 tier 2
        dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000002_NK, CHE_K31_NK, 2L, 2L);

        // only one assignment
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);
        // With the parameter on, arrival still moves 701 from WI1 to WI2, the tier-2 container
        // above its own.
        assertDriveEmptyToQuay(context, CHE_701_NK);
        // only one assignment
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000002_NK);
      }
    };
    template.initAndExecute();
  }

    /**
     * Straddle 701 at the quay, crane K31 discharging. After the first container is discharged to lane 2, tier 1,
     * the second work instruction discharged to lane 2, tier 2 is expected to be assigned to straddle 701.
     */
    public void testUndispatchedSingleDischargeHigherTierToDischargedCntrOfStraddleAtQuay()
    {
        // Sets the swap-check interval property to "0" before the template is built, as the
        // three-straddle swap-check scenario does.
        System.setProperty("com.talbero.ecn4.gc.CHECK_SWAPPING_SCHEDULED_EXECUTION_INTERVAL", "0");

        // 701 reaches the quay before anything is discharged. Container 1 then lands in lane 2,
        // tier 1 and 701 keeps WI1. When container 2 is stacked at tier 2, 701's assignment moves
        // to WI2 without any further message from 701.
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
        {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception
            {
                final IEcn4Context context = inBootstrap.getContext();
                prepareCrane(context, POW_K31_NK);
                prepareStraddles(context, CHE_701_NK);
                createContainersIfNotInDatabase(context);
                WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_NK, "303A01.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_NK, 'D', context);
                prepareDischargeOnVesselWorkInstruction(WI_TEST0000001_NK, "01.03.82", context);

                WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.1", WI_TEST0000002_NK, "303A02.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_NK, 'D', context);
                prepareDischargeOnVesselWorkInstruction(WI_TEST0000002_NK, "01.05.82", context);

                assertLogin(context, CHE_701_NK);
                assertBecomeAvailable(context, CHE_701_NK);

                assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
                // Here the arrival comes before the first discharge, unlike the two preceding
                // scenarios, where the discharges come first.
                assertDriveEmptyToQuay(context, CHE_701_NK);
                dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000001_NK, CHE_K31_NK, 2, 1);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);

                dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000002_NK, CHE_K31_NK, 2, 2);
                // The switch to WI2 follows the discharge itself, because 701 sends nothing
                // between the two checks.
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000002_NK);
            }
        };
        template.initAndExecute();
    }

    /**
     * This is the tier/lane-enabled counterpart of the preceding scenario. The parameter is set
     * after both moves are prepared and before login, and the expected switch from WI1 to WI2 on
     * the stacked discharge is the same.
     */
    public void testUndispatchedSingleDischargeHigherTierToDischargedCntrOfStraddleAtQuaySTRTLDYES()
    {

        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
        {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception
            {
                final IEcn4Context context = inBootstrap.getContext();
                prepareCrane(context, POW_K31_NK);
                prepareStraddles(context, CHE_701_NK);
                createContainersIfNotInDatabase(context);
                WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_NK, "303A01.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_NK, 'D', context);
                prepareDischargeOnVesselWorkInstruction(WI_TEST0000001_NK, "01.03.82", context);

                WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.1", WI_TEST0000002_NK, "303A02.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_NK, 'D', context);
                prepareDischargeOnVesselWorkInstruction(WI_TEST0000002_NK, "01.05.82", context);


                enableStraddleTierLaneLogic(context);


                assertLogin(context, CHE_701_NK);
                assertBecomeAvailable(context, CHE_701_NK);

                assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
                assertDriveEmptyToQuay(context, CHE_701_NK);
                dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000001_NK, CHE_K31_NK, 2, 1);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);

                dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000002_NK, CHE_K31_NK, 2, 2);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000002_NK);
            }
        };
        template.initAndExecute();
    }

    /**
     * 701 is at the quay when container 1 is discharged to lane 2, tier 1. Container 2 then goes
     * to lane 1, tier 1 rather than on top, and 701 is expected to keep WI1.
     */
    public void testUndispatchedSingleDischargeCloserWSLaneThanDischargedCntrOfStraddleAtQuay()
    {

        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
        {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception
            {
                final IEcn4Context context = inBootstrap.getContext();
                prepareCrane(context, POW_K31_NK);
                prepareStraddles(context, CHE_701_NK);
                createContainersIfNotInDatabase(context);
                WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_NK, "303A01.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_NK, 'D', context);
                prepareDischargeOnVesselWorkInstruction(WI_TEST0000001_NK, "01.03.82", context);

                WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.1", WI_TEST0000002_NK, "303A02.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_NK, 'D', context);
                prepareDischargeOnVesselWorkInstruction(WI_TEST0000002_NK, "01.05.82", context);


                assertLogin(context, CHE_701_NK);
                assertBecomeAvailable(context, CHE_701_NK);

                assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
                assertDriveEmptyToQuay(context, CHE_701_NK);
                dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000001_NK, CHE_K31_NK, 2, 1);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);

                // second work instruction discharged to a lower lane index than the first container
                dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000002_NK, CHE_K31_NK, 1, 1);
                // Unlike the stacked case, a lower lane number for the second container leaves
                // 701's assignment unchanged.
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);
            }
        };
        template.initAndExecute();
    }

    
    /**
     * Same scenario as the closer lane test, with the straddle tier/lane limitation logic enabled.
     * Straddle 701 at the quay, crane K31 discharging. The first container is discharged to lane 2, tier 1,
     * then the second work instruction is discharged to lane 1, tier 1.
     */
    public void testUndispatchedSingleDischargeCloserWSLaneThanDischargedCntrOfStraddleAtQuaySTRTLDYES()
    {

        // Same closer-lane flow with the tier/lane parameter on. The expectation that 701 keeps
        // WI1 does not change.
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
        {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception
            {
                final IEcn4Context context = inBootstrap.getContext();
                prepareCrane(context, POW_K31_NK);
                prepareStraddles(context, CHE_701_NK);
                createContainersIfNotInDatabase(context);
                WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_NK, "303A01.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_NK, 'D', context);
                prepareDischargeOnVesselWorkInstruction(WI_TEST0000001_NK, "01.03.82", context);

                WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.1", WI_TEST0000002_NK, "303A02.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_NK, 'D', context);
                prepareDischargeOnVesselWorkInstruction(WI_TEST0000002_NK, "01.05.82", context);

                enableStraddleTierLaneLogic(context);

                assertLogin(context, CHE_701_NK);
                assertBecomeAvailable(context, CHE_701_NK);

                assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
                assertDriveEmptyToQuay(context, CHE_701_NK);
                dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000001_NK, CHE_K31_NK, 2, 1);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);

                // second work instruction discharged to a lower lane index than the first container
                dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000002_NK, CHE_K31_NK, 1, 1);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);
            }
        };
        template.initAndExecute();
    }

    /**
     * Straddle is standby when discharge on vessel instruction being created. Thus scheduler should assign the straddle
     * while determining to which instruction to dispatch.
     */
    public void testUndispatchedSingleDischargeWithStandbyStraddleAtQuay() {
        // 701 is dispatched to WI1 and arrives at the quay before either container is discharged.
        // Only WI2 is then discharged, to lane 2, tier 1, and 701's assignment must move to WI2
        // while WI1 is never discharged.
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareCrane(context, POW_K31_NK);
                prepareStraddles(context, CHE_701_NK);
                createContainersIfNotInDatabase(context);

                WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_NK, "303A01.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_NK, 'D', context);
                prepareDischargeOnVesselWorkInstruction(WI_TEST0000001_NK, "01.03.82", context);
                WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.1", WI_TEST0000002_NK, "303A02.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_NK, 'D', context);
                prepareDischargeOnVesselWorkInstruction(WI_TEST0000002_NK, "01.05.82", context);

                assertLogin(context, CHE_701_NK);
                assertBecomeAvailable(context, CHE_701_NK);
                assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
                assertDriveEmptyToQuay(context, CHE_701_NK);
                // At the quay, with nothing discharged yet, 701 still holds WI1.
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);
                dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000002_NK, CHE_K31_NK, 2, 1);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000002_NK);
            }
        };
        template.initAndExecute();
    }

    /**
     * Straddle is arriving when discharge on vessel instruction being created. Thus scheduler should assign the straddle
     * while determining to which instruction to dispatch.
     */
    public void testUndispatchedSingleDischargeWithArrivingStraddleAtQuay() {
        // Like the standby scenario, except that WI2 is discharged while 701 is still driving. 701
        // keeps WI1 until it arrives, and only then does its assignment move to WI2.
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareCrane(context, POW_K31_NK);
                prepareStraddles(context, CHE_701_NK);
                createContainersIfNotInDatabase(context);

                WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_NK, "303A01.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_NK, 'D', context);
                prepareDischargeOnVesselWorkInstruction(WI_TEST0000001_NK, "01.03.82", context);
                WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.1", WI_TEST0000002_NK, "303A02.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_NK, 'D', context);
                prepareDischargeOnVesselWorkInstruction(WI_TEST0000002_NK, "01.05.82", context);

                assertLogin(context, CHE_701_NK);
                assertBecomeAvailable(context, CHE_701_NK);
                assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
                dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000002_NK, CHE_K31_NK, 2, 1);
                // The discharge alone does not move the assignment while 701 is EMPTY_TO_SHIP. The
                // change is checked only after arrival.
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);
                assertDriveEmptyToQuay(context, CHE_701_NK);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000002_NK);
            }
        };
        template.initAndExecute();
    }

    /**
     * Turns on the straddle tier/lane logic by writing "1" as the shared value for the STR_TLD
     * parameter literal under "ECPRM1". Every caller invokes it after prepareCrane, and nothing in
     * this class turns it back off.
     */
    private void enableStraddleTierLaneLogic(final IEcn4Context inContext) {
        DomainObjectHandlerTestUtil.setSharedParameterValue(
                inContext, "ECPRM1", EcParameter.STR_TLD.getLiteral(), "1");
    }

    /**
     * 701 gets a twin weight-difference allowance of 10, while containers 1 and 2 weigh 3001 and
     * 2000, a difference of 1001. The two-container confirm must then stay on
     * FORM_CONFIRM_CONTAINER with message id 426, and 701 confirms its dispatched container 3 on
     * its own.
     */
    @Test
    public void testArrivalAtQuayContainerSwapLiftOthersWeightDiff() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                prepareCrane(context, POW_K31_NK);
                WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_NK,
                        "303A16.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_NK, 'D', context);
                prepareDischargeOnVesselWorkInstruction(WI_TEST0000001_NK, "01.03.82", context);
                dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000001_NK, CHE_K31_NK, 1, 1);

                WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.1", WI_TEST0000002_NK,
                        "303B16.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_NK, 'D', context);
                prepareDischargeOnVesselWorkInstruction(WI_TEST0000002_NK, "01.05.82", context);
                dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000002_NK, CHE_K31_NK, 2, 1);

                WorkFlowTestUtil.prepareMove(CTR_TEST0000003_NK, "K31-3.1", WI_TEST0000003_NK,
                        "303A14.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000003_NK, 'D', context);
                prepareDischargeOnVesselWorkInstruction(WI_TEST0000003_NK, "01.03.82", context);
                // Container 3 is the third discharge, and its event carries lane 1, tier 1.
                dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000003_NK, CHE_K31_NK, 1, 1);

                prepareStraddles(context, CHE_701_NK);
                // The allowance is stored on the straddle after prepareStraddles, so it is in
                // place before 701 logs in.
                DomainModelTestUtil.update(CHE_701_NK,
                        Collections.singletonMap(CheBizMetafield.TWIN_DIFF_WGT_ALLOWANCE, Long.valueOf(10L)),
                        context);

                // Weights are keyed by instruction. The HashMap's iteration order is not fixed,
                // but each entry updates a different container, so the order does not affect the
                // result.
                final Map<IKeyHolder<WorkInstruction>, Long> wiKeyAndWeightMap = new HashMap<IKeyHolder<WorkInstruction>, Long>(2);
                wiKeyAndWeightMap.put(WI_TEST0000001_NK, 3001L);
                wiKeyAndWeightMap.put(WI_TEST0000002_NK, 2000L);
                assertWIAndContainer(wiKeyAndWeightMap, context);

                assertLogin(context, CHE_701_NK);
                assertBecomeAvailable(context, CHE_701_NK);
                // 701 is dispatched to container 3, yet at the quay it first tries a no-slot lift
                // and a twin confirm of containers 1 and 2.
                assertDispatch(context, CHE_701_NK, CTR_TEST0000003_NK);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000003_NK);
                assertWorkInstructionsNotSuspended(context, WI_TEST0000003_NK);
                assertDriveEmptyToQuay(context, CHE_701_NK);
                assertNoSlotLift(context, CHE_701_NK);
                assertLiftFailTwoContainers(context, CTR_TEST0000001_NK, CTR_TEST0000002_NK, CHE_701_NK);
                assertConfirmContainerToDest(context, CHE_701_NK, CTR_TEST0000003_NK);
            }
        };
        template.initAndExecute();
    }

	/*
		Two straddles are dispatched; CHE 701 arrives empty at the row, after which
		the work instructions are swapped between CHE 701 and CHE 702.
	 */
	@Test
	public void testOutOfSequenceArrivalAtRowSwapForLoad() {

		// Two straddles are dispatched to containers in row 331A for load moves. When 701 reaches
		// the row empty, the carry assignments swap, so 702 carries WI1 and 701 carries WI2.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

				final IEcn4Context context = inBootstrap.getContext();

				// 1. Preparation

				prepareCrane(context, POW_K31_NK);

				// containers
				WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "331A04.B", WI_TEST0000001_NK, "321A04.C", context);
				// These moves go from "331A04.B" and "331A04.C" to "321A04.C" and "321A04.B". They
				// are never turned into vessel discharges, unlike the quay scenarios.
				WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_NK, 'D', context);

				WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "331A04.C", WI_TEST0000002_NK, "321A04.B", context);
				WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_NK, 'D', context);

				// straddles prep
				prepareStraddles(context, CHE_701_NK, CHE_702_NK);

				// 2. Login

				assertLogin(context, CHE_701_NK);

				assertBecomeAvailable(context, CHE_701_NK);

				assertLogin(context, CHE_702_NK);

				assertBecomeAvailable(context, CHE_702_NK);

				// Dispatch sends 701 to container 1 and 702 to container 2, and both must answer
				// with FORM_EMPTY_TO_ORIGIN.
				assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
				assertDispatch(context, CHE_702_NK, CTR_TEST0000002_NK);

				// 3. GetWork(WI_00001 executed by CHE 701)

				assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);
				// assertCarryChe compares the straddle's short name and CHE id with the carry CHE
				// name and id recorded on the instruction's work execution.
				assertCarryChe(context, CHE_701_NK, WI_TEST0000001_NK);

				// 5.  GetWork(WI_00002 executed by CHE 702)

				assertWorkInstructionsAssignedToCHE(context, CHE_702_NK, WI_TEST0000002_NK);
				assertCarryChe(context, CHE_701_NK, WI_TEST0000001_NK);

				// 8. Arrive at row

				assertDriveEmptyToRow(context, CHE_701_NK);

				// 9. Get work(WI_00001)

				assertWorkInstructionsAssignedToCHE(context, CHE_702_NK, WI_TEST0000001_NK);
				// Only 701 has reached the row, yet 702 is now the carry CHE for WI1.
				assertCarryChe(context, CHE_702_NK, WI_TEST0000001_NK);


				// 10. GetWork(WI_00002 executed by CHE 701)

				assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000002_NK);
				// 701 is now recorded as carrying WI2, which completes the swap.
				assertCarryChe(context, CHE_701_NK, WI_TEST0000002_NK);


			}

			// Because this method is declared inside the anonymous class, the unqualified calls in
			// execute use it instead of the class-level method with the same signature. It
			// requires EMPTY_TO_ROW, reports arrival at position "331A", expects
			// FORM_EMPTY_AT_ORIGIN and pings. It then reloads the CHE inside a read action and
			// requires EMPTY_AT_ROW.
			private void assertDriveEmptyToRow(final IEcn4Context inContext, final CheNaturalKey inCheNaturalKey) throws Exception {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());

				String cheID = inCheNaturalKey.value();
				String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='" + cheID + "' action='B'>" +
						"    <position PPOS='331A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

				assertPing(inContext, inCheNaturalKey);


				final CheHandler cheHandler = new CheHandler(inContext);
				final AbstractAction<Void> action1 = new AbstractReadAction<Void>(inContext) {
					@Override
					protected void run(final ActionResult<Void> inResult) {
						// getRequiredCurrentVersion reloads the CHE fetched before the messages,
						// so the assertion reads the job step after the arrival.
						Che currentChe = cheHandler.getRequiredCurrentVersion(che);
						JobStepStatus jobStepStatus = currentChe.getCheECState().getJobStepStateEnum();
						TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, jobStepStatus);
					}
				};
				ActionResult<Void> actionResult1 = action1.execute();
				// execute returns the ActionResult, and throwExceptionIfExists is called on it so
				// that an exception it holds is raised in the test instead of being ignored.
				actionResult1.throwExceptionIfExists();
			}


			// Fails unless the instruction's work execution names this straddle as its carry CHE,
			// by both short name and CHE id.
			private void assertCarryChe(final IEcn4Context inContext, final CheNaturalKey inCHEid, final IKeyHolder<WorkInstruction> inWIKeyHolder) {
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWIKeyHolder.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				TestCase.assertNotNull(workExecution);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCHEid, inContext);
				TestCase.assertNotNull(che);

				TestCase.assertEquals(che.getShortName(), workExecution.getCarryCheName());
				TestCase.assertEquals(che.getCheId(), workExecution.getCarryCheId());

			}

		};

		template.initAndExecute();
	}

	/*
		A single straddle swaps to WI002 after arriving at the row; after a CHE reset
		it logs in again and repeats the same sequence.
	 */

	@Test
	public void testSwapAfterResetHandlerForLoad() {

		// A single straddle swaps to WI2 on reaching the row and is then reset with an abort.
		// After logging in again, it repeats the same dispatch, arrival and swap.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

				final IEcn4Context context = inBootstrap.getContext();

				// 1. Preparation

				prepareCrane(context, POW_K31_NK);

				// containers
				WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "331A04.B", WI_TEST0000001_NK, "321A04.C", context);
				WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_NK, 'D', context);

				WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "331A04.C", WI_TEST0000002_NK, "321A04.B", context);
				WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_NK, 'D', context);

				// straddles prep
				prepareStraddles(context, CHE_701_NK);

				// 2. Login

				assertLogin(context, CHE_701_NK);
				assertBecomeAvailable(context, CHE_701_NK);

				assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);

				// 3. GetWork(WI_00001 executed by CHE 701)

				assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);
				assertCarryChe(context, CHE_701_NK, WI_TEST0000001_NK);

				// 6. Arrive at row

				assertDriveEmptyToRow(context, CHE_701_NK);

				// 9. Get work(WI_00002)

				assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000002_NK);
				// With only one straddle, reaching the row moves 701's carry assignment from WI1
				// to WI2.
				assertCarryChe(context, CHE_701_NK, WI_TEST0000002_NK);

				// 10. test Reset Handler

				assertResetHandler(CHE_701_NK, JobStepStatus.LOGGED_OUT, 0, context);

				//11. Swap again

				assertSwapAgain(context);

			}

			// Replays login, availability and dispatch after the reset. 701 must again start on
			// WI1 and move to WI2 after the row arrival, so the swap can happen a second time once
			// the CHE has been reset.
			private void assertSwapAgain(final IEcn4Context inContext) throws Exception {

				assertLogin(inContext, CHE_701_NK);
				assertBecomeAvailable(inContext, CHE_701_NK);

				assertDispatch(inContext, CHE_701_NK, CTR_TEST0000001_NK);

				// Get work (WI_00001 executed by CHE 701)

				assertWorkInstructionsAssignedToCHE(inContext, CHE_701_NK, WI_TEST0000001_NK);
				assertCarryChe(inContext, CHE_701_NK, WI_TEST0000001_NK);

				assertDriveEmptyToRow(inContext, CHE_701_NK);

				// Get work(WI_00002)

				assertWorkInstructionsAssignedToCHE(inContext, CHE_701_NK, WI_TEST0000002_NK);
				assertCarryChe(inContext, CHE_701_NK, WI_TEST0000002_NK);

			}

			// This is the same row arrival as the other scenario's local helper: it reports
			// position "331A" and requires EMPTY_AT_ROW afterwards. It also hides the class-level
			// method with the same signature for calls made inside this template.
			private void assertDriveEmptyToRow(final IEcn4Context inContext, final CheNaturalKey inCheNaturalKey) throws Exception {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());

				String cheID = inCheNaturalKey.value();
				String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='" + cheID + "' action='B'>" +
						"    <position PPOS='331A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

				assertPing(inContext, inCheNaturalKey);


				final CheHandler cheHandler = new CheHandler(inContext);
				final AbstractAction<Void> action1 = new AbstractReadAction<Void>(inContext) {
					@Override
					protected void run(final ActionResult<Void> inResult) {
						Che currentChe = cheHandler.getRequiredCurrentVersion(che);
						JobStepStatus jobStepStatus = currentChe.getCheECState().getJobStepStateEnum();
						TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, jobStepStatus);
					}
				};
				ActionResult<Void> actionResult1 = action1.execute();
				actionResult1.throwExceptionIfExists();
			}


			// Local carry-CHE check for this template. It compares the straddle's short name and
			// CHE id with those recorded on the instruction's work execution.
			private void assertCarryChe(final IEcn4Context inContext, final CheNaturalKey inCHEid, final IKeyHolder<WorkInstruction> inWIKeyHolder) {
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWIKeyHolder.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				TestCase.assertNotNull(workExecution);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCHEid, inContext);
				TestCase.assertNotNull(che);

				TestCase.assertEquals(che.getShortName(), workExecution.getCarryCheName());
				TestCase.assertEquals(che.getCheId(), workExecution.getCarryCheId());

			}

		};

		template.initAndExecute();
	}

	/**
	 * Reads the CHE, sends it an abort reset through Bento that must return the expected result
	 * code, then reads the CHE again and requires the expected job step. Its only caller expects
	 * LOGGED_OUT with result 0.
	 */
	private void assertResetHandler(final CheNaturalKey inCheNaturalKey,
									final JobStepStatus inExpectedJobStepStatus,
									final int inExpectedBentoResult,
									final IEcn4Context inContext) {
		Che cheBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
		assertNotNull(cheBefore);

		// The natural key and the CHE id narrowed to short are both taken from the CHE read before
		// the reset.
		resetCheMessageInBento(cheBefore.getNaturalKey(), cheBefore.getCheId().shortValue(), inExpectedBentoResult, inContext);

		// The CHE is looked up again after the reset instead of reusing cheBefore, so the job-step
		// check reads a fresh lookup.
		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
		assertNotNull(che);
		assertEquals(inExpectedJobStepStatus, che.getCheECState().getJobStepStateEnum());
	}

	/**
	 * Builds a CheMessageRequest with the CHE key, its short id, a workInstructionPKey entry and
	 * the reset style, then processes it with a new CheResetRequestProcessor. Both nodes are
	 * logged, and the reply must be a CheResetResponse whose integer result equals the expected
	 * value. The reply node is returned.
	 */
	private BentoNode resetCheMessageInBento(final CheNaturalKey inCheNaturalKey,
											 final short inShortId,
											 final int inExpectedBentoResult,
											 @NotNull final IEcn4Context inContext) {
		BentoNode bentoRequestNode = new BentoNode("CheMessageRequest");
		bentoRequestNode.addString("cheNaturalKey", inCheNaturalKey.value());
		bentoRequestNode.addShort("cheId", inShortId);
		bentoRequestNode.addString("workInstructionPKey", "");
		// The reset style is sent as CheResetStyle.ABORT's ordinal cast to short, so reordering
		// the CheResetStyle constants would change the value sent.
		bentoRequestNode.addShort("cheResetStyle", (short) CheResetStyle.ABORT.ordinal());

		logBento(bentoRequestNode, "Bento Request");

		IBentoRequestProcessor bentoRequestProcessor = new CheResetRequestProcessor(inContext);
		BentoNode responseNode = bentoRequestProcessor
				.process(
						BentoNodeEnvelope.fromMessage(
								bentoRequestNode,
								2))
				.getMessage();
		logBento(responseNode, "Bento response");

		assertEquals("CheResetResponse", responseNode.getName());
		assertEquals(inExpectedBentoResult, responseNode.getInteger("result"));

		return responseNode;
	}

	/**
	 * Converts the Bento node to a JDOM element, renders it to a string with Ecn4Util.buildString,
	 * and logs it at info level with the label in front, as "label: xml".
	 */
	private static void logBento(@NotNull final BentoNode inBentoRequestNode, @NotNull final String inMessage) {
		Element element = inBentoRequestNode.toXmlElement();
		String bentoXml = Ecn4Util.buildString(element);
		LOGGER.info(inMessage + ": " + bentoXml);
	}

	/**
	 * Despite its name, this method sets up state. For each instruction key it loads the
	 * instruction and its container, requires both to exist, and writes the mapped weight into the
	 * container's WEIGHT field.
	 */
	private void assertWIAndContainer(Map<IKeyHolder<WorkInstruction>, Long> inWorkInstructionIKeyAndUnitWeightMap, IEcn4Context inContext) {

		for (Map.Entry<IKeyHolder<WorkInstruction>, Long> keyWeightSet : inWorkInstructionIKeyAndUnitWeightMap.entrySet()) {

			IKeyHolder<WorkInstruction> workInstructionIKeyHolder = keyWeightSet.getKey();
			Long containerWeight = keyWeightSet.getValue();

			WorkInstruction instruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
					workInstructionIKeyHolder.getKey(), inContext);
			assertNotNull(instruction);
			Container container = instruction.getContainer();
			assertNotNull(container);
			// setting container weight
			DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.WEIGHT, containerWeight), inContext);
		}
	}

	/**
	 * The straddle confirms the two containers at FWD and AFT. The check passes when the server
	 * stays on FORM_CONFIRM_CONTAINER and shows display message id 426 instead of moving on to a
	 * laden form.
	 */
	private void assertLiftFailTwoContainers(IEcn4Context inContext,
											 ContainerNaturalKey inContainerNaturalKey1,
											 ContainerNaturalKey inContainerNaturalKey2,
											 CheNaturalKey inCheNaturalKey) throws Exception {
		String cheID = inCheNaturalKey.value();
		String containerID1 = inContainerNaturalKey1.value();
		String containerID2 = inContainerNaturalKey2.value();

		String inputMsg = "<message type='2631'" + " MSID='8'" + " formId='FORM_CONFIRM_CONTAINER'" + ">" +
				"  <che CHID='" + cheID + "'>" +
				"    <container EQID='" + containerID1 + "' JPOS='FWD'/>" +
				"    <container EQID='" + containerID2 + "' JPOS='AFT'/>" +
				"  </che>" +
				"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']/che/displayMsg[@msgID='426']", inContext);

	}

	/**
	 * Confirms a single container in the CTR position and requires the reply to move to
	 * FORM_LADEN_TO_DEST.
	 */
	private void assertConfirmContainerToDest(IEcn4Context inContext,
											  CheNaturalKey inCheNaturalKey,
											  ContainerNaturalKey inContainerNaturalKey) throws Exception {
		String cheID = inCheNaturalKey.value();
		String containerID = inContainerNaturalKey.value();
		String inputMsg = "<message type='2631'" +
				" formId='FORM_CONFIRM_CONTAINER'" +
				" MSID='7'" +
				">" +
				"  <che CHID='" + cheID + "'>" +
				"    <container EQID='" + containerID + "' JPOS='CTR'/>" +
				"  </che>" +
				"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

	}


	/**
	 * Arms a point of work and its crane. It sets the dispatch mode to OPTIMIZE, points the POW
	 * field at the point of work's own key, and gives the crane CHE of the same name the vessel
	 * code TESTVSL. It then starts the first work shift owned by the point of work and links that
	 * shift to the yard-Admin work queue.
	 */
	private void prepareCrane(IEcn4Context inContext, PointOfWorkNaturalKey inPointOfWorkNaturalKey) {

		PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inPointOfWorkNaturalKey, inContext);
		assertNotNull(pointOfWork);

		// updating optimization mode to OPTIMIZE
		DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.OPTIMIZE.ordinal()), inContext);

		// setting the pow reference to the pow's own key
		DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), inContext);

		// The crane CHE is found by reusing the point of work's key text, so for POW_K31_NK the
		// lookup is CheNaturalKey.get("K31").
		Che crane = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inPointOfWorkNaturalKey.value()), inContext);
		assertNotNull(crane);

		// setting vessel code for crane
		DomainModelTestUtil.update(crane, Collections.singletonMap(CheBizMetafield.VESSEL_CODE, "TESTVSL"), inContext);

		IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
		// The shift list is read inside a read action whose run stores the result of getAll. The
		// action is only built here and is executed after the work queue has been found.
		AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext)
		{
			@Override
			protected void run(ActionResult<List<WorkShift>> inResult)
			{
				inResult.setResultValue(workShiftMapper.getAll());
			}
		};


		// The queue name literal is trimmed, so the natural key looked up is "yard-Admin" without
		// the surrounding spaces.
		WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get(" yard-Admin ".trim()),
				inContext);
		assertNotNull(workQueue);

		ActionResult<List<WorkShift>> actionResult = action.execute();
		actionResult.throwExceptionIfExists();

		List<WorkShift> workShifts = actionResult.getResultValue();
		// A null shift list skips the shift setup entirely. An empty list, or one with no shift
		// owned by this point of work, leaves the shifts and the queue untouched.
		if (workShifts != null) {
			for (WorkShift shift : workShifts) {
				// equalsByKey compares the shift's owner with the point of work by key, and the
				// first match is used. The break leaves any later shift owned by the same point of
				// work as it was.
				if (pointOfWork.equalsByKey(shift.getOwnerPow())) {
					Date now = new Date();
					// The shift's START_TIME becomes the current time and its DURATION becomes
					// 3600, both written before the queue is linked to the shift.
					DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.START_TIME, now), inContext);
					DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.DURATION, 3600L), inContext);
					// setting related shift to queue as well
					DomainModelTestUtil.update(workQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, shift.getKey()),
							inContext);
					break;
				}
			}
		}
	}

	/**
	 * Turns each given CHE into a straddle: kind STRAD and operating mode SELF_COMPLETE as long
	 * ordinals, twin lift and twin carry switched on, and membership of pool K31. With no keys the
	 * loop does nothing, and a key that names no CHE fails assertNotNull.
	 */
	private void prepareStraddles(IEcn4Context inContext, CheNaturalKey... inCHEids) {

		for (CheNaturalKey cheId : inCHEids)
		{
			Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheId, inContext);
			assertNotNull(che);

			// straddle kind with self complete operating mode
			Ecn4Util.setValue(che, "_cheKind", (long) CheKind.STRAD.ordinal());
			// Kind and operating mode are written by field name through Ecn4Util.setValue, not
			// through a metafield update. Each is stored as the enum ordinal widened to long.
			Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.SELF_COMPLETE.ordinal());
			// enabling twin lift & twin carry
			Ecn4Util.setValue(che, "_twinLiftCapable", true);
			Ecn4Util.setValue(che, "_twinCarryCapable", true);
			// assigning work pool
			Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("K31"), inContext);
			assertNotNull(pool);
			// The pool named "K31" is looked up again for each straddle and linked by its key.
			DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
		}
	}

	@SafeVarargs
	private final void assertWorkInstructionsAssignedToCHE(IEcn4Context inContext,
														   CheNaturalKey inCHEid,
														   IKeyHolder<WorkInstruction>... inWIKeyHolders) {
		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCHEid, inContext);
		assertNotNull(che);

		// The flag starts as true, so an empty key list passes. Any mismatch sets it to false and
		// ends the loop.
		boolean allWIMatch = true;
		for (IKeyHolder<WorkInstruction> keyHolder : inWIKeyHolders)
		{
			WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, keyHolder.getKey(), inContext);
			assertNotNull(workInstruction);
			WorkExecution workExecution = workInstruction.getWorkExecution();
			assertNotNull(workExecution);
			WorkAssignment workAssignment = workExecution.getCheWorkAssignment();
			assertNotNull(workAssignment);
			Che assignedChe = workAssignment.getChe();
			assertNotNull(assignedChe);

			// An instruction is a mismatch if its work execution is not dispatched to this CHE, if
			// its assignment names a different CHE id, or if it is CARRY_UNDERWAY with a put CHE
			// other than this one. Any one of these conditions is enough, and the loop stops at
			// the first failing key.
			if (!workExecution.isDispatched(che) || !assignedChe.getCheId().equals(che.getCheId()) || (WorkExecutionMoveStage.CARRY_UNDERWAY.equals(workExecution.getMoveStageEnum()) && !workExecution.getPutCheId().equals(che.getCheId())))
			{
				allWIMatch = false;
				break;
			}
		}
		// The failure message joins all the requested keys, not just the failing one, with the
		// CHE's error string.
		assertTrue(String.format("different WI >%s< assigned to >%s<", Ecn4Util.concatenateKeys(Arrays.asList(inWIKeyHolders)), che.toErrorString()),
				allWIMatch);
	}

	/**
	 * Loads every instruction and fails on the first suspended one. With no keys it passes, and a
	 * repeated key is simply checked again.
	 */
	@SafeVarargs
	private final void assertWorkInstructionsNotSuspended(IEcn4Context inContext, IKeyHolder<WorkInstruction>... inWIids)
	{
		boolean allWINotSuspended = true;
		for (IKeyHolder<WorkInstruction> keyHolder : inWIids)
		{
			WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, keyHolder.getKey(), inContext);
			assertNotNull(workInstruction);
			if (workInstruction.isSuspended())
			{
				allWINotSuspended = false;
				break;
			}
		}
		assertTrue(allWINotSuspended);
	}

	/**
	 * Sends a type-2609 message for the CHE and requires only a /message root in the reply. The
	 * arrival helpers call it between the arrival message and the follow-up state check.
	 */
	private void assertPing(IEcn4Context inContext,CheNaturalKey inCheNaturalKey) throws Exception
	{
		String cheID = inCheNaturalKey.value();
		String inputMsg =
				"<message type='2609'" +
						"  MSID='8'>" +
						"  <che CHID='" + cheID + "'/>" +
						"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message", inContext);
	}

	/**
	 * Logs the CHE in with the login value "1234", the same value sent as eventUser in the
	 * discharge events. The reply must be FORM_UNAVAILABLE, the form that assertBecomeAvailable
	 * starts from.
	 */
	private void assertLogin(IEcn4Context inContext,CheNaturalKey inCheNaturalKey) throws Exception {
		String cheID = inCheNaturalKey.value();
		String inputMsg =
				"<message type='2632' MSID='2' formId='FORM_LOGIN'>" +
						"  <che CHID='" + cheID + "'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";

		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
	}

	private void assertWaitCheIdle(IEcn4Context inContext,CheNaturalKey inCheNaturalKey) throws Exception {
		assertBroadcastMessageReceived(inCheNaturalKey, StateId.get("FORM_IDLE"), inContext);
	}

	/**
	 * Moves the CHE from FORM_UNAVAILABLE to FORM_IDLE, then reads it back and requires job step
	 * IDLE and status WORKING. It has to follow assertLogin, because its request is sent on the
	 * FORM_UNAVAILABLE form.
	 */
	private void assertBecomeAvailable(IEcn4Context inContext,CheNaturalKey inCheNaturalKey) throws Exception {
		String cheID = inCheNaturalKey.value();
		String inputMsg =
				"<message type='2632' MSID='8' formId='FORM_UNAVAILABLE'>" +
						"  <che CHID='" + cheID + "'>" +
						"    <user AVAL='A'/>" +
						"  </che>" +
						"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
		assertNotNull(che);
		CheECState ecState = che.getECState();
		assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
		assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
	}

	/**
	 * Writes EMPTY_AT_SHIP's ordinal, as a long, straight into the CHE's EC state without any RDT
	 * message. Its caller invokes it right after each straddle's arrival before discharge.
	 */
	private void updateCheJobStepState(CheNaturalKey inCheNaturalKeyfinal, IEcn4Context inContext) {
		Map<MetafieldId, Object> updateValue = new HashMap<>();
		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKeyfinal, inContext);
		updateValue.put(CheECStateBizMetafield.JOB_STEP_STATE, (long) JobStepStatus.EMPTY_AT_SHIP.ordinal());
		DomainModelTestUtil.update(che.getCheECState(), updateValue, inContext);
	}

	/**
	 * Drives an empty straddle to the quay. It requires EMPTY_TO_SHIP first, sends a B action at
	 * position K31, requires FORM_EMPTY_AT_ORIGIN and pings. It then reloads the current CHE
	 * inside a read action and requires EMPTY_AT_SHIP. A straddle in any other job step fails at
	 * the first check.
	 */
	private void assertDriveEmptyToQuay(IEcn4Context inContext,CheNaturalKey inCheNaturalKey) throws Exception
	{
		// CHE should be driving empty to ship
		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
		assertNotNull(che);
		assertEquals(JobStepStatus.EMPTY_TO_SHIP, che.getCheECState().getJobStepStateEnum());

		String cheID = inCheNaturalKey.value();
		String inputMsg =
				"<message type='2630'" +
						" formId='FORM_EMPTY_TO_ORIGIN'" +
						" MSID='8'" +
						">" +
						"  <che CHID='" + cheID + "' action='B'>" +
						"    <position PPOS='K31'/>" +
						"  </che>" +
						"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

		assertPing(inContext, inCheNaturalKey);

		// check CHE is now empty at ship
		CheHandler cheHandler = new CheHandler(inContext);
		AbstractAction<Void> action = new AbstractReadAction<Void>(inContext)
		{
			@Override
			protected void run(ActionResult<Void> inResult)
			{
				// getRequiredCurrentVersion reloads the CHE captured before the messages, so the
				// job step checked here is the one after the arrival.
				Che currentChe = cheHandler.getRequiredCurrentVersion(che);
				JobStepStatus jobStepStatus = currentChe.getCheECState().getJobStepStateEnum();
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_SHIP, jobStepStatus);

			}
		};
		ActionResult<Void> actionResult = action.execute();
		// throwExceptionIfExists is called on the result so that an exception held by the read
		// action, such as a failed assertEquals, is raised in the test.
		actionResult.throwExceptionIfExists();
	}


	/**
	 * Arrival variant for straddles that are still EMPTY_TO_ROW. It sends the same B action at K31
	 * and requires FORM_EMPTY_AT_ORIGIN. The read action's check uses the CHE object fetched
	 * before the messages.
	 */
	private void assertDriveEmptyToQuayBeforeDischarge(IEcn4Context inContext,CheNaturalKey inCheNaturalKey) throws Exception
	{
		// CHE should be driving empty to row
		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
		assertNotNull(che);
		assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());

		String cheID = inCheNaturalKey.value();
		String inputMsg =
				"<message type='2630'" +
						" formId='FORM_EMPTY_TO_ORIGIN'" +
						" MSID='8'" +
						">" +
						"  <che CHID='" + cheID + "' action='B'>" +
						"    <position PPOS='K31'/>" +
						"  </che>" +
						"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

		assertPing(inContext, inCheNaturalKey);

		// check CHE is now empty at ship
		AbstractAction<Void> action = new AbstractReadAction<Void>(inContext)
		{
			@Override
			protected void run(ActionResult<Void> inResult)
			{
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_SHIP, che.getCheECState().getJobStepStateEnum());

			}
		};
		action.execute();
	}

	private void assertDriveEmptyToRow(IEcn4Context inContext,CheNaturalKey inCheNaturalKey) throws Exception
	{
		// CHE should be driving empty to row
		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
		assertNotNull(che);
		assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
		String cheID = inCheNaturalKey.value();
		String inputMsg =
				"<message type='2630'" +
						" formId='FORM_EMPTY_TO_ORIGIN'" +
						" MSID='8'" +
						">" +
						"  <che CHID='" + cheID + "' action='B'>" +
						"    <position PPOS='Q0026'/>" +
						"  </che>" +
						"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);


		String inMsg =  "<message type='2630'" +
				" formId='FORM_AUTO_REHANDLE'" +
				" MSID='8'" +
				">" +
				"  <che CHID='" + cheID + "' action='C'>" +
				"    <container EQID='TEST0000003'>" +
				"       <position PPOS='Q0024.A'/>" +
				"    </container>" +
				"   </che>" +
				"</message>";
		assertMessageRequestResponseXPath(inMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

		assertPing(inContext, inCheNaturalKey);

		// check CHE is now empty at row
		AbstractAction<Void> action = new AbstractReadAction<Void>(inContext)
		{
			@Override
			protected void run(ActionResult<Void> inResult)
			{
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

			}
		};
		action.execute();
	}

	/**
	 * Lifts a named container at its current slot. The slot is read from the container's position
	 * and sent as PPOS with JPOS CTR and SPOS '2', and the reply must be FORM_LADEN_TO_DEST.
	 */
	private void assertDispatchedContainerLift(IEcn4Context inContext,CheNaturalKey inCheNaturalKey,ContainerNaturalKey inContainerNaturalKey) throws Exception
	{
		String cheID = inCheNaturalKey.value();
		Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
		assertNotNull(container);
		// For a discharged container, this is whatever slot the discharge left in its position;
		// the test does not build the slot itself.
		String containerPosition = container.getPosition().getLocSlot();

		String inputMsg =
				"<message type='2630'" +
						" MSID='6'" +
						" formId='FORM_EMPTY_AT_ORIGIN'" +
						">" +
						"  <che CHID='" + cheID + "' action='L' SPOS='2'>" +
						"    <container EQID='" + inContainerNaturalKey.value() + "' JPOS='CTR'/>" +
						"    <position PPOS='" + containerPosition + "' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";

		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);


	}

	private void assertDispatchedContainerIdLift(IEcn4Context inContext,CheNaturalKey inCheNaturalKey,ContainerNaturalKey inContainerNaturalKey) throws Exception
	{
		String cheID = inCheNaturalKey.value();
		Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
		assertNotNull(container);

		String inputMsg =
				"<message type='2630'" +
						" MSID='6'" +
						" formId='FORM_EMPTY_AT_ORIGIN'" +
						">" +
						"  <che CHID='" + cheID + "' action='L' SPOS='2'>" +
						"    <container EQID='" + inContainerNaturalKey.value() + "' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";

		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);


	}

	/**
	 * Reports a lift with PPOS NO_SLOT at JPOS CTR and no formId. The reply must be
	 * FORM_CONFIRM_CONTAINER, from which the straddle then names the containers.
	 */
	private void assertNoSlotLift(IEcn4Context inContext,CheNaturalKey inCheNaturalKey) throws Exception
	{

		String cheID = inCheNaturalKey.value();

		String inputMsg =
				"<message type='2630'" +
						" MSID='6'" +
						">" +
						"  <che CHID='" + cheID + "' action='L'>" +
						"    <position PPOS='NO_SLOT' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
	}

	private void assertLiftOthers(IEcn4Context inContext,CheNaturalKey inCheNaturalKey) throws Exception
	{
		String cheID = inCheNaturalKey.value();
		String inputMsg =
				"<message type='2630'" +
						" MSID='6'" +
						" formId='FORM_EMPTY_AT_ORIGIN'" +
						">" +
						"  <che CHID='" + cheID + "' action='L' SPOS=\"Unknown\">" +
						"    <position PPOS='NO_SLOT' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";

		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']/che/option-list[@type=\"UNKNOWN\" ]", inContext);
		String inputMsg1 = "<message type='2609'  MSID='8'>" +
				"  <che CHID='701'/>" +
				"</message>";
		assertMessageRequestResponseXPath(inputMsg1, "/message/che/displayMsg[@msgID='521']", inContext);
	}

  /**
   * 1. Change the list mode on the Confirm Container screen
   * 2. Assert Twin option list on FORM_CONFIRM_CONTAINER
   * 3. Send heartbeat, assert Message 521 on FORM_CONFIRM_CONTAINER
   */
  private void assertTwinMode(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
    String cheID = inCheNaturalKey.value();
    // Change list mode on Confirm Container screen
    String inputMsg = "<message type='2727" +
        "' MSID='6' formId='FORM_CONFIRM_CONTAINER'>" +
        "  <che CHID='" + cheID + "' action='changeListMode'>" +
        "  </che>" +
        "</message>";
    assertMessageRequestResponseXPath(
        inputMsg,
        "/message[@formId='FORM_CONFIRM_CONTAINER']/che/option-list[@type=\"TWIN\" ]",
        inContext
    );
    // Assert Message 521
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='701'/>" +
            "</message>",
        "/message[@formId='FORM_CONFIRM_CONTAINER']/che/displayMsg[@msgID='521']",
        inContext
    );
  }

  /**
   * Confirms two containers, the first at FWD and the second at AFT. A single XPath must hold:
   * FORM_LADEN_TO_DEST with a work element whose count is 2 and planning intent SINGLE, containing
   * a job in CARRY_UNDERWAY.
   */
  private void assertLiftTwoContainers(
      IEcn4Context inContext,
      ContainerNaturalKey inContainerNaturalKey1,
      ContainerNaturalKey inContainerNaturalKey2,
      CheNaturalKey inCheNaturalKey
  ) throws Exception {
    String cheID = inCheNaturalKey.value();
    String containerID1 = inContainerNaturalKey1.value();
    String containerID2 = inContainerNaturalKey2.value();
    String inputMsg = "<message type='2631' MSID='8' formId='" +
        "FORM_CONFIRM_CONTAINER'>" +
        "  <che CHID='" + cheID + "'>" +
        "    <container EQID='" + containerID1 + "' JPOS='FWD'/>" +
        "    <container EQID='" + containerID2 + "' JPOS='AFT'/>" +
        "  </che>" +
        "</message>";
    assertMessageRequestResponseXPath(
        inputMsg,
        "/message[@formId='FORM_LADEN_TO_DEST']/che/work[@count='2' and @planningIntent='SINGLE']/job[@moveStage='CARRY_UNDERWAY']",
        inContext
    );
  }

  /**
   * 1. Move the Container option list to the given container
   * 2. Assert Confirm Container
   */
  private void assertCycleThroughContainers(
      IEcn4Context inContext,
      CheNaturalKey inCheNaturalKey,
      ContainerNaturalKey inContainerNaturalKey
  ) throws Exception {
    String cheID = inCheNaturalKey.value();
    String containerID = inContainerNaturalKey.value();
    String inputMsg = "<message type='2727" +
        "' MSID='6' formId='FORM_CONFIRM_CONTAINER'>" +
        "  <che CHID='" + cheID + "'>" +
        "    <option-list name='Container' pivot='" + containerID + "' size='1'/>" +
        "  </che>" +
        "</message>";
    assertMessageRequestResponseXPath(
        inputMsg,
        "/message[@formId='FORM_CONFIRM_CONTAINER']",
        inContext
    );
  }

  /**
   * 1. Enter containerID
   * 2. Assert Laden to Dest
   */
  private void assertConfirmContainer(
      IEcn4Context inContext,
      CheNaturalKey inCheNaturalKey,
      ContainerNaturalKey inContainerNaturalKey
  ) throws Exception {
    // Confirms one container at CTR from the confirm-container form and requires the reply to be
    // FORM_LADEN_TO_DEST.
    String cheID = inCheNaturalKey.value();
    String containerID = inContainerNaturalKey.value();
    String inputMsg = "<message type='2631'" +
        " formId='FORM_CONFIRM_CONTAINER'" +
        " MSID='7'>" +
        "  <che CHID='" + cheID + "'>" +
        "    <container EQID='" + containerID + "' JPOS='CTR'/>" +
        "  </che>" +
        "</message>";
    assertMessageRequestResponseXPath(
        inputMsg,
        "/message[@formId='FORM_LADEN_TO_DEST']",
        inContext
    );
  }

  /**
   * 1. Enter container id
   * 2. Assert FORM_EMPTY_AT_ORIGIN
   */
  private void assertConfirmContainerAtQuay(
      IEcn4Context inContext,
      CheNaturalKey inCheNaturalKey,
      ContainerNaturalKey inContainerNaturalKey
  ) throws Exception {
    // Sends the same confirmation as assertConfirmContainer but requires FORM_EMPTY_AT_ORIGIN,
    // which the out-of-sequence scenario expects when a straddle confirms a container at the quay.
    String cheID = inCheNaturalKey.value();
    String containerID = inContainerNaturalKey.value();
    String inputMsg = "<message type='2631'" +
        " formId='FORM_CONFIRM_CONTAINER'" +
        " MSID='7'>" +
        "  <che CHID='" + cheID + "'>" +
        "    <container EQID='" + containerID + "' JPOS='CTR'/>" +
        "  </che>" +
        "</message>";
    assertMessageRequestResponseXPath(
        inputMsg,
        "/message[@formId='FORM_EMPTY_AT_ORIGIN']",
        inContext
    );
  }

  /**
   * 1. Enter the Destination slot
   * 2. Assert Form Laden at Dest.
   */
  private void assertDriveLadenToRow(
      IEcn4Context inContext,
      CheNaturalKey inCheNaturalKey,
      ContainerNaturalKey inContainerNaturalKey
  ) throws Exception {
    // The destination sent is the container's own current slot, read before the message. The CHE
    // lookup only asserts that the straddle exists.
    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
    assertNotNull(che);
    String cheID = inCheNaturalKey.value();
    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
    assertNotNull(container);
    String containerPosition = container.getPosition().getLocSlot();
    String inputMsg = "<message type='2630'" +
        " formId='FORM_LADEN_TO_DEST'" +
        " MSID='8'>" +
        "  <che CHID='" + cheID + "' action='B'>" +
        "    <position PPOS='" + containerPosition + "'/>" +
        "  </che>" +
        "</message>";
    assertMessageRequestResponseXPath(
        inputMsg,
        "/message[@formId='FORM_LADEN_AT_DEST']",
        inContext
    );
  }

  /**
   * 1. Enter the Destination slots
   * 2. Assert Form Laden at Dest.
   */
  private void assertDriveLadenToRow(
      IEcn4Context inContext,
      CheNaturalKey inCheNaturalKey,
      ContainerNaturalKey inContainerNaturalKey1,
      ContainerNaturalKey inContainerNaturalKey2
  ) throws Exception {
    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
    assertNotNull(che);
    String cheID = inCheNaturalKey.value();
    Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey1, inContext);
    assertNotNull(container1);
    String containerPosition1 = container1.getPosition().getLocSlot();
    Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey2, inContext);
    assertNotNull(container2);
    String containerPosition2 = container2.getPosition().getLocSlot();
    String inputMsg = "<message type='2630'" +
        " formId='FORM_LADEN_TO_DEST'" +
        " MSID='8'>" +
        "  <che CHID='" + cheID + "' action='B'>" +
        "    <position PPOS='" + containerPosition1 + "'/>" +
        "    <position PPOS='" + containerPosition2 + "'/>" +
        "  </che>" +
        "</message>";
    assertMessageRequestResponseXPath(
        inputMsg,
        "/message[@formId='FORM_LADEN_AT_DEST']",
        inContext
    );
  }

  /**
   * Turns a prepared move into a vessel discharge. The container's position gets the given slot as
   * LOC_SLOT, LOC_TYPE 'V' and LOC_ID "TESTVSL", and the instruction's MOVE_KIND is set to the
   * text of DSCH. The vessel id matches the crane's vessel code from prepareCrane and the
   * eventVesselRef of the discharge event.
   */
  private void prepareDischargeOnVesselWorkInstruction(
      @NotNull IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder,
      @NotNull String inLocSlot,
      @NotNull IEcn4Context inContext
  ) {
    WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
        inWorkInstructionIKeyHolder.getKey(), inContext);
    assertNotNull(workInstruction);
    // Update container position to vessel
    Map<MetafieldId, Object> values = new HashMap<>();
    // The three position values share one map, so they are written in a single update call. For
    // example, "01.03.82" becomes the slot on vessel TESTVSL.
    values.put(ContainerPositionBizMetafield.LOC_SLOT, inLocSlot);
    values.put(ContainerPositionBizMetafield.LOC_TYPE, 'V');
    values.put(ContainerPositionBizMetafield.LOC_ID, "TESTVSL");
    Container container = workInstruction.getContainer();
    assertNotNull(container);
    DomainModelTestUtil.update(container.getContainerPosition(), values, inContext);
    // Update move kind to Dsch
    DomainModelTestUtil.update(
        workInstruction,
        Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DSCH.toString()),
        inContext
    );
  }

  /**
   * Sends dispatch action A on FORM_IDLE naming the container, so it must follow
   * assertBecomeAvailable. The check passes only if the reply is FORM_EMPTY_TO_ORIGIN.
   */
  private void assertDispatch(
      IEcn4Context inContext,
      CheNaturalKey inCheNaturalKey,
      ContainerNaturalKey inContainerNaturalKey
  ) throws Exception {
    String cheID = inCheNaturalKey.value();
    String containerID = inContainerNaturalKey.value();
    String inputMsg = "<message type='2630'" +
        " MSID='4'" +
        " formId='FORM_IDLE'>" +
        "  <che CHID='" + cheID + "' action='A'>" +
        "    <container EQID='" + containerID + "'/>" +
        "  </che>" +
        "</message>";
    assertMessageRequestResponseXPath(
        inputMsg,
        "/message[@formId='FORM_EMPTY_TO_ORIGIN']",
        inContext
    );
  }

  /**
   * 1. Prepare Discharge moves for test containers
   */
  private void prepareMovesForOOSDischarges(IEcn4Context inContext) {
    // Prioritize Moves on Vessel for Lane 1 Tier 1, Lane 2 Tier 1 and Lane 3 Tier 1
    WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_NK, "303A16.A", inContext);
    WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_NK, 'D', inContext);
    WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.1", WI_TEST0000002_NK, "303B16.A", inContext);
    WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_NK, 'D', inContext);
    WorkFlowTestUtil.prepareMove(CTR_TEST0000003_NK, "K31-3.1", WI_TEST0000003_NK, "303C16.A", inContext);
    WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000003_NK, 'D', inContext);
    // Extra pair of test containers/work instructions
    WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, WI_TEST0000004_NK.getKey(), 4L, 1L, CTR_TEST0000004_NK, "338C15.A");
    // Instructions 4 and 5 are created with planned slots "338C15.A" and "338C14.A", and the same
    // slots are passed to prepareMove just below.
    WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, WI_TEST0000005_NK.getKey(), 5L, 1L, CTR_TEST0000005_NK, "338C14.A");
    // Prioritize Moves on Vessel for Lane 4 Tier 1 and Lane 5 Tier 1
    WorkFlowTestUtil.prepareMove(CTR_TEST0000004_NK, "K31-4.1", WI_TEST0000004_NK, "338C15.A", inContext);
    WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000004_NK, 'D', inContext);
    WorkFlowTestUtil.prepareMove(CTR_TEST0000005_NK, "K31-5.1", WI_TEST0000005_NK, "338C14.A", inContext);
    WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000005_NK, 'D', inContext);
  }

  /**
   * Makes WI5 a vessel discharge from slot "01.03.82" and discharges it to lane 1, tier 1, the
   * lane prepared for container 1. This is the first out-of-sequence discharge.
   */
  private void dischargeContainerOOSFromVessel(IEcn4Context inContext) {
    prepareDischargeOnVesselWorkInstruction(WI_TEST0000005_NK, "01.03.82", inContext);
    dischargeSingleContainerToLaneTierViaBento(inContext, WI_TEST0000005_NK, CHE_K31_NK, 1L, 1L);
  }

  /**
   * Second out-of-sequence discharge: WI4 goes from slot "01.05.82" to lane 2, tier 1, the lane
   * prepared for container 2.
   */
  private void dischargeNextContainerOOSFromVessel(IEcn4Context inContext) {
    prepareDischargeOnVesselWorkInstruction(WI_TEST0000004_NK, "01.05.82", inContext);
    dischargeSingleContainerToLaneTierViaBento(inContext, WI_TEST0000004_NK, CHE_K31_NK, 2L, 1L);
  }

  /**
   * Simulates the crane discharging one container. It writes the lane, the tier and the fetching
   * CHE's short name and id onto the instruction's work execution. It then sends a vesselDischarge
   * EcEvent naming the container with the same lane and tier and requires a success reply. The
   * instruction must already have a work execution and a container, and the crane key must resolve
   * to a CHE.
   */
  private void dischargeSingleContainerToLaneTierViaBento(
      IEcn4Context inContext, IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder,
      CheNaturalKey inCrane, long inLane, long inTier
  ) {
    WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
        inWorkInstructionIKeyHolder.getKey(), inContext);
    assertNotNull(workInstruction);
    WorkExecution workExecution = workInstruction.getWorkExecution();
    assertNotNull(workExecution);
    Container container = workInstruction.getContainer();
    assertNotNull(container);
    Che fetchChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCrane, inContext);
    assertNotNull(fetchChe);
    // Update crane lane tier
    DomainModelTestUtil.update(
        workExecution,
        Collections.singletonMap(WorkExecutionBizMetafield.CRANE_LANE, Long.valueOf(inLane)),
        inContext
    );
    // Lane and tier are written in two separate updates as Long values before the event is sent,
    // so the work execution already holds them when the event is processed.
    DomainModelTestUtil.update(
        workExecution,
        Collections.singletonMap(WorkExecutionBizMetafield.CRANE_LANE_TIER, Long.valueOf(inTier)),
        inContext
    );
    // Update Fetch Che Name
    DomainModelTestUtil.update(
        workExecution,
        Collections.singletonMap(WorkExecutionBizMetafield.FETCH_CHE_NAME, fetchChe.getShortName()),
        inContext
    );
    // The fetch CHE fields come from the CHE passed as inCrane. Most callers pass CHE_K31_NK, and
    // the event's eventChe uses the same short name.
    DomainModelTestUtil.update(
        workExecution,
        Collections.singletonMap(WorkExecutionBizMetafield.FETCH_CHE_ID, fetchChe.getCheId()),
        inContext
    );
    // Build vesselDischarge event with one subject for the container's lane and tier
    BentoNode requestNode = new BentoNode("EcEvent");
    // eventTime is the current time. eventUser "1234" matches the login value used by assertLogin,
    // and eventVesselRef "TESTVSL" matches the vessel set on the crane and on each discharge
    // container's position.
    requestNode.addString("eventType", "vesselDischarge");
    requestNode.addInstant("eventTime", new Date());
    requestNode.addString("eventChe", fetchChe.getShortName());
    requestNode.addString("eventUser", "1234");
    requestNode.addString("eventVesselRef", "TESTVSL");
    BentoNode subjectsNode = new BentoNode("eventSubjects");
    BentoNode subjectNode = new BentoNode("eventSubject");
    subjectNode.addString("eventEquipment", container.getNaturalKey().value());
    // Lane and tier are sent as decimal text, so lane 2, tier 1 becomes eventLane "2" and
    // eventTier "1".
    subjectNode.addString("eventLane", Long.toString(inLane));
    subjectNode.addString("eventTier", Long.toString(inTier));
    // The single subject is wrapped in an eventSubjects node, so each call discharges exactly one
    // container.
    subjectsNode.addChildNode(subjectNode);
    requestNode.addChildNode(subjectsNode);
    logNode(requestNode, "Bento request");
    IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
    // The envelope is built with the number 20010 alongside the node and processed by a new
    // EcEventMessageProcessor. BentoMessageAssert checks the reply's message node.
    BentoNode responseNode = bentoRequestProcessor.process(
        BentoNodeEnvelope.fromMessage(
            requestNode, 20010
        )
    ).getMessage();
    logNode(responseNode, "Bento response");
    BentoMessageAssert.assertSuccessResponse(responseNode);
  }
}
