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
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt"})
public class GeodeticPdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
	private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);

	@Test
	public void testRMGGeodeticJobListVesselLoadCarryCompleteWorkFlow() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context _context = inBootstrap.getContext();
				prepareData(_context);
				// The che must already hold the UNASSIGNED pool from prepareData before it is set
				// up as an RMG.
				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), _context);

				// Geodetic setup runs after the RMG setup and before login, so the che is
				// configured before any message arrives.
				prepareGeodeticData(_context);

				// The steps depend on each other's state: login, available, job list, dispatch,
				// lift, then drop; reordering them breaks the form checks.
				assertLogin(_context);
				assertBecomeAvailable(_context);
				assertJobList(_context);
				assertDispatchJob(_context);

				assertGeodeticLiftContainer(_context);
				assertDropContainer(_context);
			}

			private void assertLogin(IEcn4Context inContext) throws Exception {
				// Logging in with pool UNASSIGNED matches the pool given to the che in
				// prepareData.
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
								  "  <che CHID='720'>" +
								  "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
								  "      <pool name='UNASSIGNED'/>" +
								  "    </user>" +
								  "  </che>" +
								  "</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
								  "  <che CHID='720'>" +
								  "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
								  "  </che>" +
								  "</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);

			}

			private void assertJobList(IEcn4Context inContext) throws Exception {
				// size='1' with fromEQID limits the list to the one prepared container.
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
								  "  <che CHID='720'>" +
								  "    <joblist fromEQID='TEST0000001' size='1'/>" +
								  "  </che>" +
								  "</message>";
				// Job list
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				// Refresh request
				inputMsg = "<message type='2609'  MSID='8'>" +
						   "  <che CHID='720'/>" +
						   "</message>";
				// The same refresh message is sent once per XPath, and each send must return the
				// full state.
				assertMessageRequestResponseXPath(inputMsg, "//joblist[@totalCnt='1']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
				// UNASSIGNED-0 is the che's own position, reported next to the container's slot.
				assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='UNASSIGNED-0']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				// After the job list the che is WORKING but its job step is still IDLE, because no
				// job is dispatched yet.
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			private void assertDispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
								  "  <che CHID='720' action='A'>" +
								  "    <container EQID='TEST0000001'/>" +
								  "  </che>" +
								  "</message>";
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(container);
				// GregorianCalendar months are zero based, so month 3 is April; the out time is
				// two days after the in time, e.g. the 23rd becomes the 25th.
				Calendar calendar = new GregorianCalendar(2008, 3, 23);
				Date yardInTime = calendar.getTime();
				// Both yard times are set on the container before dispatch, so they are in place
				// when the dispatch request is handled.
				Ecn4Util.setValue(container, "_yardInTime", yardInTime);
				calendar.add(Calendar.DAY_OF_MONTH, 2);
				Date yardOutTime = calendar.getTime();
				Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

				// Refresh request
				inputMsg = "<message type='2609'  MSID='8'>" +
						   "  <che CHID='720'/>" +
						   "</message>";
				assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
				// Valid container...
				assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);

				assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='UNASSIGNED-0']", inContext);
			}

			private void assertGeodeticLiftContainer(IEcn4Context inContext) throws Exception {
				// The lift sends geodetic coordinates with an empty PPOS, so the position is taken
				// from geodeticData rather than from a slot name.
				String inputMsg = "<message type='2635' MSID='8'>" +
								  "  <che CHID='720' action='Lift' SPOS='2'>" +
								  "    <position PPOS='' JPOS='CTR'>" +
								  "      <geodeticData  Latitude='128.3342' Longitude='48.1234'" +
								  "        Height='260' Heading='245.5'/>" +
								  "    </position>" +
								  "  </che>" +
								  "</message>";
				// A successful lift moves the form from dispatch to dispatch lifted; the work
				// count stays 1 until the drop.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

				// Refresh request
				inputMsg = "<message type='2609'  MSID='8'>" +
						   "  <che CHID='720'/>" +
						   "</message>";
				assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
				// Valid container...
				assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);

				assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='UNASSIGNED-0']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
			}

			private void assertDropContainer(IEcn4Context inContext) throws Exception {
				// The set reuses JPOS CTR with different coordinates from the lift; PPOS stays
				// empty so the drop is again reported by geodetic data.
				String inputMsg = "<message type='2635' MSID='8'>" +
								  "  <che CHID='720' action='Set'>" +
								  "    <position PPOS='' JPOS='CTR'>" +
								  "      <geodeticData  Latitude='130' Longitude='50' " +
								  "          Height='260' Heading='245.5'/>" +
								  "    </position>" +
								  "  </che>" +
								  "</message>";

				// Before the drop, check that the container is still at its slot

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(container);
				// Checked before the set request so the assertion after the drop compares against
				// a known starting slot.
				TestCase.assertEquals("331A04.A", container.getLocSlot());

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				// Refresh request
				inputMsg = "<message type='2609'  MSID='8'>" +
						   "  <che CHID='720'/>" +
						   "</message>";

				// A total count of 0 shows the one job was consumed by the drop; a second pending
				// job would make this fail.
				assertMessageRequestResponseXPath(inputMsg, "//joblist[@totalCnt='0']", inContext);

				container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(container);
				// The slot stays 331A04.A after the drop because a vessel load ends the carry at
				// carry complete, not at a new yard position.
				TestCase.assertEquals("331A04.A", container.getLocSlot());

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				TestCase.assertNotNull(workExecution);
				// Carry complete is the expected end stage for a carry to a vessel load; the che
				// returns to IDLE so it can take the next job.
				TestCase.assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, workExecution.getMoveStageEnum());

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}

			private void prepareData(IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);
				// The pool key is written to the che so the UNASSIGNED login pool matches its
				// stored pool.
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				// Dispatch mode is stored as the enum ordinal wrapped in a Long, so reordering
				// PowDispatchMode constants would change what this writes.
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);
				DomainModelTestUtil.createNewCheZone(inContext);

				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "05082", inContext);
				// The work instruction is reprioritized with code 'D' before its location is
				// switched to the vessel below, so the move built at slot 331A04.A becomes a
				// vessel load targeting TESTVSL.
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);

				Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
				// Location type 'V' plus move kind LOAD and location id TESTVSL turn the yard move
				// into a vessel load; the final assertion expects CARRY_COMPLETE rather than a
				// completed yard put.
				map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
				map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
				map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
				DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_1, map, inContext);
			}

		};
		// Builds the cache for the default test configuration, then runs execute against it.
		template.initAndExecute();
	}
}
