/*
 * Exercises straddle CHE work flows of the XML RDT message handling from end to end. Each test
 * builds an anonymous CacheTemplate over TestConfiguration.DEFAULT and, inside execute, seeds
 * containers and work instructions through DomainModelTestUtil and WorkFlowTestUtil. It then plays
 * CHE messages (login, become available, lifts, drops, position reports, confirmations, cancels)
 * and checks each reply's form id by XPath before reading CHE and container state back from the
 * domain model. Order matters throughout: a CHE is logged in and made available before any work
 * message, and each step expects the form the previous step left. The bare type-2609 request
 * carrying only the CHE id is sent repeatedly to read back what the CHE currently shows, and the
 * class-level helpers at the end serve the option-list tests that set a system property first.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Collections;
import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import java.util.Arrays;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import java.util.HashMap;
import java.util.Map;
import com.google.common.collect.ImmutableMap;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import org.jdom.Document;

/**
 * The message helpers assertMessageRequestResponseXPath and assertContainerPlan are called here
 * without qualification, and CHE_720_NK is also referenced as
 * AbstractXmlRdtCommandFormIdTest.CHE_720_NK, so these come from the superclass hierarchy. Each
 * test method repeats its own login and availability helpers inside its template. Some of those
 * helpers assert the reply and others ignore it, so read each one before reusing it elsewhere.
 */
