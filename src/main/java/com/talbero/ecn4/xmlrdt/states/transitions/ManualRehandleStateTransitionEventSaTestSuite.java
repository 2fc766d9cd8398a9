/*
 * Runs the manual rehandle state transition event against a bootstrapped cache by feeding it XML
 * RDT messages, then reads the container back to check its stored door direction. Each test builds
 * a cache template whose execute override gets the context from the bootstrap.
 * processManualRehandleAction sets the message and the context as request attributes on the state
 * context of che 720's state machine, then calls perform with state ids FROM and TO. The
 * door-direction tests run a fixed chain of lifts and sets on container TEST0000001, and each step
 * asserts the orientation left by the steps before it, so their order matters. One test checks
 * that a TBD unit is rejected; another repeats the chain with the position given directly under
 * the che.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.LoggingSuppressor;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.model.api.LocOrientation;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessage;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachine;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Unit tests for {@link ManualRehandleStateTransitionEvent}.
 */
@SuppressWarnings({"SpringAutowiredFieldsWarningInspection"})
@Test(groups = {"xmlrdt2"})
public class ManualRehandleStateTransitionEventSaTestSuite extends Ecn4TestCase {

    /**
     * Verifies that inventory is not supported for tbdUnits.
     */
    @Test
    public void testInventoryNotSupportedForTbdUnits() {
        // The whole test body lives in this anonymous template's execute override, which receives
        // the bootstrap that supplies the context.
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                // Action M on a container whose EQID names a TBD unit, with no position element;
                // the test expects the event to refuse this with the TBD-unit inventory error
                // code.
                final XmlRdtMessage message = XmlRdtMessage.create("<message " +
                        "type='2630' formId='FORM_JOB_LIST' MSID='1'>\n" +
                        "  <che CHID='150' action='M'>\n" +
                        "    <container EQID='TBD_000051'/>\n" +
                        "  </che>\n" +
                        "</message>");
                // A fresh event instance is created outside the suppressor so the inner anonymous
                // class can capture it as a final local.
                final ManualRehandleStateTransitionEvent inventoryEvent = new ManualRehandleStateTransitionEvent();
                // Wraps the perform call in a logging suppressor bound to the event class, and
                // runs the expected rejection path inside it.
                final LoggingSuppressor loggingSuppressor = new LoggingSuppressor(ManualRehandleStateTransitionEvent.class) {
                    @Override
                    protected void execute() {
                        try {
                            final IXmlRdtManager xmlRdtManager =
                                    inBootstrap.getContext().getXmlRdtManager();
                            // Unlike processManualRehandleAction, this looks up the state machine
                            // of che 150, which matches the CHID in the message.
                            final StateMachine stateMachine = xmlRdtManager.getStateMachine(CheNaturalKey.get("150"));
                            final IStateContext stateContext = stateMachine.getStateContext();
                            // Both request attributes are set before perform, the same pairing
                            // that processManualRehandleAction uses.
                            stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
                            stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, inBootstrap.getContext());
                            inventoryEvent.perform(StateId.get("FROM"), StateId.get("TO"), stateContext);
                            // Reaching this line means perform returned normally. If fail throws
                            // an assertion error, the Throwable handler below also catches it, and
                            // the instanceof check there reports the failure instead.
                            fail("Inventory not supported for tbdUnits");
                        }
                        catch (Throwable anyEx) {
                            // Any throwable other than the state transition exception fails here,
                            // before the cast on the next line can throw ClassCastException.
                            assertTrue("Should have thrown an 'XmlRdtStateTransitionException'",
                                    anyEx instanceof XmlRdtStateTransitionException);
                            XmlRdtStateTransitionException stateTransitionException = (XmlRdtStateTransitionException)anyEx;
                            // Compares error ids rather than error objects, so only the id of
                            // TBDUNIT_INVENTORY_NOT_ALLOWED has to match.
                            assertEquals(XmlRdtErrorCode.TBDUNIT_INVENTORY_NOT_ALLOWED.getId(), stateTransitionException.getError().getId());
                        }
                    }
                };
                // The logging suppressor's execute override does not run until this call.
                loggingSuppressor.initAndExecute();
            }
        };
        // The template's execute override does not run until this call.
        template.initAndExecute();
    }

    /**
     * Verifies that when a manual rehandle is performed specifying the door direction,
     * that the door direction is stored along with the container location.
     */
    @Test
    public void testManualRehandleWithContainerDoorDirection() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                // Container TEST0000001 starts at 331A04.A with UNKNOWN orientation, so any
                // orientation read later was written by the rehandle steps below.
                prepareRehandleData("331A04.A", context);

                // The order matters. Each step's expected value depends on what the previous step
                // stored: after the Aft lift and the Fwd set, both no-door steps must still read
                // FWD.
                manualRehandleLiftWithDoorDirection(context);
                manualRehandleSetWithDoorDirection(context);
                //Verify that a manual lift with no door direction specified retains the same door direction
                manualRehandleLiftNoDoorDirection(context);
                //Verify that a manual set with no door direction specified also retains the same door direction
                //rather than changing it to UNK.
                manualRehandleSetNoDoorDirection(context);

                // The bad-direction steps come last, so they can assert that a rejected message
                // leaves the FWD value stored by the earlier steps.
                manualRehandleLiftBadDoorDirection(context);
                manualRehandleSetBadDoorDirection(context);
            }

            // Lifts (action M) from 331A04.A, the position set by prepareRehandleData, with DOOR
            // Aft; the stored orientation must change from UNKNOWN to AFT.
            private void manualRehandleLiftWithDoorDirection(final IEcn4Context inContext)  throws XmlRdtStateTransitionException {
                final XmlRdtMessage message = XmlRdtMessage.create(
                        "<message type='2630' MSID='1'>\n" +
                        "  <che CHID='150' action='M'>\n" +
                        "    <container EQID='TEST0000001'>\n" +
                        "       <position PPOS='331A04.A' JPOS='CTR' DOOR='Aft'/>\n" +
                        "    </container>\n" +
                        "  </che>\n" +
                        "</message>");

                processManualRehandleAction(message, inContext);

                // Re-fetches the container by natural key so the assertion reads the position
                // stored after perform.
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assertNotNull(container);
                assertContainerDoorDirection(container, LocOrientation.AFT, inContext);
            }

            // Sets (action C) to 331A04.B with DOOR Fwd, which changes the stored orientation from
            // AFT to FWD.
            private void manualRehandleSetWithDoorDirection(final IEcn4Context inContext)  throws XmlRdtStateTransitionException {
                final XmlRdtMessage message = XmlRdtMessage.create(
                        "<message type='2630' MSID='1'>\n" +
                        "  <che CHID='150' action='C'>\n" +
                        "    <container EQID='TEST0000001'>\n" +
                        "       <position PPOS='331A04.B' JPOS='CTR' DOOR='Fwd'/>\n" +
                        "    </container>\n" +
                        "  </che>\n" +
                        "</message>");

                processManualRehandleAction(message, inContext);

                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assertNotNull(container);
                assertContainerDoorDirection(container, LocOrientation.FWD, inContext);
            }

            // Lifts from 331A04.B with no DOOR attribute; the FWD written by the previous set must
            // survive.
            private void manualRehandleLiftNoDoorDirection(final IEcn4Context inContext) throws XmlRdtStateTransitionException {
                final XmlRdtMessage message = XmlRdtMessage.create(
                        "<message type='2630' MSID='1'>\n" +
                        "  <che CHID='150' action='M'>\n" +
                        "    <container EQID='TEST0000001'>\n" +
                        "       <position PPOS='331A04.B' JPOS='CTR' />\n" +
                        "    </container>\n" +
                        "  </che>\n" +
                        "</message>");

                processManualRehandleAction(message, inContext);

                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assertNotNull(container);
                assertContainerDoorDirection(container, LocOrientation.FWD, inContext);
            }

            // Sets to 331A04.C with no DOOR attribute; the stored FWD must not be replaced.
            private void manualRehandleSetNoDoorDirection(final IEcn4Context inContext) throws XmlRdtStateTransitionException {
                final XmlRdtMessage message = XmlRdtMessage.create(
                        "<message type='2630' MSID='1'>\n" +
                        "  <che CHID='150' action='C'>\n" +
                        "    <container EQID='TEST0000001'>\n" +
                        "       <position PPOS='331A04.C' JPOS='CTR' />\n" +
                        "    </container>\n" +
                        "  </che>\n" +
                        "</message>");

                processManualRehandleAction(message, inContext);

                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assertNotNull(container);
                //The door direction is kept rather than being changed to UNKNOWN.
                assertContainerDoorDirection(container, LocOrientation.FWD, inContext);
            }

            // Sends DOOR xxxx, a value outside the allowed enumeration. The step passes only if an
            // IllegalArgumentException carrying the enumeration message is thrown and FWD is still
            // stored afterwards.
            private void manualRehandleLiftBadDoorDirection(final IEcn4Context inContext)  {
                final XmlRdtMessage message;
                // This flag is set only in the IllegalArgumentException handler, so a run that
                // throws nothing fails the assertTrue below.
                boolean argumentException = false;

                // Both message creation and processing sit inside the try, so the expected
                // exception may come from either one.
                try {
                    message = XmlRdtMessage.create(
                            "<message type='2630' MSID='1'>\n" +
                                    "  <che CHID='150' action='M'>\n" +
                                    "    <container EQID='TEST0000001'>\n" +
                                    "       <position PPOS='331A04.C' DOOR='xxxx'>\n" +
                                    "    </container>\n" +
                                    "  </che>\n" +
                                    "</message>");

                    processManualRehandleAction(message, inContext);
                } catch (IllegalArgumentException expectedException) {
                    argumentException = true;
                    //Allow exception strings to contain variable content.
                    assertContains("Value 'xxxx' is not facet-valid with respect to enumeration", expectedException.getMessage());
                } catch (Throwable anyException) {
                    // Any other throwable fails the step, including an
                    // XmlRdtStateTransitionException from perform.
                    fail("Unexpected exception: " + anyException);
                }
                // Guards the case where neither handler ran because no exception was thrown at
                // all.
                assertTrue(argumentException);
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assertNotNull(container);
                // Confirms that the rejected message left the orientation at the FWD value from
                // the earlier steps.
                assertContainerDoorDirection(container, LocOrientation.FWD, inContext);
            }

            // The same check as the lift variant, but with action C, position 331A04.B and DOOR
            // YYYY; the stored value must stay FWD.
            private void manualRehandleSetBadDoorDirection(final IEcn4Context inContext)  {
                final XmlRdtMessage message;
                boolean argumentException = false;

                try {
                    message = XmlRdtMessage.create(
                            "<message type='2630' MSID='1'>\n" +
                                    "  <che CHID='150' action='C'>\n" +
                                    "    <container EQID='TEST0000001'>\n" +
                                    "       <position PPOS='331A04.B' DOOR='YYYY'>\n" +
                                    "    </container>\n" +
                                    "  </che>\n" +
                                    "</message>");

                    processManualRehandleAction(message, inContext);
                } catch (IllegalArgumentException expectedException) {
                    argumentException = true;
                    //Allow exception strings to contain variable content.
                    assertContains("Value 'YYYY' is not facet-valid with respect to enumeration", expectedException.getMessage());
                } catch (Throwable anyException) {
                    fail("Unexpected exception: " + anyException);
                }
                // Fails when the message went through without raising IllegalArgumentException.
                assertTrue(argumentException);
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assertNotNull(container);
                assertContainerDoorDirection(container, LocOrientation.FWD, inContext);
            }
        };
        template.initAndExecute();
    }

    /**
     * Verifies that when a manual rehandle is performed mimicking a PDS specifying the door direction,
     * that the door direction is stored as well.
     */
    @Test
    public void testManualRehandlePDSWithChePositionDoorDirection() {
        // The same chain as the previous test, but each message puts the position element directly
        // under che with no container element. The message therefore carries no EQID, yet the
        // assertions still read TEST0000001.
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                // Resets TEST0000001 to 331A04.A with UNKNOWN orientation, so this test does not
                // depend on state left by the other door-direction test.
                prepareRehandleData("331A04.A", context);

                // As in the previous test, each step relies on the orientation stored by the one
                // before it.
                manualRehandlePDSLiftWithDoorDirection(context);
                manualRehandlePDSSetWithDoorDirection(context);
                //Verify that a manual lift with no door direction specified retains the same door direction
                manualRehandlePDSLiftNoDoorDirection(context);
                //Verify that a manual set with no door direction specified also retains the same door direction
                //rather than changing it to UNK.
                manualRehandlePDSSetNoDoorDirection(context);

                // The invalid-value steps run last and expect the FWD value from the earlier steps
                // to remain.
                manualRehandlePDSLiftBadDoorDirection(context);
                manualRehandlePDSSetBadDoorDirection(context);
            }

            // Lifts with DOOR Aft on the che-level position; expects AFT on TEST0000001.
            private void manualRehandlePDSLiftWithDoorDirection(final IEcn4Context inContext) throws XmlRdtStateTransitionException {
                final XmlRdtMessage message = XmlRdtMessage.create(
                        "<message type='2630' MSID='1'>\n" +
                                "  <che CHID='150' action='M'>\n" +
                                "    <position PPOS='331A04.A' JPOS='CTR' DOOR='Aft'/>\n" +
                                "  </che>\n" +
                                "</message>");

                processManualRehandleAction(message, inContext);

                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assertNotNull(container);
                assertContainerDoorDirection(container, LocOrientation.AFT, inContext);
            }

            // Sets to 331A04.B with DOOR Fwd on the che-level position; expects the orientation to
            // change to FWD.
            private void manualRehandlePDSSetWithDoorDirection(final IEcn4Context inContext) throws XmlRdtStateTransitionException {
                final XmlRdtMessage message = XmlRdtMessage.create(
                        "<message type='2630' MSID='1'>\n" +
                                "  <che CHID='150' action='C'>\n" +
                                "    <position PPOS='331A04.B' JPOS='CTR' DOOR='Fwd'/>\n" +
                                "  </che>\n" +
                                "</message>");

                processManualRehandleAction(message, inContext);

                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assertNotNull(container);
                assertContainerDoorDirection(container, LocOrientation.FWD, inContext);
            }

            // Lifts from 331A04.B with no DOOR attribute; FWD must be kept.
            private void manualRehandlePDSLiftNoDoorDirection(final IEcn4Context inContext) throws XmlRdtStateTransitionException {
                final XmlRdtMessage message = XmlRdtMessage.create(
                        "<message type='2630' MSID='1'>\n" +
                                "  <che CHID='150' action='M'>\n" +
                                "    <position PPOS='331A04.B' JPOS='CTR' />\n" +
                                "  </che>\n" +
                                "</message>");

                processManualRehandleAction(message, inContext);

                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assertNotNull(container);
                assertContainerDoorDirection(container, LocOrientation.FWD, inContext);
            }

            // Sets to 331A04.C with no DOOR attribute; FWD must be kept rather than reset.
            private void manualRehandlePDSSetNoDoorDirection(final IEcn4Context inContext) throws XmlRdtStateTransitionException {
                final XmlRdtMessage message = XmlRdtMessage.create(
                        "<message type='2630' MSID='1'>\n" +
                                "  <che CHID='150' action='C'>\n" +
                                "    <position PPOS='331A04.C' JPOS='CTR' />\n" +
                                "  </che>\n" +
                                "</message>");

                processManualRehandleAction(message, inContext);

                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assertNotNull(container);
                assertContainerDoorDirection(container, LocOrientation.FWD, inContext);
            }

            // An invalid DOOR value xxxx on the che-level position must raise
            // IllegalArgumentException with the enumeration message and leave FWD stored.
            private void manualRehandlePDSLiftBadDoorDirection(final IEcn4Context inContext) {
                final XmlRdtMessage message;
                boolean argumentException = false;

                try {
                    message = XmlRdtMessage.create(
                            "<message type='2630' MSID='1'>\n" +
                                    "  <che CHID='150' action='M'>\n" +
                                    "    <position PPOS='331A04.C' DOOR='xxxx'>\n" +
                                    "  </che>\n" +
                                    "</message>");

                    processManualRehandleAction(message, inContext);
                } catch (IllegalArgumentException expectedException) {
                    argumentException = true;
                    //Allow exception strings to contain variable content.
                    assertContains("Value 'xxxx' is not facet-valid with respect to enumeration", expectedException.getMessage());
                } catch (Throwable anyException) {
                    fail("Unexpected exception: " + anyException);
                }
                // Fails when no IllegalArgumentException was raised.
                assertTrue(argumentException);
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assertNotNull(container);
                assertContainerDoorDirection(container, LocOrientation.FWD, inContext);
            }

            // An invalid DOOR value YYYY on a set must likewise raise IllegalArgumentException and
            // leave FWD stored.
            private void manualRehandlePDSSetBadDoorDirection(final IEcn4Context inContext) {
                final XmlRdtMessage message;
                boolean argumentException = false;

                try {
                    message = XmlRdtMessage.create(
                            "<message type='2630' MSID='1'>\n" +
                                    "  <che CHID='150' action='C'>\n" +
                                    "    <position PPOS='331A04.B' DOOR='YYYY'>\n" +
                                    "  </che>\n" +
                                    "</message>");

                    processManualRehandleAction(message, inContext);
                } catch (IllegalArgumentException expectedException) {
                    argumentException = true;
                    //Allow exception strings to contain variable content.
                    assertContains("Value 'YYYY' is not facet-valid with respect to enumeration", expectedException.getMessage());
                } catch (Throwable anyException) {
                    fail("Unexpected exception: " + anyException);
                }
                // Fails when the set with an invalid value raised no IllegalArgumentException.
                assertTrue(argumentException);
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assertNotNull(container);
                assertContainerDoorDirection(container, LocOrientation.FWD, inContext);
            }
        };
        // The template's execute override does not run until this call.
        template.initAndExecute();
    }

    /**
     * Needed to setup the data for the rehandle.  Set the startingPosition on the container to
     * the passed in position and set the container with UnknownLocOrientation.
     * @param inFromPos starting position for the move
     * @param inContext context holding the test data
     */
    private static void prepareRehandleData(final String inFromPos, final IEcn4Context inContext) {
        // Che 720 must exist in the loaded test data; it is the che whose state machine
        // processManualRehandleAction drives.
        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
        assertNotNull(che);
        final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
        assertNotNull(pool);
        // Puts che 720 into the UNASSIGNED pool by writing the pool's key into the che's POOL
        // metafield.
        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
        // The dispatch mode is written as the enum ordinal widened to long, so reordering the
        // PowDispatchMode constants would change the value stored here.
        DomainModelTestUtil.update(PointOfWorkNaturalKey.get("UNASSIGNED"),
                Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long)PowDispatchMode.MANUAL.ordinal()),
                inContext);
        DomainModelTestUtil.createNewCheZone(inContext);
        // Converts che 720 to the FORK kind before any message is processed.
        DomainModelTestUtil.convertCheKind(CheNaturalKey.get("720"), CheKind.FORK, inContext);
        // Places the container at inFromPos; both tests pass 331A04.A, which is the PPOS of their
        // first lift.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, inFromPos, inContext);
        // Fetches the container again after the position update, so the orientation change applies
        // to the object that now holds that position.
        final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        assertNotNull(container);
        final EcOperations operations = new EcOperations(inContext);
        // Forces the orientation to UNKNOWN, so the first lift's AFT cannot come from values
        // already in the test data.
        operations.updateContainerLocOrientation(container, LocOrientation.UNKNOWN, inContext);
        final ContainerPosition containerPosition = container.getContainerPosition();
        // Boxes the expected serial value so it is compared with the stored position value through
        // equals.
        assertEquals(Long.valueOf(LocOrientation.UNKNOWN.toSerialValue()), containerPosition.getLocOrientation());
    }

    // Sends one message through a new event instance on che 720's state machine; the CHID in the
    // message plays no part in choosing it. Exceptions from perform reach the caller, and the
    // invalid-value steps depend on that.
    private void processManualRehandleAction(@NotNull final XmlRdtMessage inXmlRdtMessage, @NotNull final IEcn4Context inContext)
            throws XmlRdtStateTransitionException {
        final ManualRehandleStateTransitionEvent manualRehandleStateTransitionEvent = new ManualRehandleStateTransitionEvent();
        final IXmlRdtManager xmlRdtManager = inContext.getXmlRdtManager();
        final StateMachine stateMachine = xmlRdtManager.getStateMachine(_cheNaturalKey);
        final IStateContext stateContext = stateMachine.getStateContext();
        // Sets both the message and the context on the machine's state context before perform.
        stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(inXmlRdtMessage));
        stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, inContext);

        // FROM and TO are passed straight through; the callers check only the container state
        // stored afterwards.
        manualRehandleStateTransitionEvent.perform(StateId.get("FROM"), StateId.get("TO"), stateContext);
    }

    // Compares serial numbers rather than enum constants: the expected LocOrientation is converted
    // with toSerialValue and matched against the position's stored number.
    private void assertContainerDoorDirection(@NotNull final Container inContainer, @NotNull final LocOrientation inLocOrientation,
                                              @NotNull final IEcn4Context inContext) {
        final ContainerPosition containerPosition = inContainer.getContainerPosition();
        final long containerLocOrientationSerial = containerPosition.getLocOrientation();
        assertEquals(inLocOrientation.toSerialValue(), containerLocOrientationSerial);
    }

    // The che key used for the state machine lookup in processManualRehandleAction and for the
    // pool, zone and kind setup in prepareRehandleData.
    private static final CheNaturalKey _cheNaturalKey = CheNaturalKey.get("720");
    // The container that each door-direction message names in EQID, where it has one, and that
    // each assertion reads back.
    private static final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
}
