package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.model.api.LocOrientation;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * All test methods in this class belong to the "xmlrdt" TestNG group, so they run only when that
 * group is selected.
 */
@Test(groups = "xmlrdt")
public class RailCranePDSWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");

	/**
	 * Rail PDS. Container going from RMG to RailCar.
	 *		- Confirm Door direction when container lifted and dropped on rail
	 */
	public void testRailPDSLoadDoorDirection() {
		CacheTemplate dbTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				createRailCar(context);
				prepareRMGs(context);

				// The rail car and RMGs must exist before the load data is prepared, and the
				// geodetic points must exist before any lift or drop. The lift and drop messages
				// resolve positions from Latitude, Longitude and Height.
				prepareDataLoad20Bottom40Top(context);
				prepareGeodeticDataWithCartesianPoints(context);

				// The steps are order-dependent. Each lift expects the CHE to be in FORM_DISPATCH,
				// and each drop expects FORM_DISPATCH_LIFTED, so reordering them makes the form-id
				// assertions fail.
				assertJobListDispatch1(context);
				assertPDSLiftContainer1(context);//Lift 1 Container
				assertPDSDrop1ToRailCarBottom(context);

				// Container 2 can only be dispatched after container 1 has been dropped. The job
				// list then reports totalCnt 1 where it reported 2 before the first move.
				assertJobListDispatch2(context);
				assertPDSLiftContainer2(context);//Lift 1 Container

				assertPDSDrop2ToRailCarTop(context);
			}

			private void assertJobListDispatch1(final IEcn4Context inContext) throws Exception {
				String requestMessage1 = "<message type='2724' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='TEST0000001' size='1'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(requestMessage1, "/message[@formId='FORM_JOB_LIST']", inContext);
				// Message type 2609 with only a CHID re-reads the CHE's current form. It confirms
				// that both containers are still pending before the first is accepted.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//joblist[@totalCnt='2']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				CheECState cheECState = che.getECState();
				// Before accepting a job, the CHE must be IDLE in its job step while WORKING
				// overall. Accepting with action 'A' moves it to FORM_DISPATCH.
				TestCase.assertEquals(JobStepStatus.IDLE, cheECState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, cheECState.getCheStatusEnum());

				String requestMessage2 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(requestMessage2, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
			}

			/////////////////////////////
			//Lift Containers
			/////////////////////////////
			private void assertPDSLiftContainer1(final IEcn4Context inContext) throws Exception {
				// PPOS is left empty, so the location must come from geodeticData. The DOOR
				// attribute is the value asserted on the container afterwards.
				String requestMessage =
						"<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
								"  <che CHID='720' action='L'>" +
								"    <position PPOS='' JPOS='CTR' DOOR='East'>" +
								"      <geodeticData  Latitude='120.0' Longitude='121.0' Height='440' Heading='240.0'/>" +
								"    </position>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(requestMessage, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
			    assertDoorDirection(container, LocOrientation.EAST);
			}

			// This step checks only that some response came back, not its formId. What it does
			// verify is that the DOOR sent with the drop (West) overrides the East recorded at
			// lift.
			private void assertPDSDrop1ToRailCarBottom(final IEcn4Context inContext) throws Exception {
				String requestMessage =
						"<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
								"  <che CHID='720' action='D'>" +
								"    <position PPOS='' JPOS='CTR' DOOR='West'>" +
								"      <geodeticData  Latitude='100.0' Longitude='101.0' Height='440' Heading='240.0'/>" +
								"    </position>" +
								"  </che>" +
								"</message>";
				Document responseMessage = sendRequest(requestMessage, inContext);
				TestCase.assertNotNull(responseMessage);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
			    assertDoorDirection(container, LocOrientation.WEST);
			}
			// Besides dispatching container 2, this step checks that the job list carries the
			// inbound and outbound train ids and the track and spot prepared for the rail car.
			private void assertJobListDispatch2(final IEcn4Context context) throws Exception {
				String requestMessage1 = "<message type='2724' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='TEST0000002' size='1'/>" +
						"  </che>" +
						"</message>";
				// The response is fetched once so that several XPath checks run against the same
				// reply, rather than sending the request once per check.
				String response = assertMessageRequestResponse(requestMessage1, context);
				assertXPath("/message[@formId='FORM_JOB_LIST']", response);
				assertXPath("//joblist[@totalCnt='1']", response);
				assertXPath("//container[@ITRN='MYTRAIN1']", response);
				assertXPath("//container[@OTRN='MYTRAIN2']", response);
				assertXPath("//position[@TRACK='4']", response);
				assertXPath("//position[@SPOT='2']", response);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
				TestCase.assertNotNull(che);
				CheECState cheECState = che.getECState();
				TestCase.assertEquals(JobStepStatus.IDLE, cheECState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, cheECState.getCheStatusEnum());

				String requestMessage2 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000002'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(requestMessage2, "/message[@formId='FORM_DISPATCH']", context);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", context);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000002']", context);

			}

			/////////////////////////////
			//Lift Containers
			/////////////////////////////
			private void assertPDSLiftContainer2(final IEcn4Context inContext) throws Exception {
				// The lift position differs slightly from container 1's lift point, 120.1/121.1
				// against 120.0/121.0, at the same Height of 440. Each door direction is asserted
				// on its own container.
				String requestMessage =
						"<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
								"  <che CHID='720' action='L'>" +
								"    <position PPOS='' JPOS='CTR' DOOR='North'>" +
								"      <geodeticData  Latitude='120.1' Longitude='121.1' Height='440' Heading='240.0'/>" +
								"    </position>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(requestMessage, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
				TestCase.assertNotNull(container);
			    assertDoorDirection(container, LocOrientation.NORTH);
			}

			// The second drop reuses the first drop's latitude and longitude but sends Height 730
			// instead of 440. That is what should place container 2 on top of container 1 on the
			// same rail car rather than beside it.
			private void assertPDSDrop2ToRailCarTop(final IEcn4Context inContext) throws Exception {
				String requestMessage =
						"<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
								"  <che CHID='720' action='D'>" +
								"    <position PPOS='' JPOS='CTR' DOOR='South' >" +
								"      <geodeticData  Latitude='100.0' Longitude='101.0' Height='730' Heading='240.0'/>" +
								"    </position>" +
								"  </che>" +
								"</message>";
				Document responseMessage = sendRequest(requestMessage, inContext);
				TestCase.assertNotNull(responseMessage);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
				TestCase.assertNotNull(container);
			    assertDoorDirection(container, LocOrientation.SOUTH);

			}

		};
		dbTemplate.initAndExecute();
	}

}
