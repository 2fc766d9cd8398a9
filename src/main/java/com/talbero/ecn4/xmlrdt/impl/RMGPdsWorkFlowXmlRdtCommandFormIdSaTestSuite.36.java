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
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import java.util.Collections;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Tests the RMG PDS work flow through the XML RDT command forms: login,
 * availability, job list, lift and drop of a container.
 */
@Test(groups = {"xmlrdt"})
public class RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite
        extends AbstractXmlRdtCommandFormIdTest {

    // Runs the RMG PDS flow with PDS_TRT enabled, lifting a container out of tier C and dropping
    // it in 303A16.
    @Test
	public void testRMGPdsNoTierPDSTRTYES() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepareData(context);
				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				assertPdsLiftContainer(context);
				assertDropContainer(context);
			}

			private void assertLogin(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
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
				// Only the form id of the response is checked; outputMsg records the expected full
				// reply but is not compared.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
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
				// Becoming available moves the CHE from FORM_UNAVAILABLE to FORM_IDLE; only that
				// form id is asserted.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
			}

			private void assertJobList(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='TEST0000001' size='1'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//joblist[@totalCnt='3']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				// After the job list is fetched the CHE must still be idle and working, since no
				// job has been lifted yet.
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='L' SPOS='2'>" +
						"    <position PPOS='331A04' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				// The lift sends only the base slot 331A04 with SPOS='2'; the later checks expect
				// the work to resolve to slot 331A04.C with destination 303A16.A.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='331A04.C']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='303A16.A']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
						WorkInstruction.class,
						WORK_INSTRUCTION_KEY_HOLDER_1.getKey(),
						inContext);
				TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                // Lifting under PDS must mark the work execution as dispatched in its EC state.
                TestCase.assertTrue(workExecution.getEcStateDispatch());
            }

			private void assertDropContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='303A16' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(container);
				// Before the drop the container is still recorded at its source slot, so the slot
				// change checked after the drop comes from the drop message itself.
				TestCase.assertEquals("331A04.C", container.getLocSlot());
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//joblist[@totalCnt='2']", inContext);
				TestCase.assertEquals("303A16.A", container.getLocSlot());
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				// Dropping the container finishes the job step and returns the CHE to IDLE.
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}

			private void prepareData(IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);
				// Puts CHE 720 into the UNASSIGNED pool so the login response lists that pool's
				// points of work.
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				// The dispatch mode is stored as the enum ordinal cast to long, so reordering
				// PowDispatchMode constants would change the stored value.
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);
				DomainModelTestUtil.createNewCheZone(inContext);
				// Sets the shared PDS_TRT parameter to "1" under ECPRM1, which turns on the PDS
				// behaviour the lift step checks through the dispatch flag on the work execution.
				DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.PDS_TRT.getLiteral(), "1");
				// Container 3 sits in tier A under the two containers being moved, so the lift has
				// a container left beneath it in the stack.
				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "331A04.A", inContext);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_3, inContext);
                TestCase.assertNotNull(container);
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "331A04.B", WORK_INSTRUCTION_KEY_HOLDER_2, "303A10.A", inContext);
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_2, 'D', inContext);
				// Container 1 is prepared last, in tier C on top of container 2 in tier B, and
				// goes to 303A16.A; the job list request names TEST0000001 as its starting
				// container.
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.C", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
			}
		};
		template.initAndExecute();
	}

    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");
    // These keys must match the work instructions created by prepareMove, because the lift
    // assertion reads work instruction 1 back by this key.
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 =
            WorkInstructionKeyHolder.get(-1599022048);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 =
            WorkInstructionKeyHolder.get(-203975136);

	// Sends a truck availability request with a chassis attached (TRAL='Y') and only checks that
	// some reply comes back.
	private void becomeAvailableTruckEquipmentChassisAttached(@NotNull String inEqid, @NotNull IEcn4Context inContext) {
		String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
				"  <che CHID='" + inEqid + "' TRAL='Y'>" +
				"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
				"      <pool name='UNASSIGNED'/>" +
				"    </user>" +
				"  </che>" +
				"</message>";
		Document outputMessage = sendRequest(inputMsg, inContext);
		assertNotNull(outputMessage);
	}
}
