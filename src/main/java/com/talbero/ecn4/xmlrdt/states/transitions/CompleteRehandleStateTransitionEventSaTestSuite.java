/*
 * Exercises the rehandle-completion event end to end against a cache built from the default test
 * configuration. Each test runs inside a CacheTemplate body: it builds an XML message, stores it
 * and the context as request attributes on the state context of CHE "150", calls perform directly
 * with state ids FROM and TO, and then checks the container's slot and door orientation or the
 * error code that was thrown. The request attributes are always set before perform is called.
 * Private helpers blank a container's position and require rejection, rewrite the first work
 * instruction, and compare orientation serial values. Static keys at the end name the containers
 * and work instructions that the shift scenarios set up.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.LoggingSuppressor;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.api.LocOrientation;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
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
import com.talbero.ecn4.xmlrdt.states.StateMachineException;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Perform State Transition Tests. Information is derived from the given Message.
 * <p/>
 * Unit tests validate any possible XPS-Specific violations and report these with
 * a {@link XmlRdtErrorCode Framework error}.
 *
 */
@Test(groups = "xmlrdt2")
public class CompleteRehandleStateTransitionEventSaTestSuite extends Ecn4TestCase {


	/**
	 * Completing a rehandle with the lowercase position 'w21a01.a' and DOOR 'West' must store the
	 * slot as "W21A01.A" and the orientation as WEST.
	 */
	@Test
	public void testPositionIsTreatedCaseInsensitive( ) {

		// The anonymous template's execute body does all the work, but only once initAndExecute is
		// called at the end of the test method.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				// SETUP
				XmlRdtMessage message = XmlRdtMessage.create(
						"<message type='2630' formId='FORM_REHANDLE' MSID='8'>\n" +
								"  <che CHID='150' action='C'>\n" +
								"    <container EQID='TEST0000002'>\n" +
								"      <position PPOS='w21a01.a' DOOR='West'/>\n" +
								"    </container>\n" +
								"  </che>\n" +
								"</message>");
				// The event is built here and its perform is called directly, instead of being
				// fired through the state machine.
				CompleteRehandleStateTransitionEvent inventoryEvent = new CompleteRehandleStateTransitionEvent();

				IXmlRdtManager xmlRdtManager = context.getXmlRdtManager();

				// The state machine is looked up by the same CHE id that the message carries in
				// CHID, and only its state context is used.
				StateMachine stateMachine = xmlRdtManager.getStateMachine(CheNaturalKey.get("150"));
				IStateContext stateContext = stateMachine.getStateContext();

				// PERFORM
				stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
				stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, context);
				// By this point both request attributes are set. The container is then read back
				// by natural key, so the checks see the cached object after the update.
				inventoryEvent.perform(StateId.get("FROM"), StateId.get("TO"), stateContext);

