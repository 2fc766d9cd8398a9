package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociationManager;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.XpsTransferZoneAssociation;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;

import org.apache.commons.lang.StringUtils;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = {"xmlrdt"})
public class TruckPullsChassisWorkFlowXmlRdtCommandSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

    /**
     * to support swap action via truck on the truck pull with chassis job.
     */
    @Test
    public void testTruckPullWithSwapEquipmentFromConfirmPullScreen() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Each stack block is tied to its transfer zone block so positions in L27 and L25
                // resolve as transfer zones for M27 and M25.
                setTransferZoneAssociation("M27", "L27", context);
                setTransferZoneAssociation("M25", "L25", context);
                WorkFlowTestUtil.setYardBlockType("AD", 3, context);
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                prepareChassis("TEST0000001", context);
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get("TEST0000001"), "L27A01", context);

                // A second chassis is placed at the same slot L27A01 so the pull there has two
                // candidates, and the later confirmation can pick TEST0000002 instead of the
                // planned TEST0000001.
                prepareChassis("TEST0000002", context);
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get("TEST0000002"), "L27A01", context);

                // Only TEST0000001 gets a move; confirming the pull with TEST0000002 swaps it in,
                // which is what this test checks.
                WorkFlowTestUtil.prepareMove(ContainerNaturalKey.get("TEST0000001"), "L27A01", _workInstructionKeyHolder1, "286A01", context);
                prepareTrucks(context);

                //assign truck-pull-chassis job
                assertDispatchTruckJobEmptyTo(context, _workInstructionKeyHolder1, ContainerNaturalKey.get("TEST0000001"), "FORM_TRUCK_EMPTY_TO_ORIGIN");

                // Confirm Pull at: cntr L27A01, trigging Swap Action
                pullChassisRequestByPPOS(context, "L27A01", "FORM_CONFIRM_CONTAINER_PULLED", "", 1, 0);

                //verify the truck is in loaded to destination RV step
                confirmPullSpecificChassis(context, _containerNaturalKey2, "", "FORM_TRUCK_LADEN_TO_DEST");
            }

            private void prepareTrucks(IEcn4Context inContext) throws Exception {
                //Trucks prepared
                String[] eqids = {"724", "720"};
                for (String eqid : eqids) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    // The kind and operating mode are written straight into the fields as ordinals
                    // widened to long, so both trucks act as trucks before they log in.
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                    // Login must come before the availability request, since that request is
                    // answered for a logged-in equipment that should move to FORM_TRUCK_IDLE.
                    loginEquipment(eqid, inContext);
                    assertBecomeAvailable(inContext, CheNaturalKey.get(eqid));
                }
            }

            private void assertBecomeAvailable(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
                String cheID = inCheNaturalKey.value();
                String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + cheID + "' TRAL='N'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
            }

            private void pullChassisRequestByPPOS(IEcn4Context inContext, String inLocation, String inFormExcepted, String inMessage, int inPdsType, int inChassisCount) throws IOException, SAXException, XpathException {
                String pdsRequestType1 = "<message type='2630' MSID='8'>" +
                        "<che CHID='724' action='Pull'>" +
                        "<position PPOS='" + inLocation + "' JPOS='CTR'/>" +
                        "</che>" +
                        "</message>";
                String pdsRequestType2 = "<message type='2630' MSID='8'>" +
                        "<che CHID='724' action='Pull'>" +
                        "<container EQID=''>" +
                        "<position PPOS='" + inLocation + "'/>" +
                        "</container>" +
                        "</che>" +
                        "</message>";
                String pdsRequestType3 = "<message type='2630' MSID='8'>" +
                        "<che CHID='724' action='Pull'>" +
                        "<position PPOS='" + inLocation + "' CHASSIS=''/>" +
                        "</che>" +
                        "</message>";
                // The request shape is picked by inPdsType: 1 sends a bare position with JPOS, 2
                // wraps the position in a container with an empty EQID, and any other value sends
                // a position with an empty CHASSIS attribute.
                String inputMsg = (inPdsType == 1 ? pdsRequestType1 : inPdsType == 2 ? pdsRequestType2 : pdsRequestType3);
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inFormExcepted + "']", inContext);
                if (StringUtils.isNotBlank(inMessage)) {
                    assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., '" + inMessage + "')]", inContext);
                }
                // A count of zero or less skips the option-list check, so a caller that expects no
                // chassis list passes 0 rather than asserting an empty list.
                if (inChassisCount > 0) {
                    assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                            "  <che CHID='724'/>" +
                            "</message>", "//option-list[@count='" + inChassisCount + "']", inContext);
                }
            }

            private void assertDispatchTruckJobEmptyTo(IEcn4Context inContext, IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder, ContainerNaturalKey inContainerNaturalKey, String inFormExpected) throws Exception {
                // The work instruction is forced to a YARD move before dispatch so truck 724 gets
                // the yard truck-pull flow and shows the expected empty-to form.
                DomainModelTestUtil.update(inWorkInstructionIKeyHolder, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                // The dispatcher is given only this one work instruction for truck 724; the third
                // argument is passed as null.
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(inWorkInstructionIKeyHolder), null);
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>", "/message[@formId='" + inFormExpected + "']", inContext);
            }

            private void confirmPullSpecificChassis(IEcn4Context inContext, ContainerNaturalKey inContainerNaturalKey, String inErrorMessage, String inExpectedCheForm) throws IOException, SAXException, XpathException {

                // PPOS is left empty so the chassis is chosen by its CHASSIS id alone.
                String inputMsg = "<message type='2630' formId='FORM_CONFIRM_CONTAINER_PULLED' MSID='8'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <position PPOS='' CHASSIS='" + inContainerNaturalKey + "' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inExpectedCheForm + "']", inContext);

                // An empty string still runs this check, and contains(., '') matches any
                // displayMsg text; only null skips it and enables the attached-chassis assertion
                // below.
                if (inErrorMessage != null) {
                    assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                            "  <che CHID='724'/>" +
                            "</message>", "//displayMsg[contains(.,'" + inErrorMessage + "')]", inContext);
                }
                // Verify the chassis with T-PUP WI
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                // The attached-chassis check runs only when no error message is expected, because
                // an error path leaves the truck without the requested chassis.
                if (inErrorMessage == null) {
                    assertContains(inContainerNaturalKey.toString(), che.getCheECState().getAttachedChassisId());
                }
            }
        };
        template.initAndExecute();
    }

    private void setTransferZoneAssociation(@NotNull String inStackBlock, @NotNull String inTZBlock, @NotNull IEcn4Context inContext) {
        IXpsYardModel yardModel = DomainObjectHandlerTestUtil.getYardModel(inContext);
        // This check runs only when Java assertions are enabled; otherwise a null yard model fails
        // on the next line.
        assert yardModel != null;
        IXpsTransferZoneAssociationManager tzAssocManager = yardModel.getTZAssociationManager();
        XpsTransferZoneAssociation xpsTransferZoneAssociation = new XpsTransferZoneAssociation(inStackBlock, inTZBlock);
        tzAssocManager.addRecord(xpsTransferZoneAssociation);
    }
}
