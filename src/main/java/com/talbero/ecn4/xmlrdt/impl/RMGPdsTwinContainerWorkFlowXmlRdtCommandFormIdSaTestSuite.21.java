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
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import junit.framework.TestCase;
import org.custommonkey.xmlunit.XMLAssert;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * Drives RMG twin-container work flows for CHE 721 through XML RDT messages and checks which form
 * each request returns. Each scenario builds its own cache through a CacheTemplate.
 */
@Test(groups={"xmlrdt"})
public class RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest{


    // Container used by the yard-move scenario. dispatchSingleContainerFromFormDischarge also
    // reads its slot after dispatch.
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");



    // Forward work instruction key. verifyBothcontainerAreDispatched reads this key as the forward
    // instruction, so the twin scenarios must register their forward instruction under it.
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
    // Aft work instruction key. verifyBothcontainerAreDispatched reads this key as the aft
    // instruction.
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);

    @Test
    public void testRmgPDSLiftTwoWorkInstructionForContainer() {
        // The anonymous subclass keeps its helpers private to this test. initAndExecute builds the
        // HPC configuration and calls execute with its bootstrap.
        CacheTemplate templateTwinCap = new CacheTemplate(TestConfiguration.HPC) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                // Every later lookup and update uses this context, so they all act on the same
                // cache.
                IEcn4Context context =  inBootstrap.getContext();
                //Prepare assets for drive test
                prepareChe(context, true, CheKind.RTG, "721");
                // The CHE is fetched again after prepareChe so the test fails early if 721 is
                // missing from the HPC data.
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                // A null here means the CHE was never in the data, not a failed update.
                TestCase.assertNotNull(liftChe);

                //Prepare domain objects for drive test

                prepareYardMoveWorkInstruction(context, "MC10517.1","MC10319.1", CONTAINER_NATURAL_KEY_1, WORK_INSTRUCTION_KEY_HOLDER_1);


                //Prepare trucks
                prepareTrucks(context, "720");

                // The lift is requested at the container's from-position, the slot it was moved to
                // in prepareYardMoveWorkInstruction.
                assertPdsLiftContainer(context, "MC10517.1");
            }

            // Plans a yard move from inFromPos to inToPos and then places the container at
            // inFromPos.
            private void prepareYardMoveWorkInstruction(IEcn4Context inContext, @NotNull String inFromPos, @NotNull String inToPos, @NotNull ContainerNaturalKey inContainerId, @NotNull IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder){
                // The move and its work instruction are created first, so the plan assertion that
                // follows has something to find.
                WorkFlowTestUtil.prepareMove(inContainerId,inFromPos,inWorkInstructionIKeyHolder, inToPos, inContext);
                // The container must be planned before its position is overwritten.
                assertContainerPlan(inContainerId, true, inContext);
                // The container is moved to the from-position last, so the yard location matches
                // the instruction's origin.
                DomainModelTestUtil.updateContainerPosition(inContainerId, inFromPos, inContext);
            }

            // Sends a lift (action L) at the given position with centre job position. It expects
            // the container-confirmation form back, not a dispatch form.
            private void assertPdsLiftContainer(IEcn4Context inContext, @NotNull String inPosition) throws Exception {
            	// The position value is concatenated into the XML unescaped, so it must not
            	// contain a single quote.
            	String inputMsg = "<message type='2630' MSID='8'>  <che CHID='721' action='L' SPOS='2'>       <position PPOS='" + inPosition+ "' JPOS='CTR'/>  </che></message>";
                // Only the returned formId is checked. The state of the work instruction after the
                // lift is not checked.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
            }

        };
        // Runs execute. Without this call none of the setup or assertions happen.
        templateTwinCap.initAndExecute();
    }

    // Prepare Che and Login

    private void prepareChe(@NotNull IEcn4Context inContext, boolean inIsTwinCap, @NotNull CheKind inCheKind, @NotNull String inCheId) {
        //Prepare Lift Che
        CheNaturalKey cheNaturalKey = CheNaturalKey.get(inCheId);
        // The CHE must already exist in the data. This method only updates it and never creates
        // it.
        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, inContext);
        assertNotNull(liftChe);
        // The twin-lift flag is set before login, so the CHE's capability is already in place when
        // it logs in.
        DomainModelTestUtil.update(liftChe, Collections.singletonMap(CheBizMetafield.TWIN_LIFT_CAPABLE, inIsTwinCap), inContext);
        // The kind is stored as the enum ordinal, widened to long, in a field named by string.
        // Reordering CheKind constants or renaming the field changes what this writes.
        Ecn4Util.setValue(liftChe,"_cheKind",(long) inCheKind.ordinal());
        // The operating mode uses the same ordinal encoding, so it depends on the order of the
        // CheOperatingMode constants.
        Ecn4Util.setValue(liftChe,"_cheOperatingMode",(long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
        // Login must come before the availability message, which is sent for the same CHE.
        loginEquipment(liftChe.getShortName(), inContext);

        // AVAL='A' after login with AVAL='L' leaves the CHE available with no pool assignment.
        becomeAvailableRMG(inContext, liftChe.getShortName());
    }

    private void becomeAvailableRMG(IEcn4Context inContext, String inCheId) {

    	// The CHE id is inserted into the XML unescaped. LOGN and the pool name are fixed test
    	// values.
    	String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='"+inCheId+"'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";

        // Only a non-null response is required. The form returned is not checked.
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
    	// Same envelope as the availability message, except for AVAL='L' and FORM_LOGIN.
    	String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='" + inEqid + "'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";

        // Only a non-null response is required, so a login rejection form would still pass.
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }


    //Prepare Scenario for RMG Twin Vessel Load Dispatch

    private void prepareTwoLoadMovesVesselLoad(IEcn4Context inContext, @NotNull String inFirstContainerPos, @NotNull String inSecondContainerPos, @NotNull String inFirstContainerToPos, @NotNull String inSecondContainerToPos, @NotNull ContainerNaturalKey inFistContainerId, @NotNull ContainerNaturalKey inSecondContainerId, @NotNull IKeyHolder<WorkInstruction> inFwdWorkInstructionId, @NotNull IKeyHolder<WorkInstruction> inAftWorkInstructionId) {
        //Prepare lift jobs for drive test

        DomainModelTestUtil.updateContainerPosition(inFistContainerId, inFirstContainerPos, inContext);
        // The plan is checked after each container is placed, so a failure names the container
        // that is not planned.
        assertContainerPlan(inFistContainerId, true, inContext);
        DomainModelTestUtil.updateContainerPosition(inSecondContainerId, inSecondContainerPos, inContext);
        assertContainerPlan(inSecondContainerId, true, inContext);

        // The forward instruction and its to-position are passed before the aft one. The verifier
        // expects job[1] to be FWD and job[2] to be AFT.
        WorkFlowTestUtil.prepareTwinWorkInstructions(inFwdWorkInstructionId,inFirstContainerToPos,inAftWorkInstructionId,inSecondContainerToPos, inContext);

        WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inFwdWorkInstructionId.getKey(), inContext);
        assertNotNull(fwdWorkInstruction);
        // Both instructions of a pair carry TWIN_INTENDED_PUT. Setting only one would not describe
        // a twin put.
        DomainModelTestUtil.update(fwdWorkInstruction, Collections.singletonMap(WorkInstructionBizMetafield.TWIN_INTENDED_PUT, true), inContext);


        //Mark aft work instruction as twin intended put
        WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inAftWorkInstructionId.getKey(), inContext);
        assertNotNull(aftWorkInstruction);
        DomainModelTestUtil.update(aftWorkInstruction, Collections.singletonMap(WorkInstructionBizMetafield.TWIN_INTENDED_PUT, true), inContext);
        //prioritize vessel Work Instruction
        WorkFlowTestUtil.setPrioritizationValue(inFwdWorkInstructionId, 'D', inContext);
        // Both instructions get the same prioritization value 'D', so neither is ranked ahead of
        // the other.
        WorkFlowTestUtil.setPrioritizationValue(inAftWorkInstructionId, 'D', inContext);

        // A single map is shared by both updates, so the pair always gets identical location type,
        // move kind and location id.
        Map<MetafieldId, Object> map = new HashMap<>();
        map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
        // LOAD with location type 'V' and TESTVSL makes the pair vessel loads.
        map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
        map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
        DomainModelTestUtil.update(inFwdWorkInstructionId, map, inContext);
        DomainModelTestUtil.update(inAftWorkInstructionId, map, inContext);
    }

    //Prepare Scenario for RMG Twin Rail Load Dispatch

    private void prepareTwoLoadMovesRailLoad(IEcn4Context inContext, @NotNull String inFirstContainerPos, @NotNull String inSecondContainerPos, @NotNull String inFirstContainerToPos, @NotNull String inSecondContainerToPos, @NotNull ContainerNaturalKey inFistContainerId, @NotNull ContainerNaturalKey inSecondContainerId, @NotNull IKeyHolder<WorkInstruction> inFwdWorkInstructionId, @NotNull IKeyHolder<WorkInstruction> inAftWorkInstructionId) {
        //Prepare lift jobs for drive test

        DomainModelTestUtil.updateContainerPosition(inFistContainerId, inFirstContainerPos, inContext);
        assertContainerPlan(inFistContainerId, true, inContext);
        DomainModelTestUtil.updateContainerPosition(inSecondContainerId, inSecondContainerPos, inContext);
        assertContainerPlan(inSecondContainerId, true, inContext);
        WorkFlowTestUtil.prepareTwinWorkInstructions(inFwdWorkInstructionId,inFirstContainerToPos,inAftWorkInstructionId,inSecondContainerToPos, inContext);
        //Mark fwd work instruction as twin intended put
        WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inFwdWorkInstructionId.getKey(), inContext);
        assertNotNull(fwdWorkInstruction);
        DomainModelTestUtil.update(fwdWorkInstruction, Collections.singletonMap(WorkInstructionBizMetafield.TWIN_INTENDED_PUT, true), inContext);

        //Mark aft work instruction as twin intended put
        WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inAftWorkInstructionId.getKey(), inContext);
        assertNotNull(aftWorkInstruction);
        DomainModelTestUtil.update(aftWorkInstruction, Collections.singletonMap(WorkInstructionBizMetafield.TWIN_INTENDED_PUT, true), inContext);
        //prioritize rail Work Instruction
        WorkFlowTestUtil.setPrioritizationValue(inFwdWorkInstructionId, 'D', inContext);
        WorkFlowTestUtil.setPrioritizationValue(inAftWorkInstructionId, 'D', inContext);

        Map<MetafieldId, Object> map = new HashMap<>();
        // Same as the vessel setup, but with location type 'R', move kind RLOD and location KGM01,
        // which makes the pair rail loads.
        map.put(WorkInstructionBizMetafield.LOC_TYPE, 'R');
        map.put(WorkInstructionBizMetafield.MOVE_KIND, "RLOD");
        map.put(WorkInstructionBizMetafield.LOC_ID, "KGM01");
        DomainModelTestUtil.update(inFwdWorkInstructionId, map, inContext);
        DomainModelTestUtil.update(inAftWorkInstructionId, map, inContext);
    }

    //Prepare scenario for Swap case
    private void prepareSingleLoadMovesVesselLoadForSwapCase(IEcn4Context inContext, @NotNull String inContainerPos, @NotNull ContainerNaturalKey inContainerId, @NotNull String inContainerToPos, @NotNull IKeyHolder<WorkInstruction> inWorkInstructionId) {
        //Prepare lift job for drive test

        DomainModelTestUtil.updateContainerPosition(inContainerId, inContainerPos, inContext);
        assertContainerPlan(inContainerId, true, inContext);
        // Only one instruction is created. The swap case relies on there being no twin partner.
        WorkFlowTestUtil.prepareSingleWorkInstruction(inWorkInstructionId,inContainerToPos,inContext);
        WorkFlowTestUtil.setPrioritizationValue(inWorkInstructionId, 'D', inContext);
        //Make it a vessel load Work Instruction
        Map<MetafieldId, Object> map = new HashMap<>();
        map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
        map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
        map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
        DomainModelTestUtil.update(inWorkInstructionId, map, inContext);
    }


  //Request job list

    private void joblistRMG(@NotNull String inCheID, @NotNull IEcn4Context inContext)  throws Exception {
    	
    	// Requests the job list from the idle form. The CHE id is inserted unescaped.
    	String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='" + inCheID + "'>" +
                "    <joblist/>" +
                "  </che>" +
                "</message>";
    	assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
    	 // The ping is fixed to CHID 721 whatever inCheID is passed in.
    	 assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>" , "//displayMsg[contains(.,'No Error')]", inContext);
    }


    private void verifyBothcontainerAreDispatched(IEcn4Context inContext, String inSelContainer)
            throws Exception {
    	String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='721' action='A'>" +
                "    <container EQID='" + inSelContainer + "'/>" +
                "  </che>" +
                "</message>";

        // Selecting one container from the job list must lead straight to the dispatch form.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>" , "//displayMsg[contains(.,'No Error')]", inContext);

        // The CHE is looked up only to confirm it still exists after dispatch.
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
        assertNotNull(che);

        //Verify both work instructions are still in planned state
        WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
        assertNotNull(fwdWorkInstruction);
        WorkExecution fwdWiWorkExecution = fwdWorkInstruction.getWorkExecution();
        WorkExecutionMoveStage fwdWiMoveStage = fwdWiWorkExecution.getMoveStageEnum();
        // A Java assert statement is checked only when the JVM runs with assertions enabled.
        // Without that, this stage check does nothing.
        assert (WorkExecutionMoveStage.PLANNED.equals(fwdWiMoveStage));

        WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
        assertNotNull(aftWorkInstruction);
        WorkExecution aftWiWorkExecution = aftWorkInstruction.getWorkExecution();
        WorkExecutionMoveStage aftWiMoveStage = aftWiWorkExecution.getMoveStageEnum();
        // The aft instruction must also still be PLANNED. Dispatching a container does not advance
        // its move stage.
        assert (WorkExecutionMoveStage.PLANNED.equals(aftWiMoveStage));

        //Verify both work instruction are updated and available in Che WI grid
        verifyFwdAftDispatched("TEST0000001", "TEST0000002", inContext);
    }

    // Checks that the CHE's work list holds exactly two jobs in forward then aft order.
    private void verifyFwdAftDispatched(@NotNull String inEqidFwd, String inEqidAft, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
        //ClientPingMessage
    	assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>" , "//work[@count='2']", inContext);
        // XPath positions start at 1, so job[1] is the first job in the list.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>" , "/message/che/work/job[1]/container[@EQID='" + inEqidFwd +"']", inContext);
        // Each attribute is checked with a separate ping, so EQID and JPOS are matched only at job
        // level, not against the same container element.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>" , "/message/che/work/job[1]/container[@JPOS='FWD']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>" , "/message/che/work/job[2]/container[@EQID='" + inEqidAft + "']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>" , "/message/che/work/job[2]/container[@JPOS='AFT']", inContext);
    }

    //Verify Single container is dispatched successfully when one container is selected from the job list

    private void verifySinglecontainerIsDispatched(IEcn4Context inContext, String inSelContainer)
            throws Exception {
    	String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='721' action='A'>" +
                "    <container EQID='" + inSelContainer + "'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>" , "//displayMsg[contains(.,'No Error')]", inContext);
        // The dispatched container is checked by EQID anywhere under work/job, with no ordering.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>" , "/message/che/work/job/container[@EQID='" + inSelContainer + "']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "/message/che/work[@count='1']", inContext);
    }

    //Verify Single container is dispatched from FORM_DISPATCH and it's update in WI Grid

    private void dispatchSingleContainerFromFormDischarge(@NotNull IEcn4Context inContext, @NotNull String inContainer, @NotNull String inContainerPosition)
            throws Exception {
    	// Dispatch is requested from FORM_DISPATCH itself, not from the job list.
    	String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                "  <che CHID='721' action='A'>" +
                "    <container EQID='" + inContainer + "'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>" , "//displayMsg[contains(.,'No Error')]", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>" , "/message/che/work/job/container[@EQID='" + inContainer + "']", inContext);
        // The work count must stay at 1. A second job would mean a partner was added.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>" , "/message/che/work[@count='1']", inContext);

        //After dispatching, the container slot should match the expected position

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
        assertNotNull(container);

        // Only the slot part of the position is compared with the expected value.
        assertEquals(inContainerPosition, container.getContainerPosition().getLocSlot());
    }

    //Verify Single Container is dispatched successfully when single vessel load move added in queue
    private void verifyOnlyOnecontainerIsDispatched(IEcn4Context inContext, String inSelContainer)
            throws Exception {
    	String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='721' action='A'>" +
                "    <container EQID='" + inSelContainer + "'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>" , "//displayMsg[contains(.,'No Error')]", inContext);
        assertMessageRequestResponseXPath(inputMsg, "/message/che/work/job/container[@EQID='" + inSelContainer + "']", inContext);

        // processRequest sends the same selection again, and the count is taken from that
        // response.
        XmlTree outputMessage = processRequest(inputMsg, inContext);
        // Exactly one container element must appear. This separates the single-load case from a
        // twin dispatch.
        XMLAssert.assertXpathValuesEqual("1", "count(/message/che/work/job/container)", outputMessage.getTreeString());
        assertMessageRequestResponseXPath(inputMsg, "/message/che/work[@count='1']", inContext);
    }

    //Submit a container from the idle form and verify both containers of the che are dispatched
    private void submitionFromIdeaFormAndDispatchedBothContainers(@NotNull String inCheId, @NotNull String inContainerID, IEcn4Context inContext) throws SAXException, IOException, XpathException {
    	
    	String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='" + inCheId + "' action='A'>" +
                "    <container EQID='" + inContainerID + "'/>" +
                "  </che>" +
                "</message>";
         // A submit from the idle form must also land on the dispatch form.
         assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
        
        String clientPingMsg = "";
        String fwdContainerId = "";
        String aftContainerId = "";

        // Each CHE id has its own fixed ping message and expected pair of forward and aft
        // containers. The ids and containers here must match the scenario's setup.
        switch (inCheId) {
            case "721":
                clientPingMsg ="<message type='2609'  MSID='8'>  <che CHID='721'/></message>";
                fwdContainerId = "TEST0000001";
                aftContainerId = "TEST0000002";
                break;
            case "723":
            	clientPingMsg ="<message type='2609'  MSID='8'>  <che CHID='723'/></message>";
                fwdContainerId = "TEST0000003";
                aftContainerId = "TEST0000004";
                break;
            default:
                break;
        }

        // The CHE is pinged after the dispatch to confirm no error is shown.
        assertMessageRequestResponseXPath(clientPingMsg, "//displayMsg[contains(.,'No Error')]", inContext);
        //Verify both containers are in the che work list
        assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work/job/container[@EQID='" + fwdContainerId + "']", inContext);
        // Both containers must be present, but their job order is not checked here.
        assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work/job/container[@EQID='" + aftContainerId + "']", inContext);
    }
}
