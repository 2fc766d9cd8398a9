package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Collections;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Drives a rail-mounted gantry (CHE 720) through the XML RDT message flow with two gate-receive
 * work instructions that share the truck license LIC1832, and checks which form the server answers
 * with when the truck position (TKPS) is given.
 */
@Test(groups = "xmlrdt")
public class RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");

	/**
	 * Fixed negative keys are used so each prepared move can be looked up again by key. Both tests
	 * rely on these two work instructions existing once prepareMove has run.
	 */
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);

	@Test
	public void testRMGPdsLiftWithTruckLicenseAndInvalidTkps() {

		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();

				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "303A01.A", WORK_INSTRUCTION_KEY_HOLDER_1, "331A01.A", context);
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "303A02.A", WORK_INSTRUCTION_KEY_HOLDER_2, "331A02.A", context);

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), context);
				TestCase.assertNotNull(workInstruction);
				// Both instructions are given the same license, so TRKL='LIC1832' in a request
				// matches both moves. The TKPS position is then what has to tell them apart.
				Ecn4Util.setValue(workInstruction, "_gateTruckLicense", "LIC1832");
				DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
						WorkInstructionMoveKind.RECV.toString()), context);

				// The two moves sit in slots 1 and 3 on the carriage. The lift request later sends
				// TKPS='6', which matches neither slot, and the test expects a confirm form rather
				// than a direct lift.
				DomainModelTestUtil.update(workInstruction.getContainer().getContainerPosition(), Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT_ON_CARRIAGE, 1L), context);
				TestCase.assertEquals("1", workInstruction.getContainer().getContainerPosition().getLocSlotOnCarriage().toString());

				WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), context);
				TestCase.assertNotNull(workInstruction2);
				DomainModelTestUtil.update(workInstruction2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
						WorkInstructionMoveKind.RECV.toString()), context);
				DomainModelTestUtil.update(workInstruction2.getContainer().getContainerPosition(), Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT_ON_CARRIAGE, 3L), context);
				TestCase.assertEquals("3", workInstruction2.getContainer().getContainerPosition().getLocSlotOnCarriage().toString());
				Ecn4Util.setValue(workInstruction2, "_gateTruckLicense", "LIC1832");

				prepareRMG(context);
				// FORM_CONFIRM_CONTAINER is the expected answer when the truck position given does
				// not match a slot held by either work instruction.
				assertLiftWithTKPSAndTruckLicense(context, "FORM_CONFIRM_CONTAINER");
			}

			// Turns CHE 720 into an RMG that requires a handler and clears its point of work, then
			// runs login, available and job list in that order. Each message expects the CHE to be
			// in the state the previous one left it in.
			private void prepareRMG(@NotNull IEcn4Context inContext) throws Exception {
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
				TestCase.assertNotNull(liftChe);
				// The kind and mode fields hold enum ordinals as longs, so reordering CheKind or
				// CheOperatingMode changes what is stored here.
				Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
				Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
				// With no point of work, the job list that follows is not limited to one pool.
				Ecn4Util.setValue(liftChe, "_powRef", null);
				Ecn4Util.setValue(liftChe, "_pow", 0L);

				this.loginRMG(inContext);
				this.assertBecomeAvailable(inContext);
				this.joblistRMG(inContext);
			}

			private void joblistRMG(@NotNull IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
			}

			private void loginRMG(IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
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
				String inputMsg = "" +
						"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			// Sends the lift without a formId and with PPOS='NO_SLOT', so only TRKL and TKPS
			// identify which container is meant.
			private void assertLiftWithTKPSAndTruckLicense(@NotNull IEcn4Context inContext, @NotNull String inExpectedForm) throws Exception {
				String inputMsg = "" +
						"<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='Lift' >" +
						"    <position PPOS='NO_SLOT' TRKL='LIC1832' TKPS='6'  />" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inExpectedForm + "']", inContext);
			}
		};

		template.initAndExecute();
	}

	/**
	 * Picks each container from the job list by EQID, then drops it on truck 724 at a given TKPS.
	 * The check is that the drop writes TKPS into the container's slot on carriage.
	 */
	@Test
	public void testRMGPdsDropTruckLicenseAndWithTkps() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();

				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "303A01.A", WORK_INSTRUCTION_KEY_HOLDER_1, "331A01.A", context);
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "303A02.A", WORK_INSTRUCTION_KEY_HOLDER_2, "331A02.A", context);

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), context);
				TestCase.assertNotNull(workInstruction);
				Ecn4Util.setValue(workInstruction, "_gateTruckLicense", "LIC1832");
				DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
						WorkInstructionMoveKind.RECV.toString()), context);

				WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), context);
				TestCase.assertNotNull(workInstruction2);
				DomainModelTestUtil.update(workInstruction2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
						WorkInstructionMoveKind.RECV.toString()), context);
				Ecn4Util.setValue(workInstruction2, "_gateTruckLicense", "LIC1832");

				// The truck has to exist before the RMG is prepared and dispatched, because the
				// drops name its position.
				prepareTruck(context, "724");
				prepareRMG(context);

				pickLiftJobOnRmgChe720(context, "TEST0000001");
				// TEST0000001 is placed at TKPS 3 and TEST0000002 at 1, the reverse of their
				// order. The asserts then show that each slot comes from the TKPS sent, not from
				// the order of the drops.
				placeContainerOn724(context, "3");
				// The container is reloaded by natural key after the drop, so the assert reads the
				// updated position.
				Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, context);
				TestCase.assertNotNull(container1);
				TestCase.assertEquals("3", container1.getPosition().getLocSlotOnCarriage().toString());

				pickLiftJobOnRmgChe720(context, "TEST0000002");
				placeContainerOn724(context, "1");
				Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, context);
				TestCase.assertNotNull(container2);
				TestCase.assertEquals("1", container2.getPosition().getLocSlotOnCarriage().toString());
			}

			// action='A' accepts the job for the given container. FORM_DISPATCH is expected
			// because it is the only form that shows the container was dispatched to this CHE.
			private void pickLiftJobOnRmgChe720(@NotNull IEcn4Context inContext, @NotNull String inContainer) throws Exception {
				String inputMsg = "" +
						"<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='" + inContainer + "'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
			}

			private void prepareRMG(@NotNull IEcn4Context inContext) throws Exception {
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
				TestCase.assertNotNull(liftChe);
				Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
				Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
				Ecn4Util.setValue(liftChe, "_powRef", null);
				Ecn4Util.setValue(liftChe, "_pow", 0L);

				this.loginRMG(inContext);
				this.assertBecomeAvailable(inContext);
				this.joblistRMG(inContext);
			}

			private void joblistRMG(@NotNull IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
			}

			private void loginRMG(IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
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
				String inputMsg = "" +
						"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			// After the drop the CHE is expected back on the job list, which is what lets the next
			// pick run.
			private void placeContainerOn724(@NotNull IEcn4Context inContext, @NotNull String inTkps) throws Exception {
				String inputMsg = "" +
						"<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='D' >" +
						"<position PPOS='NO_SLOT' TRKL='LIC1832' TKPS='" + inTkps + "'  />" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
			}
		};

		template.initAndExecute();
	}
}
