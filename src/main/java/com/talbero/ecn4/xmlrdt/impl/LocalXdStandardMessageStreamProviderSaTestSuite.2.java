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
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.ECN4UtilSaTestHelper;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.configuration.setting.AppSettings;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheZoneBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociationManager;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.api.TransferZoneKind;
import com.talbero.xpscache.yardmodel.impl.XpsTransferZoneAssociation;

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
public class LocalXdStandardMessageStreamProviderSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	/**
	 * Shared container key used by the move that each test prepares.
	 */
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");

	/**
	 * Shared work instruction key; each test's prepareMove creates the instruction under it.
	 */
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

	public void testPutCheAllwaysRequestRefineTimeFrame()  {

		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_TIME_FRAME_TEST) {

			@Override
			protected Ecn4Bootstrap createBootStrap() {
				return new Ecn4TestBootstrap(getTestConfiguration()) {
					@Override
					@NotNull
					protected List<URL> getStateModelResources(AppSettings inAppSettings) {
						// The setting name is read from Ecn4Bootstrap's own constant, so it stays
						// in step with the bootstrap's key.
						String ecn4StateModelSetting = ECN4UtilSaTestHelper.getHiddenStringValue(Ecn4Bootstrap.class, "COM_NAVIS_ECN4_XMLRDT_STATE_MODEL_FILES");
						File extensionStateModelFolder = new File("../ecn4-extensions/sample/refine_button/conf/runtime/xmlrdt");
						// The state model files named by the setting are resolved inside the
						// extension folder, not the default configuration.
						return inAppSettings.getComponent(ecn4StateModelSetting).toResources(extensionStateModelFolder);
					}

					@Override
					protected void initContext() {
						String ecn4StateModelSetting = ECN4UtilSaTestHelper.getHiddenStringValue(Ecn4Bootstrap.class, "COM_NAVIS_ECN4_XMLRDT_STATE_MODEL_FILES");
						super.initContext();
						// Set only after super.initContext() has run, so the base context is built
						// first and the ".MAH" state model override applies to what follows.
						System.setProperty(ecn4StateModelSetting + ".MAH", "alwaysRefine_currenttimeframe_stateModel.xml");
					}
				};
			}

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				// Set again at execute time with a path relative to a different working directory.
				// Both this and the bootstrap override name the same alwaysRefine file.
				System.setProperty("com.talbero.ecn4.xmlrdt.stateModelFiles.MAH", "../../../ecn4-extensions/sample/refine_button/conf/runtime/xmlrdt/alwaysRefine_currenttimeframe_stateModel.xml");
				IEcn4Context context = inBootstrap.getContext();
				Map<String, ArrayList<String>> positionMap = new HashMap<String, ArrayList<String>>();
				// Key "2" supplies the refined position that the stubbed response returns. The 720
				// dispatch check later expects exactly this value.
				positionMap.put("2", com.google.common.collect.Lists.newArrayList("303A16.C"));
				// Must be installed before any CHE logs in or is dispatched, since refinement
				// happens during those exchanges.
				setBentoResponseMessagePosition(inBootstrap, positionMap);
				prepareCheZone(context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A15.B", context);
				// Marks the move as not definite. This is what lets 720's dispatch show the
				// stubbed 303A16.C instead of the planned 303A15.B.
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.IS_DEFINITE_MOVE, false), context);

				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("721"), context);
				assertLogin(context, "721");
				assertBecomeAvailable(context, "721");
				assertJobList(context, "721");
				// Before refinement, 721 must still see both the original source 331A04.A and the
				// planned destination 303A15.B.
				assert721DispatchJob(context);
				prepareTrucks(context, "724");
				// 721 hands the container to truck 724 before 720 logs in. The 720 steps depend on
				// the container already being on the truck.
				placeContainerOn724(context);
				assertLogin(context, "720");
				assertBecomeAvailable(context, "720");
				assertJobList(context, "720");
				// Runs after the hand-off to 724, so the 720 dispatch must now show the refined
				// position from the stubbed response.
				assert720DispatchJob(context);
			}

			private void placeContainerOn724(@NotNull IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='721' action='C'>" +
						"    <container EQID='TEST0000001'>" +
						"      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD'  />" +
						"    </container>" +
						"  </che>" +
						"</message>";
				// After the hand-off 721 returns to its job list, and 724 is told by broadcast
				// that it is laden to destination.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
			}

			private void assert720DispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

				// A type 2609 request with only the CHID asks for the CHE's current work. Each
				// XPath below re-sends it and checks one part of the reply.
				inputMsg = "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(inputMsg, String.format("//position[@PPOS='%s']", "303A16.C"), inContext);
			}

			private void assert721DispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='721' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

				inputMsg = "<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(inputMsg, String.format("//position[@PPOS='%s']", "331A04.A"), inContext);
				assertMessageRequestResponseXPath(inputMsg, String.format("//position[@PPOS='%s']", "303A15.B"), inContext);
			}

			// Gives CHE 720 a zone so the refinement has a working area. The selection and
			// ordering ranges are kept identical, rows 301 to 304 and columns 15 to 18.
			private void prepareCheZone(IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				// The zone needs 720's internal CHE id, so the CHE must already exist in the
				// cache.
				TestCase.assertNotNull(che);
				Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
				values.put(CheZoneBizMetafield.CHE_ID, che.getCheId());
				values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 301L);
				values.put(CheZoneBizMetafield.SEL_LAST_ROW, 304L);
				values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, 15L);
				values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 18L);
				values.put(CheZoneBizMetafield.ORD_FIRST_ROW, 301L);
				values.put(CheZoneBizMetafield.ORD_LAST_ROW, 304L);
				values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, 15L);
				values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 18L);
				DomainModelTestUtil.createNewCheZone(values, inContext);
			}

		};

		template.initAndExecute();
	}

	@Test
	public void testNoPositionRefinementInTranstainerRailTransferZone() throws Exception {

		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, Ecn4Exception, SAXException, XpathException {
				IEcn4Context context = inBootstrap.getContext();
				final String originalPpos = "331A04";
				final String suggestedXdRefinePpos = "332B04";

				// Block type 19 is set here and asserted below. The straddle test instead expects
				// type 5 without setting it.
				WorkFlowTestUtil.setYardBlockType("AG", 19, context);
				final IXpsYardModel yardModel = DomainObjectHandlerTestUtil.getYardModel(context);
				final IXpsTransferZoneAssociationManager tzAssocManager = yardModel.getTZAssociationManager();
				final XpsTransferZoneAssociation xpsTransferZoneAssociation = new XpsTransferZoneAssociation("RAIL", "AG");
				// Associates block AG with RAIL, making AG a rail transfer zone. The three
				// assertions confirm that before the move is prepared.
				tzAssocManager.addRecord(xpsTransferZoneAssociation);
				final IXpsYardBlock agRailTZ = yardModel.getYardBlock("AG");
				TestCase.assertEquals(19, agRailTZ.getBlockType());
				String railName = tzAssocManager.getAssociatedBlockName(agRailTZ, yardModel);
				TestCase.assertEquals("RAIL", railName);
				TestCase.assertEquals(TransferZoneKind.RAIL, yardModel.getTransferZoneKind(agRailTZ));

				Map<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
				// The stub offers 332B04, but the checks below expect the original 331A04.
				// Position refinement must not be applied in this rail transfer zone.
				map.put("2", com.google.common.collect.Lists.newArrayList("332B04"));
				setBentoResponseMessagePosition(inBootstrap, map);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, originalPpos, _workInstructionKeyHolder1, "303A16", context);
				// The move is not definite, so refinement would normally be allowed. That makes
				// the rail transfer zone the only reason the position stays unchanged.
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.IS_DEFINITE_MOVE, false), context);

				assertLogin(context, "720");
				assertBecomeAvailable(context, "720");
				assertReceiveJob(context);
				assertDriveEmptyToRow(context, originalPpos);
				assertDriveLadenToRow(context, originalPpos);
			}

			private void assertReceiveJob(IEcn4Context inContext) throws SAXException, IOException, XpathException, Ecn4Exception {
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				// The work instruction is dispatched directly to 720 rather than picked from a job
				// list. The following 2609 request must then land on the empty-to-origin form.
				dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);
				String inputMsg = "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// After dispatch the CHE's job step must be EMPTY_TO_ROW, matching the
				// empty-to-origin form.
				TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void assertDriveEmptyToRow(IEcn4Context inContext, String inOriginalPpos) throws SAXException, IOException, XpathException {
				String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='331A04' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
				// The position in the reply must still be the original, not the suggested refine
				// position.
				String xPath = String.format("//position[@PPOS='%s']", inOriginalPpos);
				assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
			}

			private void assertDriveLadenToRow(IEcn4Context inContext, String inOriginalPpos) throws SAXException, IOException, XpathException {
				final String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='331A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
				String xPath = String.format("//position[@PPOS='%s']", inOriginalPpos);
				assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
			}
		};

		template.initAndExecute();
	}

	@Test
	public void testNoPositionRefinementInStraddleRailTransferZone() throws Exception {

		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, Ecn4Exception, SAXException, XpathException {
				IEcn4Context context = inBootstrap.getContext();
				final String originalPpos = "331A04.A";
				final String suggestedXdRefinePpos = "332B04.A";

				final IXpsYardModel yardModel = DomainObjectHandlerTestUtil.getYardModel(context);
				final IXpsTransferZoneAssociationManager tzAssocManager = yardModel.getTZAssociationManager();
				final XpsTransferZoneAssociation xpsTransferZoneAssociation = new XpsTransferZoneAssociation("RAIL", "AG");
				tzAssocManager.addRecord(xpsTransferZoneAssociation);
				final IXpsYardBlock agRailTZ = yardModel.getYardBlock("AG");
				// No block type is set in this test, so AG is expected to already have type 5.
				TestCase.assertEquals(5, agRailTZ.getBlockType());
				String railName = tzAssocManager.getAssociatedBlockName(agRailTZ, yardModel);
				TestCase.assertEquals("RAIL", railName);
				TestCase.assertEquals(TransferZoneKind.RAIL, yardModel.getTransferZoneKind(agRailTZ));

				Map<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
				// The stub offers 332B04.A, but the flow below must keep the original 331A04.A.
				map.put("2", com.google.common.collect.Lists.newArrayList("332B04.A"));
				setBentoResponseMessagePosition(inBootstrap, map);
				// This move uses slot-level positions with the ".A" suffix, unlike the row-level
				// positions in the transtainer test.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, originalPpos, _workInstructionKeyHolder1, "303A16.A", context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.IS_DEFINITE_MOVE, false), context);

				assertLogin(context, "720");
				assertBecomeAvailable(context, "720");
				assertReceiveJob(context);
				assertDriveEmptyToRow(context, originalPpos);
			}

			private void assertReceiveJob(IEcn4Context inContext) throws SAXException, IOException, XpathException, Ecn4Exception {
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);
				String inputMsg = "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void assertDriveEmptyToRow(IEcn4Context inContext, String inOriginalPpos) throws SAXException, IOException, XpathException {
				String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='331A04.A' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
				// The laden-to-destination reply must still carry the original slot, showing that
				// no refinement took place.
				String xPath = String.format("//position[@PPOS='%s']", inOriginalPpos);
				assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
			}

		};

		template.initAndExecute();
	}
}
