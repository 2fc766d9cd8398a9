package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.xpscache.CheBizMetafield;
import java.util.Collections;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

public class StraddlePdsRehandleWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    private final ContainerNaturalKey _containerNaturalKey5 = ContainerNaturalKey.get("TEST0000005");

    @Test
    public void testFilterContainterCurrentlyBeingRehandledByOtherChe() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareStraddles(context,
                        CHE_720_NK, CHE_721_NK, CHE_723_NK, CHE_724_NK, CHE_725_NK
                );
                prepareContainers(context);

                assertLiftAndRehandleForContainer1(context);
                assertPDSLiftForContainer1(context);
                // Che 725 lifts at the same position while 720 is still rehandling TEST0000001. It
                // gets FORM_CONFIRM_CONTAINER with an empty option list, because a container
                // another che is rehandling is filtered out. This check must stay after the two
                // 720 lifts, or the list would not be empty.
                assertConfirmContainerWithNoOptionListBy725(context);

                // Moving TEST0000002 onto 331A04.A gives 721 a candidate that no other che holds.
                // This yields a second rehandle that later option lists must also leave out.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A04.A", context);
                assertContainerPlan(_containerNaturalKey2, false, context);
                assertPDSLiftAndRehandleForContainer2By721(context);

                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "331A04.A", context);
                assertContainerPlan(_containerNaturalKey3, false, context);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "331A04.A", context);
                assertContainerPlan(_containerNaturalKey4, false, context);
                assertPDSLiftAndConfirmContainerWithOptionListBy724(context);

                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "331A04.A", context);
                assertContainerPlan(_containerNaturalKey5, false, context);
                assertPDSLiftAndConfirmContainer723(context);
            }

            // Each container starts in its own slot, 331A01.A to 331A05.A, so that only
            // TEST0000001 is at 331A04.A when the first lift happens. The test then moves the
            // others onto 331A04.A one step at a time. Every container is asserted to have no
            // plan, so the lifts are answered only from what sits at the position.
            private void prepareContainers(@NotNull IEcn4Context inContext) {
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", inContext);
                assertContainerPlan(_containerNaturalKey1, false, inContext);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A02.A", inContext);
                assertContainerPlan(_containerNaturalKey2, false, inContext);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "331A03.A", inContext);
                assertContainerPlan(_containerNaturalKey3, false, inContext);
                // TEST0000004 and TEST0000005 are created here instead of moved. The numeric
                // argument passed with each key differs, 9904 and 9994.
                WorkFlowTestUtil.createNewContainer(inContext, 9904L, _containerNaturalKey4, "331A01.A");
                assertContainerPlan(_containerNaturalKey4, false, inContext);
                WorkFlowTestUtil.createNewContainer(inContext, 9994L, _containerNaturalKey5, "331A05.A");
                assertContainerPlan(_containerNaturalKey5, false, inContext);
            }

            // USES_PDS is set on each che before it logs in and becomes available. That way every
            // later lift by these ches is handled as a PDS lift. All five ches must go through
            // this before any lift message is sent.
            private void prepareStraddles(@NotNull IEcn4Context inContext, @NotNull CheNaturalKey... inCheNaturalKeys) throws Exception {
                for (CheNaturalKey cheNaturalKey : inCheNaturalKeys) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, inContext);
                    TestCase.assertNotNull(che);
                    DomainModelTestUtil.update(che,
                            Collections.singletonMap(CheBizMetafield.USES_PDS, (Object) true),
                            inContext
                    );
                    assertLogin(cheNaturalKey, inContext);
                    assertBecomeAvailable(cheNaturalKey, inContext);
                }
            }

            // A FORM_LOGIN message with AVAL='L' for the given che, placed in the UNASSIGNED pool.
            // Only the request is sent and the reply is not checked.
            private void assertLogin(CheNaturalKey inCheNaturalKey, IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inCheNaturalKey.value() + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            // Sends FORM_UNAVAILABLE with AVAL='A' to make the che available after login. The lift
            // tests depend on the che being available.
            private void assertBecomeAvailable(CheNaturalKey inCheNaturalKey, IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inCheNaturalKey.value() + "'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            // Che 720 lifts at 331A04.A, where only TEST0000001 sits at this point. The idle form
            // answers with FORM_REHANDLE, the 2609 reply names that container, and the che moves
            // to REHANDLING. From here on, TEST0000001 counts as being rehandled by 720.
            private void assertLiftAndRehandleForContainer1(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_REHANDLE']",
                        inContext
                );

                // Type 2609 fetches the che's current form data. The XPath checks that the
                // rehandle is for TEST0000001.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext
                );
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(CheStatus.REHANDLING, che.getCheECState().getCheStatusEnum());
            }

            // A second lift by 720 at the same position, this time without a formId. The reply
            // must still be FORM_REHANDLE for TEST0000001, and 720 must stay in REHANDLING, not
            // start a new job.
            private void assertPDSLiftForContainer1(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_REHANDLE']",
                        inContext
                );

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext
                );
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(CheStatus.REHANDLING, che.getCheECState().getCheStatusEnum());
            }

            // Che 721 lifts at the position shared with TEST0000001. It must be given TEST0000002,
            // since TEST0000001 is already taken by 720.
            private void assertPDSLiftAndRehandleForContainer2By721(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='721' action='L'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_REHANDLE']",
                        inContext
                );

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000002']",
                        inContext
                );
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(CheStatus.REHANDLING, che.getCheECState().getCheStatusEnum());
            }

            // An option-list count of 0 together with WORKING status shows that the confirm form
            // still opens when every container at the position is filtered.
            private void assertConfirmContainerWithNoOptionListBy725(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='725' action='L'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_CONFIRM_CONTAINER']",
                        inContext
                );
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='725'/>" +
                                "</message>",
                        "//option-list[@count='0']",
                        inContext
                );
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_725_NK, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(CheStatus.WORKING, che.getCheECState().getCheStatusEnum());
            }

            // Confirms the given container on the confirm form and expects FORM_REHANDLE, with the
            // che left in REHANDLING.
            private void assertConfirmContainerAndRehandle(
                    IEcn4Context inContext,
                    CheNaturalKey inCheNaturalKey,
                    ContainerNaturalKey inContainerNaturalKey) throws Exception {
                final String cheID = inCheNaturalKey.value();
                final String containerID = inContainerNaturalKey.value();
                String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='7'>" +
                        "  <che CHID='" + cheID + "'>" +
                        "    <container EQID='" + containerID + "' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_REHANDLE']",
                        inContext
                );

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(CheStatus.REHANDLING, ecState.getCheStatusEnum());
            }

            // Runs last, after TEST0000005 joins the position. TEST0000003, TEST0000004 and
            // TEST0000005 are offered, which gives a count of 3. TEST0000003 and TEST0000004 are
            // still listed after 724 was offered them, because only a che in REHANDLING hides a
            // container from the others.
            private void assertPDSLiftAndConfirmContainer723(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='723' action='L'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_CONFIRM_CONTAINER']",
                        inContext
                );
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='723'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000003']",
                        inContext
                );
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='723'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000004']",
                        inContext
                );
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='723'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000005']",
                        inContext
                );
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='723'/>" +
                                "</message>",
                        "//option-list[@count='3']",
                        inContext
                );
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_723_NK, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(CheStatus.WORKING, che.getCheECState().getCheStatusEnum());
            }

            // The position now holds TEST0000001 to TEST0000004. 720 rehandles TEST0000001 and 721
            // rehandles TEST0000002, so only TEST0000003 and TEST0000004 remain. That gives a
            // count of 2. Che 724 ends WORKING, not REHANDLING, so its containers stay selectable
            // by others.
            private void assertPDSLiftAndConfirmContainerWithOptionListBy724(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='724' action='L'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_CONFIRM_CONTAINER']",
                        inContext
                );
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000003']",
                        inContext
                );
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000004']",
                        inContext
                );
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "//option-list[@count='2']",
                        inContext
                );
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(CheStatus.WORKING, che.getCheECState().getCheStatusEnum());
            }

        };
        // Runs execute against the DEFAULT test configuration, so every step above shares one
        // context.
        template.initAndExecute();
    }
}
