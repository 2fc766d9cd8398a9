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
 * Rail geodetic discharge tests for slot one, with 20ft and 40ft containers.
 */
@Test(groups = "xmlrdt")
public class GeodeticOutboundMessageFilterSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  @Test
  public void testRailGeodeticDischargeSlotOne20ft() {
    CacheTemplate initializationTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        // Setup order matters: the rail car visits and RMGs must exist before the alt, geodetic
        // and cartesian geometry data can refer to them. The assertions then run against that
        // state in sequence.
        createRailCarIbObVisits(context);
        prepareRMGs(context);
        // The 20ft case passes false. The car position MYCAR1.AB1, the yard block 330A04.A and
        // train MYTRAIN1 reappear below as PPOS values and in the refIDs R.MYTRAIN1:MYCAR1.A.1.B
        // and Y.MAIN:AG.330.04.A.
        prepareAltData(context, false, "MYCAR1.AB1", "330A04.A", "MYTRAIN1");
        prepareGeodeticData(context);
        prepareGeometryAltDataWithCartesianPoints(context);
        // The job-list check must run before the lift check, because the lift message is sent from
        // FORM_DISPATCH, which only the job-list acceptance produces.
        assertJobListDispatch1(context);
        assertPDSLiftContainer1(context);
      }

      private void assertJobListDispatch1(IEcn4Context inContext) throws Exception {
        // Message 2609 for CHE 720 reads back the stored state after each step. Every XPath check
        // below re-sends it, so each assertion sees the state left by the last form transition.
        String assertionStorageRequest = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";

        // Asking for the job list starting at TEST0000001 with size 1 must move the form from
        // FORM_IDLE to FORM_JOB_LIST. The stored list must then hold exactly one job.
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
        // After the job list is shown, the job step stays IDLE while the CHE status is WORKING.
        // The dispatch step relies on this state.
        TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());


        // Action A on the job list accepts TEST0000001. The CHE is expected to go straight to
        // FORM_DISPATCH without an intermediate form.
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
        // PPOS 330A04.A11 extends the block 330A04.A given to prepareAltData. The refID
        // Y.MAIN:AG.330.04.A is the same yard location in reference form.
        outputXpath = "//position[@PPOS='330A04.A11']";
        assertMessageRequestResponseXPath(assertionStorageRequest, outputXpath, inContext);
        outputXpath = "//position[@refID='Y.MAIN:AG.330.04.A']";
        assertMessageRequestResponseXPath(assertionStorageRequest, outputXpath, inContext);

        assertMessageRequestResponseXPath(assertionStorageRequest,
                                          "//position[@PPOS='MYCAR1.AB1']", inContext);
         assertMessageRequestResponseXPath(assertionStorageRequest,
                                          "//position[@refID='R.MYTRAIN1:MYCAR1.A.1.B']", inContext);

        // The height is compared as text, so 294.0 must keep its decimal while the geodetic Height
        // stays at 290 with none. Changing the number formatting breaks these matches.
        assertMessageRequestResponseXPath(assertionStorageRequest,
                                          "//cartesianData[@XCoordinate='11.3' and @YCoordinate='22.3' and @Height='294.0']", inContext);
        // There is no space before "and" in this XPath, and it is still a valid expression. These
        // geodetic values match the ones the lift message sends later.
        assertMessageRequestResponseXPath(assertionStorageRequest,
                                          "//geodeticData[@Latitude='100.0' and @Longitude='101.0' and @Height='290'and @Heading='240.0']", inContext);
      }


      private void assertPDSLiftContainer1(IEcn4Context inContext) throws Exception {
        String assertionStorageRequest = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";

        // The lift message carries an empty PPOS and only the geodetic reading with JPOS CTR. The
        // storage response must still report both the yard and the rail-car positions, so
        // positions come from the dispatched job rather than from this message.
        String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                          "  <che CHID='720' action='L'>" +
                          "    <position PPOS='' JPOS='CTR'>" +
                          "      <geodeticData  Latitude='100.0' Longitude='101.0' Height='290' Heading='240.0'/>" +
                          "    </position>" +
                          "  </che>" +
                          "</message>";

        // Action L from FORM_DISPATCH must produce FORM_DISPATCH_LIFTED. The work count stays 1,
        // so the same job is carried through the lift.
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

        // The cartesian and geodetic values must match those returned right after dispatch. The
        // lift must not replace the stored geometry with the values it reports.
        assertMessageRequestResponseXPath(assertionStorageRequest,
                                          "//cartesianData[@XCoordinate='11.3' and @YCoordinate='22.3' and @Height='294.0']", inContext);
        assertMessageRequestResponseXPath(assertionStorageRequest,
                                          "//geodeticData[@Latitude='100.0' and @Longitude='101.0' and @Height='290'and @Heading='240.0']", inContext);
      }
    };
    initializationTemplate.initAndExecute();
  }

  @Test
  public void testRailGeodeticDischargeSlotOne40ft() {
    CacheTemplate initializationTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        createRailCarIbObVisits(context);
        prepareRMGs(context);
        // The second argument is true here and false in the 20ft test; it is the only setup
        // difference between the two tests. With it, the expected cartesian and geodetic values
        // change from the .0/.3 set to the .9 set.
        prepareAltData(context, true, "MYCAR1.AB1", "330A04.A", "MYTRAIN1");
        prepareGeodeticData(context);
        prepareGeometryAltDataWithCartesianPoints(context);
        assertJobListDispatch1(context);
        assertPDSLiftContainer1(context);
      }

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

        // These values differ from the 20ft test (11.3/22.3/294.0 and 100.0/101.0/240.0). Only the
        // flag passed to prepareAltData differs, so these numbers depend on that flag.
        assertMessageRequestResponseXPath(assertionStorageRequest,
                                          "//cartesianData[@XCoordinate='11.9' and @YCoordinate='22.9' and @Height='294.9']", inContext);
        assertMessageRequestResponseXPath(assertionStorageRequest,
                                          "//geodeticData[@Latitude='100.9' and @Longitude='101.9' and @Height='290'and @Heading='240.9']", inContext);
      }

      private void assertPDSLiftContainer1(IEcn4Context inContext) throws Exception {
        String assertionStorageRequest = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";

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

}
