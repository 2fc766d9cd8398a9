/*
 * Checks DispatchXmlRdtFormHandler.isTruckRequiredForJob against CHE zones seeded into the cache.
 * The single test adds four CheZone records for CHE id 50 and reconfigures CHE 720 as RTG in
 * REQUIRE_HANDLER mode. It logs that CHE in and makes it available through XML RDT messages sent
 * with sendRequest, then runs each from/to case. Every case moves the container in
 * _containerNaturalKey1 and rewrites the slot of the work instruction in
 * _workInstructionKeyHolder1, so those two fields are the state all helpers share. Each handler
 * call runs inside a read action, while zone inserts and plan checks run inside write actions.
 */
package com.talbero.ecn4.xmlrdt.forms;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.memory.impl.TaskQueue;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.CheZone;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtRequestProcessor;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheZoneBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;

import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class DispatchXmlRdtFormHandlerSaTestSuite extends Ecn4TestCase
{
	/**
	 * The whole scenario runs inside a CacheTemplate built on TestConfiguration.DEFAULT, and
	 * nothing happens until initAndExecute is called at the end.
	 */
	@Test
	public void testIsTruckRequiredForJob()
	{
		// The CHE changed and logged in below; its lookup is asserted non-null, so the DEFAULT
		// data must contain it.
		final CheNaturalKey straddleNaturalKey = CheNaturalKey.get("720");

		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
		{
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
			{
				final IEcn4Context context = inBootstrap.getContext();
                // The zones are added before the CHE is changed and logged in, so they are already
                // cached for every case below. Two cover block AG, rows 301–307 and 335–340. Two
                // cover whole blocks M27 and M26, rows 1–300.
                setLiftCheZone(context);
                set2ndLiftCheZone(context);
                setSetCheZone(context);
                set2ndSetCheZone(context);

				Che rmg = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(straddleNaturalKey, context);
				assertNotNull(rmg);

				// Kind and operating mode are stored as enum ordinals widened to long, so
				// reordering CheKind or CheOperatingMode would change what these lines set.
				Ecn4Util.setValue(rmg, "_cheKind", (long)CheKind.RTG.ordinal());
				Ecn4Util.setValue(rmg, "_cheOperatingMode", (long)CheOperatingMode.REQUIRE_HANDLER.ordinal());
				Ecn4Util.setValue(rmg, "_powRef", null);
				Ecn4Util.setValue(rmg, "_pow", 0L);

				// Both requests only assert that a response document came back; its content is not
				// checked.
				loginRMG(context, rmg.getShortName());
				becomeAvailableRMG(context, rmg.getShortName());

				final WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
				assert workInstruction1 != null;

				// The five cases reuse one container and one work instruction, and each call
				// resets both the container position and the target slot, so their order does not
				// matter. The numbers leading each slot line up with the seeded rows. 303 to 303
				// stays within 301–307. 331 lies in neither 301–307 nor 335–340, and it is the one
				// AG case expected to need a truck. 305 to 335 spans the two AG zones. M27 to M27
				// stays in one block, while M27 to M26 crosses blocks even though M26 has its own
				// zone.
				assertTruckRequiredForJob(inBootstrap, workInstruction1, "303A01.A",
						"303A11.A", false, "Move does not require a truck because the move is within the same straddle row");
				assertTruckRequiredForJob(inBootstrap, workInstruction1, "303A02.A",
						"331A02.A", true, "Move requires a truck because RMG does not cover the to pos.");
				assertTruckRequiredForJob(inBootstrap, workInstruction1, "305A03.A",
						"335A03.A", false, "Move does not require a truck because the move is within same yard block covered by RMG");
				assertTruckRequiredForJob(inBootstrap, workInstruction1, "M27A01.A",
						"M27A03.A", false, "Move does not require a truck because the move is within the same block");
				assertTruckRequiredForJob(inBootstrap, workInstruction1, "M27A01.A",
						"M26A03.A", true, "Move requires a truck because the move is not within the same block");

				// These checks change fields in place on the same work instruction, after the
				// position cases; _moveKind is left at RLOD while _moveStage is put back to 1 at
				// the end.
				AbstractReadAction<Void> action = new AbstractReadAction<Void>(inBootstrap.getContext())
				{
					@Override
					protected void run(@NotNull ActionResult<Void> inResult)
					{
						DispatchXmlRdtFormHandler dispatchXmlRdtFormHandler = new DispatchXmlRdtFormHandler();
						// The last position case (M27 to M26, expected true) is still applied
						// here, so changing only the move kind to RECV is expected to flip the
						// answer to false.
						Ecn4Util.setValue(workInstruction1, "_moveKind", "RECV");
						assertFalse("Receival does not require a truck", dispatchXmlRdtFormHandler.isTruckRequiredForJob(workInstruction1, context));

						Ecn4Util.setValue(workInstruction1, "_moveKind", "RLOD");
						WorkExecution workExecution1 = workInstruction1.getWorkExecution();
						// Stage 2, which the message calls CARRY_UNDERWAY, is likewise expected to
						// give false for an RLOD move.
						Ecn4Util.setValue(workExecution1, "_moveStage", 2L);
						assertFalse("CARRY_UNDERWAY Does not allow a truck", dispatchXmlRdtFormHandler.isTruckRequiredForJob(workInstruction1, context));
						Ecn4Util.setValue(workExecution1, "_moveStage", 1L);
					}
				};
				// throwExceptionIfExists follows each execute in this class, so an exception held
				// by the result surfaces in the test.
				ActionResult<Void> actionResult = action.execute();
				actionResult.throwExceptionIfExists();

			}
		};
		template.initAndExecute();
	}

	/**
	 * Runs one from/to case. It puts the container at inFromPos and requires that it still has a
	 * planned work instruction. It then points that instruction's slot at inToPos with twinning
	 * cleared and compares isTruckRequiredForJob with inExpectedResult inside a read action. A
	 * fresh handler is created per call, so no handler state carries between cases.
	 */
	private void assertTruckRequiredForJob(@NotNull Ecn4Bootstrap inBootstrap, @NotNull final WorkInstruction inWorkInstruction1, @NotNull String inFromPos,
										   @NotNull String inToPos, boolean inExpectedResult, @NotNull final String inMessage){
		final IEcn4Context context = inBootstrap.getContext();
		final DispatchXmlRdtFormHandler inDispatchXmlRdtFormHandler = new DispatchXmlRdtFormHandler();
		DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, inFromPos, context);
		// With inPlan true nothing is removed; the call only fails if the container has no next
		// work instruction after being moved.
		assertContainerPlan(_containerNaturalKey1, true, context);
		prepareSingleWorkInstruction(_workInstructionKeyHolder1, inToPos, context);

		AbstractReadAction<Void> action = new AbstractReadAction<Void>(inBootstrap.getContext())
		{
			@Override
			protected void run(@NotNull ActionResult<Void> inResult)
			{
				boolean retVal = inDispatchXmlRdtFormHandler.isTruckRequiredForJob(inWorkInstruction1, context);
				assertEquals(inMessage, inExpectedResult, retVal);
			}
		};
		ActionResult<Void> actionResult = action.execute();
		actionResult.throwExceptionIfExists();
	}


	/**
	 * Builds a CheZone record from raw metafield values, turns it into a domain object and adds it
	 * to the cache through the CheZone mapper in a write action. This zone has G_KEY 1 and P_KEY
	 * -1 and covers block AG rows 301–307, columns 1–6, with matching SEL and ORD ranges and
	 * tracks 0–0. The three other zone helpers repeat these steps and change only the keys (G_KEY
	 * 2–4, P_KEY -2 to -4), block, rows and version.
	 */
	private void setLiftCheZone(IEcn4Context inContext){
		IBundle<CheZone> cheZoneBundle = inContext.getBundleManager().getBundleByDomainObjectClass(CheZone.class);
		assertNotNull(cheZoneBundle);
		IDomainObjectFactory<CheZone> cheZoneFactory = cheZoneBundle.getFactory();
		assertNotNull(cheZoneFactory);
		Map<MetafieldId, Object> values = new HashMap<>();
		{
			values.put(XpsObjectSharedBizMetafield.G_KEY, 1L);
			values.put(XpsObjectSharedBizMetafield.TABLE_ID, 39L);
			values.put(XpsObjectSharedBizMetafield.P_KEY, -1L);
			values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "Che Zone");
			values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
			values.put(CheZoneBizMetafield.CHE_ID, 50L);
			values.put(CheZoneBizMetafield.SEL_BLOCK, "AG");
			values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 301L);
			values.put(CheZoneBizMetafield.SEL_LAST_ROW, 307L);
			values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, 1L);
			values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 6L);
			values.put(CheZoneBizMetafield.ORD_FIRST_ROW, 301L);
			values.put(CheZoneBizMetafield.ORD_LAST_ROW, 307L);
			values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, 1L);
			values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 6L);
			values.put(CheZoneBizMetafield.ORD_FIRST_TRACK, 0L);
			values.put(CheZoneBizMetafield.ORD_LAST_TRACK, 0L);
		}
		XpsObject xpsObject = cheZoneFactory.createXpsObject(values);
		// The queue handed to createDomainObject is processed before the object is added, and the
		// add is done in a write action rather than the read actions used for the handler checks.
		ITaskQueue taskQueue = new TaskQueue(inContext);
		final CheZone domainObject = cheZoneFactory.createDomainObject(xpsObject, taskQueue);
		taskQueue.process();

		AbstractAction<Void> testAction =
			new AbstractWriteAction<Void>(inContext)
			{
				@Override
				protected void run(@NotNull ActionResult<Void> inResult)
				{
					cheZoneBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
				}
			};

		ActionResult<Void> actionResult = testAction.execute();
		actionResult.throwExceptionIfExists();
	}

	/**
	 * Second zone for the same CHE id: whole block M27, rows 1–300, columns 1–6, the block of the
	 * two M27 cases.
	 */
	private void set2ndLiftCheZone(IEcn4Context inContext){
		IBundle<CheZone> cheZoneBundle = inContext.getBundleManager().getBundleByDomainObjectClass(CheZone.class);
		assertNotNull(cheZoneBundle);
		IDomainObjectFactory<CheZone> cheZoneFactory = cheZoneBundle.getFactory();
		assertNotNull(cheZoneFactory);
		Map<MetafieldId, Object> values = new HashMap<>();
		{
			values.put(XpsObjectSharedBizMetafield.G_KEY, 2L);
			values.put(XpsObjectSharedBizMetafield.TABLE_ID, 39L);
			values.put(XpsObjectSharedBizMetafield.P_KEY, -2L);
			values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "Che Zone");
			values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
			values.put(CheZoneBizMetafield.CHE_ID, 50L);
			values.put(CheZoneBizMetafield.SEL_BLOCK, "M27");
			values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 1L);
			values.put(CheZoneBizMetafield.SEL_LAST_ROW, 300L);
			values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, 1L);
			values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 6L);
			values.put(CheZoneBizMetafield.ORD_FIRST_ROW, 1L);
			values.put(CheZoneBizMetafield.ORD_LAST_ROW, 300L);
			values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, 1L);
			values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 6L);
			values.put(CheZoneBizMetafield.ORD_FIRST_TRACK, 0L);
			values.put(CheZoneBizMetafield.ORD_LAST_TRACK, 0L);
		}
		XpsObject xpsObject = cheZoneFactory.createXpsObject(values);
		ITaskQueue taskQueue = new TaskQueue(inContext);
		final CheZone domainObject = cheZoneFactory.createDomainObject(xpsObject, taskQueue);
		taskQueue.process();

		AbstractAction<Void> testAction =
			new AbstractWriteAction<Void>(inContext)
			{
				@Override
				protected void run(@NotNull ActionResult<Void> inResult)
				{
					cheZoneBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
				}
			};

		ActionResult<Void> actionResult = testAction.execute();
		actionResult.throwExceptionIfExists();
	}

	/**
	 * Third zone: block AG rows 335–340, the second AG range used by the 305 to 335 case; it is
	 * the only one seeded with OBJECT_VERSION 2.
	 */
	private void setSetCheZone(IEcn4Context inContext){
		IBundle<CheZone> cheZoneBundle = inContext.getBundleManager().getBundleByDomainObjectClass(CheZone.class);
		assertNotNull(cheZoneBundle);
		IDomainObjectFactory<CheZone> cheZoneFactory = cheZoneBundle.getFactory();
		assertNotNull(cheZoneFactory);
		Map<MetafieldId, Object> values = new HashMap<>();
		{
			values.put(XpsObjectSharedBizMetafield.G_KEY, 3L);
			values.put(XpsObjectSharedBizMetafield.TABLE_ID, 39L);
			values.put(XpsObjectSharedBizMetafield.P_KEY, -3L);
			values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "Che Zone");
			values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 2L);
			values.put(CheZoneBizMetafield.CHE_ID, 50L);
			values.put(CheZoneBizMetafield.SEL_BLOCK, "AG");
			values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 335L);
			values.put(CheZoneBizMetafield.SEL_LAST_ROW, 340L);
			values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, 1L);
			values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 6L);
			values.put(CheZoneBizMetafield.ORD_FIRST_ROW, 335L);
			values.put(CheZoneBizMetafield.ORD_LAST_ROW, 340L);
			values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, 1L);
			values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 6L);
			values.put(CheZoneBizMetafield.ORD_FIRST_TRACK, 0L);
			values.put(CheZoneBizMetafield.ORD_LAST_TRACK, 0L);
		}
		XpsObject xpsObject = cheZoneFactory.createXpsObject(values);
		ITaskQueue taskQueue = new TaskQueue(inContext);
		final CheZone domainObject = cheZoneFactory.createDomainObject(xpsObject, taskQueue);
		taskQueue.process();

		AbstractAction<Void> testAction =
			new AbstractWriteAction<Void>(inContext)
			{
				@Override
				protected void run(@NotNull ActionResult<Void> inResult)
				{
					cheZoneBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
				}
			};

		ActionResult<Void> actionResult = testAction.execute();
		actionResult.throwExceptionIfExists();
	}

	/**
	 * Fourth zone: whole block M26, rows 1–300, the target block of the last position case.
	 */
	private void set2ndSetCheZone(IEcn4Context inContext){
		IBundle<CheZone> cheZoneBundle = inContext.getBundleManager().getBundleByDomainObjectClass(CheZone.class);
		assertNotNull(cheZoneBundle);
		IDomainObjectFactory<CheZone> cheZoneFactory = cheZoneBundle.getFactory();
		assertNotNull(cheZoneFactory);
		Map<MetafieldId, Object> values = new HashMap<>();
		{
			values.put(XpsObjectSharedBizMetafield.G_KEY, 4L);
			values.put(XpsObjectSharedBizMetafield.TABLE_ID, 39L);
			values.put(XpsObjectSharedBizMetafield.P_KEY, -4L);
			values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "Che Zone");
			values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
			values.put(CheZoneBizMetafield.CHE_ID, 50L);
			values.put(CheZoneBizMetafield.SEL_BLOCK, "M26");
			values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 1L);
			values.put(CheZoneBizMetafield.SEL_LAST_ROW, 300L);
			values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, 1L);
			values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 6L);
			values.put(CheZoneBizMetafield.ORD_FIRST_ROW, 1L);
			values.put(CheZoneBizMetafield.ORD_LAST_ROW, 300L);
			values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, 1L);
			values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 6L);
			values.put(CheZoneBizMetafield.ORD_FIRST_TRACK, 0L);
			values.put(CheZoneBizMetafield.ORD_LAST_TRACK, 0L);
		}
		XpsObject xpsObject = cheZoneFactory.createXpsObject(values);
		ITaskQueue taskQueue = new TaskQueue(inContext);
		final CheZone domainObject = cheZoneFactory.createDomainObject(xpsObject, taskQueue);
		taskQueue.process();

		AbstractAction<Void> testAction =
			new AbstractWriteAction<Void>(inContext)
			{
				@Override
				protected void run(@NotNull ActionResult<Void> inResult)
				{
					cheZoneBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
				}
			};

		ActionResult<Void> actionResult = testAction.execute();
		actionResult.throwExceptionIfExists();
	}

	/**
	 * Checks or enforces that a container has a next work instruction. With inPlan false it
	 * removes the instruction returned by getNextWorkInstruction and its work execution, then
	 * asserts that the same call now returns null. It runs as a write action because the false
	 * branch removes objects through the mappers.
	 */
	protected static void assertContainerPlan(ContainerNaturalKey inContainerNaturalKey, final boolean inPlan,
										   final IEcn4Context inContext)
	{
		final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
		assertNotNull(container);

		AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext)
		{
			@Override
			protected void run(ActionResult<Void> inResult)
			{
				WorkInstruction workInstruction = container.getNextWorkInstruction(inContext);

				if(inPlan) {
					assertNotNull("container must have a plan", workInstruction);
				}
				else {
					if(workInstruction != null) {
						inContext.getWorkInstructionMapper().remove(workInstruction);
						inContext.getWorkExecutionMapper().remove(workInstruction.getWorkExecution());
					}
					assertNull("container must not have a plan", container.getNextWorkInstruction(inContext));
				}
			}
		};
		ActionResult<Void> actionResult = action.execute();
		actionResult.throwExceptionIfExists();
	}

	/**
	 * Points the work instruction's LOC_SLOT at inPosition and sets TWIN_WITH to 'X' and
	 * TWIN_INTENDED_CARRY to false. It then asserts that the forward, aft and intended-carry flags
	 * all read false, so each truck case is judged as a single, non-twin move.
	 */
	private static void prepareSingleWorkInstruction(IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder , String inPosition, IEcn4Context inContext){
		WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionIKeyHolder.getKey(), inContext);
		assertNotNull(workInstruction);
		Map<MetafieldId, Object> updateValue = new HashMap<>();
		updateValue.put(WorkInstructionBizMetafield.TWIN_WITH, 'X');
		updateValue.put(WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, Boolean.FALSE);
		updateValue.put(WorkInstructionBizMetafield.LOC_SLOT,inPosition);
		DomainModelTestUtil.update(workInstruction, updateValue, inContext);
		assertFalse(workInstruction.isTwinCarryFwd());
		assertFalse(workInstruction.isTwinCarryAft());
		assertFalse(workInstruction.getTwinIntendedCarry().booleanValue());
	}
	private void loginRMG(IEcn4Context inContext, String inCheId){
		loginEquipment(inCheId, inContext);
	}

	/**
	 * Login and availability send the same message shape: MSID 8, program CHE, LOGN 1234 and pool
	 * UNASSIGNED. They differ only in formId and AVAL, which is 'L' here and 'A' in
	 * becomeAvailableRMG.
	 */
	private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext)
	{
		String messageType = "2632";
		String formId = "FORM_LOGIN";
		String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>\n"
				+ "  <che CHID='" + inEqid + "'>\n"
				+ "    <user AVAL='L' PGRM='CHE' LOGN='1234'>\n"
				+ "      <pool name='UNASSIGNED'/>\n"
				+ "    </user>\n"
				+ "  </che>\n"
				+ "</message>";
		Document outputMessage = sendRequest(inputMsg, inContext);
		assertNotNull(outputMessage);
	}

	/**
	 * Sends the FORM_UNAVAILABLE form with AVAL 'A' for the given CHE and only checks that a reply
	 * came back.
	 */
	private void becomeAvailableRMG(IEcn4Context inContext, String inCheId){
		String messageType = "2632";
		String formId = "FORM_UNAVAILABLE";
		String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>\n"
				+ "  <che CHID='" + inCheId + "'>\n"
				+ "    <user AVAL='A' PGRM='CHE' LOGN='1234'>\n"
				+ "      <pool name='UNASSIGNED'/>\n"
				+ "    </user>\n"
				+ "  </che>\n"
				+ "</message>";
		Document outputMessage = sendRequest(inputMsg, inContext);
		assertNotNull(outputMessage);
	}


	/**
	 * Builds a new XmlRdtRequestProcessor, with its flag set to true, for each request and returns
	 * the tree document of its reply; every caller in this class asserts the result is non-null.
	 */
	@Nullable
	protected Document sendRequest(
			@NotNull String inInputMsg, @NotNull IEcn4Context inContext)
	{
		XmlRdtRequestProcessor xmlRdtRequestProcessor = new XmlRdtRequestProcessor(true, inContext);
		XmlTree xmlTree = xmlRdtRequestProcessor.handleMessage(inInputMsg);
		Document outputMessage = xmlTree.getTreeDocument();

		return outputMessage;
	}

	/**
	 * Both keys are looked up with assertNotNull, so the data loaded for TestConfiguration.DEFAULT
	 * must contain this container and this work instruction.
	 */
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

}
