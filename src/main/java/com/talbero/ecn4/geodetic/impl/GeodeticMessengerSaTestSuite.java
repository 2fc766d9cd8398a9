/*
 * Drives a lifting CHE, 720, through rail discharge scenarios by sending XML RDT messages and
 * checking the spot post that LocalGeodeticMessenger records after each lift. Every test builds
 * its world inside one CacheTemplate context: a rail car with an inbound and/or outbound train,
 * CHE 720 set up as an RMG and logged in, containers and work instructions on the car's top or
 * bottom slots, and a table of bin mappings from geodetic and Cartesian points to slots. The
 * scenario then requests a job list, picks container TEST0000001 for dispatch, and sends a lift
 * carrying either geodeticData or cartesianData. The recorded post URI and its data are checked
 * for the expected slot reference, train, coordinates and 40' flag, or for null in the two no-slot
 * cases. The helpers must run in the order each execute method uses, because the job list needs
 * the prepared work and the lift needs the dispatch.
 */
package com.talbero.ecn4.geodetic.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.geodetic.api.IGeodeticManager;
import com.talbero.ecn4.geodetic.api.IGeodeticMessenger;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.memory.impl.TaskQueue;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.model.impl.Car;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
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
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.AbstractXmlRdtCommandFormIdTest;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.CheECStateBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociationManager;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.XpsTransferZoneAssociation;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Puts every public test in the xmlrdt TestNG group; sendRequest and
 * assertMessageRequestResponseXPath are not defined here and come from the
 * AbstractXmlRdtCommandFormIdTest base class.
 */
