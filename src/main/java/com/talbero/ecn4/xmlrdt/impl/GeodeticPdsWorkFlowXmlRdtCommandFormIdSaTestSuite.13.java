package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * TestNG test class that drives one RMG crane through a full PDS geodetic move as a sequence of
 * XML RDT messages, checking each response form and the domain state after each step.
 */
@Test(groups = {"xmlrdt"})
public class GeodeticPdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
    @Test
    public void testRMGGeodeticJobListNonUniqueBinsWorkFlow(){
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                WorkFlowTestUtil.prepareRMG(CHE_NATURAL_KEY, context);
                prepareGeodeticData(context);
                // The order matters: the che needs its pool, point of work and move from
                // prepareData before it is set up as an RMG, and the geodetic data is layered on
                // top of that setup.
                prepareGeodeticNonUniqueData(context);

                // FORM_LOGIN
                assertLogin(context);

                // FORM_UNAVAILABLE
                assertBecomeAvailable(context);

                // FORM_IDLE
                assertJobList(context);
                // FORM_JOB_LIST
                assertDispatchJob(context);

                // PDS lift
                assertPDSLiftContainer(context);

                // FORM_CONFIRM_CONTAINER
                assertConfirmContainerContainer(context);

                // PDS set down
                assertDropContainer(context);
            }

            // Logs the driver into the UNASSIGNED pool; only a non-null response is checked.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                // 2632 : FORM_LOGIN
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

            //FORM_UNAVAILABLE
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
                // FORM_IDLE
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                // Each type 2609 message below only re-reads the current form for che 720; the
                // xpaths check the joblist, the container and both the from and to positions of
                // the single prepared move.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='1']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='303A14.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                final CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" + // Accept
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // GregorianCalendar months are zero based, so month 3 is April; the yard out time
                // is set two days after the yard in time by adding to the same calendar.
                GregorianCalendar c = new GregorianCalendar(2008, 3, 23);
                Date now = c.getTime();
                // Yard times are written straight into the private fields before the accept
                // message is sent, so dispatch sees them; setting them afterwards would have no
                // effect on this step.
                Ecn4Util.setValue(container, "_yardInTime", now);
                c.add(Calendar.DATE, 2);
                Date twoDaysAhead = c.getTime();
                Ecn4Util.setValue(container, "_yardOutTime", twoDaysAhead);
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='303A14.A']", inContext);
            }

            private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
                // The lift carries only geodetic coordinates and an empty PPOS, so the server has
                // to work out the position from Latitude, Longitude, Height and Heading; the
                // response must ask the driver to confirm the container.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Lift' SPOS='2'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='128.3342' Longitude='48.1234' " +
                        "       Height='260' Heading='245.5'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                // Only one option is expected in the confirm list even though the non-unique bin
                // data was loaded.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//option-list[@count='1']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='303A14.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
            }

            // Confirming the lifted container moves the che to the dispatch lifted form with one
            // work item still open.
            private void assertConfirmContainerContainer(IEcn4Context inContext) throws Exception {
                // 2631 : FORM_CONFIRM_CONTAINER
                String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <container EQID='TEST0000001' JPOS='CTR' />" +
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
                        "</message>", "//position[@PPOS='331A04.A']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='303A14.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                // 2635 : PDS set down
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Set'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='128.3352' Longitude='48.1234' " +
                        "          Height='260' Heading='245.5'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // Captured before the set down is sent, so this confirms the container still sits
                // at the from-slot prepared in prepareData and that the lift and confirm steps did
                // not move it.
                TestCase.assertEquals("331A04.A", container.getLocSlot());

                // A completed set down sends the driver back to the job list, which must now be
                // empty.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='0']", inContext);

                // After the set down the container is no longer in its planned from-slot; the test
                // expects the slot to read "???" rather than the "303A14.A" destination, so any
                // change to how a geodetic set down resolves a location changes this expectation.
                TestCase.assertEquals("???", container.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                // The che must end idle, the same job step state it had before the job was
                // accepted.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            // Puts che 720 in the UNASSIGNED pool, sets the UNASSIGNED point of work to manual
            // dispatch so the driver picks the job from the list, creates a che zone, and plans
            // one move of TEST0000001 from 331A04.A to 303A14.A.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                final Pool poolObj = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(poolObj);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, poolObj.getKey() ), inContext);
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode is stored as the enum ordinal in a Long, so reordering
                // PowDispatchMode changes the value written here.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal()) ), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);

                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A14.A", inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }

        };
        // Runs execute against a cache built from the default test configuration.
        template.initAndExecute();
    }

}