public class StraddlePdsRehandleWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    /**
     * Containers TEST0000001 to TEST0000003 are never created in this class; tests only place them
     * or attach moves to them, and they are looked up by these keys, so they have to exist in the
     * seeded data.
     */
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    /**
     * Key holders for the work instructions that prepareMove and prepareTwinWorkInstructions
     * attach to containers. The same holders are later handed to the dispatchers and used to fetch
     * each WorkInstruction by key. The literal key values are used as given.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

	/**
	 * CHE 720, the straddle most flows drive. Several helpers rebuild the same key with
	 * CheNaturalKey.get("720") or use the inherited CHE_720_NK instead of this field, and all
	 * three name the same CHE.
	 */
	private final CheNaturalKey _cheNaturalKey = CheNaturalKey.get("720");
	/**
	 * Containers TEST0000004 and above are created by the tests themselves, through
	 * WorkFlowTestUtil.createNewContainer with explicit keys or through a local helper, before
	 * being moved into yard slots. Several tests stack two of them in one slot.
	 */
	private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");
	private final ContainerNaturalKey _containerNaturalKey5 = ContainerNaturalKey.get("TEST0000005");
  private final ContainerNaturalKey _containerNaturalKey6 = ContainerNaturalKey.get("TEST0000006");
  private final ContainerNaturalKey _containerNaturalKey7 = ContainerNaturalKey.get("TEST0000007");
  private final ContainerNaturalKey _containerNaturalKey8 = ContainerNaturalKey.get("TEST0000008");
  private final ContainerNaturalKey _containerNaturalKey9 = ContainerNaturalKey.get("TEST0000009");

    /**
     * An unplanned lift taken from the idle form must put CHE 720 into rehandling while its job
     * step stays IDLE. The test checks both the reply form and the CHE state read back from the
     * domain model.
     */
    @Test
    public void testStraddleUnplannedLift() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // TEST0000001 is only placed here, with no work instruction prepared, so nothing
                // planned matches the later lift at 331A04.A.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", context);

                // Each helper asserts the form the next one starts from, FORM_UNAVAILABLE, then
                // FORM_IDLE, then FORM_REHANDLE. The chain therefore fails at the first step whose
                // reply differs.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertLiftContainer(context);
            }

            // login with a action of Login
            private void assertLogin(IEcn4Context inContext) throws Exception {
                // Logging in with AVAL 'L' into pool UNASSIGNED must leave the CHE on
                // FORM_UNAVAILABLE, the form the availability message names next.
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            //set the che status to Available
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                // The formId FORM_UNAVAILABLE matches the form the login left. AVAL 'A' must then
                // bring the CHE to FORM_IDLE.
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            // an unplanned lift puts the che into rehandling
            private void assertLiftContainer(IEcn4Context inContext) throws Exception {
                // The lift carries no formId and reports slot 331A04.A with JPOS CTR, where
                // TEST0000001 sits. The reply must be FORM_REHANDLE. The CHE fetched afterwards
                // must show job step IDLE together with status REHANDLING, so rehandling is
                // tracked in the status and not as a job step.
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.REHANDLING, ecState.getCheStatusEnum());
            }
        };
        template.initAndExecute();
    }

    /**
     * Dispatches a shift move whose execution names another work instruction as its yard shift
     * target. It checks that the job shown to CHE 720 reports that target's container and the slot
     * that container stands in.
     */
    public void testStraddleTargetForShiftWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // Three containers are placed. TEST0000003 at 331A01.A gets no move in this flow.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", context);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A04.B", context);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "331A01.A", context);

                // prepareMove ties each container to a key holder and a destination. TEST0000001
                // goes from 331A04.A to 331A03.A through the first holder, and TEST0000002 from
                // 331A04.B to 330A05.A through the second.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "331A03.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A04.B", _workInstructionKeyHolder2, "330A05.A", context);
                //For WorkInstruction 2 move kind is ShiftMove
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.toString()), context);
                // Move kinds are written as enum name strings through the generic metafield
                // update: YARD for the first instruction and SHFT for the second.
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.SHFT.toString()), context);

                // The second instruction and its WorkExecution are null-checked before the update
                // below. The test therefore stops at a clear assertion rather than a
                // NullPointerException if prepareMove built no execution.
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), context);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertNotNull(workExecution);
                // YARD_SHIFT_TARGET on the shift move's execution is set to the first
                // instruction's key, linking the shift of TEST0000002 to the move of TEST0000001.
                // The job assertions in assertDispatchJob depend on this link.
                DomainModelTestUtil.update(workExecution, Collections.<MetafieldId, Object>singletonMap(WorkExecutionBizMetafield.YARD_SHIFT_TARGET, _workInstructionKeyHolder1.getKey()), context);

                // Login and availability here go through sendRequest and ignore the replies. A
                // failed login would therefore surface only in the dispatch assertions.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertDispatchJob(context);

            }

            // Accepting TEST0000002 with action 'A' from FORM_IDLE must answer
            // FORM_EMPTY_TO_ORIGIN. Three identical read-backs then each check one XPath: the job
            // shows TEST0000002, its target is TEST0000001, and its targetPosition is 331A04.A.
            // That position is TEST0000001's current slot, not the 331A03.A destination of its own
            // move.
            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                //che process with a form id of idle and 'A' as action
                String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000002'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);

                // Target Container Entity
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000002']", inContext);


                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//job[@target='TEST0000001']", inContext);


                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//job[@targetPosition='331A04.A']", inContext);

            }

            // login with a action of Login
            private void assertLogin(IEcn4Context inContext) throws Exception {
                // Fire-and-forget login; the reply Document is discarded.
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            //set the che status to Available
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                // Fire-and-forget availability; whether the CHE reached FORM_IDLE is not checked
                // here.
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }
        };
        template.initAndExecute();
    }

	/**
	 * Runs one planned move to completion while two side lifts happen first. One is a lift at a
	 * slot where this test places nothing, which needs confirmation and is abandoned by a drop.
	 * The other lifts TEST0000003, whose own move is already complete. Afterwards the planned
	 * TEST0000001 is carried to 303A16.A.
	 */
	@Test
	public void testStraddleWorkFlowLiftUnknownAutoRehandle() {
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();

				// The planned move takes TEST0000001 from 331A04.A to 303A16.A. TEST0000003 gets
				// its own move from the neighbouring slot 331A04.B to 331A03.B.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "331A04.B", _workInstructionKeyHolder3, "331A03.B", context);
				// TEST0000003's position is set again, to the same 331A04.B given to prepareMove,
				// after that move is prepared.
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "331A04.B", context);

				final WorkInstruction workInstruction3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder3.getKey(), context);
				TestCase.assertNotNull(workInstruction3);
				// The third instruction's execution gets MOVE_STAGE COMPLETE, stored as the
				// stage's XPS ordinal boxed as a Long. The later lift of TEST0000003 is expected
				// to produce FORM_STRADDLE_REHANDLE_LIFT rather than a job form.
				DomainModelTestUtil.update(
						workInstruction3.getWorkExecution(),
						Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, Long.valueOf(WorkExecutionMoveStage.COMPLETE.getXpsOrdinal())),
						context);

				// The helpers follow the CHE's route, and each expects the form the previous one
				// produced. Reordering them changes every later expected form.
				assertLogin(context);
				assertBecomeAvailable(context);
				assertReceiveJob(context);
				assertReceivePositionUpdateAtRow(context);
				assertLiftOtherContainer(context);
				assertDropOtherContainer(context);
				assertLiftContainer(context);
				assertLiftTargetContainer(context);
				assertReceivePositionUpdateEnRouteForLadenToRow(context);
				assertReceivePositionUpdateToRow(context);
				assertDropContainer(context);
			}

			// Asserting login: the reply must already be FORM_UNAVAILABLE.
			private void assertLogin(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
			}

			// After the CHE becomes available, a bare position report (action 'B' at 303A, no
			// formId) must leave it on FORM_IDLE. No job has been dispatched at this point, so a
			// position report alone does not open any work.
			private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
				final String inputMsg2 = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='303A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_IDLE']", inContext);
			}

			// Dispatches only the first instruction through DispatcherDelegate for CHE_720_NK,
			// passing null as the third argument. The not-null check fails the test before
			// dispatching if prepareMove did not create the instruction. The read-backs must show
			// FORM_EMPTY_TO_ORIGIN with TEST0000001.
			private void assertReceiveJob(final IEcn4Context inContext) throws Exception {

				final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);

				final DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				dispatcherDelegate.dispatchWorkInstructions(AbstractXmlRdtCommandFormIdTest.CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1),
						null);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
			}

			// Reports row 311A during the empty drive and expects the CHE to stay on
			// FORM_EMPTY_TO_ORIGIN.
			private void assertReceivePositionUpdateEnRoute(final IEcn4Context inContext) throws Exception {
				final String inputMsg2 = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='311A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
			}

			// A report at 331A04.C shares the 331A04 prefix of TEST0000001's origin 331A04.A. It
			// must answer FORM_AUTO_REHANDLE and set the job step to EMPTY_AT_ROW, so reaching the
			// origin area ends the empty drive.
			private void assertReceivePositionUpdateAtRow(final IEcn4Context inContext) throws Exception {
				final String inputMsg1 = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='331A04.C'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
			}

			// Lifting at 331A04.C, where this test places no container, yields
			// FORM_CONFIRM_CONTAINER. The job step stays EMPTY_AT_ROW, and with nothing confirmed
			// the status is WORKING rather than REHANDLING.
			private void assertLiftOtherContainer(final IEcn4Context inContext) throws Exception {
				final String inputMsg1 = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='331A04.C' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, che.getCheECState().getCheStatusEnum());
			}

			// A drop at 331A03.A sent straight from the confirm form, without confirming any
			// container, returns to FORM_EMPTY_TO_ORIGIN with TEST0000001 still the job container.
			// TEST0000001 must still read 331A04.A, so the unconfirmed lift and drop moved
			// nothing.
			private void assertDropOtherContainer(final IEcn4Context inContext) throws Exception {
				final String inputMsg1 = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='331A03.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
				final String locSlot = container.getPosition().getLocSlot();
				TestCase.assertEquals("331A04.A", locSlot);
			}

			// Lifting at 331A04.B picks up TEST0000003, whose move was marked COMPLETE, and
			// answers FORM_STRADDLE_REHANDLE_LIFT showing it. Dropping it at 331A03.B returns the
			// CHE to FORM_EMPTY_AT_ORIGIN for TEST0000001, with job step EMPTY_AT_ROW.
			private void assertLiftContainer(final IEcn4Context inContext) throws Exception {
				final String inputMsg1 = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='331A04.B' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_STRADDLE_REHANDLE_LIFT']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000003']", inContext);

				final String inputMsg2 = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='331A03.B' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
 			}

			// Only now is the planned TEST0000001 lifted at 331A04.A. The reply is
			// FORM_LADEN_TO_DEST and the job step becomes LADEN_TO_ROW.
			private void assertLiftTargetContainer(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='331A04.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}

			// Reports at 301A and then 302A each keep the CHE on FORM_LADEN_TO_DEST with
			// LADEN_TO_ROW. Neither is the 303A that begins destination 303A16.A; the next helper
			// shows what 303A itself does.
			private void assertReceivePositionUpdateEnRouteForLadenToRow(final IEcn4Context inContext) throws Exception {
				final String inputMsg1 = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='301A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
				final Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che1);
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che1.getCheECState().getJobStepStateEnum());

				final String inputMsg2 = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='302A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
				final Che che2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che2);
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che2.getCheECState().getJobStepStateEnum());
			}

			// The report at 303A, the leading part of destination 303A16.A, advances to
			// FORM_LADEN_AT_DEST and job step LADEN_AT_ROW.
			private void assertReceivePositionUpdateToRow(final IEcn4Context inContext) throws Exception {
				final String inputMsg1 = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='303A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
				final Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che1);
				TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che1.getCheECState().getJobStepStateEnum());
			}

			// The container object is fetched once, before the drop message, and read again
			// afterwards. It reads 331A04.A before the FORM_IDLE reply and 303A16.A after it, so
			// the check relies on that instance reflecting the drop. The CHE's job step must be
			// back at IDLE.
			private void assertDropContainer(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='303A16.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
				TestCase.assertEquals("331A04.A", container.getLocSlot());
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
				TestCase.assertEquals("303A16.A", container.getLocSlot());
				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}
		};
		template.initAndExecute();
	}



    /**
     * A twin lift over two unplanned containers goes straight to FORM_REHANDLE. Once each slot
     * holds two containers, a second CHE's identical twin lift must instead ask for confirmation
     * from a list.
     */
    @Test
	public void testStraddleWorkFlowRehandleTwinLiftConfirm() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// CHE 720 is logged in and made available before any container is placed. The
				// placements below then fill 331A04.A and 331A03.A, the twin's FWD and AFT slots.
				assertLogin("720", context);
                assertBecomeAvailable("720", context);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A04.A", context);
                // Every placement in this test is followed by assertContainerPlan with false. The
                // twin tests that prepare work instructions pass true instead.
                assertContainerPlan(_containerNaturalKey2, false, context);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "331A03.A", context);
                assertContainerPlan(_containerNaturalKey3, false, context);
                // At this point each slot holds exactly one container, TEST0000002 and
                // TEST0000003, and the twin lift must resolve without a confirm step.
                assertLiftAutoRehandle(context);
                // TEST0000004 and TEST0000005 are created with keys 9998 and 9999 and the string
                // TIP, then moved into the same two slots. After the updates below, 331A04.A holds
                // TEST0000002 and TEST0000004, and 331A03.A holds TEST0000003 and TEST0000005.
                WorkFlowTestUtil.createNewContainer(context, 9998, _containerNaturalKey4, "TIP");
                WorkFlowTestUtil.createNewContainer(context, 9999, _containerNaturalKey5, "TIP");

                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "331A04.A", context);
                assertContainerPlan(_containerNaturalKey4, false, context);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "331A03.A", context);
                assertContainerPlan(_containerNaturalKey5, false, context);
                // CHE 721 comes online only after the extra containers are in place, and it makes
                // the second twin lift.
                assertLogin("721", context);
                assertBecomeAvailable("721", context);
                assertLiftUnknownAutoRehandle(context);
                assertConfirmUnknownRehandle(context);

            }

			// The CHE id string is spliced into CHID; the reply is ignored.
			private void assertLogin(final String inChe, final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='" + inChe + "'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				sendRequest(inputMsg, inContext);
			}

			// Availability for the given CHE id must answer FORM_IDLE.
			private void assertBecomeAvailable(final String inChe, final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='" + inChe + "'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
			}
            // Twin lift (SPOS 'T') by CHE 720 from FORM_IDLE, with FWD at 331A04.A and AFT at
            // 331A03.A. With one container per slot it must answer FORM_REHANDLE.
            private void assertLiftAutoRehandle(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='T'>" +
                        "    <position PPOS='331A04.A'  JPOS='FWD' />" +
                        "    <position PPOS='331A03.A'  JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);


            }
            // The same twin lift by CHE 721 must answer FORM_CONFIRM_CONTAINER. The read-back
            // option list must have count 4, as many entries as the containers now placed in the
            // two lifted slots (two in each).
            private void assertLiftUnknownAutoRehandle(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='721' action='L' SPOS='T'>" +
                        "    <position PPOS='331A04.A'  JPOS='FWD' />" +
                        "    <position PPOS='331A03.A'  JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//option-list[@count='4']", inContext);


            }
            // The confirmation is addressed to CHE 720 and pairs TEST0000002 FWD with TEST0000005
            // AFT. The reply must be FORM_REHANDLE. CHE 720, read through _cheNaturalKey, must be
            // at job step IDLE with status REHANDLING.
            private void assertConfirmUnknownRehandle(final IEcn4Context inContext) throws Exception {
                final String inputMsg2 = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='7'>" +
                        "  <che CHID='720'>" +
                        "    <container EQID='TEST0000002' JPOS='FWD'/>" +
                        "    <container EQID='TEST0000005' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_REHANDLE']", inContext);
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.REHANDLING, che.getCheECState().getCheStatusEnum());

            }

		};

		template.initAndExecute();
	}


    /**
     * Confirms a twin rehandle from a four-entry list, cancels it back to the list, confirms the
     * other pair and drops it. It checks the ACCEPT_CONTAINER_WI_LIST_MODE state attribute after
     * the cancel and after the drop.
     */
    @Test
    public void testStraddleWorkFlowRehandleTwinLiftConfirmCancel() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();


                // All four containers are placed before CHE 720 logs in, so its first twin lift
                // already meets two containers per slot.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A04.A", context);
                assertContainerPlan(_containerNaturalKey2, false, context);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "331A03.A", context);
                assertContainerPlan(_containerNaturalKey3, false, context);
                // Keys 9998 and 9999 and the TIP string match the previous test. The updates below
                // then stack the new containers onto 331A04.A and 331A03.A.
                WorkFlowTestUtil.createNewContainer(context, 9998, _containerNaturalKey4, "TIP");
                WorkFlowTestUtil.createNewContainer(context, 9999, _containerNaturalKey5, "TIP");
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "331A04.A", context);
                assertContainerPlan(_containerNaturalKey4, false, context);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "331A03.A", context);
                assertContainerPlan(_containerNaturalKey5, false, context);
                assertLogin("720", context);
                assertBecomeAvailable("720", context);
                assertLiftUnknownAutoRehandle(context);
                assertConfirmUnknownRehandle(context);
                assertCancelTheRehandledTwinContainer(context);
                // After the cancel, the CHE's ACCEPT_CONTAINER_WI_LIST_MODE attribute must still
                // hold XmlRdtSposType.TWIN. The list mode therefore survives a cancel back to the
                // confirm form.
                TestCase.assertEquals(XmlRdtSposType.TWIN, XmlRdtHelper.getStateAttribute(_cheNaturalKey, StateAttributeKey.ACCEPT_CONTAINER_WI_LIST_MODE, context));

                assertConfirmUnknownRehandle2ndSetContainer(context);
                assertTwinDrop(context);
                // After the twin drop the same attribute must read null, so finishing the drop
                // clears the list mode.
                TestCase.assertNull(XmlRdtHelper.getStateAttribute(_cheNaturalKey, StateAttributeKey.ACCEPT_CONTAINER_WI_LIST_MODE, context));

            }

            // The CHE id is spliced into CHID; the reply is ignored.
            private void assertLogin(final String inChe, final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inChe + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            // Availability for the given CHE must answer FORM_IDLE.
            private void assertBecomeAvailable(final String inChe, final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inChe + "'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            // From FORM_IDLE, the twin lift at 331A04.A FWD and 331A03.A AFT must ask for
            // confirmation. Two read-backs then check the option list's count of 4 and its type
            // TWIN, one XPath each.
            private void assertLiftUnknownAutoRehandle(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='T'>" +
                        "    <position PPOS='331A04.A'  JPOS='FWD' />" +
                        "    <position PPOS='331A03.A'  JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//option-list[@count='4']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//option-list[@type='TWIN']", inContext);

            }


            // Confirming TEST0000002 FWD and TEST0000003 AFT takes one container from each slot.
            // It must reach FORM_REHANDLE, with CHE 720 at job step IDLE and status REHANDLING.
            private void assertConfirmUnknownRehandle(final IEcn4Context inContext) throws Exception {
                final String inputMsg2 = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='7'>" +
                        "  <che CHID='720'>" +
                        "    <container EQID='TEST0000002' JPOS='FWD'/>" +
                        "    <container EQID='TEST0000003' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_REHANDLE']", inContext);
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.REHANDLING, che.getCheECState().getCheStatusEnum());


            }
            // Action 'X' sent from FORM_REHANDLE with no position cancels the confirmed pair. The
            // CHE must return to FORM_CONFIRM_CONTAINER, and the list must again have count 4 and
            // type TWIN. The cancelled containers are therefore offered once more.
            private void  assertCancelTheRehandledTwinContainer(final IEcn4Context inContext) throws Exception{
                final String inputMsg = "<message type='2630' formId='FORM_REHANDLE' MSID='8'>" +
                        "  <che CHID='720' action='X' >" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//option-list[@count='4']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//option-list[@type='TWIN']", inContext);


            }
            // The second confirmation takes the other pair, TEST0000004 FWD and TEST0000005 AFT.
            // It must again land on FORM_REHANDLE with CHE 720 IDLE and REHANDLING.
            private void assertConfirmUnknownRehandle2ndSetContainer(final IEcn4Context inContext) throws Exception {
                final String inputMsg2 = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='7'>" +
                        "  <che CHID='720'>" +
                        "    <container EQID='TEST0000004' JPOS='FWD'/>" +
                        "    <container EQID='TEST0000005' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_REHANDLE']", inContext);
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.REHANDLING, che.getCheECState().getCheStatusEnum());


            }
            // Drop with action 'Set' and SPOS '2', FWD at 305A16.A and AFT at 303A16.A, must end
            // on FORM_IDLE. Being declared in the anonymous class, this method is the one execute
            // calls in place of the class-level assertTwinDrop of the same signature.
            private void assertTwinDrop(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='Set' SPOS='2'>" +
                        "    <position PPOS='305A16.A' JPOS='FWD' />" +
                        "    <position PPOS='303A16.A' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

        };

        template.initAndExecute();
    }

  /**
   * Lifts and drops an unplanned container as a rehandle, then dispatches and completes a shift
   * move. That move's execution names itself as its yard shift target. The test finally reads the
   * target execution's history rehandle count.
   */
  public void testStraddleWorkRehandleAndShift() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        // TEST0000003 at 328B02.A gets no move and is the container rehandled first. TEST0000001
        // and TEST0000002 get moves to 328B12.A and 329B11.A.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "328B08.A", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "328B08.B", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "328B02.A", context);

        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "328B08.A", _workInstructionKeyHolder1, "328B12.A", context);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "328B08.B", _workInstructionKeyHolder2, "329B11.A", context);

        // The move kinds are again written as enum name strings: YARD for the first instruction
        // and SHFT for the second.
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.toString()), context);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.SHFT.toString()), context);

        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), context);
        TestCase.assertNotNull(workInstruction);
        WorkExecution workExecution = workInstruction.getWorkExecution();
        TestCase.assertNotNull(workExecution);

        // YARD_SHIFT_TARGET is set to the second instruction's own key. The target looked up in
        // assertDropAndRehandleCount therefore resolves back to the shift move itself.
        DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.YARD_SHIFT_TARGET, _workInstructionKeyHolder2.getKey()), context);

        assertLogin(context);

        assertBecomeAvailable(context);

        // The rehandle lift and its drop at 328B04.A both happen before the shift move is
        // dispatched. That drop must return FORM_IDLE, so the dispatch meets an idle CHE.
        assertRehandleLift(context);

        assertDrop(context, "328B04.A");

        assertReceiveJob(context);

        assertLiftShift(context);

        assertDropAndRehandleCount(context, "328B10.A");

      }

      // Fire-and-forget login; the reply is not inspected.
      private void assertLogin(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";

        sendRequest(inputMsg, inContext);
      }

      // Fire-and-forget availability.
      private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che>" +
                "</message>";

        sendRequest(inputMsg, inContext);
      }

      // Dispatches only the shift instruction. The read-back must show FORM_EMPTY_AT_ORIGIN, not
      // FORM_EMPTY_TO_ORIGIN, with TEST0000002 as the job container.
      private void assertReceiveJob(IEcn4Context inContext) throws Exception {
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);

        DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
        dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder2), null);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                "/message[@formId='FORM_EMPTY_AT_ORIGIN']",
                inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                "//container[@EQID='TEST0000002']",
                inContext);

      }

      // The same lift at 328B02.A is sent twice, and each reply is checked against one XPath. The
      // first reply's displayMsg must name TEST0000003 as a lifted rehandle. The second reply must
      // still be FORM_REHANDLE, so a repeated lift report keeps the rehandle.
      private void assertRehandleLift(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='L'>" +
                "    <position PPOS='328B02.A' JPOS='CTR' />" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "//displayMsg[contains(., 'Lifted rehandle(s) TEST0000003')]", inContext);

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_REHANDLE']", inContext);

      }

      // Drop with action 'Set', SPOS '2' and JPOS CTR at the given slot; the CHE must come back to
      // FORM_IDLE.
      private void assertDrop(IEcn4Context inContext, String inPosition) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='Set' SPOS='2'>" +
                "    <position PPOS='" + inPosition + "' JPOS='CTR' />" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
      }

      // Sends the same 'Set' drop as assertDrop and then follows the shift instruction's
      // YARD_SHIFT_TARGET to a target instruction and its execution, null-checking each step.
      // Because execute set the target to the instruction's own key, this reads the shift move's
      // own execution. Its history rehandle count must be exactly 1. A null count would throw on
      // longValue before the comparison.
      private void assertDropAndRehandleCount(IEcn4Context inContext, String inPosition) throws Exception {

        String inputMsg = "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='Set' SPOS='2'>" +
                "    <position PPOS='" + inPosition + "' JPOS='CTR' />" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);
        WorkExecution workExecution = workInstruction.getWorkExecution();
        TestCase.assertNotNull(workExecution);
        TestCase.assertNotNull(workExecution.getYardShiftTarget());
        WorkInstruction targetWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, workExecution.getYardShiftTarget(), inContext);
        TestCase.assertNotNull(targetWorkInstruction);
        WorkExecution targetWorkExecution = targetWorkInstruction.getWorkExecution();
        TestCase.assertNotNull(targetWorkExecution);
        TestCase.assertTrue(1 == targetWorkExecution.getHistoryRehandleCount().longValue());
      }

      // Lifts TEST0000002 at 328B08.B with the container named explicitly and expects a 'No Error'
      // displayMsg. Read-backs then require FORM_LADEN_TO_DEST, the container, and a job with MVKD
      // SHFT. A 'ProgressUpdate' report at 328B10.A, the slot later used for the drop, must also
      // give 'No Error' and leave both form and container unchanged.
      private void assertLiftShift(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='L'> <container EQID=\"TEST0000002\">" +
                "    <position PPOS='328B08.B' JPOS='CTR' /></container>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "//displayMsg[contains(., 'No Error')]", inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                "//container[@EQID='TEST0000002']",
                inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                "//job[@MVKD='SHFT']",
                inContext);

        String positionUpdate = "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='ProgressUpdate' SPOS='2'>" +
                "    <position PPOS='328B10.A'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(positionUpdate,
                "//displayMsg[contains(., 'No Error')]", inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                "//container[@EQID='TEST0000002']",
                inContext);

      }

    };

    template.initAndExecute();
  }


    /**
     * The FWD container of a twin is lifted alone, then its recorded slot is changed before the
     * AFT container is lifted. The AFT lift proceeds without confirmation. The final drop places
     * each container where the drop message's JPOS sends it.
     */
    @Test
    /**
     * Twin lift where the first container is lifted, then moved to another yard slot before the second
     * container of the twin is lifted and both are dropped at their destinations.
     */
    public void testPartialTwinLiftShiftedFirstContainer() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // Both containers are placed and checked with assertContainerPlan true.
                // prepareTwinWorkInstructions then pairs the first holder to 303A16.A and the
                // second to 305A16.A.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", context);
                assertContainerPlan(_containerNaturalKey1, true, context);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331B04.B", context);
                assertContainerPlan(_containerNaturalKey2, true, context);

                WorkFlowTestUtil.prepareTwinWorkInstructions(
                        _workInstructionKeyHolder1, "303A16.A",
                        _workInstructionKeyHolder2, "305A16.A",
                        context);

                assertLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assertDriveEmptyToRow(context);
                assertPartialTwinLift(context);

                // Move the first (already lifted) container to another slot
                // before lifting the second container of the twin

                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "291A01.A", context);
                // The slot change applies to TEST0000001, the container already lifted. The AFT
                // lift that follows still finds TEST0000002 at 331B04.B and must report 'No
                // Error'.
                assertLiftSecondOfTwin(context);
                assertDriveLadenToRow(context);
                assertCompleteSingleContainer(context);
            }

            // Fire-and-forget login built from concatenated literals.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "" + "<message type='2632' formId='FORM_LOGIN' MSID='8'>"
                        + "  <che CHID='720'>" + "    <user AVAL='L' PGRM='CHE' LOGN='1234'>"
                        + "      <pool name='UNASSIGNED'/>" + "    </user>" + "  </che>" + "</message>";
                sendRequest(inputMsg, inContext);
            }

            // Fire-and-forget availability.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "" + "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>"
                        + "  <che CHID='720'>" + "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" + "  </che>" + "</message>";
                sendRequest(inputMsg, inContext);
            }

            // Both instructions are dispatched in one call. The request string is built once and
            // reused, and the read-backs must show FORM_EMPTY_TO_ORIGIN and both containers.
            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(),
                        inContext);
                TestCase.assertNotNull(workInstruction1);

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), null);

                String requestInputMessage = "" + "<message type='2609'  MSID='8'>" + "  <che CHID='720'/>" + "</message>";
                assertMessageRequestResponseXPath(requestInputMessage, "/message[@formId='FORM_EMPTY_TO_ORIGIN']",
                        inContext);
                assertMessageRequestResponseXPath(requestInputMessage, "//container[@EQID='TEST0000001']",
                        inContext);
                assertMessageRequestResponseXPath(requestInputMessage, "//container[@EQID='TEST0000002']",
                        inContext);
            }

            // Driving empty to row 331A must report 'No Error'. The CHE then shows
            // FORM_EMPTY_AT_ORIGIN with TEST0000001 at JPOS FWD as the first job in the work list
            // and TEST0000002 at AFT.
            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "" + "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>"
                        + "  <che CHID='720' action='B'>" + "    <position PPOS='331A'/>" + "  </che>" + "</message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "//displayMsg[contains(., 'No Error')]",
                        inContext);

                String requestInputMessage = "" + "<message type='2609'  MSID='8'>" + "  <che CHID='720'/>" + "</message>";
                assertMessageRequestResponseXPath(requestInputMessage,
                        "/message[@formId='FORM_EMPTY_AT_ORIGIN']",
                        inContext);
                assertMessageRequestResponseXPath(requestInputMessage,
                        "//container[@EQID='TEST0000001'][@JPOS='FWD' ]",
                        inContext);
                assertMessageRequestResponseXPath(requestInputMessage,
                        "//work/job[1]/container[@EQID='TEST0000001']",
                        inContext);
                assertMessageRequestResponseXPath(requestInputMessage,
                        "//container[@EQID='TEST0000002'][@JPOS='AFT' ]",
                        inContext);
            }

            // A twin lift (SPOS 'T') that reports only the FWD position at 331A04.A is partial.
            // The display names the lifted TEST0000001 and the remaining TEST0000002, and the form
            // becomes FORM_PARTIAL_TWIN_LIFT. The work element still has count 2 with moveStage
            // PLANNED.
            private void assertPartialTwinLift(IEcn4Context inContext) throws Exception {
                String inputMsg = ""
                        + "<message type='2630' MSID='8'>"
                        + "  <che CHID='720' action='L' SPOS='T'>"
                        + "    <position PPOS='331A04.A' JPOS='FWD' />"
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "//displayMsg[contains(., 'Lifted TEST0000001, proceed to lift remaining TEST0000002')]",
                        inContext);

                String requestInputMessage = "" + "<message type='2609'  MSID='8'>" + "  <che CHID='720'/>" + "</message>";
                assertMessageRequestResponseXPath(requestInputMessage,
                        "/message[@formId='FORM_PARTIAL_TWIN_LIFT']",
                        inContext);
                assertMessageRequestResponseXPath(requestInputMessage,
                        "//container[@EQID='TEST0000001']",
                        inContext);
                assertMessageRequestResponseXPath(requestInputMessage,
                        "//container[@EQID='TEST0000002']",
                        inContext);
                assertMessageRequestResponseXPath(requestInputMessage,
                        "//work[@count='2']",
                        inContext);
                assertMessageRequestResponseXPath(requestInputMessage,
                        "//work[@moveStage='PLANNED']",
                        inContext);
            }

            // Lifting AFT at 331B04.B completes the twin with 'No Error' and FORM_LADEN_TO_DEST,
            // keeping the FWD/AFT layout. The first instruction must be twin carry FWD and the
            // second twin carry AFT. Both must have intended twin carry and a CHE work assignment
            // on their executions.
            private void assertLiftSecondOfTwin(IEcn4Context inContext) throws Exception {
                String inputMsg = ""
                        + "<message type='2630' MSID='8'>"
                        + "  <che CHID='720' action='L' SPOS='T'>"
                        + "    <position PPOS='331B04.B' JPOS='AFT' />"
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "//displayMsg[contains(., 'No Error')]",
                        inContext);

                String requestInputMessage = "" + "<message type='2609'  MSID='8'>" + "  <che CHID='720'/>" + "</message>";
                assertMessageRequestResponseXPath(requestInputMessage,
                        "/message[@formId='FORM_LADEN_TO_DEST']",
                        inContext);
                assertMessageRequestResponseXPath(requestInputMessage,
                        "//container[@EQID='TEST0000001'][@JPOS='FWD' ]",
                        inContext);
                assertMessageRequestResponseXPath(requestInputMessage,
                        "//work/job[1]/container[@EQID='TEST0000001']",
                        inContext);
                assertMessageRequestResponseXPath(requestInputMessage,
                        "//container[@EQID='TEST0000002'][@JPOS='AFT' ]",
                        inContext);

                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(),
                        inContext);
                TestCase.assertNotNull(workInstruction1);
                TestCase.assertTrue(workInstruction1.isTwinCarryFwd());
                TestCase.assertTrue(workInstruction1.getTwinIntendedCarry());
                TestCase.assertNotNull("WA should have WI1", workInstruction1.getWorkExecution().getCheWorkAssignment());

                WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(),
                        inContext);
                TestCase.assertNotNull(workInstruction2);
                TestCase.assertTrue(workInstruction2.isTwinCarryAft());
                TestCase.assertTrue(workInstruction2.getTwinIntendedCarry());
                TestCase.assertNotNull("WA should have WI2", workInstruction2.getWorkExecution().getCheWorkAssignment());

            }

            // A report at 303A, where destination 303A16.A begins, moves the CHE to
            // FORM_LADEN_AT_DEST with the twin layout intact.
            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "" + "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>"
                        + "  <che CHID='720' action='B'>" + "    <position PPOS='303A'/>" + "  </che>" + "</message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "//displayMsg[contains(., 'No Error')]",
                        inContext);

                String requestInputMessage = "" + "<message type='2609'  MSID='8'>" + "  <che CHID='720'/>" + "</message>";
                assertMessageRequestResponseXPath(requestInputMessage,
                        "/message[@formId='FORM_LADEN_AT_DEST']",
                        inContext);
                assertMessageRequestResponseXPath(requestInputMessage,
                        "//container[@EQID='TEST0000001'][@JPOS='FWD' ]",
                        inContext);
                assertMessageRequestResponseXPath(requestInputMessage,
                        "//work/job[1]/container[@EQID='TEST0000001']",
                        inContext);
                assertMessageRequestResponseXPath(requestInputMessage,
                        "//container[@EQID='TEST0000002'][@JPOS='AFT' ]",
                        inContext);
            }

            // The drop lists 303A16.A at AFT and 305A16.A at FWD. Before it, the containers read
            // 291A01.A and 331B04.B. After FORM_IDLE, the same objects must read 305A16.A for
            // TEST0000001 (FWD) and 303A16.A for TEST0000002 (AFT). Placement therefore follows
            // the drop's JPOS even though the first instruction was prepared with 303A16.A.
            private void assertCompleteSingleContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = ""
                        + "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>"
                        + "  <che CHID='720' action='D'>"
                        + "    <position PPOS='303A16.A' JPOS='AFT' />"
                        + "    <position PPOS='305A16.A' JPOS='FWD' />"
                        + "  </che>"
                        + "</message>";

                // Container slots before the drop is reported
                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container1);
                TestCase.assertEquals("291A01.A", container1.getLocSlot());
                Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container2);
                TestCase.assertEquals("331B04.B", container2.getLocSlot());

                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_IDLE']",
                        inContext);

                // Both containers are now in their drop slots
                TestCase.assertEquals("305A16.A", container1.getLocSlot());
                TestCase.assertEquals("303A16.A", container2.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }
        }.initAndExecute();
    }

    /**
     * Same twin flow, except the slot changed after the partial lift is that of the AFT container,
     * which is still on the ground. The AFT lift at its old slot then asks for confirmation before
     * the CHE can go laden.
     */
    @Test
    public void testPartialTwinLiftShiftedSecondContainer() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                // given
                // two containers in the yard: TEST0000001 planned to 303A16.A and TEST0000002 planned to 305A16.A
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", context);
                assertContainerPlan(_containerNaturalKey1, true, context);

                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331B04.B", context);
                assertContainerPlan(_containerNaturalKey2, true, context);

                // Pairs the two instructions as a twin: the first to 303A16.A, the second to
                // 305A16.A.
                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A16.A", _workInstructionKeyHolder2, "305A16.A", context);

                // when the CHE lifts the two containers as a twin
                assertLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assertDriveEmptyToRow(context);
                assertPartialTwinLift(context);
                // second container moved to another location
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "291A01.A", context);
                // TEST0000002 now reads 291A01.A, so the AFT lift reported at 331B04.B answers
                // FORM_CONFIRM_CONTAINER. assertConfirmContainer has to run before the laden
                // drive.
                assertLiftSecondOfTwin(context);
                assertConfirmContainer(context);
                assertDriveLadenToRow(context);
                assertCompleteSingleContainer(context);
            }


            // Fire-and-forget login.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            // Fire-and-forget availability.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            // Dispatches both instructions. The shared read-back must show FORM_EMPTY_TO_ORIGIN
            // with both containers listed.
            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), null);

                final String inputMessage = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMessage, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath(inputMessage, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMessage, "//container[@EQID='TEST0000002']", inContext);
            }

            // Here the drive-to-row reply itself must be FORM_EMPTY_AT_ORIGIN. The FWD/AFT layout
            // and job order are then checked by read-back.
            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
                String inputMessage = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMessage,
                        "//container[@EQID='TEST0000001'][@JPOS='FWD' ]", inContext);
                assertMessageRequestResponseXPath(inputMessage,
                        "//work/job[1]/container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMessage,
                        "//container[@EQID='TEST0000002'][@JPOS='AFT' ]", inContext);
            }


            // A FWD-only twin lift at 331A04.A must name both containers in the display and lead
            // to FORM_PARTIAL_TWIN_LIFT, with two planned jobs still reported.
            private void assertPartialTwinLift(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='T'>" +
                        "    <position PPOS='331A04.A' JPOS='FWD' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "//displayMsg[contains(., 'Lifted TEST0000001, proceed to lift remaining TEST0000002')]", inContext);

                // now remaining second container on the floor
                final String expectedResponse = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(expectedResponse, "/message[@formId='FORM_PARTIAL_TWIN_LIFT']", inContext);
                assertMessageRequestResponseXPath(expectedResponse, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(expectedResponse, "//container[@EQID='TEST0000002']", inContext);
                // both work instructions are still reported as planned
                assertMessageRequestResponseXPath(expectedResponse, "//work[@count='2']", inContext);
                assertMessageRequestResponseXPath(expectedResponse, "//work[@moveStage='PLANNED']", inContext);

            }

            // The AFT lift at 331B04.B, after TEST0000002 was moved, must answer
            // FORM_CONFIRM_CONTAINER. Even so, both instructions already carry their twin carry
            // flags, intended twin carry and CHE work assignments.
            private void assertLiftSecondOfTwin(IEcn4Context inContext) throws Exception {

                final String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='T'>" +
                        "    <position PPOS='331B04.B' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);


                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction1);
                TestCase.assertTrue(workInstruction1.isTwinCarryFwd());
                TestCase.assertTrue(workInstruction1.getTwinIntendedCarry());
                TestCase.assertNotNull("WA should have WI1", workInstruction1.getWorkExecution().getCheWorkAssignment());

                WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction2);
                TestCase.assertTrue(workInstruction2.isTwinCarryAft());
                TestCase.assertTrue(workInstruction2.getTwinIntendedCarry());
                TestCase.assertNotNull("WA should have WI2", workInstruction2.getWorkExecution().getCheWorkAssignment());
            }



            // Confirming with action 'L', SPOS '2' and both containers (TEST0000001 FWD,
            // TEST0000002 AFT) must report 'No Error'. The CHE then moves to FORM_LADEN_TO_DEST
            // with the same FWD/AFT layout and job order.
            private void assertConfirmContainer(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='2'>" +
                        "    <container EQID='TEST0000001' JPOS='FWD'  />" +
                        "    <container EQID='TEST0000002' JPOS='AFT'  />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "//displayMsg[contains(., 'No Error')]", inContext);

                String expectedResponse = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(expectedResponse,
                        "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
                assertMessageRequestResponseXPath(expectedResponse,
                        "//container[@EQID='TEST0000001'][@JPOS='FWD' ]", inContext);
                assertMessageRequestResponseXPath(expectedResponse,
                        "//work/job[1]/container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(expectedResponse,
                        "//container[@EQID='TEST0000002'][@JPOS='AFT' ]", inContext);
            }




            // The report at 303A must give 'No Error' and FORM_LADEN_AT_DEST with the twin layout
            // unchanged.
            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='303A'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "//displayMsg[contains(., 'No Error')]", inContext);

                String expectedResponse = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(expectedResponse,
                        "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
                assertMessageRequestResponseXPath(expectedResponse,
                        "//container[@EQID='TEST0000001'][@JPOS='FWD' ]", inContext);
                assertMessageRequestResponseXPath(expectedResponse,
                        "//work/job[1]/container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(expectedResponse,
                        "//container[@EQID='TEST0000002'][@JPOS='AFT' ]", inContext);
            }


            // Before the drop, TEST0000001 still reads its origin 331A04.A and TEST0000002 reads
            // 291A01.A; only TEST0000002's slot was changed in this flow. After FORM_IDLE, they
            // must read 305A16.A (FWD) and 303A16.A (AFT), and the CHE must be IDLE.
            private void assertCompleteSingleContainer(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A16.A' JPOS='AFT' />" +
                        "    <position PPOS='305A16.A' JPOS='FWD' />" +
                        "  </che>" +
                        "</message>";

                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container1);
                TestCase.assertEquals("331A04.A", container1.getLocSlot());
                Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container2);
                TestCase.assertEquals("291A01.A", container2.getLocSlot());

                // complete
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_IDLE']", inContext);
                TestCase.assertEquals("305A16.A", container1.getLocSlot());
                TestCase.assertEquals("303A16.A", container2.getLocSlot());

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

            }
        };
        template.initAndExecute();
    } // moves container TEST0000001

    /**
     * A PDS lift at a slot holding no container leads to the confirm form. Confirming a container
     * recorded elsewhere enters the straddle rehandle lift, which can be cancelled and
     * re-confirmed. Dropping it returns the CHE to its dispatched job at FORM_EMPTY_AT_ORIGIN.
     */
    @Test()
    public void testStraddlePDSLiftRehandle() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // TEST0000001 gets the planned move the CHE is later dispatched to.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A",
                        _workInstructionKeyHolder1, "303A16.A", context);

                //this container is not present.  It will be the container we "lift".
                if (DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey5, context) == null) {
                    // TEST0000005 is created only when the lookup finds nothing, at 339A04.A with
                    // key 9994. The guard keeps a container from being created when one with this
                    // natural key is already present.
                    createContainerIfNotInDatabase(context, _containerNaturalKey5, "339A04.A", 9994L);
                }

                // Login and availability are sent without checks. The dispatch then goes through
                // DispatchRequestProcessor instead of DispatcherDelegate, and the empty drive is
                // the first step that asserts a form.
                doLogin(context);
                doBecomeAvailable(context);
                doReceiveJob(context);
                doDriveEmptyToRow(context);

                // Confirm, cancel and confirm run in that order. The second confirm therefore
                // shows that the cancel leaves a usable confirm form.
                assertLiftOtherEmptyLocation(context);
                assertConfirmARehandledContainer(context);
                assertCancelTheRehandledContainer(context);
                assertConfirmARehandledContainer(context);
                assertDropRehandledContainer(context);
            }

            /**
             * @param inContext IEcn4Context
             */
            private void doLogin(IEcn4Context inContext) throws Exception {
                // Fire-and-forget login for CHE 720.
                final String inputMsg = "" +
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'> " +
                        " <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            /**
             * @param inContext IEcn4Context
             */
            private void doBecomeAvailable(IEcn4Context inContext) throws Exception {
                // Fire-and-forget availability for CHE 720.
                final String inputMsg = "" +
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'> " +
                        " <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            /**
             * @param inContext IEcn4Context
             */
            private void doReceiveJob(IEcn4Context inContext) throws Exception {
                // Dispatches the first instruction to CHE 720 with
                // DispatchRequestProcessor.dispatch, passing null as the last argument. No reply
                // is read here, so the next step's FORM_EMPTY_AT_ORIGIN is the first sign the
                // dispatch took effect.
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                CheNaturalKey cheNaturalKey = CheNaturalKey.get("720");
                dispatchRequestProcessor.dispatch(cheNaturalKey, Arrays.asList(_workInstructionKeyHolder1), null);
            }

            /**
             * @param inContext IEcn4Context
             */
            private void doDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                // Driving empty to row 331A must answer FORM_EMPTY_AT_ORIGIN. This test places no
                // other container in a 331A slot, and TEST0000005 sits at 339A04.A.
                final String inputMsg = "" +
                        "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'> " +
                        " <che CHID='720' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
            }

            /**
             * @param inContext IEcn4Context
             */
            private void assertLiftOtherEmptyLocation(IEcn4Context inContext) throws Exception {
                // Lift with SPOS '2' and JPOS CTR at 329B04.B, where this test places no
                // container, must answer FORM_CONFIRM_CONTAINER.
                final String inputMsg = "" +
                        "<message type='2630' MSID='8'> " +
                        " <che CHID='720' action='L' SPOS='2'>" +
                        "    <position PPOS='329B04.B' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
            }

            /**
             * @param inContext IEcn4Context
             */
            private void assertConfirmARehandledContainer(IEcn4Context inContext) throws Exception {
                // Confirms TEST0000005 at JPOS CTR even though its record says 339A04.A rather
                // than the lifted 329B04.B; the reply must be FORM_STRADDLE_REHANDLE_LIFT. The
                // same helper serves both confirm steps.
                final String inputMsg = "" +
                        "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'> " +
                        " <che CHID='720'> " +
                        "   <container EQID='TEST0000005' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_STRADDLE_REHANDLE_LIFT']", inContext);
            }

            /**
             * @param inContext IEcn4Context
             */
            private void assertCancelTheRehandledContainer(IEcn4Context inContext) throws Exception {
                // Cancelling the rehandle lift returns to the confirm container form.
                final String inputMsg = "" +
                        "<message type='2630' formId='FORM_STRADDLE_REHANDLE_LIFT' MSID='8'> " +
                        " <che CHID='720' action='X' >" +
                        "  </che>" +
                        "</message>";
                // Sent with formId FORM_STRADDLE_REHANDLE_LIFT and no position element; only the
                // action distinguishes it from other messages.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
            }

            /**
             * @param inContext IEcn4Context
             */
            private void assertDropRehandledContainer(IEcn4Context inContext) throws Exception {
                // Dropping the rehandled container at 331A02.A ends the side lift. The CHE must be
                // back on FORM_EMPTY_AT_ORIGIN, the step its planned move was in before.
                final String inputMsg = "" +
                        "<message type='2630' MSID='8'> " +
                        " <che CHID='720' action='D'>" +
                        "    <position PPOS='331A02.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
            }

            /**
             * @param inContext IEcn4Context
             * @param inCntrNatKey ContainerNaturalKey
             * @param inLocStr String
             */
            private void createContainerIfNotInDatabase(IEcn4Context inContext, ContainerNaturalKey inCntrNatKey, String inLocStr, long inPkey) {
                // make sure the container pos exists
                DomainModelTestUtil.createNewContainerPosition(inContext,
                        inPkey, Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, inLocStr));

                // create the container
                Map<MetafieldId, Object> values = new HashMap<>();
                // The container's equipment id is the natural key's value. Its
                // CONTAINER_POSITION_GKEY holds the key of the position record created just above,
                // so the position is created first and the stored key refers to an existing
                // record.
                values.put(ContainerArgoBizMetafield.EQUIPMENT_ID, inCntrNatKey.value());
                values.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, inPkey);
                // The container is created under the same inPkey used for its position record, so
                // one number identifies both.
                DomainModelTestUtil.createNewContainer(inContext, inPkey, values);
            }
        };
        template.initAndExecute();
    }


    /**
     * The CHE is offered an auto rehandle of TEST0000002 beside its origin slot but lifts its
     * planned TEST0000001 instead. The job continues laden, and the status returns from REHANDLING
     * to WORKING.
     */
    @Test()
    public void testStraddleWorkFlowAutoRehandleGhostRehandle() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A",
                        _workInstructionKeyHolder1, "303A16.A", context);

                assertLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);

                // Put container TEST0000002 on the B side of the slot the job lifts from.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A04.B", context);
                assertContainerPlan(_containerNaturalKey2, false, context);

                // TEST0000002 is placed only after the job was dispatched. The drive to row still
                // picks it up as the auto rehandle, so the offer is made on arrival, not at
                // dispatch.
                assertDriveEmptyToRow(context);
                assertLiftContainer(context);

                assertDriveLadenToRow(context);

                assertDropContainer(context);
            }

            /**
             * @param inContext IEcn4Context
             */
            private void assertLogin(IEcn4Context inContext) throws Exception {
                // Fire-and-forget login.
                final String inputMsg = "" +
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'> " +
                        " <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            /**
             * @param inContext IEcn4Context
             */
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                // Fire-and-forget availability.
                final String inputMsg = "" +
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'> " +
                        " <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            /**
             * @param inContext IEcn4Context
             */
            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                // Dispatches the first instruction and expects FORM_EMPTY_TO_ORIGIN with
                // TEST0000001 and job step EMPTY_TO_ROW. TEST0000002 is looked up before this test
                // positions it, so it must exist in the seeded data. No CHE may inventory it yet.
                WorkInstruction workInstruction =
                        DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                                _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                        " <che CHID='720'/>" +
                        "</message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                        " <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());

                //Check to see if what we are going to steal is there still
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), inContext);
                TestCase.assertNotNull(container);
                TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());
            }

            /**
             * @param inContext IEcn4Context
             */
            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                // Arriving at row 331A turns the empty drive into FORM_AUTO_REHANDLE offering
                // TEST0000002. The job step becomes EMPTY_AT_ROW and the status REHANDLING.
                // TEST0000002 still reads 331A04.B but is now inventoried by a CHE.
                final String inputMsg = "" +
                        "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'> " +
                        " <che CHID='720' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

                //See if the job now shows the container to rehandle.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                        " <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000002']", inContext);

                //Check that we are empty at row
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.REHANDLING, che.getCheECState().getCheStatusEnum());

                //Check that the container to rehandle is still in place and now inventoried by the che.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals("331A04.B", locSlot);

                TestCase.assertNotNull("che should currently inventory picked container", container.getInventoriedByChe());

            }

            /**
             * @param inContext IEcn4Context
             */
            private void assertLiftContainer(IEcn4Context inContext) throws Exception {
                // Lifting the planned TEST0000001 at 331A04.A instead of the offered rehandle must
                // give FORM_LADEN_TO_DEST for the same job. The job step becomes LADEN_TO_ROW and
                // the status returns to WORKING.
                final String inputMsg = "" +
                        "<message type='2630' MSID='8'> " +
                        " <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

                //See if we have the same job plan.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                        " <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);

                //Check that we are working
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, che.getCheECState().getCheStatusEnum());
            }

            /**
             * @param inContext IEcn4Context
             */
            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                // The laden report at 331A must answer FORM_LADEN_AT_DEST, and the job must still
                // show TEST0000001.
                final String inputMsg = "" +
                        "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'> " +
                        " <che CHID='720' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);

                //See if we have the same job plan.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                        " <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
            }

            /**
             * @param inContext IEcn4Context
             */
            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                // The drop at 303A16.A from FORM_LADEN_AT_DEST completes the move. The reply is
                // FORM_IDLE and TEST0000001 must read 303A16.A.
                final String inputMsg = "" +
                        "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'> " +
                        " <che CHID='720' action='D'>" +
                        "    <position PPOS='303A16.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals("303A16.A", locSlot);
            }
        };
        template.initAndExecute();
    }


	/**
	 * The same ghost rehandle with origin 303A01.A and destination 303A16.A, both in row 303A.
	 * Lifting the planned container skips FORM_LADEN_TO_DEST and lands directly on
	 * FORM_LADEN_AT_DEST.
	 */
	@Test
	public void testStraddleWorkFlowAutoRehandleGhostRehandleSameRow() {

		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

				IEcn4Context context = inBootstrap.getContext();


				//Prepare the move
				WorkFlowTestUtil.prepareMove(
						_containerNaturalKey1,
						"303A01.A",
						_workInstructionKeyHolder1,
						"303A16.A",
						context
				);
				// The job is received before TEST0000002 is placed at 303A01.B, beside the origin
				// slot.
				assertLogin(context);
				assertBecomeAvailable(context);
				assertReceiveJob(context);
				
				//Update the container position
				DomainModelTestUtil.updateContainerPosition(
						_containerNaturalKey2, "303A01.B",context
				);
				assertContainerPlan(_containerNaturalKey2,false,context);
				assertDriveEmptyToRow(context);
				assertLiftContainer(context);
				assertDropContainer(context);
				
				
			}
			
			// Fire-and-forget login.
			private void assertLogin(IEcn4Context inContext) throws Exception {

				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
				  "  <che CHID='720'>" +
				  "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
				  "      <pool name='UNASSIGNED'/>" +
				  "    </user>" +
				  "  </che>" +
				  "</message>";

				sendRequest(inputMsg, inContext);
			}

			// Fire-and-forget availability.
			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {

				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
				  "  <che CHID='720'>" +
				  "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
				  "  </che>" +
				  "</message>";

				sendRequest(inputMsg, inContext);
			}

			// The instruction list is built from a raw IKeyHolder array. The checks match the
			// other ghost-rehandle test: FORM_EMPTY_TO_ORIGIN, TEST0000001, EMPTY_TO_ROW, and
			// TEST0000002 not inventoried.
			private void assertReceiveJob(IEcn4Context inContext) throws Exception {

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
						WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext
				);
				TestCase.assertNotNull(workInstruction);

				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				dispatcherDelegate.dispatchWorkInstructions(
						CHE_720_NK,
						Arrays.asList(new IKeyHolder[]{_workInstructionKeyHolder1}),
						null
				);

				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
						  "  <che CHID='720'/>" +
						  "</message>",
						"/message[@formId='FORM_EMPTY_TO_ORIGIN']",
						inContext
				);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
						  "  <che CHID='720'/>" +
						  "</message>",
						"//container[@EQID='TEST0000001']",
						inContext
				);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), inContext);
				TestCase.assertNotNull(container);
				TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());

			}

			// Reporting row 303A must offer TEST0000002 at 303A01.B as auto rehandle. It sets
			// EMPTY_AT_ROW and REHANDLING and marks the container inventoried while its slot stays
			// 303A01.B.
			private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {

				String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
				  "  <che CHID='720' action='B'>" +
				  "    <position PPOS='303A'/>" +
				  "  </che>" +
				  "</message>";

				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_AUTO_REHANDLE']",
						inContext
				);

				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
						  "  <che CHID='720'/>" +
						  "</message>",
						"//container[@EQID='TEST0000002']",
						inContext
				);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.REHANDLING, che.getCheECState().getCheStatusEnum());

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
				TestCase.assertNotNull(container);
				String locSlot = container.getPosition().getLocSlot();
				TestCase.assertEquals("303A01.B", locSlot);
				TestCase.assertNotNull("che should currently inventory picked container",
						container.getInventoriedByChe());

			}

			// Lifting TEST0000001 at 303A01.A must land on FORM_LADEN_AT_DEST and job step
			// LADEN_AT_ROW at once. The CHE already stands in row 303A, the row that begins
			// destination 303A16.A. The status returns to WORKING.
			private void assertLiftContainer(IEcn4Context inContext) throws Exception {

				String inputMsg = "<message type='2630' MSID='8'>" +
				  "  <che CHID='720' action='L'>" +
				  "    <position PPOS='303A01.A' JPOS='CTR'/>" +
				  "  </che>" +
				  "</message>";

				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_LADEN_AT_DEST']",
						inContext
				);

				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
						  "  <che CHID='720'/>" +
						  "</message>",
						"//container[@EQID='TEST0000001']",
						inContext
				);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, che.getCheECState().getCheStatusEnum());
			}
			
			// The drop at 303A16.A must end on FORM_IDLE with TEST0000001 recorded there.
			private void assertDropContainer(IEcn4Context inContext) throws Exception {
				 String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
				  "  <che CHID='720' action='D'>" +
				  "    <position PPOS='303A16.A' JPOS='CTR'/>" +
				  "  </che>" +
				  "</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_IDLE']",
						inContext
				);
			
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
				String locSlot = container.getPosition().getLocSlot();
				TestCase.assertEquals("303A16.A", locSlot);
			
			}
		};
		
		template.initAndExecute();

	}

	/**
	 * Works through two auto rehandles beside the origin slot before the planned lift: TEST0000003
	 * at 331A04.C first, then TEST0000002 at 331A04.B. Each is lifted and dropped elsewhere. The
	 * CHE then returns to FORM_EMPTY_AT_ORIGIN for TEST0000001 at 331A04.A.
	 */
	@Test
	public void testStraddleWorkFlowAutoRehandle() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap)
					throws Exception {
				final IEcn4Context context = inBootstrap.getContext();
				// configure - container 1 driving straddle

				// Pick/Drop location
				String pickLocation = "331A04.A";
				// Destination
				String dropLocation = "303A16.A";

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1,
						pickLocation, _workInstructionKeyHolder1, dropLocation, context);

				// Does rehandles

				assertLogin(context);
				assertBecomeAvailable(context);
				assertReceiveJob(context);

				// Configure the second Container
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A04.B",
				                                            context);
				assertContainerPlan(_containerNaturalKey2, false, context);
				// Configure the third Container
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "331A04.C",
				                                            context);
				assertContainerPlan(_containerNaturalKey3, false, context);

				// Both rehandle candidates are placed after dispatch and before the drive to row,
				// the step that makes the first offer.
				assertDriveEmptyToRow(context);
				assertLiftFirstAutoRehandle(context);
				assertDropFirstAutoRehandle(context);
				assertLiftSecondAutoRehandle(context);
				assertDropSecondAutoRehandle(context);
				assertLiftContainer(context);

				assertDriveLadenToRow(context);
				assertDropContainer(context);
			}

			// Fire-and-forget login; inputMsg is declared first and assigned after.
			private void assertLogin(final IEcn4Context inContext) throws Exception {
				String inputMsg;
				inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				sendRequest(inputMsg, inContext);
			}

			// Fire-and-forget availability.
			private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
				String inputMsg;
				inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				sendRequest(inputMsg, inContext);
			}

			// Dispatches the first instruction and requires FORM_EMPTY_TO_ORIGIN and TEST0000001,
			// with job step EMPTY_TO_ROW. TEST0000002 must not be inventoried before the drive to
			// row.
			private void assertReceiveJob(final IEcn4Context inContext) throws Exception {
				final WorkInstruction
						workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
								WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);

				final DispatcherDelegate
						dispatcherDelegate = new DispatcherDelegate(inContext);
				dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK,
				                                            Arrays.asList(_workInstructionKeyHolder1), null);

				String inputMsg;
				String expectedResponseMsg;
				// The system should respond with a "send empty container to origin" job.
				inputMsg = "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				expectedResponseMsg = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";

				assertMessageRequestResponseXPath(inputMsg, expectedResponseMsg, inContext);

				inputMsg = "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				expectedResponseMsg = "//container[@EQID='TEST0000001']";

				assertMessageRequestResponseXPath(inputMsg, expectedResponseMsg, inContext);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						ContainerNaturalKey.get("TEST0000002"), inContext);
				TestCase.assertNotNull(container);
				TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());
			}

			// Arrival at 331A must answer FORM_AUTO_REHANDLE and offer TEST0000003 at 331A04.C
			// ahead of TEST0000002 at 331A04.B. TEST0000003 is inventoried by a CHE as soon as it
			// is offered, before any lift.
			private void assertDriveEmptyToRow(final IEcn4Context inContext) throws Exception {
				String inputMsg;
				String expectedResponseMsg;

				// The system should respond with an auto rehandle job.

				inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='331A'/>" +
						"  </che>" +
						"</message>";
				expectedResponseMsg = "/message[@formId='FORM_AUTO_REHANDLE']";

				assertMessageRequestResponseXPath(inputMsg, expectedResponseMsg, inContext);

				inputMsg = "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				expectedResponseMsg = "//container[@EQID='TEST0000003']";

				assertMessageRequestResponseXPath(inputMsg, expectedResponseMsg, inContext);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						_containerNaturalKey3, inContext);
				TestCase.assertNotNull(container);
				final String locSlot = container.getPosition().getLocSlot();
				TestCase.assertEquals("331A04.C", locSlot);
				TestCase.assertNotNull("che should currently inventory picked container", container.getInventoriedByChe());
			}

			// Lifting TEST0000003 at 331A04.C keeps FORM_AUTO_REHANDLE. Its slot still reads
			// 331A04.C after the lift, and it is inventoried by CHE 720, compared by short name.
			// TEST0000002 is not yet inventoried, so only one rehandle is claimed at this point.
			private void assertLiftFirstAutoRehandle(final IEcn4Context inContext) throws Exception {
				String inputMsg;
				String expectedResponseMsg;

				// The system should respond with the next auto rehandle job.
				inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='331A04.C' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				expectedResponseMsg = "/message[@formId='FORM_AUTO_REHANDLE']";

				assertMessageRequestResponseXPath(inputMsg, expectedResponseMsg, inContext);

				inputMsg = "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				expectedResponseMsg = "//container[@EQID='TEST0000003']";

				assertMessageRequestResponseXPath(inputMsg, expectedResponseMsg, inContext);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						_containerNaturalKey3, inContext);
				TestCase.assertNotNull(container);
				final String locSlot = container.getPosition().getLocSlot();
				TestCase.assertEquals("331A04.C", locSlot);
				TestCase.assertNotNull("che should currently inventory picked container", container.getInventoriedByChe());
				TestCase.assertEquals("720", container.getInventoriedByChe().getShortName());

				final Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						_containerNaturalKey2, inContext);
				TestCase.assertNotNull(container2);
				final String locSlot2 = container2.getPosition().getLocSlot();
				TestCase.assertEquals("331A04.B", locSlot2);
				TestCase.assertNull("no che should currently inventory container", container2.getInventoriedByChe());
			}

			// Dropping TEST0000003 at 321B04.A stays on FORM_AUTO_REHANDLE and offers TEST0000002.
			// TEST0000003 now reads 321B04.A with no inventorying CHE, and the claim moves to
			// TEST0000002 before it is lifted.
			private void assertDropFirstAutoRehandle(final IEcn4Context inContext) throws Exception {
				String inputMsg;
				String expectedResponseMsg;

				inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='" + "321B04.A" + "' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				expectedResponseMsg = "/message[@formId='FORM_AUTO_REHANDLE']";

				assertMessageRequestResponseXPath(inputMsg, expectedResponseMsg, inContext);

				inputMsg = "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				expectedResponseMsg = "//container[@EQID='TEST0000002']";

				assertMessageRequestResponseXPath(inputMsg, expectedResponseMsg, inContext);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						_containerNaturalKey3, inContext);
				TestCase.assertNotNull(container);
				final String locSlot = container.getPosition().getLocSlot();
				TestCase.assertEquals("321B04.A", locSlot);
				TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());

				final Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						_containerNaturalKey2, inContext);
				TestCase.assertNotNull(container2);
				final String locSlot2 = container2.getPosition().getLocSlot();
				TestCase.assertEquals("331A04.B", locSlot2);
				TestCase.assertNotNull("che should currently inventory picked container", container2.getInventoriedByChe());
			}

			// Lifting TEST0000002 at 331A04.B keeps the auto rehandle form. Slots do not change on
			// lift: TEST0000003 stays at 321B04.A and TEST0000002 at 331A04.B, still claimed.
			private void assertLiftSecondAutoRehandle(final IEcn4Context inContext) throws Exception {
				String inputMsg;
				String expectedResponseMsg;

				// The system should stay in the auto rehandle form.
				inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='331A04.B' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				expectedResponseMsg = "/message[@formId='FORM_AUTO_REHANDLE']";

				assertMessageRequestResponseXPath(inputMsg, expectedResponseMsg, inContext);

				inputMsg = "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				expectedResponseMsg = "//container[@EQID='TEST0000002']";

				assertMessageRequestResponseXPath(inputMsg, expectedResponseMsg, inContext);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						_containerNaturalKey3, inContext);
				TestCase.assertNotNull(container);
				final String locSlot = container.getPosition().getLocSlot();
				TestCase.assertEquals("321B04.A", locSlot);
				TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());

				final Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						_containerNaturalKey2, inContext);
				TestCase.assertNotNull(container2);
				final String locSlot2 = container2.getPosition().getLocSlot();
				TestCase.assertEquals("331A04.B", locSlot2);
				TestCase.assertNotNull("che should currently inventory picked container", container2.getInventoriedByChe());
			}
			// Dropping TEST0000002 at 321A04.A leaves no further candidate. The CHE goes to
			// FORM_EMPTY_AT_ORIGIN showing TEST0000001, and TEST0000002 reads 321A04.A and is no
			// longer inventoried.
			private void assertDropSecondAutoRehandle(final IEcn4Context inContext) throws Exception {
				String inputMsg;
				String expectedResponseMsg;

				inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"        <position PPOS='" + "321A04.A" + "' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				expectedResponseMsg = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";

				assertMessageRequestResponseXPath(inputMsg, expectedResponseMsg, inContext);

				inputMsg = "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				expectedResponseMsg = "//container[@EQID='TEST0000001']";

				assertMessageRequestResponseXPath(inputMsg, expectedResponseMsg, inContext);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());


				final Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						_containerNaturalKey2, inContext);
				TestCase.assertNotNull(container2);
				final String locSlot2 = container2.getPosition().getLocSlot();
				TestCase.assertEquals("321A04.A", locSlot2);
				TestCase.assertNull("no che should currently inventory container", container2.getInventoriedByChe());

			}


			// From FORM_EMPTY_AT_ORIGIN, the planned lift at 331A04.A must give FORM_LADEN_TO_DEST
			// for TEST0000001.
			private void assertLiftContainer(final IEcn4Context inContext) throws Exception {
				String inputMsg;
				String expectedResponseMsg;

				// The system should respond with a laden to destination job.
				inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='331A04.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				expectedResponseMsg = "/message[@formId='FORM_LADEN_TO_DEST']";

				assertMessageRequestResponseXPath(inputMsg, expectedResponseMsg, inContext);

				inputMsg = "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				expectedResponseMsg = "//container[@EQID='TEST0000001']";

				assertMessageRequestResponseXPath(inputMsg, expectedResponseMsg, inContext);
			}

			// The laden report at 331A must answer FORM_LADEN_AT_DEST, still for TEST0000001.
			private void assertDriveLadenToRow(final IEcn4Context inContext) throws Exception {

				String inputMsg;
				String expectedResponseMsg;

				// The system will advance to laden at destination.
				inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='331A'/>" +
						"  </che>" +
						"</message>";
				expectedResponseMsg = "/message[@formId='FORM_LADEN_AT_DEST']";

				assertMessageRequestResponseXPath(inputMsg, expectedResponseMsg, inContext);

				inputMsg = "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				expectedResponseMsg = "//container[@EQID='TEST0000001']";

				assertMessageRequestResponseXPath(inputMsg, expectedResponseMsg, inContext);
			}

			// The drop at 303A16.A must end on FORM_IDLE with TEST0000001 at 303A16.A.
			private void assertDropContainer(final IEcn4Context inContext) throws Exception {
				String inputMsg;
				String expectedResponseMsg;

				inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='303A16.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				expectedResponseMsg = "/message[@formId='FORM_IDLE']";

				assertMessageRequestResponseXPath(inputMsg, expectedResponseMsg, inContext);

				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
				final String locSlot = container.getPosition().getLocSlot();
				TestCase.assertEquals("303A16.A", locSlot);
			}
		};
		template.initAndExecute();
	}

    /**
     * An auto rehandle is offered, but the CHE lifts at a slot where this test places nothing. It
     * confirms a different container, which is handled as a straddle rehandle. The original offer
     * then returns, and the planned move completes.
     */
    @Test
    public void testStraddleWorkFlowAutoRehandleLiftUnknownConfirm() {
        CacheTemplate ct = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1,
                        "331A04.A",
                        _workInstructionKeyHolder1,
                        "303A16.A",
                        context);
                assertLogin(context);
                assertBecomeAvailable(context);

                assertReceiveJob(context);

                // TEST0000002 beside the origin slot becomes the first offer. TEST0000003 at
                // 331A02.A is only reached through the confirm form.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A04.B", context);
                assertContainerPlan(_containerNaturalKey2, false, context);

                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "331A02.A", context);
                assertContainerPlan(_containerNaturalKey3, false, context);

                assertDriveEmptyToRow(context);
                assertLiftUnknownAutoRehandle(context);
                assertConfirmUnknownRehandle(context);
                assertDropUnknownAutoRehandle(context);
                assertLiftFirstAutoRehandle(context);
                assertDropFirstAutoRehandle(context);
                assertLiftContainer(context);
                assertDriveLadenToRow(context);
                assertDropContainer(context);
            }

            // Fire-and-forget login.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                sendRequest(inputMsg, inContext);
            }

            // Fire-and-forget availability.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                sendRequest(inputMsg, inContext);
            }

            // Dispatches the first instruction and checks FORM_EMPTY_TO_ORIGIN, TEST0000001 and
            // EMPTY_TO_ROW. TEST0000002 must not be inventoried yet.
            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

                String inputMessage = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMessage, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath(inputMessage, "//container[@EQID='TEST0000001']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), inContext);
                TestCase.assertNotNull(container);
                TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());
            }

            // Arrival at 331A must offer TEST0000002 at 331A04.B as auto rehandle, with job step
            // EMPTY_AT_ROW and the container marked inventoried.
            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_AUTO_REHANDLE']",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000002']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals("331A04.B", locSlot);
                TestCase.assertNotNull("che should currently inventory picked container", container.getInventoriedByChe());
            }

            // Lifting at 331A04.C leaves the job step at EMPTY_AT_ROW and releases the claim on
            // TEST0000002, which is no longer inventoried. TEST0000003 still reads 331A02.A and is
            // unclaimed.
            private void assertLiftUnknownAutoRehandle(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.C' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                // Should send confirmation msg since it wasn't found.
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_CONFIRM_CONTAINER']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals("331A02.A", locSlot);
                TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());

                Container secondContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(secondContainer);
                String secondLocSlot = secondContainer.getPosition().getLocSlot();
                TestCase.assertEquals("331A04.B", secondLocSlot);
                TestCase.assertNull("no che should currently inventory container", secondContainer.getInventoriedByChe());
            }

            // Confirming TEST0000003 at CTR must answer FORM_STRADDLE_REHANDLE_LIFT with status
            // REHANDLING. The container keeps its recorded 331A02.A but is now inventoried by CHE
            // 720.
            private void assertConfirmUnknownRehandle(IEcn4Context inContext) throws Exception {
                String secondInputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='7'>" +
                        "  <che CHID='720'>" +
                        "    <container EQID='TEST0000003' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        secondInputMsg,
                        "/message[@formId='FORM_STRADDLE_REHANDLE_LIFT']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.REHANDLING, che.getCheECState().getCheStatusEnum());

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals("331A02.A", locSlot);
                TestCase.assertNotNull("che should currently inventory picked container", container.getInventoriedByChe());
                TestCase.assertEquals("720", container.getInventoriedByChe().getShortName());
            }

            // Dropping the confirmed container at 321B04.A answers FORM_EMPTY_TO_ORIGIN, not the
            // auto rehandle form, so the CHE reports row 331A again. That report restores
            // FORM_AUTO_REHANDLE offering TEST0000002, which is claimed again. TEST0000003 reads
            // 321B04.A and is released.
            private void assertDropUnknownAutoRehandle(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_STRADDLE_REHANDLE_LIFT' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='321B04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                // Should send an empty-to-origin msg.
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_EMPTY_TO_ORIGIN']",
                        inContext);

                String secondInputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        secondInputMsg,
                        "/message[@formId='FORM_AUTO_REHANDLE']",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000002']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals("321B04.A", locSlot);
                TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());

                Container secondContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(secondContainer);
                String secondLocSlot = secondContainer.getPosition().getLocSlot();
                TestCase.assertEquals("331A04.B", secondLocSlot);
                TestCase.assertNotNull("che should currently inventory picked container", secondContainer.getInventoriedByChe());
            }

            // Lifting TEST0000002 at 331A04.B keeps FORM_AUTO_REHANDLE. The container stays at
            // 331A04.B and inventoried until it is dropped.
            private void assertLiftFirstAutoRehandle(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.B' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_AUTO_REHANDLE']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

                // Make sure container 2 is inventoried by the che
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals("331A04.B", locSlot);
                TestCase.assertNotNull("che should currently inventory container", container.getInventoriedByChe());
            }

            // Dropping TEST0000002 at 321B04.B leaves no further candidate. The CHE reaches
            // FORM_EMPTY_AT_ORIGIN with TEST0000001, and both rehandled containers are released,
            // at 321B04.A and 321B04.B.
            private void assertDropFirstAutoRehandle(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='321B04.B' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_EMPTY_AT_ORIGIN']",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals("321B04.A", locSlot);
                TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());

                Container secondContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(secondContainer);
                String secondLocSlot = secondContainer.getPosition().getLocSlot();
                TestCase.assertEquals("321B04.B", secondLocSlot);
                TestCase.assertNull("no che should currently inventory container", secondContainer.getInventoriedByChe());
            }

            // The planned lift at 331A04.A must give FORM_LADEN_TO_DEST for TEST0000001.
            private void assertLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_LADEN_TO_DEST']",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
            }

            // The laden report at 331A must give FORM_LADEN_AT_DEST.
            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_LADEN_AT_DEST']",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
            }

            // The drop at 303A16.A must end on FORM_IDLE with TEST0000001 recorded there.
            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A16.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_IDLE']",
                        inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals("303A16.A", locSlot);
            }
        };
        ct.initAndExecute();
    }

  /**
   * Like the confirm variant, but the lift at an empty slot is never confirmed. A drop sent from
   * the confirm form moves nothing, and the flow resumes with the pending auto rehandle.
   */
  @Test
  public void testStraddleWorkFlowAutoRehandleLiftUnknownNoConfirm() {

    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

        IEcn4Context context = inBootstrap.getContext();

        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);

        assertLogin(context);
        assertBecomeAvailable(context);
        assertReceiveJob(context);

        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A04.B", context);
        assertContainerPlan(_containerNaturalKey2, false, context);

        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "331A02.A", context);
        assertContainerPlan(_containerNaturalKey3, false, context);

        // move the empty to row
        assertDriveEmptyToRow(context);

        // lift a container from the middle of the bay
        assertLiftUnknownAutoRehandle(context);

        assertDropUnknownAutoRehandle(context);

        // lift a container from the front of the bay
        assertLiftFirstAutoRehandle(context);

        // drop the rehandled container in another row
        assertDropFirstAutoRehandle(context);

        // lift the planned container
        assertLiftContainer(context);

        // drive laden to the destination
        assertDriveLadenToRow(context);

        // drop the laden container
        assertDropContainer(context);

      }

      // Fire-and-forget login.
      private void assertLogin(IEcn4Context inContext) throws Exception {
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

      // Fire-and-forget availability.
      private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che>" +
                "</message>";
        sendRequest(inputMsg, inContext);
      }

      // Dispatches through a DispatcherDelegate created inline, with a raw IKeyHolder array. The
      // checks match the confirm variant, but TEST0000002 is looked up through the field.
      private void assertReceiveJob(IEcn4Context inContext) throws Exception {

        WorkInstruction workInstruction =
            DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);
        new DispatcherDelegate(inContext).dispatchWorkInstructions(CHE_720_NK, Arrays.asList(new IKeyHolder[]{_workInstructionKeyHolder1}), null);
        String inputMsg =
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
        TestCase.assertNotNull(container);
        TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());
      }

      // Arrival at 331A must offer TEST0000002 at 331A04.B and mark it inventoried, with job step
      // EMPTY_AT_ROW.
      private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='331A'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

        inputMsg =
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000002']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
        TestCase.assertNotNull(container);
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals("331A04.B", locSlot);
        TestCase.assertNotNull("che should currently inventory picked container", container.getInventoriedByChe());
      }

      // Lifting at 331A04.C must answer FORM_CONFIRM_CONTAINER. Neither TEST0000003 at 331A02.A
      // nor TEST0000002 at 331A04.B may be inventoried afterwards, so the offer on TEST0000002 is
      // released.
      private void assertLiftUnknownAutoRehandle(IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                "  <che CHID='720' action='L'>" +
                "    <position PPOS='331A04.C' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
        TestCase.assertNotNull(container);
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals("331A02.A", locSlot);
        TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());
        container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
        TestCase.assertNotNull(container);
        locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals("331A04.B", locSlot);
        TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());
      }

      // A drop sent with formId FORM_CONFIRM_CONTAINER, with no container confirmed, still answers
      // FORM_EMPTY_TO_ORIGIN. TEST0000003 must remain at 331A02.A, so nothing was moved. Reporting
      // row 331A then brings back the auto rehandle offer for TEST0000002, claimed again.
      private void assertDropUnknownAutoRehandle(IEcn4Context inContext) throws Exception {

        String inputMsg =
            "<message type='2630' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                "  <che CHID='720' action='D'>" +
                "    <position PPOS='321B04.A' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
        inputMsg =
            "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='331A'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
        inputMsg =
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000002']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
        TestCase.assertNotNull(container);
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals("331A02.A", locSlot);
        TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());
        container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
        TestCase.assertNotNull(container);
        locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals("331A04.B", locSlot);
        TestCase.assertNotNull("che should currently inventory picked container", container.getInventoriedByChe());
      }

      // Lifting TEST0000002 at 331A04.B keeps FORM_AUTO_REHANDLE, with the container still at
      // 331A04.B and inventoried.
      private void assertLiftFirstAutoRehandle(IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                "  <che CHID='720' action='L'>" +
                "    <position PPOS='331A04.B' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
        TestCase.assertNotNull(container);
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals("331A04.B", locSlot);
        TestCase.assertNotNull("che should currently inventory container", container.getInventoriedByChe());
      }

      // TEST0000002 is dropped at 321B04.A, the slot the unconfirmed drop named and left empty.
      // The CHE reaches FORM_EMPTY_AT_ORIGIN, TEST0000002 reads 321B04.A and is released, and
      // TEST0000003 still reads 331A02.A.
      private void assertDropFirstAutoRehandle(IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                "  <che CHID='720' action='D'>" +
                "    <position PPOS='321B04.A' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
        inputMsg =
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
        TestCase.assertNotNull(container);
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals("331A02.A", locSlot);
        TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());
        container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
        TestCase.assertNotNull(container);
        locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals("321B04.A", locSlot);
        TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());
      }

      // The planned lift from FORM_EMPTY_AT_ORIGIN must give FORM_LADEN_TO_DEST for TEST0000001.
      private void assertLiftContainer(IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                "  <che CHID='720' action='L'>" +
                "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
        inputMsg =
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
      }

      // The laden report at 331A must give FORM_LADEN_AT_DEST.
      private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='331A'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);

        inputMsg =
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
      }

      // The drop at 303A16.A must end on FORM_IDLE with TEST0000001 recorded there.
      private void assertDropContainer(IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                "  <che CHID='720' action='D'>" +
                "    <position PPOS='303A16.A' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        TestCase.assertNotNull(container);
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals("303A16.A", locSlot);
      }

    };

    template.initAndExecute();
  }

    
    /**
     * A LOAD move for a CHE in REQUIRE_HANDLER operating mode, with the UNASSIGNED point of work
     * set to MANUAL dispatch. The CHE picks the job from a job list, is dispatched, and completes
     * the container to a yard slot. The instruction's execution afterwards reads PLANNED.
     */
    @Test
    public void testStraddleRequireHandlerVesselLoadDropInYardWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // prepareData runs before login, so the pool, dispatch mode, CHE zone, operating
                // mode and load instruction already exist when the CHE comes online.
                prepareData(context);
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertCompleteToYard(context);
            }

            // Completing with action 'C' from FORM_DISPATCH names TEST0000001 and yard slot
            // 331C01.A, and must return FORM_JOB_LIST with the CHE at job step IDLE. The container
            // is checked at 331A04.A before the message. Afterwards the instruction's execution
            // must still be PLANNED, and validateHistoryChes receives CHE 720 for all three CHE
            // arguments.
            private void assertCompleteToYard(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='331C01.A'/>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.A", container.getLocSlot());
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertNotNull(workExecution);
                TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, workExecution.getMoveStageEnum());

                WorkFlowTestUtil.validateHistoryChes(workExecution, che, che, che);

            }

            // An empty-drive step: a report at 331A04.C must give FORM_EMPTY_AT_ORIGIN and
            // EMPTY_AT_ROW.
            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A04.C'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // Lift from FORM_EMPTY_AT_ORIGIN at 331A04.A expecting FORM_LADEN_TO_DEST and job step
            // LADEN_TO_SHIP.
            private void assertLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_TO_SHIP, che.getCheECState().getJobStepStateEnum());
            }

            // Laden report with position UNASSIGNED expecting FORM_LADEN_AT_DEST and job step
            // LADEN_AT_SHIP.
            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='UNASSIGNED'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_AT_SHIP, che.getCheECState().getJobStepStateEnum());
            }

            // Type 2724 from FORM_IDLE asks for a job list starting at TEST0000001 with size 1.
            // The reply is FORM_JOB_LIST and the read-back shows TEST0000001. The CHE is still at
            // job step IDLE, but its status is already WORKING.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                String inputMsg2 = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg2, "//container[@EQID='TEST0000001']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            // Accepting TEST0000001 with action 'A' from FORM_JOB_LIST must answer FORM_DISPATCH
            // and show the container.
            private void assertDispatchJob(IEcn4Context context) throws Exception {
                String inputMsg2 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_DISPATCH']", context);

                String inputMsg3 = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg3, "//container[@EQID='TEST0000001']", context);
            }

            // Unlike the fire-and-forget logins elsewhere, this one checks that sendRequest
            // returned a Document.
            private void assertLogin(IEcn4Context context) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, context);
                TestCase.assertNotNull(outputMessage);
            }

            // Availability likewise requires a non-null reply Document, but does not check its
            // form.
            private void assertBecomeAvailable(IEcn4Context context) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, context);
                TestCase.assertNotNull(outputMessage);
            }

            // The UNASSIGNED pool and point of work must both exist, as the not-null checks
            // enforce. The CHE joins that pool, the point of work's DISPATCH_MODE becomes MANUAL's
            // ordinal, and a CHE zone is created. Only then is the move prepared and turned into a
            // LOAD to TESTVSL.
            private void prepareData(IEcn4Context context) {
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), context);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(_cheNaturalKey, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), context);
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), context);
                TestCase.assertNotNull(pointOfWork);
                // Enum values are stored as ordinals boxed as Long. Reordering PowDispatchMode, or
                // CheOperatingMode below, would change what gets written.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), context);
                DomainModelTestUtil.createNewCheZone(context);
                // setPrioritizationValue with 'D' is applied to the first instruction both before
                // and after prepareMove.
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "05082", context);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', context);
                Map<MetafieldId,Object> map = new HashMap<MetafieldId, Object>();
                // LOC_TYPE is stored as the boxed Character 'V' and LOC_ID as the string TESTVSL.
                // MOVE_KIND is the literal string LOAD rather than an enum's toString.
                map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
                map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
                map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");

                DomainModelTestUtil.update(_workInstructionKeyHolder1, map, context);
                // The operating mode is written through an ImmutableMap holding REQUIRE_HANDLER's
                // ordinal as a Long.
                DomainModelTestUtil.update(_cheNaturalKey, ImmutableMap.of(CheBizMetafield.CHE_OPERATING_MODE, Long.valueOf(CheOperatingMode.REQUIRE_HANDLER.ordinal())), context);
            }
        };
        template.initAndExecute();
    }

    /**
     * Five PDS straddles lift at the same slot 331A04.A while containers are moved into it one by
     * one. A container already taken into rehandling by one CHE does not appear among the choices
     * later offered to the others.
     */
    @Test
    public void testFilterContainterCurrentlyBeingRehandledByOtherChe() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // prepareStraddles sets USES_PDS true on each of the five CHEs, then logs each in
                // and makes it available, so all of them can issue lifts.
                prepareStraddles(context,
                        CHE_720_NK, CHE_721_NK, CHE_723_NK, CHE_724_NK, CHE_725_NK
                );
                prepareContainers(context);

                // Worked sequence: 720 takes TEST0000001, and 725 then sees no option. 721 takes
                // TEST0000002 once it is moved in. 724 sees TEST0000003 and TEST0000004. After
                // TEST0000005 arrives, 723 sees three: five containers at 331A04.A minus the two
                // held by 720 and 721.
                assertLiftAndRehandleForContainer1(context);
                assertPDSLiftForContainer1(context);
                assertConfirmContainerWithNoOptionListBy725(context);

                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A04.A", context);
                assertContainerPlan(_containerNaturalKey2, false, context);
                assertPDSLiftAndRehandleForContainer2By721(context);

                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "331A04.A", context);
                assertContainerPlan(_containerNaturalKey3, false, context);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "331A04.A", context);
                assertContainerPlan(_containerNaturalKey4, false, context);
                assertPDSLiftAndConfirmContainerWithOptionListBy724(context);

                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "331A04.A", context);
                assertContainerPlan(_containerNaturalKey5, false, context);
                assertPDSLiftAndConfirmContainer723(context);
            }

            // TEST0000001 starts alone in 331A04.A, and the others start in neighbouring slots
            // until execute moves them in. TEST0000004 and TEST0000005 are created here with keys
            // 9904 and 9994, with a slot string as the last argument.
            private void prepareContainers(@NotNull IEcn4Context inContext) {
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", inContext);
                assertContainerPlan(_containerNaturalKey1, false, inContext);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A02.A", inContext);
                assertContainerPlan(_containerNaturalKey2, false, inContext);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "331A03.A", inContext);
                assertContainerPlan(_containerNaturalKey3, false, inContext);
                WorkFlowTestUtil.createNewContainer(inContext, 9904L, _containerNaturalKey4, "331A01.A");
                assertContainerPlan(_containerNaturalKey4, false, inContext);
                WorkFlowTestUtil.createNewContainer(inContext, 9994L, _containerNaturalKey5, "331A05.A");
                assertContainerPlan(_containerNaturalKey5, false, inContext);
            }

            // For each CHE in the order given, it is fetched and null-checked, its USES_PDS flag
            // is set, and then login and availability are sent. The flag is therefore in place
            // before the CHE comes online.
            private void prepareStraddles(@NotNull IEcn4Context inContext, @NotNull CheNaturalKey... inCheNaturalKeys) throws Exception {
                for (CheNaturalKey cheNaturalKey : inCheNaturalKeys) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, inContext);
                    TestCase.assertNotNull(che);
                    DomainModelTestUtil.update(che,
                            Collections.singletonMap(CheBizMetafield.USES_PDS, (Object) true),
                            inContext
                    );
                    assertLogin(cheNaturalKey, inContext);
                    assertBecomeAvailable(cheNaturalKey, inContext);
                }
            }

            // The CHID comes from the natural key's value; the reply is ignored.
            private void assertLogin(CheNaturalKey inCheNaturalKey, IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inCheNaturalKey.value() + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            // Availability for the given key; the reply is ignored.
            private void assertBecomeAvailable(CheNaturalKey inCheNaturalKey, IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inCheNaturalKey.value() + "'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            // CHE 720 lifts from FORM_IDLE at 331A04.A, where only TEST0000001 sits. The reply
            // must be FORM_REHANDLE showing TEST0000001, with status REHANDLING.
            private void assertLiftAndRehandleForContainer1(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_REHANDLE']",
                        inContext
                );

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext
                );
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(CheStatus.REHANDLING, che.getCheECState().getCheStatusEnum());
            }

            // A second lift by 720 at the same slot, without formId, must keep FORM_REHANDLE with
            // the same container and status. A repeated PDS lift therefore does not release the
            // container.
            private void assertPDSLiftForContainer1(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_REHANDLE']",
                        inContext
                );

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext
                );
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(CheStatus.REHANDLING, che.getCheECState().getCheStatusEnum());
            }

            // With TEST0000001 held by 720, CHE 721's lift at 331A04.A must resolve to TEST0000002
            // without a confirm step. The reply is FORM_REHANDLE showing TEST0000002, and 721's
            // status becomes REHANDLING.
            private void assertPDSLiftAndRehandleForContainer2By721(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='721' action='L'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_REHANDLE']",
                        inContext
                );

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000002']",
                        inContext
                );
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(CheStatus.REHANDLING, che.getCheECState().getCheStatusEnum());
            }

            // CHE 725 lifts while the slot holds only TEST0000001, which 720 already holds. The
            // confirm form comes back with option-list count 0, and 725 stays WORKING.
            private void assertConfirmContainerWithNoOptionListBy725(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='725' action='L'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_CONFIRM_CONTAINER']",
                        inContext
                );
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='725'/>" +
                                "</message>",
                        "//option-list[@count='0']",
                        inContext
                );
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_725_NK, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(CheStatus.WORKING, che.getCheECState().getCheStatusEnum());
            }

            // Confirms one container at CTR for the given CHE by splicing both natural-key values
            // into the message. It expects FORM_REHANDLE and status REHANDLING, read through
            // getECState.
            private void assertConfirmContainerAndRehandle(
                    IEcn4Context inContext,
                    CheNaturalKey inCheNaturalKey,
                    ContainerNaturalKey inContainerNaturalKey) throws Exception {
                final String cheID = inCheNaturalKey.value();
                final String containerID = inContainerNaturalKey.value();
                String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='7'>" +
                        "  <che CHID='" + cheID + "'>" +
                        "    <container EQID='" + containerID + "' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_REHANDLE']",
                        inContext
                );

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(CheStatus.REHANDLING, ecState.getCheStatusEnum());
            }

            // By now 331A04.A holds all five containers. CHE 723 must get FORM_CONFIRM_CONTAINER
            // listing TEST0000003, TEST0000004 and TEST0000005 with count 3, and stays WORKING.
            private void assertPDSLiftAndConfirmContainer723(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='723' action='L'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_CONFIRM_CONTAINER']",
                        inContext
                );
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='723'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000003']",
                        inContext
                );
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='723'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000004']",
                        inContext
                );
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='723'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000005']",
                        inContext
                );
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='723'/>" +
                                "</message>",
                        "//option-list[@count='3']",
                        inContext
                );
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_723_NK, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(CheStatus.WORKING, che.getCheECState().getCheStatusEnum());
            }

            // With TEST0000003 and TEST0000004 added to the slot, 724's list must name both and
            // have count 2, leaving out TEST0000001 and TEST0000002. 724 confirms nothing and
            // stays WORKING.
            private void assertPDSLiftAndConfirmContainerWithOptionListBy724(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='724' action='L'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_CONFIRM_CONTAINER']",
                        inContext
                );
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000003']",
                        inContext
                );
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000004']",
                        inContext
                );
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "//option-list[@count='2']",
                        inContext
                );
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(CheStatus.WORKING, che.getCheECState().getCheStatusEnum());
            }

        };
        template.initAndExecute();
    }


  /**
   * After a confirmed twin rehandle of TEST0000002 and TEST0000003 and its drop, a twin lift over
   * 331A05.A and 331A06.A must list the four containers placed in those slots.
   */
  @Test
  public void testRehandleConfirmContainerWorkFlow() {
    // CONTAINER_LIST_SIZE is set as a system property before the template is built. System
    // properties are JVM-wide, so any test run afterwards in the same JVM also sees the value 4.
    System.setProperty("com.talbero.ecn4.xmlrdt.CONTAINER_LIST_SIZE", "4");
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // prepareMoves stacks two containers in each of 331A04.A, 331A03.A, 331A05.A and 331A06.A.
        prepareMoves(context);
        assertLogin(context, _cheNaturalKey);
        assertBecomeAvailable(context, _cheNaturalKey);
        // The first twin lift lists TEST0000002 to TEST0000005. The confirm takes TEST0000002 FWD
        // and TEST0000003 AFT, and the drop then sets them at 305A16.A and 303A16.A.
        assertRehandleByPDSLift(context);
        assertConfirmTwinRehandle(context);
        assertTwinDrop(context);
        //should see additional two containers
        assertRehanldeAnother2ContainersByPDSLift(context);


      }

      // Twin lift from FORM_IDLE with 331A05.A FWD and 331A06.A AFT. The list must have count 4
      // and type TWIN and name TEST0000006 to TEST0000009, the two containers prepareMoves put in
      // each of those slots.
      private void assertRehanldeAnother2ContainersByPDSLift(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_IDLE' " +
          "MSID='8'>" +
          "  <che CHID='720' action='L' SPOS='T'>" +
          "    <position PPOS='331A05.A'  JPOS='FWD' />" +
          "    <position PPOS='331A06.A'  JPOS='AFT' />" +
          "  </che>" +
          "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

        inputMsg = "<message type='2609' " +
          " MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>";

        assertMessageRequestResponseXPath(inputMsg, "//option-list[@count='4']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "//option-list[@type='TWIN']", inContext);

        assertMessageRequestResponseXPath(inputMsg,
                                          "//container[@EQID='TEST0000006']",
                                          inContext);
        assertMessageRequestResponseXPath(inputMsg,
                                          "//container[@EQID='TEST0000007']",
                                          inContext);
        assertMessageRequestResponseXPath(inputMsg,
                                          "//container[@EQID='TEST0000008']",
                                          inContext);

        assertMessageRequestResponseXPath(inputMsg,
                                          "//container[@EQID='TEST0000009']",
                                          inContext);

      }

    };
    template.initAndExecute();
  }


  @Test
  public void testRehandleSingleConfirmContainerWorkFlow() {
    // Sets the same JVM-wide CONTAINER_LIST_SIZE value of 4 before building the template.
    System.setProperty("com.talbero.ecn4.xmlrdt.CONTAINER_LIST_SIZE", "4");
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        //validate 2 Containers with  2 in UNKNOWN move set
        prepareBadInventory(context);
        assertLogin(context, _cheNaturalKey);
        assertBecomeAvailable(context, _cheNaturalKey);
        // The single lift at 331A05.A lists TEST0000006 and TEST0000007. TEST0000006 is confirmed
        // at CTR and dropped at 305A16.A. A lift at 331A01.A, where neither preparation helper
        // places a container, then yields an empty UNKNOWN list.
        assertRehanldeSingleContainerByPDSLift(context);
        assertSingleConfirmRehandle(context);
        assertSingleDrop(context);
        assertRehandleContainerByPDSLiftEmptySlot(context);
      }
    };

    template.initAndExecute();
  }

  @Test
  public void testTwinThenSingleRehandleConfirmContainerWorkFlow() {
    // Twin rehandle from the same inventory as the single test, followed by a single lift at
    // 331A05.A. After the twin drop, that list must still offer TEST0000006 and TEST0000007.
    System.setProperty("com.talbero.ecn4.xmlrdt.CONTAINER_LIST_SIZE", "4");
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        prepareBadInventory(context);
        assertLogin(context, _cheNaturalKey);
        assertBecomeAvailable(context, _cheNaturalKey);
        assertRehandleByPDSLift(context);
        assertConfirmTwinRehandle(context);
        assertTwinDrop(context);
        //should see additional single container
        assertRehanldeSingleContainerByPDSLift(context);
      }
    };

    template.initAndExecute();
  }

  /**
   * Shared confirm for the option-list tests: TEST0000002 FWD and TEST0000003 AFT must give
   * FORM_REHANDLE, with CHE 720 at job step IDLE and status REHANDLING.
   */
  private void assertConfirmTwinRehandle(IEcn4Context inContext) throws Exception {
    String inputMsg = "<message type='2631' " +
      "formId='FORM_CONFIRM_CONTAINER' " +
      "MSID='7'>" +
      "  <che CHID='720'>" +
      "    <container EQID='TEST0000002' JPOS='FWD'/>" +
      "    <container EQID='TEST0000003' JPOS='AFT' />" +
      "  </che>" +
      "</message>";

    assertMessageRequestResponseXPath(inputMsg,
                                      "/message[@formId='FORM_REHANDLE']",
                                      inContext);
    // the CHE is now idle in rehandling state
    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"),
                                                           inContext);
    assertNotNull(che);
    assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
    assertEquals(CheStatus.REHANDLING, che.getCheECState().getCheStatusEnum());

  }


  /**
   * Single confirm of TEST0000006 at JPOS CTR; the expected form and CHE state match the twin
   * confirm.
   */
  private void assertSingleConfirmRehandle(IEcn4Context inContext) throws Exception {
    String inputMsg = "<message type='2631' " +
      "formId='FORM_CONFIRM_CONTAINER' " +
      "MSID='7'>" +
      "  <che CHID='720'>" +
      "    <container EQID='TEST0000006' JPOS='" +
      "CTR" +
      "'/>" +
      "  </che>" +
      "</message>";

    assertMessageRequestResponseXPath(inputMsg,
                                      "/message[@formId='FORM_REHANDLE']",
                                      inContext);
    // the CHE is now idle in rehandling state
    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"),
                                                           inContext);
    assertNotNull(che);
    assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
    assertEquals(CheStatus.REHANDLING, che.getCheECState().getCheStatusEnum());

  }

  /**
   * Twin drop with action 'Set' and SPOS '2', FWD at 305A16.A and AFT at 303A16.A, ending on
   * FORM_IDLE.
   */
  private void assertTwinDrop(IEcn4Context inContext) throws Exception {
    String inputMsg = "<message type='2630' MSID='8'>" +
      "  <che CHID='720' action='Set' SPOS='" + "2" +
      "'>" +
      "    <position PPOS='305A16.A' JPOS='FWD' />" +
      "    <position PPOS='303A16.A' JPOS='AFT' />" +
      "  </che>" +
      "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
  }

  /**
   * Single drop with action 'Set' at 305A16.A, JPOS CTR, ending on FORM_IDLE.
   */
  private void assertSingleDrop(IEcn4Context inContext) throws Exception {
    String inputMsg = "<message type='2630' MSID='8'>" +
      "  <che CHID='720' action='Set' SPOS='" + "2" +
      "'>" +
      "    <position PPOS='305A16.A' JPOS='CTR' />" +
      "  </che>" +
      "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
  }

  /**
   * Twin lift from FORM_IDLE with 331A04.A FWD and 331A03.A AFT. Both preparation helpers put
   * TEST0000002 and TEST0000004 in the first slot and TEST0000003 and TEST0000005 in the second.
   * The list therefore has count 4, type TWIN, and each of the four ids, each checked by its own
   * read-back.
   */
  private void assertRehandleByPDSLift(IEcn4Context inContext) throws Exception {
    String inputMsg = "<message type='2630' formId='FORM_IDLE' " +
      "MSID='8'>" +
      "  <che CHID='720' action='L' SPOS='T'>" +
      "    <position PPOS='331A04.A'  JPOS='FWD' />" +
      "    <position PPOS='331A03.A'  JPOS='AFT' />" +
      "  </che>" +
      "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

    inputMsg = "<message type='2609' " +
      " MSID='8'>" +
      "  <che CHID='720'/>" +
      "</message>";

    assertMessageRequestResponseXPath(inputMsg, "//option-list[@count='4']", inContext);
    assertMessageRequestResponseXPath(inputMsg, "//option-list[@type='TWIN']", inContext);

    assertMessageRequestResponseXPath(inputMsg,
                                      "//container[@EQID='TEST0000002']",
                                      inContext);
    assertMessageRequestResponseXPath(inputMsg,
                                      "//container[@EQID='TEST0000003']",
                                      inContext);
    assertMessageRequestResponseXPath(inputMsg,
                                      "//container[@EQID='TEST0000004']",
                                      inContext);
    assertMessageRequestResponseXPath(inputMsg,
                                      "//container[@EQID='TEST0000005']",
                                      inContext);

  }

  /**
   * Asserting login: the reply must be FORM_UNAVAILABLE, with the CHE id taken from the natural
   * key's value. The context-first parameter order tells these apart from the template-local login
   * helpers.
   */
  private void assertLogin(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
    String inputMsg = "<message type='2632' formId='FORM_LOGIN' " +
      "MSID='8'>" +
      "  <che CHID='" + inCheNaturalKey.value() + "'>" +
      "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
      "      <pool name='UNASSIGNED'/>" +
      "    </user>" +
      "  </che>" +
      "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);

  }

  /**
   * Asserting availability: the reply must be FORM_IDLE.
   */
  private void assertBecomeAvailable(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
    String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' " +
      "MSID='8'>" +
      "  <che CHID='" + inCheNaturalKey.value() + "'>" +
      "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
      "  </che>" +
      "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
  }


  /**
   * Places TEST0000002 and TEST0000004 at 331A04.A and TEST0000003 and TEST0000005 at 331A03.A. It
   * then creates TEST0000006 and TEST0000007 with keys 9986 and 9987 and puts both at 331A05.A.
   * Each created container starts with the TIP string and is moved by updateContainerPosition.
   * Nothing is placed at 331A06.A or 331A01.A.
   */
  private void prepareBadInventory(@NotNull IEcn4Context inContext) {
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A04.A", inContext);
    this.assertContainerPlan(_containerNaturalKey2, false, inContext);
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "331A03.A", inContext);
    this.assertContainerPlan(_containerNaturalKey3, false, inContext);

    WorkFlowTestUtil.createNewContainer(inContext, 9998L, _containerNaturalKey4, "TIP");
    WorkFlowTestUtil.createNewContainer(inContext, 9999L, _containerNaturalKey5, "TIP");
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "331A04.A", inContext);
    this.assertContainerPlan(_containerNaturalKey4, false, inContext);
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "331A03.A", inContext);
    this.assertContainerPlan(_containerNaturalKey5, false, inContext);

    WorkFlowTestUtil.createNewContainer(inContext, 9986L, _containerNaturalKey6, "TIP");
    WorkFlowTestUtil.createNewContainer(inContext, 9987L, _containerNaturalKey7, "TIP");
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey6, "331A05.A", inContext);
    this.assertContainerPlan(_containerNaturalKey6, false, inContext);
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey7, "331A05.A", inContext);
    this.assertContainerPlan(_containerNaturalKey7, false, inContext);
  }

  /**
   * Same first four containers as prepareBadInventory. It then creates TEST0000006 to TEST0000009
   * with keys 9986 to 9989 and puts 6 and 8 at 331A05.A and 7 and 9 at 331A06.A, two per slot for
   * the second twin lift.
   */
  private void prepareMoves(@NotNull IEcn4Context inContext) {
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A04.A", inContext);
    this.assertContainerPlan(_containerNaturalKey2, false, inContext);
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "331A03.A", inContext);
    this.assertContainerPlan(_containerNaturalKey3, false, inContext);

    WorkFlowTestUtil.createNewContainer(inContext, 9998L, _containerNaturalKey4, "TIP");
    WorkFlowTestUtil.createNewContainer(inContext, 9999L, _containerNaturalKey5, "TIP");
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "331A04.A", inContext);
    this.assertContainerPlan(_containerNaturalKey4, false, inContext);
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "331A03.A", inContext);
    this.assertContainerPlan(_containerNaturalKey5, false, inContext);

    WorkFlowTestUtil.createNewContainer(inContext, 9986L, _containerNaturalKey6, "TIP");
    WorkFlowTestUtil.createNewContainer(inContext, 9987L, _containerNaturalKey7, "TIP");
    WorkFlowTestUtil.createNewContainer(inContext, 9988L, _containerNaturalKey8, "TIP");
    WorkFlowTestUtil.createNewContainer(inContext, 9989L, _containerNaturalKey9, "TIP");
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey6, "331A05.A", inContext);
    this.assertContainerPlan(_containerNaturalKey6, false, inContext);
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey7, "331A06.A", inContext);
    this.assertContainerPlan(_containerNaturalKey7, false, inContext);
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey8, "331A05.A", inContext);
    this.assertContainerPlan(_containerNaturalKey8, false, inContext);
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey9, "331A06.A", inContext);
    this.assertContainerPlan(_containerNaturalKey9, false, inContext);
  }

  /**
   * Single lift without SPOS at 331A05.A, JPOS FWD. The list must have count 2 and type UNKNOWN
   * and name TEST0000006 and TEST0000007, the two containers placed in that slot.
   */
  private void assertRehanldeSingleContainerByPDSLift(IEcn4Context inContext) throws Exception {
    String inputMsg = "<message type='2630' formId='FORM_IDLE' " +
      "MSID='8'>" +
      "  <che CHID='720' action='L' >" +
      "    <position PPOS='331A05.A'  JPOS='FWD' />" +
      "  </che>" +
      "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

    inputMsg = "<message type='2609' " +
      " MSID='8'>" +
      "  <che CHID='720'/>" +
      "</message>";

    assertMessageRequestResponseXPath(inputMsg, "//option-list[@count='2']", inContext);
    assertMessageRequestResponseXPath(inputMsg, "//option-list[@type='UNKNOWN']", inContext);

    assertMessageRequestResponseXPath(inputMsg,
                                      "//container[@EQID='TEST0000006']",
                                      inContext);
    assertMessageRequestResponseXPath(inputMsg,
                                      "//container[@EQID='TEST0000007']",
                                      inContext);

  }

  /**
   * Lift at 331A01.A, where neither preparation helper places a container, must still answer
   * FORM_CONFIRM_CONTAINER, with a list of count 0 and type UNKNOWN.
   */
  private void assertRehandleContainerByPDSLiftEmptySlot(IEcn4Context inContext) throws Exception {
    String inputMsg = "<message type='2630' formId='FORM_IDLE' " +
      "MSID='8'>" +
      "  <che CHID='720' action='L' >" +
      "    <position PPOS='" + "331A01.A" + "'  JPOS='CTR' />" +
      "  </che>" +
      "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

    inputMsg = "<message type='2609' " +
      " MSID='8'>" +
      "  <che CHID='720'/>" +
      "</message>";

    assertMessageRequestResponseXPath(inputMsg, "//option-list[@count='0']", inContext);
    assertMessageRequestResponseXPath(inputMsg, "//option-list[@type='UNKNOWN']", inContext);


  }
}
