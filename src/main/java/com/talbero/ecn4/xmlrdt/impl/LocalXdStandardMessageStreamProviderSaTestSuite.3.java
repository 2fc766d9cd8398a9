package com.talbero.ecn4.xmlrdt.impl;

import com.google.common.collect.Lists;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.Ecn4TestBootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.ECN4UtilSaTestHelper;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.configuration.setting.AppSettings;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = "xmlrdt")
@SuppressWarnings({"JUnitTestCaseWithNoTests"})
public class LocalXdStandardMessageStreamProviderSaTestSuite extends AbstractXmlRdtCommandFormIdTest {


	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");


	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");


	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);


	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);


	public void testPutCheAllwaysRequestRefineWithNoCheRangeButDedicatedPOWAssignedToChe() {

		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_TIME_FRAME_TEST) {

			protected Ecn4Bootstrap createBootStrap() {
				return new Ecn4TestBootstrap(getTestConfiguration()) {
					@Override
					@NotNull
					protected List<URL> getStateModelResources(AppSettings inAppSettings) {
						// The setting name is read reflectively from Ecn4Bootstrap so that this
						// override follows the name the bootstrap itself uses, rather than a copy
						// that could drift.
						final String ecn4StateModelSetting = ECN4UtilSaTestHelper.getHiddenStringValue(Ecn4Bootstrap.class, "COM_NAVIS_ECN4_XMLRDT_STATE_MODEL_FILES");
						File extensionStateModelFolder = new File("../ecn4-extensions/sample/refine_button/conf/runtime/xmlrdt");
						// Resolves the configured state model files against the refine_button
						// extension folder, so the always-refine model is loaded in addition to
						// the standard forms.
						return inAppSettings.getComponent(ecn4StateModelSetting).toResources(extensionStateModelFolder);
					}

					@Override
					protected void initContext() {
						final String ecn4StateModelSetting = ECN4UtilSaTestHelper.getHiddenStringValue(Ecn4Bootstrap.class, "COM_NAVIS_ECN4_XMLRDT_STATE_MODEL_FILES");
						super.initContext();
						// The override key is derived from the hidden setting name plus the ".MAH"
						// suffix, and it is set only after super.initContext() has run, so the
						// base context setup cannot overwrite it; keep this order.
						System.setProperty(ecn4StateModelSetting + ".MAH", "alwaysRefine_currenttimeframe_stateModel.xml");
					}
				};
			}


			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				// Sets the same ".MAH" state model property again, this time as a relative path to
				// the refine_button extension file, immediately before the flow starts; both
				// settings must name the same always-refine state model.
				System.setProperty("com.talbero.ecn4.xmlrdt.stateModelFiles.MAH", "../../../ecn4-extensions/sample/refine_button/conf/runtime/xmlrdt/alwaysRefine_currenttimeframe_stateModel.xml");

				final IEcn4Context context = inBootstrap.getContext();
				Map<String, ArrayList<String>> positionMap = new HashMap<String, ArrayList<String>>();
				// Keyed by "2", this single canned refine answer makes 303A16.C the position that
				// is later checked on 720's dispatch, replacing the planned 303A15.B.
				positionMap.put("2", Lists.newArrayList("303A16.C"));
				setBentoResponseMessagePosition(inBootstrap, positionMap);
				// Must run before the CHEs log in: 720 gets pool K32 and the UNASSIGNED point of
				// work, which is the dedicated POW case this test is named for.
				setPowPoolInfo(context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A15.B", context);
				// Marking the move as not definite is what lets the always-refine state model ask
				// for a refined position; the other tests do the same before logging in.
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.IS_DEFINITE_MOVE, false), context);

				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("721"), context);
				assertLogin(context, "721");
				assertBecomeAvailable(context, "721");
				assertJobList(context, "721");
				// 721 still sees the original planned positions 331A04.A and 303A15.B here; only
				// after the handoff to truck 724 does 720 receive the refined slot.
				assert721DispatchJob(context);
				prepareTrucks(context, "724");
				// 721 places TEST0000001 on truck 724 at the FWD position; 724 must get a
				// laden-to-destination broadcast, and 721 returns to its job list.
				placeContainerOn724(context);
				assertLogin(context, "720");
				assertBecomeAvailable(context, "720");
				assertJobList(context, "720");
				assert720DispatchJob(context);
			}

			private void placeContainerOn724(@NotNull IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='721' action='C'>" +
						"    <container EQID='TEST0000001'>" +
						"      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD'  />" +
						"    </container>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_JOB_LIST']", inContext);
				assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

			}

			private void assert720DispatchJob(IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='303A16.C']", inContext);
			}

			private void assert721DispatchJob(IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='721' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//position[@PPOS='331A04.A']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//position[@PPOS='303A15.B']", inContext);
			}

			private void setPowPoolInfo(@NotNull IEcn4Context inContext) {
				// CHE_720_NK is only valid after prepareRMG has created 720, but setPowPoolInfo is
				// called before that in execute; each lookup is followed by assertNotNull so a
				// missing object fails here and not later with a NullPointerException.
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
				TestCase.assertNotNull(che);
				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("K32"), inContext);
				TestCase.assertNotNull(pool);
				// POOL and POW are written in two separate updates, each with a single-entry map.
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), inContext);
			}
		};
		template.initAndExecute();
	}


	@Test
	public void testStraddleWorkFlowRequestRefinePos() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws IOException, Ecn4Exception, SAXException, XpathException {
				final IEcn4Context context = inBootstrap.getContext();
				// Keyed by "2", with one slot; 332B04.A is both the position the drop targets and
				// the container position that the final check expects.
				Map<String, ArrayList<String>> positionMap = new HashMap<String, ArrayList<String>>();
				positionMap.put("2", Lists.newArrayList("332B04.A"));
				setBentoResponseMessagePosition(inBootstrap, positionMap);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.IS_DEFINITE_MOVE, false), context);
				assertLogin(context, "720");
				assertBecomeAvailable(context, "720");
				assertReceiveJob(context);
				assertDriveEmptyToRow(context);
				assertDriveLadenToRow(context);
				assertDropContainer(context);
			}

			private void assertDriveLadenToRow(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				final String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='331A'/>" +
						"  </che>" +
						"</message>";
				// Driving laden to row 331A must move the form to FORM_LADEN_AT_DEST; the drop
				// step below depends on that form.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
			}

			private void assertDropContainer(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				final String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='332B04.A' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
				// Confirms that the drop actually moved the container in the domain model, not
				// just that the form changed to FORM_IDLE.
				String locSlot = container.getPosition().getLocSlot();
				TestCase.assertEquals("332B04.A", locSlot);
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testStraddleWorkFlowRequestRefineTwinLiftOthersPos() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws IOException, Ecn4Exception, SAXException, XpathException {
				final IEcn4Context context = inBootstrap.getContext();
				Map<String, ArrayList<String>> positionMap = new HashMap<String, ArrayList<String>>();
				// Keyed by "4", with two refined slots in order: the first, 332B04.A, is expected
				// for work instruction 1 and the second, 332B03.A, for work instruction 2 after
				// confirmation.
				positionMap.put("4", Lists.newArrayList("332B04.A", "332B03.A"));
				setBentoResponseMessagePosition(inBootstrap, positionMap);

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "334A05.A", context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A05.A", _workInstructionKeyHolder2, "334A06.A", context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.IS_DEFINITE_MOVE, false), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.IS_DEFINITE_MOVE, false), context);
				assertLogin(context, "720");
				assertBecomeAvailable(context, "720");
				assertReceiveJob(context);
				assertDriveEmptyToRow(context);
				assertLiftContainer(context);
				assertConfirmContainer(context);
			}

			// Dispatches both work instructions to 720 in one call so that they form a twin lift,
			// then expects FORM_EMPTY_TO_ORIGIN listing both containers and the CHE in
			// EMPTY_TO_ROW.
			private void assertReceiveJob(IEcn4Context inContext) throws SAXException, IOException, XpathException, Ecn4Exception {
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				// The last argument is passed as null.
				dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), null);
				assertMessageRequestResponseXPath(
						"<message type='2609' " +
								" MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000002']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void assertDriveEmptyToRow(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				final String inputMsg =
						"<message type='2630' MSID='8'>" +
								"  <che CHID='720' action='B'>" +
								"    <position PPOS='331A'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000002']", inContext);
			}

			private void assertLiftContainer(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				// Lifting at RAMP with JPOS CTR must ask for confirmation of the containers before
				// any refined positions are given.
				final String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='RAMP' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
			}

			private void assertConfirmContainer(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				// The FWD and AFT JPOS values pair container 1 with work instruction 1 and
				// container 2 with work instruction 2, matching the order of the refined slots.
				final String inputMsg =
						"<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='7'>" +
								"  <che CHID='720'>" +
								"    <container EQID='" + _containerNaturalKey1 + "' JPOS='FWD'/>" +
								"    <container EQID='" + _containerNaturalKey2 + "' JPOS='AFT'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='332B04.A']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='332B03.A']", inContext);
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				// These checks use Java assert statements, so they only run when the JVM has
				// assertions enabled; the XPath checks above run either way.
				assert workInstruction != null && "332B04.A".equals(workInstruction.getLocSlot());
				WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
				assert workInstruction2 != null && "332B03.A".equals(workInstruction2.getLocSlot());
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
			}
		};
		template.initAndExecute();
	}
}
