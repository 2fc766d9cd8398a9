package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.VisitState;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import java.util.Collections;
import java.util.Map;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt"})
public class StraddleWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    // Each test builds its own CacheTemplate, so these final keys are reused across the tests
    // without sharing any cache state.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

    @Test
    public void testStraddleInappropriateDrop() {
        // The checks run inside execute, so they act on the cache that initAndExecute sets up for
        // this test.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A",
                        context);
                // Move the second container to 331A04.C and retire its visit.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, context);
                TestCase.assertNotNull(container);
                // This places the second container in 331A04.C, the same slot passed to
                // prepareMove for the first container, so two containers share the slot and only
                // the second one is retired.
                Map<MetafieldId, ?> updatePostion = Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, "331A04.C");
                DomainModelTestUtil.update(container.getContainerPosition(), updatePostion, inBootstrap.getContext());
                // The visit state is stored as the enum's ordinal widened to long, so reordering
                // the VisitState constants changes which state this sets.
                Map<MetafieldId, ?> updateValueRetired = Collections.singletonMap(ContainerArgoBizMetafield.VISIT_STATE, (long) VisitState.VISIT_RETIRED.ordinal());
                DomainModelTestUtil.update(container, updateValueRetired, inBootstrap.getContext());

                assertLogin(context);
                assertBecomeAvailable(context);
                assertLiftContainer(context);

                // The order of these steps matters. The drop without a position is sent while the
                // CHE is still on the confirm form. The next step then sends a second drop that is
                // also built on that form.
                assertDropWithoutPosition(context);
                assertDropWarningOnConfirm(context);
                assertDropWarningWhenStraddleIdle(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                // AVAL='L' logs the CHE in, and the reply puts it on the unavailable form.
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                // AVAL='A' moves the CHE from unavailable to idle, and the later steps depend on
                // it being idle.
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            private void assertLiftContainer(IEcn4Context inContext) throws Exception {
                // 331A04.Z is a different slot from 331A04.C, yet this lift still leads to the
                // container confirm form.
                String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.Z' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
            }

            private void assertDropWarningOnConfirm(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='331A04.C' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                // This drop is sent with FORM_CONFIRM_CONTAINER even though the previous step
                // already returned FORM_IDLE.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            private void assertDropWithoutPosition(IEcn4Context inContext) throws Exception {
                // This message has no position element, and the server is still expected to answer
                // with FORM_IDLE.
                String inputMsg = "<message type='2630' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            private void assertDropWarningWhenStraddleIdle(IEcn4Context inContext) throws Exception {
                // The CHE is idle with nothing lifted, so a drop here must produce a warning and
                // leave the CHE idle.
                String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='331A04.C' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                // The XPath matches the whole displayMsg text exactly, so any change to the
                // server's wording, spacing or punctuation fails this check.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()=\"Warning: Received action DROP for position 331A04.C: Request Not Applicable\"]", inContext);

                //I should still be idle.
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

        };
        template.initAndExecute();
    }

    @Test
    public void testStraddleUnexpectedLiftAndDrop() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A",
                        context);
                // Move the second container to 331A04.C and retire its visit.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, context);
                TestCase.assertNotNull(container);
                // This puts the retired second container in 331A04.C alongside the first
                // container, as in the other tests, so position-based lookups see both containers.
                Map<MetafieldId, ?> updatePostion = Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, "331A04.C");
                DomainModelTestUtil.update(container.getContainerPosition(), updatePostion, inBootstrap.getContext());
                Map<MetafieldId, ?> updateValueRetired = Collections.singletonMap(ContainerArgoBizMetafield.VISIT_STATE, (long) VisitState.VISIT_RETIRED.ordinal());
                DomainModelTestUtil.update(container, updateValueRetired, inBootstrap.getContext());

                assertLogin(context);
                // Both lifts run before the CHE becomes available. The later drop is then checked
                // from idle.
                assertLiftContainerFromUnavailable(context);
                assertLiftUnknownContainerFromUnavailable(context);
                assertBecomeAvailable(context);
                assertDropWarningWhenStraddleIdle(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            private void assertLiftContainerFromUnavailable(IEcn4Context inContext) throws Exception {
                // The lift is sent while the CHE is still unavailable, so it must be refused with
                // a warning.
                String inputMsg = "<message type='2630' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.C' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                // The warning names TEST0000001, so a lift at 331A04.C must resolve to the first
                // container and not to the retired second one in the same slot.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()=\"Warning: Received action LIFT container TEST0000001 for position 331A04.C: Request Not Applicable\"]", inContext);
                // After the rejected lift, the form is re-queried to prove the CHE stayed
                // unavailable and did not move on.
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertLiftUnknownContainerFromUnavailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.Z' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                // 331A04.Z holds neither test container, so the warning must say "Unknown
                // container" here instead of naming one.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()=\"Warning: Received action LIFT Unknown container for position 331A04.Z: Request Not Applicable\"]", inContext);
                // The CHE must still be unavailable after the unknown-container lift is refused.
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertDropWarningWhenStraddleIdle(IEcn4Context inContext) throws Exception {
                // The CHE is idle after becoming available, so this drop must only produce a
                // warning.
                String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='331A04.C' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()=\"Warning: Received action DROP for position 331A04.C: Request Not Applicable\"]", inContext);

                //I should still be idle.
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

        };
        template.initAndExecute();
    }

    @Test
    public void testStraddleUnexpectedLiftAndDropFromIdle() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A",
                        context);
                // Move the second container to 331A04.C and retire its visit.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, context);
                TestCase.assertNotNull(container);
                // This shares slot 331A04.C between the active first container and the retired
                // second one, the same setup the other tests use.
                Map<MetafieldId, ?> updatePostion = Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, "331A04.C");
                DomainModelTestUtil.update(container.getContainerPosition(), updatePostion, inBootstrap.getContext());
                Map<MetafieldId, ?> updateValueRetired = Collections.singletonMap(ContainerArgoBizMetafield.VISIT_STATE, (long) VisitState.VISIT_RETIRED.ordinal());
                DomainModelTestUtil.update(container, updateValueRetired, inBootstrap.getContext());

                assertLogin(context);
                // The CHE must be idle before the lift so that the lift goes down the rehandle
                // path.
                assertBecomeAvailable(context);
                assertLiftUnknownContainer(context);
                assertDropWarningWhenStraddleIdle(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            private void assertLiftUnknownContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.C' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                // A lift from idle at 331A04.C with no matching job leads to the rehandle form,
                // not a confirm.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);
                // Key "720" must match the CHID used in every message of this test.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // The form alone is not enough, so the CHE's own status is checked too and must be
                // REHANDLING.
                TestCase.assertEquals(CheStatus.REHANDLING, che.getCheECState().getCheStatusEnum());
            }

            private void assertDropWarningWhenStraddleIdle(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_REHANDLE' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='331A04.C' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                // A drop at the lift position ends the rehandle and returns the CHE to idle.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

        };
        template.initAndExecute();
    }


}
