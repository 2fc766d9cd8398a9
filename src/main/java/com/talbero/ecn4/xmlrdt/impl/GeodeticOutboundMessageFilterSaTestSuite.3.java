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
 * Test suite to validate XML-RDT service with Geodetic enabled and when geodetic data is available.
 */
@Test(groups = "xmlrdt")
public class GeodeticOutboundMessageFilterSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    /**
     * Tests the case when geodetic is enabled and geodetic data is available. Then position posted from ecn4
     * to xml will have the geodetic and cartesian data. Other side effect here is that job position posted from ecn4
     * will be alt PPOS for the inbound rail container.
     */
    @Test
    public void testRailCartesianDischargeSlotOne40ft() {
       CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                createRailCarIbObVisits(context);
                prepareRMGs(context);
                // The alt PPOS "MYCAR1.AB1" and train "MYTRAIN1" set here are the values later
                // expected in the PPOS and refID checks ("R.MYTRAIN1:MYCAR1.A.1.B"); changing
                // either argument means changing those expected strings too.
                prepareAltData(context, true, "MYCAR1.AB1", "330A04.A", "MYTRAIN1");
                // Geodetic and cartesian geometry must be in place before the first request,
                // because the job list and dispatch responses are expected to carry cartesianData
                // and geodeticData.
                prepareGeodeticData(context);
                prepareGeometryAltDataWithCartesianPoints(context);
                // Order matters: the CHE has to pick the job from the list and reach FORM_DISPATCH
                // before the lift message is accepted.
                assertJobListDispatch1(context);
                assertPDSLiftContainer1(context);
            }

           private void assertJobListDispatch1(final IEcn4Context inContext) throws Exception {

               String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                       "  <che CHID='720'>" +
                       "    <joblist fromEQID='TEST0000001' size='1'/>" +
                       "  </che>" +
                       "</message>";

               // A FORM_IDLE job-list request for a single container should move the CHE to
               // FORM_JOB_LIST.
               assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

               // A message of type 2609 for CHE 720 re-reads the current state; each later check
               // sends the same request and tests a different XPath on the response.
               assertMessageRequestResponseXPath(
                       "<message type='2609'  MSID='8'>"
                               + "  <che CHID='720'/>"
                               + "</message>",
                       "//joblist[@totalCnt='1']",
                       inContext
               );

               // After the job list, the CHE has to be WORKING while its job step is still IDLE,
               // because no job has been accepted yet.
               Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
               TestCase.assertNotNull(che);
               CheECState ecState = che.getECState();
               TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
               TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

               // Action 'A' on the listed container accepts the job, and that should bring the
               // form to FORM_DISPATCH.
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

               // Both the yard position (330A04.A11) and the rail alt position must show up in the
               // same response; they are checked one XPath at a time.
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

               // The alt PPOS from prepareAltData shows up as a second position alongside the yard
               // one.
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

               // These cartesian values come from the prepared geometry for slot one; they show up
               // before any coordinates are sent by the CHE.
               assertMessageRequestResponseXPath(
                       "<message type='2609'  MSID='8'>"
                               + "  <che CHID='720'/>"
                               + "</message>",
                       "//cartesianData[@XCoordinate='11.9' and @YCoordinate='22.9' and @Height='294.9']",
                       inContext
               );
               // The XPath is written as "'290'and" with no space before "and"; XPath still parses
               // it, and Height is compared as the string '290', not '290.0'.
               assertMessageRequestResponseXPath(
                       "<message type='2609'  MSID='8'>"
                               + "  <che CHID='720'/>"
                               + "</message>",
                       "//geodeticData[@Latitude='100.9' and @Longitude='101.9' and @Height='290'and @Heading='240.9']",
                       inContext
               );
           }

           private void assertPDSLiftContainer1(final IEcn4Context inContext) throws Exception {
                // The lift sends an empty PPOS together with CTR and cartesian coordinates, so the
                // position comes from the coordinates rather than from a named slot.
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <cartesianData XCoordinate='11.9' YCoordinate='22.9' Height='294.9'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                // Action 'L' with the position should move the CHE to FORM_DISPATCH_LIFTED while
                // the work count stays at 1.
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

                // After the lift, the yard and rail positions must be the same as they were before
                // the lift.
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
                // The expected coordinates match the ones sent in the lift message, and they also
                // match the values already seen before the lift.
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
        // initAndExecute builds the cache and then runs execute; every assertion below runs inside
        // it, so the test does nothing until this call.
        template.initAndExecute();
    }


    /**
     * Tests the case when geodetic is enabled and geodetic data is available. Then position posted from ecn4
     * to xml will have the geodetic and cartesian data. Other side effect here is that job position posted from ecn4
     * will be alt PPOS for the rail container.
     */
    @Test
    public void testRailCartesianDischargeSlotTwo20ft() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                createRailCarOBVisit(context);
                prepareRMGs(context);
                // The alt PPOS "MYCAR1.AB2" and train "MYTRAIN2" set here feed the expected refID
                // "R.MYTRAIN2:MYCAR1.A.2.B", so slot two shows up as ".2." in the refID; the
                // boolean differs from the slot-one test, which pairs with creating only an
                // outbound rail visit.
                prepareAltData(context, false, "MYCAR1.AB2", "330A04.A", "MYTRAIN2");
                // Geodetic and cartesian geometry must be in place before the first request,
                // because the job list and dispatch responses are expected to carry cartesianData
                // and geodeticData.
                prepareGeodeticData(context);
                prepareGeometryAltDataWithCartesianPoints(context);
                // Order matters: the CHE has to pick the job from the list and reach FORM_DISPATCH
                // before the lift message is accepted.
                assertJobListDispatch1(context);
                assertPDSLiftContainer1(context);
            }

            private void assertJobListDispatch1(final IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                // A FORM_IDLE job-list request for a single container should move the CHE to
                // FORM_JOB_LIST.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//joblist[@totalCnt='1']",
                        inContext
                );

                // After the job list, the CHE has to be WORKING while its job step is still IDLE,
                // because no job has been accepted yet.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

                // Action 'A' on the listed container accepts the job, and that should bring the
                // form to FORM_DISPATCH.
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

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//position[@refID='R.MYTRAIN2:MYCAR1.A.2.B']",
                        inContext
                );

                // Slot two is expected to post 61.5/62.5/294.5 and geodetic 116.5/117.5 with
                // heading 240.5, which differ from slot one's 11.9/22.9 values; the geometry is
                // per slot.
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
                // The lift sends cartesian 11.5/22.5/294.5, yet the checks below expect
                // 61.5/62.5/294.5, so the posted cartesian data comes from the prepared slot-two
                // geometry and not from what the CHE sent.
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <cartesianData XCoordinate='11.5' YCoordinate='22.5' Height='294.5'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                // Action 'L' with the position should move the CHE to FORM_DISPATCH_LIFTED while
                // the work count stays at 1.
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

                // After the lift, the yard and rail positions must be the same as they were before
                // the lift.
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
                // The expected values are unchanged from before the lift, even though the lift
                // sent different coordinates.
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
        // initAndExecute builds the cache and then runs execute; every assertion below runs inside
        // it, so the test does nothing until this call.
        template.initAndExecute();
    }

}
