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
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * The RMG workflow in this suite runs against the cache with XML RDT messages, and a lift found by
 * geodetic position can be turned into a rehandle.
 */
@Test(groups = "xmlrdt")
public class GeodeticPdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);

    /**
     * Drives an RMG through login, availability, job list, dispatch, a geodetic lift of
     * another container and the following drop.
     */
    @Test
    public void testRMGGeodeticRehandleNoWIJobListWorkFlow() {
    	// Each step depends on the CHE state left by the one before it (unavailable, idle, job
    	// list, dispatch, rehandle), so the order of calls must not change.
    	CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepareData(context);
				// prepareGeodeticData must run after prepareData, which puts TEST0000002 at
				// 331A02.A, and before any message is sent, because the lift and drop carry only
				// coordinates.
				prepareGeodeticData(context);
				// Sets up CHE 720 as an RMG; the login reply is expected to report
				// equipType='RMG'.
				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				assertDispatchJob(context);
				assertLiftOtherContainer(context);
				assertDropContainer(context);
			}
    		
    		private void assertLogin(IEcn4Context inContext) throws Exception {
    			String inputMsg =
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
							"</message>";
    			// This full reply is only a reference; the check below matches just the formId
    			// through XPath.
    			String outputMsg =
						"<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
						"  <che CHID='720' equipType='RMG' status='Unavail' locale='en_US' userID='1234'>" +
						"    <pool name='UNASSIGNED'>" +
						"      <list count='6' type='pow'>" +
						"        <pow name='K32' mode='Manual'/>" +
						"        <pow name='K33' mode='Manual'/>" +
						"        <pow name='K34' mode='Manual'/>" +
						"        <pow name='K35' mode='Manual'/>" +
						"        <pow name='K36' mode='Manual'/>" +
						"        <pow name='UNASSIGNED' mode='Manual'/>" +
						"      </list>" +
						"    </pool>" +
						"    <displayMsg msgID='0'>No Error</displayMsg>" +
						"  </che>" +
							"</message>";
				// Logging in with AVAL='L' leaves the CHE unavailable until the next step asks for
				// availability.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
							"</message>";
				String outputMsg =
						"<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
						"  <che CHID='720' equipType='RMG' status='Working' " +
						" locale='en_US' userID='1234'>" +
						"    <pool name='UNASSIGNED'>" +
						"      <list count='6' type='pow'>" +
						"        <pow name='K32' mode='Manual'/>" +
						"        <pow name='K33' mode='Manual'/>" +
						"        <pow name='K34' mode='Manual'/>" +
						"        <pow name='K35' mode='Manual'/>" +
						"        <pow name='K36' mode='Manual'/>" +
						"        <pow name='UNASSIGNED' mode='Manual'/>" +
						"      </list>" +
						"    </pool>" +
						"    <displayMsg msgID='0'>No Error</displayMsg>" +
						"  </che>" +
							"</message>";
				// AVAL='A' moves the CHE from unavailable to working, which the job list request
				// needs.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
			}
			
			private void assertJobList(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='TEST0000001' size='1'/>" +
						"  </che>" +
							"</message>";
				// The request asks for a list starting from TEST0000001 with size 1, and the 2609
				// query that follows confirms exactly one job.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				
				// Message type 2609 re-reads the current CHE state; it is used throughout to check
				// parts of the reply one XPath at a time.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
							"</message>", "//joblist[@totalCnt='1']", inContext);
				
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				
				CheECState ecState = che.getECState();
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}
			
			private void assertDispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
							"</message>";
				// Action 'A' accepts the listed container and should lead to a single work item
				// with pick slot 331A04.A and put slot 303A16.A.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='1']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='331A04.A']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='303A16.A']", inContext);
			}
			
			private void assertLiftOtherContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = 
						"<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='Lift' SPOS='2'>" +
						"    <position PPOS='' JPOS='CTR'>"+
						"      <geodeticData  Latitude='128.3342' Longitude='48.1222' "+
						"          Height='260' Heading='245.5'/>"+
						"    </position>"+
						"  </che>" +
						"</message>";
				// The lift names no container and sends an empty PPOS, so the container has to be
				// found from the latitude, longitude, height and heading; the checks that follow
				// expect TEST0000002 at 331A02.A, which prepareData placed there.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);
				
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
				"</message>", "//work[@count='1']", inContext);
				
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
				"</message>", "//container[@EQID='TEST0000002']", inContext);
				
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
				"</message>", "//position[@PPOS='331A02.A']", inContext);
				
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				
			}
			
			private void assertDropContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = 
						"<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='Set' SPOS='2'>" +
						"    <position PPOS='' JPOS='CTR'>"+
						"      <geodeticData  Latitude='128.3352' Longitude='48.1111' "+
						"          Height='260' Heading='245.5'/>"+
						"    </position>"+
						"  </che>" +
						"</message>";
				// Reads TEST0000002 before the drop so its starting slot can be confirmed as
				// 331A02.A; the same object is checked again afterwards to show that the Set moved
				// it.
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
				TestCase.assertNotNull(container);
				TestCase.assertEquals("331A02.A", container.getLocSlot());
				// Once the rehandled container is set down, the form goes back to FORM_DISPATCH
				// and the original work (TEST0000001 from 331A04.A to 303A16.A) is shown again.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
				"</message>", "//work[@count='1']", inContext);
				
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
				"</message>", "//container[@EQID='TEST0000001']", inContext);
				
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
				"</message>", "//position[@PPOS='331A04.A']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
				"</message>", "//position[@PPOS='303A16.A']", inContext);
				// The drop reports PPOS='' and only geodetic coordinates, so the new slot 303A12.A
				// has to come from the coordinate lookup, not from the message; it differs from
				// the 303A16.A target of the first work instruction.
				TestCase.assertEquals("303A12.A", container.getLocSlot());
			
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// After the rehandle drop the CHE goes back to the pending move of TEST0000001 and
				// is expected to be laden toward the row, not idle.
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());

				
			}

			private void prepareData(IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);
				// Assigns the CHE to the UNASSIGNED pool, which the login message names.
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				// Dispatch mode is stored as the ordinal of PowDispatchMode widened to Long, so
				// reordering that enum changes the value written here.
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);
				DomainModelTestUtil.createNewCheZone(inContext);
				// Plans the only real move: TEST0000001 from 331A04.A to 303A16.A under the first
				// work instruction key; the job list and dispatch checks depend on these exact
				// slots.
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
				// Sets the prioritization value of the first work instruction to 'D' before the
				// job list request is sent.
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
				TestCase.assertNotNull(container);
				Map<MetafieldId, Object> mapC = new HashMap<>();
				mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "331A02.A");
				DomainModelTestUtil.update(container.getContainerPosition(), mapC, inContext);
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				Map<MetafieldId, Object> map = new HashMap<>();
				// Clears both container keys on the second work instruction to 0, so no planned
				// move exists for TEST0000002; the geodetic lift therefore has to be resolved as a
				// rehandle rather than a dispatch of that instruction.
				map.put(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L);
				map.put(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L);
				DomainModelTestUtil.update(workInstruction, map, inContext);
			}
		};
		template.initAndExecute();
	}

}
