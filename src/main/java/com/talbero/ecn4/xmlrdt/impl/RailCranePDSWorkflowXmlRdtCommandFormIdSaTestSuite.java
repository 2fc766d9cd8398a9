/*
 * Exercises crane 720's lift and drop handling against a rail car. Each test posts XML request
 * strings through the base class's sendRequest and assertMessageRequestResponse helpers, then
 * reads containers, work instructions and crane state back from the cache. Each test wraps its
 * steps in an anonymous CacheTemplate whose execute first seeds data: the car from createRailCar,
 * the crane, container positions, work instructions and the bin table of
 * prepareGeodeticDataWithCartesianPoints. It then sends requests in a fixed order, because each
 * request names the form the previous response left the crane on. The key fields are shared by all
 * tests, the private helpers at the bottom are reused across templates, and several templates
 * declare same-named helpers of their own that take precedence inside them.
 */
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
import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import com.talbero.ecn4.model.api.LocOrientation;
import java.io.IOException;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.xml.sax.SAXException;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.EcEvent;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.EcEventDomainModelListener;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.xpscache.CheECStateBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import static junit.framework.TestCase.assertEquals;
import static junit.framework.TestCase.assertNotNull;
import static junit.framework.TestCase.assertTrue;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import java.util.HashMap;
import java.util.Map;
import org.apache.commons.collections.map.SingletonMap;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.geodetic.api.IGeodeticManager;
import com.talbero.ecn4.geodetic.api.IGeodeticMessenger;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.memory.impl.TaskQueue;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.model.impl.Car;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.mapper.api.IWorkShiftMapper;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.model.impl.WorkShift;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.WorkShiftBizMetafield;
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociationManager;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.XpsTransferZoneAssociation;
import java.util.Date;
import java.util.Iterator;
import java.util.List;


/**
 * Rail crane PDS workflow tests that drive job list, dispatch, lift and drop requests
 * and check the resulting container and crane state.
 */
