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
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import java.util.Arrays;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Both tests run in the "xmlrdt2" group. Each builds a fresh cache through CacheTemplate, so state
 * does not carry over between them.
 */
@Test(groups = "xmlrdt2")
public class TruckWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    /**
     * The container id and work instruction key are shared by both tests and by the XPath checks
     * on 'TEST0000001'.
     */
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 =
            WorkInstructionKeyHolder.get(-1599022048L);

    @Test
    public void testTruckWorkFlowWithPlanToFTD() {
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context theEcn4Context = inBootstrap.getContext();
                // Block "AG" is given type 3 before the move is planned, so the origin and
                // destination slots resolve against that block configuration.
                WorkFlowTestUtil.setYardBlockType("AG", 3, theEcn4Context);
                // The work instruction starts at slot 331A04.C and is planned to "FLD". The
                // container and instruction keys are the shared fields, so both tests build the
                // same move with different slots.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "FLD", theEcn4Context);

                prepareTrucksNoTrailer(theEcn4Context, "720");

                assertReceiveJob(theEcn4Context);
                assertDriveEmptyToRow(theEcn4Context);
                //execute pullContainer
                assertPullContainer(theEcn4Context);
                assertDriveLadenToRow(theEcn4Context);
            }

            private void assertReceiveJob(IEcn4Context inContext) throws Exception{
                WorkInstruction theWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(theWorkInstruction);


                DispatcherDelegate theDispatcherDelegate = new DispatcherDelegate(inContext);
                // The instruction is dispatched to CHE 720 before the 2609 job request, otherwise
                // the truck would receive no job and the reply would not be
                // FORM_TRUCK_EMPTY_TO_ORIGIN.
                theDispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);
                String theMessage = "" + "<message type='2609'" + "  MSID='8'>" + "  <che CHID='720'/>" + "</message>";
                String theResult = processRequest(theMessage, inContext).getTreeString();
                assertXPath("/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", theResult);
                // The destination "FLD" is not a yard slot, so every reply in this flow carries
                // message 555 asking the driver to contact the operator. The later steps assert
                // that the message persists.
                assertXPath("//displayMsg[@msgID='555'][contains(., \"Container 'TEST0000001' planned to 'FLD' Contact Operator\")]", theResult);

            }

            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception{
                // Action 'B' reports arrival at the given position, and the position must match
                // the planned origin for the state to become AT_ROW_TO_COLLECT_CNTR.
                String theMessage = "" + "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" + "  <che CHID='720' action='B'>" + "    <position PPOS='331A04.C'/>" + "  </che>" + "</message>";
                String theResult = processRequest(theMessage, inContext).getTreeString();
                assertXPath("/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", theResult);
                assertXPath("//displayMsg[@msgID='555'][contains(., \"Container 'TEST0000001' planned to 'FLD' Contact Operator\")]", theResult);

                Che theCheEntity = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(theCheEntity);
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, theCheEntity.getCheECState().getJobStepStateEnum());


            }

            private void assertPullContainer(IEcn4Context inContext) throws Exception{
                // This pull sends only the container id, with no position. In this flow a single
                // message moves the truck straight to FORM_TRUCK_LADEN_TO_DEST, unlike the
                // two-step pull in the park test.
                String theMessage = "" + "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" + "  <che CHID='720' action='Pull' >" + "    <container EQID='TEST0000001'>" + "    </container>" + "  </che>" + "</message>", theResult = processRequest(theMessage, inContext).getTreeString();
                assertXPath("/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", theResult);
                assertXPath("//displayMsg[@msgID='555'][contains(., \"Container 'TEST0000001' planned to 'FLD' Contact Operator\")]", theResult);

                Che theCheEntity = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(theCheEntity);
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, theCheEntity.getCheECState().getJobStepStateEnum());

            }

            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception{
                // Driving laden to "FLD" still arrives at the destination form even though it is
                // not a slot. The job step moves to AT_ROW_TO_DROP_CNTR.
                String theMessage = "" + "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" + "  <che CHID='720' action='B'>" + "    <position PPOS='FLD'/>" + "  </che>" + "</message>", theResult = processRequest(theMessage, inContext).getTreeString();
                assertXPath("/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", theResult);
                assertXPath("//displayMsg[@msgID='555'][contains(., \"Container 'TEST0000001' planned to 'FLD' Contact Operator\")]", theResult);

                Che theCheEntity = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(theCheEntity);
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, theCheEntity.getCheECState().getJobStepStateEnum());

            }
        };
        cacheTemplate.initAndExecute();
    }

    @Test
    public void testTruckWorkFlowPullAndPark() {
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context theEcn4Context = inBootstrap.getContext();
                WorkFlowTestUtil.setYardBlockType("AG", 3, theEcn4Context);
                // Here the origin is 303A16.A and the destination is a real slot, 331A04.A, so no
                // operator message is expected and the truck can park instead of deliver.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "331A04.A", theEcn4Context);

                prepareTrucksNoTrailer(theEcn4Context, "720");

                assertReceiveJob(theEcn4Context);
                assertDriveEmptyToRow(theEcn4Context);
                //execute pullContainer
                assertPullContainer(theEcn4Context);
                assertParkContainer(theEcn4Context);
                WorkInstruction theWi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), theEcn4Context);
                TestCase.assertNotNull(theWi);
                // After a park the container is still reported at its origin slot and the move
                // stage is back to PLANNED, so parking releases the job instead of completing it.
                TestCase.assertEquals("303A16.A", theWi.getContainer().getLocSlot());
                TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, theWi.getWorkExecution().getMoveStageEnum());

            }

            // Accepts several truck ids, and each one is converted, logged in and made available
            // in turn.
            private void prepareTrucksNoTrailer(IEcn4Context inContext, String... inTruckIDs) {

                // Each id must already exist as a CHE, because the lookup is asserted non-null
                // before its kind is changed.
                for (String eqid : inTruckIDs) {
                    // Make the CHE a truck before logging it in
                    Che theCheEntity = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(theCheEntity);
                    // The CHE is forced to truck kind and truck operating mode before login, so
                    // the login and availability messages that follow are handled as truck traffic
                    // and later replies use the FORM_TRUCK_* forms.
                    Ecn4Util.setValue(theCheEntity, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(theCheEntity, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                    // Login comes after the kind change and before the availability message. The
                    // availability step expects a logged-in truck.
                    loginEquipment(eqid, inContext);

                    becomeAvailableTruckEquipmentNoTrailer(eqid, inContext);

                }

            }

            private void becomeAvailableTruckEquipmentNoTrailer(@NotNull String inEqid, IEcn4Context inContext) {
                     // TRAL='N' marks the truck as having no trailer. AVAL='A' moves it out of
                     // FORM_TRUCK_UNAVAILABLE, and the pool is UNASSIGNED so the dispatch below
                     // can target it directly.
                     String theMessage = "" + "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" + "  <che CHID='" + inEqid + "' TRAL='N'>"  + "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" + "      <pool name='UNASSIGNED'/>" + "    </user>" + "  </che>" + "</message>";
                Document theResultDoc = sendRequest(theMessage, inContext);
                TestCase.assertNotNull(theResultDoc);

            }

            private void assertReceiveJob(IEcn4Context inContext) throws Exception{
                WorkInstruction theWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(theWorkInstruction);


                DispatcherDelegate theDispatcherDelegate = new DispatcherDelegate(inContext);
                theDispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);
                String theMessage = "" + "<message type='2609'" + "  MSID='8'>" + "  <che CHID='720'/>" + "</message>";
                String theResult = processRequest(theMessage, inContext).getTreeString();
                assertXPath("/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", theResult);

            }

            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception{
                String theMessage = "" + "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" + "  <che CHID='720' action='B'>" + "    <position PPOS='303A16.A'/>" + "  </che>" + "</message>";
                String theResult = processRequest(theMessage, inContext).getTreeString();
                assertXPath("/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", theResult);

                Che theCheEntity = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(theCheEntity);
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, theCheEntity.getCheECState().getJobStepStateEnum());


            }

            private void assertPullContainer(IEcn4Context inContext) throws Exception{
                String theMessage1 = "" + "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" + "  <che CHID='720' action='Pull' >" + "    <position PPOS='303.A16.A'/>" + "  </che>" + "</message>";
                // The pull takes two steps here. The first message only asks for confirmation, and
                // the second names the container and its truck position. The second must be sent
                // after the first reply, because the EMPTY_AT_ORIGIN form does not accept it.
                String theMessage2 = "" + "<message type='2630' formId='FORM_CONFIRM_CONTAINER_PULLED' MSID='8'>" + "  <che CHID='720' action='Pull' >" + "<container EQID='TEST0000001' JPOS='CTR'>" + "    <position PPOS='303.A16.A'/></container>" + "  </che>" + "</message>", theResult = processRequest(theMessage1, inContext).getTreeString();
                assertXPath("/message[@formId='FORM_CONFIRM_CONTAINER_PULLED']", theResult);

                theResult = processRequest(theMessage2, inContext).getTreeString();
                assertXPath("/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", theResult);

                Che theCheEntity = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(theCheEntity);
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, theCheEntity.getCheECState().getJobStepStateEnum());
            }

            private void assertParkContainer(IEcn4Context inContext) throws Exception{
                // The first park attempt uses a malformed position and must be rejected with
                // "Invalid position" while the form stays FORM_TRUCK_LADEN_TO_DEST. That proves a
                // bad park leaves the truck still laden and en route.
                String theMessage = "" + "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" + "  <che CHID='720' action='Park' >" + "    <position PPOS='303A.16A'/>" + "  </che>" + "</message>";
                assertMessageRequestResponseXPath(theMessage, "//displayMsg[contains(., \"Invalid position\")]", inContext);
                assertMessageRequestResponseXPath(theMessage, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

                // Only the well-formed position is accepted for a park, and the truck drops to
                // FORM_TRUCK_IDLE without reaching the planned destination.
                theMessage = "" + "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" + "  <che CHID='720' action='Park' >" + "    <position PPOS='303.A16.A'/>" + "  </che>" + "</message>";
                String theResult = processRequest(theMessage, inContext).getTreeString();
                assertXPath("/message[@formId='FORM_TRUCK_IDLE']", theResult);

                Che theCheEntity = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(theCheEntity);
                TestCase.assertEquals(JobStepStatus.IDLE, theCheEntity.getCheECState().getJobStepStateEnum());


            }

        };

        cacheTemplate.initAndExecute();
    }

}
