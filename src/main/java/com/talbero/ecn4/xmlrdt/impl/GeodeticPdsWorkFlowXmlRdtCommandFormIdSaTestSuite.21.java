package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.extensions.ResourceBundleLoader;
import com.talbero.ecn4.geodetic.api.IGeodeticManager;
import com.talbero.ecn4.geodetic.api.IGeodeticMessenger;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.filters.GeodeticMessageFilter;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt"})
public class GeodeticPdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	// The numeric CHE id, the container ids and the negative work instruction keys serve only as
	// fixture identities; the negative longs are used as they stand.
	private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 = WorkInstructionKeyHolder.get(-1126586080L);

	// Checks that a straddle lift at bin 331A04 resolves its stack tier (A, B or C) from the
	// reported spreader height, and returns NO_SLOT above the highest mapping.
	@Test
	public void testHighCubeTierBySpreaderHeight() {
		// The test body runs inside a CacheTemplate so that it executes against a bootstrapped
		// context built from the default test configuration.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

			// A single filter instance serves every message in this run, so the context and locale
			// set on it in prepareData persist across all the assertions.
			private final GeodeticMessageFilter _geodeticMessageFilter = new GeodeticMessageFilter();

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				// Given

				IEcn4Context context = inBootstrap.getContext();
				// The state context is taken for CHE 720 before the data is prepared; the filter
				// calls below rely on it reflecting the updates that prepareData makes later.
				IStateContext stateContext = XmlRdtHelper.getStateContext(CheNaturalKey.get("720"), context);

				// Domain data, geodetic data and bin mappings must all exist before the first
				// message is filtered; the assertions depend on all three.
				prepareData(context);
				prepareGeodeticData(context);
				prepareBinMapping(context);

				// When & Then
				// Assert stack tier at bottom tier

				assertStackTierAtBottomTier(stateContext);

				// Assert stack tier at middle tier

				assertStackTierAtMiddleTier(stateContext);

				// Assert stack tier at upper tier

				assertStackTierAtUpperTier(stateContext);
			}

			private void assertStackTierAtBottomTier(IStateContext inStateContext) throws Exception {
				// The %s placeholder receives the Height value; PPOS is sent empty, so the filter
				// is expected to fill it in from the height.
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='Lift' SPOS='2'>" +
						"    <position PPOS='' JPOS='CTR'>" +
						"      <geodeticData  Latitude='128.3342' Longitude='48.1234'" +
						"        Height='%s' Heading='245.5'/>" +
						"    </position>" +
						"  </che>" +
						"</message>";

				XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "289"));
				Element response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
				// 289 sits 4 above the 285 mapping and 4 below the 293 mapping, yet still resolves
				// to tier A, so heights between registered bin mappings are expected to fall to
				// the lower tier.
				TestCase.assertEquals("331A04.A", getPPOS(response));

				xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "283"));
				response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
				TestCase.assertEquals("331A04.A", getPPOS(response));

				xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "284"));
				response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
				TestCase.assertEquals("331A04.A", getPPOS(response));

				xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "285"));
				response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
				TestCase.assertEquals("331A04.A", getPPOS(response));

				xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "293"));
				response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
				TestCase.assertEquals("331A04.A", getPPOS(response));

				xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "294"));
				response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
				// 294 is the first height that moves from tier A to tier B, so the A/B boundary
				// lies between 293 and 294 for this container and bin.
				TestCase.assertEquals("331A04.B", getPPOS(response));

				xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "295"));
				response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
				TestCase.assertEquals("331A04.B", getPPOS(response));
			}

			private void assertStackTierAtMiddleTier(IStateContext inStateContext) throws Exception {
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='Lift' SPOS='2'>" +
						"    <position PPOS='' JPOS='CTR'>" +
						"      <geodeticData  Latitude='128.3342' Longitude='48.1234'" +
						"        Height='%s' Heading='245.5'/>" +
						"    </position>" +
						"  </che>" +
						"</message>";

				XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "548"));
				Element response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
				TestCase.assertEquals("331A04.B", getPPOS(response));

				xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "542"));
				response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
				TestCase.assertEquals("331A04.B", getPPOS(response));

				xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "543"));
				response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
				TestCase.assertEquals("331A04.B", getPPOS(response));

				xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "544"));
				response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
				TestCase.assertEquals("331A04.B", getPPOS(response));

				xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "552"));
				response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
				TestCase.assertEquals("331A04.B", getPPOS(response));

				xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "553"));
				response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
				// 553 is where tier C begins, so the B/C boundary lies between 552 and 553;
				// shifting either mapping moves this expectation.
				TestCase.assertEquals("331A04.C", getPPOS(response));

				xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "554"));
				response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
				TestCase.assertEquals("331A04.C", getPPOS(response));
			}

			private void assertStackTierAtUpperTier(IStateContext inStateContext) throws Exception {
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='Lift' SPOS='2'>" +
						"    <position PPOS='' JPOS='CTR'>" +
						"      <geodeticData  Latitude='128.3342' Longitude='48.1234'" +
						"        Height='%s' Heading='245.5'/>" +
						"    </position>" +
						"  </che>" +
						"</message>";

				XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "807"));
				Element response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
				TestCase.assertEquals("331A04.C", getPPOS(response));

				xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "801"));
				response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
				TestCase.assertEquals("331A04.C", getPPOS(response));

				xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "802"));
				response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
				TestCase.assertEquals("331A04.C", getPPOS(response));

				xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "803"));
				response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
				TestCase.assertEquals("331A04.C", getPPOS(response));

				xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "811"));
				response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
				TestCase.assertEquals("331A04.C", getPPOS(response));

				xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "812"));
				response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
				TestCase.assertEquals("331A04.C", getPPOS(response));

				xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "813"));
				response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
				// 813 is one above the highest registered mapping (812), and the filter answers
				// NO_SLOT instead of tier C, so heights beyond the top mapping are expected to be
				// rejected.
				TestCase.assertEquals("NO_SLOT", getPPOS(response));
			}

			// Reads PPOS from the first position under che; throws if the response has no che, no
			// position or no PPOS attribute.
			private String getPPOS(Element inResponse) {
				Element cheElem = inResponse.getChild("che");
				List<Element> positionElements = cheElem.getChildren("position");
				Element position = positionElements.get(0);
				Attribute ppos = position.getAttribute("PPOS");
				return ppos.getValue();
			}

			// Registers one bin mapping per height the assertions send, in three bands: 283-295,
			// 542-554 and 801-812.
			private void prepareBinMapping(IEcn4Context inContext) {
				IGeodeticManager geodeticManager = inContext.getGeodeticManager();
				IGeodeticMessenger messenger = geodeticManager.getGeodeticMessenger();
				// Every mapping shares the latitude, longitude and heading sent in the messages
				// and targets bin 331A04; only the height differs, so the height alone selects the
				// tier.
				messenger.addBinMapping("128.3342", "48.1234", "812", "245.5", "", "", "", null, "331A04", "Straddle", false);
				messenger.addBinMapping("128.3342", "48.1234", "811", "245.5", "", "", "", null, "331A04", "Straddle", false);
				messenger.addBinMapping("128.3342", "48.1234", "807", "245.5", "", "", "", null, "331A04", "Straddle", false);
				messenger.addBinMapping("128.3342", "48.1234", "803", "245.5", "", "", "", null, "331A04", "Straddle", false);
				messenger.addBinMapping("128.3342", "48.1234", "802", "245.5", "", "", "", null, "331A04", "Straddle", false);
				messenger.addBinMapping("128.3342", "48.1234", "801", "245.5", "", "", "", null, "331A04", "Straddle", false);
				messenger.addBinMapping("128.3342", "48.1234", "554", "245.5", "", "", "", null, "331A04", "Straddle", false);
				messenger.addBinMapping("128.3342", "48.1234", "553", "245.5", "", "", "", null, "331A04", "Straddle", false);
				messenger.addBinMapping("128.3342", "48.1234", "552", "245.5", "", "", "", null, "331A04", "Straddle", false);
				messenger.addBinMapping("128.3342", "48.1234", "548", "245.5", "", "", "", null, "331A04", "Straddle", false);
				messenger.addBinMapping("128.3342", "48.1234", "544", "245.5", "", "", "", null, "331A04", "Straddle", false);
				messenger.addBinMapping("128.3342", "48.1234", "543", "245.5", "", "", "", null, "331A04", "Straddle", false);
				messenger.addBinMapping("128.3342", "48.1234", "542", "245.5", "", "", "", null, "331A04", "Straddle", false);
				messenger.addBinMapping("128.3342", "48.1234", "295", "245.5", "", "", "", null, "331A04", "Straddle", false);
				messenger.addBinMapping("128.3342", "48.1234", "294", "245.5", "", "", "", null, "331A04", "Straddle", false);
				messenger.addBinMapping("128.3342", "48.1234", "293", "245.5", "", "", "", null, "331A04", "Straddle", false);
				messenger.addBinMapping("128.3342", "48.1234", "289", "245.5", "", "", "", null, "331A04", "Straddle", false);
				messenger.addBinMapping("128.3342", "48.1234", "285", "245.5", "", "", "", null, "331A04", "Straddle", false);
				messenger.addBinMapping("128.3342", "48.1234", "284", "245.5", "", "", "", null, "331A04", "Straddle", false);
				messenger.addBinMapping("128.3342", "48.1234", "283", "245.5", "", "", "", null, "331A04", "Straddle", false);
			}

			private void prepareData(IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				// Each lookup is asserted non-null so that missing fixture data fails here,
				// instead of causing a null dereference in an update call further on.
				TestCase.assertNotNull(che);

				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);

				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);

				// The dispatch mode is stored as the enum ordinal widened to long, so reordering
				// PowDispatchMode constants would change the stored value.
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

				DomainModelTestUtil.createNewCheZone(inContext);
				// Container 1 goes to 331A04.A and containers 2 and 3 to 331A04.B, so tier A holds
				// one container and tier B holds two before any lift message is filtered.
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);

				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "331A04.B", WORK_INSTRUCTION_KEY_HOLDER_2, "303A16.B", inContext);
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_2, 'D', inContext);

				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_3, "331A04.B", WORK_INSTRUCTION_KEY_HOLDER_3, "303A16.B", inContext);
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_3, 'D', inContext);

				// The filter must have its context and locale before any message is filtered, so
				// this has to run before the assertion helpers.
				_geodeticMessageFilter.setContext(inContext);
				_geodeticMessageFilter.setLocale(ResourceBundleLoader.DEFAULT_LOCALE);

				// CHE 720 is set up as an RMG only after the moves and filter setup are in place;
				// the messages below all name CHID 720.
				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), inContext);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(container);

				// The tier boundaries asserted above depend on this equipment height of 2890;
				// changing it is expected to move every A/B/C threshold the assertions check.
				Map<MetafieldId, ?> updateValueEquipmentHeight = Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_HEIGHT, 2890L);
				DomainModelTestUtil.update(container, updateValueEquipmentHeight, inContext);
			}
		};

		// When
		template.initAndExecute();
	}
}
