/*
 * Checks the XML that the form handler builds for containers, CHEs, job-list entries, positions
 * and work assignments, by comparing it with expected XML or XPath matches. Every test runs inside
 * a CacheTemplate for one test configuration, whose execute method receives the bootstrap and its
 * context. Each test looks up fixture objects by natural key or by key, then changes their fields
 * with DomainModelTestUtil.update, and only then builds elements inside an AbstractReadAction. The
 * read action's result goes through throwExceptionIfExists after execute. All tests share one
 * static anonymous handler and the instance-level CHE and move-kind keys declared at the end of
 * the class.
 */
package com.talbero.ecn4.xmlrdt.forms;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.datasource.impl.MuleTestDataSource;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.model.api.IWorkInstructionPromoter;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheDSTA;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.MoveKindAllowedNaturalKey;
import com.talbero.ecn4.model.impl.StackStatus;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.Ecn4XmlFactory;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.MoveKindAllowedBizMetafield;
import com.talbero.xpscache.StackStatusBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.util.CacheHelper;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * Test suite class for the {@link AbstractXmlRdtFormHandler} test cases.
 */
@Test(groups = "xmlrdt")
public class AbstractXmlRdtFormHandlerSaTestSuite extends Ecn4TestCase {

	/* **********************************************************************
	 * Container tests:
	 ************************************************************************/

	@Test
	public void testCreateContainer() {
		// Key of the fixture work instruction that several tests load. The expected XML below
		// shows that its container is TEST0000001, the same container that this test marks as
		// damaged.
		final IKeyHolder<WorkInstruction> keyHolder = WorkInstructionKeyHolder.get(-1599022048L);
		final ContainerNaturalKey container1NaturalKey = ContainerNaturalKey.get("TEST0000001");
		final ContainerNaturalKey container2NaturalKey = ContainerNaturalKey.get("TEST0000002");
		final ContainerNaturalKey container3NaturalKey = ContainerNaturalKey.get("TEST0000003");
		// The updates made in this execute method happen before the read action below builds any
		// element, so each expected string reflects these changes.
		new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
				IEcn4Context context = inBootstrap.getContext();

				// The kind assertions pin the fixture: CHE 150 must be a fork and CHE 720 a
				// straddle, so that a fixture change is reported here rather than as an XML
				// mismatch.
				final Che fork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_150_NK, context);
				assertNotNull(fork);
				assertEquals(CheKind.FORK, fork.getCheKindEnum());

				final Che straddle = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
				assertNotNull(straddle);
				assertEquals(CheKind.STRAD, straddle.getCheKindEnum());