@Test(groups = "xmlrdt")
public class GeodeticMessengerSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  private static final Logger LOGGER = Logger.getLogger(GeodeticMessengerSaTestSuite.class);

  /**
   * Geodetic lift of a 40' container from the car's top slot AT1; expects a spotRailcar post whose
   * positionRefID ends in .A.1.T, names inbound train MYTRAIN1, carries the lift's latitude and
   * longitude, and flags the slot as 40'.
   */
  @Test
  public void testPositionUpdateGeodeticRailLiftWithContainer() {
    // The anonymous CacheTemplate holds the whole scenario; nothing in it runs until
    // initAndExecute is called at the end of the test method, and every helper below receives the
    // one context taken from the bootstrap, so state written by an earlier step is what a later
    // step reads.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        // Order matters: the car must exist before containers are placed on its slots, CHE 720
        // must be an RMG and logged in before it can ask for work, the work instructions must
        // exist before the job list is requested, and the bin mappings must be registered before
        // the lift message is handled.
        createRailCarIbObVisits(CAR_ID_NO_SPACE, context);
        prepareRMGs(context);
        prepareDataDischarge40Top20BottomData(CAR_ID_NO_SPACE, context);
        prepareGeodeticDataWithCartesianPoints(CAR_ID_NO_SPACE, context);
        assertJobListDispatch(context);
        assertPDSLiftContainer(context);
      }

      // Moves CHE 720 from idle to dispatch on TEST0000001, checking the form returned at each
      // step and the CHE's cached state in between.
      private void assertJobListDispatch(IEcn4Context inContext) throws Exception {
        // Idle request for a job list of size 1 starting from TEST0000001; the reply must switch
        // the CHE's form to FORM_JOB_LIST, which the next two requests build on.
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <joblist fromEQID='TEST0000001' size='1'/>" +
            "  </che>" +
            "</message>";
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
            // A request carrying only the CHID reports what the CHE currently holds; with the
            // 40-over-20 data the job list total is expected to be 2.
            assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//joblist[@totalCnt='2']", inContext);
            
            // Reads CHE 720 back from the cache after the job-list request: its job step must
            // still be IDLE while its status is already WORKING.
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
            assertNotNull(che);
            CheECState ecState = che.getECState();
            assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
            assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            
            // Picks TEST0000001 from the job list with action A; the reply must move the CHE to
            // FORM_DISPATCH, which is the form the lift message later starts from.
            String inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
            "  <che CHID='720' action='A'>" +
            "    <container EQID='TEST0000001'/>" +
            "  </che>" +
            "</message>";
            assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_DISPATCH']", inContext);
            // After the pick, the same CHID-only request must report exactly one work item, and a
            // second identical request must show that item is TEST0000001.
            assertMessageRequestResponseXPath(
            		"<message type='2609'  MSID='8'>" +
            				"  <che CHID='720'/>" +
            		"</message>", "//work[@count='1']", inContext);
            		assertMessageRequestResponseXPath(
            				"<message type='2609'  MSID='8'>" +
            		           "  <che CHID='720'/>" +
            		           "</message>", "//container[@EQID='TEST0000001']", inContext
					);
          }
				
		// Sends the lift, action L, at latitude 100.0, longitude 101.0, height 580 and heading
		// 240.0; the bin mapping with exactly those values is registered against MYCAR1.AT1, the
		// slot where the 40' TEST0000001 was placed.
		private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
              String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
              "  <che CHID='720' action='L'>" +
              "    <container EQID='TEST0000001' />" +
              "    <position PPOS='' JPOS='CTR'>" +
              "      <geodeticData  Latitude='100.0' Longitude='101.0' Height='580' Heading='240.0'/>" +
              "    </position>" +
              "  </che>" +
              "</message>";
			
              assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
              // The lift reply must be FORM_DISPATCH_LIFTED and the messenger must have recorded a
              // post to spotRailcar; its data string holds key=[value] pairs.
              String postURI = LocalGeodeticMessenger.getLocalLastPostUri();
              assertEquals(postURI,"spotRailcar");
              String postURIData = LocalGeodeticMessenger.getLocalLastPostUriData();
              // Each expected pair is checked by substring, so field order and extra fields do not
              // matter. Worked example: car MYCAR1, slot AT1, inbound MYTRAIN1 is expected as
              // R.MYTRAIN1:MYCAR1.A.1.T; with both trains on the car the inbound one is expected,
              // and the 40ST type set during data setup is expected as is40ftSlot=[Y].
              for (String uri : Arrays.asList("yardId=[MAIN]","complexId=[ECN4]","operatorId=[NAVIS]","posLatInDeg=[100.0]",
            		"positionRefID=[R.MYTRAIN1:MYCAR1.A.1.T]","posLongInDeg=[101.0]","facilityId=[DPWA]","is40ftSlot=[Y]")) {
            	  assertTrue(postURIData.contains(uri));
              }
				}
			};
			// Starts the scenario defined in the anonymous template above; the test method itself
			// does nothing else.
			template.initAndExecute();
		}
  
  //WITHOUT CONTAINER
  @Test
  public void testPositionUpdateGeodeticRailLiftNoContainer() {
	    // Same car, data, mappings and dispatch as the first test, but the lift message carries
	    // only a position and no container element; the expected post is the same, so the slot has
	    // to come from the geodetic point alone.
	    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
	      @Override
	      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
	        IEcn4Context context = inBootstrap.getContext();

	        // Uses the car id without a space and the car with both trains, exactly as the first
	        // test does, so any difference in outcome comes only from the lift message.
	        createRailCarIbObVisits(CAR_ID_NO_SPACE, context);
	        prepareRMGs(context);
	        prepareDataDischarge40Top20BottomData(CAR_ID_NO_SPACE, context);
	        prepareGeodeticDataWithCartesianPoints(CAR_ID_NO_SPACE, context);
	        assertJobListDispatch(context);
	        assertPDSLiftContainer(context);
	      }

	      // Same idle, job-list and pick sequence as the first test; the lift in this test still
	      // needs the CHE to be at FORM_DISPATCH holding TEST0000001.
	      private void assertJobListDispatch(IEcn4Context inContext) throws Exception {
	        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
	            "  <che CHID='720'>" +
	            "    <joblist fromEQID='TEST0000001' size='1'/>" +
	            "  </che>" +
	            "</message>";
	            // The idle request names TEST0000001 as its starting container even though the
	            // later lift will not mention it.
	            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
	            assertMessageRequestResponseXPath(
	            "<message type='2609'  MSID='8'>" +
	            "  <che CHID='720'/>" +
	            "</message>", "//joblist[@totalCnt='2']", inContext);
	            
	            // The CHE state check repeats here so a failure is reported before the lift rather
	            // than as an unexpected lift reply.
	            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
	            assertNotNull(che);
	            CheECState ecState = che.getECState();
	            assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
	            assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
	            
	            String inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
	            "  <che CHID='720' action='A'>" +
	            "    <container EQID='TEST0000001'/>" +
	            "  </che>" +
	            "</message>";
	            // The pick still names the container explicitly; only the lift message differs
	            // from the first test.
	            assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_DISPATCH']", inContext);
	            assertMessageRequestResponseXPath(
	            		"<message type='2609'  MSID='8'>" +
	            				"  <che CHID='720'/>" +
	            		"</message>", "//work[@count='1']", inContext);
	            		assertMessageRequestResponseXPath(
	            				"<message type='2609'  MSID='8'>" +
	            		           "  <che CHID='720'/>" +
	            		           "</message>", "//container[@EQID='TEST0000001']", inContext
	        					);
	          }
				
			// Lift with no container element: latitude 100.0, longitude 101.0 and height 580 match
			// the mapping for MYCAR1.AT1, so the expected reference is again
			// R.MYTRAIN1:MYCAR1.A.1.T with is40ftSlot=[Y].
			private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
			
				String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
				"  <che CHID='720' action='L'>" +
				"    <position PPOS='' JPOS='CTR'>" +
				"      <geodeticData  Latitude='100.0' Longitude='101.0' Height='580' Heading='240.0'/>" +
				"    </position>" +
				"  </che>" +
				"</message>";
				// The reply must still be FORM_DISPATCH_LIFTED, meaning the lift is accepted
				// without the container element.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				String postURI = LocalGeodeticMessenger.getLocalLastPostUri();
				assertEquals(postURI,"spotRailcar");
				
				String postURIData = LocalGeodeticMessenger.getLocalLastPostUriData();
				// Checked for null here so a missing post fails on a clear assertion instead of a
				// NullPointerException from contains in the loop below.
				assertNotNull(postURIData);
				for (String uri : Arrays.asList("yardId=[MAIN]","complexId=[ECN4]","operatorId=[NAVIS]","posLatInDeg=[100.0]",
						"positionRefID=[R.MYTRAIN1:MYCAR1.A.1.T]","posLongInDeg=[101.0]","facilityId=[DPWA]","is40ftSlot=[Y]")) {
					assertTrue(postURIData.contains(uri));
				}
			}
		};
		template.initAndExecute();
	}
  
  //WITH CONTAINER, car ID contains space
  @Test
  public void testPositionUpdateGeodeticRailLiftWithContainerFromRailCarWithSpace() {
	    // Repeats the first scenario with the car id "MY CAR1" to check that the embedded space
	    // reaches the posted positionRefID unchanged.
	    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
	      @Override
	      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
	        IEcn4Context context = inBootstrap.getContext();

	        // Every car-dependent helper gets the same spaced id, so the car entity, the container
	        // slots such as "MY CAR1.AT1" and the bin mapping keys all share it; using the plain
	        // id in any one of them would break the match.
	        createRailCarIbObVisits(CAR_ID_WITH_SPACE, context);
	        prepareRMGs(context);
	        prepareDataDischarge40Top20BottomData(CAR_ID_WITH_SPACE, context);
	        prepareGeodeticDataWithCartesianPoints(CAR_ID_WITH_SPACE, context);
	        assertJobListDispatch(context);
	        assertPDSLiftContainer(context);
	      }

	      // Job list and dispatch are the same as in the first test; the space in the car id does
	      // not appear in any of these messages.
	      private void assertJobListDispatch(IEcn4Context inContext) throws Exception {
	        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
	            "  <che CHID='720'>" +
	            "    <joblist fromEQID='TEST0000001' size='1'/>" +
	            "  </che>" +
	            "</message>";
	            // The job list reply form is checked first; the later checks assume the CHE is
	            // already on FORM_JOB_LIST.
	            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
	            assertMessageRequestResponseXPath(
	            "<message type='2609'  MSID='8'>" +
	            "  <che CHID='720'/>" +
	            "</message>", "//joblist[@totalCnt='2']", inContext);
	            
	            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
	            assertNotNull(che);
	            CheECState ecState = che.getECState();
	            assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
	            assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
	            
	            String inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
	            "  <che CHID='720' action='A'>" +
	            "    <container EQID='TEST0000001'/>" +
	            "  </che>" +
	            "</message>";
	            // After the pick the CHE must be on FORM_DISPATCH with one work item, TEST0000001.
	            assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_DISPATCH']", inContext);
	            assertMessageRequestResponseXPath(
	            		"<message type='2609'  MSID='8'>" +
	            				"  <che CHID='720'/>" +
	            		"</message>", "//work[@count='1']", inContext);
	            		assertMessageRequestResponseXPath(
	            				"<message type='2609'  MSID='8'>" +
	            		           "  <che CHID='720'/>" +
	            		           "</message>", "//container[@EQID='TEST0000001']", inContext
	        					);
	          }
				
			// The lift point is the same as in the first test; only the car id behind the matched
			// mapping differs.
			private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
			
				String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
				"  <che CHID='720' action='L'>" +
				"    <container EQID='TEST0000001' />" +
				"    <position PPOS='' JPOS='CTR'>" +
				"      <geodeticData  Latitude='100.0' Longitude='101.0' Height='580' Heading='240.0'/>" +
				"    </position>" +
				"  </che>" +
				"</message>";
				// The lift must still resolve to a spotRailcar post for the spaced car.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				String postURI = LocalGeodeticMessenger.getLocalLastPostUri();
				assertEquals(postURI,"spotRailcar");
				String postURIData = LocalGeodeticMessenger.getLocalLastPostUriData();
				// The expected reference keeps the space as is: R.MYTRAIN1:MY CAR1.A.1.T; all
				// other expected pairs match the first test.
				for (String uri : Arrays.asList("yardId=[MAIN]","complexId=[ECN4]","operatorId=[NAVIS]","posLatInDeg=[100.0]",
						"positionRefID=[R.MYTRAIN1:MY CAR1.A.1.T]","posLongInDeg=[101.0]","facilityId=[DPWA]","is40ftSlot=[Y]")) {
					assertTrue(postURIData.contains(uri));
				}
			}
		};
		template.initAndExecute();
	}
  
  /**
   * Scenario to validate FORM_DISPATCH_LIFTED response and the posted spot data with Cartesian points
   * Case: lift with Cartesian points (X, Y and height) matching the top slot of the rail car
   */
  @Test
  public void testPositionUpdateCartesianRailLiftWithContainer() {
	    // Same top-slot lift as the first test but reported with Cartesian coordinates instead of
	    // latitude and longitude.
	    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
	      @Override
	      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
	        IEcn4Context context = inBootstrap.getContext();

	        // Data is identical to the first test: 40' TEST0000001 on AT1 of MYCAR1, with both
	        // trains on the car.
	        createRailCarIbObVisits(CAR_ID_NO_SPACE, context);
	        prepareRMGs(context);
	        prepareDataDischarge40Top20BottomData(CAR_ID_NO_SPACE, context);
	        prepareGeodeticDataWithCartesianPoints(CAR_ID_NO_SPACE, context);
	        assertJobListDispatch(context);
	        assertPDSLiftContainer(context);
	      }

	      // The dispatch sequence does not depend on how the lift position will be sent.
	      private void assertJobListDispatch(IEcn4Context inContext) throws Exception {
	        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
	            "  <che CHID='720'>" +
	            "    <joblist fromEQID='TEST0000001' size='1'/>" +
	            "  </che>" +
	            "</message>";
	            // FORM_JOB_LIST must be reached before the pick can be sent from that form.
	            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
	            assertMessageRequestResponseXPath(
	            "<message type='2609'  MSID='8'>" +
	            "  <che CHID='720'/>" +
	            "</message>", "//joblist[@totalCnt='2']", inContext);
	            
	            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
	            assertNotNull(che);
	            CheECState ecState = che.getECState();
	            assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
	            assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
	            
	            String inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
	            "  <che CHID='720' action='A'>" +
	            "    <container EQID='TEST0000001'/>" +
	            "  </che>" +
	            "</message>";
	            // The pick moves the CHE to FORM_DISPATCH, the form the Cartesian lift below is
	            // sent from.
	            assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_DISPATCH']", inContext);
	            assertMessageRequestResponseXPath(
	            		"<message type='2609'  MSID='8'>" +
	            				"  <che CHID='720'/>" +
	            		"</message>", "//work[@count='1']", inContext);
	            		assertMessageRequestResponseXPath(
	            				"<message type='2609'  MSID='8'>" +
	            		           "  <che CHID='720'/>" +
	            		           "</message>", "//container[@EQID='TEST0000001']", inContext
	        					);
	          }
				
			private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
			
				// X 11.2, Y 22.2 and height 580.0 equal the Cartesian values of the mapping
				// registered for MYCAR1.AT1; no latitude or longitude is sent.
				String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
				"  <che CHID='720' action='L'>" +
				"    <container EQID='TEST0000001' />" +
				"    <position PPOS='' JPOS='CTR'>" +
				"      <cartesianData XCoordinate='11.2' YCoordinate='22.2' Height='580.0'/>" +
				"    </position>" +
				"  </che>" +
				"</message>";
				// The Cartesian lift must produce the same FORM_DISPATCH_LIFTED reply as a
				// geodetic one.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				String postURI = LocalGeodeticMessenger.getLocalLastPostUri();
				assertEquals(postURI,"spotRailcar");
				
				String postURIData = LocalGeodeticMessenger.getLocalLastPostUriData();
				assertNotNull(postURIData);
				// Expected pairs swap posLatInDeg and posLongInDeg for posCartesianX=[11.2] and
				// posCartesianY=[22.2]; the reference stays R.MYTRAIN1:MYCAR1.A.1.T with
				// is40ftSlot=[Y].
				for (String uri : Arrays.asList("yardId=[MAIN]","complexId=[ECN4]","operatorId=[NAVIS]",
						"positionRefID=[R.MYTRAIN1:MYCAR1.A.1.T]","posCartesianY=[22.2]","posCartesianX=[11.2]",
						"facilityId=[DPWA]","is40ftSlot=[Y]")) {
					assertTrue(postURIData.contains(uri));
				}
			}
		};
		template.initAndExecute();
	}
  

  /**
   * Geodetic lift at a point that no registered mapping matches in full; the lift is still
   * answered with FORM_DISPATCH_LIFTED but no spot post is expected.
   */
  @Test
  public void testPositionUpdateGeodeticRailLiftNoSlot() {
	    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
	      @Override
	      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
	        IEcn4Context context = inBootstrap.getContext();

	        // Setup is the same as the first test, so the only cause of the different outcome is
	        // the lift position.
	        createRailCarIbObVisits(CAR_ID_NO_SPACE, context);
	        prepareRMGs(context);
	        prepareDataDischarge40Top20BottomData(CAR_ID_NO_SPACE, context);
	        prepareGeodeticDataWithCartesianPoints(CAR_ID_NO_SPACE, context);
	        assertJobListDispatch(context);
	        assertPDSLiftContainer(context);
	      }

	      // The dispatch sequence is unchanged, so the job-list and dispatch checks must pass
	      // before the no-slot lift is tried.
	      private void assertJobListDispatch(IEcn4Context inContext) throws Exception {
	        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
	            "  <che CHID='720'>" +
	            "    <joblist fromEQID='TEST0000001' size='1'/>" +
	            "  </che>" +
	            "</message>";
	            // The idle request must still return FORM_JOB_LIST; the position only matters once
	            // the lift is sent.
	            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
	            assertMessageRequestResponseXPath(
	            "<message type='2609'  MSID='8'>" +
	            "  <che CHID='720'/>" +
	            "</message>", "//joblist[@totalCnt='2']", inContext);
	            
	            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
	            assertNotNull(che);
	            CheECState ecState = che.getECState();
	            assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
	            assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
	            
	            String inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
	            "  <che CHID='720' action='A'>" +
	            "    <container EQID='TEST0000001'/>" +
	            "  </che>" +
	            "</message>";
	            // After the pick the CHE holds one work item, TEST0000001, just as in the positive
	            // tests.
	            assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_DISPATCH']", inContext);
	            assertMessageRequestResponseXPath(
	            		"<message type='2609'  MSID='8'>" +
	            				"  <che CHID='720'/>" +
	            		"</message>", "//work[@count='1']", inContext);
	            		assertMessageRequestResponseXPath(
	            				"<message type='2609'  MSID='8'>" +
	            		           "  <che CHID='720'/>" +
	            		           "</message>", "//container[@EQID='TEST0000001']", inContext
	        					);
	          }
				
			private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
			
				// Longitude 100.0 with latitude 100.0 appears in no mapping: the latitude-100.0
				// rows use longitude 101.0 or 199.0, so height 290 here does not reach the AB1 row
				// either.
				String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
				"  <che CHID='720' action='L'>" +
				"    <container EQID='TEST0000001' />" +
				"    <position PPOS='' JPOS='CTR'>" +
				"      <geodeticData  Latitude='100.0' Longitude='100.0' Height='290' Heading='240.0'/>" +
				"    </position>" +
				"  </che>" +
				"</message>";
				// The reply form is the same as for a matched lift; only the absence of a post
				// shows the difference.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				String postURI = LocalGeodeticMessenger.getLocalLastPostUri();
				// Both the recorded post URI and its data are expected to be null, meaning no
				// spotRailcar post was recorded for this lift.
				assertNull(postURI);
				String postURIData = LocalGeodeticMessenger.getLocalLastPostUriData();
				assertNull(postURIData);
			}
		};
		template.initAndExecute();
	}

  
  /**
   * Cartesian lift at exactly the point registered against the bin named NO_SLOT instead of a car
   * slot; the reply is still FORM_DISPATCH_LIFTED but no post is expected.
   */
  @Test
  public void testPositionUpdateCartesianRailLiftNoSlot() {
	    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
	      @Override
	      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
	        IEcn4Context context = inBootstrap.getContext();

	        // Same car, RMG and 40-over-20 data as the positive Cartesian test.
	        createRailCarIbObVisits(CAR_ID_NO_SPACE, context);
	        prepareRMGs(context);
	        prepareDataDischarge40Top20BottomData(CAR_ID_NO_SPACE, context);
	        prepareGeodeticDataWithCartesianPoints(CAR_ID_NO_SPACE, context);
	        assertJobListDispatch(context);
	        assertPDSLiftContainer(context);
	      }

	      // Job list and dispatch are unchanged, so any failure here is unrelated to the NO_SLOT
	      // mapping.
	      private void assertJobListDispatch(IEcn4Context inContext) throws Exception {
	        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
	            "  <che CHID='720'>" +
	            "    <joblist fromEQID='TEST0000001' size='1'/>" +
	            "  </che>" +
	            "</message>";
	            // The idle request must reach FORM_JOB_LIST before the pick can follow.
	            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
	            assertMessageRequestResponseXPath(
	            "<message type='2609'  MSID='8'>" +
	            "  <che CHID='720'/>" +
	            "</message>", "//joblist[@totalCnt='2']", inContext);
	            
	            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
	            assertNotNull(che);
	            CheECState ecState = che.getECState();
	            assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
	            assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
	            
	            String inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
	            "  <che CHID='720' action='A'>" +
	            "    <container EQID='TEST0000001'/>" +
	            "  </che>" +
	            "</message>";
	            // The pick must move the CHE to FORM_DISPATCH before the no-slot lift.
	            assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_DISPATCH']", inContext);
	            assertMessageRequestResponseXPath(
	            		"<message type='2609'  MSID='8'>" +
	            				"  <che CHID='720'/>" +
	            		"</message>", "//work[@count='1']", inContext);
	            		assertMessageRequestResponseXPath(
	            				"<message type='2609'  MSID='8'>" +
	            		           "  <che CHID='720'/>" +
	            		           "</message>", "//container[@EQID='TEST0000001']", inContext
	        					);
	          }
				
			private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
			
				// X 82.2, Y 92.4 and height 290.0 equal the last mapping registered in the
				// geodetic setup, whose bin is NO_SLOT and whose kind is Rail.
				String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
				"  <che CHID='720' action='L'>" +
				"    <container EQID='TEST0000001' />" +
				"    <position PPOS='' JPOS='CTR'>" +
				"      <cartesianData XCoordinate='82.2' YCoordinate='92.4' Height='290.0'/>" +
				"    </position>" +
				"  </che>" +
				"</message>";
				// The lift itself is accepted; the matched bin is not one of the car's slots.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				String postURI = LocalGeodeticMessenger.getLocalLastPostUri();
				// Null URI and null data are both required: the match against NO_SLOT must not
				// produce any spot post.
				assertNull(postURI);
				String postURIData = LocalGeodeticMessenger.getLocalLastPostUriData();
				assertNull(postURIData);
			}
		};
		template.initAndExecute();
	}


  /**
   * Scenario to validate FORM_DISPATCH_LIFTED response and the posted spot data with latitude, longitude
   * Case: lift a 20' container from the bottom slot using Geodetic Points (Latitude, Longitude and Height)
   */
  @Test
  public void testPositionUpdateGeodeticRailBottomLift20() {
	    // Geodetic lift of a 20' container from the bottom slot AB1, expecting .A.1.B and
	    // is40ftSlot=[N].
	    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
	      @Override
	      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
	        IEcn4Context context = inBootstrap.getContext();

	        createRailCarIbObVisits(CAR_ID_NO_SPACE, context);
	        prepareRMGs(context);
	        // Uses the 20' bottom data: TEST0000001 is placed on AB1 and its equipment type is not
	        // changed to 40ST.
	        prepareDataDischarge20BottomData(CAR_ID_NO_SPACE, context);
	        prepareGeodeticDataWithCartesianPoints(CAR_ID_NO_SPACE, context);
	        assertJobListDispatch(context);
	        assertPDSLiftContainer(context);
	      }

	      // Same dispatch sequence; the job list total is still expected to be 2 with this data.
	      private void assertJobListDispatch(IEcn4Context inContext) throws Exception {
	        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
	            "  <che CHID='720'>" +
	            "    <joblist fromEQID='TEST0000001' size='1'/>" +
	            "  </che>" +
	            "</message>";
	            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
	            // The same total of 2 as the 40-over-20 data, even though container placement
	            // differs.
	            assertMessageRequestResponseXPath(
	            "<message type='2609'  MSID='8'>" +
	            "  <che CHID='720'/>" +
	            "</message>", "//joblist[@totalCnt='2']", inContext);
	            
	            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
	            assertNotNull(che);
	            CheECState ecState = che.getECState();
	            assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
	            assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
	            
	            String inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
	            "  <che CHID='720' action='A'>" +
	            "    <container EQID='TEST0000001'/>" +
	            "  </che>" +
	            "</message>";
	            // Pick of TEST0000001 from the job list, leading to FORM_DISPATCH.
	            assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_DISPATCH']", inContext);
	            assertMessageRequestResponseXPath(
	            		"<message type='2609'  MSID='8'>" +
	            				"  <che CHID='720'/>" +
	            		"</message>", "//work[@count='1']", inContext);
	            		assertMessageRequestResponseXPath(
	            				"<message type='2609'  MSID='8'>" +
	            		           "  <che CHID='720'/>" +
	            		           "</message>", "//container[@EQID='TEST0000001']", inContext
	        					);
	          }
				
			private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
			
				// Height 290 with latitude 100.0 and longitude 101.0 equals the first mapping,
				// MYCAR1.AB1, so the bottom slot is expected rather than the top slot reached at
				// height 580.
				String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
				"  <che CHID='720' action='L'>" +
				"    <container EQID='TEST0000001' />" +
				"    <position PPOS='' JPOS='CTR'>" +
				"      <geodeticData  Latitude='100.0' Longitude='101.0' Height='290' Heading='240.0'/>" +
				"    </position>" +
				"  </che>" +
				"</message>";
			
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				String postURI = LocalGeodeticMessenger.getLocalLastPostUri();
				assertEquals(postURI,"spotRailcar");
				String postURIData = LocalGeodeticMessenger.getLocalLastPostUriData();
				// Expected reference R.MYTRAIN1:MYCAR1.A.1.B; with no 40ST type set in this data,
				// is40ftSlot is expected as N.
				for (String uri : Arrays.asList("yardId=[MAIN]","complexId=[ECN4]","operatorId=[NAVIS]","posLatInDeg=[100.0]",
						"positionRefID=[R.MYTRAIN1:MYCAR1.A.1.B]","posLongInDeg=[101.0]","facilityId=[DPWA]","is40ftSlot=[N]")) {
					assertTrue(postURIData.contains(uri));
				}
			}
		};
		template.initAndExecute();
	}
  
  /**
   * Scenario to validate FORM_DISPATCH_LIFTED response and the posted spot data with latitude, longitude
   * Case: lift a 40' container from the bottom slot using Geodetic Points (Latitude, Longitude and Height)
   */
  @Test
  public void testPositionUpdateGeodeticRailBottomLift40() {
	    // Geodetic lift of a 40' container from the bottom slot AB1; compared with the 20' bottom
	    // test, only the container type and the expected 40' flag change.
	    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
	      @Override
	      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
	        IEcn4Context context = inBootstrap.getContext();

	        createRailCarIbObVisits(CAR_ID_NO_SPACE, context);
	        prepareRMGs(context);
	        // The 40' bottom data moves only TEST0000001, to AB1, as a 40ST container and prepares
	        // only work instruction 1.
	        prepareDataDischarge40BottomData(CAR_ID_NO_SPACE, context);
	        prepareGeodeticDataWithCartesianPoints(CAR_ID_NO_SPACE, context);
	        assertJobListDispatch(context);
	        assertPDSLiftContainer(context);
	      }

	      private void assertJobListDispatch(IEcn4Context inContext) throws Exception {
	        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
	            "  <che CHID='720'>" +
	            "    <joblist fromEQID='TEST0000001' size='1'/>" +
	            "  </che>" +
	            "</message>";
	            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
	            // Three entries are expected here instead of 2; this data step neither prepares
	            // work instruction 2 nor clears the container references of work instruction 3.
	            assertMessageRequestResponseXPath(
	            "<message type='2609'  MSID='8'>" +
	            "  <che CHID='720'/>" +
	            "</message>", "//joblist[@totalCnt='3']", inContext);
	            
	            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
	            assertNotNull(che);
	            CheECState ecState = che.getECState();
	            assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
	            assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
	            
	            String inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
	            "  <che CHID='720' action='A'>" +
	            "    <container EQID='TEST0000001'/>" +
	            "  </che>" +
	            "</message>";
	            // The pick still works on TEST0000001 regardless of the larger job list.
	            assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_DISPATCH']", inContext);
	            assertMessageRequestResponseXPath(
	            		"<message type='2609'  MSID='8'>" +
	            				"  <che CHID='720'/>" +
	            		"</message>", "//work[@count='1']", inContext);
	            		assertMessageRequestResponseXPath(
	            				"<message type='2609'  MSID='8'>" +
	            		           "  <che CHID='720'/>" +
	            		           "</message>", "//container[@EQID='TEST0000001']", inContext
	        					);
	          }
				
			private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
			
				// Same point as the 20' bottom test, latitude 100.0, longitude 101.0, height 290,
				// which matches the AB1 mapping.
				String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
				"  <che CHID='720' action='L'>" +
				"    <container EQID='TEST0000001' />" +
				"    <position PPOS='' JPOS='CTR'>" +
				"      <geodeticData  Latitude='100.0' Longitude='101.0' Height='290' Heading='240.0'/>" +
				"    </position>" +
				"  </che>" +
				"</message>";
			
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				String postURI = LocalGeodeticMessenger.getLocalLastPostUri();
				assertEquals(postURI,"spotRailcar");
				String postURIData = LocalGeodeticMessenger.getLocalLastPostUriData();
				// Only is40ftSlot differs from the 20' bottom expectation, Y instead of N, while
				// the reference stays R.MYTRAIN1:MYCAR1.A.1.B.
				for (String uri : Arrays.asList("yardId=[MAIN]","complexId=[ECN4]","operatorId=[NAVIS]","posLatInDeg=[100.0]",
																"positionRefID=[R.MYTRAIN1:MYCAR1.A.1.B]","posLongInDeg=[101.0]","facilityId=[DPWA]","is40ftSlot=[Y]")) {
					assertTrue(postURIData.contains(uri));
				}
			}
		};
		template.initAndExecute();
	}
  /**
   * Scenario to validate FORM_DISPATCH_LIFTED response and the posted spot data with Cartesian Points (Cartesian X, Cartesian Y and Height)
   * Case: lift a 20' container from the bottom slot of a rail car with only an outbound train
   */
  @Test
  public void testPositionUpdateCartesianRailBottomLift20() {
	    // Cartesian lift of a 20' container from the bottom slot of a car that has only an
	    // outbound train.
	    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
	      @Override
	      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
	        IEcn4Context context = inBootstrap.getContext();

	        // This car is built with only OUT_TRAIN MYTRAIN2, so the posted reference is expected
	        // to name that train.
	        createRailCarOBVisit(CAR_ID_NO_SPACE, context);
	        prepareRMGs(context);
	        prepareDataDischarge20BottomData(CAR_ID_NO_SPACE, context);
	        prepareGeodeticDataWithCartesianPoints(CAR_ID_NO_SPACE, context);
	        assertJobListDispatch(context);
	        assertPDSLiftContainer(context);
	      }

	      // Job list and dispatch run as in the other tests; the car's missing inbound train does
	      // not change the expected total of 2.
	      private void assertJobListDispatch(IEcn4Context inContext) throws Exception {
	        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
	            "  <che CHID='720'>" +
	            "    <joblist fromEQID='TEST0000001' size='1'/>" +
	            "  </che>" +
	            "</message>";
	            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
	            assertMessageRequestResponseXPath(
	            "<message type='2609'  MSID='8'>" +
	            "  <che CHID='720'/>" +
	            "</message>", "//joblist[@totalCnt='2']", inContext);
	            
	            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
	            assertNotNull(che);
	            CheECState ecState = che.getECState();
	            assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
	            assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
	            
	            String inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
	            "  <che CHID='720' action='A'>" +
	            "    <container EQID='TEST0000001'/>" +
	            "  </che>" +
	            "</message>";
	            // After the pick the CHE is on FORM_DISPATCH holding TEST0000001.
	            assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_DISPATCH']", inContext);
	            assertMessageRequestResponseXPath(
	            		"<message type='2609'  MSID='8'>" +
	            				"  <che CHID='720'/>" +
	            		"</message>", "//work[@count='1']", inContext);
	            		assertMessageRequestResponseXPath(
	            				"<message type='2609'  MSID='8'>" +
	            		           "  <che CHID='720'/>" +
	            		           "</message>", "//container[@EQID='TEST0000001']", inContext
	        					);
	          }
				
			private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
			
				// X 11.1, Y 22.1 and height 290.0 equal the Cartesian values of the first mapping,
				// MYCAR1.AB1.
				String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
				"  <che CHID='720' action='L'>" +
				"    <container EQID='TEST0000001' />" +
				"    <position PPOS='' JPOS='CTR'>" +
				"      <cartesianData XCoordinate='11.1' YCoordinate='22.1' Height='290.0'/>" +
				"    </position>" +
				"  </che>" +
				"</message>";
			
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				String postURI = LocalGeodeticMessenger.getLocalLastPostUri();
				assertEquals(postURI,"spotRailcar");
				String postURIData = LocalGeodeticMessenger.getLocalLastPostUriData();
				// Expected reference R.MYTRAIN2:MYCAR1.A.1.B: the outbound train appears where the
				// other tests expect MYTRAIN1, and is40ftSlot is N for the 20' data.
				for (String uri : Arrays.asList("yardId=[MAIN]","complexId=[ECN4]","operatorId=[NAVIS]","posCartesianX=[11.1]","posCartesianY=[22.1]",
						"positionRefID=[R.MYTRAIN2:MYCAR1.A.1.B]","facilityId=[DPWA]","is40ftSlot=[N]")) {
					assertTrue(postURIData.contains(uri));
				}
			}
		};
		template.initAndExecute();
	}
  
  /**
   * Scenario to validate FORM_DISPATCH_LIFTED response and the posted spot data with Cartesian Points (Cartesian X, Cartesian Y and Height)
   * Case: lift a 40' container from the bottom slot of a rail car with only an inbound train
   */
  @Test
  public void testPositionUpdateCartesianRailBottomLift40() {
	    // Cartesian lift of a 40' container from the bottom slot of a car that has only an inbound
	    // train.
	    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
	      @Override
	      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
	        IEcn4Context context = inBootstrap.getContext();

	        // This car is built with only IN_TRAIN MYTRAIN1, so the reference is expected to name
	        // MYTRAIN1 as in the two-train tests.
	        createRailCarIBVisit(CAR_ID_NO_SPACE, context);
	        prepareRMGs(context);
	        prepareDataDischarge40BottomData(CAR_ID_NO_SPACE, context);
	        prepareGeodeticDataWithCartesianPoints(CAR_ID_NO_SPACE, context);
	        assertJobListDispatch(context);
	        assertPDSLiftContainer(context);
	      }

	      private void assertJobListDispatch(IEcn4Context inContext) throws Exception {
	        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
	            "  <che CHID='720'>" +
	            "    <joblist fromEQID='TEST0000001' size='1'/>" +
	            "  </che>" +
	            "</message>";
	            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
	            // With the 40' bottom data the total is 3, as in the geodetic 40' bottom test.
	            assertMessageRequestResponseXPath(
	            "<message type='2609'  MSID='8'>" +
	            "  <che CHID='720'/>" +
	            "</message>", "//joblist[@totalCnt='3']", inContext);
	            
	            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
	            assertNotNull(che);
	            CheECState ecState = che.getECState();
	            assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
	            assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
	            
	            String inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
	            "  <che CHID='720' action='A'>" +
	            "    <container EQID='TEST0000001'/>" +
	            "  </che>" +
	            "</message>";
	            // Pick of TEST0000001, moving the CHE to FORM_DISPATCH before the lift.
	            assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_DISPATCH']", inContext);
	            assertMessageRequestResponseXPath(
	            		"<message type='2609'  MSID='8'>" +
	            				"  <che CHID='720'/>" +
	            		"</message>", "//work[@count='1']", inContext);
	            		assertMessageRequestResponseXPath(
	            				"<message type='2609'  MSID='8'>" +
	            		           "  <che CHID='720'/>" +
	            		           "</message>", "//container[@EQID='TEST0000001']", inContext
	        					);
	          }
				
			private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
			
				// Same Cartesian point as the outbound-only test, 11.1, 22.1 and 290.0, matching
				// MYCAR1.AB1.
				String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
				"  <che CHID='720' action='L'>" +
				"    <container EQID='TEST0000001' />" +
				"    <position PPOS='' JPOS='CTR'>" +
				"      <cartesianData XCoordinate='11.1' YCoordinate='22.1' Height='290.0'/>" +
				"    </position>" +
				"  </che>" +
				"</message>";
			
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				String postURI = LocalGeodeticMessenger.getLocalLastPostUri();
				assertEquals(postURI,"spotRailcar");
				String postURIData = LocalGeodeticMessenger.getLocalLastPostUriData();
				// Expected R.MYTRAIN1:MYCAR1.A.1.B with is40ftSlot=[Y] for the 40ST container,
				// plus the two Cartesian pairs.
				for (String uri : Arrays.asList("yardId=[MAIN]","complexId=[ECN4]","operatorId=[NAVIS]","posCartesianX=[11.1]","posCartesianY=[22.1]",
						"positionRefID=[R.MYTRAIN1:MYCAR1.A.1.B]","facilityId=[DPWA]","is40ftSlot=[Y]")) {
					assertTrue(postURIData.contains(uri));
				}
			}
		};
		template.initAndExecute();
	}
  
  /**
   * Builds the 40-over-20 layout on car inCarId: TEST0000003 on AB2 with work instruction 3
   * cleared of its container, 40' TEST0000001 on the top slot AT1 with work instruction 1 going to
   * 330A04.A, and TEST0000002 on AB1 with work instruction 2 going to 330A06.A. Each work
   * instruction is marked with rail location type R and move kind RDSC. The car must already
   * exist, since slots are written as the car id plus a slot suffix.
   */
  private void prepareDataDischarge40Top20BottomData(@NotNull String inCarId, IEcn4Context inContext) {
    // Sets RL_LOAD to "1" in shared parameter set ECPRM1 before any work is prepared.
    DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");
    // Sets the yard block types of AF and AG, then records AF as associated with transfer-zone
    // block AG.
    WorkFlowTestUtil.setYardBlockType("AF", 8, inContext);
    WorkFlowTestUtil.setYardBlockType("AG", 3, inContext);
    setTransferZoneAssociation("AF", "AG",inContext);

    // Container TEST0000003 on slot AB2, detached from wi 3
    Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
    map.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
    map.put(ContainerPositionBizMetafield.LOC_SLOT, inCarId + ".AB2");
    // Work instruction 3 is updated through its key holder; its container gkey and then its
    // container pkey are each set to 0 in separate updates.
    DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), inContext);
    DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), inContext);
    Container cntr3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
    assertNotNull(cntr3);
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, map, inContext);
    // cntr3 was fetched before the position update, so reading its position afterwards checks that
    // the update reached the cached object; for car MYCAR1 the expected slot is MYCAR1.AB2.
    ContainerPosition cntrPos = cntr3.getPosition();
    assertNotNull(cntrPos);
    String locSlot3 = cntrPos.getLocSlot();
    assertEquals(inCarId + ".AB2", locSlot3);

    // Setup wi 1 - 330A04.A, TEST0000001, 40'
    Map<MetafieldId, Object> map1 = new HashMap<MetafieldId, Object>();
    map1.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
    map1.put(ContainerPositionBizMetafield.LOC_SLOT, inCarId + ".AT1");
    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
    assertNotNull(container);
    // The top-slot and 40' tests expect is40ftSlot=[Y] after this type change to 40ST.
    DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40ST"), inContext);
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, map1, inContext);
    ContainerPosition cntrPos1 = container.getPosition();
    assertNotNull(cntrPos1);
    String cntrSlot1 = cntrPos1.getLocSlot();
    assertEquals(inCarId+".AT1", cntrSlot1);
    // Prepares work instruction 1 toward 330A04.A, then fetches it by key to set location type R
    // and move kind RDSC; getLocSlot must still return 330A04.A, not a car slot.
    WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder1, "330A04.A", inContext);
    WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
    assertNotNull(wi);
    // Move kind is stored as the enum's name, while location type is stored as a Character.
    DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, Character.valueOf('R')), inContext);
    DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
    String locSlot1 = wi.getLocSlot();
    assertEquals("330A04.A", locSlot1);

    // Setup wi 2 - 330A06.A, TEST0000002
    Map<MetafieldId, Object> map2 = new HashMap<MetafieldId, Object>();
    map2.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
    // TEST0000002 goes on the bottom slot AB1, under TEST0000001 on AT1.
    map2.put(ContainerPositionBizMetafield.LOC_SLOT, inCarId + ".AB1");
    Container cntr2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
    assertNotNull(cntr2);
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, map2, inContext);
    // Work instruction 2 gets the same treatment as work instruction 1 but toward 330A06.A; the
    // position of TEST0000002 is not read back here.
    WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder2, "330A06.A", inContext);
    WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
    assertNotNull(wi2);
    DomainModelTestUtil.update(wi2, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, Character.valueOf('R')), inContext);
    DomainModelTestUtil.update(wi2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
    String locSlot2 = wi2.getLocSlot();
    assertEquals("330A06.A", locSlot2);
  }
  
  /**
   * Same steps as the 40-over-20 setup, except that TEST0000001 keeps its equipment type and is
   * placed on AB1 instead of AT1. TEST0000002 is also placed on AB1, so both containers report the
   * same car slot, and TEST0000003 still goes to AB2 after work instruction 3 is cleared of its
   * container.
   */
  private void prepareDataDischarge20BottomData(@NotNull String inCarId, IEcn4Context inContext) {
    // Same shared parameter, block types and transfer-zone association as the other two data
    // setups.
    DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");
    WorkFlowTestUtil.setYardBlockType("AF", 8, inContext);
    WorkFlowTestUtil.setYardBlockType("AG", 3, inContext);
    setTransferZoneAssociation("AF", "AG",inContext);

    // Container TEST0000003 on slot AB2, detached from wi 3
    Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
    map.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
    map.put(ContainerPositionBizMetafield.LOC_SLOT, inCarId + ".AB2");
    DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), inContext);
    DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), inContext);
    Container cntr3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
    assertNotNull(cntr3);
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, map, inContext);
    ContainerPosition cntrPos = cntr3.getPosition();
    assertNotNull(cntrPos);
    String locSlot3 = cntrPos.getLocSlot();
    assertEquals(inCarId + ".AB2", locSlot3);

    // Setup wi 1 - 330A04.A, TEST0000001
    Map<MetafieldId, Object> map1 = new HashMap<MetafieldId, Object>();
    map1.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
    // TEST0000001 goes to the bottom slot here, which is what the bottom-lift tests expect as
    // .A.1.B.
    map1.put(ContainerPositionBizMetafield.LOC_SLOT, inCarId + ".AB1");
    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
    assertNotNull(container);
    // No equipment type update precedes this move, so this data gives the 20' expectation
    // is40ftSlot=[N].
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, map1, inContext);
    ContainerPosition cntrPos1 = container.getPosition();
    assertNotNull(cntrPos1);
    String cntrSlot1 = cntrPos1.getLocSlot();
    assertEquals(inCarId+".AB1", cntrSlot1);
    // Work instruction 1 is prepared toward 330A04.A and marked rail and RDSC, as in the
    // 40-over-20 setup.
    WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder1, "330A04.A", inContext);
    WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
    assertNotNull(wi);
    DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, Character.valueOf('R')), inContext);
    DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
    String locSlot1 = wi.getLocSlot();
    assertEquals("330A04.A", locSlot1);

    // Setup wi 2 - 330A06.A, TEST0000002
    Map<MetafieldId, Object> map2 = new HashMap<MetafieldId, Object>();
    map2.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
    // TEST0000002 is given the same slot, AB1, as TEST0000001 in this setup.
    map2.put(ContainerPositionBizMetafield.LOC_SLOT, inCarId + ".AB1");
    Container cntr2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
    assertNotNull(cntr2);
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, map2, inContext);
    // Work instruction 2 is prepared toward 330A06.A and marked rail and RDSC.
    WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder2, "330A06.A", inContext);
    WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
    assertNotNull(wi2);
    DomainModelTestUtil.update(wi2, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, Character.valueOf('R')), inContext);
    DomainModelTestUtil.update(wi2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
    String locSlot2 = wi2.getLocSlot();
    assertEquals("330A06.A", locSlot2);
  }
  
  /**
   * Reduced setup: only TEST0000001 is moved, to AB1 as a 40ST container, and only work
   * instruction 1 is prepared; containers 2 and 3 and work instructions 2 and 3 are not touched by
   * this method.
   */
  private void prepareDataDischarge40BottomData(@NotNull String inCarId, IEcn4Context inContext) {
    // Shared parameter, block types and transfer-zone association match the other two setups.
    DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");
    WorkFlowTestUtil.setYardBlockType("AF", 8, inContext);
    WorkFlowTestUtil.setYardBlockType("AG", 3, inContext);
    setTransferZoneAssociation("AF", "AG",inContext);

    // Setup wi1 - 330A04.A, TEST0000001, 40'
    Map<MetafieldId, Object> map1 = new HashMap<MetafieldId, Object>();
    map1.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
    map1.put(ContainerPositionBizMetafield.LOC_SLOT, inCarId + ".AB1");
    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
    assertNotNull(container);
    // The 40ST type is set before the move so the bottom 40' tests can expect is40ftSlot=[Y] from
    // AB1.
    DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40ST"), inContext);
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, map1, inContext);
    ContainerPosition cntrPos1 = container.getPosition();
    assertNotNull(cntrPos1);
    String cntrSlot1 = cntrPos1.getLocSlot();
    assertEquals(inCarId + ".AB1", cntrSlot1);
    // Work instruction 1 is prepared toward 330A04.A and then marked as rail location with move
    // kind RDSC.
    WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder1, "330A04.A", inContext);
    WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
    assertNotNull(wi);
    DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, Character.valueOf('R')), inContext);
    DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
    String locSlot1 = wi.getLocSlot();
    assertEquals("330A04.A", locSlot1);
  }

  /**
   * Registers in the cache a rail car named inCarId that has inbound train MYTRAIN1 and outbound
   * train MYTRAIN2, on track 4 slot 2 with its direction flipped. The car is first built as a raw
   * XpsObject from a field map, turned into a domain object, and then added to the Car mapper
   * inside a write action.
   */
  private void createRailCarIbObVisits(@NotNull String inCarId, IEcn4Context inContext) {
    // The Car bundle supplies both the factory used to build the car and the mapper that adds it
    // to the cache.
    IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
    assertNotNull(carIBundle);
    IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();
    final XpsObject xpsCar;
    {
      Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
      // All three car builders use the same fixed gkey and pkey, -5001; each test calls only one
      // of them.
      values.put(XpsObjectSharedBizMetafield.G_KEY, -5001L);
      values.put(XpsObjectSharedBizMetafield.P_KEY, -5001L);
      values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
      // ENTITY_NAME and CAR_ID both take inCarId, the value the tests expect between the train and
      // the slot in positionRefID, spaces included.
      values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, inCarId);
      values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
      // Both trains are set; tests using this car expect MYTRAIN1 in the posted reference.
      values.put(CarBizMetafield.OUT_TRAIN, "MYTRAIN2");
      values.put(CarBizMetafield.IN_TRAIN, "MYTRAIN1");
      values.put(CarBizMetafield.CAR_ID, inCarId);
      values.put(CarBizMetafield.SLOT, "2");
      values.put(CarBizMetafield.TRACK, "4");
      values.put(CarBizMetafield.DIRECTION_FLIPPED, Boolean.TRUE);
      xpsCar = carFactory.createXpsObject(values);
    }
    // The factory gets the task queue while building the domain object, and process runs whatever
    // it queued before the car is handed to the mapper.
    ITaskQueue taskQueue = new TaskQueue(inContext);
    final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
    taskQueue.process();
    // Adding to the mapper happens inside a write action; execute returns the result and
    // throwExceptionIfExists rethrows any failure captured by the action, so a setup error stops
    // the test here instead of at a later message.
    AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
      @Override
      protected void run(@NotNull ActionResult<Void> inResult) {
        carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
      }
    };
    ActionResult<Void> actionResult = testAction.execute();
    actionResult.throwExceptionIfExists();

    assertNotNull(xpsCar);
  }

  /**
   * Same as the two-train builder but sets only IN_TRAIN MYTRAIN1; the Cartesian 40' bottom test
   * uses it and still expects MYTRAIN1 in the reference.
   */
  private void createRailCarIBVisit(@NotNull String inCarId, IEcn4Context inContext) {
    IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
    assertNotNull(carIBundle);
    IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();
    final XpsObject xpsCar;
    {
      Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
      values.put(XpsObjectSharedBizMetafield.G_KEY, -5001L);
      values.put(XpsObjectSharedBizMetafield.P_KEY, -5001L);
      values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
      values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, inCarId);
      values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
      // No OUT_TRAIN is put in the map for this car.
      values.put(CarBizMetafield.IN_TRAIN, "MYTRAIN1");
      values.put(CarBizMetafield.CAR_ID, inCarId);
      values.put(CarBizMetafield.SLOT, "2");
      values.put(CarBizMetafield.TRACK, "4");
      values.put(CarBizMetafield.DIRECTION_FLIPPED, Boolean.TRUE);
      xpsCar = carFactory.createXpsObject(values);
    }
    // The queue is processed before the write action, as in the two-train builder.
    ITaskQueue taskQueue = new TaskQueue(inContext);
    final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
    taskQueue.process();
    AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
      @Override
      protected void run(@NotNull ActionResult<Void> inResult) {
        carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
      }
    };
    ActionResult<Void> actionResult = testAction.execute();
    actionResult.throwExceptionIfExists();
    
    assertNotNull(xpsCar);
  }

  /**
   * Same as the two-train builder but sets only OUT_TRAIN MYTRAIN2; the Cartesian 20' bottom test
   * uses it and expects MYTRAIN2 in the reference.
   */
  private void createRailCarOBVisit(@NotNull String inCarId, IEcn4Context inContext) {
    IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
    assertNotNull(carIBundle);
    IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();
    final XpsObject xpsCar;
    {
      Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
      values.put(XpsObjectSharedBizMetafield.G_KEY, -5001L);
      values.put(XpsObjectSharedBizMetafield.P_KEY, -5001L);
      values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
      values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, inCarId);
      values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
      // No IN_TRAIN is put in the map for this car.
      values.put(CarBizMetafield.OUT_TRAIN, "MYTRAIN2");
      values.put(CarBizMetafield.CAR_ID, inCarId);
      values.put(CarBizMetafield.SLOT, "2");
      values.put(CarBizMetafield.TRACK, "4");
      values.put(CarBizMetafield.DIRECTION_FLIPPED, Boolean.TRUE);
      xpsCar = carFactory.createXpsObject(values);
    }
    // The queue is processed before the write action, as in the other builders.
    ITaskQueue taskQueue = new TaskQueue(inContext);
    final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
    taskQueue.process();
    AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
      @Override
      protected void run(@NotNull ActionResult<Void> inResult) {
        carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
      }
    };
    ActionResult<Void> actionResult = testAction.execute();
    actionResult.throwExceptionIfExists();

    assertNotNull(xpsCar);
  }

  /**
   * Turns each CHE in eqids, here only 720, into an RMG that requires a handler, with its _powRef
   * nulled and _pow zeroed, and logs it in as available; afterwards the last position of the CHE
   * behind CHE_720_NK is cleared.
   */
  private void prepareRMGs(IEcn4Context inContext) throws Exception {
    String[] eqids = { "720" };
    for (String eqid : eqids) {
      Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
      assertNotNull(liftChe);
      // Ecn4Util.setValue writes the named fields directly; the enums are written as their ordinal
      // cast to long, so reordering the constants of CheKind or CheOperatingMode would change the
      // stored values.
      Ecn4Util.setValue(liftChe, "_cheKind", (long)CheKind.RMG.ordinal());
      Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long)CheOperatingMode.REQUIRE_HANDLER.ordinal());
      Ecn4Util.setValue(liftChe, "_powRef", null);
      Ecn4Util.setValue(liftChe, "_pow", 0L);
      // Login runs after the fields are set, so the login messages already see the CHE as an RMG.
      loginAvailableRMG(liftChe.getShortName(), inContext);
    }

    // The CHE is fetched again through the inherited CHE_720_NK key, after login, and its
    // LAST_POSITION is updated to an empty string.
    Che rmg = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
    assertNotNull(rmg);
    CheECState ecState = rmg.getCheECState();
    DomainModelTestUtil.update(ecState, Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION, ""), inContext);
  }

  /**
   * Logs the CHE in, then sends a FORM_UNAVAILABLE request with AVAL A in pool UNASSIGNED, then an
   * empty job-list request from FORM_IDLE; each reply is only checked to be non-null, not for its
   * content.
   */
  private void loginAvailableRMG(String inCheId, IEcn4Context inContext) {
    loginEquipment(inCheId, inContext);

    String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>"
        + "  <che CHID='"  + inCheId + "'>" + "    <user AVAL='A' PGRM='CHE' LOGN='1234'>"
        + "      <pool name='UNASSIGNED'/>" + "    </user>" + "  </che>"
        + "</message>";
    // The reply to the availability request must exist before the idle request is sent.
    Document outputMessage = sendRequest(inputMsg, inContext);
    assertNotNull(outputMessage);

    // The joblist element has no attributes here, unlike the test's later idle request that names
    // TEST0000001 and size 1.
    String inputMsg1 = "<message type='2724' formId='FORM_IDLE' MSID='8'>"
        + "  <che CHID='" + inCheId + "'>" + "    <joblist />"
        + "  </che>" + "</message>";
    Document outputMessage1 = sendRequest(inputMsg1, inContext);
    assertNotNull(outputMessage1);

  }

  /**
   * Sends FORM_LOGIN with AVAL L, PGRM CHE and pool UNASSIGNED for the given CHID; only the
   * presence of a reply is checked.
   */
  private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
    final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>"
        + "  <che CHID='"  + inEqid + "'>" + "    <user AVAL='L' PGRM='CHE' LOGN='1111'>"
        + "      <pool name='UNASSIGNED'/>" + "    </user>" + "  </che>"
        + "</message>";
    Document outputMessage = sendRequest(inputMsg, inContext);
    assertNotNull(outputMessage);
  }
  
  /**
   * Add Geodetic Points (latitude, longitude, height) and Cartesian Points (X, Y and Z) bin mappings
   */
  private static void prepareGeodeticDataWithCartesianPoints(@NotNull String inCarId, @NotNull IEcn4Context inContext) {
    // The mappings go to the messenger owned by the context's geodetic manager, which is also
    // where the lift handling finds them.
    IGeodeticManager geodeticManager = inContext.getGeodeticManager();
    IGeodeticMessenger messenger = geodeticManager.getGeodeticMessenger();
    // Argument order as the lifts match it: latitude, longitude, height, heading, Cartesian X,
    // Cartesian Y, Cartesian height, a null, the bin, its kind and false. The five rows at
    // latitude 100.0, longitude 101.0 differ only by height and Cartesian point: heights 290 and
    // 294 lead to AB1, heights 580, 295 and 685 to AT1.
    messenger.addBinMapping("100.0", "101.0", "290", "240.0", "11.1", "22.1", "290.0",null,inCarId + ".AB1", "Rail", false);
    messenger.addBinMapping("100.0", "101.0", "294", "240.0", "11.3", "22.3", "294.0",null,inCarId + ".AB1", "Rail", false);
    // Height 580 with X 11.2 and Y 22.2 is the row the top-slot lifts match, both geodetic and
    // Cartesian.
    messenger.addBinMapping("100.0", "101.0", "580", "240.0", "11.2", "22.2", "580.0",null,inCarId + ".AT1", "Rail", false);
    messenger.addBinMapping("100.0", "101.0", "295", "240.0", "11.5", "22.5", "295.0",null,inCarId + ".AT1", "Rail", false);
    messenger.addBinMapping("100.0", "101.0", "685", "240.0", "11.7", "22.7", "685.0",null,inCarId + ".AT1", "Rail", false);

    // Second car position, slots AB2 and AT2, at latitude 110.1 and longitude 111.1; none of the
    // lifts in this class send this point.
    messenger.addBinMapping("110.1", "111.1", "290", "240.0", "44.1", "55.1", "290.0",null, inCarId + ".AB2", "Rail", false);
    messenger.addBinMapping("110.1", "111.1", "580", "240.0", "44.2", "55.2", "580.0",null, inCarId + ".AT2", "Rail", false);
    
    // Wheeled bins for the two work instruction destinations, 330A04.A and 330A06.A, at their own
    // distinct points.
    messenger.addBinMapping("120.0", "121.0", "290", "240.0", "77.1", "88.1", "290.0", null, "330A04.A", "Wheeled", false);
    messenger.addBinMapping("120.1", "121.1", "290", "240.0", "77.8", "88.8", "290.0", null, "330A06.A", "Wheeled", false);
    
    // Two more wheeled bins, 289A02.A and R0173; none of the lifts in this class match them.
    messenger.addBinMapping("130.0", "130.1", "290", "240.0", "81.1", "91.1", "290.0", null, "289A02.A", "Wheeled", false);
    messenger.addBinMapping("131.0", "131.1", "290", "240.0", "82.1", "92.1", "290.0", null, "R0173", "Wheeled", false);
    // Rail row whose bin is NO_SLOT; the Cartesian no-slot test lifts exactly at X 82.2, Y 92.4
    // and height 290.0 and expects no post. Its longitude 199.0 also differs from the 100.0 sent
    // by the geodetic no-slot test.
    messenger.addBinMapping("100.0", "199.0", "290", "240.0", "82.2", "92.4", "290.0", null, "NO_SLOT", "Rail", false);
  }
  
  /***
   * Associating Transfer Zone block to Stack block
   */
  private void setTransferZoneAssociation(@NotNull String inStackBlock, @NotNull String inTZBlock, @NotNull IEcn4Context inContext) {
    // Each call adds a new association record for the given pair; nothing here checks whether the
    // pair is already present. Every data setup calls it with stack block AF and transfer-zone
    // block AG.
    IXpsYardModel yardModel = DomainObjectHandlerTestUtil.getYardModel(inContext);
    assert yardModel != null;
    IXpsTransferZoneAssociationManager tzAssocManager = yardModel.getTZAssociationManager();

    XpsTransferZoneAssociation xpsTransferZoneAssociation = new XpsTransferZoneAssociation(inStackBlock, inTZBlock);

    tzAssocManager.addRecord(xpsTransferZoneAssociation);
  }

  /**
   * Natural keys of the three test containers, used by the data setups to fetch and move them in
   * the cache.
   */
  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
  private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
  private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
  /**
   * Key holders for work instructions 1 to 3; 1 and 2 are prepared by the data setups, while 3 is
   * only cleared of its container in the two setups that place TEST0000003.
   */
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

  /**
   * Car ids with and without an embedded space; the spaced one lets a test check that the space is
   * kept in the posted positionRefID.
   */
  private static final String CAR_ID_NO_SPACE = "MYCAR1";
  private static final String CAR_ID_WITH_SPACE = "MY CAR1";
}