@Test(groups = "xmlrdt")
public class RailCranePDSWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    /**
     * Containers 1 and 2 are the units moved by nearly every flow. The EQID attributes written
     * into the request strings are these same identifiers, so renaming a key means editing the XML
     * literals too.
     */
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private static final String QUEUE = " yard-Admin ";
  /**
   * Container 3 mostly serves as an occupant. The load and discharge preparations park it in
   * MYCAR1.AB2 or 330A08.A and unlink its work instruction, and the wheeled-slot test names it as
   * container 1's chassis.
   */
  private final ContainerNaturalKey        _containerNaturalKey3     = ContainerNaturalKey.get("TEST0000003");
  /**
   * Fixed work instruction keys, looked up with getDomainObjectByKey. The preparation helpers
   * retarget these instructions with prepareSingleWorkInstruction and metafield updates, and take
   * one out of play by zeroing its CONTAINER_GKEY and CONTAINER_PKEY.
   */
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

    /**
     * Used by the cancel-job tests for prepareRMG, login and availability, and to fetch the crane
     * in prepareData. Its name must stay equal to the CHID='720' literal those tests hard-code in
     * their requests.
     */
    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

    //--- Pre-assigned Natural Keys ---------------------------------
    private static final PoolNaturalKey POOL_NATURAL_KEY = PoolNaturalKey.get("K32");
    /**
     * Pool and point of work share the short name K32 but are keys of different types. prepareData
     * sets the pool on the crane and as the point of work's owner pool, then sets the point of
     * work on the crane.
     */
    private static final PointOfWorkNaturalKey POINT_OF_WORK_NATURAL_KEY = PointOfWorkNaturalKey.get("K32");
    /**
     * prepareData fetches this queue by natural key and relates it, alongside the rail queue
     * fetched by fixed key, to the work shift owned by the rail point of work.
     */
    private static final WorkQueueNaturalKey WORK_QUEUE_NATURAL_KEY = WorkQueueNaturalKey.get("yard-Admin");

    /**
     * Two-container load onto one car. Container 1 travels from 330A04.A to bottom slot
     * MYCAR1.AB1, and container 2 from 330A06.A to top slot MYCAR1.AT1. Each goes through job
     * list, accept, geodetic lift and geodetic drop, and after each drop the test checks the slot,
     * location type and stored coordinates.
     */
    @Test()
    public void testRailPDSLoad() {
        // The anonymous template holds the test steps as private methods; they run from execute,
        // which is reached through initAndExecute at the end with the bootstrap for
        // TestConfiguration.DEFAULT.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                // One context from the bootstrap is passed to every step, so data seeded here and
                // state changed by each request carry over to the next step.
                IEcn4Context context = inBootstrap.getContext();
                // Seeding runs before any request. The car supplies the MYCAR1 slots the work
                // instructions target, prepareRMGs logs the crane in and makes it available,
                // prepareDataLoad20Bottom40Top sets up both load jobs, and the bin table lets
                // geodetic positions resolve to slots.
                createRailCar(context);
                prepareRMGs(context);
                prepareDataLoad20Bottom40Top(context);
                prepareGeodeticDataWithCartesianPoints(context);

                // Container 1 is lifted and dropped before container 2 is even listed.
                // assertJobListDispatch2 then expects totalCnt 1, against 2 in the first round.
                assertJobListDispatch1(context);
                assertPDSLiftContainer1(context);
                assertPDSDrop1ToRailCarBottom(context);

                assertJobListDispatch2(context);
                assertPDSLiftContainer2(context);
                assertPDSDrop2ToRailCarTop(context);
            }

            // Opens the job list from FORM_JOB_LIST for a window of one entry starting at
            // TEST0000001. It then asks for the crane's current view with a type 2609 request,
            // which must count both jobs prepared by prepareDataLoad20Bottom40Top (totalCnt 2).
            private void assertJobListDispatch1(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2724' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                // Only the form of the response is checked here; the job count is read from the
                // separate 2609 request below.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                         "//joblist[@totalCnt='2']",
                        inContext);

                // Looking at the list must not start a job: the crane's EC state is expected to be
                // IDLE with status WORKING before the accept below.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

                // action='A' with a container EQID accepts that container's job. The response must
                // switch to FORM_DISPATCH, and the two 2609 follow-ups require exactly one work
                // item, for TEST0000001.
                String inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_DISPATCH']", inContext);

                // After the accept the crane must hold exactly one work item; the next request
                // checks which container it is.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//work[@count='1']",
                        inContext);

                assertMessageRequestResponseXPath(
                    "<message type='2609'  MSID='8'>" +
                            "  <che CHID='720'/>" +
                            "</message>",
                    "//container[@EQID='TEST0000001']",
                    inContext);
            }

            // Lifts at geodetic point 120.0/121.0, height 440, heading 240.0. This is the 330A04.A
            // wheeled row of the bin table and the slot where prepareDataLoad20Bottom40Top placed
            // container 1. PPOS is blank, so no slot name accompanies the point, and the crane
            // must move to FORM_DISPATCH_LIFTED.
            private void assertPDSLiftContainer1(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='120.0' Longitude='121.0' Height='440' Heading='240.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                // Moving to FORM_DISPATCH_LIFTED is the only check after the lift; container
                // position is read after the drop.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
            }

            // Drops at 100.0/101.0, height 440, heading 240.0, matching the first MYCAR1.AB1 row
            // of the bin table with cartesian 11.1, 22.1, 440.0. Only a non-null response is
            // required; the real checks read container 1's position afterwards.
            private void assertPDSDrop1ToRailCarBottom(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='100.0' Longitude='101.0' Height='440' Heading='240.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);

                // Container 1 is fetched again after the drop so that the assertions see the
                // position the drop wrote.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                ContainerPosition cntrPos = container.getContainerPosition();

                // MYCAR1.AB1 is both the mapped bin and the slot work instruction 1 targets, so
                // this step cannot tell the two apart; testRailPDSLoadToAlternateSlot covers a
                // drop away from the planned slot.
                String YardPos = cntrPos.getLocSlot();
                TestCase.assertEquals("MYCAR1.AB1", YardPos);

                // 'R' matches the location type the preparation gave the rail-bound work
                // instructions; the discharge tests expect 'Y' once a container lands in a wheeled
                // yard slot.
                char locType = cntrPos.getLocType();
                TestCase.assertEquals('R', locType);

                // dropped on MYCAR1.AB1
                Point3D yardPoint = cntrPos.getLocPdsCoordinates();
                TestCase.assertNotNull(yardPoint);
                // Both sides are boxed with Double.valueOf, so assertEquals(Object, Object)
                // compares them through Double.equals with no tolerance. The stored coordinates
                // must equal bit for bit the doubles from the bin row strings 11.1, 22.1 and
                // 440.0.
                TestCase.assertEquals(Double.valueOf(11.1), Double.valueOf(yardPoint.getX()));
                TestCase.assertEquals(Double.valueOf(22.1), Double.valueOf(yardPoint.getY()));
                TestCase.assertEquals(Double.valueOf(440), Double.valueOf(yardPoint.getZ()));
            }

            // Second round. With container 1 already on the car only one job remains, so totalCnt
            // is 1. The listed entry must also carry the car data createRailCar wrote.
            private void assertJobListDispatch2(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2724' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000002' size='1'/>" +
                        "  </che>" +
                        "</message>";

                // Sends the request once and keeps the response text, so the six XPath checks
                // below all read the same response.
                String response = assertMessageRequestResponse(inputMsg, inContext);

                assertXPath("/message[@formId='FORM_JOB_LIST']", response);
                assertXPath("//joblist[@totalCnt='1']", response);
                // The expected MYTRAIN1 and MYTRAIN2 are the IN_TRAIN and OUT_TRAIN values
                // createRailCar stores on the car.
                assertXPath("//container[@ITRN='MYTRAIN1']", response);
                assertXPath("//container[@OTRN='MYTRAIN2']", response);
                // TRACK 4 and SPOT 2 likewise match the TRACK and SLOT values given to the car.
                assertXPath("//position[@TRACK='4']",response);
                assertXPath("//position[@SPOT='2']",response);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

                // Accepts container 2 the same way as container 1. The crane is again IDLE and
                // WORKING before it, which shows the first drop closed the first job's step.
                String inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000002'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_DISPATCH']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//work[@count='1']",
                        inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000002']",
                        inContext);
            }

            // Lifts at 120.1/121.1, the 330A06.A row, which is where prepareDataLoad20Bottom40Top
            // parked container 2.
            private void assertPDSLiftContainer2(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='120.1' Longitude='121.1' Height='440' Heading='240.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
            }

            // Same ground point as drop 1 but height 730, the row with cartesian 11.2, 22.2,
            // 730.0. That row names MYCAR1.AB1, yet the expected slot is MYCAR1.AT1, the top slot
            // work instruction 2 targets, so the recorded slot does not come straight from the
            // row's bin name.
            private void assertPDSDrop2ToRailCarTop(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='100.0' Longitude='101.0' Height='730' Heading='240.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                // sendRequest returns the response as a JDOM Document. This drop is judged by
                // container state afterwards, not by the form it answers with.
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container);
                ContainerPosition cntrPos = container.getContainerPosition();

                char locType = cntrPos.getLocType();
                TestCase.assertEquals('R', locType);

                String YardPos = cntrPos.getLocSlot();
                TestCase.assertEquals("MYCAR1.AT1", YardPos);

                Point3D yardPoint = cntrPos.getLocPdsCoordinates();
                TestCase.assertNotNull(yardPoint);
                // x and y differ from drop 1's values although the geodetic latitude and longitude
                // are the same; only the height picked a different row.
                TestCase.assertEquals(Double.valueOf(11.2), Double.valueOf(yardPoint.getX()));
                TestCase.assertEquals(Double.valueOf(22.2), Double.valueOf(yardPoint.getY()));
                TestCase.assertEquals(Double.valueOf(730), Double.valueOf(yardPoint.getZ()));
            }
        };
        // execute and its steps run only through this call.
        template.initAndExecute();
    }

	/**
	 * Rail PDS. Container going from RMG to RailCar.
	 *		- Confirm Door direction when container lifted and dropped on rail
	 */
	public void testRailPDSLoadDoorDirection() {
		// Repeats the load flow of testRailPDSLoad with a DOOR attribute on each position and
		// checks only the stored orientation: East after lift 1, West after drop 1, North after
		// lift 2 and South after drop 2. As a public method of a class annotated with TestNG's
		// @Test, it runs as a test in group xmlrdt.
		CacheTemplate dbTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				createRailCar(context);
				prepareRMGs(context);

				prepareDataLoad20Bottom40Top(context);
				prepareGeodeticDataWithCartesianPoints(context);

				assertJobListDispatch1(context);
				assertPDSLiftContainer1(context);//Lift 1 Container
				assertPDSDrop1ToRailCarBottom(context);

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
				// The 2609 checks are inlined here; counts, state checks and the accept request
				// are the same as in testRailPDSLoad.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//joblist[@totalCnt='2']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				CheECState cheECState = che.getECState();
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
				// DOOR='East' is on the lift request. assertDoorDirection reads the orientation
				// right after FORM_DISPATCH_LIFTED, so the lift itself must store it, before any
				// drop.
				String requestMessage =
						"<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
								"  <che CHID='720' action='L'>" +
								"    <position PPOS='' JPOS='CTR' DOOR='East'>" +
								"      <geodeticData  Latitude='120.0' Longitude='121.0' Height='440' Heading='240.0'/>" +
								"    </position>" +
								"  </che>" +
								"</message>";
				// First the form switch, then the orientation read from container 1.
				assertMessageRequestResponseXPath(requestMessage, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
			    assertDoorDirection(container, LocOrientation.EAST);
			}

			private void assertPDSDrop1ToRailCarBottom(final IEcn4Context inContext) throws Exception {
				// The drop sends West, different from the East given at lift, and the stored
				// orientation must follow the drop's value.
				String requestMessage =
						"<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
								"  <che CHID='720' action='D'>" +
								"    <position PPOS='' JPOS='CTR' DOOR='West'>" +
								"      <geodeticData  Latitude='100.0' Longitude='101.0' Height='440' Heading='240.0'/>" +
								"    </position>" +
								"  </che>" +
								"</message>";
				// The drop response is not checked for a form; only the orientation change is.
				Document responseMessage = sendRequest(requestMessage, inContext);
				TestCase.assertNotNull(responseMessage);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
			    assertDoorDirection(container, LocOrientation.WEST);
			}
			// Same six checks on one job list response as in testRailPDSLoad; the parameter is
			// named context here but is the shared context.
			private void assertJobListDispatch2(final IEcn4Context context) throws Exception {
				String requestMessage1 = "<message type='2724' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='TEST0000002' size='1'/>" +
						"  </che>" +
						"</message>";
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
				// North at lift for container 2; the drop below sends South.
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

			private void assertPDSDrop2ToRailCarTop(final IEcn4Context inContext) throws Exception {
				// Drop at height 730 with DOOR South, the value that must replace the North stored
				// at lift.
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

	/**
	 * Cartesian variant of the load flow. Positions arrive as cartesianData XCoordinate,
	 * YCoordinate and Height, set to the output values of the bin table rows, and job list
	 * requests are posted from FORM_IDLE instead of FORM_JOB_LIST. The stored coordinates must
	 * equal the sent values, and like the door test this public method runs through the
	 * class-level annotation.
	 */
	public void testRailCartesianPDSLoad() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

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

			// The throws clause lists the checked SAXException, IOException and XpathException
			// from the XPath helpers instead of Exception.
			private void assertJobListDispatch1(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				// Job list is available
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='TEST0000001' size='1'/>" +
						"  </che>" +
						"</message>";
				// The request names FORM_IDLE as its form, yet the response must still be
				// FORM_JOB_LIST.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//joblist[@totalCnt='2']", inContext);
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

			// 77.1, 88.1, 440.0 are the cartesian outputs of the 330A04.A row, the yard slot
			// holding container 1.
			private void assertPDSLiftContainer1(IEcn4Context inContext) throws SAXException, IOException, XpathException {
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

			// Declares no checked exceptions because it only calls sendRequest and TestCase
			// assertions. 11.1, 22.1, 440.0 are the outputs of the first MYCAR1.AB1 row.
			private void assertPDSDrop1ToRailCarBottom(IEcn4Context inContext) {
				String inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='' JPOS='CTR'>" +
						"      <cartesianData XCoordinate='11.1' YCoordinate='22.1' Height='440.0'/>" +
						"    </position>" +
						"  </che>" +
						"</message>";
				// A plain sendRequest is enough here because the drop's response form is not part
				// of this check.
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
				ContainerPosition cntrPos = container.getContainerPosition();
				String yardPos = cntrPos.getLocSlot();
				// The slot must be MYCAR1.AB1, the bin of the row whose cartesian values were
				// sent.
				TestCase.assertEquals("MYCAR1.AB1", yardPos);
				char locType = cntrPos.getLocType();
				TestCase.assertEquals('R', locType);

				Point3D yardPoint = cntrPos.getLocPdsCoordinates();
				TestCase.assertNotNull(yardPoint);
				TestCase.assertEquals(Double.valueOf(11.1), Double.valueOf(yardPoint.getX()));
				TestCase.assertEquals(Double.valueOf(22.1), Double.valueOf(yardPoint.getY()));
				TestCase.assertEquals(Double.valueOf(440.0), Double.valueOf(yardPoint.getZ()));
			}

			// Here totalCnt 1 is checked on the 2609 follow-up, not on the job list response
			// itself.
			private void assertJobListDispatch2(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				// Job list is available
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='TEST0000002' size='1'/>" +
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

			// 77.8, 88.8, 440.0 match the 330A06.A row where container 2 waits.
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

			// Height 730.0 with 11.2/22.2 matches the top-slot row; the container must land in
			// MYCAR1.AT1 with exactly these coordinates.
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
				TestCase.assertEquals("MYCAR1.AT1", yardPos);

				Point3D yardPoint = cntrPos.getLocPdsCoordinates();
				TestCase.assertNotNull(yardPoint);
				TestCase.assertEquals(Double.valueOf(11.2), Double.valueOf(yardPoint.getX()));
				TestCase.assertEquals(Double.valueOf(22.2), Double.valueOf(yardPoint.getY()));
				TestCase.assertEquals(Double.valueOf(730.0), Double.valueOf(yardPoint.getZ()));
			}
		};
		template.initAndExecute();
	}



	/**
	 * A single load job planned for MYCAR1.AB1 is dropped elsewhere. The drop point 110.1/111.1 at
	 * 440 is the MYCAR1.AB2 row, and the container must be recorded in AB2 with that row's 44.1,
	 * 55.1, 440.0, so the drop position decides the slot.
	 */
	@Test
	public void testRailPDSLoadToAlternateSlot() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				createRailCar(context);
				prepareRMGs(context);
				// prepareDataLoadSingle20 unlinks work instructions 2 and 3, leaving work
				// instruction 1 as the only job.
				prepareDataLoadSingle20(context);
				prepareGeodeticDataWithCartesianPoints(context);

				assertJobListDispatch1(context);
				assertPDSLiftContainer1(context);
				assertPDSDrop1ToRailCarBottom(context);
			}

			private void assertJobListDispatch1(IEcn4Context inContext) throws Exception {
				// Job list is available
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='TEST0000001' size='1'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				// totalCnt is 1 because only work instruction 1 is still linked to a container.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//joblist[@totalCnt='1']", inContext);
				// The crane must be IDLE and WORKING before the single job is accepted.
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

			// 110.1/111.1 at height 440 appears only in the MYCAR1.AB2 rows of the bin table.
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
				TestCase.assertEquals("MYCAR1.AB2", yardPos);

				Point3D yardPoint = cntrPos.getLocPdsCoordinates();
				TestCase.assertNotNull(yardPoint);
				// 44.1, 55.1, 440.0 are the first AB2 row's outputs, not the 11.1, 22.1 a drop on
				// the planned AB1 would give.
				TestCase.assertEquals(Double.valueOf(44.1), Double.valueOf(yardPoint.getX()));
				TestCase.assertEquals(Double.valueOf(55.1), Double.valueOf(yardPoint.getY()));
				TestCase.assertEquals(Double.valueOf(440.0), Double.valueOf(yardPoint.getZ()));
			}
		};
		template.initAndExecute();
	}


  /**
   * Load through a truck and a wheeled spot. Truck 150 arrives with container 2 attached as its
   * chassis and is told to park that trailer. It then drives empty to 289A02.A, pulls container 1,
   * drives laden and parks it at R0173, and crane 720 lifts container 1 there and drops it on
   * MYCAR1.AB1. A listener records the 11 EC events of the whole run and their order is checked at
   * the end.
   */
  @Test
  public void testRailPDSLoadFromWheeledSlot() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Sets the same shared parameter value the preparation helpers set; this test builds its
        // data inline instead of calling one of them.
        DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");
        createRailCar(context);
        prepareRMGs(context);
        // Zeroing both container keys unlinks work instruction 2 from container 2, which
        // prepareChassis then turns into a chassis.
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
        prepareChassis(_containerNaturalKey2.toString(), context);
        prepareGeodeticDataWithCartesianPoints(context);
        // Block types are set for AF and L21 here, instead of the AF/AG pair used elsewhere.
        WorkFlowTestUtil.setYardBlockType("AF", 3, context);
        WorkFlowTestUtil.setYardBlockType("L21", 3, context);
        // The listener is attached before the crane and truck positions are written and before
        // prepareTrucks logs truck 150 in; the first event checked below is that login.
        final EcEventDomainModelListener listener = WorkFlowTestUtil.createEcEventDomainModelListener(null, context);
        listener.attach();
        // CHE_720_NK and CHE_150_NK come from the base class.
        Che rmg = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
        assertNotNull(rmg);
        CheECState ecState = rmg.getCheECState();
        // 203A is written as the crane's last position after the local prepareRMGs ran; event 9
        // (DSPT) must report it as the location slot.
        DomainModelTestUtil.update(ecState, Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION, "203A"), context);
        Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_150_NK, context);
        assertNotNull(truck);
        CheECState ecStateTruck = truck.getCheECState();
        // 211A for the truck is reported later as event 3's location slot.
        DomainModelTestUtil.update(ecStateTruck, Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION, "211A"), context);
        // Work instructions are prepared before prepareTrucks, so the truck becomes available with
        // work instruction 1 already pointing at MYCAR1.AB1.
        prepareWorkInstructions(context);
        prepareTrucks(context);
        //Truck  150
        assertReceiveJobOn150RequiringChassisPark(context);
        assert150AcknowledgesParkingChassis(context);
        assertDrive150EmptyToRow(context);
        assert150PullLadenChassisFromSpot(context);
        assert150DriveLadenChassis(context);
        assert150ParkLadenChassisAtWheeledSpot(context);
        //Truck  150 and RMG 720
        assertPDSLiftAndDivorceChassis(context);
        assertPDSDropToRail(context);
        // The check is handed to Ecn4Util.waitForEvent and succeeds only when the listener holds
        // exactly 11 events. The returned flag is asserted true before the events are read by
        // index.
        boolean eventsSet = Ecn4Util.waitForEvent(new IEventCheck() {
          @Override
          public boolean eventOccured() {
            ArrayList<EcEvent> events = listener.getEcEvents();
            return events.size() == 11;
          }
        }, 100, 1000);
        assertTrue("EcEventsSize", eventsSet);
        listener.detach();
        ArrayList<EcEvent> events = listener.getEcEvents();

        // Events 1 to 8 belong to truck 150 and events 9 to 11 to crane 720. Since each is read by
        // index, one extra or missing event shifts every later check.
        EcEvent event1 = events.get(0);
        assertEquals("150", event1.getCheName());
        assertEquals("LGON", event1.getTypeDescription());

        EcEvent event2 = events.get(1);
        assertEquals("150", event2.getCheName());
        assertEquals("AVAL", event2.getTypeDescription());

        EcEvent event3 = events.get(2);
        assertEquals("150", event3.getCheName());
        assertEquals("TYCO", event3.getTypeDescription());
        // TYCO reports the truck's last position 211A set above and, as unladen slot, the pickup
        // slot 289A02.A from prepareChassis.
        assertEquals("211A", event3.getLocSlot());
        assertEquals("289A02.A", event3.getUnladenLocSlot());

        EcEvent event4 = events.get(3);
        assertEquals("150", event4.getCheName());
        assertEquals("AYCO", event4.getTypeDescription());

        EcEvent event5 = events.get(4);
        assertEquals("150", event5.getCheName());
        assertEquals("TRDR", event5.getTypeDescription());

        EcEvent event6 = events.get(5);
        assertEquals("150", event6.getCheName());
        assertEquals("ARDR", event6.getTypeDescription());

        EcEvent event7 = events.get(6);
        assertEquals("150", event7.getCheName());
        assertEquals("IDLE", event7.getTypeDescription());

        EcEvent event8 = events.get(7);
        assertEquals("150", event8.getCheName());
        assertEquals("CMPL", event8.getTypeDescription());
        // CMPL ties the truck's completion to the wheeled spot R0173, with the pickup 289A02.A as
        // laden slot.
        assertEquals("R0173", event8.getLocSlot());
        assertEquals("289A02.A", event8.getLadenLocSlot());

        EcEvent event9 = events.get(8);
        // The crane's dispatch reports its last position 203A and the spot R0173 as the unladen
        // slot it will lift from.
        assertEquals("DSPT", event9.getTypeDescription());
        assertEquals("720", event9.getCheName());
        assertEquals("203A", event9.getLocSlot());
        assertEquals("R0173", event9.getUnladenLocSlot());

        EcEvent event10 = events.get(9);
        assertEquals("LIFT", event10.getTypeDescription());
        assertEquals("720", event10.getCheName());

        // The crane's DROP names R0173 as laden slot, the spot the container was lifted from.
        EcEvent event11 = events.get(10);
        assertEquals("DROP", event11.getTypeDescription());
        assertEquals("720", event11.getCheName());
        assertEquals("R0173", event11.getLadenLocSlot());
      }

      // Turns the given container into a chassis by setting equipment type 40CZ and
      // Q_EQUIPMENT_TYPE 'C', which isChassis must then report. It parks it at 289A02.A, names it
      // as container 1's chassis, and gives containers 1 and 2 the same line operator value.
      private void prepareChassis(@NotNull final String inEquipmentID, final IEcn4Context inContext) {
        Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
        assertNotNull(chassis);
        DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
        DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
        assertTrue(chassis.isChassis());
        DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(inEquipmentID), "289A02.A", inContext);
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        assertNotNull(container);
        // prepareWorkInstructions later replaces this CHASSIS value with container 3's id, and
        // that later value is what assertPDSLiftAndDivorceChassis expects before the lift.
        DomainModelTestUtil.update(container.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, inEquipmentID),
                                   inContext);
        for (ContainerNaturalKey key : Arrays.asList(_containerNaturalKey1, _containerNaturalKey2)) {
          DomainModelTestUtil.update(key, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"),
                                     inContext);
        }
      }

      // Declared inside this template, it takes precedence over the outer prepareRMGs here. It
      // logs the crane in and makes it available with the template's own helpers, without the
      // outer version's idle job list request and without writing LAST_POSITION.
      private void prepareRMGs(IEcn4Context inContext) throws Exception {
        String[] eqids = {"720"};
        for (String eqid : eqids) {
          Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
          assertNotNull(liftChe);
          // Private fields are written by name with enum ordinals cast to long, so renaming those
          // fields or reordering CheKind or CheOperatingMode changes what is stored. _powRef is
          // set to null and _pow to 0 before login.
          Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
          Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
          Ecn4Util.setValue(liftChe, "_powRef", null);
          Ecn4Util.setValue(liftChe, "_pow", 0L);
          loginRMG(inContext, liftChe.getShortName());
          becomeAvailableRMG(inContext, liftChe.getShortName());
        }
      }

      // Gives container 1 equipment type 4200 and container 3 as chassis, places it at 289A02.A
      // and asserts it is planned. It then retargets work instruction 1 to MYCAR1.AB1 with
      // location type 'R' and move kind RLOD.
      private void prepareWorkInstructions(final IEcn4Context inContext) {
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        assertNotNull(container);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, _containerNaturalKey3.toString()),
                                   inContext);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "289A02.A", inContext);
        assertContainerPlan(_containerNaturalKey1, true, inContext);
        WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder1, "MYCAR1.AB1", inContext);
        WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(),
                                                                              inContext);
        assertNotNull(wi);
        DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), inContext);
        DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()),
                                   inContext);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "289A02.A", inContext);
      }

      // Only truck 150 is prepared; its kind and operating mode are forced to TRUCK by ordinal
      // before it logs in and becomes available.
      private void prepareTrucks(final IEcn4Context inContext) {
        String[] eqids = {"150"};
        for (String eqid : eqids) {
          Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
          assertNotNull(che);
          Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
          Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
          // The login carries AVAL='L' and LOGN 1111 and the availability request AVAL='A'; both
          // use pool UNASSIGNED.
          loginEquipment(eqid, inContext);
          becomeAvailableTruckEquipmentChassisAttached(eqid, inContext);
        }
      }

      // Template-local copy of the outer loginEquipment with the same request; inside this
      // template this copy is the one called.
      private void loginEquipment(@NotNull String inEqid, final IEcn4Context inContext) {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                          "  <che CHID='" + inEqid + "'>" +
                          "    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
                          "      <pool name='UNASSIGNED'/>" +
                          "    </user>" +
                          "  </che>" +
                          "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
      }

      private void loginRMG(IEcn4Context inContext, String inCheId) {
        loginEquipment(inCheId, inContext);
      }

      // TRAL names container 2, so the truck becomes available with the chassis prepareChassis
      // created attached, and the first dispatched form then asks it to park that trailer.
      private void becomeAvailableTruckEquipmentChassisAttached(@NotNull String inEqid, final IEcn4Context inContext) {
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                          "  <che CHID='" + inEqid + "' TRAL='" + _containerNaturalKey2.toString() + "'>" +
                          "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                          "      <pool name='UNASSIGNED'/>" +
                          "    </user>" +
                          "  </che>" +
                          "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
      }

      private void becomeAvailableRMG(IEcn4Context inContext, String inCheId) {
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

      // Dispatches work instruction 1 to truck 150 through the base class's
      // assertFormAfterDispatchXpath and expects FORM_TRUCK_PARK_TRAILER, with the truck's job
      // step at TO_ROW_TO_COLLECT_CNTR.
      private void assertReceiveJobOn150RequiringChassisPark(IEcn4Context inContext) throws Exception {
        assertFormAfterDispatchXpath(CheNaturalKey.get("150"), Arrays.asList(_workInstructionKeyHolder1),
                                     "/message[@formId='FORM_TRUCK_PARK_TRAILER']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // Parking at 292A02 is answered with FORM_TRUCK_EMPTY_TO_ORIGIN and the job step stays
      // TO_ROW_TO_COLLECT_CNTR.
      private void assert150AcknowledgesParkingChassis(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_PARK_TRAILER' MSID='8'>" +
                          "  <che CHID='150' action='Park'>" +
                          "    <position PPOS='292A02'/>" +
                          "  </che>" +
                          "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']",
                                          inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // Driving to 130.0/130.1 at 440 hits the 289A02.A row, so the truck reaches
      // AT_ROW_TO_COLLECT_CNTR with cartesian position 81.1, 91.1, 440.0. Its last yard position
      // is expected as 289A, not the full bin name 289A02.A.
      private void assertDrive150EmptyToRow(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                          "  <che CHID='150' action='B'>" +
                          "    <position PPOS='' JPOS='CTR'>" +
                          "      <geodeticData  Latitude='130.0' Longitude='130.1' Height='440' Heading='240.0'/>" +
                          "    </position>" +
                          "  </che>" +
                          "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
        assertNotNull(che);
        CheECState ecState = che.getECState();
        assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, ecState.getJobStepStateEnum());
        String yardPos = ecState.getLastYardPosition();
        assertEquals("289A", yardPos);
        Point3D yardPoint = ecState.getCheLocPDSCoordinates();
        assertNotNull(yardPoint);
        // No tolerance is passed, so each coordinate must equal the row value exactly.
        assertEquals(81.1, yardPoint.getX());
        assertEquals(91.1, yardPoint.getY());
        assertEquals(440.0, yardPoint.getZ());
      }

      // Pulling container 1 answers FORM_TRUCK_LADEN_TO_DEST and sets the job step
      // TO_RAIL_TO_DROP_CNTR.
      private void assert150PullLadenChassisFromSpot(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                          "  <che CHID='150' action='Pull' >" +
                          "    <container EQID='TEST0000001'>" +
                          "    </container>" +
                          "  </che>" +
                          "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']",
                                          inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.TO_RAIL_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // After the laden drive to 100.0/199.0 the response must be FORM_TRUCK_LADEN_AT_DEST. Last
      // yard position and coordinates stay at 289A and 81.1, 91.1, 440.0 from the empty drive.
      private void assert150DriveLadenChassis(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                          "  <che CHID='150' action='B' >" +
                          "    <position PPOS='' JPOS='CTR'>" +
                          "      <geodeticData  Latitude='100.0' Longitude='199.0' Height='440' Heading='240.0'/>" +
                          "    </position>" +
                          "  </che>" +
                          "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']",
                                          inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
        assertNotNull(che);
        CheECState cheECState = che.getCheECState();
        String yardPos = cheECState.getLastYardPosition();
        assertEquals("289A", yardPos);
        Point3D yardPoint = cheECState.getCheLocPDSCoordinates();
        assertNotNull(yardPoint);
        assertEquals(81.1, yardPoint.getX());
        assertEquals(91.1, yardPoint.getY());
        assertEquals(440.0, yardPoint.getZ());
      }

      // Parking container 1 at R0173 answers FORM_TRUCK_IDLE and leaves the truck IDLE. It brings
      // work instruction 1's execution to CARRY_COMPLETE and moves the container to slot R0173,
      // where the crane picks it up next.
      private void assert150ParkLadenChassisAtWheeledSpot(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>" +
                          "  <che CHID='150' action='Park'>" +
                          "    <container EQID='TEST0000001'>" +
                          "      <position PPOS='R0173'/>" +
                          "    </container>" +
                          "  </che>" +
                          "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']",
                                          inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
        assertNotNull(che);
        CheECState cheECState = che.getCheECState();
        assertEquals(JobStepStatus.IDLE, cheECState.getJobStepStateEnum());
        String chassisID = cheECState.getAttachedChassisId();
        assertEquals("", chassisID);
        WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(),
                                                                              inContext);
        assertNotNull(wi);
        WorkExecution we = wi.getWorkExecution();
        assertNotNull(we);
        assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, we.getMoveStageEnum());
        Container container = wi.getContainer();
        assertNotNull(container);
        ContainerPosition position = container.getPosition();
        assertEquals("R0173", position.getLocSlot());
      }

      // Crane 720 first opens a plain job list, accepts container 1 and lifts at 131.0/131.1, the
      // R0173 row. Before the lift the container names container 3 as chassis; after
      // FORM_DISPATCH_LIFTED its CHASSIS value is expected to be empty.
      private void assertPDSLiftAndDivorceChassis(IEcn4Context inContext) throws Exception {
        final Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
        assertNotNull(containerBefore);
        assertEquals(_containerNaturalKey3.toString(), containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));
        final String inputMsgJobList = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                                          "  <che CHID='720'>" +
                                          "    <joblist/>" +
                                          "  </che>" +
                                          "</message>";

        // sendRequest is reached explicitly through the outer test instance.
        final Document outputMessage = RailCranePDSWorkflowXmlRdtCommandFormIdSaTestSuite.this.sendRequest(inputMsgJobList, inContext);
        assertNotNull(outputMessage);
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                          "  <che CHID='720' action='A'>" +
                          "    <container EQID='" + _containerNaturalKey1.toString() + "'/>" +
                          "  </che>" +
                          "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
        String inputMsg2 = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                          "  <che CHID='720' action='L'>" +
                          "    <position PPOS='' JPOS='CTR'>" +
                          "      <geodeticData  Latitude='131.0' Longitude='131.1' Height='440' Heading='240.0'/>" +
                          "    </position>" +
                          "  </che>" +
                          "</message>";
        assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
        final Container containerAfter = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
        assertNotNull(containerAfter);
        assertEquals("", containerAfter.getValue(ContainerArgoBizMetafield.CHASSIS));
      }

      // The drop at 100.0/101.0, height 440, answers FORM_JOB_LIST here. The work execution must
      // name truck 150 for fetch and carry and crane 720 for put, and the container must end on
      // MYCAR1.AB1 with the first row's 11.1, 22.1, 440.0.
      private void assertPDSDropToRail(IEcn4Context inContext) throws Exception {
        String inputMsg2 = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
                           "  <che CHID='720' action='D'>" +
                           "    <position PPOS='' JPOS='CTR'>" +
                           "      <geodeticData  Latitude='100.0' Longitude='101.0' Height='440' Heading='240.0'/>" +
                           "    </position>" +
                           "  </che>" +
                           "</message>";
        assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_JOB_LIST']", inContext);
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                                                                                           _workInstructionKeyHolder1.getKey(), inContext);
        assertNotNull(workInstruction);
        WorkExecution workExecution = workInstruction.getWorkExecution();
        assertEquals("150", workExecution.getFetchCheName());
        assertEquals("150", workExecution.getCarryCheName());
        assertEquals("720", workExecution.getPutCheName());
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        assertNotNull(container);
        ContainerPosition cntrPos = container.getContainerPosition();
        char locType = cntrPos.getLocType();
        assertEquals('R', locType);
        String yardPos = cntrPos.getLocSlot();
        assertEquals("MYCAR1.AB1", yardPos);
        Point3D yardPoint = cntrPos.getLocPdsCoordinates();
        assertNotNull(yardPoint);
        assertEquals(11.1, yardPoint.getX());
        assertEquals(22.1, yardPoint.getY());
        assertEquals(440.0, yardPoint.getZ());
      }
    };
    template.initAndExecute();
  }

    /**
     * Load flow with drop heights off the standard ones. Drop 1 at 444 must still give bottom slot
     * MYCAR1.AB1 with 11.3, 22.3, 444.0, and drop 2 at 445 must give top slot MYCAR1.AT1 with
     * 11.5, 22.5, 445.0, although both rows in the bin table name MYCAR1.AB1.
     */
    @Test
    public void testRailPDSLoadBottomTierValidation() {
        CacheTemplate template = new CacheTemplate( TestConfiguration.DEFAULT ) {

            @Override
            protected void execute( @NotNull Ecn4Bootstrap inBootstrap ) throws Exception {
                //Pre-requisite step
                IEcn4Context context = inBootstrap.getContext();
                createRailCar( context );
                prepareRMGs( context );
                prepareDataLoad20Bottom40Top( context );
                prepareGeodeticDataWithCartesianPoints( context );

                assertJobListDispatch1( context );
                assertPDSLiftContainer1( context );

                // Rail station relative location: latitude 100.0, longitude 101.0
                assertPDSDrop1ToRailCarBottom( context );

                assertJobListDispatch2( context );
                assertPDSLiftContainer2( context );
                assertPDSDrop2ToRailCarTop( context );
            }

            // Job list from FORM_IDLE, count 2, state check and accept of TEST0000001, as in the
            // other load flows.
            private void assertJobListDispatch1( IEcn4Context inContext ) throws Exception {
                String inputMsg1 = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg1,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext );

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//joblist[@totalCnt='2']",
                        inContext );
                //Check CHE State
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get( "720" ),
                        inContext );
                TestCase.assertNotNull( che );
                CheECState ecState = che.getECState();
                TestCase.assertEquals( JobStepStatus.IDLE, ecState.getJobStepStateEnum() );
                TestCase.assertEquals( CheStatus.WORKING, ecState.getCheStatusEnum() );

                //DISPATCH 1 >>>
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH']",
                        inContext );

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//work[@count='1']",
                        inContext );

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext );
            }

            // Full mock coordinates (complete )
            private void assertPDSLiftContainer1( IEcn4Context inContext ) throws Exception {
                String inputMsg;
                inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='120.0' Longitude='121.0' Height='440' Heading='240.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH_LIFTED']",
                        inContext );
            }

            // The drop must answer FORM_JOB_LIST, the form the second round below posts from
            // directly.
            private void assertPDSDrop1ToRailCarBottom( IEcn4Context inContext ) throws Exception {
                String inputMsg;
                Container container;
                ContainerPosition cntrPos;

                inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='100.0' Longitude='101.0' Height='444' Heading='240.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext );

                container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( _containerNaturalKey1, inContext );
                TestCase.assertNotNull( container );
                cntrPos = container.getContainerPosition();
                char locType = cntrPos.getLocType();
                TestCase.assertEquals( 'R', locType );
                String yardPos = cntrPos.getLocSlot();
                // Height 444 hits its own row, whose outputs are asserted below, yet the slot
                // stays AB1.
                TestCase.assertEquals( "MYCAR1.AB1", yardPos );
                //verify PDS coordinates
                Point3D yardPoint = cntrPos.getLocPdsCoordinates();
                TestCase.assertNotNull( yardPoint );
                TestCase.assertEquals( Double.valueOf( 11.3d ), Double.valueOf( yardPoint.getX() ) );
                TestCase.assertEquals( Double.valueOf( 22.3d ), Double.valueOf( yardPoint.getY() ) );
                TestCase.assertEquals( Double.valueOf( 444.0d ), Double.valueOf( yardPoint.getZ() ) );
            }

            // No job list request here: the accept is posted straight from the FORM_JOB_LIST
            // returned by the first drop.
            private void assertJobListDispatch2( IEcn4Context inContext ) throws Exception {
                String inputMsg1;

                //DISPATCH 2 >>>
                inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000002'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg1,
                        "/message[@formId='FORM_DISPATCH']",
                        inContext );

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//work[@count='1']",
                        inContext );

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000002']",
                        inContext );
            }

            private void assertPDSLiftContainer2( IEcn4Context inContext ) throws Exception {
                String inputMsg;
                // Full mock coordinates (complete )

                inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='120.1' Longitude='121.1' Height='440' Heading='240.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH_LIFTED']",
                        inContext );
            }

            // Drop 2 at height 445, one above drop 1, must give the top slot; only the tier
            // differs from drop 1.
            private void assertPDSDrop2ToRailCarTop( IEcn4Context inContext ) throws Exception {
                String inputMsg;
                Document outputMessage;
                Container container;
                ContainerPosition cntrPos;
                char locType;
                String yardPos;
                Point3D yardPoint;

                inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='100.0' Longitude='101.0' Height='445' Heading='240.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                outputMessage = sendRequest( inputMsg, inContext );
                TestCase.assertNotNull( outputMessage );

                container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( _containerNaturalKey2, inContext );
                TestCase.assertNotNull( container );
                cntrPos = container.getContainerPosition();
                locType = cntrPos.getLocType();
                TestCase.assertEquals( 'R', locType );
                yardPos = cntrPos.getLocSlot();
                TestCase.assertEquals( "MYCAR1.AT1", yardPos );
                //verify PDS coordinates
                yardPoint = cntrPos.getLocPdsCoordinates();
                TestCase.assertNotNull( yardPoint );
                TestCase.assertEquals( Double.valueOf( 11.5d ), Double.valueOf( yardPoint.getX() ) );
                TestCase.assertEquals( Double.valueOf( 22.5d ), Double.valueOf( yardPoint.getY() ) );
                TestCase.assertEquals( Double.valueOf( 445.0d ), Double.valueOf( yardPoint.getZ() ) );
            }
        };

        template.initAndExecute();
    }

    /**
     * Same as the bottom-tier test except that drop 2 is at height 835, whose row gives 11.7,
     * 22.7, 835.0 on top slot MYCAR1.AT1.
     */
    @Test
    public void testRailPDSLoadTopTierValidation() {
        CacheTemplate template = new CacheTemplate( TestConfiguration.DEFAULT ) {

            @Override
            protected void execute( @NotNull Ecn4Bootstrap inBootstrap ) throws Exception {
                //Pre-requisite step
                IEcn4Context context = inBootstrap.getContext();
                createRailCar( context );
                prepareRMGs( context );
                prepareDataLoad20Bottom40Top( context );
                prepareGeodeticDataWithCartesianPoints( context );

                assertJobListDispatch1( context );
                assertPDSLiftContainer1( context );
                // Rail station relative location: latitude 100.0, longitude 101.0
                assertPDSDrop1ToRailCarBottom( context );

                assertJobListDispatch2( context );
                assertPDSLiftContainer2( context );
                assertPDSDrop2ToRailCarTop( context );
            }

            private void assertJobListDispatch1( IEcn4Context inContext ) throws Exception {
                String inputMsg1 = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg1,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext );

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//joblist[@totalCnt='2']",
                        inContext );
                //Check CHE State
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get( "720" ),
                        inContext );
                TestCase.assertNotNull( che );
                CheECState ecState = che.getECState();
                TestCase.assertEquals( JobStepStatus.IDLE, ecState.getJobStepStateEnum() );
                TestCase.assertEquals( CheStatus.WORKING, ecState.getCheStatusEnum() );

                //DISPATCH 1 >>>
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH']",
                        inContext );

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//work[@count='1']",
                        inContext );

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext );
            }

            // Full mock coordinates (complete )
            private void assertPDSLiftContainer1( IEcn4Context inContext ) throws Exception {
                String inputMsg;
                inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='120.0' Longitude='121.0' Height='440' Heading='240.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH_LIFTED']",
                        inContext );
            }

            // Same drop at height 444 as in the bottom-tier test, but checked after a plain
            // sendRequest instead of an XPath on the response form.
            private void assertPDSDrop1ToRailCarBottom( IEcn4Context inContext ) throws Exception {
                String inputMsg;
                Document outputMessage;
                Container container;
                ContainerPosition cntrPos;
                char locType;
                String yardPos;
                Point3D yardPoint;
                inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='100.0' Longitude='101.0' Height='444' Heading='240.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                outputMessage = sendRequest( inputMsg, inContext );
                TestCase.assertNotNull( outputMessage );
                container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( _containerNaturalKey1, inContext );
                TestCase.assertNotNull( container );
                cntrPos = container.getContainerPosition();
                locType = cntrPos.getLocType();
                TestCase.assertEquals( 'R', locType );
                yardPos = cntrPos.getLocSlot();
                TestCase.assertEquals( "MYCAR1.AB1", yardPos );
                //verify PDS coordinates
                yardPoint = cntrPos.getLocPdsCoordinates();
                TestCase.assertNotNull( yardPoint );
                TestCase.assertEquals( Double.valueOf( 11.3d ), Double.valueOf( yardPoint.getX() ) );
                TestCase.assertEquals( Double.valueOf( 22.3d ), Double.valueOf( yardPoint.getY() ) );
                TestCase.assertEquals( Double.valueOf( 444.0d ), Double.valueOf( yardPoint.getZ() ) );
            }

            private void assertJobListDispatch2( IEcn4Context inContext ) throws Exception {
                String inputMsg1;
                //DISPATCH 2 >>>
                inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000002'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg1,
                        "/message[@formId='FORM_DISPATCH']",
                        inContext );

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//work[@count='1']",
                        inContext );

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000002']",
                        inContext );
            }

            private void assertPDSLiftContainer2( IEcn4Context inContext ) throws Exception {
                String inputMsg;
                // Full mock coordinates (complete )
                inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='120.1' Longitude='121.1' Height='440' Heading='240.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH_LIFTED']",
                        inContext );
            }

            // Full mock coordinates (complete )
            private void assertPDSDrop2ToRailCarTop( IEcn4Context inContext ) throws Exception {
                // Height 835 maps to the row with 11.7, 22.7, 835.0, and the expected slot is
                // still top slot MYCAR1.AT1.
                String inputMsg;
                Document outputMessage;
                Container container;
                ContainerPosition cntrPos;
                char locType;
                String yardPos;
                Point3D yardPoint;
                inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='100.0' Longitude='101.0' Height='835' Heading='240.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                outputMessage = sendRequest( inputMsg, inContext );
                TestCase.assertNotNull( outputMessage );
                container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( _containerNaturalKey2, inContext );
                TestCase.assertNotNull( container );
                cntrPos = container.getContainerPosition();
                locType = cntrPos.getLocType();
                TestCase.assertEquals( 'R', locType );
                yardPos = cntrPos.getLocSlot();
                TestCase.assertEquals( "MYCAR1.AT1", yardPos );
                //verify PDS coordinates
                yardPoint = cntrPos.getLocPdsCoordinates();
                TestCase.assertNotNull( yardPoint );
                TestCase.assertEquals( Double.valueOf( 11.7d ), Double.valueOf( yardPoint.getX() ) );
                TestCase.assertEquals( Double.valueOf( 22.7d ), Double.valueOf( yardPoint.getY() ) );
                TestCase.assertEquals( Double.valueOf( 835.0d ), Double.valueOf( yardPoint.getZ() ) );
            }
        };

        template.initAndExecute();
    }

    /**
     * Bottom-tier heights 444 and 445 again, with both drops checked after sendRequest. Drop 2 is
     * checked for slot and coordinates only, not location type.
     */
    @Test
    public void testRailPDSLoadTopTierValidation2() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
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

            private void assertJobListDispatch1(IEcn4Context inContext) throws Exception {
                // Request the job list from the idle form
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='2']", inContext);

                // check CHE state
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

                // Select the container from the job list
                String inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
            }

            private void assertPDSLiftContainer1(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='120.0' Longitude='121.0' Height='440' Heading='240.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
            }

            private void assertPDSDrop1ToRailCarBottom(IEcn4Context inContext) throws Exception {
                // Drop onto the bottom tier of the rail car
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='100.0' Longitude='101.0' Height='444' Heading='240.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                // Only a non-null response is required here; the checks read container 1
                // afterwards.
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);

                ContainerPosition cntrPos = container.getContainerPosition();
                char locType = cntrPos.getLocType();
                TestCase.assertEquals('R', locType);
                String yardPos = cntrPos.getLocSlot();
                TestCase.assertEquals("MYCAR1.AB1", yardPos);
                Point3D yardPoint = cntrPos.getLocPdsCoordinates();
                TestCase.assertNotNull(yardPoint);
                TestCase.assertEquals(Double.valueOf(11.3), Double.valueOf(yardPoint.getX()));
                TestCase.assertEquals(Double.valueOf(22.3), Double.valueOf(yardPoint.getY()));
                TestCase.assertEquals(Double.valueOf(444),  Double.valueOf(yardPoint.getZ()));
            }

            // The second accept comes straight from the job list form left by drop 1, without a
            // fresh job list request.
            private void assertJobListDispatch2(IEcn4Context inContext) throws Exception {
                // Select the container from the job list
                String inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000002'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000002']", inContext);
            }

            private void assertPDSLiftContainer2(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='120.1' Longitude='121.1' Height='440' Heading='240.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
            }

            private void assertPDSDrop2ToRailCarTop(IEcn4Context inContext) throws Exception {
                // Drop onto the top tier of the rail car
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='100.0' Longitude='101.0' Height='445' Heading='240.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container);

                ContainerPosition cntrPos = container.getContainerPosition();
                String yardPos = cntrPos.getLocSlot();
                TestCase.assertEquals("MYCAR1.AT1", yardPos);
                Point3D yardPoint = cntrPos.getLocPdsCoordinates();
                TestCase.assertNotNull(yardPoint);
                TestCase.assertEquals(Double.valueOf(11.5), Double.valueOf(yardPoint.getX()));
                TestCase.assertEquals(Double.valueOf(22.5), Double.valueOf(yardPoint.getY()));
                TestCase.assertEquals(Double.valueOf(445),  Double.valueOf(yardPoint.getZ()));
            }

        };
        template.initAndExecute();
    }

    /**
     * Discharge flow: prepareDataDischarge40Top20BottomeData puts container 1 on top slot
     * MYCAR1.AT1 bound for 330A04.A, container 2 on bottom slot MYCAR1.AB1 bound for 330A06.A, and
     * container 3 on MYCAR1.AB2. Each container is lifted from the car by geodetic point and
     * dropped at a wheeled row, after which its stored location type must be 'Y'.
     */
    @Test
    public void testRailPDSDischarge() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                createRailCar(context);
                prepareRMGs(context);
                prepareDataDischarge40Top20BottomeData(context);
                prepareGeodeticDataWithCartesianPoints(context);

                assertJobListDispatch1(context);
                assertPDSLiftContainer1(context);
                assertPDSDrop1ToWheeledSlot(context);
                assertJobListDispatch2(context);
                assertPDSLiftContainer2(context);
                assertPDSDrop2ToWheeledSlot(context);
            }

            private void assertJobListDispatch1(IEcn4Context inContext) throws Exception {
                // Request the job list from the idle form
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='2']", inContext);

                // check CHE state
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

                // Select the container from the job list
                String inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='720'/>" + "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='720'/>" + "</message>", "//container[@EQID='TEST0000001']", inContext);
            }

            // Container 1 is on the top slot, so the lift is sent at height 730, the top-slot row
            // of 100.0/101.0.
            private void assertPDSLiftContainer1(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='100.0' Longitude='101.0' Height='730' Heading='240.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
            }

            private void assertPDSDrop1ToWheeledSlot(IEcn4Context inContext) throws Exception {
                // Drop to DropZone with existing location (cell) in yard
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='120.0' Longitude='121.0' Height='440' Heading='240.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                // The drop at 120.0/121.0 is the 330A04.A row, which is also work instruction 1's
                // destination.
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);

                ContainerPosition cntrPos = container.getContainerPosition();
                char locType = cntrPos.getLocType();
                // 'Y' replaces the rail location type the container had on the car.
                TestCase.assertEquals('Y', locType);
                String yardPos = cntrPos.getLocSlot();
                TestCase.assertEquals("330A04.A", yardPos);
                Point3D yardPoint = cntrPos.getLocPdsCoordinates();
                TestCase.assertNotNull(yardPoint);
                TestCase.assertEquals(Double.valueOf(77.1), Double.valueOf(yardPoint.getX()));
                TestCase.assertEquals(Double.valueOf(88.1), Double.valueOf(yardPoint.getY()));
                TestCase.assertEquals(Double.valueOf(440),  Double.valueOf(yardPoint.getZ()));
            }

            private void assertJobListDispatch2(IEcn4Context inContext) throws Exception {
                // Request the job list from the idle form
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000002' size='1'/>" +
                        "  </che>" +
                        "</message>";
                // After the first discharge the 2609 follow-up still counts 2 jobs, unlike the
                // load flow, where it falls to 1.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='2']", inContext);

                // check CHE state
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

                // Select the container from the job list
                String inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000002'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000002']", inContext);
            }

            // Container 2 sits on the bottom slot, so its lift uses height 440 at the same ground
            // point.
            private void assertPDSLiftContainer2(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='100.0' Longitude='101.0' Height='440' Heading='240.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
            }

            private void assertPDSDrop2ToWheeledSlot(IEcn4Context inContext) throws Exception {
                // Drop to DropZone with existing location (cell) in yard
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='120.1' Longitude='121.1' Height='440' Heading='240.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                // 120.1/121.1 is the 330A06.A row, work instruction 2's destination.
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container);

                ContainerPosition cntrPos = container.getContainerPosition();
                char locType = cntrPos.getLocType();
                TestCase.assertEquals('Y', locType);
                String yardPos = cntrPos.getLocSlot();
                TestCase.assertEquals("330A06.A", yardPos);
                Point3D yardPoint = cntrPos.getLocPdsCoordinates();
                TestCase.assertNotNull(yardPoint);
                TestCase.assertEquals(Double.valueOf(77.8), Double.valueOf(yardPoint.getX()));
                TestCase.assertEquals(Double.valueOf(88.8), Double.valueOf(yardPoint.getY()));
                TestCase.assertEquals(Double.valueOf(440),  Double.valueOf(yardPoint.getZ()));
            }
        };
        template.initAndExecute();
    }

	/**
	 * Verifies that the door direction of containers lifted by the PDS and dropped to wheeled slots
	 * is derived correctly.
	 */
	@Test
	public void testRailPDSDischargeDoorDirection() {
		// Discharge variant checking door direction. Lift 1 sends Fwd and the following drop
		// carries no DOOR, so FWD must remain. Lift 2 sends South and the drop sends DOOR='xxxx',
		// after which SOUTH must still be stored.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				createRailCar(context);
				prepareRMGs(context);
				prepareDataDischarge40Top20BottomeData(context);
				prepareGeodeticDataWithCartesianPoints(context);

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

				// The 2609 request is written inline here; the checks match those of
				// testRailPDSDischarge.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>","//joblist[@totalCnt='2']",inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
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

				// Fwd on the lift request must be stored as LocOrientation.FWD.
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

				// South at lift must be stored as LocOrientation.SOUTH.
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

				// The drop carries DOOR='xxxx', and the stored orientation must still be SOUTH
				// from the lift.
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
				TestCase.assertNotNull(container);

				//Verify door direction
				assertDoorDirection(container, LocOrientation.SOUTH);
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testRailDischargeAndPDSDropBacktoRail() {
		// Container 1 starts on MYCAR1.AB2 with a discharge instruction to 330A04.A. The crane
		// accepts it without a job list request and lifts by naming MYCAR1.AB2 in PPOS with no
		// geodetic data. It then sends action Set with PPOS MYCAR1.AB1, after which the container
		// must be on the car in AB1 with location type 'R'.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// No bin table is registered in this test; positions are given only by slot name.
				createRailCar(context);
				prepareRMGs(context);
				prepareRailDischarge(context);
				assertDispatch1(context);
				assertPDSLiftContainer1(context);
				assertPDSDropBackToRailSlot(context);
			}

			// Checks IDLE and WORKING first, then accepts container 1 directly and expects one
			// work item for it.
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

			// Sets the shared parameter and the AF/AG block types with their transfer zone
			// association, and places container 1 on MYCAR1.AB2. It then retargets work
			// instruction 1 to 330A04.A as an RDSC move with location type 'R'.
			private void prepareRailDischarge(IEcn4Context inContext) {

				DomainObjectHandlerTestUtil.setSharedParameterValue(inContext,
						"ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");

				WorkFlowTestUtil.setYardBlockType("AF", 8, inContext);
				WorkFlowTestUtil.setYardBlockType("AG", 3, inContext);
				setTransferZoneAssociation("AF", "AG", inContext);

				// map holds both location type and slot, so one updateContainerPosition call sets
				// them together.
				Map<MetafieldId, Object> map = new HashMap<>();
				map.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
				map.put(ContainerPositionBizMetafield.LOC_SLOT, "MYCAR1.AB2");
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);

				Container cntr1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(cntr1);
				// place the container on the rail car slot
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, map, inContext);
				// cntr1 was fetched before the update, and its position must already read
				// MYCAR1.AB2 through that same reference.
				ContainerPosition cntrPos = cntr1.getPosition();
				TestCase.assertNotNull(cntrPos);
				String locSlot3 = cntrPos.getLocSlot();
				TestCase.assertEquals("MYCAR1.AB2", locSlot3);

				WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder1, "330A04.A", inContext);

				WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(wi);

				DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), inContext);

				DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
				String locSlot1 = wi.getLocSlot();
				TestCase.assertEquals("330A04.A", locSlot1);


			}

			// No formId on this message; the lift names its slot in PPOS and carries no position
			// data.
			private void assertPDSLiftContainer1(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630'  MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='MYCAR1.AB2' JPOS='CTR'>" +
						"    </position>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
			}


			// action='Set' with a slot in PPOS serves as the drop here, and the response is only
			// required to be non-null.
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
				ContainerPosition cntrPos = container.getContainerPosition();
				char locType = cntrPos.getLocType();
				TestCase.assertEquals('R', locType);

				TestCase.assertEquals("MYCAR1.AB1", cntrPos.getLocSlot());
			}

		};
		template.initAndExecute();
	}

    /**
     * Cartesian version of testRailPDSDischarge. The lifts send the cartesian outputs of the car
     * rows (11.2/22.2/730.0 for the top slot, 11.1/22.1/440.0 for the bottom one) and the drops
     * those of the wheeled rows, which must come back unchanged as stored coordinates.
     */
    @Test
    public void testRailCartesianPDSDischarge() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                createRailCar(context);
                prepareRMGs(context);
                prepareDataDischarge40Top20BottomeData(context);

                prepareGeodeticDataWithCartesianPoints(context);

