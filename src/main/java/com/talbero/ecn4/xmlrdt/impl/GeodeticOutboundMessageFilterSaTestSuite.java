/*
 * Drives CHE 720, and in one test truck 150, through XML RDT request and reply exchanges against a
 * cached domain model. It checks that the position blocks the crane receives carry the cartesian
 * and geodetic values registered with the context's geodetic messenger. Each test builds an
 * anonymous CacheTemplate whose execute method first seeds state: a rail car visit, crane login,
 * container and work instruction placement, then bin mappings. Only after that does it replay the
 * job list, dispatch, lift and drop requests in a fixed order, because each request names the
 * formId the previous step's reply was asserted to show. After every step the same ping for CHE
 * 720 is resent and its reply is matched against one XPath at a time. The yard origin id stored in
 * the crane's state context, or an OriginID attribute on the request, chooses which
 * origin-specific cartesian row the reply shows.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Collections;
import org.jdom.Document;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import java.io.IOException;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.xml.sax.SAXException;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.util.EcEventDomainModelListener;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.CheECStateBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import java.util.Arrays;
import com.talbero.ecn4.geodetic.api.IGeodeticManager;
import com.talbero.ecn4.geodetic.api.IGeodeticMessenger;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.memory.impl.TaskQueue;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.model.impl.Car;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociationManager;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.XpsTransferZoneAssociation;
import java.util.HashMap;
import java.util.Map;
import com.talbero.ecn4.geodetic.impl.LocalGeodeticMessenger;


/**
 * Rail geodetic discharge tests for slot one, with 20ft and 40ft containers.
 */
