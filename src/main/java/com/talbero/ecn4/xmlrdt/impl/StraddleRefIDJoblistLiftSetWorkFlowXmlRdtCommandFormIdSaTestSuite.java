/*
 * Runs end-to-end scenarios in which CHE 720 logs in, becomes available and receives a move,
 * either from the job list or as a pushed job. It then lifts a container and sets it down. Each
 * step sends an XML request and checks an expected formId or other XPath in the reply. Each test
 * method builds an anonymous CacheTemplate over TestConfiguration.DEFAULT whose execute method
 * calls private step helpers in a fixed order on one IEcn4Context, since each step depends on the
 * form and CHE state the previous one left. The outer fields hold the natural keys and work
 * instruction key holders that the setup code and the assertions share. Besides reply XPaths,
 * steps re-read Che, Container and WorkInstruction objects to assert job step status, location
 * slot and move stage.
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
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import java.util.Collections;
import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import java.util.Arrays;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.HashMap;
import java.util.Map;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import org.jdom.Document;
import com.talbero.ecn4.util.Ecn4Util;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;


//------------------------------- Straddle RefID Joblist Lift Set WorkFlow Test -------------------------------//

@Test(groups = {"xmlrdt"})
public class StraddleRefIDJoblistLiftSetWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	// Natural key of the CHE driven by the scenarios. The literal "720" must match the CHID
	// attribute in the request strings and the CheNaturalKey.get("720") lookups in the step
	// helpers. Those lookups repeat the literal instead of reading this field, so changing one
	// without the others makes the domain checks look at a different CHE than the messages
	// address.
	private final CheNaturalKey _cheNaturalKey = CheNaturalKey.get("720");

	// Container that carries the planned move in most scenarios. prepareMove places it at a
	// from-slot such as 331A04.A or 331A04.C and plans it toward 303A16.A or "05082". The job list
	// requests reach it through fromEQID='TEST0000001'.
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");

	// Key holder for the work instruction that prepareMove ties to container 1. The same holder is
	// later used to set prioritization, to update LOC_TYPE, MOVE_KIND and LOC_ID directly, and to
	// fetch the WorkInstruction whose WorkExecution move stage is asserted.
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    // Second container, used where the CHE picks up something other than the first planned move.
    // It either gets a move through prepareMove with key holder 2, or its container position is
    // set to slot 331A02.A by hand in the rehandle scenarios.
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    // Key holder for the second work instruction. In the rehandle scenarios it is fetched without
    // any prepareMove call for it, so the assertNotNull there requires that instruction to exist
    // already in the data of the default configuration; its CONTAINER_GKEY and CONTAINER_PKEY are
    // then overwritten with 0L.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);


	//---------------------------------------- Straddle Move Work --------------------------------------//	

	@Test

	public void testStradRefIDLiftSetJobListWorkFlow(){
		// Job list scenario with dispatch mode MANUAL: the CHE asks for the job list, accepts the
		// job for TEST0000001 with action='A', lifts it by refID and sets it by refID, and the
		// move from 331A04.A to 303A16.A is expected to complete with the CHE back on
		// FORM_JOB_LIST.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

			// Runs the steps in sequence on one context. Each helper's request names the form the
			// previous reply produced, so prepareData must run first, and the order login,
			// availability, job list, dispatch, lift, drop cannot be changed without also changing
			// the expected formIds.
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepareData(context);
				assertLogin(context);
				assertBecomeAvailable(context); 
				assertJobList(context);
				assertDispatchJob(context);
				assertPdsLiftContainer(context);
				assertDropContainer(context);
			}

			// Login request for LOGN 1234 into pool UNASSIGNED. The test expects the reply form
			// FORM_UNAVAILABLE, which is the formId the next step's request carries.
			private void assertLogin(IEcn4Context inContext) throws Exception{
				final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>"+
						"  <che CHID='720'>"+
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>"+
						"      <pool name='UNASSIGNED'/>"+
						"    </user>"+
						"  </che>"+
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);//Login Success
			}

			// Sent from FORM_UNAVAILABLE with AVAL='A'; the reply must be FORM_IDLE, which is the
			// formId the job list request then carries.
			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception{
				final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>"+
						"  <che CHID='720'>"+
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>"+
						"  </che>"+
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
			}


			// Opens the job list from TEST0000001 with size 1, then checks through a follow-up
			// message that exactly one job is listed. The domain checks show that listing does not
			// start a job: the job step status stays IDLE while the CHE status is WORKING.
			private void assertJobList(IEcn4Context inContext) throws Exception{
				final String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>"+
						"  <che CHID='720'>"+
						"    <joblist fromEQID='TEST0000001' size='1'/>"+
						"  </che>"+
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				// The follow-up message of type 2609 carries only CHID, so its reply reflects
				// whatever state the earlier requests left; here it must contain a joblist with
				// totalCnt='1', matching the single move made in prepareData.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='720'/>" + "</message>", "//joblist[@totalCnt='1']", inContext);
				// The CHE is looked up again after the messages so its EC state reflects what the
				// job list request did.
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}


			// Accepts the listed job for TEST0000001 from FORM_JOB_LIST. The reply must be
			// FORM_DISPATCH, and four follow-up messages check one work item for that container
			// with positions 331A04.A and 303A16.A, the from and to slots passed to prepareMove.
			private void assertDispatchJob(IEcn4Context inContext)  throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>"+				
						"  <che CHID='720' action='A'>"+
						"    <container EQID='TEST0000001'/>"+
						"  </che>"+
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +"  <che CHID='720'/>"+ "</message>", "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +"  <che CHID='720'/>"+ "</message>", "//container[@EQID='TEST0000001']", inContext);
				// Both slot checks use the PPOS values given to prepareMove; if the prepared slots
				// change, these XPaths and the getLocSlot assertions in the drop step must change
				// with them.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +"  <che CHID='720'/>"+ "</message>", "//position[@PPOS='331A04.A']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +"  <che CHID='720'/>"+ "</message>", "//position[@PPOS='303A16.A']", inContext);
			}

			// Lifts by position only: PPOS is empty and refID is Y.MAIN:AG.331.04.A. The test
			// expects this refID to resolve to the planned from-slot 331A04.A, which
			// FORM_DISPATCH_LIFTED and the follow-up checks on TEST0000001 and both slots confirm.
			private void assertPdsLiftContainer(IEcn4Context inContext)  throws Exception {				
				final String inputMsg = "<message type='2635' MSID='8'>"+
						"  <che CHID='720' action='Lift' SPOS='2'>"+
						"    <position PPOS=''  refID='Y.MAIN:AG.331.04.A' JPOS='CTR'  />"+
						"  </che>"+
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +"  <che CHID='720'/>"+ "</message>", "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +"  <che CHID='720'/>"+ "</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +"  <che CHID='720'/>"+ "</message>", "//position[@PPOS='331A04.A']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +"  <che CHID='720'/>"+ "</message>", "//position[@PPOS='303A16.A']", inContext);
				// Here only the presence of the CHE is asserted after the lift; the job step
				// status is checked in the drop step instead.
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
			}


			// Sets the lifted container down by refID Y.MAIN:AG.303.16.A with empty PPOS. The slot
			// is read on the same Container object before and after the request, so the second
			// assertion relies on the drop updating that object in place: 331A04.A before,
			// 303A16.A after.
			private void assertDropContainer(IEcn4Context inContext) throws Exception {				
				final String inputMsg = "<message type='2635' MSID='8'>"+
						"  <che CHID='720' action='Set'>"+
						"    <position PPOS='' refID='Y.MAIN:AG.303.16.A' JPOS='CTR'  />"+
						"  </che>"+
						"</message>"; 
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
				TestCase.assertEquals("331A04.A", container.getLocSlot());
				// The reply goes back to FORM_JOB_LIST, whereas the pushed-job scenarios expect
				// FORM_IDLE at this point; the job step status below is IDLE in both.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				TestCase.assertEquals("303A16.A", container.getLocSlot());
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}

			// Prepares the yard before any message: it asserts that CHE 720, pool UNASSIGNED and
			// point of work UNASSIGNED exist, assigns the pool to the CHE, sets the point of work
			// to MANUAL dispatch, creates a CHE zone and prepares the single move of TEST0000001
			// from 331A04.A to 303A16.A.
			private void prepareData(IEcn4Context inContext) {		
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
				TestCase.assertNotNull(che);
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);
				// The POOL field is set to the pool's key, not the Pool object.
				// Collections.singletonMap gives a one-entry immutable map, so only that field is
				// passed to the update.
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				// DISPATCH_MODE is stored as the enum's ordinal boxed to Long, so the stored
				// number depends on the declaration order of PowDispatchMode; reordering that enum
				// changes which mode this writes.
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);	
				// In each prepareData of this suite the zone is created after the pool and
				// dispatch-mode updates and before prepareMove.
				DomainModelTestUtil.createNewCheZone(inContext);
				// Binds container 1 and key holder 1 into a move from 331A04.A to 303A16.A; these
				// two slot strings are the ones the later XPath and getLocSlot assertions look
				// for.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);
				// Prioritization 'D' is applied to the prepared instruction right after
				// prepareMove and before any message is sent, as in the other job list setups.
				WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
			}
		};
		// Nothing in this test method runs the scenario before this call; the anonymous subclass
		// reaches the outer fields through the enclosing test instance.
		template.initAndExecute();
	}

    // Pushed-job scenario: no prepareData runs, so the pool and dispatch-mode updates are skipped,
    // and the job for TEST0000001 at 331A04.C is expected to arrive as FORM_EMPTY_TO_ORIGIN after
    // the CHE becomes available. The CHE then reports the row, lifts by container EQID instead of
    // refID, reports the destination row and drops by refID.
    @Test
    public void testStraddleSelectCntrIDInsteadOfRefIDWorkFlow() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

                final IEcn4Context context = inBootstrap.getContext();
                // Only the move is prepared here, with container 1 in slot 331A04.C rather than
                // 331A04.A; that is why the expected job and the slot assertions in this scenario
                // use the .C slot.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A",
                        context);

                assertLogin(context);
                
                assertBecomeAvailable(context);

                // Must follow assertBecomeAvailable: the pushed form is checked straight after the
                // CHE turns available and before any position update is sent.
                assertReceiveJob(context);
                
                assertReceivePositionUpdateAtRow(context);

                assertLiftContainerUsingContainer(context);

                assertReceivePositionUpdateToRow(context);

                assertDropContainer(context);
            }

            private void assertLogin(final IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                // The call is qualified with the outer class's this, naming the enclosing test
                // instance explicitly; it is the same inherited assertMessageRequestResponseXPath
                // that the other scenarios call unqualified.
                StraddleRefIDJoblistLiftSetWorkFlowXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_UNAVAILABLE']",
                        inContext);
            }

            private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                StraddleRefIDJoblistLiftSetWorkFlowXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_IDLE']",
                        inContext);
            }

            // Checks the job handed to the CHE. The two expected messages describe the same CHE, a
            // pool list of six points of work and one planned YARD job for TEST0000001 from
            // 331A04.C to 303A16.A.
            private void assertReceiveJob(final IEcn4Context inContext) throws Exception {
                // Expected pushed form, with ack='N' and MSID='-1'; the reply to the follow-up
                // request is expected instead with ack='Y' and the request's MSID 8.
                final String outputMsgPush =
                        "<message formId='FORM_EMPTY_TO_ORIGIN' ack='N' MSID='-1'>" +
                        "  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='E0TY' OPMD='SELF_COMPLETE' APOW='K31' twinCapable='N' status='Working' locale='en_US' userID='1234'>" +
                        "    <pool name='UNASSIGNED'>" +
                        "      <list count='6' type='pow'>" +
                        "        <pow name='K32' mode='Manual'/>" +
                        "        <pow name='K33' mode='Manual'/>" +
                        "        <pow name='K34' mode='Manual'/>" +
                        "        <pow name='K35' mode='Manual'/>" +
                        "        <pow name='K36' mode='Manual'/>" +
                        "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
                        "      </list>" +
                        "    </pool>" +
                        "    <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>" +
                        "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
                        "        <container EQID='TEST0000001' EQTP='2000' LNTH='20' HGHT='2590' QWGT='30000' MNRS='' QCAT='E' LOPR='MSK' TRKC=''" +
                        "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0' JPOS='CTR' PUTJPOS='CTR' />" +
                        "        <position PPOS='331A04.C' refID='Y.MAIN:AG.331.04.C' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A' />" +
                        "        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
                        "      </job>" +
                        "    </work>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";

                // Same content as the pushed message apart from ack and MSID, so a change to the
                // job details must be made in both strings.
                final String outputMsgPing =
                        "<message formId='FORM_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
                        "  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='E0TY' OPMD='SELF_COMPLETE' APOW='K31' twinCapable='N' status='Working' locale='en_US' userID='1234'>" +
                        "    <pool name='UNASSIGNED'>" +
                        "      <list count='6' type='pow'>" +
                        "        <pow name='K32' mode='Manual'/>" +
                        "        <pow name='K33' mode='Manual'/>" +
                        "        <pow name='K34' mode='Manual'/>" +
                        "        <pow name='K35' mode='Manual'/>" +
                        "        <pow name='K36' mode='Manual'/>" +
                        "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
                        "      </list>" +
                        "    </pool>" +
                        "    <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>" +
                        "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
                        "        <container EQID='TEST0000001' EQTP='2000' LNTH='20' HGHT='2590' QWGT='30000' MNRS='' QCAT='E' LOPR='MSK' TRKC=''" +
                        "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0' JPOS='CTR' PUTJPOS='CTR' />" +
                        "        <position PPOS='331A04.C' refID='Y.MAIN:AG.331.04.C' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A' />" +
                        "        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
                        "      </job>" +
                        "    </work>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";

                // Arguments in order: the CHE key, the work instructions expected in the dispatch
                // (only key holder 1), the expected pushed message, the follow-up type 2609
                // request, the expected reply to that request, and the context.
                assertFormAfterDispatch(
                        CheNaturalKey.get("720"),
                        Arrays.asList(_workInstructionKeyHolder1),
                        outputMsgPush,
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        outputMsgPing,
                        inContext);
            }

            // Reports the CHE at the from-row with action='B' and refID Y.MAIN:AG.331.04.C, the
            // refID listed for the from-position in the pushed job.
            private void assertReceivePositionUpdateAtRow(final IEcn4Context inContext) throws Exception {

                final String inputMsg =
                        "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='' refID='Y.MAIN:AG.331.04.C'/>" +
                        "  </che>" +
                        "</message>";

                // The reply must move to FORM_EMPTY_AT_ORIGIN, and the CHE's job step status to
                // EMPTY_AT_ROW.
                StraddleRefIDJoblistLiftSetWorkFlowXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_EMPTY_AT_ORIGIN']",
                        inContext);

                // verify CHE state
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // Lifts by naming the container (action='L' with EQID) rather than a position;
            // FORM_LADEN_TO_DEST and LADEN_TO_ROW are expected, so the lift is accepted without
            // any refID.
            private void assertLiftContainerUsingContainer(final IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                StraddleRefIDJoblistLiftSetWorkFlowXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_LADEN_TO_DEST']",
                        inContext);

                // verify CHE state
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // Reports arrival at the destination with refID Y.AGW:AG.303.., whose last two parts
            // are empty; the test expects FORM_LADEN_AT_DEST and step status LADEN_AT_ROW.
            private void assertReceivePositionUpdateToRow(final IEcn4Context inContext) throws Exception {

                final String inputMsg =
                        "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='' refID='Y.AGW:AG.303..'/>" +
                        "  </che>" +
                        "</message>";

                StraddleRefIDJoblistLiftSetWorkFlowXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_LADEN_AT_DEST']",
                        inContext);

                // verify CHE state
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // Drops with action='D' at refID Y.AGW:AG.303.16.A. That refID starts with Y.AGW while
            // the pushed job lists Y.MAIN refIDs, and the test still expects the container to land
            // in 303A16.A.
            private void assertDropContainer(final IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position refID='Y.AGW:AG.303.16.A' JPOS='CTR'   PPOS=''/>" +
                        "  </che>" +
                        "</message>";

                // verify container not moved yet.
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        _containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                // Read before the request on the same Container object that is checked afterwards:
                // 331A04.C before, 303A16.A after.
                TestCase.assertEquals("331A04.C", container.getLocSlot());

                // The expected reply is FORM_IDLE, in contrast to FORM_JOB_LIST in the job list
                // scenarios.
                StraddleRefIDJoblistLiftSetWorkFlowXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_IDLE']",
                        inContext);

                // verify container moved
                TestCase.assertEquals("303A16.A", container.getLocSlot());

                // verify CHE state
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // The CHE ends with job step status IDLE after the drop, the same status it had
                // before the job was pushed.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }
        };

        // run template
        template.initAndExecute();
    }


    // Same pushed-job path as the previous scenario, but both containers have moves prepared and
    // the CHE lifts TEST0000002 by EQID although the pushed job is for TEST0000001. The test
    // expects that lift to be accepted and container 2 to end at its own planned slot 303A12.A.
    @Test
    public void testStraddleSelectDiffCntrIDInsteadOfRefIDWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // Both moves are prepared before login: container 1 from 331A04.C to 303A16.A with
                // key holder 1, and container 2 from 331A02.C to 303A12.A with key holder 2.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A02.C", _workInstructionKeyHolder2, "303A12.A", context);

                assertLogin(context);
                assertBecomeAvailable(context);

                // Only key holder 1 is passed to assertFormAfterDispatch, and the pushed work
                // count is 1, so the second move is not part of the pushed job.
                assertReceiveJob(context);

                assertReceivePositionUpdateAtRow(context);
                assertLiftContainerUsingContainer(context);
                assertReceivePositionUpdateToRow(context);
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

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            // The expected messages match the previous scenario's except for whitespace inside the
            // che and container attributes, so the pushed job is still the TEST0000001 move even
            // though a second move exists.
            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                String outputMsgPush = "<message formId='FORM_EMPTY_TO_ORIGIN' ack='N' MSID='-1'>" +
                        "  <che CHID='720' equipType='STRAD'  MTEU='2' DSTA='E0TY' OPMD='SELF_COMPLETE' APOW='K31' twinCapable='N' status='Working' locale='en_US' userID='1234'>" +
                        "    <pool name='UNASSIGNED'>" +
                        "      <list count='6' type='pow'>" +
                        "        <pow name='K32' mode='Manual'/>" +
                        "        <pow name='K33' mode='Manual'/>" +
                        "        <pow name='K34' mode='Manual'/>" +
                        "        <pow name='K35' mode='Manual'/>" +
                        "        <pow name='K36' mode='Manual'/>" +
                        "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
                        "      </list>" +
                        "    </pool>" +
                        "    <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>" +
                        "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
                        "        <container EQID='TEST0000001' EQTP='2000' LNTH='20' HGHT='2590' QWGT='30000' MNRS='' QCAT='E' LOPR='MSK' TRKC=''" +
                        "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''" +
                        "  ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0' JPOS='CTR' PUTJPOS='CTR' />" +
                        "        <position PPOS='331A04.C' refID='Y.MAIN:AG.331.04.C' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A' />" +
                        "        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
                        "      </job>" +
                        "    </work>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";
                String outputMsgPing = "<message formId='FORM_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
                        "  <che CHID='720' equipType='STRAD'  MTEU='2' DSTA='E0TY' OPMD='SELF_COMPLETE' APOW='K31' twinCapable='N' status='Working' locale='en_US' userID='1234'>" +
                        "    <pool name='UNASSIGNED'>" +
                        "      <list count='6' type='pow'>" +
                        "        <pow name='K32' mode='Manual'/>" +
                        "        <pow name='K33' mode='Manual'/>" +
                        "        <pow name='K34' mode='Manual'/>" +
                        "        <pow name='K35' mode='Manual'/>" +
                        "        <pow name='K36' mode='Manual'/>" +
                        "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
                        "      </list>" +
                        "    </pool>" +
                        "    <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>" +
                        "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
                        "        <container EQID='TEST0000001' EQTP='2000' LNTH='20' HGHT='2590' QWGT='30000' MNRS='' QCAT='E' LOPR='MSK' TRKC=''" +
                        "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''" +
                        "  ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0' JPOS='CTR' PUTJPOS='CTR' />" +
                        "        <position PPOS='331A04.C' refID='Y.MAIN:AG.331.04.C' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A' />" +
                        "        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
                        "      </job>" +
                        "    </work>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";

                assertFormAfterDispatch(CheNaturalKey.get("720"), Arrays.asList(_workInstructionKeyHolder1), outputMsgPush, "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", outputMsgPing, inContext);
            }

            // Same row report as the previous scenario, at the from-slot refID of the pushed
            // TEST0000001 job, not at container 2's slot 331A02.C.
            private void assertReceivePositionUpdateAtRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='' refID='Y.MAIN:AG.331.04.C'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // Names TEST0000002, which is not in the pushed job; the test still expects
            // FORM_LADEN_TO_DEST and LADEN_TO_ROW.
            private void assertLiftContainerUsingContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <container EQID='TEST0000002'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // Identical destination report to the previous scenario, even though the container now
            // carried has a different planned slot.
            private void assertReceivePositionUpdateToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='' refID='Y.AGW:AG.303..'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }


            // Drops at refID Y.AGW:AG.303.12.A, the planned destination of container 2 rather than
            // of the pushed job.
            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position refID='Y.AGW:AG.303.12.A' JPOS='CTR'   PPOS=''/>" +
                        "  </che>" +
                        "</message>";

                // It is container 2 whose slot is checked, 331A02.C before and 303A12.A after, on
                // the same object.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A02.C", container.getLocSlot());

                // FORM_IDLE is expected after this drop, so the CHE is back to idle although the
                // pushed TEST0000001 move was never lifted.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

                TestCase.assertEquals("303A12.A", container.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }
        };

        template.initAndExecute();
    }

    // Job list scenario without the accept step: after the job list is shown the CHE lifts
    // directly at refID Y.MAIN:AG.331.04.A, and the test expects the listed job to start from that
    // lift (FORM_DISPATCH_LIFTED for TEST0000001) and to complete on the drop.
    @Test
    public void testStradRefIDLiftCtrJobListWithoutDispatchWorkFlow() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // The setup is the same single-move preparation as the first job list scenario.
                prepareData(context);

                // Login
                assertLogin(context);

                // Become available
                assertBecomeAvailable(context);

                // Print Job List
                assertJobList(context);

                // Lift Requested Container
                assertPdsLiftContainer(context);

                // Drop lifted container
                assertDropContainer(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                // The annotation silences an IDE inspection for this local, which only passes the
                // string on; it has no runtime effect, and the leading empty string does not
                // change the concatenated value.
                @SuppressWarnings({"UnnecessaryLocalVariable"})
                String inputMsg = "" +
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                @SuppressWarnings({"UnnecessaryLocalVariable"})
                String inputMsg = "" +
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            // Same job list step as the first scenario: one listed job, step status IDLE, CHE
            // status WORKING.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                // Enter on job list menu
                @SuppressWarnings({"UnnecessaryLocalVariable"})
                String inputMsg = "" +
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                // Despite its name this string is a request: the follow-up message whose reply is
                // checked for totalCnt='1'.
                String outputMsg = "" +
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(outputMsg, "//joblist[@totalCnt='1']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            // Lift sent straight from FORM_JOB_LIST with no action='A' accept before it.
            private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Lift' SPOS='2'>" +
                        "    <position PPOS=''  refID='Y.MAIN:AG.331.04.A' JPOS='CTR'  />" +
                        "  </che>" +
                        "</message>";
                // FORM_DISPATCH_LIFTED is expected even though FORM_DISPATCH was never shown in
                // this scenario.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                String outputMsg = "" +
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                // The checks confirm one job for TEST0000001 from 331A04.A; unlike the dispatched
                // scenarios, the to-position 303A16.A is not queried here.
                assertMessageRequestResponseXPath(outputMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(outputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(outputMsg, "//position[@PPOS='331A04.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            // Same set-down as the dispatched job list scenario: slot 331A04.A before and 303A16.A
            // after on one Container object, reply FORM_JOB_LIST, step status IDLE.
            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Set'>" +
                        "    <position PPOS='' refID='Y.MAIN:AG.303.16.A' JPOS='CTR'  />" +
                        "  </che>" +
                        "</message>";

                // before
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.A", container.getLocSlot());

                // drop
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                // after
                TestCase.assertEquals("303A16.A", container.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

        // Declared in the anonymous CacheTemplate subclass like the step helpers, so it reads the
        // outer _cheNaturalKey, _containerNaturalKey1 and _workInstructionKeyHolder1 fields.
        private void prepareData(IEcn4Context inContext) {
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
            TestCase.assertNotNull(che);

            Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
            TestCase.assertNotNull(pool);

            DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()),
                    inContext);

            PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
            TestCase.assertNotNull(pointOfWork);
            // The (long) cast widens the ordinal and autoboxing turns it into a Long, the same
            // value Long.valueOf gives in the other scenarios.
            DomainModelTestUtil.update(pointOfWork,
                        Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()),
                        inContext);

            DomainModelTestUtil.createNewCheZone(inContext);

            // Same move and prioritization as the first scenario, so the lift refID and the drop
            // refID there apply here unchanged.
            WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);
            WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
        }
    };
        template.initAndExecute();
    }

    // Swap on lift: two moves are prepared and the job list shows only TEST0000001, the CHE
    // accepts that job, then lifts at the slot of TEST0000002. The test expects the dispatched
    // work to switch to container 2 and its destination 303A12.A, and one job to stay listed after
    // the set-down.
    @Test
    public void testStradRefIDSwapOnLiftJobListWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Unlike the single-move setups, this prepareData creates moves for both
                // containers, which is what the lift of the other container relies on.
                prepareData(context);

                // Login
                assertLogin(context);

                // Become available
                assertBecomeAvailable(context);

                // Print Job List
                assertJobList(context);

                // Dispatch the Job
                assertDispatchJob(context);

                // Lift other Container
                assertLiftOtherContainer(context);

                //Drop other container
                assertDropContainer(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                @SuppressWarnings({"UnnecessaryLocalVariable"})
                String inputMsg = "" +
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                @SuppressWarnings({"UnnecessaryLocalVariable"})
                String inputMsg = "" +
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            // The job list request still uses fromEQID='TEST0000001' with size 1, so totalCnt='1'
            // is expected although two moves exist.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                // Enter on job list menu
                @SuppressWarnings({"UnnecessaryLocalVariable"})
                String inputMsg = "" +
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                String outputMsg = "" +
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(outputMsg, "//joblist[@totalCnt='1']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            // Accepts TEST0000001; the follow-up checks confirm the dispatched work is container 1
            // from 331A04.A to 303A16.A before the swap.
            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                @SuppressWarnings({"UnnecessaryLocalVariable"})
                String inputMsg = "" +
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                String outputMsg = "" +
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                assertMessageRequestResponseXPath(outputMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(outputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(outputMsg, "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath(outputMsg, "//position[@PPOS='303A16.A']", inContext);
            }

            // Lifts at refID Y.MAIN:AG.331.02.A, the from-slot of the second move, while the
            // dispatched job is for TEST0000001. FORM_DISPATCH_LIFTED is expected here; the
            // rehandle scenarios, where the second instruction's container keys are set to 0L,
            // expect FORM_REHANDLE for the same lift.
            private void assertLiftOtherContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Lift' SPOS='2'>" +
                        "    <position PPOS=''  refID='Y.MAIN:AG.331.02.A' JPOS='CTR'  />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                String outputMsg = "" +
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                // The work count stays at 1 but now names TEST0000002 with 331A02.A and 303A12.A,
                // so the lift replaced the dispatched job rather than adding a second.
                assertMessageRequestResponseXPath(outputMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(outputMsg, "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath(outputMsg, "//position[@PPOS='331A02.A']", inContext);
                assertMessageRequestResponseXPath(outputMsg, "//position[@PPOS='303A12.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            // Sets container 2 down at refID Y.MAIN:AG.303.12.A; its slot is checked on one
            // object, 331A02.A before and 303A12.A after.
            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Set'>" +
                        "    <position PPOS='' refID='Y.MAIN:AG.303.12.A' JPOS='CTR'  />" +
                        "  </che>" +
                        "</message>";

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A02.A", container.getLocSlot());

                // Back to FORM_JOB_LIST with one job still listed; only two moves were prepared
                // and the second has just completed, so the remaining one would be the TEST0000001
                // move.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("" +
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='1']", inContext);
                TestCase.assertEquals("303A12.A", container.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // The CHE ends IDLE although a listed job remains, matching the other job list
                // scenarios after a completed drop.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            // Like the single-move setup, but prepares both moves and gives both instructions
            // prioritization 'D' after both prepareMove calls.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
                TestCase.assertNotNull(che);

                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);

                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()),
                        inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork,
                        Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()),
                        inContext);

                DomainModelTestUtil.createNewCheZone(inContext);

                // Container 1 goes from 331A04.A to 303A16.A and container 2 from 331A02.A to
                // 303A12.A; the lift and drop refIDs in the swap steps point at the second pair.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A02.A", _workInstructionKeyHolder2, "303A12.A", inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder2, 'D', inContext);
            }
        };
        template.initAndExecute();
    }

    // Manual rehandle from the job list: only the TEST0000001 move is prepared, while TEST0000002
    // is placed at slot 331A02.A and its instruction's container keys are overwritten. Lifting at
    // that slot is expected to give FORM_REHANDLE, and setting it down at 303A12.A moves the
    // container and returns to FORM_JOB_LIST.
    @Test
    public void testStraddleRefIDManualRehandleJobListWorkFlow() {
        CacheTemplate cacheTemplate =
            new CacheTemplate(TestConfiguration.DEFAULT) {
                @Override
                protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                    IEcn4Context context = inBootstrap.getContext();
                    prepareData(context);
                    assertLogin(context);
                    assertBecomeAvailable(context);
                    assertJobList(context);
                    // The lift comes right after the job list, with no accept step, so the job for
                    // TEST0000001 is never dispatched in this scenario.
                    assertLiftOtherContainer(context);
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
                    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
                }

                private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                    String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                            "  <che CHID='720'>" +
                            "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                            "  </che>" +
                            "</message>";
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
                            "</message>", "//joblist[@totalCnt='1']", inContext);
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                    TestCase.assertNotNull(che);
                    CheECState ecState = che.getECState();
                    TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                    TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
                }

                // Lifts at refID Y.MAIN:AG.331.02.A, where prepareData placed TEST0000002.
                private void assertLiftOtherContainer(IEcn4Context inContext) throws Exception {
                    String inputMsg = "<message type='2635' MSID='8'>" +
                            "  <che CHID='720' action='Lift' SPOS='2'>" +
                            "    <position PPOS=''  refID='Y.MAIN:AG.331.02.A' JPOS='CTR'  />" +
                            "  </che>" +
                            "</message>";
                    // FORM_REHANDLE is expected instead of FORM_DISPATCH_LIFTED; no prepareMove
                    // was made for TEST0000002 in this scenario.
                    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);
                    // The follow-up still reports one work item, now naming TEST0000002 at
                    // 331A02.A; no to-position is checked for it.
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

                // Sets the rehandled container at refID Y.MAIN:AG.303.12.A; the slot goes from
                // 331A02.A to 303A12.A on one Container object.
                private void assertDropContainer(IEcn4Context inContext) throws Exception {
                    final String inputMsg = "<message type='2635' MSID='8'>" +
                            "  <che CHID='720' action='Set'>" +
                            "    <position PPOS='' refID='Y.MAIN:AG.303.12.A' JPOS='CTR'  />" +
                            "  </che>" +
                            "</message>";
                    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                    TestCase.assertNotNull(container);
                    TestCase.assertEquals("331A02.A", container.getLocSlot());

                    // The rehandled container lands in 303A12.A even though that slot comes only
                    // from the refID in this request, as no prepared move for TEST0000002 names
                    // it.
                    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                    TestCase.assertEquals("303A12.A", container.getLocSlot());

                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                    TestCase.assertNotNull(che);
                    TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
                }

                // Single-move setup followed by the rehandle preparation for the second container
                // and instruction.
                private void prepareData(IEcn4Context inContext) {

                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
                    TestCase.assertNotNull(che);
                    Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                    TestCase.assertNotNull(pool);
                    DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                    PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                    TestCase.assertNotNull(pointOfWork);
                    DomainModelTestUtil.update(pointOfWork,
                            Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                                    Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);
                    DomainModelTestUtil.createNewCheZone(inContext);
                    WorkFlowTestUtil.prepareMove(_containerNaturalKey1,"331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);
                    WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);

                    // Sets TEST0000002's slot to 331A02.A by updating LOC_SLOT on its container
                    // position object rather than on the Container itself; getLocSlot on the
                    // Container is expected to read 331A02.A afterwards.
                    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                    TestCase.assertNotNull(container);
                    Map<MetafieldId, Object> mapC = new HashMap<MetafieldId, Object>();
                    mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "331A02.A");
                    DomainModelTestUtil.update(container.getContainerPosition(), mapC, inContext);

                    // The instruction is fetched by key through getDomainObjectByKey with the
                    // WorkInstruction class, not by a natural key.
                    final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                    TestCase.assertNotNull(workInstruction);
                    Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                    // Both container key fields go into one map, so a single update call
                    // overwrites them together with 0L.
                    map.put(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L);
                    map.put(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L);
                    DomainModelTestUtil.update(workInstruction, map, inContext);
                }
            };
        cacheTemplate.initAndExecute();
    }

    // Rehandle without the job list: after becoming available the CHE lifts at 331A02.A straight
    // from FORM_IDLE, expecting FORM_REHANDLE, and the set-down at 303A12.A returns it to
    // FORM_IDLE. The TEST0000001 move is prepared but never listed or dispatched.
    @Test
    public void testStraddleRefIDManualRehandleWorkFlow() {
        CacheTemplate cacheTemplate =
                new CacheTemplate(TestConfiguration.DEFAULT) {
                    @Override
                    protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                        IEcn4Context context = inBootstrap.getContext();
                        prepareData(context);
                        assertLogin(context);
                        assertBecomeAvailable(context);
                        // The lift follows availability directly, so the request is sent while the
                        // CHE is on FORM_IDLE.
                        assertLiftOtherContainer(context);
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
                        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
                    }

                    private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                                "  </che>" +
                                "</message>";
                        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                    }

                    // Same lift as the job list rehandle scenario; the follow-up checks again
                    // expect one work item for TEST0000002 at 331A02.A.
                    private void assertLiftOtherContainer(IEcn4Context inContext) throws Exception {
                        String inputMsg = "<message type='2635' MSID='8'>" +
                                "  <che CHID='720' action='Lift' SPOS='2'>" +
                                "    <position PPOS=''  refID='Y.MAIN:AG.331.02.A' JPOS='CTR'  />" +
                                "  </che>" +
                                "</message>";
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
                    // Sets TEST0000002 at refID Y.MAIN:AG.303.12.A; its slot goes from 331A02.A to
                    // 303A12.A.
                    private void assertDropContainer(IEcn4Context inContext) throws Exception {
                        final String inputMsg = "<message type='2635' MSID='8'>" +
                                "  <che CHID='720' action='Set'>" +
                                "    <position PPOS='' refID='Y.MAIN:AG.303.12.A' JPOS='CTR'  />" +
                                "  </che>" +
                                "</message>";
                        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                        TestCase.assertNotNull(container);
                        TestCase.assertEquals("331A02.A", container.getLocSlot());
                        // Across the three rehandle scenarios the form after the drop matches the
                        // form before the lift: FORM_IDLE here, FORM_JOB_LIST and FORM_DISPATCH in
                        // the other two.
                        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                        TestCase.assertEquals("303A12.A", container.getLocSlot());

                        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                        TestCase.assertNotNull(che);
                        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
                    }
                    // Same setup as the job list rehandle scenario; the pool and MANUAL dispatch
                    // are set even though no job list is requested.
                    private void prepareData(IEcn4Context inContext) {

                        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
                        TestCase.assertNotNull(che);
                        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                        TestCase.assertNotNull(pool);
                        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                        TestCase.assertNotNull(pointOfWork);
                        DomainModelTestUtil.update(pointOfWork,
                                Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                                        Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);
                        DomainModelTestUtil.createNewCheZone(inContext);
                        WorkFlowTestUtil.prepareMove(_containerNaturalKey1,"331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);
                        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);

                        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                        TestCase.assertNotNull(container);
                        Map<MetafieldId, Object> mapC = new HashMap<MetafieldId, Object>();
                        mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "331A02.A");
                        DomainModelTestUtil.update(container.getContainerPosition(), mapC, inContext);

                        // As in the other rehandle setups, key holder 2 is expected to resolve to
                        // an existing instruction before its container keys are overwritten.
                        final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                        TestCase.assertNotNull(workInstruction);
                        Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                        map.put(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L);
                        map.put(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L);
                        DomainModelTestUtil.update(workInstruction, map, inContext);
                    }
                };
        cacheTemplate.initAndExecute();
    }

	// Rehandle while a job is dispatched: the CHE accepts TEST0000001 from the job list, then
	// lifts TEST0000002 at 331A02.A instead. FORM_REHANDLE is expected, and after the rehandled
	// container is set at 303A12.A the CHE returns to FORM_DISPATCH with step status EMPTY_TO_ROW.
	@Test
	public void testStraddleRefIDManualRehandleFromDispatchWorkFlow() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();
				prepareData(context);
				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				// The accept step comes before the lift, so the rehandle starts from
				// FORM_DISPATCH, unlike the two previous rehandle scenarios.
				assertDispatchJob(context);
				assertLiftOtherContainer(context);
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

				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_UNAVAILABLE']",
						inContext);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_IDLE']",
						inContext);
			}

			private void assertJobList(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='TEST0000001' size='1'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_JOB_LIST']",
						inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"//joblist[@totalCnt='1']",
						inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			private void assertDispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_DISPATCH']",
						inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"//work[@count='1']",
						inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"//container[@EQID='TEST0000001']",
						inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"//position[@PPOS='331A04.A']",
						inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"//position[@PPOS='303A16.A']",
						inContext);
			}

			// Lifts at 331A02.A while TEST0000001 is dispatched; FORM_REHANDLE is expected rather
			// than the swap seen in the scenario with two prepared moves.
			private void assertLiftOtherContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='Lift' SPOS='2'>" +
						"    <position PPOS=''  refID='Y.MAIN:AG.331.02.A' JPOS='CTR'  />" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg ,
						"/message[@formId='FORM_REHANDLE']",
						inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"//work[@count='1']",
						inContext);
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
						"//position[@PPOS='331A02.A']",
						inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
			}
			// Sets TEST0000002 at refID Y.MAIN:AG.303.12.A while the TEST0000001 job is still
			// dispatched.
			private void assertDropContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='Set'>" +
						"    <position PPOS='' refID='Y.MAIN:AG.303.12.A' JPOS='CTR'  />" +
						"  </che>" +
						"</message>";
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
				TestCase.assertNotNull(container);
				TestCase.assertEquals("331A02.A", container.getLocSlot());
				// FORM_DISPATCH is expected after the drop, the form the CHE was on before the
				// rehandle lift.
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_DISPATCH']",
						inContext);
				TestCase.assertEquals("303A12.A", container.getLocSlot());
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// EMPTY_TO_ROW rather than the IDLE expected by the rehandle scenarios without a
				// dispatch; the dispatched TEST0000001 job has not been lifted yet.
				TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}
			// Same setup as the other rehandle scenarios, written with explicit map type arguments
			// and diamond operators.
			private void prepareData(IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
				TestCase.assertNotNull(che);
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);
				// The explicit <MetafieldId, Object> type arguments fix the map's type instead of
				// having it inferred from the key and value; the other scenarios call the same
				// update without them.
				DomainModelTestUtil.update(che, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				DomainModelTestUtil.update(pointOfWork, Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);
				DomainModelTestUtil.createNewCheZone(inContext);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1,
						"331A04.A",
						_workInstructionKeyHolder1,
						"303A16.A", inContext);
				WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
				TestCase.assertNotNull(container);
				// The diamond operator infers HashMap<MetafieldId, Object> from the declared type.
				Map<MetafieldId, Object> mapC = new HashMap<>();
				mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "331A02.A");
				DomainModelTestUtil.update(container.getContainerPosition(), mapC, inContext);
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				// detach the second work instruction from its container
				Map<MetafieldId, Object> map = new HashMap<>();
				map.put(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L);
				map.put(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L);
				DomainModelTestUtil.update(workInstruction, map, inContext);
			}
		};
		template.initAndExecute();
	}

    // Unknown lift, then rehandle, then the planned move. After dispatching TEST0000001 the CHE
    // lifts at refID Y.MAIN:EA.05.02.1 and is expected to get FORM_CONFIRM_CONTAINER with a
    // one-entry option list. Confirming TEST0000002 turns the lift into a rehandle, set at
    // 303A16.A. The CHE then lifts the dispatched container by PPOS and sets it at 303A16.A by
    // refID, leaving the job list empty.
    @Test
    public void testStradRefIDUnknownLiftConfirmRehandleJobListWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                // The rehandle must finish before the planned container is lifted: the planned
                // lift is sent while the CHE is on the FORM_DISPATCH form that the rehandle drop
                // leaves.
                assertPDSLiftContainer(context);
                assertConfirmContainerContainer(context);
                assertDropRehandleContainer(context);
                assertPdsLiftPlannedContainer(context);
                assertDropPlannedContainer(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                // Messages in this scenario are single literals with the indentation spaces kept
                // inline; the XML is the same as in the concatenated form used elsewhere.
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>  <che CHID='720'>    <user AVAL='L' PGRM='CHE' LOGN='1234'>      <pool name='UNASSIGNED'/>    </user>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>  <che CHID='720'>    <user AVAL='A' PGRM='CHE' LOGN='1234'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>  <che CHID='720'>    <joblist fromEQID='TEST0000001' size='1'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                // inputMsg is reused for the follow-up request, so from here it no longer holds
                // the job list request.
                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                assertMessageRequestResponseXPath(inputMsg, "//joblist[@totalCnt='1']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>  <che CHID='720' action='A'>    <container EQID='TEST0000001'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                // The follow-up request is kept in inputMsg and sent once per XPath check below.
                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);

                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='303A16.A']", inContext);
            }

            // The refID Y.MAIN:EA.05.02.1 is not the from-slot of the dispatched job, and the test
            // expects FORM_CONFIRM_CONTAINER instead of FORM_DISPATCH_LIFTED.
            private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>  <che CHID='720' action='Lift' SPOS='2'>    <position PPOS=''  refID='Y.MAIN:EA.05.02.1' JPOS='CTR'  />  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                // The reply must hold an option-list with count='1', while the dispatched
                // TEST0000001 job with 331A04.A and 303A16.A is still reported.
                assertMessageRequestResponseXPath(inputMsg, "//option-list[@count='1']", inContext);

                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='303A16.A']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            // Confirms a container on FORM_CONFIRM_CONTAINER with a type 2631 message, naming
            // TEST0000002 and JPOS CTR.
            private void assertConfirmContainerContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>  <che CHID='720'>    <container EQID='TEST0000002' JPOS='CTR'  />  </che></message>";
                // FORM_REHANDLE is expected, with the single work item now naming TEST0000002 at
                // 331A02.A; no prepareMove was made for that container.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);

                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A02.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            // Rehandle drop using action='D' and PPOS 303A16.A with no refID, the reverse of the
            // refID-only drops elsewhere.
            private void assertDropRehandleContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>  <che CHID='720' action='D'>    <position PPOS='303A16.A' JPOS='CTR'  />  </che></message>";
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A02.A", container.getLocSlot());
                // After the rehandle the reply returns to FORM_DISPATCH and the follow-up checks
                // again report the TEST0000001 job with 331A04.A and 303A16.A, so the dispatched
                // job is still in place.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='303A16.A']", inContext);
                // Container 2 is now in 303A16.A, the planned destination of container 1, which is
                // set down there later in this scenario as well.
                TestCase.assertEquals("303A16.A", container.getLocSlot());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // EMPTY_TO_ROW matches the rehandle-from-dispatch scenario: the dispatched
                // container has not been lifted yet.
                TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // Lifts the planned container by PPOS 331A04.A with action='L' and no refID.
            private void assertPdsLiftPlannedContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>  <che CHID='720' action='L' SPOS='2'>    <position PPOS='331A04.A' JPOS='CTR'  />  </che></message>";
                // FORM_DISPATCH_LIFTED and step status LADEN_TO_ROW are expected, the same outcome
                // as a refID lift at the planned slot.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='303A16.A']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // Sets TEST0000001 by refID Y.MAIN:AG.303.16.A; its slot goes from 331A04.A to
            // 303A16.A.
            private void assertDropPlannedContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>  <che CHID='720' action='Set'>    <position PPOS='' refID='Y.MAIN:AG.303.16.A' JPOS='CTR'  />  </che></message>";
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.A", container.getLocSlot());
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                // totalCnt='0' shows the job list is empty once the only prepared move completes;
                // the rehandle left no listed job behind.
                assertMessageRequestResponseXPath(inputMsg, "//joblist[@totalCnt='0']", inContext);
                TestCase.assertEquals("303A16.A", container.getLocSlot());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            // Combines the single-move setup with the rehandle preparation: TEST0000002 placed at
            // 331A02.A and key holder 2's container keys overwritten.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
                TestCase.assertNotNull(che);

                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);

                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);

                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                        (long) PowDispatchMode.MANUAL.ordinal()), inContext);
                //Creating Zone for CHE by default
                DomainModelTestUtil.createNewCheZone(inContext);

                //Preparing stepMoves
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A",
                        inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2,
                        inContext);
                TestCase.assertNotNull(container);

                Map<MetafieldId, Object> mapC = new HashMap<MetafieldId, Object>();
                mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "331A02.A");
                DomainModelTestUtil.update(container.getContainerPosition(), mapC, inContext);
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                // Clear the container reference of the second work instruction
                Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                // 0l is the same long zero as the 0L written elsewhere; only the case of the
                // suffix differs.
                map.put(WorkInstructionBizMetafield.CONTAINER_GKEY, 0l);
                map.put(WorkInstructionBizMetafield.CONTAINER_PKEY, 0l);
                DomainModelTestUtil.update(workInstruction, map, inContext);
            }
        };
        template.initAndExecute();
    }

    // Unknown lift confirmed as the planned container: after dispatch the CHE lifts at
    // Y.MAIN:EA.05.04.1, gets FORM_CONFIRM_CONTAINER, and confirms TEST0000001. The test expects
    // that confirmation to count as the planned lift, and the set-down at 303A16.A then completes
    // the job and empties the job list.
    @Test
    public void testStradRefIDUnknownLiftJobListWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Only the single move of TEST0000001 is prepared; no rehandle preparation is made
                // for the second container here.
                prepareData(context);
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertPDSLiftContainer(context);
                assertConfirmContainerContainer(context);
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
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_IDLE']", inContext);
            }

            // Same job list checks as the other scenarios: one job listed, step status IDLE, CHE
            // status WORKING.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/></message>", "//joblist[@totalCnt='1']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            // Accepts TEST0000001 and checks the dispatched work with 331A04.A and 303A16.A before
            // the unknown lift.
            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/></message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/></message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/></message>", "//position[@PPOS='303A16.A']", inContext);
            }

            // This refID ends in 05.04.1 rather than the 05.02.1 of the rehandle variant; both are
            // expected to need confirmation.
            private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Lift' SPOS='2'>" +
                        "    <position PPOS=''  refID='Y.MAIN:EA.05.04.1' JPOS='CTR'  />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
                // One option is expected in the option-list, and the dispatched job details are
                // still reported with it.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/></message>", "//option-list[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/></message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/></message>", "//position[@PPOS='303A16.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

            }

            // Confirms TEST0000001, the container of the dispatched job, on
            // FORM_CONFIRM_CONTAINER.
            private void assertConfirmContainerContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <container EQID='TEST0000001' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

                // Confirming the dispatched container gives FORM_DISPATCH_LIFTED, whereas
                // confirming TEST0000002 in the previous scenario gave FORM_REHANDLE.
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/></message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/></message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/></message>", "//position[@PPOS='303A16.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            // Standard refID set-down, with the job list checked afterwards for totalCnt='0'.
            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Set'>" +
                        "    <position PPOS='' refID='Y.MAIN:AG.303.16.A' JPOS='CTR'  />" +
                        "  </che>" +
                        "</message>";
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.A", container.getLocSlot());

                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/></message>", "//joblist[@totalCnt='0']", inContext);

                TestCase.assertEquals("303A16.A", container.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            // Single-move setup: pool, MANUAL dispatch, CHE zone, the TEST0000001 move and
            // prioritization 'D'.
            private void prepareData(IEcn4Context inContext){
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()),
                        inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())),
                        inContext);

                DomainModelTestUtil.createNewCheZone(inContext);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1,'D',inContext);
            }
        };
        template.initAndExecute();
    }

    // Set with empty refID and empty PPOS for a yard move planned to 303A16.A. The test expects
    // the job to complete anyway (FORM_JOB_LIST, empty job list) and the container slot to become
    // the literal "???".
    @Test
    public void testStradRefIDJobListNoSlotSetWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertPdsLiftContainer(context);
                assertDropContainerToInvalidSlot(context);
            }

            // Login here uses assertMessageRequestResponseXPath and expects FORM_UNAVAILABLE, as
            // in the other job list scenarios.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                "      <pool name='UNASSIGNED'/>" +
                                "    </user>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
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
                        "</message>", "//joblist[@totalCnt='1']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            // Accepts TEST0000001 and checks the dispatched work and both slots.
            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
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

            // Lift at the planned refID Y.MAIN:AG.331.04.A, expected to give FORM_DISPATCH_LIFTED.
            private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Lift' SPOS='2'>" +
                        "    <position PPOS=''  refID='Y.MAIN:AG.331.04.A' JPOS='CTR'  />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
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
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            // The set request leaves both PPOS and refID as empty strings; the container starts
            // the step at 331A04.A.
            private void assertDropContainerToInvalidSlot(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Set'>" +
                        "    <position PPOS='' refID='' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.A", container.getLocSlot());
                // FORM_JOB_LIST with totalCnt='0' is expected, so the move counts as done despite
                // the empty position values.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='0']", inContext);
                // The expected slot is the exact string "???"; in the vessel load scenario a set
                // with the same empty values leaves the slot at 331A04.A instead.
                TestCase.assertEquals("???", container.getLocSlot());
            }

            // Same single-move setup as the other job list scenarios.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);

                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
            }
        };

        template.initAndExecute();
    }

    // Like the empty-refID case, but the set names refID Y.MAIN:XX.XX.14.A. The test expects the
    // same outcome: job completed, empty job list and container slot "???".
    @Test
    public void testStradRefIDJobListUnknownSetWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertPdsLiftContainer(context);
                assertDropContainerToInvalidSlot(context);
            }

            // Login, availability, job list, dispatch and lift match the empty-refID scenario step
            // for step.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                "      <pool name='UNASSIGNED'/>" +
                                "    </user>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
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
                        "</message>", "//joblist[@totalCnt='1']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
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

            // The lift uses the planned refID, so the set is the only step that differs from a
            // normal completion.
            private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Lift' SPOS='2'>" +
                        "    <position PPOS=''  refID='Y.MAIN:AG.331.04.A' JPOS='CTR'  />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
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
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            // This refID is not the planned 303A16.A; its two middle parts are XX.
            private void assertDropContainerToInvalidSlot(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Set'>" +
                        "    <position PPOS='' refID='Y.MAIN:XX.XX.14.A' JPOS='CTR'  />" +
                        "  </che>" +
                        "</message>";
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.A", container.getLocSlot());
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='0']", inContext);
                // Same expected slot string "???" as with the empty refID.
                TestCase.assertEquals("???", container.getLocSlot());
            }

            // Single-move setup identical to the empty-refID scenario's.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);

                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
            }
        };

        template.initAndExecute();
    }
	
	// Set back at the lift slot: after lifting TEST0000001 at Y.MAIN:AG.331.04.A the CHE sets it
	// at the same refID. The test expects the move not to complete: the form is FORM_DISPATCH, one
	// job remains, the move stage is CARRY_UNDERWAY and the step status is LADEN_TO_ROW.
	@Test
	public void testStradRefIDJobListLiftAndDropSameSlotWorkFlow() {
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();
				prepareData(context);
				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				assertDispatchJob(context);
				assertPDSLiftContainer(context);
				assertDropContainer(context);
			}

			private void assertLogin(final IEcn4Context inContext) throws Exception {

				// The escaped \' sequences in these literals are plain single quotes in Java, so
				// the XML is the same as in the other scenarios.
				String inputMsg = "<message type=\'2632\' formId=\'FORM_LOGIN\' MSID=\'8\'>  <che CHID='720'>    <user AVAL=\'L\' PGRM=\'CHE\' LOGN='1234'>      <pool name='UNASSIGNED'/>    </user>  </che></message>";
				String outputMsg = "/message[@formId=\'FORM_UNAVAILABLE\']";
				
				assertMessageRequestResponseXPath(inputMsg, outputMsg, inContext);
				
			}
			
			private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
				
				String inputMsg = "<message type=\'2632\' formId=\'FORM_UNAVAILABLE\' MSID=\'8\'>  <che CHID='720'>    <user AVAL=\'A\' PGRM=\'CHE\' LOGN='1234'/>  </che></message>";
				String outputMsg = "/message[@formId=\'FORM_IDLE\']";
				
				assertMessageRequestResponseXPath(inputMsg, outputMsg, inContext);
				
			}
						
			// Besides the total, this job list step also checks the container and both positions
			// in the reply.
			private void assertJobList(final IEcn4Context inContext) throws Exception {
				 
				String inputMsg = "<message type=\'2724\' formId=\'FORM_IDLE\' MSID=\'8\'>  <che CHID='720'>    <joblist fromEQID=\'TEST0000001\' size=\'1\'/>  </che></message>";
				String outputMsg = "/message[@formId=\'FORM_JOB_LIST\']";
				assertMessageRequestResponseXPath(inputMsg, outputMsg, inContext);

				String queryMsgA = "<message type=\'2609\'  MSID=\'8\'>  <che CHID='720'/></message>";

				final String queryCituationXpathA = "//joblist[@totalCnt=\'1\']";
				assertMessageRequestResponseXPath(queryMsgA, queryCituationXpathA, inContext);				
				final String queryCituationXpathA0 = "//container[@EQID=\'TEST0000001\']";
				assertMessageRequestResponseXPath(queryMsgA, queryCituationXpathA0, inContext);
				final String queryCituationXpathA1 = "//position[@PPOS=\'331A04.A\']";
				assertMessageRequestResponseXPath(queryMsgA, queryCituationXpathA1, inContext);
				
				final String queryCituationXpathB0 = "//position[@PPOS='303A16.A']";
				assertMessageRequestResponseXPath(queryMsgA, queryCituationXpathB0, inContext);
				
				final Che che =
					DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				final CheECState ecState = che.getECState();
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}
			
			// Accepts TEST0000001; the container is asserted to exist before the accept request is
			// sent.
			private void assertDispatchJob(final IEcn4Context inContext) throws Exception {
				 
				String inputMsg = "<message type=\'2630\' formId=\'FORM_JOB_LIST\' MSID=\'8\'>  <che CHID='720' action=\'A\'>    <container EQID=\'TEST0000001\'/>  </che></message>";
				
				
				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
					ContainerNaturalKey.get("TEST0000001"), inContext);
				TestCase.assertNotNull(container);
				String outputMsg = "/message[@formId=\'FORM_DISPATCH\']";
				
				assertMessageRequestResponseXPath(inputMsg, outputMsg, inContext);

				// assert HE positioning
				final String queryCheStateMsg = "<message type=\'2609\'  MSID=\'8\'>  <che CHID='720'/></message>";

				final String queryCheStateXpathA1 = "//work[@count=\'1\']";
				assertMessageRequestResponseXPath(queryCheStateMsg, queryCheStateXpathA1, inContext);

				final String queryCheStateXpathA2 = "//container[@EQID=\'TEST0000001\']";
				assertMessageRequestResponseXPath(queryCheStateMsg, queryCheStateXpathA2, inContext);
				final String queryCituationXpathB1 = "//position[@PPOS='331A04.A']";
				assertMessageRequestResponseXPath(queryCheStateMsg, queryCituationXpathB1, inContext);
				
				final String queryCituationXpathB2 = "//position[@PPOS='303A16.A']";
				assertMessageRequestResponseXPath(queryCheStateMsg, queryCituationXpathB2, inContext);
				 
			}

			// Lift at Y.MAIN:AG.331.04.A, the planned from-slot, followed by the usual work,
			// container and slot checks.
			private void assertPDSLiftContainer(final IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='Lift' SPOS='2'>" +
						"    <position PPOS=''  refID='Y.MAIN:AG.331.04.A' JPOS='CTR'  />" +
						"  </che>" +
						"</message>";

				String outputMsg = "/message[@formId=\'FORM_DISPATCH_LIFTED\']";

				assertMessageRequestResponseXPath(inputMsg, outputMsg, inContext);

				final String queryCheStateMsg = "<message type=\'2609\'  MSID=\'8\'>  <che CHID='720'/></message>";

				final String queryCheStateXpath1 = "//work[@count=\'1\']";
				assertMessageRequestResponseXPath(queryCheStateMsg, queryCheStateXpath1, inContext);
				final String queryCheStateXpath2 = "//container[@EQID=\'TEST0000001\']";
				assertMessageRequestResponseXPath(queryCheStateMsg, queryCheStateXpath2, inContext);
				final String queryCituationXpathB1 = "//position[@PPOS='331A04.A']";
				assertMessageRequestResponseXPath(queryCheStateMsg, queryCituationXpathB1, inContext);
				final String queryCituationXpathB2 = "//position[@PPOS='303A16.A']";
				assertMessageRequestResponseXPath(queryCheStateMsg, queryCituationXpathB2, inContext);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
			}
			// The set uses the lift's own refID Y.MAIN:AG.331.04.A, not the planned 303A16.A; the
			// container reads 331A04.A before the request.
			private void assertDropContainer(final IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='Set'>" +
						"    <position PPOS='' refID='Y.MAIN:AG.331.04.A' JPOS='CTR'  />" +
						"  </che>" +
						"</message>";
				final Container container =
					DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
				TestCase.assertEquals("331A04.A", container.getLocSlot());
				// FORM_DISPATCH, not FORM_JOB_LIST: setting down at the origin is expected to
				// leave the CHE on the dispatched job with the move unfinished.
				String outputMsg = "/message[@formId=\'FORM_DISPATCH\']";

				assertMessageRequestResponseXPath(inputMsg, outputMsg, inContext);

				final String queryCheStateMsg = "<message type=\'2609\'  MSID=\'8\'>  <che CHID='720'/></message>";

				final String queryCheStateXpath1 = "//work[@count=\'1\']";
				assertMessageRequestResponseXPath(queryCheStateMsg, queryCheStateXpath1, inContext);
				final String queryCheStateXpath2 = "//container[@EQID=\'TEST0000001\']";
				assertMessageRequestResponseXPath(queryCheStateMsg, queryCheStateXpath2, inContext);
				final String queryCituationXpathB1 = "//position[@PPOS='331A04.A']";
				assertMessageRequestResponseXPath(queryCheStateMsg, queryCituationXpathB1, inContext);
				final String queryCituationXpathB2 = "//position[@PPOS='303A16.A']";
				assertMessageRequestResponseXPath(queryCheStateMsg, queryCituationXpathB2, inContext);

				// The move stage is read from the WorkExecution attached to the instruction;
				// CARRY_UNDERWAY here contrasts with CARRY_COMPLETE in the rail and vessel
				// scenarios.
				final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
						WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				final WorkExecution workExecution = workInstruction.getWorkExecution();
				TestCase.assertNotNull(workExecution);
				TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, workExecution.getMoveStageEnum());

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// LADEN_TO_ROW is the status asserted after a lift in the unknown-lift rehandle
				// scenario, so the set at the origin is expected not to advance the step.
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}
			// Single-move setup; the move keeps 303A16.A as its destination, which the set at the
			// origin does not reach.
			private void prepareData(final IEcn4Context inContext) {
		        // associate che to the pool
				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
				TestCase.assertNotNull(che);
				final Pool pool = DomainObjectHandlerTestUtil
					.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
				final PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
					PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
						(long) PowDispatchMode.MANUAL.ordinal()), inContext);
				DomainModelTestUtil.createNewCheZone(inContext);

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);
				WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);

			}
		};
		template.initAndExecute();
	}


    // Vessel load variant: the move is prepared to "05082" and the instruction's LOC_TYPE,
    // MOVE_KIND and LOC_ID are then set to 'V', LOAD and TESTVSL. After the lift, a set with empty
    // refID and PPOS is expected to complete the carry (CARRY_COMPLETE, empty job list) while the
    // container's slot stays 331A04.A.
    @Test
    public void testStradRefIDJobListVesselLoadCarryCompleteWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertPDSLiftContainer(context);
                assertDropContainer(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                //Login
                String inputMsg =
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                "      <pool name='UNASSIGNED'/>" +
                                "    </user>" +
                                "  </che>" +
                                "</message>";

                // Login and availability here use sendRequest and only check that a reply Document
                // came back, not which form it names; the job list step is the first to assert a
                // formId.
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                                "  </che>" +
                                "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            // The job list reply is also checked for the container and both positions.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <joblist fromEQID='TEST0000001' size='1'/>" +
                                "  </che>" +
                                "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                String qryMsg =
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>";
                assertMessageRequestResponseXPath(qryMsg, "//joblist[@totalCnt='1']", inContext);
                assertMessageRequestResponseXPath(qryMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(qryMsg, "//position[@PPOS='331A04.A']", inContext);
                // The to-position is expected as UNASSIGNED-0, not the "05082" passed to
                // prepareMove, after the location fields were changed in prepareData.
                assertMessageRequestResponseXPath(qryMsg, "//position[@PPOS='UNASSIGNED-0']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            // Accepts TEST0000001; the to-position in the dispatched work is again expected as
            // UNASSIGNED-0.
            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                                "  <che CHID='720' action='A'>" +
                                "    <container EQID='TEST0000001'/>" +
                                "  </che>" +
                                "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                String qryMsg =
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>";
                assertMessageRequestResponseXPath(qryMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(qryMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(qryMsg, "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath(qryMsg, "//position[@PPOS='UNASSIGNED-0']", inContext);
            }

            // Lift at the planned refID; FORM_DISPATCH_LIFTED and the same four reply checks as
            // the dispatch step are expected.
            private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2635' MSID='8'>" +
                                "  <che CHID='720' action='Lift' SPOS='2'>" +
                                "    <position PPOS=''  refID='Y.MAIN:AG.331.04.A' JPOS='CTR'  />" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                String qryMsg =
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>";
                assertMessageRequestResponseXPath(qryMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(qryMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(qryMsg, "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath(qryMsg, "//position[@PPOS='UNASSIGNED-0']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            // Set with SPOS='2' and empty PPOS and refID, the same empty position values that give
            // slot "???" for a yard move.
            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2635' MSID='8'>" +
                                "  <che CHID='720' action='Set' SPOS='2'>" +
                                "    <position PPOS='' refID='' JPOS='CTR'/>" +
                                "  </che>" +
                                "</message>";

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.A", container.getLocSlot());

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                String qryMsg =
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>";
                // The job list is expected to be empty after this set, so the vessel move counts
                // as done.
                assertMessageRequestResponseXPath(qryMsg, "//joblist[@totalCnt='0']", inContext);

                // The container is fetched again before the slot check, and it is expected still
                // to read 331A04.A although the work execution reaches CARRY_COMPLETE.
                container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.A", container.getLocSlot());
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class,
                        _workInstructionKeyHolder1.getKey(),
                        inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertNotNull(workExecution);
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, workExecution.getMoveStageEnum());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

            }

            // Single-move setup that overwrites the instruction's location fields after
            // prepareMove and prioritization.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
                TestCase.assertNotNull(che);

                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);

                DomainModelTestUtil.update(
                        che,
                        Collections.singletonMap(
                                CheBizMetafield.POOL,
                                pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(
                        pointOfWork,
                        Collections.singletonMap(
                                PointOfWorkBizMetafield.DISPATCH_MODE,
                                (long) PowDispatchMode.MANUAL.ordinal()), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);
                // The destination passed here is "05082", not a yard slot; the update at the end
                // of this method then overwrites the instruction's location fields.
                WorkFlowTestUtil.prepareMove(
                        _containerNaturalKey1,
                        "331A04.A",
                        _workInstructionKeyHolder1,
                        "05082",
                        inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);

                Map<MetafieldId, Object> map = new HashMap<>();
                // LOC_TYPE is given a Character autoboxed from 'V'; the rail scenario passes
                // Character.valueOf('R'), the same kind of value.
                map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
                map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
                map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
                // This update is passed the key holder itself rather than a fetched
                // WorkInstruction, unlike the rehandle setups, which fetch the instruction first.
                DomainModelTestUtil.update(_workInstructionKeyHolder1, map, inContext);
            }
        };
        template.initAndExecute();
    }

    // Rail load variant: the move goes to "05082" and the instruction's LOC_TYPE, MOVE_KIND and
    // LOC_ID are set to 'R', RLOD and KGM01. Before the accept, the container gets yard-in and
    // yard-out times; the lift is by PPOS and the set uses PPOS NO_SLOT, and the carry is expected
    // to complete with the slot left at 331A04.A.
    @Test
    public void testStradPdsJobListRailLoadCarryCompleteWorkFlow() {
        CacheTemplate templateHolder = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertPDSLiftContainer(context);
                assertDropContainer(context);
            }

            // Login and availability only check that sendRequest returned a Document.
            private void assertLogin(@NotNull IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertBecomeAvailable(@NotNull IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertJobList(@NotNull IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
                // Unlike the vessel case, the job list here reports the to-position as 05082, the
                // value passed to prepareMove.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='05082']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(@NotNull IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                // Fetched through a new ContainerNaturalKey for TEST0000001, the same key as
                // _containerNaturalKey1.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
                TestCase.assertNotNull(container);
                // GregorianCalendar takes a zero-based month argument. The later
                // add(Calendar.DATE, 2) changes this same calendar, so getTime is read before the
                // add for yard-in and after it for yard-out.
                Calendar calendar = new GregorianCalendar(2008, 3, 23);
                Date yardInTime = calendar.getTime();
                // Ecn4Util.setValue is given the container and a member name as a string,
                // "_yardInTime" and then "_yardOutTime"; both are set before the accept request is
                // sent.
                Ecn4Util.setValue(container, "_yardInTime", yardInTime);
                // Worked numbers: yardOutTime is two calendar days after yardInTime. If yard-in
                // falls on day d of a month, yard-out is day d+2, rolling into the next month when
                // d+2 passes its end.
                calendar.add(Calendar.DATE, 2);
                Date yardOutTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);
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
                        "</message>", "//position[@PPOS='05082']", inContext);
            }

            // Lifts by PPOS 331A04.A with action='L' and no refID, as in the planned lift of the
            // unknown-lift rehandle scenario.
            private void assertPDSLiftContainer(@NotNull IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='2'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'  />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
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
                        "</message>", "//position[@PPOS='05082']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            // Drops with action='D', PPOS 'NO_SLOT' and an empty refID; the container reads
            // 331A04.A before the request.
            private void assertDropContainer(@NotNull IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='D' SPOS='2'>" +
                        "    <position PPOS='NO_SLOT' refID='' JPOS='CTR'  />" +
                        "  </che>" +
                        "</message>";
                Container container;
                container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.A", container.getLocSlot());
                // FORM_JOB_LIST with an empty job list is expected after this drop, the same as
                // the vessel load scenario.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='0']", inContext);

                // Re-fetched after the drop; the slot is expected still to read 331A04.A while the
                // work execution is CARRY_COMPLETE and the CHE is IDLE.
                container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.A", container.getLocSlot());
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertNotNull(workExecution);
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, workExecution.getMoveStageEnum());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            // Single-move setup ending with the rail location fields on the instruction.
            private void prepareData(@NotNull IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "05082", inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);

                Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                // Same three fields as the vessel setup, with 'R', RLOD and KGM01. The map is
                // typed Map<MetafieldId, Object>, so the Character and String values fit in one
                // update.
                map.put(WorkInstructionBizMetafield.LOC_TYPE, Character.valueOf('R'));
                map.put(WorkInstructionBizMetafield.MOVE_KIND, "RLOD");
                map.put(WorkInstructionBizMetafield.LOC_ID, "KGM01");
                DomainModelTestUtil.update(_workInstructionKeyHolder1, map, inContext);
            }
        };
        // Starts the rail scenario; the template variable is named templateHolder here but is used
        // the same way as in the other tests.
        templateHolder.initAndExecute();
    }
}
