/*
 * Exercises DropContainerTransitionEvent by building type 2630 XML RDT messages for CHE 150,
 * storing each message and the context as request attributes on that CHE's state machine context,
 * and calling perform directly. Each test runs inside an anonymous CacheTemplate whose execute
 * body is run through initAndExecute. The bad-position test sets a work instruction's slot to EC
 * and expects perform to throw with a fixed message text. The orientation test calls prepareMove,
 * then a drop helper, then assertDoorDirection, once with a DOOR attribute and once without, and
 * compares the container's stored LocOrientation serial value.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.api.LocOrientation;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessage;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachine;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.WorkInstructionBizMetafield;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt2")
public class DropContainerTransitionEventSaTestSuite extends Ecn4TestCase {
    /**
     * Holds the same value as the CHID attribute written into every drop message, so the state
     * machine fetched for this key belongs to the CHE named in the XML.
     */
    private final CheNaturalKey _cheNaturalKey = CheNaturalKey.get("150");
    /**
     * Both orientation drops use this container, and its EQID matches the "TEST0000001" literal
     * passed to the drop helpers.
     */
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    /**
     * Holds the same key that testDropContainerToBadPosition builds locally; it is used for the
     * first drop in the orientation test.
     */
    private final IKeyHolder<WorkInstruction> _wiKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    /**
     * Used for the second drop, so the second move runs under its own work instruction even though
     * the container is the same.
     */
    private final IKeyHolder<WorkInstruction> _wiKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _wiKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

    @Test
    public void testDropContainerToBadPosition() {

        // The anonymous subclass only supplies execute; nothing in it runs until initAndExecute is
        // called at the end of the test.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                CheNaturalKey cheNaturalKey = CheNaturalKey.get("150");
                IKeyHolder<WorkInstruction> workInstructionNaturalKey = WorkInstructionKeyHolder.get(-1599022048L);
                // Assigns the work instruction to CHE 150 before it is looked up and changed, so
                // the instruction updated below is the one tied to the CHE whose state machine is
                // used.
                DomainModelTestUtil.createWorkAssignment(cheNaturalKey, workInstructionNaturalKey, context);

                WorkInstruction movingWI = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, workInstructionNaturalKey.getKey(), context);
                TestCase.assertNotNull(movingWI);

                // Sets the slot to EC so that it matches the PPOS='EC' in the message that
                // follows; this message uses action 'C', while the drop helpers use 'D'.
                DomainModelTestUtil.update(movingWI,
                        Collections.singletonMap(
                                WorkInstructionBizMetafield.LOC_SLOT, "EC"), context);

                //send drop message on a bad position for WorkInstruction1 (EC position is bad for drop)
                XmlRdtMessage message = XmlRdtMessage.create("<message type='2630' formId='FORM_DISPATCH' MSID='8'>\n" +
                        "  <che CHID='150' action='C'>\n" +
                        "    <container EQID='TEST0000001'/>" +
                        "    <position PPOS='EC' JPOS='CTR' />\n" +
                        "  </che>\n" +
                        "</message>");
                // The event is created and performed directly, so no real state change happens;
                // FROM and TO are fixed labels built with StateId.get.
                DropContainerTransitionEvent dropContainerStateTransitionEvent = new DropContainerTransitionEvent();
                IXmlRdtManager xmlRdtManager = context.getXmlRdtManager();
                StateMachine stateMachine = xmlRdtManager.getStateMachine(cheNaturalKey);
                IStateContext stateContext = stateMachine.getStateContext();
                // perform receives stateContext carrying both attributes set here, the wrapped
                // message and the context.
                stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
                stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, context);

                try {
                    // If perform returns normally, the fail call stops the test; a thrown
                    // XmlRdtStateTransitionException skips it and goes to the catch block.
                    dropContainerStateTransitionEvent.perform(StateId.get("FROM"), StateId.get("TO"), stateContext);
                    TestCase.fail("Drop to EC was expected to throw XmlRdtStateTransitionException");
                } catch (XmlRdtStateTransitionException ise) {
                    // Reached only if perform throws; if the drop to EC succeeds, the fail call
                    // above fails the test, and here the message text of the thrown exception is
                    // checked.
                    TestCase.assertEquals("Move cannot be completed to EC or Fail to Deck", ise.getMessage());
                }
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testDropContainerWithLocOrientation() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();


                // Sets the instruction's slot to 303A16.A and moves the container to 303A14.A
                // first; the drop then targets 303A16.A with DOOR='Aft', and the container is
                // expected to end with orientation AFT.
                prepareMove(_cheNaturalKey, _wiKeyHolder1, _containerNaturalKey1, "303A16.A", "303A14.A", context);
                WorkInstruction movingWI = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wiKeyHolder1.getKey(), context);
                TestCase.assertNotNull(movingWI);
                //CHE DropAction with door direction Aft -> LocOrientation is expected to be AFT
                cheDropActionWithDoorDirection(context,"150", "TEST0000001", "303A16.A", "Aft", _cheNaturalKey);
                assertDoorDirection(movingWI, LocOrientation.AFT);

                //drop into bay 305 -> LocOrientation is expected to be ANY
                prepareMove(_cheNaturalKey, _wiKeyHolder2, _containerNaturalKey1, "305A16.A", "", context);
                movingWI = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wiKeyHolder2.getKey(), context);
                TestCase.assertNotNull(movingWI);
                //CHE DropAction -> no DoorDirection
                cheDropActionNoDoorDirection(context,"150", "TEST0000001", "305A16.A", _cheNaturalKey);
                // With no DOOR attribute in the message, the stored orientation is expected to be
                // ANY.
                assertDoorDirection(movingWI, LocOrientation.ANY);
            }
        };
        template.initAndExecute();
    }

    /**
     * Reaches the container through the work instruction that was fetched before the drop, then
     * compares serial values, because ContainerPosition stores the orientation as a long.
     */
    private void assertDoorDirection(WorkInstruction inWI, LocOrientation inLocOrientation) {
        Container container = inWI.getContainer();
        assertNotNull(container);
        ContainerPosition containerPosition = container.getContainerPosition();
        long locOrientationSerial = containerPosition.getLocOrientation();
        assertEquals(inLocOrientation.toSerialValue(), locOrientationSerial);
    }

    /**
     * Builds the drop message by putting the arguments into single-quoted XML attributes with
     * action 'D' and adds DOOR from inDoorPosition, then performs the event on the state machine
     * of inCheNaturalKey.
     */
    private void cheDropActionWithDoorDirection(IEcn4Context inContext, String inChe, String inContainer, String inDropPosition, String inDoorPosition, CheNaturalKey inCheNaturalKey) throws Exception {
        XmlRdtMessage message = XmlRdtMessage.create("<message type='2630' formId='FORM_DISPATCH' MSID='8'>\n" +
                "  <che CHID='" + inChe + "' action='D'>\n" +
                "    <container EQID='" + inContainer + "'/>" +
                "    <position PPOS='" + inDropPosition + "' JPOS='CTR' DOOR='" + inDoorPosition + "' />\n" +
                "  </che>\n" +
                "</message>");
        DropContainerTransitionEvent dropContainerStateTransitionEvent = new DropContainerTransitionEvent();
        IXmlRdtManager xmlRdtManager = inContext.getXmlRdtManager();
        StateMachine stateMachine = xmlRdtManager.getStateMachine(inCheNaturalKey);
        IStateContext stateContext = stateMachine.getStateContext();
        stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
        stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, inContext);
        // Any exception from perform is thrown on to execute, which fails the calling test.
        dropContainerStateTransitionEvent.perform(StateId.get("FROM"), StateId.get("TO"), stateContext);
    }

    /**
     * Same steps as cheDropActionWithDoorDirection, except the position element has no DOOR
     * attribute.
     */
    private void cheDropActionNoDoorDirection(IEcn4Context inContext, String inChe, String inContainer, String inDropPosition, CheNaturalKey inCheNaturalKey) throws Exception {
        XmlRdtMessage message = XmlRdtMessage.create("<message type='2630' formId='FORM_DISPATCH' MSID='8'>\n" +
                "  <che CHID='" + inChe + "' action='D'>\n" +
                "    <container EQID='" + inContainer + "'/>" +
                "    <position PPOS='" + inDropPosition + "' JPOS='CTR'/>\n" +
                "  </che>\n" +
                "</message>");

        DropContainerTransitionEvent dropContainerStateTransitionEvent = new DropContainerTransitionEvent();
        IXmlRdtManager xmlRdtManager = inContext.getXmlRdtManager();
        StateMachine stateMachine = xmlRdtManager.getStateMachine(inCheNaturalKey);
        IStateContext stateContext = stateMachine.getStateContext();
        stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
        stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, inContext);
        dropContainerStateTransitionEvent.perform(StateId.get("FROM"), StateId.get("TO"), stateContext);
    }

    /**
     * Links an existing work instruction to an existing container and target slot, then assigns
     * that instruction to the CHE, leaving it ready for a drop message.
     */
    private void prepareMove(@NotNull CheNaturalKey inCheKey, @NotNull IKeyHolder<WorkInstruction> inWiKeyHolder,
                             @NotNull ContainerNaturalKey inContainerNaturalKey, @NotNull String inLocSlot,
                             @NotNull String inContainerPosition, @NotNull IEcn4Context inContext) {
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
        assertNotNull(container);
        // An empty inContainerPosition means "leave the container where it is"; any other value is
        // written as its new position first.
        if (!inContainerPosition.isEmpty()) {
            DomainModelTestUtil.updateContainerPosition(inContainerNaturalKey, inContainerPosition, inContext);
        }
        WorkInstruction movingWI = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWiKeyHolder.getKey(), inContext);
        assertNotNull(movingWI);
        Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
        // Both the container gkey and pkey fields are set from the same container.getKey() value,
        // and all three fields are applied in a single update call.
        values.put(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey());
        values.put(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey());
        values.put(WorkInstructionBizMetafield.LOC_SLOT, inLocSlot);
        DomainModelTestUtil.update(movingWI, values, inContext);
        // The work assignment is created last, after the instruction already points at the
        // container and slot.
        DomainModelTestUtil.createWorkAssignment(inCheKey, inWiKeyHolder, inContext);
    }
}
