package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.datatypes.Point3D;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.apache.commons.collections.map.SingletonMap;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Test suite that drives the rail crane PDS workflow through XML RDT messages for CHE 720, which
 * is assumed to be one of the RMGs set up by prepareRMGs. Each test builds its own cache through a
 * CacheTemplate, so no state carries over from one test to the next.
 */
@Test(groups = {"xmlrdt"})
public class RailCranePDSWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    // Containers are looked up by natural key; container 1 is the one every test dispatches, lifts
    // and drops.
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");

    // Work instruction keys are fixed values that must match the work instructions the test data
    // loads; if the data changes, these keys have to change with it.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

    /**
     * Lifts container 1 from a rail car slot and drops it back to the same slot. Note: This use case covers LIFT_DROP scenario for Rail
     * PDS work flow
     */
    @Test
    public void testRailPDSLiftAndDropSameSlotPPOS() {
        // Everything must run inside execute(), because the context and cache exist only while the
        // template is executing.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                
                // The rail car and the RMGs have to exist before the data preparation runs, since
                // that step places containers on rail car slots such as MYCAR1.AT1.
                createRailCar(context);
                prepareRMGs(context);
                
                prepareDataDischarge40Top20BottomeData(context);
                prepareGeodeticDataWithCartesianPoints(context);
                
                // The steps run in this order because each form submission moves the CHE's job
                // step state: FORM_IDLE leads to FORM_JOB_LIST, then FORM_DISPATCH, then
                // FORM_DISPATCH_LIFTED.
                assertJobListDispatch1(context);
                assertPDSLiftContainer1(context);
                assertPDSDropContainer1ToSameSlot(context);
                
            }

            // Asks for the job list and then accepts container 1 with action 'A'. Afterwards it
            // checks that exactly one work item, for TEST0000001, is dispatched to the CHE.
            private void assertJobListDispatch1(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                // Type 2609 requests the CHE's current state without changing it. The job list
                // holds 2 entries even though only size 1 was requested from TEST0000001.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                        " <che CHID='720'/></message>",
                        "//joblist[@totalCnt='2']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

                CheECState ecState = che.getECState();
                // Before anything is accepted, the CHE has to be IDLE in its job step and WORKING
                // in status; otherwise the accept that follows would be rejected by a different
                // form.
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
                
                final String inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_DISPATCH']", inContext);
                
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                                " <che CHID='720'/></message>",
                        "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                                " <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);
                
            }
            
            // The lift names the slot as a PPOS slot string and sends no coordinates, which is
            // what makes this the PPOS variant of the PDS flow.
            private void assertPDSLiftContainer1(final IEcn4Context inContext) throws Exception {
                
                final String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
						  "  <che CHID='720' action='L'>" +
						  "    <position PPOS='MYCAR1.AT1' JPOS='CTR'/>" +
						  "  </che>" +
						  "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
            }

            // Dropping back to the lifted slot has to leave the container on the rail car (loc
            // type 'R') at MYCAR1.AT1.
            private void assertPDSDropContainer1ToSameSlot(final IEcn4Context inContext) throws Exception {
                
                final String inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
						  "  <che CHID='720' action='D'>" +
						  "    <position PPOS='MYCAR1.AT1' JPOS='CTR'/>" +
						  "  </che>" +
						  "</message>";
				// The response document is only checked for presence here; the real outcome is
				// verified against the container's stored position.
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
				                
				Container container =  DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                ContainerPosition cntrPos = container.getContainerPosition();
                char locType1 = cntrPos.getLocType();
                TestCase.assertEquals('R', locType1);
                String yardPos = cntrPos.getLocSlot();
                TestCase.assertEquals("MYCAR1.AT1", yardPos);
                // A drop by PPOS records the slot name only, so the PDS coordinates have to stay
                // null.
                Point3D yardPoint = cntrPos.getLocPdsCoordinates();
                TestCase.assertNull(yardPoint);
              
            }

        };
        template.initAndExecute();
    }
    
    
    /**
     * Lifts container 1 from a rail car slot and drops it to a different slot of the same car. Note: This use case covers LIFT_DROP scenario for Rail
     * PDS work flow
     */
    @Test
    public void testRailPDSLiftAndDropDifferentSlotPPOS() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                                
                createRailCar(context);
                prepareRMGs(context);
                
                // This test uses the bottom-slot data set, which places container 1 at MYCAR1.AB1;
                // the lift position below has to match that slot.
                prepareDataDischargeBottom20Data(context);
                
                assertJobListDispatch1(context);
                assertPDSLiftContainer1(context);
                assertPDSDropContainer1ToDifferentSlot(context);
            
            }

            private void assertJobListDispatch1(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                        " <che CHID='720'/></message>",
                        "//joblist[@totalCnt='2']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
                
                final String inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_DISPATCH']", inContext);
                
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                                " <che CHID='720'/></message>",
                        "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                                " <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);
                
            }
            
            private void assertPDSLiftContainer1(final IEcn4Context inContext) throws Exception {
                
                final String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
						  "  <che CHID='720' action='L'>" +
						  "    <position PPOS='MYCAR1.AB1' JPOS='CTR'/>" +
						  "  </che>" +
						  "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
            }

            // The drop goes to AB2, a slot other than the lifted AB1 on the same car, and the
            // container's slot has to follow the drop position rather than the lift position.
            private void assertPDSDropContainer1ToDifferentSlot(final IEcn4Context inContext) throws Exception {
                
                final String inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
						  "  <che CHID='720' action='D'>" +
						  "    <position PPOS='MYCAR1.AB2' JPOS='CTR'/>" +
						  "  </che>" +
						  "</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
				                
				Container container =  DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                ContainerPosition cntrPos = container.getContainerPosition();
                char locType1 = cntrPos.getLocType();
                TestCase.assertEquals('R', locType1);
                String yardPos = cntrPos.getLocSlot();
                TestCase.assertEquals("MYCAR1.AB2", yardPos);
                Point3D yardPoint = cntrPos.getLocPdsCoordinates();
                TestCase.assertNull(yardPoint);
              
            }

        };
        template.initAndExecute();
    }
    
    
    /**
     * Lifts a direct-handling container from a rail car whose work instruction carries a BAT number.
     */
    @Test
    public void testRailPDSLiftDirectHandlingWithBATNumber() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                                
                createRailCar(context);
                prepareRMGs(context);
                
                prepareDataDischargeBottom20Data(context);
                
                // In this test the job list is not requested through FORM_IDLE first; the 2609
                // query alone has to show both jobs.
                assertJobListDispatch(context);
                assertPDSLiftContainer(context);
                
            }

            private void assertJobListDispatch(final IEcn4Context inContext) throws Exception {
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                        " <che CHID='720'/></message>",
                        "//joblist[@totalCnt='2']", inContext);
                // The 'to' position is TIP, carrying TRNS 1773, which is the BAT number set on the
                // work instruction during data preparation. It has to stay the same through the
                // accept and the lift.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                        " <che CHID='720'/></message>",
                        "//position[@PPOS='TIP' and @TRNS='1773' and @type='to']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
                
                final String inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                                " <che CHID='720'/></message>",
                        "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                                " <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                        " <che CHID='720'/></message>",
                        "//position[@PPOS='TIP' and @TRNS='1773' and @type='to']", inContext);
                
            }
            
            // After the lift, the response has to move to FORM_DISPATCH_LIFTED while the TIP/1773
            // destination remains in the CHE's work.
            private void assertPDSLiftContainer(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
						  "  <che CHID='720' action='L'>" +
						  "    <position PPOS='MYCAR1.AB1' JPOS='CTR'/>" +
						  "  </che>" +
						  "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                        " <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                        " <che CHID='720'/></message>",
                        "//position[@PPOS='TIP' and @TRNS='1773' and @type='to']", inContext);
            }
            
            
            // This sets up one direct-handling rail discharge for container 1 from MYCAR1.AB1 to
            // TIP. It also takes container 3 out of its work instruction so that it does not
            // interfere.
            private void prepareDataDischargeBottom20Data(final IEcn4Context inContext) {
                // Turns on the RL_LOAD shared parameter with the value "1".
                DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");
                // Sets the block types of yard blocks AF and AG and links them as a transfer zone
                // pair before any containers or work instructions are changed.
                WorkFlowTestUtil.setYardBlockType("AF", 8, inContext);
                WorkFlowTestUtil.setYardBlockType("AG", 3, inContext);
                setTransferZoneAssociation("AF", "AG", inContext);
                
                // Clearing both the container gkey and the pkey on work instruction 3 leaves it
                // with no container attached; clearing only one of them could still link it to a
                // container.
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), inContext);
                
		        Container cntr3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
		        TestCase.assertNotNull(cntr3);
		        // Container 3 is moved to a yard slot so that only container 1 stays on the rail
		        // car.
		        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "330A08.A", inContext);
		        
		        
		        Container container =  DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                // The DIRECT_HANDLING flag has to be set before the work instruction below is
                // prepared with TIP as its destination.
                DomainModelTestUtil.update(_containerNaturalKey1, new SingletonMap(ContainerArgoBizMetafield.DIRECT_HANDLING, Boolean.TRUE), inContext);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "MYCAR1.AB1", inContext);
                
                WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder1, "TIP", inContext);				
                Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
                // Loc type 'R' together with move kind RDSC marks the move as a rail discharge.
                // The gate license and BAT number supply the TRNS value '1773' that the tests
                // expect under the TIP position.
                values.put(WorkInstructionBizMetafield.LOC_TYPE, 'R');
                values.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name());
                values.put(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS2");
                values.put(WorkInstructionBizMetafield.GATE_BAT_NUMBER, "1773");
                // EC_STATE_FETCH is set to 'D'.
                values.put(WorkInstructionBizMetafield.EC_STATE_FETCH, 'D');
                DomainModelTestUtil.update(_workInstructionKeyHolder1, values, inContext);
				WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(wi);
				// The work instruction's loc slot has to read "TIP" after the update, which shows
				// that the rail-specific values did not overwrite the slot set by
				// prepareSingleWorkInstruction.
				String locSlot1 = wi.getLocSlot();
				TestCase.assertEquals("TIP", locSlot1);
				  
            }
        };
        template.initAndExecute();
    }
}
