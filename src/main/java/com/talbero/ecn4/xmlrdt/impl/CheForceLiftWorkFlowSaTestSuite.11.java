package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.ForceLiftRequestProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.util.BentoMessageAssert;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups={"xmlrdt"})
public class CheForceLiftWorkFlowSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	@Test
	public void testStraddleForceLiftWhenLadenFromJobListErrorCondition() {
		new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, context);
				TestCase.assertNotNull(che);

				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), context);
				TestCase.assertNotNull(pool);

				// The CHE must be in the UNASSIGNED pool because the login message names that pool
				// and assertBecomeAvailable checks it.
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), context);

				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), context);
				TestCase.assertNotNull(pointOfWork);
				// The dispatch mode is stored as the enum ordinal, so reordering PowDispatchMode
				// constants changes the stored value. Manual mode lets the CHE choose its job from
				// a list instead of being assigned one.
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), context);
				DomainModelTestUtil.createNewCheZone(context); // create a new CHE zone

				// Each move puts a container in its source slot and links it to a work instruction
				// and destination slot; assertDropContainer checks both slots for container 1.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A05.A", _workInstructionKeyHolder2, "303A15.A", context);
				// Only the first work instruction gets a prioritization value, which places
				// TEST0000001 first in the job list that assertJobList requests from it.
				WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', context);
				// These steps must run in this order: each one expects the form that the previous
				// step left the CHE on (login, unavailable, idle, job list, dispatch).
				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				assertDispatchJob(context);
				forceLift(context);
				// The rejected force lift must leave the original dispatch intact, so the drop of
				// TEST0000001 still has to succeed afterwards.
				assertDropContainer(context);
			}

			// Picks TEST0000001 from the job list and expects the dispatch form, then polls to
			// confirm the container was dispatched with no error.
			private void assertDispatchJob(IEcn4Context inContext) throws Exception {
				//The user picks the container from a job list
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
				TestCase.assertNotNull(container);

				// GregorianCalendar months are zero-based, so 3 is April; yardInTime is April 23
				// and yardOutTime, two days later, is April 25.
				Calendar calendar = new GregorianCalendar(2008,3,23);
				Date yardInTime = calendar.getTime();
				// The yard times are written straight into the container fields by name before
				// dispatch, so renaming those fields breaks this setup.
				Ecn4Util.setValue(container, "_yardInTime", yardInTime);
				calendar.add(Calendar.DATE, 2);
				Date yardOutTime = calendar.getTime();
				Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

				// Each 2609 message re-queries the CHE's current screen; it is sent twice to check
				// the container and the error text separately.
				assertMessageRequestResponseXPath(inputMsg, "//message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"//displayMsg[text()=\"No Error\"]", inContext);
			}

			// Asks for a one-entry job list starting at TEST0000001; the CHE must stay idle and
			// working while only browsing.
			private void assertJobList(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='TEST0000001' size='1'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//message[@formId='FORM_JOB_LIST']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"//displayMsg[text()=\"No Error\"]", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			// Sends a force lift request to the processor directly, bypassing the XML message
			// path, and expects an error response naming both containers.
			private void forceLift(IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
				TestCase.assertNotNull(che);
				BentoNode requestNode = new BentoNode(FORCE_LIFT_REQUEST);
				requestNode.addString(CHE_NATURAL_KEY, _che720NaturalKey.value());
				// The CHE id is sent as a short, so this relies on the CHE key fitting in 16 bits.
				requestNode.addShort(CHE_ID, che.getKey().shortValue());
				// The request targets the second work instruction (TEST0000002), not the
				// dispatched one; that mismatch is what makes it fail.
				requestNode.addString(WI_PKEY, _workInstructionKeyHolder2.getKey().toString());
				requestNode.addString(CONTAINER_POSITION, "CTR");

				IBentoRequestProcessor bentoRequestProcessor = new ForceLiftRequestProcessor(inContext);
				// The envelope is built from the request node with 5 as its second argument.
				BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 5)).getMessage();
				TestCase.assertEquals(FORCE_LIFT_RESPONSE, responseNode.getName());
				// The expected text must match exactly: CHE 720 was dispatched to TEST0000001 in
				// assertDispatchJob, so a force lift of TEST0000002 is refused. If the dispatch
				// step is dropped or reordered, this error is not raised.
				BentoMessageAssert.assertErrorResponse(responseNode, "Che >720< is already dispatched to TEST0000001; cannot force lift TEST0000002.");
			}

			// Logs in user 1234 to the UNASSIGNED pool; a successful login leaves the CHE on the
			// unavailable form.
			private void assertLogin(IEcn4Context inContext) throws Exception  {
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//message[@formId='FORM_UNAVAILABLE']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"//displayMsg[text()=\"No Error\"]", inContext);
			}

			// Changing availability to 'A' moves the CHE to the idle form; login name, pool and
			// idle working state are then checked.
			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception  {
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//message[@formId='FORM_IDLE']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"//displayMsg[text()=\"No Error\"]", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				TestCase.assertEquals("1234", ecState.getLoginName());
				TestCase.assertEquals("UNASSIGNED", che.getPool().getName());
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			// Completes the move with action 'C' to slot 303A16.A. The container must be in its
			// source slot before and in its destination slot after, and the CHE goes back to idle.
			private void assertDropContainer(IEcn4Context inContext) throws Exception  {
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='C'>" +
						"        <container EQID='TEST0000001'>" +
						"       <position PPOS='303A16.A'/>" +
						"    </container>" +
						"   </che>" +
						"</message>";
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
				TestCase.assertEquals("331A04.A", container.getLocSlot()); // assert the container is on the source yard location

				assertMessageRequestResponseXPath(inputMsg, "//message[@formId='FORM_JOB_LIST']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"//displayMsg[text()=\"No Error\"]", inContext);
				TestCase.assertEquals("303A16.A", container.getLocSlot()); // assert the container is on the destination yard location
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}
		}.initAndExecute();
	}

	private final CheNaturalKey _che720NaturalKey = CheNaturalKey.get("720");
	private final CheNaturalKey _cheNaturalKey2 = CheNaturalKey.get("151");
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
	private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
	// These keys must match the work instructions that prepareMove sets up for each container.
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

	static final String FORCE_LIFT_REQUEST = "ForceLiftRequest";
	static final String FORCE_LIFT_RESPONSE = "ForceLiftResponse";
	static final String CONTAINER_POSITION = "position";
	public static final String CHE_NATURAL_KEY = "cheNaturalKey";
	public static final String CHE_ID = "cheId";
	public static final String WI_PKEY = "workInstructionPKey";

}