				// TEST
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						ContainerNaturalKey.get("TEST0000002"),
						context
				);
				assertNotNull(container);
				// The slot is compared with the uppercase form of the lowercase value that was
				// sent, which shows the position is normalised.
				assertEquals("W21A01.A", container.getLocSlot());
				// The orientation is compared by its serial value, through assertDoorDirection.
				assertDoorDirection(container, LocOrientation.WEST);
			}
		};

		template.initAndExecute();
	}


	/**
	 * A DOOR value outside the schema enumeration must be rejected when the message is created,
	 * before any event runs. The container's orientation must stay UNKNOWN.
	 */
	@Test
	public void testPositionIsTreatedCaseInsensitiveBadDoorDirection( ) {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				Container container = DomainObjectHandlerTestUtil.getFirstDomainObject(Container.class, context);
				assertNotNull("Container cannot be null" + container);

				// This baseline check lets the final check show that the failed message left the
				// container untouched.
				assertDoorDirection(container, LocOrientation.UNKNOWN);

				boolean argumentException = false;
				try {
					// XmlRdtMessage.create validates the XML, so the invalid DOOR attribute must
					// surface as an IllegalArgumentException carrying the validator's enumeration
					// text.
					XmlRdtMessage.create(
							"<message type=\"2630\" MSID=\"8\" formId=\"FORM_AUTO_REHANDLE\">\n" +
									"<che CHID=\"150\" action=\"C\">\n" +
									"    <container EQID='" + container.getEquipmentId() + "'>\n" +
									"<position PPOS=\"3.B\" DOOR='xxxx'/>\n" +
									"</container>\n" +
									"</che></message>");

					// This line is reached only if create accepted the message. The AssertionError
					// it raises is caught by the Throwable branch below, so the test still fails,
					// only with that branch's message.
					fail("Invalid DOOR='xxxx' attribute not trapped.");
				} catch (IllegalArgumentException expectedException) {
					argumentException = true;
					assertContains(
							"Value 'xxxx' is not facet-valid with respect to enumeration",
							expectedException.getMessage());
				} catch (Throwable anyException) {
					fail("Unexpected exception: " + anyException);
				}

				// The flag proves that the expected-exception branch actually ran.
				assertTrue(argumentException);

				assertDoorDirection(container, LocOrientation.UNKNOWN);
			}

		};
		template.initAndExecute();
	}


	/**
	 * A position that is only a blank, PPOS=' ', must be refused with the NO_POSITION_SPECIFIED
	 * error code.
	 */
	@Test
	public void testInventoryToBlankPositionNotSupported( ) {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				// SETUP
				final XmlRdtMessage message = XmlRdtMessage.create("<message type='2630' formId='FORM_REHANDLE' MSID='8'>\n" +
						"  <che CHID='100' action='C'>\n" +
						"    <container EQID='TEST0000002'>\n" +
						"      <position PPOS=' ' />\n" +
						"    </container>\n" +
						"  </che>\n" +
						"</message>");
				final CompleteRehandleStateTransitionEvent inventoryEvent = new CompleteRehandleStateTransitionEvent();

				// The failing call runs inside a LoggingSuppressor built for the event class, and
				// the suppressor's own initAndExecute starts it.
				LoggingSuppressor loggingSuppressor = new LoggingSuppressor(
						CompleteRehandleStateTransitionEvent.class) {
					@Override
					protected void execute() {
						try {
							IXmlRdtManager xmlRdtManager = inBootstrap.getContext().getXmlRdtManager();

							StateMachine stateMachine = xmlRdtManager.getStateMachine(CheNaturalKey.get("150"));
							IStateContext stateContext = stateMachine.getStateContext();

							// PERFORM
							stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
							stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, inBootstrap.getContext());
							inventoryEvent.perform(StateId.get("FROM"), StateId.get("TO"), stateContext);

							// If perform returns normally, this AssertionError is caught by the
							// Throwable branch below and reported as an unexpected result.
							fail("Inventory to blank position not supported");
						} catch (XmlRdtStateTransitionException ste) {
							// The error codes are compared by id, not by object identity.
							assertEquals(XmlRdtErrorCode.NO_POSITION_SPECIFIED.getId(), ste.getError().getId());
						} catch (Throwable anyException) {
							fail("Expected a XmlRdtStateTransitionException, got " + anyException);
						}
					}
				};
				loggingSuppressor.initAndExecute();
			}
		};

		template.initAndExecute();
	}


	/**
	 * Inventory for a container whose location type is community must be refused in three rounds:
	 * with no prepared work instruction, then with one aimed at a yard slot, then with one aimed
	 * at a vessel location.
	 */
	@Test
	public void testInventoryUpdateOfInboundContainersNotSupported( ) {
		CacheTemplate testCacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
				IEcn4Context context = inBootstrap.getContext();
				// SETUP
				Container container = DomainObjectHandlerTestUtil.getFirstDomainObject(Container.class, context);
				assertNotNull("Container cannot be null" + container);
				XmlRdtMessage message = XmlRdtMessage.create("<message type='2630' formId='FORM_REHANDLE' MSID='8'>\n" +
						"  <che CHID='150' action='C'>\n" +
						"    <container EQID='" + container.getEquipmentId() + "'>\n" +
						"      <position PPOS='M27F35.A' />\n" +
						"    </container>\n" +
						"  </che>\n" +
						"</message>");
				final CompleteRehandleStateTransitionEvent inventoryEvent = new CompleteRehandleStateTransitionEvent();

				IXmlRdtManager xmlRdtManager = context.getXmlRdtManager();

				StateMachine stateMachine = xmlRdtManager.getStateMachine(CheNaturalKey.get("150"));
				IStateContext stateContext = stateMachine.getStateContext();

				// PERFORM
				stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
				// The same state context and message serve all three rounds below. Only the
				// container position and the work instruction change between them.
				stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, context);

				// TEST
				setPositionAndPerformInventory(container, AbstractXpsYardBin.LOC_TYPE_COMMUNITY, inventoryEvent, stateContext);

				// Second round: the first work instruction now points at the yard slot M27F35.A
				// for this container, but the container itself is still of community type.
				prepareSingleWorkInstruction(container, "M27F35.A", AbstractXpsYardBin.LOC_TYPE_YARD, context);
				setPositionAndPerformInventory(container, AbstractXpsYardBin.LOC_TYPE_COMMUNITY, inventoryEvent, stateContext);

				// Third round: the same work instruction is rewritten to a vessel location type,
				// which replaces the yard type set by the previous call.
				prepareSingleWorkInstruction(container, "M27F35.A", AbstractXpsYardBin.LOC_TYPE_VESSEL, context);
				setPositionAndPerformInventory(container, AbstractXpsYardBin.LOC_TYPE_COMMUNITY, inventoryEvent, stateContext);
			}
		};

		testCacheTemplate.initAndExecute();
	}


	/**
	 * The existing slot W21A01.A plus the entry "3.B" must give W21A03.B. The start of the current
	 * slot is kept and the entry supplies the last digit and the tier, while DOOR 'East' sets the
	 * orientation to EAST.
	 */
	@Test
	public void testRehandleWithInSameBayWhileUserInputLastTwoDigits( ) {
		CacheTemplate testCacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
				try {
					IEcn4Context context = inBootstrap.getContext();
					// SETUP
					Container container = DomainObjectHandlerTestUtil.getFirstDomainObject(Container.class, context);
					assertNotNull("Container cannot be null" + container);
					XmlRdtMessage message = XmlRdtMessage.create(
							"<message type=\"2630\" MSID=\"8\" formId=\"FORM_AUTO_REHANDLE\">\n" +
									"<che CHID=\"150\" action=\"C\">\n" +
									"    <container EQID='" + container.getEquipmentId() + "'>\n" +
									"<position PPOS=\"3.B\" DOOR='East'/>\n" +
									"</container>\n" +
									"</che></message>");
					final CompleteRehandleStateTransitionEvent inventoryEvent = new CompleteRehandleStateTransitionEvent();

					IXmlRdtManager xmlRdtManager = context.getXmlRdtManager();

					StateMachine stateMachine = xmlRdtManager.getStateMachine(CheNaturalKey.get("150"));
					IStateContext stateContext = stateMachine.getStateContext();

					// PERFORM
					stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
					stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, context);
					ContainerPosition containerPosition = container.getContainerPosition();
					// The slot is set directly on the position before perform, so the short entry
					// is resolved against W21A01.A.
					containerPosition.setLocSlot("W21A01.A");
					inventoryEvent.perform(StateId.get("FROM"), StateId.get("TO"), stateContext);
					assertEquals("W21A03.B", container.getLocSlot());
					assertDoorDirection(container, LocOrientation.EAST);
				} catch (Throwable anyException) {
					// Any throwable, including a failed assertion above, ends the test through
					// fail with the caught object in its message.
					fail("Expected a XmlRdtStateTransitionException, got " + anyException);
				}
			}
		};

		testCacheTemplate.initAndExecute();
	}


	/**
	 * The entry "03..B" contains two dots and must be refused with INVALID_YARD_POSITION. The slot
	 * assertion after perform applies only if perform accepts the entry.
	 */
	@Test
	public void testRehandleWithInSameBayWhileUserInputInvalidDigits( ) {
		CacheTemplate testCacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

				try {
					IEcn4Context context = inBootstrap.getContext();
					// SETUP
					Container container = DomainObjectHandlerTestUtil.getFirstDomainObject(Container.class, context);
					assertNotNull("Container cannot be null" + container);
					XmlRdtMessage message = XmlRdtMessage.create(
							"<message type=\"2630\" MSID=\"8\" formId=\"FORM_AUTO_REHANDLE\">\n" +
									"<che CHID=\"150\" action=\"C\">\n" +
									"    <container EQID='" + container.getEquipmentId() + "'>\n" +
									"<position PPOS=\"03..B\"/>\n" +
									"</container>\n" +
									"</che></message>");
					final CompleteRehandleStateTransitionEvent inventoryEvent = new CompleteRehandleStateTransitionEvent();

					IXmlRdtManager xmlRdtManager = context.getXmlRdtManager();

					StateMachine stateMachine = xmlRdtManager.getStateMachine(CheNaturalKey.get("150"));
					IStateContext stateContext = stateMachine.getStateContext();

					// PERFORM
					stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
					stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, context);
					ContainerPosition containerPosition = container.getContainerPosition();
					containerPosition.setLocSlot("W21A01.A");
					inventoryEvent.perform(StateId.get("FROM"), StateId.get("TO"), stateContext);
					assertEquals("W21A03.B", container.getLocSlot());
				} catch (Throwable anyException) {
					// As in setPositionAndPerformInventory, the state transition exception is
					// expected as the cause of what perform throws, not as the thrown object
					// itself.
					Throwable throwable = anyException.getCause();
					assertTrue(throwable instanceof XmlRdtStateTransitionException);
					XmlRdtStateTransitionException ste = ((XmlRdtStateTransitionException) throwable);
					assertTrue(XmlRdtErrorCode.INVALID_YARD_POSITION.getId() == ste.getError().getId());
				}
			}
		};

		testCacheTemplate.initAndExecute();
	}


	/**
	 * "03.B" must resolve to the same W21A03.B as "3.B", so a leading zero in the entry is
	 * accepted, and DOOR 'Aft' must set the orientation to AFT.
	 */
	@Test
	public void testRehandleWithInSameBayWhileUserInputColumnAndTier( ) {
		CacheTemplate testCacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
				try {
					IEcn4Context context = inBootstrap.getContext();
					// SETUP
					Container container = DomainObjectHandlerTestUtil.getFirstDomainObject(Container.class, context);
					assertNotNull("Container cannot be null" + container);
					XmlRdtMessage message = XmlRdtMessage.create(
							"<message type=\"2630\" MSID=\"8\" formId=\"FORM_AUTO_REHANDLE\">\n" +
									"<che CHID=\"150\" action=\"C\">\n" +
									"    <container EQID='" + container.getEquipmentId() + "'>\n" +
									"<position PPOS=\"03.B\" DOOR='Aft'/>\n" +
									"</container>\n" +
									"</che></message>");
					final CompleteRehandleStateTransitionEvent inventoryEvent = new CompleteRehandleStateTransitionEvent();

					IXmlRdtManager xmlRdtManager = context.getXmlRdtManager();

					StateMachine stateMachine = xmlRdtManager.getStateMachine(CheNaturalKey.get("150"));
					IStateContext stateContext = stateMachine.getStateContext();

					// PERFORM
					stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
					stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, context);
					ContainerPosition containerPosition = container.getContainerPosition();
					containerPosition.setLocSlot("W21A01.A");
					inventoryEvent.perform(StateId.get("FROM"), StateId.get("TO"), stateContext);
					assertEquals("W21A03.B", container.getLocSlot());
					assertDoorDirection(container, LocOrientation.AFT);
				} catch (Throwable anyException) {
					fail("Expected a XmlRdtStateTransitionException, got " + anyException);
				}
			}
		};

		testCacheTemplate.initAndExecute();
	}


	/**
	 * Tests the getUpdatedSlot method through reflection.
	 */
	@Test
	public void testGetUpdatedSlot( ) {

		CacheTemplate testCacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

				// Each row lists a location id, an entered slot and the expected result. In the
				// single row, the result equals the first column and not the entered value.
				String testValues[][] = {
						// locationID,  enteredSlot,  expectedSlot (Updated Slot)
						{"2A10A.2", "2A6F.1", "2A10A.2"},
				};

				IEcn4Context context = inBootstrap.getContext();

				// The lookup and the reflective calls run inside a read action bound to the
				// context.
				AbstractReadAction<Void> action = new AbstractReadAction<Void>(context) {
					@Override
					protected void run(ActionResult<Void> inResult) {
						Container container = DomainObjectHandlerTestUtil.getFirstDomainObject(Container.class, context);
						assertNotNull("Container cannot be null" + container);
						// The method is found by name and made accessible, so it can be invoked
						// with reflection regardless of its declared access.
						Method getUpdatedSlotMethod = Ecn4Util.findMethod(CompleteRehandleStateTransitionEvent.class, "getUpdatedSlot");
						getUpdatedSlotMethod.setAccessible(true);
						CompleteRehandleStateTransitionEvent completeRehandleStateTransitionEvent = new CompleteRehandleStateTransitionEvent();

						try {
							for (String[] outer : testValues) {
								// The index restarts at 0 for each row and walks 0, 1, 2, reading
								// the three columns in order.
								int i = 0;
								final String locationSlot = outer[i++];
								final String enteredPosition = outer[i++];
								final String expectedResult = outer[i];
								ContainerPosition containerPosition = container.getContainerPosition();
								// The table's first column is written to the container's location
								// id before the call, so the method sees the same value both on
								// the container and as an argument.
								containerPosition.setLocId(locationSlot);
								// The argument order is container, context, the character 'Y', the
								// location value and the entered position. Any exception thrown
								// inside the method arrives wrapped in InvocationTargetException
								// and is reported by the catch below.
								String newSlot = (String) getUpdatedSlotMethod.invoke(completeRehandleStateTransitionEvent,
										container,
										context, 'Y', locationSlot, enteredPosition);
								assertEquals(String.format("Expected slot %s but was %s", expectedResult, newSlot), expectedResult, newSlot);
							}

						} catch (IllegalAccessException | InvocationTargetException e) {
							fail("Unexpected exception: " + e);
						}
					}
				};

				// throwExceptionIfExists is chained onto the result of execute after the action
				// has run.
				action.execute().throwExceptionIfExists();
			}
		};

		testCacheTemplate.initAndExecute();
	}


	/**
	 * Sets the given location type, blanks the container's location id and slot, and requires
	 * perform to fail. Any one of three error codes is accepted: INVALID_YARD_POSITION,
	 * CANNOT_UPDATE_INVENTORY or INVALID_RAILCAR_POSITION.
	 */
	private static void setPositionAndPerformInventory(@NotNull final Container inContainer,
													   @NotNull final Character inLocType,
													   @NotNull final CompleteRehandleStateTransitionEvent inInventoryEvent,
													   @NotNull final IStateContext inStateContext) {
		ContainerPosition containerPosition = inContainer.getContainerPosition();
		containerPosition.setLocType(inLocType);
		containerPosition.setLocId("");
		containerPosition.setLocSlot("");
		try {
			inInventoryEvent.perform(StateId.get("FROM"), StateId.get("TO"), inStateContext);
			fail("Can not accept the inventory update for the container which is not in the yard/ or there is not active WI for the container ");
		} catch (Throwable anyException) {
			// Every throwable is unwrapped once with getCause. If the AssertionError from fail
			// above lands here and has no cause, the instanceof check is false and the assertTrue
			// fails, so an accepted update still fails the test.
			Throwable throwable = anyException.getCause();
			assertTrue(throwable instanceof XmlRdtStateTransitionException);
			XmlRdtStateTransitionException ste = ((XmlRdtStateTransitionException) throwable);
			assertTrue(XmlRdtErrorCode.INVALID_YARD_POSITION.getId() == ste.getError().getId() ||
					ste.getError().getId() == XmlRdtErrorCode.CANNOT_UPDATE_INVENTORY.getId() ||
					ste.getError().getId() == XmlRdtErrorCode.INVALID_RAILCAR_POSITION.getId());
		}
	}


	/**
	 * Rewrites the first work instruction found in the cache with four separate single-field
	 * updates: TBD_GKEY set to 0L, the slot, the location type, and the container key. Repeated
	 * calls edit that same instruction, so each call replaces the previous slot and type.
	 */
	private static void prepareSingleWorkInstruction(@NotNull final Container inContainer,
													 @NotNull final String inPosition,
													 @NotNull final Character inLocType,
													 @NotNull final IEcn4Context inContext) {
		WorkInstruction initialWorkInstruction = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class, inContext);
		DomainModelTestUtil.update(initialWorkInstruction, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.TBD_GKEY, 0L), inContext);
		DomainModelTestUtil.update(initialWorkInstruction, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.LOC_SLOT, inPosition), inContext);
		DomainModelTestUtil.update(initialWorkInstruction, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.LOC_TYPE, inLocType), inContext);
		// This update ties the rewritten instruction to the container under test through the
		// container's key.
		DomainModelTestUtil.update(initialWorkInstruction, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, inContainer.getKey()), inContext);

	}


	/**
	 * CHE 150 is turned into an RTG. Containers 1 and 2 sit at 328B08 tiers A and B; container 1
	 * gets a YARD move to 328B12.A and container 2 a SHFT move to 328B11.A, and only WI 1 is
	 * assigned to the CHE. Completing container 2 at 328B11.A must place it there.
	 */
	@Test
	public void testCompleteRehandleShiftAvailable( ) {

		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				// SETUP
				final CheNaturalKey cheNaturalKey = CheNaturalKey.get("150");
				DomainModelTestUtil.convertCheKind(cheNaturalKey, CheKind.RTG, context);
				DomainModelTestUtil.updateContainerPosition(CONTAINER_1_NATURAL_KEY, "328B08.A", context);
				DomainModelTestUtil.updateContainerPosition(CONTAINER_2_NATURAL_KEY, "328B08.B", context);
				// prepareMove links each container, its current slot, a work instruction key and a
				// target slot. The move kinds are overwritten right after with YARD and SHFT.
				WorkFlowTestUtil.prepareMove(CONTAINER_1_NATURAL_KEY, "328B08.A", WI_1_KEY_HOLDER, "328B12.A", context);
				WorkFlowTestUtil.prepareMove(CONTAINER_2_NATURAL_KEY, "328B08.B", WI_2_KEY_HOLDER, "328B11.A", context);
				DomainModelTestUtil.update(WI_1_KEY_HOLDER, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.toString()), context);
				DomainModelTestUtil.update(WI_2_KEY_HOLDER, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.SHFT.toString()), context);
				DomainModelTestUtil.createWorkAssignment(cheNaturalKey, WI_1_KEY_HOLDER, context);
				XmlRdtMessage message = XmlRdtMessage.create("<message type='2630' formId='FORM_REHANDLE' MSID='8'>\n" +
						"  <che CHID='150' action='C'>\n" +
						"    <container EQID='TEST0000002'>\n" +
						"      <position PPOS='328B11.A' />\n" +
						"    </container>\n" +
						"  </che>\n" +
						"</message>");
				CompleteRehandleStateTransitionEvent inventoryEvent = new CompleteRehandleStateTransitionEvent();

				IXmlRdtManager xmlRdtManager = context.getXmlRdtManager();

				StateMachine stateMachine = xmlRdtManager.getStateMachine(CheNaturalKey.get("150"));
				IStateContext stateContext = stateMachine.getStateContext();

				// PERFORM
				stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
				stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, context);
				inventoryEvent.perform(StateId.get("FROM"), StateId.get("TO"), stateContext);

				// TEST
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						ContainerNaturalKey.get("TEST0000002"),
						context
				);
				assertNotNull(container);
				assertEquals("328B11.A", container.getLocSlot());
				// WI 2 was never given to the CHE through createWorkAssignment, so these three
				// checks show that completing the shift recorded CHE 150 as fetch, carry and put
				// CHE.
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_2_KEY_HOLDER.getKey(), context);
				assertNotNull(workInstruction);
				assertEquals("150", workInstruction.getWorkExecution().getFetchCheName());
				assertEquals("150", workInstruction.getWorkExecution().getCarryCheName());
				assertEquals("150", workInstruction.getWorkExecution().getPutCheName());
			}
		};
		template.initAndExecute();
	}


	/**
	 * Same setup as the previous test, but the reported position 328B13.A differs from the planned
	 * 328B11.A, and the container must end at the reported slot. Everything runs inside a read
	 * action whose run declares StateMachineException.
	 */
	@Test
	public void testCompleteRehandleShiftUpdatedPosition( ) {

		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();

				// SETUP
				final CheNaturalKey cheNaturalKey = CheNaturalKey.get("150");

				AbstractReadAction<Void> action = new AbstractReadAction<Void>(context) {
					@Override
					protected void run(ActionResult<Void> inResult) throws StateMachineException {
						DomainModelTestUtil.convertCheKind(cheNaturalKey, CheKind.RTG, context);
						DomainModelTestUtil.updateContainerPosition(CONTAINER_1_NATURAL_KEY, "328B08.A", context);
						DomainModelTestUtil.updateContainerPosition(CONTAINER_2_NATURAL_KEY, "328B08.B", context);
						WorkFlowTestUtil.prepareMove(CONTAINER_1_NATURAL_KEY, "328B08.A", WI_1_KEY_HOLDER, "328B12.A", context);
						WorkFlowTestUtil.prepareMove(CONTAINER_2_NATURAL_KEY, "328B08.B", WI_2_KEY_HOLDER, "328B11.A", context);
						DomainModelTestUtil.update(WI_1_KEY_HOLDER, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.toString()), context);
						DomainModelTestUtil.update(WI_2_KEY_HOLDER, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.SHFT.toString()), context);
						DomainModelTestUtil.createWorkAssignment(cheNaturalKey, WI_1_KEY_HOLDER, context);
						XmlRdtMessage message = XmlRdtMessage.create("<message type='2630' formId='FORM_REHANDLE' MSID='8'>\n" +
								"  <che CHID='150' action='C'>\n" +
								"    <container EQID='TEST0000002'>\n" +
								"      <position PPOS='328B13.A' />\n" +
								"    </container>\n" +
								"  </che>\n" +
								"</message>");
						final CompleteRehandleStateTransitionEvent moveEvent = new CompleteRehandleStateTransitionEvent();

						IXmlRdtManager xmlRdtManager = context.getXmlRdtManager();

						StateMachine stateMachine = xmlRdtManager.getStateMachine(CheNaturalKey.get("150"));
						IStateContext stateContext = stateMachine.getStateContext();

						// PERFORM
						stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
						stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, context);
						// The event is named moveEvent here but is the same event type, set up
						// with the same two request attributes as in the other tests.
						moveEvent.perform(StateId.get("FROM"), StateId.get("TO"), stateContext);

						// TEST
						Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
								ContainerNaturalKey.get("TEST0000002"),
								context
						);
						assertNotNull(container);
						// Verify container move
						assertEquals("328B13.A", container.getLocSlot());
					}
				};

				action.execute();

			}
		};
		template.initAndExecute();
	}


	public void testDuplicateRehandleShiftInventory( ) {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				// SETUP

				XmlRdtMessage message = XmlRdtMessage.create(
						"<message type='2630' formId='FORM_REHANDLE' MSID='8'>\n" +
								"  <che CHID='150' action='C'>\n" +
								"    <container EQID='TEST0000002'>\n" +
								"      <position PPOS='W21A01.A' DOOR='West'/>\n" +
								"    </container>\n" +
								"  </che>\n" +
								"</message>");
				CompleteRehandleStateTransitionEvent inventoryEvent = new CompleteRehandleStateTransitionEvent();

				IXmlRdtManager xmlRdtManager = context.getXmlRdtManager();

				StateMachine stateMachine = xmlRdtManager.getStateMachine(CheNaturalKey.get("150"));
				IStateContext stateContext = stateMachine.getStateContext();

				// PERFORM
				stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
				stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, context);
				inventoryEvent.perform(StateId.get("FROM"), StateId.get("TO"), stateContext);

				// TEST
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						ContainerNaturalKey.get("TEST0000002"),
						context
				);
				assertNotNull(container);
				assertEquals("W21A01.A", container.getLocSlot());

				try {
					// The repeat reuses the same state context, with the same message and context
					// attributes still set.
					inventoryEvent.perform(StateId.get("FROM"), StateId.get("TO"), stateContext);
					fail("Duplicate Completion message inventory is not  supported");
				} catch (Exception e) {
					assertContains("Unable to update inventory", e.getLocalizedMessage());
				}
				// The previous slot must not read W21A01.A, which shows the refused repeat did not
				// record the current slot as the previous one.
				assertNotEquals("W21A01.A", container.getPosition().getPreviousLocSlot());
			}
		};

		template.initAndExecute();
	}


	/**
	 * Compares the long serial stored on the container position with the expected enum's
	 * toSerialValue, rather than comparing enum objects.
	 */
	private void assertDoorDirection(@NotNull Container inContainer, LocOrientation inLocOrientation) {
		ContainerPosition containerPosition = inContainer.getContainerPosition();
		long locOrientationSerial = containerPosition.getLocOrientation();
		assertEquals(inLocOrientation.toSerialValue(), locOrientationSerial);
	}

	/**
	 * Container natural keys used by the shift tests. CONTAINER_2 is the same TEST0000002 that
	 * other tests address by literal.
	 */
	private static final ContainerNaturalKey CONTAINER_1_NATURAL_KEY = ContainerNaturalKey.get("TEST0000001");
	private static final ContainerNaturalKey CONTAINER_2_NATURAL_KEY = ContainerNaturalKey.get("TEST0000002");
	/**
	 * Work instruction keys passed to prepareMove. The shift tests read WI 2 back by this key to
	 * inspect its work execution.
	 */
	private static final IKeyHolder<WorkInstruction> WI_1_KEY_HOLDER = WorkInstructionKeyHolder.get(-1599022048L);
	private static final IKeyHolder<WorkInstruction> WI_2_KEY_HOLDER = WorkInstructionKeyHolder.get(-203975136L);
}
