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
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.TbdUnitNaturalKey;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.ContainerArgoBizMetafield;

import java.io.IOException;
import java.util.Collections;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = "xmlrdt2")
public class TruckWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	@Test(enabled = true)
	public void testTruckPlace40ftDefaultTKPS() {

		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// prepare
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
				TestCase.assertNotNull(che);
				// The CHE kind and operating mode are stored as long ordinals, so the enums are
				// converted before being set on the fields.
				Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
				Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
				// The order matters: the move must exist before the trucks and lift are set up,
				// and each workflow step depends on the state left by the one before it.
				prepare40ftContainerMove(context);
				prepareTrucks(context, "720");
				// The lift works the two rows 331A04.C and 331A06.C, and the first is the
				// container's source row.
				prepareLiftRmgChe721(new String[]{"331A04.C", "331A06.C"}, context);
				assertReceiveJobOn720(context);
				assertDrive720EmptyToRow(context);
				pickLiftJobOnRmgChe721(context);
				placeContainerOnTruck(context);
			}

			private void prepare40ftContainerMove(IEcn4Context inContext) {
				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				Assert.assertNotNull(container);
				//40ft type
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40ST"), inContext);
				// The container is moved from 331A04.C to 303A14.A under work instruction holder
				// 1, which placeContainerOnTruck later reloads.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", inContext);
			}

			private void placeContainerOnTruck(IEcn4Context inContext) throws Exception {
				// Action C from lift 721 places the container on truck 720; NO_SLOT leaves slot
				// choice to the server and JPOS CTR asks for the center position on the carriage.
				final String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='721' action='C'>" +
						"    <container EQID='TEST0000001'>" +
						"      <position PPOS='NO_SLOT' CHID='720' JPOS='CTR' />" +
						"    </container>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				// A type 2609 refresh of 721 must show no error after the placement, so a
				// placement that returns the job list with an error fails here.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//displayMsg[contains(.,'No Error')]", inContext);
				// Placing the container sends state broadcasts to both machines: the truck goes to
				// the laden-to-destination form and the lift returns to its job list.
				assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
				assertBroadcastMessageReceived(CHE_721_NK, StateId.get("FORM_JOB_LIST"), inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//displayMsg[contains(.,'No Error')]", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
				TestCase.assertNotNull(che);
				// After the lift, truck 720 must have moved on to the step of driving to the row
				// to drop the container, not stay at a pickup step.
				TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				TestCase.assertNotNull(workExecution);

				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				Assert.assertNotNull(container);
				ContainerPosition containerPosition = container.getContainerPosition();
				Assert.assertNotNull(containerPosition);
				// The container lands in carriage slot 2 after the CTR placement on truck 720;
				// this checks the slot the center job position resolved to.
				TestCase.assertEquals(2L, containerPosition.getLocSlotOnCarriage().longValue());
			}

		};

		// Nothing runs until this call; the steps above are only defined inside the template.
		template.initAndExecute();
	}

	/**
	 * Sends a type 2632 availability update with AVAL A from the job list and expects CHE 721 to
	 * be moved to the idle form.
	 */
	private void assertIdle(IEcn4Context inContext) throws SAXException, XpathException, IOException {
		final String inputMsg = "<message type='2632' formId='FORM_JOB_LIST' MSID='8'>" +
				"  <che CHID='721'>" +
				"    <user AVAL='A'/>" +
				"  </che>" +
				"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
	}

	/**
	 * Requests a job list of six entries from the idle form with an empty start EQID, then checks
	 * that the refreshed list uses the default filter.
	 */
	private void assertJoblist(IEcn4Context inContext) throws SAXException, XpathException, IOException {
		final String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
				"  <che CHID='721'>" +
				"       <joblist fromEQID='' size='6'/>" +
				"  </che>" +
				"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				"  <che CHID='721'/>" +
				"</message>", "//joblist[@filterType='default']", inContext);
	}


	private final PointOfWorkNaturalKey _pointOfWorkK33Key = PointOfWorkNaturalKey.get("K33");
	private final WorkQueueNaturalKey _workQueue = WorkQueueNaturalKey.get("Rail Queue");
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
	private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
	private static final TbdUnitNaturalKey TBD_UNIT_NATURAL_KEY_1 = TbdUnitNaturalKey.get("TBD_000051");
	private static final Logger LOGGER = Logger.getLogger(TruckWorkFlowXmlRdtCommandFormIdSaTestSuite.class);
}