//              START-1
                assertJobListDispatch1(context);
                assertPDSLiftContainer1(context);
                assertPDSDrop1ToWheeledSlot(context);

//              START-2
                assertJobListDispatch2(context);
                assertPDSLiftContainer2(context);
                assertPDSDrop2ToWheeledSlot(context);
            }

            //              #START-1
            private void assertJobListDispatch1(IEcn4Context inContext) throws Exception {


                // JobList request
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                //Check Job List has 2 tasks
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='2']", inContext);

                // Make sure CHE is working
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

                String inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
            }



            // 11.2, 22.2, 730.0 are the top-slot row's outputs, and container 1 is on MYCAR1.AT1.
            private void assertPDSLiftContainer1(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <cartesianData XCoordinate='11.2' YCoordinate='22.2' Height='730.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
            }

            private void assertPDSDrop1ToWheeledSlot(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <cartesianData XCoordinate='77.1' YCoordinate='88.1' Height='440.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);

                ContainerPosition cntrPos = container.getContainerPosition();
                // getLocType is unboxed with charValue here so that the char overload of
                // assertEquals applies.
                TestCase.assertEquals('Y', cntrPos.getLocType().charValue());
                String yardPos = cntrPos.getLocSlot();
                TestCase.assertEquals("330A04.A", yardPos);
                Point3D yardPoint = cntrPos.getLocPdsCoordinates();
                TestCase.assertNotNull(yardPoint);
                TestCase.assertEquals(77.1, yardPoint.getX());
                TestCase.assertEquals(88.1, yardPoint.getY());
                TestCase.assertEquals(440.0, yardPoint.getZ());
            }

            //              #START-2
            private void assertJobListDispatch2(IEcn4Context inContext) throws Exception {


                // JobList request
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000002' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                //Check Job List has 2 tasks
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='2']", inContext);

                // Make sure CHE is working
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

                String inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000002'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000002']", inContext);
            }



            // 11.1, 22.1, 440.0 are the bottom-slot row's outputs, where container 2 sits.
            private void assertPDSLiftContainer2(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <cartesianData XCoordinate='11.1' YCoordinate='22.1' Height='440.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
            }

            private void assertPDSDrop2ToWheeledSlot(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <cartesianData XCoordinate='77.8' YCoordinate='88.8' Height='440.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container);

                ContainerPosition cntrPos = container.getContainerPosition();
                TestCase.assertEquals('Y', cntrPos.getLocType().charValue());
                String yardPos = cntrPos.getLocSlot();
                TestCase.assertEquals("330A06.A", yardPos);
                Point3D yardPoint = cntrPos.getLocPdsCoordinates();
                TestCase.assertNotNull(yardPoint);
                TestCase.assertEquals(77.8, yardPoint.getX());
                TestCase.assertEquals(88.8, yardPoint.getY());
                TestCase.assertEquals(440.0, yardPoint.getZ());
            }
        };

        template.initAndExecute();
    }

    /**
     * Uses TestConfiguration.LBCT_CANCEL_JOB with prepareJobs and prepareData: containers 1 and 2
     * sit on MYCAR1.AB1 and MYCAR1.AB2 with discharge jobs to 330A06.A and 330A04.A under a
     * manually dispatched rail point of work. After job 1 is dispatched, a lift at height 835 of
     * 100.0/101.0 must answer FORM_CONFIRM_CONTAINER with neither job suspended.
     * assertConfirmContainerContainer then confirms TEST0000002.
     */
    @Test
    public void testRailPDSLifNoContainerInSlot() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.LBCT_CANCEL_JOB) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();
                // Car first, then jobs, then prepareData, which relates those work instructions to
                // the rail queue. prepareRMG here is WorkFlowTestUtil's, not the local
                // prepareRMGs.
                createRailCar(context);
                prepareJobs(context);
                prepareData(context);

                WorkFlowTestUtil.prepareRMG(CHE_NATURAL_KEY, context);


                prepareGeodeticDataWithCartesianPoints(context);

                // Login and availability use the local assertLogin and assertBecomeAvailable,
                // which send no pool element.
                assertLogin(CHE_NATURAL_KEY.toString(), context);
                assertBecomeAvailable(CHE_NATURAL_KEY.toString(), context);
                assertJobList(context);
                assertDispatchJob(context);

                assertPDSLiftNoContainerInSlot(context);
                assertConfirmContainerContainer(context);

            }

            // Neither work instruction may be suspended while the crane waits on
            // FORM_CONFIRM_CONTAINER; suspension of job 1 is only expected after the confirm.
            private void assertPDSLiftNoContainerInSlot(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='100.0' Longitude='101.0' Height='835' Heading='240.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                TestCase.assertFalse(workInstruction.isSuspended());

                WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                TestCase.assertNotNull(wi2);
                TestCase.assertFalse(wi2.isSuspended());
            }
        };

        template.initAndExecute();
    }

    /**
     * Same setup as testRailPDSLifNoContainerInSlot, but the lift is sent with geodetic values
     * that match no row of the bin table, and the crane must again ask for container confirmation.
     */
    @Test
    public void testRailPDSLiftOnInvalidSlot() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.LBCT_CANCEL_JOB) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();
                createRailCar(context);
                prepareJobs(context);
                prepareData(context);

                WorkFlowTestUtil.prepareRMG(CHE_NATURAL_KEY, context);


                prepareGeodeticDataWithCartesianPoints(context);

                assertLogin(CHE_NATURAL_KEY.toString(), context);
                assertBecomeAvailable(CHE_NATURAL_KEY.toString(), context);
                assertJobList(context);
                assertDispatchJob(context);

                assertPDSLiftOnInvalidSlot(context);
                assertConfirmContainerContainer(context);

            }

            private void assertPDSLiftOnInvalidSlot(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='000.0' Longitude='000.0' Height='000' Heading='000.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                // With no row matched the lift still answers FORM_CONFIRM_CONTAINER, and both jobs
                // stay unsuspended until the confirm.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                TestCase.assertFalse(workInstruction.isSuspended());

                WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                TestCase.assertNotNull(wi2);
                TestCase.assertFalse(wi2.isSuspended());
            }
        };

        template.initAndExecute();
    }

    /**
     * Same cancel-job setup, but the lift is sent at 110.1/111.1, the MYCAR1.AB2 row where
     * prepareJobs put container 2, while job 1 for container 1 is dispatched. No confirmation form
     * appears: the crane goes straight to FORM_DISPATCH_LIFTED with container 2 as its work.
     */
    @Test
    public void testRailPDSNotLiftingDispatchedContainer() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.LBCT_CANCEL_JOB) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                createRailCar(context);
                prepareJobs(context);
                prepareData(context);
                WorkFlowTestUtil.prepareRMG(CHE_NATURAL_KEY, context);
                prepareGeodeticDataWithCartesianPoints(context);
                assertLogin(CHE_NATURAL_KEY.toString(), context);
                assertBecomeAvailable(CHE_NATURAL_KEY.toString(), context);
                assertJobList(context);
                assertDispatchJob(context);
                assertPDSLiftContainer(context);
            }

            private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
                //given
                String inputMsg = "<message type='2630' MSID='8'>  <che CHID='720' action='L'>    <position PPOS='' JPOS='CTR'>       <geodeticData  Latitude='110.1' Longitude='111.1' Height='440' Heading='240.0'/>    </position>  </che></message>";
                //When
                //2630 lift is accepted without a lift confirmation
                //Then
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                // The crane's single work item must now be TEST0000002, not the dispatched
                // TEST0000001.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000002']", inContext);
                // Job 1, dispatched before the lift, must now be suspended, and job 2 must be
                // dispatched.
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                TestCase.assertTrue(workInstruction.isSuspended());
                WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                TestCase.assertNotNull(wi2);
                TestCase.assertTrue(wi2.isDispatched());
            }
        };
        template.initAndExecute();
    }

    /**
     * Discharge of container 1, planned for 330A04.A but dropped at 120.1/121.1, the 330A06.A row;
     * it must be recorded there with 77.8, 88.8, 440.
     */
    @Test
    public void testRailPDSDischargeToAlternateSlot() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                createRailCar(context);
                prepareRMGs(context);
                prepareDataDischarge40Top20BottomeData(context);
                prepareGeodeticDataWithCartesianPoints(context);
                //Given
                assertJobListDispatch1(context);
                assertPDSLiftContainer1(context);
                assertPDSDrop1ToWheeledSlot(context);
            }

            private void assertJobListDispatch1(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>  <che CHID='720'>    <joblist fromEQID='TEST0000001' size='1'/>  </che></message>";
                // When & Then
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//joblist[@totalCnt='2']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

                String inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>  <che CHID='720' action='A'>    <container EQID='TEST0000001'/>  </che></message>";
                //When & Then
                assertMessageRequestResponseXPath(inputMsg1,
                        "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);
            }

            private void assertPDSLiftContainer1(IEcn4Context inContext) throws Exception {
                //given
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>  <che CHID='720' action='L'>    <position PPOS='' JPOS='CTR'>      <geodeticData  Latitude='100.0' Longitude='101.0' Height='730' Heading='240.0'/>    </position>  </che></message>";

                //When & Then
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

            }

            // The drop point belongs to 330A06.A, the destination of work instruction 2, not that
            // of container 1's own instruction.
            private void assertPDSDrop1ToWheeledSlot(IEcn4Context inContext) throws Exception {
                //given
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>  <che CHID='720' action='D'>    <position PPOS='' JPOS='CTR'>      <geodeticData  Latitude='120.1' Longitude='121.1' Height='440' Heading='240.0'/>    </position>  </che></message>";
                //When
                Document outputMessage = sendRequest(inputMsg, inContext);

                TestCase.assertNotNull(outputMessage);

                //Then
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                ContainerPosition cntrPos = container.getContainerPosition();
                char locType = cntrPos.getLocType();
                TestCase.assertEquals('Y', locType);
                String yardPos = cntrPos.getLocSlot();
                TestCase.assertEquals("330A06.A", yardPos);
                //Get cartesian coords of the slot position
                Point3D yardPoint = cntrPos.getLocPdsCoordinates();
                TestCase.assertNotNull(yardPoint);
                TestCase.assertEquals(77.8d, yardPoint.getX());
                TestCase.assertEquals(88.8d, yardPoint.getY());
                TestCase.assertEquals(440d, yardPoint.getZ());
            }
        };
        template.initAndExecute();
    }

    /**
     * Container 1 is lifted at 100.0/199.0, a point not covered by any MYCAR1 row of the bin
     * table, and the crane asks for confirmation. The type 2631 confirm of TEST0000001 then gives
     * FORM_DISPATCH_LIFTED, and the drop at the 330A04.A row must store the container there.
     */
    @Test
    public void testRailPDSDischargeNoSlot() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                createRailCar(context);
                prepareRMGs(context);
                prepareDataDischarge40Top20BottomeData(context);
                prepareGeodeticDataWithCartesianPoints(context);
                //Given
                assertJobListDispatch1(context);
                assertPDSLiftContainer1(context);
                assertPDSDrop1ToWheeledSlot(context);
            }

            private void assertJobListDispatch1(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>  <che CHID='720'>    <joblist fromEQID='TEST0000001' size='1'/>  </che></message>";
                // When & Then
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//joblist[@totalCnt='2']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

                String inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>  <che CHID='720' action='A'>    <container EQID='TEST0000001'/>  </che></message>";
                //When & Then
                assertMessageRequestResponseXPath(inputMsg1,
                        "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);
            }

            // Two requests: the lift, answered with FORM_CONFIRM_CONTAINER, then the confirm
            // naming container 1 with JPOS CTR.
            private void assertPDSLiftContainer1(IEcn4Context inContext) throws Exception {
                //given
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>  <che CHID='720' action='L'>    <position PPOS='' JPOS='CTR'>      <geodeticData  Latitude='100.0' Longitude='199.0' Height='440' Heading='240.0'/>    </position>  </che></message>";
                //When & Then
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
                //given
                String inputMsg1 = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>  <che CHID='720'>    <container EQID='TEST0000001' JPOS='CTR' />  </che></message>";
                //When & Then
                assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
            }

            private void assertPDSDrop1ToWheeledSlot(IEcn4Context inContext) throws Exception {
                //given
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>  <che CHID='720' action='D'>    <position PPOS='' JPOS='CTR'>      <geodeticData  Latitude='120.0' Longitude='121.0' Height='440' Heading='240.0'/>    </position>  </che></message>";
                //When
                Document outputMessage = sendRequest(inputMsg, inContext);

                TestCase.assertNotNull(outputMessage);

                //Then
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                ContainerPosition cntrPos = container.getContainerPosition();
                char locType = cntrPos.getLocType();
                TestCase.assertEquals('Y', locType);
                String yardPos = cntrPos.getLocSlot();
                TestCase.assertEquals("330A04.A", yardPos);
                //Get cartesian coords of the slot position
                Point3D yardPoint = cntrPos.getLocPdsCoordinates();
                TestCase.assertNotNull(yardPoint);
                TestCase.assertEquals(77.1d, yardPoint.getX());
                TestCase.assertEquals(88.1d, yardPoint.getY());
                TestCase.assertEquals(440d, yardPoint.getZ());
            }
        };
        template.initAndExecute();
    }

    /**
     * No job is dispatched: prepareRailCntrData unlinks all three work instructions and places
     * container 1 on MYCAR1.AB1 and container 2 at 330A06.A. Each lift and its 2631 confirm answer
     * FORM_REHANDLE. Each drop places the container by the bin table alone: container 1 at
     * 330A04.A with type 'Y', container 2 at MYCAR1.AB2 with type 'R'.
     */
    @Test
    public void testRailPDSUndispatchedLiftAndDrop() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                createRailCar(context);
                prepareRMGs(context);
                prepareRailCntrData(context);
                prepareGeodeticDataWithCartesianPoints(context);

                assertPDSLiftContainer1(context);
                assertPDSDrop1ToWheeledSlot(context);

                assertPDSLiftContainer2(context);
                assertPDSDrop2ToRailCar(context);

            }


            // The braces only scope each request. The lift at the bottom-slot point and the
            // confirm of TEST0000001 both stay on FORM_REHANDLE.
            private void assertPDSLiftContainer1(IEcn4Context inContext) throws Exception {
                String inputMsg;
                {
                    inputMsg =
                            "<message type='2630' MSID='8'>" +
                                    "  <che CHID='720' action='L'>" +
                                    "    <position PPOS='' JPOS='CTR'>" +
                                    "      <geodeticData  Latitude='100.0' Longitude='101.0' Height='440' Heading='240.0'/>" +
                                    "    </position>" +
                                    "  </che>" +
                                    "</message>";


                    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);
                }

                {
                    inputMsg =
                            "<message type='2631' MSID='8'>" +
                                    "  <che CHID='720'>" +
                                    "    <container EQID='TEST0000001' JPOS='CTR' />" +
                                    "  </che>" +
                                    "</message>";
                    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);
                }

            }

            // The drop at the 330A04.A row must store container 1 there with its outputs 77.1,
            // 88.1, 440.0, although no linked instruction names that slot.
            private void assertPDSDrop1ToWheeledSlot(IEcn4Context inContext) throws Exception {
                String inputMsg;
                {
                    inputMsg =
                            "<message type='2630' MSID='8'>" +
                                    "  <che CHID='720' action='D'>" +
                                    "    <position PPOS='' JPOS='CTR'>" +
                                    "      <geodeticData  Latitude='120.0' Longitude='121.0' Height='440' Heading='240.0'/>" +
                                    "    </position>" +
                                    "  </che>" +
                                    "</message>";

                    final Document outputMessage = sendRequest(inputMsg, inContext);
                    TestCase.assertNotNull(outputMessage);


                    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                    TestCase.assertNotNull(container);
                    ContainerPosition cntrPos = container.getContainerPosition();

                    char locType = cntrPos.getLocType();
                    TestCase.assertEquals('Y', locType);

                    String yardPos = cntrPos.getLocSlot();
                    TestCase.assertEquals("330A04.A", yardPos);

                    Point3D yardPoint = cntrPos.getLocPdsCoordinates();
                    TestCase.assertNotNull(yardPoint);
                    TestCase.assertEquals(Double.valueOf(77.1), Double.valueOf(yardPoint.getX()));
                    TestCase.assertEquals(Double.valueOf(88.1), Double.valueOf(yardPoint.getY()));
                    TestCase.assertEquals(Double.valueOf(440.0), Double.valueOf(yardPoint.getZ()));

                }

            }


            // Lifts container 2 at the 330A06.A row, then confirms it; both requests answer
            // FORM_REHANDLE.
            private void assertPDSLiftContainer2(IEcn4Context inContext) throws Exception {
                String inputMsg;
                {
                    inputMsg =
                            "<message type='2630' MSID='8'>" +
                                    "  <che CHID='720' action='L'>" +
                                    "    <position PPOS='' JPOS='CTR'>" +
                                    "      <geodeticData  Latitude='120.1' Longitude='121.1' Height='440' Heading='240.0'/>" +
                                    "    </position>" +
                                    "  </che>" +
                                    "</message>";


                    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);
                }

                {
                    inputMsg =
                            "<message type='2631' MSID='8'>" +
                                    "  <che CHID='720'>" +
                                    "    <container EQID='TEST0000002' JPOS='CTR' />" +
                                    "  </che>" +
                                    "</message>";
                    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);
                }

            }

            // Drops at 110.1/111.1, the AB2 row, so container 2 lands on the car at MYCAR1.AB2
            // with 44.1, 55.1, 440.0.
            private void assertPDSDrop2ToRailCar(IEcn4Context inContext) throws Exception {
                String inputMsg;
                {
                    inputMsg =
                            "<message type='2630' MSID='8'>" +
                                    "  <che CHID='720' action='D'>" +
                                    "    <position PPOS='' JPOS='CTR'>" +
                                    "      <geodeticData  Latitude='110.1' Longitude='111.1' Height='440' Heading='240.0'/>" +
                                    "    </position>" +
                                    "  </che>" +
                                    "</message>";

                    final Document outputMessage = sendRequest(inputMsg, inContext);
                    TestCase.assertNotNull(outputMessage);


                    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                    TestCase.assertNotNull(container);
                    ContainerPosition cntrPos = container.getContainerPosition();

                    char locType = cntrPos.getLocType();
                    TestCase.assertEquals('R', locType);

                    String yardPos = cntrPos.getLocSlot();
                    TestCase.assertEquals("MYCAR1.AB2", yardPos);

                    Point3D yardPoint = cntrPos.getLocPdsCoordinates();
                    TestCase.assertNotNull(yardPoint);
                    TestCase.assertEquals(Double.valueOf(44.1), Double.valueOf(yardPoint.getX()));
                    TestCase.assertEquals(Double.valueOf(55.1), Double.valueOf(yardPoint.getY()));
                    TestCase.assertEquals(Double.valueOf(440.0), Double.valueOf(yardPoint.getZ()));

                }

            }

            // Sets only block AG's type, plus the AF/AG association. It clears the container keys
            // on all three work instructions so that no job is linked to either container.
            private void prepareRailCntrData(IEcn4Context inContext) {

                DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");


                WorkFlowTestUtil.setYardBlockType("AG", 3, inContext);
                setTransferZoneAssociation("AF", "AG", inContext);


                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), inContext);


                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "MYCAR1.AB1", inContext);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "330A06.A", inContext);


            }

        };


        template.initAndExecute();

    }

    /**
     * Container 1 is lifted from top slot MYCAR1.AT1 at height 730 and dropped at the very same
     * geodetic point. Despite its discharge instruction to 330A04.A, it must stay in MYCAR1.AT1
     * with 11.2, 22.2, 730.0.
     */
    @Test
    public void testRailPDSLiftAndDropSameSlotGeodetic() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                createRailCar(context);
                prepareRMGs(context);
                prepareDataDischarge40Top20BottomeData(context);
                prepareGeodeticDataWithCartesianPoints(context);

                assertJobListDispatch1(context);
                assertPDSLiftContainer1(context);
                assertPDSDropContainer1ToSameSlot(context);


            }




            // Grouped into two blocks, viewing and accepting, with the one inputMsg variable
            // reassigned for each request.
            private void assertJobListDispatch1(IEcn4Context inContext) throws Exception {
                String inputMsg;
                {
                    inputMsg =
                            "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                                    "  <che CHID='720'>" +
                                    "    <joblist fromEQID='TEST0000001' size='1'/>" +
                                    "  </che>" +
                                    "</message>";

                    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                    inputMsg =
                            "<message type='2609'  MSID='8'>" +
                                    "  <che CHID='720'/>" +
                                    "</message>";
                    assertMessageRequestResponseXPath(inputMsg, "//joblist[@totalCnt='2']", inContext);

                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                    TestCase.assertNotNull(che);
                    CheECState ecState = che.getECState();
                    TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                    TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
                }

                { //dispatch the first work
                    inputMsg =
                            "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                                    "  <che CHID='720' action='A'>" +
                                    "    <container EQID='TEST0000001'/>" +
                                    "  </che>" +
                                    "</message>";

                    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                    inputMsg =
                            "<message type='2609'  MSID='8'>" +
                                    "  <che CHID='720'/>" +
                                    "</message>";
                    assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);


                    inputMsg =
                            "<message type='2609'  MSID='8'>" +
                                    "  <che CHID='720'/>" +
                                    "</message>";
                    assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);


                }

            }

            private void assertPDSLiftContainer1(IEcn4Context inContext) throws Exception {
                String inputMsg;
                {
                    inputMsg =
                            "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                                    "  <che CHID='720' action='L'>" +
                                    "    <position PPOS='' JPOS='CTR'>" +
                                    "      <geodeticData  Latitude='100.0' Longitude='101.0' Height='730' Heading='240.0'/>" +
                                    "    </position>" +
                                    "  </che>" +
                                    "</message>";


                    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                }

            }

            // Drop point equal to the lift point; the assertions below require the container back
            // on AT1 with location type 'R'.
            private void assertPDSDropContainer1ToSameSlot(IEcn4Context inContext) throws Exception {

                String inputMsg;
                {
                    inputMsg =
                            "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
                                    "  <che CHID='720' action='D'>" +
                                    "    <position PPOS='' JPOS='CTR'>" +
                                    "      <geodeticData  Latitude='100.0' Longitude='101.0' Height='730' Heading='240.0'/>" +
                                    "    </position>" +
                                    "  </che>" +
                                    "</message>";

                    final Document outputMessage = sendRequest(inputMsg, inContext);
                    TestCase.assertNotNull(outputMessage);


                    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                    TestCase.assertNotNull(container);
                    ContainerPosition cntrPos = container.getContainerPosition();

                    char locType = cntrPos.getLocType();
                    TestCase.assertEquals('R', locType);

                    String yardPos = cntrPos.getLocSlot();
                    TestCase.assertEquals("MYCAR1.AT1", yardPos);

                    Point3D yardPoint = cntrPos.getLocPdsCoordinates();
                    TestCase.assertNotNull(yardPoint);
                    TestCase.assertEquals(Double.valueOf(11.2), Double.valueOf(yardPoint.getX()));
                    TestCase.assertEquals(Double.valueOf(22.2), Double.valueOf(yardPoint.getY()));
                    TestCase.assertEquals(Double.valueOf(730.0), Double.valueOf(yardPoint.getZ()));

                }
            }



        };

        template.initAndExecute();
    }

    /**
     * Lifts container 1 from a rail car slot and drops it back to the same slot. Note: This use case covers LIFT_DROP scenario for Rail
     * PDS work flow
     */
    @Test
    public void testRailPDSLiftAndDropSameSlotPPOS() {
        // Like the geodetic same-slot test, but lift and drop both name MYCAR1.AT1 in PPOS with no
        // position data. The container must stay in AT1 and its stored PDS coordinates must be
        // null.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                
                createRailCar(context);
                prepareRMGs(context);
                
                prepareDataDischarge40Top20BottomeData(context);
                prepareGeodeticDataWithCartesianPoints(context);
                
                assertJobListDispatch1(context);
                assertPDSLiftContainer1(context);
                assertPDSDropContainer1ToSameSlot(context);
                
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
						  "    <position PPOS='MYCAR1.AT1' JPOS='CTR'/>" +
						  "  </che>" +
						  "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
            }

            private void assertPDSDropContainer1ToSameSlot(final IEcn4Context inContext) throws Exception {
                
                final String inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
						  "  <che CHID='720' action='D'>" +
						  "    <position PPOS='MYCAR1.AT1' JPOS='CTR'/>" +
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
                TestCase.assertEquals("MYCAR1.AT1", yardPos);
                Point3D yardPoint = cntrPos.getLocPdsCoordinates();
                // No coordinates were sent with either request, and getLocPdsCoordinates is
                // expected to return null.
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
        // Container 1, on MYCAR1.AB1 with a discharge instruction to 330A04.A, is lifted by PPOS
        // from AB1 and dropped by PPOS on AB2 of the same car. It must be recorded in AB2 with
        // type 'R' and no PDS coordinates.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                                
                createRailCar(context);
                prepareRMGs(context);
                
                // Uses the outer prepareDataDischargeBottom20Data, since this template declares no
                // helper of that name.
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
        // Uses its own prepareDataDischargeBottom20Data, which marks container 1 for direct
        // handling and points work instruction 1 at TIP with a gate truck license, BAT number 1773
        // and EC_STATE_FETCH 'D'. With no job list request, the crane's 2609 view must show two
        // jobs and a 'to' position TIP with TRNS 1773, both before and after the accept and after
        // a PPOS lift from MYCAR1.AB1.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                                
                createRailCar(context);
                prepareRMGs(context);
                
                // Resolves to the template's own prepareDataDischargeBottom20Data below, not the
                // outer one.
                prepareDataDischargeBottom20Data(context);
                
                assertJobListDispatch(context);
                assertPDSLiftContainer(context);
                
            }

            private void assertJobListDispatch(final IEcn4Context inContext) throws Exception {
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                        " <che CHID='720'/></message>",
                        "//joblist[@totalCnt='2']", inContext);
                // TRNS must carry 1773, the GATE_BAT_NUMBER set on work instruction 1, on the
                // position whose PPOS is TIP.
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
                // After the lift the BAT number must still appear on the 'to' position.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                        " <che CHID='720'/></message>",
                        "//position[@PPOS='TIP' and @TRNS='1773' and @type='to']", inContext);
            }
            
            
            // Differs from the outer version by setting DIRECT_HANDLING on container 1 and
            // targeting TIP instead of 330A04.A, with the instruction fields written in one update
            // map.
            private void prepareDataDischargeBottom20Data(final IEcn4Context inContext) {
                DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");
                WorkFlowTestUtil.setYardBlockType("AF", 8, inContext);
                WorkFlowTestUtil.setYardBlockType("AG", 3, inContext);
                setTransferZoneAssociation("AF", "AG", inContext);
                
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), inContext);
                
		        Container cntr3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
		        TestCase.assertNotNull(cntr3);
		        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "330A08.A", inContext);
		        
		        
		        Container container =  DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                // A commons-collections SingletonMap carries the single value here instead of
                // Collections.singletonMap.
                DomainModelTestUtil.update(_containerNaturalKey1, new SingletonMap(ContainerArgoBizMetafield.DIRECT_HANDLING, Boolean.TRUE), inContext);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "MYCAR1.AB1", inContext);
                
                // prepareSingleWorkInstruction runs before the values map is applied, so the map's
                // LOC_TYPE, MOVE_KIND and gate fields are the last ones written to the
                // instruction.
                WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder1, "TIP", inContext);				
                Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
                values.put(WorkInstructionBizMetafield.LOC_TYPE, 'R');
                values.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name());
                values.put(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS2");
                values.put(WorkInstructionBizMetafield.GATE_BAT_NUMBER, "1773");
                values.put(WorkInstructionBizMetafield.EC_STATE_FETCH, 'D');
                DomainModelTestUtil.update(_workInstructionKeyHolder1, values, inContext);
				WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(wi);
				String locSlot1 = wi.getLocSlot();
				TestCase.assertEquals("TIP", locSlot1);
				  
            }
        };
        template.initAndExecute();
    }

  /**
   * Discharge layout shared by the discharge tests. Container 3 sits on MYCAR1.AB2 with its
   * instruction unlinked. Container 1 is on top slot MYCAR1.AT1 with work instruction 1 to
   * 330A04.A, and container 2 on bottom slot MYCAR1.AB1 with work instruction 2 to 330A06.A, both
   * instructions with location type 'R' and move kind RDSC. Each step asserts the slot it just
   * wrote.
   */
  private void prepareDataDischarge40Top20BottomeData(IEcn4Context inContext) {
    DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");
    WorkFlowTestUtil.setYardBlockType("AF", 8, inContext);
    WorkFlowTestUtil.setYardBlockType("AG", 3, inContext);
    setTransferZoneAssociation("AF", "AG", inContext);
    // Raw HashMap filled with a Character location type and a String slot, then passed whole to
    // updateContainerPosition.
    Map<MetafieldId, Object> map = new HashMap();
    map.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
    map.put(ContainerPositionBizMetafield.LOC_SLOT, "MYCAR1.AB2");
    DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), inContext);
    DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), inContext);
    Container cntr3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
    assertNotNull(cntr3);
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, map, inContext);
    // cntr3 was fetched before the update, and its position must already show MYCAR1.AB2 through
    // that reference.
    ContainerPosition cntrPos = cntr3.getPosition();
    assertNotNull(cntrPos);
    String locSlot3 = cntrPos.getLocSlot();
    assertEquals("MYCAR1.AB2", locSlot3);
    Map<MetafieldId, Object> map1 = new HashMap();
    map1.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
    map1.put(ContainerPositionBizMetafield.LOC_SLOT, "MYCAR1.AT1");
    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
    assertNotNull(container);
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, map1, inContext);
    ContainerPosition cntrPos1 = container.getPosition();
    assertNotNull(cntrPos1);
    String cntrSlot1 = cntrPos1.getLocSlot();
    assertEquals("MYCAR1.AT1", cntrSlot1);
    // LOC_TYPE and MOVE_KIND are written after prepareSingleWorkInstruction, so these are the
    // values the instruction ends with.
    WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder1, "330A04.A", inContext);
    WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
    assertNotNull(wi);
    DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, Character.valueOf('R')), inContext);
    DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
    String locSlot1 = wi.getLocSlot();
    assertEquals("330A04.A", locSlot1);
    Map<MetafieldId, Object> map2 = new HashMap();
    map2.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
    map2.put(ContainerPositionBizMetafield.LOC_SLOT, "MYCAR1.AB1");
    Container cntr2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
    assertNotNull(cntr2);
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, map2, inContext);
    WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder2, "330A06.A", inContext);
    WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
    assertNotNull(wi2);
    DomainModelTestUtil.update(wi2, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, Character.valueOf('R')), inContext);
    DomainModelTestUtil.update(wi2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
    String locSlot2 = wi2.getLocSlot();
    assertEquals("330A06.A", locSlot2);
  }

  /**
   * Smaller discharge layout. Container 3 goes to yard slot 330A08.A with its instruction
   * unlinked, and container 1 to bottom slot MYCAR1.AB1 with work instruction 1 to 330A04.A as an
   * RDSC move of location type 'R'. Work instruction 2 is not touched, and the callers still
   * expect two jobs in the crane's view.
   */
  private void prepareDataDischargeBottom20Data(IEcn4Context inContext) {
    DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");
    WorkFlowTestUtil.setYardBlockType("AF", 8, inContext);
    WorkFlowTestUtil.setYardBlockType("AG", 3, inContext);
    setTransferZoneAssociation("AF", "AG", inContext);
    DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), inContext);
    DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), inContext);
    Container cntr3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
    assertNotNull(cntr3);
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "330A08.A", inContext);
    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
    assertNotNull(container);
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "MYCAR1.AB1", inContext);
    WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder1, "330A04.A", inContext);
    WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
    assertNotNull(wi);
    DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, Character.valueOf('R')), inContext);
    DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
    String locSlot1 = wi.getLocSlot();
    assertEquals("330A04.A", locSlot1);
  }

  /**
   * Single load job: work instructions 2 and 3 are unlinked, container 1 is placed at 330A04.A,
   * and work instruction 1 targets MYCAR1.AB1 as an RLOD move of location type 'R'.
   */
  private void prepareDataLoadSingle20(IEcn4Context inContext) {
    DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");
    WorkFlowTestUtil.setYardBlockType("AG", 3, inContext);
    setTransferZoneAssociation("AF", "AG", inContext);
    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
    assertNotNull(container);
    DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), inContext);
    DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), inContext);
    DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), inContext);
    DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), inContext);
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "330A04.A", inContext);
    WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder1, "MYCAR1.AB1", inContext);
    WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
    assertNotNull(wi);
    DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, Character.valueOf('R')), inContext);
    DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);
    String locSlot = wi.getLocSlot();
    assertEquals("MYCAR1.AB1", locSlot);
  }

  /**
   * Two-job load layout. Container 3 occupies MYCAR1.AB2 with its instruction unlinked. Container
   * 1 at 330A04.A is loaded to MYCAR1.AB1, and container 2, given equipment type 40DR, at 330A06.A
   * is loaded to MYCAR1.AT1, both as RLOD moves of location type 'R'.
   */
  private void prepareDataLoad20Bottom40Top(IEcn4Context inContext) {
    DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");
    WorkFlowTestUtil.setYardBlockType("AG", 3, inContext);
    setTransferZoneAssociation("AF", "AG", inContext);
    DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), inContext);
    DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), inContext);
    Container cntr3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
    assertNotNull(cntr3);
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "MYCAR1.AB2", inContext);
    ContainerPosition cntrPos = cntr3.getPosition();
    assertNotNull(cntrPos);
    String locSlot3 = cntrPos.getLocSlot();
    assertEquals("MYCAR1.AB2", locSlot3);
    Container cntr1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
    assertNotNull(cntr1);
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "330A04.A", inContext);
    WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder1, "MYCAR1.AB1", inContext);
    WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
    assertNotNull(wi);
    DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, Character.valueOf('R')), inContext);
    DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);
    String locSlot = wi.getLocSlot();
    assertEquals("MYCAR1.AB1", locSlot);
    Container cntr2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
    assertNotNull(cntr2);
    // Only container 2 gets an explicit equipment type here, and its instruction targets the top
    // slot AT1.
    DomainModelTestUtil.update(cntr2, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40DR"), inContext);
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "330A06.A", inContext);
    WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder2, "MYCAR1.AT1", inContext);
    WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
    assertNotNull(wi2);
    DomainModelTestUtil.update(wi2, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, Character.valueOf('R')), inContext);
    DomainModelTestUtil.update(wi2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);
    String locSlot2 = wi2.getLocSlot();
    assertEquals("MYCAR1.AT1", locSlot2);
  }

  /**
   * Builds car MYCAR1 from raw metafield values through the Car bundle's factory and processes the
   * task queue handed to createDomainObject. It then adds the domain object to the bundle's mapper
   * with Updater.CACHE inside a write action. The train, track and slot values are those the job
   * list responses report as ITRN, OTRN, TRACK and SPOT.
   */
  private void createRailCar(IEcn4Context inContext) {
    IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
    assertNotNull(carIBundle);
    IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();
    Map<MetafieldId, Object> values = new HashMap<>();
    // Key and table values are fixed. ENTITY_NAME and CAR_ID both carry MYCAR1, the prefix of
    // every rail slot name in this class.
    values.put(XpsObjectSharedBizMetafield.G_KEY, -5001L);
    values.put(XpsObjectSharedBizMetafield.P_KEY, -5001L);
    values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
    values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "MYCAR1");
    values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
    values.put(CarBizMetafield.OUT_TRAIN, "MYTRAIN2");
    values.put(CarBizMetafield.IN_TRAIN, "MYTRAIN1");
    values.put(CarBizMetafield.CAR_ID, "MYCAR1");
    values.put(CarBizMetafield.SLOT, "2");
    values.put(CarBizMetafield.TRACK, "4");
    // DIRECTION_FLIPPED is true for the car, and no test here varies it.
    values.put(CarBizMetafield.DIRECTION_FLIPPED, Boolean.TRUE);
    XpsObject xpsCar = carFactory.createXpsObject(values);
    // The queue is processed right after createDomainObject and before the write action adds the
    // car.
    ITaskQueue taskQueue = new TaskQueue(inContext);
    Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
    taskQueue.process();
    // carIBundle and domainObject are effectively final locals, which lets the anonymous action
    // use them in run.
    AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
      @Override
      protected void run(@NotNull ActionResult<Void> inResult) {
        carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
      }
    };
    // execute runs the action, and throwExceptionIfExists checks the result for a recorded
    // exception so that a failed add shows up during setup.
    ActionResult<Void> actionResult = testAction.execute();
    actionResult.throwExceptionIfExists();

    assertNotNull(xpsCar);
  }

  /**
   * Forces crane 720's kind to RMG and operating mode to REQUIRE_HANDLER by writing private fields
   * with enum ordinals, clears _powRef and sets _pow to 0. It logs the crane in and makes it
   * available through loginAvailableRMG, then overwrites LAST_POSITION on the crane's EC state.
   */
  private void prepareRMGs(IEcn4Context inContext) throws Exception {
    String[] eqids = {"720"};
    for (String eqid : eqids) {
      Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
      assertNotNull(liftChe);
      Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
      Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
      Ecn4Util.setValue(liftChe, "_powRef", null);
      Ecn4Util.setValue(liftChe, "_pow", 0L);
      loginAvailableRMG(liftChe.getShortName(), inContext);
    }
    // The crane is fetched again through CHE_720_NK from the base class to reach its EC state.
    Che rmg = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
    assertNotNull(rmg);
    CheECState ecState = rmg.getCheECState();
    DomainModelTestUtil.update(ecState, Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION, ""), inContext);
  }

  /**
   * Login, then availability from FORM_UNAVAILABLE with AVAL='A', then a job list request from
   * FORM_IDLE; each response need only be non-null.
   */
  private void loginAvailableRMG(String inCheId, IEcn4Context inContext) {
    loginEquipment(inCheId, inContext);

    String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
        "  <che CHID='" + inCheId + "'>" +
        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
        "      <pool name='UNASSIGNED'/>" +
        "    </user>" +
        "  </che>" +
        "</message>";
    Document outputMessage = sendRequest(inputMsg, inContext);
    assertNotNull(outputMessage);

    String inputMsg1 = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
        "  <che CHID='" + inCheId + "'>" +
        "    <joblist />" +
        "  </che>" +
        "</message>";

    Document outputMessage1 = sendRequest(inputMsg1, inContext);
    assertNotNull(outputMessage1);
  }

  /**
   * Sends AVAL='L' with LOGN 1111 and pool UNASSIGNED; the response need only be non-null.
   */
  private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
    String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
        "  <che CHID='" + inEqid + "'>" +
        "    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
        "      <pool name='UNASSIGNED'/>" +
        "    </user>" +
        "  </che>" +
        "</message>";
    Document outputMessage = sendRequest(inputMsg, inContext);
    assertNotNull(outputMessage);
  }

  /**
   * Registers the bin table used by the geodetic and cartesian tests. Judging by the tests, each
   * row pairs a geodetic reading given as strings (latitude, longitude, height, heading) with
   * cartesian x, y, z, a bin name and an area type. A request sending a row's first four values,
   * or its x, y, z as cartesianData, is expected to store that row's x, y, z.
   */
  private static void prepareGeodeticDataWithCartesianPoints(@NotNull IEcn4Context inContext) {
    IGeodeticManager geodeticManager = inContext.getGeodeticManager();
    IGeodeticMessenger messenger = geodeticManager.getGeodeticMessenger();

    // Five rows share 100.0/101.0 and differ only in height. Heights 440 and 444 serve bottom-slot
    // drops and 730, 445 and 835 top-slot drops, although every one of these rows names
    // MYCAR1.AB1.
    messenger.addBinMapping("100.0", "101.0", "440", "240.0", "11.1", "22.1", "440.0", null, "MYCAR1.AB1", "Rail", false);
    messenger.addBinMapping("100.0", "101.0", "444", "240.0", "11.3", "22.3", "444.0", null, "MYCAR1.AB1", "Rail", false);
    messenger.addBinMapping("100.0", "101.0", "730", "240.0", "11.2", "22.2", "730.0", null, "MYCAR1.AB1", "Rail", false);
    messenger.addBinMapping("100.0", "101.0", "445", "240.0", "11.5", "22.5", "445.0", null, "MYCAR1.AB1", "Rail", false);
    messenger.addBinMapping("100.0", "101.0", "835", "240.0", "11.7", "22.7", "835.0", null, "MYCAR1.AB1", "Rail", false);

    // The MYCAR1.AB2 rows serve the alternate-slot load, the undispatched drop of container 2 and
    // the cancel-job lift of container 2.
    messenger.addBinMapping("110.1", "111.1", "440", "240.0", "44.1", "55.1", "440.0", null, "MYCAR1.AB2", "Rail", false);
    messenger.addBinMapping("110.1", "111.1", "730", "240.0", "44.2", "55.2", "730.0", null, "MYCAR1.AB2", "Rail", false);

    // The two wheeled yard rows 330A04.A and 330A06.A are the pickup points for loads and the
    // destinations for discharges.
    messenger.addBinMapping("120.0", "121.0", "440", "240.0", "77.1", "88.1", "440.0", null, "330A04.A", "Wheeled", false);
    messenger.addBinMapping("120.1", "121.1", "440", "240.0", "77.8", "88.8", "440.0", null, "330A06.A", "Wheeled", false);

    // Truck 150 drives empty to this 289A02.A row to collect container 1.
    messenger.addBinMapping("130.0", "130.1", "440", "240.0", "81.1", "91.1", "440.0", null, "289A02.A", "Wheeled", false);

    // The crane lifts container 1 at this R0173 row, where the truck parked it.
    messenger.addBinMapping("131.0", "131.1", "440", "240.0", "82.1", "92.1", "440.0", null, "R0173", "Wheeled", false);

    // This row is reached by the truck's laden drive and by the lift in
    // testRailPDSDischargeNoSlot; unlike the others it carries no MYCAR1 or yard slot name.
    messenger.addBinMapping("100.0", "199.0", "440", "240.0", "82.2", "92.4", "440.0", null, "", "Rail", false);
  }
    //---------------------------------------------------------------

    private void setTransferZoneAssociation(@NotNull String inStackBlock, @NotNull String inTZBlock, @NotNull final IEcn4Context inContext) {

        // Associates stack block inStackBlock with transfer zone block inTZBlock by adding a
        // record to the yard model's association manager; every call in this class passes AF and
        // AG.
        final IXpsYardModel yardModel = DomainObjectHandlerTestUtil.getYardModel(inContext);
        assert yardModel != null;

        IXpsTransferZoneAssociationManager tzAssocManager = yardModel.getTZAssociationManager();
        XpsTransferZoneAssociation xpsTransferZoneAssociation = new XpsTransferZoneAssociation(inStackBlock, inTZBlock);
        // Add the Transfer Zone Association
        tzAssocManager.addRecord(xpsTransferZoneAssociation);
    }

    /**
     * Makes the crane available from FORM_UNAVAILABLE with AVAL='A', but unlike loginAvailableRMG
     * it sends no pool element and no job list request.
     */
    private void assertBecomeAvailable(@NotNull String inEqid,
                                       @NotNull final IEcn4Context inContext) {

        //AVAL=A means become available
        String inputMsg =   "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>"
                + "   <che CHID='" + inEqid + "'>"
                + "       <user AVAL='A' PGRM='CHE' LOGN='1234' />"
                + "   </che>"
                + "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    /**
     * Confirms TEST0000002 after a lift that asked for confirmation. The crane must reach
     * FORM_DISPATCH_LIFTED with one work item for TEST0000002, work instruction 1 must now be
     * suspended, and crane 720 must still be found.
     */
    private void assertConfirmContainerContainer(IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>"
                        + "  <che CHID='720'>"
                        + "    <container EQID='TEST0000002' JPOS='CTR' />"
                        + "  </che>"
                        + "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//work[@count='1']", inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//container[@EQID='TEST0000002']", inContext);
        // The work item's positions must show MYCAR1.AB2, container 2's slot from prepareJobs, and
        // 330A04, without the .A of work instruction 2's target 330A04.A.
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//position[@PPOS='MYCAR1.AB2']", inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//position[@PPOS='330A04']", inContext);

        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);

        assertNotNull(workInstruction);
        assertTrue(workInstruction.isSuspended());
        
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        assertNotNull(che);
    }

    /**
     * Places containers 1 and 2 on MYCAR1.AB1 and MYCAR1.AB2 and forces their location type to
     * AbstractXpsYardBin.LOC_TYPE_RAIL by writing the private _locType field. It then retargets
     * work instructions 1 and 2 to 330A06.A and 330A04.A.
     */
    private void prepareJobs(final IEcn4Context inContext) {

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        assertNotNull(container);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "MYCAR1.AB1", inContext);
        ContainerPosition containerPos = container.getContainerPosition();
        assertNotNull(containerPos);
        // Written directly on the ContainerPosition object fetched above, after
        // updateContainerPosition, so this is the last value set.
        Ecn4Util.setValue(containerPos, "_locType", AbstractXpsYardBin.LOC_TYPE_RAIL);

        WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder1, "330A06.A", inContext);

        Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
        assertNotNull(container2);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "MYCAR1.AB2", inContext);
        containerPos = container2.getContainerPosition();
        assertNotNull(containerPos);
        Ecn4Util.setValue(containerPos, "_locType", AbstractXpsYardBin.LOC_TYPE_RAIL);

        WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder2, "330A04.A", inContext);
    }

    /**
     * Builds the cancel-job dispatch setup. It sets block types for AE, AF and AG with the AF/AG
     * association and puts crane 720 in pool K32 and on point of work K32 (manual dispatch, rail,
     * owned by that pool). Both work instructions are queued on the rail work queue as RDSC moves,
     * and the rail point of work's work shift is started now with both queues related to it.
     */
    private void prepareData(final IEcn4Context inContext) {

        WorkFlowTestUtil.setYardBlockType("AE", 3, inContext);
        WorkFlowTestUtil.setYardBlockType("AF", 8, inContext);
        WorkFlowTestUtil.setYardBlockType("AG", 3, inContext);
        setTransferZoneAssociation("AF", "AG", inContext);

        // Get a Che and a Pool
        Che railCrane = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        assertNotNull(railCrane);
        
        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(POOL_NATURAL_KEY, inContext);
        assertNotNull(pool);

        // Set the Pool on the Che
        DomainModelTestUtil.update(railCrane, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

        // Get the rail POW
        PointOfWork railPOW = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(POINT_OF_WORK_NATURAL_KEY, inContext);
        assertNotNull(railPOW);

        DomainModelTestUtil.update(railPOW,
                Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);
        DomainModelTestUtil.update(railPOW,
                Collections.singletonMap(PointOfWorkBizMetafield.IS_RAIL_POW, Boolean.TRUE), inContext);

        // Set the "Owner Pool" reference on the POW
        DomainModelTestUtil.update(railPOW,
                Collections.singletonMap(PointOfWorkBizMetafield.OWNER_POOL_REFERENCE, pool.getKey()), inContext);

        // Set the POW on the Rail Crane
        DomainModelTestUtil.update(railCrane, Collections.singletonMap(CheBizMetafield.POW, railPOW.getKey()), inContext);

        // Get the rail Work Queue
        WorkQueue railQueue = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkQueue.class, -1928189951L, inContext);

        assertNotNull(railQueue);

        // Set the Work Queue on the Work Instructions
        WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        assertNotNull(wi1);
        DomainModelTestUtil.update(wi1,
                Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, railQueue.getKey()), inContext);
        // Set MOVE_KIND now rail discharge
        DomainModelTestUtil.update(wi1,
                Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);

        // next work instruction
        WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
        assertNotNull(wi2);
        DomainModelTestUtil.update(wi2,
                Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, railQueue.getKey()), inContext);
        // Set MOVE_KIND now rail discharge
        DomainModelTestUtil.update(wi2,
                Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);

        // Now, make the rail POW's Work Shift active and relate the work queues to it
        WorkQueue transQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WORK_QUEUE_NATURAL_KEY, inContext);
        assertNotNull(transQueue);

        // Will update the shift after we find it
        final IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
        // Shifts are read inside a read action and handed back through the action result.
        AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext) {
            @Override
            protected void run(ActionResult<List<WorkShift>> inResult) {
                inResult.setResultValue(workShiftMapper.getAll());
            }
        };

        ActionResult<List<WorkShift>> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        List<WorkShift> workShifts = actionResult.getResultValue();

        // Look for the shift owned by the rail POW
        if (workShifts != null) {
            for (WorkShift shift : workShifts) {
                if (railPOW.equalsByKey(shift.getOwnerPow())) {
                    // We found it just update the start time and duration
                    Date now = new Date();
                    // The shift starts at the current time with duration 3600, and both queues
                    // take it as their first related shift.
                    DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.START_TIME, now), inContext);
                    DomainModelTestUtil.update(shift,
                            Collections.singletonMap(WorkShiftBizMetafield.DURATION, Long.valueOf(3600L)), inContext);
                    // Assign the work queues to this shift.
                    DomainModelTestUtil.update(railQueue,
                            Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, shift.getKey()), inContext);
                    DomainModelTestUtil.update(transQueue,
                            Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, shift.getKey()), inContext);
                    break;
                }
            }
        }

       // createNewCheZone runs last, after the pool, point of work, queue and shift links are in
       // place.
       DomainModelTestUtil.createNewCheZone(inContext);
    }

    /**
     * Plain job list for crane 720 from FORM_IDLE. The 2609 view must list both jobs with a
     * rail-area position and targets 330A06 and 330A04 for containers 1 and 2, matching
     * prepareJobs.
     */
    private void assertJobList(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <joblist />" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//joblist[@totalCnt='2']", inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//position[@AREA_TYPE='Rail']", inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//position[@PPOS='330A06']", inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//container[@EQID='TEST0000002']", inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//position[@PPOS='330A04']", inContext);

    }

    /**
     * Accepts container 1's job, expects one work item for it, and requires work instruction 1 not
     * to be suspended yet; the lift tests later check whether it becomes suspended.
     */
    private void assertDispatchJob(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='720' action='A'>" +
                "    <container EQID='TEST0000001'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//work[@count='1']", inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//container[@EQID='TEST0000001']", inContext);
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);

        assertNotNull(workInstruction);
        assertFalse(workInstruction.isSuspended());
    }

    //Simple calls required to log in
    private void assertLogin(@NotNull String inEqid,
                             @NotNull final IEcn4Context inContext) {

        // Login with AVAL='L' and LOGN 1234 and no pool element, unlike loginEquipment's LOGN 1111
        // with pool UNASSIGNED.
        String inputMsg =   "<message type='2632' formId='FORM_LOGIN' MSID='8'>"
                + "   <che CHID='" + inEqid + "'>"
                + "       <user AVAL='L' PGRM='CHE' LOGN='1234' />"
                + "   </che>"
                + "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    /**
     * Compares the position's stored orientation number with the expected LocOrientation's serial
     * value, so the check works on serial values rather than on enum identity.
     */
    private void assertDoorDirection(@NotNull Container inContainer, LocOrientation inLocOrientation) {
        ContainerPosition containerPosition = inContainer.getContainerPosition();
        long locOrientationSerial = containerPosition.getLocOrientation();
        assertEquals(inLocOrientation.toSerialValue(), locOrientationSerial);
    }
}
