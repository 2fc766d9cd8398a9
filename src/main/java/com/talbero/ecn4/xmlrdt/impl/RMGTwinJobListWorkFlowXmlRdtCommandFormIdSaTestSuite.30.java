package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Dispatcher;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.xpscache.CheBizMetafield;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.custommonkey.xmlunit.XMLAssert;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = "xmlrdt")
public class RMGTwinJobListWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
	
	/**
	 * Both key holders point at fixed work instruction keys that the fixture data must contain;
	 * the helpers dispatch the first one to the first truck and the second one to the second
	 * truck.
	 */
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);
	
	/**
	 * Gives work instruction 1 to the first truck and, if a second ID is given, work instruction 2
	 * to the second. A null array or an empty one dispatches nothing, and IDs after the second are
	 * ignored.
	 */
	private void assigneWisToTruckTwoTrucks(final IEcn4Context inContext, final String... inTruckIds) throws Ecn4Exception {
        if (inTruckIds == null) {
            return;
        }

        Dispatcher dispatcher = new Dispatcher(inContext);

        if (inTruckIds.length >= 1) {
            String truckId1 = inTruckIds[0];
            CheNaturalKey cheNaturalKey = CheNaturalKey.get(truckId1);
            List<IKeyHolder<WorkInstruction>> dto = new ArrayList<IKeyHolder<WorkInstruction>>();
            dto.add(WORK_INSTRUCTION_KEY_HOLDER_1);
            // Each dispatch passes a new single-item list, so every truck is given exactly one
            // work instruction.
            dispatcher.dispatchWorkInstructions(cheNaturalKey, false, dto, null, Boolean.valueOf(false));
            
            if (inTruckIds.length > 1) {
            	String truckId2 = inTruckIds[1];
            	cheNaturalKey = CheNaturalKey.get(truckId2);
            	dto = new ArrayList<IKeyHolder<WorkInstruction>>();
                dto.add(WORK_INSTRUCTION_KEY_HOLDER_2);
            	dispatcher.dispatchWorkInstructions(cheNaturalKey, false, dto, null, Boolean.valueOf(false));
            }
        }
    }
	
	/**
	 * Prepares the CHE from CHE_721_NK as a lifting machine: it sets twin capability, kind and
	 * operating mode first, then logs it in and makes it available. Changing this order would log
	 * in a CHE whose settings are not yet in place.
	 */
	private void prepareChe(@NotNull IEcn4Context inContext, boolean inIsTwinCap, @NotNull CheKind inCheKind) {
        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, inContext);
        assertNotNull(liftChe);

        // Set CHE twin lift capability
        DomainModelTestUtil.update(liftChe, Collections.singletonMap(CheBizMetafield.TWIN_LIFT_CAPABLE, Boolean.valueOf(inIsTwinCap)), inContext);

        // Change CHE kind
        Ecn4Util.setValue(liftChe, "_cheKind", (long) inCheKind.ordinal());

        // Change operating mode
        Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());

        // login Equipment
        loginEquipment(liftChe.getShortName(), inContext);
        // The CHE has to be available before any job-list or dispatch request will give the form
        // the later assertions expect.
        becomeAvailableRMG(inContext, liftChe.getShortName());
    }

    /**
     * Asks for the job list from the idle form and expects the job-list form back, then checks
     * that a status request for 721 reports no error. The status request is always for 721,
     * whatever inCheID is.
     */
    private void joblistRMG(@NotNull String inCheID,@NotNull IEcn4Context inContext) throws Exception{
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
        "  <che CHID='" + inCheID + "'>" +
        "    <joblist/>" +
        "  </che>" +
        "</message>";
       assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
       
       inputMsg = "<message type='2609'  MSID='8'>" +
		"  <che CHID='721'/>" +
		"</message>";
		assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'No Error')]", inContext);
    }
    
    /**
     * The selected container is dispatched from the idle form, and the status response must list
     * both test containers, meaning twin dispatch pulled in the partner move.
     */
    private void submitionFromIdeaFormAndDispatchedBothContainers(@NotNull String inCheID, @NotNull String inContainerID, IEcn4Context inContext) throws SAXException, IOException, XpathException {
        String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
        "  <che CHID='" + inCheID +"' action='A'>" +
        "    <container EQID='" + inContainerID + "'/>" +
        "  </che>" +
        "</message>";
       assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
       
       inputMsg = "<message type='2609'  MSID='8'>" +
		"  <che CHID='721'/>" +
		"</message>";
		assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'No Error')]", inContext);
		// The status request has no container filter, so both containers must appear in the same
		// dispatched work list.
		assertMessageRequestResponseXPath(inputMsg, "/message/che/work/job/container[@EQID='TEST0000001']", inContext);
		assertMessageRequestResponseXPath(inputMsg, "/message/che/work/job/container[@EQID='TEST0000002']", inContext);
    }
    
    private void submitionFromIdeaFormAndDispatchedOnlyOneContainers(@NotNull String inCheID, @NotNull String inContainerID, IEcn4Context inContext) throws SAXException, IOException, XpathException {
        String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
        "  <che CHID='" + inCheID +"' action='A'>" +
        "    <container EQID='" + inContainerID + "'/>" +
        "  </che>" +
        "</message>";
       assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
       
       String statusMsg = "<message type='2609'  MSID='8'>" +
		"  <che CHID='721'/>" +
		"</message>";
		assertMessageRequestResponseXPath(statusMsg, "//displayMsg[contains(.,'No Error')]", inContext);
		assertMessageRequestResponseXPath(statusMsg, "/message/che/work/job/container[@EQID='" + inContainerID + "']", inContext);
		// Resends the form-idle request itself, not the status request, to count the containers in
		// the response.
		XmlTree out = processRequest(inputMsg ,inContext);
		// Exactly one container must be in the work list, proving the second move was not
		// dispatched with the one selected.
		XMLAssert.assertXpathValuesEqual("1", "count(/message/che/work/job/container)", out.getTreeString());
		assertMessageRequestResponseXPath(inputMsg, "/message/che/work[@count='1']", inContext);
    }
    
    private void becomeAvailableRMG(IEcn4Context inContext, String inCheId){
    	String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
        "  <che CHID='" + inCheId + "'>" +
        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
        "      <pool name='UNASSIGNED'/>" +
        "    </user>" +
        "  </che>" +
        "</message>";
       Document outputMessage = sendRequest(inputMsg, inContext);
       assertNotNull(outputMessage);
    }
    
    /**
     * Selects one container from the job list and expects the work list to hold only it, so its
     * count is 1.
     */
    private void verifySinglecontainerAreDispatched(IEcn4Context inContext, String inSelContainer) throws Exception{
		String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
         "  <che CHID='721' action='A'>" +
         "    <container EQID='" + inSelContainer + "'/>" +
         "  </che>" +
         "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
        
        String statusMsg = "<message type='2609'  MSID='8'>" +
 		"  <che CHID='721'/>" +
 		"</message>";
 		assertMessageRequestResponseXPath(statusMsg, "//displayMsg[contains(.,'No Error')]", inContext);
 		assertMessageRequestResponseXPath(statusMsg, "/message/che/work/job/container[@EQID='" + inSelContainer + "']", inContext);
		assertMessageRequestResponseXPath(inputMsg, "/message/che/work[@count='1']", inContext);
	}
	/**
	 * Selects one container from the job list and expects both test containers in the work,
	 * meaning the twin move was pulled in by the selection.
	 */
	private void verifyBothcontainerAreDispatched(IEcn4Context inContext, String inSelContainer) throws Exception {
		String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
	         "  <che CHID='721' action='A'>" +
	         "    <container EQID='" + inSelContainer + "'/>" +
	         "  </che>" +
	         "</message>";
	        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
	        
	        inputMsg = "<message type='2609'  MSID='8'>" +
	 		"  <che CHID='721'/>" +
	 		"</message>";
	 		assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'No Error')]", inContext);
	 		assertMessageRequestResponseXPath(inputMsg, "/message/che/work/job/container[@EQID='TEST0000001']", inContext);
	 		assertMessageRequestResponseXPath(inputMsg, "/message/che/work/job/container[@EQID='TEST0000002']", inContext);
		
	}
	
	private void verifyOnlyOnecontainerIsDispatched(IEcn4Context inContext, String inSelContainer) throws Exception {
		String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
	         "  <che CHID='721' action='A'>" +
	         "    <container EQID='" + inSelContainer + "'/>" +
	         "  </che>" +
	         "</message>";
	        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
	        
	        String statusMsg = "<message type='2609'  MSID='8'>" +
	 		"  <che CHID='721'/>" +
	 		"</message>";
	 		assertMessageRequestResponseXPath(statusMsg, "//displayMsg[contains(.,'No Error')]", inContext);
	 		// This XPath is checked against the dispatch request rather than the status request.
	 		assertMessageRequestResponseXPath(inputMsg, "/message/che/work/job/container[@EQID='" + inSelContainer + "']", inContext);
	 		XmlTree out = processRequest(inputMsg ,inContext);
			XMLAssert.assertXpathValuesEqual("1", "count(/message/che/work/job/container)", out.getTreeString());
			assertMessageRequestResponseXPath(inputMsg, "/message/che/work[@count='1']", inContext);
		
	}
	/**
	 * Cancelling from the dispatch form has to go back to the job list. A second cancel must then
	 * still show both containers in the job list, since cancelling does not remove the jobs.
	 */
	private void cancelOneJobOnRmgChe721(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
        "  <che CHID='721' action='X'/>" +
        "</message>";
		
       assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
       
       inputMsg = "<message type='2609'  MSID='8'>" +
 		"  <che CHID='721'/>" +
 		"</message>";
 		assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'No Error')]", inContext);
       
		inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
        "  <che CHID='721' action='X'/>" +
        "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message/che/joblist/job/container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "/message/che/joblist/job/container[@EQID='TEST0000002']", inContext);
    }
	
	/**
	 * Cancelling work that was started from the idle form goes back to the idle form, not to the
	 * job list.
	 */
	private void cancelOneJobOnRmgChe721IsSumbitedFromIdealForm(IEcn4Context inContext) throws SAXException, IOException, XpathException {
        final String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
        "  <che CHID='721' action='X'/>" +
        "</message>";
       assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
       assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
		"  <che CHID='721'/>" +
		"</message>", "//displayMsg[contains(.,'No Error')]", inContext);
    }

	/**
	 * These enums list the fixture layouts, selections, expected results and starting forms that
	 * the test cases combine.
	 */
	private enum TestConfig {
		TwoLoadMoves, 
		TwoLoadMovesOnly1DispToT1, 
		TwoLoadMovesDispDiffTrks,
		TwoLoadMovesBothDispToOneTT
	};
	private enum TestAction {
		SelectC1,
        SelectC2
		
	};
	private enum TestResult {
		BothDispatched, C1Dispatched, C2Dispatched
	};
	private enum TestForm {
		FORM_JOBLIST, FORM_IDLE
	};

}
