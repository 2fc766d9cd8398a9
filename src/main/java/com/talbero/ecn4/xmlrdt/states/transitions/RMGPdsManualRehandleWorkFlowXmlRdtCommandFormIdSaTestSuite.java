/*
 * Drives end-to-end XML RDT message flows for the CHE with natural key 720 and checks both the
 * response form and the domain state after each step. In some flows CHE 721 takes part as well,
 * and in others CHE 724 is made into a truck. Each test builds an anonymous CacheTemplate whose
 * execute method first seeds data through DomainModelTestUtil and WorkFlowTestUtil and then sends
 * XML strings in order: login, become available, then some mix of job list, dispatch, lift,
 * confirm, drop, cancel or complete. Each request is written for the form the previous response
 * left the CHE on, so steps cannot be reordered without changing the expected form ids. The static
 * natural keys and work instruction key holders are shared by all tests and tie the seeded moves
 * to the EQIDs and CHIDs written into the messages.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.cache.impl.QueuingDataSourceListener;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcEvent;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.EcEventDomainModelListener;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.ecn4.xmlrdt.impl.AbstractXmlRdtCommandFormIdTest;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * Unqualified helpers such as assertMessageRequestResponseXPath, sendRequest, assertContainerPlan,
 * assertContains and assertNotNull are inherited through AbstractXmlRdtCommandFormIdTest. Tests
 * are grouped into U-numbered sections, and each section keeps its own anonymous template with
 * private step methods. Helpers with the same name in different sections are therefore independent
 * copies, and editing one leaves the others unchanged.
 */
