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
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.constants.EqUnitRoleEnum;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;

import org.apache.commons.lang.StringUtils;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * Tests for truck pull and chassis workflows over XML RDT commands: they prepare
 * yard state, dispatch truck jobs and check the resulting forms.
 */
@Test(groups = "xmlrdt")
public class TruckPullsChassisWorkFlowXmlRdtCommandSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    /**
     * These keys are used both as containers and, through prepareChassis, as chassis. The strings
     * passed to prepareChassis must match them.
     */
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");

    /**
     * Work instruction keys are used here as they stand. Key 9904 must match the key passed to
     * createContainerAndWorkInstruction.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder4 = WorkInstructionKeyHolder.get(9904L);

    /**
     * The ordinals stand in for counts, so the constants must stay in this order: ZERO is 0 and
     * TWO is 2. An expected count of 0 skips the chassis-list check in pullChassisRequestByPPOS.
     */
    private enum ExpectedContainersCount {
        ZERO, ONE, TWO, THREE, FOUR, Five
    }

    /**
     * The ordinal picks the request shape in pullChassisRequestByPPOS. ONE (1) sends a PPOS with
     * JPOS, TWO (2) sends an empty container EQID, and ZERO or THREE both fall through to an empty
     * CHASSIS attribute. Reordering the constants changes which message is sent.
     */
    private enum PdsRequestType {
        ZERO, ONE, TWO, THREE
    }

    @Test
    public void testTruckPullOtherChassisNotDispatchedCase() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                TruckPullsChassisWorkFlowXmlRdtCommandSaTestSuite.this.prepareChassis("TEST0000001", context);
                TruckPullsChassisWorkFlowXmlRdtCommandSaTestSuite.this.prepareChassis("TEST0000002", context);
                // Block 293A05 is given type AF before the work instruction and units are placed
                // there.
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                // This creates container 4 with work instruction 9904, the same key as
                // _workInstructionKeyHolder4, so later updates through the holder reach this
                // instruction.
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9904L,
                        4L, 1L, _containerNaturalKey4, "293A05");
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(_containerNaturalKey1.toString()), "293A05", context);
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(_containerNaturalKey3.toString()), "293A05", context);
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(_containerNaturalKey4.toString()), "293A05", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey4, "293A05", _workInstructionKeyHolder4, "CF241", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "293A05", _workInstructionKeyHolder3, "CF230", context);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey4, context);
                TestCase.assertNotNull(container);
                // The equipment type is blanked on containers 4 and 3 before the CHASSIS link is
                // set, so they are treated as mounted units rather than bare equipment.
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, ' '), context);
                DomainModelTestUtil.update(container.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS,
                        TruckPullsChassisWorkFlowXmlRdtCommandSaTestSuite.this._containerNaturalKey2.toString()), context);

                Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, context);
                TestCase.assertNotNull(container2);
                // The _unitCombo values pair the units. Container 4 and chassis 2 share combo 6,
                // container 3 and chassis 1 share combo 3, and in each pair the chassis gets the
                // CARRIAGE role. These values must match the CHASSIS fields set on containers 4
                // and 3.
                Ecn4Util.setValue(container2, "_unitCombo", 6L);
                Ecn4Util.setValue(container, "_unitCombo", 6L);
                Ecn4Util.setValue(container2, "_eqUnitRole", (long) EqUnitRoleEnum.CARRIAGE.toSerialValue());

                Container container3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, context);
                TestCase.assertNotNull(container3);

                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
                TestCase.assertNotNull(container1);
                // This is the second pair, combo 3: container 3 on chassis 1. It stays distinct
                // from combo 6 so the two chassis are not taken as one unit.
                Ecn4Util.setValue(container1, "_unitCombo", 3L);
                Ecn4Util.setValue(container3, "_unitCombo", 3L);
                Ecn4Util.setValue(container1, "_eqUnitRole", (long) EqUnitRoleEnum.CARRIAGE.toSerialValue());

                // This is the same blanking as for container 4, done through a fresh key lookup.
                DomainModelTestUtil.update(ContainerNaturalKey.get(_containerNaturalKey3.toString()),
                        Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, ' '), context);
                DomainModelTestUtil.update(container3.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS,
                        TruckPullsChassisWorkFlowXmlRdtCommandSaTestSuite.this._containerNaturalKey1.toString()), context);

                prepareTrucks(context);
                assertDispatchTruckJobEmptyTo(context, _workInstructionKeyHolder4, "FORM_TRUCK_EMPTY_TO_ORIGIN");
                // Action 'B' at 293A05 moves the truck from empty-to-origin to empty-at-origin. A
                // pull is only attempted after this step.
                assertDispatchTruckJobEmptyAT(context, CheNaturalKey.get("724"), "293A05",
                        "FORM_TRUCK_EMPTY_AT_ORIGIN");
                // Two chassis are expected in the list for 293A05, chassis 1 and chassis 2, both
                // set up at the start of this test.
                pullChassisRequestByPPOS(context, "293A05", "FORM_CONFIRM_CONTAINER_PULLED", StringUtils.EMPTY,
                        PdsRequestType.ONE.ordinal(), ExpectedContainersCount.TWO.ordinal());
                // Picking chassis 3 by its container key should load the truck and lead to
                // FORM_TRUCK_LADEN_TO_DEST.
                confirmPullSpecificChassis(context, _containerNaturalKey3, StringUtils.EMPTY, "FORM_TRUCK_LADEN_TO_DEST");

            }

            private void prepareTrucks(IEcn4Context inContext) throws Exception {
                final String[] eqids = {"724", "720"};
                      // Each truck is retyped, logged in and made available in turn. Only 724 is
                      // used later, but 720 must also log in and reach FORM_TRUCK_IDLE.
                      for (String eqid : eqids) {
                    //make che suitable for  WI
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    // The enum ordinals are stored as longs, so these fields depend on the
                    // declaration order of CheKind and CheOperatingMode.
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                    TruckPullsChassisWorkFlowXmlRdtCommandSaTestSuite.this.loginEquipment(eqid, inContext);
                    assertBecomeAvailable(inContext, CheNaturalKey.get(eqid));
                }
            }

            private void assertBecomeAvailable(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
                final String cheID = inCheNaturalKey.value();
                String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + cheID + "' TRAL='N'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                // An availability message sent from FORM_TRUCK_UNAVAILABLE must move the truck to
                // FORM_TRUCK_IDLE. If it does not, the dispatch that follows has no idle truck.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
            }

            private void pullChassisRequestByPPOS(IEcn4Context inContext, String inLocation, String inFormExcepted,
                                                  String inMessage, int inPdsType, int inChassisCount) throws IOException, SAXException, XpathException {
                String pdsRequestType1 = "<message type='2630' MSID='8'>" +
                        "<che CHID='724' action='Pull'>" +
                        "<position PPOS='" + inLocation + "' JPOS='CTR'/>" +
                        "</che>" +
                        "</message>";
                String pdsRequestType2 = "<message type='2630' MSID='8'>" +
                        "<che CHID='724' action='Pull'>" +
                        "<container EQID=''><position PPOS='" + inLocation + "'/></container>" +
                        "</che>" +
                        "</message>";
                String pdsRequestType3 = "<message type='2630' MSID='8'>" +
                        "<che CHID='724' action='Pull'>" +
                        "<position PPOS='" + inLocation + "' CHASSIS='' />" +
                        "</che>" +
                        "</message>";
                // Any value other than 1 or 2, including 0 and 3, selects pdsRequestType3.
                final String inputMsg = inPdsType == 1 ? pdsRequestType1 : inPdsType == 2 ? pdsRequestType2 : pdsRequestType3;
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inFormExcepted + "']", inContext);
                if (StringUtils.isNotBlank(inMessage)) {
                    assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., '" + inMessage + "')]", inContext);
                }
                // A count of 0 skips the list request. Any positive count also needs the response
                // to carry an option-list with exactly that count attribute.
                if (inChassisCount > 0) {
                    String inputMsgForListChassis = "<message type='2609' MSID='8'>" +
                            "  <che CHID='724'/>" +
                            "</message>";
                    assertMessageRequestResponseXPath(inputMsgForListChassis, "//option-list[@count='" + inChassisCount + "']", inContext);
                }
            }

            private void assertDispatchTruckJobEmptyTo(IEcn4Context inContext, IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder,
                                                       String inFormExpected) throws Exception {
                // The move kind is set to LOAD before the dispatch, so truck 724 is expected to
                // start in FORM_TRUCK_EMPTY_TO_ORIGIN.
                DomainModelTestUtil.update(inWorkInstructionIKeyHolder,
                        Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.LOAD.name()), inContext);
                // This dispatches only this one work instruction to truck 724, and the returned
                // message must carry the expected form.
                assertFormAfterDispatchXpath(CheNaturalKey.get("724"), Arrays.asList(inWorkInstructionIKeyHolder),
                        "/message[@formId='" + inFormExpected + "']", inContext);

                String inputMsgForListChassis = "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>";
                // Sending the chassis-list request while the truck is still empty-to-origin must
                // leave the form unchanged.
                assertMessageRequestResponseXPath(inputMsgForListChassis, "/message[@formId='" + inFormExpected + "']", inContext);
            }

            private void assertDispatchTruckJobEmptyAT(IEcn4Context inContext, CheNaturalKey inCheNaturalKey,
                                                       String inPosition, String inFormExpected) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='" + inCheNaturalKey + "' action='B'>" +
                        "    <position PPOS='" + inPosition + "'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inFormExpected + "']", inContext);
            }

            private void confirmPullSpecificChassis(IEcn4Context inContext, ContainerNaturalKey inContainerNaturalKey,
                                                    String inErrorMessage, String inExpectedCheForm) throws IOException, SAXException, XpathException {
                // PPOS is left empty on purpose: the chassis is chosen by its CHASSIS id alone.
                final String inputMsg = "<message type='2630' formId='FORM_CONFIRM_CONTAINER_PULLED' MSID='8'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <position PPOS='' CHASSIS='" + inContainerNaturalKey + "' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inExpectedCheForm + "']", inContext);
                // A blank string is not null, so StringUtils.EMPTY still runs this check. An empty
                // substring matches any displayMsg, so it adds no real constraint.
                if (inErrorMessage != null) {
                    assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'" + inErrorMessage + "')]", inContext);
                }
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                // The attached-chassis assertion runs only for a null message. Callers passing
                // StringUtils.EMPTY check the returned form alone.
                if (inErrorMessage == null) {
                    assertContains(inContainerNaturalKey.toString(), che.getCheECState().getAttachedChassisId());
                }
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testTruckPullEquipmentFromHeapArea() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Zeroing both the container gkey and pkey of work instruction 3 detaches it from
                // any container. The heap-area pull then has no instruction bound to these units.
                DomainModelTestUtil.update(_workInstructionKeyHolder3,
                        Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder3,
                        Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
                TruckPullsChassisWorkFlowXmlRdtCommandSaTestSuite.this.prepareChassis("TEST0000001", context);
                TruckPullsChassisWorkFlowXmlRdtCommandSaTestSuite.this.prepareChassis("TEST0000002", context);
                TruckPullsChassisWorkFlowXmlRdtCommandSaTestSuite.this.prepareChassis("TEST0000003", context);
                // The block type must be set before the units are moved to MT, so their positions
                // resolve against it.
                WorkFlowTestUtil.setYardBlockType("MT", 11, context);
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(_containerNaturalKey1.toString()), "MT", context);
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(_containerNaturalKey2.toString()), "MT", context);
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(_containerNaturalKey3.toString()), "MT", context);

                TruckPullsChassisWorkFlowXmlRdtCommandSaTestSuite.this.prepareTrucks(context);

                // All three chassis are placed in MT, so the pull lists three.
                pullChassisRequestByPPOS(context, "MT", "FORM_CONFIRM_CONTAINER_PULLED", StringUtils.EMPTY,
                        PdsRequestType.ONE.ordinal(), ExpectedContainersCount.THREE.ordinal());
            }

            private void pullChassisRequestByPPOS(IEcn4Context inContext, String inLocation, String inFormExcepted,
                                                  String inMessage, int inPdsType, int inChassisCount) throws IOException, SAXException, XpathException {
                String pdsRequestType1 = "<message type='2630' MSID='8'>" +
                        "<che CHID='724' action='Pull'>" +
                        "<position PPOS='" + inLocation + "' JPOS='CTR'/>" +
                        "</che>" +
                        "</message>";
                String pdsRequestType2 = "<message type='2630' MSID='8'>" +
                        "<che CHID='724' action='Pull'>" +
                        "<container EQID=''><position PPOS='" + inLocation + "'/></container>" +
                        "</che>" +
                        "</message>";
                String pdsRequestType3 = "<message type='2630' MSID='8'>" +
                        "<che CHID='724' action='Pull'>" +
                        "<position PPOS='" + inLocation + "' CHASSIS='' />" +
                        "</che>" +
                        "</message>";
                // Any value other than 1 or 2, including 0 and 3, selects pdsRequestType3.
                final String inputMsg = inPdsType == 1 ? pdsRequestType1 : inPdsType == 2 ? pdsRequestType2 : pdsRequestType3;
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inFormExcepted + "']", inContext);
                if (StringUtils.isNotBlank(inMessage)) {
                    assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., '" + inMessage + "')]", inContext);
                }
                // A count of 0 skips the list request. Any positive count also needs the response
                // to carry an option-list with exactly that count attribute.
                if (inChassisCount > 0) {
                    String inputMsgForListChassis = "<message type='2609' MSID='8'>" +
                            "  <che CHID='724'/>" +
                            "</message>";
                    assertMessageRequestResponseXPath(inputMsgForListChassis, "//option-list[@count='" + inChassisCount + "']", inContext);
                }
            }

            private void confirmPullSpecificChassis(IEcn4Context inContext, ContainerNaturalKey inContainerNaturalKey,
                                                    String inErrorMessage, String inExpectedCheForm) throws IOException, SAXException, XpathException {
                // PPOS is left empty on purpose: the chassis is chosen by its CHASSIS id alone.
                final String inputMsg = "<message type='2630' formId='FORM_CONFIRM_CONTAINER_PULLED' MSID='8'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <position PPOS='' CHASSIS='" + inContainerNaturalKey + "' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inExpectedCheForm + "']", inContext);
                // A blank string is not null, so StringUtils.EMPTY still runs this check. An empty
                // substring matches any displayMsg, so it adds no real constraint.
                if (inErrorMessage != null) {
                    assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'" + inErrorMessage + "')]", inContext);
                }
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                // The attached-chassis assertion runs only for a null message. Callers passing
                // StringUtils.EMPTY check the returned form alone.
                if (inErrorMessage == null) {
                    assertContains(inContainerNaturalKey.toString(), che.getCheECState().getAttachedChassisId());
                }
            }
        };
        template.initAndExecute();
    }


}
