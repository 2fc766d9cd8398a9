package com.talbero.ecn4.xmlrdt.impl;

import com.google.common.collect.ImmutableList;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.CheResetStyle;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.ResetOperations;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;

import org.apache.commons.lang.StringUtils;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = {"xmlrdt"} )
public class TruckPullsChassisWorkFlowXmlRdtCommandSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");

    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

    @Test
    public void testTruckPullChassisAndInventoryLocation() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            @SuppressWarnings("unchecked")
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CG", 3, context);

                AbstractAction<Void> action = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        // Checks that slot "CIT" resolves to a logical block before any pull,
                        // since the later CITC assertions depend on that bin existing.
                        IXpsYardBin citBin = Ecn4Util.getBinFromSlot("CIT", context);
                        // A missing bin counts as false, so the assertion fails instead of
                        // throwing a null pointer.
                        Boolean isLogicalBlock = citBin != null && citBin.isLogicalBlock();
                        TestCase.assertEquals(isLogicalBlock, Boolean.TRUE);
                    }
                };
                action.execute();
                prepareChassis("TEST0000002", context);
                prepareChassis("TEST0000003", context);

                // Zeroing both container keys detaches WI 3 from any unit, so dispatch during the
                // first two pulls cannot pick it up.
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(_containerNaturalKey2.toString()), "293A05", context);
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(_containerNaturalKey3.toString()), "293A06", context);
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(_containerNaturalKey1.toString()), "331A04.C", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
                prepareTrucksNoTrailer(context);

                assertDispatchTruck(context, _workInstructionKeyHolder1, "FORM_TRUCK_FETCH_TRAILER");
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, context);
                TestCase.assertNotNull(chassis);
                // Guard before the pull, so the assertion after it shows that the Pull action
                // itself moved the chassis into the CITC slot.
                assertNotEquals(XpsLogicalBlockPurpose.CITC.name(), chassis.getLocSlot());
                pullChassis(context, "FORM_TRUCK_FETCH_TRAILER", "FORM_TRUCK_EMPTY_TO_ORIGIN", "TEST0000002", "293A05");
                // The same chassis object is checked again with no reload, so this relies on the
                // pull updating the cached domain object.
                TestCase.assertEquals(XpsLogicalBlockPurpose.CITC.name(), chassis.getLocSlot());
                driveEmptyAt(context, "FORM_TRUCK_EMPTY_TO_ORIGIN", "FORM_TRUCK_EMPTY_AT_ORIGIN", "724", "293A05");
                // Logs truck 724 out so the next prepareTrucksNoTrailer starts it from a clean
                // login without the previous chassis or work.
                resetChe(context, "724");

                prepareTrucksNoTrailer(context);
                Container chassis3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, context);
                TestCase.assertNotNull(chassis3);
                assertNotEquals(XpsLogicalBlockPurpose.CITC.name(), chassis3.getLocSlot());
                // This pull sends a JPOS instead of a chassis id and starts from idle; the truck
                // is expected to stay on FORM_TRUCK_IDLE while the chassis at 293A06 is still
                // placed in CITC.
                pullChassisPDS(context, "FORM_TRUCK_IDLE", "FORM_TRUCK_IDLE", "TEST0000003", "293A06");
                TestCase.assertEquals(XpsLogicalBlockPurpose.CITC.name(), chassis3.getLocSlot());

                // 724 is reset again because the PDS pull left it holding chassis3.
                resetChe(context, "724");
                prepareTrucksNoTrailer(context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A04.C", _workInstructionKeyHolder2, "289A02.A", context);
                assertDispatchTruck(context, _workInstructionKeyHolder2, "FORM_TRUCK_FETCH_TRAILER");

                // The first pull left TEST0000002 in the CITC slot; it is moved back to 293A05 so
                // the second pull can prove the slot changes again.
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(_containerNaturalKey2.toString()), "293A05", context);
                assertNotEquals(XpsLogicalBlockPurpose.CITC.name(), chassis.getLocSlot());
                pullChassis(context, "FORM_TRUCK_FETCH_TRAILER", "FORM_TRUCK_EMPTY_TO_ORIGIN", "TEST0000002", "293A05");
                TestCase.assertEquals(XpsLogicalBlockPurpose.CITC.name(), chassis.getLocSlot());

                prepareChassis("TEST0000003", context);
                WorkFlowTestUtil.setYardBlockType("AG", 3, context);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
                TestCase.assertNotNull(container);
                // Giving the container and chassis3 the same _unitCombo value, together with the
                // CHASSIS link below, makes them one mounted unit, which is why dispatch in this
                // phase goes straight to FORM_TRUCK_EMPTY_TO_ORIGIN instead of
                // FORM_TRUCK_FETCH_TRAILER.
                Ecn4Util.setValue(container, "_unitCombo", 3L);
                Ecn4Util.setValue(chassis3, "_unitCombo", 3L);

                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, "TEST0000003"), context);
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(_containerNaturalKey3.toString()), "303A14.A", context);
                // Marks chassis3 with equipment type 'C' so it is handled as a chassis when it is
                // pulled laden.
                DomainModelTestUtil.update(chassis3, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A04.C", _workInstructionKeyHolder2, "289A02.A", context);
                resetChe(context, "724");
                prepareTrucksNoTrailer(context);
                assertDispatchTruck(context, _workInstructionKeyHolder2, "FORM_TRUCK_EMPTY_TO_ORIGIN");
                driveEmptyAt(context, "FORM_TRUCK_EMPTY_TO_ORIGIN", "FORM_TRUCK_EMPTY_AT_ORIGIN", "724", "331A04.C");

                assertNotEquals(XpsLogicalBlockPurpose.CITC.name(), chassis3.getLocSlot());
                // WI 3 was cleared to key 0 at the start so it could not match either chassis;
                // here both GKEY and PKEY are pointed back at chassis3 before its move is
                // prepared.
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, chassis3.getKey()), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, chassis3.getKey()), context);
                // Re-issues the move for TEST0000003 now that WI 3 points at the chassis, so the
                // laden pull below finds a work instruction for that unit.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "313A01.A", _workInstructionKeyHolder3, "303A05.A", context);
                // The laden pull names the unit by EQID with no position and no form; the chassis
                // is expected to follow its combo, so the CHASSIS attribute queried afterwards
                // equals the container id.
                pullLadenChassis(context, "FORM_TRUCK_EMPTY_AT_ORIGIN", "FORM_TRUCK_LADEN_TO_DEST", "TEST0000003", "TEST0000003", "303A14.A");
                TestCase.assertEquals(XpsLogicalBlockPurpose.CITC.name(), chassis3.getLocSlot());
            }

            // Resets the named CHE with the LOGOUT style and an empty list; the CHE must exist or
            // the test fails.
            private void resetChe(IEcn4Context inContext, String inChe) throws Exception {
                ResetOperations resetOperations = new ResetOperations(inContext);
                Che CheA = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inChe), inContext);
                TestCase.assertNotNull(CheA);
                resetOperations.resetChe(CheA, CheResetStyle.LOGOUT, ImmutableList.of());
            }

            // Sends an action 'B' report at the given position and expects the response to carry
            // the target form.
            private void driveEmptyAt(IEcn4Context inContext, String inFromForm, String inToForm, String inChe, String inLocation) throws IOException, SAXException, XpathException {
                String driveToOrigMsg = "<message type='2630' formId='" + inFromForm + "' MSID='8'>" +
                        "  <che CHID='" + inChe + "' action='B'>" +
                        "    <position PPOS='" + inLocation + "'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(driveToOrigMsg,
                        "/message[@formId='" + inToForm + "']", inContext);
            }

            // Pulls the named chassis from a position, checks the next form, then asks for truck
            // 724's state (type 2609) to confirm it now holds that chassis.
            private void pullChassis(IEcn4Context inContext, String inFromForm, String inToForm, String inChassis, String inLocation) throws IOException, SAXException, XpathException {
                String inputMsg = "<message type='2630' formId='" + inFromForm + "' MSID='8'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <position PPOS='" + inLocation + "' CHASSIS='" + inChassis + "' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='" + inToForm + "']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "//che[@CHASSIS='" + inChassis + "']", inContext);
            }

            // The id of the unit being pulled and the expected chassis are separate parameters
            // because a laden pull may report a chassis other than the container; inLocation is
            // not used in the message.
            private void pullLadenChassis(IEcn4Context inContext, String inFromForm, String inToForm, String inContainerid, String inChassis, String inLocation) throws IOException, SAXException, XpathException {
                String inputMsg = "<message type='2630'  MSID='8'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <container EQID='" + inContainerid + "'>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='" + inToForm + "']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "//che[@CHASSIS='" + inChassis + "']", inContext);

            }

            // A blank inChassis skips the follow-up state check, for pulls that are not expected
            // to report a chassis.
            private void pullChassisPDS(IEcn4Context inContext, String inFromForm, String inToForm, String inChassis, String inPostion) throws IOException, SAXException, XpathException {
                String inputMsg = "<message type='2630'  MSID='8'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <position PPOS='" + inPostion + "' JPOS='CTR'  />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='" + inToForm + "']", inContext);
                if (StringUtils.isNotBlank(inChassis)) {
                    assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                                    "  <che CHID='724'/>" +
                                    "</message>",
                            "//che[@CHASSIS='" + inChassis + "']", inContext);
                }

            }

            // The WI is forced to a YARD move before dispatch, so the truck's form depends only on
            // whether it already carries a chassis.
            private void assertDispatchTruck(IEcn4Context inContext, IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder, String inFormExpected) throws Exception {
                DomainModelTestUtil.update(inWorkInstructionIKeyHolder, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
                assertFormAfterDispatchXpath(CheNaturalKey.get("724"), Arrays.asList(inWorkInstructionIKeyHolder),
                        "/message[@formId='" + inFormExpected + "']", inContext);
                // A second state request checks that the dispatched form persists, not only that
                // it appeared in the dispatch reply.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "/message[@formId='" + inFormExpected + "']", inContext);
            }

            // Both 724 and 720 are forced to the TRUCK kind and operating mode through their
            // ordinals, then logged in and made available, so only trucks without trailers are
            // candidates for dispatch.
            private void prepareTrucksNoTrailer(IEcn4Context inContext) throws Exception {
                String[] eqids = {"724", "720"};
                for (String eqid: eqids) {
                      Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                      TestCase.assertNotNull(che);
                      Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                      Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                      loginEquipment(eqid, inContext);
                      assertBecomeAvailable(inContext, CheNaturalKey.get(eqid));
                  }
            }

            // Sends an availability change from the unavailable form with TRAL='N' (no trailer);
            // the truck must answer with FORM_TRUCK_IDLE.
            private void assertBecomeAvailable(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
                String cheID = inCheNaturalKey.value();
                String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + cheID + "' TRAL='N'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_TRUCK_IDLE']", inContext);
            }
        }.initAndExecute();
    }

}
