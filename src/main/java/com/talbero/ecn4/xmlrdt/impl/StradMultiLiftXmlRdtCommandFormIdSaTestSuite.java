/*
 * Runs two STRAD CHEs, 720 and 721, through an XML RDT exchange and checks the forms sent back as
 * twin and tandem flags change on four LOAD work instructions. The one test method creates the
 * fourth container and its work instruction, moves all four containers, logs in and makes both
 * CHEs available, and marks the work instructions as LOAD twins. It then dispatches and refreshes
 * in a fixed order. Each private helper builds an XML request or expected reply as a string and
 * passes it to inherited assertion methods, so every attribute in those strings is part of what is
 * checked. The container keys and work instruction key holders are final fields shared by all
 * steps; the fourth holder uses the key 9991 that createContainer4 gives the work instruction it
 * creates, so that method runs first.
 */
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
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * The class-level TestNG annotation puts the public test method in the xmlrdt group; the helpers
 * are private, so TestNG does not run them as tests.
 */
@Test(groups = {"xmlrdt"})
public class StradMultiLiftXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    @Test
    public void testStradWorkFlow() {
        // Every step lives in this anonymous template's execute override and shares the one
        // context taken from the bootstrap; the inner class reads the outer instance's final key
        // fields directly.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Must run before any use of _workInstructionKeyHolder4, whose key 9991 is the
                // gkey this method gives the new work instruction.
                createContainer4(context);
                // Arguments go container, from position, work instruction, to position; the
                // expected forms show it, e.g. TEST0000001 listed from 331A04.A to 303A14.A. The
                // four moves use increasing origin slots and decreasing destination slots.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A14.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.A", _workInstructionKeyHolder2, "303A12.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "331A08.A", _workInstructionKeyHolder3, "303A10.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey4, "331A10.A", _workInstructionKeyHolder4, "303A08.A", context);
                // Both CHEs are set up before any work instruction is flagged, so each later
                // dispatch or refresh finds a logged-in, available STRAD.
                prepareStrads(context, "720", "721");
                // Holders are passed in order 1 to 4; prepareTwinWIs depends on that order,
                // because it pairs instructions by their position in the argument list.
                prepareWIs(context, _workInstructionKeyHolder1, _workInstructionKeyHolder2,
                        _workInstructionKeyHolder3, _workInstructionKeyHolder4);
                // Pairs by position in the list: 1 with 2 and 3 with 4, the same pairs later
                // dispatched to 720 and 721.
                prepareTwinWIs(context, _workInstructionKeyHolder1, _workInstructionKeyHolder2,
                        _workInstructionKeyHolder3, _workInstructionKeyHolder4);
                // CHE 721 receives the twin job of work instructions 3 and 4
                assertReceiveTwinJobOn721(context, "TWIN");
                // Mark work instructions 3 and 4 as a landside tandem, then CHE 720 receives work instructions 1 and 2
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.IS_TANDEM_WITH_PREVIOUS, true), context);
                // WI 3 gets both tandem flags and WI 4 only the previous-side flag, so 3 and 4
                // form one chain; both are then set not waterside.
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.IS_TANDEM_WITH_NEXT, true), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.IS_TANDEM_WITH_PREVIOUS, true), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.IS_WATER_SIDE, false), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.IS_WATER_SIDE, false), context);
                // At this point WIs 1 and 2 carry no tandem or waterside flags yet, and the
                // expected intent for 720 is still TWIN; moving the updates below ahead of this
                // call would change what this assertion should expect.
                assertReceiveTwinJobOn720(context, "TWIN");
                // Mark work instructions 1 and 2 as a waterside tandem, then refresh CHE 720
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.IS_TANDEM_WITH_NEXT, true), context);
                // WI 1 gets only the next-side flag and WI 2 both flags, then both are set
                // waterside, the opposite of the false set on 3 and 4.
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.IS_TANDEM_WITH_NEXT, true), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.IS_TANDEM_WITH_PREVIOUS, true), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.IS_WATER_SIDE, true), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.IS_WATER_SIDE, true), context);
                // Only after both pairs carry tandem flags do the refreshes expect the quad
                // intents, waterside for 720's pair and landside for 721's.
                assertRefresh720WithWIChangedTwin(context, "QUAD_WATERSIDE");
                // Refresh CHE 721, now paired with CHE 720 on the landside
                assertRefresh721WithWIChangedTwinPartner(context, "QUAD_LANDSIDE");
            }
        };
        // Nothing inside execute runs until this call.
        template.initAndExecute();
    }

    /**
     * Dispatches work instructions 3 and 4 to CHE 721 and checks the pushed form and the form returned on ping.
     *
     * @param inContext        the test context
     * @param inPlanningIntent the expected planning intent of the work
     */
    private void assertReceiveTwinJobOn721(IEcn4Context inContext, String inPlanningIntent) throws Exception {
        // Pushed form: ack='N' with MSID='-1'. It lists WI 3's job before WI 4's, and only the
        // TEST0000003 job has priority='Y'. Unlike 720's forms, this one has no APOW attribute.
        final String outputMsgPush =
                "<message formId='FORM_EMPTY_TO_ORIGIN' ack='N' MSID='-1'>" +
                "  <che CHID='721' equipType='STRAD' MTEU='2' DSTA='E0TY' OPMD='SELF_COMPLETE' twinCapable='N' " +
                " status='Working' locale='en_US' userID='1234'>" +
                "    <pool name='UNASSIGNED'>" +
                "      <list count='6' type='pow'>" +
                "        <pow name='K32' mode='Manual'/>" +
                "        <pow name='K33' mode='Manual'/>" +
                "        <pow name='K34' mode='Manual'/>" +
                "        <pow name='K35' mode='Manual'/>" +
                "        <pow name='K36' mode='Manual'/>" +
                "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
                "      </list>" +
                "    </pool>" +
                "<work count='2' moveStage='PLANNED' planningIntent='" + inPlanningIntent + "'>" +
                "      <job MVKD='LOAD' pow='UNASSIGNED' age='anyValue' priority='Y' shift='0' moveStage='PLANNED'>" +
                "        <container EQID='TEST0000003' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
                "       ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='FWD' PUTJPOS='FWD'" +
                " />" +
                "        <position PPOS='331A08.A' refID='Y.MAIN:AG.331.08.A' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='U'/>" +
                "        <position PPOS='303A10.A' refID='Y.MAIN:AG.303.10.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
                "      </job>\n" +
                "      <job MVKD='LOAD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
                "        <container EQID='TEST0000004' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
                "        ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='AFT' PUTJPOS='AFT'" +
                " />" +
                "        <position PPOS='331A10.A' refID='Y.MAIN:AG.331.10.A' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='U'/>" +
                "        <position PPOS='303A08.A' refID='Y.MAIN:AG.303.08.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
                "      </job>\n" +
                "    </work>" +
                "    <displayMsg msgID='0'>No Error</displayMsg>" +
                "  </che>" +
                "</message>";

        // The request is only a che element with CHID; its MSID='8' is echoed in the expected
        // reply.
        final String outputMsgPing = "<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>";

        // Matches the pushed form except for ack='Y' and MSID='8' taken from the request, plus
        // whitespace inside the string.
        final String outputMsgPing2 =
                "<message formId='FORM_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
                "  <che CHID='721' equipType='STRAD' MTEU='2' DSTA='E0TY' OPMD='SELF_COMPLETE' twinCapable='N' " +
                " status='Working' locale='en_US' userID='1234'>" +
                "    <pool name='UNASSIGNED'>" +
                "      <list count='6' type='pow'>" +
                "        <pow name='K32' mode='Manual'/>" +
                "        <pow name='K33' mode='Manual'/>" +
                "        <pow name='K34' mode='Manual'/>" +
                "        <pow name='K35' mode='Manual'/>" +
                "        <pow name='K36' mode='Manual'/>" +
                "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
                "      </list>" +
                "    </pool>" +
                "<work count='2' moveStage='PLANNED' planningIntent='" + inPlanningIntent + "'>" +
                "      <job MVKD='LOAD' pow='UNASSIGNED' age='anyValue' priority='Y' shift='0' moveStage='PLANNED'>" +
                "        <container EQID='TEST0000003' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
                "        ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='FWD' PUTJPOS='FWD'" +
                " />" +
                "        <position PPOS='331A08.A' refID='Y.MAIN:AG.331.08.A' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='U'/>" +
                "        <position PPOS='303A10.A' refID='Y.MAIN:AG.303.10.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
                "      </job>\n" +
                "      <job MVKD='LOAD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
                "        <container EQID='TEST0000004' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
                "         ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='AFT' PUTJPOS='AFT'" +
                " />" +
                "        <position PPOS='331A10.A' refID='Y.MAIN:AG.331.10.A' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='U'/>" +
                "        <position PPOS='303A08.A' refID='Y.MAIN:AG.303.08.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
                "      </job>" +
                "    </work>" +
                "    <displayMsg msgID='0'>No Error</displayMsg>" +
                "  </che>" +
                "</message>";

        // The work instruction list order, 3 then 4, matches the job order in both expected forms.
        assertFormAfterDispatch(CheNaturalKey.get("721"),
                Arrays.asList(_workInstructionKeyHolder3, _workInstructionKeyHolder4),
                outputMsgPush, outputMsgPing, outputMsgPing2, inContext);
    }

    /**
     * Dispatches work instructions 1 and 2 to CHE 720 and checks the pushed form and the form returned on ping.
     *
     * @param inContext        the test context
     * @param inPlanningIntent the expected planning intent of the work
     */
    private void assertReceiveTwinJobOn720(IEcn4Context inContext, String inPlanningIntent) throws Exception {
        // Unlike 721's form, this one has APOW='K31'; both jobs have priority='N', and the origin
        // DOOR values are 'A' and 'F' instead of 'U'.
        final String outputMsgPush =
                "<message formId='FORM_EMPTY_TO_ORIGIN' ack='N' MSID='-1'>" +
                "  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='E0TY' OPMD='SELF_COMPLETE' APOW='K31' twinCapable='N' " +
                " status='Working' locale='en_US' userID='1234'>" +
                "    <pool name='UNASSIGNED'>" +
                "      <list count='6' type='pow'>" +
                "        <pow name='K32' mode='Manual'/>" +
                "        <pow name='K33' mode='Manual'/>" +
                "        <pow name='K34' mode='Manual'/>" +
                "        <pow name='K35' mode='Manual'/>" +
                "        <pow name='K36' mode='Manual'/>" +
                "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
                "      </list>" +
                "    </pool>" +
                "<work count='2' moveStage='PLANNED' planningIntent='" + inPlanningIntent + "'>" +
                "       <job MVKD='LOAD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
                "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
                "        ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='FWD' PUTJPOS='FWD'" +
                " />" +
                "        <position PPOS='331A04.A' refID='Y.MAIN:AG.331.04.A' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A'/>" +
                "        <position PPOS='303A14.A' refID='Y.MAIN:AG.303.14.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
                "      </job>" +
                "      <job MVKD='LOAD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
                "        <container EQID='TEST0000002' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
                "        ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='AFT' PUTJPOS='AFT'" +
                " />" +
                "        <position PPOS='331A06.A' refID='Y.MAIN:AG.331.06.A' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='F'/>" +
                "        <position PPOS='303A12.A' refID='Y.MAIN:AG.303.12.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
                "      </job>" +
                "    </work>" +
                "    <displayMsg msgID='0'>No Error</displayMsg>" +
                "  </che>" +
                "</message>";

        // Same request shape as for 721, with only the CHID changed.
        final String outputMsgPing = "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";

        // Matches the pushed form except ack='Y' and MSID='8'.
        final String outputMsgPing2 =
                "<message formId='FORM_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
                "  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='E0TY' OPMD='SELF_COMPLETE' APOW='K31' twinCapable='N' " +
                " status='Working' locale='en_US' userID='1234'>" +
                "    <pool name='UNASSIGNED'>" +
                "      <list count='6' type='pow'>" +
                "        <pow name='K32' mode='Manual'/>" +
                "        <pow name='K33' mode='Manual'/>" +
                "        <pow name='K34' mode='Manual'/>" +
                "        <pow name='K35' mode='Manual'/>" +
                "        <pow name='K36' mode='Manual'/>" +
                "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
                "      </list>" +
                "    </pool>" +
                "<work count='2' moveStage='PLANNED' planningIntent='" + inPlanningIntent + "'>" +
                "       <job MVKD='LOAD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
                "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
                "        ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='FWD' PUTJPOS='FWD'" +
                " />" +
                "        <position PPOS='331A04.A' refID='Y.MAIN:AG.331.04.A' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A'/>" +
                "        <position PPOS='303A14.A' refID='Y.MAIN:AG.303.14.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
                "      </job>" +
                "      <job MVKD='LOAD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
                "        <container EQID='TEST0000002' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
                "         ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='AFT' PUTJPOS='AFT'" +
                " />" +
                "        <position PPOS='331A06.A' refID='Y.MAIN:AG.331.06.A' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='F'/>" +
                "        <position PPOS='303A12.A' refID='Y.MAIN:AG.303.12.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
                "      </job>" +
                "    </work>" +
                "    <displayMsg msgID='0'>No Error</displayMsg>" +
                "  </che>" +
                "</message>";

        // Work instructions 1 then 2 match the job order TEST0000001, TEST0000002 in the expected
        // forms.
        assertFormAfterDispatch(CheNaturalKey.get("720"),
                Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2),
                outputMsgPush, outputMsgPing, outputMsgPing2, inContext);
    }

    /**
     * Refreshes CHE 720 after the work instruction updates and checks that it is paired with CHE 721.
     */
    private void assertRefresh720WithWIChangedTwin(IEcn4Context inContext, String inPlanningIntent) throws Exception {

        // A 2630 request on the FORM_EMPTY_TO_ORIGIN form with action='B', reporting the CHE at
        // 331A04.C.
        final String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='331A04.C'/>" +
                "  </che>" +
                "</message>";

        // The reply moves to FORM_EMPTY_AT_ORIGIN, DSTA becomes E0AY, and location='331A' equals
        // the first four characters of the reported PPOS. The work names pairedCHE='721', and each
        // job names its partner by index: TEST0000001 with TEST0000003 and TEST0000002 with
        // TEST0000004.
        final String outputMsg =
                "<message formId='FORM_EMPTY_AT_ORIGIN' ack='Y' MSID='8'>" +
                "  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='E0AY' OPMD='SELF_COMPLETE' APOW='K31' twinCapable='N' " +
                " status='Working' location='331A' locale='en_US' userID='1234'>" +
                "    <pool name='UNASSIGNED'>" +
                "      <list count='6' type='pow'>" +
                "        <pow name='K32' mode='Manual'/>" +
                "        <pow name='K33' mode='Manual'/>" +
                "        <pow name='K34' mode='Manual'/>" +
                "        <pow name='K35' mode='Manual'/>" +
                "        <pow name='K36' mode='Manual'/>" +
                "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
                "      </list>" +
                "    </pool>" +
                "<work count='2' moveStage='PLANNED' planningIntent='" + inPlanningIntent + "' pairedCHE='721'>" +
                "      <job MVKD='LOAD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED' partnerContainer='TEST0000003'>" +
                "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
                "         ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='FWD' PUTJPOS='FWD'" +
                " />" +
                "        <position PPOS='331A04.A' refID='Y.MAIN:AG.331.04.A' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A'/>" +
                "        <position PPOS='303A14.A' refID='Y.MAIN:AG.303.14.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
                "      </job>" +
                "      <job MVKD='LOAD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED' partnerContainer='TEST0000004'>" +
                "        <container EQID='TEST0000002' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
                "         ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='AFT' PUTJPOS='AFT'" +
                " />" +
                "        <position PPOS='331A06.A' refID='Y.MAIN:AG.331.06.A' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='F'/>" +
                "        <position PPOS='303A12.A' refID='Y.MAIN:AG.303.12.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
                "      </job>" +
                "    </work>" +
                "    <displayMsg msgID='0'>No Error</displayMsg>" +
                "  </che>" +
                "</message>";

        // Selects every job's age attribute, which the expected XML writes as 'anyValue'.
        final String replacementXPath = "message/che/work/job/@age";

        // The placeholder text and the XPath that selects those attributes go to the helper
        // together with the request and expected reply.
        assertMessageRequestResponse(inContext, inputMsg, outputMsg, "anyValue", replacementXPath);
    }

    /**
     * Refreshes CHE 721 and checks that it is paired with CHE 720.
     *
     * @param inContext        the test context
     * @param inPlanningIntent the expected planning intent of the work
     * @throws Exception if the request fails
     */
    private void assertRefresh721WithWIChangedTwinPartner(IEcn4Context inContext, String inPlanningIntent) throws Exception {
        // Same refresh request as for 720, including the reported position 331A04.C, with CHID
        // 721.
        final String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='721' action='B'>" +
                "    <position PPOS='331A04.C'/>" +
                "  </che>" +
                "</message>";

        // Mirrors 720's refresh reply: pairedCHE='720', and partners cross the other way,
        // TEST0000003 with TEST0000001 and TEST0000004 with TEST0000002. TEST0000003 keeps
        // priority='Y' and there is still no APOW.
        final String outputMsg =
                "<message formId='FORM_EMPTY_AT_ORIGIN' ack='Y' MSID='8'>" +
                        "  <che CHID='721' equipType='STRAD' MTEU='2' DSTA='E0AY' OPMD='SELF_COMPLETE' twinCapable='N' " +
                        " status='Working' location='331A' locale='en_US' userID='1234'>" +
                        "    <pool name='UNASSIGNED'>" +
                        "      <list count='6' type='pow'>" +
                        "        <pow name='K32' mode='Manual'/>" +
                        "        <pow name='K33' mode='Manual'/>" +
                        "        <pow name='K34' mode='Manual'/>" +
                        "        <pow name='K35' mode='Manual'/>" +
                        "        <pow name='K36' mode='Manual'/>" +
                        "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
                        "      </list>" +
                        "    </pool>" +
                        "<work count='2' moveStage='PLANNED' planningIntent='" + inPlanningIntent + "' pairedCHE='720'>" +
                        "      <job MVKD='LOAD' pow='UNASSIGNED' age='anyValue' priority='Y' shift='0' moveStage='PLANNED' partnerContainer='TEST0000001'>" +
                        "        <container EQID='TEST0000003' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC='' ACRR='TRUCK' " +
                        "        DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='FWD' PUTJPOS='FWD'" +
                                " />" +
                        "        <position PPOS='331A08.A' refID='Y.MAIN:AG.331.08.A' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='U'/>" +
                        "        <position PPOS='303A10.A' refID='Y.MAIN:AG.303.10.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
                        "      </job>" +
                        "      <job MVKD='LOAD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED' partnerContainer='TEST0000002'>" +
                        "        <container EQID='TEST0000004' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
                        "         ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='AFT' PUTJPOS='AFT'" +
                        " />" +
                        "        <position PPOS='331A10.A' refID='Y.MAIN:AG.331.10.A' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='U'/>" +
                        "        <position PPOS='303A08.A' refID='Y.MAIN:AG.303.08.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
                        "      </job>" +
                        "    </work>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";

        final String replacementXPath = "message/che/work/job/@age";

        // Uses the same 'anyValue' placeholder and age XPath as 720's refresh.
        assertMessageRequestResponse(inContext, inputMsg, outputMsg, "anyValue", replacementXPath);
    }

    /**
     * prepare Strads login them and make them available
     *
     * @param inContext  the test context
     * @param inStradIDs ids of the strads to prepare
     */
    private void prepareStrads(IEcn4Context inContext, String... inStradIDs) {
        Che che;
        // Each id is handled fully, with fields set, login and availability, before the next id;
        // with no ids the loop does nothing.
        for (String eqid : inStradIDs) {
            // The assertNotNull below fails the test if no CHE exists for the id.
            che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
            assertNotNull(che);
            // Stores the enum ordinal as a long in the named field, so the stored value depends on
            // the declaration order of CheKind and CheOperatingMode.
            Ecn4Util.setValue(che, "_cheKind", (long) CheKind.STRAD.ordinal());
            Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.SELF_COMPLETE.ordinal());

            // Login is sent before the availability request; each helper checks only that a reply
            // document came back, not its content.
            loginEquipment(eqid, inContext);
            becomeAvailableStradEquipment(eqid, inContext);
        }
    }

    // Sets LOAD on each work instruction, then writes the twin direction and intended-carry flag
    // in one update whose map also carries the entity name.
    private void prepareTwinWIs(IEcn4Context inContext, IKeyHolder<WorkInstruction>... inWINaturalKeys) {

        // Counts from 1 after the increment below, so the first holder is odd.
        int count = 0;
        for (IKeyHolder<WorkInstruction> wiKeyHolder : inWINaturalKeys) {
            DomainModelTestUtil.update(wiKeyHolder, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.LOAD.name()), inContext);
            count++;
            // Odd work instructions twin with the next one, even ones with the previous one
            Map<MetafieldId, Object> mapFwdWI = new HashMap<MetafieldId, Object>();
            mapFwdWI.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "WorkInstruction");
            // Trace: holder 1 gives count 1, 'N'; holder 2 gives 2, 'P'; holder 3 gives 3, 'N';
            // holder 4 gives 4, 'P'. An odd number of holders leaves the last one 'N' with no
            // following entry.
            if (count % 2 == 0) {
                mapFwdWI.put(WorkInstructionBizMetafield.TWIN_WITH, 'P');
            } else {
                mapFwdWI.put(WorkInstructionBizMetafield.TWIN_WITH, 'N');
            }
            // Set on every holder, whichever direction it twins in.
            mapFwdWI.put(WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, true);

            DomainModelTestUtil.update(wiKeyHolder, mapFwdWI, inContext);
        }
    }

    // Writes the enum name string LOAD, not the enum itself, as the move kind; the expected forms
    // show it as MVKD='LOAD'.
    private void prepareWIs(IEcn4Context inContext, IKeyHolder<WorkInstruction>... inWINaturalKeys) {
        for (IKeyHolder<WorkInstruction> wiKeyHolder : inWINaturalKeys) {
            DomainModelTestUtil.update(wiKeyHolder, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.LOAD.name()), inContext);
        }
    }

    // Every record built here uses gkey 9991 and each links to the others by it, so the container,
    // its position and the work instruction stay tied together.
    private void createContainer4(IEcn4Context inContext) {
        // Create a SlotPosition.
        DomainModelTestUtil.createNewContainerPosition(inContext, 9991L,
                Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, "303A04.A"));

        // Create a Container.
        final Map<MetafieldId, Object> values1 = new HashMap<MetafieldId, Object>();
        // TEST0000004 matches _containerNaturalKey4, the container later moved from 331A10.A to
        // 303A08.A.
        values1.put(ContainerArgoBizMetafield.EQUIPMENT_ID, "TEST0000004");
        // Points the container at the slot position created above.
        values1.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 9991L);
        DomainModelTestUtil.createNewContainer(inContext, 9991L, values1);

        // Create a WorkExecution Instance.
        DomainModelTestUtil.createNewWorkExecution(inContext, 9991L);

        // Create a WorkInstruction Instance.
        final Map<MetafieldId, Object> values2 = new HashMap<MetafieldId, Object>();
        // Both container keys point at the container just created.
        values2.put(WorkInstructionBizMetafield.CONTAINER_GKEY, 9991L);
        values2.put(WorkInstructionBizMetafield.CONTAINER_PKEY, 9991L);
        // Sequence 4 matches this being the fourth work instruction in the test.
        values2.put(WorkInstructionBizMetafield.SEQUENCE, 4L);
        values2.put(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0D);
        DomainModelTestUtil.createNewWorkInstruction(inContext, 9991L, values2);
    }

    /**
     * user login to a che.
     *
     * @param inEqid    equipment id
     * @param inContext the test context
     */
    private void loginEquipment(@NotNull final String inEqid, IEcn4Context inContext) {
        // A 2632 request on FORM_LOGIN with AVAL='L', user 1234 and pool UNASSIGNED; user 1234 and
        // that pool then appear in every expected form.
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='" + inEqid + "'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";

        // Only a non-null reply is checked; the login form's content is not compared.
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    /**
     * user makes the equipment available.
     *
     * @param inEqid    equipment id
     * @param inContext the test context
     */
    private void becomeAvailableStradEquipment(@NotNull final String inEqid, IEcn4Context inContext) {

        // Same message type as login but on FORM_UNAVAILABLE with AVAL='A' and TRAL='Y'; it is
        // sent only after loginEquipment for the same id.
        String inputMsg =
                "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inEqid + "' TRAL='Y'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";

        // As with login, only a non-null reply document is asserted.
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    // Containers 1 to 4 map to the EQID values TEST0000001 to TEST0000004 in the expected forms.
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");

    // Holders 1 to 4 map to the jobs for containers 1 to 4 and are passed in that order to
    // prepareWIs and prepareTwinWIs.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
    // Uses 9991, the gkey createContainer4 gives the work instruction it builds.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder4 = WorkInstructionKeyHolder.get(9991L);

}
