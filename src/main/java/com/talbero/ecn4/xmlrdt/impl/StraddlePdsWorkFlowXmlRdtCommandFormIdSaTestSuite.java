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
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * xml based rdt work flow test suite.
 */
@SuppressWarnings("JUnitTestClassNamingConvention")
@Test(groups = "xmlrdt")
public class StraddlePdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    /**
     * The CHID attributes in every message below are the literal '720', so this key and those
     * strings have to change together.
     */
    private final CheNaturalKey _cheNaturalKey = CheNaturalKey.get("720");
    /**
     * assertConfirmContainer sends this value as EQID, so it must be the same container that
     * prepareMove places for the work instruction.
     */
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");

    /**
     * The same work instruction key is passed to prepareMove in each test, and each test builds
     * its own context through a fresh CacheTemplate.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

    private static final int WAIT_BETWEEN_TRANSITION_SECONDS = 3;

    @Test
    @SuppressWarnings({"OverlyNestedMethod", "OverlyLongAnonymousInnerClass", "MethodWithMultipleReturnPoints", "OverlyLongMethod"})
    public void testStraddleLiftBlockPosFromLoginWorkFlow() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                // Sets up the container's move from 331A04.C to 303A16.A before any RDT message is
                // sent, so the lift below concerns a prepared move.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);

                // No login message is sent first, so the lift arrives from a CHE without a session
                // and the response must be the login form.
                assertLoginLift(context);
            }

            //lift without being logged in and expect the login form
            private void assertLoginLift(final IEcn4Context inContext) throws Exception {
                // The CHID must match _cheNaturalKey. The position here differs from the RAMP
                // position used in the logged-in lifts.
                final String inputMsg = "<message type='2630' MSID='8'>" +
                                  "  <che CHID='720' action='L'>" +
                                  "    <position PPOS='AG' JPOS='CTR'/>" +
                                  "  </che>" +
                                  "</message>";
                // Only the formId of the response is checked, not the CHE state.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LOGIN']", inContext);

            }

        };

        // Runs execute() inside the cache set up from TestConfiguration.DEFAULT. Assertion
        // failures inside it fail this test.
        template.initAndExecute();
    }

    @Test
    @SuppressWarnings({"OverlyNestedMethod", "OverlyLongAnonymousInnerClass", "MethodWithMultipleReturnPoints", "OverlyLongMethod"})
    public void testStraddleDispatchOnConfirmEvent() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                // The destination here is "EC", unlike the yard position in the login-lift test.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "EC", context);

                // The steps must run in this order. Each request names the formId returned by the
                // step before it: FORM_UNAVAILABLE after login, then FORM_IDLE, then
                // FORM_CONFIRM_CONTAINER. Moving a step would send a form the server is not
                // expecting.
                doLogin(context);
                assertBecomeAvailable(context);
                assertLiftContainer(context);
                // Confirming with the prepared container moves the CHE on to the
                // laden-to-destination form.
                assertConfirmContainer(context, _cheNaturalKey, _containerNaturalKey1);

            }

            //log in and expect the unavailable form
            private void assertLogin(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                  "  <che CHID='720'>" +
                                  "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                  "      <pool name='UNASSIGNED'/>" +
                                  "    </user>" +
                                  "  </che>" +
                                  "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            //become available and expect the idle form
            private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
                // AVAL='A' moves the CHE from the unavailable form to idle. The formId must name
                // the form that login returned.
                final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                  "  <che CHID='720'>" +
                                  "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                                  "  </che>" +
                                  "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            //lift container and expect the confirm container form
            private void assertLiftContainer(final IEcn4Context inContext) throws Exception {
                // A lift at RAMP for a logged-in, available CHE is expected to ask for container
                // confirmation.
                final String inputMsg = "<message type='2630' MSID='8'>" +
                                  "  <che CHID='720' action='L'>" +
                                  "    <position PPOS='RAMP' JPOS='CTR'/>" +
                                  "  </che>" +
                                  "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
                // The CHE is looked up again by the literal "720", which must stay equal to
                // _cheNaturalKey.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // After the lift the job step is still IDLE, but the CHE status has already turned
                // to WORKING. The job step only advances on confirm.
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertConfirmContainer(IEcn4Context inContext, CheNaturalKey inCheNaturalKey,
                                                ContainerNaturalKey inContainerNaturalKey) throws Exception {

                // The CHE and container IDs are taken from the keys, so this message follows any
                // change to the fields. The other messages use literals.
                String cheID = inCheNaturalKey.value();
                String containerID = inContainerNaturalKey.value();
                // The formId must be the one that the lift step returned. This message uses MSID
                // '7', unlike the other requests.
                String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='7'>" +
                                  "  <che CHID='" + cheID + "'>" +
                                  "    <container EQID='" + containerID + "' JPOS='CTR'/>" +
                                  "  </che>" +
                                  "</message>";
                // The response form is named LADEN_TO_DEST, while the job step checked below is
                // LADEN_TO_ROW.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // Confirming advances the job step to LADEN_TO_ROW, and the CHE stays WORKING.
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

        };

        template.initAndExecute();
    }

    @Test
    @SuppressWarnings({"OverlyNestedMethod", "OverlyLongAnonymousInnerClass", "MethodWithMultipleReturnPoints", "OverlyLongMethod"})
    public void testStraddleWorkFlowForEC() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                // This is the same setup and message sequence as the dispatch test, but only the
                // response formIds are checked, not the CHE state.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "EC", context);

                doLogin(context);
                assertBecomeAvailable(context);
                assertLiftContainer(context);
                assertConfirmContainer(context, _cheNaturalKey, _containerNaturalKey1);

            }

            //log in and expect the unavailable form
            private void assertLogin(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                  "  <che CHID='720'>" +
                                  "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                  "      <pool name='UNASSIGNED'/>" +
                                  "    </user>" +
                                  "  </che>" +
                                  "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            //become available and expect the idle form
            private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                  "  <che CHID='720'>" +
                                  "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                                  "  </che>" +
                                  "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            //lift container and expect the confirm container form
            private void assertLiftContainer(final IEcn4Context inContext) throws Exception {
                // Same lift as in the dispatch test, without the follow-up checks on the CHE
                // state.
                final String inputMsg = "<message type='2630' MSID='8'>" +
                                  "  <che CHID='720' action='L'>" +
                                  "    <position PPOS='RAMP' JPOS='CTR'/>" +
                                  "  </che>" +
                                  "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
            }

            private void assertConfirmContainer(IEcn4Context inContext, CheNaturalKey inCheNaturalKey,
                                                ContainerNaturalKey inContainerNaturalKey) throws Exception {
                String cheID = inCheNaturalKey.value();
                String containerID = inContainerNaturalKey.value();
                // The formId must be the one the lift step returned, and the EQID must be the
                // prepared container, for the laden form to come back.
                String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='7'>" +
                                  "  <che CHID='" + cheID + "'>" +
                                  "    <container EQID='" + containerID + "' JPOS='CTR'/>" +
                                  "  </che>" +
                                  "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
            }

        };

        template.initAndExecute();
    }

}
