package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.EcEventMessageProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.util.BentoMessageAssert;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class RailDischargeChassisWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");

    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

    @Test
    public void testRailDischargeBentoToSpecifiedUnattachedCassette() {
        CacheTemplate ecn4ContextTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context ecn4Context = inBootstrap.getContext();

                prepareMoves(ecn4Context);
                assertBentoRailDischargeMarryChassis(ecn4Context);
                assertPlaceContainerOnUnattachedChassis(ecn4Context);
            }

            private void assertBentoRailDischargeMarryChassis(IEcn4Context inContext) {
                Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);

                TestCase.assertNotNull(containerBefore);
                TestCase.assertEquals("", containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));

                BentoNode requestMessage = new BentoNode("EcEvent");
                requestMessage.addString("eventType", "railDischarge");
                requestMessage.addInstant("eventTime", new Date());
                requestMessage.addString("eventChe", "K31");

                BentoNode subjects = new BentoNode("eventSubjects");
                BentoNode subject = new BentoNode("eventSubject");
                subject.addString("eventEquipment", "TEST0000001");
                subject.addString("eventLocId", "Y");
                subject.addString("eventLocSlot", "303A06.A");
                subject.addString("eventChassis", "TEST0000003");
                subject.addString("eventSlotOnCarriage", "3");
                subjects.addChildNode(subject);
                requestMessage.addChildNode(subjects);

                IBentoRequestProcessor processor = new EcEventMessageProcessor(inContext);
                BentoNode response = processor.process(BentoNodeEnvelope.fromMessage(requestMessage, 20010)).getMessage();

                TestCase.assertEquals("response", response.getName());
                BentoMessageAssert.assertSuccessResponse(response);

                Container containerAfter = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                TestCase.assertNotNull(containerAfter);
                TestCase.assertEquals("3", containerAfter.getPosition().getLocSlotOnCarriage().toString());

                // the chassis is married asynchronously, so poll until it shows up on the container
                boolean success = Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {
                        return "TEST0000003".equals(containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));
                    }
                }, 100L, 1000L);

                TestCase.assertTrue(success);
            }

            private void prepareMoves(IEcn4Context inContext) {
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A14.A", inContext);

                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin".trim()), inContext);
                TestCase.assertNotNull(workQueue);

                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction1);
                DomainModelTestUtil.update(workInstruction1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), inContext);
                DomainModelTestUtil.update(workInstruction1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);

                prepareCassette(_containerNaturalKey3.toString(), inContext);
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
                TestCase.assertNotNull(chassis);

                for (ContainerNaturalKey c : Arrays.asList(_containerNaturalKey1, _containerNaturalKey3)) {
                    DomainModelTestUtil.update(c, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MLS"), inContext);
                }
            }

            private void prepareCassette(@NotNull String inEquipmentID, IEcn4Context inContext) {
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
                TestCase.assertNotNull(chassis);

                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'S'), inContext);
                TestCase.assertTrue(chassis.isCassette());
            }

            private void assertPlaceContainerOnUnattachedChassis(IEcn4Context inContext) throws Exception {
                Container containerAfter = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                TestCase.assertNotNull(containerAfter);
                TestCase.assertEquals(_containerNaturalKey3.toString(), containerAfter.getValue(ContainerArgoBizMetafield.CHASSIS));
            }
        };

        ecn4ContextTemplate.initAndExecute();
    }
}
