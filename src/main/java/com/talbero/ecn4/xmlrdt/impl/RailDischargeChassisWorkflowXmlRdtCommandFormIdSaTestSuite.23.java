package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt"})
public class RailDischargeChassisWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest
{

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");


    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);



    @Test(enabled = false)
    public void notAtestRailLoadFromDeCoupledChassis()
    {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
        {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
            {
                IEcn4Context context = inBootstrap.getContext();

                // Turn container 3 into a chassis
         		prepareChassis(_containerNaturalKey3.toString(), context);

                createRailCar(context);

                DomainModelTestUtil.update(_workInstructionKeyHolder3,Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY,
                        0L), context);

                DomainModelTestUtil.update(_workInstructionKeyHolder3,Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0l),
                        context);

                WorkFlowTestUtil.setYardBlockType("AF", 3, context);

                //put container onto chassis
                mountContainerOntoChassis(_containerNaturalKey1.toString(), context);
                mountContainerOntoChassis(_containerNaturalKey2.toString(), context);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "293A05", context);

                prepareMoves(context);
                prepareRMGs(context);

                rmgJoblist(context, "720");
            }


            private void prepareRMGs(IEcn4Context context) throws Exception
            {
                String[] eqids = new String[]{"720"};

                for (String eqid : eqids)
                {
                    Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                            CheNaturalKey.get(eqid), context);
                    TestCase.assertNotNull(liftChe);
                    Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                    Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long)CheOperatingMode.REQUIRE_HANDLER.ordinal());
                    Ecn4Util.setValue(liftChe, "_powRef", null);
                    Ecn4Util.setValue(liftChe, "_pow", 0l);

                    loginRMG(context, liftChe.getShortName());
                    becomeAvailableRMG(context, liftChe.getShortName());
                }
            }

            private void loginRMG(IEcn4Context inContext, String inCheId)
            {
                loginEquipment(inCheId, inContext);
            }

            private void becomeAvailableRMG(IEcn4Context inContext, String inCheId)
            {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inCheId + "'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";


                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void mountContainerOntoChassis(String inContainer, IEcn4Context inContext)
            {
                // Link the given container to the chassis and set the chassis slot
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        _containerNaturalKey3, inContext);
                TestCase.assertNotNull(container);
                DomainModelTestUtil.update(container,
                        Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, inContainer), inContext);

                Map<MetafieldId,Object> mapC = new HashMap<MetafieldId, Object>();
                mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "293A05");
                DomainModelTestUtil.update(container.getContainerPosition(),mapC,inContext);
            }

            private void pickLiftJobOnRmgChe720(String inContainerID, IEcn4Context inContext) throws Exception
            {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='" + inContainerID + "'/>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void rmgJoblist(IEcn4Context inContext, String inCheID) throws Exception
            {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='" + inCheID + "'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);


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
                        "//position[@TKPS='1']",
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
                        "//position[@TKPS='3']",
                        inContext);
            }

            private void prepareMoves(IEcn4Context inContext)
            {
                //Container 1 will be pairwith container 2 later

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "293A05", _workInstructionKeyHolder1, "MYCAR1", inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "293A05", _workInstructionKeyHolder2, "MYCAR1", inContext);

                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin".trim()),
                        inContext);
                TestCase.assertNotNull(workQueue);

                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi1);
                DomainModelTestUtil.update(wi1,Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, Character.valueOf('R')),inContext);
                DomainModelTestUtil.update(wi1,Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()),inContext);

                WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                TestCase.assertNotNull(wi2);
                DomainModelTestUtil.update(wi2,Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, Character.valueOf('R')),inContext);
                DomainModelTestUtil.update(wi2,Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()),inContext);

                // Turn container 3 into a chassis
         		prepareChassis(_containerNaturalKey3.toString(), inContext);

                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3,inContext);
                TestCase.assertNotNull(chassis);
                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1,inContext);
                TestCase.assertNotNull(container1);
                Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2,inContext);
                TestCase.assertNotNull(container2);

                //pair with
                DomainModelTestUtil.update(wi1,Collections.singletonMap(WorkInstructionBizMetafield.PAIR_WITH, container2.getEquipmentId()),inContext);
                DomainModelTestUtil.update(wi2,Collections.singletonMap(WorkInstructionBizMetafield.PAIR_WITH, container1.getEquipmentId()),inContext);

                WorkInstruction wi3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder3.getKey(), inContext);
                TestCase.assertNotNull(wi3);
                DomainModelTestUtil.update(wi3,Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, null),inContext);

            }

            private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext)
            {
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
                TestCase.assertNotNull(container);

                DomainModelTestUtil.update(container,
                        Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"),
                        inContext);

                DomainModelTestUtil.update(container,
                        Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'),
                        inContext);

                TestCase.assertTrue(container.isChassis());
            }
            
            private void assertDropContainerOnUnattachedChassis(IEcn4Context inContext, String inContainer, String inPosition, String inTkps, String inExpectedForm, String inExpectedError) throws Exception
            {
                Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                TestCase.assertNotNull(containerBefore);


                String inputMsg = "<message type='2630' formId='FORM_DISPATCH'  MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='" + inContainer + "'>" +
                        "    <position PPOS='" + inPosition + "'  TKPS='" + inTkps + "' />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";



                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='" + inExpectedForm + "']",
                        inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@TKPS = '" + inTkps + "']",
                        inContext);

                // Verify the container's slot matches the dropped position
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                TestCase.assertNotNull(container);
                ContainerPosition position = container.getContainerPosition();
                TestCase.assertEquals(inPosition, position.getLocSlot());
            }

        };

        template.initAndExecute();
    }
}
