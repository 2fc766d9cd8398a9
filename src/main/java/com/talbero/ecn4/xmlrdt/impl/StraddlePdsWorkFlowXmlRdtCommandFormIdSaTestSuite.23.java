package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * TestNG suite driving a straddle carrier through PDS lift flows by sending XMLRDT messages and
 * checking, by XPath, which form the reply lands on. Each test builds its own data inside a
 * CacheTemplate run.
 */
@Test(groups = "xmlrdt")
public class StraddlePdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private final CheNaturalKey _cheNaturalKey = CheNaturalKey.get("720");
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
	private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
	private final ContainerNaturalKey _containerNaturalKey5 = ContainerNaturalKey.get("TEST0000005");
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

	// Straddle Carrier PDS XMLRDT Workflow

	@Test
	public void testStraddlePDSIdleUnexpectedLiftArgo40140() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap bootstrap) throws Exception {
				IEcn4Context context = bootstrap.getContext();
				// The container is created only when absent, so a rerun against the same store
				// does not add a second TEST0000005.
				if (DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey5, context) == null) {
					// Slot 339A04.A matches the PPOS of the unplanned lift in case 2, so that lift
					// finds TEST0000005 there; 9994 is used both as the position key and as the
					// container key.
					createContainerIfNotInDatabase(context, _containerNaturalKey5, "339A04.A", 9994);
				}
				// Order matters: the pool, dispatch mode and job must exist before login picks the
				// UNASSIGNED pool and before becoming available ends on FORM_IDLE.
				prepareData(context);
				login(context);
				becomeAvailable(context);
				// unexpected pick container Straddle RDT
				unResolvedContainerLiftFromIdle(context);

				// Case 1 - Confirm Planned Container, complete job as LADEN_TO_DEST, LADEN_AT_DEST via Straddle RDT
				confirmPlannedContainer(context);
				// The laden-to-dest and laden-at-dest steps both use slot 321B04.A.
				completePlannedJobLadenToDest(context);
				completePlannedJobLadenAtDest(context);

				// Case 2 - Unexpected Lift after Completing Job via Straddle RDT (unplanned pick/manual rehandle)
				unResolvedContainerLiftUnPlanned(context);
				// The rehandle is confirmed, cancelled back to FORM_CONFIRM_CONTAINER and then
				// confirmed again, so cancelling is shown to return to a state from which the same
				// container can still be confirmed.
				confirmUnPlannedContainer(context);
				cancelManualRehandle(context);
				// The second confirm must again answer FORM_REHANDLE, or completeRehandle below
				// would be sent from the wrong form.
				confirmUnPlannedContainer(context);
				completeRehandle(context);

				// Case 3 - Create Job List, Unexpected Lift in Job List form, Cancel JobList, Complete Planned job via Job List Form
				assertJobList(context);
				// Case 3 repeats the cancel-and-reconfirm pattern from inside the job list; the
				// job list must be built first so the lift carries formId FORM_JOB_LIST.
				unResolvedJobListContainerLift(context);
				assertJobListConfirmContainerContainer(context);
				cancelJoblist(context);
				assertJobListConfirmContainerContainer(context);
				completeJobListPlannedJob(context);

			}

			// Action X from FORM_REHANDLE returns to FORM_CONFIRM_CONTAINER; the message is the
			// same one sent by cancelManualRehandle.
			private void cancelJoblist(IEcn4Context context) throws Exception {
				String inMsg = "<message type='2630' formId='FORM_REHANDLE' MSID='8'>" +
						"  <che CHID='701' action='X' >" +
						"  </che>" +
						"</message>";
				String xpath = "/message[@formId='FORM_CONFIRM_CONTAINER']";
				assertMessageRequestResponseXPath(inMsg, xpath, context);
			}

			// Action D with SPOS 2 from FORM_REHANDLE is expected to go back to FORM_JOB_LIST, not
			// FORM_IDLE as completeRehandle does outside a job list.
			private void completeJobListPlannedJob(IEcn4Context context) throws Exception {
				String inMsg = "<message type='2630' formId='FORM_REHANDLE' MSID='8'>" +
						"  <che CHID='701' action='D' SPOS='2'>" +
						"    <position PPOS='303A03.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				String xpath = "/message[@formId='FORM_JOB_LIST']";
				assertMessageRequestResponseXPath(inMsg, xpath, context);
			}

			private void login(IEcn4Context context) throws Exception {
				String inMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='701'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				// Only a non-null reply is checked here; the form reached after login is not
				// asserted.
				Document outMsg = sendRequest(inMsg, context);
				TestCase.assertNotNull(outMsg);
			}

			private void becomeAvailable(IEcn4Context context) throws Exception {
				String inMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='701'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				// The reply to the availability change is not checked; the following 2609 request
				// must answer FORM_IDLE.
				sendRequest(inMsg, context);
				String xpath = "/message[@formId='FORM_IDLE']";
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
						+ "  <che CHID='701'/>"
						+ "</message>", xpath, context);
			}

			// PPOS 2 is sent as it stands; the only expectation is that an unresolved lift from
			// FORM_IDLE asks for container confirmation.
			private void unResolvedContainerLiftFromIdle(IEcn4Context context) throws Exception {
				String inMsg = "<message type='2630' MSID='8' formId='FORM_IDLE'>" +
						"  <che CHID='701' action='L' >" +
						"    <position PPOS='2' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				String xpath = "/message[@formId='FORM_CONFIRM_CONTAINER']";
				assertMessageRequestResponseXPath(inMsg, xpath, context);
			}

            // No formId is sent, so this lift is taken from whatever form the CHE is on after the
            // job completes.
            private void unResolvedContainerLiftUnPlanned(IEcn4Context context) throws Exception {
                String inMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='701' action='L' >" +
                        "    <position PPOS='339A04.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                String xpath = "/message[@formId='FORM_CONFIRM_CONTAINER']";
                assertMessageRequestResponseXPath(inMsg, xpath, context);
            }

			private void unResolvedJobListContainerLift(IEcn4Context context) throws Exception {
				String inMsg = "<message type='2630' MSID='8' formId='FORM_JOB_LIST'>" +
						"  <che CHID='701' action='L' >" +
						"    <position PPOS='2' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				String xpath = "/message[@formId='FORM_CONFIRM_CONTAINER']";
				assertMessageRequestResponseXPath(inMsg, xpath, context);
			}

			// TEST0000001 carries the prepared move, so confirming it leads to FORM_LADEN_TO_DEST
			// instead of a rehandle.
			private void confirmPlannedContainer(IEcn4Context context) throws Exception {
				String inMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
						"  <che CHID='701'>" +
						"    <container EQID='TEST0000001' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				String xpath = "/message[@formId='FORM_LADEN_TO_DEST']";
				assertMessageRequestResponseXPath(inMsg, xpath, context);
			}

			// TEST0000005 has no prepared move, so confirming it yields FORM_REHANDLE.
			private void confirmUnPlannedContainer(IEcn4Context context) throws Exception {
				String inMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
						"  <che CHID='701'>" +
						"    <container EQID='TEST0000005' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				String xpath = "/message[@formId='FORM_REHANDLE']";
				assertMessageRequestResponseXPath(inMsg, xpath, context);
			}

			private void cancelManualRehandle(IEcn4Context context) throws Exception {
				String inMsg = "<message type='2630' formId='FORM_REHANDLE' MSID='8'>" +
						"  <che CHID='701' action='X' >" +
						"  </che>" +
						"</message>";
				String xpath = "/message[@formId='FORM_CONFIRM_CONTAINER']";
				assertMessageRequestResponseXPath(inMsg, xpath, context);
			}

			private void completePlannedJobLadenToDest(IEcn4Context context) throws Exception {
				String inMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='701' action='B'>" +
						"    <position PPOS='321B04.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				String xpath = "/message[@formId='FORM_LADEN_AT_DEST']";
				assertMessageRequestResponseXPath(inMsg, xpath, context);
			}

			private void completePlannedJobLadenAtDest(IEcn4Context context) throws Exception {
				String inMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
						"  <che CHID='701' action='D'>" +
						"    <position PPOS='321B04.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				String xpath = "/message[@formId='FORM_IDLE']";
				assertMessageRequestResponseXPath(inMsg, xpath, context);
			}

			// Builds a job list of size 1 starting from TEST0000001, the only container with a
			// prepared move in this test.
			private void assertJobList(IEcn4Context context) throws Exception {
				String inMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='701'>" +
						"    <joblist fromEQID='TEST0000001' size='1'/>" +
						"  </che>" +
						"</message>";
				String xpath = "/message[@formId='FORM_JOB_LIST']";
				assertMessageRequestResponseXPath(inMsg, xpath, context);
			}

			private void completeRehandle(IEcn4Context context) throws Exception {
				String inMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='701' action='D' SPOS='2'>" +
						"    <position PPOS='303B01.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				String xpath = "/message[@formId='FORM_IDLE']";
				assertMessageRequestResponseXPath(inMsg, xpath, context);
			}

			// Here the planned TEST0000001 answers FORM_REHANDLE, unlike confirmPlannedContainer,
			// because the lift came from the job list.
			private void assertJobListConfirmContainerContainer(IEcn4Context context) throws Exception {
				String inMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
						"  <che CHID='701'>" +
						"    <container EQID='TEST0000001' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				String xpath = "/message[@formId='FORM_REHANDLE']";
				assertMessageRequestResponseXPath(inMsg, xpath, context);
			}

			// Create container and its position in database
			private void createContainerIfNotInDatabase(IEcn4Context context,
			                                            ContainerNaturalKey containerNaturalKey,
			                                            String locSlot, long cntrPositionGkey) {
				// The position is created before the container because the container map refers to
				// it through CONTAINER_POSITION_GKEY.
				DomainModelTestUtil.createNewContainerPosition(context, cntrPositionGkey,
						Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, locSlot));

				Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
				map.put(ContainerArgoBizMetafield.EQUIPMENT_ID, containerNaturalKey.value());
				map.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, cntrPositionGkey);
				DomainModelTestUtil.createNewContainer(context, cntrPositionGkey, map);
			}

			private void prepareData(IEcn4Context context) {
				// The CHE is looked up by key 720, while the messages in this test use CHID 701.
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, context);
				TestCase.assertNotNull(che);
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), context);
				TestCase.assertNotNull(pool);
				// The pool is set before login so the UNASSIGNED pool given in the login message
				// matches the CHE.
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), context);
				PointOfWork pow = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), context);
				TestCase.assertNotNull(pow);
				// The ordinal is stored as a long because the dispatch mode field holds a numeric
				// value, not the enum.
				DomainModelTestUtil.update(pow,
						Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
								(long) PowDispatchMode.MANUAL.ordinal()), context);
				DomainModelTestUtil.createNewCheZone(context);
				// Jobs to test with
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A",
						context);
				// The prioritization value is set after prepareMove because it applies to the work
				// instruction created there.
				WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', context);
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testStraddlePDIdleUnexpectedLift2ContainersAtLiftLocation() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap bootstrap) throws Exception {
				IEcn4Context context = bootstrap.getContext();
				prepareData(context);
				login(context);
				becomeAvailable(context);
				// assert PDS lifts 2nd container and is told to recover from 2 containers inventory at same slot
				assertPDSLift2ContainerInventoriedAtSlot(context);
			}

			private void login(IEcn4Context context) throws Exception {
				String inMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				Document outMsg = sendRequest(inMsg, context);
				TestCase.assertNotNull(outMsg);
			}

			private void becomeAvailable(IEcn4Context context) throws Exception {
				String inMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				sendRequest(inMsg, context);
				String xpath = "/message[@formId='FORM_IDLE']";
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
						+ "  <che CHID='720'/>"
						+ "</message>", xpath, context);
			}

			// Lifting at 331A04.B, where two containers have prepared moves, is still expected to
			// ask for container confirmation.
			private void assertPDSLift2ContainerInventoriedAtSlot(IEcn4Context context) throws Exception {
				String inMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='331A04.B' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				String xpath = "/message[@formId='FORM_CONFIRM_CONTAINER']";
				assertMessageRequestResponseXPath(inMsg, xpath, context);
			}

			private void prepareData(IEcn4Context context) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, context);
				TestCase.assertNotNull(che);
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), context);
				TestCase.assertNotNull(pool);
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), context);
				PointOfWork pow = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), context);
				TestCase.assertNotNull(pow);
				DomainModelTestUtil.update(pow,
						Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
								(long) PowDispatchMode.MANUAL.ordinal()), context);
				DomainModelTestUtil.createNewCheZone(context);
				// Jobs to test with
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.B", _workInstructionKeyHolder1, "303A16.A", context);
				WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A04.B", _workInstructionKeyHolder2, "303A14.A", context);
				WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder2, 'D', context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "331A04.A", _workInstructionKeyHolder3, "303A14.A", context);
				WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder3, 'D', context);
			}
		};
		template.initAndExecute();
	}


}
