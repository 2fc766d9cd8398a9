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
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import java.util.Collections;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * TestNG suite that drives one RMG CHE through a full RDT conversation using XML request/response
 * pairs, checking each reply before the next message is sent.
 */
@Test(groups = "xmlrdt")
public class RefIDWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048l);
	
	/**
	 * Disabled, so TestNG never runs it; the "notATest" prefix says the same. Re-enable by
	 * removing enabled = false.
	 */
	@Test(enabled = false)
	public void notATestRMGDoCancelLiftedContainer() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// Data must be prepared before prepareRMG and before any message, because the
				// login reply already lists the pool's points of work and their Manual mode.
				prepareData(context);
				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
				
				// The steps depend on each other's server-side state and must stay in this order:
				// login, available, job list, dispatch, lift, cancel.
				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				assertDispatchJob(context);
				assertLiftContainer(context);
				assertCancelLift(context);
			}
			
			private void assertLogin(IEcn4Context inContext) throws Exception {
				// Login with AVAL='L' leaves the CHE unavailable, so the expected form is
				// FORM_UNAVAILABLE with status Unavail.
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>"+
								  "  <che CHID='720'>"+
								  "    <user AVAL='L' PGRM='CHE' LOGN='1234'>"+
								  "      <pool name='UNASSIGNED'/>"+
								  "    </user>"+
								  "  </che>"+
								  "</message>";
				
				// Expected reply lists six points of work; K31 appears only as APOW, not in the
				// list.
				String outputMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>"+
								   "  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Unavail' locale='en_US' userID='1234'>"+
								   "    <pool name='UNASSIGNED'>"+
								   "      <list count='6' type='pow'>"+
								   "        <pow name='K32' mode='Manual'/>"+
								   "        <pow name='K33' mode='Manual'/>"+
								   "        <pow name='K34' mode='Manual'/>"+
								   "        <pow name='K35' mode='Manual'/>"+
								   "        <pow name='K36' mode='Manual'/>"+
								   "        <pow name='UNASSIGNED' mode='Manual'/>"+
								   "      </list>"+
								   "    </pool>"+
								   "    <displayMsg msgID='0'>No Error</displayMsg>"+
								   "  </che>"+
								   "</message>";
				
				assertMessageRequestResponse(inContext, inputMsg, outputMsg);
				
				// Type 2609 re-queries current CHE state; it must return the same form as the
				// command reply, proving the state was persisted and not just echoed.
				String inputQMsg = "<message type='2609'  MSID='8'>"+
								   "  <che CHID='720'/>"+
								   "</message>";
				
				String queryMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>"+
								  "  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Unavail' locale='en_US' userID='1234'>"+
								  "    <pool name='UNASSIGNED'>"+
								  "      <list count='6' type='pow'>"+
								  "        <pow name='K32' mode='Manual'/>"+
								  "        <pow name='K33' mode='Manual'/>"+
								  "        <pow name='K34' mode='Manual'/>"+
								  "        <pow name='K35' mode='Manual'/>"+
								  "        <pow name='K36' mode='Manual'/>"+
								  "        <pow name='UNASSIGNED' mode='Manual'/>"+
								  "      </list>"+
								  "    </pool>"+
								  "    <displayMsg msgID='0'>No Error</displayMsg>"+
								  "  </che>"+
								  "</message>";
				
				assertMessageRequestResponse(inContext, inputQMsg, queryMsg);
			}
			
			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				// AVAL='A' moves the CHE from Unavail to Working and the form from
				// FORM_UNAVAILABLE to FORM_IDLE.
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>"+
								  "  <che CHID='720'>"+
								  "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>"+
								  "  </che>"+
								  "</message>";
				
				String outputMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>"+
				                   "  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Working'  locale='en_US' userID='1234'>"+
				                   "    <pool name='UNASSIGNED'>"+
				                   "      <list count='6' type='pow'>"+
				                   "        <pow name='K32' mode='Manual'/>"+
				                   "        <pow name='K33' mode='Manual'/>"+
				                   "        <pow name='K34' mode='Manual'/>"+
				                   "        <pow name='K35' mode='Manual'/>"+
				                   "        <pow name='K36' mode='Manual'/>"+
				                   "        <pow name='UNASSIGNED' mode='Manual'/>"+
				                   "      </list>"+
				                   "    </pool>"+
				                   "    <displayMsg msgID='0'>No Error</displayMsg>"+
				                   "  </che>"+
				                   "</message>";
				
				assertMessageRequestResponse(inContext, inputMsg, outputMsg);
				
				String inputQMsg = "<message type='2609'  MSID='8'>"+
				                   "  <che CHID='720'/>"+
				                   "</message>";

				String queryMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>"+
				                  "  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Working'  locale='en_US' userID='1234'>"+
				                  "    <pool name='UNASSIGNED'>"+
				                  "      <list count='6' type='pow'>"+
				                  "        <pow name='K32' mode='Manual'/>"+
				                  "        <pow name='K33' mode='Manual'/>"+
				                  "        <pow name='K34' mode='Manual'/>"+
				                  "        <pow name='K35' mode='Manual'/>"+
				                  "        <pow name='K36' mode='Manual'/>"+
				                  "        <pow name='UNASSIGNED' mode='Manual'/>"+
				                  "      </list>"+
				                  "    </pool>"+
				                  "    <displayMsg msgID='0'>No Error</displayMsg>"+
				                  "  </che>"+
				                  "</message>";
				
				assertMessageRequestResponse(inContext, inputQMsg, queryMsg);
			}
			
			private void assertJobList(IEcn4Context inContext) throws Exception {
				// Requests a job list starting from TEST0000001 with size 1; the follow-up queries
				// expect totalCnt='1'.
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>"+
								  "  <che CHID='720'>"+
								  "    <joblist fromEQID='TEST0000001' size='1'/>"+
								  "  </che>"+
								  "</message>";
				
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				
				String inputCImsg = "<message type='2609'  MSID='8'>"+
				                    "  <che CHID='720'/>"+
				                    "</message>";
				
				// A second, identical query message; both are plain 2609 state queries.
				String inputCImsg1 = "<message type='2609'  MSID='8'>"+
			                         "  <che CHID='720'/>"+
			                         "</message>";
				assertMessageRequestResponseXPath(inputCImsg, "//joblist[@totalCnt='1']", inContext);
				assertMessageRequestResponseXPath(inputCImsg, "//container[@EQID='TEST0000001']", inContext);
				// Both positions come from prepareMove: 331A04.A is the source and 303A16.A the
				// destination.
				assertMessageRequestResponseXPath(inputCImsg1, "//position[@PPOS='331A04.A']", inContext);
				assertMessageRequestResponseXPath(inputCImsg1, "//position[@PPOS='303A16.A']", inContext);
				
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				// Fetching the job list must not start a job: the job step stays IDLE while the
				// CHE is WORKING.
				TestCase.assertEquals(JobStepStatus.IDLE,  ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}
			
			private void assertDispatchJob(IEcn4Context inContext) throws Exception {
				// Action 'A' accepts the listed container, which should move the form to
				// FORM_DISPATCH with one work item.
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>"+
						          "  <che CHID='720' action='A'>"+
						          "    <container EQID='TEST0000001'/>"+
						          "  </che>"+
						          "</message>";
				
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				
				String inputCImsg = "<message type='2609'  MSID='8'>"+
						            "  <che CHID='720'/>"+
						            "</message>";
				
				assertMessageRequestResponseXPath(inputCImsg, "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath(inputCImsg, "//container[@EQID='TEST0000001']", inContext);
			}
			
			private void assertLiftContainer(IEcn4Context inContext) throws Exception {
				// Action 'L' lifts at the move's source position 331A04.A; it must match the
				// position set in prepareData.
				String inputMsg = "<message type='2635' MSID='8'>"+
			                      "  <che CHID='720' action='L' SPOS='2'>"+
			                      "    <position PPOS='331A04.A' JPOS='CTR' />"+
			                      "  </che>"+
			                      "</message>";
				
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				
				String inputCImsg = "<message type='2609'  MSID='8'>"+
				                    "  <che CHID='720'/>"+
				                    "</message>";
				assertMessageRequestResponseXPath(inputCImsg, "//container[@EQID='TEST0000001']", inContext);
				
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
			}
			
			private void assertCancelLift(IEcn4Context inContext) throws Exception {
				// Action 'X' on FORM_DISPATCH_LIFTED cancels the lift, and the CHE is expected to
				// return to FORM_IDLE.
				String inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>"+
						          "  <che CHID='720' action='X' />  "+
						          "  </message>";
				
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
			}
			
			private void prepareData(IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);
				// Puts the CHE in the UNASSIGNED pool, which is the pool named in the login
				// message and expected replies.
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL,  pool.getKey()), inContext);
				
				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				// The dispatch mode is stored as a long built from the enum ordinal, so reordering
				// PowDispatchMode constants would silently change what this writes.
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);
				
				// A CHE zone is needed before moves are prepared.
				DomainModelTestUtil.createNewCheZone(inContext);
				
				// Creates the move for TEST0000001 from 331A04.A to 303A16.A under the fixed work
				// instruction key; the job list and lift steps assert on exactly these positions.
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext); 

				// Prioritization 'D' is set after the move exists, since it is applied to that
				// work instruction's key.
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, (char) 'D', inContext);
			}
		};
		// Bootstraps the cache for TestConfiguration.DEFAULT and runs execute on it.
		template.initAndExecute();
	}
}
