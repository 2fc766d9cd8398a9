package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.api.LocOrientation;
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
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * TestNG suite driving a rail crane through the XML RDT message flow; each test runs inside its
 * own CacheTemplate, so state set in one test does not carry into the other.
 */
@Test(groups = {"xmlrdt"})
public class RailCranePDSWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
	// Both tests read and update the work instruction through this holder, so the key must match a
	// work instruction present in the cache the template builds.
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

	/**
	 * Verifies that the door direction of containers lifted by the PDS and dropped to wheeled slots
	 * is derived correctly.
	 */
	@Test
	public void testRailPDSDischargeDoorDirection() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				createRailCar(context);
				prepareRMGs(context);
				// Setup must finish before any message is sent: the rail car, the RMGs, the two
				// discharge jobs and the geodetic points are all read by the first job list
				// request.
				prepareDataDischarge40Top20BottomeData(context);
				prepareGeodeticDataWithCartesianPoints(context);

				// The second container is dispatched only after the first is dropped, so the crane
				// is back to IDLE when the job list is requested again.
				assertJobListDispatch1(context);
				assertPDSLiftContainer1(context);
				assertPDSDrop1ToWheeledSlot(context);

				assertJobListDispatch2(context);
				assertPDSLiftContainer2(context);
				assertPDSDrop2ToWheeledSlot(context);
			}

			private void assertJobListDispatch1(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>"+
						"  <che CHID='720'>"+
						"    <joblist fromEQID='TEST0000001' size='1'/>"+
						"  </che>"+
						"</message>";

				assertMessageRequestResponseXPath(inputMsg,"/message[@formId='FORM_JOB_LIST']",inContext);

				// A totalCnt of 2 means both discharge jobs are listed, even though the request
				// above asked for size 1 starting from the first container.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>","//joblist[@totalCnt='2']",inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				// Before accepting a job the crane must be IDLE and WORKING; later steps assume it
				// starts from this state.
				TestCase.assertEquals(JobStepStatus.IDLE,ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING,ecState.getCheStatusEnum());

				String inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>"+
						"  <che CHID='720' action='A'>"+
						"    <container EQID='TEST0000001'/>"+
						"  </che>"+
						"</message>" ;

				assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_DISPATCH']",inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>","//work[@count='1']",inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>","//container[@EQID='TEST0000001']",inContext);
			}

			private void assertPDSLiftContainer1(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>"+
						"  <che CHID='720' action='L'>"+
						"    <position PPOS='' JPOS='CTR' DOOR='Fwd' >"+
						"      <geodeticData  Latitude='100.0' Longitude='101.0' Height='730' Heading='240.0'/>"+
						"    </position>"+
						"  </che>"+
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']",inContext);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);

				assertDoorDirection(container, LocOrientation.FWD);
			}

			private void assertPDSDrop1ToWheeledSlot(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>"+
						"  <che CHID='720' action='D'>"+
						"    <position PPOS='' JPOS='CTR' >"+
						"      <geodeticData  Latitude='120.0' Longitude='121.0' Height='440' Heading='240.0'/>"+
						"    </position>"+
						"  </che>"+
						"</message>";

				// Only a non-null reply is checked here, not its form, so this step verifies the
				// door direction alone and not the next screen.
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);

				//Verify door direction
				assertDoorDirection(container, LocOrientation.FWD);
			}

			private void assertJobListDispatch2(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>"+
						"  <che CHID='720'>"+
						"    <joblist fromEQID='TEST0000002' size='1'/>"+
						"  </che>"+
						"</message>";

				assertMessageRequestResponseXPath(inputMsg,"/message[@formId='FORM_JOB_LIST']",inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
						"//joblist[@totalCnt='2']",inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				TestCase.assertEquals(JobStepStatus.IDLE,ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING,ecState.getCheStatusEnum());

				String inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>"+
						"  <che CHID='720' action='A'>"+
						"    <container EQID='TEST0000002'/>"+
						"  </che>"+
						"</message>";

				assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_DISPATCH']",inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
						"//work[@count='1']",inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
						"//container[@EQID='TEST0000002']",inContext);
			}


			private void assertPDSLiftContainer2(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>"+
						"  <che CHID='720' action='L'>"+
						"    <position PPOS='' JPOS='CTR' DOOR='South' >"+
						"      <geodeticData  Latitude='100.0' Longitude='101.0' Height='440' Heading='240.0'/>"+
						"    </position>"+
						"  </che>"+
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']",inContext);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
				TestCase.assertNotNull(container);

				assertDoorDirection(container, LocOrientation.SOUTH);
			}


			private void assertPDSDrop2ToWheeledSlot(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>"+
						"  <che CHID='720' action='D'>"+
						"    <position PPOS='' JPOS='CTR' DOOR='xxxx' >"+
						"      <geodeticData  Latitude='120.1' Longitude='121.1' Height='440' Heading='240.0'/>"+
						"    </position>"+
						"  </che>"+
						"</message>";

				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
				TestCase.assertNotNull(container);

				//Verify door direction
				assertDoorDirection(container, LocOrientation.SOUTH);
			}
		};
		// initAndExecute builds the cache and then calls execute above; nothing runs until this
		// line.
		template.initAndExecute();
	}

	@Test
	public void testRailDischargeAndPDSDropBacktoRail() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				createRailCar(context);
				prepareRMGs(context);
				prepareRailDischarge(context);
				assertDispatch1(context);
				assertPDSLiftContainer1(context);
				assertPDSDropBackToRailSlot(context);
			}

			private void assertDispatch1(IEcn4Context inContext) throws Exception {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

				//pull the container
				String inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
			}

			private void prepareRailDischarge(IEcn4Context inContext) {

				// Sets the RL_LOAD shared parameter to 1 for this test only, before any job is
				// dispatched.
				DomainObjectHandlerTestUtil.setSharedParameterValue(inContext,
						"ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");

				// The block types and the transfer zone link between AF and AG must be in place
				// before the work instruction is prepared on block AG.
				WorkFlowTestUtil.setYardBlockType("AF", 8, inContext);
				WorkFlowTestUtil.setYardBlockType("AG", 3, inContext);
				setTransferZoneAssociation("AF", "AG", inContext);

				Map<MetafieldId, Object> map = new HashMap<>();
				map.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
				map.put(ContainerPositionBizMetafield.LOC_SLOT, "MYCAR1.AB2");
				// The move kind is first set to RLOD and later changed to RDSC after
				// prepareSingleWorkInstruction, so the RDSC value is the one left in place when
				// the messages run.
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);

				Container cntr1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(cntr1);
				// place the container on the rail car slot
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, map, inContext);
				ContainerPosition cntrPos = cntr1.getPosition();
				TestCase.assertNotNull(cntrPos);
				String locSlot3 = cntrPos.getLocSlot();
				TestCase.assertEquals("MYCAR1.AB2", locSlot3);

				// The work instruction points at yard slot 330A04.A, but the container is later
				// set down on rail slot MYCAR1.AB1 instead, which is the case this test checks.
				WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder1, "330A04.A", inContext);

				WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(wi);

				// Sets the work instruction location type to 'R' to match the rail position given
				// to the container above.
				DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), inContext);

				DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
				String locSlot1 = wi.getLocSlot();
				TestCase.assertEquals("330A04.A", locSlot1);


			}

			private void assertPDSLiftContainer1(IEcn4Context inContext) throws Exception {
				// No formId is given, and the lift location comes from PPOS rather than geodetic
				// data.
				String inputMsg = "<message type='2630'  MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='MYCAR1.AB2' JPOS='CTR'>" +
						"    </position>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
			}


			private void assertPDSDropBackToRailSlot(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630'  MSID='8'>" +
						"  <che CHID='720' action='Set'>" +
						"    <position   PPOS='MYCAR1.AB1' JPOS='CTR' />" +
						"  </che>" +
						"</message>";

				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
				// The container must stay on the rail ('R') in the slot given by the drop message,
				// not in the yard slot of the work instruction.
				ContainerPosition cntrPos = container.getContainerPosition();
				char locType = cntrPos.getLocType();
				TestCase.assertEquals('R', locType);

				TestCase.assertEquals("MYCAR1.AB1", cntrPos.getLocSlot());
			}

		};
		template.initAndExecute();
	}


}