@SuppressWarnings({"unchecked", "ThrowableResultOfMethodCallIgnored"})
public class RMGPdsManualRehandleWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	// Natural key of the CHE that every seeding method moves into the UNASSIGNED pool. Its value
	// matches CHID='720' in the messages, so the seeded pool change and the XML flow refer to the
	// same machine.
	private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
    // The container key values are the EQID strings written into the XML, such as
    // EQID='TEST0000001'. Seeding places these containers and the XPath checks look for the same
    // EQIDs in responses, so renaming one means changing every message and XPath that names it.
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");
    // Key holder for the first seeded move. The value is computed in long arithmetic as -1L times
    // 1599022048, which is -1599022048. Most tests pass this holder to prepareMove for TEST0000001
    // and later fetch the work instruction through getKey() to check its move stage.
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 =
			WorkInstructionKeyHolder.get(-1L * 1599022048);
	// Key holder for the second work instruction, -203975136 after the multiplication. The
	// two-container setups seed it with TEST0000002. The job-list rehandle test fetches it by key
	// without a prepareMove call of its own and then overwrites its container key fields.
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 =
			WorkInstructionKeyHolder.get(-1L * 203975136);

	////////////////////////
	///// Section U00  /////
	////////////////////////

    /**
     * Drop Inventory -> JOB List -> Lift container -> confirm container -> Drop Bad inventory -> Go to JOB List
     */
    @Test
    public void testPDSRehandleBadInventoryFromJobList() {
        // This anonymous CacheTemplate on TestConfiguration.DEFAULT holds the whole scenario.
        // Execute seeds the state and then calls the private step methods in a fixed order. Those
        // step methods belong to this template alone.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Containers 2 and 3 are both placed in slot 331A04.A before the CHE logs in, so
                // the later lift at that slot has two candidates. This test seeds no move of its
                // own, and the job list it opens is expected to report totalCnt='0'.
                DomainModelTestUtil.updateContainerPosition(
                        CONTAINER_NATURAL_KEY_2, "331A04.A", context);
                // The inherited assertContainerPlan is called with false right after each
                // container is placed. The flow therefore starts only from containers that pass
                // that check; what the flag means is defined in the helper.
                assertContainerPlan(CONTAINER_NATURAL_KEY_2, false, context);

                DomainModelTestUtil.updateContainerPosition(
                        CONTAINER_NATURAL_KEY_3, "331A04.A", context);
                assertContainerPlan(CONTAINER_NATURAL_KEY_3, false, context);

                // prepareRMG is applied to CHE 720 after the containers are placed and before any
                // message is sent, because every request below addresses CHID='720'.
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

                // The call order follows the CHE's form progression. Login leaves it on
                // FORM_UNAVAILABLE, becoming available moves it to FORM_IDLE, and assertJobList
                // then sends a request that declares formId='FORM_IDLE'. Each later step likewise
                // expects the form produced by the step before it.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertPdsLiftContainer(context);
				assertConfirmContainer(context);
                assertDropContainerGotoJoblist(context);
            }

            // Opens the job list from the idle form and requires FORM_JOB_LIST in response. A type
            // 2609 request carrying only the CHID follows, and its joblist must report
            // totalCnt='0'. The CHE lookup at the end only confirms that the record still exists.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <joblist size='1'/>" +
                                "  </che>" +
                                "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "//joblist[@totalCnt='0']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

			// Lifts at 331A04.A, where both seeded containers sit, with SPOS='2' on the che
			// element. With two containers in that slot the expected response is
			// FORM_CONFIRM_CONTAINER. The 2609 follow-up must hold an option-list with count='2'
			// naming both TEST0000002 and TEST0000003.
			private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2635' MSID='8'>" +
								"  <che CHID='720' action='L' SPOS='2'>" +
								"    <position PPOS='331A04.A' JPOS='CTR' />" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

				inputMsg = "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				// The predicate tests che/option-list/@count relative to the root message element.
				// The option-list must therefore be a direct child of che, and che a direct child
				// of message, for this XPath to match.
				assertMessageRequestResponseXPath(inputMsg, "/message[che/option-list/@count='2']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000002']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000003']", inContext);

			}
			// Confirms TEST0000002 out of the two offered candidates, using the
			// FORM_CONFIRM_CONTAINER form id the lift left. The expected result is FORM_REHANDLE.
			// The 2609 response must then carry one work entry, and it must be for that container.
			private void assertConfirmContainer(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <container EQID='TEST0000002' JPOS='CTR'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000002']", inContext);

			}

			// Drops the lifted container at 331A03.A, a different slot from the one it was lifted
			// from. This flow entered through the job list, so FORM_JOB_LIST is the expected next
			// form; the idle-entry test below sends the same drop and expects FORM_IDLE.
			// Afterwards the container must report the new slot and the CHE's job step must be
			// IDLE again.
			private void assertDropContainerGotoJoblist(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2635' MSID='8'>" +
								"  <che CHID='720' action='D'>" +
								"    <position PPOS='331A03.A' JPOS='CTR' />" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				inputMsg = "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//joblist[@totalCnt='0']", inContext);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
				TestCase.assertNotNull(container);
				// getLocSlot is compared with the full slot string, including the .A suffix that
				// was sent in PPOS.
				TestCase.assertEquals("331A03.A", container.getLocSlot());

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// The job step is read through getCheECState on a fresh lookup of CHE 720, after
				// the drop response has been received.
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());


			}

        };

        // Starts the template. Every step method above works on the context that execute reads
        // from the bootstrap it is given.
        template.initAndExecute();
    }

	/**
	 * Drop Inventory -> Lift container -> confirm container -> Drop Bad inventory -> Go to Idle
	 */
	@Test
	public void testPDSRehandleBadInventoryFromIDLE() {
		// Same seeding, lift and confirm sequence as the job-list variant above, but the job list
		// is never opened, so the drop is expected to return the CHE to FORM_IDLE. The step
		// methods are copied inside this template rather than shared, so changing one copy leaves
		// the other untouched.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				DomainModelTestUtil.updateContainerPosition(
						CONTAINER_NATURAL_KEY_2, "331A04.A", context);
				assertContainerPlan(CONTAINER_NATURAL_KEY_2, false, context);

				DomainModelTestUtil.updateContainerPosition(
						CONTAINER_NATURAL_KEY_3, "331A04.A", context);
				assertContainerPlan(CONTAINER_NATURAL_KEY_3, false, context);

				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

				assertLogin(context);
				assertBecomeAvailable(context);
				// Lift comes straight after becoming available. The CHE is therefore on FORM_IDLE,
				// not FORM_JOB_LIST, when it sends the 2635 lift request.
				assertPdsLiftContainer(context);
				assertConfirmContainer(context);
				assertDropContainerGotoIDLE(context);
			}

			private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2635' MSID='8'>" +
								"  <che CHID='720' action='L' SPOS='2'>" +
								"    <position PPOS='331A04.A' JPOS='CTR' />" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

				inputMsg = "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[che/option-list/@count='2']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000002']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000003']", inContext);

			}

			private void assertConfirmContainer(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <container EQID='TEST0000002' JPOS='CTR'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);

				inputMsg = "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000002']", inContext);

			}

			// Unlike assertDropContainerGotoJoblist, no 2609 request follows the drop. What is
			// checked is the FORM_IDLE response, the container's new slot 331A03.A, and the CHE's
			// IDLE job step.
			private void assertDropContainerGotoIDLE(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2635' MSID='8'>" +
								"  <che CHID='720' action='D'>" +
								"    <position PPOS='331A03.A' JPOS='CTR' />" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
				TestCase.assertNotNull(container);
				TestCase.assertEquals("331A03.A", container.getLocSlot());

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}

		};

		template.initAndExecute();
	}

    // Class-level login step used by both U00 tests. It sends a type 2632 request on FORM_LOGIN
    // with AVAL='L', user 1234 and pool UNASSIGNED. Unlike the per-template doLogin copies, which
    // only call sendRequest, this one asserts that the response form is FORM_UNAVAILABLE.
    private void assertLogin(IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

        String outputMsg =
                "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
                        "  <che CHID='720' equipType='RMG' status='Unavail' locale='en_US' userID='1234'>" +
                        "    <pool name='UNASSIGNED'>" +
                        "      <list count='6' type='pow'>" +
                        "        <pow name='K32' mode='Manual'/>" +
                        "        <pow name='K33' mode='Manual'/>" +
                        "        <pow name='K34' mode='Manual'/>" +
                        "        <pow name='K35' mode='Manual'/>" +
                        "        <pow name='K36' mode='Manual'/>" +
                        "        <pow name='UNASSIGNED' mode='Manual'/>" +
                        "      </list>" +
                        "    </pool>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";

		// Only the formId attribute of the response root is matched here. The pool, pow list and
		// display message are not checked by this XPath.
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
	}

	// Second class-level step: the same message type 2632 with AVAL='A', declaring formId
	// FORM_UNAVAILABLE, must be answered with FORM_IDLE. In each U00 flow it is called right after
	// assertLogin, which matches the form id the login left.
	private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
		String inputMsg =
				"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";

		String outputMsg =
				"<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
						"  <che CHID='720' equipType='RMG' status='Working'  locale='en_US' userID='1234'>" +
						"    <pool name='UNASSIGNED'>" +
						"      <list count='6' type='pow'>" +
						"        <pow name='K32' mode='Manual'/>" +
						"        <pow name='K33' mode='Manual'/>" +
						"        <pow name='K34' mode='Manual'/>" +
						"        <pow name='K35' mode='Manual'/>" +
						"        <pow name='K36' mode='Manual'/>" +
						"        <pow name='UNASSIGNED' mode='Manual'/>" +
						"      </list>" +
						"    </pool>" +
						"    <displayMsg msgID='0'>No Error</displayMsg>" +
						"  </che>" +
						"</message>";
		// As in assertLogin, the check covers just the root formId of the response.
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
	}

	////////////////////////
	///// Section U01  /////
	////////////////////////

    /**
     * Inventory ->Drop -> Pick Warning -> View Jobs -> Inventory to Bad Location -> Check Position before/after and Jobs
     */
    public void testRmgJobListManualRehandleWorkFlow() {

        // Seeds a single move for TEST0000001 and prepares CHE 720. It then opens the job list for
        // that container and inventories the same container to another slot without dispatching
        // the seeded move.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Seeding runs before prepareRMG, so the pool and point-of-work changes from
                // doPrepareData are in place before the CHE is prepared and logs in.
                doPrepareData(context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
				doLogin(context);
				doBecomeAvailable(context);
				doJobList(context);
                assertInventoryChe720(context);
            }

			// Confirms the container is in its seeded from-slot, then sends a type 2630 message
			// with action='M' giving the new position 332A06.A with door, tier and JPOS. The CHE
			// was on the job list, and the expected response is FORM_JOB_LIST. The container is
			// then read again and must report 332A06.A, and the next 2609 response must carry the
			// exact display text naming the container and the slot.
			private void assertInventoryChe720(IEcn4Context inContext) throws Exception {
				Container containerBeforeInventory =
						DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(containerBeforeInventory);
				// 331A04.A is the from-slot that doPrepareData passes to prepareMove, so this
				// check confirms the seeded position before the inventory message is sent.
				TestCase.assertEquals("331A04.A", containerBeforeInventory.getContainerPosition().getLocSlot());
				String inputMsg =
						"<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='M'>" +
                                "    <container EQID='TEST0000001'>" +
                                "      <position PPOS='332A06.A' DOOR='Fwd' TKPS='2' JPOS='CTR'/>" +
                                "    </container> " +
                                "  </che>" +
                                "</message>";
				String XPathExpr = "/message[@formId='FORM_JOB_LIST']";
				assertMessageRequestResponseXPath(inputMsg, XPathExpr, inContext);

				Container containerAfterInventory =
						DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(containerAfterInventory);
				// Reads the slot through getContainerPosition().getLocSlot(), the same path as the
				// check before the message, so the before and after values come from the same
				// field.
				TestCase.assertEquals("332A06.A", containerAfterInventory.getContainerPosition().getLocSlot());

				inputMsg =
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>";
				// text() must equal the whole sentence. Any change to the wording, spacing or slot
				// format of the displayed message breaks this check.
				XPathExpr = "//displayMsg[text()='Container TEST0000001 is Inventoried to the location 332A06.A']";
				assertMessageRequestResponseXPath(inputMsg, XPathExpr, inContext);
			}

			// Logs CHE 720 in with sendRequest and does not inspect the response. The first
			// assertion after the login is therefore the FORM_IDLE check in doBecomeAvailable.
			private void doLogin(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
								"      <pool name='UNASSIGNED'/>" +
								"    </user>" +
								"  </che>" +
								"</message>";
				sendRequest(inputMsg, inContext);
			}

			// Sends AVAL='A' with formId FORM_UNAVAILABLE, the form that login is expected to
			// leave, and requires FORM_IDLE in response.
			private void doBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
			}

			// Opens the job list from FORM_IDLE, with fromEQID naming the seeded container and
			// size='1'. The response form must be FORM_JOB_LIST.
			private void doJobList(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2724' formId='FORM_IDLE' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <joblist fromEQID='TEST0000001' size='1'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
			}

			// Seeding pattern repeated, with small variations, in most templates. It fetches CHE
			// 720 and the UNASSIGNED pool, sets the CHE's POOL field to that pool's key, sets
			// DISPATCH_MODE on the UNASSIGNED point of work, and creates a CHE zone. It then seeds
			// a move for TEST0000001 from 331A04.A to 303A16.A and sets its prioritization to 'D'.
			// Each lookup is asserted non-null first, so a missing record fails at a clear
			// assertion instead of at a later dereference.
			private void doPrepareData(IEcn4Context inContext) {
				// Assign the POW to the che
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				// Get the pool
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);

				// move it to the unassigned pool which is set to MANUAL dispatch mode
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

				PointOfWork pointOfWork =
						DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				// DISPATCH_MODE is stored as a long, so the enum ordinal is cast to long.
				// Reordering the PowDispatchMode constants would change the stored value.
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long)PowDispatchMode.MANUAL.ordinal()), inContext);

				// createNewCheZone runs after the pool and point-of-work updates and before
				// prepareMove, the same order every seeding method in this class uses.
				DomainModelTestUtil.createNewCheZone(inContext);
				// The arguments are the container key, the from-slot, the key holder and the
				// to-slot. Later checks in these flows look for 331A04.A as the start position and
				// 303A16.A as the planned destination.
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
				// changing the prioritization to "D"
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
			}
		};

		template.initAndExecute();
    }

	////////////////////////
	///// Section U02  /////
	////////////////////////

	/**
	 * Inventory -> Pick Warning -> Inventory to Bad Location -> Check Position before/after
	 */
	public void testRmgFormIdleManualRehandleWorkFlow() {

		// Same seeding and inventory move as U01, except the CHE stays on FORM_IDLE instead of
		// opening the job list, so the inventory response is expected to be FORM_IDLE.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				doPrepareData(context);
				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
				doLogin(context);
				doBecomeAvailable(context);
				// The inventory step runs directly from the idle form. Unlike U01, it does not
				// check the container's slot before sending the message.
				assertInventoryChe720(context);
			}

			private void assertInventoryChe720(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2630' MSID='8'>" +
								"  <che CHID='720' action='M'>" +
								"    <container EQID='TEST0000001'>" +
								"      <position PPOS='332A06.A' DOOR='Fwd' TKPS='2' JPOS='CTR'/>" +
								"    </container> " +
								"  </che>" +
								"</message>";
				// FORM_IDLE is the form the CHE was on before the inventory, and the expected
				// response returns it to that form.
				String XPathExpr = "/message[@formId='FORM_IDLE']";
				assertMessageRequestResponseXPath(inputMsg, XPathExpr, inContext);

				Container container =
						DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(container);
				TestCase.assertEquals("332A06.A", container.getContainerPosition().getLocSlot());

				inputMsg =
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>";
				XPathExpr = "//displayMsg[text()='Container TEST0000001 is Inventoried to the location 332A06.A']";
				assertMessageRequestResponseXPath(inputMsg, XPathExpr, inContext);
			}

			private void doLogin(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
								"      <pool name='UNASSIGNED'/>" +
								"    </user>" +
								"  </che>" +
								"</message>";
				sendRequest(inputMsg, inContext);
			}

			private void doBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
			}

			private void doJobList(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2724' formId='FORM_IDLE' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <joblist fromEQID='TEST0000001' size='1'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
			}

			// Copy of the U01 seeding. The slots checked in this template's assertInventoryChe720
			// depend on the from-slot seeded here.
			private void doPrepareData(IEcn4Context inContext) {
				// Assign the POW to the che
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				// Get the pool
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);

				// move it to the unassigned pool which is set to MANUAL dispatch mode
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

				PointOfWork pointOfWork =
						DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long)PowDispatchMode.MANUAL.ordinal()), inContext);

				DomainModelTestUtil.createNewCheZone(inContext);
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
				// changing the prioritization to "D"
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
			}
		};

		template.initAndExecute();
	}

	////////////////////////
	///// Section U03  /////
	////////////////////////

    /**
     * Inventory ->Drop -> Pick Warning -> View Jobs -> Pick Same Job -> Cancel After Pick -> Should Not Get Cancel Not Possible
     */
    public void testRmgJobListManualRehandleWorkFlowPickSameJobAndCancelRehandle() {

        // RMGs 720 and 721 are both prepared and logged in, and each opens the job list for
        // TEST0000001. CHE 720 then dispatches that container, and both CHEs cancel. The cancels
        // must produce FORM_DISPATCH for 720 and FORM_JOB_LIST for 721.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                doPrepareData(context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                // CHE 721 is prepared after 720. doPrepareData changes the pool field only on
                // CHE_NATURAL_KEY, while 721's login message names the UNASSIGNED pool itself.
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("721"), context);
                doLogin(context);
                doBecomeAvailable(context);
                doJobList(context);
                doDispatchJob(context);
                assertCancelWithOutError(context);
            }

            // Unlike the other seeding methods, this one seeds two moves: TEST0000001 from
            // 331A04.A to 303A16.A, and TEST0000002 from 331A04.B to 303A14.A. No prioritization
            // value is set on either move.
            private void doPrepareData(IEcn4Context inContext) {
                // Assign the POW to the che
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                // Get the pool
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);

                // move it to the unassigned pool which is set to MANUAL dispatch mode
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork =
                        DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long)PowDispatchMode.MANUAL.ordinal()), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);

                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "331A04.B", WORK_INSTRUCTION_KEY_HOLDER_2, "303A14.A", inContext);

            }

            // Logs both CHEs in with separate 2632 requests that differ only in CHID. Neither
            // response is checked here.
            private void doLogin(IEcn4Context inContext) throws Exception {
                String inputMsg1 =
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                "      <pool name='UNASSIGNED'/>" +
                                "    </user>" +
                                "  </che>" +
                                "</message>";
                sendRequest(inputMsg1, inContext);

                String inputMsg2 =
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                "  <che CHID='721'>" +
                                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                "      <pool name='UNASSIGNED'/>" +
                                "    </user>" +
                                "  </che>" +
                                "</message>";
                sendRequest(inputMsg2, inContext);
            }

            // Each CHE must answer FORM_IDLE. The order, 720 then 721, matches the order of the
            // logins.
            private void doBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

                inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                "  <che CHID='721'>" +
                                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            // Both job lists are opened with the same fromEQID, so both CHEs have the list for
            // TEST0000001 open when 720 dispatches.
            private void doJobList(IEcn4Context inContext) throws Exception {
                String inputMsg1 =
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <joblist fromEQID='TEST0000001' size='1'/>" +
                                "  </che>" +
                                "</message>";

                assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_JOB_LIST']", inContext);

                String inputMsg2 =
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                                "  <che CHID='721'>" +
                                "    <joblist fromEQID='TEST0000001' size='1'/>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_JOB_LIST']", inContext);

            }

            // Dispatching TEST0000001 with action='A' is expected to put CHE 720 on
            // FORM_AUTO_REHANDLE rather than FORM_DISPATCH. The 2609 follow-up must show one work
            // entry for TEST0000002, the container seeded at 331A04.B, rather than the container
            // named in the dispatch.
            private void doDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg1 =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='A'>" +
                                "    <container EQID='TEST0000001'/>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

                inputMsg1 = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg1, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(inputMsg1, "//container[@EQID='TEST0000002']", inContext);

            }

            // Cancels with action='X' on each CHE in turn. CHE 720 sends formId FORM_AUTO_REHANDLE
            // and must land on FORM_DISPATCH. CHE 721 sends FORM_DISPATCH, although its last
            // checked form was FORM_JOB_LIST, and must land on FORM_JOB_LIST.
            private void assertCancelWithOutError(IEcn4Context inContext) throws Exception {
                String inputMsg1 =
                        "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                                "  <che CHID='720' action='X'/>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_DISPATCH']", inContext);

                String inputMsg2 =
                        "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                                "  <che CHID='721' action='X'/>" +
                                "</message>";
                // This second cancel runs only after 720's cancel has been answered, so 721
                // cancels while 720 is already on FORM_DISPATCH.
                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_JOB_LIST']", inContext);

            }


        };

        template.initAndExecute();
    }

	////////////////////////
	///// Section U04  /////
	////////////////////////

    @Test
    public void testRMGdeleteAndLoginOtherRMG() {

        // Logs 720 in, makes it available and opens its job list. It then deletes the CHE and its
        // EC state and logs in CHE 721. That final login must still return FORM_UNAVAILABLE and
        // display message id 0.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                doPrepareData(context);
                WorkFlowTestUtil.prepareRMG(CHE_720_NK, context);
                WorkFlowTestUtil.prepareRMG(CHE_721_NK, context);
                doLogin(CHE_720_NK, context);
                doBecomeAvailable(context);
                doJobList(context);
                // The bootstrap, not just the context, is passed in because the delete goes
                // through the bootstrap's data source listener.
                assertDelete720(inBootstrap);

                //Login to Che 721 Now
                doLogin(CHE_721_NK, context);
            }

            // Deletes the CHE's EC state first and then the CHE itself. Each is converted with
            // toXpsObject and passed to the bootstrap's QueuingDataSourceListener. After a
            // two-second pause, the natural-key lookup for 720 must return null.
            private void assertDelete720(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                Che rmg = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY,context);
                TestCase.assertNotNull(rmg);
                // The EC state is read from the CHE before anything is deleted, because deleting
                // the CHE first would leave no object to read it from.
                CheECState cheECState = rmg.getCheECState();
                QueuingDataSourceListener objectDataSourceListener = inBootstrap.getObjectDataSourceListener();
                DomainModelTestUtil.delete(DomainModelTestUtil.toXpsObject(cheECState, context), objectDataSourceListener, context);
                DomainModelTestUtil.delete(DomainModelTestUtil.toXpsObject(rmg, context), objectDataSourceListener, context);
                // The delete is checked after a fixed two-second sleep instead of by polling for
                // the CHE's absence.
                testSleep(2);
                Che rmgAfterDelete = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, context);
                TestCase.assertNull(rmgAfterDelete);
            }

            // Sleeps for the given number of seconds through TimeUnit. If the thread is
            // interrupted, the sleep ends early and the exception is caught here, so the caller
            // goes on to its check.
            protected void testSleep(int inSleepTimeInSeconds) {
                try {
                    TimeUnit.SECONDS.sleep(inSleepTimeInSeconds);
                } catch (InterruptedException exception) {
                    // don't care
                }
            }

            // Takes the key so the same step serves both CHEs. Its value() is inserted into the
            // CHID attribute of both the login request and the 2609 request.
            private void doLogin(CheNaturalKey inCheNaturalKey,IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                "  <che CHID='"+inCheNaturalKey.value()+"'>" +
                                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                "      <pool name='UNASSIGNED'/>" +
                                "    </user>" +
                                "  </che>" +
                                "</message>";

                String inputMsg2 =
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='"+inCheNaturalKey.value()+"'/>" +
                                "</message>";
                // The login response must be FORM_UNAVAILABLE, and a separate 2609 request for the
                // same CHID must carry displayMsg msgID='0'. For 721 this is the check that runs
                // after 720 has been deleted.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
                assertMessageRequestResponseXPath(inputMsg2, "//displayMsg[@msgID='0']", inContext);
            }

            private void doBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            private void doJobList(IEcn4Context inContext) throws Exception {
                String inputMsg1 =
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <joblist fromEQID='TEST0000001' size='1'/>" +
                                "  </che>" +
                                "</message>";

                assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_JOB_LIST']", inContext);

            }

            private void doPrepareData(IEcn4Context inContext) {
                // Assign the POW to the che
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                // Get the pool
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);

                // move it to the unassigned pool which is set to MANUAL dispatch mode
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork =
                        DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long)PowDispatchMode.MANUAL.ordinal()), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);

                //changing the prioritization to "D"
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1,'D' ,inContext);
            }
        };

        template.initAndExecute();
    }

    // Builds a FORM_TRUCK_UNAVAILABLE request for the given CHID with TRAL='Y', AVAL='A' and pool
    // UNASSIGNED, and sends it with sendRequest. The only check is that a Document came back;
    // neither the form nor any content of the response is asserted.
    private void becomeAvailableTruckEquipmentChassisAttached(@NotNull String inEqid, @NotNull IEcn4Context inContext) {
        String inputMsg =
                "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inEqid + "' TRAL='Y'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

	////////////////////////
	///// Section U05  /////
	////////////////////////

	/**
	 * Dispatch -> PDS Lift -> Drop onto truck 724 -> stays lifted with the job still planned
	 */
	public void testValidateTruckIsLoggedDropWorkFlow() {

		// Built on TestConfiguration.VALIDATE_TRUCK_LOGGED_IN instead of DEFAULT. CHE 724 is made
		// a truck but is never logged in during this flow. Dropping onto it is expected to answer
		// with display message id 590, with the RMG still lifted and the move still PLANNED.
		CacheTemplate template = new CacheTemplate(TestConfiguration.VALIDATE_TRUCK_LOGGED_IN) {
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				doPrepareData(context);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), context);
				TestCase.assertNotNull(che);
				// Sets _cheKind and _cheOperatingMode on CHE 724 by field name to the TRUCK
				// ordinals as long values, so both kind and mode say truck. These writes happen
				// before prepareRMG and before 720 logs in.
				Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
				Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

				doLogin(context);
				doBecomeAvailable(context);
				doDispatchJob(context);
				doPDSLiftContainer(context);
				doDrop(context);
			}

			private void doLogin(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
								"      <pool name='UNASSIGNED'/>" +
								"    </user>" +
								"  </che>" +
								"</message>";
				sendRequest(inputMsg, inContext);
			}

			private void doBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
			}

			// The lift is a type 2630 message with action='L' at the dispatched container's
			// from-slot and no SPOS. The expected response is FORM_DISPATCH_LIFTED directly, with
			// no confirm form, unlike the U00 lifts of containers that were not dispatched.
			private void doPDSLiftContainer(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2630' MSID='8'>" +
								"  <che CHID='720' action='L'>" +
								"    <position PPOS='331A04.A' JPOS='CTR'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
			}

			private void doPrepareData(IEcn4Context inContext) {
				// Assign the POW to the che
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				// Get the pool
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);

				// move it to the unassigned pool which is set to MANUAL dispatch mode
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

				PointOfWork pointOfWork =
						DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long)PowDispatchMode.MANUAL.ordinal()), inContext);

				DomainModelTestUtil.createNewCheZone(inContext);
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
				// changing the prioritization to "D"
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
			}

			// Dispatches TEST0000001 straight from FORM_IDLE without a job list; the request
			// carries no formId, and the response must be FORM_DISPATCH.
			private void doDispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2630' MSID='8'>" +
								"  <che CHID='720' action='A'>" +
								"    <container EQID='TEST0000001'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
			}

			// Drops with PPOS='NO_SLOT', TKPS='1' and CHID='724' on the position, which names the
			// truck as the target. The response must carry msgID 590. The 2609 follow-up must show
			// the CHE still on FORM_DISPATCH_LIFTED, and the work instruction's move stage must
			// still contain PLANNED.
			private void doDrop(IEcn4Context inContext) throws Exception {
				String inputMsg =
                        "<message type='2635' MSID='8'>" +
                                "  <che CHID='720' action='D'>" +
                                "    <position PPOS='NO_SLOT'  TKPS='1' CHID='724' JPOS='CTR' />" +
                                "  </che>" +
                                "</message>";
				assertMessageRequestResponseXPath(inputMsg, "//displayMsg[@msgID='590']", inContext);

				//check lifted form id

				inputMsg =
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);


				//check work instruction status

                WorkInstruction wi =
                        DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
				// The move stage comes from a fresh lookup of the work instruction by key after
				// the drop, compared by enum name through toString().
				assertContains(wi.getWorkExecution().getMoveStageEnum().toString(),WorkExecutionMoveStage.PLANNED.toString());
			}


		};

		template.initAndExecute();
	}

	////////////////////////
	///// Section U06  /////
	////////////////////////

	/**
	 * Dispatch -> Complete onto truck 724 -> stays dispatched with the job still planned
	 */
	public void testValidateTruckIsLoggedCompleteWorkFlow() {

		// Same setup as U05, but instead of lifting and dropping, the RMG sends a complete with
		// action='C' for TEST0000001 to NO_SLOT on CHE 724. The expected outcome matches U05:
		// message id 590, the CHE still on FORM_DISPATCH, and the move still PLANNED.
		CacheTemplate template = new CacheTemplate(TestConfiguration.VALIDATE_TRUCK_LOGGED_IN) {
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				doPrepareData(context);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), context);
				TestCase.assertNotNull(che);
				Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
				Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

				doLogin(context);
				doBecomeAvailable(context);
				doDispatchJob(context);
				doComplete(context);
			}

			private void doLogin(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
								"      <pool name='UNASSIGNED'/>" +
								"    </user>" +
								"  </che>" +
								"</message>";
				sendRequest(inputMsg, inContext);
			}

			private void doBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
			}

			private void doPrepareData(IEcn4Context inContext) {
				// Assign the POW to the che
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				// Get the pool
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);

				// move it to the unassigned pool which is set to MANUAL dispatch mode
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

				PointOfWork pointOfWork =
						DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long)PowDispatchMode.MANUAL.ordinal()), inContext);

				DomainModelTestUtil.createNewCheZone(inContext);
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
				// changing the prioritization to "D"
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
			}


			private void doDispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2630' MSID='8'>" +
								"  <che CHID='720' action='A'>" +
								"    <container EQID='TEST0000001'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
			}

			// Unlike the U05 drop, the position is nested in a container element naming
			// TEST0000001, and no lift comes before it. The CHE is therefore on FORM_DISPATCH, not
			// FORM_DISPATCH_LIFTED, when the complete is sent.
			private void doComplete(IEcn4Context inContext) throws Exception {
				String inputMsg =
                        "<message type='2635' MSID='8'>" +
                                "  <che CHID='720' action='C'>" +
                                "    <container EQID='TEST0000001'>" +
                                "      <position PPOS='NO_SLOT'  TKPS='1' CHID='724' JPOS='CTR' />" +
                                "    </container>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[@msgID='590']", inContext);

                //check dispatch form id
                inputMsg =
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>";
                // Checks that the CHE is on FORM_DISPATCH after the complete, so the dispatched
                // job is still the CHE's current form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);


                //check work instruction status
                WorkInstruction wi =
                        DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                assertContains(wi.getWorkExecution().getMoveStageEnum().toString(),WorkExecutionMoveStage.PLANNED.toString());
			}
		};

		template.initAndExecute();
	}

	////////////////////////
	///// Section U07  /////
	////////////////////////

	public void testReachStackerPdsInventoryWorkFlow() {

		// Set before the template is built. As a JVM-wide system property, the value stays in
		// effect for anything that runs later in the same JVM unless something clears it.
		System.setProperty("com.talbero.ecn4.STANDALONE", "false");
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepareData(context);
				// prepareReachStacker is used for CHE 720 here in place of prepareRMG. The seeding
				// in prepareData is the same as in the RMG tests.
				WorkFlowTestUtil.prepareReachStacker(CheNaturalKey.get("720"), context);
				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				assertDispatchJob(context);
				assertPdsLiftContainer(context);
				assertDropContainer(context);
			}

			// Checks only that the response form is FORM_UNAVAILABLE, as the class-level login
			// step does.
			private void assertLogin(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
								"      <pool name='UNASSIGNED'/>" +
								"    </user>" +
								"  </che>" +
								"</message>";

				String outputMsg =
						"<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
								"  <che CHID='720' equipType='RMG' status='Unavail' locale='en_US'>" +
								"    <pool name='UNASSIGNED'>" +
								"      <list count='6' type='pow'>" +
								"        <pow name='K32' mode='Manual'/>" +
								"        <pow name='K33' mode='Manual'/>" +
								"        <pow name='K34' mode='Manual'/>" +
								"        <pow name='K35' mode='Manual'/>" +
								"        <pow name='K36' mode='Manual'/>" +
								"        <pow name='UNASSIGNED' mode='Manual'/>" +
								"      </list>" +
								"    </pool>" +
								"    <displayMsg msgID='0'>No Error</displayMsg>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
								"  </che>" +
								"</message>";

				String outputMsg =
						"<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
								"  <che CHID='720' equipType='RMG' status='Working'  locale='en_US'>" +
								"    <pool name='UNASSIGNED'>" +
								"      <list count='6' type='pow'>" +
								"        <pow name='K32' mode='Manual'/>" +
								"        <pow name='K33' mode='Manual'/>" +
								"        <pow name='K34' mode='Manual'/>" +
								"        <pow name='K35' mode='Manual'/>" +
								"        <pow name='K36' mode='Manual'/>" +
								"        <pow name='UNASSIGNED' mode='Manual'/>" +
								"      </list>" +
								"    </pool>" +
								"    <displayMsg msgID='0'>No Error</displayMsg>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
			}

			// With one seeded move, the job list must report totalCnt='1'. The CHE's EC state must
			// be IDLE in job step and WORKING in status before anything is dispatched.
			private void assertJobList(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2724' formId='FORM_IDLE' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <joblist fromEQID='TEST0000001' size='1'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				inputMsg =
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//joblist[@totalCnt='1']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			// Dispatches from FORM_JOB_LIST. The 2609 response must carry one work entry for
			// TEST0000001 holding both the from-position 331A04.A and the to-position 303A16.A
			// seeded by prepareMove. The move stage must still be PLANNED right after dispatch.
			private void assertDispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
								"  <che CHID='720' action='A'>" +
								"    <container EQID='TEST0000001'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

				inputMsg =
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='303A16.A']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				WorkInstruction workInstruction =
						DomainObjectHandlerTestUtil.getDomainObjectByKey(
								WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
				// This is a Java assert statement, evaluated only when the JVM runs with
				// assertions enabled, unlike the TestCase checks around it.
				assert WorkExecutionMoveStage.PLANNED.equals(moveStage);

			}

			// This lift uses type 2635 with SPOS='2', like the U00 lifts, but with a job already
			// dispatched the expected response is FORM_DISPATCH_LIFTED. The work entry still shows
			// both positions, and the move stage must now be CARRY_UNDERWAY.
			private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2635' MSID='8'>" +
                                "  <che CHID='720' action='L' SPOS='2'>" +
                                "    <position PPOS='331A04.A' JPOS='CTR' />" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

				inputMsg =
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='303A16.A']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				WorkInstruction workInstruction =
						DomainObjectHandlerTestUtil.getDomainObjectByKey(
								WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
				assert WorkExecutionMoveStage.CARRY_UNDERWAY.equals(moveStage);

			}

			// Drops at 331A04.B instead of the planned destination 303A16.A. The expected result
			// is FORM_JOB_LIST, with the job still counted (totalCnt='1') and the move stage back
			// to PLANNED from CARRY_UNDERWAY.
			private void assertDropContainer(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2635' MSID='8'>" +
								"  <che CHID='720' action='D'>" +
								"    <position PPOS='331A04.B' JPOS='CTR' />" +
								"  </che>" +
								"</message>";

				// The container is looked up before the drop only to confirm it exists; its slot
				// is not compared in this step.
				Container container =
						DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(container);

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				inputMsg =
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//joblist[@totalCnt='1']", inContext);

				WorkInstruction workInstruction =
						DomainObjectHandlerTestUtil.getDomainObjectByKey(
								WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
				assert WorkExecutionMoveStage.PLANNED.equals(moveStage);
			}

			private void prepareData(IEcn4Context inContext) {
				// Assign the POW to the che
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				// Get the pool
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);

				// move it to the unassigned pool which is set to MANUAL dispatch mode
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

				PointOfWork pointOfWork =
						DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long)PowDispatchMode.MANUAL.ordinal()), inContext);

				DomainModelTestUtil.createNewCheZone(inContext);
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
				// changing the prioritization to "D"
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
			}
		};

		template.initAndExecute();
	}

	////////////////////////
	///// Section U08  /////
	////////////////////////

	public void testValidateUserMessageProgressUpdate() {

		// Repeats the U05 setup up to the lift and checks that no user message is pending for CHE
		// 724. It then drops at the planned destination 303A16.A and sends a progress update. The
		// final check expects the CHE on FORM_JOB_LIST.
		CacheTemplate template = new CacheTemplate(TestConfiguration.VALIDATE_TRUCK_LOGGED_IN) {
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				doPrepareData(context);
				// This che variable holds CHE 724, the truck. The getUserMessage lookup later
				// reuses it, so it is 724's natural key, not 720's, that is checked.
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), context);
				TestCase.assertNotNull(che);
				Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
				Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

				doLogin(context);
				doBecomeAvailable(context);
				doDispatchJob(context);
				doPDSLiftContainer(context);
				// no user message is pending for the truck after the lift
				XmlRdtError xmlRdtUserMessage = XmlRdtHelper.getUserMessage(che.getNaturalKey(), context);
				TestCase.assertNull(xmlRdtUserMessage);
				// The drop comes after the user-message check, so that check sees the state as it
				// was right after the lift.
				doDrop(context);
				doPositionUpdate(context);
			}

			private void doLogin(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
								"      <pool name='UNASSIGNED'/>" +
								"    </user>" +
								"  </che>" +
								"</message>";
				sendRequest(inputMsg, inContext);
			}

			private void doBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
			}

			private void doPrepareData(IEcn4Context inContext) {
				// Assign the POW to the che
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				// Get the pool
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);

				// move it to the unassigned pool which is set to MANUAL dispatch mode
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

				PointOfWork pointOfWork =
						DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long)PowDispatchMode.MANUAL.ordinal()), inContext);

				DomainModelTestUtil.createNewCheZone(inContext);
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
				// changing the prioritization to "D"
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
			}

			private void doPDSLiftContainer(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2630' MSID='8'>" +
								"  <che CHID='720' action='L'>" +
								"    <position PPOS='331A04.A' JPOS='CTR'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
			}

			private void doDispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2630' MSID='8'>" +
								"  <che CHID='720' action='A'>" +
								"    <container EQID='TEST0000001'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
			}

			// Drops at 303A16.A, the to-slot passed to prepareMove. SPOS is written as an escaped
			// double-quoted attribute, which XML accepts alongside the single-quoted ones. Unlike
			// the NO_SLOT drop in U05, this drop is expected to move the CHE to FORM_JOB_LIST.
			private void doDrop(IEcn4Context inContext) throws IOException, SAXException, XpathException {
				String inputMsg =
						"<message type='2635' MSID='8'>" +
                                "  <che CHID='720' action='D' SPOS=\"4\">" +
                                "    <position PPOS='303A16.A'  TKPS='1' JPOS='CTR' />" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
			}
			// Sends a type 2630 message with action='ProgressUpdate', SPOS='2' and a new position
			// 328B10.A. A displayMsg containing 'No Error' must come back. The 2609 request that
			// follows is written inline on one line and must return FORM_JOB_LIST.
			private void doPositionUpdate(IEcn4Context inContext) throws IOException, SAXException, XpathException {
				String positionUpdate =
						"<message type='2630' MSID='8'>" +
								"  <che CHID='720' action='ProgressUpdate' SPOS='2'>" +
								"    <position PPOS='328B10.A'/>" +
								"  </che>" +
								"</message>";
				//assert Progress update as no error
				assertMessageRequestResponseXPath(positionUpdate, "//displayMsg[contains(., 'No Error')]", inContext);
				//assert this is not AutoDispatched Job
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
						"/message[@formId='FORM_JOB_LIST']", inContext);
			}

		};

		template.initAndExecute();
	}

	////////////////////////
	///// Section U09  /////
	////////////////////////

	/**
	 * Cancel after PDS lift from the job list returns to the job list and leaves the job planned
	 */
	public void testStraddlePDSJobListCancelWorkFlow() {

		// Opens the job list, dispatches TEST0000001, lifts it and then cancels from
		// FORM_DISPATCH_LIFTED. The cancel must return the CHE to the job list, leave it with no
		// current work assignment, and keep the work instruction PLANNED.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				doPrepareData(context);
				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
				doLogin(context);
				doBecomeAvailable(context);

				doJobList(context);
				doDispatchJob(context);
				doPDSLiftContainer(context);

				// The cancel is the only step in this flow without a do prefix, and it holds every
				// assertion on the outcome.
				assertCancelAfterPDSLift(context);
			}

			private void doLogin(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
								"      <pool name='UNASSIGNED'/>" +
								"    </user>" +
								"  </che>" +
								"</message>";
				sendRequest(inputMsg, inContext);
			}

			private void doBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
			}

			private void doJobList(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2724' formId='FORM_IDLE' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <joblist fromEQID='TEST0000001' size='1'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
			}

			private void doDispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2630' MSID='8'>" +
								"  <che CHID='720' action='A'>" +
								"    <container EQID='TEST0000001'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
			}

			private void doPDSLiftContainer(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2630' MSID='8'>" +
								"  <che CHID='720' action='L'>" +
								"    <position PPOS='331A04.A' JPOS='CTR'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
			}

			private void doPrepareData(IEcn4Context inContext) {
				// Assign the POW to the che
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				// Get the pool
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);

				// move it to the unassigned pool which is set to MANUAL dispatch mode
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

				PointOfWork pointOfWork =
						DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long)PowDispatchMode.MANUAL.ordinal()), inContext);

				DomainModelTestUtil.createNewCheZone(inContext);
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
				// changing the prioritization to "D"
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
			}

			// The container is fetched first only to assert that it exists before the cancel. The
			// current work assignment is then looked up by CHE natural key once the cancel
			// response has arrived.
			private void assertCancelAfterPDSLift(IEcn4Context inContext) throws Exception {
				Container container =
						DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(container);

				String inputMsg =
						"<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
								"  <che CHID='720' action='X'/>" +
								"</message>";
				// The cancel's target form follows the entry point: this flow opened the job list,
				// so FORM_JOB_LIST is expected, while the idle-entry test below expects FORM_IDLE
				// for the same cancel.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				//WorkAssignment needs to be null here
				WorkAssignment workAssignment =
						DomainObjectHandlerTestUtil.getCurrentWorkAssignment(CheNaturalKey.get("720"), inContext);
				TestCase.assertNull(workAssignment);
				//work instruction status needs to be planned
				WorkInstruction wi =
						DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
				assertContains(wi.getWorkExecution().getMoveStageEnum().toString(),WorkExecutionMoveStage.PLANNED.toString());
			}
		};

		template.initAndExecute();
	}

	// Idle-entry twin of the job-list cancel test. Without opening the job list, the same cancel
	// after a lift is expected to return FORM_IDLE. The work instruction's stage is checked, but
	// the work assignment is not.
	public void testStraddlePDSIdleCancelWorkFlow() {

		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				doPrepareData(context);
				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
				doLogin(context);
				doBecomeAvailable(context);

				doDispatchJob(context);
				doPDSLiftContainer(context);

				assertCancelAfterPDSLift(context);
			}

			private void doLogin(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
								"      <pool name='UNASSIGNED'/>" +
								"    </user>" +
								"  </che>" +
								"</message>";
				sendRequest(inputMsg, inContext);
			}

			private void doBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
			}

			private void doJobList(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2724' formId='FORM_IDLE' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <joblist fromEQID='TEST0000001' size='1'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
			}


			private void doPDSLiftContainer(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2630' MSID='8'>" +
								"  <che CHID='720' action='L'>" +
								"    <position PPOS='331A04.A' JPOS='CTR'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
			}

			private void doPrepareData(IEcn4Context inContext) {
				// Assign the POW to the che
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				// Get the pool
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);

				// move it to the unassigned pool which is set to MANUAL dispatch mode
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

				PointOfWork pointOfWork =
						DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long)PowDispatchMode.MANUAL.ordinal()), inContext);

				DomainModelTestUtil.createNewCheZone(inContext);
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
				// changing the prioritization to "D"
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
			}

			private void doDispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2630' MSID='8'>" +
								"  <che CHID='720' action='A'>" +
								"    <container EQID='TEST0000001'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
			}
			private void assertCancelAfterPDSLift(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
								"  <che CHID='720' action='X'/>" +
								"</message>";
				// After the CHE returns to idle, the work instruction is fetched by key and its
				// stage must still contain PLANNED, so the lift did not leave it in a carry stage.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
				//work instruction status needs to be planned
				WorkInstruction wi =
						DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
				assertContains(wi.getWorkExecution().getMoveStageEnum().toString(),WorkExecutionMoveStage.PLANNED.toString());
			}
		};

		template.initAndExecute();
	}

	////////////////////////
	///// Section U10  /////
	////////////////////////

    /**
	 * Not Rehandle Suspended work instruction From JOB_LIST for RMG
	 */
	@Test
	public void testRMGPdsNoTierRehandleSuspendedWIFromJobListWorkFlow() {
		// Before the CHE logs in, the seeded move for TEST0000001 has its SUSPEND_STATE set to
		// 'B'. A second move for TEST0000002 and a shared PDS_TRT parameter value of "0" are also
		// seeded. The job list must then show no jobs, and a PDS lift of TEST0000001 must go
		// through a container confirm without any dispatch before the drop.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepareData(context);

                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

				WorkInstruction workInstruction =
						DomainObjectHandlerTestUtil.getDomainObjectByKey(
								WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), context);
				TestCase.assertNotNull(workInstruction);
				// The update runs after prepareRMG and before login, so the suspend state is
				// already set when the CHE first asks for its job list. The char literal is
				// autoboxed to a Character as the map value.
				DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.SUSPEND_STATE, 'B'), context);


				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				assertPDSLiftContainerWithoutBeingDispatched(context);
				assertDropContainer(context);
			}

			private void assertLogin(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
								"      <pool name='UNASSIGNED'/>" +
								"    </user>" +
								"  </che>" +
								"</message>";

				String outputMsg =
						"<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
								"  <che CHID='720' equipType='RMG' status='Unavail' locale='en_US' userID='1234'>" +
								"    <pool name='UNASSIGNED'>" +
								"      <list count='6' type='pow'>" +
								"        <pow name='K32' mode='Manual'/>" +
								"        <pow name='K33' mode='Manual'/>" +
								"        <pow name='K34' mode='Manual'/>" +
								"        <pow name='K35' mode='Manual'/>" +
								"        <pow name='K36' mode='Manual'/>" +
								"        <pow name='UNASSIGNED' mode='Manual'/>" +
								"      </list>" +
								"    </pool>" +
								"    <displayMsg msgID='0'>No Error</displayMsg>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
								"  </che>" +
								"</message>";

				String outputMsg =
						"<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
								"  <che CHID='720' equipType='RMG' status='Working'  locale='en_US' userID='1234'>" +
								"    <pool name='UNASSIGNED'>" +
								"      <list count='6' type='pow'>" +
								"        <pow name='K32' mode='Manual'/>" +
								"        <pow name='K33' mode='Manual'/>" +
								"        <pow name='K34' mode='Manual'/>" +
								"        <pow name='K35' mode='Manual'/>" +
								"        <pow name='K36' mode='Manual'/>" +
								"        <pow name='UNASSIGNED' mode='Manual'/>" +
								"      </list>" +
								"    </pool>" +
								"    <displayMsg msgID='0'>No Error</displayMsg>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
			}

			private void assertJobList(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2724' formId='FORM_IDLE' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <joblist fromEQID='TEST0000001' size='1'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                inputMsg =
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>";

                // The job list must count zero jobs, even though two moves were seeded.
                assertMessageRequestResponseXPath(inputMsg, "//joblist[@totalCnt='0']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			// With nothing dispatched, the lift at TEST0000001's slot produces
			// FORM_CONFIRM_CONTAINER. Confirming TEST0000001 then leads to FORM_DISPATCH_LIFTED,
			// where the U00 confirm of an unplanned container gave FORM_REHANDLE. The 2609
			// response then lists one work entry for that container at 331A04.A.
			private void assertPDSLiftContainerWithoutBeingDispatched(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2635' MSID='8'>" +
								"  <che CHID='720' action='L' SPOS='2'>" +
								"    <position PPOS='331A04.A' JPOS='CTR' />" +
								"  </che>" +
								"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

				//confirm
				inputMsg =
						"<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <container EQID='TEST0000001' JPOS='CTR' />" +
                                "  </che>" +
                                "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);


                inputMsg =
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);

			}

			// Drops at '303A12', written without a tier suffix. The expected results are
			// FORM_JOB_LIST, an empty job list and the CHE back to IDLE. The container reference
			// fetched before the drop must read 331A04.A at that point and 303A12.A afterwards, so
			// the same object is expected to show the new slot.
			private void assertDropContainer(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2635' MSID='8'>" +
								"  <che CHID='720' action='D'>" +
								"    <position PPOS='303A12' JPOS='CTR' />" +
								"  </che>" +
								"</message>";

				Container container =
						DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(container);
				TestCase.assertEquals("331A04.A", container.getLocSlot());

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				inputMsg =
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//joblist[@totalCnt='0']", inContext);

				TestCase.assertEquals("303A12.A", container.getLocSlot());

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}

			// Seeds TEST0000002 first, with from-slot and to-slot both 303A16.A, and then
			// TEST0000001 from 331A04.A to 303A16.B, each with prioritization 'D'. It finishes by
			// setting the shared ECPRM1 parameter for PDS_TRT to "0", so that value is in place
			// before the flow starts.
			private void prepareData(IEcn4Context inContext) {
				// Assign the POW to the che
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				// Get the pool
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);

				// move it to the unassigned pool which is set to MANUAL dispatch mode
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

				PointOfWork pointOfWork =
						DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

				DomainModelTestUtil.createNewCheZone(inContext);
				// Both work instructions are created before either prioritization is set, each
				// immediately after its own prepareMove call.
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "303A16.A", WORK_INSTRUCTION_KEY_HOLDER_2, "303A16.A", inContext);
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_2, 'D', inContext);
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.B", inContext);
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
                DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.PDS_TRT.getLiteral(), "0");
            }
		};

		template.initAndExecute();
	}

	////////////////////////
	///// Section U12  /////
	////////////////////////

	/**
	 * Rehandle From JOB_LIST for RMG
	 */
	@Test
	public void testRMGPdsRehandleNoWIJobListWorkFlow() {
		// Tests a rehandle in the middle of a dispatched job. TEST0000001 is dispatched, the RMG
		// lifts TEST0000002 from 331A02.A instead, drops it at 303A12.A, and is expected to return
		// to the original dispatch with job step LADEN_TO_ROW. An EcEventDomainModelListener
		// records the events raised during the flow, and exactly five must arrive in a fixed
		// order.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepareData(context);

				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
				// The listener is created with null as its first argument and attached before
				// login, so the login is the first recorded entry. It is detached after the wait,
				// so nothing later is added before the events are read.
				EcEventDomainModelListener listener = WorkFlowTestUtil.createEcEventDomainModelListener(null, context);
				listener.attach();
				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				assertDispatchJob(context);
				assertLiftOtherContainer(context);
				assertDropContainer(context);
				// waitForEvent receives the anonymous IEventCheck and the values 100L and 1000L,
				// and returns whether the check became true. The check reads listener, which Java
				// allows because that local variable is never reassigned.
				boolean eventsSet = Ecn4Util.waitForEvent(new IEventCheck() {
					@Override
					public boolean eventOccured() {
						ArrayList<EcEvent> events = listener.getEcEvents();
						// The size test is an equality. If a sixth event were recorded, the check
						// would return false, so the wait rejects extra events as well as missing
						// ones.
						return events.size() == 5;

					}
				}, 100L, 1000L);
				// The label EcEventsSize names this assertion in the failure report when
				// waitForEvent returns false.
				TestCase.assertTrue("EcEventsSize", eventsSet);
				listener.detach();
				ArrayList<EcEvent> events = listener.getEcEvents();
				// Indexes 0 to 4 are read in the order the listener recorded them. The type
				// descriptions must therefore appear as LGON, AVAL, DSPT, MNRH and DROP in exactly
				// that order, and inserting a new step into the flow shifts these indexes.
				EcEvent event1 = events.get(0);
				TestCase.assertEquals("LGON", event1.getTypeDescription());
				EcEvent event2 = events.get(1);
				TestCase.assertEquals("AVAL", event2.getTypeDescription());
				EcEvent event3 = events.get(2);
				TestCase.assertEquals("DSPT", event3.getTypeDescription());
				EcEvent event4 = events.get(3);
				TestCase.assertEquals("MNRH", event4.getTypeDescription());
				EcEvent event5 = events.get(4);
				TestCase.assertEquals("DROP", event5.getTypeDescription());
			}

			private void assertLogin(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
								"      <pool name='UNASSIGNED'/>" +
								"    </user>" +
								"  </che>" +
								"</message>";

				String outputMsg =
						"<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
								"  <che CHID='720' equipType='RMG' status='Unavail' locale='en_US' userID='1234'>" +
								"    <pool name='UNASSIGNED'>" +
								"      <list count='6' type='pow'>" +
								"        <pow name='K32' mode='Manual'/>" +
								"        <pow name='K33' mode='Manual'/>" +
								"        <pow name='K34' mode='Manual'/>" +
								"        <pow name='K35' mode='Manual'/>" +
								"        <pow name='K36' mode='Manual'/>" +
								"        <pow name='UNASSIGNED' mode='Manual'/>" +
								"      </list>" +
								"    </pool>" +
								"    <displayMsg msgID='0'>No Error</displayMsg>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
								"  </che>" +
								"</message>";

				String outputMsg =
						"<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
								"  <che CHID='720' equipType='RMG' status='Working'  locale='en_US' userID='1234'>" +
								"    <pool name='UNASSIGNED'>" +
								"      <list count='6' type='pow'>" +
								"        <pow name='K32' mode='Manual'/>" +
								"        <pow name='K33' mode='Manual'/>" +
								"        <pow name='K34' mode='Manual'/>" +
								"        <pow name='K35' mode='Manual'/>" +
								"        <pow name='K36' mode='Manual'/>" +
								"        <pow name='UNASSIGNED' mode='Manual'/>" +
								"      </list>" +
								"    </pool>" +
								"    <displayMsg msgID='0'>No Error</displayMsg>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
			}

			private void assertJobList(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2724' formId='FORM_IDLE' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <joblist fromEQID='TEST0000001' size='1'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                inputMsg =
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>";

                assertMessageRequestResponseXPath(inputMsg, "//joblist[@totalCnt='1']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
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
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                inputMsg =
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='303A16.A']", inContext);

            }

			// Lifts at 331A02.A, where prepareData placed TEST0000002, while TEST0000001 is
			// dispatched. The expected response is FORM_REHANDLE, with one work entry for
			// TEST0000002 at 331A02.A.
			private void assertLiftOtherContainer(IEcn4Context inContext) throws Exception {
				// lift a container other than the dispatched one
				String inputMsg =
						"<message type='2635' MSID='8'>" +
								"  <che CHID='720' action='L' SPOS='2'>" +
								"    <position PPOS='331A02.A' JPOS='CTR' />" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);
                inputMsg =
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A02.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            // The same container reference is compared before and after the drop, reading 331A02.A
            // first and 303A12.A afterwards. The response form must be FORM_DISPATCH, and the 2609
            // response must again describe TEST0000001 from 331A04.A to 303A16.A.
            private void assertDropContainer(IEcn4Context inContext) throws Exception {
				// drop the rehandled container, then the dispatched job is shown again
				String inputMsg =
						"<message type='2635' MSID='8'>" +
								"  <che CHID='720' action='D'>" +
								"    <position PPOS='303A12.A' JPOS='CTR' />" +
								"  </che>" +
								"</message>";

				Container container =
						DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
				TestCase.assertNotNull(container);
                TestCase.assertEquals("331A02.A", container.getLocSlot());

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

				inputMsg =
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>";
                assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='303A16.A']", inContext);

                TestCase.assertEquals("303A12.A", container.getLocSlot());

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// LADEN_TO_ROW, not IDLE, is expected here. After the rehandle drop the CHE is
				// back on its dispatched job, in contrast to the IDLE state at the end of the
				// other drop flows.
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // After the usual seeding of TEST0000001, TEST0000002's container position is moved to
            // 331A02.A through LOC_SLOT. The second work instruction is then looked up by key and
            // has its CONTAINER_GKEY and CONTAINER_PKEY both set to 0L.
            private void prepareData(IEcn4Context inContext) {
                // Assign the POW to the che
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                // Get the pool
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);

				// move it to the unassigned pool which is set to MANUAL dispatch mode
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

				PointOfWork pointOfWork =
						DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
				TestCase.assertNotNull(container);

				// The update targets container.getContainerPosition() rather than the container
				// itself. It sets the slot to 331A02.A before the flow starts, which is where the
				// lift later expects to find TEST0000002.
				Map<MetafieldId,Object> mapC= new HashMap<>();
				mapC.put(ContainerPositionBizMetafield.LOC_SLOT,"331A02.A");
				DomainModelTestUtil.update(container.getContainerPosition(), mapC, inContext);
				WorkInstruction workInstruction =
						DomainObjectHandlerTestUtil.getDomainObjectByKey(
								WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(),inContext);
				TestCase.assertNotNull(workInstruction);

				// Both key fields go into one map, so the work instruction is updated in a single
				// call.
				Map<MetafieldId,Object> map= new HashMap<>();
				map.put(WorkInstructionBizMetafield.CONTAINER_GKEY,0L);
				map.put(WorkInstructionBizMetafield.CONTAINER_PKEY,0L);
				DomainModelTestUtil.update(workInstruction, map, inContext);
            }
        };

        template.initAndExecute();
    }

	////////////////////////
	///// Section U14  /////
	////////////////////////

	/**
	 * Rehandle Suspended work instruction From JOB_LIST for RMG
	 */
	@Test
	public void testRMGPdsRehandleSuspendedWIFromJobListWorkFlow() {
		// Like U10, but only TEST0000001 is seeded and no PDS_TRT parameter is set. With
		// SUSPEND_STATE 'B', the job list is expected to be empty. The lift at 331A04.A goes
		// through a container confirm to FORM_DISPATCH_LIFTED, and the drop at 303A12.A returns
		// the CHE to an empty job list in IDLE.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepareData(context);
				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

				WorkInstruction workInstruction =
						DomainObjectHandlerTestUtil.getDomainObjectByKey(
								WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), context);
				TestCase.assertNotNull(workInstruction);
				// As in U10, the suspend state is written after prepareRMG and before login.
				DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.SUSPEND_STATE, 'B'), context);


				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				assertPDSLiftContainerWithoutBeingDispatched(context);
				assertDropContainer(context);
			}

			private void assertLogin(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
								"      <pool name='UNASSIGNED'/>" +
								"    </user>" +
								"  </che>" +
								"</message>";

				String outputMsg =
						"<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
								"  <che CHID='720' equipType='RMG' status='Unavail' locale='en_US' userID='1234'>" +
								"    <pool name='UNASSIGNED'>" +
								"      <list count='6' type='pow'>" +
								"        <pow name='K32' mode='Manual'/>" +
								"        <pow name='K33' mode='Manual'/>" +
								"        <pow name='K34' mode='Manual'/>" +
								"        <pow name='K35' mode='Manual'/>" +
								"        <pow name='K36' mode='Manual'/>" +
								"        <pow name='UNASSIGNED' mode='Manual'/>" +
								"      </list>" +
								"    </pool>" +
								"    <displayMsg msgID='0'>No Error</displayMsg>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
								"  </che>" +
								"</message>";

				String outputMsg =
						"<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
								"  <che CHID='720' equipType='RMG' status='Working'  locale='en_US' userID='1234'>" +
								"    <pool name='UNASSIGNED'>" +
								"      <list count='6' type='pow'>" +
								"        <pow name='K32' mode='Manual'/>" +
								"        <pow name='K33' mode='Manual'/>" +
								"        <pow name='K34' mode='Manual'/>" +
								"        <pow name='K35' mode='Manual'/>" +
								"        <pow name='K36' mode='Manual'/>" +
								"        <pow name='UNASSIGNED' mode='Manual'/>" +
								"      </list>" +
								"    </pool>" +
								"    <displayMsg msgID='0'>No Error</displayMsg>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
			}

			private void assertJobList(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2724' formId='FORM_IDLE' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <joblist fromEQID='TEST0000001' size='1'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				inputMsg =
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>";
				// The job list must be empty even though one move is seeded.
				assertMessageRequestResponseXPath(inputMsg, "//joblist[@totalCnt='0']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			// Lift, confirm and 2609 check, the same sequence as the U10 copy. The confirm is
			// expected to reach FORM_DISPATCH_LIFTED with one work entry for TEST0000001 at
			// 331A04.A.
			private void assertPDSLiftContainerWithoutBeingDispatched(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2635' MSID='8'>" +
								"  <che CHID='720' action='L' SPOS='2'>" +
								"    <position PPOS='331A04.A' JPOS='CTR' />" +
								"  </che>" +
								"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

				//confirm
				inputMsg =
						"<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <container EQID='TEST0000001' JPOS='CTR' />" +
								"  </che>" +
								"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

				//check the lifted work
				inputMsg =
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);

			}

			// Unlike the U10 drop, this one names the full slot 303A12.A. The checks are the same:
			// FORM_JOB_LIST, an empty job list, an IDLE job step, and a container reference that
			// moves from 331A04.A to 303A12.A.
			private void assertDropContainer(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2635' MSID='8'>" +
								"  <che CHID='720' action='D'>" +
								"    <position PPOS='303A12.A' JPOS='CTR' />" +
								"  </che>" +
								"</message>";

				Container container =
						DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(container);
				TestCase.assertEquals("331A04.A", container.getLocSlot());

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				inputMsg =
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//joblist[@totalCnt='0']", inContext);

				TestCase.assertEquals("303A12.A", container.getLocSlot());

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}

			// Seeds only the TEST0000001 move with prioritization 'D'. There is no second move and
			// no shared parameter, which is what separates this test's setup from U10's.
			private void prepareData(IEcn4Context inContext) {
				// Assign the POW to the che
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				// Get the pool
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);

				// move it to the unassigned pool which is set to MANUAL dispatch mode
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

				PointOfWork pointOfWork =
						DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

				DomainModelTestUtil.createNewCheZone(inContext);
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);

			}
		};

		template.initAndExecute();
	}


}
