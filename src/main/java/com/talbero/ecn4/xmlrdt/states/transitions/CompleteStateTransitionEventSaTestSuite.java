/*
 * Tests how CompleteStateTransitionEvent handles completion messages for a CHE, using cache data
 * loaded through CacheTemplate. Each test sets up domain objects (CHE kind and mode, work
 * instructions, containers, sometimes a rail car) and builds an XML message whose che element
 * holds container children, with or without a position child. It stores that message and the
 * context as request attributes on the CHE's state machine context and calls perform. It then
 * reads back container slots and orientation or the work execution move stage, or checks the text
 * of the XmlRdtStateTransitionException thrown. The private helpers share the key fields declared
 * in the class body, so CHE 721, containers TEST0000001/2 and the two work instruction keys mean
 * the same objects in every helper.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.LoggingSuppressor;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.memory.impl.TaskQueue;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.model.api.LocOrientation;
import com.talbero.ecn4.model.impl.Car;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessage;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachine;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt2")
public class CompleteStateTransitionEventSaTestSuite extends Ecn4TestCase
{
	@Test(enabled = false)
	public void xtestMissingPositionAttribute()
	{
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
		{
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
			{
				final IEcn4Context context = inBootstrap.getContext();

				// Create WI and assign to CHE 150
				final CheNaturalKey cheNaturalKey = CheNaturalKey.get("150");
				IKeyHolder<WorkInstruction> workInstructionNaturalKey = WorkInstructionKeyHolder.get(-1599022048L);
				DomainModelTestUtil.createWorkAssignment(cheNaturalKey, workInstructionNaturalKey, context);

				XmlRdtMessage message = XmlRdtMessage.create(
						"<message type='2630' formId='FORM_REROUTE' MSID='8'>" +
								"\n  <che CHID='150' action='C'>" +
								"\n    <container EQID='TEST0000001'/>" +
								"\n  </che>" +
								"\n</message>"
				);

				final CompleteReRouteStateTransitionEvent completeRerouteStateTransitionEvent = new CompleteReRouteStateTransitionEvent();


				LoggingSuppressor loggingSuppressor = new LoggingSuppressor(CompleteStateTransitionEvent.class)
				{
					@Override
					protected void execute() throws RejectedStateTransitionException
					{
						try
						{
							IXmlRdtManager xmlRdtManager = context.getXmlRdtManager();
							StateMachine stateMachine = xmlRdtManager.getStateMachine(cheNaturalKey);
							IStateContext stateContext = stateMachine.getStateContext();
							stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
							stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, context);
							completeRerouteStateTransitionEvent.perform(StateId.get("FROM"), StateId.get("TO"), stateContext);
							fail("No position specified");

						}
						catch (XmlRdtStateTransitionException ste)
						{
							assertEquals(XmlRdtErrorCode.NO_POSITION_SPECIFIED.getId(), ste.getError().getId());

						}
					}
				};
				loggingSuppressor.initAndExecute();
			}
		};
		template.initAndExecute();
	}


	/**
	 * The work instruction's slot is set to "EC" and the message carries no position child. When
	 * perform rejects the completion, its message must equal the expected text exactly.
	 */
	@Test
	public void testECPositionAttribute()
	{
		// Each test uses the same shape: an anonymous CacheTemplate for a given configuration
		// whose execute receives the bootstrap, started by initAndExecute at the end of the test.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
		{
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
			{
				final IEcn4Context context = inBootstrap.getContext();

				// Create WI and assign to CHE 150
				final CheNaturalKey cheNaturalKey = CheNaturalKey.get("150");
				// This key value matches _workInstructionKeyHolder1, so the helpers further down
				// address the same work instruction.
				IKeyHolder<WorkInstruction> workInstructionNaturalKey = WorkInstructionKeyHolder.get(-1599022048L);
				DomainModelTestUtil.createWorkAssignment(cheNaturalKey, workInstructionNaturalKey, context);
				// The work instruction is read back after createWorkAssignment so its slot can be
				// overwritten before the message is sent.
				WorkInstruction movingWI = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class
						, workInstructionNaturalKey.getKey()
						, context);
				assertNotNull(movingWI);

				// A singleton map changes only LOC_SLOT and leaves the other fields of the work
				// instruction as they were.
				DomainModelTestUtil.update(movingWI, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.LOC_SLOT, "EC"), context);

				XmlRdtMessage message = XmlRdtMessage.create(
						"<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
								"\n  <che CHID='150' action='C'>" +
								"\n    <container EQID='TEST0000001'/>" +
								"\n  </che>" +
								"\n</message>"
				);

				final CompleteStateTransitionEvent completeStateTransitionEvent = new CompleteStateTransitionEvent();
				// perform receives only the two state ids and the state context. The message and
				// the context therefore reach the event only through these request attributes, and
				// both must be set before the call.
				IXmlRdtManager xmlRdtManager = context.getXmlRdtManager();
				StateMachine stateMachine = xmlRdtManager.getStateMachine(cheNaturalKey);
				IStateContext stateContext = stateMachine.getStateContext();
				stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
				stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, context);
				try
				{
					// The fixed state ids "FROM" and "TO" are passed in every test; the assertions
					// look only at the outcome of perform, never at a resulting state.
					completeStateTransitionEvent.perform(StateId.get("FROM"), StateId.get("TO"), stateContext);
				}
				catch (XmlRdtStateTransitionException ise)
				{
					assertEquals("Move cannot be completed to EC or Fail to Deck",ise.getMessage());
				}

			}
		};
		template.initAndExecute();
	}


	/**
	 * The message has no position child. Nothing here catches an exception from perform, so a
	 * rejection leaves execute, and the test expects the completion to go through without an
	 * explicit position.
	 */
	@Test
	public void testOptionalPositionAttribute()
	{
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
		{
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
			{
				final IEcn4Context context = inBootstrap.getContext();

				// Create WI and assign to CHE 150
				final CheNaturalKey cheNaturalKey = CheNaturalKey.get("150");
				IKeyHolder<WorkInstruction> workInstructionNaturalKey = WorkInstructionKeyHolder.get(-1599022048L);
				// Container TEST0000001 is prepared to move from 331A04.C to 303A16.A under the
				// work instruction key before that instruction is assigned to CHE 150.
				WorkFlowTestUtil.prepareMove(ContainerNaturalKey.get("TEST0000001"), "331A04.C", workInstructionNaturalKey, "303A16.A", context);
				DomainModelTestUtil.createWorkAssignment(cheNaturalKey, workInstructionNaturalKey, context);

				XmlRdtMessage message = XmlRdtMessage.create(
						"<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
								"\n  <che CHID='150' action='C'>" +
								"\n    <container EQID='TEST0000001'/>" +
								"\n  </che>" +
								"\n</message>"
				);

				final CompleteStateTransitionEvent completeStateTransitionEvent = new CompleteStateTransitionEvent();
				IXmlRdtManager xmlRdtManager = context.getXmlRdtManager();
				StateMachine stateMachine = xmlRdtManager.getStateMachine(cheNaturalKey);
				IStateContext stateContext = stateMachine.getStateContext();
				stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
				stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, context);
				completeStateTransitionEvent.perform(StateId.get("FROM"), StateId.get("TO"), stateContext);
			}
		};
		template.initAndExecute();
	}

	/**
	 * CHE key shared by the rail and vessel tests; every message those helpers build uses
	 * CHID='721', so this key and that attribute must name the same CHE.
	 */
	private final CheNaturalKey _cheNaturalKey721 = CheNaturalKey.get("721");

	/**
	 * Runs a sequence on CHE 721: first a plain completion before any rail car exists, then a new
	 * rail load setup with car MYCAR1, two rejected rail positions, and finally an accepted one.
	 */
	@Test
	public void testCompleteInvalidRailCarPosition()
	{
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
		{
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
			{
				final IEcn4Context context = inBootstrap.getContext();
				// The CHE is set up before any work instruction is assigned to it; setup fails at
				// once if CHE 721 is absent from the loaded data.
				prepareLiftRSChe721(context);
				createRailLoadWorkInstruction(context);
				// "1111" is completed before createRailCar runs. completePosition fails on any
				// exception, so this position must be accepted.
				completePosition(context, "1111");
				// The rail load instruction is set up a second time, reassigning it and resetting
				// its move to MYCAR1.AB1, before the rail car checks.
				createRailLoadWorkInstruction(context);
				createRailCar(context);
				// MYCAR1XX is not the car MYCAR1 that createRailCar adds, so the position must be
				// rejected with "Invalid railcar position :MYCAR1XX.AB1XX".
				validateInvalidRailCar(context, "MYCAR1XX.AB1XX");
				// MYCAR4 is also not created, giving the expected message "Invalid railcar
				// position :MYCAR4.AB1".
				validateInvalidRailCar(context, "MYCAR4.AB1");
				// MYCAR1.AB2 differs from the planned MYCAR1.AB1 but names the car that exists,
				// and it must complete without error.
				completePosition(context, "MYCAR1.AB2");
			}
		};
		template.initAndExecute();
	}

	/**
	 * The work instruction is planned to rail position MYCAR1.AB1, but completing it to yard slot
	 * 303A16.A must still succeed. Here the rail car is created before the CHE and the instruction
	 * are set up.
	 */
	@Test
	public void testCompleteToYardPlannedRailCar()
	{
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
		{
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
			{
				final IEcn4Context context = inBootstrap.getContext();
				createRailCar(context);
				prepareLiftRSChe721(context);
				createRailLoadWorkInstruction(context);
				completePosition(context, "303A16.A");
			}
		};
		template.initAndExecute();
	}

    /**
     * The CHE is in SELF_COMPLETE mode with a two-leg rail load. A blank PPOS must leave the
     * container at the first leg's own slot and mark its execution COMPLETE.
     */
    @Test
    public void testCompleteToPlannedRailTpPosition()
    {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
        {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
            {
                final IEcn4Context context = inBootstrap.getContext();
                prepareSelfCompleteRSChe721(context);
                createSplitRailLoadWorkInstruction(context);
                assertCompleteTransferMoveToPosition(context, "");
            }
        };
        template.initAndExecute();
    }

	/**
	 * Same setup as the previous test, but PPOS R0170 is given, so the container must end at R0170
	 * rather than at the planned slot.
	 */
	@Test
	public void testCompleteToDifferentRailTpPosition()
	{
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
		{
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
			{
				final IEcn4Context context = inBootstrap.getContext();
				prepareSelfCompleteRSChe721(context);
				createSplitRailLoadWorkInstruction(context);
				assertCompleteTransferMoveToPosition(context, "R0170");
			}
		};
		template.initAndExecute();
	}

    /**
     * Writes the ordinals of REACHSTACKER and SELF_COMPLETE, cast to long, into the values named
     * _cheKind and _cheOperatingMode. It differs from prepareLiftRSChe721 only in the operating
     * mode.
     */
    private void prepareSelfCompleteRSChe721(@NotNull IEcn4Context inContext) throws Exception {
        final Che reachStackerChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey721, inContext);
        assertNotNull(reachStackerChe);
        Ecn4Util.setValue(reachStackerChe, "_cheKind", (long) CheKind.REACHSTACKER.ordinal());
        Ecn4Util.setValue(reachStackerChe, "_cheOperatingMode", (long) CheOperatingMode.SELF_COMPLETE.ordinal());
    }
    /**
     * Sends a completion for container TEST0000001 on CHE 721 and fails if perform throws. It then
     * checks where the container ended up and that the first work instruction's execution reached
     * the COMPLETE stage.
     */
    private void assertCompleteTransferMoveToPosition(@NotNull IEcn4Context inContext, final String inPPOS) {
		XmlRdtMessage message = XmlRdtMessage.create(
				"<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
						"\n  <che CHID='721' action='C'>" +
						"\n    <container EQID='TEST0000001'>" +
						"\n      <position PPOS='" + inPPOS + "'/>" +
						"    </container>" +
						"   </che>" +
						"\n</message>");

		final CompleteStateTransitionEvent completeStateTransitionEvent = new CompleteStateTransitionEvent();
		IXmlRdtManager xmlRdtManager = inContext.getXmlRdtManager();
		StateMachine stateMachine = xmlRdtManager.getStateMachine(_cheNaturalKey721);
		IStateContext stateContext = stateMachine.getStateContext();
		stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
		stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, inContext);
		try
		{
			completeStateTransitionEvent.perform(StateId.get("FROM"), StateId.get("TO"), stateContext);
		}
		catch (XmlRdtStateTransitionException ise)
		{
			fail("Completion of Valid Rail car slot is failed");
		}
		// _workInstructionKeyHolder1 is the leg assigned to CHE 721 in
		// createSplitRailLoadWorkInstruction, so that is the instruction whose outcome is checked.
		WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class
				, _workInstructionKeyHolder1.getKey()
				, inContext);

		assertNotNull(workInstruction);
		Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
		assertNotNull(container);
		// StringUtils.isBlank is true for null, "" and whitespace-only strings. Any of these means
		// the container is expected at the work instruction's slot rather than at a given
		// position.
		if (StringUtils.isBlank(inPPOS))
		{
			assertEquals(workInstruction.getLocSlot(), container.getLocSlot());
		}
		else
		{

			assertEquals(inPPOS, container.getLocSlot());
		}
		// The work execution must exist after completion, and its stage is compared through
		// getMoveStageEnum.
		WorkExecution workExecution = workInstruction.getWorkExecution();
		assertNotNull(workExecution);
		assertEquals(WorkExecutionMoveStage.COMPLETE, workExecution.getMoveStageEnum());
	}

	/**
	 * Same as prepareSelfCompleteRSChe721 but with mode REQUIRE_HANDLER; tests call it before
	 * assigning work to CHE 721.
	 */
	private void prepareLiftRSChe721(@NotNull IEcn4Context inContext) throws Exception {
		final Che reachStackerChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey721, inContext);
		assertNotNull(reachStackerChe);
		Ecn4Util.setValue(reachStackerChe, "_cheKind", (long) CheKind.REACHSTACKER.ordinal());
		Ecn4Util.setValue(reachStackerChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
	}

	/**
	 * Uses the HPC configuration. CHE 150 is made a twin-lift-capable RMG holding two assigned
	 * instructions, FWD and AFT, and the message gives only JPOS, with no position children. The
	 * completion must succeed and leave each container at its instruction's slot.
	 */
	@Test
	public void testIsAdjcentPositionValidation()
	{
		CacheTemplate template = new CacheTemplate(TestConfiguration.HPC)
		{
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
			{
				final IEcn4Context context = inBootstrap.getContext();
				final CheNaturalKey cheNaturalKey = CheNaturalKey.get("150");
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, context);
				assertNotNull(liftChe);
				// Twin-lift capability goes through a metafield update, while the CHE kind is
				// written directly by name as a long ordinal.
				DomainModelTestUtil.update(liftChe, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.TWIN_LIFT_CAPABLE, true), context);
				Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
				IKeyHolder<WorkInstruction> fwdWorkInstructionNaturalKey = WorkInstructionKeyHolder.get(-1599022048L);
				IKeyHolder<WorkInstruction> aftWorkInstructionNaturalKey = WorkInstructionKeyHolder.get(-203975136L);
				// Forward leg: TEST0000001 to MB10317.1. Aft leg below: TEST0000002 to MB10517.1.
				WorkFlowTestUtil.prepareMove(ContainerNaturalKey.get("TEST0000001"), "MC10517.1", fwdWorkInstructionNaturalKey, "MB10317.1", context);
				WorkFlowTestUtil.prepareMove(ContainerNaturalKey.get("TEST0000002"), "MC10317.1", aftWorkInstructionNaturalKey, "MB10517.1", context);
				// Both instructions are assigned to CHE 150 in one call, forward first, then aft.
				DomainModelTestUtil.createWorkAssignment(cheNaturalKey, fwdWorkInstructionNaturalKey, aftWorkInstructionNaturalKey, context);

				WorkInstruction movingWI = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class
						, fwdWorkInstructionNaturalKey.getKey()
						, context);
				assertNotNull(movingWI);
				// LOC_SLOT is set to the same slot that prepareMove used as the destination; the
				// aft instruction gets the same treatment below.
				DomainModelTestUtil.update(movingWI, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.LOC_SLOT, "MB10317.1"), context);

				WorkInstruction movingWIAft = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class
						, aftWorkInstructionNaturalKey.getKey()
						, context);
				assertNotNull(movingWIAft);
				DomainModelTestUtil.update(movingWIAft, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.LOC_SLOT, "MB10517.1"), context);
				final XmlRdtMessage message = XmlRdtMessage.create(
						"<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
								"  <che CHID='150' action='C'>" +
								"    <container EQID='TEST0000001' JPOS='FWD'/>" +
								"    <container EQID='TEST0000002' JPOS='AFT'/>" +
								"  </che>" +
								"</message>"
				);
				final CompleteStateTransitionEvent completeStateTransitionEvent = new CompleteStateTransitionEvent();
				IXmlRdtManager xmlRdtManager = context.getXmlRdtManager();
				StateMachine stateMachine = xmlRdtManager.getStateMachine(cheNaturalKey);
				IStateContext stateContext = stateMachine.getStateContext();
				stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
				stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, context);
				try
				{
					completeStateTransitionEvent.perform(StateId.get("FROM"), StateId.get("TO"), stateContext);
					Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
					assertNotNull(fwdContainer);
					Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, context);
					assertNotNull(aftContainer);
                    // The expected slots are the ones set on the instructions: MB10317.1 forward
                    // and MB10517.1 aft.
                    assertEquals("MB10317.1", fwdContainer.getContainerPosition().getLocSlot());
                    assertEquals("MB10517.1", aftContainer.getContainerPosition().getLocSlot());
				}
				catch (XmlRdtStateTransitionException ise)
				{
					// The exception text is appended to the failure message, so the reason for the
					// rejection shows up in the report.
					fail("failed, As provide positions are adjacent positions"+ ise.getMessage());
				}
			}
		};
		template.initAndExecute();
	}

	/**
	 * Same twin-lift setup under the DEFAULT configuration, but with slots 303A16.A and 304A16.B.
	 * The completion must be rejected with a message containing "are not fit for twin lift".
	 */
	@Test
	public void testIsNotAdjcentPositionValidation()
	{
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
		{
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
			{
				final IEcn4Context context = inBootstrap.getContext();
				final CheNaturalKey cheNaturalKey = CheNaturalKey.get("150");
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, context);
				assertNotNull(liftChe);
				DomainModelTestUtil.update(liftChe, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.TWIN_LIFT_CAPABLE, true), context);
				Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
				IKeyHolder<WorkInstruction> fwdWorkInstructionNaturalKey = WorkInstructionKeyHolder.get(-1599022048L);
				IKeyHolder<WorkInstruction> aftWorkInstructionNaturalKey = WorkInstructionKeyHolder.get(-203975136L);
				WorkFlowTestUtil.prepareMove(ContainerNaturalKey.get("TEST0000001"), "331A04.C", fwdWorkInstructionNaturalKey, "303A16.A", context);
				// The aft leg is prepared to 302A16.A, but the update further down overrides its
				// LOC_SLOT to 304A16.B. The pair checked is therefore 303A16.A and 304A16.B.
				WorkFlowTestUtil.prepareMove(ContainerNaturalKey.get("TEST0000002"), "330A04.C", aftWorkInstructionNaturalKey, "302A16.A", context);
				DomainModelTestUtil.createWorkAssignment(cheNaturalKey, fwdWorkInstructionNaturalKey, aftWorkInstructionNaturalKey, context);

				WorkInstruction movingWI = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class
						, fwdWorkInstructionNaturalKey.getKey()
						, context);
				assertNotNull(movingWI);
				DomainModelTestUtil.update(movingWI, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.LOC_SLOT, "303A16.A"), context);

				WorkInstruction movingWIAft = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class
						, aftWorkInstructionNaturalKey.getKey()
						, context);
				assertNotNull(movingWIAft);
				DomainModelTestUtil.update(movingWIAft, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.LOC_SLOT, "304A16.B"), context);
				final XmlRdtMessage message = XmlRdtMessage.create(
						"<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
								"  <che CHID='150' action='C'>" +
								"    <container EQID='TEST0000001' JPOS='FWD'/>" +
								"    <container EQID='TEST0000002' JPOS='AFT'/>" +
								"  </che>" +
								"</message>"
				);
				final CompleteStateTransitionEvent completeStateTransitionEvent = new CompleteStateTransitionEvent();
				IXmlRdtManager xmlRdtManager = context.getXmlRdtManager();
				StateMachine stateMachine = xmlRdtManager.getStateMachine(cheNaturalKey);
				IStateContext stateContext = stateMachine.getStateContext();
				stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
				stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, context);
				try
				{
					completeStateTransitionEvent.perform(StateId.get("FROM"), StateId.get("TO"), stateContext);
					// fail is reached only if perform returns normally, which this test treats as
					// the wrong outcome.
					fail("falied, As provide positions are not adjcent positions");
				}
				catch (XmlRdtStateTransitionException ise)
				{
					// Only a substring is checked, so the rest of the message may name the
					// containers or slots in any form.
					assertContains("are not fit for twin lift", ise.getMessage());
				}
			}
		};
		template.initAndExecute();
	}

	/**
	 * Like testIsAdjcentPositionValidation, but each container sends an explicit PPOS with its
	 * JPOS, and the slots are swapped: forward MB10517.1, aft MB10317.1. Success is expected with
	 * the pair in this order too.
	 */
	@Test
	public void testIsAdjcentPositionValidationToCompleteDispatch()
	{
		CacheTemplate template = new CacheTemplate(TestConfiguration.HPC)
		{
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
			{
				final IEcn4Context context = inBootstrap.getContext();
				final CheNaturalKey cheNaturalKey = CheNaturalKey.get("150");
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, context);
				assertNotNull(liftChe);
				DomainModelTestUtil.update(liftChe, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.TWIN_LIFT_CAPABLE, true), context);
				Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
				IKeyHolder<WorkInstruction> fwdWorkInstructionNaturalKey = WorkInstructionKeyHolder.get(-1599022048L);
				IKeyHolder<WorkInstruction> aftWorkInstructionNaturalKey = WorkInstructionKeyHolder.get(-203975136L);
				// The destinations here are the reverse of the first adjacent test, so the two
				// tests together cover both orderings of the same two slots.
				WorkFlowTestUtil.prepareMove(ContainerNaturalKey.get("TEST0000001"), "MC10517.1", fwdWorkInstructionNaturalKey, "MB10517.1", context);
				WorkFlowTestUtil.prepareMove(ContainerNaturalKey.get("TEST0000002"), "MC10317.1", aftWorkInstructionNaturalKey, "MB10317.1", context);
				DomainModelTestUtil.createWorkAssignment(cheNaturalKey, fwdWorkInstructionNaturalKey, aftWorkInstructionNaturalKey, context);
				WorkInstruction movingWI = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class
						, fwdWorkInstructionNaturalKey.getKey()
						, context);
				assertNotNull(movingWI);
				DomainModelTestUtil.update(movingWI, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.LOC_SLOT, "MB10517.1"), context);

				WorkInstruction movingWIAft = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class
						, aftWorkInstructionNaturalKey.getKey()
						, context);
				assertNotNull(movingWIAft);
				DomainModelTestUtil.update(movingWIAft, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.LOC_SLOT, "MB10317.1"), context);
				final XmlRdtMessage message = XmlRdtMessage.create(
						"<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
								"  <che CHID='150' action='C'>" +
								"    <container EQID='TEST0000001'>" +
								"       <position PPOS='MB10517.1' JPOS='FWD'/>" +
								"    </container>" +
								"    <container EQID='TEST0000002' >" +
								"       <position PPOS='MB10317.1' JPOS='AFT'/>" +
								"    </container>" +
								"  </che>" +
								"</message>"
				);
				final CompleteStateTransitionEvent completeStateTransitionEvent = new CompleteStateTransitionEvent();
				IXmlRdtManager xmlRdtManager = context.getXmlRdtManager();
				StateMachine stateMachine = xmlRdtManager.getStateMachine(cheNaturalKey);
				IStateContext stateContext = stateMachine.getStateContext();
				stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
				stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, context);
				try
				{
					completeStateTransitionEvent.perform(StateId.get("FROM"), StateId.get("TO"), stateContext);
					Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
					assertNotNull(fwdContainer);
					Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, context);
					assertNotNull(aftContainer);
                    assertEquals("MB10517.1", fwdContainer.getContainerPosition().getLocSlot());
                    assertEquals("MB10317.1", aftContainer.getContainerPosition().getLocSlot());
				}
				catch (XmlRdtStateTransitionException ise)
				{
					fail("falied, As provide positions are adjcent positions"+ ise.getMessage());
				}
			}
		};
		template.initAndExecute();
	}

	/**
	 * Same as testIsNotAdjcentPositionValidation, but the slots 303A16.A and 304A16.B are sent
	 * explicitly as PPOS. The rejection text must still contain "are not fit for twin lift".
	 */
	@Test
	public void testIsNotAdjcentPositionValidationToCompleteDispatch()
	{
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
		{
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
			{
				final IEcn4Context context = inBootstrap.getContext();
				final CheNaturalKey cheNaturalKey = CheNaturalKey.get("150");
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, context);
				assertNotNull(liftChe);
				DomainModelTestUtil.update(liftChe, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.TWIN_LIFT_CAPABLE, true), context);
				Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
				IKeyHolder<WorkInstruction> fwdWorkInstructionNaturalKey = WorkInstructionKeyHolder.get(-1599022048L);
				IKeyHolder<WorkInstruction> aftWorkInstructionNaturalKey = WorkInstructionKeyHolder.get(-203975136L);
				WorkFlowTestUtil.prepareMove(ContainerNaturalKey.get("TEST0000001"), "331A04.C", fwdWorkInstructionNaturalKey, "303A16.A", context);
				// As in the earlier non-adjacent test, the aft destination 302A16.A is later
				// replaced by LOC_SLOT 304A16.B.
				WorkFlowTestUtil.prepareMove(ContainerNaturalKey.get("TEST0000002"), "330A04.C", aftWorkInstructionNaturalKey, "302A16.A", context);
				DomainModelTestUtil.createWorkAssignment(cheNaturalKey, fwdWorkInstructionNaturalKey, aftWorkInstructionNaturalKey, context);

				WorkInstruction movingWI = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class
						, fwdWorkInstructionNaturalKey.getKey()
						, context);
				assertNotNull(movingWI);
				DomainModelTestUtil.update(movingWI, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.LOC_SLOT, "303A16.A"), context);

				WorkInstruction movingWIAft = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class
						, aftWorkInstructionNaturalKey.getKey()
						, context);
				assertNotNull(movingWIAft);
				DomainModelTestUtil.update(movingWIAft, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.LOC_SLOT, "304A16.B"), context);
				final XmlRdtMessage message = XmlRdtMessage.create(
						"<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
								"  <che CHID='150' action='C'>" +
								"    <container EQID='TEST0000001'>" +
								"       <position PPOS='303A16.A' JPOS='FWD'/>" +
								"    </container>" +
								"    <container EQID='TEST0000002' >" +
								"       <position PPOS='304A16.B' JPOS='AFT'/>" +
								"    </container>" +
								"  </che>" +
								"</message>"
				);
				final CompleteStateTransitionEvent completeStateTransitionEvent = new CompleteStateTransitionEvent();
				IXmlRdtManager xmlRdtManager = context.getXmlRdtManager();
				StateMachine stateMachine = xmlRdtManager.getStateMachine(cheNaturalKey);
				IStateContext stateContext = stateMachine.getStateContext();
				stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
				stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, context);
				try
				{
					completeStateTransitionEvent.perform(StateId.get("FROM"), StateId.get("TO"), stateContext);
					fail("falied, As provide positions are not adjcent positions");
				}
				catch (XmlRdtStateTransitionException ise)
				{
					assertContains("are not fit for twin lift", ise.getMessage());
				}
			}
		};
		template.initAndExecute();
	}

	/**
	 * Shared keys used by the helpers. The work instruction key values match the local keys in the
	 * twin-lift tests, so both address the same instructions.
	 */
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

	/**
	 * Prepares a vessel load whose destination is "05082" and completes to that same PPOS on CHE
	 * 721. The completion must not take effect: the move must not be complete and the container
	 * must not be at "05082".
	 */
	public void testCompleteToVesselLoadPosition()
	{
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
		{
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
			{
				final IEcn4Context context = inBootstrap.getContext();
				prepareLiftRSChe721(context);
				DomainModelTestUtil.createWorkAssignment(_cheNaturalKey721, _workInstructionKeyHolder1, context);
				// Moves the container from 331A04.C toward "05082" and turns the instruction into
				// a vessel load.
				prepareData("331A04.C", "05082",context);
				validateCompleteToVesselPosition(context,"05082");
			}

			// If perform throws, the text must contain "Invalid yard position 05082". After the
			// call, the instruction's move stage and the container's slot are both compared
			// against the completed values, and neither may match.
			private void validateCompleteToVesselPosition(@NotNull IEcn4Context inContext,String inPPOS)
			{
				XmlRdtMessage message = XmlRdtMessage.create(
						"<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
								"\n  <che CHID='721' action='C'>" +
								"\n    <container EQID='TEST0000001'>" +
								"\n      <position PPOS='" + inPPOS + "'/>" +
								"    </container>" +
								"   </che>" +
								"\n</message>");

				final CompleteStateTransitionEvent completeStateTransitionEvent = new CompleteStateTransitionEvent();
				IXmlRdtManager xmlRdtManager = inContext.getXmlRdtManager();
				StateMachine stateMachine = xmlRdtManager.getStateMachine(_cheNaturalKey721);
				IStateContext stateContext = stateMachine.getStateContext();
				stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
				stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, inContext);
				try
				{
					completeStateTransitionEvent.perform(StateId.get("FROM"), StateId.get("TO"), stateContext);
				}
				catch (XmlRdtStateTransitionException ise)
				{
					// The expected text includes the PPOS value, so it only fits the "05082"
					// argument used here.
					assertContains("Invalid yard position 05082",ise.getMessage());
				}

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class
						, _workInstructionKeyHolder1.getKey()
						, inContext);
				assertNotNull(workInstruction);
				assertNotEquals(WorkExecutionMoveStage.COMPLETE,workInstruction.getWorkExecution().getMoveStage());
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				assertNotNull(container);
				assertNotEquals(inPPOS,container.getLocSlot());

			}

			// Runs prepareMove for container 1 and instruction 1, sets the shared parameter ECPRM1
			// for the VS_LOAD literal to "1", and sets the prioritization value 'D'. It then
			// writes LOC_TYPE 'V', MOVE_KIND "LOAD" and LOC_ID "TESTVSL" in a single update.
			private void prepareData(String inFromSlot, @NotNull String inToSlot, IEcn4Context inContext)
			{
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, inFromSlot, _workInstructionKeyHolder1, inToSlot, inContext);
				DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.VS_LOAD.getLiteral(), "1");
				WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
				Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
				map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
				map.put(WorkInstructionBizMetafield.MOVE_KIND,"LOAD");
				map.put(WorkInstructionBizMetafield.LOC_ID,"TESTVSL");
				DomainModelTestUtil.update(_workInstructionKeyHolder1, map, inContext);

			}
		};
		template.initAndExecute();

	}



	// On complete dispatch the container LocOrientation takes the WI LocOrientation, ANY when the WI sets none.
	@Test
	public void testLocOrientationOnCompletion()
	{
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
		{
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
			{
				final IEcn4Context context = inBootstrap.getContext();

                // The container is first placed at 303A14.A; the instruction points it at slot
                // 303A16.A and is assigned to CHE 721.
                prepareMove(_cheNaturalKey721, _workInstructionKeyHolder1, _containerNaturalKey1, "303A16.A", "303A14.A", context);
                // The orientation is stored as the serial value of EAST, the same form
                // assertDoorDirection compares against.
                DomainModelTestUtil.update(_workInstructionKeyHolder1,
                        Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.LOC_ORIENTATION,LocOrientation.EAST.toSerialValue()), context);
				WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class
						, _workInstructionKeyHolder1.getKey()
						, context);
				assertNotNull(workInstruction1);
				// cheCompleteAction catches nothing, so any rejection ends the test before the
				// orientation check.
				cheCompleteAction(context, _cheNaturalKey721.value(), "TEST0000001", _cheNaturalKey721);
				// workInstruction1 was read before completion; the container is reached through it
				// afterwards, so the check sees the container's current position data.
				assertDoorDirection(workInstruction1,LocOrientation.EAST);
				// The second instruction reuses the same container but passes an empty position,
				// so the container is not moved, and no orientation is set on this instruction.
				prepareMove(_cheNaturalKey721, _workInstructionKeyHolder2, _containerNaturalKey1, "305A16.A", "", context);
				WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class
						, _workInstructionKeyHolder2.getKey()
						, context);
				assertNotNull(workInstruction2);
				cheCompleteAction(context, _cheNaturalKey721.value(), "TEST0000001", _cheNaturalKey721);
				assertDoorDirection(workInstruction2,LocOrientation.ANY);
			}
			// Compares the container position's long orientation with the expected
			// LocOrientation's serial value.
			private void assertDoorDirection(WorkInstruction inWI, LocOrientation inLocOrientation) {
			    Container container = inWI.getContainer();
				assertNotNull(container);
				ContainerPosition containerPosition = container.getContainerPosition();
				long locOrientationSerial = containerPosition.getLocOrientation();
				assertEquals(inLocOrientation.toSerialValue(), locOrientationSerial);
		}
			// Sends a completion naming the given CHE and container with no position child;
			// exceptions from perform propagate to the caller.
			private void cheCompleteAction(IEcn4Context inContext, String inChe, String inContainer, CheNaturalKey inCheNaturalKey) throws Exception {
				XmlRdtMessage message = XmlRdtMessage.create(
						"<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
								"\n  <che CHID='" + inChe + "' action='C'>" +
								"\n    <container EQID='" + inContainer + "'/>" +
								"  </che>" +
								"\n</message>"
				);
				final CompleteStateTransitionEvent completeStateTransitionEvent = new CompleteStateTransitionEvent();
				IXmlRdtManager xmlRdtManager = inContext.getXmlRdtManager();
				StateMachine stateMachine = xmlRdtManager.getStateMachine(inCheNaturalKey);
				IStateContext stateContext = stateMachine.getStateContext();
				stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
				stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, inContext);
				completeStateTransitionEvent.perform(StateId.get("FROM"), StateId.get("TO"), stateContext);
			}
		};
		template.initAndExecute();
	}

	/**
	 * Links an existing work instruction to an existing container and a slot, then assigns it to
	 * the CHE. Both objects must already exist in the cache, otherwise the assertNotNull checks
	 * fail.
	 */
	private void prepareMove(@NotNull CheNaturalKey inCheKey, @NotNull IKeyHolder<WorkInstruction> inWiKeyHolder, @NotNull ContainerNaturalKey inContainerNaturalKey, @NotNull String inLocSlot, @NotNull String inContainerPosition, @NotNull IEcn4Context inContext) {
		Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
		assertNotNull(container);
		// An empty string skips repositioning, which testLocOrientationOnCompletion relies on for
		// its second completion.
		if (!inContainerPosition.isEmpty()) {
			DomainModelTestUtil.updateContainerPosition(inContainerNaturalKey, inContainerPosition, inContext);
		}
		WorkInstruction movingWI = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class
				, inWiKeyHolder.getKey()
				, inContext);
		assertNotNull(movingWI);
		Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
		// Both CONTAINER_GKEY and CONTAINER_PKEY are set to the container's key, so the
		// instruction refers to the container in both fields.
		values.put(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey());
		values.put(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey());
		values.put(WorkInstructionBizMetafield.LOC_SLOT, inLocSlot);
		DomainModelTestUtil.update(movingWI, values, inContext);
		// The assignment is made last, after the instruction already points at its container and
		// slot.
		DomainModelTestUtil.createWorkAssignment(inCheKey, inWiKeyHolder, inContext);
	}

    /**
     * Adds rail car MYCAR1 to the cache so that positions starting with MYCAR1 can be checked
     * against an existing car.
     */
    private void createRailCar(IEcn4Context inContext) {
        final IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
        assertNotNull(carIBundle);
        final IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();
        Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
        // G_KEY and P_KEY get the same value, and OBJECT_VERSION starts at 0.
        values.put(XpsObjectSharedBizMetafield.G_KEY, -5001l);
        values.put(XpsObjectSharedBizMetafield.P_KEY, -5001l);
        values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6l);
        // ENTITY_NAME and CAR_ID are both "MYCAR1", the car name used in positions such as
        // MYCAR1.AB1.
        values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "MYCAR1");
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0l);
        values.put(CarBizMetafield.CAR_ID, "MYCAR1");
        values.put(CarBizMetafield.SLOT, "3");
        values.put(CarBizMetafield.TRACK, "4");
        values.put(CarBizMetafield.DIRECTION_FLIPPED, Boolean.TRUE);
        // The raw object is built from the value map first. The domain object is then created
        // against a task queue, and the queue is processed before the car is added.
        final XpsObject xpsCar = carFactory.createXpsObject(values);
        ITaskQueue taskQueue = new TaskQueue(inContext);
        final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
        taskQueue.process();
        // The car is added through its bundle's mapper with Updater.CACHE inside a write action.
        final AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext)
        {
            @Override
            protected void run(final @NotNull ActionResult<Void> inResult)
            {
                carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
            }
        };
        final ActionResult<Void> actionResult = testAction.execute();
        // execute returns a result instead of throwing, and throwExceptionIfExists raises any
        // failure recorded in that result so the test stops.
        actionResult.throwExceptionIfExists();
        assertNotNull(xpsCar);
    }

    /**
     * Assigns instruction 1 to CHE 721 and prepares container 1 to move from R0172 to MYCAR1.AB1.
     * It then sets rail location type 'R', move kind RLOD and location id MYCAR1.AB1.
     */
    private void createRailLoadWorkInstruction(@NotNull IEcn4Context inContext) throws Exception {
        DomainModelTestUtil.createWorkAssignment(_cheNaturalKey721, _workInstructionKeyHolder1, inContext);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "R0172", _workInstructionKeyHolder1, "MYCAR1.AB1", inContext);
        Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
        map.put(WorkInstructionBizMetafield.LOC_TYPE, 'R');
        map.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name());
        map.put(WorkInstructionBizMetafield.LOC_ID, "MYCAR1.AB1");
        DomainModelTestUtil.update(_workInstructionKeyHolder1, map, inContext);
    }

	/**
	 * Builds two legs for one container: leg 2 (move number 2) from R0172 to rail position
	 * MYCAR1.AB1, and leg 1 (move number 1) from yard 289A02.A to R0172. Only leg 1 is assigned to
	 * CHE 721.
	 */
	private void createSplitRailLoadWorkInstruction(@NotNull IEcn4Context inContext) throws Exception
    {
		Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
		assertNotNull(container);
		final Long containerKey = Ecn4Util.getKey(container);

        // Create first work instruction
		Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
		map.put(WorkInstructionBizMetafield.CONTAINER_GKEY, containerKey);
		// Move numbers are doubles here: 2d marks the rail leg, and the yard leg below uses 1d.
		map.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2d);
		map.put(WorkInstructionBizMetafield.LOC_TYPE, 'R');
		map.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name());
		map.put(WorkInstructionBizMetafield.LOC_ID, "MYCAR1.AB1");
		DomainModelTestUtil.update(_workInstructionKeyHolder2, map, inContext);
		// prepareMove runs after the field update for this leg, so the move it prepares applies to
		// an instruction that already has its move number and location.
		WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "R0172", _workInstructionKeyHolder2, "MYCAR1.AB1", inContext);
		WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
		assertNotNull(wi2);

        // Create second work instruction. The order of execution should be this first
        map.clear();
        map.put(WorkInstructionBizMetafield.CONTAINER_GKEY, containerKey);
        map.put(WorkInstructionBizMetafield.MOVE_NUMBER, 1d);
        map.put(WorkInstructionBizMetafield.LOC_TYPE, 'Y');
        map.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name());
        map.put(WorkInstructionBizMetafield.LOC_ID, "R01-72");
        // map.clear() above ensures this update writes only the yard leg's values, not the rail
        // leg's.
        DomainModelTestUtil.update(_workInstructionKeyHolder1, map, inContext);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "289A02.A", _workInstructionKeyHolder1, "R0172", inContext);
        WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        assertNotNull(wi1);

		// Only the first leg is assigned, so a completion on CHE 721 acts on the move from
		// 289A02.A.
		DomainModelTestUtil.createWorkAssignment(_cheNaturalKey721, _workInstructionKeyHolder1, inContext);

        Container ctr1 = wi1.getContainer();
        assertNotNull(ctr1);
        Container ctr2 = wi2.getContainer();
        assertNotNull(ctr2);
        // Both legs must refer to the same container; this is checked by comparing equipment ids.
        assertEquals(ctr1.getEquipmentId(), ctr2.getEquipmentId());

        // The container is placed at 289A02.A, the first leg's origin, so the completion starts
        // from the expected slot.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "289A02.A", inContext);
    }

    /**
     * Sends a completion with the given PPOS for container 1 on CHE 721. The call must throw, with
     * a message exactly "Invalid railcar position :" followed by the PPOS.
     */
    private void validateInvalidRailCar(@NotNull IEcn4Context inContext, final String inPPOS) {
        XmlRdtMessage  message = XmlRdtMessage.create(
                "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "\n  <che CHID='721' action='C'>" +
                        "\n    <container EQID='TEST0000001'>" +
                        "\n      <position PPOS='" + inPPOS + "'/>" +
                        "    </container>" +
                        "   </che>" +
                        "\n</message>");

        final CompleteStateTransitionEvent completeStateTransitionEvent = new CompleteStateTransitionEvent();
        IXmlRdtManager xmlRdtManager = inContext.getXmlRdtManager();
        StateMachine stateMachine = xmlRdtManager.getStateMachine(_cheNaturalKey721);
        IStateContext stateContext = stateMachine.getStateContext();
        stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
        stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, inContext);
        try
		{
			completeStateTransitionEvent.perform(StateId.get("FROM"), StateId.get("TO"), stateContext);
			fail("Validation of Unavailable Rail car is failed");
		}
        catch (XmlRdtStateTransitionException ise)
		{
			// String.format inserts the PPOS directly after the colon, with no space, for example
			// "Invalid railcar position :MYCAR4.AB1".
			assertEquals(String.format("Invalid railcar position :%s", inPPOS), ise.getMessage());
		}

    }


    /**
     * Sends a completion with the given PPOS for container 1 on CHE 721 and fails if perform
     * throws.
     */
    private void completePosition(@NotNull IEcn4Context inContext, final String inPPOS) {
        XmlRdtMessage  message = XmlRdtMessage.create(
                "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "\n  <che CHID='721' action='C'>" +
                        "\n    <container EQID='TEST0000001'>" +
                        "\n      <position PPOS='" + inPPOS + "'/>" +
                        "    </container>" +
                        "   </che>" +
                        "\n</message>");

        final CompleteStateTransitionEvent completeStateTransitionEvent = new CompleteStateTransitionEvent();
        IXmlRdtManager xmlRdtManager = inContext.getXmlRdtManager();
        StateMachine stateMachine = xmlRdtManager.getStateMachine(_cheNaturalKey721);
        IStateContext stateContext = stateMachine.getStateContext();
        stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
        stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, inContext);
        try
        {
            completeStateTransitionEvent.perform(StateId.get("FROM"), StateId.get("TO"), stateContext);
        }
        catch (XmlRdtStateTransitionException ise)
        {
            fail("Completion of Valid Rail car slot is failed");
        }
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class
                , _workInstructionKeyHolder1.getKey()
                , inContext);

        // After the completion, only the existence of instruction 1 is checked, not its stage or
        // slot.
        assertNotNull(workInstruction);
    }

}
