/*
 * Tests how straddle carrier CHE 720 recovers through XML RDT form messages after its state
 * machine is reset, as after a restart. Each test runs inside an anonymous CacheTemplate whose
 * execute receives a bootstrapped context. The setup stages container TEST0000001 for a move from
 * 331A04.C to 303A14.A, makes 720 a self-completing strad that is logged in and available, and
 * marks the work instruction as a LOAD. The test then drives the job to some step, resets the CHE
 * reflectively, logs it in again and checks which form it resumes on once it becomes available.
 * The helpers share the key fields and must run in this order, because each message expects the
 * form left by the message before it.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.ResetOperations;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.WorkInstructionBizMetafield;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * The class-level group puts every public method of the suite into the xmlrdt group, so those
 * tests run together with the other XML RDT tests.
 */
@Test(groups = "xmlrdt")
public class StradLoginAfterRestartXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {


    /**
     * The reset comes after the job is dispatched but before the lift. After re-login, the outer
     * helper therefore expects FORM_EMPTY_TO_ORIGIN, and the lift and drop must then finish
     * normally.
     */
    @Test
    public void testSingleEmptyToFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);

                prepareStrads(context, "720");
                prepareWIs(context, _workInstructionKeyHolder1);

                assertReceiveJobOn720(context);

                // resetStateMachine is looked up by name and made accessible so the test can call
                // it even if it is not public. Invoking it on CHE 720 discards that CHE's
                // state-machine progress.
                Method resetStateMachineMethod = Ecn4Util.findMethod(ResetOperations.class, "resetStateMachine");
                resetStateMachineMethod.setAccessible(true);
                ResetOperations resetOperations = new ResetOperations(context);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
                resetStateMachineMethod.invoke(resetOperations, che);

                // The CHE logs in again with the same LOGN before it asks to become available, as
                // a terminal would after a restart.
                loginEquipment("720", context);

                assertBecomeAvailableStradAfterReset("720", context);
                liftContainer(context);

                assertDropContainer(context);
            }
        };
        template.initAndExecute();
    }

    /**
     * Here the reset happens after the lift, while the container is on the CHE. The availability
     * check is therefore this anonymous class's own version, which expects the laden form.
     */
    @Test
    public void testSingleLadenToFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);

                prepareStrads(context, "720");
                prepareWIs(context, _workInstructionKeyHolder1);

                assertReceiveJobOn720(context);
                liftContainer(context);

                Method resetStateMachineMethod = Ecn4Util.findMethod(ResetOperations.class, "resetStateMachine");
                resetStateMachineMethod.setAccessible(true);
                ResetOperations resetOperations = new ResetOperations(context);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
                resetStateMachineMethod.invoke(resetOperations, che);

                loginEquipment("720", context);
                assertBecomeAvailableStradAfterReset("720", context);
                assertDropContainer(context);
            }

            // This shadows the outer method of the same name for calls inside this template,
            // because Java resolves an unqualified call in the innermost class that declares the
            // name. It sends the same availability message but expects FORM_LADEN_TO_DEST.
            private void assertBecomeAvailableStradAfterReset(@NotNull String inEqid, IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inEqid + "' TRAL='Y'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
            }
        };
        template.initAndExecute();
    }

    /**
     * No job is dispatched here. The driver lists jobs from the idle form and selects container
     * TEST0000001, which reaches FORM_DISPATCH. After the reset and re-login, the CHE must come
     * back on FORM_EMPTY_TO_ORIGIN for the selected job.
     */
    @Test
    public void testSelectedJobFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);

                prepareStrads(context, "720");
                prepareWIs(context, _workInstructionKeyHolder1);

                assertListJobsOn720(context);
                assertSelectJobOn720(context);

                Method resetStateMachineMethod = Ecn4Util.findMethod(ResetOperations.class, "resetStateMachine");
                resetStateMachineMethod.setAccessible(true);
                ResetOperations resetOperations = new ResetOperations(context);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
                resetStateMachineMethod.invoke(resetOperations, che);

                loginEquipment("720", context);

                assertBecomeAvailableStradAfterReset("720", context);
            }

            // An empty joblist request sent from FORM_IDLE must be answered with FORM_JOB_LIST.
            // Only the form attribute is checked, not the listed jobs.
            private void assertListJobsOn720(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
            }

            // action 'A' together with the container EQID picks the job for TEST0000001 from the
            // list, and the response must move to FORM_DISPATCH.
            private void assertSelectJobOn720(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
            }

            // This repeats the outer helper's expectation, FORM_EMPTY_TO_ORIGIN, and is declared
            // in this anonymous class next to the other two helpers it uses.
            private void assertBecomeAvailableStradAfterReset(@NotNull String inEqid, IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inEqid + "' TRAL='Y'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
            }
        };
        template.initAndExecute();
    }


    /**
     * The work instruction is pushed straight to 720 through DispatchRequestProcessor, with null
     * as the third argument. A bare 2609 message carrying only the CHID then has to return
     * FORM_EMPTY_TO_ORIGIN, which proves the CHE now holds the job.
     */
    private void assertReceiveJobOn720(IEcn4Context inContext) throws Exception {
        DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
        CheNaturalKey cheNaturalKey = CheNaturalKey.get("720");
        dispatchRequestProcessor.dispatch(cheNaturalKey, Arrays.asList(_workInstructionKeyHolder1), null);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" + "  <che CHID='720'/>" + "</message>",
                "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
    }

    // Drops the lifted container at 303A16.A and expects the CHE to end up idle with the container moved there.
    private void assertDropContainer(IEcn4Context inContext) throws Exception {
        // action 'D' with PPOS 303A16.A and JPOS CTR reports the drop. It is sent from
        // FORM_LADEN_TO_DEST, so a lift must already have been done.
        String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                "  <che CHID='720' action='D'>" +
                "    <position PPOS='303A16.A' JPOS='CTR' />" +
                "  </che>" +
                "</message>";

        // The expected reply is compared in full. It includes the new location 303A16.A, the user
        // ID 1234 from the login message, the SELF_COMPLETE mode and STRAD type written by
        // prepareStrads, and the pool of work instruction lists.
        String outputMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
                "  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='IDLE' OPMD='SELF_COMPLETE' APOW='K31' twinCapable='N' status='Working' location='303A16.A' locale='en_US' userID='1234'>" +
                "    <pool name='UNASSIGNED'>" +
                "      <list count='6' type='pow'>" +
                "        <pow name='K32' mode='Manual'/>" +
                "        <pow name='K33' mode='Manual'/>" +
                "        <pow name='K34' mode='Manual'/>" +
                "        <pow name='K35' mode='Manual'/>" +
                "        <pow name='K36' mode='Manual'/>" +
                "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
                "      </list>" +
                "    </pool>" +
                "    <displayMsg msgID='0'>No Error</displayMsg>" +
                "  </che>" +
                "</message>";

        // The slot is read before the drop and is still 331A04.C even after a lift. The same
        // Container object is read again after the drop, so the check relies on it showing the
        // update.
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        assertNotNull(container);
        assertEquals("331A04.C", container.getLocSlot());

        String replacementXPath = "message/che/work/job/@age";
        // "anyValue" and the job age XPath are passed along with the expected message to
        // assertMessageRequestResponse.
        assertMessageRequestResponse(inContext, inputMsg, outputMsg, "anyValue", replacementXPath);

        // go to idle form
        assertMessageRequestResponse(inContext,
                "<message type='2609'  MSID='8'>" + "  <che CHID='720'/>" + "</message>",
                outputMsg, "anyValue", replacementXPath);

        // Only after the drop reply and the follow-up poll must the container's slot equal the
        // reported drop position, and the CHE's job step must be IDLE.
        assertEquals("303A16.A", container.getLocSlot());
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
    }


    /**
     * For each given ID, the CHE must already exist in the context, otherwise assertNotNull fails.
     * Its kind and operating mode are written straight into private fields as enum ordinals cast
     * to long. The CHE is then logged in and made available, in that order, because the
     * availability message is sent from FORM_UNAVAILABLE.
     */
    private void prepareStrads(IEcn4Context inContext, String... inStradIDs) {
        for (String eqid : inStradIDs) {
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
            assertNotNull(che);
            Ecn4Util.setValue(che, "_cheKind", (long) CheKind.STRAD.ordinal());
            Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.SELF_COMPLETE.ordinal());

            loginEquipment(eqid, inContext);
            becomeAvailableStradEquipment(eqid, inContext);
        }
    }

    /**
     * Each given work instruction gets MOVE_KIND set to the name of WorkInstructionMoveKind.LOAD
     * through the business metafield map before it is dispatched or listed.
     */
    private void prepareWIs(IEcn4Context inContext, IKeyHolder<WorkInstruction>... inWorkInstructionIKeyHolder) {
        for (IKeyHolder<WorkInstruction> wiKeyHolder : inWorkInstructionIKeyHolder) {
            DomainModelTestUtil.update(
                    wiKeyHolder,
                    Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.LOAD.name()),
                    inContext);
        }
    }


    /**
     * AVAL 'L' with LOGN 1234 logs the user into the UNASSIGNED pool. Only a non-null response is
     * required; its form is not checked.
     */
    private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='" + inEqid + "'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }


    /**
     * The lift is reported for CHE 720 at 331A04.C, the origin given to prepareMove, with action
     * 'L'. The reply must switch to FORM_LADEN_TO_DEST.
     */
    private void liftContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='720' action='L'>" +
                "    <position PPOS='331A04.C' JPOS='CTR' />" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
    }


    /**
     * AVAL 'A' with TRAL 'Y' asks for the CHE to become available. During setup only a non-null
     * response is asserted, unlike the post-reset variant below.
     */
    private void becomeAvailableStradEquipment(@NotNull String inEqid, IEcn4Context inContext) {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inEqid + "' TRAL='Y'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }


    /**
     * This sends the same availability message but asserts the resulting form.
     * testSingleEmptyToFlow relies on this version, where a dispatched but unlifted job must
     * reappear as FORM_EMPTY_TO_ORIGIN.
     */
    private void assertBecomeAvailableStradAfterReset(@NotNull String inEqid, IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inEqid + "' TRAL='Y'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
    }

    /**
     * TEST0000001 is the container that prepareMove stages and that the job-list selection and
     * drop checks refer to.
     */
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");

    /**
     * Key holder 1 is the work instruction passed to prepareMove, updated by prepareWIs and
     * dispatched to 720 in these tests.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder4 = WorkInstructionKeyHolder.get(9997L);
}