@Test(groups = "xmlrdt")
public class GeodeticOutboundMessageFilterSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    /**
     * Natural key of CHE 720, the crane every test here drives. Other code builds the same id
     * inline with CheNaturalKey.get("720") or uses CHE_720_NK. Changing the crane id therefore
     * means updating this constant, the inline keys and the CHID attributes written into every XML
     * request.
     */
    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
    /**
     * Same container id as _containerNaturalKey1. The anonymous CacheTemplate subclasses use this
     * static copy for the container lookups in their prepareData, push, lift and drop steps, while
     * the outer helpers and the tz-block setup use the instance field.
     */
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");

    /**
     * Key of the one work instruction the tests plan, dispatch and complete. Depending on the test
     * it is re-planned by prepareAltData as an RDSC move to a yard slot, by prepareData as an RLOD
     * move to MYCAR1.AB2, or by prepareWorkInstructions as an RLOD move to MYCAR1.AB1. The
     * instruction must exist in the data the template loads, as every lookup is followed by a null
     * check.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    /**
     * Container TEST0000001 is the box moved in every test. Its id is also written literally as
     * EQID or fromEQID in most request strings, so renaming it needs both places changed.
     */
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    /**
     * Container TEST0000002 is only used by the tz-block test. There prepareChassis turns it into
     * a 40CZ chassis, and becomeAvailableTruckEquipmentChassisAttached hands it to truck 150 as
     * the TRAL attribute.
     */
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    /**
     * Container TEST0000003 is written by prepareWorkInstructions as the CHASSIS of TEST0000001.
     * The crane lift in the tz-block test first expects that link and afterwards expects it to
     * read as an empty string.
     */
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    /**
     * Second and third work instructions. prepareAltData zeroes the container gkey and pkey of
     * both, and the tz-block test zeroes them for the second only. The job list checks that follow
     * then expect a total of exactly one job.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
	private static final PoolNaturalKey POOL_NATURAL_KEY = PoolNaturalKey.get("K32");
	private static final PointOfWorkNaturalKey POINT_OF_WORK_NATURAL_KEY = PointOfWorkNaturalKey.get("K32");

  /**
   * Container TEST0000001 sits on car slot MYCAR1.AB1 of MYTRAIN1 and is planned to yard slot
   * 330A04.A. The crane dispatches it and lifts it by posting only geodetic data,
   * 100.0/101.0/290/240.0, which prepareGeodeticData maps to MYCAR1.AB1 with cartesian
   * 11.3/22.3/294.0. The pings after dispatch and after lift must both show those values next to
   * the rail and yard positions.
   */
  @Test
  public void testRailGeodeticDischargeSlotOne20ft() {
    // Nothing in the anonymous class runs until initAndExecute is called at the end of the test
    // method. execute receives the bootstrap whose context is passed to every helper below.
    CacheTemplate initializationTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        // Setup order is car visit, then crane login, then container and work instruction
        // placement, and only then the two sets of bin mappings. The request steps run after all
        // of these.
        createRailCarIbObVisits(context);
        // Resolves to the outer prepareRMGs. It makes 720 an RMG, logs it in, makes it available,
        // sends an empty idle job list, and then blanks its LAST_POSITION.
        prepareRMGs(context);
        // false keeps the container's loaded equipment type. The 40ft variant passes true to write
        // 40ST, and that flag is the only setup difference between the two slot-one geodetic
        // tests.
        prepareAltData(context, false, "MYCAR1.AB1", "330A04.A", "MYTRAIN1");
        prepareGeodeticData(context);
        // The alt geometry rows give MYCAR1.AB1 the refID R.MYTRAIN1:MYCAR1.A.1.B that the
        // position checks below look for. prepareGeometryDataWithCartesianPoints registers the
        // same slot under MYTRAIN2 and is not called in this test.
        prepareGeometryAltDataWithCartesianPoints(context);
        // The two steps must run in this order, because the lift request carries formId
        // FORM_DISPATCH, which is the form the dispatch step asserts.
        assertJobListDispatch1(context);
        assertPDSLiftContainer1(context);
      }

      private void assertJobListDispatch1(IEcn4Context inContext) throws Exception {
        // Ping for CHE 720 without an OriginID attribute. It is resent after each step and its
        // reply is matched against one XPath per call, so every check below costs one full round
        // trip.
        String assertionStorageRequest = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";

        // Idle-form job list request asking for one entry starting at TEST0000001. The reply must
        // switch the crane to FORM_JOB_LIST.
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                          "  <che CHID='720'>" +
                          "    <joblist fromEQID='TEST0000001' size='1'/>" +
                          "  </che>" +
                          "</message>";

        String outputXpath = "/message[@formId='FORM_JOB_LIST']";
        assertMessageRequestResponseXPath(inputMsg, outputXpath, inContext);

        outputXpath = "//joblist[@totalCnt='1']";
        // The job list the previous request built must hold exactly one job, the work instruction
        // for TEST0000001.
        assertMessageRequestResponseXPath(assertionStorageRequest, outputXpath, inContext);
        // The crane is read straight from the cache to check its EC state. After the job list the
        // job step is still IDLE and the CHE status is WORKING.
        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();
        TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());


        // Action A on the job list form takes the job for TEST0000001, and the reply must be
        // FORM_DISPATCH.
        inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                   "  <che CHID='720' action='A'>" +
                   "    <container EQID='TEST0000001'/>" +
                   "  </che>" +
                   "</message>";

        // Now it should send direct dispatch
        outputXpath = "/message[@formId='FORM_DISPATCH']";
        assertMessageRequestResponseXPath(inputMsg, outputXpath, inContext);

        // expect the update to include geometry data
        outputXpath = "//work[@count='1']";
        // After dispatch the ping shows one work item. The following checks expect both ends of
        // the move: the yard side PPOS 330A04.A11 with refID Y.MAIN:AG.330.04.A, and the rail
        // source MYCAR1.AB1.
        assertMessageRequestResponseXPath(assertionStorageRequest, outputXpath, inContext);
        outputXpath = "//container[@EQID='TEST0000001']";
        assertMessageRequestResponseXPath(assertionStorageRequest, outputXpath, inContext);
        outputXpath = "//position[@PPOS='330A04.A11']";
        assertMessageRequestResponseXPath(assertionStorageRequest, outputXpath, inContext);
        outputXpath = "//position[@refID='Y.MAIN:AG.330.04.A']";
        assertMessageRequestResponseXPath(assertionStorageRequest, outputXpath, inContext);

        assertMessageRequestResponseXPath(assertionStorageRequest,
                                          "//position[@PPOS='MYCAR1.AB1']", inContext);
         // This refID comes from the MYTRAIN1 row for MYCAR1.AB1 registered by
         // prepareGeometryAltDataWithCartesianPoints.
         assertMessageRequestResponseXPath(assertionStorageRequest,
                                          "//position[@refID='R.MYTRAIN1:MYCAR1.A.1.B']", inContext);

        // These values are the MYCAR1.AB1 rail row registered with latitude 100.0: X 11.3, Y 22.3,
        // height 294.0, and latitude 100.0, longitude 101.0, height 290, heading 240.0. XPath
        // compares attribute string values, so 294.0 must appear with its trailing zero for the
        // check to pass.
        assertMessageRequestResponseXPath(assertionStorageRequest,
                                          "//cartesianData[@XCoordinate='11.3' and @YCoordinate='22.3' and @Height='294.0']", inContext);
        // The missing space in Height='290'and still tokenizes as the and operator after a
        // literal, so all four geodetic attributes are tested.
        assertMessageRequestResponseXPath(assertionStorageRequest,
                                          "//geodeticData[@Latitude='100.0' and @Longitude='101.0' and @Height='290'and @Heading='240.0']", inContext);
      }


      // Lift step. It runs only after assertJobListDispatch1 has left the crane on FORM_DISPATCH.
      private void assertPDSLiftContainer1(IEcn4Context inContext) throws Exception {
        String assertionStorageRequest = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";

        // Action L with an empty PPOS, so the only location in the request is the geodetic block.
        // Its four values are exactly the MYCAR1.AB1 rail mapping, and the reply must be
        // FORM_DISPATCH_LIFTED.
        String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                          "  <che CHID='720' action='L'>" +
                          "    <position PPOS='' JPOS='CTR'>" +
                          "      <geodeticData  Latitude='100.0' Longitude='101.0' Height='290' Heading='240.0'/>" +
                          "    </position>" +
                          "  </che>" +
                          "</message>";

        String outputXpath = "/message[@formId='FORM_DISPATCH_LIFTED']";
        assertMessageRequestResponseXPath(inputMsg, outputXpath, inContext);

        // After the lift the ping still shows a single work item, with the same yard and rail
        // positions and the same coordinates as after dispatch. None of the expected values change
        // between the two steps.
        assertMessageRequestResponseXPath(assertionStorageRequest,
                                          "//work[@count='1']", inContext);
        assertMessageRequestResponseXPath(assertionStorageRequest,
                                          "//container[@EQID='TEST0000001']", inContext);

        assertMessageRequestResponseXPath(assertionStorageRequest,
                                          "//position[@PPOS='330A04.A11']", inContext);
        assertMessageRequestResponseXPath(assertionStorageRequest,
                                          "//position[@refID='Y.MAIN:AG.330.04.A']", inContext);
        assertMessageRequestResponseXPath(assertionStorageRequest,
                                          "//position[@PPOS='MYCAR1.AB1']", inContext);
         assertMessageRequestResponseXPath(assertionStorageRequest,
                                          "//position[@refID='R.MYTRAIN1:MYCAR1.A.1.B']", inContext);

        assertMessageRequestResponseXPath(assertionStorageRequest,
                                          "//cartesianData[@XCoordinate='11.3' and @YCoordinate='22.3' and @Height='294.0']", inContext);
        assertMessageRequestResponseXPath(assertionStorageRequest,
                                          "//geodeticData[@Latitude='100.0' and @Longitude='101.0' and @Height='290'and @Heading='240.0']", inContext);
      }
    };
    // Runs the template; all setup and every assertion of this test happen inside this call.
    initializationTemplate.initAndExecute();
  }

  /**
   * Same flow as the 20ft slot-one test with the container switched to 40ST. The expected
   * coordinates become the second MYCAR1.AB1 rail row, latitude 100.9 with cartesian
   * 11.9/22.9/294.9, instead of the 100.0 row.
   */
  @Test
  public void testRailGeodeticDischargeSlotOne40ft() {
    CacheTemplate initializationTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        createRailCarIbObVisits(context);
        prepareRMGs(context);
        // true writes EQUIPMENT_TYPE 40ST on TEST0000001 before work instruction 1 is planned.
        prepareAltData(context, true, "MYCAR1.AB1", "330A04.A", "MYTRAIN1");
        prepareGeodeticData(context);
        prepareGeometryAltDataWithCartesianPoints(context);
        assertJobListDispatch1(context);
        assertPDSLiftContainer1(context);
      }

      // Same sequence of requests as the 20ft test. Only the expected rail-side coordinates
      // differ.
      private void assertJobListDispatch1(IEcn4Context inContext) throws Exception {
        String assertionStorageRequest = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";

        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                          "  <che CHID='720'>" +
                          "    <joblist fromEQID='TEST0000001' size='1'/>" +
                          "  </che>" +
                          "</message>";

        String outputXpath = "/message[@formId='FORM_JOB_LIST']";
        assertMessageRequestResponseXPath(inputMsg, outputXpath, inContext);

        outputXpath = "//joblist[@totalCnt='1']";
        assertMessageRequestResponseXPath(assertionStorageRequest, outputXpath, inContext);
        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();
        TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());


        inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                   "  <che CHID='720' action='A'>" +
                   "    <container EQID='TEST0000001'/>" +
                   "  </che>" +
                   "</message>";

        // Now it should send direct dispatch
        outputXpath = "/message[@formId='FORM_DISPATCH']";
        assertMessageRequestResponseXPath(inputMsg, outputXpath, inContext);

        // expect the update to include geometry data
        outputXpath = "//work[@count='1']";
        assertMessageRequestResponseXPath(assertionStorageRequest, outputXpath, inContext);
        outputXpath = "//container[@EQID='TEST0000001']";
        assertMessageRequestResponseXPath(assertionStorageRequest, outputXpath, inContext);
        outputXpath = "//position[@PPOS='330A04.A11']";
        assertMessageRequestResponseXPath(assertionStorageRequest, outputXpath, inContext);
        outputXpath = "//position[@refID='Y.MAIN:AG.330.04.A']";
        assertMessageRequestResponseXPath(assertionStorageRequest, outputXpath, inContext);

        assertMessageRequestResponseXPath(assertionStorageRequest,
                                          "//position[@PPOS='MYCAR1.AB1']", inContext);
        assertMessageRequestResponseXPath(assertionStorageRequest,
                                          "//position[@refID='R.MYTRAIN1:MYCAR1.A.1.B']", inContext);

        // Both the 100.0 and the 100.9 rows in prepareGeodeticData map to MYCAR1.AB1, and here the
        // ping must show the 100.9 row: X 11.9, Y 22.9, height 294.9, with geodetic
        // 100.9/101.9/290/240.9. In prepareGeometryAltDataWithCartesianPoints this is also the
        // MYTRAIN1 row that passes a non-null tenth argument.
        assertMessageRequestResponseXPath(assertionStorageRequest,
                                          "//cartesianData[@XCoordinate='11.9' and @YCoordinate='22.9' and @Height='294.9']", inContext);
        assertMessageRequestResponseXPath(assertionStorageRequest,
                                          "//geodeticData[@Latitude='100.9' and @Longitude='101.9' and @Height='290'and @Heading='240.9']", inContext);
      }

      // Lift for the 40ST case, entered with the crane on FORM_DISPATCH.
      private void assertPDSLiftContainer1(IEcn4Context inContext) throws Exception {
        String assertionStorageRequest = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";

        // The lift posts the 100.9 geodetic values, the same ones the ping reported after
        // dispatch.
        String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                          "  <che CHID='720' action='L'>" +
                          "    <position PPOS='' JPOS='CTR'>" +
                          "      <geodeticData  Latitude='100.9' Longitude='101.9' Height='290' Heading='240.9'/>" +
                          "    </position>" +
                          "  </che>" +
                          "</message>";

        String outputXpath = "/message[@formId='FORM_DISPATCH_LIFTED']";
        assertMessageRequestResponseXPath(inputMsg, outputXpath, inContext);
        assertMessageRequestResponseXPath(assertionStorageRequest,
                                          "//work[@count='1']", inContext);
        assertMessageRequestResponseXPath(assertionStorageRequest,
                                          "//container[@EQID='TEST0000001']", inContext);

        assertMessageRequestResponseXPath(assertionStorageRequest,
                                          "//position[@PPOS='330A04.A11']", inContext);
        assertMessageRequestResponseXPath(assertionStorageRequest,
                                          "//position[@refID='Y.MAIN:AG.330.04.A']", inContext);
        assertMessageRequestResponseXPath(assertionStorageRequest,
                                          "//position[@PPOS='MYCAR1.AB1']", inContext);
         assertMessageRequestResponseXPath(assertionStorageRequest,
                                          "//position[@refID='R.MYTRAIN1:MYCAR1.A.1.B']", inContext);

        assertMessageRequestResponseXPath(assertionStorageRequest,
                                          "//cartesianData[@XCoordinate='11.9' and @YCoordinate='22.9' and @Height='294.9']", inContext);
        assertMessageRequestResponseXPath(assertionStorageRequest,
                                          "//geodeticData[@Latitude='100.9' and @Longitude='101.9' and @Height='290'and @Heading='240.9']", inContext);
      }
    };
    initializationTemplate.initAndExecute();
  }

  /**
   * Slot-two variant. The container starts on MYCAR1.AB2, so every rail-side expectation moves to
   * the AB2 row: latitude 100.5, cartesian 11.5/22.5/294.5 and refID R.MYTRAIN1:MYCAR1.A.2.B. The
   * yard side stays 330A04.A11.
   */
  @Test
  public void testRailGeodeticDischargeSlotTwo20ft() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        createRailCarIbObVisits(context);
        prepareRMGs(context);
        // From slot MYCAR1.AB2 on MYTRAIN1 with the container's loaded equipment type. The planned
        // yard slot is the same as in slot one.
        prepareAltData(context, false, "MYCAR1.AB2", "330A04.A", "MYTRAIN1");
        prepareGeodeticData(context);
        prepareGeometryAltDataWithCartesianPoints(context);

        // Initialize che with idle data
        assertJobListDispatch1(context);

        // Lift one container
        assertPDSLiftContainer1(context);
      }

      // Job list and dispatch for slot two. Each check below resends the same ping built inline.
      private void assertJobListDispatch1(IEcn4Context inContext) throws Exception {
        String inputMsg = ""
            + "<message type='2724' formId='FORM_IDLE' MSID='8'>"
            + "  <che CHID='720'>"
            + "    <joblist fromEQID='TEST0000001' size='1'/>"
            + "  </che>"
            + "</message>";

        // job list printed message
        assertMessageRequestResponseXPath(
            inputMsg,
            "/message[@formId='FORM_JOB_LIST']",
            inContext
        );


        // get the job list back
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>",
            "//joblist[@totalCnt='1']",
            inContext
        );

        // The crane is read from the cache to confirm the job list left it IDLE and WORKING before
        // dispatch.
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();

        TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

        // Dispatch top of joblist
        String inputMsg1 = ""
            + "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>"
            + "  <che CHID='720' action='A'>"
            + "    <container EQID='TEST0000001'/>"
            + "  </che>"
            + "</message>";
        // Dispatch must answer FORM_DISPATCH. The pings below then expect the AB2 values:
        // cartesian 11.5/22.5/294.5 and geodetic 100.5/101.5/290/240.5.
        assertMessageRequestResponseXPath(
            inputMsg1,
            "/message[@formId='FORM_DISPATCH']",
            inContext
        );

        // Assert that the CHE now has one work instruction.
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>",
            "//work[@count='1']",
            inContext
        );

        // Assert that the work item is for the correct container.
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>",
            "//container[@EQID='TEST0000001']",
            inContext
        );

        // Now check the position.
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>",
            "//position[@PPOS='330A04.A11']",
            inContext
        );

        // Check that the internal position is there.
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>",
            "//position[@refID='Y.MAIN:AG.330.04.A']",
            inContext
        );

        // Check the rail car position
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>",
            "//position[@PPOS='MYCAR1.AB2']",
            inContext
        );

        // Check the rail car position
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>",
            "//position[@refID='R.MYTRAIN1:MYCAR1.A.2.B']",
            inContext
        );

        // Check the cartesian xyz
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>",
            "//cartesianData[@XCoordinate='11.5' and @YCoordinate='22.5' and @Height='294.5']",
            inContext
        );

        // Check the geodetic data
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>",
            "//geodeticData[@Latitude='100.5' and @Longitude='101.5' and @Height='290'and @Heading='240.5']",
            inContext
        );
      }

      // Lift step for slot two, run after dispatch has left the crane on FORM_DISPATCH.
      private void assertPDSLiftContainer1(IEcn4Context inContext) throws Exception {
        // Posts the AB2 geodetic values 100.5/101.5/290/240.5 with an empty PPOS. The expectations
        // after it repeat those of the dispatch step unchanged.
        String inputMsg = ""
            + "<message type='2630' formId='FORM_DISPATCH' MSID='8'>"
            + "  <che CHID='720' action='L'>"
            + "    <position PPOS='' JPOS='CTR'>"
            + "      <geodeticData  Latitude='100.5' Longitude='101.5' Height='290' Heading='240.5'/>"
            + "    </position>"
            + "  </che>"
            + "</message>";

        assertMessageRequestResponseXPath(
            inputMsg,
            "/message[@formId='FORM_DISPATCH_LIFTED']",
            inContext
        );

        // Assert that the CHE now has one work instruction.
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>",
            "//work[@count='1']",
            inContext
        );

        // Assert that the work item is for the correct container.
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>",
            "//container[@EQID='TEST0000001']",
            inContext
        );

        // Now check the position.
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>",
            "//position[@PPOS='330A04.A11']",
            inContext
        );

        // Check that the internal position is there.
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>",
            "//position[@refID='Y.MAIN:AG.330.04.A']",
            inContext
        );

        // Check the rail car position
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>",
            "//position[@PPOS='MYCAR1.AB2']",
            inContext
        );

        // Check the rail car position
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>",
            "//position[@refID='R.MYTRAIN1:MYCAR1.A.2.B']",
            inContext
        );

        // Check the cartesian xyz
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>",
            "//cartesianData[@XCoordinate='11.5' and @YCoordinate='22.5' and @Height='294.5']",
            inContext
        );

        // Check the geodetic data
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>",
            "//geodeticData[@Latitude='100.5' and @Longitude='101.5' and @Height='290'and @Heading='240.5']",
            inContext
        );
      }

    };

    template.initAndExecute();

  }

  /**
   * Cartesian variant of slot one. The car visit is created with only an inbound train, and the
   * lift posts cartesianData instead of geodeticData. The pings still expect the same geodetic
   * 100.0 row and cartesian 11.3/22.3/294.0 as the geodetic test.
   */
  @Test
  public void testRailCartesianDischargeSlotOne20ft() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        // Inbound-only visit: MYCAR1 has IN_TRAIN MYTRAIN1 and no OUT_TRAIN. This matches the
        // MYTRAIN1 train id passed to prepareAltData below.
        createRailCarIBVisit(context);
        prepareRMGs(context);
        prepareAltData(context, false, "MYCAR1.AB1", "330A04.A", "MYTRAIN1");
        prepareGeodeticData(context);
        prepareGeometryAltDataWithCartesianPoints(context);

        // Initialize che with idle data
        assertJobListDispatch1(context);

        // Lift one container
        assertPDSLiftContainer1(context);
      }

      // Expectations here match the geodetic slot-one test exactly; only the lift request further
      // down differs.
      private void assertJobListDispatch1(IEcn4Context inContext) throws Exception {
        String inputMsg = ""
            + "<message type='2724' formId='FORM_IDLE' MSID='8'>"
            + "  <che CHID='720'>"
            + "    <joblist fromEQID='TEST0000001' size='1'/>"
            + "  </che>"
            + "</message>";

        // job list printed message
        assertMessageRequestResponseXPath(
            inputMsg,
            "/message[@formId='FORM_JOB_LIST']",
            inContext
        );


        // get the job list back
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>",
            "//joblist[@totalCnt='1']",
            inContext
        );

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();

        TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

        // Dispatch top of joblist
        String inputMsg1 = ""
            + "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>"
            + "  <che CHID='720' action='A'>"
            + "    <container EQID='TEST0000001'/>"
            + "  </che>"
            + "</message>";
        assertMessageRequestResponseXPath(
            inputMsg1,
            "/message[@formId='FORM_DISPATCH']",
            inContext
        );

        // Assert that the CHE now has one work instruction.
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>",
            "//work[@count='1']",
            inContext
        );

        // Assert that the work item is for the correct container.
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>",
            "//container[@EQID='TEST0000001']",
            inContext
        );

        // Now check the position.
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>",
            "//position[@PPOS='330A04.A11']",
            inContext
        );

        // Check that the internal position is there.
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>",
            "//position[@refID='Y.MAIN:AG.330.04.A']",
            inContext
        );

        // Check the rail car position
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>",
            "//position[@PPOS='MYCAR1.AB1']",
            inContext
        );

        // Check the rail car position
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>",
            "//position[@refID='R.MYTRAIN1:MYCAR1.A.1.B']",
            inContext
        );

        // Check the cartesian xyz
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>",
            "//cartesianData[@XCoordinate='11.3' and @YCoordinate='22.3' and @Height='294.0']",
            inContext
        );

        // Check the geodetic data
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>",
            "//geodeticData[@Latitude='100.0' and @Longitude='101.0' and @Height='290'and @Heading='240.0']",
            inContext
        );
      }

      // Lift step by cartesian coordinates only, entered with the crane on FORM_DISPATCH.
      private void assertPDSLiftContainer1(IEcn4Context inContext) throws Exception {
        // X 11.3, Y 22.3, height 294.0 are the cartesian side of the MYCAR1.AB1 row whose geodetic
        // side is 100.0/101.0/290/240.0. The pings after the lift must still show both sets of
        // values.
        String inputMsg = ""
            + "<message type='2630' formId='FORM_DISPATCH' MSID='8'>"
            + "  <che CHID='720' action='L'>"
            + "    <position PPOS='' JPOS='CTR'>"
            + "      <cartesianData XCoordinate='11.3' YCoordinate='22.3' Height='294.0'/>"
            + "    </position>"
            + "  </che>"
            + "</message>";

        assertMessageRequestResponseXPath(
            inputMsg,
            "/message[@formId='FORM_DISPATCH_LIFTED']",
            inContext
        );

        // Assert that the CHE now has one work instruction.
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>",
            "//work[@count='1']",
            inContext
        );

        // Assert that the work item is for the correct container.
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>",
            "//container[@EQID='TEST0000001']",
            inContext
        );

        // Now check the position.
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>",
            "//position[@PPOS='330A04.A11']",
            inContext
        );

        // Check that the internal position is there.
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>",
            "//position[@refID='Y.MAIN:AG.330.04.A']",
            inContext
        );

        // Check the rail car position
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>",
            "//position[@PPOS='MYCAR1.AB1']",
            inContext
        );

        // Check the rail car position
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>",
            "//position[@refID='R.MYTRAIN1:MYCAR1.A.1.B']",
            inContext
        );

        // Check the cartesian xyz
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>",
            "//cartesianData[@XCoordinate='11.3' and @YCoordinate='22.3' and @Height='294.0']",
            inContext
        );

        // Check the geodetic data
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>",
            "//geodeticData[@Latitude='100.0' and @Longitude='101.0' and @Height='290'and @Heading='240.0']",
            inContext
        );
      }
    };

    template.initAndExecute();

  }

    /**
     * Tests the case when geodetic is enabled and geodetic data is available. Then position posted from ecn4
     * to xml will have the geodetic and cartesian data. Other side effect here is that job position posted from ecn4
     * will be alt PPOS for the inbound rail container.
     */
    @Test
    public void testRailCartesianDischargeSlotOne40ft() {
       // This test uses both train visits and, like the 40ft geodetic test, switches the container
       // to 40ST. Only the lift request differs from that test, posting cartesian 11.9/22.9/294.9
       // instead of geodetic 100.9/101.9.
       CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                createRailCarIbObVisits(context);
                prepareRMGs(context);
                prepareAltData(context, true, "MYCAR1.AB1", "330A04.A", "MYTRAIN1");
                prepareGeodeticData(context);
                prepareGeometryAltDataWithCartesianPoints(context);
                assertJobListDispatch1(context);
                assertPDSLiftContainer1(context);
            }

           // Job list and dispatch checks for the 40ST case. Every rail-side expectation uses the
           // latitude 100.9 row.
           private void assertJobListDispatch1(final IEcn4Context inContext) throws Exception {

               String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                       "  <che CHID='720'>" +
                       "    <joblist fromEQID='TEST0000001' size='1'/>" +
                       "  </che>" +
                       "</message>";

               assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

               assertMessageRequestResponseXPath(
                       "<message type='2609'  MSID='8'>"
                               + "  <che CHID='720'/>"
                               + "</message>",
                       "//joblist[@totalCnt='1']",
                       inContext
               );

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

               assertMessageRequestResponseXPath(
                       "<message type='2609'  MSID='8'>"
                               + "  <che CHID='720'/>"
                               + "</message>",
                       "//work[@count='1']",
                       inContext
               );

               assertMessageRequestResponseXPath(
                       "<message type='2609'  MSID='8'>"
                               + "  <che CHID='720'/>"
                               + "</message>",
                       "//container[@EQID='TEST0000001']",
                       inContext
               );

               assertMessageRequestResponseXPath(
                       "<message type='2609'  MSID='8'>"
                               + "  <che CHID='720'/>"
                               + "</message>",
                       "//position[@PPOS='330A04.A11']",
                       inContext
               );

               assertMessageRequestResponseXPath(
                       "<message type='2609'  MSID='8'>"
                               + "  <che CHID='720'/>"
                               + "</message>",
                       "//position[@refID='Y.MAIN:AG.330.04.A']",
                       inContext
               );

               assertMessageRequestResponseXPath(
                       "<message type='2609'  MSID='8'>"
                               + "  <che CHID='720'/>"
                               + "</message>",
                       "//position[@PPOS='MYCAR1.AB1']",
                       inContext
               );

               assertMessageRequestResponseXPath(
                       "<message type='2609'  MSID='8'>"
                               + "  <che CHID='720'/>"
                               + "</message>",
                       "//position[@refID='R.MYTRAIN1:MYCAR1.A.1.B']",
                       inContext
               );

               // Cartesian 11.9/22.9/294.9 and geodetic 100.9/101.9/290/240.9 both come from the
               // second MYCAR1.AB1 rail row.
               assertMessageRequestResponseXPath(
                       "<message type='2609'  MSID='8'>"
                               + "  <che CHID='720'/>"
                               + "</message>",
                       "//cartesianData[@XCoordinate='11.9' and @YCoordinate='22.9' and @Height='294.9']",
                       inContext
               );
               assertMessageRequestResponseXPath(
                       "<message type='2609'  MSID='8'>"
                               + "  <che CHID='720'/>"
                               + "</message>",
                       "//geodeticData[@Latitude='100.9' and @Longitude='101.9' and @Height='290'and @Heading='240.9']",
                       inContext
               );
           }

           // Lift step, entered with the crane on FORM_DISPATCH.
           private void assertPDSLiftContainer1(final IEcn4Context inContext) throws Exception {
                // Posts the cartesian triple of the 100.9 row with an empty PPOS and no geodetic
                // block. The reply must still be FORM_DISPATCH_LIFTED.
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <cartesianData XCoordinate='11.9' YCoordinate='22.9' Height='294.9'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//work[@count='1']",
                        inContext
                );

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext
                );

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//position[@PPOS='330A04.A11']",
                        inContext
                );

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//position[@refID='Y.MAIN:AG.330.04.A']",

                        inContext
                );

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//position[@PPOS='MYCAR1.AB1']",
                        inContext
                );

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//position[@refID='R.MYTRAIN1:MYCAR1.A.1.B']",
                        inContext
                );
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//cartesianData[@XCoordinate='11.9' and @YCoordinate='22.9' and @Height='294.9']",
                        inContext
                );
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//geodeticData[@Latitude='100.9' and @Longitude='101.9' and @Height='290'and @Heading='240.9']",
                        inContext
                );
            }
        };
        template.initAndExecute();
    }


    /**
     * Tests the case when geodetic is enabled and geodetic data is available. Then position posted from ecn4
     * to xml will have the geodetic and cartesian data. Other side effect here is that job position posted from ecn4
     * will be alt PPOS for the rail container.
     */
    @Test
    public void testRailCartesianDischargeSlotTwo20ft() {
        // Outbound-only variant on slot two. The car visit has only OUT_TRAIN MYTRAIN2, and
        // prepareAltData places the container on MYCAR1.AB2 of MYTRAIN2. The expected refID and
        // coordinates therefore come from the MYTRAIN2 rows of the alt geometry: latitude 116.5
        // with cartesian 61.5/62.5/294.5.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                createRailCarOBVisit(context);
                prepareRMGs(context);
                // MYTRAIN2 is written as the container position LOC_ID, matching the OUT_TRAIN of
                // the visit created above.
                prepareAltData(context, false, "MYCAR1.AB2", "330A04.A", "MYTRAIN2");
                prepareGeodeticData(context);
                prepareGeometryAltDataWithCartesianPoints(context);
                assertJobListDispatch1(context);
                assertPDSLiftContainer1(context);
            }

            private void assertJobListDispatch1(final IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//joblist[@totalCnt='1']",
                        inContext
                );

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

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//work[@count='1']",
                        inContext
                );

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext
                );

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//position[@PPOS='330A04.A11']",
                        inContext
                );

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//position[@refID='Y.MAIN:AG.330.04.A']",
                        inContext
                );

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//position[@PPOS='MYCAR1.AB2']",
                        inContext
                );

                // MYTRAIN2 in this refID matches the train passed to prepareAltData. The MYTRAIN1
                // row for the same slot carries R.MYTRAIN1:MYCAR1.A.2.B instead.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//position[@refID='R.MYTRAIN2:MYCAR1.A.2.B']",
                        inContext
                );

                // Cartesian 61.5/62.5/294.5 and geodetic 116.5/117.5/290/240.5 are the MYTRAIN2
                // AB2 row of prepareGeometryAltDataWithCartesianPoints. Those coordinates are
                // registered only there; prepareGeodeticData has no 116 rows.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//cartesianData[@XCoordinate='61.5' and @YCoordinate='62.5' and @Height='294.5']",
                        inContext
                );
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//geodeticData[@Latitude='116.5' and @Longitude='117.5' and @Height='290'and @Heading='240.5']",
                        inContext
                );
            }

            private void assertPDSLiftContainer1(final IEcn4Context inContext) throws Exception {
                // The posted triple 11.5/22.5/294.5 belongs to the MYTRAIN1 AB2 row. The checks
                // after the lift still expect the MYTRAIN2 values 61.5/62.5/294.5, so the reported
                // coordinates are not an echo of what the crane sent.
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <cartesianData XCoordinate='11.5' YCoordinate='22.5' Height='294.5'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//work[@count='1']",
                        inContext
                );

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext
                );

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//position[@PPOS='330A04.A11']",
                        inContext
                );

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//position[@refID='Y.MAIN:AG.330.04.A']",
                        inContext
                );

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//position[@PPOS='MYCAR1.AB2']",
                        inContext
                );

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//position[@refID='R.MYTRAIN2:MYCAR1.A.2.B']",
                        inContext
                );
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//cartesianData[@XCoordinate='61.5' and @YCoordinate='62.5' and @Height='294.5']",
                        inContext
                );
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//geodeticData[@Latitude='116.5' and @Longitude='117.5' and @Height='290'and @Heading='240.5']",
                        inContext
                );
            }
        };
        template.initAndExecute();
    }

    /**
     * Rail-load flow. The container sits in yard slot 331A04.A and is to be loaded to MYCAR1.AB2.
     * The crane logs in, becomes available, takes the job, lifts by geodetic position and drops
     * with an explicit PPOS. That PPOS differs from the slot prepareGeodeticData maps the drop
     * coordinates to.
     */
    @Test
    public void testGeodeticOutboundFilterWithRailLoad() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                createRailCarIbObVisits(context);
                // Crane setup uses WorkFlowTestUtil.prepareRMG rather than this class's
                // prepareRMGs. Login and availability are then sent explicitly by assertLogin and
                // assertBecomeAvailable.
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                prepareData(context);
                // The two static helpers are called through the class name here. The other tests
                // call the same methods unqualified.
                GeodeticOutboundMessageFilterSaTestSuite.prepareGeodeticData(context);
                GeodeticOutboundMessageFilterSaTestSuite.prepareGeometryDataWithCartesianPoints(context);
                assertLogin(context);
                // Availability follows login and precedes the job list. Both of these steps only
                // assert that a reply came back.
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertGeodeticLiftContainer(context);
                // The drop runs last because it expects an empty job list and an idle crane
                // afterwards.
                assertDropContainerWithPositionOverride(context);
            }

            // Job list step. The ping must already show the rail target MYCAR1.AB2 with refID
            // R.MYTRAIN2:MYCAR1.A.2.B, cartesian 44.4/55.5/66.6 and geodetic
            // 128.3352/48.1234/260/245.5, which are the rail and null-origin MYCAR1.AB2 rows of
            // prepareGeometryDataWithCartesianPoints. prepareData wrote LOC_ID MYTRAIN1 on the
            // work instruction, but the expected refID names MYTRAIN2, the train in those rows.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//joblist[@totalCnt='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
                // Yard slot 331A04 with refID Y.MAIN:AG.331.04.A is the source side. prepareData
                // moved the container to 331A04.A in block AG.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@refID='Y.MAIN:AG.331.04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='MYCAR1.AB2']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@refID='R.MYTRAIN2:MYCAR1.A.2.B']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//cartesianData[@XCoordinate='44.4' and @YCoordinate='55.5' and @Height='66.6']", inContext);
                // The XPath is split across two strings. The second part starts directly with
                // "and", which still parses because it follows a closing quote.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//geodeticData[@Latitude='128.3352' and @Longitude='48.1234' and @Height='260'" +
                        "and @Heading='245.5']", inContext);
                // Check on the CHE that the expected job step state and status have been applied.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            // Lift by a request with no formId, action Lift and SPOS 2. The geodetic block
            // 128.3342/48.1234/260/245.5 is the straddle mapping for 331A04, the container's own
            // yard slot. It differs in latitude from the 128.3352 values the ping reports for the
            // rail target.
            private void assertGeodeticLiftContainer(IEcn4Context inContext) throws Exception {
                //send lift geodetic data. System should return move response.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Lift' SPOS='2'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='128.3342' Longitude='48.1234' " +
                        "       Height='260' Heading='245.5'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@refID='Y.MAIN:AG.331.04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='MYCAR1.AB2']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@refID='R.MYTRAIN2:MYCAR1.A.2.B']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//cartesianData[@XCoordinate='44.4' and @YCoordinate='55.5' and @Height='66.6']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//geodeticData[@Latitude='128.3352' and @Longitude='48.1234' and @Height='260'" +
                        "and @Heading='245.5']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            // Login request for CHE 720 into pool UNASSIGNED. Only a non-null reply is checked,
            // not its form.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                //login first
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            // Makes the logged-in crane available. As with login, only the presence of a reply is
            // asserted.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                //become available
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            // Dispatch step. The inner block only scopes inputMsg; the ping checks after it stand
            // alone.
            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                // Assertions
                {
                    String inputMsg = "<message type='2630' formId='FORM_JOB_LIST'"
                            + " MSID='8'>" +
                            "  <che CHID='720' action='A'>" +
                            "    <container EQID='TEST0000001'/>" +
                            "  </che>" +
                            "</message>";
                    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                }

                //che data request for updated data.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);

                //container queried is assigned to che.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);

                // Assert machine readable location details (PPOS and refID)
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@refID='Y.MAIN:AG.331.04.A']", inContext);

                // Assert geo locations are included in the response when doing a dispatch to this che for a GPS work instruction
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='MYCAR1.AB2']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@refID='R.MYTRAIN2:MYCAR1.A.2.B']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//cartesianData[@XCoordinate='44.4' and @YCoordinate='55.5' and @Height='66.6']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//geodeticData[@Latitude='128.3352' and @Longitude='48.1234' and @Height='260'" +
                        "and @Heading='245.5']", inContext);
            }


            // Drop with action Set and explicit PPOS 303A14.A. The geodetic block 128.3352/48.1234
            // is the straddle mapping for 303A16. The assertions require the container to end at
            // 303A14.A and not 303A16.A, so the explicit PPOS decides the slot. The job list must
            // then be empty and the crane back to IDLE.
            private void assertDropContainerWithPositionOverride(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Set'>" +
                        "    <position PPOS='303A14.A' JPOS='CTR' >" +
                        "      <geodeticData  Latitude='128.3352' Longitude='48.1234' " +
                        "          Height='260' Heading='245.5'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                // The container is fetched before the drop and the same instance is read
                // afterwards, so the checks expect the drop to update that cached object in place.
                // 331A04.A is the slot prepareData gave it.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.A", container.getLocSlot());
                // The Set drop must answer with FORM_JOB_LIST, returning the crane to its job
                // list.
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_JOB_LIST']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//joblist[@totalCnt='0']", inContext);
                assertNotEquals("303A16.A", container.getLocSlot());
                TestCase.assertEquals("303A14.A", container.getLocSlot());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            // Sets up the rail-load move. It enables RL_LOAD under ECPRM1, gives block AG type 3,
            // and links AF to AG as a transfer zone. It puts CHE 720 in pool UNASSIGNED and sets
            // the UNASSIGNED point of work to manual dispatch. Finally it turns work instruction 1
            // into an RLOD move of TEST0000001 from 331A04.A to MYCAR1.AB2 with LOC_ID MYTRAIN1.
            // The crane, pool and point of work must already exist in the loaded data, as the null
            // checks demand.
            private void prepareData(IEcn4Context inContext) {
                DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1",
                        EcParameter.RL_LOAD.getLiteral(), "1");
                WorkFlowTestUtil.setYardBlockType("AG", 3, inContext);
                setTransferZoneAssociation("AF", "AG", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode is stored as its enum ordinal widened to long, so reordering
                // the PowDispatchMode constants would change the value written here.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);

                WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi);
                // Character.valueOf('R') and the plain 'R' used in the other setups box to the
                // same Character value.
                DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, Character.valueOf('R')), inContext);
                DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_ID, "MYTRAIN1"), inContext);
                DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);

                // The container's yard slot becomes 331A04.A here, which the drop step asserts
                // before it sends the Set request.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", _workInstructionKeyHolder1, "MYCAR1.AB2", inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
            }
        };
        template.initAndExecute();
    }

	/**
	 * Checks that cartesian data coordinates are returned even when origin id specified in che element.
	 */
	@Test
	public void testGeodeticOutboundFilterWithDifferentYardOriginIdSpecifiedOnCheElement() {
		// Origin-id variant where the origin is also given as an OriginID attribute on the che
		// element. The MYCAR1.AB2 geometry rows differ by origin: ABB gives cartesian
		// 11.1/22.2/33.3, while rail and the null-origin row give 44.4/55.5/66.6. The steps
		// alternate between the origin stored in the crane's state context and the attribute in
		// the request. Each step leaves a stored origin for the next one, so the order of the
		// calls in execute matters.
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();

				// Outbound-only car visit: MYCAR1 has OUT_TRAIN MYTRAIN2 and no IN_TRAIN, matching
				// the LOC_ID MYTRAIN2 that prepareData writes.
				createRailCarOBVisit(context);

				// Here prepareData runs before the crane setup, the reverse of the rail-load test.
				prepareData(context);

				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

				prepareGeodeticData(context);

				prepareGeometryDataWithCartesianPoints(context);

				assertLogin(context);

				assertBecomeAvailable(context);

				assertJobList(context);

				// Leaves the stored yard origin at ABB, which assertYardOriginIdOnPush reads next.
				assertJobListDifferentOriginId(context);

				// Runs between the job list and dispatch steps while the crane sits on
				// FORM_JOB_LIST.
				assertYardOriginIdOnPush(context);

				assertDispatchJob(context);

				// Leaves the stored yard origin at rail before the lift step.
				assertDispatchJobDifferentOriginId(context);

				assertGeodeticLiftContainer(context);

				assertDropContainerWithPositionOverride(context);
			}

			private void assertLogin(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";

				final Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";

				final Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			// Baseline job list with no origin anywhere. The expected values are those of the rail
			// and null-origin rows: 44.4/55.5/66.6 and 128.3352/48.1234.
			private void assertJobList(final IEcn4Context inContext) throws Exception {

				final String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='TEST0000001' size='1'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//joblist[@totalCnt='1']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='331A04']", inContext);

				// The expected refID ends with a dot after 04. This template's prepareData passes
				// 331A04 without the .A suffix, while the rail-load test passes 331A04.A and
				// expects a refID ending in .A.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@refID='Y.MAIN:AG.331.04.']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='MYCAR1.AB2']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@refID='R.MYTRAIN2:MYCAR1.A.2.B']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//cartesianData[@XCoordinate='44.4' and @YCoordinate='55.5' and @Height='66.6']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//geodeticData[@Latitude='128.3352' and @Longitude='48.1234' and @Height='260'and @Heading='245.5']", inContext);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				final CheECState ecState = che.getECState();
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			// Shows two ways of choosing the origin row. An OriginID on the che element selects
			// the matching geometry row directly in the job list reply, and the stored yard origin
			// does the same for pings. It expects the crane on FORM_JOB_LIST at entry, as
			// assertJobList leaves it.
			private void assertJobListDifferentOriginId(final IEcn4Context inContext) throws SAXException, IOException, XpathException {
				// Type 2632 with AVAL A sent from FORM_JOB_LIST must return the crane to
				// FORM_IDLE, so the job list can be requested again.
				final String backToIdle = "<message type='2632' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(backToIdle, "/message[@formId='FORM_IDLE']", inContext);

				// Same job list request as before, but with OriginID ABB on the che element. The
				// XPath is applied to the reply of this request itself, which must carry the ABB
				// row 11.1/22.2/33.3 tagged OriginID='ABB'.
				final String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720' OriginID='ABB'>" +
						"    <joblist fromEQID='TEST0000001' size='1'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "//cartesianData[@XCoordinate='11.1' and @YCoordinate='22.2' and @Height='33.3' and @OriginID='ABB']", inContext);

				// With the stored origin switched to rail, a ping with OriginID rail must give the
				// rail row 44.4/55.5/66.6 tagged with that origin.
				setYardOriginId(inContext, "rail");

				assertMessageRequestResponseXPath(getClientPingMsg720YardOrigin("rail"), "//cartesianData[@XCoordinate='44.4' and @YCoordinate='55.5' and @Height='66.6' and @OriginID='rail']", inContext);

				// Restores ABB as the stored origin, and the ping with OriginID ABB must again
				// give 11.1/22.2/33.3.
				setYardOriginId(inContext, "ABB");

				assertMessageRequestResponseXPath(getClientPingMsg720YardOrigin("ABB"), "//cartesianData[@XCoordinate='11.1' and @YCoordinate='22.2' and @Height='33.3' and @OriginID='ABB']", inContext);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				final CheECState ecState = che.getECState();
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			// Checks that running a delayed push through XmlRdtPushDomainModelListener leaves the
			// stored yard origin at ABB. That is the value assertJobListDifferentOriginId left
			// behind.
			private void assertYardOriginIdOnPush(final IEcn4Context inContext) {
				final IStateContext stateContext = XmlRdtHelper.getStateContext(CHE_720_NK, inContext);

				TestCase.assertEquals("ABB", (String) stateContext.getAttribute(StateAttributeKey.YARD_ORIGIN_ID));

				final XmlRdtPushDomainModelListener pushListener = new XmlRdtPushDomainModelListener(inContext);

				// The pushed task moves the container to 331A04, the slot prepareData already gave
				// it. The remaining arguments are passed straight to pushDelayedTask.
				pushListener.pushDelayedTask(getDomainUpateTask("331A04", inContext), CHE_720_NK, 100, "PushTask1", "pushTask1");

				TestCase.assertEquals("ABB", (String) stateContext.getAttribute(StateAttributeKey.YARD_ORIGIN_ID));
			}

			// Returns a Runnable instead of doing the update, so the write happens only when the
			// listener runs it. Each run executes a new AbstractWriteAction that looks up
			// TEST0000001 and sets its position to inPosition.
			private Runnable getDomainUpateTask(final String inPosition, final IEcn4Context inContext) {
				return new Runnable() {
					@Override
					public void run() {
						final AbstractAction<Void> updateAction = new AbstractWriteAction<Void>(inContext) {

							@Override
							protected void run(final ActionResult inResult) throws Throwable {

								// The lookup and the position update both run inside the write
								// action's run method.
								final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
								TestCase.assertNotNull(container);

								DomainModelTestUtil.updateContainerPosition(container.getNaturalKey(), inPosition, inContext);
							}
						};
						updateAction.execute();
					}
				};
			}

			// Dispatch with no OriginID while the stored origin is ABB. The pings without OriginID
			// must still contain a cartesian element with 44.4/55.5/66.6.
			private void assertDispatchJob(final IEcn4Context inContext) throws Exception {

				final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='1']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='331A04']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@refID='Y.MAIN:AG.331.04.']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='MYCAR1.AB2']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@refID='R.MYTRAIN2:MYCAR1.A.2.B']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//cartesianData[@XCoordinate='44.4' and @YCoordinate='55.5' and @Height='66.6']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//geodeticData[@Latitude='128.3352' and @Longitude='48.1234' and @Height='260'and @Heading='245.5']", inContext);

			}

			// Action X with OriginID ABB is sent from FORM_DISPATCH and must return the crane to
			// FORM_JOB_LIST. The job is then dispatched again with OriginID ABB, so the dispatch
			// reply itself carries the ABB row.
			private void assertDispatchJobDifferentOriginId(final IEcn4Context inContext) throws Exception {
				final String backToJobList = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
						"  <che CHID='720' action='X' OriginID='ABB'/>" +
						"</message>";

				assertMessageRequestResponseXPath(backToJobList, "/message[@formId='FORM_JOB_LIST']", inContext);

				final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A' OriginID='ABB'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";

				// The XPath is matched against the dispatch reply, which must hold the ABB
				// cartesian row tagged OriginID='ABB'.
				assertMessageRequestResponseXPath(inputMsg, "//cartesianData[@XCoordinate='11.1' and @YCoordinate='22.2' and @Height='33.3' and @OriginID='ABB']", inContext);

				// Stores rail as the origin for the ping below and for the lift step that follows.
				setYardOriginId(inContext, "rail");

				assertMessageRequestResponseXPath(getClientPingMsg720YardOrigin("rail"), "//cartesianData[@XCoordinate='44.4' and @YCoordinate='55.5' and @Height='66.6' and @OriginID='rail']", inContext);
			}

			// Lift by the 331A04 straddle coordinates. The position checks run first with no
			// OriginID; then the stored origin is set to rail and the coordinates are checked with
			// a rail ping.
			private void assertGeodeticLiftContainer(final IEcn4Context inContext) throws Exception {

				final String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='Lift' SPOS='2'>" +
						"    <position PPOS='' JPOS='CTR'>" +
						"      <geodeticData  Latitude='128.3342' Longitude='48.1234'" +
						"        Height='260' Heading='245.5'/>" +
						"    </position>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='1']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='331A04']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@refID='Y.MAIN:AG.331.04.']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='MYCAR1.AB2']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@refID='R.MYTRAIN2:MYCAR1.A.2.B']", inContext);

				// Sets rail again, so the pings below do not depend on what the previous step left
				// stored.
				setYardOriginId(inContext, "rail");

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='331A04']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@refID='Y.MAIN:AG.331.04.']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='MYCAR1.AB2']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@refID='R.MYTRAIN2:MYCAR1.A.2.B']", inContext);

				assertMessageRequestResponseXPath(getClientPingMsg720YardOrigin("rail"), "//cartesianData[@XCoordinate='44.4' and @YCoordinate='55.5' and @Height='66.6' and @OriginID='rail']", inContext);

				assertMessageRequestResponseXPath(getClientPingMsg720YardOrigin("rail"), "//geodeticData[@Latitude='128.3352' and @Longitude='48.1234' and @Height='260'and @Heading='245.5']", inContext);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
			}

			// Drop with explicit PPOS 303A14.A. The container must start at 331A04, the slot this
			// template's prepareData gave it, and end at 303A14.A even though the geodetic block
			// is the 303A16 mapping.
			private void assertDropContainerWithPositionOverride(final IEcn4Context inContext) throws Exception {

				final String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='Set'>" +
						"    <position PPOS='303A14.A' JPOS='CTR' >" +
						"      <geodeticData  Latitude='128.3352' Longitude='48.1234'" +
						"           Height='260' Heading='245.5'/>" +
						"    </position>" +
						"  </che>" +
						"</message>";

				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(container);
				TestCase.assertEquals("331A04", container.getLocSlot());

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//joblist[@totalCnt='0']", inContext);

				// TODO Look into this assertion.
				assertNotEquals("303A16.A", container.getLocSlot());

				TestCase.assertEquals("303A14.A", container.getLocSlot());

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}

			// Same preparation as in the rail-load test, except that LOC_ID is MYTRAIN2 and the
			// starting yard slot is 331A04 without the .A suffix.
			private void prepareData(final IEcn4Context inContext) {
				DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");

				WorkFlowTestUtil.setYardBlockType("AG", 3, inContext);

				setTransferZoneAssociation("AF", "AG", inContext);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);

				final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);

				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

				final PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);

				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

				DomainModelTestUtil.createNewCheZone(inContext);

				final WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(wi);

				DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), inContext);

				DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_ID, "MYTRAIN2"), inContext);

				DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);

				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04", _workInstructionKeyHolder1, "MYCAR1.AB2", inContext);

				WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
			}
		};
		template.initAndExecute();
	}

    /**
     * Origin filtering driven only by the stored yard origin. The job list, dispatch and drop use
     * requests with no OriginID. Only the lift step switches the stored origin to rail and pings
     * with OriginID rail.
     */
    @Test
    public void testGeodeticOutboundFilterWithDifferentYardOriginId() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();

                // Both train visits are created here, unlike the other origin test, which creates
                // only the outbound one.
                createRailCarIbObVisits(context);
                prepareData(context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                prepareGeodeticData(context);
                prepareGeometryDataWithCartesianPoints(context);
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertGeodeticLiftContainer(context);
                assertDropContainerWithPositionOverride(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                // The request is concatenated on one line but has the same content as the
                // multi-line job list requests elsewhere.
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" + "  <che CHID='720'>" + "    <joblist fromEQID='TEST0000001' size='1'/>" + "  </che>" + "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                // filter XMLRDT output based on ecsOriginID , default
                inputMsg = "<message type='2609'  MSID='8'>" + "  <che CHID='720'/>" + "</message>";

                assertMessageRequestResponseXPath(inputMsg, "//joblist[@totalCnt='1']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@refID='Y.MAIN:AG.331.04.']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='MYCAR1.AB2']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@refID='R.MYTRAIN2:MYCAR1.A.2.B']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//cartesianData[@XCoordinate='44.4' and @YCoordinate='55.5' and @Height='66.6']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//geodeticData[@Latitude='128.3352' and @Longitude='48.1234' and @Height='260'and @Heading='245.5']", inContext);


                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);

                TestCase.assertNotNull(che);
                final CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            // Dispatch with the default origin. The pings after it use a request without OriginID.
            private void assertDispatchJob(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" + "  <che CHID='720' action='A'>" + "    <container EQID='TEST0000001'/>" + "  </che>" + "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);


                // filter XMLRDT output based on ecsOriginID , default
                inputMsg = "<message type='2609'  MSID='8'>" + "  <che CHID='720'/>" + "</message>";

                assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@refID='Y.MAIN:AG.331.04.']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='MYCAR1.AB2']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@refID='R.MYTRAIN2:MYCAR1.A.2.B']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//cartesianData[@XCoordinate='44.4' and @YCoordinate='55.5' and @Height='66.6']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//geodeticData[@Latitude='128.3352' and @Longitude='48.1234' and @Height='260'and @Heading='245.5']", inContext);

            }


            // Lift by the 331A04 straddle coordinates. The position checks use the default ping,
            // and the coordinate checks follow after the switch to rail.
            private void assertGeodeticLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Lift' SPOS='2'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='128.3342' Longitude='48.1234' " +
                        "       Height='260' Heading='245.5'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                // filter XMLRDT output based on ecsOriginID , default
                inputMsg = "<message type='2609'  MSID='8'>" + "  <che CHID='720'/>" + "</message>";

                assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@refID='Y.MAIN:AG.331.04.']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='MYCAR1.AB2']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@refID='R.MYTRAIN2:MYCAR1.A.2.B']", inContext);
                //update the yardoriginId
                setYardOriginId(inContext , "rail");
                // After the switch the cartesian element must be tagged OriginID='rail'. The
                // default checks in the earlier steps do not test OriginID at all.
                assertMessageRequestResponseXPath(getClientPingMsg720YardOrigin("rail"), "//cartesianData[@XCoordinate='44.4' and @YCoordinate='55.5' and @Height='66.6' and @OriginID='rail']", inContext);
                assertMessageRequestResponseXPath(getClientPingMsg720YardOrigin("rail"), "//geodeticData[@Latitude='128.3352' and @Longitude='48.1234' and @Height='260'and @Heading='245.5']", inContext);


                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);

                TestCase.assertNotNull(che);
            }

            private void assertDropContainerWithPositionOverride(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Set'>" +
                        "    <position PPOS='303A14.A' JPOS='CTR' >" +
                        "      <geodeticData  Latitude='128.3352' Longitude='48.1234' " +
                        "          Height='260' Heading='245.5'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // Starting slot 331A04 comes from prepareMove in this template's prepareData.
                TestCase.assertEquals("331A04", container.getLocSlot());


                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                // filter XMLRDT output based on ecsOriginID , default
                inputMsg = "<message type='2609'  MSID='8'>" + "  <che CHID='720'/>" + "</message>";

                assertMessageRequestResponseXPath(inputMsg, "//joblist[@totalCnt='0']", inContext);
                assertNotEquals("303A16.A", container.getLocSlot());
                TestCase.assertEquals("303A14.A", container.getLocSlot());

                // Job step should be back to IDLE
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);

                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            // Prepares the same rail-load move as the other origin test, with LOC_ID MYTRAIN2 and
            // starting slot 331A04.
            @SuppressWarnings("SameParameterValue")
            private void prepareData(IEcn4Context inContext) {

                DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");

                WorkFlowTestUtil.setYardBlockType("AG", 3, inContext);
                setTransferZoneAssociation("AF", "AG", inContext);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // Assign the che to the UNASSIGNED pool
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                final PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);

                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);

                final WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);

                TestCase.assertNotNull(wi);

                DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), inContext);
                DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_ID, "MYTRAIN2"), inContext);
                DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);

                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04", _workInstructionKeyHolder1, "MYCAR1.AB2", inContext);

                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
            }
        };

        template.initAndExecute();
    }

    /**
     * Writes the yard origin into the state context of CHE_720_NK. Nothing else in this class
     * writes YARD_ORIGIN_ID, so within one test each step sees the value the last call stored.
     */
    private void setYardOriginId(IEcn4Context inContext, final String inYardOriginId) {
        IStateContext stateContext = XmlRdtHelper.getStateContext(CHE_720_NK, inContext);
        stateContext.setAttribute(StateAttributeKey.YARD_ORIGIN_ID, inYardOriginId);
    }

    /**
     * Truck and crane flow. Truck 150 parks its empty chassis, drives to row R0173, pulls
     * TEST0000001 onto a chassis, and parks it back at R0173. CHE 720 then lifts the box off the
     * chassis by geodetic position and drops it on rail slot MYCAR1.AB1. The from and to positions
     * checked along the way are the wheeled R0173 row and the first MYCAR1.AB1 rail row of
     * prepareGeodeticData.
     */
    @Test
    public void testGeodeticOutboundFilterFromRailTzBlock() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                // RL_LOAD is enabled directly here, since neither prepareAltData nor prepareData
                // is called in this test.
                DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.RL_LOAD.getLiteral(),
                              "1");
                createRailCarIbObVisits(context);
                // Resolves to the prepareRMGs declared inside this anonymous class, which shadows
                // the outer one. It logs the crane in and makes it available, but sends no idle
                // job list and does not blank LAST_POSITION.
                prepareRMGs(context);
                // Work instruction 2 loses its container keys, as in prepareAltData; work
                // instruction 3 keeps its keys in this test.
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

                // Chassis setup must come before prepareWorkInstructions, which overwrites the
                // chassis of TEST0000001 with TEST0000003.
                prepareChassis(_containerNaturalKey2.toString(), context);
                prepareGeodeticData(context);
                prepareGeometryDataWithCartesianPoints(context);
                // Blocks AF and L21 both get type 3 here, whereas prepareAltData would give AF
                // type 8.
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("L21", 3, context);

                // The event listener is built with a null first argument and attached before any
                // crane or truck step, so it is in place for every request below.
                EcEventDomainModelListener listener = WorkFlowTestUtil.createEcEventDomainModelListener(null, context);
                listener.attach();


                final Che rmg = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
                TestCase.assertNotNull(rmg);

                final CheECState ecState = rmg.getCheECState();
                // Starting last positions are 203A for the crane and 211A for the truck. This
                // test's prepareRMGs leaves LAST_POSITION alone, so these values stand.
                DomainModelTestUtil.update(ecState, Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION, "203A"), context);

                final Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_150_NK, context);
                TestCase.assertNotNull(truck);

                final CheECState ecStateTruck = truck.getCheECState();
                DomainModelTestUtil.update(ecStateTruck, Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION, "211A"), context);


                // Work instructions are prepared before the truck logs in and becomes available.
                prepareWorkInstructions(context);
                prepareTrucks(context);



                // The eight steps below form one chain. Each request names the formId the previous
                // step asserted, so none can be skipped or reordered.
                assertReceiveJobOn150RequiringChassisPark(context);
                assert150AcknowledgesParkingChassis(context);
                assertDrive150EmptyToRow(context);
                assert150PullLadenChassisFromSpot(context);
                assert150DriveLadenChassis(context);
                assert150ParkLadenChassisAtWheeledSpot(context);
                assertPDSLiftAndDivorceChassis(context);
                assertPDSDropToRail(context);
            }

            // Turns inEquipmentID into a 40CZ chassis with Q type C and asserts isChassis. It then
            // parks the chassis at 289A02.A, links it as the CHASSIS of TEST0000001, and sets line
            // operator MSK on containers 1 and 2.
            private void prepareChassis(@NotNull final String inEquipmentID, final IEcn4Context inContext) {
                final Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
                TestCase.assertNotNull(chassis);
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
                TestCase.assertTrue(chassis.isChassis());
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(inEquipmentID), "289A02.A", inContext);

                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( _containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                // This link is overwritten by prepareWorkInstructions, so by the time the crane
                // lifts, the container's chassis reads TEST0000003.
                DomainModelTestUtil.update(container.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, inEquipmentID), inContext);

                for(ContainerNaturalKey key : Arrays.asList( _containerNaturalKey1, _containerNaturalKey2)) {
                    DomainModelTestUtil.update(key, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
                }
            }

            // Local crane setup. Compared with the outer prepareRMGs it omits the idle job list
            // message and the LAST_POSITION reset, so the test can set LAST_POSITION to 203A
            // itself.
            private void prepareRMGs(final IEcn4Context inContext) throws Exception {
                String[] eqids = new String[]{"720"};
                for (String eqid : eqids) {
                    final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(liftChe);
                    // The Che fields are named by string, so the compiler does not check these
                    // names. The enums are written as ordinals widened to long.
                    Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                    Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                    Ecn4Util.setValue(liftChe, "_powRef", null);
                    Ecn4Util.setValue(liftChe, "_pow", 0L);
                    loginRMG(inContext, liftChe.getShortName());
                    becomeAvailableRMG(inContext, liftChe.getShortName());
                }
            }

            // Moves TEST0000001 to R0173 with equipment type 4200 and chassis TEST0000003, and
            // checks its plan. It then plans work instruction 1 as an RLOD rail move to
            // MYCAR1.AB1. R0173 is the wheeled slot that prepareGeodeticData maps to 131.0/131.1,
            // which is why the from-position checks expect those values.
            private void prepareWorkInstructions(final IEcn4Context inContext) {
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( _containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, _containerNaturalKey3.toString()), inContext);

                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "R0173", inContext);

                assertContainerPlan(_containerNaturalKey1, true, inContext);

                WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder1, "MYCAR1.AB1", inContext);
                WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi);
                DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), inContext);
                DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);
            }



            // Turns CHE 150 into a truck by kind and operating mode, then logs it in and makes it
            // available with TEST0000002 attached.
            private void prepareTrucks(final IEcn4Context inContext) {
                String[] eqids = new String[]{"150"};
                for (String eqid : eqids)
                {
                    final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull( che);
                    Ecn4Util.setValue( che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue( che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                    loginEquipment( eqid, inContext);
                    becomeAvailableTruckEquipmentChassisAttached(eqid, inContext);
                }
            }

            // Shadows the outer loginEquipment and sends the same request. The id is concatenated
            // into the CHID attribute as given.
            private void loginEquipment( @NotNull final String inEqid, final IEcn4Context inContext) {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inEqid + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document  outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void loginRMG(final IEcn4Context inContext, final String inCheId) {
                loginEquipment( inCheId, inContext);
            }

            // The TRAL attribute carries chassis id TEST0000002, so the truck starts with that
            // chassis attached. After the laden park step its attached chassis id must read empty.
            private void becomeAvailableTruckEquipmentChassisAttached( @NotNull final String inEqid, final IEcn4Context inContext) {
                String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inEqid + "'" +
                        " TRAL='" + _containerNaturalKey2.toString() + '\'' +
                        ">" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document  outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            // Availability request for the crane, including the pool element that the outer
            // loginAvailableRMG also sends.
            private void becomeAvailableRMG(final IEcn4Context inContext, final String inCheId) {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inCheId + "'" +
                        ">" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document  outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            // Dispatching work instruction 1 to truck 150, with TEST0000002 still attached, must
            // produce FORM_TRUCK_PARK_TRAILER and job step TO_ROW_TO_COLLECT_CNTR. The key holders
            // are passed as a raw IKeyHolder array wrapped in a list.
            private void assertReceiveJobOn150RequiringChassisPark(final IEcn4Context inContext) throws Exception {
                assertFormAfterDispatchXpath( CheNaturalKey.get("150"), Arrays.asList(new IKeyHolder[]{_workInstructionKeyHolder1}), "/message[@formId='FORM_TRUCK_PARK_TRAILER']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get( "150"), inContext);
                TestCase.assertNotNull( che);
                TestCase.assertEquals( JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // The Park action at 292A02 must move the truck to FORM_TRUCK_EMPTY_TO_ORIGIN. The job
            // step stays TO_ROW_TO_COLLECT_CNTR, and the ping still shows R0173 as from and
            // MYCAR1.AB1 as to.
            private void assert150AcknowledgesParkingChassis(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_PARK_TRAILER' MSID='8'>" +
                        "  <che CHID='150' action='Park'>" +
                        "    <position PPOS='292A02'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
                assertFromPosition(inContext,  "<message type='2609'  MSID='8'>  <che CHID='150'/></message>");
                assertToPosition(inContext, "<message type='2609'  MSID='8'>  <che CHID='150'/></message>");

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Action B at R0173 reports arrival at the row. The form becomes
            // FORM_TRUCK_EMPTY_AT_ORIGIN, the job step AT_ROW_TO_COLLECT_CNTR, and the last yard
            // position R0173.
            private void assertDrive150EmptyToRow(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='150' action='B'>" +
                        "    <position PPOS='R0173' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                assertFromPosition(inContext,  "<message type='2609'  MSID='8'>  <che CHID='150'/></message>");
                assertToPosition(inContext, "<message type='2609'  MSID='8'>  <che CHID='150'/></message>");

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                final CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, ecState.getJobStepStateEnum());
                String yardPos = ecState.getLastYardPosition();
                TestCase.assertEquals("R0173", yardPos);
            }

            // Pulling TEST0000001 makes the truck laden. The ping's position is now PPOS 150, the
            // truck's own id, while the to position stays MYCAR1.AB1, and the job step becomes
            // TO_RAIL_TO_DROP_CNTR.
            private void assert150PullLadenChassisFromSpot(final IEcn4Context inContext) throws Exception{
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='150' action='Pull' >" +
                        "    <container EQID='TEST0000001'>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>", "//position[@PPOS='150']", inContext);
                assertToPosition(inContext, "<message type='2609'  MSID='8'>  <che CHID='150'/></message>");

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);

                TestCase.assertEquals(JobStepStatus.TO_RAIL_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Action B with PPOS NO_SLOT must reach FORM_TRUCK_LADEN_AT_DEST. The last yard
            // position must remain R0173, so NO_SLOT is not recorded there.
            private void assert150DriveLadenChassis(final IEcn4Context inContext) throws Exception{
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='150' action='B' >" +
                        "    <position PPOS='NO_SLOT' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>", "//position[@PPOS='150']", inContext);
                assertToPosition(inContext, "<message type='2609'  MSID='8'>  <che CHID='150'/></message>");

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                final CheECState cheECState = che.getCheECState();
                String yardPos = cheECState.getLastYardPosition();
                TestCase.assertEquals("R0173", yardPos);
            }

            // Parking the laden chassis at R0173 ends the truck's part. The expected end state is
            // FORM_TRUCK_IDLE, job step IDLE, no attached chassis, work execution at
            // CARRY_COMPLETE, and the container at R0173, the slot the crane lifts from next.
            private void assert150ParkLadenChassisAtWheeledSpot(final IEcn4Context inContext) throws Exception{
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='150' action='Park'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='R0173'/>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);

                final CheECState cheECState = che.getCheECState();
                TestCase.assertEquals(JobStepStatus.IDLE, cheECState.getJobStepStateEnum());
                String chassisID = cheECState.getAttachedChassisId();
                TestCase.assertEquals("", chassisID);

                WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi);

                WorkExecution we = wi.getWorkExecution();
                TestCase.assertNotNull(we);
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, we.getMoveStageEnum());
                Container container = wi.getContainer();
                TestCase.assertNotNull(container);
                ContainerPosition position = container.getPosition();
                TestCase.assertEquals("R0173", position.getLocSlot());
            }

            // First crane step. It checks that TEST0000001 still has chassis TEST0000003, requests
            // the job list, dispatches the container, and lifts it with geodetic
            // 131.0/131.1/290/240.0, the R0173 wheeled mapping. After the lift the chassis link
            // must read empty.
            private void assertPDSLiftAndDivorceChassis(final IEcn4Context inContext) throws Exception{
                Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( ContainerNaturalKey.get( _containerNaturalKey1.toString()), inContext);
                TestCase.assertNotNull( containerBefore);
                TestCase.assertEquals( _containerNaturalKey3.toString(), containerBefore.getValue( ContainerArgoBizMetafield.CHASSIS));

                // The joblist element here has no fromEQID or size attributes, unlike the job list
                // requests in the other tests.
                String inputMsgJobList = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";
                // The reply is kept and only checked for null after the from and to pings.
                Document outputMessage = sendRequest(inputMsgJobList, inContext);

                assertFromPosition(inContext,  "<message type='2609'  MSID='8'>  <che CHID='720'/></message>");
                assertToPosition(inContext, "<message type='2609'  MSID='8'>  <che CHID='720'/></message>");

                TestCase.assertNotNull(outputMessage);

                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='" + _containerNaturalKey1.toString() + "'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                assertFromPosition(inContext,  "<message type='2609'  MSID='8'>  <che CHID='720'/></message>");
                assertToPosition(inContext, "<message type='2609'  MSID='8'>  <che CHID='720'/></message>");

                String inputMsg2 = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='131.0' Longitude='131.1' Height='290' Heading='240.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                assertFromPosition(inContext,  "<message type='2609'  MSID='8'>  <che CHID='720'/></message>");
                assertToPosition(inContext, "<message type='2609'  MSID='8'>  <che CHID='720'/></message>");

                Container containerAfter = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( ContainerNaturalKey.get( _containerNaturalKey1.toString()), inContext);
                TestCase.assertNotNull( containerAfter);
                // The check reads containerBefore, the instance fetched before the lift, so it
                // expects the cached object itself to have lost the chassis link.
                TestCase.assertEquals( "", containerBefore.getValue( ContainerArgoBizMetafield.CHASSIS));
            }

            // Second crane step. Action D with geodetic 100.0/101.0/290/240.0 is the MYCAR1.AB1
            // rail mapping and the work instruction's planned slot. The reply must return to
            // FORM_JOB_LIST, and the container must end with loc type R at MYCAR1.AB1.
            private void assertPDSDropToRail(final IEcn4Context inContext) throws Exception{
                String inputMsg2 = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='100.0' Longitude='101.0' Height='290' Heading='240.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_JOB_LIST']", inContext);
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);

                final ContainerPosition cntrPos = container.getContainerPosition();

                final char locType = cntrPos.getLocType();
                TestCase.assertEquals('R', locType);

                final String yardPos = cntrPos.getLocSlot();
                TestCase.assertEquals("MYCAR1.AB1", yardPos);
            }
        };

        template.initAndExecute();
    }

    /**
     * Checks the from side in the reply to inClientPingMsg: PPOS R0173 with geodetic
     * 131.0/131.1/290/240.0 and cartesian 82.1/92.1/290.0, all from the wheeled R0173 row. It is
     * used for both truck 150 and crane 720, so both must report the same source.
     */
    private void assertFromPosition(IEcn4Context inContext, String inClientPingMsg) throws IOException, SAXException, XpathException {

        assertMessageRequestResponseXPath(inClientPingMsg, "//position[@PPOS='R0173']", inContext);
        // These XPaths put spaces around and, unlike most geodetic XPaths in the tests; both forms
        // parse the same way.
        assertMessageRequestResponseXPath(inClientPingMsg, "//geodeticData[@Latitude='131.0' and @Longitude='131.1' and @Height='290' and @Heading='240.0']", inContext);
        assertMessageRequestResponseXPath(inClientPingMsg, "//cartesianData[@XCoordinate='82.1' and @YCoordinate='92.1' and @Height='290.0']", inContext);
    }

    /**
     * Checks the to side: PPOS MYCAR1.AB1 with geodetic 100.0/101.0/290/240.0 and cartesian
     * 11.3/22.3/294.0, the first MYCAR1.AB1 rail row.
     */
    private void assertToPosition(IEcn4Context inContext, String inClientPingMsg) throws IOException, SAXException, XpathException {

        assertMessageRequestResponseXPath(inClientPingMsg, "//position[@PPOS='MYCAR1.AB1']", inContext);
        assertMessageRequestResponseXPath(inClientPingMsg, "//geodeticData[@Latitude='100.0' and @Longitude='101.0' and @Height='290' and @Heading='240.0']", inContext);
        assertMessageRequestResponseXPath(inClientPingMsg, "//cartesianData[@XCoordinate='11.3' and @YCoordinate='22.3' and @Height='294.0']", inContext);
    }

    /**
     * Creates rail car MYCAR1 on track 4, slot 2, direction flipped, linked to inbound train
     * MYTRAIN1 and outbound train MYTRAIN2, and adds it to the cache. The XPS object is built from
     * the metafield map, and a domain object is created from it with a fresh task queue. The queue
     * is processed, and only then is the object added to the mapper inside a write action.
     */
    private void createRailCarIbObVisits(IEcn4Context inContext) {
        IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
        assertNotNull(carIBundle);
        IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();

        Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
        // The gkey, pkey and entity name are fixed and shared by all three car helpers. Each test
        // calls exactly one of them.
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
        // The map is typed Object, so a wrong value type for a metafield is not caught at compile
        // time.
        values.put(CarBizMetafield.DIRECTION_FLIPPED, true);

        XpsObject xpsCar = carFactory.createXpsObject(values);

        // Create the domain object
        ITaskQueue taskQueue = new TaskQueue(inContext);
        // createDomainObject receives the new queue, and process is called right after, before the
        // object is added to the mapper.
        Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
        taskQueue.process();

        // The mapper add runs inside an AbstractWriteAction that is executed immediately below.
        AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(@NotNull ActionResult<Void> inResult) {
                carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
            }
        };

        // And run it
        ActionResult<Void> actionResult = testAction.execute();
        // Rethrows any failure the write action recorded, so a failed add stops the test during
        // setup.
        actionResult.throwExceptionIfExists();
        assertNotNull(xpsCar);
    }

    /**
     * Inbound-only variant. It is identical except that OUT_TRAIN is not set, so the car
     * references only MYTRAIN1.
     */
    private void createRailCarIBVisit(IEcn4Context inContext) {
        IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
        assertNotNull(carIBundle);
        IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();

        Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
        values.put(XpsObjectSharedBizMetafield.G_KEY, -5001L);
        values.put(XpsObjectSharedBizMetafield.P_KEY, -5001L);
        values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
        values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "MYCAR1");
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
        values.put(CarBizMetafield.IN_TRAIN, "MYTRAIN1");
        values.put(CarBizMetafield.CAR_ID, "MYCAR1");
        values.put(CarBizMetafield.SLOT, "2");
        values.put(CarBizMetafield.TRACK, "4");
        values.put(CarBizMetafield.DIRECTION_FLIPPED, true);

        XpsObject xpsCar = carFactory.createXpsObject(values);

        // Create the domain object
        ITaskQueue taskQueue = new TaskQueue(inContext);
        Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
        taskQueue.process();

        AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(@NotNull ActionResult<Void> inResult) {
                carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
            }
        };

        // And run it
        ActionResult<Void> actionResult = testAction.execute();
        actionResult.throwExceptionIfExists();
        assertNotNull(xpsCar);
    }

    /**
     * Outbound-only variant. It is identical except that IN_TRAIN is not set, so the car
     * references only MYTRAIN2.
     */
    private void createRailCarOBVisit(IEcn4Context inContext) {
        IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
        assertNotNull(carIBundle);

        IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();

        Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
        values.put(XpsObjectSharedBizMetafield.G_KEY, -5001L);
        values.put(XpsObjectSharedBizMetafield.P_KEY, -5001L);
        values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
        values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "MYCAR1");
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
        values.put(CarBizMetafield.OUT_TRAIN, "MYTRAIN2");
        values.put(CarBizMetafield.CAR_ID, "MYCAR1");
        values.put(CarBizMetafield.SLOT, "2");
        values.put(CarBizMetafield.TRACK, "4");
        values.put(CarBizMetafield.DIRECTION_FLIPPED, true);

        XpsObject xpsCar = carFactory.createXpsObject(values);

        // Create the domain object
        ITaskQueue taskQueue = new TaskQueue(inContext);
        Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
        taskQueue.process();

        AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(@NotNull ActionResult<Void> inResult) {
                carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
            }
        };

        // And run it
        ActionResult<Void> actionResult = testAction.execute();
        actionResult.throwExceptionIfExists();
        assertNotNull(xpsCar);
    }

    /**
     * Create transfer zone association between stack block and tz block.
     *
     * @param inStackBlock Stack block.
     * @param inTZBlock TZ block.
     * @param inContext Ecn4 context.
     */
    private void setTransferZoneAssociation(@NotNull String inStackBlock, @NotNull String inTZBlock, @NotNull IEcn4Context inContext) {
        // The null check is a Java assert statement, which runs only when assertions are enabled.
        // Without them a missing yard model fails at the next line with a NullPointerException.
        IXpsYardModel yardModel = DomainObjectHandlerTestUtil.getYardModel(inContext);
        assert (yardModel != null);
        IXpsTransferZoneAssociationManager tzAssocManager = yardModel.getTZAssociationManager();
        XpsTransferZoneAssociation xpsTransferZoneAssociation = new XpsTransferZoneAssociation(inStackBlock, inTZBlock);
        // Every call adds a new association record. Within one test only one of prepareAltData or
        // a prepareData adds the AF to AG link.
        tzAssocManager.addRecord(xpsTransferZoneAssociation);
    }

    /**
     * Prepare alt data.
     *
     * @param inContext Ecn4 context.
     * @param use40ftContainer Indicate if use 40FT container.
     * @param inFromPosition Origin position.
     * @param inPlannedPosition Planned position.
     * @param inTrainVisit Train visit.
     */
    private void prepareAltData(IEcn4Context inContext, boolean use40ftContainer, @NotNull String inFromPosition, @NotNull String inPlannedPosition, @NotNull String inTrainVisit) {
        // Enables the RL_LOAD shared parameter under ECPRM1 with value 1, as the other rail setups
        // in this class do.
        DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");

        // Set yard block types for block 'AF' and 'AG'.
        WorkFlowTestUtil.setYardBlockType("AF", 8, inContext);
        // Here AF gets type 8 and AG type 3; the tz-block test instead gives AF type 3.
        WorkFlowTestUtil.setYardBlockType("AG", 3, inContext);
        // Set transfer zone association between block 'AF' and 'AG'.
        setTransferZoneAssociation("AF", "AG", inContext);

        // Clear order.
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0l), inContext);
        // Zeroed container gkey and pkey on work instructions 2 and 3 go with the job list total
        // of one that the tests expect.
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0l), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0l), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0l), inContext);

        // Prepare container rail position.
        Map<MetafieldId, Object> map1 = new HashMap<MetafieldId, Object>();
        // Rail position of TEST0000001: loc type R, the train id as LOC_ID and the car slot as
        // LOC_SLOT. For example, inTrainVisit MYTRAIN1 and inFromPosition MYCAR1.AB1 place the box
        // on slot AB1 of MYCAR1 on that train.
        map1.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
        map1.put(ContainerPositionBizMetafield.LOC_ID, inTrainVisit); // Train id.
        map1.put(ContainerPositionBizMetafield.LOC_SLOT, inFromPosition);

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        assertNotNull(container);
        // The position is written by natural key and then read back from the container fetched
        // before the write. The equality check therefore expects the cached object to reflect the
        // update.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, map1, inContext);
        ContainerPosition cntrPos1 = container.getPosition();
        assertNotNull(cntrPos1);
        String cntrSlot1 = cntrPos1.getLocSlot();
        assertEquals(inFromPosition, cntrSlot1);

        // Prepare container, TEST0000001.
        // Set equipment sz/tp/ht to 40ST.
        if (use40ftContainer) {
            // Only the equipment type changes for 40ft; everything else is shared with the 20ft
            // setup.
            Map<MetafieldId, Object> map2 = new HashMap<MetafieldId, Object>();
            map2.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40ST");
            DomainModelTestUtil.update(_containerNaturalKey1, map2, inContext);
        }

        // Prepare planned order load1.
        WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder1, inPlannedPosition, inContext);
        // Work instruction 1 has just been planned to inPlannedPosition. It is then given loc type
        // R and move kind RDSC, and the last check confirms the planned slot, for example
        // 330A04.A, was kept.
        WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        assertNotNull(wi);
        // Set loc type
        DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), inContext);
        DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
        String locSlot1 = wi.getLocSlot();
        assertEquals(inPlannedPosition, locSlot1);
    }

    /**
     * Login RMGs.
     *
     * @param inContext Ecn4 context.
     */
    private void prepareRMGs(IEcn4Context inContext) throws Exception {
        // Only crane 720 is listed. Each entry is made an RMG that requires a handler, has _powRef
        // cleared and _pow zeroed, and is then logged in, made available and idled.
        String[] eqids = new String[]{"720"};
        for (String eqid : eqids) {
            Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
            assertNotNull(liftChe);
            Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
            Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
            Ecn4Util.setValue(liftChe, "_powRef", null);
            Ecn4Util.setValue(liftChe, "_pow", 0l);
            loginAvailableRMG(liftChe.getShortName(), inContext);
        }

        // Reset RMG (720) LAST_POSITION
        Che rmg = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        assertNotNull(rmg);
        CheECState ecState = rmg.getCheECState();
        // LAST_POSITION is blanked after the login, availability and idle requests, so the test
        // steps start from an empty value whatever those requests stored.
        DomainModelTestUtil.update(ecState, Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION, ""), inContext);
    }

    /**
     * Login into pool UNASSIGNED with LOGN 1111. Only a non-null reply is checked.
     */
    private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
        // Login equipment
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
     * Logs in the crane, makes it available and sends an idle message to ECS.
     *
     * @param inCheId Crane id.
     * @param inContext Ecn4 context.
     */
    private void loginAvailableRMG(String inCheId, IEcn4Context inContext) {
        // Login equipment
        loginEquipment(inCheId, inContext);

        // Make available in ECS
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inCheId + "'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        // The availability request follows the login; the crane id is inserted verbatim into CHID.
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);

        // Send idle message
        String inputMsg1 = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='" + inCheId + "'>" +
                "    <joblist />" +
                "  </che>" +
                "</message>";

        // An idle job list request with an empty joblist element completes the crane's setup.
        // Again only a non-null reply is asserted.
        Document outputMessage1 = sendRequest(inputMsg1, inContext);
        assertNotNull(outputMessage1);
    }


    /**
     * Registers geodetic bin mappings on the context's messenger. Each row gives latitude,
     * longitude, height and heading, an optional cartesian triple, an origin, a slot and a kind.
     * The request strings and XPaths in the tests repeat these values exactly, including trailing
     * zeros.
     */
    private static void prepareGeodeticData(@NotNull IEcn4Context inContext) {
        IGeodeticManager geodeticManager = inContext.getGeodeticManager();
        IGeodeticMessenger messenger = geodeticManager.getGeodeticMessenger();

        // Straddle rows give 331A04 and 303A16 the coordinates used by the lift and the Set drop.
        // 331A02 and 303A12 are registered too but are not named by any test here.
        messenger.addBinMapping("128.3342", "48.1234", "260", "245.5", "", "", "", null, "331A04", "Straddle", false);
        messenger.addBinMapping("128.3352", "48.1234", "260", "245.5", "", "", "", null, "303A16", "Straddle", false);
        messenger.addBinMapping("128.3342", "48.1222", "260", "245.5", "", "", "", null, "331A02", "Straddle", false);
        messenger.addBinMapping("128.3352", "48.1111", "260", "245.5", "", "", "", null, "303A12", "Straddle", false);

        // Rail rows with origin railCenter. MYCAR1.AB1 appears twice, at latitudes 100.0 and
        // 100.9, and MYCAR1.AB2 once, at 100.5.
        messenger.addBinMapping("100.0", "101.0", "290", "240.0", "11.3", "22.3", "294.0", "railCenter", "MYCAR1.AB1", "Rail", false);
        messenger.addBinMapping("100.5", "101.5", "290", "240.5", "11.5", "22.5", "294.5", "railCenter", "MYCAR1.AB2", "Rail", false);
        messenger.addBinMapping("100.9", "101.9", "290", "240.9", "11.9", "22.9", "294.9", "railCenter", "MYCAR1.AB1", "Rail", false);

        // Wheeled row for R0173 that supplies the tz-block test's from-position values.
        messenger.addBinMapping("131.0", "131.1", "290", "240.0", "82.1", "92.1", "290.0", "railCenter", "R0173", "Wheeled", false);

    }

	/**
	 * Registers position and refID rows per origin for the load tests. The messenger is cast to
	 * LocalGeodeticMessenger, so these tests need the context to use that class; any other
	 * messenger fails here with a ClassCastException.
	 */
	private static void prepareGeometryDataWithCartesianPoints(@NotNull final IEcn4Context inContext) {
		IGeodeticManager geodeticManager = inContext.getGeodeticManager();
		LocalGeodeticMessenger messenger = (LocalGeodeticMessenger)geodeticManager.getGeodeticMessenger();

		// MYCAR1.AB2 gets three rows. Origin rail has cartesian 44.4/55.5/66.6. Origin ABB has
		// cartesian 11.1/22.2/33.3 with geodetic 20.20/30.30/260/250. A null-origin row repeats
		// the rail values and is marked as the reverse lookup.
		messenger.addBinPositionAndRefIdMapping("128.3352","48.1234","260","245.5",
												"44.4","55.5","66.6","rail","MYCAR1.AB2",
												null,"R.MYTRAIN2:MYCAR1.A.2.B","Straddle",false);
		messenger.addBinPositionAndRefIdMapping("20.20","30.30","260","250",
												"11.1","22.2","33.3","ABB","MYCAR1.AB2",
												null,"R.MYTRAIN2:MYCAR1.A.2.B","Straddle",false);
		// prepare reverse lookup
		messenger.addBinPositionAndRefIdMapping("128.3352","48.1234","260","245.5",
												"44.4","55.5","66.6",null,"MYCAR1.AB2",
												null,"R.MYTRAIN2:MYCAR1.A.2.B","Straddle",false);

		// MYCAR1.AB1 follows the same pattern with refID R.MYTRAIN2:MYCAR1.A.1.B. The rail and
		// null-origin rows share 100.0/101.0 and 11.3/22.3/294.0, while ABB uses 1/2/260/250 and
		// 3/4/5.
		messenger.addBinPositionAndRefIdMapping("100.0","101.0","290","240.0",
												"11.3","22.3","294.0","rail","MYCAR1.AB1",
												null,"R.MYTRAIN2:MYCAR1.A.1.B","Rail",false);
		messenger.addBinPositionAndRefIdMapping("1","2","260","250",
												"3","4","5","ABB","MYCAR1.AB1",
												null,"R.MYTRAIN2:MYCAR1.A.1.B","Rail",false);
		// prepare reverse lookup
		messenger.addBinPositionAndRefIdMapping("100.0","101.0","290","240.0",
												"11.3","22.3","294.0",null,"MYCAR1.AB1",
												null,"R.MYTRAIN2:MYCAR1.A.1.B","Rail",false);

		// R0173 again has rail, ABB and null-origin rows, with refID Y.MAIN:R01.001.73. Its rail
		// and null-origin values match the wheeled addBinMapping row.
		messenger.addBinPositionAndRefIdMapping("131.0","131.1","290","240.0",
												"82.1","92.1","290.0","rail","R0173",
												null,"Y.MAIN:R01.001.73.","Wheeled",false);
		messenger.addBinPositionAndRefIdMapping("10","20","290","240.0",
												"30","40","50","ABB","R0173",
												null,"Y.MAIN:R01.001.73.","Wheeled",false);
		// prepare reverse lookup
		messenger.addBinPositionAndRefIdMapping("131.0","131.1","290","240.0",
												"82.1","92.1","290.0",null,"R0173",
												null,"Y.MAIN:R01.001.73.","Wheeled",false);
	}

	/**
	 * Registers null-origin position and refID rows for the discharge tests. There are three
	 * MYTRAIN1 rows (AB1 at 100.0, AB2 at 100.5, AB1 at 100.9) and three MYTRAIN2 rows at
	 * latitudes 116.0, 116.5 and 116.9. The same cast to LocalGeodeticMessenger applies.
	 */
	private static void prepareGeometryAltDataWithCartesianPoints(@NotNull final IEcn4Context inContext) {
		IGeodeticManager geodeticManager = inContext.getGeodeticManager();
		LocalGeodeticMessenger messenger = (LocalGeodeticMessenger)geodeticManager.getGeodeticMessenger();

		messenger.addBinPositionAndRefIdMapping("100.0","101.0","290","240.0",
												"11.3","22.3","294.0",null,"MYCAR1.AB1",
												null,"R.MYTRAIN1:MYCAR1.A.1.B","Rail",false);
		messenger.addBinPositionAndRefIdMapping("100.5","101.5","290","240.5",
												"11.5","22.5","294.5",null,"MYCAR1.AB2",
												null,"R.MYTRAIN1:MYCAR1.A.2.B","Rail",false);

		// This row and its MYTRAIN2 counterpart pass MYCAR1.AB1 as the tenth argument where the
		// other rows pass null. It is the row the 40ST tests expect.
		messenger.addBinPositionAndRefIdMapping("100.9","101.9","290","240.9",
												"11.9","22.9","294.9",null,"MYCAR1.AB1",
			   "MYCAR1.AB1","R.MYTRAIN1:MYCAR1.A.1.B","Rail",false);


		// MYTRAIN2 rail rows exist only in this method. The 116.5 row for MYCAR1.AB2 supplies the
		// values checked by the outbound-only cartesian slot-two test.
		messenger.addBinPositionAndRefIdMapping("116.0","116.0","290","240.0",
															"61.3","62.3","294.0",null,"MYCAR1.AB1",
													null,"R.MYTRAIN2:MYCAR1.A.1.B","Rail",false);
		messenger.addBinPositionAndRefIdMapping("116.5","117.5","290","240.5",
															"61.5","62.5","294.5",null,"MYCAR1.AB2",
													null,"R.MYTRAIN2:MYCAR1.A.2.B","Rail",false);

		messenger.addBinPositionAndRefIdMapping("116.9","117.9","290","240.9",
															"61.9","62.9","294.9",null,"MYCAR1.AB1",
			   "MYCAR1.AB1","R.MYTRAIN2:MYCAR1.A.1.B","Rail",false);
	}

	/**
	 * Builds the ping for CHE 720 with an OriginID attribute. The id is inserted into the XML as
	 * given, inside single quotes, so it must not itself contain a single quote.
	 */
	private static String getClientPingMsg720YardOrigin(@NotNull final String OriginId) {
		String clientPing = 	"<message type='2609'  MSID='8'>" +
			"  <che CHID='720' OriginID='" + OriginId + "'/>"
			+ "</message>";
		return clientPing;
	}
}
