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
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Collections;

import junit.framework.TestCase;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * RMG receiving / delivery workflow scenarios - PDS. formId - SA
 *
 * @noinspection MagicNumber
 */
@Test( groups = { "xmlrdt" } )
public class RMGRecvDlvrPDSWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	// The CHE id must match the CHID used in every XML message below.
	private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get( "720" );

	// These container ids must match the EQID values in the messages and the XPath checks.
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get( "TEST0000001" );
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get( "TEST0000002" );

	// These keys also name the work instructions created in prepareData and are reused later to
	// change the second one.
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get( -1599022048L );
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get( -203975136L );

	@Test
	public void testRMGDelvPdsJobListRehandleNoLiftDropSameSlotWorkFlow() {
		// prepare cache config
		CacheTemplate template = new CacheTemplate( TestConfiguration.DEFAULT ) {
			@Override
			protected void execute( @NotNull Ecn4Bootstrap inBootstrap ) throws Exception {
				// test flow
				IEcn4Context context = inBootstrap.getContext();
				// Order matters: data is prepared before the RMG setup and login, and each later
				// step depends on the CHE state left by the one before it.
				prepareData( context );

				WorkFlowTestUtil.prepareRMG( CHE_NATURAL_KEY, context );

				// Login uses the UNASSIGNED pool, which prepareData assigns to the CHE beforehand.
				assertLogin( context );
				assertBecomeAvailable( context );

				assertJobList( context );
				assertDispatchJob( context );
				assertDropContainerSameSlot( context );
			}

			private void assertLogin( IEcn4Context inContext ) throws Exception {
				final String inputMsg = "" //
				                        + "<message type='2632' formId='FORM_LOGIN' MSID='8'>" //
				                        + "  <che CHID='720'>" //
				                        + "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" //
				                        + "      <pool name='UNASSIGNED'/>" //
				                        + "    </user>" //
				                        + "  </che>" //
				                        + "</message>";
				final Document outputMessage = sendRequest( inputMsg, inContext );

				TestCase.assertNotNull( outputMessage );
			}

			private void assertBecomeAvailable( IEcn4Context inContext ) throws Exception {
				final String inputMsg = "" //
				                        + "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" //
				                        + "  <che CHID='720'>" //
				                        + "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" //
				                        + "  </che>" //
				                        + "</message>";
				final Document outputMessage = sendRequest( inputMsg, inContext );

				TestCase.assertNotNull( outputMessage );
			}

			private void assertJobList( IEcn4Context inContext ) throws Exception {
				final String inputMsg = "" //
				                        + "<message type='2724' formId='FORM_IDLE' MSID='8'>" //
				                        + "  <che CHID='720'>" //
				                        + "    <joblist fromEQID='TEST0000001' size='1'/>" //
				                        + "  </che>" //
				                        + "</message>";

				// The job list request starts from TEST0000001 with size 1, so only the first
				// move's container is expected in the reply.
				assertMessageRequestResponseXPath( inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext );

				// Each 2609 message is a separate request for the CHE's current state; every XPath
				// runs against a fresh response.
				assertMessageRequestResponseXPath( "<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext );

				assertMessageRequestResponseXPath( "<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='TIP']", inContext );
				assertMessageRequestResponseXPath( "<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04.A']", inContext );

				// Check the CHE in the domain

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get( "720" ), inContext );
				TestCase.assertNotNull( che );

				CheECState ecState = che.getECState();
				// After the job list the CHE must still be IDLE in its job step while its overall
				// status is WORKING.
				TestCase.assertEquals( JobStepStatus.IDLE, ecState.getJobStepStateEnum() );
				TestCase.assertEquals( CheStatus.WORKING, ecState.getCheStatusEnum() );
			}

			private void assertDispatchJob( IEcn4Context inContext ) throws Exception {
				final String inputMsg = "" //
				                        + "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" //
				                        + "  <che CHID='720' action='A'>" //
				                        + "    <container EQID='TEST0000001'/>" //
				                        + "  </che>" //
				                        + "</message>";

				// Dispatching TEST0000001 answers with FORM_AUTO_REHANDLE rather than a pickup
				// form, and the follow-up 2609 queries show the job now points at TEST0000002 in
				// 331A04.B.
				assertMessageRequestResponseXPath( inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext );

				assertMessageRequestResponseXPath( "<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext );
				assertMessageRequestResponseXPath( "<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000002']", inContext );
				assertMessageRequestResponseXPath( "<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04.B']", inContext );
			}

			private void assertDropContainerSameSlot( IEcn4Context inContext ) throws Exception {
				final String inputMsg = "" //
				                        + "<message type='2635' MSID='8'>" //
				                        + "  <che CHID='720' action='D'>" //
				                        + "    <position PPOS='331A04.B' JPOS='CTR'/>" //
				                        + "  </che>" //
				                        + "</message>";

				// Dropping at 331A04.B, the slot the rehandle container already occupies, still
				// answers with FORM_AUTO_REHANDLE; the same single work item and container are
				// reported afterwards.
				assertMessageRequestResponseXPath( inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext );

				assertMessageRequestResponseXPath( "<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext );
				assertMessageRequestResponseXPath( "<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000002']", inContext );

				assertMessageRequestResponseXPath( "<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04.B']", inContext );

				// check domain objects consistency

				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CONTAINER_NATURAL_KEY_2, inContext );
				TestCase.assertNotNull( container );
				// After the drop in the same slot, the rehandled container is expected to be
				// recorded at 331A04.B.
				TestCase.assertEquals( "331A04.B", container.getLocSlot() );

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get( "720" ), inContext );
				TestCase.assertNotNull( che );
				// The CHE is expected to move on to LADEN_TO_ROW after the drop.
				TestCase.assertEquals( JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum() );
			}

			private void prepareData( IEcn4Context inContext ) {
				// prepare test data
				// assign the CHE to the unassigned pool
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CHE_NATURAL_KEY, inContext );
				TestCase.assertNotNull( che );
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( PoolNaturalKey.get( "UNASSIGNED" ), inContext );
				TestCase.assertNotNull( pool );
				DomainModelTestUtil.update( che, Collections.singletonMap( CheBizMetafield.POOL, pool.getKey() ), inContext );

				// switch the point of work to manual dispatch
				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( PointOfWorkNaturalKey.get( "UNASSIGNED" ), inContext );
				TestCase.assertNotNull( pointOfWork );
				// The dispatch mode is stored as the enum ordinal converted to long, so reordering
				// PowDispatchMode constants would change the value written here.
				DomainModelTestUtil.update( pointOfWork, Collections.singletonMap( PointOfWorkBizMetafield.DISPATCH_MODE, ( long ) PowDispatchMode.MANUAL.ordinal() ), inContext );

				DomainModelTestUtil.createNewCheZone( inContext );

				// The first move takes TEST0000001 from 331A04.A to TIP and the second moves
				// TEST0000002 from 331A04.B to 331A02.A; these slots are what the position XPath
				// checks below expect.
				WorkFlowTestUtil.prepareMove( CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "TIP", inContext );
				WorkFlowTestUtil.prepareMove( CONTAINER_NATURAL_KEY_2, "331A04.B", WORK_INSTRUCTION_KEY_HOLDER_2, "331A02.A", inContext );

				// detach the container from the second work instruction
				DomainModelTestUtil.update( WORK_INSTRUCTION_KEY_HOLDER_2, Collections.singletonMap( WorkInstructionBizMetafield.CONTAINER_GKEY, 0L ), inContext );
				DomainModelTestUtil.update( WORK_INSTRUCTION_KEY_HOLDER_2, Collections.singletonMap( WorkInstructionBizMetafield.CONTAINER_PKEY, 0L ), inContext );
			}
		};
		// run test
		template.initAndExecute();
	}
}
