package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.datasource.impl.MuleTestDataSource;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.StackStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.StackStatusBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.util.CacheHelper;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/*
 * Straddle work flow tests for the XML RDT command forms.
 *
 * The rehandle scenario prepares data, logs in, makes the user available,
 * receives a job, drives empty to the row, and checks that a dispatched
 * container cannot be rehandled.
 */
@Test(groups = {"xmlrdt"})
public class StraddleWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest
{
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048l);

	@Test
	public void testStraddleRehandleDispatchedContainer()
	{
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
		{
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
			{
				IEcn4Context context = inBootstrap.getContext();
				prepareData(context);
				assertLogin(context);
				assertBecomeAvailable(context);
				assertReceiveJob(context);
				// Order matters: each step relies on the CHE state left by the one before, from
				// logged in, to available, to holding a job, to empty at the row.
				assertDriveEmptyToRow(context);
				assertRehandleDispatchedContainer(context);
			}

			private void assertDriveEmptyToRow(final IEcn4Context inContext) throws Exception
			{
				String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
								  "  <che CHID='720' action='B'>" +
								  "    <position PPOS='331A04.C'/>" +
								  "  </che>" +
								  "</message>";
				// Reporting the CHE at a row position with action 'B' must move the form to
				// FORM_EMPTY_AT_ORIGIN and leave the CHE state at EMPTY_AT_ROW.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				assertNotNull(che);
				assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
			}
			private void assertRehandleDispatchedContainer(IEcn4Context inContext) throws Exception
			{
				String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
								  "  <che CHID='720' action='M'>" +
								  "    <container EQID=\"TEST0000001\"/>" +
								  "  </che>" +
								  "</message>";
				// The same FORM_EMPTY_AT_ORIGIN form that reported arrival is posted back with
				// action 'M' naming the container already dispatched to CHE 720, so the expected
				// outcome is a rejection message rather than a form change.
				assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Cannot rehandle dispatched container')]", inContext);
			}

			private void assertReceiveJob(final IEcn4Context inContext) throws Exception
			{
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				assertNotNull(workInstruction);
				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				// The work instruction is assigned to CHE 720 directly through the dispatcher, so
				// the following 2609 poll for that CHE returns the job instead of waiting for
				// scheduling.
				dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);
				String outputMsg = "<message type='2609'  MSID='8'>" +
								   "  <che CHID='720'/>" +
								   "</message>";
				// The same poll message is sent twice; each call checks one XPath, first that the
				// form moved to FORM_EMPTY_TO_ORIGIN and then that the job names TEST0000001.
				assertMessageRequestResponseXPath(outputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
				assertMessageRequestResponseXPath(outputMsg, "//container[@EQID='TEST0000001']", inContext);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				assertEquals("720", workExecution.getFetchCheName());
				// A straddle carrier fetches and carries the container itself, so only the put CHE
				// stays empty after dispatch.
				assertEquals("", workExecution.getPutCheName());
				assertEquals("720", workExecution.getCarryCheName());
			}

			private void assertLogin(final IEcn4Context inContext) throws Exception
			{
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
								  "  <che CHID='720'>" +
								  "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
								  "      <pool name='UNASSIGNED'/>" +
								  "    </user>" +
								  "  </che>" +
								  "</message>";
				Document responseMagDoc = sendRequest(inputMsg, inContext);
				assertNotNull(responseMagDoc);
			}

			private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception
			{
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
								  "  <che CHID='720'>" +
								  "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
								  "  </che>" +
								  "</message>";
				Document responseMagDoc = sendRequest(inputMsg, inContext);
				assertNotNull(responseMagDoc);
			}

			private void prepareData(final IEcn4Context inContext)
			{
				// The container starts at 331A04.A while the drive step reports position 331A04.C,
				// so the CHE arrives in the same row but not at the container's own slot.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "05082", inContext);
				WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);

				Map<MetafieldId,Object> map = new HashMap<MetafieldId,Object>();
				// These values turn the move into a vessel load to TESTVSL, so the job dispatched
				// later is a load rather than a yard move.
				map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
				map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
				map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");

				DomainModelTestUtil.update(_workInstructionKeyHolder1, map, inContext);
			}

		};
		template.initAndExecute();
	}


	// Writes the given status characters straight into the cached stack status found by key,
	// bypassing the data source.
	private void updateStackStatusToMenWorking(String inStatus, Long inKey, IEcn4Context inContext)
	{
		StackStatus stackStatus = DomainObjectHandlerTestUtil.getDomainObjectByKey(StackStatus.class, inKey, inContext);
		assertNotNull(stackStatus);
		DomainModelTestUtil.update(stackStatus, Collections.singletonMap(StackStatusBizMetafield.STATUS_CHARS, (Object)inStatus), Updater.CACHE, inContext);
	}

	// Builds stack status rows for both positions with status "XXXMXX" and inserts them through
	// the mock data source, so they reach the cache the way external updates would.
	private void updateStackStatusToMenWorking(Ecn4Bootstrap inBootstrap, String inFromPosition, String inToPosition)
	{
		IEcn4Context context = inBootstrap.getContext();
		MuleTestDataSource dataSource = (MuleTestDataSource)inBootstrap.getDataSource();

		IBundle<StackStatus> stackStatusBundle = context.getBundleManager().getBundleByDomainObjectClass(StackStatus.class);
		assertNotNull(stackStatusBundle);

		IDomainObjectFactory<StackStatus> stackStatusFactory = stackStatusBundle.getFactory();
		Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
		map.put(XpsObjectSharedBizMetafield.G_KEY, 100l);
		map.put(XpsObjectSharedBizMetafield.TABLE_ID, 33l);
		// Each row needs its own G_KEY and P_KEY; reusing them would make the second insert
		// overwrite the first.
		map.put(XpsObjectSharedBizMetafield.P_KEY, -1685310111l);
		map.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "FromPosition");
		map.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0l);
		map.put(StackStatusBizMetafield.BIN_NAME, inFromPosition);
		map.put(StackStatusBizMetafield.STATUS_CHARS, "XXXMXX");
		map.put(StackStatusBizMetafield.GRID_LANE, 0l);
		XpsObject fromPositionStackStatus = stackStatusFactory.createXpsObject(map);
		map = new HashMap<MetafieldId, Object>();
		map.put(XpsObjectSharedBizMetafield.G_KEY, 101l);
		map.put(XpsObjectSharedBizMetafield.TABLE_ID, 33l);
		map.put(XpsObjectSharedBizMetafield.P_KEY, -1685310222l);
		map.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "ToPosition");
		map.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0l);
		map.put(StackStatusBizMetafield.BIN_NAME, inToPosition);
		map.put(StackStatusBizMetafield.STATUS_CHARS, "XXXMXX");
		map.put(StackStatusBizMetafield.GRID_LANE, 0l);
		XpsObject toPositionStackStatus = stackStatusFactory.createXpsObject(map);
		dataSource.mockInsert(fromPositionStackStatus);
		dataSource.mockInsert(toPositionStackStatus);
		// Gives the cache time to pick up the mocked inserts before the test continues.
		CacheHelper.sleep(5);
	}

	private void waitBeforeTransitioning()
	{
		try
		{
			// Fixed four second pause before moving to the next state; an interruption only
			// shortens it.
			TimeUnit.SECONDS.sleep(4);
		}
		catch (InterruptedException e)
		{
			// Interruption is ignored.
		}
	}
}
