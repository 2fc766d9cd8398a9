package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Straddle carrier tests that check whether the chassis given in a drop message is stored on the
 * moved container, with and without a chassis value and with and without a lift step.
 */
@Test
(groups = {"xmlrdt"})
public class StraddlePdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	// The container being moved in every test; the lift, drop and job messages all refer to this
	// equipment id.
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	// The key of the work instruction created by prepareMove for the move.
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

	@Test
	public void testStraddlePDSSetToChassis() {

		// Each test runs inside its own CacheTemplate, so the domain objects created here exist
		// only for that run.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				createContainerDomainObject(ContainerNaturalKey.get("TEST0000004"), context);
				prepareChassis("TEST0000004", context);

				// Sets the block type used by the straddle workflow. These tests assume this block
				// setup applies to the move's yard positions.
				WorkFlowTestUtil.setYardBlockType("AF", 3, context);

				// Builds a move of TEST0000001 from 331A04.A to 269A01.A under the fixed work
				// instruction key. The lift and drop messages must use these same positions.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "269A01.A", context);
				// The login, available, job list and select steps must run in this order, because
				// each message only makes sense once the equipment has reached the state set by
				// the step before.
				doLogin(context);
				doBecomeAvailable(context);
				doRequestJobList(context);
				doSelectJob(context);
				assertLiftContainer(context);
				assertDropContainer(context);
			}


			private void doLogin(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				sendRequest(inputMsg, inContext);
			}

			private void doBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				sendRequest(inputMsg, inContext);
			}

			private void doRequestJobList(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='TEST0000001' size='1'/>" +
						"  </che>" +
						"</message>";
				// Asking for a job list while idle must return the job list form, which proves the
				// prepared move was offered.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
			}

			private void doSelectJob(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				sendRequest(inputMsg, inContext);
			}

			private void assertLiftContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='331A04.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				// A lift from the source position must move the equipment into the lifted dispatch
				// form.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				// After the lift, a status request must report the prepared chassis as the
				// destination; this only holds because prepareChassis turned TEST0000004 into a
				// chassis.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//job/position[@type='to'][@CHASSIS='TEST0000004']", inContext);
				// The destination position must also carry chassis qualifier 'C', which matches
				// the Q_EQUIPMENT_TYPE set in prepareChassis.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//job/position[@type='to'][@chassisQual='C']", inContext);
			}

			private void assertDropContainer(IEcn4Context inContext) throws Exception {
				Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
				TestCase.assertNotNull(containerBefore);
				// The moved container starts with an empty chassis, so the check after the drop
				// proves the drop set it.
				TestCase.assertEquals("", containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));

				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='269A01.A' JPOS='CTR' CHASSIS='TEST0000004'/>" +
						"  </che>" +
						"</message>";
				// A completed drop sends the equipment back to the job list form.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				Container containerAfter = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
				TestCase.assertNotNull(containerAfter);
				// After the drop, the chassis named in the drop message is stored on the moved
				// container.
				TestCase.assertEquals("TEST0000004", containerAfter.getValue(ContainerArgoBizMetafield.CHASSIS));
			}
		};
		template.initAndExecute();
	}

	// Creates container position 9995 at slot 269A01.A and a container with gkey 9995 linked to
	// it, so the equipment can later be made into a chassis. Reusing 9995 within one cache would
	// collide.
	private void createContainerDomainObject(ContainerNaturalKey inCntrNatKey, IEcn4Context inContext) {
		//Container Position
		DomainModelTestUtil.createNewContainerPosition(inContext, 9995L,
				Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, "269A01.A"));
		//Container
		Map<MetafieldId, Object> values1 = new HashMap<>();
		values1.put(ContainerArgoBizMetafield.EQUIPMENT_ID, inCntrNatKey.value());
		values1.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 9995L);
		DomainModelTestUtil.createNewContainer(inContext, 9995L, values1);
	}


	// Turns an existing container record into chassis equipment. The record must already exist, so
	// createContainerDomainObject has to run first.
	private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
		Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
			ContainerNaturalKey.get(inEquipmentID), inContext);
		assertNotNull(container);

		DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "BC40"), inContext);
		// Both the equipment type and the qualifier are set, and isChassis must be true
		// afterwards; the later chassis assertions depend on this.
		DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, Character.valueOf('C')), inContext);
		assertTrue(container.isChassis());
	}


	@Test
	public void testStraddlePDSSetToChassisDontSpecifyChassis() {

		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				createContainerDomainObject(ContainerNaturalKey.get("TEST0000004"), context);
				prepareChassis("TEST0000004", context);

				WorkFlowTestUtil.setYardBlockType("AF", 3, context);

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "269A01.A", context);
				doLogin(context);
				doBecomeAvailable(context);
				doRequestJobList(context);
				doSelectJob(context);
				assertLiftContainer(context);
				assertDropContainer(context);
			}

			// This copy hides the outer method of the same name and creates the same container
			// position and container records.
			private void createContainerDomainObject(ContainerNaturalKey inCntrNatKey, IEcn4Context inContext) {
				//Container Position
				DomainModelTestUtil.createNewContainerPosition(inContext, 9995L,
						Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, "269A01.A"));
				//Container
				Map<MetafieldId, Object> values1 = new HashMap<>();
				values1.put(ContainerArgoBizMetafield.EQUIPMENT_ID, inCntrNatKey.value());
				values1.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 9995L);
				DomainModelTestUtil.createNewContainer(inContext, 9995L, values1);
			}

			private void doLogin(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				sendRequest(inputMsg, inContext);
			}

			private void doBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				sendRequest(inputMsg, inContext);
			}

			private void doRequestJobList(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='TEST0000001' size='1'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
			}

			private void doSelectJob(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				sendRequest(inputMsg, inContext);
			}

			private void assertLiftContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='331A04.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
			}

			private void assertDropContainer(IEcn4Context inContext) throws Exception {
				Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
				TestCase.assertNotNull(containerBefore);
				// The container must start with an empty chassis so the equality check after the
				// drop shows what the drop message changed.
				TestCase.assertEquals("", containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));

				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='269A01.A' JPOS='CTR' CHASSIS=''/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				Container containerAfter = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
				TestCase.assertNotNull(containerAfter);
				// With no chassis given on the drop, the chassis stays the empty string rather
				// than falling back to the one offered at lift time.
				TestCase.assertEquals("", containerAfter.getValue(ContainerArgoBizMetafield.CHASSIS));
			}
		};
		template.initAndExecute();
	}


	@Test
	public void testStraddlePDSSetToChassisNotOnDispatchLifted() {

		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				// The chassis record is created and prepared exactly as in the first test, so only
				// the missing lift differs.
				createContainerDomainObject(ContainerNaturalKey.get("TEST0000004"), context);
				prepareChassis("TEST0000004", context);

				WorkFlowTestUtil.setYardBlockType("AF", 3, context);

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "269A01.A", context);
				doLogin(context);
				doBecomeAvailable(context);
				doRequestJobList(context);
				doSelectJob(context);
				// The lift step is skipped here, so the chassis value can only come from the drop
				// message itself.
				assertDropContainer(context);
			}

			private void createContainerDomainObject(ContainerNaturalKey inCntrNatKey, IEcn4Context inContext) {
				//Container Position
				DomainModelTestUtil.createNewContainerPosition(inContext, 9995L,
						Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, "269A01.A"));
				//Container
				Map<MetafieldId, Object> values1 = new HashMap<>();
				values1.put(ContainerArgoBizMetafield.EQUIPMENT_ID, inCntrNatKey.value());
				values1.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 9995L);
				DomainModelTestUtil.createNewContainer(inContext, 9995L, values1);
			}


			private void doLogin(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				sendRequest(inputMsg, inContext);
			}

			private void doBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				sendRequest(inputMsg, inContext);
			}

			private void doRequestJobList(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='TEST0000001' size='1'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
			}

			private void doSelectJob(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				sendRequest(inputMsg, inContext);
			}

			private void assertDropContainer(IEcn4Context inContext) throws Exception {
				Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
				TestCase.assertNotNull(containerBefore);
				// The chassis must still be empty before the drop, because no lift came before it
				// to set one.
				TestCase.assertEquals("", containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));

				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='269A01.A' JPOS='CTR' CHASSIS='TEST0000004'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);


				Container containerAfter = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
				TestCase.assertNotNull(containerAfter);
				// Even without a lift, the CHASSIS sent on the drop is still stored on the
				// container.
				TestCase.assertEquals("TEST0000004", containerAfter.getValue(ContainerArgoBizMetafield.CHASSIS));
			}
		};
		template.initAndExecute();
	}
}
