package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkShiftMapper;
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
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.model.impl.WorkShift;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.CheZoneBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.WorkShiftBizMetafield;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * TestNG suite that drives one RMG CHE through a twin-lift job list, confirm-container cycling and
 * a geodetic drop. The state is built up across the steps.
 */
@Test(groups = "xmlrdt")
public class GeodeticPdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");

    private static final PointOfWorkNaturalKey POINT_OF_WORK_NATURAL_KEY = PointOfWorkNaturalKey.get("K32");
    private static final WorkQueueNaturalKey WORK_QUEUE_NATURAL_KEY = WorkQueueNaturalKey.get("yard-Admin");

    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_4 = ContainerNaturalKey.get("TEST0000004");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_5 = ContainerNaturalKey.get("TEST0000005");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_6 = ContainerNaturalKey.get("TEST0000006");

    /**
     * The negative keys are used as given. Keys 4 to 6 (9997 to 9999) must match the ids passed to
     * createContainerAndWorkInstruction in prepareTwinData.
     */
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 = WorkInstructionKeyHolder.get(-1126586080L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_4 = WorkInstructionKeyHolder.get(9997L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_5 = WorkInstructionKeyHolder.get(9998L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_6 = WorkInstructionKeyHolder.get(9999L);

    /**
     * Test RMG Geodetic PDS work flow with confirm container and twin operation.
     */
    @Test
    public void testRMGGeodeticJobListConfirmContainerWorkFlowTwin() {
        // Everything runs inside one CacheTemplate, so each assert step sees the state left by the
        // steps before it.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // The pool, PoW, shift and zone setup comes first, before the RMG and twin
                // preparation that build on the CHE.
                prepareData(context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                prepareTwinData(context);
                prepareGeodeticConfirmContainerTwinData(context);
                // The CHE logs in, becomes available and then asks for jobs. Each later form
                // depends on the state the step before it left.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertLiftTwinContainers(context);
                assertConfirmContainerContainer1(context);
                assertConfirmContainerContainer2(context);
                assertConfirmContainerContainer3(context);
                // The confirm step comes only after the option list has cycled back to the first
                // pair (TEST0000001/TEST0000002), which is the pair confirmed there.
                assertConfirmContainerContainer(context);
                assertDropTwinContainersWithOneOverride(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                // Login with AVAL='L' into the UNASSIGNED pool, matching the pool assigned in
                // prepareData.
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
                // AVAL='A' moves the CHE from the unavailable form to available.
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                // Requests up to six jobs from the start of the list (fromEQID is empty). The
                // setup creates exactly six.
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='' size='6'/>" +
                        "  </che>" +
                        "</message>";

                // Each type 2609 message below fetches the current form again, and every XPath is
                // checked against its own fresh response.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                String xpath;

                // All six prepared containers are listed, each with its from slot in row 338 and
                // its planned slot in row 328.
                xpath = "//joblist[@totalCnt='6']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='338C18.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='328C18.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//container[@EQID='TEST0000002']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='338C17.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='328C17.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//container[@EQID='TEST0000003']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='338C16.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='328C16.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//container[@EQID='TEST0000004']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='338C15.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='328C15.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//container[@EQID='TEST0000005']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='338C14.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='328C14.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//container[@EQID='TEST0000006']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='338C13.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='328C13.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // After the job list is shown, the CHE is working but has no active job step.
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                // Accepts the first twin pair. Both containers must be named so that they are
                // dispatched together.
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "    <container EQID='TEST0000002'/>" +
                        "  </che>" +
                        "</message>";

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
                TestCase.assertNotNull(container);
                // Calendar months are zero-based, so this is 23 April 2008. The yard-out time two
                // days later is 25 April.
                Calendar calendar = new GregorianCalendar(2008, 3, 23);
                Date yardInTime = calendar.getTime();
                // The yard times are set before the dispatch request so that the dispatch response
                // is built with them.
                Ecn4Util.setValue(container, "_yardInTime", yardInTime);

                calendar.add(Calendar.DATE, 2);
                Date yardOutTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                String xpath;

                // Two moves: one for each container of the twin pair.
                xpath = "//work[@count='2']"; //this is how many moves we'll do.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='338C18.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='328C18.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//container[@EQID='TEST0000002']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='338C17.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='328C17.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
            }

            private void assertLiftTwinContainers(IEcn4Context inContext) throws Exception {
                // Lift with PPOS left empty. Only the FWD/AFT geodetic coordinates locate the two
                // lifted boxes.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Lift' SPOS='T'>" +
                        "    <position PPOS='' JPOS='FWD' " +
                                 " >" +
                        "      <geodeticData  Latitude='128.3342' Longitude='48.1234'" +
                                       "        Height='260' Heading='245.5'/>" +
                        "    </position>" +
                        "    <position PPOS='' JPOS='AFT'" +
                                 " >" +
                        "      <geodeticData  Latitude='128.3342' Longitude='48.2345'" +
                                       "        Height='260' Heading='245.5'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

                String xpath;

                // Three options, one per twin pair: 1/2, 3/4 and 5/6.
                xpath = "//option-list[@count='3']";  //how many moves we expect to do.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                // The list starts on option 1, the pair that was dispatched.
                xpath = "//unit[@index='1']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='338C18.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='328C18.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//container[@EQID='TEST0000002']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='338C17.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='328C17.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
            }

            private void assertConfirmContainerContainer1(IEcn4Context inContext) throws Exception {
                // Pivoting on TEST0000002 (the last box of option 1) advances the list to option
                // 2, containers 3 and 4.
                String inputMsg = "<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720' >" +
                        "    <option-list name='Container' pivot='TEST0000002' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

                String xpath;

                xpath = "//option-list[@count='3']";  //how many moves we expect to do.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//unit[@index='2']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//container[@EQID='TEST0000003']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='338C16.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='328C16.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//container[@EQID='TEST0000004']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='338C15.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='328C15.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
            }

            private void assertConfirmContainerContainer2(IEcn4Context inContext) throws Exception {
                // Pivoting on TEST0000004 advances to option 3, containers 5 and 6.
                String inputMsg = "<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720' >" +
                        "    <option-list name='Container' pivot='TEST0000004' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

                String xpath;

                xpath = "//option-list[@count='3']";  //how many moves we expect to do.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//unit[@index='3']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//container[@EQID='TEST0000005']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='338C14.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='328C14.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//container[@EQID='TEST0000006']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='338C13.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='328C13.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
            }

            private void assertConfirmContainerContainer3(IEcn4Context inContext) throws Exception {
                // Pivoting on TEST0000006, the last option, wraps the list back to option 1.
                String inputMsg = "<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720' >" +
                        "    <option-list name='Container' pivot='TEST0000006' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

                String xpath;

                xpath = "//option-list[@count='3']";  //how many moves we expect to do.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//unit[@index='1']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='338C18.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='328C18.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//container[@EQID='TEST0000002']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='338C17.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='328C17.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
            }

            private void assertConfirmContainerContainer(IEcn4Context inContext) throws Exception {
                // Confirms that the lifted boxes are TEST0000001 (FWD) and TEST0000002 (AFT). This
                // leads to the dispatch-lifted form.
                String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <container EQID='TEST0000001' JPOS='FWD'  />" +
                        "    <container EQID='TEST0000002' JPOS='AFT'  />" +
                        "  </che>" +
                        "</message>";

                // The expected form is FORM_DISPATCH_LIFTED, not another confirm form. That shows
                // both containers were accepted as lifted.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                String xpath;

                xpath = "//work[@count='2']";  //how many moves we expect to do.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='338C17.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='328C17.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//container[@EQID='TEST0000002']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='338C17.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='328C17.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            private void assertDropTwinContainersWithOneOverride(IEcn4Context inContext) throws Exception {
                // Drop with explicit slots that differ from the planned 328C18.A and 328C17.A.
                // 328C13.A is also the planned slot of TEST0000006.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Set' SPOS='T'>" +
                        "    <position PPOS='328C11.A' JPOS='FWD'" +
                                 "  >" +
                        "      <geodeticData  Latitude='128.3352' Longitude='48.1234'" +
                                       "        Height='260' Heading='245.5'/>" +
                        "    </position>" +
                        "    <position PPOS='328C13.A' JPOS='AFT'" +
                                 "  >" +
                        "      <geodeticData  Latitude='128.3352' Longitude='48.2345'" +
                                       "        Height='260' Heading='245.5'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                // The two containers are fetched before the drop. Their slots are read from these
                // same instances after the drop.
                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container1);
                Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
                TestCase.assertNotNull(container2);

                // A completed drop returns the CHE to the job list, not to another dispatch form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                String xpath;

                // Six jobs minus the two just dropped leaves four.
                xpath = "//joblist[@totalCnt='4']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//container[@EQID='TEST0000003']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='338C16.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='328C16.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//container[@EQID='TEST0000004']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='338C15.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='328C15.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//container[@EQID='TEST0000005']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='338C14.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='328C14.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                // TEST0000006 stays listed with its planned slot 328C13.A, even though TEST0000002
                // now occupies that slot.
                xpath = "//container[@EQID='TEST0000006']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='338C13.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='328C13.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);

                //the containers are at the dropped slots, not at the planned ones
                assertNotEquals("328C18.A", container1.getLocSlot());
                // The slot reported in the drop message wins over the work-instruction plan.
                TestCase.assertEquals("328C11.A", container1.getLocSlot());
                assertNotEquals("328C17.A", container2.getLocSlot());
                TestCase.assertEquals("328C13.A", container2.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // Once the twin move is finished, the CHE is idle again.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            private void prepareData(IEcn4Context inContext) {
                //assign the CHE to the UNASSIGNED pool
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // The pool is stored as its key, not as the object.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                //set the dispatch mode of PoW K32 to Manual, and set it as the CHE's PoW
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(POINT_OF_WORK_NATURAL_KEY, inContext);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode is stored as the enum ordinal widened to long. Reordering
                // PowDispatchMode changes the stored value.
                DomainModelTestUtil.update(pointOfWork,
                        Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()),
                        inContext);
                // The CHE is bound to PoW K32, so the job list comes from that PoW's work.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), inContext);

                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WORK_QUEUE_NATURAL_KEY, inContext);
                final IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
                // The shifts are read inside a read action, and any failure is rethrown by
                // throwExceptionIfExists.
                AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext) {
                    @Override
                    protected void run(ActionResult<List<WorkShift>> inResult) {
                        inResult.setResultValue(workShiftMapper.getAll());
                    }
                };
                ActionResult<List<WorkShift>> actionResult = action.execute();
                actionResult.throwExceptionIfExists();
                List<WorkShift> workShifts = actionResult.getResultValue();
                // A null result skips the shift setup. The work queue then keeps whatever shift it
                // already had.
                if (workShifts != null) {
                    for (WorkShift shift : workShifts) {
                        // Only the first shift owned by K32 is updated, because of the break
                        // below.
                        if (pointOfWork.equalsByKey(shift.getOwnerPow())) {
                            Date now = new Date();
                            // The shift starts now and lasts 3600 seconds (one hour), so it is
                            // active while the test runs.
                            DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.START_TIME, now), inContext);
                            DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.DURATION, 3600L), inContext);
                            if (workQueue != null) {
                                // The work queue is linked to that shift only when the queue
                                // exists.
                                DomainModelTestUtil.update(workQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, shift.getKey()), inContext);
                            }
                            break;
                        }
                    }
                }

                //CHE zone over block CG
                Map<MetafieldId, Object> values = new HashMap<>();
                // The zone covers block CG. Rows run from 341 down to 322, which includes the from
                // row 338 and the to row 328. Columns 1 to 18 include every slot used, 11 through
                // 18.
                values.put(CheZoneBizMetafield.SEL_BLOCK, "CG");
                values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 341L);
                values.put(CheZoneBizMetafield.SEL_LAST_ROW, 322L);
                values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, 1L);
                values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 18L);
                values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, 1L);
                values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 18L);
                DomainModelTestUtil.createNewCheZone(values, inContext);

            }

            private void prepareTwinData(IEcn4Context inContext) {
                //TWIN SETTINGS
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // Without twin-lift capability the pairs below would be offered as single moves.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.TWIN_LIFT_CAPABLE, Boolean.TRUE), inContext);
                //1st
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_1, "338C18.A", inContext);
                assertContainerPlan(CONTAINER_NATURAL_KEY_1, true, inContext);

                //2nd
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_2, "338C17.A", inContext);
                assertContainerPlan(CONTAINER_NATURAL_KEY_2, true, inContext);

                // The first argument of each pair becomes the FWD/first unit of the twin. The pair
                // order drives the option-list order asserted later.
                WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_1, "328C18.A",
                        WORK_INSTRUCTION_KEY_HOLDER_2, "328C17.A", inContext);
                // Every instruction gets the same prioritization value 'D', so the list order
                // follows the setup order.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_2, 'D', inContext);

                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "338C16.A", inContext);
                assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, inContext);

                // Container 4 and its instruction 9997 are created here. TEST0000004 is paired
                // with TEST0000003 in the second twin.
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "338C15.A");
                assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, inContext);

                WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "328C16.A",
                        WORK_INSTRUCTION_KEY_HOLDER_4, "328C15.A", inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_3, 'D', inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_4, 'D', inContext);

                // Containers 5 and 6, with instructions 9998 and 9999, form the third twin:
                // 338C14.A to 328C14.A and 338C13.A to 328C13.A.
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "338C14.A");
                assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, inContext);

                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9999L, 6L, 1L, CONTAINER_NATURAL_KEY_6, "338C13.A");
                assertContainerPlan(CONTAINER_NATURAL_KEY_6, true, inContext);

                WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_5, "328C14.A",
                        WORK_INSTRUCTION_KEY_HOLDER_6, "328C13.A", inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_5, 'D', inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_6, 'D', inContext);
            }
        };
        // Builds the cache from TestConfiguration.DEFAULT and then runs execute. Any exception
        // fails the test.
        template.initAndExecute();
    }
}
