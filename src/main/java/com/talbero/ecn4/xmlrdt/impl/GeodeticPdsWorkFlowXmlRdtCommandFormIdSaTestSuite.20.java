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
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import java.util.Collections;
import java.util.List;

import junit.framework.TestCase;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Checks that a geodetic lift report is turned into a slot whose tier letter comes from the
 * reported spreader height.
 */
@Test(groups = "xmlrdt")
public class GeodeticPdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");
    /**
     * The three work instruction keys are used only to attach moves to the containers in
     * prepareData.
     */
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 = WorkInstructionKeyHolder.get(-1126586080L);

    @Test
    public void testTierBySpreaderHeight() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            private final GeodeticMessageFilter _geodeticMessageFilter = new GeodeticMessageFilter();

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Uses the same CHE "720" that prepareData and prepareRMG use, so the state
                // context matches the prepared CHE.
                IStateContext stateContext = XmlRdtHelper.getStateContext(CheNaturalKey.get("720"), context);
                // prepareData also sets the filter's context and locale, so it must run before any
                // filter call below.
                prepareData(context);
                prepareGeodeticData(context);
                // Bin mappings are added only after the data setup, and every tier assertion
                // depends on them.
                prepareBinMapping(context);
                assertStackTierAtBottomTier(stateContext);
                assertStackTierAtMiddleTier(stateContext);
                assertStackTierAtUpperTier(stateContext);
            }

            // Heights 253 to 263 are expected to give tier A, and 264 and 265 are expected to give
            // tier B. The step from A to B therefore falls between 263 and 264.
            private void assertStackTierAtBottomTier(IStateContext inStateContext) throws Exception {
                // The same template is used in all three checks. Only Height changes. Latitude,
                // Longitude and Heading match the values passed to every addBinMapping call.
                String inputMsg = "<message type='2635' MSID='8'>" +
                                  "  <che CHID='720' action='Lift' SPOS='2'>" +
                                  "    <position PPOS='' JPOS='CTR'>" +
                                  "      <geodeticData  Latitude='128.3342' Longitude='48.1234'" +
                                  "        Height='%s' Heading='245.5'/>" +
                                  "    </position>" +
                                  "  </che>" +
                                  "</message>";
                // The heights are not sent in ascending order, so the result must not depend on
                // the previous message.
                XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "259"));
                Element response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
                TestCase.assertEquals("331A04.A", getPPOS(response));
                xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "253"));
                response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
                TestCase.assertEquals("331A04.A", getPPOS(response));
                xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "254"));
                response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
                TestCase.assertEquals("331A04.A", getPPOS(response));
                xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "255"));
                response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
                TestCase.assertEquals("331A04.A", getPPOS(response));
                xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "263"));
                response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
                TestCase.assertEquals("331A04.A", getPPOS(response));
                xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "264"));
                response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
                TestCase.assertEquals("331A04.B", getPPOS(response));
                xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "265"));
                response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
                TestCase.assertEquals("331A04.B", getPPOS(response));
            }

            // Heights 512 to 522 are expected to give tier B, and 523 and 524 are expected to give
            // tier C. The step from B to C therefore falls between 522 and 523.
            private void assertStackTierAtMiddleTier(IStateContext inStateContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                                  "  <che CHID='720' action='Lift' SPOS='2'>" +
                                  "    <position PPOS='' JPOS='CTR'>" +
                                  "      <geodeticData  Latitude='128.3342' Longitude='48.1234'" +
                                  "        Height='%s' Heading='245.5'/>" +
                                  "    </position>" +
                                  "  </che>" +
                                  "</message>";
                // 518 is sent first, and the lower heights follow it. As in the bottom tier, the
                // answer must not depend on message order.
                XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "518"));
                Element response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
                TestCase.assertEquals("331A04.B", getPPOS(response));
                xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "512"));
                response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
                TestCase.assertEquals("331A04.B", getPPOS(response));
                xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "513"));
                response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
                TestCase.assertEquals("331A04.B", getPPOS(response));
                xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "514"));
                response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
                TestCase.assertEquals("331A04.B", getPPOS(response));
                xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "522"));
                response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
                TestCase.assertEquals("331A04.B", getPPOS(response));
                xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "523"));
                response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
                TestCase.assertEquals("331A04.C", getPPOS(response));
                xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "524"));
                response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
                TestCase.assertEquals("331A04.C", getPPOS(response));
            }

            // Heights 771 to 782 are all expected to give tier C. 783 has no bin mapping, so the
            // filter is expected to answer "NO_SLOT" instead of a tier.
            private void assertStackTierAtUpperTier(IStateContext inStateContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                                  "  <che CHID='720' action='Lift' SPOS='2'>" +
                                  "    <position PPOS='' JPOS='CTR'>" +
                                  "      <geodeticData  Latitude='128.3342' Longitude='48.1234'" +
                                  "        Height='%s' Heading='245.5'/>" +
                                  "    </position>" +
                                  "  </che>" +
                                  "</message>";
                XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "777"));
                Element response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
                TestCase.assertEquals("331A04.C", getPPOS(response));
                xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "771"));
                response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
                TestCase.assertEquals("331A04.C", getPPOS(response));
                xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "772"));
                response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
                TestCase.assertEquals("331A04.C", getPPOS(response));
                xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "773"));
                response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
                TestCase.assertEquals("331A04.C", getPPOS(response));
                xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "781"));
                response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
                TestCase.assertEquals("331A04.C", getPPOS(response));
                xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "782"));
                response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
                TestCase.assertEquals("331A04.C", getPPOS(response));
                // 783 is one above the highest mapped height, 782. It checks that an unmapped
                // height is not rounded to a nearby mapped one.
                xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "783"));
                response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
                // height 783 has no bin mapping
                TestCase.assertEquals("NO_SLOT", getPPOS(response));
            }

            // Reads PPOS from the first position under the che element. A response without che,
            // without a position or without a PPOS attribute would fail here with an exception,
            // not with an assertion.
            private String getPPOS(Element inResponse) {
                Element cheElem = inResponse.getChild("che");
                List<Element> positionElements = cheElem.getChildren("position");
                Element position = positionElements.get(0);
                Attribute ppos = position.getAttribute("PPOS");
                return ppos.getValue();
            }

            // Registers one mapping per height, all at the same latitude, longitude and heading,
            // and all to bin "331A04". The tier letter is not part of the mapping. The filter adds
            // it based on height.
            private void prepareBinMapping(IEcn4Context inContext) {

                IGeodeticManager geodeticManager = inContext.getGeodeticManager();
                IGeodeticMessenger messenger = geodeticManager.getGeodeticMessenger();
                // Only the third argument, the height, changes between these calls. Any height
                // used in the asserts that is missing from this list would get "NO_SLOT" instead
                // of a tier.
                messenger.addBinMapping("128.3342", "48.1234", "782", "245.5", "", "", "", null, "331A04", "Straddle", false);
                messenger.addBinMapping("128.3342", "48.1234", "781", "245.5", "", "", "", null, "331A04", "Straddle", false);
                messenger.addBinMapping("128.3342", "48.1234", "777", "245.5", "", "", "", null, "331A04", "Straddle", false);
                messenger.addBinMapping("128.3342", "48.1234", "773", "245.5", "", "", "", null, "331A04", "Straddle", false);
                messenger.addBinMapping("128.3342", "48.1234", "772", "245.5", "", "", "", null, "331A04", "Straddle", false);
                messenger.addBinMapping("128.3342", "48.1234", "771", "245.5", "", "", "", null, "331A04", "Straddle", false);
                messenger.addBinMapping("128.3342", "48.1234", "524", "245.5", "", "", "", null, "331A04", "Straddle", false);
                messenger.addBinMapping("128.3342", "48.1234", "523", "245.5", "", "", "", null, "331A04", "Straddle", false);
                messenger.addBinMapping("128.3342", "48.1234", "522", "245.5", "", "", "", null, "331A04", "Straddle", false);
                messenger.addBinMapping("128.3342", "48.1234", "518", "245.5", "", "", "", null, "331A04", "Straddle", false);
                messenger.addBinMapping("128.3342", "48.1234", "514", "245.5", "", "", "", null, "331A04", "Straddle", false);
                messenger.addBinMapping("128.3342", "48.1234", "513", "245.5", "", "", "", null, "331A04", "Straddle", false);
                messenger.addBinMapping("128.3342", "48.1234", "512", "245.5", "", "", "", null, "331A04", "Straddle", false);
                messenger.addBinMapping("128.3342", "48.1234", "265", "245.5", "", "", "", null, "331A04", "Straddle", false);
                messenger.addBinMapping("128.3342", "48.1234", "264", "245.5", "", "", "", null, "331A04", "Straddle", false);
                messenger.addBinMapping("128.3342", "48.1234", "263", "245.5", "", "", "", null, "331A04", "Straddle", false);
                messenger.addBinMapping("128.3342", "48.1234", "259", "245.5", "", "", "", null, "331A04", "Straddle", false);
                messenger.addBinMapping("128.3342", "48.1234", "255", "245.5", "", "", "", null, "331A04", "Straddle", false);
                messenger.addBinMapping("128.3342", "48.1234", "254", "245.5", "", "", "", null, "331A04", "Straddle", false);
                messenger.addBinMapping("128.3342", "48.1234", "253", "245.5", "", "", "", null, "331A04", "Straddle", false);
            }

            private void prepareData(IEcn4Context inContext) {
                // The CHE must already exist in the default test configuration. The assertion
                // stops the test early if it does not.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                //Put the CHE in UNASSIGNED pool
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // Moves the CHE into the UNASSIGNED pool by writing the pool's key into the CHE's
                // POOL field.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                //Set the dispatch mode to MANUAL
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);
                DomainModelTestUtil.createNewCheZone(inContext);
                //Create the Moves
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
                // The same prioritization value 'D' is given to all three work instructions, so
                // none ranks above the others.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
                // Containers 2 and 3 both start at 331A04.B, so tier B holds two planned moves
                // while tier A holds one.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "331A04.B", WORK_INSTRUCTION_KEY_HOLDER_2, "303A16.B", inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_2, 'D', inContext);
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_3, "331A04.B", WORK_INSTRUCTION_KEY_HOLDER_3, "303A16.B", inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_3, 'D', inContext);
                // The filter is a field of the anonymous template, so the context and locale set
                // here stay in place for every filter call in the assert methods.
                _geodeticMessageFilter.setContext(inContext);
                _geodeticMessageFilter.setLocale(ResourceBundleLoader.DEFAULT_LOCALE);
                // Sets up the CHE as an RMG. This comes last, after the pool, point of work, zone
                // and moves are in place.
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), inContext);
            }
        };
        // Runs execute with a bootstrap built from TestConfiguration.DEFAULT.
        template.initAndExecute();
    }
}
