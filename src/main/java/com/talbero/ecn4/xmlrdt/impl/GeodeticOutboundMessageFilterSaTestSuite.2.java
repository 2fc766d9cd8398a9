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

/**
 * Both tests belong to the xmlrdt group and use the request/response XPath helpers from the base
 * class.
 */
@Test(groups = {"xmlrdt"})
public class GeodeticOutboundMessageFilterSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  // Covers a discharge to rail slot two where the CHE reports its position as geodetic data. The
  // reply must contain both geodetic and cartesian data.
  @Test
  public void testRailGeodeticDischargeSlotTwo20ft() {
    // Each test runs inside its own CacheTemplate on the default configuration. The setup helpers
    // and message sequence share the one context obtained from the bootstrap.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        // This test builds both inbound and outbound rail visits, while the cartesian test builds
        // only the inbound one. Both use train MYTRAIN1 and car MYCAR1, which the rail refIDs
        // depend on.
        createRailCarIbObVisits(context);
        prepareRMGs(context);
        // The rail slot passed here (AB2) must match the PPOS and refID checked later. MYCAR1.AB2
        // is expected to come back as R.MYTRAIN1:MYCAR1.A.2.B, and the 11.5/22.5/294.5 cartesian
        // set belongs to this slot.
        prepareAltData(context, false, "MYCAR1.AB2", "330A04.A", "MYTRAIN1");
        prepareGeodeticData(context);
        // The geometry and coordinate data must exist before the first message is sent, because
        // the dispatch reply is already expected to carry cartesianData and geodeticData.
        prepareGeometryAltDataWithCartesianPoints(context);

        // Initialize che with idle data
        assertJobListDispatch1(context);

        // Lift one container
        assertPDSLiftContainer1(context);
      }

      // The order matters: the idle form asks for the job list, the list is read back, and only
      // then is its top job dispatched. Every message uses CHE 720 and MSID 8, so each one acts on
      // the same session state.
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

        // At this point the job list has been shown but nothing has been dispatched. The CHE must
        // be working, with its job step still idle.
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
        // Action A on FORM_JOB_LIST with EQID TEST0000001 dispatches the one listed job. The
        // checks that follow need exactly one work item for that container.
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

      // Lifts with only geodeticData on the position and an empty PPOS, so any position the
      // response reports must come from the already-dispatched work, not from this message.
      private void assertPDSLiftContainer1(IEcn4Context inContext) throws Exception {
        String inputMsg = ""
            + "<message type='2630' formId='FORM_DISPATCH' MSID='8'>"
            + "  <che CHID='720' action='L'>"
            + "    <position PPOS='' JPOS='CTR'>"
            + "      <geodeticData  Latitude='100.5' Longitude='101.5' Height='290' Heading='240.5'/>"
            + "    </position>"
            + "  </che>"
            + "</message>";

        // The lift is accepted only if the reply moves to FORM_DISPATCH_LIFTED. The checks that
        // follow repeat the dispatch-time expectations to show that lifting keeps the work
        // instruction, yard and rail positions, and both coordinate sets unchanged.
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

    // Nothing runs until this call, which initialises the cache and then calls execute.
    template.initAndExecute();

  }

  // The mirror of the slot-two test. The CHE reports cartesian data for slot one, and both
  // coordinate forms are still expected back.
  @Test
  public void testRailCartesianDischargeSlotOne20ft() {
    // This test has a separate template, so no state carries over from the slot-two test.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        // Only the inbound rail visit is created here. The job list must still return exactly one
        // job for TEST0000001.
        createRailCarIBVisit(context);
        prepareRMGs(context);
        // Slot AB1 is checked as R.MYTRAIN1:MYCAR1.A.1.B with the 11.3/22.3/294.0 cartesian set
        // and 100.0/101.0/240.0 geodetic values. Changing the slot here means changing every
        // expected value below.
        prepareAltData(context, false, "MYCAR1.AB1", "330A04.A", "MYTRAIN1");
        prepareGeodeticData(context);
        // The prepared coordinates must match the values sent in the lift message below, or the
        // post-lift checks will fail.
        prepareGeometryAltDataWithCartesianPoints(context);

        // Initialize che with idle data
        assertJobListDispatch1(context);

        // Lift one container
        assertPDSLiftContainer1(context);
      }

      // Same flow as the slot-two helper. Only the expected rail slot and coordinate values
      // differ.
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

        // The job step must still be idle before the dispatch action below. If it is not, the
        // dispatch reply cannot be FORM_DISPATCH.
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
        // The dispatch must produce FORM_DISPATCH before any position or coordinate checks make
        // sense.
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

      // Same lift as the geodetic test, but the position carries only cartesianData. The checks
      // below expect geodeticData back as well, so the filter must fill in the geodetic half from
      // the prepared data.
      private void assertPDSLiftContainer1(IEcn4Context inContext) throws Exception {
        String inputMsg = ""
            + "<message type='2630' formId='FORM_DISPATCH' MSID='8'>"
            + "  <che CHID='720' action='L'>"
            + "    <position PPOS='' JPOS='CTR'>"
            + "      <cartesianData XCoordinate='11.3' YCoordinate='22.3' Height='294.0'/>"
            + "    </position>"
            + "  </che>"
            + "</message>";

        // The checks after the lift repeat those made at dispatch. The reported cartesian and
        // geodetic values must still match the 11.3/22.3/294.0 and 100.0/101.0/290/240.0 set for
        // slot one.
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

    // Runs the slot-one scenario in its own freshly initialised cache.
    template.initAndExecute();

  }

}