				final Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						container1NaturalKey, context);
				assertNotNull(container1);

				// Marks TEST0000001 as damaged. The expected XML shows this as isDamage='Y' only
				// in the two calls that pass the work instruction's container.
				DomainModelTestUtil.update(container1, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.DAMAGE, Boolean.TRUE), context);

				final Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						container2NaturalKey, context);
				assertNotNull(container2);
				// Reefer setup for TEST0000002: live reefer, currently off power, desired on
				// power. The last comparison expects onPower='N', desireOnPower='Y' and
				// RFRT='0.0', while the other containers give RFRT=''.
				Map<MetafieldId, Object> updateValue = new HashMap<MetafieldId, Object>();
				updateValue.put(ContainerArgoBizMetafield.LIVE_REEFER, Boolean.TRUE);
				updateValue.put(ContainerArgoBizMetafield.ON_POWER, Boolean.FALSE);
				updateValue.put(ContainerArgoBizMetafield.DESIRED_ON_POWER_STATE, Boolean.TRUE);
				DomainModelTestUtil.update(container2, updateValue, context);

				final Container container3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						container3NaturalKey, context);
				assertNotNull(container3);

				final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
						WorkInstruction.class, keyHolder.getKey(), context);
				assertNotNull(workInstruction);

				// OD and truck company on TEST0000003 show up only in the detailed form (second
				// comparison) as OD='Y' with zero ODM* values and TRKC='TCOMPANY'.
				DomainModelTestUtil.update(container3, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.OD, Boolean.TRUE), context);
				DomainModelTestUtil.update(container3, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.TRUCK_COMPANY, "TCOMPANY"), context);

				// Element building runs inside a read action against the same context. Any
				// assertion failure inside run is reported through throwExceptionIfExists after
				// execute.
				new AbstractReadAction<Void>(inBootstrap.getContext()) {
					protected void run(@NotNull final ActionResult<Void> inResult) throws IOException, SAXException,
							JDOMException {

						// With the fifth argument false, only the five basic attributes are
						// expected (EQID, LNTH, QWGT, MNRS, QCAT). OD and TRKC are left out even
						// though they were just set.
						Element containerElement = XML_RDT_FORM_HANDLER.createContainer(fork, null, container3, null, false, context);
						assertXmlSimilar("<container EQID='TEST0000003' LNTH='20' QWGT='30000' MNRS='' QCAT='E' />",
								new Document(containerElement));

						// The same container with the fifth argument true adds the full attribute
						// set, including the OD and truck company values set above.
						containerElement = XML_RDT_FORM_HANDLER.createContainer(fork, null, container3, null, true, context);
						assertXmlSimilar("<container EQID='TEST0000003' LNTH='20' QWGT='30000' MNRS='' QCAT='E' " +
								"EQTP='2000' HGHT='2590' LOPR='MSK' TRKC='TCOMPANY' ACRR='TRUCK' DCRR='TESTVSL' " +
								"RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' OD='Y' ODMH='0' " +
								"ODMR='0' ODML='0' ODMF='0' ODMA='0'/>", new Document(containerElement));

						// Passing a work instruction adds JPOS and PUTJPOS. Its container is
						// TEST0000001, so isDamage='Y' appears, and no OD attributes do.
						containerElement = XML_RDT_FORM_HANDLER.createContainer(fork, workInstruction, workInstruction.getContainer(), null, true, context);
						assertXmlSimilar("<container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' " +
								"isDamage='Y'  EQTP='2000' HGHT='2590' LOPR='MSK' TRKC='' ACRR='TRUCK' DCRR='TESTVSL' " +
								"RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='CTR' " +
								"PUTJPOS='CTR' />", new Document(containerElement));

						// A straddle with the same work instruction is expected to give exactly
						// the same attributes as the fork in the previous comparison.
						containerElement = XML_RDT_FORM_HANDLER.createContainer(straddle, workInstruction,
								workInstruction.getContainer(), null, true, context);
						assertXmlSimilar("<container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' " +
								"isDamage='Y' EQTP='2000' HGHT='2590' " +
								"LOPR='MSK' TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' " +
								"DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR'/>",
								new Document(containerElement));

						// No work instruction is passed, so there is no JPOS or PUTJPOS; the
						// reefer fields set on TEST0000002 are the only difference from the basic
						// detailed form.
						containerElement = XML_RDT_FORM_HANDLER.createContainer(fork, null, container2, null, true, context);
						assertXmlSimilar("<container EQID='TEST0000002' LNTH='20' QWGT='30000' MNRS='' QCAT='E' " +
								"EQTP='2000' HGHT='2590' LOPR='MSK' TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' " +
								"RFRT='0.0' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' onPower='N' desireOnPower='Y'/>",
								new Document(containerElement));
					}
				}.execute().throwExceptionIfExists();
			}
		}.initAndExecute();
	}

	/* **********************************************************************
	 * Che tests:
	 ************************************************************************/

	@Test
	public void testCreateChe() {
		// Builds the CHE element for straddle 720 after setting its EC state, and checks selected
		// attributes by substring match on the serialized tree.
		new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
				final IEcn4Context context = inBootstrap.getContext();

				final Che straddle = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
				assertNotNull(straddle);
				final CheECState cheECState = straddle.getCheECState();
				assertNotNull(cheECState);
				assertEquals(CheKind.STRAD, straddle.getCheKindEnum());

				new AbstractReadAction<Void>(inBootstrap.getContext()) {
					protected void run(@NotNull final ActionResult<Void> inResult) throws Exception {
						// These setters run inside the read action, right before createChe. The
						// expected values for location and userID are read back from the same
						// state object, and DSTA is expected to be E0AT for WORKING with
						// EMPTY_AT_GRID.
						cheECState.setCheStatusEnum(CheStatus.WORKING);
						cheECState.setJobStepStateEnum(JobStepStatus.EMPTY_AT_GRID);
						cheECState.setLastYardPosition("AW07");
						cheECState.setLoginName("testuser");

						final Element cheElement = XML_RDT_FORM_HANDLER.createChe(straddle, context);
						Document document = new Document(cheElement);
						// The substring checks depend on the serializer writing attributes with
						// double quotes. MTEU="2" and APOW="K31" are not set in this test and must
						// come from the fixture.
						XmlTree xmlTree = new XmlTree(document);
						String treeString = xmlTree.getTreeString();
						assertNotNull(treeString);
						assertTrue(treeString.contains("MTEU=\"2\""));
						assertTrue(treeString.contains("APOW=\"K31\""));
						assertTrue(treeString.contains("DSTA=\"" + CheDSTA.E0AT + "\""));
						assertTrue(treeString.contains("location=\"" + cheECState.getLastYardPosition() + "\""));
						assertTrue(treeString.contains("userID=\"" + cheECState.getLoginName() + "\""));
					}
				}.execute().throwExceptionIfExists();

			}
		}.initAndExecute();
	}

	/* **********************************************************************
	 * Job tests:
	 ************************************************************************/

	@Test
	public void testCreateJob() {
		// Same container and work instruction keys as testCreateContainer. The job's container in
		// the expected XML is TEST0000001, not TEST0000003.
		final ContainerNaturalKey container3NaturalKey = ContainerNaturalKey.get("TEST0000003");
		final IKeyHolder<WorkInstruction> keyHolder = WorkInstructionKeyHolder.get(-1599022048L);
		new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
				IEcn4Context context = inBootstrap.getContext();

				// Get & verify CHEs:
				final Che fork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_150_NK, context);
				assertNotNull(fork);
				assertEquals(CheKind.FORK, fork.getCheKindEnum());
				final Che straddle = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
				assertNotNull(straddle);
				assertEquals(CheKind.STRAD, straddle.getCheKindEnum());

				final Container container3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						container3NaturalKey, context);
				assertNotNull(container3);

				// Get & verify WI:
				final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
						WorkInstruction.class, keyHolder.getKey(), context);
				assertNotNull(workInstruction);

				// Get & verify WQ:
				final WorkQueue workQueue = workInstruction.getQueue();
				assertNotNull(workQueue);

				// Create & verify workAssignment & other objects:
				final WorkAssignment workAssignment = DomainModelTestUtil.createWorkAssignment(
						CHE_720_NK, keyHolder, context);
				assertNotNull(workAssignment);

				// TEST0000003 is set to OD, yet the job's container element below has no OD
				// attributes, because the job uses the work instruction's own container.
				DomainModelTestUtil.update(container3, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.OD, Boolean.TRUE), context);
				assertTrue(container3.getOD());

				// These work instruction fields feed the expected job. LOAD gives MVKD='LOAD',
				// IS_SWAPPABLE_DELIVERY gives swappableDelivery='Y', and the vessel location type
				// with slot 010282 gives the to position.
				DomainModelTestUtil.update(workInstruction, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
						WorkInstructionMoveKind.LOAD.toString()), context);
				DomainModelTestUtil.update(workInstruction, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.PLAN_TIME, new Date()), context);
				DomainModelTestUtil.update(workInstruction, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_VESSEL), context);
				DomainModelTestUtil.update(workInstruction, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.LOC_SLOT, "010282"), context);
				DomainModelTestUtil.update(workInstruction, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.IS_SWAPPABLE_DELIVERY, Boolean.TRUE), context);

				// Deck A on the queue appears in the to position together with slot 010282. Traced
				// through the expected output: refID 'V.MAIN:A.01.02.82' and VBAY='01A'.
				DomainModelTestUtil.update(workQueue, Collections.<MetafieldId, Object>singletonMap(WorkQueueBizMetafield.DECK, "A"), context);

				new AbstractReadAction<Void>(inBootstrap.getContext()) {
					protected void run(@NotNull final ActionResult<Void> inResult) throws IOException, SAXException,
							JDOMException {

						// The default promoter is fetched from the extension registry inside the
						// read action and passed straight to createJobForJobList.
						final IWorkInstructionPromoter workInstructionPromoter = context.getExtensionManagerRegistry().getWorkInstructionPromoterManager().getDefault(context);
						// Index 1 is echoed as index='1' in the job element. The two boolean flags
						// are fixed at true and false for this expectation.
						final Element element = XML_RDT_FORM_HANDLER.createJobForJobList(straddle, workInstruction, 1,
								true, false, workInstructionPromoter, context);
						// Expected job: the from position is yard row M27F35 and the to position
						// is the vessel slot. Whitespace between elements in this string is
						// compared with assertXmlSimilar, not checked character for character.
						assertXmlSimilar("<job MVKD='LOAD' index='1' swappableDelivery='Y' pow='UNASSIGNED' " +
								"age='0' priority='N' shift='0' moveStage='PLANNED' ingress='HIGH' " +
								"ingressTierwise='L2H0'>" +
								"  <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' " +
								"HGHT='2590' LOPR='MSK' TRKC=''       ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' " +
								"CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' />" +
								"    <position PPOS='M27F35.A' refID='Y.MAIN:M27.35.F.A' AREA='M2735' " +
								"AREA_TYPE='YardRow' type='from' DOOR='A' />" +
								"    <position PPOS='UNASSIGNED-0' refID='V.MAIN:A.01.02.82' AREA='UNASSIGNED' " +
								"AREA_TYPE='Vessel' type='to' DOOR='Y' VBAY='01A'/></job>",
								new Document(element));
					}
				}.execute().throwExceptionIfExists();
			}
		}.initAndExecute();
	}

	/**
	 * Checks that a to-position for the straddle lists transfer zones in order, AW first with the
	 * MEN_WORKING warning and AL second.
	 */
	@Test
	public void testCreatePositionWithTransferZoneList() {
		final ContainerNaturalKey container3NaturalKey = ContainerNaturalKey.get("TEST0000003");
		final IKeyHolder<WorkInstruction> keyHolder = WorkInstructionKeyHolder.get(-1599022048L);

		// Uses the PEELPORT_CARMG configuration rather than DEFAULT, so its fixture supplies the
		// AW and AL blocks used below.
		new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				// Both blocks AW and AL get the same block type value before any position is
				// built.
				WorkFlowTestUtil.setYardBlockType("AW", 19, context);
				WorkFlowTestUtil.setYardBlockType("AL", 19, context);

				// Creates stack status 110 for bin "AW01   ", with trailing spaces kept exactly as
				// given, and reloads it by key. With STATUS_CHARS "XXXMXX", the first (AW)
				// transfer zone is expected to carry warning MEN_WORKING.
				createStackStatus(110l, "AW01   ", context);
				final StackStatus stackStatus = DomainObjectHandlerTestUtil.getDomainObjectByKey(StackStatus.class, 110l, context);
				assertNotNull(stackStatus);
				DomainModelTestUtil.update(stackStatus, Collections.<MetafieldId, Object>singletonMap(StackStatusBizMetafield.STATUS_CHARS, "XXXMXX"), context);

				// Move-kind flag strings for AL01, AL05 and AW02, written through their natural
				// keys declared at the end of the class. The XPath checks below expect both AW and
				// AL zones to be listed.
				DomainModelTestUtil.update(_moveKindAllowedNaturalKeyAL01, Collections.<MetafieldId, Object>singletonMap(MoveKindAllowedBizMetafield.MOVE_KINDS, "TTTTFTFFTF"), context);
				DomainModelTestUtil.update(_moveKindAllowedNaturalKeyAL05, Collections.<MetafieldId, Object>singletonMap(MoveKindAllowedBizMetafield.MOVE_KINDS, "TTTTFTTTTF"), context);
				DomainModelTestUtil.update(_moveKindAllowedNaturalKeyAW02, Collections.<MetafieldId, Object>singletonMap(MoveKindAllowedBizMetafield.MOVE_KINDS, "TTTTFFTTTF"), context);

				// Get & verify CHE:
				final Che straddle = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
				assertNotNull(straddle);

				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						container3NaturalKey, context);
				assertNotNull(container);

				// Get & verify WI:
				final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
						WorkInstruction.class, keyHolder.getKey(), context);
				assertNotNull(workInstruction);

				// The update goes through the key holder rather than the loaded object. The next
				// assertion checks that the already loaded workInstruction reports the new slot.
				DomainModelTestUtil.update(keyHolder, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.LOC_SLOT, "A01B.1"), context);

				assertEquals("A01B.1", workInstruction.getLocSlot());

				// Create WA:
				final WorkAssignment workAssignment = DomainModelTestUtil.createWorkAssignment(
						straddle.getNaturalKey(), keyHolder, context);
				assertNotNull(workAssignment);

				// Exercise:
				new AbstractReadAction<Void>(context) {
					protected void run(ActionResult<Void> inActionResult) throws Throwable {
						// Only the to position is built here. Its transferZone children are
						// checked by index, so the order AW then AL is part of the expectation.
						Element element = XML_RDT_FORM_HANDLER.createPosition(straddle, workInstruction,
								XmlRdtPositionFormatType.TO_POSITION, context);
						String treeString = new XmlTree(new Document(element)).getTreeString();
						assertXPath("//position/transferZone[1][@BLOCK = 'AW']", treeString);
						assertXPath("//position/transferZone[1][@warning = 'MEN_WORKING']", treeString);
						assertXPath("//position/transferZone[2][@BLOCK = 'AL']", treeString);
					}
				}.execute().throwExceptionIfExists();
			}
		}.initAndExecute();
	}

	/**
	 * Builds the same job as testCreateJob after inserting a stack status for M27F35, the bin of
	 * the from position, and checks only that the from position carries the MEN_WORKING warning.
	 */
	@Test
	public void testCreateJobWithMenWorking() {
		final ContainerNaturalKey container3NaturalKey = ContainerNaturalKey.get("TEST0000003");
		final IKeyHolder<WorkInstruction> keyHolder = WorkInstructionKeyHolder.get(-1599022048L);

		// DEFAULT_MULE_TEST is needed because updateStackStatusToMenWorking casts the bootstrap's
		// data source to MuleTestDataSource. With a data source of another type, that cast throws
		// ClassCastException.
		new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
				IEcn4Context context = inBootstrap.getContext();

				// Runs first so that the inserted stack status is present before the work
				// assignment and job are built.
				updateStackStatusToMenWorking(inBootstrap);

				// Get & verify CHEs:
				final Che fork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_150_NK, context);
				assertNotNull(fork);
				assertEquals(CheKind.FORK, fork.getCheKindEnum());
				final Che straddle = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
				assertNotNull(straddle);
				assertEquals(CheKind.STRAD, straddle.getCheKindEnum());

				final Container container3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						container3NaturalKey, context);
				assertNotNull(container3);

				// Get & verify WI:
				final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
						WorkInstruction.class, keyHolder.getKey(), context);
				assertNotNull(workInstruction);

				// Get & verify WQ:
				final WorkQueue workQueue = workInstruction.getQueue();
				assertNotNull(workQueue);

				// Create & verify workAssignment & other objects:
				final WorkAssignment workAssignment = DomainModelTestUtil.createWorkAssignment(
						CHE_720_NK, keyHolder, context);
				assertNotNull(workAssignment);

				// The following updates repeat testCreateJob's setup so that the from position is
				// the same M27F35 row that the inserted stack status names.
				DomainModelTestUtil.update(container3, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.OD, Boolean.TRUE), context);
				assertTrue(container3.getOD());

				DomainModelTestUtil.update(workInstruction, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
						WorkInstructionMoveKind.LOAD.toString()), context);
				DomainModelTestUtil.update(workInstruction, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.PLAN_TIME, new Date()), context);
				DomainModelTestUtil.update(workInstruction, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_VESSEL), context);
				DomainModelTestUtil.update(workInstruction, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.LOC_SLOT, "010282"), context);
				DomainModelTestUtil.update(workInstruction, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.IS_SWAPPABLE_DELIVERY, Boolean.TRUE), context);

				DomainModelTestUtil.update(workQueue, Collections.<MetafieldId, Object>singletonMap(WorkQueueBizMetafield.DECK, "A"), context);

				new AbstractReadAction<Void>(inBootstrap.getContext()) {
					protected void run(@NotNull final ActionResult<Void> inResult) throws IOException, SAXException,
							JDOMException, XpathException {
						final IWorkInstructionPromoter workInstructionPromoter = context.getExtensionManagerRegistry().getWorkInstructionPromoterManager().getDefault(context);
						// The same arguments as in testCreateJob. Only the warning attribute on
						// the from position is checked below, not the full XML.
						final Element element = XML_RDT_FORM_HANDLER.createJobForJobList(straddle, workInstruction, 1,
								true, false, workInstructionPromoter, context);

						// Here we want only to verify if the behavior of MEN_WORKING
						assertXPath("//position[@type = 'from'][@warning = 'MEN_WORKING']",
								new XmlTree(new Document(element)).getTreeString());
					}
				}.execute().throwExceptionIfExists();
			}
		}.initAndExecute();
	}

	/**
	 * Checks that the work-assignment element has no driveDirection attribute until the current
	 * pow of the first work instruction has _powDriveDirection set, and that the attribute then
	 * equals the value written.
	 */
	@Test
	public void testDriveDirection() {
		// Same natural key "720" as CHE_720_NK, declared locally for the helper methods of the
		// anonymous template.
		final CheNaturalKey cheNaturalKey = CheNaturalKey.get("720");
		final IKeyHolder<WorkInstruction> wiKeyHolder = WorkInstructionKeyHolder.get(-1599022048L);

		new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				/**
				 * 1. Assign to work instruction without_powDriveDirection().
				 * 2. Ensure if work-instruction wi is created successfully for the required _powDriveDirection
				 */
				assertDrivingDirectionNull(context);
				// The null case runs before the case that writes the field, so its assertion sees
				// the pow before any write.
				assertDrivingDirectionNotNull(context);
			}

			private void assertDrivingDirectionNotNull(IEcn4Context inContext) throws Exception {
				// Each helper loads the CHE and creates its own work assignment for the same CHE
				// and work instruction key.
				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, inContext);
				assertNotNull(che);

				final WorkAssignment workAssignment = DomainModelTestUtil.createWorkAssignment(
						cheNaturalKey, wiKeyHolder, inContext);
				assertNotNull(workAssignment);

				AbstractReadAction<Void> action = new AbstractReadAction<Void>(inContext) {
					protected void run(ActionResult<Void> inResult) {
						String dir = "NORTH EAST SOUTH WEST";
						// Writes the field named _powDriveDirection on the current pow of the
						// assignment's first work instruction, then expects driveDirection to be
						// the same string "NORTH EAST SOUTH WEST".
						Ecn4Util.setValue(workAssignment.getFirstWorkInstruction(inContext).getCurrentPow(inContext), "_powDriveDirection", dir);
						// The two boolean flags are false in both helpers, so the only difference
						// between the two checks is the field written above.
						Element response = XML_RDT_FORM_HANDLER.createWorkAssignment(che, workAssignment, false, false, inContext);
						assertEquals(response.getAttribute("driveDirection").getValue(), dir);
					}
				};
				action.execute().throwExceptionIfExists();
			}

			private void assertDrivingDirectionNull(IEcn4Context inContext) throws Exception {
				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, inContext);
				assertNotNull(che);

				final WorkAssignment workAssignment = DomainModelTestUtil.createWorkAssignment(
						cheNaturalKey, wiKeyHolder, inContext);
				assertNotNull(workAssignment);

				AbstractReadAction<Void> action = new AbstractReadAction<Void>(inContext) {
					protected void run(ActionResult<Void> inResult) {
						Element response = XML_RDT_FORM_HANDLER.createWorkAssignment(che, workAssignment, false, false, inContext);
						// getAttribute returns null when the attribute is absent, so this asserts
						// that no driveDirection attribute was written at all.
						assertNull(response.getAttribute("driveDirection"));
					}
				};
				action.execute().throwExceptionIfExists();
			}
		}.initAndExecute();
	}

	/* **********************************************************************
	 * Private methods:
	 ************************************************************************/

	private void updateStackStatusToMenWorking(Ecn4Bootstrap inBootstrap) {
		IEcn4Context context = inBootstrap.getContext();
		// The cast ties this helper to tests whose configuration provides a MuleTestDataSource,
		// which is why only the mule-config test calls it.
		MuleTestDataSource dataSource = (MuleTestDataSource) inBootstrap.getDataSource();

		// The StackStatus bundle supplies the factory that turns the metafield map into an
		// XpsObject for mockInsert.
		IBundle<StackStatus> stackStatusBundle = context.getBundleManager().getBundleByDomainObjectClass(StackStatus.class);
		assertNotNull(stackStatusBundle);

		IDomainObjectFactory<StackStatus> stackStatusFactory = stackStatusBundle.getFactory();
		// Shared XPS fields (keys, table id, entity name, version) and stack-status fields for the
		// new record. Entity and bin name are both "M27F35 " with a trailing space, and this is
		// the bin of the from position in the job tests.
		Map<MetafieldId, Object> stackstatusValues = new HashMap<MetafieldId, Object>();
		stackstatusValues.put(XpsObjectSharedBizMetafield.G_KEY, 101931l);
		stackstatusValues.put(XpsObjectSharedBizMetafield.TABLE_ID, 33l);
		stackstatusValues.put(XpsObjectSharedBizMetafield.P_KEY, -1685310686l);
		stackstatusValues.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "M27F35 ");
		stackstatusValues.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0l);
		stackstatusValues.put(StackStatusBizMetafield.BIN_NAME, "M27F35 ");
		// The same status string that the transfer-zone test pairs with the MEN_WORKING warning.
		stackstatusValues.put(StackStatusBizMetafield.STATUS_CHARS, "XXXMXX");
		stackstatusValues.put(StackStatusBizMetafield.GRID_LANE, 0l);

		XpsObject testStackStatus = stackStatusFactory.createXpsObject(stackstatusValues);
		// The record is inserted through the mock data source rather than through
		// DomainModelTestUtil, so it has to be published to the cache, which is the reason for the
		// wait that follows.
		dataSource.mockInsert(testStackStatus);

		// Wait until all data are published:
		CacheHelper.sleep(5);
	}

	/* **********************************************************************
	 * Private fields:
	 ************************************************************************/

	private final CheNaturalKey CHE_720_NK = CheNaturalKey.get("720");
	/**
	 * Fixture CHE keys: 720 is asserted to be a straddle and 150 a fork. These instance fields are
	 * read from the anonymous templates through the enclosing test instance.
	 */
	private final CheNaturalKey CHE_150_NK = CheNaturalKey.get("150");

	/**
	 * One handler shared by all tests. createResponse is the only method overridden, and none of
	 * the tests call it directly; they call the create* builders.
	 */
	final static private AbstractXmlRdtFormHandler XML_RDT_FORM_HANDLER = new AbstractXmlRdtFormHandler() {
		@Override
		@NotNull
		public XmlTree createResponse(@NotNull final CheNaturalKey inCheId, @Nullable final String inMessageId,
		                              final boolean inIsPushMessage, @NotNull final IXmlRdtForm inForm,
		                              @NotNull final IEcn4Context inContext) {
			// Returns a tree holding only an empty message element, parsed by a builder that reads
			// the string through Ecn4XmlFactory with the false flag shown.
			return new XmlTree("<message/>", new XmlTree.IDocumentBuilder() {
				@Override
				@NotNull
				public Document build(@NotNull final String inDocumentString) {
					return Ecn4XmlFactory.buildDocument(new StringReader(inDocumentString), false);
				}
			});
		}
	};

	/**
	 * Natural keys of the move-kind records whose flag strings
	 * testCreatePositionWithTransferZoneList overwrites before building the position.
	 */
	private final MoveKindAllowedNaturalKey _moveKindAllowedNaturalKeyAL01 = MoveKindAllowedNaturalKey.get("AL01");
	private final MoveKindAllowedNaturalKey _moveKindAllowedNaturalKeyAL05 =  MoveKindAllowedNaturalKey.get("AL05");
	private final MoveKindAllowedNaturalKey _moveKindAllowedNaturalKeyAW02 = MoveKindAllowedNaturalKey.get("AW02");

}
