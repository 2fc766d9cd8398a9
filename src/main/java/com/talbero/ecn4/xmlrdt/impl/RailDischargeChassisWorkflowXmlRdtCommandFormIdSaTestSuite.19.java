package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.EcEventMessageProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcEvent;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.util.EcEventDomainModelListener;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.xpscache.CheECStateBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.util.BentoMessageAssert;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class RailDischargeChassisWorkflowXmlRdtCommandFormIdSaTestSuite
                               extends AbstractXmlRdtCommandFormIdTest {

	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	
	private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
	
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

    // .........................
    // Test cases -- begin
    // .........................
	
	@Test
	public void testRailDischargeBentoToSpecifiedUnattachedChassis() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepareMoves(context);
				assertBentoRailDischargeMarryChassis(context);
				assertPlaceContainerOnUnattachedChassis(context);
			}

			private void assertBentoRailDischargeMarryChassis(final IEcn4Context inContext) {
				Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
				TestCase.assertNotNull(containerBefore);
			    TestCase.assertEquals("", containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));
				BentoNode requestNode = new BentoNode("EcEvent");
                requestNode.addString("eventType", "railDischarge");
                requestNode.addInstant("eventTime", new Date());
                requestNode.addString("eventChe", "K31");
                BentoNode subjectsNode = new BentoNode("eventSubjects");
                BentoNode subjectNode = new BentoNode("eventSubject");
                subjectNode.addString("eventEquipment", "TEST0000001");
                subjectNode.addString("eventLocId", "Y");
                subjectNode.addString("eventLocSlot", "303A06.A");
                subjectNode.addString("eventChassis", "TEST0000003");
                subjectsNode.addChildNode(subjectNode);
                requestNode.addChildNode(subjectsNode);
                IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
                BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(
                    requestNode, 20010)).getMessage();
                TestCase.assertEquals("response", responseNode.getName());
                BentoMessageAssert.assertSuccessResponse(responseNode);

                boolean chassisSet = Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
					public boolean eventOccured() {
						Container containerAfter = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
						if(containerAfter == null)
							return false;
                        String chassisID = (String) containerAfter.getValue(ContainerArgoBizMetafield.CHASSIS);
                        return "TEST0000003".equals(chassisID);
					}
                }, 100L, 1000L);

                TestCase.assertTrue("Chassis ID set", chassisSet);
			}
			
			private void prepareMoves(final IEcn4Context inContext) {
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A14.A", inContext);
				WorkQueue wq = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin".trim()), inContext);
				TestCase.assertNotNull(wq);

				WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class
				    , _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(wi);
				
				Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container1);
				
				ContainerPosition pos = container1.getContainerPosition();
				TestCase.assertNotNull(pos);
				DomainModelTestUtil.update(pos, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'R'), inContext);
				DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
				prepareChassis(_containerNaturalKey3.toString(), inContext);
				
				Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
				TestCase.assertNotNull(chassis);
				
				for(ContainerNaturalKey key : Arrays.asList(_containerNaturalKey1, _containerNaturalKey3)){
					DomainModelTestUtil.update(key, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
				}
			}
			
			private void prepareChassis(@NotNull String inEquipmentID, final IEcn4Context inContext){
				Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
				TestCase.assertNotNull(chassis);
				DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
				DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
				TestCase.assertTrue(chassis.isChassis());
			}
			private void assertPlaceContainerOnUnattachedChassis(final IEcn4Context inContext) throws Exception {
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
				TestCase.assertNotNull(container);
				TestCase.assertEquals(_containerNaturalKey3.toString(), container.getValue(ContainerArgoBizMetafield.CHASSIS));
			}
		};
		template.initAndExecute();
	}
	
	@Test
	public void testRailDischargeToSpecifiedUnattachedChassis() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

            	EcEventDomainModelListener listener = WorkFlowTestUtil.createEcEventDomainModelListener(null, context);
            	listener.attach();
            	
            	Che che720 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
            	TestCase.assertNotNull(che720);
            	CheECState euState = che720.getCheECState();
                DomainModelTestUtil.update(euState, Collections.singletonMap(
                    CheECStateBizMetafield.LAST_POSITION, "203A"), context);
            	prepareMoves(context);
            	prepareRMGs(context);
            	rmgJoblist(context, "720");
            	pickLiftJobOnRmgChe720("TEST0000001", context);
            	assertPlaceContainerOnUnattachedChassis(context);
            	
            	boolean eventsSet = Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
					public boolean eventOccured() {
                    	ArrayList<EcEvent> events = listener.getEcEvents();
                        return events.size() == 4;
                    }
                }, 100L, 1000L);
            	
            	TestCase.assertTrue("EcEventsSize", eventsSet);	
            	
            	listener.detach();
                ArrayList<EcEvent> events = listener.getEcEvents();
                
                EcEvent logOn = events.get(0);
                TestCase.assertEquals("720", logOn.getCheName());
                TestCase.assertEquals("LGON", logOn.getTypeDescription());
                
                EcEvent availEvent = events.get(1);
                TestCase.assertEquals("720", availEvent.getCheName());
                TestCase.assertEquals("AVAL", availEvent.getTypeDescription());
                
                EcEvent dispatchEvent = events.get(2);
                TestCase.assertEquals("720", dispatchEvent.getCheName());
                TestCase.assertEquals("DSPT", dispatchEvent.getTypeDescription());
                TestCase.assertEquals("203A", dispatchEvent.getLocSlot());
                TestCase.assertEquals("331A04.A", dispatchEvent.getUnladenLocSlot());

                EcEvent completeEvent = events.get(3);
                TestCase.assertEquals("720", completeEvent.getCheName());
                TestCase.assertEquals("CMPL", completeEvent.getTypeDescription());
                TestCase.assertEquals("331A15.A", completeEvent.getLocSlot());
                TestCase.assertEquals("331A04.A", completeEvent.getLadenLocSlot());
			}
            
            private void prepareRMGs(IEcn4Context inContext) throws Exception {
            	String[] eqids = {"720"};
            	for (String eqid : eqids) {
                    Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(liftChe);
                    Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                    Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                    Ecn4Util.setValue(liftChe, "_powRef", null);
                    Ecn4Util.setValue(liftChe, "_pow", 0L);
                    loginRMG(inContext, liftChe.getShortName());
                    becomeAvailableRMG(inContext, liftChe.getShortName());
				}
            };
            
			private void loginRMG(final IEcn4Context inContext, final String inCheId) {
				 loginEquipment(inCheId, inContext);
			}
			
			private void becomeAvailableRMG(final IEcn4Context inContext, final String inCheId) {
		    	String inputMsg = 
		                "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
		                "  <che CHID='" + inCheId + "'>" +
		                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
		                "      <pool name='UNASSIGNED'/>" +
		                "    </user>" +
		                "  </che>" +
		                "</message>";
		
		        Document outputMessage = sendRequest(inputMsg, inContext);
		        TestCase.assertNotNull(outputMessage);
		    }
			
		    private void pickLiftJobOnRmgChe720(String inContainerID, IEcn4Context inContext) throws Exception {
		    	String inputMsg = 
		                "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
		                "  <che CHID='720' action='A'>" +
		                "    <container EQID='" + inContainerID + "'/>" +
		                "  </che>" +
		                "</message>";
		
		        Document outputMessage = sendRequest(inputMsg, inContext);
		
		        TestCase.assertNotNull(outputMessage);
		    }
		    
		    private void rmgJoblist(IEcn4Context inContext, String inCheID) throws Exception {
		        String inputMsg =
		                "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
		                "  <che CHID='" + inCheID + "'>" +
		                "    <joblist/>" +
		                "  </che>" +
		                "</message>";
			
		        Document outputMessage = sendRequest(inputMsg, inContext);
		        TestCase.assertNotNull(outputMessage);
		    }
			
			private void prepareMoves(final IEcn4Context inContext) {
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A14.A", inContext);
				WorkQueue wq = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin".trim()), inContext);
				TestCase.assertNotNull(wq);

				WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class
						, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(wi);
				
				DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'Y'), inContext);

				DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
				prepareChassis(_containerNaturalKey3.toString(), inContext);
				
				Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
				TestCase.assertNotNull(chassis);
				
				for(ContainerNaturalKey key : Arrays.asList(_containerNaturalKey1, _containerNaturalKey3)){
					DomainModelTestUtil.update(key, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
				}
			}
			
			private void prepareChassis(@NotNull String inEquipmentID, final IEcn4Context inContext){
				Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
				TestCase.assertNotNull(chassis);
				DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
				DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
				TestCase.assertTrue(chassis.isChassis());
			}
			
			private void assertPlaceContainerOnUnattachedChassis(final IEcn4Context inContext) throws Exception {
				Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
				TestCase.assertNotNull(containerBefore);
			    TestCase.assertEquals("", containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));
				String inputMsg = 
		                "<message type='2630' MSID='8'>" +
		                "  <che CHID='720' action='C'>" +
		                "    <container EQID='TEST0000001'>" +
		                "      <position PPOS='331A15.A' CHASSIS='TEST0000003' JPOS='FWD'  />" +
		                "    </container>" +
		                "  </che>" +
		                "</message>";
		
		        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				boolean chassisSet = Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
					public boolean eventOccured() {
						Container containerAfter = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
						if(containerAfter == null)
							return false;
                        String chassisID = (String) containerAfter.getValue(ContainerArgoBizMetafield.CHASSIS);
                        return _containerNaturalKey3.toString().equals(chassisID);
					}
                }, 100L, 1000L);

				TestCase.assertTrue("Chassis ID set", chassisSet);
			}
		};
		template.initAndExecute();
	}
    // .........................
    // Test cases -- end
    // .........................

}
