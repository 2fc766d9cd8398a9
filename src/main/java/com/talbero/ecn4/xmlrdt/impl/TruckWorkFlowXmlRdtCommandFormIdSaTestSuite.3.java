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
import com.talbero.ecn4.model.impl.EcEvent;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.EcEventDomainModelListener;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Truck work flow tests for the form-ID based XML RDT commands. The scenarios drive requests
 * through the truck flow and check the resulting forms, display messages and EC events.
 */
@Test(groups = "xmlrdt2")
public class TruckWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");

    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

    @Test
    public void testTruckWorkFlowWithPlanToFTDClearMessagewhenAssingedProperLocation() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // Sets yard block AG before the move is prepared, so the plan to FLD is made
                // against that block setup.
                WorkFlowTestUtil.setYardBlockType("AG", 3, context);
                // The container starts at 331A04.C and is planned to FLD. Every step below expects
                // message 555 about that FLD plan until the location is changed.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "FLD", context);
                // Trucks are prepared without a trailer, which leaves CHE 720 free to receive the
                // work instruction directly.
                prepareTrucksNoTrailer(context, "720");

                assertReceiveJob(context);

                assertDriveEmptyToRow(context);

                assertPullContainer(context);

                assertDriveLadenToRow(context);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
                TestCase.assertNotNull(workInstruction);
                // Moves the plan from the row the container came from, 331A04.C, to 330A04.C while
                // the truck is at FLD. The next request checks that the earlier "planned to FLD"
                // message is cleared once the location is set properly.
                Ecn4Util.setValue(workInstruction, "_locSlot", "330A04.C");
                // The same poll must keep the truck on the laden-at-destination form. The second
                // poll below then expects the display message to have reset to 'No Error'.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", context);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[contains(.,'No Error')]", context);
            }

            //720 gets container 1
            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // Dispatches the single work instruction to 720 before the poll, so the first form
                // returned is the empty-to-origin form rather than an idle one.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.<IKeyHolder<WorkInstruction>>asList(_workInstructionKeyHolder1), null);

                String outputMsg = processRequest("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", inContext).getTreeString();
                assertXPath("/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", outputMsg);
                assertXPath("//displayMsg[@msgID='555'][contains(., \"Container 'TEST0000001' planned to 'FLD' Contact Operator\")]", outputMsg);
            }

            //720 drives empty to A04-Row C
            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A04.C'/>" +
                        "  </che>" +
                        "</message>";

                String outputMsg = processRequest(inputMsg, inContext).getTreeString();
                assertXPath("/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", outputMsg);
                assertXPath("//displayMsg[@msgID='555'][contains(., \"Container 'TEST0000001' planned to 'FLD' Contact Operator\")]", outputMsg);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // After the truck arrives at the origin row, its job step must be waiting at the
                // row to collect.
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            //720 picks up container 1
            private void assertPullContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='Pull' >" +
                        "    <container EQID='TEST0000001'>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";

                String outputMsg = processRequest(inputMsg, inContext).getTreeString();
                assertXPath("/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", outputMsg);
                assertXPath("//displayMsg[@msgID='555'][contains(., \"Container 'TEST0000001' planned to 'FLD' Contact Operator\")]", outputMsg);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // A successful pull moves the job step to driving to the drop row.
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            //720 drives laden to FLD
            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='FLD'/>" +
                        "  </che>" +
                        "</message>";

                String outputMsg = processRequest(inputMsg, inContext).getTreeString();
                assertXPath("/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", outputMsg);
                assertXPath("//displayMsg[@msgID='555'][contains(., \"Container 'TEST0000001' planned to 'FLD' Contact Operator\")]", outputMsg);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // Arriving at FLD moves the job step to being at the row to drop.
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }
        };

        template.initAndExecute();
    }

    @Test
    public void testDispatchTruckWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A16.A", context);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
                TestCase.assertNotNull(che);
                // Forces CHE 720 to the truck kind and operating mode by writing the ordinals
                // straight into its fields, stored as long, so this depends on the enum
                // declaration order staying the same.
                Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                // Must stay in step with the kind set above, so that the truck flow, and not the
                // flow of whatever kind the CHE was loaded with, handles requests for 720.
                Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                // The listener is attached before the trucks and the RMG are prepared, so their
                // logon and availability events are captured too. Attaching it later would drop
                // the first events and break the count of seven.
                final EcEventDomainModelListener listener = WorkFlowTestUtil.createEcEventDomainModelListener(null, context);
                listener.attach();
                prepareTrucks(context, "720");
                // CHE 721 must be logged on as a single-lift RMG before it can dispatch a
                // container to 720.
                prepareLiftRmgChe721ForSingle(context);

                dispatchTT(context);
                // Runs after the dispatch, because 720 only gets the job once 721 has assigned it.
                assertReceiveJobOn720(context);

                validateECEvents(listener);
            }

            private void validateECEvents(@NotNull final EcEventDomainModelListener inListener) {

                // Events may arrive after the requests return, so this polls with 100 and 1000 as
                // its two timing arguments instead of reading the list at once. It is true only
                // when exactly seven events are present, and an extra event also fails it.
                boolean eventsSet = Ecn4Util.waitForEvent(new IEventCheck() {

                    @Override
                    public boolean eventOccured() {
                        List<EcEvent> events = inListener.getEcEvents();
                        return events.size() == 7;
                    }
                }, 100, 1000);

                TestCase.assertTrue("EcEventsSize", eventsSet);
                // Detaching before reading keeps later events from changing the list while the
                // order is checked.
                inListener.detach();

                List<EcEvent> events = inListener.getEcEvents();
                // The expected order is logon and availability for 720, then the same for 721,
                // then the dispatch by 721, then two TYCO events for 720. All of these refer to
                // TEST0000001 where a unit is involved, so reordering the setup or dispatch steps
                // changes this sequence.
                EcEvent event1 = events.get(0);
                TestCase.assertEquals("LGON", event1.getTypeDescription());
                TestCase.assertEquals("720", event1.getCheName());
                EcEvent event2 = events.get(1);
                TestCase.assertEquals("AVAL", event2.getTypeDescription());
                TestCase.assertEquals("720", event2.getCheName());


                EcEvent event3 = events.get(2);
                TestCase.assertEquals("LGON", event3.getTypeDescription());
                TestCase.assertEquals("721", event3.getCheName());
                EcEvent event4 = events.get(3);
                TestCase.assertEquals("AVAL", event4.getTypeDescription());
                TestCase.assertEquals("721", event4.getCheName());
                EcEvent event5 = events.get(4);
                TestCase.assertEquals("DSPT", event5.getTypeDescription());
                TestCase.assertEquals("721", event5.getCheName());
                TestCase.assertEquals("TEST0000001", event5.getUnitIdName());


                EcEvent event6 = events.get(5);
                TestCase.assertEquals("TYCO", event6.getTypeDescription());
                TestCase.assertEquals("720", event6.getCheName());
                TestCase.assertEquals("TEST0000001", event6.getUnitIdName());

                EcEvent event7 = events.get(6);
                TestCase.assertEquals("TYCO", event7.getTypeDescription());
                TestCase.assertEquals("720", event7.getCheName());
                TestCase.assertEquals("TEST0000001", event7.getUnitIdName());

            }

            //TT gets TEST0000001
            private void dispatchTT(IEcn4Context inContext) throws Exception {
                // Action A on 721 selects TEST0000001 on the dispatch form. The follow-up poll
                // confirms that no error is pending.
                String inputMsg = "" +
                        "<message type='2630' MSID='8'>" +
                        "  <che CHID='721' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);

                String inputMsg2 = "" +
                        "<message type='2630' MSID='8'>" +
                        "  <che CHID='721' action='I'>" +
                        "    <container EQID='TEST0000001' CHID='720'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);
            }

        };
        template.initAndExecute();
    }
}
