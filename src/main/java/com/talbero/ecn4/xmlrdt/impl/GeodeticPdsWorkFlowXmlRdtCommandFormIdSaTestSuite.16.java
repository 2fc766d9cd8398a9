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
 * Tests the geodetic PDS work flow over the XML RDT command form interface.
 */
@SuppressWarnings({"InstanceVariableNamingConvention", "StaticVariableNamingConvention"})
@Test(groups = "xmlrdt")
public class GeodeticPdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    // The CHID '720' in every message below must match this key, or the requests would address a
    // different CHE from the one prepared.
    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");

    // These container ids are the EQID and pivot values used in the XML messages. Each one is
    // paired with the work instruction holder of the same suffix in
    // updateContainerPositionAndWorkInstructions.
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");

    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 = WorkInstructionKeyHolder.get(-1126586080L);

    @Test
    public void testRMGGeodeticJobListConfirmContainerWorkFlow() {
        // Every step in execute builds on the CHE state left by the step before it (login,
        // available, job list, dispatch, lift, confirm, drop). The order cannot be changed and no
        // step can run alone.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareData(context);

                // RMG preparation comes after the pool and point of work updates and before the
                // geodetic data, which lift and drop need.
                WorkFlowTestUtil.prepareRMG(CHE_NATURAL_KEY, context);

                prepareGeodeticData(context);
                prepareGeodeticConfirmContainerData(context);
                updateContainerPositionAndWorkInstructions(context);

                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertPDSLiftContainer(context);
                assertConfirmContainerContainer1(context);
                assertConfirmContainerContainer2(context);
                assertConfirmContainerContainer3(context);
                assertConfirmContainerContainer(context);
                assertDropContainer(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                // The login names the pool set in prepareData, and AVAL='L' is followed by a
                // separate AVAL='A' request to make the CHE available.
                String inputMsg =
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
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
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                // Only one job is asked for, starting from TEST0000001. That is why later
                // responses show a job list total of 1 and a work count of 1, even though three
                // moves exist.
                String inputMsg =
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                // Type 2609 asks again for the CHE's current screen. The XPath checks below run
                // against that fresh response, not against the reply to the action above.
                String requestMessage =
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(requestMessage, "//joblist[@totalCnt='1']", inContext);
                assertMessageRequestResponseXPath(requestMessage, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(requestMessage, "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath(requestMessage, "//position[@PPOS='303A16.A']", inContext);

                // Straight after the job list the CHE is WORKING but its job step is still IDLE,
                // because no job has been dispatched yet.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                // yard in and yard out times two days apart
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // Yard-out is set two days after yard-in by adding two calendar days to the same
                // Calendar. Both fields are written directly on the container before dispatch, so
                // the dispatch response is built with them in place.
                Calendar calendar = new GregorianCalendar(2008, Calendar.APRIL, 23);
                Date yardInTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardInTime", yardInTime);
                calendar.add(Calendar.DATE, 2);
                Date yardOutTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                String requestMessage =
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(requestMessage, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(requestMessage, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(requestMessage, "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath(requestMessage, "//position[@PPOS='303A16.A']", inContext);
            }

            private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
                // The lift carries an empty PPOS and geodetic coordinates only, so the position
                // has to be worked out from the geodetic data. SPOS and JPOS have to match the
                // later confirm message (SPOS='2', JPOS='CTR').
                String inputMsg =
                        "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Lift' SPOS='2'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData " +
                        " Latitude='128.3342' Longitude='48.1234' " +
                        "       Height='260' Heading='245.5'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

                String requestMessage =
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                // The count of 3 equals the three moves prepared with the same prioritization
                // value, so adding or removing a prepared move changes this number.
                assertMessageRequestResponseXPath(requestMessage, "//option-list[@count='3']", inContext);
                assertMessageRequestResponseXPath(requestMessage, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(requestMessage, "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath(requestMessage, "//position[@PPOS='303A16.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
            }

            // Each pivot confirmation advances the option list by one with wrap-around: pivot
            // TEST0000001 shows unit 2 (TEST0000002), pivot 2 shows unit 3, and pivot 3 wraps back
            // to unit 1. Swapping the three confirm steps changes which unit each one expects.
            private void assertConfirmContainerContainer1(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720' >" +
                        "    <option-list name='Container' pivot='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

                String requestMessage =
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(requestMessage, "//option-list[@count='3']", inContext);
                assertMessageRequestResponseXPath(requestMessage, "//unit[@index='2']", inContext);
                assertMessageRequestResponseXPath(requestMessage, "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath(requestMessage, "//position[@PPOS='331B04.A']", inContext);
                assertMessageRequestResponseXPath(requestMessage, "//position[@PPOS='303B16.A']", inContext);
            }



            private void assertConfirmContainerContainer2(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720' >" +
                        "    <option-list name='Container' pivot='TEST0000002' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

                String requestMessage =
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(requestMessage, "//option-list[@count='3']", inContext);
                assertMessageRequestResponseXPath(requestMessage, "//unit[@index='3']", inContext);
                assertMessageRequestResponseXPath(requestMessage, "//container[@EQID='TEST0000003']", inContext);
                assertMessageRequestResponseXPath(requestMessage, "//position[@PPOS='331C04.A']", inContext);
                assertMessageRequestResponseXPath(requestMessage, "//position[@PPOS='303C16.A']", inContext);
            }

            // The last pivot wraps: with three options, confirming unit 3 returns to index 1, so
            // container 1 and its source and destination slots show again.
            private void assertConfirmContainerContainer3(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720' >" +
                        "    <option-list name='Container' pivot='TEST0000003' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

                String requestMessage =
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(requestMessage, "//option-list[@count='3']", inContext);
                assertMessageRequestResponseXPath(requestMessage, "//unit[@index='1']", inContext);
                assertMessageRequestResponseXPath(requestMessage, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(requestMessage, "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath(requestMessage, "//position[@PPOS='303A16.A']", inContext);
            }



            // Type 2631 commits the selected container rather than cycling the list. It must name
            // TEST0000001, the container the list wrapped back to, and it moves the CHE to
            // FORM_DISPATCH_LIFTED.
            private void  assertConfirmContainerContainer(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720' action='Lift' SPOS='2'>" +
                        "    <container EQID='TEST0000001' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                String requestMessage =
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(requestMessage, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(requestMessage, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(requestMessage, "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath(requestMessage, "//position[@PPOS='303A16.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                // The drop also sends an empty PPOS with geodetic data. Its latitude differs from
                // the lift by 0.001 and the other values are the same, so set is told apart from
                // lift by action and coordinates.
                String inputMsg =
                        "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Set'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData " +
                        " Latitude='128.3352' Longitude='48.1234' " +
                        "          Height='260' Heading='245.5'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.A", container.getLocSlot());   // still at its source slot before the drop

                // A successful drop returns the CHE to the job list form. The container's slot is
                // read from the same object fetched before the request, so the test can compare
                // its slot before and after.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                String requestMessage =
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                // A total count of 0 shows the only listed job was finished by the drop.
                assertMessageRequestResponseXPath(requestMessage, "//joblist[@totalCnt='0']", inContext);

                TestCase.assertEquals("303A16.A", container.getLocSlot());   // after the drop the container is at its destination slot

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);

                // After the drop the job step goes back to IDLE, the same state seen after the job
                // list request.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            // The CHE is put in the UNASSIGNED pool and the UNASSIGNED point of work is set to
            // manual dispatch before any message is sent. The login message names that pool, and
            // the job list and dispatch forms are then driven by the messages themselves.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode is stored as the enum ordinal wrapped in a Long, so reordering
                // PowDispatchMode changes the stored value.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);
            }


            // Each container gets a source slot, a destination slot and its work instruction. All
            // three share the prioritization value 'D', which puts them in one group that the
            // confirm-container option list then offers.
            private void updateContainerPositionAndWorkInstructions(IEcn4Context inContext) {
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "331B04.A", WORK_INSTRUCTION_KEY_HOLDER_2, "303B16.A", inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_2, 'D', inContext);
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_3, "331C04.A", WORK_INSTRUCTION_KEY_HOLDER_3, "303C16.A", inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_3, 'D', inContext);
            }
        };

        // initAndExecute sets up the cache and then runs execute. An exception thrown by any step
        // fails the test.
        template.initAndExecute();
    }

}
