package com.talbero.ecn4.xmlrdt.impl;

import com.google.common.collect.Lists;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.CheZoneBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class LocalXdStandardMessageStreamProviderSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	/**
	 * The key is fixed so the work instruction can be looked up directly in the test data loaded
	 * by the default configuration.
	 */
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);



	/**
	 * Runs the job list and dispatch workflow for one container across all move kinds.
	 */
	@Test
	public void testStradAllMovesJobListWorkFlow() {
		// Sets the swap-check scheduled interval to zero before the cache template starts, because
		// the value has to be in place when the bootstrap reads it. The property is JVM-wide and
		// is not restored afterwards, so later tests in the same JVM also see it.
		System.setProperty("com.talbero.ecn4.gc.CHECK_SWAPPING_SCHEDULED_EXECUTION_INTERVAL","0");
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

				IEcn4Context context = inBootstrap.getContext();

				prepareData(context);

				WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
				TestCase.assertNotNull(wi1);
				// Clears the definite-move flag so the destination slot counts as negotiable. The
				// refine assertions depend on this to receive a slot from the Bento stub instead
				// of the planned one.
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.IS_DEFINITE_MOVE, false), context);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
				TestCase.assertNotNull(container);
				ContainerPosition position = container.getContainerPosition();
				TestCase.assertNotNull(position);
				DomainModelTestUtil.update(position, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'Y'), context);

				// Maps keys "1" to "5" to the yard slots the stubbed Bento responder will return.
				// The dispatch assertions depend on these slots: refine and discharge scenarios
				// expect 303A10.A (key "2"), and the ECPC scenario expects 303A11.A (key "4").
				// Changing a slot here requires changing the matching assertion.
				Map<String, ArrayList<String>> positionMap = new HashMap<String, ArrayList<String>>();
				positionMap.put("2", Lists.newArrayList("303A10.A"));
				positionMap.put("4", Lists.newArrayList("303A11.A"));
				positionMap.put("3", Lists.newArrayList("303A12.A"));
				positionMap.put("1", Lists.newArrayList("303A13.A"));
				positionMap.put("5", Lists.newArrayList("303A14.A"));
				setBentoResponseMessagePosition(inBootstrap, positionMap);

				assertLogin(context, "720");
				assertBecomeAvailable(context, "720");

                //DLVR, Y -> T

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "298A04.B", context);
                // The comment above shows the move kind followed by the from and to location
                // types, which the next two updates apply to the position and the work
                // instruction.
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name()), context);
                DomainModelTestUtil.update(position, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'Y'), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'T'), context);

				assertJobList(context);
				assertNoXDRequestDispatchJob(context);
				assertCancel(context);

                //YARD, Y -> Y

    			WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "301A16.B", context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), context);
                DomainModelTestUtil.update(position, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'Y'), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'Y'), context);

				assertJobList(context);
				assertRefineDispatchJob(context);
				assertCancel(context);

                //RECV, T -> Y

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "301A16.B", context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.name()), context);
                DomainModelTestUtil.update(position, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'T'), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'Y'), context);

				assertJobList(context);
				assertRefineDispatchJob(context);
				assertCancel(context);

                //LOAD, Y -> V

    			WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "298A04.B", context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.LOAD.name()), context);
                DomainModelTestUtil.update(position, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'Y'), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'V'), context);

				assertJobList(context);
				// For a load, no refined slot is requested. The dispatch shows the pool position
				// UNASSIGNED-0, and the work instruction keeps its planned slot 298A04.B.
				assertNoXDRequestLoadDispatchJob(context);
				assertCancel(context);

                //DSCH, V -> Y

    			WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "301A16.B", context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DSCH.name()), context);
                DomainModelTestUtil.update(position, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'V'), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'Y'), context);

				assertJobList(context);
				// The move stage is set directly on the work instruction fetched at the start, not
				// through the domain update helper. This works only because wi1 still refers to
				// the live object in the context. Discharge needs CARRY_READY before dispatch so
				// that a refined yard slot is offered.
				wi1.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.CARRY_READY, true);
				assertDischargeRefineDispatchJob(context);
				assertCancel(context);

				//RLOD, Y -> R

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "298A04.B", context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), context);
				DomainModelTestUtil.update(position, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'Y'), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), context);
				// Resets the stage to PLANNED because the discharge scenario left the work
				// instruction at CARRY_READY. Without this reset, the rail load scenario would
				// start from a carry stage.
				wi1.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, true);
				assertJobList(context);
				assertNoXDRequestDispatchJob(context);
				assertCancel(context);

				//RDSC, R -> Y

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "301A16.B", context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), context);
				DomainModelTestUtil.update(position, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'R'), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'Y'), context);
				// The rail discharge scenario needs CARRY_READY, matching the vessel discharge
				// scenario, before a refined slot is expected.
				wi1.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.CARRY_READY, true);
				assertJobList(context);
				assertRefineRailDischDispatchJob(context);
				assertCancel(context);

                //SHFT, Y -> Y

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "301A16.B", context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.SHFT.name()), context);
                DomainModelTestUtil.update(position, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'Y'), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'Y'), context);
				// Resets to PLANNED again after the rail discharge scenario left the stage at
				// CARRY_READY.
				wi1.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, true);
				assertJobList(context);
				assertRefineDispatchJob(context);
				assertCancel(context);

                //YARD move to ECPC

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "ECPC", context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), context);
				assertJobList(context);
				assertDeckOnDispatchRequestDispatchJob(context);
				assertCancel(context);

			}


			// Requests the idle-to-job-list transition for CHE 720, filtered to the test
			// container. Every dispatch assertion needs this to be the current form first.
			private void assertJobList(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
								  "  <che CHID='720'>" +
								  "    <joblist fromEQID='TEST0000001' size='1'/>" +
								  "  </che>" +
								  "</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
			}

			// The ECPC destination is expected to show the container's current slot along with
			// 303A11.A from the stubbed positions.
			private void assertDeckOnDispatchRequestDispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
												 "  <che CHID='720'/>" +
												 "</message>", "//position[@PPOS='303A16.A']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
												 "  <che CHID='720'/>" +
												 "</message>", "//position[@PPOS='303A11.A']", inContext);
			}


			// Besides checking the messages, this re-reads the work instruction from the context
			// to confirm the dispatch did not replace the planned slot.
			private void assertNoXDRequestLoadDispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
								  "  <che CHID='720' action='A'>" +
								  "    <container EQID='TEST0000001'/>" +
								  "  </che>" +
								  "</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
												 "  <che CHID='720'/>" +
												 "</message>", "//position[@PPOS='303A16.A']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
												 "  <che CHID='720'/>" +
												 "</message>", "//position[@PPOS='UNASSIGNED-0']", inContext);
				WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(wi1);
				TestCase.assertEquals("298A04.B", wi1.getLocSlot());
			}


			// A non-refined dispatch must echo the planned slot 298A04.B back, not a stubbed
			// position.
			private void assertNoXDRequestDispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
												 "  <che CHID='720'/>" +
												 "</message>", "//position[@PPOS='303A16.A']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
												 "  <che CHID='720'/>" +
												 "</message>", "//position[@PPOS='298A04.B']", inContext);
			}

			private void assertDischargeRefineDispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
								  "  <che CHID='720' action='A'>" +
								  "    <container EQID='TEST0000001'/>" +
								  "  </che>" +
								  "</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
												 "  <che CHID='720'/>" +
												 "</message>", "//position[@PPOS='303A10.A']", inContext);
			}

			// A refined dispatch shows the current slot and also 303A10.A, the first stubbed
			// position.
			private void assertRefineDispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
								  "  <che CHID='720' action='A'>" +
								  "    <container EQID='TEST0000001'/>" +
								  "  </che>" +
								  "</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
												 "  <che CHID='720'/>" +
												 "</message>", "//position[@PPOS='303A16.A']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
												 "  <che CHID='720'/>" +
												 "</message>", "//position[@PPOS='303A10.A']", inContext);
			}

			private void assertRefineRailDischDispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
												 "  <che CHID='720'/>" +
												 "</message>", "//position[@PPOS='303A16.A']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
												 "  <che CHID='720'/>" +
												 "</message>", "//position[@PPOS='303A10.A']", inContext);
			}

			// Action X cancels the dispatch and must return to the job list form.
			private void assertCancel(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' MSID='8'>" +
								  "  <che CHID='720' action='X'/>" +
								  "</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				// Waits two seconds after each cancel so the next scenario's move preparation does
				// not overlap work that the cancel may still be processing. If this wait is
				// shortened, the following job list request can see leftover state from the
				// previous scenario.
				TimeUnit.MILLISECONDS.sleep(2000);
			}


			// Puts CHE 720 in the UNASSIGNED pool, sets the UNASSIGNED point of work to manual
			// dispatch, and gives the CHE a zone covering rows 301 to 304 and columns 15 to 18 for
			// both selection and ordering. The container's slot 303A16.A lies inside that zone.
			private void prepareData(IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				// Stores the dispatch mode as the enum ordinal widened to long. Reordering
				// PowDispatchMode constants would therefore change the stored value.
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long)PowDispatchMode.MANUAL.ordinal()), inContext);

				Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
				values.put(CheZoneBizMetafield.CHE_ID, che.getCheId());
				values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 301L);
				values.put(CheZoneBizMetafield.SEL_LAST_ROW, 304L);
				values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, 15L);
				values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 18L);
				values.put(CheZoneBizMetafield.ORD_FIRST_ROW, 301L);
				values.put(CheZoneBizMetafield.ORD_LAST_ROW, 304L);
				values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, 15L);
				values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 18L);
				DomainModelTestUtil.createNewCheZone(values, inContext);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
				ContainerPosition position = container.getContainerPosition();
				TestCase.assertNotNull(position);
				DomainModelTestUtil.update(position, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'Y'), inContext);
				// Assigns prioritization 'D' to the work instruction. The job list request relies
				// on this value.
				WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
			}

		};
		// Runs the execute body once the bootstrap is initialized. Failures inside execute
		// propagate as the test failure.
		template.initAndExecute();
	}
}
