package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcEvent;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.EcEventDomainModelListener;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import junit.framework.Assert;
import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt"})
public class RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {



	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_4 = ContainerNaturalKey.get("TEST0000004");


	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 = WorkInstructionKeyHolder.get(-1126586080L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_4 = WorkInstructionKeyHolder.get(9904L);


	@Test
	public void testRMGPdsRehandleNoWIJobListWorkFlow() {

		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

				final IEcn4Context context = inBootstrap.getContext();

				// Two vessel load moves for containers 1 and 2 are set up first. The rehandle of
				// containers 3 and 4 is then layered on top in prepareData.
				RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.prepareTwoLoadMovesVesselLoad(context, "330A04.A", "331A04.A", "05082", "05083", CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2,
						WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);

				prepareData(context);

				final EcEventDomainModelListener listener = WorkFlowTestUtil.createEcEventDomainModelListener(null, context);

				// The listener is attached before the CHE is prepared so that the LGON and AVAL
				// events are captured.
				listener.attach();

				prepareChe(context, true, CheKind.RTG, "721");

				final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
				TestCase.assertNotNull(liftChe);

				joblistRMG(liftChe.getShortName(), context);

				//10.2635 FORM_DISPATCH message
				verifyBothcontainerAreDispatched(context, "TEST0000002");

				//11.2635 FORM_REHANDLE message
				assertLiftOtherContainer(context);

				//12.2635 FORM_DISPATCH message
				assertDropContainer(context);

				// Events arrive asynchronously, so the count is polled at 100 ms intervals up to
				// 1000 ms rather than read at once.
				final boolean eventsSet = Ecn4Util.waitForEvent(new IEventCheck() {
					@Override
					public boolean eventOccured() {
						ArrayList<EcEvent> events = listener.getEcEvents();
						// Six events are expected in the order checked below: LGON, AVAL, DSPT,
						// two MNRH (one per twin container rehandled) and DROP. Any other count
						// makes the wait time out.
						return events.size() == 6;
					}
				}, 100L, 1000L);
				TestCase.assertTrue("EcEventsSize", eventsSet);

				// Detaching before reading freezes the list, so later events cannot shift the
				// indexes asserted below.
				listener.detach();

				final ArrayList<EcEvent> events = listener.getEcEvents();

				final EcEvent event1 = events.get(0);
				TestCase.assertEquals("LGON", event1.getTypeDescription());

				final EcEvent event2 = events.get(1);
				TestCase.assertEquals("AVAL", event2.getTypeDescription());

				final EcEvent event3 = events.get(2);
				TestCase.assertEquals("DSPT", event3.getTypeDescription());

				final EcEvent event4 = events.get(3);
				TestCase.assertEquals("MNRH", event4.getTypeDescription());

				final EcEvent event5 = events.get(4);
				TestCase.assertEquals("MNRH", event5.getTypeDescription());

				final EcEvent event6 = events.get(5);
				TestCase.assertEquals("DROP", event6.getTypeDescription());


			}

			private void prepareData(final IEcn4Context inContext) {

				// Container 4 and its work instruction are created here, while container 3 is only
				// moved, so work instruction 3 is expected to come from the earlier vessel load
				// setup.
				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext,9904L,4L,1L,
						CONTAINER_NATURAL_KEY_4,"334A04.A");

				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3,"333A04.A", inContext);
				// Each container must still be planned after its move, or the rehandle step would
				// have no work to show.
				assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, inContext);
				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_4,"334A04.A", inContext);
				assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, inContext);

				// Setting twin properties on WI.
				final Map<MetafieldId, Object> mapFwdWI = new HashMap<MetafieldId, Object>();
				mapFwdWI.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "WorkInstruction");
				// 'N' together with the intended carry and put flags is what makes this
				// instruction the FWD half of the twin, as the isTwinCarryFwd assertion below
				// checks.
				mapFwdWI.put(WorkInstructionBizMetafield.TWIN_WITH, 'N');
				mapFwdWI.put(WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, true);
				mapFwdWI.put(WorkInstructionBizMetafield.TWIN_INTENDED_PUT, true);
				// Both container keys are reset to zero on each twin instruction before the
				// update.
				mapFwdWI.put(WorkInstructionBizMetafield.CONTAINER_GKEY,0L);
				mapFwdWI.put(WorkInstructionBizMetafield.CONTAINER_PKEY,0L);

				WorkInstruction fwdWorkInstruction = DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_3,
						mapFwdWI, inContext);


				final Map<MetafieldId, Object> mapAftWI = new HashMap<MetafieldId, Object>();
				mapAftWI.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "WorkInstruction");
				// 'P' marks this instruction as the AFT half of the pair begun by the FWD
				// instruction.
				mapAftWI.put(WorkInstructionBizMetafield.TWIN_WITH, 'P');
				mapAftWI.put(WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, true);
				mapAftWI.put(WorkInstructionBizMetafield.TWIN_INTENDED_PUT, true);
				mapAftWI.put(WorkInstructionBizMetafield.CONTAINER_GKEY,0L);
				mapAftWI.put(WorkInstructionBizMetafield.CONTAINER_PKEY,0L);

				WorkInstruction aftWorkInstruction = DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_4,
						mapAftWI, inContext);

				Assert.assertTrue(fwdWorkInstruction.isTwinCarryFwd());
				Assert.assertTrue(fwdWorkInstruction.getTwinIntendedCarry());
				Assert.assertTrue(aftWorkInstruction.isTwinCarryAft());
				Assert.assertTrue(aftWorkInstruction.getTwinIntendedCarry());
				// The FWD and AFT work instructions of a twin pair must be adjacent in sequence,
				// FWD first; e.g. AFT sequence 5 requires FWD sequence 4.
				Assert.assertTrue("FWD must have a sequence value that is one less than AFT",
						fwdWorkInstruction.getSequence() == (aftWorkInstruction.getSequence()) - 1);


				// Both twin instructions get the same prioritization value 'D' so they stay
				// together in the job list.
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_3, 'D', inContext);
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_4, 'D',inContext);

			}

			// Lifting with SPOS='2' from two positions opens FORM_REHANDLE. After that, the job
			// list must hold exactly the two rehandle containers 3 and 4 at their yard slots.
			private void assertLiftOtherContainer(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='721' action='L' SPOS='2'>" +
						"    <position PPOS='333A04.A' JPOS='FWD' />" +
						"    <position PPOS='334A04.A' JPOS='AFT' />" +
						"  </che>" +
						"</message>";

				//1.2635 FORM_REHANDLE
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);

				//2.2609 WORK_GET
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//work[@count='2']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//container[@EQID='TEST0000003']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//container[@EQID='TEST0000004']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//position[@PPOS='333A04.A']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//position[@PPOS='334A04.A']", inContext);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
				TestCase.assertNotNull(che);

			}

			// Dropping the twin pair returns FORM_DISPATCH. The job list then switches back to
			// containers 1 and 2 and the CHE is left laden to row.
			private void assertDropContainer(final IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='721' action='D'>" +
						"    <position PPOS='333A04.A' JPOS='FWD' />" +
						"    <position PPOS='334A04.A' JPOS='AFT' />" +
						"  </che>" +
						"</message>";

				//1.2635
				Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_3, inContext);
				TestCase.assertNotNull(fwdContainer);
				TestCase.assertEquals("333A04.A", fwdContainer.getLocSlot());

				Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_4, inContext);
				TestCase.assertNotNull(aftContainer);
				TestCase.assertEquals("334A04.A", aftContainer.getLocSlot());


				assertMessageRequestResponseXPath("<message type='2635' MSID='8'>" +
						"  <che CHID='721' action='D'>" +
						"    <position PPOS='333A04.A' JPOS='FWD' />" +
						"    <position PPOS='334A04.A' JPOS='AFT' />" +
						"  </che>" +
						"</message>", "/message[@formId='FORM_DISPATCH']", inContext);

				//2.2609
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//work[@count='2']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//container[@EQID='TEST0000002']", inContext);

				// The slots stay unchanged after the drop because the drop is made at the same
				// positions the containers were lifted from.
				TestCase.assertEquals("333A04.A", fwdContainer.getLocSlot());
				TestCase.assertEquals("334A04.A", aftContainer.getLocSlot());
				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
				TestCase.assertNotNull(che);
				// LADEN_TO_ROW shows the CHE still carries its load and is heading on to the
				// vessel load work.
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}

		};
		// initAndExecute runs execute against a bootstrap built from TestConfiguration.DEFAULT.
		template.initAndExecute();
	}

}
