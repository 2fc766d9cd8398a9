/*
 * Drives a tandem load scenario for two straddle carriers through XML request and response forms,
 * and checks the forms each machine receives. The test body seeds the container moves and a fourth
 * container with its work instruction. It then logs in CHEs 720 and 721, makes them available, and
 * marks four work instruction holders as LOAD moves. Next it flags work instructions 1 and 2 as a
 * waterside/landside tandem pair, asserts the forms pushed to and pinged from each CHE, clears the
 * flags, and finally asserts a refresh of 720 as a single job. Every step shares the context from
 * the bootstrap and the final key fields, and the later assertions depend on the earlier steps
 * having run in this order.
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

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Puts every test method of the class in the xmlrdt group; with TestNG, the class-level annotation
 * also makes its public methods test methods.
 */
@Test(groups = {"xmlrdt"})
public class StradMultiLiftTandemXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  @Test
  public void testStradWorkFlow() {
    // The whole scenario runs inside execute of an anonymous template built on the default test
    // configuration, so every step works on the one context taken from the bootstrap.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        // Going by the expected forms, the second argument is the from slot and the fourth the to
        // slot: work instruction 1 moves TEST0000001 from 331A04.C to 303A14.A, and work
        // instruction 2 moves TEST0000002 from 331A14.C to 303A14.C.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1,"331A04.C", _workInstructionKeyHolder1,"303A14.A", context);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey2,"331A14.C", _workInstructionKeyHolder2,"303A14.C", context);

        // Container 4 and its work instruction are created under key 9998 before the prepareMove
        // call that refers to them through _containerNaturalKey4 and _workInstructionKeyHolder4.
        createContainer4(context);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey4,"303A02.A", _workInstructionKeyHolder4,"331A02.A", context);


        //prepare strads
        prepareStrads(context, "720", "721");

        //update wi to LOAD
        prepareWIs(context, _workInstructionKeyHolder1, _workInstructionKeyHolder2, _workInstructionKeyHolder3, _workInstructionKeyHolder4);

        // test TANDEM LIFT
        assertTestSimpleTandem(context);
        // Runs after the tandem check, which clears both tandem flags, so 720's job is now
        // expected with planning intent SINGLE and without the pairedCHE and partnerContainer
        // attributes seen during the tandem check.
        assertRefresh720WithWIChanged(context, "SINGLE");
      }
    };
    // Building the anonymous template does not run execute; the scenario starts with this call.
    template.initAndExecute();
  }

  // Makes WI1 waterside and tandem with the next instruction, and WI2 landside and tandem with the
  // previous one, then checks that 720 receives the waterside half and 721 the landside half. Each
  // flag is written with a one-entry map, so there is one metafield per update call.
  private void assertTestSimpleTandem(IEcn4Context inContext) throws Exception {
    //WI1 on the waterside
    DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.IS_WATER_SIDE, true), inContext);
    DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.IS_WATER_SIDE, false), inContext);

    //tandem lift
    DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.IS_TANDEM_WITH_NEXT, true), inContext);
    // The expected forms show the pairing as partnerContainer, which names the other container on
    // each CHE.
    DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.IS_TANDEM_WITH_PREVIOUS, true), inContext);

    //refresh CHE
    assertReceiveSingleJobOn720(inContext, "TANDEM_WATERSIDE");
    // 721 is expected with pairedCHE='720', while 720's own form shows pairedCHE='UNKNOWN'.
    assertReceiveSingleJobOn721(inContext, "TANDEM_LANDSIDE");

    //reset tandem lift
    DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.IS_TANDEM_WITH_NEXT, false), inContext);
    // Both flags are cleared before returning so that later steps see WI1 and WI2 as separate
    // moves; the SINGLE refresh check depends on this.
    DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.IS_TANDEM_WITH_PREVIOUS, false), inContext);
  }

  // Creates, in order, a container position in slot 303A04.A, container TEST0000004 linked to it,
  // a work execution, and a work instruction with sequence 4 and move number 1.0 pointing at the
  // container. All four use key 9998, which ties the records together and is the key
  // _workInstructionKeyHolder4 wraps.
  private void createContainer4(IEcn4Context inContext) {
    DomainModelTestUtil.createNewContainerPosition(inContext, 9998L, Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, "303A04.A"));

    Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
    values.put(ContainerArgoBizMetafield.EQUIPMENT_ID, "TEST0000004");
    // Matches the key passed to createNewContainerPosition above, which links the container to
    // that position record.
    values.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 9998L);
    DomainModelTestUtil.createNewContainer(inContext, 9998L, values);

    DomainModelTestUtil.createNewWorkExecution(inContext, 9998L);

    // A new map is built so that the container metafields from the previous map are not passed to
    // the work instruction.
    values = new HashMap<MetafieldId, Object>();
    // The container gkey and pkey are both 9998, the key the container was created with.
    values.put(WorkInstructionBizMetafield.CONTAINER_GKEY, 9998L);
    values.put(WorkInstructionBizMetafield.CONTAINER_PKEY, 9998L);
    values.put(WorkInstructionBizMetafield.SEQUENCE, 4L);
    values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0D);
    DomainModelTestUtil.createNewWorkInstruction(inContext, 9998L, values);
  }

  // ---- test utilities ------
  private void assertReceiveSingleJobOn720(IEcn4Context inContext, String inPlanningIntent) throws Exception {
    // Expected unsolicited push to 720, with ack='N' and MSID='-1'. It carries one LOAD job for
    // TEST0000001 from 331A04.C to 303A14.A, with partner TEST0000002 and the planning intent from
    // the argument. The age attribute holds the literal anyValue.
    String outputMsgPush = "<message formId='FORM_EMPTY_TO_ORIGIN' ack='N' MSID='-1'>"
            + "  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='E0TY' APOW='K31' OPMD='SELF_COMPLETE' twinCapable='N' status='Working' locale='en_US' userID='1234'>"
            + "    <pool name='UNASSIGNED'>"
            + "      <list count='6' type='pow'>"
            + "        <pow name='K32' mode='Manual'/>"
            + "        <pow name='K33' mode='Manual'/>"
            + "        <pow name='K34' mode='Manual'/>"
            + "        <pow name='K35' mode='Manual'/>"
            + "        <pow name='K36' mode='Manual'/>"
            + "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>"
            + "      </list>"
            + "    </pool>"
            + "    <work count='1' moveStage='PLANNED' planningIntent='" + inPlanningIntent + "' pairedCHE='UNKNOWN'>"
            + "      <job MVKD='LOAD' pow='UNASSIGNED' age='" + "anyValue" + "' priority='N' shift='0' moveStage='PLANNED'"
            + "         partnerContainer='TEST0000002'>"
            + "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''"
            + "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0' />"
            + "        <position PPOS='331A04.C' refID='Y.MAIN:AG.331.04.C' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A' />"
            + "        <position PPOS='303A14.A' refID='Y.MAIN:AG.303.14.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' />"
            + "      </job>"
            + "    </work>"
            + "    <displayMsg msgID='0'>No Error</displayMsg>"
            + "  </che>"
            + "</message>";
    // Expected reply to the request below: the same content as the push, but with ack='Y' and
    // MSID='8', which echoes the MSID of the request.
    String outputMsgPing = "<message formId='FORM_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>"
            + "  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='E0TY' OPMD='SELF_COMPLETE' APOW='K31' twinCapable='N' status='Working' locale='en_US' userID='1234'>"
            + "    <pool name='UNASSIGNED'>"
            + "      <list count='6' type='pow'>"
            + "        <pow name='K32' mode='Manual'/>"
            + "        <pow name='K33' mode='Manual'/>"
            + "        <pow name='K34' mode='Manual'/>"
            + "        <pow name='K35' mode='Manual'/>"
            + "        <pow name='K36' mode='Manual'/>"
            + "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>"
            + "      </list>"
            + "    </pool>"
            + "    <work count='1' moveStage='PLANNED' planningIntent='" + inPlanningIntent + "' pairedCHE='UNKNOWN'>"
            + "      <job MVKD='LOAD' pow='UNASSIGNED' age='" + "anyValue" + "' priority='N' shift='0' moveStage='PLANNED'"
            + "         partnerContainer='TEST0000002'>"
            + "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''"
            + "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0'/>"
            + "        <position PPOS='331A04.C' refID='Y.MAIN:AG.331.04.C' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A'/>"
            + "        <position PPOS='303A14.A' refID='Y.MAIN:AG.303.14.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>"
            + "      </job>"
            + "    </work>"
            + "    <displayMsg msgID='0'>No Error</displayMsg>"
            + "  </che>"
            + "</message>";
    // A type 2609 request that names only the CHE; its MSID='8' is what the ping reply above
    // carries back.
    String inputMessage = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";

    // Only work instruction 1 is passed, which matches the single job and count='1' expected on
    // 720.
    assertFormAfterDispatch(CheNaturalKey.get("720"), Arrays.asList(_workInstructionKeyHolder1), outputMsgPush, inputMessage, outputMsgPing, inContext);
  }

  private void assertReceiveSingleJobOn721(IEcn4Context inContext, String inPlanningIntent) throws Exception {
    // 721's push differs from 720's in the job (TEST0000002 from 331A14.C to 303A14.C, partner
    // TEST0000001), in pairedCHE='720', and in having no APOW attribute on the che element.
    String outputMsgPush = "<message formId='FORM_EMPTY_TO_ORIGIN' ack='N' MSID='-1'>"
            + "  <che CHID='721' equipType='STRAD' MTEU='2' DSTA='E0TY' OPMD='SELF_COMPLETE' twinCapable='N' status='Working' locale='en_US' userID='1234'>"
            + "    <pool name='UNASSIGNED'>"
            + "      <list count='6' type='pow'>"
            + "        <pow name='K32' mode='Manual'/>"
            + "        <pow name='K33' mode='Manual'/>"
            + "        <pow name='K34' mode='Manual'/>"
            + "        <pow name='K35' mode='Manual'/>"
            + "        <pow name='K36' mode='Manual'/>"
            + "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>"
            + "      </list>"
            + "    </pool>"
            + "    <work count='1' moveStage='PLANNED' planningIntent='" + inPlanningIntent + "' pairedCHE='720'>"
            + "      <job MVKD='LOAD' pow='UNASSIGNED' age='" + "anyValue" + "' priority='N' shift='0' moveStage='PLANNED'"
            + "         partnerContainer='TEST0000001'>"
            + "        <container EQID='TEST0000002' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''"
            + "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0' />"
            + "        <position PPOS='331A14.C' refID='Y.MAIN:AG.331.14.C' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='F'/>"
            + "        <position PPOS='303A14.C' refID='Y.MAIN:AG.303.14.C' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>"
            + "      </job>"
            + "    </work>"
            + "    <displayMsg msgID='0'>No Error</displayMsg>"
            + "  </che>"
            + "</message>";
    // Same content as the push above, but with ack='Y' and the request's MSID='8'.
    String outputMsgPing = "<message formId='FORM_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>"
            + "  <che CHID='721' equipType='STRAD' MTEU='2' DSTA='E0TY' OPMD='SELF_COMPLETE' twinCapable='N' status='Working' locale='en_US' userID='1234'>"
            + "    <pool name='UNASSIGNED'>"
            + "      <list count='6' type='pow'>"
            + "        <pow name='K32' mode='Manual'/>"
            + "        <pow name='K33' mode='Manual'/>"
            + "        <pow name='K34' mode='Manual'/>"
            + "        <pow name='K35' mode='Manual'/>"
            + "        <pow name='K36' mode='Manual'/>"
            + "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>"
            + "      </list>"
            + "    </pool>"
            + "    <work count='1' moveStage='PLANNED' planningIntent='" + inPlanningIntent + "' pairedCHE='720'>"
            + "      <job MVKD='LOAD' pow='UNASSIGNED' age='" + "anyValue" + "' priority='N' shift='0' moveStage='PLANNED'"
            + "         partnerContainer='TEST0000001'>"
            + "        <container EQID='TEST0000002' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''"
            + "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0'/>"
            + "        <position PPOS='331A14.C' refID='Y.MAIN:AG.331.14.C' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='F'/>"
            + "        <position PPOS='303A14.C' refID='Y.MAIN:AG.303.14.C' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>"
            + "      </job>"
            + "    </work>"
            + "    <displayMsg msgID='0'>No Error</displayMsg>"
            + "  </che>"
            + "</message>";

    String inputMessage = "<message type='2609'  MSID='8'>  <che CHID='721'/></message>";

    // Passes only work instruction 2, the landside half of the pair, for 721.
    assertFormAfterDispatch(CheNaturalKey.get("721"), Arrays.asList(_workInstructionKeyHolder2), outputMsgPush, inputMessage, outputMsgPing, inContext);
  }

  // Sends a type 2630 request from FORM_EMPTY_TO_ORIGIN with action 'B' and position 331A, and
  // expects 720 to move to FORM_EMPTY_AT_ORIGIN. In that form DSTA changes from E0TY to E0AY and
  // the che gains location='331A', while the job stays TEST0000001 from 331A04.C to 303A14.A.
  private void assertRefresh720WithWIChanged(IEcn4Context inContext, String inPlanningIntent) throws Exception {
    String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>"
            + "  <che CHID='720' action='B'>"
            + "    <position PPOS='331A'/>"
            + "  </che>"
            + "</message>";
    String outputMsg = "<message formId='FORM_EMPTY_AT_ORIGIN' ack='Y' MSID='8'>"
            + "  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='E0AY' APOW='K31' OPMD='SELF_COMPLETE' twinCapable='N' status='Working' location='331A' locale='en_US' userID='1234'>"
            + "    <pool name='UNASSIGNED'>"
            + "      <list count='6' type='pow'>"
            + "        <pow name='K32' mode='Manual'/>"
            + "        <pow name='K33' mode='Manual'/>"
            + "        <pow name='K34' mode='Manual'/>"
            + "        <pow name='K35' mode='Manual'/>"
            + "        <pow name='K36' mode='Manual'/>"
            + "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>"
            + "      </list>"
            + "    </pool>"
            + "    <work count='1' moveStage='PLANNED' planningIntent='" + inPlanningIntent + "'>"
            + "      <job MVKD='LOAD' pow='UNASSIGNED' age='" + "anyValue" + "' priority='N' shift='0' moveStage='PLANNED'>"
            + "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''"
            + "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0'/>"
            + "        <position PPOS='331A04.C' refID='Y.MAIN:AG.331.04.C' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A'/>"
            + "        <position PPOS='303A14.A' refID='Y.MAIN:AG.303.14.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>"
            + "      </job>"
            + "    </work>"
            + "    <displayMsg msgID='0'>No Error</displayMsg>"
            + "  </che>"
            + "</message>";
    // XPath of the job's age attribute, passed together with the anyValue literal that the
    // expected message carries in that attribute.
    String replacementXPath = "message/che/work/job/@age";
    assertMessageRequestResponse(inContext, inputMsg, outputMsg, "anyValue", replacementXPath);
  }

  // For each CHE id, fetches the CHE, sets its kind to STRAD and its operating mode to
  // SELF_COMPLETE, then logs it in and makes it available, in that order. A CHE that cannot be
  // found fails the test at assertNotNull before any message is sent.
  private void prepareStrads(IEcn4Context inContext, String... inStradIDs) {
    for (String eqid : inStradIDs) {
      Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
      assertNotNull(che);
      // The enum ordinal is widened to long and written into the field named _cheKind, so
      // reordering the CheKind constants would change the stored value. The expected forms show
      // the result as equipType='STRAD' and OPMD='SELF_COMPLETE'.
      Ecn4Util.setValue(che, "_cheKind", (long) (CheKind.STRAD.ordinal()));
      Ecn4Util.setValue(che, "_cheOperatingMode", (long) (CheOperatingMode.SELF_COMPLETE.ordinal()));
      loginEquipment(eqid, inContext);
      becomeAvailableStradEquipment(eqid, inContext);
    }
  }

  // Marks each given work instruction as a LOAD move by its enum name, which the expected forms
  // show as MVKD='LOAD'. With no arguments the loop does nothing.
  private void prepareWIs(IEcn4Context inContext, IKeyHolder<WorkInstruction>... inWINaturalKeys) {
    for (IKeyHolder<WorkInstruction> wiKeyHolder : inWINaturalKeys) {
      DomainModelTestUtil.update(wiKeyHolder, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.LOAD.name()), inContext);
    }
  }

  // Logs the CHE in as user 1234 in pool UNASSIGNED through FORM_LOGIN with AVAL='L'; this matches
  // userID='1234' in every expected form. The test checks only that a response came back, not what
  // it contains.
  private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
    String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>"
            + "  <che CHID='" + inEqid + "'>"
            + "    <user AVAL='L' PGRM='CHE' LOGN='1234'>"
            + "      <pool name='UNASSIGNED'/>"
            + "    </user>"
            + "  </che>"
            + "</message>";
    Document outputMessage = sendRequest(inputMsg, inContext);
    assertNotNull(outputMessage);
  }

  // Has the same shape as the login request, but uses FORM_UNAVAILABLE with AVAL='A', and is sent
  // after login for each strad. As with login, only a non-null response is asserted.
  private void becomeAvailableStradEquipment(@NotNull String inEqid, IEcn4Context inContext) {
    String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>"
            + "  <che CHID='" + inEqid + "' >"
            + "    <user AVAL='A' PGRM='CHE' LOGN='1234'>"
            + "      <pool name='UNASSIGNED'/>"
            + "    </user>"
            + "  </che>"
            + "</message>";
    Document outputMessage = sendRequest(inputMsg, inContext);
    assertNotNull(outputMessage);
  }

  // Natural keys by equipment id; TEST0000001 and TEST0000002 appear as EQID and partnerContainer
  // in the expected forms.
  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
  private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
  private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");
  // Work instruction holders built from fixed keys; holder 4 uses 9998, the key createContainer4
  // gives its work instruction.
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder4 = WorkInstructionKeyHolder.get(9998L);

}
