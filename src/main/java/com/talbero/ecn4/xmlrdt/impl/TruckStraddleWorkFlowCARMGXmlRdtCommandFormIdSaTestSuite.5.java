package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.states.StateId;
import java.io.IOException;
import java.util.Arrays;
import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = {"xmlrdt"}, enabled = true)
public class TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	// K31 is the crane point of work prepared in both tests.
	private static final PointOfWorkNaturalKey POW_K31_NK = PointOfWorkNaturalKey.get("K31");
	
	    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);


	@Test(enabled = true)
	public void testCustomMessageFilter() {

		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {

			@Override
			protected Ecn4Bootstrap createBootStrap() {
				return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
			}

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {

				final int numberStraddles = 1;
				final int numberTTs = 1;

				IEcn4Context context = inBootstrap.getContext();

				// Straddle keys start at 2000 and truck keys at 4000, so the two CHE kinds never
				// share a key; names come out as S001 and T001, which later calls use literally.
				createChes(numberStraddles, context, 2000L, "S%03d", CheKind.STRAD);
				createChes(numberTTs, context, 4000L, "T%03d", CheKind.TRUCK);

				prepareData(context);
				prepareCrane(context, POW_K31_NK);

				loginStraddles(numberStraddles, 1, context);
				loginTrucks(numberTTs, context);

				// The truck is dispatched first so the container job exists when the straddle
				// lists and self-dispatches it; reordering would leave the straddle nothing to
				// pick.
				dispatchJobToTT(context, "T001", Arrays.asList(_workInstructionKeyHolder1));

				assertDriveTTEmptyToRow(context, "T001", "5W", "1");

				jobListStraddle(context, "S001");

				// "TEST0000001" must be the container of the work instruction dispatched to T001
				// above.
				selfDispatchStraddle("S001", ContainerNaturalKey.get("TEST0000001"), context);

				assertStraddleDispatched("S001", context);

			}

			private void selfDispatchStraddle(String inCheId, ContainerNaturalKey inContainerNaturalKey, IEcn4Context inContext) throws SAXException, IOException, XpathException {
				// Action 'A' on FORM_JOB_LIST with a container EQID is the straddle choosing its
				// own job; the response must switch the form to FORM_DISPATCH.
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='" + inCheId + "' action='A'>" +
						"    <container EQID='" + inContainerNaturalKey.value() + "'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_DISPATCH']", inContext);
			}

			private void assertStraddleDispatched(@NotNull String inCheID, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
				// The broadcast check runs before the pings, so a missing FORM_DISPATCH push fails
				// here rather than being masked by a later poll.
				assertBroadcastMessageReceived(CheNaturalKey.get(inCheID), StateId.get("FORM_DISPATCH"), inContext);
				assertMessageRequestResponseXPath(getclientPingMessage(inCheID),
						"//displayMsg[contains(.,'No Error')]", inContext);
				assertMessageRequestResponseXPath(getclientPingMessage(inCheID),
						"//position[@type='to'][@PPOS='TTX01']", inContext);
			}
		};

		template.initAndExecute();
	}



	/**
	 * Uses a bootstrap without a form model. This test assumes the truck goes empty to origin.
	 */
	@Test(enabled = true)
	public void testTruckCustomMessageFilter() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {

			@Override
			protected Ecn4Bootstrap createBootStrap() {
				// This bootstrap has no form model, so this class's own assertDriveTTEmptyToRow is
				// used instead of the shared one, with different arguments and checks.
				return PeelWorkFlowTestUtil.getPeelTestBootstrapNoFormModel(this);
			}

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {

				final int numberTTs = 1;

				IEcn4Context context = inBootstrap.getContext();

				createChes(numberTTs, context, 4000L, "T%03d", CheKind.TRUCK);

				prepareData(context);
				prepareCrane(context, POW_K31_NK);

				loginTrucks(numberTTs, context);

				dispatchJobToTT(context, "T001", Arrays.asList(_workInstructionKeyHolder1));

                // Asks for PPOS "5W03" and lane "7", but the ping check below expects
                // from-position "TTX07" and the stored last position "Y:TTX07", so the lane value,
                // not the PPOS, decides the recorded row position.
                assertDriveTTEmptyToRow(context, "T001", "5W03", "7");
			}

			private void assertDriveTTEmptyToRow(IEcn4Context inContext, String inTTId, String inPpos, String inLane) throws SAXException, IOException, XpathException {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='" + inTTId + "' action='B'>" +
						"    <position PPOS='" + inPpos + "' lane='" + inLane + "'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

				assertMessageRequestResponseXPath(getclientPingMessage(inTTId),
						"//position[@type='from'][@PPOS='TTX07']", inContext);
				assertMessageRequestResponseXPath(getclientPingMessage(inTTId),
						"//displayMsg[contains(.,'No Error')]", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inTTId), inContext);
				TestCase.assertNotNull(che);
				CheECState cheECState = che.getCheECState();
				TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, cheECState.getJobStepStateEnum());
				// The "Y:" prefix comes back from the CHE's stored state, while the ping response
				// carries only "TTX07"; both checks must change together if the lane changes.
				TestCase.assertEquals("Y:TTX07", cheECState.getLastPosition());

			}
		};
		template.initAndExecute();
	}
}
