package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Tests for RMG twin job-list workflows: XML messages are driven through dispatch, job list and
 * truck-position steps and the resulting container positions and chassis job states are checked.
 */
@Test(groups = {"xmlrdt"})
public class RMGTwinJobListWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  // The equipment IDs here must match the literal EQIDs written into the XML messages below.
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
  // These keys must match the work instructions set up for the suite. Instructions 1 and 2 go to
  // truck 720, and 3 and 4 go to truck 723.
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 = WorkInstructionKeyHolder.get(-1126586080L);
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_4 = WorkInstructionKeyHolder.get(9997L);



  // Completes a twin discharge one container at a time. The FWD container is completed from the
  // dispatch form first, then the AFT one is picked from the job list and completed on its own.
  // The AFT container's slot is checked before and after so its move can be tied to the second
  // completion only.
  private void completeDischargeMoveForSingleContainer(@NotNull String inFwdContainerId, @NotNull String inAftContainerId, @NotNull String inFwdContainerPos, @NotNull String inAftContainerPos, @NotNull IEcn4Context inContext) throws Exception {
    String inputMsg = "<message type='2630' MSID='27' formId='FORM_DISPATCH'>" +
            "  <che CHID='721' action='C'>" +
            "    <container EQID='" + inFwdContainerId + "'/>" +         //FWD
            "  </che>" +
            "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);

    Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inFwdContainerId), inContext);
    assertNotNull(fwdContainer);
    assertEquals(inFwdContainerPos, fwdContainer.getContainerPosition().getLocSlot());


    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>", "/message/che/joblist/job/container[@EQID='" + inAftContainerId + "']", inContext);

    Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inAftContainerId), inContext);
    assertNotNull(aftContainer);
    // The AFT container has not moved yet and must still be in its starting slot 05083 after the
    // FWD completion.
    assertEquals("05083", aftContainer.getContainerPosition().getLocSlot());

    String inputMsgForSecondContainer = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
            "  <che CHID='721' action='A'>" +
            "    <container EQID='" + inAftContainerId + "'/>" +
            "  </che>" +
            "</message>";

    assertMessageRequestResponseXPath(inputMsgForSecondContainer, "/message[@formId='FORM_DISPATCH']", inContext);

    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);

    //Only the AFT container's job is left in the work list
    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>", "/message/che/work/job/container[@EQID='" + inAftContainerId + "']", inContext);
    // A count of 1 proves the FWD job really left the work list and is not just listed after the
    // AFT job.
    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>", "/message/che/work[@count='1']", inContext);

    //Complete the AFT container from the dispatch form
    String inputMsgForSecondContainerDispatch = "<message type='2630' MSID='27' formId='FORM_DISPATCH'>" +
              "  <che CHID='721' action='C'>" +
              "    <container EQID='" + inAftContainerId + "'/>" +         //AFT
              "  </che>" +
              "</message>";
    assertMessageRequestResponseXPath(inputMsgForSecondContainerDispatch, "/message[@formId='FORM_JOB_LIST']", inContext);

    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);

    //Yard Position check for second container after Placed on CHE
    assertEquals(inAftContainerPos, aftContainer.getContainerPosition().getLocSlot());
  }


  // Dispatches work instructions 1 and 2 to truck 720 and checks that it starts by driving empty
  // to collect.
  private void assertReceiveJobOnTruck(@NotNull IEcn4Context inContext) throws Exception{
    assertFormAfterDispatchXpath(CHE_720_NK,  Arrays.asList(WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2),"/message[@formId = 'FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);

    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
    assertNotNull(che);
    assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

  }

  private void assertReceiveJobOnTruck723(@NotNull IEcn4Context inContext) throws Exception{
    assertFormAfterDispatchXpath(CHE_723_NK,  Arrays.asList(WORK_INSTRUCTION_KEY_HOLDER_3, WORK_INSTRUCTION_KEY_HOLDER_4),"/message[@formId = 'FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_723_NK, inContext);
    assertNotNull(che);
    assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
  }

  // Same as the 723 check, but with only work instruction 3 dispatched, for a single-container
  // pickup.
  private void assertReceiveJobOnTruck723ForCase2(@NotNull IEcn4Context inContext) throws Exception{
    assertFormAfterDispatchXpath(CHE_723_NK,  Arrays.asList(WORK_INSTRUCTION_KEY_HOLDER_3),"/message[@formId = 'FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_723_NK, inContext);
    assertNotNull(che);
    assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
  }


  // Creates a container together with its own position record, both under the same primary key
  // inPkey, and links them through CONTAINER_POSITION_GKEY. Despite the name, this does not look
  // anything up first, so calling it twice with one key is left to the domain test utilities to
  // handle.
  private void createContainerIfNotInDatabase(IEcn4Context inContext, ContainerNaturalKey inCntrNatKey, String inLocStr, long inPkey) {

      DomainModelTestUtil.createNewContainerPosition(inContext, inPkey, Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, inLocStr));
      Map<MetafieldId, Object> values1 = new HashMap<>();
      values1.put(ContainerArgoBizMetafield.EQUIPMENT_ID, inCntrNatKey.value());
      values1.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, inPkey);
      DomainModelTestUtil.createNewContainer(inContext, inPkey, values1);
    }

  // The containers are placed with no dispatch form and no truck position, so only the chassis ID
  // and the FWD/AFT job position are set.
  private void placeContainerOnAttachedChassisPds(@NotNull IEcn4Context inContext) throws Exception {
    String inputMsg = "<message type='2630' MSID='8'>" + //PDS
            "  <che CHID='721' action='C'>" + //CHE Id 721
            "    <container EQID='TEST0000001'>" +
            "      <position PPOS='NO_SLOT' CHID='720' JPOS='FWD' />" + //Chassis : 720
            "    </container>" +
            "    <container EQID='TEST0000002'>" +
            "      <position PPOS='NO_SLOT' CHID='720' JPOS='AFT' />" +
            "    </container>" +
            "  </che>" +
            "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId = 'FORM_JOB_LIST']", inContext);

  }




  // A blank TKPS leaves the attribute out entirely, so the server picks the truck position. Both
  // containers go to chassis 720, which must then switch to the laden-to-destination form and
  // step.
  private void placeContainerOnTruck( String inTkps1, String inTkps2, @NotNull IEcn4Context inContext) throws Exception {
    String inputMsg = "<message type='2630' MSID='27' formId='FORM_DISPATCH'>" +
            "  <che CHID='721' action='C'>" +
            "    <container EQID='TEST0000001'>" +
            "       <position PPOS='NO_SLOT' CHID='720'"+(StringUtils.isNotBlank(inTkps1) ? " TKPS= '" + inTkps1 + "' " : " ")+" JPOS='FWD'/>" +
            "    </container>" +
            "    <container EQID='TEST0000002'>" +
            "       <position PPOS='NO_SLOT' CHID='720'"+(StringUtils.isNotBlank(inTkps2) ? " TKPS= '" + inTkps2 + "' " : " ")+" JPOS='AFT'/>" +
            "    </container>" +
            "  </che>" +
            "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId = 'FORM_JOB_LIST']", inContext);
    // The broadcast goes to the truck (720), not to the CHE that sent the message (721).
    assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
    //Job On Truck
    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='720'/>" + "</message>", "/message/che/work/job/container[@EQID='TEST0000001']", inContext);
    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='720'/>" + "</message>", "/message/che/work/job/container[@EQID='TEST0000002']", inContext);

    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
    assertNotNull(che);
    assertBroadcastMessageReceived(che.getNaturalKey(), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
    assertEquals(JobStepStatus.TO_SHIP_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
  }


  // Expects the server to refuse the message, so callers should pass equal, non-blank truck
  // positions.
  private void placeTwinContainerOnTruckWithSameTkps(String inTkps1, String inTkps2,String inContainer1, String inContainer2, @NotNull IEcn4Context inContext) throws Exception {
    String inputMsg = "<message type='2630' MSID='27' formId='FORM_DISPATCH'>" +
            "  <che CHID='" + CHE_721_NK.toString() + "' action='C'>" +
            "    <container EQID='" + inContainer1 + "'>" +
            "       <position PPOS='NO_SLOT' CHID='" + CHE_720_NK.toString() + "'"+(StringUtils.isNotBlank(inTkps1) ? " TKPS= '" + inTkps1 + "' " : " ")+" JPOS='FWD'/>" +
            "    </container>" +
            "    <container EQID='" + inContainer2 + "'>" +
            "       <position PPOS='NO_SLOT' CHID='" + CHE_720_NK.toString() + "'"+(StringUtils.isNotBlank(inTkps2) ? " TKPS= '" + inTkps2 + "' " : " ")+" JPOS='AFT'/>" +
            "    </container>" +
            "  </che>" +
            "</message>";
    // Sending both containers with the same truck position must be rejected. The expected text
    // names the second (AFT) container, so the FWD placement is taken first and the AFT one is the
    // duplicate.
    assertMessageRequestResponseXPath(inputMsg, " //displayMsg[text()=\"Duplicate position on carriage submitted for " + inContainer2+ "\"]", inContext);
    // After the rejection the CHE stays on the dispatch form instead of moving to the job list.
    // That shows nothing from the rejected message was applied.
    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>", "/message[@formId = 'FORM_DISPATCH']", inContext);

  }

  // Places only the FWD container. inContainer2 is not used in the message.
  private void placeSingleContainerOnTruckWithSameTkps( String inTkps1, String inContainer1,String inContainer2, String inExpectedForm,boolean inError, @NotNull IEcn4Context inContext) throws Exception {
    String inputMsg = "<message type='2630' MSID='27' formId='FORM_DISPATCH'>" +
            "  <che CHID='" + CHE_721_NK.toString() + "' action='C'>" +
            "    <container EQID='" + inContainer1 + "'>" +
            "       <position PPOS='NO_SLOT' CHID='" + CHE_720_NK.toString() + "'"+(StringUtils.isNotBlank(inTkps1) ? " TKPS= '" + inTkps1 + "' " : " ")+" JPOS='FWD'/>" +
            "    </container>" +
            "  </che>" +
            "</message>";
    // The form expected in the reply depends on the case. When inError is set the same message is
    // sent a second time, and that reply must carry the occupied-position text.
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='"+inExpectedForm+"']", inContext);
  if(inError){
    // The message is sent again here, so this check only holds if the repeat is also refused for
    // the same reason. The expected text names TEST0000002 even when inContainer1 is a different
    // container.
    assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., '1 already occupied by TEST0000001 cannot place TEST0000002 at TKPS 1')]", inContext);

  }

  }


  private void placeContainerOnTruck723(@NotNull IEcn4Context inContext) throws Exception {
    String inputMsg = "<message type='2630' MSID='27' formId='FORM_DISPATCH'>" +
            "  <che CHID='721' action='C'>" +
            "    <container EQID='TEST0000001'>" +
            "       <position PPOS='NO_SLOT' CHID='723' JPOS='FWD'/>" +
            "    </container>" +
            "    <container EQID='TEST0000002'>" +
            "       <position PPOS='NO_SLOT' CHID='723' JPOS='AFT'/>" +
            "    </container>" +
            "  </che>" +
            "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId = 'FORM_JOB_LIST']", inContext);
    assertBroadcastMessageReceived(CHE_723_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
    //Job On Truck
    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='723'/>" + "</message>", "/message/che/work/job/container[@EQID='TEST0000001']", inContext);
    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='723'/>" + "</message>", "/message/che/work/job/container[@EQID='TEST0000002']", inContext);

    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_723_NK, inContext);
    assertNotNull(che);
    assertBroadcastMessageReceived(che.getNaturalKey(), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
    assertEquals(JobStepStatus.TO_SHIP_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
  }

  // Only one container goes onto chassis 720, so the truck stays empty-to-origin and
  // collect-container, not laden.
  private void placeContainerOnTruck723Case3(@NotNull IEcn4Context inContext) throws Exception {
    String inputMsg = "<message type='2630' MSID='27' formId='FORM_DISPATCH'>" +
            "  <che CHID='721' action='C'>" +
            "    <container EQID='TEST0000001'>" +
            "       <position PPOS='NO_SLOT' CHID='720' JPOS='FWD'/>" +
            "    </container>" +
            "  </che>" +
            "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId = 'FORM_JOB_LIST']", inContext);
    //Drive to Origin
    assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
    //Job On Truck
    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='720'/>" + "</message>", "/message/che/work/job/container[@EQID='TEST0000001']", inContext);

    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
    assertNotNull(che);
    assertBroadcastMessageReceived(che.getNaturalKey(), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
    assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
  }


  // Each position passed here is the yard slot the truck drives to. The second one is left out
  // when blank, which covers a single-container pickup.
  private void assertDriveEmptyToRow(@NotNull IEcn4Context inContext, @NotNull String inFirstContainerPos, @NotNull String inSecondContainerpos) throws Exception {
    assertBroadcastMessageReceived(CheNaturalKey.get("720"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);


    String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
            "  <che CHID='720' action='B'>" +
            "    <position PPOS='" + inFirstContainerPos + "'/>" +
                (StringUtils.isNotBlank(inSecondContainerpos) ? "<position PPOS='" + inSecondContainerpos + "'/>" : "" ) +
            "  </che>" +
            "</message>";
    // Reporting arrival at the row moves the truck from heading to the row to being at the row to
    // collect.
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId = 'FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
    assertNotNull(che);
    assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

  }

  private void assertDriveEmptyToRow723(@NotNull IEcn4Context inContext) throws Exception {
    //yard positions for FWD and AFT containers
    String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
            "  <che CHID='723' action='B'>" +
            "    <position PPOS='MC10717.1'/>" +
            "    <position PPOS='MC10917.1'/>" +
            "  </che>" +
            "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId = 'FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_723_NK, inContext);
    assertNotNull(che);
    assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
  }

  private void assertDriveEmptyToRow723ForCase2(@NotNull IEcn4Context inContext) throws Exception {
    //single yard position only
    String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
            "  <che CHID='723' action='B'>" +
            "    <position PPOS='MC10717.1'/>" +
            "  </che>" +
            "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId = 'FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_723_NK, inContext);
    assertNotNull(che);
    assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

  }


  private void completeDischargeMoveCheckValidYardPosition(@NotNull IEcn4Context inContext,
                                      @NotNull String inFwdContainerPos,
                                      @NotNull String inAftContainerPos,
                                      boolean inCheckForAdjacentPositions) throws Exception {

    String inputMsg = "<message type='2630' MSID='27' formId='FORM_DISPATCH'>" +
            "  <che CHID='721' action='C'>" +
            "    <container EQID='TEST0000001'>" +
            "       <position PPOS='" + inFwdContainerPos + "' JPOS='FWD'/>" +
            "    </container>" +
            "    <container EQID='TEST0000002' >" +
            "       <position PPOS='" + inAftContainerPos + "' JPOS='AFT'/>" +
            "    </container>" +
            "  </che>" +
            "</message>";
    // An unsuitable yard pair keeps the CHE on the dispatch form. Both containers must then still
    // be in their starting slots, which the checks below confirm.
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
    if(inCheckForAdjacentPositions){
      // The adjacency message names fixed positions, so this branch only holds when the caller
      // passes MC10817.1 and MC10918.2.
      assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'FWD container TEST0000001 yard position MC10817.1 and AFT container TEST0000002 yard position MC10918.2 are not fit for twin lift')]", inContext);
    }
    else{
      assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'Invalid yard position')]", inContext);
    }

    //FWD: 05082
    Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
    assertNotNull(fwdContainer);
    assertEquals("05082", fwdContainer.getContainerPosition().getLocSlot());

    //AFT: 05083
    Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
    assertNotNull(aftContainer);
    assertEquals("05083", aftContainer.getContainerPosition().getLocSlot());
  }


}
