package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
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
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;

import java.io.IOException;
import java.util.Collections;

import junit.framework.TestCase;

import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * Each test here is one long scenario: the CHE 720 logs in, takes the one rail-load job, lifts the
 * container and drops it. Every step depends on the state the step before it left behind.
 */
@Test(groups = { "xmlrdt" })
public class GeodeticOutboundMessageFilterSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");

	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");

	// This key must name the work instruction that prepareData rewrites into a rail-load move for
	// container TEST0000001. If it matches no instruction, prepareData fails on its null check.
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

	/**
	 * Checks that cartesian data coordinates are returned even when origin id specified in che element.
	 */
	@Test
	public void testGeodeticOutboundFilterWithDifferentYardOriginIdSpecifiedOnCheElement() {
		// The template builds its own context from TestConfiguration.DEFAULT and runs execute
		// against it. All the domain updates below apply only to that context.
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();

				// The rail-car outbound visit has to exist before prepareData sets the
				// instruction's location to MYTRAIN2. Otherwise the rail refIDs asserted later
				// have no car to resolve to.
				createRailCarOBVisit(context);

				prepareData(context);

				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

				prepareGeodeticData(context);

				// Cartesian points are stored per origin. The assertions expect 11.1/22.2/33.3 for
				// origin ABB and 44.4/55.5/66.6 for origin rail, which is also what an unqualified
				// request returns.
				prepareGeometryDataWithCartesianPoints(context);

				assertLogin(context);

				assertBecomeAvailable(context);

				assertJobList(context);

				// This runs after assertJobList because it first moves the form from FORM_JOB_LIST
				// back to FORM_IDLE. It also leaves the yard origin set to ABB, and
				// assertYardOriginIdOnPush depends on that.
				assertJobListDifferentOriginId(context);

				// This must run while the origin is still ABB. It checks that a delayed push does
				// not reset the state context's yard origin.
				assertYardOriginIdOnPush(context);

				assertDispatchJob(context);

				// This leaves the yard origin set to rail. The lift step that follows expects rail
				// coordinates.
				assertDispatchJobDifferentOriginId(context);

				assertGeodeticLiftContainer(context);

				// The drop must come last. It expects the container still at 331A04 and a single
				// job that the drop completes, which empties the job list.
				assertDropContainerWithPositionOverride(context);
			}

			// Logging in to pool UNASSIGNED only works because prepareData has already put the CHE
			// in that pool.
			private void assertLogin(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";

				final Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";

				final Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			// With size='1' the client asks for one job starting from TEST0000001. The single work
			// instruction from prepareData should fill that list exactly.
			private void assertJobList(final IEcn4Context inContext) throws Exception {

				final String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='TEST0000001' size='1'/>" +
						"  </che>" +
						"</message>";

				// The pings that follow, type 2609, resend the current form. Each one checks a
				// single XPath against the job list that the request above produced.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//joblist[@totalCnt='1']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='331A04']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@refID='Y.MAIN:AG.331.04.']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='MYCAR1.AB2']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@refID='R.MYTRAIN2:MYCAR1.A.2.B']", inContext);

				// No OriginID is sent, yet the rail coordinates come back, not the ABB ones. Both
				// cartesian and geodetic data are checked, because the filter under test must not
				// drop the geodetic element when cartesian data is present.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//cartesianData[@XCoordinate='44.4' and @YCoordinate='55.5' and @Height='66.6']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//geodeticData[@Latitude='128.3352' and @Longitude='48.1234' and @Height='260'and @Heading='245.5']", inContext);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				final CheECState ecState = che.getECState();
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			private void assertJobListDifferentOriginId(final IEcn4Context inContext) throws SAXException, IOException, XpathException {
				final String backToIdle = "<message type='2632' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(backToIdle, "/message[@formId='FORM_IDLE']", inContext);

				// The OriginID on the che element is checked on its own first. Only after that
				// does setYardOriginId switch the stored origin and the ping confirm each value.
				final String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720' OriginID='ABB'>" +
						"    <joblist fromEQID='TEST0000001' size='1'/>" +
						"  </che>" +
						"</message>";

				// The ABB point, not the default one, proves that the request's OriginID selected
				// the coordinates.
				assertMessageRequestResponseXPath(inputMsg, "//cartesianData[@XCoordinate='11.1' and @YCoordinate='22.2' and @Height='33.3' and @OriginID='ABB']", inContext);

				setYardOriginId(inContext, "rail");

				assertMessageRequestResponseXPath(getClientPingMsg720YardOrigin("rail"), "//cartesianData[@XCoordinate='44.4' and @YCoordinate='55.5' and @Height='66.6' and @OriginID='rail']", inContext);

				setYardOriginId(inContext, "ABB");

				assertMessageRequestResponseXPath(getClientPingMsg720YardOrigin("ABB"), "//cartesianData[@XCoordinate='11.1' and @YCoordinate='22.2' and @Height='33.3' and @OriginID='ABB']", inContext);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				final CheECState ecState = che.getECState();
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			// The stored yard origin is read before and after scheduling the push. Both reads must
			// still be ABB, so a push cannot overwrite it.
			private void assertYardOriginIdOnPush(final IEcn4Context inContext) {
				final IStateContext stateContext = XmlRdtHelper.getStateContext(CHE_720_NK, inContext);

				TestCase.assertEquals("ABB", (String) stateContext.getAttribute(StateAttributeKey.YARD_ORIGIN_ID));

				final XmlRdtPushDomainModelListener pushListener = new XmlRdtPushDomainModelListener(inContext);

				// The task moves the container back to its current slot, 331A04, so the data the
				// later steps expect stays the same.
				pushListener.pushDelayedTask(getDomainUpateTask("331A04", inContext), CHE_720_NK, 100, "PushTask1", "pushTask1");

				TestCase.assertEquals("ABB", (String) stateContext.getAttribute(StateAttributeKey.YARD_ORIGIN_ID));
			}

			// This wraps the update in a write action. The update runs when the push listener
			// executes the task, not when this method returns.
			private Runnable getDomainUpateTask(final String inPosition, final IEcn4Context inContext) {
				return new Runnable() {
					@Override
					public void run() {
						final AbstractAction<Void> updateAction = new AbstractWriteAction<Void>(inContext) {

							@Override
							protected void run(final ActionResult inResult) throws Throwable {

								final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
								TestCase.assertNotNull(container);

								DomainModelTestUtil.updateContainerPosition(container.getNaturalKey(), inPosition, inContext);
							}
						};
						updateAction.execute();
					}
				};
			}

			private void assertDispatchJob(final IEcn4Context inContext) throws Exception {

				final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";

				// Dispatch repeats the job-list checks: both the yard position and the rail
				// position, plus the default cartesian and geodetic data.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='1']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='331A04']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@refID='Y.MAIN:AG.331.04.']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='MYCAR1.AB2']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@refID='R.MYTRAIN2:MYCAR1.A.2.B']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//cartesianData[@XCoordinate='44.4' and @YCoordinate='55.5' and @Height='66.6']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//geodeticData[@Latitude='128.3352' and @Longitude='48.1234' and @Height='260'and @Heading='245.5']", inContext);

			}

			private void assertDispatchJobDifferentOriginId(final IEcn4Context inContext) throws Exception {
				// Action X takes the form back from FORM_DISPATCH to FORM_JOB_LIST, so the job can
				// be accepted again, this time with OriginID ABB.
				final String backToJobList = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
						"  <che CHID='720' action='X' OriginID='ABB'/>" +
						"</message>";

				assertMessageRequestResponseXPath(backToJobList, "/message[@formId='FORM_JOB_LIST']", inContext);

				final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A' OriginID='ABB'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "//cartesianData[@XCoordinate='11.1' and @YCoordinate='22.2' and @Height='33.3' and @OriginID='ABB']", inContext);

				setYardOriginId(inContext, "rail");

				assertMessageRequestResponseXPath(getClientPingMsg720YardOrigin("rail"), "//cartesianData[@XCoordinate='44.4' and @YCoordinate='55.5' and @Height='66.6' and @OriginID='rail']", inContext);
			}

			private void assertGeodeticLiftContainer(final IEcn4Context inContext) throws Exception {

				// The lift sends an empty PPOS and a latitude of 128.3342, which differs from the
				// stored 128.3352. The position therefore comes from the geodetic data.
				final String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='Lift' SPOS='2'>" +
						"    <position PPOS='' JPOS='CTR'>" +
						"      <geodeticData  Latitude='128.3342' Longitude='48.1234'" +
						"        Height='260' Heading='245.5'/>" +
						"    </position>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='1']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='331A04']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@refID='Y.MAIN:AG.331.04.']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='MYCAR1.AB2']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@refID='R.MYTRAIN2:MYCAR1.A.2.B']", inContext);

				// After the origin switches to rail, the same yard and rail positions must still
				// be reported. The origin changes only the cartesian coordinates.
				setYardOriginId(inContext, "rail");

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='331A04']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@refID='Y.MAIN:AG.331.04.']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='MYCAR1.AB2']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@refID='R.MYTRAIN2:MYCAR1.A.2.B']", inContext);

				assertMessageRequestResponseXPath(getClientPingMsg720YardOrigin("rail"), "//cartesianData[@XCoordinate='44.4' and @YCoordinate='55.5' and @Height='66.6' and @OriginID='rail']", inContext);

				// The pings still report the stored latitude of 128.3352, not the 128.3342 sent on
				// the lift.
				assertMessageRequestResponseXPath(getClientPingMsg720YardOrigin("rail"), "//geodeticData[@Latitude='128.3352' and @Longitude='48.1234' and @Height='260'and @Heading='245.5']", inContext);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
			}

			private void assertDropContainerWithPositionOverride(final IEcn4Context inContext) throws Exception {

				// The drop uses a PPOS different from the planned one, and the container must end
				// up at that overriding slot. The geodetic data sent with it matches the stored
				// point.
				final String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='Set'>" +
						"    <position PPOS='303A14.A' JPOS='CTR' >" +
						"      <geodeticData  Latitude='128.3352' Longitude='48.1234'" +
						"           Height='260' Heading='245.5'/>" +
						"    </position>" +
						"  </che>" +
						"</message>";

				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(container);
				// This confirms the container has not moved since the lift, so the slot checked
				// after the drop can only come from the override.
				TestCase.assertEquals("331A04", container.getLocSlot());

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				// With one job, a completed drop must leave totalCnt at 0.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//joblist[@totalCnt='0']", inContext);

				// TODO Look into this assertion.
				assertNotEquals("303A16.A", container.getLocSlot());

				TestCase.assertEquals("303A14.A", container.getLocSlot());

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}

			private void prepareData(final IEcn4Context inContext) {
				// This enables rail loading, so the RLOD move kind set below is accepted.
				DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");

				// Block AG is given a type here, and AF is linked to it as its transfer zone. Slot
				// 331A04 is in block AG, which gives the refID Y.MAIN:AG.331.04.
				WorkFlowTestUtil.setYardBlockType("AG", 3, inContext);

				setTransferZoneAssociation("AF", "AG", inContext);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);

				final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);

				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

				final PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);

				// The dispatch mode is stored as the enum ordinal in a long, so reordering
				// PowDispatchMode changes the stored value. Manual mode lets the CHE pick its job
				// from the list.
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

				DomainModelTestUtil.createNewCheZone(inContext);

				final WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(wi);

				// Each field gets its own update call. LOC_TYPE 'R' and LOC_ID MYTRAIN2 give the
				// rail refID R.MYTRAIN2:MYCAR1.A.2.B once prepareMove sets the car slot.
				DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), inContext);

				DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_ID, "MYTRAIN2"), inContext);

				DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);

				// Source slot 331A04 and target MYCAR1.AB2 are the two PPOS values the job list is
				// expected to show.
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04", _workInstructionKeyHolder1, "MYCAR1.AB2", inContext);

				// This sets prioritization value 'D' on the one instruction the job list should
				// return.
				WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
			}
		};
		template.initAndExecute();
	}

}
