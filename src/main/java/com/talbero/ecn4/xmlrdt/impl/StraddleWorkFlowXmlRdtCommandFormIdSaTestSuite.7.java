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
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.TbdUnitNaturalKey;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.TbdUnitBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Tests for straddle work flows in the XML RDT command form tests, such as
 * dispatching a TBD unit to a straddle and walking a straddle through a plan
 * to a final drop.
 */
@Test(groups = { "xmlrdt" })
public class StraddleWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");

    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
    private final static TbdUnitNaturalKey TBD_UNIT_NATURAL_KEY_1 = TbdUnitNaturalKey.get("TBD_000051");
    private final static TbdUnitNaturalKey TBD_UNIT_NATURAL_KEY_2 = TbdUnitNaturalKey.get("TBD_000052");

    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("701");

    public void testTbdUnitDispatchWithBinMarkedAsMenWorkingFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                createTbdUnitWithPosition("MSC", context);
                preparePlan(context);
                prepareStraddles(context);
                dispatchTBDToStraddle(context);
                // The stack status is created with key 99 on the bin holding the container that
                // has no move; the push assertion later updates this same key, so the two values
                // must stay equal.
                createStackStatus(99L, "303A01 ", context);
                // Waits one configured push delay (1000 ms when the setting is absent) plus a 500
                // ms margin, e.g. 1500 ms by default, so pushes caused by the dispatch have
                // already gone out before the listener is registered and cannot be counted as the
                // men-working push.
                long waitForPushDelay = 500 + context.getAppSettings().getSetting("com.talbero.ecn4.xmlrdt.JOB_UPDATE_PUSH_DELAY").integerValue(1000);
                assertMenWorkingWarningAfterPush(waitForPushDelay, context);
            }

            private void createTbdUnitWithPosition(@NotNull String inLineOperator, @NotNull IEcn4Context inContext) {
                // Both containers are moved into the 303A row before the plan is built, so the bin
                // given a stack status below holds a container.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "303A03.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "303A01.A", inContext);
                Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                map.put(TbdUnitBizMetafield.TBDU_LINE_OPERATOR, inLineOperator);
                // The empty serial range and the yard position are written identically to both TBD
                // units; only the first one is later linked to the work instruction.
                map.put(TbdUnitBizMetafield.TBDU_SERIAL_RANGES, "");
                map.put(TbdUnitBizMetafield.TBDU_YARD_POSITION, "AG");
                DomainModelTestUtil.update(TBD_UNIT_NATURAL_KEY_1, map, inContext);
                DomainModelTestUtil.update(TBD_UNIT_NATURAL_KEY_2, map, inContext);
            }

            private void preparePlan(@NotNull IEcn4Context inContext) {
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "303A04.A", _workInstructionKeyHolder3, "303A12.C", inContext);
                // Container 1 is placed again at 303A01.A after prepareMove, so its position still
                // holds whatever prepareMove did to the yard.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "303A01.A", inContext);
                // Takes the first work instruction in the cache, which here is the one prepareMove
                // just created, and puts it back to PLANNED so it can be dispatched again.
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class, inContext);
                workInstruction.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, false);

                final Map<MetafieldId, Object> changedValues = new HashMap<MetafieldId, Object>();
                changedValues.put(WorkInstructionBizMetafield.TWIN_WITH, 'X');
                changedValues.put(WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, false);
                changedValues.put(WorkInstructionBizMetafield.LOC_SLOT, "331A01.A");
                DomainModelTestUtil.update(workInstruction, changedValues, inContext);
                mapWorkInstructionToTbdUnit(workInstruction, TBD_UNIT_NATURAL_KEY_1, inContext);
            }

            // Turns a container move into a TBD unit move: the container keys are cleared and the
            // TBD keys are set in one update, and the asserts check that the work instruction now
            // resolves to the TBD unit and not to a container.
            private void mapWorkInstructionToTbdUnit(@NotNull WorkInstruction inWorkInstruction, @NotNull TbdUnitNaturalKey inTbdUnitNaturalKey, @NotNull IEcn4Context inContext) {
                TbdUnit tbdUnit = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inTbdUnitNaturalKey, inContext);
                TestCase.assertNotNull(tbdUnit);

                final Map<MetafieldId, Object> changedValues = new HashMap<MetafieldId, Object>();
                changedValues.put(WorkInstructionBizMetafield.CONTAINER_GKEY, null);
                changedValues.put(WorkInstructionBizMetafield.CONTAINER_PKEY, null);
                changedValues.put(WorkInstructionBizMetafield.TBD_GKEY, tbdUnit.getValue(XpsObjectSharedBizMetafield.G_KEY));
                changedValues.put(WorkInstructionBizMetafield.TBD_PKEY, tbdUnit.getValue(XpsObjectSharedBizMetafield.P_KEY));
                DomainModelTestUtil.update(inWorkInstruction, changedValues, inContext);
                TestCase.assertNull(inWorkInstruction.getContainer());
                TestCase.assertNotNull(inWorkInstruction.getTbd());
            }


            // Turns each listed machine into a self-completing straddle by setting its private
            // kind and mode fields directly. This must happen before login so the login and
            // availability forms run against a straddle.
            private void prepareStraddles(IEcn4Context inContext) {
                String[] eqids = {"701"};
                for (String eqid : eqids) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.STRAD.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.SELF_COMPLETE.ordinal());
                    // The login and availability messages always name CHID 701, so adding more ids
                    // to the array would send the same requests again without preparing the other
                    // machines.
                    loginEquipment(inContext);
                    becomeAvailableEquipment(inContext);

                }
            }

            private void loginEquipment(IEcn4Context inContext) {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='701'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void becomeAvailableEquipment(IEcn4Context inContext) {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='701' TRAL='Y'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            // Dispatches the TBD-backed work instruction to straddle 701 and then polls three
            // times with the same request. The first poll must show the empty-to-origin form; the
            // other two check that the job lists the TBD unit and its line operator rather than a
            // container.
            private void dispatchTBDToStraddle(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class, inContext);
                TestCase.assertNotNull(workInstruction);
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // Uses the same key as _workInstructionKeyHolder1; this is the work instruction
                // picked by getFirstDomainObject in preparePlan.
                IKeyHolder<WorkInstruction> workInstructionIKeyHolder = WorkInstructionKeyHolder.get(-1599022048L);
                dispatcherDelegate.dispatchWorkInstructions(CHE_NATURAL_KEY, Arrays.asList(workInstructionIKeyHolder), null);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext
                );

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//tbdunit[@EQID='TBD_000051']", inContext
                );

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>", "//tbdunit[@LOPR='MSC']", inContext
                );

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                // After dispatch, a straddle on its way to pick up is in the EMPTY_TO_ROW job
                // step.
                TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertMenWorkingWarningAfterPush(long inDelay, @NotNull IEcn4Context inContext) throws Exception {
                Thread.sleep(inDelay);
                // The listening window uses the same sum, so the single push caused by the stack
                // status change must arrive within one push delay plus 500 ms, checked every 100
                // ms.
                long onePushDelayListenPeriod = 500 + inContext.getAppSettings().getSetting("com.talbero.ecn4.xmlrdt.JOB_UPDATE_PUSH_DELAY").integerValue(1000);
                final IXmlRdtManager xmlRdtManager = inContext.getXmlRdtManager();
                final MemorizingXmlRdtPushMessageSender xmlrdtListener = new MemorizingXmlRdtPushMessageSender();
                try {
                    // The listener is registered only after the earlier sleep and before the
                    // status change, so it records only pushes caused by that change; the finally
                    // block unregisters it so it cannot outlive this test.
                    xmlRdtManager.addXmlRdtPushMessageSender(xmlrdtListener);
                    // Setting the men-working flag on the stack where the straddle has its job
                    // should push a MEN_WORKING warning to the straddle.
                    updateStackStatusToMenWorking("XXXMXX", 99L, inContext);
                    // test if listener gets messages...
                    boolean messageArrived = Ecn4Util.waitForEvent(new IEventCheck() {
                        @Override
                        public boolean eventOccured() {
                            // Requires exactly one message, not at least one: a second push within
                            // the window keeps this false and the test fails.
                            return xmlrdtListener.getMessages().size() == 1;
                        }
                    }, 100L, onePushDelayListenPeriod);
                    TestCase.assertTrue(String.format("Exactly one push message should have been sent out %d", xmlrdtListener.getMessages().size()), messageArrived);
                    // The cast assumes the sender records XmlRdtEnvelope instances; any other
                    // message type would fail here with a ClassCastException.
                    XmlRdtEnvelope messageEnvelope = (XmlRdtEnvelope) xmlrdtListener.getMessages().get(0);
                    String message = messageEnvelope.getMessage();
                    TestCase.assertNotNull(message);
                    assertContains("MEN_WORKING", message);
                } finally {
                    xmlRdtManager.removeXmlRdtPushMessageSender(xmlrdtListener);
                }
            }
        };
        template.initAndExecute();
    }

    // Walks straddle 720 through login, available, dispatch, drive empty, lift and drive laden for
    // a move planned to FLD. Each step sends the form the previous response returned, so the steps
    // must run in this order.
    @Test
    public void testStraddleWorkFlowWithPlanToFTD() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                // The destination FLD is what produces the "planned to 'FLD' Contact Operator"
                // display message that every later response is expected to carry.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "FLD", context);

                assertLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);

                assertDriveEmptyToRow(context);
                assertLiftContainer(context);
                assertDriveLadenToRow(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                // A successful login puts the machine in the unavailable form; becoming available
                // is a separate step.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // CHE_720_NK is used here while the requests are built by hand with CHID 720; both
                // must refer to the same machine.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

                String outputMsg = processRequest("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", inContext).getTreeString();

                assertXPath("/message[@formId='FORM_EMPTY_TO_ORIGIN']", outputMsg);
                assertXPath("//displayMsg[@msgID='555'][contains(., \"Container 'TEST0000001' planned to 'FLD' Contact Operator\")]", outputMsg);
            }

            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A04.C'/>" +
                        "  </che>" +
                        "</message>";

                // Action 'B' at the origin position reports arrival, which moves the job step from
                // EMPTY_TO_ROW to EMPTY_AT_ROW.
                String outputMsg = processRequest(inputMsg, inContext).getTreeString();

                assertXPath("/message[@formId='FORM_EMPTY_AT_ORIGIN']", outputMsg);
                assertXPath("//displayMsg[@msgID='555'][contains(., \"Container 'TEST0000001' planned to 'FLD' Contact Operator\")]", outputMsg);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.C' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                // Action 'L' with the container position CTR reports the lift; the straddle is
                // then laden and heads to the destination, so the step becomes LADEN_TO_ROW.
                String outputMsg = processRequest(inputMsg, inContext).getTreeString();

                assertXPath("/message[@formId='FORM_LADEN_TO_DEST']", outputMsg);
                assertXPath("//displayMsg[@msgID='555'][contains(., \"Container 'TEST0000001' planned to 'FLD' Contact Operator\")]", outputMsg);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='FLD'/>" +
                        "  </che>" +
                        "</message>";

                // Arrival is reported at FLD, the planned destination and not a yard slot, and it
                // still leads to LADEN_AT_ROW.
                String outputMsg = processRequest(inputMsg, inContext).getTreeString();

                assertXPath("/message[@formId='FORM_LADEN_AT_DEST']", outputMsg);
                assertXPath("//displayMsg[@msgID='555'][contains(., \"Container 'TEST0000001' planned to 'FLD' Contact Operator\")]", outputMsg);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }
        };
        template.initAndExecute();
    }
}
