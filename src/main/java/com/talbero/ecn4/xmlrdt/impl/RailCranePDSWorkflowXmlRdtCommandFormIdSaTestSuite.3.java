package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.datatypes.Point3D;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;

import java.io.IOException;

import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * Rail crane PDS workflow tests that lift and drop containers using cartesian and geodetic
 * coordinates, and check the resulting container positions.
 */
@Test(groups = {"xmlrdt"})
public class RailCranePDSWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");

	// Loads a 20 ft container to the bottom and a 40 ft container to the top of one rail car,
	// using cartesian lift and drop coordinates. The steps must run in this order: each dispatch
	// needs the crane idle, and the second drop relies on the bottom slot being taken.
	public void testRailCartesianPDSLoad() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				// The rail car, cranes, load plan and position data must all exist before the
				// first job list request, or the job list would come back empty.
				createRailCar(context);
				prepareRMGs(context);
				prepareDataLoad20Bottom40Top(context);
				prepareGeodeticDataWithCartesianPoints(context);

				assertJobListDispatch1(context);
				assertPDSLiftContainer1(context);
				assertPDSDrop1ToRailCarBottom(context);

				assertJobListDispatch2(context);
				assertPDSLiftContainer2(context);
				assertPDSDrop2ToRailCarTop(context);
			}

			// The job list holds two jobs at this point, so totalCnt is 2; after container 1 is
			// done, assertJobListDispatch2 expects 1.
			private void assertJobListDispatch1(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				// Job list is available
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='TEST0000001' size='1'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				// Message type 2609 is only a query for the current CHE state; it is used here to
				// check the server's view after each step.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//joblist[@totalCnt='2']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				// The crane must be back in IDLE and WORKING before a job can be picked; a step
				// left in progress by an earlier test would fail here.
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

				// Select job
				String inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg1,
						"/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
			}

			private void assertPDSLiftContainer1(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				// Action 'L' reports the lift at a cartesian point. PPOS is left empty so the
				// location comes only from the coordinates, and the reply must move to
				// FORM_DISPATCH_LIFTED before a drop is accepted.
				String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='' JPOS='CTR'>" +
						"      <cartesianData XCoordinate='77.1' YCoordinate='88.1' Height='440.0'/>" +
						"    </position>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
			}

			private void assertPDSDrop1ToRailCarBottom(IEcn4Context inContext) {
				// Action 'D' reports the drop. Only a non-null reply is checked; the result is
				// judged from the container's stored position afterwards.
				String inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='' JPOS='CTR'>" +
						"      <cartesianData XCoordinate='11.1' YCoordinate='22.1' Height='440.0'/>" +
						"    </position>" +
						"  </che>" +
						"</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
				ContainerPosition cntrPos = container.getContainerPosition();
				// The slot is "car.slot"; AB1 is the bottom slot chosen for a 20 ft container
				// dropped at the lower height.
				String yardPos = cntrPos.getLocSlot();
				TestCase.assertEquals("MYCAR1.AB1", yardPos);
				char locType = cntrPos.getLocType();
				// 'R' marks a rail car location, not a yard position, even though the variable is
				// named yardPos.
				TestCase.assertEquals('R', locType);

				Point3D yardPoint = cntrPos.getLocPdsCoordinates();
				TestCase.assertNotNull(yardPoint);
				// The stored PDS point must equal the cartesian drop coordinates exactly, with no
				// conversion, so these are exact double comparisons with no tolerance.
				TestCase.assertEquals(Double.valueOf(11.1), Double.valueOf(yardPoint.getX()));
				TestCase.assertEquals(Double.valueOf(22.1), Double.valueOf(yardPoint.getY()));
				TestCase.assertEquals(Double.valueOf(440.0), Double.valueOf(yardPoint.getZ()));
			}

			private void assertJobListDispatch2(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				// Job list is available
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='TEST0000002' size='1'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				// Only the job for container 2 is left once container 1 has been placed.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//joblist[@totalCnt='1']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

				// Select job
				String inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000002'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg1,
						"/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000002']", inContext);
			}

			private void assertPDSLiftContainer2(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='' JPOS='CTR'>" +
						"      <cartesianData XCoordinate='77.8' YCoordinate='88.8' Height='440.0'/>" +
						"    </position>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
			}

			// The height decides the tier: a drop at Height 730.0 must land in the top slot AT1,
			// while the first container at 440.0 went to the bottom slot AB1.
			private void assertPDSDrop2ToRailCarTop(IEcn4Context inContext) {
				String inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='' JPOS='CTR'>" +
						"      <cartesianData XCoordinate='11.2' YCoordinate='22.2' Height='730.0'/>" +
						"    </position>" +
						"  </che>" +
						"</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
				TestCase.assertNotNull(container);
				ContainerPosition cntrPos = container.getContainerPosition();
				char locType = cntrPos.getLocType();
				TestCase.assertEquals('R', locType);
				String yardPos = cntrPos.getLocSlot();
				// Only the top slot is valid here because the bottom slot of the same car already
				// holds container 1 from the earlier drop.
				TestCase.assertEquals("MYCAR1.AT1", yardPos);

				Point3D yardPoint = cntrPos.getLocPdsCoordinates();
				TestCase.assertNotNull(yardPoint);
				TestCase.assertEquals(Double.valueOf(11.2), Double.valueOf(yardPoint.getX()));
				TestCase.assertEquals(Double.valueOf(22.2), Double.valueOf(yardPoint.getY()));
				TestCase.assertEquals(Double.valueOf(730.0), Double.valueOf(yardPoint.getZ()));
			}
		};
		// The anonymous template's execute runs only inside initAndExecute, which sets up the
		// cache for TestConfiguration.DEFAULT first.
		template.initAndExecute();
	}



	// Drops geodetic lift and drop coordinates onto a single 20 ft load and expects the container
	// to land in the second bottom slot, with its stored PDS point in cartesian form rather than
	// the geodetic values sent.
	@Test
	public void testRailPDSLoadToAlternateSlot() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				createRailCar(context);
				prepareRMGs(context);
				prepareDataLoadSingle20(context);
				prepareGeodeticDataWithCartesianPoints(context);

				assertJobListDispatch1(context);
				assertPDSLiftContainer1(context);
				assertPDSDrop1ToRailCarBottom(context);
			}

			// Only one 20 ft job is loaded in this test, so the job list must show totalCnt 1.
			private void assertJobListDispatch1(IEcn4Context inContext) throws Exception {
				// Job list is available
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='TEST0000001' size='1'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//joblist[@totalCnt='1']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

				// Select job
				String inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg1,
						"/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
			}

			private void assertPDSLiftContainer1(IEcn4Context inContext) throws Exception {
				// The lift is reported with geodetic data, including a heading, instead of
				// cartesian coordinates.
				String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='' JPOS='CTR'>" +
						"      <geodeticData  Latitude='120.0' Longitude='121.0' Height='440' Heading='240.0'/>" +
						"    </position>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
			}

			private void assertPDSDrop1ToRailCarBottom(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='' JPOS='CTR'>" +
						"      <geodeticData  Latitude='110.1' Longitude='111.1' Height='440' Heading='240.0'/>" +
						"    </position>" +
						"  </che>" +
						"</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
				ContainerPosition cntrPos = container.getContainerPosition();
				char locType = cntrPos.getLocType();
				TestCase.assertEquals('R', locType);
				String yardPos = cntrPos.getLocSlot();
				// The expected slot is AB2, not AB1 as in the cartesian test, even though both
				// drop to the bottom tier; this checks that the geodetic drop position decides the
				// slot on the rail car.
				TestCase.assertEquals("MYCAR1.AB2", yardPos);

				Point3D yardPoint = cntrPos.getLocPdsCoordinates();
				TestCase.assertNotNull(yardPoint);
				// The drop was sent as geodetic latitude 110.1 and longitude 111.1, yet X and Y
				// are 44.1 and 55.1, so the stored point comes from the cartesian points that
				// prepareGeodeticDataWithCartesianPoints set up, not from the raw message values.
				TestCase.assertEquals(Double.valueOf(44.1), Double.valueOf(yardPoint.getX()));
				TestCase.assertEquals(Double.valueOf(55.1), Double.valueOf(yardPoint.getY()));
				// The geodetic Height of 440 is sent without a decimal and must still come back as
				// 440.0 on Z.
				TestCase.assertEquals(Double.valueOf(440.0), Double.valueOf(yardPoint.getZ()));
			}
		};
		template.initAndExecute();
	}

}
