package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Tests for the straddle PDS rehandle work flow over XML RDT: twin lift, confirm and cancel scenarios.
 */
public class StraddlePdsRehandleWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private final CheNaturalKey _cheNaturalKey = CheNaturalKey.get("720");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
	private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
	private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");
	private final ContainerNaturalKey _containerNaturalKey5 = ContainerNaturalKey.get("TEST0000005");



    @Test
	public void testStraddleWorkFlowRehandleTwinLiftConfirm() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				assertLogin("720", context);
                assertBecomeAvailable("720", context);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A04.A", context);
                assertContainerPlan(_containerNaturalKey2, false, context);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "331A03.A", context);
                assertContainerPlan(_containerNaturalKey3, false, context);
                // CHE 720 lifts containers 2 and 3 as a twin while they are the only units at
                // those two positions, so the system expects FORM_REHANDLE straight away.
                assertLiftAutoRehandle(context);
                WorkFlowTestUtil.createNewContainer(context, 9998, _containerNaturalKey4, "TIP");
                WorkFlowTestUtil.createNewContainer(context, 9999, _containerNaturalKey5, "TIP");

                // Containers 4 and 5 are moved onto the positions just lifted from, so each
                // position now names a second container. The next lift therefore cannot resolve a
                // single unit per position.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "331A04.A", context);
                assertContainerPlan(_containerNaturalKey4, false, context);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "331A03.A", context);
                assertContainerPlan(_containerNaturalKey5, false, context);
                // A second CHE, 721, logs in so the lift of the now ambiguous positions comes from
                // a machine with no job of its own.
                assertLogin("721", context);
                assertBecomeAvailable("721", context);
                assertLiftUnknownAutoRehandle(context);
                assertConfirmUnknownRehandle(context);

            }

			// Login only sends the request and checks no reply form, so a failed login shows up
			// later as an unexpected form on the availability step.
			private void assertLogin(final String inChe, final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='" + inChe + "'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				sendRequest(inputMsg, inContext);
			}

			// Switching the user from unavailable to available must bring the CHE to FORM_IDLE,
			// because every lift below is sent from that form.
			private void assertBecomeAvailable(final String inChe, final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='" + inChe + "'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
			}
            private void assertLiftAutoRehandle(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='T'>" +
                        "    <position PPOS='331A04.A'  JPOS='FWD' />" +
                        "    <position PPOS='331A03.A'  JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);


            }
            // Because each of the two positions holds two candidates, the reply is
            // FORM_CONFIRM_CONTAINER instead of FORM_REHANDLE. The follow-up request must then
            // list 4 options, which is 2 positions times 2 containers.
            private void assertLiftUnknownAutoRehandle(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='721' action='L' SPOS='T'>" +
                        "    <position PPOS='331A04.A'  JPOS='FWD' />" +
                        "    <position PPOS='331A03.A'  JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//option-list[@count='4']", inContext);


            }
            // The confirm message names CHE 720 and picks container 2 forward and container 5 aft.
            // The state checks that follow read CHE 720 through _cheNaturalKey.
            private void assertConfirmUnknownRehandle(final IEcn4Context inContext) throws Exception {
                final String inputMsg2 = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='7'>" +
                        "  <che CHID='720'>" +
                        "    <container EQID='TEST0000002' JPOS='FWD'/>" +
                        "    <container EQID='TEST0000005' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_REHANDLE']", inContext);
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
                TestCase.assertNotNull(che);
                // After a confirmed rehandle, the CHE stays in the IDLE job step while its status
                // becomes REHANDLING.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.REHANDLING, che.getCheECState().getCheStatusEnum());

            }

		};

		// initAndExecute sets up the cache for the default configuration and runs the overridden
		// execute body.
		template.initAndExecute();
	}


    @Test
    public void testStraddleWorkFlowRehandleTwinLiftConfirmCancel() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();


                // All four containers are placed before login here, so the very first lift already
                // finds two candidates per position.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A04.A", context);
                assertContainerPlan(_containerNaturalKey2, false, context);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "331A03.A", context);
                assertContainerPlan(_containerNaturalKey3, false, context);
                WorkFlowTestUtil.createNewContainer(context, 9998, _containerNaturalKey4, "TIP");
                WorkFlowTestUtil.createNewContainer(context, 9999, _containerNaturalKey5, "TIP");
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "331A04.A", context);
                assertContainerPlan(_containerNaturalKey4, false, context);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "331A03.A", context);
                assertContainerPlan(_containerNaturalKey5, false, context);
                assertLogin("720", context);
                assertBecomeAvailable("720", context);
                assertLiftUnknownAutoRehandle(context);
                assertConfirmUnknownRehandle(context);
                assertCancelTheRehandledTwinContainer(context);
                // After the cancel, the list mode must still be TWIN. If it were cleared, the
                // second confirm would not be handled as a twin choice.
                TestCase.assertEquals(XmlRdtSposType.TWIN, XmlRdtHelper.getStateAttribute(_cheNaturalKey, StateAttributeKey.ACCEPT_CONTAINER_WI_LIST_MODE, context));

                // The second confirm picks containers 4 and 5, the pair not chosen the first time,
                // and expects the same REHANDLING state.
                assertConfirmUnknownRehandle2ndSetContainer(context);
                assertTwinDrop(context);
                // Completing the drop must clear the list mode, so it is null rather than TWIN.
                TestCase.assertNull(XmlRdtHelper.getStateAttribute(_cheNaturalKey, StateAttributeKey.ACCEPT_CONTAINER_WI_LIST_MODE, context));

            }

            private void assertLogin(final String inChe, final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inChe + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertBecomeAvailable(final String inChe, final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inChe + "'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            // Besides the 4 options, the option list must be typed TWIN. That type is what makes
            // the later check on ACCEPT_CONTAINER_WI_LIST_MODE expect TWIN.
            private void assertLiftUnknownAutoRehandle(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='T'>" +
                        "    <position PPOS='331A04.A'  JPOS='FWD' />" +
                        "    <position PPOS='331A03.A'  JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//option-list[@count='4']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//option-list[@type='TWIN']", inContext);

            }


            private void assertConfirmUnknownRehandle(final IEcn4Context inContext) throws Exception {
                final String inputMsg2 = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='7'>" +
                        "  <che CHID='720'>" +
                        "    <container EQID='TEST0000002' JPOS='FWD'/>" +
                        "    <container EQID='TEST0000003' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_REHANDLE']", inContext);
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.REHANDLING, che.getCheECState().getCheStatusEnum());


            }
            // Action X on FORM_REHANDLE cancels the confirmed pair. It must lead back to the same
            // 4 option TWIN confirm list, so the second pair can still be chosen from it.
            private void  assertCancelTheRehandledTwinContainer(final IEcn4Context inContext) throws Exception{
                final String inputMsg = "<message type='2630' formId='FORM_REHANDLE' MSID='8'>" +
                        "  <che CHID='720' action='X' >" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//option-list[@count='4']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//option-list[@type='TWIN']", inContext);


            }
            private void assertConfirmUnknownRehandle2ndSetContainer(final IEcn4Context inContext) throws Exception {
                final String inputMsg2 = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='7'>" +
                        "  <che CHID='720'>" +
                        "    <container EQID='TEST0000004' JPOS='FWD'/>" +
                        "    <container EQID='TEST0000005' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_REHANDLE']", inContext);
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.REHANDLING, che.getCheECState().getCheStatusEnum());


            }
            // The twin drop carries no formId and places the two containers on new forward and aft
            // positions. It must return the CHE to FORM_IDLE.
            private void assertTwinDrop(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='Set' SPOS='2'>" +
                        "    <position PPOS='305A16.A' JPOS='FWD' />" +
                        "    <position PPOS='303A16.A' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

        };

        template.initAndExecute();
    }
}
